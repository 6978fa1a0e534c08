package com.obrivik.importers.finaldraftproxies;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * <p>
 * Java class for BehaviorType complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="BehaviorType">
 *   &lt;simpleContent>
 *     &lt;extension base="&lt;http://www.w3.org/2001/XMLSchema>string">
 *       &lt;attribute name="PaginateAs" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="ReturnKey" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="Shortcut" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/extension>
 *   &lt;/simpleContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "BehaviorType", propOrder = { "value" })
public class BehaviorType {

	// With XmlValue, the element's text content lands here. A simpleContent type cannot also hold
	// child elements.
	@XmlValue
	protected String value;
	// PaginateAs, ReturnKey and Shortcut are optional attributes and stay null when absent. Only
	// the text value is listed in propOrder, because attributes carry no order.
	@XmlAttribute(name = "PaginateAs")
	protected String paginateAs;
	@XmlAttribute(name = "ReturnKey")
	protected String returnKey;
	@XmlAttribute(name = "Shortcut")
	protected String shortcut;

	/**
	 * Gets the value of the value property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getValue() {
		return value;
	}

	/**
	 * Sets the value of the value property.
	 * 
	 * @param value allowed object is {@link String }
	 * 
	 */
	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * Gets the value of the paginateAs property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getPaginateAs() {
		return paginateAs;
	}

	/**
	 * Sets the value of the paginateAs property.
	 * 
	 * @param value allowed object is {@link String }
	 * 
	 */
	public void setPaginateAs(String value) {
		this.paginateAs = value;
	}

	/**
	 * Gets the value of the returnKey property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getReturnKey() {
		return returnKey;
	}

	/**
	 * Sets the value of the returnKey property.
	 * 
	 * @param value allowed object is {@link String }
	 * 
	 */
	public void setReturnKey(String value) {
		this.returnKey = value;
	}

	/**
	 * Gets the value of the shortcut property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getShortcut() {
		return shortcut;
	}

	/**
	 * Sets the value of the shortcut property.
	 * 
	 * @param value allowed object is {@link String }
	 * 
	 */
	public void setShortcut(String value) {
		this.shortcut = value;
	}

}
