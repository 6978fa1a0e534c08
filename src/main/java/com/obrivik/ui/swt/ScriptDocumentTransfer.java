/*
 * Moves whole script documents through SWT drag-and-drop or the clipboard as bytes, under one
 * platform type registered from the name passed to the constructor. On the way out, javaToNative
 * writes a ScriptDocument into an in-memory byte stream with NativeExporter and hands the bytes to
 * ByteArrayTransfer. On the way in, nativeToJava reads those bytes back with NativeImporter into
 * an ObriVikDocument. The type name, type id, compound document creator and I18n are fixed at
 * construction and shared by both directions.
 */
package com.obrivik.ui.swt;

import com.obrivik.exporters.ByteArrayOutputStreamProvider;
import com.obrivik.exporters.NativeExporter;
import com.obrivik.i18n.I18n;
import com.obrivik.importers.NativeImporter;
import com.obrivik.importers.utils.ByteArrayInputStreamProvider;
import com.obrivik.model.ObriVikDocument;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.compound_text.CompoundDocumentCreator;

import java.io.ByteArrayOutputStream;

import org.apache.log4j.Logger;
import org.eclipse.swt.dnd.ByteArrayTransfer;
import org.eclipse.swt.dnd.TransferData;

public class ScriptDocumentTransfer extends ByteArrayTransfer {

    private static final Logger sLogger = Logger.getLogger(
        ScriptDocumentTransfer.class);

    private final String fTypeName;
    private final int fTypeID;
    private final CompoundDocumentCreator fCompoundDocumentCreator;
    private final I18n fI18n;


    public ScriptDocumentTransfer(String typeName, CompoundDocumentCreator compoundDocumentCreator,
                                  I18n i18n) {
        fTypeName = typeName;
        fCompoundDocumentCreator = compoundDocumentCreator;
        fI18n = i18n;
        // registerType maps the name to the platform's id for that format; getTypeIds and
        // getTypeNames report this pair, so isSupportedType accepts only TransferData of this
        // format.
        fTypeID = registerType(fTypeName);
    }

    @Override
    protected int[] getTypeIds() {
        return new int[] {fTypeID};
    }

    @Override
    protected String[] getTypeNames() {
        return new String[] {fTypeName};
    }

    @Override
    protected void javaToNative(Object object, TransferData transferData) {
        // Objects of any other class, like unsupported formats just below, are ignored without
        // logging, so nothing is written for this transfer.
        if (!(object instanceof ScriptDocument)) {
            return;
        }
        if (!isSupportedType(transferData)) {
            return;
        }

        ScriptDocument document = (ScriptDocument)object;

        // Convert the scriptdocument into an XML representation
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        ByteArrayOutputStreamProvider outputProvider = new ByteArrayOutputStreamProvider(
            byteStream);
        NativeExporter exporter = NativeExporter.create(outputProvider, fCompoundDocumentCreator,
            document.getI18n());
        // A non-null return is the exporter's error message; the partly filled byte stream is then
        // dropped and super.javaToNative is never reached.
        String error = exporter.exportDocument(document);
        if (error != null) {
            sLogger.error("Converting to XML failed: ".concat(error));
            return;
        }

        super.javaToNative(byteStream.toByteArray(), transferData);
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
            ByteArrayInputStreamProvider inputProvider = new ByteArrayInputStreamProvider(
                bytes);
            NativeImporter importer = new NativeImporter(inputProvider, fI18n);
            ObriVikDocument document = importer.importDocument();
            document.setupFinished();
            return document;
        } catch (Throwable throwable) {
            sLogger.error("Error converting native clipboard to Java object", throwable);
        }
        return null;
    }
}
