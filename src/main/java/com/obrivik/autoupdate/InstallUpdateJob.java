package com.obrivik.autoupdate;

import com.obrivik.jobthread.Job;
import com.obrivik.jobthread.JobThread;
import com.obrivik.jobthread.WaitOnceJob;
import com.obrivik.ui.swt.ObriVik;

import org.apache.log4j.Logger;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Display;

/**
 * Closes ObriVik, runs the update installer and finally exits quickly
 * (in order to not cancel the update installation).
 *
 */
class InstallUpdateJob extends Job {
	/** Configured logger. */
	private static final Logger sLogger = Logger.getLogger(InstallUpdateJob.class);

	/** The command line statement, which executes the update installation. */
	private final String fUpdateCommand;

	/** Flag for denoting that we need to ask the user to save his work before
	 * closing the application. */
	private boolean fAskToQuit = true;

	/**
	 * Construktor.
	 * @param jobThread The current JobThread.
	 * @param updateCommand The command-line statement, which executes the
	 * 		software update installation.
	 */
	InstallUpdateJob(final JobThread jobThread,
					 final String updateCommand){
		super(jobThread, 1000);

		fUpdateCommand = updateCommand;
	}

	/*
	 * @see com.obrivik.jobthread.Job#perform()
	 */
	@Override
	public void perform() throws UpdateException {
		if(fAskToQuit){
			/* Ask the user to quit (saving his work), then install the update. */
			runOnDisplayThread(new Runnable(){
				@Override
				public void run() {
					exitAndInstall();
				}
			}, true);

			fAskToQuit = false;
		}
	}

	/**
	 * Ask the user to quit ObriVik (either immediately or save changes
	 * first). When this succeeds, we start the update. If this does not
	 * succeed, we defer starting the update for 30 minutes, and prompt the
	 * user again.
	 */
	private void exitAndInstall(){
		if(ObriVik.quit()){
    		/* Launch the update installer, and then quit ObriVik quickly. */
    		sLogger.info("Installing software update (executing '" + fUpdateCommand + "').");
    		final Runnable launch = new Runnable(){
    			@Override
                public void run(){
    				Program.launch(fUpdateCommand);
    				/* Exit quickly, otherwise the OS may cancel the update installation. */
    				System.exit(0);
    			}
    		};
    		try {
    			Display.getCurrent().syncExec(launch);
    		} catch(Throwable t){
    			/* syncExec() throws exception if there is no display. */
    			launch.run();
    		}
		} else {
			/* User did not want to quit now, wait 30 minutes and
			 * prompt again. */
			final PromptToInstallJob promptToInstallDelayJob = new PromptToInstallJob(this.getJobThread(), fUpdateCommand);

			setNextJob(new WaitOnceJob(this.getJobThread(), 30 * 60 * 1000, promptToInstallDelayJob));
		}
	}
}
