package com.obrivik.model;

import com.obrivik.model.property.Property;

public interface ScriptElementVisitor {
	/**
	 * Returns false to stop the whole visit, true to go on with this element.
	 */
	boolean beginVisitingElement(ScriptElement element);
	
	boolean endVisitingElement(ScriptElement element);

	/**
	 * Returning false skips only the remaining properties of this element.
	 */
	boolean visitProperty(ScriptElement element, Property property);

	/**
	 * @param element The parent element.
	 * @param childrenLabel The singular or plural name for the children.
	 */
	boolean beginVisitingChildren(ScriptElement element, String childrenLabel);
	
	void endVisitingChildren();
}
