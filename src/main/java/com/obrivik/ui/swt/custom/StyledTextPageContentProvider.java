package com.obrivik.ui.swt.custom;

import org.eclipse.swt.custom.Bullet;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.ImageData;

/**
 * Provides page layout information and the content for a <code>StyledText</code>
 * widget in page-mode.
 *
 */
public interface StyledTextPageContentProvider {

	/**
	 * Lists all available types of pages.
	 */
	public enum PageType {
		/**
		 * Matches any odd page.
		 */
		ODD,
		/**
		 * Matches any even page.
		 */
		EVEN,
		/**
		 * Matches the first page.
		 */
		FIRST,
		/**
		 * Matches any page but the first one.
		 */
		NOT_FIRST,
		/**
		 * Matches any page.
		 */
		ANY,
		/**
		 * Matches no page. Indicates the absence of any type information.
		 */
		NONE
	}

	/**
	 * Lists all available text fields.
	 */
	public enum TextField {
		/**
		 * Indicates a text field that contains the page number of the page on which it 
		 * appears.
		 */
		PAGE_NUMBER,
		/**
		 * Indicates a text field that contains the current date.
		 */
		DATE
	}
	
	/**
	 * Information on a paragraph.
	 */
	public class ParagraphInfo {
		/**
		 * Indicates on which type of page a page break should be forced before this paragraph.
		 */
		public PageType forcePageBreakBefore = PageType.NONE;
		
		/**
		 * Indicates on which type of page a page break should be forced after this paragraph.
		 */
		public PageType forcePageBreakAfter = PageType.NONE;

		/**
		 * The minimum number of lines of the paragraph that must stay before a page break.
		 */
		public int minLinesBeforePageBreak = 0;

		/**
		 * The minimum number of lines of the paragraph that must stay after a page break.
		 */
		public int minLinesAfterPageBreak = 0;
		
		/**
		 * Indicates that no page break should occur immediately before this paragraph.
		 */
		public boolean noPageBreakBeforeParagraph = false;

		/**
		 * Indicates that no page break should occur immediately before the 
		 * next paragraph. 
		 */
		public boolean noPageBreakBeforeNextParagraph = false;
	}
	
	/**
	 * Information on a page.
	 */
	public class PageInfo {
		/**
		 * Defines the contents of the header of this page. May be <code>null</code> in which case no header will be drawn.
		 */
		public BorderContribution headerLines = null;

		/**
		 * Defines the contents of the top part of the footer for this page. May be <code>null</code> in 
		 * which case there is no top footer part. 
		 */
		public BorderContribution footerTopLines = null;

		/**
		 * Defines the contents of the bottom part of the footer for this page. May be <code>null</code> in 
		 * which case there is no bottom footer part.
		 */
		public BorderContribution footerBottomLines = null;
		
		/**
		 * Page margins and the header/footer spacings default to 0 and are plain ints with no
		 * range check.
		 */
		public int leftMargin = 0;

		public int topMargin = 0;
		
		public int rightMargin = 0;

		public int bottomMargin = 0;

		public int headerBodySpacing = 0;

		public int bodyFooterSpacing = 0;
	}
	
	/**
	 * Styling information for a paragraph.
	 */
	public class StyledParagraph implements Cloneable {
		/**
		 * The text of the paragraph. The text must not contain any wrapping or newline characters.
		 */
		public String lineText;

		/**
		 * The styles of the paragraph. Must not be <code>null</code>.
		 */
		public StyleRange[] styles;

		/**
		 * The alignment of the paragraph. Must be one of <code>SWT.LEFT</code>, <code>SWT.RIGHT</code> or <code>SWT.CENTER</code>.
		 */ 
		public int alignment;

		/**
		 * The indent of the first line of the paragraph.
		 */
		public int indent;

		/**
		 * The indent of all lines except the first line of the paragraph.
		 */
		public int wrapIndent;

		/**
		 * The number of pixels left empty at the right border of all lines of the paragraph.
		 */
		public int rightIndent;

		/**
		 * Determines whether the paragraph lines must be justified.
		 */
		public boolean justify;
		
		/**
		 * Defines the bullet for this paragraph.
		 */
		public Bullet bullet = null;
		
		/**
		 * The style index at which to insert the bullet.
		 */
		public int bulletIndex = 0;
		
		/**
		 * Defines the tabstops used in all lines of the paragraph. If <code>null</code>, the global tab width is used to define the tab stops.
		 */
		public int[] tabStops = null;
		
		/**
		 * The spacing between lines of text within this paragraph.
		 */
		public int lineSpacing = 0;
		
		/**
		 * The amount of space to insert before the paragraph.
		 */
		public int paragraphSpacingTop = 0;

