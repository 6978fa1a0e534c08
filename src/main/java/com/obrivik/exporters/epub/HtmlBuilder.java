/*
 * Builds an XHTML document as a DOM tree, using a stack of open elements with the html root at its
 * bottom. openElement pushes, closeElement pops, and addElement or addTextElement append to the
 * top element. Text from addText is buffered and reaches the document only when the next element
 * is added or the current one closed.
 */
package com.obrivik.exporters.epub;

import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

public class HtmlBuilder
{
	private Document fDocument;
	/**
	 * Stack of open elements; the last entry is the parent that new children and flushed text go
	 * into.
	 */
	private List<Element> fElements;
	private StringBuilder fPendingText;

	public HtmlBuilder() throws ParserConfigurationException
	{
		fElements = new ArrayList<Element>();
		fPendingText = new StringBuilder();

		DocumentBuilderFactory aDocumentBuilderFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder aDocumentBuilder = aDocumentBuilderFactory.newDocumentBuilder();
		fDocument = aDocumentBuilder.newDocument();
		DocumentType aHtmlDocumentType = fDocument.getImplementation().createDocumentType("html", null,
				"about:legacy-compat");
		fDocument.appendChild(aHtmlDocumentType);
		Element aElement = fDocument.createElement("html");
		fDocument.appendChild(aElement);
		fElements.add(aElement);
		aElement.setAttribute("xmlns", "http://www.w3.org/1999/xhtml");
	}

	public Document getDocument()
	{
		return fDocument;
	}

	public Element addElement(String aElementName)
	{
		// Flushing first keeps buffered text ahead of the new element in document order.
		flushPendingText();

		Element aElement = fDocument.createElement(aElementName);
		getCurrentElement().appendChild(aElement);
		return aElement;
	}

	public Element addTextElement(String aElementName, String aText)
	{
		Element aElement = addElement(aElementName);
		aElement.setTextContent(aText);
		return aElement;
	}

	public Element openElement(String aElementName)
	{
		Element aElement = addElement(aElementName);
		fElements.add(aElement);
		return aElement;
	}

	public void closeElement()
	{
		flushPendingText();

		// Pops without a check, so closing more elements than were opened removes the html root,
		// and getCurrentElement then throws IndexOutOfBoundsException.
		fElements.remove(fElements.size() - 1);
	}

	public void addText(String aText)
	{
		// Consecutive calls concatenate, e.g. "a" then "b" later become one text node "ab".
		fPendingText.append(aText);
	}

	public Element getCurrentElement()
	{
		return fElements.get(fElements.size() - 1);
	}

	private void flushPendingText()
	{
		if (fPendingText.length() > 0)
		{
			Text aTextNode = fDocument.createTextNode(fPendingText.toString());
			getCurrentElement().appendChild(aTextNode);
			fPendingText.setLength(0);
		}
	}
}
