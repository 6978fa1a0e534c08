package com.obrivik.importers.pdf;

import com.obrivik.importers.smartimport.ImportedTextPart;
import com.obrivik.importers.smartimport.ScriptTextPartDetection;
import com.obrivik.text.document.DocumentFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.util.PDFTextStripper;
import org.apache.pdfbox.util.TextPosition;

/**
 * Custom PDFTextStripper giving better text and format support for processing screen plays.
 */
public class PDFTextParser extends PDFTextStripper implements PDFBoxParser {

	private static final Logger sLogger = Logger.getLogger(PDFTextParser.class);

	/**
	 * Y values within 1 unit count as one line and are then ordered by X.
	 */
	final Comparator<TextPosition> fTextPositionComparator = new Comparator<TextPosition>() {
		public int compare(TextPosition pTextPosition1, TextPosition pTextPosition2){
			if (pTextPosition1.getY()-pTextPosition2.getY()>1)
				return 1;
			if (pTextPosition2.getY()-pTextPosition1.getY()>1)
				return -1;
			if (pTextPosition1.getX()>pTextPosition2.getX())
				return 1;
			if (pTextPosition1.getX()<pTextPosition2.getX())
				return -1;
			return 0;
		}
	};

	private final DocumentFactory fDocumentFactory;
	private final StringBuilder fLineBuilder = new StringBuilder();
	private final ArrayList<List<ImportedTextPart>> fPages = new ArrayList<List<ImportedTextPart>>();

	/**
	 * Starts empty so the tests on the first chunk have a string.
	 */
	private String fLastLineAdded = "";
	private boolean fNewLine;
	private float fLineIndentation;
	private float fLastLineIndentation;
	private float fPageWidth;
	private boolean fStartNewTextPart;
	private ArrayList<ImportedTextPart> fPageParts;

	/**
	 * Constructor
	 * @param pDocumentFactory
	 * @throws IOException
	 */
	public PDFTextParser(DocumentFactory pDocumentFactory) throws IOException {
		fDocumentFactory = pDocumentFactory;
	}

	/**
	 * Starts a new page and prepares to record text information.
	 *
	 * @param pPage The current page being added.
	 *
	 * @throws IOException When something went wrong.
	 */
	protected void startPage( PDPage pPage ) throws IOException {
		super.startPage(pPage);
		fPageParts = new ArrayList<ImportedTextPart>();
	}

	/**
	 * Ends a page.
	 *
	 * @param pPage The current page being completed.
	 *
	 * @throws IOException When something went wrong.
	 */
	protected void endPage( PDPage pPage ) throws IOException {
		super.endPage(pPage);
		// Clears text left when an article's final chunk was dropped as a number, so it does not
		// reach the next page.
		fLineBuilder.delete(0, fLineBuilder.length());
		fPages.add(fPageParts);
	}

	protected void writePage() throws IOException {
		// need to get all the characters, sort them, figure out the strings, words, lines and so on.

		for( int t = 0; t < charactersByArticle.size(); t++ ) {
			List<TextPosition> textList = charactersByArticle.get(t);
			processArticleTextPositions(textList);
		}
	}

