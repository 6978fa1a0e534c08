package com.obrivik.model;

import com.obrivik.i18n.I18n;
import com.obrivik.model.property.CloneFactory;

import java.util.UUID;

/**
 * Class for all Scenes. It does not have any special additional properties.
 */
public class Scene extends StepAndSceneBase {
    
    //Creates a scene with the given ID
    Scene( I18n loc, UUID id ) {
        // This constructor is package-private, so new scenes can only be created from within this
        // package.
        super( loc, Messages.SCENE_TYPE_NAME, id );
    }

    //Copy constructor used by cloning
    public Scene(I18n loc, Scene orig, boolean copyIDs, CloneFactory cloneFactory ) {
        super( loc, Messages.SCENE_TYPE_NAME, orig, copyIDs, cloneFactory );
    }

    @Override
    public Scene clone(I18n loc, CloneFactory cloneFactory ) {
        // Cloning always copies IDs.
        return new Scene( loc, this, true, cloneFactory );
    }

    @Override
    public boolean acceptsChild( ScriptElement child, ScriptElementList structureElements ) {
        // Only Frame instances, subclasses included, are accepted as children; structureElements
        // is not consulted.
        return (child instanceof Frame);
    }
    
    /**
     * Return the user-friendly name of a Scene, that may be displayed in the GUI.
     */
    public static String getTypeLabel( I18n i18n ) {
        return i18n.format( Messages.SCENE_TYPE_NAME );
    }

}
