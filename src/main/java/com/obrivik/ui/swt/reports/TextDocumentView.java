/*
 * An SWT composite that edits the text property of a TextDocument through a PagedTextEditor, which
 * renders into a PagedText scroll area stacked above a slide-up find/replace group in an
 * AnimatedSashForm. The constructor takes the Document and TextSettings from the model, registers
 * model and edit listeners, and builds the search, spell-check and menu actions. Binding the
 * document to the editor is deferred to an asyncExec job queued in createMainTextArea. Zoom state
 * (fTextScale, fTextScaleMin, fTextScaleMax) is shared by the toolbar actions and setTextScale,
 * and spell/style toggles live in global settings that the style filter reads back. fillMainMenu
 * and fillToolBarManager create actions that showFindGroup, showFindInterface and
 * updateZoomActions use, so they must run before those.
 */
package com.obrivik.ui.swt.reports;

import com.obrivik.edit.EditManager;
import com.obrivik.edit.SearchAndReplace;
import com.obrivik.edit.UndoProgressEvent;
import com.obrivik.i18n.I18n;
import com.obrivik.model.DocumentLanguage;
import com.obrivik.model.PropertyIDs;
import com.obrivik.model.ScriptElementFactory;
import com.obrivik.model.TextDocument;
import com.obrivik.model.TextDocumentListener;
import com.obrivik.model.property.OptionProperty;
import com.obrivik.model.property.TextProperty;
import com.obrivik.model.textsettings.TextSettings;
import com.obrivik.text.document.Document;
import com.obrivik.text.document.Paragraph;
import com.obrivik.text.document.TextObjectList;
import com.obrivik.text.languagetool.LanguageToolChecker;
import com.obrivik.text.pagemodel.PageModel;
import com.obrivik.text.style.ParagraphStyle;
import com.obrivik.ui.swt.ObriVik;
import com.obrivik.ui.swt.Messages;
import com.obrivik.ui.swt.icons.IconFactory;
import com.obrivik.ui.swt.mainpanels.text.FindReplaceGroup;
import com.obrivik.ui.swt.mainpanels.text.KeyboardFocusIndicator;
import com.obrivik.ui.swt.mainpanels.text.generators.FindStringUpdateTimer;
import com.obrivik.ui.swt.mainpanels.text.spell_check.SearchStringCharacterStyleFilter;
import com.obrivik.ui.swt.mainpanels.text.spell_check.SpellCheckTextStyleFilter;
import com.obrivik.ui.swt.mainpanels.text.spell_check.SuppressedSpellCheckResultTimer;
import com.obrivik.ui.swt.mainpanels.util.ProxyFormattingActions;
import com.obrivik.ui.swt.pagedtext.PagedText;
import com.obrivik.ui.swt.pagedtext.PagedTextActionInvocationFilter;
import com.obrivik.ui.swt.pagedtext.TextStyleFilter;
import com.obrivik.ui.swt.property.OptionPropertyActionEditor;
import com.obrivik.ui.swt.settings.Settings;
import com.obrivik.ui.swt.settingspanel.AppSettingsPanel;
import com.obrivik.ui.swt.text.PagedTextEditor;
import com.obrivik.ui.swt.text.SearchMatchManager;
import com.obrivik.ui.swt.text.TextSelectionEvent;
import com.obrivik.ui.swt.text.TextSelectionListener;
import com.obrivik.ui.swt.util.AnimatedSashForm;
import com.obrivik.ui.swt.util.BetterMenuManager;
import com.obrivik.ui.swt.util.DelayedRunnable;
import com.obrivik.ui.swt.util.IconAction;
import com.obrivik.ui.swt.util.ShellProvider;
import com.obrivik.ui.swt.util.ToolBarMenuManager;

import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.ContributionItem;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.TextLayout;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.MessageBox;
import org.languagetool.rules.Rule;

public class TextDocumentView extends Composite implements ShellProvider {

	// - fields --------------------------------------------------------------

	/** internationalization */
	private final I18n fI18n;

	/** owner */
	private final TextDocumentWindow fWindow;

	/** model */
	private final TextDocument fTextDocument;

	/** model listener */
	private final TextDocumentListener fTextDocumentListener;

	/** edit manager for the text document */
	private final EditManager fEditManager;

	/** edit listener for fEditManager */
	private final EditManager.EditListener fEditListener;

	/** model document - direct access */
	private final Document fDocument;

	/** text editor instance; content comes from model */
	private final PagedTextEditor fTextEditor;

	/** text settings of this paged text; from model */
	private final TextSettings fTextSettings;

	/** the time stamp of the last change to fTextSettings */
	private long fLastTextSettingsChange;

	/** character style filter for search results */
	private final SearchStringCharacterStyleFilter fCharacterStyleFilter;

	/** text style filter for spell checking */
	private final TextStyleFilter fTextStyleFilter;

	/** non-page background color */
	private final Color fNonPageBackgroundColor;

	/** non-page fullscreen background color */
	private final Color fNonPageBackgroundColorFS;

	/** proxy for text formatting actions */
	private ProxyFormattingActions fFormattingActions;

	/** separates the text field from the FindReplaceGroup */
	private AnimatedSashForm fAnimatedSashForm;

	/** the part of the view that contains the main text area */
	private Composite fTextScrollArea;

	/** PagedText used for rendering */
	private PagedText fPagedText;

	/** manages focus aid */
	private PagedTextDecorations fFokusIndicator;

	/** find and replace interface */
	private FindReplaceGroup fFindReplaceGroup;

	/** manages search matches */
	private final SearchMatchManager fSearchMatchManager;

	/** update job for the SearchStringCharacterStyleFilter */
	private FindStringUpdateTimer fFindStringUpdateTimer;

	/** handles keyboard focus */
	private PagedTextFocusHandler fFocusHandler;

	/** true, if asyncExec for focus check scheduled */
	private boolean fFocusCheckScheduled = false;

	/** text scale; negative values select a fit mode */
	private double fTextScale = ZoomAction.FIT_PAGE_WIDTH;

	/**
	 * Lower scale bound handed to PagedText only in the two fit modes; setTextScaleMin and
	 * setTextScaleMax keep it at or below fTextScaleMax.
	 */
	private double fTextScaleMin = 0.33;

	/**
	 * Upper scale bound, grown with the icon scale (an icon scale of 2 gives 2.5);
	 * restoreGlobalSettings overwrites it from global settings when a value is stored there.
	 */
	private double fTextScaleMax = 1.25 * IconFactory.getIconScale();

	/** used to performe spell checks */
	private final LanguageToolChecker fLanguageToolChecker;

	/** the language to use for spell checking */
	private String fSpellCheckLanguage;

	/**
	 * Created in fillMainMenu; it opens the autocorrection page of the application settings for
	 * the owning window.
	 */
	private Action fOpenAutoCorrectSettingsAction;

	/** shows the find group; checked while it is visible */
	private Action fShowFindGroupAction;

	/** performs spell checking - var: to set checked state */
	private SpellingAndStyleAction fPerformSpellCheckingAction;

	/** performs style checking - var: to set checked state */
	private SpellingAndStyleAction fPerformStyleCheckingAction;

