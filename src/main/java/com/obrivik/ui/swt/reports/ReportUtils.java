package com.obrivik.ui.swt.reports;

import com.obrivik.edit.ElementManager;
import com.obrivik.exporters.ExportLevel;
import com.obrivik.exporters.ExportOptions;
import com.obrivik.exporters.SimpleTextDocumentLayouter;
import com.obrivik.i18n.I18n;
import com.obrivik.model.PropertyIDs;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.ScriptElementList;
import com.obrivik.model.TextDocument;
import com.obrivik.model.compound_text.CompoundDocumentCreator;
import com.obrivik.model.compound_text.DocumentAndPageModel;
import com.obrivik.model.property.Property;
import com.obrivik.model.property.PropertyContainer;
import com.obrivik.model.property.ReferenceListProperty;
import com.obrivik.model.property.TextProperty;
import com.obrivik.model.textsettings.ScriptTextSettings;
import com.obrivik.model.textsettings.TextSettings;
import com.obrivik.model.textsettings.TextSettingsTemplate;
import com.obrivik.text.document.CharacterStyleRun;
import com.obrivik.text.document.CharacterStyleRunList;
import com.obrivik.text.document.Document;
import com.obrivik.text.document.Paragraph;
import com.obrivik.text.document.ParagraphStyleRun;
import com.obrivik.text.document.ParagraphStyleRunList;
import com.obrivik.text.document.TextRange;
import com.obrivik.text.document.impl.MutableCharacterStyleRunList;
import com.obrivik.text.document.impl.MutableParagraphStyleRunList;
import com.obrivik.text.style.CharacterStyle;
import com.obrivik.text.style.CharacterStyleData;
import com.obrivik.text.style.ParagraphStyle;
import com.obrivik.text.style.ParagraphStyleData;
import com.obrivik.ui.swt.ReportsMenuManager;
import com.obrivik.util.StringUtils;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * Provides various utility methods used by the report generators.
 *
 */
public class ReportUtils
{
	/**
	 * Generates a report with the given generator object.
	 * @param owner the command invoking the report generation code
	 * @param i18n the localization used to format the report document name
	 * @param reportDocument the report document that shall hold the generated report
	 * @param document the source document for the report
	 * @param reportGenerator the generator object that creates the report
	 */
	public static void generateReport(Object owner, I18n i18n, TextDocument reportDocument, ScriptDocument document, CompoundDocumentCreator compoundDocumentCreator,
			ReportGenerator reportGenerator)
	{
		// The pattern is formatted, "%SourceDocument%" is replaced by the value from
		// getDocumentNameNoDqExtension, and ".dq" is appended.
		String documentNameTemplate = i18n.format(reportGenerator.getDocumentNamePattern());
		String reportDocumentName = documentNameTemplate.replace("%SourceDocument%", ReportsMenuManager.getDocumentNameNoDqExtension(document.getName()));
		reportDocument.setName(reportDocumentName + ".dq");

		reportDocument.setupFinished();
		// Undo stays off while the report is filled so the setup changes are not recorded; it is
		// turned back on at the end.
		reportDocument.setUndoEnabled(false);
		
		// These are the report document's own settings; the generator receives them, and they are
		// then changed in place below.
		TextSettings textSettings = reportDocument.getDefaultTextSettings();

		// generate report
		Document textDocument = reportGenerator.generateReport(document, compoundDocumentCreator, textSettings);
		((TextProperty) reportDocument.findProperty(PropertyIDs.TEXT)).getValue().setText(textDocument);
		
		// set text settings
		textSettings.setValueNoUndo(owner, PropertyIDs.LAYOUT_TEMPLATE_INDEX, textSettings.getUserTemplateIndex());
		TextSettingsTemplate curTemplate = textSettings.getCurrentTemplate();
		// Property 266 is set only on a current template that exists and is not built in; built-in
		// templates stay unchanged.
		if ((curTemplate != null) && (!curTemplate.isBuiltIn()))
		{
			curTemplate.setValueNoUndo(owner, PropertyIDs.PAGE_HEADER_START_PAGE, 2);
		}

		// Runs after 238 is set; ReportGeneratorTextLevel.copyTextSettings leaves 238 out of its
		// copy, so that value is kept.
		reportGenerator.copyTextSettings(document, textSettings);
		
		// set paragraph style according to settings				
		// layout paragraphs
		replaceSpecificParagraphStyles(textDocument);
		
		copyProperties(owner, document, reportDocument, new int[] { PropertyIDs.DOCUMENT_LANGUAGE });
		
		reportDocument.setUndoEnabled(true);
	}

