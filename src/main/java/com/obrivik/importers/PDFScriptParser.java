package com.obrivik.importers;

import com.obrivik.importers.pdf.PDFTextParser;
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
import org.apache.pdfbox.util.PDFTextStripper;
import org.apache.pdfbox.util.TextPosition;

/**
 * Parse PDF and extract elements. Includes an attempt to auto-detect headers and footers.
 */
public class PDFScriptParser extends PDFTextStripper {
	
	/**
	 * Shared by every ImportedTextPart built from this document.
	 */
	private final DocumentFactory fDocumentFactory;
	
	private final StringBuilder fLineBuilder = new StringBuilder();
	
	/**
	 * One list of parts per page, in page order. Header and footer removal edits these lists in
	 * place after the whole document is parsed.
	 */
	private final ArrayList<List<ImportedTextPart>> fPages;
	
	private TextPosition fLastPosition;
	
	private String fCurrentValue;
	
	private String fLastValue;
	
	private String fLastLineAdded;
	
	private float fOldPositionY;
	
	private float fOldPositionX;
	
	private float fXDiff;
	
	private float fYDiff;
	
	private float fSmartXDiff;
	
	public PDFScriptParser(final DocumentFactory documentFactory) throws IOException {
		super();
		
		fPages = new ArrayList<List<ImportedTextPart>>();
		fDocumentFactory = documentFactory;
	}
	
	// starting parse of page
	@Override
	protected void startPage(final PDPage page) throws IOException {
		super.startPage(page);
		// A fresh list per page; endPage appends it to fPages, so pages with no text still take a
		// slot and page indexes stay aligned.
		fPageParts = new ArrayList<ImportedTextPart>();
	}
	
	private boolean fNewLine;
	
	private float fLineIndentation;
	
	private float fLastLineIndentation;
	
	private float fPageWidth;
	
	private boolean fStartNewTextPart;
	
	
	@Override
	protected void endPage(final PDPage page) throws IOException {
		super.endPage(page);
		
		// delete stringBuilder
		fLineBuilder.delete(0, fLineBuilder.length());
		
		fPages.add(fPageParts);
	}
	
	private ArrayList<ImportedTextPart> fPageParts;
	
