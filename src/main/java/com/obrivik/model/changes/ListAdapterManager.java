package com.obrivik.model.changes;

import com.obrivik.model.ScriptElement;
import com.obrivik.model.ScriptElementList;
import com.obrivik.textengine.Color;
import com.obrivik.util.ListListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Helper class for managers that store their data in a {@link ScriptElementList} container.
 * Builds a mapping from the container's elements' handles to the element objects,
 * and maintains the mapping according to changes of the container.
 * Allows retrieval of color properties for particular handles.
 * <p><b>Note:</b> The manager needs to be initialized with {@code init()} after setting up its fields,
 * and needs to be disposed via {@code dispose()} when it is no longer used.
 */
abstract class ListAdapterManager
{
	/** The list that is being maintained. */
	private final ScriptElementList fElements;
	/** Property ID of the handle. */
	private final int fHandlePropertyID;
	/** Property ID of the color. */
	private final int fColorPropertyID;

	/** This map maps from element handle to the element itself. */
	private final HashMap<String, ScriptElement> fHandleToElementMap;
	/** This set stores already logged warnings, to avoid redundant output. */
	private final HashSet<String> fLoggedWarnings;

	/** Listener for changes of the element container. */
	private final ListListener<ScriptElement> fListListener;

	/**
	 * Constructor.
	 *
	 * @param elements the list to be managed
	 * @param handlePropertyID the property ID of the handle
	 * @param colorPropertyID the property ID of the color
	 */
	public ListAdapterManager(ScriptElementList elements, int handlePropertyID, int colorPropertyID)
	{
		fElements = elements;
		fHandlePropertyID = handlePropertyID;
		fColorPropertyID = colorPropertyID;

		fHandleToElementMap = new HashMap<String, ScriptElement>();
		fLoggedWarnings = new HashSet<String>();

		fListListener = new ListListener<ScriptElement>() {
			@Override
			public void elementRemoved(int index, ScriptElement element)
			{
				// Applies the same filter as addElement, so elementRemoved is never called for an
				// element that could not have been added.
				if(!isAcceptedElement(element))
					return;

				String handle = getHandle(element);
				if(fHandleToElementMap.get(handle) != element)
					return;
				fHandleToElementMap.remove(handle);
				ListAdapterManager.this.elementRemoved(element);
			}

			@Override
			public void elementAdded(int index, ScriptElement element)
			{
				addElement(element, index);
			}
		};
	}

	/**
	 * Returns the handle for the specified script element.
	 *
	 * @param element the script element
	 *
	 * @return the handle
	 */
	private String getHandle(ScriptElement element)
	{
		// A missing handle property yields "", which addElement treats the same as a null handle.
		return element.getValue(fHandlePropertyID, "");
	}

	/**
	 * Checks whether the specified script element is a valid element for this container.
	 * Elements for which this method returns {@code false} are ignored by this manager.
	 *
	 * @param element the script element
	 *
	 * @return {@code true} if the element is an accepted element for this container, {@code false} otherwise
	 */
	protected abstract boolean isAcceptedElement(ScriptElement element);

	/**
	 * Called when the specified element has no handle that can be used for the mapping.
	 *
	 * @param elements the list containing the element without a handle
	 * @param index the index of the element in the list
	 */
	protected abstract void handleNoHandleElement(ScriptElementList elements, int index);

	/**
	 * Called when the specified element has a handle that is a duplicate of another element already added to this manager.
	 *
	 * @param elements the list containing the element with the duplicate handle
	 * @param index the index of the element in the list
	 */
	protected abstract void handleDuplicateHandleElement(ScriptElementList elements, int index);

	/**
	 * Notify this manager that the specified element has been added.
	 *
	 * @param element the element that has been added
	 */
	protected abstract void elementAdded(ScriptElement element);

	/**
	 * Notify this manager that the specified element has been removed.
	 *
	 * @param element the element that has been removed
	 */
	protected abstract void elementRemoved(ScriptElement element);

