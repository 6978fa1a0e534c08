package com.obrivik.exporters.dq;

import com.obrivik.model.ObriVikDocument;
import com.obrivik.model.FileReference;
import com.obrivik.model.Frame;
import com.obrivik.model.PropertyIDs;
import com.obrivik.model.Proxy;
import com.obrivik.model.Scene;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.ScriptElementVisitor;
import com.obrivik.model.Step;
import com.obrivik.model.TurningPoint;
import com.obrivik.model.property.BooleanProperty;
import com.obrivik.model.property.ColorProperty;
import com.obrivik.model.property.FloatProperty;
import com.obrivik.model.property.IntegerProperty;
import com.obrivik.model.property.LongProperty;
import com.obrivik.model.property.OptionProperty;
import com.obrivik.model.property.Property;
import com.obrivik.model.property.ReferenceListProperty;
import com.obrivik.model.property.ReferenceProperty;
import com.obrivik.model.property.TextProperty;
import com.obrivik.model.textsettings.HeaderFooterSettings;
import com.obrivik.model.textsettings.TextSettingsTemplate;
import com.obrivik.text.document.ImageDataPool;
import com.obrivik.text.document.xml.StyledTextXmlWriter;
import com.obrivik.text.document.xml.StyledTextXmlWriterContext;
import com.obrivik.textengine.Color;
import com.obrivik.ui.swt.util.ImageUtils;
import com.obrivik.util.StringUtils;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.log4j.Logger;

/**
 * Visitor that writes a script element tree as indented XML, naming elements by class. A write
 * failure is stored in fErrorMessage and reported by returning false, which is meant to stop the
 * traversal.
 */
public class DocumentXmlWriter implements ScriptElementVisitor {

	private final static Logger sLogger = Logger.getLogger(DocumentXmlWriter.class);

	private final String sLineBreakSeparator = System.getProperty("line.separator");
	public static final String sFormatVersion = "1.13";
	
	private final XMLStreamWriter fXMLWriter;
	private final StyledTextXmlWriterContext fStyledTextXmlWriterContext;
	private final StringBuilder fStringBuilder;
	private final boolean fWriteVerboseAttributes;

	private final String fDocumentPath;
	
	// possible error messages are transported to the outside via fErrorMessage
	private String fErrorMessage;
	
	// root element to output (e.g. the drama queen document)
	private ScriptElement fRootElement;
	
	// current level of the indentation
	private int fIndentationLevel;
	
	private IgnoreElementStatus fIgnoreElementStatus;
	
	public DocumentXmlWriter(XMLStreamWriter	xmlWriter,
							 StyledTextXmlWriterContext styledTextXmlWriterContext,
							 boolean writeVerboseAttributes,
							 String	documentPath) throws XMLStreamException {
		fXMLWriter = xmlWriter;
		fStyledTextXmlWriterContext = styledTextXmlWriterContext;
		fWriteVerboseAttributes = writeVerboseAttributes;
		fDocumentPath = documentPath;
		
		fIndentationLevel = 0;
		fIgnoreElementStatus = new IgnoreElementStatus();
		
		fStringBuilder = new StringBuilder(1024);
		
	}

	public void writeElementTree(ScriptElement rootElement) {
		fRootElement = rootElement;
		
		rootElement.visit(this, true);
	}

	private static class IgnoreElementStatus {
		
		/**
		 * If ignore == true, the element itself and all of its children will be ignored and not written
		 */
		boolean ignore;
		
		/**
		 * Contains the past IgnoreElementStatus or null if initial
		 */
		final IgnoreElementStatus previous;

		/**
		 * Initial instance of IgnoreElementStatus
		 */
		IgnoreElementStatus() {
			ignore = false;
			previous = null;
		}
		
		/**
		 * Called for all others except the initial instance.
		 * ignore will be auto-copied from previous
		 * @param previous
		 */
		IgnoreElementStatus(IgnoreElementStatus previous) {
			// Copying the parent's flag makes ignoring inherit downward: once an element is
			// ignored, every descendant starts ignored too.
			ignore = previous.ignore;
			this.previous = previous;
		}
	}
	
	@Override
	public boolean beginVisitingChildren(ScriptElement element, String name) {
		if (fIgnoreElementStatus.ignore)
			return true;
		
		if (!startElement(name, false))
			return false;
		
		return true;
	}

