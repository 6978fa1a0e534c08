package com.obrivik.model.compound_text;

import com.obrivik.model.ScriptElementFactory;
import com.obrivik.model.property.LengthPropertyInfo;
import com.obrivik.model.property.OptionPropertyInfo;
import com.obrivik.model.textsettings.TextSettings;
import com.obrivik.model.textsettings.TextSettingsTemplate;
import com.obrivik.text.style.PageType;
import com.obrivik.text.style.ParagraphStyleData;
import com.obrivik.util.Length;

import java.util.Objects;

/**
 * Utility class to add spacing between elements.
 */
public class ElementSpacer {

	/**
	 * Create an ElementSpacer using settings specific for steps.
	 * @param textSettings Text-settings to use for spacing.
	 * @return An ElementSpacer.
	 */
	public static ElementSpacer createStepSpacer(TextSettings textSettings) {
		return new ElementSpacer(textSettings,
				ScriptElementFactory.kLayoutStepSpacingModePropertyInfo,
				ScriptElementFactory.kLayoutStepSpacingPropertyInfo);
	}

	/**
	 * Create an ElementSpacer using settings specific for scenes.
	 * @param textSettings Text-settings to use for spacing.
	 * @return An ElementSpacer.
	 */
	public static ElementSpacer createSceneSpacer(TextSettings textSettings) {
		return new ElementSpacer(textSettings,
				ScriptElementFactory.kLayoutSceneSpacingModePropertyInfo,
				ScriptElementFactory.kLayoutSceneSpacingPropertyInfo);
	}

	/**
	 * Create an ElementSpacer using settings specific for frames.
	 * @param textSettings Text-settings to use for spacing.
	 * @return An ElementSpacer.
	 */
	public static ElementSpacer createFrameSpacer(TextSettings textSettings) {
		return new ElementSpacer(textSettings,
				ScriptElementFactory.kLayoutFrameSpacingModePropertyInfo,
				ScriptElementFactory.kLayoutFrameSpacingPropertyInfo);
	}

	/**
	 * Create an ElementSpacer using settings from {@code textSettings} that
	 * apply to elements defined by the properties {@code spacingModeProperty} and
	 * {@code valueProperty}.
	 * @param textSettings Text-settings to use for spacing.
	 * @param spacingModeProperty Property that stores the spacing-mode.
	 * @param valueProperty Property that stores the spacing-value.
	 */
	public ElementSpacer(TextSettings textSettings,
			OptionPropertyInfo spacingModeProperty,
			LengthPropertyInfo valueProperty) {
		super();

		fSpacingMode = textSettings.getValue(spacingModeProperty);
		// For any mode other than 1, fSpacing stays null and no template is read.
		if (fSpacingMode != 1)
			return;

		TextSettingsTemplate template = textSettings.getCurrentTemplate();
		if (template == null) {
			// No template available: use zero spacing.
			fSpacing = Length.ZERO;
			return;
		}

		fSpacing = textSettings.getValue(valueProperty);
		// Relative spacing is a percentage of the template's base line height. For example, line
		// height 12 and value 150 give 18 points.
		if (fSpacing.getUnit().equals(Length.Unit.FONT_SIZE_RELATIVE)) {
			float newValue = template.getBaseLineHeight() * fSpacing.getValue() / 100.0f;
			fSpacing = new Length(newValue,
					Length.Unit.POINT);
		}
	}

	/**
	 * Compare two ElementSpacers.
	 * @param other ElementSpacer to compare.
	 * @return True, if this objects spacing either forces page-breaks or if
	 * its page-break settings are higher than the ones of {@code other}.
	 */
	public boolean isGreaterThan(ElementSpacer other) {
		// -1st:  Never return true for same objects. 
		if (other == this)
			return false;

		// 0th: Always return "true" if this object forces page-breaks.
		if (fSpacingMode == 2)
			return true;

		// 1st: If this spacer does not create spacing, it can never be greater
		// than any other spacer.
		if (fSpacingMode == 0)
			return false;

		// 2nd: If other spacer does not create spacing, this spacer is always
		// greater.
		if (other.fSpacingMode == 0)
			return true;

		// 3rd: Both spacers insert spaces --> compare them.
		if (other.fSpacingMode == 1 &&
				fSpacingMode == 1)
			try {
				return fSpacing.compareTo(other.fSpacing) > 0;
			} catch (Exception e) {
				// If Length.compareTo returns an exception, we don't really
				// know how to compare the spacers. Since we don't want to
				// break the process, we create "the same as" logic.
				return false;
			}

		// default: Should not be reached.
		return false;
	}

	/**
	 * Add the value of this spacer to new top / bottom spacing of a {@code paragraphStyleData}.
	 * @param paragraphStyleData ParagraphStyleData for which spacing should be added.
	 * @param top Specifies if spacing should be added at the top ({@code true}) or at the bottom ({@code false}).
	 * @return A new ParagraphStyleData with additional spacing.
	 */
	public ParagraphStyleData addSpacing(ParagraphStyleData paragraphStyleData, boolean top) {
		if (fSpacingMode == 0)
			return paragraphStyleData;

		if (fSpacingMode == 2) {
			if (top)
				return paragraphStyleData.setForcePageBreakBefore(PageType.ANY);
			else
				return paragraphStyleData.setForcePageBreakAfter(PageType.ANY);
		}

		// Only reached with an unknown mode, which adds nothing.
		if (fSpacing == null)
			return paragraphStyleData;

		if (top) {
			Length paragraphSpacingTop = paragraphStyleData.getParagraphSpacingTop();
			// If the units cannot be added, the new spacing replaces the existing value instead of
			// adding to it.
			if (paragraphSpacingTop.isCompatibleWith(fSpacing))
				return paragraphStyleData.setParagraphSpacingTop(paragraphSpacingTop.add(fSpacing));

			return paragraphStyleData.setParagraphSpacingTop(fSpacing);
		} else {
			Length paragraphSpacingBottom = paragraphStyleData.getParagraphSpacingBottom();
			if (paragraphSpacingBottom.isCompatibleWith(fSpacing))
				return paragraphStyleData.setParagraphSpacingBottom(paragraphSpacingBottom.add(fSpacing));

			return paragraphStyleData.setParagraphSpacingBottom(fSpacing);
		}
	}

	/**
	 * Compare this object with another ElementSpacer.
	 * @param obj ElementSpacer to compare.
	 * @return {@code true}, iff the calling object and {@code obj} have the
	 * same spacing-setting.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == this)
			return true;
		if (obj == null || obj.getClass() != getClass())
			return false;

		ElementSpacer other = (ElementSpacer) obj;
		return fSpacingMode == other.fSpacingMode
			&& Objects.equals(fSpacing, other.fSpacing);
	}

	/**
	 * Calculate a hash-code of this object.
	 * @return A hash-code of this object.
	 */
	@Override
	public int hashCode() {
		// Uses the same fields as equals, and a null fSpacing hashes as 0.
		return Objects.hashCode(fSpacing)*13 + fSpacingMode;
	}

	// The type of spacer to add: 0 (no spacing), 1 (insert space) or
	// 2 (create page break).
	private final int fSpacingMode;
	// If fSpacingMode is 1 (insert space), this specifies the length of the
	// spacing. In all other cases, this value is "null".
	private Length fSpacing;
}
