/*
 * Builds the cast report: a table with one row per named character, giving dialog blocks, words
 * spoken and scenes, each with its percentage of the script totals. generateReport renders the
 * plot as a script document and collects scene infos from it. It then scans the paragraphs to fill
 * the per-character statistics and totals, empties that same document, and writes the title, table
 * heading and rows into it. The totals and character maps are instance fields that are only ever
 * added to, so repeated calls on one instance keep accumulating.
 */
package com.obrivik.ui.swt.reports;

import com.obrivik.edit.TextLevelManager;
import com.obrivik.exporters.ExportOptions;
import com.obrivik.i18n.I18n;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.compound_text.CompoundDocumentCreator;
import com.obrivik.model.compound_text.DocumentAndPageModel;
import com.obrivik.model.textsettings.ScriptTextSettings;
import com.obrivik.model.textsettings.TextSettings;
import com.obrivik.text.document.Document;
import com.obrivik.text.document.Paragraph;
import com.obrivik.text.style.CharacterStyle;
import com.obrivik.text.style.ParagraphStyle;
import com.obrivik.text.style.TabStop;
import com.obrivik.text.style.TextAlignment;
import com.obrivik.textengine.Color;
import com.obrivik.textengine.LineStyle;
import com.obrivik.textengine.UnderlineStyle;
import com.obrivik.util.Length;
import com.obrivik.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class ReportGeneratorCast extends AbstractReportGeneratorCharacters {

	/**
	 * Script-wide totals, used as the denominators of the percentage columns.
	 */
	private int fTotalWordCount;
	private int fTotalDialogBlockCount;
	private int fTotalSceneCount;
	
	
	public ReportGeneratorCast( I18n i18n,  String documentTitle )
	{
		super( i18n, documentTitle );
	}
	

	
	// ----- Basics -------------------------------------------------------------------------------

	@Override
	public String getDocumentNamePattern()
	{
		return Messages.REPORT_CAST;
	}


	@Override
	public Document generateReport(
			ScriptDocument plot,
			CompoundDocumentCreator compoundDocumentCreator,
			TextSettings reportTextSettings
	) {
		ExportOptions exportOptions = new ExportOptions();
		exportOptions.plot = plot;
		TextSettings scriptTextSettings = plot.getScriptTextSettings();
		ElementOffsetMap elementOffsetMap = new ElementOffsetMap();
		// The element offset map is filled during rendering so that collectSceneInfos can locate
		// each scene's text.
		DocumentAndPageModel compoundDocument = compoundDocumentCreator
				.createScriptDocument( plot, exportOptions, false, true, scriptTextSettings, scriptTextSettings.getSceneHeadingLayout(), elementOffsetMap );
		Document documentWithSummary = compoundDocument.document;
		
		ReportUtils.collectSceneInfos( plot, compoundDocument, fSceneInfos, elementOffsetMap );
		scanParagraphs( documentWithSummary );
		
		// The rendered text is needed only for counting; the emptied document keeps its default
		// styles, which the title and table then use.
		documentWithSummary.remove( 0, documentWithSummary.getTextLength() );
		int index = prependTitle( documentWithSummary, 0 );
		prependCharacterInfo( plot, documentWithSummary, index );
		
		generateDefaultHeaderFooter( reportTextSettings );
		
		// The final styles come from reportTextSettings, whose user template also receives the
		// header and footer.
		return TextLevelManager.replaceStyles( documentWithSummary, reportTextSettings );
	}
	
	
	/**
	 * Walks the paragraphs by the name of their named ancestor style. A scene heading advances the
	 * scene index. A dialog paragraph adds its word count to the total and to the current speaker.
	 * A parenthetical keeps the speaker, and any other style clears it, while a dialog name also
	 * starts a block for its upper-cased name. Example: name ANNA, then 5-word dialog,
	 * parenthetical and 3-word dialog gives ANNA one block and 8 words.
	 */
	private void scanParagraphs( Document documentWithSummary )
	{
		String dialogNameStyle = ScriptTextSettings.kDialogNameSpec.name;
		String dialogStyle = ScriptTextSettings.kDialogSpec.name;
		String parentheticalStyle = ScriptTextSettings.kParentheticalSpec.name;
		String sceneHeadingStyle = ScriptTextSettings.kPrimaryHeadingSpec.name;
		
		// Starts at -1, so dialog before the first heading is not tied to any scene.
		int sceneIndex = -1;
		String currentCharacter = null;
		int iPar = 0;
		while ( iPar < documentWithSummary.countParagraphs() ) {
			Paragraph paragraph = documentWithSummary.paragraphAt( iPar++ );
			ParagraphStyle parStyle =  paragraph.getParagraphStyle().getNamedAncestor();
			if ( parStyle != null ) {
				String styleName = parStyle.getName();
				if ( sceneHeadingStyle.equals( styleName ) ) {
					++sceneIndex;
					++fTotalSceneCount;
				}
				else if ( dialogStyle.equals( styleName ) ) {
					int wordCount = StringUtils.countWords( paragraph.getText() );
					fTotalWordCount += wordCount;
					if ( currentCharacter != null )
						recordCharacterWords( currentCharacter, wordCount );
				}
				else if ( parentheticalStyle.equals( styleName ) ) {
					// okay, nothing to do
				}
				else {
					currentCharacter = null;
					if ( dialogNameStyle.equals( styleName ) ) {
						// A block with an empty name counts toward the total but is credited to
						// nobody.
						fTotalDialogBlockCount++;
						String characterName = ReportUtils.getCharacterName( paragraph );
						if ( characterName.length() > 0 ) {
							// Upper-casing merges names that differ only in case and matches the
							// upper-cased names looked up in prependCharacterInfo.
							characterName = characterName.toUpperCase();
							currentCharacter = characterName;
							recordCharacterAppearance( characterName, sceneIndex );
						}
					}
				}
			}
		}
	}

	/**
	 * Inserts a bold, underlined heading and then one row per sorted character with a non-empty
	 * name. Right-aligned tab stops for the rows are derived from where the tabs sit in the
	 * heading.
	 */
	private void prependCharacterInfo( ScriptDocument plot, Document document, int index )
	{
		ParagraphStyle parStyle = document.getDefaultParagraphStyle();
		
		parStyle = new ParagraphStyle( parStyle );
		String heading = Messages.REPORT_CAST_TABLE_HEADING;
		int nTabs = 0;
		int iTab = heading.indexOf('\t');
		List<Integer> relativeTabStopWidths = new ArrayList<Integer>();
		int totalTabStopOffsets = 0;
		// Each tab gets a width taken from its distance to the next tab, or to the end of the
		// heading for the last tab.
		while ( iTab >= 0 ) {
			nTabs++;
			int pos = iTab;
			iTab = heading.indexOf( '\t', pos + 1 );
			int tabStopSize;
			if ( iTab >= 0 ) {
				if ( relativeTabStopWidths.size() == 0 )
					// first tab stop: offset from no-indent margin
					tabStopSize = iTab; 
				else
					// following tab stops: offset from the preceding tab stop
					tabStopSize = iTab - pos + 1; 
			}
			else
				tabStopSize = heading.length() - pos + 1;
			totalTabStopOffsets += tabStopSize;
			relativeTabStopWidths.add( tabStopSize );
		}
		if ( nTabs > 0 ) {
			TabStop[] tabStops = new TabStop[nTabs];
			final int left = 25;
			final int tabStopSpread = 140;
			final int gradientDelta = 16;
			int offset = left;
			// The widths, each padded by gradientDelta, are scaled so the stops spread over about
			// tabStopSpread mm after left, and integer division truncates each step. Example:
			// "Name\tA\tB" gives widths 6 and 3 and a normalization of 9+32=41, so the steps are
			// 3080/41=75 and 2660/41=64 and the stops fall at 100 mm and 164 mm.
			int normalizationsum = totalTabStopOffsets + ( gradientDelta * nTabs );
			for ( int i = 0; i < nTabs; ++i ) {
				int increment = ( relativeTabStopWidths.get( i ) + gradientDelta );
				int units = ( tabStopSpread * increment ) / normalizationsum;
				offset += units;
				tabStops[i] = new TabStop( new Length( offset, Length.Unit.MM ), TextAlignment.RIGHT );
			}
			
			parStyle.setTabStops( tabStops );
		}
		
		CharacterStyle charStyle = document.getDefaultCharacterStyle();
		charStyle = new CharacterStyle( charStyle );
		charStyle.setUnderlined( new UnderlineStyle( LineStyle.SINGLE, Color.BLACK ) );
		charStyle.setBold( true );
		// The heading uses the fixed 10 pt of sFontSize; the rows keep the default font size.
		charStyle.setFontSize( sFontSize );
		document.insert( index, heading, charStyle, parStyle );
		index += heading.length();
		
		// Names are upper-cased to match the keys written by scanParagraphs.
		for ( ScriptElement character : plot.getSortedCharacters() ) {
			String name = character.getName();
			if ( name != null ) {
				name = name.toUpperCase();
				if ( name.length() != 0 )
					index = prependCharacterInfo( document, name, index, parStyle );
			}
		}
	}

	private static final int sFontSize = 10;
	
	/**
	 * Fills the row pattern for one character, inserts it at index, and returns the index after
	 * it. A character with no recorded dialog is logged and shown with zero counts. Percentages
	 * are rounded and stay 0 when the total is 0; for example, 3 of 8 dialog blocks gives
	 * round(37.5) = 38.
	 */
	private int prependCharacterInfo( Document document, String characterName, int index,
			ParagraphStyle parStyle )
	{
		CharacterInfo characterInfo = fCharacterInfos.get( characterName );
		if ( characterInfo == null ) {
			Logger logger = Logger.getLogger( getClass() );
			logger.warn( "There should be a CharacterInfo for '" + characterName + "', but none was found." );
			characterInfo = new CharacterInfo();
		}
		
		String characterString = Messages.REPORT_CAST_TABLE_PATTERN
				.replace( "%CharacterName%", characterName ) //$NON-NLS-1$
				.replace( "%TimesSpoken%", 
						String.format( "%d", characterInfo.dialogBlockCount ) ); //$NON-NLS-1$
		int percent = 0;
		if ( fTotalDialogBlockCount > 0 )
			percent = Math.round( (100.0f * characterInfo.dialogBlockCount) / fTotalDialogBlockCount );
		characterString = characterString
				.replace( "%TimesSpokenPercent%",
						  String.format( "%d", percent ) ) //$NON-NLS-1$
				.replace( "%WordsSpoken%",  //$NON-NLS-1$
						String.format( "%d", characterInfo.wordCount ) ); //$NON-NLS-1$
		percent = 0;
		if ( fTotalWordCount > 0 )
			percent = Math.round( (100.0f * characterInfo.wordCount) / fTotalWordCount );
		characterString = characterString
				.replace( "%WordsSpokenPercent%", //$NON-NLS-1$
						  String.format( "%d", percent ) ) //$NON-NLS-1$
				.replace( "%SpeakingScenes%", //$NON-NLS-1$
						  String.format( "%d", characterInfo.speakingScenes.size() ) ); //$NON-NLS-1$
		percent = 0;
		if ( fTotalSceneCount > 0 )
			percent = Math.round( (100.0f * characterInfo.speakingScenes.size()) / fTotalSceneCount );
		characterString = characterString
				.replace( "%SpeakingScenesPercent%", //$NON-NLS-1$
						  String.format( "%d", percent ) ); //$NON-NLS-1$
		// Unlike speakingScenes, this counts the scene infos whose character set, as collected by
		// collectSceneInfos, contains the name.
		int totalScenes = getTotalScenes( characterName );
		characterString = characterString
				.replace( "%TotalScenes%", //$NON-NLS-1$
						  String.format( "%d", totalScenes ) ); //$NON-NLS-1$
		percent = 0;
		if ( fTotalSceneCount > 0 )
			percent = Math.round( (100.0f * totalScenes) / fTotalSceneCount );
		characterString = characterString
				.replace( "%TotalScenesPercent%", //$NON-NLS-1$
						  String.format( "%d", percent ) ); //$NON-NLS-1$

		document.insert( index, characterString, document.getDefaultCharacterStyle(), parStyle );
		index += characterString.length();
		
		return index;
	}
	
	/**
	 * Substitutes the plot document title into the title pattern; prependTitle and the header then
	 * translate the result.
	 */
	@Override
	protected String generateTitle()
	{
		return Messages.REPORT_CAST_TITLE_PATTERN.replace( "%Title%", this.fDocumentTitle );
	}


}
