package com.obrivik.exporters;

/**
 * This is the part of the script that should be exported.
 */
public enum ExportLevel {
    /**
     * Exporters offer only a subset of these. The subset for text exporters is registered in
     * AbstractTextExporter.addSupportedExportLevels.
     */
    EXPOSE, TREATMENT, SCRIPT,
    OUTLINES_STEPS, OUTLINES_SCENES, OUTLINES_STEPS_AND_SCENES, IDEAS,
    CHARACTERS_NAMES, CHARACTERS_DESCRIPTIONS, CHARACTERS_ALL_PROPERTIES,
    LOCATIONS_NAMES, LOCATIONS_DESCRIPTIONS, LOCATIONS_ALL_PROPERTIES,
    PLOTS_NAMES, PLOTS_DESCRIPTIONS, PLOTS_ALL_PROPERTIES,
    ANNOTATIONS_STEPS, ANNOTATIONS_SCENES, ANNOTATIONS_FRAMES, ANNOTATIONS_AUTO,
    ANNOTATIONS_AND_EXPOSE, ANNOTATIONS_AND_TREATMENT, ANNOTATIONS_AND_SCRIPT
}
