/*
 * Binds a JAXB element holding repeated Macro children, each unmarshalled into a MacroType and
 * kept in document order.
 */
package com.obrivik.importers.finaldraftproxies;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MacrosType", propOrder = {
    "macro"
})
public class MacrosType {

    @XmlElement(name = "Macro")
    protected List<MacroType> macro;


    // Lazily creates the list and returns the field itself, so additions made through the returned
    // list are what gets marshalled.
    public List<MacroType> getMacro() {
        if (macro == null) {
            macro = new ArrayList<MacroType>();
        }
        return this.macro;
    }

}
