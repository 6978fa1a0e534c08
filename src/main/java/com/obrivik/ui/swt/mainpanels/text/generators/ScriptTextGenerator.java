/*
 * Drives the script text panel, where each frame of a script document becomes one editable text
 * part and stations, steps and scenes are the containers around them. The constructor builds three
 * insert actions (frame, scene, scene in a new step), and the popup, context-menu and new-element
 * logic offers them in an order that depends on where the caret is. For movie documents, paragraph
 * styles offered to the user are restricted by which text of a part the caret is in, and dialog
 * page breaks can be switched on through a page-break provider. Dialog numbering uses
 * interchangeable NumberGenerator strategies: plain sequential, per character name, or preserving
 * numbers already present. Those numbers live as text bullets on dialog-name paragraphs of the
 * compound document, and both adding and removing them happen inside one compound edit so they
 * undo as a single step.
 */
package com.obrivik.ui.swt.mainpanels.text.generators;

import com.obrivik.edit.ElementManager;
import com.obrivik.edit.ScriptElementSelectionProvider;
import com.obrivik.model.DocumentType;
import com.obrivik.model.EnumerationUpdater;
import com.obrivik.model.Frame;
import com.obrivik.model.Plot;
import com.obrivik.model.PropertyIDs;
import com.obrivik.model.Scene;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.ScriptElementFactory;
import com.obrivik.model.ScriptElementList;
import com.obrivik.model.Station;
import com.obrivik.model.Step;
import com.obrivik.model.TextLevel;
import com.obrivik.model.compound_text.CompoundDocumentCreator;
import com.obrivik.model.compound_text.ScriptPageBreakInfoProvider;
import com.obrivik.model.property.Property;
import com.obrivik.model.textsettings.ScriptTextSettings;
import com.obrivik.model.textsettings.TextSettings;
import com.obrivik.text.document.Document;
import com.obrivik.text.document.DocumentFactory;
import com.obrivik.text.document.Paragraph;
import com.obrivik.text.languagetool.LanguageToolChecker;
import com.obrivik.text.style.Bullet;
import com.obrivik.text.style.CharacterStyle;
import com.obrivik.text.style.CharacterStyleData;
import com.obrivik.text.style.ParagraphStyle;
import com.obrivik.text.style.ParagraphStyleData;
import com.obrivik.text.style.TabStop;
import com.obrivik.text.style.TextAlignment;
import com.obrivik.textengine.Color;
import com.obrivik.ui.swt.ObriVik;
import com.obrivik.ui.swt.Messages;
import com.obrivik.ui.swt.dialogs.NumberDialogsDialog;
import com.obrivik.ui.swt.mainpanels.text.FormattingActions;
import com.obrivik.ui.swt.mainpanels.text.TextPanel;
import com.obrivik.ui.swt.mainpanels.text.TextPanelSelectionResponse;
import com.obrivik.ui.swt.mainpanels.text.help.ScriptHelpGeneratorEnglish;
import com.obrivik.ui.swt.mainpanels.text.help.ScriptHelpGeneratorGerman;
import com.obrivik.ui.swt.mainpanels.text.parts.ElementTextPart;
import com.obrivik.ui.swt.mainpanels.text.parts.SceneHeadingTextPart;
import com.obrivik.ui.swt.mainpanels.util.ElementManagementActions;
import com.obrivik.ui.swt.settings.Settings;
import com.obrivik.ui.swt.util.KeyboardChoicePopup;
import com.obrivik.ui.swt.util.WidgetFactory;
import com.obrivik.util.Length;
import com.obrivik.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.widgets.MessageBox;

public class ScriptTextGenerator extends SceneHeadingTextGenerator {

	private final Action fInsertStepAction;
	private final Action fInsertSceneAction;
	private final Action fInsertFrameAction;
	/**
	 * Kept separately from the superclass copy so the paragraph-style lookups for transition,
	 * dialog name and heading styles can use the script-specific spec names.
	 */
	private final ScriptTextSettings fTextSettings;
	/**
	 * Replaced in the constructor before first use, so the initializer never takes effect; toggled
	 * afterwards only through setDialogPageBreaks.
	 */
	private boolean fDialogPageBreaks = true;
	/**
	 * Fixed at construction from the document type: false only for novels, true for every other
	 * type.
	 */
	private final boolean fSupportsScriptStyles;

