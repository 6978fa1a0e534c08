/*
 * JAXB binding of an element entry that keeps only its Type attribute, as a plain string that is
 * not checked against any list.
 */
package com.obrivik.importers.finaldraftproxies;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * A paragraph type the narrator reads, e.g. "Character" or "Dialogue".
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ElementType")
public class ElementType {

    /**
     * Null if the XML omits Type.
     */
    @XmlAttribute(name = "Type")
    protected String type;

    public String getType() {
        return type;
    }

    public void setType(String value) {
        this.type = value;
    }

}
