/*
 * Extends the base edit actions with character and location rename actions, a find entry that
 * picks a panel able to search, and a track/show changes menu. The three changes toggles write two
 * document properties. A property listener registered in the constructor resets their check marks
 * whenever either property changes, so the menu follows the document rather than the last click.
 * Find scans panel views outward from the active one and falls back to the document-wide replace
 * dialog when none can search. dispose must be called to detach the listener and the proxy.
 */
package com.obrivik.ui.swt;

import com.obrivik.edit.RenameCharacter;
import com.obrivik.edit.RenameLocation;
import com.obrivik.i18n.I18n;
import com.obrivik.model.PropertyIDs;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.ScriptElementFactory;
import com.obrivik.model.property.PropertyEvent;
import com.obrivik.model.property.PropertyListener;
import com.obrivik.ui.swt.changes.RevisionsMenuManager;
import com.obrivik.ui.swt.changes.ScriptDocumentRevisionsMenuManager;
import com.obrivik.ui.swt.dialogs.ReplaceCharacterNameDialog;
import com.obrivik.ui.swt.dialogs.SearchAndReplaceDialog;
import com.obrivik.ui.swt.icons.IconFactory;
import com.obrivik.ui.swt.mainpanels.MainPanel;
import com.obrivik.ui.swt.mainpanels.text.generators.TextGeneratorChangeManager;
import com.obrivik.ui.swt.util.BetterMenuManager;
import com.obrivik.ui.swt.util.IconAction;
import com.obrivik.ui.swt.util.ProxyAction;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ContributionManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

public class EditActionsWithRename extends EditActions {
    private final ScriptDocument        fDocument;
    private final MainWindow            fMainWindow;
    private final ProxyAction           fGeneralFindAction;
    private final Action                fRenameCharacterAction;
    private final Action                fRenameLocationAction;
    private final PropertyListener      fPropertyListener;
    private final Action                fTrackAndShowChangesAction;
    private final Action                fTrackChangesAction;
    private final Action                fShowChangesAction;
    private final RevisionsMenuManager  fRevisionsMenuManager;
    private final Action                fAcceptAllChangesAction;
    private final Action                fRejectAllChangesAction;

    public EditActionsWithRename(
            Display display, MainWindow mainWindow, ScriptDocument document) {
        super(document.getI18n(), display);

        fDocument = document;
        fMainWindow = mainWindow;

        // The proxy wraps the base class's find action under a different label and icon; dispose
        // clears the proxied target so the proxy no longer refers to it.
        fGeneralFindAction = new ProxyAction(fI18n.format(Messages.EDIT_GENERAL_FIND_REPLACE), "text normal");
        fGeneralFindAction.setProxiedAction(super.fFindAction);

        // Both rename actions start enabled only if the document already has characters or
        // locations; updateRenameActions must be called later to refresh that.
        fRenameCharacterAction = new RenameCharacterAction(fDocument);
        fRenameLocationAction = new RenameLocationAction(fDocument);

        fPropertyListener = new PropertyListener() {
            public void propertyAboutToChange(PropertyEvent event) {}

            // Only the two changes properties matter here; every other property change is ignored.
            public void propertyChanged(PropertyEvent event) {
                // 328: track changes, 329: show changes
                switch (event.getPropertyID()) {
                case PropertyIDs.TRACK_CHANGES:
                case PropertyIDs.SHOW_CHANGES:
                    adoptChangesActions();
                    break;
                }
            }
        };

        fDocument.addPropertyListener(fPropertyListener);

        // Each of the three toggles writes both properties so they behave as exclusive modes: this
        // one sets tracking and showing to the same checked state, so checking it gives
        // tracking=true, showing=true.
        fTrackAndShowChangesAction = new Action(com.obrivik.ui.swt.changes.Messages.CHANGES_TRACK_AND_SHOW_CHANGES) {
            public void run() {
                boolean showFlag = isChecked();
                fDocument.setValueNoUndo(this, PropertyIDs.TRACK_CHANGES, showFlag);
                fDocument.setValueNoUndo(this, PropertyIDs.SHOW_CHANGES, showFlag);
            }
        };

        // Sets tracking from the checked state and always clears showing, so checking it gives
        // tracking=true, showing=false.
        fTrackChangesAction = new Action(com.obrivik.ui.swt.changes.Messages.CHANGES_TRACK_CHANGES) {
            public void run() {
                boolean showFlag = isChecked();
                fDocument.setValueNoUndo(this, PropertyIDs.TRACK_CHANGES, showFlag);
                fDocument.setValueNoUndo(this, PropertyIDs.SHOW_CHANGES, false);
            }
        };

        // Mirror of the tracking toggle: always clears tracking and sets showing from the checked
        // state.
        fShowChangesAction = new Action(com.obrivik.ui.swt.changes.Messages.CHANGES_SHOW_CHANGES) {
            public void run() {
                boolean showFlag = isChecked();
                fDocument.setValueNoUndo(this, PropertyIDs.TRACK_CHANGES, false);
                fDocument.setValueNoUndo(this, PropertyIDs.SHOW_CHANGES, showFlag);
            }
        };

        fRevisionsMenuManager = new ScriptDocumentRevisionsMenuManager(fDocument);

        fAcceptAllChangesAction = TextGeneratorChangeManager.createAcceptAllChangesAction(fDocument);
        fRejectAllChangesAction = TextGeneratorChangeManager.createRejectAllChangesAction(fDocument);

        // Sets the initial check marks from the document's current values, since the listener only
        // reacts to later changes.
        adoptChangesActions();
    }