	private void processArticleTextPositions(List<TextPosition> pTextList) {
		// Sorts the caller's list in place.
		sortIntoLines(pTextList, fTextPositionComparator);

		float oldPositionY = 0;
		float maxLineHeight = 0;
		float oldPositionX = 0;
		String lastValue = "";
		TextPosition lastPosition = null;
		boolean spaceInserted = false;

		fNewLine = true;
		fStartNewTextPart = true;
		// The smallest line step seen for each line height, for this article only.
		HashMap<Integer, Float> minDiffs = new HashMap<Integer, Float>();

		for( TextPosition position : pTextList ) {
			String currentValue = filterTextPositionString(position.getCharacter());

			if (fNewLine) {
				fLastLineIndentation = fLineIndentation;
				fLineIndentation = position.getX();
				maxLineHeight = 0.0f; // reset line height
				fNewLine = false;
			}
			// The flush below runs after this, so the height used in the gap test includes the
			// glyph that starts the new line.
			maxLineHeight = Math.max(maxLineHeight, position.getHeightDir());
			if(!((lastValue.equals(" ")) && (currentValue.equals(" ")))) {
				if(!(spaceInserted && (currentValue.equals(" ")))) {
					float xDiff = position.getX()-oldPositionX;
					oldPositionX = position.getX();
					// The ratio is reset for each glyph and computed only for a forward move, so a
					// return to a line start never inserts a space.
					float smartXDiff = 1;
					if (lastPosition != null) {
						if (xDiff> 0)
							smartXDiff = lastPosition.getWidth() / xDiff;
					}
					// A previous width of 6 over an advance of 10 gives 0.6, below 0.7, so a space
					// goes before this glyph.
					if((smartXDiff<0.7f) && (currentValue.equals(" "))!=true) {
						fLineBuilder.append(" ");
						spaceInserted = true;
					}
					else {
						spaceInserted = false;
					}
					// Y-axis needs to be adjusted for different types of text dirs
					float yDirAdj = position.getYDirAdj();
					float yDiff = yDirAdj - oldPositionY;

					// check for paragraph gap:
					if ((yDiff > 1)) {
						String text = fLineBuilder.toString();
						// Called before the text check so every line step updates minDiffs, even
						// when no text is pending.
						boolean isParagraphGap = isParagraphGap(yDiff, maxLineHeight, minDiffs);

						// Untrimmed length: a builder holding only spaces is still flushed as a
						// chunk.
						if(text.length() > 0) {
							// A gap ends a paragraph only when X also moved back, meaning the new
							// line starts left of the previous glyph.
							boolean startNewTextPart = (xDiff < 0) && isParagraphGap;

							if (sLogger.isTraceEnabled()) {
								sLogger.trace("appendTextChunk('" + text + "', " + startNewTextPart + ") yDiff: " + yDiff + ", maxLineHeight: " + maxLineHeight);
							}
							appendTextChunk(text, startNewTextPart);
						}
						else if (!fStartNewTextPart) {
							// A gap with nothing pending is remembered, so the next chunk still
							// opens a new part.
							fStartNewTextPart = isParagraphGap;
						}
					}
					oldPositionY = yDirAdj;

					if (currentValue != null)
						fLineBuilder.append(currentValue);

					lastPosition = position;
					lastValue = currentValue;
				}
				else  {
					lastPosition = position;
					lastValue = " ";
					oldPositionY = position.getY();
				}
			}
			else {
				oldPositionY = position.getY();
				lastPosition = position;
				lastValue = " ";
			}
		}
		// The article's last line has no following Y step, so it is flushed here.
		String text = fLineBuilder.toString();

		if (text.trim().length() > 0) {
			appendLastTextChunk(text);
		}
		fLineBuilder.delete(0, fLineBuilder.length());
	}

	/**
	 * Sorts by Y, then each run of positions within 1 unit of the run's first Y by
	 * pLineComparator, which orders them by X alone (fTextPositionComparator here and in both
	 * PDFScriptParsers). Sorting the whole list by that comparator is not transitive once Y
	 * values drift across a line.
	 */
	public static void sortIntoLines(List<TextPosition> pTextList, Comparator<TextPosition> pLineComparator) {
		Collections.sort(pTextList, new Comparator<TextPosition>() {
			public int compare(TextPosition pTextPosition1, TextPosition pTextPosition2) {
				return Float.compare(pTextPosition1.getY(), pTextPosition2.getY());
			}
		});
		int lineStart = 0;
		for (int i = 1; i <= pTextList.size(); i++) {
			if (i == pTextList.size() || pTextList.get(i).getY() - pTextList.get(lineStart).getY() > 1) {
				Collections.sort(pTextList.subList(lineStart, i), pLineComparator);
				lineStart = i;
			}
		}
	}

	/**
	 * Line heights are bucketed to tenths: 12.0 maps to 120 and 11.95 to 119. The first gap is
	 * judged against 2.5 × height (30 for height 12). A smaller step replaces the stored minimum
	 * and counts as a line break. Later steps count only when they exceed it after rounding to
	 * tenths, so 14.04 against 14.0 does not.
	 */
	private static boolean isParagraphGap(float pYDiff, float pMaxLineHeight, HashMap<Integer, Float> pMinDiffs) {
		if (pYDiff < 0) {
			return false; // definitely not.
		}
		Integer key = (int) (pMaxLineHeight * 10.0f);
		Float minDiff = pMinDiffs.get(key);

		if (minDiff == null) {
			pMinDiffs.put(key, 2.5f * pMaxLineHeight);
			if (sLogger.isTraceEnabled()) {
				sLogger.trace("setting " + pMaxLineHeight + " yDiff: " + pYDiff + ", minDiff: " + minDiff);
			}
			// The threshold is stored rather than the step, so the first ordinary line step below
			// it becomes the real minimum.
			return pYDiff > 2.5f * pMaxLineHeight;
		}
		else if (pYDiff < minDiff) {
			pMinDiffs.put(key, pYDiff);
			if (sLogger.isTraceEnabled()) {
				sLogger.trace("updating " + pMaxLineHeight + " yDiff: " + pYDiff + ", minDiff: " + minDiff);
			}
			return false; // could be next line, seems too small now.
		}
		else {
			if (sLogger.isTraceEnabled()) {
				sLogger.trace("comparing " + pMaxLineHeight + " yDiff: " + pYDiff + ", minDiff: " + minDiff);
			}

			return Math.round(pYDiff * 10.0f) > Math.round(minDiff * 10.0f);
		}
	}