	@Override
	public void endVisitingChildren() {
		if (fIgnoreElementStatus.ignore)
			return;
		
		endElement();
	}

	private String overrideHeaderFootSettingsName(String name, TextSettingsTemplate template, ScriptElement element) {
		// Uses identity comparison, so only the template's own four header and footer instances
		// get the special names. Any other element keeps the class name.
		if (element == template.getHeaderSettingsForEvenPages()) {
			name = "HeaderEven";
		} else if(element == template.getHeaderSettingsForOddPages()) {
			name = "HeaderOdd";
		} else if(element == template.getFooterSettingsForEvenPages()) {
			name = "FooterEven";
		} else if(element == template.getFooterSettingsForOddPages()) {
			name = "FooterOdd";
		}
		
		return name;
	}
	
	@Override
	public boolean beginVisitingElement(ScriptElement element) {
		// Push before any early return, even for elements already being ignored, so that the pop
		// in endVisitingElement always has a matching push.
		pushIgnoreElementStatus();
		
		if (fIgnoreElementStatus.ignore)
			return true;
		
		else if (element instanceof TextSettingsTemplate) {
			// ignore built-in text settings
			if (((TextSettingsTemplate)element).isBuiltIn()) {
				// The flag is set on the status just pushed, so it covers this template and its
				// subtree. It is dropped again on the pop for this element.
				fIgnoreElementStatus.ignore = true;
				return true;
			}
		}
		
		// write element with the class name 
		String name = element.getClass().getSimpleName();
		
		if (element instanceof HeaderFooterSettings) {
			ScriptElement parent = element.getParent();
			
			if (parent instanceof TextSettingsTemplate) {
				name = overrideHeaderFootSettingsName(name, (TextSettingsTemplate)parent, element);
			}
		}
		
		if (!startElement(name, false))
			return false;
		
		try {
			// write id attribute (for all element types)
			fXMLWriter.writeAttribute("id", element.getID().toString());
			
			// write additional attributes
			if ((element instanceof Step) || (element instanceof Scene) || (element instanceof Frame)) {
				String ln = element.getLockedEnumeration(); 
				// The number attribute is written only when an enumeration is locked.
				if (ln != null)
					fXMLWriter.writeAttribute("number", ln);
				
			} else if (element instanceof Proxy) {
				Proxy proxy = (Proxy)element;
				fXMLWriter.writeAttribute("proxy_for", proxy.getProxiedElement().getID().toString());
				
			} else if (element instanceof TurningPoint) {
				// for a turning point with an assigned element: write it as attribute
				ScriptElement ase = ((TurningPoint)element).getAssignedElement();
				if (ase != null) {
					fXMLWriter.writeAttribute("assigned_to", ase.getID().toString());
				}
			} else if (element instanceof ObriVikDocument) {
				ObriVikDocument vc = (ObriVikDocument)element;
				
				// The document type is written in lower case, next to the format version of this
				// writer.
				fXMLWriter.writeAttribute("type", vc.getType().name().toLowerCase());
				fXMLWriter.writeAttribute("version", sFormatVersion);
			} else if (element instanceof FileReference) {
				if (fDocumentPath != null) {
					String filePath = element.getValue(PropertyIDs.FILE_PATH_ABSOLUTE, "");
					try {
						final Path absDocPath = Paths.get(fDocumentPath);
						final Path absFilePath = Paths.get(filePath);
						// Paths.get and relativize throw for unparsable paths, or when one path is
						// absolute and the other relative. That case only drops the optional
						// rel-path attribute.
						Path relFilePath = absDocPath.relativize(absFilePath);
						
						String pathStr = relFilePath.toString();
						// Equal paths give an empty relative path, which is not written.
						if (pathStr.length() > 0) {
							fXMLWriter.writeAttribute("rel-path", pathStr);
						}
					} catch(Exception e) {
						// ignore here - this is not a critical error
					}
				}
			}
			
		} catch (XMLStreamException e) {
			fErrorMessage = e.getLocalizedMessage();
			return false;
		}

		return true;
	}

