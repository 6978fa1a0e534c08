/*
 * JAXB binding of a font specification: field access maps seven XML attributes to fields, and the
 * accessors only read or replace them without conversion. The numeric attributes are Integer, so
 * an absent one stays null instead of becoming zero.
 */
package com.obrivik.importers.finaldraftproxies;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Character format of an element, a panel or the scene numbers. Colours are "#RRRRGGGGBBBB" strings; a missing attribute reads as null.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FontSpecType")
public class FontSpecType {

    /**
     * AdornmentStyle is kept as the raw integer from the file; check it for null before unboxing.
     */
    @XmlAttribute(name = "AdornmentStyle")
    protected Integer adornmentStyle;
    @XmlAttribute(name = "Background")
    protected String background;
    @XmlAttribute(name = "Color")
    protected String color;
    /**
     * Font holds the font name as it is written in the file.
     */
    @XmlAttribute(name = "Font")
    protected String font;
    /**
     * RevisionID stays null when absent; unboxing it without a check throws NullPointerException.
     */
    @XmlAttribute(name = "RevisionID")
    protected Integer revisionID;
    @XmlAttribute(name = "Size")
    protected Integer size;
    /**
     * Style is kept as one unparsed string.
     */
    @XmlAttribute(name = "Style")
    protected String style;

    public Integer getAdornmentStyle() {
        return adornmentStyle;
    }

    public void setAdornmentStyle(Integer value) {
        this.adornmentStyle = value;
    }

    public String getBackground() {
        return background;
    }

    public void setBackground(String value) {
        this.background = value;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String value) {
        this.color = value;
    }

    public String getFont() {
        return font;
    }

    public void setFont(String value) {
        this.font = value;
    }

    public Integer getRevisionID() {
        return revisionID;
    }

    public void setRevisionID(Integer value) {
        this.revisionID = value;
    }

    public Integer getSize() {
        return size;
    }

    public void setSize(Integer value) {
        this.size = value;
    }

    public String getStyle() {
        return style;
    }

    public void setStyle(String value) {
        this.style = value;
    }

}