	/** allows to install missing dictionaries */
	private Action fInstallLanguagesAction;

	/** menu integration of fInstallLanguagesAction */
	private ContributionItem fInstallLanguagesItem;

	/** sub menu: text zoom */
	private ArrayList<ZoomAction> fZoomActions;

	/** sub menu: minimum text zoom */
	private ArrayList<MinZoomAction> fMinZoomActions;

	/** sub menu: maximum text zoom */
	private ArrayList<MaxZoomAction> fMaxZoomActions;

	/** language editor in menu "Spelling and Style" */
	private OptionPropertyActionEditor fLanguageEditor;

	/** last known caret offset */
	private int fCaretOffset = 0;

	// - construction --------------------------------------------------------

	/**
	 * Constructor.
	 * 
	 * @param window window this is part of
	 * @param parent parent control
	 * @param textDocument model to edit
	 * @param languageToolChecker used to perform spell checks
	 * @param settings view settings storage
	 */
	public TextDocumentView(TextDocumentWindow window, Composite parent, TextDocument textDocument, LanguageToolChecker languageToolChecker,
	        Settings settings) {
		super(parent, SWT.NONE);
		fWindow = window;
		fI18n = textDocument.getI18n();

		fTextDocument = textDocument;
		// The TEXT property supplies both the Document being edited and its TextSettings, whose
		// default styles seed the editor.
		TextProperty textProperty = (TextProperty) textDocument.findProperty(PropertyIDs.TEXT);
		fDocument = textProperty.getValue();
		fTextSettings = textProperty.getTextSettings();
		fTextEditor = new PagedTextEditor(fI18n, fTextSettings.getDefaultParagraphStyle(), fTextSettings.getDefaultCharacterStyle());

		// highlightSearchMatches cancels any pending FindStringUpdateTimer and schedules a fresh
		// one 500 ms later, so rapid search-term changes result in a single highlight refresh.
		// acceptSearchMatch admits every match. fCharacterStyleFilter is only read when these
		// methods run, after it has been assigned below.
		fSearchMatchManager = new SearchMatchManager(fTextEditor, fDocument) {
			@Override
			protected void highlightSearchMatches() {
				if (fFindStringUpdateTimer != null) {
					fFindStringUpdateTimer.cancel();
				}

				PagedText pagedText = fTextEditor.getControl();
				fFindStringUpdateTimer = new FindStringUpdateTimer(fTextEditor, fCharacterStyleFilter);
				pagedText.getDisplay().timerExec(500, fFindStringUpdateTimer);
			}

			@Override
			protected boolean acceptSearchMatch(int documentOffset, int length) {
				return true;
			}
		};

		// Built after the match manager because the filter takes its matches from it.
		fCharacterStyleFilter = new SearchStringCharacterStyleFilter(fSearchMatchManager);
		fTextStyleFilter = new TextDocumentTextStyleFilter();

		fFormattingActions = new ProxyFormattingActions(fI18n);
		fFormattingActions.setTextEditor(fTextEditor);

		// A change to layout settings forwards the document's save time stamp to textStylesChanged
		// with a page-model rebuild requested; save and file-path events have no effect here.
		fTextDocumentListener = new TextDocumentListener() {

			public void textLayoutSettingsChanged(TextSettings settings, long documentLastSaved) {
				// update text settings:
				textStylesChanged(documentLastSaved, true);
			}

			public void documentLanguageChanged() {
				TextDocumentView.this.documentLanguageChanged();
			}

			public void documentSaved() {
				// unused
			}

			public void documentFilePathChanged() {
				// unused
			}
		};

		fTextDocument.addListener(fTextDocumentListener);

		fEditManager = fTextDocument.getEditManager();
		// Only the undo-progress callbacks do anything, and they just write trace log entries.
		fEditListener = new EditManager.EditListener() {

			public void updateEditState() {
				// ignored
			}

			public void undoRedoAboutToHappen() {
				// ignored
			}

			public void undoProgressStarted(UndoProgressEvent event) {
				Logger.getLogger(TextDocumentView.class).trace("undoProgressStarted");
			}

			public void undoProgressFinished(UndoProgressEvent event) {
				Logger.getLogger(TextDocumentView.class).trace("undoProgressFinished");
			}

			public void editAdded() {
				// ignored
			}
		};

		fEditManager.addEditListener(fEditListener);

		Color widgetBGColor = getBackground();

		// Derives the area outside the pages from the widget background by scaling each channel to
		// 85%; a channel of 200 becomes 200 * 17 / 20 = 170. Multiplying before dividing keeps the
		// integer result exact to the unit.
		fNonPageBackgroundColor = new Color(getDisplay(), widgetBGColor.getRed() * 17 / 20,
		        widgetBGColor.getGreen() * 17 / 20, widgetBGColor.getBlue() * 17 / 20);
		// Fixed dark grey; like the color above it is created here and released in disposed().
		fNonPageBackgroundColorFS = new Color(getDisplay(), 80, 80, 80);

		// The language editor writes the document-language property of this document; its entries
		// are added to the menu in fillMainMenu.
		fLanguageEditor = new OptionPropertyActionEditor(fI18n, ScriptElementFactory.kDocumentLanguagePropertyInfo);
		fLanguageEditor.setPropertyContainer(fTextDocument);
		// Both toggles default to checked and persist under their setting names in global settings
		// through SettingToggleAction.
		fPerformSpellCheckingAction = new SpellingAndStyleAction(fI18n.format(Messages.TEXTS_CHECK_SPELLING), "perform spell checking", true);

		fPerformStyleCheckingAction = new SpellingAndStyleAction(fI18n.format(Messages.TEXTS_CHECK_STYLE), "perform style checking", true);
		// Shown only when the document language is unavailable to the checker (see
		// documentLanguageChanged); it explains how to add dictionaries, with a separate message
		// on Linux.
		fInstallLanguagesAction = new Action(fI18n.format(Messages.TEXTS_SPELLING_PLUGIN_MISSING), Action.AS_PUSH_BUTTON) {

			@Override
			public void run() {
				MessageBox msgBox = new MessageBox(getShell(), SWT.ICON_INFORMATION | SWT.OK);
				msgBox.setText(fI18n.format(Messages.TEXTS_SPELLING_PLUGIN_MISSING_TITLE));

				String msg = ObriVik.runsOnLinux() ? fI18n.format(Messages.TEXTS_SPELLING_PLUGIN_MISSING_MESSAGE_LINUX) : fI18n
				        .format(Messages.TEXTS_SPELLING_PLUGIN_MISSING_MESSAGE);

				msgBox.setMessage(msg);
				msgBox.open();
			}
		};

		// Wrapping the action in a contribution item lets documentLanguageChanged hide or show it
		// in the menu.
		fInstallLanguagesItem = new ActionContributionItem(fInstallLanguagesAction);

		// disposed() removes the model and edit listeners and releases colors and formatting
		// actions.
		addDisposeListener(new DisposeListener() {

			public void widgetDisposed(DisposeEvent e) {
				disposed();
			}
		});

		fLanguageToolChecker = languageToolChecker;
		fTextEditor.setCharacterStyleFilter(fCharacterStyleFilter);
		// Every selection change asks the debounced updater to refresh the find group's buttons
		// and records the new caret offset.
		fTextEditor.addSelectionListener(new TextSelectionListener() {

			@Override
			public void selectionChanged(TextSelectionEvent event) {
				fFindReplaceGroupUpdater.schedule();
				int oldCaretOffset = fCaretOffset;
				fCaretOffset = event.getSelection().getCaret();
				if (oldCaretOffset != fCaretOffset) {
				}
			}
		});

		// Order matters: documentLanguageChanged needs the spell actions and install item built
		// above, and restoreGlobalSettings loads fTextScaleMax before createInterface queues the
		// job that applies the scale.
		documentLanguageChanged();
		restoreGlobalSettings();
		createInterface();
	}

