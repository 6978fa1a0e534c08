package com.obrivik.ui.swt.mainpanels.text.generators;
import com.obrivik.i18n.I18n;
import com.obrivik.model.Frame;
import com.obrivik.model.Plot;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.compound_text.CompoundDocumentCreator;
import com.obrivik.model.compound_text.ElementSpacer;
import com.obrivik.model.compound_text.NumberingMode;
import com.obrivik.model.property.BooleanProperty;
import com.obrivik.model.property.TextProperty;
import com.obrivik.model.textsettings.TextSettings;
import com.obrivik.text.changes.TextChange;
import com.obrivik.text.document.Document;
import com.obrivik.text.document.DocumentFactory;
import com.obrivik.text.document.Paragraph;
import com.obrivik.text.document.impl.TextUtils;
import com.obrivik.text.languagetool.LanguageToolChecker;
import com.obrivik.text.style.CharacterStyle;
import com.obrivik.text.style.ParagraphStyle;
import com.obrivik.ui.swt.ObriVik;
import com.obrivik.ui.swt.Messages;
import com.obrivik.ui.swt.changes.ChangeManager;
import com.obrivik.ui.swt.mainpanels.text.FormattingActions;
import com.obrivik.ui.swt.mainpanels.text.TextPanel;
import com.obrivik.ui.swt.mainpanels.text.footnotes.FootnoteNumbers;
import com.obrivik.ui.swt.mainpanels.text.parts.ElementTextPart;
import com.obrivik.ui.swt.mainpanels.text.parts.NonElementTextPart;
import com.obrivik.ui.swt.mainpanels.util.ElementManagementActions;
import com.obrivik.ui.swt.mainpanels.util.ElementPropertyActions;
import com.obrivik.ui.swt.mainpanels.util.ElementPropertyMenu;
import com.obrivik.ui.swt.pagedtext.PagedText;
import com.obrivik.ui.swt.text.AbstractParagraphStyleFilter;
import com.obrivik.ui.swt.text.SearchMatchManager;
import com.obrivik.ui.swt.text.TextSelection;
import com.obrivik.ui.swt.util.BetterMenuManager;
import com.obrivik.ui.swt.util.IconAction;
import com.obrivik.ui.swt.util.KeyboardChoicePopup;
import com.obrivik.ui.swt.util.ProxyAction;
import com.obrivik.util.StringUtils;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener2;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;

/**
 * Base class of the text generators that create the text shown for a plot.
 */
