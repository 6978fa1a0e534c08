/*
 * Declares shared static descriptors for a page footer's settings: whether it is shown, whether it
 * holds a page number or user content, the page number's alignment and its spacing. Option lists
 * are filled by static blocks placed right after each field. The IDs match the header's; only the
 * labels and the default alignment differ.
 */
package com.obrivik.model.textsettings;

import com.obrivik.model.PropertyIDs;
import com.obrivik.model.property.BooleanPropertyInfo;
import com.obrivik.model.property.LengthPropertyInfo;
import com.obrivik.model.property.OptionPropertyInfo;
import com.obrivik.text.style.TextAlignment;
import com.obrivik.util.Length;

public class FooterSettingsPropertyInfos
{
  public static final BooleanPropertyInfo kShowInfo = new BooleanPropertyInfo(PropertyIDs.PAGE_HEADER_FOOTER_SHOW, 
      com.obrivik.model.Messages.PROPERTY_FOOTER_SHOW, "", "true", "false", false, null);
  public static final OptionPropertyInfo kModePropertyInfo = new OptionPropertyInfo(PropertyIDs.PAGE_HEADER_FOOTER_MODE,
      com.obrivik.model.Messages.PROPERTY_HEADER_FOOTER_MODE, "", 1, OptionPropertyInfo.kDisplayAsRadioButtons); //$NON-NLS-1$
  static
  {
    // This block must stay below its field, since static initializers run in source order and the
    // field would still be null above it; the constructor's default of 1 picks the user option
    // added here.
    kModePropertyInfo.addOption(com.obrivik.model.Messages.PROPERTY_HEADER_FOOTER_MODE_PAGE_NUMBER, null, 0);
    kModePropertyInfo.addOption(com.obrivik.model.Messages.PROPERTY_FOOTER_MODE_USER, null, 1);
  }
  
  public static final OptionPropertyInfo kNumberAlignmentPropertyInfo = new OptionPropertyInfo(PropertyIDs.PAGE_HEADER_FOOTER_NUMBER_ALIGNMENT,
      com.obrivik.model.Messages.PROPERTY_HEADER_FOOTER_PAGE_NUMBER_ALIGNMENT, "", TextAlignment.CENTERED.ordinal(), OptionPropertyInfo.kDisplayAsIconButtons); //$NON-NLS-1$
  static
  {
    // Values are TextAlignment ordinals, so reordering that enum would change what each stored
    // value means.
    kNumberAlignmentPropertyInfo.addOption(com.obrivik.model.Messages.PROPERTY_LEFT, "format justify left", TextAlignment.LEFT.ordinal());
    kNumberAlignmentPropertyInfo.addOption(com.obrivik.model.Messages.PROPERTY_RIGHT, "format justify right", TextAlignment.RIGHT.ordinal());
    kNumberAlignmentPropertyInfo.addOption(com.obrivik.model.Messages.PROPERTY_CENTER, "format justify center", TextAlignment.CENTERED.ordinal());
  }
  
  public static final LengthPropertyInfo kSpacingPropertyInfo = new LengthPropertyInfo(PropertyIDs.PAGE_HEADER_FOOTER_SPACING,
          com.obrivik.model.Messages.PROPERTY_HEADER_FOOTER_SPACING, "", Length.ZERO, Length.ZERO, new Length("1188mm"), LengthPropertyInfo.kAllButPixelsUnits);

}
