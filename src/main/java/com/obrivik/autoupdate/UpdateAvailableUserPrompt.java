/*
 * Shows an "update available" dialog and, on request, a window with the release notes of the
 * offered updates, then picks which job the job thread runs next. open() builds the message and
 * shows a non-blocking UpdateDialog. Its "show changes" button calls showChangesWindow, which
 * fetches the notes once through findChangesSinceVersion and filterLanguage and caches them.
 * Closing the dialog hands the proceed or cancel job to setNextJob. The two store methods record
 * the newest offered version and the newest version whose notes were shown in the global settings.
 */
package com.obrivik.autoupdate;

import com.obrivik.i18n.I18n;
import com.obrivik.jobthread.Job;
import com.obrivik.jobthread.JobThread;
import com.obrivik.jobthread.MessageUserPrompt;
import com.obrivik.jobthread.UserPrompt;
import com.obrivik.ui.swt.ObriVik;
import com.obrivik.ui.swt.settings.Settings;
import com.obrivik.update.UpdateDescription;
import com.obrivik.util.NetworkUtils;
import com.obrivik.util.StringResource;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

/**
 * Holds the jobs for both outcomes, the list of update descriptions, the optional showcase HTML
 * and the cached notes, all shared by the outer class and its dialog.
 */
public class UpdateAvailableUserPrompt extends UserPrompt {

    private static final Logger sLogger = Logger.getLogger(UpdateAvailableUserPrompt.class);

    private final I18n fI18n;

    private final List<UpdateDescription> fUpdatesDescriptions;

    private final Job fProceedJob;
    private final Job fCancelJob;

    /**
     * Stays null until the notes are fetched successfully; a failed fetch leaves it null, so the
     * next opening of the changes window tries again.
     */
    private String fChangedSinceLastVersion;
    private final String fShowCaseContents;
    /**
     * Kept so that a second request while the window is still open reactivates it instead of
     * opening another one.
     */
    private Shell fChangesShell;

    public UpdateAvailableUserPrompt(
        final JobThread jobThread,
        final List<UpdateDescription> updateDescriptions,
        final String showCaseContents,
        final Job proceedJob, final Job cancelJob
    )
    {
        super(jobThread);

        this.fI18n = jobThread.getI18n();
        this.fUpdatesDescriptions = updateDescriptions;
        this.fShowCaseContents = showCaseContents;
        this.fProceedJob = proceedJob;
        this.fCancelJob = cancelJob;
    }

    @Override
    public void open()
    {
        final String message =
            this.fI18n.format(Messages.UPDATE_AVAILABLE_MESSAGE)
            .replaceAll("%AppName%", "ObriVik")
            .replaceAll("%NewVersionName%", this.fUpdatesDescriptions.get(0).getPrettyVersion())
            .replaceAll("%CurrentVersionName%", ObriVik.sAppVersionString)
        ;

        // The message fills in the first list entry's pretty version and the running version; the
        // replacement values go through replaceAll's replacement syntax.
        final UpdateDialog dialog = new UpdateDialog(message);

        // Without blocking, open() returns at once; the next job is only chosen later, when the
        // dialog closes.
        dialog.setBlockOnOpen(false);
        dialog.open();
    }

    /**
     * Concatenates the language-filtered release notes of every update, in list order, fetching
     * each distinct URL once, so two updates sharing a notes page add its text only once.
     */
    private String findChangesSinceVersion()
    throws IOException
    {
        final StringBuilder contents = new StringBuilder();

        final HashSet<String> urls = new HashSet<String>();

        final String language = Locale.getDefault().getLanguage();

        for( final UpdateDescription updateDescription : this.fUpdatesDescriptions ) {
            final String url = updateDescription.getReleaseNotesUri();
            if( urls.contains(url) ) {
                continue;
            }
            urls.add(url);

            try {
                contents.append(
                    this.filterLanguage(
                        NetworkUtils.getFileContentFromServer(url),
                        language
                    )
                );
            }
            catch( MalformedURLException e ) {
                // A malformed URL is rethrown with the URL in the message; any other IOException
                // from the fetch propagates unchanged.
                throw new IOException("Malformed changes URL in versions file: '" + url + "'");
            }
        }

        return contents.toString();
    }

