package com.obrivik.model;

/**
 * Runs code asynchronously. Each implementation decides on which thread it runs and how the delay
 * of the delayed form is counted.
 */
public interface AsynchronousRunner {

	/**
	 * Asynchronously run specified <tt>Runnable</tt>.
	 * 
	 * @param runnable
	 *            runnable to run asynchronously
	 */
	void run(Runnable runnable);
	
	/**
	 * Asynchronously run specified <tt>Runnable</tt> after a while.
	 * 
	 * @param delay delay time
	 * @param runnable
	 *            runnable to run asynchronously
	 */
	void run(int delay, Runnable runnable);
}
