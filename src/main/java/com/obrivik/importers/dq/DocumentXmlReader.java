package com.obrivik.importers.dq;

import com.obrivik.i18n.I18n;
import com.obrivik.i18n.I18nManager;
import com.obrivik.importers.utils.ScriptDocumentStyledTextXmlContext;
import com.obrivik.model.DocumentType;
import com.obrivik.model.ObriVikDocument;
import com.obrivik.model.ElementWithReferences;
import com.obrivik.model.FileReference;
import com.obrivik.model.Frame;
import com.obrivik.model.Plot;
import com.obrivik.model.PropertyIDs;
import com.obrivik.model.Proxy;
import com.obrivik.model.Scene;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptDocumentCreator;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.ScriptElementFactory;
import com.obrivik.model.ScriptElementList;
import com.obrivik.model.Station;
import com.obrivik.model.Step;
import com.obrivik.model.TextDocument;
import com.obrivik.model.TurningPoint;
import com.obrivik.model.property.BooleanProperty;
import com.obrivik.model.property.CloneFactory;
import com.obrivik.model.property.ColorProperty;
import com.obrivik.model.property.FloatProperty;
import com.obrivik.model.property.IntegerProperty;
import com.obrivik.model.property.LengthProperty;
import com.obrivik.model.property.LongProperty;
import com.obrivik.model.property.OptionProperty;
import com.obrivik.model.property.Property;
import com.obrivik.model.property.ReferenceListProperty;
import com.obrivik.model.property.ReferenceProperty;
import com.obrivik.model.property.StringProperty;
import com.obrivik.model.property.TextProperty;
import com.obrivik.model.textsettings.TextSettings;
import com.obrivik.model.textsettings.TextSettingsTemplate;
import com.obrivik.text.document.Document;
import com.obrivik.text.document.DocumentFactory;
import com.obrivik.text.document.ImageDataPool;
import com.obrivik.text.document.xml.DefaultStyledTextXmlContext;
import com.obrivik.text.document.xml.StyledTextXmlReader;
import com.obrivik.text.document.xml.StyledTextXmlReaderContext;
import com.obrivik.textengine.Color;
import com.obrivik.ui.swt.ObriVik;
import com.obrivik.update.Version;
import com.obrivik.util.Length;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;
import java.util.UUID;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;

/**
 * Reads a document from an input stream.
 */
public class DocumentXmlReader
{
    private static final Logger sLogger = Logger.getLogger(DocumentXmlReader.class);
    
    /**
     * Stores an element on the stack, and a container to which elements should be added.
     */
    private static class StackInfo
    {
        /**
         * The current element, could be <code>null</code>.
         */
        public ScriptElement element;
        
        /**
         * The container to which child elements should be added. Could be
         * <code>null</code>.
         */
        public ScriptElementList container;

        public StackInfo(ScriptElement element, ScriptElementList container)
        {
            // element is null only for the sentinel pushed inside embedded-images. container is
            // set only for entries pushed by container tags.
            this.element = element;
            this.container = container;
        }
    }
    
    /**
     * Dummy class for elements with a type that is no longer present in this
     * application or an otherwise unknown type with children.
     */
    private static class DummyElement extends ScriptElement
    {
        public DummyElement(I18n i18n)
        {
            // Dummies are pushed but not added to any list unless one becomes the root.
            // acceptsChild always returns true, so anything nested under a dummy is accepted into
            // its own list.
            super(i18n, "", ChildrenMode.kOwnsChildren, null);
        }

        @Override
		public boolean acceptsChild(ScriptElement element, ScriptElementList targetList)
        {
            return true;
        }

        @Override
        public ScriptElement clone()
        {
            // Clones are fresh dummies; children are not copied.
            return new DummyElement(fI18n);
        }

        @Override
        public ScriptElement clone(I18n i18n, CloneFactory cloneMap)
        {
            return new DummyElement(i18n);
        }
    }
    
    /**
     * This element is pushed on the element stack whenever a subtree containing
     * only unknown tags is entered. Everything up to the matching end element
     * in this subtree should be ignored.
     */
    private static final DummyElement sIgnoredSubtreeElement = new DummyElement(new I18nManager().getDefaultI18n());
    
    /**
     * This element is pushed on the element stack whenever a special
     * XML tag, which denotes that all following image data is embedded image 
     * data for the document is encountered. This causes all child elements to
     * interpreted as tags with embedded image data. 
     */
    private static final DummyElement sEmbeddedImagesElement = new DummyElement(new I18nManager().getDefaultI18n());
    
    /**
     * Information representing that a property value was read. Do not modify.
     */
    private static final StackInfo sPropertyDummyStackInfo = new StackInfo(new DummyElement(new I18nManager().getDefaultI18n()), null);
    
    /**
     * The ID validator. May be <code>null</code>.
     */
    private IdValidator fIdValidator;
    
    /**
     * The element creator. May be <code>null</code>.
     */
    private ElementForTagCreator fElementForTagCreator;

    /**
     * A string used to replace line break separators in a string property. 
     */
    private final String sLineBreakSeparator = System.getProperty("line.separator");
    
    /**
     * The i18n.
     */
    private final I18n fI18n;
    
    /**
     * The document factory used by the styled text contexts.
     */
    private final DocumentFactory fDocumentFactory;
    
    /**
     * The document being loaded. Could be a {@link TextDocument} in some special
     * cases.
     */
    private ObriVikDocument fDocument;
    
    /**
     * The root element retrieved from the document.
     */
    private ScriptElement fRootElement;
    
    /**
     * A stack containing elements and containers to which elements should be 
     * added.
     */
    private final Stack<StackInfo> fElementStack;
    
    /**
     * Maps old integer IDs to UUIDs.
     */
    private final HashMap<Integer, UUID> fMappedUUIDs;

    /**
     * Read styled text in the context of the default text settings.
     */
    private StyledTextXmlReaderContext fDefaultStyledTextContext;
    
    /**
     * Read styled text in the context of the expose text settings.
     */
    private StyledTextXmlReaderContext fExposeStyledTextContext;

    /**
     * Read styled text in the context of the treatment text settings.
     */
    private StyledTextXmlReaderContext fTreatmentStyledTextContext;

    /**
     * Read styled text in the context of the script text settings.
     */
    private StyledTextXmlReaderContext fScriptStyledTextContext;
    
    /**
     * The directory of the XML document. Used to detect if FileReferences are broken.
     */
    private String fPath;
    
    /**
     * The format version of the document being loaded.
     */
    private String fFormatVersion;
    
