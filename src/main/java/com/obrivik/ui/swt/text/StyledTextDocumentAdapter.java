package com.obrivik.ui.swt.text;

import com.obrivik.text.document.CharacterStyleRun;
import com.obrivik.text.document.CharacterStyleRunList;
import com.obrivik.text.document.Document;
import com.obrivik.text.document.DocumentCharacterStyleEvent;
import com.obrivik.text.document.DocumentListener;
import com.obrivik.text.document.DocumentParagraphStyleEvent;
import com.obrivik.text.document.DocumentPart;
import com.obrivik.text.document.DocumentStyleListener;
import com.obrivik.text.document.DocumentStyleTracker;
import com.obrivik.text.document.ImageObject;
import com.obrivik.text.document.Paragraph;
import com.obrivik.text.document.ParagraphStyleRun;
import com.obrivik.text.document.ParagraphStyleRunList;
import com.obrivik.text.document.TextChangeEvent;
import com.obrivik.text.document.TextObject;
import com.obrivik.text.document.TextObjectList;
import com.obrivik.text.document.ToolKitTextObject;
import com.obrivik.text.document.impl.ReferencedImageObject;
import com.obrivik.text.pagemodel.PageFooter;
import com.obrivik.text.pagemodel.PageHeader;
import com.obrivik.text.pagemodel.PageModel;
import com.obrivik.text.pagemodel.PageSubSet;
import com.obrivik.text.style.CharacterStyle;
import com.obrivik.text.style.CharacterStyleData;
import com.obrivik.text.style.CharacterStyleEvent;
import com.obrivik.text.style.CharacterStyleListener;
import com.obrivik.text.style.Margins;
import com.obrivik.text.style.ParagraphStyle;
import com.obrivik.textengine.CapsStyle;
import com.obrivik.textengine.Font;
import com.obrivik.textengine.ScriptLevel;
import com.obrivik.textengine.StrikeThroughStyle;
import com.obrivik.textengine.UnderlineStyle;
import com.obrivik.ui.swt.custom.ExtendedLineStyleListener;
import com.obrivik.ui.swt.custom.LineStyleEvent;
import com.obrivik.ui.swt.custom.StyledTextPageContentProvider;
import com.obrivik.util.IndexMap;
import com.obrivik.util.Length;
import com.obrivik.util.ResourceManager;
import com.obrivik.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.Bullet;
import org.eclipse.swt.custom.ST;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledTextContent;
import org.eclipse.swt.custom.TextChangeListener;
import org.eclipse.swt.custom.TextChangedEvent;
import org.eclipse.swt.custom.TextChangingEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GlyphMetrics;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.TextLayout;

/**
 * Adapts the {@link com.obrivik.text.document.Document} model to the
 * {@link StyledTextContent} and the {@link ExtendedLineStyleListener}
 * interfaces in order to display a formatted document in the SWT
 * {@code StyledText} control.<br>
 * <br>
 * In order for this adapter to work, an instance must be created and attached
 * to a SWT <code>StyledText</code> instance as its content and line style
 * listener. After that, the {@link #attach(Document, Device)} method must be
 * called to set the edit document and target device.
 * 
 * <ul>
 * <li>Character and paragraph styles are accessed through the
 * {@link DocumentStyleTracker} object. A filter can be used to modify character
 * styles for certain parts of the document.</li>
 * <li>The paragraph style filter is used to filter the actual paragraph styles.
 * </li>
 * <li>Lengths are converted to pixel values using the target device's DPI.</li>
 * <li>Resources are allocated on demand and deallocated when they are no
 * longer used.</li>
 * </ul>
 * Additionally, this adapter converts the model so that it can be used by a
 * {@link StyledTextPageContentProvider} in order to paginate the content.
 * 
 * @see DocumentStyleTracker
 */
