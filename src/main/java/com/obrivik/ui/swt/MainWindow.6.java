package com.obrivik.ui.swt;
import com.obrivik.edit.GlobalSelectionProvider;
import com.obrivik.model.ScriptDocument;
import com.obrivik.ui.swt.dialogs.ArchiveModeInfoDialog;
import com.obrivik.ui.swt.dialogs.PlotModeInfoDialog;
import com.obrivik.ui.swt.mainpanels.MainPanel;
import com.obrivik.ui.swt.mainpanels.MainPanelFactory;
import com.obrivik.ui.swt.mainpanels.MainPanelWithFullscreenSupport;
import com.obrivik.ui.swt.mainpanels.PanelView;
import com.obrivik.ui.swt.mainpanels.PanelViewContainer;
import com.obrivik.ui.swt.mainpanels.util.ElementManagementActions;
import com.obrivik.ui.swt.util.BetterMenuManager;
import com.obrivik.ui.swt.util.BetterRowLayout;
import com.obrivik.ui.swt.util.ContributionManagerUtils;
import java.util.List;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TrimArea;

/**
 * Document window that arranges MainPanel views in a panel container and builds the View menu, the
 * global tool bar items and the gear menu of the active panel.
 */
public class MainWindow extends DocumentWindow {

    //### variables

    private Composite fContents;

    /**
     * Area on the top of the window.
     */
    private Composite fTopArea;

    /**
     * Maps panel indexes to panel IDs.
     */
    private WorkContext fWorkContext;

    /**
     * Container for the visible panels.
     */
    private PanelViewContainer fPanelContainer;

    /**
     * All open PanelView instances, including those that are currently not visible.
     */
    private final List<PanelView> fPanelViews;

    private MainPanelFactory fPanelFactory;

    private MainPanel fActiveMainPanel;

    private List<SetMaxVisiblePanelCountAction> fMaxVisiblePanelActions;

    private final ScriptDocument fDocument;

    /**
     * Edit actions that apply to the whole window.
     */
    private final EditActionsWithRename fEditActions;

    private final GlobalSelectionProvider fSelectionProvider;

    private final ElementManagementActions fElementActions;

    private final ReportsMenuManager fReportsMenuManager;

    private MenuManager fImportMenuManager;
    private MenuManager fExtrasMenuManager;
    private MenuManager fGenerateTextsMenuManager;

    /**
     * Additional menu manager of the currently active tab.
     */
    private BetterMenuManager fGearMenuManager;

    //### Actions

    private Action fDuplicatePanelAction;
    private Action fFullscreenAction;

    // global actions whose tool bar icons can be shown or hidden:

    private final Action fNewAction;
    private final Action fOpenAction;
    private final Action fSaveAsAction;
    private final Action fSaveAction;
    private final Action fPrintAction;
    private final Action fExportPDFAction;
    private final Action fSettingsAction;
    private final Action fToggleViewButtonsAction;

    //### class SetMaxVisiblePanelCountAction

    private class SetMaxVisiblePanelCountAction extends Action {

        final int fCount;

        SetMaxVisiblePanelCountAction(int count) {
            // A count of 0 stands for the automatic limit and gets a text label, while any other
            // count is shown as its number.
            super(count > 0 ? Integer.toString(count) : fI18n.format(Messages.MAIN_WINDOW_MAX_VISIBLE_PANELS_AUTOMATIC), AS_CHECK_BOX);
            fCount = count;
        }

        @Override
        public void run() {
            // Acts only on the click that checks the item. It then unchecks every other item in
            // fMaxVisiblePanelActions, so the list must hold exactly the actions of the current
            // menu.
            if (isChecked()) {
                fPanelContainer.setMaxVisiblePanelCount(fCount);
                for (Action action : fMaxVisiblePanelActions) {
                    action.setChecked(action == this);
                }
            }
        }

    }

    //### class ToggleIconAction

    private class ToggleIconAction extends Action {

        private final Action[] fActions;

        public ToggleIconAction(String text, Action action, boolean defaultChecked) {
            this(text, new Action[] {action}, defaultChecked);
        }

