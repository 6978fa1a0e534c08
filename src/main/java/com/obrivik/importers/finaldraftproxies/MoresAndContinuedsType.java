/*
 * Groups three required child elements, FontSpec, DialogueBreaks and SceneBreaks, which JAXB reads
 * and writes in the order fixed by propOrder. With FIELD access the fields carry the binding, so
 * the accessors serve only calling code.
 */
package com.obrivik.importers.finaldraftproxies;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MoresAndContinuedsType", propOrder = {
    "fontSpec",
    "dialogueBreaks",
    "sceneBreaks"
})
public class MoresAndContinuedsType {

    // required only shapes the schema JAXB derives; without schema validation on the unmarshaller,
    // an absent element leaves this field null, so callers should check before use.
    @XmlElement(name = "FontSpec", required = true)
    protected FontSpecType fontSpec;
    @XmlElement(name = "DialogueBreaks", required = true)
    protected DialogueBreaksType dialogueBreaks;
    @XmlElement(name = "SceneBreaks", required = true)
    protected SceneBreaksType sceneBreaks;

    public FontSpecType getFontSpec() {
        return fontSpec;
    }

    public void setFontSpec(FontSpecType value) {
        this.fontSpec = value;
    }

    public DialogueBreaksType getDialogueBreaks() {
        return dialogueBreaks;
    }

    public void setDialogueBreaks(DialogueBreaksType value) {
        this.dialogueBreaks = value;
    }

    public SceneBreaksType getSceneBreaks() {
        return sceneBreaks;
    }

    public void setSceneBreaks(SceneBreaksType value) {
        this.sceneBreaks = value;
    }

}
