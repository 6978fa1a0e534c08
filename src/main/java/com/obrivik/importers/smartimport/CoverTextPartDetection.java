/*
 * Treats every text part as cover-sheet text: each part is written unchanged into the importer's
 * current document, with no step or element handling. Language guessing is switched off by
 * returning -1 instead of the inherited detector's result, and no text is fed to that detector
 * here. A fixed list of upper-case English and German keywords backs containsCoverSheetKeyword,
 * which callers can use to test whether a line reads like cover-sheet wording. The inherited
 * word-count rule for isContentStart still applies.
 */
package com.obrivik.importers.smartimport;

import com.obrivik.util.StringUtils;

import java.util.ArrayList;

@SuppressWarnings("nls")
public class CoverTextPartDetection extends AbstractTextPartDetection {

	private ArrayList<String> fCoverSheetKeywords;

	public CoverTextPartDetection() {
		initializeCoverSheetKeywords();
	}

	/**
	 * Runs once from the constructor; all entries are stored upper-case because
	 * containsCoverSheetKeyword upper-cases its input before searching.
	 */
	private void initializeCoverSheetKeywords() {
		fCoverSheetKeywords = new ArrayList<String>();
		
		// English keywords:
		fCoverSheetKeywords.add("DRAFT");
		fCoverSheetKeywords.add("VERSION");
		fCoverSheetKeywords.add("(WT)");
		fCoverSheetKeywords.add("(WORKING TITLE)");
		fCoverSheetKeywords.add("WORKING TITLE");
		fCoverSheetKeywords.add("WRITTEN");
		fCoverSheetKeywords.add("SCREENPLAY");
		fCoverSheetKeywords.add("SCRIPT");
		fCoverSheetKeywords.add("FILM");
		fCoverSheetKeywords.add("MOVIE");
		fCoverSheetKeywords.add("OUTLINE");
		fCoverSheetKeywords.add("OUTLINES");
		fCoverSheetKeywords.add("TREATMENT");
		fCoverSheetKeywords.add("SCRIPTMENT");
		fCoverSheetKeywords.add("@");

		// German keywords:
		fCoverSheetKeywords.add("FASSUNG");
		fCoverSheetKeywords.add("FASS.");
		fCoverSheetKeywords.add("DREHFASSUNG");
		fCoverSheetKeywords.add("ENDFASSUNG");
		fCoverSheetKeywords.add("FOLGE");
		fCoverSheetKeywords.add("ENTWURF");
		fCoverSheetKeywords.add("(AT)");
		fCoverSheetKeywords.add("(ARBEITSTITEL)");
		fCoverSheetKeywords.add("ARBEITSTITEL");
		fCoverSheetKeywords.add("GESCHRIEBEN");
		fCoverSheetKeywords.add("IDEE");
		fCoverSheetKeywords.add("SKIZZE");
		fCoverSheetKeywords.add("IDEENSKIZZE");
		fCoverSheetKeywords.add("BUCH");
		fCoverSheetKeywords.add("DREHBUCH");
		fCoverSheetKeywords.add("FILM");
		fCoverSheetKeywords.add("SPIELFILM");
		fCoverSheetKeywords.add("KINOFILM");
		fCoverSheetKeywords.add("FERNSEHFILM");
		fCoverSheetKeywords.add("KURZFILM");
		fCoverSheetKeywords.add("TEIL");
		fCoverSheetKeywords.add("BILDERTREATMENT");
		fCoverSheetKeywords.add("BILDER-TREATMENT");
		fCoverSheetKeywords.add("SZENENTREATMENT");
		fCoverSheetKeywords.add("SZENEN-TREATMENT");
		fCoverSheetKeywords.add("SZENENABFOLGE");
		fCoverSheetKeywords.add("EXPOSÉ");
		fCoverSheetKeywords.add("EXPOSEE");
		fCoverSheetKeywords.add("SYNOPSIS");
		fCoverSheetKeywords.add("INHALT");
		fCoverSheetKeywords.add("KONZEPT");
		fCoverSheetKeywords.add("FILMKONZEPT");
		fCoverSheetKeywords.add("FILMIDEE");
	}

	@Override
	public void importTextPart(ImportedTextPart part, SmartImporter importer) {
		// Always write the text into the current document:
		importer.writeTextPartToDocument(part);
	}

	/**
	 * The inherited language detector is bypassed, so callers always get -1 for text imported
	 * through this class.
	 */
	@Override
	public int getGuessedTextLanguage() {
		// script language is not determined:
		return -1;
	}

	/**
	 * A non-null result from findPattern counts as a hit. Upper-casing first lets input such as
	 * "Draft" become "DRAFT" and compare against the upper-case entries, so the test ignores case.
	 */
	public boolean containsCoverSheetKeyword(String text) {
		return (StringUtils.findPattern(text.toUpperCase(), fCoverSheetKeywords) != null);
	}

}