    /**
     * Set to <code>true</code> if tags are encountered in the stream which
     * have no meaning anymore.
     */
    private boolean fDidEncounterUnknownTags;
    
    /**
     * Version dependent mapping of turning-point-index to station-index.
     */
    private int[] fTurningPointStationIndex; 

    /**
     * Constructor.
     * 
     * @param i18n The i18n.
     * 
     * @param documentFactory The document factory used when reading styled text.
     */
    public DocumentXmlReader(I18n i18n, DocumentFactory documentFactory)
    {
        fI18n = i18n;
        fDocumentFactory = documentFactory;
        fElementStack = new Stack<>();
        fMappedUUIDs = new HashMap<>();
    }
    
    /**
     * Sets an ID validator. Whenever an id is read from the XML document, the
     * id validator is called. Can be <code>null</code>.
     * 
     * @param validator The object that could validate every ID.
     */
    public final void setIdValidator(IdValidator validator)
    {
        fIdValidator = validator;
    }
    
    /**
     * Sets an element creator.
     * 
     * @param creator The element creator. Can be <code>null</code>.
     */
    public final void setElementCreator(ElementForTagCreator creator)
    {
        fElementForTagCreator = creator;
    }
    
    /**
     * Sets the directory of the XML document. Used to detect if FileReferences are broken.
     */
    public final void setPath(String path)
    {
        fPath = path;
    }
    
    /**
     * Clears the parsed information, except for the assigned ID validator or 
     * element creator.
     */
    public void clear()
    {
        // Called at the start of every parse; the validator, creator and path survive between
        // parses. The station mapping returns to the Plot default until a version attribute says
        // otherwise.
        fDocument = null;
        fRootElement = null;
        fDefaultStyledTextContext = null;
        fExposeStyledTextContext = null;
        fTreatmentStyledTextContext = null;
		fScriptStyledTextContext = null;
        fElementStack.clear();
        fMappedUUIDs.clear();
        fFormatVersion = null;
        fDidEncounterUnknownTags = false;
        fTurningPointStationIndex = Plot.kTurningPointStationIndex;
    }

    /**
     * Loads the document from the stream and creates a new document in the 
     * process.
     * 
     * @param input The stream. The stream is allowed to contain more elements
     * after the document end tag has been encountered.
     * 
     * @throws XMLStreamException If an exception occurs while reading the 
     * stream.
     */
    public void parseDocument(XMLStreamReader input) throws XMLStreamException
    {
        parseDocument(null, input);
    }

    /**
     * Loads the document from the stream.
     * 
     * @param document The document that will be used to add the elements to 
     * and that contains the root element that the XML document uses. If this
     * parameter is <code>null</code>, a new document will be created.
     * 
     * @param input The stream. The stream is allowed to contain more elements
     * after the document end tag has been encountered.
     * 
     * @throws XMLStreamException If an exception occurs while reading the 
     * stream.
     */
    public void parseDocument(ObriVikDocument document, XMLStreamReader input) throws XMLStreamException
    {
        long startTime = System.currentTimeMillis();

        // clear() must run before setDocument; run the other way round, it would wipe the contexts
        // just built for a reused document.
        clear();
        
        if (document != null) {
            setDocument(document);
        }
        
        // Read the stream
        while (input.hasNext()) {
            // Reading stops once the document's end tag has been handled, so events after it are
            // left in the stream.
            handleNextEvent(input);
            if (fRootElement != null && fElementStack.isEmpty()) {
                break;
            }
        }
        
        long time = System.currentTimeMillis() - startTime;
        Logger.getLogger(getClass()).info("Parsing document took " + time + " ms");
    }
    
    /**
     * Returns <code>true</code>, if the parsing has completed. This method 
     * should be called after the parsing of a document has been started.
     * 
     * @return If <code>true</code>, the parsing has completed.
     */
    public boolean parsingCompleted()
    {
        // Balanced start and end tags leave the stack empty; a stream that ends mid-document
        // leaves entries behind.
        return fElementStack.size() == 0;
    }
    
    /**
     * Returns the document that was created while parsing. This could return
     * <code>null</code>. The document returned could be an instance of 
     * {@link TextDocument} in some special cases.
     * 
     * @return The document. Could be <code>null</code>.
     */
    public ObriVikDocument getDocument()
    {
        return fDocument;
    }
    
    /**
     * Returns the root element for the loaded document.
     * 
     * @return The root element. This can be <code>null</code> if loading the 
     * document did not complete, or if an error occurred.
     */
    public ScriptElement getRootElement()
    {
        return fRootElement;
    }
    
    /**
     * Returns the format version of the document. This only works, if the
     * document version was supplied during creation of the root element tag.
     * 
     * @return The format version. Could be <code>null</code>.
     */
    public String getFormatVersion()
    {
        return fFormatVersion;
    }
    
    /**
     * Returns <code>true</code>, if tags are encountered in the stream which
     * do not have any meaning anymore. Should be called after the document was 
     * loaded.
     * 
     * @return If <code>true</code>, tags are encountered which have no meaning
     * anymore.
     */
    public boolean didEncounterUnkownTags()
    {
        return fDidEncounterUnknownTags;
    }

    /**
     * Sets the document. This document will be used to add the elements to.
     * 
     * @param document The document. Must not be <code>null</code>.
     */
    private void setDocument(ObriVikDocument document)
    {
        fDocument = document;
        fDefaultStyledTextContext = null;
        fExposeStyledTextContext = null;
        fTreatmentStyledTextContext = null;
        fScriptStyledTextContext = null;
        
        // A ScriptDocument gets one context per text settings object and a TextDocument only the
        // default one. Any other document type leaves all four contexts null.
        if (fDocument instanceof ScriptDocument)
        {
            ScriptDocument doc = (ScriptDocument)fDocument;
			fDefaultStyledTextContext = new ScriptDocumentStyledTextXmlContext(doc, doc.getDefaultTextSettings(), fDocumentFactory);
			fExposeStyledTextContext = new ScriptDocumentStyledTextXmlContext(doc, doc.getExposeTextSettings(), fDocumentFactory);
			fTreatmentStyledTextContext = new ScriptDocumentStyledTextXmlContext(doc, doc.getTreatmentTextSettings(), fDocumentFactory);
			fScriptStyledTextContext = new ScriptDocumentStyledTextXmlContext(doc, doc.getScriptTextSettings(), fDocumentFactory);
        }
        else if (fDocument instanceof TextDocument)
        {
            TextSettings textSettings = fDocument.getDefaultTextSettings();
			fDefaultStyledTextContext = new DefaultStyledTextXmlContext(textSettings.getCharacterStyles(), textSettings.getParagraphStyles(), fDocumentFactory);
        }
    }
    
