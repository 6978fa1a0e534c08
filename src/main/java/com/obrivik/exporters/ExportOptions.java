/*
 * Holds the settings for one export, which exporters pass to the compound document creator: the
 * text scope, the plot, the selected element, and whether text changes are shown together with the
 * change manager.
 */
package com.obrivik.exporters;

import com.obrivik.model.Plot;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.textscope.TextScope;
import com.obrivik.ui.swt.changes.BasicChangeManager;

public class ExportOptions {
    /**
     * Public mutable fields; by default the whole text is exported, no element is selected and
     * text changes are hidden.
     */
    public TextScope textScope = TextScope.ALL;
    public Plot plot;
    public ScriptElement selectedElement = null;
    public boolean showTextChanges = false;
    public BasicChangeManager changeManager = null;

    public ExportOptions() {
        this(null);
    }

    public ExportOptions(Plot plot) {
        this.plot = plot;
    }

    @Override
    public boolean equals(Object object) {
        if (object == this) {
            return true;
        }

        if ((object != null) && (object.getClass() == this.getClass())) {
            ExportOptions comparedExportOptions = (ExportOptions)object;
            return (plot == comparedExportOptions.plot &&
                    textScope == comparedExportOptions.textScope &&
                    selectedElement == comparedExportOptions.selectedElement &&
                    showTextChanges == comparedExportOptions.showTextChanges);
        }

        return false;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        hash *= 17;
        hash += plot != null ? 0 : System.identityHashCode(plot);
        hash *= 17;
        hash += textScope != null ? 0 : System.identityHashCode(textScope);
        hash *= 19;
        hash += selectedElement != null ? 0 : System.identityHashCode(selectedElement);
        if (showTextChanges) {
            hash *= 17;
        }

        return hash;
    }
}
