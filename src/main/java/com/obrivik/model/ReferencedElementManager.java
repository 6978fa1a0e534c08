package com.obrivik.model;

import com.obrivik.edit.DeleteElementEdit;
import com.obrivik.model.property.Property;
import com.obrivik.model.property.ReferenceProperty;
import com.obrivik.model.property.StringProperty;
import com.obrivik.undo.UndoableEditEvent;
import com.obrivik.util.StringUtils;

import java.util.UUID;

/**
 * Keeps the reference property fPropertyID of frames pointing at elements of fElements by name.
 * Where possible it reuses an element whose name matches ignoring case, instead of creating a
 * duplicate.
 */
public abstract class ReferencedElementManager {

    private final static PropertyDefaultTester sDefaultTester = new PropertyDefaultTester() {
        @Override
        public boolean printNonDefaultProperties() {
            return true;
        }

        @Override
        public boolean isPropertyDefaultValue( Property p ) {
            // Property 0 is excluded here, so an element that differs only in that property still
            // counts as unedited and may be deleted during a merge.
            if (p.getID() == PropertyIDs.NAME) {
                // Names are always treated as the default value here.
                return true;
            }

            return p.isDefaultValue();
        }
    };

    private final ScriptDocument fDocument;
    private final ScriptElementList fElements;
    private final int fPropertyID;

    public ReferencedElementManager(ScriptDocument doc, ScriptElementList elements,
            int propertyID) {
        fDocument = doc;
        fElements = elements;
        fPropertyID = propertyID;
    }

    /**
     * The default allows every name. If a subclass refuses a name, createReferencedElement clears
     * the reference instead.
     */
    protected boolean canCreateElement( String newName ) {
        return true;
    }

    protected abstract ScriptElement createElement();

    protected abstract boolean canChangeReferenceElement( ScriptElement e );

    /**
     * Set the reference target to have a specified name. If an element with
     * that name does not exist yet, a new one is created. If an element with
     * that name does exist, the target is modified to reference the existing
     * element.
     * @param targetElement The element with the ReferenceProperty to modify
     * @param newName The new name
     */
    public void setReferencedElementName( Object source, ScriptElement targetElement,
            String newName ) {
        // This is used only to compare against the other element's exact name in the second
        // deletion test.
        String capitalizeName = StringUtils.capitalizeName( newName );
        // The cast assumes fPropertyID on targetElement is a ReferenceProperty. If the property is
        // absent, prop.getValue() throws a NullPointerException.
        ReferenceProperty prop = (ReferenceProperty) targetElement.findProperty( fPropertyID );
        UUID oldReferencedID = prop.getValue();
        ScriptElement oldReferencedElem = fElements.find( oldReferencedID );
        // With no usable old element there is nothing to rename, so an element is looked up by
        // name or created.
        if (oldReferencedElem == null || !this.canChangeReferenceElement( oldReferencedElem )) {
            // The element doesn't exist, or it is of the wrong type. We
            // start from scratch.
            findOrCreateReferencedElement( source, prop, newName );
            return;
        }
        // Renaming a shared element would rename it for the other frames too, so this frame's
        // reference is redirected instead.
        if (isUsedInOtherFrame( oldReferencedID, targetElement )) {
            // We can't rename the element, because it's used in another frame.
            // Instead, we just look for an existing element with the new name,
            // and create a new one if nothing is found.
            ScriptElement best = findReferenceElement( newName );
            if (best != null) {
                prop.setValue( source, best.getID() );
            }
            else {
                createReferencedElement( source, prop, newName );
            }
        }
        else {
            int elemCount = fElements.size();
            for (int i = 0; i < elemCount; ++i) {
                ScriptElement elem = fElements.get( i );
                if (elem == oldReferencedElem) {
                    continue;
                }
                String name = elem.getName();
                if (name != null) {
                    // The comparison ignores case, so "anna" matches "Anna".
                    if (name.equalsIgnoreCase( newName )) {
                        // We found another element with that new name. We might
                        // want to just reference that element. However, we first
                        // want to consider deleting one of the old elements.

                        // First, test if we can just delete the old element
                        if (this.canChangeReferenceElement( oldReferencedElem )
                                && !oldReferencedElem.containsEditedProperties( sDefaultTester )) {
                            // The reference is transferred before the deletion, so no frame is
                            // left pointing at the deleted element.
                            this.transferReference( oldReferencedID, elem.getID() );
                            this.deleteReferenceElement( source, oldReferencedElem );
                            return;
                        }
                        // The old element is kept and the other one is deleted, but only if the
                        // other one is unedited and its name differs from the capitalized new
                        // name. After the break, the old element is renamed.
                        if (this.canChangeReferenceElement( elem ) && !elem.containsEditedProperties( sDefaultTester )
                                && !capitalizeName.equals( name )) {
                            this.transferReference( elem.getID(), oldReferencedID );
                            this.deleteReferenceElement( source, elem );
                            break;
                        }
                        // If we get here, we deleted nothing, and there's at least one
                        // element with the new name. We'll just reference that one.
                        prop.setValue( source, elem.getID() );
                        return;
                    }
                }
            }
            // If we get here, there is no other element with the new name to
            // reference. So we change the old one.
            this.renameReferencedElement( source, oldReferencedElem, newName );
        }
    }

