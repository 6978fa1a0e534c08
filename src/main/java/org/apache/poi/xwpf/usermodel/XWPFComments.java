/*
 * Wraps a Word comments part as a POI document part that holds one CTComments element. The element
 * is set in one of two ways. onDocumentRead parses it from the part's stream, or setComments
 * assigns it when a new part is built, as DqXWPFDocument does. commit writes the element back and
 * so needs one of these to have run first.
 */
package org.apache.poi.xwpf.usermodel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

import static org.apache.poi.POIXMLTypeLoader.DEFAULT_XML_OPTIONS;

import org.apache.poi.POIXMLDocumentPart;
import org.apache.poi.POIXMLException;
import org.apache.poi.POIXMLRelation;
import org.apache.poi.openxml4j.exceptions.OpenXML4JException;
import org.apache.poi.openxml4j.opc.PackagePart;
import org.apache.poi.openxml4j.opc.PackageRelationship;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlOptions;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTComments;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CommentsDocument;

/**
 * 描述：处理批注，主要是CommentsDocument
 */
public class XWPFComments extends POIXMLDocumentPart
{

	private CTComments ctComments;

	/**
	 * The relationship argument is not used; only the package part reaches the superclass, and
	 * ctComments stays null until onDocumentRead or setComments sets it.
	 */
	public XWPFComments(PackagePart part, PackageRelationship rel) throws IOException, OpenXML4JException
	{
		super(part);
	}

	public XWPFComments()
	{
		super();
	}

	/**
	 * @param comments
	 */
	public void setComments(CTComments comments)
	{
		this.ctComments = comments;
	}

	/**
	 * @return
	 */
	public CTComments getComments()
	{
		return ctComments;
	}

	/**
	 * Reads in an existing commentsDocument
	 *
	 */
	protected void onDocumentRead() throws IOException
	{
		try
		{
			InputStream is = getPackagePart().getInputStream();
			// The inner finally closes the stream even when parsing fails, and the outer catch
			// turns an XML parse error into a POIXMLException.
			try
			{
				CommentsDocument commentsDoc =
					CommentsDocument.Factory.parse(is);
				setComments(commentsDoc.getComments());
			}
			finally
			{
				is.close();
			}
		}
		catch (XmlException e)
		{
			throw new POIXMLException("Unable to read comments", e);
		}
	}

	@Override
	protected void commit() throws IOException
	{
		// A part that was neither read nor given comments through setComments has nothing to save,
		// so commit throws instead of writing an empty part.
		if (ctComments == null)
		{
			throw new IllegalStateException(
					"Unable to write out comments that were never read in!");
		}

		XmlOptions xmlOptions = new XmlOptions(DEFAULT_XML_OPTIONS);
		// Set a fake QName so we don't get "ns:document" as the root element. 
		xmlOptions.setSaveSyntheticDocumentElement(new QName(CTComments.type.getName().getNamespaceURI(), "comments"));
		
		//保存建议的前缀
		Map prefixes = new HashMap();
		// Suggested prefixes make the saved XML use r for the relationships namespace and w for
		// the main WordprocessingML namespace.
		prefixes.put("http://schemas.openxmlformats.org/officeDocument/2006/relationships", "r");
		prefixes.put("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "w");
		xmlOptions.setSaveSuggestedPrefixes(prefixes);

		//编写文件
		OutputStream out = getPackagePart().getOutputStream();
		//存储起来
		ctComments.save(out, xmlOptions);
		out.close();
	}

	/**
	 * Gives the content type, relationship type, part name and implementing class of the comments
	 * part; DqXWPFDocument uses it both to count existing comment relations and to create a new
	 * part.
	 */
	public final static POIXMLRelation XML_RELATION = new POIXMLRelation(
			"application/vnd.openxmlformats-officedocument.wordprocessingml.comments+xml",
			"http://schemas.openxmlformats.org/officeDocument/2006/relationships/comments",
			"/word/comments.xml", //具体路径
			XWPFComments.class)
	{
	};

}
