package com.obrivik.text.document;

import com.obrivik.text.style.CharacterStyle;
import com.obrivik.text.style.CharacterStyleEvent;

import java.util.EventObject;

/**
 * The tracker is both the EventObject source and fTracker, so getSource() and getTracker() return
 * the same object.
 */
public class DocumentCharacterStyleEvent extends EventObject
{

	public static enum Type
	{
		STYLE_ADDED,
		STYLE_REMOVED,
		STYLE_CHANGED
	}
	private static final long serialVersionUID = 1L;

	private DocumentStyleTracker fTracker;
	private CharacterStyle fStyle;
	private CharacterStyleEvent fChangeEvent;
	private Type fEventType;


	/**
	 *	Create a character style event indicating that the tracker has added or removed 
	 * style (if eventType is Type.STYLE_ADDED or Type.STYLE_REMOVED).
	 */
	public DocumentCharacterStyleEvent(DocumentStyleTracker tracker, CharacterStyle style,
		Type eventType
	)
	{
		super(tracker);
		fTracker = tracker;
		fStyle = style;
		// Added and removed events carry no change detail, so getChangeEvent() returns null for
		// them.
		fChangeEvent = null;
		fEventType = eventType;
	}


	/**
	 * Create an event from a styled change event.
	 */
	public DocumentCharacterStyleEvent(DocumentStyleTracker tracker, CharacterStyleEvent cse)
	{
		super(tracker);
		fTracker = tracker;
		// The style is read from the wrapped change event, so cse must not be null.
		fStyle = cse.getStyle();
		fChangeEvent = cse;
		fEventType = Type.STYLE_CHANGED;
	}

	/**
	 * Return the event type
	 */
	public Type getEventType()
	{
		return fEventType;
	}

	/** The tracker for which this event occurred */
	public DocumentStyleTracker getTracker()
	{
		return fTracker;
	}

	public CharacterStyle getStyle()
	{
		return fStyle;
	}

	public CharacterStyleEvent getChangeEvent()
	{
		return fChangeEvent;
	}

}
