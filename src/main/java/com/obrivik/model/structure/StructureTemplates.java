package com.obrivik.model.structure;

import com.obrivik.model.PropertyIDs;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.property.IntegerProperty;
import com.obrivik.model.property.Property;
import com.obrivik.model.property.StringProperty;
import com.obrivik.model.property.StringPropertyInfo;
import com.obrivik.ui.swt.ObriVik;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A structure template defines custom additional properties for different structure models.
 */
public class StructureTemplates {

    /**
     * All known summary templates, filled on first access.
     */
    private static final HashSet<SummaryTemplate> sTemplates = new HashSet<SummaryTemplate>();

    /**
     * Adds the summary string properties defined by this class to the given element.
     * 
     * @param element the element to add the properties to
     */
    public static void addSummaryProperties(ScriptElement element) {
        // The element must already carry an IntegerProperty under ID 380. If none is there this
        // throws, and a property of another type fails on the cast.
        IntegerProperty indexProperty = (IntegerProperty) element.findProperty(PropertyIDs.STAGE_INDEX);
        if (indexProperty == null) {
            throw new RuntimeException("The given element needs to have a STAGE_INDEX IntegerProperty");
        }

        Set<SummaryTemplate> templates = StructureTemplates.getSummaryTemplates();
        // Adds one summary property per registered template. All of them are bound to the same
        // index property, so each follows later changes of that index.
        for (SummaryTemplate template : templates) {
            StringPropertyInfo summaryInfo = template.getSummaryInfo();
            Map<Integer, String> summaryMap = template.getSummaryMap();
            // getSummaryMap is read once here, so the language chosen at this moment stays with
            // the property.
            element.addProperty(new SummaryStringProperty(summaryInfo, summaryMap, indexProperty));
        }
    }

    /**
     * Returns a summary template for a given structure model id and a specific structure template
     * id.
     * 
     * @param structureID the structure model id
     * @param templateID the structure template id
     * @return the template or <code>null</code>
     */
    public static SummaryTemplate findSummaryTemplates(int structureID, int templateID) {
        // Linear scan that compares the structure model ID and the template ID only. The
        // template's own ID is ignored, so if several templates share both values, the first one
        // found wins.
        for (SummaryTemplate template : StructureTemplates.getSummaryTemplates()) {
            if (template.getStructureModeID() == structureID && template.getTemplateID() == templateID) {
                return template;
            }
        }

        return null;
    }

    /**
     * Returns a set with all existing summary templates.
     * 
     * @return set with all existing summary templates, will never be <code>null</code>
     */
    public static Set<SummaryTemplate> getSummaryTemplates() {
        // The set is filled only while it is empty, so the table below is built on the first call
        // and reused afterwards.
        if (sTemplates.isEmpty()) {
            SummaryTemplate[] templates = { new SummaryTemplate(0, ScriptDocument.kStructureModeTemplateStages, StructureTemplateStages.TWELVE_STAGES,
                    new DefaultSummary[] {
                            new DefaultSummary(0, "Ordinary World", "Gewohnte Welt"),
                            new DefaultSummary(1, "Call To Adventure", "Ruf des Abenteuers"),
                            new DefaultSummary(2, "Refusal Of The Call", "Weigerung"),
                            new DefaultSummary(3, "Meeting The Mentor", "Begegnung mit dem Mentor"),
                            new DefaultSummary(4, "Crossing The Threshold", "Überschreiten der ersten Schwelle"),
                            new DefaultSummary(5, "Tests, Allies, Enemies", "Verbündete, Feinde"),
                            new DefaultSummary(6, "Approach To The Inmost Cave", "Vordringen zur tiefsten Höhle"),
                            new DefaultSummary(7, "Ordeal", "Entscheidende Prüfung"),
                            new DefaultSummary(8, "Reward", "Belohnung"),
                            new DefaultSummary(9, "The Road Back", "Rückweg"),
                            new DefaultSummary(10, "Resurrection", "Auferstehung"),
                            new DefaultSummary(11, "Return With The Elixir", "Rückkehr mit dem Elixier") }) };

            // Duplicates are detected through equals and hashCode, which compare the three IDs
            // only. The inner loop finds the earlier clashing index for the message.
            for (int i = 0; i < templates.length; ++i) {
                SummaryTemplate template = templates[i];
                if (!sTemplates.add(template)) {
                    int j = 0;
                    while (j < i && !templates[j].equals(template)) {
                        ++j;
                    }
                    throw new RuntimeException("SummaryTemplate with duplicate IDs defined at array-index " + i
                            + ", first summary with same IDs is at index " + j);
                }
            }
        }

        // This is the backing set itself, not a copy.
        return sTemplates;
    }


