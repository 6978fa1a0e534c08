package com.obrivik.importers.finaldraftproxies;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Tab stop position in inches from the page's left edge; Type is "Left", "Center", "Right" or "Decimal".
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TabstopType")
public class TabstopType {

    @XmlAttribute(name = "Position")
    protected Float position;
    @XmlAttribute(name = "Type")
    protected String type;

    public Float getPosition() {
        return position;
    }

    public void setPosition(Float value) {
        this.position = value;
    }

    public String getType() {
        return type;
    }

    public void setType(String value) {
        this.type = value;
    }

}
