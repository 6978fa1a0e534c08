/*
 * JAXB binding for an element whose repeated Word children are unmarshalled, in document order,
 * into a list of WordType.
 */
package com.obrivik.importers.finaldraftproxies;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "IgnoredWordsType", propOrder = {
    "words"
})
public class IgnoredWordsType {

    @XmlElement(name = "Word")
    protected List<WordType> words;

    // Lazily creates the list so the result is never null; edits to the returned list change what
    // gets marshalled.
    public List<WordType> getWords() {
        if (words == null) {
            words = new ArrayList<WordType>();
        }
        return this.words;
    }

}
