/*
 * Declares shared static descriptors for a page header's settings, namely visibility, page number
 * or user content, number alignment and spacing, using the same property IDs as the footer. Each
 * option descriptor gets its choices from the static block right below it. Apart from the labels,
 * the difference from the footer is that the page number defaults to right alignment rather than
 * centered.
 */
package com.obrivik.model.textsettings;

import com.obrivik.model.PropertyIDs;
import com.obrivik.model.property.BooleanPropertyInfo;
import com.obrivik.model.property.LengthPropertyInfo;
import com.obrivik.model.property.OptionPropertyInfo;
import com.obrivik.text.style.TextAlignment;
import com.obrivik.util.Length;

public class HeaderSettingsPropertyInfos
{
  public static final BooleanPropertyInfo kShowInfo = new BooleanPropertyInfo(PropertyIDs.PAGE_HEADER_FOOTER_SHOW, 
      com.obrivik.model.Messages.PROPERTY_HEADER_SHOW, "", "true", "false", false, null);
  public static final OptionPropertyInfo kModePropertyInfo = new OptionPropertyInfo(PropertyIDs.PAGE_HEADER_FOOTER_MODE,
      com.obrivik.model.Messages.PROPERTY_HEADER_FOOTER_MODE, "", 1, OptionPropertyInfo.kDisplayAsRadioButtons); //$NON-NLS-1$
  static
  {
    // Kept below kModePropertyInfo because static initialization runs top to bottom, so adding
    // options earlier would hit a null field; value 1 is the constructor's default.
    kModePropertyInfo.addOption(com.obrivik.model.Messages.PROPERTY_HEADER_FOOTER_MODE_PAGE_NUMBER, null, 0);
    kModePropertyInfo.addOption(com.obrivik.model.Messages.PROPERTY_HEADER_MODE_USER, null, 1);
  }
  
  public static final OptionPropertyInfo kNumberAlignmentPropertyInfo = new OptionPropertyInfo(PropertyIDs.PAGE_HEADER_FOOTER_NUMBER_ALIGNMENT,
      com.obrivik.model.Messages.PROPERTY_HEADER_FOOTER_PAGE_NUMBER_ALIGNMENT, "", TextAlignment.RIGHT.ordinal(), OptionPropertyInfo.kDisplayAsIconButtons); //$NON-NLS-1$
  static
  {
    // Option values are enum ordinals, so the RIGHT default above must stay one of these three
    // entries.
    kNumberAlignmentPropertyInfo.addOption(com.obrivik.model.Messages.PROPERTY_LEFT, "format justify left", TextAlignment.LEFT.ordinal());
    kNumberAlignmentPropertyInfo.addOption(com.obrivik.model.Messages.PROPERTY_RIGHT, "format justify right", TextAlignment.RIGHT.ordinal());
    kNumberAlignmentPropertyInfo.addOption(com.obrivik.model.Messages.PROPERTY_CENTER, "format justify center", TextAlignment.CENTERED.ordinal());
  }
  
  /**
   * Pixel units are excluded from the units this length can be given in.
   */
  public static final LengthPropertyInfo kSpacingPropertyInfo = new LengthPropertyInfo(PropertyIDs.PAGE_HEADER_FOOTER_SPACING,
          com.obrivik.model.Messages.PROPERTY_HEADER_FOOTER_SPACING, "", Length.ZERO, Length.ZERO, new Length("1188mm"), LengthPropertyInfo.kAllButPixelsUnits);

}
