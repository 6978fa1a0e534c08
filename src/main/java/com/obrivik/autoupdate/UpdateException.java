/*
 * Signals a failure of the update job to the job thread; it is non-fatal unless the caller marks
 * it fatal.
 */
package com.obrivik.autoupdate;

import com.obrivik.jobthread.JobThreadException;

public class UpdateException extends JobThreadException {

	private static final long serialVersionUID = 4203659921356742127L;

	public UpdateException(String message) {
		this(message, false);
	}

	public UpdateException(String message, boolean isFatal) {
		super(message, isFatal);
	}

}
