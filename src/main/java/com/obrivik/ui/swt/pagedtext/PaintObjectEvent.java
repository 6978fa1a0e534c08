/*
 * Bundles what a listener needs to draw one object on a page: renderer, content-to-image mapper,
 * page index, position, ascent and descent, style, bullet with its index, and rendering flags.
 * Fields are public, so listeners read them directly.
 */
package com.obrivik.ui.swt.pagedtext;

import com.obrivik.textengine.CoordinateMapper;
import com.obrivik.textengine.Renderer;
import com.obrivik.textengine.TextStyleRange;

import java.util.EventObject;

public class PaintObjectEvent extends EventObject {
	private static final long serialVersionUID = 0;

	public Renderer renderer;
	public CoordinateMapper contentToImageMapper;
	public int pageIndex;
	public double x;
	public double y;
	public double ascent;
	public double descent;
	public TextStyleRange style;
	public Bullet bullet;
	public int bulletIndex;
	public int renderingFlags;

	public PaintObjectEvent(PagedTextRendererTarget source,
			Renderer renderer, CoordinateMapper contentToImageMapper,
			int pageIndex, double x, double y, double ascent, double descent,
			TextStyleRange style, Bullet bullet, int bulletIndex,
			int renderingFlags) {
		super(source);

		this.renderer = renderer;
		this.contentToImageMapper = contentToImageMapper;
		this.pageIndex = pageIndex;
		this.x = x;
		this.y = y;
		this.ascent = ascent;
		this.descent = descent;
		this.style = style;
		this.bullet = bullet;
		this.bulletIndex = bulletIndex;
		this.renderingFlags = renderingFlags;
	}

	public PagedTextRendererTarget getPagedTextRendererTarget() {
		// The cast holds because the constructor passes a PagedTextRendererTarget as the event
		// source.
		return (PagedTextRendererTarget)getSource();
	}

}
