/*
 * Builds one HTML help page from bundled page fragments and shows it in an embedded SWT Browser,
 * with full-text filtering, an index of chapter headings and back/forward navigation. The
 * constructor runs readContents, which loads every listed page for the chosen language, formats it
 * through I18n, resolves its markers and keeps a lowercase copy for searching. updateContents then
 * calls generateHtml to filter and assemble the page, loads it into the browser and records a
 * History entry. Browser listeners react to each finished load by highlighting search words,
 * jumping to a pending anchor and restoring a scroll offset, while a JavaScript-to-Java callback
 * reports scroll offsets back. fSearchString, fLocationAfterPageLoaded, fScrollPosition and the
 * script flags are shared by all of these paths.
 */
package com.obrivik.ui.swt.mainpanels.help;

import com.obrivik.edit.PlotSelectionProvider;
import com.obrivik.i18n.I18n;
import com.obrivik.model.DocumentType;
import com.obrivik.model.ScriptDocument;
import com.obrivik.ui.swt.ObriVik;
import com.obrivik.ui.swt.Messages;
import com.obrivik.ui.swt.SearchFieldView;
import com.obrivik.ui.swt.icons.IconFactory;
import com.obrivik.ui.swt.mainpanels.MainPanel;
import com.obrivik.ui.swt.mainpanels.MainPanelFactory;
import com.obrivik.ui.swt.mainpanels.PanelView;
import com.obrivik.ui.swt.util.IconAction;
import com.obrivik.ui.swt.util.ToolTipUtils;
import com.obrivik.util.InetUtils;
import com.obrivik.util.StringResource;
import com.obrivik.validation.FeatureSet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;

import org.apache.commons.codec.binary.Base64OutputStream;
import org.apache.log4j.Logger;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;
import org.eclipse.swt.browser.CloseWindowListener;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.browser.OpenWindowListener;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.browser.ProgressListener;
import org.eclipse.swt.browser.VisibilityWindowListener;
import org.eclipse.swt.browser.WindowEvent;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Main panel that renders the help contents. If the browser cannot be embedded it shows an error
 * label instead, and rendering becomes a no-op.
 */
public class HelpPanel extends MainPanel {
    private static final Logger sLogger = Logger.getLogger(HelpPanel.class);

    /**
     * Re-renders when the licensed feature version changes, because getActivatedFeatureStyles
     * emits different CSS per version.
     */
    private FeatureSet.Listener fFeatureSetListener;

    /**
     * Stays null when embedding failed in createInterface; updateContents and setFocus check for
     * that before touching it.
     */
    private Browser fBrowser;

    /**
     * Reusable builders cleared at the start of each use. fHtmlBuilder is also lent to
     * StringResource by readStringFromStream, so a page read and page generation must not overlap.
     */
    private final StringBuilder fHtmlBuilder;
    private final StringBuilder fIndexBuilder;
    private final StringBuilder fContentBuilder;

    /**
     * Context key passed to the global search field; globalSearchTermsChanged drops terms that
     * arrive with any other context.
     */
    private static final String SEARCH_CONTEXT_HELP = "help";

    /**
     * One help page after loading. searchString is the lowercased formatted page, markup included,
     * taken before markers are resolved so embedded data URLs never match a search; htmlString is
     * the fully resolved HTML.
     */
    private static class Fragment {
        public final String searchString;
        public final String htmlString;

        Fragment(String searchString, String htmlString) {
            this.searchString = searchString;
            this.htmlString = htmlString;
        }
    }
    /**
     * Fragments in the order of the pages list in readContents; this order fixes both the content
     * order and the index order.
     */
    private List<Fragment> fFragments;
    /**
     * The "#anchor" hrefs written into the index by the last generateHtml call. The location
     * listener uses them to tell whether a clicked in-page link still points into the filtered
     * page.
     */
    private HashSet<String> fIndexLinks;
    /**
     * style.css with every SYSTEM_FONT_NAME marker replaced by the panel's font name.
     */
    private String fStyleString;
    /**
     * Highlight script template; its first SEARCH_STRING placeholder is replaced per page load in
     * the completed listener.
     */
    private String fHighlightSearchStringsScript;
    /**
     * Raw search text as typed, never null; getSearchString returns the ampersand-escaped form
     * used for matching and for history.
     */
    private String fSearchString = "";
    /**
     * Anchor such as "#panels" to jump to once the next load completes. It is set by the location
     * listener or by History.setIndex, and is cleared after use.
     */
    private String fLocationAfterPageLoaded;
    /**
     * Set just before a highlight or scroll script runs so that the next completed event is
     * treated as a side effect of that script and ignored. updateContents resets both flags so
     * that a fresh page load is never swallowed.
     */
    private boolean fExecutingHighlighScript = false;
    private boolean fExecutingScrollScript = false;
    private ScrollCallback fScrollCallback;
    private BrokenImageCallback fBrokenImagesCallback;
    /**
     * Last vertical scroll offset in CSS pixels reported by getScrollTop. Only values above 0 are
     * restored after a load.
     */
    private double fScrollPosition;
    /**
     * True while a location change or content replacement is in progress, so that scroll callbacks
     * fired during layout do not overwrite the stored position.
     */
    private boolean fIgnoreScrollEvents = false;

    /**
     * Back/forward history of (search, anchor, scroll) states. The two actions move through it,
     * and History.updateActions enables them.
     */
    private final History fNavigationHistory;
    private final Action fNavigateForwardAction;
    private final Action fNavigateBackAction;

    /**
     * Set by addToolBarItems and reset to null by toolBarItemsRemoved.
     */
    private ToolBarManager fToolBarManager;

    /**
     * Static, so a single main-window overview window is shared by all help panels; its dispose
     * listener sets it back to null.
     */
    private static Shell sMainWindowOverviewShell;

    /**
     * Page scripts. setScrollTop scrolls the window to an offset. getScrollTop reads pageYOffset,
     * or else scrollTop of documentElement (when it has a client height) or of body. onScroll,
     * wired to the body's onscroll, forwards the offset to the Java function registered by
     * ScrollCallback and swallows any error, for example when that function is not yet bound.
     */
    private static final String kScrollCallbackScript = (
"function setScrollTop(e) {\n" +
"    // alert('Scrolling to: ' + e);\n" +
"    window.scrollTo(0, e);\n" +
"    \n" +
"}\n" +
"\n" +
"function getScrollTop() {\n" +
"    if (typeof pageYOffset != 'undefined') {\n" +
"       // most browsers\n" +
"       return pageYOffset;\n" +
"    } else {\n" +
"        var B = document.body; // IE 'quirks'\n" +
"        var D = document.documentElement; // IE with doctype\n" +
"        D = (D.clientHeight) ? D : B;\n" +
"        return D.scrollTop;\n" +
"    }\n" +
"}\n" +
"\n" +
"function onScroll() {\n" +
"    try {\n" +
"        scrollCallbackJava(getScrollTop());\n" +
"    } catch (e) {\n" +
"        // alert('An error occurred: ' + e.message);\n" +
"    }\n" +
"}\n"
);

    /**
     * Returning true from window.onerror stops the browser from reporting script errors raised in
     * the help page.
     */
    private static final String kErrorHandlerScript = (
"function silentErrorHandler() { return true; }\n" +
"\n" +
"window.onerror = silentErrorHandler;\n"
);

    /**
     * Inline 12x12 PNG data URI that generateHtml puts between two shown fragments that are not
     * neighbours in the fragment list.
     */
    private static final String kScissorImage = (
        "<img class=\"scissor\" width=\"12\" height=\"12\" alt=\"scissor\" src=\"data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAwAAAAMCAYAAABWdVznAAAB8klEQVQokW2SvWsTYQCHf/e+by53+YKGhBiI1BMhVYIhhGQUP0Bth6qDSLs4uItjC+JscdNJN/8AJ9FFVLBBegmG2lBRQ4aLIRbJx+XjPvLee6mLLqXP/AwP/H5SPp8/lUwmn6iquso53x8OhxvVavUDAIFjoIVC4UUgELg0nU51xlg6FApdp5R+7Pf7f464EgAwWZZXTdPc1nV9q1gsyolE4rVlWRcANP6JSrlcvheLxa54nnefcc73FUU5XSqVGGNsWQhhcs4XCoXCYjgcXolEIhuU0pTjOJ1Go3FNKpfLV+Px+DPG2BlCCJnNZge2bX9XVTVBCFm0bftHr9fb7Xa7n0zT/CoBYNls9qzv+ytLS0uP/wd7njdutVovO53Ojuu6OwAOADgsm81m0un0Q1VVbwKAEMIVQkwopRFN09bj8fgvWZZRqVR8AIc0l8s9DwaDlweDgQ7Am8/ns2az+YhS+hnAQjQaXSeErGUymROpVOoLURTlhm3bu/V6fcuyrAeyLJ8UQii1Wu2pYRhrhmHctSzrJ6X0jmEYy4xz/o0xppVKJUYIuc05HzmOEwUg2u32bwCvALwFcB5AhIxGo01Jkg5jsdgbVVVv9Xq9d+PxeO/IaA4AHcB7CQDTNO2c67oXHccJTyaTPd/3twGMj7vGX/9T15l+ZrTnAAAAAElFTkSuQmCC\"/>"
    );

