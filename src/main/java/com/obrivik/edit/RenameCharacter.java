/*
 * Counts and renames a character's name across a script document: title pages, the annotations
 * template, acts, sequences and beats, locations, ideas, plots and their turning points, top-level
 * stations and character entries. The two scan methods walk the same tree with a name and add
 * whole-word matches into per-area old-name or new-name totals, which the getters and
 * foundAnyMention then read. replaceCharacterMentions makes the change in three steps. First it
 * rewrites dialog-name paragraphs in beats, then it replaces whole words elsewhere, then it
 * applies any extra text pairs. Which properties are read for each element kind comes from the
 * static ID arrays at the end.
 */
package com.obrivik.edit;

import com.obrivik.model.Plot;
import com.obrivik.model.PropertyIDs;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.ScriptElementList;
import com.obrivik.model.property.Property;
import com.obrivik.model.property.StringProperty;
import com.obrivik.model.property.TextProperty;
import com.obrivik.model.textsettings.ScriptTextSettings;
import com.obrivik.text.annotation.AnnotationTextObject;
import com.obrivik.text.document.Document;
import com.obrivik.text.document.Paragraph;
import com.obrivik.text.document.TextObject;
import com.obrivik.text.document.TextObjectList;
import com.obrivik.text.style.CharacterStyle;
import com.obrivik.text.style.ParagraphStyle;
import com.obrivik.undo.UndoableEditEvent;
import com.obrivik.util.StringUtils;

import org.apache.log4j.Logger;

public class RenameCharacter
{
    /**
     * Script whose elements are scanned and edited in place; annotation edits are reported to it
     * as undoable edits.
     */
    private final ScriptDocument                                 fDocument;
    /**
     * Totals from old-name scans, one per area; each scan adds to them and resets them only when
     * asked.
     */
    private int                                                  fOldExposeMentions;
    private int                                                  fOldTreatmentMentions;
    private int                                                  fOldScriptMentions;
    private int                                                  fOldLocationMentions;
    private int                                                  fOldCharacterMentions;
    private int                                                  fOldIdeaMentions;
    private int                                                  fOldPlotMentions;
    private int                                                  fOldAnnotationsMentions;
    /**
     * Same areas as the old-name totals, filled by scanDocumentForNewMentions.
     */
    private int                                                  fNewExposeMentions;
    private int                                                  fNewTreatmentMentions;
    private int                                                  fNewScriptMentions;
    private int                                                  fNewLocationMentions;
    private int                                                  fNewCharacterMentions;
    private int                                                  fNewIdeaMentions;
    private int                                                  fNewPlotMentions;
    private int                                                  fNewAnnotationsMentions;

    /**
     * An extra text swap applied after the name rename. Both fields must be non-null, and a pair
     * is skipped when either side is empty or both sides are equal.
     */
    public static class ReplacementPair
    {
        public String oldText;
        public String newText;
    }


    public RenameCharacter(ScriptDocument document)
    {
        fDocument = document;
    }

    /**
     * Resets both sets of totals, then scans the old name and then the new name over the whole
     * document.
     */
    public void scanDocumentForMentions(String oldCharacterName, String newCharacterName)
    {
        scanDocumentForOldMentions(oldCharacterName, true);        
        scanDocumentForNewMentions(newCharacterName, true);        
    }
    