    private void handleNextEvent(XMLStreamReader input) throws XMLStreamException
    {
        // Only start and end tags touch the stack; text, comments and other events are skipped
        // here.
        switch (input.next())
        {
            case XMLStreamConstants.START_ELEMENT:
                handleStartElement(input);
                break;
                
            case XMLStreamConstants.END_ELEMENT:
                handleEndElement(input);
                break;
        }
    }
    
    private void handleStartElement(XMLStreamReader input) throws XMLStreamException
    {
        ScriptElement currentElement = null;
        if (fElementStack.size() > 0) {
            currentElement = fElementStack.lastElement().element;
        }
        
        String tagName = input.getLocalName();
            
        // Inside an ignored subtree every start tag pushes another marker, which keeps pushes and
        // pops paired until the subtree's own end tag.
        if (currentElement == sIgnoredSubtreeElement)
        {
            pushIgnoredSubtreeElement(input, tagName);
            return;
        }
        else if (currentElement == sEmbeddedImagesElement) {
        	// Every tag directly under embedded-images is routed to image reading, which pushes
        	// its own entry.
        	readEmbeddedImage(input, tagName);
        	return;
        }

        // Only add elements to elements that can have children
        ScriptElement parentElement = null;
        // Only elements with a child list, the document itself, or elements with file references
        // become the parent passed on. Below any other element, tags are matched with a null
        // parent.
        if (currentElement != null && (currentElement.getChildren() != null || currentElement == fDocument || 
        		currentElement instanceof ElementWithReferences))
        {
            parentElement = currentElement;
        }

        // Try to get the container for the tag.
        ScriptElementList container = childContainerForTag(input, parentElement, tagName);
        // A container tag pushes the current element again together with the list. Tags nested
        // inside still see that element as their parent, while new elements go into the list.
        if (container != null)
        {
            if (sLogger.isTraceEnabled()) {
                sLogger.trace("push container: " + container);
            }
            
            // Push a stack info object for the container; it is popped again
            // at the matching end tag.
            fElementStack.push(new StackInfo(currentElement, container));
            return;
        }
        
        // Check if an element was found for the current tag.
        ScriptElement element = elementForTag(input, parentElement, tagName);
        if (element != null)
        {
            // The first element found becomes the root and is pushed without being added to any
            // list. For the document tags, this is the document's root element.
            if (fRootElement == null) {
                fRootElement = element;
            }
            else if (!(element instanceof DummyElement))
            {
                // Add element to list
                if (fElementStack.size() != 0) {
                    // New elements go into the list of the innermost stack entry. An element
                    // nested directly in another element, with no container tag in between, finds
                    // null here and fails.
                    container = fElementStack.lastElement().container;
                } else {
                    container = null;
                }
                if (container == null) {
                    throw new XMLStreamException("New element encountered, but no current container.", input.getLocation());
                }
                
                // An element the list already holds is pushed but not added again.
                boolean addElement = !container.contains(element);
                
                // For broken storylines with two proxy elements, only add one proxy
                if (element instanceof Proxy && parentElement instanceof Station)
                {
                    ScriptElement storyline = parentElement.getParent();
                    if (storyline instanceof Plot)
                    {
                        // A second proxy for the same step in one storyline is not added, but it
                        // is still pushed below, so its subtree is read into a detached element.
                        addElement = !((Plot)storyline).containsProxy(parentElement, (Proxy)element, null, -1);
                        if (!addElement) {
                            sLogger.warn("The storyline " + storyline + " already contains a proxy for the same step. Ignoring proxy element in file.");
                        }
                    }
                }
                
                if (addElement)
                {
                    try {
                        if (sLogger.isTraceEnabled()) {
                            sLogger.trace("Adding " + element + " to container " + parentElement);
                        }
                        container.add(element);
                    }
                    catch (IllegalArgumentException e) 
                    {
                        // A rejected element is only logged and is still pushed, so its subtree is
                        // read but not attached.
                        sLogger.warn("Ignoring illegal element: " + e.getMessage());
                    }
                }
            }
            
            if (sLogger.isTraceEnabled()) {
                sLogger.trace("push: " + element.getClass().getSimpleName());
            }
            // Every element, whether added or not, is pushed so that its end tag has something to
            // pop.
            fElementStack.push(new StackInfo(element, null));
            return;
        }
        else if ("embedded-images".equalsIgnoreCase(tagName)) {
        	// This tag is checked only after the element lookup, so an element creator that
        	// returns an element for it takes precedence.
        	sLogger.trace("push sEmbeddedImagesElement");
        	fElementStack.push(new StackInfo(sEmbeddedImagesElement, null));
            return;
        }
        
        // Check if the tag denotes a property
        if (parsePropertyTag(input, currentElement, tagName))
        {
            return;
        }
        
        // Before a root has been read, a tag that is neither container, element nor property means
        // the stream does not start with a document tag.
        if (fRootElement == null) {
            throw new XMLStreamException("ScriptDocument element expected.", input.getLocation());
        }

        // Unexpected tag: skip subtree
        pushIgnoredSubtreeElement(input, tagName);
    }

    private void handleEndElement(XMLStreamReader input)
    {
        // pop an element (could  be from a container/property tag)
        StackInfo stackInfo = fElementStack.pop();
        
        // Every end tag pops exactly one entry, matching the single push made for each start tag.
        // The FileReference is repaired only here, after its rel-path attribute and all nested
        // Property tags have been read, so both path values are in place.
        if (stackInfo.element instanceof FileReference) {
        	repairAbsolutePath((FileReference)stackInfo.element);
        }
        
        if (sLogger.isTraceEnabled()
                && stackInfo != sPropertyDummyStackInfo)
        {
            String tagName;
            if (stackInfo.element != null) {
                tagName = stackInfo.element.getClass().getSimpleName();                   
            }
            else {
                tagName = "null";
            }
            String tag = input.getLocalName();
            sLogger.trace("pop: <" + tag + "> " + tagName + ", container " + 
                    stackInfo.container);
        }
    }
    
