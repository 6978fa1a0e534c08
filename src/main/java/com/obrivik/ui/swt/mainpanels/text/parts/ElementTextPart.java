package com.obrivik.ui.swt.mainpanels.text.parts;

import com.obrivik.model.PropertyIDs;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.property.TextProperty;
import com.obrivik.text.document.Document;
import com.obrivik.text.document.DocumentFactory;
import com.obrivik.text.document.DocumentListener;
import com.obrivik.text.document.DocumentPart;
import com.obrivik.text.document.TextChangeEvent;
import com.obrivik.text.document.TextUndoProgressEvent;
import com.obrivik.text.document.TextUndoProgressListener;
import com.obrivik.text.style.CharacterStyle;
import com.obrivik.text.style.ParagraphStyle;
import com.obrivik.ui.swt.mainpanels.text.generators.TextGenerator;

import org.apache.log4j.Logger;

/**
 * Base implementation for text representations of script elements.
 * Subclasses must construct a header (see
 * {@link #buildHeader(StringBuilder, Document)}) which is inserted before the
 * text.
 */
public abstract class ElementTextPart {
    
    /**
     * Describes one section of a document shown by a part: offset and length are local to the
     * document, compoundOffset is where the section starts in the compound document.
     */
    public static class TextPartInfo {
        public final Document document;
        public final int offset, length;
        public final int compoundOffset;
        public final int propertyID;
        public final boolean compoundEditRequired;
        public final CharacterStyle defaultCharacterStyle;

