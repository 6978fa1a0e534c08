/*
 * Splits a screenplay scene heading such as "INT. HOUSE - DAY" into an inside/outside option, a
 * time-of-day element ID or text, and a location name, and can write these onto a Frame's
 * properties. detectSceneHeadingItems does the parsing: it upper-cases the heading, finds
 * inside/outside keywords, then finds the time of day either from the text after the last
 * separator or by scanning keyword tables in English, German, French and Spanish. Each step
 * appends the text it matched to a shared foundPatterns list, and location extraction runs last
 * because it removes those entries from the heading. extractSceneHeadingProperties turns that
 * result into property values and element references, and per-language counters on the instance
 * tally time-of-day matches across calls.
 */
package com.obrivik.model;

import com.obrivik.model.property.OptionProperty;
import com.obrivik.model.property.ReferenceProperty;
import com.obrivik.model.property.TextProperty;
import com.obrivik.text.document.Document;
import com.obrivik.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

/**
 * Detects inside/outside, time of day and location from scene headings, e.g.
 * INT. LIVINGROOM - DAY
 */
public class SceneHeadingDetection
{
	/**
	 * Output of one detection run; sceneHeading is the input with U+FFFC characters removed, and
	 * the upper-case copy is the one every keyword search runs on.
	 */
	public static class Result
	{
		public String sceneHeading;
		public String sceneHeadingUpperCase;
		public String timeOfDayString;
		public UUID timeOfDayID;
		public String	locationString;
		/**
		 * 0 to 7 as chosen by the branches in detectSceneHeadingItems, or the inside/outside
		 * property's default value when no keyword is found.
		 */
		public int		insideOutsideOption;
		/**
		 * Every keyword or separator text matched so far, in match order;
		 * extractLocationFromSceneHeading strips all of them to leave the location.
		 */
		public List<String>		foundPatterns;
	}
	
	/**
	 * Controls what extractSceneHeadingProperties does with the frame's heading text after setting
	 * properties: NONE leaves it, KEEP writes the raw input heading back into the SCENE_HEADING
	 * document, REBUILD asks the frame to rebuild it from its properties.
	 */
	public static enum SetHeadingTextMode
	{
		NONE,
		KEEP,
		REBUILD
	}
	
	/**
	 * Primary and alternative inside/outside keyword lists, each sorted by StringUtils' length
	 * comparator; an alternative list is searched only when its primary list finds nothing.
	 */
	private final List<String>		fInsideKeywords;
	private final List<String>		fOutsideKeywords;
	private final List<String>		fInsideAltKeywords;
	private final List<String>		fOutsideAltKeywords;
	private final List<String>		fContinuousTimeKeywords;
	/**
	 * Matchers are always tried English, German, French, Spanish, and the first that yields an ID
	 * wins, so a keyword listed in several languages, such as "N", is credited to English.
	 */
	private final TimeOfDayMatcher fTimeOfDayMatcherEnglish;
	private final TimeOfDayMatcher fTimeOfDayMatcherGerman;
	private final TimeOfDayMatcher fTimeOfDayMatcherFrench;
	private final TimeOfDayMatcher fTimeOfDayMatcherSpanish;
	/**
	 * Built only for the getters below; detection reads the per-language matchers and lists, not
	 * these combined lists.
	 */
	private final List<String>		fAllDaytimeKeywords;
	private final List<String>		fAllInsideOutsideKeywords;
	
	/**
	 * Incremented by parseTimeOfDay and parseTimeOfDayExactly each time that language's matcher
	 * returns an ID; nothing in this class resets them, so they accumulate over every call on the
	 * instance.
	 */
	private int						fMatchedGermanKeywords	= 0;
	private int						fMatchedEnglishKeywords	= 0;
	private int						fMatchedFrenchKeywords	= 0;
	private int						fMatchedSpanishKeywords	= 0;
	
	/**
	 * Shared instance handed out by getInstance; the constructor is also public, and each instance
	 * keeps its own counters.
	 */
	private static SceneHeadingDetection sInstance;
	
	public static final synchronized SceneHeadingDetection getInstance()
	{
		// Created on first use: the keyword tables further down are not yet set while the class initialises.
		if (sInstance == null) {
			sInstance = new SceneHeadingDetection();
		}
		return sInstance;
	}
	
	/**
	 * The matchers must be built before the keyword lists because createContinuousTimeKeywords
	 * reads their continuous-time groups; reordering these lines would dereference null matcher
	 * fields.
	 */
	public SceneHeadingDetection()
	{
		fTimeOfDayMatcherEnglish = new TimeOfDayMatcherEnglish();
		fTimeOfDayMatcherGerman = new TimeOfDayMatcherGerman();
		fTimeOfDayMatcherFrench = new TimeOfDayMatcherFrench();
		fTimeOfDayMatcherSpanish = new TimeOfDayMatcherSpanish();
		
		fInsideKeywords = createInsideKeywords();
		fOutsideKeywords = createOutsideKeywords();
		fInsideAltKeywords = createInsideAltKeywords();
		fOutsideAltKeywords = createOutsideAltKeywords();
		fContinuousTimeKeywords = createContinuousTimeKeywords();
		
		// Collects all nine groups of every language in language order, so keywords present in
		// several languages, e.g. "N" and "D", appear more than once.
		fAllDaytimeKeywords = new ArrayList<String>();
		
		fTimeOfDayMatcherEnglish.addAllKeywords(fAllDaytimeKeywords);
		fTimeOfDayMatcherGerman.addAllKeywords(fAllDaytimeKeywords);
		fTimeOfDayMatcherFrench.addAllKeywords(fAllDaytimeKeywords);
		fTimeOfDayMatcherSpanish.addAllKeywords(fAllDaytimeKeywords);
		
		// Inside, inside-alt, outside, outside-alt in that order; this list is a separate copy, so
		// changing it does not affect detection.
		fAllInsideOutsideKeywords = new ArrayList<String>();
		fAllInsideOutsideKeywords.addAll(fInsideKeywords);
		fAllInsideOutsideKeywords.addAll(fInsideAltKeywords);
		fAllInsideOutsideKeywords.addAll(fOutsideKeywords);
		fAllInsideOutsideKeywords.addAll(fOutsideAltKeywords);
	}
	