	// - UI creation ---------------------------------------------------------

	private void createInterface() {

		// A sash width of 0 means no draggable divider appears between the text area and the find
		// group.
		fAnimatedSashForm = new AnimatedSashForm(this);
		fAnimatedSashForm.setSashWidth(0);

		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		fAnimatedSashForm.setLayoutData(gd);
		createContentArea(fAnimatedSashForm);

		// Zero margins and spacing let the sash form fill the whole view.
		GridLayout gridLayout = new GridLayout();
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		gridLayout.verticalSpacing = 0;
		setLayout(gridLayout);
	}

	/**
	 * Creates the main area of this view.
	 */
	private void createContentArea(AnimatedSashForm parent) {
		// The focus handler must exist before the text area is built, because focus callbacks
		// consult it.
		fFocusHandler = new PagedTextFocusHandler();
		createMainTextArea(parent);
		createFindGroup(parent);
		// Tab traversal visits the text area first, then the find group.
		Control[] tabList = new Control[] { fTextScrollArea, fFindReplaceGroup };
		parent.setTabList(tabList);
	}

	/**
	 * Focus control changed.
	 */
	public void focusControlChanged(final Control control) {
		// Coalesces bursts of focus events into one asynchronous check. That check reads the
		// display's actual focus control after pending events have been processed, and clears the
		// flag so the next event can schedule again.
		if (fFocusCheckScheduled) {
			return;
		}

		// schedule an async job to check which
		// control really has the keyboard focus

		fFocusCheckScheduled = true;
		getDisplay().asyncExec(new Runnable() {

			public void run() {
				if (isDisposed()) {
					return;
				}

				fFocusCheckScheduled = false;
				Control focusControl = getDisplay().getFocusControl();
				fFocusHandler.focusChanged(focusControl);
			}
		});
	}

	/**
	 * Creates the find and autocorrect actions. It must be called before showFindGroup, hide or
	 * showFindInterface run, because they use fShowFindGroupAction.
	 */
	public final void fillMainMenu(MenuManager menuManager) {

		fOpenAutoCorrectSettingsAction = new Action(fI18n.format(Messages.TEXTS_OPEN_AUTO_CORRECT_SETTINGS), Action.AS_PUSH_BUTTON) {

			@Override
			public void run() {
				ObriVik.showSettings(AppSettingsPanel.Page.AUTOCORRECTION, fWindow);
			}
		};

		fShowFindGroupAction = new IconAction(fI18n.format(Messages.EDIT_ACTIONS_FIND), "text normal", Action.AS_CHECK_BOX) {

			@Override
			public void run() {
				fFindReplaceGroup.show(null, true);
			}
		};

		fShowFindGroupAction.setAccelerator(SWT.MOD1 | 'F');

		// language menu
		BetterMenuManager menu = new BetterMenuManager(ScriptElementFactory.kDocumentLanguagePropertyInfo.getLocalizedName(fI18n));
		fLanguageEditor.fill(menu);

		// spell checking
		BetterMenuManager spellingRoot = new BetterMenuManager(fI18n.format(Messages.TEXTS_SPELLING_AND_STYLE_HELP));
		spellingRoot.add(menu);
		spellingRoot.add(fInstallLanguagesItem);
		spellingRoot.add(new Separator());
		spellingRoot.add(fPerformSpellCheckingAction);
		spellingRoot.add(fPerformStyleCheckingAction);
		spellingRoot.add(new Separator());
		spellingRoot.add(fOpenAutoCorrectSettingsAction);
		menuManager.add(spellingRoot);
	}

	/**
	 * Pairs a zoom factor, or a negative fit-mode sentinel, with its menu label.
	 */
	private static class ZoomLevel {

		double scale;

		String label;

		ZoomLevel(double scale, String label) {
			this.scale = scale;
			this.label = label;
		}
	}

	/**
	 * The top level holds the two fit-mode radio actions. The fixed percentages become
	 * MaxZoomAction entries in a submenu that sets the upper bound for fit modes. fZoomActions is
	 * created only here, so updateZoomActions depends on this method having run.
	 */
	public final void fillToolBarManager(ToolBarManager toolbarManager) {
		// zoom menu
		BetterMenuManager minMenu = new BetterMenuManager(fI18n.format(Messages.TEXTS_MAX_ZOOM));
		ToolBarMenuManager menu = new ToolBarMenuManager(fI18n.format(Messages.TEXTS_ZOOM), "zoom drop down", "zoom", false);
		menu.setToolTipText(fI18n.format(Messages.TEXTS_ZOOM_TOOL_TIP));

		ZoomLevel[] topLevelItems = {
		        new ZoomLevel(ZoomAction.FIT_PAGE_WIDTH, fI18n.format(Messages.TEXTS_ZOOM_FIT_PAGE)),
		        new ZoomLevel(ZoomAction.FIT_PAGE_CONTENTS_WIDTH, fI18n.format(Messages.TEXTS_ZOOM_FIT_PAGE_CONTENTS)) };

		ZoomLevel[] secondLevelItems = {
		        new ZoomLevel(0.33, "33%"), new ZoomLevel(0.5, "50%"), new ZoomLevel(0.66, "66%"), new ZoomLevel(0.8, "80%"),
		        new ZoomLevel(1, "100%"), new ZoomLevel(1.25, "125%"), new ZoomLevel(1.33, "133%"), new ZoomLevel(1.5, "150%"),
		        new ZoomLevel(1.66, "166%"), new ZoomLevel(2, "200%"), new ZoomLevel(2.5, "250%"), new ZoomLevel(3, "300%"),
		        new ZoomLevel(4, "400%"), new ZoomLevel(6, "600%"), };

		fZoomActions = new ArrayList<ZoomAction>();
		for (int count = 0; count < topLevelItems.length; count++) {
			ZoomLevel item = topLevelItems[count];
			ZoomAction action = new ZoomAction(item.label, item.scale);
			// Exact double comparison; with the default fTextScale of FIT_PAGE_WIDTH the first
			// entry starts checked.
			action.setChecked(fTextScale == item.scale);
			fZoomActions.add(action);
			menu.add(action);
		}

		fMinZoomActions = new ArrayList<MinZoomAction>();
		fMaxZoomActions = new ArrayList<MaxZoomAction>();
		for (int count = 0; count < secondLevelItems.length; count++) {
			ZoomLevel item = secondLevelItems[count];
			final MaxZoomAction maxAction = new MaxZoomAction(item.label, item.scale);
			// Checked only on an exact match; the default 1.25 at icon scale 1 checks "125%",
			// while a value not in the list leaves every entry unchecked.
			maxAction.setChecked(fTextScaleMax == item.scale);
			fMaxZoomActions.add(maxAction);
			minMenu.add(maxAction);
		}

		minMenu.update();
		menu.add(new Separator());
		menu.add(minMenu);
		toolbarManager.add(menu);

		// The proxy formatting actions append their own buttons to the same toolbar.
		fFormattingActions.setToolBarManager(toolbarManager);
	}

