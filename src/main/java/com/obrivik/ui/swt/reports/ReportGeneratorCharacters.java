/*
 * Builds a report on the selected characters from a script or, when no names are given, a
 * whole-book dialog list. generateReport renders the full script into a document and collects
 * per-scene page data into the inherited fSceneInfos. filterParagraphs then strips everything
 * except scene headings and the selected dialog, counting dialog blocks and words as it goes. A
 * layout pass restyles what remains, a title or title page and one summary per character are
 * inserted at the top, and the user's text settings are applied last. Nothing here resets the
 * counters or the number map, so a second generateReport call on one instance adds to the earlier
 * totals.
 */
package com.obrivik.ui.swt.reports;

import com.obrivik.edit.TextLevelManager;
import com.obrivik.exporters.ExportOptions;
import com.obrivik.i18n.I18n;
import com.obrivik.model.PropertyIDs;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.compound_text.CompoundDocumentCreator;
import com.obrivik.model.compound_text.DocumentAndPageModel;
import com.obrivik.model.textsettings.ScriptTextSettings;
import com.obrivik.model.textsettings.TextSettings;
import com.obrivik.text.document.Document;
import com.obrivik.text.document.Paragraph;
import com.obrivik.text.document.impl.MutableCharacterStyleRunList;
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
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Generates reports about one or more characters. Also generates reports about the whole book with a numbered
 * character dialog list.
 */
public class ReportGeneratorCharacters extends AbstractReportGeneratorCharacters
{
	/**
	 * Selected names, trimmed and upper-cased; an empty list means the whole-book dialog report.
	 */
	private final List<String> fCharacterNames;
	/**
	 * Per-character dialog counters, used only when fPerCharacterNumbers is set.
	 */
	private final HashMap<String, Integer> fCharacterNumberMap;
	/**
	 * Words in every dialog paragraph of the script, selected speaker or not; the denominator for
	 * the word percentage.
	 */
	private int fTotalWordCount;
	/**
	 * Every dialog name paragraph seen; it is both the running dialog number and the denominator
	 * for the speaking percentage.
	 */
	private int fTotalDialogBlockCount;
	private boolean fNumberDialogs;
	private boolean fKeepParentheticals;
	private boolean fKeepScriptLayout;
	private boolean fKeepAllScenes;
	private boolean fPerCharacterNumbers;
	/**
	 * Starts false, since no constructor sets it.
	 */
	private boolean fWithTitlePage;

	/**
	 * Keep-layout, keep-scenes and per-character numbering start off; their setters only have an
	 * effect if called before generateReport.
	 */
	private ReportGeneratorCharacters(I18n i18n, String documentTitle, boolean numberDialogs, boolean keepParentheticals)
	{
		super(i18n, documentTitle);
		fCharacterNames = new ArrayList<>();
		fNumberDialogs = numberDialogs;
		fKeepParentheticals = keepParentheticals;
		fKeepScriptLayout = false;
		fKeepAllScenes = false;
		fPerCharacterNumbers = false;
		fCharacterNumberMap = new HashMap<>();
	}

	public ReportGeneratorCharacters(I18n i18n, String documentTitle, String characterName, boolean numberDialogs, boolean keepParentheticals)
	{
		this(i18n, documentTitle, numberDialogs, keepParentheticals);
		// Upper-casing here matches the upper-cased names that filterParagraphs reads from dialog
		// name paragraphs.
		fCharacterNames.add(characterName.trim().toUpperCase());
	}

	public ReportGeneratorCharacters(I18n i18n, String documentTitle, List<String> characterNames, boolean numberDialogs, boolean keepParentheticals)
	{
		this(i18n, documentTitle, numberDialogs, keepParentheticals);
		for (String name : characterNames) {
			fCharacterNames.add(name.trim().toUpperCase());
		}
	}

	public void setKeepScriptLayout(boolean keepScriptLayout)
	{
		fKeepScriptLayout = keepScriptLayout;
	}

	public void setKeepAllScenes(boolean keepAllScenes)
	{
		fKeepAllScenes = keepAllScenes;
	}

	public void setPerCharacterNumbers(boolean perCharacterNumbers)
	{
		fPerCharacterNumbers = perCharacterNumbers;
	}

	public void setIncludeTitlePage(boolean withTitlePage)
	{
		fWithTitlePage = withTitlePage;
	}

