/*
 * Keeps a LengthProperty and a Text, StyledText or Spinner in sync, with an optional MenuCombo
 * picking the unit. User edits arrive through modify and selection listeners and go to
 * applyPropertyValue, which builds a Length from getWidgetValue and writes it to the property.
 * Property values go the other way through adoptPropertyValue, which fills the control and calls
 * adoptUnit to select the unit and rescale a spinner. The flags fAdoptingProperty,
 * fChangingProperty and fSelectingUnit stop each direction from feeding back into the other.
 * Disposing the control clears the property container.
 */
package com.obrivik.ui.swt.property;

import com.obrivik.edit.SignificantEditDetector;
import com.obrivik.model.property.LengthProperty;
import com.obrivik.model.property.LengthPropertyInfo;
import com.obrivik.model.property.Property;
import com.obrivik.ui.swt.util.MenuCombo;
import com.obrivik.util.Length;

import java.util.EnumSet;
import java.util.Iterator;

import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

/**
 * A generic property editor for a single property containing a length, i.e. a float and a unit. This
 * works with Text, StyledText and Spinner elements, and optionally with a menu combo that selects the unit.
 */
public class LengthPropertyEditor extends SinglePropertyEditor<LengthProperty> {

  /**
   * Only Text, StyledText or Spinner are accepted; any other type makes the constructor throw.
   */
  private final Control fControl;
  /**
   * May be null; the unit then comes from the bound property, or millimetres if there is none.
   */
  private final MenuCombo fUnitCombo;

    /**
     * Null means no property is bound, and the controls are then disabled and cleared.
     */
    private LengthProperty fProperty;
  private final SignificantEditDetector fSignificantEditDetector;

  /**
   * The enabled state the user requested; the widgets are enabled only when this is true and a
   * property is bound.
   */
  private boolean fEnabled = true;

  private LengthPropertyEditor(LengthPropertyInfo propertyInfo, Control control, MenuCombo unitCombo) {

    super(propertyInfo.getID());

    fControl = control;
    fUnitCombo = unitCombo;

    // The combo must hold its unit entries before adoptPropertyValue tries to select one.
    adoptAllowedUnits(propertyInfo);

    ModifyListener modifyListener = new ModifyListener() {

      @Override
      public void modifyText(ModifyEvent e) {
        applyPropertyValue(e.time);
      }
    };

    if (control instanceof Text) {
        ((Text) control).addModifyListener(modifyListener);
    } else if (control instanceof StyledText) {
        ((StyledText) control).addModifyListener(modifyListener);
    } else if (control instanceof Spinner) {
        ((Spinner) control).addModifyListener(modifyListener);
    } else {
      throw new RuntimeException("Control type not supported");
    }

    if (fUnitCombo != null) {
        fUnitCombo.addSelectionListener(new SelectionAdapter() {

        @Override
        public void widgetSelected(SelectionEvent e) {
          // Ignores selections made by adoptUnit itself, so only a user's unit choice is written
          // back.
          if (fSelectingUnit) {
            return;
          }
          // Reconfigures spinner digits and range for the chosen unit before the value is written
          // with that unit; millimetres is the fallback when nothing is selected.
          adoptUnit(getUnit(Length.Unit.MM), fUnitCombo.getEnabled());
          applyPropertyValue(e.time);
        }
      });
    }

    fControl.addDisposeListener(new DisposeListener() {

      @Override
      public void widgetDisposed(DisposeEvent e) {
        // Detaches the editor when its widget goes away.
        setPropertyContainer(null);
      }
    });

    // Judges from event times whether an edit counts as significant.
    fSignificantEditDetector = new SignificantEditDetector();

    // fProperty is still null here, so this disables and clears the controls until a property is
    // set.
    adoptPropertyValue();
  }

  public LengthPropertyEditor(Text control, MenuCombo unitCombo, LengthPropertyInfo propertyInfo) {
    this(propertyInfo, control, unitCombo);
  }

  public LengthPropertyEditor(StyledText control, MenuCombo unitCombo, LengthPropertyInfo propertyInfo) {
    this(propertyInfo, control, unitCombo);
  }

  public LengthPropertyEditor(Spinner spinner, MenuCombo unitCombo, LengthPropertyInfo propertyInfo) {
    this(propertyInfo, spinner, unitCombo);
  }

