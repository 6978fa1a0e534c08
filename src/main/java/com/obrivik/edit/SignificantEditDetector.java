/*
 * Decides whether an edit at a given millisecond time starts a new significant step: after a pause
 * over 250 ms, after over 1000 ms since the last significant edit, or when the clock goes
 * backwards.
 */
package com.obrivik.edit;

public class SignificantEditDetector
{
	private long fLastEditTime;
	private long fLastSignificantEditTime;

	public boolean isSignificantEdit()
	{
		return isSignificantEdit(System.currentTimeMillis());
	}

	public boolean isSignificantEdit(long time)
	{
		// After a significant edit at 5000, edits every 100 ms stay insignificant until 6100.
		final boolean result = (time < fLastEditTime) || (time - fLastEditTime > 250) || (time - fLastSignificantEditTime > 1000);
		fLastEditTime = time;
		if (result)
		{
			fLastSignificantEditTime = time;
		}
		return result;
	}
}
