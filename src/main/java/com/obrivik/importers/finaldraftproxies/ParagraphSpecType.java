/*
 * Binds an element whose text content maps to value through @XmlValue, with eight formatting
 * attributes alongside. Because @XmlValue is used, the class can have no child elements, so
 * propOrder names only value. Indents and spacing are boxed Floats, the rest are raw strings, and
 * every attribute absent from the XML stays null.
 */
package com.obrivik.importers.finaldraftproxies;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ParagraphSpecType", propOrder = {
    "value"
})
public class ParagraphSpecType {

    // Holds the element's own character data, which is written back as its text on marshalling.
    @XmlValue
    protected String value;
    @XmlAttribute(name = "Alignment")
    protected String alignment;
    // The Float fields are null when their attribute is missing, so callers unboxing them to float
    // must guard against that.
    @XmlAttribute(name = "FirstIndent")
    protected Float firstIndent;
    // Unlike the indents, leading is stored as text, so no numeric parsing happens on unmarshal.
    @XmlAttribute(name = "Leading")
    protected String leading;
    @XmlAttribute(name = "LeftIndent")
    protected Float leftIndent;
    @XmlAttribute(name = "RightIndent")
    protected Float rightIndent;
    @XmlAttribute(name = "SpaceBefore")
    protected Float spaceBefore;
    @XmlAttribute(name = "Spacing")
    protected Float spacing;
    // Raw attribute text; no conversion to a boolean is performed.
    @XmlAttribute(name = "StartsNewPage")
    protected String startsNewPage;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getAlignment() {
        return alignment;
    }

    public void setAlignment(String value) {
        this.alignment = value;
    }

    public Float getFirstIndent() {
        return firstIndent;
    }

    public void setFirstIndent(Float value) {
        this.firstIndent = value;
    }

    public String getLeading() {
        return leading;
    }

    public void setLeading(String value) {
        this.leading = value;
    }

    public Float getLeftIndent() {
        return leftIndent;
    }

    public void setLeftIndent(Float value) {
        this.leftIndent = value;
    }

    public Float getRightIndent() {
        return rightIndent;
    }

    public void setRightIndent(Float value) {
        this.rightIndent = value;
    }

    public Float getSpaceBefore() {
        return spaceBefore;
    }

    public void setSpaceBefore(Float value) {
        this.spaceBefore = value;
    }

    public Float getSpacing() {
        return spacing;
    }

    public void setSpacing(Float value) {
        this.spacing = value;
    }

    public String getStartsNewPage() {
        return startsNewPage;
    }

    public void setStartsNewPage(String value) {
        this.startsNewPage = value;
    }

}
