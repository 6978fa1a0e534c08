package com.obrivik.model.structure;

import com.obrivik.i18n.I18n;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.tree.filter.TreeFilterOpen;
import com.obrivik.model.tree.filter.TreeFilterStructure;

import org.apache.log4j.Logger;

/**
 * Builds a StructureModel for each StructureModelType. Every path ends in a new model, so the
 * result is never null; types without their own builder get an open model.
 */
public class StructureModelFactory {

    private static final int DEFAULT_STEP = 1;

    /**
     * Station tables have one entry per unit: they start at 0, rise strictly and never exceed 11,
     * so the twelve-unit table lists every index from 0 to 11. Final only fixes the array
     * reference, so writing an element changes every model built afterwards.
     */
    public static final int[] kStationMappingTwoUnits = { 0, 8 };
    public static final int[] kStationMappingThreeUnits = { 0, 4, 9 };
    public static final int[] kStationMappingFourUnits = { 0, 4, 7, 9 };
    public static final int[] kStationMappingFiveUnits = { 0, 2, 6, 8, 10 };
    public static final int[] kStationMappingSixUnits = { 0, 2, 4, 7, 9, 11 };
    public static final int[] kStationMappingSevenUnits = { 0, 2, 4, 6, 7, 9, 11 };
    public static final int[] kStationMappingEightUnits = { 0, 2, 4, 6, 7, 8, 9, 11 };
    public static final int[] kStationMappingNineUnits = { 0, 2, 3, 4, 6, 7, 8, 9, 11 };
    public static final int[] kStationMappingTenUnits = { 0, 2, 3, 4, 5, 6, 7, 8, 9, 11 };
    public static final int[] kStationMappingElevenUnits = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 11 };
    public static final int[] kStationMappingTwelveUnits = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11 };

    /**
     * Each summary table runs parallel to the station table with the same unit count, and every
     * pair has equal length. The values go to TreeFilterStructure unchanged.
     */
    public static final int[] kSummaryMappingTwoUnits = { 287, 287 };
    public static final int[] kSummaryMappingThreeUnits = { 13, 13, 13 };
    public static final int[] kSummaryMappingFourUnits = { 13, 13, 13, 13 };
    public static final int[] kSummaryMappingFiveUnits = { 14, 279, 279, 279, 279 };
    public static final int[] kSummaryMappingSixUnits = { 14, 14, 13, 13, 14, 9 };
    public static final int[] kSummaryMappingSevenUnits = { 14, 14, 15, 9, 13, 14, 9 };
    public static final int[] kSummaryMappingEightUnits = { 14, 14, 15, 9, 9, 9, 14, 9 };
    public static final int[] kSummaryMappingNineUnits = { 14, 9, 9, 15, 9, 9, 9, 14, 9 };
    public static final int[] kSummaryMappingTenUnits = { 14, 9, 9, 9, 9, 9, 9, 9, 14, 9 };
    public static final int[] kSummaryMappingElevenUnits = { 9, 9, 9, 9, 9, 9, 9, 9, 9, 14, 9 };
    public static final int[] kSummaryMappingTwelveUnits = { 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9 };

    /**
     * Creates a structure model from the given parameters.
     * 
     * @param type The type of model to be created, never {@code null}.
     * @return The new model.
     */
    public static StructureModel createModel(StructureModelType type, ScriptDocument document) {
        // Checked up front so that a null type fails with a message instead of failing inside the
        // switch.
        if (type == null) {
            throw new NullPointerException("type unspecified");
        }

        // Act and sequence types share the same builders and tables; only the message key for the
        // unit label differs. TWELVE_STAGES reuses the twelve-unit tables with the stage label.
        switch (type) {
        case TWO_ACTS:
            return createTwoUnitsModel(document, com.obrivik.ui.swt.Messages.OUTLINE_ACT);
        case THREE_ACTS:
            return createThreeUnitsModel(document, com.obrivik.ui.swt.Messages.OUTLINE_ACT);
        case FOUR_ACTS:
            return createFourUnitsModel(document, com.obrivik.ui.swt.Messages.OUTLINE_ACT);
        case FIVE_ACTS:
            return createFiveUnitsModel(document, com.obrivik.ui.swt.Messages.OUTLINE_ACT);
        case SIX_ACTS:
            return createSixUnitsModel(document, com.obrivik.ui.swt.Messages.OUTLINE_ACT);
        case SEVEN_ACTS:
            return createSevenUnitsModel(document, com.obrivik.ui.swt.Messages.OUTLINE_ACT);
        case EIGHT_ACTS:
            return createEightUnitsModel(document, com.obrivik.ui.swt.Messages.OUTLINE_ACT);
        case NINE_ACTS:
            return createNineUnitsModel(document, com.obrivik.ui.swt.Messages.OUTLINE_ACT);
        case TEN_ACTS:
            return createTenUnitsModel(document, com.obrivik.ui.swt.Messages.OUTLINE_ACT);
        case ELEVEN_ACTS:
            return createElevenUnitsModel(document, com.obrivik.ui.swt.Messages.OUTLINE_ACT);
        case TWELVE_ACTS:
            return createTwelveUnitsModel(document, com.obrivik.ui.swt.Messages.OUTLINE_ACT);
        case TWO_SEQUENCES:
            return createTwoUnitsModel(document, com.obrivik.ui.swt.Messages.OUTLINE_SEQUENCE);
        case THREE_SEQUENCES:
            return createThreeUnitsModel(document, com.obrivik.ui.swt.Messages.OUTLINE_SEQUENCE);
        case FOUR_SEQUENCES:
            return createFourUnitsModel(document, com.obrivik.ui.swt.Messages.OUTLINE_SEQUENCE);
        case FIVE_SEQUENCES:
            return createFiveUnitsModel(document, com.obrivik.ui.swt.Messages.OUTLINE_SEQUENCE);
        case SIX_SEQUENCES:
            return createSixUnitsModel(document, com.obrivik.ui.swt.Messages.OUTLINE_SEQUENCE);
        case SEVEN_SEQUENCES:
            return createSevenUnitsModel(document, com.obrivik.ui.swt.Messages.OUTLINE_SEQUENCE);
        case EIGHT_SEQUENCES:
            return createEightUnitsModel(document, com.obrivik.ui.swt.Messages.OUTLINE_SEQUENCE);
        case NINE_SEQUENCES:
            return createNineUnitsModel(document, com.obrivik.ui.swt.Messages.OUTLINE_SEQUENCE);
        case TEN_SEQUENCES:
            return createTenUnitsModel(document, com.obrivik.ui.swt.Messages.OUTLINE_SEQUENCE);
        case ELEVEN_SEQUENCES:
            return createElevenUnitsModel(document, com.obrivik.ui.swt.Messages.OUTLINE_SEQUENCE);
        case TWELVE_SEQUENCES:
            return createTwelveUnitsModel(document, com.obrivik.ui.swt.Messages.OUTLINE_SEQUENCE);
        case TWELVE_STAGES:
            return createTwelveUnitsModel(document, com.obrivik.ui.swt.Messages.OUTLINE_STAGE);
        case TWELVE_STAGES_CHRISTOPHER_VOGLER:
            return createTwelveStagesChristopherVogler(document);
        case NONE:
            return StructureModelFactory.createOpenModel(document);
        default:
            // Types without a case, such as SEVENTEEN_STAGES_JOSEPH_CMAPBELL and the SIXTEEN_STEPS
            // types, are only traced here and then fall through to the open model below.
            Logger.getLogger(StructureModelFactory.class).trace("Unsupported StructureType '" + type + "'");
        }
        // Reached only through the default branch, since every case above returns.
        return createOpenModel(document);
    }

    /**
     * Creates the two units structure
     * 
     * @param document the document the new model is created for
     * @return the newly created model
     */
    public static StructureModel createTwoUnitsModel(ScriptDocument document, String unit) {
        // The document must not be null, because its I18n formats the unit key into the label for
        // each unit. The builders below follow the same pattern.
        I18n i18n = document.getI18n();
        TreeFilterStructure filter = new TreeFilterStructure(document, i18n.format(unit), kStationMappingTwoUnits, kSummaryMappingTwoUnits);
        return new StructureModel(document, filter);
    }

    /**
     * Creates the three units structure
     * 
     * @param document the document the new model is created for
     * @return the newly created model
     */
    public static StructureModel createThreeUnitsModel(ScriptDocument document, String unit) {
        I18n i18n = document.getI18n();
        TreeFilterStructure filter = new TreeFilterStructure(document, i18n.format(unit), kStationMappingThreeUnits, kSummaryMappingThreeUnits);
        return new StructureModel(document, filter);
    }

    /**
     * Creates the four units structure
     * 
     * @param document the document the new model is created for
     * @return the newly created model
     */
    public static StructureModel createFourUnitsModel(ScriptDocument document, String unit) {
        I18n i18n = document.getI18n();
        TreeFilterStructure filter = new TreeFilterStructure(document, i18n.format(unit), kStationMappingFourUnits, kSummaryMappingFourUnits);
        return new StructureModel(document, filter);
    }

    /**
     * Creates the five units structure
     * 
     * @param document the document the new model is created for
     * @return the newly created model
     */
    public static StructureModel createFiveUnitsModel(ScriptDocument document, String unit) {
        I18n i18n = document.getI18n();
        TreeFilterStructure filter = new TreeFilterStructure(document, i18n.format(unit), kStationMappingFiveUnits, kSummaryMappingFiveUnits);
        return new StructureModel(document, filter);
    }

    /**
     * Creates the six units structure
     * 
     * @param document the document the new model is created for
     * @return the newly created model
     */
    public static StructureModel createSixUnitsModel(ScriptDocument document, String unit) {
        I18n i18n = document.getI18n();
        TreeFilterStructure filter = new TreeFilterStructure(document, i18n.format(unit), kStationMappingSixUnits, kSummaryMappingSixUnits);
        return new StructureModel(document, filter);
    }

    /**
     * Creates the seven units structure
     * 
     * @param document the document the new model is created for
     * @return the newly created model
     */
    public static StructureModel createSevenUnitsModel(ScriptDocument document, String unit) {
        I18n i18n = document.getI18n();
        TreeFilterStructure filter = new TreeFilterStructure(document, i18n.format(unit), kStationMappingSevenUnits, kSummaryMappingSevenUnits);
        return new StructureModel(document, filter);
    }

    /**
     * Creates the eight units structure
     * 
     * @param document the document the new model is created for
     * @return the newly created model
     */
    public static StructureModel createEightUnitsModel(ScriptDocument document, String unit) {
        I18n i18n = document.getI18n();
        TreeFilterStructure filter = new TreeFilterStructure(document, i18n.format(unit), kStationMappingEightUnits, kSummaryMappingEightUnits);
        return new StructureModel(document, filter);
    }

    /**
     * Creates the nine units structure
     * 
     * @param document the document the new model is created for
     * @return the newly created model
     */
    public static StructureModel createNineUnitsModel(ScriptDocument document, String unit) {
        I18n i18n = document.getI18n();
        TreeFilterStructure filter = new TreeFilterStructure(document, i18n.format(unit), kStationMappingNineUnits, kSummaryMappingNineUnits);
        return new StructureModel(document, filter);
    }

    /**
     * Creates the ten units structure
     * 
     * @param document the document the new model is created for
     * @return the newly created model
     */
    public static StructureModel createTenUnitsModel(ScriptDocument document, String unit) {
        I18n i18n = document.getI18n();
        TreeFilterStructure filter = new TreeFilterStructure(document, i18n.format(unit), kStationMappingTenUnits, kSummaryMappingTenUnits);
        return new StructureModel(document, filter);
    }

    /**
     * Creates the eleven units structure
     * 
     * @param document the document the new model is created for
     * @return the newly created model
     */
    public static StructureModel createElevenUnitsModel(ScriptDocument document, String unit) {
        I18n i18n = document.getI18n();
        TreeFilterStructure filter = new TreeFilterStructure(document, i18n.format(unit), kStationMappingElevenUnits, kSummaryMappingElevenUnits);
        return new StructureModel(document, filter);
    }

    /**
     * Creates the twelve units structure
     * 
     * @param document the document the new model is created for
     * @return the newly created model
     */
    public static StructureModel createTwelveUnitsModel(ScriptDocument document, String unit) {
        I18n i18n = document.getI18n();
        TreeFilterStructure filter = new TreeFilterStructure(document, i18n.format(unit), kStationMappingTwelveUnits, kSummaryMappingTwelveUnits);
        return new StructureModel(document, filter);
    }

    /**
     * Creates the "twelve stages" model but with Christopher Voglers stage ids
     * 
     * @param document the document to create the model for
     * @return the newly created model
     */
    public static StructureModel createTwelveStagesChristopherVogler(ScriptDocument document) {
        // Looks up the template registered under structure model ID 4 and template ID 0. If none
        // matches, the result falls back to an open model instead of failing.
        StructureTemplates.SummaryTemplate template = StructureTemplates.findSummaryTemplates(ScriptDocument.kStructureModeTemplateStages, StructureTemplateStages.TWELVE_STAGES);
        if (template == null) {
            return createOpenModel(document);
        }

        I18n i18n = document.getI18n();
        // The same summary ID fills all twelve slots, one for each entry of
        // kStationMappingTwelveUnits.
        int summaryID = template.getSummaryInfo().getID();
        TreeFilterStructure filter = new TreeFilterStructure(document,
                i18n.format(com.obrivik.ui.swt.Messages.OUTLINE_STAGE), kStationMappingTwelveUnits,
                new int[] { summaryID, summaryID, summaryID, summaryID, summaryID, summaryID, summaryID, summaryID,
                        summaryID, summaryID, summaryID, summaryID });
        return new StructureModel(document, filter);
    }

    /**
     * Uses the filter's document-only constructor, so no station or summary tables are supplied.
     */
    public static StructureModel createCustomModel(ScriptDocument document) {
        return new StructureModel(document, new TreeFilterStructure(document));
    }

    /**
     * Used for NONE, for unsupported types and when the template is missing. The open filter takes
     * neither the document nor any tables.
     */
    public static StructureModel createOpenModel(ScriptDocument document) {
        return new StructureModel(document, new TreeFilterOpen());
    }
}
