package com.obrivik.ui.swt.changes;

import com.obrivik.i18n.I18n;
import com.obrivik.text.changes.TextChange;
import com.obrivik.ui.swt.text.TextEditor;
import com.obrivik.ui.swt.util.IconAction;
import com.obrivik.ui.swt.util.ToolTipUtils;
import com.obrivik.ui.swt.util.WidgetFactory;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.swt.SWT;
import com.obrivik.ui.swt.custom.StyledText;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

/**
 * An instance of this class creates change windows used to display formatted
 * change information.
 */
public class ChangeHoverWindow {
    /** The localization helper. */
    private final I18n fI18n;

    /** The editor. */
    private final TextEditor fEditor;

    /** The change manager. */
    private final ChangeManager fChangeManager;

    /** The editor location mapper. */
    private final LocationMapper fLocationMapper;

    /** Action to select the previous change in the editor. */
    private final Action fPreviousChangeAction;

    /** Action to select the next change in the editor. */
    private final Action fNextChangeAction;

    /** Action to accept the currently open change. */
    private final Action fAcceptChangeAction;

    /** Action to reject the currently open change. */
    private final Action fRejectChangeAction;

    /**
     * Action to accept the currently open change and then select the next change
     * in the editor.
     */
    private final Action fAcceptChangeAndNextAction;

    /**
     * Action to reject the currently open change and then select the next
     * change in the editor.
     */
    private final Action fRejectChangeAndNextAction;

    /** The actual window shell. */
    private Shell fShell;

    /** The label displaying the author of the change. */
    private Label fChangeAuthorLabel;

    /** The label displaying the revision of the change. */
    private Label fChangeRevisionLabel;

    /** The label displaying the date of the change. */
    private Label fChangeDateLabel;

    /** The label displaying the change contents. */
    private StyledText fChangeContentsText;

    /** The text change currently being displayed. */
    private TextChange fTextChange;

    /**
     * Start offset of the last change shown in the open window. It is used to
     * find the next change once the displayed change has been cleared.
     */
    private int fLastChangeStartOffset;

    /**
     * End offset of the last change shown in the open window. It is used to
     * find the previous change once the displayed change has been cleared.
     *
     * @see ChangeHoverWindow#fLastChangeStartOffset
     */
    private int fLastChangeEndOffset;

    /**
     * Methods that allow for mapping editor locations to display locations.
     */
    public interface LocationMapper {

        /**
         * Return the display bounds of the given text change.
         *
         * @param change The change to map.
         * @return Bounds of the change in display coordinates.
         */
        Rectangle getTextChangeBounds(TextChange change);
    }