		/**
		 * The amount of space to insert after the paragraph.
		 */
		public int paragraphSpacingBottom = 0;

		/**
		 * Font to use by default for this paragraph. Mainly affects empty lines 
		 * since the height of an empty line is sensitive to the font. May be <code>null</code> in 
		 * which case the widget font is used.
		 */
		public Font lineFont = null;
		
		/**
		 * Deep copy: styles, bullet and tabStops get their own copies, while lineText and lineFont
		 * are shared with the original. styles and each of its elements must be non-null, or this
		 * throws.
		 */
		@Override
		public StyledParagraph clone() {
			StyledParagraph retVal;
			try {
				// super.clone() copies every field shallowly; the copied arrays and objects are
				// replaced below.
				retVal = (StyledParagraph)super.clone();
			} catch (CloneNotSupportedException e) {
				// This class implements Cloneable, so this exception is not expected; it is
				// wrapped unchecked so clone() needs no throws clause.
				throw new RuntimeException(e);
			}
			// A fresh array means that replacing entries in the clone's styles leaves the
			// original's array untouched.
			retVal.styles = new StyleRange[styles.length];
			for (int i = 0; i < styles.length; ++i) {
				retVal.styles[i] = (StyleRange)styles[i].clone();
			}
			// A null bullet or tabStops stays null through the shallow copy above.
			// SWT's Bullet has no public clone, so the copy is made from its public fields.
			if (bullet != null) {
				retVal.bullet = new Bullet(bullet.type, bullet.style);
				retVal.bullet.text = bullet.text;
			}
			if (tabStops != null)
				retVal.tabStops = tabStops.clone();
			return retVal;
		}
	}

	/**
	 * Element of a border consisting of a block of text paragraphs.
	 */
	public class BorderContribution implements Cloneable {
		/**
		 * The paragraph data. Must not be <code>null</code>.
		 */
		public StyledParagraph[] paragraphs;
		
		/**
		 * Protected, so callers outside the package and subclasses cannot use it. It copies each
		 * paragraph deeply, so paragraphs and all of its elements must be non-null.
		 */
		@Override
		protected BorderContribution clone() {
			BorderContribution retVal;
			try {
				retVal = (BorderContribution)super.clone();
			} catch (CloneNotSupportedException e) {
				throw new RuntimeException(e);
			}
			retVal.paragraphs = new StyledParagraph[paragraphs.length];
			for (int i = 0; i < paragraphs.length; ++i) {
				retVal.paragraphs[i] = paragraphs[i].clone();
			}
			return retVal;
		}
	}
	
	/**
	 * Information on a footnote.
	 */
	public class Footnote {
		/**
		 * Text content and style of the footnote.
		 */
		public BorderContribution text;
	}
	
	/**
	 * Callback interface for an image.
	 */
	
	public interface ImageLoader {
		/**
		 * Called to get a unique ID for the  
		 * retrieved native image.
		 * @return A unique id that identifies this image.
		 */
		String getImageID();
		/**
		 * Called to retrieve an image to draw. 
		 * @return An ImageData object.
		 */
		ImageData loadImage();
	}

	/**
	 * Sizes and margins are doubles. TextObjectPainter truncates them to int, except the total
	 * height, which it rounds.
	 */
	public class Image {
		/**
		 * Defines actual image size.
		 */
		final public double width;
		final public double height;
		
		/**
		 * Defines the margins around the image.
		 */
		final public double marginLeft;
		final public double marginRight;
		final public double marginTop;
		final public double marginBottom;
		
		final public String url;

		final public ImageLoader imageLoader;
		
		/**
		 * Values are stored exactly as given, with no validation.
		 */
		public Image(double width, double height, double marginLeft, double marginRight,
				double marginTop, double marginBottom, String url,
				ImageLoader imageLoader) {
			super();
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
	
	/**
	 * Returns the width of a page.
	 * @return width The page width.
	 */
	public int getPageWidth();

	/**
	 * Returns the height of a page.
	 * @return height The page height.
	 */
	public int getPageHeight();
		
	/**
	 * Returns the number to be used for page numbering.
	 * @return number The page number of the first page.
	 */
	public int getFirstPageNumber();
	
	/**
	 * Returns contextual information for a page. Page numbers start with getFirstPageNumber()
	 * @param pageNumber The number of the page for which the page information is queried.
	 * @return The page information for the requested page.
	 */
	public PageInfo getPageInfo(int pageNumber);
	
	/**
	 * Returns the paragraph information for the given line index.
	 * @param lineIndex The index of the line for which the information is queried.
	 * @return The paragraph information.
	 */
	public ParagraphInfo getParagraphInfo(int lineIndex);
}
