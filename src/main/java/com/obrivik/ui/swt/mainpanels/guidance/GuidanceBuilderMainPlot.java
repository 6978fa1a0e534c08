/*
 * Base for builders of main-plot guidance: it fixes the bit flags that describe a main plot's
 * options and starts the guidance at the introduction part that a subclass creates.
 */
package com.obrivik.ui.swt.mainpanels.guidance;

import com.obrivik.model.ScriptDocument;

abstract class GuidanceBuilderMainPlot extends AbstractGuidanceBuilder {

	// bit flags describing the main plot guidance options
	protected final static int kTwoStations = 1 << 0;
	protected final static int kThreeStations = 1 << 1;
	protected final static int kFourStations = 1 << 2;
	protected final static int kFiveStations = 1 << 3;
	protected final static int kSixStations = 1 << 4;
	protected final static int kSevenStations = 1 << 5;
	protected final static int kEightStations = 1 << 6;
	protected final static int kNineStations = 1 << 7;
	protected final static int kTenStations = 1 << 8;
	protected final static int kElevenStations = 1 << 9;
	protected final static int kTwelveStations = 1 << 10;

	/**
	 * Structure-unit flags use bits 27 to 30, separate from the station-count bits 0 to 10 and the
	 * option bits in between, so one of each can be OR-ed into a single int.
	 */
	protected final static int kActs = 1 << 27;
	protected final static int kSequences = 1 << 28;
	protected final static int kStages = 1 << 29;
	protected final static int kSteps = 1 << 30;

	/**
	 * Options combine by OR. For example, kThreeStations | kFemale is 2 + 8192 = 8194, and a flag
	 * counts as set when ANDing it with the combined value gives a non-zero result.
	 */
	protected final static int kHero = 1 << 11;
	protected final static int kWantNeedMatch = 1 << 12;
	protected final static int kFemale = 1 << 13;
	protected final static int kHappy = 1 << 14;
	protected final static int kSatisfied = 1 << 16;
	protected final static int kDissatisfied = 1 << 17;
	protected final static int kUnhappy = 1 << 18;
	protected final static int kFollowsNeed = 1 << 19;
	protected final static int kLastTwist = 1 << 20;
	protected final static int kCapableToLearn = 1 << 21;
	protected final static int kPositiveEnding = 1 << 22;
	protected final static int kPlotPoint2Turn = 1 << 23;
	protected final static int kNoImpulse = 1 << 24;
	protected final static int kNoMidpoint = 1 << 25;
	protected final static int kNoClimax = 1 << 26;

	GuidanceBuilderMainPlot(final GuidancePanel guidancePanel,
			final ScriptDocument document) {
		super(guidancePanel, document);
	}

	/**
	 * Guidance always begins with the introduction, which is requested from the subclass on each
	 * call.
	 */
	public GuidancePart getFirstPart() {
		return createIntroduction();
	}

	protected abstract GuidancePart createIntroduction();

}
