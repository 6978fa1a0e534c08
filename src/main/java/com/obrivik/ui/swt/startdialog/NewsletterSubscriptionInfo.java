package com.obrivik.ui.swt.startdialog;

import com.obrivik.ui.swt.settings.Settings;

import java.util.Calendar;
import java.util.Date;

/**
 * Persists the newsletter offer state in Settings under the fixed keys below, so the state
 * survives across instances.
 */
public class NewsletterSubscriptionInfo
{
	private final Settings fSettings;
	private final Date fInitDate;

	// settings tokens
	private static final String sNewsletterFirstSuppressedDate = "newsletter first suppressed date";
	private static final String sNewsletterSuppressedSubscription = "newsletter suppressed subscription";
	private static final String sNewsletterSubscribed = "newsletter subscribed";
	private static final String sNewsletterAlreadySubscribed = "newsletter already subscribed";
	private static final String sNewsletterSubscriptionOfferedOnce = "newsletter subscription offered once";

	/**
	 * Create new object and initialize it from the settings. If no first date is stored yet, the current date is
	 * remembered in the settings.
	 * @param settings - used for reading state from and saving state into.
	 */
	public NewsletterSubscriptionInfo(Settings settings)
	{
		// if there is no date for a first suppressed, add one
		fSettings = settings;
		// The first construction stores the current time. Later instances reuse the stored time,
		// so the two-day wait counts from the first run.
		Date initDate = fSettings.getDate(sNewsletterFirstSuppressedDate);
		if (initDate == null)
		{
			initDate = Calendar.getInstance().getTime();
			fSettings.putDate(sNewsletterFirstSuppressedDate, initDate);
		}
		fInitDate = initDate;
	}

	/**
	 * Check if we should start offering the newsletter subscription to the user. If yes, then use one of the record*() methods
	 * to remember that we did something about it (notified about the possibility, or counted that notification was suppressed)
	 * @return yes if we should go through the reminders for the newsletter subscription. No otherwise.
	 */
	public boolean shouldOfferNewsletterSubscriptionFirstTime()
	{
		// After one offer, or once the user is marked as subscribed, this always returns false.
		// Otherwise it requires two days, which is 172,800,000 ms and fits in an int, plus at
		// least three recorded suppressions.
		if (fSettings.getBoolean(sNewsletterSubscriptionOfferedOnce, false) ||
				getAlreadySubscribed())
			return false;
		// wait at least two days after the first remembered date
		if (Calendar.getInstance().getTime().getTime() - fInitDate.getTime() < 2 * 24 * 60 * 60 * 1000)
			return false;

		// has at least 3 times been suppressed
		return fSettings.getInt(sNewsletterSuppressedSubscription, 0) >= 3;
	}

	/**
	 * Records that a subscription offer was suppressed.
	 */
	public void recordNewsletterSubscriptionOfferSuppressed()
	{
		// The count is only ever incremented and never reset here.
		int alreadySuppressed = fSettings.getInt(sNewsletterSuppressedSubscription, 0);
		fSettings.putInt(sNewsletterSuppressedSubscription, alreadySuppressed + 1);
	}

	/**
	 * Records that the user has been offered to subscribe to the newsletter.
	 */
	public void recordNewsletterSubscriptionOfferedOnce()
	{
		fSettings.putBoolean(sNewsletterSubscriptionOfferedOnce, true);
	}

	/**
	 * Records the subscription address and marks the user as subscribed.
	 * @param subscriptionAddress - the subscription address. Will be stored for later use. Can be null.
	 */
	public void recordNewsletterSubscribed(String subscriptionAddress)
	{
		// A null address is stored as "", so getSubscriptionAddress returns "" both for a null
		// address and when nothing was ever recorded.
		if (subscriptionAddress == null)
			subscriptionAddress = "";
		fSettings.put(sNewsletterSubscribed, subscriptionAddress);
		recordAlreadySubscribed();
	}

	/**
	 * Marks the user as already subscribed.
	 */
	public void recordAlreadySubscribed()
	{
		// Can be called on its own to mark the user as subscribed without storing an address.
		fSettings.putBoolean(sNewsletterAlreadySubscribed, true);
	}
	
	public boolean getAlreadySubscribed()
	{
		return fSettings.getBoolean(sNewsletterAlreadySubscribed, false);
	}

	public String getSubscriptionAddress()
	{
		return fSettings.get(sNewsletterSubscribed, "");
	}
}