    /**
     * Passing false for resetCounts keeps the existing totals, so a caller can sum matches for
     * several names. A null name throws here. An empty name leaves every total unchanged, because
     * all scan helpers return 0 for it.
     */
    public void scanDocumentForOldMentions(String oldCharacterName, boolean resetCounts)
    {
        // Uppercased once; every helper compares it against uppercased source text, so matching
        // ignores case.
        String name = oldCharacterName.toUpperCase();
        
        if (resetCounts)
        {
            fOldExposeMentions = 0;
            fOldTreatmentMentions = 0;
            fOldScriptMentions = 0;
            fOldLocationMentions = 0;
            fOldCharacterMentions = 0;
            fOldIdeaMentions = 0;
            fOldPlotMentions = 0;
            fOldAnnotationsMentions = 0;
        }

        // Paragraphs in this dialog-name style are matched as a whole stripped name, not searched
        // word by word.
        String characterStyle = ScriptTextSettings.kDialogNameSpec.name;
        
        // search all the title page
        TextProperty title = (TextProperty) fDocument.findProperty(PropertyIDs.TITLE_PAGE_EXPOSE);
        // The cast assumes the property is a TextProperty; a missing property comes back null and
        // adds 0.
        fOldExposeMentions      += scanElementForCharacter(title, characterStyle, name);
        
        title = (TextProperty) fDocument.findProperty(PropertyIDs.TITLE_PAGE_TREATMENT);
        fOldTreatmentMentions   += scanElementForCharacter(title, characterStyle, name);
        
        title = (TextProperty) fDocument.findProperty(PropertyIDs.TITLE_PAGE_SCRIPT);
        fOldScriptMentions      += scanElementForCharacter(title, characterStyle, name);
        
        TextProperty annotations = (TextProperty) fDocument.findProperty(PropertyIDs.ANNOTATIONS_TEMPLATE);
        fOldAnnotationsMentions += scanElementForCharacter(annotations, characterStyle, name);
        
        // search all the acts/seq/beats
        for (ScriptElement act : fDocument.getSteps())
        {
            // Each level of the act, sequence and beat tree adds into its own total: acts to
            // expose, sequences to treatment, beats to script.
            fOldExposeMentions         += scanElementForCharacter(act, characterStyle, name, sTextElementIDs);
            
            for (ScriptElement seq : act.getChildren())
            {
                fOldTreatmentMentions  += scanElementForCharacter(seq, characterStyle, name, sTextElementIDs);
                
                for (ScriptElement beat : seq.getChildren())
                {
                    fOldScriptMentions += scanElementForCharacter(beat, characterStyle, name, sTextElementIDs);
                    // Beats are scanned a second time with the annotation property list, and those
                    // matches go to the annotations total.
                    fOldAnnotationsMentions += scanElementForCharacter(beat, characterStyle, name, sAnnotationsIDs);
                }
            }
        }
        
		// search all the locations
		for (ScriptElement location : fDocument.getLocations())
		{
			fOldLocationMentions += scanElementForCharacter(location,
					characterStyle, name, sLocationIDs);
		}

        // search all the ideas
        for (ScriptElement idea : fDocument.getIdeas())
        {
            fOldIdeaMentions   += scanElementForCharacter(idea, characterStyle, name, sIdeaIDs);
        }
        
        // search all the plots
        for (ScriptElement p : fDocument.getPlots())
        {
            Plot plot = (Plot)p;
            // The plot's own properties and each turning point all add into the plot total.
            fOldPlotMentions += scanElementForCharacter(plot, characterStyle, name, sPlotIDs);
            for (ScriptElement turning : plot.getTurningPoints())
            {
                fOldPlotMentions += scanElementForCharacter(turning, characterStyle, name, sTurningPointIDs);
            }
        }
        
        // search all the stations
        for (ScriptElement station : fDocument.getChildren())
        {
        	// Top-level document children are scanned with the station list, and their matches
        	// also add into the plot total.
        	fOldPlotMentions += scanElementForCharacter(station, characterStyle, name, sStationIDs);
        }
        
        // search all the characters
        for (ScriptElement c : fDocument.getCharacters())
        {
            fOldCharacterMentions    += scanElementForCharacter(c, characterStyle, name, sCharacterIDs);
        } 
    }
        
    
    /**
     * Same traversal and totals layout as the old-name scan, but it fills only the fNew totals.
     * clearCounts plays the same role as resetCounts.
     */
    public void scanDocumentForNewMentions(String newCharacterName, boolean clearCounts)
    {
        String name = newCharacterName.toUpperCase();
        
        if (clearCounts)
        {
            fNewExposeMentions = 0;
            fNewTreatmentMentions = 0;
            fNewScriptMentions = 0;
            fNewLocationMentions = 0;
            fNewCharacterMentions = 0;
            fNewIdeaMentions = 0;
            fNewPlotMentions = 0;
            fNewAnnotationsMentions = 0;
        }

        String characterStyle = ScriptTextSettings.kDialogNameSpec.name;
        
        // search all the title page
        TextProperty title = (TextProperty) fDocument.findProperty(PropertyIDs.TITLE_PAGE_EXPOSE);
        fNewExposeMentions      += scanElementForCharacter(title, characterStyle, name);
        
        title = (TextProperty) fDocument.findProperty(PropertyIDs.TITLE_PAGE_TREATMENT);
        fNewTreatmentMentions   += scanElementForCharacter(title, characterStyle, name);
        
        title = (TextProperty) fDocument.findProperty(PropertyIDs.TITLE_PAGE_SCRIPT);
        fNewScriptMentions      += scanElementForCharacter(title, characterStyle, name);

        TextProperty annotations = (TextProperty) fDocument.findProperty(PropertyIDs.ANNOTATIONS_TEMPLATE);
        fNewAnnotationsMentions += scanElementForCharacter(annotations, characterStyle, name);
        
        // search all the acts/seq/beats
        for (ScriptElement act : fDocument.getSteps())
        {
            fNewExposeMentions         += scanElementForCharacter(act, characterStyle, name, sTextElementIDs);
            
            for (ScriptElement seq : act.getChildren())
            {
                fNewTreatmentMentions  += scanElementForCharacter(seq, characterStyle, name, sTextElementIDs);
                
                for (ScriptElement beat : seq.getChildren())
                {
                    fNewScriptMentions += scanElementForCharacter(beat, characterStyle, name, sTextElementIDs);
                    fNewAnnotationsMentions += scanElementForCharacter(beat, characterStyle, name, sAnnotationsIDs);
                }
            }
        }
        
		// search all the locations
		for (ScriptElement location : fDocument.getLocations())
		{
			fNewLocationMentions += scanElementForCharacter(location,
					characterStyle, name, sLocationIDs);
		}
		
        // search all the ideas
        for (ScriptElement idea : fDocument.getIdeas())
        {
            fNewIdeaMentions   += scanElementForCharacter(idea, characterStyle, name, sIdeaIDs);
        }
        
        // search all the plots
        for (ScriptElement p : fDocument.getPlots())
        {
            Plot plot = (Plot)p;
            fNewPlotMentions += scanElementForCharacter(plot, characterStyle, name, sPlotIDs);
            for (ScriptElement turning : plot.getTurningPoints())
            {
                fNewPlotMentions += scanElementForCharacter(turning, characterStyle, name, sTurningPointIDs);
            }
        }
           
        // search all the stations
        for (ScriptElement station : fDocument.getChildren())
        {
        	// As in the old-name scan, station matches go into the plot total.
        	fNewPlotMentions += scanElementForCharacter(station, characterStyle, name, sStationIDs);
        }
             
        // search all the characters
        for (ScriptElement c : fDocument.getCharacters())
        {
            fNewCharacterMentions    += scanElementForCharacter(c, characterStyle, name, sCharacterIDs);
        }
          

    }
        
