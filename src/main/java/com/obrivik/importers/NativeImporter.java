/*
 * Reads the application's own document format, which is either a zip archive holding a
 * document.xml entry or a bare XML stream. Parsing goes through one DocumentXmlReader held per
 * importer, which also keeps the root element, the stored format version and whether unknown tags
 * occurred. importElements does the parse and returns an error message instead of throwing, and
 * importDocument turns that message into an IOException. After a parse, transferOldProperties
 * reads the stored format version and runs, in ascending order, each static upgrade step whose
 * threshold is newer. Each step changes properties through NoUndo setters.
 */
package com.obrivik.importers;

import com.obrivik.edit.TextLevelManager;
import com.obrivik.i18n.I18n;
import com.obrivik.importers.dq.DocumentXmlReader;
import com.obrivik.importers.dq.ElementForTagCreator;
import com.obrivik.importers.dq.IdValidator;
import com.obrivik.importers.utils.FileInputStreamProvider;
import com.obrivik.importers.utils.InputStreamProvider;
import com.obrivik.model.ContentType;
import com.obrivik.model.Contributor;
import com.obrivik.model.ObriVikDocument;
import com.obrivik.model.PropertyIDs;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.ScriptElementFactory;
import com.obrivik.model.Station;
import com.obrivik.model.StructureModel;
import com.obrivik.model.property.BooleanProperty;
import com.obrivik.model.property.BooleanPropertyInfo;
import com.obrivik.model.property.OptionProperty;
import com.obrivik.model.property.OptionPropertyInfo;
import com.obrivik.model.property.StringProperty;
import com.obrivik.model.property.StringPropertyInfo;
import com.obrivik.model.property.TextProperty;
import com.obrivik.model.textsettings.ScriptTextSettings;
import com.obrivik.model.textsettings.TextSettings;
import com.obrivik.model.textsettings.TextSettingsTemplate;
import com.obrivik.text.document.Document;
import com.obrivik.text.document.impl.DefaultDocumentFactory;
import com.obrivik.text.style.ParagraphStyle;
import com.obrivik.update.Version;
import com.obrivik.util.Length;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.stream.Location;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.log4j.Logger;

/**
 * The reader field keeps the results of the last parse, so getRootElement, getFormatVersion and
 * didEncounterUnkownTags only report something useful after importElements has run.
 */
public class NativeImporter extends Importer {
	private static final Logger sLogger = Logger.getLogger(NativeImporter.class);

	private final DocumentXmlReader fDocumentReader;

	public NativeImporter(InputStreamProvider streamProvider, I18n i18n) {
		super(streamProvider, i18n);
		// The reader gets this importer's document factory, so documents it builds use the same
		// I18n.
		fDocumentReader = new DocumentXmlReader(i18n, fDocumentFactory);
		
		// Notify the reader of the file's path
		if (streamProvider instanceof FileInputStreamProvider) {
			// Providers of any other type leave the reader without a path.
			File file = ((FileInputStreamProvider) streamProvider).getFile();
			fDocumentReader.setPath(file.getAbsolutePath());
		}
	}


	@Override
	public ContentType getDefaultContentType() {
		return ContentType.NONE;
	}

	/**
	 * Forwards to the shared reader, so it only affects parses started after this call.
	 */
	public final void setIdValidator(IdValidator idValidator) {
		fDocumentReader.setIdValidator(idValidator);
	}

	public final void setElementCreator(ElementForTagCreator elementCreator) {
		fDocumentReader.setElementCreator(elementCreator);
	}
	
	public final ScriptElement getRootElement() {
		return fDocumentReader.getRootElement();
	}
	

	/**
	 * Any exception thrown while parsing the stored version string, or while reading it, falls
	 * back to 1.0.0, so the file is handled as the oldest format.
	 */
	public final Version getFormatVersion() {
		try {
			return Version.parse(fDocumentReader.getFormatVersion());
		} catch (Exception e) {
			// assume old format 1.0.0
			return new Version("1", "0", "0");
		}
	}
	
	
	public final boolean didEncounterUnkownTags() {
		return fDocumentReader.didEncounterUnkownTags();
	}

	/**
	 * Returns null on success or a localized error message; parse and I/O failures inside the try
	 * are caught and reported through that message rather than thrown. The document argument goes
	 * to the reader unchanged, and importDocument passes null.
	 */
	public final String importElements(ScriptDocument document, InputStream stream) throws IOException {
		String errorMessage = null;

		XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
		XMLStreamReader reader = null;
		// Coalescing makes the reader deliver adjacent character data as one text event; external
		// entities are disabled so entity references cannot pull in outside content.
		xmlInputFactory.setProperty("javax.xml.stream.isCoalescing", true); //$NON-NLS-1$
		xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);

