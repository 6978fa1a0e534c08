package com.obrivik.importers.finaldraftproxies;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for SplitStateType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="SplitStateType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{}ScriptPanel"/>
 *       &lt;/sequence>
 *       &lt;attribute name="ActivePanel" type="{http://www.w3.org/2001/XMLSchema}integer" />
 *       &lt;attribute name="SplitMode" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="SplitterPosition" type="{http://www.w3.org/2001/XMLSchema}integer" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SplitStateType", propOrder = {
    "scriptPanel"
})
public class SplitStateType {

    // required = true is not enforced on reading without a schema, so a state lacking ScriptPanel
    // leaves this null.
    @XmlElement(name = "ScriptPanel", required = true)
    protected ScriptPanelType scriptPanel;
    // ActivePanel and SplitterPosition are Integer so that a missing attribute reads as null,
    // distinct from 0. The schema declares xs:integer, but values beyond the int range cannot be
    // held. No range, and no relation to the number of panels, is checked here.
    @XmlAttribute(name = "ActivePanel")
    protected Integer activePanel;
    // SplitMode is kept as the raw attribute text and is null when absent.
    @XmlAttribute(name = "SplitMode")
    protected String splitMode;
    @XmlAttribute(name = "SplitterPosition")
    protected Integer splitterPosition;

    /**
     * Gets the value of the scriptPanel property.
     * 
     * @return
     *     possible object is
     *     {@link ScriptPanelType }
     *     
     */
    public ScriptPanelType getScriptPanel() {
        return scriptPanel;
    }

    /**
     * Sets the value of the scriptPanel property.
     * 
     * @param value
     *     allowed object is
     *     {@link ScriptPanelType }
     *     
     */
    public void setScriptPanel(ScriptPanelType value) {
        this.scriptPanel = value;
    }

    /**
     * Gets the value of the activePanel property.
     * 
     * @return
     *     possible object is
     *     {@link Integer }
     *     
     */
    public Integer getActivePanel() {
        return activePanel;
    }

    /**
     * Sets the value of the activePanel property.
     * 
     * @param value
     *     allowed object is
     *     {@link Integer }
     *     
     */
    public void setActivePanel(Integer value) {
        // Passing null drops the ActivePanel attribute from written output.
        this.activePanel = value;
    }

    /**
     * Gets the value of the splitMode property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getSplitMode() {
        return splitMode;
    }

    /**
     * Sets the value of the splitMode property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setSplitMode(String value) {
        this.splitMode = value;
    }

    /**
     * Gets the value of the splitterPosition property.
     * 
     * @return
     *     possible object is
     *     {@link Integer }
     *     
     */
    public Integer getSplitterPosition() {
        return splitterPosition;
    }

    /**
     * Sets the value of the splitterPosition property.
     * 
     * @param value
     *     allowed object is
     *     {@link Integer }
     *     
     */
    public void setSplitterPosition(Integer value) {
        this.splitterPosition = value;
    }

}