	/**
	 * Detect components of scene heading
	 * @param sceneHeading
	 * @param scriptDocument
	 * @param numbered
	 * @param fTimeSeparatorEnabled
	 * @return the detected components
	 */
	public final Result detectSceneHeadingItems(String sceneHeading, ScriptDocument scriptDocument, boolean numbered, boolean fTimeSeparatorEnabled)
	{
		// Result starts with insideOutsideOption 0 and null strings until the steps below fill
		// them.
		Result result = new Result();
		
		// remove object replacement characters (U+FFFC)
		result.sceneHeading = sceneHeading.replaceAll("\uFFFC", "");
		
		// The upper-case copy is used for all keyword matching, while the original casing is kept
		// so the extracted location keeps its spelling.
		result.sceneHeadingUpperCase = StringUtils.toUpperCaseEachChar(result.sceneHeading);
		
		result.foundPatterns = new ArrayList<String>(4);
		
		// inside outside
		int insidePosition = -1;
		boolean insideAlt = false;
		// insideAlt is set even when the alternative list also finds nothing, but it is only read
		// when inside is non-null, so that case is harmless.
		String inside = findLongestInsidePattern(result.sceneHeadingUpperCase);
		if (inside==null)
		{
			inside = findLongestInsideAltPattern(result.sceneHeadingUpperCase);
			insideAlt = true;
		}
		if (inside!=null)
		{
			result.foundPatterns.add(inside);
			// The position is only needed to order inside against outside when both are present.
			insidePosition = StringUtils.findPattern(result.sceneHeadingUpperCase, inside, 0);
		}
		
		int outsidePosition = -1;
		boolean outsideAlt = false;
		// Same primary-then-alternative search as for inside, applied to the outside lists.
		String outside = findLongestOutsidePattern(result.sceneHeadingUpperCase);
		if (outside==null)
		{
			outside = findLongestOutsideAltPattern(result.sceneHeadingUpperCase);
			outsideAlt = true;
		}
		if (outside!=null)
		{
			result.foundPatterns.add(outside);
			outsidePosition = StringUtils.findPattern(result.sceneHeadingUpperCase, outside, 0);
		}
		
		// With both found, the keyword that appears first decides: e.g. inside at 0 and outside at
		// 5 gives 2 (6 if inside came from the alt list); equal positions fall to the outside
		// branch giving 3 or 7.
		if (insidePosition>=0 && outsidePosition>=0)
		{
			if (insidePosition<outsidePosition)
			{
				if (insideAlt)
					result.insideOutsideOption = 6;
				else
					result.insideOutsideOption = 2;
			}
			else
			{
				if (outsideAlt)
					result.insideOutsideOption = 7;
				else
					result.insideOutsideOption = 3;
			}
		}
		else
		{
			// Only one side found: inside gives 0 or 4 (alt), outside gives 1 or 5 (alt).
			if (inside!=null)
			{
				if (insideAlt)
					result.insideOutsideOption = 4;
				else
					result.insideOutsideOption = 0;
			}
			else
			{
				if (outside!=null)
				{
					if (outsideAlt)
						result.insideOutsideOption = 5;
					else
						result.insideOutsideOption = 1;
				}
				else	// Nothing found in the heading to identify inside or outside
				{
					// Neither side matched, so the property's own default is used rather than a
					// fixed number.
					result.insideOutsideOption = ScriptElementFactory.kInsideOutsidePropertyInfo.getDefaultValue();
				}
			}
		}
		
		// In separator mode the text after the last " - " or "/" becomes the time string; if none
		// is found the keyword scan runs instead, otherwise only an exact name lookup is done, and
		// a failed lookup still leaves timeOfDayString for parseAndSetTimeOfDay to use.
		if (fTimeSeparatorEnabled)
			result.timeOfDayString = findTimeOfDayBySeparator(result.sceneHeadingUpperCase, result.foundPatterns);
		if (result.timeOfDayString==null)
			result.timeOfDayID = parseTimeOfDay(result.sceneHeadingUpperCase, result.foundPatterns, scriptDocument);
		else
			result.timeOfDayID = parseTimeOfDayExactly(result.timeOfDayString, scriptDocument);
		
		// Must run after all pattern searches because it removes every entry of foundPatterns; it
		// works on the original-case heading.
		result.locationString = extractLocationFromSceneHeading(result.sceneHeading, result.foundPatterns, numbered);
		
		return result;
	}	

	/**
	 * Detect components of scene heading and add them as properties to the frame
	 * 
	 * @param sceneHeading
	 * @param frame
	 * @param scriptDocument
	 * @param setTextMode
	 * @param layout
	 * @param useContinuousTime
	 * @param numbered
	 * @param fTimeSeparatorEnabled
	 */
	public final void extractSceneHeadingProperties(String sceneHeading, Frame frame, ScriptDocument scriptDocument, SceneHeadingDetection.SetHeadingTextMode setTextMode, SceneHeadingLayout layout, boolean useContinuousTime, boolean numbered, boolean fTimeSeparatorEnabled)
	{
		// Detect components of scene heading
		Result result = detectSceneHeadingItems(sceneHeading, scriptDocument, numbered, fTimeSeparatorEnabled);
		
		// Set scene heading properties
		OptionProperty insideOutsideProperty = (OptionProperty)frame.findProperty(PropertyIDs.INSIDE_OUTSIDE);
		// The frame is expected to carry an INSIDE_OUTSIDE property; unlike the time-of-day
		// property it is not checked for null before use.
		insideOutsideProperty.setValue(this, result.insideOutsideOption);
		
		// An ID found during detection takes precedence; the string is only used when no ID was
		// resolved.
		parseAndSetTimeOfDay(result.timeOfDayID, result.timeOfDayString, frame, scriptDocument, useContinuousTime);
		
		// Location assignment runs after the time of day, and both may create or rename elements
		// in the script document.
		parseAndSetLocation(frame, result.locationString, scriptDocument, useContinuousTime);
		
		// Change unstructured heading
		switch (setTextMode)
		{
		case NONE:
			break;
		case KEEP:
			{
				TextProperty textProperty = (TextProperty)frame.findProperty(PropertyIDs.SCENE_HEADING);
				if (textProperty!=null)
				{
					Document document = textProperty.getValue();
					// Writes back the heading exactly as passed in, including any U+FFFC
					// characters that detection stripped from its own copy.
					document.setText(sceneHeading, document.getDefaultCharacterStyle());
				}
			}
			break;
		case REBUILD:
			{
				// A fresh empty StringBuilder is passed each time, so no text from earlier calls
				// is carried over.
				frame.transferPropertiesToHeading(new StringBuilder(), layout);
			}
			break;
		}
	}
	
	/**
	 * Contains keywords to indicate there is continues time without leap in time
	 * @return
	 */
	public final List<String>	getContinuousTimeKeywords()
	{
		// Concatenation of every language's continuous-time group; it is the instance's own list,
		// not a copy.
		return fContinuousTimeKeywords;
	}
	
	/**
	 * Contains keywords to indicate the location is inside or outside 
	 * @return
	 */
	public final List<String>	getAllInsideOutsideKeywords()
	{
		// All four inside/outside lists combined; primary and alternative entries are not
		// distinguished here.
		return fAllInsideOutsideKeywords;
	}

	/**
	 * Contains keywords to indicate the time period during the day
	 * @return
	 */
	public final List<String> getAllDaytimeKeywords()
	{
		// Every time-of-day keyword of all four languages, including the continuous-time groups
		// and duplicates.
		return fAllDaytimeKeywords;
	}
	
