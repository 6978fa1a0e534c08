package com.obrivik.importers.finaldraftproxies;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for ElementSettingsType complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="ElementSettingsType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="FontSpec" type="{}FontSpecType"/>
 *         &lt;element name="ParagraphSpec" type="{}ParagraphSpecType"/>
 *         &lt;element name="Behavior" type="{}BehaviorType"/>
 *       &lt;/sequence>
 *       &lt;attribute name="Type" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ElementSettingsType", propOrder = { "fontSpec", "paragraphSpec", "behavior" })
public class ElementSettingsType {

	// required = true marks these children as mandatory in the schema. Unmarshalling without
	// schema validation does not enforce it, so each getter can still return null.
	@XmlElement(name = "FontSpec", required = true)
	protected FontSpecType fontSpec;
	@XmlElement(name = "ParagraphSpec", required = true)
	protected ParagraphSpecType paragraphSpec;
	@XmlElement(name = "Behavior", required = true)
	protected BehaviorType behavior;
	// Optional attribute, null when the element has no Type.
	@XmlAttribute(name = "Type")
	protected String type;

	/**
	 * Gets the value of the fontSpec property.
	 * 
	 * @return possible object is {@link FontSpecType }
	 * 
	 */
	public FontSpecType getFontSpec() {
		return fontSpec;
	}

	/**
	 * Sets the value of the fontSpec property.
	 * 
	 * @param value allowed object is {@link FontSpecType }
	 * 
	 */
	public void setFontSpec(FontSpecType value) {
		// Passing null removes FontSpec from marshalled output even though the schema requires it;
		// the same holds for the other two setters.
		this.fontSpec = value;
	}

	/**
	 * Gets the value of the paragraphSpec property.
	 * 
	 * @return possible object is {@link ParagraphSpecType }
	 * 
	 */
	public ParagraphSpecType getParagraphSpec() {
		return paragraphSpec;
	}

	/**
	 * Sets the value of the paragraphSpec property.
	 * 
	 * @param value allowed object is {@link ParagraphSpecType }
	 * 
	 */
	public void setParagraphSpec(ParagraphSpecType value) {
		this.paragraphSpec = value;
	}

	/**
	 * Gets the value of the behavior property.
	 * 
	 * @return possible object is {@link BehaviorType }
	 * 
	 */
	public BehaviorType getBehavior() {
		return behavior;
	}

	/**
	 * Sets the value of the behavior property.
	 * 
	 * @param value allowed object is {@link BehaviorType }
	 * 
	 */
	public void setBehavior(BehaviorType value) {
		this.behavior = value;
	}

	/**
	 * Gets the value of the type property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getType() {
		return type;
	}

	/**
	 * Sets the value of the type property.
	 * 
	 * @param value allowed object is {@link String }
	 * 
	 */
	public void setType(String value) {
		this.type = value;
	}

	// Shows only the Type attribute, for example ElementSettingsType(null) when the attribute is
	// missing.
	@Override
	public String toString() {
		return "ElementSettingsType(" + type + ")";
	}
}
