package com.obrivik.ui.swt;
import com.obrivik.model.Plot;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptElement;
import com.obrivik.ui.swt.mainpanels.MainPanel;
import com.obrivik.ui.swt.mainpanels.MainPanelFactory;
import com.obrivik.ui.swt.mainpanels.MainPanelFactory.PanelID;
import com.obrivik.ui.swt.mainpanels.PanelView;
import com.obrivik.ui.swt.mainpanels.PanelViewContainer;
import com.obrivik.ui.swt.mainpanels.PanelViewListener;
import com.obrivik.ui.swt.mainpanels.outline.OutlinePanel;
import com.obrivik.ui.swt.mainpanels.viewbuttons.ViewButtonRow;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;

public class MainWindow extends DocumentWindow {

    private MainToolBarView fMainToolBarView;

    private ViewButtonRow fViewButtons;

    private List<WorkContext> fWorkContexts;

    private WorkContext fWorkContext;

    private PanelViewContainer fPanelContainer;

    /**
     * Ordered by panel (button) index. Child order in fPanelContainer is kept in step through
     * moveAbove/moveBelow.
     */
    private final List<PanelView> fPanelViews;

    private final PanelViewListener fPanelViewListener;

    private boolean fIgnorePanelClosed;

    private MainPanelFactory fPanelFactory;

    private MainPanel fActiveMainPanel;

    private final ScriptDocument fDocument;

    private MenuManager fViewMenuManager;

    private WorkContext.Listener fWorkContextListener;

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
        // TEXT buttons start with double the weight of other panels (66 instead of 33).
        int initWeight = 33;
        if (panelID == MainPanelFactory.PanelID.TEXT) {
            initWeight *= 2;
        }
        fWorkContext.addPanel(newIndex, panelID, initWeight, primaryPanel);
        // Open views at or after the insertion point move right by one so they keep pointing at
        // their own buttons.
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
        // Records whether the source button has an open view, so the copy is opened only in that
        // case and is made visible exactly when the source was.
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