	@Override
	public String getDocumentNamePattern()
	{
		if (fCharacterNames.isEmpty()) {
			return Messages.REPORT_DIALOG_BOOK;
		}
		return Messages.REPORT_SELECTED_CHARACTERS;
	}

	@Override
	public Document generateReport(ScriptDocument plot, CompoundDocumentCreator creator, TextSettings userTS)
	{
		ExportOptions options = new ExportOptions();
		options.plot = plot;
		TextSettings fullTS = plot.getScriptTextSettings();
		ElementOffsetMap offsetMap = new ElementOffsetMap();

		// The script is rendered with its own text settings, and the same offsetMap is passed on
		// to collectSceneInfos.
		DocumentAndPageModel smModel = creator.createScriptDocument(plot, options, false, true, fullTS, fullTS.getSceneHeadingLayout(), offsetMap);
		Document document = smModel.document;
		ReportUtils.collectSceneInfos(plot, smModel, fSceneInfos, offsetMap);
		// Must follow collectSceneInfos, because page lines read fSceneInfos, and must precede the
		// layout passes, which style only what is left.
		filterParagraphs(document);

		// Script layout is kept for whole-book reports or on request; otherwise the compact dialog
		// layout is used.
		if (fKeepScriptLayout || fCharacterNames.isEmpty()) {
			if (fNumberDialogs) {
				changeDialogLayoutForNumbering(document, userTS);
			}
			ReportUtils.replaceSpecificParagraphStyles(document);
			ReportUtils.replaceSpecificCharacterStyles(document);
		}
		else {
			changeDialogLayout(document, fNumberDialogs, userTS);
		}

		ReportUtils.copyPageSettings(this, fullTS.getCurrentTemplate(), userTS.getUserTemplate());
		int firstCharacterInfoOffset = 0;
		if (fWithTitlePage) {
			firstCharacterInfoOffset = prependTitlePage(document, plot, PropertyIDs.TITLE_PAGE_SCRIPT);
		}
		// If no title page was added, or it returned offset 0, a plain title goes at the top; the
		// summaries are inserted at the returned offset.
		if (firstCharacterInfoOffset == 0) {
			firstCharacterInfoOffset = prependTitle(document, 0);
		}

		prependCharacterInfo(document, firstCharacterInfoOffset);
		generateDefaultHeaderFooter(userTS);
		return TextLevelManager.replaceStyles(document, userTS);
	}