    /**
     * Create a new change hover window.
     *
     * @param i18n           The localization helper.
     * @param editor         The text editor showing the changes.
     * @param changeManager  The associated change manager instance.
     * @param locationMapper Location mapper to use.
     */
    public ChangeHoverWindow(I18n i18n, TextEditor editor, ChangeManager changeManager,
            LocationMapper locationMapper) {
        fI18n = i18n;
        fEditor = editor;
        fChangeManager = changeManager;
        fLocationMapper = locationMapper;

        fAcceptChangeAction = new IconAction(fI18n.format(Messages.CHANGES_ACCEPT_CHANGE), "dialog confirm") {

            @Override
            public void run() {
                if (fTextChange != null) {
                    // Passes the action's current label, as set from getAcceptRejectLabels.
                    fChangeManager.acceptChange(fTextChange, getText());
                }

                // The last offsets are kept, so next/previous can continue from the cleared
                // change. The message is set after this call because setTextChange(null) blanks
                // the contents.
                setTextChange(null);

                if (fChangeContentsText != null && !fChangeContentsText.isDisposed()) {
                    fChangeContentsText.setText(fI18n.format(Messages.CHANGES_CHANGE_ACCEPTED));
                }
            }
        };
        fAcceptChangeAction.setAccelerator(fChangeManager.getAcceptChangeAction().getAccelerator());

        fRejectChangeAction = new IconAction(fI18n.format(Messages.CHANGES_REJECT_CHANGE), "edit delete") {

            @Override
            public void run() {
                if (fTextChange != null) {
                    fChangeManager.rejectChange(fTextChange, getText());
                }

                // Same ordering as accept: keep offsets, then overwrite the blanked contents with
                // the message.
                setTextChange(null);

                if (fChangeContentsText != null && !fChangeContentsText.isDisposed()) {
                    fChangeContentsText.setText(fI18n.format(Messages.CHANGES_CHANGE_REJECTED));
                }
            }
        };
        fRejectChangeAction.setAccelerator(fChangeManager.getRejectChangeAction().getAccelerator());

        fPreviousChangeAction = new IconAction(fI18n.format(Messages.CHANGES_PREVIOUS_CHANGE), "go previous") {

            @Override
            public void run() {
                int offset;

                // Fallback order: the shown change, then the last shown change (-1 means none
                // since the last reset), then the editor selection. Previous searches from the end
                // offset.
                if (fTextChange != null) {
                    offset = fTextChange.getEnd();
                } else if (fLastChangeEndOffset >= 0) {
                    offset = fLastChangeEndOffset;
                } else {
                    offset = fEditor.getSelection().getEnd();
                }

                TextChange textChange = fChangeManager.selectPreviousChange(offset);

                if (textChange != null) {
                    open(textChange);
                }

                // fShell's parent is the editor's shell. Activating it does not close the hover,
                // because the Activate filter ignores it.
                if (fShell != null) {
                    fShell.getParent().setFocus();
                }
            }
        };
        fPreviousChangeAction.setAccelerator(fChangeManager.getPreviousChangeAction().getAccelerator());

        fNextChangeAction = new IconAction(fI18n.format(Messages.CHANGES_NEXT_CHANGE), "go next") {

            @Override
            public void run() {
                int offset;

                // Like previous, but searches from the start offset.
                if (fTextChange != null) {
                    offset = fTextChange.getStart();
                } else if (fLastChangeStartOffset >= 0) {
                    offset = fLastChangeStartOffset;
                } else {
                    offset = fEditor.getSelection().getStart();
                }

                TextChange textChange = fChangeManager.selectNextChange(offset);

                if (textChange != null) {
                    open(textChange);
                }

                if (fShell != null) {
                    fShell.getParent().setFocus();
                }
            }
        };
        fNextChangeAction.setAccelerator(fChangeManager.getNextChangeAction().getAccelerator());

        fAcceptChangeAndNextAction = new IconAction(fI18n.format(Messages.CHANGES_ACCEPT_CHANGE_AND_NEXT), "confirm and next") {

            @Override
            public void run() {
                // Order matters: accept clears fTextChange, so next searches from
                // fLastChangeStartOffset of the change just accepted.
                fAcceptChangeAction.run();
                fNextChangeAction.run();
            }
        };
        // These accelerators are fixed here, unlike the others, which are copied from the change
        // manager.
        fAcceptChangeAndNextAction.setAccelerator(SWT.MOD1 | SWT.MOD2 | SWT.MOD3 | 'a');

        fRejectChangeAndNextAction = new IconAction(fI18n.format(Messages.CHANGES_REJECT_CHANGE_AND_NEXT), "delete and next") {

            @Override
            public void run() {
                fRejectChangeAction.run();
                fNextChangeAction.run();
            }
        };
        fRejectChangeAndNextAction.setAccelerator(SWT.MOD1 | SWT.MOD2 | SWT.MOD3 | 'r');

        ToolTipUtils.appendShortcutsToToolTips(fAcceptChangeAction, fRejectChangeAction, fPreviousChangeAction,
                fNextChangeAction, fAcceptChangeAndNextAction, fRejectChangeAndNextAction);

        // The -1 sentinels mean no change has been shown yet; actions start disabled with labels
        // for no change.
        resetLastChangeRange();
        updateActions();
    }