	/**
	 * Initializes this manager.
	 * Builds the initial mapping of handles to elements and adds this manager as listener.
	 */
	public void init()
	{
		// Iterating from the end keeps the indices still to be visited valid if a handler removes
		// the element at the given index. It also means that among elements sharing a handle, the
		// one with the highest index is mapped and the lower ones are reported as duplicates.
		for(int i = fElements.size() - 1; i >= 0; --i)
			addElement(fElements.get(i), i);

		// The listener is registered only after the initial pass. Elements present at init are
		// therefore announced once, through addElement, and changes the handlers make during the
		// pass are not fed back through the listener.
		fElements.addListener(fListListener);
	}

	/**
	 * Destroys this manager.
	 * Removes this manager as listener.
	 */
	public void dispose()
	{
		fElements.removeListener(fListListener);
	}

	/**
	 * Adds an element to this manager.
	 *
	 * @param element the element
	 * @param index the element's index in the list
	 */
	private void addElement(ScriptElement element, int index)
	{
		// Rejected elements are only logged and get no callback.
		if(!isAcceptedElement(element))
		{
			Logger.getLogger(getClass()).warn("Ignoring invalid element at index " + index);
			return;
		}

		String handle = getHandle(element);
		// Elements without a handle stay in the list but are not mapped. The subclass decides
		// through the handler what to do with them.
		if(handle == null || handle.length() == 0)
		{
			Logger.getLogger(getClass()).warn("Ignoring element with invalid handle at index " + index);
			handleNoHandleElement(fElements, index);
			return;
		}

		// The first element stored for a handle keeps the mapping. A later one goes only to the
		// handler and gets no elementAdded call.
		if(fHandleToElementMap.containsKey(handle))
		{
			Logger.getLogger(getClass()).warn("Ignoring duplicate element at index " + index + ", handle: " + handle);
			handleDuplicateHandleElement(fElements, index);
			return;
		}

		Logger.getLogger(getClass()).trace("stored mapping for element '" + handle + "'");
		// The mapping is stored before elementAdded runs, so the subclass can already look the
		// element up by its handle.
		fHandleToElementMap.put(handle, element);

		elementAdded(element);
	}

	/**
	 * Returns the script element for the specified handle.
	 *
	 * @param handle the element handle
	 *
	 * @return the script element, or {@code null} if there is no element for the specified handle
	 */
	public ScriptElement getElement(String handle)
	{
		return fHandleToElementMap.get(handle);
	}

	/**
	 * Returns the color for the specified handle.
	 *
	 * @param handle the element handle
	 * @param defaultColor the default color that is used if no color could be found
	 *
	 * @return the color for the specified handle
	 */
	public Color getColor(String handle, Color defaultColor)
	{
		try
		{
			// For an unknown or null handle, getElement returns null and the call throws. The
			// catch below then returns the default color.
			return getElement(handle).getValue(fColorPropertyID, defaultColor);
		}
		catch (Exception e)
		{
			String msg = "Did not find color for " + handle;
			// Each distinct message is logged only once per manager. The set only grows, by one
			// entry per distinct handle that failed.
			if(!fLoggedWarnings.contains(msg))
			{
				Logger.getLogger(getClass()).warn(msg, e);
				fLoggedWarnings.add(msg);
			}
		}
		return defaultColor;
	}

	/**
	 * Checks whether a certain element with the specified handle exists in this manager.
	 *
	 * @param handle the element handle
	 *
	 * @return {@code true} if an element for the specified handle exists, {@code false} otherwise
	 */
	public boolean containsHandle(String handle)
	{
		return fHandleToElementMap.containsKey(handle);
	}

	/**
	 * Retrieves all elements currently stored in this manager.
	 *
	 * @return a list of all elements
	 */
	public List<ScriptElement> getElements()
	{
		// The map has no order, so the result is sorted by each element's index in the list.
		ArrayList<ScriptElement> result = new ArrayList<>(fHandleToElementMap.values());
		Collections.sort(result, new Comparator<ScriptElement>()
		{
			@Override
			public int compare(ScriptElement o1, ScriptElement o2)
			{
				return o1.getIndex() - o2.getIndex();
			}
		});
		return result;
	}
}