    /**
     * Each getter returns the total from the scans so far, which is 0 before any scan.
     */
    public int getOldExposeMentions()
    {
        return fOldExposeMentions;
    }

    public int getOldTreatmentMentions()
    {
        return fOldTreatmentMentions;
    }

    public int getOldScriptMentions()
    {
        return fOldScriptMentions;
    }
    
    public int getOldLocationMentions()
    {
        return fOldLocationMentions;
    }
    
    public int getOldCharacterMentions()
    {
        return fOldCharacterMentions;
    }
    
    public int getOldIdeaMentions()
    {
        return fOldIdeaMentions;
    }
    
    public int getOldPlotMentions()
    {
        return fOldPlotMentions;
    }

    public int getOldAnnotationsMentions()
    {
        return fOldAnnotationsMentions;
    }

    public int getNewExposeMentions()
    {
        return fNewExposeMentions;
    }

    public int getNewTreatmentMentions()
    {
        return fNewTreatmentMentions;
    }

    public int getNewScriptMentions()
    {
        return fNewScriptMentions;
    }
    
    public int getNewLocationMentions()
    {
        return fNewLocationMentions;
    }
    
    public int getNewCharacterMentions()
    {
        return fNewCharacterMentions;
    }
    
    public int getNewIdeaMentions()
    {
        return fNewIdeaMentions;
    }
    
