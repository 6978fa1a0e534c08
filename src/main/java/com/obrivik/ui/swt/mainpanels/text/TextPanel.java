/*
 * An SWT panel that shows one script document as three paged, editable texts, one per text level
 * (steps, scenes and frames), each built by a TextGenerator whose PagedText sits in a
 * SlidingComposite, so switching levels slides between them. The constructor registers listeners
 * on the document, its edit manager, the plot provider, the shared text scope and global
 * formatting settings, builds every action and menu, and creates the generators. createContentArea
 * then builds the widgets and fills the texts asynchronously. Selections arrive in
 * elementSelected, which picks or locks the level, maps the element and forwards it. setGenerator
 * is the one place that switches levels and resyncs actions, title items, search and side groups.
 */
package com.obrivik.ui.swt.mainpanels.text;

import com.obrivik.edit.EditManager;
import com.obrivik.edit.PlotSelectionListener;
import com.obrivik.edit.PlotSelectionProvider;
import com.obrivik.edit.ScriptElementSelectionListener;
import com.obrivik.edit.ScriptElementSelectionProvider;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptDocumentListener;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.compound_text.CompoundDocumentCreator;
import com.obrivik.model.textscope.DocumentTextScope;
import com.obrivik.ui.swt.OneTimeInfos;
import com.obrivik.ui.swt.changes.ChangesRow;
import com.obrivik.ui.swt.changes.RevisionsMenuManager;
import com.obrivik.ui.swt.icons.IconFactory;
import com.obrivik.ui.swt.mainpanels.MainPanelWithFullscreenSupport;
import com.obrivik.ui.swt.mainpanels.text.ancestor_text.ParentElementView;
import com.obrivik.ui.swt.mainpanels.text.annotations.AnnotationColorManager;
import com.obrivik.ui.swt.mainpanels.text.annotations.AnnotationGroup;
import com.obrivik.ui.swt.mainpanels.text.footnotes.FootnoteGroup;
import com.obrivik.ui.swt.mainpanels.text.generators.ExposeTextGenerator;
import com.obrivik.ui.swt.mainpanels.text.generators.ScriptTextGenerator;
import com.obrivik.ui.swt.mainpanels.text.generators.TextGenerator;
import com.obrivik.ui.swt.mainpanels.text.generators.TreatmentTextGenerator;
import com.obrivik.ui.swt.mainpanels.util.LockNumberingAction;
import com.obrivik.ui.swt.mainpanels.util.UnlockNumberingAction;
import com.obrivik.ui.swt.property.BooleanPropertyAction;
import com.obrivik.ui.swt.property.OptionPropertyActionEditor;
import com.obrivik.ui.swt.text.StyledTextEditor;
import com.obrivik.ui.swt.util.BetterMenuManager;
import com.obrivik.ui.swt.util.ProxyAction;
import com.obrivik.ui.swt.util.ShellProvider;
import com.obrivik.ui.swt.util.ToolBarMenuManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ContributionItem;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import com.obrivik.edit.UndoProgressEvent;
import com.obrivik.model.ScriptDocumentAdapter;
import com.obrivik.model.ScriptElementFactory;
import com.obrivik.model.ScriptElementList;
import com.obrivik.model.Step;
import com.obrivik.model.property.BooleanProperty;
import com.obrivik.model.property.Property;
import com.obrivik.model.property.PropertyEvent;
import com.obrivik.model.textsettings.ScriptTextSettings;
import com.obrivik.model.textsettings.TextSettings;
import com.obrivik.text.languagetool.LanguageToolChecker;
import com.obrivik.ui.swt.mainpanels.MainPanelFactory;
import com.obrivik.ui.swt.mainpanels.PanelView;
import com.obrivik.ui.swt.mainpanels.text.generators.SceneHeadingTextGenerator;
import com.obrivik.ui.swt.settings.Settings;
import java.util.HashSet;
import com.obrivik.edit.ElementManager;
import com.obrivik.model.DocumentType;
import com.obrivik.model.Plot;
import com.obrivik.model.property.IntegerProperty;
import com.obrivik.model.textscope.TextScope;
import com.obrivik.ui.swt.ObriVik;
import com.obrivik.ui.swt.EditActionsWithRename;
import com.obrivik.ui.swt.Messages;
import com.obrivik.ui.swt.ReportsMenuManager;
import com.obrivik.ui.swt.changes.ScriptDocumentRevisionsMenuManager;
import com.obrivik.ui.swt.dialogs.TextStatisticsDialog;
import com.obrivik.ui.swt.mainpanels.text.parts.ElementTextPart;
import com.obrivik.ui.swt.settingspanel.AppSettingsPanel;
import com.obrivik.ui.swt.settingspanel.DocumentSettingsPanel;
import com.obrivik.ui.swt.util.IconAction;
import java.util.Iterator;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import com.obrivik.model.Scene;
import com.obrivik.text.style.CharacterStyle;
import com.obrivik.text.style.ParagraphStyle;
import com.obrivik.ui.swt.MainToolBarView;
import com.obrivik.ui.swt.SearchFieldView;
import com.obrivik.ui.swt.mainpanels.PanelButton;
import com.obrivik.ui.swt.mainpanels.util.ResizeablePaintListener;
import com.obrivik.ui.swt.pagedtext.PagedText;
import com.obrivik.ui.swt.text.TextVerifyEvent;
import com.obrivik.ui.swt.text.TextVerifyListener;
import com.obrivik.ui.swt.util.AnimatedSashForm;
import com.obrivik.ui.swt.util.PanelCustomButton;
import com.obrivik.ui.swt.util.SeparatorPainter;
import com.obrivik.ui.swt.util.ToolTipUtils;
import com.obrivik.ui.swt.util.WidgetFactory;
import org.eclipse.jface.action.IContributionManager;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.ToolBar;
import com.obrivik.ui.swt.changes.ChangeManager;
import com.obrivik.ui.swt.mainpanels.PanelTitleView;
import com.obrivik.ui.swt.mainpanels.PanelTitleViewItem;
import com.obrivik.ui.swt.pagedtext.PagedTextActionInvocationFilter;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import com.obrivik.ui.swt.mainpanels.MainPanel;
import com.obrivik.ui.swt.settings.DefaultSettings;
import com.obrivik.ui.swt.text.TextEditor;
import com.obrivik.ui.swt.text.TextSelection;
import com.obrivik.ui.swt.util.DelayedRunnable;
import java.util.UUID;
import org.eclipse.jface.action.ContributionManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.swt.dnd.Clipboard;
import com.obrivik.edit.ScriptElementSelectionEvent;
import com.obrivik.model.DocumentLanguage;
import com.obrivik.model.Frame;
import com.obrivik.model.Proxy;
import com.obrivik.model.property.OptionProperty;
import com.obrivik.text.annotation.AnnotationTextObject;
import com.obrivik.text.document.Document;
import com.obrivik.text.document.Footnote;
import com.obrivik.text.document.TextObject;
import com.obrivik.text.document.TextObjectList;
import com.obrivik.ui.swt.MainWindow;
import com.obrivik.ui.swt.mainpanels.text.footnotes.FootnoteNumbers;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.swt.graphics.RGB;
import com.obrivik.edit.ScriptElementMapper;
import com.obrivik.model.Location;
import com.obrivik.model.PropertyIDs;
import com.obrivik.model.TextLevel;
import com.obrivik.model.property.OptionPropertyInfo;
import com.obrivik.ui.swt.mainpanels.text.generators.ElementTextPartState;
import com.obrivik.edit.TextLevelManager;
import com.obrivik.model.property.TextProperty;
import com.obrivik.text.document.DocumentFactory;
import com.obrivik.text.document.impl.DefaultDocumentFactory;
import com.obrivik.ui.swt.mainpanels.text.dialogs.OfferTitlePageTransferDialog;
import com.obrivik.edit.SearchAndReplace;
import com.obrivik.exporters.LengthToPointConverter;
import com.obrivik.i18n.I18n;
import com.obrivik.ui.swt.pagedtext.CaretListener;
import com.obrivik.ui.swt.util.AnimationTimer;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import com.obrivik.model.SceneHeadingLayout;
import com.obrivik.textengine.CapsStyle;
import com.obrivik.ui.swt.mainpanels.text.parts.SceneHeadingTextPart;
import com.obrivik.ui.swt.pagedtext.CaretEvent;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Pattern;
import org.eclipse.swt.graphics.TextLayout;
import com.obrivik.model.property.LengthPropertyInfo;
import com.obrivik.text.pagemodel.PageModel;
import com.obrivik.text.pagemodel.PageSubSet;
import com.obrivik.text.style.Margins;
import com.obrivik.ui.swt.pagedtext.PageContentIteratorLogger;
import com.obrivik.util.Length;
import org.eclipse.swt.widgets.Event;

/**
 * The three generators sit in fGenerators in the fixed order expose, treatment, script. That index
 * is the slide position in fTextArea, the stored "text_level" value and the suffix of the
 * per-generator setting keys, so the order must not change. The panel listens for element
 * selection, plot selection and text-scope changes, and also acts as a shell provider for its
 * dialogs.
 */
