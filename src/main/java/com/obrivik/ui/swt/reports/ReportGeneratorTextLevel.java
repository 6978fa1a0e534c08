/*
 * Builds a report text document for one export level (exposé, treatment or script) by having a
 * CompoundDocumentCreator fill a StyledTextDocumentBuilder and then post-processing the built
 * document. generateReport takes the level's own text settings from the source document, prepends
 * a title when no title page was built, drops annotation objects unless notes are kept, replaces
 * character styles and finally applies the caller's text settings. copyTextSettings copies the
 * level's settings into the report's settings but keeps the report's template index. The
 * constructor fixes the level, plot, element list, title-page and note options for every later
 * call.
 */
package com.obrivik.ui.swt.reports;

import com.obrivik.edit.TextLevelManager;
import com.obrivik.exporters.ExportLevel;
import com.obrivik.exporters.ExportOptions;
import com.obrivik.i18n.I18n;
import com.obrivik.model.Plot;
import com.obrivik.model.PropertyIDs;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptElementList;
import com.obrivik.model.compound_text.CompoundDocumentCreator;
import com.obrivik.model.compound_text.StyledTextDocumentBuilder;
import com.obrivik.model.textsettings.ExposeTextSettings;
import com.obrivik.model.textsettings.TextSettings;
import com.obrivik.text.annotation.AnnotationTextObject;
import com.obrivik.text.document.Document;
import com.obrivik.text.document.TextObjectList;

/**
 * Generates a report document based on a ObriVik text level such as exposé, treatment, or script.
 */
public class ReportGeneratorTextLevel extends AbstractReportGenerator
{
	/**
	 * Drives every switch below; a level other than the three handled falls back to script
	 * building or to the generic name and title patterns.
	 */
	private final ExportLevel fExportLevel;
	private final Plot fPlot;
	private final ScriptElementList fElements;
	private final boolean fPrependTitlePage;
	private final boolean fKeepTextNotes;
	
	public ReportGeneratorTextLevel(I18n i18n, String documentTitle, ExportLevel exportLevel, Plot limitToPlot,
					ScriptElementList limitToFrames, boolean prependTitlePage, boolean keepTextNotes) 
	{
		super(i18n, documentTitle);
		fExportLevel = exportLevel;
		fPlot = limitToPlot;
		fElements = limitToFrames;
		fPrependTitlePage = prependTitlePage;
		fKeepTextNotes = keepTextNotes;
	}

	@Override public String getDocumentNamePattern()
	{
		switch (fExportLevel)
		{
		case EXPOSE:
			return Messages.REPORT_EXPOSE;
			
		case TREATMENT:
			return Messages.REPORT_TREATMENT;
			
		case SCRIPT:
			return Messages.REPORT_SCRIPT;
			
		default:
			// fallback -- should not occur
			return Messages.REPORT_DOCUMENT_PATTERN;
		}
	}
	
