/*
 * Exception for autosave jobs that passes a message and a busy-status flag up to the job thread
 * exception.
 */
package com.obrivik.autosave;

import com.obrivik.jobthread.JobThreadException;

public class AutosaveException extends JobThreadException {

	private static final long	serialVersionUID	= -3859209007908308924L;

	public AutosaveException(String message) {
		// Delegates with the busy status set to false.
		this(message, false);
	}
	
	public AutosaveException(String message, boolean busyStatus) {
		super(message, busyStatus);
	}

}