    /**
     * Keeps text outside language markers and text after a marker naming the given language,
     * compared ignoring case. Example with language "de": "A<!-- lang-de -->B<!-- lang-en -->C"
     * gives "ABC"; with "fr" it gives "AC". A is kept because the flag starts true, B and C follow
     * their markers, and text after the last marker is kept whatever that marker named. The
     * markers themselves are never copied.
     */
    private String filterLanguage(final String contents, final String language) {
        final StringBuilder filteredContents = new StringBuilder();

        final int contentsLength = contents.length();

        boolean wasLanguageCommonForAllOrCurrentLanguage = true;

        int lastI = 0;
        while( lastI < contentsLength ) {
            final int i = contents.indexOf("<!-- lang-", lastI);

            String commentLanguage = "";

            int commentEndI = 0;

            int j;

            if( i < 0 ) {
                j = contentsLength;
                // Past the last marker the flag is reset to true, so the tail is copied regardless
                // of the preceding marker.
                wasLanguageCommonForAllOrCurrentLanguage = true;
            } else {
                commentEndI = contents.indexOf(" -->", i);

                // A marker naming fewer than two characters leaves commentLanguage empty, so the
                // section after it is dropped unless the language is empty too.
                if( commentEndI >= i + "<!-- lang-".length() + 2 ) {
                    commentLanguage =
                        contents.substring(
                            i + "<!-- lang-".length(),
                            commentEndI
                        );
                }

                j = i;
            }

            // Copies the text between the previous marker's end and this marker, or the rest of
            // the input.
            final String part = contents.substring(lastI, j);

            if( wasLanguageCommonForAllOrCurrentLanguage ) {
                filteredContents.append(part);
            }

            // This decides whether the section after the current marker is copied on the next
            // pass.
            wasLanguageCommonForAllOrCurrentLanguage = language.equalsIgnoreCase(commentLanguage);

            // Continue behind the closing " -->" of the language marker
            if( i >= 0 && commentEndI > 0 ) {
                j = commentEndI + 4;
            } else if( i >= 0 ) {
                // An unterminated marker ends the scan.
                j = contentsLength;
            }

            lastI = j;

        }

        System.out.println(filteredContents.toString());
        return filteredContents.toString();
    }

    /**
     * Must run on the thread owning parentShell; it may fetch the notes over the network before
     * the window opens.
     */
    private void showChangesWindow(final Shell parentShell) {
        if( this.fChangesShell != null && !this.fChangesShell.isDisposed() ) {
            this.fChangesShell.setActive();
            return;
        }

        this.fChangesShell = new Shell(parentShell);

        final StringBuilder cssBuilder =
            StringResource.readStringFromStream(
                "changes-style.css",
                this.getClass(),
                null
            );

        String css = null;

        try {
            final String pattern = "SYSTEM_FONT_NAME";
            final String systemFontName =
                this.fChangesShell.getFont().
                    getFontData()[0].getName()
                ;
            // Advancing past each inserted name keeps a font name that contains the placeholder
            // from being replaced again.
            int i = 0;
            while( (i = cssBuilder.indexOf(pattern, i)) >= 0 ) {
                cssBuilder.replace(i, i+pattern.length(), systemFontName);
                i += systemFontName.length();
            }
            css = cssBuilder.toString();
        }
        catch( Exception e ) {
            // Silently ignore
        }

        final Browser browser = new Browser(this.fChangesShell, SWT.NONE);

        final StringBuilder html = new StringBuilder();
        html.append("<!DOCTYPE html>\n");
        html.append("<html><head>\n\n");
        html.append("<title>");
        html.append(this.fI18n.format(Messages.UPDATE_AVAILABLE_CHANGES_TITLE));
        html.append("</title>\n");
        html.append("<meta charset=\"UTF-8\"/>\n");
        html.append("<meta name=\"viewport\" ");
        html.append("content=\"width=device-width, initial-scale=1.0\"/>\n");
        if( css != null && css.length() > 0 ) {
            html.append("<style type=\"text/css\" media=\"screen\">\n");
            html.append(css);
            html.append("</style>\n");
        }
        html.append("</head>");
        html.append("<body>");
        if( this.fChangedSinceLastVersion == null ) {
            try {
                this.fChangedSinceLastVersion = this.findChangesSinceVersion();
            }
            catch( IOException e ) {
                sLogger.error("Update report could not be loaded.", e);
            }
        }
        // An empty result counts like a failed fetch and shows the localized error paragraph.
        if( this.fChangedSinceLastVersion != null && this.fChangedSinceLastVersion.length() > 0 ) {
            html.append(this.fChangedSinceLastVersion);
        } else {
            html.append("<p>");
            html.append(this.fI18n.format(Messages.UPDATE_AVAILABLE_ERROR_LOADING_REPORT));
            html.append("</p>");
        }
        html.append("</body></html>");

        browser.setText(html.toString(), false);
        browser.addLocationListener(new LocationListener() {
            @Override
            public void changing(final LocationEvent paramLocationEvent) {
                // Only http and https targets are opened in the external browser and cancelled in
                // place; anything else, such as the page loaded by setText, proceeds.
                if( ! paramLocationEvent.location.startsWith("http://")
                    && ! paramLocationEvent.location.startsWith("https://") ) {
                    return;
                }
                ObriVik.openLinkInExternalBrowser(paramLocationEvent.location);
                paramLocationEvent.doit = false;
            }

            @Override
            public void changed(final LocationEvent paramLocationEvent) {
                // Intentionally left blank
            }
        });
        browser.pack();

        this.fChangesShell.setText(this.fI18n.format(Messages.UPDATE_AVAILABLE_CHANGES_SHELL_TITLE));
        this.fChangesShell.setLayout(new FillLayout());
        this.fChangesShell.open();

        // Runs after every successful opening, even when the notes are empty, as long as the fetch
        // did not fail.
        this.storeReleaseNotesShown();
    }

