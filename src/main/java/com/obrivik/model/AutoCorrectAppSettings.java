/*
 * Holds the application-wide autocorrect choices as properties: seven on/off switches and two
 * option properties for single and double quote replacement. createPropertiesSettingsAdapter pairs
 * each property with a fixed settings key and attaches the resulting adapter to this container and
 * the parent settings. The property set built in the constructor and the key map must therefore
 * stay in step.
 */
package com.obrivik.model;

import com.obrivik.i18n.I18n;
import com.obrivik.model.property.BooleanProperty;
import com.obrivik.model.property.CloneFactory;
import com.obrivik.model.property.OptionProperty;
import com.obrivik.model.property.PropertyContainer;
import com.obrivik.ui.swt.settings.PropertiesSettingsAdapter;
import com.obrivik.ui.swt.settings.PropertiesSettingsMap;
import com.obrivik.ui.swt.settings.Settings;

public class AutoCorrectAppSettings extends PropertyContainer implements AutoCorrectSettings
{
	/**
	 * These strings are the keys in the settings map built in createPropertiesSettingsAdapter;
	 * each one names where a single property is stored.
	 */
	public static final String kReplaceSingleQuotesSettingsName			= "dq.autocorrect.replace single quotes";
	public static final String kSingleQuotesReplacementSettingsName		= "dq.autocorrect.single quotes replacement";
	
	public static final String kReplaceDoubleQuotesSettingsName			= "dq.autocorrect.replace double quotes";
	public static final String kDoubleQuotesReplacementSettingsName		= "dq.autocorrect.double quotes replacement";
	
	public static final String kReplaceEnDashSettingsName				= "dq.autocorrect.replace en dash";
	public static final String kReplaceEmDashSettingsName				= "dq.autocorrect.replace em dash";
	public static final String kReplaceApostropheSettingsName			= "dq.autocorrect.replace apostrophe";
	public static final String kReplaceEllipsisSettingsName				= "dq.autocorrect.replace ellipsis";
	public static final String kCorrectCaseAtSentenceStartSettingsName	= "dq.autocorrect.correct case at sentence start";
	
	
	
	public AutoCorrectAppSettings(I18n i18n)
	{
		super(i18n);
		
		// The constructor fixes which nine properties exist; a property added here without an
		// entry in createPropertiesSettingsAdapter gets no settings key.
		addProperty(new BooleanProperty(kReplaceSingleQuotesPropertyInfo));
		addProperty(new OptionProperty(kSingleQuotesReplacementPropertyInfo));
		
		addProperty(new BooleanProperty(kReplaceDoubleQuotesPropertyInfo));
		addProperty(new OptionProperty(kDoubleQuotesReplacementPropertyInfo));
		
		addProperty(new BooleanProperty(kReplaceEnDashPropertyInfo));
		addProperty(new BooleanProperty(kReplaceEmDashPropertyInfo));
		addProperty(new BooleanProperty(kReplaceApostrophePropertyInfo));
		addProperty(new BooleanProperty(kReplaceEllipsisPropertyInfo));
		addProperty(new BooleanProperty(kCorrectCaseAtSentenceStartPropertyInfo));
	}
	
	/**
	 * Unlike the other constructor, this one adds no properties; whatever the clone holds is left
	 * to the PropertyContainer copy constructor.
	 */
	public AutoCorrectAppSettings(I18n i18n, AutoCorrectAppSettings source, CloneFactory cloneFactory)
	{
		super(i18n, source, cloneFactory);
	}

	@Override
	public AutoCorrectAppSettings clone(I18n i18n, CloneFactory cloneFactory)
	{
		return new AutoCorrectAppSettings(i18n, this, cloneFactory);
	}

	public PropertiesSettingsAdapter createPropertiesSettingsAdapter(Settings parentSettings)
	{
		// Each row binds one property info to its settings key, and the map is complete before the
		// adapter is created.
		PropertiesSettingsMap settingsMap = new PropertiesSettingsMap();
		settingsMap.addProperty(kReplaceSingleQuotesPropertyInfo,				kReplaceSingleQuotesSettingsName);
		settingsMap.addProperty(kSingleQuotesReplacementPropertyInfo,			kSingleQuotesReplacementSettingsName);
		settingsMap.addProperty(kReplaceDoubleQuotesPropertyInfo,				kReplaceDoubleQuotesSettingsName);
		settingsMap.addProperty(kDoubleQuotesReplacementPropertyInfo, 			kDoubleQuotesReplacementSettingsName);
		settingsMap.addProperty(kReplaceEnDashPropertyInfo, 					kReplaceEnDashSettingsName);
		settingsMap.addProperty(kReplaceEmDashPropertyInfo, 					kReplaceEmDashSettingsName);
		settingsMap.addProperty(kReplaceApostrophePropertyInfo, 				kReplaceApostropheSettingsName);
		settingsMap.addProperty(kReplaceEllipsisPropertyInfo, 					kReplaceEllipsisSettingsName);
		settingsMap.addProperty(kCorrectCaseAtSentenceStartPropertyInfo, 		kCorrectCaseAtSentenceStartSettingsName);
		PropertiesSettingsAdapter adapter = new PropertiesSettingsAdapter(settingsMap);
		// Attaching binds the adapter to this container and the parent settings; the caller gets
		// the adapter back.
		adapter.attach(this, parentSettings);
		return adapter;
	}
}
