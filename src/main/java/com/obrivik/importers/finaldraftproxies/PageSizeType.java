package com.obrivik.importers.finaldraftproxies;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Page size in inches. Missing attributes read as null; unbox only after a null check.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PageSizeType")
public class PageSizeType {

    @XmlAttribute(name = "Height")
    protected Float height;
    @XmlAttribute(name = "Width")
    protected Float width;

    public Float getHeight() {
        return height;
    }

    public void setHeight(Float value) {
        this.height = value;
    }

    public Float getWidth() {
        return width;
    }

    public void setWidth(Float value) {
        this.width = value;
    }

}