    public int getNewPlotMentions()
    {
        return fNewPlotMentions;
    }
    
    public int getNewAnnotationsMentions()
    {
        return fNewAnnotationsMentions;
    }

    /**
     * Only the old-name totals are checked, so matches of the new name never make this return
     * true.
     */
    public boolean foundAnyMention()
    {
        return ((fOldExposeMentions > 0) ||
                (fOldTreatmentMentions > 0) ||
                (fOldScriptMentions > 0) ||
                (fOldLocationMentions > 0) ||
                (fOldIdeaMentions > 0) ||
                (fOldPlotMentions > 0) ||
                (fOldCharacterMentions > 0) ||
                (fOldAnnotationsMentions > 0));
    }

    /**
     * Returns 0 for a null or empty name before touching the element. An ID with no property, or
     * with a property that is neither text nor string, adds nothing.
     */
    private int scanElementForCharacter(ScriptElement element, String characterStyleName, String upperCaseCharacterName, int[] eltsToScanIDs)
    {
        if ((upperCaseCharacterName == null) || (upperCaseCharacterName.length() == 0))
        {
            return 0;
        }
        int mentions = 0;
        for (int id : eltsToScanIDs)
        {
            // A null result fails both instanceof tests and is skipped.
            Property prop           = element.findProperty(id);
            if (prop instanceof TextProperty)
            {
                mentions += scanElementForCharacter((TextProperty)prop, characterStyleName, upperCaseCharacterName);
            }
            else if (prop instanceof StringProperty)
            {
                mentions += scanStringForCharacter(((StringProperty)prop).getValue(), upperCaseCharacterName);
            }
        }

        return mentions;
    }
    
    /**
     * Counts one match per dialog-name paragraph whose stripped name equals the name. Other
     * paragraphs and annotation notes add their whole-word matches. A null property counts 0.
     */
    private int scanElementForCharacter(TextProperty titleProperty, String characterStyleName, String upperCaseCharacterName)
    {
        if (titleProperty == null)
        {
            return 0;
        }

        int mentions = 0;

        Document title = titleProperty.getValue();

        int paragraphCount = title.countParagraphs();
        for (int i = 0; i < paragraphCount; i++)
        {
            Paragraph paragraph = title.paragraphAt(i);
            if (characterStyleName.equals(paragraph.getParagraphStyle().getName()))
            {
                String characterName = StringUtils.getStrippedCharacterName(paragraph.getText());
                // An exact whole-name match is required, so a dialog name line that strips to
                // "BOBBY" does not count for "BOB".
                if (characterName.length() != 0 && upperCaseCharacterName.equals(characterName.toUpperCase()))
                {
                    mentions++;
                }
            }
            else if (paragraph.getTextLength() >= upperCaseCharacterName.length())
            {
                        // Paragraphs shorter than the name cannot contain it and are not searched.
                        mentions += scanStringForCharacter(paragraph.getText(), upperCaseCharacterName);
            }
        }
        
        // Annotation objects embedded in the text are searched as plain strings, separately from
        // the paragraph text.
        TextObjectList textObjects = title.getTextObjects();
        int count = textObjects.countObjects();
        for (int i = 0; i < count; i++)
        {
            TextObject object = textObjects.objectAt(i);
            if (object instanceof AnnotationTextObject)
            {
                AnnotationTextObject note = (AnnotationTextObject)object;                
                mentions += scanStringForCharacter(note.getText(), upperCaseCharacterName);
            }
        }
        
        return mentions;
    }

