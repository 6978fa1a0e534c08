/*
 * JAXB binding for a LockedPages element that gathers its repeated LockedPage children into a list
 * of LockedPageType, in document order.
 */
package com.obrivik.importers.finaldraftproxies;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LockedPagesType", propOrder = {
    "lockedPages"
})
public class LockedPagesType {

    @XmlElement(name = "LockedPage")
    protected List<LockedPageType> lockedPages;

    // Lazily creates the list, so callers get a non-null live list even when no LockedPage element
    // was read.
    public List<LockedPageType> getLockedPages() {
        if (lockedPages == null) {
            lockedPages = new ArrayList<LockedPageType>();
        }
        return this.lockedPages;
    }

}
