/*
 * Binds an element with text content mapped through @XmlValue and five string attributes,
 * ContinuedNumber and four Scene position values. Every attribute is left as unparsed text, so any
 * conversion happens in calling code, and an absent attribute reads back as null.
 */
package com.obrivik.importers.finaldraftproxies;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SceneBreaksType", propOrder = {
    "value"
})
public class SceneBreaksType {

    // The element's own text; because @XmlValue is used, this binding allows no child elements
    // next to it.
    @XmlValue
    protected String value;
    // A String field, so whatever text the attribute holds is kept verbatim through unmarshal and
    // marshal.
    @XmlAttribute(name = "ContinuedNumber")
    protected String continuedNumber;
    @XmlAttribute(name = "SceneBottom")
    protected String sceneBottom;
    @XmlAttribute(name = "SceneBottomOfPage")
    protected String sceneBottomOfPage;
    @XmlAttribute(name = "SceneTop")
    protected String sceneTop;
    @XmlAttribute(name = "SceneTopOfNext")
    protected String sceneTopOfNext;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getContinuedNumber() {
        return continuedNumber;
    }

    public void setContinuedNumber(String value) {
        this.continuedNumber = value;
    }

    public String getSceneBottom() {
        return sceneBottom;
    }

    public void setSceneBottom(String value) {
        this.sceneBottom = value;
    }

    public String getSceneBottomOfPage() {
        return sceneBottomOfPage;
    }

    public void setSceneBottomOfPage(String value) {
        this.sceneBottomOfPage = value;
    }

    public String getSceneTop() {
        return sceneTop;
    }

    public void setSceneTop(String value) {
        this.sceneTop = value;
    }

    public String getSceneTopOfNext() {
        return sceneTopOfNext;
    }

    public void setSceneTopOfNext(String value) {
        this.sceneTopOfNext = value;
    }

}
