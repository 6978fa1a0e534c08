package com.obrivik.importers.finaldraftproxies;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for DualDialog complex type.</p>
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DualDialog", propOrder = "paragraph")
public class DualDialogueType {

    @XmlElement(name = "Paragraph")
    protected List<ParagraphType> paragraph;

    /**
     * Gets the value of the paragraph property.
     *
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the paragraph property.</p>
     *
     * <p>For example, to add a new item, do as follows:</p>
     * <pre>
     *    getParagraph().add(newItem);
     * </pre>
     *
     *
     * <p>Objects of the following type(s) are allowed in the list
     * {@link ParagraphType }
     */
    public List<ParagraphType> getParagraph() {
        // Lazy creation: this never returns null.
        if (paragraph == null) {
            paragraph = new ArrayList<>();
        }
        return this.paragraph;
    }
}