  /**
   * Text controls are parsed as floats; a spinner's integer selection is divided by 10^digits, so
   * 125 with 2 digits gives 1.25. Unparsable or empty text makes any exception fall back to 0.
   */
  public final Length getWidgetValue() {

    float value = 0;
    Length.Unit unit = Length.Unit.MM;

    try {
        if (fUnitCombo != null) {
            unit = getUnit(unit);
        } else if (fProperty != null) {
            unit = fProperty.getValue().getUnit();
        }

      if (fControl instanceof Text) {
          value = Float.parseFloat(((Text) fControl).getText());
      } else if (fControl instanceof StyledText) {
          value = Float.parseFloat(((StyledText) fControl).getText());
      } else if (fControl instanceof Spinner) {
          value = ((Spinner) fControl).getSelection();
          int digits = ((Spinner) fControl).getDigits();
          if (digits > 0) {
              value = (float) (value / Math.pow(10.0, digits));
          }
      }

    } catch (Exception e) {
      value = 0;
    }

    return new Length(value, unit);
  }

/**
 * A "%" entry maps to FONT_SIZE_RELATIVE; otherwise the first enum unit whose symbol ends the
 * entry wins, so enum order decides when one symbol is a suffix of another. With no selection or
 * no match, the argument is returned.
 */
private Length.Unit getUnit(Length.Unit unit) {
    int index = fUnitCombo.getSelectionIndex();
    if (index >= 0) {
        String symbol = fUnitCombo.getItem(index);
        if ("%".equals(symbol)) {
            unit = Length.Unit.FONT_SIZE_RELATIVE;
        } else {
            for (Length.Unit aUnit : EnumSet.allOf(Length.Unit.class)) {
                if (symbol.endsWith(aUnit.getSymbol())) {
                    unit = aUnit;
                    break;
                }
            }
        }
    }
    return unit;
}

/**
   * Writes the current widget's contents into the {@linkplain LengthProperty property}, marking the edit as
   * "significant" if it is classified as such.
   * 
   * @param eventTime
   *          the time of the user event that led to the value change.
   */
  private void applyPropertyValue(long eventTime) {

    // Nothing is written while no property is bound or the controls are being filled from the
    // property.
    if (fProperty == null || fAdoptingProperty) {
      return;
    }

    // Marks that the property is being changed by this editor for the duration of the write.
    fChangingProperty = true;

    fProperty.setValue(this, getWidgetValue(), fSignificantEditDetector.isSignificantEdit(eventTime));
    
    fChangingProperty = false;
  }

  public Control getControl() {
    return fControl;
  }

  public Control getUnitCombo() {
    return fUnitCombo;
  }

  /**
   * The flag keeps the modify events fired by setText from writing the value straight back to the
   * property.
   */
  public void refreshPropertyValue() {
    fAdoptingProperty = true;
    adoptPropertyValue();
    fAdoptingProperty = false;
  }

  /**
   * Updates the controls to match the current {@linkplain LengthProperty property}'s value,
   * and disables them if there is no property.
   */
  @Override
  protected void adoptPropertyValue() {

    // A disposed widget cannot be updated, so nothing is done.
    if (fControl.isDisposed()) {
      return;
    }

    if (fProperty != null) {
      float value = fProperty.getValue().getValue();
      String valueText = Float.toString(value);

      if (fControl instanceof Text) {
          ((Text) fControl).setText(valueText);
      } else if (fControl instanceof StyledText) {
          ((StyledText) fControl).setText(valueText);
      } else if (fControl instanceof Spinner) {
          Spinner spinner = (Spinner) fControl;
          int digits = spinner.getDigits();
          if (digits > 0) {
              // Scales to the spinner's integer form, so 1.25 with 2 digits becomes 125; the int
              // cast truncates.
              value = (float) (value * Math.pow(10.0, digits));
          }
          spinner.setSelection((int)value);
      }
      fControl.setEnabled(fEnabled);

      // For a spinner, adoptUnit calls setValues with a selection recomputed from the property,
      // replacing the one just set.
      adoptUnit(fProperty.getValue().getUnit(), fEnabled);

    } else {
      if (fControl instanceof Text) {
          Text text = (Text) fControl;
          text.setEnabled(false);
          text.setText("");
      } else if (fControl instanceof StyledText) {
          StyledText text = (StyledText) fControl;
          text.setEnabled(false);
          text.setText("");
      } else if (fControl instanceof Spinner) {
          Spinner spinner = (Spinner) fControl;
          spinner.setEnabled(false);
          spinner.setSelection(0);
      }

      // Without a property, the unit combo shows Length.ZERO's unit and is disabled.
      adoptUnit(Length.ZERO.getUnit(), false);
    }
  }