    /**
     * Counts case-insensitive matches that have no letter directly before or after them. For "ANN"
     * in "Anna and Ann.", the match at 0 is followed by 'A' and is skipped; the only other match,
     * at 9, sits between a space and '.', so the result is 1. Digits and punctuation are not
     * letters, so "ANN2" counts.
     */
    private int scanStringForCharacter(String sourceString, String upperCaseCharacterName)
    {
        int count = 0;
        // A null string, a string shorter than the name, or an empty name gives 0. The empty check
        // keeps indexOf from matching at every position.
        if (sourceString != null && sourceString.length() >= upperCaseCharacterName.length() &&
                upperCaseCharacterName.length() > 0)
        {
            String upperCaseSourceString = sourceString.toUpperCase();
            int n = -1;
            int ofs = 0;
            while ((n=upperCaseSourceString.indexOf(upperCaseCharacterName, ofs)) >= 0)
            {
                // A match at index 0 has no preceding character to test.
                if (n > 0)
                {
                    if (Character.isLetter(upperCaseSourceString.charAt(n-1)))
                    {
                        // The search resumes after the rejected match, so matches that overlap it
                        // are never tested.
                        ofs = n + upperCaseCharacterName.length();
                        continue;
                    }
                }
                
                // Only checks the following character when the match does not end the string.
                if (upperCaseSourceString.length() > (n + upperCaseCharacterName.length()))
                {
                    if (Character.isLetter(upperCaseSourceString.charAt(n + upperCaseCharacterName.length())))
                    {
                        ofs = n + upperCaseCharacterName.length();
                        continue;
                    }
                }
                count++;
                ofs = n + upperCaseCharacterName.length();
            }
        }
        return count;
    }

    
    /**
     * Dialog names in beats are rewritten first using uppercased names. The whole-word pass then
     * skips dialog-name paragraphs. Secondary pairs run last, so they see text that already holds
     * the new name. The secondaryReplacements array must not be null; an empty array adds no extra
     * pass.
     */
    public void replaceCharacterMentions(String oldCharacterName,
                                         String newCharacterName,
                                         ReplacementPair[] secondaryReplacements)
    {
		String characterStyle = ScriptTextSettings.kDialogNameSpec.name;
		// This style object is compared with equals against each paragraph's style to find
		// dialog-name paragraphs.
		ParagraphStyle characterParagraphStyle = fDocument.getScriptTextSettings()
														  .getParagraphStyle(characterStyle);

		replaceAllDialogMentions(oldCharacterName.toUpperCase(), newCharacterName.toUpperCase(), characterParagraphStyle);
		replaceAllMentions(oldCharacterName, newCharacterName, characterParagraphStyle);

		for (ReplacementPair pair : secondaryReplacements)
		{
			if (pair.oldText.length() > 0 && pair.newText.length() > 0
					&& !pair.oldText.equals(pair.newText))
			{
				replaceAllMentions(pair.oldText, pair.newText,
						characterParagraphStyle);
			}
		}
    }

	/**
	 * Only beats, the third level under each act, are searched for dialog names.
	 */
	private void replaceAllDialogMentions(String upperOldName, String upperNewName,
			ParagraphStyle characterParagraphStyle)
	{
         // search all the acts/seq/beats
        for (ScriptElement act : fDocument.getSteps())
        {
            for (ScriptElement seq : act.getChildren())
            {
                for (ScriptElement element : seq.getChildren())
                {
                	replaceAllDialogMentions(element, upperOldName, upperNewName, characterParagraphStyle);
                }
            }
        }
    }

	private void replaceAllDialogMentions(ScriptElement element, String oldName, String newName,
			ParagraphStyle characterParagraphStyle)
	{
		// The cast assumes the TEXT property is a TextProperty; elements without one are left
		// alone.
		TextProperty prop = (TextProperty)element.findProperty(PropertyIDs.TEXT);
		if (prop == null)
			return;
		
		Document text = prop.getValue();		
		// The paragraph count is read again on each pass, after any replacement in the loop.
		for (int i = 0; i < text.countParagraphs(); i++)
		{
			Paragraph p = text.paragraphAt(i);
			if (p.getParagraphStyle().equals(characterParagraphStyle))
			{
                // The paragraph qualifies only if its stripped name, uppercased, equals the old
                // name.
                String characterName = StringUtils.getStrippedCharacterName(p.getText());
                if (characterName.length() != 0 &&
                	oldName.equals(characterName.toUpperCase()))
                {
		            // Now mark replace all old text with the new text.
		            // Care should be taken to make sure the character style of
		            // section being replaced is retained.
                	
                	// Find this specific text
		            String existing = p.getText().toUpperCase();
		            // If the name is not found, the paragraph is logged and skipped. Newlines in
		            // the logged text are swapped for a single character so the message stays on
		            // one line.
		            int location = existing.indexOf(oldName);
		            if (location < 0)
		            {
		            	Logger.getLogger(getClass())
		            		  .error("Found '" + oldName + "' in dialog paragraph '" +
		            				 existing.replace("\n", "\u00FE") + "', but unable to replace it!");
		            	continue;
		            }
		            
		            // Set character attributes based on old text
		            int textLength = p.getTextLength();
		            // String.replace changes every occurrence, not just whole words, and works on
		            // the uppercased text. The paragraph is therefore written back entirely in
		            // upper case.
		            String replacement = existing.replace(oldName, newName);
		            // The trailing paragraph break is kept out of both the range and the new text.
		            // For "BOB\n" renamed to "ROB", 3 characters are replaced by "ROB" and the
		            // break stays.
		            if (replacement.endsWith("\n"))
		            {
		            	replacement = replacement.substring(0, replacement.length() - 1);
		            	textLength--;
		            }
		            
		            // Replace the name with character paragraph style.
		            text.replace(p.getDocumentOffset(), textLength, 
		            			 replacement,
		            			 p.getCharacterStyle(0),
		            			 characterParagraphStyle);
                }					
			}
		}		
	}
	