    /**
     * The super constructor must have run before readContents, which reads the main window's
     * document type and the panel font.
     */
    public HelpPanel(Composite parent, I18n i18n, PanelView panelView, MainPanelFactory.PanelID panelID) {
        super(parent, i18n, panelView, panelID);

        // Any version change re-renders, since the greyed-out and labelled feature styles depend
        // on the version.
        fFeatureSetListener = new FeatureSet.ListenerAdapter() {
            @Override
            public void versionChanged(FeatureSet featureSet, FeatureSet.Version newVersion) {
                updateContents();
            }
        };
        // Registered on the application-wide feature set; disposed() removes it again.
        ObriVik.getFeatureSet().addListener(fFeatureSetListener);

        fHtmlBuilder = new StringBuilder(1024);
        fIndexBuilder = new StringBuilder(1024);
        fContentBuilder = new StringBuilder(1024);
        fIndexLinks = new HashSet<>();
        fNavigationHistory = new History();

        // Both actions only move the history index; History.setIndex then restores the stored
        // state and re-renders.
        fNavigateForwardAction = new IconAction(fI18n.format(Messages.HELP_PANEL_FORE), "go next") {
            @Override
            public void run() {
                fNavigationHistory.goForward();
            }
        };

        fNavigateBackAction = new IconAction(fI18n.format(Messages.HELP_PANEL_BACK), "go previous") {
            @Override
            public void run() {
                fNavigationHistory.goBack();
            }
        };

        // The history starts empty (index -1), so canGoBack and canGoForward are both false and
        // the two actions start disabled.
        fNavigationHistory.updateActions();

        // Picks the resource directory by interface language. The debug toolbar action can later
        // switch it.
        if (ObriVik.runsInGerman()) {
            readContents("contents_de");
        }
        else {
            readContents("contents_en");
        }
    }

    /**
     * Releases the JavaScript bindings and the feature listener before the base class disposes the
     * panel.
     */
    @Override
    protected void disposed() {
        if (fScrollCallback != null) {
            fScrollCallback.dispose();
        }
        if (fBrokenImagesCallback != null) {
            fBrokenImagesCallback.dispose();
        }

        ObriVik.getFeatureSet().removeListener(fFeatureSetListener);

        super.disposed();
    }

    /**
     * Lays out the panel with the browser filling the grid, or with an explanatory label when the
     * browser cannot be created.
     */
    @Override
    public void createInterface() {
        GridLayout gridLayout;
        Label l;
        Composite c;

        gridLayout = new GridLayout();
        configureBorderMargin(gridLayout);
        gridLayout.verticalSpacing = 0;

        setLayout(gridLayout);

        // Catches Throwable and not only Exception, so that failures of the native browser library
        // also end in the label path instead of breaking panel creation.
        try {
            createEmbeddedBrowser();
        }
        catch (Throwable e) {
            sLogger.error("Failed to embed browser", e);

            // Disposes a browser that was created but failed during setup, so that no
            // half-initialised widget stays in the layout.
            if (fBrowser != null && !fBrowser.isDisposed()) {
                fBrowser.dispose();
            }

            fBrowser = null;

            c = new Composite(this, SWT.NONE);
            c.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
            c.setLayout(new GridLayout());

            l = new Label(c, SWT.WRAP);
            l.setLayoutData(new GridData(GridData.CENTER, SWT.BEGINNING, true, true));

            String text = fI18n.format(Messages.HELP_PANEL_EMBEDDING_BROWSER_FAILED);
            // Falls back to toString when the throwable has no message, so that the %Error%
            // placeholder is always filled.
            String error = e.getLocalizedMessage();
            if (error == null) {
                error = e.toString();
            }
            l.setText(text.replace("%Error%", error));
        }

        // Only a working browser gets content and the key listener; the mouse listener below is
        // added in both cases.
        if (fBrowser != null) {
            updateContents();

            addExitMaximizedKeyListener(fBrowser);
        }

        addActivateMouseListenerRecursive(this);
    }

    /**
     * Creates the Browser and wires its listeners and Java callbacks. Any exception escapes to
     * createInterface.
     */
    private void createEmbeddedBrowser() {
        fBrowser = new Browser(this, SWT.NONE);

        // Logs which engine SWT picked from the style bits, which helps when rendering differs
        // between platforms.
        if ((fBrowser.getStyle() & SWT.WEBKIT) != 0) {
            sLogger.debug("Using WebKit browser.");
        }
        else if ((fBrowser.getStyle() & SWT.MOZILLA) != 0) {
            sLogger.debug("Using Mozilla browser.");
        }
        else {
            sLogger.debug("Using Internet Explorer browser?");
        }

        fBrowser.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        // Post-load processing; each setText and each in-page navigation ends in completed.
        fBrowser.addProgressListener(new ProgressListener() {
            public void changed(ProgressEvent event) {
            }

            public void completed(ProgressEvent event) {
                String searchString = getSearchString();

                // A completed event that arrives while a script flag is set is taken as caused by
                // that script: the flag is cleared and nothing else runs, so highlighting and
                // scrolling do not re-trigger themselves.
                if (fExecutingScrollScript) {
                    fExecutingScrollScript = false;
                    return;
                }
                else if (fExecutingHighlighScript) {
                    fExecutingHighlighScript = false;
                    return;
                }

                // A real load has finished, so scroll reports from the page are accepted again.
                fIgnoreScrollEvents = false;

                // The length threshold mirrors the filter in generateHtml: one-character searches
                // neither filter nor highlight. The search string has "&" escaped as "&amp;".
                // Matcher.quoteReplacement keeps "$" and "\" in the search text literal, and only
                // the first SEARCH_STRING placeholder is replaced.
                if (searchString != null && searchString.length() > 1) {
                    String script = fHighlightSearchStringsScript.replaceFirst("SEARCH_STRING", Matcher.quoteReplacement(searchString));
                    fExecutingHighlighScript = true;
                    fBrowser.execute(script);
                }

                if (fLocationAfterPageLoaded != null) {
                    // Assigning the hash makes the browser jump to the anchor of the pending
                    // location. Clearing the field afterwards makes this happen once.
                    fBrowser.execute("window.location.hash = '" + fLocationAfterPageLoaded + "';");
                    fLocationAfterPageLoaded = null;
                }

                // The restored offset is applied after the hash jump, so it takes precedence. For
                // example, a history entry with 350.0 sends "setScrollTop(350.0);".
                if (fScrollPosition > 0.0) {
                    fExecutingScrollScript = true;
                    fBrowser.execute("setScrollTop(" + fScrollPosition + ");");
                }
            }
        });

        // Routes link clicks: in-page anchors, links to open externally, the overview marker and
        // one blocked host. Anything else navigates inside the embedded browser.
        fBrowser.addLocationListener(new LocationListener() {
            public void changing(LocationEvent event) {
                // Scroll reports are muted until changed or completed fires, so that the jump
                // itself is not recorded as the user's position.
                fIgnoreScrollEvents = true;

                // Content loaded with setText has the base about:blank, so an in-page link "#x"
                // arrives as "about:blank#x" or percent-encoded as "about:blank%23x"; both are
                // reduced to "#x".
                if (event.location.startsWith("about:blank#") || event.location.startsWith("about:blank%23")) {
                    String location = event.location.replace("%23", "#").substring("about:blank".length());

                    // With a search filter active, the anchor may sit in a fragment that was
                    // filtered out. For example, "#drag&drop" is checked as "#drag&amp;drop",
                    // because index links come from the page text. If it is not in the index, the
                    // anchor is remembered, the filter is cleared and the original navigation is
                    // cancelled.
                    if (getSearchString().length() > 1 && ! fIndexLinks.contains(location.replace("&", "&amp;"))) {
                        // Must be set before setSearchString, because the re-render it triggers
                        // stores this location in the history and the next completed event jumps
                        // to it.
                        fLocationAfterPageLoaded = location;

                        setSearchString("");

                        event.doit = false;
                    }

                    // The jump goes ahead inside the current page: the scroll offset is reset and
                    // the anchor becomes a history state.
                    if (event.doit) {
                        fScrollPosition = 0.0;

                        fNavigationHistory.update(getSearchString(), location, fScrollPosition);
                    }
                }
                else if ((event.location.startsWith("http://") || event.location.startsWith("https://")) && event.location.indexOf("obrivik.info") > 0) {
                    ObriVik.openLinkInExternalBrowser(event.location);

                    event.doit = false;
                }
                else if (event.location.indexOf("SHOWOVERVIEW") >= 0) {
                    showMainWindowOverview();
                    event.doit = false;
                }
                else if (event.location.startsWith("https://vimeo.com")) {
                    ObriVik.openLinkInExternalBrowser(event.location);
                    event.doit = false;
                }
                else if (event.location.indexOf("conviva.com") >= 0) {
                    event.doit = false;
                }
            }

            @Override
            public void changed(LocationEvent event) {
                fIgnoreScrollEvents = false;
            }

        });

        // Lets the page open pop-up windows, each hosted in its own shell.
        registerWindowListeners(getDisplay(), fBrowser);

        // Suppress the browser's context menu
        fBrowser.addListener(SWT.MenuDetect, new org.eclipse.swt.widgets.Listener() {
            @Override
            public void handleEvent(Event event) {
                event.doit = false;
            }
        });

        // These bind the JavaScript names scrollCallbackJava and brokenImageCallback to Java.
        // onScroll reaches Java only once the first one exists; both are disposed in disposed().
        fScrollCallback = new ScrollCallback(fBrowser);

        fBrokenImagesCallback = new BrokenImageCallback(fBrowser);
    }