    /**
     * Returns the container that should be used to add children, if the child
     * list for the current element cannot be used.
     * 
     * @param input The input.
     * @param currentElement The current element, could be <code>null</code>.
     * @param tagName The tag name.
     * 
     * @return A container list, otherwise <code>null</code>.
     * 
     * @throws XMLStreamException If an error occurs.
     */
    private ScriptElementList childContainerForTag(XMLStreamReader input, 
            ScriptElement currentElement, String tagName) throws XMLStreamException
    {
        // Check if a special tag has to be handled that does not exist in the 
        // class model
        if (tagName.equals("children"))
        {
            // The parent is null when the current element cannot hold children, so a children tag
            // there is an error.
            if (currentElement == null) {
                throw new XMLStreamException("Children tag encountered, but parent element cannot have children.", input.getLocation());
            }
            return currentElement.getChildren();
        }
        else if (tagName.equals("sequences") || tagName.equals("steps") ||
                tagName.equals("plots") || tagName.equals("storylines") ||
                tagName.equals("characters") || tagName.equals("locations") ||
                tagName.equals("notes") || tagName.equals("ideas") ||
                tagName.equals("times_of_day") ||
                tagName.equals("text_settings") ||
                tagName.equals("contributors") ||
                tagName.equals("document_titles") ||
                tagName.equals("revisions") ||
                tagName.equals("structure_models") ||
                tagName.equals("settings") ||
                tagName.equals("fragments"))
        {
            // These collection tags are only valid directly under the document, and the tag name
            // itself selects the list.
            if (currentElement != fDocument) {
                throw new XMLStreamException(tagName + " tag encountered, but parent element is not the document.(" + currentElement + ")", input.getLocation());
            }
            
            ScriptElementList list = fDocument.getChildren(tagName);
            if (list == null) {
                throw new XMLStreamException(tagName + " tag encountered, but parent element does not have a matching children list.", input.getLocation());
            }
            return list;
        }
        else if (tagName.equals("annotations") ||
                 tagName.equals("character_functions")) 
        {
            // Ignore annotations, but a list is needed for parsing the tag. 
            if (currentElement == fDocument) {
                // A fresh list attached to nothing, so elements read inside are parsed and then
                // discarded.
                return new ScriptElementList();
            }
            else {
                throw new XMLStreamException("Annotations tag encountered, but parent element is not the document.(" + currentElement + ")", input.getLocation());
            }
        }
        else if (tagName.equals("turning_points"))
        {
            if (!(currentElement instanceof Plot)) {
                throw new XMLStreamException("Turning points tag encountered, but parent element is not a Plot.(" + currentElement + ")", input.getLocation());
            }
            
            return ((Plot)currentElement).getTurningPoints();
        }
        else if (tagName.equals("headers_footers"))
        {
            if (!(currentElement instanceof TextSettingsTemplate)) {
                throw new XMLStreamException("headers/footers tag encountered, but parent element is not a TextSettingsTemplate. (" + currentElement + ")", input.getLocation());
            }
            
            return ((TextSettingsTemplate)currentElement).getHeadersFooters();
        }
        else if (tagName.equals("file_references"))
        {
            if (!(currentElement instanceof ElementWithReferences)) {
                throw new XMLStreamException("file_references tag encountered, but parent element is not a ElementWithReferences. (" + currentElement + ")", input.getLocation());
            }
            
            return ((ElementWithReferences) currentElement).getFileReferences();
        }
        
        // No container matches
        return null;
    }
    
    private void requireTextSettingsTemplate(ScriptElement currentElement, String tagName, XMLStreamReader input) throws XMLStreamException
    {
        if (!(currentElement instanceof TextSettingsTemplate)) {
            throw new XMLStreamException(tagName + " tag encountered, but parent is not a TextSettingsTemplate element.", input.getLocation());
        }
    }
    