	/**
	 * Rebuilds the run list with the same run lengths, so coverage is unchanged. Each style
	 * becomes a new ParagraphStyle whose parent is the document default and whose data is taken
	 * from the old style. An empty list is applied as is.
	 */
	public static void replaceSpecificParagraphStyles(Document textDocument)
	{
		ParagraphStyle defaultParaStyle = textDocument.getDefaultParagraphStyle();
		ParagraphStyleRunList paraStyleRuns = textDocument.getParagraphStyles();
		MutableParagraphStyleRunList newParaStyleRuns = new MutableParagraphStyleRunList();
		
		for (ParagraphStyleRun paraStyleRun : paraStyleRuns)
		{
			ParagraphStyle genericStyle = paraStyleRun.getStyle();
			newParaStyleRuns.append(deriveFromGenericStyle(defaultParaStyle, genericStyle), paraStyleRun.getLength());
		}
		
		textDocument.setParagraphStyles(0, newParaStyleRuns);
	}

	/**
	 * Same rebuild as for paragraph styles, using the default character style as parent of each
	 * run.
	 */
	public static void replaceSpecificCharacterStyles(Document textDocument)
	{
		CharacterStyle defaultCharacterStyle = textDocument.getDefaultCharacterStyle();
		CharacterStyleRunList characterStyleRuns = textDocument.getCharacterStyles();
		MutableCharacterStyleRunList newCharacterStyleRuns = new MutableCharacterStyleRunList();
		
		for (CharacterStyleRun characterStyleRun : characterStyleRuns)
		{
			CharacterStyle genericStyle = characterStyleRun.getStyle();
			newCharacterStyleRuns.append(deriveFromGenericStyle(defaultCharacterStyle, genericStyle), characterStyleRun.getLength());
		}
		
		textDocument.setCharacterStyles(0, newCharacterStyleRuns);
	}
	
	/**
	 * Copies base font settings from one template to another one.
	 * @param owner the object to be passed as caller object to set calls
	 * @param sourceTemplate the source template to copy settings from
	 * @param destTemplate the destination template to apply the settings to
	 */
	public static void copyBaseFontSettings(Object owner, TextSettingsTemplate sourceTemplate, TextSettingsTemplate destTemplate)
	{
		copyProperties(owner, sourceTemplate, destTemplate,
				new int[] { PropertyIDs.LAYOUT_FONT_NAME, PropertyIDs.LAYOUT_FONT_SIZE, PropertyIDs.PARAGRAPH_LINE_SPACING,
				PropertyIDs.PARAGRAPH_GLYPH_SPACING });
	}

	/**
	 * Copies configurable page settings from one template to another one.
	 * @param owner the object to be passed as caller object to set calls
	 * @param sourceTemplate the source template to copy settings from
	 * @param destTemplate the destination template to apply the settings to
	 */
	public static void copyPageSettings(Object owner, TextSettingsTemplate sourceTemplate, TextSettingsTemplate destTemplate)
	{
		copyProperties(owner, sourceTemplate, destTemplate,
				new int[] { PropertyIDs.PAGE_WIDTH, PropertyIDs.PAGE_HEIGHT,
				PropertyIDs.PAGE_MARGIN_LEFT, PropertyIDs.PAGE_MARGIN_RIGHT,
				PropertyIDs.PAGE_MARGIN_TOP, PropertyIDs.PAGE_MARGIN_BOTTOM,
				PropertyIDs.LAYOUT_NUMBERING_POS_LEFT, PropertyIDs.LAYOUT_NUMBERING_POS_RIGHT });
	}
	
	/**
	 * Copies a number of properties from one property container to another one.
	 * @param owner the object to be passed as caller object to set calls
	 * @param sourceContainer the source property container to copy from
	 * @param destContainer the destination property container to copy to
	 * @param propertyIds the array of property identifiers to be copied
	 */
	public static void copyProperties(Object owner, PropertyContainer sourceContainer, PropertyContainer destContainer, int[] propertyIds)
	{
		// A null container on either side throws; the same container on both sides is a no-op. A
		// property missing on either side is only logged, and the remaining ids are still copied.
		if ((sourceContainer != null) && (destContainer != null))
		{
			if (sourceContainer == destContainer)
				return;
				
			for (int propId : propertyIds)
			{
				Property sourceProperty = sourceContainer.findProperty(propId);
				Property destProperty = destContainer.findProperty(propId);
				if ((sourceProperty != null) && (destProperty != null))
					destProperty.assignNoUndo(owner, sourceProperty);
				else
					Logger.getLogger(ReportUtils.class).warn("Failed to copy property " + propId + " from object " + sourceContainer + " to object " + destContainer);
			}
		}
		else
			throw new IllegalArgumentException("fromObject : " + sourceContainer + ", toObject: " + destContainer);
	}
	
	/**
	 * Determines the character name of a character paragraph by extracting the name from a paragraph.
	 * @param paragraph the character paragraph
	 * @return the name of the character
	 */
	public static String getCharacterName(Paragraph paragraph)
	{
		return StringUtils.getStrippedCharacterName(paragraph.getText());
	}

