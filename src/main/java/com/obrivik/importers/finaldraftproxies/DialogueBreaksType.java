package com.obrivik.importers.finaldraftproxies;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * <p>Java class for DialogueBreaksType complex type.</p>
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DialogueBreaksType", propOrder = "value")
public class DialogueBreaksType {

    @XmlValue
    protected String value;
    /**
     * All five attributes are stored as the raw attribute text, with no conversion. A missing
     * attribute stays null.
     */
    @XmlAttribute(name = "AutomaticCharacterContinueds")
    protected String automaticCharacterContinueds;
    @XmlAttribute(name = "BottomOfPage")
    protected String bottomOfPage;
    /**
     * DialogueBottom and DialogueTop are bound as String even if the file holds numbers. Callers
     * must parse them and handle null or malformed text.
     */
    @XmlAttribute(name = "DialogueBottom")
    protected String dialogueBottom;
    @XmlAttribute(name = "DialogueTop")
    protected String dialogueTop;
    @XmlAttribute(name = "TopOfNext")
    protected String topOfNext;

    /**
     * Gets the value of the value property.
     *
     * @return possible object is {@link String }
     */
    public String getValue() {
        // Returns the element text as read, with no trimming or parsing.
        return value;
    }

    /**
     * Sets the value of the value property.
     *
     * @param value allowed object is {@link String }
     */
    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Gets the value of the automaticCharacterContinueds property.
     *
     * @return possible object is {@link String }
     */
    public String getAutomaticCharacterContinueds() {
        return automaticCharacterContinueds;
    }

    /**
     * Sets the value of the automaticCharacterContinueds property.
     *
     * @param value allowed object is {@link String }
     */
    public void setAutomaticCharacterContinueds(String value) {
        this.automaticCharacterContinueds = value;
    }

    /**
     * Gets the value of the bottomOfPage property.
     *
     * @return possible object is {@link String }
     */
    public String getBottomOfPage() {
        return bottomOfPage;
    }

    /**
     * Sets the value of the bottomOfPage property.
     *
     * @param value allowed object is {@link String }
     */
    public void setBottomOfPage(String value) {
        this.bottomOfPage = value;
    }

    /**
     * Gets the value of the dialogueBottom property.
     *
     * @return possible object is {@link String }
     */
    public String getDialogueBottom() {
        return dialogueBottom;
    }

    /**
     * Sets the value of the dialogueBottom property.
     *
     * @param value allowed object is {@link String }
     */
    public void setDialogueBottom(String value) {
        this.dialogueBottom = value;
    }

    /**
     * Gets the value of the dialogueTop property.
     *
     * @return possible object is {@link String }
     */
    public String getDialogueTop() {
        return dialogueTop;
    }

    /**
     * Sets the value of the dialogueTop property.
     *
     * @param value allowed object is {@link String }
     */
    public void setDialogueTop(String value) {
        this.dialogueTop = value;
    }

    /**
     * Gets the value of the topOfNext property.
     *
     * @return possible object is {@link String }
     */
    public String getTopOfNext() {
        return topOfNext;
    }

    /**
     * Sets the value of the topOfNext property.
     *
     * @param value allowed object is {@link String }
     */
    public void setTopOfNext(String value) {
        this.topOfNext = value;
    }
}
