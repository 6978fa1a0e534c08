/*
 * JAXB binding of a cast entry pairing an Actor attribute with a Character attribute, both plain
 * strings read and written directly through field access.
 */
package com.obrivik.importers.finaldraftproxies;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Casts one character to one actor.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MemberType")
public class MemberType {

    /**
     * Either name is null when its attribute is missing, and nothing here ties the two together.
     */
    @XmlAttribute(name = "Actor")
    protected String actor;
    @XmlAttribute(name = "Character")
    protected String character;

    public String getActor() {
        return actor;
    }

    public void setActor(String value) {
        this.actor = value;
    }

    public String getCharacter() {
        return character;
    }

    public void setCharacter(String value) {
        this.character = value;
    }

}
