/*
 * Implements every ScriptDocumentListener callback with an empty body, so a subclass overrides
 * only the events it handles and ignores the rest. It keeps no state and returns no values, so the
 * order in which notifications arrive does not matter to this class.
 */
package com.obrivik.model;

import com.obrivik.model.property.PropertyEvent;
import com.obrivik.model.textsettings.TextSettings;
import com.obrivik.undo.UndoableEditEvent;

import java.util.List;

/**
 * An empty implementation of {@link ScriptDocumentListener}. Clients can add a
 * {@link ScriptDocumentAdapter} and only implement the methods they're really
 * interested in.
 */
public class ScriptDocumentAdapter implements ScriptDocumentListener {
    public void elementAdded( ScriptElement parent, ScriptElementList list, int index, ScriptElement element ) {}

    public void elementRemoved( ScriptElement parent, ScriptElementList list, int index, ScriptElement element ) {}

    /**
     * Receives the frame the turning point left and the frame it joined; both are ignored here.
     */
    public void turningPointAssigned(
            Plot plot, TurningPoint tp, ScriptElement oldFrame, ScriptElement newFrame ) {}

    public void propertyAboutToChange( ScriptElement elem, PropertyEvent e ) {}

    public void propertyChanged( ScriptElement elem, PropertyEvent e ) {}

    public void enumerationChanged( ScriptElement parent, ScriptElement element ) {}

    /**
     * The interface passes the old and new enumeration parents; here they arrive as elem and
     * enumParent.
     */
    public void visibilityChanged( ScriptElement elem, ScriptElement enumParent ) {}

    public void plotVisibilityChanged( Plot plot, ScriptElement visElem, boolean visible ) {}

    public void turningPointsChanged( Plot plot ) {}

    public void undoableEditAdded( ScriptElement source, UndoableEditEvent e ) {}

    public void documentSaved() {}

    public void documentFilePathChanged() {}

    public void activatedLevelsChanged() {}

    public void characterDetectionFinished() {}

    public void plotDetectionFinished() {}

    public void knownNamesChanged( List<String> newNames ) {}

    public void textLayoutSettingsChanged( TextSettings newSettings, long textOptionMask ) {}

    public void documentLanguageChanged() {}

    /**
     * Does nothing, like every other callback here.
     */
    @Override
    public void outlineModeChanged() {}

}
