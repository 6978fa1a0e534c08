package com.obrivik.ui.swt.pagedtext;

import com.obrivik.text.pagemodel.FootnoteSettings;
import com.obrivik.textengine.Font;
import com.obrivik.textengine.TextStyleRange;

import org.eclipse.swt.graphics.ImageData;

/**
 * Provides the page layout and the header/footer content of a {@link PagedText}.
 */
public interface PagedTextPageContentProvider {

	/**
	 * Types of pages.
	 */
	public enum PageType {
		/** Any odd page. */
		ODD,
		/** Any even page. */
		EVEN,
		/** The first page. */
		FIRST,
		/** Any page but the first. */
		NOT_FIRST,
		/** Any page. */
		ANY,
		/** No page: no type information. */
		NONE
	}

	/**
	 * Text fields filled in by the layout.
	 */
	public enum TextField {
		PAGE_NUMBER,
		TOTAL_PAGES,
		DATE
	}

	/**
	 * Page break rules of a paragraph.
	 */
	public class ParagraphInfo {
		public PageType forcePageBreakBefore = PageType.NONE;
		public PageType forcePageBreakAfter = PageType.NONE;
		public int minLinesBeforePageBreak = 0;
		public int minLinesAfterPageBreak = 0;
		public boolean noPageBreakBeforeParagraph = false;
		public boolean noPageBreakBeforeNextParagraph = false;
	}

	/**
	 * Margins, header and footer of a page. Null contributions are not drawn.
	 */
	public class PageInfo {
		public BorderContribution headerLines = null;
		public BorderContribution footerTopLines = null;
		public BorderContribution footerBottomLines = null;
		public int leftMargin = 0;
		public int topMargin = 0;
		public int rightMargin = 0;
		public int bottomMargin = 0;
		public int headerBodySpacing = 0;
		public int bodyFooterSpacing = 0;
	}

	/**
	 * Text and styles of one paragraph, without line delimiter.
	 */
	public class StyledParagraph implements Cloneable {
		public String lineText;
		/** Must not be null. */
		public TextStyleRange[] styles;
		public int alignment;
		public float indent;
		public float wrapIndent;
		public float rightIndent;
		public float lineSpacing;
		public float glyphSpacing;
		public float paragraphSpacingTop;
		public float paragraphSpacingBottom;
		public boolean justify;
		public Bullet bullet = null;
		public int bulletIndex = 0;
		/** Null means the default tab stops. */
		public float[] tabStops = null;
		public int[] tabAlignments = null;
		public int flags;
		/** May be null: the widget font is used. */
		public Font lineFont = null;

		/**
		 * Deep copy of styles, bullet and tab arrays; text and font are shared.
		 */
		@Override
		public StyledParagraph clone() {
			StyledParagraph retVal;
			try {
				retVal = (StyledParagraph)super.clone();
			} catch (CloneNotSupportedException e) {
				throw new RuntimeException(e);
			}
			if (styles != null) {
				retVal.styles = new TextStyleRange[styles.length];
				for (int i = 0; i < styles.length; ++i) {
					retVal.styles[i] = (TextStyleRange)styles[i].clone();
				}
			}
			if (bullet != null)
				retVal.bullet = bullet.clone();
			if (tabStops != null)
				retVal.tabStops = tabStops.clone();
			if (tabAlignments != null)
				retVal.tabAlignments = tabAlignments.clone();
			return retVal;
		}
	}

	/**
	 * A block of paragraphs in a header, footer or footnote.
	 */
	public class BorderContribution {
		/** Must not be null. */
		public StyledParagraph[] paragraphs;
	}

	/**
	 * A footnote: its text and the document footnote it shows.
	 */
	public class Footnote {
		public BorderContribution text;
		public com.obrivik.text.document.Footnote footnote;
	}

	/**
	 * Loads the data of an image on demand.
	 */
	public interface ImageLoader {
		/** A unique id of the image. */
		String getImageID();

		ImageData loadImage();
	}

	/**
	 * An image in the text, with its size and margins.
	 */
	public class Image {
		final public double width;
		final public double height;
		final public double marginLeft;
		final public double marginRight;
		final public double marginTop;
		final public double marginBottom;
		final public String url;
		final public ImageLoader imageLoader;

		public Image(double width, double height, double marginLeft, double marginRight,
				double marginTop, double marginBottom, String url, ImageLoader imageLoader) {
			this.width = width;
			this.height = height;
			this.marginLeft = marginLeft;
			this.marginRight = marginRight;
			this.marginTop = marginTop;
			this.marginBottom = marginBottom;
			this.url = url;
			this.imageLoader = imageLoader;
		}
	}

	public int getPageWidth();

	public int getPageHeight();

	public int getFirstPageNumber();

	public PageInfo getPageInfo(int pageIndex);

	public ParagraphInfo getParagraphInfo(int paragraphIndex);

	public FootnoteSettings getFootnoteSettings();
}
