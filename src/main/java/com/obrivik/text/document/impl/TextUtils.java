/*
 * Static helpers that read paragraphs and documents to derive display text, positions and styles,
 * holding no state between calls. Annotation and removed-text objects count as invisible
 * one-character entries that are stripped from text or ignored when judging paragraph starts and
 * ends. Bullet numbering walks backwards from a paragraph, counting earlier bullets either by a
 * shared global key or by matching indent and bullet style. The style helpers derive a changed
 * CharacterStyle and reuse an existing one, from the named ancestor or the pool, before creating a
 * new one.
 */
package com.obrivik.text.document.impl;

import com.obrivik.text.annotation.AnnotationTextObject;
import com.obrivik.text.changes.TextChangeList;
import com.obrivik.text.document.CharacterStyleRun;
import com.obrivik.text.document.CharacterStyleRunList;
import com.obrivik.text.document.Document;
import com.obrivik.text.document.DocumentPart;
import com.obrivik.text.document.Paragraph;
import com.obrivik.text.document.RemovedText;
import com.obrivik.text.document.TextObject;
import com.obrivik.text.document.TextObjectList;
import com.obrivik.text.style.Bullet;
import com.obrivik.text.style.CharacterStyle;
import com.obrivik.text.style.CharacterStyleData;
import com.obrivik.text.style.ErrorUnderlineSuppression;
import com.obrivik.text.style.ParagraphStyle;
import com.obrivik.text.style.StyleSet;
import com.obrivik.textengine.CapsStyle;
import com.obrivik.textengine.ScriptLevel;
import com.obrivik.util.Length;
import com.obrivik.util.StringUtils;

import org.apache.log4j.Logger;

public class TextUtils
{
	/**
	 * Gets the effective text with character styles case applied
	 */
	public static String getEffectiveCaseText(Paragraph paragraph)
	{
		StringBuilder sb = new StringBuilder();
		
		int offset = 0;
		// Runs are read back to back from offset 0, so each run's text starts where the previous
		// run ended; any caps style other than REGULAR renders its run in upper case.
		for (CharacterStyleRun run : paragraph.getCharacterStyles())
		{
			int length = run.getLength();
			String text = paragraph.getText(offset, length);
			CapsStyle capsStyle = run.getStyle().getCapsStyle();
			
			if (capsStyle != CapsStyle.REGULAR)
			{
				text = StringUtils.toUpperCaseEachChar(text);
			}
			
			sb.append(text);
			offset += length;
		}
		
		return sb.toString();
	}
	
	public static Paragraph toUpperCase(Paragraph paragraph)
	{
		String oldString = paragraph.getText();
		String newString = oldString.toUpperCase();
		if (oldString.equals(newString))
		{
			return paragraph;
		}
		
		MutableParagraph newParagraph = 
			new MutableParagraph(paragraph.getParagraphStyle());
		
		CharacterStyleRunList characterStyles = paragraph.getCharacterStyles();
		TextObjectList characterObjects = paragraph.getTextObjectsNoCopy();
		TextChangeList textChanges = paragraph.getTextChangesNoCopy();
		
		int newStringLength = newString.length();
		int oldStringLength = oldString.length();
		// Equal lengths keep every character at its position, so styles, objects and changes can
		// be laid onto the new text unchanged.
		if (oldStringLength == newStringLength)
		{
			newParagraph.insert(
				0,
				newString,
				characterStyles,
				characterObjects,
				textChanges );
		}
		else
		{
			// The upper case text has a different length, so the character
			// styles can't be applied to it directly.
			
			newParagraph.insert(
				0,
				oldString,
				characterStyles,
				characterObjects,
				textChanges );
			
			// Build up the new string one character at a time, replacing using
			// MutableParagraph after finding upper case offset.
			
			int newOffset = 0;
			// newOffset tracks where the current old character sits after earlier expansions: for
			// "aß", 'a' becomes 'A' at 0, then 'ß' at 1 becomes "SS" with its one-character style
			// stretched to 2, leaving newOffset at 3.
			for (int oldOffset = 0; oldOffset < oldStringLength; oldOffset++)
			{
				String oldChar = oldString.substring(oldOffset, oldOffset + 1);
				
				// Keep object replacement chars unchanged.
				if (oldChar.equals("\ufffc"))
				{
					newOffset++;
					continue;
				}
				
				MutableCharacterStyleRunList newStyles = 
					newParagraph.getCharacterStyles(newOffset, 1);
				
				String upperCaseChar = oldChar.toUpperCase();
				if (upperCaseChar.length() > 1)
				{
					newStyles.resize(upperCaseChar.length());
				}
				
				newParagraph.replace(newOffset, 1, upperCaseChar, newStyles, null, null);
				newOffset += upperCaseChar.length();
			}
		}
		
		return newParagraph;
	}
	