	/**
	 * Walks the paragraphs once and deletes the text of each one that is not kept. The index
	 * advances only past kept paragraphs and stays put after a removal, because the next paragraph
	 * moves into the same index. Kept are: paragraphs with no named style, headings of scenes with
	 * selected dialog (or of all scenes with fKeepAllScenes), selected dialog name paragraphs, the
	 * dialog that follows them, and their parentheticals when fKeepParentheticals is set.
	 */
	private void filterParagraphs(Document document)
	{
		String dialogNameStyleName = ScriptTextSettings.kDialogNameSpec.name;
		String dialogStyleName = ScriptTextSettings.kDialogSpec.name;
		String parentheticalStyleName = ScriptTextSettings.kParentheticalSpec.name;
		String primaryHeadingStyleName = ScriptTextSettings.kPrimaryHeadingSpec.name;
		ParagraphStyle dps = document.getDefaultParagraphStyle();
		// Page reference lines are right-aligned, kept with the next paragraph and have no top
		// spacing.
		ParagraphStyle pageStyle = new ParagraphStyle(dps);
		pageStyle.setAlignment(TextAlignment.RIGHT);
		pageStyle.setNoPageBreakBeforeNextParagraph(true);
		pageStyle.setParagraphSpacingTop(Length.ZERO);

		// Upper-cased name of the selected speaker whose dialog block is open; null while no kept
		// block is open.
		String characterInAction = null;
		int paragraphOffset = 0;
		boolean dialogInScene = false;
		// The previous heading is only decided on when the next heading or the end is reached; -1
		// before the first heading.
		int sceneHeadingOffset = -1;
		// Counts the headings seen, so sceneIndex - 1 is the 0-based index of the latest heading
		// in fSceneInfos.
		int sceneIndex = 0;

		while (paragraphOffset < document.countParagraphs()) {
			Paragraph paragraph = document.paragraphAt(paragraphOffset);
			ParagraphStyle ps = paragraph.getParagraphStyle().getNamedAncestor();
			if (ps == null) {
				paragraphOffset++;
				continue;
			}

			String styleName = ps.getName();
			if (primaryHeadingStyleName.equals(styleName)) {
				// The previous scene is complete: keep it with a page line if it had selected
				// dialog or all scenes are kept, else drop its heading.
				if (sceneHeadingOffset >= 0) {
					Paragraph ph = document.paragraphAt(sceneHeadingOffset);
					int headingLength = ph.getTextLength();
					if (dialogInScene || fKeepAllScenes) {
						// The page paragraph goes ahead of the current one, so the current index
						// moves up by one.
						if (insertPageReference(document, ph, sceneIndex - 1, pageStyle)) {
							paragraphOffset++;
						}
					}
					else {
						document.remove(ph.getDocumentOffset(), headingLength);
						if (headingLength > 0) {
							// The removed heading sat before the current paragraph, so the current
							// one moves down one index.
							paragraphOffset--;
						}
					}
				}
				sceneHeadingOffset = paragraphOffset;
				dialogInScene = false;
				paragraphOffset++;
				sceneIndex++;
				continue;
			}

			if (parentheticalStyleName.equals(styleName)) {
				// A parenthetical outside a kept block falls through to removal, and it does not
				// close the open block.
				if (characterInAction != null && fKeepParentheticals) {
					paragraphOffset++;
					continue;
				}
			}
			else if (dialogStyleName.equals(styleName)) {
				String text = paragraph.getText();
				int wordCount = StringUtils.countWords(text);
				// Every dialog paragraph counts toward the total, even one that is removed.
				fTotalWordCount += wordCount;
				if (characterInAction != null) {
					recordCharacterWords(characterInAction, wordCount);
					paragraphOffset++;
					continue;
				}
			}
			else {
				// Any other style ends the open dialog block.
				characterInAction = null;
				if (dialogNameStyleName.equals(styleName)) {
					// This is counted before the name check, so numbers in a character report have
					// gaps: with speakers A, B, A and only A selected, A's blocks are numbered 1
					// and 3, or 1 and 2 with fPerCharacterNumbers.
					fTotalDialogBlockCount++;
					String name = ReportUtils.getCharacterName(paragraph);
					if (name.length() > 0) {
						String upperName = name.toUpperCase();
						// The whole-book report keeps every named speaker.
						if (fCharacterNames.isEmpty() || fCharacterNames.contains(upperName)) {
							characterInAction = upperName;
							// With dialog before the first heading, the scene index passed is -1.
							recordCharacterAppearance(characterInAction, sceneIndex - 1);
							if (fNumberDialogs) {
								int offset = paragraph.getDocumentOffset();
								int dialogCount = fTotalDialogBlockCount;
								if (fPerCharacterNumbers) {
									dialogCount = getNextDialogNumberForCharacter(characterInAction);
								}
								// The number and a tab go in front of the name, in the character
								// style already at that spot.
								document.insert(offset, "" + dialogCount + "\t", document.getCharacterStyle(offset));
							}
							dialogInScene = true;
							paragraphOffset++;
							continue;
						}
					}
				}
			}
			// A paragraph with no text can't be removed this way, so it is stepped over instead.
			int length = paragraph.getTextLength();
			if (length > 0) {
				document.remove(paragraph.getDocumentOffset(), length);
			}
			else {
				paragraphOffset++;
			}
		}

		// The last heading has no later heading to trigger its decision, so it is settled here; no
		// index fix is needed because the walk is over.
		if (sceneHeadingOffset >= 0) {
			Paragraph hParagraph = document.paragraphAt(sceneHeadingOffset);
			int length = hParagraph.getTextLength();
			if (!dialogInScene && !fKeepAllScenes) {
				document.remove(hParagraph.getDocumentOffset(), length);
			}
			else {
				insertPageReference(document, hParagraph, sceneIndex - 1, pageStyle);
			}
		}
	}

