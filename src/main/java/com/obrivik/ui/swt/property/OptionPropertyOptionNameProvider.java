/*
 * Supplies the display name for the option at a given index of an option property.
 */
package com.obrivik.ui.swt.property;

import com.obrivik.i18n.I18n;
import com.obrivik.model.property.OptionPropertyInfo;

public interface OptionPropertyOptionNameProvider {
    
    String getOptionName(I18n i18n, OptionPropertyInfo propertyInfo, int optionIndex);

}
