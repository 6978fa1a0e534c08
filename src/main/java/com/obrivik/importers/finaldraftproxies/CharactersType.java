package com.obrivik.importers.finaldraftproxies;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for CharactersType complex type.</p>
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CharactersType", propOrder = "character")
public class CharactersType {

    /**
     * Each Character child becomes its plain text only, and any attributes or nested elements on
     * it are not kept. Document order and duplicates are both preserved.
     */
    @XmlElement(name = "Character")
    protected List<String> character;

    /**
     * Gets the value of the character property.
     *
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the character property.</p>
     *
     * <p>For example, to add a new item, do as follows:</p>
     * <pre>
     *    getCharacter().add(newItem);
     * </pre>
     *
     *
     * <p>Objects of the following type(s) are allowed in the list
     * {@link String }
     */
    public List<String> getCharacter() {
        // Lazy creation: this never returns null, even when no Character element was present.
        if (character == null) {
            character = new ArrayList<>();
        }
        return this.character;
    }
}
