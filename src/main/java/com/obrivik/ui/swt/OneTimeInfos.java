/*
 * Keeps per-user flags and a few text values in the static sGlobalSettings, each under a fixed key
 * text, with a getter and setter per key plus generic ones for any key. Setters go through
 * putBoolean or put, which store the value and then tell every registered Listener the changed
 * key; markEndOfTestModeSpecialOffered writes directly and notifies no one. sGlobalSettings must
 * be assigned before any getter or setter runs, which isValid reports. resetAllDialogs returns a
 * subset of the flags to their defaults.
 */
package com.obrivik.ui.swt;

import com.obrivik.ui.swt.settings.Settings;
import com.obrivik.util.ListenerList;

import java.util.Date;

/** Class for storing information about what info texts have already been shown to the user.
 */
public class OneTimeInfos {

	/**
	 * Called after a value has been stored, with the key that changed.
	 */
	public static interface Listener {
		void settingChanged(String key);
	}

	/**
	 * Public and static; every getter and setter dereferences it, so each of them throws
	 * NullPointerException while it is null.
	 */
	public static Settings sGlobalSettings;

	/**
	 * Each key text is the name the value is stored under, so changing a text means values stored
	 * under the old text are no longer read and the getter falls back to its default.
	 */
	private static final String sAskedCrashlogPermissionKey = "asked auto-crashlog permission";

	private static final String sShowIntroVideoPageKey = "show intro-video page";
	private static final String sShowOfferBetaUpdatePageKey = "show beta-update page";

	private static final String sBetaUpdateAvailableKey = "beta-update available";

	private static final String sInformedTestModeStartedKey = "informed test mode started";
	private static final String sInformedTestModeExpiredKey = "informed test mode expired";
	private static final String sEndOfTestModeSpecialPendingKey = "end of test mode special pending";
	private static final String sEndOfTestModeSpecialOfferedKey = "end of test mode special offered";

	private static final String sAddFrameInfoShownKey = "add frame info shown";
	private static final String sExposeInfoShownKey = "expose info shown";
	private static final String sTreatmentInfoShownKey = "treatment info shown";
	private static final String sScriptInfoShownKey = "script info shown";
	/**
	 * Public so callers can pass it to setInfoShown and getInfoShown, which use the default false.
	 */
	public static final String sStoryOutlineInfoShownKey = "outline info shown";
	private static final String sPlotInfoShownKey = "plotline info shown";
	private static final String sPlotModeInfoShownKey = "plotline mode info shown";
	private static final String sArchiveModeInfoShownKey = "archive mode info shown";
	private static final String sTurningPointInfoShownKey = "turning point info shown";
	private static final String sAutoformattingInfoShownKey = "autoformatting info shown";
	private static final String sRemindAutoformatKey = "remind autoformatting";
	private static final String sImmovableFirstSturctureElementKey = "immovable first structure element shown";
	private static final String sLevelsInfoShownKey = "level info shown";
	private static final String sConfirmRemoveManualPlotAssignmentsKey = "confirm remove manuel plotline assigments";
	private static final String sSurveyNotificationShown = "survey notification shown";

	public static final String sAnnotationsHelpShown = "annotations info shown";

	public static final String sNewestPaidUpdate = "newest paid update";

	public static final String sShowChangeHoverWindow = "show change hover window";

	/**
	 * getInfoShown on this key would default to false, while getUseFormattingPopup defaults to
	 * true, so an unset value reads differently depending on the method.
	 */
	public static final String sUseFormattingPopup = "use formatting popup";
	public static final String sUseFormattingPopupScript = "use formatting popup script";

	public static final ListenerList<Listener> sListeners = new ListenerList<Listener>();

	public static void addListener(final Listener listener) {
		sListeners.addListener(listener);
	}

	public static void removeListener(final Listener listener) {
		sListeners.removeListener(listener);
	}

	private static void notifySettingChanged(final String key) {
		for (final Listener listener : sListeners) {
			listener.settingChanged(key);
		}
	}

	/**
	 * The value is stored before listeners run, so a listener reading the key sees the new value.
	 */
	private static void putBoolean(final String key, final boolean value) {
		sGlobalSettings.putBoolean(key, value);
		notifySettingChanged(key);
	}

	private static void put(final String key, final String value) {
		sGlobalSettings.put(key, value);
		notifySettingChanged(key);
	}

	/**
	 * True once sGlobalSettings has been assigned; callers can check it before using any other
	 * method.
	 */
	public static boolean isValid() {
		return sGlobalSettings != null;
	}

	public static void setAskedCrashlogPermission(final boolean value) {
		putBoolean(sAskedCrashlogPermissionKey, value);
	}

	/**
	 * Defaults to false, so an unset key reads as not yet asked.
	 */
	public static boolean getAskedCrashlogPermission() {
		return sGlobalSettings.getBoolean(sAskedCrashlogPermissionKey, false);
	}

