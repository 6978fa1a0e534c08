/*
 * Decides what pressing Enter does at a given offset in the generated text. handleEnterAt asks
 * getBehavior for a strategy, based on whether the offset lies in a part's scene header, on the
 * named style of its paragraph, or on whether it sits at the very start of an element part. The
 * strategy's handleEnter then either inserts the line break itself and returns true, or returns
 * false so the caller handles the key. Every strategy except the shared default reads and edits
 * the document through the enclosing TextGenerator.
 */
package com.obrivik.ui.swt.mainpanels.text.generators;

import com.obrivik.model.textsettings.ScriptTextSettings;
import com.obrivik.text.document.Document;
import com.obrivik.text.document.Paragraph;
import com.obrivik.text.document.impl.TextUtils;
import com.obrivik.text.style.CharacterStyle;
import com.obrivik.text.style.ParagraphStyle;
import com.obrivik.ui.swt.mainpanels.text.parts.ElementTextPart;
import com.obrivik.ui.swt.mainpanels.text.parts.NonElementTextPart;
import com.obrivik.ui.swt.mainpanels.text.parts.SceneHeadingTextPart;

import org.apache.log4j.Logger;

class EnterPressedInParagraphBehavior
{
	/**
	 * Generator that supplies default styles, tracked insertion, the text control and the list of
	 * parts to every inner behavior.
	 */
	private final TextGenerator fTextGenerator;

	EnterPressedInParagraphBehavior(TextGenerator textSaver)
	{
		fTextGenerator = textSaver;
	}
	
	public interface Behavior
	{
		public boolean handleEnter();
	}
	
	/**
	 * Stateless fallback that returns false, so the key press is left to the caller.
	 */
	static class DefaultBehavior implements Behavior
	{
		public boolean handleEnter()
		{
			return false;
		}
	}
	
	/**
	 * One shared instance is enough because DefaultBehavior holds no state.
	 */
	static DefaultBehavior sDefaultBehavior = new DefaultBehavior();
	
	/**
	 * Base strategy for splitting a paragraph. Subclasses change the result only by overriding
	 * isAtParagraphEnd and the default style hooks.
	 */
	abstract class AbstractBehavior implements Behavior
	{
		protected final Document fDocument;
		protected final Paragraph fParagraph;
		protected final int fParagraphIndex;
		protected final int fOffset;
		protected final int fInParagraphOffset;
		/**
		 * Lazily filled cache of the paragraph text after the caret, without invisible objects. It
		 * stays null until getTextAfterOffset is first called.
		 */
		protected String fTextAfterOffset;
		
		AbstractBehavior(Document document, Paragraph paragraph, int paragraphIndex, int offset)
		{
			fDocument = document;
			fOffset = offset;
			fParagraph = paragraph;
			fParagraphIndex = paragraphIndex;
			// Caret position relative to the paragraph start. For example, paragraph start 100 and
			// offset 104 give 4.
			fInParagraphOffset = offset - paragraph.getDocumentOffset();
		}
		

		protected boolean isAtParagraphStart()
		{
			return TextUtils.isAtParagraphStart(fParagraph, fInParagraphOffset);
		}
		
		/**
		 * Counts the caret as being at the end when only a trailing newline follows it. For
		 * example, with "Hello\n" (length 6) and in-paragraph offset 5, the text after the caret
		 * is "\n" and 5 == 6 - 1 gives true.
		 */
		protected boolean isAtParagraphEnd()
		{
			String textAfterOffset = getTextAfterOffset();
			if (textAfterOffset.endsWith("\n"))
				return fInParagraphOffset == fParagraph.getTextLength() - 1;
			else
				return fInParagraphOffset == fParagraph.getTextLength();
		}

		protected ParagraphStyle getDefaultPreviousStyle()
		{
			return fTextGenerator.getDefaultParagraphStyle();
		}

		protected ParagraphStyle getDefaultNextStyle()
		{
			return fTextGenerator.getDefaultParagraphStyle();
		}

		/**
		 * Nothing in this class calls this method.
		 */
		protected int getNextParagraphCount()
		{
			return 1;
		}
		
		protected final String getTextAfterOffset()
		{
			if (fTextAfterOffset == null)
			{
				fTextAfterOffset = TextUtils.getTextAfterOffsetWithoutInvisibleObjects(fParagraph, fInParagraphOffset);
			}
			return fTextAfterOffset;
		}

