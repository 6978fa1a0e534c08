/*
 * Text settings for treatment documents, built on ExposeTextSettings and given two movie-oriented
 * spec sets: one with standard-page headings and one with user headings. Both sets end with the
 * scene heading spec. For novels, initDefaults hides scene headings, and alwaysSaveValue returns
 * true for that property so its per-type value is saved.
 */
package com.obrivik.model.textsettings;

import com.obrivik.i18n.I18n;
import com.obrivik.model.DocumentType;
import com.obrivik.model.PropertyIDs;
import com.obrivik.model.property.CloneFactory;
import com.obrivik.model.property.Property;

import java.util.UUID;

public class TreatmentTextSettings extends ExposeTextSettings
{

	public TreatmentTextSettings(I18n i18n, UUID uuid)
	{
		// Hands the standard-page set and the default set to the base class; each array must keep
		// its default heading spec first.
		super(i18n, uuid, kMovieStandardPageSpecs, kMovieDefaultSpecs);
	}

	TreatmentTextSettings(I18n i18n, TreatmentTextSettings sourceSettings, CloneFactory factory)
	{
		super(i18n, sourceSettings, factory);
	}

	@Override
	public TreatmentTextSettings clone()
	{
		return new TreatmentTextSettings(fI18n, this, null);
	}

	@Override
	public TreatmentTextSettings clone(I18n i18n, CloneFactory factory)
	{
		return new TreatmentTextSettings(i18n, this, factory);
	}

	@Override
	protected void initDefaults(DocumentType type)
	{
		// Base defaults come first; only NOVEL changes scene-heading visibility, and other types
		// keep the base value.
		super.initDefaults(type);
		if (type == DocumentType.NOVEL)
		{
			setValueNoUndo(this, PropertyIDs.LAYOUT_SHOW_SCENE_HEADINGS, false);
		}
	}

	@Override
	public boolean alwaysSaveValue(Property property)
	{
		switch (property.getID())
		{
			case PropertyIDs.LAYOUT_SHOW_SCENE_HEADINGS:
			{
				return true;
			}
			default:
			{
				return super.alwaysSaveValue(property);
			}
		}
	}

	/**
	 * Differs from kMovieStandardPageSpecs only in the leading heading and the heading 1 to 9
	 * specs; normal, quote, footnote and scene heading are the same in both.
	 */
	public static final ParagraphSettingsSpec[] kMovieDefaultSpecs =
	{
		// default heading should be the first
		DefaultTextSettings.kDefaultHeadingSpec,
		DefaultTextSettings.kUserMovieHeading1Spec,
		DefaultTextSettings.kUserMovieHeading2Spec,
		DefaultTextSettings.kUserMovieHeading3Spec,
		DefaultTextSettings.kUserHeading4Spec,
		DefaultTextSettings.kUserHeading5Spec,
		DefaultTextSettings.kUserHeading6Spec,
		DefaultTextSettings.kUserHeading7Spec,
		DefaultTextSettings.kUserHeading8Spec,
		DefaultTextSettings.kUserHeading9Spec,
		DefaultTextSettings.kNormalSpec,
		DefaultTextSettings.kQuoteSpec,
		DefaultTextSettings.kFootnoteSpec,
		DefaultTextSettings.kSceneHeadingSpec
	};

	public static final ParagraphSettingsSpec[] kMovieStandardPageSpecs =
	{
		// default heading should be the first
		DefaultTextSettings.kStandardPageHeadingSpec,
		DefaultTextSettings.kHeading1Spec,
		DefaultTextSettings.kHeading2Spec,
		DefaultTextSettings.kHeading3Spec,
		DefaultTextSettings.kHeading4Spec,
		DefaultTextSettings.kHeading5Spec,
		DefaultTextSettings.kHeading6Spec,
		DefaultTextSettings.kHeading7Spec,
		DefaultTextSettings.kHeading8Spec,
		DefaultTextSettings.kHeading9Spec,
		DefaultTextSettings.kNormalSpec,
		DefaultTextSettings.kQuoteSpec,
		DefaultTextSettings.kFootnoteSpec,
		DefaultTextSettings.kSceneHeadingSpec
	};

}
