/*
 * Abstract column description that passes label, width, weight, resizable flag and cell editor to
 * ColumnInfo, and adds two public boolean flags.
 */
package com.obrivik.ui.swt.mainpanels.outline;

import org.eclipse.jface.viewers.CellEditor;

abstract class ElementTypeColumnInfo extends ColumnInfo {

    public boolean showOnSteps;
    public boolean showOnScenes;

    public ElementTypeColumnInfo(String label, int width, int weight,
        boolean resizable, CellEditor cellEditor) {

        super(label, width, weight, resizable, cellEditor);
    }
}
