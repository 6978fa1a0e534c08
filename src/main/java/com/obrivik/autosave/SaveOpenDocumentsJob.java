/*
 * Auto-saves the user's open documents on each run of a job that is kept by AutosaveJobThread. A
 * run returns early if nothing was edited since the last save, or if the newest edit is under 10
 * seconds old and under 2 minutes have passed since the edit time recorded at the last save.
 * Otherwise the open documents are cloned on the display thread and polled for every 500 ms. Each
 * clone gets setupFinished and is exported to its own timestamped ".dq" file. Errors are reported
 * later in an idle-time dialog, and then every entry in the auto-save directory not written in
 * this run is deleted. fReportErrors is shared between the job thread and the display thread
 * through synchronized accessors.
 */
package com.obrivik.autosave;

import com.obrivik.exporters.FileOutputStreamProvider;
import com.obrivik.exporters.NativeExporter;
import com.obrivik.jobthread.Job;
import com.obrivik.model.ObriVikDocument;
import com.obrivik.model.compound_text.CompoundDocumentCreator;
import com.obrivik.ui.swt.ObriVik;
import com.obrivik.ui.swt.util.AskIfAgainMessageDialog;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

class SaveOpenDocumentsJob extends Job
{
    private static final Logger sLogger = Logger.getLogger(AutosaveJobThread.class);

    private final File fAutosaveDirectory;
    private final CompoundDocumentCreator fCompoundDocumentCreator;
    /**
     * Holds the edit time seen at the last save, not the time of the save. It starts at 0, so the
     * first run with any edits always saves.
     */
    private long fLastEditTime;
    /**
     * Reads and writes go through synchronized accessors, because the job thread reads this flag
     * and the display thread writes it.
     */
    private boolean fReportErrors = true;

    SaveOpenDocumentsJob(AutosaveJobThread parent,
                         File autosaveDirectory,
                         CompoundDocumentCreator compoundDocumentCreator)
    {
        super(parent, 10 * 1000);
        fAutosaveDirectory = autosaveDirectory;
        fCompoundDocumentCreator = compoundDocumentCreator;
    }

