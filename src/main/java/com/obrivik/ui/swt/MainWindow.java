/*
 * Builds and runs the window for one ScriptDocument: it creates the menu bar, a shared top
 * toolbar, an optional view-button row and a container of panel views, and keeps them in step with
 * the document, the feature set and the user's panel choices. Document, plot and feature-set
 * listeners created in the constructor push changes into the element actions, menus and panels.
 * The PanelViewListener tracks which main panel is active and moves that panel's toolbar items,
 * gear menu, search setup and element-action context into the window. Work contexts describe which
 * panels exist by button index, and adoptWorkContextPanelViews, openMainPanel and the add, remove
 * and duplicate button methods keep fPanelViews ordered by that index. createContents relies on
 * the work contexts, actions and listeners the constructor prepares, while
 * canHandleShellCloseEvent stores the settings and detaches the listeners the window registered.
 */
package com.obrivik.ui.swt;
import com.obrivik.edit.ElementManager;
import com.obrivik.edit.GlobalSelectionProvider;
import com.obrivik.edit.PlotSelectionProvider;
import com.obrivik.edit.ScriptElementMapper;
import com.obrivik.edit.ScriptElementSelectionListener;
import com.obrivik.exporters.ExportLevel;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptDocumentListener;
import com.obrivik.model.textscope.DocumentTextScope;
import com.obrivik.text.languagetool.LanguageToolChecker;
import com.obrivik.ui.swt.mainpanels.MainPanel;
import com.obrivik.ui.swt.mainpanels.MainPanelFactory;
import com.obrivik.ui.swt.mainpanels.PanelView;
import com.obrivik.ui.swt.mainpanels.PanelViewContainer;
import com.obrivik.ui.swt.mainpanels.PanelViewListener;
import com.obrivik.ui.swt.mainpanels.util.ElementManagementActions;
import com.obrivik.ui.swt.mainpanels.util.ElementPropertyMenu;
import com.obrivik.ui.swt.mainpanels.viewbuttons.ViewButtonRow;
import com.obrivik.ui.swt.mainpanels.viewbuttons.ViewButtonRowContainer;
import com.obrivik.ui.swt.settings.DocumentSettings;
import com.obrivik.ui.swt.settingspanel.DocumentSettingsPanel;
import com.obrivik.ui.swt.util.BetterMenuManager;
import com.obrivik.util.RecentItems;
import com.obrivik.validation.FeatureSet;
import java.util.Iterator;
import java.util.List;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.printing.PrinterData;
import org.eclipse.swt.widgets.Composite;
import com.obrivik.edit.PlotSelectionListener;
import com.obrivik.edit.ScriptElementMapperDefault;
import com.obrivik.exporters.NativeExporter;
import com.obrivik.exporters.PDFExporter;
import com.obrivik.model.ContentType;
import com.obrivik.model.Plot;
import com.obrivik.model.ScriptDocumentAdapter;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.ScriptElementFactory;
import com.obrivik.model.ScriptElementList;
import com.obrivik.model.TextLevel;
import com.obrivik.model.TurningPoint;
import com.obrivik.model.compound_text.CompoundDocumentCreator;
import com.obrivik.model.property.PropertyEvent;
import com.obrivik.ui.swt.dialogs.TestModeDialog;
import com.obrivik.ui.swt.icons.IconFactory;
import com.obrivik.ui.swt.mainpanels.text.TextPanel;
import com.obrivik.ui.swt.settings.Settings;
import com.obrivik.ui.swt.util.IconAction;
import com.obrivik.ui.swt.util.ProxyAction;
import java.util.ArrayList;
import java.util.EnumSet;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Listener;
import com.obrivik.edit.ScriptElementSelectionProvider;
import com.obrivik.exporters.ExportOptions;
import com.obrivik.exporters.Exporter;
import com.obrivik.exporters.ExporterFactory;
import com.obrivik.exporters.ExporterInfo;
import com.obrivik.exporters.FileOutputStreamProvider;
import com.obrivik.exporters.FinalDraftExporter;
import com.obrivik.exporters.TextDocumentLayouter;
import com.obrivik.exporters.TextExporter;
import com.obrivik.exporters.epub.EpubExporter;
import com.obrivik.ui.swt.dialogs.TextLevelInactiveDialog;
import com.obrivik.ui.swt.mainpanels.MainPanelSelector;
import com.obrivik.ui.swt.settingspanel.DocumentSettingsPanel.Page;
import com.obrivik.ui.swt.settingspanel.DocumentSettingsPanel.Section;
import com.obrivik.ui.swt.util.PrintRenderer;
import org.apache.log4j.Logger;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.program.Program;
import com.obrivik.edit.TextLevelManager;
import com.obrivik.ui.swt.changes.BasicChangeManager;
import com.obrivik.ui.swt.dialogs.ExportLevelDialog;
import com.obrivik.ui.swt.mainpanels.outline.OutlinePanel;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Control;
import com.obrivik.i18n.I18n;
import com.obrivik.model.DefaultScriptElementVisitor;
import com.obrivik.model.DocumentType;
import com.obrivik.ui.swt.dialogs.NewsletterSubscriptionDialog;
import com.obrivik.ui.swt.startdialog.ImportLevel;
import com.obrivik.ui.swt.util.ShellProvider;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.widgets.Shell;
import com.obrivik.ui.swt.dialogs.ArchiveModeInfoDialog;
import com.obrivik.ui.swt.dialogs.PlotModeInfoDialog;
import com.obrivik.ui.swt.mainpanels.MainPanelWithFullscreenSupport;
import com.obrivik.ui.swt.util.BetterRowLayout;
import com.obrivik.ui.swt.util.ContributionManagerUtils;
import org.eclipse.swt.layout.GridData;
import com.obrivik.ui.swt.platform.TrimArea;
import com.obrivik.ui.swt.mainpanels.viewbuttons.ViewButton;
import com.obrivik.ui.swt.util.BetterRowData;
import com.obrivik.ui.swt.util.ToolTipUtils;
import com.obrivik.ui.swt.util.WidgetFactory;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Layout;
import com.obrivik.ui.swt.mainpanels.MainPanelFactory.PanelID;
import org.eclipse.swt.widgets.MessageBox;
import com.obrivik.ui.swt.dialogs.PickTextLevelDialog;
import java.util.Calendar;
import java.util.UUID;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.widgets.Menu;
import com.obrivik.edit.DocumentTypeConverter;
import com.obrivik.model.ObriVikDocument;
import com.obrivik.model.PropertyIDs;
import com.obrivik.model.property.PropertyListener;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.widgets.Event;

/**
 * Serves as main window when the program is running in Drama Queen mode. Often referred to as
 * <em>Script</em>.
 * Can display a global view consisting of several views or a single view in fullscreen-mode.<br>
 * Offers a toolbar with several groups of actions:
 * <ul>
 * <li>File-Actions</li>
 * <li>Extras-Actions</li>
 * <li>Generate Texts</li>
 * <li>General Views</li>
 * <li>More Views (several groups)</li>
 * <li>Appearance</li>
 * </ul>
 */
public class MainWindow extends DocumentWindow
{
    /* -------------------------------------------------------------------------------------- */

    /**
     * Sets the maximum number of panels displayed side by side.
     * 0 means automatic.
     */
    private class SetMaxVisiblePanelCountAction extends Action
    {
        /**
         * Numbers of panels per row, or 0 for auto.
         */
        final int fCount;

        /**
         * Constructor.
         * @param count The number of panels (0 for auto).
         */
        SetMaxVisiblePanelCountAction(int count)
        {
            // The label is the count itself when positive and the localized automatic text for 0;
            // the check-box style, together with run, lets the entries behave like a radio group.
            super(count > 0 ?
                Integer.toString(count) :
                fI18n.format(Messages.MAIN_WINDOW_MAX_VISIBLE_PANELS_AUTOMATIC),
                IAction.AS_CHECK_BOX);
            fCount = count;
        }

        /**
         * Applies the count to the panel container if checked and unchecks the other count actions.
         */
        @Override
        public void run()
        {
            // Only a click that leaves the entry checked applies the count; the loop then sets
            // every entry of fMaxVisiblePanelActions to unchecked except this one, so it ends up
            // the only checked entry.
            if (isChecked()) {
                fPanelContainer.setMaxVisiblePanelCount(fCount);
                for (Action action : fMaxVisiblePanelActions) {
                    action.setChecked(action == this);
                }
            }
        }
    }

    /* -------------------------------------------------------------------------------------- */

    /**
     * Relays the global search terms that can be entered in the
     * main view's search field to the individual panels.
     */
    private class MainPanelSearchTermsListener implements SearchFieldView.SearchTermsListener
    {
        /*
         * @see SearchFieldView.SearchTermsListener#searchTermsChanged(String, String)
         */
        @Override
        public void searchTermsChanged(String term, String context)
        {
            // Forwards the term and its context to each panel view's main panel, skipping views
            // whose panel is missing or already disposed.
            for (Iterator<PanelView> it = fPanelViews.iterator(); it.hasNext();) {
                PanelView panelView = it.next();
                MainPanel mainPanel = panelView.getMainPanel();
                if (mainPanel != null && !mainPanel.isDisposed()) {
                    // The term is passed on together with the search context.
                    mainPanel.globalSearchTermsChanged(term, context);
                }
            }
        }
    }

    /* -------------------------------------------------------------------------------------- */

    private abstract class FullscreenBehavior
    {
        /**
         * The panel currently shown fullscreen, or null; getActiveShell reads it directly to
         * return that panel's shell.
         */
        protected MainPanel fFullscreenPanel;

        /**
         * Implementations move the given panel into fullscreen, or undo the current fullscreen
         * when passed null; panelViewRestoreRequested and panelViewClosed pass null.
         */
        public abstract void setFullscreenPanel(MainPanel panel);

        /**
         * Does nothing when no panel is fullscreen; otherwise it asks the panel's own PanelView to
         * restore and leaves the teardown to that view's restore handling.
         */
        public void leaveFullscreen()
        {
            if (fFullscreenPanel != null) {
                fFullscreenPanel.getPanelView().restore();
            }
        }
    }

    /* -------------------------------------------------------------------------------------- */

    /**
     * Container of the window's contents
     */
    private Composite fContents;

    /**
     * Stack Layout ensures that we have the same toolbar over both Fullscreen and the regular contents section
     */
    private StackLayout fStackLayout;

    /**
     * Container for regular contents (all except the top area)
     */
    private Composite fRegularContents;

    /**
     * Container for fullscreen contents
     */
    private Composite fFullscreenContents;

    /**
     * The fullscreen behavior for panels
     */
    private final FullscreenBehavior fFullscreenBehavior;

    /**
     * Top area that is shared between normal and fullscreen layout
     * This maintains the same "toolbar" over fullscreen and normal display
     */
    private Composite fTopArea;

    /**
     * Main toolbar view (contains navigation, some options, and extra buttons)
     */
    private MainToolBarView fMainToolBarView;

    /**
     * Container of the view button row
     */
    private ViewButtonRowContainer fViewButtonContainer;

    /**
     * View button row
     */
    private ViewButtonRow fViewButtons;

    /**
     * All work contexts shown in this window
     */
    private List<WorkContext> fWorkContexts;

    /**
     * Currently active work context
     */
    private WorkContext fWorkContext;

    /**
     * Container for the panels.
     */
    private PanelViewContainer fPanelContainer;

    /**
     * All open panels.
     */
    private final List<PanelView> fPanelViews;

    /**
     * Listens to panel events.
     */
    private final PanelViewListener fPanelViewListener;

    /**
     * Indicates if closing of panels shall currently be ignored.
     */
    private boolean fIgnorePanelClosed;

    /**
     * Factory that creates the panels
     */
    private MainPanelFactory fPanelFactory;

    /**
     * The panel that is currently active and receives the key events triggered in the main window.
     * It is notified if it is the active view.
     */
    private MainPanel fActiveMainPanel;

    /**
     * Maximum number of visible panels
     * (list of actions to display the different maximum panel count values)
     */
    private List<SetMaxVisiblePanelCountAction> fMaxVisiblePanelActions;

    /**
     * The listener relaying global terms to individual panels.
     */
    private final MainPanelSearchTermsListener fSearchTermsListener;

    /**
     * Document model (script text and literature text).
     */
    private final ScriptDocument fDocument;
    /**
     * Checker handed to the MainPanelFactory when it is built; the window itself makes no other
     * use of it.
     */
    private final LanguageToolChecker fLanguageToolChecker;

    /**
     * Wrapper for the document to operate on the script or literature text
     */
    private final DocumentTextScope fDocumentTextScope;

    /**
     * Listens to all document events
     */
    private ScriptDocumentListener fDocumentListener;

    /**
     * Application-wide listener, overarching instance
     */
    private WindowListener fWindowMenuManager;

    /**
     * Manages the document's elements.
     */
    private ElementManager fElementManager;

    /**
     * Used to resolve the common element selection PlotElementManagementActions can be applied to
     * (script elements, anchors and empty script elements hosting rich text cursors).
     */
    private ScriptElementMapper fElementActionsElementMapper;

    /**
     * Provides the currently selected plot. Only applies in some views.
     */
    private PlotSelectionProvider fGlobalPlotProvider;

    /**
     * The common document edit actions.
     * This are the actions that are available in the Edit menu in the menu bar.
     */
    private final EditActionsWithRename fEditActions;

    /**
     * Selection provider for selection delivered to this window.
     * The actual current selection of this window is given by the current work context
     * view's selection.
     * This is the place the window may offer its selection to, particularly to the Edit
     * menu in the menu bar.
     */
    private final GlobalSelectionProvider fSelectionProvider;

    /**
     * Actions supported for selected elements (add, remove, set relations, etc.). PlotElementManagementActions are
     * applied to elements of selected views. See {@link MainPanel#getElementManagementActions()}.
     */
    private final ElementManagementActions fElementActions;

    /**
     * Element properties menu (status, authors, cast list...) currently active
     * in the current view.
     */
    private ElementPropertyMenu fElementPropertyMenu;

    /**
     * Shows menu entries under Reports to create templates for correction texts etc.
     */
    private final ReportsMenuManager fReportsMenuManager;

    /**
     * Shows the list of recently opened files (the dynamic part of the File/Open Recent menu).
     */
    private final BetterMenuManager fRecentFilesMenuManager;

    /**
     * Listener of recently opened items
     */
    private final RecentItems.Listener fRecentItemsListener;

    /**
     * File menu item: import texts into a new document
     */
    private MenuManager fImportMenuManager;

    /**
     * Level menu in the menu bar; it is created after the work contexts and before
     * initLayoutMenuManager, which takes its activate-level actions, and featuresChanged sets its
     * visibility and enabled state.
     */
    private LevelMenuManager fLevelMenuManager;

    /**
     * Menu manager for extras menu
     */
    private MenuManager fExtrasMenuManager;

    /**
     * Menu item under Extras: generate texts
     */
    private MenuManager fGenerateTextsMenuManager;

    /**
     * Manager for generic view menu (toggle buttons, etc.)
     */
    private MenuManager fViewMenuManager;

    /**
     * Top-level menu whose items mirror the active panel's own gear menu; gearMenuChanged clones
     * the items in and renames the menu after the panel.
     */
    private BetterMenuManager fGearMenuManager;

    /**
     * Menu manager for the help menu (Documentation, Shortcuts, etc.)
     */
    private MenuManager fHelpMenuManager;

    /**
     * Menu for selecting the panel layout, including fullscreen.
     */
    private MenuManager fLayoutMenuManager;

    /**
     * Layout menu item for the expose layout.
     */
    private ContributionItem fLayoutExposeItem;

    /**
     * Layout menu entries for the treatment and script pages; like fLayoutExposeItem,
     * updateLayoutItemVisibility shows each one only when its level is activated or feature bit
     * 0x800 is enabled.
     */
    private ContributionItem fLayoutTreatmentItem;
    private ContributionItem fLayoutScriptItem;

    /**
     * Switches questionnaire page
     */
    private ContributionItem fQuestionnaireItem;

    /**
     * Action that duplicates the active work context view.
     */
    private Action fDuplicatePanelAction;

    /**
     * Switches the main panel of the active view to fullscreen.
     */
    private Action fFullscreenAction;

    /**
     * Indicates if the main toolbar view (view buttons, save button, application modes) and
     * the window (File, Edit, etc.) menus shall be shown.
     */
    private static final boolean sShowWindowMenu = false;

    /**
     * Manages user-defined document settings.
     */
    private DocumentSettings fSettings;

    /**
     * Assigns the document settings to (possibly multiple) supported languages per script element
     * and generates the settings panel that is used to adjust settings of an element.
     */
    private DocumentSettingsPanel fSettingsPanel;

    /**
     * Informs about changes of work context attributes.
     */
    private WorkContext.Listener fWorkContextListener;

    /**
     * Informs about enabled and disabled features.
     */
    private FeatureSet.Listener fFeatureSetListener;

    /**
     * Print preferences.
     */
    private PrinterData fPrinterData;

    /**
     * The exportLevel that was exported last time or the start value SCRIPT.
     */
    private ExportLevel fLastExportedTextLevel = ExportLevel.SCRIPT;

    /**
     * Indicates if a level activation shall be ignored.
     */
    private boolean fIgnoreLevelActivation = false;

    /* -------------------------------------------------------------------------------------- */

    private final Action fNewAction;
    /**
     * File and window actions built in the constructor; they are shared by the menu bar, the main
     * toolbar and the extra toolbar made for a fullscreen panel, and registerKeybindings registers
     * several of them.
     */
    private final Action fOpenAction;
    private final Action fSaveAsAction;
    private final Action fSaveAction;
    private final Action fPrintAction;
    private final Action fExportPDFAction;
    private final Action fMinimizeAction;
    private final Action fCloseAction;
    private final Action fSettingsAction;
    private final Action fToggleViewButtonsAction;
    /**
     * Radio actions for the Free, Plus and Pro versions; updateVersionMenu sets their checked
     * state and decides which of them appear in the version drop-down.
     */
    private final Action fVersionFreeAction;
    private final Action fVersionPlusAction;
    private final Action fVersionProAction;

	/** leaves fullscreen before running the wrapped action */
	private class LeaveFullscreenAction extends ProxyAction {
		/**
		 * Wraps an existing action so that running it first leaves fullscreen; the constructor
		 * uses it for the shared New and Open actions.
		 */
		LeaveFullscreenAction(IAction action) {
			super(action);
		}

		@Override
		public void run() {
			// Fullscreen is left before delegating, so the wrapped action runs with the panel back
			// inside the main window.
			fFullscreenBehavior.leaveFullscreen();
			super.run();
		}
	}

