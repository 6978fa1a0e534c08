package com.obrivik.importers.finaldraftproxies;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ScriptNoteDefinitionsType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="ScriptNoteDefinitionsType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{}ScriptNoteDefinition" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *       &lt;attribute name="Active" type="{http://www.w3.org/2001/XMLSchema}integer" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ScriptNoteDefinitionsType", propOrder = {
    "scriptNoteDefinition"
})
public class ScriptNoteDefinitionsType {

    // With FIELD access, JAXB fills this list directly while reading and never calls the getter.
    // The field therefore stays null when the document has no ScriptNoteDefinition elements.
    // Entries keep document order, and duplicates are kept.
    @XmlElement(name = "ScriptNoteDefinition")
    protected List<ScriptNoteDefinitionType> scriptNoteDefinition;
    // Null means the Active attribute was absent, which a primitive int could not tell apart from
    // 0. The schema declares xs:integer, but only values in the int range fit here.
    @XmlAttribute(name = "Active")
    protected Integer active;

    /**
     * Gets the value of the scriptNoteDefinition property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the scriptNoteDefinition property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getScriptNoteDefinition().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link ScriptNoteDefinitionType }
     * 
     * 
     */
    public List<ScriptNoteDefinitionType> getScriptNoteDefinition() {
        // Creating the list on first access means callers always get a non-null list they can add
        // to. Later calls return the same instance.
        if (scriptNoteDefinition == null) {
            scriptNoteDefinition = new ArrayList<ScriptNoteDefinitionType>();
        }
        return this.scriptNoteDefinition;
    }

    /**
     * Gets the value of the active property.
     * 
     * @return
     *     possible object is
     *     {@link Integer }
     *     
     */
    public Integer getActive() {
        return active;
    }

    /**
     * Sets the value of the active property.
     * 
     * @param value
     *     allowed object is
     *     {@link Integer }
     *     
     */
    public void setActive(Integer value) {
        this.active = value;
    }

}