    /**
     * The summary template class
     */
    public static class SummaryTemplate {

        /**
         * The template ID.
         */
        private final int fID;

        /**
         * The ID of the associated structure model.
         */
        private final int fStructureModeID;

        /**
         * The ID of the associated model template.
         */
        private final int fTemplateID;

        /**
         * The summary string info
         */
        private final StringPropertyInfo fSummaryPropertyInfo;

        /**
         * The default summary map for english ui users.
         */
        private final Map<Integer, String> fSummaryMapEn;

        /**
         * The default summary map for german ui users.
         */
        private final Map<Integer, String> fSummaryMapDe;


        /**
         * Constructor
         * 
         * @param id the template ID
         * @param structureModelID the ID of the associated structure model
         * @param templateID the ID of the associated model template
         * @param defaultSummarys the default summarys
         */
        SummaryTemplate(int id, int structureModelID, int templateID, DefaultSummary[] defaultSummarys) {
            // All three IDs must be zero or more, and at least one default summary is required.
            if (id < 0 || structureModelID < 0 || templateID < 0) {
                throw new IllegalArgumentException();
            }

            if (defaultSummarys == null || defaultSummarys.length == 0) {
                throw new IllegalArgumentException();
            }

            fID = id;
            fStructureModeID = structureModelID;
            fTemplateID = templateID;
            // The property info ID is 10000 plus the template ID; for example, template 0 gives
            // 10000. Templates with different IDs therefore get different property infos.
            fSummaryPropertyInfo = new StringPropertyInfo(10000 + fID);
            fSummaryMapEn = new HashMap<Integer, String>();
            fSummaryMapDe = new HashMap<Integer, String>();
            for (DefaultSummary singleDefaultSummary : defaultSummarys) {
                // A stage index may appear only once. The check runs before the put so the message
                // can show the text already stored.
                if (fSummaryMapEn.containsKey(singleDefaultSummary.stageIndex)) {
                    throw new IllegalArgumentException("The english summary map already contains an entry for stage index "
                            + singleDefaultSummary.stageIndex + ": " + fSummaryMapEn.get(singleDefaultSummary.stageIndex));
                }
                fSummaryMapEn.put(singleDefaultSummary.stageIndex, singleDefaultSummary.defaultSummaryEn);
                if (fSummaryMapDe.containsKey(singleDefaultSummary.stageIndex)) {
                    throw new IllegalArgumentException("The german summary map already contains an entry for stage index "
                            + singleDefaultSummary.stageIndex + ": " + fSummaryMapDe.get(singleDefaultSummary.stageIndex));
                }
                fSummaryMapDe.put(singleDefaultSummary.stageIndex, singleDefaultSummary.defaultSummaryDe);
            }
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || o.getClass() != getClass()) {
                return false;
            }

            // Templates are equal when all their IDs match
            SummaryTemplate other = (SummaryTemplate) o;
            // Summary texts take no part in equality, which matches hashCode.
            return fID == other.fID && fStructureModeID == other.fStructureModeID && fTemplateID == other.fTemplateID;
        }

        @Override
        public int hashCode() {
            // Example: the IDs 0, 4, 0 give 400. Different ID triples can collide once an ID
            // reaches 100; (100, 0, 0) and (0, 1, 0) both give 100, and equals still tells them
            // apart.
            return fID + 100 * fStructureModeID + 10000 * fTemplateID;
        }

        /**
         * Returns the summary string info
         * 
         * @return the summary string info, never <code>null</code>
         */
        public StringPropertyInfo getSummaryInfo() {
            return fSummaryPropertyInfo;
        }

        /**
         * Returns the summary map based on the current ui language
         * 
         * @return the summary map with depending on the current ui language, never <code>null</code>
         */
        public Map<Integer, String> getSummaryMap() {
            // Evaluated on every call, so the result follows the current UI language.
            if (ObriVik.runsInGerman()) {
                return fSummaryMapDe;
            } else {
                return fSummaryMapEn;
            }
        }