	private void createMainTextArea(Composite analysisSection) {
		// Scrolling moves this composite. Its setLocation converts the vertical move into a change
		// of the PagedText's top pixel, except right after a scale change, when it only moves.
		fTextScrollArea = new Composite(analysisSection, SWT.H_SCROLL | SWT.V_SCROLL | SWT.NO_BACKGROUND) {
			double fPreviousScale = 1;

			@Override
			public void setLocation(Point location) {
				// Routes the Point overload through the int overload so both get the same scroll
				// handling.
				setLocation(location.x, location.y);
			}

			/**
			 * Moves the paged text's top pixel along with the location.
			 */
			@Override
			public void setLocation(int x, int y) {
				double newScale = fPagedText.getScaleY();
				if (newScale != fPreviousScale) {
					// the scale changed: only move
					fPreviousScale = newScale;
					super.setLocation(x, y);
					return;
				}

				// With a top pixel of 100, bounds.y 10 and a new y of 30, dy is 20 and the top
				// pixel becomes 120; the result is clamped at 0.
				int topPixel = fPagedText.getTopPixel();
				int dy = y - getBounds().y;
				if (dy == 0) {
					super.setLocation(x, y);
					return;
				}

				// Redraw stays off while the top pixel and the location change, so the two updates
				// show as one frame; finally turns it back on even if either call throws.
				try {
					// suspend redraws while scrolling:
					setRedraw(false);
					fPagedText.setTopPixel(Math.max(0, topPixel + dy));
					super.setLocation(x, y);
				} finally {
					setRedraw(true);
				}
			}
		};

		fTextScrollArea.setLayout(new FillLayout());
		AnimatedSashForm.SashFormLayoutData sashData = new AnimatedSashForm.SashFormLayoutData();
		sashData.mode = AnimatedSashForm.SashFormLayoutData.Mode.FILL;
		fTextScrollArea.setLayoutData(sashData);
		fPagedText = new TextPanelPagedText(fTextScrollArea);
		fPagedText.setScrollable(fTextScrollArea);
		// Each action id equals its key combination, so the invocation filter below can compare
		// ids with these constants.
		final int kShowFindAction = SWT.MOD1 | 'f';
		final int kFindNextAction = SWT.MOD1 | 'g';
		final int kFindPreviousAction = SWT.MOD1 | SWT.SHIFT | 'g';
		final int kFindSelection = SWT.MOD1 | 'h';
		final int kShowLineNumbers = SWT.MOD1 | SWT.ARROW_UP;
		// This background is shown until the deferred job clears it with setBackground(null).
		fPagedText.setBackground(fNonPageBackgroundColor);
		fPagedText.setNonPageBackground(fNonPageBackgroundColor);
		fPagedText.setKeyBinding(kShowFindAction, kShowFindAction);
		fPagedText.setKeyBinding(kFindNextAction, kFindNextAction);
		fPagedText.setKeyBinding(kFindPreviousAction, kFindPreviousAction);
		fPagedText.setKeyBinding(kFindSelection, kFindSelection);
		fPagedText.setKeyBinding(kShowLineNumbers, kShowLineNumbers);
		// Returning false consumes the action here; true lets PagedText handle it, which includes
		// kShowLineNumbers.
		fPagedText.addActionInvocationFilter(new PagedTextActionInvocationFilter() {

			public boolean filterActionInvocation(PagedText pagedText, int actionId) {

				if (actionId == kShowFindAction) {
					fFindReplaceGroup.show(null, true);
					return false;
				}

				if (actionId == kFindSelection) {
					fFindReplaceGroup.show(getSearchString(pagedText), true);
					return false;
				}

				// Find next/previous takes the find group's term when the group is visible,
				// otherwise the current selection; with no term nothing happens, but the key is
				// still consumed.
				if (actionId == kFindPreviousAction || actionId == kFindNextAction) {
					String searchString;
					if (fFindReplaceGroup.isVisible()) {
						searchString = fFindReplaceGroup.getSearchString();
					} else {
						searchString = getSearchString(pagedText);
					}

					if (searchString != null) {
						fFindReplaceGroup.show(searchString, false);
						if (actionId == kFindPreviousAction) {
							fFindReplaceGroup.findPrevious();
						} else {
							fFindReplaceGroup.findNext();
						}
					}

					return false;
				}

				return true;
			}

			// Only a selection spanning more than one offset yields a term: selection (5, 9) calls
			// getText(5, 8), while (5, 6) or an empty selection returns null.
			private String getSearchString(PagedText pagedText) {
				Point selection = pagedText.getSelection();
				if (selection.y > selection.x + 1) {
					return pagedText.getText(selection.x, selection.y - 1);
				}

				return null;
			}
		});

		fPagedText.addTextStyleFilter(fTextStyleFilter);

		// The decorations constructor also assigns fPagedText, which is this same instance.
		fFokusIndicator = new PagedTextDecorations(fPagedText);

		// trigger model update
		getDisplay().asyncExec(new Runnable() {

			public void run() {
				if (isDisposed()) {
					return;
				}

				try {
					getShell().setCursor(getDisplay().getSystemCursor(SWT.CURSOR_WAIT));
					// make sure the shell cursor is set:
					getShell().update();

					try {
						fPagedText.setRedraw(false);
						// The page model is installed before the editor gets its control and
						// document, then the stored scale is applied and the window refreshes its
						// edit actions.
						configurePageModel();
						fTextEditor.setControl(fPagedText);
						fTextEditor.setDocument(fDocument);
						setTextScale(fPagedText, fTextScale, fTextScaleMin, fTextScaleMax);
						fWindow.updateEditActions();
						fPagedText.setBackground(null);
					} finally {
						fPagedText.setRedraw(true);
					}

					update();
				} finally {
					getShell().setCursor(null);
				}
			}
		});
	}

