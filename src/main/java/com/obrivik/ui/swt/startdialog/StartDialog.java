/*
 * Runs the start-up dialog as a modal JFace dialog with a splash image background, showing one
 * page at a time from a stack and ending on the create-document page, whose choices callers read
 * back through the getters after it closes. The constructor picks the candidate pages.
 * createDialogArea builds each page into a StackLayout and keeps only those that built without
 * error. OK moves to the next page and closes the dialog only on the last one. License validation
 * callbacks rebuild the licensee area in the button bar, and a OneTimeInfos listener shows an
 * upgrade link. Because the shell has no trim except on macOS, ShellMover lets the user drag it by
 * its inner composites.
 */
package com.obrivik.ui.swt.startdialog;

import com.obrivik.i18n.I18n;
import com.obrivik.model.DocumentType;
import com.obrivik.ui.swt.ObriVik;
import com.obrivik.ui.swt.Messages;
import com.obrivik.ui.swt.OneTimeInfos;
import com.obrivik.ui.swt.util.WidgetFactory;
import com.obrivik.util.RecentItems;
import com.obrivik.validation.FeatureSet;
import com.obrivik.validation.LicenseInfo;
import com.obrivik.validation.ValidationListener;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;

public class StartDialog extends Dialog implements ValidationListener {
    /**
     * Height hint of the top row that holds the upgrade link; the left and right margins are
     * shared by that row and the button bar so their contents line up.
     */
    static final int kUpdateInfoHeight = 60;
    static final int kMarginTop = 60;
    static final int kMarginLeft = 65;
    static final int kMarginRight = 58;

    private final I18n fI18n;
    /**
     * Screen position used instead of centering; ShellMover overwrites it while dragging, so a
     * later getInitialLocation reuses the dragged position.
     */
    private Point fInitialPosition;
    /**
     * Remembered so create() can apply it to the OK button, which does not exist yet when
     * setControlsEnabled is called before the dialog is opened.
     */
    private boolean fControlsEnabled = true;
    /**
     * Pages chosen in the constructor, in display order, with the create-document page last.
     */
    private final List<Page> fPages;
    /**
     * Subset of fPages whose contents were built without an exception; index-aligned with
     * fPagesContents, so one index selects both a page and its composite.
     */
    private final List<Page> fEnabledPages;
    private final List<Composite> fPagesContents;
    private Composite fPagesStack;
    private StackLayout fPagesStackLayout;
    /** the CreateDocumentPage, which is always the last page. */
    private final CreateDocumentPage fCreateDocumentPage;
    /** the current page, in fEnabledPages, currently shown. */
    private Page fCurrentPage;
    private Composite fLicenseeGroup;
    /**
     * True from validationStarted until validationFinished; while true, the licensee area shows a
     * progress state instead of the licensee.
     */
    private boolean fValidatingLicense;
    /**
     * True only while this dialog's own unlock dialog is open, so a validation started from it
     * shows the activating text and progress bar instead of the plain validating text.
     */
    private boolean fInitiatingValidation;
    private Link fUpdateInfoLink;
    private Button fOkButton;
    /**
     * One instance serves as mouse, move and track listener on every control passed to
     * addMouseListener, so a drag keeps its state across those controls.
     */
    private final ShellMover fShellMover;
    /** the size of the background image, relative to its pre-scaled size. */
    private float fScale = 1f;

    public StartDialog(I18n i18n, RecentItems recentItems, FeatureSet featureSet,
            boolean showAllPages) {
        // A null parent shell makes this a top-level dialog.
        super((Shell) null);
        fI18n = i18n;

        fPages = new ArrayList<Page>();
        fEnabledPages = new ArrayList<Page>();
        fPagesContents = new ArrayList<Composite>();

        fCreateDocumentPage = new CreateDocumentPage(this, recentItems, featureSet);

        Page[] potentialPages = new Page[] { new IntroductionPage(this),
                new AutoCrashlogsPage(this), new TestModePage(this),
                new OfferNewsletterPage(this), new OfferBetaUpdatePage(this),
                new WalkthroughVideoPage(this) };
        // showAllPages bypasses each page's own shouldBeShown check.
        for (Page page : potentialPages) {
            if (showAllPages || page.shouldBeShown(featureSet)) {
                fPages.add(page);
            }
        }

        // Added without any check, so the create-document page is always the last page and the one
        // on which OK closes the dialog.
        fPages.add(fCreateDocumentPage);

        fShellMover = new ShellMover();

        // Other platforms get a borderless shell, which is why dragging is handled by ShellMover.
        if (ObriVik.runsOnMacOSX()) {
            setShellStyle(SWT.APPLICATION_MODAL);
        } else {
            setShellStyle(SWT.NO_TRIM | SWT.APPLICATION_MODAL);
        }
    }

