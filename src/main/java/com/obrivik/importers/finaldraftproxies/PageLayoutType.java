/*
 * Binds a page layout element: an optional PageSize child and a required AutoCastList child,
 * written in that order, plus ten attributes held as raw strings or boxed integers. JAXB fills the
 * fields directly through FIELD access, so the getters and setters only serve callers and play no
 * part in unmarshalling. Any attribute missing from the XML stays null.
 */
package com.obrivik.importers.finaldraftproxies;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PageLayoutType", propOrder = {
    "pageSize",
    "autoCastList"
})
public class PageLayoutType {

    // required = false means a document without PageSize unmarshals with this field null.
    @XmlElement(name = "PageSize", required = false)
    protected PageSizeType pageSize;
    // Marked required for schema purposes, yet still null if the element is absent and no schema
    // validation is configured on the unmarshaller.
    @XmlElement(name = "AutoCastList", required = true)
    protected AutoCastListType autoCastList;
    @XmlAttribute(name = "BackgroundColor")
    protected String backgroundColor;
    // The margins are boxed Integers so an absent attribute stays distinguishable from zero;
    // unboxing one that is null throws NullPointerException.
    @XmlAttribute(name = "BottomMargin")
    protected Integer bottomMargin;
    // Kept as the raw attribute text; interpreting it as a flag is left to the caller.
    @XmlAttribute(name = "BreakDialogueAndActionAtSentences")
    protected String breakDialogueAndActionAtSentences;
    // A String rather than a number, so whatever text the file holds is preserved as written.
    @XmlAttribute(name = "DocumentLeading")
    protected String documentLeading;
    @XmlAttribute(name = "FooterMargin")
    protected Integer footerMargin;
    @XmlAttribute(name = "ForegroundColor")
    protected String foregroundColor;
    @XmlAttribute(name = "HeaderMargin")
    protected Integer headerMargin;
    @XmlAttribute(name = "InvisiblesColor")
    protected String invisiblesColor;
    @XmlAttribute(name = "TopMargin")
    protected Integer topMargin;
    // Like the other flag-style attributes here, stored as unparsed text.
    @XmlAttribute(name = "UsesSmartQuotes")
    protected String usesSmartQuotes;

    public PageSizeType getPageSize() {
        return pageSize;
    }

    public void setPageSize(PageSizeType value) {
        this.pageSize = value;
    }

    public AutoCastListType getAutoCastList() {
        return autoCastList;
    }

    public void setAutoCastList(AutoCastListType value) {
        this.autoCastList = value;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(String value) {
        this.backgroundColor = value;
    }

    public Integer getBottomMargin() {
        return bottomMargin;
    }

    public void setBottomMargin(Integer value) {
        this.bottomMargin = value;
    }

    public String getBreakDialogueAndActionAtSentences() {
        return breakDialogueAndActionAtSentences;
    }

    public void setBreakDialogueAndActionAtSentences(String value) {
        this.breakDialogueAndActionAtSentences = value;
    }

    public String getDocumentLeading() {
        return documentLeading;
    }

    public void setDocumentLeading(String value) {
        this.documentLeading = value;
    }

    public Integer getFooterMargin() {
        return footerMargin;
    }

    public void setFooterMargin(Integer value) {
        this.footerMargin = value;
    }

    public String getForegroundColor() {
        return foregroundColor;
    }

    public void setForegroundColor(String value) {
        this.foregroundColor = value;
    }

    public Integer getHeaderMargin() {
        return headerMargin;
    }

    public void setHeaderMargin(Integer value) {
        this.headerMargin = value;
    }

    public String getInvisiblesColor() {
        return invisiblesColor;
    }

    public void setInvisiblesColor(String value) {
        this.invisiblesColor = value;
    }

    public Integer getTopMargin() {
        return topMargin;
    }

    public void setTopMargin(Integer value) {
        this.topMargin = value;
    }

    public String getUsesSmartQuotes() {
        return usesSmartQuotes;
    }

    public void setUsesSmartQuotes(String value) {
        this.usesSmartQuotes = value;
    }

}