	public ScriptTextGenerator(TextPanel textPanel, ScriptDocument document, CompoundDocumentCreator documentCreator,
			LanguageToolChecker languageToolChecker, Settings settings, FormattingActions formattingActions,
			ScriptElementSelectionProvider selectionProvider, ScriptTextSettings textSettings, boolean insertTitlePage) {
		super(textPanel, document, documentCreator, languageToolChecker, settings, formattingActions, selectionProvider, textSettings,
				insertTitlePage, textPanel.getI18n().format(Messages.TEXTS_SCRIPT), 325);
		
		switch (document.getType()) {
		case NOVEL:
			fSupportsScriptStyles = false;
			break;
		default:
			fSupportsScriptStyles = true;
			break;
		}
		
		// Frame insertion needs an existing element to attach to, so with nothing selected it
		// shows an information box and inserts nothing.
		fInsertFrameAction = new InsertElementAtCursorAction(
				fI18n.format(Messages.ELEMENT_MANAGEMENT_ACTIONS_ADD_FRAME), "add frame", "list add") {

			@Override
			protected ElementInserter getInserter() {
				return new ElementInserter() {
					
					@Override
					public ScriptElement insertElement(ElementManager elementManager, ScriptElement selectedElement, boolean before,
							boolean assignCurrentLocation) {
						if (selectedElement == null) {
							MessageBox mb = new MessageBox(fTextPanel.getShell(), SWT.OK | SWT.ICON_INFORMATION);
							mb.setText(fI18n.format(Messages.TEXTS_NO_SCENE_TITLE));
							mb.setMessage(fI18n.format(Messages.TEXTS_NO_SCENE_MESSAGE));
							mb.open();
							return null;
						} else {
							ScriptElement result = elementManager.insertFrame(selectedElement, null, getPlot(),
									fSelectionProvider, before);
							// When asked to keep the current location, the new frame takes over
							// the selected element's dynamic time-of-day value without creating an
							// undo step of its own.
							if (assignCurrentLocation && result != null && selectedElement != null) {
								Property resultProperty = result.findProperty(PropertyIDs.DYNAMIC_TIME_OF_DAY);
								Property selectedProperty = selectedElement.findProperty(PropertyIDs.DYNAMIC_TIME_OF_DAY);
								if (resultProperty != null && selectedProperty != null) {
									resultProperty.assignNoUndo(this, selectedProperty);
								}
							}
							return result;
						}
					}
				};
			}
		};

		// Label is empty here because getText is overridden to pick one of two labels from the
		// current scene-heading setting.
		fInsertSceneAction = new InsertElementAtCursorAction("", "add scene", "list add") {
			
			@Override
			protected ElementInserter getInserter() {
				return new ElementInserter() {
					
					@Override
					public ScriptElement insertElement(ElementManager elementManager, ScriptElement selectedElement, boolean before,
							boolean assignCurrentLocation) {
						ScriptElement result = null;
						// The new scene's first child is returned rather than the scene itself, so
						// the caret can be placed in text; null when no scene was created or it
						// has no children.
						ScriptElement newScene = elementManager.insertScene(selectedElement, null, getPlot(), fSelectionProvider, before);
						if (newScene != null && newScene.hasChildren()) {
							result = newScene.getChildren().get(0);
						}
						return result;
					}
				};
			}

			@Override
			public String getText() {
				if (ScriptTextGenerator.this.getShowSceneHeadings()) {
					return fI18n.format(Messages.TEXTS_NEW_SCENE_SCRIPT);
				} else {
					return fI18n.format(Messages.ELEMENT_MANAGEMENT_ACTIONS_ADD_SCENE);
				}
			}
		};
		
		fInsertStepAction = new InsertElementAtCursorAction("", "add step", "list add") {
			
			@Override
			public ScriptElement insertWithPlotAssignment(Plot plot) {
				// If the step level is not active but the feature set exposes the tested
				// visible-feature bit, steps are forced on first so the inserted step can be
				// shown.
				if (!fDocument.isLevelStepsActivated() && 
						(ObriVik.getFeatureSet().getVisibleFeatures() & 0x20) != 0) {
					fDocument.setValue(this, PropertyIDs.FORCE_STEPS, true);
				}
				return super.insertWithPlotAssignment(plot);
			}
			
			@Override
			protected ElementInserter getInserter() {
				return new ElementInserter() {
					
					@Override
					public ScriptElement insertElement(ElementManager elementManager, ScriptElement selectedElement, boolean before,
							boolean assignCurrentLocations) {
						ScriptElement newScene = elementManager.insertScene(selectedElement, null, getPlot(), fSelectionProvider, before);
						// Only when something was selected does the new scene get split off; the
						// split direction is the opposite of before, so the new scene ends up
						// separated on the side it was inserted.
						if (selectedElement != null) {
							// in a step: make scene a new step on its own:
							elementManager.splitStep(newScene, !before);
						}
						ScriptElement result = null;
						if (newScene != null && newScene.hasChildren()) {
							result = newScene.getChildren().get(0);
						}
						return result;
					}
				};
			}

			@Override
			public String getText() {
				return fI18n.format(Messages.ELEMENT_MANAGEMENT_ACTIONS_ADD_SCENE_IN_NEW_STEP);
			}
		};

		fInsertFrameAction.setAccelerator(ElementManagementActions.kNewFrameShortcut);
		fInsertSceneAction.setAccelerator(ElementManagementActions.kNewSceneShortcut);
		fInsertStepAction.setAccelerator(ElementManagementActions.kNewStepShortcut);
		
		fTextSettings = textSettings;
		// Dialog page breaks apply only to movie documents and only when the document's own
		// dialog-page-break property is set; updateDialogPageBreaks then installs or clears the
		// provider and restyles.
		fDialogPageBreaks = document.getType() == DocumentType.MOVIE && document.getValue(ScriptElementFactory.kDialogPageBreaksPropertyInfo); 
		updateDialogPageBreaks();
		
		// Scene headings default to shown when the text settings hold no value.
		setShowSceneHeadings(fTextSettings.getValue(PropertyIDs.LAYOUT_SHOW_SCENE_HEADINGS, true));
	}

	@Override
	public void dispose() {
		super.dispose();
	}

