/*
 * Stage template IDs; StructureTemplates registers and looks up summary templates by matching
 * TWELVE_STAGES.
 */
package com.obrivik.model.structure;

public class StructureTemplateStages {

    public static final int TWELVE_STAGES = 0;
    public static final int SEVENTEEN_STAGES = 1;

}
