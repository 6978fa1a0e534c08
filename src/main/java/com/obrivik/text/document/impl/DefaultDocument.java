/*
 * Keeps a document as an ordered list of mutable paragraphs. Each paragraph stores its own
 * document offset, so character offsets map to paragraphs. Each public edit (insert, remove,
 * replace, style or tracked-change update) first checks its arguments and may take the
 * tracked-change path in replaceTracked. It then calls a package-visible NoUndo method, which
 * wraps one internal mutation between a textChanging and a textChanged notification. Finally it
 * hands an edit built by the edit factory to the undoable-edit listeners. After a structural
 * change, updateParagraphOffsets recomputes the offsets of the paragraphs that follow.
 */
package com.obrivik.text.document.impl;

import com.obrivik.text.changes.MutableTextChangeList;
import com.obrivik.text.changes.TextChange;
import com.obrivik.text.changes.TextChangeContext;
import com.obrivik.text.changes.TextChangeInfo;
import com.obrivik.text.changes.TextChangeList;
import com.obrivik.text.document.CharacterStyleRunList;
import com.obrivik.text.document.Document;
import com.obrivik.text.document.DocumentListener;
import com.obrivik.text.document.DocumentPart;
import com.obrivik.text.document.Paragraph;
import com.obrivik.text.document.ParagraphStyleRun;
import com.obrivik.text.document.ParagraphStyleRunList;
import com.obrivik.text.document.RemovedText;
import com.obrivik.text.document.TextChangeEvent;
import com.obrivik.text.document.TextObject;
import com.obrivik.text.document.TextObjectList;
import com.obrivik.text.document.TextUndoProgressEvent;
import com.obrivik.text.document.TextUndoProgressListener;
import com.obrivik.text.style.CharacterStyle;
import com.obrivik.text.style.PageType;
import com.obrivik.text.style.ParagraphStyle;
import com.obrivik.text.style.ParagraphStyleData;
import com.obrivik.undo.UndoableEdit;
import com.obrivik.undo.UndoableEditEvent;
import com.obrivik.undo.UndoableEditListener;
import com.obrivik.util.BetterArrayList;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.EnumSet;
import java.util.List;

/**
 * Paragraph list invariant: the constructor creates one paragraph, and removal always keeps the
 * start paragraph, so getTextLength and isEmpty can read the list without an empty check.
 */
class DefaultDocument extends AbstractDocument implements Document {

	/**
	 * Builds the undoable edits reported after each change; it is also passed to every document
	 * this class creates internally (sub-documents, clones, temporary part documents).
	 */
	private final DefaultDocumentEditFactory fEditFactory;

	/**
	 * Paragraphs in document order; each one's document offset equals the summed text length of
	 * all earlier paragraphs.
	 */
	private BetterArrayList<MutableParagraph> fParagraphs = new BetterArrayList<MutableParagraph>();

	private List<DocumentListener> fDocumentListeners = new ArrayList<DocumentListener>();

	private List<UndoableEditListener> fUndoListeners = new ArrayList<UndoableEditListener>();

	private List<TextUndoProgressListener> fUndoProgressListeners = new ArrayList<TextUndoProgressListener>();
	
	private ParagraphStyle fDefaultParagraphStyle;
	
	private CharacterStyle fDefaultCharacterStyle;

	/**
	 * True only while textChanged callbacks run, so fireTextChanging can reject a new mutation
	 * started from inside such a callback.
	 */
	private boolean fInFireTextChanged = false;

	/**
	 * Uses freshly constructed default paragraph and character styles.
	 */
	DefaultDocument(DefaultDocumentEditFactory editFactory) {
		this(editFactory, new ParagraphStyle(), new CharacterStyle());
	}

	DefaultDocument(DefaultDocumentEditFactory editFactory,
			ParagraphStyle defaultParagraphStyle,
			CharacterStyle defaultCharacterStyle) {
		this.fEditFactory = editFactory;
		// there's always at least one paragraph
		// this paragraph gets the default paragraph style
		createParagraph(0, 0, defaultParagraphStyle);
		this.fDefaultParagraphStyle = defaultParagraphStyle;
		this.fDefaultCharacterStyle = defaultCharacterStyle;
	}

	@Override
	public void addDocumentListener(DocumentListener l) {
		fDocumentListeners.add(l);
	}

	@Override
	public void removeDocumentListener(DocumentListener l) {
		fDocumentListeners.remove(l);
	}

	@Override
	public void addUndoableEditListener(UndoableEditListener l) {
		fUndoListeners.add(l);
	}

	@Override
	public void removeUndoableEditListener(UndoableEditListener l) {
		fUndoListeners.remove(l);
	}

	@Override
	public void addUndoProgressListener(TextUndoProgressListener l) {
		fUndoProgressListeners.add(l);
	}

	@Override
	public void removeUndoProgressListener(TextUndoProgressListener l) {
		fUndoProgressListeners.remove(l);
	}

	/**
	 * Iterates over a copy so that a listener can add or remove listeners during the callback
	 * without breaking the iteration.
	 */
	@Override
	public void fireUndoProgressEventStarted(TextUndoProgressEvent event) {
		if (fUndoProgressListeners.isEmpty()) {
			return;
		}
		for (TextUndoProgressListener listener : new ArrayList<TextUndoProgressListener>(
				fUndoProgressListeners)) {
			listener.textUndoStarted(event);
		}
	}

