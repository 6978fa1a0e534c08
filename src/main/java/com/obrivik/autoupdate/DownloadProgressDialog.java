package com.obrivik.autoupdate;

import com.obrivik.i18n.I18n;
import com.obrivik.jobthread.JobThread;
import com.obrivik.ui.swt.ObriVik;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;

public class DownloadProgressDialog {
	private final I18n	fI18n;
	/* Must be a field because open() must return immediately. */
	private Shell fShell;

	private ProgressBar fProgressBar;

	/* Maximum value of the progress bar. */
	private static final int kMaxProgress = 1000;

	/** For accessing the download progress. */
	private final DownloadProgress fDownloadProgress;

	/** Has the download finished? */
	private boolean fDone = false;

	/**
	 * Constructor.
	 * @param i18n Translations
	 * @param jobThread Job thread to call back and ask questions to perform work.
	 * @param downloadProgress Downloading progress.
	 */
	public DownloadProgressDialog(final I18n i18n,
								  final JobThread jobThread,
								  final DownloadProgress downloadProgress){
		fI18n = i18n;

		fDownloadProgress = downloadProgress;
		fDownloadProgress.addListener(new DownloadProgress.Listener() {
			@Override
			public void copyProgressChanged(final DownloadProgress downloadProgress){
				/* This function is called from the background download thread,
				 * the progress bar is updated on the display thread. */
				final long value = (downloadProgress.getBytesWritten() * 1000L) / downloadProgress.getSize();

				jobThread.runOnDisplayThread(new Runnable(){
					@Override
					public void run(){
						if(null != fProgressBar && ! fProgressBar.isDisposed()){
							fProgressBar.setSelection((int)value);
						}
					}
				}, false);
			}

			@Override
			public void copyProgressDone(final DownloadProgress downloadProgress) {
				/* This function is called from the background download thread; dialog has to be closed on the display thread. */
				downloadProgress.removeListener(this);

				jobThread.runOnDisplayThread(new Runnable(){
					@Override
					public void run(){
						fDone = true;
						if(null != fShell && ! fShell.isDisposed())
							fShell.dispose();
					}
				}, false);
			}
		});
	}

	/**
	 * Open the dialog - showing the download process.
	 * Must be run on the display thread.
	 */
	public void open(){
		if(fDone)
			return;

		fShell = new Shell(526368);
		fShell.setText(fI18n.format(Messages.DOWNLOAD_PROGRESS_TITLE));

		ObriVik.addAppShellIcons(fShell);

		fShell.setLayout(new FillLayout());
		Composite composite = new Composite(fShell, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginWidth = 10;
		layout.marginHeight = 10;
		composite.setLayout(layout);

		Label label = new Label(composite, SWT.NONE);
		label.setText(fI18n.format(Messages.DOWNLOAD_PROGRESS_DOWNLOADING));

		fProgressBar = new ProgressBar(composite, SWT.SMOOTH | SWT.BORDER);
		fProgressBar.setMinimum(0);
		fProgressBar.setMaximum(kMaxProgress);
		GridData bargd = new GridData(SWT.FILL, SWT.FILL, true, false);
		bargd.widthHint = 400; /* horizontal */
		bargd.heightHint = 18; /* vertical */
		fProgressBar.setLayoutData(bargd);

		Button button = new Button(composite, SWT.PUSH);
		button.setText(fI18n.format(Messages.UPDATE_AVAILABLE_DOWNLOAD_LATER));
		GridData okgd = new GridData(GridData.END, GridData.CENTER, true, false);
		okgd.verticalIndent = 5;
		button.setFont(JFaceResources.getDialogFont());
		final GC gc = new GC(button);
		final FontMetrics fontMetrics = gc.getFontMetrics();
		gc.dispose();
		okgd.widthHint = Math.max(Dialog.convertHorizontalDLUsToPixels(fontMetrics, IDialogConstants.BUTTON_WIDTH), button.computeSize(SWT.DEFAULT, SWT.DEFAULT, true).x);
		button.setLayoutData(okgd);
		button.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				/* "Download later" */
				fDownloadProgress.cancel();
				if(! fShell.isDisposed()){
					fShell.dispose();
				}
			}
		});

		fShell.pack();
		fShell.setVisible(true);
	}

}
