package com.obrivik.importers.finaldraftproxies;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for HeaderAndFooterType complex type.</p>
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "HeaderAndFooterType", propOrder = {"header", "footer"})
public class HeaderAndFooterType {

    // Header and Footer are marked required but can be null after unmarshalling without schema
    // validation. propOrder writes Header before Footer.
    @XmlElement(name = "Header", required = true)
    protected HeaderType header;
    @XmlElement(name = "Footer", required = true)
    protected FooterType footer;
    // The four visibility and first-page attributes are raw strings, not booleans. Compare their
    // text and treat null as absent.
    @XmlAttribute(name = "FooterFirstPage")
    protected String footerFirstPage;
    @XmlAttribute(name = "FooterVisible")
    protected String footerVisible;
    @XmlAttribute(name = "HeaderFirstPage")
    protected String headerFirstPage;
    @XmlAttribute(name = "HeaderVisible")
    protected String headerVisible;
    // StartingPage is parsed as an integer and boxed, so a missing attribute gives null. Unboxing
    // it without a check throws NullPointerException.
    @XmlAttribute(name = "StartingPage")
    protected Integer startingPage;

    /**
     * Gets the value of the header property.
     *
     * @return possible object is {@link HeaderType }
     */
    public HeaderType getHeader() {
        return header;
    }

    /**
     * Sets the value of the header property.
     *
     * @param value allowed object is {@link HeaderType }
     */
    public void setHeader(HeaderType value) {
        // Setters store the passed object itself, not a copy, so later changes to it show up in
        // this tree.
        this.header = value;
    }

    /**
     * Gets the value of the footer property.
     *
     * @return possible object is {@link FooterType }
     */
    public FooterType getFooter() {
        return footer;
    }

    /**
     * Sets the value of the footer property.
     *
     * @param value allowed object is {@link FooterType }
     */
    public void setFooter(FooterType value) {
        this.footer = value;
    }

    /**
     * Gets the value of the footerFirstPage property.
     *
     * @return possible object is {@link String }
     */
    public String getFooterFirstPage() {
        return footerFirstPage;
    }

    /**
     * Sets the value of the footerFirstPage property.
     *
     * @param value allowed object is {@link String }
     */
    public void setFooterFirstPage(String value) {
        this.footerFirstPage = value;
    }

    /**
     * Gets the value of the footerVisible property.
     *
     * @return possible object is {@link String }
     */
    public String getFooterVisible() {
        return footerVisible;
    }

    /**
     * Sets the value of the footerVisible property.
     *
     * @param value allowed object is {@link String }
     */
    public void setFooterVisible(String value) {
        this.footerVisible = value;
    }

    /**
     * Gets the value of the headerFirstPage property.
     *
     * @return possible object is {@link String }
     */
    public String getHeaderFirstPage() {
        return headerFirstPage;
    }

    /**
     * Sets the value of the headerFirstPage property.
     *
     * @param value allowed object is {@link String }
     */
    public void setHeaderFirstPage(String value) {
        this.headerFirstPage = value;
    }

    /**
     * Gets the value of the headerVisible property.
     *
     * @return possible object is {@link String }
     */
    public String getHeaderVisible() {
        return headerVisible;
    }

    /**
     * Sets the value of the headerVisible property.
     *
     * @param value allowed object is {@link String }
     */
    public void setHeaderVisible(String value) {
        this.headerVisible = value;
    }

    /**
     * Gets the value of the startingPage property.
     *
     * @return possible object is {@link Integer }
     */
    public Integer getStartingPage() {
        return startingPage;
    }

    /**
     * Sets the value of the startingPage property.
     *
     * @param value allowed object is {@link Integer }
     */
    public void setStartingPage(Integer value) {
        // Setting null leaves the StartingPage attribute out of marshalled output.
        this.startingPage = value;
    }
}
