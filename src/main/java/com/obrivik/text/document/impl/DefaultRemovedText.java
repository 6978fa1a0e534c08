/*
 * Keeps a removed stretch of text as a Document and answers length and text queries by delegating
 * to it. Two removed texts of exactly this class can be merged, which inserts or appends the
 * other's document into this one's, changing it in place. Equality is by identity, while
 * contentsEqual compares the held documents.
 */
package com.obrivik.text.document.impl;

import com.obrivik.text.changes.TextChangeContext;
import com.obrivik.text.document.Document;
import com.obrivik.text.document.RemovedText;
import com.obrivik.text.document.TextObject;

public class DefaultRemovedText extends RemovedText
{
	private final Document fRemovedText;

	public DefaultRemovedText(Document text)
	{
		if(text == null)
			throw new IllegalArgumentException("Document is null");
		this.fRemovedText = text;
	}

	public boolean isComplex() {
		return false;
	}

	public Document getRemovedText(TextChangeContext context) {
		return fRemovedText;
	}

	public int getTextLength(TextChangeContext context) {
		return fRemovedText.getTextLength();
	}

	public String getText(int offset, int length, TextChangeContext context) {
		return fRemovedText.getText(offset, length);
	}

	public void mergeAtStart(RemovedText removedText, TextChangeContext context)
	{
		// The other object must be exactly this class, otherwise an IllegalArgumentException is
		// thrown; its document is inserted at position 0 of this one, so the other text ends up in
		// front.
		DefaultRemovedText other = getCompatibleType(removedText);
		fRemovedText.insert(0, other.fRemovedText);
	}

	public void mergeAtEnd(RemovedText removedText, TextChangeContext context)
	{
		DefaultRemovedText other = getCompatibleType(removedText);
		fRemovedText.append(other.fRemovedText);
	}

	public boolean equals(Object obj)
	{
		// Plain equals is identity only; callers comparing removed texts by their content must use
		// contentsEqual.
		return obj == this;
	}

	public boolean contentsEqual(TextObject obj) {
		if(obj == this)
			return true;
		if(obj == null || obj.getClass() != getClass())
			return false;
		DefaultRemovedText other = (DefaultRemovedText)obj;
		return fRemovedText.equals(other.fRemovedText);
	}

	private DefaultRemovedText getCompatibleType(RemovedText removedText)
	{
		// The check uses exact class equality, so a subclass instance is rejected as well as null.
		if(removedText != null && removedText.getClass() == getClass())
			return (DefaultRemovedText)removedText;
		else
			throw new IllegalArgumentException("Incompatible RemovedText type.");
	}
}