    /**
     * Returns the element for the tag.
     * 
     * @param input The input.
     * @param currentElement The current element. Could be <code>null</code>.
     * @param tagName The tag name is passed separetly only for performance optimization.
     * @return The element, or <code>null</code> if the tag does not denote an element.
     * @throws XMLStreamException If the tag is not allowed at this position.
     */
    private ScriptElement elementForTag(XMLStreamReader input, ScriptElement currentElement, String tagName) throws XMLStreamException
    {
        // First check the element creator
        if (fElementForTagCreator != null) {
            // The creator is asked before any built-in tag, so it can take over any tag, the
            // document tags included. getID runs for every tag here, even when the creator returns
            // null.
            ScriptElement element = fElementForTagCreator.createElementForTag(input, currentElement, tagName, getID(input));
            if (element != null) {
                return element;
            }
        }
        
        if (tagName.equals("ScriptDocument") || tagName.equals("TextDocument"))
        {
            // A document tag is only valid as the very first tag of the stream.
            if (fElementStack.size() != 0) {
                throw new XMLStreamException(tagName + " tag encountered, but it is not the first element.", input.getLocation());
            }
            
            // A document passed to parseDocument is reused. Otherwise one is created from the tag
            // name and the type attribute.
            if (fDocument == null)
            {
                // For old format versions, the type was not saved as an attribute,
                // so take a default type for the current document
                DocumentType documentType = getDocumentType(input);

                // Create document
                if (tagName.equals("ScriptDocument")) {
                    setDocument(ScriptDocumentCreator.createEmptyDocument(fI18n, ObriVik.sAsynchronousRunner, documentType));
                }
                else {
                    setDocument(ScriptElementFactory.createTextDocument(fI18n, null, ObriVik.sAsynchronousRunner, documentType));
                }
            }
            
            // The id and version attributes always override those of a reused document. Without a
            // version attribute, the mapping reset by clear() stays in force.
            fDocument.setID(getID(input));
            fFormatVersion = input.getAttributeValue(null, "version");
            if (fFormatVersion != null) {
                initTurningPointStationIndexMap(fFormatVersion);
            }            

            return fDocument.getRootElement();
        }

        // Every tag below needs the document, so nothing but the document tag may come first.
        if (fDocument == null) {
            throw new XMLStreamException("ScriptDocument or TextDocument root tag not found. " + input.getLocation());
        }

        // Both names in each pair below create the same element. Script-only elements inside a
        // TextDocument make toScriptDocument throw.
        if (tagName.equals("Station") || tagName.equals("Stage"))
        {
            return ScriptElementFactory.createStation(getID(input), toScriptDocument());
        }
        else if (tagName.equals("Sequence") || tagName.equals("Step"))
        {
            Step step = ScriptElementFactory.createStep(getID(input), toScriptDocument());
            setLockedEnumeration(step, input);
            return step;
        }
        else if (tagName.equals("Scene"))
        {
            Scene scene = ScriptElementFactory.createScene(getID(input), toScriptDocument(), null);
            setLockedEnumeration(scene, input);
            return scene;
        }
        else if (tagName.equals("Frame")) 
        {
            Frame frame = ScriptElementFactory.createFrame(getID(input), toScriptDocument(), null);
            setLockedEnumeration(frame, input);
            return frame;
        }
        else if (tagName.equals("Plot") || tagName.equals("Storyline"))
        {
            return ScriptElementFactory.createPlot(getID(input), toScriptDocument(), false);
        }
        else if  (tagName.equals("Character"))
        {
            return ScriptElementFactory.createCharacter(getID(input), toScriptDocument());
        }
        else if  (tagName.equals("Location"))
        {
            return ScriptElementFactory.createLocation(getID(input), toScriptDocument());
        }
        else if  (tagName.equals("Note") || tagName.equals("Idea"))
        {
            return ScriptElementFactory.createNote(getID(input), toScriptDocument());
        }
        else if (tagName.equals("DefaultTextSettings"))
        {
            // Directly under the document, the document's existing settings object is reused and
            // only its id is replaced. Anywhere else a new settings object is created. The three
            // settings tags below follow the same rule.
            if (currentElement == fDocument) {
                return setIDAndReturn(fDocument.getDefaultTextSettings(), input);
            }
            else {
                return ScriptElementFactory.createDefaultTextSettings(fDocument.getI18n(), getID(input));
            }
        }
        else if (tagName.equals("ExposeTextSettings"))
        {
            if (currentElement == fDocument) {
                return setIDAndReturn(toScriptDocument().getExposeTextSettings(), input);
            }
            else {
                return ScriptElementFactory.createExposeTextSettings(fDocument.getI18n(), getID(input));
            }
        }
        else if (tagName.equals("TreatmentTextSettings"))
        {
            if (currentElement == fDocument) {
                return setIDAndReturn(toScriptDocument().getTreatmentTextSettings(), input);
            }
            else {
                return ScriptElementFactory.createTreatmentTextSettings(fDocument.getI18n(), getID(input));
            }
        }
        else if (tagName.equals("ScriptTextSettings"))
        {
            if (currentElement == fDocument) {
                return setIDAndReturn(toScriptDocument().getScriptTextSettings(), input);
            }
            else {
                return ScriptElementFactory.createScriptTextSettings(fDocument.getI18n(), getID(input));
            }
        }
        else if (tagName.equals("HeaderEven"))
        {
            // Header and footer tags reuse the template's existing objects rather than creating
            // new ones.
            requireTextSettingsTemplate(currentElement, tagName, input);
            return setIDAndReturn(((TextSettingsTemplate)currentElement).getHeaderSettingsForEvenPages(), input);
        }
        else if (tagName.equals("HeaderOdd"))
        {
            requireTextSettingsTemplate(currentElement, tagName, input);
            return setIDAndReturn(((TextSettingsTemplate)currentElement).getHeaderSettingsForOddPages(), input);
        }
        else if (tagName.equals("FooterEven"))
        {
            requireTextSettingsTemplate(currentElement, tagName, input);
            return setIDAndReturn(((TextSettingsTemplate)currentElement).getFooterSettingsForEvenPages(), input);
        }
        else if (tagName.equals("FooterOdd"))
        {
            requireTextSettingsTemplate(currentElement, tagName, input);
            return setIDAndReturn(((TextSettingsTemplate)currentElement).getFooterSettingsForOddPages(), input);
        }
        else if  (tagName.equals("TextSettingsTemplate"))
        {
            if (!(currentElement instanceof TextSettings)) {
                throw new XMLStreamException("TextSettingsTemplate tag encountered, but parent is not a TextSettings element.", input.getLocation());
            }
            return ScriptElementFactory.createTextSettingsTemplate(getID(input), (TextSettings)currentElement, false);
        }
        else if (tagName.equals("ParagraphSettings")) {
            return ScriptElementFactory.createParagraphSettings(fDocument.getI18n(), getID(input));
        }
        else if  (tagName.equals("TimeOfDay"))
        {
            return ScriptElementFactory.createTimeOfDay(getID(input), toScriptDocument());
        }
        else if  (tagName.equals("TurningPoint"))
        {
            // Station index used if no mapping is available
            int stationIndex = 11;
            
            if (currentElement instanceof Plot)
            {
                // count is the number of turning points the Plot already holds, so the n-th
                // TurningPoint tag uses entry n of the mapping. With the mapping { 1, 3, 6, 8, 10,
                // 11 }, the third turning point (count 2) gets station 6. The seventh and any
                // later ones fall back to 11.
                int count = ((Plot)currentElement).getTurningPoints().size();
                if (count < fTurningPointStationIndex.length)
                {
                    stationIndex = fTurningPointStationIndex[count];
                }
            }
            else if (currentElement instanceof DummyElement)
            {
                // The dummy will be ignored by the add list code further down 
                return new DummyElement(fI18n);
            }
            else if (currentElement != null)
            {
                throw new XMLStreamException("TurningPoint tag encountered, but parent element is not a Plot.", input.getLocation());
            }
            
            // currentElement is either a Plot or null here; a null is passed on as the plot.
            TurningPoint turningPoint = ScriptElementFactory.createTurningPoint(getID(input), toScriptDocument(), (Plot)currentElement, stationIndex);
            
            // The lookup happens at this start tag, so only elements the document already holds
            // can be found. If none is found, null is assigned.
            ScriptElement step = findReferencedElement(input, "assigned_to", "Failed to create TurningPoint.");
            turningPoint.assignElementNoUndo(step);
            return turningPoint;
        }
        else if  (tagName.equals("CombinedTurningPoint"))
        {
            // Combined turning points are no longer supported. Skip them while reading older XML-files.
            return new DummyElement(fI18n);
        }
        else if (tagName.equals("Proxy") || tagName.equals("StationProxy"))
        {
            // When the referenced element is not found, or a StationProxy points at something
            // other than a Station, a dummy is returned. Dummies are pushed but never added.
            ScriptElement proxyFor = findReferencedElement(input, "proxy_for", "Failed to create Proxy.");
            if (proxyFor != null)
            {
                if (tagName.equals("Proxy")) {
                    return new Proxy(getID(input), toScriptDocument(), proxyFor, null, PropertyIDs.OUTLINE);
                }
                else if (proxyFor instanceof Station) {
                    return ScriptElementFactory.createStationProxy(getID(input), toScriptDocument(), proxyFor, null, 9);
                }
            }
            
            return new DummyElement(fI18n);
        }
        else if (tagName.equals("Contributor"))
        {
            return ScriptElementFactory.createContributor(getID(input), toScriptDocument());
        }
        else if (tagName.equals("FileReference"))
        {
            FileReference fileReference = ScriptElementFactory.createFileReference(getID(input), toScriptDocument());
            String relPath = input.getAttributeValue(null, "rel-path");
            if (relPath != null)
            {
                // The attribute only seeds the relative path; repairAbsolutePath uses it later, at
                // the end tag.
                fileReference.setValueNoUndo(this, PropertyIDs.FILE_PATH_RELATIVE, relPath);
            }
            return fileReference;
        }
        else if (tagName.equals("Revision"))
        {
            return ScriptElementFactory.createRevision(getID(input), toScriptDocument());
        }
        else if (tagName.equals("StructureModel"))
        {
            return ScriptElementFactory.createStructureModel(getID(input), toScriptDocument());
        }
        else if (tagName.equals("DocumentTitle"))
        {
            return ScriptElementFactory.createDocumentTitle(getID(input), toScriptDocument());
        }
        else if (tagName.equals("AutoCorrectDocumentSettings"))
        {
            if (currentElement == fDocument) {
                return setIDAndReturn(toScriptDocument().getAutoCorrectSettings(), input);
            }
            else {
                return ScriptElementFactory.createAutoCorrectSettings(fDocument.getI18n(), getID(input));
            }
        }
        else if (tagName.equals("Fragment"))
        {
            return ScriptElementFactory.createFragment(getID(input), toScriptDocument());
        }
        else if (tagName.equals("Option"))
        {
            // An Option tag outside a reference list property becomes a dummy, so its subtree is
            // read and dropped.
            return new DummyElement(fI18n);
        }

        // Nothing found for the tag
        return null;
    }
    
