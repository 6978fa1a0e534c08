/*
 * Binds one integer property to a Text, StyledText or Spinner, pushing user edits into the
 * property and writing property values back into the widget. Edits arrive through a modify
 * listener that depends on getUseUndo. When it is true, the listener records an undoable change
 * tagged by a significant-edit detector; otherwise it sets the value without undo.
 * adoptPropertyValue writes the other way, and refreshPropertyValue wraps it in fAdoptingProperty
 * so that the listener ignores the echo. Spinner values are scaled by ten to the spinner's digits,
 * and widget disposal unbinds the editor.
 */
package com.obrivik.ui.swt.property;

import com.obrivik.edit.SignificantEditDetector;
import com.obrivik.model.property.IntegerProperty;
import com.obrivik.model.property.Property;

import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

/**
 * Provides a property editor tool for integer properties using a {@link Text}, {@link StyledText}, or
 * {@link Spinner}.
 */
public class IntegerPropertyEditor extends SinglePropertyEditor<IntegerProperty> {
    /**
     * Fixed at construction to a Text, StyledText or Spinner; any other type makes the constructor
     * throw.
     */
    private final Control fControl;
    /**
     * Bound property, or null when unbound or after a property of another type was rejected.
     */
    private IntegerProperty fProperty;
    /**
     * Caller's requested enabled state; it takes effect only while a property is bound.
     */
    private boolean fEnabled = true;

    /**
     * Decides from each event's timestamp whether an undoable edit is significant.
     */
    private final SignificantEditDetector fSignificantEditDetector;

    /**
     * Private constructor shared by the public constructors.
     */
    private IntegerPropertyEditor(int propertyID, Control control) {
        super(propertyID);
        fControl = control;

        ModifyListener listener = new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent event) {
                // Ignores edits when no property is bound, and edits produced while
                // adoptPropertyValue fills the widget.
                if (fProperty == null || fAdoptingProperty) {
                    return;
                }
                fChangingProperty = true;
                // With undo on, the change is recorded and the detector judges its significance
                // from event.time; with undo off, setValueNoUndo sets the value without that
                // judgement.
                if (getUseUndo()) {
                    fProperty.setValue(this, getWidgetValue(),
                            fSignificantEditDetector
                                    .isSignificantEdit(event.time));
                }
                else {
                    fProperty.setValueNoUndo(this, getWidgetValue());
                }
                fChangingProperty = false;
            }
        };

        if (fControl instanceof Text) {
            ((Text) fControl).addModifyListener(listener);
        } else if (fControl instanceof StyledText) {
            ((StyledText) fControl).addModifyListener(listener);
        } else if (fControl instanceof Spinner) {
            ((Spinner) fControl).addModifyListener(listener);
        } else {
            // Public constructors only pass the three supported types, so this guards the private
            // constructor.
            throw new RuntimeException("Control type not supported");
        }

        /*
         * Take care: here we unset the property upon disposal of the widget because otherwise we will keep trying to
         * set the widget's text.
         */
        fControl.addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent event) {
                setPropertyContainer(null);
            }
        });

        fSignificantEditDetector = new SignificantEditDetector();

        // Fills the widget from the current binding, or blanks and disables it when there is none.
        adoptPropertyValue();
    }

    /**
     * Integer editor tool for the given {@link Text} control.
     */
    public IntegerPropertyEditor(Text control, int propertyID) {
        this(propertyID, control);
    }

    /**
     * Integer editor tool for the given {@link StyledText} control.
     */
    public IntegerPropertyEditor(StyledText control, int propertyID) {
        this(propertyID, control);
    }

    /**
     * Integer editor tool for the given {@link Spinner} control.
     */
    public IntegerPropertyEditor(Spinner control, int propertyID) {
        this(propertyID, control);
    }

    /**
     * Get the widget value as an integer.
     */
    public final int getWidgetValue() {
        try {
            if (fControl instanceof Text) {
                // Unparseable text such as "", "3.5" or "12a" ends in the catch and gives 0.
                return Integer.parseInt((((Text) fControl)).getText());
            } else if (fControl instanceof StyledText) {
                return Integer.parseInt((((StyledText) fControl)).getText());
            }
        } catch (Exception e) {
            return 0;
        }

        if (fControl instanceof Spinner) {
            // With digits set, the selection is divided and the result truncated to an int: with 2
            // digits, a selection of 1234 gives 12.
            int val = ((Spinner) fControl).getSelection();
            int digits = ((Spinner) fControl).getDigits();
            if (digits > 0) {
                val /= Math.pow(10, digits);
            }
            return val;
        }

        // Fallback for a control type the constructor never accepts.
        return 0;
    }

    /**
     * Return the control of this editor.
     */
    public Control getControl() {
        return fControl;
    }

    /**
     * Refresh the view so that it adopts the value of the property.
     */
    public void refreshPropertyValue() {
        // The flag is held only while the widget is written, so later user edits reach the
        // property again.
        fAdoptingProperty = true;
        adoptPropertyValue();
        fAdoptingProperty = false;
    }

    @Override
    protected void adoptPropertyValue() {
        // No write is attempted on a disposed widget; this method can still be called after
        // disposal, for example through refreshPropertyValue.
        if (fControl.isDisposed()) {
            return;
        }

        if (fProperty != null) {
            String value = Integer.toString(fProperty.getValue());

            if (fControl instanceof Text) {
                ((Text) fControl).setText(value);
            } else if (fControl instanceof StyledText) {
                ((StyledText) fControl).setText(value);
            } else if (fControl instanceof Spinner) {
                Spinner spinner = ((Spinner) fControl);
                int val = fProperty.getValue();
                int digits = spinner.getDigits();
                if (digits > 0) {
                    // Scales up to spinner units: 12 with 2 digits is selected as 1200.
                    val *= Math.pow(10, digits);
                }
                spinner.setSelection(val);
            }

            // Restores the caller's enabled state, which the unbound branch overrides.
            fControl.setEnabled(fEnabled);
        } else {
            if (fControl instanceof Text) {
                ((Text) fControl).setText("");
            } else if (fControl instanceof StyledText) {
                ((StyledText) fControl).setText("");
            } else if (fControl instanceof Spinner) {
                ((Spinner) fControl).setSelection(0);
            }
            // Unbound editors keep their widget disabled even when fEnabled is true.
            fControl.setEnabled(false);
        }
    }

    @Override
    public IntegerProperty getProperty() {
        return fProperty;
    }

    @Override
    protected boolean setProperty(Property property) {
        // The same property again is accepted without unbinding it.
        if (property == fProperty) {
            return true;
        }

        // Unbinding first means that a rejected property of the wrong type leaves no stale
        // binding.
        fProperty = null;

        if (property == null) {
            return true;
        } else if (!(property instanceof IntegerProperty)) {
            // Reports that the property is not an IntegerProperty.
            return false;
        }

        fProperty = (IntegerProperty) property;
        return true;
    }

    @Override
    public boolean hasKeyboardFocus() {
        return getControl().isFocusControl();
    }

    @Override
    public boolean grabKeyboardFocus() {
        return getControl().setFocus();
    }

    @Override
    public void setEnabled(boolean enabled) {
        fEnabled = enabled;
        // The widget is enabled only when the flag is set and a property is bound.
        getControl().setEnabled(fEnabled && fProperty != null);
    }
}
