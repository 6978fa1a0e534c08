/*
 * JAXB binding for an element whose repeated Tabstop children are gathered, in document order,
 * into a list of TabstopType.
 */
package com.obrivik.importers.finaldraftproxies;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TabstopsType", propOrder = {
    "tabstop"
})
public class TabstopsType {

    @XmlElement(name = "Tabstop")
    protected List<TabstopType> tabstop;

    // Lazily creates the backing list, so the result is never null and edits to it are what gets
    // marshalled.
    public List<TabstopType> getTabstops() {
        if (tabstop == null) {
            tabstop = new ArrayList<TabstopType>();
        }
        return this.tabstop;
    }

}
