package com.obrivik.ui.swt.text;

import com.obrivik.text.document.CharacterStyleRunList;
import com.obrivik.text.document.Document;
import com.obrivik.text.document.Paragraph;

import java.util.EventObject;

/**
 * Used to filter and change character styles before they are applied to a document.
 * 
 */
public interface CharacterStyleFilter {

	/**
	 * Context passed to a filter: the document, the paragraph index and the style runs to filter.
	 */
	static class Info {
		private Document fDocument;
		private int fParagraphIndex;
		private CharacterStyleRunList fStyles;

		public Info(Document aDocument, int aParagraphIndex, CharacterStyleRunList aStyles) {
			fDocument= aDocument;
			fParagraphIndex= aParagraphIndex;
			fStyles= aStyles;
		}

		public Document getDocument() {
			return fDocument;
		}

		public int getParagraphIndex() {
			return fParagraphIndex;
		}

		/**
		 * The paragraph is looked up on each call, so it is the one at that index at call time,
		 * not when the Info was built.
		 */
		public Paragraph getParagraph() {
			return fDocument.paragraphAt(fParagraphIndex);
		}

		public CharacterStyleRunList getStyles() {
			return fStyles;
		}
	}

	/**
	 * Filters character styles.
	 * 
	 * @param aInfo the character styles and some context information
	 * 
	 * @return The filtered character styles. It may be the same list as in <code>aInfo</code>, but
	 *         modified.
	 */
	public CharacterStyleRunList filterCharacterStyles(Info aInfo);

	/**
	 * Listeners get a ChangeEvent naming the range of paragraphs whose filtering changed.
	 */
	public void addCharacterStyleFilterChangeListener(ChangeListener aListener);

	public void removeCharacterStyleFilterChangeListener(ChangeListener aListener);

	/**
	 * The range is given as first index plus count. For example, index 3 with count 2 covers
	 * paragraphs 3 and 4.
	 */
	public static class ChangeEvent extends EventObject {

		private static final long serialVersionUID= 1L;

		private int fParagraphIndex;
		private int fParagraphCount;

		/**
		 * The source is the filter that fired the event.
		 */
		public ChangeEvent(CharacterStyleFilter aSource, int aParagraphIndex, int aParagraphCount) {
			super(aSource);
			fParagraphIndex= aParagraphIndex;
			fParagraphCount= aParagraphCount;
		}

		/**
		 * Returns the index of the first changed paragraph.
		 * 
		 * @return The index of the first changed paragraph.
		 */
		public int getParagraphIndex() {
			return fParagraphIndex;
		}

		/**
		 * Returns the number of changed paragraphs.
		 * 
		 * @return The number of changed paragraphs.
		 */
		public int getParagraphCount() {
			return fParagraphCount;
		}

	}

	public static interface ChangeListener {
		public void characterStyleFilterChanged(ChangeEvent aEvent);
	}

}
