package com.obrivik.autoupdate;

import com.obrivik.i18n.I18n;
import com.obrivik.jobthread.Job;
import com.obrivik.jobthread.JobThread;
import com.obrivik.jobthread.MessageUserPrompt;
import com.obrivik.jobthread.UserPrompt;
import com.obrivik.ui.swt.ObriVik;

import org.eclipse.jface.dialogs.MessageDialog;

public class NoUpdateAvailableUserPrompt extends UserPrompt {
	/** Our translations. */
	private final I18n	fI18n;

	/** Job to proceed with once the dialog is closed. */
	private final Job	fProceedJob;


	public NoUpdateAvailableUserPrompt(final JobThread jobThread,
									   final Job proceedJob){
		super(jobThread);

		fI18n = jobThread.getI18n();
		fProceedJob = proceedJob;
	}


	/*
	 * @see com.obrivik.jobthread.UserPrompt#open()
	 */
	@Override
	public void open() {
		final String message = fI18n
				.format(Messages.NO_UPDATE_AVAILABLE_MESSAGE)
				.replaceAll("%AppName%", "ObriVik")
				.replaceAll("%CurrentVersionName%", ObriVik.sAppVersionString);

		final NoUpdateDialog dialog = new NoUpdateDialog(message);
		dialog.setBlockOnOpen(false);
		dialog.open();
	}

	public class NoUpdateDialog extends MessageDialog {
		public NoUpdateDialog(final String message){
			/* Note that the parameters of this constructor come from a translated
			 * string that is shown to the user (message). */
			super(null,
					fI18n.format(Messages.NO_UPDATE_AVAILABLE_TITLE),
					null /* title icon */,
					message,
					MessageDialog.INFORMATION,
					new String[]{fI18n.format(Messages.UPDATE_ERROR_OK)},
					0 /* “OK” is the default button */);
		}

		@Override
		public int getShellStyle() {
			return MessageUserPrompt.getShellStyle(super.getShellStyle());
		}

		@Override
		public boolean close() {
			setNextJob(fProceedJob);
			return super.close();
		}
	}
}
