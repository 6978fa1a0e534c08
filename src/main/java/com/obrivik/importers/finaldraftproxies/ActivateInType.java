/*
 * JAXB binding for one ActivateIn entry, holding the paragraph type name from its Element
 * attribute; because access is by field, unmarshalling sets the field directly.
 */
package com.obrivik.importers.finaldraftproxies;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * A paragraph type in which an alias is active.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ActivateInType")
public class ActivateInType {

    /**
     * Null when the attribute is absent.
     */
    @XmlAttribute(name = "Element")
    protected String element;

    public String getElement() {
        return element;
    }

    public void setElement(String value) {
        this.element = value;
    }

}