	/**
	 * Builds actions, listeners and menus for the document but no widgets; those come later in
	 * createContents. The LevelMenuManager is made before initLayoutMenuManager, which reads its
	 * activate-level actions, and both menu managers exist before addMenuBar runs at the end.
	 */
	public MainWindow(ScriptDocument document, ContentType contentTypeForWorkingPlots, GlobalSelectionProvider globalSelectionProvider, CompoundDocumentCreator compoundDocumentCreator, LanguageToolChecker languageToolChecker, Settings appSettings, int documentID) {
		super(document.getI18n(), compoundDocumentCreator, appSettings, document.getEditManager(), documentID);

		fDocument = document;
		fLanguageToolChecker = languageToolChecker;

		fDocumentTextScope = new DocumentTextScope();

		// Settings are keyed by the document ID only once the document has a file path;
		// getSettingsNodeName yields null for an unsaved document, and documentFilePathChanged
		// switches the node name after the path changes.
		fSettings = new DocumentSettings(getSettingsNodeName());


		// wrapped to leave fullscreen before running
		fNewAction = new LeaveFullscreenAction(ObriVik.sNewAction);
		fOpenAction = new LeaveFullscreenAction(ObriVik.sOpenAction);
		// Save As passes chooseFile true, so saveDocument always shows the file dialog; plain Save
		// only shows it when the document has no path yet.
		fSaveAsAction = new IconAction(fI18n.format(Messages.MAIN_WINDOW_SAVE_AS), "document save as") {	//$NON-NLS-1$
			@Override
			public void run() {
				saveDocument(true, NativeExporter.getExporterInfo());
			}
		};
		fSaveAction = new IconAction(fI18n.format(Messages.MAIN_WINDOW_SAVE), "document save") {	//$NON-NLS-1$
			@Override
			public void run() {
				saveDocument(false, NativeExporter.getExporterInfo());
			}
		};
		fPrintAction = new IconAction(fI18n.format(Messages.MAIN_WINDOW_PRINT), "document print") {	//$NON-NLS-1$
			@Override
			public void run() {
				// Print and PDF export leave fullscreen before showing their level and file
				// dialogs.
				leaveFullscreen();
				printDocument();
			}
		};
		fExportPDFAction = new IconAction(fI18n.format(Messages.MAIN_WINDOW_EXPORT_AS_PDF), "document export pdf") {	//$NON-NLS-1$
			@Override
			public void run() {
				leaveFullscreen();
				saveDocument(true, PDFExporter.getExporterInfo());
			}
		};
		// Minimize and Close act on this window's own shell; closing goes through the shell close
		// handling, which may still be cancelled.
		fMinimizeAction = new Action(fI18n.format(Messages.MAIN_WINDOW_MINIMIZE), IAction.AS_PUSH_BUTTON) {
			@Override
			public void run() {
				getShell().setMinimized(true);
			}
		};
		fCloseAction = new IconAction(fI18n.format(Messages.GENERAL_CLOSE), "close", "document close") {	//$NON-NLS-1$ //$NON-NLS-2$
			@Override
			public void run() {
				getShell().close();
			}
		};
		fSettingsAction = new IconAction(fI18n.format(Messages.MAIN_WINDOW_DOCUMENT_SETTINGS), "document properties") { //$NON-NLS-1$
			@Override
			public void run() {
				showDocumentSettings();
			}
		};


		// Check box bound to the view-button row; run passes saveSetting true, so the choice is
		// stored under the show view buttons key.
		fToggleViewButtonsAction = new Action(fI18n.format(Messages.MAIN_WINDOW_SHOW_PANEL_BUTTONS), Action.AS_CHECK_BOX) {
			@Override
			public void run() {
				showViewButtonRow(isChecked(), true);
			}
		};
		// Switching down to Free or Plus first runs enforceLevelLimit with cancel allowed; if the
		// user cancels, the radio items are reset from the feature set's real version instead of
		// staying on the clicked entry.
		fVersionFreeAction = new Action(fI18n.format(Messages.MAIN_WINDOW_DEMO_FREE), Action.AS_RADIO_BUTTON) {
			@Override
			public void run() {
				if(!enforceLevelLimit(FeatureSet.getFreeFeatures(), FeatureSet.Version.FREE, true)) {
					updateVersionMenu(ObriVik.getFeatureSet().modeAllowsSwitchingVersions(), ObriVik.getFeatureSet().getVersion());		// otherwise the menu selection would be only fake
					return;
				}
				ObriVik.getFeatureSet().setVersion(FeatureSet.Version.FREE);
			}
		};
		fVersionPlusAction = new Action(fI18n.format(Messages.MAIN_WINDOW_DEMO_PLUS), Action.AS_RADIO_BUTTON) {
			@Override
			public void run() {
				if(!enforceLevelLimit(FeatureSet.getPlusFeatures(), FeatureSet.Version.PLUS, true)) {
					updateVersionMenu(ObriVik.getFeatureSet().modeAllowsSwitchingVersions(), ObriVik.getFeatureSet().getVersion());		// otherwise the menu selection would be only fake
					return;
				}
				ObriVik.getFeatureSet().setVersion(FeatureSet.Version.PLUS);
			}
		};
		// Pro is set without calling enforceLevelLimit.
		fVersionProAction = new Action(fI18n.format(Messages.MAIN_WINDOW_DEMO_PRO), Action.AS_RADIO_BUTTON) {
			@Override
			public void run() {
				ObriVik.getFeatureSet().setVersion(FeatureSet.Version.PRO);
			}
		};


		// A non-null provider passed in is shared with whoever supplied it, letting several
		// windows follow one selection; a null argument gives this window a provider of its own.
		fEditActions = new EditActionsWithRename(Display.getCurrent(), this, fDocument);
		fSelectionProvider = (globalSelectionProvider != null) ? globalSelectionProvider : new GlobalSelectionProvider();
		fGlobalPlotProvider = new PlotSelectionProvider();
		// The element actions start with the window's selection and plot providers; the element
		// manager is attached only after it is created below, and mainPanelActivated later swaps
		// manager and mapper per panel.
		fElementActions = new ElementManagementActions(this, fDocument, fSelectionProvider, fGlobalPlotProvider, null);

		fMaxVisiblePanelActions = new ArrayList<>();
		fSearchTermsListener = new MainPanelSearchTermsListener();

		// -- initializations and listeners --
		fSaveAsAction.setAccelerator(SWT.MOD1 | SWT.SHIFT | 'S');
		// SWT.MOD1 is Command on macOS and Ctrl elsewhere, so these become Ctrl+S, Ctrl+P, Ctrl+E,
		// Ctrl+M and Ctrl+W off the Mac.
		fSaveAction.setAccelerator(SWT.MOD1 | 'S');
		fPrintAction.setAccelerator(SWT.MOD1 | 'P');
		fPrintAction.setToolTipText(fI18n.format(Messages.MAIN_WINDOW_PRINT_TOOL_TIP));
		fExportPDFAction.setAccelerator(SWT.MOD1 | 'E');
		fExportPDFAction.setToolTipText(fI18n.format(Messages.MAIN_WINDOW_EXPORT_PDF_TOOL_TIP));
		fMinimizeAction.setAccelerator(SWT.MOD1 | 'M');
		fCloseAction.setAccelerator(SWT.MOD1 | 'W');


		// The recent-files submenu is filled now and refilled whenever the shared recent-items
		// list changes; canHandleShellCloseEvent removes this listener again.
		fReportsMenuManager = new ReportsMenuManager(fDocument, fCompoundDocumentCreator, this);
		fRecentFilesMenuManager = new BetterMenuManager(fI18n.format(Messages.MAIN_WINDOW_RECENT_FILES), IconFactory.getIcon("document open"), "recent files");
		fRecentItemsListener = new RecentItems.Listener() {
			@Override
			public void recentItemsChanged(RecentItems items) {
				ObriVik.updateRecentFilesMenuManager(fRecentFilesMenuManager);
			}
		};
		ObriVik.updateRecentFilesMenuManager(fRecentFilesMenuManager);
		ObriVik.sRecentFiles.addListener(fRecentItemsListener);

		// Questionnaire entry in the menus; modeChanged shows it only in test mode.
		Action questionnaireAction = new Action(fI18n.format(Messages.MAIN_WINDOW_OPEN_QUESTIONNAIRE), IAction.AS_PUSH_BUTTON) {
			@Override
			public void run() {
				TestModeDialog.openQuestionnaireWebsite(fI18n);
			}
		};
		fQuestionnaireItem = new ActionContributionItem(questionnaireAction);

		// Document listener: most events only refresh the enabled state of the element and rename
		// actions, while removals, level switches and structure-model changes also move the
		// selection, open or close panels, or relabel the toolbar.
		fDocumentListener = new ScriptDocumentAdapter() {
			@Override
			public void elementAdded(ScriptElement parentElement, ScriptElementList elementArray, int position, ScriptElement newElement) {
				fElementActions.updateActions();
				fEditActions.updateRenameActions();
			}
			@Override
			public void elementRemoved(ScriptElement formerParent, ScriptElementList elementArray, int position, ScriptElement oldElement) {
// Deferred reselection after the selected element was removed. It runs later on the UI thread so
// the removal has finished, and it gives up if the element was put into a container again or
// another element has been selected meanwhile.
class AsyncDeselect implements Runnable{
	private final ScriptElement fRemovedElement;
	private final ScriptElement fParentElement;

	public AsyncDeselect(ScriptElement removedElement, ScriptElement parentElement) {
		super();
		fRemovedElement = removedElement;
		fParentElement = parentElement;
	}

	@Override
	public void run() {
		// ensure nothing changed since the asyncExec was invoked
		if(fRemovedElement.getContainer() != null) return;
		// Proceeds only if nothing is selected or the removed element is still the selection.
		if(fRemovedElement != fSelectionProvider.getSelectedElement() && fSelectionProvider.getSelectedElement() != null) return;

		// select next visible element of fParentElement, else the first step
		ScriptElement nextSelElement = fElementManager.getNextVisibleElement(fParentElement, 0);
		// Falls back to the first step of the whole document when the former parent has no visible
		// element; with no steps at all, nextSelElement stays null and selectElement receives
		// null.
		if (nextSelElement == null) {
			ScriptElementList allSteps = fElementManager.getAllSteps();
			if (allSteps.size() > 0)
				nextSelElement = allSteps.get(0);
		}
		fSelectionProvider.selectElement(nextSelElement, 0);
	}
}
				// Removing the plot that is currently shown switches the global plot back to the
				// whole document.
				if(oldElement == fGlobalPlotProvider.getCurrentPlot()) {
					fGlobalPlotProvider.setCurrentPlot(fDocument, 0);
				}
				// The runnable is queued before the silent deselect, so by the time it runs the
				// provider no longer holds the removed element and its checks pass unless
				// something else was selected.
				if(oldElement == fSelectionProvider.getSelectedElement()) {
					// removed element was selected: select another element later
					getShell().getDisplay().asyncExec(new AsyncDeselect(oldElement, formerParent));

					// deselect without notifying, the async selection notifies
					fSelectionProvider.deselectSilently(oldElement);
				}
				fElementActions.updateActions();
				fEditActions.updateRenameActions();
			}
			@Override
			public void propertyChanged(ScriptElement element, PropertyEvent event) {
				// Dispatches on the property ID; properties not listed here are ignored.
				switch (event.getPropertyID()) {
					case PropertyIDs.SHOW_STRUCTURE_MODEL:
					case PropertyIDs.STEP_LABEL:
						fElementActions.updateActions();
						break;
					// Plot colors appear in panel titles, so every open panel view refreshes its
					// title color.
					case PropertyIDs.PLOT_COLOR:
						for (PanelView panelView : fPanelViews) {
							panelView.updateTitleColor();
						}
						break;
					// level activation
					case PropertyIDs.LEVEL_STEPS_ACTIVATED:
					case PropertyIDs.LEVEL_SCENES_ACTIVATED:
					case PropertyIDs.LEVEL_FRAMES_ACTIVATED:
						// Maps the changed property to its activation state and TextLevel. A newly
						// activated level opens the TEXT panel at that level, but only in the
						// first work context and not while forceActivatedLevel has its dialog
						// open.
						boolean levelActivated = false;
						TextLevel textLevel = null;
						switch (event.getPropertyID()) {
						case PropertyIDs.LEVEL_STEPS_ACTIVATED:
							levelActivated = fDocument.isLevelStepsActivated();
							textLevel = TextLevel.STEPS;
							break;
						case PropertyIDs.LEVEL_SCENES_ACTIVATED:
							levelActivated = fDocument.isLevelScenesActivated();
							textLevel = TextLevel.SCENES;
							break;
						case PropertyIDs.LEVEL_FRAMES_ACTIVATED:
							levelActivated = fDocument.isLevelFramesActivated();
							textLevel = TextLevel.FRAMES;
							break;
						}
						if (levelActivated && !fIgnoreLevelActivation && fWorkContexts.indexOf(fWorkContext) == 0) {
							PanelView panelView = forcePanelOpen(MainPanelFactory.PanelID.TEXT);
							if (panelView != null) {
								MainPanel mainPanel = panelView.getMainPanel();
								if (mainPanel instanceof TextPanel)
									((TextPanel) mainPanel).setTextLevel(textLevel);
							}
						}
						// When the last active level is switched off, every OUTLINE and TEXT panel
						// is closed; these are the panel types openMainPanel opens only once
						// forceActivatedLevel has ensured an active level.
						if (!levelActivated && !fDocument.isLevelFramesActivated() && !fDocument.isLevelScenesActivated() && !fDocument.isLevelStepsActivated()) {
							// close all TEXT panels and OUTLINE panels if no level active
							closeAllPanels(EnumSet.of(MainPanelFactory.PanelID.OUTLINE, MainPanelFactory.PanelID.TEXT));
						}
						// Level changes alter what the Extras and generate-texts menus offer, so
						// both are rebuilt.
						updateExtrasMenu();
						break;
					// Forced step creation changes which element actions apply, so the forced-step
					// state and the Extras menus are refreshed.
					case PropertyIDs.FORCE_STEPS:
						updateElementActionsForceStepCreation();
						updateExtrasMenu();
						break;
					// structure model
					case PropertyIDs.STRUCTURE_CUSTOM_NAME:
					case PropertyIDs.STRUCTURE_MODEL_MODE:
					case PropertyIDs.ACTIVE_CUSTOM_STRUCTURE_MODEL:
						// Structure mode is on only in kStructureModeCustom. In that mode the
						// active element view shows the insert-station action's label.
						boolean structureModel = fDocument.getValue(ScriptElementFactory.kStructureModelModePropertyInfo) == ScriptDocument.kStructureModeCustom;
						// The structure-model flag is passed on to the element actions, and the
						// toolbar label is overridden only while the custom mode is active.
						fElementActions.updateActions(structureModel);
						if(structureModel) {
							fMainToolBarView.getActiveElementView().setOverriddenLabel(fElementActions.getInsertStationAction().getText());
						}
						break;
				}
			}

			@Override
			public void documentSaved(){ updateShellModifiedIndication(getShell()); }
			@Override
			public void documentFilePathChanged(){
				// A changed path changes the ID-based node name, which is null while the document
				// is unsaved, so fSettings is pointed at the new node name.
				updateWindowTitle();
				fSettings.setNodeName(getSettingsNodeName());
			}

			@Override
			public void enumerationChanged(ScriptElement element, ScriptElement firstChildToEnumerate) {
				fElementActions.updateActions();
			}

			@Override
			public void turningPointAssigned(Plot plot, TurningPoint turningPoint, ScriptElement oldAssignedElement, ScriptElement newAssignedElement) {
				fElementActions.updateActions();
			}

			// Besides the actions, the view buttons are rebuilt once createContents has made them,
			// the forced-step state is refreshed and the Layout menu shows the pages of the levels
			// now active.
			@Override
			public void activatedLevelsChanged() {
				fElementActions.updateActions();
				
				if(fViewButtons != null && fWorkContext != null) {
					updateWorkContextViewButtons();
				}
				updateElementActionsForceStepCreation();
				updateLayoutItemVisibility();
			}
		};

		fDocument.addListener(fDocumentListener);

		// initialize global plot provider and set it up as default
		fGlobalPlotProvider.setCurrentPlot(fDocument, 0);
		// Whenever a plot is picked, the element manager is rebound to it, a one-time info dialog
		// may appear, and the selection moves to an element visible in that plot.
		fGlobalPlotProvider.addPlotListener(new PlotSelectionListener() {
			@Override
			public void plotSelected(PlotSelectionProvider provider, Plot plot, int flags) {
				fElementManager.setPlot(plot);
				ScriptElement nextSelElement = null;
				// The whole document also counts as a plot; only real plots show the archive or
				// plot-mode info, each at most once, because OneTimeInfos records that it was
				// shown.
				if(!(plot instanceof ScriptDocument)) {
					if(plot.getValue(PropertyIDs.ARCHIVE, false)) {
						if(!OneTimeInfos.getArchiveModeInfoShown()) {
							showArchiveModeInfo();
							OneTimeInfos.setArchiveModeInfoShown(true);
						}
					} else {
						if(!OneTimeInfos.getPlotModeInfoShown()) {
							showPlotModeInfo(plot.getName());
							OneTimeInfos.setPlotModeInfoShown(true);
						}
					}
				}
				// Keeps the selection near where it was: the first element visible in the new plot
				// from the current selection on, else the plot's first step, else null.
				nextSelElement = ElementManager.getNextVisibleElement(fSelectionProvider.getSelectedElement(), plot, 0);
				if (nextSelElement == null) {
					ScriptElementList allSteps = ElementManager.getAllSteps(plot);
					if (allSteps.size() > 0)
						nextSelElement = allSteps.get(0);
				}
				fSelectionProvider.selectElement(nextSelElement, 0);

				// View buttons depend on the plot, so they are rebuilt once the row and a work
				// context exist.
				if(fViewButtons != null && fWorkContext != null) {
					updateWorkContextViewButtons();
				}
			}
		});
		// The window-wide element manager is the default that the element actions fall back to
		// whenever the active panel supplies none.
		fElementManager = new ElementManager(fDocument, true);
		fElementActions.setElementManager(fElementManager);
		fElementActionsElementMapper = new ScriptElementMapperDefault();

		// information for main panel area
		fPanelViews = new ArrayList<PanelView>(4);
		// Central panel listener. Activation moves the panel's toolbar items, gear menu, search
		// and element-action context into the window; state requests switch between normal,
		// minimized, maximized and fullscreen; closing updates the work context and hands focus to
		// a neighbouring view.
		fPanelViewListener = new PanelViewListener() {
			@Override
			public void mainPanelActivated(PanelView panelView, MainPanel panel) {
				// Ignored when the panel is already active or its view does not hold the keyboard
				// focus, so activations from unfocused views do not swap the toolbars.
				if(panel == fActiveMainPanel || !panelView.containsFocusControl()) {
					// nothing to do
					return;
				}

				// Layout and redraw are suspended only when the top area lives inside fContents;
				// with a trim area outside it the shell is left as it is, and the same flag turns
				// them back on below.
				boolean documentVisible = (fTopArea.getParent() == fContents);
				if(documentVisible) {
					getShell().setLayoutDeferred(true);
					getShell().setRedraw(false);
				}
				ToolBarManager panelToolBarManager = fMainToolBarView.getPanelToolBarManager();
				panelToolBarManager.removeAll();
				// The old panel loses its focus indicator and is told its toolbar items were
				// removed before the new panel adds its own.
				if(isActiveMainPanelValid()) {
					fActiveMainPanel.getPanelView().setIsIndicatingKeyboardFocus(false);
					fActiveMainPanel.toolBarItemsRemoved();
				}
				fActiveMainPanel = panel;		// all actions below act on the panel
				fActiveMainPanel.getPanelView().setIsIndicatingKeyboardFocus(true);

				fActiveMainPanel.addToolBarItems(panelToolBarManager);
				panelToolBarManager.update(true);
				// update Gear menu
				gearMenuChanged(panel, panel.getGearMenuManager());

				// The search group is emptied and configured by the new panel, so the global
				// search field offers that panel's options.
				SearchFieldView searchGroup = fMainToolBarView.getSearchGroup();
				searchGroup.getToolBarManager().removeAll();
				fActiveMainPanel.configureGlobalSearch(searchGroup);
				searchGroup.getToolBarManager().update(true);

				// Panels may narrow the element actions to their own element manager and mapper;
				// null means the window-wide fElementManager and fElementActionsElementMapper are
				// restored.
				ElementManager elementManager = panel.getElementManager();
				ScriptElementMapper elementActionMapper = panel.getElementActionMapper();
				if(elementManager != null) {
					fElementActions.setElementManager(elementManager);
				} else {
					fElementActions.setElementManager(fElementManager);	// restore the complete element manager
				}
				if(elementActionMapper != null) {
					fElementActions.setElementMapper(elementActionMapper);
				} else {
					fElementActions.setElementMapper(fElementActionsElementMapper);
				}
				updateElementActionsForceStepCreation();

				updateGlobalToolBarItems();
				fElementPropertyMenu.setPlotProvider(fActiveMainPanel.getPlotSelectionProvider());

				// The property menu targets the current selection only for panels that need
				// element buttons, and is cleared for the others.
				if(panel.needsElementButtons()) {
					fElementPropertyMenu.setElement(fSelectionProvider.getSelectedElement());
				} else {
					fElementPropertyMenu.setElement(null);
				}

				fMainToolBarView.getCurrentPlotEditor().setActiveMainPanel(fActiveMainPanel);

				if(documentVisible) {
					getShell().setLayoutDeferred(false);
					getShell().setRedraw(true);
				}
				
				// The edit actions follow the new panel; the view buttons and the duplicate and
				// fullscreen actions then reflect which panel is active.
				fEditActions.setActiveMainPanel(panel);

				updateViewButtons();
				updatepPanelActions();
			}
			@Override
			public void panelViewFullscreenRequested(PanelView panelView) {
				// The view is marked fullscreen before the behaviour moves its panel out, and the
				// layout update then refreshes buttons and toolbar controls.
				panelView.setPanelState(PanelView.PanelState.FULLSCREEN);
				fFullscreenBehavior.setFullscreenPanel(panelView.getMainPanel());
				updatePanelLayout();
			}
			@Override
			public void panelViewMinimizeRequested(PanelView panelView) {
				// deactivateMainPanel runs before the state change; it acts only when this is the
				// active panel and moves activation to another view.
				deactivateMainPanel(panelView.getMainPanel(), fPanelViews.indexOf(panelView));
				panelView.setPanelState(PanelView.PanelState.MINIMIZED);
				updatePanelLayout();
			}
			@Override
			public void panelViewMaximizeRequested(PanelView panelView) {
				// Maximize and restore schedule an animated layout before changing the container's
				// maximized control; restore also ends any fullscreen panel.
				fPanelContainer.scheduleAnimatedLayout();
				fPanelContainer.setMaximizedControl(panelView, true);
				panelView.setPanelState(PanelView.PanelState.MAXIMIZED);
				updatePanelLayout();
			}
			@Override
			public void panelViewRestoreRequested(PanelView panelView) {
				fPanelContainer.scheduleAnimatedLayout();
				fPanelContainer.setMaximizedControl(null, true);
				panelView.setPanelState(PanelView.PanelState.NORMAL);
				fFullscreenBehavior.setFullscreenPanel(null);
				updatePanelLayout();
			}
			@Override
			public void panelViewDuplicateRequested(PanelView panelView) {
				// A missing or disposed panel is ignored; otherwise a new button of the same panel
				// type is inserted right of this view's button index and opened.
				MainPanel panel = panelView.getMainPanel();
				if(panel == null || panel.isDisposed()) return;
				MainPanelFactory.PanelID panelID = panel.getPanelID();
				duplicatePanelButton(panelView.getPanelIndex(), panelID, true);
			}
			@Override
			public void panelViewClosed(PanelView panelView) {
				// A closed view cannot stay fullscreen, so fullscreen is cleared first.
				fFullscreenBehavior.setFullscreenPanel(null);

				// update internal
				MainPanel panel = panelView.getMainPanel();
				// The list index is taken before the view is removed below, so deactivateMainPanel
				// looks for neighbours around the closed view's own position.
				deactivateMainPanel(panel, fPanelViews.indexOf(panelView));

				// update work context
				int panelIndex = panelView.getPanelIndex();
				// Temporary panels lose their button when closed, unless removePanelButton itself
				// is closing the view (fIgnorePanelClosed), which keeps the button from being
				// removed twice. Permanent panels keep their button and only remember the view's
				// layout weight.
				if (fWorkContext.isPanelTempoary(panelIndex)) {
					if (!fIgnorePanelClosed) {
						removePanelButton(panelIndex, false);
					}
				} else {
					fWorkContext.setPanelWeight(panelIndex, panelView.getLayoutWeight());
				}

				// dispose
				panelView.removePanelListener(this);
				// The view leaves fPanelViews and its panel settings are stored before the view is
				// disposed.
				fPanelViews.remove(panelView);
				storePanelViewSettings(panel);
				panelView.dispose();
				System.gc();

				// update UI
				updatePanelLayout();
			}
			// Only the active panel needs deactivation. Its toolbar items and gear menu are
			// cleared, then focus moves to the view after it, the one before it, or any other
			// view, in that order; example: closing view 1 of 4 tries 2, then 0, then 3.
			private void deactivateMainPanel(MainPanel panel, int panelIndex) {
				if(fActiveMainPanel != panel) return;
				ToolBarManager panelToolBarManager = fMainToolBarView.getPanelToolBarManager();
				panelToolBarManager.removeAll();
				panelToolBarManager.update(true);
				// Gear menu becomes empty, so update
				gearMenuChanged(panel, null);
				fActiveMainPanel.toolBarItemsRemoved();
				fActiveMainPanel = null;
				// focus panel following the closed one
				// if no panel follows, alternatively focus panel preceding the closed one
				// finally use any other panel
				if(!activateIfPossible(panelIndex + 1) && !activateIfPossible(panelIndex - 1)) {
					// Positions panelIndex-1 to panelIndex+1 were already tried or hold the closed
					// view itself, so the scan skips them.
					for(int i = 0; i < fPanelViews.size(); i++) {
						if(i >= panelIndex - 1 && i <= panelIndex + 1)  continue;	// did that before
						if(activateIfPossible(i)) return;
					}
					// no panel could be activated
					// revert tool bar to original state
					fElementActions.setElementManager(fElementManager);
					// With no view to activate, the element actions, edit actions, property menu
					// and plot editor return to the window-wide defaults, so none of them keeps
					// pointing at the closed panel.
					fElementActions.setElementMapper(fElementActionsElementMapper);
					fEditActions.setActiveMainPanel(null);
					fElementPropertyMenu.setPlotProvider(fGlobalPlotProvider);
					fMainToolBarView.getCurrentPlotEditor().setActiveMainPanel(null);
					updateGlobalToolBarItems();
					updatepPanelActions();
				}

			}
			// A view counts as activated only if the index is in range, the view is not minimized
			// and it accepted the focus.
			private boolean activateIfPossible(int i) {
				if(i < 0 || i >= fPanelViews.size()) return false;
				PanelView panelView = fPanelViews.get(i);
				if(panelView.isMinimized() || !panelView.setFocus()) return false;
				return true;
			}
		};
		// Keeps the panel views in step with moves inside the current work context: open panels
		// are stored before the move and the views are re-sorted after it; events from other
		// contexts are ignored.
		fWorkContextListener = new WorkContext.Listener() {
			@Override
			public void panelAboutToMove(WorkContext source, int fromPanel, int toPanel) {
				if (source != fWorkContext) return;
				storeOpenPanelsInWorkContext(fWorkContext);
			}
			@Override
			public void panelMoved(WorkContext source, int fromPanel, int toPanel) {
				if (source != fWorkContext) return;
				adoptPanelViewSorting(fromPanel, toPanel);
			}
		};
		
		// Feature-set listener; createContents also calls its three methods once to apply the
		// current feature set.
		fFeatureSetListener = new FeatureSet.ListenerAdapter() {
			@Override
			public void versionChanged(FeatureSet source, FeatureSet.Version newVersion) {
				updateVersionMenu(source.modeAllowsSwitchingVersions(), newVersion);
			}
			@Override
			public void featuresChanged(FeatureSet source, int newFeatures, int oldFeatures) {
				// Each panel is told about the change first; the window then resets what the new
				// features forbid, refreshes menus and controls, and closes panels the factory no
				// longer enables.
				for(PanelView panelView: fPanelViews) {
					MainPanel panel = panelView.getMainPanel();
					if(panel != null) {
						panel.activeFeatureSetChanged(newFeatures, oldFeatures);
					}
				}
				// Clearing feature bit 0x400 returns the global plot to the whole document, and
				// clearing 0x200 switches back to the first work context; these are the bits the
				// plot and work-context selectors test.
				if((newFeatures & 0x400) == 0) {
					fGlobalPlotProvider.setCurrentPlot(fDocument, 0);
				}
				if((newFeatures & 0x200) == 0) {
					setWorkContext(fWorkContexts.get(0));
				}
				// Selector visibility and enabled state are recomputed from the new features and
				// the active panel's needs.
				showPlotSelection(getShowPlotSelection(), getEnablePlotSelection());
				showWorkContextSelection(getShowWorkContextSelection(), getEnableWorkContextSelection());
				
				// enforceLevelLimit gets the new feature mask as its start mode: with bit 0x800
				// set the level override is reset, otherwise several active levels prompt the user
				// to pick one, without a cancel option.
				boolean enableLevels = (newFeatures & 0x800) != 0;
				enforceLevelLimit(newFeatures, source.getVersion(), false);
				updateImportMenu();
				updateExtrasMenu();
				updateLayoutItemVisibility();
				// The level menu visibility, the changes actions' visibility and the property menu
				// read the oldFeatures argument, into which createContents passes the visible
				// features on its initial call.
				fLevelMenuManager.setVisible((oldFeatures & 0x800) != 0);
				fLevelMenuManager.setEnabled(enableLevels);
				fLevelMenuManager.getParent().update(true);
				fEditActions.setChangesActionsVisible((oldFeatures & 0x40000) != 0);
				fElementActions.updateActions();
				fElementPropertyMenu.featuresChanged(oldFeatures);
				
				// Runs backwards because closing a view can remove it from fPanelViews through
				// panelViewClosed.
				for(int i = fPanelViews.size() - 1; i >= 0; i--) {
					// close invalid (not allowed) panel views
					PanelView panelView = fPanelViews.get(i);
					MainPanel panel = panelView.getMainPanel();
					if(panel != null && !fPanelFactory.isEnabled(panel.getPanelID())) {
						panelView.close();
					}
				}
				
				updateViewButtons();
				
				// The button container exists only after createContents has run.
				if(fViewButtonContainer != null) {
					fViewButtonContainer.layout(true, true);
				}
			}
			// Mode changes refresh the version menu, show the questionnaire item only for TEST and
			// the support-request help item only for PAID; both read the oldMode argument.
			@Override
			public void modeChanged(FeatureSet source, FeatureSet.Mode newMode, FeatureSet.Mode oldMode) {
				updateVersionMenu(source.modeAllowsSwitchingVersions(), source.getVersion());
				fQuestionnaireItem.setVisible(FeatureSet.Mode.TEST.equals(oldMode));
				
				IContributionItem helpItem = fHelpMenuManager.find("support request");
				if(helpItem != null) {
					helpItem.setVisible(FeatureSet.Mode.PAID.equals(oldMode));
					fHelpMenuManager.update(true);
				}
			}
		};
		// Registered for the window's lifetime; canHandleShellCloseEvent removes it in its finally
		// block.
		ObriVik.getFeatureSet().addListener(fFeatureSetListener);

		// initializations and listeners different for separate window and full-screen modes
		fFullscreenBehavior = new SeparateShellFullscreenBehavior();

		fPanelFactory = new MainPanelFactory(this, fDocument, fCompoundDocumentCreator, fLanguageToolChecker, fAppSettings, fGlobalPlotProvider);
		
		// work contexts need the panel factory
		initWorkContexts(contentTypeForWorkingPlots);
		
		// Created here, after the work contexts and before initLayoutMenuManager, which reads its
		// activate-level actions.
		fLevelMenuManager = new LevelMenuManager(fDocument, this);

		initLayoutMenuManager();

		//initializations independent of separate window or full-screen modes
		fEditActions.updateRenameActions();
		// Undo and redo start with the correct enabled state before the menu bar is built.
		updateUndoState();
		addMenuBar();
	}

