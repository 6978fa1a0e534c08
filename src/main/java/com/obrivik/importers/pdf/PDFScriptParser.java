package com.obrivik.importers.pdf;

import com.obrivik.importers.smartimport.ImportedTextPart;
import com.obrivik.importers.smartimport.ScriptTextPartDetection;
import com.obrivik.text.document.DocumentFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.util.PDFTextStripper;
import org.apache.pdfbox.util.TextPosition;

/**
 * Custom PDFTextStripper used to extract formatted text
 *
 *
 */
public class PDFScriptParser extends PDFTextStripper implements PDFBoxParser {

	/**
	 * A vertical step at or above this ends a paragraph; steps above 1 but below it are single
	 * line breaks.
	 */
	private static final float PARAGRAPH_GAP = 16.0f;

	/**
	 * Y values within 1 unit count as one line and are then ordered by X, so Y 100.0 and 100.8
	 * compare by X alone.
	 */
	final Comparator<TextPosition> fTextPositionComparator = new Comparator<TextPosition>(){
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

	@SuppressWarnings("unused")
	private TextPosition fLastPosition;
	private String fCurrentValue;
	private String fLastValue;
	private String fLastLineAdded;
	private float fOldPositionY;
	private float fOldPositionX;
	private float fXDiff;
	private float fYDiff;
	private float fSmartXDiff;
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
	public PDFScriptParser(DocumentFactory pDocumentFactory) throws IOException {
		fDocumentFactory = pDocumentFactory;
	}

	/**
	 * Starts a new page and prepares to record text information.
	 *
	 * @param page The current page being added.
	 *
	 * @throws IOException When something went wrong.
	 */
	protected void startPage( PDPage page ) throws IOException {
		super.startPage(page);
		fPageParts = new ArrayList<ImportedTextPart>();
	}

	/**
	 * Ends a page.
	 *
	 * @param page The current page being completed.
	 *
	 * @throws IOException When something went wrong.
	 */
	protected void endPage( PDPage page ) throws IOException {
		super.endPage(page);
		// The end-of-article flush does not clear the builder, so without this its last line would
		// carry into the next page.
		fLineBuilder.delete(0, fLineBuilder.length());
		fPages.add(fPageParts);
	}

	protected void writePage() throws IOException    {
		// need to get all the characters, sort them, figure out the strings, words, lines and so on.

		for( int track=0; track<charactersByArticle.size(); track++ )
		{
			List<TextPosition> textList = charactersByArticle.get( track );
			// Sorts the article's list in place; the gap logic below needs glyphs line by line,
			// left to right.
			PDFTextParser.sortIntoLines(textList, fTextPositionComparator);
			// With no previous position the ratio stays 1, so no space goes before the first
			// glyph, and the first flush always opens a new part.
			fOldPositionY = 0;
			fOldPositionX = 0;
			fLastValue = "";
			fLastPosition = null;
			int spaceInserted = 0;
			fSmartXDiff = 1;
			fNewLine = true;
			fStartNewTextPart = true;
			for( TextPosition position : textList )
			{
				fCurrentValue = position.getCharacter();
				// Each replace removes only the exact multi-character sequence, not the single
				// characters in it.
				fCurrentValue = fCurrentValue.replace("\t\r", "");
				while (fCurrentValue.indexOf(" \u00A0")>=0)
					fCurrentValue=fCurrentValue.replace(" \u00A0", " ");
				fCurrentValue=fCurrentValue.replace("-\u00AD\u2010", "-");
				// remember the indentation of the line starting with this character
				if (fNewLine) {
					// The previous indentation is kept so a jump of more than 10 units can start a
					// new part.
					fLastLineIndentation = fLineIndentation;
					fLineIndentation = position.getX();
					fNewLine = false;
				}
				// A space after a space is not appended, but it still becomes the last value.
				if(!((fLastValue.equals(" "))&&(fCurrentValue.equals(" ")))) {

					if(!(spaceInserted!=0&&((fLastValue.equals(" "))&&(fCurrentValue.equals(" "))))) {
						// A real space right after a space inserted by the gap check is dropped.
						if (!((spaceInserted!=0)&&(fCurrentValue.equals(" ")))) {
							// The previous glyph's width over the X advance: a width of 6 over an
							// advance of 10 gives 0.6, below 0.7, so a space is inserted. An
							// advance of 0 keeps the previous ratio.
							fXDiff = position.getX()-fOldPositionX;
							fOldPositionX = position.getX();
							if (fLastPosition!=null)
								if (fXDiff!=0)
									fSmartXDiff = fLastPosition.getWidth() / fXDiff;
							// When X jumps back to a line start the ratio is negative, so a space
							// is appended before the line is flushed; that space separates lines
							// later joined into one part.
							if((fSmartXDiff<0.7f) && (fCurrentValue.equals(" "))!=true) {
								fLineBuilder.append(" ");
								spaceInserted = 1;
							} else {
								spaceInserted = 0;
							}

							// The flush runs before this glyph is appended, so the glyph starts
							// the new line. Whitespace-only content is not flushed and stays in
							// front of the next line.
							fYDiff = position.getY()-fOldPositionY;
							fOldPositionY = position.getY();
							if (((fYDiff > 1) && (fYDiff < PARAGRAPH_GAP) && (fLineBuilder.toString().trim().length() > 0))) {
								singleLinebreakAction();
							}
							if ((fYDiff >= PARAGRAPH_GAP) && (fLineBuilder.toString().trim().length() > 0))  {
								newParagraphAction();
							}

							if (fCurrentValue != null)
								fLineBuilder.append(fCurrentValue);

							fLastPosition=position;
							fLastValue=fCurrentValue;
						}
						else {
							fLastPosition=position;
							fLastValue=" ";
						}
					}
					else if (spaceInserted!=0 && ((fLastValue.equals(" "))&&(fCurrentValue.equals(" ")))) {
						fLastPosition=position;
						fLastValue=" ";
					}
				}
				else {
					fLastPosition=position;
					fLastValue=" ";
				}
			}
			// The article's last line has no following Y step, so it is flushed here.
			if ((fLineBuilder.toString().trim().length() > 0)) lastLineAction();
			fLineBuilder.delete(0, fLineBuilder.length());
		}
	}

	/**
	 * A final line that parses as a non-negative int ("12", "0") is dropped; "-3" or digits beyond
	 * int range are kept. Neither case clears the builder.
	 */
	private void lastLineAction() {
		int isNumber = 0;
		try {
			isNumber = Integer.parseInt(fLineBuilder.toString().trim());
		}
		catch(NumberFormatException n) {
			isNumber = -1;
		}
		if (isNumber<0) {
			// The last argument is indentation relative to page width: 108 / 612 gives about 0.18.
			fPageParts.add(new ImportedTextPart(fDocumentFactory, fLineBuilder.toString(), fLineIndentation, fLineIndentation / fPageWidth));
		}
	}

	private void newParagraphAction() {
		ImportedTextPart textPart = new ImportedTextPart(fDocumentFactory, fLineBuilder.toString(), fLineIndentation, fLineIndentation / fPageWidth);

		if ((fLineIndentation - fLastLineIndentation > 10)
				|| (fLineIndentation - fLastLineIndentation < -10)
				|| (fPageParts.size() == 0)
				|| (fStartNewTextPart)) {
			fPageParts.add(textPart);
		}
		else if (lineIsParenthetical(fLastLineAdded.trim())) {
			fPageParts.add(textPart);
		}
		else {
			ImportedTextPart preceedingPart = fPageParts.get(fPageParts.size() - 1);

			if (ScriptTextPartDetection.isDialogName(preceedingPart.getText())) {
				fPageParts.add(textPart);
			}
			else {
				// A paragraph's last line is merged with a trailing newline.
				preceedingPart.append(textPart.getText() + "\n");
			}
		}
		fLastLineAdded = textPart.getText();
		fLineBuilder.delete(0, fLineBuilder.length());
		// The line after a paragraph gap always opens a new part.
		fNewLine = true;
		fStartNewTextPart = true;
	}

	private void singleLinebreakAction() {
		ImportedTextPart textPart = new ImportedTextPart(fDocumentFactory, fLineBuilder.toString(), fLineIndentation, fLineIndentation / fPageWidth);

		if ((fLineIndentation - fLastLineIndentation > 10)
				|| (fLineIndentation - fLastLineIndentation < -10)
				|| (fStartNewTextPart)) {
			fPageParts.add(textPart);
		}
		else if (fPageParts.size() == 0) {
			fPageParts.add(textPart);
		}
		else if (lineIsParenthetical(fLastLineAdded.trim())) {
			fPageParts.add(textPart);
		}
		else {
			ImportedTextPart preceedingPart = fPageParts.get(fPageParts.size() - 1);

			if (ScriptTextPartDetection.isDialogName(preceedingPart.getText())) {
				fPageParts.add(textPart);
			}
			else {
				preceedingPart.append(textPart.getText());
			}
		}

		fLastLineAdded = textPart.getText();
		// Cleared so later lines of the same paragraph can merge into this part.
		fStartNewTextPart = false;
		fLineBuilder.delete(0, fLineBuilder.length());
		fNewLine = true;
	}

	@Override
	protected void startDocument(PDDocument pDocument) throws IOException {
		super.startDocument(pDocument);

		List<PDPage> pages = pDocument.getDocumentCatalog().getAllPages();
		// The first page's width is used for every page; a document without pages makes get(0)
		// throw.
		PDRectangle rectangle = pages.get(0).getMediaBox();
		fPageWidth = rectangle.getWidth();
	}

	@Override
	protected void endDocument(PDDocument pDocument) throws IOException {
		super.endDocument(pDocument);

		detectAndRemoveHeadersAndFooters();
	}

	/**
	 * For each of the first five line indices, that line, and the same index counted from the
	 * bottom, is compared with the next page; an edit distance of 5 or less is a match. An index
	 * is accepted when matches cover more than 90% of pages: with 20 pages, 20 - count < 2 needs
	 * 19.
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

					// Make sure we don't go off the edge of the document
					if (currentPageNumber < fPages.size() - 1) {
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
			}

			// If any of the most recent lines were supposed to be removed then we add it to the running tally
			if (numPages - tempLastPageHeader < numPages * 0.1) {
				// Each accepted index overwrites the marked pages, so removal uses those of the last
				// accepted index.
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

	private static boolean lineIsParenthetical(String pNewPartText) {
		return pNewPartText.startsWith("(") && pNewPartText.endsWith(")");
	}

	@Override
	public ArrayList<List<ImportedTextPart>> getPages() {
		return fPages;
	}
}
