/*
 * JAXB binding for an element holding two child lists, marshalled as IgnoredRanges then
 * IgnoredWords in the order that propOrder sets.
 */
package com.obrivik.importers.finaldraftproxies;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SpellCheckIgnoreListsType", propOrder = {
    "ignoredRanges",
    "ignoredWords"
})
public class SpellCheckIgnoreListsType {

    // Required only shapes the schema and validation; the getters do no lazy creation, so either
    // child may be null when its element was missing, and callers must check.
    @XmlElement(name = "IgnoredRanges", required = true)
    protected IgnoredRangesType ignoredRanges;
    @XmlElement(name = "IgnoredWords", required = true)
    protected IgnoredWordsType ignoredWords;

    public IgnoredRangesType getIgnoredRanges() {
        return ignoredRanges;
    }

    public void setIgnoredRanges(IgnoredRangesType value) {
        this.ignoredRanges = value;
    }

    public IgnoredWordsType getIgnoredWords() {
        return ignoredWords;
    }

    public void setIgnoredWords(IgnoredWordsType value) {
        this.ignoredWords = value;
    }

}
