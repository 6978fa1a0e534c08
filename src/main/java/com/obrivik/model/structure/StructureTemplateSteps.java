/*
 * Two distinct integer template IDs, 0 and 1, for step templates.
 */
package com.obrivik.model.structure;

public class StructureTemplateSteps {

    public static final int SIXTEEN_STEPS_WK = 0;
    public static final int SIXTEEN_STEPS_KC = 1;

}