	/**
	 * A new part opens on an empty page, a pending flag, an indentation jump of more than 10, or
	 * after a parenthetical or dialog-name part. Otherwise the text is appended to the previous
	 * part with no separator.
	 */
	private void appendTextChunk(String pNewPartText, boolean pNewTextPartStarted) {
		ImportedTextPart newPart = null;

		newPart = new ImportedTextPart(fDocumentFactory, pNewPartText, fLineIndentation, fLineIndentation / fPageWidth);

		if (fPageParts.size() == 0 ||
				fStartNewTextPart ||
				(Math.abs(fLineIndentation - fLastLineIndentation) > 10) ||
				ScriptTextPartDetection.isParenthetical(fLastLineAdded.trim()) ||
				ScriptTextPartDetection.isDialogName(fLastLineAdded)) {
			fPageParts.add(newPart);
		}
		else {
			ImportedTextPart preceedingPart = fPageParts.get(fPageParts.size() - 1);

			if (pNewTextPartStarted) {
				// The newline marks the end of a paragraph inside the merged part.
				pNewPartText += "\n";
			}
			preceedingPart.append(pNewPartText);
			newPart = preceedingPart;
		}

		// After a merge this holds the whole merged part, so the next tests look at the part, not
		// only its last line.
		fLastLineAdded = newPart.getText();
		fLineBuilder.delete(0, fLineBuilder.length());
		fNewLine = true;
		// A paragraph gap makes the next chunk open a new part.
		fStartNewTextPart = pNewTextPartStarted;
	}

	/**
	 * A final chunk that is a bare non-negative int ("7", "0") is dropped and stays in the
	 * builder; "-3" and numbers beyond int range are kept. Other final chunks close their
	 * paragraph.
	 */
	private void appendLastTextChunk(String pNewPartText) {
		int isNumber = 0;
		try {
			isNumber = Integer.parseInt(pNewPartText.trim());
		}
		catch(NumberFormatException n) {
			isNumber = -1;
		}
		if (isNumber < 0) {
			appendTextChunk(pNewPartText, true);
		}
	}

	@Override
	protected void startDocument(PDDocument pDocument) throws IOException {
		super.startDocument(pDocument);

		List<PDPage> pages = pDocument.getDocumentCatalog().getAllPages();

		PDRectangle rectangle = pages.get(0).getMediaBox();
		// The first page's width is used for every page; a document without pages makes get(0)
		// throw.
		fPageWidth = rectangle.getWidth();
	}

	@Override
	protected void endDocument(PDDocument pDocument) throws IOException {
		super.endDocument(pDocument);

		detectAndRemoveHeadersAndFooters();
	}