	/**
	 * Find pattern to indicate whether location is inside or outside 
	 * @param upperCaseSceneHeading
	 * @return the longest found pattern or null if none was found
	 */
	public final String findLongestInsidePattern(String upperCaseSceneHeading)
	{
		// The list was sorted with StringUtils' length comparator at construction, which is the
		// order findPattern receives.
		return StringUtils.findPattern(upperCaseSceneHeading, fInsideKeywords);
	}
	
	/**
	 * Alternative inside keywords, which include the single letter "I"; detectSceneHeadingItems
	 * only consults them when the primary list finds nothing.
	 */
	public final String findLongestInsideAltPattern(String upperCaseSceneHeading)
	{
		return StringUtils.findPattern(upperCaseSceneHeading, fInsideAltKeywords);
	}
	
	public final String findLongestOutsidePattern(String upperCaseSceneHeading)
	{
		return StringUtils.findPattern(upperCaseSceneHeading, fOutsideKeywords);
	}
	
	/**
	 * Alternative outside keywords include single letters "E" and "A".
	 */
	public final String findLongestOutsideAltPattern(String upperCaseSceneHeading)
	{
		return StringUtils.findPattern(upperCaseSceneHeading, fOutsideAltKeywords);
	}

	/**
	 * Counts from parseTimeOfDay and parseTimeOfDayExactly, not from matchTimeOfDay, which leaves
	 * the counters unchanged.
	 */
	public final int getMatchedEnglishKeywords()
	{
		return fMatchedEnglishKeywords;
	}
	
	public final int getMatchedGermanKeywords()
	{
		return fMatchedGermanKeywords;
	}
	
	public final int getMatchedFrenchKeywords()
	{
		return fMatchedFrenchKeywords;
	}
	
	public final int getMatchedSpanishKeywords()
	{
		return fMatchedSpanishKeywords;
	}
	
	/**
	 * Get which part of the day a keyword indicates
	 * @param upperCaseKeyword is the keyword in upper case
	 * @param daysTime is returned for keywords indicating continuous time
	 * @return 0 for day, 1 for night, 2 for dusk, 3 for dawn, daysTime for continuous time or -1 if the keyword can't be found
	 */
	public final int matchTimeOfDay(String upperCaseKeyword, int daysTime)
	{
		// Tries each language until one gives something other than -1; e.g. "NACHT" misses English
		// and returns 1 from German, while "SAME" hits English continuous time and returns
		// daysTime.
		int result = matchTimeOfDay(upperCaseKeyword, daysTime, fTimeOfDayMatcherEnglish);
		
		if (result==-1)
			result = matchTimeOfDay(upperCaseKeyword, daysTime, fTimeOfDayMatcherGerman);
		
		if (result==-1)
			result = matchTimeOfDay(upperCaseKeyword, daysTime, fTimeOfDayMatcherFrench);
		
		if (result==-1)
			result = matchTimeOfDay(upperCaseKeyword, daysTime, fTimeOfDayMatcherSpanish);

		return result;
	}

	private int matchTimeOfDay(String upperCaseKeyword, int daysTime, TimeOfDayMatcher matcher)
	{
		// Collapses the nine groups into four codes: day, noon and afternoon give 0, night 1, dusk
		// and evening 2, dawn and morning 3; these codes differ from the groups' which values 1 to
		// 9 used for document elements.
		if (matcher.fKeywordsDay.keywords.contains(upperCaseKeyword) || 
				matcher.fKeywordsNoon.keywords.contains(upperCaseKeyword) || 
				matcher.fKeywordsAfternoon.keywords.contains(upperCaseKeyword))
		{
			return 0;
		}
		else if (matcher.fKeywordsNight.keywords.contains(upperCaseKeyword))
		{
			return 1;
		}
		else if (matcher.fKeywordsDusk.keywords.contains(upperCaseKeyword) || 
				matcher.fKeywordsEvening.keywords.contains(upperCaseKeyword))
		{
			return 2;
		}
		else if (matcher.fKeywordsDawn.keywords.contains(upperCaseKeyword) || 
				matcher.fKeywordsMorning.keywords.contains(upperCaseKeyword))
		{
			return 3;
		}
		else if (matcher.fKeywordsLater.keywords.contains(upperCaseKeyword))
		{
			// Continuous-time keywords keep whatever period the caller passed in.
			return daysTime;
		}
		return -1;
	}

	/**
	 * Set the given time of day or alternatively find or create the matching time of day by name and then set it
	 * @param frame element to set property on
	 * @param scriptDocument
	 * @param useContinuousTime
	 */
	private void parseAndSetTimeOfDay(UUID timeOfDayID, String timeOfDayString, Frame frame, ScriptDocument scriptDocument, boolean useContinuousTime)
	{
		// Frames without a time-of-day property are left untouched.
		ReferenceProperty timeOfDayProperty = (ReferenceProperty)frame.findProperty(PropertyIDs.DYNAMIC_TIME_OF_DAY);
		if (timeOfDayProperty==null)
			return;
		
		if (timeOfDayID!=null)
		{
			timeOfDayProperty.setValue(this, timeOfDayID);
		}
		else if (timeOfDayString!=null && timeOfDayString.trim().length()>0)
		{
			// When continuous time is off and the string is only the beginning of an existing
			// time-of-day name, the reference is cleared instead of creating or renaming an
			// element.
			if (useContinuousTime || !nameIsBeginningOfNamedElement(scriptDocument.getTimesOfDay(), timeOfDayString))
			{
				// Manager over the document's times of day: new elements come from
				// ScriptElementFactory, and changing a referenced element is permitted only when
				// its which value equals kTimeOfDayNone.
				ReferencedElementManager timeOfDayManager = new ReferencedElementManager(scriptDocument, scriptDocument.getTimesOfDay(), 126)
				{
					@Override
					protected ScriptElement createElement()
					{
						return ScriptElementFactory.createTimeOfDay(null, scriptDocument);
					}

					@Override
					protected boolean canChangeReferenceElement(ScriptElement scriptElement)
					{
						return scriptElement.getValue(ScriptElementFactory.kTimeOfDayWhichPropertyInfo)==ScriptDocument.kTimeOfDayNone;
					}
				};
				timeOfDayManager.setReferencedElementName(this, frame, timeOfDayString);
			}
			else
				timeOfDayProperty.setValue(this, null);
		}
		else
			timeOfDayProperty.setValue(this, null);
	}
	