    /**
     * Walks the same areas as the scan, plus the title page and template through the document's
     * own properties. Each text and string property found gets whole-word replacement in the
     * name's given case and in upper case.
     */
    private void replaceAllMentions(String oldCharacterName,
			                        String newCharacterName,
			                        ParagraphStyle characterParagraphStyle)
	{
		// search all the title page
        replaceAllMentions(fDocument, sTitlePageIDs, oldCharacterName, newCharacterName, characterParagraphStyle);
        // The document itself is passed as an element, so its template property is found with the
        // same lookup used for child elements.
        replaceAllMentions(fDocument, sAnnotationsTemplateIDs, oldCharacterName, newCharacterName, characterParagraphStyle);
        
        // search all the acts/seq/beats
        for (ScriptElement act : fDocument.getSteps())
        {
        	replaceAllMentions(act, sTextElementIDs, oldCharacterName, newCharacterName, characterParagraphStyle);
            
            for (ScriptElement seq : act.getChildren())
            {
            	replaceAllMentions(seq, sTextElementIDs, oldCharacterName, newCharacterName, characterParagraphStyle);
                // Beats are handled through their parent's child list, once with the text
                // properties and once with the annotation property.
                replaceAllMentions(seq.getChildren(), sTextElementIDs, oldCharacterName, newCharacterName, characterParagraphStyle);
                replaceAllMentions(seq.getChildren(), sAnnotationsIDs, oldCharacterName, newCharacterName, characterParagraphStyle);
            }
        }

		// search all the ideas
		replaceAllMentions(fDocument.getIdeas(), sIdeaIDs, oldCharacterName,
				newCharacterName, characterParagraphStyle);

		// search all the characters
		replaceAllMentions(fDocument.getCharacters(), sCharacterIDs,
				oldCharacterName, newCharacterName, characterParagraphStyle);
		
		// search all the plots
		for (ScriptElement p : fDocument.getPlots())
		{
			Plot plot = (Plot) p;
			replaceAllMentions(plot, sPlotIDs, oldCharacterName,
					newCharacterName, characterParagraphStyle);
			for (ScriptElement turning : plot.getTurningPoints())
			{
				replaceAllMentions(turning, sTurningPointIDs, oldCharacterName,
						newCharacterName, characterParagraphStyle);
			}
		}
		
		// Locations (places)
		replaceAllMentions(fDocument.getLocations(), sLocationIDs, oldCharacterName,
						newCharacterName, characterParagraphStyle);

		// search all the stations
		replaceAllMentions(fDocument.getChildren(), sStationIDs, oldCharacterName,
						newCharacterName, characterParagraphStyle);
	}

    /**
     * Applies the per-element replacement to every element in the list.
     */
    private void replaceAllMentions(ScriptElementList elements, int[] elementIDs, 
    								String oldCharacterName, String newCharacterName,
    								ParagraphStyle characterParagraphStyle)
    {
    	for (ScriptElement element : elements)
    	{
    		replaceAllMentions(element, elementIDs, oldCharacterName, newCharacterName, characterParagraphStyle);
    	}
    }
	
