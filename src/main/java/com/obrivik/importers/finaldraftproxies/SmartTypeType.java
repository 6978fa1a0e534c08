package com.obrivik.importers.finaldraftproxies;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for SmartTypeType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="SmartTypeType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{}Characters"/>
 *         &lt;element ref="{}Extensions"/>
 *         &lt;element ref="{}SceneIntros"/>
 *         &lt;element ref="{}Locations"/>
 *         &lt;element ref="{}TimesOfDay"/>
 *         &lt;element ref="{}Transitions"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SmartTypeType", propOrder = {
    "characters",
    "extensions",
    "sceneIntros",
    "locations",
    "timesOfDay",
    "transitions"
})
public class SmartTypeType {

    // The propOrder list fixes the order these six elements are written in and must name each
    // field exactly. Renaming a field without updating it makes JAXB reject the class when the
    // context is built. All six are marked required, but that is not checked while reading unless
    // a schema is set. Any getter here may therefore return null for a document that leaves the
    // element out.
    @XmlElement(name = "Characters", required = true)
    protected CharactersType characters;
    @XmlElement(name = "Extensions", required = true)
    protected ExtensionsType extensions;
    @XmlElement(name = "SceneIntros", required = true)
    protected SceneIntrosType sceneIntros;
    @XmlElement(name = "Locations", required = true)
    protected LocationsType locations;
    @XmlElement(name = "TimesOfDay", required = true)
    protected TimesOfDayType timesOfDay;
    @XmlElement(name = "Transitions", required = true)
    protected TransitionsType transitions;

    /**
     * Gets the value of the characters property.
     * 
     * @return
     *     possible object is
     *     {@link CharactersType }
     *     
     */
    public CharactersType getCharacters() {
        // Returns null when Characters was missing from the input, so check before reading its
        // content.
        return characters;
    }

    /**
     * Sets the value of the characters property.
     * 
     * @param value
     *     allowed object is
     *     {@link CharactersType }
     *     
     */
    public void setCharacters(CharactersType value) {
        // Stores the reference as given. A null here means the Characters element is left out when
        // the object is written, despite required = true.
        this.characters = value;
    }

    /**
     * Gets the value of the extensions property.
     * 
     * @return
     *     possible object is
     *     {@link ExtensionsType }
     *     
     */
    public ExtensionsType getExtensions() {
        return extensions;
    }

    /**
     * Sets the value of the extensions property.
     * 
     * @param value
     *     allowed object is
     *     {@link ExtensionsType }
     *     
     */
    public void setExtensions(ExtensionsType value) {
        this.extensions = value;
    }

    /**
     * Gets the value of the sceneIntros property.
     * 
     * @return
     *     possible object is
     *     {@link SceneIntrosType }
     *     
     */
    public SceneIntrosType getSceneIntros() {
        return sceneIntros;
    }

    /**
     * Sets the value of the sceneIntros property.
     * 
     * @param value
     *     allowed object is
     *     {@link SceneIntrosType }
     *     
     */
    public void setSceneIntros(SceneIntrosType value) {
        this.sceneIntros = value;
    }

    /**
     * Gets the value of the locations property.
     * 
     * @return
     *     possible object is
     *     {@link LocationsType }
     *     
     */
    public LocationsType getLocations() {
        return locations;
    }

    /**
     * Sets the value of the locations property.
     * 
     * @param value
     *     allowed object is
     *     {@link LocationsType }
     *     
     */
    public void setLocations(LocationsType value) {
        this.locations = value;
    }

    /**
     * Gets the value of the timesOfDay property.
     * 
     * @return
     *     possible object is
     *     {@link TimesOfDayType }
     *     
     */
    public TimesOfDayType getTimesOfDay() {
        return timesOfDay;
    }

    /**
     * Sets the value of the timesOfDay property.
     * 
     * @param value
     *     allowed object is
     *     {@link TimesOfDayType }
     *     
     */
    public void setTimesOfDay(TimesOfDayType value) {
        this.timesOfDay = value;
    }

    /**
     * Gets the value of the transitions property.
     * 
     * @return
     *     possible object is
     *     {@link TransitionsType }
     *     
     */
    public TransitionsType getTransitions() {
        return transitions;
    }

    /**
     * Sets the value of the transitions property.
     * 
     * @param value
     *     allowed object is
     *     {@link TransitionsType }
     *     
     */
    public void setTransitions(TransitionsType value) {
        this.transitions = value;
    }

}
