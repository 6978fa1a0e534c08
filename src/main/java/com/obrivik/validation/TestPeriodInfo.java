package com.obrivik.validation;

/**
 * Each product might have some test days in order to allow it to be tested
 * before being bought.
 */
public class TestPeriodInfo {
	/**
	 * Prefix for the ".ps" and ".du" settings keys. Two periods with the same prefix would share
	 * start time and used days.
	 */
	public final String preferenceKey;
	/**
	 * Days with edits allowed in this period.
	 */
	public final int numerOfDays;
	/** Duration of the entire test period in days. This should always be longer
	 * than #numerOfDays */
	public final int maxDuration;
	/** Description of the test period, e.g. "Advanced Project Tools" */
	public final String description;
	
	/**
	 * The started texts apply while this period has days left; the ended ones apply once none do.
	 */
	public final String testModeStartedHeading;
	public final String testModeStartedInfo;
	public final String testModeEndedHeading;
	public final String testModeEndedInfo;
	
	public TestPeriodInfo(String preferenceKey, int numerOfDays, int maxDuration,
			String description, String testModeStartedHeading,
			String testModeStartedInfo, String testModeEndedHeading,
			String testModeEndedInfo) {
		this.preferenceKey = preferenceKey;
		this.numerOfDays = numerOfDays;
		this.maxDuration = maxDuration;
		this.description = description;
		this.testModeStartedHeading = testModeStartedHeading;
		this.testModeStartedInfo = testModeStartedInfo;
		this.testModeEndedHeading = testModeEndedHeading;
		this.testModeEndedInfo = testModeEndedInfo;
	}
}