	private void createFindGroup(Composite analysisSection) {
		// Overrides that connect the generic find/replace group to this view's match manager,
		// PagedText selection and edit manager.
		fFindReplaceGroup = new FindReplaceGroup(analysisSection, fI18n) {

			@Override
			public void setSearchParams(String searchString, boolean caseSensitive, boolean wholeWords) {
				super.setSearchParams(searchString, caseSensitive, wholeWords);
				TextDocumentView.this.setSearchParams(searchString, caseSensitive, wholeWords);
			}

			@Override
			public void findPrevious() {
				// The match manager moves the selection first, then the group's own handling runs.
				selectPreviousSearchResult();
				super.findPrevious();
			}

			@Override
			public void findNext() {
				selectNextSearchResult();
				super.findNext();
			}

			// Compares the current selection with the search term, honouring the case-sensitive
			// and whole-word options. An empty term or empty selection gives false; any exception
			// is logged and the group's default answer is used.
			@Override
			protected boolean isSearchTermSelected() {

				try {
					String testString = getSearchString();
					if (testString.length() == 0) {
						return false;
					}

					Point selection = fPagedText.getSelection();
					if (selection.x == selection.y) {
						return false;
					}

					// getText here takes an offset and a length, so the length is y - x.
					String selectionText = fDocument.getText(selection.x, selection.y - selection.x);
					if (!getCaseSensitive()) {
						selectionText = selectionText.toLowerCase();
						testString = testString.toLowerCase();
					}

					// A whole-word match needs a non-letter/digit, or the document boundary, on
					// both sides. In "cat catalog", selecting offsets 4..7 gives "cat", but offset
					// 7 holds 'a', so the result is false.
					if (getWholeWords()) {

						boolean wordStart;
						if (selection.x == 0) {
							wordStart = true;
						} else {
							String beforeChar = fDocument.getText(selection.x - 1, 1);
							char c = beforeChar.charAt(0);
							wordStart = !Character.isLetterOrDigit(c);
						}

						boolean wordEnd;
						if (selection.y == fDocument.getTextLength()) {
							wordEnd = true;
						} else {
							String afterChar = fDocument.getText(selection.y, 1);
							char c = afterChar.charAt(0);
							wordEnd = !Character.isLetterOrDigit(c);
						}

						if (!wordStart || !wordEnd) {
							return false;
						}
					}

					return selectionText.equals(testString);
				} catch (Throwable tx) {
					Logger.getLogger(this.getClass()).error("Failed to test search string selection.", tx);
				}

				return super.isSearchTermSelected();
			}

			// Replace-all first counts matches over the whole document. With none it reports and
			// changes nothing; otherwise it replaces them all in one call while the view state is
			// locked. The report dialog is shown in every case, for example "3" substituted into
			// the many-times message.
			@Override
			public void replace() {
				String searchString = getSearchString();
				String replaceWithString = getReplaceWithString();
				ReplaceMode replaceMode = getReplaceMode();

				if (ReplaceMode.REPLACE_ALL_IN_TEXT.equals(replaceMode)) {
					String scope = " ";

					String editDescription = fI18n.format(Messages.TEXTS_REPLACE_ALL_EDIT);
					SearchAndReplace.SearchParameters params = new SearchAndReplace.SearchParameters(getSearchString(), getCaseSensitive(),
					        getWholeWords());
					SearchAndReplace replaceAll = new SearchAndReplace(null, params);
					replaceAll.collectResults(null, fDocument);
					int matchCount = replaceAll.countResults();
					String report;
					if (matchCount == 0) {
						report = fI18n.format(Messages.TEXTS_REPLACED_NOTHING);
					} else {
						if (matchCount == 1) {
							report = fI18n.format(Messages.TEXTS_REPLACED_ONCE);
						} else {
							report = fI18n.format(Messages.TEXTS_REPLACED_X_TIMES).replaceAll("%MatchCount%", Integer.toString(matchCount));
						}

						// The edit description gets the search and replace strings plus a single
						// space for the scope placeholder.
						editDescription = editDescription.replace("%searchString%", searchString)
						        .replace("%replaceString%", replaceWithString).replaceAll("%scope%", scope);

						fPagedText.lockViewState();
						replaceAll.replace(fEditManager, replaceWithString, editDescription, fTextEditor.generateTextChangeInfo());
						fPagedText.unlockViewState();
					}

					MessageBox messageBox = new MessageBox(getShell(), SWT.ICON_INFORMATION | SWT.OK);
					messageBox.setText(fI18n.format(Messages.TEXTS_REPLACE));
					messageBox.setMessage(report);
					messageBox.open();
					return;
				}

				switch (replaceMode) {
					case REPLACE_ONCE:
					case REPLACE_ONCE_FIND_NEXT:
						// If the selection is not the search term, this press only finds the next
						// match; a second press then replaces it.
						if (!isSearchTermSelected()) {
							findNext();
							return;
						}

						Point selection = fPagedText.getSelection();

						// The compound edit makes the replacement a single undo step, and ending
						// it in finally closes the compound even if the replace throws.
						try {
							fEditManager.startCompoundEdit();

							SearchAndReplace.replace(fDocument, selection.x, selection.y - selection.x, replaceWithString,
							        fTextEditor.generateTextChangeInfo());
						} finally {
							String editDescription = fI18n.format(Messages.TEXTS_REPLACE_ONCE_EDIT);
							editDescription = editDescription.replace("%searchString%", searchString).replace("%replaceString%",
							        replaceWithString);

							fEditManager.endCompoundEdit(editDescription);
						}

						if (ReplaceMode.REPLACE_ONCE_FIND_NEXT.equals(replaceMode)) {
							findNext();
						}
				}
			}

			@Override
			public void show(String selection, boolean startWithFind) {
				// The sash opens the group before the group's own show logic runs.
				showFindGroup(true);
				super.show(selection, startWithFind);
			}

			@Override
			public void hide() {
				// Closing passes a null search string to the view's match manager, keeping the
				// case and whole-word options, and sends focus back to the text.
				showFindGroup(false);
				setSearchParams(null, getCaseSensitive(), getWholeWords());
				fPagedText.forceFocus();
			}
		};

		// The find group keeps a fixed height, slides up when shown, and starts hidden at its
		// preferred height.
		AnimatedSashForm.SashFormLayoutData sashData = new AnimatedSashForm.SashFormLayoutData();
		sashData.mode = AnimatedSashForm.SashFormLayoutData.Mode.FIXED;
		sashData.animation = AnimatedSashForm.SashFormLayoutData.Animation.SLIDE_UP;
		fFindReplaceGroup.setLayoutData(sashData);
		fAnimatedSashForm.setChildVisible(fFindReplaceGroup, false, fFindReplaceGroup.computeSize(SWT.DEFAULT, SWT.DEFAULT).y);
	}

	@Override
	public boolean setFocus() {

		// Prefers whichever of the text or the search field last held focus, falling back to the
		// PagedText.
		Control focusControl = fFocusHandler.getLastFocusControl();
		if (focusControl == null) {
			focusControl = fPagedText;
		}

		if (focusControl == null) {
			return false;
		}

		if (focusControl.isFocusControl()) {
			return true;
		}

		return focusControl.setFocus();
	}

	// - interface -----------------------------------------------------------

	public void storeSettings(Settings settings) {
		// The scale is stored per view, while the maximum bound goes to global settings.
		settings.putDouble("text scale", fTextScale);
		storeGlobalSettings();
	}

	public void restoreSettings(Settings settings) {
		restoreGlobalSettings();
		// Only the two fit modes survive a restore; a stored fixed scale such as 1.5 is reset to
		// FIT_PAGE_WIDTH. updateZoomActions needs fillToolBarManager to have run first.
		fTextScale = settings.getDouble("text scale", fTextScale);
		if (fTextScale != ZoomAction.FIT_PAGE_WIDTH && fTextScale != ZoomAction.FIT_PAGE_CONTENTS_WIDTH) {
			fTextScale = ZoomAction.FIT_PAGE_WIDTH;
		}

		updateZoomActions();
	}

