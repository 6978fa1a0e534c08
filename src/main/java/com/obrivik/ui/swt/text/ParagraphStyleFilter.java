package com.obrivik.ui.swt.text;

import com.obrivik.text.document.Document;
import com.obrivik.text.document.Paragraph;
import com.obrivik.text.style.ParagraphStyle;

import java.util.EventObject;

/**
 * A ParagraphStyleFilter can be installed on a StyledText to override the
 * displayed paragraph styles. This can be used to display a different style,
 * e.g. increased inset, in the UI, but without changing the document.
 */
public interface ParagraphStyleFilter {

	/**
	 * Information about a paragraph to be styled.
	 */
	public static class Info {

		private Document fDocument;
		private int fParagraphIndex;
		private ParagraphStyle fStyle;

		/**
		 * Stores the given references as they are; nothing is validated here.
		 */
		public Info(Document document, int paragraphIndex, ParagraphStyle style) {
			fDocument = document;
			fParagraphIndex = paragraphIndex;
			fStyle = style;
		}

		public Document getDocument() {
			return fDocument;
		}

		public int getParagraphIndex() {
			return fParagraphIndex;
		}

		/**
		 * Looks the paragraph up by index on every call, so the result is whatever the document
		 * holds at that index now. The index must be valid for the document.
		 */
		public Paragraph getParagraph() {
			return fDocument.paragraphAt(fParagraphIndex);
		}

		public ParagraphStyle getStyle() {
			return fStyle;
		}

	}

	/**
	 * An event describing changes of the paragraph style filter for a range
	 * of paragraphs.
	 */
	public static class ChangeEvent extends EventObject {

		/**
		 * EventObject is Serializable, so a fixed id keeps the serialized form stable.
		 */
		private static final long serialVersionUID = 1L;

		private int fParagraphIndex;
		private int fParagraphCount;

		/**
		 * The filter is the event source. The change covers paragraphCount paragraphs, starting at
		 * paragraphIndex.
		 */
		public ChangeEvent(ParagraphStyleFilter filter, int paragraphIndex, int paragraphCount) {
			super(filter);
			fParagraphIndex = paragraphIndex;
			fParagraphCount = paragraphCount;
		}

		public int getParagraphIndex() {
			return fParagraphIndex;
		}

		public int getParagraphCount() {
			return fParagraphCount;
		}

	}

	/**
	 * Listens to changes on a ParagraphStyleFilter.
	 */
	public static interface ChangeListener {

		/**
		 * Receives the range of paragraphs whose filtered style may differ. Those paragraphs are
		 * the ones to restyle.
		 */
		public void paragraphStyleFilterChanged(ParagraphStyleFilter.ChangeEvent event);

	}

	/**
	 * Adds the given listener to this paragraph style filter.
	 * @param listener the listener
	 */
	public void addParagraphStyleFilterChangeListener(ChangeListener listener);

	/**
	 * Removes the given listener from this paragraph style filter.
	 * @param listener the listener
	 */
	public void removeParagraphStyleFilterChangeListener(ChangeListener listener);

	/**
	 * Returns a filtered ParagraphStyle for the given paragraph. May return a
	 * different style than the given one if someone wants to override the
	 * paragraph's appearance, e.g. to display them indented. Null if no
	 * filtering should be done for that paragraph.
	 * @param info info about the paragraph for which a filtered style is
	 * requested
	 * @return the new style, or null if not filtered
	 */
	public ParagraphStyle filterParagraphStyle(Info info);

}
