/*
 * Turns a document into a flat stream of paragraph, text, line-break and page-break calls for
 * subclasses. transferDocument first walks the document part with a DocumentPartVisitor whose
 * callbacks forward to the abstract hooks below, then asks the subclass to write what it collected
 * to the provider's stream. Any exception in either step becomes the returned error message.
 */
package com.obrivik.exporters;

import com.obrivik.model.ObriVikDocument;
import com.obrivik.model.compound_text.DocumentAndPageModel;
import com.obrivik.model.textsettings.TextSettings;
import com.obrivik.text.annotation.AnnotationTextObject;
import com.obrivik.text.document.Footnote;
import com.obrivik.text.document.ImageObject;
import com.obrivik.text.document.Paragraph;
import com.obrivik.text.style.CharacterStyle;
import com.obrivik.text.style.ParagraphStyle;

import java.io.OutputStream;

/**
 * Abstract class for exporters that define a styled sequence of text separated by invisible paragraph characters.
 * The document text is delivered via hook methods which must be overridden in derived classes.
 */
public abstract class ParagraphExporter extends AbstractTextExporter {
	
	@Override
	protected String transferDocument(DocumentAndPageModel documentAndPageModel, OutputStreamProvider outputStreamProvider, ObriVikDocument document) {

		String errorMessage = null;
		try {
			createContents(documentAndPageModel);
			// Runs only after all hooks have fired, so subclasses must buffer content until
			// writeToStream.
			errorMessage = writeToStream(outputStreamProvider.getStream());
		} catch (Exception e) {
			errorMessage = e.getLocalizedMessage();
		}
		return errorMessage;
	}
	
	protected abstract void appendParagraph(ParagraphStyle paragraphStyle, TextSettings textSettings);
	protected abstract void appendText(String text, CharacterStyle characterStyle);
	protected abstract void appendPageBreak();
	protected abstract void appendLineSeparator();
	
	/**
	 * Annotations, footnotes and images are dropped unless a subclass overrides these empty hooks.
	 */
	protected void appendAnnotation(AnnotationTextObject annotation) {
	}
	
	protected void appendFootnote(Footnote footnote) {
	}
	
	protected void appendImage(ImageObject image) {
	}

	protected abstract String writeToStream(OutputStream outputStream);

	private void createContents(DocumentAndPageModel documentAndPageModel) {
		
		final TextSettings textSettings = documentAndPageModel.textSettings;
		
		DocumentPartVisitor documentPartVisitor = new DocumentPartVisitor() {
			
			@Override
			protected void appendText(String text, CharacterStyle characterStyle) {
				ParagraphExporter.this.appendText(text, characterStyle);
			}
			
			@Override
			protected void appendParagraph(Paragraph paragraph) {
				// Each paragraph passes only its style plus the document-wide text settings,
				// captured once before the walk.
				ParagraphExporter.this.appendParagraph(paragraph.getParagraphStyle(), textSettings);
			}

			@Override
			protected void appendLineSeparator(CharacterStyle characterStyle) {
				// The character style given with the separator is discarded.
				ParagraphExporter.this.appendLineSeparator();
			}
			
			@Override
			protected void appendPageBreak() {
				ParagraphExporter.this.appendPageBreak();
			}

			@Override
			protected void appendAnnotation(AnnotationTextObject annotation) {
				ParagraphExporter.this.appendAnnotation(annotation);
			}

			@Override
			protected void appendFootnote(Footnote footnote) {
				ParagraphExporter.this.appendFootnote(footnote);
			}

			// Left empty because writing happens in writeToStream, not at the end of the walk.
			@Override
			protected void end() {
			}
			
			@Override
			protected void appendImage(ImageObject image) {
				ParagraphExporter.this.appendImage(image);
			}
		};

		documentPartVisitor.visitDocumentPart(documentAndPageModel.document);
	}
}