public class StyledTextDocumentAdapter implements StyledTextContent,
		DocumentListener, ExtendedLineStyleListener {

	/** Class logger */
	private static final Logger sLogger = Logger
			.getLogger(StyledTextDocumentAdapter.class);

	// ////////////////////////////////////////////////////////////
	// Types
	// ////////////////////////////////////////////////////////////

	private static enum Orientation {
		/**
		 * Selects whether a length is converted with the horizontal or the vertical DPI of the
		 * device.
		 */
		HORIZONTAL, VERTICAL
	}

	// ////////////////////////////////////////////////////////////
	// Instance Variables
	// ////////////////////////////////////////////////////////////

	/** Document being viewed and edited. */
	private Document fDocument;

	/**
	 * Current page model instance registered by this document adapter that is
	 * used to paginate the content.
	 * 
	 * @see #setPageModel(PageModel)
	 */
	private PageContentProvider fPageContentProvider;

	/** Set of {@code TextChangeListener} listeners listening to this model. */
	private List<TextChangeListener> fTextChangeListeners = new ArrayList<TextChangeListener>();

	/** Assigned character style. */
	private CharacterStyle fCharacterStyle;

	/** Used to edit the underlying document as needed. */
	private final DocumentEditor fDocumentEditor;

	/**
	 * Listens to character style changes and updates resources accordingly.
	 * 
	 * @see #fCharacterStyle
	 * @see #setCharacterStyle(CharacterStyle)
	 */
	private final CharacterStyleListener fCharacterStyleListener;

	/** SWT device (display) used to allocate resources. */
	private Device fDevice = null;

	/**
	 * Maps SWT styling resource objects to document styles. Resources are
	 * allocated on demand and deallocated when no longer needed.
	 * 
	 * @see #convertToSWTColor(com.obrivik.textengine.Color)
	 * @see #unregisterResources
	 */
	private ColorManager fColors;
	private FontManager fFonts;

	/**
	 * The style tracker is used to keep track of which styles exists in the
	 * document and its parts.
	 * 
	 * @see #registerResources
	 * @see #unregisterResources
	 */
	private DocumentStyleTracker fStyleTracker;

	/**
	 * The filter is used to modify character styles for certain parts of the
	 * document. If it is {@code null}, no additional filtering is performed and
	 * the character styles as returned by the {@link #fStyleTracker} are used
	 * as is.
	 * 
	 * @see #setCharacterStyleFilter(CharacterStyleFilter)
	 * @see #fFilteredCharacterStyles
	 */
	private CharacterStyleFilter fCharacterStyleFilter;

	/** Registered change listener for the character style filter. */
	private CharacterStyleFilter.ChangeListener fCharacterStyleFilterListener;

	/**
	 * Last character style runs returned by {@link #fCharacterStyleFilter} for
	 * paragraphs that have been filtered if filtering has been used. Allows for
	 * registered resources to be released when filters change.
	 * 
	 * @see #setCharacterStyleFilter(CharacterStyleFilter)
	 * @see #fCharacterStyleFilter
	 */
	private IndexMap<CharacterStyleRunList> fFilteredCharacterStyles = new IndexMap<CharacterStyleRunList>();

	/**
	 * The filter is used to modify paragraph styles for certain parts of the
	 * document. If it is {@code null}, no additional filtering is performed and
	 * the document's paragraph styles are used as is.
	 * 
	 * @see #setParagraphStyleFilter(ParagraphStyleFilter)
	 * @see #fFilteredParagraphStyles
	 */
	private ParagraphStyleFilter fParagraphStyleFilter;

	/** Registered change listener for the paragraph style filter. */
	private ParagraphStyleFilter.ChangeListener fParagraphStyleFilterListener;

	/**
	 * Last paragraph styles returned by {@link #fParagraphStyleFilter} for
	 * paragraphs that have been filtered if filtering has been used.
	 * 
	 * @see #setParagraphStyleFilter(ParagraphStyleFilter)
	 * @see #fParagraphStyleFilter
	 */
	private IndexMap<ParagraphStyle> fFilteredParagraphStyles = new IndexMap<ParagraphStyle>();

	/**
	 * Used to convert lengths in pixels by multiplying the length in millimeter
	 * units with the appropriate field.
	 */
	private float fHorizontalDotsPerMM, fVerticalDotsPerMM;

	/** Used to print the device's DPI value only once. */
	private static boolean sDeviceDPIPrinted = false;

	// ////////////////////////////////////////////////////////////
	// Constructor
	// ////////////////////////////////////////////////////////////

	/**
	 * Constructor that initializes and sets up the character style member
	 * without an editor.
	 * 
	 * @param characterStyle
	 *            character style to be used by this editor
	 * 
	 * @see #fCharacterStyle
	 */
	public StyledTextDocumentAdapter(CharacterStyle characterStyle) {
		this(characterStyle, null);
	}

	/**
	 * Constructor that initializes and sets up the character style member and
	 * the editor reference.
	 * 
	 * @param characterStyle
	 *            character style to be used by this editor
	 * @param editor
	 *            used to edit the underlying document as needed
	 * 
	 * @see #fCharacterStyle
	 * @see #fDocumentEditor
	 */
	public StyledTextDocumentAdapter(CharacterStyle characterStyle,
			DocumentEditor editor) {
		fCharacterStyle = characterStyle;
		fDocumentEditor = editor;
		fCharacterStyleListener = new CharacterStyleListener() {

			@Override
			public void characterStyleChanged(CharacterStyleEvent event) {
				// Nothing is registered before attach, so style changes seen without a document
				// are ignored.
				if (fDocument == null) {
					return;
				}
				unregisterResources(event.getOldStyleData());
				registerResources(event.getNewStyleData());
			}
		};
		if (fCharacterStyle != null) {
			fCharacterStyle.addCharacterStyleListener(fCharacterStyleListener);
		}

		fColors = new ColorManager();
		fFonts = new FontManager();

		fStyleTracker = new DocumentStyleTracker();
		fStyleTracker
				.addDocumentStyleListener(new DocumentStyleListener() {

					@Override
					public void documentCharacterStyleEventHappened(
							DocumentCharacterStyleEvent event) {
						handleCharacterStyleEvent(event);
					}

					@Override
					public void documentParagraphStyleEventHappened(
							DocumentParagraphStyleEvent event) {
						handleParagraphStyleEvent(event);
					}
				});
	}

	// ////////////////////////////////////////////////////////////
	// Public Methods
	// ////////////////////////////////////////////////////////////

	/**
	 * Attaches a new document to the editor. The latest attached document is
	 * replaced by this and any previous document is accordingly detached.
	 * 
	 * @param document
	 *            the document that should be displayed and edited
	 * @param device
	 *            Device used to allocate resources (e.g., colors, fonts), must
	 *            not be {@code null}
	 */
	public void attach(Document document, Device device) {
		// The order matters. The device must be set before registerResources, because the managers
		// allocate colors and fonts on fDevice. The DPI factors must be set before any length is
		// converted.
		detach();
		fDocument = document;
		fDevice = device;
		fDocument.addDocumentListener(this);
		fStyleTracker.addDocument(fDocument);
		Point devDPI = fDevice.getDPI();
		// The flag is static, so the DPI is logged once for all adapters, not once per attach.
		if (!sDeviceDPIPrinted) {
			sLogger.info("Device DPI: " + devDPI); //$NON-NLS-1$
			sDeviceDPIPrinted = true;
		}
		// Converts DPI into pixels per millimetre. 96 DPI divided by 25.4 mm per inch gives about
		// 3.78 pixels per millimetre. Until attach runs, both factors are 0 and every millimetre
		// length converts to 0 pixels.
		fHorizontalDotsPerMM = (float) devDPI.x
				/ Length.Unit.INCH.getConversionFactor(Length.Unit.MM);
		fVerticalDotsPerMM = (float) devDPI.y
				/ Length.Unit.INCH.getConversionFactor(Length.Unit.MM);
		// Requires a non-null character style. Its resources are released again in detach.
		registerResources(fCharacterStyle.getStyleData());
		registerResources(fDocument.getTextObjects());
	}

	/**
	 * Detaches from the current document. If there is no current document to
	 * detach from, nothing is done.
	 */
	public void detach() {
		if (fDocument == null) {
			return;
		}

		// Errors while releasing resources are only logged, so the document and device below are
		// still cleared and a later attach starts from a clean state.
		try {
			unregisterResources(fDocument.getTextObjects());
			for (CharacterStyleRunList charStyles : fFilteredCharacterStyles
					.values()) {
				unregisterResources(charStyles);
			}
			fFilteredCharacterStyles.clear();
			fStyleTracker.removeDocument(fDocument);
			fDocument.removeDocumentListener(this);
			unregisterResources(fCharacterStyle.getStyleData());
		} catch (Exception e) {
			Logger.getLogger(StyledTextDocumentAdapter.class).debug(
					"Bug in resource management.", e); //$NON-NLS-1$
		}

		fDocument = null;
		fDevice = null;
	}

	/**
	 * Returns the instance that holds the page meta data for the document or
	 * {@code null} if {@link #setPageModel(PageModel)} has not been called with
	 * a non-{@code null} value.
	 * 
	 * @return page meta data instance
	 */
	public PageModel getPageModel() {
		return fPageContentProvider != null ? fPageContentProvider
				.getPageModel() : null;
	}

	/**
	 * Sets the page meta data for the document of this document adapter so that
	 * it can create a {@link StyledTextPageContentProvider} object that can be
	 * used to paginate the document, either for printing or for the display of
	 * print layout information (such as header sections or margins) in the
	 * document. If {@code model} is {@code null}, no page meta data  will be 
	 * set at all and this method returns {@code null}.
	 * 
	 * This method reuses the current page meta data instance if {@code model} 
	 * is the same object as previously passed to this method.
	 * 
	 * The documents of the page headers and footers are registered with the
	 * style tracker so that it contains all styles of the page content as well.
	 * 
	 * @param model   new page meta data instance or {@code null}
	 * 
	 * @return content provider for the new model or {@code null}
	 *         
	 * @see #getPageModel()
	 */
	public StyledTextPageContentProvider setPageModel(PageModel model) {
		// Compares by identity. Passing the current model again, or null while none is set,
		// returns the existing provider without registering the header and footer documents a
		// second time.
		if (model == getPageModel()) {
			return fPageContentProvider;
		}
		
		if (fPageContentProvider != null) {
			fPageContentProvider.dispose();
			fPageContentProvider = null;
		}
		
		if (model != null) {
			fPageContentProvider = new PageContentProvider(model);
		}
		
		return fPageContentProvider;
	}

	/**
	 * @see #fCharacterStyle
	 */
	public void setCharacterStyle(CharacterStyle characterStyle) {
		if (fCharacterStyle == characterStyle) {
			return;
		}
		if (fCharacterStyle != null) {
			fCharacterStyle.removeCharacterStyleListener(fCharacterStyleListener);
			// Resources are only held while a document is attached, because allocation needs
			// fDevice. Without a document there is nothing to release or register.
			if (fDocument != null) {
				unregisterResources(fCharacterStyle.getStyleData());
			}
		}
		fCharacterStyle = characterStyle;
		if (fCharacterStyle != null) {
			fCharacterStyle.addCharacterStyleListener(fCharacterStyleListener);
			if (fDocument != null) {
				registerResources(fCharacterStyle.getStyleData());
			}
		}
	}

	/**
	 * Returns the style tracker that keeps track of the styles used in the
	 * document and its parts.
	 * 
	 * @see #fStyleTracker
	 */
	public DocumentStyleTracker getStyleTracker() {
		return fStyleTracker;
	}

	/**
	 * Sets a new character style filter that is used to modify character styles
	 * for certain parts of the document.
	 * 
	 * @param characterStyleFilter
	 *            new character style filter object or {@code null} to not use
	 *            any filter
	 * 
	 * @see #getCharacterStyleFilter()
	 * @see #fCharacterStyleFilter
	 */
	public void setCharacterStyleFilter(
			CharacterStyleFilter characterStyleFilter) {
		if (characterStyleFilter == fCharacterStyleFilter) {
			return;
		}

		if (fCharacterStyleFilter != null) {
			fCharacterStyleFilter
					.removeCharacterStyleFilterChangeListener(fCharacterStyleFilterListener);
			fCharacterStyleFilterListener = null;
		}

		fCharacterStyleFilter = characterStyleFilter;
		if (fCharacterStyleFilter != null) {
			fCharacterStyleFilterListener = new CharacterStyleFilter.ChangeListener() {

				@Override
				public void characterStyleFilterChanged(
						CharacterStyleFilter.ChangeEvent event) {
					// The event covers paragraphs from paraIndex up to paraIndex plus the count,
					// so only that range is redrawn.
					int paraIndex = event.getParagraphIndex();
					fireChangeEvents(paraIndex, paraIndex
							+ event.getParagraphCount());
				}
			};
			fCharacterStyleFilter
					.addCharacterStyleFilterChangeListener(fCharacterStyleFilterListener);
		}

		// Inform text view of necessary update
		if (fDocument != null) {
			// A new filter can change the style of any paragraph, so the whole document is
			// redrawn.
			fireChangeEvents(0, fDocument.countParagraphs());
		}
	}

	/**
	 * Returns the current character style filter or {@code null} if no 
	 * character style filter has been set.
	 * 
	 * @see #setCharacterStyleFilter(CharacterStyleFilter)
	 * @see #fCharacterStyleFilter
	 */
	public CharacterStyleFilter getCharacterStyleFilter() {
		return fCharacterStyleFilter;
	}

	/**
	 * Sets a new paragraph style filter that is used to modify paragraph styles
	 * for certain parts of the document.
	 * 
	 * @param paragraphStyleFilter
	 *            new paragraph style filter object or {@code null} to not use
	 *            any filter
	 * 
	 * @see #getParagraphStyleFilter()
	 * @see #fParagraphStyleFilter
	 */
	public void setParagraphStyleFilter(
			ParagraphStyleFilter paragraphStyleFilter) {
		if (paragraphStyleFilter == fParagraphStyleFilter) {
			return;
		}

		if (fParagraphStyleFilter != null) {
			fParagraphStyleFilter
					.removeParagraphStyleFilterChangeListener(fParagraphStyleFilterListener);
			fParagraphStyleFilterListener = null;
		}

		fParagraphStyleFilter = paragraphStyleFilter;
		if (fParagraphStyleFilter != null) {
			fParagraphStyleFilterListener = new ParagraphStyleFilter.ChangeListener() {

				@Override
				public void paragraphStyleFilterChanged(
						ParagraphStyleFilter.ChangeEvent event) {
					int paraIndex = event.getParagraphIndex();
					fireChangeEvents(paraIndex, paraIndex
							+ event.getParagraphCount());
				}
			};
			fParagraphStyleFilter
					.addParagraphStyleFilterChangeListener(fParagraphStyleFilterListener);
		}

		// Inform text view of necessary update
		if (fDocument != null) {
			// A new filter can change the style of any paragraph, so the whole document is
			// redrawn.
			fireChangeEvents(0, fDocument.countParagraphs());
		}
	}

	/**
	 * Returns the current paragraph style filter or {@code null} if no 
	 * paragraph style filter has been set.
	 * 
	 * @see #setParagraphStyleFilter(ParagraphStyleFilter)
	 * @see #fParagraphStyleFilter
	 */
	public ParagraphStyleFilter getParagraphStyleFilter() {
		return fParagraphStyleFilter;
	}

	// ////////////////////////////////////////////////////////////
	// StyledTextContent Interface
	// ////////////////////////////////////////////////////////////

	@Override
	public int getCharCount() {
		// The view can query the content before a document is attached. It then sees an empty text
		// with no lines.
		if (fDocument == null) {
			return 0;
		}
		return fDocument.getTextLength();
	}

	@Override
	public int getLineCount() {
		if (fDocument == null) {
			return 0;
		}
		return fDocument.countParagraphs();
	}

	@Override
	public String getLine(int lineIndex) {
		if (fDocument == null) {
			return ""; //$NON-NLS-1$
		}

		String text;
		Paragraph paragraph = fDocument.paragraphAt(lineIndex);
		// Flag bit 1: whole paragraph in capitals
		if ((paragraph.getParagraphStyle().getFlags() & ParagraphStyle.ALL_CAPS) != 0) {
			text = StringUtils.toUpperCaseEachChar(paragraph.getText());
		} else {
			// Offset within the paragraph, advanced by each run's length.
			int documentOffset = 0;
			StringBuilder textBuilder = new StringBuilder();
			for (CharacterStyleRun run : paragraph.getCharacterStyles()) {
				CharacterStyle style = run.getStyle();
				String runText = paragraph.getText(documentOffset, run
						.getLength());
				// Capitals are applied per run, but the line must keep the same length as the
				// document text, because the view computes offsets from it.
				if (style.getCapsStyle() == CapsStyle.ALL_CAPS) {
					textBuilder.append(StringUtils
							.toUpperCaseEachChar(runText));
				} else {
					textBuilder.append(runText);
				}
				documentOffset += run.getLength();
			}
			text = textBuilder.toString();
		}

		// Remove trailing new-line character
		int length = text.length();
		// StyledText line text must exclude the delimiter returned by getLineDelimiter. The last
		// paragraph has no trailing newline and is returned unchanged.
		if (length > 0) {
			if (text.charAt(length - 1) == '\n') {
				text = text.substring(0, length - 1);
			}
		}

		return text;
	}

	@Override
	public int getLineAtOffset(int offset) {
		if (fDocument == null) {
			return 0;
		}

		return fDocument.paragraphIndexForOffset(offset);
	}

	@Override
	public int getOffsetAtLine(int lineIndex) {
		if (fDocument == null) {
			return 0;
		}

		return fDocument.paragraphAt(lineIndex).getDocumentOffset();
	}

	@Override
	public String getLineDelimiter() {
		return "\n"; //$NON-NLS-1$
	}

	@Override
	public String getTextRange(int start, int length) {
		return fDocument.getPart(start, length).getText();
	}

	@Override
	public void replaceTextRange(int start, int length, String text) {
		// Edits go through the document editor. The view learns of the result through textChanging
		// and textChanged, not from this call.
		fDocumentEditor.replace(fDocument, start, length, text,
				fCharacterStyle);
	}

	@Override
	public void setText(String text) {
		fDocumentEditor.setText(fDocument, text, fCharacterStyle);
	}

	@Override
	public void addTextChangeListener(TextChangeListener listener) {
		fTextChangeListeners.add(listener);
	}

	@Override
	public void removeTextChangeListener(TextChangeListener listener) {
		fTextChangeListeners.remove(listener);
	}

	@Override
	public void textChanging(TextChangeEvent event) {
		DocumentPart replacedPart = event.getReplacedText();
		DocumentPart newPart = event.getText();
		// No new text means only styles changed. The affected range is reported as replaced by
		// itself, so the view redraws it while its content stays the same.
		if (newPart == null) {
			// Use replaced text
			replacedPart = fDocument.getPart(event.getOffset(), event
					.getLength());
			newPart = replacedPart;
		} else {
			// New footnote styles are registered before the listeners hear of the change, so they
			// exist when the view asks for line styles.
			registerResources(newPart.getTextObjectsNoCopy());
		}

		TextChangingEvent stcEvent = new TextChangingEvent(this);
		stcEvent.start = event.getOffset();
		stcEvent.newText = newPart.getText();
		stcEvent.replaceCharCount = event.getLength();
		stcEvent.newCharCount = stcEvent.newText.length();
		// StyledText counts line delimiters, not lines. A part spanning 3 paragraphs contains 2
		// linebreaks.
		stcEvent.replaceLineCount = replacedPart.countParagraphs() - 1;
		stcEvent.newLineCount = newPart.countParagraphs() - 1;

		fireTextChangingEvent(stcEvent);
	}

	@Override
	public void textChanged(TextChangeEvent event) {
		// Inform text view we've changed something
		fireTextChangedEvent(new TextChangedEvent(this));

		if (event.isCharacterStylesOnlyEvent()) {
			return;
		}

		ParagraphStyleRunList oldStyles;
		ParagraphStyleRunList newStyles;

		DocumentPart replacedText = event.getReplacedText();
		if (replacedText != null) {
			oldStyles = replacedText.getParagraphStyles();
			newStyles = event.getText().getParagraphStyles();
			// Resources of the replaced text are released only after listeners have seen
			// textChanged, so the view no longer refers to them.
			unregisterResources(replacedText.getTextObjectsNoCopy());
		} else {
			oldStyles = event.getReplacedParagraphStyles();
			newStyles = event.getParagraphStyles();
		}
		if (oldStyles != null && !(oldStyles.equals(newStyles))) {
			// If previous or new paragraph
			// styles contains a bullet, a change event must be fired
			// for all paragraphs from the paragraph where the change happened to
			// the first paragraph after a list of paragraphs that all have no
			// bullet.
			if (paragraphStylesContainBullet(oldStyles)
					|| paragraphStylesContainBullet(newStyles)) {
				// Calculate index of first paragraph
				int startPIndex;
				if (replacedText != null) {
					// Text replacement: paragraph after the inserted text
					startPIndex = fDocument.paragraphIndexForOffset(event
							.getOffset()
							+ event.getText().getTextLength());
				} else {
					// Paragraph style change: paragraph after the changed ones
					startPIndex = fDocument.paragraphIndexForOffset(event
							.getOffset())
							+ newStyles.getLength();
				}

				// End is the first paragraph with no bullet
				int endPIndex = startPIndex;
				// Bullet numbers depend on the preceding paragraphs. Inserting a numbered
				// paragraph before items 1 to 3 turns them into 2 to 4, so the following bulleted
				// paragraphs must be redrawn as well.
				int paraCount = fDocument.countParagraphs();
				while (endPIndex < paraCount
						&& fDocument.paragraphAt(endPIndex).getParagraphStyle()
								.getBullet() != null) {
					++endPIndex;
				}
				// Only update if paragraph range is not empty
				if (startPIndex < endPIndex) {
					fireChangeEvents(startPIndex, endPIndex);
				}
			}
		}
	}

	// ////////////////////////////////////////////////////////////
	// ExtendedLineStyleListener Interface
	// ////////////////////////////////////////////////////////////

	@Override
	public void lineGetStyle(LineStyleEvent event) {
		// As we use linebreaks at the end of each paragraph, no line
		// is longer than the paragraph it belongs to. Thus, when the
		// widget asks for line information, we simply query the portion
		// of the paragraph at the given index.
		int pIndex = fDocument.paragraphIndexForOffset(event.lineOffset);
		Paragraph p = fDocument.paragraphAt(pIndex);
		if (event.lineOffset - p.getDocumentOffset() + event.lineText.length() > p
				.getTextLength()) {
			// The requested line must not extend beyond its paragraph
			throw new IndexOutOfBoundsException();
		}
		StyledTextPageContentProvider.StyledParagraph sp = convertToStyledParagraph(
				fDocument, pIndex, p, event.lineOffset, true);

		// Copy values from paragraph results to line event
		event.justify = sp.justify;
		event.alignment = sp.alignment;
		event.wrapIndent = sp.wrapIndent;
		event.indent = sp.indent;
		event.rightIndent = sp.rightIndent;
		event.lineSpacing = sp.lineSpacing;
		event.paragraphSpacingTop = sp.paragraphSpacingTop;
		event.paragraphSpacingBottom = sp.paragraphSpacingBottom;
		event.bullet = sp.bullet;
		event.bulletIndex = sp.bulletIndex;
		// With ranges set to null, SWT takes the start and length of each style range from the
		// StyleRange objects themselves.
		event.ranges = null;
		event.styles = sp.styles;
		event.tabStops = sp.tabStops;
		event.lineFont = sp.lineFont;
	}

	@Override
	public StyleRange getStyleRangeAtOffset(int offset) {
		// The same styles as lineGetStyle gives for the offset's paragraph.
		int pIndex = fDocument.paragraphIndexForOffset(offset);
		Paragraph p = fDocument.paragraphAt(pIndex);
		for (StyleRange style : convertToStyleRanges(pIndex, p, p.getDocumentOffset(), true)) {
			if (offset >= style.start && offset < style.start + style.length) {
				return style;
			}
		}
		return null;
	}

	// ////////////////////////////////////////////////////////////
	// Private Methods
	// ////////////////////////////////////////////////////////////

	/**
	 * Fires change events for a given range of paragraphs to notify the text
	 * view that something has changed.
	 * 
	 * @param startParaIndex
	 *            index of first affected paragraph
	 * @param endParaIndex
	 *            boundary index of last affected paragraph
	 */
	private void fireChangeEvents(int startParaIndex, int endParaIndex) {
		// Without listeners there is no view to update, and the document is not touched.
		if (fTextChangeListeners.isEmpty()) {
			return;
		}

		int start = fDocument.paragraphAt(startParaIndex).getDocumentOffset();
		int end;
		int lineCount = endParaIndex - startParaIndex - 1;
		if (endParaIndex < fDocument.countParagraphs()) {
			end = fDocument.paragraphAt(endParaIndex).getDocumentOffset();
			// The range ends after the linebreak of the last affected paragraph
			++lineCount;
		} else {
			end = fDocument.getTextLength();
		}
		int charCount = end - start;
		// A change event for zero characters would make the view redraw nothing.
		if (charCount == 0) {
			return; // cannot update empty range
		}
		// The range is reported as replaced by its own unchanged text. This makes the view query
		// line styles again without changing the content.
		TextChangingEvent stcEvent = new TextChangingEvent(this);
		stcEvent.start = start;
		stcEvent.newText = fDocument.getText(start, charCount);
		stcEvent.replaceCharCount = charCount;
		stcEvent.newCharCount = charCount;
		stcEvent.replaceLineCount = lineCount;
		stcEvent.newLineCount = stcEvent.replaceLineCount;

		fireTextChangingEvent(stcEvent);
		fireTextChangedEvent(new TextChangedEvent(this));
	}

	/**
	 * Fires a {@code TextChanging} event to notify all listeners at once.
	 * 
	 * @param event
	 *            event to fire
	 * 
	 * @see #fireChangeEvents(int, int)
	 */
	private void fireTextChangingEvent(TextChangingEvent event) {
		// Create a copy of the list to allow changes during event processing
		for (TextChangeListener listener : new ArrayList<TextChangeListener>(
				fTextChangeListeners)) {
			listener.textChanging(event);
		}
	}

	/**
	 * Fires a {@code TextChanged} event to notify all listeners at once.
	 * 
	 * @param event
	 *            event to fire
	 * 
	 * @see #fireChangeEvents(int, int)
	 */
	private void fireTextChangedEvent(TextChangedEvent event) {
		// Create a copy of the list to allow changes during event processing
		for (TextChangeListener listener : new ArrayList<TextChangeListener>(
				fTextChangeListeners)) {
			listener.textChanged(event);
		}
	}

	/**
	 * Maintains resources (fonts, colors, etc.) that are associated with
	 * character styles of the document.
	 * 
	 * @param event
	 *            character style event
	 */
	private void handleCharacterStyleEvent(DocumentCharacterStyleEvent event) {
		switch (event.getEventType()) {
		case STYLE_ADDED:
			registerResources(event.getStyle().getStyleData());
			break;

		case STYLE_REMOVED:
			unregisterResources(event.getStyle().getStyleData());
			break;

		case STYLE_CHANGED:
			CharacterStyleEvent charStyleEvent = event.getChangeEvent();
			// Registers the new style data before releasing the old. Colors and fonts shared by
			// both keep a reference the whole time, so they are not disposed and then allocated
			// again.
			registerResources(charStyleEvent.getNewStyleData());
			unregisterResources(charStyleEvent.getOldStyleData());
			break;
		}
	}

	/**
	 * Handles paragraph style events of the document. Currently does nothing.
	 * 
	 * @param event
	 *            paragraph style event
	 */
	private void handleParagraphStyleEvent(DocumentParagraphStyleEvent event) {
	}

	/**
	 * Registers document character styles with the managed object that maintain
	 * the required resources.
	 * 
	 * @param styles
	 *            character style runs to register
	 */
	private void registerResources(CharacterStyleRunList styles) {
		if (styles == null) {
			return; // nothing to register
		}
		for (CharacterStyleRun run : styles) {
			registerResources(run.getStyle().getStyleData());
		}
	}

	/**
	 * Unregisters document character styles with the managed object that
	 * maintain the required resources.
	 * 
	 * @param styles
	 *            character style runs to unregister
	 */
	private void unregisterResources(CharacterStyleRunList styles) {
		if (styles == null) {
			return; // nothing to unregister
		}
		for (CharacterStyleRun run : styles) {
			unregisterResources(run.getStyle().getStyleData());
		}
	}

	/**
	 * Registers a characters style data attributes with the managed object that
	 * maintain the required resources.
	 * 
	 * @param styleData
	 *            character style data to register
	 */
	private void registerResources(CharacterStyleData styleData) {
		// Each registration with a count of 1 is matched by putResource with a count of 1 in
		// unregisterResources. Both methods must handle the same attributes, including underline
		// and strike-through colors.
		fColors.getResource(styleData.getForegroundColor(), 1);
		fColors.getResource(styleData.getBackgroundColor(), 1);
		fFonts.getResource(styleData.getFont(), 1);
		UnderlineStyle underlineStyle = styleData.getUnderlined();
		if (underlineStyle != null) {
			fColors.getResource(underlineStyle.getColor(), 1);
		}
		StrikeThroughStyle strikeThroughStyle = styleData.getStrikeThrough();
		if (strikeThroughStyle != null) {
			fColors.getResource(strikeThroughStyle.getColor(), 1);
		}
	}

	/**
	 * Unregisters a characters style data attributes with the managed object
	 * that maintain the required resources.
	 * 
	 * @param styleData
	 *            character style data to unregister
	 */
	private void unregisterResources(CharacterStyleData styleData) {
		fColors.putResource(styleData.getForegroundColor(), 1);
		fColors.putResource(styleData.getBackgroundColor(), 1);
		fFonts.putResource(styleData.getFont(), 1);
		UnderlineStyle underlineStyle = styleData.getUnderlined();
		if (underlineStyle != null) {
			fColors.putResource(underlineStyle.getColor(), 1);
		}
		StrikeThroughStyle strikeThroughStyle = styleData.getStrikeThrough();
		if (strikeThroughStyle != null) {
			fColors.putResource(strikeThroughStyle.getColor(), 1);
		}
	}

	/**
	 * Registers the styles of all footnotes found: footnote documents are added
	 * to the style tracker, other footnote parts get their character styles
	 * registered via {@link #registerResources(CharacterStyleRunList)}.
	 * 
	 * @param objects   text object list to find footnotes in
	 */
	private void registerResources(TextObjectList objects) {
		int count = objects.countObjects();
		for (int offset = 0; offset < count; offset++) {
			TextObject obj = objects.objectAt(offset);
			// Footnotes that are whole documents go to the style tracker, whose style events reach
			// handleCharacterStyleEvent. Other footnote parts have their runs registered directly.
			// unregisterResources must mirror this split.
			if (obj instanceof com.obrivik.text.document.Footnote) {
				DocumentPart footnoteDoc = ((com.obrivik.text.document.Footnote) obj)
						.getDocument();
				if (footnoteDoc instanceof Document) {
					fStyleTracker
							.addDocument((Document) footnoteDoc);
				} else {
					registerResources(footnoteDoc.getCharacterStyles());
				}
			}
		}
	}

	/**
	 * Unregisters the styles of all footnotes found: footnote documents are
	 * removed from the style tracker, other footnote parts get their character
	 * styles unregistered via
	 * {@link #unregisterResources(CharacterStyleRunList)}.
	 * 
	 * @param objects   text object list to find footnotes in
	 */
	private void unregisterResources(TextObjectList objects) {
		int count = objects.countObjects();
		for (int offset = 0; offset < count; offset++) {
			TextObject obj = objects.objectAt(offset);
			if (obj instanceof com.obrivik.text.document.Footnote) {
				DocumentPart footnoteDoc = ((com.obrivik.text.document.Footnote) obj)
						.getDocument();
				if (footnoteDoc instanceof Document) {
					fStyleTracker
							.removeDocument((Document) footnoteDoc);
				} else {
					unregisterResources(footnoteDoc.getCharacterStyles());
				}
			}
		}
	}

	/**
	 * Converts the given document part into a border contribution object.
	 * 
	 * @param part	part of document to convert, may be {@code null}
	 * @return border contribution or {@code null} if {@code part} is {@code null}
	 */
	private StyledTextPageContentProvider.BorderContribution convertToBorderContribution(
			DocumentPart part) {
		// Header and footer parts are optional. A missing part gives no border contribution.
		if (part == null) {
			return null;
		} else {
			StyledTextPageContentProvider.BorderContribution res = new StyledTextPageContentProvider.BorderContribution();
			res.paragraphs = new StyledTextPageContentProvider.StyledParagraph[part.countParagraphs()];
			for (int i = 0; i < res.paragraphs.length; ++i) {
				Paragraph p = part.paragraphAt(i);
				// Passes false because the filters receive the main document and index their
				// results by paragraph index. Header, footer and footnote paragraphs would collide
				// with main document entries.
				res.paragraphs[i] = convertToStyledParagraph(part, i, p, p.getDocumentOffset(), false);
			}
			return res;
		}
	}

	/**
	 * Filters the given style of a paragraph by calling the {@link #fParagraphStyleFilter}
	 * object for that paragraph style.
	 * 
	 * @param style		paragraph style to filter
	 * @param pIndex	index of the paragraph in the document
	 * @return style to use
	 */
	private ParagraphStyle filterStyle(ParagraphStyle style, int pIndex) {
		// Call style filter, if any
		if (fParagraphStyleFilter != null) {
			ParagraphStyle newStyle = fParagraphStyleFilter
					.filterParagraphStyle(new ParagraphStyleFilter.Info(
							fDocument, pIndex, style));
			ParagraphStyle oldNewStyle = fFilteredParagraphStyles.get(pIndex);

			// Compares by identity. Returning the passed-in style means "not filtered", so the map
			// keeps an entry only for paragraphs whose filter result differs from the document
			// style.
			if (newStyle != style) {
				// Register new filtered style
				fFilteredParagraphStyles.put(Integer.valueOf(pIndex), newStyle);
				style = newStyle;
			} else if (oldNewStyle != null) {
				// Remove no longer required filtered style
				// information for paragraph, if any
				fFilteredParagraphStyles.remove(Integer.valueOf(pIndex));
			}
		}
		return style;
	}

	/**
	 * Creates a styled paragraph instance that contains the information for
	 * the given internal paragraph.
	 * 
	 * @param part
	 *            document part the paragraph belongs to
	 * @param pIndex
	 *            paragraph index
	 * @param paragraph
	 *            paragraph to convert
	 * @param offset
	 *            offset from which to begin conversion
	 * @param filterCharacterRuns
	 *            should the styles be filtered, too?
	 * @return filled styled paragraph instance
	 */
	private StyledTextPageContentProvider.StyledParagraph convertToStyledParagraph(
			DocumentPart part, int pIndex, Paragraph paragraph, int offset,
			boolean filterCharacterRuns) {
		StyledTextPageContentProvider.StyledParagraph res = new StyledTextPageContentProvider.StyledParagraph();

		// ////////////////////////////////////////////////////////////
		// Copy text
		// ////////////////////////////////////////////////////////////

		int start = offset - paragraph.getDocumentOffset();
		int end = paragraph.getTextLength();
		// Every paragraph except the last ends with a linebreak, which is left out of the text.
		// The last paragraph keeps its full length.
		if (pIndex + 1 < part.countParagraphs()) {
			// Make sure that the paragraph's terminating
			// linebreak is NOT included in the returned text
			--end;
		}
		res.lineText = paragraph.getText(start, end - start);

		// ////////////////////////////////////////////////////////////
		// Get lengths converter
		// ////////////////////////////////////////////////////////////
		LengthConverter converter = new LengthConverter(paragraph);

		// ////////////////////////////////////////////////////////////
		// Copy paragraph styles
		// ////////////////////////////////////////////////////////////

		ParagraphStyle style = paragraph.getParagraphStyle();
		if (filterCharacterRuns) {
			style = filterStyle(style, pIndex);
		}

		res.justify = false;
		// SWT has no justified alignment of its own. Justified text is left-aligned with the
		// justify flag set.
		switch (style.getAlignment()) {
		case LEFT:
			res.alignment = SWT.LEFT;
			break;
		case RIGHT:
			res.alignment = SWT.RIGHT;
			break;
		case CENTERED:
			res.alignment = SWT.CENTER;
			break;
		case JUSTIFIED:
			res.alignment = SWT.LEFT;
			res.justify = true;
		}

		int firstLineIndent = converter.lengthToPixels(style
				.getFirstLineIndent(), Orientation.HORIZONTAL);
		res.wrapIndent = converter.lengthToPixels(style.getLeftIndent(),
				Orientation.HORIZONTAL);
		// SWT applies indent to the first line and wrapIndent to the following lines. At 96 DPI, a
		// left indent of 10 mm gives a wrapIndent of 37, and a first-line indent of -5 mm gives
		// -18 after truncation, so indent is 19.
		res.indent = res.wrapIndent + firstLineIndent;
		res.rightIndent = converter.lengthToPixels(style.getRightIndent(),
				Orientation.HORIZONTAL);

		res.lineSpacing = converter.lengthToPixels(style.getLineSpacing(),
				Orientation.VERTICAL);
		res.paragraphSpacingTop = converter.lengthToPixels(style
				.getParagraphSpacingTop(), Orientation.VERTICAL);
		res.paragraphSpacingBottom = converter.lengthToPixels(style
				.getParagraphSpacingBottom(), Orientation.VERTICAL);

		if (style.getBullet() != null) {
			// A bullet takes the first-line indent. The first line starts at 0, and the bullet
			// glyph, whose width is wrapIndent, pushes the text to the same position as the
			// wrapped lines.
			res.indent = 0;
			res.bullet = convertToBullet(style.getBullet(), converter,
					res.wrapIndent);
			res.bulletIndex = getBulletIndex(part, pIndex);
		} else {
			res.bullet = null;
			res.bulletIndex = 0;
		}

		res.styles = convertToStyleRanges(pIndex, paragraph, offset,
				filterCharacterRuns);

		if (style.countTabStops() > 0) {
			// SWT expects tab stops in ascending order. The TreeSet sorts them and drops positions
			// that round to the same pixel. At 96 DPI, 12.5 mm and 12.6 mm both become 47 and give
			// a single stop.
			SortedSet<Integer> sortedTabs = new TreeSet<Integer>();
			int tabCount = style.countTabStops();
			for (int i = 0; i < tabCount; ++i) {
				sortedTabs.add(converter.lengthToPixels(
						style.tabStopAt(i).getPosition(),
						Orientation.HORIZONTAL));
			}
			res.tabStops = new int[sortedTabs.size()];
			int j = 0;
			for (Integer tab : sortedTabs) {
				res.tabStops[j++] = tab;
			}
		} else {
			res.tabStops = null;
		}

		// An offset at or past the end of the part's text, such as an empty last paragraph, has no
		// character style to read. The adapter's own character style supplies the line font then.
		if (offset >= 0 && offset < part.getTextLength()) {
			res.lineFont = convertToSWTFont(
					part.getCharacterStyle(offset).getFont()).getFont();
		} else {
			res.lineFont = convertToSWTFont(
					fCharacterStyle.getFont()).getFont();
		}

		return res;
	}

	/**
	 * Creates an array of {@code StyleRange} instances for the given text
	 * portion.
	 * 
	 * @param pIndex
	 *            paragraph index
	 * @param paragraph
	 *            paragraph
	 * @param offset
	 *            offset of first range
	 * @param filterCharacterRuns
	 *            should the character runs be filtered, too?
	 * @return array of filled {@code StyleRange} instances
	 */
	private StyleRange[] convertToStyleRanges(int pIndex,
			Paragraph paragraph, int offset, boolean filterCharacterRuns) {
		CharacterStyleRunList styles = paragraph.getCharacterStylesNoCopy();
		if (filterCharacterRuns) {
			styles = filterStyles(styles, pIndex);
		}

		int begin = 0;
		int end = styles.countRuns();
		TextObjectList objList = paragraph.getTextObjectsNoCopy();
		// Without text objects, each run maps to exactly one style range, so the array size is
		// known in advance.
		if (objList.countObjects() == 0) {
			// Simple case, object map empty
			StyleRange[] res = new StyleRange[end - begin];
			for (int i = begin; i < end; ++i) {
				CharacterStyleRun run = styles.runAt(i);
				res[i - begin] = convertToStyleRange(run, offset);
				offset += run.getLength();
			}
			return res;
		} else {
			// Complex case, object map not empty
			int pOffset = paragraph.getDocumentOffset();
			List<StyleRange> resList = new ArrayList<StyleRange>();
			for (int i = begin; i < end; ++i) {
				CharacterStyleRun run = styles.runAt(i);
				int runLen = run.getLength();
				StyleRange sr = convertToStyleRange(run, offset);
				// The object list is indexed relative to the paragraph, while offset is an
				// absolute document offset. The sublist therefore starts at offset minus the
				// paragraph's document offset.
				TextObjectList splitObjList = objList.subListNoCopy(offset
						- pOffset, runLen, true);
				if (splitObjList.countObjects() == 0) {
					// Easy case, no objects in the range
					resList.add(sr);
				} else {
					// Complex case, split range as necessary
					splitStyleRange(sr, splitObjList, resList);
				}
				offset += runLen;
			}
			return resList.toArray(new StyleRange[resList.size()]);
		}
	}

	/**
	 * Filters the given character style run list and returns the filtered
	 * version or the same object as passed in.
	 * 
	 * @param styleRunList  character style run list to filter
	 * @param pIndex    index of the paragraph that the run list belongs to
	 * 
	 * @return  style run list to use
	 */
	private CharacterStyleRunList filterStyles(CharacterStyleRunList styleRunList,
			int pIndex) {
		if (fCharacterStyleFilter != null) {
			CharacterStyleRunList newStyleRunList = fCharacterStyleFilter
					.filterCharacterStyles(new CharacterStyleFilter.Info(
							fDocument, pIndex, styleRunList));
			CharacterStyleRunList oldNewStyleRunList = fFilteredCharacterStyles
					.get(pIndex);

			// Compares by identity. A filter that returns the very list it was given means "no
			// change", and any filtered runs stored earlier for this paragraph index are released.
			if (newStyleRunList != styleRunList) {
				// Register new filtered style
				registerResources(newStyleRunList);
				unregisterResources(oldNewStyleRunList);
				fFilteredCharacterStyles.put(Integer.valueOf(pIndex),
						newStyleRunList);
				styleRunList = newStyleRunList;
			} else if (oldNewStyleRunList != null) {
				// Remove no longer required filtered style
				// information for paragraph, if any
				unregisterResources(oldNewStyleRunList);
				fFilteredCharacterStyles.remove(Integer.valueOf(pIndex));
			}
		}
		return styleRunList;
	}

	/**
	 * Creates and fills a new {@code StyleRange} instance from the given
	 * document character style run and offset.
	 * 
	 * @param run
	 *            run to query
	 * @param offset
	 *            offset of the new style range inside the full
	 *            {@code StyledText} document
	 * @return filled {@code StyleRange} instance
	 */
	private StyleRange convertToStyleRange(CharacterStyleRun run, int offset) {
		StyleRange res = new StyleRange();
		res.start = offset;
		res.length = run.getLength();
		CharacterStyle style = run.getStyle();
		Font canonicalFont = style.getFont();
		res.fontStyle = convertToSWTFontStyle(canonicalFont);
		res.background = convertToSWTColor(style.getBackgroundColor());
		res.foreground = convertToSWTColor(style.getForegroundColor());
		res.borderColor = null;
		res.borderStyle = SWT.NONE;
		UnderlineStyle underlineStyle = style.getUnderlined();
		if (underlineStyle != null) {
			res.underline = true;
			res.underlineColor = convertToSWTColor(underlineStyle.getColor());
			switch (underlineStyle.getStyle()) {
			case SINGLE:
				res.underlineStyle = SWT.UNDERLINE_SINGLE;
				break;

			case DOUBLE:
				res.underlineStyle = SWT.UNDERLINE_DOUBLE;
				break;

			case ERROR:
				res.underlineStyle = SWT.UNDERLINE_ERROR;
				break;

			case SQUIGGLE:
				res.underlineStyle = SWT.UNDERLINE_SQUIGGLE;
				break;

			default:
				res.underlineStyle = SWT.UNDERLINE_SINGLE;
				break;
			}
		} else {
			res.underline = false;
			res.underlineColor = null;
			res.underlineStyle = SWT.UNDERLINE_SINGLE;
		}
		StrikeThroughStyle strikeThroughStyle = style.getStrikeThrough();
		if (strikeThroughStyle != null) {
			res.strikeout = true;
			res.strikeoutColor = convertToSWTColor(strikeThroughStyle
					.getColor());
		} else {
			res.strikeout = false;
			res.strikeoutColor = null;
		}
		SwtFontWithBaseline swtFont = convertToSWTFont(canonicalFont);
		res.font = swtFont.getFont();
		res.rise = swtFont.getBaseline();
		res.metrics = null;
		res.data = null;
		return res;
	}

	/**
	 * Returns the managed SWT color resource object that corresponds to the
	 * given color object.
	 * 
	 * @param color
	 *            color object to map
	 * @return allocated SWT color
	 */
	private Color convertToSWTColor(com.obrivik.textengine.Color color) {
		// Uses a count of 0. This lookup takes no part in the balance between registerResources
		// and unregisterResources, so the color must already be registered to stay alive.
		return fColors.getResource(color, 0);
	}

	/**
	 * Returns the managed SWT font resource object that corresponds to the
	 * given canonical font object, together with the baseline shift used to
	 * emulate the script levels SUPERSCRIPT, SUBSCRIPT, etc.
	 * 
	 * @param canonicalFont
	 *            canonical font object
	 * @return allocated SWT font
	 */
	private SwtFontWithBaseline convertToSWTFont(Font canonicalFont) {
		// Uses a count of 0, like convertToSWTColor, so drawing never changes the registration
		// counts.
		return fFonts.getResource(canonicalFont, 0);
	}

	/**
	 * Returns the SWT font style constants that represent the given font style.
	 * 
	 * @param font
	 *            canonical font object for which the style should be determined
	 * @return SWT font style constant
	 */
	private static int convertToSWTFontStyle(Font font) {
		int res = SWT.NORMAL;
		// SWT style bits combine with OR. A bold italic font gives BOLD | ITALIC.
		if (font.isBold()) {
			res |= SWT.BOLD;
		}

		if (font.isItalic()) {
			res |= SWT.ITALIC;
		}

		return res;
	}

	/**
	 * Returns a fully initialized SWT {@code Bullet} object for the given list
	 * bullet and length converter.
	 * 
	 * @param bullet
	 *            list bullet
	 * @param converter
	 *            length converter
	 * @param wrapIndent
	 *            wrap indent for the paragraph
	 * @return the fully initialized {@code Bullet} object or {@code null} for
	 *         bullet style NONE
	 */
	private Bullet convertToBullet(com.obrivik.text.style.Bullet bullet,
			LengthConverter converter, int wrapIndent) {
		StyleRange styleRange = new StyleRange();
		// SWT rejects negative glyph metrics. A negative left indent therefore gives a bullet of
		// zero width instead.
		if (wrapIndent < 0) {
			wrapIndent = 0;
		}
		styleRange.metrics = new GlyphMetrics(0, 0, wrapIndent);

		int type = 0;
		switch (bullet.getStyle()) {
		case NONE:
			return null;

		case DOT:
			type = ST.BULLET_DOT;
			break;

		case TEXT:
			type = ST.BULLET_TEXT;
			break;

		case NUMBER:
			type = ST.BULLET_NUMBER;
			break;

		case LOWER_CASE_LETTER:
			type = ST.BULLET_LETTER_LOWER;
			break;

		case UPPER_CASE_LETTER:
			type = ST.BULLET_LETTER_UPPER;
			break;

		case CUSTOM:
			type = ST.BULLET_CUSTOM;
			styleRange.data = bullet.getCustomObject();
		}

		// Any text after the bullet adds the BULLET_TEXT flag to the bullet type, so SWT draws
		// that text after the number or glyph.
		if (bullet.getTextAfter() != null) {
			type |= ST.BULLET_TEXT;
		}

		Bullet res = new Bullet(type, styleRange);
		res.text = (bullet.getTextAfter() != null) ? bullet.getTextAfter() : "";
		return res;
	}

	/**
	 * Returns the index of the paragraph's bullet within its list, counted
	 * backwards over preceding paragraphs of the same list level.
	 * 
	 * @param part
	 *            document part to be styled
	 * @param pIndex
	 *            paragraph index for which the bullet order should be returned
	 * @return bullet index or -1 if the paragraph has no bullet
	 */
	private int getBulletIndex(DocumentPart part, int pIndex) {
		ParagraphStyle myStyle = part.paragraphAt(pIndex).getParagraphStyle();
		com.obrivik.text.style.Bullet myBullet = myStyle.getBullet();
		if (myBullet == null) {
			return -1;
		}
		Length myIndent = myStyle.getLeftIndent();

		com.obrivik.text.style.Bullet.Style myListStyle = myBullet.getStyle();
		// Walks backwards and counts the paragraphs on the same level, starting with this one, so
		// indices start at 0. Three consecutive numbered paragraphs with equal left indent get 0,
		// 1 and 2. Deeper-indented paragraphs and same-level paragraphs with bullet style NONE are
		// passed over without ending the list.
		int index = -1;
		do {
			ParagraphStyle style = part.paragraphAt(pIndex)
					.getParagraphStyle();

			com.obrivik.text.style.Bullet bullet = style.getBullet();
			Length indent = style.getLeftIndent();
			if (bullet == null || !myIndent.isCompatibleWith(indent)) {
				// The list ends at a paragraph without bullet or with an
				// incompatible indent
				return index;
			}

			// A smaller indent belongs to an outer list level: stop
			int indentComp = indent.compareTo(myIndent);
			if (indentComp < 0) {
				return index;
			}

			// Check if this paragraph is on the same list level
			if (indentComp == 0
					&& bullet.getStyle() != com.obrivik.text.style.Bullet.Style.NONE) {
				if (bullet.getStyle() != myListStyle) {
					return index;
				}
				// A paragraph that resets numbering is counted before the walk stops, so that
				// paragraph itself gets index 0.
				++index;
				if (bullet.doesResetNumbering()) {
					return index;
				}
			}
			--pIndex;
		} while (pIndex >= 0);

		return index;
	}

	private static boolean paragraphStylesContainBullet(
			ParagraphStyleRunList runs) {
		for (ParagraphStyleRun run : runs) {
			if (run.getStyle().getBullet() != null) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Splits the style range at the text objects it contains: the text between
	 * objects keeps the original style, and each object gets its own range of
	 * length 1 whose metrics and data describe the object (toolkit object,
	 * text field, footnote or image).
	 * 
	 * @param styleRange
	 *            style range to split
	 * @param objList
	 *            text object list to process
	 * @param resultList
	 *            upon return, contains the individual style ranges, including
	 *            the original
	 */
	private void splitStyleRange(StyleRange styleRange,
			TextObjectList objList, Collection<StyleRange> resultList) {
		// The offsets in objList are relative to the start of styleRange. Each object takes
		// exactly one character. For example, a range at 100 with length 6 and one object at
		// offset 2 becomes [100, 2], an object range [102, 1] and the remainder [103, 3].
		int offset = 0;
		int numberObjects = objList.countObjects();
		for (int i = 0; i < numberObjects; ++i) {
			int newOffset = objList.offsetAt(i);
			TextObject obj = objList.objectAt(i);
			if (newOffset > offset) {
				// Add range from last object to here
				StyleRange srCopy = (StyleRange) styleRange.clone();
				srCopy.start += offset;
				srCopy.length = newOffset - offset;
				resultList.add(srCopy);
			}
			// Works on clones because the original styleRange is changed and reused for the
			// trailing remainder below.
			StyleRange objStyleRange = (StyleRange) styleRange.clone();
			objStyleRange.start = styleRange.start + newOffset;
			objStyleRange.length = 1;
			if (obj instanceof ToolKitTextObject) {
				ToolKitTextObject tkObj = ((ToolKitTextObject) obj);
				objStyleRange.metrics = new GlyphMetrics(tkObj.getAscent(0),
						tkObj.getDescent(0), tkObj.getWidth());
				objStyleRange.data = tkObj.getToolKitObject();
			} else if (obj instanceof com.obrivik.text.document.TextField) {
				com.obrivik.text.document.TextField field = ((com.obrivik.text.document.TextField) obj);
				switch (field.getType()) {
				case PAGE_NUMBER:
					objStyleRange.data = StyledTextPageContentProvider.TextField.PAGE_NUMBER;
					break;

				case DATE:
					objStyleRange.data = StyledTextPageContentProvider.TextField.DATE;
					break;
				}
			} else if (obj instanceof com.obrivik.text.document.Footnote) {
				com.obrivik.text.document.Footnote footnote = ((com.obrivik.text.document.Footnote) obj);
				StyledTextPageContentProvider.Footnote footnoteSWTStyle = new StyledTextPageContentProvider.Footnote();
				footnoteSWTStyle.text = convertToBorderContribution(footnote.getDocument());
				objStyleRange.data = footnoteSWTStyle;
			} else if (obj instanceof ImageObject) {
				final ImageObject image = (ImageObject) obj;
				final String url;
				if (image instanceof ReferencedImageObject) {
					url = ((ReferencedImageObject) image).getURL().toString();
				} else {
					url = null;
				}
				Margins margins = image.getMargins();
				LengthConverter converter = new LengthConverter();
				StyledTextPageContentProvider.Image swtImage = new StyledTextPageContentProvider.Image(
						converter.lengthToPixels(image.getWidth(),
								Orientation.HORIZONTAL),
						converter.lengthToPixels(image.getHeight(),
								Orientation.VERTICAL),
						converter.lengthToPixels(margins.getLeftMargin(),
								Orientation.HORIZONTAL),
						converter.lengthToPixels(margins.getRightMargin(),
								Orientation.HORIZONTAL),
						converter.lengthToPixels(margins.getTopMargin(),
								Orientation.VERTICAL), converter
								.lengthToPixels(margins.getBottomMargin(),
										Orientation.VERTICAL),
						url,
						new StyledTextPageContentProvider.ImageLoader() {

							@Override
							public String getImageID() {
								return image.getImageID();
							}
							
							@Override
							public ImageData loadImage() {
								return image.getImageData();
							}
						});
				objStyleRange.data = swtImage;
			}
			resultList.add(objStyleRange);
			offset = newOffset + 1;
		}

		// The original instance becomes the trailing piece. It is added only when text is left
		// after the last object, so a run that ends with an object adds nothing here.
		if (offset < styleRange.length) {
			styleRange.start += offset;
			styleRange.length -= offset;
			resultList.add(styleRange);
		}
	}

	// ////////////////////////////////////////////////////////////
	// Inner Types
	// ////////////////////////////////////////////////////////////

	/**
	 * Manages SWT color objects.
	 * 
	 * @see #fDevice
	 */
	private class ColorManager extends
			ResourceManager<com.obrivik.textengine.Color, Color> {

		/**
		 * Allocates resources for the given color object.
		 * 
		 * @param canonicalColor
		 *            color object for which to allocate resources
		 * @return new SWT color object
		 */
		@Override
		protected Color allocateResource(
				com.obrivik.textengine.Color canonicalColor) {
			return new Color(fDevice, canonicalColor.getRed(), canonicalColor
					.getGreen(), canonicalColor.getBlue());
		}

		/**
		 * Releases resources associated with the given color object.
		 * 
		 * @param color
		 *            SWT color object for which to free resources
		 */
		@Override
		protected void freeResource(Color color) {
			color.dispose();
		}
	}

	/**
	 * Manages SWT font objects.
	 * 
	 * @see #fDevice
	 */
	private class FontManager extends
			ResourceManager<Font, SwtFontWithBaseline> {

		/**
		 * Allocates resources for the given font object.
		 * 
		 * @param canonicalFont
		 *            font object for which to allocate resources
		 * @return new SWT font object
		 */
		@Override
		protected SwtFontWithBaseline allocateResource(Font canonicalFont) {
			float fontSize = canonicalFont.getSize();
			// Script text is drawn at 60 percent of the size. A 12 pt superscript becomes 7.2 and
			// then rounds to 7, because the SWT font height is an integer.
			if (canonicalFont.getScriptLevel() != ScriptLevel.NORMAL) {
				// Scripts use a reduced font size
				fontSize *= 0.6f;
			}

			// Round font size to integer
			fontSize = Math.round(fontSize);

			org.eclipse.swt.graphics.Font swtFont = new org.eclipse.swt.graphics.Font(
					fDevice, canonicalFont.getName(), (int) fontSize,
					convertToSWTFontStyle(canonicalFont));
			int baseline = 0;
			if (canonicalFont.getScriptLevel() != ScriptLevel.NORMAL) {
				// Scripts: shift the baseline relative to the ascent,
				// measured with a temporary TextLayout
				TextLayout layout = new TextLayout(fDevice);
				layout.setFont(swtFont);
				layout.setText(" "); //$NON-NLS-1$
				FontMetrics metrics = layout.getLineMetrics(0);
				int ascent = metrics.getAscent();
				// The layout holds platform resources. It is only needed for the ascent and is
				// disposed at once.
				layout.dispose();

				// SWT rise is positive upwards. With an ascent of 9, a superscript rises 9, a low
				// superscript rises 6, and a subscript moves 5 down, since 4.5 rounds to 5.
				switch (canonicalFont.getScriptLevel()) {
				case SUPERSCRIPT:
					baseline = ascent;
					break;

				case LOW_SUPERSCRIPT:
					baseline = Math.round(ascent * 0.67f);
					break;

				case SUBSCRIPT:
					// Shift downwards by half the ascent
					baseline = -Math.round(ascent * 0.5f);
					break;

				case HIGH_SUBSCRIPT:
					// No baseline shift
					baseline = 0;
					break;
				}
			}
			return new SwtFontWithBaseline(swtFont, baseline);
		}

		/**
		 * Releases resources associated with the given font object.
		 * 
		 * @param font
		 *            SWT font object for which to free resources
		 */
		@Override
		protected void freeResource(SwtFontWithBaseline font) {
			// Only the font holds a platform resource. The baseline is a plain number.
			font.getFont().dispose();
		}
	}

	/**
	 * Small wrapper class to contain the SWT font object and its associated
	 * baseline shift.
	 */
	private static class SwtFontWithBaseline {

		/** SWT font object */
		private org.eclipse.swt.graphics.Font fFont;

		/** Baseline shift for the font */
		private int fBaseline;

		/**
		 * Constructor that takes a font object and a baseline shift.
		 * 
		 * @param font
		 *            SWT font object
		 * @param baseline
		 *            baseline shift for the font
		 * 
		 * @see #fFont
		 * @see #fBaseline
		 */
		public SwtFontWithBaseline(org.eclipse.swt.graphics.Font font, int baseline) {
			fFont = font;
			fBaseline = baseline;
		}

		/** Returns the SWT font object */
		public org.eclipse.swt.graphics.Font getFont() {
			return fFont;
		}

		/** Returns the baseline shift */
		public int getBaseline() {
			return fBaseline;
		}
	}

	/**
	 * Used to convert lengths of a certain paragraph to pixels.
	 */
	private class LengthConverter {

		/** Maximum font size in points for the current paragraph */
		private float fFontSize;

		public LengthConverter() {
			// Without a paragraph there is no font to measure, so relative lengths such as page
			// margins and image sizes use 12 pt.
			fFontSize = 12.0f;
		}

		public LengthConverter(Paragraph paragraph) {
			// Relative lengths scale with the largest font in the paragraph. A paragraph without
			// runs gives 0, and relative lengths then become 0 pixels.
			float fontSize = 0.0f;
			for (CharacterStyleRun run : paragraph.getCharacterStylesNoCopy()) {
				float runFontSize = run.getStyle().getFont().getSize();
				if (runFontSize > fontSize) {
					fontSize = runFontSize;
				}
			}
			fFontSize = fontSize;
		}

		/**
		 * Returns the length converted into pixels.
		 * 
		 * @param length
		 *            length to convert
		 * @param orientation
		 *            orientation
		 * @return equivalent length in pixels
		 */
		private int lengthToPixels(Length length, Orientation orientation) {
			switch (length.getUnit().getBaseUnit()) {
			case PIXEL:
				return (int) length.getValue();

			case FONT_SIZE_RELATIVE:
				// Treats the point size as pixels. A factor of 1.5 with a largest font of 12 pt
				// gives 18 pixels.
				return (int) (fFontSize * length.getValue());

			case MM:
				// The value is first converted to millimetres, then multiplied by the device
				// factor and truncated toward zero. At 96 DPI, 10 mm becomes 37 pixels.
				float mm = length.getValue()
						* length.getUnit()
								.getConversionFactor(Length.Unit.MM);
				switch (orientation) {
				case HORIZONTAL:
					return (int) (mm * fHorizontalDotsPerMM);

				case VERTICAL:
					return (int) (mm * fVerticalDotsPerMM);
				}
				// Should not be reached
				return 0;

			default:
				throw new UnsupportedOperationException(
						"Unsupported Length unit: " //$NON-NLS-1$
								+ length.getUnit());
			}
		}
	}

	/**
	 * Implements the {@link StyledTextPageContentProvider} interface to
	 * provide information about the pages of a document.
	 */
	private class PageContentProvider implements StyledTextPageContentProvider {

		/** Page model that provides information about the page setup */
		private PageModel fPageModel;

		/** Converts lengths taken from {@link #fPageModel} to pixels */
		private LengthConverter fLengthConverter;

		/**
		 * Constructs a new page content provider set up with the given page
		 * model.
		 * 
		 * @param pageModel
		 *            page model to use, must not be {@code null}
		 */
		public PageContentProvider(PageModel pageModel) {
			fPageModel = pageModel;
			fLengthConverter = new LengthConverter();
			// dispose walks the same subsets and removes exactly the documents added here. Both
			// loops have to change together.
			for (PageSubSet subSet : PageSubSet.values()) {
				registerPageHeader(fPageModel.getPageHeader(subSet));
				registerPageFooter(fPageModel.getPageFooter(subSet));
			}
		}

		/**
		 * Cleans up resources allocated by this page content provider.
		 */
		public void dispose() {
			for (PageSubSet subSet : PageSubSet.values()) {
				unregisterPageHeader(fPageModel.getPageHeader(subSet));
				unregisterPageFooter(fPageModel.getPageFooter(subSet));
			}
		}

		public PageModel getPageModel() {
			return fPageModel;
		}

		// ////////////////////////////////////////////////////////////
		// Methods From StyledTextPageContentProvider
		// ////////////////////////////////////////////////////////////

		/**
		 * @see PageModel#getPageWidth()
		 */
		@Override
		public int getPageWidth() {
			return fLengthConverter.lengthToPixels(fPageModel.getPageWidth(),
					Orientation.HORIZONTAL);
		}

		/**
		 * @see PageModel#getPageHeight()
		 */
		@Override
		public int getPageHeight() {
			return fLengthConverter.lengthToPixels(fPageModel.getPageHeight(),
					Orientation.VERTICAL);
		}

		/**
		 * @see PageModel#getFirstPageNumber()
		 */
		@Override
		public int getFirstPageNumber() {
			return fPageModel.getFirstPageNumber();
		}

		@Override
		public PageInfo getPageInfo(int pageIndex) {
			PageInfo pageInfo = new PageInfo();

			// Set margins
			Margins margins = fPageModel.getPageMargins(pageIndex);
			pageInfo.leftMargin = fLengthConverter.lengthToPixels(margins
					.getLeftMargin(), Orientation.HORIZONTAL);
			pageInfo.topMargin = fLengthConverter.lengthToPixels(margins
					.getTopMargin(), Orientation.VERTICAL);
			pageInfo.rightMargin = fLengthConverter.lengthToPixels(margins
					.getRightMargin(), Orientation.HORIZONTAL);
			pageInfo.bottomMargin = fLengthConverter.lengthToPixels(margins
					.getBottomMargin(), Orientation.VERTICAL);

			// Set header and footer information
			PageHeader header = fPageModel.getPageHeader(pageIndex);
			// Headers and footers are optional per page. Missing ones leave the spacing and lines
			// in PageInfo at their defaults.
			if (header != null) {
				pageInfo.headerBodySpacing = fLengthConverter.lengthToPixels(
						header.getSpacing(), Orientation.VERTICAL);
				pageInfo.headerLines = convertToBorderContribution(header
						.getText());
			}
			PageFooter footer = fPageModel.getPageFooter(pageIndex);
			if (footer != null) {
				pageInfo.footerTopLines = convertToBorderContribution(footer
						.getTopText());
				pageInfo.footerBottomLines = convertToBorderContribution(footer
						.getBottomText());
				pageInfo.bodyFooterSpacing = fLengthConverter
						.lengthToPixels(footer.getSpacing(),
								Orientation.VERTICAL);
			}

			return pageInfo;
		}

		@Override
		public ParagraphInfo getParagraphInfo(int pIndex) {
			// The filtered style is used here too, so page breaks follow the same paragraph styles
			// as the screen display.
			ParagraphStyle pStyle = filterStyle(fDocument.paragraphAt(pIndex)
					.getParagraphStyle(), pIndex);
			ParagraphInfo pInfo = new ParagraphInfo();
			pInfo.forcePageBreakBefore = convertPageType(pStyle
					.getForcePageBreakBefore());
			pInfo.forcePageBreakAfter = convertPageType(pStyle
					.getForcePageBreakAfter());
			pInfo.minLinesBeforePageBreak = pStyle.getMinLinesBeforePageBreak();
			pInfo.minLinesAfterPageBreak = pStyle.getMinLinesAfterPageBreak();
			pInfo.noPageBreakBeforeParagraph = pStyle
					.getNoPageBreakBeforeParagraph();
			pInfo.noPageBreakBeforeNextParagraph = pStyle
					.getNoPageBreakBeforeNextParagraph();
			return pInfo;
		}

		/**
		 * Any page type not listed maps to NONE.
		 */
		private PageType convertPageType(com.obrivik.text.style.PageType pageType) {
			switch (pageType) {
			case EVEN:
				return PageType.EVEN;

			case ODD:
				return PageType.ODD;

			case FIRST:
				return PageType.FIRST;

			case NOT_FIRST:
				return PageType.NOT_FIRST;

			case ANY:
				return PageType.ANY;

			default:
				return PageType.NONE;
			}
		}

		/**
		 * Registers styles contained in the given page header contribution. 
		 * If the header contribution is {@code null}, nothing is done.
		 *  
		 * @param header	page header contribution to register
		 */
		private void registerPageHeader(PageHeader header) {
			if (header == null) {
				return; // nothing to register
			}
			
			Document headerDoc = header.getText();
			if (headerDoc != null) {
				fStyleTracker.addDocument(headerDoc);
			}
		}
		
		/**
		 * Registers styles contained in the given page footer contribution. 
		 * If the footer contribution is {@code null}, nothing is done.
		 *  
		 * @param footer	page footer contribution to register
		 */
		private void registerPageFooter(PageFooter footer) {
			if (footer == null) {
				return; // nothing to register
			}
			
			Document footerTopDoc = footer.getTopText();
			if (footerTopDoc != null) {
				fStyleTracker.addDocument(footerTopDoc);
			}
			
			Document footerBottomDoc = footer.getBottomText();
			if (footerBottomDoc != null) {
				fStyleTracker.addDocument(footerBottomDoc);
			}
		}
		
		/**
		 * Unregisters styles contained in the given page header contribution. 
		 * If the header contribution is {@code null}, nothing is done.
		 *  
		 * @param header	page header contribution to unregister
		 */
		private void unregisterPageHeader(PageHeader header) {
			if (header == null) {
				return; // nothing to unregister
			}
			
			Document headerDoc = header.getText();
			if (headerDoc != null) {
				fStyleTracker.removeDocument(headerDoc);
			}
		}
		
		/**
		 * Unregisters styles contained in the given page footer contribution. 
		 * If the footer contribution is {@code null}, nothing is done.
		 *  
		 * @param footer	page footer contribution to unregister
		 */
		private void unregisterPageFooter(PageFooter footer) {
			if (footer == null) {
				return; // nothing to unregister
			}
			
			Document footerTopDoc = footer.getTopText();
			if (footerTopDoc != null) {
				fStyleTracker.removeDocument(footerTopDoc);
			}
			
			Document footerBottomDoc = footer.getBottomText();
			if (footerBottomDoc != null) {
				fStyleTracker.removeDocument(footerBottomDoc);
			}
		}
	}
}
