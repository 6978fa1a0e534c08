/*
 * Bundles a license key with its owner's name and email and the product ID and version it covers;
 * every field is final and set once by the constructor.
 */
package com.obrivik.validation;

/**
 * Contains everything we want to know about a license.
 */
public class LicenseInfo {
	public final String key;
	public final String name;
	public final String email;
	public final String productID;
	public final String productVersion;
	
	public LicenseInfo(String key, String name, String email, String productID, String productVersion) {
		this.key = key;
		this.name = name;
		this.email = email;
		this.productID = productID;
		this.productVersion = productVersion;
	}
}