    @Override
    public boolean setFocus() {
        if (fBrowser != null && ! fBrowser.isDisposed()) {
            return fBrowser.setFocus();
        }
        else {
            return false;
        }
    }

    /**
     * The help panel offers no plot selection.
     */
    public PlotSelectionProvider getPlotSelectionProvider() {
        return null;
    }

    /**
     * Adds back/forward buttons and, in debug mode, a check box that switches the contents
     * language.
     */
    public void addToolBarItems(ToolBarManager toolBarManager) {
        fToolBarManager = toolBarManager;

        fToolBarManager.add(fNavigateBackAction);
        fToolBarManager.add(fNavigateForwardAction);

        if (ObriVik.sShowDebugActions) {
            fToolBarManager.add(new Action("En", Action.AS_CHECK_BOX) {
                public void run() {
                    // Checked loads English, unchecked German. readContents only loads fragments,
                    // so updateContents must follow to show them.
                    if (isChecked()) {
                        readContents("contents_en");
                    }
                    else {
                        readContents("contents_de");
                    }

                    updateContents();
                }
            });
        }
    }

    public void toolBarItemsRemoved() {
        fToolBarManager = null;
    }

    public ToolBarManager getToolBarManager() {
        return fToolBarManager;
    }

    /**
     * Only valid between addToolBarItems and toolBarItemsRemoved, when the manager is set and its
     * control exists.
     */
    public Composite getToolBarArea() {
        return fToolBarManager.getControl().getParent();
    }

    public void configureGlobalSearch(SearchFieldView searchFieldView) {
        searchFieldView.setSearchContext(
            SEARCH_CONTEXT_HELP,
            fI18n.format(Messages.HELP_PANEL_SEARCH_TERMS),
            fI18n.format(Messages.HELP_PANEL_SEARCH_TERMS_TOOL_TIP),
            true);
    }

    /**
     * Search terms from other panels' contexts are ignored; help terms go through setSearchString,
     * which re-renders only on a change.
     */
    public void globalSearchTermsChanged(String terms, String context) {
        if (!SEARCH_CONTEXT_HELP.equals(context)) {
            return;
        }

        setSearchString(terms);
    }

    /**
     * Gives every browser, pop-ups included, the same handlers for opening, showing and closing
     * windows.
     */
    private void registerWindowListeners(final Display display, Browser browser) {
        browser.addOpenWindowListener(new OpenWindowListener() {
            public void open(WindowEvent event) {
                // Windows are created only when the browser requires a new one; otherwise the
                // event is left unhandled.
                if (!event.required) return; // only open a window when one is required
                final Shell shell = new Shell(display);
                shell.setText(fI18n.format(Messages.HELP_PANEL_NEW_WINDOW));
                shell.setLayout(new FillLayout());
                Browser browser = new Browser(shell, SWT.NONE);
                // Registered recursively, so pop-ups opened from pop-ups behave the same way.
                registerWindowListeners(display, browser);
                event.browser = browser;
            }
        });

        browser.addVisibilityWindowListener(new VisibilityWindowListener() {
            // Hiding, showing and closing act on the shell that hosts the browser that sent the
            // event.
            public void hide(WindowEvent event) {
                Browser browser = (Browser)event.widget;
                Shell shell = browser.getShell();
                shell.setVisible(false);
            }

            public void show(WindowEvent event) {
                Browser browser = (Browser)event.widget;
                Shell shell = browser.getShell();
                // Location and size are optional in the event; the shell is moved or resized only
                // for the values that are given.
                if (event.location != null) shell.setLocation(event.location);
                if (event.size != null) {
                    Point size = event.size;
                    shell.setSize(shell.computeSize(size.x, size.y));
                }
                shell.open();
            }
        });

        browser.addCloseWindowListener(new CloseWindowListener() {
            public void close(WindowEvent event) {
                Browser browser = (Browser)event.widget;
                Shell shell = browser.getShell();
                shell.close();
            }
        });
    }

    /**
     * Equal strings cause no reload and no new history entry. A new string re-renders and records
     * the new state.
     */
    private void setSearchString(String s) {
        if (!fSearchString.equals(s)) {
            fSearchString = s;

            updateContents();
        }
    }

    /**
     * Ampersands are escaped because the page text and index links hold "&amp;": for example,
     * "drag&drop" becomes "drag&amp;drop".
     */
    private String getSearchString() {
        return fSearchString.replace("&", "&amp;");
    }

