/*
 * Binds a JAXB element whose content is a run of repeated Location text elements, each kept as one
 * string in document order.
 */
package com.obrivik.importers.finaldraftproxies;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LocationsType", propOrder = {
    "location"
})
public class LocationsType {

    @XmlElement(name = "Location")
    protected List<String> location;


    // Creates the list lazily on first call and returns the live list, so callers add entries
    // through it since there is no setter.
    public List<String> getLocation() {
        if (location == null) {
            location = new ArrayList<String>();
        }
        return this.location;
    }

}
