/*
 * JAXB binding of a script note definition: a numeric ID plus Color, Marker and Name strings, all
 * taken from attributes, with no child elements.
 */
package com.obrivik.importers.finaldraftproxies;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ScriptNoteDefinitionType")
public class ScriptNoteDefinitionType {

    @XmlAttribute(name = "Color")
    protected String color;
    /**
     * ID is boxed, so an absent ID is null; check it before unboxing.
     */
    @XmlAttribute(name = "ID")
    protected Integer id;
    /**
     * Marker is stored as the raw string.
     */
    @XmlAttribute(name = "Marker")
    protected String marker;
    @XmlAttribute(name = "Name")
    protected String name;

    public String getColor() {
        return color;
    }

    public void setColor(String value) {
        this.color = value;
    }

    public Integer getID() {
        return id;
    }

    public void setID(Integer value) {
        this.id = value;
    }

    public String getMarker() {
        return marker;
    }

    public void setMarker(String value) {
        this.marker = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

}
