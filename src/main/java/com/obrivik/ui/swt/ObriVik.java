/*
 * Boots and drives the desktop application from static state: main sets up logging, platform,
 * display, a loopback single-instance handshake, translations, plug-ins, actions, fonts, license
 * validation, updates and autosave, parses the command line, then runs the event loop. When idle,
 * that loop shows the start dialog whenever sRunNewWindowDialog is set, or else runs one queued
 * idle runnable. Files become windows through openOrImportDocument, which tries the importer
 * preferred for the extension and then every other one, and createMainWindow, which records
 * windows in sWindows. Background threads report back through the display; errors escaping the
 * loop reach showCrashDialog, which saves and can mail the in-memory log.
 */
package com.obrivik.ui.swt;

import com.obrivik.autosave.AutosaveJobThread;
import com.obrivik.autoupdate.UpdateJobThread;
import com.obrivik.edit.GlobalSelectionProvider;
import com.obrivik.font.AbstractFontDiscoveryAgent;
import com.obrivik.font.BundledFonts;
import com.obrivik.font.FontDiscoveryFinishedEvent;
import com.obrivik.font.FontDiscoveryListener;
import com.obrivik.font.FontDiscoveryProgressEvent;
import com.obrivik.font.FontFoundEvent;
import com.obrivik.font.FontManager;
import com.obrivik.font.FontManagerFontResolver;
import com.obrivik.i18n.I18n;
import com.obrivik.i18n.I18nManager;
import com.obrivik.i18n.TranslationFileFamily;
import com.obrivik.importers.Importer;
import com.obrivik.importers.ImporterFactory;
import com.obrivik.importers.NativeImporter;
import com.obrivik.importers.smartimport.SmartImporter;
import com.obrivik.importers.utils.FileInputStreamProvider;
import com.obrivik.model.AsynchronousRunner;
import com.obrivik.model.AutoCorrectDocumentSettings;
import com.obrivik.model.AutoCorrectSettings;
import com.obrivik.model.ContentType;
import com.obrivik.model.DocumentType;
import com.obrivik.model.ObriVikDocument;
import com.obrivik.model.Note;
import com.obrivik.model.PropertyIDs;
import com.obrivik.model.SavedFileInfo;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptDocumentCreator;
import com.obrivik.model.ScriptElementFactory;
import com.obrivik.model.TextDocument;
import com.obrivik.model.changes.FragmentRemovedText;
import com.obrivik.model.changes.FragmentRemovedTextXmlReader;
import com.obrivik.model.changes.FragmentRemovedTextXmlWriter;
import com.obrivik.model.compound_text.CompoundDocumentCreator;
import com.obrivik.model.property.OptionPropertyInfo;
import com.obrivik.model.structure.StepLabel;
import com.obrivik.model.testsample.TestDocumentLoader;
import com.obrivik.platform.Platform;
import com.obrivik.text.annotation.AnnotationTextObject;
import com.obrivik.text.annotation.AnnotationTextObjectXmlReader;
import com.obrivik.text.annotation.AnnotationTextObjectXmlWriter;
import com.obrivik.text.languagetool.LanguageToolChecker;
import com.obrivik.text.languagetool.LanguageToolFactory;
import com.obrivik.textengine.FontFamilyInfo;
import com.obrivik.textengine.FontFileInfo;
import com.obrivik.textengine.LibraryVersion;
import com.obrivik.textengine.LogHandler;
import com.obrivik.textengine.TextEngine;
import com.obrivik.textengine.TextEngineRenderer;
import com.obrivik.textengine.TextLayout;
import com.obrivik.ui.swt.dialogs.AboutDialog;
import com.obrivik.ui.swt.dialogs.CouponUtils;
import com.obrivik.ui.swt.dialogs.CrashDialog;
import com.obrivik.ui.swt.dialogs.FeedbackDialog;
import com.obrivik.ui.swt.dialogs.TestModeDialog;
import com.obrivik.ui.swt.dialogs.UnlockDialog;
import com.obrivik.ui.swt.dialogs.WaitForFontsDialog;
import com.obrivik.ui.swt.icons.IconFactory;
import com.obrivik.ui.swt.platform.CocoaUIEnhancer;
import com.obrivik.ui.swt.platform.Win32MouseWheelFilter;
import com.obrivik.ui.swt.platform.Win32ShellUtils;
import com.obrivik.ui.swt.reports.TextDocumentWindow;
import com.obrivik.ui.swt.settings.DefaultSettings;
import com.obrivik.ui.swt.settingspanel.AppSettingsPanel;
import com.obrivik.ui.swt.startdialog.ImportLevel;
import com.obrivik.ui.swt.startdialog.NewsletterSubscriptionInfo;
import com.obrivik.ui.swt.startdialog.StartDialog;
import com.obrivik.ui.swt.startdialog.StartMode;
import com.obrivik.ui.swt.startdialog.StartWith;
import com.obrivik.ui.swt.text.SwtImageAdapter;
import com.obrivik.ui.swt.text.SwtImageAdapterXmlReader;
import com.obrivik.ui.swt.text.SwtImageAdapterXmlWriter;
import com.obrivik.ui.swt.util.CustomCombo;
import com.obrivik.ui.swt.util.IconAction;
import com.obrivik.ui.swt.util.TextButton;
import com.obrivik.ui.swt.util.ToolTipUtils;
import com.obrivik.ui.swt.util.WidgetFactory;
import com.obrivik.update.OsType;
import com.obrivik.update.Version;
import com.obrivik.util.DynamicJarLoader;
import com.obrivik.util.ListenerList;
import com.obrivik.util.RecentItems;
import com.obrivik.util.SizeRestrictedStringWriter;
import com.obrivik.util.StringUtils;
import com.obrivik.validation.FeatureSet;
import com.obrivik.validation.LicenseInfo;
import com.obrivik.validation.TestPeriodInfo;
import com.obrivik.validation.TrustedTime;
import com.obrivik.validation.ValidationJobThread;
import com.obrivik.validation.ValidationListener;
import com.obrivik.xml.XmlObjectManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.apache.commons.io.FileUtils;
import org.apache.commons.net.smtp.AuthenticatingSMTPClient;
import org.apache.commons.net.smtp.SMTPReply;
import org.apache.commons.net.smtp.SimpleSMTPHeader;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.WriterAppender;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.DeviceData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

public class ObriVik {
    private static final Logger sLogger = Logger.getLogger(ObriVik.class);

    /**
     * Created by initPlatform; every runsOn* check, directory lookup and splash-screen call goes
     * through it, so initPlatform has to run before any of them.
     */
    private static Platform sPlatform;

    private static I18n sI18n;

    /**
     * Hidden root shell created in main with style SWT.NONE. The event loop runs until it is
     * disposed, so platformQuit, startDialogClosed and showCrashDialog end the application by
     * disposing it; it also parents dialogs when no other shell is active.
     */
    private static Shell sParentShell;

    /**
     * Window that most recently received SWT.Activate, recorded by the display filter in main;
     * createMainWindow fills it while it is still null. The filter redirects activation of the
     * root shell to it, and showSettings passes it as the invoking window.
     */
    private static DocumentWindow sLastActiveWindow;
    
    /**
     * Created once in main and reused for every new-document choice; it is opened without blocking
     * and reports its result through startDialogClosed.
     */
    private static StartDialog sStartDialog;
    /**
     * Open document windows in the order they were opened. It is created in main only after the
     * display and actions exist, so methods that can run earlier (mainWindowClosed,
     * isWindowAreaOccupied, startDialogClosed) test it for null first.
     */
    private static List<DocumentWindow> sWindows;
    /**
     * Receivers of documentWindowOpened and documentWindowClosed; a listener added late is
     * replayed the windows already open.
     */
    private static ListenerList<ObriVikListener> sListeners;
    
    /**
     * Shared actions built by initActions after translations load; the macOS application menu and
     * the document windows reuse the same instances, so check state and accelerators stay in sync.
     */
    public static Action sNewAction;
    public static Action sOpenAction;
    public static Action sQuitAction;
    public static Action sPreferencesAction;
    public static Action sAboutAction;
    public static Action sSendCrashlogsAction;
    public static Action sShowToolTipsAction;

    /**
     * When true, showTestModeDialog skips its one-time check and shows the dialog on every call.
     */
    public static boolean sTestExpire = false;
    /**
     * Set by --empty: instead of the startup start dialog, a new movie document starting with the
     * script opens directly.
     */
    public static boolean sStartEmptyMode = false;

    /**
     * main sets this to false on macOS at startup; a later --quit-after-last-window-closed option
     * turns it back on because arguments are parsed afterwards. platformQuit disposes the root
     * shell only while it is true.
     */
    public static boolean sQuitAfterLastWindowClosed = true;
    
    /**
     * Cleared by the --no-compression option.
     */
    public static boolean sCompressDocuments = true;

    public static boolean sShowDebugActions = false;
    
    /**
     * Set by the --force-update option.
     */
    public static boolean sForceUpdate = false;
    
    /**
     * Boolean preference behind the crash-log checkbox; getSendCrashlogAutmatically treats a
     * missing value as false.
     */
    private static final String sSendCrashlogAutmaticallyKey = "send crashlog autmatically";
    
    /**
     * The five license fields start empty, are loaded from global settings in main and are
     * overwritten and stored again by adoptLicenseInfo after each validation result.
     */
    private static String sLicense = "";
    private static final String sLicenseKey = "license";
    
    private static String sLicenseName = "";
    private static final String sLicenseNameKey = "licenseName";
    
    private static String sLicenseEmail = "";
    private static final String sLicenseEmailKey = "licenseEmail";
    
    private static String sLicenseProduct = "";
    private static final String sLicenseProductKey = "licenseProduct";
    
    private static String sLicenseVersion = "";
    private static final String sLicenseVersionKey = "licenseVersion";
    
    /**
     * Settings key of the stored activation time in milliseconds; adoptLicenseInfo writes it only
     * when a validated key differs from the previous one, and main reads it into
     * sInitialValidationDate.
     */
    private static final String sActivationDateKey = "dq.fad";
    
    /**
     * Time of the last successful validation, null until one is stored or received. setLicenseKey
     * and startValidation forward it to the validation thread only while the key it belongs to is
     * still in use.
     */
    private static Date sLastValidationDate;
    private static final String sLastValidationDateKey = "dq.lvd";
    
    /**
     * Starts as the stored last validation date and is replaced by the stored activation date when
     * one exists.
     */
    private static Date sInitialValidationDate;
    
    /**
     * Date of the first run, fixed by establishDateOfFirstRun, which has to run before
     * startValidation because the test-mode start date is derived from it.
     */
    private static Date sInstallationDate;
    private static final String sInstallationDateKey = "dq.frd";
    
    /**
     * Persisted result of the last adoptLicenseInfo call; main passes it to validateNow on
     * startup.
     */
    private static boolean sLastValidationSuccessful = false;
    private static final String sLastValidationSuccessfulKey = "dq.avas";
    
    /**
     * Request flag polled by the idle branch of the event loop: when true the next idle pass calls
     * showStartDialog, which clears it. Most open, close and activate paths reset it to whether
     * sWindows is empty, so the start dialog returns whenever no document is open.
     */
    private static boolean sRunNewWindowDialog = true;

    /**
     * Registry of known font families, built by initFontManager and shared with the text engine
     * through a FontManagerFontResolver.
     */
    private static FontManager sFontManager;
    /**
     * Non-null only while background font discovery runs; fontDiscoveryFinished sets it to null,
     * and the waiting methods treat null as finished.
     */
    private static FontDiscoveryAgent sFontDiscoveryAgent;
    
    
    public static final String sAppName = "ObriVik";
    /**
     * Version object built from this class by LibraryVersion; sAppVersion is its string form, used
     * in the HTTP user agent and crash log file names, and sAppVersionString the pretty form shown
     * to users and checked for BETA in showCrashDialog.
     */
    public static final LibraryVersion sAppVersionObject = new LibraryVersion(ObriVik.class);
    public static String sAppVersion = sAppVersionObject.getString();
    public static String sAppVersionString = Version.parse(sAppVersion).toPrettyString();

    /**
     * Set by --fake-install-path= and --fake-feature-showcase-url=; each option needs a non-empty
     * value to take effect.
     */
    public static String sFakeInstallPath = null;
    public static String sFakeFeatureShowcaseUrl = null;

    /**
     * Global preferences handed to main; most settings keys in this class are read from and
     * written to it, and OneTimeInfos receives the same object.
     */
    public static DefaultSettings sGlobalSettings;
    public static String sDocumentSettingsRoot;
    
    /**
     * Created lazily by showSettings and reused; mainWindowClosed closes it when the last document
     * window goes away.
     */
    public static AppSettingsPanel sAppSettingsPanel = null;
    
    public static RecentItems sRecentFiles;
    
    /**
     * Runs work on the display thread, immediately queued or after a delay; main assigns it before
     * any command-line or autosaved document is created.
     */
    public static AsynchronousRunner sAsynchronousRunner;
    
    /**
     * Current feature mode and version; the validation callbacks and adoptLicenseInfo switch it
     * between FREE, TEST, BETA and PAID, and initFeatureSet reacts to the switches.
     */
    private static FeatureSet sFeatureSet;
    
    /**
     * Stays null when --no-updates was given, so checkForUpdate and the PAID branch of
     * adoptLicenseInfo test it first.
     */
    private static UpdateJobThread sUpdateJobThread;
    
    /**
     * Latest heading and text received from testModeStatusChanged; showTestModeDialog displays
     * them.
     */
    private static String sTestModeHeading;
    private static String sTestModeDescription;

    /**
     * Background license checker; its listener forwards every callback to the display thread.
     */
    private static ValidationJobThread sValidationJobThread;
    /**
     * Notified of validation start and finish on the display thread; addValidationListener also
     * pushes the current license info at once.
     */
    private static ListenerList<ValidationListener> sValidationListeners;
    
    /**
     * Created by startAutosave after any restore prompt; cleanAutosaveDirectory stops and joins it
     * before deleting the autosave files.
     */
    private static AutosaveJobThread sAutosaveJobThread;
    
    /**
     * Milliseconds of the last edit, read from settings by startValidation (-1 when absent) and
     * refreshed by updateLastEditTime.
     */
    private static long sLastEditTime = 0;
    private static final String sLastEditTimeKey = "dq.rllet";
    
    /**
     * True while a delayed store of sLastEditTime is pending, so a burst of edits schedules only
     * one timer.
     */
    private static boolean sLastEditTimeStorageScheduled = false;

    /**
     * Base of help wiki links, formatted from translations right after initI18n.
     */
    public static String sWikiBase;

    /**
     * showCrashDialog shows at most one dialog per 5000 ms; further errors inside that interval
     * are only logged.
     */
    private static final int kMaxErrorDisplayIntervalInMilliseconds = 5*1000;    

    /**
     * Makes warnBundledFontFailedToLoad warn once per run no matter how many font files fail.
     */
    private static boolean sWarnedFontLoadingError = false;

    // the log is kept in memory so that it can be saved or sent after a crash
    private static final int kMaxMemoryLogSizeInChars = 1 * 1024 * 1024;
    /**
     * setupLogging attaches it to the root logger; saveCrashLog writes its text to disk and
     * sendFeedback appends it to the mail when a log is requested.
     */
    private static final StringWriter sMemoryLog = new SizeRestrictedStringWriter(kMaxMemoryLogSizeInChars);
    
    /**
     * FIFO queue filled by scheduleIdleRunnable from any thread; the event loop runs one entry per
     * idle pass, and only while the start dialog is not requested.
     */
    private static List<Runnable> sIdleRunnables;

    /**
     * Single instances shared by every document window; the compound creator also goes to the
     * autosave thread.
     */
    private static CompoundDocumentCreator sCompoundDocumentCreator;
    
    private static LanguageToolChecker sLanguageToolChecker;

    /**
     * Server-side listener created by initSingleInstanceSocket when this is the first instance;
     * main starts it only after its own command-line documents are opened.
     */
    private static Thread sSingleInstanceSocketThread;

