/*
 * Snapshots the part list a controller would generate from a part list's root element, kept with
 * that controller; later model changes leave it unchanged.
 */
package com.obrivik.ui.swt.mainpanels.text.generators;

import com.obrivik.ui.swt.mainpanels.text.parts.ElementTextPart;

import java.util.List;

public class ElementTextPartState {
	public final List<ElementTextPart> textParts;
	public final ElementTextPartList.PartListController controller;
	
	public ElementTextPartState(ElementTextPartList.PartListController controller, ElementTextPartList partList) {
		this.controller = controller;
		// Freshly generated rather than taken from the part list's current parts, so the two can
		// be compared.
		textParts = partList.generatePartList(controller);
	}
}