    /**
     * Returns <code>true</code>, if the tag has been handled.
     * 
     * @param input The input.
     * @param currentElement The current element in which the property tag 
     * exists. Could be <code>null</code>.
     * @param tagName The tag name.
     * 
     * @return If <code>true</code>, the tag denoted a property.
     * 
     * @throws XMLStreamException If the property cannot be read.
     */
    private boolean parsePropertyTag(XMLStreamReader input, ScriptElement currentElement, String tagName) throws XMLStreamException
    {
        if (!tagName.equals("Property")) {
            return false;
        }
        
        if (currentElement == null) {
            throw new XMLStreamException("Property tag encountered, but no current element that would contain a property.", input.getLocation());
        }
        
        // push a dummy object here so that the tag also has to be popped for
        // parsing of the text property from within as well
        fElementStack.push(sPropertyDummyStackInfo);
                
        // The dummy is already on the stack, so every return below, including the unknown-id one,
        // leaves the Property end tag something to pop. Integer.decode also accepts hexadecimal
        // ids such as 0x1A.
        int id = Integer.decode(input.getAttributeValue(null, "id"));
        Property property = currentElement.findProperty(id);
        if (property == null)
        {
            if (!(currentElement instanceof DummyElement)) {
                sLogger.error("A " + currentElement.getClass().getSimpleName() + " element does not contain a property with id " + id + ".");
            }
            return true;
        }
        
        String value = input.getAttributeValue(null, "value");
        
        if (property instanceof BooleanProperty)
        {
            BooleanProperty boolProperty = (BooleanProperty)property;
            // Only the exact string true gives true; any other value gives false.
            boolProperty.setValueNoUndo(this, value.equals("true"));
        }
        else if (property instanceof ColorProperty)
        {
            ColorProperty colorProperty = (ColorProperty)property;
            
            try
            {
                String red = input.getAttributeValue(null, "red");
                String green = input.getAttributeValue(null, "green");
                String blue = input.getAttributeValue(null, "blue");
       
                // All three channels absent means no colour. If only some are present,
                // Integer.valueOf(null) throws, the warning below is logged, and the property
                // keeps its value.
                if (red == null && green == null && blue == null) {
                    colorProperty.setValueNoUndo(this, null);
                }
                else
                {
                    Color color = new Color(Integer.valueOf(red), Integer.valueOf(green), Integer.valueOf(blue));
                    colorProperty.setValueNoUndo(this, color);
                }
            }
            catch (Exception e)
            {
                sLogger.warn("Unable to read color values for " + colorProperty.getName(), e);
            }
        }
        else if (property instanceof ReferenceProperty)
        {
            ReferenceProperty objectProperty = (ReferenceProperty)property;
            if (value != null) {
                // Reference values go through getID(String), so an integer reference maps to the
                // same UUID as the element it names, provided both are read in the same parse.
                objectProperty.setValueNoUndo(this, getID(value));
            }
        }
        else if (property instanceof ReferenceListProperty)
        {
            ReferenceListProperty progressProperty = (ReferenceListProperty)property;
            List<ReferenceListProperty.Reference> elementIDs = new ArrayList<ReferenceListProperty.Reference>();
            
            if (value != null)
            {
                // Older format versions have the ID as an attribute
                // instead of an "Option" tag
                UUID id1 = getID(value);
                if (id1 != null) {
                    // The attribute form always gets flag 1.
                    elementIDs.add(new ReferenceListProperty.Reference(id1, ReferenceListProperty.MANUAL_INCLUSION));
                }
            }
            
            // Read elements
            int level = 0;
            // Consumes every event up to and including this Property's own end tag. level counts
            // nesting below the Property and drops to -1 at that end tag. Only Option tags
            // directly inside the Property (level 1) are read; deeper tags are passed over.
            while (level >= 0)
            {
                switch (input.next())
                {
                    case XMLStreamConstants.START_ELEMENT: level++; break;
                    case XMLStreamConstants.END_ELEMENT: level--; break;
                }

                if (level == 1 && input.getLocalName().equals("Option"))
                {
                    UUID id1 = getID(input.getAttributeValue(null, "value"));
                    if (id1 != null) {
                        int flags = 0;
                        String flagsAttr = input.getAttributeValue(null, "flags");
                        if (flagsAttr != null) {
                            flags = Integer.valueOf(flagsAttr);
                        }
                        
                        // Options may also be marked with 'forced' or 'excluded' attributes.
                        if ("true".equals(input.getAttributeValue(null, "forced"))) {
                            // The flags attribute is the base and forced or excluded bits are ORed
                            // onto it, e.g. flags="2" with forced="true" gives 3. forced wins: a
                            // tag marked both forced and excluded only gets bit 1 added.
                            flags |= 1;
                        }
                        else if ("true".equals(input.getAttributeValue(null, "excluded"))) {
                            flags |= 2;
                        }
                        
                        // Options that end up with no bit set are dropped, e.g. flags="0" with
                        // neither forced nor excluded is never stored.
                        if (flags != 0)
                        {
                            ReferenceListProperty.Reference option = new ReferenceListProperty.Reference(id1, flags);
                            // A reference equal to one already collected is stored only once, and
                            // the first occurrence keeps its position.
                            if (!elementIDs.contains(option)) {
                                elementIDs.add(option);
                            }
                        }
                    }
                }
            }
            
            // The loop above has already consumed this Property's end tag, so the main loop will
            // never see it. The property dummy pushed at the start of this method is therefore
            // popped right after the value is set.
            progressProperty.setValueNoUndo(this, elementIDs);
            
            // Pop the end element
            handleEndElement(input);
        }
        else if (property instanceof FloatProperty)
        {
            FloatProperty floatProperty = (FloatProperty)property;
            try {
                floatProperty.setValueNoUndo(this, Float.valueOf(value));
            }
            catch (Exception e) {
                sLogger.warn("Unable to read float value '" + value + "' for " + floatProperty.getName(), e);
            }
        }
        else if (property instanceof IntegerProperty)
        {
            IntegerProperty integerProperty = (IntegerProperty)property;
            try {
                integerProperty.setValueNoUndo(this, Integer.valueOf(value));
            }
            catch (Exception e) {
                sLogger.warn("Unable to read integer value '" + value + "' for " + integerProperty.getName(), e);
            }
        }
        else if (property instanceof LongProperty)
        {
            LongProperty longProperty = (LongProperty)property;
            try {
                longProperty.setValueNoUndo(this, Long.valueOf(value));
            }
            catch (Exception e) {
                sLogger.warn("Unable to read long value '" + value + "' for " + longProperty.getName(), e);
            }
        }
        else if (property instanceof LengthProperty)
        {
            LengthProperty lengthProperty = (LengthProperty)property;
            try {
                lengthProperty.setValueNoUndo(this, new Length(value));
            }
            catch (Exception e) {
                sLogger.warn("Unable to read length value '" + value + "' for " + lengthProperty.getName(), e);
            }
        }
        else if (property instanceof OptionProperty)
        {
            // For these three option ids, a true or false value is skipped and the property keeps
            // its current value. Any other value is read as an integer as usual.
            if ((((id == 174) || (id == 173) || (id == 172))
                    && (("true".equals(value)) || "false".equals(value)))) {
                return true;
            }
            OptionProperty optionProperty = (OptionProperty)property;
            try {
                optionProperty.setValueNoUndo(this, Integer.valueOf(value));
            }
            catch (Exception e) {
                sLogger.warn("Unable to read option value '" + value + "' for " + optionProperty.getName(), e);
            }
        }
        else if (property instanceof StringProperty)
        {
            if (value == null)
            {
                // Reading string properties is only supported for backward compatibility.
                TextProperty tmpTextProp = new TextProperty(ScriptElementFactory.kTextPropertyInfo, fDocument.getDefaultTextSettings());
                // Steps past the Property start tag so that the styled text reader begins on the
                // nested content. The document's default context is used for this plain string.
                input.next();
                StyledTextXmlReader.readDocument(tmpTextProp.getValue(), input, fDefaultStyledTextContext);
                // Real newline characters in the styled text also become the platform separator.
                value = tmpTextProp.valueAsString().replace("\n", sLineBreakSeparator);
            }
            else {
                // Attribute values hold line breaks as the two characters backslash and n. Each
                // pair becomes the platform separator, e.g. a\nb written literally in the
                // attribute is read as a, line.separator, b.
                value = value.replace("\\n", sLineBreakSeparator);
            }
            
            StringProperty stringProperty = (StringProperty)property;
            stringProperty.setValueNoUndo(this, value);
        }
        else if (property instanceof TextProperty)
        {
            TextProperty textProperty = (TextProperty)property;
            if (value != null)
            {
                value = value.replace("\\n", sLineBreakSeparator);
                Document doc = textProperty.getValue();
                doc.setText(value, doc.getDefaultCharacterStyle());
            }
            else
            {
                StyledTextXmlReaderContext context = null;
                // Order matters: the element-type checks run before the id checks that follow
                // them. A text property with id 211 on a Step therefore still uses the expose
                // context. Ids 288 and 289 use the default context whatever the element.
                if (id == 288 || id == 289) {
                    context = fDefaultStyledTextContext;
                }
                else if (currentElement instanceof Step || id == 210 || id == 281) {
                    context = fExposeStyledTextContext;
                }
                else if (currentElement instanceof Scene || id == 211 || id == 282)
                {
                    context = fTreatmentStyledTextContext;
                }
                else if (currentElement instanceof Frame || id == 212 || id == 283)
                {
                    context = fScriptStyledTextContext;
                }
                else
                {
                    context = fDefaultStyledTextContext;
                }
                
                // Parse document for property
                input.next();
                StyledTextXmlReader.readDocument(textProperty.getValue(), input, context);
            }
        }
        else
        {
            sLogger.warn("The Property with id '" + id + "' (" + property.getName() + ") in element '" + currentElement + "' is of unknown type.");
        }
        
        return true;
    }

