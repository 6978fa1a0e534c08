/*
 * Builds the editable treatment view, in which each scene is one level element and stations and
 * steps are only its parents. Two insert actions are created once as fields: one inserts a scene,
 * and the other inserts a scene and then splits its step. The constructor gives both actions their
 * keyboard accelerators and reads whether scene headings are shown. The keyboard popup and the
 * context menu offer the same two actions, and the step action appears only when
 * `shouldShowInsertStepActions` allows it. The class also builds the localized help text and
 * creates scene text parts that read this generator's heading flag and text settings.
 */
package com.obrivik.ui.swt.mainpanels.text.generators;

import com.obrivik.edit.ElementManager;
import com.obrivik.edit.ScriptElementSelectionProvider;
import com.obrivik.model.DocumentType;
import com.obrivik.model.Plot;
import com.obrivik.model.PropertyIDs;
import com.obrivik.model.Scene;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.Station;
import com.obrivik.model.Step;
import com.obrivik.model.TextLevel;
import com.obrivik.model.compound_text.CompoundDocumentCreator;
import com.obrivik.model.textsettings.TreatmentTextSettings;
import com.obrivik.text.document.Document;
import com.obrivik.text.document.DocumentFactory;
import com.obrivik.text.languagetool.LanguageToolChecker;
import com.obrivik.text.style.CharacterStyle;
import com.obrivik.text.style.ParagraphStyle;
import com.obrivik.ui.swt.ObriVik;
import com.obrivik.ui.swt.Messages;
import com.obrivik.ui.swt.mainpanels.text.FormattingActions;
import com.obrivik.ui.swt.mainpanels.text.TextPanel;
import com.obrivik.ui.swt.mainpanels.text.TextPanelSelectionResponse;
import com.obrivik.ui.swt.mainpanels.text.help.TreatmentHelpGeneratorEnglish;
import com.obrivik.ui.swt.mainpanels.text.help.TreatmentHelpGeneratorGerman;
import com.obrivik.ui.swt.mainpanels.text.parts.ElementTextPart;
import com.obrivik.ui.swt.mainpanels.text.parts.SceneHeadingTextPart;
import com.obrivik.ui.swt.mainpanels.util.ElementManagementActions;
import com.obrivik.ui.swt.settings.Settings;
import com.obrivik.ui.swt.util.KeyboardChoicePopup;
import com.obrivik.ui.swt.util.WidgetFactory;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.swt.graphics.FontData;

public class TreatmentTextGenerator extends SceneHeadingTextGenerator
{
	/**
	 * Scene insert action, also returned as the generic new-element action. Its label is
	 * recomputed on each `getText` call, so it follows the current scene-heading setting. It uses
	 * `getDefaultElementInserter`, which makes it insert exactly as the default path does.
	 */
	private final Action fInsertSceneAction = new InsertElementAtCursorAction(fI18n.format(Messages.ELEMENT_MANAGEMENT_ACTIONS_ADD_SCENE), "add scene", "list add") {

		@Override
		public String getText(){
			return getShowSceneHeadings() ? fI18n.format(Messages.TEXTS_NEW_SCENE_SCRIPT) : fI18n.format(Messages.ELEMENT_MANAGEMENT_ACTIONS_ADD_SCENE);
		}

		@Override
		protected ElementInserter getInserter() {
			return getDefaultElementInserter();
		}
	};

