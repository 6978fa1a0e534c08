/*
 * Immutable value recording, at construction, whether an undo-progress event concerns an undo.
 */
package com.obrivik.edit;

public class UndoProgressEvent
{
	private final boolean fIsUndo;

	public UndoProgressEvent(boolean isUndo)
	{
		fIsUndo = isUndo;
	}

	public final boolean isUndo()
	{
		return fIsUndo;
	}
}
