/*
 * Derives a document's structure description from its stored properties. Every query first reads
 * the structure mode property and then switches to a mode-specific property: a model index in
 * standard mode, an act or sequence count, a template index, or a custom model id. Each lookup
 * reads the document afresh, so the answers follow property changes and no state is cached here.
 * Unknown or unmatched values resolve to a fallback (NONE, a default count, the no-structure text
 * or the generic station label) rather than to an error.
 */
package com.obrivik.model.structure;

import com.obrivik.i18n.I18n;
import com.obrivik.model.DocumentType;
import com.obrivik.model.PropertyIDs;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.ScriptElementFactory;
import com.obrivik.model.Station;

import java.util.UUID;

public class StructureInfoFromDocument implements StructureInfo
{
    private final ScriptDocument fDocument;

    /**
     * A null document is rejected at once, so every later getValue call can rely on a document
     * being present.
     */
    public StructureInfoFromDocument(ScriptDocument document)
    {
        if (document == null)
            throw new IllegalArgumentException();
        fDocument = document;
    }

    @Override
    public StepLabel getStepLabel()
    {
        // The stored value is an ordinal into StepLabel, so reordering the enum's constants
        // changes what existing documents mean.
        int index = fDocument.getValue(ScriptElementFactory.kStepLabelPropertyInfo);
        StepLabel[] labels = StepLabel.values();
        // Negative or too-large indexes, for example 7 with five constants, fall back to the
        // default label for the document's type.
        if (index >= 0 && index < labels.length)
            return labels[index];
        return ScriptDocument.getDefaultStepLabel(fDocument.getType());
    }

    @Override
    public StructureModelType getStructureModelType()
    {
        // Custom mode has no case here, so a custom structure reports NONE as its type even though
        // it has a name and a label.
        int structureModelMode = fDocument.getValue(ScriptElementFactory.kStructureModelModePropertyInfo);
        switch (structureModelMode)
        {
        case ScriptDocument.kStructureModeStandard:
            return getStandardStructureType();
        case ScriptDocument.kStructureModeActs:
            return getActsStructureType();
        case ScriptDocument.kStructureModeSequences:
            return getSequencesStructureType();
        case ScriptDocument.kStructureModeTemplateStages:
            return getStagesStructureType();
        case ScriptDocument.kStructureModeTemplateSteps:
            return getStepsStructureType();
        default:
            return StructureModelType.NONE;
        }
    }

    private StructureModelType getStandardStructureType()
    {
        // Translates the stored standard model index into a type; indexes without a matching case,
        // such as the steps or no-model values, give NONE.
        int value = fDocument.getValue(ScriptElementFactory.kStructureModelPropertyInfo);
        switch (value)
        {
        case ScriptDocument.kThreeActsModel:
            return StructureModelType.THREE_ACTS;
        case ScriptDocument.kFiveActsModel:
            return StructureModelType.FIVE_ACTS;
        case ScriptDocument.kEightSequencesModel:
            return StructureModelType.EIGHT_SEQUENCES;
        case ScriptDocument.kTwelveStationsModel:
            return StructureModelType.TWELVE_STAGES;
        case ScriptDocument.kTwoActsModel:
            return StructureModelType.TWO_ACTS;
        case ScriptDocument.kFourActsModel:
            return StructureModelType.FOUR_ACTS;
        case ScriptDocument.kSixSequencesModel:
            return StructureModelType.SIX_SEQUENCES;
        case ScriptDocument.kSevenSequencesModel:
            return StructureModelType.SEVEN_SEQUENCES;
        case ScriptDocument.kNineSequencesModel:
            return StructureModelType.NINE_SEQUENCES;
        case ScriptDocument.kTenSequencesModel:
            return StructureModelType.TEN_SEQUENCES;
        case ScriptDocument.kElevenSequencesModel:
            return StructureModelType.ELEVEN_SEQUENCES;

        default:
            return StructureModelType.NONE;
        }
    }

    private StructureModelType getActsStructureType()
    {
        // Counts 2 through 12 map one to one; anything else, such as 0 or 13, falls to a default
        // that depends on the document type.
        int actCount = fDocument.getValue(ScriptElementFactory.kStructureActsCountPropertyInfo);
        switch (actCount)
        {
        case 2:
            return StructureModelType.TWO_ACTS;
        case 3:
            return StructureModelType.THREE_ACTS;
        case 4:
            return StructureModelType.FOUR_ACTS;
        case 5:
            return StructureModelType.FIVE_ACTS;
        case 6:
            return StructureModelType.SIX_ACTS;
        case 7:
            return StructureModelType.SEVEN_ACTS;
        case 8:
            return StructureModelType.EIGHT_ACTS;
        case 9:
            return StructureModelType.NINE_ACTS;
        case 10:
            return StructureModelType.TEN_ACTS;
        case 11:
            return StructureModelType.ELEVEN_ACTS;
        case 12:
            return StructureModelType.TWELVE_ACTS;
        default:
            // Example: a movie with count 0 yields THREE_ACTS, while any other document type with
            // the same count yields FIVE_ACTS.
            if (fDocument.getType() == DocumentType.MOVIE)
                return StructureModelType.THREE_ACTS;
            return StructureModelType.FIVE_ACTS;
        }
    }