	public static void setShowIntroVideoPage(final boolean value) {
		putBoolean(sShowIntroVideoPageKey, value);
	}

	/**
	 * Defaults to true, so the page counts as due until it is turned off.
	 */
	public static boolean getShowIntroVideoPage() {
		return sGlobalSettings.getBoolean(sShowIntroVideoPageKey, true);
	}

	/**
	 * Synchronized on the class, like the five other beta-update and paid-update methods; the
	 * remaining methods take no lock, so they are not excluded while these run.
	 */
	public synchronized static void setShowOfferBetaUpdatePage(final boolean value) {
		putBoolean(sShowOfferBetaUpdatePageKey, value);
	}

	public synchronized static boolean getShowOfferBetaUpdatePage() {
		return sGlobalSettings.getBoolean(sShowOfferBetaUpdatePageKey, true);
	}

	public synchronized static void setBetaUpdateAvailable(final boolean value) {
		putBoolean(sBetaUpdateAvailableKey, value);
	}

	public synchronized static boolean getBetaUpdateAvailable() {
		return sGlobalSettings.getBoolean(sBetaUpdateAvailableKey, false);
	}

	public synchronized static void setNewestPaidUpdate(final String value) {
		put(sNewestPaidUpdate, value);
	}

	/**
	 * Returns the empty string when nothing has been stored.
	 */
	public synchronized static String getNewestPaidUpdate() {
		return sGlobalSettings.get(sNewestPaidUpdate, "");
	}

	public static void setInformedTestModeStarted(final boolean value) {
		putBoolean(sInformedTestModeStartedKey, value);
	}

	public static boolean getInformedTestModeStarted() {
		return sGlobalSettings.getBoolean(sInformedTestModeStartedKey, false);
	}

	public static void setInformedTestModeExpired(final boolean value) {
		putBoolean(sInformedTestModeExpiredKey, value);
	}

	public static boolean getInformedTestModeExpired() {
		return sGlobalSettings.getBoolean(sInformedTestModeExpiredKey, false);
	}

	public static void setEndOfTestModeSpecialPending(final boolean value) {
		putBoolean(sEndOfTestModeSpecialPendingKey, value);
	}

	public static boolean getEndOfTestModeSpecialPending() {
		return sGlobalSettings.getBoolean(sEndOfTestModeSpecialPendingKey, false);
	}

	/**
	 * Unlike the other setters this neither goes through put nor notifies listeners.
	 */
	public static void markEndOfTestModeSpecialOffered(final Date date) {
		sGlobalSettings.putDate(sEndOfTestModeSpecialOfferedKey, date);
	}

	/**
	 * Returns whatever sGlobalSettings.getDate gives for the key, including when it was never
	 * written.
	 */
	public static Date getEndOfTestModeSpecialOffered() {
		return sGlobalSettings.getDate(sEndOfTestModeSpecialOfferedKey);
	}

	public static void setAddFrameInfoShown(final boolean value) {
		putBoolean(sAddFrameInfoShownKey, value);
	}

	public static boolean getAddFrameInfoShown() {
		return sGlobalSettings.getBoolean(sAddFrameInfoShownKey, false);
	}

	public static void setExposeInfoShown(final boolean value) {
		putBoolean(sExposeInfoShownKey, value);
	}

	public static boolean getExposeInfoShown() {
		return sGlobalSettings.getBoolean(sExposeInfoShownKey, false);
	}

	public static void setTreatmentInfoShown(final boolean value) {
		putBoolean(sTreatmentInfoShownKey, value);
	}

	public static boolean getTreatmentInfoShown() {
		return sGlobalSettings.getBoolean(sTreatmentInfoShownKey, false);
	}

	public static void setScriptInfoShown(final boolean value) {
		putBoolean(sScriptInfoShownKey, value);
	}

	public static boolean getScriptInfoShown() {
		return sGlobalSettings.getBoolean(sScriptInfoShownKey, false);
	}

	public static void setStoryOutlineInfoShown(final boolean value) {
		putBoolean(sStoryOutlineInfoShownKey, value);
	}

	public static boolean getStoryOutlineInfoShown() {
		return sGlobalSettings.getBoolean(sStoryOutlineInfoShownKey, false);
	}

	public static void setPlotInfoShown(final boolean value) {
		putBoolean(sPlotInfoShownKey, value);
	}

	public static boolean getPlotInfoShown() {
		return sGlobalSettings.getBoolean(sPlotInfoShownKey, false);
	}

	public static void setPlotModeInfoShown(final boolean value) {
		putBoolean(sPlotModeInfoShownKey, value);
	}

	public static boolean getPlotModeInfoShown() {
		return sGlobalSettings.getBoolean(sPlotModeInfoShownKey, false);
	}