	/**
	 * Each article's positions are sorted into reading order and joined into lines. A y step above
	 * 1 and below 16 is a line break; a step of 16 or more is a paragraph break.
	 */
	protected void writePage() throws IOException {
		// line reading loop
		for (int i = 0; i < charactersByArticle.size(); i++) {
			final List articleText = (List) charactersByArticle.get(i);
			
			// Positions whose y differs by at most 1 count as the same line and are ordered by x.
			PDFTextParser.sortIntoLines(articleText, fTextPositionComparator);
			
			// reset everything
			fOldPositionY = 0;
			fOldPositionX = 0;
			fLastValue = "";
			fLastPosition = null;
			// Starts at or above 0.7 so no space is inserted before the first character.
			fSmartXDiff = 1.0f;
			boolean latestEmptySpace = false;
			fNewLine = true;
			fStartNewTextPart = true;
			// linebuilder loop
			for (final Object element : articleText) {
				final TextPosition position = (TextPosition) element;
				fCurrentValue = position.getCharacter();
				fCurrentValue = fCurrentValue.replaceAll("\t\r", "");
				
				while (fCurrentValue.indexOf(" \u00A0") >= 0) {
					// collapse a space followed by a no-break space
					fCurrentValue = fCurrentValue.replaceAll(" \u00A0", " ");
				}
				
				// replace hyphen / soft hyphen / hyphen sequences with a plain hyphen
				fCurrentValue = fCurrentValue.replaceAll("-\u00AD\u2010", "-");
				
				// test for line indentation
				// ... only perform indent test if this is the first text position
				// for a new line
				if (fNewLine) {
					// Taken before the space filter below, so a skipped leading space still sets
					// the line's indentation.
					fLastLineIndentation = fLineIndentation;
					fLineIndentation = position.getX();
					fNewLine = false;
				}
				
				// conditionals for prevention of empty spaces
				if (
						(fLastValue.equals(" ") && fCurrentValue.equals(" "))
						|| (latestEmptySpace == true && fLastValue.equals(" ") && fCurrentValue.equals(" "))
						|| (latestEmptySpace == true && fCurrentValue.equals(" "))) {
					// Skipped spaces do not move fOldPositionX, so the next x distance is measured
					// from the last character kept.
					fLastPosition = position;
					fLastValue = fCurrentValue;
					
					continue; // grab next character
				}
				
				fXDiff = position.getX() - fOldPositionX;
				fOldPositionX = position.getX();
				
				if ((fLastPosition != null) && (fXDiff != 0.0f)) {
					// Ratio of the previous glyph's width to the x distance moved. Width 6 over
					// distance 6 gives 1.0, so nothing is added; over distance 10 it gives 0.6, so
					// a space is added. A zero distance keeps the previous ratio.
					fSmartXDiff = fLastPosition.getWidth() / fXDiff;
				}
				
				// add empty spaces if letters are NOT overlapping
				if ((fSmartXDiff < 0.7f) && (fCurrentValue.equals(" ") == false)) {
					fLineBuilder.append(" ");
					latestEmptySpace = true;
				} else {
					latestEmptySpace = false;
				}
				
				// add linebreak if y position differs
				fYDiff = position.getY() - fOldPositionY;
				fOldPositionY = position.getY();
				
				// Steps of 1 or less are the same line; upward steps never trigger a break.
				if ((fYDiff > 1) && (fYDiff < 16)) {
					
					// single break
					if (fLineBuilder.toString().trim().length() > 0) {
						singleLinebreakAction();
					}
				}
				
				// complete line-break
				if ((fYDiff >= 16) && (fLineBuilder.toString().trim().length() > 0)) {
					// The break is handled before the current character is appended, so that
					// character opens the new line.
					newParagraphAction();
				}
				
				// add the text
				if (fCurrentValue != null) {
					fLineBuilder.append(fCurrentValue);
				}
				
				fLastPosition = position;
				fLastValue = fCurrentValue;
				
			}
			// Catch final line if it ends without a line-break
			if (fLineBuilder.toString().trim().length() > 0) {
				lastLineAction();
			}
			fLineBuilder.delete(0, fLineBuilder.length());
		} // line reading loop end
	}
	
	/**
	 * A last line that trims to a non-negative integer is treated as a page number and dropped.
	 * "12" is dropped; "12." and "-3" are kept.
	 */
	private void lastLineAction() {
		int number;
		try {
			number = Integer.parseInt(fLineBuilder.toString().trim());
		} catch (final NumberFormatException nfe) {
			number = -1;
		}
		// Catch the case, that last line is a page number
		if (number < 0) {
			// Relative indentation is x over page width: 108 / 612 gives about 0.18.
			fPageParts.add(new ImportedTextPart(fDocumentFactory, fLineBuilder.toString(), fLineIndentation, fLineIndentation
					/ fPageWidth));
		}
	}
	