	/**
	 * Text properties keep styles and undo records for notes; string properties are replaced as
	 * plain strings.
	 */
	private void replaceAllMentions(ScriptElement element, int[] elementIDs, 
									String oldCharacterName, String newCharacterName,
									ParagraphStyle characterParagraphStyle)
	{
        for (int id : elementIDs)
        {
            Property prop = element.findProperty(id);
			if (prop instanceof TextProperty)
			{
	        	replaceAllMentions(element, (TextProperty)prop,
	        					   oldCharacterName, newCharacterName, characterParagraphStyle);
	       	}
			else if (prop instanceof StringProperty)
			{
	        	replaceAllMentions(element, (StringProperty)prop,
	        					   oldCharacterName, newCharacterName);
			}
        }	
    }

    /**
     * titleProperty is non-null here, because this is reached only after an instanceof check.
     */
    private void replaceAllMentions(ScriptElement element, TextProperty titleProperty, 
    							    String oldCharacterName, String newCharacterName,
    							    ParagraphStyle characterParagraphStyle)
    {
        Document title = titleProperty.getValue();

        for (int i = 0; i < title.countParagraphs(); i++)
        {
            Paragraph paragraph = title.paragraphAt(i);
			// Dialog-name paragraphs are left to the dialog pass, which compares whole names.
			if (paragraph.getParagraphStyle().equals(characterParagraphStyle))
			{
				continue;
			}
			
			// Two passes: first the exact given case, then upper case. Renaming "Bob" to "Rob"
			// turns "Bob met BOB" into "Rob met ROB", while "bob" in lower case is left alone.
			if (paragraph.getTextLength() >= oldCharacterName.length())
            {
				replaceAllWords(title, paragraph, 
						        oldCharacterName, newCharacterName);
				replaceAllWords(title, paragraph, 
								oldCharacterName.toUpperCase(), newCharacterName.toUpperCase());
            }
        }
        
        TextObjectList textObjects = title.getTextObjects();
        int count = textObjects.countObjects();
        for (int i = 0; i < count; i++)
        {
            TextObject object = textObjects.objectAt(i);
            if (object instanceof AnnotationTextObject)
            {
                AnnotationTextObject note = (AnnotationTextObject)object;
                
                // Replace names in the text. 
                String oldText = note.getText();
                if (oldText != null)
                {
                	String newText = oldText;
                	newText = replaceAllWords(newText, 
                							  oldCharacterName, newCharacterName);
                	newText = replaceAllWords(newText, 
							  				  oldCharacterName.toUpperCase(), newCharacterName.toUpperCase());
                	// Only notes whose text actually changed are written back and reported to the
                	// document as an undoable annotation edit.
                	if (!oldText.equals(newText))
                	{
                		note.setText(newText);
                        fDocument.notifyUndoableEditHappened(element,
                                new UndoableEditEvent(this,
                                      new ChangeAnnotationEdit(fDocument.getI18n(), note, 
                                    		  				   oldText, note.getModificationTime(), 
                                    		  				   true)));
                	}
                }
            }
        }
    }
    
    /**
     * Applies the same two-case whole-word replacement to a string property, skipping null values
     * or values shorter than the old name.
     */
    private void replaceAllMentions(ScriptElement element, StringProperty stringProperty, 
			   						String oldCharacterName, String newCharacterName)
    {
    	String oldText = stringProperty.getValue();
    	if (oldText == null || oldText.length() < oldCharacterName.length())
    		return;
    	
		/*
		 * Replace the mention of the name in upper case
		 * and any other case
		 */
    	String newText = oldText;
    	newText = replaceAllWords(newText, oldCharacterName, newCharacterName);
    	newText = replaceAllWords(newText, oldCharacterName.toUpperCase(), newCharacterName.toUpperCase());
    		
		// The value is set back even when no replacement happened.
		stringProperty.setValue(this, newText, true);           		
    }

