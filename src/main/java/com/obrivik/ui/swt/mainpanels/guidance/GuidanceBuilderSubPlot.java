/*
 * Base for builders of sub-plot guidance: it stores whether the sub plot should be mentioned,
 * defines the sub-plot option flags and starts the guidance at the subclass's introduction.
 */
package com.obrivik.ui.swt.mainpanels.guidance;

import com.obrivik.model.ScriptDocument;

abstract class GuidanceBuilderSubPlot extends AbstractGuidanceBuilder {

	protected final boolean fMentionSubPlot;

	// bit flags describing the sub plot guidance options
	protected final static int kFemale = 1 << 0;
	/**
	 * These values differ from the main-plot flags of the same names; for example, kFemale is 1
	 * here but 1 << 13 there, so flags from one builder family must not be read by the other.
	 */
	protected final static int kHappy = 1 << 1;
	protected final static int kSatisfied = 1 << 2;
	protected final static int kDissatisfied = 1 << 3;
	protected final static int kUnhappy = 1 << 4;
	protected final static int kWantNeedMatch = 1 << 5;
	protected final static int kFollowsNeed = 1 << 6;
	protected final static int kLastTwist = 1 << 7;
	protected final static int kNoImpulse = 1 << 8;
	protected final static int kNoMidpoint = 1 << 9;
	protected final static int kNoClimax = 1 << 10;

	GuidanceBuilderSubPlot(final GuidancePanel guidancePanel,
			final ScriptDocument document, final boolean mentionSubPlot) {
		super(guidancePanel, document);
		fMentionSubPlot = mentionSubPlot;
	}

	public GuidancePart getFirstPart() {
		return createIntroduction();
	}

	protected abstract GuidancePart createIntroduction();

}