    @Override
    public void perform() throws AutosaveException
    {
        long lastEditTime = ObriVik.getLastEditTime();
        // An equal value means no edit happened since the last save, so the previous files are
        // still current and the directory is not touched.
        if (lastEditTime == fLastEditTime)
        {
            // nothing changed since the last iteration
            sLogger.debug("No changes.");
            return;
        }

        long now = System.currentTimeMillis();
        // Example: a last edit 3 s ago and 60 s since the recorded edit gives 3000 < 10000 and
        // 60000 < 120000, so the run waits. Once either limit is passed, the save goes ahead even
        // while the user keeps typing.
        if ((now - lastEditTime < 10 * 1000) &&
            ((now - fLastEditTime) < 2 * 60 * 1000))
        {
            // edits are very recent and we haven't waited too long yet, so wait for idle
            sLogger.debug("Waiting for idle.");
            return;
        }

        // The time is recorded before saving, so a failed save is not retried until a newer edit
        // arrives.
        fLastEditTime = lastEditTime;

        sLogger.debug("Saving open documents.");

        // clone the open documents on the display thread, then poll until
        // the clones are available to this thread
        OpenDocumentCloner cloner = new OpenDocumentCloner();
        runOnDisplayThread(cloner, false);
        Collection<ObriVikDocument> clonedDocuments = null;
        int tries = 1;
        // The loop has no timeout and ignores interrupts. It ends only because
        // OpenDocumentCloner.run stores a collection even when cloning fails. tries counts the
        // polls for the log message.
        while ((clonedDocuments = cloner.getClonedDocuments()) == null)
        {
            try
            {
                Thread.sleep(500);
            }
            catch (InterruptedException e)
            {
                // ignore
            }
            ++tries;
        }

        // bail if there's nothing to do
        if (clonedDocuments.size() == 0)
        {
            return;
        }

        sLogger.debug("Got " + clonedDocuments.size() + "cloned documents " +
                      "after " + tries + " tries.");

        // run the setupFinished methods of all cloned ScriptDocuments
        long startTime = System.currentTimeMillis();
        for (ObriVikDocument document : clonedDocuments)
        {
            // Setup is finished on the job thread, outside the display thread that did the
            // cloning.
            document.setupFinished();
        }
        long endTime = System.currentTimeMillis();
        sLogger.debug("ScriptDocument setup took " + (endTime - startTime));

        // first, save all the open documents
        startTime = System.currentTimeMillis();
        List<String> errorMessages = new ArrayList<String>();
        // Names of files written in this run. They keep duplicate document names apart, and they
        // are the files that cleanAutosaveDirectory keeps.
        Set<String> savedFilenames = new HashSet<String>();
        for (ObriVikDocument document : clonedDocuments)
        {
            String errorMessage = saveDocument(document, savedFilenames);
            if (errorMessage != null)
            {
                errorMessages.add(errorMessage);
            }
        }

        // cache the error messages in a final local variable so we can use them
        // in an asynchronous runnable
        final StringBuilder formattedErrorMessages = new StringBuilder();

        try
        {
            // The error text is joined with blank lines between messages and shown later on the
            // display thread. warnAutoSaveFailing then turns reporting off until the dialog is
            // closed.
            if (errorMessages.size() > 0 && getReportErrors())
            {
                for (String errorMessage : errorMessages)
                {
                    if (formattedErrorMessages.length() > 0)
                    {
                        formattedErrorMessages.append("\n\n");
                    }
                    formattedErrorMessages.append(errorMessage);
                }
                ObriVik.scheduleIdleRunnable(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        warnAutoSaveFailing(formattedErrorMessages);
                    }
                });
            }
        }
        catch (Throwable t)
        {
            // at this point there is nothing we can do
            sLogger.error("Unable to inform user about failed auto-save", t);
        }

        // then delete all files in the auto-save directory that do not belong
        // to the set of files we just saved
        cleanAutosaveDirectory(savedFilenames);

        endTime = System.currentTimeMillis();
        sLogger.debug("Saving documents took " + (endTime - startTime));
    }

    private void cleanAutosaveDirectory(Set<String> savedFilenames)
    {
        try
        {
            // mkdirs makes sure the directory exists before listing. If listFiles still returns
            // null, the loop throws a NullPointerException, which the outer catch logs.
            fAutosaveDirectory.mkdirs();
            for (File child : fAutosaveDirectory.listFiles())
            {
                if (savedFilenames.contains(child.getName()) == false)
                {
                    if (child.isDirectory())
                    {
                        // Anything in the directory that this run did not write is removed,
                        // subdirectories included.
                        FileUtils.deleteDirectory(child);
                    }
                    else
                    {
                        // try to delete via the java.nio.file API; if it is not
                        // available, fall back to File.delete()
                        boolean useFallback = true;
                        try
                        {
                            // java.nio.file classes are looked up by reflection
                            Method getDefault =
                                    Class.forName("java.nio.file.FileSystems").
                                        getDeclaredMethod("getDefault");
                            Method getPath =
                                    Class.forName("java.nio.file.FileSystem").
                                        getDeclaredMethod("getPath", String.class, String[].class);
                            Class<?> files = Class.forName("java.nio.file.Files");
                            Class<?> pathClass = Class.forName("java.nio.file.Path");
                            Method delete = files.getDeclaredMethod("delete", pathClass);
                            Object fileSystem = getDefault.invoke(null);
                            Object pathObject = getPath.invoke(
                                    fileSystem, child.getAbsolutePath(), new String[0]);
                            // useFallback becomes false only after every reflective lookup has
                            // succeeded. On a runtime without java.nio.file, the
                            // ClassNotFoundException leaves it true and File.delete is used
                            // instead.
                            useFallback = false;
                            delete.invoke(null, pathObject);
                        }
                        catch (Exception e)
                        {
                            // Once lookups succeed, a failure from Files.delete arrives wrapped in
                            // an InvocationTargetException. It is logged with its cause, and
                            // File.delete is not tried.
                            if (!useFallback)
                            {
                                sLogger.error(
                                        "Failed to delete auto-save file '" +
                                        child.getAbsolutePath() + "'", e);
                            }
                        }

                        if (useFallback && !child.delete())
                        {
                            sLogger.error(
                                    "Failed to delete auto-save file '" +
                                    child.getAbsolutePath() + "'");
                        }
                    }
                }
            }
        }
        catch (Throwable t)
        {
            sLogger.error("Error cleaning auto-save directory '" +
                          fAutosaveDirectory.getAbsolutePath() + "'", t);
        }
    }

    private String saveDocument(ObriVikDocument document, Set<String> savedFilenames)
    {
        String errorMessage = null;

        // make sure we save to a file name that is not being used yet by
        // another opened ScriptDocument with the same name
        String fileSeparator = File.separator;
        // replaceAll takes a regular expression. On Windows both "\" and "/" separate paths, so
        // both are matched there; "/" needs no escaping.
        if (fileSeparator.equals("\\"))
        {
            // need to escape the file separator to be able to use it in
            // replaceAll call below
            fileSeparator = "[/\\\\]";
        }
        String stamp = makeFileTimestampString();
        // The stamp already begins with '_', so for a document named "Notes" the name is "Notes" +
        // stamp + ".dq".
        String filename =
            document.getName().replaceAll(fileSeparator, "-") + stamp + ".dq";
        int i = 0;
        // A second "Notes" in the same run becomes "Notes-1-" + stamp + ".dq", and a third becomes
        // "Notes-2-...". Only names written in this run are checked.
        while (savedFilenames.contains(filename))
        {
            ++i;
            filename = document.getName().replaceAll(fileSeparator, "-") +
                       "-" + i + "-" + stamp + ".dq";
        }

        File autosaveFile = new File(fAutosaveDirectory, filename);
        try
        {
            if (autosaveFile.exists() == false)
            {
                autosaveFile.createNewFile();
            }

            FileOutputStreamProvider outputStreamProvider = null;
            try
            {
                outputStreamProvider = new FileOutputStreamProvider(autosaveFile);
                NativeExporter exporter = NativeExporter.create(
                        outputStreamProvider, fCompoundDocumentCreator, fI18n);
                // An error message returned by exportDocument is logged and passed back. It does
                // not stop the file from being recorded as saved.
                exporter.setSyncFileOutput(true);
                errorMessage = exporter.exportDocument(document);
                if (errorMessage != null)
                {
                    sLogger.error(errorMessage);
                }
            }
            finally
            {
                // The provider is closed even when the export throws, so the file handle is
                // released before any cleanup tries to delete it.
                if (outputStreamProvider != null)
                {
                    outputStreamProvider.close();
                }
            }

            // remember the filename of the file we just saved, so
            // we won't delete it at the end
            savedFilenames.add(autosaveFile.getName());
        }
        catch (Throwable t)
        {
            // Some exceptions have no message, and then a localized generic saving error is used,
            // so the caller always gets a non-null text.
            errorMessage = t.getLocalizedMessage();
            if (errorMessage == null)
            {
                errorMessage = fI18n.format(
                    com.obrivik.ui.swt.Messages.
                            MAIN_WINDOW_INTERNAL_ERROR_WHILE_SAVING);
            }
            sLogger.error(errorMessage, t);
        }

        return errorMessage;
    }

    private void warnAutoSaveFailing(StringBuilder formattedErrorMessages)
    {
        // Runs on the display thread, which Display.getCurrent requires. Reporting is switched off
        // first, so runs that end before the user answers queue no more dialogs.
        setReportErrors(false); // at least until the user sees the dialog

        String message =
            fI18n.format(Messages.AUTO_SAVE_DIALOG_MESSAGE);
        message = message.replace("%Errors%", formattedErrorMessages.toString());
        final Display display = Display.getCurrent();
        Shell activeShell = display.getActiveShell();
        AskIfAgainMessageDialog messageDialog = new AskIfAgainMessageDialog(
            activeShell, fI18n, fI18n.format(Messages.AUTO_SAVE_ERROR_TITLE), null,
            message, 1,
            new String[]{ fI18n.format(Messages.AUTO_SAVE_SEND_ERROR_REPORT),
                          fI18n.format(com.obrivik.ui.swt.Messages.GENERAL_OK)}, 0);
        // Index 0 is the first label in the array, the "send error report" button.
        int button = messageDialog.open();
        if (button == 0)
        {
            // user pressed "send error report"
            ObriVik.sendFeedback(
                "Auto-Save-Fehler", "", "", true, false, true);
        }
        // The dialog's "ask again" choice decides whether later failures show the dialog again.
        setReportErrors(messageDialog.getAskAgain());
    }

    private synchronized void setReportErrors(boolean flag)
    {
        fReportErrors = flag;
    }

    private synchronized boolean getReportErrors()
    {
        return fReportErrors;
    }

    private String makeFileTimestampString()
    {
        StringBuilder sb = new StringBuilder();

        Calendar calendar = Calendar.getInstance();

        sb.append('_');

        sb.append(calendar.get(Calendar.YEAR));
        sb.append('-');
        // Calendar.MONTH counts from 0, so January, stored as 0, is written as "01". The whole
        // stamp has the form "_YYYY-MM-DD_HH-MM-SS".
        appendTwoDigitNumber(sb, calendar.get(Calendar.MONTH) + 1);
        sb.append('-');
        appendTwoDigitNumber(sb, calendar.get(Calendar.DAY_OF_MONTH));
        sb.append('_');
        appendTwoDigitNumber(sb, calendar.get(Calendar.HOUR_OF_DAY));
        sb.append('-');
        appendTwoDigitNumber(sb, calendar.get(Calendar.MINUTE));
        sb.append('-');
        appendTwoDigitNumber(sb, calendar.get(Calendar.SECOND));

        return sb.toString();
    }

    private void appendTwoDigitNumber(StringBuilder sb, int number)
    {
        // Pads only values 0 to 9 with one zero. Larger values are written unchanged.
        if (number < 10)
        {
            sb.append('0');
        }
        sb.append(number);
    }

    /**
     * Runs on the display thread. The result is an empty collection if cloning throws, and the synchronized
     * accessors make the stored collection visible to the polling job thread.
     */
    static class OpenDocumentCloner implements Runnable
    {
        /**
         * This stays null until run has finished, and the polling loop in perform takes null to
         * mean "not ready yet".
         */
        private Collection<ObriVikDocument> fClonedDocuments;

        @Override
        public void run()
        {
            try
            {
                long startTime = System.currentTimeMillis();
                Collection<ObriVikDocument> clonedDocuments = ObriVik.cloneOpenDocuments();
                long endTime = System.currentTimeMillis();
                // Timing is logged only when there was something to clone.
                if (clonedDocuments.size() > 0)
                {
                    sLogger.info("Cloning open documents: " + (endTime - startTime));
                }
                setClonedDocuments(clonedDocuments);
            }
            catch (Throwable t)
            {
                sLogger.error("Failed to clone open documents.", t);
                setClonedDocuments(new ArrayList<ObriVikDocument>());
            }
        }

        private synchronized void setClonedDocuments(Collection<ObriVikDocument> clonedDocuments)
        {
            fClonedDocuments = clonedDocuments;
        }

        public synchronized Collection<ObriVikDocument> getClonedDocuments()
        {
            return fClonedDocuments;
        }
    }
}