    /**
     * Entry point called with settings supplied by the caller. Order matters: logging, platform
     * and display first, then the single-instance check (which may exit), translations, actions
     * and root shell, then collections, fonts, license, validation, updates and autosave, and
     * finally command-line documents before the event loop.
     */
    public static void main(String[] args, DefaultSettings settings, String documentSettingsRoot) {
        // Stored first because icon size, license fields, dates and recent files are all read from
        // these settings below.
        sGlobalSettings = settings;
        sDocumentSettingsRoot = documentSettingsRoot;

        // Runs before anything else logs, so the in-memory log also captures the startup line that
        // follows.
        setupLogging();

        sLogger.debug("ObriVik " + sAppVersion + " starting"
                + ", SWT platform: " + SWT.getPlatform() + ", " + System.getProperty("os.name") + " " + System.getProperty("os.version")
                + ", Java: " + System.getProperty("java.version") + ", Architecture: " + System.getProperty("os.arch")
                + ", Max memory: " + (Runtime.getRuntime().maxMemory() / 1024 / 1024) + "MiB"
                + ", Language: " + Locale.getDefault().getLanguage());

        // The http.agent system property becomes the User-Agent of the JDK's HTTP connections,
        // "ObriVik/" followed by the version string.
        System.setProperty("http.agent", "ObriVik/" + sAppVersion);

        // Required before runsOnWindows, runsOnMacOSX and any directory lookup below.
        initPlatform();

        Display.setAppName(sAppName);
        Display.setAppVersion(sAppVersionString);
        
        Display sDisplay;
        boolean checkForLeaks = false;
        // --check-leaks is matched case-insensitively; it creates a display with
        // DeviceData.tracking so LeakTracker can list graphics resources that were allocated but
        // not disposed. Otherwise the default display is used.
        for (String arg : args) {
            if ("--check-leaks".equalsIgnoreCase(arg)) {
                checkForLeaks = true;
                break;
            }
        }
        if (checkForLeaks) {
            DeviceData data = new DeviceData();
            data.tracking = true;
            sDisplay = new Display(data);
            new LeakTracker().open();
        } else {
            sDisplay = Display.getDefault();
        }

        // May end the JVM right here when another running instance accepts the arguments; it needs
        // the display because the listener thread it prepares opens documents through it.
        initSingleInstanceSocket(args, sDisplay);

        // Translations must exist before sWikiBase, initActions and every dialog below format
        // messages.
        initI18n();
        sWikiBase = sI18n.format(Messages.DRAMA_QUEEN_WIKI_LINK_BASE);
        
        // Plug-in jars are added to the class path before importers, language checking and fonts
        // are touched.
        initPlugins();
        
        // Handles three display-level events: files handed over by the operating system, a request
        // to close the whole application, and activation of the application.
        Listener openDocumentListener = new Listener() {
            public void handleEvent(Event event) {
                switch (event.type) {
                    case SWT.OpenDocument:
                        sLogger.trace("Received SWT.OpenDocument: " + event.text);
                        if (event.text != null) {
                            // Captured before opening because openDocument adds to sWindows; if
                            // the list was empty and no longer is, the document became the first
                            // window and the start dialog is closed.
                            boolean openInFirstWindow = sWindows.size() == 0;
                            openDocument(event.text, null);
                            sRunNewWindowDialog = sWindows.size() == 0;
                            //if a document window was opened as the first window, close the start dialog
                            if (!sRunNewWindowDialog && openInFirstWindow) {
                                sLogger.trace("Closing Startpanel");
                                sStartDialog.cancel();
                            }
                        }
                        break;
                    case SWT.Close:
                        // Vetoes the close request when quit could not close every document
                        // window.
                        if (!quit()) event.doit = false;
                        break;
                    case SWT.Activate:
                        sLogger.debug("Received SWT.Activate");
                        // If the start dialog is showing it is brought to the front; otherwise the
                        // flag is recomputed so reactivating an application without windows shows
                        // the start dialog again.
                        Shell shell = sStartDialog.getShell(); 
                        if (shell == null || shell.isDisposed()) sRunNewWindowDialog = sWindows.size() == 0;
                        else shell.forceActive();
                        break;
                }
            }
        };
        sDisplay.addListener(SWT.Activate, openDocumentListener);
        sDisplay.addListener(SWT.OpenDocument, openDocumentListener);
        sDisplay.addListener(SWT.Close, openDocumentListener);
        
        WidgetFactory.init(sDisplay);

        IconFactory.IconSizeMode iconSizeMode = IconFactory.IconSizeMode.AUTO;
        // A missing or unknown setting makes valueOf throw, which leaves AUTO in place; for
        // example a null value from get throws and the icons use AUTO sizing.
        String iconSizeModeString = sGlobalSettings.get("icon size mode", null);
        try {
            iconSizeMode = IconFactory.IconSizeMode.valueOf(iconSizeModeString);
        } catch (Exception x) {}
        IconFactory.init(sDisplay, iconSizeMode);
        ActionContributionItem.setUseColorIconsInToolbars(false);

        initActions();
        // The hidden root shell is made only after the actions exist, and before
        // validateArchitecture, which uses it as its message parent.
        sParentShell = new Shell(sDisplay, SWT.NONE);
        addAppShellIcons(sParentShell);
        
        // Shows an error and exits with status 1 on a ppc CPU before any further setup.
        validateArchitecture();
        
        // On macOS the application stays alive after its last window closes; elsewhere it quits.
        sQuitAfterLastWindowClosed = !ObriVik.runsOnMacOSX();

        // Remember the last activated document window; activating the root shell is redirected to that window.
        sDisplay.addFilter(SWT.Activate, new Listener() {
            public void handleEvent(Event event) {
                // Display filters see Activate for every widget before ordinary listeners; only
                // shells matter here.
                if (!(event.widget instanceof Shell)) {
                    return;
                }

                Shell shell = (Shell)event.widget;
                // Shells whose data is a DocumentWindow are recorded as the last active window.
                if (shell.getData() instanceof DocumentWindow) {
                    if (shell.getData() instanceof DocumentWindow) {
                        sLastActiveWindow = (DocumentWindow)shell.getData();
                    }
                } else if (shell == sParentShell) {
                    sLogger.debug("activate root shell");
                    // Activating the hidden root shell is cancelled and focus goes to the last
                    // active document window instead, unless that window's shell is already gone.
                    event.doit = false;
                    if (sLastActiveWindow != null) {
                        Shell windowShell = sLastActiveWindow.getShell();
                        if (windowShell == null || windowShell.isDisposed()) {
                            return;
                        }
                        windowShell.setActive();
                    }
                }
            }
        });

        // Created only on Windows and disposed after the event loop ends.
        Win32MouseWheelFilter win32MouseWheelFilter = null;
        if (ObriVik.runsOnWindows()) {
            win32MouseWheelFilter = new Win32MouseWheelFilter(sDisplay);
        }

        // These collections come into existence only here, so nothing above this point may add
        // windows, listeners or idle runnables.
        sWindows = new ArrayList<DocumentWindow>();
        sListeners = new ListenerList<ObriVikListener>();
        sValidationListeners = new ListenerList<ValidationListener>();
        sIdleRunnables = new ArrayList<Runnable>();
        
        sCompoundDocumentCreator = new CompoundDocumentCreator();
        
        sLanguageToolChecker = new LanguageToolChecker(new LanguageToolFactory());
        
        // Any failure while setting up fonts is fatal: the language checker is stopped and the JVM
        // exits with status 0.
        try {
            initFontManager(sDisplay);
        } catch (Throwable t) {
            sLogger.error("failed to init font manager", t);
            sLanguageToolChecker.quit();
            Runtime.getRuntime().exit(0);
            return;
        }
        
        // OneTimeInfos stores its one-time flags in the same settings and needs them before any
        // test mode dialog can appear.
        OneTimeInfos.sGlobalSettings = sGlobalSettings;
        
        // Prunes per-document settings nodes that have not been modified for two months.
        cleanupOldSettings(sDocumentSettingsRoot);
        
        sLicense = sGlobalSettings.get(sLicenseKey, sLicense);
        sLicenseName = sGlobalSettings.get(sLicenseNameKey, sLicenseName);
        sLicenseEmail = sGlobalSettings.get(sLicenseEmailKey, sLicenseEmail);
        sLicenseProduct = sGlobalSettings.get(sLicenseProductKey, sLicenseProduct);
        sLicenseVersion = sGlobalSettings.get(sLicenseVersionKey, sLicenseVersion);

        // -1 marks a missing value; any stored time becomes both the last and, for now, the
        // initial validation date.
        long validationDate = sGlobalSettings.getLong(sLastValidationDateKey, -1); 
        if (validationDate >= 0) {
            sLastValidationDate = new Date(validationDate);
            sInitialValidationDate = sLastValidationDate;
        }

        //initial validation date overwrites last validation date
        long activationDate = sGlobalSettings.getLong(sActivationDateKey, -1); 
        // A stored activation time replaces the initial date; for example stored last-validation
        // 1000 and activation 500 give sLastValidationDate 1000 and sInitialValidationDate 500.
        if (activationDate >= 0) {
            sInitialValidationDate = new Date(activationDate);
        }

        sLastValidationSuccessful = sGlobalSettings.getBoolean(sLastValidationSuccessfulKey, sLastValidationSuccessful);
        
        // The checkbox reflects the stored preference; initActions must already have created it.
        sSendCrashlogsAction.setChecked(getSendCrashlogAutmatically());

        // Recent files live in the root preferences under the recent-file key and notify listeners
        // when they change.
        sRecentFiles = new RecentItems(sGlobalSettings.getRootPreferences(), "recent-file");
        
        // Must precede the start dialog, which receives sFeatureSet in its constructor.
        initFeatureSet();
        
        // macOS only: the application menu gets About and Preferences, and the global menu bar
        // gets a File menu with New, Open, recent files and import entries.
        if (ObriVik.runsOnMacOSX()) {
            new CocoaUIEnhancer("ObriVik").hookApplicationMenu(sDisplay, sAboutAction, sPreferencesAction);
            MenuManager fileMenu = new MenuManager(sI18n.format(Messages.DRAMA_QUEEN_FILE_MENU));
            
            fileMenu.add(sNewAction);
            fileMenu.add(sOpenAction);
            
            //menu manager for recently opened files
            final MenuManager recentFiles = new MenuManager(sI18n.format(Messages.MAIN_WINDOW_RECENT_FILES));
            // Rebuilds the recent-files submenu whenever the list changes, and once immediately
            // below.
            sRecentFiles.addListener(new RecentItems.Listener() {
                public void recentItemsChanged(RecentItems source) {
                    updateRecentFilesMenuManager(recentFiles);
                }
            });
            updateRecentFilesMenuManager(recentFiles);
            fileMenu.add(recentFiles);
            
            MenuManager importMenu = new MenuManager(sI18n.format(Messages.MAIN_WINDOW_IMPORT));
            MainWindow.fillImportMenuManager(importMenu, sI18n, null);
            fileMenu.add(importMenu);
            
            // Inserts the File menu at index 0 of the display's menu bar.
            fileMenu.fill(sDisplay.getMenuBar(), 0);

            //modify default corner radius for rendering combos and buttons
            CustomCombo.setRoundCornerRadius(8);
            TextButton.setRoundCornerRadius(8);
        }
        
        // One start dialog for the whole run; registering it as a validation listener immediately
        // gives it the current license info.
        sStartDialog = new StartDialog(sI18n, sRecentFiles, sFeatureSet, false);
        addValidationListener(sStartDialog);
        
        //search commandline for license keys or other commands
        boolean checkForUpdates = true;
        // First argument pass: only options needed before validation, updates and focus tracking
        // start are handled; the second pass below skips them.
        boolean debugFocus = false;
        final String licenseKeyOption = "--license-key=";
        final String fakeFeatureShowcaseOption = "--fake-feature-showcase-url=";
        final String fakeInstallPathOption = "--fake-install-path=";
        for (String arg : args) {
            // An empty value after --license-key= sets an empty key, unlike the other options,
            // which require a non-empty value.
            if (arg.startsWith(licenseKeyOption) && arg.length() >= licenseKeyOption.length()) {
                sLicense = arg.substring(licenseKeyOption.length());
            } else {
                if (arg.startsWith(fakeFeatureShowcaseOption) && arg.length() > fakeFeatureShowcaseOption.length()) {
                    sFakeFeatureShowcaseUrl = arg.substring(fakeFeatureShowcaseOption.length());
                } else if (arg.equals("--no-updates")) {
                    checkForUpdates = false;
                } else {
                    // Proxy options become JDK networking system properties, and each match ends
                    // this argument's processing with continue. setProperty can throw a
                    // SecurityException, which is only logged.
                    try {
                        final String argHttpProxyHost = "--httpProxyHost=";
                        if (arg.startsWith(argHttpProxyHost) && arg.length() > argHttpProxyHost.length()) {
                            System.setProperty("http.proxyHost", arg.substring(argHttpProxyHost.length()));
                            continue;
                        }

                        final String argHttpProxyPort = "--httpProxyPort=";
                        if (arg.startsWith(argHttpProxyPort) && arg.length() > argHttpProxyPort.length()) {
                            System.setProperty("http.proxyPort", arg.substring(argHttpProxyPort.length()));
                            continue;
                        }
                    } catch (Throwable t) {
                        sLogger.warn("Failed to configure HTTP Proxy", t);
                    }

                    try {
                        final String argHttpsProxyHost = "--httpsProxyHost=";
                        if (arg.startsWith(argHttpsProxyHost) && arg.length() > argHttpsProxyHost.length()) {
                            System.setProperty("https.proxyHost", arg.substring(argHttpsProxyHost.length()));
                            continue;
                        }

                        final String argHttpsProxyPort = "--httpsProxyPort=";
                        if (arg.startsWith(argHttpsProxyPort) && arg.length() > argHttpsProxyPort.length()) {
                            System.setProperty("https.proxyPort", arg.substring(argHttpsProxyPort.length()));
                            continue;
                        }
                    } catch (Throwable t) {
                        sLogger.warn("Failed to configure HTTP Proxy", t);
                    }

                    if (arg.equals("--debug-focus")) {
                        debugFocus = true;
                    } else if (arg.equals("--force-update")) {
                        sForceUpdate = true;
                    }
                }
            }
        }
        
        // FocusManager receives the live sWindows list. The first-run date is established next
        // because startValidation derives the test-mode start date from it.
        FocusManager.init(sDisplay, sWindows, debugFocus);

        //set date of first run
        establishDateOfFirstRun();

        //start validation thread
        startValidation(sDisplay);
        
        //start update thread
        if (checkForUpdates) {
            startUpdateChecker(sDisplay);
        }
        
        //instanciate asynchronous runner
        sAsynchronousRunner = new AsynchronousRunner() {
            public void run(Runnable runnable) {
                sDisplay.asyncExec(runnable); 
            }
            
            public void run(int milliseconds, Runnable runnable) {
                sDisplay.timerExec(milliseconds, runnable); 
            }
        };
        
        Keybindings.init(sDisplay);
        
        // XML object types are registered before startAutosave, which may prompt the user and
        // reopen documents from autosave files.
        initXmlObjectManager();

        //start autosave thread
        startAutosave(sDisplay);
        
        //handle command line parameters 
        for (String arg : args) {
            // Second argument pass; options already consumed above are skipped, and a prefix match
            // suffices, so every --http... proxy option falls into this branch.
            if (arg.equals("--test-expire") || arg.startsWith("--fake-update-url=") || arg.startsWith(fakeFeatureShowcaseOption)
                    || arg.startsWith(licenseKeyOption) || arg.startsWith("--debug-focus") || arg.startsWith("--http") || arg.startsWith("--force-update")) {
                //these params are handled above
            } else if (arg.equals("--empty")) {
                sStartEmptyMode = true;
            } else if (arg.equals("--quit-after-last-window-closed")) {
                sQuitAfterLastWindowClosed = true;
            } else if (arg.startsWith(fakeInstallPathOption) && arg.length() > fakeInstallPathOption.length()) {
                sFakeInstallPath = arg.substring(fakeInstallPathOption.length());
            } else if (arg.equals("--no-compression")) {
                sCompressDocuments = false;
            } else if (arg.equals("--show-debug-actions")) {
                sShowDebugActions = true;
            } else if (arg.startsWith(File.separator) || new File(arg).exists()) { 
                //treat the argument as a document and try openning it
                openDocument(arg, null);
            } else {
                // Arguments starting with the file separator or naming an existing file were
                // opened as documents above, before the event loop runs; anything else lands here.
                sLogger.warn("Ignoring unknown command line parameter which does not appear to be a path to a document: '" + arg + "'");
            }
        }

        // The listener thread starts only now, so documents forwarded by later instances open
        // after those given on this command line.
        if (sSingleInstanceSocketThread != null) {
            sSingleInstanceSocketThread.start();
        }
        
        // No document from the command line means the start dialog appears on the first idle pass.
        sRunNewWindowDialog = sWindows.size() == 0;
        
        // Runs until the root shell is disposed. An idle pass either shows the start dialog, runs
        // one idle runnable, or sleeps; any throwable goes to showCrashDialog and the loop carries
        // on.
        while (!sParentShell.isDisposed()) {
            try {
                if (!sDisplay.readAndDispatch()) {
                    if (sRunNewWindowDialog) {
                        showStartDialog(sWindows.size() == 0);
                    } else {
                        Runnable idleRunnable = getNextIdleRunnable();
                        if (idleRunnable != null) {
                            idleRunnable.run();
                        } else {
                            sDisplay.sleep();
                        }
                    }
                }
            } catch (Throwable t) {
                showCrashDialog(sDisplay, t);
            }
        }

        //if the user quit the application normally, delete remaining auto-saved documents
        cleanAutosaveDirectory();
        
        // Reached only after the loop ended; cleanAutosaveDirectory above has already stopped and
        // joined the autosave thread before deleting its files.
        Keybindings.dispose();

        if (win32MouseWheelFilter != null) {
            win32MouseWheelFilter.dispose();
        }

        // The interface font scale is written back to global settings before the display goes
        // away.
        InterfaceFontScale.getInstance().storeSettings(sGlobalSettings);
        
        sDisplay.dispose();
        // exit ends the JVM even while background threads such as the socket listener are still
        // blocked.
        Runtime.getRuntime().exit(0);
    }

