/*
 * Supplies the enumeration column's header and cell text; this column has no images and no
 * dependent rows for property changes. The header joins the Step and Scene type labels according
 * to bits of the panel's fVisibleLevels. Each cell combines the element's type label and its
 * enumeration string as selected by labelEnabled and enumerationEnabled. getEnumerationElement
 * decides whose numbering a row shows, so a Frame may show its parent's number.
 */
package com.obrivik.ui.swt.mainpanels.outline;

import com.obrivik.i18n.I18n;
import com.obrivik.model.Frame;
import com.obrivik.model.Proxy;
import com.obrivik.model.Scene;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.Step;
import com.obrivik.model.TurningPoint;

import org.eclipse.swt.graphics.Image;

class EnumerationColumnInfo extends ColumnInfo {

	private final OutlinePanel fOutlinePanel;
	public boolean labelEnabled;
	public boolean enumerationEnabled;

	public EnumerationColumnInfo(OutlinePanel outlinePanel, boolean labelEnabled, boolean enumerationEnabled) {
		super(Step.getTypeLabel(outlinePanel.getI18n()), 0, 100, false, null);
		fOutlinePanel = outlinePanel;
		this.labelEnabled = labelEnabled;
		this.enumerationEnabled = enumerationEnabled;
	}

	@Override
	public String getColumnLabel() {
		I18n i18n = fOutlinePanel.getI18n();
		String label = "";
		// Bit 1 adds the Step label, and bit 2 or 4 adds the Scene label; with both, the two are
		// joined by "/".
		if ((fOutlinePanel.fVisibleLevels & 1) != 0)
			label += Step.getTypeLabel(i18n);
		if ((fOutlinePanel.fVisibleLevels & 6) != 0) {
			if (label.length() > 0)
				label += "/";
			label += Scene.getTypeLabel(i18n);
		}
		return label;
	}

	@Override
	public Image getCellImage(Object element) {
		return null;
	}

	@Override
	public String getCellLabel(Object element) {
		String label;
		ScriptElement enumerationElement, scriptElement;

		scriptElement = (ScriptElement) element;
		// Proxies and turning points ignore both flags and return their own text.
		if (scriptElement instanceof Proxy) {
			return scriptElement.getEnumerationLabel();
		} else if (scriptElement instanceof TurningPoint) {
			return scriptElement.getName();
		}

		label = "";
		if (labelEnabled) {
			/*
			 * Show element type, if user requested this:
			 */
			label += scriptElement.getTypeLabel();
		}
		if (!enumerationEnabled)
			return label;

		if ((enumerationElement = 
             getEnumerationElement(
                scriptElement) ) != null) {
			// The type label and enumeration are joined by one space only when both are present;
			// otherwise the result is just one of them.
			label = (label.length() > 0 ? label + " " : "") + enumerationElement.getEnumerationString();
		}
		return label;
	}

	public final ScriptElement getEnumerationElement(ScriptElement scriptElement) {
		
        if (scriptElement instanceof Step
		   || scriptElement instanceof Scene) {
			/* allways "locked" */
			return scriptElement;
		
        } else if (scriptElement instanceof Frame) {
			
            // With bit 4 set, a Frame uses its parent's numbering only if it is alone in its
            // container, has no locked enumeration and has a parent. With bit 4 clear, any Frame
            // with a parent uses the parent's. Other element types get null, so their cell shows
            // at most the type label.
            if ((fOutlinePanel.fVisibleLevels & 4) != 0) {
				if (scriptElement.isAloneInContainer(null) && scriptElement.getLockedEnumeration() == null
						&& scriptElement.getParent() != null) {
					return scriptElement.getParent();
				}
			
            } else if (scriptElement.getParent() != null) {
				return scriptElement.getParent();
			}
			return scriptElement;
		}
		return null;
	}

	@Override
	public ScriptElement[] affectedElementsForChangedProperty(LabelProvider labelProvider, ScriptElement element, int propertyId) {
		return null;
	}
}