    /**
     * Open the change hover window, or reuse it if it is already open.
     *
     * @param change The change to display.
     */
    public void open(TextChange change) {
        // Clearing first makes the setTextChange(change) call below differ from the current
        // change, so contents and location are always applied to the new shell. The shell must
        // exist before that call, since positioning is skipped while fShell is null.
        if ((fShell == null) || fShell.isDisposed()) {
            setTextChange(null);

            // Shell is not defined or is already disposed

            fShell = openShell(fEditor.getControl().getShell());

            addDisplayFilters(fShell.getDisplay(), fShell);

            setTextChange(change);

            // This clears fShell and the change but not the last offsets. A hover closed by the
            // filters still lets next/previous resume, while close() also resets them.
            fShell.addDisposeListener(new DisposeListener() {

                @Override
                public void widgetDisposed(DisposeEvent e) {
                    fShell = null;
                    setTextChange(null);
                }
            });

            // The shell is shown only after setTextChange has positioned it.
            fShell.setVisible(true);
        } else {
            // Shell already exists so reuse it

            setTextChange(change);
        }
    }

    /**
     * Returns the bounds of the hover window or null if it's not open.
     *
     * @return Bounds of the hover window, or null if it's not open.
     */
    public Rectangle getBounds() {
        if ((fShell != null) && !fShell.isDisposed()) {
            return fShell.getBounds();
        }

        return null;
    }

    /**
     * Returns whether the mouse cursor is currently over the shell.
     *
     * @return True if the mouse is currently over the shell.
     */
    public boolean isShellUnderMouse() {
        if ((fShell != null) && !fShell.isDisposed()) {
            Control cursor = fShell.getDisplay().getCursorControl();

            return (cursor != null) && (cursor.getShell() == fShell);
        }

        // No cursor since no shell

        return false;
    }

    /**
     * Get the currently displayed change.
     *
     * @return The displayed change or null if none is displayed.
     */
    public TextChange getChange() {
        return fTextChange;
    }

    /**
     * Reset the last recent change's offset range.
     */
    private void resetLastChangeRange() {
        fLastChangeStartOffset = -1;
        fLastChangeEndOffset = -1;
    }

    /**
     * Close the change hover window.
     */
    public void close() {
        // fShell is cleared by the dispose listener set in open, not here.
        if (fShell != null) {
            fShell.dispose();
        }

        resetLastChangeRange();
    }

    /**
     * Set text change to be displayed in this hover window.
     *
     * @param change the text change to be shown
     */
    public void setTextChange(TextChange change) {
        // This is a no-op for an equal change or for null twice, so the window is not moved again
        // for the same change.
        if (((fTextChange != null) && fTextChange.equals(change)) || ((fTextChange == null) && (change == null))) {
            // There's really no change

            return;
        }

        fTextChange = change;

        // Update the contents

        updateContents();

        // Update the actions

        updateActions();

        // Move the window

        if ((fTextChange != null) && (fShell != null) && !fShell.isDisposed()) {
            setShellLocation(fShell, fLocationMapper.getTextChangeBounds(fTextChange));

            // The offsets are recorded only while a shell is showing the change.
            fLastChangeStartOffset = fTextChange.getStart();
            fLastChangeEndOffset = fTextChange.getEnd();
        }
    }

    /**
     * Update actions.
     */
    private void updateActions() {
        // Enable/disable active/recent change actions

        fAcceptChangeAction.setEnabled(fTextChange != null);
        fRejectChangeAction.setEnabled(fTextChange != null);
        fAcceptChangeAndNextAction.setEnabled(fTextChange != null);
        fRejectChangeAndNextAction.setEnabled(fTextChange != null);

        // Filled by the change manager: index 0 is the accept label, index 1 the reject label. It
        // is called even when there is no change.
        String[] labels = new String[2];

        // Update accept and reject labels for the current change

        fChangeManager.getAcceptRejectLabels(fTextChange, labels);

        fAcceptChangeAction.setText(labels[0]);
        fRejectChangeAction.setText(labels[1]);

        ToolTipUtils.appendShortcutsToToolTips(fAcceptChangeAction, fRejectChangeAction);
    }