    /**
     * Returns the document ID as the settings node name once the document has a file path and null
     * while it is unsaved; canHandleShellCloseEvent also drops the settings of an unsaved
     * document.
     */
    private String getSettingsNodeName() {
        if (fDocument.getFilePath() != null)
            return fDocument.getID().toString();
        else
            return null;
    }

    /**
     * Creates the develop context and configures it for the requested initial content type; focus
     * and selection are deferred to InitialFocusRunner, which runs asynchronously once the panels
     * exist.
     */
    private void initWorkContexts(ContentType contentTypeForWorkContext) {
        fWorkContexts = new ArrayList<WorkContext>(4);

        final WorkContext develop = createDevelopContext();
        fWorkContexts.add(develop);

        final WorkContext workContext;

        /**
         * Local class to fire post-init actions
         */
        class InitialFocusRunner implements Runnable {

            /*
             * Initial selection behavior
             */
            int selectionFlags = 0;
            /**
             * Element to select once the panels exist, together with the selection flags to pass
             * along; null leaves the selection alone.
             */
            ScriptElement elementToSelect = null;

            /*
             * This is the panel to focus initially, if any
             */
            MainPanelFactory.PanelID focusPanelID = null;

            /*
             * This is the text level to set initially if a text panel is focused.
             */
            TextLevel textLevel = null;

            /**
             * Focuses each open view whose panel matches focusPanelID and sets its text level if
             * it is a TextPanel, then applies the selection and only then allows panel animations.
             */
            @Override
            public void run() {
                for (PanelView v : fPanelViews) {
                    MainPanel p = v.getMainPanel();
                    if (p != null && p.getPanelID() == focusPanelID) {
                        if (!v.setFocus())
                            Logger.getLogger(getClass()).info("Unable to set initial focus panel (" + focusPanelID + ").");
                        if (p instanceof TextPanel)
                            ((TextPanel) p).setTextLevel(textLevel);
                    }
                }

                if (elementToSelect != null)
                    fSelectionProvider.selectElement(elementToSelect, selectionFlags);

                fPanelContainer.setAnimationsAllowed(true);
            }
        }

        // The switch below fills in the runner, and it is scheduled with asyncExec even if
        // configuring the context throws.
        final InitialFocusRunner runner = new InitialFocusRunner();
        workContext = develop;

        try {
            switch (contentTypeForWorkContext) {

                case NONE:
                    break;

                case OUTLINES:

                    // Outline-first start: the outline is opened and the text panel closed. The
                    // first step is selected, or its first child when the steps level is off, and
                    // that child's first child when scenes are off too; example: steps off and
                    // scenes on selects the first scene of the first step.
                    workContext.setPanelOpen(MainPanelFactory.PanelID.OUTLINE, true);
                    workContext.setPanelOpen(MainPanelFactory.PanelID.TEXT, false);

                    runner.focusPanelID = MainPanelFactory.PanelID.OUTLINE;
                    if (fDocument.getSteps().size() > 0) {
                        runner.elementToSelect = fDocument.getSteps().get(0);
                        if (!fDocument.isLevelStepsActivated() && runner.elementToSelect.hasChildren()) {
                            runner.elementToSelect = runner.elementToSelect.getChildren().get(0);
                            if (!fDocument.isLevelScenesActivated() && runner.elementToSelect.hasChildren())
                                runner.elementToSelect = runner.elementToSelect.getChildren().get(0);
                        }

                        runner.selectionFlags |= ScriptElementSelectionListener.kNewElement;
                    }

                    break;

                // Scene and frame starts keep the default open panels and focus the text panel at
                // that level, selecting the first scene, or the first frame of the first scene,
                // when the document has them.
                case SCENES: {
                    runner.textLevel = TextLevel.SCENES;
                    runner.focusPanelID = MainPanelFactory.PanelID.TEXT;

                    if (fDocument.getSteps().size() > 0) {
                        ScriptElement firstStep = fDocument.getSteps().get(0);
                        if (firstStep.hasChildren())
                            runner.elementToSelect = firstStep.getChildren().get(0);
                    }
                    break;
                }

                case FRAMES: {
                    runner.textLevel = TextLevel.FRAMES;
                    runner.focusPanelID = MainPanelFactory.PanelID.TEXT;

                    if (fDocument.getSteps().size() > 0) {
                        ScriptElement firstStep = fDocument.getSteps().get(0);
                        if (firstStep.hasChildren()) {
                            ScriptElement firstScene = firstStep.getChildren().get(0);
                            if (firstScene.hasChildren())
                                runner.elementToSelect = firstScene.getChildren().get(0);
                        }
                    }
                    break;
                }

                // Character and idea starts close outline and text and open only their own panel,
                // without a selection.
                case CHARACTERS:

                    workContext.setPanelOpen(MainPanelFactory.PanelID.OUTLINE, false);
                    workContext.setPanelOpen(MainPanelFactory.PanelID.TEXT, false);
                    workContext.setPanelOpen(MainPanelFactory.PanelID.CHARACTERS, true);
                    runner.focusPanelID = MainPanelFactory.PanelID.CHARACTERS;
                    break;

                case IDEAS:
                    workContext.setPanelOpen(MainPanelFactory.PanelID.OUTLINE, false);
                    workContext.setPanelOpen(MainPanelFactory.PanelID.TEXT, false);
                    workContext.setPanelOpen(MainPanelFactory.PanelID.NOTES, true);
                    runner.focusPanelID = MainPanelFactory.PanelID.NOTES;
                    break;

                // Any other content type starts at the steps level in the text panel with the
                // first step selected.
                default:
                    runner.textLevel = TextLevel.STEPS;
                    runner.focusPanelID = MainPanelFactory.PanelID.TEXT;
                    if (fDocument.getSteps().size() > 0)
                        runner.elementToSelect = fDocument.getSteps().get(0);
                    break;
            }

            // At this point the panel container and view buttons do not exist yet, so
            // setWorkContext mainly attaches the context and its listener; the views are built
            // later.
            setWorkContext(workContext);

        } catch (Throwable t) {
            // Any failure is only logged, so the window still opens with whatever configuration
            // was reached.
            Logger.getLogger(MainWindow.class).error("Error configuring window for initial content type", t);

        }

        Display.getCurrent().asyncExec(runner);
    }

    /**
     * Builds the Layout menu: a general layout entry, then one entry per text level that opens the
     * matching settings page. Entries for an inactive level first offer to activate it through
     * TextLevelInactiveDialog and stop unless it returns OK.
     */
    private void initLayoutMenuManager() {

        class OpenLayoutSettingsAction extends Action {

            private final Page fPage;

            OpenLayoutSettingsAction(String title, Page page) {
                super(title + "…", IAction.AS_PUSH_BUTTON);
                fPage = page;
            }

            @Override
            public void run() {
                showDocumentSettings(fPage);
            }
        }

        abstract class OpenLayoutSettingsForTextLevelAction extends OpenLayoutSettingsAction {

            final String fTextLevelName;
            final Action fActivateLevelAction;

            OpenLayoutSettingsForTextLevelAction(String textLevelName, Page page, Action activateLevelAction) {
                super(textLevelName, page);
                fTextLevelName = textLevelName;
                fActivateLevelAction = activateLevelAction;
            }

            /**
             * The activation offer comes first; only when the level is active or the dialog
             * returns OK does the settings page open.
             */
            @Override
            public void run() {
                if (!isLevelActivated())
                    if (new TextLevelInactiveDialog(getShell(), fI18n, fActivateLevelAction, fTextLevelName)
                        .open() != Window.OK)
                        return;
                super.run();
            }

            protected abstract boolean isLevelActivated();
        }

        fLayoutMenuManager = new MenuManager(fI18n.format(Messages.MAIN_WINDOW_LAYOUT));

        fLayoutMenuManager.add(new OpenLayoutSettingsAction(fI18n
            .format(com.obrivik.ui.swt.settingspanel.Messages.DocumentSettingsPanel_General),
            DocumentSettingsPanel.Page.LAYOUT_DEFAULT));

        fLayoutMenuManager.add(new Separator());

        fLayoutExposeItem = new ActionContributionItem(
            new OpenLayoutSettingsForTextLevelAction(fI18n.format(Messages.TEXTS_EXPOSE),
                DocumentSettingsPanel.Page.LAYOUT_EXPOSE,
                fLevelMenuManager.getActivateExposeLevelAction()) {

                @Override
            protected boolean isLevelActivated() {
                    return fDocument.isLevelStepsActivated();
            }
        });

        fLayoutTreatmentItem = new ActionContributionItem(
            new OpenLayoutSettingsForTextLevelAction(fI18n.format(Messages.TEXTS_TREATMENT),
                DocumentSettingsPanel.Page.LAYOUT_TREATMENT,
                fLevelMenuManager.getActivateTreatmentLevelAction()) {

                @Override
                protected boolean isLevelActivated() {
                    return fDocument.isLevelScenesActivated();
                }
        });

        fLayoutScriptItem = new ActionContributionItem(
            new OpenLayoutSettingsForTextLevelAction(fI18n.format(Messages.TEXTS_SCRIPT),
                DocumentSettingsPanel.Page.LAYOUT_SCRIPT,
                fLevelMenuManager.getActivateScriptLevelAction()) {

                @Override
                protected boolean isLevelActivated() {
                    return fDocument.isLevelFramesActivated();
                }
            });

        fLayoutMenuManager.add(fLayoutExposeItem);
        fLayoutMenuManager.add(fLayoutTreatmentItem);
        fLayoutMenuManager.add(fLayoutScriptItem);

        // Hides entries for inactive levels right away; activatedLevelsChanged and featuresChanged
        // call the same update later.
        updateLayoutItemVisibility();
    }

    /**
     * An entry shows when feature bit 0x800 is enabled or its own level is activated.
     */
    private void updateLayoutItemVisibility() {
        final boolean featureAll = (ObriVik.getFeatureSet().getEnabledFeatures() & 0x800) != 0;
        fLayoutExposeItem.setVisible(featureAll || fDocument.isLevelStepsActivated());
        fLayoutTreatmentItem.setVisible(featureAll || fDocument.isLevelScenesActivated());
        fLayoutScriptItem.setVisible(featureAll || fDocument.isLevelFramesActivated());
        fLayoutMenuManager.update(true);
    }

    /**
     * Returns the document.
     *
     * @return The document.
     */
    @Override
    public final ScriptDocument getDocument() {
        return fDocument;
    }

    @Override
    public DocumentSettings getDocumentSettings() {
        return fSettings;
    }

    /**
     * Saves in the native format, showing the file dialog only when the document has no path yet.
     */
    @Override
    protected final boolean saveNativeDocument() {
        final ExporterInfo exporterInfo = NativeExporter.getExporterInfo();

        return saveDocument(false, exporterInfo);
    }

    /**
     * The Save action is shown checked while a save is in progress and unchecked when it finishes.
     */
    @Override
    protected final void documentSaveProgressStarted() {
        fSaveAction.setChecked(true);
    }

    @Override
    protected final void documentSaveProgressFinished() {
        fSaveAction.setChecked(false);
    }

    /**
     * Returns the text scope.
     *
     * @return The text scope.
     */
    public final DocumentTextScope getDocumentTextScope() {
        return fDocumentTextScope;
    }

    /**
     * Returns the edit actions of the element management framework.
     *
     * @return The edit actions of the element management framework.
     */
    public final ElementManagementActions getElementActions() {
        return fElementActions;
    }

    @Override
    public final EditActionsWithRename getEditActions() {
        return fEditActions;
    }

    /**
     * Returns the reports menu manager.
     *
     * @return The reports menu manager.
     */
    public final ReportsMenuManager getReportsMenuManager() {
        return fReportsMenuManager;
    }

    /**
     * Returns the element manager for all elements.
     */
    public final ElementManager getElementManager() {
        return fElementManager;
    }

    /**
     * Default mapper that the element actions return to when the active panel supplies none.
     */
    public final ScriptElementMapper getElementMapper() {
        return fElementActionsElementMapper;
    }

    /**
     * Returns the general selection provider.
     */
    public final ScriptElementSelectionProvider getGlobalSelectionProvider() {
        return fSelectionProvider;
    }

    /**
     * Returns the plot selection provider.
     */
    public final PlotSelectionProvider getPlotSelectionProvider() {
        return fGlobalPlotProvider;
    }

    /**
     * Retrieves the panel that is most suited according to the selector.
     *
     * @param selector
     * @return The panel that is the most suited, might be null if no panel is found
     */
    public MainPanel getBestSuitedPanel(MainPanelSelector selector) {
        // Returns the first panel the selector accepts, in fPanelViews order, or null; selectors
        // may also use the calls to gather state, as getBestSuitedPanelForEditingStepOutline does.
        for (PanelView view : fPanelViews) {
            final MainPanel p = view.getMainPanel();
            if (selector.acceptsMainPanel(p))
                return p;
        }
        return null;
    }

    /**
     * Returns the current best-qualified panel for editing text.
     *
     * @return The current best-qualified panel for editing text.
     */
    public MainPanel getBestSuitedPanelForEditingStepOutline() {
        // The selector rejects every panel so getBestSuitedPanel visits them all, while it keeps
        // the visible panel with the smallest suitability distance. Ties go to the earlier panel
        // and a distance of 100 or more is never picked; example: distances 40, 12, 12 choose the
        // second panel.
        class BestSuitableTextPanelSelector implements MainPanelSelector {

            public int smallestDistance = 100;
            public MainPanel bestPanel;

            @Override
            public boolean acceptsMainPanel(MainPanel panel) {
                if (!fPanelContainer.isVisible(panel.getPanelView()))
                    return false;
                final int distance = panel.getSuitabilityToEditSequenceOutline();
                if (distance < smallestDistance) {
                    smallestDistance = distance;
                    bestPanel = panel;
                }
                return false;
            }
        }
        final BestSuitableTextPanelSelector selector = new BestSuitableTextPanelSelector();
        getBestSuitedPanel(selector);
        return selector.bestPanel;
    }

    /**
     * Compares with isConsideredSamePanel rather than identity, and returns false when no visible
     * panel qualifies.
     */
    public boolean isBestSuitedPanelForEditingSequenceOutline(MainPanel panel) {
        final MainPanel bestSuitedPanel = getBestSuitedPanelForEditingStepOutline();
        if (bestSuitedPanel == null)
            return false;
        return bestSuitedPanel.isConsideredSamePanel(panel);
    }

    /**
     * Determines whether the given panel is considered to be the first visible panel of the same type in the list of
     * panels.
     *
     * @param mainPanel
     * @return true,if the given panel is the first of its type, false if its not, or it is not found or it is not
     *         visible.
     */
    public boolean isFirstVisiblePanelOfSameType(MainPanel mainPanel) {
        // Walks the visible views in order: reaching the given panel first means it leads its
        // type, while meeting another panel of the same type first means it does not.
        if (!fPanelContainer.isVisible(mainPanel.getPanelView()))
            return false;

        for (PanelView view : fPanelViews) {
            if (!fPanelContainer.isVisible(view))
                continue;
            if (view.getMainPanel() == mainPanel)
                return true;
            if (view.getMainPanel().isConsideredSamePanelType(mainPanel))
                return false;
        }
        return false;
    }

    private void showDocumentSettings() {
        showDocumentSettings(null);
    }

    public final void showDocumentSettings(Page page) {
        showDocumentSettings(page, null);
    }

    /**
     * The settings panel is created on first use and then reused; only its initial page and
     * section are set again on each call.
     */
    public final void showDocumentSettings(Page page, Section section) {
        if (fSettingsPanel == null)
            fSettingsPanel = new DocumentSettingsPanel(getShell(), fAppSettings, fDocument,
                fCompoundDocumentCreator, fLevelMenuManager.getActivateExposeLevelAction(),
                fLevelMenuManager.getActivateTreatmentLevelAction(),
                fLevelMenuManager.getActivateScriptLevelAction());
        fSettingsPanel.setInitialSettings(page, section);
        fSettingsPanel.open();
    }

    /**
     * Export and save pipeline: build the exporter and options, run the level picker and
     * confirmations the exporter type needs, ask for a file when required, save, and open the
     * result for non-native formats. Each cancelled step returns false without writing.
     */
    @Override
    public final boolean saveDocument(boolean chooseFile, ExporterInfo exporterInfo) {
        String fileName = fDocument.getFilePath();

        final boolean needsEPUBProperties = exporterInfo.getExporterClass() == EpubExporter.class;

        final FileOutputStreamProvider fileOutputStreamProvider = new FileOutputStreamProvider();
        final Exporter exporter = new ExporterFactory(fCompoundDocumentCreator, fI18n).createExporter(exporterInfo,
            fileOutputStreamProvider);

        final ExportOptions exportOptions = createExportOptions();
        exporter.setExportOptions(exportOptions);

        // Text exporters pick their level from those the exporter supports, and EPUB additionally
        // asks for its arguments; other exporters that support SCRIPT instead confirm which texts
        // are left out.
        if (exporter instanceof TextExporter) {
            /**
             * Show the text level selection dialog here. Let the user choose a level and fill it into
             * fLastExportedTextLevel. If the dialog is canceled, a level need not be chosen and the export is canceled.
             */
            if (!determineExportTextLevel(fI18n.format(Messages.MAIN_WINDOW_EXPORT_PICK_LEVEL_MESSAGE),
                fI18n.format(Messages.MAIN_WINDOW_EXPORT_PICK_LEVEL_BUTTON), exporterInfo.getSupportedLevels()))
                return false;

            /**
             * Configure the exporter.
             */
            final TextExporter textExporter = (TextExporter) exporter;
            textExporter.setExportLevel(fLastExportedTextLevel);

            if (needsEPUBProperties)
                if (!promptForEpubExportArguments((EpubExporter) exporter))
                    return false;

        } else if (exporterInfo.supportsLevel(ExportLevel.SCRIPT)) {

            // This exporter has its own confirmation, which also accepts treatment text; every
            // other script exporter needs script text.
            if (exporterInfo.getExporterClass() == FinalDraftExporter.class) {
                if (!confirmExportFinalDraft(exportOptions.plot))
                    return false;
            } else {
                if (!confirmExportScriptOnly(exportOptions.plot, exporter.getName()))
                    return false;
            }
        }

        // A file dialog is shown for Save As and for documents without a path. Multi-level
        // exporters get the chosen level worked into the suggested name, and chooseFile is forced
        // true so the save below knows the name came from the dialog.
        if (chooseFile || fileName == null) {

            if (exporterInfo.supportsMultipleLevels())
                fileName = addExportKindToPath(fileName, fLastExportedTextLevel);

            chooseFile = true;
            fileName = runSaveDialog(fileName, exporterInfo, null);
        }

        if (fileName == null)
            return false;

        // Appends the exporter's extension when the name does not already end with it.
        final String extension = exporterInfo.getFileExtension();
        if (!fileName.endsWith(extension))
            fileName += extension;

        if (saveDocument(fileName, chooseFile, fileOutputStreamProvider, exporter)) {

            // Exported files are opened with the system's associated program; a failure there is
            // logged and does not turn the successful save into a failure.
            if (!(exporter instanceof NativeExporter))
                try {
                    Program.launch(fileName);
                } catch (Exception e) {
                    Logger.getLogger(getClass()).warn("Failed to open exported document", e);
                }
            return true;
        }
        return false;
    }

    /**
     * Printing offers every ExportLevel the document can provide, then prints at the level
     * remembered in fLastExportedTextLevel.
     */
    public final void printDocument() {
        if (!determineExportTextLevel(fI18n.format(Messages.MAIN_WINDOW_PRINT_PICK_LEVEL_MESSAGE),
            fI18n.format(Messages.MAIN_WINDOW_PRINT), EnumSet.allOf(ExportLevel.class)))
            return;
        printDocument(fLastExportedTextLevel);
    }

    /**
     * Returns quietly without a shell. The layouter counts pages for the print dialog, and the
     * returned PrinterData is kept so the next print starts from the same printer choices.
     */
    public final void printDocument(ExportLevel exportLevel) {
        if (getShell() == null)
            return;
        final TextDocumentLayouter layouter = fCompoundDocumentCreator.createTextDocumentLayouter(fDocument,
            exportLevel, createExportOptions());
        int pageCount = layouter.countPages();
        fPrinterData = PrintRenderer.print(fDocument.getName(), layouter, pageCount, getShell(), fPrinterData, fI18n);
    }

    /**
     * Only exporters that support the SCRIPT level are accepted.
     */
    @Override
    protected boolean acceptsExportInfo(ExporterInfo exporterInfo) {
        if (!exporterInfo.supportsLevel(ExportLevel.SCRIPT))
            return false;
        return true;
    }
		
	/**
	 * Export options carry the current plot, text scope and selection. Text changes are shown only
	 * when feature bit 0x40000 is enabled and the document's show-changes property is on, and only
	 * then is a change manager attached.
	 */
	@Override
	protected ExportOptions createExportOptions() {
		ExportOptions options = new ExportOptions();
		
		options.plot = fGlobalPlotProvider.getCurrentPlot();
		options.textScope = fDocumentTextScope.getTextScope();
		options.selectedElement = fSelectionProvider.getSelectedElement();
		
		options.showTextChanges = 
			(ObriVik.getFeatureSet().getEnabledFeatures() & 0x40000) != 0 &&
			fDocument.getValue(ScriptElementFactory.kShowChangesInfo);
		
		if (options.showTextChanges) {
			options.changeManager = 
				new BasicChangeManager(
						fDocument.getRevisionManager(), 
						fDocument.getAuthorManager(), 
						fDocument.getChangeDisplaySettings());
			
			options.changeManager.setShowChanges(true);
		}
		
		return options;
	}
		
	/**
	 * Determines and shows a dialog for selecting the export level.
	 * @param title dialog title
	 * @param message dialog message
	 * @param allowedLevels export levels supported by the caller
	 * @return true for proceeding
	 */
	private boolean determineExportTextLevel(String title, String message, EnumSet<ExportLevel> allowedLevels) {
		// determine allowed export-level
		
		boolean levelStepsActivated = fDocument.isLevelStepsActivated();
		boolean levelScenesActivated = fDocument.isLevelScenesActivated();
		boolean levelFramesActivated = fDocument.isLevelFramesActivated();
		
		// Each level or element kind that has content makes the export levels it can feed
		// available; the result is then cut down to what the caller allows.
		boolean ideasAvailable = (fDocument.getIdeas().size() > 0);
		boolean charactersAvailable = (fDocument.getCharacters().size() > 0);
		// hasNonDefaultProperties decides whether an all-properties export is offered in addition
		// to the descriptions-only one.
		boolean charactersWithNonDefaults = fDocument.getCharacters().hasNonDefaultProperties(
			CompoundDocumentCreator.kCharacterProperties, new int [] {1});
		
		boolean locationsAvailable = (fDocument.getLocations().size() > 0);
		boolean locationsWithNonDefaults = fDocument.getLocations().hasNonDefaultProperties(
			CompoundDocumentCreator.kLocationProperties, new int [] {1});
		
		ScriptElementList plots = fDocument.getNonArchivePlots(false);
		boolean plotsAvailable = (plots.size() > 0);
		boolean plotsWithNonDefaults = plots.hasNonDefaultProperties(
			CompoundDocumentCreator.kPlotProperties, new int [] {1});
		
		boolean annotationsAvailable = ExportLevelMenuManager.hasAnnotations(fDocument, fDocument);
		boolean annotationsAndScript = levelFramesActivated && annotationsAvailable;
		boolean annotationsAndTreatment = levelScenesActivated && annotationsAvailable;
		boolean annotationsAndExpose = levelStepsActivated && annotationsAvailable;
		
		EnumSet<ExportLevel> exportLevels = EnumSet.noneOf(ExportLevel.class);
		
		if (levelStepsActivated) exportLevels.add(ExportLevel.EXPOSE);
		if (levelScenesActivated) exportLevels.add(ExportLevel.TREATMENT);		
		if (levelFramesActivated) exportLevels.add(ExportLevel.SCRIPT);
		if (levelStepsActivated) exportLevels.add(ExportLevel.OUTLINES_STEPS);
		// Scene outlines come from either the scenes or the frames level, and the combined outline
		// needs steps plus one of those. Example: steps and scenes active with no other content
		// yields EXPOSE, TREATMENT, OUTLINES_STEPS, OUTLINES_SCENES and OUTLINES_STEPS_AND_SCENES
		// before filtering.
		if (levelScenesActivated || levelFramesActivated) exportLevels.add(ExportLevel.OUTLINES_SCENES);
		if (levelStepsActivated && (levelScenesActivated || levelFramesActivated)) exportLevels.add(ExportLevel.OUTLINES_STEPS_AND_SCENES);
		if (ideasAvailable) exportLevels.add(ExportLevel.IDEAS);
		if (charactersAvailable) exportLevels.add(ExportLevel.CHARACTERS_DESCRIPTIONS);
		if (charactersWithNonDefaults) exportLevels.add(ExportLevel.CHARACTERS_ALL_PROPERTIES);
		if (locationsAvailable) exportLevels.add(ExportLevel.LOCATIONS_DESCRIPTIONS);
		if (locationsWithNonDefaults) exportLevels.add(ExportLevel.LOCATIONS_ALL_PROPERTIES);
		if (plotsAvailable) exportLevels.add(ExportLevel.PLOTS_DESCRIPTIONS);
		if (plotsWithNonDefaults) exportLevels.add(ExportLevel.PLOTS_ALL_PROPERTIES);
		if (annotationsAvailable) exportLevels.add(ExportLevel.ANNOTATIONS_AUTO);
		if (annotationsAndExpose) exportLevels.add(ExportLevel.ANNOTATIONS_AND_EXPOSE);
		if (annotationsAndTreatment) exportLevels.add(ExportLevel.ANNOTATIONS_AND_TREATMENT);
		if (annotationsAndScript) exportLevels.add(ExportLevel.ANNOTATIONS_AND_SCRIPT);
		
		// check with allowed export levels. Remove any which is not supported by the required allowed levels
		
		exportLevels.retainAll(allowedLevels);
		
		// change last exported level if it is no longer available
		
		if (!exportLevels.contains(fLastExportedTextLevel)) {
			// If the remembered level is no longer offered, the first remaining level in EnumSet
			// order, that is ExportLevel declaration order, replaces it; with nothing left it
			// becomes EXPOSE.
			if (exportLevels.size() > 0)
				fLastExportedTextLevel = exportLevels.iterator().next();
			else
				fLastExportedTextLevel = ExportLevel.EXPOSE;
		}
		
			
		// if multiple levels are possible, select wanted level in the dialog
		
		if (exportLevels.size() == 0)
			Logger.getLogger(getClass()).warn("No possible export levels");
		else if (exportLevels.size() == 1)
			return true;
		
		// Exactly one candidate returned above without a dialog; with none, the warning was logged
		// and the dialog still opens with an empty list.
		ExportLevelDialog dialog = new ExportLevelDialog(getShell(), fI18n, fLastExportedTextLevel, title, message, exportLevels);
		int result = dialog.open();
		// A result of -1 or 1 counts as cancel; on any other result the dialog's level becomes the
		// remembered level.
		if (result == -1 || result == 1)
			return false;
		fLastExportedTextLevel = dialog.getExportLevel();
		
		return true;
	}
	
