/*
 * A start-dialog page that offers a move to a beta update and lets the user turn that offer off
 * for later starts. It shows only while the stored show-again flag is set, a beta update is
 * reported as available and the running version string does not contain "beta" in any letter case.
 * The checkbox writes the flag as soon as it is toggled. Following the offer link opens its target
 * in an external browser and then quits the application.
 */
package com.obrivik.ui.swt.startdialog;

import com.obrivik.ui.swt.ObriVik;
import com.obrivik.ui.swt.Messages;
import com.obrivik.ui.swt.OneTimeInfos;
import com.obrivik.ui.swt.util.WidgetFactory;
import com.obrivik.validation.FeatureSet;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Link;

class OfferBetaUpdatePage extends ScrollablePage
{
	OfferBetaUpdatePage(StartDialog dlg)
	{
		super(dlg);
	}

	@Override
	boolean shouldBeShown(FeatureSet fsEnabled)
	{
		// For example, a version string "2.1 beta 3" upper-cases to contain BETA, so the page is
		// hidden.
		return OneTimeInfos.getShowOfferBetaUpdatePage()
				&& OneTimeInfos.getBetaUpdateAvailable()
				&& !ObriVik.sAppVersionString.toUpperCase().contains("BETA");
	}

	@Override
	void adoptDefaultButtonLabel()
	{
		setDefaultButtonLabel(fI18n.format(Messages.START_DIALOG_NO_THANKS_CONTINUE));
	}
	
	@Override
	protected void createScrollableContents(Composite parent, int contentWidth)
	{
		// add check mark
		final Button showAtStartupCheckmark = new Button(parent, SWT.CHECK);
		showAtStartupCheckmark.setSelection(OneTimeInfos.getShowOfferBetaUpdatePage());
		showAtStartupCheckmark.setText(fI18n.format(Messages.START_DIALOG_OFFER_BETA_SHOW_AGAIN));
		showAtStartupCheckmark.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				OneTimeInfos.setShowOfferBetaUpdatePage(showAtStartupCheckmark.getSelection());
			}
		});
		showAtStartupCheckmark.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false));
		
		Link text = createText(parent, contentWidth, fI18n.format(Messages.START_DIALOG_OFFER_BETA_MESSAGE));
		text.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				// The clicked link text is compared with the localized link label, so any other
				// link in the message does nothing.
				if (fI18n.format(Messages.START_DIALOG_OFFER_BETA_LINK).equals(e.text))
				{
					ObriVik.openLinkInExternalBrowser(fI18n.format(Messages.START_DIALOG_OFFER_BETA_LINK_TARGET));
					ObriVik.quit();
				}
			}
		});
		text.setFont(WidgetFactory.getSystemSmallFont());
	}
}