	/**
	 * Each language matcher scans its groups in fixed order and returns the ID of the first
	 * document element whose which value matches the first group with a hit; a hit with no
	 * matching element still appends the keyword to foundPatterns before the next language is
	 * tried.
	 */
	private UUID parseTimeOfDay(String upperCaseSceneHeading, List<String> foundPatterns, ScriptDocument scriptDocument)
	{
		UUID timeOfDayID = fTimeOfDayMatcherEnglish.createOrMatchTimeOfDay(upperCaseSceneHeading, foundPatterns, scriptDocument);

		if (timeOfDayID!=null)
		{
			fMatchedEnglishKeywords++;
			return timeOfDayID;
		}
		
		timeOfDayID = fTimeOfDayMatcherGerman.createOrMatchTimeOfDay(upperCaseSceneHeading, foundPatterns, scriptDocument);

		if (timeOfDayID!=null)
		{
			fMatchedGermanKeywords++;
			return timeOfDayID;
		}
		
		timeOfDayID = fTimeOfDayMatcherFrench.createOrMatchTimeOfDay(upperCaseSceneHeading, foundPatterns, scriptDocument);

		if (timeOfDayID!=null)
		{
			fMatchedFrenchKeywords++;
			return timeOfDayID;
		}
		
		timeOfDayID = fTimeOfDayMatcherSpanish.createOrMatchTimeOfDay(upperCaseSceneHeading, foundPatterns, scriptDocument);

		if (timeOfDayID!=null)
		{
			fMatchedSpanishKeywords++;
			return timeOfDayID;
		}
		
		// Fallback when no keyword table resolves: any existing time-of-day element whose
		// upper-cased name occurs in the heading, taking the first in document order.
		for (ScriptElement scriptElement : scriptDocument.getTimesOfDay())
		{
			String name = scriptElement.getName().toUpperCase();
			if (StringUtils.stringContainsPattern(upperCaseSceneHeading, name))
			{
				foundPatterns.add(name);
				return scriptElement.getID();
			}
		}
		
		return null;
	}
	
	/**
	 * Exact counterpart of parseTimeOfDay for separator text; the string is compared unchanged, so
	 * spaces around it prevent a keyword or name match.
	 */
	private UUID parseTimeOfDayExactly(String timeOfDayString, ScriptDocument scriptDocument)
	{
		UUID timeOfDayID = fTimeOfDayMatcherEnglish.matchTimeOfDayExactly(timeOfDayString, scriptDocument);

		if (timeOfDayID!=null)
		{
			fMatchedEnglishKeywords++;
			return timeOfDayID;
		}
		
		timeOfDayID = fTimeOfDayMatcherGerman.matchTimeOfDayExactly(timeOfDayString, scriptDocument);

		if (timeOfDayID!=null)
		{
			fMatchedGermanKeywords++;
			return timeOfDayID;
		}
		
		timeOfDayID = fTimeOfDayMatcherFrench.matchTimeOfDayExactly(timeOfDayString, scriptDocument);

		if (timeOfDayID!=null)
		{
			fMatchedFrenchKeywords++;
			return timeOfDayID;
		}
		
		timeOfDayID = fTimeOfDayMatcherSpanish.matchTimeOfDayExactly(timeOfDayString, scriptDocument);

		if (timeOfDayID!=null)
		{
			fMatchedSpanishKeywords++;
			return timeOfDayID;
		}
		
		// Last resort: an existing time-of-day element whose upper-cased name equals the string
		// exactly.
		for (ScriptElement scriptElement : scriptDocument.getTimesOfDay())
		{
			String name = scriptElement.getName().toUpperCase();
			if (timeOfDayString.equals(name))
				return scriptElement.getID();
		}
		
		return null;
	}

	/**
	 * For "INT. HOUSE - DAY" the last " - " is at index 10, so the substring from 13 gives "DAY";
	 * "/" is only used when there is no " - ", so "I/E HOUSE" would give "E HOUSE".
	 */
	private String findTimeOfDayBySeparator(String upperCaseSceneHeading, List<String> foundPatterns)
	{
		String timeOfDayString = null;
		
		int lastDash = upperCaseSceneHeading.lastIndexOf(DELIMITER_DASH);
		if (lastDash>=0)
			timeOfDayString = upperCaseSceneHeading.substring(lastDash + DELIMITER_DASH.length(), upperCaseSceneHeading.length());
		else
		{
			int lastSlash = upperCaseSceneHeading.lastIndexOf(DELIMITER_SLASH);
			if (lastSlash>=0)
				timeOfDayString = upperCaseSceneHeading.substring(lastSlash + DELIMITER_SLASH.length(), upperCaseSceneHeading.length());
		}

		// Blank text after the separator counts as no match, so the keyword scan runs instead.
		if (timeOfDayString!=null && timeOfDayString.trim().length()>0)
		{
			foundPatterns.add(timeOfDayString);
			return timeOfDayString;
		}
		else
			return null;
	}

	private void parseAndSetLocation(Frame frame, String locationString, ScriptDocument scriptDocument, boolean useContinuousTime)
	{
		// The frame is expected to have a LOCATION property; it is dereferenced without a null
		// check.
		ReferenceProperty locationProperty = (ReferenceProperty)frame.findProperty(PropertyIDs.LOCATION);
		// Only when no location is set yet: a string shorter than 3 characters is kept only if it
		// equals an existing location name ignoring case, e.g. "AB" survives only if a location
		// "Ab" exists.
		if (locationProperty.getValue() == null)
		{
			// If only few short characters were extracted as location. Are they location names?
			if (locationString!=null && locationString.length()<3)
			{
				String upperCaseLocationString = locationString.toUpperCase();
				boolean found = false;
				for (ScriptElement scriptElement : scriptDocument.getLocations())
				{
					if (upperCaseLocationString.equalsIgnoreCase(scriptElement.getName().toUpperCase()))
					{
						found = true;
						break;
					}
				}
				if (!found)
					locationString = null;
			}				
		}
			
		// Same prefix rule as for time of day: a string that only begins an existing location name
		// is dropped when continuous time is off.
		if (!useContinuousTime && locationString!=null && nameIsBeginningOfNamedElement(scriptDocument.getLocations(), locationString))
			locationString = null;
		
		// Clearing the reference here also covers headings that held nothing but keywords and
		// punctuation.
		if (locationString==null || locationString.trim().length()==0) // Location string null happens if no location name can be found.
		{
			locationProperty.setValue(this, null);
			return;
		}
		
		// Location manager: creation is refused for names the document records as manually deleted
		// locations, while any existing location may be changed.
		ReferencedElementManager locationManager = new ReferencedElementManager(scriptDocument, scriptDocument.getLocations(), 10)
		{
			@Override
			protected boolean canCreateElement(String name)
			{
				return !scriptDocument.isManuallyDeletedLocation(name);
			}
			@Override
			protected ScriptElement createElement()
			{
				return ScriptElementFactory.createLocation(null, scriptDocument);
			}

			@Override
			protected boolean canChangeReferenceElement(ScriptElement scriptElement)
			{
				return true;
			}
		};
		locationManager.setReferencedElementName(this, frame, locationString);
	}