	/**
	 * Puts the pages of the scene in a paragraph of their own under its heading, in a character
	 * report only. Returns whether the paragraph was added.
	 */
	private boolean insertPageReference(Document document, Paragraph heading, int sceneIndex, ParagraphStyle pageStyle)
	{
		// Whole-book reports get no page lines, and an index past the collected scenes is ignored.
		if (fCharacterNames.isEmpty() || sceneIndex >= fSceneInfos.size()) {
			return false;
		}
		SceneInfo sceneInfo = fSceneInfos.get(sceneIndex);
		String pageRef;
		// Stored pages are 0-based and shown 1-based: firstPage 3 and lastPage 4 fill the
		// multi-page message with 4 and 5.
		if (sceneInfo.lastPage > sceneInfo.firstPage) {
			pageRef = Messages.REPORT_PAGE_MULTI.replace("%FirstPage%", "" + (sceneInfo.firstPage + 1)).replace("%LastPage%",
					"" + (sceneInfo.lastPage + 1));
		}
		else {
			pageRef = Messages.REPORT_PAGE_SINGLE.replace("%Page%", "" + (sceneInfo.firstPage + 1));
		}
		// Inserted right after the heading's text, so it becomes a new paragraph ahead of the next
		// one.
		document.insert(heading.getDocumentOffset() + heading.getTextLength(), pageRef + "\n", document.getDefaultCharacterStyle(), pageStyle);
		return true;
	}

	/**
	 * Each name's counter yields 1 for its first block, 2 for its second, and so on.
	 */
	private int getNextDialogNumberForCharacter(String characterName)
	{
		Integer currentCount = fCharacterNumberMap.get(characterName);
		if (currentCount == null)
			currentCount = 0;
		Integer nextCount = currentCount + 1;
		fCharacterNumberMap.put(characterName, nextCount);
		return nextCount;
	}

	/**
	 * Compact layout: each dialog name becomes a bold "NAME:" line with a hanging indent, dialog
	 * and parentheticals are indented to the name column and kept with it, and headings get extra
	 * spacing and an underline.
	 */
	private static void changeDialogLayout(Document document, boolean addNumbers, TextSettings userTS)
	{
		String dialogNameStyleName = ScriptTextSettings.kDialogNameSpec.name;
		String dialogStyleName = ScriptTextSettings.kDialogSpec.name;
		String parentheticalStyleName = ScriptTextSettings.kParentheticalSpec.name;
		String primaryHeadingStyleName = ScriptTextSettings.kPrimaryHeadingSpec.name;

		ParagraphStyle defaultPS = document.getDefaultParagraphStyle();
		Length lmIndent = defaultPS.getLeftIndent();
		Length nameIndent = new Length("1.0in");
		TabStop[] tabs;
		// With numbers the name column moves from 1.0in to 1.5in and a stop at 0.5in is added
		// before it; every position is offset by the default left indent.
		if (addNumbers) {
			Length numIndent = new Length("0.5in");
			nameIndent = nameIndent.add(numIndent);
			tabs = new TabStop[] { new TabStop(numIndent.add(lmIndent), TextAlignment.LEFT), new TabStop(nameIndent.add(lmIndent), TextAlignment.LEFT) };
		}
		else {
			tabs = new TabStop[] { new TabStop(nameIndent.add(lmIndent), TextAlignment.LEFT) };
		}
		Length paragraphSpacing = new Length(12f, Length.Unit.POINT);

		ParagraphStyle dialogPS = new ParagraphStyle(defaultPS);
		dialogPS.setTabStops(tabs);
		// The left indent sits at the name column and the first line is pulled back by the same
		// amount, so with lmIndent 0 and numbers the first line starts at 0 and wrapped lines
		// start at 1.5in.
		dialogPS.setLeftIndent(nameIndent.add(lmIndent));
		dialogPS.setFirstLineIndent(nameIndent.negate());
		dialogPS.setParagraphSpacingTop(paragraphSpacing);
		dialogPS.setParagraphSpacingBottom(Length.ZERO);

		ParagraphStyle contdPS = new ParagraphStyle(defaultPS);
		contdPS.setLeftIndent(nameIndent.add(lmIndent));
		contdPS.setParagraphSpacingTop(Length.ZERO);
		// No top spacing and no page break before, so dialog stays attached to its name line.
		contdPS.setNoPageBreakBeforeParagraph(true);

		CharacterStyle boldCS = new CharacterStyle(document.getDefaultCharacterStyle());
		boldCS.setBold(true);

		// Uses the user's own heading style if defined, else the document default.
		ParagraphStyle actionPS = userTS.getParagraphStyle(primaryHeadingStyleName);
		if (actionPS == null) {
			actionPS = defaultPS;
		}
		ParagraphStyle primaryHeadingPS = new ParagraphStyle(actionPS);
		// Headings get twice the dialog spacing above them, 24pt.
		primaryHeadingPS.setParagraphSpacingTop(paragraphSpacing.add(paragraphSpacing));
		primaryHeadingPS.setParagraphSpacingBottom(Length.ZERO);

		CharacterStyle underlinedCS = new CharacterStyle(boldCS);
		underlinedCS.setUnderlined(new UnderlineStyle(LineStyle.SINGLE, Color.BLACK));

		for (int paragraphOffset = 0; paragraphOffset < document.countParagraphs(); ++paragraphOffset) {
			Paragraph paragraph = document.paragraphAt(paragraphOffset);
			ParagraphStyle ps = paragraph.getParagraphStyle().getNamedAncestor();
			if (ps == null)
				continue;

			String styleName = ps.getName();
			if (dialogNameStyleName.equals(styleName)) {
				String name = ReportUtils.getCharacterName(paragraph);
				if (name.length() > 0) {
					name = name.toUpperCase();
					// The whole paragraph text is replaced by the name, a colon and a tab, all in
					// bold.
					document.replace(paragraph.getDocumentOffset(), paragraph.getTextLength(), name + ":\t", boldCS);
					document.setParagraphStyle(paragraphOffset, dialogPS);
				}
			}
			else if (primaryHeadingStyleName.equals(styleName)) {
				document.setParagraphStyle(paragraphOffset, primaryHeadingPS);
				// A single run of underlined bold covers the heading's full text length.
				MutableCharacterStyleRunList csList = new MutableCharacterStyleRunList();
				csList.append(underlinedCS, paragraph.getTextLength());
				document.setCharacterStyles(paragraph.getDocumentOffset(), csList);
			}
			else if (dialogStyleName.equals(styleName) || parentheticalStyleName.equals(styleName)) {
				document.setParagraphStyle(paragraphOffset, contdPS);
			}
		}
	}