	/**
	 * Decides whether the plot's texts suit this exporter: script-only text exports silently,
	 * missing script and treatment text shows an error and aborts, and any other mix shows a
	 * summary the user must confirm.
	 */
	private boolean confirmExportFinalDraft(Plot plot) {
		boolean containsTextOnScriptLevel = TextLevelManager.containsTextOnScriptLevel(fDocument, plot);
		boolean containsTextOnTreatmentLevel = TextLevelManager.containsTextOnTreatmentLevel(fDocument, plot);
		boolean containsTextOnExposeLevel = TextLevelManager.containsTextOnExposeLevel(fDocument, plot);
		
		if (containsTextOnScriptLevel && !containsTextOnTreatmentLevel && !containsTextOnExposeLevel)
			return true;
				
		if (!containsTextOnScriptLevel && ! containsTextOnTreatmentLevel) {
			// There is no text on script and treatment level: No export possible
			String message = fI18n.format(Messages.MAIN_WINDOW_FD_EXPORT_NO_TEXT_IN_TREATMENT_OR_SCRIPT_INFO);
			
			// A single cancel button; the SWT.SHEET style added in getShellStyle asks the platform
			// to attach the dialog to the main shell.
			MessageDialog dlg = new MessageDialog(
				getShell(), 
				fI18n.format(Messages.MAIN_WINDOW_FD_EXPORT_NO_TEXT_IN_TREATMENT_OR_SCRIPT_TITLE),
				null,
				message,
				MessageDialog.ERROR,
				new String[] {fI18n.format(Messages.GENERAL_CANCEL)},
				0)
			{
				@Override
				protected int getShellStyle() {
					return super.getShellStyle() | SWT.SHEET;
				}
			};
			
			dlg.open();
			
			return false;
		}
		else {
			// Script or treatment text (and possibly some others) is contained.
			
			String title = fI18n.format(Messages.MAIN_WINDOW_FD_EXPORT_LABEL);
			
			// The message lists the levels that hold text, then explains how scene summaries,
			// titles and notes are handled; expose text turns the icon into a warning with an
			// extra note.
			String message = fI18n.format(Messages.MAIN_WINDOW_FD_EXPORT_DOCUMENT_CONTAINS_LABEL); 
			if (containsTextOnScriptLevel) 
				message += fI18n.format(Messages.MAIN_WINDOW_FD_EXPORT_BULLET_SCRIPT);
			if (containsTextOnTreatmentLevel)
				message += fI18n.format(Messages.MAIN_WINDOW_FD_EXPORT_BULLET_TREATMENT);
			if (containsTextOnExposeLevel)
				message += fI18n.format(Messages.MAIN_WINDOW_FD_EXPORT_BULLET_SYNOPSIS);
			message += "\n";
			
			if (containsTextOnTreatmentLevel) {
				message += fI18n.format(Messages.MAIN_WINDOW_FD_EXPORT_SCENE_SUMMARIES_INFO);
			}	
			message += fI18n.format(Messages.MAIN_WINDOW_FD_EXPORT_SCENE_TITLES_INFO);
			message += fI18n.format(Messages.MAIN_WINDOW_FD_EXPORT_SCRIPT_NOTES_INFO);
			
			int icon = MessageDialog.INFORMATION;
			String[] labels = new String [] {
				fI18n.format(Messages.MAIN_WINDOW_EXPORT),
				fI18n.format(Messages.GENERAL_CANCEL)
			};
			
			if (containsTextOnExposeLevel) {
				icon = MessageDialog.WARNING;
				message += fI18n.format(Messages.MAIN_WINDOW_FD_EXPORT_NO_SYNOPSIS_INFO);			
			}
			
			// Cancel, index 1, is the default button, and only pressing Export, index 0,
			// continues.
			MessageDialog dlg = new MessageDialog(
				getShell(), 
				title, 
				null, 
				message, 
				icon,
				labels, 
				1)
			{
				@Override
				protected int getShellStyle() {
					return super.getShellStyle() | SWT.SHEET;
				}
			};
			
			if (dlg.open() != 0)
				return false;
			
			return true;
		}		
	}
	
	/**
	 * Used for exporters that handle only the script: no script text shows an error and aborts,
	 * while expose or treatment text triggers a warning that those texts are left out, with Cancel
	 * as default.
	 */
	private boolean confirmExportScriptOnly(Plot plot, String exportFormat) {
		// check if text is contained. Script level text is required (other levels are optional)
		
		boolean scriptContainsText = TextLevelManager.containsTextOnScriptLevel(fDocument, plot);
		if (!scriptContainsText) { 
			// The exporter's name replaces the %ExportFormat% placeholder in the message.
			String message = fI18n.format(Messages.MAIN_WINDOW_EXPORTER_ONLY_SUPPORTS_SCRIPT_BUT_IS_EMPTY).replaceAll(
				"%ExportFormat%",  
				exportFormat); 
			
			MessageDialog dlg = new MessageDialog(
				getShell(), 
				fI18n.format(Messages.MAIN_WINDOW_EXPORTER_ONLY_SUPPORTS_SCRIPT_BUT_EMPTY_TITLE),
				null,
				message,
				MessageDialog.ERROR,
				new String[] {fI18n.format(Messages.GENERAL_CANCEL)},
				0)
			{
				@Override
				protected int getShellStyle() {
					return super.getShellStyle() | SWT.SHEET;
				}
			};
			
			dlg.open();
			return false;
		}
		
		// check if text is contained on other levels as well
			
		boolean exposeAvailable = TextLevelManager.containsTextOnExposeLevel(fDocument, plot);
		boolean treatmentAvailable = TextLevelManager.containsTextOnTreatmentLevel(fDocument, plot);
		String title = "";
		String message = "";
		
		if (exposeAvailable && treatmentAvailable) {
			title = fI18n.format(Messages.MAIN_WINDOW_NO_EXPORT_FOR_EXPOSE_AND_TREATMENT_TITLE);
			message += fI18n.format(Messages.MAIN_WINDOW_NO_EXPORT_FOR_EXPOSE_AND_TREATMENT_MESSAGE);
		}
		else if (exposeAvailable) {
			title = fI18n.format(Messages.MAIN_WINDOW_NO_EXPORT_FOR_EXPOSE_TITLE);
			message += fI18n.format(Messages.MAIN_WINDOW_NO_EXPORT_FOR_EXPOSE_MESSAGE);
		}
		else if (treatmentAvailable) {
			title = fI18n.format(Messages.MAIN_WINDOW_NO_EXPORT_FOR_TREATMENT_TITLE);
			message += fI18n.format(Messages.MAIN_WINDOW_NO_EXPORT_FOR_TREATMENT_MESSAGE);
		}
		
		// An empty title means only script text exists, so the export continues without asking.
		if (title.length() > 0) {
			// script level text + possibly other levels
				
			MessageDialog dlg = new MessageDialog(
				getShell(), 
				title,
				null,
				message,
				MessageDialog.WARNING,
				new String [] {
					fI18n.format(Messages.MAIN_WINDOW_EXPORT_SCRIPT_ONLY),
					fI18n.format(Messages.GENERAL_CANCEL)						
				},
				1)
			{
				@Override
				protected int getShellStyle() {
					return super.getShellStyle() | SWT.SHEET;
				}
			};
			if (dlg.open() != 0) return false;
		}
		
		return true;
	}
	
	@Override
	public void focusControlChanged(Control panelView, Control focusControl) {
		// Ignored while the window is quitting; otherwise every PanelView child of the container
		// is told, not only the one that holds focus.
		if (fQuitting) return;
		
		for (Control child : fPanelContainer.getChildren()) {
			if (child instanceof PanelView) {
				((PanelView)child).focusControlChanged(panelView, focusControl);
			}
		}
		
	}
		
	/**
	 * Forced step actions apply only when the active panel needs step creation and feature bit
	 * 0x20 is visible; without a valid active panel nothing changes.
	 */
	public final void updateElementActionsForceStepCreation() {
		if (!isActiveMainPanelValid()) return;
		fElementActions.setForceStepActions(
				fActiveMainPanel.needsStepCreation() && 
				(ObriVik.getFeatureSet().getVisibleFeatures() & 0x20) != 0);
	}
	
	/**
	 * ORs the level bits each panel requests (1 steps, 2 scenes, 4 frames). Example: one panel
	 * asking 1 and another 4 give 5; if no panel asks, scenes and frames being activated give 6.
	 */
	public final int getRequestedElementLevels() {
		int result = 0;
		
		for (PanelView panelView : fPanelViews) {
			if (panelView.getMainPanel() != null)
				result |= panelView.getMainPanel().getRequestedElementLevels();
		}
		
		// if no panel requests a level, use all activated levels (1 = steps, 2 = scenes, 4 = frames)
		
		if (result == 0) {
			if (fDocument.isLevelStepsActivated())
				result |= 1;
			if (fDocument.isLevelScenesActivated())
				result |= 2;
			if (fDocument.isLevelFramesActivated())
				result |= 4;
		}
		
		return result;
	}
	
	public final void requestedElementLevelsChanged() {
		int levels = getRequestedElementLevels();
		
		for (PanelView panelView : fPanelViews) {
			// Pushes the combined mask to every panel whose view is not minimized.
			if (panelView.isMinimized()) continue;
			
			MainPanel mainPanel = panelView.getMainPanel();
			if (mainPanel != null)
				mainPanel.requestedElementLevelsChanged(levels);
		}
	}
	
	/**
	 * Guards against the toolbar or its search group being absent or disposed, such as before
	 * createContents.
	 */
	public final void notifySearchTermsListener() {
		if (fMainToolBarView == null || fMainToolBarView.isDisposed())
			return;
		
		SearchFieldView searchGroup = fMainToolBarView.getSearchGroup();
		if (searchGroup == null || searchGroup.isDisposed())
			return;
		
		searchGroup.notifySearchTermsListener();
	}
	
	/**
	 * Rebuilds the View menu, then sets one button state per work-context index: CLOSED with no
	 * view, INVISIBLE when the view is empty, minimized or not shown by the container, ACTIVE for
	 * the active panel and VISIBLE otherwise. Tags and colors in the property menu are enabled
	 * only while an outline panel is visible.
	 */
	public void updateViewButtons() {
		if (fViewButtons == null || fWorkContext == null) return;
		
		fillViewMenuManager(fViewMenuManager);
		
		boolean outlinePanelVisible = false;
		
		for (int i=0; i<fWorkContext.getPanelCount(); i++) {
			boolean found = false;
			
			// Every view with this index is checked, so when several share it the last one decides
			// the state.
			for (PanelView panelView : fPanelViews) {
				if (panelView.getPanelIndex() == i) {
					MainPanel mainPanel = panelView.getMainPanel();
					if (mainPanel == null || panelView.isMinimized() || !fPanelContainer.isVisible(panelView)) {
						fViewButtons.setButtonState(i, ViewButtonRow.ButtonState.INVISIBLE);
					}
					else {
						if (mainPanel == fActiveMainPanel)
							fViewButtons.setButtonState(i, ViewButtonRow.ButtonState.ACTIVE);
						else
							fViewButtons.setButtonState(i, ViewButtonRow.ButtonState.VISIBLE);
						
						if (mainPanel instanceof OutlinePanel) {
							outlinePanelVisible = true;
						}
					}
					found = true;
				}
			}
			
			if (!found)
				fViewButtons.setButtonState(i, ViewButtonRow.ButtonState.CLOSED);
		}
		
		fElementPropertyMenu.setTagsEnabled(outlinePanelVisible);
		fElementPropertyMenu.setColorsEnabled(outlinePanelVisible);
		
		FeatureSet featureSet = ObriVik.getFeatureSet();
		// The buttons finally adopt the enabled and visible feature masks, which can disable or
		// hide them on top of the states set above.
		fViewButtons.adoptFeatures(
				featureSet.getEnabledFeatures(), 
				featureSet.getVisibleFeatures());
	}

	@Override
	protected boolean showTopSeperator() {
		return false;
	}
	
	/**
	 * Builds the menu bar: File, Edit, Level, the element add actions, Extras, Layout, View, the
	 * gear menu and Help, plus Debug when debug actions are on. It creates fImportMenuManager,
	 * fElementPropertyMenu, fExtrasMenuManager, fGenerateTextsMenuManager, fViewMenuManager,
	 * fGearMenuManager and fHelpMenuManager, which later listeners refresh, so those are usable
	 * only after it has run.
	 */
	@Override
	protected MenuManager createMenuManager()
	{
		MenuManager menuManager = super.createMenuManager();

		MenuManager fileMenuManager = new MenuManager(fI18n.format(Messages.MAIN_WINDOW_FILE));

		fileMenuManager.add(fNewAction);
		fileMenuManager.add(fOpenAction);
		fileMenuManager.add(fRecentFilesMenuManager);
		
		// Created and filled here; updateImportMenu refills it from featuresChanged.
		fImportMenuManager = new MenuManager(fI18n.format(Messages.MAIN_WINDOW_IMPORT));
		updateImportMenu();
		fileMenuManager.add(fImportMenuManager);

		fileMenuManager.add(new Separator());

		fileMenuManager.add(fSaveAction);
		fileMenuManager.add(fSaveAsAction);
		fileMenuManager.add(fExportPDFAction);

		MenuManager exportMenuManager = new MenuManager(fI18n.format(Messages.MAIN_WINDOW_EXPORT_AS));
		fillExportMenuManager(exportMenuManager);
		fileMenuManager.add(exportMenuManager);

		// Each entry of these level submenus exports or prints directly at its level, without the
		// level dialog.
		fileMenuManager.add(new ExportLevelMenuManager(fDocument, fI18n.format(Messages.MAIN_WINDOW_EXPORT_TEXT), null)
		{
			@Override
			public void runAction(ExportLevel exportLevel)
			{
				exportTextDocument(exportLevel);
			}
		});

		fGenerateTextsMenuManager = new MenuManager(fI18n.format(Messages.MAIN_WINDOW_GENERATE_TEXT));
		fReportsMenuManager.fillGenerateTextsMenu(fGenerateTextsMenuManager);
		fileMenuManager.add(fGenerateTextsMenuManager);

		// Offers conversion to the other document type: movies become novels, any other type
		// becomes a movie.
		if (fDocument.getType() == DocumentType.MOVIE)
			fileMenuManager.add(new ConvertToDocumentTypeAction(fDocument, DocumentType.NOVEL));
		else
			fileMenuManager.add(new ConvertToDocumentTypeAction(fDocument, DocumentType.MOVIE));

		fileMenuManager.add(new Separator());

		fileMenuManager.add(fPrintAction);
		fileMenuManager.add(new ExportLevelMenuManager(fDocument, fI18n.format(Messages.MAIN_WINDOW_PRINT_TEXT), IconFactory.getIcon("document print")) //$NON-NLS-1$
		{
			@Override
			public void runAction(ExportLevel printLevel)
			{
				printDocument(printLevel);
			}
		});

		fileMenuManager.add(new Separator());

		fileMenuManager.add(fSettingsAction);

		fileMenuManager.add(new Separator());

		fileMenuManager.add(fMinimizeAction);
		fileMenuManager.add(fCloseAction);
		// On macOS Quit, like About further down, is left out of these menus.
		if (!ObriVik.runsOnMacOSX())
			fileMenuManager.add(ObriVik.sQuitAction);

		menuManager.add(fileMenuManager);

		MenuManager editMenuManager = new MenuManager(fI18n.format(Messages.MAIN_WINDOW_EDIT));

		editMenuManager.add(fUndoRedoActions.getUndoAction());
		editMenuManager.add(fUndoRedoActions.getRedoAction());
		editMenuManager.add(fUndoRedoActions.getRedoAllAction());

		editMenuManager.add(new Separator());

		fEditActions.fill(editMenuManager);
		// The edit actions refresh their enabled state each time the Edit menu opens.
		editMenuManager.addMenuListener(new IMenuListener()
		{
			public void menuAboutToShow(IMenuManager manager)
			{
				fEditActions.updateActions();
			}
		});
		
		editMenuManager.add(new Separator());

		// The property menu adds itself to the Edit menu; its shell provider fetches the window's
		// shell each time it is asked.
		fElementPropertyMenu = new ElementPropertyMenu(editMenuManager, new ShellProvider()
		{
			public Shell getShell()
			{
				return MainWindow.this.getShell();
			}
		}, fDocument, fSelectionProvider, 0);

		menuManager.add(editMenuManager);

		menuManager.add(fLevelMenuManager);

		fElementActions.addAddElementActions(menuManager);

		fExtrasMenuManager = new MenuManager(fI18n.format(Messages.MAIN_WINDOW_EXTRAS));
		fReportsMenuManager.fillExtrasMenu(fExtrasMenuManager);
		menuManager.add(fExtrasMenuManager);

		menuManager.add(fLayoutMenuManager);

		fViewMenuManager = new MenuManager(fI18n.format(Messages.MAIN_WINDOW_VIEW));
		fillViewMenuManager(fViewMenuManager);
		menuManager.add(fViewMenuManager);

		// Starts empty; gearMenuChanged fills it with the active panel's gear items and names it
		// after the panel.
		fGearMenuManager = new BetterMenuManager();
		menuManager.add(fGearMenuManager);

		fHelpMenuManager = new MenuManager(fI18n.format(Messages.MAIN_WINDOW_HELP));
		fHelpMenuManager.add(new Action(fI18n.format(Messages.MAIN_WINDOW_SHOW_HELP_PANEL))
		{
			@Override
			public void run()
			{
				forcePanelOpen(MainPanelFactory.PanelID.HELP);
			}
		});
		fHelpMenuManager.add(new Action(fI18n.format(Messages.MAIN_WINDOW_RESET_ALL_DIALOGS))
		{
			@Override
			public void run()
			{
				OneTimeInfos.resetAllDialogs();
			}
		});
		fHelpMenuManager.add(ObriVik.sShowToolTipsAction);

		fHelpMenuManager.add(new Separator());

		fHelpMenuManager.add(new IconAction(fI18n.format(Messages.MAIN_WINDOW_SEND_SUPPORT_REQUEST), "support request", "help contents") //$NON-NLS-1$ //$NON-NLS-2$
		{
			@Override
			public void run()
			{
				ObriVik.sendFeedbackAsync(MainWindow.this.getShell(), false, true, false);
			}
		});
		
		fHelpMenuManager.add(new Action(fI18n.format(Messages.MAIN_WINDOW_SUBSCRIBE_NEWSLETTER))
		{
			// The newsletter dialog is created on the first run and reopened on later ones.
			private Dialog fDialog;

			@Override
			public void run()
			{
				if (fDialog == null)
					fDialog = new NewsletterSubscriptionDialog(getShell(), fI18n);
				fDialog.open();
			}
		});
		
		fHelpMenuManager.add(new Action(fI18n.format(Messages.MAIN_WINDOW_SEND_FEEDBACK))
		{
			@Override
			public void run()
			{
				ObriVik.sendFeedbackAsync(MainWindow.this.getShell(), false, false, false);
			}
		});
		
		fHelpMenuManager.add(ObriVik.sSendCrashlogsAction);

		fHelpMenuManager.add(new Separator());
		if (!ObriVik.runsOnMacOSX())
			fHelpMenuManager.add(ObriVik.sAboutAction);
		addHyperlinkMenuItem(fHelpMenuManager, fI18n.format(Messages.MAIN_WINDOW_TO_WEBSITE), fI18n.format(Messages.MAIN_WINDOW_WEBSITE_URL));
		addHyperlinkMenuItem(fHelpMenuManager, fI18n.format(Messages.MAIN_WINDOW_TO_VIDEO_TUTORIALS_ON_WEBSITE), fI18n.format(Messages.MAIN_WINDOW_VIDEO_TUTORIALS_URL));
		// The buy link is added only in FREE and TEST modes.
		switch (ObriVik.getFeatureSet().getMode())
		{
		case FREE:
		case TEST:
			addHyperlinkMenuItem(fHelpMenuManager, fI18n.format(Messages.MAIN_WINDOW_TO_BUY_PRODUCT_ON_WEBSITE), fI18n.format(Messages.MAIN_WINDOW_BUY_PRODUCT_URL));
			break;
		}

		fHelpMenuManager.add(new Separator());
		fHelpMenuManager.add(new Action(fI18n.format(Messages.MAIN_WINDOW_CHECK_FOR_UPDATE), Action.AS_PUSH_BUTTON)
		{
			@Override
			public void run()
			{
				ObriVik.checkForUpdate(true);
			}
		});
		addHyperlinkMenuItem(fHelpMenuManager, fI18n.format(Messages.MAIN_WINDOW_TO_DOWNLOAD_SITE), fI18n.format(Messages.MAIN_WINDOW_DOWNLOAD_SITE_URL));
		addHyperlinkMenuItem(fHelpMenuManager, fI18n.format(Messages.MAIN_WINDOW_TO_UPDATE_REPORTS_ON_WEBSITE), fI18n.format(Messages.MAIN_WINDOW_UPDATE_REPORTS_URL));
		Action checkboxOfferBetaUpdatePage = new Action(fI18n.format(Messages.MAIN_WINDOW_OFFER_BETA_VERSIONS), Action.AS_CHECK_BOX)
		{
			@Override
			public void run()
			{
				OneTimeInfos.setShowOfferBetaUpdatePage(isChecked());
			}
		};
		// The beta-offer check box starts from the stored setting and writes it back whenever it
		// is toggled.
		checkboxOfferBetaUpdatePage.setChecked(OneTimeInfos.getShowOfferBetaUpdatePage());
		fHelpMenuManager.add(checkboxOfferBetaUpdatePage);

		Action crashLogFolder = new Action(fI18n.format(Messages.MAIN_WINDOW_SHOW_CRASHLOGS_FOLDER), Action.AS_PUSH_BUTTON)
		{
			@Override
			public void run()
			{
				Program.launch(ObriVik.getCrashLogDirectory());
			}
		};
		fHelpMenuManager.add(crashLogFolder);
		menuManager.add(fHelpMenuManager);

		if (ObriVik.sShowDebugActions)
		{
			MenuManager debugMenuManager = new MenuManager("&Debug");
			
			// Prints each element and its listeners to standard output, indented one level deeper
			// per nesting.
			debugMenuManager.add(new Action("Dump listeners") //$NON-NLS-1$
			{
				@Override
				public void run()
				{
					fDocument.visit(new DefaultScriptElementVisitor()
					{
						private int fIndentation = 0;
						private StringBuilder fStringBuilder = new StringBuilder();
						
						@Override
						public boolean beginVisitingChildren(ScriptElement element, String nameOfChildElementType)
						{
							++fIndentation;
							return true;
						}

						@Override
						public void endVisitingChildren()
						{
							--fIndentation;
						}
						
						@Override
						public boolean beginVisitingElement(ScriptElement element)
						{
							fStringBuilder.delete(0, fStringBuilder.length());
							// Writes fIndentation+1 pairs of spaces, so top-level elements get two
							// spaces and each nesting level adds two more.
							for (int i = fIndentation; i >= 0; --i)
								fStringBuilder.append("  ");
							
							String indent = fStringBuilder.toString();
							System.out.println(indent + element + " {"); //$NON-NLS-1$
							element.dumpListeners(indent + "  ");
							System.out.println(indent + "}");
							return true;
						}
					}, false);
				}
			});
			
			menuManager.add(debugMenuManager);

			debugMenuManager.add(new Action("Absturz simulieren") //$NON-NLS-1$
			{
				@Override
				public void run()
				{
					throw new RuntimeException("Absturz wurde simuliert"); //$NON-NLS-1$
				}
			});
			
			debugMenuManager.add(new Action("Ansichts-Stresstest", Action.AS_CHECK_BOX) //$NON-NLS-1$
			{
				private StressTestPanels fTest = null;
				
				@Override
				public void run()
				{
					if (fTest == null)
						fTest = new StressTestPanels(Display.getCurrent(), MainWindow.this, MainPanelFactory.PanelID.TEXT);
					fTest.setEnabled(isChecked());
				}
			});
		}
		
		menuManager.updateAll(true);
		return menuManager;
	}

