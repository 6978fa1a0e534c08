/*
 * JAXB binding of a macro: one required Alias child element plus five string attributes for
 * element, name, shortcut, text and transition. Field access lets JAXB write the fields directly,
 * and propOrder names alias as the only ordered child.
 */
package com.obrivik.importers.finaldraftproxies;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * propOrder lists only alias because attributes have no order in XML.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MacroType", propOrder = {
    "alias"
})
public class MacroType {

    // required is not enforced when unmarshalling without a schema, so this can still be null.
    @XmlElement(name = "Alias", required = true)
    protected AliasType alias;
    @XmlAttribute(name = "Element")
    protected String element;
    @XmlAttribute(name = "Name")
    protected String name;
    @XmlAttribute(name = "Shortcut")
    protected String shortcut;
    @XmlAttribute(name = "Text")
    protected String text;
    @XmlAttribute(name = "Transition")
    protected String transition;

    public AliasType getAlias() {
        return alias;
    }

    public void setAlias(AliasType value) {
        this.alias = value;
    }

    public String getElement() {
        return element;
    }

    public void setElement(String value) {
        this.element = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public String getShortcut() {
        return shortcut;
    }

    public void setShortcut(String value) {
        this.shortcut = value;
    }

    public String getText() {
        return text;
    }

    public void setText(String value) {
        this.text = value;
    }

    public String getTransition() {
        return transition;
    }

    public void setTransition(String value) {
        this.transition = value;
    }

}