	/**
	 * Finds whole-word matches in a snapshot of the paragraph text, then edits the live document.
	 * The offsets from earlier replacements are tracked so later positions still line up.
	 */
	private static void replaceAllWords(Document document,
									   Paragraph paragraph,
									   String oldWord, 
									   String newWord)
	{
		String existing = paragraph.getText();
		ParagraphStyle paraStyle = paragraph.getParagraphStyle();
		int ofs = 0;
		int previousReplacementsLength = 0;
		// Indices refer to the unchanged snapshot in existing, so each search continues after the
		// previous match in the original text.
		while ((ofs = existing.indexOf(oldWord, ofs)) >= 0)
		{
			if (ofs > 0)
			{
				if (Character.isLetter(existing.charAt(ofs-1)))
				{
					ofs = ofs + oldWord.length();
					continue;
				}
			}
			
			if (existing.length() > (ofs + oldWord.length()))
			{
				if (Character.isLetter(existing.charAt(ofs + oldWord.length())))
				{
					ofs = ofs + oldWord.length();
					continue;
				}
			}
			
			// Replace the whole-word occurrence
			int documentPosition = paragraph.getDocumentOffset() + ofs + previousReplacementsLength;
			// The style at the first matched character is reused, so the new word keeps the
			// formatting of the old one.
			CharacterStyle charStyle = document.getCharacterStyle(documentPosition);
			document.replace(documentPosition, oldWord.length(), newWord, charStyle, paraStyle);
			ofs = ofs + oldWord.length();
			previousReplacementsLength = previousReplacementsLength + newWord.length() - oldWord.length();
		}
	}
	
	/**
	 * String form of the whole-word replacement. It searches the original string and edits a copy,
	 * so "Bob met Bob" to "Robert" replaces at 0, then at 8 + 3 = 11, giving "Robert met Robert".
	 */
	private static String replaceAllWords(String existing, String oldWord, String newWord)
	{
		int ofs = 0, previousReplacementsLength = 0;
		StringBuilder text = new StringBuilder(existing);
		while ((ofs = existing.indexOf(oldWord, ofs)) >= 0)
		{
			if (ofs > 0)
			{
				if (Character.isLetter(existing.charAt(ofs-1)))
				{
					ofs = ofs + oldWord.length();
					continue;
				}
			}
			
			if (existing.length() > (ofs + oldWord.length()))
			{
				if (Character.isLetter(existing.charAt(ofs + oldWord.length())))
				{
					ofs = ofs + oldWord.length();
					continue;
				}
			}
			
			// Replace the whole-word occurrence
			int documentPosition = ofs + previousReplacementsLength;
	       	// previousReplacementsLength turns an index in the original string into an index in
	       	// the copy being edited.
	       	text.replace(documentPosition, documentPosition + oldWord.length(), newWord);			
			ofs = ofs + oldWord.length();
			previousReplacementsLength = previousReplacementsLength + newWord.length() - oldWord.length();
		}
			
		return text.toString();
	}

	/**
	 * Property IDs searched on acts, sequences and beats by both the scan and the replace passes.
	 */
	private static final int[]	sTextElementIDs				   = { 1, 9, 278 };
	private static final int[]	sAnnotationsIDs				   = { 288 };
	private static final int[]	sLocationIDs				   = { 1, 0, 125, 124 };
	/**
	 * Property IDs searched on each character entry.
	 */
	private static final int[]	sCharacterIDs				   = { 1, 98, 209, 164, 104, 317, 112, 105, 114, 109, 163,
																   165, 161, 181, 117, 103, 99, 111, 319, 113, 102,
																   108, 100, 368, 313, 162, 101, 160, 107, 367, 110,
																   106 };
	
	private static final int[]	sTurningPointIDs			   = { 206 };
	private static final int[]  sPlotIDs					   = { 1, 0, 281, 282, 283 };
	/**
	 * Property IDs searched on top-level document children.
	 */
	private static final int[]  sStationIDs					   = { 12, 13, 14, 15, 9 };
	/**
	 * Used only by the replace pass; the scan reads the title page through PropertyIDs constants
	 * instead.
	 */
	private static final int[]  sTitlePageIDs			       = { 210, 211, 212 };
    private static final int[]  sIdeaIDs                       = { 1, 0 };

    /**
     * Used only by the replace pass for the document's template; the scan looks it up by the
     * PropertyIDs constant.
     */
    private static final int[]  sAnnotationsTemplateIDs		   = { 289 };
}
