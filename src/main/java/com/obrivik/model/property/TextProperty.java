/*
 * Wraps one styled text Document, created once and then edited in place, together with the
 * TextSettings that supply its styles. Every constructor, including the private copy one, ends by
 * attaching a listener that forwards the document's textChanging and textChanged events to the
 * owning PropertyContainer. Copying comes in two forms: clone gives an independent document copy
 * that keeps the same settings, while the public copy constructor rebuilds the document under
 * other settings and maps the styles by name. Assign and clear change the document directly;
 * neither calls notifyValueAboutToChange or generateUndoableEdit.
 */
package com.obrivik.model.property;

import com.obrivik.edit.TextLevelManager;
import com.obrivik.i18n.I18n;
import com.obrivik.model.textsettings.TextSettings;
import com.obrivik.text.document.Document;
import com.obrivik.text.document.DocumentFactory;
import com.obrivik.text.document.DocumentListener;
import com.obrivik.text.document.TextChangeEvent;
import com.obrivik.text.document.impl.DefaultDocumentFactory;
import com.obrivik.text.style.CharacterStyle;
import com.obrivik.text.style.ParagraphStyle;

/** An arbitrary text property with a text document style.
 *  Requires to keep someone to manage the text styles present in it. */
public class TextProperty extends Property
{
	private final Document fValue;
	private final TextSettings fTextSettings;
	
	/** Creates a document instance from the pre-configured default styles. */
	private static Document createDocument(final TextSettings textSettings)
	{
		// Either default style may be null; the overload below replaces a missing one with a
		// freshly constructed style.
		final ParagraphStyle defaultParagraphStyle = textSettings.getDefaultParagraphStyle();
		final CharacterStyle defaultCharacterStyle = textSettings.getDefaultCharacterStyle();
		return createDocument(textSettings.getI18n(), defaultParagraphStyle, defaultCharacterStyle);
	}
	
	/** Creates a document instance from the given styles, falling back to new styles if missing. */
	private static Document createDocument(final I18n localization, ParagraphStyle paragraphStyle, CharacterStyle characterStyle)
	{
		final DocumentFactory factory = new DefaultDocumentFactory(localization);
		if (paragraphStyle == null)
		{
			paragraphStyle = new ParagraphStyle();
		}
		if (characterStyle == null)
		{
			characterStyle = new CharacterStyle();
		}
		
		return factory.createDocument(paragraphStyle, characterStyle);
	}
	
	public TextProperty(final TextPropertyInfo info, final TextSettings textSettings)
	{
		super(info);
		
		fValue = createDocument(textSettings);
		fTextSettings = textSettings;
		
		// The listener can only be attached once fValue exists; without it, edits to the document
		// never reach the container.
		addDocumentListener();
	}
	
	public TextProperty(final TextPropertyInfo info, final TextSettings textSettings, final String styleName)
	{
		// The same name is looked up as both a paragraph style and a character style; a lookup
		// that yields null falls back to a new default-constructed style in createDocument.
		this(info, textSettings, textSettings.getParagraphStyle(styleName), textSettings.getCharacterStyle(styleName));
	}
	
	public TextProperty(final TextPropertyInfo info, final TextSettings textSettings, final ParagraphStyle paragraphStyle, final CharacterStyle characterStyle)
	{
		super(info);
		
		fValue = createDocument(textSettings.getI18n(), paragraphStyle, characterStyle);
		fTextSettings = textSettings;
		
		addDocumentListener();
	}
	
	private TextProperty(final TextProperty orig)
	{
		super(orig.getInfo());
		// The clone gets its own document copy but shares the same TextSettings object with the
		// original.
		fValue = orig.fValue.clone();
		fTextSettings = orig.fTextSettings;
		
		addDocumentListener();
	}
	
