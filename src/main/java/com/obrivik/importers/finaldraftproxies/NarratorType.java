/*
 * Binds an element carrying an Actor attribute and a repeated list of Element children, each
 * mapped to an ElementType in document order.
 */
package com.obrivik.importers.finaldraftproxies;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "NarratorType", propOrder = {
    "element"
})
public class NarratorType {

    @XmlElement(name = "Element")
    protected List<ElementType> element;
    // Null when the attribute is absent from the source XML.
    @XmlAttribute(name = "Actor")
    protected String actor;

    // Lazily creates the list and returns it live, so a new instance yields an empty list rather
    // than null.
    public List<ElementType> getElement() {
        if (element == null) {
            element = new ArrayList<ElementType>();
        }
        return this.element;
    }

    public String getActor() {
        return actor;
    }

    public void setActor(String value) {
        this.actor = value;
    }

}