        TextPartInfo(Document document, int offset, int length,
                int compoundOffset, int propertyID, boolean compoundEditRequired,
                CharacterStyle defaultCharacterStyle) {
            this.document = document;
            this.offset = offset;
            this.length = length;
            this.compoundOffset = compoundOffset;
            this.propertyID = propertyID;
            this.compoundEditRequired = compoundEditRequired;
            this.defaultCharacterStyle = defaultCharacterStyle;
        }
        
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            // The end offset is printed only for a non-empty section.
            sb.append("TextPartInfo: document: ").append(document).append(", ").append(offset);
            if (length > 0) {
                sb.append(" - ").append(offset + length);
            }
            sb.append(", in compound document: ").append(compoundOffset);
            if (length > 0) {
                sb.append(" - ").append(compoundOffset + length);
            }
            sb.append(", propertyID: ").append(PropertyIDs.getName(propertyID));
            return sb.toString();
        }
    }
    
    protected static final Logger sLogger = Logger.getLogger(ElementTextPart.class);

    /**
     * Starts the header of every part except the first so that each header begins a new paragraph.
     */
    protected static final String sPartSeparator = "\n"; 
    
    protected CompoundDocumentConnection fConnection;
    protected final DocumentFactory fDocumentFactory;

    public final ScriptElement fElement;
    private final int fTextPropertyID;
    protected final Document fText;
    /**
     * fPosition is the compound offset where the header starts; the text begins fHeaderLength
     * characters later.
     */
    protected int fPosition, fHeaderLength; 
    private boolean fHeaderInserted, fInserted;
    private boolean fIsFirst; // true if this is the first part
    
    private DocumentListener fDocumentListener;
    private TextUndoProgressListener fUndoProgressListener;

    protected ElementTextPart(DocumentFactory documentFactory, ScriptElement element) {
        this(documentFactory, element, PropertyIDs.TEXT);
    }
    
    protected ElementTextPart(final DocumentFactory documentFactory, final ScriptElement element, int textPropertyID) {
        fDocumentFactory = documentFactory;
        fElement = element;
        // Throws ClassCastException if the property is not a TextProperty. equals relies on the
        // identity of this document.
        fText = ((TextProperty)element.findProperty(textPropertyID)).getValue();
        fTextPropertyID = textPropertyID;
        fPosition = fHeaderLength = 0;
        fHeaderInserted = false;
        fInserted = false;
        
        fUndoProgressListener = new TextUndoProgressListener() {

            @Override
            public void textUndoStarted(TextUndoProgressEvent e) {
                fConnection.fireUndoProgressEventStarted(ElementTextPart.this, e);
            }

            @Override
            public void textUndoFinished(TextUndoProgressEvent e) {
                fConnection.fireUndoProgressEventFinished(ElementTextPart.this, e);
            }
        };
        // Only finished changes are forwarded; textChanging is ignored.
        fDocumentListener = new DocumentListener() {

            @Override
            public void textChanging(TextChangeEvent e) {
            }
            
            @Override
            public void textChanged(TextChangeEvent e) {
                // The text offset is read when the event arrives, so it reflects the current
                // header length.
                transferPartChangeToCompound(getTextOffset(), e);
            }
        };
    }

    /**
     * Two parts are equal when they are of the same class and show the same document instance.
     */
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        
        ElementTextPart ref = (ElementTextPart)o;
        return fText == ref.fText;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(fText);
    }
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(getClass().getSimpleName()).append('{').append(fElement).append(", ").
            append(PropertyIDs.getName(fTextPropertyID)).append('}');
        return sb.toString();
    }

    /**
     * Registers for modification notifications on the text property and
     * inserts this part into the compound document.
     */
    public final void connect(CompoundDocumentConnection connection, int partIndex, int compoundOffset) {
        // The offset and fConnection must be set before insert, since the header and the text are
        // inserted at fPosition through the connection.
        setOffset(compoundOffset);
        fText.addDocumentListener(fDocumentListener);
        fText.addUndoProgressListener(fUndoProgressListener);
        registerPropertyListener();
        fConnection = connection;
        insert(partIndex);
    }
    
    /**
     * Only detaches listeners and resets the flags; fPosition and fHeaderLength keep their values.
     */
    public final void disconnect() {
        fText.removeUndoProgressListener(fUndoProgressListener);
        fText.removeDocumentListener(fDocumentListener);
        unregisterPropertyListener();
        fConnection = null;
        fInserted = false;
        fHeaderInserted = false;
    }
    
    /**
     * Sets the offset of this part in the compound document.
     * Can be re-implemented by derived classes that need external information
     * to calculate the text offset.
     * 
     * @param offset The new offset.
     */
    public void setOffset(final int offset) {
        fPosition = offset;
    }
    
    /**
     * Adds a signed delta to the part's compound offset.
     */
    public final void offsetBy(final int offset) {
    	fPosition += offset;
    }
    
    /**
     * Returns the offset of this part its compound document.
     * For the start index of the actual text, see {@link #getTextOffset()};
     * 
     * @return The offset of this part in the text compound document.
     */
    public final int getOffset() {
        return fPosition;
    }
    
    /**
     * E.g. a part at 100 with a header of 12 characters has its text at 112.
     */
    public final int getTextOffset() {
        return fPosition + fHeaderLength;
    }
    
    /**
     * With the numbers above and a text of 30 characters, the text ends at 142.
     */
    public final int getTextEnd() {
    	return fPosition + fHeaderLength + fText.getTextLength();
    }
    
    public int getHeaderOffset() {
        return fPosition;
    }
    
    public final int getLength() {
        return fHeaderLength + fText.getTextLength();
    }
    
    public final int getHeaderLength() {
        return fHeaderLength;
    }

    public final int getTextLength() {
        return fText.getTextLength();
    }

    public final boolean containsDocumentOffset(int documentOffset) {
        // Both ends are inclusive: from the header start to the offset just past the text.
        return getOffset() <= documentOffset && documentOffset <= getTextEnd();
    }
    
    /**
     * Retrieves the {@link TextPartInfo} that describes the local section
     * of this part that corresponds to the global offset in the compound
     * document.
     * 
     * @param compoundOffset the global offset in the compound document.
     * 
     * @return a {@link TextPartInfo} object that describes the local section
     * of this part that corresponds to the global offset in the compound
     * document.
     */
    public TextPartInfo getTextPartForCompoundOffset(int compoundOffset) {
        // Maps a zero-length range; yields null when the offset lies outside the text.
        return createTextPartInfo(compoundOffset, 0, getText(), getTextOffset(), getTextLength(),
                getTextPropertyID(), false, getText().getDefaultCharacterStyle());
    }
    
    public TextPartInfo[] getTextPartsForCompoundRange(int compoundOffset, int compoundLength) {
        // Only the text, never the header, is mapped. Returns an empty array when the range does
        // not touch the text.
        TextPartInfo textPart = createTextPartInfo(compoundOffset, compoundLength, getText(), getTextOffset(), getTextLength(),
                getTextPropertyID(), false, getText().getDefaultCharacterStyle());
        if (textPart == null) {
            return new TextPartInfo[0];
        } else {
            return new TextPartInfo[] { textPart };
        }
    }
    
    public TextPartInfo[] getTextParts() {
        // The header part of this range is clipped away, since the mapping starts at the text
        // offset.
        return getTextPartsForCompoundRange(getOffset(), getLength());
    }
    
    protected final TextPartInfo createTextPartInfo(int compoundOffset, int compoundLength, Document document,
            int documentPartOffset, int documentPartLength, int propertyID, boolean compoundEditRequired, CharacterStyle defaultCharacterStyle) {
        if (compoundLength < 0) {
            throw new IndexOutOfBoundsException("negative length: " + compoundLength);
        }
        // check that the range overlaps the document part
        if (compoundOffset + compoundLength < documentPartOffset || 
                compoundOffset > documentPartOffset + documentPartLength) {
            return null;
        }

        // convert global compound document offsets to document part specific offsets:
        if (compoundOffset < documentPartOffset) {
            int shift = documentPartOffset - compoundOffset;
            compoundOffset += shift;
            compoundLength -= shift;
        }
        // Continuing: partOffset 0 and length 13. A range at 130 with length 20 gives partOffset
        // 18 and end 38, clipped to 30, so length 12.
        int partOffset = compoundOffset - documentPartOffset;
        int partLength = compoundOffset + compoundLength - documentPartOffset;
        if (partLength > documentPartLength) {
            partLength = documentPartLength;
        }
        partLength -= partOffset;

        // compoundOffset is the clipped start, so it matches partOffset within the document.
        return new TextPartInfo(
                document, partOffset, partLength,
                compoundOffset, propertyID, compoundEditRequired, defaultCharacterStyle);
    }
    
    public int validateCaretOffset(int offset) {
        // The caret may not rest inside the header; it is moved to the text start.
        if (offset < getTextOffset()) {
            return getTextOffset();
        }
        return offset;
    }
    
    /**
     * Transfers a text property change event from this part's text to the compound document.
     * 
     * @param partOffset the offset in the text of this part.
     * @param event the text change event.
     */
    protected final void transferPartChangeToCompound(int partOffset, TextChangeEvent event) {
        fConnection.transferPartChangeToCompound(this, partOffset, event);
    }
    
    /**
     * Gives derived implementations a chance to alter the text of inserted parts.
     * 
     * @param compound the compound document that receives the part.
     * @param original the original document part that will be inserted (and may be altered).
     * @return the altered version of the document part that will be inserted
     * into the compound document.
     */
    public DocumentPart filterInsertedPartForCompoundDocument(Document compound, DocumentPart original) {
        return original;
    }
    
    /**
     * Returns the paragraph style of the last paragraph of the text of this part. 
     */
    public ParagraphStyle getLastParagraphStyle() {
        // Expects the text to hold at least one paragraph.
        return fText.paragraphAt(fText.countParagraphs() - 1).getParagraphStyle();
    }
    
    public String getText(int offset, int length) {
        return fText.getText(offset, length);
    }
    
    public final DocumentPart getPart(int offset, int length) {
        return fText.getPart(offset, length);
    }

    public Document getText() {
        return fText;
    }

    public final int getTextPropertyID() {
        return fTextPropertyID;
    }

    /**
     * Creates the initial version of this part's text and inserts it into the
     * compound document.
     */
    private void insert(int partIndex) {
        // A zero header length makes rebuildHeader insert the header rather than replace an old
        // one.
        fHeaderLength = 0;
        fHeaderInserted = true;
        rebuildHeader(partIndex);
        fInserted = true;
        insertText(partIndex);
    }

    private void insertText(int parIndex) {
        final Document text = getText();

        // Inserted after the header, since getTextOffset already includes the newly built header
        // length.
        fConnection.insert(parIndex + 1, getTextOffset(), text);

        // transfer the paragraph style of the last paragraph:
        int textEnd = getTextEnd();
        // The compound paragraph at the text end takes the style of the text's last paragraph. A
        // negative index means no paragraph was found and nothing is set.
        int paragraphIndexAtTextEnd = fConnection.paragraphIndexForOffset(textEnd);
        if (paragraphIndexAtTextEnd >= 0) {
        	fConnection.setParagraphStyle(
        	        paragraphIndexAtTextEnd,
                    text.paragraphAt(text.countParagraphs() - 1).getParagraphStyle());
        }
        // Only fired when a paragraph follows this part's text.
        if (paragraphIndexAtTextEnd + 1 < fConnection.countParagraphs()) {
            fConnection.fireParagraphStyleFilterChangeEvent(paragraphIndexAtTextEnd + 1, 1);
        }
    }

    public final boolean isHeaderInserted() {
        return fHeaderInserted;
    }
    
    public final boolean isInserted() {
        return fInserted;
    }

    /**
     * Override to register for property change events of the element.
     */
    protected void registerPropertyListener() {
    }
    
    /**
     * Override to unregister from those events.
     */
    protected void unregisterPropertyListener() {
    }
    
    /**
     * Implementations of this method must append the header text to the given document.
     * The header is inserted before the text. Derived implementations should call
     * {@link #rebuildHeader(int)} whenever the header must be rebuilt in order to
     * properly insert the freshly built header into the compound text.
     */
    protected abstract void buildHeader(StringBuilder builder, Document document);
    
    public boolean supportsScriptParagraphStyles() {
    	return false;
    }
    
    public boolean supportsFormattingPopup() {
        return true;
    }

    public boolean supportsFontChanges() {
        return false;
    }
    
    protected CharacterStyle getHeadingStyle() {
        return fConnection.getHeadingStyle();
    }
    
	protected CharacterStyle getNumberingStyle() {
		return fConnection.getInlineNumberingStyle();
	}

	protected CharacterStyle getNumberingWhiteSpaceStyle() {
        return fConnection.getInlineNumberingWhiteSpaceStyle();
    }
	
    protected ParagraphStyle getHeaderParagraphStyle() {
        return fConnection.getHeaderParagraphStyle();
    }

    /**
     * Updates the header by calling {@link #buildHeader(StringBuilder, Document)}
     * and inserts it into the compound document.
     * 
     * Derived implementation should call this method whenever a property that influences the header
     * has changed.
     */
    public final void rebuildHeader(final int partIndex) {
        final Document document = fDocumentFactory.createDocument(getHeaderParagraphStyle(), getHeadingStyle());
        // The first part gets no separator, so its header starts the compound document directly.
        if (partIndex > 0) {
			// Inserts a line break character whose paragraph style is the
			// paragraph style at the end of the previous part so that the new
			// header starts in a new paragraph.
        	document.append(sPartSeparator, getHeadingStyle(), fConnection.getLastParagraphStyleForPart(partIndex - 1));
        }

        buildHeader(TextGenerator.getSharedStringBuilder(), document);
		setIsFirst(partIndex == 0);
        // The old length tells how much of the compound document the previous header occupies.
        int oldHeaderLength = fHeaderLength;
        fHeaderLength = document.getTextLength();
        // Without a connection only the header length is updated.
        if (fConnection == null) {
            return;
        }
        // An existing header is replaced in place; otherwise a non-empty header is inserted. When
        // both are empty, nothing changes.
        if (oldHeaderLength > 0) {
        	fConnection.replace(partIndex + 1, fPosition, oldHeaderLength,
					document);
        } else if (fHeaderLength > 0) {
            fConnection.insert(partIndex + 1, fPosition, document);
        }
    }

	protected final void setIsFirst(boolean b) {
		fIsFirst = b;
	}

	public final boolean isFirst() {
		return fIsFirst;
	}
}
