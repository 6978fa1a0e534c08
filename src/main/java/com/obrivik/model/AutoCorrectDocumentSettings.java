/*
 * Per-document autocorrect settings, kept as a script element that takes no children and is copied
 * shallowly on cloning. The quote getters turn the stored option into a QuotesReplacement and, for
 * the by-language choice, pick a style from the language code alone.
 */
package com.obrivik.model;

import com.obrivik.i18n.I18n;
import com.obrivik.model.property.CloneFactory;

import java.util.UUID;

public class AutoCorrectDocumentSettings extends ScriptElement implements AutoCorrectSettings
{
	public static final String					sTypeLabel		= "AutoCorrectSettings";

	
	
	public AutoCorrectDocumentSettings(I18n i18n, UUID uuid)
	{
		super(i18n, sTypeLabel, ChildrenMode.kNoChildren, uuid);
	}

	public AutoCorrectDocumentSettings(
				I18n i18n,
				AutoCorrectDocumentSettings source,
				CloneFactory cloneFactory)
	{
		super(i18n, sTypeLabel, source, false, cloneFactory);
	}

	@Override
	public AutoCorrectDocumentSettings clone(I18n i18n, CloneFactory cloneFactory)
	{
		return new AutoCorrectDocumentSettings(i18n, this, cloneFactory);
	}

	@Override
	public boolean acceptsChild(ScriptElement child, ScriptElementList list)
	{
		return false;
	}

	public QuotesReplacement getEffectiveSingleQuotesReplacement(String language, String country)
	{
		// The option index is used as an enum ordinal, so the QuotesReplacement constants must
		// stay in option order; an index outside the values throws ArrayIndexOutOfBoundsException.
		int optionIndex = getValue(kSingleQuotesReplacementPropertyInfo);
		QuotesReplacement replacement = QuotesReplacement.values()[optionIndex];
		if (replacement == QuotesReplacement.ACCORDING_TO_DOCUMENT_LANGUAGE)
			replacement = getLocaleSingleQuotesReplacement(language, country);
		return replacement;
	}

	public QuotesReplacement getEffectiveDoubleQuotesReplacement(String language, String country)
	{
		int optionIndex = getValue(kDoubleQuotesReplacementPropertyInfo);
		QuotesReplacement replacement = QuotesReplacement.values()[optionIndex];
		if (replacement == QuotesReplacement.ACCORDING_TO_DOCUMENT_LANGUAGE)
			replacement = getLocaleDoubleQuotesReplacement(language, country);
		return replacement;
	}
	
	public static QuotesReplacement getLocaleSingleQuotesReplacement(String language, String country)
	{
		return getLocaleQuotesReplacement(language, country);
	}
	
	public static QuotesReplacement getLocaleDoubleQuotesReplacement(String language, String country)
	{
		return getLocaleQuotesReplacement(language, country);
	}
	
	/**
	 * Country is ignored, and single and double quotes share one table. "de" gives SUB_9_SUPER_6,
	 * "fr" or "es" gives GUILLEMETS, and anything else, including null, gives SUPER_6_SUPER_9.
	 * Example: language "fr" with country "CA" yields GUILLEMETS.
	 */
	private static QuotesReplacement getLocaleQuotesReplacement(String language, String country)
	{
		QuotesReplacement replacement;
		if ("de".equals(language))
			replacement = QuotesReplacement.SUB_9_SUPER_6;
		else if ("fr".equals(language) || "es".equals(language))
			replacement = QuotesReplacement.GUILLEMETS;
		else
			replacement = QuotesReplacement.SUPER_6_SUPER_9;
		
		return replacement;
	}
}