	/**
	 * The line joins the previous part only if its indentation is within 10 units of the last
	 * line, the part is still open, the last line was not parenthetical and the previous part is
	 * not a dialog name.
	 */
	private void newParagraphAction() {
		final ImportedTextPart part = new ImportedTextPart(fDocumentFactory, fLineBuilder.toString(),
				fLineIndentation, fLineIndentation / fPageWidth);
		
		// steal indentation from last line but see if there is actually a
		// line with indentation measurements
		if (((fLineIndentation - fLastLineIndentation) > 10)
				|| ((fLineIndentation - fLastLineIndentation) < -10)
				|| fPageParts.size() == 0
				|| fStartNewTextPart) {
			// last line is not similar indented: start a new line
			fPageParts.add(part);
		} else if (lineIsParenthetical(fLastLineAdded.trim())) {
			// if last line is parenthetical add as separate part
			fPageParts.add(part);
		} else {
			// steal index from previous line
			final ImportedTextPart part0 = fPageParts.get(fPageParts.size() - 1);
			
			// if last line is dialog name
			if (ScriptTextPartDetection.isDialogName(part0.getText())) {
				// last is dialog name, add as separate part
				fPageParts.add(part);
			} else {
				// Joined with a trailing linebreak to keep the paragraph boundary inside the part.
				part0.append(part.getText() + "\n");
			}
			
		}
		
		// save this line
		fLastLineAdded = part.getText();
		
		// delete stringBuilder
		fLineBuilder.delete(0, fLineBuilder.length());
		
		// new line has started
		fNewLine = true;
		// new text part has started
		fStartNewTextPart = true;
	}
	
	/**
	 * Same joining rules as newParagraphAction, but leaves the part open for the next line.
	 */
	private void singleLinebreakAction() {
		final ImportedTextPart part = new ImportedTextPart(fDocumentFactory, fLineBuilder.toString(),
				fLineIndentation, fLineIndentation / fPageWidth);
		
		// steal indentation from last line but see if there is actually a
		// line with indentation measurements
		if (((fLineIndentation - fLastLineIndentation) > 10)
				|| ((fLineIndentation - fLastLineIndentation) < -10)
				|| fStartNewTextPart) {
			fPageParts.add(part);
		} else {
			if (fPageParts.size() == 0) { // dummy case - should never happen
				fPageParts.add(part);
			} else if (lineIsParenthetical(fLastLineAdded.trim())) {
				// if last line is parenthetical add as separate part
				fPageParts.add(part);
			} else {
				// get last text part
				final ImportedTextPart part0 = fPageParts.get(fPageParts.size() - 1);
				// if last line is dialog name
				if (ScriptTextPartDetection.isDialogName(part0.getText())) {
					// last is dialog name, add as separate part
					fPageParts.add(part);
				} else {
					// No separator is added here; the text relies on the space appended when x
					// jumps back at the line start.
					part0.append(part.getText());
				}
				
			}
			
		}
		// save this line
		fLastLineAdded = part.getText();
		
		// this is not a new text part
		fStartNewTextPart = false;
		
		// delete stringBuilder
		fLineBuilder.delete(0, fLineBuilder.length());
		
		// next linebuilder element can be a new line
		fNewLine = true;
	}
	
	@Override
	protected void startDocument(final PDDocument document) throws IOException {
		super.startDocument(document);
		// Only the first page's width is used for every page. A document with no pages throws
		// here.
		fPageWidth = ((PDPage) document.getDocumentCatalog().getAllPages().get(0)).getMediaBox().getWidth();
	}
	
	@Override
	protected void endDocument(final PDDocument document) throws IOException {
		super.endDocument(document);
		// Runs after all pages are collected because detection compares neighbouring pages.
		detectAndRemoveHeadersAndFooters();
	}
	
