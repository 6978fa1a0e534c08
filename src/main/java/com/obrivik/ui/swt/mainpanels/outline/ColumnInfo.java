package com.obrivik.ui.swt.mainpanels.outline;

import com.obrivik.model.ScriptElement;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;

/**
 * Holds header and sizing settings for one outline column; subclasses decide which property
 * changes touch their cells.
 */
public abstract class ColumnInfo {
	
	/**
	 * Defaults to left alignment and no header image.
	 */
	public ColumnInfo(String label, int weight, int minimumWidth, boolean resizable, CellEditor editor) {
		this(label, weight, minimumWidth, resizable, editor, SWT.LEFT);
	}
	
	public ColumnInfo(String label, int weight, int minimumWidth, boolean resizable, CellEditor editor, int alignment) {
		this(null, label, weight, minimumWidth, resizable, editor, alignment);
	}

	public ColumnInfo(Image image, String label, int weight, int minimumWidth, boolean resizable, CellEditor editor, int alignment) {
		this.image = image;
		this.label = label;
		this.weight = weight;
		this.minimumWidth = minimumWidth;
		this.resizable = resizable;
		this.editor = editor;
		this.alignment = alignment;
	}
	
	/**
	 * Returns the affected elements for the property-change, if this info or column is affected!
	 * 
	 * @param labelprovider the labelprovider can be required during the affected-calculation!
	 * @param element the element for which the propertychange changed
	 * @param propertyID the property, that has changed
	 * @return the affected elements, if this info or column is affected, otherwise null
	 */
	public abstract ScriptElement[] affectedElementsForChangedProperty(LabelProvider labelprovider, ScriptElement element, int propertyID);
	
	/**
	 * Returns whether this columninfo is affected by an added or removed element.
	 * In such a situation some columns updated the labeltext of other columns (e.g. the frames column)
	 * 
	 * @param labelprovider the labelprovider can be required during this calculation
	 * @param element the element that has been removed
	 * @return true if columnupdate are affected
	 */
	public boolean isAffectedByAddedOrRemovedElement(LabelProvider labelprovider, ScriptElement element) {
		// By default, adding or removing elements never affects this column; override this for
		// columns whose labels depend on other elements.
		return false;
	}
	
	/**
	 * Disposes the image given to the constructor and clears the field, so a second call does
	 * nothing.
	 */
	public void dispose() {
		if (image != null) {
			image.dispose();
			image = null;
		}
	}
	
	/**
	 * @return the image to be displayed in the header of the column or null for no image
	 */
	public Image getColumnImage() { return null; }
	
	/**
	 * @return the header label of the column
	 */
	public String getColumnLabel() { return label; }
	
	/**
	 * @return the image to be displayed in the cell for the represented element or null for no image
	 */
	public Image getCellImage(Object element) { return null; }
	
	/**
	 * @return the label to be displayed in the cell for the represented element
	 */
	public String getCellLabel(Object element) {
		// Returns an empty string rather than null, so callers can use the label without a null
		// check.
		return ""; //$NON-NLS-1$
	}

	/**
	 * @return the tooltip to be displayed for the cell of the represented element; may return null to disable
	 */
	public String getCellToolTip(Object element) {
		return null;
	}
	
	public String label;
	public int weight;
	public boolean resizable;
	public Image image;
	public int minimumWidth;
	
	public int alignment;
	public CellEditor editor;
}
