package com.obrivik.importers.finaldraftproxies;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for TitlePageType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="TitlePageType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{}HeaderAndFooter"/>
 *         &lt;element ref="{}Content"/>
 *         &lt;element ref="{}TextState"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TitlePageType", propOrder = {
    "headerAndFooter",
    "content",
    "textState"
})
public class TitlePageType {

    // propOrder makes the three children required and fixes their order. Changing field names
    // means updating propOrder too, or JAXB rejects the class. Required is not checked on reading
    // without a schema, so each may be null.
    @XmlElement(name = "HeaderAndFooter", required = true)
    protected HeaderAndFooterType headerAndFooter;
    @XmlElement(name = "Content", required = true)
    protected ContentType content;
    // TextState carries text plus attributes, and its value may be an empty string when the
    // element has no text.
    @XmlElement(name = "TextState", required = true)
    protected TextStateType textState;

    /**
     * Gets the value of the headerAndFooter property.
     * 
     * @return
     *     possible object is
     *     {@link HeaderAndFooterType }
     *     
     */
    public HeaderAndFooterType getHeaderAndFooter() {
        return headerAndFooter;
    }

    /**
     * Sets the value of the headerAndFooter property.
     * 
     * @param aValue
     *     allowed object is
     *     {@link HeaderAndFooterType }
     *     
     */
    public void setHeaderAndFooter(HeaderAndFooterType aValue) {
        // Passing null leaves HeaderAndFooter out of written output.
        this.headerAndFooter = aValue;
    }

    /**
     * Gets the value of the content property.
     * 
     * @return
     *     possible object is
     *     {@link ContentType }
     *     
     */
    public ContentType getContent() {
        return content;
    }

    /**
     * Sets the value of the content property.
     * 
     * @param aValue
     *     allowed object is
     *     {@link ContentType }
     *     
     */
    public void setContent(ContentType aValue) {
        this.content = aValue;
    }

    /**
     * Gets the value of the textState property.
     * 
     * @return
     *     possible object is
     *     {@link TextStateType }
     *     
     */
    public TextStateType getTextState() {
        return textState;
    }

    /**
     * Sets the value of the textState property.
     * 
     * @param aValue
     *     allowed object is
     *     {@link TextStateType }
     *     
     */
    public void setTextState(TextStateType aValue) {
        this.textState = aValue;
    }

}
