/*
 * Produces a report for one export level, such as character, location or storyline lists or
 * profiles, outlines, annotations or ideas. generateReport renders either the whole plot at that
 * level or, given a non-empty element list, just those elements through a builder with the
 * supplied property provider. Either way a title is put at the top, the default header and footer
 * are generated, character styles are replaced and the user's text settings are applied last. The
 * same level selects the localized document name and title patterns.
 */
package com.obrivik.ui.swt.reports;

import com.obrivik.edit.TextLevelManager;
import com.obrivik.exporters.ExportLevel;
import com.obrivik.exporters.ExportOptions;
import com.obrivik.i18n.I18n;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptElementList;
import com.obrivik.model.compound_text.CompoundDocumentCreator;
import com.obrivik.model.compound_text.DocumentAndPageModel;
import com.obrivik.model.compound_text.PropertyProvider;
import com.obrivik.model.compound_text.StyledTextDocumentBuilder;
import com.obrivik.model.textsettings.TextSettings;
import com.obrivik.text.document.Document;

/**
 * This class exports a script with a specific "ExportLevel".
 */
public class ReportGeneratorExportLevel extends AbstractReportGenerator
{
	/**
	 * Selects the content for a whole-plot report and the name and title patterns; in the
	 * element-list path it only affects naming.
	 */
	private final ExportLevel fExportLevel;
	/**
	 * Null or empty means the whole plot is rendered.
	 */
	private final ScriptElementList fElements;
	/**
	 * Used only together with a non-empty element list.
	 */
	private final PropertyProvider fPropertyProvider;

	public ReportGeneratorExportLevel(I18n i18n, final String documentTitle, ExportLevel exportLevel)
	{
		// Whole-plot report with no element list or provider.
		this(i18n, documentTitle, exportLevel, null, null);
	}

	public ReportGeneratorExportLevel(I18n i18n, final String documentTitle, ExportLevel exportLevel, ScriptElementList elements, PropertyProvider provider)
	{
		super(i18n, documentTitle);
		fExportLevel = exportLevel;
		fElements = elements;
		fPropertyProvider = provider;
	}

	@Override
	public String getDocumentNamePattern()
	{
		// Levels not listed here fall through to the generic pattern.
		switch (fExportLevel) {
			case CHARACTERS_NAMES:
				return Messages.REPORT_CHARACTER_LIST;
			case CHARACTERS_DESCRIPTIONS:
				return Messages.REPORT_CHARACTER_DESCRIPTIONS;
			case CHARACTERS_ALL_PROPERTIES:
				return Messages.REPORT_CHARACTER_PROFILES;
			case LOCATIONS_NAMES:
				return Messages.REPORT_LOCATION_LIST;
			case LOCATIONS_DESCRIPTIONS:
				return Messages.REPORT_LOCATION_DESCRIPTIONS;
			case LOCATIONS_ALL_PROPERTIES:
				return Messages.REPORT_LOCATION_PROFILES;
			case PLOTS_NAMES:
				return Messages.REPORT_STORYLINE_LIST;
			case PLOTS_DESCRIPTIONS:
				return Messages.REPORT_STORYLINE_DESCRIPTIONS;
			case PLOTS_ALL_PROPERTIES:
				return Messages.REPORT_STORYLINE_PROFILES;
			case OUTLINES_STEPS_AND_SCENES:
				return Messages.REPORT_OUTLINES_STEPS_AND_SCENES;
			case OUTLINES_STEPS:
				return Messages.REPORT_OUTLINES_STEPS;
			case OUTLINES_SCENES:
				return Messages.REPORT_OUTLINES_SCENES;
			case ANNOTATIONS_AUTO:
				return Messages.REPORT_ANNOTATIONS;
			case IDEAS:
				return Messages.REPORT_IDEAS;
		}
		return Messages.REPORT_DOCUMENT_PATTERN;
	}

	@Override
	public Document generateReport(ScriptDocument plot, CompoundDocumentCreator creator, TextSettings userTS)
	{
		ExportOptions options = new ExportOptions();
		options.plot = plot;
		DocumentAndPageModel pageModel;
		// Without elements the creator builds the document from the export level; with elements
		// the builder collects just those.
		if (fElements == null || fElements.size() == 0) {
			pageModel = creator.createDocument(plot, options, fExportLevel);
		}
		else {
			StyledTextDocumentBuilder builder = new StyledTextDocumentBuilder();
			creator.buildElementsDocument(plot, fElements, fPropertyProvider, builder);
			pageModel = builder.getDocumentAndPageModel();
		}
		Document document = pageModel.document;
		// The title goes at offset 0, ahead of the rendered content; the returned offset is not
		// needed here.
		prependTitle(document, 0);
		generateDefaultHeaderFooter(userTS);
		// Specific character styles are replaced before the user's styles are applied.
		ReportUtils.replaceSpecificCharacterStyles(document);
		return TextLevelManager.replaceStyles(document, userTS);
	}

	@Override
	public boolean changeBaseFont()
	{
		// Always false for this report kind.
		return false;
	}

	@Override
	protected String generateTitle()
	{
		String titlePattern;
		// Mirrors getDocumentNamePattern; any other level uses the generic title pattern.
		switch (fExportLevel) {
			case CHARACTERS_NAMES:
				titlePattern = Messages.REPORT_CHARACTER_LIST_TITLE_PATTERN;
				break;
			case CHARACTERS_DESCRIPTIONS:
				titlePattern = Messages.REPORT_CHARACTER_DESCRIPTIONS_TITLE_PATTERN;
				break;
			case CHARACTERS_ALL_PROPERTIES:
				titlePattern = Messages.REPORT_CHARACTER_PROFILES_TITLE_PATTERN;
				break;
			case LOCATIONS_NAMES:
				titlePattern = Messages.REPORT_LOCATION_LIST_TITLE_PATTERN;
				break;
			case LOCATIONS_DESCRIPTIONS:
				titlePattern = Messages.REPORT_LOCATION_DESCRIPTIONS_TITLE_PATTERN;
				break;
			case LOCATIONS_ALL_PROPERTIES:
				titlePattern = Messages.REPORT_LOCATION_PROFILES_TITLE_PATTERN;
				break;
			case PLOTS_NAMES:
				titlePattern = Messages.REPORT_STORYLINE_LIST_TITLE_PATTERN;
				break;
			case PLOTS_DESCRIPTIONS:
				titlePattern = Messages.REPORT_STORYLINE_DESCRIPTIONS_TITLE_PATTERN;
				break;
			case PLOTS_ALL_PROPERTIES:
				titlePattern = Messages.REPORT_STORYLINE_PROFILES_TITLE_PATTERN;
				break;
			case OUTLINES_STEPS_AND_SCENES:
				titlePattern = Messages.REPORT_OUTLINES_STEPS_AND_SCENES_TITLE_PATTERN;
				break;
			case OUTLINES_STEPS:
				titlePattern = Messages.REPORT_OUTLINES_STEPS_TITLE_PATTERN;
				break;
			case OUTLINES_SCENES:
				titlePattern = Messages.REPORT_OUTLINES_SCENES_TITLE_PATTERN;
				break;
			case ANNOTATIONS_AUTO:
				titlePattern = Messages.REPORT_ANNOTATIONS_TITLE_PATTERN;
				break;
			case IDEAS:
				titlePattern = Messages.REPORT_IDEAS_TITLE_PATTERN;
				break;
			default:
				titlePattern = Messages.REPORT_TITLE_PATTERN;
				break;
		}
		// Only %Title% is filled in; no character list is involved.
		return titlePattern.replace("%Title%", fDocumentTitle);
	}
}
