/*
 * Shows an option property as a row of radio buttons, one per option, in option order. A button's
 * position in fButtons is the option index, so selecting a button writes that option's value into
 * the bound property, and adoptPropertyValue goes the other way by ticking the button for the
 * property's current value. setProperty only binds or clears fProperty. Buttons are either built
 * here under a labelled composite or supplied by the caller, who must give exactly one per option.
 */
package com.obrivik.ui.swt.property;

import com.obrivik.i18n.I18n;
import com.obrivik.model.property.OptionProperty;
import com.obrivik.model.property.OptionPropertyInfo;
import com.obrivik.model.property.Property;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

public class OptionPropertyRadioEditor extends SinglePropertyEditor<OptionProperty> {
    private final I18n fI18n;
    
    /**
     * Kept in option order: list index i is option index i, which both the listener and
     * adoptPropertyValue depend on.
     */
    private final List<Button> fButtons = new ArrayList<Button>();
    
    private final OptionPropertyInfo fPropertyInfo;
    
    // current property set
    private OptionProperty fProperty;

    private final SelectionAdapter fListener = new SelectionAdapter() {

        public void widgetSelected(SelectionEvent e) {
            // SWT radio buttons fire a selection event on the button being cleared as well as on
            // the one being set, so only the newly selected button is handled; events raised while
            // the editor itself is setting selections, or with no bound property, are ignored.
            if (fProperty == null || fAdoptingProperty || !((Button) e.widget).getSelection()) {
                return;
            }
            
            fChangingProperty = true;
            // Because the label is not in fButtons, a click on the third radio gives idx 2 and
            // writes option value 2.
            int idx = fButtons.indexOf(e.widget);
            fProperty.setValue(this, fPropertyInfo.getOptionValue(idx));
            fChangingProperty = false;
        }
    };

    private Composite fButtonGroup;
    
    private OptionPropertyRadioEditor(I18n i18n, OptionPropertyInfo propertyInfo) {
        super(propertyInfo.getID());
        
        fI18n = i18n;
        fPropertyInfo = propertyInfo;
    }
    
    public OptionPropertyRadioEditor(I18n i18n, Composite parent, OptionPropertyInfo propertyInfo) {
        this(i18n, propertyInfo);
        createButtons(parent, propertyInfo, fListener, fButtons);
    }
    
    /**
     * With caller-supplied buttons no group composite is created, so getControl returns null for
     * this editor.
     */
    public OptionPropertyRadioEditor(I18n i18n, OptionPropertyInfo propertyInfo, Button[] buttons) {
        this(i18n, propertyInfo);
        
        // For example, three options with two buttons throws here before any button is relabelled
        // or listened to.
        if (propertyInfo.countOptions() != buttons.length) {
            throw new IllegalArgumentException(
                    "The button count needs to match the option count");
        }
        for (int i = 0; i < buttons.length; i++) {
            Button b = buttons[i];
            fButtons.add(b);
            b.setText(propertyInfo.getLocalizedOptionName(i18n, i));
            b.addSelectionListener(fListener);
        }
    }

    protected void createButtons(Composite parent, OptionPropertyInfo propertyInfo,
            SelectionListener listener, List<Button> dest) {
        fButtonGroup = new Composite(parent, SWT.NONE);
        RowLayout rl = new RowLayout();
        rl.center = true;
        rl.marginLeft = 0;
        rl.marginRight = 0;
        rl.marginBottom = 0;
        rl.marginTop = 0;
        fButtonGroup.setLayout(rl);
            
        // The label goes into the composite but not into dest, so button indices stay equal to
        // option indices.
        Label l = new Label(fButtonGroup, SWT.NONE);
        l.setText(propertyInfo.getLocalizedName(fI18n) + ":"); //$NON-NLS-1$
        
        for (int i = 0; i < propertyInfo.countOptions(); i++) {
            Button b = new Button(fButtonGroup, SWT.RADIO);
            b.setText(propertyInfo.getLocalizedOptionName(fI18n, i));
            b.addSelectionListener(listener);
            dest.add(b);
        }
    }
    
    @Override
    protected void adoptPropertyValue() {      
        // -1 matches no button index, so with no bound property every button is cleared and
        // disabled.
        int selection = -1;
        boolean editorEnabled = false;
        if (fProperty != null) {
            // The index comes from the bound property's own info, not from fPropertyInfo; for a
            // value at index 1 of three options, button 1 is selected, buttons 0 and 2 are
            // cleared, and all are enabled.
            selection = ((OptionPropertyInfo) fProperty.getInfo()).getOptionIndex(fProperty.getValue());
            editorEnabled = true;
        }
        for (int i = 0; i < fButtons.size(); i++) {
            Button b = fButtons.get(i);
            b.setSelection(i == selection);
            b.setEnabled(editorEnabled);
        }
    }
    
    @Override
    public OptionProperty getProperty() {
        return fProperty;
    }

    @Override
    protected boolean setProperty(Property property) {
        // Rebinding the same instance keeps the current binding and reports success.
        if (property == fProperty) {
            return true;
        }
        // Cleared before the type check, so a property that is not an OptionProperty leaves the
        // editor unbound and returns false.
        fProperty = null;
        if (property == null) {
            return true;
        }
        if (!(property instanceof OptionProperty)) {
            return false;
        }
        fProperty = (OptionProperty) property;
        return true;
    }

    public boolean hasKeyboardFocus() {
        for (int i = 0; i < fButtons.size(); i++) {
            if (fButtons.get(i).isFocusControl()) {
                return true;
            }
        }
        return false;
    }

    public boolean grabKeyboardFocus() {
        if (fButtons.size() > 0) {
            // Focus goes to the first option's button; with no buttons the request fails.
            return fButtons.get(0).setFocus();
        }
        return false;
    }

    /**
     * adoptPropertyValue sets the enabled state again from whether a property is bound, overriding
     * what is set here.
     */
    public void setEnabled(boolean enabled) {
        for (Button b : fButtons) {
            b.setEnabled(enabled);
        }
    }

    public Control getControl() {
        return fButtonGroup;
    }
    
}