	/**
	 * Dialog name paragraphs get the user's dialog name style with a hanging indent, so the first
	 * line starts at the default left indent and a tab stop carries the name to its usual column.
	 * Example: left indent 1.5in and name indent 3.5in give a first-line indent of -2.0in, so the
	 * number sits at 1.5in and the name at 3.5in.
	 */
	private static void changeDialogLayoutForNumbering(Document document, TextSettings userTS)
	{
		String dialogNameStyleName = ScriptTextSettings.kDialogNameSpec.name;

		ParagraphStyle defaultPS = userTS.getDefaultParagraphStyle();
		ParagraphStyle dialogPS = userTS.getParagraphStyle(dialogNameStyleName);
		Length lmIndent = defaultPS.getLeftIndent();
		Length nameIndent = dialogPS.getLeftIndent();
		TabStop[] tabs = new TabStop[] { new TabStop(nameIndent, TextAlignment.LEFT), };
		ParagraphStyle paragraphStyle = new ParagraphStyle(dialogPS);
		paragraphStyle.setTabStops(tabs);
		paragraphStyle.setLeftIndent(nameIndent);
		Length firstLineIndent = nameIndent.subtract(lmIndent);
		paragraphStyle.setFirstLineIndent(firstLineIndent.negate());

		for (int paragraphOffset = 0; paragraphOffset < document.countParagraphs(); ++paragraphOffset) {
			Paragraph paragraph = document.paragraphAt(paragraphOffset);
			ParagraphStyle ps = paragraph.getParagraphStyle().getNamedAncestor();
			if (ps == null)
				continue;

			String styleName = ps.getName();
			if (dialogNameStyleName.equals(styleName)) {
				document.setParagraphStyle(paragraphOffset, paragraphStyle);
			}
		}
	}

	private void prependCharacterInfo(Document document, int documentOffset)
	{
		// Summaries are inserted in list order, each after the previous one; a whole-book report
		// adds none.
		for (String characterName : fCharacterNames) {
			documentOffset = prependCharacterInfo(document, characterName, documentOffset);
		}
	}