	@Override public Document generateReport(ScriptDocument scriptDocument, CompoundDocumentCreator compoundDocumentCreator, TextSettings textSettings)
	{
		ExportOptions exportOptions = new ExportOptions();
		// Only the plot is set on the export options; the element list goes straight to the
		// builder call.
		exportOptions.plot = fPlot;
		
		StyledTextDocumentBuilder styledTextBuilder = new StyledTextDocumentBuilder();

		// Each case reads settings from the source document for its level; treatment and script
		// also pass the scene heading layout of those settings, exposé does not.
		switch (fExportLevel)
		{
		case EXPOSE:
			{
				ExposeTextSettings exposeTextSettings = scriptDocument.getExposeTextSettings();
				compoundDocumentCreator.buildExposeDocument(scriptDocument, exportOptions, fElements, fPrependTitlePage, true,
						exposeTextSettings, styledTextBuilder);
			}
			break;
			
		case TREATMENT:
			{
				TextSettings treatmentTextSettings = scriptDocument.getTreatmentTextSettings();
				compoundDocumentCreator.buildTreatmentDocument(scriptDocument, exportOptions, fElements, fPrependTitlePage, true,
						treatmentTextSettings, treatmentTextSettings.getSceneHeadingLayout(), styledTextBuilder);
			}
			break;
			
		case SCRIPT:
			{
				TextSettings scriptTextSettingsTemplate = scriptDocument.getScriptTextSettings();
				compoundDocumentCreator.buildScriptDocument(scriptDocument, exportOptions, fElements, fPrependTitlePage, true,
						scriptTextSettingsTemplate, scriptTextSettingsTemplate.getSceneHeadingLayout(), styledTextBuilder);
			}
			break;
			
		default:
			// fallback -- should not occur
			TextSettings scriptTextSettingsTemplate = scriptDocument.getScriptTextSettings();
			compoundDocumentCreator.buildScriptDocument(scriptDocument, exportOptions, fElements, fPrependTitlePage, true,
					scriptTextSettingsTemplate, scriptTextSettingsTemplate.getSceneHeadingLayout(), styledTextBuilder);
		}
		
		Document textDocument = styledTextBuilder.getDocument();
		
		// With a title page already built, no extra title is inserted; otherwise prependTitle is
		// called at offset 0, the start of the document.
		if (!fPrependTitlePage)
			prependTitle(textDocument, 0);
		
		// remove text notes if user does not want to include them
		if (!fKeepTextNotes)
			removeTextNotes(textDocument);
		
		// set exact character styles
		ReportUtils.replaceSpecificCharacterStyles(textDocument);
		
		// set layout according to user's choice
		return TextLevelManager.replaceStyles(textDocument, textSettings);
	}

	@Override public void copyTextSettings(ScriptDocument scriptDocument, TextSettings state)
	{
		// determine appropriate text settings
		TextSettings effectiveSettings = scriptDocument.getDefaultTextSettings();
		
		// There is no default case, so an unhandled level keeps the document's default text
		// settings chosen above.
		switch (fExportLevel)
		{
		case EXPOSE:
			effectiveSettings = scriptDocument.getExposeTextSettings();
			break;
			
		case TREATMENT:
			effectiveSettings = scriptDocument.getTreatmentTextSettings();
			break;
			
		case SCRIPT:
			effectiveSettings = scriptDocument.getScriptTextSettings();
			break;
		}
		
		effectiveSettings = resolveEffectiveTextSettings(effectiveSettings);
		
		// copy pre-determined text settings -- but keep user's choices with regard to editor template
		state.assignExcept(this, effectiveSettings,
				new int[] { PropertyIDs.LAYOUT_TEMPLATE_INDEX });
	
		// Runs after assignExcept, so it fills the template selected by the kept
		// LAYOUT_TEMPLATE_INDEX with the effective settings' current template.
		state.getCurrentTemplate().assign(this, effectiveSettings.getCurrentTemplate());
	}
	
	/**
	 * Remove all text notes from the report document.
	 * @param doc the report document 
	 */
	private void removeTextNotes(Document doc)
	{
		TextObjectList textObjects = doc.getTextObjects();
		// Iterates from the last object to the first so that removing a character does not shift
		// the offsets of objects still to be visited.
		for (int index = textObjects.countObjects() - 1; index >= 0; index--)
		{
			Object textObject = textObjects.objectAt(index); 
			if (textObject instanceof AnnotationTextObject)
				doc.remove(textObjects.offsetAt(index), 1);
		}
	}

	@Override protected String generateTitle()
	{
		String titlePattern;
		switch (fExportLevel)
		{
		case EXPOSE:
			titlePattern = Messages.REPORT_EXPOSE_TITLE_PATTERN;
			break;
			
		case TREATMENT:
			titlePattern = Messages.REPORT_TREATMENT_TITLE_PATTERN;
			break;
			
		case SCRIPT:
			titlePattern = Messages.REPORT_SCRIPT_TITLE_PATTERN;
			break;
			
		default: 
			// fallback -- should not occur
			titlePattern = Messages.REPORT_TITLE_PATTERN;
			break;
		}
		
		// Replaces every "%Title%" in the chosen pattern with the constructor's title; e.g. a
		// pattern "%Title% (Exposé)" with title "Harbor" gives "Harbor (Exposé)".
		return titlePattern.replace("%Title%", fDocumentTitle);
	}
}
