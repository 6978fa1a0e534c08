/*
 * Builds a toolbar drop-down for choosing a text color from a ColorSelectionModel. The toolbar
 * button is a ToolBarMenuManager whose main action is the inner ApplyColorAction. The constructor
 * fills the drop-down with the parent class's default, custom and no-color actions. updateActions
 * binds each of these to a TextEditor.ColorAction made by the subclass for a given editor, or
 * unbinds them all when given null. colorChanged then redraws the button icon according to the
 * embed mode.
 */
package com.obrivik.ui.swt.util;

import com.obrivik.i18n.I18n;
import com.obrivik.textengine.Color;
import com.obrivik.ui.swt.text.TextEditor;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.resource.ImageDescriptor;

public abstract class TextColorActionManager extends ColorSelectionModelMenu {
    public enum EmbedColorMode {
        NO_COLOR_EMBEDDING, SHOW_ACTION_COLOR, SHOW_CURRENT_COLOR
    }

    protected final ToolBarMenuManager fColorMenu;
    /**
     * Serves as the action of fColorMenu, so the button's label, id and style come from it.
     */
    private final ApplyColorAction fApplyColorAction;

    private final EmbedColorMode fEmbedColorMode;

    protected TextColorActionManager(final I18n i18n,
            final ColorSelectionModel colorModel,
            final String label,
            final String id,
            final Color initialColor,
            final EmbedColorMode embedColorMode) {
        super(i18n, colorModel, initialColor);
        // Must exist before fColorMenu is built, because the menu manager takes this action.
        fApplyColorAction = new ApplyColorAction(label, id);
        fColorMenu = new ToolBarMenuManager(fApplyColorAction);
        fEmbedColorMode = embedColorMode;
        fill(fColorMenu);
    }

    @Override
    public void dispose() {
        // Unbinds the proxied actions after the menu is gone, so no action keeps the editor.
        super.dispose();
        disposeMenu();
        updateActions(null);
    }

    /**
     * Disposes the color menu.
     */
    public void disposeMenu() {
        fColorMenu.dispose();
    }

    protected abstract TextEditor.ColorAction createColorAction(TextEditor textEditor,
            final Color color);

    public final void addActions(final ToolBarManager toolBarManager) {
        toolBarManager.add(fColorMenu);
    }

    public final void removeActions(final ToolBarManager toolBarManager) {
        // Works because the menu's id is the id given to the apply action.
        toolBarManager.remove(fColorMenu.getId());
    }

    public final String getId() {
        return fColorMenu.getId();
    }

    @Override
    public final void setEnabled(final boolean enable) {
        fColorMenu.setEnabled(enable);
    }

    /**
     * Sets the checked state from the model's selection index. The custom slot comes right after
     * the defaults: with 8 default colors, index 8 checks the custom action. The no-color action
     * is never checked here.
     */
    public void updateActions(final TextEditor textEditor) {
        if (textEditor == null) {

            // No text editor: simply clear states of actions
            for (int i = 0; i < fDefaultColorActions.length; i++) {
                fDefaultColorActions[i].setProxiedAction(null);
            }
            fCustomColorAction.setProxiedAction(null);
            fNoColorAction.setProxiedAction(null);

        } else {

            // Update colors of actions
            for (int i = 0; i < fDefaultColorActions.length; i++) {
                final TextEditor.ColorAction proxied = createColorAction(textEditor,
                        fColorModel.getColor(i));
                proxied.setText(fColorModel.getDefaultColorName(i));
                proxied.setChecked(fColorModel.getSelectionIndex() == i);
                fDefaultColorActions[i].setProxiedAction(proxied);
            }
            final TextEditor.ColorAction customColorProxiedAction = createColorAction(textEditor,
                    fColorModel.getCustomColor());
            customColorProxiedAction.setText(fCustomColorAction.getText());
            customColorProxiedAction
                    .setChecked(fColorModel.getSelectionIndex() == fColorModel.getDefaultColorCount());
            fCustomColorAction.setProxiedAction(customColorProxiedAction);
            final TextEditor.ColorAction noColorProxiedAction = createColorAction(textEditor,
                    fNoColor);
            noColorProxiedAction.setText(fNoColorAction.getText());
            fNoColorAction.setProxiedAction(noColorProxiedAction);
            // Refreshes the button icon for the newly bound colors.
            colorChanged();
        }
    }

    @Override
    protected Color runColorDialog(final IAction action) {
        TextEditor.ColorAction proxiedAction;
        // Actions that are not editor color actions yield no color.
        if (!(action instanceof TextEditor.ColorAction)) {
            return null;
        }
        proxiedAction = (TextEditor.ColorAction) action;
        // Lets the user pick a color in a dialog, applies it by running the action, and returns
        // the color the action now holds.
        proxiedAction.setColorByDialog();
        proxiedAction.run();
        final Color newColor = proxiedAction.getValue();
        return newColor;
    }

    @Override
    protected void setCustomColor(final IAction action,
            final Color color) {
        if (!(action instanceof TextEditor.ColorAction)) {
            return;
        }
        ((TextEditor.ColorAction) action).setValue(color);
    }

    @Override
    protected Color getColorForAction(IAction action) {
        if (action instanceof TextEditor.ColorAction) {
            return ((TextEditor.ColorAction) action).getValue();
        }
        return null;
    }

    /**
     * Default for SHOW_CURRENT_COLOR, which always reports the no-color value unless a subclass
     * overrides it.
     */
    protected Color getCurrentColor() {
        return fNoColor;
    }

    @Override
    public final void colorChanged() {
        // A null mode behaves like NO_COLOR_EMBEDDING.
        if (fEmbedColorMode == null) {
            return;
        }
        switch (fEmbedColorMode) {
        case SHOW_ACTION_COLOR:
            fApplyColorAction.updateColor(getActionColor());
            break;
        case SHOW_CURRENT_COLOR:
            fApplyColorAction.updateColor(getCurrentColor());
            break;
        case NO_COLOR_EMBEDDING:
        default:
            break;
        }
    }

    private class ApplyColorAction extends IconAction {

        public ApplyColorAction(final String label, final String id) {
            super(label, id, IAction.AS_PUSH_BUTTON);
        }

        @Override
        public void run() {
            // Run the checked default color action, if any
            for (Action action : fDefaultColorActions) {
                if (action.isChecked()) {
                    action.run();
                    return;
                }
            }
            // Otherwise run the custom color action when it is checked
            if (fCustomColorAction.isChecked() && fCustomColorAction.getProxiedAction() != null) {
                fCustomColorAction.getProxiedAction().run();
            }
        }

        void updateColor(final Color color) {
            // A null color falls back to fNoColor. If that is also null, the icon is left as it
            // is.
            Color descriptorColor = (color != null) ? color : fNoColor;
            if (descriptorColor == null) {
                return;
            }
            // The same generated icon serves as both the normal and the hover image.
            final ImageDescriptor imgDesc = ColorIconTools.generateIcon(getId(),
                    descriptorColor.getRed(),
                    descriptorColor.getGreen(),
                    descriptorColor.getBlue());
            setImageDescriptor(imgDesc);
            setHoverImageDescriptor(imgDesc);
        }
    }
}