public abstract class TextGenerator extends ElementTextPartList
							implements ElementTextPartList.PartListController {
	private static final Logger sLogger = Logger.getLogger(TextGenerator.class);

	protected final ScriptDocument fDocument;
	protected Plot fPlot;
	protected final I18n fI18n;

	protected final DocumentFactory fDocumentFactory;
	protected final TextPanel fTextPanel;
	protected final CompoundDocumentCreator fCompoundDocumentCreator;

	private boolean	fEnabled;

	/** If and how elements may be numbered */
	protected NumberingMode	fNumberingMode;

	protected final CompoundDocument	fCompoundDocument;
	protected final TextGeneratorTextEditor	fTextEditor;
	private final ChangeManager fChangeManager;

	protected final TextSettings	fTextSettings;
	private long fLastTextSettingsChange;

	private final CharacterStyle	fHeadingNumberingStyle;
	private final CharacterStyle	fInlineNumberingStyle;
	private final CharacterStyle	fHeadingStyle;

	private ElementSpacer	fStepSpacer;
	private ElementSpacer	fSceneSpacer;
	private ElementSpacer	fFrameSpacer;

	private final FootnoteNumbers fFootnoteNumbers;
	private final AbstractParagraphStyleFilter	fParagraphStyleFilter;
	private final CharacterStyleFilter	fCharacterStyleFilter;
	private final SearchMatchManager fSearchMatchManager;
	protected final FormattingActions	fFormattingActions;
	private final LanguageToolChecker fLanguageToolChecker;
	private String			fSpellCheckLanguage;
	private final TextGeneratorTextStyleFilter fSpellCheckStyleFilter;

	@Override
	public boolean isValid() {
		// A generator without a control counts as invalid.
		return getControl() != null;
	}

	/**
	 * Set the enabled state of this text generator.
	 */
	public void setEnabled(boolean enabled) {
		fEnabled = enabled;
	}

	public final Display getDisplay() {
		return fTextPanel.getDisplay();
	}

	/**
	 * Get the script document this text generator is working on.
	 */
	public final ScriptDocument getScriptDocument() {
		return fDocument;
	}

	/**
	 * Get the text settings used for this document.
	 */
	public final TextSettings getTextSettings() {
		return fTextSettings;
	}

	/**
	 * Get the document factory used by this text generator.
	 */
	public final DocumentFactory getDocumentFactory() {
		return fDocumentFactory;
	}

	/**
	 * Get the creator for compound documents.
	 */
	public final CompoundDocumentCreator getCompoundDocumentCreator() {
		return fCompoundDocumentCreator;
	}

	/**
	 * Get the checker instance used for language tool spell checking.
	 */
	public final LanguageToolChecker getLanguageToolChecker() {
		return fLanguageToolChecker;
	}

	/**
	 * Get the change manager to set the change markers and change filter.
	 */
	public final ChangeManager getChangeManager() {
		return fChangeManager;
	}

	/**
	 * Return the footnote numbers of this page model.
	 */
	public final FootnoteNumbers getFootnoteNumbers() {
		return fFootnoteNumbers;
	}

	/**
	 * Generate the contents of a plot page.
	 */
	public final void generateText() {
		// generate the list of parts of this plot page
		List<ElementTextPart> parts = generatePartList(this);
		// Parts are appended in order. Each part's insert offset is the compound length after the
		// previous part was added.
		int insertAt = 0;
		int insertOffset = fCompoundDocument.getTextLength();

		for (ElementTextPart part : parts) {
			addAndInitPart(part, insertAt, insertOffset);
			insertAt++;
			insertOffset = fCompoundDocument.getTextLength();
		}
	}

	/**
	 * Re-entrance check.
	 */
	private boolean fInsertingPreTextPart = false;

	/**
	 * Insert or remove the pre-text part.
	 * @param insertPreTextPart If true, the pre-text part will be inserted. If false, it will be removed.
	 * @param setProperty If true, the pre-text visibility property will be updated too.
	 */
	public final void setInsertPreTextPart(boolean insertPreTextPart, boolean setProperty) {
		// This is thrown before the try, so the finally of the outer call, not this one, clears
		// the flag.
		if (fInsertingPreTextPart)
			throw new RuntimeException("Re-entered setInsertPreTextPart");

		try {
			// re-entrance check
			fInsertingPreTextPart = true;
			// Every early return below still passes through the finally, so the transaction is
			// always ended and the flag is always cleared.
			getControl().startTransaction();

			if (fTextEditor.getDocument() == null) {
				sLogger.debug("setInsertPreTextPart() - not connected!");
				return;
			}

			TextProperty pname = (TextProperty)getPlot().findProperty(getPreTextPropertyID());

			if (pname == null) {
				sLogger.debug("Pre-text property not found!");
				return;
			}

			if (setProperty) {
				// set the visibility in the plot
				BooleanProperty prop = (BooleanProperty)getPlot().findProperty(
									getShowPreTextPropertyID());

				if (prop == null) {
					sLogger.debug("Show pre-text property not found!");
					return;
				}

				// set the property
				try {
					// A failure to set the property is only logged; insertion or removal still
					// proceeds with the current value.
					prop.setValue(this, insertPreTextPart);
				} catch (Exception e) {
					sLogger.debug("Failed to control pre-text visibility via property", e);
					// fall through
				}
			}

			// get the current value, it may have been changed by setting the property
			final Document pnameDoc = pname.getValue();

			if (insertPreTextPart) {
				// already inserted?
				for (ElementTextPart part : this)
					if (part.getText() == pnameDoc) {
						sLogger.debug("Pre-text part already inserted");
						return;
					}

				// find offset to insert at
				int partIdx;
				// The pre-text goes in front of the first level part. If there is none, partIdx
				// equals countParts() and the part is appended at the end.
				for (partIdx = 0; partIdx < countParts(); partIdx++)
					// find first level part
					if (isLevelPart(getPart(partIdx)))
						break;

				int pos = 0;
				// Without leading parts, the pre-text starts at offset 0. Otherwise it starts
				// where the preceding part ends.
				if (partIdx > 0)
					pos = getPart(partIdx - 1).getTextEnd();

				sLogger.debug(getClass().getSimpleName() + " Inserting pre-text part at " + partIdx);

				ElementTextPart part = new NonElementTextPart(fDocumentFactory,
						getPlot(), getPreTextPropertyID());

				addAndInitPart(part, partIdx, pos);
				// The former first part's header depends on its index, so it is rebuilt after
				// being shifted to index 1.
				if (partIdx == 0 && countParts() > 1)
					getPart(partIdx + 1).rebuildHeader(partIdx + 1);
			} else {
				for (int partIdx = 0; partIdx < countParts(); partIdx++) {
					ElementTextPart part = getPart(partIdx);

					if (part.getText() == pnameDoc) {
						sLogger.debug(getClass().getSimpleName() + " Removing pre-text part");

						// remove the part
						int length = part.getLength();
						part.disconnect();
						removePart(partIdx);
						remove(partIdx, part.getOffset(), length);

						if (countParts() > 0) {
							ElementTextPart firstPart = getPart(0);

							// rebuild the header of the new first part
							if (partIdx == 0)
								firstPart.rebuildHeader(0);

							// update paragraph styles
							if (getInsertTitlePage()) {
								// With a title page, only the paragraph at the end of the new
								// first part is restyled.
								int pidx = fCompoundDocument.paragraphIndexForOffset(firstPart.getTextEnd());
								fParagraphStyleFilter.fireParagraphStyleFilterChangeEvent(pidx, 1);
							}
						}

						// Only the first part showing the pre-text document is removed.
						return;
					}
				}

				sLogger.debug("Pre-text part not found");
			}
		} finally {
			// re-entrance check
			getControl().endTransaction();
			fInsertingPreTextPart = false;
		}
	}

	/**
	 * Check if this generator supports script styles.
	 */
	public boolean supportsScriptStyles() {
		return false;
	}

	/**
	 * Hook method to add popup actions for the keyboard popup.
	 * @param popup Popup to add to
	 * @param startOffs Start offset of selection
	 * @param canFormat If true, formatting actions may be offered
	 * @param firstElementPart First element part in the selection
	 * @return True, if actions were added.
	 */
	protected boolean addPopupActions(KeyboardChoicePopup popup, int startOffs, boolean canFormat, ElementTextPart firstElementPart) {
		return false;
	}

	/**
	 * Should typing empty lines trigger the formatting shortcut popup?
	 */
	public final boolean getUseFormattingPopup() {
		return fTextPanel.getUseFormattingPopup();
	}

	/**
	 * Return a variant of the normal style action that inserts a line break
	 * when the caret is in an empty paragraph with the default paragraph style.
	 */
	public final Action getLineBreakInsertingNormalStylePopupAction() {
		return new ProxyAction(fFormattingActions.getNormalAction()) {
			public void run() {
				try {
					int	startOffs = getControl().getCaretOffset();
					Paragraph par = fCompoundDocument.getParagraphAtOffset(startOffs);

					// Only an empty paragraph in the default style gets a line break; anything
					// else, including a failure, falls through to the normal style action.
					if (TextUtils.isEmptyParagraph(par) &&
							par.getParagraphStyle() == getDefaultParagraphStyle()) {
						ElementTextPart firstPart = getTextPartAtOffset(startOffs);
						ElementTextPart.TextPartInfo tpi =
							firstPart.getTextPartForCompoundOffset(startOffs);

						insertTracked(tpi.document, tpi.offset, "\n",
								getBodyStyle());
						// The caret is placed after the inserted line break.
						fTextEditor.setSelection(new TextSelection(startOffs + 1), true);
						return;
					}
				} catch (Exception ex) {
					Logger.getLogger(getClass()).error("Failed to detect/insert empty line", ex);
				}

				super.run();
			}
		};
	}

	protected boolean shouldShowInsertStepActions() {
		// Step insertion is offered when level steps are active or when the feature set has that
		// visible-feature bit.
		return fDocument.isLevelStepsActivated() ||
			(ObriVik.getFeatureSet().getVisibleFeatures() & 0x20) != 0;
	}

	protected void addContextMenuInsertActions(MenuManager manager) {
		manager.add(fFormattingActions.getInsertAnnotationAction());
		manager.add(fFormattingActions.getInsertFootnoteAction());
	}

	/**
	 * Add element-related actions to context menu of document area.
	 *
	 * @param manager Menu manager
	 * @param offset Start offset
	 * @param part Text part at the offset
	 */
	protected void addContextMenuActions(MenuManager manager, int offset, ElementTextPart part) {
		// Nothing is added for a missing part or for the script document itself.
		if (part == null || part.fElement instanceof ScriptDocument)
			// no element actions for the script itself
			return;

		ElementManagementActions actions = fTextPanel.getPanelView()
								.getMainWindow().getElementActions();
		ScriptElement element = part.fElement;

		// add insert station action
		if (actions.isInsertStationVisible())
			manager.add(actions.getInsertStationAction());

		// the first frame in its container is converted via its parent
		if (element instanceof Frame && element.isFirstInContainer(null))
			element = element.getParent();

		actions.addConversionActions(manager, element, fPlot);

		manager.add(new Separator());
		actions.addDeleteElementAction(manager);

		manager.add(new Separator());

		// add property menu
		final ElementPropertyMenu propertyMenu =
			new ElementPropertyMenu(manager, fTextPanel, fDocument, 3);

		propertyMenu.setElement(element);
		propertyMenu.setPlotProvider(fTextPanel.getPlotSelectionProvider());

		// add numbering sub-menu
		BetterMenuManager subMenu =
			new BetterMenuManager(fI18n.format(Messages.OUTLINE_NUMBERING));

		// get resolved element (maybe parent is real one to modify)
		element = part.fElement;

		// The numbering target is resolved separately from the conversion target. A frame alone in
		// its container without a locked enumeration is numbered through its parent.
		if (element instanceof Frame && element.isAloneInContainer(null)
				&& element.getLockedEnumeration() == null)
			element = element.getParent();

		Action action = ElementPropertyActions.createLockUnlockNumberingAction(
				element, fDocument);

		subMenu.add(action);
		subMenu.add(ElementPropertyActions.createSetNumberingAction(
				element, fDocument));
		// Numbering is disabled when the lock action is unavailable or numbering is switched off
		// for this generator.
		subMenu.setEnabled(action.isEnabled() && fNumberingMode != NumberingMode.NONE);

		manager.add(subMenu);

		// The offset must lie inside the text before a change can be looked up there.
		if (fChangeManager.getShowChanges() && offset < fCompoundDocument.getTextLength()) {
			manager.add(new Separator());

			TextChange change = fCompoundDocument.textChangeAt(offset);

			if (change != null && fChangeManager.showTextChange(
					change.getTextChangeInfo())) {
				manager.add(new IconAction(com.obrivik.ui.swt.changes.Messages.CHANGES_ACCEPT_CHANGE,
						"dialog confirm") {
					public void run() {
						fChangeManager.acceptChange(change, getText());
					}
				});
				manager.add(new IconAction(com.obrivik.ui.swt.changes.Messages.CHANGES_REJECT_CHANGE,
						"edit delete") {
					public void run() {
						fChangeManager.rejectChange(change, getText());
					}
				});
			}
		}

		// dispose the property menu after the menu has been hidden
		manager.addMenuListener(new IMenuListener2() {
			public void menuAboutToShow(IMenuManager	manager) { }
			public void menuAboutToHide(IMenuManager manager) {
				// Disposal is deferred because the menu hides before a chosen action runs, and a
				// property menu action must still be usable then.
				getDisplay().asyncExec(new Runnable() {
					public void run() {
						propertyMenu.dispose();
					}
				});
			}
		});
	}

	/**
	 * Add change tracking actions to the context menu.
	 * @param manager Menu manager to add to
	 * @param offset Start offset of selection
	 * @param length Length of selection
	 */
	protected void addContextMenuActions(MenuManager manager, int offset,
			int length) {
		if (fChangeManager.getShowChanges()) {
			manager.add(new Separator());
			manager.add(fChangeManager.getAcceptChangeAction());
			manager.add(fChangeManager.getRejectChangeAction());
			manager.add(new Separator());
			manager.add(fChangeManager.getMarkChangedAction());
			manager.add(fChangeManager.getClearChangedAction());
		}
	}

	/**
	 * Is the editor focused?
	 */
	public final boolean hasKeyboardFocus() {
		if (fTextEditor.getControl() != null)
			return fTextEditor.getControl().isFocusControl();
		else
			return false;
	}

	/**
	 * Grab focus for the text window.
	 */
	public final boolean grabKeyboardFocus() {
		if (fTextEditor.getControl() != null)
			return fTextEditor.getControl().setFocus();
		else
			return false;
	}

	/**
	 * Insert step action.
	 * Text editors that don't support structural edits return null.
	 */
	public Action getInsertStepAction() {
		return null;
	}

	/**
	 * Insert scene action.
	 * Text editors that don't support structural edits return null.
	 */
	public Action getInsertSceneAction() {
		return null;
	}

	/**
	 * Insert frame action.
	 * Text editors that don't support structural edits return null.
	 */
	public Action getInsertFrameAction() {
		return null;
	}

	/**
	 * Insert new element action.
	 * Text editors that don't support structural edits return null.
	 */
	public Action getInsertNewElementAction() {
		return null;
	}

	/**
	 * Set search parameters in order to highlight search hits.
	 * @param text Text to search for.
	 * @param caseSensitive Should the match be case sensitive?
	 * @param wholeWords Should only whole words be found?
	 */
	public final void setSearchParams(String text, boolean caseSensitive, boolean wholeWords) {
		fSearchMatchManager.setSearchParams(text, caseSensitive, wholeWords);
	}

	/**
	 * Select the previous search result in the text editor.
	 */
	public final void selectPreviousSearchResult() {
		fSearchMatchManager.selectPreviousSearchResult();
	}

	/**
	 * Select the next search result in the text editor.
	 */
	public final void selectNextSearchResult() {
		fSearchMatchManager.selectNextSearchResult();
	}

	private void updateElementSpacers() {
		fStepSpacer = ElementSpacer.createStepSpacer(fTextSettings);
		fSceneSpacer = ElementSpacer.createSceneSpacer(fTextSettings);
		fFrameSpacer = ElementSpacer.createFrameSpacer(fTextSettings);

		// normalize spacers to the larger one
		if (fFrameSpacer.isGreaterThan(fSceneSpacer))
			fSceneSpacer = fFrameSpacer;

		if (fSceneSpacer.isGreaterThan(fStepSpacer))
			fStepSpacer = fSceneSpacer;
	}

	/**
	 * Notify the document of a change in text formatting.
	 *
	 * @param timestamp Time of the change; older changes are ignored.
	 * @param pageModelChanged If true, the page model is configured again,
	 *   in addition to other reactions to style changes.
	 */
	public final void textStylesChanged(long timestamp, boolean pageModelChanged) {
		PagedText textWindow = fTextEditor.getControl();

		if (textWindow == null || textWindow.isDisposed())
			return;

		// already handled
		if (fLastTextSettingsChange >= timestamp)
			return;

		fLastTextSettingsChange = System.currentTimeMillis();

		try {
			textWindow.lockViewState();

			// recalculate element spacing
			updateElementSpacers();

			if (pageModelChanged)
				configurePageModel(fTextEditor);

			// repaint the document
			fCharacterStyleFilter.fireCharacterStyleFilterChangeEvent(0,
										fCompoundDocument.countParagraphs());
		} finally {
			textWindow.unlockViewState();
		}
	}

	/**
	 * Set the language to use for spell checking.
	 */
	public final void setSpellCheckLanguage(String language) {
		// An unchanged language keeps the existing spell check results.
		if (language.equals(fSpellCheckLanguage))
			return;

		fSpellCheckLanguage = language;

		// update filter and repaint
		if (isValid()) {
			fSpellCheckStyleFilter.disposeAllResults();
			getControl().redrawNoCache();
		}
	}

	/**
	 * Heuristically detect script elements (dialog names, parentheticals,
	 * dialogs, transitions and actions) in the given range and apply the
	 * corresponding paragraph styles.
	 *
	 * @param start Absolute start offset in the text.
	 * @param length Absolute length (in compound document).
	 * @param inheritRemovedCharacterStyle If true, heading character styles are detected
	 *   and existing paragraph styles are not kept.
	 */
	public void applyAutoFormat(int start, int length,
			boolean inheritRemovedCharacterStyle) {
		// A negative length is ignored. A zero length still opens and closes a compound edit
		// without changing anything.
		if (length < 0)
			return;

		// define all styles
		final ParagraphStyle paDefault	= getDefaultParagraphStyle();

		final ParagraphStyle paParenthetical = fFormattingActions
														.getParentheticalStyle();
		final ParagraphStyle paDialogName = fFormattingActions.getDialogNameStyle();
		final ParagraphStyle paDialog = fFormattingActions.getDialogStyle();
		final ParagraphStyle paTransition = fFormattingActions.getTransitionStyle();

		// store the end of the parts in front of the first part with text property ID 1;
		// everything before that must not be formatted
		int firstJoinOffset = 0;

		// If no part has text property ID 1, this ends at the end of the last part and nothing
		// before it is formatted.
		for (int i = 0; i < countParts(); ++i) {
			ElementTextPart part = getPart(i);

			if (part.getTextPropertyID() == 1)
				break;

			firstJoinOffset = part.getTextEnd();
		}

		try {
			// All style changes of one run are grouped into a single compound edit named for
			// auto-formatting. The cursor and view state are restored in the finally, even on
			// failure.
			fDocument.startCompoundEdit();
			getControl().lockViewState();

			fTextPanel.getShell().setCursor(getDisplay().getSystemCursor(SWT.CURSOR_WAIT));

			boolean afterHeading = true;
			boolean afterDialogName	= false;
			boolean inDialogBlock = false;
			int pos = 0;

			while (pos < length) {
				// get the current paragraph
				int pidx = fCompoundDocument.paragraphIndexForOffset(start + pos);
				Paragraph paragraph = fCompoundDocument.paragraphAt(pidx);
				ParagraphStyle	paraStyle = paragraph.getParagraphStyle();
				ParagraphStyle	format = paraStyle;
				boolean		_beforeHeading = false;
				boolean		_action = false;
				boolean		_transition = false;
				boolean		_parenthetical = false;
				boolean		_dialog = false;
				boolean		_heading = false;
				boolean		_shot = false;

				// length of paragraph, may be 0 if it is last paragraph
				int		paraLength = paragraph.getTextLength();

				// character style at the paragraph start, used to detect headings
				CharacterStyle headingCS = null;

				// The character style is only read for offsets inside the text.
				if (inheritRemovedCharacterStyle && (start + pos < getTextLength()))
					headingCS = fCompoundDocument.getCharacterStyle(start + pos);

				// Paragraphs before firstJoinOffset keep all flags false, so their style is
				// untouched and the detection state is not advanced by them.
				if (start + pos >= firstJoinOffset) {
					// headingCS is null unless inheritRemovedCharacterStyle is set, so headings
					// are only recognized in that mode.
					if (!fHeadingStyle.equals(headingCS) && !fHeadingNumberingStyle.equals(headingCS)
											&& !fInlineNumberingStyle.equals(headingCS)) {
						// get text from paragraph
						String text = paragraph.getText();

						// empty line?
						boolean emptyLine = paraLength == 0
											|| paraLength == 1 && text.equals("\n");
						boolean autoFormat = true;

						// keep existing script styles, detect the others again
						if (!emptyLine && !inheritRemovedCharacterStyle) {
							autoFormat = false;

							if (fFormattingActions.isDialogNameStyle(paraStyle))
								_beforeHeading = true;
							else if (fFormattingActions.isTransitionStyle(paraStyle))
								_transition = true;
							else if (fFormattingActions.isParentheticalStyle(paraStyle))
								_parenthetical = true;
							else if (fFormattingActions.isDialogStyle(paraStyle)) {
								// dialogs at the end of the range are detected again
								if (pos + paraLength < length - 2)
									_dialog = true;
								else
									autoFormat = true;
							} else if (fFormattingActions.isShotStyle(paraStyle))
								_shot = true;
							else
								autoFormat = true;
						}

						// do heuristic auto-format
						if (autoFormat) {
							// Uppercase lines are only candidates right after a heading, action or
							// dialog, and only when letters clearly outweigh digits (ratio above
							// 0.6).
							if (!emptyLine && afterHeading
								&& text.equals(text.toUpperCase())
								&& StringUtils.letterToDigitRatio(text) > 0.6) {
								// all uppercase
								// either a dialog name or a transition
								int lpos = paraLength > 1 ? text.charAt(text.length() - 2) : 0;
								if (lpos == ':')
									_transition = true;
								else
									_beforeHeading = true;
							} else if (afterDialogName &&
									paraLength > 1 &&
									text.charAt(0) == '(' &&
									text.charAt(paraLength - 2) == ')') {
								// parenthetical starts within 1 line and ends in 1 line
								_parenthetical = true;
							} else if (inDialogBlock) {
								// if an empty line appears within a dialog block, decide
								// if it is the empty last line, a new action or a new dialog
								if (!afterHeading)
									_dialog = true;
								else if (pos == length - 1) {
									// last position of the range
									_dialog = true;
								} else if (paraStyle.equals(paDialog))
									// just keep the style
									_dialog = true;
								else
									_action = true;
							} else if (afterHeading)
								_action = true;
						}
					} else
						_heading = true;
				}

				// State machine: a dialog name opens a dialog block and allows a parenthetical
				// next. A dialog keeps the block open but allows a new uppercase name. Actions,
				// headings, transitions and shots close the block.
				if (_beforeHeading) {
					afterHeading = false;
					afterDialogName	= true;
					inDialogBlock = true;
					format = paDialogName;
				} else if (_parenthetical) {
					afterHeading = false;
					afterDialogName	= false;
					inDialogBlock = true;
					format = paParenthetical;
				} else if (_dialog) {
					afterHeading = true;
					afterDialogName	= true;
					inDialogBlock = true;
					format = paDialog;
				} else if (_action || _heading || _transition || _shot) {
					afterHeading = true;
					afterDialogName	= false;
					inDialogBlock = false;

					if (_action)
						format = paDefault;
					else if (_transition)
						format = paTransition;
				}

				// Styles are compared by identity and only written when they differ.
				if (paraStyle != format)
					setParagraphAndCharacterStyle(pidx, format);

				// A zero-length paragraph is the last one and would not advance pos, so the loop
				// must stop here or it would never end.
				if (paraLength == 0)
					break;

				pos += paraLength;
			}
		} finally {
			fDocument.endCompoundEdit(fI18n.format(Messages.TEXTS_AUTOFORMATTING));

			fTextPanel.getShell().setCursor(null);
			getControl().unlockViewState();
		}
	}
}