	/**
	 * Fills the import menu with a movie and a novel submenu; when a document is given, it also
	 * adds element imports into that document, one for each enabled feature bit.
	 */
	public static void fillImportMenuManager(MenuManager importMenuManager, I18n i18n, ScriptDocument documentToStartDropListenerFor)
	{
		MenuManager movieImportMenuManager = new MenuManager(i18n.format(Messages.DOCUMENT_TYPE_MOVIE));
		MenuManager novelImportMenuManager = new MenuManager(i18n.format(Messages.DOCUMENT_TYPE_NOVEL));
		importMenuManager.add(movieImportMenuManager);
		importMenuManager.add(novelImportMenuManager);
		fillImportMenuManager(movieImportMenuManager, DocumentType.MOVIE, i18n);
		fillImportMenuManager(novelImportMenuManager, DocumentType.NOVEL, i18n);
		
		if (documentToStartDropListenerFor != null)
		{
			MenuManager importElementsFromFileMenuManager = new MenuManager(i18n.format(Messages.MAIN_WINDOW_IMPORT_ELEMENTS_FROM_FILE));
			int enabledFeatures = ObriVik.getFeatureSet().getEnabledFeatures();
			// feature bits: 8 = ideas, 1 = storylines, 2 = characters, 4 = locations
			if ((enabledFeatures & 8) != 0)
				importElementsFromFileMenuManager.add(ImportElementActions.createImportIdeasAction(documentToStartDropListenerFor,
					i18n.format(Messages.MAIN_WINDOW_IMPORT_IDEAS)));
			if ((enabledFeatures & 1) != 0)
				importElementsFromFileMenuManager.add(ImportElementActions.createImportStorylinesAction(documentToStartDropListenerFor,
					i18n.format(Messages.MAIN_WINDOW_IMPORT_STORYLINES)));
			if ((enabledFeatures & 2) != 0)
				importElementsFromFileMenuManager.add(ImportElementActions.createImportCharactersAction(documentToStartDropListenerFor,
					i18n.format(Messages.MAIN_WINDOW_IMPORT_CHARACTERS)));
			if ((enabledFeatures & 4) != 0)
				importElementsFromFileMenuManager.add(ImportElementActions.createImportLocationsAction(documentToStartDropListenerFor,
					i18n.format(Messages.MAIN_WINDOW_IMPORT_LOCATIONS)));
			importMenuManager.add(importElementsFromFileMenuManager);
		}
	}

	/**
	 * Adds one import entry per import level (STEPS, SCENES, FRAMES); NOVEL has its own labels and
	 * every other type uses the movie labels.
	 */
	private static void fillImportMenuManager(MenuManager menuManager, final DocumentType typeForImport, I18n i18n)
	{
		class ImportModeAndLabel
		{
			String label;

			DocumentType documentType;
			ImportLevel importLevel;

			ImportModeAndLabel(String label, DocumentType documentType, ImportLevel importLevel)
			{
				// The ellipsis character is appended to each label.
				this.label = label + "\u2026"; //$NON-NLS-1$
				this.documentType = documentType;
				this.importLevel = importLevel;
			}
		}

		final ImportModeAndLabel[] importModes;

		switch (typeForImport)
		{
		case NOVEL:
			importModes = new ImportModeAndLabel[] {
				new ImportModeAndLabel(i18n.format(Messages.START_DIALOG_EXPOSE_NOVEL), typeForImport, ImportLevel.STEPS),
				new ImportModeAndLabel(i18n.format(Messages.START_DIALOG_CONCEPT), typeForImport, ImportLevel.SCENES),
				new ImportModeAndLabel(i18n.format(Messages.START_DIALOG_NOVEL), typeForImport, ImportLevel.FRAMES),
				};
			break;
		default:
			importModes = new ImportModeAndLabel[] {
				new ImportModeAndLabel(i18n.format(Messages.START_DIALOG_EXPOSE_MOVIE), typeForImport, ImportLevel.STEPS),
				new ImportModeAndLabel(i18n.format(Messages.START_DIALOG_TREATMENT), typeForImport, ImportLevel.SCENES),
				new ImportModeAndLabel(i18n.format(Messages.START_DIALOG_SCRIPT), typeForImport,
					ImportLevel.FRAMES),
				};
			break;
		}

		// Each action captures its own mode object, which run reads when the entry is chosen.
		for (final ImportModeAndLabel m : importModes)
		{
			menuManager.add(new Action(m.label, Action.AS_PUSH_BUTTON)
			{
				@Override
				public void run()
				{
					ObriVik.importDocument(m.documentType, m.importLevel);
				}
			});
		}
	}

    //### class ToggleIconAction

    private class ToggleIconAction extends Action {

        /**
         * Check box in the Global ToolBar menu that shows or hides one or more actions in the file
         * toolbar; its state is stored in fSettings under the first action's ID.
         */
        private final Action[] fActions;

        public ToggleIconAction(String text, Action action, boolean defaultChecked) {
            this(text, new Action[] {action}, defaultChecked);
        }

        public ToggleIconAction(String text, Action[] actions, boolean defaultChecked) {
            super(text, AS_CHECK_BOX);
            fActions = actions;

            // The first action's ID keys the setting, so an action without an ID is rejected.
            String id = actions[0].getId();
            if ((id == null) || (id.length() == 0)) {
                throw new IllegalArgumentException("The action needs an ID");
            }

            // Reads the stored state with the given default and writes it straight back, so the
            // key exists from first use on.
            boolean isChecked = fSettings.getBoolean(id, defaultChecked);
            fSettings.putBoolean(id, isChecked);
            setChecked(isChecked);
        }

        @Override
        public void run() {
            // Only the main toolbar's file toolbar is changed, one setActionVisible call per
            // wrapped action.
            OptionalActionsToolBarManager toolBarManager = fMainToolBarView.getFileToolBarManager();
            for (Action action : fActions) {
                toolBarManager.setActionVisible(action, isChecked());
            }
        }

    }

    //### fillViewMenuManager()

    private void fillViewMenuManager(MenuManager manager) {
        // Rebuilt from scratch on every call, including from updateViewButtons and
        // adoptPanelViewSorting; it returns early before createMenuManager has made the menu.
        if (manager == null) {
            return;
        }

        manager.removeAll();

        if (fWorkContext != null) {
            MenuManager removePanelMenu = new MenuManager(fI18n.format(Messages.MAIN_WINDOW_REMOVE_PANEL_BUTTON));
            // For each panel type the factory makes visible, it adds a check item that opens or
            // closes that panel and a matching entry in the remove-panel submenu.
            for (int panelIndex = 0; panelIndex < fWorkContext.getPanelCount(); panelIndex++) {
                // display panel for each ID used in the work context
                // once. multiple use of the same panel in different tabs
                // is possible but not currently supported in views menu
                final MainPanelFactory.PanelID id = fWorkContext.getPanelID(panelIndex);
                if (!fPanelFactory.isVisible(id)) {
                    continue;
                }
                PanelView panelToClose = null;
                // Only the first view with this button index counts, and only when it holds a
                // panel, is not minimized and is shown by the container.
                for (PanelView view : fPanelViews) {
                    if (view.getPanelIndex() != panelIndex) {
                        continue;
                    }
                    // only the first view with this index is considered
                    if ((view.getMainPanel() != null) &&
                         !view.isMinimized() &&
                         fPanelContainer.isVisible(view)) {
                        panelToClose = view;
                    }
                    break;
                }

                final int finalPanelIndex = panelIndex;
                String text = fPanelFactory.getPanelNameForID(id);
                final PanelView toClose = panelToClose;

                // run decides from the view captured when the menu was built: a missing or
                // disposed view opens the panel at this index, otherwise the view is closed.
                Action action = new Action(text, IAction.AS_CHECK_BOX) {

                    @Override
                    public void run() {
                        if ((toClose == null) || toClose.isDisposed()) {
                            openMainPanel(id, finalPanelIndex, null, true, true, true);
                        }
                        else {
                            toClose.close();
                        }
                    }
                };
                action.setChecked(panelToClose != null);
                action.setEnabled(fPanelFactory.isEnabled(id));
                manager.add(action);

                Action removeAction = new Action(
                        text,
                        IAction.AS_PUSH_BUTTON) {
                    @Override

                    public void run() {
                        removePanelButton(finalPanelIndex);
                    }
                };
                removePanelMenu.add(removeAction);
            }

            manager.add(new Separator());

            // Duplicate and fullscreen act on whatever panel is active when they run;
            // updatepPanelActions sets their enabled state.
            fDuplicatePanelAction = new Action(
                    fI18n.format(Messages.MAIN_WINDOW_DUPLICATE_ACTIVE_PANEL),
                    IAction.AS_PUSH_BUTTON) {
                            @Override
                            public void run() {
                                if ((fActiveMainPanel == null) || fActiveMainPanel.isDisposed()) {
                                    return;
                                }
                                PanelView panelView = fActiveMainPanel.getPanelView();
                                duplicatePanelButton(
                                        panelView.getPanelIndex(),
                                        fActiveMainPanel.getPanelID(),
                                        false);
                            }
                    };
            manager.add(fDuplicatePanelAction);

            fFullscreenAction = new Action(
                    fI18n.format(Messages.MAIN_WINDOW_FULLSCREEN),
                    IAction.AS_PUSH_BUTTON) {
                            @Override
                            public void run() {
                                if ((fActiveMainPanel == null) || fActiveMainPanel.isDisposed()) {
                                    return;
                                }

                                // Only panels implementing MainPanelWithFullscreenSupport react;
                                // the action toggles between restore and goFullscreen.
                                if (fActiveMainPanel instanceof MainPanelWithFullscreenSupport) {
                                    PanelView panelView = fActiveMainPanel.getPanelView();
                                    if (panelView.isFullscreen()) {
                                        panelView.restore();
                                    }
                                    else {
                                        panelView.goFullscreen();
                                    }
                                }
                            }
                    };
            if (ObriVik.runsOnMacOSX()) {
                // Command+Control+F
                fFullscreenAction.setAccelerator(SWT.MOD1 | SWT.MOD4 | (int) 'F');
            }
            else {
                // Other platforms use F11.
                fFullscreenAction.setAccelerator(SWT.F11);
            }
            manager.add(fFullscreenAction);

            manager.add(new Separator());

            //### fMaxVisiblePanelActions

            fMaxVisiblePanelActions.clear();

            // Offers Automatic (0) and 2 to 8 panels; the entry matching the container's current
            // limit is checked, and 0 is assumed while the container does not exist yet.
            final MenuManager maxVisibleMenu = new MenuManager(fI18n.format(Messages.MAIN_WINDOW_MAX_VISIBLE_PANELS));

            int currentMaxVisiblePanelCount = 0;
            if ((fPanelContainer != null) && !fPanelContainer.isDisposed()) {
                currentMaxVisiblePanelCount = fPanelContainer.getMaxVisiblePanelCount();
            }
            int maxPanels = 9;
            for (int count = 0; count < maxPanels; count++) {
                if (count == 1) {
                    // a limit of one panel is not offered
                    continue;
                }

                SetMaxVisiblePanelCountAction action = new SetMaxVisiblePanelCountAction(count);
                fMaxVisiblePanelActions.add(action);
                maxVisibleMenu.add(action);
                if (count == 0) {
                    maxVisibleMenu.add(new Separator());
                }
                action.setChecked(count == currentMaxVisiblePanelCount);
            }

            manager.add(maxVisibleMenu);

            manager.add(new Separator());

            // The add-panel submenu is filled by the work context itself.
            String text = fI18n.format(Messages.MAIN_WINDOW_ADD_PANEL_BUTTON);
            MenuManager addPanelMenu = new MenuManager(text);
            fWorkContext.fillAddPanelMenuManager(addPanelMenu);
            manager.add(addPanelMenu);

            manager.add(removePanelMenu);
        }

        //### "Global ToolBar" menu

        MenuManager globalToolBarMenu = new MenuManager(fI18n.format(Messages.MAIN_WINDOW_GLOBAL_TOOL_BAR));
        manager.add(new Separator());

        // Defaults per icon: only Save starts shown, unless a stored setting says otherwise.
        globalToolBarMenu.add(new ToggleIconAction(
                fI18n.format(Messages.MAIN_WINDOW_SHOW_NEW_ICON), fNewAction, false));
        globalToolBarMenu.add(new ToggleIconAction(
                fI18n.format(Messages.MAIN_WINDOW_SHOW_OPEN_ICON), fOpenAction, false));
        globalToolBarMenu.add(new ToggleIconAction(
                fI18n.format(Messages.MAIN_WINDOW_SHOW_SAVE_ICON), fSaveAction, true));
        globalToolBarMenu.add(new ToggleIconAction(
                fI18n.format(Messages.MAIN_WINDOW_SHOW_SAVE_AS_ICON), fSaveAsAction, false));
        globalToolBarMenu.add(new ToggleIconAction(
                fI18n.format(Messages.MAIN_WINDOW_SHOW_EXPORT_PDF_ICON), fExportPDFAction, false));
        globalToolBarMenu.add(new ToggleIconAction(
                fI18n.format(Messages.MAIN_WINDOW_SHOW_PRINT_ICON), fPrintAction, false));
        globalToolBarMenu.add(new ToggleIconAction(
                fI18n.format(Messages.MAIN_WINDOW_SHOW_DOCUMENT_SETTINGS_ICON), fSettingsAction, false));
        globalToolBarMenu.add(new Separator());

        globalToolBarMenu.add(new ToggleIconAction(
                fI18n.format(Messages.MAIN_WINDOW_SHOW_UNDO_ICONS),
                new Action[] {fUndoRedoActions.getUndoAction(), fUndoRedoActions.getRedoAction()},
                false));
        globalToolBarMenu.add(new ToggleIconAction(
                fI18n.format(Messages.MAIN_WINDOW_SHOW_CUT_COPY_PASTE_ICONS),
                new Action[] {fEditActions.getCutAction(), fEditActions.getCopyAction(), fEditActions.getPasteAction()},
                false));
        globalToolBarMenu.add(new ToggleIconAction(
                fI18n.format(Messages.MAIN_WINDOW_SHOW_SELECT_ALL_ICON), fEditActions.getSelectAllAction(), false));

        manager.add(globalToolBarMenu);
        manager.add(fToggleViewButtonsAction);

        manager.add(new Separator());
        MenuManager subMenu = new MenuManager(fI18n.format(Messages.MAIN_WINDOW_OPEN_ADDITIONAL_WINDOW));

        // Opens another window on the same document: the connected variant passes this window's
        // selection provider, the independent one does not.
        Action action = new Action(fI18n.format(Messages.MAIN_WINDOW_OPEN_ADDITIONAL_WINDOW_CONNECTED)) {
            @Override
            public void run() {
                ObriVik.createMainWindow(fDocument, fSelectionProvider);
            }
        };
        subMenu.add(action);

        action = new Action(fI18n.format(Messages.MAIN_WINDOW_OPEN_ADDITIONAL_WINDOW_INDEPENDENT)) {
            @Override
            public void run() {
                ObriVik.createMainWindow(fDocument);
            }
        };
        subMenu.add(action);

        manager.add(subMenu);

        if (!ObriVik.runsOnMacOSX()) {
            manager.add(ObriVik.sPreferencesAction);
        }
    }

    /**
     * Rebuilds the import menu so its element imports follow the enabled features.
     */
    private void updateImportMenu() {
        fImportMenuManager.removeAll();
        fillImportMenuManager(fImportMenuManager, fI18n, fDocument);
        fImportMenuManager.update(true);
    }

    /**
     * Rebuilds both menus filled by the reports menu manager, Extras and its generate-texts
     * submenu.
     */
    private void updateExtrasMenu() {
        fExtrasMenuManager.removeAll();
        fReportsMenuManager.fillExtrasMenu(fExtrasMenuManager);
        fExtrasMenuManager.update(true);

        fGenerateTextsMenuManager.removeAll();
        fReportsMenuManager.fillGenerateTextsMenu(fGenerateTextsMenuManager);
        fGenerateTextsMenuManager.update(true);
    }

    //### panel management

    private void updatepPanelActions() {
        // Duplicate needs a live active panel; fullscreen additionally needs one that supports it.
        boolean visible = true;
        if ((fActiveMainPanel == null) || fActiveMainPanel.isDisposed()) {
            visible = false;
        }

        fDuplicatePanelAction.setEnabled(visible);
        fFullscreenAction.setEnabled(visible && (fActiveMainPanel instanceof MainPanelWithFullscreenSupport));
    }

    /**
     * Inserts the file, undo/redo and clipboard actions once per toolbar, detected by the file
     * actions group marker, then lets the toolbar apply stored visibility. Returns the index after
     * the last inserted item, or insertTo unchanged when the group was already there.
     */
    private int addFileActions(OptionalActionsToolBarManager toolbarManager, int insertTo,
            boolean updateToolItems) {

        final String FILE_ACTIONS_GROUP = "file actions";

        if (toolbarManager.indexOf(FILE_ACTIONS_GROUP) < 0) {
            toolbarManager.insert(insertTo++, new Separator(FILE_ACTIONS_GROUP));
            toolbarManager.insert(insertTo++, new ActionContributionItem(fNewAction));
            toolbarManager.insert(insertTo++, new ActionContributionItem(fOpenAction));
            toolbarManager.insert(insertTo++, new ActionContributionItem(fSaveAction));
            toolbarManager.insert(insertTo++, new ActionContributionItem(fSaveAsAction));
            toolbarManager.insert(insertTo++, new ActionContributionItem(fExportPDFAction));
            toolbarManager.insert(insertTo++, new ActionContributionItem(fPrintAction));
            toolbarManager.insert(insertTo++, new ActionContributionItem(fSettingsAction));

            toolbarManager.insert(insertTo++, new ActionContributionItem(fUndoRedoActions.getUndoAction()));
            toolbarManager.insert(insertTo++, new ActionContributionItem(fUndoRedoActions.getRedoAction()));

            toolbarManager.insert(insertTo++, new ActionContributionItem(fEditActions.getCutAction()));
            toolbarManager.insert(insertTo++, new ActionContributionItem(fEditActions.getCopyAction()));
            toolbarManager.insert(insertTo++, new ActionContributionItem(fEditActions.getPasteAction()));
            toolbarManager.insert(insertTo++, new ActionContributionItem(fEditActions.getSelectAllAction()));
        }
        toolbarManager.initFromSettings();

        return insertTo;
    }

    //### Info

    private void showPlotModeInfo(String settingsKey) {
        // The plot's name is passed on as the dialog's settings key.
        PlotModeInfoDialog dialog = new PlotModeInfoDialog(getShell(), fI18n, settingsKey);
        dialog.open();
    }

    private void showArchiveModeInfo() {
        ArchiveModeInfoDialog dialog = new ArchiveModeInfoDialog(getShell(), fI18n);
        dialog.open();
    }

    public final void addDeleteElementAction(ToolBarManager toolbarManager) {
        fElementActions.addDeleteElementAction(toolbarManager);
    }

    /**
     * @param menuManager null, to show that the given panel has no extra menu.
     */
    public final void gearMenuChanged(MainPanel panel, BetterMenuManager menuManager) {
        // Ignored unless the call is for the active panel; null clears the gear menu, and the menu
        // text always becomes the panel's name.
        if (panel != fActiveMainPanel) {
            return;
        }

        if (menuManager == null) {
            fGearMenuManager.removeAll();
        }
        else {
            ContributionManagerUtils.cloneContributions(menuManager, fGearMenuManager);
        }
        fGearMenuManager.setMenuText(fPanelFactory.getPanelNameForID(panel.getPanelID()));
        fGearMenuManager.getParent().update(true);
    }

    //### createTopArea

    private void createTopArea() {
        // Prefers a platform trim area on the shell; without one the top area becomes the first
        // row of fContents with wider horizontal margins and tighter spacing.
        fTopArea = TrimArea.createTrimArea(getShell());

        int horizontalSpacing = 0;
        int spacing = 5;
        if (fTopArea == null ) {
            // no trim area available: use a composite in the contents
            fTopArea = new Composite(fContents, SWT.NONE);
            fTopArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

            horizontalSpacing = 5;
            spacing = 3;
        }

        BetterRowLayout layout = new BetterRowLayout(horizontalSpacing, horizontalSpacing);
        layout.allRowsSameHeight = true;
        layout.spacing = spacing;
        fTopArea.setLayout(layout);
    }

	/**
	 * Fills the shell's client area with fContents and reports fContents' own preferred size.
	 */
	private class ContentsLayout extends Layout {

		@Override
		protected void layout(Composite composite, boolean flushCache) {
			Rectangle bounds = getShell().getClientArea();
			fContents.setSize(bounds.width, bounds.height);
		}

		@Override
		protected Point computeSize(Composite composite, int wHint, int hHint, boolean flushCache) {
			return fContents.computeSize(wHint, hHint, flushCache);
		}
	}

	/**
	 * Creates the widgets in a fixed order: top area and toolbar, stacked regular and fullscreen
	 * areas with the view-button row and panel container, then settings are restored and the
	 * feature-set listener replayed. Layout stays deferred until the end.
	 */
	@Override
	protected Control createContents(Composite parent) {
		// disable layout while creating
		fContents = new Composite(parent, SWT.NONE);
		fContents.setLayoutDeferred(true);

		WidgetFactory.setGridLayout(fContents).verticalSpacing = 0;

		// create shell parts
		createTopArea();

		// create top area contents
		int topAreaStyle = SWT.NONE;
		if ( fTopArea.getParent() != fContents)
			topAreaStyle |= SWT.NO_BACKGROUND; // top area lives outside the contents composite
		// The toolbar's expand-button listener shows the view-button row again and stores that
		// choice.
		fMainToolBarView = new MainToolBarView(fTopArea, topAreaStyle, this, fDocument, fGlobalPlotProvider,
			fSelectionProvider, fWorkContexts, new SelectionAdapter() {

				@Override
				public void widgetSelected(SelectionEvent event) {
					// show the view button row
					fToggleViewButtonsAction.setChecked(true);
					fToggleViewButtonsAction.run();
				}
			});
		fMainToolBarView.setLayoutData(new BetterRowData(true));

		addFileActions(fMainToolBarView.getFileToolBarManager(), 0, false);

		// The add-element actions go into the main toolbar; the fullscreen behaviour later moves
		// them between toolbars.
		fElementActions.addAddElementActions(fMainToolBarView.getElementToolBarManager());
		// refresh the element tool bar
		fMainToolBarView.getElementToolBarManager().update(true);

		// initialize version drop down menu depending on demo mode / version:
		updateVersionMenu(ObriVik.getFeatureSet().modeAllowsSwitchingVersions(),
			ObriVik.getFeatureSet().getVersion());

		// create contents
		Composite stackComposite = new Composite(fContents, SWT.NONE);
		stackComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		fRegularContents = new Composite(stackComposite, SWT.NONE);
		fFullscreenContents = new Composite(stackComposite, SWT.NONE);
		WidgetFactory.setGridLayout(fRegularContents).verticalSpacing = 0;
		WidgetFactory.setGridLayout(fFullscreenContents).verticalSpacing = 0;
		// StackLayout shows only topControl; the regular area stays on top until a behaviour
		// switches to fFullscreenContents.
		fStackLayout = new StackLayout();
		fStackLayout.topControl = fRegularContents;
		stackComposite.setLayout(fStackLayout);

		// Round-look buttons get a 3-pixel margin; macOS uses 20 or 22 pixel buttons, other
		// platforms 18.
		int margin = ViewButton.sRoundLook ? 3 : 0;

		if (ObriVik.runsOnMacOSX()) {
			int buttonHeight = ViewButton.sRoundLook ? 20 : 22;
			createViewButtonRow(fRegularContents, margin, buttonHeight);
		} else
			createViewButtonRow(fRegularContents, margin, 18);
		createPanelViewContainer(fRegularContents);

		// The tab order includes the top area only when it is part of fContents.
		if (fTopArea.getParent() == fContents)
			fContents.setTabList(new Control[] { fTopArea, stackComposite });
		else
			fContents.setTabList(new Control[] { stackComposite });

		// restore settings
		restoreSettings();

		// size top area so its minimum size is the correct one
		adoptMinimumTopAreaSize();

		// initialize from the current feature set
		FeatureSet featureSet = ObriVik.getFeatureSet();
		// Replays the current feature set through the listener so all feature-dependent controls
		// start consistent; the visible features go in as oldFeatures and the current mode as both
		// old and new mode.
		fFeatureSetListener.versionChanged(featureSet, featureSet.getVersion());
		fFeatureSetListener.featuresChanged(featureSet, featureSet.getEnabledFeatures(), featureSet.getVisibleFeatures());
		fFeatureSetListener.modeChanged(featureSet, featureSet.getMode(), featureSet.getMode());

		// size the contents to the shell's client area
		parent.setLayout(new ContentsLayout());

		// re-enable layout
		fContents.setLayoutDeferred(false);

		return fContents;
	}