	@Override
	public void fireUndoProgressEventFinished(TextUndoProgressEvent event) {
		if (fUndoProgressListeners.isEmpty()) {
			return;
		}
		for (TextUndoProgressListener listener : new ArrayList<TextUndoProgressListener>(
				fUndoProgressListeners)) {
			listener.textUndoFinished(event);
		}
	}

	@Override
	public final CharacterStyle getDefaultCharacterStyle() {
		return fDefaultCharacterStyle;
	}

	@Override
	public final ParagraphStyle getDefaultParagraphStyle() {
		return fDefaultParagraphStyle;
	}

	/**
	 * Because a paragraph always exists, the smallest possible document is one paragraph with no
	 * text, and that is what counts as empty.
	 */
	@Override
	public boolean isEmpty() {
		return fParagraphs.size() == 1 && fParagraphs.get(0).isEmpty();
	}

	/**
	 * Cheap checks come first (paragraph count, then total text length); only then are paragraphs
	 * compared pairwise by index, so any Document implementation can be compared with this one.
	 */
	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		} else if (o == null || !(o instanceof Document)) {
			return false;
		}
		Document that = (Document) o;
		if (this.countParagraphs() != that.countParagraphs()) {
			return false;
		} else if (this.getTextLength() != that.getTextLength()) {
			return false;
		}
		for (int i = 0; i < this.countParagraphs(); i++) {
			if (!this.paragraphAt(i)
					.equals(that.paragraphAt(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Valid because offsets are cumulative: with paragraphs of lengths 5 and 3, the last one sits
	 * at offset 5, giving 5 + 3 = 8.
	 */
	@Override
	public int getTextLength() {
		MutableParagraph lastParagraph = fParagraphs.get(fParagraphs
				.size() - 1);
		return lastParagraph.getDocumentOffset()
				+ lastParagraph.getTextLength();
	}

	/**
	 * visitParagraphParts calls the visitor once for each paragraph the range touches, passing a
	 * paragraph-relative offset and length; the pieces are appended in that order.
	 */
	@Override
	public String getText(int offset, int len) {
		final StringBuilder builder = new StringBuilder();
		visitParagraphParts(new ParagraphVisitor() {

			@Override
			public boolean visitParagraphPart(Paragraph paragraph, int offset,
					int length) {
				String text = paragraph.getText(offset, length);
				builder.append(text);
				return false;
			}
		}, offset, len);
		return builder.toString();
	}

	@Override
	public char charAt(int index) {
		if (index < 0 || index >= getTextLength()) {
			throw new IndexOutOfBoundsException();
		}
		// TODO: performance
		Paragraph paragraph = getParagraphAtOffset(index);
		return paragraph.charAt(index - paragraph.getDocumentOffset());
	}

	/**
	 * The copy keeps this document's edit factory and default styles, and is filled from an
	 * immutable part of the range.
	 */
	@Override
	public DefaultDocument getDocument(int offset, int len) {
		DefaultDocument doc = new DefaultDocument(fEditFactory, fDefaultParagraphStyle, fDefaultCharacterStyle);
		DocumentPart part = getPart(offset, len);
		doc.setText(part);
		return doc;
	}

	@Override
	public Document clone() {
		DefaultDocument d = new DefaultDocument(fEditFactory, fDefaultParagraphStyle, fDefaultCharacterStyle);
		d.setText(this);
		return d;
	}

	/**
	 * Concatenates each touched paragraph's runs in order; the paragraph runs are read without
	 * copying because append takes them into the new list.
	 */
	@Override
	public CharacterStyleRunList getCharacterStyles(int offset,
			int length) {
		final MutableCharacterStyleRunList runs = new MutableCharacterStyleRunList();
		visitParagraphParts(new ParagraphVisitor() {

			@Override
			public boolean visitParagraphPart(Paragraph paragraph, int offset,
					int length) {
				CharacterStyleRunList paraRuns = paragraph.getCharacterStylesNoCopy(
						offset, length);
				runs.append(paraRuns);
				return false;
			}
		}, offset, length);
		return runs;
	}

	/**
	 * No separate uncopied form exists here, so this returns the same freshly built list as
	 * getCharacterStyles.
	 */
	@Override
	public CharacterStyleRunList getCharacterStylesNoCopy(int offset,
			int length) {
		return getCharacterStyles(offset, length);
	}

	@Override
	public int countParagraphs() {
		return fParagraphs.size();
	}

	@Override
	public Paragraph paragraphAt(int index) {
		return fParagraphs.get(index);
	}

	@Override
	public boolean containsParagraph(Paragraph p) {
		return fParagraphs.contains(p);
	}

	/**
	 * Paragraph-relative object lists are inserted at absolute document offsets. When relative is
	 * set, the first offset positions are then dropped, so an object at document offset 12 in a
	 * request starting at 10 ends up at position 2.
	 */
	@Override
	public TextObjectList getTextObjects(int offset, int length,
			boolean relative) {
		final MutableTextObjectListImpl textObjects = new MutableTextObjectListImpl();
		visitParagraphParts(new ParagraphVisitor() {

			@Override
			public boolean visitParagraphPart(Paragraph paragraph, int offset,
					int length) {
				TextObjectList paraObjects = paragraph.getTextObjects(offset,
						length, true);
				// insert into document
				int docOffset = paragraph.getDocumentOffset() + offset;
				textObjects.insert(docOffset, paraObjects);
				return false;
			}
		}, offset, length);
		
		if (relative) {
			textObjects.removeRange(0, offset);
		}
		
		return textObjects;
	}

	@Override
	public TextObjectList getTextObjectsNoCopy(int offset, int length,
			boolean relative) {
		return getTextObjects(offset, length, relative);
	}

	/**
	 * Same scheme as getTextObjects: paragraph-relative changes are placed at absolute offsets,
	 * and the leading domain up to offset is removed when relative is set.
	 */
	@Override
	public TextChangeList getTextChanges(int offset, int length,
			boolean relative) {
		final MutableTextChangeList changes = new MutableTextChangeList();
		visitParagraphParts(new ParagraphVisitor() {

			@Override
			public boolean visitParagraphPart(Paragraph paragraph, int offset,
					int length) {
				TextChangeList paraChanges = paragraph.getTextChanges(offset,
						length, true);
				// insert into document
				int docOffset = paragraph.getDocumentOffset() + offset;
				changes.setChanges(docOffset, paraChanges);
				return false;
			}
		}, offset, length);
		
		if (relative) {
			changes.removeDomainRange(0, offset);
		}
		
		return changes;
	}

	@Override
	public TextChangeList getTextChangesNoCopy(int offset, int length,
			boolean relative) {
		return getTextChanges(offset, length, relative);
	}

	/**
	 * Offset may equal the text length (append). An empty part changes nothing and fires no edit,
	 * except at the very end of the document when the last paragraph is empty and its style
	 * differs from the part's first paragraph style; in that case the insert goes on so that
	 * insertInternal can restyle that empty paragraph.
	 */
	@Override
	public int insert(int offset, DocumentPart part, TextChangeInfo textChangeInfo) {
		if (offset < 0 || offset > getTextLength()) {
			throw new IndexOutOfBoundsException("offset: " + offset
					+ ", getTextLength(): " + getTextLength());
		} else if (part.getTextLength() == 0) {
			// insert empty document
			
			if (offset != getTextLength()) {
				// not at end of document => no change
				return offset; 
			}
			
			// at end of document, if last paragraph is empty, change last paragraph style
			MutableParagraph lastParagraph = fParagraphs
					.get(fParagraphs.size() - 1);
			if (lastParagraph.getTextLength() != 0) {
				return offset;
			}
			
			ParagraphStyle ps1 = lastParagraph.getParagraphStyle();
			ParagraphStyle ps2 = part.paragraphAt(0).getParagraphStyle();
			if (ps1.equals(ps2)) {
				return offset;
			}
		}
		
		// keep tracked insertion
		part = applyChangeInfoToInsertedText(offset, part, textChangeInfo);

		// Mutable parts are swapped for getPart over their full length before being inserted and
		// stored in the undoable edit.
		if (part.isMutable()) {
			part = part.getPart(0, part.getTextLength());
		}

		// insert without tracking insertion
		ParagraphStyle stylePostRestore = insertNoUndo(offset, part);
		fireUndoableEditEvent(fEditFactory.createInsertTextEdit(this, offset,
				part, stylePostRestore));

		// return INS position behind inserted text.
		return offset + part.getTextLength();
	}

	/**
	 * Null info leaves the part untouched. Otherwise the part is copied into a temporary document
	 * and its change marks over the whole length are overwritten: with an empty list for
	 * TextChangeInfo.NULL, or with the given info, where type NONE is promoted to INSERT. The
	 * whole temporary document is returned as the new part.
	 */
	private DocumentPart applyChangeInfoToInsertedText(int offset,
			DocumentPart part, TextChangeInfo textChangeInfo) {
		if (textChangeInfo != null) {
			// convert part into document
			Document partDoc = new DefaultDocument(fEditFactory, fDefaultParagraphStyle, fDefaultCharacterStyle);
			MutableTextChangeList partTextChanges = new MutableTextChangeList();
			if (textChangeInfo != TextChangeInfo.NULL) {
				if (TextChangeInfo.Type.NONE.equals(textChangeInfo.getType())) {
					textChangeInfo = textChangeInfo
							.setType(TextChangeInfo.Type.INSERT);
				}
				partTextChanges.setChange(0, part.getTextLength(),
						textChangeInfo);
			}

			partDoc.setText(part);
			partDoc.setTextChanges(0, part.getTextLength(), partTextChanges);

			part = partDoc
					.getPart(0, part.getTextLength());
		}
		return part;
	}

	/**
	 * Wraps the object in a one-object part that carries the paragraph style of the paragraph at
	 * offset, so the general insert does not treat it as a style change.
	 */
	@Override
	public int insert(int offset, TextObject textObject, CharacterStyle style,
			TextChangeInfo textChangeInfo) {
		if (textObject == null) {
			throw new NullPointerException();
		}
		int textLen = getTextLength();
		if (offset < 0 || offset > textLen) {
			throw new IndexOutOfBoundsException();
		}
		
		int paraIdx = paragraphIndexForOffset(offset);
		MutableParagraph paragraph = fParagraphs.get(paraIdx);
		
		int ret = insert(offset, new ImmutableDocumentPart(textObject,
						style, paragraph.getParagraphStyle()), textChangeInfo);
		
		return ret;
	}

	/**
	 * A zero-length removal returns early without any notification or edit. The removed part is
	 * captured before mutation so the edit can restore it.
	 */
	@Override
	public int remove(int offset, int length, TextChangeInfo textChangeInfo) {
		int textLen = getTextLength();
		if (offset < 0 || length < 0 || (offset + length) > textLen) {
			throw new IndexOutOfBoundsException("offset: " + offset
					+ ", length: " + length + ", offset + length: "
					+ (offset + length) + ", getTextLength(): " + getTextLength());
		} else if (length == 0) {
			return offset;
		}

		DocumentPart part = getPart(offset, length);

		// keep removed part
		final int[] retFromRemoveTrack = new int[1];
		if (replaceTracked(offset, length, textChangeInfo, null, part,
				textLen, retFromRemoveTrack)) {
			return retFromRemoveTrack[0];
		}

		// remove without tracking removal
		ParagraphStyle stylePostRestore = removeNoUndo(offset, part);

		fireUndoableEditEvent(fEditFactory.createRemoveTextEdit(this, offset,
				part, stylePostRestore));
		
		// return position right behind removed text
		return offset;
	}

	/**
	 * Returns false, telling the caller to make a permanent change, when there is no tracking info
	 * or nothing remains after cancelling own insertions. Otherwise the removed text is packed
	 * into one RemovedText object; compatible neighbouring removal markers are absorbed; the
	 * marker plus any insertPart replaces the widened range; and the result of that replace is
	 * stored in retFromRemoveTrack.
	 */
	private boolean replaceTracked(int offset, int length,
			TextChangeInfo textChangeInfo, DocumentPart insertPart,
			DocumentPart removePart, int textLen,
			final int[] retFromRemoveTrack) {
		// replace tracked
		if (textChangeInfo == null || textChangeInfo == TextChangeInfo.NULL) {
			return false;
		}
		
		// convert removed part into document
		Document partDoc = new DefaultDocument(fEditFactory, fDefaultParagraphStyle, fDefaultCharacterStyle);
		partDoc.setText(removePart);

		// if part has intersecting INS ranges with same tracking info, delete
		// these ranges
		DefaultRemovedText removedText = new DefaultRemovedText(partDoc);
		TextChangeContext ctx = textChangeInfo.getContext();
		
		// process insert actions
		TextChangeList partTextChanges = partDoc.getTextChanges();
		// Goes backwards so that removing a later range does not shift the start positions of
		// earlier ranges still to be visited.
		for (int c = partTextChanges.countChanges() - 1; c >= 0; c--) {
			TextChange textChange = partTextChanges.changeAt(c);
			TextChangeInfo change = textChange.getTextChangeInfo();
			// A tracked removal of text that was itself tracked as an insertion or comment with
			// compatible info is dropped outright from the kept text.
			if ((TextChangeInfo.Type.INSERT.equals(change.getType()) && change
					.isCompatible(textChangeInfo.setType(TextChangeInfo.Type.INSERT)))
					|| (TextChangeInfo.Type.COMMENT.equals(change.getType()) && change
							.isCompatible(textChangeInfo
									.setType(TextChangeInfo.Type.COMMENT)))) {
				// tracked removal of tracked insertion/comment => permanent removal
				partDoc.remove(textChange.getStart(),
						textChange.getLength());
			}
		}

		if (partDoc.getTextLength() == 0) {
			// if no remaining text => fall back to permanent replace
			return false;
		}

		TextChangeInfo removeTrackInfo = textChangeInfo
				.setType(TextChangeInfo.Type.REMOVE);

		// process previous removal actions
		final TextObjectList partTextObjects = partDoc.getTextObjects();
		// Goes backwards because expanding one marker into its text lengthens the document after
		// it; offsets of earlier objects stay valid.
		for (int toIdx = partTextObjects.countObjects() - 1; toIdx >= 0; toIdx--) {
			TextObject textObject = partTextObjects.objectAt(toIdx);
			if (textObject instanceof RemovedText) {
				RemovedText oldRemovedText = (RemovedText) textObject;
				int tocOffset = partTextObjects.offsetAt(toIdx);
				TextChangeInfo old = partDoc.textChangeInfoAt(tocOffset);
				// remove surrounding intersecting/compatible DEL actions
				if (old == null || removeTrackInfo.isCompatible(old)) {
					partDoc.replace(tocOffset, 1, oldRemovedText.getRemovedText(ctx));
				}
			}
		}

		// A compatible marker just before the range is absorbed: the range grows by one to the
		// left. For example, offset 5 and length 3 become offset 4 and length 4.
		if (offset > 0) {
			TextObject tobj = textObjectAt(offset - 1);
			if (tobj instanceof RemovedText) {
				RemovedText rt = (RemovedText) tobj;
				TextChangeInfo old = textChangeInfoAt(offset - 1);
				if (removeTrackInfo.isCompatible(old)) {
					offset--;
					length++;
					// init removal object using compatible previous removal action
					removedText.mergeAtStart(rt, ctx);
				}
			}
		}

		// Likewise a compatible marker right after the range extends the length by one (to 5 in
		// the example above), and its content is merged at the end.
		if (offset + length < textLen) {
			TextObject tobj = textObjectAt(offset + length);
			if (tobj instanceof RemovedText) {
				RemovedText rt = (RemovedText) tobj;
				TextChangeInfo old = textChangeInfoAt(offset + length);
				if (removeTrackInfo.isCompatible(old)) {
					length++;
					// init removal object using compatible following removal action
					removedText.mergeAtEnd(rt, ctx);
				}
			}
		}

		// An empty document at offset, built from a zero-length part there, serves as the
		// container for the replacement.
		DefaultDocument doc = getDocument(offset, 0);

		// The marker takes the character style at offset; at the end of the document there is no
		// character, so the default style is used.
		CharacterStyle refStyle = fDefaultCharacterStyle;
		if (offset < getTextLength()) {
			refStyle = getCharacterStyle(offset);
		}

		// append removal object
		doc.insert(0, removedText, refStyle);

		// The marker occupies exactly one character, hence the REMOVE change spans 0 to 1.
		MutableTextChangeList textChanges = new MutableTextChangeList();
		// set change type on new removal object
		textChanges.setChange(0, 1, removeTrackInfo);
		doc.setTextChanges(0, 1, textChanges);

		if (insertPart != null) {
			// append additional tracked DocumentPart (replace)
			doc.append(insertPart);
		}

		// The range passed here includes any absorbed neighbouring markers.
		retFromRemoveTrack[0] = replace(offset, length, doc);
		return true;
	}

	@Override
	public int replace(int offset, int length, DocumentPart part,
			TextChangeInfo textChangeInfo) {
		// A zero-length replace is an insert, including the insert's own offset checks.
		if (length == 0) {
			// use insert
			return insert(offset, part, textChangeInfo);
		}
		
		int textLen = getTextLength();
		// An empty replacement becomes a plain remove, unless the range runs to the end of the
		// document and starts exactly at a paragraph start. That case continues so that the empty
		// part's paragraph style can still be applied by insertInternal.
		if(part.getTextLength()==0){
			if(offset+ length!=textLen || fParagraphs.get(paragraphIndexForOffset(offset)).getDocumentOffset()!=offset){
				return remove(offset, length, textChangeInfo);
			}
		}
		
		if (offset < 0 || length < 0 || (offset + length) > textLen) {
			String exStr = "Offset: " + offset + ", length: " + length+", text-length: "+textLen;
			throw new IndexOutOfBoundsException(exStr);
		} else if (length == 0) {
			return offset;
		}

		// keep existing inserted content
		part = applyChangeInfoToInsertedText(offset, part, textChangeInfo);

		if (part.isMutable()) {
			part = part.getPart(0, part.getTextLength());
		}

		// keep removed content
		DocumentPart docRemovePart = getPart(offset, length);

		// replace tracked
		final int[] retFromRemoveTrack = new int[1];
		if (replaceTracked(offset, length, textChangeInfo, part,
				docRemovePart, textLen, retFromRemoveTrack)) {
			return retFromRemoveTrack[0];
		}

		// apply untracked replacement
		ParagraphStyle[] stylesPostUndo = replaceNoUndo(offset, docRemovePart, part);
		fireUndoableEditEvent(fEditFactory.createReplaceTextEdit(this, offset,
				docRemovePart, part, stylesPostUndo[0], stylesPostUndo[1]));

		// new offset
		return offset + part.getTextLength();
	}

	@Override
	public void setCharacterStyles(final int offset,
			CharacterStyleRunList styles) {
		if (offset < 0 || (offset + styles.getLength()) > getTextLength()) {
			throw new IndexOutOfBoundsException();
		}
		
		// Previous runs are captured before mutation for the edit; the new runs are copied into
		// the edit.
		final CharacterStyleRunList previous = getCharacterStyles(offset, styles.getLength());
		setCharacterStylesNoUndo(offset, previous, styles);
		fireUndoableEditEvent(fEditFactory.createSetCharacterStylesEdit(this,
				offset, previous, new MutableCharacterStyleRunList(styles)));
	}

	/**
	 * Here offset and length count paragraphs, not characters.
	 */
	@Override
	public void setParagraphStyles(int offset,
			ParagraphStyleRunList styles) {
		int len = styles.getLength();
		if (offset < 0 || (offset + len) > countParagraphs()) {
			throw new IndexOutOfBoundsException();
		}
		
		ParagraphStyleRunList previous = getParagraphStylesForParagraphRange(offset, len);
		
		// If every run equals the current one, the call returns without notifying listeners or
		// reporting an edit.
		if(styles.countRuns()==previous.countRuns()){
			boolean same = true;
			for(int r=0; r<styles.countRuns(); r++){
				if(!styles.runAt(r).equals(previous.runAt(r))){
					same = false;
					break;
				}
			}
			if(same){
				return;
			}
		}

		setParagraphStylesNoUndo(offset, previous, styles);
		
		fireUndoableEditEvent(fEditFactory.createSetParagraphStylesEdit(this,
				offset, previous, styles));
	}

	/**
	 * textChanges may be shorter than length but not longer; previous is taken relative to offset
	 * so it lines up with textChanges.
	 */
	@Override
	public void setTextChanges(int offset, int length,
			TextChangeList textChanges) {
		if (length < textChanges.getLength()) {
			throw new IllegalArgumentException();
		} else if (offset < 0 || (offset + length) > getTextLength()) {
			throw new IndexOutOfBoundsException();
		}
		TextChangeList previous = getTextChanges(offset, length, true);
		setTextChangesNoUndo(offset, length, previous, textChanges);
		fireUndoableEditEvent(fEditFactory.createSetTextChangesEdit(this,
					offset, length, previous, new MutableTextChangeList(
							textChanges)));
	}
	
	// no undo
	
	ParagraphStyle insertNoUndo(int offset, DocumentPart part) {
		TextChangeEvent event = new TextChangeEvent(this, offset,
				getPart(offset, 0), part);
		fireTextChanging(event);
		ParagraphStyle parStyleNotAffected = insertInternal(offset, part);
		fireTextChanged(event);
		return parStyleNotAffected;
	}

	/**
	 * Every source paragraph except the last ends a paragraph. If the insertion point is at a
	 * paragraph start, a new paragraph goes in front. Otherwise the current paragraph is split:
	 * its tail is saved, replaced by the source text, and re-created as a following paragraph with
	 * the original style. The last source paragraph is then inserted into the current paragraph.
	 * Returns the overwritten original style, or null if it was kept.
	 */
	private ParagraphStyle insertInternal(int offset, DocumentPart part) {
		int parIdx = paragraphIndexForOffset(offset);

		MutableParagraph p = fParagraphs.get(parIdx);
		
		ParagraphStyle originalParagraphStyle = p.getParagraphStyle();
		boolean rstStyle = false;

		// all paragraphs but the last one end with a paragraph break
		int paraCount = part.countParagraphs();
		for (int i = 0; i < paraCount - 1; i++) {
			final Paragraph src = part.paragraphAt(i);
			String text = src.getText();
			CharacterStyleRunList csrl = src.getCharacterStylesNoCopy();
			TextObjectList textObjects = src.getTextObjectsNoCopy();
			TextChangeList textChanges = src.getTextChangesNoCopy();

			// Example: inserting paragraphs X and Y at offset 2 of abcdef (offset 0) takes the
			// split branch: p becomes abX, offset becomes 2 + 3 - 2 = 3, cdef is created at offset
			// 3, and Y is later inserted at 0 of it.
			if (p.getDocumentOffset() == offset) {
				// insert new paragraph
				MutableParagraph np = createParagraph(parIdx, offset,
						src.getParagraphStyle(), text, csrl, textObjects,
						textChanges);
				parIdx++;
				offset += np.getTextLength();
				// Keeps p's offset equal to the moving insertion offset, so the next round again
				// sees a paragraph start and the last insert uses position 0.
				p.setDocumentOffset(offset);
			} else {
				// split paragraph by setting text and adding
				// a new paragraph afterwards

				// remember original content after insertion position
				int insertOffsetInParagraph = offset - p.getDocumentOffset();
				int postRestoreLen = p.getTextLength()
						- insertOffsetInParagraph;
				String postRestoreText = p.getText(insertOffsetInParagraph,
						postRestoreLen);
				MutableCharacterStyleRunList postStyleRuns = p
						.getCharacterStyles(insertOffsetInParagraph,
								postRestoreLen);
				MutableTextObjectListImpl postTextObjectRunList = p
						.getTextObjects(insertOffsetInParagraph,
								postRestoreLen, true);
				TextChangeList postTextChanges = p
						.getTextChanges(insertOffsetInParagraph,
								postRestoreLen, true);

				// replace remaining paragraph text with inserted text
				p.replace(insertOffsetInParagraph, postRestoreLen,
						text, csrl, textObjects, textChanges);

				offset = offset + p.getTextLength() - insertOffsetInParagraph;

				// set paragraph style
				parIdx++;
				if (!src.getParagraphStyle().equals(
						originalParagraphStyle)) {
					p.setParagraphStyle(src.getParagraphStyle());
					rstStyle = true;
				}

				// create paragraph
				MutableParagraph np = createParagraph(parIdx, offset,
						originalParagraphStyle, postRestoreText,
						postStyleRuns, postTextObjectRunList,
						postTextChanges);

				p = np;
			}
		}

		Paragraph src = part.paragraphAt(paraCount - 1);
		String text = src.getText();

		// set par style if inserted into empty doc
		// or last paragraph in doc is empty and doesnt match style of insertion
		if ((paraCount > 1 && text.length() > 0)
				|| p.getTextLength() == 0
				|| (TextUtils.isEmptyParagraph(p) && text.length() > 0 && !src
						.getParagraphStyle().equals(originalParagraphStyle))) {
			// set style and set rest later
			p.setParagraphStyle(src.getParagraphStyle());
			rstStyle = true;
		}

		// set content
		if (text.length() > 0) {
			CharacterStyleRunList csrl = src.getCharacterStyles();
			TextObjectList textObjects = src.getTextObjectsNoCopy();
			TextChangeList textChanges = src.getTextChangesNoCopy();
			p.insert(offset - p.getDocumentOffset(), text, csrl,
					textObjects, textChanges);
		}
		// Paragraphs up to parIdx got their offsets during the loop; only those after them are
		// recomputed.
		updateParagraphOffsets(parIdx + 1);
		if (rstStyle) {
			return originalParagraphStyle;
		} else {
			return null;
		}
	}

	/**
	 * If the removal starts at a paragraph start, the event's inserted part is taken after the
	 * removed range, matching mergeParagraphStyle, which then keeps the style of the end
	 * paragraph.
	 */
	ParagraphStyle removeNoUndo(int offset, DocumentPart part) {
		Paragraph startParagraph = fParagraphs.get(paragraphIndexForOffset(offset));
		
		int eventOffset = offset;
		if(startParagraph.getDocumentOffset() == offset){
			eventOffset = offset+ part.getTextLength();
		}
		
		TextChangeEvent event = new TextChangeEvent(this, offset, part,
				getPart(eventOffset, 0));
		fireTextChanging(event);
		ParagraphStyle parStyleToRestore = removeInternal(offset, part.getTextLength());
		fireTextChanged(event);
		return parStyleToRestore;
	}

	/**
	 * Within one paragraph this is a plain remove. Across paragraphs, the start paragraph's tail
	 * is replaced by the end paragraph's text behind the range, and the paragraphs after the
	 * start, up to the end paragraph, are dropped. Example: paragraphs 0..4 and 4..9, remove
	 * offset 2 length 4: removeLen 2, preserveLen 3, endOffsetInEnd 2.
	 */
	private ParagraphStyle removeInternal(int offset, int len) {
		ParagraphStyle originalParagraphStyle = null;
		
		int startParIdx = paragraphIndexForOffset(offset);
		int endParIdx = paragraphIndexForOffset(offset + len);

		if (startParIdx == endParIdx) {
			// remove from paragraph
			MutableParagraph p = fParagraphs.get(startParIdx);
			p.remove(offset - p.getDocumentOffset(), len);
		} else {
			MutableParagraph startPar = fParagraphs.get(startParIdx);
			MutableParagraph endPar = fParagraphs.get(endParIdx);

			int removeEndOffset = offset + len;

			int startOffsetStart = offset - startPar.getDocumentOffset();
			int endOffsetInEnd = removeEndOffset
					- endPar.getDocumentOffset();

			int removeLen = startPar.getDocumentEndOffset() - offset;
			int preserveLen = endPar.getDocumentEndOffset()
					- removeEndOffset;

			if (preserveLen > 0) {
				String text = endPar.getText(endOffsetInEnd,
						preserveLen);
				MutableCharacterStyleRunList csrl = endPar
						.getCharacterStyles(endOffsetInEnd, preserveLen);
				MutableTextObjectListImpl textObjects = endPar
						.getTextObjects(endOffsetInEnd, preserveLen,
								true);
				TextChangeList textChanges = endPar.getTextChanges(
						endOffsetInEnd, preserveLen, true);

				startPar.replace(startOffsetStart, removeLen, text, csrl,
						textObjects, textChanges);
			} else {
				startPar.remove(startOffsetStart, removeLen);
			}
			
			// Returns the style that undo needs to restore; it stays null when only one paragraph
			// was touched.
			originalParagraphStyle = mergeParagraphStyle(startPar, endPar, startOffsetStart);

			// remove paragraphs
			fParagraphs.removeRange(startParIdx + 1, endParIdx + 1);
		}
		updateParagraphOffsets(startParIdx + 1);
		return originalParagraphStyle;
	}

	/**
	 * A removal from the paragraph start adopts the right style and returns null. Otherwise the
	 * left style is kept, except that a right style which explicitly forces a page break (anything
	 * but NONE) passes that break on, building a new style on the left's named ancestor. Returns
	 * the right style when the two still differ, else null.
	 */
	private ParagraphStyle mergeParagraphStyle(MutableParagraph left, MutableParagraph right, int startOffsetStart) {
		ParagraphStyle rightStyle = right.getParagraphStyle();
		
		if(startOffsetStart==0){
			// removal starts at paragraph start => take over the right style
			left.setParagraphStyle(rightStyle);
			return null;
		}
		
		ParagraphStyle leftStyle = left.getParagraphStyle();
		
		EnumSet<ParagraphStyle.Property> overrides = rightStyle.getOverriddenProperties();
		
		PageType rightBreakAfter = rightStyle.getForcePageBreakAfter();
		if(overrides.contains(ParagraphStyle.Property.FORCE_PAGE_BREAK_AFTER) &&
				rightBreakAfter!=PageType.NONE &&
				leftStyle.getForcePageBreakAfter()!=rightBreakAfter){
			// force page-break => merge
			ParagraphStyleData spd = leftStyle.getStyleData().setForcePageBreakAfter(rightBreakAfter);
			ParagraphStyle root = leftStyle.getNamedAncestor();
			leftStyle = new ParagraphStyle(root, spd);
			
			// A derived style that overrides nothing is just the ancestor, so the ancestor itself
			// is set.
			if(leftStyle.getOverriddenProperties().isEmpty()){
				// same as stylesheet => removed
				left.setParagraphStyle(root);
			} else {			
				left.setParagraphStyle(leftStyle);
			}
		}
		
		if(!leftStyle.equals(rightStyle)){
			return rightStyle;
		} else {
			return null;
		}
	}

	/**
	 * One changing/changed pair covers both steps, so listeners see a replace as a single change.
	 */
	ParagraphStyle[] replaceNoUndo(int offset, DocumentPart removePart,
			DocumentPart insertPart) {
		TextChangeEvent event = new TextChangeEvent(this, offset, removePart,
				insertPart);
		fireTextChanging(event);
		ParagraphStyle oldStyle = removeInternal(offset, removePart.getTextLength());
		ParagraphStyle newStyle = insertInternal(offset, insertPart);
		fireTextChanged(event);
		
		return new ParagraphStyle[]{newStyle, oldStyle};
	}

	// no undo helper

	void setCharacterStylesNoUndo(final int offset,
			final CharacterStyleRunList previous, 
			final CharacterStyleRunList styles) {
		TextChangeEvent event = new TextChangeEvent(this, offset, previous,
				styles);
		fireTextChanging(event);
		visitParagraphParts(new ParagraphVisitor() {

			@Override
			public boolean visitParagraphPart(Paragraph paragraph, int offs,
					int length) {
				int refOffset = paragraph.getDocumentOffset() + offs - offset;
				CharacterStyleRunList styleSublist = styles.subList(
						refOffset, length);
				((MutableParagraph) paragraph).setCharacterStyles(
						offs, styleSublist);
				return false;
			}
		}, offset, styles.getLength());
		fireTextChanged(event);
	}

	/**
	 * documentOffset indexes fParagraphs; the event spans characters from that paragraph's start
	 * to the end of the last affected paragraph. Each run styles as many consecutive paragraphs as
	 * its length.
	 */
	void setParagraphStylesNoUndo(int documentOffset, ParagraphStyleRunList previous, ParagraphStyleRunList styles) {
			int offset = 0;
			
			int len = styles.getLength();
			
			int startOffset = fParagraphs.get(documentOffset).getDocumentOffset();
			int endOffset = fParagraphs.get(documentOffset +len -1).getDocumentEndOffset();
			
			TextChangeEvent event = new TextChangeEvent(this, startOffset, endOffset - startOffset, previous,
					styles);
			fireTextChanging(event);

			for (ParagraphStyleRun styleRun : styles) {
				int end = offset + styleRun.getLength();
				ParagraphStyle generatedStyle = styleRun.getStyle();
				for (int i = offset; i < end; i++) {
					Paragraph p = fParagraphs.get(documentOffset + i);
					((MutableParagraph) p)
							.setParagraphStyle(generatedStyle);
				}
				offset = end;
			}
			fireTextChanged(event);
	}

	/**
	 * Each paragraph receives the sub-list of textChanges matching its piece, mapped back relative
	 * to offset in the same way as character styles.
	 */
	void setTextChangesNoUndo(final int offset, final int length,
			final TextChangeList previous, final TextChangeList textChanges) {
		TextChangeEvent event = new TextChangeEvent(this, offset, length,
				previous, textChanges);
		fireTextChanging(event);
		visitParagraphParts(new ParagraphVisitor() {
			@Override
			public boolean visitParagraphPart(Paragraph paragraph, int offs,
					int length) {
				TextChangeList changes = textChanges.subList(
						paragraph.getDocumentOffset() + offs - offset,
						length, true);
				((MutableParagraph) paragraph).setTextChanges(offs,
						length, changes);
				return false;
			}
		}, offset, length);
		fireTextChanged(event);
	}

	// ---- /Non-Undo modifying methods ----

	// helper methods

	private MutableParagraph createParagraph(int index, int offset,
			ParagraphStyle parStyle, String newDocText,
			CharacterStyleRunList charStyleRuns, TextObjectList textObjects,
			TextChangeList textChanges) {
		MutableParagraph p = new MutableParagraph(parStyle);
		p.setDocumentOffset(offset);
		if (newDocText != null) {
			p.insert(0, newDocText, charStyleRuns, textObjects, textChanges);
		}
		fParagraphs.add(index, p);
		return p;
	}

	private MutableParagraph createParagraph(int index, int offset,
			ParagraphStyle parStyle) {
		return createParagraph(index, offset, parStyle, null, null, null, null);
	}
	
	/**
	 * Starts from the end of the predecessor, or from 0 for the first paragraph, and accumulates
	 * lengths; an index past the end changes nothing.
	 */
	private void updateParagraphOffsets(int index) {
		int sz = fParagraphs.size();
		
		if(index>=sz){			
			return;
		}
		
		int offset = 0;
		if (index > 0) {
			MutableParagraph p = fParagraphs.get(index - 1);
			offset = p.getDocumentOffset() + p.getTextLength();
		}
		for (int i = index; i < sz; i++) {
			MutableParagraph p = fParagraphs.get(i);
			p.setDocumentOffset(offset);
			offset += p.getTextLength();
		}
	}

	/**
	 * The check runs before the listener check, so a mutation started from a textChanged callback
	 * always fails.
	 */
	private void fireTextChanging(TextChangeEvent e) {
		if (fInFireTextChanged) {
			throw new ConcurrentModificationException();
		}
		if (fDocumentListeners.isEmpty()) {
			return;
		}
		for (DocumentListener l : new ArrayList<DocumentListener>(
				fDocumentListeners)) {
			l.textChanging(e);
		}
	}

	/**
	 * The flag is set only when listeners exist, and finally resets it even if a listener throws.
	 */
	private void fireTextChanged(TextChangeEvent e) {
		if (fDocumentListeners.isEmpty()) {
			return;
		}
		fInFireTextChanged = true;
		try {
			for (DocumentListener l : new ArrayList<DocumentListener>(
					fDocumentListeners)) {
				l.textChanged(e);
			}
		} finally {
			fInFireTextChanged = false;
		}
	}

	/**
	 * With no listeners the edit is dropped; otherwise every listener in a snapshot of the list
	 * gets the same event.
	 */
	private void fireUndoableEditEvent(UndoableEdit edit) {
		if (fUndoListeners.isEmpty()) {
			return;
		}
		UndoableEditEvent evt = new UndoableEditEvent(this, edit);
		for (UndoableEditListener l : new ArrayList<UndoableEditListener>(
				fUndoListeners)) {
			l.undoableEditHappened(evt);
		}
	}
}
