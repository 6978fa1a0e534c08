package org.eclipse.swt.custom;

import org.eclipse.swt.events.TypedEvent;
import org.eclipse.swt.graphics.GC;

/**
 * Instances of this class are sent whenever custom drawing of an object is required.
 * 只是为了定义事件，没有具体的监听者 @see PaintObjectListener
 * 该事件被系统传递后，一般就是from the event you can set the relative location, so that be determine the watermark's location in relative to the top-left, including this page and other page
 * 
 */
@SuppressWarnings("restriction")
public class PaintObjectEvent extends TypedEvent 
{

	/**
	 * The graphics context to use for painting
	 */
	public GC gc;
	/**
	 * The x location of the object to paint
	 */
	public int x;
	/**
	 * The y location of the object to paint
	 */
	public int y;
	/**
	 * The ascent of the object
	 */
	public int ascent;
	/**
	 * The descent of the object
	 */
	public int descent;
	/**
	 * The StyleRange to paint
	 */
	public StyleRange style;
	/**
	 * The bullet to paint if the object has been created for a bullet
	 */
	public Bullet bullet;
	/**
	 * The index in the paragraph where the bullet exists
	 */
	public int bulletIndex;
	/**
	 * The flags indicating whether the object is selected
	 */
	public int selectionFlags;

	static final long serialVersionUID = 3906081274027192855L;

	/**
	 * Every field is taken from the source event at construction. gc, style and bullet are shared
	 * references, so drawing through gc paints on the caller's graphics context.
	 */
	public PaintObjectEvent(StyledTextEvent event) 
	{
		super(event);
		gc = event.gc;
		x = event.x;
		y = event.y;
		ascent = event.ascent;
		descent = event.descent;
		style = event.style;
		bullet = event.bullet;
		bulletIndex = event.bulletIndex;
		selectionFlags = event.selectionFlags;
	}
}
