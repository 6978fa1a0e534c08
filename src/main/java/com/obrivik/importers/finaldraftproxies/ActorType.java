package com.obrivik.importers.finaldraftproxies;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for ActorType complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="ActorType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;attribute name="MacVoice" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="Name" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="Pitch" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="Speed" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="WinVoice" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ActorType", propOrder = { "macVoice", "name", "pitch", "speed", "winVoice" })
public class ActorType {

	// All five values are XML attributes that the schema leaves optional, so each field stays null
	// when its attribute is absent. Field order has no effect on the XML, because attribute order
	// is not significant.
	@XmlAttribute(name = "WinVoice")
	protected String winVoice;
	@XmlAttribute(name = "Speed")
	protected String speed;
	// Pitch and Speed are plain strings, as the schema declares them. No numeric parsing or range
	// check happens on unmarshalling.
	@XmlAttribute(name = "Pitch")
	protected String pitch;
	@XmlAttribute(name = "Name")
	protected String name;
	@XmlAttribute(name = "MacVoice")
	protected String macVoice;

	/**
	 * Gets the value of the macVoice property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getMacVoice() {
		// Getters return the stored value unchanged, null included. A setter given null drops that
		// attribute when the object is marshalled.
		return macVoice;
	}

	/**
	 * Sets the value of the macVoice property.
	 * 
	 * @param value allowed object is {@link String }
	 * 
	 */
	public void setMacVoice(String value) {
		this.macVoice = value;
	}

	/**
	 * Gets the value of the name property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getName() {
		return name;
	}

	/**
	 * Sets the value of the name property.
	 * 
	 * @param value allowed object is {@link String }
	 * 
	 */
	public void setName(String value) {
		this.name = value;
	}

	/**
	 * Gets the value of the pitch property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getPitch() {
		return pitch;
	}

	/**
	 * Sets the value of the pitch property.
	 * 
	 * @param value allowed object is {@link String }
	 * 
	 */
	public void setPitch(String value) {
		this.pitch = value;
	}

	/**
	 * Gets the value of the speed property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getSpeed() {
		return speed;
	}

	/**
	 * Sets the value of the speed property.
	 * 
	 * @param value allowed object is {@link String }
	 * 
	 */
	public void setSpeed(String value) {
		this.speed = value;
	}

	/**
	 * Gets the value of the winVoice property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getWinVoice() {
		return winVoice;
	}

	/**
	 * Sets the value of the winVoice property.
	 * 
	 * @param value allowed object is {@link String }
	 * 
	 */
	public void setWinVoice(String value) {
		this.winVoice = value;
	}

}