    private StructureModelType getSequencesStructureType()
    {
        // Unlike the acts case, the sequence fallback ignores the document type: any count outside
        // 2 to 12 gives EIGHT_SEQUENCES.
        int sequenceCount = fDocument.getValue(ScriptElementFactory.kStructureSequencesCountPropertyInfo);
        switch (sequenceCount)
        {
        case 2:
            return StructureModelType.TWO_SEQUENCES;
        case 3:
            return StructureModelType.THREE_SEQUENCES;
        case 4:
            return StructureModelType.FOUR_SEQUENCES;
        case 5:
            return StructureModelType.FIVE_SEQUENCES;
        case 6:
            return StructureModelType.SIX_SEQUENCES;
        case 7:
            return StructureModelType.SEVEN_SEQUENCES;
        case 8:
            return StructureModelType.EIGHT_SEQUENCES;
        case 9:
            return StructureModelType.NINE_SEQUENCES;
        case 10:
            return StructureModelType.TEN_SEQUENCES;
        case 11:
            return StructureModelType.ELEVEN_SEQUENCES;
        case 12:
            return StructureModelType.TWELVE_SEQUENCES;
        default:
            return StructureModelType.EIGHT_SEQUENCES;
        }
    }

    private StructureModelType getStagesStructureType()
    {
        // Only the two known template indexes map to a type; any other stored value gives NONE,
        // and the steps template below follows the same rule.
        int value = fDocument.getValue(ScriptElementFactory.kStructureTemplateStagesModelPropertyInfo);
        switch (value)
        {
        case StructureTemplateStages.TWELVE_STAGES:
            return StructureModelType.TWELVE_STAGES_CHRISTOPHER_VOGLER;
        case StructureTemplateStages.SEVENTEEN_STAGES:
            return StructureModelType.SEVENTEEN_STAGES_JOSEPH_CMAPBELL;
        default:
            return StructureModelType.NONE;
        }
    }

    private StructureModelType getStepsStructureType()
    {
        int value = fDocument.getValue(ScriptElementFactory.kStructureTemplateStepsModelPropertyInfo);
        switch (value)
        {
        case StructureTemplateSteps.SIXTEEN_STEPS_WK:
            return StructureModelType.SIXTEEN_STEPS_WOLFGANG_KIRCHNER;
        case StructureTemplateSteps.SIXTEEN_STEPS_KC:
            return StructureModelType.SIXTEEN_STEPS_KEITH_CUNNINGHAM;
        default:
            return StructureModelType.NONE;
        }
    }

    @Override
    public String getStructureModelName(I18n i18n)
    {
        // The mode decides which property supplies the name; acts and sequence modes have no
        // per-model property, so they show the localized option name of the mode itself rather
        // than a count.
        int structureModelMode = fDocument.getValue(ScriptElementFactory.kStructureModelModePropertyInfo);
        switch (structureModelMode)
        {
        case ScriptDocument.kStructureModeStandard:
            return getStandardStructureName(i18n);
        case ScriptDocument.kStructureModeActs:
        case ScriptDocument.kStructureModeSequences:
            return ScriptElementFactory.kStructureModelModePropertyInfo.getLocalizedOptionNameForValue(i18n, structureModelMode);
        case ScriptDocument.kStructureModeTemplateStages:
            return getStagesStructureName(i18n);
        case ScriptDocument.kStructureModeTemplateSteps:
            return getStepsStructureName(i18n);
        case ScriptDocument.kStructureModeCustom:
            return getCustomStructureName(i18n);
        default:
            // Any mode value not listed, including unset or out-of-range ones, shows the localized
            // no-structure message.
            return i18n.format(Messages.NO_STRUCTURE);
        }
    }

    /**
     * This and the two helpers after it each read one option property and return that property's
     * localized option name for the stored value, so they work whatever the current mode is.
     */
    public String getStandardStructureName(I18n i18n)
    {
        int value = fDocument.getValue(ScriptElementFactory.kStructureModelPropertyInfo);
        return ScriptElementFactory.kStructureModelPropertyInfo.getLocalizedOptionNameForValue(i18n, value);
    }