	/**
	 * Checks the radio action for the current version and rebuilds the version drop-down: demo
	 * mode offers all three versions, otherwise only debug builds offer switching. Shop and unlock
	 * entries follow, worded by whether a license is present.
	 */
	private void updateVersionMenu(boolean demoMode, FeatureSet.Version version) {
		// Does nothing until createContents has made the toolbar.
		if (fMainToolBarView == null || fMainToolBarView.isDisposed())
			return;

		// update action selection
		switch (version) {
		case FREE:
			fVersionFreeAction.setChecked(true);
			fVersionPlusAction.setChecked(false);
			fVersionProAction.setChecked(false);
			break;
		case PLUS:
			fVersionFreeAction.setChecked(false);
			fVersionPlusAction.setChecked(true);
			fVersionProAction.setChecked(false);
			break;
		case PRO:
			fVersionFreeAction.setChecked(false);
			fVersionPlusAction.setChecked(false);
			fVersionProAction.setChecked(true);
			break;
		}

		// Set menu content and tool tip
		VersionImageView versionImageView = fMainToolBarView.getVersionImageView();
		MenuManager menuManager = versionImageView.getMenuManager();
		menuManager.removeAll();
		if (demoMode) {
			ToolTipUtils.setOptionalToolTip(fI18n.format(Messages.MAIN_WINDOW_VERSION_DROP_DOWN_DEMO_TOOL_TIP),
				versionImageView);

			menuManager.add(fVersionProAction);
			menuManager.add(fVersionPlusAction);
			menuManager.add(fVersionFreeAction);
			menuManager.add(new Separator());
		} else {
			ToolTipUtils.setOptionalToolTip(fI18n.format(Messages.MAIN_WINDOW_VERSION_DROP_DOWN_NON_DEMO_TOOL_TIP),
				versionImageView);

			// only if showing debug functions: give option to switch between versions without limitations
			if (ObriVik.sShowDebugActions) {
				// The cases fall through: PRO adds Pro and Plus, PLUS adds Plus, and Free is added
				// after the switch in every case.
				switch (version) {
				case PRO:
					menuManager.add(fVersionProAction);
				case PLUS:
					menuManager.add(fVersionPlusAction);
				case FREE:
					break;
				}
				menuManager.add(fVersionFreeAction);
				menuManager.add(new Separator());
			}
		}

		final String shopLink = fI18n.format(Messages.UNLOCK_DIALOG_PRODUCT_PAGE_LINK);
		String shopActionTitle;
		String unlockActionTitle;

		if (ObriVik.getLicenseInfo() != null) {
			unlockActionTitle = fI18n.format(Messages.MAIN_WINDOW_VERSION_DROP_DOWN_CHANGE_UNLOCK_CODE);
			if (version.equals(FeatureSet.Version.PLUS))
				shopActionTitle = Messages.MAIN_WINDOW_VERSION_DROP_DOWN_TO_PRODUCT_PAGE_UPGRADE;
			else
				shopActionTitle = fI18n.format(Messages.MAIN_WINDOW_VERSION_DROP_DOWN_TO_PRODUCT_PAGE);
		} else {
			unlockActionTitle = fI18n.format(Messages.MAIN_WINDOW_VERSION_DROP_DOWN_UNLOCK);
			shopActionTitle = fI18n.format(Messages.MAIN_WINDOW_VERSION_DROP_DOWN_TO_PRODUCT_PAGE);
		}
		menuManager.add(new Action(shopActionTitle) {
			@Override
			public void run() {
				ObriVik.openLinkInExternalBrowser(shopLink);
			}
		});
		menuManager.add(new Action(unlockActionTitle) {
			@Override
			public void run() {
				ObriVik.showUnlockDialog(getShell());
			}
		});

		// Test-expiry builds get an entry that restarts the test phase outside demo mode or lets
		// it expire inside it; expiring without a license also drops the version to Free.
		if (ObriVik.sTestExpire) {
			menuManager.add(new Separator());
			if (!demoMode) {
				menuManager.add(new Action("<Testphase wieder starten>") { //$NON-NLS-1$
					@Override
					public void run() {
						ObriVik.showTestModeDialog(getShell(), true);
						FeatureSet featureSet = ObriVik.getFeatureSet();
						featureSet.setMode(FeatureSet.Mode.TEST);
					}
				});
			} else {
				menuManager.add(new Action("<Testphase ablaufen lassen>") { //$NON-NLS-1$
					@Override
					public void run() {
						ObriVik.showTestModeDialog(getShell(), false);
						FeatureSet featureSet = ObriVik.getFeatureSet();
						featureSet.setMode(FeatureSet.Mode.FREE);
						if (ObriVik.getLicenseInfo() == null)
							featureSet.setVersion(FeatureSet.Version.FREE);
					}
				});
			}
		}
	}

	/**
	 * Creates the row in the regular contents and fills it from the current work context, so
	 * fWorkContext must be set; the row's own close listener hides it and stores that choice.
	 */
	private void createViewButtonRow(Composite parent, int margin, int buttonHeight) {
		fViewButtonContainer = new ViewButtonRowContainer(parent, this, margin, buttonHeight,
			new SelectionAdapter() {

				@Override
				public void widgetSelected(SelectionEvent event) {
					fToggleViewButtonsAction.setChecked(false);
					fToggleViewButtonsAction.run();
				}

			});
		fViewButtons = fViewButtonContainer.getViewButtonRow();
		// initialize view buttons
		fWorkContext.addButtons(this, fViewButtons);
		// Layout data follows the parent's layout; in the grid used by createContents the row
		// fills the width and, on macOS, paints a gradient.
		if (parent.getLayout() instanceof BetterRowLayout) {
			BetterRowData data = new BetterRowData();
			data.useExtraSpace = true;
			fViewButtonContainer.setLayoutData(data);
		} else if (parent.getLayout() instanceof GridLayout) {
			GridData data = new GridData(SWT.FILL, SWT.FILL, true, false);
			fViewButtonContainer.setLayoutData(data);
			if (ObriVik.runsOnMacOSX())
				fViewButtonContainer.setPaintGradient(true);
		}
	}

	/**
	 * The container background is 70% of the parent background per channel, e.g. 200,100,50
	 * becomes 140,70,35; the Color is created here and disposed together with the container.
	 */
	private void createPanelViewContainer(Composite parent) {
		fPanelContainer = new PanelViewContainer(parent, this, fSelectionProvider);
		fPanelContainer.setSashWidth(5);
		Color background = parent.getBackground();
		final Color darkBackground = new Color(parent.getDisplay(), background.getRed() * 7 / 10, background.getGreen() * 7 / 10, background
			.getBlue() * 7 / 10);
		fPanelContainer.setBackground(darkBackground);
		fPanelContainer.addDisposeListener(new DisposeListener() {

			@Override
			public void widgetDisposed(DisposeEvent e) {
				darkBackground.dispose();
			}
		});
		GridData data = new GridData(GridData.FILL_BOTH);

		// use the preferred size as minimum size
		Point preferredSize = fPanelContainer.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		// The container's preferred size at creation becomes its minimum size.
		data.minimumWidth = preferredSize.x;
		data.minimumHeight = preferredSize.y;
		fPanelContainer.setLayoutData(data);
	}

	/**
	 * The enabled state always follows the flag; visibility changes only when it differs, passing
	 * whether feature bit 0x400 is visible.
	 */
	private void showPlotSelection(boolean show, boolean enable) {
		fMainToolBarView.setControlEnabled(fMainToolBarView.getPlotCombo(), enable);
		if (fMainToolBarView.getPlotCombo().getVisible() != show) {
			int visibleFeatures = ObriVik.getFeatureSet().getVisibleFeatures();
			fMainToolBarView.setControlVisible(fMainToolBarView.getPlotCombo(), show, (visibleFeatures & 0x400) != 0, false);
		}
	}

	/**
	 * Returns while the combo does not exist; a visibility change relayouts the contents.
	 */
	private void showWorkContextSelection(boolean show, boolean enable) {
		if (fMainToolBarView.getWorkContextCombo() == null)
			// the combo may not be created yet
			return;

		fMainToolBarView.setControlEnabled(fMainToolBarView.getWorkContextCombo(), enable);
		if (fMainToolBarView.getWorkContextCombo().getVisible() != show) {
			fMainToolBarView.setControlVisible(fMainToolBarView.getWorkContextCombo(), show, false, false);
			updateContentsLayout();
		}
	}

	/**
	 * @param show makes views visible
	 * @param saveSetting Whether the new visible state should be saved as a boolean setting.
	 */
	private void showActiveElementView(boolean show, boolean saveSetting) {
		// Shows or hides the active-element group and adds or removes the add-element actions; the
		// toolbar and layout are refreshed only when something changed.
		Control activeElementGroup = fMainToolBarView.getActiveElementGroup();
		boolean changed = false;
		if (activeElementGroup.getVisible() != show) {
			fMainToolBarView.setControlVisible(activeElementGroup, show, show, false);
			changed = true;
		}
		ToolBarManager elementToolBarManager = fMainToolBarView.getElementToolBarManager();
		if (show) {
			if (fElementActions.addAddElementActions(elementToolBarManager))
				changed = true;
		} else {
			if (fElementActions.removeAddElementActions(elementToolBarManager))
				changed = true;
		}
		if (changed) {
			elementToolBarManager.update(true);
			updateContentsLayout();
		}
		if ( saveSetting)
			fSettings.putBoolean("show active element row", show);
	}

	/**
	 * @param show makes views visible
	 * @param saveSetting saves the visible state of the view button row in the settings
	 */
	private void showViewButtonRow(boolean show, boolean saveSetting) {
		// Nothing happens when the row already has the requested visibility, which also skips
		// storing the setting. The expand button shows exactly when the row is hidden, and exclude
		// keeps a hidden row from taking grid space.
		if (fViewButtonContainer.getVisible() == show)
			return;

		fMainToolBarView.setControlVisible(fMainToolBarView.getExpandButton() , !show, !show, false);
		((GridData) fViewButtonContainer.getLayoutData()).exclude = !show;
		fViewButtonContainer.setVisible(show);
		updateContentsLayout();
		if (saveSetting) {
			fToggleViewButtonsAction.setChecked(show);
			fSettings.putBoolean("show view buttons", show);
		}
	}

	/**
	 * @return whether the plot selection is visible and needed by the active panel
	 */
	private boolean getShowPlotSelection() {
		// Plot selection shows when feature bit 0x400 is visible and the active panel wants global
		// plot selection.
		return ((ObriVik.getFeatureSet().getVisibleFeatures() & 0x400) != 0) && needsPlotSelection();
	}

	/**
	 * @return whether plot selection is enabled
	 */
	private boolean getEnablePlotSelection() {
		return (ObriVik.getFeatureSet().getEnabledFeatures() & 0x400) != 0;
	}

	/**
	 * @return whether the work context selection is visible
	 */
	private boolean getShowWorkContextSelection() {
		return (ObriVik.getFeatureSet().getVisibleFeatures() & 0x200) != 0;
	}

	/**
	 * @return whether work contexts can be switched
	 */
	private boolean getEnableWorkContextSelection() {
		return (ObriVik.getFeatureSet().getEnabledFeatures() & 0x200) != 0;
	}

	private boolean needsElementButtons() {
		if (fActiveMainPanel == null || fActiveMainPanel.isDisposed())
			return false;
		return fActiveMainPanel.needsElementButtons();
	}

	private boolean needsPlotSelection() {
		if (fActiveMainPanel == null || fActiveMainPanel.isDisposed())
			return false;
		return fActiveMainPanel.needsGlobalPlotSelection();
	}

	/**
	 * The active-element group shows exactly when a live active panel needs element buttons.
	 */
	private boolean getShowActiveElement() {
		return needsElementButtons();
	}

	public boolean getShowViewButtonRow() {
		return fToggleViewButtonsAction.isChecked();
	}

	/**
	 * The top area's preferred width becomes its minimum width; grid data is created when none was
	 * set yet.
	 */
	private void adoptMinimumTopAreaSize() {
		// use the preferred width of the top area as its minimum width
		Point topMinimumSize = fTopArea.computeSize(SWT.DEFAULT, SWT.DEFAULT, false);
		GridData topLayoutData = (GridData) fTopArea.getLayoutData();
		if (topLayoutData == null)
			topLayoutData = new GridData(SWT.FILL, SWT.FILL, true, false);
		topLayoutData.minimumWidth = topMinimumSize.x;
		fTopArea.setLayoutData(topLayoutData);
	}

	/**
	 * Relayouts contents and top area, then, when the top area is inside the shell, sets the shell
	 * minimum to its preferred size with the width capped at 800. Example: a preferred size of
	 * 1100x600 sets a minimum of 800x600.
	 */
	private void updateContentsLayout() {
		fContents.layout(false, true);
		adoptMinimumTopAreaSize();
		if (fTopArea.getParent() != fContents)
			fTopArea.layout(false, true);
		Shell shell = getShell();
		if (shell != null && fTopArea.getParent() == fContents) {
			Point requestedMinimumSize = shell.computeSize(SWT.DEFAULT, SWT.DEFAULT, false);
			requestedMinimumSize.x = Math.min(requestedMinimumSize.x, 800);
			shell.setMinimumSize(requestedMinimumSize);
		}
	}

	/**
	 * Handles a view button dropped on the panel area: it finds the view under the drop point,
	 * closes that view and opens the dragged panel at the computed index, moving buttons only when
	 * needed.
	 */
	public void viewButtonDropped(final MainPanelFactory.PanelID panelID, final int buttonIndex, Point point) {
		// find the view which is dropped at, and the correct index of the view
		if (panelID == MainPanelFactory.PanelID.NONE)
			return;
		// Whether a panel with the dropped ID is already shown; only the first view with that ID
		// is checked.
		boolean isAllreadyVisible = false;
		for (PanelView panelView : fPanelViews) {
			MainPanel panel = panelView.getMainPanel();
			if (panel != null && panel.getPanelID() == panelID) {
				isAllreadyVisible = fPanelContainer.isVisible(panelView);
				break;
			}
		}
		Point pointInContainer = fPanelContainer.toControl(point.x, point.y);
		for (int j = 0; j < fPanelViews.size(); j++) {
			final PanelView panelView = fPanelViews.get(j);
			if (!panelView.isVisible() || !panelView.getBounds().contains(pointInContainer))
				continue;
			// The index moves one step toward the dragged button's old index. Example: dragging
			// button 1 onto a view at index 3 gives 2, dragging 3 onto 1 gives 2, and dragging 2
			// onto 1 gives 2 again.
			int newIndex = panelView.getPanelIndex();
			final int oldIndex = buttonIndex;
			// It's like in kindergarten: Those coming from the left have less siblings
			if (oldIndex > newIndex)
				newIndex++;
			if (newIndex > oldIndex)
				newIndex--;
			// An already visible panel gets an additional button at the new index instead of being
			// moved.
			if (isAllreadyVisible)
				addPanelButton(newIndex, panelID, true);
			else {
				// Buttons are moved only if some view lies on the far side of the drop target
				// relative to the old index; otherwise newIndex falls back to oldIndex.
				boolean panelsNeedMoving = false;
				if (oldIndex < newIndex) {
					for (int k = j - 1; k >= 0; k--) {
						if (fPanelViews.get(k).getPanelIndex() > oldIndex) {
							panelsNeedMoving = true;
							break;
						}
					}
				} else {
					for (int k = j + 1; k < fPanelViews.size(); k++) {
						if (fPanelViews.get(k).getPanelIndex() < oldIndex) {
							panelsNeedMoving = true;
							break;
						}
					}
				}
				if (panelsNeedMoving) {
					fWorkContext.movePanel(oldIndex, newIndex);
					// After movePanel, views with an index between the two bounds shift by one: up
					// when moving left, down when moving right.
					int lowerIndex = Math.min(oldIndex, newIndex);
					int upperIndex = Math.max(oldIndex, newIndex);
					int delta = 0;
					if (oldIndex > newIndex)
						delta = 1;
					else if (oldIndex < newIndex)
						delta = -1;
					for (final PanelView view : fPanelViews) {
						int viewIndex = view.getPanelIndex();
						if (viewIndex >= lowerIndex && viewIndex <= upperIndex)
							view.setPanelIndex(viewIndex + delta);
					}
					updateWorkContextViewButtons();
				} else
					newIndex = oldIndex; // Hack to not move the button view
			}
			fPanelContainer.scheduleAnimatedLayout();

			panelView.close();
			openMainPanel(panelID, newIndex, null, false, true, true);
			break;
		}
	}

    /**
     * Add a main panel view button (for a new main panel) in the right
     * place inside the controller. Will inform the panels of the view index
     * change.
     *
     * @param newIndex The index to insert the Button into
     * @param panelID The type of the view button
     */
    public void addPanelButton(int newIndex, MainPanelFactory.PanelID panelID,
            boolean primaryPanel) {
        // New buttons start with weight 33, text panels with 66; every view at or after newIndex
        // shifts right by one, and the button row is shown with that choice stored.
        int initWeight = 33;
        if (panelID == MainPanelFactory.PanelID.TEXT) {
            initWeight *= 2;
        }
        fWorkContext.addPanel(newIndex, panelID, initWeight, primaryPanel);
        for (PanelView panelView : fPanelViews) {
            if (panelView.getPanelIndex() >= newIndex) {
                panelView.setPanelIndex(panelView.getPanelIndex() + 1);
            }
        }
        updateWorkContextViewButtons();
        showViewButtonRow(true, true);
    }

    /**
     * Duplicate a PanelView. A copy of it is inserted to the right, with
     * the same state and showing a main panel of the panelID supplied.
     */
    public void duplicatePanelButton(int buttonIndex,
            MainPanelFactory.PanelID panelID, boolean primaryPanel) {
        // Looks for a view at the source index; if one exists the copy is opened at the next index
        // with the same visibility, otherwise only the button is added.
        boolean wasOpen = false;
        boolean wasVisible = false;
        for (PanelView panelView : fPanelViews) {
            if (panelView.getPanelIndex() == buttonIndex) {
                wasOpen = true;
                wasVisible = fPanelContainer.isVisible(panelView);
            }
        }
        addPanelButton(buttonIndex + 1, panelID, primaryPanel);
        if (wasOpen) {
            openMainPanel(panelID, buttonIndex + 1, null, true, wasVisible, true);
        }
    }

    /**
     * Remove a view button and close the PanelView that belongs to it.
     *
     * @param buttonIndex The index of the PanelView to be removed.
     */
    public void removePanelButton(int buttonIndex) {
        removePanelButton(buttonIndex, true);
    }

    /**
     * Ignores out-of-range indices. Shifts views after the removed index left by one and, when
     * removePanel is true, closes the view that had it; fIgnorePanelClosed stays set during that
     * close so panelViewClosed does not remove the button again.
     */
    private void removePanelButton(int buttonIndex, boolean removePanel) {
        if (buttonIndex < 0 || buttonIndex >= fWorkContext.getPanelCount()) {
            return;
        }
        PanelView victim = null;
        for (PanelView panelView : fPanelViews) {
            if (panelView.getPanelIndex() == buttonIndex) {
                victim = panelView;
            } else if (panelView.getPanelIndex() > buttonIndex) {
                panelView.setPanelIndex(panelView.getPanelIndex() - 1);
            }
        }
        if (removePanel && victim != null) {
            fPanelContainer.scheduleAnimatedLayout();
            try {
                fIgnorePanelClosed = true;
                victim.close();
            } finally {
                fIgnorePanelClosed = false;
            }
        }
        fWorkContext.removePanel(buttonIndex);
        updateWorkContextViewButtons();
    }

    /**
     * The develop context lists each default panel in button order; text and plot curves get
     * weight 66.
     */
    private WorkContext createDevelopContext() {
        WorkContext devContext = new WorkContext(fI18n.format(
                Messages.MAIN_WINDOW_DEVELOPMENT), fPanelFactory);
        devContext.addDefaultPanel(PanelID.STORY_TELLING);
        devContext.addDefaultPanel(PanelID.OUTLINE);
        devContext.addDefaultPanel(PanelID.TEXT, 66);
        devContext.addDefaultPanel(PanelID.ANNOTATIONS);
        devContext.addDefaultPanel(PanelID.NOTES);
        devContext.addDefaultPanel(PanelID.PLOTS);
        devContext.addDefaultPanel(PanelID.CHARACTERS);
        devContext.addDefaultPanel(PanelID.LOCATIONS);
        devContext.addDefaultPanel(PanelID.PLOT_CURVES, 66);
        devContext.addDefaultPanel(PanelID.HELP);
        devContext.initFromDefaultPanels();

        // outline and text are open by default
        devContext.setPanelOpen(1, true);
        devContext.setPanelOpen(2, true);
        return devContext;
    }

    /**
     * Rebuilds the buttons from the current work context, then relayouts and refreshes button
     * states; does nothing before the row exists.
     */
    private void updateWorkContextViewButtons() {
        if (fViewButtons != null) {
            fWorkContext.removeButtons(fViewButtons);
            fWorkContext.addButtons(this, fViewButtons);
            updateContentsLayout();
            updateViewButtons();
        }
    }

    /**
     * Switches the active work context. Contexts from index 2 on only show an information message
     * and put the combo back; otherwise the old context stores its open panels and is detached,
     * and the new one is attached and its panels built. While quitting it stops right after the
     * assignment, which is how closing passes null.
     */
    void setWorkContext(WorkContext workContext) {
        if (fWorkContext == workContext) {
            return;
        }
        if (fWorkContexts.indexOf(workContext) > 1) {
            MessageBox dia = new MessageBox(getShell(), SWT.ICON_INFORMATION
                    | SWT.OK);
            dia.setText(fI18n.format(Messages.MAIN_WINDOW_PLANNED_WORK_CONTEXT));
            dia.setMessage(fI18n.format(
                    Messages.MAIN_WINDOW_PLANNED_WORK_CONTEXT_MESSAGE).replaceAll(
                            "%WorkContext%", workContext.getName()).replaceAll(
                                    "%AppName%", "ObriVik"));
            dia.open();
            // The combo is reset to the context that stays active.
            if (fMainToolBarView != null
                    && fMainToolBarView.getWorkContextCombo() != null) {
                fMainToolBarView.getWorkContextCombo().select(
                        fWorkContexts.indexOf(fWorkContext));
            }
            return;
        }
        if (fWorkContext != null) {
            if (fViewButtons != null) {
                fWorkContext.removeButtons(fViewButtons);
            }
            fWorkContext.removeListener(fWorkContextListener);
            storeOpenPanelsInWorkContext(fWorkContext);
        }
        this.fWorkContext = workContext;
        // While quitting, nothing is attached and no panels are built for the new value.
        if (fQuitting) {
            return;
        }
        if (fWorkContext != null) {
            if (fViewButtons != null) {
                fWorkContext.addButtons(this, fViewButtons);
            }
            fWorkContext.addListener(fWorkContextListener);
        }
        updateGlobalToolBarItems();
        int selectIndex = fWorkContexts.indexOf(workContext);
        if (fMainToolBarView != null && fMainToolBarView.getWorkContextCombo() != null
                && fMainToolBarView.getWorkContextCombo().getSelectionIndex()
                != selectIndex) {
            fMainToolBarView.getWorkContextCombo().select(selectIndex);
        }
        adoptWorkContextPanelViews();
    }

    WorkContext getCurrentWorkContext() {
        return fWorkContext;
    }

    /**
     * Rebuilds fPanelViews from the work context's open panels in button order, reusing an
     * existing view when one shows the same panel ID and creating views for the rest; unused old
     * views are disposed.
     */
    private void adoptWorkContextPanelViews() {
        if (fPanelContainer == null || fWorkContext == null) {
            return;
        }
        List<PanelView> oldPanels = new ArrayList<PanelView>(fPanelViews);
        fPanelViews.clear();
        // viewIndex counts the open panels handled so far; fPanelViews.size() still equal to it
        // after the search means nothing was reused.
        int viewIndex = 0;
        // keep an already open panel view if there is one to keep
        for (int i = 0; i < fWorkContext.getPanelCount(); ++i) {
            if (!fWorkContext.isPanelOpen(i)) {
                continue;
            }
            PanelID panelID = fWorkContext.getPanelID(i);
            for (PanelView oldPanel : oldPanels) {
                if (oldPanel.getMainPanel().getPanelID() == panelID) {
                    // Reused views are moved after the previous entry so the widget order follows
                    // fPanelViews.
                    if (fPanelViews.size() > 0) {
                        oldPanel.moveBelow(
                                fPanelViews.get(fPanelViews.size() - 1));
                    } else {
                        oldPanel.moveBelow(null);
                    }
                    oldPanel.setPanelIndex(i);
                    fPanelViews.add(oldPanel);
                    oldPanels.remove(oldPanel);
                    break;
                }
            }
            if (fPanelViews.size() == viewIndex) {
                addPanelView(viewIndex, panelID,
                        fWorkContext.getPanelWeight(i), false, i);
            }
            ++viewIndex;
        }
        // and dispose the rest
        for (PanelView oldPanel : oldPanels) {
            // Leftover views are unhooked from the panel listener and disposed.
            oldPanel.removePanelListener(fPanelViewListener);
            oldPanel.dispose();
        }
        oldPanels.clear();
        updateContentsLayout();
        updatePanelLayout();
    }

