package com.obrivik.model;

import com.obrivik.i18n.I18n;
import com.obrivik.model.property.CloneFactory;
import com.obrivik.model.property.Property;
import com.obrivik.model.property.PropertyEvent;
import com.obrivik.model.property.PropertyListener;

import java.util.UUID;

/**
 * A Proxy element is a wrapper for other script elements. It can be used to
 * simulate having an element at a different level of the outline than it
 * actually is.
 */
public class Proxy extends ScriptElement implements PropertyListener {

    private final ScriptDocument fDocument;
    private final ScriptElement fProxiedElement;
    private final String fLabel;
    private final int fOutlinePropertyRemapID;
    
    /**
     * Construct a new Proxy.
     * @param uuid The ID of the element.
     * @param doc Owning document
     * @param proxiedElement The other element that this Proxy proxies.
     * @param label The label that the user will see for this proxy in the UI.
     * @param outlinePropertyRemapID The property of the proxied element that
     *        is accessible when the user enters the Proxy and views it in
     *        outline mode. The proxied element may have many properties that
     *        apply to it, but only one is appropriate to show in the outline.
     */
    public Proxy(UUID uuid, ScriptDocument doc, ScriptElement proxiedElement, String label,
            int outlinePropertyRemapID) {
        // An empty type name and kNoChildren are passed because the Proxy never holds children of
        // its own, which matches acceptsChild below.
        super( doc.getI18n(), "", ChildrenMode.kNoChildren, uuid );  //$NON-NLS-1$
        fDocument = doc;
        fProxiedElement = proxiedElement;
        fLabel = label;
        fOutlinePropertyRemapID = outlinePropertyRemapID;
        // The proxied element may be null; every delegating method below then falls back to the
        // Proxy's own properties. While registered, the proxied element keeps a reference to this
        // Proxy until detach() is called.
        if (fProxiedElement != null) {
            fProxiedElement.addPropertyListener(this);
        }
    }

    @Override
    public Proxy clone( I18n loc, CloneFactory cloneFactory ) {
        // Cloning always throws, so code that clones element trees must not reach a Proxy.
        throw new RuntimeException("Proxy elements cannot be cloned!"); //$NON-NLS-1$
    }
    
    @Override
    public boolean acceptsChild( ScriptElement child, ScriptElementList structureElements ) {
        /* It never accepts children, because Proxies are special. This
         * prevents any code from accidentally passing a new child into a
         * Proxy. */
        return false;
    }
    
    @Override
    public String getEnumerationLabel() {
        // Label precedence: the explicit label, then the proxied element's enumeration label, then
        // the literal "Proxy".
        if (fLabel == null) {
            if (fProxiedElement != null) {
                return fProxiedElement.getEnumerationLabel();
            }
            return "Proxy"; //$NON-NLS-1$
        }
        else {
            return fLabel;
        }
    }
    
    /**
     * Find a property in the Proxy.
     *
     * The Proxy will delegate property finding to the underlying element.
     * Property ID 9 is remapped to the outline property of the proxied element.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <PropertyType extends Property> PropertyType findProperty( int propertyID ) {
        // The remap happens before delegation, so both the proxied element and the fallback in
        // super see the remapped ID.
        if (propertyID == PropertyIDs.OUTLINE) {
            propertyID = fOutlinePropertyRemapID;
        }
        if (fProxiedElement != null) {
            Property p = fProxiedElement.findProperty(propertyID);
            if (p != null) {
                // This cast is unchecked. A wrong PropertyType at the call site fails later with a
                // ClassCastException in the caller.
                return (PropertyType) p;
            }
        }
        return super.findProperty(propertyID);
    }
    
    @Override
    public void propertyAboutToChange( PropertyEvent e ) {
        // Events are forwarded under this Proxy, so document listeners see the Proxy as the
        // changed element, not the proxied one.
        fDocument.notifyPropertyAboutToChange( this, e );
    }

    @Override
    public void propertyChanged( PropertyEvent e ) {
        fDocument.notifyPropertyChanged( this, e );
    }
    
    @Override
    public void addPropertyListener(int propertyID, PropertyListener pl) {
        // Property ID 9 is remapped to the outline property of the proxied element
        if (propertyID == PropertyIDs.OUTLINE) {
            propertyID = fOutlinePropertyRemapID;
        }
        if (fProxiedElement != null) {
            // Listeners go straight onto the proxied element, so they receive its events as they
            // are, not re-sourced to this Proxy.
            fProxiedElement.addPropertyListener(propertyID, pl);
        }
        else {
            super.addPropertyListener( propertyID, pl );
        }
    }

    @Override
    public void removePropertyListener(PropertyListener pl) {
        if (fProxiedElement != null) {
            // This mirrors addPropertyListener, so removal reaches the same element the listener
            // was added to.
            fProxiedElement.removePropertyListener(pl);
        }
        else {
            super.removePropertyListener(pl);
        }
    }

    public ScriptElement getProxiedElement() {
        return fProxiedElement;
    }
    
    public int getProxiedPropertyID() {
        return fOutlinePropertyRemapID;
    }

    /**
     * Call this when the Proxy is discarded. Otherwise the proxied element keeps notifying it and
     * keeps it reachable.
     */
    public void detach() {
        if (fProxiedElement != null) {
            fProxiedElement.removePropertyListener(this);
        }
    }
    
    @Override
    public String toString() {
        return "Proxy " + this.getID() + " { " + super.toString() + " }"; //$NON-NLS-1$ //$NON-NLS-2$
    }

}