        public ToggleIconAction(String text, Action[] actions, boolean defaultChecked) {
            super(text, AS_CHECK_BOX);
            fActions = actions;

            // The first action's ID is the settings key for the whole group, so actions passed
            // together are always shown or hidden together.
            String id = actions[0].getId();
            if ((id == null) || (id.length() == 0)) {
                throw new IllegalArgumentException("The action needs an ID");
            }

            // Writing the value straight back stores the default on first use, so later reads no
            // longer depend on defaultChecked.
            boolean isChecked = fSettings.getBoolean(id, defaultChecked);
            fSettings.putBoolean(id, isChecked);
            setChecked(isChecked);
        }

        @Override
        public void run() {
            // Applies the current check state to every action of the group.
            OptionalActionsToolBarManager toolBarManager = fMainToolBarView.getFileToolBarManager();
            for (Action action : fActions) {
                toolBarManager.setActionVisible(action, isChecked());
            }
        }

    }

    //### fillViewMenuManager()

    private void fillViewMenuManager(MenuManager manager) {
        // Without a manager there is nothing to fill.
        if (manager == null) {
            return;
        }

        // The menu is rebuilt from scratch on each call, so nothing is added twice.
        manager.removeAll();

        if (fWorkContext != null) {
            MenuManager removePanelMenu = new MenuManager(fI18n.format(Messages.MAIN_WINDOW_REMOVE_PANEL_BUTTON));
            for (int panelIndex = 0; panelIndex < fWorkContext.getPanelCount(); panelIndex++) {
                // display panel for each ID used in the work context
                // once. multiple use of the same panel in different tabs
                // is possible but not currently supported in views menu
                final MainPanelFactory.PanelID id = fWorkContext.getPanelID(panelIndex);
                // Panels the factory hides get neither a toggle entry nor a remove entry.
                if (!fPanelFactory.isVisible(id)) {
                    continue;
                }
                PanelView panelToClose = null;
                // Only the first view with this index decides the check state. Later views with
                // the same index are ignored.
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

                // These final copies let the anonymous actions below capture the loop values.
                final int finalPanelIndex = panelIndex;
                String text = fPanelFactory.getPanelNameForID(id);
                final PanelView toClose = panelToClose;

                Action action = new Action(text, AS_CHECK_BOX) {

                    @Override
                    public void run() {
                        // The view is captured when the menu is built. If it has been disposed
                        // since then, choosing the item opens the panel again instead of closing
                        // it.
                        if ((toClose == null) || toClose.isDisposed()) {
                            openMainPanel(id, finalPanelIndex, null, true, true, true);
                        }
                        else {
                            toClose.close();
                        }
                    }
                };
                // Checked means a live, non-minimized view is visible in the container.
                action.setChecked(panelToClose != null);
                action.setEnabled(fPanelFactory.isEnabled(id));
                manager.add(action);

                Action removeAction = new Action(
                        text,
                        AS_PUSH_BUTTON) {
                    @Override

                    public void run() {
                        removePanelButton(finalPanelIndex);
                    }
                };
                removePanelMenu.add(removeAction);
            }

            manager.add(new Separator());

            // This action and fFullscreenAction are recreated on every rebuild. They exist only
            // after a fill with a non-null work context, which updatepPanelActions relies on.
            fDuplicatePanelAction = new Action(
                    fI18n.format(Messages.MAIN_WINDOW_DUPLICATE_ACTIVE_PANEL),
                    AS_PUSH_BUTTON) {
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
                    AS_PUSH_BUTTON) {
                            @Override
                            public void run() {
                                if ((fActiveMainPanel == null) || fActiveMainPanel.isDisposed()) {
                                    return;
                                }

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

            final MenuManager maxVisibleMenu = new MenuManager(fI18n.format(Messages.MAIN_WINDOW_MAX_VISIBLE_PANELS));

            // Falls back to 0, the automatic entry, when there is no usable container.
            int currentMaxVisiblePanelCount = 0;
            if ((fPanelContainer != null) && !fPanelContainer.isDisposed()) {
                currentMaxVisiblePanelCount = fPanelContainer.getMaxVisiblePanelCount();
            }
            // This yields the entries 0 (automatic), then 2 through 8. The value 9 itself is
            // excluded.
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
                // If the container's current limit is not among 0 or 2..8, no entry is checked.
                action.setChecked(count == currentMaxVisiblePanelCount);
            }

            manager.add(maxVisibleMenu);

            manager.add(new Separator());

            String text = fI18n.format(Messages.MAIN_WINDOW_ADD_PANEL_BUTTON);
            MenuManager addPanelMenu = new MenuManager(text);
            // fWorkContext is non-null on this branch.
            fWorkContext.fillAddPanelMenuManager(addPanelMenu);
            manager.add(addPanelMenu);

            manager.add(removePanelMenu);
        }

        //### "Global ToolBar" menu

        MenuManager globalToolBarMenu = new MenuManager(fI18n.format(Messages.MAIN_WINDOW_GLOBAL_TOOL_BAR));
        manager.add(new Separator());

        // Each rebuild creates new toggle actions, which read their state from the settings again.
        // Only the Save icon is shown by default.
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

        // The connected window shares this window's selection provider, while the independent one
        // below does not get it.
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

        // The preferences entry is added to this menu on every platform except macOS.
        if (!ObriVik.runsOnMacOSX()) {
            manager.add(ObriVik.sPreferencesAction);
        }
    }

    private void updateImportMenu() {
        // The menu is rebuilt from scratch, and update(true) forces the visible menu to refresh.
        fImportMenuManager.removeAll();
        fillImportMenuManager(fImportMenuManager, fI18n, fDocument);
        fImportMenuManager.update(true);
    }

    /**
     * Both the Extras menu and the Generate Texts menu are refilled from the reports menu manager.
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
        boolean visible = true;
        // Panel actions are disabled when there is no active panel or it has been disposed.
        if ((fActiveMainPanel == null) || fActiveMainPanel.isDisposed()) {
            visible = false;
        }

        fDuplicatePanelAction.setEnabled(visible);
        // Fullscreen stays disabled for panels without fullscreen support, matching the instanceof
        // check in its run().
        fFullscreenAction.setEnabled(visible && (fActiveMainPanel instanceof MainPanelWithFullscreenSupport));
    }

    private int addFileActions(OptionalActionsToolBarManager toolbarManager, int insertTo,
            boolean updateToolItems) {

        // The named separator marks the group. Its presence means the file actions were already
        // inserted, so repeated calls add nothing.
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
        // Runs even when nothing was inserted, so icon visibility always follows the stored
        // settings.
        toolbarManager.initFromSettings();

        // The index after the last inserted item. For example, insertTo 3 with 14 new items
        // returns 17, and with nothing inserted it returns insertTo unchanged.
        return insertTo;
    }

    //### Info

    private void showPlotModeInfo(String settingsKey) {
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
        // Notifications from panels other than the active one are ignored.
        if (panel != fActiveMainPanel) {
            return;
        }

        if (menuManager == null) {
            fGearMenuManager.removeAll();
        }
        else {
            // Contributions are cloned into the window's own gear menu, and this is done only for
            // the active panel.
            ContributionManagerUtils.cloneContributions(menuManager, fGearMenuManager);
        }
        // The menu takes the panel's name even when it has no items.
        fGearMenuManager.setMenuText(fPanelFactory.getPanelNameForID(panel.getPanelID()));
        // The parent is updated so the menu bar shows the new text and contents.
        fGearMenuManager.getParent().update(true);
    }

    //### createTopArea

    private void createTopArea() {
        // createTrimArea may return null, which is handled below.
        fTopArea = TrimArea.createTrimArea(getShell());

        int horizontalSpacing = 0;
        int spacing = 5;
        if (fTopArea == null ) {
            // no trim area available: use a composite in the contents
            fTopArea = new Composite(fContents, SWT.NONE);
            // In the fallback the area fills the width but does not grab vertical space in the
            // contents.
            fTopArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

            horizontalSpacing = 5;
            spacing = 3;
        }

        // The trim area uses zero margins and spacing 5, while the fallback uses 5 and 3.
        BetterRowLayout layout = new BetterRowLayout(horizontalSpacing, horizontalSpacing);
        layout.allRowsSameHeight = true;
        layout.spacing = spacing;
        fTopArea.setLayout(layout);
    }

}
