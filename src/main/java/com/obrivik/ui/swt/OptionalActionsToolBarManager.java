package com.obrivik.ui.swt;

import com.obrivik.ui.swt.settings.Settings;
import com.obrivik.ui.swt.util.WidgetFactory;

import org.apache.log4j.Logger;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.ToolBar;

/**
 * ToolBarManager that shows certain actions only if they are enabled on demand.
 */
public class OptionalActionsToolBarManager extends ToolBarManager {

    /**
     * Receives the visibility of each item with an ID, keyed by that ID.
     */
    private final Settings fSettings;

    private static final Logger sLogger = Logger.getLogger(
        OptionalActionsToolBarManager.class);

    /**
     * Create an OptionalActionsToolBarManager.
     * @param toolBar ToolBar from which everything is controlled.
     * @param settings place to put settings.
     */
    OptionalActionsToolBarManager(ToolBar toolBar, Settings settings) {
        super(toolBar);
        fSettings = settings;
    }

    /**
     * Show or hide a specific action.
     * @param action Action whose visibility is changed
     * @param visible defines if the action shall be visible (true) or invisible (false)
     */
    public void setActionVisible(Action action, boolean visible) {
        if (action == null) {
            return;
        }
        String actionId = action.getId();
        if (actionId == null) {
            sLogger.warn("Action does not have ID: " + action);
            return;
        }
        // Visibility changes made through an Action are always written to the settings.
        setActionVisible(actionId, visible, true);
    }

    /**
     * Show or hide a specific action.
     * @param actionId Action's ID that's visibility is changed
     * @param visible defines if the action shall be visible (true) or invisible (false)
     * @param saveToSettings Pass true to save the setting to the settings file, false otherwise
     */
    public void setActionVisible(String actionId, boolean visible, boolean saveToSettings) {
        if (actionId == null) {
            return;
        }
        IContributionItem item = find(actionId);
        if (item == null) {
            sLogger.warn("Did not find ContributionItem for action '".concat(actionId).concat("'."));
            return;
        }

        setItemVisible(item, visible, saveToSettings);
    }

    private void setItemVisible(IContributionItem item, boolean visible, boolean saveToSettings) {
        // Nothing happens when the visibility is unchanged, so no setting is written and no
        // relayout is scheduled.
        if (item.isVisible() != visible) {
            item.setVisible(visible);

            // Loading from settings skips both the write and the scheduled update;
            // initFromSettings refreshes the tool bar once after its loop.
            if (saveToSettings) {
                fSettings.putBoolean(item.getId(), visible);
                scheduleUpdate();
            }
        }
    }

    /**
     * Initialize every action's visibility from the value in the settings file.
     * Default is to set the action to be invisible.
     */
    public void initFromSettings() {
        for (IContributionItem item : getItems()) {
            String actionId = item.getId();
            if (actionId != null) {
                // Items without a stored value start hidden. Items without an ID are left as they
                // are.
                setItemVisible(item, fSettings.getBoolean(actionId, false), false);
            }
        }

        updateControlVisibility();
    }

    private boolean fUpdateScheduled;

    private void scheduleUpdate() {
        if (fUpdateScheduled) {
            return;
        }
        // The flag merges several visibility changes into one deferred update, which runs later on
        // the UI thread.
        fUpdateScheduled = true;

        // defer update so all actions can be handled
        getControl().getDisplay().asyncExec(new Runnable() {

            @Override
            public void run() {
                // updateControlVisibility clears the flag, so a direct call made before this
                // runnable runs turns it into a no-op.
                if (fUpdateScheduled) {
                    updateControlVisibility();
                }
            }
        });
    }

    private void updateControlVisibility() {
        // Cleared before the dispose check, so a disposed tool bar cannot leave the flag set and
        // block later scheduling.
        fUpdateScheduled = false;
        
        ToolBar toolBar = this.getControl();
        if (toolBar == null || toolBar.isDisposed()) {
            return;
        }

        update(true);

        // hide tool bar control if no actions are visible
        boolean hasVisibles = false;
        for (IContributionItem item : getItems()) {
            // Separators do not count. A tool bar whose only visible items are separators is
            // hidden.
            if (!item.isSeparator() && item.isVisible()) {
                hasVisibles = true;
                break;
            }
        }
        setToolBarVisible(toolBar, hasVisibles);
    }

    /**
     * Control visibility and layout information for tool bar.
     *
     * @param toolBar tool bar to show or hide
     * @param visible <code>true</code> to show tool bar, <code>false</code> to hide tool bar
     */
    protected void setToolBarVisible(ToolBar toolBar, boolean visible) {
        // Returning early avoids a relayout of the parent when nothing changes.
        if (toolBar.getVisible() == visible) {
            return;
        }

        WidgetFactory.setControlVisible(toolBar, visible, visible);

        // let the parent re-layout the changed tool bar
        toolBar.getParent().changed(new Control[] {toolBar});
    }
}