	/**
	 * The constructor label is empty because `getText` below always supplies the text.
	 */
	private final Action fInsertStepAction = new InsertElementAtCursorAction("", "add step", "list add") {

		@Override
		public String getText(){
			return fI18n.format(Messages.ELEMENT_MANAGEMENT_ACTIONS_ADD_SCENE_IN_NEW_STEP);
		}

		// Turns step display on before the insertion, but only when steps are not yet active and
		// the feature mask has bit 0x20 set. The plot-assigned insertion itself then runs
		// unchanged in the superclass.
		@Override
		public ScriptElement insertWithPlotAssignment(Plot plot) {
			//activate step display
			if(!fDocument.isLevelStepsActivated() && (ObriVik.getFeatureSet().getVisibleFeatures() & 0x20) != 0)
				fDocument.setValue(this, PropertyIDs.FORCE_STEPS, true);

			return super.insertWithPlotAssignment(plot);
		}

		@Override
		protected ElementInserter getInserter(){
			// Inserts the scene first and then splits its step at that scene, so the new element
			// is present to act as the split point. The split direction is the inverse of
			// `insertBeforeSelection`, and the selection-replacement flag is ignored.
			return new ElementInserter(){

				@Override
				public ScriptElement insertElement(
						ElementManager cmgr, ScriptElement se,
						boolean insertBeforeSelection, boolean alsoReplaceSelectedElement) {

					ScriptElement element = cmgr.insertScene(se, null, getPlot(), fSelectionProvider, insertBeforeSelection);

					cmgr.splitStep(element, !insertBeforeSelection);
					return element;
				}
			};
		}
	};

	public TreatmentTextGenerator(TextPanel panel, ScriptDocument document, CompoundDocumentCreator compoundCreator, LanguageToolChecker ltChecker,
			Settings settings, FormattingActions formattingActions, ScriptElementSelectionProvider selectionProvider, TreatmentTextSettings textSettings, boolean insertTitlePage) {

		// Passes the translated treatment title and the constant 325 to the scene-heading base
		// class.
		super(panel, document, compoundCreator, ltChecker, settings, formattingActions, selectionProvider, textSettings, insertTitlePage, panel.getI18n().format(Messages.TEXTS_TREATMENT), 325);

		fInsertSceneAction.setAccelerator(ElementManagementActions.kNewSceneShortcut);
		fInsertStepAction.setAccelerator(ElementManagementActions.kNewStepShortcut);

		// When the setting is absent, scene headings stay hidden.
		setShowSceneHeadings(textSettings.getValue(PropertyIDs.LAYOUT_SHOW_SCENE_HEADINGS, false));
	}

	@Override
	public void dispose() {
		super.dispose();
	}

	@Override
	protected boolean addPopupActions(KeyboardChoicePopup popup, int offset, boolean deleteCharacterMode, ElementTextPart currentPart) {

		if(fDocument.getType() == DocumentType.MOVIE)
			popup.addItem(getLineBreakInsertingNormalStylePopupAction());
		else
			fFormattingActions.addParagraphActions(this, popup);

		popup.addSeparatorItem();

		popup.addItem(fInsertSceneAction);

		if(shouldShowInsertStepActions())
			popup.addItem(fInsertStepAction);

		return true;
	}

	@Override
	protected void addContextMenuActions(MenuManager mgr, int caretOffset,
			ElementTextPart currentElementPart) {

		// With no element part under the caret, nothing is added here and only the superclass
		// entries appear. Otherwise the insert entries come before the superclass entries.
		if(currentElementPart != null) {
			mgr.add(new Separator());
			mgr.add(fInsertSceneAction);

			if(shouldShowInsertStepActions())
				mgr.add(fInsertStepAction);
		}

		super.addContextMenuActions(mgr, caretOffset, currentElementPart);
	}

	/**
	 * Behaves exactly like the superclass and adds nothing for a plain selection.
	 */
	@Override
	protected void addContextMenuActions(MenuManager mgr, int caretOffset,
			int selectionLength) {

		super.addContextMenuActions(mgr, caretOffset, selectionLength);
	}

	@Override
	public Action getInsertStepAction(){
		return fInsertStepAction;
	}

	@Override
	public Action getInsertSceneAction(){
		return fInsertSceneAction;
	}

	/**
	 * Null means no frame insertion is offered at this level.
	 */
	@Override
	public Action getInsertFrameAction() {
		return null;
	}