		/**
		 * At the paragraph start, a newline goes in at the paragraph's own offset with no next
		 * style, so the current paragraph keeps its style. Otherwise the paragraph is split at the
		 * caret, and the new following paragraph gets getDefaultNextStyle.
		 */
		public boolean handleEnter()
		{
			if (isAtParagraphStart())
			{
				insertLineBreak(fParagraph.getDocumentOffset(), getDefaultPreviousStyle(), null);
				return true;
			}
		
			int insertOffset = fParagraph.getDocumentOffset() + fInParagraphOffset;
			// When the caret counts as being at the end, the break moves to the paragraph end.
			// Subclasses widen this so that a closing ")" or ":" stays in the original paragraph.
			if (isAtParagraphEnd())
			{
				insertOffset = fParagraph.getDocumentEndOffset();
				// The field is non-null here because isAtParagraphEnd, including both overrides
				// through super, has already called getTextAfterOffset.
				if (fTextAfterOffset.endsWith("\n"))
					insertOffset--;
			}
			insertLineBreak(insertOffset, fParagraph.getParagraphStyle(), getDefaultNextStyle());
			return true;
		}

		/**
		 * Inserts a tracked newline with the body character style and previousStyle. It then
		 * restyles the paragraph that starts just after the break, and puts the caret there.
		 */
		private void insertLineBreak(int insertOffset, ParagraphStyle previousStyle, ParagraphStyle nextStyle)
		{
			fTextGenerator.insertTracked(fDocument, insertOffset, "\n", fTextGenerator.getBodyStyle(), previousStyle);
			if (nextStyle != null)
			{
				// The character after the inserted newline belongs to the newly created paragraph,
				// so its index is looked up at insertOffset+1.
				int paragraphIndex = fDocument.paragraphIndexForOffset(insertOffset+1);
				fDocument.setParagraphStyle(paragraphIndex, nextStyle);
			}
			fTextGenerator.getControl().setSelection(insertOffset+1);
		}
	}
	
	public boolean handleEnterAt(Document document, int offset, ElementTextPart part, int partIndex)
	{
		Behavior behavior = getBehavior(document, offset, part, partIndex);
		return behavior.handleEnter();
	}
	
	private Behavior getBehavior(Document document, int offset, ElementTextPart part, int partIndex)
	{
		// An offset past the end of the text has no paragraph, so the key press is left to the
		// caller.
		if (offset > document.getTextLength())
			return sDefaultBehavior;

		int paragraphIndex = document.paragraphIndexForOffset(offset);
		Paragraph paragraph = document.paragraphAt(paragraphIndex);
		ParagraphStyle paragraphStyle = paragraph.getParagraphStyle();
		// Compares by the name of the style's named ancestor, so derived styles still match the
		// script specs.
		String paragraphStyleName = paragraphStyle.getNamedAncestor().getName();
		boolean inHeading = false;
		if (part != null)
			inHeading = (offset - part.getOffset()) < part.getHeaderLength();
		
		// The heading test comes first, so a header wins over any paragraph style match.
		if (inHeading)
		{
			// offset is in scene header
			return new InSceneHeadingBehavior(document, part, paragraph, paragraphIndex, offset);
		}
		else if (ScriptTextSettings.kDialogNameSpec.name.equals(paragraphStyleName))
		{
			return new InCharacterNameBehavior(document, paragraph, paragraphIndex, offset);
		}
		else if (ScriptTextSettings.kParentheticalSpec.name.equals(paragraphStyleName))
		{
			// offset is in parenthetical
			return new InParentheticalBehavior(document, paragraph, paragraphIndex, offset);
		}
		else if (ScriptTextSettings.kTransitionSpec.name.equals(paragraphStyleName))
		{
			// offset is in transition paragraph
			return new InTransitionBehavior(document, paragraph, paragraphIndex, offset);
		}
		else if (offset == part.getTextOffset() && !(part instanceof NonElementTextPart))
		{
			// An element start counts when this is the first part, or when the preceding
			// non-element part's property ID is not one of the listed cases. A preceding element
			// part always rules it out.
			boolean atElementStart = true;
			if (partIndex > 0)
			{
				ElementTextPart precedingPart = fTextGenerator.getPart(partIndex-1);
				if (precedingPart instanceof NonElementTextPart)
				{
					int type = precedingPart.getTextPropertyID();
					switch (type)
					{
						case 281:
						case 282:
						case 283:
							atElementStart = false;
							break;
					}
				}
				else
					atElementStart = false;
			}
			if (atElementStart)
				return new AtElementStartBehavior(document, part, paragraph, paragraphIndex, offset);
		}
		
		// Any other caret position falls through to the default, and the caller handles Enter.
		return sDefaultBehavior;
	}