		boolean inZip = false;
		try {
			// With no provider the given stream is parsed directly and is not closed here. With a
			// provider the zip form is tried first, because a failed attempt can be recovered by
			// reopening the stream from the provider.
			if (fStreamProvider != null) {
				try {
					// Try to open an input stream from zip-stream
					ZipInputStream zipStream = new ZipInputStream(stream);
					// Set before the entry search, so that any failure while searching closes the
					// zip stream in the catch below.
					inZip = true;
					stream = zipStream;
					ZipEntry zipEntry;
					// Advances entry by entry until document.xml; ZipInputStream then reads only
					// that entry's bytes, so the XML reader sees just that entry. Running out of
					// entries throws into the fallback.
					while (true) {
						zipEntry = zipStream.getNextEntry();
						if (zipEntry == null) {
							zipStream.close();
							throw new Exception("No document.xml entry found"); //$NON-NLS-1$
						}
						if ("document.xml".equals(zipEntry.getName())) { //$NON-NLS-1$
							break;
						}
					}
				} catch (Exception e1) {
					sLogger.debug(e1.getLocalizedMessage());
					// Try with the original stream
					if (inZip) {
						stream.close();
					}
					// The zip attempt has consumed the caller's stream, so a fresh one is
					// requested and parsed as plain XML; inZip is set so finally closes it.
					stream = fStreamProvider.getStream();
					inZip = true;
				}
			}

			// UTF-8 is passed explicitly as the stream's encoding.
			reader = xmlInputFactory.createXMLStreamReader(stream, "UTF-8"); //$NON-NLS-1$
			fDocumentReader.parseDocument(document, reader);
			// A parse that returns without throwing but that the reader does not report as
			// completed yields the incomplete-file message instead of an XML error.
			if (fDocumentReader.parsingCompleted() == false) {
				errorMessage = fI18n.format(Messages.NATIVE_IMPORTER_FILE_INCOMPLETE);
			}
		} catch (Exception e) {
			// For an XMLStreamException the nested cause, when present, is what gets logged; the
			// message text still comes from the outer exception.
			Throwable t = e;
			if (e instanceof XMLStreamException) {
				XMLStreamException e2 = (XMLStreamException) e;
				if (e2.getNestedException() != null) {
					t = e2.getNestedException();
				}
			}
			sLogger.error("Failed to parse ObriVik document.", t); //$NON-NLS-1$
			errorMessage = fI18n.format(Messages.NATIVE_IMPORTER_XML_ERROR);
			// The message is built from the localized text, then ": " and the exception message,
			// then the reader position, e.g. "<text>: Unexpected tag (line: 12, column: 5)".
			if (e.getLocalizedMessage() != null) {
				errorMessage += ": " + e.getLocalizedMessage(); //$NON-NLS-1$
			}
			// The reader is still null when the failure happened before it was created, such as in
			// getStream(), so no position is appended.
			if (reader != null) {
				Location location = reader.getLocation();
				errorMessage += " (line: " + location.getLineNumber() + //$NON-NLS-1$
						", column: " + location.getColumnNumber() + ")"; //$NON-NLS-1$ //$NON-NLS-2$
			}
		} finally {
			// Only a stream that was wrapped or reopened here is closed; a caller's stream parsed
			// without a provider is left open.
			if (inZip) {
				stream.close();
			}
		}
		return errorMessage;
	}

	@Override
	protected ObriVikDocument importDocument(InputStream stream) throws IOException {
		// No target document is passed in; the document returned afterwards is the one the reader
		// holds.
		String errorMessage = importElements(null, stream);
		if (errorMessage != null) {
			throw new IOException(errorMessage);
		}
		// Identity comparison: a parse whose document object is not the same object as the
		// reader's root element is rejected with the fixed message below.
		if (fDocumentReader.getDocument() != getRootElement()) {
			throw new IOException("The file isn't a valid ObriVik document."); //$NON-NLS-1$
		}
		return fDocumentReader.getDocument();
	}
	
	/**
	 * The checks are separate ifs, not else-ifs, and run oldest first, so each step sees the
	 * results of the earlier ones. Example: a file stored as 1.5 fails the 1.2 to 1.5 checks and
	 * runs the 1.6, 1.7, 1.8, 1.9 and 1.10 steps in that order. Files before 1.4 run
	 * convertScriptLayout_1_3.
	 */
	public void transferOldProperties(ScriptDocument document) {
		Version version = getFormatVersion();
		
		// Convert properties for upgrade to version 1.2
		if (version.compareTo("1.2") < 0) { //$NON-NLS-1$
			transferOldProperties_1_2(document);
		}

		// Convert properties for upgrade to version 1.3
		if (version.compareTo("1.3") < 0) { //$NON-NLS-1$
			transferOldProperties_1_3(document);
		}

		// Convert properties for upgrade to version 1.4
		if (version.compareTo("1.4") < 0) { //$NON-NLS-1$
			convertScriptLayout_1_3(document);
		}

		// Convert properties for upgrade to version 1.5
		if (version.compareTo("1.5") < 0) { //$NON-NLS-1$
			transferOldProperties_1_5(document);
		}
		
		// Convert properties for upgrade to version 1.6
		if (version.compareTo("1.6") < 0) { //$NON-NLS-1$
			transferOldProperties_1_6(document);
		}

		// Convert properties for upgrade to version 1.7
		if (version.compareTo("1.7") < 0) { //$NON-NLS-1$
			transferOldProperties_1_7(document);
		}

		// Convert properties for upgrade to version 1.8
		if (version.compareTo("1.8") < 0) { //$NON-NLS-1$
			transferOldProperties_1_8(document);
		}
		
		// Convert properties for upgrade to version 1.9
		if (version.compareTo("1.9") < 0) { //$NON-NLS-1$
			transferOldProperties_1_9(document);
		}

		// Convert properties for upgrade to version 1.10
		if (version.compareTo("1.10") < 0) { //$NON-NLS-1$
			transferOldProperties_1_10(document);
		}
}
	
	
	/**
	 * Moves settings that pre-1.2 files kept on the document onto the expose, treatment and script
	 * text settings and their user templates. Where the old document-level value is reset
	 * afterwards, a later pass finds nothing left to move.
	 */
	public static void transferOldProperties_1_2(ScriptDocument document) {
		// Cleanup paragraph styles of documents before 1.2
		sLogger.info("Cleaning up paragraph styles  from old document format"); //$NON-NLS-1$
		long start = System.currentTimeMillis();
		TextLevelManager.cleanupParagraphStyles(document);
		long finish = System.currentTimeMillis();
		sLogger.info("Cleanup took " + (finish - start) + "ms."); //$NON-NLS-1$ //$NON-NLS-2$
		
		// Expose and treatment move to the standard page template
		if (document.getValue(PropertyIDs.LAYOUT_TEMPLATE_NORMAL, 0) == 1) {
			TextSettings exposeTextSettings = document.getExposeTextSettings();
			exposeTextSettings.setValueNoUndo(null, PropertyIDs.LAYOUT_TEMPLATE_INDEX, exposeTextSettings.getStandardPageTemplateIndex(document.getType()));
			TextSettings treatmentTextSettings = document.getTreatmentTextSettings();
			treatmentTextSettings.setValueNoUndo(null, PropertyIDs.LAYOUT_TEMPLATE_INDEX, treatmentTextSettings.getStandardPageTemplateIndex(document.getType()));
		}

		
		// The old document-wide font names go into the user template of the default and script
		// settings. Each old property is then reset to its default, and transferFontName returns
		// early on a default value.
		StringPropertyInfo normalPropertyInfo = ScriptElementFactory.kLayoutFontNormalPropertyInfo;
		transferFontName(document, normalPropertyInfo, document.getDefaultTextSettings(), ScriptElementFactory.kLayoutFontNamePropertyInfo);
		document.setValueNoUndo(null, normalPropertyInfo.getID(), normalPropertyInfo.getDefaultValue());

		StringPropertyInfo fontScriptPropertyInfo = ScriptElementFactory.kLayoutFontScriptPropertyInfo;
		transferFontName(document, fontScriptPropertyInfo, document.getScriptTextSettings(), ScriptElementFactory.kLayoutFontNamePropertyInfo);
		document.setValueNoUndo(null, fontScriptPropertyInfo.getID(), fontScriptPropertyInfo.getDefaultValue());
		
		// Copy boolean settings to the new numbering property
		transferProperty(document, document.getExposeTextSettings(), 
				ScriptElementFactory.kShowNumbersInExposePropertyInfo, 
				ScriptElementFactory.kLayoutNumberingShowPropertyInfo);
		transferProperty(document, document.getTreatmentTextSettings(), 
				ScriptElementFactory.kShowNumbersInTreatmentPropertyInfo, 
				ScriptElementFactory.kLayoutNumberingShowPropertyInfo);
		transferProperty(document, document.getScriptTextSettings(), 
				ScriptElementFactory.kShowNumbersInScriptPropertyInfo, 
				ScriptElementFactory.kLayoutNumberingShowPropertyInfo);

		// Transfer settings for old document
		if (document.getValue(PropertyIDs.LAYOUT_EXPOSE_STEP_SPACING, true) == false) {
			// Step spacing mode is set to 0 when old step spacing was off and to 2 when a new page
			// preceded steps; the new-page check runs second, so with both old flags set mode 2
			// wins. Each old flag is reset (to true, or to false via defaultValue).
			document.getExposeTextSettings().setValueNoUndo(null, PropertyIDs.LAYOUT_STEP_SPACING_MODE, 0);
			document.setValueNoUndo(null, PropertyIDs.LAYOUT_EXPOSE_STEP_SPACING, true);
		}
		// One false value serves as the default when reading the new-page flags and as the value
		// they are reset to.
		boolean defaultValue = false;
		if (document.getValue(PropertyIDs.LAYOUT_NEW_PAGE_BEFORE_STEPS, defaultValue) == true) {
			document.getExposeTextSettings().setValueNoUndo(null, PropertyIDs.LAYOUT_STEP_SPACING_MODE, 2);
			document.setValueNoUndo(null, PropertyIDs.LAYOUT_NEW_PAGE_BEFORE_STEPS, defaultValue);
		}
		
		// Treatment step and scene spacing are converted independently with the same pattern: off
		// gives mode 0, and a new page before scenes gives scene mode 2, overriding 0 when both
		// were set.
		if (document.getValue(PropertyIDs.LAYOUT_TREATMENT_STEP_SPACING, true) == false) {
			document.getTreatmentTextSettings().setValueNoUndo(null, PropertyIDs.LAYOUT_STEP_SPACING_MODE, 0);
			document.setValueNoUndo(null, PropertyIDs.LAYOUT_TREATMENT_STEP_SPACING, true);
		}
		if (document.getValue(PropertyIDs.LAYOUT_TREATMENT_SCENE_SPACING, true) == false) {
			document.getTreatmentTextSettings().setValueNoUndo(null, PropertyIDs.LAYOUT_SCENE_SPACING_MODE, 0);
			document.setValueNoUndo(null, PropertyIDs.LAYOUT_TREATMENT_SCENE_SPACING, true);
		}
		if (document.getValue(PropertyIDs.LAYOUT_NEW_PAGE_BEFORE_SCENES, defaultValue) == true) {
			document.getTreatmentTextSettings().setValueNoUndo(null, PropertyIDs.LAYOUT_SCENE_SPACING_MODE, 2);
			document.setValueNoUndo(null, PropertyIDs.LAYOUT_NEW_PAGE_BEFORE_SCENES, defaultValue);
		}
		

		// The old new-page-before-frames flag becomes scene spacing mode 2 on the script settings,
		// not the treatment settings.
		if (document.getValue(PropertyIDs.LAYOUT_NEW_PAGE_BEFORE_FRAMES, defaultValue) == true) {
			// Replace old setting for numbering
			document.getScriptTextSettings().setValueNoUndo(null, PropertyIDs.LAYOUT_SCENE_SPACING_MODE, 2);
			document.setValueNoUndo(null, PropertyIDs.LAYOUT_NEW_PAGE_BEFORE_FRAMES, defaultValue);
		}

		// Single-info overload: the document's scene-heading flag is copied to the same property
		// on the treatment settings.
		transferProperty(document, document.getTreatmentTextSettings(), 
				ScriptElementFactory.kLayoutShowSceneHeadingsPropertyInfo);
	}
	
	
	/**
	 * Moves the scene heading layout from the script settings onto the document, where -1 is
	 * stored as 0, then converts scene headings. Last, in every template that is not built in, it
	 * sets dialog paragraphs' lines before and after a page break to 2.
	 */
	public static void transferOldProperties_1_3(ScriptDocument document) {
		sLogger.info("Transfering scene heading layout from ScriptTextSettings to ScriptDocument"); //$NON-NLS-1$
		OptionPropertyInfo sceneHedingLayoutPropertyInfo = ScriptElementFactory.kLayoutSceneHeadingLayoutPropertyInfo;
		int sceneHeadingLayout = document.getScriptTextSettings().getValue(sceneHedingLayoutPropertyInfo);
		if (sceneHeadingLayout == -1) {
			sceneHeadingLayout = 0; // fall back to the first layout
		}
		document.setValueNoUndo(null, sceneHedingLayoutPropertyInfo.getID(), sceneHeadingLayout);
		
		sLogger.info("Converting scene headings"); //$NON-NLS-1$
		document.transferSceneHeadingProperties();
		
		sLogger.info("Setting min lines before/after page break for dialog"); //$NON-NLS-1$
		// Children that are not TextSettingsTemplate instances are not skipped, so their dialog
		// settings are overwritten as well.
		Iterator<ScriptElement> it = document.getTextSettings().iterator();
		while(it.hasNext()) {
			ScriptElement textSettings = it.next();
			for (ScriptElement nextTemplate : textSettings.getChildren()) {
				if (nextTemplate instanceof TextSettingsTemplate) {
					if (((TextSettingsTemplate) nextTemplate).isBuiltIn()) {
						continue;
					}
				}
				
				for (ScriptElement elementSettings : nextTemplate.getChildren()) {
					// Dialog settings are matched by name against the dialog spec's name.
					if (ScriptTextSettings.kDialogSpec.name.equals(elementSettings.getName())) {
						// Overwrite the dialog's min lines before/after page break
						elementSettings.setValueNoUndo(null, PropertyIDs.PARAGRAPH_LINES_BEFORE_PAGE_BREAK, 2);
						elementSettings.setValueNoUndo(null, PropertyIDs.PARAGRAPH_LINES_AFTER_PAGE_BREAK, 2);
					}
				}
			}
		}
	}
	
	
	/**
	 * Runs three passes in order: top spacing in the script user template, title page styles, and
	 * line break cleanup. The first two have their own try blocks, so a failure in one is only
	 * logged and the rest still run; cleanupLineBreaks catches its own exceptions.
	 */
	public static void convertScriptLayout_1_3(ScriptDocument document) {
		sLogger.info("Updating paragraph spacings in script user template"); //$NON-NLS-1$
		try {
			ScriptTextSettings scriptTextSettings = document.getScriptTextSettings();
			int index = scriptTextSettings.getUserTemplateIndex();
			// The cast assumes the child at the user template index is a TextSettingsTemplate; a
			// wrong type or bad index lands in the catch and stops only this pass.
			TextSettingsTemplate template = (TextSettingsTemplate) scriptTextSettings.getChildren().get(index);
			Set<String> headings = new HashSet<String>();
			headings.add(ScriptTextSettings.kPrimaryHeadingSpec.name);
			headings.add(ScriptTextSettings.kSecondaryHeadingSpec.name);
			Set<String> body = new HashSet<String>();
			body.add(ScriptTextSettings.kScriptSpec.name);
			body.add(ScriptTextSettings.kDialogNameSpec.name);
			body.add(ScriptTextSettings.kTransitionSpec.name);
			for (ScriptElement nextSetting : template.getChildren()) {
				// Only settings whose top spacing is still exactly zero are changed; any non-zero
				// spacing is kept.
				if (Length.ZERO.equals(nextSetting.getValue(PropertyIDs.PARAGRAPH_SPACING_TOP, Length.ZERO)) == false) {
					continue;
				}
				// Heading and body names receive the same standard line height; names in neither
				// set stay unchanged.
				if (headings.contains(nextSetting.getName())) {
					nextSetting.setValueNoUndo(null, PropertyIDs.PARAGRAPH_SPACING_TOP, ScriptTextSettings.kStandardLineHeight);
				} else if (body.contains(nextSetting.getName())) {
					nextSetting.setValueNoUndo(null, PropertyIDs.PARAGRAPH_SPACING_TOP, ScriptTextSettings.kStandardLineHeight);
				}
			}
		} catch (Exception e) {
			sLogger.error("Failed to update paragraph spacings in user template"); //$NON-NLS-1$
		}

		sLogger.info("Updating script title page paragraph style"); //$NON-NLS-1$
		try {
			// Re-applies the title page's own default paragraph and character styles through
			// replaceStyles, using a new factory built on the document's I18n, and writes the
			// result back with setText.
			Document titlePage = ((TextProperty) document.findProperty(PropertyIDs.TITLE_PAGE_SCRIPT)).getValue();
			DefaultDocumentFactory factory = new DefaultDocumentFactory(document.getI18n());
			titlePage.setText(TextLevelManager.replaceStyles(titlePage, titlePage.getDefaultParagraphStyle(), titlePage.getDefaultCharacterStyle(), factory));
		} catch (Exception e) {
			sLogger.error("Failed to update script title page paragraph styles"); //$NON-NLS-1$
		}

		sLogger.info("Cleaning up consecutive linebreaks from old document"); //$NON-NLS-1$
		// Walks each sequence from getSteps, its steps, and the steps' elements; only the
		// innermost elements have their line breaks cleaned.
		for (ScriptElement sequence : document.getSteps()) {
			for (ScriptElement step : sequence.getChildren()) {
				for (ScriptElement scriptElement : step.getChildren()) {
					cleanupLineBreaks(scriptElement);
				}
			}
		}
	}


	/**
	 * Turns the old free-text AUTHORS value into a Contributor and replaces the old steps
	 * structure model with the FORCE_STEPS flag.
	 */
	public static void transferOldProperties_1_5(ScriptDocument document) {
		sLogger.info("Converting ScriptDocument AUTHORS property to a Contributor"); //$NON-NLS-1$
		StringProperty authorsProperty = (StringProperty) document.findProperty(PropertyIDs.AUTHORS);
		// Whitespace-only text creates no contributor but is still cleared to "", so any non-empty
		// value is consumed exactly once. Example: "  Ann " becomes a contributor named "Ann", and
		// the property becomes "".
		if (authorsProperty != null && authorsProperty.getValue().length() > 0) {
			String authorsString = authorsProperty.getValue().trim();
			if (authorsString.length() > 0) {
				Contributor contributor = ScriptElementFactory.createContributor(null, document);
				contributor.setName(authorsString);
				document.getContributors().add(contributor);
			}
			authorsProperty.setValueNoUndo(null, ""); //$NON-NLS-1$
		}
		
		// The steps model is replaced by turning FORCE_STEPS on and setting the model option to
		// -1.
		OptionProperty structureModel = (OptionProperty) document.findProperty(PropertyIDs.STRUCTURE_MODEL);
		if (structureModel.getValue() == ScriptDocument.kStepsModel) {
			sLogger.info("Steps structure model was selected, turning on showing of Steps and resetting structure model"); //$NON-NLS-1$
			((BooleanProperty) document.findProperty(PropertyIDs.FORCE_STEPS)).setValueNoUndo(null, true);
			structureModel.setValueNoUndo(null, -1);
		}
	}

	/**
	 * Sets sub-numbers on in the script settings for every file older than 1.6, whatever the file
	 * held before.
	 */
	public static void transferOldProperties_1_6(ScriptDocument document) {
		sLogger.info("Converting 'sub-scene numbering' from document before 1.6"); //$NON-NLS-1$
		document.getScriptTextSettings().setValueNoUndo(null, PropertyIDs.LAYOUT_SHOW_SUB_NUMBERS, true);
	}

	/**
	 * Unlike the line break cleanup, this covers all three levels: each sequence, each of its
	 * steps and each of their elements.
	 */
	public static void transferOldProperties_1_7(ScriptDocument document) {
		sLogger.info("Converting 'dramatic function' from document before 1.7"); //$NON-NLS-1$
		for (ScriptElement sequence : document.getSteps()) {
			transferDramaticFunctionProperty(sequence);
			for (ScriptElement step : sequence.getChildren()) {
				transferDramaticFunctionProperty(step);
				for (ScriptElement element : step.getChildren()) {
					transferDramaticFunctionProperty(element);
				}
			}
		}
	}

	public static void transferOldProperties_1_8(ScriptDocument document) {
		// Nothing to convert
	}

	/**
	 * Rebuilds turning points first, then remaps each plot's second plot point direction from the
	 * old values.
	 */
	public static void transferOldProperties_1_9(ScriptDocument document) {
		sLogger.info("Converting turning-point properties from document before 1.9"); //$NON-NLS-1$
		document.rebuildTurningPoints();
		
		for (ScriptElement plot : document.getPlots()) {
			int midPointDirection = plot.getValue(ScriptElementFactory.kMidPointDirectionPropertyInfo);
			int plotPointTwoDirection = plot.getValue(ScriptElementFactory.kPlotPointTwoDirectionPropertyInfo);
			// Only the values 0 and 1 are remapped. Direction 0 takes the mid-point direction
			// flipped: mid 0 gives 1, mid 1 or higher gives 0, and a negative mid leaves it at 0.
			// Direction 1 becomes 2. The branches are exclusive, so a value just set to 1 is not
			// moved on to 2 in the same pass.
			if (plotPointTwoDirection == 0) {
				// Transfer mid-point direction
				if (midPointDirection >= 0) {
					plot.setValueNoUndo(document, PropertyIDs.PLOT_POINT_TWO_DIRECTION, (midPointDirection == 0) ? 1 : 0);
				}
			} else if (plotPointTwoDirection == 1) {
				plot.setValueNoUndo(document, PropertyIDs.PLOT_POINT_TWO_DIRECTION, 2);
			}
		}
	}
	
	/**
	 * Splits the old single structure model option into a structure mode plus a count property.
	 * Where the document has no structure models yet and the old custom name has text, it first
	 * builds a custom model from that name.
	 */
	public static void transferOldProperties_1_10(ScriptDocument document) {
		sLogger.info("Converting structure model properties from document before 1.10"); //$NON-NLS-1$

		// If the old custom structure model had a custom singular name, create a new custom model 
		String customSingularStructureCustomName = document.getValue(ScriptElementFactory.kStructureCustomNamePropertyInfo);
		// Requires an empty model list and a custom name with at least one non-whitespace
		// character; otherwise no model is created.
		if (document.getStructureModels().size() == 0 && customSingularStructureCustomName != null && customSingularStructureCustomName.trim().length() > 0) {
			sLogger.info("Creating custom structure model with unit-name '" + customSingularStructureCustomName + "'"); //$NON-NLS-1$ //$NON-NLS-2$
			StructureModel structureModel = ScriptElementFactory.createStructureModel(null, document);
			// The raw message string from Messages is used as the model name, without formatting
			// through an I18n instance.
			structureModel.setName(Messages.NATIVE_IMPORTER_CUSTOM_STRUCTURE_MODEL);
			structureModel.setValue(document, ScriptElementFactory.kStructureCustomNamePropertyInfo.getID(), customSingularStructureCustomName);
			document.getStructureModels().add(structureModel);
			
			// Set the new custom model as active
			document.setValue(document, PropertyIDs.ACTIVE_CUSTOM_STRUCTURE_MODEL, structureModel.getID());
			
			// Set any custom sequences to use the new custom structure model
			for (ScriptElement sequence : document.getChildren()) {
				// Only direct children of the document are checked, and each one Station.isCustom
				// accepts is pointed at the new model's ID, as the document is.
				if (Station.isCustom(sequence)) {
					sequence.setValue(document, PropertyIDs.ACTIVE_CUSTOM_STRUCTURE_MODEL, structureModel.getID());
				}
			}
		}
		
		// Acts models write their count under property id 327 and sequence models under 381, e.g.
		// the five-acts model gives the acts mode and 5 under 327. An option value without a case
		// returns before anything is written.
		int structureType;
		int modelPropertyId;
		int modelValue;
		
		// Map the old structure model to a structure type and a model value
		switch (document.getValue(ScriptElementFactory.kStructureModelPropertyInfo)) {
			case ScriptDocument.kThreeActsModel: {
				structureType = ScriptDocument.kStructureModeActs;
				modelPropertyId = 327;
				modelValue = 3;
				break;
			}
			case ScriptDocument.kFiveActsModel: {
				structureType = ScriptDocument.kStructureModeActs;
				modelPropertyId = 327;
				modelValue = 5;
				break;
			}
			case ScriptDocument.kEightSequencesModel: {
				structureType = ScriptDocument.kStructureModeSequences;
				modelPropertyId = 381;
				modelValue = 8;
				break;
			}
			case ScriptDocument.kTwelveStationsModel: {
				structureType = ScriptDocument.kStructureModeSequences;
				modelPropertyId = 381;
				modelValue = 12;
				break;
			}
			case ScriptDocument.kTwoActsModel: {
				structureType = ScriptDocument.kStructureModeActs;
				modelPropertyId = 327;
				modelValue = 2;
				break;
			}
			case ScriptDocument.kFourActsModel: {
				structureType = ScriptDocument.kStructureModeActs;
				modelPropertyId = 327;
				modelValue = 4;
				break;
			}
			case ScriptDocument.kSixSequencesModel: {
				structureType = ScriptDocument.kStructureModeSequences;
				modelPropertyId = 381;
				modelValue = 6;
				break;
			}
			case ScriptDocument.kSevenSequencesModel: {
				structureType = ScriptDocument.kStructureModeSequences;
				modelPropertyId = 381;
				modelValue = 7;
				break;
			}
			case ScriptDocument.kNineSequencesModel: {
				structureType = ScriptDocument.kStructureModeSequences;
				modelPropertyId = 381;
				modelValue = 9;
				break;
			}
			case ScriptDocument.kTenSequencesModel: {
				structureType = ScriptDocument.kStructureModeSequences;
				modelPropertyId = 381;
				modelValue = 10;
				break;
			}
			case ScriptDocument.kElevenSequencesModel: {
				structureType = ScriptDocument.kStructureModeSequences;
				modelPropertyId = 381;
				modelValue = 11;
				break;
			}

			default:
				return;
			}

		// setValue is called with the document as its first argument, as in the custom-model block
		// above, while the other steps use the NoUndo setters with null.
		document.setValue(document, PropertyIDs.STRUCTURE_MODEL_MODE, structureType);
		document.setValue(document, modelPropertyId, modelValue);

	}
	
	private static void transferProperty(ScriptElement sourceElement, ScriptElement destElement, BooleanPropertyInfo propertyInfo) {
		transferProperty(sourceElement, destElement, propertyInfo, propertyInfo);
	}

	private static void transferProperty(ScriptElement sourceElement, ScriptElement destElement,
			BooleanPropertyInfo sourcePropertyInfo, BooleanPropertyInfo destPropertyInfo) {
		// Reads through the source info and writes under the destination info's ID, so a boolean
		// can move between differently named properties.
		destElement.setValueNoUndo(null, destPropertyInfo.getID(), sourceElement.getValue(sourcePropertyInfo));
	}
	
	private static void transferFontName(ScriptElement sourceElement, StringPropertyInfo sourcePropertyInfo, TextSettings owner, StringPropertyInfo fontNamePropertyInfo) {
		// A value equal to the old property's default is not transferred. Otherwise it is written
		// as the font name of the owner's user template, and a failed template lookup is only
		// logged at debug.
		String value = sourceElement.getValue(sourcePropertyInfo);
		if (sourcePropertyInfo.getDefaultValue().equals(value)) {
			return;
		}
		
		try {
			int index = owner.getUserTemplateIndex();
			ScriptElement template = owner.getChildren().get(index);
			
			template.setValueNoUndo(null, PropertyIDs.LAYOUT_FONT_NAME, value);
		} catch (Exception e) {
			sLogger.debug("Failed to transfer font name from old document.", e); //$NON-NLS-1$
		}
	}

	private static void transferDramaticFunctionProperty(ScriptElement scriptElement) {
		OptionProperty functionProperty = ((OptionProperty) scriptElement.findProperty(PropertyIDs.DRAMATIC_FUNCTION));
		// Elements without a dramatic function or with its default value are left alone. The
		// function property itself is not reset afterwards.
		if (functionProperty == null || functionProperty.isDefaultValue()) {
			return;
		}
		
		StringProperty labelProperty = ((StringProperty) scriptElement.findProperty(PropertyIDs.ICON_TAGS));
		if (labelProperty == null) {
			return;
		}
		
		// Option values 0 to 6 each map to one fixed icon tag that overwrites the element's icon
		// tags, e.g. 3 gives "bonfire"; any other value leaves the tags unchanged.
		switch (functionProperty.getValue()) {
			case 0: {
				labelProperty.setValueNoUndo(scriptElement, "love-heart_"); //$NON-NLS-1$
				break;
			}
			case 1: {
				labelProperty.setValueNoUndo(scriptElement, "conflict-lightning"); //$NON-NLS-1$
				break;
			}
			case 2: {
				labelProperty.setValueNoUndo(scriptElement, "conflict-fight"); //$NON-NLS-1$
				break;
			}
			case 3: {
				labelProperty.setValueNoUndo(scriptElement, "bonfire"); //$NON-NLS-1$
				break;
			}
			case 4: {
				labelProperty.setValueNoUndo(scriptElement, "time-ultimatum"); //$NON-NLS-1$
				break;
			}
			case 5: {
				labelProperty.setValueNoUndo(scriptElement, "plant-1-seed"); //$NON-NLS-1$
				break;
			}
			case 6: {
				labelProperty.setValueNoUndo(scriptElement, "plant-2-payoff"); //$NON-NLS-1$
				break;
			}
		}
	}
	
	/**
	 * Removes doubled line breaks from the element's text and turns single breaks
	 * between equal script or dialog paragraphs into soft line breaks.
	 */
	static void cleanupLineBreaks(ScriptElement element) {
		// Any exception is logged at debug, and edits already made to the text stay in place.
		try {
			TextProperty textProperty = (TextProperty) element.findProperty(PropertyIDs.TEXT);
			Document document = textProperty.getValue();
			String text = document.getText();

			// Counts how many '\n' characters directly follow the current position during the
			// backward scan.
			int breakCounter = 0;
			// Scans backwards, so removing a character at i or replacing one at i+1 never shifts
			// the offsets still to be visited, which all lie below i.
			for (int i = text.length() - 1; i >= 0; i--) {
				if (text.charAt(i) == '\n') {
					breakCounter++;
				} else {
					// A non-break character followed by exactly one break. Example "a\nb": at i=0
					// the counter is 1, and the styles at 0 and 2 are compared. If both are the
					// same script or dialog style, the '\n' at 1 becomes U+2028, the Unicode line
					// separator, with the character style already at that offset.
					if (breakCounter == 1 && i + 2 <= text.length()) {
						// The two following paragraphs remains, change the first
						// break to soft line break if no style/paragraphs change
						ParagraphStyle nextStyle = document.getParagraphStyleAtOffset(i + 2);
						// Both styles must be equal and named as the script or dialog spec; other
						// paragraph pairs keep their hard break.
						ParagraphStyle currentStyle = document.getParagraphStyleAtOffset(i);
						if (currentStyle.equals(nextStyle) && 
								(ScriptTextSettings.kScriptSpec.name.equals(currentStyle.getName())
								|| ScriptTextSettings.kDialogSpec.name.equals(currentStyle.getName())
								)
						) {
							document.replace(i + 1, 1, "\u2028", document.getCharacterStyle(i + 1)); //$NON-NLS-1$
						}
					}
					breakCounter = 0;
				}
				
				// Two breaks in a row: the earlier one, at i, is removed and counting restarts, so
				// "a\n\nb" becomes "a\nb". Because the counter was reset, the surviving break is
				// not then considered for a soft line break.
				if (breakCounter == 2) {
					// We remove the second line-break in a sequence
					document.remove(i, 1);
					breakCounter = 0;
				}
			}
			
		} catch (Exception e) {
			sLogger.debug("Failed to cleanup frame line breaks from old document.", e); //$NON-NLS-1$
		}
	}

}
