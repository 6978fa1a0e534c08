package com.obrivik.model.compound_text;

import com.obrivik.model.ScriptElement;

/**
 * Interface for a class that needs to know the position in the text at which
 * text of certain elements is added.
 * 
 * <p><b>Hint:</b> The element start and end offsets may not be unique since
 * it is possible that several elements generate no text. In that case,
 * the offsets can be identical.
 */
public interface ElementOffsetListener {

	/**
	 * Clear the internal data structures. Is called when the generation of
	 * script offsets of a new document is started.
	 */
	public void clear();

	/**
	 * The builder has started to generate the current element and has generated
	 * text for it. In that case, the offset is the start offset of that text
	 * in the document that is currently generated. This method may be called
	 * multiple times for the same element.
	 * @param element
	 * @param offset
	 */
	public void beginElement(ScriptElement element, int offset);

	/**
	 * The builder has finished to generate the current element and has
	 * generated text for it. If beginElement was called for this element, the
	 * offset is the end offset of that text in the document that is currently
	 * generated. This method may be called multiple times for the same element.
	 * @param element
	 * @param offset
	 */
	public void finishElement(ScriptElement element, int offset);
}
