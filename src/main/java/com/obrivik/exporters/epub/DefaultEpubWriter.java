/*
 * Builds an EPUB 3 package as a zip stream. init opens the zip and writes the uncompressed
 * mimetype entry first, and each resource added afterwards is written under OEBPS straight away.
 * Titles, creators, languages, the modification date and the section tree are only collected until
 * finish. finish then generates the cover page, navigation document and NCX file, and writes the
 * container and package documents from that state and from the fResources and fSpine lists. Call
 * init before anything that writes, finish once after all additions, then close.
 */
package com.obrivik.exporters.epub;

import com.obrivik.i18n.I18n;
import com.obrivik.model.MessagesDocumentLanguage;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DefaultEpubWriter implements EpubWriter, Constants {

	/**
	 * Value of the id attribute on dc:identifier, which the package element's unique-identifier
	 * attribute points back to.
	 */
	private static final String kPublicationIdentifierIdentifier = "publicationIdentifier";

	/**
	 * Path of the package document inside the zip; both the container file and addPackageFile use
	 * it, so the two always agree.
	 */
	private static final String kPackageFile = "OEBPS/content.opf";

	private ZipOutputStream fOutput;
	private I18n fI18n;
	private DocumentBuilder fDocumentBuilder;

	private String fGeneratorName = "ObriVik";

	/**
	 * Every title in the order it was added; finish requires exactly one of type MAIN among them.
	 */
	private List<Title> fTitles = new ArrayList<>();;
	private List<Creator> fCreators = new ArrayList<>();

	private List<String> fLanguages = new ArrayList<>();;

	private Date fLastModified;
	/**
	 * Every entry written under OEBPS, in write order; this order becomes the manifest order.
	 */
	private List<Resource> fResources = new ArrayList<>();
	/**
	 * Only top-level sections whose parent was a Resource; nested sections are reached through
	 * each item's children list.
	 */
	private List<ItemReferenceImpl> fToc = new ArrayList<>();
	/**
	 * Depth at which navigation lists are marked hidden; zero means no list is hidden and the
	 * navigation document stays out of the spine.
	 */
	private int fTocLevels;

	/**
	 * Reading order: TEXT and TITLE_PAGE resources as they are added, plus the cover page
	 * prepended and the navigation document inserted during finish.
	 */
	private List<Resource> fSpine = new ArrayList<>();;
	private Resource fNcxResource;
	/**
	 * Random URN created in finish and written both as dc:identifier and as the NCX dtb:uid, so
	 * the two match for each generated book.
	 */
	private String fPublicationIdentifier;
	private Resource fCoverImage;

	//--------------------------------------------------------------------------
	// PUBLIC INTERFACE
	//--------------------------------------------------------------------------

	public DefaultEpubWriter() {
		fTocLevels = 0;
	}

	@Override
	public void init(OutputStream output, I18n i18n) throws IOException, EpubException {
		// The zip wraps the caller's stream; every later write goes through this field and fails
		// in assertOutput until it is set.
		fOutput = new ZipOutputStream(output);
		fI18n = i18n;

		try {
			// The builder is kept for the NCX, container and package documents built in finish.
			fDocumentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			throw new IOException(e);
		}

		// Must be the first zip entry, so init has to run before any resource is added.
		writeZipEntry("mimetype", "application/epub+zip");
	}

	@Override
	public void setGeneratorName(String name) {
		fGeneratorName = name;
	}

	@Override
	public void addCreator(String name, CreatorRole role) {
		// Nulls are rejected here because getName and getRole are used unchecked when the metadata
		// is written.
		if ((name == null) || (role == null))
			throw new NullPointerException();
		fCreators.add(new Creator(name, role));
	}

	@Override
	public void addTitle(String text, TitleType type) {
		if ((text == null) || (type == null))
			throw new NullPointerException();
		// Text is trimmed before the emptiness check, so a title of only spaces is rejected as
		// well.
		text = text.trim();
		if (text.length() == 0)
			throw new IllegalArgumentException("empty title text");
		// Expanded and short titles are kept but not counted as displayed, so they never get a
		// display-seq entry in the metadata.
		boolean displayed = (type != TitleType.EXPANDED) && (type != TitleType.SHORT);
		fTitles.add(new Title(text, type, displayed));
	}

	@Override
	public void addLanguage(String language) {
		fLanguages.add(language);
	}

	@Override
	public void setLastModified(Date value) {
		fLastModified = value;
	}

	@Override
	public void setCoverImage(Content content) throws IOException, EpubException {
		// Only one cover is allowed, because its file name and manifest id are fixed.
		if (fCoverImage != null)
			throw new IllegalArgumentException("Cover image already set.");
		String fileName;
		String type = content.getType();
		if (type.equals("image/gif"))
			fileName = "cover.gif";
		else if (type.equals("image/jpeg"))
			fileName = "cover.jpg";
		else if (type.equals("image/png"))
			fileName = "cover.png";
		else if (type.equals("image/svg+xml"))
			fileName = "cover.svg";
		else
			throw new IllegalArgumentException("Unsupported type for cover image: " + type);
		// Stored as an IMAGE resource, so it is listed in the manifest but not in the spine; the
		// XHTML page that shows it is built in finish.
		fCoverImage = internalAddResource(content, fileName, ResourceType.IMAGE);
		// Fixed id, which the NCX cover meta element refers to by the same literal.
		fCoverImage.setManifestItemId("cover-image");
		fCoverImage.setManifestProperties("cover-image");
	}

	@Override
	public void setTocLevels(int value) {
		fTocLevels = value;
	}

	@Override
	public ResourceReference addResource(Content content, String fileName, ResourceType type)
			throws IOException, EpubException {
		// Types the writer reserves for files it builds itself, as reported by isInternal, can
		// only be added through internalAddResource.
		if (type.isInternal())
			throw new IllegalArgumentException("resource type " + type + " not allowed");
		return internalAddResource(content, fileName, type);
	}

	@Override
	public ItemReference addSection(ItemReference parent, String label, String elementId, String elementClass) {
		if (parent == null)
			throw new NullPointerException();
		ItemReferenceImpl itemImpl;
		// A Resource parent starts a new top-level section; otherwise the parent must be an
		// ItemReferenceImpl returned earlier, and any other ItemReference implementation fails the
		// cast.
		if (parent instanceof Resource) {
			Resource resource = (Resource)parent;
			itemImpl = new ItemReferenceImpl(resource, label, elementId, elementClass);
			fToc.add(itemImpl);
		} else {
			// The child constructor inherits the parent's resource and appends itself to the
			// parent's children, so nothing is added to fToc here.
			itemImpl = (ItemReferenceImpl)parent;
			itemImpl = new ItemReferenceImpl(itemImpl, label, elementId, elementClass);
		}
		return itemImpl;
	}

	@Override
	public void finish() throws IOException, EpubException {
		assertOutput();

		// A new identifier is generated on each finish, so two runs over the same content yield
		// different identifiers.
		fPublicationIdentifier = "urn:uuid:" + UUID.randomUUID();

		Title mainTitle = null;
		for (Title title: fTitles)
			if (title.getType() == TitleType.MAIN) {
				if (mainTitle != null)
					throw new EpubException("multiple document main titles");
				mainTitle = title;
			}
		if (mainTitle == null)
			throw new EpubException("no document main title");

		// Defaulting to English guarantees that fLanguages.get(0) in addNcxFile has an entry.
		if (fLanguages.isEmpty())
			fLanguages.add("en");

		if (fLastModified == null)
			fLastModified = new Date();

		// The cover page goes first so it sits at spine index 0 before the navigation document
		// looks for its place after leading cover and title pages.
		if (fCoverImage != null)
			addCoverImageContentFile(mainTitle);

		// Navigation and NCX files are written as resources before the package file, so they
		// appear in the manifest; the NCX must exist before the spine sets its toc attribute.
		addNavigationFile();
		addNcxFile();

		addContainerFile();
		// Written last because the manifest step assigns generated ids that the spine step then
		// reads; the manifest therefore has to be built before the spine.
		addPackageFile();

		// Completes the zip without closing the caller's stream; close is still needed for that.
		fOutput.finish();
	}

	@Override
	public void close() throws IOException {
		// Does nothing when init was never called, so close can run in a finally block even if
		// init failed.
		if (fOutput != null)
			fOutput.close();
	}

	//--------------------------------------------------------------------------
	// INTERNALS
	//--------------------------------------------------------------------------

	private Resource addXmlResource(Document document, String type, String fileName, ResourceType resourceType)
			throws IOException, EpubException {
		return internalAddResource(new XmlDocumentContent(document, type), fileName, resourceType);
	}

	private Resource internalAddResource(Content content, String fileName, ResourceType type)
			throws IOException, EpubException {
		// The entry is written before the Resource is recorded, so a failed write leaves no
		// manifest entry behind.
		writeZipEntry("OEBPS/" + fileName, content);

		Resource resource = new Resource(fileName, content.getType(), type);
		fResources.add(resource);
		// Only text and title-page resources enter the reading order; images, styles and the
		// generated files do not.
		switch (type) {
			case TEXT:
			case TITLE_PAGE:
				fSpine.add(resource);
				break;
		}

		return resource;
	}

	private void addCoverImageContentFile(Title mainTitle) throws IOException, EpubException {
		// The builder's elements are opened and closed in nesting order; the final closeElement
		// below matches the element the builder starts with.
		HtmlBuilder builder = createContentDocumentHtmlBuilder();

		builder.openElement("head");
			builder.addTextElement("title", fI18n.format(MessagesDocumentLanguage.EPUB_COVER));
			builder.addTextElement("style", "img { max-width: 100%; }")
					.setAttribute("type", "text/css");
		builder.closeElement();

		builder.openElement("body");
			builder.openElement("div")
					.setAttribute("id", "cover-image");
				Element imageElement = builder.addElement("img");
				// A bare file name works as a relative link because the image and this page both
				// sit directly under OEBPS.
				imageElement.setAttribute("src", fCoverImage.getFileName());
				imageElement.setAttribute("alt", mainTitle.getText());
			builder.closeElement();
		builder.closeElement();

		builder.closeElement();

		Resource resource =
				addXmlResource(builder.getDocument(), "application/xhtml+xml", "cover.xhtml", ResourceType.COVER_PAGE);
		resource.setManifestItemId("cover");
		// Inserted at index 0, ahead of everything that internalAddResource already put in the
		// spine.
		fSpine.add(0, resource);
	}

	private HtmlBuilder createContentDocumentHtmlBuilder() throws IOException {
		HtmlBuilder builder;
		try {
			builder = new HtmlBuilder();
		} catch (ParserConfigurationException e) {
			throw new IOException(e);
		}
		// Declares the epub prefix so that attributes such as epub:type on the nav element are
		// namespaced.
		builder.getCurrentElement().setAttribute("xmlns:epub", "http://www.idpf.org/2007/ops");
		return builder;
	}

	private void addNavigationFile() throws IOException, EpubException {
		HtmlBuilder builder = createContentDocumentHtmlBuilder();

		String text = fI18n.format(MessagesDocumentLanguage.EPUB_TABLE_OF_CONTENTS);

		builder.openElement("head");
			builder.addTextElement("title", text);
			builder.addTextElement("style", "ol { list-style: none; }")
					.setAttribute("type", "text/css");
		builder.closeElement();

		builder.openElement("body");
			builder.openElement("nav")
					.setAttribute("epub:type", "toc");
				builder.addTextElement("h1", text);
				addNavigationElements(builder, fToc, 0);
			builder.closeElement();
		builder.closeElement();

		builder.closeElement();

		Resource resource = addXmlResource(builder.getDocument(), "application/xhtml+xml",
				"navigation.xhtml", ResourceType.NAVIGATION);
		resource.setManifestItemId("nav");
		resource.setManifestProperties("nav");
		// With tocLevels zero the navigation document is only listed in the manifest and is not
		// part of the reading order.
		if (fTocLevels > 0) {
			// the navigation document follows the leading cover and title pages in the spine
			int index = 0, size = fSpine.size();
			// Example: a spine of cover, title page and first text stops at index 2, so navigation
			// is inserted between the title page and the text.
			loop:
			while (index < size) {
				switch (fSpine.get(index).getType()) {
					case COVER_PAGE:
					case TITLE_PAGE:
						index++;
						break;
					default:
						break loop;
				}
			}
			fSpine.add(index, resource);
		}
	}

	private void addNavigationElements(HtmlBuilder builder, List<ItemReferenceImpl> items, int level)
			throws EpubException {
		// Empty lists produce no ol element, so leaf items end up with an li that holds only a
		// link.
		if (items.isEmpty())
			return;

		Element listElement = builder.openElement("ol");
		// With tocLevels 2, the lists at levels 0 and 1 stay visible and the level-2 list and
		// everything nested in it are hidden.
		if ((fTocLevels > 0) && (level == fTocLevels))
			listElement.setAttribute("hidden", "");
		for (ItemReferenceImpl item: items) {
			builder.openElement("li");
				builder.addTextElement("a", item.getLabel())
						.setAttribute("href", buildUri(item.getResource().getFileName(), item.getElementId()));
				// Recursion writes the children list inside the same li, right after the link.
				addNavigationElements(builder, item.getChildren(), level + 1);
			builder.closeElement();
		}
		builder.closeElement();
	}

	private void addNcxFile() throws IOException, EpubException {
		Document document = fDocumentBuilder.newDocument();
		document.setXmlStandalone(true);

		Element ncxElement = document.createElementNS("http://www.daisy.org/z3986/2005/ncx/", "ncx");
		document.appendChild(ncxElement);
		ncxElement.setAttribute("version", "2005-1");
		// Only the first language is used as the NCX language; finish guarantees there is at least
		// one.
		ncxElement.setAttribute("xml:lang", fLanguages.get(0));

		Element headElement = document.createElement("head");
		ncxElement.appendChild(headElement);

		addNcxMetaElement(document, headElement, "dtb:uid", fPublicationIdentifier);
		// Placeholder value; the returned element is kept so its content can be replaced with the
		// real depth once the navMap has been built.
		Element metaElement = addNcxMetaElement(document, headElement, "dtb:depth", "1");
		addNcxMetaElement(document, headElement, "dtb:generator", fGeneratorName);
		addNcxMetaElement(document, headElement, "dtb:totalPageCount", "0");
		addNcxMetaElement(document, headElement, "dtb:maxPageNumber", "0");
		if (fCoverImage != null)
			addNcxMetaElement(document, headElement, "cover", "cover-image");

		// Only the first MAIN title is written; finish already made sure there is exactly one.
		for (Title title: fTitles)
			if (title.getType() == TitleType.MAIN) {
				Element docTitleElement = document.createElement("docTitle");
				ncxElement.appendChild(docTitleElement);

				Element textElement = document.createElement("text");
				docTitleElement.appendChild(textElement);
				textElement.setTextContent(title.getText());

				break;
			}

		for (Creator creator: fCreators)
			if (creator.getRole() == CreatorRole.AUTHOR) {
				Element docAuthorElement = document.createElement("docAuthor");
				ncxElement.appendChild(docAuthorElement);

				Element textElement = document.createElement("text");
				docAuthorElement.appendChild(textElement);
				textElement.setTextContent(creator.getName());
			}

		Element navMapElement = document.createElement("navMap");
		ncxElement.appendChild(navMapElement);
		// Depth is the longest chain of nested sections; an empty table of contents yields 0.
		metaElement.setAttribute("content", Integer.toString(addNcxNavPointElements(document, navMapElement, fToc, "ncxNavPoint")));

		fNcxResource = addXmlResource(document, "application/x-dtbncx+xml", "toc.ncx", ResourceType.NCX);
		fNcxResource.setManifestItemId("ncx");
	}

	private Element addNcxMetaElement(Document document, Element headElement, String name, String content) {
		Element metaElement = document.createElement("meta");
		headElement.appendChild(metaElement);
		metaElement.setAttribute("name", name);
		metaElement.setAttribute("content", content);
		return metaElement;
	}

	private int addNcxNavPointElements(Document document, Element parent, List<ItemReferenceImpl> items,
			String idPrefix) throws EpubException {
		// Sibling ids are numbered from 0 in list order, for example ncxNavPoint0 and ncxNavPoint1
		// at the top level.
		int idSuffix = 0, depth = 0;
		for (ItemReferenceImpl item: items) {
			int lDepth = addNcxNavPointElement(document, parent, item, idPrefix + Integer.toString(idSuffix++));
			if (lDepth > depth)
				depth = lDepth;
		}
		return depth;
	}

	private int addNcxNavPointElement(Document document, Element parent, ItemReferenceImpl item, String id)
			throws EpubException {
		Element navPointElement = document.createElement("navPoint");
		parent.appendChild(navPointElement);
		navPointElement.setAttribute("id", id);
		// getElementClass may be whatever the caller passed to addSection; it is copied unchanged.
		navPointElement.setAttribute("class", item.getElementClass());

		Element navLabelElement = document.createElement("navLabel");
		navPointElement.appendChild(navLabelElement);

		Element textElement = document.createElement("text");
		navLabelElement.appendChild(textElement);
		textElement.setTextContent(item.getLabel());

		Element contentElement = document.createElement("content");
		navPointElement.appendChild(contentElement);
		contentElement.setAttribute("src", buildUri(item.getResource().getFileName(), item.getElementId()));

		// Children get the parent's id plus an underscore as prefix, giving ncxNavPoint0_0,
		// ncxNavPoint0_1 and so on. A leaf returns 0 + 1 = 1 and a parent of one leaf returns 1 +
		// 1 = 2.
		return addNcxNavPointElements(document, navPointElement, item.getChildren(), id + '_') + 1;
	}

	private void addContainerFile() throws IOException {
		Document document = fDocumentBuilder.newDocument();
		document.setXmlStandalone(true);

		Element containerElement = document.createElementNS("urn:oasis:names:tc:opendocument:xmlns:container", "container");
		document.appendChild(containerElement);
		containerElement.setAttribute("version", "1.0");

		Element rootfilesElement = document.createElement("rootfiles");
		containerElement.appendChild(rootfilesElement);

		Element rootfileElement = document.createElement("rootfile");
		rootfilesElement.appendChild(rootfileElement);
		// Points readers at the package document; kPackageFile keeps this path equal to the entry
		// written in addPackageFile.
		rootfileElement.setAttribute("full-path", kPackageFile);
		rootfileElement.setAttribute("media-type", "application/oebps-package+xml");

		writeZipEntry("META-INF/container.xml", document);
	}

	private void addPackageFile() throws IOException, EpubException {
		Document document = fDocumentBuilder.newDocument();
		document.setXmlStandalone(true);

		Element packageElement = document.createElementNS("http://www.idpf.org/2007/opf", "opf:package");
		document.appendChild(packageElement);
		// Declared through the xmlns namespace so the dc-prefixed elements created without a
		// namespace still carry a declared prefix when serialized.
		packageElement.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:dc", "http://purl.org/dc/elements/1.1/");
		packageElement.setAttribute("version", "3.0");
		packageElement.setAttribute("unique-identifier", kPublicationIdentifierIdentifier);

		addPackageFileMetadata(document, packageElement);
		addPackageFileManifest(document, packageElement);
		addPackageFileSpine(document, packageElement);

		writeZipEntry(kPackageFile, document);
	}

	private void addPackageFileMetadata(Document document, Element packageElement) {
		Element metadataElement = document.createElement("opf:metadata");
		packageElement.appendChild(metadataElement);

		// Displayed titles are counted first because display-seq entries are only written when
		// more than one title is displayed.
		int displayed = 0;
		for (Title title: fTitles)
			if (title.isDisplayed())
				displayed++;
		int titleId = 0, displaySeq = 1;
		for (Title title: fTitles) {
			Element titleElement = document.createElement("dc:title");
			metadataElement.appendChild(titleElement);
			String id = "title" + Integer.toString(titleId++);
			titleElement.setAttribute("id", id);
			titleElement.setTextContent(title.getText());

			Element metaElement = document.createElement("opf:meta");
			metadataElement.appendChild(metaElement);
			metaElement.setAttribute("refines", "#" + id);
			metaElement.setAttribute("property", "title-type");
			metaElement.setTextContent(title.getType().getCode());

			// Sequence numbers count displayed titles only; with titles main, short and subtitle,
			// main gets 1 and subtitle gets 2.
			if ((displayed > 1) && title.isDisplayed()) {
				metaElement = document.createElement("opf:meta");
				metadataElement.appendChild(metaElement);
				metaElement.setAttribute("refines", "#" + id);
				metaElement.setAttribute("property", "display-seq");
				metaElement.setTextContent(Integer.toString(displaySeq++));
			}
		}

		int creatorId = 0;
		for (Creator creator: fCreators) {
			Element creatorElement = document.createElement("dc:creator");
			metadataElement.appendChild(creatorElement);
			String id = "creator" + Integer.toString(creatorId++);
			creatorElement.setAttribute("id", id);
			creatorElement.setTextContent(creator.getName());

			Element metaElement = document.createElement("opf:meta");
			metadataElement.appendChild(metaElement);
			metaElement.setAttribute("refines", "#" + id);
			metaElement.setAttribute("property", "role");
			metaElement.setAttribute("scheme", "marc:relators");
			metaElement.setTextContent(creator.getRole().getCode());

			// creatorId was already incremented for this creator, so the sequence starts at 1:
			// with two creators, creator0 gets 1 and creator1 gets 2.
			if (fCreators.size() > 1) {
				metaElement = document.createElement("opf:meta");
				metadataElement.appendChild(metaElement);
				metaElement.setAttribute("refines", "#" + id);
				metaElement.setAttribute("property", "display-seq");
				metaElement.setTextContent(Integer.toString(creatorId));
			}
		}

		Element identifierElement = document.createElement("dc:identifier");
		metadataElement.appendChild(identifierElement);
		identifierElement.setAttribute("id", kPublicationIdentifierIdentifier);
		identifierElement.setTextContent(fPublicationIdentifier);

		for (String language: fLanguages) {
			Element languageElement = document.createElement("dc:language");
			metadataElement.appendChild(languageElement);

			languageElement.setTextContent(language);
		}

		Element metaElement = document.createElement("opf:meta");
		metadataElement.appendChild(metaElement);
		metaElement.setAttribute("property", "dcterms:modified");
		// The Z is a literal and the zone is set to UTC below, so the stamp is always in UTC with
		// seconds precision.
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		df.setTimeZone(TimeZone.getTimeZone("UTC"));
		metaElement.setTextContent(df.format(fLastModified));
	}

	private void addPackageFileManifest(Document document, Element packageElement)
			throws DOMException, EpubException {
		Element manifestElement = document.createElement("opf:manifest");
		packageElement.appendChild(manifestElement);

		int resourceId = 0;
		for (Resource resource: fResources) {
			// Ids preset by the generating methods (cover-image, cover, nav, ncx) are kept; all
			// others get resource0, resource1 and so on, counting generated ids only.
			String id = resource.getManifestItemId();
			if (id == null) {
				id = "resource" + Integer.toString(resourceId++);
				// The id is stored back on the resource because the spine step looks it up through
				// getManifestItemId.
				resource.setManifestItemId(id);
			}

			Element itemElement = document.createElement("opf:item");
			manifestElement.appendChild(itemElement);
			itemElement.setAttribute("id", id);
			// A null fragment adds no '#' part; the file name is quoted where URI syntax needs it.
			itemElement.setAttribute("href", buildUri(resource.getFileName(), null));
			itemElement.setAttribute("media-type", resource.getContentType());
			if (resource.getManifestProperties() != null)
				itemElement.setAttribute("properties", resource.getManifestProperties());
		}
	}

	private void addPackageFileSpine(Document document, Element packageElement) {
		Element spineElement = document.createElement("opf:spine");
		packageElement.appendChild(spineElement);

		// finish always builds the NCX before this step, so the attribute is present in normal
		// use.
		if (fNcxResource != null)
			spineElement.setAttribute("toc", fNcxResource.getManifestItemId());

		for (Resource resource: fSpine) {
			Element itemRefElement = document.createElement("opf:itemref");
			spineElement.appendChild(itemRefElement);
			itemRefElement.setAttribute("idref", resource.getManifestItemId());
		}
	}

	private String buildUri(String fileName, String fragment) throws EpubException {
		try {
			// This URI constructor quotes characters that are illegal in a path or fragment, for
			// example turning a space into %20, and builds the URI from these parts only.
			return new URI(null, fileName, fragment).toString();
		} catch (URISyntaxException e) {
			throw new EpubException(e);
		}
	}

	private void writeZipEntry(String zipFileName, Content content) throws IOException {
		assertOutput();
		ZipEntry zipEntry = new ZipEntry(zipFileName);
		fOutput.putNextEntry(zipEntry);
		try {
			content.write(fOutput);
		} finally {
			// The entry is closed even when writing fails, so the zip stream is not left inside an
			// open entry.
			fOutput.closeEntry();
		}
	}

	/**
	 * Writes a stored (uncompressed) entry, as EPUB requires for the mimetype file.
	 */
	private void writeZipEntry(String zipFileName, String content) throws IOException {
		assertOutput();
		// Size and CRC must be set before putNextEntry for a stored entry, otherwise
		// ZipOutputStream rejects it.
		byte[] bytes = content.getBytes("UTF-8");
		ZipEntry zipEntry = new ZipEntry(zipFileName);
		zipEntry.setMethod(ZipEntry.STORED);
		zipEntry.setSize(bytes.length);
		CRC32 crc = new CRC32();
		crc.update(bytes);
		zipEntry.setCrc(crc.getValue());
		fOutput.putNextEntry(zipEntry);
		fOutput.write(bytes);
		fOutput.closeEntry();
	}

	private void writeZipEntry(String zipFileName, Document content) throws IOException {
		// No media type is given because the type is only needed for resources listed in the
		// manifest.
		writeZipEntry(zipFileName, new XmlDocumentContent(content, null));
	}

	private void assertOutput() throws IOException {
		// Guards every write against use before init.
		if (fOutput == null)
			throw new IOException("no output file");
	}

	//--------------------------------------------------------------------------
	// AUXILIARY CLASSES
	//--------------------------------------------------------------------------

	private static class Title {

		private String fText;
		private TitleType fType;
		/**
		 * False for expanded and short titles, which keeps them out of the display-seq numbering.
		 */
		private boolean fDisplayed;

		public Title(String text, TitleType type, boolean displayed) {
			fText = text;
			fType = type;
			fDisplayed = displayed;
		}

		public String getText() {
			return fText;
		}

		public TitleType getType() {
			return fType;
		}

		public boolean isDisplayed() {
			return fDisplayed;
		}

	}

	private static class Creator {

		private String fName;
		private CreatorRole fRole;

		public Creator(String name, CreatorRole role) {
			fName = name;
			fRole = role;
		}

		public String getName() {
			return fName;
		}

		public CreatorRole getRole() {
			return fRole;
		}

	}

	/**
	 * Handle returned to callers for added resources; it can also serve as the parent of top-level
	 * sections in addSection.
	 */
	private static class Resource implements ResourceReference {

		private String fFileName;
		private String fContentType;
		private ResourceType fType;
		/**
		 * Null until set explicitly or generated by addPackageFileManifest.
		 */
		private String fManifestItemId;
		private String fManifestProperties;

		public Resource(String fileName, String contentType, ResourceType type) {
			fFileName = fileName;
			fContentType = contentType;
			fType = type;
		}

		public String getFileName() {
			return fFileName;
		}

		public String getContentType() {
			return fContentType;
		}

		public ResourceType getType() {
			return fType;
		}

		public String getManifestItemId() {
			return fManifestItemId;
		}

		public void setManifestItemId(String value) {
			fManifestItemId = value;
		}

		public String getManifestProperties() {
			return fManifestProperties;
		}

		public void setManifestProperties(String value) {
			fManifestProperties = value;
		}

	}

	/**
	 * Node of the section tree; its resource is fixed by the top-level Resource and passed down
	 * unchanged to every descendant.
	 */
	private static class ItemReferenceImpl implements ItemReference {

		private Resource fResource;
		private String fLabel;
		private String fElementId;
		private String fElementClass;
		private List<ItemReferenceImpl> fChildren = new ArrayList<>();;

		public ItemReferenceImpl(Resource resource, String label, String elementId, String elementClass) {
			fResource = resource;
			fLabel = label;
			fElementId = elementId;
			fElementClass = elementClass;
		}

		public ItemReferenceImpl(ItemReferenceImpl parent, String label, String elementId, String elementClass) {
			this(parent.getResource(), label, elementId, elementClass);

			// Registers the child with its parent as it is built, which is how addSection attaches
			// nested sections.
			parent.fChildren.add(this);
		}

		public Resource getResource() {
			return fResource;
		}

		public String getLabel() {
			return fLabel;
		}

		public String getElementId() {
			return fElementId;
		}

		public String getElementClass() {
			return fElementClass;
		}

		public List<ItemReferenceImpl> getChildren() {
			return fChildren;
		}

	}

}