    /**
     * Loads and preprocesses all help pages from directoryName into a new fragment list, then
     * loads style.css and the highlight script, which are shared by all languages. It must run
     * before generateHtml can produce anything, and it does not render.
     */
    private void readContents(String directoryName) {
        String screencastMessage;
        List<String> pages;
        byte buffer[];
        ScriptDocument document;

        // A fresh list, so switching languages replaces the fragments instead of appending to
        // them.
        fFragments = new ArrayList<>();

        document = getPanelView().getMainWindow().getDocument();

        pages = new ArrayList<>();
        // This sequence is the reading order of the help page and of its index; a page that should
        // appear elsewhere must be moved here.
        pages.add("walkthrough.html");

        pages.add("survey.html");
        pages.add("survey_picture_for_terms.html");
        pages.add("survey_levels_and_elements.html");
        pages.add("survey_panels_and_interface.html");

        pages.add("global_settings.html");
        pages.add("global_settings_interface_language.html");
        pages.add("global_settings_tool-tips.html");

        pages.add("document_types.html");
        pages.add("document_types_movie.html");
        pages.add("document_types_novel.html");

        pages.add("document_settings.html");
        pages.add("document_settings_language.html");
        pages.add("document_settings_auto_correction.html");
        pages.add("document_settings_layout.html");
        pages.add("document_settings_layout_templates.html");
        pages.add("document_settings_layout_base_font_text_elements.html");
        pages.add("document_settings_layout_tab_settings.html");
        pages.add("document_settings_layout_text_ranges.html");
        pages.add("document_settings_layout_title_page.html");

        pages.add("levels_activate.html");
        pages.add("levels_text_transfer.html");
        pages.add("levels_text_transfer_contents.html");
        pages.add("levels_deactivate.html");

        pages.add("element.html");
        pages.add("element_levels.html");
        pages.add("element_insert.html");
        pages.add("element_edit.html");
        pages.add("element_delete.html");
        pages.add("element_split_scene.html");
        pages.add("element_numbering.html");
        pages.add("element_numbering_automatic.html");
        pages.add("element_numbering_lock.html");
        pages.add("element_numbering_start.html");
        pages.add("element_numbering_individual.html");
        pages.add("element_numbering_deactivate.html");
        pages.add("element_attributes.html");
        pages.add("element_import.html");

        pages.add("note.html");
        pages.add("note_edit.html");
        pages.add("note_import.html");

        pages.add("notes_export.html");
        pages.add("notes_print.html");

        pages.add("person.html");
        pages.add("person_edit.html");
        pages.add("person_automatic.html");
        pages.add("person_rename.html");
        pages.add("person_import.html");

        pages.add("persons_export.html");
        pages.add("persons_print.html");

        pages.add("location.html");
        pages.add("location_edit.html");
        pages.add("location_rename.html");
        pages.add("location_import.html");

        pages.add("locations_export.html");
        pages.add("locations_print.html");

        pages.add("storyline.html");
        pages.add("storyline_edit.html");
        pages.add("storyline_import.html");

        pages.add("storyline_descriptions_export.html");
        pages.add("storyline_descriptions_print.html");

        pages.add("storyline_main.html");
        pages.add("storyline_assign.html");
        pages.add("storyline_automatic.html");
        pages.add("storyline_assign_to_element.html");
        pages.add("storyline_assignment.html");
        pages.add("storyline_cancel_assignment.html");
        pages.add("storyline_define.html");

        pages.add("global_story_selection.html");
        pages.add("global_story_mode.html");
        pages.add("global_storyline_mode.html");

        pages.add("images.html");

        pages.add("references.html");
        pages.add("navigation.html");
        pages.add("print_export.html");

        pages.add("panels.html");
        pages.add("panel_open.html");
        pages.add("panel_multiple.html");
        pages.add("panel_close.html");

        pages.add("panels_arrange.html");
        pages.add("panels_zoom.html");
        pages.add("panels_parallel.html");

        pages.add("panels_show.html");
        pages.add("panels_change.html");
        pages.add("panels_order.html");

        pages.add("panel_add.html");
        pages.add("panel_delete.html");
        pages.add("panel_maximize.html");
        pages.add("panel_fullscreen.html");
        pages.add("panels_main_window.html");

        pages.add("buttons_show_hide.html");

        pages.add("panel_texts.html");

        pages.add("panel_texts_expose.html");
        pages.add("panel_texts_expose_activate.html");
        pages.add("panel_texts_expose_import.html");
        pages.add("panel_texts_expose_export.html");
        pages.add("panel_texts_expose_print.html");

        pages.add("panel_texts_treatment.html");
        pages.add("panel_texts_treatment_activate.html");
        pages.add("panel_texts_treatment_import.html");
        pages.add("panel_texts_treatment_export.html");
        pages.add("panel_texts_treatment_print.html");

        // Movie documents get extra screenplay pages (scene headings, formatting, dialog
        // numbering), and the script import page differs by document type.
        if (document.getType() == DocumentType.MOVIE) {
            pages.add("panel_texts_treatment_scene_headings.html");
        }

        pages.add("panel_texts_script.html");
        pages.add("panel_texts_script_activate.html");

        if (document.getType() == DocumentType.MOVIE) {
            pages.add("panel_texts_script_import_script.html");
        }
        else {
            pages.add("panel_texts_script_import_novel.html");
        }

        pages.add("panel_texts_script_export.html");
        pages.add("panel_texts_script_print.html");

        if (document.getType() == DocumentType.MOVIE) {
            pages.add("panel_texts_script_formatting.html");
            pages.add("panel_texts_script_formatting_manual.html");
            pages.add("panel_texts_script_formatting_standard.html");
            pages.add("panel_texts_script_formatting_tab.html");
            pages.add("panel_texts_script_formatting_auto.html");
        }

        if (document.getType() == DocumentType.MOVIE) {
            pages.add("panel_texts_scene_heading.html");
            pages.add("panel_texts_scene_heading_edit.html");
            pages.add("panel_texts_bild.html");

            pages.add("panel_texts_secondary_heading.html");

            pages.add("panel_texts_montage_sequence.html");

            pages.add("dialog_numbering.html");
        }

        pages.add("panel_texts_configuration.html");
        pages.add("panel_texts_reduce.html");
        pages.add("panel_texts_layout.html");
        pages.add("panel_texts_full_screen.html");
        pages.add("panel_texts_zoom.html");
        pages.add("panel_texts_zoom_automatic.html");
        pages.add("panel_texts_zoom_fix.html");

        pages.add("panel_texts_split_text.html");
        pages.add("panel_texts_insert_breaks.html");
        pages.add("panel_texts_each_scene_new_page.html");
        pages.add("panel_texts_standardpage.html");
        pages.add("panel_texts_title_page.html");

        pages.add("panel_texts_copy.html");
        pages.add("panel_texts_window.html");

        pages.add("panel_texts_note.html");
        pages.add("panel_texts_footnote.html");

        pages.add("panel_texts_find.html");
        pages.add("panel_texts_spellcheck.html");
        pages.add("panel_texts_synonyms.html");
        pages.add("panel_texts_track_changes.html");
        pages.add("panel_texts_track_changes_display.html");
        pages.add("panel_texts_track_changes_row.html");
        pages.add("panel_texts_revisions.html");
        pages.add("panel_texts_versions.html");

        pages.add("panel_annotations.html");
        pages.add("panel_annotations_export.html");

        pages.add("panel_outline.html");
        pages.add("panel_outline_export_print.html");

        pages.add("panel_outline_columns.html");
        pages.add("panel_outline_move_elements.html");

        pages.add("panel_outline_configuration.html");

        pages.add("panel_outline_structure_model.html");
        pages.add("panel_outline_structure_model_name.html");
        pages.add("panel_outline_structure_model_change.html");
        pages.add("panel_outline_structure_model_custom.html");
        pages.add("panel_outline_structure_model_import.html");

        pages.add("panel_outline_plot_points.html");
        pages.add("panel_outline_plot_points_name.html");

        pages.add("panel_outline_storylines.html");
        pages.add("panel_outline_storylines_uncouple.html");
        pages.add("panel_outline_storylines_parallel.html");

        pages.add("panel_outline_maximized.html");

        pages.add("panel_storytelling.html");

        pages.add("panel_storytelling_main-storyline.html");
        pages.add("panel_storytelling_sub-storyline.html");

        pages.add("panel_ideas.html");
        pages.add("panel_storylines.html");
        pages.add("panel_storylines_motif.html");

        pages.add("panel_persons.html");

        pages.add("panel_locations.html");

        pages.add("panel_chart.html");

        pages.add("panel_storytelling_chart.html");

        pages.add("archive.html");
        pages.add("archive_into.html");
        pages.add("archive_out.html");

        pages.add("statistics.html");
        pages.add("statistics_general.html");
        pages.add("statistics_texts_wordscounter.html");
        pages.add("statistics_characters.html");

        // These names contain "&"; inside the pages such text is held as "&amp;", which is why
        // search strings and index links are compared in escaped form.
        pages.add("drag&drop.html");
        pages.add("drag&drop_panel.html");
        pages.add("drag&drop_panel_between.html");
        pages.add("drag&drop_panel_column.html");
        pages.add("drag&drop_panel_exchange.html");
        pages.add("drag&drop_panel_order.html");
        pages.add("drag&drop_panel_buttons.html");

        pages.add("shortcuts.html");
        pages.add("shortcuts_specific.html");
        pages.add("shortcuts_general.html");

        pages.add("autosave.html");

        pages.add("bottom_spacing.html");

        // Chooses one replacement text for all screencast iframes, or null to keep them. Linux
        // always gets the disabled message; elsewhere the video host is probed once per call,
        // before any page is processed.
        if (ObriVik.runsOnLinux()) {
            screencastMessage = fI18n.format(Messages.HELP_PANEL_SCREENCASTS_DISABLED_IN_LINUX);
        }
        else if (! InetUtils.isReachable("player.vimeo.com", 80, 2000L)) {
            screencastMessage = fI18n.format(Messages.HELP_PANEL_MISSING_SCREENCAST);
        }
        else {
            screencastMessage = null;
        }

        // One 4096-byte read buffer is reused for every resource read in this call.
        buffer = new byte[4096];
        for (String name : pages) {
            StringBuilder builder;
            String html;
            String searchString;

            builder = readStringFromStream(name, directoryName, buffer);

            // Missing or empty pages are skipped, so the fragment list can be shorter than the
            // pages list.
            if (builder.length() <= 0) continue;

            html = builder.toString();

            try {
                // The whole page goes through I18n.format. If that throws, the error is logged and
                // the page is kept unformatted instead of being dropped.
                html = fI18n.format(html);
            }
            catch (Exception e) {
                sLogger.error("Syntax error in '" + name + "'", e);
            }

            // Puts the formatted text back into the builder, because the resolvers below edit it
            // in place.
            builder.replace(0, builder.length(), html);

            // Taken before the markers are resolved, so searches run against the authored text and
            // not against data URLs or expanded shortcut spans.
            searchString = html.toLowerCase();

            // Replaces the screenshot marker, ICON attributes, wiki link prefixes and shortcut
            // markers, in that order, before the page is stored.
            resolveMainWindowScreenshot(builder);
            resolveEmbeddedIcons(builder);
            resolveWikiLinks(builder);
            resolveEmbeddedShortcuts(builder);

            if (screencastMessage != null) {
                insertPlaceHolderForScreencasts(builder, screencastMessage);
            }

            fFragments.add(new Fragment(searchString, builder.toString()));
        }

        // A null directory reads the shared, language-independent resource.
        StringBuilder builder = readStringFromStream("style.css", null, buffer);
        String fontName = getFont().getFontData()[0].getName();
        // Replaces every font marker. The scan resumes after the inserted name, so text inside the
        // name is never scanned again; for example, "font-family: SYSTEM_FONT_NAME;" with the font
        // "Sans" becomes "font-family: Sans;".
        for (int start = 0; ; ) {
            start = builder.indexOf("SYSTEM_FONT_NAME", start);
            if (start < 0) {
                break;
            }

            builder.replace(start, start + "SYSTEM_FONT_NAME".length(), fontName);

            start += fontName.length();
        }
        fStyleString = builder.toString();

        // Kept as a template; the completed listener fills in the search text on each load.
        builder = readStringFromStream("HighlightSearchStrings.js", null, buffer);
        fHighlightSearchStringsScript = builder.toString();
    }

