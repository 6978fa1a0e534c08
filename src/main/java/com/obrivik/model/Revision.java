package com.obrivik.model;

import com.obrivik.i18n.I18n;
import com.obrivik.model.property.CloneFactory;

import java.util.UUID;

/**
 * Class for all revisions.
 */
public class Revision extends ScriptElement {

    /**
     * Create a new revision.
     * @param id The ID of the new element.
     */
    public Revision( I18n loc, UUID id ) {
        // Revisions are leaves: kNoChildren is set here and acceptsChild always refuses.
        super( loc, Messages.REVISION_TYPE_NAME, ChildrenMode.kNoChildren, id );
    }

    //Copy constructor for cloning
    public Revision( I18n loc, Revision orig, boolean copyIDs, CloneFactory cloneFactory ) {
        super( loc, Messages.REVISION_TYPE_NAME, orig, copyIDs, cloneFactory );
    }

    @Override
    public ScriptElement clone( I18n loc, CloneFactory cloneFactory ) {
        // Cloning uses the loc argument, and always copies IDs.
        return new Revision( loc, this, true, cloneFactory );
    }

    @Override
    public boolean acceptsChild( ScriptElement child, ScriptElementList structureElements ) {
        // Revisions never accept children
        return false;
    }

}