    /** sets the mode in which the dialog is opened. */
    public final void setStartMode(StartMode mode) {
        fCreateDocumentPage.setStartMode(mode);
    }

    /** initialize the document type */
    public final void setStartType(DocumentType documentType) {
        fCreateDocumentPage.setDocumentType(documentType);
    }

    /** the position at which the shell is positioned instead of the centered default position, screen local space. */
    public final void setInitialPosition(Point initialPosition) {
        // Only the first non-null position is kept; later calls are ignored.
        if (fInitialPosition == null) {
            fInitialPosition = initialPosition;
        }
    }

    /**
     * Does nothing before the button bar exists or after disposal. setButtonLayoutData recomputes
     * the width hint for the new text, and the parent layout makes the bar reflow.
     */
    final void setDefaultButtonLabel(String title) {
        if (fOkButton == null || fOkButton.isDisposed()) {
            return;
        }

        fOkButton.setText(title);
        setButtonLayoutData(fOkButton);
        fOkButton.getParent().layout(true);
    }

    public void setExpireInfo(String expireInfo) {
        fCreateDocumentPage.setExpireInfo(expireInfo);
    }

    public void setExpireInfoColor(Color color) {
        fCreateDocumentPage.setExpireInfoColor(color);
    }

    public I18n getI18n() {
        return fI18n;
    }

    /** the UI scale suggested for the system font size; the background image is scaled by it. */
    public float getScale() {
        return fScale;
    }

    protected Layout getLayout() {
        return new FillLayout();
    }

