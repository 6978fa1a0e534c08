/*
 * Keeps a registry of export formats keyed by file extension and creates ready-to-use exporters
 * from it. The constructor registers seven exporter classes by calling each class's static
 * getExporterInfo through reflection. Entries that fail the checks are logged and skipped, and a
 * later class with the same extension replaces an earlier one while keeping its original position.
 * Callers receive clones of the stored entries, and each created exporter is initialized with the
 * caller's stream provider plus the factory's shared document creator and message formatter.
 */
package com.obrivik.exporters;

import com.obrivik.exporters.epub.EpubExporter;
import com.obrivik.i18n.I18n;
import com.obrivik.model.compound_text.CompoundDocumentCreator;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.log4j.Logger;

public class ExporterFactory {
    private static final Logger                     sLogger = Logger.getLogger(ExporterFactory.class);

    private final HashMap<String, ExporterInfo> fExporterInfos;
    private final CompoundDocumentCreator       fCompoundDocumentCreator;
    private final I18n                          fI18n;

    public ExporterFactory(CompoundDocumentCreator compoundDocumentCreator, I18n i18n) {
        fCompoundDocumentCreator = compoundDocumentCreator;
        fI18n = i18n;
        // Insertion order is kept, so getExporterInfos lists the formats in the order they are
        // registered below.
        fExporterInfos = new LinkedHashMap<String, ExporterInfo>();
        addExporterInfo(NativeExporter.class);
        addExporterInfo(FinalDraftExporter.class);
        addExporterInfo(RTFExporter.class);
        addExporterInfo(PDFExporter.class);
        addExporterInfo(OOXMLExporter.class);
        addExporterInfo(MSWord2003Exporter.class);
        addExporterInfo(EpubExporter.class);
    }

    public List<ExporterInfo> getExporterInfos() {
        List<ExporterInfo> exporterInfos = new ArrayList<ExporterInfo>();
        for (ExporterInfo exporterInfo : fExporterInfos.values()) {
            // Each call returns fresh clones of the stored entries rather than the registry's own
            // objects.
            exporterInfos.add(exporterInfo.clone());
        }
        return exporterInfos;
    }

    public final ExporterInfo getExporterInfoForExtension(String fileExtension) {
        ExporterInfo exporterInfo = fExporterInfos.get(fileExtension);
        if (exporterInfo != null) {
            return exporterInfo.clone();
        } else {
            // An unregistered extension falls back to the native format's info, taken directly
            // from NativeExporter rather than from the registry.
            return NativeExporter.getExporterInfo();
        }
    }

    public final Exporter createExporter(ExporterInfo exporterInfo, OutputStreamProvider streamProvider) {
        return createExporter(exporterInfo.getExporterClass(), streamProvider);
    }

    /**
     * Needs a public no-argument constructor, and instantiation failures become a
     * RuntimeException. init runs before the exporter is returned, so options the caller sets
     * afterwards are not reset.
     */
    public final Exporter createExporter(Class<? extends Exporter> exporterClass, OutputStreamProvider streamProvider) {
        Exporter exporter = createUninitializedExporter(exporterClass);
        exporter.init(streamProvider, fCompoundDocumentCreator, fI18n);
        return exporter;
    }

    public final Exporter createExporterForExtension(String fileExtension, OutputStreamProvider streamProvider) {
        return createExporter(getExporterInfoForExtension(fileExtension), streamProvider);
    }

    private Exporter createUninitializedExporter(Class<? extends Exporter> exporterClass) {
        try {
            return exporterClass.newInstance();
        } catch (InstantiationException ex) {
            throw new RuntimeException(ex);
        } catch (IllegalAccessException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Skips a class whose info cannot be obtained or names a different class, for example a
     * subclass that inherits its parent's static getExporterInfo.
     */
    private void addExporterInfo(Class<? extends Exporter> exporterClass) {
        ExporterInfo exporterInfo = getExporterInfoForClass(exporterClass);
        if (exporterInfo == null) {
            return;
        }

        if (exporterInfo.getExporterClass() != exporterClass) {
            sLogger.error("get mismatching exporter class in exporter info for " + exporterClass.getName());
            return;
        }

        fExporterInfos.put(exporterInfo.getFileExtension(), exporterInfo);
    }

    private ExporterInfo getExporterInfoForClass(Class<? extends Exporter> exporterClass) {
        ExporterInfo exporterInfo = null;
        try {
            Method method = exporterClass.getMethod("getExporterInfo");
            // getMethod also finds inherited and instance methods, so the static modifier is
            // checked before the method is invoked with a null receiver.
            if ((method.getModifiers() & Modifier.STATIC) == 0) {
                sLogger.error("getExporterInfo() for class " + exporterClass.getName() + " not static.");
                return null;
            }

            // A null return also fails the instanceof test and is logged as a wrong return type.
            Object object = method.invoke(null);
            if (object instanceof ExporterInfo) {
                exporterInfo = (ExporterInfo)object;
            } else {
                sLogger.error("getExporterInfo() for class " + exporterClass.getName() + " didn't return ExporterInfo.");
                return null;
            }
        } catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            sLogger.error("failed to get exporter info for class" + exporterClass.getName(), e);
            return null;
        }

        return exporterInfo;
    }
}
