/*
 * Restricts script elements to the scene or step that holds the current selection. The selection
 * is first mapped to an element of the scope's class: its ancestor of that class, or else its
 * first descendant of that class. A candidate is in scope when its own ancestor of that class is
 * that same instance. ALL or a null selection turns the restriction off.
 */
package com.obrivik.model.textscope;

import com.obrivik.model.Scene;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.ScriptElementList;
import com.obrivik.model.Step;

public class TextScopeUtils {
	
	/**
	 * Changes the given list in place and returns that same list.
	 */
	public static ScriptElementList filterElementsByTextScope(TextScope textScope, ScriptElementList elements, ScriptElement selectedElement) {
		if(textScope != TextScope.ALL && selectedElement != null ) {
			Class<? extends ScriptElement> classForTextScope = getClassForTextScope(textScope);
			ScriptElement convertedElement = convertSelectedElement(selectedElement, classForTextScope);
			// Walks from the end so that removing index i does not shift the indices still to be
			// visited.
			for (int i = elements.size() - 1; i >= 0; i--) {
				// Compares by identity: an element stays only if its scene or step is the very
				// same instance.
				if(ScriptElement.getAncestorOfType(elements.get(i), classForTextScope) != convertedElement) {
					elements.remove(i);
				}
			}					
		}
		return elements;
	}
	
	public static boolean isIncludedInScope(TextScope textScope, ScriptElement eligibleElement, ScriptElement selectedElement) {
		if(textScope != TextScope.ALL && selectedElement != null ) {
			Class<? extends ScriptElement> classForTextScope = getClassForTextScope(textScope);
			ScriptElement convertedElement = convertSelectedElement(selectedElement, classForTextScope);
			return convertedElement == ScriptElement.getAncestorOfType(eligibleElement, classForTextScope);
		} else {
			return true;
		}

	}


	/**
	 * For ALL the selection is returned unchanged; other scopes delegate to the class-based
	 * overload.
	 */
	public static ScriptElement convertSelectedElement(ScriptElement selectedElement, TextScope textScope) {
		if(textScope == TextScope.ALL) {
			return selectedElement;
		} else {
			Class<? extends ScriptElement> classForTextScope = getClassForTextScope(textScope);
			return convertSelectedElement(selectedElement, classForTextScope);
		}
	}
	
	/**
	 * Converts <code>selectedElement</code> into an element of the type <code>elementClass</code>
	 * @return The newly selected element, or null, if no corresponding element is found
	 */
	public static ScriptElement convertSelectedElement(ScriptElement selectedElement, Class<? extends ScriptElement> elementClass) {
		ScriptElement newSelectedElement = ScriptElement.getAncestorOfType(selectedElement, elementClass);
		if(newSelectedElement == null) {
			// no ancestor: take the first descendant of type <elementClass>
			newSelectedElement = ScriptElement.getFirstDescendentOfType(selectedElement, elementClass);
		}
		return newSelectedElement;
	}


	/**
	 * @return The <code>ScriptElement</code> class corresponding to the given text scope.
	 *         It is never null.
	 */
	public static Class<? extends ScriptElement> getClassForTextScope(TextScope textScope) {
		// Any value other than CURRENT_STEP, ALL included, maps to Scene.
		return textScope == TextScope.CURRENT_STEP ? Step.class : Scene.class;
	} 
	
}
