package com.obrivik.text.document;

import com.obrivik.text.style.ParagraphStyle;
import com.obrivik.text.style.ParagraphStyleEvent;

import java.util.EventObject;

/**
 * The tracker is both the EventObject source and fTracker, so getSource() and getTracker() return
 * the same object.
 */
public class DocumentParagraphStyleEvent extends EventObject
{

	public static enum Type
	{
		STYLE_ADDED,
		STYLE_REMOVED,
		STYLE_CHANGED
	}
	private static final long serialVersionUID = 1L;

	private DocumentStyleTracker fTracker;
	private ParagraphStyle fStyle;
	private ParagraphStyleEvent fChangeEvent;
	private Type fEventType;


	/**
	 *	Create a paragraph style event indicating that the tracker has added or removed 
	 * style (if eventType is Type.STYLE_ADDED or Type.STYLE_REMOVED).
	 */
	public DocumentParagraphStyleEvent(DocumentStyleTracker tracker, ParagraphStyle style,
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
	public DocumentParagraphStyleEvent(DocumentStyleTracker tracker, ParagraphStyleEvent pse)
	{
		super(tracker);
		fTracker = tracker;
		// The style is read from the wrapped change event, so pse must not be null.
		fStyle = pse.getStyle();
		fChangeEvent = pse;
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

	public ParagraphStyle getStyle()
	{
		return fStyle;
	}

	public ParagraphStyleEvent getChangeEvent()
	{
		return fChangeEvent;
	}

}