	private String extractLocationFromSceneHeading(String sceneHeading, List<String> foundPatterns, boolean numbered)
	{
		String location;
		
		// Remove words when scene was already parsed
		location = StringUtils.removePatternsFromText(trimSceneHeading(sceneHeading, numbered, true), foundPatterns);
		
		// Strip any numeration from beginning of location
		if (numbered)
		{
			// First check if there is any number
			int i;
			// Counts the run of leading digits; i ends at the first non-digit.
			for (i = 0; i<location.length(); i++)
			{
				char c = location.charAt(i);
				if (! (java.lang.Character.isDigit(c)) )
					break;
			}
			if (i>0)	// Yes the location string starts with a number
			{
				// A string made only of digits and dots is kept as it is.
				if (! (StringUtils.isOnlyDigitsAndDots(location)) )	// If not only a number range
				{					
					char c = location.charAt(i);
					// Strips the number only when a dot or whitespace follows it, e.g. "12.
					// KITCHEN" gives "KITCHEN", while "12B ROOM" is left intact.
					if (c=='.' || java.lang.Character.isWhitespace(c))
					{
						// e.g. 11.   1   3.
						location = location.substring(i+1, location.length()).trim();
					}
				}
			}
		}
		
		// Never use "Bild" as location name.
		if (location.startsWith("BILD ") || location.startsWith("Bild ") || location.startsWith("BILD\t") || location.startsWith("Bild\t") || location.startsWith("BILD:") || location.startsWith("Bild:") || location.startsWith("BILD.") || location.startsWith("Bild."))
		{
			// All eight accepted prefixes are 5 characters long, "BILD" plus one separator, so
			// substring(5) removes exactly the prefix.
			location = location.substring(5).trim();
		}
		// Never use "Szene" as location name.
		if (location.startsWith("SZENE ") || location.startsWith("Szene ") || location.startsWith("SZENE\t") || location.startsWith("Szene\t") || location.startsWith("SZENE:") || location.startsWith("Szene:") || location.startsWith("SZENE.") || location.startsWith("Szene."))
		{
			// "SZENE" plus one separator is 6 characters; only all-upper-case and capitalised
			// spellings are recognised.
			location = location.substring(6).trim();
		}
		
		// Remove punctuation from start and end of text
		location = trimSceneHeading(location, numbered, false);
		
		// May be empty, which parseAndSetLocation treats as no location.
		return location;
	}
	/**
	 * Repeatedly strips leading tokens, then trailing tokens, trimming whitespace after each cut,
	 * until a full pass removes nothing; e.g. "- (KITCHEN) -" becomes "KITCHEN".
	 */
	private String trimSceneHeading(String sceneHeading, boolean numbered, boolean all)
	{
		sceneHeading = sceneHeading.trim();
		String[] items;
		// Numbered mode also strips digits, so "KITCHEN 2" loses its trailing number there; "l "
		// and " l" remove a lone lowercase l at either end.
		if (numbered)
			items = new String[] { "\\", "/", "-", "\u2013", "+", ":", ",", ".", "1", "2", "3", "4", "5", "6", "7", "8", "9", "0", "(", ")", "{", "}", "[", "]", "l " };
		else
			items = new String[] { "\\", "/", "-", "\u2013", "+", ":", ",", ".", "(", ")", "{", "}", "[", "]", "l " };
		
		for (;;)
		{
			boolean removed = false;
			// Tokens are tested in array order against the already shortened string, so several
			// can go in one pass.
			for (String item : items)
			{
				if (sceneHeading.startsWith(item))
				{
					sceneHeading = sceneHeading.substring(item.length()).trim();
					removed = true;
				}
			}
			if (!removed)
				break;
		}
		
		if (numbered)
			items = new String[] { "\\", "/", "-", "\u2013", "+", ":", ",", ".", "1", "2", "3", "4", "5", "6", "7", "8", "9", "0", "(", ")", "{", "}", "[", "]", " l" };
		else
			items = new String[] { "\\", "/", "-", "\u2013", "+", ":", ",", ".", "(", ")", "{", "}", "[", "]", " l" };
		for (;;)
		{
			boolean removed = false;
			for (String item : items)
			{
				if (sceneHeading.endsWith(item))
				{
					// A closing bracket stays when its open bracket encloses letters, so "HOUSE
					// (NIGHT)" keeps "(NIGHT)" while "(12)" loses its ")".
					boolean keepBrackets = false;
					if (item.equals(")"))
					{
						keepBrackets = hasContentsInBrackets(sceneHeading, "(");
					}
					else if (item.equals("}"))
					{
						keepBrackets = hasContentsInBrackets(sceneHeading, "{");
					}
					else if (item.equals("]"))
					{
						keepBrackets = hasContentsInBrackets(sceneHeading, "[");
					}
					
					if (!keepBrackets)
					{
						sceneHeading = sceneHeading.substring(0, sceneHeading.length()-item.length()).trim();
						removed = true;
					}
				}
			}
			if (!removed)
				break;
		}
		
		return sceneHeading;
	}
	
	/**
	 * Looks from the first open bracket up to, but not including, the last character, which is the
	 * closing bracket being considered.
	 */
	private boolean hasContentsInBrackets(String text, String openBracket)
	{
		int openBracketIndex = text.indexOf(openBracket);
		if (openBracketIndex<0)
			return false;
		
		for (int i=openBracketIndex+1; i<text.length()-1; i++)
		{
			if (java.lang.Character.isLetter(text.charAt(i)))
				return true;
		}
		
		return false;
	}
	
	/**
	 * Collects non-empty upper-cased names of the elements and sorts them with StringUtils' length
	 * comparator; the first name in that order that equals the string returns false, or that
	 * starts with it and is not reported by stringContainsPattern returns true.
	 */
	private boolean nameIsBeginningOfNamedElement(ScriptElementList scriptElements, String string)
	{
		String upperCaseImportantPart = string.toUpperCase();
		
		List<String> names = new ArrayList<String>();
    	for (ScriptElement scriptElement : scriptElements)
		{			
    		String name = scriptElement.getName();
			if (name!=null && name.length()>0)
			{
				name = name.toUpperCase();
				names.add(name);
			}
		}
    	Collections.sort(names, StringUtils.getStringLengthComparator());
    	
    	for (String name : names)
		{
    		if (name.equals(upperCaseImportantPart))
    			return false;
    		if (name.startsWith(upperCaseImportantPart))
    		{
    			if (!StringUtils.stringContainsPattern(name, upperCaseImportantPart)) // "Reston" must not be considered the beginning of "R"
    				return true;
    		}
		}
    	
    	return false;
	}
	
	private List<String> createInsideKeywords()
	{
		// Copies the keyword array and sorts it by length before use; the three methods below do
		// the same for their arrays.
		List<String> keywords = new ArrayList<String> (EXAMPLE_INSIDE_KEYWORDS.length);
		for (String keyword : EXAMPLE_INSIDE_KEYWORDS)
			keywords.add(keyword);
		Collections.sort(keywords, StringUtils.getStringLengthComparator());
		
		return keywords;
	}
	
	private List<String> createInsideAltKeywords()
	{
		List<String> keywords = new ArrayList<String> (EXAMPLE_INSIDE_ALT_KEYWORDS.length);
		for (String keyword : EXAMPLE_INSIDE_ALT_KEYWORDS)
			keywords.add(keyword);
		Collections.sort(keywords, StringUtils.getStringLengthComparator());
		
		return keywords;
	}
	
