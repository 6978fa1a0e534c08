/*
 * JAXB binding of a text range with Start and End attributes as boxed integers, so a missing bound
 * reads as null.
 */
package com.obrivik.importers.finaldraftproxies;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * A text range the spell check ignores.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RangeType")
public class RangeType {

    /**
     * The values are stored as read, and nothing here checks that End is not below Start.
     */
    @XmlAttribute(name = "End")
    protected Integer end;
    @XmlAttribute(name = "Start")
    protected Integer start;

    public Integer getEnd() {
        return end;
    }

    public void setEnd(Integer value) {
        this.end = value;
    }

    public Integer getStart() {
        return start;
    }

    public void setStart(Integer value) {
        this.start = value;
    }

}
