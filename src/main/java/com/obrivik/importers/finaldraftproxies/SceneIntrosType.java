/*
 * Binds a list of SceneIntro text elements together with a Separator attribute on the enclosing
 * element.
 */
package com.obrivik.importers.finaldraftproxies;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SceneIntrosType", propOrder = {
    "sceneIntro"
})
public class SceneIntrosType {

    @XmlElement(name = "SceneIntro")
    protected List<String> sceneIntro;
    @XmlAttribute(name = "Separator")
    protected String separator;

    // Lazily creates the list on first access and returns it live; callers add intros through it
    // since no setter exists.
    public List<String> getSceneIntro() {
        if (sceneIntro == null) {
            sceneIntro = new ArrayList<>();
        }
        return this.sceneIntro;
    }

    public String getSeparator() {
        return separator;
    }

    public void setSeparator(String value) {
        this.separator = value;
    }

}
