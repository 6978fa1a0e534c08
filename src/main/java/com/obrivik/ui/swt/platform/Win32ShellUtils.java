package com.obrivik.ui.swt.platform;

/**
 * Process helpers for the single instance socket. getProcessID runs on every OS.
 */
public class Win32ShellUtils {

	private Win32ShellUtils() {
	}

	public static int getProcessID() {
		return (int) ProcessHandle.current().pid();
	}

	/**
	 * Windows lets only the foreground process hand the foreground to another one. Java has no
	 * call for AllowSetForegroundWindow, so this does nothing; the running instance brings its
	 * shell up itself with forceActive.
	 */
	public static void allowSetForegroundWindow(int processID) {
	}
}
