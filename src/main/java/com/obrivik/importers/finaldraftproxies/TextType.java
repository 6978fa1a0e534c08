/*
 * JAXB binding of a text run: the element's character content goes into value through @XmlValue,
 * and seven attributes give its format. ParagraphType.Text extends this class to bind the
 * anonymous Text element, so both share these fields and accessors.
 */
package com.obrivik.importers.finaldraftproxies;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * A run of text with its character format, the schema's named form of ParagraphType.Text.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TextType", propOrder = {
    "value"
})
public class TextType {

    // With @XmlValue the run's text content is stored here as one string, which is why the type
    // may declare no child elements.
    @XmlValue
    protected String value;
    // The format attributes match the set in FontSpecType; absent numeric ones read as null.
    @XmlAttribute(name = "AdornmentStyle")
    protected Integer adornmentStyle;
    @XmlAttribute(name = "Background")
    protected String background;
    @XmlAttribute(name = "Color")
    protected String color;
    @XmlAttribute(name = "Font")
    protected String font;
    // RevisionID is boxed, so a run without one reads as null.
    @XmlAttribute(name = "RevisionID")
    protected Integer revisionID;
    // Size is an Integer, so unboxing it for a run without Size throws NullPointerException.
    @XmlAttribute(name = "Size")
    protected Integer size;
    @XmlAttribute(name = "Style")
    protected String style;

    // Returns the text as unmarshalled, without trimming.
    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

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