    /**
     * Regenerates the page for the current search, loads it and records the state. It does nothing
     * when no browser exists.
     */
    private void updateContents() {
        String searchString;
        String html;

        if (fBrowser == null) return;

        searchString = getSearchString();

        html = generateHtml(searchString);

        // Redraw is off while the old load is stopped and the new text is set, which avoids a
        // flash of half-replaced content. The finally block turns redraw back on even if setText
        // throws.
        try {
            fBrowser.setRedraw(false);
            // Clears the script flags so the coming completed event counts as a real page load,
            // and mutes scroll reports until that load finishes.
            fExecutingHighlighScript = false;
            fExecutingScrollScript = false;
            fIgnoreScrollEvents = true;

            // First stop any async loading already running...
            fBrowser.stop();

            // ...then set new contents
            fBrowser.setText(html, false);
        }
        finally {
            fBrowser.setRedraw(true);
        }

        // Records the pending anchor, or "" when there is none, together with the current scroll
        // offset. An unchanged search and location update the current entry; anything else pushes
        // a new one.
        String location = "";
        if (fLocationAfterPageLoaded != null) {
            location = fLocationAfterPageLoaded;
        }

        fNavigationHistory.update(searchString, location, fScrollPosition);
    }

    /**
     * Builds the full HTML document. Fragments that contain every search word are kept, their
     * anchored headings go into the index, and a separator marks each gap. It returns the text of
     * fHtmlBuilder and overwrites fIndexLinks.
     */
    private String generateHtml(String searchString) {
        String parts[];
        int count;
        Fragment fragment;
        String display;
        int index;
        int start;
        int end;
        String anchor;

        parts = null;
        // Searches shorter than two characters after trimming show everything. Otherwise the text
        // is split on whitespace or slashes; for example, "scene / heading" gives "scene", "", "",
        // "heading", and the empty parts are skipped in the match loop.
        if (searchString != null && searchString.trim().length() > 1) {
            parts = searchString.trim().toLowerCase().split("[\\s\\/]");
        }

        fHtmlBuilder.delete(0, fHtmlBuilder.length());
        fIndexBuilder.delete(0, fIndexBuilder.length());
        fContentBuilder.delete(0, fContentBuilder.length());

        // Cleared together with the builders, so the set only holds links of the page being built.
        fIndexLinks.clear();

        // The head carries the base CSS, the version-dependent feature CSS and both scripts; the
        // body's onscroll drives the scroll callback.
        fHtmlBuilder.append(
            "<!DOCTYPE html>\n" +
            "<html>\n" +
            "\n" +
            "<head>\n" +
            "<title>" + fI18n.format(Messages.HELP_PANEL_HEADING) + "</title>\n" +
            "<meta charset=\"UTF-8\"/>\n" +
            "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\"/>\n" +
            "<style type=\"text/css\" media=\"screen\">\n" +
            fStyleString +
            getActivatedFeatureStyles() +
            "</style>\n" +
            "<script>\n" +
            kScrollCallbackScript +
            kErrorHandlerScript +
            "</script>\n" +
            "</head>\n" +
            "\n" +
            "<body onscroll=\"onScroll();\">\n" +
            "<div id=\"index\">\n");

        // count holds the hits shown, which decides whether there is an index and how it is
        // titled. end is the list index of the last fragment shown, -1 before the first.
        count = 0;
        end = -1;
        for (index = 0; index < fFragments.size(); index++) {
            fragment = fFragments.get(index);

            // AND search: a fragment is dropped as soon as one non-empty word is missing from its
            // lowercase text.
            if (parts != null) {
                boolean miss = false;
                for (String part : parts) {
                    if (part.length() > 0 && fragment.searchString.contains(part) == false) {
                        miss = true;
                        break;
                    }
                }

                if (miss) {
                    continue;
                }
            }

            display = fragment.htmlString;

            // Number of headings added to the index for this fragment
            int numberOfChapters = 0;

            try {
                // Indexes headings written as an empty anchor followed by a heading. For example,
                // <a id="panels"></a>\n<h2 class="pro">Panels</h2> yields the index entry <a
                // href="#panels"><h2 class="pro">Panels</h2></a>.
                for (start = 0;;) {
                    start = display.indexOf("<a id=\"", start);
                    if (start < 0) {
                        // No more chapter links to index
                        break;
                    }

                    String kChapterHeadingPrefix = "<a id=\"";
                    start += kChapterHeadingPrefix.length();

                    int anchorEnd = display.indexOf("\"", start);
                    anchor = display.substring(start, anchorEnd);

                    // The first '>' closes the opening a tag and the second closes "</a>", so the
                    // anchor must be empty for the heading test below to line up.
                    int headingClosingStart = display.indexOf(">", anchorEnd);
                    int headingClosingEnd = display.indexOf(">", headingClosingStart + 1);

                    String indexedHeading = null;

                    int headingTagStart = display.indexOf("<h", headingClosingEnd + 1);
                    // Only 1 to 3 characters may lie between "</a>" and "<h", for example a line
                    // break. Anchors without a heading right after them are skipped but do not
                    // stop the scan.
                    if (headingTagStart > headingClosingEnd + 1 && headingTagStart < headingClosingEnd + 5) {
                        int headingTagEnd = display.indexOf(">", headingTagStart + 1);
                        if (headingTagEnd > 0) {
                            // Keeps the single digit after "<h" as the level, and everything from
                            // there up to '>' as attributes, so classes such as "pro" carry over
                            // into the index.
                            String headingTag = "h" + display.substring(headingTagStart + 2, headingTagStart + 3);

                            String headingLabel = "";

                            int headingLabelStart = headingTagEnd + 1;
                            int headingLabelEnd = display.indexOf("<", headingLabelStart);
                            // The label runs up to the next '<', so any markup inside a heading
                            // cuts the index label short.
                            headingLabel = display.substring(headingLabelStart, headingLabelEnd).trim();

                            String headingAttributes = "";
                            if (headingTagEnd > headingTagStart + 3) {
                                headingAttributes = display.substring(headingTagStart + 3, headingTagEnd);
                            }

                            indexedHeading = "<" + headingTag + headingAttributes + ">" + headingLabel + "</" + headingTag + ">";

                            fIndexLinks.add("#" + anchor);
                            numberOfChapters++;

                            fIndexBuilder.append("<a href=\"#" + anchor + "\">" + indexedHeading + "</a>\n");
                        }
                    }

                    start += kChapterHeadingPrefix.length();
                }
            }
            catch (Throwable e) {
                sLogger.warn("Error extracting anchor links", e);
            }

            // A separator goes in when the previous fragment shown is not the one directly before
            // this one. For example, fragments 3 and 4 are joined directly, while 4 followed by 7
            // gets the image separator. With no search every fragment is shown, so no separators
            // appear.
            if (fContentBuilder.length() > 0 && end != index - 1) {
                fContentBuilder.append("<div class=\"separator\">");
                fContentBuilder.append(kScissorImage);
                fContentBuilder.append("</div>\n");
            }

            end = index;

            fContentBuilder.append(display);

            // A fragment with no indexed headings counts as one hit; otherwise each heading counts
            // as one.
            if (numberOfChapters == 0) {
                count++;
            }
            else {
                count += numberOfChapters;
            }
        }

        // With no hits, the message is placed inside the still-open index div, which the shared
        // closing tag below closes.
        if (count == 0) {
            fHtmlBuilder.append("<p>");
            fHtmlBuilder.append(fI18n.format(Messages.HELP_PANEL_NO_SEARCH_RESULTS));
            fHtmlBuilder.append("</p>");
        }
        else {
            // The index appears only for more than one hit. Without a search it gets the plain
            // index heading; with a search the heading states the count, in words for 2 to 10 and
            // in digits above, for example "12".
            if (count > 1) {
                String heading;

                if (parts == null) {
                    fHtmlBuilder.append("<h2>");
                    fHtmlBuilder.append(fI18n.format(Messages.HELP_PANEL_INDEX_HEADING));
                    fHtmlBuilder.append("</h2>");
                }
                else {
                    String countString;

                    switch (count) {
                        case 2:
                            countString = fI18n.format(Messages.HELP_PANEL_TWO);
                            break;
                        case 3:
                            countString = fI18n.format(Messages.HELP_PANEL_THREE);
                            break;
                        case 4:
                            countString = fI18n.format(Messages.HELP_PANEL_FOUR);
                            break;
                        case 5:
                            countString = fI18n.format(Messages.HELP_PANEL_FIVE);
                            break;
                        case 6:
                            countString = fI18n.format(Messages.HELP_PANEL_SIX);
                            break;
                        case 7:
                            countString = fI18n.format(Messages.HELP_PANEL_SEVEN);
                            break;
                        case 8:
                            countString = fI18n.format(Messages.HELP_PANEL_EIGHT);
                            break;
                        case 9:
                            countString = fI18n.format(Messages.HELP_PANEL_NINE);
                            break;
                        case 10:
                            countString = fI18n.format(Messages.HELP_PANEL_TEN);
                            break;
                        default:
                            countString = Integer.toString(count);
                            break;
                    }

                    heading = fI18n.format(Messages.HELP_PANEL_SEARCH_HITS).replace("%Number%", countString);
                    fHtmlBuilder.append("<h2>");
                    fHtmlBuilder.append(heading);
                    fHtmlBuilder.append("</h2>");
                }

                fHtmlBuilder.append(fIndexBuilder);
                fHtmlBuilder.append("<div class=\"fadein\"></div>\n");
                fHtmlBuilder.append("<div class=\"fadeout\"></div>\n");
            }

            // Closes the index div and opens the content div; the closing tag after this block
            // ends the content div.
            fHtmlBuilder.append("\n");
            fHtmlBuilder.append("</div>\n");
            fHtmlBuilder.append("\n");

            fHtmlBuilder.append("<div id=\"content\">\n");

            fHtmlBuilder.append(fContentBuilder);
        }

        fHtmlBuilder.append("\n");
        fHtmlBuilder.append("</div>\n");

        fHtmlBuilder.append(
            "</body>\n" +
            "</html>");

        return fHtmlBuilder.toString();
    }