	@Override
	public Action getInsertNewElementAction() {
		return fInsertSceneAction;
	}

	/**
	 * This getter and the three other property-ID getters each return a fixed constant.
	 */
	@Override
	public int getTitlePagePropertyID() {
		return 211;
	}

	@Override
	public int getShowTitlePagePropertyID() {
		return 146;
	}

	@Override
	public TextLevel getTextLevel() {

		return TextLevel.SCENES;
	}


	@Override
	public Document generateHelpText(CharacterStyle baseStyle) {
		// The help's small style is a copy of the base style that takes its font name and height
		// from the first entry of the system small font.
		final CharacterStyle smallStyle = new CharacterStyle(baseStyle);

		//determine system font for small text size
		FontData smallFd = WidgetFactory.getSystemSmallFont().getFontData()[0];
		smallStyle.setFont(smallStyle.getFont().setName(smallFd.getName()).setSize(smallFd.getHeight()));

		Document doc = fDocumentFactory.createDocument(new ParagraphStyle(), baseStyle);

		// The help is German only when the application runs in German, and English otherwise. Both
		// generators append to the same new document.
		if(ObriVik.runsInGerman())
			new TreatmentHelpGeneratorGerman().generateHelpContens(fDocument, doc, baseStyle, smallStyle);
		else
			new TreatmentHelpGeneratorEnglish().generateHelpContens(fDocument, doc, baseStyle, smallStyle);

		return doc;
	}

	@Override
	public String getClipboardContentType() {
		// Clipboard content from this view is tagged with this type.
		return "application/x-vnd.obrivik-treatment-level-elements";
	}

	@Override
	public boolean isLevelPart(ElementTextPart part) {
		// Decides by element type alone, matching `acceptsElementType`.
		return part.fElement instanceof Scene;
	}

	@Override
	protected ElementInserter getDefaultElementInserter(){
		return new ElementInserter(){
			@Override
			public ScriptElement insertElement(ElementManager cmgr,
					ScriptElement se,
					boolean insertBeforeSelection, boolean alsoReplaceSelectedElement) {
				return cmgr.insertScene(se, null, getPlot(), fSelectionProvider, insertBeforeSelection);
			}
		};
	}

	@Override
	public boolean acceptsElementType(ScriptElement e) {
		return e instanceof Scene;
	}

	@Override
	public boolean isParentOfAcceptedElements(ScriptElement e) {
		return e instanceof Station || e instanceof Step;
	}

	/**
	 * Adds no behaviour to the base response and only gives this view its own type.
	 */
	private static class TreatmentSelectionResponse extends TextPanelSelectionResponse {
	}

	@Override
	public ElementTextPart createElementPart(ScriptElement e) {
		return new SceneTextPart(fDocumentFactory, e);
	}

	@Override
	public TextPanelSelectionResponse createSelectionResponse() {
		return new TreatmentSelectionResponse();
	}

	/**
	 * Non-static so that it can read the generator's scene-heading flag and `fTextSettings`.
	 */
	private class SceneTextPart extends SceneHeadingTextPart {

		public SceneTextPart(DocumentFactory factory, ScriptElement element) {
			super(factory, element);
		}

		@Override
		public boolean getSceneHeadingsEnabled() {
			return getShowSceneHeadings();
		}

		/**
		 * Returns null for a scene without children.
		 */
		@Override
		public ScriptElement getFramePropertyElement() {
			//scenes treat their first child as their frame
			if(fElement.hasChildren())
				return fElement.getChildren().get(0);
			else
				return null;
		}

		/**
		 * Headings use the treatment's default character style, with no separate heading style.
		 */
		@Override
		protected CharacterStyle getSceneHeadingCharacterStyle() {
			return fTextSettings.getDefaultCharacterStyle();
		}
	}

	@Override
	public int getPreTextPropertyID() {
		return 282;
	}

	@Override
	public int getShowPreTextPropertyID() {
		return 285;
	}
}
