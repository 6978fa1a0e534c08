/*
 * JAXB binding of scene properties: an optional Summary child element and three string attributes.
 * Length and Page stay strings, so any numeric meaning has to be parsed by the caller.
 */
package com.obrivik.importers.finaldraftproxies;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Title and summary of the scene whose heading paragraph holds this element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ScenePropertiesType", propOrder = {
    "summary"
})
public class ScenePropertiesType {

    // There is no required flag, so a scene without a summary leaves this null.
    @XmlElement(name = "Summary")
    protected SummaryType summary;
    // Length is kept verbatim as text and is not converted to a number.
    @XmlAttribute(name = "Length")
    protected String length;
    @XmlAttribute(name = "Page")
    protected String page;
    // Title is null when the attribute is absent.
    @XmlAttribute(name = "Title")
    protected String title;

    public SummaryType getSummary() {
        return summary;
    }

    public void setSummary(SummaryType value) {
        this.summary = value;
    }

    public String getLength() {
        return length;
    }

    public void setLength(String value) {
        this.length = value;
    }

    public String getPage() {
        return page;
    }

    public void setPage(String value) {
        this.page = value;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String value) {
        this.title = value;
    }

}
