/*
 * Decides whether the end-of-trial special offer is due, counts its remaining days and picks a
 * coupon code for it. The offer window is ten days from the first time the days are counted, and
 * that start is stored through OneTimeInfos. Coupons come from a newline-separated list downloaded
 * from a URL, which a system property can override. The chosen coupon is kept in the global
 * settings, so later calls return the same code while it stays valid.
 */
package com.obrivik.ui.swt.dialogs;

import com.obrivik.ui.swt.ObriVik;
import com.obrivik.ui.swt.OneTimeInfos;
import com.obrivik.ui.swt.settings.Settings;
import com.obrivik.util.NetworkUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Utility class that enables the retrieval of coupons.
 */
public class CouponUtils {

	/**
	 * Checks whether the special offers should be presented to the user.
	 * @param forcedByUser <em>true</em> to never show the special offer,
	 * 		<em>false</em> otherwise.
	 * @return <em>true</em> if a special offer should be shown, <em>false</em>
	 * 		otherwise.
	 */
	public static boolean showEndOfTrialSpecialOffer(
			 final boolean forcedByUser) {
		try {
			// The days are counted only when the user did not force it off and the offer is still
			// pending. Counting the days can record the offer's start, and any throwable yields
			// false.
			boolean showSpecial = (!forcedByUser) && OneTimeInfos.getEndOfTestModeSpecialPending();
			if (showSpecial) {
				int daysLeft = endOfTrialSpecialOfferDaysLeft();
				showSpecial = daysLeft > 0;
			}
			return showSpecial;
		} catch (final Throwable th) {
			Logger.getLogger(CouponUtils.class).error("Error figuring out " //$NON-NLS-1$
					+ "whether to offer 10% special", th); //$NON-NLS-1$
			return false;
		}
	}
	
	/**
	 * Determines the number of days left of the special offer.
	 * @return the number of days left of the special offer.
	 */
	public static int endOfTrialSpecialOfferDaysLeft() {
		try {
			Date now = Calendar.getInstance().getTime();
			// The first call stores the current time as the offer's start, so the ten-day window
			// begins when the days are first counted.
			Date beginIfNotSet = OneTimeInfos.getEndOfTestModeSpecialOffered();
			if (null == beginIfNotSet) {
				beginIfNotSet = now;
				OneTimeInfos.markEndOfTestModeSpecialOffered(beginIfNotSet);
			}
			
			final long MS_PER_DAY = 24 * 60 * 60 * 1000;
			// The remaining time is ten days minus the elapsed time, rounded up to whole days. For
			// example, 2.5 days elapsed leaves 7.5, which is returned as 8. At or after ten days
			// the result is 0.
			long msRemaining = (10 * MS_PER_DAY)
				- (now.getTime() - beginIfNotSet.getTime()); 
			if (msRemaining <= 0) {
				return 0;
			} else {
				double daysRemaining = (double)msRemaining / (double)MS_PER_DAY;
				Logger.getLogger(CouponUtils.class).info("Days remaining of 10% " //$NON-NLS-1$
						+ "special offer: " + daysRemaining); //$NON-NLS-1$
				return (int)Math.ceil(daysRemaining);
			}
		} catch (final Throwable th) {
			Logger.getLogger(CouponUtils.class).error("Error figuring out " //$NON-NLS-1$
					+ "how many days left to offer 10% special", th); //$NON-NLS-1$
			return 0;
		}
	}
	
	/**
	 * Fetches a coupon.
	 * @return a coupon.
	 */
	public static String fetchCoupon() {
		Settings globalSettings = ObriVik.getGlobalSettings();
		String presetCoupon =
			globalSettings.get("end-of-trial-special-coupon", null); //$NON-NLS-1$
		
		List<String> availableCoupons = loadCouponList();
		
		// A non-blank stored coupon is kept when the list could not be loaded, or came back empty
		// and so is null, or still contains it. Otherwise a random coupon from the list is chosen
		// and stored; a null pick leaves the setting unchanged.
		if ((presetCoupon != null) && (presetCoupon.trim().length() > 0)
				&& ((availableCoupons == null)
						|| availableCoupons.contains(presetCoupon))) {
			return presetCoupon;
		} else {
			String result = selectCoupon(availableCoupons);
			if (result != null) {
				globalSettings.put(
						"end-of-trial-special-coupon", result); //$NON-NLS-1$
			}
			return result;
		}
	}

	private static List<String> loadCouponList() {
		String couponListURL = System.getProperty("obrivik.coupons.url", //$NON-NLS-1$
			"http://coupons.example/download/end-of-trial-special-txt/"); //$NON-NLS-1$
		try {
			String list =
				NetworkUtils.getFileContentFromServer(couponListURL);
			return splitCouponString(list);
		} catch (Exception e) {
			Logger.getLogger(CouponUtils.class).info(
					"Special offer coupon listing URL could not be loaded", e); //$NON-NLS-1$
			return null;
		}
	}
	
	private static List<String> splitCouponString(final String couponStringList) {
		// Only text that ends in a newline is taken. Blank lines are skipped, and any text after
		// the last newline is ignored. For example, "A\n\nB" gives [A].
		if ((couponStringList == null) || (couponStringList.length() == 0)) {
			return null;
		}
		
		List<String> result = new ArrayList<String>();
		int begin = 0;
		while (begin < couponStringList.length()) {
			int end = couponStringList.indexOf("\n", begin); //$NON-NLS-1$
			if (end < begin) {
				break;
			} else if (end > begin) {
				String coupon = couponStringList.substring(begin, end);
				if (coupon.trim().length() > 0) {
					result.add(coupon);
				}
			}
			
			begin = end + 1;
		}
		
		return result;
	}
	
	private static String selectCoupon(final List<String> couponList) {
		if (null == couponList) {
			return null;
		}
		
		int count = couponList.size();
		if (count == 0) {
			return null;
		}
		
		// Math.random lies in [0, 1), so the index falls in [0, count). For example, with 3
		// coupons, 0.7 gives 2.1, which floors to index 2.
		int index = (int)Math.floor(Math.random() * count);
		if ((index >= 0) && (index < count)) {
			return couponList.get(index);
		} else {
			return null;
		}
	}
}
