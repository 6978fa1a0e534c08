/*
 * Shared base for report generators: it keeps the translator and the document title, copies the
 * base font of the active script level into the report's text settings, and inserts a title and an
 * optional title page into a report document. Subclasses supply generateTitle. prependTitle and
 * the header both pass that title through the translator's format. generateDefaultHeaderFooter
 * rewrites the user template's header with the title and its footer with the current date, and
 * switches both on. Failures there are logged and swallowed, so the report still completes.
 */
package com.obrivik.ui.swt.reports;

import com.obrivik.i18n.I18n;
import com.obrivik.model.PropertyIDs;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.property.OptionProperty;
import com.obrivik.model.property.TextProperty;
import com.obrivik.model.textsettings.HeaderFooterSettings;
import com.obrivik.model.textsettings.ProxyTextSettingsTemplate;
import com.obrivik.model.textsettings.TextSettings;
import com.obrivik.model.textsettings.TextSettingsTemplate;
import com.obrivik.text.document.Document;
import com.obrivik.text.style.CharacterStyle;
import com.obrivik.text.style.PageType;
import com.obrivik.text.style.ParagraphStyle;
import com.obrivik.text.style.TextAlignment;
import com.obrivik.textengine.CapsStyle;
import com.obrivik.textengine.Font;
import com.obrivik.util.Length;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.log4j.Logger;

public abstract class AbstractReportGenerator implements ReportGenerator {

	
	/**
	 * Translator applied to the pattern returned by generateTitle before the title is shown.
	 */
	protected final I18n fI18n;
	/**
	 * Title of the plot document; subclasses such as ReportGeneratorCast substitute it into their
	 * title patterns.
	 */
	protected final String fDocumentTitle;

	
	protected AbstractReportGenerator( I18n i18n, String documentTitle )
	{
		fI18n = i18n;
		fDocumentTitle = documentTitle;
	}

	
	/**
	 * Returns the untranslated title text; prependTitle and generateHeaderWithTitle both run it
	 * through fI18n.format.
	 */
	protected abstract String generateTitle();


	/**
	 * Hook for copyTextSettings; with the default false, copyTextSettings copies nothing.
	 */
	protected boolean changeBaseFont()
	{
		return false;
	}
	
	
	@Override
	public void copyTextSettings( ScriptDocument script, TextSettings reportTextSettings )
	{
		// Uses the text settings of the first active level, checking frames, then scenes, then
		// steps, and falls back to the default settings when none is active.
		if ( changeBaseFont() ) {
			TextSettings baseSettings = script.getDefaultTextSettings();
			if ( script.isLevelFramesActivated() )
				baseSettings = script.getScriptTextSettings();
			else if ( script.isLevelScenesActivated() )
				baseSettings = script.getTreatmentTextSettings();
			else if ( script.isLevelStepsActivated() )
				baseSettings = script.getExposeTextSettings();
	
			// Proxy templates are resolved first, so the font is read from the settings a proxy
			// points to rather than from the proxy template itself.
			ReportUtils.copyBaseFontSettings(
					this,
					resolveEffectiveTextSettings(baseSettings).getCurrentTemplate(),
					reportTextSettings.getCurrentTemplate() );
		}
	}
	
	/**
	 * While the current template is a ProxyTextSettingsTemplate, moves on to the settings that
	 * proxy refers to. Returns the first settings whose current template is not a proxy, or the
	 * argument itself when it has no proxy.
	 */
	protected static TextSettings resolveEffectiveTextSettings( TextSettings textSettings )
	{
		TextSettingsTemplate template = textSettings.getCurrentTemplate();
		while ( template instanceof ProxyTextSettingsTemplate ) {
			ProxyTextSettingsTemplate proxy = (ProxyTextSettingsTemplate) template;
			textSettings = proxy.getProxiedTextSettings();
			template = textSettings.getCurrentTemplate();
		}
		return textSettings;
	}


