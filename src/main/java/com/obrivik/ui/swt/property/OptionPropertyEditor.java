package com.obrivik.ui.swt.property;

import com.obrivik.i18n.I18n;
import com.obrivik.model.property.OptionProperty;
import com.obrivik.model.property.OptionPropertyInfo;
import com.obrivik.model.property.Property;
import com.obrivik.ui.swt.util.ComboAdapter;
import com.obrivik.ui.swt.util.ICombo;
import com.obrivik.ui.swt.util.MenuCombo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;

/**
 * A property editor that displays an option property in a combo box and writes back selection changes.
 */
public class OptionPropertyEditor extends SinglePropertyEditor<OptionProperty> {

  private final I18n fI18n;

  /** The control that the user uses to select or modify the property's value. */
  protected ICombo fCombo;

  /** The property that this editor allows viewing and modifying. */
  protected OptionProperty fProperty;

  /** Contains components to display in the UI. */
  protected final OptionPropertyInfo fPropertyInfo;

  /** When we remove the "no selection" entry, this flag indicates that an entry needs to be removed at <code>0</code>. */
  private boolean fHasUnselectedOption;

  /**
   * A listener that notices whenever the user changes the property's value, and relays it to the property.
   */
  private final SelectionListener fComboSelectionListener;

  /**
   * The localized text string to select an unset option within combo or menu combo.
   */
  private final String fNoSelectionString;
  
  /** Whether the editor has been enabled by its user. */
  private boolean fEnabled = true;
  
  /** Keeps a set of allowed options if restriction is wanted. May be null if all options being allowed. */
  private Set<Integer> fAllowedOptionValues;
  
  /** Maps each combo entry to its option index, -1 for the "no selection" entry. */
  private List<Integer> fActualOptions;
  
  /** Provides custom option names */
  private OptionPropertyOptionNameProvider fOptionNameProvider;

  /**
   * Initializes a new property editor which displays the property's value using <code>combo</code>, and which was
   * created using <code>propertyInfo</code>.
   * 
   * @param i18n
   *          is the interface to text resources
   * @param combo
   *          displays the selected option as a label
   * @param propertyInfo
   *          contains component specific information
   */
  public OptionPropertyEditor(I18n i18n, Combo combo, OptionPropertyInfo propertyInfo) {
    this(i18n, new ComboAdapter(combo), propertyInfo);
  }

  /**
   * Initializes a new property editor which displays the property's value using <code>combo</code>, and which was
   * created using <code>propertyInfo</code>.
   * 
   * @param i18n
   *          is the interface to text resources
   * @param combo
   *          displays the selected option as a label
   * @param propertyInfo
   *          contains component specific information
   */
  public OptionPropertyEditor(I18n i18n, ICombo combo, OptionPropertyInfo propertyInfo) {
    this(i18n, combo, propertyInfo, i18n.format(Messages.PROPERTY_EDITORS_SELECT));
  }

  /**
   * Initializes a new property editor which displays the property's value using <code>combo</code>, and which was
   * created using <code>propertyInfo</code>.
   * 
   * @param i18n
   *          is the interface to text resources
   * @param combo
   *          displays the selected option as a label
   * @param propertyInfo
   *          contains component specific information
   * @param noSelectionString
   *          the localized string for no-selection/select-none entry
   */
  public OptionPropertyEditor(I18n i18n, ICombo combo, OptionPropertyInfo propertyInfo, String noSelectionString) {

    super(propertyInfo.getID());

    fI18n = i18n;

    fPropertyInfo = propertyInfo;

    fNoSelectionString = noSelectionString;

    // Ignores selections made while adopting and during its own write. Combo positions go through
    // fActualOptions, because the no-selection entry and disallowed options make them differ from
    // option indexes.
    fComboSelectionListener = new SelectionAdapter() {

      @Override
      public void widgetSelected(SelectionEvent e) {

        if ((fProperty != null) && (!fAdoptingProperty) && (!fChangingProperty)) {

          int i = fCombo.getSelectionIndex();
          if (i < 0 || i >= fActualOptions.size())
              return;

          // The option index is read before the removal below shifts both lists.
          int cnt = fActualOptions.get(i);
          if (cnt < 0 && !fPropertyInfo.allowsUnsettingOption()) {
            adoptPropertyValue();
            return;
          }

          fChangingProperty = true;

          // After a selection, a property that cannot be unset loses the leading no-selection
          // entry. Combo and map are trimmed together so they stay aligned.
          if (fHasUnselectedOption && !fPropertyInfo.allowsUnsettingOption()) {

            // If the property cannot be unset and is set to a valid option, then remove the unselected entry.
            fCombo.remove(0);
            fActualOptions.remove(0);
            fHasUnselectedOption = false;
          }

          setPropertyValue(fPropertyInfo.getOptionValue(cnt));

          fChangingProperty = false;
        }
      }
    };

    // The listener must exist before setCombo, which registers it.
    setCombo(combo);
  }
  
  /**
   * Sets the allowed option definition values
   * @param options
   *          the allowed option values, or null to allow all options
   */
  public void setAllowedOptionValues(Collection<Integer> options) {
      // The collection is copied; null allows every option. The combo is rebuilt only while a
      // property is bound.
      if (options == null) {
          fAllowedOptionValues = null;
      } else {
          fAllowedOptionValues = new HashSet<>(options);
      }
      if (fProperty != null) {
          adoptPropertyValue();
      }
  }
  
  /**
   * Sets the optional option name provider.
   * @param provider
   *          provides the option names, or null to use the localized names
   */
  public void setOptionNameProvider(OptionPropertyOptionNameProvider provider) {
      fOptionNameProvider = provider;
      if (fProperty != null) {
          adoptPropertyValue();
      }
  }

