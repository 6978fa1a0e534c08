package com.obrivik.importers.finaldraftproxies;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * <p>Java class for TextStateType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="TextStateType">
 *   &lt;simpleContent>
 *     &lt;extension base="&lt;http://www.w3.org/2001/XMLSchema>string">
 *       &lt;attribute name="Scaling" type="{http://www.w3.org/2001/XMLSchema}integer" />
 *       &lt;attribute name="Selection" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="ShowInvisibles" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/extension>
 *   &lt;/simpleContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TextStateType", propOrder = {
    "value"
})
public class TextStateType {

    // @XmlValue binds the element's text content. JAXB then allows only attributes besides it, so
    // adding an @XmlElement field here would make the context fail to build. An empty element
    // reads as an empty string.
    @XmlValue
    protected String value;
    // Integer so that a missing Scaling attribute is null rather than 0. xs:integer values beyond
    // the int range do not fit.
    @XmlAttribute(name = "Scaling")
    protected Integer scaling;
    // Selection and ShowInvisibles are kept as raw strings, and their format is not parsed or
    // checked here.
    @XmlAttribute(name = "Selection")
    protected String selection;
    @XmlAttribute(name = "ShowInvisibles")
    protected String showInvisibles;

    /**
     * Gets the value of the value property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getValue() {
        return value;
    }

    /**
     * Sets the value of the value property.
     * 
     * @param aValue
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setValue(String aValue) {
        this.value = aValue;
    }

    /**
     * Gets the value of the scaling property.
     * 
     * @return
     *     possible object is
     *     {@link Integer }
     *     
     */
    public Integer getScaling() {
        return scaling;
    }

    /**
     * Sets the value of the scaling property.
     * 
     * @param aValue
     *     allowed object is
     *     {@link Integer }
     *     
     */
    public void setScaling(Integer aValue) {
        this.scaling = aValue;
    }

    /**
     * Gets the value of the selection property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getSelection() {
        return selection;
    }

    /**
     * Sets the value of the selection property.
     * 
     * @param aValue
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setSelection(String aValue) {
        this.selection = aValue;
    }

    /**
     * Gets the value of the showInvisibles property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getShowInvisibles() {
        return showInvisibles;
    }

    /**
     * Sets the value of the showInvisibles property.
     * 
     * @param aValue
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setShowInvisibles(String aValue) {
        this.showInvisibles = aValue;
    }

}