    /**
     * Detaches from the document and the base find action before the base class disposes; without
     * removing the listener the document would keep calling adoptChangesActions on this object.
     */
    public void dispose() {
        fGeneralFindAction.setProxiedAction(null);
        fDocument.removePropertyListener(fPropertyListener);
        fRevisionsMenuManager.dispose();
        super.dispose();
    }

    /**
     * Groups the general find and both rename actions in one submenu added to the given manager.
     */
    protected void fillFindActions(MenuManager findMenuManager) {
        BetterMenuManager manager = new BetterMenuManager(fI18n.format(Messages.EDIT_ACTIONS_FIND_MENU));
        manager.setImageDescriptor(IconFactory.getIcon("edit find"));

        manager.add(fGeneralFindAction);
        manager.add(fRenameCharacterAction);
        manager.add(fRenameLocationAction);

        findMenuManager.add(manager);
    }

    /**
     * Recomputes the same enablement the rename constructors apply once; callers must invoke it
     * whenever the character or location lists change, because nothing here listens for that.
     */
    public final void updateRenameActions() {
        fRenameCharacterAction.setEnabled(fDocument.getCharacters().size() > 0);
        fRenameLocationAction.setEnabled(fDocument.getLocations().size() > 0);
    }

    public final Action getRenameCharacterAction() {
        return fRenameCharacterAction;
    }

    public final Action getRenameLocationAction() {
        return fRenameLocationAction;
    }

    /**
     * When no panel can search, opens the replace dialog over the whole document with empty
     * strings and all options off; otherwise focuses the chosen panel, makes it visible and hands
     * it the FIND action with the clipboard.
     */
    protected void showFindInterface() {
        MainPanel mainPanel = findBestPanelForFind();
        if (mainPanel == null || mainPanel.isDisposed()) {
            runReplaceDialog(fDocument, "", "", false, false, false, false);
        }
        else {
            if (!mainPanel.getPanelView().isIndicatingKeyboardFocus()) {
                mainPanel.getPanelView().activateMainPanel();
            }

            fMainWindow.forcePanelVisible(mainPanel.getPanelView());
            mainPanel.performAction(MainPanel.ActionID.FIND, getClipboard());
        }
    }

    /**
     * Picks the nearest panel supporting find, scanning backward and forward from the active
     * panel's index, or from 0 when there is no live active panel. Backward distance is negative,
     * and a backward hit wins only if strictly nearer. Example: active index 3 with find-capable
     * panels at 1 and 6 gives distances -2 and 3, so panel 1 is returned; if the active panel
     * itself supports find, both distances are 0 and the forward branch returns it. Returns null
     * when neither scan finds one.
     */
    private MainPanel findBestPanelForFind() {
        int currentPanelIndex = 0;

        if (fActiveMainPanel != null && !fActiveMainPanel.isDisposed()) {
            currentPanelIndex = fMainWindow.getPanelViewIndex(fActiveMainPanel.getPanelView());
        }

        int panelCount = fMainWindow.getPanelViewCount();
        // The backward scan runs down to index 0 inclusive, and is skipped when there are no panels.
        int backwardDistance = panelCount == 0
                ? Integer.MAX_VALUE
                : getDistanceToNextPanelWithFindSupport(currentPanelIndex, -1, -1);
        int forwardDistance = getDistanceToNextPanelWithFindSupport(currentPanelIndex, 1, panelCount);

        if (Math.abs(backwardDistance) < forwardDistance
                && currentPanelIndex + backwardDistance >= 0
                && currentPanelIndex + backwardDistance < panelCount) {
            return fMainWindow.getPanelView(currentPanelIndex + backwardDistance).getMainPanel();
        }
        else if (forwardDistance != Integer.MAX_VALUE) {
            return fMainWindow.getPanelView(currentPanelIndex + forwardDistance).getMainPanel();
        }
        else {
            return null;
        }
    }

