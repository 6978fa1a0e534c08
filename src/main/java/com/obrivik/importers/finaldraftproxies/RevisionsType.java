/*
 * JAXB binding for a Revisions element: repeated Revision children become a list of RevisionType,
 * and six attributes become nullable fields with plain accessors. Only the list is created lazily;
 * each attribute field stays null until it is set or read from a document that has it.
 */
package com.obrivik.importers.finaldraftproxies;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RevisionsType", propOrder = {
    "revision"
})
public class RevisionsType {

    // The field name is singular while the getter is getRevisions; with field access JAXB binds
    // through this field name, which is also the name that propOrder refers to.
    @XmlElement(name = "Revision")
    protected List<RevisionType> revision;
    @XmlAttribute(name = "ActiveSet")
    protected Integer activeSet;
    @XmlAttribute(name = "Location")
    protected Float location;
    @XmlAttribute(name = "RevisionMode")
    protected String revisionMode;
    // These flags are held as raw attribute strings, not parsed booleans, so their text reaches
    // callers unchanged.
    @XmlAttribute(name = "RevisionsShown")
    protected String revisionsShown;
    @XmlAttribute(name = "ShowAllMarks")
    protected String showAllMarks;
    @XmlAttribute(name = "ShowAllSets")
    protected String showAllSets;

    // Creates the list on first use so callers can append without a null check.
    public List<RevisionType> getRevisions() {
        if (revision == null) {
            revision = new ArrayList<RevisionType>();
        }
        return this.revision;
    }

    public Integer getActiveSet() {
        return activeSet;
    }

    public void setActiveSet(Integer value) {
        this.activeSet = value;
    }

    public Float getLocation() {
        return location;
    }

    public void setLocation(Float value) {
        this.location = value;
    }

    public String getRevisionMode() {
        return revisionMode;
    }

    public void setRevisionMode(String value) {
        this.revisionMode = value;
    }

    public String getRevisionsShown() {
        return revisionsShown;
    }

    public void setRevisionsShown(String value) {
        this.revisionsShown = value;
    }

    public String getShowAllMarks() {
        return showAllMarks;
    }

    public void setShowAllMarks(String value) {
        this.showAllMarks = value;
    }

    public String getShowAllSets() {
        return showAllSets;
    }

    public void setShowAllSets(String value) {
        this.showAllSets = value;
    }

}