        /**
         * Returns the template ID
         * 
         * @return the template ID
         */
        public int getID() {
            return fID;
        }

        /**
         * Returns the ID of the associated structure model.
         * 
         * @return the ID of the associated structure model
         */
        public int getStructureModeID() {
            return fStructureModeID;
        }

        /**
         * Returns the ID of the associated model template.
         * 
         * @return the ID of the associated model template
         */
        public int getTemplateID() {
            return fTemplateID;
        }

    }

    /**
     * This class is a special StringProperty which will always return the default summary depending
     * on the value of a given integer property. But if the value has been changed in the UI, the
     * new value will be returned.
     */
    private static class SummaryStringProperty extends StringProperty {

        /**
         * Map to get the default summary from depending on the value of the integer property.
         */
        private final Map<Integer, String> fDefaultValueMap;

        /**
         * The integer property whose value is the key into the default value map.
         */
        private final IntegerProperty fMapKeyProperty;

        /**
         * Constructor
         * 
         * @param info the property info
         * @param defaultValueMap a map with the default values depending on the value of the
         *            given integer property
         * @param mapKeyProperty the property whose value selects the default value to be
         *            returned
         */
        public SummaryStringProperty(StringPropertyInfo info, Map<Integer, String> defaultValueMap,
                IntegerProperty mapKeyProperty) {
            super(info);
            if (defaultValueMap == null || mapKeyProperty == null) {
                throw new IllegalArgumentException();
            }

            fDefaultValueMap = defaultValueMap;
            fMapKeyProperty = mapKeyProperty;
        }

        @Override
        public Property setValueNoUndo(Object owner, String newValue) {
            // Storing the stage default itself records the info's standard default instead. The
            // property then keeps following the stage index rather than freezing that text.
            String defaultedValue = fDefaultValueMap.get(fMapKeyProperty.getValue());
            if (defaultedValue != null && defaultedValue.equals(newValue)) {
                // if new value equals default value, set the standard default from the info
                newValue = ((StringPropertyInfo) fInfo).getDefaultValue();
            }
            return super.setValueNoUndo(owner, newValue);
        }

        @Override
        public String getValue() {
            String value = super.getValue();
            String standardDefaultValue = ((StringPropertyInfo) fInfo).getDefaultValue();

            // Any stored value other than the info's default counts as a user edit and wins. The
            // info default must not be null, because it is dereferenced here.
            if (!standardDefaultValue.equals(value)) {
                return value;
            }

            String defaultValue = fDefaultValueMap.get(fMapKeyProperty.getValue());
            // A stage index with no entry falls back to the info default; for example, 12 has no
            // entry in the twelve-stage table, which covers 0 to 11.
            if (defaultValue == null) {
                return standardDefaultValue;
            }
            return defaultValue;
        }

        @Override
        public Property clone() {
            // The info, the map, the index property and the stored value are passed on, so the
            // clone reads the same index property as the original and keeps any user edit.
            SummaryStringProperty clone = new SummaryStringProperty((StringPropertyInfo) fInfo, fDefaultValueMap,
                    fMapKeyProperty);
            clone.setValueNoUndo(null, super.getValue());
            return clone;
        }

    }

    /**
     * Helper class to define the default summary for a certain stage index
     */
    private static class DefaultSummary {

        /**
         * The summary's stage index.
         */
        public final int stageIndex;

        /**
         * The default summary for english ui users.
         */
        public final String defaultSummaryEn;

        /**
         * The default summary for german ui users.
         */
        public final String defaultSummaryDe;


        /**
         * Constructor
         * 
         * @param stageIndex the stage index, must be >= 0
         * @param defaultSummaryEn the default summary for english ui users, must not be
         *            <code>null</code>
         * @param defaultSummaryDe the default summary for german ui users, must not be
         *            <code>null</code>
         */
        public DefaultSummary(int stageIndex, String defaultSummaryEn, String defaultSummaryDe) {
            // The stage index must be zero or more and both texts must be non-null, because
            // SummaryTemplate uses the index as a map key.
            if (stageIndex < 0 || defaultSummaryDe == null || defaultSummaryEn == null) {
                throw new IllegalArgumentException();
            }

            this.stageIndex = stageIndex;
            this.defaultSummaryEn = defaultSummaryEn;
            this.defaultSummaryDe = defaultSummaryDe;
        }
    }

}
