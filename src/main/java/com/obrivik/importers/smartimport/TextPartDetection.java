/*
 * Contract for analysing imported text parts, guessing their language, spotting where content
 * starts and importing parts through a SmartImporter.
 */
package com.obrivik.importers.smartimport;

import java.util.List;

public interface TextPartDetection {

	public void analyseAllParts(List<ImportedTextPart> itps);

	public int getGuessedTextLanguage();

	public boolean isContentStart(ImportedTextPart itp);

	public void importTextPart(ImportedTextPart itp, SmartImporter smartImport);

}