	// - internal ------------------------------------------------------------

	private void storeGlobalSettings() {
		ObriVik.getGlobalSettings().putDouble("text scale max", fTextScaleMax);
	}

	private void restoreGlobalSettings() {
		fTextScaleMax = ObriVik.getGlobalSettings().getDouble("text scale max", fTextScaleMax);
	}

	/**
	 * Keeps min <= max by raising max: setting min to 2 while max is 1.25 sets both to 2. The
	 * current scale is then reapplied with the new bounds.
	 */
	private void setTextScaleMin(double scaleMin) {
		fTextScaleMin = scaleMin;
		if (fTextScaleMax < fTextScaleMin) {
			fTextScaleMax = fTextScaleMin;
		}

		setTextScale(fTextScale);
	}

	/**
	 * Keeps min <= max by lowering min, then reapplies the current scale.
	 */
	private void setTextScaleMax(double scaleMax) {
		fTextScaleMax = scaleMax;
		if (fTextScaleMin > fTextScaleMax) {
			fTextScaleMin = fTextScaleMax;
		}

		setTextScale(fTextScale);
	}

	/**
	 * Applies the value to the PagedText, records it, then resyncs the checked state of every zoom
	 * menu.
	 */
	private void setTextScale(double scalePercent) {
		setTextScale(fPagedText, scalePercent, fTextScaleMin, fTextScaleMax);
		fTextScale = scalePercent;
		updateZoomActions();
	}

	private void updateZoomActions() {
		for (ZoomAction action : fZoomActions) {
			action.setChecked(action.fScale == fTextScale);
		}

		for (ZoomAction action : fMinZoomActions) {
			action.setChecked(action.fScale == fTextScaleMin);
		}

		for (ZoomAction action : fMaxZoomActions) {
			action.setChecked(action.fScale == fTextScaleMax);
		}
	}

	/**
	 * Negative sentinels select a fit mode, which uses the min/max bounds. Any other value is a
	 * direct factor (1.5 means 150%) applied to both axes, and the bounds are not used.
	 */
	private void setTextScale(PagedText pagedText, double scalePercent, double minPercent, double maxPercent) {
		if (scalePercent == ZoomAction.FIT_PAGE_WIDTH) {
			pagedText.setResizeMode(PagedText.ResizeMode.FIT_PAGE_WIDTH);
			pagedText.setMinScale(minPercent);
			pagedText.setMaxScale(maxPercent);
		} else if (scalePercent == ZoomAction.FIT_PAGE_CONTENTS_WIDTH) {
			pagedText.setResizeMode(PagedText.ResizeMode.FIT_PAGE_CONTENTS_WIDTH);
			pagedText.setMinScale(minPercent);
			pagedText.setMaxScale(maxPercent);
		} else {
			pagedText.setResizeMode(PagedText.ResizeMode.NONE);
			pagedText.setScale(scalePercent, scalePercent);
		}
	}

	/**
	 * Debounced by 250 ms so a burst of selection changes updates the buttons once. The group may
	 * be disposed by the time this runs, and its buttons are refreshed only while it is visible.
	 */
	final DelayedRunnable fFindReplaceGroupUpdater = new DelayedRunnable(250) {

		public void execute() {
			if (fFindReplaceGroup.isDisposed()) {
				return;
			}

			if (fFindReplaceGroup.getVisible()) {
				fFindReplaceGroup.updateButtons();
			}
		}
	};

	/**
	 * Called when the text layout settings change. The view state is locked and the style runs
	 * will be updated.
	 * 
	 * @param updatePageModel if true, this method also triggers a page model update.
	 */
	private void textStylesChanged(long documentLastSaved, boolean updatePageModel) {
		// Does nothing before the deferred setup has created the PagedText.
		if (fPagedText == null || fPagedText.isDisposed()) {
			return;
		}

		// Processes an event only if its time stamp is newer than the last handled change. If a
		// change was handled at T = 1000, an event stamped 900 is skipped and one stamped 1200 is
		// processed. The first event passes because the field starts at 0.
		if (fLastTextSettingsChange >= documentLastSaved) {
			return;
		}

		fLastTextSettingsChange = System.currentTimeMillis();

		try {
			fPagedText.lockViewState();

			if (updatePageModel) {
				configurePageModel();
			}

			// Firing a change over paragraphs 0 to countParagraphs() makes every paragraph's
			// character styles be recomputed, while the locked view state keeps the scroll
			// position.
			fCharacterStyleFilter.fireCharacterStyleFilterChangeEvent(0, fDocument.countParagraphs());
		} finally {
			fPagedText.unlockViewState();
		}
	}

	private void configurePageModel() {
		// Builds a new page model from the current text settings and hands it to the editor.
		PageModel pageModel = fTextSettings.createPageModel(false, true);
		fTextEditor.setPageModel(pageModel);
	}

	private void documentLanguageChanged() {
		// A document without a language property leaves spell-check settings untouched.
		OptionProperty language = (OptionProperty) fTextDocument.findProperty(PropertyIDs.DOCUMENT_LANGUAGE);
		if (language == null) {
			return;
		}

		String defaultLanguageId = DocumentLanguage.getLanguageFor(language.getValue()).getLanguageCountryCode();
		setSpellCheckLanguage(defaultLanguageId);

		// The spell and style toggles are enabled only when the checker has the language;
		// otherwise the install hint item is shown instead.
		boolean languageAvailable = fLanguageToolChecker.isLanguageAvailable(defaultLanguageId);
		fPerformSpellCheckingAction.setEnabled(languageAvailable);
		fPerformStyleCheckingAction.setEnabled(languageAvailable);
		fInstallLanguagesItem.setVisible(!languageAvailable);

		// update the menu, as necessary
		if (fInstallLanguagesItem.getParent() != null) {
			fInstallLanguagesItem.getParent().update(true);
		}
	}

	/** Sets the language to be used for spell checking. */
	public final void setSpellCheckLanguage(String languageCountryCode) {
		// Setting the same code again returns early. Before the PagedText exists, the language is
		// only stored and takes effect at first paint.
		if (languageCountryCode.equals(fSpellCheckLanguage)) {
			return;
		}

		fSpellCheckLanguage = languageCountryCode;

		if (fPagedText == null || fPagedText.isDisposed()) {
			return;
		}

		// Redrawing without the cache makes spelling marks be recomputed for the new language.
		fPagedText.redrawNoCache();
	}

	private SuppressedSpellCheckResultTimer fScheduledSpellCheckTimer;

	private void scheduleDelayedSpellcheckTest(Paragraph paragraph, int start, int end) {
		// At most one timer is tracked. A request for the same paragraph only widens or moves its
		// offsets, and a request for another paragraph replaces the tracked timer; done() clears
		// the reference once the timer has run.
		if (fScheduledSpellCheckTimer != null && fScheduledSpellCheckTimer.getParagraph() == paragraph) {
			fScheduledSpellCheckTimer.updateOffsets(start, end);
			return;
		}

		fScheduledSpellCheckTimer = new SuppressedSpellCheckResultTimer(fDocument, paragraph, start, end) {

			@Override
			protected PagedText getPagedText() {
				return fPagedText;
			}

			@Override
			protected void done() {
				fScheduledSpellCheckTimer = null;
			}
		};

		fScheduledSpellCheckTimer.schedule();
	}

