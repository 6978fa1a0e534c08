/*
 * Carries one script element, or an array of them, through the clipboard or drag-and-drop as bytes
 * under a fixed type name. javaToNative wraps an array in a private ArrayElement root, exports the
 * element with the owning document's global character and paragraph styles, and passes the bytes
 * to ByteArrayTransfer. nativeToJava imports the bytes against the same document, and
 * ArrayElementCreator turns the wrapper tag back into an ArrayElement so that its children can be
 * returned as an array. A failed export, or a failed import, raises SWTException with
 * DND.ERROR_INVALID_DATA.
 */
package com.obrivik.ui.swt;

import com.obrivik.exporters.ByteArrayOutputStreamProvider;
import com.obrivik.exporters.NativeExporter;
import com.obrivik.i18n.I18n;
import com.obrivik.importers.NativeImporter;
import com.obrivik.importers.dq.ElementForTagCreator;
import com.obrivik.importers.dq.IdValidator;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.ScriptElementList;
import com.obrivik.model.property.CloneFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.UUID;

import javax.xml.stream.XMLStreamReader;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.dnd.ByteArrayTransfer;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.TransferData;

/**
 * A {@link ScriptElementTransfer} is an {@link ByteArrayTransfer} to help
 * to copy and paste ScriptElements via the clipboard
 */
public class ScriptElementTransfer extends ByteArrayTransfer {

    private static final Logger sLogger = Logger.getLogger(
        ScriptElementTransfer.class);

    private final ScriptDocument fDocument;
    /**
     * When true, the importer is given an IdValidator that returns null for ids already present in
     * fDocument; the one-argument constructor turns this on.
     */
    private final boolean fAvoidExistingIDs;
    private static final String SCRIPT_ELEMENT_TYPE_NAME = "application/x-vnd.obrivik-script-element"; //$NON-NLS-1$
    /**
     * Registered once when the class loads, so every instance shares the same type id.
     */
    private static final int SCRIPT_ELEMENT_TYPE_ID = registerType(SCRIPT_ELEMENT_TYPE_NAME);

    public ScriptElementTransfer(ScriptDocument document) {
        this(document, true);
    }
    
    public ScriptElementTransfer(ScriptDocument document, boolean avoidExistingIDs) {
           fDocument = document;
           fAvoidExistingIDs = avoidExistingIDs;
       }
    

    @Override
    protected int[] getTypeIds() {
        return new int[] {SCRIPT_ELEMENT_TYPE_ID};
    }

    @Override
    protected String[] getTypeNames() {
        return new String[] {SCRIPT_ELEMENT_TYPE_NAME};
    }

    @Override
    protected void javaToNative(Object object, TransferData transferData) {
        if (!isSupportedType(transferData)) {
            return;
        }

        ScriptElement scriptElement;
        if (object instanceof ScriptElement) {
                sLogger.debug("Storing ScriptElement in transfer");
                scriptElement = (ScriptElement) object;
                
            }
            else if (object instanceof ScriptElement[]) {
                // Put all elements in one simple root element
                scriptElement = new ArrayElement(fDocument.getI18n(), null);

                // For arrays, each non-null entry becomes a child of a new ArrayElement with a
                // null id; for example, [a, null, b] is exported as one root with children a and
                // b, and pastes back as a two-element array.
                ScriptElement[] elements = (ScriptElement[]) object;
                sLogger.debug("Storing ScriptElement[] of " + elements.length + " elements in transfer");
                for (ScriptElement element : elements) {
                    if (element != null) {
                        scriptElement.getChildren().add(element);
                    }
                }
            }
            else {
                // Any other object, including null, is logged and nothing is written.
                sLogger.error("Unsupported Object type: " + object);
                return;
            }

        // Convert the scriptelement into an XML representation
        try {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            ByteArrayOutputStreamProvider outputProvider = new ByteArrayOutputStreamProvider(
                    byteStream);
            
            NativeExporter exporter = new NativeExporter();
            // exportElement returns an error message or null; an error becomes an SWTException
            // with DND.ERROR_INVALID_DATA, as does an IOException from the export.
            String error = exporter.exportElement(fDocument.getGlobalCharacterStyles(),
                    fDocument.getGlobalParagraphStyles(), scriptElement, outputProvider);

            if (error != null) {
                sLogger.error("Converting to XML failed: ".concat(error));
                throw new SWTException(DND.ERROR_INVALID_DATA);
            }

            super.javaToNative(byteStream.toByteArray(), transferData);
        }
        catch (IOException e)
        {
            throw new SWTException(DND.ERROR_INVALID_DATA);
        }
    }

