package com.obrivik.importers.finaldraftproxies;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * <p>Java class for AutoCastListType complex type.</p>
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AutoCastListType", propOrder = "value")
public class AutoCastListType {

    @XmlValue
    protected String value;
    /**
     * AddParentheses, AutomaticallyGenerate and CastListElement are raw attribute strings, not
     * booleans or enums. Each is null when its attribute is missing, so check for null before
     * comparing.
     */
    @XmlAttribute(name = "AddParentheses")
    protected String addParentheses;
    @XmlAttribute(name = "AutomaticallyGenerate")
    protected String automaticallyGenerate;
    @XmlAttribute(name = "CastListElement")
    protected String castListElement;

    /**
     * Gets the value of the value property.
     *
     * @return possible object is {@link String }
     */
    public String getValue() {
        return value;
    }

    /**
     * Sets the value of the value property.
     *
     * @param value allowed object is {@link String }
     */
    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Gets the value of the addParentheses property.
     *
     * @return possible object is {@link String }
     */
    public String getAddParentheses() {
        return addParentheses;
    }

    /**
     * Sets the value of the addParentheses property.
     *
     * @param value allowed object is {@link String }
     */
    public void setAddParentheses(String value) {
        this.addParentheses = value;
    }

    /**
     * Gets the value of the automaticallyGenerate property.
     *
     * @return possible object is {@link String }
     */
    public String getAutomaticallyGenerate() {
        return automaticallyGenerate;
    }

    /**
     * Sets the value of the automaticallyGenerate property.
     *
     * @param value allowed object is {@link String }
     */
    public void setAutomaticallyGenerate(String value) {
        this.automaticallyGenerate = value;
    }

    /**
     * Gets the value of the castListElement property.
     *
     * @return possible object is {@link String }
     */
    public String getCastListElement() {
        return castListElement;
    }

    /**
     * Sets the value of the castListElement property.
     *
     * @param value allowed object is {@link String }
     */
    public void setCastListElement(String value) {
        this.castListElement = value;
    }
}