    /**
     * Clears fHtmlBuilder and passes it to StringResource. The caller must copy the result out
     * with toString before the next read or the next generateHtml call.
     */
    private StringBuilder readStringFromStream(String name, String directoryName, byte buffer[]) {
        fHtmlBuilder.delete(0, fHtmlBuilder.length());

        return StringResource.readStringFromStream(fHtmlBuilder, name, getClass(), directoryName, buffer);
    }

    /**
     * Replaces every occurrence from left to right in place. After each replacement the scan
     * resumes at the match position plus oldText's length.
     */
    private static void replaceInStringBuilder(StringBuilder builder, String oldText, String newText) {
        int start;

        for (start = 0; ; ) {
            start = builder.indexOf(oldText, start);
            if (start < 0) {
                break;
            }

            builder.replace(start, start + oldText.length(), newText);

            start += oldText.length();
        }
    }

    /**
     * Pages write wiki links with the DQWIKI/ prefix, which becomes the configured wiki base
     * address here.
     */
    private void resolveWikiLinks(StringBuilder builder) {
        replaceInStringBuilder(builder, "DQWIKI/", ObriVik.sWikiBase);
    }

    /**
     * Each screencast iframe, through its closing tag, is replaced by the message text. An iframe
     * without a closing tag ends the scan and is left as it is.
     */
    private void insertPlaceHolderForScreencasts(StringBuilder builder, String placeHolder) {
        int start;
        int end;

        for (start = 0; ; ) {
            String prefix = "<iframe class=\"screencast\"";
            start = builder.indexOf(prefix, start);
            if (start < 0) {
                break;
            }

            end = builder.indexOf("</iframe>", start);
            if (end < 0) {
                break;
            }

            end += "</iframe>".length();

            builder.replace(start, end, placeHolder);

            start += placeHolder.length();
        }
    }

    /**
     * Each marker becomes the data URL of the localized main-window image, which is encoded again
     * for every occurrence. The marker becomes "" when the image resource is missing.
     */
    private void resolveMainWindowScreenshot(StringBuilder builder) {
        int start;

        for (start = 0; ; ) {
            start = builder.indexOf("MAINWINDOWSCREENSHOT", start);
            if (start < 0) {
                break;
            }

            builder.replace(start, start + "MAINWINDOWSCREENSHOT".length(), getEmbeddedPNGForImage(fI18n.format(Messages.HELP_PANEL_MAIN_WINDOW_IMAGE_FILE)));

            start += "MAINWINDOWSCREENSHOT".length();
        }
    }

    /**
     * Turns an SWT modifier constant into its display name via ToolTipUtils, then styles it as an
     * upper-case key span.
     */
    private static String wrapInKeyClassSpan(int key) {
        return wrapInKeyClassSpan(ToolTipUtils.getStringForModifier(key));
    }

    private static String wrapInKeyClassSpan(String key) {
        return "<span class=\"key\">" + key.toUpperCase() + "</span>";
    }

    /**
     * Replaces shortcut markers with platform key names. Markers include their trailing space, so
     * "MOD1 " is consumed together with the space.
     */
    private void resolveEmbeddedShortcuts(StringBuilder builder) {
        class Shortcut {
            final String marker;
            final String replacement;

            Shortcut(String marker, String replacement) {
                this.marker = marker;
                this.replacement = replacement;
            }
        }

        List<Shortcut> shortcuts = new ArrayList<>();

        // The fullscreen marker is listed first, and on Mac OS X its replacement itself holds
        // "MOD1 " and "MOD4 ". The later MOD entries then resolve those too, so this order must be
        // kept.
        if (ObriVik.runsOnMacOSX()) {
            shortcuts.add(new Shortcut("SHORTCUT_FULLSCREEN", "MOD1 MOD4 " + wrapInKeyClassSpan("F")));
        }
        else {
            shortcuts.add(new Shortcut("SHORTCUT_FULLSCREEN", wrapInKeyClassSpan("F11")));
        }
        shortcuts.add(new Shortcut("MOD1 ", wrapInKeyClassSpan(SWT.MOD1)));
        shortcuts.add(new Shortcut("MOD2 ", wrapInKeyClassSpan(SWT.MOD2)));
        shortcuts.add(new Shortcut("MOD3 ", wrapInKeyClassSpan(SWT.MOD3)));
        shortcuts.add(new Shortcut("MOD4 ", wrapInKeyClassSpan(SWT.MOD4)));

        for (Shortcut shortcut : shortcuts) {
            replaceInStringBuilder(builder, shortcut.marker, shortcut.replacement);
        }
    }

    /**
     * Each ICON="name" attribute is replaced by the img attributes from getEmbeddedPNGForIcon. It
     * expects a closing quote after the name, and the scan continues from the old end position.
     */
    private void resolveEmbeddedIcons(StringBuilder builder) {
        int start;
        int end;
        String name;
        String prefix;

        for (start = 0; ; ) {
            prefix = "ICON=\"";
            start = builder.indexOf(prefix, start);
            if (start < 0) {
                break;
            }

            start += prefix.length();

            end = builder.indexOf("\"", start);

            name = builder.substring(start, end);

            builder.replace(start - prefix.length(), end + 1, getEmbeddedPNGForIcon(name));

            start = end;
        }
    }

    /**
     * Returns width, height and alt attributes for a 16x16 icon, plus a class and a base64
     * data-URL src when IconFactory finds the resource. Without the resource the icon is left
     * without a src.
     */
    private String getEmbeddedPNGForIcon(String name) {
        StringBuilder builder;
        InputStream inputStream;

        builder = new StringBuilder();
        builder.append("width=\"16\" height=\"16\" alt=\"");
        builder.append(name);
        builder.append("\"");

        inputStream = IconFactory.getIconResourceAsStream(name);
        if (inputStream != null) {
            builder.append(" class=\"icon\" src=\"data:image/png;base64,");

            try {
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                // A line length of 0 makes commons-codec produce base64 without line breaks, which
                // a data URL needs.
                Base64OutputStream base64OutputStream = new Base64OutputStream(outputStream, true, 0, new byte[] {(byte)'\n'});

                byte[] buffer = new byte[4096];

                while (inputStream.available() > 0) {
                    base64OutputStream.write(buffer, 0, inputStream.read(buffer));
                }

                // Closing the base64 stream flushes the final padded block; the output is read
                // only after that.
                base64OutputStream.close();
                outputStream.close();

                builder.append(outputStream.toString("UTF-8"));
            }
            catch (IOException e) {
                sLogger.warn("Error creating data URL for icon", e);

                builder.delete(0, builder.length());
            }
            finally {
                try { inputStream.close(); } catch (IOException ignored) { }
            }

            builder.append("\"");
        }

        return builder.toString();
    }

    /**
     * Returns a complete base64 data URL for a class-path image, or "" when the resource cannot be
     * found or encoded.
     */
    private String getEmbeddedPNGForImage(String name) {
        StringBuilder builder;
        InputStream inputStream;

        builder = new StringBuilder();

        inputStream = ObriVik.class.getResourceAsStream(name);
        if (inputStream != null) {
            builder.append("data:image/png;base64,");

            try {
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                Base64OutputStream base64OutputStream = new Base64OutputStream(outputStream, true, 0, new byte[] {(byte)'\n'});

                byte[] buffer = new byte[4096];

                while (inputStream.available() > 0) {
                    base64OutputStream.write(buffer, 0, inputStream.read(buffer));
                }

                base64OutputStream.close();
                outputStream.close();

                builder.append(outputStream.toString("UTF-8"));
            }
            catch (IOException e) {
                sLogger.warn("Error creating data URL for image", e);

                builder.delete(0, builder.length());
            }
            finally {
                try { inputStream.close(); } catch (IOException ignored) { }
            }
        }

        return builder.toString();
    }

