/*
 * Base for text generators that can show scene headings in front of parts, which can only be
 * turned on for MOVIE documents. The fShowSceneHeadings flag controls header line breaks, heading
 * character and paragraph styles, which paragraph styles are offered and what the primary heading
 * style does, and changing it rebuilds the header of every part. Applying the primary heading
 * style to a body paragraph moves its text into a Frame's SCENE_HEADING property, and applying
 * another style inside a shown heading moves the heading text back into the body.
 */
package com.obrivik.ui.swt.mainpanels.text.generators;

import com.obrivik.edit.ScriptElementSelectionProvider;
import com.obrivik.edit.TextLevelManager;
import com.obrivik.model.DocumentType;
import com.obrivik.model.Frame;
import com.obrivik.model.PropertyIDs;
import com.obrivik.model.Scene;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.compound_text.CompoundDocumentCreator;
import com.obrivik.model.property.TextProperty;
import com.obrivik.model.textsettings.ScriptTextSettings;
import com.obrivik.model.textsettings.TextSettings;
import com.obrivik.text.document.Document;
import com.obrivik.text.document.Paragraph;
import com.obrivik.text.languagetool.LanguageToolChecker;
import com.obrivik.text.style.CharacterStyle;
import com.obrivik.text.style.ParagraphStyle;
import com.obrivik.ui.swt.mainpanels.text.FormattingActions;
import com.obrivik.ui.swt.mainpanels.text.TextPanel;
import com.obrivik.ui.swt.mainpanels.text.parts.ElementTextPart;
import com.obrivik.ui.swt.mainpanels.text.parts.SceneHeadingTextPart;
import com.obrivik.ui.swt.settings.Settings;

public abstract class SceneHeadingTextGenerator extends TextGenerator {

	/**
	 * Starts false, so headings stay hidden until setShowSceneHeadings turns them on for a MOVIE
	 * document.
	 */
	private boolean fShowSceneHeadings;
	
	public SceneHeadingTextGenerator(
			TextPanel textPanel,
			ScriptDocument document,
			CompoundDocumentCreator creator,
			LanguageToolChecker languageToolChecker,
			Settings settings,
			FormattingActions fActions, 
			ScriptElementSelectionProvider selectionProvider, 
			TextSettings textSettings,
			boolean insertTitlePage,
			String label, int partListOptions) {
		
		super(textPanel, document, creator, languageToolChecker, settings, fActions, selectionProvider, textSettings,
				insertTitlePage, label, partListOptions);
	}

	
	
	public final void rebuildHeaders()
	{
		int n = countParts();
		for (int i=0; i<n; ++i)
		{
			// Each part rebuilds its header from its own index.
			getPart(i).rebuildHeader(i);
		}
	}
	
	
	/**
	 * Ignored for non-MOVIE documents and for an unchanged value, so headers are rebuilt only on a
	 * real change.
	 */
	public final void setShowSceneHeadings(boolean show) {
		if (fDocument.getType() != DocumentType.MOVIE)
		{
			// setting is only allowed for MOVIE
			return; 
		}

		if (fShowSceneHeadings == show) {
			return;
		}
		fShowSceneHeadings = show;
	
		rebuildHeaders();
	}
	
	public final boolean getShowSceneHeadings() {
		return fShowSceneHeadings;
	}

	
	@Override
	protected boolean hasHeaderLineBreak() {
		return getShowSceneHeadings();
	}
	
	@Override
	public boolean applyFirstParagraphStyle() {
		if (getShowSceneHeadings())
		{
			// the scene heading is added in any case
			return false; 
		}
		else
		{
			return super.applyFirstParagraphStyle();
		}
	}
	
	@Override
	public final CharacterStyle getHeadingStyle() {
		// With headings hidden, heading text uses the body style.
		if (getShowSceneHeadings())
		{
			return super.getHeadingStyle();
		}
		else
		{
			return getBodyStyle();
		}
	}
	