    /**
     * Walks from current in steps of direction until reaching limit, which is excluded. Returns
     * the signed offset of the first panel whose main panel exists and accepts FIND, or
     * Integer.MAX_VALUE as the not-found marker.
     */
    private int getDistanceToNextPanelWithFindSupport(
            int current, int direction, int limit) {
        for (int index = current; index != limit; index += direction) {
            MainPanel mainPanel = fMainWindow.getPanelView(index).getMainPanel();

            if (mainPanel != null && mainPanel.canPerformAction(MainPanel.ActionID.FIND, getClipboard())) {
                return index - current;
            }
        }

        return Integer.MAX_VALUE;
    }

    /**
     * Shared base for the rename actions, holding the document they edit.
     */
    static class RenameAction extends IconAction {
        protected final ScriptDocument  fDocument;

        protected RenameAction(
                ScriptDocument document, String title, String iconName) {
            super(title, iconName);
            fDocument = document;
        }

        /**
         * Display.getCurrent() is only non-null on the UI thread, so run must be invoked there.
         */
        protected Shell getShell() {
            return Display.getCurrent().getActiveShell();
        }
    }

    public static class RenameCharacterAction extends RenameAction {
        public RenameCharacterAction(ScriptDocument document) {
            super(document,
                    document.getI18n().format(Messages.MAIN_WINDOW_RENAME_CHARACTER_ITEM),
                    "people");
            setEnabled(fDocument.getCharacters().size() > 0);
        }

        /**
         * Opens the character rename dialog, checks the chosen names against the document's
         * characters, then applies mention replacement and the name change as one compound edit.
         */
        public void run() {
            RenameCharacter rename = new RenameCharacter(fDocument);
            I18n i18n = fDocument.getI18n();
            String[] buttons = new String[] {
                    i18n.format(Messages.CHARACTER_PANEL_REPLACE_EVERYWHERE),
                    i18n.format(Messages.GENERAL_CANCEL)
            };
            ReplaceCharacterNameDialog dialog = new ReplaceCharacterNameDialog(
                    getShell(), fDocument, "", "", buttons, rename, true);
            int result = dialog.open();

            // Results 1 and -1 end without changes; any other result proceeds.
            if (result != 1 && result != -1) {
                String oldName = dialog.getOldName();
                String newName = dialog.getNewName();

                if (newName == null || newName.length() == 0) {
                    return;
                }

                ScriptElement sameNameCharacter = null;
                ScriptElement sameNameOtherCaseCharacter = null;

                // Finds the character named exactly oldName and any character whose name equals
                // newName ignoring case; if several match, the last in the list is kept. Null and
                // empty names are skipped.
                for (ScriptElement character : fDocument.getCharacters()) {
                    String characterName = character.getName();

                    if (characterName != null && characterName.length() != 0) {
                        if (characterName.equals(oldName)) {
                            sameNameCharacter = character;
                        }

                        if (characterName.equalsIgnoreCase(newName)) {
                            sameNameOtherCaseCharacter = character;
                        }
                    }
                }

                if (sameNameCharacter == null) {
                    return;
                }

                // Renaming a character to its exact current name changes nothing, so it stops
                // here. A case-only change such as "bob" to "Bob" matches the same character in
                // both checks but passes because the names differ.
                if (sameNameCharacter == sameNameOtherCaseCharacter
                        && oldName.equals(newName)) {
                    return;
                }

                // Stops if newName, ignoring case, already belongs to a different character, so
                // the rename never produces two clashing names.
                if (sameNameOtherCaseCharacter != null
                        && sameNameOtherCaseCharacter != sameNameCharacter) {
                    return;
                }

                // The undo label substitutes both names into the translated template.
                String undoName = fDocument.getI18n().format(Messages.MAIN_WINDOW_RENAME_CHARACTER_EDIT).replace(
                        "%OldName%", oldName).replace(
                        "%NewName%", newName);

                // start/endCompoundEdit bracket all changes so one undo reverts mentions and name
                // together; the finally block closes the edit even if replacement throws.
                try {
                    fDocument.startCompoundEdit();

                    if (rename.foundAnyMention()) {
                        rename.replaceCharacterMentions(
                                oldName, newName, dialog.getReplacementPairs());
                    }

                    // The character is marked as user-created before its name is replaced.
                    sameNameCharacter.setValue(this, PropertyIDs.CREATED_BY_USER, true);
                    sameNameCharacter.setValue(this, PropertyIDs.NAME, newName);
                }
                finally {
                    fDocument.endCompoundEdit(undoName);
                }
            }
        }
    }