	/**
	 * Checks the first and last five parts of each page. A part matches when its Levenshtein
	 * distance to the part at the same index on the next page is at most 5.
	 */
	private void detectAndRemoveHeadersAndFooters() {
		final int numberOfPages = document.getNumberOfPages();
		
		// starting pages for headers and foters
		int headerPageCount = -1;
		int footerPageCount = -1;
		
		// number of lines for header and footer
		int numberOfLinesForHeader = 0;
		int numberOfLinesForFooter = 0;
		
		boolean[] headerPages = new boolean[fPages.size()];
		boolean[] footerPages = new boolean[fPages.size()];
		
		for (int lineLoop = 0; lineLoop < 5; lineLoop++) {
			
			int oneLineMatchingHeaders = 0;
			int oneLineMatchingFooters = 0;
			int headerPageCount0 = -1;
			int footerPageCount0 = -1;
			boolean[] headerPages0 = new boolean[fPages.size()];
			boolean[] footerPages0 = new boolean[fPages.size()];
			
			for (int pageLoop = 0; pageLoop < fPages.size(); pageLoop++) {
				// check if page exists that many lines
				if (lineLoop <= fPages.get(pageLoop).size() - 1) {
					
					// next page? then check for matching headers
					final String headerThisPage = fPages.get(pageLoop).get(lineLoop).getText();
					if (pageLoop < fPages.size() - 1
							&& lineLoop <= fPages.get(pageLoop + 1).size() - 1) {
						
						if (StringUtils.getLevenshteinDistance(headerThisPage, fPages.get(pageLoop + 1)
								.get(lineLoop).getText()) <= 5) {
							if (headerPageCount0 == -1) {
								headerPageCount0 = pageLoop;
							}
							headerPages0[pageLoop] = headerPages0[pageLoop + 1] = true;
							// The last pair counts twice, so a match that runs through every page
							// reaches the full page count rather than one less.
							if (pageLoop == fPages.size() - 2) {
								oneLineMatchingHeaders++;
							}
							oneLineMatchingHeaders++;
						}
						
						// check for matching footers
						final String footerThisPage = fPages
								.get(pageLoop).get(fPages.get(pageLoop).size() - 1 - lineLoop).getText();
						if (pageLoop < fPages.size() - 1
								&& (StringUtils.getLevenshteinDistance(footerThisPage, fPages.get(pageLoop + 1)
										.get(fPages.get(pageLoop + 1).size() - 1 - lineLoop).getText()) <= 5)) {
							if (footerPageCount0 == -1) {
								footerPageCount0 = pageLoop;
							}
							footerPages0[pageLoop] = footerPages0[pageLoop + 1] = true;
							if (pageLoop == fPages.size() - 2) {
								oneLineMatchingFooters++;
							}
							oneLineMatchingFooters++;
						}
					}
				}
			}
			// if less than 10% of pages don't have identical headers or footers
			if (numberOfPages - oneLineMatchingHeaders < numberOfPages * .1) {
				headerPageCount = headerPageCount0;
				headerPages = headerPages0;
				numberOfLinesForHeader++;
			}
			if (numberOfPages - oneLineMatchingFooters < numberOfPages * .1) {
				footerPageCount = footerPageCount0;
				footerPages = footerPages0;
				numberOfLinesForFooter++;
			}
		}
		if (footerPageCount >= 0) {
			for (int i = footerPageCount; i < fPages.size(); i++) {
				if (!footerPages[i]) continue;
				for (int j = 0; j < numberOfLinesForFooter; j++) {
					fPages.get(i).remove(fPages.get(i).size() - 1);
				}
			}
		}
		if (headerPageCount >= 0) {
			for (int i = headerPageCount; i < fPages.size(); i++) {
				if (!headerPages[i]) continue;
				for (int j = 0; j < numberOfLinesForHeader; j++) {
					fPages.get(i).remove(0);
				}
			}
		}
	}
	
	private static boolean lineIsParenthetical(final String line) {
		return line.startsWith("(") && line.endsWith(")");
	}
	
	public ArrayList<List<ImportedTextPart>> getPages() {
		return fPages;
	}
	
	/**
	 * Larger y sorts later. Only y differences above 1 decide the order; closer positions fall
	 * through to x.
	 */
	final Comparator<TextPosition> fTextPositionComparator = new Comparator<TextPosition>() {
		@Override
		public int compare(final TextPosition first, final TextPosition second) {
			if (first.getY() - second.getY() > 1) {
				return 1;
			}
			if (second.getY() - first.getY() > 1) {
				return -1;
			}
			
			if (first.getX() > second.getX()) {
				return 1;
			}
			if (first.getX() < second.getX()) {
				return -1;
			}
			
			return 0;
		}
	};
}