	@Override
	public boolean acceptsElementType(ScriptElement element) {
		// Frames are the only elements that get their own text part; everything else is reached
		// through its container.
		return element instanceof Frame;
	}

	@Override
	public boolean isParentOfAcceptedElements(ScriptElement element) {
		// Stations, steps and scenes can contain frames.
		return element instanceof Station || element instanceof Step || element instanceof Scene;
	}

	@Override
	public ElementTextPart createElementPart(ScriptElement element) {
		// The inherited acceptsElement check decides; elements it rejects get no text part and
		// null is returned.
		if (acceptsElement(element)) {
			return new FrameTextPart(fDocumentFactory, element);
		} else {
			return null;
		}
	}

	@Override
	public TextPanelSelectionResponse createSelectionResponse() {
		return new ScriptSelectionResponse();
	}

	@Override
	public int getTitlePagePropertyID() {
		return 212;
	}

	@Override
	public int getShowTitlePagePropertyID() {
		return 147;
	}

	@Override
	public int getPreTextPropertyID() {
		return 283;
	}

	@Override
	public int getShowPreTextPropertyID() {
		return 286;
	}

	@Override
	public TextLevel getTextLevel() {
		return TextLevel.FRAMES;
	}

	/**
	 * Style names allowed on the title page of a movie document; only the general style.
	 */
	private static final HashSet<String> kScriptStylesTitlePage = new HashSet<>();

	/**
	 * Style names allowed in the main text and pre-text of a movie document.
	 */
	private static final HashSet<String> kScriptStylesFrames = new HashSet<>();

	static {
		kScriptStylesTitlePage.add(ScriptTextSettings.kGeneralSpec.name);

		kScriptStylesFrames.add(ScriptTextSettings.kPrimaryHeadingSpec.name);
		kScriptStylesFrames.add(ScriptTextSettings.kGeneralSpec.name);
		kScriptStylesFrames.add(ScriptTextSettings.kScriptSpec.name);
		kScriptStylesFrames.add(ScriptTextSettings.kDialogNameSpec.name);
		kScriptStylesFrames.add(ScriptTextSettings.kParentheticalSpec.name);
		kScriptStylesFrames.add(ScriptTextSettings.kDialogSpec.name);
		kScriptStylesFrames.add(ScriptTextSettings.kTransitionSpec.name);
		kScriptStylesFrames.add(ScriptTextSettings.kShotSpec.name);
	}

	@Override
	public boolean supportsScriptStyles() {
		return fSupportsScriptStyles;
	}

	@Override
	public boolean offerParagraphStyle(String baseStyleName) {
		// The superclass veto is checked first; the restriction below applies only to movie
		// documents whose caret sits in a known part.
		if (!super.offerParagraphStyle(baseStyleName)) {
			return false;
		}
		
		if (fDocument.getType() == DocumentType.MOVIE) {
			if (getControl() != null) {
				ElementTextPart part = getPart(findPart(getControl().getCaretOffset()));
				if (part != null) {
					// Main text and pre-text share the frame set, the title page uses its own set,
					// and any other text property falls through to allow every style.
					switch (part.getTextPropertyID()) {
					case PropertyIDs.TEXT:
					case PropertyIDs.PRE_TEXT_SCRIPT:
						return kScriptStylesFrames.contains(baseStyleName);
					case PropertyIDs.TITLE_PAGE_SCRIPT:
						return kScriptStylesTitlePage.contains(baseStyleName);
					}
				}
			}
		}

		return true;
	}

	@Override
	protected boolean addPopupActions(KeyboardChoicePopup popup, int offset, boolean shift, ElementTextPart textPart) {
		// For movies, when the caret is in a character name only dialog and parenthetical are
		// offered and the method returns early, without the scene options.
		if (fDocument.getType() == DocumentType.MOVIE) {
			if (fFormattingActions.getNameAction().isChecked()) {
				popup.addItem(fFormattingActions.getDialogAction());
				popup.addItem(fFormattingActions.getParentheticalAction());
				return true;
			} else {
				ParagraphStyle lastParagraphStyle = findLastStyle(textPart, offset);
				// Right after a transition the next paragraph is usually a new scene, so scene
				// options come first, then the paragraph options.
				if (ScriptTextSettings.kTransitionSpec.name.equals(lastParagraphStyle.getName())) {
					addSceneOptions(popup, offset, shift, textPart);
					popup.addSeparatorItem();
					addParagraphOptions(popup, offset, shift, textPart);
					return true;
				} else {
					addParagraphOptions(popup, offset, shift, textPart);
				}
			}
		} else {
			// Documents other than movies get the generic paragraph actions from the formatting
			// actions instead of the script-specific list.
			fFormattingActions.addParagraphActions(this, popup);
		}
		
		popup.addSeparatorItem();
		
		addSceneOptions(popup, offset, shift, textPart);

		return true;
	}
	