	private void disposed() {
		// Unregisters from the model and edit manager and detaches the language editor from this
		// document before releasing the two colors made in the constructor.
		fTextDocument.removeListener(fTextDocumentListener);
		fEditManager.removeEditListener(fEditListener);
		fLanguageEditor.setPropertyContainer(null);

		fNonPageBackgroundColor.dispose();
		fNonPageBackgroundColorFS.dispose();
		fFormattingActions.dispose();
	}

	// - user interaction ---------------------------------------------------

	public void showFindInterface() {
		// The action's checked state mirrors the group's visibility (showFindGroup sets both), so
		// an open group only regains focus.
		if (fShowFindGroupAction.isChecked()) {
			fFindReplaceGroup.setFocus();
			return;
		}

		fFindReplaceGroup.show(null, true);
	}

	private void showFindGroup(boolean visible) {
		// The height is computed at the current client width so a group that wraps its controls
		// gets room for them.
		int preferredHeight = fFindReplaceGroup.computeSize(getClientArea().width, SWT.DEFAULT).y;
		fAnimatedSashForm.setChildVisible(fFindReplaceGroup, visible, preferredHeight);
		fShowFindGroupAction.setChecked(visible);
	}

	/**
	 * Reads the menu toggle; the style filter asks this on each check, and the dialog variants
	 * below return the same answers.
	 */
	public final boolean showSpellingErrors() {
		return fPerformSpellCheckingAction.isChecked();
	}

	public final boolean showStyleErrors() {
		return fPerformStyleCheckingAction.isChecked();
	}

	public final boolean showSpellingErrorsDialogs() {
		return showSpellingErrors();
	}

	public final boolean showStyleErrorsDialogs() {
		return showStyleErrors();
	}

	/**
	 * Search calls from the find group are forwarded unchanged to the match manager.
	 */
	public final void setSearchParams(String searchString, boolean caseSensitive, boolean wholeWords) {
		fSearchMatchManager.setSearchParams(searchString, caseSensitive, wholeWords);
	}

	public final void selectPreviousSearchResult() {
		fSearchMatchManager.selectPreviousSearchResult();
	}

	public final void selectNextSearchResult() {
		fSearchMatchManager.selectNextSearchResult();
	}

	/** fires paged text focus change events */
	class PagedTextFocusHandler {

		/** PagedText last focused */
		private Control fLastFocusText;

		/** getter */
		public Control getLastFocusControl() {
			return fLastFocusText;
		}

		/** Focused control changed. */
		public void focusChanged(Control control) {
			// Focus events that arrive before the find group is created are ignored.
			if (fFindReplaceGroup == null) {
				return;
			}

			if (control == fPagedText) {
				fLastFocusText = fPagedText;
			}

			else if (control == fFindReplaceGroup.getSearchControl()) {
				fLastFocusText = control;
			}

			else {
				// Any other control turns the indicator off but keeps the last remembered control
				// for setFocus.
				disableAllFocusIndicators();
				return;
			}

			// A focused search field that is neither a PagedText nor a StyledText only turns the
			// indicator off.
			if (!(control instanceof PagedText || control instanceof StyledText)) {
				disableAllFocusIndicators();
				return;
			}

			// With the text focused, the formatting actions follow the editor and the indicator is
			// shown; with the search field, the formatting actions are cleared.
			if (fLastFocusText == fPagedText) {
				fFormattingActions.updateTextFormatActions(fTextEditor);
				fFokusIndicator.setFocusIndication(true);
			} else {
				fFormattingActions.updateTextFormatActions(null, 0);
				fFokusIndicator.setFocusIndication(false);
			}
		}

		private void disableAllFocusIndicators() {
			fFokusIndicator.setFocusIndication(false);
		}
	}

	/**
	 * Paints the focus indicator plus a top shadow, and an "assembling" message while the
	 * PagedText has no content.
	 */
	class PagedTextDecorations extends KeyboardFocusIndicator {

		private Color fBlack;

		/** constructor */
		public PagedTextDecorations(PagedText pagedText) {
			super(pagedText);

			// Sets the view's fPagedText here too, so it is already assigned while the decorations
			// are being built.
			TextDocumentView.this.fPagedText = pagedText;
			fBlack = TextDocumentView.this.getDisplay().getSystemColor(SWT.COLOR_BLACK);
		}

		public static final int TOP_SHADOW_HEIGHT = 6;

		@Override
		public void paintControl(PaintEvent e) {

			if (!((PagedText) e.widget).hasContent()) {
				paintAssemblingTextMessage(e);
			}

			// Alpha drawing needs advanced graphics; the shadow is skipped where it can't be
			// enabled. The previous flag and full alpha are restored before the base class paints
			// the indicator.
			boolean isAdvanced = e.gc.getAdvanced();
			e.gc.setAdvanced(true);
			if (e.gc.getAdvanced()) {
				paintShadow(e);
			}

			e.gc.setAdvanced(isAdvanced);
			e.gc.setAlpha(255);
			super.paintControl(e);
		}

		/**
		 * Draws six one-pixel lines whose alpha halves each step: 32, 16, 8, 4, 2, 1.
		 */
		private void paintShadow(PaintEvent pe) {
			Rectangle bounds = ((PagedText) pe.widget).getClientArea(); // => full widget size
			pe.gc.setForeground(fBlack);
			int alpha = 32;
			for (int count = 0; count < TextDocumentView.PagedTextDecorations.TOP_SHADOW_HEIGHT; count++) {
				pe.gc.setAlpha(alpha);
				pe.gc.drawLine(bounds.x, bounds.y + count, bounds.x + bounds.width, bounds.y + count);
				alpha /= 2;
			}
		}

		/**
		 * Called when there is no content.
		 */
		private void paintAssemblingTextMessage(PaintEvent pe) {
			// Wraps the message at half the client width when it is wider and centres it. In an
			// 800x600 area a 500-pixel line wraps at 400; if the result is 400x40, it draws at an
			// offset of (200, 280). The layout holds native resources, so it is disposed after
			// drawing.
			Rectangle bounds = ((PagedText) pe.widget).getClientArea();

			TextLayout layout = new TextLayout(pe.gc.getDevice());
			layout.setText(fI18n.format(Messages.TEXTS_TEXT_IS_GENERATED));
			Rectangle lineBounds = layout.getLineBounds(0);
			int maxWidth = bounds.width / 2;
			if (lineBounds.width > maxWidth) {
				layout.setWidth(maxWidth);
			}

			Rectangle layoutBounds = layout.getBounds();
			int dx = (bounds.width - layoutBounds.width) / 2;
			int dy = (bounds.height - layoutBounds.height) / 2;
			layout.draw(pe.gc, bounds.x + dx, bounds.y + dy);
			layout.dispose();
		}
	}

	/**
	 * A radio action that sets the view scale; negative values stand for the fit modes and
	 * positive ones are factors.
	 */
	private class ZoomAction extends Action {

