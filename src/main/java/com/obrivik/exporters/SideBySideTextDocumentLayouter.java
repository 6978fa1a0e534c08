/*
 * Lays out one script document at two export levels and draws the two results side by side on a
 * single page. The constructor builds each level through a builder that records which paragraph
 * each script element starts at, wraps each in a SimpleTextDocumentLayouter, then runs a matcher.
 * The matcher acts as the paragraph position filter of both layouters and moves the start of each
 * element so it sits at the same recorded page position on both sides. Page iteration forwards
 * each side's glyphs and images divided by fScale, with the right side shifted by
 * fRightLayoutOffset.
 */
package com.obrivik.exporters;

import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.compound_text.CompoundDocumentCreator;
import com.obrivik.model.compound_text.StyledTextDocumentBuilder;
import com.obrivik.text.pagemodel.PageModel;
import com.obrivik.textengine.Font;
import com.obrivik.textengine.GlyphMetrics;
import com.obrivik.textengine.ImageSource;
import com.obrivik.textengine.TextStyle;
import com.obrivik.ui.swt.pagedtext.PageContentIterable;
import com.obrivik.ui.swt.pagedtext.PageContentIterator;
import com.obrivik.ui.swt.pagedtext.PageContentLayouter;
import com.obrivik.ui.swt.pagedtext.ParagraphPositionFilter;
import com.obrivik.ui.swt.pagedtext.ParagraphPositionInfo;
import com.obrivik.util.Length;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class SideBySideTextDocumentLayouter extends TextDocumentLayouter {

	private final SimpleTextDocumentLayouter fLeftLayouter;
	private final SimpleTextDocumentLayouter fRightLayouter;
	/**
	 * Ratio of the left page model's height to its width in points; every coordinate and size is
	 * divided by it. For a page 842 high and 595 wide it is about 1.415, so a glyph at x=595 lands
	 * at about 420.5.
	 */
	private final float fScale;
	/**
	 * Horizontal start of the right half, in scaled output coordinates: half the source height,
	 * for example 421 for an 842-point page.
	 */
	private final float fRightLayoutOffset;


	public SideBySideTextDocumentLayouter(final CompoundDocumentCreator compoundDocumentCreator,
			final ScriptDocument document, final ExportOptions exportOptions, final ExportLevel leftLevel, final ExportLevel rightLevel) {
		
		final ElementOffsetStyledTextDocumentBuilder leftBuilder = new ElementOffsetStyledTextDocumentBuilder();
		compoundDocumentCreator.buildDocument(document, exportOptions, leftLevel, true, leftBuilder);

		final ElementOffsetStyledTextDocumentBuilder rightBuilder = new ElementOffsetStyledTextDocumentBuilder();
		compoundDocumentCreator.buildDocument(document, exportOptions, rightLevel, true, rightBuilder);

		// Both layouters share the same document and export options and differ only in level and
		// in the built text.
		fLeftLayouter = new SimpleTextDocumentLayouter(leftBuilder.getDocumentAndPageModel(), document, leftLevel, exportOptions);
		fRightLayouter = new SimpleTextDocumentLayouter(rightBuilder.getDocumentAndPageModel(), document, rightLevel, exportOptions);

		final PageModel leftPageModel = fLeftLayouter.getPageModel();
		final Length landscapeWidth = leftPageModel.getPageWidth().toUnit(Length.Unit.POINT);
		final Length landscapeHeight = leftPageModel.getPageHeight().toUnit(Length.Unit.POINT);
		fScale = landscapeHeight.getValue() / landscapeWidth.getValue();
		fRightLayoutOffset = landscapeHeight.getValue() / 2f;
		
		// Matching needs both layouters built, and it throws unless both builders recorded the
		// same elements in the same order.
		final ParagraphPositionInfoMatcher positionInfoMatcher = new ParagraphPositionInfoMatcher(leftBuilder, fLeftLayouter, rightBuilder, fRightLayouter);
		positionInfoMatcher.matchElementPositions();
	
	}

	@Override
	public void dispose() {
		// Releases both side layouters; nothing else is held here.
		fLeftLayouter.dispose();
		fRightLayouter.dispose();
	}

	/* (non-Javadoc)
	 * @see com.obrivik.exporters.TextDocumentLayouter#getPageModel()
	 */
	@Override
	public PageModel getPageModel() {
		final PageModel pageModel = fLeftLayouter.getPageModel();
		// Builds a fresh page model with the source height passed before the source width, so the
		// combined page has the two source dimensions in swapped order.
		return new PageModel(pageModel.getPageHeight(), pageModel.getPageWidth());
	}

	/* (non-Javadoc)
	 * @see com.obrivik.exporters.TextDocumentLayouter#countPages()
	 */
	@Override
	public int countPages() {
		// The longer side sets the page count; on later pages the shorter side is simply not
		// drawn.
		return Math.max(fLeftLayouter.countPages(), fRightLayouter.countPages());
	}

	/* (non-Javadoc)
	 * @see com.obrivik.exporters.TextDocumentLayouter#iteratePages(com.obrivik.ui.swt.pagedtext.PageContentIterator)
	 */
	@Override
	public void iteratePages(PageContentIterator iterator) {
		// With zero pages the end index is -1 and the loop in the range overload does not run.
		iteratePages(0, countPages() - 1, iterator);
	}

	/* (non-Javadoc)
	 * @see com.obrivik.exporters.TextDocumentLayouter#iteratePages(int, int, com.obrivik.ui.swt.pagedtext.PageContentIterator)
	 */
	@Override
	public void iteratePages(int startPage, int endPage, PageContentIterator iterator) {
		for (int page = startPage; page <= endPage; page++)
			iteratePage(page, iterator);
	}


	private void iteratePage(int pageIndex, PageContentIterator iterator) {
		iterator.startPage(pageIndex);
		// A side is drawn only if it has a page at this index, while startPage and endPage are
		// still emitted once for the combined page.
		if (pageIndex < (fLeftLayouter.countPages()))
			iteratePage(pageIndex, iterator, fLeftLayouter, 0d);
		if (pageIndex < (fRightLayouter.countPages()))
			iteratePage(pageIndex, iterator, fRightLayouter, fRightLayoutOffset);
		iterator.endPage();
	}


	/**
	 * The wrapper's startPage and endPage are empty so that only iteratePage(int,
	 * PageContentIterator) reports page boundaries, once per combined page and not once per side.
	 */
	private void iteratePage(int pageIndex, PageContentIterator iterator, PageContentIterable contentIterable, final double xOffset) {
		contentIterable.iteratePages(pageIndex, pageIndex, new PageContentIterator() {
			
			@Override
			public void startPage(int pageIndex) { }

			@Override
			public void endPage() { }

			@Override
			public void drawGlyph(double posX, double posY, double m00, double m01, double m10, double m11, double dx, double dy, char charValue, TextStyle style) {
				// The offset is added after dividing, so it is already in output coordinates and
				// is not itself scaled.
				posX = posX / fScale + xOffset;
				posY = posY / fScale;
				m00 = m00 / fScale;
				m01 = m01 / fScale;
				m10 = m10 / fScale;
				m11 = m11 / fScale;
				dx = dx / fScale;
				dy = dy / fScale;
				
				// Scaling is done on a new TextStyle built from the given one, so the font and
				// metrics that get replaced are set on that new object rather than on the caller's
				// style.
				if (style != null) { // style may be null
					style = new TextStyle(style);
					if (style.font != null)
						style.font = new Font(style.font.getName(), style.font.getStyle(), style.font.getSize() / fScale); 
					if (style.metrics != null)
						style.metrics = new GlyphMetrics(style.metrics.ascent / fScale, style.metrics.descent / fScale, style.metrics.width / fScale);
				}
				
				iterator.drawGlyph(posX, posY, m00, m01, m10, m11, dx, dy, charValue, style);
			}

			@Override
			public void drawImage(ImageSource image, double destX, double destY, double destWidth, double destHeight) {
				// Same mapping as for glyphs: position and size are divided by fScale and only x
				// is shifted.
				destX = destX / fScale + xOffset;
				destY = destY / fScale;
				destWidth = destWidth / fScale;
				destHeight = destHeight / fScale;
				iterator.drawImage(image, destX, destY, destWidth, destHeight);
			}
		});
	}


	/**
	 * Builder that records, for each element it is told about, the paragraph index at which the
	 * element begins, in both directions, plus the order in which elements arrived.
	 */
	private static class ElementOffsetStyledTextDocumentBuilder extends StyledTextDocumentBuilder {
		private final List<ScriptElement> fOrderedElements = new ArrayList<ScriptElement>();
		private final HashMap<Integer, ScriptElement> fParagraphToElement = new HashMap<Integer, ScriptElement>();
		private final HashMap<ScriptElement, Integer> fElementToParagraph = new HashMap<ScriptElement, Integer>();

		ElementOffsetStyledTextDocumentBuilder() { }
		
		@Override
		public void beginElement(ScriptElement element) {
			// The element begins at the last paragraph that exists when beginElement is called,
			// before the superclass adds anything for it.
			final int currentParagraphIndex = getDocument().countParagraphs() -1;
			// Two elements starting at one paragraph would make the paragraph-to-element map lose
			// one, so that case throws.
			if (getElementForParagraphIndex(currentParagraphIndex) != null)
				throw new RuntimeException("There is already an element starting at paragraph index "+ currentParagraphIndex);
			fOrderedElements.add(element);
			fParagraphToElement.put(currentParagraphIndex, element);
			fElementToParagraph.put(element, currentParagraphIndex);
			super.beginElement(element);
		}

		final ScriptElement getElementForParagraphIndex(int paragraphIndex) {
			return fParagraphToElement.get(paragraphIndex);
		}
		
		final int getParagraphIndexForElement(ScriptElement element) {
			final Integer e = fElementToParagraph.get(element);
			// Returns -1 for an element this builder never began.
			return e != null ? e.intValue() : -1;
		}
		
		final Collection<ScriptElement> getElements() {
			return fOrderedElements;
		}
	}

	
	/**
	 * Used to make sure the left and right text page contents keep in sync, so that 
	 * the reported paragraph positions of the same element match when building the pages.
	 */
	private static class ParagraphPositionInfoMatcher implements ParagraphPositionFilter {
		
		private final ElementOffsetStyledTextDocumentBuilder fLeftDocument;
		private final SimpleTextDocumentLayouter fLeftLayouter;
		private final ElementOffsetStyledTextDocumentBuilder fRightDocument;
		private final SimpleTextDocumentLayouter fRightLayouter;
		/**
		 * One entry per element in document order, holding the page position both sides agreed on.
		 */
		private final List<ElementOffset> fElementOffsets;
		/**
		 * Elements before this index are fully matched; the filter consults only those and the
		 * element at this index.
		 */
		private int fMatchIndex;


		ParagraphPositionInfoMatcher(ElementOffsetStyledTextDocumentBuilder leftDocument, SimpleTextDocumentLayouter leftLayouter,
				ElementOffsetStyledTextDocumentBuilder rightDocument, SimpleTextDocumentLayouter rightLayouter) {
			
			fLeftDocument = leftDocument;
			fLeftLayouter = leftLayouter;
			fRightDocument = rightDocument;
			fRightLayouter = rightLayouter;
			
			Collection<ScriptElement> leftElements = leftDocument.getElements();
			// List equality compares elements in order, so both levels must emit the same elements
			// in the same sequence.
			if (!leftElements.equals(rightDocument.getElements()))
					throw new RuntimeException();
			fElementOffsets = new ArrayList<ElementOffset>();
			for (ScriptElement element : leftElements)
				fElementOffsets.add(new ElementOffset(element));
		}

		
		public void matchElementPositions() {
			// remove any filter for building the page
			fLeftLayouter.fDocumentAdapter.setParagraphPositionFilter(null);
			fRightLayouter.fDocumentAdapter.setParagraphPositionFilter(null);
			
			// Reset before the filter is installed so that, while the layouters re-lay out, no
			// element counts as matched yet.
			fMatchIndex = 0;
			
			// install this as a filter for building the page
			fLeftLayouter.fDocumentAdapter.setParagraphPositionFilter(this);
			fRightLayouter.fDocumentAdapter.setParagraphPositionFilter(this);
			
			// Paragraph counts are read once and reused as the invalidation length for every
			// element.
			final int leftParagraphCount = fLeftLayouter.fContentRenderer.countParagraphs();
			final int rightParagraphCount = fRightLayouter.fContentRenderer.countParagraphs();

			// Elements are matched strictly in document order, because shifting an early element
			// can move every later paragraph.
			while (fMatchIndex < fElementOffsets.size()) {
				final ElementOffset elementOffset = fElementOffsets.get(fMatchIndex);
				final int leftIndex = fLeftDocument.getParagraphIndexForElement(elementOffset.element);
				final int rightIndex = fRightDocument.getParagraphIndexForElement(elementOffset.element);

				// match the paragraph positions
				matchParagraphs(elementOffset, leftIndex, rightIndex, leftParagraphCount, rightParagraphCount);
				// match again, as the positions may have changed by the re-layout
				matchParagraphs(elementOffset, leftIndex, rightIndex, leftParagraphCount, rightParagraphCount);

				// Advancing only after both passes moves the element into the already-matched
				// range the filter loops over.
				fMatchIndex++;
			}
		}


		/**
		 * Compares where the element starts on each side and records the winning side's position;
		 * the other side is marked changed from the element's paragraph through its paragraph
		 * count so it re-lays out, and during that re-layout the filter can move the element to
		 * the recorded position. Equal positions record the left one and invalidate nothing; for
		 * example, left at page 2 and right at page 3 gives a negative result, records the right
		 * position and invalidates the left side.
		 */
		private void matchParagraphs(final ElementOffset elementOffset, final int leftIndex, final int rightIndex, final int leftParagraphCount, final int rightParagraphCount) {
			final ParagraphPositionInfo leftPositionInfo = fLeftLayouter.fContentRenderer.getParagraphPositionInfo(leftIndex);
			final ParagraphPositionInfo rightPositionInfo = fRightLayouter.fContentRenderer.getParagraphPositionInfo(rightIndex);
			final int comparisonResult = leftPositionInfo.comparePagePosition(rightPositionInfo);
			if (comparisonResult >= 0) {
				elementOffset.position = leftPositionInfo;
				if (comparisonResult > 0)
					fRightLayouter.fContentRenderer.contentChanged(rightIndex, 0, rightParagraphCount, 0, 0);
			} else {
				elementOffset.position = rightPositionInfo;
				fLeftLayouter.fContentRenderer.contentChanged(leftIndex, 0, leftParagraphCount, 0, 0);
			}
		}


		/* (non-Javadoc)
		 * @see com.obrivik.ui.swt.pagedtext.ParagraphPositionFilter#getParagraphOffset(com.obrivik.ui.swt.pagedtext.PageContentLayouter, com.obrivik.ui.swt.pagedtext.ParagraphPositionInfo)
		 */
		@Override
		public ParagraphPositionInfo getParagraphOffset(PageContentLayouter sourceLayouter, ParagraphPositionInfo position) {
			// Sides are told apart by identity of their content renderer; positions from any other
			// layouter pass through unchanged.
			if (sourceLayouter == fLeftLayouter.fContentRenderer)
				return getParagraphOffset(fLeftDocument, position);
			else if (sourceLayouter == fRightLayouter.fContentRenderer)
				return getParagraphOffset(fRightDocument, position);
			else
				return position;
		}

		/**
		 * Paragraphs that do not begin an element keep their proposed position.
		 */
		private ParagraphPositionInfo getParagraphOffset(ElementOffsetStyledTextDocumentBuilder document, ParagraphPositionInfo position) {
			ScriptElement element = document.getElementForParagraphIndex(position.getParagraph());
			if (element == null)
				return position;
			
			for (int i = 0; i < fMatchIndex; i++) {
				final ElementOffset elementOffset = fElementOffsets.get(i);
				if (elementOffset.element == element) {
					if (elementOffset.position == null)
						throw new RuntimeException("There should be a ParagraphPositionInfo already.");
					// Keeps the paragraph index but takes the page and in-page position recorded
					// for the element.
					ParagraphPositionInfo newPosition = new ParagraphPositionInfo(elementOffset.position.getPage(), position.getParagraph(), elementOffset.position.getPosition());
					// Only a position that compares greater is returned, so the filter never moves
					// a paragraph before where layout placed it.
					if (newPosition.compareTo(position) > 0)
						return newPosition;
				}
			}
			
			// The element currently being matched has a null position during its first pass, so it
			// is skipped until matchParagraphs records one.
			if (fMatchIndex < fElementOffsets.size()) {
				final ElementOffset elementOffset = fElementOffsets.get(fMatchIndex);
				if (elementOffset.element == element && elementOffset.position != null) {
					ParagraphPositionInfo newPosition = new ParagraphPositionInfo(elementOffset.position.getPage(), position.getParagraph(), elementOffset.position.getPosition());
					if (newPosition.compareTo(position) > 0)
						return newPosition;
				}
			}
			
			return position;
		}
	}
	
	
	/**
	 * Pairs an element with its agreed start position, which stays null until matchParagraphs sets
	 * it.
	 */
	private static class ElementOffset {
		final ScriptElement element;
		ParagraphPositionInfo position;
		
		ElementOffset(ScriptElement element) {
			this.element = element;
		}
	}
}
