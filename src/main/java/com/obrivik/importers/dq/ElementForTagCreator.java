/*
 * Callback that builds a script element for the XML tag under the reader, given parent, name and
 * id.
 */
package com.obrivik.importers.dq;

import com.obrivik.model.ScriptElement;

import java.util.UUID;

import javax.xml.stream.XMLStreamReader;

public interface ElementForTagCreator {

	ScriptElement createElementForTag(XMLStreamReader aParser, ScriptElement aParent, String aLocalName, UUID aIdOfElement);

}