    /**
     * Adopt an index change of a panel view, and move the panel view if
     * necessary in the panel views array and in the controller.
     *
     * @param oldIndex The old index of the panel
     * @param newIndex The new index of the panel
     */
    public void adoptPanelViewSorting(int oldIndex, int newIndex) {
        // Moves the view for oldIndex to newIndex and shifts the views in between by one, in both
        // button indices and widget order. Example: moving 1 to 3 turns 2 and 3 into 1 and 2, and
        // the moved view is placed after the former 3.
        if (fPanelContainer == null || fWorkContext == null || oldIndex == newIndex) {
            return;
        }

        boolean haveMoved = false;
        PanelView movePanel = null;
        boolean animate = false;
        if (oldIndex < newIndex) {
            PanelView insertAfter = null;
            for (int i = 0; i < fPanelViews.size(); ++i) {
                PanelView panelView = fPanelViews.get(i);
                int panelViewIndex = panelView.getPanelIndex();
                if (panelViewIndex >= oldIndex && panelViewIndex <= newIndex) {
                    if (panelViewIndex == oldIndex) {
                        movePanel = panelView;
                        // The container shows the moved view afterwards only if it was visible
                        // before the move.
                        animate = fPanelContainer.isVisible(movePanel);
                        movePanel.setPanelIndex(newIndex);
                    } else if (panelViewIndex > oldIndex) {
                        panelView.setPanelIndex(panelViewIndex - 1);
                        insertAfter = panelView;
                    }
                }
            }
            if (movePanel != null && insertAfter != null) {
                movePanel.moveBelow(insertAfter);
                fPanelViews.remove(movePanel);
                // fPanelViews has to mirror the widget order, so the list entry moves as well.
                fPanelViews.add(fPanelViews.indexOf(insertAfter) + 1, movePanel);
                haveMoved = true;
            }
        } else {
            PanelView insertBefore = null;
            for (int i = fPanelViews.size() - 1; i >= 0; --i) {
                PanelView panelView = fPanelViews.get(i);
                int panelViewIndex = panelView.getPanelIndex();
                if (panelViewIndex >= newIndex && panelViewIndex <= oldIndex) {
                    if (panelViewIndex == oldIndex) {
                        movePanel = panelView;
                        animate = fPanelContainer.isVisible(movePanel);
                        movePanel.setPanelIndex(newIndex);
                    } else if (panelViewIndex < oldIndex) {
                        panelView.setPanelIndex(panelViewIndex + 1);
                        insertBefore = panelView;
                    }
                }
            }
            if (movePanel != null && insertBefore != null) {
                movePanel.moveAbove(insertBefore);
                fPanelViews.remove(movePanel);
                fPanelViews.add(fPanelViews.indexOf(insertBefore), movePanel);
                haveMoved = true;
            }
        }
        if (haveMoved) {
            fPanelContainer.scheduleAnimatedLayout();
        }
        if (animate) {
            fPanelContainer.showPanelView(movePanel);
        }
        fillViewMenuManager(fViewMenuManager);
    }

    public final WorkContext getWorkContext() {
        return fWorkContext;
    }

    public final MainPanelFactory getPanelFactory() {
        return fPanelFactory;
    }

    public final PanelView getPanelView(int panelIndex) {
        if (panelIndex < 0 || panelIndex >= fPanelViews.size()) {
            return null;
        }
        return fPanelViews.get(panelIndex);
    }

    public final int getPanelViewCount() {
        return fPanelViews.size();
    }

    public final int getPanelViewIndex(PanelView panelView) {
        return fPanelViews.indexOf(panelView);
    }

    public final PanelView getPanelViewForButtonIndex(int buttonIndex) {
        /* Find the LAST appearance of that index, usually there is only one.
         */
        for (int i = fPanelViews.size() - 1; i >= 0; --i) {
            PanelView panelView = fPanelViews.get(i);
            if (panelView.getPanelIndex() == buttonIndex) {
                return panelView;
            }
        }
        return null;
    }

    /**
     * Creates a view at list position index, placed above the current occupant so widget order
     * matches the list, then sets its panel and restores that panel's stored settings.
     */
    public final PanelView addPanelView(int index, PanelID panelID, int initWeight,
            boolean primaryPanel, int buttonIndex) {
        PanelView panelView = new PanelView(fPanelContainer, SWT.NONE, this,
                fPanelFactory, buttonIndex, initWeight);
        if (fPanelViews.size() > index) {
            panelView.moveAbove(fPanelViews.get(index));
        }
        fPanelViews.add(index, panelView);
        panelView.addPanelListener(fPanelViewListener);
        panelView.setMainPanel(panelID, primaryPanel);
        restorePanelViewSettings(panelView.getMainPanel());
        return panelView;
    }

    /**
     * Update the panels about a layout change.
     */
    private void updatePanelLayout() {
        // Tells each view the layout changed, then refreshes buttons and toolbar controls; skipped
        // before the container exists and while quitting.
        if (fPanelContainer == null || fQuitting) {
            return;
        }
        for (int i = 0, count = fPanelViews.size(); i < count; ++i) {
            fPanelViews.get(i).panelLayoutChanged();
        }
        updateViewButtons();
        updateGlobalToolBarItems();
    }

    private void updateGlobalToolBarItems() {
        if (fMainToolBarView != null) {
            showPlotSelection(getShowPlotSelection(), getEnablePlotSelection());
            showActiveElementView(getShowActiveElement(), false);
        }
    }

    /**
     * Open the first main panel for the id it can find.
     *
     * @param panelID The panel type to open
     * @return The panel view, NULL if there is no work context or the panel
     *         can't be opened
     */
    public final PanelView forcePanelOpen(PanelID panelID) {
        // An existing view with the panel is made visible; otherwise the panel is added to the
        // context when missing, a getPanelIndex result equal to the panel count meaning not found,
        // and opened at its button index.
        if (fWorkContext == null) {
            return null;
        }
        for (PanelView panelView : fPanelViews) {
            MainPanel mainPanel = panelView.getMainPanel();
            if (mainPanel != null && mainPanel.getPanelID() == panelID) {
                forcePanelVisible(panelView);
                return panelView;
            }
        }
        int panelIndex = fWorkContext.getPanelIndex(panelID);
        if (panelIndex == fWorkContext.getPanelCount()) {
            fWorkContext.addPanel(panelID);
            updateWorkContextViewButtons();
        }
        return openMainPanel(panelID, panelIndex, null, false, true, true);
    }

    /**
     * Open the main panel.
     *
     * @param panelID The panel type to open
     * @param buttonIndex The index of the button to open the panel for
     * @param otherSync Not used
     * @param activateOnly If true and the panel is already visible, it is only
     *        activated
     * @param makeVisible If true, the panel view is made visible
     * @param primaryPanel Passed on to the main panel of the panel view
     * @return The PanelView, NULL if the panel can't be opened
     */
    public final PanelView openMainPanel(PanelID panelID, int buttonIndex,
            PanelView otherSync, boolean activateOnly, boolean makeVisible,
            boolean primaryPanel) {
        // Returns null when there is no context or the factory disables the panel; OUTLINE and
        // TEXT additionally need an activated level, which forceActivatedLevel may ask the user to
        // pick.
        if (fWorkContext == null || !fPanelFactory.isEnabled(panelID)) {
            return null;
        }
        // outline and text panels need their level to be activated
        switch (panelID) {
            case OUTLINE:
            case TEXT: {
                if (!forceActivatedLevel(fPanelFactory.getPanelNameForID(panelID),
                        true)) {
                    return null;
                }
                break;
            }
            default:
                break;
        }

        // A view already showing this panel at this button index is reused: with another view
        // maximized it is maximized instead, a minimized view is restored and shown, and otherwise
        // it is shown and activated, except that activateOnly with an already visible view only
        // activates.
        for (PanelView panelView : fPanelViews) {
            MainPanel mainPanel = panelView.getMainPanel();
            if (mainPanel != null && mainPanel.getPanelID() == panelID
                    && panelView.getPanelIndex() == buttonIndex) {
                if (fPanelContainer.getMaximizedControl() != null
                        && fPanelContainer.getMaximizedControl() != panelView) {
                    panelView.maximize();
                } else {
                    if (panelView.isMinimized()) {
                        panelView.restore();
                        fPanelContainer.showPanelView(panelView);
                    } else if (!activateOnly
                            || !fPanelContainer.isVisible(panelView)) {
                        fPanelContainer.showPanelView(panelView);
                        panelView.activateMainPanel();
                    } else {
                        panelView.activateMainPanel();
                    }
                }
                return panelView;
            }
        }

        // find the right place in the panel list where to insert the main panel
        int infoIndex = 0;
        // Relies on fPanelViews being sorted by button index: infoIndex counts views with a
        // smaller index, and the scan stops at the first view with an equal or larger one.
        PanelView insertAfter = null;
        for (int i = 0; i < fPanelViews.size(); ++i) {
            PanelView panelView = fPanelViews.get(i);
            if (panelView.getPanelIndex() < buttonIndex) {
                ++infoIndex;
                continue;
            }
            if (panelView.getPanelIndex() == buttonIndex) {
                insertAfter = panelView;
            }
            break;
        }

        // A view already at this button index but showing another panel switches to the requested
        // panel and is shown when asked.
        if (insertAfter != null) {
            MainPanel mainPanel = insertAfter.getMainPanel();
            if (mainPanel == null || mainPanel.getPanelID() != panelID) {
                insertAfter.setMainPanel(panelID, primaryPanel);
                if (makeVisible) {
                    fPanelContainer.showPanelView(insertAfter);
                }
            } else {
                // duplicate
                insertAfter.close();
            }
            return insertAfter;
        }
        // Otherwise a new view is inserted at infoIndex with the weight the work context stores
        // for that button.
        PanelView newPanelView = addPanelView(infoIndex, panelID,
                fWorkContext.getPanelWeight(buttonIndex), primaryPanel, buttonIndex);
        if (makeVisible) {
            forcePanelVisible(newPanelView);
        }
        updatePanelLayout();
        return newPanelView;
    }

    /**
     * With a maximized view present, the target is maximized instead of scrolled into view.
     */
    public final void forcePanelVisible(PanelView panelView) {
        if (fPanelContainer.getMaximizedControl() != null) {
            panelView.maximize();
        } else {
            fPanelContainer.scheduleAnimatedLayout();
            fPanelContainer.showPanelView(panelView);
        }
    }

    public final boolean isPanelVisible(int buttonIndex) {
        PanelView panelView = getPanelViewForButtonIndex(buttonIndex);
        return fPanelContainer.isVisible(panelView);
    }

    /**
     * Close the panel if it is open
     *
     * @param buttonIndex The index of the panel to be closed
     * @return true if the panel was closed by this call, false because
     *         the panel was not visible.
     */
    public final boolean closePanelIfVisible(int buttonIndex) {
        // Uses the last view with this button index and closes it only if the container shows it.
        PanelView panelView = getPanelViewForButtonIndex(buttonIndex);
        if (fPanelContainer.isVisible(panelView)) {
            panelView.close();
            return true;
        }
        return false;
    }

    /**
     * Close all panels of one kind. Every panel with a panel id that's in the
     * EnumSet will be closed.
     *
     * @param panelsToClose The EnumSet with the panel ID that get closed
     */
    public final void closeAllPanels(EnumSet<PanelID> panelsToClose) {
        // Runs backwards, since closing can remove views from fPanelViews.
        for (int i = fPanelViews.size() - 1; i >= 0; --i) {
            PanelView panelView = fPanelViews.get(i);
            MainPanel mainPanel = panelView.getMainPanel();
            if (mainPanel != null && panelsToClose.contains(mainPanel.getPanelID())) {
                panelView.close();
            }
        }
    }

    /**
     * Returns true when there is an active main panel that is not disposed.
     *
     * @return True if the active main panel is valid
     */
    private boolean isActiveMainPanelValid() {
        return fActiveMainPanel != null && !fActiveMainPanel.isDisposed();
    }

    /**
     * A valid active panel view, if the activated main panel exists and is current
     *
     * @return the active PanelView, NULL if no PanelView was active before
     */
    public final PanelView getActivePanelView() {
        if (isActiveMainPanelValid()) {
            return fActiveMainPanel.getPanelView();
        }
        return null;
    }

    /**
     * A valid active panel, if the activated main panel exists and is current
     *
     * @return the active MainPanel, NULL if no PanelView was active before
     */
    public final MainPanel getActivePanel() {
        // avoid NPEs
        if (isActiveMainPanelValid()) {
            return fActiveMainPanel;
        }
        return null;
    }

    /**
     * Activate the last active main panel if there is one
     */
    public final void activateLastActiveMainPanel() {
        if (isActiveMainPanelValid()) {
            fActiveMainPanel.setFocus();
        }
    }

    /**
     * Show all plot panels. The method searches a main panel before the given
     * one, and creates as many new ones as there are plot to be shown. It goes
     * in a way that the plots read in the order the plots are listed in the
     * document with the main outline. That is the case when calling this method
     * from the main outline.
     *
     * @param mainPanel The main panel which was asked to show all the main
     *        panels
     */
    public final void showAllPlotPanels(OutlinePanel mainPanel) {
        // The whole document comes first, followed by the non-archive plots, so the outlines read
        // in document order.
        List plots = fDocument.getNonArchivePlots(true);
        // we will have the main outline at 0
        plots.add(0, fDocument);

        OutlinePanel startPoint = mainPanel;
        PanelView startPointView = startPoint.getPanelView();

        // lets try to find the first panel of this group
        int k;
        // Walks left over adjacent outline views to find the first of the group, which becomes the
        // starting outline.
        for (k = fPanelViews.indexOf(startPointView) - 1; k >= 0; --k) {
            PanelView panelView = fPanelViews.get(k);
            MainPanel mp = panelView.getMainPanel();
            if (!(mp instanceof OutlinePanel)) {
                break;
            }
            startPoint = (OutlinePanel) mp;
            startPointView = panelView;
        }

        fPanelContainer.scheduleAnimatedLayout();

        // now lets open these plot outlines
        for (k = 0; k < plots.size(); ++k) {
            // Each plot in turn is assigned to the current outline, which is left unchanged if it
            // already shows that plot.
            ScriptElement element = (ScriptElement) plots.get(k);
            if (startPoint.getPlotSelectionProvider().getCurrentPlot() != element) {
                startPoint.getPlotSelectionProvider().setCurrentPlot((Plot) element,
                        0);
            }

            // no further panel is needed after the last plot
            if (k == plots.size() - 1) {
                break;
            }

            /* Use the next outline panel as the next startPoint.
             * Find it, or create it.
             */
            OutlinePanel insertAfter = null;
            // The next outline is the view right after the current one if it is an outline;
            // otherwise an outline button is inserted, unless one is already at that index, and
            // opened there.
            if (fPanelViews.indexOf(startPointView) + 1 < fPanelViews.size()) {
                PanelView panelViewAfter = fPanelViews.get(fPanelViews.indexOf(
                        startPointView) + 1);
                if (panelViewAfter.getMainPanel() instanceof OutlinePanel) {
                    insertAfter = (OutlinePanel) panelViewAfter.getMainPanel();
                }
            }
            if (insertAfter != null) {
                startPoint = insertAfter;
                startPointView = startPoint.getPanelView();
            } else {
                int buttonIdx = startPointView.getPanelIndex() + 1;
                if (fWorkContext.getPanelID(buttonIdx) != PanelID.OUTLINE) {
                    addPanelButton(buttonIdx, PanelID.OUTLINE, true);
                }
                startPointView = openMainPanel(PanelID.OUTLINE, buttonIdx,
                        null, false, true, false);
                startPoint = (OutlinePanel) startPointView.getMainPanel();
            }
        }

        // Finally reopens the caller's own outline at its index, activating it.
        PanelView lastPanelView = mainPanel.getPanelView();
        openMainPanel(PanelID.OUTLINE, lastPanelView.getPanelIndex(), lastPanelView,
                false, true, true);
    }
	

	/**
	 * @param panel The outline panel from which to open an additional plot panel. The plot panel will be
	 *        opened right after the panel view of this panel.
	 * @param plotID ID of the plot to show
	 */
	public final void showAdditionalPlotPanel(OutlinePanel panel, UUID plotID) {
		// Looks the plot up by ID among the document's plots and does nothing if it is missing.
		Plot plot = (Plot) fDocument.getPlots().find(plotID);
		if (plot == null) return;
		
		PanelView callerView = panel.getPanelView();
		fPanelContainer.scheduleAnimatedLayout();
		
		// Adds an outline button right after the caller unless one is already there, opens it
		// without activation and shows the plot in it; the caller is then reopened and activated
		// at its own index.
		int panelIndex = callerView.getPanelIndex() + 1;
		
		if (fWorkContext.getPanelID(panelIndex) != MainPanelFactory.PanelID.OUTLINE) {
			addPanelButton(panelIndex, MainPanelFactory.PanelID.OUTLINE, true);
		}
		
		PanelView newPanelView = openMainPanel(MainPanelFactory.PanelID.OUTLINE, panelIndex, null, false, true, false);
		if (newPanelView == null || !(newPanelView.getMainPanel() instanceof OutlinePanel)) {
			return;
		}
		
		OutlinePanel outlinePanel = (OutlinePanel)newPanelView.getMainPanel();
		outlinePanel.getPlotSelectionProvider().setCurrentPlot(plot, 0);
		
		// reopen the calling panel at its own index
		callerView = panel.getPanelView();
		openMainPanel(MainPanelFactory.PanelID.OUTLINE, callerView.getPanelIndex(), callerView, false, true, true);
	}
	
	

	/**
	 * Context menu for a view button, offering duplicate and remove for that index.
	 */
	public void showPanelButtonContextMenu(final MainPanelFactory.PanelID panelID, final int panelViewIndex) {
		
		final MenuManager manager = new MenuManager();
		
		Action action = new Action(fI18n.format(Messages.MAIN_WINDOW_DUPLICATE_PANEL_BUTTON_CONTEXT_MENU)) {
			public void run() {
				duplicatePanelButton(panelViewIndex, panelID, false);
			}
		};
		manager.add(action);
		
		action = new Action(fI18n.format(Messages.MAIN_WINDOW_REMOVE_PANEL_BUTTON_CONTEXT_MENU)) {
			public void run() {
				removePanelButton(panelViewIndex);
			}
		};
		manager.add(action);
		
		Menu menu = manager.createContextMenu(fViewButtons);
		// The manager is disposed after the menu hides, deferred with asyncExec rather than inside
		// the hide event.
		menu.addMenuListener(new MenuAdapter() {
			public void menuHidden(MenuEvent e) {
				getShell().getDisplay().asyncExec(new Runnable() {
					@Override
					public void run() {
						manager.dispose();
					}
				});
			}
		});
		menu.setVisible(true);
	}
	
	
	

	/**
	 * @param panel Panel whose settings node shall be entered
	 * @return Whether the <code>MainWindow</code>'s {@link #fSettings} has entered the the node under which
	 *         the <code>panel</code>'s document-specific settings are stored.
	 */
	private boolean enterPanelSettingsNode(MainPanel panel) {
		// Panel settings live in a subnode named after the panel ID; callers leave the node only
		// when this returned true.
		if (panel != null && panel.getPanelID() != null) {
			fSettings.enterNode(panel.getPanelID().name());
			return true;
		}
		else {
			return false;
		}
	}


	public final void storePanelViewSettings(MainPanel panelView) {
		if (enterPanelSettingsNode(panelView)) {
			panelView.storeSettings(fSettings);
			fSettings.leaveNode();
		}
	}


	public final void restorePanelViewSettings(MainPanel panelView) {
		if (enterPanelSettingsNode(panelView)) {
			panelView.restoreSettings(fSettings);
			fSettings.leaveNode();
		}
	}




	/**
	 * Writes the current context's open panels, every work context under workcontext-i, the active
	 * context index, version, first visible panel, visible-panel limit, window bounds into both
	 * document and global settings, the selected element and plot IDs, the text scope and a
	 * modification time.
	 */
	public final void storeSettings() {

		// Store work context settings
		storeOpenPanelsInWorkContext(fWorkContext);
		
		// Store the settings of all work contexts
		for (int i = 0; i < fWorkContexts.size(); i++) {
			fSettings.enterNode("workcontext-" + i);
			fWorkContexts.get(i).storeSettings(fSettings);
			fSettings.leaveNode();
		}
		if (fWorkContext != null) {
			fSettings.putInt("work context", fWorkContexts.indexOf(fWorkContext));
		}

		fSettings.put("version", ObriVik.sAppVersion);

		fSettings.putInt("first-panel-index", fPanelContainer.getFirstVisiblePanelIndex());
		fSettings.putInt("max-visible-panels", fPanelContainer.getMaxVisiblePanelCount());
		

		Settings appSettings = ObriVik.getGlobalSettings();
		// When maximized only the flag is stored, so the bounds saved last time stay in place.
		if (getShell().getMaximized()) {
			fSettings.putBoolean("mn.wnd.maximized", true);
			appSettings.putBoolean("mn.wnd.maximized", true);
		} else {
			fSettings.putBoolean("mn.wnd.maximized", false);
			appSettings.putBoolean("mn.wnd.maximized", false);
			Rectangle bounds = getShell().getBounds();
			fSettings.putInt("mn.wnd.left", bounds.x);
			fSettings.putInt("mn.wnd.top", bounds.y);
			fSettings.putInt("mn.wnd.width", bounds.width);
			fSettings.putInt("mn.wnd.height", bounds.height);
			appSettings.putInt("mn.wnd.left", bounds.x);
			appSettings.putInt("mn.wnd.top", bounds.y);
			appSettings.putInt("mn.wnd.width", bounds.width);
			appSettings.putInt("mn.wnd.height", bounds.height);
		}
		
		
		String selection = "";
		if (fSelectionProvider.getSelectedElement() != null) {
			selection = fSelectionProvider.getSelectedElement().getID().toString();
		}
		fSettings.put("selection", selection);
		
		String plotID = "";
		if (fGlobalPlotProvider.getCurrentPlot() != null) {
			plotID = fGlobalPlotProvider.getCurrentPlot().getID().toString();
		}
		fSettings.put("plot", plotID);
		
		fDocumentTextScope.storeSettings(fSettings);
		
		long modificationTime = Calendar.getInstance().getTimeInMillis();
		fSettings.putLong("modification-time", modificationTime);
		
	}

	
	
	
	/**
	 * Replaces the context's open panels with the views now open, each at its button index and
	 * layout weight, and stores each panel's settings plus the view's settings under panelview-i,
	 * i being the list position.
	 */
	public final void storeOpenPanelsInWorkContext(WorkContext workContext) {
		
		if (workContext == null) return;
		
		// Replace the open panels of the work context with the current panel views
		workContext.clearOpenPanels();
		
		for (int i = 0; i < fPanelViews.size(); i++) {
			PanelView panelView = fPanelViews.get(i);
			MainPanel mainPanel = panelView.getMainPanel();
			if (mainPanel != null) {
				workContext.setPanel(panelView.getPanelIndex(), mainPanel.getPanelID(),
					panelView.getLayoutWeight(), true);
				storePanelViewSettings(mainPanel);
				fSettings.enterNode("panelview-" + i);
				panelView.storeSettings(fSettings);
				fSettings.leaveNode();
			}
		}
		
	}
	
	
	
	

	/**
	 * Reads what storeSettings wrote, under the same node names; the indexed loops stop at the
	 * first missing node.
	 */
	public final void restoreSettings() {
		
		for (int i = 0; i < fWorkContexts.size(); i++) {
			String nodeName = "workcontext-" + i;
			if (!fSettings.hasNode(nodeName)) break;
			fSettings.enterNode(nodeName);
			fWorkContexts.get(i).restoreSettings(fSettings);
			fSettings.leaveNode();
		}
		// Falls back to the current context's index; out-of-range values are ignored.
		int index = fSettings.getInt("work context", fWorkContexts.indexOf(fWorkContext));
		if (index >= 0 && index < fWorkContexts.size()) {
			setWorkContext(fWorkContexts.get(index));
		}
		
		
		// Settings without a version key get any missing default panels added to each context.
		if (fSettings.get("version", null) == null) {
			Logger.getLogger(getClass()).info("Adding missing default panels");
			// Settings without a version: add missing default panels
			for (WorkContext workContext : fWorkContexts) {
				workContext.addMissingDefaultPanels();
			}
		}
		
		
		// Rebuild the view buttons of the current work context
		if (fViewButtons != null) {
			fWorkContext.removeButtons(fViewButtons);
			
			fWorkContext.addButtons(this, fViewButtons);
		}
		
		
		// Panel views are built here only if setWorkContext has not already made them.
		if (fPanelViews.size() == 0) {
			// No panel views yet: adopt those of the work context
			adoptWorkContextPanelViews();
		}
		
		for (int i = 0; i < fPanelViews.size(); i++) {
			String nodeName = "panelview-" + i;
			if (!fSettings.hasNode(nodeName)) break;
			fSettings.enterNode(nodeName);
			fPanelViews.get(i).restoreSettings(fSettings);
			fSettings.leaveNode();
		}
		
		int firstPanelIndex           = fSettings.getInt("first-panel-index", 0);
		int maxNumberOfVisiblePanels  = fSettings.getInt("max-visible-panels", 0);
		
		// The menu checks change only for a stored limit; 0 leaves the menu as it was built.
		if (maxNumberOfVisiblePanels != 0) {
			// Checks the corresponding menu item
			for (SetMaxVisiblePanelCountAction action : fMaxVisiblePanelActions) {
				action.setChecked(action.fCount == maxNumberOfVisiblePanels);
			}
		}
		
		fPanelContainer.setMaxVisiblePanelCount(maxNumberOfVisiblePanels);
		fPanelContainer.setFirstVisiblePanel(firstPanelIndex);
		
		// The view-button row defaults to shown.
		fToggleViewButtonsAction.setChecked(
			fSettings.getBoolean("show view buttons", true));

		showActiveElementView(getShowActiveElement(), false);
		showViewButtonRow(getShowViewButtonRow(), false);

		// A missing or malformed ID fails in UUID parsing or lookup and is ignored, leaving the
		// selection unchanged.
		String scriptElementID = fSettings.get("selection", "");
		try {
			UUID id = UUID.fromString(scriptElementID);
			ScriptElement element = fDocument.findElement(id);
			if (element != null) {
				fSelectionProvider.selectElement(element, 0);
			}
		}
		catch (Throwable t) { /* ignore */ }
		
		fDocumentTextScope.restoreSettings(fSettings);
	}
	
	