    public String getStagesStructureName(I18n i18n)
    {
        int value = fDocument.getValue(ScriptElementFactory.kStructureTemplateStagesModelPropertyInfo);
        return ScriptElementFactory.kStructureTemplateStagesModelPropertyInfo.getLocalizedOptionNameForValue(i18n, value);
    }

    public String getStepsStructureName(I18n i18n)
    {
        int value = fDocument.getValue(ScriptElementFactory.kStructureTemplateStepsModelPropertyInfo);
        return ScriptElementFactory.kStructureTemplateStepsModelPropertyInfo.getLocalizedOptionNameForValue(i18n, value);
    }

    public String getCustomStructureName(I18n i18n)
    {
        // property 378 holds the id of the selected custom structure model
        UUID id = fDocument.getValue(PropertyIDs.ACTIVE_CUSTOM_STRUCTURE_MODEL, (UUID)null);
        // The id is resolved among the document's structure models only; when no model matches, an
        // empty string is returned rather than a placeholder name.
        ScriptElement element = fDocument.getStructureModels().find(id);
        if (element == null)
            return "";
        return element.getName();
    }

    @Override
    public String getStructureElementLabel(I18n i18n)
    {
        // The passed i18n is used only for the fixed act, sequence, stage and step labels; the
        // standard branch formats with the document's own I18n instead.
        int structureModelMode = fDocument.getValue(ScriptElementFactory.kStructureModelModePropertyInfo);
        switch (structureModelMode)
        {
        case ScriptDocument.kStructureModeStandard:
            return getStandardStructureLabel();
        case ScriptDocument.kStructureModeCustom:
            // Custom mode passes optional as true, so a custom model without a name yields an
            // empty label rather than the generic station label.
            return getCustomStructureLabel(true);
        case ScriptDocument.kStructureModeActs:
            return i18n.format(Messages.STATION_LABEL_ACT);
        case ScriptDocument.kStructureModeSequences:
            return i18n.format(Messages.STATION_LABEL_SEQUENCE);
        case ScriptDocument.kStructureModeTemplateStages:
            return i18n.format(Messages.STATION_LABEL_STAGE);
        case ScriptDocument.kStructureModeTemplateSteps:
            return i18n.format(Messages.STATION_LABEL_STEP);
        default:
            // Unknown modes are treated like standard mode, so the label still follows the stored
            // standard model index.
            return getStandardStructureLabel();
        }
    }

    public String getStandardStructureLabel()
    {
        int value = fDocument.getValue(ScriptElementFactory.kStructureModelPropertyInfo);
        I18n i18n = fDocument.getI18n();
        // Acts models give the act label, sequence models the sequence label and the
        // twelve-stations model the stage label; every other value, the explicit steps and
        // no-model cases included, falls through to the generic station type label.
        switch (value)
        {
        case ScriptDocument.kThreeActsModel:
        case ScriptDocument.kFiveActsModel:
        case ScriptDocument.kTwoActsModel:
        case ScriptDocument.kFourActsModel:
            return i18n.format(Messages.STATION_LABEL_ACT);
        case ScriptDocument.kEightSequencesModel:
        case ScriptDocument.kSixSequencesModel:
        case ScriptDocument.kSevenSequencesModel:
        case ScriptDocument.kNineSequencesModel:
        case ScriptDocument.kTenSequencesModel:
        case ScriptDocument.kElevenSequencesModel:
            return i18n.format(Messages.STATION_LABEL_SEQUENCE);
        case ScriptDocument.kTwelveStationsModel:
            return i18n.format(Messages.STATION_LABEL_STAGE);
        case ScriptDocument.kStepsModel:
        case ScriptDocument.kNoModel:
        case 13:
        case 14:
        case 15:
        case 16:
        default:
            return Station.getTypeLabel(i18n);
        }
    }

    public String getCustomStructureLabel(boolean optional)
    {
        String label = null;
        // The document decides which property holds the custom model id; a null id means the
        // custom name is stored on the document itself.
        UUID id = fDocument.getValue(fDocument.getStructureModelOptionPropertyInfo());
        if (id == null)
        {
            label = fDocument.getValue(ScriptElementFactory.kStructureCustomNamePropertyInfo);
        }
        else
        {
            // With an id, the name comes from the referenced element; if that element cannot be
            // found the label stays null and is handled by the blank check below.
            ScriptElement element = fDocument.findElement(id);
            if (element != null)
                label = element.getValue(ScriptElementFactory.kStructureCustomNamePropertyInfo);
        }
        // Whitespace-only names count as missing; optional callers then get an empty string, all
        // others the generic station type label.
        if (label == null || label.trim().length() == 0)
        {
            if (optional)
                label = "";
            else
                label = Station.getTypeLabel(fDocument.getI18n());
        }
        return label;
    }
}
