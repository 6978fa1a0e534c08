/*
 * Binds a StringProperty to a Text or StyledText widget in both directions. Typing fires a modify
 * listener that writes the widget text into the property, with fChangingProperty set so the
 * superclass's propertyChanged skips re-adopting. External changes reach adoptPropertyValue under
 * fAdoptingProperty, so the resulting setText events are not written back. setProperty marks a
 * newly bound property for a first adoption that puts the caret at the start, and disposing the
 * widget detaches the editor from its container.
 */
package com.obrivik.ui.swt.property;

import com.obrivik.edit.SignificantEditDetector;
import com.obrivik.model.property.Property;
import com.obrivik.model.property.StringProperty;
import com.obrivik.util.ChangedTextSelection;

import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

public class StringPropertyEditor extends SinglePropertyEditor<StringProperty>
{
	private final Control							fControl;

	/**
	 * Null when no container is set or the found property is not a StringProperty; the widget is
	 * then disabled and empty.
	 */
	private StringProperty							fProperty;

	private final SignificantEditDetector			fSignificantEditDetector;

	/**
	 * True only between binding a new property in setProperty and the next adoptPropertyValue,
	 * which then skips the diff-based selection.
	 */
	private boolean									fInitialValueAdoption;

	private ValueFilter								fValueFilter;


	public StringPropertyEditor(Text control, int propertyID)
	{
		this( propertyID, control );
	}

	public StringPropertyEditor(StyledText control, int propertyID)
	{
		this( propertyID, control );
	}

	/**
	 * 
	 * @param propertyControl
	 *            This should be a Text or StyledText
	 */
	private StringPropertyEditor(int propertyID, Control propertyControl)
	{
		super( propertyID );

		fControl = propertyControl;

		ModifyListener	listener = new ModifyListener()
		{

			public void modifyText(ModifyEvent event)
			{
				if (fProperty == null)
				{
					return;
				}

				if (fAdoptingProperty)
				{
					return;
				}

				fChangingProperty = true;
				// The event time lets the detector decide whether this keystroke counts as a
				// significant edit, passed as the third argument.
				fProperty.setValue( this, getWidgetText(),
					fSignificantEditDetector.isSignificantEdit( event.time ) );
				fChangingProperty = false;
			}
		};


		if (propertyControl instanceof Text)
		{
			( (Text)propertyControl ).addModifyListener( listener );
		}
		else if (propertyControl instanceof StyledText)
		{
			( (StyledText)propertyControl ).addModifyListener( listener );
		}
		else
		{
			throw new RuntimeException( "Control type not supported" );
		}

		fControl.addDisposeListener( new DisposeListener()
		{
			public void widgetDisposed(DisposeEvent e)
			{
				// Detaching on dispose removes the property listener; adoptPropertyValue returns
				// at once on a disposed control, so no widget call follows.
				setPropertyContainer( null );
			}
		} );

		fSignificantEditDetector = new SignificantEditDetector();

		fInitialValueAdoption = false;
		// fProperty is still null here, so this disables the widget and empties it; the modify
		// listener returns early for the same reason.
		adoptPropertyValue();
	}

	/**
	 * If set, this will be consulted prior to the property's value being put into the text widget.
	 */
	public final void setValueFilter(ValueFilter filter)
	{
		fValueFilter = filter;
	}

	/**
	 * Get the text from the embedded widget
	 */
	public final String getWidgetText()
	{
		if (fControl instanceof Text)
		{
			return ( (Text)fControl ).getText();
		}

		if (fControl instanceof StyledText)
		{
			return ( (StyledText)fControl ).getText();
		}

		return "";
	}

	public Control getControl()
	{
		return fControl;
	}


	public void refreshPropertyValue()
	{
		fAdoptingProperty = true;
		adoptPropertyValue();
		fAdoptingProperty = false;
	}

	@Override
	protected void adoptPropertyValue()
	{
		if (fControl.isDisposed())
		{
			return;
		}

		if (fProperty != null)
		{
			String	oldValue = getWidgetText();
			String	newValue = fProperty.getValue();

			if (fValueFilter != null)
			{
				newValue = fValueFilter.getValue( fProperty, newValue );
			}

			// are we adopting the textProperty that we were just constructed with?
			int		changeStart, changeEnd;
			if (fInitialValueAdoption)
			{
				changeStart = 0;
				changeEnd = -1;
				fInitialValueAdoption = false;
			}
			else
			{
				// if we are just getting some external modification event we want to minimally update the widget text
				// so as to not cause any scroll in the text widget.
				ChangedTextSelection.Selection	changed = ChangedTextSelection.findChangedText( oldValue, newValue );
				changeStart = changed.start;
				changeEnd = changed.end;
			}

			if (fControl instanceof Text)
			{
				Text	text = (Text)fControl;
				text.setEnabled( true );
				text.setText( newValue );

				if (text.isFocusControl())
				{
					// setSelection takes an exclusive end, hence the added one; in the initial
					// case 0 and -1 give setSelection(0, 0), a caret at the start.
					text.setSelection( changeStart, changeEnd + 1 );
				}
			}
			else if (fControl instanceof StyledText)
			{
				StyledText	text = (StyledText)fControl;
				text.setEnabled( true );
				text.setText( newValue );

				if (text.isFocusControl())
				{
					text.setSelection( changeStart, changeEnd + 1 );
				}
			}
		}
		else
		{
			if (fControl instanceof Text)
			{
				Text	text = (Text)fControl;
				text.setEnabled( false );
				text.setText( "" );
			}
			else if (fControl instanceof StyledText)
			{
				StyledText	text = (StyledText)fControl;
				text.setEnabled( false );
				text.setText( "" );
			}
		}
	}


	@Override
	public StringProperty getProperty()
	{
		return fProperty;
	}

	@Override
	protected boolean setProperty(Property property)
	{
		// Rebinding the same property leaves fInitialValueAdoption unchanged, so the caret logic
		// is not reset.
		if (property == fProperty)
		{
			return true;
		}

		fProperty = null;

		if (property == null)
		{
			return true;
		}

		if (!(property instanceof StringProperty))
		{
			// Returning false tells the superclass not to listen to this container, while
			// fProperty stays null so the widget is disabled.
			return false;
		}

		fProperty = (StringProperty)property;
		fInitialValueAdoption = true;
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



	public interface ValueFilter
	{
		public String getValue(Property property, String value);
	}
}
