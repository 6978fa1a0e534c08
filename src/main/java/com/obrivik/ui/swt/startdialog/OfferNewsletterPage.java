/*
 * A start-dialog page that hosts the newsletter form and keeps the subscription records current.
 * The form's close hook moves the dialog to the next page. Leaving the page sends any pending
 * feature wish, and a visit counts as an offer only after three seconds.
 */
package com.obrivik.ui.swt.startdialog;

import com.obrivik.ui.swt.ObriVik;
import com.obrivik.ui.swt.Messages;
import com.obrivik.ui.swt.util.WidgetFactory;
import com.obrivik.validation.FeatureSet;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Link;

class OfferNewsletterPage extends ScrollablePage
{
	private final NewsletterSubscriptionInfo fNewsletterSubscriptionInfo = new NewsletterSubscriptionInfo(ObriVik.getGlobalSettings());
	
	private long fActivationTime;
	
	/**
	 * Field initializers run after the Page constructor, so fI18n is already set when this form is
	 * built.
	 */
	private NewsletterSubscriptionUI fUI = new NewsletterSubscriptionUI(fI18n, fNewsletterSubscriptionInfo)
	{
		@Override
		protected void closeInterface()
		{
			activateNextPage();
		}
	};
	
	
	OfferNewsletterPage(StartDialog dlg)
	{
		super(dlg);
	}

	@Override
	boolean shouldBeShown(FeatureSet fsEnabled)
	{
		boolean shouldShow = fNewsletterSubscriptionInfo.shouldOfferNewsletterSubscriptionFirstTime();
		
		if (!shouldShow)
		{
			// silently record that the offer was suppressed
			fNewsletterSubscriptionInfo.recordNewsletterSubscriptionOfferSuppressed();
		}
		
		return shouldShow;
	}
	
	@Override
	void activated()
	{
		// Start of the visit that deactivated() measures.
		fActivationTime = System.currentTimeMillis();
	}
	
	@Override
	void deactivated()
	{
		// submit feature wish
		fUI.submitFeatureWish();
		
		// record this page viewing (if it was shown for at least 3 seconds)
		if (System.currentTimeMillis() - fActivationTime >= 3000)
		{
			// For example, leaving after 2500 ms records nothing, while 3000 ms or more records
			// one offer.
			fNewsletterSubscriptionInfo.recordNewsletterSubscriptionOfferedOnce();
		}
	}

	@Override
	protected void createScrollableContents(Composite parent, int contentWidth)
	{
		Link title = WidgetFactory.createText(parent, contentWidth, fI18n.format(Messages.START_DIALOG_NEWSLETTER_TITLE));
		title.setFont(WidgetFactory.getSystemBoldFont());
		
		// Passing true makes the form create and wire its own subscribe button.
		fUI.createInterface(parent, contentWidth, true);
	}
}
