/*
 * Converts Version values to and from their string form for JAXB binding, passing null through
 * unchanged in both directions.
 */
package com.obrivik.update;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class VersionXmlAdapter extends XmlAdapter<String, Version> {

	@Override
	public String marshal(Version version) throws Exception {
		return version != null ? version.toString() : null;
	}

	@Override
	public Version unmarshal(String string) throws Exception {
		return string != null ? Version.parse(string) : null;
	}

}