	private abstract class AbstractAtStartBehavior extends AbstractBehavior
	{
		AbstractAtStartBehavior(Document document, Paragraph paragraph, int paragraphIndex, int offset)
		{
			super(document, paragraph, paragraphIndex, offset);
		}

		/**
		 * For the first part, or the second when a title page is inserted, this enables the
		 * pre-text part, which should shift the part's index by one. For later parts, it appends a
		 * newline to the end of the preceding part's text instead.
		 */
		protected void insertParagraphBeforePart(ElementTextPart part)
		{
			int partIndex = fTextGenerator.indexOfPart(part);
			
			if (partIndex == 0 || (partIndex == 1 && fTextGenerator.getInsertTitlePage()))
			{
				// enter at very start -> insert pre-text paragraph
				fTextGenerator.setInsertPreTextPart(true, true);
				if (fTextGenerator.indexOfPart(part) != partIndex+1)
					Logger.getLogger(getClass()).debug("Failed to insert pre-text part");
			}
			else
			{
				// append a line break to the preceding part
				ElementTextPart precedingPart = fTextGenerator.getPart(partIndex-1);
				Document precedingPartText = precedingPart.getText();
				CharacterStyle style;
				ParagraphStyle paragraphStyle;
				// An empty preceding document has no last character or last paragraph, so its
				// default styles are used instead.
				if (precedingPartText.getTextLength() > 0)
				{
					style = precedingPartText.getCharacterStyle(precedingPartText.getTextLength()-1);
					paragraphStyle = precedingPartText.paragraphAt(precedingPartText.countParagraphs()-1).getParagraphStyle();
				}
				else
				{
					style = precedingPartText.getDefaultCharacterStyle();
					paragraphStyle = precedingPartText.getDefaultParagraphStyle();
				}
				
				fTextGenerator.insertTracked(precedingPartText, precedingPartText.getTextLength(), "\n", style, paragraphStyle);
			}
		}
	}
	
	private class AtElementStartBehavior extends AbstractAtStartBehavior
	{
		private final ElementTextPart fPart;

		AtElementStartBehavior(Document document, ElementTextPart part, Paragraph paragraph, int paragraphIndex, int offset)
		{
			super(document, paragraph, paragraphIndex, offset);
			fPart = part;
		}
		
		/**
		 * Leaves Enter to the caller inside an enabled scene heading's own text. At offset 0 of a
		 * sub-document whose first paragraph has text other than a lone newline, it opens a
		 * paragraph before the part. Any other case, or an exception, returns false.
		 */
		@Override
		public boolean handleEnter()
		{
			try
			{
				ElementTextPart.TextPartInfo partInfo = fPart.getTextPartForCompoundOffset(fOffset);
				if (fPart instanceof SceneHeadingTextPart)
				{
					SceneHeadingTextPart sceneHeadingPart = (SceneHeadingTextPart)fPart;
					if (sceneHeadingPart.getSceneHeadingsEnabled())
					{
						if (partInfo.document == sceneHeadingPart.getText())
							return false;
					}
				}
				Document document = partInfo.document;
				Paragraph firstParagraph = document.paragraphAt(0);
				if (partInfo.offset == 0 && firstParagraph.getTextLength() > 0 && !"\n".equals(firstParagraph.getText()))
				{
					// Keeps the caret one position further on, to follow the text pushed down by
					// the inserted paragraph.
					int offset = fTextGenerator.getControl().getSelection().x + 1;
					insertParagraphBeforePart(fPart);
					fTextGenerator.getControl().setSelection(offset);
					return true;
				}
			}
			catch (Exception e)
			{
				Logger.getLogger(getClass()).debug("Exception while handling ENTER at element start", e);
			}
			return false;
		}
	}
	
