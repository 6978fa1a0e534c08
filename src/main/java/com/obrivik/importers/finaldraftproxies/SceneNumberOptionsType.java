/*
 * Binds one required FontSpec child element and four attributes: left and right locations as boxed
 * Floats and two show-numbers values as raw strings. JAXB sets the fields directly, so the
 * accessors are only for callers.
 */
package com.obrivik.importers.finaldraftproxies;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SceneNumberOptionsType", propOrder = {
    "fontSpec"
})
public class SceneNumberOptionsType {

    // Required in the derived schema, but null after unmarshalling a document that lacks it unless
    // validation is enabled.
    @XmlElement(name = "FontSpec", required = true)
    protected FontSpecType fontSpec;
    // Boxed so a missing attribute reads as null rather than 0.0; unboxing it without a check
    // throws NullPointerException.
    @XmlAttribute(name = "LeftLocation")
    protected Float leftLocation;
    @XmlAttribute(name = "RightLocation")
    protected Float rightLocation;
    @XmlAttribute(name = "ShowNumbersOnLeft")
    protected String showNumbersOnLeft;
    // Raw text; the caller decides how to read it.
    @XmlAttribute(name = "ShowNumbersOnRight")
    protected String showNumbersOnRight;

    public FontSpecType getFontSpec() {
        return fontSpec;
    }

    public void setFontSpec(FontSpecType value) {
        this.fontSpec = value;
    }

    public Float getLeftLocation() {
        return leftLocation;
    }

    public void setLeftLocation(Float value) {
        this.leftLocation = value;
    }

    public Float getRightLocation() {
        return rightLocation;
    }

    public void setRightLocation(Float value) {
        this.rightLocation = value;
    }

    public String getShowNumbersOnLeft() {
        return showNumbersOnLeft;
    }

    public void setShowNumbersOnLeft(String value) {
        this.showNumbersOnLeft = value;
    }

    public String getShowNumbersOnRight() {
        return showNumbersOnRight;
    }

    public void setShowNumbersOnRight(String value) {
        this.showNumbersOnRight = value;
    }

}