	private String generatedTranslatedTitle()
	{
		return fI18n.format( generateTitle() );
	}
	

	/**
	 * Inserts the translated title at insertionIndex and returns the index just past it, so
	 * callers can chain further insertions. The title uses the document's default styles made bold
	 * and all caps at 1.2 times the default font size (12 pt becomes 14.4 pt). It is centered,
	 * with bottom spacing equal to the unscaled font size in points.
	 */
	protected int prependTitle( Document document, int insertionIndex )
	{
		String title = generatedTranslatedTitle();

		CharacterStyle charStyle = new CharacterStyle( document.getDefaultCharacterStyle() );
		charStyle.setBold( true );
		Font font = charStyle.getFont();
		charStyle.setFontSize( font.getSize() * 1.2f );
		charStyle.setCapsStyle( CapsStyle.ALL_CAPS );
		
		ParagraphStyle parStyle = new ParagraphStyle( document.getDefaultParagraphStyle() );
		parStyle.setAlignment( TextAlignment.CENTERED );
		parStyle.setParagraphSpacingBottom(
				new Length( font.getSize(), Length.Unit.POINT ) );
		
		document.insert( insertionIndex, title, charStyle, parStyle );
		
		insertionIndex += title.length();
		return insertionIndex;
	}

	/**
	 * Puts the text of the property with id frameId in front of the document as a title page and
	 * returns the number of characters inserted. Returns 0 when the property is missing or its
	 * text is empty. The existing first paragraph is restyled to force a page break, so the
	 * contents start on a new page.
	 */
	protected int prependTitlePage( Document document, ScriptDocument plot, int frameId )
	{
		// Does this plot have a title page?
		TextProperty titleProperty = (TextProperty) plot.findProperty( frameId );
		if ( titleProperty == null )
			return 0;
		
		Document titlePageDocument = titleProperty.getValue();
		if ( titlePageDocument.getTextLength() == 0 )
			return 0;
		
		// Make sure the document ends with a newline
		if ( !titlePageDocument.endsWith( "\n" ) ) {
			// Works on a clone, so the appended newline stays out of the document held by the
			// property.
			titlePageDocument = titlePageDocument.clone();
			titlePageDocument.append( "\n", titlePageDocument.getDefaultCharacterStyle() );
		}
		
		// Force a page break before the first content paragraph
		ParagraphStyle contentsParagraphStyle = document.paragraphAt( 0 ).getParagraphStyle();
		ParagraphStyle modifiedParagraphStyle = new ParagraphStyle( contentsParagraphStyle );
		modifiedParagraphStyle.setForcePageBreakBefore( PageType.ANY );
		document.setParagraphStyle( 0, modifiedParagraphStyle );
		
		// Insert the title page in front of the contents
		document.insert( 0, titlePageDocument );
		
		// The returned length includes any newline appended above.
		return titlePageDocument.getTextLength();
	}

	
	
	
	// ----- Header and Footer (with title and date of printing) ----------------------------------
	
	
	private final void setUserMode( HeaderFooterSettings headerFooterSettings )
	{
		// Sets the mode option to 1 and turns the header or footer on, without recording undo
		// steps.
		OptionProperty modeProperty = (OptionProperty) headerFooterSettings.findProperty( PropertyIDs.PAGE_HEADER_FOOTER_MODE );
		modeProperty.setValueNoUndo( this, 1 );
		final boolean enabled = true;
		headerFooterSettings.setValueNoUndo( this, PropertyIDs.PAGE_HEADER_FOOTER_SHOW, enabled );
	}
	
	private final TextSettingsTemplate getUserTemplate( TextSettings textSettings )
	{
		int userIndex = textSettings.getUserTemplateIndex();
		// Casts the child at the user template index; any exception here is caught by the header
		// and footer generators.
		return (TextSettingsTemplate) textSettings.getChildren().get( userIndex );
	}
	
