/*
 * Classifies element text parts into the expose, treatment and script levels, either by element
 * type or by title-page and pre-text property IDs.
 */
package com.obrivik.ui.swt.mainpanels.text.generators;

import com.obrivik.model.Frame;
import com.obrivik.model.PropertyIDs;
import com.obrivik.model.Scene;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.Step;
import com.obrivik.ui.swt.mainpanels.text.parts.ElementTextPart;

public class TextLevelUtils {
	
	/**
	 * The part overloads pass the part's element and its text property ID to the element overloads
	 * below.
	 */
	public static boolean isExpose(ElementTextPart part) {
		return isExpose(part.fElement, part.getTextPropertyID());
	}
	public static boolean isTreatment(ElementTextPart part) {
		return isTreatment(part.fElement, part.getTextPropertyID());
	}
	public static boolean isScript(ElementTextPart part) {
		return isScript(part.fElement, part.getTextPropertyID());
	}
	
	
	// besides the element type, the level is also recognized by the text property ID
	public static boolean isExpose(ScriptElement element, int propertyID) {
		// The checks are independent, so a Step whose property ID is PRE_TEXT_SCRIPT counts as
		// both expose and script.
		return element instanceof Step || propertyID == PropertyIDs.TITLE_PAGE_EXPOSE || propertyID == PropertyIDs.PRE_TEXT_EXPOSE;
	}
	
	public static boolean isTreatment(ScriptElement element, int propertyID) {
		return element instanceof Scene || propertyID == PropertyIDs.TITLE_PAGE_TREATMENT || propertyID == PropertyIDs.PRE_TEXT_TREATMENT;
	}
	
	public static boolean isScript(ScriptElement element, int propertyID) {
		return element instanceof Frame || propertyID == PropertyIDs.TITLE_PAGE_SCRIPT || propertyID == PropertyIDs.PRE_TEXT_SCRIPT;
	}
	

}