    /**
     * CSS that marks content above the active version. PRO adds nothing; PLUS adds only the .pro
     * rules; any other version adds both the .pro and the .plus rules.
     */
    private String getActivatedFeatureStyles() {
        StringBuilder builder;
        FeatureSet.Version version;
        String proStyle;
        String plusStyle;
        String proFontColor;
        String plusFontColor;

        builder = new StringBuilder();

        version = ObriVik.getFeatureSet().getVersion();

        proStyle =
            "\tcolor: #808080;\n";

        plusStyle =
            "\tcolor: #808080;\n";

        proFontColor =
            "\tcolor: #c10188;\n";

        plusFontColor =
            "\tcolor: #ff0000;\n";

        // Marked text is greyed out. Marked divs get a dotted box, except one that directly
        // follows a marked heading. A localized label goes before marked text, or after headings
        // and list items, whose leading label is cleared.
        if (version != FeatureSet.Version.PRO) {

            // The label text from I18n is placed inside single-quoted CSS content values.
            builder.append("\n");
            builder.append("\n");
            builder.append(".pro {\n");
            builder.append(proStyle);
            builder.append("}\n");
            builder.append("\n");

            builder.append("div.pro {\n");
            builder.append("\tborder: dotted;\n");
            builder.append("\tborder-width: 2px;\n");
            builder.append("\tborder-radius: 5px;\n");
            builder.append("\tmargin-top: 1px;\n");
            builder.append("\tmargin-bottom: 1px;\n");
            builder.append("\tpadding: 4px;\n");
            builder.append("}\n");
            builder.append("\n");
            builder.append("h1.pro+div.pro::before,\n");
            builder.append("h2.pro+div.pro::before,\n");
            builder.append("h3.pro+div.pro::before,\n");
            builder.append("h4.pro+div.pro::before,\n");
            builder.append("h5.pro+div.pro::before,\n");
            builder.append("h6.pro+div.pro::before {\n");
            builder.append("\tcontent: '';\n");
            builder.append("}\n");
            builder.append("\n");
            builder.append("h1.pro+div.pro,\n");
            builder.append("h2.pro+div.pro,\n");
            builder.append("h3.pro+div.pro,\n");
            builder.append("h4.pro+div.pro,\n");
            builder.append("h5.pro+div.pro,\n");
            builder.append("h6.pro+div.pro {\n");
            builder.append("\tborder: none;\n");
            builder.append("\tborder-width: 0px;\n");
            builder.append("\tborder-radius: 0px;\n");
            builder.append("\tmargin-top: 0px;\n");
            builder.append("\tmargin-bottom: 0px;\n");
            builder.append("\tpadding: 0px;\n");
            builder.append("}\n");
            builder.append("\n");

            builder.append(".pro::before {\n");
            builder.append("\tdisplay: inline;\n");
            builder.append("\tfont-size: 80%;\n");
            builder.append(proFontColor);
            builder.append("\tcontent: '");
            builder.append(fI18n.format(Messages.HELP_PANEL_PRO_BEFORE));
            builder.append("';\n");
            builder.append("}\n");
            builder.append("\n");
            builder.append("h1.pro::before,\n");
            builder.append("h2.pro::before,\n");
            builder.append("h3.pro::before,\n");
            builder.append("h4.pro::before,\n");
            builder.append("h5.pro::before,\n");
            builder.append("h6.pro::before {\n");
            builder.append("\tcontent: '';\n");
            builder.append("}\n");
            builder.append("\n");
            builder.append("h1.pro::after,\n");
            builder.append("h2.pro::after,\n");
            builder.append("h3.pro::after,\n");
            builder.append("h4.pro::after,\n");
            builder.append("h5.pro::after,\n");
            builder.append("h6.pro::after {\n");
            builder.append("\tdisplay: inline;\n");
            builder.append("\tfont-size: 80%;\n");
            builder.append(proFontColor);
            builder.append("\tcontent: '");
            builder.append(fI18n.format(Messages.HELP_PANEL_PRO_AFTER));
            builder.append("';\n");
            builder.append("}\n");
            builder.append("\n");

            builder.append("li.pro::before {\n");
            builder.append("\tcontent: '';\n");
            builder.append("}\n");
            builder.append("\n");
            builder.append("li.pro::after {\n");
            builder.append("\tdisplay: inline;\n");
            builder.append("\tfont-size: 80%;\n");
            builder.append(proFontColor);
            builder.append("\tcontent: '");
            builder.append(fI18n.format(Messages.HELP_PANEL_PRO_AFTER));
            builder.append("';\n");
            builder.append("}\n");
            builder.append("\n");
        }

        if (version != FeatureSet.Version.PRO && version != FeatureSet.Version.PLUS) {

            builder.append(".plus {\n");
            builder.append(plusStyle);
            builder.append("}\n");
            builder.append("\n");

            builder.append("div.plus {\n");
            builder.append("\tborder: dotted;\n");
            builder.append("\tborder-width: 2px;\n");
            builder.append("\tborder-radius: 5px;\n");
            builder.append("\tmargin-top: 1px;\n");
            builder.append("\tmargin-bottom: 1px;\n");
            builder.append("\tpadding: 4px;\n");
            builder.append("}\n");
            builder.append("\n");
            builder.append("h1.plus+div.plus::before,\n");
            builder.append("h2.plus+div.plus::before,\n");
            builder.append("h3.plus+div.plus::before,\n");
            builder.append("h4.plus+div.plus::before,\n");
            builder.append("h5.plus+div.plus::before,\n");
            builder.append("h6.plus+div.plus::before {\n");
            builder.append("\tcontent: '';\n");
            builder.append("}\n");
            builder.append("\n");
            builder.append("h1.plus+div.plus,\n");
            builder.append("h2.plus+div.plus,\n");
            builder.append("h3.plus+div.plus,\n");
            builder.append("h4.plus+div.plus,\n");
            builder.append("h5.plus+div.plus,\n");
            builder.append("h6.plus+div.plus {\n");
            builder.append("\tborder: none;\n");
            builder.append("\tborder-width: 0px;\n");
            builder.append("\tborder-radius: 0px;\n");
            builder.append("\tmargin-top: 0px;\n");
            builder.append("\tmargin-bottom: 0px;\n");
            builder.append("\tpadding: 0px;\n");
            builder.append("}\n");
            builder.append("\n");

            builder.append(".plus::before {\n");
            builder.append("\tdisplay: inline;\n");
            builder.append("\tfont-size: 80%;\n");
            builder.append(plusFontColor);
            builder.append("\tcontent: '");
            builder.append(fI18n.format(Messages.HELP_PANEL_PLUS_BEFORE));
            builder.append("';\n");
            builder.append("}\n");
            builder.append("h1.plus::before,\n");
            builder.append("h2.plus::before,\n");
            builder.append("h3.plus::before,\n");
            builder.append("h4.plus::before,\n");
            builder.append("h5.plus::before,\n");
            builder.append("h6.plus::before {\n");
            builder.append("\tcontent: '';\n");
            builder.append("}\n");
            builder.append("\n");

            builder.append("h1.plus::after,\n");
            builder.append("h2.plus::after,\n");
            builder.append("h3.plus::after,\n");
            builder.append("h4.plus::after,\n");
            builder.append("h5.plus::after,\n");
            builder.append("h6.plus::after {\n");
            builder.append("\tdisplay: inline;\n");
            builder.append("\tfont-size: 80%;\n");
            builder.append(plusFontColor);
            builder.append("\tcontent: '");
            builder.append(fI18n.format(Messages.HELP_PANEL_PLUS_AFTER));
            builder.append("';\n");
            builder.append("}\n");
            builder.append("\n");

            builder.append("li.plus::before {\n");
            builder.append("\tcontent: '';\n");
            builder.append("}\n");
            builder.append("\n");
            builder.append("li.plus::after {\n");
            builder.append("\tdisplay: inline;\n");
            builder.append("\tfont-size: 80%;\n");
            builder.append(plusFontColor);
            builder.append("\tcontent: '");
            builder.append(fI18n.format(Messages.HELP_PANEL_PLUS_AFTER));
            builder.append("';\n");
            builder.append("}\n");
            builder.append("\n");
        }

        return builder.toString();
    }