	@Override
	public final ParagraphStyle getHeaderParagraphStyle() {
		
		ParagraphStyle paragraphStyle = null;
		if (getShowSceneHeadings())
		{
			paragraphStyle = fTextSettings.getParagraphStyle(ScriptTextSettings.kPrimaryHeadingSpec.name);
		}
		
		// Falls back to the default paragraph style when headings are hidden or the settings have
		// no primary heading style.
		if (paragraphStyle == null) {
			paragraphStyle = fTextSettings.getDefaultParagraphStyle();
		}
		return paragraphStyle;
	}
	
	
	/**
	 * Turns a shown scene heading back into body text when another style is applied inside it. The
	 * caret is returned unchanged unless headings are shown, the part is a SceneHeadingTextPart,
	 * sel1 lies in [offset, textOffset) and the style is not the header style.
	 */
	@Override
	protected int applyParagraphStyleOutsideElementPart(
			ParagraphStyle paragraphStyle, int sel1, int caretOffset,
			int partIndex) {
		
		if (!getShowSceneHeadings())
		{
			return caretOffset;
		}
		ElementTextPart part = getPart(partIndex);
		if (!(part instanceof SceneHeadingTextPart)) {
			return caretOffset;
		}
		
		SceneHeadingTextPart headingPart = (SceneHeadingTextPart) part;
		if (sel1 < headingPart.getOffset() || sel1 >= headingPart.getTextOffset()) {
			return caretOffset;
		}
		if (paragraphStyle == getHeaderParagraphStyle()) {
			
			// selection is in the heading area.
			return caretOffset;
		}
		Document headingDocument = headingPart.getHeading();

		if (headingDocument == null)
		{
			return caretOffset;
		}
		
		// A copy of the whole heading; a missing trailing newline is added so the heading text
		// becomes its own paragraph.
		Document newHeadingDocument = headingDocument.getDocument(0, headingDocument.getTextLength());
		int part0Offset = part.getOffset();
		boolean isNotFirst = !part.isFirst();
		int sel0 = headingPart.getHeaderOffset();
		
		if (!newHeadingDocument.endsWith("\n")) {

			ParagraphStyle pstyle = fCompoundDocument.getParagraphStyleAtOffset(part.getTextOffset());
			newHeadingDocument.append("\n", getBodyStyle(), pstyle); //$NON-NLS-1$
		}

		
		// The copy is inserted at the start of the body before the heading range [part0Offset,
		// textOffset) is removed; if removal fails the caret is returned unchanged.
		fCompoundDocument.insert(part.getTextOffset(), newHeadingDocument);
		
		if (!remove(part0Offset, part.getTextOffset(), true, false)) {
			return caretOffset;
		}
		sync();
		
		// For a part that is not the first, the paragraph to restyle starts one position later.
		if (isNotFirst) {
			part0Offset++;
		}
		
		// Shifts the caret by the distance between header start and part start; for example caret
		// 30, sel0 20, part0Offset 12 gives 22, then clamped to the document length.
		int newSelection = caretOffset - (sel0 - part0Offset);

		setParagraphAndCharacterStyle(fCompoundDocument.paragraphIndexForOffset(part0Offset), paragraphStyle);
		
		newSelection = Math.max(0, Math.min(newSelection, fCompoundDocument.getTextLength()));
		caretMoved(newSelection);
		
		return newSelection;
	}
	
	@Override
	public void setParagraphAndCharacterStyle(int paraIndex, ParagraphStyle paragraphStyle)
	{
		// The primary heading style is handled here instead of by the base class: it converts the
		// paragraph when headings are shown and does nothing otherwise.
		if (ScriptTextSettings.kPrimaryHeadingSpec.name.equals(paragraphStyle.getName()))
		{
			if (getShowSceneHeadings())
			{
				convertToSceneHeading(paraIndex);
			}
			// ...otherwise ignored
		}
		else
		{
			super.setParagraphAndCharacterStyle(paraIndex, paragraphStyle);
		}
	}
	
	/**
	 * Copies the paragraph, gives it the header style without a trailing line break, rebases its
	 * character styles and removes the paragraph text. It then inserts an element at that offset
	 * and stores the copy as the SCENE_HEADING of the resulting Frame, or of a scene's first
	 * child; with no element, no Frame or no property it stops silently.
	 */
	private void convertToSceneHeading(int paraIndex)
	{
		Paragraph paragraph = fCompoundDocument.paragraphAt(paraIndex);
		Document document = fCompoundDocument.getDocument(paragraph.getDocumentOffset(), paragraph.getTextLength());
		
		ParagraphStyle paragraphStyle = getHeaderParagraphStyle();
		document.setParagraphStyle(0, paragraphStyle);
		if (document.endsWith("\n"))
		{
			// remove the trailing line break
			document.remove(document.getTextLength()-1, 1);
		}
		
		CharacterStyle characterStyle = fTextSettings.getCharacterStyle(paragraphStyle.getName());
		TextLevelManager.rebaseCharacterStyles(document, 0, document.getTextLength(), 
				characterStyle, fTextSettings.getMappedCharacterStyles());

		int o1 = paragraph.getDocumentOffset();
		int o2 = paragraph.getDocumentEndOffset();
		
		int pindex = findPart(o1);
		if (pindex >= 0)
		{
			// only the paragraph text is removed, not the whole part
			
			ElementTextPart part = getPart(pindex);
			// Clamps the end, e.g. paragraph end 80 with part text end 75 removes only up to 75.
			o2=Math.min(o2, part.getTextEnd());
		}
		
		
		fCompoundDocument.remove(o1, o2-o1);
		ScriptElement element = insertElement(o1);
		if (element == null)
		{
			return;
		}
		if (element instanceof Scene)
		{
			// the heading goes to the 1st. frame of the scene
			Scene scene = (Scene) element;
			if (scene.hasChildren())
			{
				element = scene.getChildren().get(0);
			}
		}
		if (!(element instanceof Frame))
		{
			return;
		}
		
		Frame frame = (Frame) element;
		TextProperty titleProperty = (TextProperty) frame.findProperty(PropertyIDs.SCENE_HEADING);
		if (titleProperty == null)
		{
			return;
		}
		titleProperty.getValue().setText(document);
	}

	@Override
	public boolean offerParagraphStyle(String name) {
		
		// The primary heading style is offered only while headings are shown; all other names go
		// to the base class.
		if (ScriptTextSettings.kPrimaryHeadingSpec.name.equals(name))
		{
			// only offer, if scene headings are shown
			return getShowSceneHeadings();
		}
		else
		{
			return super.offerParagraphStyle(name);
		}
	}
	
}
