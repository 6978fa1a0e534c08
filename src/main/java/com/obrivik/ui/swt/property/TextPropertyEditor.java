/*
 * Shows a TextProperty's document in a StyledText through a ScriptDocumentTextEditor built from
 * the given text settings. setProperty accepts only TextProperty values. adoptPropertyValue hands
 * the property's document to the editor, or clears it and disables the control when there is none.
 */
package com.obrivik.ui.swt.property;

import com.obrivik.model.ScriptDocument;
import com.obrivik.model.property.Property;
import com.obrivik.model.property.TextProperty;
import com.obrivik.model.property.TextPropertyInfo;
import com.obrivik.model.textsettings.TextSettings;
import com.obrivik.ui.swt.text.ScriptDocumentTextEditor;
import com.obrivik.ui.swt.text.StyledTextEditor;
import com.obrivik.ui.swt.text.TextEditor;

import com.obrivik.ui.swt.custom.StyledText;
import org.eclipse.swt.widgets.Display;

/**
 * Supports property-linked editing of a TextProperty inside an embedded StyledText widget.
 */
public class TextPropertyEditor extends SinglePropertyEditor<TextProperty>
{
	private final ScriptDocumentTextEditor	fEditor;

	private TextProperty					fProperty;

	public TextPropertyEditor(StyledText t, TextPropertyInfo propertyInfo, TextSettings textSettings)
	{
		super( propertyInfo.getID() );

		// The inner StyledTextEditor takes its i18n data and default paragraph and character
		// styles from the same settings passed to the wrapper.
		fEditor = new ScriptDocumentTextEditor( new StyledTextEditor( textSettings.getI18n(),
			textSettings.getDefaultParagraphStyle(),
			textSettings.getDefaultCharacterStyle() ), textSettings );

		// note: since this is a constructor, the actual property is unknown and will be obtained via setPropertyContainer()
		fEditor.getEditor().setControl( t );

		// With no property yet, this clears the editor's document and disables the control.
		adoptPropertyValue();
	}

	public final StyledText getControl()
	{
		return fEditor.getEditor().getControl();
	}


	public final TextEditor getEditor()
	{
		return fEditor.getEditor();
	}

	@Override
	protected void adoptPropertyValue()
	{
		if (fProperty != null)
		{
			getControl().setEnabled( true );
			getEditor().setDocument( fProperty.getValue() );
		}
		else
		{
			getEditor().setDocument( null );
			getControl().setEnabled( false );
		}
	}

	@Override
	public TextProperty getProperty()
	{
		return fProperty;
	}

	@Override
	protected boolean setProperty(Property property)
	{
		if (property == fProperty)
		{
			return true;
		}

		fProperty = null;

		if (property == null)
		{
			return true;
		}

		if (!( property instanceof TextProperty ))
		{
			return false;
		}

		// Unlike StringPropertyEditor, no first-adoption flag is set; adoptPropertyValue always
		// replaces the whole document.
		fProperty = (TextProperty)property;
		return true;
	}



	public boolean hasKeyboardFocus()
	{
		return getControl().isFocusControl();
	}

	public boolean grabKeyboardFocus()
	{
		return getControl().setFocus();
	}

	public void setEnabled(boolean enabled)
	{
		getControl().setEnabled( enabled );
	}

	public void doCommonSetup(ScriptDocument scriptDocument, Display display, boolean editable)
	{
		// Forwards the script document, display and editable flag to the ScriptDocumentTextEditor,
		// which does the shared setup.
		fEditor.doCommonSetup( scriptDocument, display, editable );
	}

}