	public static int getBulletIndex(DocumentPart document, int paragraphIndex)
	{
		// Gives a zero-based position within the bullet sequence, or -1 for a paragraph without a
		// bullet.
		ParagraphStyle style = document.paragraphAt(paragraphIndex).getParagraphStyle();
		Bullet bullet = style.getBullet();
		if(bullet == null)
		{
			return -1;
		}
		
		String globalKey = bullet.getGlobalKey();
		if(globalKey != null)
		{
			return getGlobalBulletIndex(document, paragraphIndex, style, globalKey);
		}
		
		return getIndentBulletIndex(document, paragraphIndex, style, bullet);
	}
	
	private static int getIndentBulletIndex(DocumentPart document, int limitIndex,
	        ParagraphStyle limitStyle, Bullet limitBullet)
	{
		Length indent = limitStyle.getLeftIndent();
		int bulletIndex = -1;
		
		Bullet.Style bulletType = limitBullet.getStyle();
		int currentIndex = limitIndex;
		
		int delta = - 1;
		
		// The walk starts at the paragraph itself. Deeper-indented paragraphs are skipped so
		// nested items don't break the count. Same-indent bullets of the same type are counted,
		// while same-indent NONE bullets are passed over. A missing bullet, incompatible indent
		// units, a shallower indent or another bullet type ends it. Four same-type bullets at
		// equal indent give index 3 for the last.
		while(currentIndex >= 0)
		{
			ParagraphStyle style = document.paragraphAt(currentIndex).getParagraphStyle();
			Bullet bullet = style.getBullet();
			Length length = style.getLeftIndent();
			
			if(bullet == null || !indent.isCompatibleWith(length))
			{
				return bulletIndex;
			}
			else
			{
				int compare = length.compareTo(indent);
				if(compare < 0)
				{
					return bulletIndex;
				}
				
				if(compare == 0 && bullet.getStyle() != Bullet.Style.NONE)
				{
					if(bullet.getStyle() == bulletType)
					{
						bulletIndex++;
						// The restarting paragraph is counted before the walk ends, so it numbers
						// as 0 and later ones count up from it.
						if(bullet.doesResetNumbering())
						{
							return bulletIndex;
						}
					}
					else
					{
						return bulletIndex;
					}
				}
			}
			
			currentIndex += delta;
		}
		
		return bulletIndex;
	}
	
	private static int getGlobalBulletIndex(DocumentPart document, 
			int limitIndex, ParagraphStyle limitStyle, String globalKey)
	{
		int bulletIndex = -1;
		int currentIndex = limitIndex;
		
		int delta = -1;
		PARAGRAPHS:
		while(currentIndex >= 0)
		{
			ParagraphStyle style = document.paragraphAt(currentIndex).getParagraphStyle();
			Bullet bullet = style.getBullet();
			
			// Unlike the indent walk, paragraphs with another key or no bullet don't stop the
			// search; it runs to the document start unless a restarting bullet with this key comes
			// first.
			if(bullet != null && 
				bullet.getStyle() != Bullet.Style.NONE && 
				globalKey.equals(bullet.getGlobalKey()))
			{
				bulletIndex++;
				if(bullet.doesResetNumbering())
				{
					break PARAGRAPHS;
				}
			}
			
			currentIndex += delta;
		}
		
		return bulletIndex;
	}
	
	public static boolean isEmptyParagraph(Document document, int offset)
	{
		// Offsets outside the text, including one equal to the text length, count as an empty
		// paragraph.
		if(offset < 0 || offset >= document.getTextLength())
		{
			return true;
		}
		
		int paragraphIndex = document.paragraphIndexForOffset(offset);
		return isEmptyParagraph(document.paragraphAt(paragraphIndex));
	}
	
	public static boolean isInvisibleTextObject(TextObject object)
	{
		return (object instanceof AnnotationTextObject) || 
			(object instanceof RemovedText);
	}
	
	/**
	 * Returns a string representation of the paragraph within the specified
	 * range. The String returned eliminates invisible "in-band" characters
	 * in the text as are returned by {@link DocumentPart#getText(int, int)}
	 */
	public static String getTextWithoutInvisibleTextObjects(DocumentPart paragraph,
			int offset, int length)
	{
		String text = paragraph.getText(offset, length);
		// Passing true asks for offsets relative to offset, so they index straight into text;
		// deleting from the last object backwards keeps earlier positions valid, since each object
		// fills one character.
		TextObjectList objects = paragraph.getTextObjects(offset, length, true);
		if(objects.countObjects() > 0)
		{
			StringBuilder builder = new StringBuilder(text);
			
			for(int i = objects.countObjects()-1; i >= 0; i--)
			{
				TextObject object = objects.objectAt(i);
				if(isInvisibleTextObject(object))
				{
					int charOffset = objects.offsetAt(i);
					builder.delete(charOffset, charOffset+1);
				}
			}
			
			if(builder.length() < text.length())
			{
				text = builder.toString();
			}
		}
		
		return text;
	}
	