    public static void setupLogging() {
        // allow users to specify their own custom log4j.properties file
        try {
            // A dq-log4j.properties file on the user's Desktop, if present, replaces the log4j
            // configuration; any error is printed and ignored.
            File log4JPropertiesFile = new File(
                    System.getProperty("user.home") + File.separator +
                    "Desktop" + File.separator +
                    "dq-log4j.properties");
            if(log4JPropertiesFile.exists()) {
                System.out.println("Using custom log4j.properties file.");
                PropertyConfigurator.configure(log4JPropertiesFile.getAbsolutePath());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Added after the optional configuration so the memory appender stays attached either way.
        // %r is milliseconds since start, %t the thread, %p the level, %c the logger, %x the
        // nested context and %m%n the message and line break.
        Logger.getRootLogger().addAppender(new WriterAppender(new PatternLayout("%r [%t] %p %c %x - %m%n"), sMemoryLog));

        // Routes native text engine messages into log4j under the logger name they carry;
        // Level.toLevel maps an unknown level name to DEBUG.
        TextEngine.setLogHandler(new LogHandler() {
            @Override
            public void log(String loggerName, String level, String message) {
                Logger logger = Logger.getLogger(loggerName);
                org.apache.log4j.Level log4jLevel = Level.toLevel(level);
                logger.log(log4jLevel, message);
            }
        });
    }

    public static void initPlatform() {
        sPlatform = Platform.create();
    }

    /**
     * The "single instance socket" ensures that only one instance of ObriVik will exist. If the user opens a second instance, the arguments passed
     * to the application will be forwarded to the other instance already running.
     * @param args application arguments to forward.
     * @param display display handling any events.
     */
    private static void initSingleInstanceSocket(String[] args, Display display) {
        InetAddress localhost;
        try {
            // getByName(null) yields the loopback address, so both the probe and the server socket
            // stay on this machine.
            localhost = InetAddress.getByName(null);
        } catch (Exception ex) {
            sLogger.error("Failed to get address to local host", ex);
            return;
        }
        // Probes the five ports 64322 to 64326. A connection that answers the handshake means
        // another instance runs: arguments are forwarded and this JVM exits. A failed connection
        // means this is the first instance, so a server socket is bound on that port instead.
        for (int port = 64322; port < 64327; port++) {
            Socket socket = null;
            try {
                socket = new Socket();
                // Connects with a 2000 ms timeout; the socket then gets the same read timeout, so
                // a silent peer raises SocketTimeoutException and this instance carries on without
                // a listener.
                socket.connect(new InetSocketAddress(localhost, port), 2000);
                
                sLogger.info("Opened single instance socket on port " + port);

                // got a connection, this means another instance of ObriVik is already running
                socket.setSoTimeout(2000);
                OutputStreamWriter writer = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
                BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));

                // identify ObriVik as communication partner
                writer.write("Hello ObriVik\n");
                writer.flush();
                String line = reader.readLine();
                // Any other reply, including end of stream (null), means a different program holds
                // the port; the finally block closes the socket and the next port is tried.
                if (!"Hello yourself".equals(line)) {
                    continue; // not talking to another instance of ObriVik, try the next port
                }

                sLogger.info("Confirmed talking to another ObriVik");
                
                // get the PID of the other ObriVik, so that we can allow it to set the foreground
                line = reader.readLine();
                sLogger.info("Received process ID " + line);
                if (ObriVik.runsOnWindows()) {
                    try {
                        Win32ShellUtils.allowSetForegroundWindow(Integer.parseInt(line.trim()));
                    } catch (Exception x) {
                        sLogger.warn("Unable to allow set foreground", x);
                    }
                }
                
                // send arguments
                sLogger.info("Forwarding arguments to other ObriVik instance");
                // Each non-empty argument is sent as one line, with a newline appended if missing;
                // the receiver ignores lines starting with --, so only paths have an effect there.
                for (String arg : args) {
                    if (arg == null || arg.length() == 0) {
                        continue;
                    }
                    if (!arg.endsWith("\n")) {
                        arg += "\n";
                    }
                    writer.write(arg);
                }

                // Closing the writer closes the socket, which ends the receiver's read loop.
                writer.close();
                
                sLogger.info("Exiting additional ObriVik instance");
                
                // allow another instance to set foreground, but do not continue loading this instance
                Runtime.getRuntime().exit(0);
                return;
            } catch (SocketTimeoutException x) {
                sLogger.info("Socket communication timed out");
                // A timeout during connect or handshake returns without a server socket, so no
                // later instance can forward arguments to this one.
                return;
            } catch (IOException ioe) {
                sLogger.info("Failed to create socket, creating server socket");
                
                // we are the first ObriVik instance
                try {
                    // Backlog 0 lets ServerSocket choose its default queue length, and the socket
                    // listens on loopback only. If binding fails, startup continues without a
                    // listener.
                    ServerSocket serverSocket = new ServerSocket(port, 0, localhost); 
                    // Single instance socket will be started after command line parameters are read
                    sSingleInstanceSocketThread = new SingleInstanceSocketThread(serverSocket, display);
                } catch (IOException ex) {
                    sLogger.error("Failed to create server socket", ex);
                }
                return;
            } finally {
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (IOException ex) {
                        // ignore
                    }
                }
            }
        }
        // Reached only if all five ports were held by programs that failed the handshake; the
        // process then exits with status 0.
        Runtime.getRuntime().exit(0);
    }

    /**
     * A German default language selects Locale.GERMANY, anything else Locale.US; a French system,
     * for example, gets US English.
     */
    public static Locale getSupportedLocale() {
        Locale locale;
        if (Locale.getDefault().getLanguage().equals("de")) {
            locale = Locale.GERMANY;
        } else {
            locale = Locale.US;
        }
        return locale;
    }

    /**
     * Builds default message arguments from messages_default_arguments*.properties. A key
     * I18N_ARGUMENT_name becomes a global default; I18N_ARGUMENT_name_SUFFIX goes to the map for
     * SUFFIX, which is MOVIE, NOVEL or a StepLabel name; those maps are then registered per
     * document type and step label.
     */
    public static void initI18n() {
        Locale locale = getSupportedLocale();

        Properties defaultArgumentsProperties = TranslationFileFamily.loadProperties(locale, ObriVik.class, "messages_default_arguments");
        // Missing properties leave only the built-in documentType and stepLabel arguments.
        if (defaultArgumentsProperties == null) {
            sLogger.error("Failed to load messages_default_arguments*.properties");
            defaultArgumentsProperties = new Properties();
        }
        
        Map<String, Object> defaultArguments = new HashMap<String, Object>();
        Map<String, Object> movieDefaultArguments = new HashMap<String, Object>();
        Map<String, Object> novelDefaultArguments = new HashMap<String, Object>();
        movieDefaultArguments.put("documentType", "movie");
        novelDefaultArguments.put("documentType", "novel");
        
        Map<String, Map<String, Object>> allParameterizedArguments = new HashMap<String, Map<String, Object>>();
        allParameterizedArguments.put("MOVIE", movieDefaultArguments);
        allParameterizedArguments.put("NOVEL", novelDefaultArguments);
        
        Map<StepLabel, Map<String, Object>> stepLabelDefaultArguments = new HashMap<StepLabel, Map<String, Object>>();
        for (StepLabel s : StepLabel.values()) {
            // The same map object is stored under the step label and under its name, so values
            // filled through the name suffix reach the map registered for that label.
            Map<String, Object> parameterizedArguments = new HashMap<String, Object>();
            parameterizedArguments.put("stepLabel", s.name());
            stepLabelDefaultArguments.put(s, parameterizedArguments);
            allParameterizedArguments.put(s.name(), parameterizedArguments); 
        }

        String prefix = "I18N_ARGUMENT_";
        for (Map.Entry<Object, Object> argument : defaultArgumentsProperties.entrySet()) {
            String key = argument.getKey().toString();
            if (!key.startsWith(prefix)) {
                continue;
            }
            String parameterizedName = key.substring(prefix.length());
            // Splits at the first underscore, so argument names cannot contain one while suffixes
            // can; for example I18N_ARGUMENT_title_MOVIE puts title into the movie map, and an
            // unknown suffix is dropped.
            int firstUnderscoreIndex = parameterizedName.indexOf('_');
            if (firstUnderscoreIndex >= 0) {
                String argumentType = null;
                String suffix = parameterizedName.substring(firstUnderscoreIndex + 1);
                String argumentName = parameterizedName.substring(0, firstUnderscoreIndex);
                Map<String, Object> parameterizedArguments = allParameterizedArguments.get(suffix);
                if (parameterizedArguments != null) {
                    parameterizedArguments.put(argumentName, argument.getValue().toString());
                }
            } else {
                defaultArguments.put(parameterizedName, argument.getValue().toString());
            }
        }
    
        I18nManager i18nManager = new I18nManager(locale, defaultArguments);
        sI18n = i18nManager.getDefaultI18n();
        
        i18nManager.addParameterizedDefaultArguments(Collections.singletonMap("doctype", DocumentType.MOVIE), movieDefaultArguments);
        i18nManager.addParameterizedDefaultArguments(Collections.singletonMap("doctype", DocumentType.NOVEL), novelDefaultArguments);
        for (StepLabel s : StepLabel.values()) {
            i18nManager.addParameterizedDefaultArguments(Collections.singletonMap("steplabel", s), stepLabelDefaultArguments.get(s));
        }
        
        // Document languages are registered once the manager holds all defaults.
        ScriptDocument.registerSupportedDocumentLanguages(i18nManager);
    }
    
    public static void initPlugins() {
        //add any dynamically loadable jars inside the plug-in directory
        try {
            // Each regular *.jar file in the plug-ins directory is added to the class path. Any
            // throwable, including a null listing when the directory is absent, is logged as a
            // warning and startup continues.
            File pluginDirectory = new File(sPlatform.getPlugInsDirectory());
            sLogger.trace("Plug-in folder: " + pluginDirectory.getAbsolutePath());
            File[] jarFiles = pluginDirectory.listFiles();
            for (File jarFile : jarFiles) {
                if (!jarFile.isFile() || !jarFile.getName().endsWith(".jar")) {
                    continue;
                }
                sLogger.trace("  adding plug-in: " + jarFile.getAbsolutePath());
                DynamicJarLoader.addPath(jarFile.toURI().toURL());
            }
        } catch (Throwable t) {
            sLogger.warn("Failed to load plugins: ", t);
        }
    }

    /**
     * Reacts to mode changes with the test mode dialog: entering FREE shows the expired text
     * unless coming from PAID; entering TEST shows the started text only if a document window is
     * open or the previous mode was BETA.
     */
    public static void initFeatureSet() {
        sFeatureSet = new FeatureSet();
        sFeatureSet.addListener(new FeatureSet.ListenerAdapter() {
            @Override
            public void modeChanged(FeatureSet features, FeatureSet.Mode oldMode, FeatureSet.Mode newMode) {
                switch (newMode) {
                    case FREE:
                        if (!oldMode.equals(FeatureSet.Mode.PAID)) {
                            showTestModeDialog(false);
                        }
                        break;
                    case TEST:
                        // Without a window the started dialog waits: createMainWindow calls it for
                        // each new window while the feature set allows switching versions.
                        if (sWindows.size() > 0 || oldMode.equals(FeatureSet.Mode.BETA)) {
                            showTestModeDialog(true);
                        }
                        break;
                    default:
                        break;
                }
            }
        
            @Override
            public void infoChanged(FeatureSet features, String info) {
                // Info text from the feature set goes straight to the start dialog's expiry label.
                sStartDialog.setExpireInfo(info);
            }
        });
    }
    
    /**
     * Maps XML type names to their classes with reader and writer, so documents holding images,
     * annotations or removed-text fragments can be read and written.
     */
    public static void initXmlObjectManager() {
        XmlObjectManager.getInstance().registerType("swt_image", SwtImageAdapter.class, new SwtImageAdapterXmlReader(), new SwtImageAdapterXmlWriter());
        XmlObjectManager.getInstance().registerType("annotation", AnnotationTextObject.class, new AnnotationTextObjectXmlReader(), new AnnotationTextObjectXmlWriter());
        XmlObjectManager.getInstance().registerType("dq_fragment", FragmentRemovedText.class, new FragmentRemovedTextXmlReader(), new FragmentRemovedTextXmlWriter());
    }

    private static void initActions() {
        // New opens the start dialog in new-document mode, not the startup variant.
        ObriVik.sNewAction = new IconAction(sI18n.format(Messages.DRAMA_QUEEN_NEW), "document new") {
           @Override
           public void run() {
                showStartDialog(false);
           }
        };
        
        // Open uses the import variant of the file dialog, so non-native formats are offered too;
        // a cancelled dialog returns null and nothing happens.
        ObriVik.sOpenAction = new IconAction(sI18n.format(Messages.DRAMA_QUEEN_OPEN_ACTION), "document open") {
            @Override
            public void run() {
                String path = runOpenFileDialog();
                if (path == null) {
                    return;
                }
                openDocument(path, null);
            }
        };
        
        ObriVik.sQuitAction = new IconAction(sI18n.format(Messages.DRAMA_QUEEN_QUIT), "quit") {
            @Override
            public void run() {
                quit();
            }
        };
        
        ObriVik.sPreferencesAction = new IconAction(sI18n.format(Messages.DRAMA_QUEEN_PREFERENCES), "application settings") {
            public void run() {
                showSettings();
            }
        };
        
        // %AppName% in the translated label is replaced by the application name.
        String aboutActionLabel = sI18n.format(Messages.DRAMA_QUEEN_ABOUT).replace("%AppName%", sAppName);
        sAboutAction = new IconAction(aboutActionLabel, "help about") {
            public void run() {
                showAbout();
            }
        };
        
        // Toggling the checkbox stores the preference and re-syncs the check state.
        sSendCrashlogsAction = new Action(sI18n.format(Messages.DRAMA_QUEEN_SEND_CRASHLOGS_AUTOMATICALLY), IAction.AS_CHECK_BOX) {
          public void run() {
              setSendCrashlogAutmatically(isChecked());
          }  
        };
        
        sShowToolTipsAction = new Action(sI18n.format(Messages.DRAMA_QUEEN_SHOW_TOOL_TIPS), IAction.AS_CHECK_BOX) {
            public void run() {
                ToolTipUtils.setOptionalToolTipsEnabled(isChecked());
                sGlobalSettings.putBoolean("interface tool tips", isChecked());
            }
        };
        // Initial check state comes from ToolTipUtils; toggling writes the interface tool tips
        // setting.
        sShowToolTipsAction.setChecked(ToolTipUtils.getOptionalToolTipsEnabled());
        		        
        //setup keyboard accelerators
        sNewAction.setAccelerator(SWT.MOD1 | SWT.SHIFT | 'N');
        // MOD1 is Ctrl on Windows and Linux and Command on macOS.
        sOpenAction.setAccelerator(SWT.MOD1 | 'O');
        sQuitAction.setAccelerator(SWT.MOD1 | 'Q');
    }
    
    /**
     * Blocks on an error message and exits with status 1 when os.arch is ppc; other architectures
     * continue.
     */
    private static void validateArchitecture() {
        String arch = System.getProperty("os.arch");
        if ("ppc".equalsIgnoreCase(arch)) {
            sLogger.error("CPU architecture not supported.");
            MessageBox msg = new MessageBox(sParentShell, SWT.ICON_ERROR | SWT.OK);
            msg.setText(sI18n.format(Messages.DRAMA_QUEEN_PPC_CPU_TITLE));
            msg.setMessage(sI18n.format(Messages.DRAMA_QUEEN_PPC_CPU_MESSAGE));
            msg.open();
            Runtime.getRuntime().exit(1);
        }
    }

    private static void startUpdateChecker(Display display) {
        sUpdateJobThread = new UpdateJobThread(sI18n, display, sParentShell, sGlobalSettings);
        sUpdateJobThread.start();
    }
    
    /**
     * No-op when the update thread was never started, as with --no-updates.
     */
    public static void checkForUpdate(boolean ignoreLastCheckedSetting) {
        if(sUpdateJobThread != null) {
            sUpdateJobThread.checkForUpdatesNow(ignoreLastCheckedSetting);
        }
    }
    
    public static String getAppTempDirectory() {
        return sPlatform.getAppTempDirectory();
    }
    
    public static String getAutosaveDirectory() {
        return sPlatform.getAutosaveDirectory();
    }
    
    private static void startAutosave(Display display) {
        // The autosave directory is created if needed, and the restore prompt runs before the
        // autosave thread starts.
        File directory = new File(ObriVik.getAutosaveDirectory());
        directory.mkdirs();

        checkForAutosaveFilesToRestore(directory);
        
        sAutosaveJobThread = new AutosaveJobThread(sI18n, display, sParentShell, sGlobalSettings, directory, sCompoundDocumentCreator);
        sAutosaveJobThread.start(); 
    }
    
    private static void checkForAutosaveFilesToRestore(File autosaveDirectory) {
        if (autosaveDirectory != null && autosaveDirectory.isDirectory()) {
            File[] autosaveFiles = autosaveDirectory.listFiles();
    
            // One file and several files use different texts; button 0 opens, button 1 discards.
            if (autosaveFiles.length > 0) {
                String title;
                String message;
                String[] buttonNames;
                if (autosaveFiles.length == 1) {
                    title = sI18n.format(Messages.AUTO_SAVE_BACKUP_EXISTS_TITLE);
                    message = sI18n.format(Messages.AUTO_SAVE_BACKUP_EXISTS_MESSAGE);
                    buttonNames = new String[] {sI18n.format(Messages.AUTO_SAVE_BACKUP_EXISTS_OPEN), sI18n.format(Messages.AUTO_SAVE_BACKUP_EXISTS_DISCARD)};
                } else {
                    title = sI18n.format(Messages.AUTO_SAVE_BACKUPS_EXIST_TITLE);
                    message = sI18n.format(Messages.AUTO_SAVE_BACKUPS_EXIST_MESSAGE);
                    buttonNames = new String[] {sI18n.format(Messages.AUTO_SAVE_BACKUPS_EXIST_OPEN_ALL), sI18n.format(Messages.AUTO_SAVE_BACKUPS_EXIST_DISCARD_ALL)};
                }
            
                // Parentless question dialog that still carries the application icons; open blocks
                // until it is answered.
                MessageDialog md = new MessageDialog(null, title, null, message, MessageDialog.QUESTION, buttonNames, 0) {
                    @Override
                    protected void configureShell(Shell newShell) {
                        super.configureShell(newShell);
                        addAppShellIcons(newShell);
                    }
                };
                
                int intResult = md.open();
    
                // Every code except 1 restores, so closing the dialog without choosing discard
                // also opens the files; discarding does not delete them here.
                if (intResult != 1) {
                    // open all remaining files in autosave directory
                    for (File autoSaveFile : autosaveFiles) {
                        // Subdirectories are skipped; files open via openOrImportDocument with
                        // isNativeFile false, so they are marked unsaved and kept out of recent
                        // files.
                        if (autoSaveFile.isFile()) {
                            openOrImportDocument(autoSaveFile.getAbsolutePath(), null, false);
                        }
                    }
                }
            }
        } else {
            sLogger.debug("Filed passed to checkForAutosaveFilesToRestore() is not a directory!");
        }

    }
    
    private static void cleanAutosaveDirectory() {
        try {
            // Stops and waits for the autosave thread before the directory is emptied; an
            // interrupt is only printed.
            sAutosaveJobThread.quit();
            sAutosaveJobThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        
        File autosaveDirectory = new File(ObriVik.getAutosaveDirectory());
        
        File[] autosaveFiles = autosaveDirectory.listFiles();

        for (File autoSaveFile : autosaveFiles) {
            // deleteQuietly removes files and directories recursively and ignores failures.
            FileUtils.deleteQuietly(autoSaveFile);
        }
    }
    
    private static void startValidation(Display display) {
        // Test mode starts 90 days after the first run: 1000L*60*60*24*90 = 7,776,000,000 ms,
        // which exceeds the int range and so needs the long literal.
        try {
            //define the date by which test mode starts
            Date testModeStartDate = new Date(sInstallationDate.getTime() + (1000L * 60 * 60 * 24 * 90));
            
            //get last edit time from previous run(s)
            sLastEditTime = sGlobalSettings.getLong(sLastEditTimeKey, -1);
            
            // The stored last edit time (-1 when absent) is loaded just above. Time hosts come
            // from the obrivik.time.hosts system property as a comma-separated list, with one
            // default host.
            String[] hosts = System.getProperty("obrivik.time.hosts", "lookup.example").split(",");

            // Three test periods, each with a settings key, two numbers, an info text and start
            // and end texts, all evaluated by the validation thread.
            TestPeriodInfo[] testPeriodInfos = new TestPeriodInfo[] {
                //regular test period
                new TestPeriodInfo("dq.tp.rtp",     30, 90, sI18n.format(Messages.DRAMA_QUEEN_TEST_PERIOD_INFO_REGULAR),
                        sI18n.format(Messages.TEST_MODE_DIALOG_TEXT_STARTED_HEADING), sI18n.format(Messages.TEST_MODE_DIALOG_TEXT_STARTED),
                        sI18n.format(Messages.TEST_MODE_DIALOG_TEXT_EXPIRED_HEADING), sI18n.format(Messages.TEST_MODE_DIALOG_TEXT_EXPIRED)),
                //test period for new 2.5 features
                new TestPeriodInfo("dq.tp.rc25", 30, 30, sI18n.format(Messages.DRAMA_QUEEN_TEST_PERIOD_INFO_25_UPGRADE),
                        sI18n.format(Messages.TEST_MODE_DIALOG_TEXT_25_UPGRADE_START_HEADING), sI18n.format(Messages.TEST_MODE_DIALOG_TEXT_25_UPGRADE_START),
                        sI18n.format(Messages.TEST_MODE_DIALOG_TEXT_25_UPGRADE_END_HEADING), sI18n.format(Messages.TEST_MODE_DIALOG_TEXT_EXPIRED)),
                //test period for new 2.6 features
                new TestPeriodInfo("dq.tp.rc26", 5, 5, sI18n.format(Messages.DRAMA_QUEEN_TEST_PERIOD_INFO_26_UPGRADE),
                        sI18n.format(Messages.TEST_MODE_DIALOG_TEXT_26_UPGRADE_START_HEADING), sI18n.format(Messages.TEST_MODE_DIALOG_TEXT_26_UPGRADE_START),
                        sI18n.format(Messages.TEST_MODE_DIALOG_TEXT_26_UPGRADE_END_HEADING), sI18n.format(Messages.TEST_MODE_DIALOG_TEXT_EXPIRED))
            };

            sValidationJobThread = new ValidationJobThread(sI18n, display, sParentShell, sGlobalSettings, "http://app.example/",
                    testModeStartDate, testPeriodInfos, hosts);

            // Callbacks may arrive on the validation thread, so each one forwards its work through
            // runOnDisplayThread.
            ValidationJobThread.Listener listener = new ValidationJobThread.Listener() {
                
                public void validationStartet() {
                    runOnDisplayThread(new Runnable() {
                        public void run() {
                            Iterator<ValidationListener> it = sValidationListeners.iterator();
                            while (it.hasNext()) {
                                ValidationListener listener = it.next();
                                listener.validationStarted();
                            }
                        }
                    });
                }
                
                // Listeners are notified before adoptLicenseInfo runs, so during their callback
                // the static license fields still hold the previous values.
                public void validationFinished(final LicenseInfo licenseInfo, final String error) {
                    runOnDisplayThread(new Runnable() {
                        public void run() {
                            Iterator<ValidationListener> it = sValidationListeners.iterator();
                            while (it.hasNext()) {
                                ValidationListener listener = it.next();
                                listener.validationFinished(licenseInfo, error);
                            }
                            adoptLicenseInfo(licenseInfo, error);
                        }
                    });
                }
                
                // Heading and text are kept even in PAID mode, but a paid feature set is otherwise
                // left alone.
                public void testModeStatusChanged(final boolean inTestMode, final String infoText, final String heading,
                                                  final String text, boolean forceStartupPanelUpdate) {
                    runOnDisplayThread(new Runnable() {
                        public void run() {
                            sTestModeHeading = heading;
                            sTestModeDescription = text;
                            
                            if (sFeatureSet.getMode().equals(FeatureSet.Mode.PAID)) {
                                return;
                            }

                            sFeatureSet.setInfo(infoText);
                            
                            sLogger.debug("testModeStatusChanged() " + heading);
                            if (inTestMode) {
                                sFeatureSet.setMode(FeatureSet.Mode.TEST);
                            } else if (!sFeatureSet.getMode().equals(FeatureSet.Mode.FREE)) {
                                sFeatureSet.setMode(FeatureSet.Mode.FREE);

                                //check the mode again, since switching the mode may not have taken effect
                                if (sFeatureSet.getMode().equals(FeatureSet.Mode.FREE)) {
                                    sFeatureSet.setVersion(FeatureSet.Version.FREE);
                                }
                            }
                        }
                    });
                }
                
                // Beta status can only move the feature set into BETA; a false flag changes
                // nothing here.
                public void betaPhaseStatusChanged(final boolean inBetaPhase, final String infoText) {
                    runOnDisplayThread(new Runnable() {
                        public void run() {
                            if (sFeatureSet.getMode().equals(FeatureSet.Mode.PAID)) {
                                return;
                            }
                            if (inBetaPhase) {
                                sFeatureSet.setInfo(infoText);
                                sFeatureSet.setMode(FeatureSet.Mode.BETA);
                            }
                        }
                    });
                }
                
                // While an error is being handled the start dialog's controls are disabled and its
                // expiry text turns black; afterwards they return to enabled and dark gray.
                public void errorStatusChanged(final boolean handlingError) {
                    runOnDisplayThread(new Runnable() {
                        public void run() {
                            if (handlingError) {
                                sStartDialog.setControlsEnabled(false);
                                sStartDialog.setExpireInfoColor(display.getSystemColor(SWT.COLOR_BLACK));
                            } else {
                                sStartDialog.setControlsEnabled(true);
                                sStartDialog.setExpireInfoColor(display.getSystemColor(SWT.COLOR_DARK_GRAY));
                            }
                        }
                    });
                }
                
                // Runs inline when the calling thread owns the display, otherwise queues the work
                // with asyncExec.
                private void runOnDisplayThread(Runnable runnable) {
                    if (Display.findDisplay(Thread.currentThread()) == display) {
                        runnable.run();
                    } else {
                        display.asyncExec(runnable);
                    }
                }
                
            };

            sValidationJobThread.addListener(listener);

            // Stored dates are handed over only when a license key exists; without one the thread
            // starts with null dates.
            Date savedLastValidationDate = null;
            Date savedFirstActivationDate = null;
            if (sLicense != null && sLicense.length() > 0) {
                savedLastValidationDate = sLastValidationDate;
                savedFirstActivationDate = sInitialValidationDate;
            }
            sValidationJobThread.setLicenseKey(sLicense, savedLastValidationDate, savedFirstActivationDate, false);

            // An immediate check is requested, passing whether the last one succeeded, before the
            // thread starts. Any exception in this method is logged at debug level and the
            // application runs without a validation thread.
            sValidationJobThread.validateNow(sLastValidationSuccessful);
            sValidationJobThread.start();
        } catch (Exception x) {
            sLogger.debug("Failed to start validation", x);
        }
    }

    /**
     * Three cases: no stored date stores now; a stored date later than the current clock is
     * replaced by now and stored; otherwise the stored date is kept and logged.
     */
    private static void establishDateOfFirstRun() {
        boolean storeCurrentDate = false;
        
        long installationDateInSystemTime = sGlobalSettings.getLong(sInstallationDateKey, -1);
        
        if (installationDateInSystemTime == -1) {
            //there is no stored first run date
            sInstallationDate = Calendar.getInstance().getTime();
            storeCurrentDate = true;
        } else {
            //there is a stored first run date
            sInstallationDate = new Date(installationDateInSystemTime);
            
            //validate stored date, it has to be in the past
            Date currentDate = Calendar.getInstance().getTime();
            if (sInstallationDate.getTime() > currentDate.getTime()) {
                sInstallationDate = currentDate;
                storeCurrentDate = true;
            } else {
                sLogger.info("Date of first run: " + sInstallationDate);
            }
        }

        if (storeCurrentDate) {
            if (installationDateInSystemTime == -1) {
                sLogger.info("Marking date of first run: " + sInstallationDate);
            } else {
                sLogger.info("Correcting date of first run: " + sInstallationDate);
            }
            sGlobalSettings.putLong(sInstallationDateKey, sInstallationDate.getTime());
        }
    }
    
    /**
     * Uses the active shell as parent, else the root shell; Display.getCurrent requires the
     * display thread.
     */
    private static void showTestModeDialog(boolean started) {
        Shell parent = ObriVik.sParentShell;

        Display display = Display.getCurrent();
        if (display.getActiveShell() != null) {
            parent = display.getActiveShell();
        }

        showTestModeDialog(parent, started);
    }

    /**
     * Unless sTestExpire is set, each kind of dialog appears once. Showing one kind clears the
     * other's flag, so a later switch to the opposite state shows again: started, then expired,
     * then a new start each produce a dialog.
     */
    public static void showTestModeDialog(Shell parent, boolean started) {
        if (!sTestExpire) {
            //if the messages have already been shown, don't show them again
            if (started && OneTimeInfos.getInformedTestModeStarted()) {
                return;
            } else if (!started && OneTimeInfos.getInformedTestModeExpired()) {
                return;
            }
        }

        // CouponUtils decides whether the dialog includes the special offer.
        final boolean showEndOfPulicBetaSpecialOffer = CouponUtils.showEndOfTrialSpecialOffer(started);
        sLogger.debug("showing test mode dialog: " + sTestModeHeading + (showEndOfPulicBetaSpecialOffer ? " (offering 10% special)" : ""));

        (new TestModeDialog(parent, sI18n, started, sTestModeHeading, sTestModeDescription, showEndOfPulicBetaSpecialOffer)).open();

        // make sure that the user does not see the dialog again (of this type)
        if (started) {
            OneTimeInfos.setInformedTestModeStarted(true);
            OneTimeInfos.setInformedTestModeExpired(false);
        } else {
            OneTimeInfos.setInformedTestModeStarted(false);
            OneTimeInfos.setInformedTestModeExpired(true);
        }
    }

    /**
     * Return code 0 confirms and hands the entered text to setLicenseKey; any other code leaves
     * the license unchanged.
     */
    public static void showUnlockDialog(Shell parent) {
        UnlockDialog dialog = new UnlockDialog(parent, sI18n);
        dialog.setLicenseText(sLicense);
        if (dialog.open() == 0) {
            setLicenseKey(dialog.getLicenseText());
        }
    }
    
    /**
     * Null becomes empty and whitespace is trimmed. Re-entering the current key passes its stored
     * dates so validation continues from them; a different key starts without dates. The result
     * arrives later through validationFinished.
     */
    public static void setLicenseKey(String unvalidatedLicense) {
        if (unvalidatedLicense == null) {
            unvalidatedLicense = "";
        }
        unvalidatedLicense = unvalidatedLicense.trim();
        Date savedLastValidationDate = null;
        Date savedFirstAcitvationDate = null;
        if (unvalidatedLicense.equals(sLicense)) {
            savedLastValidationDate = sLastValidationDate;
            savedFirstAcitvationDate = sInitialValidationDate;
        }
        sValidationJobThread.setLicenseKey(unvalidatedLicense, savedLastValidationDate, savedFirstAcitvationDate, true);
    }
    
    /**
     * Null when no key is known; otherwise a snapshot of the five license fields.
     */
    public static LicenseInfo getLicenseInfo() {
        if (sLicense == null || sLicense.length() == 0) {
            return null;
        } else {
            return new LicenseInfo(sLicense, sLicenseName, sLicenseEmail, sLicenseProduct, sLicenseVersion);
        }
    }
    
    /**
     * Applies a validation result: stores the returned license data or clears all but the key,
     * persists it, records validation and activation times, and picks the feature mode from the
     * product name.
     */
    private static void adoptLicenseInfo(LicenseInfo licenseInfo, String errorMessage) {
        boolean licenseChanged = false;
        boolean licenseFound = false;
        
        // licenseChanged marks a key differing from the previous one; licenseFound needs a
        // non-empty key and no error, while sLastValidationSuccessful becomes true for any
        // non-empty returned key.
        if (licenseInfo != null && licenseInfo.key != null && licenseInfo.key.length() > 0) {
            licenseChanged |= !licenseInfo.key.equals(sLicense);
            licenseFound = errorMessage == null;
            
            sLicense = licenseInfo.key;
            sLicenseName = licenseInfo.name;
            sLicenseEmail = licenseInfo.email;
            sLicenseProduct = licenseInfo.productID;
            sLicenseVersion = licenseInfo.productVersion;
            sLastValidationSuccessful = true;
            
            sLogger.info("Licensed product: " + sLicenseProduct + " " + sLicenseVersion);
        } else {
            // Without a returned key the previous sLicense is kept while name, email, product and
            // version are cleared.
            sLicenseName = "";
            sLicenseEmail = "";
            sLicenseProduct = "";
            sLicenseVersion = "";
            sLastValidationSuccessful = false;
        }
        
        sGlobalSettings.put(sLicenseKey, sLicense);
        sGlobalSettings.put(sLicenseNameKey, sLicenseName);
        sGlobalSettings.put(sLicenseEmailKey, sLicenseEmail);
        sGlobalSettings.put(sLicenseProductKey, sLicenseProduct);
        sGlobalSettings.put(sLicenseVersionKey, sLicenseVersion);

        sGlobalSettings.putBoolean(sLastValidationSuccessfulKey, sLastValidationSuccessful);
        
        // Validation and activation times use the thread's trusted time, falling back to the local
        // clock when it is unavailable.
        if (licenseFound) {
            Date okDate;
            try {
                okDate = sValidationJobThread.getTrustedTime();
            } catch (TrustedTime.TrustedTimeException x) {
                okDate = Calendar.getInstance().getTime();
            }
            
            if (licenseChanged) {
                // The activation time is rewritten only when the validated key changed.
                sLogger.debug("marking date of activation: " + okDate);
                //overwrite stored activation date
                sGlobalSettings.putLong(sActivationDateKey, okDate.getTime());
            }
            
            sLastValidationDate = okDate;
            sLogger.debug("marking date of validation: " + okDate);
            sGlobalSettings.putLong(sLastValidationDateKey, okDate.getTime());
        }

        // Product prefixes decide the mode: ObriVik_Pro gives PAID/PRO, ObriVik_Plus gives
        // PAID/PLUS; any other product, including none, gives TEST during the test phase or FREE
        // with the expired text. ObriVik_Pro_Student, for example, matches the Pro branch.
        if (sLicenseProduct.startsWith("ObriVik_Pro")) {
            sFeatureSet.setMode(FeatureSet.Mode.PAID);
            sFeatureSet.setVersion(FeatureSet.Version.PRO);
            sFeatureSet.setInfo("");
        } else if (sLicenseProduct.startsWith("ObriVik_Plus")) {
            sFeatureSet.setMode(FeatureSet.Mode.PAID);
            sFeatureSet.setVersion(FeatureSet.Version.PLUS);
            sFeatureSet.setInfo("");
        } else {
            if (sValidationJobThread.isTestPhase()) {
                sFeatureSet.setMode(FeatureSet.Mode.TEST);
            } else {
                sFeatureSet.setMode(FeatureSet.Mode.FREE);
                sFeatureSet.setVersion(FeatureSet.Version.FREE);
                
                String trialHasExpired = sI18n.format(com.obrivik.validation.Messages.VALIDATION_TEST_MODE_EXPIRED).replace("%AppName%", sAppName);
                sFeatureSet.setInfo(trialHasExpired);
            }
        }
        
        // A paid license triggers an update check that honours the last-checked setting.
        if (sFeatureSet.getMode() == FeatureSet.Mode.PAID && sUpdateJobThread != null) {
            checkForUpdate(false);
        }
    }

    /**
     * The new listener receives the current license fields at once, even when they are empty.
     */
    public static void addValidationListener(ValidationListener listener) {
        sValidationListeners.addListener(listener);
        listener.licenseInfoChanged(new LicenseInfo(sLicense, sLicenseName, sLicenseEmail, sLicenseProduct, sLicenseVersion));
    }
    
    public static void removeValidationListener(ValidationListener listener) {
        sValidationListeners.removeListener(listener);
    }

    /**
     * Returns the live list, not a copy, so callers see later changes.
     */
    public static List<DocumentWindow> getWindows() {
        return sWindows;
    }

    /**
     * Matches by identity; null when the shell belongs to no document window.
     */
    public static DocumentWindow findWindow(Shell windowShell) {
        for (DocumentWindow documentWindow : sWindows) {
            if (documentWindow.getShell() == windowShell) {
                return documentWindow;
            }
        }

        return null;
    }

    public static List<ObriVikDocument> getOpenDocuments() {
        List<ObriVikDocument> result = new ArrayList<ObriVikDocument>();

        for (DocumentWindow documentWindow : sWindows) {
            ObriVikDocument currentDocument = documentWindow.getDocument();

            // don't insert a document twice
            boolean documentAlreadyInserted = false;
            // Several windows can show the same document, so documents are compared by identity
            // and kept once, in the order of their first window.
            for (int k = 0; k < result.size(); k++) {
                if (result.get(k) == currentDocument) {
                    documentAlreadyInserted = true;
                    break;
                }
            }

            if (!documentAlreadyInserted) {
                result.add(currentDocument);
            }
        }

        return result;
    }

    /**
     * One clone per distinct open document, in the same order.
     */
    public static List<ObriVikDocument> cloneOpenDocuments() {

        List<ObriVikDocument> openDocuments = getOpenDocuments();
        List<ObriVikDocument> result = new ArrayList<ObriVikDocument>();

        for (ObriVikDocument src: openDocuments) {
            ObriVikDocument clonedDocument = src.clone();
            result.add(clonedDocument);
        }

        return result;
    }

    /**
     * A new listener gets documentWindowOpened for every window already open, so it can build the
     * same state as one registered from the start.
     */
    public static void addListener(ObriVikListener listener) {
        sListeners.addListener(listener);
        //notify listener about currently existing windows
        Iterator<DocumentWindow> it = sWindows.iterator();
        while (it.hasNext()) {
            DocumentWindow window = it.next();
            listener.documentWindowOpened(window);
        } 
    }
    
    public static void removeListener(ObriVikListener listener) {
        sListeners.removeListener(listener);
    }

    /**
     * Creates an empty script document with the application translations and asynchronous runner.
     */
    public static ScriptDocument createEmptyDocument(DocumentType type) {
        return ScriptDocumentCreator.createEmptyDocument(sI18n, sAsynchronousRunner, type); 
    }
    
    /**
     * Clears the request flag first so the event loop does not open the dialog again. At startup
     * it is placed at the splash-screen position and the splash closes 500 ms later; with --empty
     * a new movie script opens instead. The dialog opens without blocking and reports through
     * startDialogClosed.
     */
    public static void showStartDialog(boolean startupDialog) {
        sLogger.trace("showing start dialog (first document: " + startupDialog + ")");
        sRunNewWindowDialog = false;

        Point position = null;
        if(startupDialog) {
            position = sPlatform.getSplashScreenPosition();
            
            Display display = Display.getCurrent();
            display.timerExec(500, new Runnable() {
                @Override
                public void run() {
                    sPlatform.closeSplashScreen();
                }
            });
        } 

        if (startupDialog && sStartEmptyMode) {
            startDocument(StartMode.NEW_DOCUMENT, DocumentType.MOVIE, StartWith.SCRIPT);
        } else {
            if (startupDialog) {
                // Make "Open" the default action if there is at least one recent file
                if (sRecentFiles.size() > 0) {
                    // At startup Open is preselected when recent files exist; otherwise, and for
                    // every later invocation, New is.
                    sStartDialog.setStartMode(StartMode.OPEN_DOCUMENT);
                } else {
                    sStartDialog.setStartMode(StartMode.NEW_DOCUMENT);
                }
            } else {
                sStartDialog.setStartMode(StartMode.NEW_DOCUMENT);
            }

            sStartDialog.setInitialPosition(position);
            sStartDialog.setBlockOnOpen(false);
            sStartDialog.open();
            if (sStartDialog.getShell() != null) {
                sStartDialog.getShell().forceActive();
            }
        }
    }
    
    /**
     * Code 0 starts what the dialog selected; any other code with no open window disposes the root
     * shell, which ends the application.
     */
    public static void startDialogClosed(int returnCode) {
        sLogger.trace("start dialog closed, choice: " + returnCode);
        if (returnCode == 0) {
            startDocument(sStartDialog.getStartMode(), sStartDialog.getStartType(), sStartDialog.getStartWith());
        } else {
            if (sWindows != null && sWindows.size() == 0) {
            	// cancel startup
                sParentShell.dispose();
            }
        }
    }
    
    /**
     * Import reads type and level from the start dialog rather than the arguments; OPEN_DOCUMENT
     * and any other mode go to openDocument().
     */
    public static void startDocument(StartMode mode, DocumentType type, StartWith startWith) {
        switch (mode) {
            case NEW_DOCUMENT:
                newDocument(type, startWith);
                break;
            case OPEN_SAMPLE_DOCUMENT:
                openSampleDocument(type);
                break;
            case IMPORT_DOCUMENT:
                importDocument(sStartDialog.getStartType(), sStartDialog.getImportLevel());
                break;
            default:
                openDocument();
                break;
        }
    }

    /**
     * Waits for font discovery, builds a new document, seeds a character or idea when chosen,
     * activates the matching structure level, applies global quote and numbering defaults, then
     * opens a window on the matching view.
     */
    public static void newDocument(DocumentType type, StartWith startWith) {
        showWaitForFontsDialog();

        ScriptDocument newDocument = ScriptDocumentCreator.createNewDocument(sI18n, sAsynchronousRunner, type);
        
        I18n docI18n = newDocument.getI18n();
        // A CHARACTERS start adds one user-created character with a translated name; an IDEA start
        // adds one note to the ideas.
        if (startWith == StartWith.CHARACTERS) {
            com.obrivik.model.Character c = ScriptElementFactory.createCharacter(null, newDocument);
            c.setName(docI18n.format(Messages.DRAMA_QUEEN_INITIAL_CHARACTER_NAME)); 
            c.setValue(null, PropertyIDs.CREATED_BY_USER, true);
            newDocument.getCharacters().add(c);
        } else if (startWith == StartWith.IDEA) {
            Note note = ScriptElementFactory.createNote(null, newDocument);
            note.setName(docI18n.format(Messages.DRAMA_QUEEN_INITIAL_IDEA_NAME));
            newDocument.getIdeas().add(note);
        }

        // Step-outline and exposé starts activate steps, scene-outline and treatment starts
        // activate scenes, script activates frames; CHARACTERS and IDEA leave the levels as
        // created.
        switch (startWith) {
            case STEP_OUTLINES:
            case EXPOSE:
                newDocument.initializeActiveLevels(ContentType.STEPS);
                break;
            case SCENE_OUTLINES:
            case TREATMENT:
                newDocument.initializeActiveLevels(ContentType.SCENES);
                break;
            case SCRIPT:
                newDocument.initializeActiveLevels(ContentType.FRAMES);
                break;
        }

        newDocument.setupFinished();
        
        // Global quote replacement preferences override the document defaults when the settings
        // object exists.
        AutoCorrectDocumentSettings autoCorrectSettings = newDocument.getSettings().find(AutoCorrectDocumentSettings.class);
        if (autoCorrectSettings != null) {
            applyDefaultQuotesSettings(autoCorrectSettings, AutoCorrectSettings.kSingleQuotesReplacementPropertyInfo, "dq.autocorrect.single quotes replacement");
            applyDefaultQuotesSettings(autoCorrectSettings, AutoCorrectSettings.kDoubleQuotesReplacementPropertyInfo, "dq.autocorrect.double quotes replacement");
        }

        //expose text settings are always set; for movies the other text settings depend on the German locale
        if (newDocument.getType() == DocumentType.MOVIE) {
            // Exposé numbering is always on; for movies, treatment and script numbering and script
            // sub-numbering follow runsInGerman, all set without undo entries.
            newDocument.getExposeTextSettings().setValueNoUndo(newDocument, PropertyIDs.LAYOUT_SHOW_NUMBERS, true);
            boolean linkTextLanguagesWhenStyleChanges = runsInGerman();
            newDocument.getTreatmentTextSettings().setValueNoUndo(newDocument, PropertyIDs.LAYOUT_SHOW_NUMBERS, linkTextLanguagesWhenStyleChanges);
            newDocument.getScriptTextSettings().setValueNoUndo(newDocument, PropertyIDs.LAYOUT_SHOW_NUMBERS, linkTextLanguagesWhenStyleChanges);
            newDocument.getScriptTextSettings().setValueNoUndo(newDocument, PropertyIDs.LAYOUT_SHOW_SUB_NUMBERS, linkTextLanguagesWhenStyleChanges);
        } else {
            newDocument.getExposeTextSettings().setValueNoUndo(newDocument, PropertyIDs.LAYOUT_SHOW_NUMBERS, true);
        }

        // The initial view follows the start choice; both outline starts open the outlines view,
        // and anything unlisted, such as EXPOSE, opens steps.
        switch (startWith) {
            case STEP_OUTLINES:
            case SCENE_OUTLINES:
                createMainWindow(newDocument, ContentType.OUTLINES);
                break;
            case TREATMENT:
                createMainWindow(newDocument, ContentType.SCENES);
                break;
            case SCRIPT:
                createMainWindow(newDocument, ContentType.FRAMES);
                break;
            case CHARACTERS:
                createMainWindow(newDocument, ContentType.CHARACTERS);
                break;
            case IDEA:
                createMainWindow(newDocument, ContentType.IDEAS);
                break;
            default:
                createMainWindow(newDocument, ContentType.STEPS);
                break;
        }
    }

    /**
     * The global value under settingKey wins; the document's current value is used when the key is
     * absent.
     */
    private static void applyDefaultQuotesSettings(AutoCorrectDocumentSettings autoCorrectSettings, OptionPropertyInfo propertyInfo, String settingKey) {
        int defaultValue = autoCorrectSettings.getValue(propertyInfo);
        int width = sGlobalSettings.getInt(settingKey, defaultValue);
        autoCorrectSettings.setValue(null, propertyInfo.getID(), width);
    }
    
    /**
     * Loads the built-in sample for the type. On failure the start dialog is requested again and
     * an error box names the cause, falling back to the DRAMA_QUEEN_EXAMPLE_ERROR_UNKNOWN value
     * when the throwable has no message.
     */
    public static void openSampleDocument(DocumentType type) {
        showWaitForFontsDialog();
        try {
            ObriVikDocument testScript = TestDocumentLoader.loadTestDocument(sI18n, type);
            testScript.cleanupIDsIfNecessary();
            testScript.setupFinished();
            createMainWindow(testScript, ContentType.FRAMES);
        } catch (Throwable t) {
            sRunNewWindowDialog = true;

            String message = t.getLocalizedMessage();
            if (message == null) {
                message = Messages.DRAMA_QUEEN_EXAMPLE_ERROR_UNKNOWN;
            }
            
            MessageBox errorMsg = new MessageBox(sParentShell, SWT.OK);
            errorMsg.setText(sI18n.format(Messages.DRAMA_QUEEN_EXAMPLE_ERROR_TITLE));
            errorMsg.setMessage(sI18n.format(Messages.DRAMA_QUEEN_EXAMPLE_ERROR_TEXT).replace("%Error%", message));
            errorMsg.open();
        }
    }
    
    public static String runOpenFileDialog() {
        // Without an argument the import filters are included.
        return runOpenFileDialog(true);
    }
    
    public static String runOpenFileDialog(boolean isImport) {
        FileDialog fd = createFileOpenDialog();
        fd.setText(sI18n.format(Messages.DRAMA_QUEEN_OPEN_LABEL));
        String nativeApplicationExtensionFilter = "*.dq";

        // Extensions and names are parallel arrays, names[i] labelling extensions[i]. The import
        // variant adds the combined other-formats filter; both keep *.dq first and *.* last.
        String[] extensions;
        String[] names;
        if (isImport) {
            extensions = new String[] { nativeApplicationExtensionFilter, sOtherSupportedFormatsFilter, "*.*" }; 

            names = new String[] {
                sI18n.format(Messages.DRAMA_QUEEN_NATIVE_FILE_FILTER).replace("%AppName%", sAppName).replace("%Extension%", nativeApplicationExtensionFilter),
                sI18n.format(Messages.DRAMA_QUEEN_OTHER_FILE_FILTER).replace("%Extensions%", sOtherSupportedFormatsFilter),
                sI18n.format(Messages.DRAMA_QUEEN_ALL_FILES_FILTER)
            };
        } else {
            extensions = new String[] { nativeApplicationExtensionFilter, "*.*" }; 

            names = new String[] {
                sI18n.format(Messages.DRAMA_QUEEN_NATIVE_FILE_FILTER).replace("%AppName%", sAppName).replace("%Extension%", nativeApplicationExtensionFilter),
                sI18n.format(Messages.DRAMA_QUEEN_ALL_FILES_FILTER)
            };
        }
        
        fd.setFilterExtensions(extensions);
        fd.setFilterNames(names);

        // Returns the chosen path, or null when cancelled.
        return fd.open();
    }
    
    public static void openDocument() {
        // Requests the start dialog up front so it returns if the user cancels; a successful open
        // clears the flag again.
        sRunNewWindowDialog = true;

        // Check whether the user selected a file in the "Open Recent..."; dropdown
        String openPath = sStartDialog.getOpenRecentPath();
        // A path chosen in the start dialog's recent list opens directly; otherwise the Open
        // action runs its file dialog.
        if (openPath == null || openPath.length() <= 0) {
            sOpenAction.run();
        } else {
            openDocument(openPath, null);
        }
    }
    
    public static void openDocument(String path, ImportInfo importInfo) {
        // Treats the path as a real save location: native files get saved-file info and a
        // recent-files entry.
        openOrImportDocument(path, importInfo, true);
    }

    public static void importDocument(DocumentType documentType, ImportLevel importLevel) {
        // Flag set first so a cancelled or failed import returns to the start dialog.
        sRunNewWindowDialog = true;
        ImportInfo importInfo = new ImportInfo();
        importInfo.documentType = documentType;
        switch (importLevel) {
            case STEPS:
                importInfo.contentType = ContentType.STEPS;
                break;
            case SCENES:
                importInfo.contentType = ContentType.SCENES;
                break;
            case FRAMES:
                importInfo.contentType = ContentType.FRAMES;
                break;
            default:
                // Any other level is logged and nothing is imported; the start dialog is shown
                // again.
                sLogger.error("ImportMode '" + importLevel.name() + "' not implemented!");
                return;
        }
        importDocument(importInfo);
    }
    
    public static void importDocument(ImportInfo importInfo) {
        FileDialog fd = createFileOpenDialog();
        fd.setText(sI18n.format(Messages.MAIN_WINDOW_IMPORT_FILE_PANEL_TITLE));
        
        // The first filter combines all supported non-native formats, the rest list them one by
        // one with *.* last; names must stay aligned with extensions.
        String[] extensions = new String[] {
                sOtherSupportedFormatsFilter,
                "*.pdf",
                "*.fdx",
                "*.doc",
                "*.docx",
                "*.rtf",
                "*.txt",
                "*.*"
        };
        
        String[] names = new String[] {
                sI18n.format(Messages.DRAMA_QUEEN_OTHER_FILE_FILTER).replace("%Extensions%", sOtherSupportedFormatsFilter),
                sI18n.format(Messages.MAIN_WINDOW_PDF_FILES),
                sI18n.format(Messages.MAIN_WINDOW_FINAL_DRAFT_FILES),
                sI18n.format(Messages.MAIN_WINDOW_DOC_FILES),
                sI18n.format(Messages.MAIN_WINDOW_OOXML_FILES),
                sI18n.format(Messages.MAIN_WINDOW_RTF_FILES),
                sI18n.format(Messages.MAIN_WINDOW_PLAIN_TEXT_FILES),
                sI18n.format(Messages.DRAMA_QUEEN_ALL_FILES_FILTER)
        };

        fd.setFilterExtensions(extensions);
        fd.setFilterNames(names);

        String filePath = fd.open();
        if (filePath == null) {
            return;
        }

        openDocument(filePath, importInfo);
    }
    
    /**
     * An already open path only activates its window, restoring it from minimized, and returns it;
     * windows whose shell is gone are skipped. Otherwise the file is loaded, null is returned on
     * failure, and on success a window is created and the start dialog closed.
     */
    public static DocumentWindow openOrImportDocument(String path, ImportInfo importInfo, boolean isNativeFile) {
        // If the passed document path is equal to one of the already open documents,
        // bring this specific window into focus
        for (DocumentWindow document : sWindows) {
            String documentPath = document.getDocument().getFilePath();
            if (documentPath != null && documentPath.equals(path)) {
                Shell documentShell = document.getShell();
                if (documentShell == null || documentShell.isDisposed()) {
                    continue;
                }

                if (documentShell.getMinimized()) {
                    documentShell.setMinimized(false);
                }

                documentShell.forceActive();

                sRunNewWindowDialog = false;
                return document;
            }
        }

        OpenedDocumentInfo openedDocument = openOrImportDocument(path, importInfo);
        if (openedDocument == null) {
            return null;
        }

        sRunNewWindowDialog = false;

        // A native file opened from its real location gets saved-file info and a recent entry; a
        // native file opened from elsewhere, such as an autosave copy, stays marked unsaved.
        if (openedDocument.wasNativeFile) {
            if (isNativeFile) {
                openedDocument.document.setSavedFileInfo(SavedFileInfo.getSavedFileInfo(path));
                sRecentFiles.addRecentItem(path);
            } else {
                // mark the document as not yet saved to the file system
                openedDocument.document.setSaved(false);
            }
        } else if (openedDocument.document instanceof ScriptDocument) {
                // Imported script documents take their file name from the source path.
                ScriptDocument document = (ScriptDocument)openedDocument.document;
                document.setFileNameFromPath(path);
        }

        DocumentWindow documentWindow = createMainWindow(openedDocument.document, openedDocument.initialContent);
        sStartDialog.cancel();

        return documentWindow;
    }

    /**
     * Result of loading: the document, the view to start with (NONE unless the importer names one)
     * and whether the native importer produced it.
     */
    public static class OpenedDocumentInfo {
        public ObriVikDocument document;
        public ContentType initialContent = ContentType.NONE;
        public boolean wasNativeFile = false;
    }

    /**
     * Loads path with the importer preferred for its extension and, failing that, every importer
     * the factory yields. Errors become a non-blocking dialog and null is returned; on success
     * script documents are validated and native ones get old properties transferred.
     */
    public static OpenedDocumentInfo openOrImportDocument(String path, ImportInfo importInfo) {
        showWaitForFontsDialog();

        OpenedDocumentInfo result = new OpenedDocumentInfo();
        Importer importer = null;
        Importer preferredImporter = null;
        boolean fileNotFound = false;
        String importErrorMessage = null;
        try {
            File file = new File(path);
            ImporterFactory importerFactory = new ImporterFactory(new FileInputStreamProvider(file), sI18n);

            // The extension includes the dot, e.g. ".pdf"; without any dot the preferred step is
            // skipped.
            int lastDot = path.lastIndexOf('.');
            
            DocumentType documentType = DocumentType.MOVIE;
            ContentType contentType = ContentType.FRAMES;
            
            // Smart importers are told the document and content type, MOVIE and FRAMES unless
            // importInfo says otherwise.
            if (importInfo != null) {
                documentType = importInfo.documentType;
                contentType = importInfo.contentType;
            }
           
            if (lastDot >= 0) {
                String extension = path.substring(lastDot);
                importer = importerFactory.getPreferredImporterFor(extension);
                preferredImporter = importer;
                if (importer instanceof SmartImporter) {
                    SmartImporter smartImporter = (SmartImporter)importer;
                    smartImporter.setDocumentType(documentType);
                    smartImporter.setContentType(contentType);
                }
                try {
                    result.document = importer.importDocument();
                } catch (FileNotFoundException e) {
                    // A missing file is remembered so the error text can add platform-specific
                    // help.
                    importErrorMessage = sI18n.format(Messages.DRAMA_QUEEN_FILE_NOT_FOUND) + e.toString();
                    fileNotFound = true;
                } catch (Throwable e) {
                    sLogger.error("Error importing with preferred Importer", e);
                    importErrorMessage = e.getLocalizedMessage();
                }
            }
        
            //if opening with preferred importer failed, traverse over all possible importers
            if (importer == null || result.document == null) {
                // Fallback loop: the first importer that succeeds clears the error; failures only
                // keep their message in tmpImportErrorMessage.
                String tmpImportErrorMessage = null;
                while (true) {
                    importer = importerFactory.getNextImporter();
                    if (importer == null) {
                        break;
                    }
                    
                    if (importer instanceof SmartImporter) {
                        SmartImporter smartImporter = (SmartImporter)importer;
                        smartImporter.setDocumentType(documentType);
                        smartImporter.setContentType(contentType);
                    }
                    
                    try {
                        result.document = importer.importDocument();
                        importErrorMessage = null;
                        break;
                    } catch (FileNotFoundException e) {
                        tmpImportErrorMessage = sI18n.format(Messages.DRAMA_QUEEN_FILE_NOT_FOUND) + e.toString();
                        fileNotFound = true;
                    } catch (Throwable e) {
                        tmpImportErrorMessage = e.getLocalizedMessage();
                    }
                }
                // When every importer failed and the preferred step left no message, the last
                // fallback message is shown.
                if (importer == null && importErrorMessage == null) {
                    importErrorMessage = tmpImportErrorMessage;
                }
            }
            if (importer != null && result.document != null) {
                // The successful importer decides the first view.
                result.initialContent = importer.getDefaultContentType();
            }
        } catch (SecurityException e) {
            sLogger.error("open() failed for security reasons", e);
            // Access errors and any other throwable also end as error messages rather than
            // propagating.
            importErrorMessage = sI18n.format(Messages.DRAMA_QUEEN_ACCESS_DENIED) + e.toString();
        } catch (Throwable e) {
            sLogger.error("open() failed mysteriously", e);
            importErrorMessage = sI18n.format(Messages.DRAMA_QUEEN_INTERNAL_ERROR) + e.toString();
        }

        // No document and no message still produces an error dialog, with an empty detail.
        if (result.document == null && importErrorMessage == null) {
            importErrorMessage = "";
        }

        if (importErrorMessage != null) {
            String message;
            // Not-found gets the not-found text plus platform help. Otherwise, with a preferred
            // importer the cause is the newer-format text when a native importer's format version
            // string compares greater than "1.13", else the importer failure text; without one it
            // is the all-importers text. The detail follows the cause.
            if (fileNotFound) {
                message = sI18n.format(Messages.DRAMA_QUEEN_FILE_NOT_FOUND_INFO);
                if (ObriVik.runsOnMacOSX()) {
                    message += sI18n.format(Messages.DRAMA_QUEEN_FILE_NOT_FOUND_HELP_MACOS);
                } else if (ObriVik.runsOnWindows()) {
                    message += sI18n.format(Messages.DRAMA_QUEEN_FILE_NOT_FOUND_HELP_WINDOWS);
                } else {
                    message += sI18n.format(Messages.DRAMA_QUEEN_FILE_NOT_FOUND_HELP_LINUX);
                }
            } else {
                String cause = null;
                if (preferredImporter != null) {
                    if (preferredImporter instanceof NativeImporter && ((NativeImporter)preferredImporter).getFormatVersion().compareTo("1.13") > 0) {
                        cause = sI18n.format(Messages.DRAMA_QUEEN_LOADING_FAILED_NEWER_FORMAT);
                    }
                    if (cause == null) {
                        cause = sI18n.format(Messages.DRAMA_QUEEN_LOADING_FAILED_WITH_IMPORTER);
                    }
                    message = cause + importErrorMessage;
                } else {
                    cause = sI18n.format(Messages.DRAMA_QUEEN_LOADING_FAILED_WITH_ALL_IMPORTERS);
                    message = cause + importErrorMessage;
                }
            }
            // Placeholders: %FilePath% becomes the display form of the path, %Importer% the
            // preferred importer's simple class name.
            message = message.replace("%FilePath%", StringUtils.prepareFilePathForDisplay(path));
            if (preferredImporter != null) {
                message = message.replace("%Importer%", preferredImporter.getClass().getSimpleName());
            }
            
            // Error dialog with dialog trim only, opened without blocking; the application icons
            // are set before the shell is configured.
            MessageDialog msg = new MessageDialog(null, sI18n.format(Messages.DRAMA_QUEEN_ERROR_WHILE_LOADING_TITLE), null, message,
                    MessageDialog.ERROR, new String[] { sI18n.format(Messages.GENERAL_OK) }, 0) {
                @Override
                protected int getShellStyle() {
                    return SWT.DIALOG_TRIM | getDefaultOrientation();
                }
    
                @Override
                protected void configureShell(Shell newShell) {
                    addAppShellIcons(newShell);
                    super.configureShell(newShell);
                }
            };
    
            msg.setBlockOnOpen(false);
            msg.open();

            // The start dialog is held back while the error is visible and re-requested on its
            // disposal if no window is open.
            sRunNewWindowDialog = false;
            msg.getShell().addDisposeListener(new DisposeListener() {
               public void widgetDisposed(DisposeEvent e) {
                   sRunNewWindowDialog = sWindows.size() == 0;
               } 
            });
            
            return null;
        }
        
        // Script documents get ID cleanup and validation right after loading.
        if (result.document instanceof ScriptDocument) {
            ScriptDocument newDocument = (ScriptDocument)result.document;
            newDocument.cleanupIDsIfNecessary();
            
            // immediately after loading make sure all references to ID-ized objects are present,
            // i.e. that there are no "invalid" IDs
            newDocument.validateSetup();
            
            // For native files undo is turned off before old properties are transferred; unknown
            // tags schedule a newer-version warning for a later idle pass.
            if (importer instanceof NativeImporter) {
                // disable change recording for the newly created document before transferring old properties
                newDocument.setUndoEnabled(false);
    
                NativeImporter nativeImporter = (NativeImporter)importer;
                nativeImporter.transferOldProperties(newDocument);
                if (nativeImporter.didEncounterUnkownTags()) {
                    scheduleIdleRunnable(new Runnable() {
        
                        public void run() {
                            showNewerFileVersionWarning();
                        }
                    });
                }
            }
        }
        
        // setupFinished runs for every successfully loaded document.
        result.wasNativeFile = importer instanceof NativeImporter;
        result.document.setupFinished();
        return result;
    }

    private static void showNewerFileVersionWarning() {
        // The warning runs as an idle runnable and may come after shutdown began, so a disposed
        // root shell skips it.
        if (sParentShell == null || sParentShell.isDisposed()) {
            return;
        }
        
        MessageBox messageBox = new MessageBox(sParentShell, SWT.ICON_WARNING | SWT.OK);
        messageBox.setText(sI18n.format(Messages.DRAMA_QUEEN_NEWER_FILE_ERROR_TITLE));
        messageBox.setMessage(sI18n.format(Messages.DRAMA_QUEEN_NEWER_FILE_ERROR_MESSAGE));
        messageBox.open();
    }

    public static DocumentWindow createMainWindow(ScriptDocument document) {
        return createMainWindow(document, (GlobalSelectionProvider)null);
    }

    /**
     * The first active level decides the view: steps, then scenes, then frames; none leaves NONE.
     */
    public static DocumentWindow createMainWindow(ScriptDocument document, GlobalSelectionProvider globalSelectionProvider) {
        ContentType contentType = ContentType.NONE;
        if (document.isLevelStepsActivated()) {
            contentType = ContentType.STEPS;
        } else if (document.isLevelScenesActivated()) {
            contentType = ContentType.SCENES;
        } else if (document.isLevelFramesActivated()) {
            contentType = ContentType.FRAMES;
        }
        return createMainWindow(document, contentType, globalSelectionProvider);
    }

    public static DocumentWindow createMainWindow(ObriVikDocument document, ContentType type) {
        return createMainWindow(document, type, null);
    }
    
    public static DocumentWindow createMainWindow(ObriVikDocument document, ContentType type, GlobalSelectionProvider globalSelectionProvider) {
        return createMainWindow(document, type, 0, globalSelectionProvider);
    }

    /**
     * Creates the window type that fits the document, registers it, opens and activates it, closes
     * the splash for the first window, notifies listeners and may show the test mode dialog.
     * Failures are rethrown as OpenMainWindowException with a user-facing message.
     */
    public static DocumentWindow createMainWindow(ObriVikDocument document, ContentType type, int duplicateCount, GlobalSelectionProvider globalSelectionProvider) {

        DocumentWindow window = null;
        
        try {
            if (document instanceof ScriptDocument) {
                window = new MainWindow((ScriptDocument)document, type, globalSelectionProvider, sCompoundDocumentCreator, sLanguageToolChecker, ObriVik.getGlobalSettings(), duplicateCount);
            } else if (document instanceof TextDocument) {
                window = new TextDocumentWindow((TextDocument)document, sCompoundDocumentCreator, sLanguageToolChecker, ObriVik.getGlobalSettings(), duplicateCount);
            }
            // Checked before adding, so the splash closes only for the first window.
            boolean firstWindow = sWindows.size() == 0;
            // Registered before open so the failure path can remove it again.
            sWindows.add(window);
            window.open();
            Shell shell = window.getShell();
            if (shell != null && !shell.isDisposed()) {
                shell.forceActive();
            }
    
            //if this is the first document window after the startup panel, close the splashscreen
            if (firstWindow) {
                sPlatform.closeSplashScreen();
            }
            
            Iterator<ObriVikListener> it = sListeners.iterator();
            while (it.hasNext()) {
                ObriVikListener listener = it.next();
                listener.documentWindowOpened(window);
            }
            
            // While the feature set allows switching versions, each new window calls the started
            // dialog, which shows only once unless sTestExpire is set.
            if (sFeatureSet.modeAllowsSwitchingVersions()) {
                showTestModeDialog(window.getShell(), true);
            }
        } catch (Throwable t) {
            // The message depends on the error and on whether other windows remain: out of memory
            // with none left, out of memory with others, or an internal error for the first or a
            // further window. showCrashDialog uses it as its prompt.
            sLogger.error("Unable to open a MainWindow", t);
            sWindows.remove(window);
            String message;
            if (t instanceof OutOfMemoryError) {
                if (sWindows.size() == 0) {
                    message = sI18n.format(Messages.DRAMA_QUEEN_TOO_LITTLE_MEMORY_TO_BOOT);
                    message = message.replace("%AppName%", sAppName);
                } else {
                    message = sI18n.format(Messages.DRAMA_QUEEN_MEMORY_LIMIT_REACHED);
                }
            } else if (sWindows.size() == 0) {
                message = sI18n.format(Messages.DRAMA_QUEEN_INTERNAL_ERROR_FIRST_WINDOW);
            } else {
                message = sI18n.format(Messages.DRAMA_QUEEN_INTERNAL_ERROR_NEW_WINDOW);
            }
            throw new OpenMainWindowException(message, t);
        }
        // The first window becomes the redirect target for root-shell activation until another is
        // activated.
        if(sLastActiveWindow == null) {
            sLastActiveWindow = window;
        }
        
        return window;
    }

    /**
     * Unregisters a closing window and notifies listeners. After the last one it closes the
     * settings panel and polls until no shell besides the root and the closing one remains and no
     * update is busy, then calls platformQuit.
     */
    public static void mainWindowClosed(DocumentWindow window) {
        if (sWindows == null) {
            return;
        }
        
        sWindows.remove(window);
        Iterator<ObriVikListener> it = sListeners.iterator();
        while (it.hasNext()) {
            ObriVikListener listener = it.next();
            listener.documentWindowClosed(window);
        }
        
        if (sWindows.size() == 0) {
            // close application settings if opened in conjunction with the last closed document
            if (sAppSettingsPanel != null) {
                sAppSettingsPanel.close();
            }

            // if no document and no update is running, quit application (i.e. dispose default shell),
            // else check again soon if there are still document windows open
            final Shell shellToIgnore = window.getShell();
            // The runnable runs at once via run(), then reschedules itself with timerExec(1000,
            // this) until the conditions hold or the display is gone.
            final Display display = Display.getCurrent();
            new Runnable() {
                public void run() {
                    if (display == null || display.isDisposed()) {
                        return; // quit triggered from outside this runnable
                    }
                    List<Shell> openShells = new ArrayList<Shell>();
                    Shell[] shells = display.getShells();
                    for (Shell shell : shells) {
                        if (shell != sParentShell && shell != shellToIgnore) {
                            openShells.add(shell);
                        }
                    }

                    // On macOS platformQuit does nothing unless --quit-after-last-window-closed
                    // was given, so the application keeps running without windows.
                    if (openShells.size() <= 0 && (sUpdateJobThread == null || !sUpdateJobThread.isBusy())) {
                        platformQuit();
                    } else {
                        // one or more shells still open (or another window closing at the same time)
                        // schedule for a later call
                        display.timerExec(1000, this);
                    }
                }
            }.run();
        }
    }

    /**
     * True if no other window shows the same document object.
     */
    public static boolean isLastWindowForDocument(DocumentWindow window) {
        ObriVikDocument document = window.getDocument();
        for (DocumentWindow documentWindow : sWindows) {
            if (documentWindow.getDocument() == document && documentWindow != window) {
                return false;
            }
        }

        return true;
    }

    /**
     * First window showing the document, compared by identity, or null.
     */
    public static DocumentWindow getWindowForDocument(ObriVikDocument document) {
        for (DocumentWindow documentWindow : sWindows) {
            if (documentWindow.getDocument() == document) {
                return documentWindow;
            }
        }

        return null;
    }

    /**
     * True when another window's shell has exactly these bounds; position and size must both
     * match.
     */
    public static boolean isWindowAreaOccupied(Rectangle bounds, DocumentWindow sourceWindow) {
        if (sWindows == null) {
            return false;
        }

        for (DocumentWindow documentWindow : sWindows) {
            if (documentWindow == sourceWindow) {
                continue;
            }
            Shell shell = documentWindow.getShell();
            if (shell != null && !shell.isDisposed() && shell.getBounds().equals(bounds)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Ends the event loop by disposing the root shell, only where the application should quit
     * after its last window.
     */
    public static void platformQuit() {
        if (sQuitAfterLastWindowClosed) {
            sParentShell.dispose();
        }
    }
    
    public static boolean quit() {
        // close all document windows and - if all of them could be closed - the startup panel
        DocumentWindow[] documentWindows = sWindows.toArray(new DocumentWindow[sWindows.size()]);
        // Iterates over a copy so the loop is unaffected if closing a window removes it from
        // sWindows. The first window whose shell survives close, because its close was vetoed,
        // stops quitting and returns false.
        for (DocumentWindow documentWindow : documentWindows) {
            Shell shell = documentWindow.getShell();
            shell.close();
            if (!shell.isDisposed()) {
                return false;
            }
        }

        // All windows closed: the start dialog is cancelled too; the root shell is not disposed
        // here.
        sStartDialog.cancel();

        return true;
    }
    
    public static void showSettings() {
        showSettings(null, sLastActiveWindow);
    }
    
    /**
     * The panel is created once and reused; a null openPage keeps its current page.
     */
    public static void showSettings(AppSettingsPanel.Page openPage, DocumentWindow invokedFromWindow) {
        if (sAppSettingsPanel == null) {
            sAppSettingsPanel = new AppSettingsPanel(sI18n, sGlobalSettings);
        }
        
        if (openPage != null) {
            sAppSettingsPanel.setPage(openPage);
        }
        sAppSettingsPanel.setInvokedFromWindow(invokedFromWindow);
        sAppSettingsPanel.open();
    }
    
    /**
     * License text by product ID: Pro_Student is checked before Pro because it contains it, then
     * Plus; no license or another product gets the free text. ObriVik_Pro_Student, for example,
     * gets the student text.
     */
    public static void showAbout() {
        String licenseText = null;
        LicenseInfo licenseInfo = getLicenseInfo();
        if(licenseInfo != null && licenseInfo.productID != null) {
            if(licenseInfo.productID.contains("Pro_Student")) {
                licenseText = sI18n.format(Messages.DRAMA_QUEEN_LICENSE_FILE_PRO_STUDENT);
            } else if(licenseInfo.productID.contains("Pro")) { 
                licenseText = sI18n.format(Messages.DRAMA_QUEEN_LICENSE_FILE_PRO);
            } else if(licenseInfo.productID.contains("Plus")) {
                licenseText = sI18n.format(Messages.DRAMA_QUEEN_LICENSE_FILE_PLUS);
            }
        }

        if(licenseText == null) {
            licenseText = sI18n.format(Messages.DRAMA_QUEEN_LICENSE_FILE_FREE);
        }
        
        
        AboutDialog dialog = new AboutDialog(sParentShell, sI18n, sAppName, sAppVersionString, licenseText, sI18n.format(Messages.DRAMA_QUEEN_OTHER_LICENSES_FILE));
        dialog.open();
    }

    /**
     * True only while the start dialog's shell exists, is not disposed and is visible.
     */
    public static boolean isStartPanelOpen() {
        if (sStartDialog == null) {
            return false;
        }

        Shell shell = sStartDialog.getShell();
        if (shell == null || shell.isDisposed() || !shell.isVisible()) {
            return false;
        }

        return true;
    }
    
    // helper methods for file open dialog
    public static FileDialog createFileOpenDialog() {
        // Parent is the active shell, else the root shell; must be called on the display thread.
        Shell parentShell = Display.getCurrent().getActiveShell();
        if (parentShell == null) {
            parentShell = sParentShell;
        }

        FileDialog fd = new FileDialog(parentShell, SWT.OPEN);

        return fd;
    }
    
    public static DefaultSettings getGlobalSettings() {
        return sGlobalSettings;
    }

    public static RecentItems getRecentFiles() {
        return sRecentFiles;
    }

    public static FeatureSet getFeatureSet() {
        return sFeatureSet;
    }
    
    /**
     * Rebuilds the menu from scratch: one entry per recent path labelled with its file name, a
     * separator, and a Clear entry enabled only when the list is non-empty.
     */
    public static void updateRecentFilesMenuManager(IContributionManager menuManager) {
        menuManager.removeAll();
        for (final String path : sRecentFiles) {
            int fileNameIndex = path.lastIndexOf(File.separatorChar);
            // Only paths whose last separator lies after the first character and before the last
            // get an entry; /docs/play.dq, for example, shows as play.dq.
            if (fileNameIndex > 0 && fileNameIndex < path.length() - 1 )  {
                String displayPath = path.substring(fileNameIndex + 1);
                Action recentFileAction = new Action(displayPath, IAction.AS_PUSH_BUTTON) {
                    @Override
                    public void run() {
                        openDocument(path, null);
                    }
                };
                menuManager.add(recentFileAction);
            }
        }
        menuManager.add(new Separator());
        Action clearRecentFiles = new Action(sI18n.format(Messages.CLEAR_RECENT_FILES), IAction.AS_PUSH_BUTTON) {
            @Override
            public void run() {
                sRecentFiles.clear();
            }
        };
        clearRecentFiles.setEnabled(sRecentFiles.size() > 0);
        menuManager.add(clearRecentFiles);
    }
    
    /**
     * Writes the latest edit time to settings and allows the next store to be scheduled.
     */
    private static final Runnable sStoreEditTimeRunnable = new Runnable() {
        public void run() {
            if (sGlobalSettings != null) {
                sGlobalSettings.putLong(sLastEditTimeKey, sLastEditTime);
            }
            sLastEditTimeStorageScheduled = false;
        }
    };

    /**
     * Records now and, if no store is pending, stores it 5000 ms later; edits in between only
     * update the value, which the pending store picks up. Requires the display thread because of
     * Display.getCurrent.
     */
    public static synchronized void updateLastEditTime() {
        sLastEditTime = Calendar.getInstance().getTimeInMillis();

        final int kUpdateTimeInMilliseconds = 5 * 1000;
        if (!sLastEditTimeStorageScheduled) {
            sLastEditTimeStorageScheduled = true;
            Display.getCurrent().timerExec(kUpdateTimeInMilliseconds, sStoreEditTimeRunnable);
        }
    }

    public static synchronized long getLastEditTime() {
        return sLastEditTime;
    }
    
    /**
     * Ignored before settings exist; otherwise stores the choice and syncs the checkbox.
     */
    public static void setSendCrashlogAutmatically(boolean yesno) {
        if (sGlobalSettings == null) {
            return;
        }
        sGlobalSettings.putBoolean(sSendCrashlogAutmaticallyKey, yesno);
        sSendCrashlogsAction.setChecked(yesno);
    }
    
    public static boolean getSendCrashlogAutmatically() {
        if (sGlobalSettings == null) {
            return false;
        }
        return sGlobalSettings.getBoolean(sSendCrashlogAutmaticallyKey, false);
    }

    private static void cleanupOldSettings(String documentSettingsRoot) {
        // Removes per-document settings nodes whose modification-time is more than 60 days old:
        // 1000L*60*60*24*60 = 5,184,000,000 ms. The default node is kept, a node without the key
        // counts as time 0 and is removed, and backing store errors are ignored.
        final long kTwoMonths = 1000L * 60 * 60 * 24 * 60;
        Preferences documentSettingsRootPrefs = Preferences.userRoot().node(documentSettingsRoot);
        try {
            String[] documentSettingsNodes = documentSettingsRootPrefs.childrenNames();
            long now = Calendar.getInstance().getTimeInMillis();
            //remove unused (old) document settings
            for (String documentSettingsNode : documentSettingsNodes) {
                //skip global settings
                if (documentSettingsNode.equals("default")) {
                    continue;
                }
                //get current document settings
                Preferences node = documentSettingsRootPrefs.node(documentSettingsNode);
                //if it was not used for two months, delete the entry
                long lastModified = node.getLong("modification-time", 0);
                if (now - lastModified > kTwoMonths) {
                    sLogger.info("Removing old settings for document ID: " + documentSettingsNode);
                    node.removeNode();
                }
            }
        } catch (BackingStoreException ex) {
            //not a showstopper
        }
    }

    public static Platform getPlatform() {
        return sPlatform;
    }

    /**
     * All three compare the type of sPlatform, so initPlatform must have run.
     */
    public static boolean runsOnMacOSX() {
        return sPlatform.getType() == OsType.MAC_OS_X;
    }

    public static boolean runsOnWindows() {
        return sPlatform.getType() == OsType.WINDOWS;
    }

    public static boolean runsOnLinux() {
        return sPlatform.getType() == OsType.LINUX;
    }

    /**
     * Compares only the language of the default locale, so de_AT and de_CH also count as German.
     */
    public static boolean runsInGerman() {
        Locale germanLocale = new Locale("de", "", "");
        return Locale.getDefault().getLanguage().equals(germanLocale.getLanguage());
    }
    
    /**
     * For app.example links on non-German systems adds lang=en unless already present as a
     * parameter, before any # anchor and with ? or & as needed; for example page?x=1#top becomes
     * page?x=1&lang=en#top. The system browser then opens it.
     */
    public static void openLinkInExternalBrowser(String url) {
        if (url.contains("app.example") && !runsInGerman()) {
            String langParam = "lang=en";
            if (!url.contains("?" + langParam) && !url.contains("&" + langParam)) {
                StringBuilder builder = new StringBuilder(url);

                int anchorIndex = url.lastIndexOf('#');
                String base = anchorIndex >= 0 ? url.substring(0, anchorIndex) : url;
                langParam = (base.indexOf('?') >= 0 ? "&" : "?") + langParam;
                if (anchorIndex >= 0) {
                    builder.insert(anchorIndex, langParam);
                } else {
                    builder.append(langParam);
                }

                url = builder.toString();
            }
        }
        
        Program.launch(url);
    }

    /**
     * Logs the current call stack at debug level, limited to 3 foreign and 9 application frames.
     */
    public static void printStackTrace() {
        final int maxOtherFrames = 3;
        final int maxTotalFrames = 9;
        printStackTrace(maxOtherFrames, maxTotalFrames);
    }

    /**
     * Starts at index 3, skipping Thread.getStackTrace, this method and the frame calling it.
     * Application frames always print; foreign frames print until their count reaches
     * maxOtherFrames, where one ... is added; after more than maxTotalFrames application frames,
     * ... is added and the walk stops. With 3 and 9, two foreign frames print and ten application
     * frames at most.
     */
    public static void printStackTrace(int maxOtherFrames, int maxTotalFrames) {
        StringBuilder sb = new StringBuilder();

        sb.append('\n');

        StackTraceElement[] stack = Thread.currentThread().getStackTrace();

        int otherFrames = 0;
        int totalFrames = 0;
        for(int i = 3; i < stack.length; i++) {
            String className = stack[i].getClassName();
            boolean obriVikClass = className.startsWith("com.obrivik");

            if (obriVikClass) {
                totalFrames++;
            } else {
                otherFrames++;
            }

            if (obriVikClass || otherFrames < maxOtherFrames) {
                sb.append("  ").append(className).append('.').append(stack[i].getMethodName()).append("()\n");
            }

            if (otherFrames == maxOtherFrames) {
                sb.append("  ...\n");
            }

            if (totalFrames > maxTotalFrames) {
                sb.append("  ...\n");
                break;
            }
        }

        sLogger.debug(sb.toString());
    }

    /**
     * Loads eight icon sizes from 16 to 256 pixels as the shell's images; they are disposed with
     * the shell, and the listener removes itself.
     */
    public static void addAppShellIcons(final Shell parentShell) {
        String iconPaths[] = {
                "images/dq-icon-16.png", "images/dq-icon-22.png", "images/dq-icon-24.png", "images/dq-icon-32.png",
                "images/dq-icon-48.png", "images/dq-icon-64.png", "images/dq-icon-128.png", "images/dq-icon-256.png"
        };

        final Image[] images  = new Image[iconPaths.length];
        for (int i = 0; i < iconPaths.length; ++i) {
            images[i] = ImageDescriptor.createFromFile(ObriVik.class, iconPaths[i]).createImage();
        }

        parentShell.setImages(images);
        parentShell.addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                parentShell.removeDisposeListener(this);
                for (Image image : images) {
                    image.dispose();
                }
            }

        });
    }

    /**
     * Sets up fonts: a manager with the default language and a fallback family, a notifier for
     * missing families, bundled fonts loaded into the display, the resolver for layout and
     * rendering, then background discovery of system fonts using a cache directory.
     */
    public static void initFontManager(Display display) {
        String defaultLanguage = Locale.getDefault().getLanguage();
        
        final String fallbackFontFamily = "DejaVu Sans";

        sFontManager = new FontManager(defaultLanguage, fallbackFontFamily);
        sFontManager.addListener(new MissingFontNotifier(display, fallbackFontFamily));
        
        List<FontFamilyInfo> allBundledFonts = Arrays.asList(BundledFonts.createAllFontFamilies(sPlatform.getBundledFontsParentDirectory()));
        // With censorLoadingErrors true, a file the display cannot load is only logged and its
        // family is still registered.
        Collection<FontFamilyInfo> allLoadedFonts = registerFonts(display, allBundledFonts, true);

        for (FontFamilyInfo fontFamily : allLoadedFonts) {
            sFontManager.registerFontFamily(fontFamily);
        }

        FontManagerFontResolver fontResolver = new FontManagerFontResolver(sFontManager);
        TextLayout.setFontResolver(fontResolver);
        TextEngineRenderer.setFontResolver(fontResolver);
        
        String cacheDir = sPlatform.getAppCacheDirectory() + File.separator + "font-cache";

        sFontDiscoveryAgent = new FontDiscoveryAgent(sFontManager);
        sFontDiscoveryAgent.discoverFonts(cacheDir, sPlatform.getFontDirectories());
    }

    /**
     * Loads the manager's versions of the bundled families into another device; a failure warns
     * the user once and the returned list is not used.
     */
    public static void registerBundledFonts(Device device) {
        List<FontFamilyInfo> bundledFontFamilyInfos = new ArrayList<FontFamilyInfo>();

        List<FontFamilyInfo> allBundledFonts = Arrays.asList(BundledFonts.createAllFontFamilies(sPlatform.getBundledFontsParentDirectory()));

        for (FontFamilyInfo fontFamily : allBundledFonts) {
            FontFamilyInfo fontManagerVersion = sFontManager.getFontFamily(fontFamily.getFamilyName());
            if (fontManagerVersion != null) {
                bundledFontFamilyInfos.add(fontManagerVersion);
            }
        }

        registerFonts(device, bundledFontFamilyInfos, false);
    }

    public static AbstractFontDiscoveryAgent getFontDiscoveryAgent() {
        return sFontDiscoveryAgent;
    }
    
    /**
     * Returns at once when discovery has already finished.
     */
    public static void ensureFontDiscoveryFinished() {
        if (sFontDiscoveryAgent != null) {
            sFontDiscoveryAgent.ensureFontDiscoveryFinished();
        }
    }
    
    /**
     * Shows the waiting dialog only while discovery still runs; callers continue after it returns.
     */
    public static void showWaitForFontsDialog() {
        if (sFontDiscoveryAgent != null) {
            WaitForFontsDialog waitDlg = new WaitForFontsDialog(null, sI18n, sFontDiscoveryAgent);
            waitDlg.run();
        }
    }

    /**
     * Loads every font file of each family into the device and returns the families kept. Null
     * file entries are skipped. With censorLoadingErrors false the first failing file warns the
     * user, stops that family and leaves it out; with true a failure is only logged.
     */
    private static List<FontFamilyInfo> registerFonts(Device device, Collection<FontFamilyInfo> collection, boolean censorLoadingErrors) {
        List<FontFamilyInfo> result = new ArrayList<FontFamilyInfo>();
        for (FontFamilyInfo fontFamily : collection) {
            boolean fontLoadingError = false;
            for (FontFileInfo font : fontFamily.getFonts()) {
                if (font == null) {
                    continue;
                }
                String filePath = font.getFilePath();
                if (!device.loadFont(filePath)) {
                    sLogger.error("Error loading font file: " + filePath + (censorLoadingErrors ? " (ignored)" : ""));
                    if (!censorLoadingErrors) {
                        // warn the user and leave this font family out of the result
                        warnBundledFontFailedToLoad(filePath);
                        fontLoadingError = true;
                        break;
                    }
                }
            }
            if (!fontLoadingError) {
                result.add(fontFamily);
            }
        }
        return result;
    }
    
    /**
     * Only the first failure per run schedules a message box for a later idle pass; errors while
     * showing it are logged at debug level.
     */
    private static void warnBundledFontFailedToLoad(final String fontFilePath) {
        if (sWarnedFontLoadingError) {
            return;
        }

        scheduleIdleRunnable(new Runnable() {
            public void run() {
                try {
                    MessageBox msgBox = new MessageBox(Display.getCurrent().getActiveShell(), SWT.ICON_ERROR | SWT.OK);
                    msgBox.setText(sI18n.format(Messages.DRAMA_QUEEN_FONT_NOT_FOUND));
                    msgBox.setMessage(sI18n.format(Messages.DRAMA_QUEEN_FONT_NOT_FOUND_INFO)
                                                 .replace("%AppName%",  sAppName)
                                                 .replace("%FontPath%", StringUtils.prepareFilePathForDisplay(fontFilePath)));
                    msgBox.open();
                } catch (Throwable t) {
                    sLogger.debug("Failed to show font loading error: ", t);
                }
            }
        });

        sWarnedFontLoadingError = true;
    }

	public static FontManager getFontManager() {
	    return sFontManager;
	}

    /**
     * Semicolon-separated list used as one combined entry in the file dialogs.
     */
    static final String sOtherSupportedFormatsFilter = "*.pdf;*.fdx;*.doc;*.docx;*.rtf;*.txt";
    
    /**
     * Document and content type chosen for an import, passed on to smart importers.
     */
    private static class ImportInfo {
        public DocumentType documentType;
        public ContentType contentType;
    }

    /**
     * Carries a translated message that showCrashDialog shows as its prompt.
     */
    private static class OpenMainWindowException extends RuntimeException {
        private static final long serialVersionUID = 35315435395237821L;

        OpenMainWindowException(String s, Throwable cause) {
            super(s, cause);
        }
    }
    
    /**
     * Discovers system fonts through its base class and signals completion by clearing the static
     * sFontDiscoveryAgent under fLock and waking waiting threads.
     */
    private static class FontDiscoveryAgent extends AbstractFontDiscoveryAgent implements FontDiscoveryListener  {
        private Integer fLock;
        private long fStartTime;
        
        public FontDiscoveryAgent(FontManager fontManager) {
            super(fontManager);
            // fLock serves only as a monitor object.
            fLock = new Integer(0);
            addListener(this);
            fStartTime = System.currentTimeMillis();
        }
        
        public void ensureFontDiscoveryFinished() {
            // On the main thread blocking would stall the event loop, so events are dispatched
            // until discovery clears the field or the root shell is disposed. Other threads wait
            // on fLock and re-check after every wake-up or interrupt.
            if (Thread.currentThread() == getMainThread()) {
                Display display = Display.getCurrent();
                while (sFontDiscoveryAgent != null && (sParentShell == null || !sParentShell.isDisposed())) {
                    try {
                        if (!display.readAndDispatch()) {
                            if (sFontDiscoveryAgent != null) {
                                display.sleep();
                            }
                        }
                    } catch (Throwable t) {
                        sLogger.error(t);
                    }
                }
            } else {
                synchronized (fLock) {
                    while (sFontDiscoveryAgent != null) {
                        try {
                            fLock.wait();
                        } catch (InterruptedException e) {}
                    }
                }
            }
        }
        
        /**
         * Base-class work meant for the main thread is queued on the default display.
         */
        protected void executeInMainThread(Runnable runnable) {
            Display.getDefault().asyncExec(runnable);
        }

        /**
         * Individual fonts and progress are not needed here.
         */
        public void fontFound(FontFoundEvent e) {
        }

        public void fontDiscoveryProgress(FontDiscoveryProgressEvent event) {
        }
        
        /**
         * Clearing the static field under the lock and notifying lets waiters in both branches of
         * ensureFontDiscoveryFinished return; the discovery time since construction is logged.
         */
        public void fontDiscoveryFinished(FontDiscoveryFinishedEvent event) {
            synchronized (fLock) {
                sFontDiscoveryAgent = null;
                fLock.notifyAll();
            }
            long now = System.currentTimeMillis();
            long duration = now - fStartTime;
            sLogger.debug("font discovery took " + duration + " ms");
        }

        /**
         * Returning null drops a family from discovery; otherwise it is kept unchanged.
         */
        protected FontFamilyInfo filterFontFamily(FontFamilyInfo family) {
            String localizedName = family.getFamilyDisplayName(sFontManager.getLanguage());
            //ignore font families whose name starts with a dot
            if (localizedName.charAt(0) == '.') {
                sLogger.debug("ignoring font family \"" + family.getFamilyName() + "\" (\"" + localizedName + "\")");
                return null;
            }

            for (FontFileInfo font : family.getFonts()) {
                if (font == null) {
                    continue;
                }
                String lowerCaseFilePath = font.getFilePath().toLowerCase();
                //ignore PostScript Type 1 fonts because iText does not support it
                if (lowerCaseFilePath.endsWith(".pfa") || lowerCaseFilePath.endsWith(".pfb")) {
                    sLogger.debug("ignoring font family \"" + family.getFamilyName() + "\" since iText doesn't support it");
                    return null;
                }
            }

            return family;
        }
    }

    /**
     * Collects names of missing font families and tells the user about them in one message on the
     * display thread; each family is reported at most once per run.
     */
    private static class MissingFontNotifier implements FontManager.Listener {
        private final HashSet<String> fReportedFamilies;
        private final Display fDisplay;
        private boolean fNotificationScheduled;
        private final Runnable fRunnable;
        private final HashSet<String> fBatchedMissingFonts;
        private final String fFallbackFontFamily;

        MissingFontNotifier(Display display, String fallbackFontFamily) {
            fReportedFamilies = new HashSet<String>();
            fDisplay = display;
            fFallbackFontFamily = fallbackFontFamily;
            fNotificationScheduled = false;
            fRunnable = new Runnable() {
                public void run() {
                    processBatchedFontFamilies();
                }
            };
            fBatchedMissingFonts = new HashSet<String>();
        }

        /**
         * Already reported families and a disposed display are ignored; others join the batch and
         * a notification is scheduled.
         */
        public void fontFamilyNotFound(String family) {
            if (wasFontFamilyReported(family)) {
                return;
            }

            if (fDisplay.isDisposed()) {
                return;
            }

            addMissingFontFamily(family);
            scheduleNotification();
        }

        private void scheduleNotification() {
            // Only one notification is queued at a time; later names join the batch it will
            // process.
            if (fNotificationScheduled) {
                return;
            }

            fNotificationScheduled = true;
            fDisplay.asyncExec(fRunnable);
        }

        /**
         * Drains the batch, drops names reported meanwhile and shows the rest. If showing fails it
         * reruns 500 ms later with the flag still set; otherwise the names are marked reported and
         * the flag cleared.
         */
        private void processBatchedFontFamilies() {
            Collection<String> missingFontFamilies = getMissingFontFamilies();
            List<String> filteredCollection = new ArrayList<String>();

            for (String family : missingFontFamilies) {
                if (!wasFontFamilyReported(family)) {
                    filteredCollection.add(family);
                }
            }

            if (!filteredCollection.isEmpty()) {
                if (!displayNotification(filteredCollection)) {
                    fDisplay.timerExec(500, fRunnable);
                    return;
                }

                addReportedFontFamilies(filteredCollection);
            }

            fNotificationScheduled = false;
        }

        /**
         * Sheet-style OK box listing each family on its own indented line, with singular or plural
         * texts by count and the fallback name; any throwable returns false so the caller retries.
         */
        private boolean displayNotification(List<String> fontFamilies) {
            try {
                int style = SWT.SHEET | SWT.OK;

                MessageBox msgBox = new MessageBox(fDisplay.getActiveShell(), style);
                String messageFormat;
                if (fontFamilies.size() > 1) {
                    msgBox.setText(sI18n.format(Messages.DRAMA_QUEEN_FONT_REPLACED_TITLE_PLURAL));
                    messageFormat = sI18n.format(Messages.DRAMA_QUEEN_FONT_REPLACED_MESSAGE_PLURAL);
                } else {
                    msgBox.setText(sI18n.format(Messages.DRAMA_QUEEN_FONT_REPLACED_TITLE_SINGLE));
                    messageFormat = sI18n.format(Messages.DRAMA_QUEEN_FONT_REPLACED_MESSAGE_SINGLE);
                }

                StringBuilder fontListString = new StringBuilder();
                StringBuilder consoleString = new StringBuilder();
                for (String fontFamily : fontFamilies) {
                    if (consoleString.length() > 0) {
                        consoleString.append(", ");
                    }
                    consoleString.append(fontFamily);

                    fontListString.append("    ");
                    fontListString.append(fontFamily);
                    fontListString.append('\n');
                }

                sLogger.info("Notifying missing fonts: " + consoleString);
                
                messageFormat = messageFormat.replace("%MissingFonts%", fontListString.toString());
                messageFormat = messageFormat.replace("%FallbackFont%", fFallbackFontFamily);
                msgBox.setMessage(messageFormat);

                msgBox.open();
            } catch (Throwable t) {
                return false;
            }

            return true;
        }

        /**
         * Access to both sets is synchronized on this object.
         */
        private synchronized void addReportedFontFamilies(Collection<String> fontFamilies) {
            fReportedFamilies.addAll(fontFamilies);
        }

        private synchronized boolean wasFontFamilyReported(String family) {
            return fReportedFamilies.contains(family);
        }

        private synchronized void addMissingFontFamily(String family) {
            fBatchedMissingFonts.add(family);
        }

        /**
         * Copies and clears the batch in one synchronized step, so names added concurrently land
         * in the next batch.
         */
        private synchronized Collection<String> getMissingFontFamilies() {
            Collection<String> result = new ArrayList<String>(fBatchedMissingFonts);
            fBatchedMissingFonts.clear();
            return result;
        }
    }
    
    /**
     * Listens on the server socket for later instances: checks their greeting, answers with its
     * own and the process ID, opens every forwarded path on the display thread and then brings a
     * suitable shell forward.
     */
    private static class SingleInstanceSocketThread extends Thread {
        private final Display fDisplay;
        private final ServerSocket fServerSocket;
        
        public SingleInstanceSocketThread(ServerSocket serverSocket, Display display) {
            super("DQ-Socket");
            fServerSocket = serverSocket;
            fDisplay = display;
        }
        
        @Override
        public void run() {
            while (true) {
                Socket communicationSocket = null;
                BufferedWriter writer = null;
                BufferedReader reader = null;

                try {
                    sLogger.info("Waiting for another ObriVik instance to send arguments.");
                    // Blocks until a connection arrives; once the display or root shell is
                    // disposed, the next connection ends the loop.
                    communicationSocket = fServerSocket.accept();
                    if (fDisplay.isDisposed() || ObriVik.sParentShell.isDisposed()) {
                        break;
                    }
                    
                    // wait for the other ObriVik to reply and communicate its arguments
                    writer = new BufferedWriter(new OutputStreamWriter(communicationSocket.getOutputStream(), "UTF-8"));
                    reader = new BufferedReader(new InputStreamReader(communicationSocket.getInputStream(), "UTF-8"));

                    // make sure that another instance of ObriVik is talking to us
                    String line = reader.readLine();
                    // A wrong greeting closes the connection and the thread keeps listening.
                    if (!"Hello ObriVik".equals(line)) {
                        communicationSocket.close();
                        continue; // not talking to another instance of ObriVik, keep listening
                    }

                    // identify us as ObriVik and communicate our process ID
                    sLogger.info("Writing ObriVik response");
                    writer.write("Hello yourself\n");

                    int processID = Win32ShellUtils.getProcessID();
                    sLogger.info("Writing process ID " + processID);
                    writer.write(processID + "\n");
                    writer.flush();
                    
                    // the other instance will now send us arguments, so handle them
                    while ((line = reader.readLine()) != null) {
                        // Lines starting with -- are options and ignored; every other line is
                        // opened as a document path on the display thread.
                        sLogger.info("Received argument: " + line);
                        if (line.startsWith("--")) {
                            continue;
                        }
                        
                        final String path = line;
                        fDisplay.asyncExec(new Runnable() {
                            public void run() {
                                openDocument(path, null);
                            }
                        });
                    }
                    
                    // after all arguments have been received, check whether a window or
                    // the start panel is open or not. If the start panel needs to be 
                    // shown, it will be triggered by setting the sRunNewWindowDialog
                    // field to true.
                    
                    // cannot issue the getShells() call from this thread, so 
                    // delegate the rest of the work to the main thread
                    fDisplay.asyncExec(new Runnable() {
                        // Runs on the display thread after the forwarded paths were queued.
                        public void run() {
                            if (fDisplay.isDisposed()) { 
                                return;
                            }
                            Shell[] shells = fDisplay.getShells();
                            Shell activeShell = fDisplay.getActiveShell();
                            boolean runNewWindowDialog = false;

                            // Activation order: the open start panel, else the active shell, else
                            // the last visible shell in getShells order. If shells exist but none
                            // is visible the start dialog is requested; with no shells nothing
                            // happens.
                            if (isStartPanelOpen()) {
                                sLogger.info("Activating already open start panel");
                                sStartDialog.getShell().forceActive();
                            } else if (activeShell != null) {
                                sLogger.info("Activating last active shell");
                                activeShell.forceActive();
                            } else if (shells.length > 0) {
                                sLogger.info("Activating any shell");
                                runNewWindowDialog = true;
                                // raise the last visible window to foreground
                                for (int i = shells.length - 1; i >= 0; --i) {
                                    Shell shell = shells[i];
                                    if (shell.isVisible()) {
                                        shell.forceActive();
                                        runNewWindowDialog = false;
                                        break;
                                    }
                                }
                            }
                            
                            if (runNewWindowDialog) {
                                sLogger.info("Triggering start panel to show");
                                sRunNewWindowDialog = true;
                            }
                        }
                    });
                } catch (Exception ioe) {
                    sLogger.error("Exception while waiting for another ObriVik instance to connect to the socket", ioe);
                } finally {
                    // we will not use this connection anymore, close all sockets etc.
                    if (writer != null) { 
                        try { writer.close(); } catch (Exception e) { }
                    }
                    if (reader != null) {
                        try { reader.close(); } catch (Exception e) { }
                    }
                    if (communicationSocket != null) {
                        try { communicationSocket.close(); } catch (Exception e) { }
                    }
                }
            }
        }
    }

    /**
     * Asks the user for feedback, a crash report or a support request, then mails it in the
     * background. Title and caption prefer support request over crash log over plain feedback.
     */
    public static void sendFeedbackAsync(Shell parent, boolean isCrashLog, boolean isSupportRequest, boolean addCrashLog) {
        String title;
        if (isSupportRequest) {
            title = sI18n.format(Messages.FEEDBACK_DIALOG_TITLE_SUPPORT_REQUEST);
        } else if (isCrashLog) {
            title = sI18n.format(Messages.FEEDBACK_DIALOG_TITLE_ERROR);
        } else {
            title = sI18n.format(Messages.FEEDBACK_DIALOG_TITLE_FEEDBACK);
        }

        String caption;
        if (isSupportRequest) {
            caption = sI18n.format(Messages.DRAMA_QUEEN_SUPPORT_REQUEST);
        } else if (isCrashLog) {
            caption = sI18n.format(Messages.DRAMA_QUEEN_ERROR_REPORT);
        } else {
            caption = sI18n.format(Messages.DRAMA_QUEEN_FEEDBACK);
        }

        FeedbackDialog d = new FeedbackDialog(parent, sI18n, title, caption, isCrashLog, isSupportRequest, false, addCrashLog);

        // default to providing the (newsletter) contact information
        try {
            // Default reply address is the newsletter subscription address; a licensed email
            // replaces it. Without a license a support request is sent as normal feedback.
            d.setReplyAddress(new NewsletterSubscriptionInfo(sGlobalSettings).getSubscriptionAddress());
        } catch (Exception e) {
            sLogger.error("Could not retrieve e-mail address for feedback dialog.", e);
        }

        // if license information is available, use its e-mail address
        LicenseInfo customerInfo = ObriVik.getLicenseInfo();
        if (customerInfo != null && customerInfo.email != null) {
            d.setReplyAddress(customerInfo.email);
        } else {
            // when no license is available, submit as normal feedback
            isSupportRequest = false;
        }

        // Opened without blocking; the local event loop below waits until its shell is disposed.
        d.setBlockOnOpen(false);
        d.open();
        
        // keep a local event loop running until the feedback dialog is closed
        
        String subject = caption;
        String replyAddress = "";
        String message = "";
        boolean addCrashLogToMail = isCrashLog;
        boolean displayResultMessage = false;
        Shell s = d.getShell();
        Display display;
        if (s == null || s.isDisposed()) {
            display = Display.getCurrent();
        } else {
            display = s.getDisplay();
        }
        while (s != null && !s.isDisposed()) {
            try {
                if (!display.readAndDispatch()) {
                    display.sleep();
                }
            } catch (Throwable t) {
                sLogger.error("Exception during showing feedback dialog to user!", t);
            }
        }

        // send nothing for return codes -1 and 1; only report the result if the dialog was confirmed
        int result = d.getReturnCode();
        // Return codes -1 and 1 send nothing. Code 0 takes subject, address, text and log choice
        // from the dialog and shows the result. Any other code sends the caption as subject with
        // no address or text, the log only for crash reports, and no result message.
        if (result == -1 || result == 1) {
           return;
        } else if (result == 0) {
            subject = d.getSubject();
            replyAddress = d.getReplyAddress();
            message = d.getFeedback();
            addCrashLogToMail |= d.getSendLog();
            displayResultMessage = true;
        }

        // An empty subject becomes Crashlog.
        if (subject.length() == 0) {
            subject = "Crashlog";
        }

        sendFeedback(subject, replyAddress, message, addCrashLogToMail, isSupportRequest, displayResultMessage);
    }

    /**
     * Sends on a new thread; with displayResultMessage a success or error box follows on the
     * display thread if the root shell still exists.
     */
    public static void sendFeedback(final String subject, final String replyAddress, final String message, final boolean sendLog, final boolean isSupportRequest, final boolean displayResultMessage) {
        new Thread() {
            public void run() {
                final boolean success = sendFeedback(subject, replyAddress, message, isSupportRequest, sendLog);

                if (displayResultMessage && !sParentShell.isDisposed()) {
                    sParentShell.getDisplay().asyncExec(new Runnable() {
                        public void run() {
                            if (sParentShell.isDisposed()) {
                                return;
                            }

                            int icon;
                            String title;
                            String messageText;
                            if (success) {
                                icon = SWT.ICON_INFORMATION | SWT.OK;
                                title = sI18n.format(Messages.DRAMA_QUEEN_SEND_FEEDBACK);
                                messageText = sI18n.format(Messages.DRAMA_QUEEN_FEEDBACK_SUCCESS);
                            } else {
                                icon = SWT.ICON_ERROR | SWT.OK;
                                title = sI18n.format(Messages.DRAMA_QUEEN_SEND_FEEDBACK);
                                messageText = sI18n.format(Messages.DRAMA_QUEEN_FEEDBACK_ERROR);
                            }

                            MessageBox msgBox = new MessageBox(sParentShell, icon);
                            msgBox.setText(title);
                            msgBox.setMessage(messageText);
                            msgBox.open();
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * Crashlogs folder under the cache directory, created when missing; the path is returned even
     * if creation failed.
     */
    public static String getCrashLogDirectory() {
        File logDirectory = new File(sPlatform.getAppCacheDirectory(), "Crashlogs");
        if (!logDirectory.exists()) {
            if (!logDirectory.mkdirs()) {
                sLogger.warn("Failed to create crashlog directory \"" + logDirectory.getAbsolutePath() + '"');
            }
        }
        return logDirectory.getAbsolutePath();
    }

    /**
     * Name pattern Log-<version>-yyyyMMdd-HHmmss.txt, so two crashes within the same second share
     * a name.
     */
    private static String getCrashLogFileName() {
        StringBuilder filename = new StringBuilder();
        filename.append("Log-");
        filename.append(sAppVersion);
        filename.append('-');
        filename.append(new SimpleDateFormat("yyyyMMdd-HHmmss").format(Calendar.getInstance().getTime()));
        filename.append(".txt");
        return filename.toString();
    }

    /**
     * Replaces a file of the same name and writes the whole memory log using FileWriter's default
     * charset.
     */
    private static void saveCrashLog() throws Exception {
        File crashLogDirectory = new File(getCrashLogDirectory());
        File crashLogFile = new File(crashLogDirectory, getCrashLogFileName());

        if (crashLogFile.exists()) {
            crashLogFile.delete();
        }

        FileWriter fileWriter = null;
        try {
            fileWriter = new FileWriter(crashLogFile);
            fileWriter.write(sMemoryLog.toString());
        } finally {
            if (fileWriter != null) {
                fileWriter.close();
            }
        }
    }

    /**
     * Builds the mail body and sends it over SMTP with STARTTLS and LOGIN authentication; returns
     * true only after the message was accepted and logout done, false on any failure.
     */
    private static boolean sendFeedback(String subject, String replyAddress, String message, boolean isSupportRequest, boolean sendLog) {
        String feedback = "";

        // Support requests start with a license block; without a license the lookup throws and the
        // block is left out.
        if (isSupportRequest) {
            try {
                LicenseInfo info = getLicenseInfo();
                feedback += "\n\n--- Lizenz-Info ---";
                feedback += "\n\n  Kunde:          " + info.name;
                feedback += "\n  Email:          " + info.email;
                feedback += "\n  Freischaltcode: " + info.key;
                feedback += "\n  Produkt-ID:     " + info.productID;
                feedback += "\n\n--- Anfrage ---\n\n";
            } catch (Exception e) {
                // In case of an exception, just don't add any license information
            }
        } else {
            feedback += "\n\n--- Feedback ---\n\n";
        }

        feedback += message;

        // The full memory log is appended when requested.
        if (sendLog) {
            feedback += "\n\n--- Log ---\n\n" + sMemoryLog.toString();
        }

        // Host and port come from system properties with built-in defaults; the sender is the
        // reply address when given, and the recipient is fixed.
        String smtpHost = System.getProperty("obrivik.smtp.host", "smtp.strato.de");
        int smtpPort = Integer.getInteger("obrivik.smtp.port", 25);
        String smtpSender = "feedback@app.example";
        // If we have an address where support/feedback will send a response to, use that as sender
        if (replyAddress != null && replyAddress.length() > 0) {
            smtpSender = replyAddress;
        }
        String smtpRecipient = "feedback@app.example";
        String smtpSubject = subject;
        String contentType = "text/plain; charset=UTF-8; format=flowed";
        String transferEncoding = "8BIT";

        // Support requests get a subject prefix; feedback with a reply address gets a
        // reply-requested suffix.
        if (isSupportRequest) {
            smtpSubject = "[Support-Anfrage] " + smtpSubject;
        } else {            
            if (replyAddress != null && replyAddress.length() > 0) {
                smtpSubject += "  (Antwort erw\u00FCnscht)";
            }
        }

        try {
            SimpleSMTPHeader header = new SimpleSMTPHeader(smtpSender, smtpRecipient, smtpSubject);
            header.addHeaderField("Content-Type", contentType);
            header.addHeaderField("Content-Transfer-Encoding", transferEncoding);

            AuthenticatingSMTPClient smtpClient = new AuthenticatingSMTPClient("TLS", "UTF-8");
            smtpClient.connect(smtpHost, smtpPort);

            try {
                // The greeting must be a positive completion reply, otherwise nothing is sent.
                if (!SMTPReply.isPositiveCompletion(smtpClient.getReplyCode())) {
                    sLogger.error("SMTP server refused connection.");
                    return false;
                }

                // EHLO, then STARTTLS; a refused upgrade aborts. login() then sends HELO over the
                // encrypted channel.
                smtpClient.elogin("app.example");

                if(!smtpClient.execTLS()) {
                    sLogger.error("Executing TLS failed");
                    return false;
                }

                smtpClient.login();

                StringBuilder password = new StringBuilder();
                password.append(System.getProperty("obrivik.smtp.password", ""));

                // AUTH LOGIN uses the recipient address as user name and the obrivik.smtp.password
                // system property, empty by default; MAIL FROM and RCPT TO follow.
                smtpClient.auth(AuthenticatingSMTPClient.AUTH_METHOD.LOGIN, smtpRecipient, password.toString());
                smtpClient.setSender(smtpSender);
                smtpClient.addRecipient(smtpRecipient);

                // DATA: the writer receives the header and the body; a null writer counts as
                // failure.
                Writer writer = smtpClient.sendMessageData();
                if (writer != null) {
                    try {
                        writer.write(header.toString());
                        writer.write(feedback);
                    } finally {
                        writer.close();
                    }
                } else {
                    throw new RuntimeException("sendMessageData() returned 'null' Writer");
                }

                // Completes the DATA command and sends QUIT; the disconnect in finally closes the
                // connection in every case.
                smtpClient.completePendingCommand();
                smtpClient.logout();

                return true;
            } catch (InvalidKeyException e) {
                sLogger.error("Failed to authenticate with SMTP server.", e);
            } catch (InvalidKeySpecException e) {
                sLogger.error("Failed to authenticate with SMTP server.", e);
            } catch (Exception e) {
                sLogger.error("Failed to communicate with SMTP server.", e);
            } finally {
                smtpClient.disconnect();
            }
        } catch (NoSuchAlgorithmException e) {
            sLogger.error("No such SMTP transport protocol.", e);
        } catch (Exception x) {
            sLogger.error("Failed to send feedback mail.", x);
        }

        return false;
    }

    /**
     * May be called from any thread; entries run later on the display thread during idle passes,
     * in order.
     */
    public static synchronized void scheduleIdleRunnable(Runnable runnable) {
        sIdleRunnables.add(runnable);
    }

    /**
     * Removes and returns the oldest entry, or null when none is queued.
     */
    private static synchronized Runnable getNextIdleRunnable() {
        Runnable runnable = null;
        if (sIdleRunnables.size() > 0) {
            runnable = sIdleRunnables.remove(0);
        }
        return runnable;
    }

    /**
     * Handles a throwable that escaped the event loop: unwraps SWT exceptions, ignores one SWT
     * null pointer case, shows at most one crash dialog per 5 s, offers to send the log, and
     * disposes the root shell when no window is open.
     */
    public static void showCrashDialog(Display display, Throwable throwable) {
        if (throwable instanceof SWTException) {
            SWTException x = (SWTException)throwable;
            // An SWTException's cause, if any, is reported instead.
            if (x.getCause() != null) {
                throwable = x.getCause();
            }
        }
        sLogger.error("Exception in main event loop.", throwable);

        // ignore NullPointerExceptions thrown in Control.internal_new_GC
        if (throwable instanceof NullPointerException) {
            // Only a NullPointerException thrown directly in Control.internal_new_GC is skipped.
            StackTraceElement[] elements = throwable.getStackTrace();
            if (elements != null && elements.length > 0) {
                String throwFrame = elements[0].getClassName() + "." + elements[0].getMethodName();
                if ("org.eclipse.swt.widgets.Control.internal_new_GC".equals(throwFrame)) {
                    sLogger.error("Ignoring NPE in " + throwFrame);
                    return;
                }
            }
        }

        try {
            long currentTime = System.currentTimeMillis();

            // only show the very first error (in a series of errors), do not show a warning at all if
            // the parent shell has been disposed
            if (currentTime - kMaxErrorDisplayIntervalInMilliseconds > sLastErrorDialogTime && !sParentShell.isDisposed()) {
                // Throttle: an error 3000 ms after a shown dialog is only logged, one 6000 ms
                // after shows again. A disposed root shell shows nothing. The crash log is saved
                // before the dialog appears.
                try {
                    saveCrashLog();
                } catch (Throwable t) {
                    sLogger.error("Failed to save crashlog to disk", t);
                }

                sLastErrorDialogTime = currentTime;

                boolean allowSendLog = true;
                // Beta builds never offer sending the log.
                if (ObriVik.sAppVersionString.contains("BETA")) {
                    // Do not allow sending logs when running a beta-version
                    allowSendLog = false;
                }

                String promptText;
                // Prompt: the low memory text with advice depending on whether more than one
                // window is open, and no log sending; the carried message of
                // OpenMainWindowException; or a generic internal error text.
                if (throwable instanceof OutOfMemoryError) {
                    promptText = sI18n.format(Messages.DRAMA_QUEEN_LOW_MEMORY_DETECTED);
                    if (sWindows.size() > 1) {
                        promptText += sI18n.format(Messages.DRAMA_QUEEN_CLOSE_DOCUMENTS_TO_CONTINUE);
                    } else {
                        promptText += sI18n.format(Messages.DRAMA_QUEEN_TOO_LITTLE_MEMORY);
                    }
                    allowSendLog = false; // do not allow sending the log after running out of memory
                } else if (throwable instanceof OpenMainWindowException) {
                    promptText = throwable.getMessage();
                } else {
                    promptText = sI18n.format(Messages.DRAMA_QUEEN_INTERNAL_ERROR_INFO);
                }

                promptText = promptText.replace("%AppName%",  sAppName);
                
                String[] buttonNames;
                boolean sendCrashLogsAutomatically = getSendCrashlogAutmatically();
                // With automatic sending on, the buttons are add info, send log and force quit,
                // and the prompt says logs go out automatically; otherwise send crash log, OK and
                // force quit. Button 1 is the default.
                if (sendCrashLogsAutomatically) {
                    buttonNames = new String[] { sI18n.format(Messages.DRAMA_QUEEN_ADD_CRASH_INFO), sI18n.format(Messages.DRAMA_QUEEN_SEND_LOG), sI18n.format(Messages.DRAMA_QUEEN_FORCE_QUIT) };
                    promptText += sI18n.format(Messages.DRAMA_QUEEN_AUTO_CRASH_LOGS_ACTIVATED);
                } else {
                    buttonNames = new String[] { sI18n.format(Messages.DRAMA_QUEEN_SEND_CRASH_LOG), sI18n.format(Messages.GENERAL_OK), sI18n.format(Messages.DRAMA_QUEEN_FORCE_QUIT) };
                }
                
                Shell parentShell = display.getActiveShell();
                if (parentShell == null || parentShell.isDisposed()) {
                    parentShell = sParentShell;
                }
                
                CrashDialog d = new CrashDialog(parentShell, sI18n, sI18n.format(Messages.DRAMA_QUEEN_PROGRAM_ERROR), promptText, allowSendLog, buttonNames, 1) {
                    @Override
                    protected int getShellStyle() {
                        // Application modal and without a close button, so one of the buttons has
                        // to be chosen.
                        int style = super.getShellStyle();
                        style |= SWT.APPLICATION_MODAL;
                        style &= ~SWT.CLOSE;
                        return style;
                    }
                };

                d.setBlockOnOpen(false);
                d.open();

                Shell s = d.getShell();
                // A local event loop keeps the UI responsive until the dialog closes; errors
                // inside it are only logged.
                while (s != null && !s.isDisposed()) {
                    try {
                        if (!display.readAndDispatch()) {
                            display.sleep();
                        }
                    } catch (Throwable t) {
                        sLogger.error("Exception during showing internal error to user!", t);
                    }
                }

                // Button 2 exits with status 1; button 0 opens the feedback dialog for a crash
                // report; otherwise, with automatic sending on, the log is mailed silently.
                int value = d.getReturnCode();
                if (value == 2) {
                    // forced close (exit prgram immediately with error code)
                    Runtime.getRuntime().exit(1);
                } else if (value == 0) {
                    // send log
                    sendFeedbackAsync(sParentShell, true, false, allowSendLog);
                } else if (sendCrashLogsAutomatically) {
                    // send logs automatically
                    sendFeedback("Auto-Crashlog", "", "", true, false, false);
                }
            }
            // Requests a garbage collection after every handled error, whether or not a dialog was
            // shown.
            System.gc();
        } catch(Throwable t) {
            // Catch *everything* since we are in the main exception loop, otherwise
            // the user won't get to see any of this
            sLogger.error("Exception while trying to show internal error to user!", t);
        }

        // With no document window left, the error ends the application by disposing the root
        // shell.
        if (sWindows.size() == 0) {
            // disposing the parent shell causes the program to terminate
            sParentShell.dispose();
        }
    }

    /**
     * Starts one interval in the past so the first error always passes the throttle.
     */
    private static long sLastErrorDialogTime = -kMaxErrorDisplayIntervalInMilliseconds;
}
