package com.obrivik.model.structure;

/**
  * The default values for structure settings.
  *
  */
public class StructureDefaults
{
    /**
     * The default number of stages (12).
     */
    public static final int kStageCount = 12;

    /**
     * The default stage factor (1).
     */
    public static final int kStageFactor = 1;

    /**
     * The default station the inciting incident is assigned to (1).
     */
    public static final int kAffiliationIncident = 1;

    /**
     * The default station the first plot point is assigned to (3).
     */
    public static final int kAffiliationPlotPoint1 = 3;

    /**
     * The default station the first pinch point is assigned to (5).
     */
    public static final int kAffiliationPinchPoint1 = 5;

    /**
     * The default station the midpoint is assigned to (6).
     */
    public static final int kAffiliationMidPoint = 6;

    /**
     * The default station the second pinch point is assigned to (7).
     */
    public static final int kAffiliationPinchPoint2 = 7;

    /**
     * The default station the second plot point is assigned to (8).
     */
    public static final int kAffiliationPlotPoint2 = 8;

    /**
     * The default station the climax is assigned to (10).
     */
    public static final int kAffiliationClimax = 10;

    /**
     * The default station the last twist is assigned to (11).
     */
    public static final int kAffiliationLastTwist = 11;
}