	/**
	 * Returns the style of the paragraph at the offset, stepping back over at most two empty or
	 * newline-only paragraphs. Example: caret in paragraph 5, paragraphs 5 and 4 empty, paragraph
	 * 3 a transition: the loop moves to 4, then 3, the counter reaches zero and the transition
	 * style is returned. Without a text part at the offset the default paragraph style is
	 * returned.
	 */
	private ParagraphStyle findLastStyle(ElementTextPart textPart, int offset) {
		final ElementTextPart.TextPartInfo paragraphInfo = textPart.getTextPartForCompoundOffset(offset);
		if (paragraphInfo == null) {
			return getDefaultParagraphStyle();
		}
		int index = paragraphInfo.document.paragraphIndexForOffset(paragraphInfo.offset);
		int maxEmptyLinesToSkip = 2;

		Paragraph paragraph = paragraphInfo.document.paragraphAt(index);
		// The counter is only decremented once index is above zero, and it stops the walk even if
		// the paragraph reached is still empty.
		while (index > 0 && maxEmptyLinesToSkip-- > 0 && (paragraph.getTextLength() == 0 || paragraph.getText().equals("\n"))) {
			paragraph = paragraphInfo.document.paragraphAt(--index);
		}

		return paragraph.getParagraphStyle();
	}

	private void addParagraphOptions(KeyboardChoicePopup popup, int offset, boolean shift, ElementTextPart textPart) {
		// Inside dialog the choices are name, action, parenthetical and dialog; otherwise a
		// normal-style line break and a character name are offered first.
		if (fFormattingActions.getDialogAction().isChecked()) {
			popup.addItem(fFormattingActions.getNameAction());
			popup.addItem(fFormattingActions.getActionAction());
			popup.addItem(fFormattingActions.getParentheticalAction());
			popup.addItem(fFormattingActions.getDialogAction());
		} else {
			popup.addItem(getLineBreakInsertingNormalStylePopupAction());
			popup.addItem(fFormattingActions.getNameAction());
		}
		
		boolean showTransitions = true;
		// Transitions are hidden when the paragraph two before the caret's paragraph already has
		// the transition style. Example: caret in paragraph 7 with paragraph 5 a transition: no
		// transition action is added. For paragraph indexes 0 and 1 the check is skipped and
		// transitions are shown.
		int prevParagraphIndex = fCompoundDocument.paragraphIndexForOffset(offset);
		if (prevParagraphIndex > 1) {
			ParagraphStyle prevPrevStyle = fCompoundDocument.paragraphAt(prevParagraphIndex - 2).getParagraphStyle();
			if (prevPrevStyle.equals(fTextSettings.getParagraphStyle(ScriptTextSettings.kTransitionSpec.name))) {
				showTransitions = false;
			}
		}
		if (showTransitions) {
			popup.addItem(fFormattingActions.getTransitionAction());
		}
		popup.addItem(fFormattingActions.getShotAction());
		popup.addItem(fFormattingActions.getGeneralAction());
	}

	private void addSceneOptions(KeyboardChoicePopup popup, int offset, boolean shift, ElementTextPart textPart) {
		// At the end of its container the scene insert comes first, since a new scene is the
		// likely next step; elsewhere the frame insert leads. The step action is added only when
		// shouldShowInsertStepActions allows it.
		if (textPart.fElement.isLastInContainer(getPlot())) {
			popup.addItem(fInsertSceneAction);
			
			if (shouldShowInsertStepActions()) {
				popup.addItem(fInsertStepAction);
			}			
			
			popup.addSeparatorItem();
			popup.addItem(fInsertFrameAction);
		} else {
			popup.addItem(fInsertFrameAction);
			
			popup.addItem(fInsertSceneAction);
			
			if (shouldShowInsertStepActions()) {
				popup.addItem(fInsertStepAction);
			}			
		}
	}

	@Override
	protected void addContextMenuActions(MenuManager manager, int offset, ElementTextPart textPart) {
		
		manager.add(new Separator());
		
		if (textPart != null) {
			// The same ordering rule as the popup applies, with the document element itself
			// treated like a last element; without a text part no insert actions are added, only
			// the separator and the inherited entries.
			if (textPart.fElement instanceof ScriptDocument || textPart.fElement.isLastInContainer(getPlot())) {
				manager.add(fInsertSceneAction);
	
				if (shouldShowInsertStepActions()) {
					manager.add(fInsertStepAction);
				}			
	
				manager.add(fInsertFrameAction);
			} else {
				manager.add(fInsertFrameAction);
	
				manager.add(fInsertSceneAction);
	
				if (shouldShowInsertStepActions()) {
					manager.add(fInsertStepAction);
				}			
			}
		}

		super.addContextMenuActions(manager, offset, textPart);
	}

	@Override
	protected void addContextMenuActions(MenuManager manager, int startOffset, int endOffset) {
		super.addContextMenuActions(manager, startOffset, endOffset);
	}

	@Override public String getDefaultParagraphStyleLabel() {
		// Movie documents label their default paragraph style with the script spec label.
		if (fDocument.getType() == DocumentType.MOVIE) {
			return fI18n.format(ScriptTextSettings.kScriptSpec.label);
		} else {
			return super.getDefaultParagraphStyleLabel();
		}
	}

	@Override
	public Action getInsertStepAction() {
		return fInsertStepAction;
	}

	@Override
	public Action getInsertSceneAction() {
		return fInsertSceneAction;
	}

	@Override
	public Action getInsertFrameAction() {
		return fInsertFrameAction;
	}