	public static String getTextAfterOffsetWithoutInvisibleObjects(
			DocumentPart documentPart, int offset)
	{
		int length = documentPart.getTextLength() - offset;
		if(length == 0)
		{
			return "";
		}
		
		return TextUtils.getTextWithoutInvisibleTextObjects(documentPart, offset, length);
	}
	
	public static boolean isAtParagraphStart(Paragraph paragraph, int offset)
	{
		if(offset == 0)
		{
			return true;
		}
		
		TextObjectList objects = paragraph.getTextObjectsNoCopy(0, offset, false);
		if(objects.countObjects() == 0)
		{
			return false;
		}
		
		// True only when every character before offset is an invisible object, each taking one
		// character; annotations at 0 and 1 put offset 2 at the start.
		int invisibleCount = 0;
		for(int i = 0; i < objects.countObjects(); i++)
		{
			TextObject object = objects.objectAt(i);
			if(isInvisibleTextObject(object))
			{
				invisibleCount++;
			}
		}
		
		return invisibleCount == offset;
	}
	
	public static boolean isAtParagraphEnd(Document document, int offset)
	{
		if(offset < 0)
		{
			return false;
		}
		
		if(offset >= document.getTextLength())
		{
			return true;
		}
		
		Paragraph paragraph = document.getParagraphAtOffset(offset);
		// The document offset is made paragraph-relative, and it counts as an end when nothing
		// visible, or only the separator, remains after it.
		String text = getTextAfterOffsetWithoutInvisibleObjects(paragraph, offset - paragraph.getDocumentOffset());
		return (text.length() == 0) || "\n".equals(text);
	}
	
	/**
	 * Returns true if the paragraph has no text, or contains only the
	 * paragraph separator.
	 */
	public static boolean isEmptyParagraph(Paragraph paragraph)
	{
		int paragraphTextLength = paragraph.getTextLength();
		if (paragraphTextLength == 0)
		{
			return true;
		}
		
		if (paragraphTextLength == 1 && 
			"\n".equals(paragraph.getText()))
		{
			return true;
		}
		
		return false;
	}
	
	public static CharacterStyle setErrorUnderlineSuppression(
			CharacterStyle style, ErrorUnderlineSuppression suppression,
			StyleSet<CharacterStyle, CharacterStyleData, CharacterStyle.Property> pool)
	{
		if(style.getErrorUnderlineSuppression() ==  suppression)
		{
			return style;
		}
		
		// Reuse order: the named ancestor, or the style itself when there is none, if the changed
		// data equals its data; then a pooled style with that parent and data; else a new style on
		// that parent, which this method does not add to the pool.
		CharacterStyleData styleData = style.getStyleData();
		
		styleData = styleData.setErrorUnderlineSuppression(suppression);
		
		// choose parent to reuse (as an "intern")
		CharacterStyle parent = style.getNamedAncestor();
		if(parent == null)
		{
			parent = style;
		}
		
		// same data as the parent
		if(styleData.equals(parent.getStyleData()))
		{
			Logger.getLogger(TextUtils.class).trace(
				"setErrorUnderlineSuppression(): Used named style");
			return parent;
		}
		
		// attempt to use from style pool
		CharacterStyle result = pool.get(parent, styleData, null);
		if(result != null)
		{
			Logger.getLogger(TextUtils.class).trace(
				"setErrorUnderlineSuppression(): Used cached style");
			return result;
		}
		
		Logger.getLogger(TextUtils.class).trace(
				"setErrorUnderlineSuppression(): Created new style");
		return new CharacterStyle(parent, styleData);
	}
	
	/**
	 * Get the CharacterStyle that should be used for a footnote 
	 * annotation anchor: the style found at the insertion point, 
	 * with its font set to SUPERSCRIPT.
	 */
	public static CharacterStyle getFootnoteStyle(Document document, int insertionPoint,
			StyleSet<CharacterStyle, CharacterStyleData, CharacterStyle.Property> pool)
	{
		CharacterStyle mainStyle = document.styleAtOffsetOrDefault(insertionPoint);
		CharacterStyleData styleData = mainStyle.getStyleData();
		
		styleData = styleData.setFont(styleData.getFont().setScriptLevel(ScriptLevel.SUPERSCRIPT));
		
		CharacterStyle parent = mainStyle.getNamedAncestor();
		if(parent == null)
		{
			parent = mainStyle;
		}
		
		// The reuse steps match setErrorUnderlineSuppression without its data-equality check: a
		// pooled match is taken, otherwise a new style is made and not added to the pool.
		CharacterStyle result = pool.get(parent, styleData, null);
		if(result == null)
		{
			result = new CharacterStyle(parent, styleData);
		}
		return result;
	}
}