	/** Clones a text property with new text settings (possibly remapping the styles). */
	public TextProperty(final TextProperty orig, TextSettings textSettings)
	{
		super((TextPropertyInfo) orig.getInfo());
		final ParagraphStyle origParagraphStyle = orig.fValue.getDefaultParagraphStyle();
		final CharacterStyle origCharacterStyle = orig.fValue.getDefaultCharacterStyle();
		final String origParagraphStyleName = origParagraphStyle.getName();
		final String origCharacterStyleName = origCharacterStyle.getName();
		
		// Translate mapped styles to new ones
		ParagraphStyle paragraphStyle = textSettings.getParagraphStyle(origParagraphStyleName);
		// If the original's style name is unknown in the target settings, the target's default
		// style is used instead, and the same holds for the character style below.
		if(paragraphStyle == null)
		{
			paragraphStyle = textSettings.getDefaultParagraphStyle();
		}
		CharacterStyle characterStyle = textSettings.getCharacterStyle(origCharacterStyleName);
		if(characterStyle == null)
		{
			characterStyle = textSettings.getDefaultCharacterStyle();
		}
		
		final I18n localization = textSettings.getI18n();
		fValue = createDocument(localization, paragraphStyle, characterStyle);
		fTextSettings = textSettings;

		// Copy mapped content
		final DefaultDocumentFactory factory = new DefaultDocumentFactory(localization);
		// The original content is rebuilt with the target settings' mapped paragraph and character
		// styles, using the chosen styles as fallbacks, and then loaded into the new document.
		final Document document = TextLevelManager.replaceStyles(orig.fValue, 
				paragraphStyle, 
				characterStyle, 
				fTextSettings.getMappedParagraphStyles(), 
				fTextSettings.getMappedCharacterStyles(), 
				factory);			
		fValue.setText(document);
		
		addDocumentListener();
	}
	
	private void addDocumentListener()
	{
		fValue.addDocumentListener(new DocumentListener()
			{
				
				@Override
				public void textChanging(TextChangeEvent textChangeEvent)
				{
					PropertyContainer container = getContainer();
					// While the property belongs to no container, document events are dropped.
					if (container == null)
					{
						return;
					}
					container.notifyPropertyAboutToChange(textChangeEvent.getSource(), TextProperty.this);
				}
				
				@Override
				public void textChanged(TextChangeEvent textChangeEvent)
				{
					PropertyContainer container = getContainer();
					if (container == null)
					{
						return;
					}
					container.notifyPropertyChanged(textChangeEvent.getSource(), TextProperty.this, TextProperty.this);
				}
			});
	}
	
	@Override
	public boolean isEqual(Property p)
	{
		if(!(p instanceof TextProperty))
			return false;
		final TextProperty p2 = (TextProperty) p;
	
		return fValue.equals(p2.fValue);
	}
	
	@Override
	public boolean assign(final Object source, final Property property)
	{
		// Assign takes the same path as assignNoUndo, so this class records no undoable edit here.
		return assignNoUndo(source, property);
	}
	
	@Override
	public boolean assignNoUndo(final Object source, final Property property)
	{
		if(!(property instanceof TextProperty))
			return false;
		final TextProperty p2 = (TextProperty) property;
		
		// Replace styles to relate to those of this object
		final Document document = TextLevelManager.replaceStyles(p2.fValue, fTextSettings);			
		// The incoming text is first restyled against this property's settings, so the comparison
		// and the copied text use this object's styles; equal content returns false.
		if (!fValue.equals(document))
		{
			fValue.setText(document);
			return true;
		}
		else
		{
			return false;
		}
	}
	
	@Override
	public String valueAsLocalizedString(I18n localization)
	{
		return fValue.getText();
	}
	
	@Override
	public String valueAsString()
	{
		return fValue.getText();
	}
	
	@Override
	public boolean isDefaultValue()
	{
		// Only the text length matters, so an empty document counts as default whatever its styles
		// are.
		return fValue.getTextLength() == 0;
	}
	
	@Override
	public boolean clear(Object source)
	{
		// Clearing removes the whole text range in place and returns false when the document is
		// already empty.
		final int length = fValue.getTextLength();
		if (length == 0)
		{
			return false;
		}
		else
		{
			fValue.remove(0, length);
			return true;
		}
	}

	/**
	 * The live document is returned, so a caller's edits reach the container through the listener.
	 */
	public final Document getValue()
	{
		return fValue;
	}
	
	public final TextSettings getTextSettings()
	{
		return fTextSettings;
	}
	
	@Override
	public TextProperty clone()
	{
		return new TextProperty(this);
	}
}