    /**
     * Diagnostic check of a page: logs duplicate "a id" anchors, "#" links with no matching
     * anchor, and anchors that no link targets. Every matched prefix must be followed by a closing
     * quote.
     */
    protected void checkDeadLinks(String html) {
        HashSet<String> anchors;
        HashSet<String> links;
        int start, end;
        String anchor;
        String link;
        String prefix;

        anchors = new HashSet<String>();
        for (start = 0;;) {
            prefix = "a id=\"";
            start = html.indexOf(prefix, start);
            if (start < 0) {
                break;
            }

            start += prefix.length();

            end = html.indexOf("\"", start);

            anchor = html.substring(start, end);

            if (anchors.contains(anchor)) {
                sLogger.warn("  duplicate anchor: '" + anchor + "'");
            }
            else {
                anchors.add(anchor);
            }
        }

        links = new HashSet<>();
        for (start = 0;;) {
            prefix = "a href=\"#";
            start = html.indexOf(prefix, start);
            if (start < 0) {
                break;
            }

            start += prefix.length();

            end = html.indexOf("\"", start);

            link = html.substring(start, end);

            links.add(link);
        }

        // Each anchor that a link targets is removed, so only unlinked anchors are left for the
        // final loop.
        for (String item : links) {
            if (anchors.contains(item) == false) {
                sLogger.warn("Dead link in help contents: '" + item + "'");
            }
            else {
                anchors.remove(item);
            }
        }

        for (String item : anchors) {
            sLogger.info("Unused link in help contents: '" + item + "'");
        }
    }

    /**
     * Shows the main-window image in a small window, reusing the existing window (un-minimized and
     * activated) instead of opening a second one.
     */
    private void showMainWindowOverview() {
        if (sMainWindowOverviewShell != null && sMainWindowOverviewShell.isDisposed() == false) {
            sMainWindowOverviewShell.setMinimized(false);
            sMainWindowOverviewShell.setVisible(true);
            sMainWindowOverviewShell.setActive();
            return;
        }

        ImageDescriptor imageDescriptor = ImageDescriptor.createFromFile(ObriVik.class, fI18n.format(Messages.HELP_PANEL_MAIN_WINDOW_IMAGE_FILE));
        if (imageDescriptor == null) return;

        // The shell owns the image and disposes it in its dispose listener.
        final Image image = imageDescriptor.createImage();

        Rectangle imageRectangle = image.getBounds();

        sMainWindowOverviewShell = new Shell(getShell(), SWT.CLOSE | SWT.TITLE);
        sMainWindowOverviewShell.setLayout(new FillLayout());
        // The shell is sized to the image's pixel size, and the paint listener draws the image at
        // the top-left corner.
        sMainWindowOverviewShell.setSize(imageRectangle.width, imageRectangle.height);
        sMainWindowOverviewShell.setText(fI18n.format(Messages.HELP_PANEL_MAIN_WINDOW_POPUP_TITLE));

        Composite c = new Composite(sMainWindowOverviewShell, SWT.NONE);
        c.addPaintListener(new PaintListener() {
            @Override
            public void paintControl(PaintEvent e) {
                e.gc.drawImage(image, 0, 0);
            }
        });

        sMainWindowOverviewShell.addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent e) {
                // Resetting the static field lets the next request open a new window instead of
                // reusing a disposed one.
                sMainWindowOverviewShell = null;
                image.dispose();
            }
        });

        sMainWindowOverviewShell.open();
    }

    /**
     * One history state. Setters turn null into "", so getters never return null. equals compares
     * scroll offset, search text and location exactly.
     */
    private static class HistoryEntry {
        private String fSearchString;
        private String fLocation;
        private double fScrollPosition;

        HistoryEntry() {
            fSearchString = "";
            fLocation = "";
        }

        final void setSearchString(String searchString) {
            if (searchString == null) {
                searchString = "";
            }
            fSearchString = searchString;
        }

        final String getSearchString() {
            return fSearchString;
        }

        final void setScrollPosition(double scrollPosition) {
            fScrollPosition = scrollPosition;
        }

        final double getScrollPosition() {
            return fScrollPosition;
        }

        final void setLocation(String location) {
            if (location == null) {
                location = "";
            }
            fLocation = location;
        }

        final String getLocation() {
            return fLocation;
        }

        public boolean equals(Object obj) {
            if (obj instanceof HistoryEntry == false) return false;

            HistoryEntry entry = (HistoryEntry)obj;

            if (fScrollPosition != entry.fScrollPosition) return false;

            if (fSearchString.equals(entry.fSearchString) == false) return false;

            if (fLocation.equals(entry.fLocation) == false) return false;

            return true;
        }
    }

    /**
     * Linear browser-style history. Entries after fIndex are forward entries, and fIndex is -1
     * until the first update.
     */
    private class History {
        private final List<HistoryEntry> fEntries;
        private int fIndex;

        History() {
            fEntries = new ArrayList<>();
            fIndex = -1;
        }

        final boolean canGoBack() {
            return fIndex > 0;
        }

        final boolean canGoForward() {
            // Forward is possible only when a current entry exists and is not the last one.
            return fIndex >= 0 && fIndex < fEntries.size() - 1;
        }

        final void goForward() {
            setIndex(fIndex + 1);
        }

        final void goBack() {
            setIndex(fIndex - 1);
        }

        /**
         * Out-of-range indexes are ignored. Otherwise the entry's anchor and scroll offset become
         * pending, and the page re-renders through setSearchString when the search differs or
         * through updateContents when it does not.
         */
        final void setIndex(int index) {
            HistoryEntry entry;

            if (index < 0 || index > fEntries.size() - 1) return;

            fIndex = index;

            entry = fEntries.get(fIndex);

            if (entry.getLocation().length() > 0) {
                fLocationAfterPageLoaded = entry.getLocation();
            }
            else {
                fLocationAfterPageLoaded = null;
            }

            fScrollPosition = entry.getScrollPosition();

            if (entry.getSearchString().equals(getSearchString()) == false) {
                // Entries hold the escaped search text, so it is unescaped first. For example,
                // "drag&amp;drop" goes back in as "drag&drop". The re-render then calls update
                // with the same search and location, which matches the current entry and adds no
                // new one.
                setSearchString(entry.getSearchString().replace("&amp;", "&"));
            }
            else {
                updateContents();
            }
        }

        final void updateActions() {
            fNavigateBackAction.setEnabled(canGoBack());
            fNavigateForwardAction.setEnabled(canGoForward());
        }

        /**
         * Returns the entry to write to. The first call creates entry 0. A search or location
         * different from the current entry (ignoring case) drops all forward entries and appends a
         * new one; for example, entries A,B,C at index 1 plus a new anchor D become A,B,D at index
         * 2. Null arguments always reuse the current entry.
         */
        private HistoryEntry getCurrentEntry(String searchString, String location) {
            HistoryEntry entry;

            if (fIndex < 0) {
                entry = new HistoryEntry();
                fEntries.add(entry);
                fIndex = 0;
            }
            else {
                entry = fEntries.get(fIndex);

                if (searchString != null && location != null) {
                    if (entry.getSearchString().equalsIgnoreCase(searchString) == false || entry.getLocation().equalsIgnoreCase(location) == false) {
                        entry = new HistoryEntry();
                        for (int index = fEntries.size() - 1; index > fIndex; index--) {
                            fEntries.remove(index);
                        }
                        fIndex++;
                        fEntries.add(entry);
                    }
                }
            }

            return entry;
        }

        /**
         * Records a state and refreshes the enabled state of both actions.
         */
        final void update(String searchString, String location, double scrollPosition) {
            HistoryEntry entry = getCurrentEntry(searchString, location);

            entry.setSearchString(searchString);
            entry.setLocation(location);
            entry.setScrollPosition(scrollPosition);

            updateActions();
        }

        /**
         * Only the scroll offset changes; null arguments keep the current entry, so scrolling
         * never creates history.
         */
        final void updateScrollPosition(double scrollPosition) {
            HistoryEntry entry;

            entry = getCurrentEntry(null, null);

            entry.setScrollPosition(scrollPosition);
        }
    }

    /**
     * Backs the JavaScript function scrollCallbackJava that onScroll calls.
     */
    private class ScrollCallback extends BrowserFunction {
        ScrollCallback(Browser browser) {
            super(browser, "scrollCallbackJava");
        }

        public Object function(Object[] arguments) {
            // Reports are dropped while a load or navigation is in progress, and when the argument
            // is not a single number; SWT passes JavaScript numbers as Double.
            if (fIgnoreScrollEvents) return null;

            if (arguments.length != 1 || (arguments[0] instanceof Double) == false) return null;

            fScrollPosition = ((Double)arguments[0]).doubleValue();

            fNavigationHistory.updateScrollPosition(fScrollPosition);

            return null;
        }
    }

    /**
     * Backs the JavaScript function brokenImageCallback for page scripts; it only logs the call.
     */
    private class BrokenImageCallback extends BrowserFunction {
        BrokenImageCallback(Browser browser) {
            super(browser, "brokenImageCallback");
        }

        public Object function(Object[] arguments) {
            sLogger.debug("brokenImageCallback(" + arguments + ")");
            return null;
        }
    }
}