	/**
	 * Shows a pick level dialog if no levels are activated, so that the user activates one level.
	 * 
	 * @param message Message shown in the dialog.
	 * @param allowCancel Whether the dialog shall display a "Cancel" button.
	 * @return Whether at least one level is activated afterwards.
	 */
	public boolean forceActivatedLevel(String message, boolean allowCancel) {
		// With no level active, shows PickTextLevelDialog; option 0, 1 or 2 activates steps,
		// scenes or frames. fIgnoreLevelActivation keeps the document listener from opening the
		// text panel for that activation.
		if (fDocument.isLevelStepsActivated() || fDocument.isLevelScenesActivated() ||
				fDocument.isLevelFramesActivated()) {
			// At least one of the levels is already activated.
			return true;
		}

		// Ignore level activation notifications while the pick level dialog is open
		fIgnoreLevelActivation = true;
		try {
			PickTextLevelDialog dialog = 
				new PickTextLevelDialog(getShell(), fI18n, message, allowCancel);
			int result = dialog.open();
			// Cancel counts only when allowCancel is true; otherwise the picked option is applied
			// whatever closed the dialog.
			if (allowCancel && result != IDialogConstants.OK_ID) {
				// Don't do anything when canceled by the user
				return false;
			}
			
			switch (dialog.getOptionIndex()) {
			case 0:
				fDocument.setLevelStepsActivated(this, true);
				break;
			case 1:
				fDocument.setLevelScenesActivated(this, true);
				break;
			case 2:
				fDocument.setLevelFramesActivated(this, true);
				break;
			default:
				return false;
				
			}
		}
		finally {
			fIgnoreLevelActivation = false;
		}
		return true;
	}
	

	/**
	 * If more than one level is activated, the user picks one level in a dialog, which then overrides the
	 * active level; the other levels may be deactivated.
	 * 
	 * @return <code>false</code> if the user cancelled the dialog, otherwise <code>true</code>
	 */
	public final boolean enforceLevelLimit(int startMode, FeatureSet.Version licenseVersion, boolean allowCancel) {
		
		// Bit 0x800 in startMode clears any override; otherwise an existing override or at most
		// one active level leaves things as they are. With several active levels the user picks
		// one, stored as override 1, 2 or 4, the bit values getRequestedElementLevels uses, and
		// may deactivate the others.
		boolean forceDefaultLevel = (startMode & 0x800) != 0;
		
		if (forceDefaultLevel) {
			// Reset the overridden level
			fDocument.setOverriddenActivateLevel(0);
			return true;
		}
		else if (fDocument.getOverriddenActiveLevel() != 0) {
			// A level is already overridden
			return true;
		}
		
		// Collect the activated levels
		List<String> activatedLevels = new ArrayList<String>();
		// Collects the localized labels of the active levels; they double as dialog options and as
		// the keys compared below.
		if (fDocument.isLevelStepsActivated()) {
			activatedLevels.add(fI18n.format(Messages.LEVEL_MENU_MANAGER_LABEL_STEPS));
		}
		if (fDocument.isLevelScenesActivated()) {
			activatedLevels.add(fI18n.format(Messages.LEVEL_MENU_MANAGER_LABEL_SCENES));
		}
		if (fDocument.isLevelFramesActivated()) {
			activatedLevels.add(fI18n.format(Messages.LEVEL_MENU_MANAGER_LABEL_FRAMES));
		}

		// At most one level activated: nothing to enforce.
		if (activatedLevels.size() <= 1) {
			return true;
		}

		// The message gets the app name and the given version filled in, the description the app
		// name and the PRO version.
		String message = fI18n.format(Messages.MAIN_WINDOW_LEVEL_LIMIT_MESSAGE);
		message = message.replaceAll("%AppName%", "ObriVik");
		message = message.replaceAll("%Version%", licenseVersion.name());
		
		String description = fI18n.format(Messages.MAIN_WINDOW_LEVEL_LIMIT_INFO);
		description = description.replaceAll("%AppName%", "ObriVik");
		description = description.replaceAll("%Version%", FeatureSet.Version.PRO.name());
		

		PickTextLevelDialog dialog = new PickTextLevelDialog(getShell(), fI18n, 
			fI18n.format(Messages.MAIN_WINDOW_LEVEL_LIMIT_TITLE),
			message, description,
			allowCancel, activatedLevels.toArray(new String[activatedLevels.size()]), true);
		
		int result = dialog.open();
		// Returns false only for a cancel that is allowed.
		if (allowCancel && result != IDialogConstants.OK_ID) {
			return false;
		}

		
		// Fall back to the last level if no valid option was picked
		String selectedLevel = activatedLevels.get(activatedLevels.size() - 1);
		
		// An out-of-range option falls back to the last activated level. Example: steps and frames
		// active with no valid option override to frames, value 4.
		int index = dialog.getOptionIndex();
		if (index >= 0 && index < activatedLevels.size()) {
			selectedLevel = activatedLevels.get(index);
		}

		// Override the active level with the chosen one
		if (fI18n.format(Messages.LEVEL_MENU_MANAGER_LABEL_STEPS).equals(selectedLevel)) {
			// The choice is recognised by its localized label, matching the labels collected
			// above.
			fDocument.setOverriddenActivateLevel(1);
			if (dialog.getDeactivateOtherLevels()) {
				fDocument.setLevelScenesActivated(this, false);
				fDocument.setLevelFramesActivated(this, false);
			}
		}
		else if (fI18n.format(Messages.LEVEL_MENU_MANAGER_LABEL_SCENES).equals(selectedLevel)) {
			fDocument.setOverriddenActivateLevel(2);
			if (dialog.getDeactivateOtherLevels()) {
				fDocument.setLevelStepsActivated(this, false);
				fDocument.setLevelFramesActivated(this, false);
			}
		}
		else if (fI18n.format(Messages.LEVEL_MENU_MANAGER_LABEL_FRAMES).equals(selectedLevel)) {
			fDocument.setOverriddenActivateLevel(4);
			if (dialog.getDeactivateOtherLevels()) {
				fDocument.setLevelStepsActivated(this, false);
				fDocument.setLevelScenesActivated(this, false);
			}
		}
		
		return true;
	}
	
	/**
	 * Registers this window's key bindings on activation and, on macOS, tells the view-button row
	 * when it sits directly in fContents; each panel view learns of the activation.
	 */
	protected void shellActivated() {
		// Register the keybindings of this window when it becomes active
		registerKeybindings();

		if (ObriVik.runsOnMacOSX()) {
			if (fViewButtonContainer.getParent() == fContents) {
				fViewButtonContainer.setWindowActivated(true);
			}
		}
		
		// Notify the panel views
		for (PanelView panelView : fPanelViews) {
			panelView.windowActivated(true);
		}
	}



	/**
	 * Mirrors shellActivated without touching the key bindings.
	 */
	protected void shellDeactivated() {
		if (ObriVik.runsOnMacOSX()) {
			if (fViewButtonContainer.getParent() == fContents) {
				fViewButtonContainer.setWindowActivated(false);
			}
		}
		
		// Notify the panel views
		for (PanelView panelView : fPanelViews) {
			panelView.windowActivated(false);
		}
	}

	
	
	/**
	 * Returns the fullscreen shell while in fullscreen mode, otherwise the default active shell.
	 */
	protected Shell getActiveShell() {
		// While a panel is fullscreen, its shell counts as the active one.
		if (fFullscreenBehavior.fFullscreenPanel != null) {
			return fFullscreenBehavior.fFullscreenPanel.getShell();
		}
		else {
			return super.getActiveShell();
		}
	}
	
	
	
	/**
	 * Cleans up and stores the settings of this window. Returns true, or false if the user chose to cancel
	 * closing when asked to save unsaved changes.
	 */
	protected boolean canHandleShellCloseEvent() {
		
		// Closing order: leave fullscreen, ask about unsaved changes (cancelling aborts the
		// close), then hide the shell, drop the settings of unsaved documents, store settings,
		// detach listeners and dispose helpers. fQuitting is set first so layout updates and
		// setWorkContext stop doing UI work.
		fFullscreenBehavior.leaveFullscreen();
			
		if (!confirmUnsafedChanges()) {
			// The user cancelled the window close operation
			return false;
		}
		
		try {
			fQuitting = true;
			
			Shell shell = getShell();
			if (shell != null && !shell.isDisposed()) {
				// Defer layouts and hide the shell while closing
				shell.setLayoutDeferred(true);
				shell.setVisible(false);
			}
			
			if (fDocument.getFilePath() == null) {
				// Document hasn't been saved yet: discard its settings
				fSettings.removeSelf();
			}
			
			
			storeSettings();
			
			// Views are unhooked and the list cleared before the helpers are disposed, so later
			// panel events find no views.
			for (PanelView panelView : fPanelViews) {
				panelView.removePanelListener(fPanelViewListener);
			}
			fPanelViews.clear();
			
			disposed();
			
			fDocument.removeListener(fDocumentListener);
			
			fEditActions.dispose();
			fElementPropertyMenu.dispose();
			fElementActions.dispose();
			// setWorkContext(null) detaches the old context and returns right after the assignment
			// because fQuitting is set.
			setWorkContext(null);
			if (fLevelMenuManager != null) {
				fLevelMenuManager.detach();
			}
			if (fWindowMenuManager != null) {
				fWindowMenuManager.dispose();
			}

			if (fSettingsPanel != null) {
				fSettingsPanel.close();
			}
			
		} catch (Throwable t) {
			Logger.getLogger(getClass()).warn("Exception wile closing main window", t);
		} finally {
			// The global listeners are removed and the closing reported even if cleanup threw, and
			// the close then proceeds.
			ObriVik.sRecentFiles.removeListener(fRecentItemsListener);
			ObriVik.getFeatureSet().removeListener(fFeatureSetListener);
			ObriVik.mainWindowClosed(this);
		}
		return true;
	}

	/**
	 * Adds the window's own actions to the inherited key bindings; fFullscreenAction is the
	 * instance built by the latest fillViewMenuManager.
	 */
	protected void registerKeybindings() {
		super.registerKeybindings();

		Keybindings.registerAction(fNewAction);
		Keybindings.registerAction(fOpenAction);
		Keybindings.registerAction(fSaveAction);
		Keybindings.registerAction(fSaveAsAction);
		Keybindings.registerAction(fPrintAction);
		Keybindings.registerAction(fExportPDFAction);
		Keybindings.registerAction(fMinimizeAction);
		Keybindings.registerAction(fCloseAction);
		Keybindings.registerAction(fFullscreenAction);

		fElementActions.registerKeybindings();
	}

	final SearchFieldView.SearchTermsListener getSearchTermsListener() {
		return fSearchTermsListener;
	}

	/**
	 * Keeps a menu of switch-to-window entries, one per opened document window, in step with
	 * window openings and closings; the entry for this window is disabled.
	 */
	class WindowListener implements ObriVikListener {

		/**
		 * The listener registers itself with ObriVik on creation; dispose() must be called to
		 * unregister it.
		 */
		public WindowListener(MenuManager menuManager) {
			fMenuManager = menuManager;
			ObriVik.addListener(this);
		}

		private final MenuManager fMenuManager;

		/**
		 * Menu action that activates another document window's shell; it listens to the document's
		 * NAME property to keep its text current.
		 */
		class SwitchDocumentAction extends Action implements PropertyListener {

			public SwitchDocumentAction(DocumentWindow window) {
				super(window.getDocument().getName());
				fWindow = window;
				fDocument = window.getDocument();
				fDocument.addPropertyListener(PropertyIDs.NAME, this);
			}

			public void run() {
				fWindow.getShell().setActive();
			}

			private final DocumentWindow fWindow;

			public DocumentWindow getWindow() {
				return this.fWindow;
			}

			private final ObriVikDocument fDocument;

			@Override
			public void propertyAboutToChange(PropertyEvent event) {
			}

			@Override
			public void propertyChanged(PropertyEvent event) {
				this.setText(event.getProperty().valueAsLocalizedString(fDocument.getI18n()));
				fMenuManager.update(true);
			}
		}

		private final List<ActionContributionItem> fItems = new ArrayList<ActionContributionItem>();

		/**
		 * Adds an entry for the opened window and updates the menu and its parent.
		 */
		public void documentWindowOpened(DocumentWindow documentWindow) {
			SwitchDocumentAction switchAction = new SwitchDocumentAction(documentWindow);
			ActionContributionItem item = new ActionContributionItem(switchAction);
			if (documentWindow == MainWindow.this) switchAction.setEnabled(false);
			fItems.add(item);
			fMenuManager.add(item);
			fMenuManager.update(true);
			if (fMenuManager.getParent() != null) fMenuManager.getParent().update(true);
		}

		public void documentWindowClosed(DocumentWindow documentWindow) {
			// Only the first matching entry is removed; the break right after the removal ends the
			// loop before the changed list is iterated further.
			for (ActionContributionItem item : fItems) {
				SwitchDocumentAction action = (SwitchDocumentAction) item.getAction();
				if (action.getWindow() == documentWindow) {
					action = (SwitchDocumentAction) item.getAction();
					action.fDocument.removePropertyListener(action);
					fItems.remove(item);
					fMenuManager.remove(item);
					break;
				}
			}
			fMenuManager.update(true);
			if (fMenuManager.getParent() != null) fMenuManager.getParent().update(true);
		}

		/**
		 * Unregisters from the global listener list and from each entry's document name property.
		 */
		public void dispose() {
			ObriVik.removeListener(this);
			for (ActionContributionItem item : fItems) {
				SwitchDocumentAction action = (SwitchDocumentAction) item.getAction();
				action.fDocument.removePropertyListener(action);
			}
			fItems.clear();
		}
	}

	/**
	 * This behavior moves the panel itself into a separate SWT shell that is
	 * shown in fullscreen.
	 */
	class SeparateShellFullscreenBehavior extends FullscreenBehavior {

		/**
		 * Moves a main panel into its own borderless shell covering the display, with a second
		 * MainToolBarView above it; passing null or another panel first undoes the current one.
		 */
		public void setFullscreenPanel(final MainPanel view) {

			/* This panel is already fullscreen. */
			if (fFullscreenPanel == view) return;

			/* Close previous fullscreen panel. */
			if (fFullscreenPanel != null) {
				// Undo: leave OS fullscreen and hide the shell, move the panel back into its
				// PanelView, then close and dispose the shell.
				MainPanel fullscreenPanel = fFullscreenPanel;
				Composite fullscreenParent = fullscreenPanel.getParent();

				/* Quit fullscreen mode and hide the fullscreen shell. */
				if (fullscreenParent instanceof Shell) {
					Shell fullscreenShell = (Shell) fullscreenParent;
					fullscreenShell.setFullScreen(false);
					fullscreenShell.setVisible(false);
				}
				
				/* Put the panel back to its original PanelView. */
				fullscreenPanel.setParent(fullscreenPanel.getPanelView());

				/* Close the shell. */
				if (fullscreenParent instanceof Shell && fullscreenParent.isDisposed() == false) {
					Shell fullscreenShell = (Shell) fullscreenParent;
					fullscreenShell.close();
					fullscreenShell.dispose();
				}
				
				/* Now get rid of the "dummy" ToolBarView that was added for fullscreen
				 * mode and restore the original one.
				 */
				Control[] contents = fullscreenPanel.getToolBarArea().getChildren();
				// The extra toolbar is recognised as the first child of the panel's toolbar area.
				// The add-element actions move back to the main toolbar, the panel's items are
				// cleared, and they are re-added to the main toolbar if the panel is active.
				if (contents.length > 0 && contents[0] instanceof MainToolBarView) {
					
					/* Remove edit actions from the dummy ToolBarView. */
					MainToolBarView fullscreenToolBarView = (MainToolBarView) contents[0];
					fElementActions.removeAddElementActions(fullscreenToolBarView.getElementToolBarManager());
					fullscreenToolBarView.getElementToolBarManager().update(true);
					
					/* Replace the edit actions in the original ToolBarView. */
					fElementActions.addAddElementActions(fMainToolBarView.getElementToolBarManager());
					fMainToolBarView.getElementToolBarManager().update(true);

					/* Remove all toolbar items that belong to the main panel. */
					fullscreenToolBarView.getPanelToolBarManager().removeAll();
					fullscreenPanel.toolBarItemsRemoved();
					
					/* Restore toolbar items for currently active MainPanel if this is the case. */
					if (fullscreenPanel == fActiveMainPanel) {
						fullscreenPanel.addToolBarItems(fMainToolBarView.getPanelToolBarManager());
						fMainToolBarView.getPanelToolBarManager().update(true);
					}
					
					fullscreenToolBarView.dispose();
					fullscreenPanel.getPanelView().layout(false, true);
				}
				
				fFullscreenPanel = null;
			}

			/* Create the new fullscreen panel. */
			if (view != null && view.getToolBarArea() != null) {
				// Only panels that offer a toolbar area can go fullscreen.
				fFullscreenPanel = view;
				
				// On macOS the new shell is a child of the main shell, which is hidden while
				// fullscreen; elsewhere it is top-level and the main shell stays visible.
				final Shell parentShell;
				if (ObriVik.runsOnMacOSX()) parentShell = getShell();
				else parentShell = null;
				
				final Shell fullscreenShell = new Shell(parentShell, SWT.NO_TRIM);
				GridLayout shellLayout = new GridLayout();
				shellLayout.marginWidth = 0;
				shellLayout.marginHeight = 0;
				shellLayout.verticalSpacing = 0;
				fullscreenShell.setLayout(shellLayout);
				fullscreenShell.addShellListener(new ShellAdapter() {

					// Closing the fullscreen shell shows the main shell again when it has one,
					// puts the panel back into its view and restores and focuses it, with redraw
					// off meanwhile.
					public void shellClosed(ShellEvent e) {
						fullscreenShell.setFullScreen(false);
						if (parentShell != null) {
							parentShell.setVisible(true);
							parentShell.setActive();
						}
						
						PanelView panelView = view.getPanelView();
						if (panelView.isDisposed() == false) {
							
							/* Put the panel back into its PanelView. */
							panelView.setRedraw(false);
							view.setParent(panelView);
							panelView.layout(false, true);
							
							/* Restore the PanelView. */
							panelView.restore();
							panelView.setFocus();
							panelView.setRedraw(true);
						}
					}

					/**
					 * Leaves fullscreen mode when the active shell is neither
					 * the fullscreen shell nor one of its child shells.
					 */
					public void shellDeactivated(ShellEvent e) {
						// Walks the parent chain of the newly active shell; reaching the
						// fullscreen shell means a child of it became active, so fullscreen stays.
						Composite activeShell = Display.getCurrent().getActiveShell();
						while (activeShell != null) {
							if (activeShell == fullscreenShell) return;
							activeShell = activeShell.getParent();
						}
						leaveFullscreen();
					}
				});
				
				/* White background for the fullscreen shell. */
				fullscreenShell.setBackground(fullscreenShell.getDisplay().getSystemColor(SWT.COLOR_WHITE));
				
				/* Set bounds and activate the shell before calling setFullScreen(). */
				Rectangle displayBounds = fullscreenShell.getDisplay().getBounds();

				// The panel is reparented and the shell sized to the display before it is made
				// visible, activated and switched to fullscreen.
				view.setParent(fullscreenShell);
				fullscreenShell.setBounds(displayBounds);
				fullscreenShell.layout(false, true);
				fullscreenShell.setVisible(true);
				fullscreenShell.setActive();
				fullscreenShell.setFullScreen(true);
				if (parentShell != null) parentShell.setVisible(false);
				view.setFocus();

				/* Add a ToolBar above the panel. */
				final Composite toolBarArea = view.getToolBarArea();

				final MainToolBarView fullscreenToolBarView = new MainToolBarView(toolBarArea, 0, MainWindow.this, fDocument, fGlobalPlotProvider, fSelectionProvider,
						null, null);
				fullscreenToolBarView.setLayoutData(new BetterRowData(true));

				// The new toolbar is moved above whatever the toolbar area already held.
				Control[] contents = toolBarArea.getChildren();
				if (contents[0] != fullscreenToolBarView) fullscreenToolBarView.moveAbove(contents[0]);

				/* Add the file actions. */
				addFileActions(fullscreenToolBarView.getFileToolBarManager(), 0, true);

				final boolean showPlotSelection = getShowPlotSelection();
				
				fullscreenToolBarView.setControlVisible(fullscreenToolBarView.getPlotCombo(), showPlotSelection, showPlotSelection, false);
				
				fullscreenToolBarView.setControlVisible(fullscreenToolBarView.getActiveElementGroup(), view.needsElementButtons(), true, false);
				// The add-element actions live in one toolbar at a time, so they leave the main
				// toolbar for the fullscreen one.
				fElementActions.removeAddElementActions(fMainToolBarView.getElementToolBarManager());
				fMainToolBarView.getElementToolBarManager().update(true);
				fElementActions.addAddElementActions(fullscreenToolBarView.getElementToolBarManager());
				fullscreenToolBarView.getElementToolBarManager().update(true);
				fullscreenToolBarView.setControlVisible(fullscreenToolBarView.getElementToolBarManager().getControl(), view.needsElementButtons(), true, false);

				// If the panel is active, its items leave the main toolbar before they are added
				// to the fullscreen toolbar.
				if (view == fActiveMainPanel) {
					fMainToolBarView.getPanelToolBarManager().removeAll();
					view.toolBarItemsRemoved();
				}
				view.addToolBarItems(fullscreenToolBarView.getPanelToolBarManager());
				fullscreenToolBarView.getPanelToolBarManager().update(true);

				// changed() marks the new toolbar's layout as stale before the panel relayouts.
				toolBarArea.changed(new Control[] { fullscreenToolBarView });
				view.layout(false, true);
			}
		}
	}

	/**
	 * This behavior just switches the visible contents of the MainWindow and
	 * puts the MainWindow's own shell into fullscreen.
	 */
	class MacFullscreenBehavior extends FullscreenBehavior {

		/**
		 * Alternative behaviour that keeps the panel in the main shell: it reparents the panel
		 * into fFullscreenContents, switches the StackLayout and puts the main shell into
		 * fullscreen; null switches everything back.
		 */
		public void setFullscreenPanel(MainPanel view) {
			if (fFullscreenPanel == view) return;

			if (fFullscreenPanel != null) {
				PanelView panelView = fFullscreenPanel.getPanelView();
				fFullscreenPanel.setParent(panelView);
				fFullscreenPanel = null;
			}

			final Shell shell = MainWindow.this.getShell();
			if (view != null) {
				fFullscreenPanel = view;
				if (shell.getFullScreen() == false) {
					shell.setFullScreen(true);

					// A resize listener notices when the shell leaves fullscreen by other means,
					// then leaves panel fullscreen and removes itself.
					shell.addListener(SWT.Resize, new Listener() {

						public void handleEvent(Event event) {
							if (shell.isDisposed()) return;
							if (shell.getFullScreen() == false) {
								leaveFullscreen();
								shell.removeListener(SWT.Resize, this);
							}
						}
					});

				}
				view.setParent(fFullscreenContents);
				view.setFocus();
				fStackLayout.topControl = fFullscreenContents;
				updateContentsLayout();
			} else {
				shell.setFullScreen(false);
				fStackLayout.topControl = fRegularContents;
				updateContentsLayout();
			}
		}
	}

	@Override
	protected void leaveFullscreen() {
		fFullscreenBehavior.leaveFullscreen();
	}
	
	/**
	 * Opens the converted document in a new main window; any failure is logged and reported in an
	 * error box.
	 */
	private static class ConvertToDocumentTypeAction extends Action {
		
		private final ScriptDocument fDocument;
		
		private final DocumentType fType;
		
		ConvertToDocumentTypeAction(ScriptDocument document, DocumentType type) {
			super(nameForType(document.getI18n(), type), Action.AS_PUSH_BUTTON);
			fDocument = document;
			fType = type;
		}
		
		public void run() {
			try {
				ObriVik.createMainWindow(DocumentTypeConverter.getConvertedDocument(fDocument, fType));
			} catch (Throwable t) {
				Logger.getLogger(this.getClass()).error( "Failed to convert document.", t);
				Display display = Display.getCurrent();
				MessageBox messageBox = new MessageBox(display.getActiveShell(), SWT.ICON_ERROR |SWT.OK);
				I18n i18n = fDocument.getI18n();
				messageBox.setText(i18n.format(Messages.FAILED_DOC_CONVERSION_TITLE));
				messageBox.setMessage(i18n.format(Messages.FAILED_DOC_CONVERSION_MESSAGE));
				messageBox.open();
			}
		}
		
		/**
		 * NOVEL gets the convert-to-novel label, any other type the convert-to-movie label.
		 */
		private static String nameForType(I18n i18n, DocumentType type) {
			switch (type) {
				case NOVEL: {
					return i18n.format(Messages.CONVERT_TO_NOVEL_DOCUMENT);
				}
				default: {
					return i18n.format(Messages.CONVERT_TO_MOVIE_DOCUMENT);
				}
			}
		}
	}
}
