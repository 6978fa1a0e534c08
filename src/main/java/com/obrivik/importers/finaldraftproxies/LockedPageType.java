/*
 * JAXB binding for one LockedPage element whose four XML attributes map directly onto fields, with
 * plain getters and setters and no other logic.
 */
package com.obrivik.importers.finaldraftproxies;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LockedPageType", propOrder = {
    "levelIndex"
})
public class LockedPageType {

    // Field access means JAXB reads and writes these fields directly, bypassing the accessors; the
    // boxed types stay null when an attribute is absent, so callers can tell a missing attribute
    // from zero.
    @XmlAttribute(name = "LevelIndex")
    protected Integer levelIndex;
    @XmlAttribute(name = "LockLevel")
    protected Integer lockLevel;
    // Kept as the raw attribute string rather than a number, so the attribute text is stored
    // without any numeric parsing.
    @XmlAttribute(name = "PageNumber")
    protected String pageNumber;
    @XmlAttribute(name = "Position")
    protected Integer position;

    public Integer getLevelIndex() {
        return levelIndex;
    }

    public void setLevelIndex(Integer value) {
        this.levelIndex = value;
    }

    public Integer getLockLevel() {
        return lockLevel;
    }

    public void setLockLevel(Integer value) {
        this.lockLevel = value;
    }

    public String getPageNumber() {
        return pageNumber;
    }

    public void setPageNumber(String value) {
        this.pageNumber = value;
    }

    public Integer getPosition() {
        return position;
    }

    public void setPosition(Integer value) {
        this.position = value;
    }

}
