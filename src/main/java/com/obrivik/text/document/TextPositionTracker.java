/*
 * Keeps a list of TextPositions sorted by offset and attachment, and moves them as the Document it
 * listens to is edited. setDocument moves the listener between documents. Each textChanged event
 * goes to handleTextChanged, which shifts or collapses positions around the edited range and then
 * re-sorts the list.
 */
package com.obrivik.text.document;

import com.obrivik.text.document.TextPosition.Attachment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class TextPositionTracker
{
	private Document fDocument;
	private final DocumentListener fListener = new DocumentListener() {
		@Override
		public void textChanging(TextChangeEvent event)
		{
		}

		@Override
		public void textChanged(TextChangeEvent event)
		{
			handleTextChanged(event);
		}
	};

	private final List<TextPosition> fPositions = new ArrayList<TextPosition>();

	public TextPositionTracker(Document document)
	{
		setDocument(document);
	}

	public void setDocument(Document document)
	{
		// Passing null detaches the tracker from its current document.
		if (document == fDocument)
			return;

		if (fDocument != null)
			fDocument.removeDocumentListener(fListener);

		fDocument = document;

		if (fDocument != null)
			fDocument.addDocumentListener(fListener);
	}

	public TextPosition addPosition(int offset, Attachment attachment)
	{
		TextPosition position = new TextPosition(offset, attachment);
		addPosition(position);
		return position;
	}

	public void addPosition(TextPosition position)
	{
		int index = findInsertionIndex(position);
		fPositions.add(index, position);
	}

	/**
	 * Matches by identity, so an equal but different TextPosition object is not removed.
	 */
	public boolean removePosition(TextPosition position)
	{
		int i, size = fPositions.size();
		for (i = 0; i < size; ++i) {
			if (position == fPositions.get(i)) {
				fPositions.remove(i);
				return true;
			}
		}

		return false;
	}

	Collection<TextPosition> getPositions()
	{
		return Collections.unmodifiableList(fPositions);
	}

	private void handleTextChanged(TextChangeEvent event)
	{
		// Style-only and tracked-change events carry no text and leave positions alone.
		if (event.getText() == null && event.getReplacedText() == null)
			return;

		int offset = event.getOffset();
		int origLength = event.getLength();
		int origEnd = offset + origLength;
		int newLength = 0;
		if (event.getText() != null)
			newLength = event.getText().getTextLength();
		int shiftLength = newLength - origLength;

		// Positions before the edit offset are skipped. If 10..13 is replaced by five characters,
		// the shift is +2: a position at 10 stays, 11 and 12 collapse to 10, and 13 becomes 15.
		// For a pure insertion at 10, only a NEXT position at 10 moves past the new text.
		int index = findInsertionIndex(new TextPosition(offset, Attachment.PREVIOUS));
		int size = fPositions.size();
		while (index < size) {
			TextPosition position = fPositions.get(index);
			int positionOffset = position.getOffset();
			Attachment attachment = position.getAttachment();

			if (positionOffset == offset) {
				if (origLength == 0 && attachment == Attachment.NEXT)
					position.offsetBy(shiftLength);
			} else if (positionOffset < origEnd) {
				position.setOffset(offset);
			} else if (positionOffset == origEnd) {
				if (origLength == 0 && attachment == Attachment.PREVIOUS)
					position.setOffset(offset);
				else
					position.offsetBy(shiftLength);
			} else {
				position.offsetBy(shiftLength);
			}

			++index;
		}

		// Positions collapsed to the edit start must be ordered by attachment at that offset.
		Collections.sort(fPositions);
	}

	private int findInsertionIndex(TextPosition position)
	{
		int index = Collections.binarySearch(fPositions, position);
		// binarySearch reports a miss as -(insertion point) - 1, so -3 decodes to index 2; a hit
		// returns the index of the equal element.
		return (index >= 0) ? index : (-index - 1);
	}
}