    private void pushIgnoredSubtreeElement(XMLStreamReader input, String tagName)
    {
        fDidEncounterUnknownTags = true;
        
        int line = input.getLocation().getLineNumber();
        int col = input.getLocation().getColumnNumber();
        sLogger.debug("Unexpected tag '" + tagName + "' encountered at line " + line + ", column " + col);
        
        StackInfo stackInfo = new StackInfo(sIgnoredSubtreeElement, null);
        fElementStack.push(stackInfo);
    }
    
    private UUID getID(XMLStreamReader input)
    {
        // Only an element's own id attribute passes through the validator; reference attributes
        // read through getID(String) do not.
        UUID id = getID(input, "id");
        if (fIdValidator != null) {
            id = fIdValidator.validateId(id);
        }
        return id;
    }
    
    /**
     * Returns an ID.
     * 
     * @param input The input from the attributes are read.
     * @param attributeName The name of the attribute.
     * @return The UUID, <code>null</code> if the attribute could not be found.
     */
    private UUID getID(XMLStreamReader input, String attributeName)
    {
        String id = input.getAttributeValue(null, attributeName);
        if (id == null) {
            return null;
        }
        
        return getID(id);
    }

    private UUID getID(String string)
    {
        // Accepts UUID text or, failing that, a decimal integer id. Each integer gets one random
        // UUID, reused for every later occurrence in the same parse. For example, id="17" on an
        // element and proxy_for="17" on a later proxy resolve to the same UUID. clear() empties
        // the map, so integer ids map to new UUIDs in the next parse. A string that is neither
        // form throws NumberFormatException out of the parse.
        UUID id = null;
        try 
        {
            id = UUID.fromString(string);
        } 
        catch (IllegalArgumentException e) 
        {
            // Old format versions simply used an integer counter to assign
            // unique IDs.
            int oldId = Integer.valueOf(string);
            id = fMappedUUIDs.get(oldId);
            
            if (id == null)
            {
                id = UUID.randomUUID();
                fMappedUUIDs.put(oldId, id);
            }
        }
        
        return id;
    }
    
