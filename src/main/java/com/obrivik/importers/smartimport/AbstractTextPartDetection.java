package com.obrivik.importers.smartimport;

import com.obrivik.util.StringUtils;

import java.util.List;

@SuppressWarnings("nls")
abstract class AbstractTextPartDetection implements TextPartDetection {
	
	// save the guessed language of the script text
	private final LanguageDetection fLanguageDetection = new LanguageDetection();

	protected AbstractTextPartDetection() {
		super();
	}

	@Override
	public void analyseAllParts(List<ImportedTextPart> parts) {
		// Abstract implementation does nothing.
	}

	// if the text part has more than 10 words or has more than three but ends
	// with a punctuation mark
	@Override
	public boolean isContentStart(ImportedTextPart part) {
		// Worked example: "He walks in slowly." has 4 words and ends with a period, so it counts.
		// An 11-word line counts with any ending. A 3-word line never counts.
		String text = part.getText();
		int numWords = StringUtils.countNonWhiteSpaceChunks(text);
		return	numWords > 10 ||
				numWords > 3 && (text.endsWith(".") || text.endsWith("?") || text.endsWith("!")); 
	}

	@Override
	public int getGuessedTextLanguage() {
		return fLanguageDetection.getDetectedLanguage();
	}

	/**
	 * Subclasses call this only for text they actually import, so the guessed language reflects
	 * imported content alone.
	 */
	protected void consumeStringForLanguageDetection(String text) {
		fLanguageDetection.consumeString(text);
	}

}
