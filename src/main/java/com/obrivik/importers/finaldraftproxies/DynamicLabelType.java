package com.obrivik.importers.finaldraftproxies;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * A field in a header or footer paragraph, e.g. "Page #" or "Last Revised".
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DynamicLabelType")
public class DynamicLabelType {

    @XmlAttribute(name = "Type")
    protected String type;

    public String getType() {
        return type;
    }

    public void setType(String value) {
        this.type = value;
    }

}