  /**
   * Units come from the info; with no info, all units except PIXEL are used. FONT_SIZE_RELATIVE is
   * listed as "%", every other unit by its symbol.
   */
  private void adoptAllowedUnits(LengthPropertyInfo propertyInfo) {
    if (fUnitCombo == null || fUnitCombo.isDisposed()) {
      return;
    }

    EnumSet<Length.Unit> allowed;
    if (propertyInfo != null) {
      allowed = propertyInfo.getAllowedUnits();
    } else {
      allowed = EnumSet.allOf(Length.Unit.class);
      allowed.remove(Length.Unit.PIXEL);
    }

    for (Length.Unit unit : allowed) {
        String symbol = unit.getSymbol();
        if (unit == Length.Unit.FONT_SIZE_RELATIVE) {
            fUnitCombo.add("%");
        } else {
            fUnitCombo.add(symbol);
        }
    }
  }

  /**
   * True only while adoptUnit changes the combo selection programmatically.
   */
  private boolean fSelectingUnit = false;

  /**
   * Selects the first combo entry that is "%" for FONT_SIZE_RELATIVE or ends with the unit's
   * symbol. Afterwards symbol holds the matched entry, the last entry if none matched, or the
   * unit's own symbol when there is no combo. That symbol sets the spinner's decimal digits.
   */
  private void adoptUnit(Length.Unit unit, boolean enabled) {

    String symbol = null;
    if (fUnitCombo != null && !fUnitCombo.isDisposed()) {
      try {
        fSelectingUnit = true;
        for (int idx = 0; idx < fUnitCombo.getItemCount(); idx++) {
            symbol = fUnitCombo.getItem(idx);
            if ("%".equals(symbol) && (unit == Length.Unit.FONT_SIZE_RELATIVE)) {
              fUnitCombo.select(idx);
              break;
            } else if (symbol.endsWith(unit.getSymbol())) {
            fUnitCombo.select(idx);
            break;
            }
        }
      } finally {
        fSelectingUnit = false;
      }
      fUnitCombo.setEnabled(enabled);
    } else {
      symbol = unit.getSymbol();
    }
            
      if (fControl instanceof Spinner) {  
      Spinner spinner = (Spinner) fControl;

      int digits = 1;
          // mm, % and px use whole numbers, in uses two decimals, and every other symbol uses one.
          if ("mm".equals(symbol) || "%".equals(symbol) || "px".equals(symbol)) {
              digits = 0;
          } else if ("in".equals(symbol)) {
              digits = 2;
          }

      int selection = spinner.getSelection();
      int minimum = 0;
      // Used when no property is bound: a range of 0 to 10000 in displayed units.
      int maximum = 10000;
      boolean multiply = true;

      if (fProperty != null) {
        Length length = fProperty.getValue();
        Length min = fProperty.getMinValue();
        Length max = fProperty.getMaxValue();
        minimum = (int)min.getValue();
        maximum = (int)max.getValue();
        if (unit.isCompatibleWith(length.getUnit())) {
          // The value is converted to the base unit, divided by the target unit's factor and
          // scaled by 10^digits; a resulting 2.5 with 2 digits becomes 250. Bounds are converted
          // the same way.
          selection = (int)Math.round((length.convertToBaseUnit().getValue() / unit.getBaseUnitConversionFactor() * Math.pow(10.0, digits)));
          minimum = (int)Math.round((min.convertToBaseUnit().getValue() / unit.getBaseUnitConversionFactor() * Math.pow(10.0, digits)));
          maximum = (int)Math.round((max.convertToBaseUnit().getValue() / unit.getBaseUnitConversionFactor() * Math.pow(10.0, digits)));
          multiply = false;
        }
      }
      // For incompatible units or no property, the raw bounds are only scaled, so a maximum of
      // 10000 with 1 digit becomes 100000.
      if (multiply) {
          minimum = (int)(minimum * Math.pow(10.0, digits));
          maximum = (int)(maximum * Math.pow(10.0, digits));
      }
      // The page increment is ten displayed units, for example 1000 raw steps with 2 digits.
      spinner.setValues(selection,  minimum, maximum, digits, 1, (int)(10 * Math.pow(10.0, digits)));
    }
  }

  @Override
    public LengthProperty getProperty() {
    return fProperty;
  }

  @Override
  protected boolean setProperty(Property property) {

    // Rebinding the same property is a no-op. Otherwise the old one is dropped first, so a
    // rejected non-length property leaves the editor unbound and returns false.
    if (property == fProperty) {
      return true;
    }

    fProperty = null;

    if (property == null) {
      return true;
    }

    if (!(property instanceof LengthProperty)) {
      return false;
    }

    fProperty = (LengthProperty) property;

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

    // The controls are enabled only when the user has enabled the editor and a property is bound.
    boolean controlsEnabled = (enabled && fProperty != null);

    if (fControl != null && !fControl.isDisposed()) {
      fControl.setEnabled(controlsEnabled);
    }

    if (fUnitCombo != null && !fUnitCombo.isDisposed()) {
      fUnitCombo.setEnabled(controlsEnabled);
    }
  }
}