    /**
     * Update window contents.
     */
    private void updateContents() {
        // If there are no elements displayed, just quit

        if ((fChangeDateLabel == null) || fChangeDateLabel.isDisposed()) {
            return;
        }

        // Collect the change details

        String changeAuthor = "";
        String changeDate = "";
        String changeRevision = "";
        String changeContents = "";

        if (fTextChange != null) {
            changeAuthor = fChangeManager.getStringForChangeInfo(fTextChange.getTextChangeInfo(),
                    10, fI18n);
            changeDate = fChangeManager.getStringForChangeInfo(fTextChange.getTextChangeInfo(),
                    16, fI18n);
            changeRevision = fChangeManager.getStringForChangeInfo(fTextChange.getTextChangeInfo(),
                    1, fI18n);
            changeContents = ChangeManager.getStringForChangeContents(fEditor.getDocument(), fTextChange, false,
                    fChangeManager.getChangeContext());
        }

        // Set the elements

        fChangeAuthorLabel.setText(changeAuthor);
        fChangeDateLabel.setText(changeDate);
        fChangeRevisionLabel.setText(changeRevision);
        fChangeContentsText.setText(changeContents);

        // Relayout the updated controls

        if ((fShell != null) && !fShell.isDisposed()) {
            // Only the updated controls are laid out again.
            fShell.layout(new Control[]{fChangeAuthorLabel, fChangeDateLabel, fChangeRevisionLabel, fChangeContentsText});
        }
    }

    /**
     * Create the change window shell.
     *
     * @param parent The parent window.
     * @return Change window.
     */
    private Shell openShell(Shell parent) {
        // NO_FOCUS keeps keyboard focus in the editor; ON_TOP keeps the hover above it.
        Shell shell = new Shell(parent, SWT.NO_FOCUS | SWT.ON_TOP);

        shell.setLayout(new FillLayout());

        createContents(shell);

        return shell;
    }

    /**
     * Move the change window to the designated location.
     *
     * @param shell        The change window.
     * @param changeBounds The bounds to which to move the change window.
     */
    private void setShellLocation(Shell shell, Rectangle changeBounds) {
        Display display = shell.getDisplay();

        // Limit the change bounds with respect to the editor view

        Control control = fEditor.getControl();

        if ((control != null) && !control.isDisposed()) {
            Point editorSize = control.getSize();
            Point editorPos = control.toDisplay(0, 0);

            // Clips the change to the editor's visible area in display coordinates. This modifies
            // the mapper's rectangle in place.
            changeBounds.intersect(new Rectangle(editorPos.x, editorPos.y, editorSize.x, editorSize.y));
        }

        // Packing first makes getSize return the preferred size for the current contents.
        shell.pack();

        Point size = shell.getSize();
        Rectangle screenArea = display.getBounds();

        // Move to the middle of the change above or below it

        int changeMiddle = changeBounds.x + ((changeBounds.width - size.x) / 2);
        int preferredGap = WidgetFactory.getScaledSize(0);
        int changeVertical;

        // The shell flips above the change when its bottom would come within 20 pixels of the
        // screen bottom.
        if ((changeBounds.y + changeBounds.height + size.y) > ((screenArea.y + screenArea.height) - 20)) {
            // It exceeds the screen size, so go upwards

            changeVertical = (changeBounds.y - size.y) - preferredGap;
        } else {
            // It doesn't exceed the screen size, so go downwards

            changeVertical = (changeBounds.y + changeBounds.height) + preferredGap;
        }

        // Keep the window horizontally within the screen, with a margin of 20

        int changeHorizontal = changeMiddle;

        if (changeHorizontal < 20) {
            changeHorizontal = 20;
        }

        // Applied after the left limit, so when the shell is too wide for both, the right edge
        // wins.
        if ((changeHorizontal + size.x) > ((screenArea.x + screenArea.width) - 20)) {
            changeHorizontal = ((screenArea.x + screenArea.width) - 20) - size.x;
        }

        shell.setLocation(changeHorizontal, changeVertical);
    }