	/**
	 * Picks the action for a generic new-element command. A frame in a container of two or more
	 * elements gets the frame insert, unless it is the last one and the caret sits exactly at its
	 * text end, which gets a scene insert. Example: a scene with three frames, caret at the end of
	 * the third: scene action; caret in the second: frame action. No control, no part, a non-frame
	 * part or a single-element container all yield the scene action.
	 */
	@Override
	public Action getInsertNewElementAction() {
		if (fTextEditor.getControl() == null) {
			return fInsertSceneAction;
		}
		int offset = fTextEditor.getControl().getCaretOffset();
		int partNumber = findPart(offset);
		if (partNumber >= 0) {
			ElementTextPart part = getPart(partNumber);
			if (part.fElement instanceof Frame) {
				ScriptElementList container = part.fElement.getContainer();
				if (container != null && container.size() > 1) {
					if (container.indexOf(part.fElement) == container.size() - 1 && offset == part.getTextEnd()) {
						// last frame in scene
						return fInsertSceneAction;
					} else {
						return fInsertFrameAction;
					}
				}
			}
		}
		return fInsertSceneAction;
	}

	@Override public boolean isLevelPart(ElementTextPart part) {
		return part.fElement instanceof Frame;
	}

	
	/**
	 * Text part for one frame; it reads the generator's scene-heading and script-style settings on
	 * each call, so later changes to the generator show up without rebuilding the part.
	 */
	private class FrameTextPart extends SceneHeadingTextPart {

		public FrameTextPart(DocumentFactory documentFactory, ScriptElement element) {
			super(documentFactory, element);
		}

		@Override
		public boolean getSceneHeadingsEnabled() {
			return ScriptTextGenerator.this.getShowSceneHeadings();
		}

		@Override
		public ScriptElement getFramePropertyElement() {
			return fElement;
		}

		@Override
		public boolean supportsScriptParagraphStyles() {
			return ScriptTextGenerator.this.supportsScriptStyles();
		}
	}
	
	
	private static class ScriptSelectionResponse extends TextPanelSelectionResponse {
	}
	

	@Override
	public Document generateHelpText(CharacterStyle baseTextStyle) {
		CharacterStyle titleStyle = new CharacterStyle(baseTextStyle);
		// The title style takes name and height from the system small font but keeps every other
		// attribute of the base text style.
		FontData systemFont = WidgetFactory.getSystemSmallFont().getFontData()[0];
		titleStyle.setFont(titleStyle.getFont().setName(systemFont.getName()).setSize(systemFont.getHeight()));
		
		final Length indent1 = new Length("50pt");
		
		List<TabStop> tabStops = new ArrayList<TabStop>();
		tabStops.add(new TabStop(indent1, TextAlignment.LEFT));
		tabStops.add(new TabStop(new Length("150pt"), TextAlignment.LEFT));
		// The tab stops at 50pt and 150pt are frozen so paragraph styles derived from this data
		// cannot change them afterwards.
		tabStops = Collections.unmodifiableList(tabStops);
		
		ParagraphStyleData noFirstLineIndentStyleData = new ParagraphStyle().getStyleData();
		noFirstLineIndentStyleData = noFirstLineIndentStyleData.setTabStops(tabStops);
		ParagraphStyle noFirstLineIndentStyle = new ParagraphStyle(noFirstLineIndentStyleData);
		Document doc = fDocumentFactory.createDocument(noFirstLineIndentStyle, baseTextStyle);

		CharacterStyleData baseCharData = baseTextStyle.getStyleData();
		
		// Script samples differ from the base text only in font name.
		CharacterStyleData scriptCharData = baseCharData.setFont(baseCharData.getFont().setName("Courier Prime"));
		
		// shaded variant: background darkened to 90 %
		Color backgroundColor = scriptCharData.getBackgroundColor();
		// Each colour channel is scaled by 9/10 with integer division, e.g. a channel of 255
		// becomes 2295 / 10 = 229, giving a slightly darker background for shaded samples.
		Color shadedColor = backgroundColor.setRed(backgroundColor.getRed() * 9 / 10);
		shadedColor = shadedColor.setGreen(shadedColor.getGreen() * 9 / 10);
		CharacterStyleData shadedCharData = scriptCharData.setBackgroundColor(shadedColor.setBlue(shadedColor.getBlue() * 9 / 10));
		
		CharacterStyle scriptTextStyle = new CharacterStyle(scriptCharData);
		CharacterStyle shadedTextStyle = new CharacterStyle(shadedCharData);

		Bullet bullet = new Bullet(Bullet.Style.DOT);
		ParagraphStyleData bulletParagraphStyleData = noFirstLineIndentStyle.getStyleData();
		bulletParagraphStyleData = bulletParagraphStyleData.setBullet(bullet);
		// Left indent grows by 50pt while the first line is pulled back by the same amount, so the
		// bullet hangs at the old margin and text aligns with the first tab stop; 6pt spacing
		// separates items.
		bulletParagraphStyleData = bulletParagraphStyleData
				.setLeftIndent(bulletParagraphStyleData.getLeftIndent().add(indent1))
				.setFirstLineIndent(indent1.negate())
				.setParagraphSpacingBottom(new Length("6pt"));
		ParagraphStyle bulletParagraphStyle = new ParagraphStyle(noFirstLineIndentStyle, bulletParagraphStyleData);

		// The help content generator is chosen by the UI language; both receive the same styles.
		if (ObriVik.runsInGerman()) {
			new ScriptHelpGeneratorGerman().generateHelpContens(fDocument, doc, baseTextStyle, titleStyle, scriptTextStyle, shadedTextStyle, noFirstLineIndentStyle, bulletParagraphStyle);
		} else {
			new ScriptHelpGeneratorEnglish().generateHelpContens(fDocument, doc, baseTextStyle, titleStyle, scriptTextStyle, shadedTextStyle, noFirstLineIndentStyle, bulletParagraphStyle);
		}

		return doc;
	}

