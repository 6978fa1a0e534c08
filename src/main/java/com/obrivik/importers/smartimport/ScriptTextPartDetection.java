package com.obrivik.importers.smartimport;

import com.obrivik.model.Frame;
import com.obrivik.model.PropertyIDs;
import com.obrivik.model.Scene;
import com.obrivik.model.SceneHeadingDetection;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.property.TextProperty;
import com.obrivik.model.textsettings.ScriptTextSettings;
import com.obrivik.model.textsettings.TextSettings;
import com.obrivik.text.style.CharacterStyle;
import com.obrivik.text.style.ParagraphStyle;
import com.obrivik.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class ScriptTextPartDetection extends AbstractTextPartDetection {

	public ScriptTextPartDetection(ScriptDocument document) {
		super();

		fSceneHeadingDetection = new SceneHeadingDetection();
		fCharacterDescriptionKeywords = ScriptTextPartDetection.createCharacterDescriptionKeywords();
		fTransitionKeywords = ScriptTextPartDetection.createTransitionKeywords();
		fTransitionKeywords.addAll(fSceneHeadingDetection.getContinuousTimeKeywords());

		TextSettings scriptTextSettings = document.getScriptTextSettings();

		fNormalParagraphStyle = scriptTextSettings.getDefaultParagraphStyle();
		fCharacterParagraphStyle = scriptTextSettings.getParagraphStyle(ScriptTextSettings.kDialogNameSpec.name);
		fDialogParagraphStyle = scriptTextSettings.getParagraphStyle(ScriptTextSettings.kDialogSpec.name);
		fParentheticalParagraphStyle = scriptTextSettings.getParagraphStyle(ScriptTextSettings.kParentheticalSpec.name);
		fTransitionParagraphStyle = scriptTextSettings.getParagraphStyle(ScriptTextSettings.kTransitionSpec.name);

		fNormalCharacterStyle = scriptTextSettings.getDefaultCharacterStyle();
		fCharacterCharacterStyle = scriptTextSettings.getCharacterStyle(ScriptTextSettings.kDialogNameSpec.name);
		fDialogCharacterStyle = scriptTextSettings.getCharacterStyle(ScriptTextSettings.kDialogSpec.name);
		fParentheticalCharacterStyle = scriptTextSettings.getCharacterStyle(ScriptTextSettings.kParentheticalSpec.name);
		fTransitionCharacterStyle = scriptTextSettings.getCharacterStyle(ScriptTextSettings.kTransitionSpec.name);
	}

	@Override
	public void analyseAllParts(List<ImportedTextPart> textParts) {
		// remember the last part with text: no later part flushes a transition cached there
		for (ImportedTextPart part : textParts) {
			if (StringUtils.getFirstNonWhitespaceIndex(part.getText()) < part.getText().length()) {
				fLastTextPart = part;
			}
		}
	}

	@Override
	public boolean isContentStart(ImportedTextPart importedTextPart) {
		// scene headings can be easily identified --> more safe than the normal algorithm
		String text = importedTextPart.getText().toUpperCase();

		int sceneHeadingScore = getSceneHeadingScore(text, fSceneHeadingDetection.getAllDaytimeKeywords(), fSceneHeadingDetection
				.getAllInsideOutsideKeywords(), "normal", 1);
		boolean isTextPart = sceneHeadingScore >= 10; // threshold is higher than in isSceneHeading()

		if (isTextPart) {
			return true;
		}

		return super.isContentStart(importedTextPart);
	}

	@Override
	public void importTextPart(ImportedTextPart importedTextPart, SmartImporter importer) {
		importedTextPart.trim();

		if (importedTextPart.getText().length() == 0) {
			// nothing to add
			return;
		}

		importedTextPart.removeHyphenation();
		importedTextPart.removeUnwantedLinebreaks();

		String text = importedTextPart.getText();

		int nextSceneNumber = 1; // outside a scene (at start of script)

		ScriptElement lastParent = importer.getLastAddedStep();
		if (lastParent != null) {
			nextSceneNumber = lastParent.getChildren().size() + 1;
		}

		String type = detectParagraphType(fLastType, text, fSceneHeadingDetection.getAllDaytimeKeywords(), fSceneHeadingDetection
				.getAllInsideOutsideKeywords(), nextSceneNumber, fTransitionKeywords);

		if (type.equals("heading")) {
			flushTransitionCache(importer, true);

			// Clean text a little bit

			String headingText = text.replaceAll(" \r", "");
			headingText = headingText.replaceAll(" \n", "");
			headingText = headingText.replaceAll("\r ", "");
			headingText = headingText.replaceAll("\n ", "");

			// create scene

			Scene scene = importer.createAndAddScene();
			Frame frame = (Frame) scene.getChildren().get(0);
			importer.setTextDocument(frame);

			// extract enumeration if exists

			String enumeration = StringUtils.extractNumbering(headingText);
			if (enumeration != null) {
				if (headingText.endsWith(enumeration)) {
					headingText = headingText.substring(0, headingText.length() - enumeration.length());
				}
				if (headingText.startsWith(enumeration)) {
					headingText = headingText.substring(enumeration.length());
				}

				scene.setEnumeration(enumeration);
			}

			// get scene heading properties

			fSceneHeadingDetection.extractSceneHeadingProperties(headingText, frame, importer.getDocument(),
					SceneHeadingDetection.SetHeadingTextMode.NONE,
					importer.getDocument().getScriptTextSettings().getSceneHeadingLayout(), true, true, false);
		} else {
			if (lastParent == null) {
				importer.setTextDocument((TextProperty) importer.getDocument().findProperty(PropertyIDs.PRE_TEXT_SCRIPT));
				flushTransitionCache(importer, false);
			} else {
				// check if we have something in the transition-cache

				flushTransitionCache(importer, false);
			}
		}

		importedTextPart.replaceAll('\u000B', '\u2028');
		if (type.equals("parenthetical")) {
			importer.writeTextPartToDocument(finishParentheticalString(importedTextPart), fParentheticalParagraphStyle,
					fParentheticalCharacterStyle);
		} else if (type.equals("dialog")) {
			importer.writeTextPartToDocument(finishDialogString(importedTextPart), fDialogParagraphStyle, fDialogCharacterStyle);
		} else if (type.equals("dialog name")) {
			addCharacter(importedTextPart, importer);
		} else if (type.equals("normal")) {
			importer.writeTextPartToDocument(importedTextPart, fNormalParagraphStyle, fNormalCharacterStyle);
		} else if (type.equals("transition")) {
			// put into transition cache
			fTransitionCache = importedTextPart; // can be reset to null by flushTransitionCache()
			if (importedTextPart == fLastTextPart) {
				flushTransitionCache(importer, false);
			}
		}

		fLastType = type;
	}

	@Override
	public int getGuessedTextLanguage() {
		int germanKWCnt = fSceneHeadingDetection.getMatchedGermanKeywords();
		int englishKWCnt = fSceneHeadingDetection.getMatchedEnglishKeywords();
		int frenchKWCnt = fSceneHeadingDetection.getMatchedFrenchKeywords();
		int spanishKWCnt = fSceneHeadingDetection.getMatchedSpanishKeywords();

		int max = Math.max(germanKWCnt, Math.max(englishKWCnt, Math.max(frenchKWCnt, spanishKWCnt)));

		int textLanguage = 0;
		if (max > englishKWCnt) {
			if (max == germanKWCnt) {
				textLanguage = 1;
			} else if (max == frenchKWCnt) {
				textLanguage = 2;
			} else if (max == spanishKWCnt) {
				textLanguage = 3;
			}
		}

		Logger.getLogger(getClass()).info(
				"Found keywords: English: " + englishKWCnt + ", German: " + germanKWCnt + ", French: " + frenchKWCnt + ", Spanish: "
						+ spanishKWCnt + " -> detected language: " + textLanguage);

		return textLanguage;
	}

	public static String detectParagraphType(String lastType, String paragraphToCheck, List<String> allDaytimeKeywords,
			List<String> allInsideOutsideKeywords, int nextSceneNumber, List<String> transitionKeywords) {

		if (StringUtils.isInParentheses(paragraphToCheck) && typePrecedesParenthetical(lastType)) {
			return "parenthetical";
		}

		// a scene heading?

		if (isSceneHeading(paragraphToCheck, allDaytimeKeywords, allInsideOutsideKeywords, lastType, nextSceneNumber)) {
			return "heading";
		}

		if (typePrecedesDialog(lastType)) {
			return "dialog";
		}

		if (isTransition(paragraphToCheck, transitionKeywords)) {
			return "transition";
		}

		// dialog name?

		if (isDialogName(paragraphToCheck)) {
			// a detected dialog name is no longer treated as a scene heading keyword
			String name = StringUtils.removeTrailingBracedPart(paragraphToCheck);
			name = StringUtils.toUpperCaseEachChar(name);
			allInsideOutsideKeywords.remove(name);
			allDaytimeKeywords.remove(name);
			return "dialog name";
		}

		return "normal";
	}

	public static boolean isSceneHeading(String paragraphToCheck, List<String> allDaytimeKeywords, List<String> allInsideOutsideKeywords,
			String lastType, int nextSceneNumber) {
		int score = getSceneHeadingScore(paragraphToCheck, allDaytimeKeywords, allInsideOutsideKeywords, lastType, nextSceneNumber);

		return score >= 7;
	}

	public static int getSceneHeadingScore(String paragraphToCheck, List<String> allDaytimeKeywords, List<String> allInsideOutsideKeywords,
			String lastType, int nextSceneNumber) {
		// scenes must have:
		// A: number at beginning and/or end
		// B: heading with interior/exterior -> info is present
		// C: heading with day/night -> info is present
		// D: can stand alone in one line

		int score = 0;

		// A. check for numbering

		String enumeration = StringUtils.extractNumbering(paragraphToCheck);
		if (enumeration != null && paragraphToCheck.startsWith(enumeration)) {
			score += 7;

			// scene number is one of the next three? rate all three with a little less,
			// because sometimes the number is faulty (and will be recognized later on)

			if (paragraphToCheck.startsWith(Integer.toString(nextSceneNumber))) {
				score += 8;
			} else if (paragraphToCheck.startsWith(Integer.toString(nextSceneNumber + 1))) {
				score += 6;
			} else if (paragraphToCheck.startsWith(Integer.toString(nextSceneNumber + 2))) {
				score += 4;
			}

			// ends with scene number

			if (paragraphToCheck.endsWith(enumeration)) {
				score += 5;
			}
		}

		// B & C. check for keywords and combination with others

		String temp = StringUtils.trimNonLetters(paragraphToCheck);
		if (temp.equals(StringUtils.removeNonLetters(temp))) {
			score -= 13; // at least one letter must be present (also not only non-latin characters)
		} else {
			score += 2; // text with letters in it is better

			if (temp.contains("/") || temp.contains("\\")) {
				score += 1;
			}

			if (temp.contains(" - ") || temp.contains(" \u2013 ")) {
				score += 2;
			} else if (temp.contains("-") || temp.contains("\u2013")) {
				score += 1;
			}

			// contains a tabulator?

			if (temp.contains("\t")) {
				score += 1;
			}

		}

		if (lastType.equals("dialog name")) {
			score -= 5; // following to dialog name, it's unlikely that a scene heading starts
		}

		String upperEachChar = StringUtils.toUpperCaseEachChar(paragraphToCheck);
		if (paragraphToCheck.equals(upperEachChar)) {
			// if scene heading is only the scene number, it cannot be the scene heading
			if (enumeration == null || !paragraphToCheck.equals(enumeration)) {
				score += 5; // always uppercase
			}
		} else {
			if (enumeration == null) {
				score -= 6; // no scene number and not uppercase -> seems to be normal text
			} else {
				score -= 2; // could start with number
			}
		}

		if (paragraphToCheck.length() > 65) {
			score -= 3;
		}

		int wordCount = StringUtils.countNonWhiteSpaceChunks(paragraphToCheck);
		if (wordCount < 2 || wordCount > 7) {
			score -= 5;
		}

		boolean endsWithBraces = !StringUtils.removeTrailingBracedPart(paragraphToCheck).equals(paragraphToCheck);
		if (endsWithBraces) {
			score -= 5; // rare in scene headings
		}

		String daytimeKeyword = StringUtils.findPattern(upperEachChar, allDaytimeKeywords);
		if (daytimeKeyword != null) {
			score += 5;

			if (wordCount < 5) {
				score += 1; // if scene is short, this is a great hint
			}
		} else {
			score -= 3; // no daytime keyword found
		}

		String insideOutsideKeyword = StringUtils.findPattern(upperEachChar, allInsideOutsideKeywords);
		if (insideOutsideKeyword != null) {
			score += 5;

			if (wordCount < 5) {
				score += 1; // if scene is short, this is a great hint
			}
		} else {
			score -= 3; // no inside/outside keyword found
		}

		if (daytimeKeyword != null && insideOutsideKeyword != null) {
			score += 2; // seems to be a scene heading definitively
		}

		if (score >= 7 && enumeration != null && paragraphToCheck.startsWith(enumeration) && !paragraphToCheck.startsWith(Integer
				.toString(nextSceneNumber)) || score < 7 && paragraphToCheck.startsWith(Integer.toString(nextSceneNumber))) {
			StringBuffer sb = new StringBuffer();
			if (score >= 7) {
				sb.append("Maybe NOT scene headig: '");
			} else {
				sb.append("Maybe IS scene headig: '");
			}
			sb.append(paragraphToCheck);
			sb.append("'\n  score (min is 7): ");
			sb.append(score);
			sb.append('\n');

			sb.append("  expected scene number: ");
			sb.append(nextSceneNumber);
			sb.append('\n');

			sb.append("  follows character: ");
			sb.append(lastType.equals("dialog name"));
			sb.append('\n');

			sb.append("  length: ");
			sb.append(paragraphToCheck.length());
			sb.append('\n');

			sb.append("  wordCount: ");
			sb.append(wordCount);
			sb.append('\n');

			sb.append("  endsWithBraces: ");
			sb.append(endsWithBraces);
			sb.append('\n');

			sb.append("  inside/outside keyword: ");
			sb.append(insideOutsideKeyword);
			sb.append("  daytime keyword: ");
			sb.append(daytimeKeyword);
			sb.append('\n');

			Logger.getLogger(ScriptTextPartDetection.class).info(sb.toString());
		}

		return score;
	}

	public static boolean isTransition(String paragraphToCheck, List<String> acceptedTransitionKeywords) {
		if (StringUtils.countNonWhiteSpaceChunks(paragraphToCheck) > 3) {
			return false;
		}

		if (paragraphToCheck.endsWith(".") || paragraphToCheck.endsWith("?") || paragraphToCheck.endsWith("!")) {
			return false; // a transition is usually no question and this looks like normal text
		}

		String upper = paragraphToCheck.toUpperCase();
		for (String keyWord : acceptedTransitionKeywords) {
			if (upper.contains(keyWord) || upper.contains(keyWord + ":")) {
				return true;
			}
		}

		return false;
	}

	public static boolean isDialogName(String paragraphToCheck) {
		if ((paragraphToCheck = paragraphToCheck.trim()).length() == 0) {
			return false;
		}

		String temp = StringUtils.removeTrailingBracedPart(paragraphToCheck);

		boolean containsBracedPart = !temp.equals(paragraphToCheck);

		int wordCount = StringUtils.countNonWhiteSpaceChunks(temp);

		if (wordCount > 3 || temp.endsWith(".") || temp.endsWith("!") || temp.endsWith("?") || !containsBracedPart
				&& !(StringUtils.getUpperCasePercentage(temp) > 0.8) && wordCount != 1) {
			return false;
		} else {
			return true;
		}
	}

	public static boolean isParenthetical(String paragraphToCheck) {
		return paragraphToCheck.startsWith("(") && paragraphToCheck.endsWith(")");
	}

	private static boolean typePrecedesParenthetical(String type) {
		return type.equals("dialog name") || type.equals("dialog");
	}

	private static boolean typePrecedesDialog(String type) {
		return type.equals("dialog name") || type.equals("parenthetical");
	}

	private static final char[] sTransitionEndings = new char[] { '\\', '/', '-', '\u2013', ',', ':', '\n', '\r', '.', ' ' };

	private ImportedTextPart finishTransitionString(ImportedTextPart string) {
		String text = string.getText();
		while (StringUtils.stringEndsWithAnyOf(text, sTransitionEndings)) {
			string = string.subPart(0, string.getText().length() - 1);
			text = text.substring(0, text.length() - 1);
		}

		string.append(":");

		return string;
	}

	private static final char[] sQuotationChars = new char[] { '"', '\u201E', '\u201C', '\u201D', '\u00BB', '\u00AB', '\u203A',
			'\u2039', '\u2018', '\u2019', '\'' };

	private ImportedTextPart finishDialogString(ImportedTextPart string) {
		String text = string.getText();
		while (text.length() > 0 && StringUtils.isCharOneOf(text.charAt(0), sQuotationChars)) {
			string = string.subPart(1, text.length());
			text = string.getText();
		}

		// a long dialog paragraph may have quotation marks at the start of each new line,
		// so all quotation marks before/after the paragraph are removed

		text = string.getText();
		while (text.length() > 0 && StringUtils.isCharOneOf(text.charAt(text.length() - 1), sQuotationChars)) {
			string = string.subPart(0, text.length() - 1);
			text = string.getText();
		}

		return string;
	}

	private static final char[] sWrongOpeningBraceChars = new char[] { '[', '{' };
	private static final char[] sWrongClosingBraceChars = new char[] { ']', '}' };

	private ImportedTextPart finishParentheticalString(ImportedTextPart string) {
		String text = string.getText();
		while (text.length() > 0 && StringUtils.isCharOneOf(text.charAt(0), sWrongOpeningBraceChars)) {
			string = string.subPart(1, text.length() - 1);
			text = string.getText();
		}

		if (text.length() == 0 || text.charAt(0) != '(') {
			string = string.prependText("(");
			text = string.getText();
		}

		while (text.length() > 0 && StringUtils.isCharOneOf(text.charAt(text.length() - 1), sWrongClosingBraceChars)) {
			string = string.subPart(0, text.length() - 1);
			text = string.getText();
		}

		if (text.length() == 0 || text.charAt(text.length() - 1) != ')') {
			string = string.append(")");
		}

		return string;
	}

	private void flushTransitionCache(SmartImporter importer, boolean formatTransition) {
		if (fTransitionCache != null) {
			if (formatTransition) {
				importer.writeTextPartToDocument(finishTransitionString(fTransitionCache), fTransitionParagraphStyle,
						fTransitionCharacterStyle);
			} else {
				importer.writeTextPartToDocument(fTransitionCache, fNormalParagraphStyle, fNormalCharacterStyle);
			}
			fTransitionCache = null;
		}
	}

	private void addCharacter(ImportedTextPart character, SmartImporter importer) {
		if (character.endsWith(":")) {
			character = character.subPart(0, character.getTextLength() - 1);
		}

		ImportedTextPart bracedPart = null;

		BracedTextPart b = findBracedPart(character.getText());
		if (b != null) {
			String bracedString = b.bracedText.toUpperCase();
			if (!fCharacterDescriptionKeywords.contains(bracedString) && !StringUtils.sCharacterAdditionKeywords.contains(bracedString)) {
				bracedPart = character.subPart(b.start, b.end);
				character.remove(b.start, b.end - b.start);
				character.trim();
			}
		}

		character.removeAnyFormatting();

		importer.writeTextPartToDocument(character, fCharacterParagraphStyle, fCharacterCharacterStyle);

		if (bracedPart != null) {
			importer.writeTextPartToDocument(finishParentheticalString(bracedPart), fParentheticalParagraphStyle,
					fParentheticalCharacterStyle);
		}
	}

	private static List<String> createCharacterDescriptionKeywords() {
		List<String> charDescrKeywords = new ArrayList<String>();

		charDescrKeywords.add("(1)");
		charDescrKeywords.add("(2)");
		charDescrKeywords.add("(3)");
		charDescrKeywords.add("(4)");
		charDescrKeywords.add("(5)");
		charDescrKeywords.add("(6)");
		charDescrKeywords.add("(7)");
		charDescrKeywords.add("(8)");
		charDescrKeywords.add("(9)");
		charDescrKeywords.add("(0)");

		charDescrKeywords.add("(YOUNG)");
		charDescrKeywords.add("(YOUNGER)");
		charDescrKeywords.add("(OLD)");
		charDescrKeywords.add("(OLDER)");
		charDescrKeywords.add("(CHILD)");
		charDescrKeywords.add("(GROWN)");
		charDescrKeywords.add("(GROWN UP)");
		charDescrKeywords.add("(ADULT)");

		charDescrKeywords.add("(JUNG)");
		charDescrKeywords.add("(J\u00DCNGER)");
		charDescrKeywords.add("(ALT)");
		charDescrKeywords.add("(\u00C4LTER)");
		charDescrKeywords.add("(KIND)");
		charDescrKeywords.add("(ERWACHSEN)");

		return charDescrKeywords;
	}

	private static List<String> createTransitionKeywords() {
		List<String> descr = new ArrayList<String>();

		descr.add("CUT"); // also "EXACT CUT TO"
		descr.add("DISSOLVE");
		descr.add("FADE");
		descr.add(" TO:");
		descr.add("SCHNITT");
		descr.add("BLEND");
		descr.add(" AUF:");
		descr.add(" ZU:");

		return descr;
	}

	private static class BracedTextPart {
		BracedTextPart(String text, char opening, char closing) {
			start = text.indexOf(opening);
			if (start >= 0) {
				end = text.indexOf(closing, start);
				if (end > start) {
					end += 1; // because bracedText shall contain closing as well
					bracedText = text.substring(start, end);
				}
			}
		}

		boolean isValid() {
			return start >= 0 && end > start;
		}

		int start = -1;
		int end = -1;
		String bracedText;
	}

	private static BracedTextPart findBracedPart(String text) {
		BracedTextPart b = new BracedTextPart(text, '(', ')');

		if (!b.isValid()) {
			b = new BracedTextPart(text, '[', ']');
		}

		if (!b.isValid()) {
			b = new BracedTextPart(text, '{', '}');
		}

		if (b.isValid()) {
			return b;
		}

		return null;
	}

	private String fLastType = "";
	private ImportedTextPart fTransitionCache;
	private ImportedTextPart fLastTextPart;

	private final SceneHeadingDetection fSceneHeadingDetection;
	private final List<String> fTransitionKeywords;
	private final List<String> fCharacterDescriptionKeywords;

	private final ParagraphStyle fNormalParagraphStyle;
	private final ParagraphStyle fCharacterParagraphStyle;
	private final ParagraphStyle fDialogParagraphStyle;
	private final ParagraphStyle fParentheticalParagraphStyle;
	private final ParagraphStyle fTransitionParagraphStyle;

	private final CharacterStyle fNormalCharacterStyle;
	private final CharacterStyle fCharacterCharacterStyle;
	private final CharacterStyle fDialogCharacterStyle;
	private final CharacterStyle fParentheticalCharacterStyle;
	private final CharacterStyle fTransitionCharacterStyle;

}