	private class InSceneHeadingBehavior extends AbstractAtStartBehavior
	{
		private final ElementTextPart fPart;

		InSceneHeadingBehavior(Document document, ElementTextPart part, Paragraph paragraph, int paragraphIndex, int offset)
		{
			super(document, paragraph, paragraphIndex, offset);
			fPart = part;
		}
		
		/**
		 * Always reports Enter as handled, even when an exception was only logged.
		 */
		@Override
		public boolean handleEnter()
		{
			try
			{
				ElementTextPart.TextPartInfo partInfo = fPart.getTextPartForCompoundOffset(fOffset);

				int endOffset;
				// At the start of a non-empty sub-document, the new paragraph goes before the
				// whole part. Otherwise a newline goes at offset 0 of the part's text, unless that
				// text is empty, and the caret moves to the paragraph end.
				if (partInfo.offset == 0 && partInfo.document.getTextLength() > 0)
				{
					endOffset = fTextGenerator.getControl().getSelection().x + 1;
					insertParagraphBeforePart(fPart);
				}
				else
				{
					Document document = fPart.getText();
					if (document.getTextLength() > 0)
					{
						CharacterStyle characterStyle = document.getDefaultCharacterStyle();
						fTextGenerator.insertTracked(document, 0, "\n", characterStyle);
					}
					endOffset = fParagraph.getDocumentEndOffset();
				}
				fTextGenerator.getControl().setSelection(endOffset);
			}
			catch (Exception e)
			{
				Logger.getLogger(getClass()).debug("Exception while handling ENTER in scene heading", e);
			}
			return true;
		}
	}
	
	/**
	 * Shared base for behaviors where the paragraph created after the split takes the dialog
	 * style.
	 */
	private abstract class DialogFollowsBehavior extends AbstractBehavior
	{
		DialogFollowsBehavior(Document document, Paragraph paragraph, int paragraphIndex, int offset)
		{
			super(document, paragraph, paragraphIndex, offset);
		}
		
		@Override
		protected ParagraphStyle getDefaultNextStyle()
		{
			return fTextGenerator.getTextSettings().getParagraphStyle(ScriptTextSettings.kDialogSpec.name);
		}
	}

	private class InCharacterNameBehavior extends DialogFollowsBehavior
	{
		InCharacterNameBehavior(Document document, Paragraph paragraph, int paragraphIndex, int offset)
		{
			super(document, paragraph, paragraphIndex, offset);
		}
	}
	
	private class InParentheticalBehavior extends DialogFollowsBehavior
	{
		InParentheticalBehavior(Document document, Paragraph paragraph, int paragraphIndex, int offset)
		{
			super(document, paragraph, paragraphIndex, offset);
		}
		
		
		/**
		 * Enter at the start of a parenthetical opens a dialog paragraph above it, not a
		 * default-styled one.
		 */
		@Override
		protected ParagraphStyle getDefaultPreviousStyle()
		{
			return fTextGenerator.getTextSettings().getParagraphStyle(ScriptTextSettings.kDialogSpec.name);
		}
		
		
		/**
		 * Treats a caret placed just before the closing parenthesis as the end. For example, in
		 * "(softly)\n" at in-paragraph offset 7, the text after is ")\n", and the ")" stays in the
		 * parenthetical.
		 */
		@Override
		protected boolean isAtParagraphEnd()
		{
			if (super.isAtParagraphEnd())
				return true;
			String textAfterOffset = getTextAfterOffset();
			return ")".equals(textAfterOffset) || ")\n".equals(textAfterOffset);
		}
	}
	
	private class InTransitionBehavior extends AbstractBehavior
	{
		InTransitionBehavior(Document document, Paragraph paragraph, int paragraphIndex, int offset)
		{
			super(document, paragraph, paragraphIndex, offset);
		}
		
		/**
		 * Treats a caret placed just before a trailing colon, with or without a newline after it,
		 * as the end of a transition.
		 */
		@Override
		protected boolean isAtParagraphEnd()
		{
			if (super.isAtParagraphEnd())
				return true;
			
			String textAfterOffset = getTextAfterOffset();
			return ":".equals(textAfterOffset) || ":\n".equals(textAfterOffset);
		}
	}
}