    /**
     * Sizes the shell to the splash image, scaled by the suggested UI scale, and places it at the
     * initial location. The image lives as long as the shell.
     */
    protected void configureShell(Shell shell) {
        shell.setText("ObriVik");
        Image usedSplash = ImageDescriptor.createFromFile(ObriVik.class, "images/splash-bg.png")
                .createImage();
        Rectangle bounds = usedSplash.getBounds();

        fScale = WidgetFactory.getSuggestedUiScale();
        if (fScale > 1f) {
            Logger.getLogger(getClass()).info(
                    "Scaling start panel size due to increased system font size (" + WidgetFactory.getSystemFontHeight()
                    + ", scale: " + fScale + ")");
            int oldWidth = bounds.width;
            int oldHeight = bounds.height;
            // Math.ceil rounds up, so a 401 x 300 image at scale 1.25 becomes 502 x 375.
            bounds.width = (int) Math.ceil(bounds.width * fScale);
            bounds.height = (int) Math.ceil(bounds.height * fScale);
            bounds.x -= (bounds.width - oldWidth) / 2;
            bounds.y -= (bounds.height - oldHeight) / 2;
            ImageData imageData = usedSplash.getImageData().scaledTo(bounds.width, bounds.height);

            Image scaledSplash = new Image(usedSplash.getDevice(), imageData);
            // The unscaled image is freed as soon as its scaled copy exists; usedSplashFinal then
            // refers to whichever image the shell shows, so the dispose listener frees exactly
            // that one.
            usedSplash.dispose();
            usedSplash = scaledSplash;
        }

        final Image usedSplashFinal = usedSplash;

        shell.setBackgroundImage(usedSplash);
        // INHERIT_DEFAULT lets child composites draw the background image behind them instead of
        // their own background.
        shell.setBackgroundMode(SWT.INHERIT_DEFAULT);

        Point bgSize = new Point(bounds.width, bounds.height);
        // The shell is exactly the size of the (possibly scaled) image, so the page layout depends
        // on that size.
        shell.setSize(bgSize);

        Point location = getInitialLocation(bgSize);

        shell.setLocation(location);

        shell.addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                usedSplashFinal.dispose();
            }
        });

        ObriVik.addAppShellIcons(shell);

        // Called last, so the FillLayout from getLayout and the base dialog settings are applied
        // on top of the size and location set above.
        super.configureShell(shell);
    }

    /**
     * Without a stored position, centers the shell on the display bounds: a 1920 x 1080 display
     * and a 500 x 375 shell give (710, 352), using integer division.
     */
    protected Point getInitialLocation(Point initialSize) {
        if (fInitialPosition != null) {
            return fInitialPosition;
        }

        Rectangle displayBounds = Display.getCurrent().getBounds();
        return new Point(displayBounds.x + (displayBounds.width - initialSize.x) / 2,
                displayBounds.y + (displayBounds.height - initialSize.y) / 2);
    }

    /**
     * Applies the enabled state remembered before the widgets existed, then lays out the whole
     * shell.
     */
    public void create() {
        super.create();
        setControlsEnabled(fControlsEnabled);
        layout();
    }

    /**
     * Builds the update-link row above the page stack; viewWidth comes from the shell size set in
     * configureShell.
     */
    protected Control createDialogArea(Composite parent) {
        int viewWidth = getShell().getBounds().width;
        Composite dialogArea = new Composite(parent, SWT.NONE);
        dialogArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        GridLayout layout = new GridLayout();
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        layout.verticalSpacing = 0;
        dialogArea.setLayout(layout);

        Composite updateInfoParent = new Composite(dialogArea, SWT.NONE);
        GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
        gridData.heightHint = kUpdateInfoHeight;
        updateInfoParent.setLayoutData(gridData);
        // Makes the empty area of this row a drag handle for the shell.
        addMouseListener(updateInfoParent);
        GridLayout updateInfoLayout = new GridLayout();
        updateInfoLayout.marginWidth = 0;
        updateInfoLayout.marginHeight = 0;
        updateInfoLayout.marginLeft = kMarginLeft;
        updateInfoLayout.marginRight = kMarginRight;
        updateInfoParent.setLayout(updateInfoLayout);

        fUpdateInfoLink = new Link(updateInfoParent, SWT.WRAP);
        GridData linkGridData = new GridData(GridData.END, GridData.END, true, true);
        fUpdateInfoLink.setLayoutData(linkGridData);
        fUpdateInfoLink.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_RED));

        fUpdateInfoLink.setFont(WidgetFactory.getSystemSmallFont());
        fUpdateInfoLink.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                if (e.text != null && (e.text.startsWith("http://") || e.text.startsWith("https://"))) {
                    ObriVik.openLinkInExternalBrowser(e.text);
                }
            }
        });
        addMouseListener(fUpdateInfoLink);

        // The listener is registered before the first adopt, so a change arriving between the two
        // is not lost.
        setupNewestUpdateListeners();
        adoptNewestUpdateInfo();

        fPagesStack = new Composite(dialogArea, SWT.NONE);
        fPagesStack.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        fPagesStackLayout = new StackLayout();
        fPagesStackLayout.marginWidth = 0;
        fPagesStackLayout.marginHeight = 0;

        fPagesStack.setLayout(fPagesStackLayout);

        // An empty fEnabledPages means this is the first build; otherwise the area is being
        // recreated and the lists are refilled from scratch.
        boolean isFirstFill = fEnabledPages.size() == 0;
        fEnabledPages.clear();
        fPagesContents.clear();

        // A page whose createContents throws is logged and skipped, and it is left out of both
        // lists so they stay aligned.
        for (Page page : fPages) {
            try {
                Composite created = page.createContents(fPagesStack, viewWidth);
                fPagesContents.add(created);
                fEnabledPages.add(page);
            } catch (Exception e) {
                Logger.getLogger(StartDialog.class).error("Unable to create UI for page " + page + ".", e);
            }
        }

        if (fEnabledPages.size() > 0) {
            if (isFirstFill) {
                // first fill starts on the first page
                setCurrentPage(0);
            } else {
                // a refill starts on the last page
                setCurrentPage(fEnabledPages.size() - 1);
            }
        }

        return dialogArea;
    }

    /**
     * The base method creates the licensee group and the buttons through
     * createButtonsForButtonBar. Its column count covers only buttons made by createButton, so it
     * is set to 3 to give the licensee group its own column beside OK and Cancel.
     */
    protected Control createButtonBar(Composite parent) {
        Composite buttonBar = (Composite) super.createButtonBar(parent);
        GridLayout gridLayout = (GridLayout) buttonBar.getLayout();
        gridLayout.marginWidth = 0;
        gridLayout.marginLeft = kMarginLeft;
        gridLayout.marginRight = kMarginRight;
        gridLayout.marginBottom = 15;
        gridLayout.numColumns = 3;
        gridLayout.makeColumnsEqualWidth = false;
        buttonBar.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        addMouseListener(buttonBar);
        // The dialog area, and so the current page, exists before the button bar. The page's label
        // request ran while fOkButton was still null and had no effect, so it is repeated here.
        if (fCurrentPage != null) {
            fCurrentPage.adoptDefaultButtonLabel();
        }
        return buttonBar;
    }

    protected void createButtonsForButtonBar(Composite parent) {
        // Created before the buttons, so it takes the leftmost column.
        createLicenseeGroup(parent);
        adoptLicensee(ObriVik.getLicenseInfo());
        super.createButtonsForButtonBar(parent);
    }

    protected Button createButton(Composite parent, int id, String label, boolean defaultButton) {
        Button button = super.createButton(parent, id, label, defaultButton);

        // The OK button is kept for relabeling and enabling; only the Cancel label is replaced
        // with a localized one.
        if (id == IDialogConstants.OK_ID) {
            fOkButton = button;
        } else if (id == IDialogConstants.CANCEL_ID) {
            button.setText(fI18n.format(Messages.GENERAL_CANCEL));
        }
        return button;
    }

    protected void cancelPressed() {
        super.cancelPressed();
    }

    /** @return TRUE if a next options page could be activated. FALSE if not, the dialog can be closed. */
    final boolean activateNextPage() {
        // If no page is current, indexOf gives -1 and page 0 is activated. With 3 pages, index 1
        // moves to 2 and returns true; index 2 returns false.
        int index = fEnabledPages.indexOf(fCurrentPage);
        if (index < fEnabledPages.size() - 1) {
            setCurrentPage(index + 1);
            return true;
        } else {
            return false;
        }
    }

    protected void okPressed() {
        // OK acts as Next until the last enabled page; only there does the dialog close normally.
        if (!activateNextPage()) {
            super.okPressed();
        }
    }

    public boolean close() {
        // ObriVik is told the return code after every close, whether it comes from OK, Cancel,
        // cancel() or close(int).
        boolean result = super.close();

        ObriVik.startDialogClosed(getReturnCode());
        return result;
    }

    /**
     * The old page is deactivated before the new one is activated. The new composite becomes the
     * StackLayout's top control, the OK label is adapted, and the relayout makes the stack show
     * the new top.
     */
    private void setCurrentPage(int newPageIndex) {
        if (fCurrentPage != null) {
            fCurrentPage.deactivated();
        }
        fCurrentPage = fEnabledPages.get(newPageIndex);

        fCurrentPage.activated();
        fPagesStackLayout.topControl = fPagesContents.get(newPageIndex);
        fCurrentPage.adoptDefaultButtonLabel();

        layout();
    }

    private void createLicenseeGroup(Composite parent) {
        fLicenseeGroup = new Composite(parent, SWT.NONE);
        GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
        // -1 equals SWT.DEFAULT, so the height follows the group's content.
        gridData.heightHint = -1;
        fLicenseeGroup.setLayoutData(gridData);
        addMouseListener(fLicenseeGroup);
    }

    /**
     * Replaces all children of the licensee group with one of three states: validating (activating
     * with a progress bar when user-initiated, otherwise grey text); licensed (the name as a link
     * that reopens the unlock dialog); or an Unlock button. Does nothing before creation or after
     * disposal.
     */
    private void adoptLicensee(LicenseInfo licenseInfo) {
        if (fLicenseeGroup == null || fLicenseeGroup.isDisposed()) {
            return;
        }

        for (Control child : fLicenseeGroup.getChildren()) {
            child.dispose();
        }

        GridLayout layout = new GridLayout();
        layout.marginWidth = 0;
        layout.marginLeft = 0;
        layout.marginHeight = 0;
        layout.horizontalSpacing = 4;
        layout.verticalSpacing = 0;

        SelectionAdapter unlockSelectionAdapter = new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                try {
                    // The finally block resets the flag even if the unlock dialog throws, so later
                    // validations show the plain validating text.
                    fInitiatingValidation = true;
                    ObriVik.showUnlockDialog(fLicenseeGroup.getShell());
                } finally {
                    fInitiatingValidation = false;
                }
            }
        };

        // validationStarted passes null, but fValidatingLicense is already true, so the branch
        // never reads the null licenseInfo.
        if (fValidatingLicense || (licenseInfo != null && licenseInfo.name != null && licenseInfo.name.length() > 0)) {
            layout.numColumns = 2;
            layout.makeColumnsEqualWidth = false;

            Label summary = new Label(fLicenseeGroup, SWT.NONE);
            summary.setFont(WidgetFactory.getSystemSmallFont());
            summary.setLayoutData(new GridData(GridData.END, GridData.CENTER, false, true));

            Color infoColor = summary.getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY);
            if (fValidatingLicense) {
                if (fInitiatingValidation) {
                    summary.setText(fI18n.format(Messages.START_DIALOG_ACTIVATING));

                    ProgressBar progressBar = new ProgressBar(fLicenseeGroup, SWT.INDETERMINATE
                            | SWT.SMOOTH);
                    progressBar.setFont(WidgetFactory.getSystemSmallFont());
                    progressBar.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true));
                } else {
                    summary.setText(fI18n.format(Messages.START_DIALOG_VALIDATING_LICENSE));
                    summary.setForeground(infoColor);
                }
            } else {
                summary.setText(fI18n.format(Messages.START_DIALOG_LICENSED_TO));
                summary.setForeground(infoColor);

                Link license = new Link(fLicenseeGroup, SWT.NONE);
                license.setFont(WidgetFactory.getSystemSmallFont());
                license.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, true));
                // With a missing product version the text falls back to 1.0; for example, a name
                // of Team gives "<a>Team</a> v1.0".
                license.setText("<a>" + licenseInfo.name + "</a> v"
                        + (licenseInfo.productVersion != null ? licenseInfo.productVersion : "1.0"));

                license.setForeground(infoColor);
                license.addSelectionListener(unlockSelectionAdapter);
            }
        } else {
            Button unlock = new Button(fLicenseeGroup, SWT.PUSH);
            unlock.setText(fI18n.format(Messages.START_DIALOG_UNLOCK));
            unlock.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, true));
            unlock.addSelectionListener(unlockSelectionAdapter);
        }

        // The layout is installed after the children are built; two columns are used only in the
        // labeled states, and the unlock button uses one.
        fLicenseeGroup.setLayout(layout);
        layout();
    }

    /**
     * Only the "newest paid update" key is handled. The update is posted with asyncExec so the
     * link is changed on the UI thread. The listener is removed when the link is disposed, so the
     * static registry stops calling into this dialog.
     */
    private void setupNewestUpdateListeners() {
        OneTimeInfos.Listener listener = new OneTimeInfos.Listener() {
            public void settingChanged(String key) {
                if (!"newest paid update".equals(key)) {
                    return;
                }

                Display.getDefault().asyncExec(new Runnable() {
                    public void run() {
                        adoptNewestUpdateInfo();
                    }
                });
            }
        };
        OneTimeInfos.addListener(listener);
        fUpdateInfoLink.addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                OneTimeInfos.removeListener(listener);
            }
        });
    }

    /**
     * Shows the link only when a newest paid update is known and differs from the running version;
     * for example, a newest update equal to the running version yields empty text and hides the
     * link. Text and visibility change only when the text actually differs.
     */
    private void adoptNewestUpdateInfo() {
        if (fUpdateInfoLink == null || fUpdateInfoLink.isDisposed()) {
            return;
        }

        String current = fUpdateInfoLink.getText();

        String newestPaidUpdate = OneTimeInfos.getNewestPaidUpdate();
        String newInfo;
        if (newestPaidUpdate != null
                && newestPaidUpdate.length() > 0
                && !ObriVik.sAppVersionString.equals(newestPaidUpdate)) {
            newInfo = Messages.START_DIALOG_UPGRADE_AVAILABLE_LINK.replace("%Update%",
                    newestPaidUpdate);
        } else {
            newInfo = "";
        }

        if (!current.equals(newInfo)) {
            fUpdateInfoLink.setText(newInfo);
            WidgetFactory.setControlVisible(fUpdateInfoLink, newInfo.length() > 0, true);
        }
    }

    /**
     * Clears the validating flag before rebuilding, so the licensed or unlock state is shown.
     */
    public void validationFinished(LicenseInfo newLicenseInfo, String errorMessage) {
        fValidatingLicense = false;
        adoptLicensee(newLicenseInfo);
    }

    public void licenseInfoChanged(LicenseInfo newLicenseInfo) {
        adoptLicensee(newLicenseInfo);
    }

    /**
     * Sets the flag before rebuilding so adoptLicensee shows a progress state even though it gets
     * no license info.
     */
    public void validationStarted() {
        fValidatingLicense = true;
        adoptLicensee(null);
    }

    /**
     * @return the start mode chosen on the create document page.
     */
    public StartMode getStartMode() {
        return fCreateDocumentPage.getStartMode();
    }

    /**
     * @return the document type chosen on the create document page.
     */
    public DocumentType getStartType() {
        return fCreateDocumentPage.getDocumentType();
    }

    /**
     * @return how the document should be started.
     */
    public StartWith getStartWith() {
        return fCreateDocumentPage.getStartWith();
    }

    /**
     * @return The import level chosen on the create document page.
     */
    public ImportLevel getImportLevel() {
        return fCreateDocumentPage.getImportLevel();
    }

    /**
     * @return The path of the document to open
     */
    public String getOpenRecentPath() {
        return fCreateDocumentPage.getOpenRecentPath();
    }

    public void cancel() {
        // Goes through close(int), so ObriVik receives CANCEL_ID.
        close(IDialogConstants.CANCEL_ID);
    }

    /** en- or disables the create document page and the OK button for user interaction. */
    public void setControlsEnabled(boolean enabled) {
        fCreateDocumentPage.setControlsEnabled(enabled);
        if (fOkButton != null && !fOkButton.isDisposed()) {
            fOkButton.setEnabled(enabled);
        }
        // Stored even when the OK button does not exist yet, so create() can apply it later.
        fControlsEnabled = enabled;
    }

    /** hooks the mouse listeners to the control to allow dragging the shell. */
    void addMouseListener(Control control) {
        control.addMouseListener(fShellMover);
        control.addMouseMoveListener(fShellMover);
        control.addMouseTrackListener(fShellMover);
    }

    /** closes the dialog with the given return code. */
    void close(int returnCode) {
        // The code is set before close() because close() passes getReturnCode() to ObriVik.
        setReturnCode(returnCode);
        close();
    }

    void layout() {
        // The shell is null before create(), so earlier calls do nothing.
        if (getShell() != null) {
            getShell().layout(true, true);
        }
    }

    /**
     * Drags the shell by the cursor's movement in screen coordinates rather than by event
     * coordinates, which are relative to a control that moves with the shell. Each move also
     * stores the new position in fInitialPosition.
     */
    private class ShellMover implements MouseListener, MouseMoveListener, MouseTrackListener {
        private boolean fMouseDown = false;
        private boolean fIgnoreMouseMove = false;
        private Point fLastMousePos;

        public void mouseUp(MouseEvent e) {
            fMouseDown = false;
        }

        public void mouseDown(MouseEvent e) {
            fMouseDown = true;
            fLastMousePos = Display.getCurrent().getCursorLocation();
        }

        public void mouseDoubleClick(MouseEvent e) {
        }

        public void mouseMove(MouseEvent e) {
            if (fIgnoreMouseMove) {
                return;
            }

            if (fMouseDown) {
                Shell shell = getShell();
                if (shell.isDisposed()) {
                    return;
                }

                Point pos = Display.getCurrent().getCursorLocation();
                Point pos2 = shell.getLocation();
                // The shell moves by the cursor delta: a cursor moving from (100,100) to (110,95)
                // moves a shell at (300,200) to (310,195).
                fInitialPosition = new Point(pos2.x + (pos.x - fLastMousePos.x), pos2.y
                        + (pos.y - fLastMousePos.y));

                try {
                    // setLocation can produce mouse-move events while it runs; the flag makes
                    // mouseMove ignore them so the shell is not moved twice.
                    fIgnoreMouseMove = true;
                    shell.setLocation(fInitialPosition);
                } finally {
                    fIgnoreMouseMove = false;
                }

                fLastMousePos = pos;
            }
        }

        public void mouseEnter(MouseEvent e) {
        }

        public void mouseExit(MouseEvent e) {
        }

        public void mouseHover(MouseEvent e) {
        }
    }
}