    private void removePanelButton(int buttonIndex, boolean removePanel) {
        if (buttonIndex < 0 || buttonIndex >= fWorkContext.getPanelCount()) {
            return;
        }
        PanelView victim = null;
        // Views to the right are renumbered before the close and before the work context drops the
        // button, so their indexes already match the shortened button row.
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
                // The flag is raised only while the victim closes and is reset in finally, even if
                // close() throws.
                fIgnorePanelClosed = true;
                victim.close();
            } finally {
                fIgnorePanelClosed = false;
            }
        }
        fWorkContext.removePanel(buttonIndex);
        updateWorkContextViewButtons();
    }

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

    private void updateWorkContextViewButtons() {
        if (fViewButtons != null) {
            // Buttons are removed and re-added so the row reflects the current order. Nothing
            // happens before the button row exists.
            fWorkContext.removeButtons(fViewButtons);
            fWorkContext.addButtons(this, fViewButtons);
            updateContentsLayout();
            updateViewButtons();
        }
    }

    void setWorkContext(WorkContext workContext) {
        if (fWorkContext == workContext) {
            return;
        }
        // Only the first two work contexts can be switched to. Any later one shows a notice and
        // puts the combo back on the current context.
        if (fWorkContexts.indexOf(workContext) > 1) {
            MessageBox dia = new MessageBox(getShell(), SWT.ICON_INFORMATION
                    | SWT.OK);
            dia.setText(fI18n.format(Messages.MAIN_WINDOW_PLANNED_WORK_CONTEXT));
            dia.setMessage(fI18n.format(
                    Messages.MAIN_WINDOW_PLANNED_WORK_CONTEXT_MESSAGE).replaceAll(
                            "%WorkContext%", workContext.getName()).replaceAll(
                                    "%AppName%", "ObriVik"));
            dia.open();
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
            // The old context is detached and its open panels stored before fWorkContext is
            // replaced, so the stored state belongs to the context being left.
            storeOpenPanelsInWorkContext(fWorkContext);
        }
        this.fWorkContext = workContext;
        // While quitting, the new context is recorded but gets no buttons, listener or panel
        // views.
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
     * Rebuilds fPanelViews from the open panels of the work context, in button order. A view
     * already showing the same panel ID is reused, and a view is created only where none was.
     */
    private void adoptWorkContextPanelViews() {
        if (fPanelContainer == null || fWorkContext == null) {
            return;
        }
        List<PanelView> oldPanels = new ArrayList<PanelView>(fPanelViews);
        fPanelViews.clear();
        int viewIndex = 0;
        // keep an already open panel view if there is one to keep
        for (int i = 0; i < fWorkContext.getPanelCount(); ++i) {
            if (!fWorkContext.isPanelOpen(i)) {
                continue;
            }
            PanelID panelID = fWorkContext.getPanelID(i);
            for (PanelView oldPanel : oldPanels) {
                if (oldPanel.getMainPanel().getPanelID() == panelID) {
                    if (fPanelViews.size() > 0) {
                        oldPanel.moveBelow(
                                fPanelViews.get(fPanelViews.size() - 1));
                    } else {
                        oldPanel.moveBelow(null);
                    }
                    oldPanel.setPanelIndex(i);
                    fPanelViews.add(oldPanel);
                    // Removing during the for-each is safe only because of the break directly
                    // after it.
                    oldPanels.remove(oldPanel);
                    break;
                }
            }
            // The list grew only if an old view was reused for this button. Otherwise a new view
            // is created at the same position.
            if (fPanelViews.size() == viewIndex) {
                addPanelView(viewIndex, panelID,
                        fWorkContext.getPanelWeight(i), false, i);
            }
            ++viewIndex;
        }
        // and dispose the rest
        for (PanelView oldPanel : oldPanels) {
            // The listener is detached first so the view being disposed no longer reports to this
            // window.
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
        if (fPanelContainer == null || fWorkContext == null || oldIndex == newIndex) {
            return;
        }

        boolean haveMoved = false;
        PanelView movePanel = null;
        boolean animate = false;
        // Moving right: views with indexes in (oldIndex, newIndex] each move down one. For
        // example, moving 1 to 3 turns 2 and 3 into 1 and 2, and the moved view becomes 3.
        // insertAfter ends up as the last of them in list order.
        if (oldIndex < newIndex) {
            PanelView insertAfter = null;
            for (int i = 0; i < fPanelViews.size(); ++i) {
                PanelView panelView = fPanelViews.get(i);
                int panelViewIndex = panelView.getPanelIndex();
                if (panelViewIndex >= oldIndex && panelViewIndex <= newIndex) {
                    if (panelViewIndex == oldIndex) {
                        movePanel = panelView;
                        animate = fPanelContainer.isVisible(movePanel);
                        movePanel.setPanelIndex(newIndex);
                    } else if (panelViewIndex > oldIndex) {
                        panelView.setPanelIndex(panelViewIndex - 1);
                        insertAfter = panelView;
                    }
                }
            }
            // With no other open view in the range, only the index changes. The relative order of
            // the list and the container is already correct.
            if (movePanel != null && insertAfter != null) {
                movePanel.moveBelow(insertAfter);
                fPanelViews.remove(movePanel);
                // The position is looked up after the removal, because removing the moved view can
                // shift insertAfter left by one.
                fPanelViews.add(fPanelViews.indexOf(insertAfter) + 1, movePanel);
                haveMoved = true;
            }
        } else {
            PanelView insertBefore = null;
            // Walks backwards so that insertBefore ends up as the lowest-indexed view in
            // [newIndex, oldIndex), which is the slot the moved view must go in front of.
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

    /**
     * This is a position in fPanelViews, not a button index. Out-of-range positions give null.
     */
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

    public final PanelView addPanelView(int index, PanelID panelID, int initWeight,
            boolean primaryPanel, int buttonIndex) {
        PanelView panelView = new PanelView(fPanelContainer, SWT.NONE, this,
                fPanelFactory, buttonIndex, initWeight);
        // Appends when index equals the size. Otherwise the view is stacked in front of the one it
        // displaces, so the container order matches the list.
        if (fPanelViews.size() > index) {
            panelView.moveAbove(fPanelViews.get(index));
        }
        fPanelViews.add(index, panelView);
        // The listener is attached before the main panel is set, so events raised by setMainPanel
        // already reach this window.
        panelView.addPanelListener(fPanelViewListener);
        panelView.setMainPanel(panelID, primaryPanel);
        restorePanelViewSettings(panelView.getMainPanel());
        return panelView;
    }

    /**
     * Update the panels about a layout change.
     */
    private void updatePanelLayout() {
        // Nothing to update before the container exists or while quitting.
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
        if (fWorkContext == null) {
            return null;
        }
        // Any open view of this ID is accepted here, regardless of its button index.
        for (PanelView panelView : fPanelViews) {
            MainPanel mainPanel = panelView.getMainPanel();
            if (mainPanel != null && mainPanel.getPanelID() == panelID) {
                forcePanelVisible(panelView);
                return panelView;
            }
        }
        // A result equal to the panel count means there is no button for this ID. The button is
        // added and that index is then used to open it.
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

        for (PanelView panelView : fPanelViews) {
            MainPanel mainPanel = panelView.getMainPanel();
            if (mainPanel != null && mainPanel.getPanelID() == panelID
                    && panelView.getPanelIndex() == buttonIndex) {
                // When another view is maximized, this one takes over the maximized state instead
                // of being laid out beside it.
                if (fPanelContainer.getMaximizedControl() != null
                        && fPanelContainer.getMaximizedControl() != panelView) {
                    panelView.maximize();
                } else {
                    // A minimized view is restored and shown. A view that is already visible with
                    // activateOnly set is only activated.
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
        PanelView insertAfter = null;
        // infoIndex counts the views left of buttonIndex, which is the list position that keeps
        // fPanelViews in button order.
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

        // A view already sitting on this button but showing another panel type is switched to the
        // requested type, not duplicated.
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
        // The new view takes the weight the work context stores for this button.
        PanelView newPanelView = addPanelView(infoIndex, panelID,
                fWorkContext.getPanelWeight(buttonIndex), primaryPanel, buttonIndex);
        if (makeVisible) {
            forcePanelVisible(newPanelView);
        }
        updatePanelLayout();
        return newPanelView;
    }

    public final void forcePanelVisible(PanelView panelView) {
        // While any view is maximized, the view is maximized as well, since a normal show would
        // stay hidden behind it.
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
        // Walks from the end so that a view dropping out of the list during close() cannot shift
        // the views still to be visited.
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
        List plots = fDocument.getNonArchivePlots(true);
        // we will have the main outline at 0
        plots.add(0, fDocument);

        OutlinePanel startPoint = mainPanel;
        PanelView startPointView = startPoint.getPanelView();

        // lets try to find the first panel of this group
        int k;
        // Walks left over the run of OutlinePanel views that directly precede the given one, so
        // the document lands in the first outline of the run rather than in the one that asked.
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
            // The cast to Plot applies to every entry, including the document placed at position
            // 0, so the document itself must be a Plot. The list returned by getNonArchivePlots
            // must also accept the insert at 0.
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
                // A button is only added when the work context has no OUTLINE button at the next
                // position. Otherwise that existing button is opened.
                if (fWorkContext.getPanelID(buttonIdx) != PanelID.OUTLINE) {
                    addPanelButton(buttonIdx, PanelID.OUTLINE, true);
                }
                startPointView = openMainPanel(PanelID.OUTLINE, buttonIdx,
                        null, false, true, false);
                startPoint = (OutlinePanel) startPointView.getMainPanel();
            }
        }

        // Reopening the view that made the request shows and activates it again after the outlines
        // to its right were created or retargeted.
        PanelView lastPanelView = mainPanel.getPanelView();
        openMainPanel(PanelID.OUTLINE, lastPanelView.getPanelIndex(), lastPanelView,
                false, true, true);
    }

}
