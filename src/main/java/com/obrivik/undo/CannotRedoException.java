/*
 * Unchecked exception whose only constructor takes no arguments, so it carries no message or
 * cause.
 */
package com.obrivik.undo;

public class CannotRedoException extends RuntimeException
{
    public CannotRedoException() {
    }
}
