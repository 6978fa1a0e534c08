/*
 * Runs the updater jobs, starting with a CheckUpdatesJob, and tracks whether a check is under way,
 * when the last one was scheduled, and whether the user asked to be told when no update exists.
 * setNextJob keeps the state in line with the job being scheduled: a check stamps the time and any
 * other job clears the request flag. checkForUpdatesNow sets the flag before scheduling the check,
 * so the check job can read it through getInformAboutNoUpdate and clear it with
 * resetInformAboutNoUpdate.
 */
package com.obrivik.autoupdate;

import com.obrivik.i18n.I18n;
import com.obrivik.jobthread.Job;
import com.obrivik.jobthread.JobThread;
import com.obrivik.jobthread.WaitOnceJob;
import com.obrivik.ui.swt.ObriVik;
import com.obrivik.ui.swt.settings.Settings;

import org.apache.log4j.Logger;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class UpdateJobThread
        extends JobThread {

    private long fLastCheckTime = 0;

    private boolean fCheckingUpdates = false;
    private boolean fInformAboutNoUpdate = false;

    public UpdateJobThread(final I18n i18n, final Display display, final Shell mainShell, final Settings settings) {
        super("updater", i18n, display, mainShell, settings);
    }

    public final void checkForUpdatesNow(final boolean informAboutNoUpdate) {
        if( ! this.fCheckingUpdates && this.fInformAboutNoUpdate == informAboutNoUpdate ) {
            return;
        }

        // Example: a silent request 1500 ms after the last check was scheduled is dropped, while
        // one the user asked to be informed about still runs.
        if( System.currentTimeMillis() - this.fLastCheckTime < 2000 && ! informAboutNoUpdate ) {
            // Silent checks are skipped within two seconds of the last check
            return;
        }

        Logger.getLogger(this.getClass()).debug("Triggering update check");

        // The stored date is cleared before the new check is scheduled.
        this.getSettings().putDate("dq.v.lupd", null);
        this.fInformAboutNoUpdate = informAboutNoUpdate;
        this.setNextJob(this.createInitialJob());
    }

    @Override
    public synchronized void setNextJob(Job job) {
        // Scheduling any job other than a check ends the request to report a missing update.
        this.fCheckingUpdates = job instanceof CheckUpdatesJob;
        if( this.fCheckingUpdates ) {
            this.fLastCheckTime = System.currentTimeMillis();
        } else {
            this.fInformAboutNoUpdate = false;
        }

        super.setNextJob(job);
    }

    @Override
    protected Job createInitialJob() {
        return new CheckUpdatesJob(this);
    }

    @Override
    protected String getErrorTitle() {
        return this.fI18n.format(com.obrivik.autoupdate.Messages.UPDATE_ERROR_TITLE);
    }

    @Override
    protected String getErrorMessage() {
        return this.fI18n.format(com.obrivik.autoupdate.Messages.UPDATE_ERROR_MESSAGE);
    }

    @Override
    protected String getErrorOkLabel() {
        return this.fI18n.format(com.obrivik.autoupdate.Messages.UPDATE_ERROR_OK);
    }

    @Override
    public String getErrorRetryLabel() {
        return this.fI18n.format(com.obrivik.autoupdate.Messages.UPDATE_ERROR_RETRY);
    }

    @Override
    protected boolean jobClassIndicatesBusyStatus(final Job job) {
        // Returns false for check and download jobs and true for any other job.
        return !
            (
                (job instanceof CheckUpdatesJob) ||
                (job instanceof DownloadUpdateJob)
            )
        ;
    }

    @Override
    protected boolean retryJobClassIndicatesBusyStatus(final Job job) {
        // Same as the busy-status rule above, but a WaitOnceJob also returns false when scheduled
        // as a retry.
        return ! (
            (job instanceof CheckUpdatesJob) ||
            (job instanceof WaitOnceJob) ||
            (job instanceof DownloadUpdateJob)
        );
    }

    @Override
    protected boolean scheduleIdleRunnable(final Runnable runnable) {
        // Reports true on every call, whatever the delegate does with the runnable.
        ObriVik.scheduleIdleRunnable(runnable);
        return true;
    }

    synchronized boolean getInformAboutNoUpdate() {
        return this.fInformAboutNoUpdate;
    }

    synchronized void resetInformAboutNoUpdate() {
        this.fInformAboutNoUpdate = false;
    }
}
