package com.obrivik.model;

import com.obrivik.model.property.PropertyEvent;
import com.obrivik.model.textsettings.TextSettings;
import com.obrivik.undo.UndoableEditEvent;

import java.util.List;

/**
 * ScriptDocumentAdapter implements every method as an empty no-op for listeners that need only a
 * few.
 */
public interface ScriptDocumentListener {

    public void elementAdded( ScriptElement parent, ScriptElementList list, int index,
            ScriptElement element );

    public void elementRemoved( ScriptElement parent, ScriptElementList list, int index,
            ScriptElement element );

    /**
     * elem may be a Proxy rather than the element that owns the property, because Proxy forwards
     * its proxied element's events under itself.
     */
    public void propertyAboutToChange( ScriptElement elem, PropertyEvent e );

    /**
     * The same applies here: elem may be a Proxy reporting a change on its proxied element.
     */
    public void propertyChanged( ScriptElement elem, PropertyEvent e );

    /**
     * Notify listeners that a turning point assignment has changed
     * @param plot - The plot in which the turning point resides
     * @param tp - The affected turning point
     * @param oldFrame - The frame that the turning point disconnected from
     * @param newFrame - The frame that the turning point connected to
     */
    public void turningPointAssigned( Plot plot, TurningPoint tp, ScriptElement oldFrame,
            ScriptElement newFrame );

    /**
     * Notify listeners that new turning points have been added or that turning
     * points have been removed.
     */
    public void turningPointsChanged( Plot plot );

    /**
     * Notify listeners that the visibility of some elements might have changed.
     * This includes all children of oldEnumParent and newEnumParent. Be careful
     * with very large numbers of elements mentioned in oldEnumParent and
     * newEnumParent!
     */
    public void visibilityChanged( ScriptElement oldEnumParent, ScriptElement newEnumParent );

    public void plotVisibilityChanged( Plot plot, ScriptElement oldEnumParent, boolean visible );

    /**
     * The enumeration of element, a child of parent, has changed.
     */
    public void enumerationChanged( ScriptElement parent, ScriptElement element );

    public void undoableEditAdded( ScriptElement source, UndoableEditEvent e );

    public void documentSaved();

    public void documentFilePathChanged();

    /**
     * Called when the "activated levels" have changed! Note that the
     * activation of steps from one state to another will be broadcast through
     * enumerationChanged/visibilityChanged.
     */
    public void activatedLevelsChanged();

    public void characterDetectionFinished();

    public void plotDetectionFinished();

    public void knownNamesChanged( List<String> newNames );

    public void textLayoutSettingsChanged( TextSettings newSettings, long textOptionMask );

    public void documentLanguageChanged();

    public void outlineModeChanged();

}
