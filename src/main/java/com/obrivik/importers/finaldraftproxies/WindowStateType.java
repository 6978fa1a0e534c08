/*
 * JAXB binding of a window's saved state: Left, Top, Width and Height as boxed integers and a Mode
 * string, all taken from attributes.
 */
package com.obrivik.importers.finaldraftproxies;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "WindowStateType")
public class WindowStateType {

    /**
     * Each size and position value is null when absent, so check it before unboxing.
     */
    @XmlAttribute(name = "Height")
    protected Integer height;
    /**
     * Left and Top are kept as read, including negative values.
     */
    @XmlAttribute(name = "Left")
    protected Integer left;
    /**
     * Mode is stored as the raw string.
     */
    @XmlAttribute(name = "Mode")
    protected String mode;
    @XmlAttribute(name = "Top")
    protected Integer top;
    @XmlAttribute(name = "Width")
    protected Integer width;

    public Integer getHeight() {
        return height;
    }

    public void setHeight(Integer value) {
        this.height = value;
    }

    public Integer getLeft() {
        return left;
    }

    public void setLeft(Integer value) {
        this.left = value;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String value) {
        this.mode = value;
    }

    public Integer getTop() {
        return top;
    }

    public void setTop(Integer value) {
        this.top = value;
    }

    public Integer getWidth() {
        return width;
    }

    public void setWidth(Integer value) {
        this.width = value;
    }

}
