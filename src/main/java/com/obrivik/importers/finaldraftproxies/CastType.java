package com.obrivik.importers.finaldraftproxies;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for CastType complex type.</p>
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CastType", propOrder = {"narrator", "member"})
public class CastType {

    // Narrator is marked required, but JAXB does not enforce that when unmarshalling without
    // schema validation, so this can still be null.
    @XmlElement(name = "Narrator", required = true)
    protected NarratorType narrator;
    // Member children, in document order. propOrder writes Narrator before them on marshalling.
    @XmlElement(name = "Member")
    protected List<MemberType> member;

    /**
     * Gets the value of the narrator property.
     *
     * @return possible object is {@link NarratorType }
     */
    public NarratorType getNarrator() {
        return narrator;
    }

    /**
     * Sets the value of the narrator property.
     *
     * @param value allowed object is {@link NarratorType }
     */
    public void setNarrator(NarratorType value) {
        this.narrator = value;
    }

    /**
     * Gets the value of the member property.
     *
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the member property.</p>
     *
     * <p>For example, to add a new item, do as follows:</p>
     * <pre>
     *    getMember().add(newItem);
     * </pre>
     *
     *
     * <p>Objects of the following type(s) are allowed in the list
     * {@link MemberType }
     */
    public List<MemberType> getMember() {
        // Lazily created, so a Cast with no members yields an empty list, never null.
        if (member == null) {
            member = new ArrayList<>();
        }
        return this.member;
    }
}
