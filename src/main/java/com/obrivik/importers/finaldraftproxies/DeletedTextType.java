package com.obrivik.importers.finaldraftproxies;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for DeletedTextType complex type.
 *
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType name="DeletedTextType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="DeletedTextLocation" type="{}DeletedTextLocationType" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DeletedTextType", propOrder = { "locations" })
public class DeletedTextType {

	// The field name differs from the element name. The XML tag comes from the XmlElement name,
	// while propOrder refers to the field name locations.
	@XmlElement(name = "DeletedTextLocation")
	protected List<DeletedTextLocationType> locations;

	/**
	 * Gets the value of the locations property.
	 *
	 * <p>
	 * This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make to the returned list will be present inside the JAXB object. This is why
	 * there is not a <CODE>set</CODE> method for the locations property.
	 *
	 * <p>
	 * For example, to add a new item, do as follows:
	 *
	 * <pre>
	 * getLocations().add(newItem);
	 * </pre>
	 *
	 *
	 * <p>
	 * Objects of the following type(s) are allowed in the list {@link DeletedTextLocationType }
	 *
	 *
	 */
	public List<DeletedTextLocationType> getLocations() {
		// Created on first access, so an absent or empty list reads as empty, not null. Later
		// calls return the same list.
		if (locations == null) {
			locations = new ArrayList<>();
		}
		return this.locations;
	}

}
