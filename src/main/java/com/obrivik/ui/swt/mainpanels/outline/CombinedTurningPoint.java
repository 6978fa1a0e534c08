/*
 * Defines an outline-only script element that groups turning points. It accepts nothing but
 * TurningPoint children. Both clone overloads throw instead of copying. Its enumeration label is
 * built from the labels of its children.
 */
package com.obrivik.ui.swt.mainpanels.outline;

import com.obrivik.i18n.I18n;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.ScriptElementList;
import com.obrivik.model.TurningPoint;
import com.obrivik.model.property.CloneFactory;

public class CombinedTurningPoint extends ScriptElement {
	
	public CombinedTurningPoint(I18n i18n) {
		super(i18n, kTypeLabel, ChildrenMode.kReferencesChildren, null);
	}
	
	CombinedTurningPoint(I18n i18n, CombinedTurningPoint original, boolean forUndo, CloneFactory cloneFactory) {
		super(i18n, kTypeLabel, original, forUndo, cloneFactory);
	}
	
	@Override
	public CombinedTurningPoint clone() {
		throw new RuntimeException("CombinedTurningPoint elements cannot be cloned!"); //$NON-NLS-1$
	}

	@Override
	public CombinedTurningPoint clone(I18n i18n, CloneFactory cloneFactory) {
		throw new RuntimeException("CombinedTurningPoint elements cannot be cloned!"); //$NON-NLS-1$
	}
	
	@Override
	public boolean acceptsChild(ScriptElement childCandidate, ScriptElementList list) {
		return (childCandidate instanceof TurningPoint);
	}
	
	@Override
	public String getEnumerationLabel() {
		StringBuilder result = new StringBuilder();
		// Joins the children's labels in order with ", ". For example, children labelled "1" and
		// "3" give "1, 3", and no children give an empty string.
		for (ScriptElement child : getChildren()) {
			if (result.length() > 0) {
				result.append(", "); //$NON-NLS-1$
			}
			result.append(child.getEnumerationLabel());
		}
		return result.toString();
	}

	private static final String kTypeLabel = "CombinedTurningPoint"; //$NON-NLS-1$
}
