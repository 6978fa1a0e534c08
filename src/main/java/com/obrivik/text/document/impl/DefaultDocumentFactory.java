/*
 * Creates documents, document parts, paragraphs, text object lists and image objects for the
 * default document implementation. All documents from one factory share a single edit factory
 * built from the given I18n, so their undoable edits get localized names. Embedded images are
 * taken from the shared ImageDataPool singleton, either by name or from image data with its bytes.
 */
package com.obrivik.text.document.impl;

import com.obrivik.i18n.I18n;
import com.obrivik.text.changes.TextChangeList;
import com.obrivik.text.document.CharacterStyleRunList;
import com.obrivik.text.document.Document;
import com.obrivik.text.document.DocumentFactory;
import com.obrivik.text.document.DocumentPart;
import com.obrivik.text.document.ImageDataPool;
import com.obrivik.text.document.ImageObject;
import com.obrivik.text.document.MutableDocumentPart;
import com.obrivik.text.document.MutableTextObjectList;
import com.obrivik.text.document.Paragraph;
import com.obrivik.text.document.TextObjectList;
import com.obrivik.text.style.CharacterStyle;
import com.obrivik.text.style.Margins;
import com.obrivik.text.style.ParagraphStyle;
import com.obrivik.util.Length;

import java.net.URL;
import java.util.Collections;

import org.eclipse.swt.graphics.ImageData;

public class DefaultDocumentFactory implements DocumentFactory {

	private final DefaultDocumentEditFactory fEditFactory;
	 
	
	public DefaultDocumentFactory(I18n i18n) {
		this.fEditFactory = new DefaultDocumentEditFactory(i18n);
	}
	
	@Override
	public Document createDocument() {
		return new DefaultDocument(fEditFactory);
	}

	@Override
	public Document createDocument(ParagraphStyle paraStyle, CharacterStyle charStyle) {
		return new DefaultDocument(fEditFactory, paraStyle, charStyle);
	}

	@Override
	public DocumentPart createDocumentPart(String text, CharacterStyleRunList charStyles, ParagraphStyle paraStyle,
			TextObjectList objects, TextChangeList changes) {
		
		// The text and its runs, objects and changes are passed to
		// ImmutableDocumentPart.normalizeText, which builds the part.
		return ImmutableDocumentPart.normalizeText(text, charStyles, paraStyle, objects, changes);
	}

	@Override
	public DocumentPart createDocumentPart(String text, CharacterStyle charStyle, ParagraphStyle paraStyle) {
		
		// One character run spans the whole text ("hello" gives a single run of length 5), with
		// empty object and change lists.
		return createDocumentPart(
				text, 
				new MutableCharacterStyleRunList(charStyle, text.length()), 
				paraStyle, 
				TextObjectList.EMPTY_LIST, 
				TextChangeList.EMPTY_LIST);
	}

	@Override
	public MutableDocumentPart createMutableDocumentPart(ParagraphStyle paraStyle) {
		// A mutable part is a full document with a default CharacterStyle.
		return createDocument(paraStyle, new CharacterStyle());
	}

	@Override
	public Paragraph createParagraph(String text, CharacterStyleRunList charStyleRuns, ParagraphStyle paraStyle,
			TextObjectList objects, TextChangeList changes) {
		
		return new ImmutableParagraph(0, paraStyle, text, charStyleRuns, objects, changes);
	}

	@Override
	public MutableTextObjectList createMutableTextObjectList() {
		return new MutableTextObjectListImpl();
	}

	public static TextObjectList createEmptyTextObjectList() {
		// Static, so it needs no factory instance; the list is built from two empty lists.
		return new ImmutableTextObjectList(Collections.emptyList(), Collections.emptyList(), 0);
	}

	@Override
	public ImageObject createReferencedImage(URL url, Length width, Length height, Margins margins) {
		return new ReferencedImageObject(url, width, height, margins);
	}

	@Override
	public ImageObject createEmbeddedImage(String name, Length width, Length height, Margins margins) {
		// Image data is looked up in the pool by name.
		ImageDataPool.ImageDataRef imageData = ImageDataPool.getInstance().get(name);
		return new EmbeddedImageObject(imageData, width, height, margins);
	}

	@Override
	public ImageObject createEmbeddedImage(ImageData data, byte[] dataString, Length width, Length height,
			Margins margins) {
		// Image data comes from the pool for the given data and its bytes.
		ImageDataPool.ImageDataRef imageData = ImageDataPool.getInstance().get(data, dataString);
		return new EmbeddedImageObject(imageData, width, height, margins);
	}
}
