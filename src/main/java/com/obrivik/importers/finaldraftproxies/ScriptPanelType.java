package com.obrivik.importers.finaldraftproxies;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ScriptPanelType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="ScriptPanelType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{}FontSpec"/>
 *       &lt;/sequence>
 *       &lt;attribute name="DisplayMode" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ScriptPanelType", propOrder = {
    "fontSpec"
})
public class ScriptPanelType {

    // required = true is not enforced while reading unless a schema is set on the unmarshaller. A
    // missing FontSpec is not rejected, so this can still be null.
    @XmlElement(name = "FontSpec", required = true)
    protected FontSpecType fontSpec;
    // Held as the raw attribute text, and no set of DisplayMode values is checked here. Null means
    // the attribute was absent, and an empty attribute gives an empty string.
    @XmlAttribute(name = "DisplayMode")
    protected String displayMode;

    /**
     * Gets the value of the fontSpec property.
     * 
     * @return
     *     possible object is
     *     {@link FontSpecType }
     *     
     */
    public FontSpecType getFontSpec() {
        return fontSpec;
    }

    /**
     * Sets the value of the fontSpec property.
     * 
     * @param value
     *     allowed object is
     *     {@link FontSpecType }
     *     
     */
    public void setFontSpec(FontSpecType value) {
        this.fontSpec = value;
    }

    /**
     * Gets the value of the displayMode property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDisplayMode() {
        return displayMode;
    }

    /**
     * Sets the value of the displayMode property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDisplayMode(String value) {
        this.displayMode = value;
    }

}