    public static class RenameLocationAction extends RenameAction {
        public RenameLocationAction(ScriptDocument document) {
            super(document, document.getI18n().format(Messages.EDIT_REPLACE_LOCATION), "location setting");
            setEnabled(fDocument.getLocations().size() > 0);
        }

        /**
         * Opens the shared replace dialog limited to whole words and locations, case-insensitive.
         */
        public void run() {
            runReplaceDialog(fDocument, "", "", true, false, false, true);
        }
    }

    /**
     * Shows the search-and-replace dialog with the given initial values and replaces across the
     * document as a single undoable edit. A cancelled dialog (result 1 or -1) ends without
     * editing. So does a collision reported by the rename helper for the dialog's final settings,
     * after an error box is shown.
     */
    public static void runReplaceDialog(
            ScriptDocument document, String findString, String replaceString,
            boolean wholeWordsOnly, boolean caseSensitive, boolean inAllScenes,
            boolean inLocationsOnly) {
        I18n i18n = document.getI18n();
        RenameLocation rename = new RenameLocation(document);
        String[] buttons = new String[] {
                i18n.format(Messages.CHARACTER_PANEL_REPLACE_EVERYWHERE),
                i18n.format(Messages.GENERAL_CANCEL)
        };
        SearchAndReplaceDialog dialog = new SearchAndReplaceDialog(
                Display.getCurrent().getActiveShell(), document, findString,
                replaceString, buttons, rename, wholeWordsOnly, caseSensitive, inLocationsOnly, true);
        int result = dialog.open();

        if (result == 1 || result == -1) {
            return;
        }

        String oldName = dialog.getOldName();
        String newName = dialog.getNewName();

        if (rename.namesCollide(oldName, newName,
                dialog.getWholeWords(), dialog.getSceneHeadingsOnly(), dialog.modeForSearchParams())) {
            MessageBox box = new MessageBox(Display.getCurrent().getActiveShell(), SWT.ICON_ERROR | SWT.OK);
            box.setText(i18n.format(Messages.EDIT_ACTIONS_REPLACE_NOT_POSSIBLE_TITLE));
            box.setMessage(i18n.format(Messages.EDIT_ACTIONS_REPLACE_NOT_POSSIBLE_TEXT));
            box.open();
            return;
        }

        // The undo label template depends on whether the replacement targets locations only; its
        // placeholders then receive both strings and the document scope text.
        String undoName;

        if (inLocationsOnly) {
            undoName = i18n.format(Messages.EDIT_REPLACE_LOCATION_EDIT);
        } else {
            undoName = i18n.format(Messages.TEXTS_REPLACE_ALL_EDIT);
        }

        undoName = undoName.replace(
                "%searchString%", oldName).replace(
                "%replaceString%", newName).replace(
                "%scope%", i18n.format(Messages.TEXTS_REPLACE_SCOPE_DOCUMENT));

        try {
            document.startCompoundEdit();

            // Replacement runs only when the helper found a mention; the compound edit is still
            // opened and closed either way.
            if (rename.foundAnyMention()) {
                rename.replaceString(
                        oldName, newName,
                        dialog.getWholeWords(), dialog.getSceneHeadingsOnly(), dialog.modeForSearchParams());
            }
        }
        finally {
            document.endCompoundEdit(undoName);
        }
    }

    /**
     * Fills the changes menu with the three mode toggles, the revisions submenu, then accept-all
     * and reject-all, each group divided by a separator.
     */
    protected void fillChangesMenu(ContributionManager contributionManager) {
        contributionManager.add(fTrackAndShowChangesAction);
        contributionManager.add(fTrackChangesAction);
        contributionManager.add(fShowChangesAction);
        contributionManager.add(new Separator());
        contributionManager.add(fRevisionsMenuManager);
        contributionManager.add(new Separator());
        contributionManager.add(fAcceptAllChangesAction);
        contributionManager.add(fRejectAllChangesAction);
    }

    /**
     * Maps the two properties onto the three toggles so at most one is checked. Both true checks
     * the combined toggle, exactly one true checks its single toggle, and both false leaves all
     * three unchecked.
     */
    private void adoptChangesActions() {
        boolean isTracking = fDocument.getValue(ScriptElementFactory.kTrackChangesInfo);
        boolean isShowing = fDocument.getValue(ScriptElementFactory.kShowChangesInfo);

        fTrackAndShowChangesAction.setChecked(isTracking && isShowing);
        fTrackChangesAction.setChecked(isTracking && !isShowing);
        fShowChangesAction.setChecked(isShowing && !isTracking);
    }
}