	@Override
	public String getClipboardContentType() {
		return "application/x-vnd.obrivik-script-level-elements";
	}

	/**
	 * Only a real change reinstalls the provider and triggers a restyle.
	 */
	public final void setDialogPageBreaks(boolean newVal) {
		if (fDialogPageBreaks != newVal) {
			fDialogPageBreaks = newVal;
			updateDialogPageBreaks();
		}
	}

	private void updateDialogPageBreaks() {
		if (fDialogPageBreaks) {
			// A fresh provider is built on the current document and compound document each time;
			// null removes page-break handling entirely.
			fTextEditor.setPageBreakInfoProvider(new ScriptPageBreakInfoProvider(fDocument, fCompoundDocument));
		} else {
			fTextEditor.setPageBreakInfoProvider(null);
		}
		// Restyling is requested with the current time after the provider change so the text is
		// laid out again with or without dialog page breaks.
		textStylesChanged(System.currentTimeMillis(), false);
	}

	public final void addDialogNumbers() {
		try {
			// The compound edit starts before the dialog opens, and the finally block closes it
			// even when the user cancels.
			fDocument.startCompoundEdit();
			NumberDialogsDialog dialog = new NumberDialogsDialog(fTextPanel.getShell(), fDocument);
			if (dialog.open() != Dialog.OK) {
				return;
			}
				
			// Either existing numbers are kept and only unnumbered dialog names are filled, or
			// every dialog name is renumbered from the start number.
			if (dialog.getKeepExistingNumbers()) {  
				addDialogNumbersKeepExisting(fCompoundDocument, fTextSettings.getMappedParagraphStyles(), ScriptTextSettings.kDialogNameSpec.name,
						ScriptTextSettings.kPrimaryHeadingSpec.name, dialog.getStartNumber(), 
						dialog.getNumberEachCharacter(),
						dialog.getRestartEachScene());
			} else {
				addDialogNumbers(fCompoundDocument, fTextSettings.getMappedParagraphStyles(), ScriptTextSettings.kDialogNameSpec.name,
					ScriptTextSettings.kPrimaryHeadingSpec.name, dialog.getStartNumber(), 
					dialog.getNumberEachCharacter(),
					dialog.getRestartEachScene());
			}
		} finally {
			fDocument.endCompoundEdit(fI18n.format(Messages.TEXTS_ADD_DIALOG_NUMBERS_EDIT));
		}
	}

	/**
	 * Strategy for producing dialog numbers. markUsed is called while scanning existing numbers,
	 * numberKept when an existing number is left in place, and getNextNumber when a paragraph
	 * needs a new one; reset starts a new run.
	 */
	private static interface NumberGenerator {
		String getNextNumber(String name);
		void reset(int startNumber);
		void markUsed(String name, String number);
		void numberKept(String name, String number);
	}

	/**
	 * Counts upward from the last reset and ignores names and existing numbers. Example: reset(5)
	 * yields "5", "6", "7".
	 */
	private static class SimpleNumberGenerator implements NumberGenerator {

		private int fCurrentNumber = 1;

		@Override
		public String getNextNumber(String characterName) {
			return Integer.toString(fCurrentNumber ++);
		}

		@Override
		public void reset(int startNumber) {
			fCurrentNumber = startNumber;
		}

		@Override
		public void markUsed(String name, String number) { } 
		
		@Override
		public void numberKept(String name, String number) { } 

	}

	/**
	 * Produces numbers that avoid those already present. fUsedNumbers holds every number taken so
	 * far, while fUsedNumbersList holds collected existing numbers not yet passed in document
	 * order, because numberKept removes each one as it is reached.
	 */
	private static class KeepUsedNumberGenerator implements NumberGenerator {

		private int fCurrentNumber = 1;

		private final HashSet<String> fUsedNumbers = new HashSet<String>();
		private final List<String> fUsedNumbersList = new ArrayList<String>();

		private final StringBuilder fStringBuilder = new StringBuilder();
		
		private final EnumerationUpdater.NumberInUseChecker fInUseChecker = new EnumerationUpdater.NumberInUseChecker() {
			
			// A number in the set but no longer pending counts as used earlier; one still pending
			// in the list counts as used later.
			@Override
			public EnumerationUpdater.NumberInUseChecker.Result checkNumber(String number) {
				if (!fUsedNumbers.contains(number)) {
					return EnumerationUpdater.NumberInUseChecker.Result.NOT_IN_USE;
				} else if (!fUsedNumbersList.contains(number)) {
					return EnumerationUpdater.NumberInUseChecker.Result.IN_USE_EARLIER;
				} else {
					return EnumerationUpdater.NumberInUseChecker.Result.IN_USE_LATER;
				}
			}
		};

		public KeepUsedNumberGenerator() {
		}
		
		@Override
		public void markUsed(String name, String number) {
			fUsedNumbers.add(number);
			fUsedNumbersList.add(number);
		}