    private ScriptElement findReferenceElement( String capitalizedName ) {
        // Both sides are upper-cased for a case-insensitive match; the first match in list order
        // wins.
        String targetName = capitalizedName.toUpperCase();
        for (ScriptElement elem : fElements) {
            String elemName = elem.getName();
            if (elemName == null) {
                continue;
            }
            elemName = elemName.toUpperCase();
            if (targetName.equals( elemName )) {
                return elem;
            }
        }
        // We found nothing
        return null;
    }

    private void findOrCreateReferencedElement( Object source, ReferenceProperty prop,
            String name ) {
        ScriptElement best = findReferenceElement( name );
        if (best != null) {
            prop.setValue( source, best.getID() );
            return;
        }
        // We create it if it wasn't found
        this.createReferencedElement( source, prop, name );
    }

    private void createReferencedElement( Object source, ReferenceProperty prop, String name ) {
        // A refused name clears the reference rather than leaving it on the old element.
        if (!this.canCreateElement( name ))
        {
            prop.setValue( source, null );
            return;
        }

        ScriptElement newElem = this.createElement();
        // The name is set before the element enters fElements. The element is appended at the end,
        // and the reference is set last.
        this.renameReferencedElement( source, newElem, name );

        newElem.moveIntoContainer( source, fElements, fElements.size(), null );
        prop.setValue( source, newElem.getID() );
    }

    private void renameReferencedElement( Object source, ScriptElement elem, String newName ) {
        StringProperty nameProperty = (StringProperty) elem.findProperty( PropertyIDs.NAME );
        if (nameProperty == null) {
            return;
        }
        nameProperty.setValue( source, newName, true );
    }

    /**
     * Find out if some other frame uses the specified referenced element.
     * @param referencedElement The ID of the element to query for
     * @param frameToIgnore We don't want to check our own frame. So call this with
     *               the frame you just came from!
     * @return true if the reference element is used in any other frame than the
     *         one passed as frameToIgnore.
     */
    private boolean isUsedInOtherFrame( UUID referencedElement, ScriptElement frameToIgnore ) {
        // A null reference counts as unused by any frame.
        if (referencedElement == null) {
            return false;
        }
        // Only frames at step, scene, frame depth are inspected; frames without the property are
        // skipped.
        for (ScriptElement step : fDocument.getSteps()) {
            for (ScriptElement scene : step.getChildren()) {
                for (ScriptElement frame : scene.getChildren()) {
                    ReferenceProperty prop = (ReferenceProperty) frame.findProperty( fPropertyID );
                    if (prop == null)
                    {
                        continue;
                    }
                    if (referencedElement.equals( prop.getValue() ) && frame != frameToIgnore) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Modify all frames to use a new reference
     */
    private void transferReference( UUID oldRef, UUID newRef ) {
        // A null on either side leaves every frame unchanged.
        if (oldRef == null || newRef == null) {
            // Invalid parameters! We need real references here!
            return;
        }
        for (ScriptElement step : fDocument.getSteps()) {
            for (ScriptElement scene : step.getChildren()) {
                for (ScriptElement frame : scene.getChildren()) {
                    ReferenceProperty prop = (ReferenceProperty) frame.findProperty( fPropertyID );
                    if (prop == null)
                    {
                        continue;
                    }
                    if (oldRef.equals( prop.getValue() )) {
                        // This manager is the event source here, not the caller's source.
                        prop.setValue( this, newRef );
                    }
                }
            }
        }
    }

    private void deleteReferenceElement( Object source, ScriptElement elemToDelete ) {
        // Deletion is posted as a DeleteElementEdit through the document's undoable-edit
        // notification, not by removing the element from fElements directly.
        fDocument.notifyUndoableEditHappened( elemToDelete, new UndoableEditEvent( this, new DeleteElementEdit(
                elemToDelete, null ) ) );
    }

}
