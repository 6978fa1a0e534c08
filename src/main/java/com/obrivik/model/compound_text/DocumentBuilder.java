package com.obrivik.model.compound_text;

import com.obrivik.model.ScriptElement;
import com.obrivik.model.textsettings.TextSettings;
import com.obrivik.text.document.DocumentPart;
import com.obrivik.text.pagemodel.PageModel;
import com.obrivik.text.style.CharacterStyle;
import com.obrivik.text.style.ParagraphStyle;
import com.obrivik.util.Length;

/**
 * A requirements-based interface for all the parameters that need to be
 * set when building documents that contain elements.
 */
public interface DocumentBuilder {
	/**
	 * The style of the heading of a script element.
	 */
	public static enum HeadingStyle {
		/**
		 * Use the heading specified in the element's settings.
		 */
		HEADING,

		/**
		 * Use only the element numbering.
		 */
		NUMBERING_ONLY,
	}

	/**
	 * Initialize the builder.
	 * @param pageModel Page-Model of the document that is generated.
	 * @param defaultParagraphStyle The default paragraph style from which
	 *     all other paragraph styles are derived.
	 * @param defaultCharacterStyle The default character style from which
	 *     all other character styles are derived.
	 * @param textSettings The text settings of the document.
	 */
	public void init(PageModel pageModel,
			ParagraphStyle defaultParagraphStyle,
			CharacterStyle defaultCharacterStyle,
			TextSettings textSettings,
			boolean generateFormulas);

	/**
	 * Append a title-page to the document that is generated.
	 * @param page Title page to append.
	 */
	public void appendTitlePage(DocumentPart page);

	/**
	 * The document builder will start an element. The element's title
	 * is not available yet at this point.
	 * @param element Element that is beeing appended.
	 */
	public void beginElement(ScriptElement element);

	/**
	 * Append a part of the element's heading.
	 * @param text Text to append.
	 * @param characterStyle Character style to use for the text.
	 * @param paragraphStyle Paragraph style to use for the text.
	 */
	public void appendElementTitle(String text,
			CharacterStyle characterStyle,
			ParagraphStyle paragraphStyle);

	/**
	 * Append a string of text to the element. If this is the first element
	 * that was appended, the string must not start with a new line.
	 * @param text Text to append.
	 * @param characterStyle Character style to use for the text.
	 * @param paragraphStyle Paragraph style to use for the text.
	 */
	public void appendElementText(String text,
			CharacterStyle characterStyle,
			ParagraphStyle paragraphStyle);

	/**
	 * Append another {@linkplain DocumentPart} to the element. If this is the
	 * first element that was appended, the string must not start with a new
	 * line.
	 * @param part Text to append.
	 */
	public void appendElementText(DocumentPart part);

	/**
	 * Append a labelled property value to the element.
	 */
	public void appendElementProperty(String propertyName,
			String label,
			CharacterStyle characterStyle,
			ParagraphStyle labelParagraphStyle,
			ParagraphStyle propertyValueParagraphStyle,
			StringBuilder propertyValueBuilder);

	/**
	 * This element is finished. This method is called after all parts have been
	 * appended using appendElementText.
	 * @param element Element that is beeing appended.
	 */
	public void finishElement(ScriptElement element);

	/**
	 * Append text before the element's heading.
	 * @param pretext
	 */
	public void appendPreText(DocumentPart pretext);

	/**
	 * Set the paragraph style for the next element.
	 * @param paragraphStyle The paragraph style to use for the next element.
	 */
	public void setNextParagraphStyle(ParagraphStyle paragraphStyle);

	/**
	 * Unset the paragraph style for the next element. An element that is
	 * started afterwards should start a new paragraph.
	 */
	public void unsetNextParagraphStyle();

	/**
	 * Start a new heading.
	 * @param headingStyle Style of the heading. This specified what exactly
	 * we should output. If it is "HEADING", this method only returns the
	 * text. If it is "NUMBERING_ONLY" this method must return just the
	 * numbering.
	 * @param characterStyle Character style of the heading.
	 * @param paragraphStyle paragraph style of the heading.
	 */
	public void beginHeading(HeadingStyle headingStyle,
			CharacterStyle characterStyle,
			ParagraphStyle paragraphStyle);

	/**
	 * Append a part of the heading.
	 * @param text
	 * @param characterStyle
	 * @param paragraphStyle
	 */
	public void appendHeadingPart(String text,
			CharacterStyle characterStyle,
			ParagraphStyle paragraphStyle);

	/**
	 * Append a part of the heading.
	 * @param part
	 */
	public void appendHeadingPart(DocumentPart part);

	/**
	 * Finish the heading
	 * @param headingStyle The style of the heading. This is the same as the
	 * value the was passed to {@link #beginHeading(HeadingStyle, CharacterStyle, ParagraphStyle)}.
	 * @param characterStyle
	 * @param paragraphStyle
	 */
	public void finishHeading(HeadingStyle headingStyle,
			CharacterStyle characterStyle,
			ParagraphStyle paragraphStyle);

	/**
	 * Start an outline.
	 */
	public void beginOutline();

	/**
	 * Finish the outline.
	 */
	public void finishOutline();

	/**
	 * Append white space between two elements.
	 * @param defaultParagraphStyle The default paragraph style.
	 * @param defaultCharacterStyle The dedault character style.
	 * @param elementSpacer Specifies if spacing should be appended.
	 */
	public void appendSpacing(ParagraphStyle defaultParagraphStyle,
			CharacterStyle defaultCharacterStyle,
			ElementSpacer elementSpacer);

	/**
	 * Append white space between two elements.
	 * @param forcedPageBreak The forced page break (according to ParagraphStyleData) to insert spacing before.
	 * @param defaultParagraphStyle The default paragraph style.
	 * @param defaultCharacterStyle The dedault character style.
	 * @param minSpacing The minimal spacing needed for this page break. This parameter is needed if it is not possible to break the current page.
	 */
	void appendSpacing(int forcedPageBreak,
			ParagraphStyle defaultParagraphStyle,
			CharacterStyle defaultCharacterStyle,
			Length minSpacing);

	/**
	 * Append a page break.
	 * @param defaultCharacterStyle
	 */
	public void appendPageBreak(CharacterStyle defaultCharacterStyle);
}