public class TextPanel extends MainPanelWithFullscreenSupport implements ScriptElementSelectionListener, PlotSelectionListener, DocumentTextScope.Listener,
		ShellProvider
{
	
	private static final Logger sLogger = Logger.getLogger(TextPanel.class);
	/**
	 * Default upper bound, in milliseconds, for the slide animation when setGenerator switches
	 * levels. switchGenerator passes its own value instead; level activation in propertyChanged
	 * uses 500.
	 */
	private static final int kSlidingDuration = 320;
	
	/**
	 * The document all three texts show; its properties drive levels, layout, title pages and
	 * language.
	 */
	private final ScriptDocument fDocument;
	private final CompoundDocumentCreator fCompoundDocumentCreator;
	private final ScriptElementSelectionProvider fSelectionProvider;
	private final PlotSelectionProvider fPlotProvider;
	/**
	 * Shared text scope; the panel is a listener and also writes to it through setTextScope, so
	 * every panel sharing this object follows a scope change.
	 */
	private final DocumentTextScope fDocumentTextScope;
	
	/**
	 * Element this panel last showed as selected, already mapped to the current text level. It is
	 * only written once the generators are filled. elementSelected returns early when the same
	 * element arrives without kShowElement, and setFocus pushes it back to the selection provider
	 * when the two differ.
	 */
	private ScriptElement fLocalSelectedElement;
	/**
	 * Step or scene ancestor that bounds the current text scope. When a new selection has a
	 * different ancestor and the current text lacks the element, elementSelected refills all three
	 * texts.
	 */
	private ScriptElement fTextScopeSelectedElement;
	
	private ScriptDocumentListener fDocumentListener;
	private EditManager.EditListener fEditListener;
	
	/**
	 * Generators in level order; see the class comment for why the order matters.
	 */
	private final ArrayList<TextGenerator> fGenerators;
	/**
	 * Active generator; null until the first setGenerator call made by updateVisibleTextLevels, so
	 * most methods check for null first.
	 */
	private TextGenerator fCurrentGenerator;
	/**
	 * The treatment or script generator that was active most recently; it starts as treatment.
	 * When elementSelected switches level it maps a Frame to its Scene or a Scene to its first
	 * Frame, depending on this value.
	 */
	private TextGenerator fLastSceneLevelGenerator;
	/**
	 * Set to true once the first asynchronous fill has run, even if that fill failed. Before that,
	 * plotSelected does not refill texts and elementSelected does not record the selection.
	 */
	private boolean fGeneratorsFilled = false;
	/**
	 * True only while NavigationAction.run selects an element, so that elementSelected does not
	 * skip the event as an unneeded response.
	 */
	private boolean fInitiatingNavigation = false;
	
	private final ExposeTextGenerator fExposeGenerator;
	private final TreatmentTextGenerator fTreatmentGenerator;
	private final ScriptTextGenerator fScriptGenerator;
	private final List<TextLevelTitleItem> fTitleItems;
	
	/**
	 * Background around the pages, darkened from the panel background to 17/20 of each channel;
	 * the fullscreen variant below is a fixed dark gray. setFullscreen swaps between them, and
	 * both are disposed in disposed().
	 */
	private Color fNonPageBackgroundColor;
	private Color fNonPageBackgroundColorFS;
	
	private Action fShowNumberingAction;
	private Action fShowSubNumberingAction;
	private ContributionItem fShowSubNumberingItem;
	private LockNumberingAction fLockNumberingAction;
	private UnlockNumberingAction fUnlockNumberingAction;
	private Action fShowTitlePageAction;
	/**
	 * Dialog-number items start hidden; updateDialogNumberActions shows them only for the script
	 * level of movie documents when the feature bit is set.
	 */
	private ContributionItem fAddDialogNumbersItem;
	private ContributionItem fRemoveDialogNumbersItem;
	private Action fShowActiveElementFrameAction;
	private Action fLabelActiveElementFrameAction;
	private Action fShowSceneHeadingIndicationAction;
	private Action fShowScriptStylesAsIconsAction;
	private ContributionItem fShowScriptStylesAsIconsItem;
	
	private BetterMenuManager fTitlePageMenu;
	private Action fClearTitlePageAction;
	private Action fShowPreTextAction;
	
	private NavigationAction fPreviousElementAction;
	private NavigationAction fNextElementAction;
	private ContributionItem fPreviousElementItem;
	private ContributionItem fNextElementItem;
	private Action fNewPageBeforeElementAction;
	
	private BooleanPropertyAction fTreatmentSceneHeadingsAction;
	private ContributionItem fTreatmentSceneHeadingsItem;
	private Action fStandardLayoutAction;
	private ContributionItem fStandardLayoutItem;
	private SpacingAction fStepSpacingAction;
	private ContributionItem fStepSpacingItem;
	private SpacingAction fSceneSpacingAction;
	private ContributionItem fSceneSpacingItem;
	private Action fConfigureLayoutAction;
	private Action fShowHelpAction;
	
	private Action fShowParentTextAction;
	private Action fShowAnnotationGroupAction;
	private Action fShowFootnoteGroupAction;
	private Action fShowFindGroupAction;
	
	private Action fRenameCharacterAction;
	private Action fRenameLocationAction;
	
	/**
	 * Zoom actions are kept in lists so updateZoomActions can re-check them after any scale change
	 * by comparing their scale with the current value.
	 */
	private List<ZoomAction> fZoomActions;
	private List<MinZoomAction> fMinZoomActions;
	private List<MaxZoomAction> fMaxZoomActions;
	
	private Action fResetFormattingAction;
	private Action fRemoveEmptyLinesAction;
	private Action fUseFormattingPopupAction;
	
	private Action fInsertImageAction;
	
	private Action fInsertAnnotationAction;
	private Action fInsertFootnoteAction;
	private Action fInsertLineBreakAction;
	private Action fInsertPageBreakAction;
	
	private Action fTextScopeStepAction;
	private ContributionItem fTextScopeStepItem;
	private Action fTextScopeSceneAction;
	private ContributionItem fTextScopeSceneItem;
	
	private ContributionItem fFindPreviousItem;
	private ContributionItem fFindNextItem;
	private ContributionItem fGenerateDialogBookItem;
	
	private BetterMenuManager fChangesMenu;
	private ToolBarManager fToolBarManager;
	private FormattingActions fFormattingActions;
	private ToolBarMenuManager fZoomMenuDropDown;
	
	private Composite fHelpGroup;
	private StyledTextEditor fHelpTextEditor;
	
	/**
	 * Parent-text view for step ancestors; see the stacked layout fields below.
	 */
	private ParentElementView fStepParentElementView;
	
	/** Composite of stacked views, displaying either {@link #fStepParentElementView} or {@link #fSceneParentElementView}.
	 * Both must have the same parent for this to work.*/
	private Composite fParentElementViewParent;
	
	/** Layout to manage the stacked views, displaying either {@link #fStepParentElementView} or {@link #fSceneParentElementView} */
	private StackLayout fParentElementViewLayout;
	
	private ParentElementView fSceneParentElementView;
	
	/**
	 * Scrollable composite holding the sliding texts. createMainTextArea overrides its setLocation
	 * so that moving it shifts the text's top pixel instead of the visible content.
	 */
	private Composite fTextScrollArea;
	/**
	 * Holds the three PagedText controls side by side. It is null until createMainTextArea runs,
	 * and several document callbacks use that null as a sign that the widgets do not exist yet.
	 */
	private SlidingComposite fTextArea;
	
	private AnnotationGroup fAnnotationGroup;
	/**
	 * Package-visible so panel helper classes can read annotation fill colors; it is also exposed
	 * through getAnnotationColorManager.
	 */
	final AnnotationColorManager fAnnotationColorManager;
	
	private FootnoteGroup fFootnoteGroup;
	
	private ChangesRow fChangesRow;
	/**
	 * When false, the changes row is created after the find group and slides up from the bottom;
	 * when true, it is created above the text and slides down.
	 */
	private boolean fShowChangesRowOnTop   = false;
	
	private FindReplaceGroup fFindReplaceGroup;
	
	/**
	 * Sizes of the side areas. The constructor sets defaults, restoreGlobalSettings overrides
	 * them, and they are saved again when a group is hidden or the panel is disposed.
	 */
	private int     fHelpAreaHeight;
	private int     fParentElementAreaHeight;
	private int fAnnotationAreaHeight;
	private int fAnnotationListWidth;
	private int fAnnotationSortModeIndex;
	
	private int     fFootnoteAreaHeight;
	private int     fFootnoteListWidth;
	private int     fFootnoteSortModeIndex;
	
	private Action fOpenAutoCorrectSettingsAction;
	private SpellingAndStyleAction fPerformSpellCheckingAction;
	private SpellingAndStyleAction fPerformStyleCheckingAction;
	private SpellingAndStyleAction fPerformSpellCheckingDialogAction;
	private SpellingAndStyleAction fPerformStyleCheckingDialogAction;
	private Action fInstallLanguagesAction;
	private ContributionItem fInstallLanguagesItem;
	private OptionPropertyActionEditor fLanguageEditor;
	
	/**
	 * Package-visible flag read while painting scene-heading hints. initActions forces it to false
	 * for documents that are not movies, and only movie documents persist it.
	 */
	boolean fShowSceneHeadingIndication = true;
	private boolean fShowActiveElementFrame = true;
	private boolean fLabelActiveElementFrame = true;
	
	/**
	 * Tracks which text control of this panel has keyboard focus, so focus indicators and
	 * formatting actions follow it.
	 */
	private PagedTextFocusHandler fFocusHandler;
	/**
	 * Coalesces bursts of focus and activation events into one asyncExec check.
	 */
	private boolean fFocusCheckScheduled = false;
	
	private ProxyAction fTrackAndShowChangesAction;
	private ProxyAction fShowChangesAction;
	private ProxyAction fTrackChangesAction;
	private RevisionsMenuManager fRevisionsMenuManager;
	
	/**
	 * -1 means fit page width and -2 fit page contents width; any positive value is a fixed scale
	 * applied to both axes.
	 */
	private double fTextScale           = -1;
	/**
	 * Bounds used only in the two fit modes. The maximum grows with the icon scale: at icon scale
	 * 2 it starts at 2.5.
	 */
	private double fTextScaleMin        = 0.33;
	private double fTextScaleMax        =                 1.25 * IconFactory.getIconScale();
	
	/**
	 * Kept in fields so that disposed() can remove exactly these instances from the static
	 * registries.
	 */
	private final FormattingActions.AutoFormatSettingListener fGlobalAutoFormatListener;
	private final OneTimeInfos.Listener fOneTimeInfosListener;
	
	/**
	 * Radio action for one zoom level; running it applies its scale to all three texts, not just
	 * the visible one.
	 */
	private class ZoomAction extends Action
	{
		
		/**
		 * Scale this action stands for; updateZoomActions compares it to the current scale, min or
		 * max with exact double equality.
		 */
		double fScale;
		
		ZoomAction(String label, double scale) {
			super(label, Action.AS_RADIO_BUTTON);
			fScale = scale;
		}
		
		@Override
		public void run() {
			setTextScale(fScale);
		}
	}
	
	/**
	 * Same menu entry type, but it changes the lower fit bound instead of the scale.
	 */
	private class MinZoomAction extends ZoomAction
	{
		
		MinZoomAction(String label, double scale) {
			super(label, scale);
		}
		
		@Override
		public void run() {
			setTextScaleMin(fScale);
		}
	}
	
	/**
	 * Changes the upper fit bound; setTextScaleMax also pulls the minimum down if needed.
	 */
	private class MaxZoomAction extends ZoomAction
	{
		
		MaxZoomAction(String label, double scale) {
			super(label, scale);
		}
		
		@Override
		public void run() {
			setTextScaleMax(fScale);
		}
	}
	
	/**
	 * Check-box action persisted as a global boolean. After storing the value it forces every
	 * valid generator's control to repaint without cache, because spelling and style marks are
	 * drawn from the current setting.
	 */
	private class SpellingAndStyleAction extends SettingToggleAction
	{
		SpellingAndStyleAction(String tooltip, String propertyKey, boolean defaultValue) {
			super(tooltip, propertyKey, defaultValue);
		}
		
		@Override
		public void run() {
			super.run();
			// Redraw all texts so the changed checking setting becomes visible
			for (TextGenerator generator : fGenerators) {
				if(generator.isValid())
					generator.getControl().redrawNoCache();
			}
		}
	}

	/**
	 * Order matters here: initActions runs before the generators are built because each generator
	 * receives fFormattingActions, and the widget tree is created later in createContentArea.
	 */
	public TextPanel(Composite parent, final PanelView panelView, MainPanelFactory.PanelID panelID,
			ScriptDocument document, CompoundDocumentCreator compoundDocumentCreator,
			LanguageToolChecker languageToolChecker, Settings settings,
			ScriptElementSelectionProvider selectionProvider,
			PlotSelectionProvider plotProvider,
			DocumentTextScope documentTextScope) {
		super(parent, document.getI18n(), panelView, panelID);

		fDocument = document;
		fCompoundDocumentCreator = compoundDocumentCreator;
		fSelectionProvider = selectionProvider;
		fPlotProvider = plotProvider;
		// Registration is undone in disposed(), as are the text-scope, document, edit-manager and
		// global listeners below.
		fPlotProvider.addPlotListener(this);
		fDocumentTextScope = documentTextScope;
		fDocumentTextScope.addListener(this);
		// Language editor bound to the document-language option; initActions later fills its
		// entries into the spelling menu.
		fLanguageEditor = new OptionPropertyActionEditor(fI18n, ScriptElementFactory.kDocumentLanguagePropertyInfo);
		fLanguageEditor.setPropertyContainer(fDocument);
		
		// Either of the two popup settings can change the checked state of the popup action, since
		// movie scripts use their own setting.
		fOneTimeInfosListener = new OneTimeInfos.Listener() {
			@Override
			public void settingChanged(String name) {
				if (
						"use formatting popup".equals(name)
					||
						"use formatting popup script".equals(name)
				) {
					updateUseFormattingPopupAction();
				}
			}
		};
		OneTimeInfos.addListener(fOneTimeInfosListener);
		
		// Auto-format state matters because, for movie scripts, the popup action is checked only
		// while auto-format is off.
		fGlobalAutoFormatListener = new FormattingActions.AutoFormatSettingListener() {
			@Override
			public void autoFormattingEnabled(boolean enabled) {
				updateUseFormattingPopupAction();
			}
		};
		FormattingActions.addGlobalAutoFormatListener(fGlobalAutoFormatListener);
		
		// Formatting actions
		initActions(panelView);

		// fFormattingActions already exists at this point because initActions ran just above. Each
		// generator reads its initial title-page flag from the document, defaulting to shown.
		fExposeGenerator = new ExposeTextGenerator(this, fDocument,
				fCompoundDocumentCreator,
				languageToolChecker,
				settings,
				fFormattingActions,
				fSelectionProvider,
				fDocument.getExposeTextSettings(),
				fDocument.getValue(PropertyIDs.SHOW_TITLE_PAGE_IN_EXPOSE, true)
		);
		fTreatmentGenerator = new TreatmentTextGenerator(this, fDocument,
				fCompoundDocumentCreator,
				languageToolChecker,
				settings,
				fFormattingActions,
				fSelectionProvider,
				fDocument.getTreatmentTextSettings(),
				fDocument.getValue(PropertyIDs.SHOW_TITLE_PAGE_IN_TREATMENT, true)
		);
		fScriptGenerator = new ScriptTextGenerator(this, fDocument,
				fCompoundDocumentCreator,
				languageToolChecker,
				settings,
				fFormattingActions,
				fSelectionProvider,
				fDocument.getScriptTextSettings(),
				fDocument.getValue(PropertyIDs.SHOW_TITLE_PAGE_IN_SCRIPT, true)
		);
		// Treatment is the assumed last scene-level view until the script generator is activated.
		fLastSceneLevelGenerator = fTreatmentGenerator;

		// Filled in expose, treatment, script order, matching the slide indices used everywhere
		// else.
		fGenerators = new ArrayList<TextGenerator>();
		fGenerators.add(fExposeGenerator);
		fGenerators.add(fTreatmentGenerator);
		fGenerators.add(fScriptGenerator);

		// Filled by createTitleItems with only the enabled levels.
		fTitleItems = new ArrayList<TextLevelTitleItem>();

		// Document callbacks route model changes to the generators and to action states; several
		// guard on fTextArea because they can fire before the widgets exist.
		fDocumentListener = new ScriptDocumentAdapter() {
			@Override
			public void elementAdded(ScriptElement parent, ScriptElementList containerList, int index, final ScriptElement object) {
				// Rename actions are enabled only while characters or locations exist, so
				// additions and removals re-check them; steps do not affect the scene-based
				// navigation targets.
				updateRenameActions(object);
				if (fTextArea != null) {
					if (!(object instanceof Step))
						updateNavigationActions();
				}
			}

			@Override
			public void elementRemoved(ScriptElement parent, ScriptElementList containerList, int index, final ScriptElement object) {
				// Same checks as for additions, since a removal can empty the character or
				// location list.
				updateRenameActions(object);
				if (fTextArea != null) {
					if (!(object instanceof Step))
						updateNavigationActions();
				}
			}

			@Override
			public void visibilityChanged(ScriptElement plot, ScriptElement element) {
				// Hiding or showing an element can change which step or scene is the navigation
				// neighbour.
				if (fTextArea == null)
					return;

				updateNavigationActions();
			}
			
			@Override
			public void propertyChanged(ScriptElement element, PropertyEvent event) {
				// Cases either return or break; nothing follows the switch, so both just end
				// handling of the event.
				switch (event.getPropertyID()) {
				case PropertyIDs.LAYOUT_SHOW_SCENE_HEADINGS:
					fTreatmentSceneHeadingsAction.update();
					// Both scene-level generators re-read their own settings, whichever settings
					// object fired the change.
					fTreatmentGenerator.setShowSceneHeadings(fDocument.getTreatmentTextSettings().getValue(ScriptElementFactory.kLayoutShowSceneHeadingsPropertyInfo));
					fScriptGenerator.setShowSceneHeadings(fDocument.getScriptTextSettings().getValue(ScriptElementFactory.kLayoutShowSceneHeadingsPropertyInfo));
					break;
 				case PropertyIDs.SHOW_TITLE_PAGE_IN_EXPOSE:
 					// Title-page visibility is tracked per level; setShowTitlePage refills the
 					// text only if the generator reports a change.
 					setShowTitlePage(fExposeGenerator, ((BooleanProperty) event.getProperty()).getValue());
					return;
 				case PropertyIDs.SHOW_TITLE_PAGE_IN_TREATMENT:
 					setShowTitlePage(fTreatmentGenerator, ((BooleanProperty) event.getProperty()).getValue());
					return;
				case PropertyIDs.SHOW_TITLE_PAGE_IN_SCRIPT:
 					setShowTitlePage(fScriptGenerator, ((BooleanProperty) event.getProperty()).getValue());
					return;

				case PropertyIDs.LAYOUT_SHOW_NUMBERS:
				case PropertyIDs.LAYOUT_NUMBERING_PLACEMENT:
				case PropertyIDs.LAYOUT_SHOW_SUB_NUMBERS:
				{
					// numbering mode of the text level the changed settings belong to
					TextGenerator generator = null;
					// The source element is a settings object; identity comparison picks the
					// level. For any other settings the generator stays null and
					// updateNumberingMode does nothing.
					if (element == fDocument.getExposeTextSettings())
						generator = fExposeGenerator;
					else if (element == fDocument.getTreatmentTextSettings())
						generator = fTreatmentGenerator;
					else if (element == fDocument.getScriptTextSettings())
						generator = fScriptGenerator;
					updateNumberingMode(generator);
					return;
				}

				case PropertyIDs.LEVEL_STEPS_ACTIVATED:
				case PropertyIDs.LEVEL_SCENES_ACTIVATED:
				case PropertyIDs.LEVEL_FRAMES_ACTIVATED:
					// Activating a level can disable the current generator, so the visible levels
					// are recomputed first.
					if (isDisposed())
						return;
					// Only the first visible text panel of this type follows the newly activated
					// level; other text panels keep theirs.
					if (!fPanelView.getMainWindow().isFirstVisiblePanelOfSameType(TextPanel.this)) {
						;// we are not shown as first of our id
					} else {
						updateVisibleTextLevels(false);
	
						// The delay is the maximum slide duration, passed through switchGenerator
						// to setGenerator; the switch happens only when the level was turned on.
						long delay = 500; // ms
						switch (event.getPropertyID()) {
						case PropertyIDs.LEVEL_STEPS_ACTIVATED:
							if (fDocument.isLevelStepsActivated())
								switchGenerator(fExposeGenerator, delay);
							break;
						case PropertyIDs.LEVEL_SCENES_ACTIVATED:
							if (fDocument.isLevelScenesActivated())
								switchGenerator(fTreatmentGenerator, delay);
							break;
						case PropertyIDs.LEVEL_FRAMES_ACTIVATED:
							if (fDocument.isLevelFramesActivated())
								switchGenerator(fScriptGenerator, delay);
							break;
						}
					}
					// The effective text scope depends on which levels are active, so it is
					// recomputed in every case, and the parent area is refreshed for the focused
					// element.
					updateTextScope();
					if (fCurrentGenerator != null)
						updateParentTextArea(fCurrentGenerator.getFocusElement()); // update parent area
					else
						updateShowParentTextAction();
					break;

				case PropertyIDs.FORCE_STEPS:
					updateTextScope();
					break;

					// remember the text settings whose scene headings have to be rebuilt
				case PropertyIDs.PARAGRAPH_FLAGS_ALL_CAPS:
					// Only the primary scene-heading spec matters. The walk up the parent chain
					// finds the owning TextSettings, and the rebuild waits until
					// textLayoutSettingsChanged for that settings object reaches
					// invalidateTextStyles.
					if (ScriptTextSettings.kPrimaryHeadingSpec.name.equals(element.getName())) {
						ScriptElement e = element;
						while (e != null) {
							if (e instanceof TextSettings) {
								fSceneHeadingAffectingSettings.add((TextSettings) e);
								break;
							}
							e = e.getParent();
						}
					}
					break;
				// Spacing modes drive both the page-break toggle and the spacing check boxes.
				case PropertyIDs.LAYOUT_STEP_SPACING_MODE:
				case PropertyIDs.LAYOUT_SCENE_SPACING_MODE:
				{
					updatePageBreakBeforeElementsAction();
					updateLayoutActions();
					break;
				}
				// One timestamp is shared by all four settings so that every affected generator
				// receives the same stamp.
				case PropertyIDs.IGNORED_WORDS:
				{
					// update all text styles
					long now = System.currentTimeMillis();
					// The default settings are included although no generator holds them directly;
					// invalidateTextStyles then notifies no generator for them but still refreshes
					// the layout actions.
					invalidateTextStyles(fDocument.getDefaultTextSettings(), now);
					invalidateTextStyles(fDocument.getExposeTextSettings(), now);
					invalidateTextStyles(fDocument.getTreatmentTextSettings(), now);
					invalidateTextStyles(fDocument.getScriptTextSettings(), now);
					break;
				}
				// Pre-text visibility is read back from the plot by updatePreTextAction, so the
				// generator is told first.
				case PropertyIDs.SHOW_PRE_TEXT_EXPOSE:
				{
					fExposeGenerator.preTextChanged();
					updatePreTextAction();
					break;
				}
				case PropertyIDs.SHOW_PRE_TEXT_TREATMENT:
				{
					fTreatmentGenerator.preTextChanged();
					updatePreTextAction();
					break;
				}
				case PropertyIDs.SHOW_PRE_TEXT_SCRIPT:
				{
					fScriptGenerator.preTextChanged();
					updatePreTextAction();
					break;
				}
				case PropertyIDs.DIALOG_PAGE_BREAKS:
				{
					final Property property = event.getProperty();
					// Only a boolean value is applied; any other property type is ignored.
					if (property instanceof BooleanProperty) {
						fScriptGenerator.setDialogPageBreaks(((BooleanProperty)property).getValue());
					}
					break;
				}
				}
			}

			@Override
			public void activatedLevelsChanged() {
				// Level changes can arrive after disposal, when generators and widgets are gone.
				if (isDisposed())
					return;

				updateVisibleTextLevels(false);
				updateStatusView(true, false);
				
				// The lock and unlock labels depend on the active levels, so their text is
				// rebuilt.
				fLockNumberingAction.updateText();
				fUnlockNumberingAction.updateText();
				
				if (fCurrentGenerator != null)
					updateParentTextArea(fCurrentGenerator.getFocusElement()); // update parent area
				else
					updateShowParentTextAction();
			}

			@Override
			public void knownNamesChanged(List<String> knownNames) {
			}

			@Override
			public void textLayoutSettingsChanged(TextSettings settingsObject, long stamp) {
				invalidateTextStyles(settingsObject, stamp);
			}

			@Override
			public void documentLanguageChanged() {
				TextPanel.this.documentLanguageChanged();
			}
			
			// Settings whose primary-heading all-caps flag changed since the last layout event.
			// Entries are removed once their headings are rebuilt.
			private HashSet<TextSettings> fSceneHeadingAffectingSettings = new HashSet<TextSettings>();

			// Headings are rebuilt before the generators restyle, so restyling sees the new
			// heading text. Only generators that use these exact settings are notified, with the
			// given stamp.
			private void invalidateTextStyles(TextSettings textSettings, long now) {
				if (fSceneHeadingAffectingSettings.contains(textSettings)) {
					rebuildSceneHeadings(textSettings);
					fSceneHeadingAffectingSettings.remove(textSettings);
				}
					for (TextGenerator generator : fGenerators) {
						if (generator.getTextSettings() == textSettings)
							generator.textStylesChanged(now, true);
					}
				updateLayoutActions();
			}

			// A TextSettings argument limits the rebuild to scene-heading generators that use it;
			// any other element rebuilds every scene-heading generator.
			private void rebuildSceneHeadings(ScriptElement element) {
				TextSettings specificTextSettings = null;
				if (element instanceof TextSettings)
					specificTextSettings = (TextSettings) element;
				for (TextGenerator generator : fGenerators) {
					if (!(generator instanceof SceneHeadingTextGenerator))
						continue;
					SceneHeadingTextGenerator sceneHeadingSource = (SceneHeadingTextGenerator) generator;
					if (specificTextSettings != null && generator.getTextSettings() != specificTextSettings)
						continue;
					sceneHeadingSource.rebuildHeaders();
				}
			}
		};
		fDocument.addListener(fDocumentListener);

		// Only undo progress is forwarded, to every generator in list order; the other callbacks
		// are intentionally empty.
		fEditListener = new EditManager.EditListener() {
			@Override
			public void updateEditState() {
			}
			@Override
			public void undoRedoAboutToHappen() {
			}

			@Override
			public void undoProgressStarted(UndoProgressEvent undoProgress) {
				sLogger.trace("undoProgressStarted");
				for (TextGenerator textGenerator : fGenerators)
					textGenerator.undoProgressStarted(undoProgress);
			}

			@Override
			public void undoProgressFinished(UndoProgressEvent undoProgress) {
				sLogger.trace("undoProgressFinished");
				for (TextGenerator textGenerator : fGenerators)
					textGenerator.undoProgressFinished(undoProgress);
			}

			@Override
			public void editAdded() {
			}
		};
		fDocument.getEditManager().addEditListener(fEditListener);
		
		// Created after the generators, but before any widget that asks it for colors.
		fAnnotationColorManager = new AnnotationColorManager(document);
		
		Color backgroundColor = getBackground();
		// Each channel is scaled to 17/20 with integer division, so (240, 240, 240) becomes (204,
		// 204, 204).
		fNonPageBackgroundColor = new Color(getDisplay(), 17 * backgroundColor.getRed() / 20, 17 * backgroundColor.getGreen() / 20, 17 * backgroundColor.getBlue() / 20);
		fNonPageBackgroundColorFS = new Color(getDisplay(), 0x50, 0x50, 0x50);
		
		// default values
		fHelpAreaHeight = 180;
		fParentElementAreaHeight = 180;
		
		fAnnotationAreaHeight = 120;
		fAnnotationListWidth = 240;
		fAnnotationSortModeIndex = 0;

		fFootnoteAreaHeight = 120;
		fFootnoteListWidth = 240;
		fFootnoteSortModeIndex = 0;

		// Applies the spell-check language and enables the spelling actions before any widget
		// exists. restoreGlobalSettings then loads the maximum scale, area sizes and display flags
		// into fields and the existing actions.
		documentLanguageChanged();
		restoreGlobalSettings();
	}

    /**
     * Base for actions that write text settings; run is final, so every subclass goes through
     * changeSettings.
     */
    private abstract class TextSettingsAction extends Action {
        protected TextSettingsAction(String label, int style) {
            super(label, style);
        }

        protected abstract void changeSettings();

        @Override
        public final void run() {
            changeSettings();
        }
    }

    /**
     * Builds every action and menu of the panel. Some actions refer to each other, so creation
     * order matters (see the spelling actions). Nothing here may touch widgets, because they are
     * created later.
     */
    private void initActions(PanelView view) {
        // The direction is added to the index of the focused element: -1 for previous, +1 for
        // next.
        fPreviousElementAction = new NavigationAction(fI18n.format(Messages.TEXTS_PREVIOUS_ELEMENT), "go up", -1);
        fPreviousElementItem = new ActionContributionItem(fPreviousElementAction);
        fNextElementAction = new NavigationAction(fI18n.format(Messages.TEXTS_NEXT_ELEMENT), "go down", 1);
        fNextElementItem = new ActionContributionItem(fNextElementAction);

        class ZoomLevel {
            double scale;
            String label;

            ZoomLevel(double scale, String label) {
                this.scale = scale;
                this.label = label;
            }
        }

        // negative scales mean "fit page" and "fit page contents"
        ZoomLevel fitToWindowZoomLevel = new ZoomLevel(-1.0, fI18n.format(Messages.TEXTS_ZOOM_FIT_PAGE));
        String fitToWindowContentsLabel = fI18n.format(Messages.TEXTS_ZOOM_FIT_PAGE_CONTENTS);
        ZoomLevel fitToWindowContentsZoomLevel = new ZoomLevel(-2.0, fitToWindowContentsLabel);
        // Only the two fit modes get top-level entries; the fixed percentages appear only in the
        // max-zoom submenus.
        ZoomLevel[] levels = new ZoomLevel[] {
            fitToWindowZoomLevel,
            fitToWindowContentsZoomLevel
        };
        ZoomLevel[] maxLevels = new ZoomLevel[] {
            new ZoomLevel(0.33, "33%"),
            new ZoomLevel(0.50, "50%"),
            new ZoomLevel(0.66, "66%"),
            new ZoomLevel(0.80, "80%"),
            new ZoomLevel(1.00, "100%"),
            new ZoomLevel(1.25, "125%"),
            new ZoomLevel(1.33, "133%"),
            new ZoomLevel(1.50, "150%"),
            new ZoomLevel(1.66, "166%"),
            new ZoomLevel(2.00, "200%"),
            new ZoomLevel(2.50, "250%"),
            new ZoomLevel(3.00, "300%"),
            new ZoomLevel(4.00, "400%"),
            new ZoomLevel(6.00, "600%")
        };
        fZoomActions = new ArrayList<ZoomAction>();

        for (int i = 0; i < levels.length; i++) {
            ZoomLevel level = levels[i];
            ZoomAction zoomAction = new ZoomAction(level.label, level.scale);
            // fTextScale is still -1 here, so "fit page" starts checked.
            zoomAction.setChecked(fTextScale == level.scale);
            fZoomActions.add(zoomAction);
        }
                
        fMinZoomActions = new ArrayList<MinZoomAction>();
        fMaxZoomActions = new ArrayList<MaxZoomAction>();
        
        for (int i = 0; i < maxLevels.length; i++) {
            ZoomLevel level = maxLevels[i];
            MaxZoomAction zoomAction = new MaxZoomAction(level.label, level.scale);
            // Exact comparison: at icon scale 1 the maximum 1.25 matches "125%"; at other icon
            // scales no entry may be checked.
            zoomAction.setChecked(fTextScaleMax == level.scale);
            fMaxZoomActions.add(zoomAction);
        }
                
        String zoomMenuLabel = fI18n.format(Messages.TEXTS_ZOOM);
        // Both submenu labels use the same message key; the reset submenu holds the font-size
        // actions.
        String zoomMenuMiniLabel = fI18n.format(Messages.TEXTS_MAX_ZOOM);
        String zoomMenuMaxLabel = fI18n.format(Messages.TEXTS_MAX_ZOOM);
        String zoomMenuResetLabel = fI18n.format(Messages.TEXTS_SECONDARY_FONT_SIZE);
        String iconName = "zoom in";
        ImageDescriptor zoomMenuImage = IconFactory.getIcon(iconName);

        BetterMenuManager zoomMenu = new BetterMenuManager(zoomMenuLabel, zoomMenuImage, "zoom menu");
        BetterMenuManager zoomMenuMin = new BetterMenuManager(zoomMenuMiniLabel);
        BetterMenuManager zoomMenuMax = new BetterMenuManager(zoomMenuMaxLabel);
        BetterMenuManager zoomMenuReset = new BetterMenuManager(zoomMenuResetLabel);
        BetterMenuManager zoomMenuResetTB = new BetterMenuManager(zoomMenuResetLabel);
        fZoomMenuDropDown = new ToolBarMenuManager(zoomMenuLabel, "zoom drop down", iconName, false);
        fZoomMenuDropDown.setToolTipText(fI18n.format(Messages.TEXTS_ZOOM_TOOL_TIP));

        // The same action objects are added to the toolbar drop-down and to the gear zoom menu, so
        // a check in one shows in the other.
        for (Action action : fZoomActions) {
            fZoomMenuDropDown.add(action);
            zoomMenu.add(action);
        }
                
        // Each max action is shared by two submenus, one in the drop-down and one in the gear
        // menu.
        for (Action action : fMaxZoomActions) {
            zoomMenuMin.add(action);
            zoomMenuMax.add(action);
        }

        zoomMenu.add(new Separator());
        zoomMenu.add(zoomMenuMax);
        // The font-size actions come from the base class; updateTextZoomIcons enables them only
        // while a side area or change display is shown.
        zoomMenuReset.add(fIncreaseFontSizeAction);
        zoomMenuReset.add(fDecreaseFontSizeAction);
        zoomMenu.add(zoomMenuReset);
        
        fZoomMenuDropDown.add(new Separator());
        fZoomMenuDropDown.add(zoomMenuMin);
        zoomMenuResetTB.add(fIncreaseFontSizeAction);
        zoomMenuResetTB.add(fDecreaseFontSizeAction);
        fZoomMenuDropDown.add(zoomMenuResetTB);

        // The check state drives visibility; showAnnotationGroup with recursiveAction false also
        // keeps the check in sync.
        fShowAnnotationGroupAction = new Action(fI18n.format(Messages.TEXTS_EDIT_ANNOTATIONS), IAction.AS_CHECK_BOX) {
            public void run() {
                showAnnotationGroup(isChecked(), false);
            }
        };

        fShowFootnoteGroupAction = new Action(fI18n.format(Messages.TEXTS_EDIT_FOOTNOTES), IAction.AS_CHECK_BOX) {
            public void run() {
                showFootnoteGroup(isChecked(), false);
            }
        };
                
        fResetFormattingAction = new ResetFormattingAction(this);

        // Formatting actions get the group toggles and the reset action so they can offer them in
        // their own UI; every generator receives this object.
        fFormattingActions = new FormattingActions(fDocument, fShowAnnotationGroupAction, fShowFootnoteGroupAction, fResetFormattingAction);

        // Scene-heading hints exist only for movies; the show menu also adds their toggle only for
        // movies.
        if (fDocument.getType() != DocumentType.MOVIE) {
            fShowSceneHeadingIndication = false;
        }

        fRenameCharacterAction = new EditActionsWithRename.RenameCharacterAction(fDocument);
        fRenameLocationAction = new EditActionsWithRename.RenameLocationAction(fDocument);

        // Checked writes 2 and unchecked writes 1 to the step spacing mode for the expose, or to
        // the scene spacing mode for the other levels. updatePageBreakBeforeElementsAction checks
        // it when the value is 2 and takes its label from option 2, so the empty label is replaced
        // then.
        fNewPageBeforeElementAction = new TextSettingsAction("", IAction.AS_CHECK_BOX) {
            @Override
            protected void changeSettings()
            {
                int newValue;
                if (isChecked()) {
                    newValue = 2;
                } else {
                    newValue = 1;
                }

                if (fCurrentGenerator == fExposeGenerator) {
                    fDocument.getExposeTextSettings().setValue(this, PropertyIDs.LAYOUT_STEP_SPACING_MODE, newValue);
                } else if (fCurrentGenerator == fTreatmentGenerator) {
                    fDocument.getTreatmentTextSettings().setValue(this, PropertyIDs.LAYOUT_SCENE_SPACING_MODE, newValue);
                } else if (fCurrentGenerator == fScriptGenerator) {
                    fDocument.getScriptTextSettings().setValue(this, PropertyIDs.LAYOUT_SCENE_SPACING_MODE, newValue);
                }
            }
        };

        // Opens the layout page of the current level; with no generator the default layout page is
        // used.
        fConfigureLayoutAction = new Action(fI18n.format(Messages.TEXTS_OPEN_LAYOUT_OPTIONS), IAction.AS_PUSH_BUTTON) {
            public void run() {
                DocumentSettingsPanel.Page pageToShow = DocumentSettingsPanel.Page.LAYOUT_DEFAULT;

                if (fCurrentGenerator == fExposeGenerator) {
                    pageToShow = DocumentSettingsPanel.Page.LAYOUT_EXPOSE;
                } else if (fCurrentGenerator == fTreatmentGenerator) {
                    pageToShow = DocumentSettingsPanel.Page.LAYOUT_TREATMENT;
                } else if (fCurrentGenerator == fScriptGenerator) {
                    pageToShow = DocumentSettingsPanel.Page.LAYOUT_SCRIPT;
                }

                getPanelView().getMainWindow().showDocumentSettings(pageToShow);
            }
        };

        // Numbering toggles write booleans into the current level's settings; the resulting
        // property change refreshes them through updateNumberingMode.
        fShowNumberingAction = new NumberingSettingsAction(fI18n.format(Messages.TEXTS_SHOW_NUMBERING), PropertyIDs.LAYOUT_SHOW_NUMBERS);

        fShowSubNumberingAction = new NumberingSettingsAction(fI18n.format(Messages.TEXTS_SHOW_SUB_NUMBERING), PropertyIDs.LAYOUT_SHOW_SUB_NUMBERS);

        fLockNumberingAction = new LockNumberingAction(fDocument);
        fUnlockNumberingAction = new UnlockNumberingAction(fDocument);

        // Dialog numbers exist only in the script; the item is also only visible there.
        Action addDialogNumbersAction = new Action(fI18n.format(Messages.TEXTS_ADD_DIALOG_NUMBERS_ACTION), IAction.AS_PUSH_BUTTON) {
            public void run() {
                if (fCurrentGenerator == fScriptGenerator) {
                    fScriptGenerator.addDialogNumbers();
                }
            }
        };

        Action removeDialogNumbersAction = new Action(fI18n.format(Messages.TEXTS_REMOVE_DIALOG_NUMBERS), IAction.AS_PUSH_BUTTON) {
            public void run() {
                if (fCurrentGenerator == fScriptGenerator) {
                    fScriptGenerator.removeDialogNumbers();
                }
            }
        };

        fAddDialogNumbersItem = new ActionContributionItem(addDialogNumbersAction);
        fRemoveDialogNumbersItem = new ActionContributionItem(removeDialogNumbersAction);

        // Hidden until updateDialogNumberActions allows them.
        fAddDialogNumbersItem.setVisible(false);
        fRemoveDialogNumbersItem.setVisible(false);

        // The two scope actions are mutually exclusive; each unchecks the other before setting its
        // scope.
        fTextScopeStepAction = new TextScopeAction(fI18n.format(Messages.TEXTS_TEXT_SCOPE_STEP), TextScope.CURRENT_STEP) {
            protected void uncheckOtherAction() {
                fTextScopeSceneAction.setChecked(false);
            }
        };

        fTextScopeSceneAction = new TextScopeAction(fI18n.format(Messages.TEXTS_TEXT_SCOPE_SCENE), TextScope.CURRENT_SCENE) {
            protected void uncheckOtherAction() {
                fTextScopeStepAction.setChecked(false);
            }
        };

        fTextScopeStepItem = new ActionContributionItem(fTextScopeStepAction);
        fTextScopeSceneItem = new ActionContributionItem(fTextScopeSceneAction);

        // With no current generator the check is reverted. Otherwise the optional title-page
        // transfer and the property change form one compound edit, so a single undo reverts both.
        fShowTitlePageAction = new IconAction(fI18n.format(Messages.TEXTS_SHOW_TITLE_PAGE), "title page", IAction.AS_CHECK_BOX) {
            public void run() {
                if (fCurrentGenerator == null) {
                    setChecked(false);
                    return;
                }

                try {
                    fDocument.startCompoundEdit();

                    if (isChecked()) {
                        // A transfer is only offered when turning the title page on.
                        checkAndOfferToTransferTitlePage(fCurrentGenerator);
                    }

                    fDocument.setValue(this, fCurrentGenerator.getShowTitlePagePropertyID(), isChecked());
                } finally {
                    fDocument.endCompoundEdit();
                }
            }
        };

        // Created before the main toggles below because their overridden setChecked refers to
        // these fields.
        fPerformSpellCheckingDialogAction = new SpellingAndStyleAction(fI18n.format(Messages.TEXTS_CHECK_SPELLING_IN_DIALOGS), "perform spell checking dialog", true);
        fPerformStyleCheckingDialogAction = new SpellingAndStyleAction(fI18n.format(Messages.TEXTS_CHECK_STYLE_IN_DIALOGS), "perform style checking dialog", true);
        // The dialog sub-option stays enabled only while the main check is on.
        // SettingToggleAction's constructor already calls this override, which is why the dialog
        // action must exist first.
        fPerformSpellCheckingAction = new SpellingAndStyleAction(fI18n.format(Messages.TEXTS_CHECK_SPELLING), "perform spell checking", true) {
            @Override
            public void setChecked(boolean checked) {
                super.setChecked(checked);
                fPerformSpellCheckingDialogAction.setEnabled(isChecked());
            }
        };
        fPerformStyleCheckingAction = new SpellingAndStyleAction(fI18n.format(Messages.TEXTS_CHECK_STYLE), "perform style checking", true) {
            @Override
            public void setChecked(boolean checked) {
                super.setChecked(checked);
                fPerformStyleCheckingDialogAction.setEnabled(isChecked());
            }
        };

        // Explains the missing spelling component, with a separate message on Linux.
        fInstallLanguagesAction = new Action(fI18n.format(Messages.TEXTS_SPELLING_PLUGIN_MISSING), IAction.AS_PUSH_BUTTON) {
            @Override
            public void run() {
                MessageBox msgBox = new MessageBox(getShell(), SWT.ICON_INFORMATION | SWT.OK);
                msgBox.setText(fI18n.format(Messages.TEXTS_SPELLING_PLUGIN_MISSING_TITLE));
                String message = ObriVik.runsOnLinux() ? fI18n.format(Messages.TEXTS_SPELLING_PLUGIN_MISSING_MESSAGE_LINUX) : fI18n.format(Messages.TEXTS_SPELLING_PLUGIN_MISSING_MESSAGE);
                msgBox.setMessage(message);
                msgBox.open();
            }
        };

        fInstallLanguagesItem = new ActionContributionItem(fInstallLanguagesAction);
        
        // Bound directly to the treatment settings, so it only makes sense while the treatment is
        // shown; updateConfigActions hides it otherwise.
        fTreatmentSceneHeadingsAction = new BooleanPropertyAction(fI18n, fDocument.getTreatmentTextSettings(), ScriptElementFactory.kLayoutShowSceneHeadingsPropertyInfo);
        fTreatmentSceneHeadingsItem = new ActionContributionItem(fTreatmentSceneHeadingsAction);
        
        // Switches the page-template index between the standard template for the document type and
        // the user's template. If the target index is negative, the check is reverted instead.
        // This assumes a current generator.
        fStandardLayoutAction = new TextSettingsAction(fI18n.format(com.obrivik.model.Messages.PROPERTY_LAYOUT_TEMPLATE_NORMSEITE), IAction.AS_CHECK_BOX) {
            @Override
            protected void changeSettings() {
                TextSettings settings = fCurrentGenerator.getTextSettings();

                int standardTemplateIndex = settings.getStandardPageTemplateIndex(fDocument.getType());
                int userTemplateIndex = settings.getUserTemplateIndex();

                IntegerProperty pageTemplateProperty = (IntegerProperty)settings.findProperty(PropertyIDs.LAYOUT_TEMPLATE_INDEX);

                if (pageTemplateProperty == null) {
                    // no page template property, nothing to change
                    return;
                }

                // Example: checking with standard index 3 writes 3; checking with standard index
                // -1 just unchecks again.
                if (isChecked()) {
                    if (standardTemplateIndex >= 0) {
                        pageTemplateProperty.setValue(this, standardTemplateIndex, true);
                    } else {
                        // no standard template available, just uncheck the action
                        setChecked(false);
                    }
                } else {
                    if (userTemplateIndex >= 0) {
                        pageTemplateProperty.setValue(this, userTemplateIndex, true);
                    } else {
                        // no user template available, just check the action
                        setChecked(true);
                    }
                }
            }
        };
        fStandardLayoutItem = new ActionContributionItem(fStandardLayoutAction);

        // The step action controls one mode/length pair. The scene action controls both the scene
        // and step pairs, and its label comes from the first pair's mode description.
        fStepSpacingAction = new SpacingAction(new SpacingSetting[] {
            new SpacingSetting(ScriptElementFactory.kLayoutStepSpacingModePropertyInfo, ScriptElementFactory.kLayoutStepSpacingPropertyInfo)
        });
        fStepSpacingItem = new ActionContributionItem(fStepSpacingAction);

        fSceneSpacingAction = new SpacingAction(new SpacingSetting[] {
            new SpacingSetting(ScriptElementFactory.kLayoutSceneSpacingModePropertyInfo, ScriptElementFactory.kLayoutSceneSpacingPropertyInfo),
            new SpacingSetting(ScriptElementFactory.kLayoutStepSpacingModePropertyInfo, ScriptElementFactory.kLayoutStepSpacingPropertyInfo)
        });
        fSceneSpacingItem = new ActionContributionItem(fSceneSpacingAction);

        // Regenerates the current level's title page in one labelled edit, then makes sure it is
        // shown by checking and running the show action, which may offer a transfer.
        fClearTitlePageAction = new Action(fI18n.format(Messages.TEXTS_REGENERATE_TITLE_PAGE), IAction.AS_PUSH_BUTTON) {
            public void run() {
                try {
                    fDocument.startCompoundEdit();
                    fDocument.generateTitlePage(fCurrentGenerator.getTitlePagePropertyID());
                } finally {
                    fDocument.endCompoundEdit(getText());
                }

                if (!fShowTitlePageAction.isChecked()) {
                    // show title page action
                    fShowTitlePageAction.setChecked(true);
                    fShowTitlePageAction.run();
                }
            }
        };

        // Stores the show flag on the current plot. When turning it on, the view scrolls to the
        // first part whose text property is the pre-text; without a plot the check is reverted.
        fShowPreTextAction = new Action(fI18n.format(Messages.TEXTS_SHOW_PRETEXT), IAction.AS_CHECK_BOX) {
            public void run() {
                if ((fCurrentGenerator == null) || (fCurrentGenerator.getPlot() == null)) {
                    setChecked(false);
                    return;
                }

                try {
                    fDocument.startCompoundEdit();
                    fCurrentGenerator.getPlot().setValue(this, fCurrentGenerator.getShowPreTextPropertyID(), isChecked());

                    if (isChecked()) {
                        // move view to pretext
                        fCurrentGenerator.sync();
                        // sync has updated the part list, so the new pre-text part can be found by
                        // walking the generator's parts.
                        int preTextID = fCurrentGenerator.getPreTextPropertyID();

                        Iterator iterator = fCurrentGenerator.iterator();
                        while (iterator.hasNext()) {
                            ElementTextPart part = (ElementTextPart) iterator.next();
                            if (part.getTextPropertyID() == preTextID) {
                                fCurrentGenerator.scrollOffsetIntoView(part.getTextOffset(), true, true, true);
                                break;
                            }
                        }
                    }
                } finally {
                    // The undo label follows the final check state.
                    if (isChecked()) {
                        fDocument.endCompoundEdit(fI18n.format(Messages.TEXTS_SHOW_PRETEXT));
                    } else {
                        fDocument.endCompoundEdit(fI18n.format(Messages.TEXTS_HIDE_PRETEXT));
                    }
                }
            }
        };
        
        fRemoveEmptyLinesAction = new RemoveEmptyLinesAction(this);

        // Movie scripts keep their own popup setting. Turning the popup on there also turns global
        // auto-formatting off, which fires the global listener and refreshes this action.
        fUseFormattingPopupAction = new Action(fI18n.format(Messages.TEXTS_USE_FORMATTING_POPUP), IAction.AS_CHECK_BOX) {
            public void run() {
                boolean useFormattingPopup = isChecked();

                if ((fDocument.getType() == DocumentType.MOVIE) && (fCurrentGenerator == fScriptGenerator)) {
                    OneTimeInfos.setUseFormattingPopupScript(useFormattingPopup);

                    if (useFormattingPopup) {
                        // turn auto-formatting off
                        FormattingActions.setGlobalAutoFormatEnabled(false);
                    }
                } else {
                    OneTimeInfos.setUseFormattingPopup(useFormattingPopup);
                }
            }
        };

        fOpenAutoCorrectSettingsAction = new Action(fI18n.format(Messages.TEXTS_OPEN_AUTO_CORRECT_SETTINGS), IAction.AS_PUSH_BUTTON) {
            public void run() {
                ObriVik.showSettings(AppSettingsPanel.Page.AUTOCORRECTION, getPanelView().getMainWindow());
            }
        };

        // The id lets activeFeatureSetChanged find this action's menu item and hide it.
        fShowParentTextAction = new Action(fI18n.format(Messages.TEXTS_SHOW_PARENT_TEXT_LEVEL), IAction.AS_CHECK_BOX) {
            @Override
            public void run() {
                showParentElementText(isChecked(), false);
            }
        };

        fShowParentTextAction.setId("show parent text level");

        // Shows the find group with no preset, or hides it and returns focus to the text.
        fShowFindGroupAction = new IconAction(fI18n.format(Messages.EDIT_GENERAL_FIND_REPLACE), "text normal", IAction.AS_CHECK_BOX) {
            public void run() {
                if (isChecked()) {
                    fFindReplaceGroup.show(null, true);
                } else {
                    fFindReplaceGroup.hide();
                }
            }
        };
        fShowFindGroupAction.setAccelerator(SWT.MOD1 | 'F');

        fShowHelpAction = new IconAction(fI18n.format(Messages.TEXTS_HELP), "help contents", IAction.AS_CHECK_BOX) {
            public void run() {
                showHelpText(isChecked());
            }
        };

        // A proxy lets the title-page menu carry its own label while sharing the show action's
        // state.
        ProxyAction pageTitleProxy = new ProxyAction(Messages.TEXTS_SHOW_TITLE_PAGE_MENU, "title page", null, IAction.AS_CHECK_BOX);
        pageTitleProxy.setProxiedAction(fShowTitlePageAction);

        fTitlePageMenu = new BetterMenuManager(fI18n.format(Messages.TEXTS_TITLE_PAGE));
        fTitlePageMenu.setImageDescriptor(IconFactory.getIcon("title page"));
        fTitlePageMenu.add(pageTitleProxy);
        fTitlePageMenu.add(fClearTitlePageAction);

        BetterMenuManager findMenu = new BetterMenuManager(fI18n.format(Messages.EDIT_ACTIONS_FIND));
        findMenu.setImageDescriptor(IconFactory.getIcon("edit find"));
        findMenu.add(fShowFindGroupAction);
        findMenu.add(fRenameCharacterAction);
        findMenu.add(fRenameLocationAction);

        // Stored globally and applied by repainting the current text; the frame painter reads the
        // flag.
        fLabelActiveElementFrameAction = new Action(fI18n.format(Messages.TEXTS_SHOW_ACTIVE_ELEMENT_LABEL), IAction.AS_CHECK_BOX) {
            public void run() {
                fLabelActiveElementFrame = isChecked();

                // store settings persistently
                storeGlobalSettings();

                if (fCurrentGenerator != null) {
                    fCurrentGenerator.getControl().redraw();
                }
            }
        };
        fLabelActiveElementFrameAction.setChecked(fLabelActiveElementFrame);

        // The label option is enabled only while frames are shown, and its check shows the
        // combination of both flags.
        fShowActiveElementFrameAction = new Action(fI18n.format(Messages.TEXTS_SHOW_ACTIVE_ELEMENT), IAction.AS_CHECK_BOX) {
            public void run() {
                fShowActiveElementFrame = isChecked();

                // store settings persistently
                storeGlobalSettings();

                if (fCurrentGenerator != null) {
                    fCurrentGenerator.getControl().redraw();
                }

                fLabelActiveElementFrameAction.setEnabled(fShowActiveElementFrame);
                fLabelActiveElementFrameAction.setChecked(fShowActiveElementFrame && fLabelActiveElementFrame);
            }
        };
        fShowActiveElementFrameAction.setChecked(fShowActiveElementFrame);

        fShowSceneHeadingIndicationAction = new Action(fI18n.format(Messages.TEXTS_SHOW_SCENE_HEADING_INDICATION), IAction.AS_CHECK_BOX) {
            public void run() {
                fShowSceneHeadingIndication = isChecked();

                // store settings persistently
                storeGlobalSettings();

                if (fCurrentGenerator != null) {
                    fCurrentGenerator.getControl().redraw();
                }
            }
        };
        fShowSceneHeadingIndicationAction.setChecked(fShowSceneHeadingIndication);

        // Script style buttons are rebuilt by the current generator after the mode changes.
        fShowScriptStylesAsIconsAction = new Action(fI18n.format(Messages.TEXTS_SHOW_SCRIPT_STYLES_AS_ICONS), IAction.AS_CHECK_BOX) {
            public void run() {
                fFormattingActions.setShowScriptStylesAsIcons(isChecked());

                if (fCurrentGenerator != null) {
                    fCurrentGenerator.updateFormattingActions();
                }

                // store settings persistently
                storeGlobalSettings();
            }
        };
        fShowScriptStylesAsIconsAction.setChecked(fFormattingActions.getShowScriptStylesAsIcons());

        fShowScriptStylesAsIconsItem = new ActionContributionItem(fShowScriptStylesAsIconsAction);

        // language ui
        BetterMenuManager spellingStyleMenu = new BetterMenuManager(ScriptElementFactory.kDocumentLanguagePropertyInfo.getLocalizedName(fI18n));

        // Fills one entry per document language into the submenu.
        fLanguageEditor.fill(spellingStyleMenu);

        BetterMenuManager spellingAndStyleMenu = new BetterMenuManager(fI18n.format(Messages.TEXTS_SPELLING_AND_STYLE_HELP));
        spellingAndStyleMenu.add(spellingStyleMenu);
        spellingAndStyleMenu.add(fInstallLanguagesItem);
        spellingAndStyleMenu.add(new Separator());
        spellingAndStyleMenu.add(fPerformSpellCheckingAction);
        spellingAndStyleMenu.add(fPerformSpellCheckingDialogAction);
        spellingAndStyleMenu.add(new Separator());
        spellingAndStyleMenu.add(fPerformStyleCheckingAction);
        spellingAndStyleMenu.add(fPerformStyleCheckingDialogAction);
        spellingAndStyleMenu.add(new Separator());
        spellingAndStyleMenu.add(fOpenAutoCorrectSettingsAction);

        BetterMenuManager cleanupMenu = new BetterMenuManager(fI18n.format(Messages.TEXTS_CLEANUP_FORMATTING));
        cleanupMenu.setImageDescriptor(IconFactory.getIcon("edit clear"));
        cleanupMenu.add(fResetFormattingAction);
        cleanupMenu.add(fRemoveEmptyLinesAction);

        // Counts steps, scenes or frames of the current plot, depending on the level; with no
        // matching generator nothing opens.
        Action textStatisticsAction = new Action(fI18n.format(Messages.MAIN_WINDOW_TEXT_STATISTICS), IAction.AS_PUSH_BUTTON) {
            @Override
            public void run() {
                String elementName, countType;
                int count;
                Plot currentPlot = fPlotProvider.getCurrentPlot();

                if (fCurrentGenerator == fExposeGenerator) {
                    elementName = fI18n.format(Messages.TEXTS_EXPOSE);
                    countType = fI18n.format(Messages.OUTLINE_LEFT_STATUS_STEPS_LABEL);
                    count = ElementManager.getAllSteps(currentPlot).size();
                } else if (fCurrentGenerator == fTreatmentGenerator) {
                    elementName = fI18n.format(Messages.TEXTS_TREATMENT);
                    countType = fI18n.format(Messages.OUTLINE_LEFT_STATUS_SCENE_LABEL);
                    count = ElementManager.getAllScenes(currentPlot).size();
                } else if (fCurrentGenerator == fScriptGenerator) {
                    elementName = fI18n.format(Messages.TEXTS_SCRIPT);
                    countType = fI18n.format(Messages.TEXT_STATISTICS_DIALOG_SCRIPT_SCENES);
                    count = ElementManager.getAllFrames(currentPlot).size();
                } else {
                    return;
                }

                TextStatisticsDialog dialog = new TextStatisticsDialog(getShell(),
                        fI18n,
                        fCurrentGenerator.getDocument(),
                        fCompoundDocumentCreator,
                        elementName,
                        countType,
                        count);

                dialog.open();
            }
        };

        // These proxies are retargeted by updateChangesRowManager to the current generator's
        // change manager.
        fTrackAndShowChangesAction = new ProxyAction(fI18n.format(com.obrivik.ui.swt.changes.Messages.CHANGES_TRACK_AND_SHOW_CHANGES), "track and show changes", null, IAction.AS_CHECK_BOX);
        fShowChangesAction = new ProxyAction(fI18n.format(com.obrivik.ui.swt.changes.Messages.CHANGES_SHOW_CHANGES), "show changes", null, IAction.AS_CHECK_BOX);
        fTrackChangesAction = new ProxyAction(fI18n.format(com.obrivik.ui.swt.changes.Messages.CHANGES_TRACK_CHANGES), "track changes", null, IAction.AS_CHECK_BOX);

        fRevisionsMenuManager = new ScriptDocumentRevisionsMenuManager(fDocument);

        BetterMenuManager numberingMenu = new BetterMenuManager(fI18n.format(Messages.TEXTS_NUMBERING));

        numberingMenu.add(fShowNumberingAction);
        fShowSubNumberingItem = new ActionContributionItem(fShowSubNumberingAction);
        numberingMenu.add(fShowSubNumberingItem);
        numberingMenu.add(new Separator());
        numberingMenu.add(fLockNumberingAction);
        numberingMenu.add(fUnlockNumberingAction);
        numberingMenu.add(new Separator());
        numberingMenu.add(fAddDialogNumbersItem);
        numberingMenu.add(fRemoveDialogNumbersItem);

        BetterMenuManager showMenu = new BetterMenuManager(fI18n.format(Messages.TEXTS_SHOW_MENU));
        showMenu.add(fShowActiveElementFrameAction);
        showMenu.add(fLabelActiveElementFrameAction);
        if (fDocument.getType() == DocumentType.MOVIE) {
            showMenu.add(fShowSceneHeadingIndicationAction);
        }

        // Shown or hidden by activeFeatureSetChanged based on change tracking.
        fChangesMenu = new BetterMenuManager(fI18n.format(Messages.TEXTS_CHANGES));

        fillChangesMenu(fChangesMenu);

        ReportsMenuManager reportsMenuManager = view.getMainWindow().getReportsMenuManager();

        // The dialog-book report action is shared with the main window's reports menu;
        // updateConfigActions shows it only for movie scripts.
        fGenerateDialogBookItem = new ActionContributionItem(reportsMenuManager.getDialogBookAction());

        fInsertLineBreakAction = new Action(fI18n.format(Messages.ELEMENT_MANAGEMENT_ACTIONS_ADD_MANUALLY_LINE_BREAK), IAction.AS_PUSH_BUTTON) {
            @Override
            public void run() {
                if (fCurrentGenerator != null) {
                    fCurrentGenerator.insertLineBreak();
                }
            }
        };

        // Shift+Return inserts a manual line break; the page-break action below adds the platform
        // modifier.
        fInsertLineBreakAction.setAccelerator(SWT.SHIFT | SWT.CR);

        fInsertPageBreakAction = new Action(fI18n.format(Messages.ELEMENT_MANAGEMENT_ACTIONS_ADD_MANUALLY_PAGE_BREAK), IAction.AS_PUSH_BUTTON) {
            @Override
            public void run() {
                if (fCurrentGenerator != null) {
                    fCurrentGenerator.insertPageBreak();
                }
            }
        };

        fInsertPageBreakAction.setAccelerator(SWT.MOD1 | SWT.SHIFT | SWT.CR);

        // Proxies give the insert menu its own labels while running the formatting actions' insert
        // logic.
        fInsertImageAction = new ProxyAction(fI18n.format(Messages.TEXTS_INSERT_IMAGE), fFormattingActions.getInsertImageAction());
        fInsertAnnotationAction = new ProxyAction(fI18n.format(Messages.TEXTS_ANNOTATION), fFormattingActions.getInsertAnnotationAction());
        fInsertFootnoteAction = new ProxyAction(fI18n.format(Messages.TEXTS_FOOTNOTE), fFormattingActions.getInsertFootnoteAction());

        // The gear menu comes from the base class; its layout, view, find, check and help entries
        // are added in display order.
        fGearMenuManager = createGearMenuManager();

        fGearMenuManager.add(numberingMenu);
        fGearMenuManager.add(fTreatmentSceneHeadingsItem);
        fGearMenuManager.add(fNewPageBeforeElementAction);
        fGearMenuManager.add(fSceneSpacingItem);
        fGearMenuManager.add(fStepSpacingItem);
        fGearMenuManager.add(fStandardLayoutItem);
        fGearMenuManager.add(fConfigureLayoutAction);
        fGearMenuManager.add(cleanupMenu);
        if (fDocument.getType() == DocumentType.MOVIE) {
            fGearMenuManager.add(fShowScriptStylesAsIconsItem);
        }
        fGearMenuManager.add(fUseFormattingPopupAction);
        fGearMenuManager.add(new Separator());
        fGearMenuManager.add(zoomMenu);
        fGearMenuManager.add(fTitlePageMenu);
        fGearMenuManager.add(fShowPreTextAction);
        fGearMenuManager.add(fTextScopeStepItem);
        fGearMenuManager.add(fTextScopeSceneItem);
        fGearMenuManager.add(fShowParentTextAction);
        fGearMenuManager.add(new Separator());
        fGearMenuManager.add(findMenu);
        fGearMenuManager.add(fChangesMenu);
        fGearMenuManager.add(spellingAndStyleMenu);
        fGearMenuManager.add(textStatisticsAction);
        fGearMenuManager.add(fGenerateDialogBookItem);
        fGearMenuManager.add(showMenu);
        fGearMenuManager.add(fShowHelpAction);

        // Debug entries appear only when the debug flag is on; they act on the current generator
        // without null checks.
        if (ObriVik.sShowDebugActions) {
            fGearMenuManager.add(new Separator());
            BetterMenuManager debugMenu = new BetterMenuManager("Debug");

            debugMenu.add(new DebugTextLayoutAction());
            debugMenu.add(new DebugElementTextPartsAction());
            debugMenu.add(new Action("Enable style filter", IAction.AS_CHECK_BOX) {
                @Override
                public void run() {
                    fCurrentGenerator.setParagraphStyleFilterEnabled(isChecked());
                }
            });

            fGearMenuManager.add(debugMenu);
        }
        
        // Forces the menu to rebuild after all items and visibility changes.
        fGearMenuManager.update(true);
    }

    @Override
    public String getPanelName() {
        // The active level's title is the panel name; before title items exist, the factory name
        // for the panel id is used.
        for (TextLevelTitleItem item : fTitleItems) {
            if (item.isActive()) {
                return item.getTitle();
            }
        }
        return fPanelView.getMainWindow().getPanelFactory()
                .getPanelNameForID(getPanelID());
    }

    @Override
    public int getRequestedElementLevels() {
        // Adds the current level's bit: 1 for the expose, 2 for the treatment, 4 for the script.
        // With a base of 0 and the script shown, the result is 4. setGenerator notifies listeners
        // when this changes.
        int elementLevels = super.getRequestedElementLevels();
        if (fCurrentGenerator == fExposeGenerator) {
            elementLevels |= 1;
        } else if (fCurrentGenerator == fTreatmentGenerator) {
            elementLevels |= 2;
        } else if (fCurrentGenerator == fScriptGenerator) {
            elementLevels |= 4;
        }
        return elementLevels;
    }

    @Override
    protected void createContentArea(AnimatedSashForm sashForm) {
        // The focus handler must exist before any widget can report a focus change.
        fFocusHandler = new PagedTextFocusHandler();
        createHelpGroup(sashForm);
        createParentElementTextGroup(sashForm);
        // Creation order fixes the order of the sash children: help, parent text, optional top
        // changes row, text, annotations, footnotes, find, bottom changes row.
        if (fShowChangesRowOnTop) {
            createChangesRow(sashForm);
        }
        createMainTextArea(sashForm);
        createAnnotationGroup(sashForm);
        createFootnoteGroup(sashForm);
        createFindGroup(sashForm);
        if (!fShowChangesRowOnTop) {
            createChangesRow(sashForm);
        }

        // Tab order skips the side groups except find and moves from the text to find to the
        // toolbar.
        sashForm.setTabList(new Control[] { fTextScrollArea, fFindReplaceGroup,
                fToolBarArea });

        // force true runs setGenerator even if the chosen generator is already current, so
        // widget-dependent state is set up once.
        updateVisibleTextLevels(true);

        addActivateMouseListenerRecursive(this);
    }

    @Override
    protected void setupContentControlOrder(AnimatedSashForm sashForm) {
        // The children are taken before status, changes row, find and footnotes are moved above
        // the annotation group, and that array is then handed to the sash form.
        Control[] children = sashForm.getChildren();
        fStatusArea.moveAbove(fAnnotationGroup);
        fChangesRow.getComposite().moveAbove(fAnnotationGroup);
        fFindReplaceGroup.moveAbove(fAnnotationGroup);
        fFootnoteGroup.moveAbove(fAnnotationGroup);
        sashForm.setOrderedChildren(children);
    }

    @Override
    public boolean needsGlobalPlotSelection() {
        return true;
    }

    @Override
    public boolean needsElementButtons() {
        return true;
    }

    @Override
    public boolean needsStepCreation() {
        return true;
    }

    @Override
    public void globalSearchTermsChanged(String searchTerms, String searchScope) {
        // Only the default search scope is mirrored; case and whole-word options keep their
        // find-group values.
        if (!"default".equals(searchScope)) {
            return;
        }
        if (fFindReplaceGroup == null) {
            return;
        }
        fFindReplaceGroup.setSearchParams(searchTerms,
                fFindReplaceGroup.getCaseSensitive(),
                fFindReplaceGroup.getWholeWords());
        // With the find group closed, a non-empty term jumps to its first match in the background.
        if (!fShowFindGroupAction.isChecked() && searchTerms.length() > 0) {
            // jump to first instance in background
            fFindReplaceGroup.findNext();
        }

        setPreviousNextSearchItemsVisible(searchTerms.length() > 0);
    }

    private void setPreviousNextSearchItemsVisible(boolean visible) {
        // Does nothing until configureGlobalSearch has created the items and added them to a
        // toolbar.
        if (fFindPreviousItem == null) {
            return;
        }
        IContributionManager toolBarManager = fFindPreviousItem.getParent();
        if (toolBarManager == null) {
            return;
        }
        // Skipping unchanged states avoids a toolbar relayout on every keystroke.
        if (fFindPreviousItem.isVisible() == visible) {
            return;
        }
        fFindPreviousItem.setVisible(visible);
        fFindNextItem.setVisible(visible);
        toolBarManager.update(true);

        if (toolBarManager instanceof ToolBarManager) {
            ToolBar toolBar = ((ToolBarManager) toolBarManager).getControl();
            if (toolBar == null || toolBar.isDisposed()) {
                return;
            }
            Composite toolBarComp = toolBar.getParent();
            // After the item count changes, the toolbar and its nearest MainToolBarView ancestor
            // are laid out again so the new width takes effect.
            toolBarComp.changed(new Control[] { toolBar });
            Composite toolBarArea = toolBarComp;
            while (toolBarArea != null
                    && !(toolBarArea instanceof MainToolBarView)) {
                toolBarArea = toolBarArea.getParent();
            }
            if (toolBarArea != null) {
                toolBarArea.layout(true, true);
            }
        }
    }

    @Override
    public void configureGlobalSearch(SearchFieldView searchField) {
        super.configureGlobalSearch(searchField);

        // Uses the find group's own actions, so fFindReplaceGroup must already exist;
        // createContentArea creates it.
        fFindPreviousItem = new ActionContributionItem(
                fFindReplaceGroup.getFindPreviousAction());
        fFindNextItem = new ActionContributionItem(
                fFindReplaceGroup.getFindNextAction());
        fFindPreviousItem.setVisible(false);
        fFindNextItem.setVisible(false);

        ToolBarManager toolBarManager = searchField.getToolBarManager();
        toolBarManager.add(fFindPreviousItem);
        toolBarManager.add(fFindNextItem);

        // Items start hidden and appear only if the search field already has terms.
        setPreviousNextSearchItemsVisible(searchField.getSearchTerms().length() > 0);
    }

    @Override
    public ToolBarManager getToolBarManager() {
        return fToolBarManager;
    };

    @Override
    public void focusControlChanged(Control focusControl) {
        scheduleFocusCheck();
    }

    @Override
    public void windowActivated(boolean activated) {
        scheduleFocusCheck();
    }

    private void scheduleFocusCheck() {
        // A check is already pending; it reads the focus state when it runs.
        if (fFocusCheckScheduled) {
            return;
        }
        fFocusCheckScheduled = true;
        getDisplay().asyncExec(new Runnable() {
            @Override
            public void run() {
                // The flag is cleared first so that events during the check can schedule another.
                TextPanel.this.fFocusCheckScheduled = false;
                if (isDisposed()) {
                    return;
                }

                Control currentControl = null;
                // Focus is only taken from the display when this panel's shell is active;
                // otherwise null turns every indicator off.
                if (getDisplay().getActiveShell() == getShell()) {
                    currentControl = getDisplay().getFocusControl();
                }
                fFocusHandler.focusChanged(currentControl);
            }
        });
    }

    @Override
    protected boolean canHideToolBar() {
        // don't hide the tool bar in the help and info child controls
        return !fAnimatedSashForm.isChildVisible(fHelpGroup)
                && !fAnimatedSashForm.isChildVisible(fParentElementViewParent);
    }

    @Override
    protected void addFullscreenMouseListener(
            MainPanelWithFullscreenSupport.FullscreenMouseListener listener) {
        // Added to all three texts so that fullscreen hover works whichever level is shown.
        for (TextGenerator generator : fGenerators) {
            PagedText control = generator.getControl();
            control.addMouseMoveListener(listener);
            control.addMouseTrackListener(listener);
        }
    }

    @Override
    protected void removeFullscreenMouseListener(
            MainPanelWithFullscreenSupport.FullscreenMouseListener listener) {
        for (TextGenerator generator : fGenerators) {
            PagedText control = generator.getControl();
            control.removeMouseMoveListener(listener);
            control.removeMouseTrackListener(listener);
        }
    }

    @Override
    protected void setFullscreen(boolean fullscreen) {
        // Disposed or missing controls are skipped; the base class switches fullscreen after the
        // backgrounds change.
        for (TextGenerator generator : fGenerators) {
            PagedText control = generator.getControl();
            if (control == null || control.isDisposed()) {
                continue;
            }
            if (fullscreen) {
                control.setNonPageBackground(fNonPageBackgroundColorFS);
            } else {
                control.setNonPageBackground(fNonPageBackgroundColor);
            }
        }
        super.setFullscreen(fullscreen);
    }

    @Override
    public void addToolBarItems(ToolBarManager toolBarManager) {
        // Kept so setGenerator can refresh the toolbar; the formatting actions add their own
        // items.
        fToolBarManager = toolBarManager;
        fToolBarManager.add(fPreviousElementItem);
        fToolBarManager.add(fNextElementItem);
        fToolBarManager.add(new Separator());
        fToolBarManager.add(fZoomMenuDropDown);
        fToolBarManager.add(fShowTitlePageAction);
        fFormattingActions.setToolBarManager(fToolBarManager);
    }

    @Override
    public void toolBarItemsRemoved() {
        // Cleared so nothing updates a toolbar that no longer holds this panel's items.
        fToolBarManager = null;
        fFormattingActions.setToolBarManager(null);
    }

    @Override
    protected void fillToolBarArea(Composite toolBarArea) {
    }

    private void createHelpGroup(Composite parent) {
        fHelpGroup = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        layout.marginBottom = 1;
        fHelpGroup.setLayout(layout);
        fHelpGroup.addPaintListener(new SeparatorPainter());

        // The help text scrolls inside this composite; its background is forced on every child.
        Composite composite = new Composite(fHelpGroup, SWT.V_SCROLL);
        composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        GridLayout compositeLayout = new GridLayout(2, false);
        compositeLayout.marginBottom = 5;
        composite.setLayout(compositeLayout);
        Color bgColor = WidgetFactory.getHelpBackgroundColor();
        composite.setBackground(bgColor);
        composite.setBackgroundMode(SWT.INHERIT_FORCE);
        composite.addPaintListener(new ResizeablePaintListener(composite));

        AnimatedSashForm.SashFormLayoutData layoutData = new AnimatedSashForm.SashFormLayoutData();
        // Hidden at creation; showHelpText later shows it through the animated sash form.
        fHelpGroup.setVisible(false);
        fHelpGroup.setLayoutData(layoutData);

        com.obrivik.ui.swt.custom.StyledText text = new com.obrivik.ui.swt.custom.StyledText(composite, SWT.MULTI | SWT.WRAP
                | SWT.READ_ONLY);
        text.setBackground(bgColor);
        text.setScrollable(composite);
        text.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        CharacterStyle style = new CharacterStyle(
                WidgetFactory.getSystemCharacterStyle());
        style.setBackgroundColor(new com.obrivik.textengine.Color(bgColor
                .getRed(), bgColor.getGreen(), bgColor.getBlue()));
        fHelpTextEditor = new StyledTextEditor(fI18n, new ParagraphStyle(),
                style);
        fHelpTextEditor.setControl(text);
        // Every edit is cancelled, so help text set through setDocument is read-only.
        fHelpTextEditor.addVerifyListener(new TextVerifyListener() {
            @Override
            public void verifyStyledTextAction(TextVerifyEvent event) {
                // cancel all modifications
                event.cancel();
            }
        });

        PanelCustomButton closeButton = new PanelCustomButton(composite,
                SWT.PUSH, PanelButton.IconType.CLOSE);
        ToolTipUtils.setOptionalToolTip(
                fI18n.format(Messages.TEXTS_CLOSE_HELP), closeButton);
        closeButton.setLayoutData(new GridData(SWT.FILL, GridData.END, false, false));
        // Closing help marks the level's one-time info as shown and returns focus to the main text
        // if help had it.
        closeButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                showHelpText(false);
                Composite control = fHelpGroup;
                if (WidgetFactory.containsFocusControl(control)) {
                    focusMainTextArea();
                }
            }
        });

        text.setMargins(20, 0, 20, 0);

        // When no generator is current yet, the one-time info flags stay untouched.
        showHelpText(false);
    }

    private void createParentElementTextGroup(Composite parent) {
        // Shared by both parent views: hiding also moves focus back to the main text if a parent
        // view had it.
        SelectionAdapter parentElementViewCloseAdapter = new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                showParentElementText(false, false);
                if (WidgetFactory.containsFocusControl(fParentElementViewParent)) {
                    focusMainTextArea();
                }
            }
        };

        fParentElementViewParent = new Composite(parent, SWT.NONE);
        fParentElementViewLayout = new StackLayout();
        fParentElementViewParent.setLayout(fParentElementViewLayout);

        // The step view shows step ancestors with expose text settings, the scene view scene
        // ancestors with treatment settings; both share one stack parent so only the top one is
        // visible.
        fStepParentElementView = new ParentElementView(
                fParentElementViewParent, fDocument, fSelectionProvider,
                getPanelView().getMainWindow().getElementManager(),
                fDocument.getExposeTextSettings(), Step.class,
                new SeparatorPainter(), parentElementViewCloseAdapter);
        fSceneParentElementView = new ParentElementView(
                fParentElementViewParent, fDocument, fSelectionProvider,
                getPanelView().getMainWindow().getElementManager(),
                fDocument.getTreatmentTextSettings(), Scene.class,
                new SeparatorPainter(), parentElementViewCloseAdapter);
        // Step view on top by default; setGenerator and updateParentTextArea swap it.
        fParentElementViewLayout.topControl = fStepParentElementView;

        AnimatedSashForm.SashFormLayoutData layoutData = new AnimatedSashForm.SashFormLayoutData();
        fParentElementViewParent.setVisible(false);
        fParentElementViewParent.setLayoutData(layoutData);
    }

    private void createMainTextArea(Composite parent) {
        // When the sash form moves this composite by dy pixels at an unchanged scale, the text's
        // top pixel is moved by the same dy, so the content stays put on screen while a side group
        // slides in or out.
        fTextScrollArea = new Composite(parent, SWT.H_SCROLL | SWT.V_SCROLL | SWT.NO_BACKGROUND) {
            // Scale seen on the previous move; a scale change only records the new scale.
            double fPreviousScale = 1;

            @Override
            public void setLocation(Point p) {
                setLocation(p.x, p.y);
            }

            @Override
            public void setLocation(int x, int y) {
                // Without a current text there is nothing to compensate.
                if (fCurrentGenerator == null || fCurrentGenerator.getControl() == null) {
                    super.setLocation(x, y);
                    return;
                }

                PagedText text = fCurrentGenerator.getControl();

                double scale = text.getScaleY();
                if (scale != fPreviousScale) {
                    fPreviousScale = scale;
                    super.setLocation(x, y);
                    return;
                }

                int topPixel = text.getTopPixel();

                // Example: moving down by 120 with top pixel 500 sets 620; moving up by 120 at top
                // pixel 50 is clamped to 0.
                int dy = y - getBounds().y;
                if (dy == 0) {
                    // top pixel stays unchanged
                    super.setLocation(x, y);
                    return;
                }

                // Redraw is suspended so the scroll and the move show as one change.
                try {
                    setRedraw(false);
                    text.setTopPixel(Math.max(0, topPixel + dy));
                    super.setLocation(x, y);
                } finally {
                    setRedraw(true);
                }

            }
        };
        fTextScrollArea.setLayout(new FillLayout());

        AnimatedSashForm.SashFormLayoutData gfill = new AnimatedSashForm.SashFormLayoutData();
        gfill.mode = AnimatedSashForm.SashFormLayoutData.Mode.FILL;
        fTextScrollArea.setLayoutData(gfill);

        // Sliding container; showControl(index) brings the text with that generator index into
        // view.
        fTextArea = new SlidingComposite(fTextScrollArea, SWT.NO_BACKGROUND);

        final PagedText exposeView = new TextPanelPagedText(fTextArea, fExposeGenerator);
        final PagedText treatmentView = new TextPanelPagedText(fTextArea, fTreatmentGenerator);
        final PagedText scriptView = new TextPanelPagedText(fTextArea, fScriptGenerator);

        // Each shortcut is bound with itself as the action id, so the action filter below gets the
        // keystroke value back.
        final int FIND = SWT.MOD1 | 'f';
        final int FIND_NEXT = SWT.MOD1 | 'g';
        final int FIND_PREVIOUS = SWT.MOD1 | SWT.MOD2 | 'g';
        final int FIND_SELECTION = SWT.MOD1 | 'h';

        final int INSERT_ANNOTATION = SWT.MOD1 | 't';
        final int INSERT_FOOTNOTE = SWT.MOD1 | SWT.MOD3 | 'f';

        final int ACCEPT_CHANGE = SWT.MOD1 | SWT.MOD3 | 'a';
        final int REJECT_CHANGE = SWT.MOD1 | SWT.MOD3 | 'r';
        final int NEXT_CHANGE = SWT.MOD1 | SWT.MOD3 | 'k';
        final int PREV_CHANGE = SWT.MOD1 | SWT.MOD2 | SWT.MOD3 | 'k';

        final int ACCEPT_CHANGE_AND_NEXT = SWT.MOD1 | SWT.MOD2 | SWT.MOD3 | 'a';
        final int REJECT_CHANGE_AND_NEXT = SWT.MOD1 | SWT.MOD2 | SWT.MOD3 | 'r';

        final int MOD_KEY_HACK = SWT.MOD1 | SWT.ARROW_UP;

        // Script style shortcuts are bound only in movie documents, each with and without Shift.
        final int CAST_PLAIN = SWT.MOD1 | '0';
        final int CAST_ACTION = SWT.MOD1 | '2';
        final int CAST_DIALOG_TITLE = SWT.MOD1 | '3';
        final int CAST_PARENTHETICAL = SWT.MOD1 | '4';
        final int CAST_DIALOG = SWT.MOD1 | '5';
        final int CAST_TRANSITION = SWT.MOD1 | '6';
        final int CAST_SHOT = SWT.MOD1 | '7';

        final int[] VANILLA_BINDINGS = new int[] {
                FIND, FIND_NEXT, FIND_PREVIOUS, FIND_SELECTION,
                INSERT_ANNOTATION, INSERT_FOOTNOTE,
                ACCEPT_CHANGE, REJECT_CHANGE, NEXT_CHANGE, PREV_CHANGE, ACCEPT_CHANGE_AND_NEXT, REJECT_CHANGE_AND_NEXT,
                MOD_KEY_HACK
                };

        final int[] SCRIPT_BINDINGS = new int[] {
                CAST_PLAIN, CAST_ACTION, CAST_DIALOG_TITLE, CAST_PARENTHETICAL, CAST_DIALOG, CAST_TRANSITION, CAST_SHOT};

        // Same order as fGenerators; generator i gets view i below.
        final PagedText[] textViews = { exposeView, treatmentView, scriptView };

        for (PagedText text : textViews) {

            // The page area and the space around pages share the darkened color; fullscreen later
            // swaps the latter.
            text.setBackground(fNonPageBackgroundColor);
            text.setNonPageBackground(fNonPageBackgroundColor);

            for (int binding : VANILLA_BINDINGS) {
                text.setKeyBinding(binding, binding);
            }

            if (fDocument.getType() == DocumentType.MOVIE) {
                for (int binding : SCRIPT_BINDINGS) {
                    // with and without shift
                    text.setKeyBinding(binding, binding);
                    text.setKeyBinding(binding | SWT.SHIFT, binding);
                }

            }

            // Returning false cancels the text's own handling. Change shortcuts fall through to
            // the default when the generator has no change manager.
            text.addActionInvocationFilter(new PagedTextActionInvocationFilter() {
                @Override
                public boolean filterActionInvocation(PagedText text, int action) {
                    if (action == FIND) {
                        fFindReplaceGroup.show(null, true);
                        return false; // cancel
                    }
                    // Opens find with the selected text as preset, or with none if fewer than two
                    // characters are selected.
                    if (action == FIND_SELECTION) {
                        fFindReplaceGroup.show(getSearchString(text), true);
                        return false; // cancel
                    }
                    if (action == INSERT_ANNOTATION) {
                        fCurrentGenerator.insertAnnotation();
                        return false; // cancel
                    }
                    if (action == INSERT_FOOTNOTE) {
                        fCurrentGenerator.insertFootnote();
                        return false; // cancel
                    }
                    // Uses the find group's term if it is open, otherwise the selection; without
                    // either, nothing happens but the key is still consumed.
                    if (action == FIND_PREVIOUS || action == FIND_NEXT) {
                        String string;
                        if (fFindReplaceGroup.isVisible()) {
                            string = fFindReplaceGroup.getSearchString();
                        } else {
                            string = getSearchString(text);
                        }

                        if (string != null) {
                            fFindReplaceGroup.show(string, false);

                            if (action == FIND_PREVIOUS) {
                                fFindReplaceGroup.findPrevious();
                            } else {
                                fFindReplaceGroup.findNext();
                            }
                        }

                        return false; // cancel
                    }

                    if (action == ACCEPT_CHANGE) {
                        ChangeManager changeManager = fCurrentGenerator.getChangeManager();
                        if (changeManager != null) {
                            changeManager.getAcceptChangeAction().run();
                            return false; // cancel
                        }
                    }

                    if (action == REJECT_CHANGE) {
                        ChangeManager changeManager = fCurrentGenerator.getChangeManager();
                        if (changeManager != null) {
                            changeManager.getRejectChangeAction().run();
                            return false; // cancel
                        }
                    }

                    if (action == NEXT_CHANGE) {
                        ChangeManager changeManager = fCurrentGenerator.getChangeManager();
                        if (changeManager != null) {
                            changeManager.getNextChangeAction().run();
                            return false; // cancel
                        }
                    }

                    if (action == PREV_CHANGE) {
                        ChangeManager changeManager = fCurrentGenerator.getChangeManager();
                        if (changeManager != null) {
                            changeManager.getPreviousChangeAction().run();
                            return false; // cancel
                        }
                    }

                    if (action == ACCEPT_CHANGE_AND_NEXT) {
                        ChangeManager changeManager = fCurrentGenerator.getChangeManager();
                        if (changeManager != null) {
                            changeManager.getAcceptChangeAndNextAction().run();
                            return false; // cancel
                        }
                    }

                    if (action == REJECT_CHANGE_AND_NEXT) {
                        ChangeManager changeManager = fCurrentGenerator.getChangeManager();
                        if (changeManager != null) {
                            changeManager.getRejectChangeAndNextAction().run();
                            return false; // cancel
                        }
                    }

                    // Levels without script styles let the text handle the remaining shortcuts.
                    if (!fCurrentGenerator.supportsScriptStyles()) {
                        return true; // let the text handle the action
                    }

                    ParagraphStyle style = null;
                    if (action == CAST_PLAIN) {
                        style = fFormattingActions.getGeneralStyle();
                    } else if (action == CAST_ACTION) {
                        style = fFormattingActions.getActionStyle();
                    } else if (action == CAST_DIALOG_TITLE) {
                        style = fFormattingActions.getDialogNameStyle();
                    } else if (action == CAST_DIALOG) {
                        style = fFormattingActions.getDialogStyle();
                    } else if (action == CAST_PARENTHETICAL) {
                        style = fFormattingActions.getParentheticalStyle();
                    } else if (action == CAST_TRANSITION) {
                        style = fFormattingActions.getTransitionStyle();
                    } else if (action == CAST_SHOT) {
                        style = fFormattingActions.getShotStyle();
                    }

                    // A matched style starts a new paragraph in that style; unmatched keys pass
                    // through.
                    if (style != null) {
                        fCurrentGenerator.insertNewParagraph(style);
                        return false; // cancel
                    }

                    return true; // do not cancel
                }

                private String getSearchString(PagedText text) {
                    Point selection = text.getSelection();

                    // Example: selection (10, 15) returns text from 10 to 14, a selection of
                    // exactly one character returns null.
                    if (selection.y > selection.x + 1) {
                        // we have a text selection, use that
                        return text.getText(selection.x, selection.y - 1);
                    }

                    return null;
                }
            });
        }

        // One decorations object per view; it paints frames and hints and is the generator's focus
        // indicator.
        final PagedTextDecorations[] framePainters = new PagedTextDecorations[textViews.length];

        for (int i = 0; i < fGenerators.size(); i++) {
            TextGenerator generator = fGenerators.get(i);
            generator.setControl(textViews[i]);
            framePainters[i] = new PagedTextDecorations(generator, textViews[i]);
            generator.setFocusIndicator(framePainters[i]);

            // Each text gets the key listener that leaves maximized mode.
            addExitMaximizedKeyListener(textViews[i]);
        }

        // Runs during the slide: decorations of every view show focus while the slide is below 100
        // percent, after that only the focused view's, and only if one has focus.
        fTextArea.setListener(new SlidingComposite.SlidingCompositeListener() {
            @Override
            public void controlsAboutToMove(int pos, int step, int percent) {
                PagedText focusControl = null;
                for (int i = 0; i < textViews.length; i++) {
                    if (textViews[i].isFocusControl()) {
                        focusControl = textViews[i];
                        break;
                    }
                }

                // Only visible views take up a slot, so hidden levels don't shift the others.
                int counter = 0;
                for (int i = 0; i < framePainters.length; i++) {
                    PagedTextDecorations decorations = framePainters[i];
                    decorations.setFocusIndication(
                            (focusControl != null) && (percent < 100 || (textViews[i] == focusControl)));

                    // Example: pos 50, step 800, the third visible view gets offset -50 - 2*800 =
                    // -1650.
                    decorations.setDrawingOffset(-pos - (step * counter), 0);
                    if (textViews[i].getVisible()) {
                        ++counter;
                    }
                }
            }
        });

        // Fill the texts asynchronously, showing a wait cursor meanwhile.
        getDisplay().asyncExec(new Runnable() {

            @Override
            public void run() {
                // The panel may be disposed before the queued fill runs.
                if (isDisposed()) {
                    return;
                }

                try {

                    // The wait cursor is shown and flushed before the possibly long fill.
                    getShell().setCursor(getDisplay().getSystemCursor(SWT.CURSOR_WAIT));
                    getShell().update();

                    Plot plot = fPlotProvider.getCurrentPlot();

                    fStepParentElementView.setPlot(plot);
                    fSceneParentElementView.setPlot(plot);

                    for (TextGenerator generator : fGenerators) {
                        try {
                            // Redraw is suspended per text while it is scaled, scoped, generated
                            // and filled.
                            generator.getControl().setRedraw(false);
                            setTextScale(generator.getControl(), fTextScale, fTextScaleMin, fTextScaleMax);

                            // Clear the text background while the text loads.
                            generator.getControl().setBackground(null);
                            // Each generator gets the current plot and the effective scope before
                            // its first fill.
                            generator.setPlot(plot, getEffectiveTextScope());
                            fillText(generator);
                        } finally {
                            generator.getControl().setRedraw(true);
                        }
                    }

                    update();

                    // Set before syncSelection, so elementSelected records the selection.
                    fGeneratorsFilled = true;
                    syncSelection();

                    getPanelView().getMainWindow().updateEditActions();
                } finally {
                    // Also set when an exception occurs, so later plot changes and selections are
                    // not blocked.
                    fGeneratorsFilled = true; // even in error case
                    getShell().setCursor(null);
                }
            }
        });

    }

    private void createAnnotationGroup(Composite parent) {
        // Hiding the group moves focus back to the main text if it was inside the group.
        final SelectionAdapter hideAction = new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                showAnnotationGroup(false, false);

                if (WidgetFactory.containsFocusControl(fAnnotationGroup)) {
                    focusMainTextArea();
                }
            }
        };

        fAnnotationGroup = new AnnotationGroup(parent,
                this,
                fDocument,
                fFormattingActions.getInsertAnnotationAction(),
                fAnnotationColorManager,
                fAnnotationListWidth,
                new SeparatorPainter(SeparatorPainter.Side.TOP),
                hideAction);

        // Restores the sort mode loaded from global settings.
        fAnnotationGroup.setSorter(fAnnotationSortModeIndex);

        AnimatedSashForm.SashFormLayoutData layoutData = new AnimatedSashForm.SashFormLayoutData(
                AnimatedSashForm.SashFormLayoutData.Animation.SLIDE_UP);

        // Hidden at creation; setTextObjectAtCaret and the toggle action show it.
        fAnnotationGroup.setVisible(false);

        fAnnotationGroup.setLayoutData(layoutData);
    }

    private void createFootnoteGroup(Composite parent) {
        // Like the annotation group: hiding returns focus to the main text when needed.
        final SelectionAdapter hideAction = new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                showFootnoteGroup(false, false);

                if (WidgetFactory.containsFocusControl(fFootnoteGroup)) {
                    focusMainTextArea();
                }
            }
        };

        fFootnoteGroup = new FootnoteGroup(parent,
                this,
                fDocument,
                fFormattingActions.getInsertFootnoteAction(),
                fFootnoteListWidth,
                new SeparatorPainter(SeparatorPainter.Side.TOP),
                hideAction);

        fFootnoteGroup.setSorter(fFootnoteSortModeIndex);

        AnimatedSashForm.SashFormLayoutData layoutData = new AnimatedSashForm.SashFormLayoutData(
                AnimatedSashForm.SashFormLayoutData.Animation.SLIDE_UP);

        fFootnoteGroup.setVisible(false);

        fFootnoteGroup.setLayoutData(layoutData);
    }

    private void createChangesRow(Composite parent) {
        fChangesRow = new ChangesRow(fI18n) {
            // Skips when nothing changes; height -1 lets the sash form size the row, and font-size
            // actions are re-checked after the slide.
            @Override
            protected void setRowVisible(boolean visible) {
                Composite rowComposite = fChangesRow.getComposite();
                if (rowComposite.getVisible() == visible) {
                    return;
                }

                fAnimatedSashForm.setChildVisible(rowComposite, visible, -1);

                updateTextZoomIconsDelayed();
            }
        };

        Composite rowComposite = fChangesRow.createInterface(parent);

        // The separator is drawn on the side that faces the text.
        if (fShowChangesRowOnTop) {
            rowComposite.addPaintListener(new SeparatorPainter(SeparatorPainter.Side.BOTTOM));
        } else {
            rowComposite.addPaintListener(new SeparatorPainter(SeparatorPainter.Side.TOP));
        }

        AnimatedSashForm.SashFormLayoutData data = new AnimatedSashForm.SashFormLayoutData();
        data.mode = AnimatedSashForm.SashFormLayoutData.Mode.FIXED;

        if (fShowChangesRowOnTop) {
            data.animation = AnimatedSashForm.SashFormLayoutData.Animation.SLIDE_DOWN;
        } else {
            data.animation = AnimatedSashForm.SashFormLayoutData.Animation.SLIDE_UP;
        }

        rowComposite.setLayoutData(data);

        // Binds the row to the current generator's change manager, if one is set.
        updateChangesRowManager();

    }

    private void createFindGroup(Composite parent) {
        fFindReplaceGroup = new TextPanelFindGroup(parent, fI18n);

        AnimatedSashForm.SashFormLayoutData data = new AnimatedSashForm.SashFormLayoutData();
        data.mode = AnimatedSashForm.SashFormLayoutData.Mode.FIXED;
        data.animation = AnimatedSashForm.SashFormLayoutData.Animation.SLIDE_UP;
        fFindReplaceGroup.setLayoutData(data);

        // Registered hidden with its preferred height so the first show animates to that size.
        int height = fFindReplaceGroup.computeSize(-1, -1).y;
        fAnimatedSashForm.setChildVisible(fFindReplaceGroup, false, height);
    }

    @Override
    public void createTitleItems(final PanelTitleView titleView) {
        // Rebuilt from scratch; only enabled levels get a title item, and each marks itself active
        // if its generator is current.
        fTitleItems.clear();
        if (fExposeGenerator.isEnabled()) {
            fTitleItems.add(new TextLevelTitleItem(titleView,
                    fExposeGenerator,
                    fI18n.format(Messages.TEXTS_EXPOSE),
                    fI18n.format(Messages.TEXTS_SWITCH_TO_EXPOSE),
                    fI18n.format(Messages.TEXTS_EXPOSE_IS_ACTIVE)));
        }

        if (fTreatmentGenerator.isEnabled()) {
            fTitleItems.add(new TextLevelTitleItem(titleView,
                    fTreatmentGenerator,
                    fI18n.format(Messages.TEXTS_TREATMENT),
                    fI18n.format(Messages.TEXTS_SWITCH_TO_TREATMENT),
                    fI18n.format(Messages.TEXTS_TREATMENT_IS_ACTIVE)));
        }

        if (fScriptGenerator.isEnabled()) {
            fTitleItems.add(new TextLevelTitleItem(titleView,
                    fScriptGenerator,
                    fI18n.format(Messages.TEXTS_SCRIPT),
                    fI18n.format(Messages.TEXTS_SWITCH_TO_SCRIPT),
                    fI18n.format(Messages.TEXTS_SCRIPT_IS_ACTIVE)));
        }

        for (PanelTitleViewItem item : fTitleItems) {
            titleView.addCenterTitleItem(item);
        }
    }

	@Override
    public boolean setFocus() {
		// Focus goes to the last focused control of this panel, otherwise to the current text. No
		// focus change happens when focus already lies in the panel.
		if (fCurrentGenerator == null)
			return false;

		if (fPanelView.containsFocusControl())
			return true;

		Control ctrl = fFocusHandler.getLastFocusControl();
		if (ctrl == null)
			ctrl = fCurrentGenerator.getControl();
		if (ctrl == null)
			return false;

		if (ctrl.isFocusControl())
			return true;

		// Without a local selection, the selection provider's element is adopted first with no
		// flags.
		if (fLocalSelectedElement == null && fCurrentGenerator != null)
			syncSelection(0);
		// Pushes this panel's element to the provider so other panels follow.
		if (fLocalSelectedElement != null && fLocalSelectedElement != fSelectionProvider.getSelectedElement())
			fSelectionProvider.selectElement(fLocalSelectedElement, 0);

		boolean res = ctrl.setFocus();
		// After a successful focus, the annotation or footnote under the caret is re-evaluated.
		if (res)
			fCurrentGenerator.updateTextObjectAtCaretOffset(fCurrentGenerator.getControl().getCaretOffset());
		return res;
	}

	/**
	 * Used for both per-panel and global settings with the same keys.
	 */
	private void storeLayoutSettings(Settings settings) {
		settings.putInt("help area height", fHelpAreaHeight);
		settings.putInt("parent element area height", fParentElementAreaHeight);
		settings.putInt("annotation area height", fAnnotationAreaHeight);
		settings.putInt("annotation list width", fAnnotationListWidth);
		settings.putInt("footnote area height", fFootnoteAreaHeight);
		settings.putInt("footnote list width", fFootnoteListWidth);
	}

	private void restoreLayoutSettings(Settings settings) {
		fHelpAreaHeight = settings.getInt("help area height", fHelpAreaHeight);
		fParentElementAreaHeight = settings.getInt("parent element area height", fParentElementAreaHeight);
		fAnnotationAreaHeight = settings.getInt("annotation area height", fAnnotationAreaHeight);
		fAnnotationListWidth = settings.getInt("annotation list width", fAnnotationListWidth);
		fFootnoteAreaHeight = settings.getInt("footnote area height", fFootnoteAreaHeight);
		fFootnoteListWidth = settings.getInt("footnote list width", fFootnoteListWidth);
	}

	@Override
	public void storeSettings(Settings settings) {
		super.storeSettings(settings);
		// Index of the current level, -1 if none.
		settings.putInt("text_level", fGenerators.indexOf(fCurrentGenerator));
		settings.putBoolean("parent element area showing", fShowParentTextAction.isChecked());
		settings.putBoolean("annotation area showing", fShowAnnotationGroupAction.isChecked());

		settings.putDouble("text scale", fTextScale);

		for (int i = 0; i < fGenerators.size(); i++) {
			TextGenerator generator = fGenerators.get(i);
			TextSelection selection = generator.getEditor().getSelection();
			ScriptElement e = generator.getFocusElement();
			if (e != null) {
				// Element ID plus caret offset inside its part; example: caret 1240 in a part at
				// 1200 stores 40. Restoring this way survives text shifting before the element.
				settings.put("focus element " + i, e.getID().toString());
				ElementTextPart part = generator.getPart(generator.findPart(e));
				if (part != null)
					settings.putInt("in element caret offset " + i, selection.getCaret() - part.getOffset());
				else
					sLogger.warn("unable to store in element caret offset for " + generator.getClass().getSimpleName());
			}
			else
				sLogger.trace("unable to store focus element for " + generator.getClass().getSimpleName());

			// Absolute caret, anchor and top pixel are stored too; restoreSettings needs all
			// three.
			settings.putInt("caret offset " + i, selection.getCaret());
			settings.putInt("caret anchor " + i, selection.getAnchor());
			PagedText control = generator.getControl();
			if (control != null && !control.isDisposed()) {
				settings.putInt("top pixel " + i, control.getTopPixel());
			}

		}
		storeLayoutSettings(settings);

		storeGlobalSettings();
	}

	@Override
	public void restoreSettings(Settings settings) {
		super.restoreSettings(settings);

		// An index outside 0..2 leaves the level unchanged.
		int i = settings.getInt("text_level", fGenerators.indexOf(fCurrentGenerator));
		if (i >= 0 && i < fGenerators.size())
			setGenerator(fGenerators.get(i));
		restoreGlobalSettings();

		showParentElementText(settings.getBoolean("parent element area showing", fShowParentTextAction.isChecked()), false);
		showAnnotationGroup(settings.getBoolean("annotation area showing", fShowAnnotationGroupAction.isChecked()), false);

		fTextScale = settings.getDouble("text scale", fTextScale);
		// Only the two fit modes survive; any stored positive scale becomes -1, fit page width.
		if (fTextScale != -1 && fTextScale != -2)
			fTextScale = -1;
		updateZoomActions();

		for (i = 0; i < fGenerators.size(); i++) {
			TextGenerator.InitialViewState initialViewState = new TextGenerator.InitialViewState();
			initialViewState.caretOffset = settings.getInt("caret offset " + i, -1);
			initialViewState.caretAnchor = settings.getInt("caret anchor " + i, -1);

			initialViewState.topPixel = settings.getInt("top pixel " + i, -1);

			// Missing values leave that generator's view state alone.
			if (initialViewState.caretOffset < 0 || initialViewState.caretAnchor < 0
					|| initialViewState.topPixel < 0) {
				sLogger.warn("caret/anchor/top-pixel not stored in settings");
				continue;
			}

			ScriptElement element = null;
			int inElementCaretOffset = 0;
			// A missing or malformed ID string throws and leaves element null; the exception is
			// ignored.
			try {
				inElementCaretOffset = settings.getInt("in element caret offset " + i, 0);
				String elementString = settings.get("focus element " + i, "");
				UUID elementID = UUID.fromString(elementString);
				element = fDocument.findElement(elementID);
			} catch (Exception e) {
			}

			TextGenerator generator = fGenerators.get(i);
			generator.setInitialViewState(initialViewState);
			// An in-element offset of 0 is treated as not stored.
			if (element != null && inElementCaretOffset > 0)
				generator.setInElementCaretOffset(element, inElementCaretOffset);
			else
				sLogger.trace("failed to restore in element caret offset for "
						+ generator.getClass().getSimpleName());
		}
	}

	private void storeGlobalSettings() {
		DefaultSettings settings = ObriVik.getGlobalSettings();

		// the minimum text scale is not stored
		settings.putDouble("text scale max", fTextScaleMax);
		storeLayoutSettings(settings);
		settings.putBoolean("show active element frame", fShowActiveElementFrame);
		settings.putBoolean("label active element frame", fLabelActiveElementFrame);
		if (fDocument.getType() == DocumentType.MOVIE) {
			settings.putBoolean("show scene heading indication", fShowSceneHeadingIndication);
			settings.putBoolean("show script styles as icons", fFormattingActions.getShowScriptStylesAsIcons());
		}
		settings.putInt("annotation sorter index", fAnnotationSortModeIndex);

	}

	private void restoreGlobalSettings() {
		DefaultSettings settings = ObriVik.getGlobalSettings();

		// The maximum is loaded before updateZoomActions so its check is right; null checks allow
		// calls before actions exist.
		fTextScaleMax = settings.getDouble("text scale max", fTextScaleMax);
		updateZoomActions();
		restoreLayoutSettings(settings);
		fShowActiveElementFrame = settings.getBoolean("show active element frame", fShowActiveElementFrame);
		if (fShowActiveElementFrameAction != null)
			fShowActiveElementFrameAction.setChecked(fShowActiveElementFrame);
		fLabelActiveElementFrame = settings.getBoolean("label active element frame", fLabelActiveElementFrame);
		if (fLabelActiveElementFrameAction != null) {
			fLabelActiveElementFrameAction.setEnabled(fShowActiveElementFrame);
			fLabelActiveElementFrameAction.setChecked(fShowActiveElementFrame && fLabelActiveElementFrame);
		}
		if (fDocument.getType() == DocumentType.MOVIE) {
			fShowSceneHeadingIndication = settings.getBoolean("show scene heading indication", fShowSceneHeadingIndication);
			if (fShowSceneHeadingIndicationAction != null)
				fShowSceneHeadingIndicationAction.setChecked(fShowSceneHeadingIndication);

			fFormattingActions.setShowScriptStylesAsIcons(settings.getBoolean("show script styles as icons",
					fFormattingActions.getShowScriptStylesAsIcons()));
			if (fShowScriptStylesAsIconsAction != null)
				fShowScriptStylesAsIconsAction.setChecked(fFormattingActions.getShowScriptStylesAsIcons());
		}
		fAnnotationSortModeIndex = settings.getInt("annotation sorter index", fAnnotationSortModeIndex);

	}

	private void setTextScaleMin(double scale) {
		// Keeps min at most max by raising max. Example: max 1.0, new min 1.5 gives max 1.5. The
		// current scale is reapplied with the new bounds.
		fTextScaleMin = scale;
		if (fTextScaleMax < scale)
			fTextScaleMax = scale;
		setTextScale(fTextScale);
	}

	private void setTextScaleMax(double scale) {
		// Symmetric to setTextScaleMin: min drops to the new max if needed.
		fTextScaleMax = scale;
		if (fTextScaleMin > scale)
			fTextScaleMin = scale;
		setTextScale(fTextScale);
	}

	/**
	 * Set the text scale.
	 *
	 * @param scale
	 *            The scale. A value of -1 indicates the "fit to page width" mode,
	 *            -2 the "fit to page contents width" mode.
	 */
	private void setTextScale(double scale) {
		// Applied to every text, including hidden ones, so switching levels keeps the same zoom.
		for (TextGenerator generator : fGenerators)
			setTextScale(generator.getControl(), scale, fTextScaleMin, fTextScaleMax);
		fTextScale = scale;
		updateZoomActions();
	}

	private void updateZoomActions() {
		// Exact comparison, so at most one entry per list is checked.
		for (ZoomAction action : fZoomActions)
			action.setChecked(action.fScale == fTextScale);
		for (ZoomAction action : fMinZoomActions)
			action.setChecked(action.fScale == fTextScaleMin);
		for (ZoomAction action : fMaxZoomActions)
			action.setChecked(action.fScale == fTextScaleMax);
	}

	private void setTextScale(PagedText ctrl, double scale, double minScale, double maxScale) {
		// The fit modes use the min and max bounds; a fixed scale sets both axes and ignores them.
		if (scale == -1) {
			ctrl.setResizeMode(PagedText.ResizeMode.FIT_PAGE_WIDTH);
			ctrl.setMinScale(minScale);
			ctrl.setMaxScale(maxScale);
		}
		else if (scale == -2) {
			ctrl.setResizeMode(PagedText.ResizeMode.FIT_PAGE_CONTENTS_WIDTH);
			ctrl.setMinScale(minScale);
			ctrl.setMaxScale(maxScale);
		}
		else {
			ctrl.setResizeMode(PagedText.ResizeMode.NONE);
			ctrl.setScale(scale, scale);
		}
	}

	@Override
	public void fillChangesMenu(ContributionManager menu) {
		menu.add(fTrackAndShowChangesAction);
		menu.add(fTrackChangesAction);
		menu.add(fShowChangesAction);
		menu.add(new Separator());
		menu.add(fRevisionsMenuManager);
	}

	@Override
	public boolean canPerformAction(MainPanel.ActionID actionID, Clipboard clipboard) {
		// Before the widgets exist no action is possible.
		if (fTextArea == null)
			return false;

		// Clipboard actions mirror the current editor's enablement; FIND is always possible.
		switch (actionID) {
			case CUT :
				return fCurrentGenerator.getEditor().getAction(TextEditor.ActionID.CUT).isEnabled();
			case COPY :
				return fCurrentGenerator.getEditor().getAction(TextEditor.ActionID.COPY).isEnabled();
			case PASTE :
				return fCurrentGenerator.getEditor().getAction(TextEditor.ActionID.PASTE).isEnabled();
			case SELECT_ALL :
				return fCurrentGenerator.getEditor().getAction(TextEditor.ActionID.SELECT_ALL).isEnabled();
			case FIND :
				return true;
		}

		// Any other ID falls back to the enablement of CUT.
		return fCurrentGenerator.getEditor().getAction(TextEditor.ActionID.CUT).isEnabled();
	}

	@Override
	public void performAction(MainPanel.ActionID actionID, Clipboard clipboard) {
		if (fTextArea == null)
			return;

		switch (actionID) {
			case CUT :
				fCurrentGenerator.getEditor().cut();
				break;
			case COPY :
				fCurrentGenerator.getEditor().copy();
				break;
			case PASTE :
				fCurrentGenerator.getEditor().paste();
				break;
			case SELECT_ALL :
				fCurrentGenerator.getEditor().selectAll();
				break;
			case FIND :
				fFindReplaceGroup.show(null, true);
				break;
		}
	}

	@Override
	public Action getInsertStepAction() {
		// With a current generator, insertion happens at its caret; otherwise the base class
		// decides.
		if (fCurrentGenerator != null)
			return fCurrentGenerator.getInsertStepAction();
		return super.getInsertStepAction();
	}

	@Override
	public Action getInsertSceneAction() {
		if (fCurrentGenerator != null)
			return fCurrentGenerator.getInsertSceneAction();
		return super.getInsertSceneAction();
	}

	@Override
	public Action getInsertFrameAction() {
		if (fCurrentGenerator != null)
			return fCurrentGenerator.getInsertFrameAction();
		return super.getInsertFrameAction();
	}

	@Override
	public Action getInsertElementAction() {
		if (fCurrentGenerator != null)
			return fCurrentGenerator.getInsertNewElementAction();
		return super.getInsertElementAction();
	}

	@Override
	public String getInsertStepActionNameExtension() {
		// The "at cursor" suffix is added only when the generator provides the action.
		if (getInsertStepAction() != null) {
			return fI18n.format(Messages.TEXTS_AT_CURSOR_POSITION);
		}
		return super.getInsertStepActionNameExtension();
	}

	@Override
	public String getInsertSceneActionNameExtension() {
		if (getInsertSceneAction() != null) {
			return fI18n.format(Messages.TEXTS_AT_CURSOR_POSITION);
		}
		return super.getInsertSceneActionNameExtension();
	}

	@Override
	public String getInsertFrameActionNameExtension() {
		if (getInsertFrameAction() != null) {
			return fI18n.format(Messages.TEXTS_AT_CURSOR_POSITION);
		}
		return super.getInsertFrameActionNameExtension();
	}

	@Override
	public String getInsertElementActionNameExtension() {
		if (getInsertElementAction() != null) {
			return fI18n.format(Messages.TEXTS_AT_CURSOR_POSITION);
		}
		return super.getInsertElementActionNameExtension();
	}

	@Override
	public void addInsertManuallyActions(ContributionManager manager) {
		manager.add(fInsertImageAction);
		manager.add(fInsertAnnotationAction);
		manager.add(this.fInsertFootnoteAction);
		MenuManager manualBreakSubmenu = new MenuManager(fI18n.format(Messages.ELEMENT_MANAGEMENT_ACTIONS_ADD_MANUALLY));
		manualBreakSubmenu.add(fInsertLineBreakAction);
		manualBreakSubmenu.add(fInsertPageBreakAction);
		manager.add(manualBreakSubmenu);
	}

	/*
	 * @see MainPanel#getLeftStatusMessage()
	 */
	@Override
    protected String getLeftStatusMessage() {
		// Empty while no live text exists or the caret lies outside every part.
		if (fCurrentGenerator == null || fCurrentGenerator.getControl() == null
				|| fCurrentGenerator.getControl().isDisposed())
			return ""; //$NON-NLS-1$

		int offset = fCurrentGenerator.getControl().getCaretOffset();

		int partIndex = fCurrentGenerator.findPart(offset);
		if (partIndex < 0)
			return ""; //$NON-NLS-1$

		ElementTextPart part = fCurrentGenerator.getPart(partIndex);
		// A part owned by the document itself is the title page.
		if (part.fElement instanceof ScriptDocument)
			return fI18n.format(Messages.TEXTS_TITLE_PAGE);

		StringBuilder result = new StringBuilder();
		result.append(fI18n.format(Messages.TEXTS_LEFT_STATUS_MESSAGE_FORMAT).replace("%Element%",
				part.fElement.getEnumerationLabel()));

		// For non-step elements with the expose enabled, the step ancestor's label is prefixed;
		// example: a frame in a scene of step 4 shows "4 / " before its formatted label.
		if (!(part.fElement instanceof Step) && fExposeGenerator.isEnabled()) {
			ScriptElement element = part.fElement.getParent();
			if (element instanceof Scene)
				element = element.getParent();
			while (element != null) {
				if (element instanceof Step) {
					result.insert(0, " / ");
					result.insert(0, element.getEnumerationLabel());
					break;
				}
				element = element.getParent();
			}
		}

		return result.toString();
	}

	/*
	 * @see MainPanel#getRightStatusMessage()
	 */
	@Override
    protected String getRightStatusMessage() {
		if (fCurrentGenerator == null)
			return ""; //$NON-NLS-1$

		return fI18n.format(Messages.TEXTS_PAGE_POSITION).replace("%Page%", fCurrentGenerator.getPageIndex())
				.replace("%PageCount%", fCurrentGenerator.getPageCount());
	}

	/**
	 * Coalesces caret moves into one status update 250 ms after the last.
	 */
	final DelayedRunnable fStatusViewUpdater = new DelayedRunnable(250) {

		@Override
		protected void execute() {
			if (TextPanel.this.isDisposed())
				return;
			TextPanel.this.updateStatusView(true, true);
		}
	};

	public final void caretMoved() {
		fStatusViewUpdater.schedule();
	}

	/**
	 * Refreshes find buttons 250 ms after selection changes, only while the group is visible.
	 */
	final DelayedRunnable fFindReplaceGroupUpdater = new DelayedRunnable(250) {

		@Override
		public void execute() {
			if (fFindReplaceGroup.isDisposed())
				return;
			if (fFindReplaceGroup.getVisible())
				fFindReplaceGroup.updateButtons();
		}
	};

	public final void textSelectionChanged() {
		fFindReplaceGroupUpdater.schedule();
	}
	
	public final void updateFormattingActions(ParagraphStyle style, ElementTextPart part) {
		fFormattingActions.updateActions(style, part);
	}

	private boolean canInsertAnnotation() {
		// Annotations can only be inserted while the current text has focus and the caret is not
		// on an annotation or footnote, which the decorations mark with a non-null active-object
		// color.
		if (fCurrentGenerator == null || fCurrentGenerator.getControl() == null
				|| fCurrentGenerator.getControl().isDisposed())
			return false;

		if (!fCurrentGenerator.getControl().isFocusControl()) {
            return false;
        }

		KeyboardFocusIndicator frame = fCurrentGenerator.getFocusIndicator();
		if (frame instanceof PagedTextDecorations)
			return ((PagedTextDecorations) frame).fActiveObjectColor == null;
		return false;
	}

	public final void setTextObjectAtCaret(TextObject text, boolean setFocus, int caretOffset) {
		AnnotationTextObject annotation = null;
		Footnote footnote = null;
		if (text instanceof AnnotationTextObject) annotation = (AnnotationTextObject) text;
		else if (text instanceof Footnote) footnote = (Footnote) text;

		// No nested annotations: the insert action is off while the caret is on one.
		fFormattingActions.getInsertAnnotationAction().setEnabled(annotation == null);

		// With the group pinned open, only its content follows the caret. Otherwise it opens when
		// keyboard focus is indicated and closes when the caret leaves an annotation;
		// recursiveAction true leaves the toggle unchecked.
		if (fShowAnnotationGroupAction.isChecked()) {
			if (annotation != null) fAnnotationGroup.setAnnotation(annotation);
		}
		else {
			if (annotation != null) {
				fAnnotationGroup.setAnnotation(annotation);
				if (fPanelView.isIndicatingKeyboardFocus()) showAnnotationGroup(true, true);
			}
			else {
				showAnnotationGroup(false, true);
			}
		}
		if (annotation != null && setFocus) {
			// Focus moves to the annotation editor after 250 ms so the caret event finishes first.
			getDisplay().timerExec(250, new Runnable() {
				@Override
				public void run() {
					if (isDisposed()) return;
					fAnnotationGroup.getStyledText().forceFocus();
				}
			});
		}

		// Same rules for footnotes as for annotations above.
		if (fShowFootnoteGroupAction.isChecked()) {
			if (footnote != null) fFootnoteGroup.setFootnote(footnote);
		}
		else {
			if (footnote != null) {
				fFootnoteGroup.setFootnote(footnote);
				if (fPanelView.isIndicatingKeyboardFocus()) showFootnoteGroup(true, true);
			}
			else {
				showFootnoteGroup(false, true);
			}
		}
		if (footnote != null && setFocus) {
			getDisplay().timerExec(250, new Runnable() {
				@Override
				public void run() {
					if (isDisposed()) return;
					fFootnoteGroup.getStyledText().forceFocus();
				}
			});
		}

		// set text object at caret
		if (fCurrentGenerator != null) {
			KeyboardFocusIndicator indicator = fCurrentGenerator.getFocusIndicator();
			if (indicator instanceof PagedTextDecorations) {
				// -1 and null clear the margin marker; annotations use their fill color, footnotes
				// a fixed gray.
				int marginControl = -1;
				RGB marginFillColor = null;
				if (annotation != null) {
					marginControl = caretOffset;
					marginFillColor = fAnnotationColorManager.getFillColorForAnnotation(annotation);
				}
				else if (footnote != null) {
					marginControl = caretOffset;
					marginFillColor = new RGB(180, 180, 180);
				}
				((PagedTextDecorations) indicator).setActiveObjectInfo(marginControl, marginFillColor);
			}
		}
	}

	public final AnnotationColorManager getAnnotationColorManager() {
		return fAnnotationColorManager;
	}

	public final void updateTextObjectLists(boolean retainSelection) {
		if (isDisposed()) return;
		// Lists are rebuilt from the current text's objects; without a generator, both groups get
		// empty lists.
		ArrayList<AnnotationTextObject> annotations = new ArrayList<AnnotationTextObject>();
		ArrayList<Footnote> footnotes = new ArrayList<Footnote>();
		TextSettings textSettings = null;
		FootnoteNumbers footnoteNumbers = null;
		if (fCurrentGenerator != null) {
			final TextObjectList textObjects = fCurrentGenerator.getDocument().getTextObjects();
			for (int i=0, n=textObjects.countObjects(); i<n; ++i) {
				TextObject o = textObjects.objectAt(i);
				if (o instanceof AnnotationTextObject) annotations.add((AnnotationTextObject) o);
				else if (o instanceof Footnote) footnotes.add((Footnote) o);
			}
			textSettings = fCurrentGenerator.getTextSettings();
			footnoteNumbers = fCurrentGenerator.getFootnoteNumbers();
			// Footnote numbers are updated before the footnote group reads them.
			footnoteNumbers.setFootnotes(footnotes);
		}
		fAnnotationGroup.setAnnotations(annotations, retainSelection);
		fFootnoteGroup.setFootnotes(footnotes, retainSelection, textSettings, footnoteNumbers);
	}

	public final void focusTextObject(TextObject textObject) {
		if (fCurrentGenerator == null) return;

		final TextObjectList list = fCurrentGenerator.getDocument().getTextObjects();
		// Search by identity; the first match selects its element, unless it is the title page,
		// then scrolls and opens the matching group.
		for (int i=0, n=list.countObjects(); i<n; ++i) {
			TextObject objectAtI = list.objectAt(i);
			if (objectAtI == textObject) {
				int objectOffset = list.offsetAt(i);
				int part = fCurrentGenerator.findPart(objectOffset);
				ElementTextPart elementPart = fCurrentGenerator.getPart(part);
				if (elementPart != null && !(elementPart.fElement instanceof ScriptDocument)) {
					fSelectionProvider.selectElement(elementPart.fElement, 0);
				}

				fCurrentGenerator.scrollOffsetIntoView(objectOffset, true, false, true);

				if (objectAtI instanceof AnnotationTextObject) showAnnotationGroup(true, false);
				else if (objectAtI instanceof Footnote) showFootnoteGroup(true, false);
				break;
			}
		}
	}

	public final void deleteTextObject(TextObject textObject) {
		if (fCurrentGenerator == null) return;

		// The object occupies one character at its offset. The undo label depends on the object
		// type, even if it was not found.
		String undoText;
		try {
			fDocument.startCompoundEdit();
			Document document = fCurrentGenerator.getDocument();
			final TextObjectList list = document.getTextObjects();
			for (int i=0, n=list.countObjects(); i<n; ++i) {
				if (textObject == list.objectAt(i)) {
					int offset = list.offsetAt(i);
					document.remove(offset, 1);
					break;
				}
			}
		}
		finally {
			if (textObject instanceof AnnotationTextObject) undoText = fI18n.format(Messages.TEXTS_ANNOTATION_DELETE);
			else if (textObject instanceof Footnote) undoText = fI18n.format(Messages.TEXTS_FOOTNOTE_DELETE);
			else undoText = fI18n.format(Messages.TEXTS_TEXT_OBJECT_DELETE);
			fDocument.endCompoundEdit(undoText);
		}
	}

	public final void annotationSortingChanged() {
		// The sort choice is stored globally right away.
		fAnnotationSortModeIndex = fAnnotationGroup.getSorter();
		storeGlobalSettings();
	}

	public final void footnoteNumberChanged(Footnote footnote) {
		fFootnoteGroup.footnoteNumberChanged(footnote);
	}

	@Override
	public void activeFeatureSetChanged(int oldFeatureSet, int newFeatureSet) {
		updateDialogNumberActions();

		// Bit 0x800 of the new feature set decides whether the parent-text menu item is visible;
		// the parent area is then refreshed.
		boolean parentVisible = (newFeatureSet & 0x800) != 0;
		for (IContributionItem item: fGearMenuManager.getItems()) {
			if (fShowParentTextAction.getId().equals(item.getId())) item.setVisible(parentVisible);
		}
		fGearMenuManager.update(true);
		updateParentTextArea(fLocalSelectedElement);

		// Bit 0x40000 switches change tracking in every generator and the changes menu.
		final boolean changeTrackingActive = (newFeatureSet & 0x40000) != 0;
		for (TextGenerator generator: fGenerators) generator.getChangeManager().setEnabled(changeTrackingActive);
		fChangesMenu.setVisible(changeTrackingActive);
	}

	private void documentLanguageChanged() {
		OptionProperty languageProperty = (OptionProperty) fDocument.findProperty(PropertyIDs.DOCUMENT_LANGUAGE);
		if (languageProperty == null) return;

		// The document-language option is turned into a language-country code for all generators.
		String languageCode = DocumentLanguage.getLanguageFor(languageProperty.getValue()).getLanguageCountryCode();

		for (TextGenerator generator: fGenerators) generator.setSpellCheckLanguage(languageCode);

		// Availability is checked through the expose generator's checker. The dialog sub-options
		// also need their main check, and the install item shows only when the language is
		// missing.
		boolean isLanguageOk = fExposeGenerator.getLanguageToolChecker().isLanguageAvailable(languageCode);
		fPerformSpellCheckingAction.setEnabled(isLanguageOk);
		fPerformSpellCheckingDialogAction.setEnabled(fPerformSpellCheckingAction.isChecked() && isLanguageOk);
		fPerformStyleCheckingAction.setEnabled(isLanguageOk);
		fPerformStyleCheckingDialogAction.setEnabled(fPerformStyleCheckingAction.isChecked() && isLanguageOk);
		fInstallLanguagesItem.setVisible(!isLanguageOk);
		if (fInstallLanguagesItem.getParent() != null) fInstallLanguagesItem.getParent().update(true);
	}

	public final void setTextScope(TextScope scope) {
		// Goes through the shared scope object; its listener call, textScopeChanged, does the
		// actual update.
		fDocumentTextScope.setTextScope(scope);
	}

	@Override
	public final void textScopeChanged(TextScope scope) {
		updateTextScope();
	}

	private void updateTextScope() {
		// Rerunning plotSelected re-scopes every generator and refills changed texts.
		plotSelected(fPlotProvider, fPlotProvider.getCurrentPlot(), 0);
		updateConfigActions();
	}

	public final TextScope getEffectiveTextScope() {
		TextScope scope = fDocumentTextScope.getTextScope();
		// Falls back when the chosen scope's levels are off: a scene scope without scene or frame
		// levels becomes a step scope; a step scope without steps active or forced becomes ALL.
		if (scope == TextScope.CURRENT_SCENE && !fDocument.isLevelFramesActivated() && !fDocument.isLevelScenesActivated()) {
			scope = TextScope.CURRENT_STEP;
		}
		if (scope == TextScope.CURRENT_STEP && !fDocument.isLevelStepsActivated() && !fDocument.getValue(ScriptElementFactory.kForceStepsPropertyInfo)) {
			scope = TextScope.ALL;
		}
		return scope;
	}

	@Override
	public void plotSelected(PlotSelectionProvider provider, Plot plot, int flags) {
		fStepParentElementView.setPlot(plot);
		fSceneParentElementView.setPlot(plot);

		// Every generator gets plot and scope. After the first fill, only texts whose part list
		// changed are refilled.
		for (TextGenerator generator: fGenerators) generator.setPlot(plot, getEffectiveTextScope());
		if (fGeneratorsFilled) {
			for (TextGenerator generator: fGenerators) {
				if (generator.partListChanged()) fillText(generator);
			}

			syncSelection(0);
		}

		notifyPanelColorChanged();
		notifyDynamicPanelNameChanged();
	}

	private void syncSelection() {
		// Uses the provider's current flags.
		syncSelection(fSelectionProvider.getSelectionFlags());
	}

	private void syncSelection(int flags) {
		elementSelected(new ScriptElementSelectionEvent(fSelectionProvider.getSelectedElement(), flags));
	}

	@Override
	public void elementSelected(ScriptElementSelectionEvent event) {
		// Nothing to do before the widgets exist.
		if (fTextArea == null) return;

		final boolean debug = false;
		if (debug) System.out.println(this + ".elementSelected(" + event.element + ")");

		TextPanelSelectionResponse response;
		if (fCurrentGenerator != null) response = fCurrentGenerator.createSelectionResponse();
		else response = new TextPanelSelectionResponse();
		// Returns early when the event does not accept this panel's response, no response is
		// forced, the scope is ALL and no navigation is running.
		if (!event.addResponse(response) && (event.flags & ScriptElementSelectionListener.kForceResponse) == 0 && getEffectiveTextScope() == TextScope.ALL && !fInitiatingNavigation) return;

		ScriptElement element = event.element;
		// Proxies are replaced by the element they stand for.
		if (element instanceof Proxy) element = ((Proxy) element).getProxiedElement();

		// in the script text, select the only frame instead of its scene
		if (element instanceof Scene && (event.flags & ScriptElementSelectionListener.kNewElement) != 0 && element.hasOneChild() && fCurrentGenerator == fScriptGenerator) {
			if (debug) System.out.println(this + " selecting new frame instead of scene");
			// Reselecting through the provider re-enters this method with the frame.
			fSelectionProvider.selectElement(element.getChildren().get(0), event.flags);
			return;
		}

		int flags = event.flags;
		// Only new selections may change the level or take focus; other events lock the level.
		boolean select = (flags & ScriptElementSelectionListener.kNewElement) != 0;
		int localFlags;
		if (select) {
			MainWindow mainWindow = fPanelView.getMainWindow();
			// If no panel shows the script, the level is forced here; otherwise it is locked, so
			// that panel handles frames.
			if (element instanceof Frame) {
				if (debug) System.out.println(this + " element is Frame");
				boolean hasScriptPanel = false;
				for (int i=0, n=mainWindow.getPanelViewCount(); i<n; ++i) {
					MainPanel mainPanel = mainWindow.getPanelView(i).getMainPanel();
					if (mainPanel instanceof TextPanel && ((TextPanel) mainPanel).fCurrentGenerator instanceof ScriptTextGenerator) {
						hasScriptPanel = true;
						break;
					}
				}
				if (!hasScriptPanel) flags |= ScriptElementSelectionListener.kForceLevel;	// force text level
				else flags |= ScriptElementSelectionListener.kLockTextLevel;					// lock text level
				if (debug) System.out.println(this + (!hasScriptPanel ? " forcing text level" : " already has script panel"));
			}
			else if (element instanceof Scene) {
				if (debug) System.out.println(this + " element is Scene");
				// Focus is taken only by the first treatment panel when text focus is requested;
				// otherwise the level is locked unless this panel shows the expose and has
				// keyboard focus.
				if ((flags & ScriptElementSelectionListener.kFocusText) != 0 && mainWindow.isFirstVisiblePanelOfSameType(this) && fCurrentGenerator == fTreatmentGenerator) {
					if (debug) System.out.println(this + " setting focus");
					setFocus();
				}
				else if (!fPanelView.isIndicatingKeyboardFocus() || fCurrentGenerator != fExposeGenerator) {
					if (debug) System.out.println(this + " locking text level");
					flags |= ScriptElementSelectionListener.kLockTextLevel;
				}
			}
			else if (element instanceof Step) {
				if (debug) System.out.println(this + " element is Step");
				if ((flags & ScriptElementSelectionListener.kFocusText) != 0 && mainWindow.isFirstVisiblePanelOfSameType(this) && fCurrentGenerator == fExposeGenerator) {
					if (debug) System.out.println(this + " setting focus");
					setFocus();
				}
				else {
					if (debug) System.out.println(this + " locking text level");
					flags |= ScriptElementSelectionListener.kLockTextLevel;
				}
			}
			// kNewElement is not passed on to the generator.
			localFlags = flags & ~ScriptElementSelectionListener.kNewElement;
		}
		else {
			localFlags = flags | ScriptElementSelectionListener.kLockTextLevel;
		}

		if (fGeneratorsFilled) {
			// The scope ancestor of the new element is compared with the one recorded last time.
			ScriptElement scopeElement = fTextScopeSelectedElement;
			switch (getEffectiveTextScope()) {
				case CURRENT_STEP:
					scopeElement = ScriptElement.getAncestorOfType(element, Step.class);
					break;
				case CURRENT_SCENE:
					scopeElement = ScriptElement.getAncestorOfType(element, Scene.class);
					break;
				default:
					break;
			}
			// The scope moved and the current text lacks the element, so all three texts are
			// refilled for the new scope.
			if (scopeElement != fTextScopeSelectedElement && fCurrentGenerator != null && !fCurrentGenerator.containsElement(element)) {
				fillText(fExposeGenerator);
				fillText(fTreatmentGenerator);
				fillText(fScriptGenerator);
			}
		}

		// Keeping the level: the element is mapped up to it; if the text still lacks it, the
		// element mapper and closest accepted element pick a shown one.
		if ((localFlags & ScriptElementSelectionListener.kLockTextLevel) != 0 && ((localFlags & ScriptElementSelectionListener.kForceLevel) == 0 || !fPanelView.isIndicatingKeyboardFocus())) {
			if (debug) System.out.println(this + " not switching level");
			if (fCurrentGenerator == fExposeGenerator) {
				if (element instanceof Frame) element = element.getParent();
				if (element instanceof Scene) element = element.getParent();
			}
			else if (fCurrentGenerator == fTreatmentGenerator && element instanceof Frame) {
				element = element.getParent();
			}
			if (fCurrentGenerator != null && !fCurrentGenerator.containsElement(element)) {
				ScriptElement mappedElement = fPanelView.getMainWindow().getElementMapper().mapElementForReference(element);
				element = fCurrentGenerator.findClosestAcceptedElement(mappedElement);
			}
		}
		else if ((localFlags & ScriptElementSelectionListener.kForceLevel) == 0) {
			if (debug) System.out.println(this + " switching level");
			if (element instanceof Frame && fLastSceneLevelGenerator == fTreatmentGenerator) {
				element = element.getParent();
			}
			else if (element instanceof Scene && fLastSceneLevelGenerator == fScriptGenerator && element.hasChildren()) {
				element = element.getChildren().get(0);
			}
		}

		// The same element again without a request to show it needs no work.
		if (element == fLocalSelectedElement && (localFlags & ScriptElementSelectionListener.kShowElement) == 0) return;

		if (element instanceof Step) {
			// The level is switched only if it is enabled and the current text can't accept the
			// element.
			if (fExposeGenerator.isEnabled() && (fCurrentGenerator == null || !fCurrentGenerator.acceptsElement(element))) {
				setGenerator(fExposeGenerator);
			}
		}
		else if (element instanceof Scene) {
			if (fTreatmentGenerator.isEnabled() && (fCurrentGenerator == null || !fCurrentGenerator.acceptsElement(element))) {
				setGenerator(fTreatmentGenerator);
			}
		}
		else if (element instanceof Frame && fScriptGenerator.isEnabled() && (fCurrentGenerator == null || !fCurrentGenerator.acceptsElement(element))) {
			setGenerator(fScriptGenerator);
		}

		// The generator scrolls to and selects the element with the computed flags.
		if (fCurrentGenerator != null) fCurrentGenerator.elementSelected(element, localFlags);

		if (fGeneratorsFilled) {
			// Recorded only after the first fill, together with the new scope ancestor.
			fLocalSelectedElement = element;
			switch (getEffectiveTextScope()) {
				case CURRENT_STEP:
					fTextScopeSelectedElement = ScriptElement.getAncestorOfType(fLocalSelectedElement, Step.class);
					break;
				case CURRENT_SCENE:
					fTextScopeSelectedElement = ScriptElement.getAncestorOfType(fLocalSelectedElement, Scene.class);
					break;
				default:
					break;
			}
		}

		updateParentTextArea(element);

		if (fCurrentGenerator != null && select) {
			// New selections start the yellow fade highlight on the element.
			KeyboardFocusIndicator indicator = fCurrentGenerator.getFocusIndicator();
			if (indicator instanceof PagedTextDecorations) {
				((PagedTextDecorations) indicator).highlighElement(fLocalSelectedElement);
			}
		}

		updateStatusView();
	}

	public final ScriptElement getLocalSelectedElement() {
		return fLocalSelectedElement;
	}

	@Override
	protected void disposed() {
		// Generators are disposed first, then all listeners registered in the constructor are
		// removed and owned colors and items are disposed.
		super.disposed();

		for (TextGenerator generator : fGenerators)
			generator.dispose();
		notifyActionCapabilitiesChanged();

		fPlotProvider.removePlotListener(this);
		fDocumentTextScope.removeListener(this);
		fDocument.removeListener(fDocumentListener);
		fDocument.getEditManager().removeEditListener(fEditListener);
		OneTimeInfos.removeListener(fOneTimeInfosListener);
		FormattingActions.removeGlobalAutoFormatListener(fGlobalAutoFormatListener);
		fLanguageEditor.setPropertyContainer(null);

		fNonPageBackgroundColor.dispose();
		fNonPageBackgroundColorFS.dispose();

		fPreviousElementItem.dispose();
		fNextElementItem.dispose();

		fFormattingActions.dispose();
		fZoomMenuDropDown.dispose();

		// Save group sizes.
		Point groupSize = fHelpGroup.getSize();
		if (groupSize.y > 0)
			fHelpAreaHeight = groupSize.y;

		groupSize = fParentElementViewParent.getSize();
		if (groupSize.y > 0)
			fParentElementAreaHeight = groupSize.y;

		if (fAnnotationGroup != null) {
			groupSize = fAnnotationGroup.getSize();
			if (groupSize.y > 0)
				fAnnotationAreaHeight = groupSize.y;

			groupSize.x = fAnnotationGroup.getListWidth();
			if (groupSize.x > 0)
				fAnnotationListWidth = groupSize.x;
		}

		if (fFootnoteGroup != null) {
			groupSize = fFootnoteGroup.getSize();
			if (groupSize.y > 0)
				fFootnoteAreaHeight = groupSize.y;

			groupSize.x = fFootnoteGroup.getListWidth();
			if (groupSize.x > 0)
				fFootnoteListWidth = groupSize.x;
		}

		// Sizes and flags are saved globally before the slide listener is removed.
		storeGlobalSettings();

		fTextArea.setListener(null);
	}

	@Override
	public ScriptElementMapper getElementActionMapper() {
		return fCurrentGenerator != null ? fCurrentGenerator.getElementForElementActionMapper() : null;
	}

	@Override
	public int getSuitabilityToEditSequenceOutline() {
		// Distance in list order from the expose: expose 0, treatment 2, script 4. With no current
		// generator indexOf is -1, so the result is 2.
		int index1 = fGenerators.indexOf(fCurrentGenerator);
		int index2 = fGenerators.indexOf(fExposeGenerator);
		int diff = Math.abs(index1 - index2);
		if (diff <= 2)
			return diff * 2;
		return diff + 10;
	}

	public void setTextLevel(TextLevel textLevel) {
		// Null is ignored; each level maps to its generator.
		if (textLevel == null)
			return;
		switch (textLevel) {
			case STEPS:
				setGenerator(fExposeGenerator);
				break;
			case SCENES:
				setGenerator(fTreatmentGenerator);
				break;
			case FRAMES:
				setGenerator(fScriptGenerator);
				break;
			default:
				break;
		}
	}

	private void switchGenerator(TextGenerator generator, long delay) {
		// Find suitable element that the new generator should focus.
		ScriptElement element = generator.findClosestAcceptedElement(fSelectionProvider.getSelectedElement());
		setGenerator(generator, element, null, delay);
	}

	private void setGenerator(TextGenerator generator) {
		setGenerator(generator, false);
	}

	private void setGenerator(TextGenerator generator, boolean force) {
		setGenerator(generator, force, kSlidingDuration);
	}

	/**
	 * Sets the text generator to display, if it is enabled (see
	 * {@link TextGenerator#isEnabled()}). This method has no effect if there is
	 * no change.
	 *
	 * @param generator
	 *            The generator to display.
	 * @param force
	 *            <code>true</code> if the generator should be shown even if it
	 *            is already shown.
	 * @param maximumDuration
	 *            Maximum duration in milliseconds of the animation that may be
	 *            shown while switching to the generator.
	 */
	private void setGenerator(TextGenerator generator, boolean force, long maximumDuration) {
		// Disabled generators are refused; the same generator is skipped unless forced.
		if (generator != null && !generator.isEnabled())
			return;
		if (fCurrentGenerator == generator && !force)
			return;
		try {
			if (fFormattingActions != null) {
				if (fCurrentGenerator != null) {
					// The old text loses search highlights and its link to the scroll area.
					fCurrentGenerator.setSearchParams(null, false, false);
					fCurrentGenerator.setScrollable(null);
				}

				boolean generatorChanged = fCurrentGenerator != generator;
				fCurrentGenerator = generator;
				fCurrentGenerator.setScrollable(fTextScrollArea);
				// Keyboard focus follows the switch only if the panel had it; otherwise format
				// actions are refreshed from the editor directly.
				boolean hasFocus = getPanelView().containsFocusControl();
				if (hasFocus) {
					fCurrentGenerator.getControl().setFocus();
				}
				fFormattingActions.setTextGenerator(fCurrentGenerator);
				if (!hasFocus) {
					fFormattingActions.updateTextFormatActions(fCurrentGenerator.getEditor());
				}
				if (fToolBarManager != null) {
					fToolBarManager.update(false);
				}
				updateConfigActions();
				updateTextObjectLists(false);
				// Listeners only hear about a level change when the generator actually changed.
				if (generatorChanged) {
					notifyRequiredElementLevelsChanged();
				}

				// Mark the title item of the current generator as active.
				for (TextLevelTitleItem item : fTitleItems) {
					if (item.fGenerator == fCurrentGenerator) {
						item.setActive(true);
						fLastCreatedTitleItem = item;
					} else {
						item.setActive(false);
					}
				}

				// Update search information in generators.
				if (fFindReplaceGroup.isVisible()) {
					fCurrentGenerator.setSearchParams(fFindReplaceGroup.getSearchString(),
							fFindReplaceGroup.getCaseSensitive(),
							fFindReplaceGroup.getWholeWords());
				}

				// Update help text visibility and parent element view.
				boolean showHelpText = false;
				// Help opens if the level's one-time info was never shown; the parent view is
				// chosen to match the level.
				Control layoutTopControl = fParentElementViewLayout.topControl;
				if (fCurrentGenerator == fExposeGenerator) {
					if (!OneTimeInfos.getExposeInfoShown())
						showHelpText = true;
				} else if (fCurrentGenerator == fTreatmentGenerator) {
					if (!OneTimeInfos.getTreatmentInfoShown())
						showHelpText = true;
					fParentElementViewLayout.topControl = fStepParentElementView;
				} else if (fCurrentGenerator == fScriptGenerator) {
					if (!OneTimeInfos.getScriptInfoShown())
						showHelpText = true;
					if (fDocument.isLevelScenesActivated())
						fParentElementViewLayout.topControl = fSceneParentElementView;
					else
						fParentElementViewLayout.topControl = fStepParentElementView;
				}
				// Adjust layout if a new top control was set.
				if (fParentElementViewLayout.topControl != layoutTopControl)
					fParentElementViewParent.layout(true, true);
				showHelpText(showHelpText);

				// Slides to the generator's index, no longer than the given duration.
				fTextArea.showControl(fGenerators.indexOf(fCurrentGenerator), maximumDuration);
			} else {
				// Formatting actions not created yet.
				fCurrentGenerator = generator;
			}

			// Changes row, page-break toggle and layout actions are refreshed in both branches.
			updateChangesRowManager();
			updatePageBreakBeforeElementsAction();
			updateLayoutActions();

			// Only scene-level generators update the last-scene memory.
			if (fCurrentGenerator == fTreatmentGenerator || fCurrentGenerator == fScriptGenerator) {
				fLastSceneLevelGenerator = fCurrentGenerator;
			}
		} finally {
			// Activation and action notifications are sent even if something above threw.
			fPanelView.notifyPanelActivated();
			notifyActionCapabilitiesChanged();
		}
	}

	/**
	 * Sets the specified generator as active text generator and makes sure that
	 * the specified part is visible. If that part is null, the element is
	 * focused instead.
	 *
	 * @param generator
	 *            The new active generator
	 * @param element
	 *            The element of the desired view part
	 * @param desiredPart
	 *            The desired view part to view
	 */
	private void setGenerator(TextGenerator generator, ScriptElement element, ElementTextPart desiredPart) {
		// Uses the default slide duration.
		setGenerator(generator, element, desiredPart, kSlidingDuration);
	}

	/**
	 * Sets the specified generator as active text generator and makes sure that
	 * the specified part is visible. If that part is null, the element is
	 * focused instead.
	 *
	 * @param generator
	 *            The new active generator
	 * @param element
	 *            The element of the desired view part
	 * @param desiredPart
	 *            The desired view part to view
	 * @param maximumAnimationDuration
	 *            Maximum duration in milliseconds of the animation that may be
	 *            shown while switching to the generator.
	 */
	private void setGenerator(TextGenerator generator, ScriptElement element, ElementTextPart desiredPart,
			long maximumAnimationDuration) {
		// Redraw is off for the switch plus scrolling so the user sees one change.
		setRedraw(false);
		try {
			setGenerator(generator, false, maximumAnimationDuration);
			// If neither the element nor the part is shown by the new text, the closest accepted
			// element is used.
			if (!generator.containsElement(element) && !generator.containsPart(desiredPart)) {
				desiredPart = null;
				element = generator.findClosestAcceptedElement(element);
			}
			// Make visible.
			if (desiredPart != null) {
				generator.focusPart(desiredPart, ScriptElementSelectionListener.kForceLevel);
			} else {
				generator.focusElement(element, ScriptElementSelectionListener.kForceLevel);
			}

			// Unless the plot is the element, select the element or
			// synchronize the existing selection.
			if (!(element instanceof Plot)) {
				if (fSelectionProvider.getSelectedElement() != element) {
					fSelectionProvider.selectElement(element, ScriptElementSelectionListener.kShowElement);
				} else {
					syncSelection(ScriptElementSelectionListener.kShowElement);
				}
			}
		} finally {
			setRedraw(true);
		}
	}

	/**
	 * Gets the currently active generator.
	 *
	 * @return The current TextGenerator.
	 */
	public TextGenerator getGenerator() {
		return fCurrentGenerator;
	}

	/**
	 * Gets one {@link ElementTextPartState} for each text generator.
	 *
	 * @return The states of all generators.
	 */
	public ElementTextPartState[] getAllTextParts() {
		// One state per generator, in list order.
		ElementTextPartState[] states = new ElementTextPartState[fGenerators.size()];
		for (int n = 0; n < fGenerators.size(); ++n) {
			TextGenerator generator = fGenerators.get(n);
			states[n] = new ElementTextPartState(generator, generator);
		}
		return states;
	}

	private void updateVisibleTextLevels(boolean force) {
		// Each generator is enabled only while its level is active.
		fExposeGenerator.setEnabled(fDocument.isLevelStepsActivated());
		fTreatmentGenerator.setEnabled(fDocument.isLevelScenesActivated());
		fScriptGenerator.setEnabled(fDocument.isLevelFramesActivated());

		// A current level that stays enabled is kept. If none was set, the first enabled level in
		// order is taken; if the current level was disabled, the next enabled level after it is.
		TextGenerator currentGenerator = fCurrentGenerator;
		if (fExposeGenerator.isEnabled()) {
			fExposeGenerator.getControl().setVisible(true);
			if (currentGenerator == null)
				currentGenerator = fExposeGenerator;
		} else {
			fExposeGenerator.getControl().setVisible(false);
			if (currentGenerator == fExposeGenerator)
				currentGenerator = null;
		}
		if (fTreatmentGenerator.isEnabled()) {
			fTreatmentGenerator.getControl().setVisible(true);
			if (currentGenerator == null)
				currentGenerator = fTreatmentGenerator;
		} else {
			fTreatmentGenerator.getControl().setVisible(false);
			if (currentGenerator == fTreatmentGenerator)
				currentGenerator = null;
		}
		if (fScriptGenerator.isEnabled()) {
			fScriptGenerator.getControl().setVisible(true);
			if (currentGenerator == null)
				currentGenerator = fScriptGenerator;
		} else {
			fScriptGenerator.getControl().setVisible(false);
			if (currentGenerator == fScriptGenerator)
				currentGenerator = null;
		}

		// If none was picked, the enabled level with the highest index wins. Example: script
		// disabled with the treatment on gives the treatment.
		if (currentGenerator == null) {
			for (int i = fGenerators.size() - 1; i >= 0; --i) {
				if (fGenerators.get(i).isEnabled()) {
					currentGenerator = fGenerators.get(i);
					break;
				}
			}
		}
		// With no level active, the script is turned on so something is shown.
		if (currentGenerator == null) {
			// No generator enabled.
			// Enable script text level.
			fScriptGenerator.setEnabled(true);
			currentGenerator = fScriptGenerator;
		}

		// Afterwards the text area is laid out and the panel title refreshed.
		setGenerator(currentGenerator, force);
		fTextArea.layout();

		// Make sure the panel title is updated.
		notifyDynamicPanelNameChanged();
	}

	private void updateLayoutActions() {
		// Without a generator the settings stay null, which unchecks both spacing actions.
		TextSettings settings = null;
		if (fCurrentGenerator != null) {
			settings = fCurrentGenerator.getTextSettings();

			// Update layout type.
			int standardTextLayout = settings.getStandardPageTemplateIndex(
					fDocument.getType());
			IntegerProperty pageTemplate = (IntegerProperty)
					settings.findProperty(PropertyIDs.LAYOUT_TEMPLATE_INDEX);
			// Checked when the template index equals the standard index for this document type.
			fStandardLayoutAction.setChecked(pageTemplate != null &&
					pageTemplate.getValue() == standardTextLayout);
		}

		// Update 'Standard layout' text.
		if (fCurrentGenerator == fScriptGenerator && fDocument.getType() == DocumentType.MOVIE) {
			fStandardLayoutAction.setText(com.obrivik.model.Messages.PROPERTY_LAYOUT_TEMPLATE_SCRIPT_STANDARD);
		} else {
			fStandardLayoutAction.setText(com.obrivik.model.Messages.PROPERTY_LAYOUT_TEMPLATE_NORMSEITE);
		}

		fStepSpacingAction.update(settings);
		fSceneSpacingAction.update(settings);
	}

	private void updateNumberLockingActions() {
		boolean enabled = fShowNumberingAction.isChecked();
		fLockNumberingAction.setEnabled(enabled);
		fUnlockNumberingAction.setEnabled(enabled);
	}

	/**
	 * Finds the spacing-mode option of the current level; value 2 is the option whose localized
	 * name becomes the label and whose selection checks the action.
	 */
	private void updatePageBreakBeforeElementsAction() {
		OptionProperty pageBreakBeforeElementsProperty = null;
		if (fCurrentGenerator == fExposeGenerator) {
			pageBreakBeforeElementsProperty = (OptionProperty)
					fDocument.getExposeTextSettings().findProperty(PropertyIDs.LAYOUT_STEP_SPACING_MODE);
		} else if (fCurrentGenerator == fTreatmentGenerator) {
			pageBreakBeforeElementsProperty = (OptionProperty)
					fDocument.getTreatmentTextSettings().findProperty(PropertyIDs.LAYOUT_SCENE_SPACING_MODE);
		} else if (fCurrentGenerator == fScriptGenerator) {
			pageBreakBeforeElementsProperty = (OptionProperty)
					fDocument.getScriptTextSettings().findProperty(PropertyIDs.LAYOUT_SCENE_SPACING_MODE);
		}

		// Don't proceed if no such property could be found. Can happen when the
		// text generator is not set yet.
		if (pageBreakBeforeElementsProperty == null)
			return;

		int paragraphBeforeScene = 2;

		OptionPropertyInfo propertyInfo = (OptionPropertyInfo) pageBreakBeforeElementsProperty.getInfo();
		fNewPageBeforeElementAction.setText(propertyInfo.getLocalizedOptionNameForValue(fI18n, paragraphBeforeScene));
		fNewPageBeforeElementAction.setChecked(pageBreakBeforeElementsProperty.getValue() == paragraphBeforeScene);
	}

	private void updateRenameActions(ScriptElement element) {
		// Only character or location changes re-check these actions.
		if (element instanceof com.obrivik.model.Character)
			fRenameCharacterAction.setEnabled(fDocument.getCharacters().size() > 0);
		if (element instanceof Location)
			fRenameLocationAction.setEnabled(fDocument.getLocations().size() > 0);
	}

	private void updateDialogNumberActions() {
		// Visible for movie scripts when bit 0x80000 of the enabled features is set; the menu is
		// only rebuilt when visibility changes.
		boolean visibleAndEnabled = (ObriVik.getFeatureSet().getEnabledFeatures() & 0x80000) != 0 &&
				fCurrentGenerator == fScriptGenerator && fDocument.getType() == DocumentType.MOVIE;
		if (fAddDialogNumbersItem.isVisible() != visibleAndEnabled) {
			fAddDialogNumbersItem.setVisible(visibleAndEnabled);
			fRemoveDialogNumbersItem.setVisible(visibleAndEnabled);
			fRemoveDialogNumbersItem.getParent().update(true);
		}
	}

	private void updateConfigActions() {
		// Sub-numbering is enabled only while numbering is on.
		fShowNumberingAction.setChecked(fCurrentGenerator != null && fCurrentGenerator.hasNumbering());

		fShowSubNumberingAction.setChecked(fCurrentGenerator != null && fCurrentGenerator.hasSubNumbering());
		fShowSubNumberingAction.setEnabled(fShowNumberingAction.isChecked());

		updateDialogNumberActions();

		// Title-page options only make sense for the whole text, so they are disabled for other
		// scopes and the tooltip explains why.
		boolean isScopeAll = getEffectiveTextScope() == TextScope.ALL;

		// Setup title page menu
		fTitlePageMenu.setEnabled(isScopeAll);
		fShowTitlePageAction.setEnabled(isScopeAll);
		fShowTitlePageAction.setChecked(fCurrentGenerator != null && fCurrentGenerator.getInsertTitlePage());

		if (isScopeAll) {
			fShowTitlePageAction.setToolTipText(fShowTitlePageAction.getText());
		} else {
			fShowTitlePageAction.setToolTipText(
					ToolTipUtils.getWrappedToolTip(fI18n.format(Messages.TEXTS_SHOW_TITLE_PAGE_DISABLED), getDisplay()));
		}

		fClearTitlePageAction.setEnabled(isScopeAll);

		// Items are shown per level: scene headings in movie treatments, style icons in movie
		// scripts, step spacing in the expose, scene spacing in the treatment.
		boolean scene = fCurrentGenerator == fTreatmentGenerator;
		boolean movie = fDocument.getType() == DocumentType.MOVIE;

		fTreatmentSceneHeadingsItem.setVisible(scene && movie);

		updateTextScopeActions();

		fShowScriptStylesAsIconsItem.setVisible(fCurrentGenerator == fScriptGenerator && fDocument.getType() == DocumentType.MOVIE);

		fStepSpacingItem.setVisible(fCurrentGenerator == fExposeGenerator);
		fSceneSpacingItem.setVisible(fCurrentGenerator == fTreatmentGenerator);

		fShowSubNumberingItem.setVisible(fCurrentGenerator == fScriptGenerator);
		fGenerateDialogBookItem.setVisible(fDocument.getType() == DocumentType.MOVIE && fCurrentGenerator == fScriptGenerator);

		// One rebuild of the gear menu applies all visibility changes.
		fStandardLayoutItem.getParent().update(true);
		updateUseFormattingPopupAction();

		// Update action availabilities since some depend on the active generator.
		updateNavigationActions();
		updatePreTextAction();
	}
    
    
    public final void updateNavigationActions() {
        if (fNextElementAction == null || fPreviousElementAction == null)
            return;
        
        // The expose navigates steps; both other levels use scene labels.
        if (fCurrentGenerator == fExposeGenerator) {
            fPreviousElementAction.setText(fI18n.format(Messages.TEXTS_PREVIOUS_STEP));
            fNextElementAction.setText(fI18n.format(Messages.TEXTS_NEXT_STEP));
        }
        else {
            fPreviousElementAction.setText(fI18n.format(Messages.TEXTS_PREVIOUS_SCENE));
            fNextElementAction.setText(fI18n.format(Messages.TEXTS_NEXT_SCENE));
        }
        fPreviousElementAction.update();
        fNextElementAction.update();
    }
    
    private void updateTextScopeActions() {
        if (fTextScopeStepAction == null || fTextScopeSceneAction == null)
            return;
        
        // Step scope is offered when steps are active or forced; scene scope only on scene-level
        // texts when scenes or frames are active.
        final boolean showTextScopeStep = fDocument.isLevelStepsActivated() ||
        	fDocument.getValue(ScriptElementFactory.kForceStepsPropertyInfo);
        final boolean showTextScopeScene = fDocument.isLevelScenesActivated() ||
        	fDocument.isLevelFramesActivated();
        
        fTextScopeSceneItem.setVisible(showTextScopeScene && 
                (fCurrentGenerator == fTreatmentGenerator || fCurrentGenerator == fScriptGenerator));
        fTextScopeStepItem.setVisible(showTextScopeStep);
        
        TextScope scope = fDocumentTextScope.getTextScope();
        // On the expose a scene scope shows as a checked step scope.
        fTextScopeStepAction.setChecked(scope == TextScope.CURRENT_STEP ||
                (scope == TextScope.CURRENT_SCENE && fCurrentGenerator == fExposeGenerator));
        fTextScopeSceneAction.setChecked(scope == TextScope.CURRENT_SCENE);
        fGearMenuManager.update(true);
    }
    
    private void updatePreTextAction() {
    	// Without a plot there is no pre-text flag to read.
    	if (fCurrentGenerator == null || fCurrentGenerator.getPlot() == null)
    		return;
    	
    	// Pre-text is only offered for the whole text.
    	final boolean enable = getEffectiveTextScope() == TextScope.ALL;
    	fShowPreTextAction.setEnabled(enable);
    	fShowPreTextAction.setChecked(enable && fCurrentGenerator.getPlot().getValue(
    			fCurrentGenerator.getShowPreTextPropertyID(), true));
    }

    private void updateUseFormattingPopupAction() {
        // For movie scripts the popup counts only while auto-format is off.
        if (fDocument.getType() == DocumentType.MOVIE && fCurrentGenerator == fScriptGenerator)
            fUseFormattingPopupAction.setChecked(!FormattingActions.getGlobalAutoFormatEnabled() && 
                    OneTimeInfos.getUseFormattingPopupScript());
        else
            fUseFormattingPopupAction.setChecked(OneTimeInfos.getUseFormattingPopup());
    }
    
    private void updateNumberingMode(TextGenerator generator) {
        if (generator == null)
            return;
        
		// The text is refilled only when the numbering mode changed and the widgets exist; actions
		// are refreshed for the current level.
		final boolean redisplay = generator.updateNumberingMode() && fTextArea != null;
		if (redisplay)
			fillText(generator);

		if (generator == fCurrentGenerator) 
			updateConfigActions();
    }
    
    private void updateChangesRowManager() {
        if (fChangesRow == null)
            return;
        
        // The changes row and the three proxies follow the current generator's change manager, or
        // are cleared.
        if (fCurrentGenerator != null) {
            ChangeManager mgr = fCurrentGenerator.getChangeManager();
            fChangesRow.setChangeManager(mgr);
            fTrackAndShowChangesAction.setProxiedAction(mgr.getTrackAndShowChangesAction());
            fShowChangesAction.setProxiedAction(mgr.getShowChangesAction());
            fTrackChangesAction.setProxiedAction(mgr.getTrackChangesAction());
        }
        else {
            fChangesRow.setChangeManager(null);
            fTrackAndShowChangesAction.setProxiedAction(null);
            fShowChangesAction.setProxiedAction(null);
            fTrackChangesAction.setProxiedAction(null);
        }
    }
    
    private void setShowTitlePage(TextGenerator generator, boolean show) {
        // Refill and status update only if the flag changed and the widgets exist.
        final boolean redisplay = generator.setInsertTitlePage(show) && fTextArea != null;
        if (redisplay) {
            fillText(generator);
            updateStatusView();
        }
        
        if (generator == fCurrentGenerator) 
        	updateConfigActions();
    }
    
    private void fillText(TextGenerator generator) {
    	// Enumeration is updated before generating so numbers are current; text object lists are
    	// refreshed only for the shown level.
    	fDocument.updateEnumeration();
    	generator.clear();
    	generator.generateText();
        generator.fill();
        
        if (generator == fCurrentGenerator) 
        	updateTextObjectLists(false);
    }
    
    
    private boolean fTextZoomIconsUpdateScheduled = false;
    private void updateTextZoomIconsDelayed() {
        if (fTextZoomIconsUpdateScheduled) 
            return;
        
        fTextZoomIconsUpdateScheduled = true;
        // Coalesced; runs 500 ms after the first request.
        getDisplay().timerExec(500, new Runnable()
        {
            public void run() {
                fTextZoomIconsUpdateScheduled = false;
                if (!isDisposed()) 
                	updateTextZoomIcons();
            }
        });
    }
    
    private void updateTextZoomIcons() {
        try {
            // Font-size actions are enabled only while a side area is open or changes are shown or
            // tracked; any exception leaves their state unchanged.
            boolean enable = fParentElementViewParent.getVisible() ||
                fFindReplaceGroup.getVisible() ||
                fAnnotationGroup.getVisible() ||
                fFootnoteGroup.getVisible();
            
            if (!enable && fCurrentGenerator != null) {
                ChangeManager mgr = fCurrentGenerator.getChangeManager();
                if (mgr != null)
                	enable = mgr.getShowChanges() || mgr.getTrackChanges();
            }
            
            fIncreaseFontSizeAction.setEnabled(enable);
            fDecreaseFontSizeAction.setEnabled(enable);
        }
        catch (Exception ex) {
        }
    }


    
    private void updateShowParentTextAction() {
        boolean visible = false;
        // Requires bit 0x800 of the enabled features: the script offers parent text with scenes or
        // steps active, the treatment with steps active.
        if ((ObriVik.getFeatureSet().getEnabledFeatures() & 0x800) != 0) {
            if (fCurrentGenerator == fScriptGenerator)
                visible = fDocument.isLevelScenesActivated() || fDocument.isLevelStepsActivated();
            else if (fCurrentGenerator == fTreatmentGenerator)
                visible = fDocument.isLevelStepsActivated();
        }
        fShowParentTextAction.setEnabled(visible);
    }
    
    private void updateParentTextArea(ScriptElement element) {
        updateShowParentTextAction();
        
        // With an element and the action enabled, the element is mapped to the ancestor level
        // shown by the parent view.
        if (element != null && fShowParentTextAction.isEnabled()) {
            Control oldTopControl = fParentElementViewLayout.topControl;
            
            ScriptElement parent = element;
            // In the script a frame maps to its scene. Without scene level the scene maps further
            // to its step and the step view is used.
            if (fCurrentGenerator == fScriptGenerator) {
                if (parent instanceof Frame)
                    parent = parent.getParent();
                if (!fDocument.isLevelScenesActivated() && parent instanceof Scene) {
                    parent = parent.getParent();
                    fParentElementViewLayout.topControl = fStepParentElementView;
                }
                else
                    fParentElementViewLayout.topControl = fSceneParentElementView;
            }
            // The treatment always shows the step ancestor.
            if (fCurrentGenerator == fTreatmentGenerator) {
                if (parent instanceof Frame)
                    parent = parent.getParent();
                if (parent instanceof Scene)
                    parent = parent.getParent();
                fParentElementViewLayout.topControl = fStepParentElementView;
            }
            fStepParentElementView.setElement(parent);
            fSceneParentElementView.setElement(parent);
            
            // The area is shown again without changing the toggle or taking focus.
            if (fShowParentTextAction.isEnabled() && fShowParentTextAction.isChecked()) {
                showParentElementText(true, true);
            }
            
            if (fParentElementViewLayout.topControl != oldTopControl)
                fParentElementViewParent.layout(true, true);
        }
        else {
            // Otherwise both views are cleared, and the area is hidden if the action is disabled.
            fStepParentElementView.setElement(null);
            fSceneParentElementView.setElement(null);
            if (!fShowParentTextAction.isEnabled())
                showParentElementText(false, true);
        }
    }
    
    private void showTopGroup(Composite group, TextEditor editor, boolean visible, boolean keepVisible, int height) {
        // Heights below 40 become 40; heights above 400 reset to 180. Example: 500 becomes 180.
        if (height < 40) 
        	height = 40;
        if (height > 400) 
        	height = 180;
        fAnimatedSashForm.setChildVisible(group, visible, height);
        // The editor takes focus only when asked to.
        if (keepVisible) 
        	editor.getControl().setFocus(); // Focus auf Editor setzen...
        updateTextZoomIconsDelayed();
    }

    private void showHelpText(boolean showFlag) {
        fShowHelpAction.setChecked(showFlag);
        // Help content is generated for the current level each time it opens.
        if (showFlag && fCurrentGenerator != null) {
            fHelpTextEditor.setDocument(fCurrentGenerator.generateHelpText(fHelpTextEditor.getDefaultCharacterStyle()));
        }
        
        showTopGroup(fHelpGroup, fHelpTextEditor, showFlag, showFlag, fHelpAreaHeight);
        
        // Closing help marks the level's info as shown, so setGenerator stops opening it.
        if (!showFlag && fCurrentGenerator != null) {
            if (fCurrentGenerator == fExposeGenerator)
                OneTimeInfos.setExposeInfoShown(true);
            else if (fCurrentGenerator == fTreatmentGenerator)
                OneTimeInfos.setTreatmentInfoShown(true);
            else if (fCurrentGenerator == fScriptGenerator)
                OneTimeInfos.setScriptInfoShown(true);
        }
    }
    
    private void showParentElementText(boolean showFlag, boolean recursiveAction) {
        if (fCurrentGenerator == null)
            return;

        // recursiveAction means the call is not from the toggle: the check state stays and no
        // focus is taken.
        if (!recursiveAction) 
        	fShowParentTextAction.setChecked(showFlag);
        
        // The current height is remembered and stored globally before hiding.
        if (!showFlag) {
            int height = fAnimatedSashForm.getLayoutSize(fParentElementViewParent);
        	if (height > 0) {
        		fParentElementAreaHeight = height;
        		storeGlobalSettings();
        	}
        }
        
        TextEditor editor;
        // The editor of the visible stacked view receives focus.
        if (fParentElementViewLayout.topControl == fSceneParentElementView)
            editor = fSceneParentElementView.getEditor();
        else
            editor = fStepParentElementView.getEditor();

        showTopGroup(fParentElementViewParent, editor, showFlag, showFlag && !recursiveAction, 
                fParentElementAreaHeight);
    }
    
    private void showAnnotationGroup(boolean showFlag, boolean recursiveAction) {
    	if (fCurrentGenerator == null)
    		return;
    	
    	if (!recursiveAction) 
    		fShowAnnotationGroupAction.setChecked(showFlag);

    	// Height and list width are kept only if both are positive.
    	if (!showFlag) {
    		int height = fAnimatedSashForm.getLayoutSize(fAnnotationGroup);
    		int width = fAnnotationGroup.getListWidth();
    		if (height > 0 && width > 0) {
    			fAnnotationAreaHeight = height;
    			fAnnotationListWidth = width;
    			storeGlobalSettings();
    		}
    	}
    	
    	// The minimum height is 40; no upper limit here.
    	int areaHeight = fAnnotationAreaHeight;
    	if (areaHeight < 40)
    		areaHeight = 40;
    	
    	fAnimatedSashForm.setChildVisible(fAnnotationGroup, showFlag, areaHeight);
    	updateTextZoomIconsDelayed();
    }
    
    private void showFootnoteGroup(boolean showFlag, boolean recursiveAction) {
    	if (fCurrentGenerator == null)
    		return;
    	
    	if (!recursiveAction) 
    		fShowFootnoteGroupAction.setChecked(showFlag);

    	if (!showFlag) {
    		int height = fAnimatedSashForm.getLayoutSize(fFootnoteGroup);
    		int width = fFootnoteGroup.getListWidth();
    		if (height > 0 && width > 0) {
    			fFootnoteAreaHeight = height;
    			fFootnoteListWidth = width;
    			storeGlobalSettings();
    		}
    	}
    	
    	int areaHeight = fFootnoteAreaHeight;
    	if (areaHeight < 40)
    		areaHeight = 40;
    	
    	fAnimatedSashForm.setChildVisible(fFootnoteGroup, showFlag, areaHeight);
    	updateTextZoomIconsDelayed();
    }
    
    private void showFindGroup(boolean show) {
        if (isDisposed())
            return;
        
        // Height is computed for the panel's current width, so wrapped find controls fit.
        int height = fFindReplaceGroup.computeSize(getClientArea().width, SWT.DEFAULT ).y;
        fAnimatedSashForm.setChildVisible(fFindReplaceGroup, show, height);
        fShowFindGroupAction.setChecked(show);
        updateTextZoomIconsDelayed();
    }

    private void focusMainTextArea() {
    	// forceFocus moves focus even where setFocus would be refused.
    	if (fCurrentGenerator != null)
    		fCurrentGenerator.getControl().forceFocus();
    }
    
    public final boolean showSpellingErrors() {
    	return fPerformSpellCheckingAction.isChecked();
    }
    
    public final boolean showStyleErrors() {
    	return fPerformStyleCheckingAction.isChecked();
    }

    public final boolean showSpellingErrorsDialogs() {
    	// Dialog checks apply only while the main check is also on.
    	return fPerformSpellCheckingAction.isChecked() && fPerformSpellCheckingDialogAction.isChecked();
    }
    
    public final boolean showStyleErrorsDialogs() {
    	return fPerformStyleCheckingAction.isChecked() && fPerformStyleCheckingDialogAction.isChecked();
    }
    
    public final boolean getUseFormattingPopup() {
        return fUseFormattingPopupAction.isChecked();
    }
 
    public final void showFootnoteSettings() {
        // Opens the footnote section of the current level's layout page.
        DocumentSettingsPanel.Page page = DocumentSettingsPanel.Page.LAYOUT_DEFAULT;
        if (fCurrentGenerator == fExposeGenerator)
            page = DocumentSettingsPanel.Page.LAYOUT_EXPOSE;
        else if (fCurrentGenerator == fTreatmentGenerator)
            page = DocumentSettingsPanel.Page.LAYOUT_TREATMENT;
        else if (fCurrentGenerator == fScriptGenerator)
            page = DocumentSettingsPanel.Page.LAYOUT_SCRIPT;
        getPanelView().getMainWindow().showDocumentSettings(page, DocumentSettingsPanel.Section.FOOTNOTES);
    }
    
    
	private void checkAndOfferToTransferTitlePage(TextGenerator generator) {
        // A transfer is offered only if the current title page still equals a freshly generated
        // default.
        int textPropertyID = generator.getTitlePagePropertyID();
        Document titlePage = ((TextProperty)fDocument.findProperty(textPropertyID)).getValue();
        
        DocumentFactory docFactory = new DefaultDocumentFactory(fI18n);
        ParagraphStyle paraStyle = titlePage.getDefaultParagraphStyle();
        CharacterStyle charStyle = titlePage.getDefaultCharacterStyle();
        Document oldTitlePage = docFactory.createDocument(paraStyle, charStyle);
        
        fDocument.generateTitlePage(oldTitlePage, paraStyle, charStyle);
        if (!TextLevelManager.titlePagesAreEqual(oldTitlePage, titlePage))
            // not the automatically created title page -> nothing to transfer  
            return;
        
        // Other levels whose title pages differ from the default are candidates.
        List<TextProperty> titlePageList = new ArrayList<TextProperty>();
        int[] textPropertyIDList = new int[] { PropertyIDs.TITLE_PAGE_EXPOSE, PropertyIDs.TITLE_PAGE_TREATMENT, PropertyIDs.TITLE_PAGE_SCRIPT };
        for (int i : textPropertyIDList) {
            // skip the currently edited ID and all matching title pages
            if (textPropertyID != i) {
                TextProperty textProp = (TextProperty)fDocument.findProperty(i);
                if (!TextLevelManager.titlePagesAreEqual(oldTitlePage, textProp.getValue()))
                    titlePageList.add(textProp);
            }
        }
        if (titlePageList.isEmpty())
            // no separate title pages -> no need to offer transfer
            return;
        
        List<String> titlePageNameList = new ArrayList<String>();
        for (Iterator<TextProperty> iter = titlePageList.iterator(); iter.hasNext(); ) {
            TextProperty textProp = iter.next();
            switch (textProp.getID()) {
            case PropertyIDs.TITLE_PAGE_EXPOSE:
                titlePageNameList.add(fI18n.format(Messages.TEXTS_EXPOSE));
                break;
            case PropertyIDs.TITLE_PAGE_TREATMENT:
                titlePageNameList.add(fI18n.format(Messages.TEXTS_TREATMENT));
                break;
            case PropertyIDs.TITLE_PAGE_SCRIPT:
                titlePageNameList.add(fI18n.format(Messages.TEXTS_SCRIPT));
                break;
            }
        }
        String[] titlePageNames = titlePageNameList.toArray(new String[titlePageNameList.size()]);
        
        OfferTitlePageTransferDialog dlg = new OfferTitlePageTransferDialog(getShell(), fI18n, 
        		titlePageNames);
        int result = dlg.open();
        // Result 0 means accept; an index outside the list cancels.
        if (result != 0)
			return;
		int titlePageIndex = dlg.getSelectedTitlePage();
		if (titlePageIndex < 0 || titlePageIndex >= titlePageList.size())
		    return;
	    int sourceTextPropertyID = titlePageList.get(titlePageIndex).getID();

	    // The chosen level's title page is copied into the current level's property.
	    TextLevelManager.transferTextProperty(fDocument, sourceTextPropertyID, textPropertyID);
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(getClass().getSimpleName());
        stringBuilder.append('(');
        if (getPanelView() != null && getPanelView().getMainWindow() != null) {
            // 1-based position among text panels before this one in the main window.
            int idx = 1;
            MainWindow mainWindow = getPanelView().getMainWindow();
            for (int panelViewIdx = 0; panelViewIdx < mainWindow.getPanelViewCount(); ++panelViewIdx) {
                PanelView panelView = mainWindow.getPanelView(panelViewIdx);
                if (panelView == getPanelView()) {
                    break;
                }
                if (panelView.getMainPanel() instanceof TextPanel) {
                    idx++;
                }
            }
            stringBuilder.append(idx);
        } else {
            stringBuilder.append("not attached");
        }
        stringBuilder.append(", ");
        if (fCurrentGenerator != null) {
            stringBuilder.append(fCurrentGenerator.getClass().getSimpleName());
        } else {
            stringBuilder.append("<null>");
        }
        stringBuilder.append(')');
        return stringBuilder.toString();
    }

    /**
     * An extended {@link PagedText} class that restricts the caret position to positions allowed
     * by generator.
     */
    class TextPanelPagedText extends PagedText {

        private final TextGenerator fGenerator;

        TextPanelPagedText(Composite parent, TextGenerator generator) {
            super(parent, SWT.NONE);
            fGenerator = generator;
            setSelectionForeground(getDisplay().getSystemColor(SWT.COLOR_BLACK));
            setSuitableSelectionBG();
        }

        /**
         * Guard against too-dark selection backgrounds
         */
        private void setSuitableSelectionBG() {
            RGB selectionBG = getSelectionBackground().getRGB();
            int brightness = (selectionBG.red + selectionBG.green + selectionBG.blue) / 3;
            if (brightness < 128) {
                if (brightness == 0) {
                    selectionBG.red = 177;
                    selectionBG.green = 215;
                    selectionBG.blue = 255;
                } else {
                    double factor = 128d / brightness;
                    selectionBG.red = Math.min(255, (int) (selectionBG.red * factor));
                    selectionBG.green = Math.min(255, (int) (selectionBG.green * factor));
                    selectionBG.blue = Math.min(255, (int) (selectionBG.blue * factor));
                }
                final Color lightBGColor = new Color(getDisplay(), selectionBG);
                setSelectionBackground(lightBGColor);
                // The color is created here, so it is disposed with the widget.
                addDisposeListener(new DisposeListener() {
                    public void widgetDisposed(DisposeEvent e) {
                        lightBGColor.dispose();
                    }
                });
            }

        }

        @Override
        protected int validateCaretOffset(int offset) {
            // The generator decides which offsets the caret may take.
            return fGenerator.validateCaretOffset(offset);
        }

    }

    /**
     * Find group that forwards its search parameters and find steps to the current generator.
     */
    private class TextPanelFindGroup extends FindReplaceGroup {

        public TextPanelFindGroup(Composite parent, I18n i18n) {
            super(parent, i18n);
        }

        @Override
        public void setSearchParams(String searchString, boolean caseSensitive, boolean wholeWords) {
            super.setSearchParams(searchString, caseSensitive, wholeWords);

            if (fCurrentGenerator != null) {
                // Search parameters also reach the current text, so its matches are highlighted.
                fCurrentGenerator.setSearchParams(searchString, caseSensitive, wholeWords);
            }
        }

        @Override
        public void findPrevious() {
            // The generator moves its selection first, then the base class updates its own state.
            if (fCurrentGenerator != null) {
                fCurrentGenerator.selectPreviousSearchResult();
            }
            super.findPrevious();
        }

        @Override
        public void findNext() {
            if (fCurrentGenerator != null) {
                fCurrentGenerator.selectNextSearchResult();
            }
            super.findNext();
        }

        @Override
        protected boolean isSearchTermSelected() {
            // Compares the selected text with the term, lowercasing both when matching is
            // case-insensitive. Whole-word mode requires non-letter-or-digit characters, or the
            // text edge, on both sides; errors are logged and the base class decides.
            try {
                String searchString = getSearchString();
                if (searchString.length() == 0) {
                    return false;
                }

                Point selection = fCurrentGenerator.getControl().getSelection();
                if (selection.x == selection.y) {
                    return false;
                }

                Document ds = fCurrentGenerator.getDocument();
                String selText = ds.getText(selection.x, selection.y - selection.x);
                if (!getCaseSensitive()) {
                    selText = selText.toLowerCase();
                    searchString = searchString.toLowerCase();
                }
                if (getWholeWords()) {
                    boolean atBeginning = (selection.x == 0 || !Character
                            .isLetterOrDigit(ds.getText(selection.x - 1, 1).charAt(0)));
                    boolean atEnd = (selection.y == ds.getTextLength() || !Character
                            .isLetterOrDigit(ds.getText(selection.y, 1).charAt(0)));

                    if (!atBeginning || !atEnd) {
                        return false;
                    }
                }
                return selText.equals(searchString);

            } catch (Throwable th) {
                sLogger.error("Failed to test search string selection.", th);
            }

            return super.isSearchTermSelected();
        }

        @Override
        public void replace() {
            String searchString = getSearchString();
            String replaceWithString = getReplaceWithString();
            ReplaceMode replaceMode = getReplaceMode();

            switch (replaceMode) {
            case REPLACE_ONCE:
            case REPLACE_ONCE_FIND_NEXT: {
                // If the selection is not a match, the call only finds the next match.
                if (!isSearchTermSelected()) {
                    findNext();
                    return;
                }
                Point selection = fCurrentGenerator.getControl().getSelection();
                String label;
                try {
                    // The replacement is one labelled undo step.
                    fDocument.startCompoundEdit();
                    SearchAndReplace.replace(fCurrentGenerator.getDocument(), selection.x, selection.y
                            - selection.x, replaceWithString, fCurrentGenerator.getEditor().generateTextChangeInfo());
                } finally {
                    label = fI18n.format(Messages.TEXTS_REPLACE_ONCE_EDIT).replace("%searchString%", searchString)
                            .replace("%replaceString%", replaceWithString);
                    fDocument.endCompoundEdit(label);
                }
                if (ReplaceMode.REPLACE_ONCE_FIND_NEXT.equals(replaceMode)) {
                    findNext();
                }
            }
                break;
            case REPLACE_ALL_IN_TEXT: {
                // Scope bits follow getRequestedElementLevels: 1 for the expose, 2 for the
                // treatment, 4 for the script.
                int scope = 0;
                String scopeDescription = " ";
                if (fCurrentGenerator == fExposeGenerator) {
                    scope = 1;
                    scopeDescription = fI18n.format(Messages.TEXTS_REPLACE_SCOPE_EXPOSE);
                } else if (fCurrentGenerator == fTreatmentGenerator) {
                    scope = 2;
                    scopeDescription = fI18n.format(Messages.TEXTS_REPLACE_SCOPE_TREATMENT);
                } else if (fCurrentGenerator == fScriptGenerator) {
                    scope = 4;
                    scopeDescription = fI18n.format(Messages.TEXTS_REPLACE_SCOPE_SCRIPT);
                }

                String messagePattern = fI18n.format(Messages.TEXTS_REPLACE_ALL_EDIT);
                SearchAndReplace.SearchParameters params = new SearchAndReplace.SearchParameters(getSearchString(),
                        getCaseSensitive(), getWholeWords());

                String replacedCountMessage;
                SearchAndReplace search = new SearchAndReplace(fDocument, params);
                search.collectResults(fDocument, scope);
                // Matches are counted before replacing so the message can show the count.
                int numReplacements = search.countResults();

                if (numReplacements == 0) {
                    replacedCountMessage = fI18n.format(Messages.TEXTS_REPLACED_NOTHING);
                } else {
                    if (numReplacements == 1) {
                        replacedCountMessage = fI18n.format(Messages.TEXTS_REPLACED_ONCE);
                    } else {
                        replacedCountMessage = fI18n.format(Messages.TEXTS_REPLACED_X_TIMES).replace("%MatchCount%",
                                Integer.toString(numReplacements));
                    }
                    String label = messagePattern.replace("%searchString%", searchString)
                            .replace("%replaceString%", replaceWithString).replace("%scope%",
                                    scopeDescription);
                    // The view state is locked so scrolling stays put during the bulk change.
                    fCurrentGenerator.getControl().lockViewState();
                    search.replace(fDocument.getEditManager(), replaceWithString, label, fCurrentGenerator.getEditor()
                            .generateTextChangeInfo());
                    fCurrentGenerator.getControl().unlockViewState();
                }

                MessageBox messageBox = new MessageBox(getShell(), SWT.ICON_INFORMATION | SWT.OK);
                messageBox.setText(fI18n.format(Messages.TEXTS_REPLACE));

                messageBox.setMessage(replacedCountMessage);
                messageBox.open();
            }
                break;
            case REPLACE_ALL_IN_DOCUMENT:
                try {
                    // Document-wide replace uses the rename dialog; the view state is unlocked
                    // even if it fails.
                    fCurrentGenerator.getControl().lockViewState();
                    EditActionsWithRename.runReplaceDialog(fDocument, searchString, replaceWithString,
                            getWholeWords(), getCaseSensitive(), false, false);
                } finally {
                    fCurrentGenerator.getControl().unlockViewState();
                }
                break;
            }
        }

        @Override
        public void show(String preset, boolean takeFocus) {
            // The group is first made visible, then the base class applies the preset.
            showFindGroup(true);
            super.show(preset, takeFocus);
        }

        @Override
        public void hide() {
            // Hiding clears the text's highlights but keeps the options, then the text takes
            // focus.
            showFindGroup(false);
            if (fCurrentGenerator != null) {
                fCurrentGenerator.setSearchParams(null, getCaseSensitive(), getWholeWords());
                fCurrentGenerator.grabKeyboardFocus();
            }
        }
    }

    /**
     * Helper class to handle focus changes.
     */
    class PagedTextFocusHandler {

        private Control fCurrentFocusText;
        private Control fPreviousFocusText;

        /**
         * {@link Control} of this panel that last received keyboard focus or null.
         *
         * @return Control or null
         */
        public Control getLastFocusControl() {
            return fCurrentFocusText;
        }

        public void focusChanged(Control newFocusControl) {
            // Ignored until every control it compares against exists.
            if (fStepParentElementView == null || fSceneParentElementView == null || fHelpTextEditor == null
                    || fCurrentGenerator == null || fFindReplaceGroup == null || fAnnotationGroup == null
                    || fFootnoteGroup == null) {
                return;
            }
            if (newFocusControl == fStepParentElementView.getStyledText()
                    || newFocusControl == fSceneParentElementView.getStyledText()
                    || newFocusControl == fHelpTextEditor.getControl()
                    || newFocusControl == fCurrentGenerator.getControl()
                    || newFocusControl == fFindReplaceGroup.getSearchControl()
                    || newFocusControl == fAnnotationGroup.getStyledText()
                    || newFocusControl == fFootnoteGroup.getStyledText()) {

                fCurrentFocusText = newFocusControl;
                // A recognized control that is neither a paged nor a styled text, such as the
                // search field, turns all indicators off.
                if (!(fCurrentFocusText instanceof PagedText) && !(fCurrentFocusText instanceof StyledText)) {
                    disableAllFocusIndicators();
                    return;
                }

                // Change focus indicators of all generators, always
                for (TextGenerator gen : fGenerators) {
                    boolean isFocused = newFocusControl == gen.getControl();
                    gen.getFocusIndicator().setFocusIndication(isFocused);
                }

                // ... and actions, but only if focus changed
                if (fPreviousFocusText == fCurrentFocusText) {
                    return;
                }

                fPreviousFocusText = fCurrentFocusText;

                // Script actions are only enabled while the script text has focus.
                fFormattingActions.setScriptActionsEnabled(newFocusControl == fScriptGenerator.getControl());

                // Extra formatting is allowed only in the main text.
                boolean miscFormattingEnabled = false;
                if (fCurrentFocusText == fHelpTextEditor.getControl()//
                        || fCurrentFocusText == fAnnotationGroup.getStyledText()) {
                    // Help and annotation editors get no format actions.
                    fFormattingActions.updateTextFormatActions(null, 0);
                } else if (fCurrentFocusText == fStepParentElementView.getStyledText()) {
                    fFormattingActions.updateTextFormatActions(fStepParentElementView.getEditor(), 0);
                } else if (fCurrentFocusText == fSceneParentElementView.getStyledText()) {
                    fFormattingActions.updateTextFormatActions(fSceneParentElementView.getEditor(), 0);
                } else if (fCurrentFocusText == fFootnoteGroup.getStyledText()) {
                    fFormattingActions.updateTextFormatActions(fFootnoteGroup.getEditor(), 0);
                } else if (fCurrentFocusText == fCurrentGenerator.getControl()) {
                    miscFormattingEnabled = true;
                    fFormattingActions.updateTextFormatActions(fCurrentGenerator.getEditor());
                    fCurrentGenerator.updateFormattingActions();
                }
                fFormattingActions.setExtraFormattingActionsEnabled(miscFormattingEnabled);
                fFormattingActions.getInsertAnnotationAction().setEnabled(canInsertAnnotation());

                fStepParentElementView.getFocusIndicator().setFocusIndication(
                        fCurrentFocusText == fStepParentElementView.getStyledText());
                fSceneParentElementView.getFocusIndicator().setFocusIndication(
                        fCurrentFocusText == fSceneParentElementView.getStyledText());

                fAnnotationGroup.getFocusIndicator().setFocusIndication(
                        fCurrentFocusText == fAnnotationGroup.getStyledText());
                fFootnoteGroup.getFocusIndicator().setFocusIndication(fCurrentFocusText == fFootnoteGroup.getStyledText());

            } else {
                disableAllFocusIndicators();
            }
        }

        private void disableAllFocusIndicators() {
            for (TextGenerator gen : fGenerators) {
                if (gen.getFocusIndicator() != null) {
                    gen.getFocusIndicator().setFocusIndication(false);
                }
            }
            if (fStepParentElementView.getFocusIndicator() != null) {
                fStepParentElementView.getFocusIndicator().setFocusIndication(false);
            }

            if (fSceneParentElementView.getFocusIndicator() != null) {
                fSceneParentElementView.getFocusIndicator().setFocusIndication(false);
            }

            if (fAnnotationGroup.getFocusIndicator() != null) {
                fAnnotationGroup.getFocusIndicator().setFocusIndication(false);
            }

            if (fFootnoteGroup.getFocusIndicator() != null) {
                fFootnoteGroup.getFocusIndicator().setFocusIndication(false);
            }
        }

    }

    /**
     * Focus indication and decorations of a PagedText control.
     */
    class PagedTextDecorations extends KeyboardFocusIndicator implements CaretListener {

        /**
         * Lines of top shadow.
         */
        public static final int TOP_SHADOW_HEIGHT = 6;

        private final TextGenerator fTextGenerator;
        private final PagedText fPagedText;

        private Rectangle fOverlayBounds;
        private Rectangle fSceneHeadingBounds;
        private Color fBlack;
        private Color fWhite;
        private RGB fActiveColor;
        private RGB fHighlightColor;
        private RGB fActiveObjectColor;
        private int fActiveObjectOffset;
        private boolean fCaretUpdateScheduled = false;

        private final int fDeviceDPI;
        private final LengthToPointConverter fLengthConverter = new LengthToPointConverter();

        private List<NewElementHighlightAnimation> fNewElementAnimations;

        /**
         * Fades the frame of a new element from yellow to the active color.
         */
        private class NewElementHighlightAnimation extends AnimationTimer {

            final ScriptElement fElement;

            RGB fEffectiveColor;

            public NewElementHighlightAnimation(Display display, long totalAnimationTime, ScriptElement element) {
                super(display, totalAnimationTime);
                fElement = element;
                fEffectiveColor = fHighlightColor;
            }

            private void removeSelf() {
                fNewElementAnimations.remove(this);
            }

            @Override
            protected void doAnimation(int progress) {
                if (fPagedText.isDisposed()) {
                    cancel();
                    removeSelf();
                    return;
                }

                // It removes itself at 100 percent but still paints that final frame.
                if (progress == 100) {
                    removeSelf();
                }

                int partIndex = fTextGenerator.findPart(fElement);
                ElementTextPart part = fTextGenerator.getPart(partIndex);
                Rectangle bounds = getElementOverlayBounds(part);
                if (bounds == null) {
                    return;
                }

                // Linear blend; example: progress 25 gives red = (active.red*25 + 255*75) / 100.
                int invProgress = 100 - progress;
                fEffectiveColor = new RGB(//
                        (fActiveColor.red * progress + fHighlightColor.red * invProgress) / 100,//
                        (fActiveColor.green * progress + fHighlightColor.green * invProgress) / 100,//
                        (fActiveColor.blue * progress + fHighlightColor.blue * invProgress) / 100//
                        );
                fPagedText.redraw(bounds.x, bounds.y, bounds.width, bounds.height, true);
            }
        }

        public PagedTextDecorations(TextGenerator textGenerator, PagedText pagedText) {
            super(pagedText);
            fTextGenerator = textGenerator;
            fPagedText = pagedText;

            // The highlight starts yellow; device DPI is needed to turn point sizes into pixels.
            fActiveColor = fFocusColor.getRGB();
            fHighlightColor = new RGB(255, 255, 20); // some light yellow
            fBlack = TextPanel.this.getDisplay().getSystemColor(SWT.COLOR_BLACK);
            fWhite = TextPanel.this.getDisplay().getSystemColor(SWT.COLOR_WHITE);

            fDeviceDPI = TextPanel.this.getDisplay().getDPI().y;

            fPagedText.addCaretListener(this);
            fNewElementAnimations = new ArrayList<>();
        }

        @Override
        protected void disposed(Composite clientArea) {
            if (clientArea == fPagedText) {
                fPagedText.removeCaretListener(this);
            }
        }
	
		/**
		 * Paints the decorations in the PagedText.
		 * In particular paints the active element indication on the ScriptDocument itself
		 * and draws a message if no element step/scene is found.
		 */
		@Override
		public void paintControl( PaintEvent event )
		{
			PagedText widget = (PagedText)event.widget;
			if ( !widget.hasContent() )
			{   // the document is being loaded at the moment.  Display appropriate message.
				paintAssemblingTextMessage( event );
			}

			// Advanced mode is needed for alpha; the previous mode and full alpha are restored at
			// the end.
			boolean advanced = event.gc.getAdvanced();
			event.gc.setAdvanced( true );
			if ( event.gc.getAdvanced() )
			{	// if not display advanced is supported, don't draw the shadow
				paintShadow( event );
			}

			// An empty level shows a help message once its text exists; otherwise frames, hints
			// and the object halo are drawn.
			if ( fCurrentGenerator != null && fCurrentGenerator.countParts() == 0 )
			{   // if the active view has no parts, draw the message that no plot elements or scenes have been found
				if( widget.hasContent() )
				{	// only show the message when the text is assembled.
					paintNoElementMessage( event );
				}
			}
			else
			{	// draw the backdrop rectangle and its label
				paintActiveElementFrame( event );
				paintSceneHeadingIndication( event );
				paintActiveObject( event );
			}
			event.gc.setAdvanced( advanced );
			event.gc.setAlpha( 0xff );

			// The base focus border is skipped in fullscreen.
			if ( !isFullscreen() )
			{
				super.paintControl( event );
			}
		}

		private void paintShadow( PaintEvent event )
		{
			Rectangle clientArea = ((PagedText)event.widget).getClientArea();
			event.gc.setForeground( fBlack );

			// Alpha halves per line: 32, 16, 8, 4, 2, 1.
			int alpha = 32;
			for( int y = 0 ; y < TOP_SHADOW_HEIGHT ; y++ )
			{	// the alpha halves with every line
				event.gc.setAlpha( alpha );
				event.gc.drawLine( clientArea.x, clientArea.y + y, clientArea.x + clientArea.width, clientArea.y + y );
				alpha = alpha / 2; 
			}
		}
	
		/**
		 * Draws the active element.
		 */
		private void paintActiveElementFrame( PaintEvent event )
		{
			int caretOffset = fPagedText.getCaretOffset();
			ElementTextPart activePart = fTextGenerator.getTextPartAtOffset( caretOffset );
			if ( activePart == null )
			{   // nothing special has to be done for the document title
				return;
			}

			boolean activeDrawn = false;
			for( NewElementHighlightAnimation animation : fNewElementAnimations )
			{
				if ( animation.fElement == activePart.fElement )
				{	// don't draw the border double
					activeDrawn = true;
				}
				
				// position of the frame
				int position = fTextGenerator.findPart( animation.fElement );
				ElementTextPart part = fTextGenerator.getPart( position );
				Rectangle overlayRect = getElementOverlayBounds( part );
				if( overlayRect == null )
				{	// no bound, we can ignore this part (might have been deleted since painting started)
					continue;
				}

				int textPropertyID = part.getTextPropertyID();
				// Animated frames get a label only when the caret is inside them.
				boolean labelAllowed = part.containsDocumentOffset( caretOffset );
				paintActiveElementFrame( event.gc, animation.fEffectiveColor, overlayRect, part, textPropertyID, labelAllowed );
			}

			if ( !activeDrawn && fShowActiveElementFrame)
			{     // get the coordinates of the frame
                  Rectangle overlayRect = getElementOverlayBounds( activePart );
                  setOverlayBounds( overlayRect );
                  
                  if( overlayRect != null )
                  {
                        // we show the frame with a label                       
                        int activePartTextPropertyID = activePart.getTextPropertyID();
                        paintActiveElementFrame( event.gc, fActiveColor, fOverlayBounds, activePart, activePartTextPropertyID, true );
                  }
			}
		}

		private void paintActiveElementFrame( GC gc, RGB rgb, Rectangle overlayRect, ElementTextPart part, int textPropertyID, boolean labelAllowed )
		{
			// Left-to-right gradient from alpha 0x20 to transparent over the frame.
			Color lightActive = new Color( gc.getDevice(), rgb );
			Pattern pattern = new Pattern ( gc.getDevice(), overlayRect.x, overlayRect.y, overlayRect.x + overlayRect.width, overlayRect.y, lightActive, 0x20, lightActive, 0x00 );

			gc.setBackgroundPattern( pattern );
			gc.fillRectangle( overlayRect );
			gc.setBackgroundPattern( null );
			lightActive.dispose();
			pattern.dispose();

			if ( labelAllowed && fLabelActiveElementFrame )
			{   // write the description
				String label;
				ScriptElement element = part.fElement;
				// Title page and pre-text parts belong to the document; other document parts get
				// no label.
				if ( element instanceof ScriptDocument )
				{   // determine the appropriate label for the document title page and pre-text
					switch( textPropertyID )
					{
						case PropertyIDs.TITLE_PAGE:
						case PropertyIDs.TITLE_PAGE_EXPOSE:
						case PropertyIDs.TITLE_PAGE_TREATMENT:
						case PropertyIDs.TITLE_PAGE_SCRIPT:
							label = fI18n.format( Messages.TEXTS_TITLE_PAGE );
							break;
	
						case PropertyIDs.PRE_TEXT_EXPOSE:
						case PropertyIDs.PRE_TEXT_TREATMENT:
						case PropertyIDs.PRE_TEXT_SCRIPT:
							label = fI18n.format( Messages.TEXTS_PRE_TEXT );
							break;
	
						default:
							label = "";
							break;
					}
				}
				else
				{   // plot elements and scenes
					// With numbering the type label is shown, since numbers are already in the
					// text; otherwise the enumeration label.
					if ( fCurrentGenerator.hasNumbering() )
					{
						label = element.getTypeLabel();
					}
					else
					{
						label = element.getEnumerationLabel();
					}
				}
				
				if ( label.length() == 0 )
				{   // for a scene without a type specification, no description is drawn
					return;
				}

				// the position of the description
				// since the text start slightly to the right of the text range, roughly the start of the text which is invisible is used
				// to determine whether some text is beneath the description
				int labelBoundPosition;
				// The label is right-aligned before the text start, but no further right than the
				// frame end minus the overlap.
				int offset = part.getOffset();
				if ( part.isFirst() )
				{
					labelBoundPosition = offset;
				}
				else
				{
					labelBoundPosition = offset + 1;
				}
				labelBoundPosition = Math.min( fPagedText.getTextBounds( labelBoundPosition, labelBoundPosition ).x, overlayRect.x + overlayRect.width - getOverlayboundsTextOverlap() );

				// max width to be used
				int maxLabelWidth = labelBoundPosition - ( overlayRect.x + (int)( 2.0 * fPagedText.getScaleX() ) ) - (int)( 2.0 * fPagedText.getScaleX() );

				// determine the font to be used
				double fontPt = Math.max( 6.0, Math.min( 12.0 * fPagedText.getScaleY() * 72.0 / fDeviceDPI, 1.5 * maxLabelWidth / label.length() ) );
				FontData boldFont = WidgetFactory.getSystemBoldFont().getFontData()[ 0 ];
				FontData font = new FontData( boldFont.getName(), (int)( fontPt - 0.5 ), SWT.NORMAL );
				Font labelFont = new Font( gc.getDevice(), font );
				gc.setFont( labelFont );

				// A label that still doesn't fit is not drawn.
				Point labelSize = gc.stringExtent( label );
				if ( labelSize.x > maxLabelWidth )
				{	// if the desired label doesn't fit into the available space, dont't draw it
					labelFont.dispose();
					return;
				}

				// paint the border description with a drop shadow
				int labelPositionX = labelBoundPosition - (int)( 2.0 * fPagedText.getScaleX() ) - labelSize.x;
				final int labelPositionY = overlayRect.y + ( overlayRect.height - labelSize.y ) / 2;
				final int drawPositionY = Math.min( overlayRect.y, labelPositionY );
				// A white copy one pixel right, then a copy in half the frame color one pixel up.
				gc.setAlpha( 0x78 );
				gc.setForeground( fWhite );
				gc.drawString( label, labelPositionX + 1, drawPositionY, true );
				gc.setAlpha( 0x82 );
				Color activeLight = new Color( gc.getDevice(), rgb.red / 2, rgb.green / 2, rgb.blue / 2 );
				gc.setForeground( activeLight );
				gc.drawString( label, labelPositionX, drawPositionY - 1, true );
				activeLight.dispose();
				labelFont.dispose();
			}
		}

		/**
		 * Draws the scene heading indication
		 * @param event the paint event
		 */
		private void paintSceneHeadingIndication( PaintEvent event )
		{
			// Hints appear only for scene-heading texts showing headings, with the caret before
			// the part's text.
			if ( !fShowSceneHeadingIndication )
			{
				return;
			}
		
			if ( ( fTextGenerator instanceof SceneHeadingTextGenerator )
					&& ( (SceneHeadingTextGenerator)fTextGenerator ).getShowSceneHeadings() )
			{	// Displays a scene selection indication
				int caretOffset = fPagedText.getCaretOffset();
				ElementTextPart activePart = fTextGenerator.getTextPartAtOffset( caretOffset );
				if ( activePart == null )
				{	// TO DO: only text exist, so no element has ever been selected.  Draw hint to the user to select one.
					return;
				}

				if ( activePart instanceof SceneHeadingTextPart && ( caretOffset < activePart.getTextOffset() ) )
				{
					Rectangle overlayRect = getElementSceneHeadingBounds( activePart, caretOffset );
					setSceneHeadingBounds( overlayRect );
					if ( overlayRect != null )
					{
						paintSceneHeadingIndication( event.gc, overlayRect );
					}
				}
			}
		}
		
		private void paintSceneHeadingIndication( GC gc, Rectangle overlayRect )
		{
			CharacterStyle sceneSettings = fTextGenerator.getTextSettings().getCharacterStyle( ScriptTextSettings.kPrimaryHeadingSpec.name );
			// flag bit 1 of the paragraph style marks the heading as upper case
			boolean uppercase = ( (fTextGenerator.getTextSettings().getParagraphStyle( ScriptTextSettings.kPrimaryHeadingSpec.name ) ).getFlags() & ParagraphStyle.ALL_CAPS ) != 0
									|| CapsStyle.ALL_CAPS.equals( sceneSettings.getCapsStyle() );
			// The minimum size here is 2 pt.
			double fontPt = Math.max( 2.0, 12.0 * fPagedText.getScaleY() * 72.0 / fDeviceDPI );
			FontData fontData = new FontData( sceneSettings.getFont().getName(), (int)( fontPt - 0.5 ), SWT.NORMAL );
			Font labelFont = new Font( gc.getDevice(), fontData );
			
			gc.setFont( labelFont );
			gc.setAlpha( 100 );
			gc.setForeground( fBlack );
			
			SceneHeadingLayout location = fTextGenerator.getTextSettings().getSceneHeadingLayout();
			switch( location )
			{
				case GERMAN:
					paintSceneHeadingIndicationGerman( gc, overlayRect, uppercase );
					break;

				default:
					paintSceneHeadingIndicationInternational( gc, overlayRect, uppercase );
					break;
			}
			
			labelFont.dispose();
		}

		/**
		 * German layout: location on the left, inside/outside and time of day on the right.
		 */
		private void paintSceneHeadingIndicationGerman( GC gc, Rectangle overlayRect, boolean uppercase )
		{
			String location = fDocument.getLocationString();
			String daytime = fDocument.getInsideOutsideName( 0 ) + "/" + fDocument.getTimeOfDayBuiltInName( 1 );

			if ( uppercase )
			{	// convert to upper case
				location = location.toUpperCase();
				daytime = daytime.toUpperCase();
			}
				
			// draw location on the left
			gc.drawString( location, overlayRect.x, overlayRect.y, true );
				
			// draw daytime on the right
			Point stringSize = gc.stringExtent( daytime );
			gc.drawString( daytime, overlayRect.x + overlayRect.width - stringSize.x, overlayRect.y - 1, true );
		}

		/**
		 * International layout: one line joining inside/outside, location and time of day.
		 */
		private void paintSceneHeadingIndicationInternational( GC gc, Rectangle overlayRect, boolean uppercase )
		{
			String linePart1 = fDocument.getInsideOutsideName( 0 ) + ". " + fDocument.getLocationString() + " - " + fDocument.getTimeOfDayBuiltInName( 1 );
			if ( uppercase )
			{	// convert to upper case
				linePart1 = linePart1.toUpperCase();
			}
				
			// draw location on the left
			gc.drawString( linePart1, overlayRect.x, overlayRect.y - 1 , true );
		}

		private void paintActiveObject( PaintEvent event )
		{
			// The halo is shown only while a group is open and an object is active.
			if ( ( !fAnnotationGroup.getVisible() && !fFootnoteGroup.getVisible() )
					|| fActiveObjectColor == null )
			{	// don't paint the highlight in the viewer if the note is not opened
				return;
			}
	
			if ( fActiveObjectOffset < 0 || fPagedText.getCharCount() <= fActiveObjectOffset )
			{	// For some reason, the drawing can be called with a null (zero length) document data.
				return;
			}
			
			Rectangle characterBounds;
			try
			{	// The text can have been deleted before the bounds are fetched,
				// hence we try/catch here
				characterBounds = fPagedText.getTextBounds( fActiveObjectOffset, fActiveObjectOffset );
			}
			catch( Exception e )
			{
				sLogger.debug( "Exception while trying to paint object highlight. Offset " + fActiveObjectOffset + ", char count: " + fPagedText.getCharCount() + ".", e );
				return;
			}
			
			boolean advanced = event.gc.getAdvanced();
			int antialias = event.gc.getAntialias();
			if ( !advanced )
			{	// enable advanced rendering
				event.gc.setAdvanced( true );
			}
			if ( event.gc.getAdvanced() )
			{   // if not advanced rendering is supported, don't draw an anti-aliased halo
				event.gc.setAntialias( SWT.ON );
			}

			// Halo size is 5/3 of the larger character side; example: 8x16 gives 26.
			int centerX = characterBounds.x + characterBounds.width / 2;
			int centerY = characterBounds.y + characterBounds.height / 2;
			int size = Math.max( characterBounds.width, characterBounds.height );
			int haloSize = size + size * 2 / 3;
			characterBounds.x = centerX - haloSize / 2;
			characterBounds.y = centerY - haloSize / 2;
			characterBounds.width = haloSize;
			characterBounds.height = haloSize;
			Color color = new Color( event.gc.getDevice(), fActiveObjectColor );
			event.gc.setForeground( color );
			// Alpha shrinks to 2/3 per ring and size grows by 1: 180, 120, 80 and so on, 12 rings
			// until alpha reaches 0.
			for ( int alpha = 0xb4 ; alpha > 0 ; alpha = alpha * 2 / 3, haloSize += 1 )
			{
		 		event.gc.setAlpha( alpha );
				event.gc.drawOval( centerX - haloSize / 2, centerY - haloSize / 2, haloSize, haloSize );
			}
			color.dispose();

			event.gc.setAntialias( antialias );
			event.gc.setAdvanced( advanced );
		}

		void setActiveObjectInfo( int offset, RGB color )
		{
			// Repaints only when the offset or color changed.
			if ( offset == fActiveObjectOffset
					&& ( fActiveObjectColor != null && fActiveObjectColor.equals( color )
							|| fActiveObjectColor == null && color == null ) )
			{	// nothing changed.
				return;
			}
	
			fActiveObjectOffset = offset;
			fActiveObjectColor = color;
			if ( fCurrentGenerator != null && fCurrentGenerator.getControl() != null && !fCurrentGenerator.getControl().isDisposed() )
			{
				fCurrentGenerator.getControl().redraw();
			}
		}

		/**
		 * Sets the indication rectangle for the highlighted part.
		 * If the rectangle parameter differs from the current rectangle,
		 * the old indication area is repainted. In other words; this function turns the border on or off.
		 * @param bounds the outline of the new area to highlight. If null, no area will be highlighted.
		 */
		private void setOverlayBounds( Rectangle bounds )
		{
			// The old and new areas are repainted, one pixel larger to include the border.
			if ( fOverlayBounds != null && fOverlayBounds.equals( bounds ) || fOverlayBounds == null && bounds == null )
			{   // no change
				return;
			}
	
			if ( fOverlayBounds != null )
			{   // hide the old border
				fPagedText.redraw( fOverlayBounds.x, fOverlayBounds.y, fOverlayBounds.width + 1, fOverlayBounds.height + 1, false );
			}
			
			fOverlayBounds = bounds;
			if ( fOverlayBounds != null )
			{   // paint the new border
				fPagedText.redraw( fOverlayBounds.x, fOverlayBounds.y, fOverlayBounds.width + 1, fOverlayBounds.height + 1, false );
			}
		}

		private void setSceneHeadingBounds( Rectangle bounds )
		{
			// 5-pixel margins around the heading hint are repainted.
			if ( fSceneHeadingBounds != null && fSceneHeadingBounds.equals( bounds ) || fSceneHeadingBounds == null && bounds == null )
			{   // no change
				return;
			}

			if ( fSceneHeadingBounds != null )
			{   // repaint the old scene heading area with its border insets
				fPagedText.redraw( fSceneHeadingBounds.x - 5, fSceneHeadingBounds.y - 5, fSceneHeadingBounds.width + 11, fSceneHeadingBounds.height + 11, false );
			}

			fSceneHeadingBounds = bounds;
			if ( fSceneHeadingBounds != null )
			{   // paint the scene heading with its border insets
				fPagedText.redraw( fSceneHeadingBounds.x - 5, fSceneHeadingBounds.y - 5, fSceneHeadingBounds.width + 11, fSceneHeadingBounds.height + 11, false );
			}
		}

		/**
		 * Draws the "please wait" message
		 */
		private void paintAssemblingTextMessage( PaintEvent event )
		{
			Rectangle clientArea = ( (PagedText)event.widget ).getClientArea();
			TextLayout layout = new TextLayout( event.gc.getDevice() );
			layout.setText( fI18n.format( Messages.TEXTS_TEXT_IS_GENERATED ) );
			// Text wider than half the area wraps at half width and is centered.
			if ( layout.getLineBounds( 0 ).width > clientArea.width / 2 )
			{	// break the text if needed
				layout.setWidth( clientArea.width / 2 );
			}
			Rectangle bounds = layout.getBounds();
			layout.draw( event.gc, clientArea.x + ( clientArea.width - bounds.width ) / 2, clientArea.y + ( clientArea.height - bounds.height ) / 2 );
			layout.dispose();
		}

		/**
		 * Draws the message if no scenes or plot steps have been found.
		 */
		private void paintNoElementMessage( PaintEvent event )
		{
			Rectangle clientArea = ( (PagedText)event.widget ).getClientArea();
			TextLayout layout = new TextLayout( event.gc.getDevice() );

			// Chooses among no elements at all, none in the viewed plot, and none visible.
			if( fCurrentGenerator == fExposeGenerator )
			{	// in plot mode.
				boolean noSteps = new ElementManager( fDocument ).getAllSteps().size() == 0;
				
				if ( noSteps )
				{   // no plot steps found.  Draw text to aid the user.
					layout.setText( fI18n.format( Messages.TEXTS_NO_ELEMENT_STEP ) );
				}
				else if ( fDocument != fExposeGenerator.getPlot() )
				{   // steps exist somewhere but not in the document currently viewed
					layout.setText( fI18n.format( Messages.TEXTS_NO_ELEMENT_STEP_IN_PLOT ) );
				}
				else
				{   // steps found, but not visible
					layout.setText( fI18n.format( Messages.TEXTS_NO_ELEMENT_STEP_VISIBLE ) );
				}
			}
			else
			{	// in Manuscript/Shooting Script mode
				boolean noScenes = new ElementManager( fDocument ).getAllScenes().size() == 0;
				if ( noScenes )
				{   // no scenes found.  Draw text to aid the user.
					layout.setText( fI18n.format( Messages.TEXTS_NO_ELEMENT_SCENE ) );
				}
				else if ( fDocument != fCurrentGenerator.getPlot() )
				{   // scenes exist somewhere but not in the document currently viewed
					layout.setText( fI18n.format( Messages.TEXTS_NO_ELEMENT_SCENE_IN_PLOT ) );
				}
				else
				{   // scenes found, but not visible
					layout.setText( fI18n.format( Messages.TEXTS_NO_ELEMENT_SCENE_VISIBLE ) );
				}
			}
			if ( layout.getLineBounds( 0 ).width > clientArea.width / 2 )
			{	// break the text if needed
				layout.setWidth( clientArea.width / 2 );
			}
			Rectangle bounds = layout.getBounds();
			
			event.gc.setAlpha( 0xff );
			// Pale rounded box with a 20-pixel margin around the centered text.
			event.gc.setBackground( WidgetFactory.getColor( 0xff, 0xff, 0xe6 ) );
			int MARGIN = 20;
			event.gc.fillRoundRectangle( clientArea.x + ( clientArea.width - bounds.width ) / 2 - MARGIN, clientArea.y + ( clientArea.height - bounds.height ) / 2 - MARGIN, bounds.width + 2 * MARGIN, bounds.height + 2 * MARGIN, MARGIN, MARGIN );
			event.gc.setForeground( WidgetFactory.getColor( 0xf5, 0xf5, 0xde ) );
			event.gc.drawRoundRectangle( clientArea.x + ( clientArea.width - bounds.width ) / 2 - MARGIN, clientArea.y + ( clientArea.height - bounds.height ) / 2 - MARGIN, bounds.width + 2 * MARGIN, bounds.height + 2 * MARGIN, MARGIN, MARGIN );
			event.gc.setForeground( WidgetFactory.getColor( 0x78, 0x78, 0x6e ) );
			layout.draw( event.gc, clientArea.x + ( clientArea.width - bounds.width ) / 2, clientArea.y + ( clientArea.height - bounds.height ) / 2 );
			layout.dispose();
		}

		/**
		 * @see com.obrivik.ui.swt.pagedtext.CaretListener#caretMoved(com.obrivik.ui.swt.pagedtext.CaretEvent)
		 */
		@Override
		public void caretMoved( CaretEvent event )
		{
			// One pending update per batch of caret moves.
			if ( fCaretUpdateScheduled )
			{   // prevent duplication
				return;
			}

			fCaretUpdateScheduled = true;

			// the update is postponed via an asyncExec()
			getDisplay().asyncExec(
				new Runnable()
				{
					@Override
					public void run()
					{
						fCaretUpdateScheduled = false;
						if ( !fPagedText.isDisposed() )
						{
							updateAfterCaretMoved();
						}
					}
				}
			);
		}

		/**
		 * Updates the display after the caret has moved.
		 */
		private void updateAfterCaretMoved()
		{
			// determine the new highlighting and write the active element
			int caretOffset = fPagedText.getCaretOffset();
			// Frame and hint areas are recomputed and the changed areas repainted.
			ElementTextPart activePart = fTextGenerator.getTextPartAtOffset( caretOffset );
			setOverlayBounds( getElementOverlayBounds( activePart ) );
			setSceneHeadingBounds( getElementSceneHeadingBounds( activePart, caretOffset ) );
		}

		/**
		 * Starts a highlight animation for a new {@link ScriptElement}.
		 * 
		 * @param element
		 *            the {@link ScriptElement} to highlight
		 */
		public void highlighElement(ScriptElement element) {
			// The animation runs for 3000 ms.
			fNewElementAnimations.add(new NewElementHighlightAnimation(TextPanel.this.getDisplay(),
					3000L, element));
		}

		/**
		 * @return the width of the overlay area, scaled to the current zoom
		 */
		private int getOverlayboundsTextOverlap() {
			// Example: scale 1.5 gives 45 pixels.
			return (int) (30.0 * fPagedText.getScaleX());
		}

		/**
		 * Determines the overlay bounds of a text part next to the left page
		 * margin.
		 * <p>
		 * NOTE: Must not call with a non-null <code>ScriptElement</code> if the
		 * <code>ScriptElement</code> is not in the current generator.
		 * </p>
		 * 
		 * @param part
		 *            the text part to be analyzed - or <code>null</code>
		 * @return the overlay bounds, or <code>null</code> if they cannot be determined
		 */
		private Rectangle getElementOverlayBounds(ElementTextPart part) {
			// Parts not inserted or an empty text give null.
			if (part == null || !part.isInserted())
				return null;

			try {
				int textLength = fPagedText.getCharCount();
				if (textLength == 0)
					return null;

				// Start text range after paragraph delimiter
				int start = part.getOffset();
				if (!part.isFirst())
					start++;

				int end = part.getTextEnd();
				if (end > textLength) // clamp to the current text length
					end = textLength;
				if (start < 0 || end < 0 || start > end)
					return null;

				// Union of the start and end caret boxes.
				Rectangle bounds = fPagedText.getTextBounds(start, start);
				bounds.add(fPagedText.getTextBounds(end, end));
				int maxLeft = fPagedText.getClientArea().x;
				if (fPagedText.hasContent()) {
					maxLeft = Math.max(fPagedText.getPageBounds(0).x, maxLeft);
					// x moves to the inner page left plus the extra margin converted from points
					// to pixels.
					bounds.x = fPagedText.getInnerPageBounds(0).x
							+ (int) (fTextGenerator.getExtraMarginLeft()
									* fPagedText.getScaleX() * 72.0 / fDeviceDPI);
				}

				// Default: Position the overlay marker in the text margin
				bounds.width = getOverlayboundsTextOverlap(); 

				// Ensure markers are on screen.
				int overlap = bounds.x - maxLeft;
				// Example: inner x 150 and page left 100 give x 100, width 30 + 50 = 80.
				if (overlap > 0) {
					bounds.x -= overlap;
					bounds.width += overlap;
				}

				return bounds;
			} catch (Throwable e) {
				// Ignore
			}
			return null;
		}

		/**
		 * Determines the bounds of an empty scene heading, spanning the text line.
		 * <p>
		 * NOTE: Must not call with a non-null <code>ScriptElement</code> if the
		 * <code>ScriptElement</code> is not in the current generator.
		 * </p>
		 * 
		 * @param part
		 *            the text part to be analyzed - or <code>null</code>
		 * @param offset a text offset; bounds are only returned if it lies before the part's text
		 * @return the heading bounds, or <code>null</code> if there are none
		 */
		private Rectangle getElementSceneHeadingBounds(ElementTextPart part, int offset) {
			// Hints only for empty scene headings with the offset before the part's text.
			if (part == null || !part.isInserted())
				return null;
			try {
	
				int textLength = fPagedText.getCharCount();
				if (textLength == 0)
					return null;
	
				if(!(part instanceof SceneHeadingTextPart))
					return null;
				if(offset >= part.getTextOffset())
					return null;
				SceneHeadingTextPart scenePart = (SceneHeadingTextPart) part;
				if(! scenePart.getSceneHeadingsEnabled())
					return null;
				if(scenePart.getHeading().getText().trim().length() > 0)
					return null; // Text present - do not draw scene heading highlight
	
				int start = scenePart.getLeftEnumerationEnd();
				int end = start + scenePart.getHeading().getTextLength();
				Rectangle bounds = fPagedText.getTextBounds(start, end);
				
				// width: Determine line extents from page margins and paragraph indents.
				// NOTE: Not taking first-page specifics into account here.
				PageModel model = fCurrentGenerator.getEditor().getPageModel();
				// Line width in points from the page width minus margins and indents, scaled;
				// example: 595 minus 72 and 72 gives 451 at scale 1.
				Margins margins = model.getPageMargins(PageSubSet.EVEN);
				float leftMarginPoint = fLengthConverter.lengthToPoints(margins.getLeftMargin());
				float leftIndentPoint = fLengthConverter.lengthToPoints(fCurrentGenerator.getDefaultParagraphStyle().getLeftIndent());
				leftMarginPoint += leftIndentPoint;
				float rightMarginPoint = fLengthConverter.lengthToPoints(model.getPageWidth());
				rightMarginPoint -= fLengthConverter.lengthToPoints(margins.getRightMargin());
				float rightIndentPoint = fLengthConverter.lengthToPoints(fCurrentGenerator.getDefaultParagraphStyle().getRightIndent());
				rightMarginPoint -= rightIndentPoint;
				bounds.width = (int) ((rightMarginPoint - leftMarginPoint) * fPagedText.getScaleX());
				
				return bounds;
			} catch (Throwable e) {
				// Ignore
			}
			return null;
		}

    }

	/**
	 * Switches between the text pages of the text generators.
	 */
	class TextLevelTitleItem extends MainPanel.DefaultPanelTitleViewItem {
		/** The generator for the text page this title view item controls. */
		private final TextGenerator fGenerator;
		/** The tool tip text for this item when it is active. */
		private final String fToolTipTextWhenActive;
		/** The tool tip text for this item when it is inactive. */
		private final String fToolTipTextWhenInactive;

		/**
		 * Creates a title view item for activating a text page.
		 * 
		 * @param generator
		 *            the generator for the text page this title view item
		 *            controls
		 * @param laberText
		 *            the text of the item
		 * @param tooltipWhenInactive
		 *            the tool tip text for this item when it is inactive
		 * @param tooltipWhenActive
		 *            the tool tip text for this item when it is active
		 */
		public TextLevelTitleItem(PanelTitleView panelControl, TextGenerator generator,
				String laberText, String tooltipWhenInactive,
				String tooltipWhenActive) {
			super(panelControl, laberText);
			fGenerator = generator;
			fToolTipTextWhenInactive = tooltipWhenInactive;
			fToolTipTextWhenActive = tooltipWhenActive;
			// Marks itself active if its level is already shown.
			if (fGenerator == fCurrentGenerator) {
				setActive(true);
				fLastCreatedTitleItem = this;
			}
		}


		@Override
		public void setActive(boolean active) {
			super.setActive(active);
			if (active)
				setToolTipText(fToolTipTextWhenActive);
			else
				setToolTipText(fToolTipTextWhenInactive);
		}

		@Override
		protected boolean paintActivated(int state) {
			return (state & kActive) != 0;
		}

		@Override
		protected void paint(GC gc, Color normalColor, Color lightColor,
				Rectangle bounds, Event event, int state) {
			Font font = gc.getFont();
			// Inactive items use the title font; the original font is restored afterwards.
			if (! paintActivated(state)) // inactive items use the title font
				gc.setFont(WidgetFactory.getTitleFont());

			super.paint(gc, normalColor, lightColor, bounds, event, state);
			gc.setFont(font);
		}

		@Override
		public String getToolTipText() {
			if (isActive()) {
				return fToolTipTextWhenActive;
			}
			return super.getToolTipText();
		}

		@Override
		public void mouseDown() {
			// The position is kept when the target level also shows the old part's element; title
			// page and pre-text IDs are translated to the target's IDs.
			if (fGenerator != fCurrentGenerator) {
				ScriptElement element = fSelectionProvider.getSelectedElement();
				ElementTextPart oldPart = fCurrentGenerator.getTextPartAtCaret();
				ElementTextPart newPart = null;
				int targetPropertyID = -1;
				if (oldPart != null && fGenerator.containsElement(oldPart.fElement)) {
					// The element is shown by the target generator as well:
					// keep the same position.
					element = oldPart.fElement;
					targetPropertyID = oldPart.getTextPropertyID();
					boolean translateID = false;
					if (targetPropertyID == fCurrentGenerator
							.getTitlePagePropertyID()) {
						targetPropertyID = fGenerator.getTitlePagePropertyID();
						translateID = true;
					}
					else if(targetPropertyID == fCurrentGenerator.getPreTextPropertyID()) {
						targetPropertyID = fGenerator.getPreTextPropertyID();
						translateID = true;
					}
					int partIndex = fGenerator.findPart(oldPart.fElement,
							targetPropertyID);
					newPart = fGenerator.getPart(partIndex);
					
					// If the translated part does not exist, the first accepted element is used.
					if(translateID && newPart == null) {
						// No part for the translated property: use the first accepted element.
						for (ElementTextPart part : fGenerator) {
							if (fGenerator.acceptsElement(part.fElement)) {
								element = part.fElement;
								newPart = part;
								break;
							}
						}
					}

				}
				setGenerator(fGenerator, element, newPart);
			}
			// The panel takes focus after every click.
			TextPanel.this.fPanelView.setFocus();
		}
	}

	/** Generic "toggle this setting on/off" action. */
	private class SettingToggleAction extends Action {
		final String fSettingName;

		SettingToggleAction(String label, String settingName, boolean defaultValue) {
			super(label, Action.AS_CHECK_BOX);
			fSettingName = settingName;
			setChecked(ObriVik.getGlobalSettings().getBoolean(
					fSettingName, defaultValue));
		}

		@Override
		public void run() {
			ObriVik.getGlobalSettings().putBoolean(fSettingName,
					isChecked());
		}

	}

	/** A spacing mode option paired with its spacing length. */
	private static class SpacingSetting {
		final OptionPropertyInfo modeInfo;
		final LengthPropertyInfo spacingInfo;

		SpacingSetting(OptionPropertyInfo modeInfo, LengthPropertyInfo spacingInfo) {
			this.modeInfo = modeInfo;
			this.spacingInfo = spacingInfo;
		}
		
	}

	/** An on/off action for a series of {@link TextSettings} value pairs. */
	private class SpacingAction extends TextSettingsAction {

		private final SpacingSetting[] fSpacingSettings;
		private TextSettings fTextSettings;

		SpacingAction(SpacingSetting[] spacingSettings) {
			super(spacingSettings[0].modeInfo.getLocalizedDescription(fI18n),
					Action.AS_CHECK_BOX);
			fSpacingSettings = spacingSettings;
		}

		@Override
		protected void changeSettings() {
			if(fTextSettings == null)
				return;
			
			// spacing mode option: 1 when checked, 0 otherwise
			int spacingMode = 0;
			if(isChecked()) {
				spacingMode = 1;
			}
			try {
				fDocument.startCompoundEdit();
				for(SpacingSetting setting : fSpacingSettings) {
					fTextSettings.setValue(this, setting.modeInfo.getID(), spacingMode);
					if(isChecked() && fTextSettings.getValue(setting.spacingInfo).getValue() == 0.0f) {
						fTextSettings.setValue(this, setting.spacingInfo.getID(), setting.spacingInfo.getDefaultValue());
					}
				}
			} finally {
				fDocument.endCompoundEdit();
			}

		}

		/**
		 * Checked when any pair has mode 1 and a non-zero length; null settings uncheck it.
		 */
		void update(TextSettings settings) {
			fTextSettings = settings;
			boolean enabled = false;
			if(settings != null) {
				for(SpacingSetting setting : fSpacingSettings) {
					int mode = settings.getValue(setting.modeInfo);
					Length value = settings.getValue(setting.spacingInfo);
					enabled = mode == 1 && value.getValue() != 0.0f;
					if(enabled)
						break;
				}
			} 
			setChecked(enabled);
		}
	}
	
	/** An on/off action for a numbering-related text setting. */
	private class NumberingSettingsAction extends TextSettingsAction {

		/** The ID of the number-related property to modify. */
		private final int fNumberingPropertyID;

		/** Creates an action to modify the number-related property. */
		NumberingSettingsAction(String label, int numberingPropertyID) {
			super(label, Action.AS_CHECK_BOX);
			fNumberingPropertyID = numberingPropertyID;
		}

		@Override
		protected void changeSettings() {
			if (fCurrentGenerator != null 
					&& fCurrentGenerator.getTextSettings() != null) {
				fCurrentGenerator.getTextSettings()
						.setValue(this, fNumberingPropertyID, isChecked());
			} else {
				setChecked(false);
			}
		}

		@Override
		public void setChecked(boolean checked) {
			// Lock actions follow every check change, including updateConfigActions.
			super.setChecked(checked);
			updateNumberLockingActions();
		}
	}

	/**
	 * An action that turns the text scope on/off.
	 * <p>
	 * Unchecking it resets the text scope to {@link TextScope#ALL}.
	 * </p>
	 */
	private abstract class TextScopeAction extends Action {
		private final TextScope fTextScope;

		TextScopeAction(String labelText, TextScope textScope) {
			super(labelText, Action.AS_CHECK_BOX);
			fTextScope = textScope;
		}

		@Override
		public void run() {
			if (isChecked()) {
				uncheckOtherAction();
				setTextScope(fTextScope);
			} else {
				setTextScope(TextScope.ALL);
			}
		}

		/**
		 * Unchecks the other {@link TextScope} action.
		 */
		protected abstract void uncheckOtherAction();

	}

	/** Navigates to the next/previous step, scene or frame. */
	private class NavigationAction extends IconAction {
		private final int fDirection;

		NavigationAction(String laberText, String iconName, int direction) {
			super(laberText, iconName);
			fDirection = direction;

		}

		@Override
		public void run() {
			List<ScriptElement> elements = getNavigableElements();
			int index = navigationIndex(elements);
			// Out-of-range indices do nothing; update uses the same test to disable the action.
			if ((index >= 0) && (index < elements.size())) {
				try {
					fInitiatingNavigation = true;
					fSelectionProvider.selectElement(elements.get(index), 0,
							new TextPanelSelectionResponse());
				} finally {
					fInitiatingNavigation = false;
				}
			}
		}

		public void update() {
			List<ScriptElement> elements = getNavigableElements();
			int index = navigationIndex(elements);
			setEnabled(index >= 0 && index < elements.size());
		}

		private int navigationIndex(List<ScriptElement> elements) {
			if (fCurrentGenerator == null)
				return -1;
			return elements.indexOf(fCurrentGenerator.getFocusElement())
					+ fDirection;
		}

		/**
		 * @return the appropriate elements for navigation in the current text
		 *         mode.
		 */
		private List<ScriptElement> getNavigableElements() {
			if (fCurrentGenerator == null) {
				return new ArrayList<ScriptElement>();
			}

			// Elements of the current plot at the current level.
			ElementManager manager = new ElementManager(fDocument);
			manager.setPlot(fCurrentGenerator.getPlot());
			List<ScriptElement> elements;
			if (fCurrentGenerator == fExposeGenerator) {
				elements = manager.getAllSteps();
			} else if (fCurrentGenerator == fTreatmentGenerator) {
				elements = manager.getAllScenes();
			} else if (fCurrentGenerator == fScriptGenerator) {
				elements = manager.getAllFrames();
			} else {
				elements = new ArrayList<ScriptElement>();
			}
			return elements;

		}
	}

	/** Generates a text layout description for use in debugging. */
	private class DebugTextLayoutAction extends Action {

		public DebugTextLayoutAction() {
			super("Print text layout", Action.AS_PUSH_BUTTON);
		}

		@Override
		public void run() {
			// Prints the current text's layout; no null check.
			PageContentIteratorLogger.printLayout(fCurrentGenerator.getControl());
		}
	}

	/** Validates element text parts for use in debugging. */
	private class DebugElementTextPartsAction extends Action {

		public DebugElementTextPartsAction() {
			super("Validate element text part offsets", Action.AS_PUSH_BUTTON);
		}

		@Override
		public void run() {
			// Checks the current generator's part offsets.
			fCurrentGenerator.validatePartOffsets();
		}
	}
	
	
}
