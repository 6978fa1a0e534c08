package com.obrivik.importers.finaldraftproxies;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for AliasType complex type.</p>
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AliasType", propOrder = "activateIn")
public class AliasType {

    /**
     * One entry per ActivateIn child, in document order. The field is null when none were present,
     * so go through getActivateIn().
     */
    @XmlElement(name = "ActivateIn")
    protected List<ActivateInType> activateIn;
    /**
     * Confirm, MatchCase, SmartReplace and WordOnly are bound as raw String, and no boolean
     * conversion happens here. Compare their text, and treat null as a missing attribute.
     */
    @XmlAttribute(name = "Confirm")
    protected String confirm;
    @XmlAttribute(name = "MatchCase")
    protected String matchCase;
    @XmlAttribute(name = "SmartReplace")
    protected String smartReplace;
    @XmlAttribute(name = "Text")
    protected String text;
    @XmlAttribute(name = "WordOnly")
    protected String wordOnly;

    /**
     * Gets the value of the activateIn property.
     *
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the activateIn property.</p>
     *
     * <p>For example, to add a new item, do as follows:</p>
     * <pre>
     *    getActivateIn().add(newItem);
     * </pre>
     *
     *
     * <p>Objects of the following type(s) are allowed in the list
     * {@link ActivateInType }
     */
    public List<ActivateInType> getActivateIn() {
        // Lazy creation gives an empty live list when there is no ActivateIn. Items added to it
        // are written out on marshalling.
        if (activateIn == null) {
            activateIn = new ArrayList<>();
        }
        return this.activateIn;
    }

    /**
     * Gets the value of the confirm property.
     *
     * @return possible object is {@link String }
     */
    public String getConfirm() {
        return confirm;
    }

    /**
     * Sets the value of the confirm property.
     *
     * @param value allowed object is {@link String }
     */
    public void setConfirm(String value) {
        this.confirm = value;
    }

    /**
     * Gets the value of the matchCase property.
     *
     * @return possible object is {@link String }
     */
    public String getMatchCase() {
        return matchCase;
    }

    /**
     * Sets the value of the matchCase property.
     *
     * @param value allowed object is {@link String }
     */
    public void setMatchCase(String value) {
        this.matchCase = value;
    }

    /**
     * Gets the value of the smartReplace property.
     *
     * @return possible object is {@link String }
     */
    public String getSmartReplace() {
        return smartReplace;
    }

    /**
     * Sets the value of the smartReplace property.
     *
     * @param value allowed object is {@link String }
     */
    public void setSmartReplace(String value) {
        this.smartReplace = value;
    }

    /**
     * Gets the value of the text property.
     *
     * @return possible object is {@link String }
     */
    public String getText() {
        return text;
    }

    /**
     * Sets the value of the text property.
     *
     * @param value allowed object is {@link String }
     */
    public void setText(String value) {
        this.text = value;
    }

    /**
     * Gets the value of the wordOnly property.
     *
     * @return possible object is {@link String }
     */
    public String getWordOnly() {
        return wordOnly;
    }

    /**
     * Sets the value of the wordOnly property.
     *
     * @param value allowed object is {@link String }
     */
    public void setWordOnly(String value) {
        this.wordOnly = value;
    }
}
