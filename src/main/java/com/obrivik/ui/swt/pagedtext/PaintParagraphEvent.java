/*
 * Bundles what a listener needs to draw over a painted body paragraph: the renderer, the
 * content-to-image coordinate mapper, the paragraph's layout and position, and the rendering
 * flags. The constructor stores each argument in a public, non-final field. The
 * PagedTextRendererTarget passed in becomes the event source.
 */
package com.obrivik.ui.swt.pagedtext;

import com.obrivik.textengine.CoordinateMapper;
import com.obrivik.textengine.Renderer;
import com.obrivik.textengine.TextLayout;

import java.util.EventObject;

/**
 * Sent after a body paragraph was drawn, so listeners can decorate it.
 */
public class PaintParagraphEvent extends EventObject {
	private static final long serialVersionUID = 0;

	public Renderer renderer;
	public CoordinateMapper contentToImageMapper;
	public int paragraphIndex;
	public int renderingIndex;
	public double x;
	public double y;
	public TextLayout layout;
	public int renderingFlags;

	public PaintParagraphEvent(PagedTextRendererTarget source, Renderer renderer,
			CoordinateMapper contentToImageMapper, int paragraphIndex, int renderingIndex,
			double x, double y, TextLayout layout, int renderingFlags) {
		super(source);
		this.renderer = renderer;
		this.contentToImageMapper = contentToImageMapper;
		this.paragraphIndex = paragraphIndex;
		this.renderingIndex = renderingIndex;
		this.x = x;
		this.y = y;
		this.layout = layout;
		this.renderingFlags = renderingFlags;
	}

	/**
	 * The cast holds because the constructor accepts only a PagedTextRendererTarget as the source.
	 */
	public PagedTextRendererTarget getPagedTextRendererTarget() {
		return (PagedTextRendererTarget)getSource();
	}
}
