/*
 * Start-dialog page that shows a bold welcome and two introductory paragraphs. It appears under
 * the same condition as AutoCrashlogsPage, so both show only until that page has been deactivated.
 */
package com.obrivik.ui.swt.startdialog;

import com.obrivik.ui.swt.Messages;
import com.obrivik.ui.swt.OneTimeInfos;
import com.obrivik.ui.swt.util.WidgetFactory;
import com.obrivik.validation.FeatureSet;

import org.eclipse.swt.widgets.Composite;

class IntroductionPage extends ScrollablePage
{
	IntroductionPage(StartDialog startDialog)
	{
		super(startDialog);
	}

	@Override
	boolean shouldBeShown(FeatureSet fs)
	{
		// Depends on the flag that AutoCrashlogsPage sets when it is deactivated; this page never
		// sets it itself.
		return !OneTimeInfos.getAskedCrashlogPermission();
	}

	@Override
	protected void createScrollableContents(Composite parent, int rows)
	{
		createText(parent, rows, fI18n.format(Messages.START_DIALOG_WELCOME))
				.setFont(WidgetFactory.getSystemBoldFont());
		createText(parent, rows, fI18n.format(Messages.START_DIALOG_INTRO_THANKS_FOR_USING));
		createText(parent, rows, fI18n.format(Messages.START_DIALOG_INTRO_READ_THE_HINTS));
	}
}
