/*
 * Holds an annotation's text, author, creation time and modification time as an inline text object
 * that reports a width of 0 and gives back the given line height as both ascent and descent.
 * Changes to the text and the modification time are passed on to listeners. The listener list is
 * created on the first add and set back to null when its last listener is removed.
 */
package com.obrivik.ui.swt.text;

import com.obrivik.text.document.ToolKitTextObject;
import com.obrivik.util.ListenerList;

public class AnnotationTextObject implements ToolKitTextObject, Cloneable {

	public static interface Listener {
		public void textChanged(AnnotationTextObject annotation, String oldText, String newText);
		public void modificationTimeChanged(AnnotationTextObject annotation, long oldModificationTime, long newModificationTime);
	}

	private String fText;
	private String fAuthor;
	private long fCreationTime;
	private long fModificationTime;

	/**
	 * Null while no listener is registered, so both notifying setters check it before looping.
	 */
	private ListenerList<Listener> fListeners;

	public String getText() {
		return fText;
	}

	public String getAuthor() {
		return fAuthor;
	}

	public long getCreationTime() {
		return fCreationTime;
	}

	public long getModificationTime() {
		return fModificationTime;
	}

	public void setText(String aText) {
		// Listeners hear only real changes: null to null and equal strings return early, while a
		// change from some text to null still notifies.
		if (fText == null && aText == null)
			return;
		if (fText != null && fText.equals(aText))
			return;

		String oldText= fText;
		fText= aText;

		if (fListeners != null) {
			for (Listener l : fListeners)
				l.textChanged(this, oldText, fText);
		}
	}

	public void setAuthor(String aAuthor) {
		fAuthor= aAuthor;
	}

	public void setCreationTime(long aCreationTime) {
		fCreationTime= aCreationTime;
	}

	public void setModificationTime(long aModificationTime) {
		// An equal value returns without notifying; for example, setting 0 on a new object fires
		// nothing because the field already starts at 0.
		if (aModificationTime == fModificationTime)
			return;

		long oldModificationTime= fModificationTime;
		fModificationTime= aModificationTime;

		if (fListeners != null) {
			for (Listener l : fListeners)
				l.modificationTimeChanged(this, oldModificationTime, fModificationTime);
		}
	}

	public int getWidth() {
		return 0;
	}

	public int getAscent(int aLineHeight) {
		return aLineHeight;
	}

	public int getDescent(int aLineHeight) {
		return aLineHeight;
	}

	public AnnotationTextObject getToolKitObject() {
		return this;
	}

    @Override
    public AnnotationTextObject clone() {
        // The copy is built with a new instance that has no listeners, so its setters notify
        // nobody and the original's listeners are not carried over.
        AnnotationTextObject object= new AnnotationTextObject();
        object.setText(fText);
        object.setAuthor(fAuthor);
        object.setCreationTime(fCreationTime);
        object.setModificationTime(fModificationTime);
        return object;
    }

	public void addListener(Listener aListener) {
		if (fListeners == null)
			fListeners= new ListenerList<Listener>();
		fListeners.addListener(aListener);
	}

	public void removeListener(Listener aListener) {
		if (fListeners == null)
			return;
		fListeners.removeListener(aListener);
		// Setting the empty list back to null lets the setters skip notification, and the next
		// addListener creates a new list.
		if (fListeners.size() == 0)
			fListeners= null;
	}

}
