/*
 * Runs one export through a shared frame: exportDocument opens the stream from the provider given
 * to init, lets a subclass write the document through exportElement, optionally flushes and syncs
 * a file stream to disk, and closes the stream in a finally block. init must run before
 * exportDocument, because it sets the provider, the compound document creator, the message
 * formatter and fresh default export options, which subclasses read through the getters. Failures
 * come back as a localized status string rather than as an exception.
 */
package com.obrivik.exporters;

import com.obrivik.i18n.I18n;
import com.obrivik.model.ObriVikDocument;
import com.obrivik.model.compound_text.CompoundDocumentCreator;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.log4j.Logger;

public abstract class AbstractExporter implements Exporter {
    /**
     * Off by default; when set, a finished export to a FileOutputStream is flushed and forced to
     * the storage device before it is closed.
     */
    private   boolean                    fSyncFileOutput = false;
    private   OutputStreamProvider       fStreamProvider;
    private   CompoundDocumentCreator    fCompoundDocumentCreator;
    private   I18n                       fI18n;
    private   ExportOptions              fExportOptions;
    /**
     * Shared by all exporters in the process: it is cleared after the first sync failure is
     * logged, so later sync failures stay silent.
     */
    private static boolean               sLogSyncProblems = true;

    @Override
    public void init(OutputStreamProvider streamProvider, CompoundDocumentCreator compoundDocumentCreator, I18n i18n) {
        fStreamProvider = streamProvider;
        fCompoundDocumentCreator = compoundDocumentCreator;
        // Each init resets the options to defaults, so setExportOptions only takes effect when it
        // is called after init.
        fExportOptions = new ExportOptions();
        fI18n = i18n;
    }

    public final void setSyncFileOutput(boolean syncFileOutput) {
        fSyncFileOutput = syncFileOutput;
    }

    @Override
    public final String exportDocument(ObriVikDocument element) {
        // The subclass receives the provider, not this stream; the stream obtained here is the one
        // that is flushed, synced and closed.
        OutputStream stream = null;
        String status = null;
        try {
            stream = fStreamProvider.getStream();
            status = exportElement(element, fStreamProvider);
            if (fSyncFileOutput && stream instanceof FileOutputStream) {
                FileOutputStream fstream = (FileOutputStream)stream;
                try {
                    stream.flush();
                    fstream.getFD().sync();
                } catch (Exception ex) {
                    if (sLogSyncProblems) {
                        Logger.getLogger(AbstractExporter.class).error("Failed to sync file output", ex);
                        sLogSyncProblems = false;
                    }
                }
            }
        } catch (IOException ioex) {
            Logger.getLogger(AbstractExporter.class).error("IOException", ioex);
            // An IOException from getStream or exportElement replaces any status with the
            // file-error message followed by the exception text.
            status = fI18n.format(Messages.EXPORTER_FILE_ERROR) + ioex.getLocalizedMessage();
        } finally {
            // A close error overwrites whatever status was set before, including an earlier file
            // error.
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException ioex) {
                Logger.getLogger(AbstractExporter.class).error("IOException", ioex);
                status = fI18n.format(Messages.EXPORTER_IO_ERROR) + ioex.getLocalizedMessage();
            }
        }

        return status;
    }

    protected abstract String exportElement(ObriVikDocument element, OutputStreamProvider provider) throws IOException;

    public ExportOptions getExportOptions() {
        return fExportOptions;
    }

    @Override
    public void setExportOptions(ExportOptions exportOptions) {
        fExportOptions = exportOptions;
    }

    public CompoundDocumentCreator getCompoundDocumentCreator() {
        return fCompoundDocumentCreator;
    }

    public I18n getI18n() {
        return fI18n;
    }
}