	/**
	 * Fills the localized summary template for one name, inserts it at documentOffset and returns
	 * the offset just past it.
	 */
	private int prependCharacterInfo(Document document, String characterName, int documentOffset)
	{
		String rawMessage = Messages.REPORT_CHARACTERS_CHARACTER_SUMMARY;
		CharacterInfo ci = fCharacterInfos.get(characterName);
		// A missing entry is logged and replaced by a new CharacterInfo, so the summary is still
		// written.
		if (ci == null) {
			Logger logger = Logger.getLogger(getClass());
			logger.warn("There should be a CharacterInfo for '" + characterName + "', but none was found.");
			ci = new CharacterInfo();
		}
		float percentSpoken = 0f;
		// Zero totals leave the percentages at 0 instead of dividing by zero; 12 of 50 dialog
		// blocks gives 24.
		if (fTotalDialogBlockCount > 0) {
			percentSpoken = ci.dialogBlockCount * 100f / fTotalDialogBlockCount;
		}
		float percentWords = 0f;
		if (fTotalWordCount > 0) {
			percentWords = ci.wordCount * 100f / fTotalWordCount;
		}
		String message = rawMessage.replace("%CharacterName%", characterName);
		int totalScenes = getTotalScenes(characterName);
		message = message.replace("%TotalScenes%", String.format("%d", totalScenes));
		message = message.replace("%SpeakingScenes%", String.format("%d", ci.speakingScenes.size()));
		message = message.replace("%TimesSpoken%", String.format("%d", ci.dialogBlockCount));
		message = message.replace("%TimesSpokenPercentage%", String.format("%d", Math.round(percentSpoken)));
		message = message.replace("%WordCount%", String.format("%d", ci.wordCount));
		message = message.replace("%WordCountPercentage%", String.format("%d", Math.round(percentWords)));

		HashMap<String, Integer> interactions = new HashMap<>();
		// For each other character, counts the scenes they share with this one.
		for (SceneInfo info : fSceneInfos) {
			if (info.characters.contains(characterName)) {
				for (String otherName : info.characters) {
					if (otherName.equals(characterName))
						continue;

					Integer currentCount = interactions.get(otherName);
					if (currentCount == null) {
						interactions.put(otherName, 1);
					}
					else {
						interactions.put(otherName, currentCount + 1);
					}
				}
			}
		}
		List<String> sortedNames = new ArrayList<>();
		sortedNames.addAll(interactions.keySet());
		// Most frequent partners come first; ties keep their HashMap iteration order because the
		// sort is stable.
		Collections.sort(sortedNames, new Comparator<String>()
		{
			@Override
			public int compare(String first, String second)
			{
				int firstCount = interactions.get(first);
				int secondCount = interactions.get(second);
				return secondCount - firstCount;
			}
		});
		message = message.replace("%Interactions%", generateCharacterListString(sortedNames));
		document.insert(documentOffset, message, document.getDefaultCharacterStyle(), document.getDefaultParagraphStyle());
		// The next summary starts here, on the premise that the insert adds exactly
		// message.length() characters.
		return documentOffset + message.length();
	}

	@Override
	protected String generateTitle()
	{
		String titlePattern;
		// The whole-book title is used when no names are set; %CharacterNames% gets the joined
		// list either way.
		if (fCharacterNames.isEmpty()) {
			titlePattern = Messages.REPORT_DIALOG_BOOK_TITLE_PATTERN;
		}
		else {
			titlePattern = Messages.REPORT_CHARACTERS_TITLE_PATTERN;
		}
		return titlePattern.replace("%Title%", fDocumentTitle).replace("%CharacterNames%", generateCharacterListString(fCharacterNames));
	}

	/**
	 * Joins names as "A", "A and B" or "A, B and C" with the localized "and"; an empty list gives
	 * the none message.
	 */
	private static String generateCharacterListString(List<String> characterNames)
	{
		if (characterNames.isEmpty())
			return Messages.REPORT_CHARACTERS_NONE;

		String listString = characterNames.get(0);
		int size = characterNames.size();
		for (int i = 1; i < size - 1; ++i) {
			listString += ", " + characterNames.get(i);
		}
		if (size > 1) {
			listString += " " + Messages.REPORT_CHARACTERS_CHARACTER_AND + " " + characterNames.get(size - 1);
		}
		return listString;
	}
}
