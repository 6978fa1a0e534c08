package com.obrivik.ui.swt.property;

import com.obrivik.i18n.I18n;
import com.obrivik.model.property.OptionProperty;
import com.obrivik.model.property.OptionPropertyInfo;
import com.obrivik.model.property.Property;
import com.obrivik.ui.swt.util.IconAction;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ContributionManager;
import org.eclipse.jface.action.IAction;

/**
 * This property editor displays a {@linkplain OptionProperty} as series of checked toolbar actions, one for each
 * option.
 */
public class OptionPropertyActionEditor extends SinglePropertyEditor<OptionProperty>
implements PropertyContribution {

  private final I18n fI18n;
  private final List<Action> fActions = new ArrayList<>();
  protected OptionProperty fProperty;
  private boolean fEnabled = true;

  /**
   * Creates a new option property editor.
   * 
   * @param i18n
   *          is the interface to text resources
   * @param propertyInfo
   *          contains components to display in the UI
   */
  public OptionPropertyActionEditor(I18n i18n, OptionPropertyInfo propertyInfo) {

    // One action per option, so an action's position in fActions equals its option index, which
    // actionInvoked relies on. The editor ends up with no property bound, so all actions start
    // unchecked and disabled.
    super(propertyInfo.getID());
    fI18n = i18n;

    int style;
    if (propertyInfo.allowsUnsettingOption()) {
      // The option may be unset, so every action can be unchecked on its own.
      style = IAction.AS_CHECK_BOX;
    } else {
      // The option cannot be unset, so the actions behave like radio buttons.
      style = IAction.AS_RADIO_BUTTON;
    }

    // Create one toggle button for each option.
    for (int cnt = 0; cnt < propertyInfo.countOptions(); cnt++) {
      String localizedOptionName = propertyInfo.getLocalizedOptionName(fI18n, cnt);
      String iconFileName = propertyInfo.getOptionIconName(cnt);
      // Ids are "option" plus the index, e.g. "option2".
      String actionId = "option" + cnt;

      Action action;
      // An IconAction is used only for a non-empty icon name and takes the id itself; a plain
      // Action needs its id set afterwards.
      if (iconFileName != null && iconFileName.length() > 0) {
        action = new IconAction(localizedOptionName, actionId, iconFileName, style) {

          @Override
          public void run() {
            actionInvoked(this);
          }
        };
      } else {
        action = new Action(localizedOptionName, style) {

          @Override
          public void run() {
            actionInvoked(this);
          }
        };

        action.setId(actionId);
      }

      action.setToolTipText(getToolTipForOption(cnt, localizedOptionName, propertyInfo));
      fActions.add(action);
    }

    adoptPropertyValue();
  }

  /**
   * Takes an action that the user has clicked and applies the corresponding option value to the property.
   * 
   * @param action
   *          is the invoked action
   */
  private void actionInvoked(Action action) {

    // Ignores clicks while unbound and while the editor is itself checking actions to match the
    // property.
    if (fProperty == null || fAdoptingProperty) {
      return;
    }

    OptionPropertyInfo propertyInfo = (OptionPropertyInfo) fProperty.getInfo();
    int optionIndex;

    // An unchecked action only carries a value when the option may be unset; then index -1 stands
    // for no option.
    if (!action.isChecked()) {
      if (!propertyInfo.allowsUnsettingOption()) {
        // The property cannot be deactivated, but the action is not checked, so ignore this call.
        return;
      } else {
        optionIndex = -1;
      }
    } else {
      // The action is checked, so its index is the selected option.
      optionIndex = fActions.indexOf(action);
    }

    // Change the property, if broadcasting its value changed returns false, revert to the current value.
    int optionValue = propertyInfo.getOptionValue(optionIndex);
    // The change is made on a clone, so fProperty stays untouched if setValue refuses it; the
    // actions are then reset to the property's actual value.
    OptionProperty clone = fProperty.clone();
    clone.setValue(action, optionValue);

    if (!setValue(fProperty, clone)) {
      adoptPropertyValue();
    }
  }

  /**
   * Assembles the tooltip string that is shown as the mouse hovers over an option's icon. This may e.g. include custom
   * information assembled from the <code>propertyInfo</code>, or the localized name of the <code>option</code>.
   * 
   * @param optionIndex
   *          is the index of the option for which to get a tooltip string
   * @param name
   *          is the localized name of the <code>option</code>
   * @param propertyInfo
   *          is the property's info bean
   * @return the tooltip text
   */
  protected String getToolTipForOption(int optionIndex, String name, OptionPropertyInfo propertyInfo) {
    return name + "\n\n" + propertyInfo.getLocalizedDescription(fI18n);
  }

  @Override
  public final void fill(ContributionManager contributionManager) {

    for (Action action : fActions) {
      contributionManager.add(action);

    }
  }

  @Override
  public final boolean hasEditor(PropertyEditor editor) {
    return editor == this;
  }

  @Override
  public final void addEditors(List<PropertyEditor> editors) {
    editors.add(this);
  }

  /**
   * Updates the checked actions to match the current {@linkplain OptionProperty property}'s value, and also disables
   * the actions if there is no property value.
   */
  @Override
  protected void adoptPropertyValue() {

    int currentOption = -1;
    boolean enabled = false;
    if (fProperty != null) {
      OptionPropertyInfo propertyInfo = (OptionPropertyInfo) fProperty.getInfo();
      currentOption = propertyInfo.getOptionIndex(fProperty.getValue());
      enabled = fEnabled;
    }

    // A current option of -1 leaves every action unchecked.
    for (int cnt = fActions.size() - 1; cnt >= 0; cnt--) {
      fActions.get(cnt).setChecked(cnt == currentOption);
      fActions.get(cnt).setEnabled(enabled);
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
    // Toolbar actions take no keyboard focus, so these never report or grab it.
    return false;
  }

  @Override
  public boolean grabKeyboardFocus() {
    return false;
  }

  @Override
  public void setEnabled(boolean enabled) {
    fEnabled = enabled;

    boolean actionsEnabled = (enabled && fProperty != null);

    for (Action action : fActions) {
      action.setEnabled(actionsEnabled);
    }
  }
}