		@Override
		public void numberKept(String name, String number) {
			fUsedNumbersList.remove(number);
			// The counter is realigned from the kept number, and once no collected number remains
			// ahead it advances past it.
			fCurrentNumber = EnumerationUpdater.getBaseNumber(number, fCurrentNumber);
			if (fUsedNumbersList.isEmpty()) {
				fCurrentNumber ++;
			}
		}

		@Override
		public String getNextNumber(String characterName) {
			String result = Integer.toString(fCurrentNumber);

			// If the candidate is already taken, a unique variant is built into the shared string
			// builder and the counter is not advanced; otherwise the candidate is used and the
			// counter moves on. Both paths record the result as used.
			if (fUsedNumbers.contains(result)) {
				EnumerationUpdater.findUniqueNumber(result, null, fStringBuilder, fInUseChecker); 
				result = fStringBuilder.toString();
			} else {
				fCurrentNumber ++;
			}
			
			fUsedNumbers.add(result);
			return result;
		}

		@Override
		public void reset(int startNumber) {
			// Clears both collections so numbers from a previous scene do not block the new one.
			fCurrentNumber = startNumber;
			fUsedNumbers.clear();
			fUsedNumbersList.clear();
		}
	}

	/**
	 * Gives each character its own generator, keyed by the stripped, upper-cased name, so names
	 * differing only in case share one counter.
	 */
	private static class PerTextNumberGenerator implements NumberGenerator {
		private final HashMap<String, NumberGenerator> fNumbers = new HashMap<String, NumberGenerator>();

		private int fStartNumber = 1;
		
		private NumberGenerator getGeneratorFor(String characterName) {
			characterName = StringUtils.getStrippedCharacterName(characterName).toUpperCase();
			
			NumberGenerator generator = fNumbers.get(characterName);
			if (generator == null) {
				// Generators are created lazily and started at the last start number passed to
				// reset.
				generator = createGenerator();
				generator.reset(fStartNumber);
				fNumbers.put(characterName, generator);
			}
			
			return generator;
		}

		@Override
		public String getNextNumber(String characterName) {
			return getGeneratorFor(characterName).getNextNumber(characterName);
		}

		@Override
		public void reset(int startNumber) {
			// Clearing the map restarts every character, because new generators are created with
			// the new start number on demand.
			fStartNumber = startNumber;
			fNumbers.clear();
		}

		/**
		 * Overridden when existing numbers are kept, so each character gets a generator that
		 * respects its used numbers.
		 */
		protected NumberGenerator createGenerator() {
			return new SimpleNumberGenerator();
		}

		@Override
		public void markUsed(String name, String number) {
			getGeneratorFor(name).markUsed(name, number);
		}

		@Override
		public void numberKept(String name, String number) {
			getGeneratorFor(name).numberKept(name, number);
		}
	}
	
	/**
	 * Walks every paragraph once. A primary heading resets the generator when numbering restarts
	 * per scene; a dialog-name paragraph gets a text bullet whose trailing text is the next
	 * number, replacing any earlier bullet. The paragraph text is passed as the character name.
	 * Example: start 1, one shared counter, restart per scene, paragraphs name, name, heading,
	 * name: numbered 1, 2, then 1 again.
	 */
	private static void addDialogNumbers(
			Document document,
			TextSettings.ParagraphStyleCollection mappedParagraphStyles, 
			String dialogStyleName,
			String primaryHeadingStyleName, 
			int startNumber,
			boolean numberPerCharacter,
			boolean startAgainPerScene) {
		
		NumberGenerator generator;
		
		if (numberPerCharacter) {
			generator = new PerTextNumberGenerator();
		} else {
			generator = new SimpleNumberGenerator();
		}
		
		generator.reset(startNumber);
		
		int npar = document.countParagraphs();
		for (int pi = 0; pi < npar; pi++) {
			Paragraph paragraph = document.paragraphAt(pi);
			ParagraphStyle paragraphStyle = paragraph.getParagraphStyle();
			ParagraphStyle namedParagraphStyle = paragraphStyle.getNamedAncestor();
			if (namedParagraphStyle != null) {
				// The heading test comes first, so a heading style is never numbered even if it
				// matched the dialog name too.
				if (startAgainPerScene && primaryHeadingStyleName.equals(namedParagraphStyle.getName())) {
					generator.reset(startNumber);
				} else if (dialogStyleName.equals(namedParagraphStyle.getName())) {
					Bullet bullet = new Bullet(Bullet.Style.TEXT).setTextAfter(generator.getNextNumber(paragraph.getText()));
					// The new style goes through the mapped style collection so paragraphs with
					// the same named style and bullet data share one style.
					document.setParagraphStyle(pi, mappedParagraphStyles.getStyle(namedParagraphStyle, 
						paragraphStyle.getStyleData().setBullet(bullet)));
				}
			} 
		}
	}