	private final CharacterStyle getSmallFontStyle( Document headerFooterDocument )
	{
		return this.getScaledFontStyle( headerFooterDocument, 0.8f );
	}
	
	/**
	 * Copies the document's default character style with its font size multiplied by factor;
	 * getSmallFontStyle passes 0.8, so 10 pt becomes 8 pt.
	 */
	private final CharacterStyle getScaledFontStyle( Document headerFooterDocument, float factor )
	{
		CharacterStyle sourceStyle = headerFooterDocument.getDefaultCharacterStyle();
		CharacterStyle smallFontStyle = new CharacterStyle( sourceStyle );
		smallFontStyle.setFontSize( smallFontStyle.getFont().getSize() * factor );
		return smallFontStyle;
	}
	
	/**
	 * Writes both the title header and the date footer into the user template of
	 * reportTextSettings.
	 */
	protected final void generateDefaultHeaderFooter( TextSettings reportTextSettings )
	{
		this.generateHeaderWithTitle( reportTextSettings );
		this.generateFooterWithDate( reportTextSettings );
	}
	
	/**
	 * Replaces the user template's header text with the translated title in the small font, keeps
	 * the style of the first paragraph, and enables the header. Any exception is logged as a
	 * warning instead of being rethrown.
	 */
	protected final void generateHeaderWithTitle( TextSettings reportTextSettings )
	{
		try {
			TextSettingsTemplate userTemplate = getUserTemplate( reportTextSettings );
			HeaderFooterSettings headerFooterSettings = userTemplate.getHeaderSettings();
			setUserMode( headerFooterSettings );
			
			TextProperty textProperty = (TextProperty) headerFooterSettings.findProperty( PropertyIDs.TEXT );
			Document headerFooterDocument = textProperty.getValue();
			CharacterStyle smallFontStyle = getSmallFontStyle( headerFooterDocument );
			ParagraphStyle parStyle = headerFooterDocument.paragraphAt( 0 ).getParagraphStyle();
			
			// The old text is removed only after the style of its first paragraph has been read,
			// so the new text keeps that paragraph style.
			headerFooterDocument.remove( 0, headerFooterDocument.getTextLength() );
			headerFooterDocument.append( generatedTranslatedTitle(), smallFontStyle, parStyle );
		}
		catch ( Exception e ) {
			Logger logger = Logger.getLogger( ReportGeneratorCast.class );
			logger.warn( "Failed to generate header with title.", e );
		}
	}
	
	/**
	 * Works like the header, but the footer gets two tabs followed by today's date in the default
	 * locale's medium date format.
	 */
	protected final void generateFooterWithDate( TextSettings reportTextSettings )
	{
		try {
			TextSettingsTemplate userTemplate = getUserTemplate( reportTextSettings );
			HeaderFooterSettings headerFooterSettings = userTemplate.getFooterSettings();
			setUserMode( headerFooterSettings );
			
			TextProperty textProperty = (TextProperty) headerFooterSettings.findProperty( PropertyIDs.TEXT );
			Document headerFooterDocument = textProperty.getValue();
			CharacterStyle smallFontStyle = getSmallFontStyle( headerFooterDocument );
			ParagraphStyle parStyle = headerFooterDocument.paragraphAt( 0 ).getParagraphStyle();
			
			headerFooterDocument.remove( 0, headerFooterDocument.getTextLength() );
			// The two tabs push the date past the first two tab stops of the footer's paragraph
			// style.
			headerFooterDocument.append( "\t\t", smallFontStyle, parStyle ); //$NON-NLS-1$
			DateFormat dateFormat = DateFormat.getDateInstance( DateFormat.MEDIUM, Locale.getDefault() );
			String todayDate = dateFormat.format( new Date() );
			headerFooterDocument.append( todayDate, smallFontStyle, parStyle );
		}
		catch ( Exception e ) {
			Logger logger = Logger.getLogger( ReportGeneratorCast.class );
			logger.warn( "Failed to generate footer with date.", e );
		}
	}
	
	
}