    @Override
    protected Object nativeToJava(TransferData transferData) {
        if (!isSupportedType(transferData)) {
            return null;
        }
        byte [] bytes = (byte [])super.nativeToJava(transferData);
        if (bytes == null) {
            return null;
        }
        try {
            ByteArrayInputStream inputStream = new ByteArrayInputStream(bytes);
            
            // No input provider is given here; the bytes are supplied directly to importElements
            // below.
            NativeImporter importer = new NativeImporter(null, fDocument.getI18n());
            if (fAvoidExistingIDs) {
                // The validator answers null for a proposed id that fDocument already contains and
                // returns any other id unchanged.
                importer.setIdValidator(new IdValidator()
                {
                    @Override
                    public UUID validateId(UUID proposal) {
                        // reject ids that already exist in the document
                        if (fDocument.findElement(proposal) != null) {
                            return null;
                        }
                        return proposal;
                    }
                });
            }
            // Needed so that the ArrayElement root written by javaToNative is recognised on
            // import.
            importer.setElementCreator(new ArrayElementCreator());
            String error = importer.importElements(fDocument, inputStream);
            if (error != null) {
                sLogger.error("Converting from XML failed: ".concat(error));
                // This SWTException is not caught below and propagates to the caller; only an
                // IOException is logged and mapped to null.
                throw new SWTException(DND.ERROR_INVALID_DATA);
            }
            
            ScriptElement importedElement = importer.getRootElement();
            // Check whether it is an array element; in this case, return its children directly
            if (importedElement instanceof ArrayElement) {
                // An ArrayElement root means an array was copied, so the caller gets a
                // ScriptElement[] of its children instead of the wrapper; any other root is
                // returned as a single element.
                ScriptElementList children = importedElement.getChildren();
                return children.toArray(new ScriptElement[children.size()]);
            }
            return importedElement;
        } catch (IOException e) {
            sLogger.error("Error converting native clipboard to Java object", e);
        }
        return null;
    }

    // A special importer to be able to import both single elements and multiple elements
    private class ArrayElementCreator implements ElementForTagCreator {

        @Override
        public ScriptElement createElementForTag(XMLStreamReader xmlReader,
                                                 ScriptElement parentElement,
                                                 String tagName, UUID id) {
            // Matches the wrapper tag name case-insensitively and keeps the id read from the data;
            // null is returned for every other tag.
            if ("ArrayElement".equalsIgnoreCase(tagName)) {
                return new ArrayElement(fDocument.getI18n(), id);
            }
            return null;
        }

    }

    /**
     * Simple root element to serialize several script elements at once
     */
    private static class ArrayElement extends ScriptElement {

        public ArrayElement(I18n i18n, UUID id) {
            // This tag name is the one ArrayElementCreator matches on import.
            super(i18n, "ArrayElement", ChildrenMode.kReferencesChildren, id); //$NON-NLS-1$
        }

        @Override
        public ScriptElement clone(I18n i18n, CloneFactory cloneFactory) {
            return null;
        }

        @Override
        public boolean acceptsChild(ScriptElement element, ScriptElementList activeElements) {
            // Accepting every child lets javaToNative add elements of any type to the wrapper.
            return true;
        }
    }

}
