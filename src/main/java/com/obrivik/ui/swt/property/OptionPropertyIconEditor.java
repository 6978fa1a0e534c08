/*
 * Shows an option property's actions as toolbar items, either in a new flat, wrapping toolbar
 * under a parent or appended to a toolbar manager the caller already owns. Both constructors run
 * the inherited fill and then update the manager so the items appear at once. Focus queries and
 * focus requests go to the one toolbar control the manager holds.
 */
package com.obrivik.ui.swt.property;

import com.obrivik.i18n.I18n;
import com.obrivik.model.property.OptionPropertyInfo;

import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.ToolBar;

public class OptionPropertyIconEditor extends OptionPropertyActionEditor {

    private final ToolBarManager fToolBarManager;

    public OptionPropertyIconEditor(I18n i18n, Composite parent, OptionPropertyInfo propertyInfo) {
        super(i18n, propertyInfo);

        ToolBar toolBar = new ToolBar(parent, SWT.FLAT | SWT.RIGHT | SWT.WRAP);
        fToolBarManager = new ToolBarManager(toolBar);

        fill(fToolBarManager);
        // Forces the manager to build the toolbar items for everything fill just added.
        fToolBarManager.update(true);
    }

    public OptionPropertyIconEditor(I18n i18n, ToolBarManager toolBarManager, OptionPropertyInfo propertyInfo) {
        super(i18n, propertyInfo);

        fToolBarManager = toolBarManager;

        // Adds the separator only when the shared toolbar already has items, so the option actions
        // stay apart from them and an empty toolbar does not start with a separator.
        if (fToolBarManager.getSize() > 0) {
            fToolBarManager.add(new Separator());
        }
        fill(fToolBarManager);
        fToolBarManager.update(true);
    }

    @Override
    public boolean hasKeyboardFocus() {
        return fToolBarManager.getControl().isFocusControl();
    }

    @Override
    public boolean grabKeyboardFocus() {
        return fToolBarManager.getControl().setFocus();
    }

    public Control getControl() {
        return fToolBarManager.getControl();
    }

}