		static final double FIT_PAGE_WIDTH = -1;

		static final double FIT_PAGE_CONTENTS_WIDTH = -2;

		double fScale;

		ZoomAction(String name, double scale) {
			super(name, Action.AS_RADIO_BUTTON);
			fScale = scale;
		}

		@Override
		public void run() {
			setTextScale(fScale);
		}
	}

	/**
	 * Reuses fScale as the new lower bound instead of the view scale.
	 */
	private class MinZoomAction extends ZoomAction {

		MinZoomAction(String name, double scale) {
			super(name, scale);
		}

		@Override
		public void run() {
			setTextScaleMin(fScale);
		}
	}

	/**
	 * Reuses fScale as the new upper bound instead of the view scale; the toolbar's zoom submenu
	 * is built from these.
	 */
	private class MaxZoomAction extends ZoomAction {

		MaxZoomAction(String name, double scale) {
			super(name, scale);
		}

		@Override
		public void run() {
			setTextScaleMax(fScale);
		}
	}

	/**
	 * The initial checked state is read from global settings using the given default. JFace flips
	 * a check-box action's state before calling run, so run stores the new value.
	 */
	private class SettingToggleAction extends Action {

		final String fSettingName;

		SettingToggleAction(String name, String settingName, boolean defaultValue) {
			super(name, Action.AS_CHECK_BOX);
			fSettingName = settingName;
			setChecked(ObriVik.getGlobalSettings().getBoolean(fSettingName, defaultValue));
		}

		@Override
		public void run() {
			ObriVik.getGlobalSettings().putBoolean(fSettingName, isChecked());
		}
	}

	/**
	 * After storing the toggle, a full uncached redraw adds or removes the spelling and style
	 * marks.
	 */
	private class SpellingAndStyleAction extends SettingToggleAction {

		SpellingAndStyleAction(String name, String settingName, boolean defaultValue) {
			super(name, settingName, defaultValue);
		}

		@Override
		public void run() {
			super.run();
			if (fPagedText == null || fPagedText.isDisposed()) {
				return;
			}

			fPagedText.redrawNoCache();
		}
	}

	/**
	 * Adapts the spell-check filter to this view's document, editor and checker. No paragraph
	 * counts as dialog style here, so rule filtering always uses the non-dialog branch.
	 */
	private class TextDocumentTextStyleFilter extends SpellCheckTextStyleFilter {

		@Override
		protected boolean isValid() {
			return fPagedText != null && !fPagedText.isDisposed();
		}

		@Override
		protected com.obrivik.text.document.Document getDocument() {
			return fDocument;
		}

		@Override
		protected Paragraph getParagraphAt(int textOffset) {
			return fDocument.paragraphAt(textOffset);
		}

		@Override
		protected int getParagraphStartOffset(Paragraph paragraph) {
			return paragraph.getDocumentOffset();
		}

		@Override
		protected boolean isDialogStyle(ParagraphStyle style) {
			return false;
		}

		@Override
		protected int getCaretOffset() {
			return fTextEditor.getSelection().getCaret();
		}

		@Override
		protected void redrawTextRange(int offset, int length) {
			fPagedText.redrawRange(offset, length, false);
		}

		@Override
		protected String getSpellCheckLanguage() {
			return fSpellCheckLanguage;
		}

		@Override
		protected boolean isLanguageAvailable(String language) {
			return fLanguageToolChecker.isLanguageAvailable(language);
		}

		@Override
		protected LanguageToolChecker.CheckResult checkText(String paragraphText, Paragraph paragraph, String language,
		        TextObjectList freeParagraphs, LanguageToolChecker.ResultListener listener) {
			return fLanguageToolChecker.checkText(paragraphText, paragraph, language, freeParagraphs, listener);
		}

		@Override
		protected void scheduleDelayedSpellcheckTest(Paragraph paragraph, int offsetToSet, int suppressedLengthToSet) {
			TextDocumentView.this.scheduleDelayedSpellcheckTest(paragraph, offsetToSet, suppressedLengthToSet);
		}

		@Override
		protected void disposeResults(LanguageToolChecker.ResultListener listener) {
			fLanguageToolChecker.disposeResults(listener);
		}

		@Override
		protected boolean showSpellingErrors() {
			return TextDocumentView.this.showSpellingErrors();
		}

		@Override
		protected boolean showStyleErrors() {
			return TextDocumentView.this.showStyleErrors();
		}

		@Override
		protected boolean showSpellingErrorsDialogs() {
			return TextDocumentView.this.showSpellingErrors();
		}

		@Override
		protected boolean showStyleErrorsDialogs() {
			return TextDocumentView.this.showStyleErrors();
		}

		@Override
		protected boolean ignoreSpellCheckRule(Rule rule, String paragraphText, int offset, int endOffset) {
			return TextDocumentView.this.ignoreSpellCheckRule(rule, paragraphText, offset, endOffset, false);
		}
	}

	private boolean ignoreSpellCheckRule(Rule rule, String paragraphText, int offset, int endOffset, boolean dialogStyle) {

		// ignore "spelling a several space" in script or dialog style
		if ("WHITESPACE_RULE".equals(rule.getId())) {

			// in scripts or dialogs, a muliple space error is never important
			if (dialogStyle) {
				return true;
			}

			// end of paragraph: ignore possible space before "¶"
			if (endOffset == paragraphText.length()) {
				return true;
			}
		}

		// ignore errors reported beyond the paragraph text
		if (rule.isDictionaryBasedSpellingRule()) {
			if (offset > paragraphText.length() || endOffset > paragraphText.length()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Paged text with a selection background that is light enough for black selection text.
	 */
	class TextPanelPagedText extends PagedText {

		TextPanelPagedText(Composite parent) {
			super(parent, SWT.NONE);
			setSelectionForeground(getDisplay().getSystemColor(SWT.COLOR_BLACK));
			setSuitableSelectionBG();
		}

		private void setSuitableSelectionBG() {
			RGB rgb = getSelectionBackground().getRGB();
			// Uses the integer average of the three channels; anything at or above 128 is kept as
			// is.
			int brightness = (rgb.red + rgb.green + rgb.blue) / 3;
			if (brightness < 128) {
				// Pure black can't be scaled (the factor would divide by zero), so a fixed light
				// blue is used instead.
				if (brightness == 0) {
					rgb.red = 177;
					rgb.green = 215;
					rgb.blue = 255; // #b1d7ff
				} else {
					// Scales the channels so their average reaches about 128, clamping each at
					// 255: (0, 64, 128) averages 64, the factor is 2, and the result is (0, 128,
					// 255).
					double factor = 128.0 / brightness;
					rgb.red = Math.min(255, (int) (rgb.red * factor));
					rgb.green = Math.min(255, (int) (rgb.green * factor));
					rgb.blue = Math.min(255, (int) (rgb.blue * factor));
				}

				final Color lightBGColor = new Color(getDisplay(), rgb);
				setSelectionBackground(lightBGColor);
				// The created color belongs to this widget and is released when the widget is
				// disposed.
				addDisposeListener(new DisposeListener() {

					public void widgetDisposed(DisposeEvent e) {
						lightBGColor.dispose();
					}
				});
			}

		}
	}
}
