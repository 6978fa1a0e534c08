package com.obrivik.importers.finaldraftproxies;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ActorsType complex type.</p>
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ActorsType", propOrder = "actor")
public class ActorsType {

    /**
     * One entry per Actor child, in document order. Read it through getActor(), because the field
     * itself is null when no Actor element was present.
     */
    @XmlElement(name = "Actor")
    protected List<ActorType> actor;

    /**
     * Gets the value of the actor property.
     *
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the actor property.</p>
     *
     * <p>For example, to add a new item, do as follows:</p>
     * <pre>
     *    getActor().add(newItem);
     * </pre>
     *
     *
     * <p>Objects of the following type(s) are allowed in the list
     * {@link ActorType }
     */
    public List<ActorType> getActor() {
        // Lazy creation means callers never see null, even for an Actors element with no children.
        if (actor == null) {
            actor = new ArrayList<>();
        }
        return this.actor;
    }
}