    private DocumentType getDocumentType(XMLStreamReader input)
    {
        // The type attribute holds a document type enum name.
        String name = input.getAttributeValue(null, "type");
        
        // Matching is case-insensitive. prose is an alias for NOVEL, and a missing or unknown type
        // yields MOVIE.
        if ("prose".equalsIgnoreCase(name)) {
            return DocumentType.NOVEL;
        }
        
        for (DocumentType docType : DocumentType.values())
        {
            if (docType.name().equalsIgnoreCase(name)) {
                return docType;
            }
        }
        
        // Failed to detect a type, so return a default
        return DocumentType.MOVIE;
    }
 
    private void setLockedEnumeration(ScriptElement element, XMLStreamReader input)
    {
        String enumeration = input.getAttributeValue(null, "number");
        if (enumeration != null) {
            element.setLockedEnumerationNoUndo(enumeration);
        }
    }

    /**
     * Returns an element.
     * 
     * @param input The input.
     * @param attributeName The name of the attribute that contains the UUID.
     * @param errorMessage The error message that should be output if no
     * element was found.
     * 
     * @return The element. Can be <code>null</code>.
     */
    private ScriptElement findReferencedElement(XMLStreamReader input, 
            String attributeName, String errorMessage)
    {
        String id = input.getAttributeValue(null, attributeName);
        if (id != null) 
        {
            UUID elementId = getID(id);
            if (elementId != null) {
                return fDocument.findElement(elementId);
            }
            else {
                sLogger.error(errorMessage + " No element with ID " + id + " was found.");
            }
        }
        
        return null;
    }
    
    private void repairAbsolutePath(FileReference reference)
	{
    	// Only local files that have a relative path are repaired. The absolute path is replaced
    	// only when it no longer exists and the relative path, resolved against fPath, does exist.
    	// For example, fPath docs and relative path img/a.png give the absolute form of
    	// docs/img/a.png. Any exception is logged so that loading continues.
    	if (fPath == null) return;
    	if (reference.isUrl()) return;
    	
		try {
			String originalPath = reference.getValue(ScriptElementFactory.kFilePathAbsoluteInfo);
			String relPath = reference.getValue(ScriptElementFactory.kFilePathRelativeInfo);
			
			if (relPath == null || relPath.length() == 0) {
				return;
			}
			
			if (!new File(originalPath).exists())
			{
				sLogger.trace("Broken reference: '" + originalPath + "'");
				
				java.nio.file.Path parent = Paths.get(fPath);
				String newPath = parent.resolve(relPath).toAbsolutePath().toString();
				
				if (new File(newPath).exists()) {
					sLogger.trace("  found new path: '" + newPath +"'");
					reference.setValueNoUndo(this, PropertyIDs.FILE_PATH_ABSOLUTE, newPath);
				}
			}
		} catch (Exception e) {
			sLogger.warn("Exception while trying to fix missing refernces", e);
		}
	}

    /**
     * A helper method that makes the code for setting the default
     * text settings a bit shorter.
     * 
     * @param element The element for which the ID is set.
     * @param input The input.
     * 
     * @return The element.
     */
    private ScriptElement setIDAndReturn(ScriptElement element, XMLStreamReader input) {
        element.setID(getID(input));
        return element;
    }
    
    /**
     * Should <i>only</i> be called in situations where the document
     * is known to be a script document.
     * 
     * @return The script document.
     */
    private ScriptDocument toScriptDocument() {
        if (fDocument instanceof ScriptDocument) {
            return (ScriptDocument)fDocument;
        }
        
        // Script-only tags inside a TextDocument end the parse with this exception.
        throw new RuntimeException("Document is not a ScriptDocument");
    }
    
    /**
     * Prepare station index mapping for turning point loading.
     * 
     * Documents with a format version up to "1.11" use the old mapping for
     * 5 turning points.
     * 
     * @param version The DQ document format version.
     */
    private void initTurningPointStationIndexMap(String version) {
        Version docVersion = Version.parse(version);

        // Documents whose version compares greater than 1.11 use the Plot default; all others use
        // the six-entry mapping.
        if (docVersion.compareTo("1.11") > 0) {
            fTurningPointStationIndex = Plot.kTurningPointStationIndex;
        }
        else {
            sLogger.info("Using station index mapping for 5 turning-points.");
            fTurningPointStationIndex = new int[] { 1, 3, 6, 8, 10, 11 };
        }
    }
    
    /**
     * Reads an element inside the embedded images section.
     * 
     * @param input the XMLStreamReader
     * @param tagName the name of the currently read XML tag
     * @throws XMLStreamException if there's a problem with the underlying XMLStreamReader
     */
	private void readEmbeddedImage(XMLStreamReader input, String tagName) throws XMLStreamException
	{
		sLogger.trace("push element inside embedded-images");
		
		// push a sentinel onto the stack so Image data elements are not mistaken for actual elements of the document
		fElementStack.push(new StackInfo(null, null));
		// The sentinel is pushed before any early return, so every tag in this section, Image or
		// not, has an entry for its end tag to pop.
		if (!"Image".equalsIgnoreCase(tagName)) return;
		
		String id = input.getAttributeValue(null, "id");
		if (id == null) throw new XMLStreamException("ID attribute missing from Image tag", input.getLocation());
		
		ImageDataPool.ImageDataRef dataRef = ImageDataPool.getInstance().get(id);
		// The pool is shared beyond this document. An id that already holds data is not decoded
		// again, and its text is left for the main loop to pass over.
		if (dataRef.getImageData() != null) {
			// we didn't read anything from the XML, so there is still data to be read.
			sLogger.info("Skipping embedded ImageData for '"+ id +"', since it is already contained in the global ImageDataPool");
			return;
		}
				
		try {
			dataRef.setImageData(null, Base64.decodeBase64(input.getElementText()));
		} catch (Throwable e) {
			// Only warn, so that the rest of the document can still be imported.
			sLogger.warn("Image data could not be loaded for '"+ id +"' at "+ input.getLocation(), e);
		}

		// getElementText leaves the reader on this tag's end tag. The main loop's next() then
		// moves past it without seeing it, so the sentinel pushed above is popped here instead.
		// When the image was skipped above, its text and end tag are still unread, and the main
		// loop pops the sentinel itself. If decoding failed part way, the reader may not be on an
		// end tag, and nothing is popped here.
		if (input.isEndElement())
			handleEndElement(input);
	}
}