	public static void setArchiveModeInfoShown(final boolean value) {
		putBoolean(sArchiveModeInfoShownKey, value);
	}

	public static boolean getArchiveModeInfoShown() {
		return sGlobalSettings.getBoolean(sArchiveModeInfoShownKey, false);
	}

	public static void setTurningPointInfoShown(final boolean value) {
		putBoolean(sTurningPointInfoShownKey, value);
	}

	public static boolean getTurningPointInfoShown() {
		return sGlobalSettings.getBoolean(sTurningPointInfoShownKey, false);
	}

	public static void setAutoformattingInfoShown(final boolean value) {
		putBoolean(sAutoformattingInfoShownKey, value);
	}

	public static boolean getAutoformattingInfoShown() {
		return sGlobalSettings.getBoolean(sAutoformattingInfoShownKey, false);
	}

	public static void setRemindAutoformat(final boolean value) {
		putBoolean(sRemindAutoformatKey, value);
	}

	/**
	 * Defaults to true, as do the confirmation, hover-window and formatting-popup flags below.
	 */
	public static boolean getRemindAutoformat() {
		return sGlobalSettings.getBoolean(sRemindAutoformatKey, true);
	}

	public static void setImmovableFirstStructureElementInfoShown(final boolean value) {
		putBoolean(sImmovableFirstSturctureElementKey, value);
	}

	public static boolean getImmovableFirstStructureElementInfoShown() {
		return sGlobalSettings.getBoolean(sImmovableFirstSturctureElementKey, false);
	}

	public static void setLevelsInfoShown(final boolean value) {
		putBoolean(sLevelsInfoShownKey, value);
	}

	public static boolean getLevelsInfoShown() {
		return sGlobalSettings.getBoolean(sLevelsInfoShownKey, false);
	}

	public static void setConfirmRemoveManualPlotAssignments(final boolean value) {
		putBoolean(sConfirmRemoveManualPlotAssignmentsKey, value);
	}

	public static boolean getConfirmRemoveManualPlotAssignments() {
		return sGlobalSettings.getBoolean(sConfirmRemoveManualPlotAssignmentsKey, true);
	}

	public static void setSurveyNotificationShown(final boolean value) {
		putBoolean(sSurveyNotificationShown, value);
	}

	public static boolean getSurveyNotificationShown() {
		return sGlobalSettings.getBoolean(sSurveyNotificationShown, false);
	}

	public static void setShowChangeHoverWindow(final boolean value) {
		putBoolean(sShowChangeHoverWindow, value);
	}

	public static boolean getShowChangeHoverWindow() {
		return sGlobalSettings.getBoolean(sShowChangeHoverWindow, true);
	}

	public static void setUseFormattingPopup(final boolean value) {
		putBoolean(sUseFormattingPopup, value);
	}

	public static boolean getUseFormattingPopup() {
		return sGlobalSettings.getBoolean(sUseFormattingPopup, true);
	}

	public static void setUseFormattingPopupScript(final boolean value) {
		putBoolean(sUseFormattingPopupScript, value);
	}

	public static boolean getUseFormattingPopupScript() {
		return sGlobalSettings.getBoolean(sUseFormattingPopupScript, true);
	}

	/**
	 * Generic form for keys without their own methods, such as sAnnotationsHelpShown; it notifies
	 * listeners like the named setters.
	 */
	public static void setInfoShown(final String key, final boolean value) {
		putBoolean(key, value);
	}

	/**
	 * Always defaults to false, whatever default the key's own getter uses.
	 */
	public static boolean getInfoShown(final String key) {
		return sGlobalSettings.getBoolean(key, false);
	}

	/**
	 * Makes twenty setter calls, so listeners are notified twenty times, once per key. The
	 * beta-update, paid-update, end-of-test-mode special, change-hover and formatting-popup values
	 * are left as they are.
	 */
	public static void resetAllDialogs() {
		setAskedCrashlogPermission(false);
		setShowIntroVideoPage(true);
		setInformedTestModeStarted(false);
		setInformedTestModeExpired(false);
		setAddFrameInfoShown(false);
		setExposeInfoShown(false);
		setTreatmentInfoShown(false);
		setScriptInfoShown(false);
		setStoryOutlineInfoShown(false);
		setPlotInfoShown(false);
		setPlotModeInfoShown(false);
		setArchiveModeInfoShown(false);
		setTurningPointInfoShown(false);
		setAutoformattingInfoShown(false);
		setRemindAutoformat(true);
		setImmovableFirstStructureElementInfoShown(false);
		setLevelsInfoShown(false);
		setConfirmRemoveManualPlotAssignments(true);
		setSurveyNotificationShown(false);
		setInfoShown(sAnnotationsHelpShown, false);
	}
}
