package com.obrivik.importers.finaldraftproxies;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for DeletedTextLocationType complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="DeletedTextLocationType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;attribute name="Offset" type="{http://www.w3.org/2001/XMLSchema}int" />
 *       &lt;attribute name="RevisionID" type="{http://www.w3.org/2001/XMLSchema}int" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DeletedTextLocationType", propOrder = { "offset", "revisionID" })
public class DeletedTextLocationType {

	// Integer rather than int, so an absent attribute stays null. Unboxing getOffset or
	// getRevisionID into an int then throws NullPointerException.
	@XmlAttribute(name = "Offset")
	protected Integer offset;
	// Both attributes are optional in the schema.
	@XmlAttribute(name = "RevisionID")
	protected Integer revisionID;

	/**
	 * Gets the value of the offset property.
	 * 
	 * @return possible object is {@link Integer }
	 * 
	 */
	public Integer getOffset() {
		return offset;
	}

	/**
	 * Sets the value of the offset property.
	 * 
	 * @param value allowed object is {@link Integer }
	 * 
	 */
	public void setOffset(Integer value) {
		this.offset = value;
	}

	/**
	 * Gets the value of the revisionID property.
	 * 
	 * @return possible object is {@link Integer }
	 * 
	 */
	public Integer getRevisionID() {
		return revisionID;
	}

	/**
	 * Sets the value of the revisionID property.
	 * 
	 * @param value allowed object is {@link Integer }
	 * 
	 */
	public void setRevisionID(Integer value) {
		this.revisionID = value;
	}

}
