package com.obrivik.model;

import com.obrivik.model.property.Property;

/**
 * <P>
 * A default implementation of the visitor interface which simply returns <CODE>true</CODE> for all <VAR>beginXXX</VAR> methods and does nothing for the <VAR>endXXX</VAR> ones.
 * </P>
 * <P>
 * Derived classes need then only implement the methods they're interested in.
 * </P>
 * 
 */
public class DefaultScriptElementVisitor implements ScriptElementVisitor {
	/* (non-Javadoc)
	* @see com.obrivik.model.ScriptElementVisitor#beginVisitingChildren(com.obrivik.model.ScriptElement, java.lang.String)
	 */
	public boolean beginVisitingChildren(ScriptElement parent, String indent) { return true; }

	/* (non-Javadoc)
	* @see com.obrivik.model.ScriptElementVisitor#endVisitingChildren()
	 */
	public void endVisitingChildren() { }

	/* (non-Javadoc)
	* @see com.obrivik.model.ScriptElementVisitor#beginVisitingElement(com.obrivik.model.ScriptElement)
	 */
	public boolean beginVisitingElement(ScriptElement element) { return true; }

	/* (non-Javadoc)
	* @see com.obrivik.model.ScriptElementVisitor#endVisitingElement(com.obrivik.model.ScriptElement)
	 */
	public boolean endVisitingElement(ScriptElement element) { return true; }

	/* (non-Javadoc)
	* @see com.obrivik.model.ScriptElementVisitor#visitProperty(com.obrivik.model.ScriptElement, com.obrivik.model.property.Property)
	 */
	public boolean visitProperty(ScriptElement element, Property property) { return true; }
}