	private List<String> createOutsideKeywords()
	{
		List<String> keywords = new ArrayList<String> (EXAMPLE_OUTSIDE_KEYWORDS.length);
		for (String keyword : EXAMPLE_OUTSIDE_KEYWORDS)
			keywords.add(keyword);
		Collections.sort(keywords, StringUtils.getStringLengthComparator());
		
		return keywords;
	}
	
	private List<String> createOutsideAltKeywords()
	{
		List<String> keywords = new ArrayList<String> (EXAMPLE_OUTSIDE_ALT_KEYWORDS.length);
		for (String keyword : EXAMPLE_OUTSIDE_ALT_KEYWORDS)
			keywords.add(keyword);
		Collections.sort(keywords, StringUtils.getStringLengthComparator());
		
		return keywords;
	}
	
	private List<String> createContinuousTimeKeywords()
	{
		List<String> keywords = new ArrayList<String>();
		// Each language's group is already sorted, but the combined list is just the four groups
		// in language order.
		keywords.addAll(fTimeOfDayMatcherEnglish.getContinuesTimeKeywords().keywords);
		keywords.addAll(fTimeOfDayMatcherGerman.getContinuesTimeKeywords().keywords);
		keywords.addAll(fTimeOfDayMatcherFrench.getContinuesTimeKeywords().keywords);
		keywords.addAll(fTimeOfDayMatcherSpanish.getContinuesTimeKeywords().keywords);
		return keywords;
	}
	
	/**
	 * The dash separator needs spaces on both sides, so hyphens inside words such as "SUN-UP" are
	 * not split; a slash is accepted anywhere.
	 */
	private static final String	DELIMITER_DASH					= " - ";
	private static final String	DELIMITER_SLASH				= "/";
	
	/**
	 * One keyword group; which is compared with each time-of-day element's
	 * kTimeOfDayWhichPropertyInfo value to find the element it stands for.
	 */
	private static class TimeOfDayKeywords
	{
		public final ArrayList<String> keywords = new ArrayList<String>();
		public final int which;
		
		TimeOfDayKeywords(int which)
		{
			this.which = which;
		}
		
		public final boolean add(String keyword)
		{
			return keywords.add(keyword);
		}

		public final void sort(Comparator<String> comparator)
		{
			Collections.sort(keywords, comparator);
		}
	}
	
	/**
	 * Holds nine keyword groups per language, filled by the subclass and then sorted by length in
	 * the constructor.
	 */
	private static abstract class TimeOfDayMatcher
	{
		protected final TimeOfDayKeywords fKeywordsDay = new TimeOfDayKeywords(1);
		protected final TimeOfDayKeywords fKeywordsNight = new TimeOfDayKeywords(2);
		protected final TimeOfDayKeywords fKeywordsDusk = new TimeOfDayKeywords(3);
		protected final TimeOfDayKeywords fKeywordsDawn = new TimeOfDayKeywords(4);
		protected final TimeOfDayKeywords fKeywordsMorning = new TimeOfDayKeywords(5);
		protected final TimeOfDayKeywords fKeywordsNoon = new TimeOfDayKeywords(6);
		protected final TimeOfDayKeywords fKeywordsAfternoon = new TimeOfDayKeywords(7);
		protected final TimeOfDayKeywords fKeywordsEvening = new TimeOfDayKeywords(8);
		protected final TimeOfDayKeywords fKeywordsLater = new TimeOfDayKeywords(9);
		
		/**
		 * The array order sets priority: groups are searched Day through Later, so if a heading
		 * matches both "NIGHT" and "LATER" it resolves to night.
		 */
		protected final TimeOfDayKeywords fAllKeywords[] =
			{
				fKeywordsDay, fKeywordsNight, fKeywordsDusk, fKeywordsDawn, fKeywordsMorning,
				fKeywordsNoon, fKeywordsAfternoon, fKeywordsEvening, fKeywordsLater	
			};

		/**
		 * addKeywords runs from this constructor before subclass field initialisers, so subclasses
		 * may only fill the inherited groups there.
		 */
		protected TimeOfDayMatcher()
		{
			addKeywords();
			sort();
		}
		
		protected abstract void addKeywords();
		
		protected void sort()
		{
			Comparator<String> stringLengthComparator = StringUtils.getStringLengthComparator();
			for (TimeOfDayKeywords keywords : fAllKeywords)
			{
				keywords.sort(stringLengthComparator);
			}
		}
	
		public final UUID createOrMatchTimeOfDay(String upperCasePhrase, List<String> foundPatterns, ScriptDocument scriptDocument)
		{
			for (TimeOfDayKeywords keywords : fAllKeywords)
			{
				UUID timeOfDayID = createOrMatchTimeOfDay(keywords, upperCasePhrase, foundPatterns, scriptDocument);
				if (timeOfDayID!=null)
					return timeOfDayID;
			}
			return null;
		}

		/**
		 * The pattern is appended even when findID finds no element, so the keyword is still
		 * removed from the location.
		 */
		public final UUID createOrMatchTimeOfDay(TimeOfDayKeywords keywords, String upperCasePhrase, List<String> foundPatterns, ScriptDocument scriptDocument)
		{
			String pattern = StringUtils.findPattern(upperCasePhrase, keywords.keywords);
			if (pattern!=null)
			{
				foundPatterns.add(pattern);
				return findID(keywords, scriptDocument);
			}
			return null;
		}

		/**
		 * Plain list membership, no pattern search; the string must equal a keyword exactly.
		 */
		public final UUID matchTimeOfDayExactly(String upperCaseString, ScriptDocument scriptDocument)
		{
			for (TimeOfDayKeywords keywords : fAllKeywords)
			{
				UUID timeOfDayID = matchTimeOfDayExactly(keywords, upperCaseString, scriptDocument);
				if (timeOfDayID!=null)
					return timeOfDayID;
			}
			
			return null;
		}
		
		public final UUID matchTimeOfDayExactly(TimeOfDayKeywords keywords, String upperCaseString, ScriptDocument scriptDocument)
		{
			if (!keywords.keywords.contains(upperCaseString))
				return null;
			
			return findID(keywords, scriptDocument);
		}

		/**
		 * Returns the first document time of day whose which value equals the group's, or null
		 * when the document has none for that period.
		 */
		public final UUID findID(TimeOfDayKeywords keywords, ScriptDocument scriptDocument)
		{
			for (ScriptElement scriptElement : scriptDocument.getTimesOfDay())
			{
				if (scriptElement.getValue(ScriptElementFactory.kTimeOfDayWhichPropertyInfo)==keywords.which)
				{
					return scriptElement.getID();
				}
			}
			return null;
		}
		
		/**
		 * Appends rather than replaces, so several matchers can fill one list.
		 */
		public final void addAllKeywords(List<String> allKeywords)
		{
			for (TimeOfDayKeywords keywords : fAllKeywords)
				allKeywords.addAll(keywords.keywords);
		}
		