    private void storeReleaseNotesShown() {
        // Records the last list entry's version, and only once notes have been fetched without
        // error.
        if( this.fChangedSinceLastVersion != null && this.fUpdatesDescriptions.size() > 0 ) {
            final Settings settings = ObriVik.getGlobalSettings();
            if( settings != null ) {
                final UpdateDescription latestUpdate =
                    this.fUpdatesDescriptions.get(this.fUpdatesDescriptions.size() - 1);
                settings.put(
                    "changelog displayed",
                    latestUpdate.getVersion().toString()
                );
            }
        }
    }

    /**
     * Called on every button press, so merely answering the dialog records the last list entry's
     * version as offered.
     */
    private void storeLatestVersionOffered() {
        if( this.fUpdatesDescriptions.size() > 0 ) {
            final Settings settings = ObriVik.getGlobalSettings();
            if( settings != null ) {
                final UpdateDescription latestUpdate =
                    this.fUpdatesDescriptions.get(this.fUpdatesDescriptions.size() - 1);
                settings.put(
                    "update offered",
                    latestUpdate.getVersion().toString()
                );
            }
        }
    }

    /**
     * Button indexes are 0 for starting the download, 1 for showing changes and 2 for later; 0 is
     * the default button.
     */
    public class UpdateDialog extends MessageDialog
    {
        public UpdateDialog(final String message) {
            super(
                null,
                fI18n.format(Messages.UPDATE_AVAILABLE_PROMPT_TITLE),
                null,
                message,
                MessageDialog.INFORMATION,
                new String[] {
                    fI18n.format(Messages.UPDATE_AVAILABLE_START_DOWNLOAD),
                    fI18n.format(Messages.UPDATE_AVAILABLE_SHOW_CHANGES),
                    fI18n.format(Messages.UPDATE_AVAILABLE_DOWNLOAD_LATER)
                },
                0
            );
        }

        @Override
        public int getShellStyle() {
            return MessageUserPrompt.getShellStyle(super.getShellStyle());
        }

        @Override
        protected Control createCustomArea(Composite parent) {
            // Without showcase HTML the dialog has no custom area.
            if( fShowCaseContents == null ) {
                return null;
            }
            try {
                final Browser b = new Browser(parent, SWT.BORDER);
                b.setText(fShowCaseContents);
                final GridData gd = new GridData(SWT.FILL, SWT.FILL, true, false);
                // Fixed at 200 pixels high, stretching only horizontally.
                gd.heightHint = 200;
                b.setLayoutData(gd);
                b.addLocationListener(new LocationListener() {
                    @Override
                    public void changing(LocationEvent paramLocationEvent) {
                        // Every navigation inside the showcase is cancelled but the about:blank
                        // page that setText loads (cancelling it leaves the showcase empty); only
                        // http and https links are handed to the system's default handler.
                        // Lowercasing with Locale.ROOT keeps the scheme check independent of the
                        // user's locale.
                        final String location = paramLocationEvent.location;
                        if( "about:blank".equals(location) ) {
                            return;
                        }
                        paramLocationEvent.doit = false;
                        if( location == null ) {
                            return;
                        }
                        final String lowerLocation = location.toLowerCase(Locale.ROOT);
                        if( lowerLocation.startsWith("http://") || lowerLocation.startsWith("https://") ) {
                            Program.launch(location);
                        }
                    }

                    @Override
                    public void changed(LocationEvent paramLocationEvent) {
                    }
                });
                return b;
            }
            catch( Throwable ignored ) {
                // Creating an embedded browser can fail on systems without browser support; the
                // dialog is then shown without the showcase.
                sLogger.info("Browser could not be embedded", ignored);
                // We'll live without showcase
                return null;
            }
        }

        @Override
        protected void buttonPressed(final int buttonId) {
            storeLatestVersionOffered();
            // Button 1 skips super.buttonPressed, so the dialog stays open while the changes
            // window is shown; a failure becomes an error box instead of closing it.
            if( buttonId == 1 ) {
                try {
                    showChangesWindow(getShell());
                } catch( final Throwable t ) {
                    sLogger.info("Changes window could not be opened.", t);
                    final MessageBox dialog = new MessageBox(getShell(), SWT.ICON_ERROR | SWT.OK);
                    dialog.setText(fI18n.format(Messages.UPDATE_AVAILABLE_SHOW_CHANGES_ERROR_TITLE));
                    dialog.setMessage(fI18n.format(Messages.UPDATE_AVAILABLE_SHOW_CHANGES_ERROR_MESSAGE));
                    dialog.open();
                }
            } else {
                super.buttonPressed(buttonId);
            }
        }

        @Override
        public boolean close() {
            // Return code 0 comes from the download button; every other code, including "later",
            // schedules the cancel job.
            if( getReturnCode() == 0 ) {
                UpdateAvailableUserPrompt.this.setNextJob(
                    UpdateAvailableUserPrompt.this.fProceedJob
                );
            } else {
                UpdateAvailableUserPrompt.this.setNextJob(
                    UpdateAvailableUserPrompt.this.fCancelJob
                );
            }
            return super.close();
        }
    }

}
