package com.obrivik.ui.swt;
import com.obrivik.edit.ElementManager;
import com.obrivik.edit.GlobalSelectionProvider;
import com.obrivik.edit.PlotSelectionProvider;
import com.obrivik.edit.ScriptElementMapper;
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
            // Positive counts are labelled with the number itself. Zero or any negative count gets
            // the localized automatic label. The action is a check box, so its checked state marks
            // the current choice in the menu.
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
            // Acts only when the action is checked. A click that unchecks the entry changes
            // neither the panel count nor the state of the other entries.
            if (isChecked()) {
                // Every count is passed through unchanged, including 0, which the container
                // receives as the automatic setting.
                fPanelContainer.setMaxVisiblePanelCount(fCount);
                // The count actions are plain check boxes rather than radio items, so this loop
                // makes them behave like a radio group. It compares by identity, so only this
                // action stays checked and every other count entry is cleared.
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
        public void searchTermsChanged(String term, String parsedTerm)
        {
            // A view in the list may have no main panel yet, or one that is already disposed. Such
            // panels are skipped, so only live panels receive the new terms. A disposed widget
            // would fail when used.
            for (Iterator<PanelView> it = fPanelViews.iterator(); it.hasNext();) {
                PanelView panelView = it.next();
                MainPanel mainPanel = panelView.getMainPanel();
                if (mainPanel != null && !mainPanel.isDisposed()) {
                    // Both the raw term and its parsed form are passed on, and each panel chooses
                    // which one to use.
                    mainPanel.globalSearchTermsChanged(term, parsedTerm);
                }
            }
        }
    }

    /* -------------------------------------------------------------------------------------- */

    private abstract class FullscreenBehavior
    {
        /**
         * The panel currently shown in fullscreen, or null when no panel is in fullscreen.
         */
        protected MainPanel fFullscreenPanel;

        /**
         * Subclasses decide how the given panel is moved into the fullscreen contents.
         */
        public abstract void setFullscreenPanel(MainPanel panel);

        /**
         * Leaves fullscreen by restoring the panel's own view. This does nothing when no panel is
         * in fullscreen. The field keeps its value here, so any reset is up to the caller or the
         * subclass.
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
     * This is final, so it is assigned exactly once, when the window is constructed.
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
     * Layout menu items for the treatment and script layouts, counterparts of fLayoutExposeItem.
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
     * These actions, like fNewAction, are final. Each one is therefore assigned exactly once,
     * during construction, and is never replaced while the window lives.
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
    private final Action fVersionFreeAction;
    private final Action fVersionPlusAction;
    private final Action fVersionProAction;
}
