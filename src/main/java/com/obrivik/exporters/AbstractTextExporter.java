/*
 * Turns a script or plain text document into a text export along one of two paths, chosen by
 * supportsTextDocumentLayout. The default path builds a DocumentAndPageModel and calls
 * initializeDocument, then transferDocument; the layout path builds a TextDocumentLayouter, calls
 * the page-model initializeDocument, then transferDocumentLayout, and disposes the layouter
 * afterwards. A subclass must override the transfer method of the path it selects, because the
 * base versions throw. Any exception on either path is logged and turned into an unknown-error
 * status. The export level set here decides which part of a script is exported.
 */
package com.obrivik.exporters;

import com.obrivik.model.ObriVikDocument;
import com.obrivik.model.PropertyIDs;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.TextDocument;
import com.obrivik.model.compound_text.DocumentAndPageModel;
import com.obrivik.model.property.TextProperty;
import com.obrivik.text.pagemodel.PageModel;
import com.obrivik.util.Length;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.eclipse.swt.widgets.Display;

public abstract class AbstractTextExporter extends AbstractExporter implements TextExporter {
    /**
     * Defaults to the full script; it is passed to the compound document creator for script
     * documents only, and plain text documents ignore it.
     */
    private ExportLevel                     fExportLevel = ExportLevel.SCRIPT;
    private final LengthToPointConverter    fLengthConverter = new LengthToPointConverter();

    @Override
    public void setExportLevel(ExportLevel exportLevel) {
        fExportLevel = exportLevel;
    }

    public final ExportLevel getExportLevel() {
        return fExportLevel;
    }

    /**
     * Called first on each path; a non-null return is treated as an error status, and the transfer
     * step is then skipped.
     */
    protected abstract String initializeDocument(DocumentAndPageModel compound, String documentName, OutputStreamProvider provider);
    protected abstract String initializeDocument(PageModel pageModel, String documentName, OutputStreamProvider provider);

    /**
     * Returning true switches exportElement to the layout path, so a subclass that returns it must
     * override transferDocumentLayout.
     */
    protected boolean supportsTextDocumentLayout() {
        return false;
    }

    /**
     * The base version throws; exportElement catches the exception and reports it as an
     * unknown-error status.
     */
    protected String transferDocument(DocumentAndPageModel compound, OutputStreamProvider provider, ObriVikDocument element) {
        throw new RuntimeException("transferDocument() not implemented");
    }

    protected String transferDocumentLayout(TextDocumentLayouter documentLayout) {
        throw new RuntimeException("transferDocumentLayout() not implemented");
    }

    @Override
    protected String exportElement(ObriVikDocument element, OutputStreamProvider provider) throws IOException {
        String status = null;
        try {
            if (supportsTextDocumentLayout()) {
                status = transferTextLayout(element, provider);
            } else {
                status = transferText(element, provider);
            }
        } catch (Exception e) {
            Logger.getLogger(AbstractTextExporter.class).error("Exception while exporting the document", e);
            status = getI18n().format(Messages.EXPORTER_UNKNOWN_ERROR) + e.getLocalizedMessage();
        }

        return status;
    }

    protected final float lengthToPoints(Length length) {
        return fLengthConverter.lengthToPoints(length);
    }

    /**
     * Converts the length to points, scales by unitsPerPoint and rounds up. For example, 1.5
     * points at 20 units per point gives 30, and 1.01 points gives ceil(20.2) = 21; a null length
     * yields 0.
     */
    protected final int lengthInPointsToUnit(Length length, int unitsPerPoint) {
        if (length == null) {
            return 0;
        }
        return (int)Math.ceil(lengthToPoints(length) * unitsPerPoint);
    }

    /**
     * Uses the same rounding, but with ignoreNegative set a length below zero points returns 0;
     * for example, -0.5 points at 20 units per point gives 0 instead of -10.
     */
    protected final int lengthInPointsToUnit(Length length, int unitsPerPoint, boolean ignoreNegative) {
        if (length == null) {
            return 0;
        }
        float numPoints = lengthToPoints(length);
        if (ignoreNegative && numPoints < 0) {
            return 0;
        } else {
            return (int)Math.ceil(numPoints * unitsPerPoint);
        }
    }

    /**
     * Builds the registry entry for a text exporter and lists every level from
     * addSupportedExportLevels as supported.
     */
    public static ExporterInfo createTextExporterInfo(Class<? extends Exporter> exporterClass, String fileExtension, String label, String shortLabel, String menuLabel) {
        ExporterInfo exporterInfo = new ExporterInfo(exporterClass, fileExtension, label, shortLabel);
        exporterInfo.setMenuLabel(menuLabel);
        AbstractTextExporter.addSupportedExportLevels(exporterInfo);
        return exporterInfo;
    }

