/*
 * Start-dialog page that welcomes the user, explains automatic crash log sending with a clickable
 * privacy statement, and offers a checkbox tied to the application's auto-send setting.
 * shouldBeShown makes it appear only until the crash log question has been asked, and deactivated
 * records that, so the page is skipped on later starts.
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
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Link;

class AutoCrashlogsPage extends ScrollablePage
{
	AutoCrashlogsPage(StartDialog startDialog)
	{
		super(startDialog);
	}

	@Override
	boolean shouldBeShown(FeatureSet fs)
	{
		return !OneTimeInfos.getAskedCrashlogPermission();
	}

	@Override
	protected void createScrollableContents(Composite parent, int rows)
	{
		createText(parent, rows, fI18n.format(Messages.START_DIALOG_WELCOME))
				.setFont(WidgetFactory.getSystemBoldFont());
		createText(parent, rows, fI18n.format(Messages.START_DIALOG_AUTO_CRASHLOGS_MESSAGE_PART_1));
		final String PRIVACY_NAME = fI18n.format(Messages.CONFIRM_AUTO_CRASHLOG_DIALOG_PRIVACY_STATEMENT_NAME);
		final String PRIVACY_LINK = fI18n.format(Messages.CONFIRM_AUTO_CRASHLOG_DIALOG_PRIVACY_STATEMENT_LINK);
		// The translated privacy name replaces the %PrivacyLinkName% placeholder inside the link
		// markup, and the listener below matches clicks against that same name.
		Link link = createText(parent, rows, fI18n.format(Messages.START_DIALOG_AUTO_CRASHLOGS_MESSAGE_PART_2).replaceAll("%PrivacyLinkName%", PRIVACY_NAME));
		link.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				// Only a click on the privacy anchor opens the translated privacy address with the
				// system's default program; other anchors are ignored.
				if (PRIVACY_NAME.equals(e.text))
				{
					Program.launch(PRIVACY_LINK);
				}
			}
		});

		link.setFont(WidgetFactory.getSystemSmallFont());

		Button checkMark = new Button(parent, SWT.CHECK);
		// The checkbox starts from the stored value, and each toggle writes straight back, so no
		// separate save step exists.
		checkMark.setSelection(ObriVik.getSendCrashlogAutmatically());
		checkMark.setText(fI18n.format(Messages.CONFIRM_AUTO_CRASHLOG_DIALOG_ALWAYS_SEND_LABEL));
		checkMark.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				ObriVik.setSendCrashlogAutmatically(checkMark.getSelection());
			}
		});
		checkMark.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false));

		createText(parent, rows, fI18n.format(Messages.START_DIALOG_AUTO_CRASHLOGS_MESSAGE_PART_3))
				.setFont(WidgetFactory.getSystemSmallFont());
	}

	@Override
	void deactivated()
	{
		// Marks the question as asked whenever the page is left, whatever the checkbox state; from
		// then on shouldBeShown returns false here and in IntroductionPage.
		OneTimeInfos.setAskedCrashlogPermission(true);
	}
}