  /**
   * Sets the combo that this class uses to display the option names and to record the selection changes.
   * 
   * @param c
   *          becomes the new combo
   */
  private void setCombo(ICombo c) {

    // Moves the listener from the old combo to the new one. The combo is filled before the
    // listener is attached.
    if (fCombo == c) {
      return;
    }

    if (fCombo != null) {
      fCombo.removeSelectionListener(fComboSelectionListener);
    }

    fCombo = c;
    if (fCombo == null) {
      return;
    }

    adoptPropertyValue();

    fCombo.addSelectionListener(fComboSelectionListener);
}

  /**
   * Writes <code>value</code> into the property.
   * 
   * @param value
   *          is value that has been set
   */
  protected void setPropertyValue(int value) {
    fProperty.setValue(this, value);
  }

  /**
   * Returns the localized name for the option with the given index.
   * 
   * @param index
   *          is the option index for which to return the corresponding localized name
   * @return the option name
   */
  protected String getOptionName(int index) {
    if (fOptionNameProvider != null) {
        return fOptionNameProvider.getOptionName(fI18n, fPropertyInfo, index);
    } else {
        return fPropertyInfo.getLocalizedOptionName(fI18n, index);
    }
  }

  /**
   * Updates {@link #fCombo} to match the current {@linkplain OptionProperty property}'s value.
   */
  @Override
  protected void adoptPropertyValue() {

    // Rebuilds the combo from scratch on every call.
    if (fCombo == null || fCombo.isDisposed()) {
      return;
    }

    // Find the index of the property's current value.
    int selectedOptionIndex = -1;
    if (fProperty != null) {
      selectedOptionIndex = fPropertyInfo.getOptionIndex(fProperty.getValue());
      // A current value outside the allowed set is shown as unset.
      if (!isAllowedOptionIndex(selectedOptionIndex)) {
          selectedOptionIndex = -1;
      }
    }

    // First remove all old options, adding a "no selection message"-entry if permitted.
    int comboOptionCount = fPropertyInfo.countOptions();
    // One extra slot for the no-selection entry.
    fActualOptions = new ArrayList<>(comboOptionCount + 1);
    int comboOptionIndex = -1;
    fCombo.removeAll();
    fHasUnselectedOption = false;
    
    // Add a "no selection" entry if the property is unset or may be unset. A menu combo that cannot unset the
    // property shows it as its no-selection text instead.
    if (selectedOptionIndex < 0 || fPropertyInfo.allowsUnsettingOption()) {
        // A menu combo whose property cannot be unset shows the no-selection string as its own
        // text, so no entry is added and comboOptionIndex stays -1.
        if (fCombo instanceof MenuCombo && !fPropertyInfo.allowsUnsettingOption()) {
            ((MenuCombo)fCombo).setNoSelectionText(fNoSelectionString);
      } else {
        // Always put the 'unselected' string to position 0.
        fCombo.add(fNoSelectionString);
        fActualOptions.add(-1);
        fHasUnselectedOption = true;

        // Select the 'unselected' entry unless a matching option is found below.
        comboOptionIndex = 0;
      }
    }

    // Add the allowed options, remembering the combo position of the current one.
    for(int cnt = 0; cnt < fPropertyInfo.countOptions(); cnt++) {

      // Only add allowed options
      if (isAllowedOptionIndex(cnt)) {
          // Example: options A, B, C with B disallowed, the option unsettable and C current. The
          // combo holds [no selection, A, C], fActualOptions is [-1, 0, 2], and position 2 is
          // selected.
          if (cnt == selectedOptionIndex) {
              comboOptionIndex = fCombo.getItemCount();
          }
          fCombo.add(getOptionName(cnt));
          fActualOptions.add(cnt);
      }
    }

    // Select the correct entry.
    // For a menu combo this may also be -1, which de-selects all options.
    if (fProperty != null) {

        // A plain combo is only given a real position; a menu combo also gets -1, which clears its
        // selection.
        if (comboOptionIndex >= 0 || fCombo instanceof MenuCombo) {
            fCombo.select(comboOptionIndex);
        }

      fCombo.setEnabled(fEnabled);

    } else {
      // Without a property the combo is cleared and disabled.
      fCombo.setText("");
      fCombo.setEnabled(false);
    }
  }

  @Override
    public OptionProperty getProperty() {
    return fProperty;
  }

  @Override
  protected boolean setProperty(Property property) {

    if (property == fProperty) {
      return true;
    }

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

  @Override
  public boolean hasKeyboardFocus() {
    return ((fCombo != null) && (!fCombo.isDisposed()) && fCombo.isFocusControl());
  }

  @Override
  public boolean grabKeyboardFocus() {
    return ((fCombo != null) && (!fCombo.isDisposed()) && fCombo.setFocus());
  }

  @Override
  public void setEnabled(boolean enabled) {
    fEnabled = enabled;

    // Without a property the combo stays disabled; fEnabled applies once one is bound.
    boolean controlsEnabled = (enabled && fProperty != null);

    fCombo.setEnabled(controlsEnabled);
  }

  public Control getControl() {
    return fCombo.getControl();
  }

  /**
   * Returns true if an option with the given index is one that's presented to the user.
   *
   * @param index
   *          is the option index to check
   * @return whether the option is allowed
   */
  private boolean isAllowedOptionIndex(int index) {
      // Compares option values, not indexes. A null set allows every option.
      return fAllowedOptionValues == null || fAllowedOptionValues.contains(fPropertyInfo.getOptionValue(index));
  }
}
