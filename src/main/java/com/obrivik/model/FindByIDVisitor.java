package com.obrivik.model;

import com.obrivik.model.property.Property;

import java.util.UUID;

/**
 * <p>A visitor which finds the element with the given ID, and returns that element if found. If the "search in references" option is set, also searches inside the references and returns them.</p>
 * 
 */
public class FindByIDVisitor extends DefaultScriptElementVisitor {
	private final UUID fID;
	private final boolean fSearchInReferences;
	private ScriptElement fFoundElement;
	
	/**
	 * Constructs a new visitor object.
	 * 
	 * @param id1					The unique ID of the element to find.
	 * @param searchInReferences1	1	Whether we should search in references or not.
	 */
	public FindByIDVisitor(UUID id1, boolean searchInReferences1) {
		// A null id matches nothing, so the visit runs to the end and finds no element.
		fID = id1;
		fSearchInReferences = searchInReferences1;
	}

	/**
	 * <p>Returns the element found, or <CODE>null</CODE> if nothing matched the given ID.</p>
	 * 
	 * @return			0..1					The element with the given ID, or <CODE>null</CODE> if not found.
	 */
	public final ScriptElement getFoundElement() { return fFoundElement; }

	/* (non-Javadoc)
	* @see com.obrivik.model.DefaultScriptElementVisitor#beginVisitingElement(com.obrivik.model.ScriptElement)
	 */
	@Override
	public boolean beginVisitingElement(ScriptElement element) {
		// if the ID matches then we can abort the search
		if(element.getID().equals(fID)) {
			// we found it, stop examining the tree
			fFoundElement = element;
			// Returning false stops the traversal, so when IDs repeat, the first match in visit
			// order wins.
			return false;
		}
		
		if(fSearchInReferences) {
			// check if a proxied element matches
			if (element instanceof Proxy) {
				Proxy proxy = (Proxy) element;
				// The proxied element is returned rather than the proxy, and getProxiedElement
				// must not return null here.
				ScriptElement realElement = proxy.getProxiedElement();
				if(realElement.getID().equals(fID)) {
					fFoundElement = realElement;
					return false;
				}
			}
		}
		
		return true;
	}

	/* (non-Javadoc)
	* @see com.obrivik.model.DefaultScriptElementVisitor#visitProperty(com.obrivik.model.ScriptElement, com.obrivik.model.property.Property)
	 */
	@Override
	public boolean visitProperty(ScriptElement parent, Property property) {
		// there are no fancy element properties, so we don't need to go through all properties to see if one of these is an element
		return false;
	}
}