	/**
	 * Collects information about the individual scenes of a paginated report document based on a ObriVik document.
	 * @param document the ObriVik document
	 * @param paginatedModel the document model of the pageinated report document
	 * @param output the list that receives the scene information objects
	 */
	public static void collectSceneInfos(ScriptDocument document, DocumentAndPageModel paginatedModel, List<SceneInfo> output, ElementOffsetMap elementOffsets)
	{
		// Cleared first so results from an earlier call never mix with this one.
		output.clear();
		
		// get list of elements that hold the scene description boxes
		ScriptElementList sceneElements = ElementManager.getAllFrames(document);
		// Without frames the output stays empty and no layouter is created.
		if (sceneElements.size() == 0)
			return;
			
		String sdStyleName = ScriptTextSettings.kDialogNameSpec.name;
		
		Document reportModel = paginatedModel.document;
		int curElementIndex = 0;
		TextRange curElementRange= new TextRange(-1, 0);		// empty initial range will ensure that next created scene info object is created for the first scene element

		SceneInfo curSceneInfo = null;
		SimpleTextDocumentLayouter layouter = new SimpleTextDocumentLayouter(paginatedModel, document, ExportLevel.SCRIPT, new ExportOptions());
		// Paragraphs are walked in document order. One starting at or past the end of the current
		// element's range opens a scene for the next frame, and any other extends the current
		// scene. This relies on elementOffsets giving ranges in the same order as getAllFrames.
		for (int curParaIndex = 0; curParaIndex < reportModel.countParagraphs(); curParaIndex++)
		{
			Paragraph curPara = reportModel.paragraphAt(curParaIndex);
			
			// only consider paragraphs whose style has a named ancestor style
			ParagraphStyle curParaStyle = curPara.getParagraphStyle().getNamedAncestor();
			// Skipped paragraphs neither open a scene, extend its pages, nor add characters.
			if (curParaStyle == null)
				continue;

			// number of lines of this paragraph in the paginated layout
			int curLineCount = layouter.getParagraphLineCount(curParaIndex);
			
			if (curPara.getDocumentOffset() >= curElementRange.getEnd())
			{
				// More scene starts than frames ends the scan, and the remaining paragraphs are
				// ignored.
				if (curElementIndex >= sceneElements.size())
					break;
				
				// reached next element in script --> start a new scene info object
				curElementRange = elementOffsets.getRangeFor(sceneElements.get(curElementIndex++));
				
				curSceneInfo = new SceneInfo();
				curSceneInfo.firstPage = layouter.pageIndexForLine(curParaIndex, 0);
				curSceneInfo.lastPage = layouter.pageIndexForLine(curParaIndex, curLineCount - 1);

				output.add(curSceneInfo);
			}
			else if (curSceneInfo != null)
			{
				// extend the scene to the last page of this paragraph
				curSceneInfo.lastPage = layouter.pageIndexForLine(curParaIndex, curLineCount - 1);
			}
				
			// determine characters
			if (sdStyleName.equals(curParaStyle.getName()) && (curSceneInfo != null))
			{
				curSceneInfo.addCharacter(ReportUtils.getCharacterName(curPara));
			}
		}
		
		layouter.dispose();
		
		// as a precaution, warn if number of scenes does not match
		if (sceneElements.size() != output.size())
		{
			Logger.getLogger(ReportUtils.class).warn("Scene count does not match (scene elements: " + sceneElements.size() + ", detected headings: " + output.size());
		}
		
		// add the characters referenced by each scene element
		int minIndex = Math.min(sceneElements.size(), output.size());
		for (int elementIndex = 0; elementIndex < minIndex; elementIndex++)
		{
			ScriptElement sceneElement = sceneElements.get(elementIndex);
			ReferenceListProperty charRefProp = (ReferenceListProperty) sceneElement.findProperty(PropertyIDs.CHARACTER_LIST);
			if (charRefProp == null)
				continue;
			
			curSceneInfo = output.get(elementIndex);
			for (ReferenceListProperty.Reference charRef : charRefProp.getValue())
			{
				// Only inclusion references add a character, and references that cannot be
				// resolved are skipped.
				if (!charRef.isInclusion())
					continue;
				
				ScriptElement charElement = document.getCharacters().find(charRef.getValue());
				if (charElement == null)
					continue;
				
				curSceneInfo.addCharacter(charElement.getName());
			}			
		}
	}
	
	private static ParagraphStyle deriveFromGenericStyle(ParagraphStyle defaultParaStyle, ParagraphStyle genericStyle)
	{
		ParagraphStyleData styleData = genericStyle.getStyleData();
		return new ParagraphStyle(defaultParaStyle, styleData);
	}
	
	private static CharacterStyle deriveFromGenericStyle(CharacterStyle defaultCharStyle, CharacterStyle genericStyle)
	{
		CharacterStyleData styleData = genericStyle.getStyleData();
		return new CharacterStyle(defaultCharStyle, styleData);
	}
}
