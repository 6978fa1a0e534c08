/*
 * JAXB binding of a revision set with six attributes, all strings except the numeric ID. The
 * accessors pass values through untouched, so FullRevision has to be compared against its string
 * forms, and getID/setID are named differently from the lower-case field.
 */
package com.obrivik.importers.finaldraftproxies;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * One revision set. FullRevision stays a "Yes"/"No" string.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RevisionType")
public class RevisionType {

    /**
     * Color is the raw colour string from the file and is not parsed.
     */
    @XmlAttribute(name = "Color")
    protected String color;
    @XmlAttribute(name = "FullRevision")
    protected String fullRevision;
    /**
     * ID is an Integer, so a revision without an ID reads as null rather than zero.
     */
    @XmlAttribute(name = "ID")
    protected Integer id;
    @XmlAttribute(name = "Mark")
    protected String mark;
    @XmlAttribute(name = "Name")
    protected String name;
    @XmlAttribute(name = "Style")
    protected String style;

    public String getColor() {
        return color;
    }

    public void setColor(String value) {
        this.color = value;
    }

    /**
     * Returns the raw attribute; compare it with equals, since it is not a boolean.
     */
    public String getFullRevision() {
        return fullRevision;
    }

    public void setFullRevision(String value) {
        this.fullRevision = value;
    }

    public Integer getID() {
        return id;
    }

    public void setID(Integer value) {
        this.id = value;
    }

    public String getMark() {
        return mark;
    }

    public void setMark(String value) {
        this.mark = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public String getStyle() {
        return style;
    }

    public void setStyle(String value) {
        this.style = value;
    }

}
