package com.obrivik.textengine;

/**
 * The interface to be implemented when subscribing for logging output.
 * When using {@link TextEngine#setLogHandler(LogHandler)} the given
 * handler will be called for all logging done by the engine.
 * 
 */
public interface LogHandler {
    /**
     * This log handler method will be repeatedly called with logging
     * info produced by the text engine.
     *
     * @param category a category for the given log message
     *                 (may be <code>null</code>).
     *
     * @param level a level for the log message (like "debug" or "warning"
     *              or "fatal") - may be <code>null</code>.
     *
     * @param message the log message without any processing of line breaks or
     *                indentation.
     */
    void log(String category, String level, String message);
}