	@Override
	public boolean endVisitingElement(ScriptElement element) {
		boolean retval = true;

		if (! fIgnoreElementStatus.ignore) {
			// write image data after all elements
			if (element == fRootElement) {
				try {
					writeImageDataPool();
				} catch (IOException e) {
					fErrorMessage = e.getLocalizedMessage();
					return false;
				} catch (XMLStreamException e) {
					fErrorMessage = e.getLocalizedMessage();
					return false;
				}
			}
			
			retval = endElement();
		}

		popIgnoreElementStatus();
		
		return retval;
	}

	@Override
	public boolean visitProperty(ScriptElement element, Property property) {
		if (fIgnoreElementStatus.ignore)
			return true;
		
		// Default values are left out of the file unless the element asks for this property to
		// always be saved.
		if (property.isDefaultValue() && !element.alwaysSaveValue(property)) {
			return true;
		}
		
		// text and reference list properties get child elements
		boolean isEmpty = true;
		// Only text and reference list properties get child elements. They open a non-empty
		// element, so their branches below must call endElement themselves. All other properties
		// are self-closing and leave the indentation unchanged.
		if (property instanceof TextProperty) {
			isEmpty = false;
		} else if (property instanceof ReferenceListProperty) {
			isEmpty = false;
		}

		if (!startElement("Property", isEmpty))
			return false;
		
		try {
			fXMLWriter.writeAttribute("id",  Integer.toString(property.getID()));
			
			if (! fWriteVerboseAttributes)
				fXMLWriter.writeAttribute("name", property.getName());
			
			if (property instanceof BooleanProperty) {
				BooleanProperty nextProperty = (BooleanProperty)property;
				fXMLWriter.writeAttribute("value", Boolean.toString(nextProperty.getValue()));
				
			} else if (property instanceof ColorProperty) {
				ColorProperty nextProperty = (ColorProperty)property;
				
				Color color = nextProperty.getValue();				
				if (color != null) {
					fXMLWriter.writeAttribute("red", Integer.toString(color.getRed()));
					fXMLWriter.writeAttribute("green", Integer.toString(color.getGreen()));
					fXMLWriter.writeAttribute("blue", Integer.toString(color.getBlue()));
				}
				
			} else if (property instanceof ReferenceProperty) {
				ReferenceProperty nextProperty = (ReferenceProperty)property;

				Object value = nextProperty.getValue();
				if (value != null) {
					fXMLWriter.writeAttribute("value", value.toString());
				}
				
			} else if (property instanceof ReferenceListProperty) {
				ReferenceListProperty nextProperty = (ReferenceListProperty)property;
				
				for (ReferenceListProperty.Reference entry : nextProperty.getValue()) {
					final int flags = entry.getFlags();
					
					// use the shortcut form for the property
					startElement("Option", true);
					fXMLWriter.writeAttribute("value", entry.getValue().toString());
					
					if (! fWriteVerboseAttributes) {
						if (entry.isManualInclusion())
							fXMLWriter.writeAttribute("forced", "true");
						if (entry.isManualExclusion())
							fXMLWriter.writeAttribute("excluded", "true");
						if (entry.isAutomaticInclusion())
							fXMLWriter.writeAttribute("automatic", "true");
						if (entry.isInheritedInclusion())
							fXMLWriter.writeAttribute("inherited", "true");
					}

					// Flags are always written. The named boolean attributes above depend on
					// fWriteVerboseAttributes.
					fXMLWriter.writeAttribute("flags", Integer.toString(flags));
				}
				
				endElement();
				
			} else if (property instanceof FloatProperty) {
				FloatProperty nextProperty = (FloatProperty)property;
				fXMLWriter.writeAttribute("value", Float.toString(nextProperty.getValue()));
				
			} else if (property instanceof IntegerProperty) {
				IntegerProperty nextProperty = (IntegerProperty)property;
				fXMLWriter.writeAttribute("value", Integer.toString(nextProperty.getValue()));

			} else if (property instanceof LongProperty) {
				LongProperty nextProperty = (LongProperty)property;
				fXMLWriter.writeAttribute("value", Long.toString(nextProperty.getValue()));

			} else if (property instanceof OptionProperty) {
				OptionProperty nextProperty = (OptionProperty)property;
				fXMLWriter.writeAttribute("value", Integer.toString(nextProperty.getValue()));
				
			} else if (property instanceof TextProperty) {
				TextProperty nextProperty = (TextProperty)property;
				
				StyledTextXmlWriter.writeDocument(nextProperty.getValue(),
												  fXMLWriter,
												  "StyledText",
												  fStyledTextXmlWriterContext);
				
				endElement();
				
			} else {
				String value = property.valueAsString();
				// A null value is written as an empty value attribute rather than being left out.
				if (value == null)
					value = "";

				// replace undefined characters
				value = StringUtils.replaceUndefinedCharacters(
						value.replace(sLineBreakSeparator, "\\n") // do not write real linebreaks
						);

				fXMLWriter.writeAttribute("value", value);
			}
			
		} catch (XMLStreamException e) {
			fErrorMessage = e.getLocalizedMessage();
			return false;
		}

		return true;
	}
	