	/**
	 * Each of the first five line indices, from the top and from the bottom, is compared with the
	 * next page; an edit distance of 5 or less is a match. An index is accepted when matches cover
	 * more than 90% of pages: with 20 pages, at least 19.
	 */
	private void detectAndRemoveHeadersAndFooters() {
		// Keep track of what the deepest header/footer is
		int numPages = document.getNumberOfPages();

		int firstPageHeader = -1;
		int firstPageFooter = -1;

		int numberOfHeaders = 0;
		int numberOfFooters = 0;

		boolean[] headerPages = new boolean[fPages.size()];
		boolean[] footerPages = new boolean[fPages.size()];

		final int MAX_FORMATTING_LINES = 5;
		final int MAX_LEVENSHTEIN_DISTANCE = 5;

		for (int lineNumber = 0; lineNumber < MAX_FORMATTING_LINES; lineNumber++) {
			int tempLastPageHeader = 0;
			int tempLastPageFooter = 0;

			int tempFirstPageHeader = -1;
			int tempFirstPageFooter = -1;

			boolean[] tempHeaderPages = new boolean[fPages.size()];
			boolean[] tempFooterPages = new boolean[fPages.size()];

			// Check all of the pages
			for (int currentPageNumber = 0; currentPageNumber < fPages.size() - 1; currentPageNumber++) {
				// Check to see if the currentPage has that many lines

				// Get the text at the given index, accounting for page not being long enough
				if (lineNumber <= (fPages.get(currentPageNumber).size() - 1) && lineNumber <= (fPages.get(currentPageNumber + 1).size() - 1)) {
					String currentPageText = fPages.get(currentPageNumber).get(lineNumber).getText();

					// Check to see which page contains the same thing
					/**
					 * This is run once for every line index that is searched for a
					 * repeating header/footer.
					 * Each time we record the index of the first time the
					 * header/footer was seen.
					 * We also add up the number of times that we saw the header/footer
					 */
					// We start out by checking to see if we have a Levenshtein distance that is at most some value
					int distance = StringUtils.getLevenshteinDistance(currentPageText, fPages.get(currentPageNumber + 1).get(lineNumber).getText());
					if (distance <= MAX_LEVENSHTEIN_DISTANCE) {
						// Again check to see if this is the first time that we ran through this
						if (tempFirstPageHeader == -1) {
							tempFirstPageHeader = currentPageNumber;
						}

						// Count the page on which the header was found
						tempLastPageHeader++;
						tempHeaderPages[currentPageNumber] = tempHeaderPages[currentPageNumber + 1] = true;

						// The last pair of pages also counts the final page
						if (currentPageNumber == fPages.size() - 2) {
							// When every pair matches the count equals the page count: 19 pairs
							// plus 1 gives 20.
							tempLastPageHeader++;
						}
					}

					// We also want to compare the text for the footer
					String currentFooter = fPages.get(currentPageNumber).get(fPages.get(currentPageNumber).size() - 1 - lineNumber).getText();

					distance = StringUtils.getLevenshteinDistance(
							currentFooter, fPages.get(currentPageNumber + 1).get(fPages.get(currentPageNumber + 1).size() - 1 - lineNumber).getText());
					if (distance <= MAX_LEVENSHTEIN_DISTANCE) {
						if (tempFirstPageFooter == -1) {
							tempFirstPageFooter = currentPageNumber;
						}
						tempFooterPages[currentPageNumber] = tempFooterPages[currentPageNumber + 1] = true;

						tempLastPageFooter++;
						if (currentPageNumber == fPages.size() - 2) {
							tempLastPageFooter++;
						}
					}
				}
			}

			// If any of the most recent lines were supposed to be removed then we add it to the running tally
			if (numPages - tempLastPageHeader < numPages * 0.1) {
				// The last accepted index sets the marked pages used for every removed line.
				firstPageHeader = tempFirstPageHeader;
				headerPages = tempHeaderPages;
				numberOfHeaders++;
			}

			// Same for the footer
			if (numPages - tempLastPageFooter < numPages * 0.1) {
				firstPageFooter = tempFirstPageFooter;
				footerPages = tempFooterPages;
				numberOfFooters++;
			}
		}

		// We can now remove the headers and footers
		if (firstPageFooter >= 0) {
			// Each page whose footer matched a neighbouring page loses numberOfFooters parts from
			// the end.
			for (int currentPage = firstPageFooter; currentPage < fPages.size(); currentPage++) {
				if (!footerPages[currentPage]) continue;
				List<ImportedTextPart> pageParts = fPages.get(currentPage);

				for (int i = 0; i < numberOfFooters; i++) {
					pageParts.remove(pageParts.size() - 1);
				}
			}
		}

		if (firstPageHeader >= 0) {
			for (int currentPage = firstPageHeader; currentPage < fPages.size(); currentPage++) {
				if (!headerPages[currentPage]) continue;
				List<ImportedTextPart> pageParts = fPages.get(currentPage);

				for (int i = 0; i < numberOfHeaders; i++) {
					pageParts.remove(0);
				}
			}
		}
	}

	public List<List<ImportedTextPart>> getPages() {
		// Returns the internal list itself, not a copy.
		return fPages;
	}

	private static String filterTextPositionString(String pString) {
		// Each replace removes only the exact multi-character sequence, not its single characters.
		String text = pString.replace("\t\r", "");
		while (text.indexOf(" \u00A0") >= 0)
			text=text.replace(" \u00A0", " ");
		text=text.replace("-\u00AD\u2010", "-");
		return text;
	}

}
