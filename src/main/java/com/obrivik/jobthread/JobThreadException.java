package com.obrivik.jobthread;

/**
 * Exception class for errors in a job thread.
 * <p>
 * There are two types of errors:
 * </p>
 * <ul>
 * <li><em>non-fatal</em> errors: the job thread has just failed one job but
 * will continue to retry it later.</li>
 * <li><em>fatal</em> errors: the user is first noticed and then will decide
 * how to continue.</li>
 * </ul>
 * 
 * <p>
 * For fatal errors, the {@link #getMessage()} method called on the instance
 * will return the proper message.
 * </p>
 */
public class JobThreadException extends Exception {
	/**
	 * A fixed serialVersionUID keeps serialized forms compatible across changes to the class.
	 */
	private static final long serialVersionUID = -3092157507020423125L;

	/**
	 * Specifies whether the exception is considered as fatal (<code>true</code>
	 * ) or not (<code>false</code>).
	 */
	private boolean fIsFatal = false;

	/**
	 * Creates a <em>non-fatal</em> exception.
	 * 
	 * @param message
	 *            exception message
	 */
	public JobThreadException(String message) {
		// This constructor always builds a non-fatal exception. JobThread.handleException ignores
		// these, and the job is retried after its interval.
		this(message, false);
	}

	/**
	 * Creates an exception.
	 * 
	 * @param message
	 *            exception message
	 * @param isFatal
	 *            exception level (<code>true</code> for <em>fatal</em>,
	 *            <code>false</code> for <em>non-fatal</em>)
	 */
	public JobThreadException(String message, boolean isFatal) {
		super(message);
		// For a fatal exception, JobThread shows an error prompt built from the localized message
		// of this exception.
		fIsFatal = isFatal;
	}

	/**
	 * Returns <code>true</code> if the exception is considered as
	 * <em>fatal</em>.
	 * 
	 * @return <code>true</code> for <em>fatal</em> (exception), and
	 *         <code>false</code> for <em>non-fatal</em>
	 */
	public boolean isFatal() {
		return fIsFatal;
	}
}