	public String end() {
		try {
			// The end tags are only finished on success. The writer is closed in every case, and
			// the first recorded error is what gets returned; null means success.
			if (fErrorMessage == null) {
				fXMLWriter.writeEndDocument();
				fXMLWriter.flush();
			}
			
			fXMLWriter.close();
			
		} catch (XMLStreamException e) {
			// do not overwrite previous errors
			if (fErrorMessage == null)
				fErrorMessage = e.getLocalizedMessage();
		}
		
		return fErrorMessage;
	}

	private boolean startElement(String elementName, boolean isEmptyElement) {
		try {
			fXMLWriter.writeCharacters(buildIndentation());
			
			if (isEmptyElement) {
				fXMLWriter.writeEmptyElement(elementName);
			} else {
				// Depth grows only for non-empty elements, so self-closing elements never need an
				// endElement.
				fXMLWriter.writeStartElement(elementName);
				++fIndentationLevel;
			}
		} catch (XMLStreamException e) {
			fErrorMessage = e.getLocalizedMessage();
			return false;
		}
		
		return true;
	}
	
	private boolean endElement() {
		try {
			// Decrement before building the indentation so the closing tag lines up with its
			// opening tag.
			--fIndentationLevel;
			
			fXMLWriter.writeCharacters(buildIndentation());
			fXMLWriter.writeEndElement();
			
		} catch (XMLStreamException e) {
			fErrorMessage = e.getLocalizedMessage();
			return false;
		}
		
		return true;
	}
	
	private void writeImageDataPool() throws XMLStreamException, IOException {
		HashSet<ImageDataPool.ImageDataRef> imageDataRefs = fStyledTextXmlWriterContext.getImageDataRefs();

		// With no referenced images, no embedded-images element is written at all.
		if (imageDataRefs.isEmpty())
			return;
		
		startElement("embedded-images", false);
		
		for (ImageDataPool.ImageDataRef ref : imageDataRefs) {
			// Entries without image data are skipped. The logged count below is still the full set
			// size, including skipped entries.
			if (ref.getImageData() == null) {
				sLogger.warn("ImageDataRef has null ImageData, cannot store embedded image");
			} else {
				startElement("Image", false);

				fXMLWriter.writeAttribute("id", ref.getID().toString());
				ImageUtils.writeImageDataToXml(fXMLWriter, ref);
				
				endElement();
			}
		}

		endElement();

		sLogger.info("Wrote " + imageDataRefs.size() + " embedded images");
	}

	/**
	 * Returns a line separator followed by two spaces per level; for example, level 3 gives the
	 * separator plus six spaces. The builder is reused, but each call returns a new string.
	 */
	private String buildIndentation() {
		fStringBuilder.delete(0, fStringBuilder.length());
		
		fStringBuilder.append(sLineBreakSeparator);
		
		for(int i=0;i<fIndentationLevel;++i)
			fStringBuilder.append("  ");
		
		return fStringBuilder.toString();
	}

	private void pushIgnoreElementStatus() {
		fIgnoreElementStatus = new IgnoreElementStatus(fIgnoreElementStatus);
	}

	/**
	 * Throws rather than returning to the initial status: one more pop than push means begin and
	 * end calls are out of step, and every later ignore decision would be wrong.
	 */
	private void popIgnoreElementStatus() {
		if (fIgnoreElementStatus.previous == null) {
			throw new RuntimeException("push/popIgnoreElementStatus() not ballanced!");
		}
		
		fIgnoreElementStatus = fIgnoreElementStatus.previous;
	}
}
