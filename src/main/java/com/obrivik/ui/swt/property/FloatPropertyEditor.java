/*
 * Binds one float property to a Text, StyledText or Spinner so that edits flow both ways. User
 * edits reach the property through a modify listener that reads getWidgetValue. adoptPropertyValue
 * writes the property's value back into the widget, and the fAdoptingProperty flag set around that
 * write keeps the listener from echoing it. Spinners hold scaled integers, so values are
 * multiplied or divided by ten to the spinner's digits each time they cross. Disposing the widget
 * drops the binding through setPropertyContainer(null).
 */
package com.obrivik.ui.swt.property;

import com.obrivik.edit.SignificantEditDetector;
import com.obrivik.model.property.FloatProperty;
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
 * Provides a property editor tool for float properties using a {@link Text}, {@link StyledText}, or {@link Spinner}.
 * 
 * NOTE: this currently assumes 1 decimal place of precision.
 */
public class FloatPropertyEditor extends SinglePropertyEditor<FloatProperty> {
    /**
     * Always one of the three supported widget types; the constructor throws for any other.
     */
    private final Control fControl;
    /**
     * Null while unbound, or after a property of another type was rejected; set only by
     * setProperty.
     */
    private FloatProperty fProperty;
    /**
     * Enabled state requested by callers, applied to the widget only while a property is bound.
     */
    private boolean fEnabled = true;

    /**
     * Tells, from each modify event's time, whether an edit counts as significant when passed to
     * setValue.
     */
    private final SignificantEditDetector fSignificantEditDetector;

    /**
     * Private constructor shared by the public constructors.
     */
    private FloatPropertyEditor(int propertyID, Control control) {
        super(propertyID);
        fControl = control;

        ModifyListener listener = new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent event) {
                // Skips edits when nothing is bound, and edits caused by adoptPropertyValue
                // writing the widget, so a refresh does not feed the same value back into the
                // property.
                if (fProperty == null || fAdoptingProperty) {
                    return;
                }
                // fChangingProperty stays set only for the duration of the setValue call.
                fChangingProperty = true;
                fProperty.setValue(this, getWidgetValue(),
                        fSignificantEditDetector.isSignificantEdit(event.time));
                fChangingProperty = false;
            }
        };

        if (fControl instanceof Text) {
            ((Text) fControl).addModifyListener(listener);
        } else if (fControl instanceof StyledText) {
            ((StyledText) fControl).addModifyListener(listener);
        } else if (fControl instanceof Spinner) {
            ((Spinner) fControl).addModifyListener(listener);

            // With one digit the spinner stores tenths: the range becomes 0 to 1000 internal
            // units, shown as 0.0 to 100.0, with steps of 5 (0.5) and page steps of 100 (10.0).
            int minInt = 0;
            int maxInt = 100;
            int digits = 1;

            ((Spinner) fControl).setValues(0,
                    (int) (minInt * Math.pow(10, digits)),
                    (int) (maxInt * Math.pow(10, digits)),
                    digits,
                    (int) (0.5 * Math.pow(10, digits)),
                    (int) (10 * Math.pow(10, digits)));
        } else {
            // Only reachable through the private constructor, since each public constructor passes
            // one of the three supported types.
            throw new RuntimeException("Control type not supported");
        }

        /*
         * Take care: here we unset the property upon disposal of the widget
         * because otherwise we will keep trying to set the widget's text.
         */
        fControl.addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent event) {
                setPropertyContainer(null);
            }
        });

        fSignificantEditDetector = new SignificantEditDetector();

        // Brings the widget in line with the current binding; when unbound it is blanked and
        // disabled.
        adoptPropertyValue();
    }

    /**
     * Float editor tool for the given {@link Text} control.
     */
    public FloatPropertyEditor(Text control, int propertyID) {
        this(propertyID, control);
    }

    /**
     * Float editor tool for the given {@link StyledText} control.
     */
    public FloatPropertyEditor(StyledText control, int propertyID) {
        this(propertyID, control);
    }

    /**
     * Float editor tool for the given {@link Spinner} control.
     */
    public FloatPropertyEditor(Spinner control, int propertyID) {
        this(propertyID, control);
    }

    /**
     * Get the widget value as an number
     */
    public final float getWidgetValue() {
        // Text that does not parse, such as an empty field or "abc", yields 0.0 instead of an
        // exception.
        try {
            if (fControl instanceof Text) {
                return Float.parseFloat((((Text) fControl)).getText());
            } else if (fControl instanceof StyledText) {
                return Float.parseFloat((((StyledText) fControl)).getText());
            }
        } catch (Exception e) {
            return 0.0f;
        }

        if (fControl instanceof Spinner) {
            // The spinner selection is a scaled integer: with 1 digit, a selection of 25 is
            // returned as 2.5.
            float val = ((Spinner) fControl).getSelection();
            int digits = ((Spinner) fControl).getDigits();
            if (digits > 0) {
                val /= Math.pow(10, digits);
            }
            return val;
        }

        // Not reached for any control the constructor accepts.
        return 0.0f;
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
        // Raising the flag for the duration of the write stops the modify listener from sending
        // the adopted value back to the property.
        fAdoptingProperty = true;
        adoptPropertyValue();
        fAdoptingProperty = false;
    }

    @Override
    protected void adoptPropertyValue() {
        // Writing to a disposed SWT widget is an error, so nothing is done once the control is
        // gone.
        if (fControl.isDisposed()) {
            return;
        }

        if (fProperty != null) {
            String value = Float.toString(fProperty.getValue());

            if (fControl instanceof Text) {
                ((Text) fControl).setText(value);
            } else if (fControl instanceof StyledText) {
                ((StyledText) fControl).setText(value);
            } else if (fControl instanceof Spinner) {
                Spinner spinner = ((Spinner) fControl);
                float val = fProperty.getValue();
                int digits = spinner.getDigits();
                if (digits > 0) {
                    // Scales to spinner units, so 2.5 with 1 digit becomes 25; the int cast below
                    // drops any finer fraction, so 2.57 also becomes 25.
                    val *= Math.pow(10, digits);
                }
                spinner.setSelection((int) val);
            }

            // Reapplies the caller's enabled flag, since the unbound branch forces the widget off.
            fControl.setEnabled(fEnabled);
        } else {
            if (fControl instanceof Text) {
                ((Text) fControl).setText("");
            } else if (fControl instanceof StyledText) {
                ((StyledText) fControl).setText("");
            } else if (fControl instanceof Spinner) {
                ((Spinner) fControl).setSelection(0);
            }
            // An unbound widget is disabled regardless of fEnabled; setEnabled and the bound
            // branch turn it back on.
            fControl.setEnabled(false);
        }
    }

    @Override
    public FloatProperty getProperty() {
        return fProperty;
    }

    @Override
    protected boolean setProperty(Property property) {
        // Rebinding the same property is a no-op that keeps it bound.
        if (property == fProperty) {
            return true;
        }

        // Cleared first so that a rejected property leaves the editor unbound rather than still on
        // the old one.
        fProperty = null;

        if (property == null) {
            return true;
        } else if (!(property instanceof FloatProperty)) {
            // False reports the type mismatch, and the editor stays unbound.
            return false;
        }

        fProperty = (FloatProperty) property;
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
        // Keeps the widget off while no property is bound, whatever the flag says.
        getControl().setEnabled(fEnabled && fProperty != null);
    }
}
