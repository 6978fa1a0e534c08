package com.obrivik.model.property;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/** 
 * Information structure taking the information for an actual string property. 
 */
public class StringPropertyInfo extends PropertyInfo
{
	/** The default value for this property; NEVER use null for this!!! */
	private final String 		fDefaultValue;

	/** Should the property support line breaks? */
	private final boolean       fSupportsLineBreaks;
	
	/**
	 * These constructors fill in "" for name, description and default value, and true for line
	 * breaks.
	 */
	public StringPropertyInfo(int id)
	{
		this(id, "");
	}
	
	public StringPropertyInfo(int id, String name)
	{
		this(id, name, "");
	}
	
	public StringPropertyInfo(int id, String name, String description)
	{
		this(id, name, description, "");
	}
	
	public StringPropertyInfo(int id, String name, String description, String defaultValue)
	{
		this(id, name, description, defaultValue, true);
	}
	
	public StringPropertyInfo(int id, String name, String description, String defaultValue, boolean supportsLineBreaks)
	{
		super(id, name, description);
		// A null default would break StringProperty, which calls equals on it.
		if(defaultValue == null)
		{
			throw new IllegalArgumentException();
		}
		fDefaultValue = defaultValue;
		fSupportsLineBreaks = supportsLineBreaks;
	}
	
	/** Gets the default value for the property. */
	public final String getDefaultValue()
	{
		return fDefaultValue;
	}
	
	/** Tells if the property should support line-breaks.
	 *  Is false when the property shall contain only
	 *  one line (e.g. a title). */
	public final boolean supportsLineBreaks()
	{
		return fSupportsLineBreaks;
	}
	
	/** Pair for result-alternatives for male and female characters. */
	public static class SuggestionPair
	{
		/**
		 * Public and mutable, and either string may be null.
		 */
		public String maleString;
		public String femaleString;

		public SuggestionPair(String male, String female)
		{
			maleString = male;
			femaleString = female;
		}
	}

	/** List storing result-alternatives for persons. */
	private List<SuggestionPair> fSuggestions;

	/** Gets called to add all the alternatives names for new items. */
	public final void addSuggestion(final String male, final String female)
	{
		try
		{
			// Created on first add, so the list stays null until a suggestion is added.
			if(fSuggestions == null)
			{
				fSuggestions = new ArrayList<SuggestionPair>(8);
			}
			fSuggestions.add(new SuggestionPair(male, female));
		}
		catch(Throwable e)
		{
			// Any failure is logged and swallowed, and the suggestion is not added.
			Logger.getLogger(StringPropertyInfo.class).error(e);
		}
	}

	/** Gets the alternative item count. */
	public final int getSuggestionsCount()
	{
		if(fSuggestions==null)
			return 0;
		else
			return fSuggestions.size();
	}

	/** Retrieves the alternative suggestion for an given index. */
	public SuggestionPair getSuggestion(final int nr)
	{
		// nr must be within 0..getSuggestionsCount()-1. Before the first add this throws, because
		// the list is still null.
		return fSuggestions.get(nr);
	}
}
