package com.obrivik.text.annotation;

import com.obrivik.text.document.TextObject;
import com.obrivik.text.document.ToolKitTextObject;
import com.obrivik.util.ListenerList;

/**
 * Class represents a text object used for editor annotation like notes,
 * change history, ...
 */
public class AnnotationTextObject implements ToolKitTextObject, Cloneable
{
	/** Annotation type for simple notes */
	public static final String NOTE = "note";
	/** Annotation type for change comments */
	public static final String CHANGE_COMMENT = "comment";
	/** Default annotation type */
	public static final String DEFAULT_TYPE = NOTE;

	/** Annotation type */
	private final String fType;
	/** Text of the annotation */
	private String fText = "";
	/** Annotation author */
	private String fAuthor = "";
	/** Creation time of the annotation */
	private long fCreationTime;
	/** Modification time of the annotation */
	private long fModificationTime;

	/** Listeners to changes of this object */
	private ListenerList<Listener> fListeners;


	/**
	 * Creates a new object with an empty text
	 * and the given annotation type.
	 */
	public AnnotationTextObject(String type)
	{
		// A null type is rejected because contentsEqual calls fType.equals without a null check.
		if (type == null)
			throw new IllegalArgumentException();
		
		fType = type;
	}


	/**
	 * Returns the type of the annotation
	 *
	 * @return Annotation type
	 */
	public String getType()
	{
		return fType;
	}

	/**
	 * Returns the text of the annotation
	 *
	 * @return Annotation text
	 */
	public String getText()
	{
		return fText;
	}

	/**
	 * Returns the author of the annotation
	 *
	 * @return Author
	 */
	public String getAuthor()
	{
		return fAuthor;
	}

	/**
	 * Returns the creation time of the annotation
	 *
	 * @return Creation time
	 */
	public long getCreationTime()
	{
		return fCreationTime;
	}

	/**
	 * Returns the modification time of the annotation
	 *
	 * @return Modification time
	 */
	public long getModificationTime()
	{
		return fModificationTime;
	}


	/**
	 * Sets the text of the annotation
	 *
	 * @param text New annotation text
	 */
	public void setText(String text)
	{
		// Setting an equal text does nothing, so listeners only hear about real changes. Null is
		// accepted on both sides.
		if ((fText == null && text == null) ||
			(fText != null && fText.equals(text)))
			return;

		String oldText = fText;
		fText = text;

		// The listener list is created lazily and is null while nobody listens.
		if (fListeners != null)
			for (Listener listener : fListeners)
				listener.textChanged(this, oldText, text);
	}

	/**
	 * Sets the author of the annotation
	 *
	 * @param author New author
	 */
	public void setAuthor(String author)
	{
		// Unlike text and modification time, changing the author notifies no listener. Null is
		// accepted; the XML reader passes null when the author attribute is absent.
		fAuthor = author;
	}

	/**
	 * Sets the creation time of the annotation
	 *
	 * @param time New creation time
	 */
	public void setCreationTime(long time)
	{
		fCreationTime = time;
	}

	/**
	 * Sets the modification time of the annotation
	 *
	 * @param time New modification time
	 */
	public void setModificationTime(long time)
	{
		// Listeners fire only when the value really changes.
		if (time == fModificationTime) return;

		long oldTime = fModificationTime;
		fModificationTime = time;

		if (fListeners != null)
			for (Listener listener : fListeners)
				listener.modificationTimeChanged(this, oldTime, time);
	}


	@Override
	public int getWidth()
	{
		// The object has no width. Ascent and descent below both return the full height passed in.
		return 0;
	}

	@Override
	public int getAscent(int height)
	{
		return height;
	}

	@Override
	public int getDescent(int height)
	{
		return height;
	}

	@Override
	public Object getToolKitObject()
	{
		return this;
	}

	@Override
	public AnnotationTextObject clone()
	{
		// A new instance is built, so listeners are never copied. The setters notify nobody
		// because the copy has no listeners yet.
		AnnotationTextObject result =
			new AnnotationTextObject(fType);
		result.setText(fText);
		result.setAuthor(fAuthor);
		result.setCreationTime(fCreationTime);
		result.setModificationTime(fModificationTime);

		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		// Equality is identity, so two annotations with the same content stay distinct. Use
		// contentsEqual to compare values.
		return obj == this;
	}

	@Override
	public boolean contentsEqual(TextObject obj)
	{
		if (obj == this)
			return true;

		// The class must match exactly, so a subclass never compares equal.
		if (obj == null || obj.getClass() != getClass())
			return false;

		AnnotationTextObject other = (AnnotationTextObject) obj;

		return fType.equals(other.fType) &&
			(fText != null ? fText.equals(other.fText) : other.fText == null) &&
			(fAuthor != null ? fAuthor.equals(other.fAuthor) : other.fAuthor == null) &&
			fCreationTime == other.fCreationTime &&
			fModificationTime == other.fModificationTime;
	}


	/**
	 * Adds a Listener to the object
	 *
	 * @param listener Listener to add
	 */
	public void addListener(Listener listener)
	{
		if (fListeners == null)
			fListeners = new ListenerList<Listener>();
		fListeners.addListener(listener);
	}

	/**
	 * Removes a Listener from the object
	 *
	 * @param listener Listener to remove
	 */
	public void removeListener(Listener listener)
	{
		if (fListeners == null)
			return;

		fListeners.removeListener(listener);
		// The list is dropped when it becomes empty, which restores the no-listener state.
		if (fListeners.size() == 0)
			fListeners = null;
	}


	/**
	 * Interface for listeners of AnnotationTextObject
	 */
	public static interface Listener
	{
		/**
		 * This method is called if the text of the
		 * AnnotationTextObject has been changed
		 *
		 * @param object AnnotationTextObject that has been changed
		 * @param oldText Old text
		 * @param newText New text
		 */
		public void textChanged(AnnotationTextObject object, String oldText, String newText);

		/**
		 * This method is called if the modification time of the
		 * AnnotationTextObject has been changed
		 *
		 * @param object AnnotationTextObject that has been changed
		 * @param oldTime Old modification time
		 * @param newTime New modification time
		 */
		public void modificationTimeChanged(AnnotationTextObject object, long oldTime, long newTime);
	}
}
