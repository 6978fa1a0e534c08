/*
 * JAXB binding of a Word element whose text content is bound to value through @XmlValue.
 */
package com.obrivik.importers.finaldraftproxies;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * One word of the spell-check ignore list.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "WordType", propOrder = {
    "value"
})
public class WordType {

    // Holds the word exactly as unmarshalled.
    @XmlValue
    protected String value;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

}