    /**
     * Registers 17 of the ExportLevel values; the *_NAMES levels and the ANNOTATIONS_AND_*
     * combinations are not added.
     */
    public static void addSupportedExportLevels(ExporterInfo exporterInfo) {
        exporterInfo.addSupportedLevel(ExportLevel.EXPOSE);
        exporterInfo.addSupportedLevel(ExportLevel.TREATMENT);
        exporterInfo.addSupportedLevel(ExportLevel.SCRIPT);
        exporterInfo.addSupportedLevel(ExportLevel.OUTLINES_STEPS);
        exporterInfo.addSupportedLevel(ExportLevel.OUTLINES_SCENES);
        exporterInfo.addSupportedLevel(ExportLevel.OUTLINES_STEPS_AND_SCENES);
        exporterInfo.addSupportedLevel(ExportLevel.IDEAS);
        exporterInfo.addSupportedLevel(ExportLevel.CHARACTERS_DESCRIPTIONS);
        exporterInfo.addSupportedLevel(ExportLevel.CHARACTERS_ALL_PROPERTIES);
        exporterInfo.addSupportedLevel(ExportLevel.LOCATIONS_DESCRIPTIONS);
        exporterInfo.addSupportedLevel(ExportLevel.LOCATIONS_ALL_PROPERTIES);
        exporterInfo.addSupportedLevel(ExportLevel.PLOTS_DESCRIPTIONS);
        exporterInfo.addSupportedLevel(ExportLevel.PLOTS_ALL_PROPERTIES);
        exporterInfo.addSupportedLevel(ExportLevel.ANNOTATIONS_STEPS);
        exporterInfo.addSupportedLevel(ExportLevel.ANNOTATIONS_SCENES);
        exporterInfo.addSupportedLevel(ExportLevel.ANNOTATIONS_FRAMES);
        exporterInfo.addSupportedLevel(ExportLevel.ANNOTATIONS_AUTO);
    }

    /**
     * A script is assembled by the compound document creator according to the export options and
     * level, while a plain text document is wrapped directly with its text and a page model from
     * its default settings.
     */
    private String transferText(ObriVikDocument element, OutputStreamProvider provider) {
        String status = null;
        DocumentAndPageModel compound;
        if (element instanceof ScriptDocument) {
            compound = getCompoundDocumentCreator().createDocument((ScriptDocument)element, getExportOptions(), fExportLevel);
        } else if (element instanceof TextDocument) {
            TextDocument textDocument = (TextDocument)element;
            TextProperty textProperty = (TextProperty)textDocument.findProperty(PropertyIDs.TEXT);
            PageModel pageModel = textDocument.getDefaultTextSettings().createPageModel(false, true);
            compound = new DocumentAndPageModel(textProperty.getValue(), pageModel, textDocument.getDefaultTextSettings(), false);
        } else {
            // Any other document type is rejected, and exportElement turns the exception into an
            // error status.
            throw new RuntimeException("Unsupported ObriVikDocument type");
        }

        status = initializeDocument(compound, element.getName(), provider);
        if (status == null) {
            status = transferDocument(compound, provider, element);
        }
        return status;
    }

    private String transferTextLayout(ObriVikDocument element, OutputStreamProvider provider) {
        TextDocumentLayouter documentLayout;
        if (element instanceof ScriptDocument) {
            documentLayout = getCompoundDocumentCreator().createTextDocumentLayouter((ScriptDocument)element, fExportLevel, getExportOptions());
        } else if (element instanceof TextDocument) {
            TextDocument textDocument = (TextDocument)element;
            TextProperty textProperty = (TextProperty)textDocument.findProperty(PropertyIDs.TEXT);
            PageModel pageModel = textDocument.getDefaultTextSettings().createPageModel(false, true);
            // Display.getCurrent is null when called off an SWT user-interface thread, so what the
            // layouter receives depends on the calling thread.
            documentLayout = new SimpleTextDocumentLayouter(textProperty.getValue(), pageModel, Display.getCurrent());
        } else {
            throw new RuntimeException("Unsupported ObriVikDocument type");
        }

        String status = Messages.EXPORTER_UNKNOWN_ERROR;
        try {
            status = initializeDocument(documentLayout.getPageModel(), element.getName(), provider);
            if (status == null) {
                status = transferDocumentLayout(documentLayout);
            }
        } finally {
            documentLayout.dispose();
        }
        return status;
    }
}
