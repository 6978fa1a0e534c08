package com.obrivik.ui.swt.property;

import com.obrivik.model.property.Property;
import com.obrivik.model.property.PropertyChangeFilter;
import com.obrivik.model.property.PropertyContainer;
import com.obrivik.model.property.PropertyEvent;
import com.obrivik.model.property.PropertyListener;
import com.obrivik.util.ListenerList;

import java.util.ArrayList;
import java.util.List;

/**
 * Edits the single property with ID fPropertyID in the current container. It listens to that
 * container for the ID and pushes outside changes into the GUI through adoptPropertyValue().
 */
public abstract class SinglePropertyEditor<PropertyType extends Property> extends AbstractPropertyEditor implements PropertyListener
{
	protected final int							fPropertyID;
	protected PropertyContainer					fContainer;

	private List<PropertyChangeFilter>			fPropertyChangeFilters;

	/**
	 * True while this editor writes the property, so propertyChanged() does not re-adopt the
	 * change it just made.
	 */
	protected boolean							fChangingProperty;

	/**
	 * True while the GUI is being refreshed from the property, so subclasses can ignore the widget
	 * events that refresh causes.
	 */
	protected boolean							fAdoptingProperty;

	private ListenerList<PropertyEditorListener>	fEditorListeners;

	public SinglePropertyEditor(int propertyID)
	{
		fPropertyID = propertyID;
		fChangingProperty = false;
		fAdoptingProperty = false;
	}

	/**
	 * Sets the propertyContainer and adopts the value from the property in that container.
	 * Passing null is valid and effectively disconnects the editor from its property.
	 */
	@Override
	public final void setPropertyContainer(PropertyContainer propertyContainer)
	{
		// Same container: no re-listening, no re-adoption and no listener notification.
		if (fContainer == propertyContainer)
		{
			return;
		}

		if (fContainer != null)
		{
			// Unhook first, otherwise the old container keeps calling this editor.
			fContainer.removePropertyListener( this );
		}

		fContainer = propertyContainer;

		Property	property = null;
		if (fContainer != null)
		{
			property = propertyContainer.findProperty( fPropertyID );
		}

		// we don't keep listeners on properties that aren't the correct type
		if (setProperty( property ))
		{
			if (fContainer != null)
			{
				fContainer.addPropertyListener( fPropertyID, this );
			}
		}

		// Runs even for a null or wrongly typed property. setProperty() has then cleared the
		// subclass's property, so the widget is emptied.
		fAdoptingProperty = true;
		adoptPropertyValue();
		fAdoptingProperty = false;

		// Editor listeners hear of the new container only after the GUI shows its value.
		notifyPropertyContainerChanged();
	}

	/**
	 * PropertyChangeFilters added to this will be consulted prior to the value of the property being updated;
	 * the first filter who returns 'false' will veto the update.
	 */
	public final void addFilter(PropertyChangeFilter filter)
	{
		if (fPropertyChangeFilters == null)
		{
			fPropertyChangeFilters = new ArrayList<PropertyChangeFilter>( 2 );
		}

		// Adding the same filter twice throws.
		if (fPropertyChangeFilters.contains( filter ))
		{
			throw new RuntimeException( "PropertyChangeFilter added twice!" );
		}

		fPropertyChangeFilters.add( filter );
	}

	public final void removeFilter(PropertyChangeFilter filter)
	{
		if (fPropertyChangeFilters == null || !fPropertyChangeFilters.contains( filter ))
		{
			throw new RuntimeException( "PropertyChangeFilter was not added!" );
		}

		fPropertyChangeFilters.remove( filter );
		// An empty list is dropped so setValue() skips filtering entirely.
		if (fPropertyChangeFilters.size() == 0)
		{
			fPropertyChangeFilters = null;
		}
	}


	public abstract PropertyType getProperty();

	protected abstract boolean setProperty(Property property);

	public final int getPropertyID()
	{
		return fPropertyID;
	}

	public void propertyAboutToChange(PropertyEvent event)
	{}

	public final void propertyChanged(PropertyEvent event)
	{
		// Events are only expected from the current container.
		assert event.getPropertyContainer() == fContainer;

		// Editor listeners are told of every event delivered here, before the check for the edited
		// property.
		notifyPropertyChanged();

		if (event.getProperty() != getProperty())
		{
			return;
		}

		// Our own write: the GUI already holds the value.
		if (fChangingProperty)
		{
			// if we are changing the property, we will update the GUI as a result of the change
			return;
		}

		fAdoptingProperty = true;
		adoptPropertyValue();
		fAdoptingProperty = false;
	}

	/**
	 * Called when the value of the property being edited has been changed by some external source. <br>
	 * An editor should not call this method as a response to its GUI changing
	 */
	protected abstract void adoptPropertyValue();


	protected final boolean setValue(Property property, Property valueSource)
	{
		if (fPropertyChangeFilters != null)
		{
			// Iterating over a copy lets a filter add or remove filters during the loop without
			// ConcurrentModificationException.
			PropertyChangeFilter[]	filters = fPropertyChangeFilters.toArray(
				new PropertyChangeFilter[fPropertyChangeFilters.size()] );

			// One event is shared by all filters, with this editor as its source.
			PropertyEvent	event = new PropertyEvent( this, fContainer, valueSource, property );
			for (PropertyChangeFilter filter : filters)
			{
				if (!filter.acceptPropertyChange( event ))
				{
					// refuse to update
					return false;
				}
			}
		}

		return doSetValue( property, valueSource );
	}

	/**
	 * After filters give a thumbs-up, this is called to update the value of the property. The default implementation calls
	 * Property.assign(Changer, Property) but subclasses may override this for special behaviors.
	 */
	protected boolean doSetValue(Property property, Property valueSource)
	{
		// This editor is passed as the changer.
		return property.assign( this, valueSource );
	}

	public void addListener(PropertyEditorListener listener)
	{
		if (fEditorListeners == null)
		{
			fEditorListeners = new ListenerList<PropertyEditorListener>();
		}

		fEditorListeners.addListener( listener );
	}

	public void removeListener(PropertyEditorListener listener)
	{
		if (fEditorListeners == null)
		{
			return;
		}

		fEditorListeners.removeListener( listener );
		if (fEditorListeners.size() == 0)
		{
			fEditorListeners = null;
		}
	}

	protected void notifyPropertyContainerChanged()
	{
		if (fEditorListeners == null)
		{
			return;
		}

		for (PropertyEditorListener listener : fEditorListeners)
		{
			listener.propertyContainerChanged( this );
		}
	}

	protected void notifyPropertyChanged()
	{
		if (fEditorListeners == null)
		{
			return;
		}

		for (PropertyEditorListener listener : fEditorListeners)
		{
			listener.propertyChanged( this );
		}
	}


	public interface PropertyEditorListener
	{
		public void propertyContainerChanged(PropertyEditor editor);

		public void propertyChanged(PropertyEditor editor);
	}
}
