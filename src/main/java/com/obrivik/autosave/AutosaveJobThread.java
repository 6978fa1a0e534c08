/*
 * Runs the auto-save work on a background job thread named "auto-save" at lowered priority, and
 * starts it with a SaveOpenDocumentsJob built from the given directory and document creator. It
 * supplies the localized title, message and button labels for the error dialog. It decides which
 * jobs mark the thread busy: every job except a WaitOnceJob, and every retry. Idle runnables are
 * handed on to the application-wide idle scheduler.
 */
package com.obrivik.autosave;

import com.obrivik.i18n.I18n;
import com.obrivik.jobthread.Job;
import com.obrivik.jobthread.JobThread;
import com.obrivik.jobthread.WaitOnceJob;
import com.obrivik.model.compound_text.CompoundDocumentCreator;
import com.obrivik.ui.swt.ObriVik;
import com.obrivik.ui.swt.settings.Settings;

import java.io.File;

import org.apache.log4j.Logger;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class AutosaveJobThread extends JobThread
{
    private final File fAutosaveDirectory;
    private final CompoundDocumentCreator fCompoundDocumentCreator;

    public AutosaveJobThread(I18n i18n,
                             Display display, Shell mainWindow, Settings settings,
                             File autosaveDirectory,
                             CompoundDocumentCreator compoundDocumentCreator)
    {
        super("auto-save", i18n, display, mainWindow, settings);
        try
        {
            // MIN_PRIORITY is 1, so this asks for priority 3. setPriority can throw, for example a
            // SecurityException, and then the thread keeps its inherited priority and only a
            // warning is logged.
            setPriority(Thread.MIN_PRIORITY + 2);
        }
        catch (Exception e)
        {
            Logger.getLogger(AutosaveJobThread.class).
                    warn("Cannot lower thread priority on this platform.");
        }

        // The fields are assigned after super(...), so createInitialJob must not run during the
        // superclass constructor or it would see nulls.
        fAutosaveDirectory = autosaveDirectory;
        fCompoundDocumentCreator = compoundDocumentCreator;
    }

    @Override
    protected Job createInitialJob()
    {
        return new SaveOpenDocumentsJob(
                this, fAutosaveDirectory, fCompoundDocumentCreator);
    }

    @Override
    protected String getErrorTitle()
    {
        return fI18n.format(Messages.AUTO_SAVE_ERROR_TITLE);
    }

    @Override
    protected String getErrorMessage()
    {
        return fI18n.format(Messages.AUTO_SAVE_ERROR_MESSAGE);
    }

    @Override
    protected String getErrorOkLabel()
    {
        return fI18n.format(Messages.AUTO_SAVE_OK);
    }

    @Override
    public String getErrorRetryLabel()
    {
        return fI18n.format(Messages.AUTO_SAVE_RETRY);
    }

    @Override
    protected boolean jobClassIndicatesBusyStatus(Job job)
    {
        // Waiting jobs are idle time between saves, so they are the one kind of job reported as
        // not busy.
        return !(job instanceof WaitOnceJob);
    }

    @Override
    protected boolean retryJobClassIndicatesBusyStatus(Job job)
    {
        return true;
    }

    @Override
    protected boolean scheduleIdleRunnable(Runnable runnable)
    {
        // Scheduling cannot fail here, so the result is always true.
        ObriVik.scheduleIdleRunnable(runnable);
        return true;
    }
}
