/*
 * Waits with a progress bar until font discovery has finished, if it has not finished already.
 * run() returns at once when the agent reports discovery as finished; otherwise it runs
 * ProgressRunnable in the UI thread without a way to cancel. The runnable registers itself as a
 * discovery listener, replays the agent's last progress event, calls ensureFontDiscoveryFinished
 * and removes itself in a finally block. computeProgress maps progress events onto a fixed scale
 * of 6000 units split across four phases. The shell has no close button and no button bar, and it
 * refuses close requests.
 */
package com.obrivik.ui.swt.dialogs;

import com.obrivik.font.AbstractFontDiscoveryAgent;
import com.obrivik.font.FontDiscoveryFinishedEvent;
import com.obrivik.font.FontDiscoveryListener;
import com.obrivik.font.FontDiscoveryProgressEvent;
import com.obrivik.font.FontFoundEvent;
import com.obrivik.i18n.I18n;
import com.obrivik.ui.swt.Messages;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * Der Dialog läuft nur, wenn die Font-Discovery noch nicht durch ist (er tut in
 * diesem Fall dann aber nix anderes, als zu warten).
 */
public class WaitForFontsDialog extends ProgressMonitorDialog {

	private final I18n fI18n;
	private AbstractFontDiscoveryAgent fFontDiscoveryAgent;
	
	
	public WaitForFontsDialog(Shell parent, I18n i18n, 
			AbstractFontDiscoveryAgent fontDiscoveryAgent)
	{
		super(parent);
		fI18n = i18n;
		fFontDiscoveryAgent = fontDiscoveryAgent;
	}
	
	
	public void run() {
		if (fFontDiscoveryAgent.isFontDiscoveryFinished())
			return;
		
		try {
			// fork false runs the runnable in the calling UI thread; the second false makes the
			// operation non-cancelable.
			super.run(false /* fork */, false, 
					new ProgressRunnable());
		} 
		catch (InvocationTargetException e) { }
		catch (InterruptedException e) { }
	}

	
	@Override
	protected Control createButtonBar(Composite parent) {
		// Keine Buttons zeigen
		return null;
	}
	
	
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(fI18n.format(Messages.WAIT_FOR_FONTS_DIALOG_TITLE));
	}

	
	@Override
	protected boolean canHandleShellCloseEvent() {
		// Kann nicht geschlossen werden
		return false;
	}
	
	
	@Override
	protected void setShellStyle(int newShellStyle) {
		// Kein Schließen-Button
		super.setShellStyle(newShellStyle & ~SWT.CLOSE);
	}
	
	
	private class ProgressRunnable implements IRunnableWithProgress, FontDiscoveryListener {
		
		private IProgressMonitor fMonitor;
		private int fProgress;
		

		@Override
		public void run(IProgressMonitor monitor) 
				throws InvocationTargetException, InterruptedException 
		{
			fMonitor = monitor;
			// Registered before the last event is read, so progress reported from here on is not
			// missed.
			fFontDiscoveryAgent.addListener(this);
			try {
			
			// The last phase fully done gives the total: 1000 + 3000 + 1000 + 1000 = 6000.
			int totalWork = computeProgress(FontDiscoveryProgressEvent.Phase.WRITING_CACHE_FILE, 1, 1);
			fMonitor.beginTask(fI18n.format(Messages.WAIT_FOR_FONTS_DIALOG_MESSAGE), totalWork);
			
			// Catches up with progress made before the listener was added; the value is null when
			// no event exists yet.
			FontDiscoveryProgressEvent progressEvent = fFontDiscoveryAgent.getLastProgressEvent();
			if (progressEvent != null)
				fontDiscoveryProgress(progressEvent);
			
			fFontDiscoveryAgent.ensureFontDiscoveryFinished();
			
			fMonitor.done();
			}
			finally {
				fFontDiscoveryAgent.removeListener(this);
			}
		}

		
		// Methoden des FontDiscoveryListeners
		
		@Override
		public void fontFound(FontFoundEvent event) { }
		

		@Override
		public void fontDiscoveryProgress(FontDiscoveryProgressEvent event) {
			
			int oldProgress = fProgress;
			
			fProgress = computeProgress(event.getPhase(), event.getTotalFiles(), 
			                            event.getFilesProcessed());
			
			// worked() takes increments, so only a rise over the previous value is passed on, and
			// a lower value reports nothing.
			if (fProgress > oldProgress)
				fMonitor.worked(fProgress - oldProgress);
		}
		

		@Override
		public void fontDiscoveryFinished(FontDiscoveryFinishedEvent event) {
		}
		
		
		/**
		 * Berechnet ungefähres Fortschreiten auf der Progress Bar.
		 */
		public int computeProgress(FontDiscoveryProgressEvent.Phase phase, int totalFiles, int filesProcessed) {
			
			int computedProgress = 0;
			
			// Kein break am case!
			switch (phase) {
			// Each case falls through to all earlier phases and credits them as complete (1 of 1).
			// Example: READING_FONT_INFOS with 50 of 200 files gives 750 + 1000 + 1000 = 2750.
			case WRITING_CACHE_FILE:
				computedProgress += 1000 * filesProcessed / totalFiles;
				totalFiles = filesProcessed = 1;
				
			case READING_FONT_INFOS:
				// A phase reporting no files adds nothing for itself here.
				if (totalFiles > 0)
					computedProgress += 3000 * filesProcessed / totalFiles;
				totalFiles = filesProcessed = 1;
				
			case SCANNING_DIRECTORIES:
				if (totalFiles > 0)
					computedProgress += 1000 * filesProcessed / totalFiles;
				totalFiles = filesProcessed = 1;
					
			case READING_CACHE_FILE:
				computedProgress += 1000 * filesProcessed / totalFiles;
			}
			
			return computedProgress;
		}

	}

}
