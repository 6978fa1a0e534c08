/*
 * JAXB binding for an element whose repeated Range children are unmarshalled, in document order,
 * into a list of RangeType.
 */
package com.obrivik.importers.finaldraftproxies;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "IgnoredRangesType", propOrder = {
    "ranges"
})
public class IgnoredRangesType {

    @XmlElement(name = "Range")
    protected List<RangeType> ranges;

    // Creates the list on first call, so it never returns null; there is no setter, so callers add
    // to the returned live list.
    public List<RangeType> getRanges() {
        if (ranges == null) {
            ranges = new ArrayList<RangeType>();
        }
        return this.ranges;
    }

}