		/**
		 * The Later group is what matchTimeOfDay maps back to the caller's daysTime.
		 */
		public final TimeOfDayKeywords getContinuesTimeKeywords()
		{
			return fKeywordsLater;
		}
	}
	
	/**
	 * Single letters "D" and "N" are listed here and again in other languages; because English is
	 * tried first it takes those matches.
	 */
	private static class TimeOfDayMatcherEnglish extends TimeOfDayMatcher
	{
		@Override
		protected void addKeywords()
		{
			fKeywordsDay.add("D");
			fKeywordsDay.add("DAY");
			fKeywordsDay.add("THE NEXT DAY");
			fKeywordsDay.add("NEXT DAY");
			fKeywordsDay.add("THE SAME DAY");
			fKeywordsDay.add("THAT SAME DAY");
			fKeywordsDay.add("THAT DAY");
			fKeywordsDay.add("SAME DAY");
			fKeywordsDay.add("DAY TIME");
			        		
			fKeywordsNight.add("N");
			fKeywordsNight.add("THAT NIGHT");
			fKeywordsNight.add("NIGHT");
			fKeywordsNight.add("EARLY NIGHT");
			fKeywordsNight.add("LATE NIGHT");
			fKeywordsNight.add("NEXT NIGHT");
			fKeywordsNight.add("THE NEXT NIGHT");
			fKeywordsNight.add("SAME NIGHT");
			fKeywordsNight.add("THAT SAME NIGHT");
			fKeywordsNight.add("NIGHT TIME");
			fKeywordsNight.add("MIDNIGHT");
			
			fKeywordsDawn.add("DAWN");
			fKeywordsDawn.add("FIRST LIGHT");
			fKeywordsDawn.add("SUNUP");
			fKeywordsDawn.add("SUN-UP");
			fKeywordsDawn.add("SUNRISE");
			fKeywordsDawn.add("SUN RISE");
			fKeywordsDawn.add("RISING OF SUN");
			fKeywordsDawn.add("RISING OF THE SUN");
			
			fKeywordsDusk.add("DUSK");
			fKeywordsDusk.add("TWILIGHT");
			fKeywordsDusk.add("MAGIC");
			fKeywordsDusk.add("SUNSET");
			fKeywordsDusk.add("SET OF SUN");
			fKeywordsDusk.add("SETTING OF THE SUN");
			fKeywordsDusk.add("SUNDOWN");
			
			fKeywordsMorning.add("MORNING");
			fKeywordsMorning.add("EARLY MORNING");
			fKeywordsMorning.add("LATE MORNING");
			fKeywordsMorning.add("EARLY DAY");
			
			fKeywordsNoon.add("NOON");
			
			fKeywordsAfternoon.add("AFTERNOON");
			fKeywordsAfternoon.add("EARLY AFTERNOON");
			fKeywordsAfternoon.add("LATE AFTERNOON");
			
			fKeywordsEvening.add("EVENING");
			fKeywordsEvening.add("EARLY EVENING");
			fKeywordsEvening.add("LATE EVENING");
			
			fKeywordsLater.add("CONTINUOUS");
			fKeywordsLater.add("SAME");
			fKeywordsLater.add("MOMENTS LATER");
			fKeywordsLater.add("A MOMENT LATER");
			fKeywordsLater.add("A MINUTE LATER");
			fKeywordsLater.add("MINUTES LATER");
			fKeywordsLater.add("SECONDS LATER");
			fKeywordsLater.add("SHORTLY LATER");
			fKeywordsLater.add("LATER");
			fKeywordsLater.add("SHORT TIME LEAP");
			fKeywordsLater.add("TIME LEAP");
			fKeywordsLater.add("SHORT LEAP IN TIME");
			fKeywordsLater.add("LEAP IN TIME");
		}
	}

	/**
	 * Umlaut spellings are listed alongside AE/UE/OE spellings because matching compares strings
	 * as written.
	 */
	private static class TimeOfDayMatcherGerman extends TimeOfDayMatcher
	{
		@Override
		protected void addKeywords()
		{
			fKeywordsDay.add("T");
			fKeywordsDay.add("TAG");
			fKeywordsDay.add("TAGS");
			fKeywordsDay.add("GLEICHER TAG");
			fKeywordsDay.add("DIESER TAG");
			fKeywordsDay.add("DERSELBE TAG");
			fKeywordsDay.add("DER SELBE TAG");
			fKeywordsDay.add("NÄCHSTER TAG");
			fKeywordsDay.add("DER NÄCHSTE TAG");
			fKeywordsDay.add("VORMITTAG");
			fKeywordsDay.add("VORMITTAGS");
			fKeywordsDay.add("SPÄTER VORMITTAG");
			fKeywordsDay.add("SPAETER VORMITTAG");
			
			fKeywordsNight.add("N");
			fKeywordsNight.add("NACHT");
			fKeywordsNight.add("NACHTS");
			fKeywordsNight.add("GLEICHE NACHT");
			fKeywordsNight.add("DIESE NACHT");
			fKeywordsNight.add("DIESELBE NACHT");
			fKeywordsNight.add("DIE SELBE NACHT");
			fKeywordsNight.add("NÄCHSTE NACHT");
			fKeywordsNight.add("DIE NÄCHSTE NACHT");
			fKeywordsNight.add("FRÜHE NACHT");
			fKeywordsNight.add("FRUEHE NACHT");
			fKeywordsNight.add("SPÄTE NACHT");
			fKeywordsNight.add("SPAETE NACHT");
			fKeywordsNight.add("MITTERNACHT");
			
			fKeywordsDawn.add("FRÜHER MORGEN");
			fKeywordsDawn.add("FRUEHER MORGEN");
			fKeywordsDawn.add("DÄM");
			fKeywordsDawn.add("DAEM");
			fKeywordsDawn.add("DÄMM");
			fKeywordsDawn.add("DAEMM");
			fKeywordsDawn.add("DÄMMERUNG");
			fKeywordsDawn.add("DÄMMRUNG");
			fKeywordsDawn.add("DAEMMERUNG");
			fKeywordsDawn.add("DAEMMRUNG");
			fKeywordsDawn.add("MORGENDÄM");
			fKeywordsDawn.add("MORGENDÄMM");
			fKeywordsDawn.add("MORGENDÄMMERUNG");
			fKeywordsDawn.add("MORGENDAEMMERUNG");
			fKeywordsDawn.add("MORGENDÄMMRUNG");
			fKeywordsDawn.add("MORGENDAEMMRUNG");
			fKeywordsDawn.add("MORGENGRAUEN");
			fKeywordsDawn.add("FRÜHMORGENS");
			fKeywordsDawn.add("FRUEHMORGENS");
			fKeywordsDawn.add("SONNENAUFGANG");
			
			fKeywordsDusk.add("ABENDDÄMMERUNG");
			fKeywordsDusk.add("ABENDDAEMMERUNG");
			fKeywordsDusk.add("ABENDDÄMMRUNG");
			fKeywordsDusk.add("ABENDDAEMMRUNG");
			fKeywordsDusk.add("ABENDDÄM");
			fKeywordsDusk.add("ABENDDAEM");
			fKeywordsDusk.add("ABENDDÄMM");
			fKeywordsDusk.add("ABENDDAEMM");
			fKeywordsDusk.add("SONNENUNTERGANG");
			
			fKeywordsMorning.add("MORGEN");
			fKeywordsMorning.add("MORGENS");
			fKeywordsMorning.add("SPÄTER MORGEN");
			fKeywordsMorning.add("SPAETER MORGEN");
			fKeywordsMorning.add("FRÜH");
			fKeywordsMorning.add("FRUEH");
			fKeywordsMorning.add("FRÜHER TAG");
			fKeywordsMorning.add("FRUEHER TAG");
			fKeywordsMorning.add("FRÜHER VORMITTAG");
			fKeywordsMorning.add("FRUEHER VORMITTAG");
			
			// A lone "M" counts as noon in German only; English has no single-letter noon keyword.
			fKeywordsNoon.add("M");
			fKeywordsNoon.add("MITTAG");
			fKeywordsNoon.add("MITTAGS");
			
			fKeywordsAfternoon.add("NACHMITTAG");
			fKeywordsAfternoon.add("NACHMITTAGS");
			fKeywordsAfternoon.add("FRÜHER NACHMITTAG");
			fKeywordsAfternoon.add("FRUEHER NACHMITTAG");
			fKeywordsAfternoon.add("SPÄTER NACHMITTAG");
			fKeywordsAfternoon.add("SPAETER NACHMITTAG");
			
			fKeywordsEvening.add("ABEND");
			fKeywordsEvening.add("ABENDS");
			fKeywordsEvening.add("FRÜHER ABEND");
			fKeywordsEvening.add("FRUEHER ABEND");
			fKeywordsEvening.add("SPÄTER ABEND");
			fKeywordsEvening.add("SPAETER ABEND");
			fKeywordsEvening.add("FRÜHABENDS");
			fKeywordsEvening.add("FRUEHABENDS");
			fKeywordsEvening.add("FRÜH ABENDS");
			fKeywordsEvening.add("FRUEH ABENDS");
			
			fKeywordsLater.add("FORTLAUFEND");
			fKeywordsLater.add("ETWAS SPÄTER");
			fKeywordsLater.add("WENIG SPÄTER");
			fKeywordsLater.add("MOMENTE SPÄTER");
			fKeywordsLater.add("EINEN MOMENT SPÄTER");
			fKeywordsLater.add("EINEN AUGENBLICK SPÄTER");
			fKeywordsLater.add("EINE MINUTE SPÄTER");
			fKeywordsLater.add("MINUTEN SPÄTER");
			fKeywordsLater.add("SEKUNDEN SPÄTER");
			fKeywordsLater.add("SPÄTER");
			fKeywordsLater.add("KURZ DARAUF");
			fKeywordsLater.add("KURZER ZEITSPRUNG");
			fKeywordsLater.add("ZEITSPRUNG");
		}
	}