    /**
     * Create the necessary change contents in the passed window.
     *
     * @param parent The window to which elements are to be added.
     */
    private void createContents(Composite parent) {
        // Create the shell proper

        Composite shell = new Composite(parent, SWT.NONE);

        // Forces children to draw with this composite's background.
        shell.setBackgroundMode(SWT.INHERIT_FORCE);

        GridLayout shellLayout = new GridLayout(1, false);

        shellLayout.marginWidth = WidgetFactory.getScaledSize(8);
        shellLayout.marginHeight = WidgetFactory.getScaledSize(6);
        shellLayout.verticalSpacing = WidgetFactory.getScaledSize(7);

        shell.setLayout(shellLayout);

        // Create the change info labels

        Composite changeArea = new Composite(shell, SWT.NO_FOCUS);
        GridLayout changeLayout = new GridLayout(2, false);

        changeLayout.marginWidth = 0;
        changeLayout.marginHeight = 0;
        changeLayout.verticalSpacing = WidgetFactory.getScaledSize(7);

        changeArea.setLayout(changeLayout);
        changeArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

        fChangeAuthorLabel = new Label(changeArea, SWT.NO_FOCUS | SWT.NO_BACKGROUND);

        fChangeAuthorLabel.setFont(WidgetFactory.getSystemSmallBoldFont());
        fChangeAuthorLabel.setForeground(shell.getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY));
        fChangeAuthorLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.FILL, true, false));

        fChangeRevisionLabel = new Label(changeArea, SWT.NO_FOCUS | SWT.NO_BACKGROUND);

        fChangeRevisionLabel.setFont(WidgetFactory.getSystemSmallFont());
        fChangeRevisionLabel.setForeground(shell.getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY));
        fChangeRevisionLabel.setLayoutData(new GridData(SWT.END, SWT.FILL, true, false));

        // Create the change contents with revisions text

        fChangeContentsText = new StyledText(shell,
                SWT.NO_FOCUS | SWT.NO_BACKGROUND | SWT.WRAP | SWT.READ_ONLY | SWT.V_SCROLL) {

            /**
             * Cap the default height at 50 scaled pixels, so large changes
             * scroll instead of taking up the screen.
             */
            @Override
            public Point computeSize(int wHint, int hHint, boolean changed) {
                Point result = super.computeSize(wHint, hHint, changed);

                // An explicit height hint passes through uncapped.
                if (hHint == SWT.DEFAULT) {
                    result.y = Math.min(result.y, WidgetFactory.getScaledSize(50));
                }

                return result;
            }
        };

        fChangeContentsText.setFont(WidgetFactory.getSystemSmallFont());
        // Matches the surrounding background, since the text is created with NO_BACKGROUND.
        fChangeContentsText.setBackground(shell.getBackground());
        fChangeContentsText.setAutoHideScrollbars(true, true);
        fChangeContentsText.setEditable(false);
        fChangeContentsText.setSelectable(false);

        GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, false);

        // A fixed width hint gives the wrapping text a width to compute its height from.
        layoutData.widthHint = WidgetFactory.getScaledSize(230);

        fChangeContentsText.setLayoutData(layoutData);

        // Create the date label and the toolbars

        Composite labelArea = new Composite(shell, SWT.NO_FOCUS);
        GridLayout dateLayout = new GridLayout(3, false);

        dateLayout.marginWidth = 0;
        dateLayout.marginHeight = 0;
        dateLayout.horizontalSpacing = WidgetFactory.getScaledSize(7);

        labelArea.setLayout(dateLayout);
        labelArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

        final ToolBarManager navManager = new ToolBarManager(SWT.FLAT | SWT.RIGHT | SWT.NO_FOCUS);

        // Creation order sets the three grid columns: navigation toolbar, date label, action
        // toolbar.
        navManager.createControl(labelArea);

        fChangeDateLabel = new Label(labelArea, SWT.NO_FOCUS | SWT.NO_BACKGROUND);

        fChangeDateLabel.setFont(WidgetFactory.getSystemSmallFont());
        fChangeDateLabel.setForeground(shell.getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY));
        fChangeDateLabel.setLayoutData(new GridData(GridData.CENTER, GridData.CENTER, true, false));

        final ToolBarManager actionManager = new ToolBarManager(SWT.FLAT | SWT.RIGHT | SWT.NO_FOCUS);

        actionManager.createControl(labelArea);

        // The toolbar managers are not widgets, so they are disposed with this composite.
        shell.addDisposeListener(new DisposeListener() {

            @Override
            public void widgetDisposed(DisposeEvent e) {
                navManager.dispose();
                actionManager.dispose();
            }
        });

        // Create buttons

        navManager.add(fPreviousChangeAction);
        navManager.add(fNextChangeAction);

        navManager.update(true);

        actionManager.add(fAcceptChangeAction);
        actionManager.add(fRejectChangeAction);
        actionManager.add(fAcceptChangeAndNextAction);
        actionManager.add(fRejectChangeAndNextAction);

        actionManager.update(true);

        // Update contents

        updateContents();
    }

    /**
     * Add required display filters.
     *
     * @param display The display to attach filters to.
     * @param shell   The associated shell.
     */
    private void addDisplayFilters(Display display, Shell shell) {
        // The filter keeps this particular shell, not fShell, so a later reopen cannot be closed
        // by filters left from an earlier shell.
        final Shell filterShell = shell;
        final Display filterDisplay = display;

        final Listener filterListener = new Listener() {

            @Override
            public void handleEvent(Event event) {
                // Filters stay registered until the dispose listener runs, so events can still
                // arrive for a disposed shell.
                if (filterShell.isDisposed()) {
                    return;
                }

                switch (event.type) {
                case SWT.KeyDown:
                    // Ignore modifier key presses

                    switch (event.keyCode) {
                    // A modifier pressed alone must not close the hover, so shortcut combinations
                    // can be typed.
                    case SWT.ALT:
                    case SWT.CTRL:
                    case SWT.SHIFT:
                    case SWT.COMMAND:
                        return;
                    }

                    // Check key bindings

                    boolean keyOperation = true;

                    // Only modifier bits are kept, so the code matches the accelerator format. For
                    // example, 'r' pressed with SWT.MOD1 gives 'r' | SWT.MOD1, equal to an
                    // accelerator set as SWT.MOD1 | 'r'.
                    int stateMask = event.stateMask & SWT.MODIFIER_MASK;
                    int keyCode = event.keyCode | stateMask;

                    if (keyCode == fAcceptChangeAction.getAccelerator()) {
                        fAcceptChangeAction.run();
                        keyOperation = false;
                    } else if (keyCode == fRejectChangeAction.getAccelerator()) {
                        fRejectChangeAction.run();
                        keyOperation = false;
                    }

                    // Any other key closes the hover shell; handled shortcuts are consumed

                    if (keyOperation) {
                        // The key is not consumed here, so after the hover closes it still reaches
                        // the editor.
                        filterShell.dispose();

                        break;
                    }

                    // A handled shortcut is consumed so the editor does not also act on it.
                    event.doit = false;

                    break;
                case SWT.MouseDown:
                    // The cursor location is in display coordinates like the shell bounds, unlike
                    // the event's widget-relative x and y.
                    Point cursorLocation = filterDisplay.getCursorLocation();
                    Rectangle shellBounds = filterShell.getBounds();

                    if (!shellBounds.contains(cursorLocation)) {
                        filterShell.dispose();
                    }

                    break;
                case SWT.Activate:
                    // Activating any other shell except the hover or the editor's shell closes the
                    // hover.
                    if (event.widget instanceof Shell && event.widget != filterShell
                            && event.widget != filterShell.getParent()) {
                        filterShell.dispose();
                    }

                    break;
                }
            }
        };

        filterDisplay.addFilter(SWT.MouseDown, filterListener);
        filterDisplay.addFilter(SWT.Activate, filterListener);
        filterDisplay.addFilter(SWT.KeyDown, filterListener);

        // The filters are removed with the shell; without this they would pile up on every open.
        filterShell.addDisposeListener(new DisposeListener() {

            @Override
            public void widgetDisposed(DisposeEvent e) {
                filterDisplay.removeFilter(SWT.MouseDown, filterListener);
                filterDisplay.removeFilter(SWT.Activate, filterListener);
                filterDisplay.removeFilter(SWT.KeyDown, filterListener);
            }
        });
    }
}