	private static void addDialogNumbersKeepExisting(
			Document document,
			TextSettings.ParagraphStyleCollection mappedParagraphStyles, 
			String dialogStyleName,
			String primaryHeadingStyleName, 
			int startNumber,
			boolean numberPerCharacter,
			boolean startAgainPerScene) {
		
		NumberGenerator generator;
		
		if (numberPerCharacter) {
			generator = new PerTextNumberGenerator() {
				@Override
				protected NumberGenerator createGenerator() {
					return new KeepUsedNumberGenerator();
				}
			};
		} else {
			generator = new KeepUsedNumberGenerator();
		}
		
		int npar = document.countParagraphs();
		
		// Works segment by segment. Each segment starts with a reset, then a scan collects the
		// existing numbers, then a second pass keeps or assigns numbers. Without restarting per
		// scene the scan runs to the end and the whole document is one segment.
		int firstScene = 0;
		while (firstScene < npar) {
			generator.reset(startNumber);
		
			// collect the numbers already in use up to the next scene heading
			int sceneEnd;
			for (sceneEnd = firstScene; sceneEnd < npar; sceneEnd++) {
				Paragraph paragraph = document.paragraphAt(sceneEnd);
				ParagraphStyle paragraphStyle = paragraph.getParagraphStyle();
				ParagraphStyle namedParagraphStyle = paragraphStyle.getNamedAncestor();
				if (namedParagraphStyle != null) {
					if (startAgainPerScene && primaryHeadingStyleName.equals(namedParagraphStyle.getName())) {
						break;
					} else if (dialogStyleName.equals(namedParagraphStyle.getName())) {
						Bullet bullet = paragraphStyle.getBullet();
						if (bullet != null) {
							String oldNumber = bullet.getTextAfter();
							if (oldNumber != null && oldNumber.length() != 0) {
								// Only non-empty trailing bullet texts count as existing numbers.
								generator.markUsed(paragraph.getText(), oldNumber);
							}
						}
					}
				}
			}
			
			// The second pass stops before the heading that ended the scan, so the heading itself
			// is never numbered.
			for (int pi = firstScene; pi < sceneEnd; pi++) {
				Paragraph paragraph = document.paragraphAt(pi);
				ParagraphStyle paragraphStyle = paragraph.getParagraphStyle();
				ParagraphStyle namedParagraphStyle = paragraphStyle.getNamedAncestor();
				if (namedParagraphStyle != null && dialogStyleName.equals(namedParagraphStyle.getName())) {
					Bullet bullet = paragraphStyle.getBullet();
					boolean updateNumber = true;
					if (bullet != null) {
						String oldNumber = bullet.getTextAfter();
						if (oldNumber != null && oldNumber.length() > 0) {
							// An existing number stays untouched and only updates the generator's
							// state; bullets without text or with empty text are treated as
							// unnumbered.
							generator.numberKept(paragraph.getText(), oldNumber);
							updateNumber = false;
						}
					}
					
					if (updateNumber) {
						bullet = new Bullet(Bullet.Style.TEXT).setTextAfter(generator.getNextNumber(paragraph.getText()));
						document.setParagraphStyle(pi, mappedParagraphStyles.getStyle(namedParagraphStyle, 
							paragraphStyle.getStyleData().setBullet(bullet)));
					}
				}
			}
			// continue after the scene heading
			firstScene = sceneEnd + 1;
		}		
	}

	public final void removeDialogNumbers() {
		try {
			// The compound edit and the control transaction wrap the removal so every dialog
			// number is removed in one undoable step.
			fDocument.startCompoundEdit();
			getControl().startTransaction();
			removeNumbers(fCompoundDocument, ScriptTextSettings.kDialogNameSpec.name, fTextSettings.getMappedParagraphStyles());
			getControl().endTransaction();
		} finally {
			fDocument.endCompoundEdit(fI18n.format(Messages.TEXTS_REMOVE_DIALOG_NUMBERS));
		}
	}

	private static void removeNumbers(Document document, String dialogStyleName,
			TextSettings.ParagraphStyleCollection mappedParagraphStyles) {
		int npars = document.countParagraphs();
		
		// The paragraph count is read once; every paragraph is passed on and removeNumber decides.
		for (int pa = 0; pa < npars; pa++) {
			Paragraph paragraph = document.paragraphAt(pa);
			ParagraphStyle paragraphStyle = paragraph.getParagraphStyle();
			removeNumber(document, pa, paragraphStyle, dialogStyleName, mappedParagraphStyles);
		}
	}

	private static void removeNumber(Document document, int paragraphNumber, ParagraphStyle paragraphStyle,
			String dialogStyleName, TextSettings.ParagraphStyleCollection mappedParagraphStyles) {
		ParagraphStyle namedParagraphStyle = paragraphStyle.getNamedAncestor();
		// Only paragraphs whose named style is the dialog-name style lose their bullet; others
		// keep their style unchanged.
		if (namedParagraphStyle != null && dialogStyleName.equals(namedParagraphStyle.getName())) {
			document.setParagraphStyle(paragraphNumber, mappedParagraphStyles.getStyle(namedParagraphStyle, 
					paragraphStyle.getStyleData().setBullet(null)));
		} 
	}

	@Override
	protected ElementInserter getDefaultElementInserter() {
		return new ElementInserter() {
			
			@Override
			public ScriptElement insertElement(ElementManager elementManager, ScriptElement selectedElement, boolean before,
					boolean assignCurrentLocation) {
				ScriptElement result = null;
				// Same behaviour as the scene insert action: the first child of the new scene is
				// returned, or null when there is none.
				ScriptElement newScene = elementManager.insertScene(selectedElement, null, getPlot(), fSelectionProvider, before);
				if (newScene != null && newScene.hasChildren()) {
					result = newScene.getChildren().get(0);
				}
				return result;
			}
		};
	}

}