	/**
	 * Keywords hold accented upper-case letters, so they match only headings that keep those
	 * accents after upper-casing.
	 */
	private static class TimeOfDayMatcherFrench extends TimeOfDayMatcher
	{
		@Override
		protected void addKeywords()
		{
			fKeywordsDay.add("J");
			fKeywordsDay.add("JOUR");
			fKeywordsDay.add("JOUR SUIVANT");
			fKeywordsDay.add("MÊME JOUR");
			
			fKeywordsNight.add("N");
			fKeywordsNight.add("NUIT");
			fKeywordsNight.add("NUIT SUIVANT");
			fKeywordsNight.add("MÊME NUIT");
			fKeywordsNight.add("MINUIT");
			
			fKeywordsDawn.add("AURORE");
			fKeywordsDusk.add("CRÉPUSCULE");
			fKeywordsMorning.add("MATIN");
			fKeywordsNoon.add("MIDI");
			fKeywordsAfternoon.add("APRÈS-MIDI");
			fKeywordsEvening.add("SOIR");
			
			fKeywordsLater.add("PLUS TARD");
			fKeywordsLater.add("MÊME");
			fKeywordsLater.add("À LA SUITE");
			fKeywordsLater.add("PEU APRÈS");
		}
	}

	/**
	 * "N" and "D" here are never reached by the matching order, since English already holds them.
	 */
	private static class TimeOfDayMatcherSpanish extends TimeOfDayMatcher
	{
		@Override
		protected void addKeywords()
		{
			fKeywordsDay.add("D");
			fKeywordsDay.add("DÍA");
			fKeywordsDay.add("DÍA SIGUIENTE");
			fKeywordsDay.add("MISMO DÍA");
			
			fKeywordsNight.add("N");
			fKeywordsNight.add("NOCHE");
			fKeywordsNight.add("NOCHE SIGUIENTE");
			fKeywordsNight.add("MISMO NOCHE");
			fKeywordsNight.add("MEDIANOCHE");
			
			fKeywordsDawn.add("ALBA");
			fKeywordsDusk.add("CREPÚSCULO");
			fKeywordsMorning.add("AMANECER");
			fKeywordsNoon.add("MEDIODÍA");
			fKeywordsAfternoon.add("TARDE");
			fKeywordsEvening.add("ATARDECER");
			
			fKeywordsLater.add("MÁS TARDE");
			fKeywordsLater.add("MISMO");
			fKeywordsLater.add("LUEGO");
			fKeywordsLater.add("DESPUÉS");
		}
	}

	/**
	 * Read by the constructor; these arrays are declared after sInstance, which is why that
	 * instance is created lazily.
	 */
	private static final String[]				EXAMPLE_INSIDE_KEYWORDS	= new String[]
																									{
			"INT",
			"I/E",
			"I / E",
			"I./E.",
			"I. / E.",
			"INNEN",
			// German typo
			"INEN", };
	
	/**
	 * Short alternative forms that detectSceneHeadingItems only consults when no primary inside
	 * keyword matched.
	 */
	private static final String[]				EXAMPLE_INSIDE_ALT_KEYWORDS	= new String[]
			{
			"INTERNAL",
			"INN",
			"IN",
			"I", };

	private static final String[]				EXAMPLE_OUTSIDE_KEYWORDS	= new String[]
																									{
			"EXT",
			"E/I",
			"E / I",
			"E./I.",
			"E. / I.",
			"AUßEN",
			"AUSSEN",
			// German typo
			"AUSEN", };
	
	/**
	 * Alternatives for outside, including single letters; "AUSS" and "AUS" cover shortened German
	 * spellings.
	 */
	private static final String[]				EXAMPLE_OUTSIDE_ALT_KEYWORDS	= new String[]
			{
			"EXTERNAL",
			"E",
			"AUSS",
			"AUS",
			"A", };
}
