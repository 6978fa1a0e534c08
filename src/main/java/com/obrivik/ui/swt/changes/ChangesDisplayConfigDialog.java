package com.obrivik.ui.swt.changes;

import com.obrivik.i18n.I18n;
import com.obrivik.model.changes.AuthorInfo;
import com.obrivik.model.changes.AuthorManager;
import com.obrivik.model.changes.ChangeDisplaySettings;
import com.obrivik.model.changes.ChangeHighlightType;
import com.obrivik.model.changes.InlineColorMode;
import com.obrivik.model.changes.RevisionInfo;
import com.obrivik.textengine.Color;
import com.obrivik.ui.swt.ObriVik;
import com.obrivik.ui.swt.util.MenuCombo;
import com.obrivik.ui.swt.util.ResizableDialog;
import com.obrivik.ui.swt.util.WidgetFactory;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.ColorDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/**
 * Dialog to configure the highlighting of changes
 */
@Deprecated
public class ChangesDisplayConfigDialog extends ResizableDialog {
    
    private final AuthorManager fAuthorManager;
    
    private final ChangeDisplaySettings fSettings;

    /** Snapshot of values at dialog creation for restoring settings on cancel */
    private final EnumSet<ChangeHighlightType> fHighlights;
    private InlineColorMode fInlineColorMode;
    private boolean fUnderlineText;
    private RevisionInfo fCurrentRevision;
    private String fMarginCharacter;
    private HashSet<String> fDisabledAuthors;
    private boolean fRecordTimestamps;
    
    
    // Widgets
    private MenuCombo fInlineColorModeCombo;
    private Button fUnderlineTextCheckBox;
    private Text fMarginCharacterText;
    /** List of all highlight checkboxen */
    private final List<HighlightCheckBox> fHighlightCheckBoxen;

    /**
     * The constructor captures the current settings, the margin character of the given revision
     * and the disabled author IDs, so that cancelPressed can restore them.
     */
    public ChangesDisplayConfigDialog(I18n i18n, Shell parentShell,
            AuthorManager authorManager, RevisionInfo currentRevision,
            ChangeDisplaySettings settings) {
        super(i18n, parentShell);
        fAuthorManager = authorManager;
        fSettings = settings;
        fHighlights = settings.getEnabledHighlights();
        fInlineColorMode = settings.getInlineColorMode();
        fUnderlineText = settings.getUnderlineText();
        fCurrentRevision = currentRevision;
        // The margin character belongs to the revision, not to the settings, and it is restored
        // through the revision.
        fMarginCharacter = currentRevision.getMarginCharacter();
        fDisabledAuthors = settings.getDisabledAuthors();
        fRecordTimestamps = settings.getRecordTimestamps();
        
        fHighlightCheckBoxen = new ArrayList<HighlightCheckBox>();
    }
    
    @Override
    public void configureShell(Shell shell) {
       super.configureShell(shell);
       // add header icon
       ObriVik.addAppShellIcons(shell);
       shell.setText(Messages.CHANGES_CONFIGURE_CHANGE_DISPLAY_TITLE);
    }
    
    
    @Override
    public Composite createDialogArea(Composite parent) {
        Composite composite = WidgetFactory.newGrid(parent)
               .setGrabExtraSpace(true).create();
        
        // createDisplayGroup assigns the combo, underline and margin text fields.
        // updateEnabledHighlights dereferences them, so it must only run after this call.
        createDisplayGroup(composite);
        updateEnabledHighlights();
        createAuthorsGroup(composite);
        
        return composite;
    }
    
    /**
     * Every widget listener writes straight into fSettings or fCurrentRevision as the user edits,
     * so there is nothing to apply on OK. Cancel has to put back the values captured in the
     * constructor instead. The restores run before super.cancelPressed() so they happen before the
     * dialog closes.
     */
    @Override
    protected void cancelPressed() {
        // Restore enabled highlights
        fSettings.setHighlights(fHighlights);
        // Restore other settings
        fSettings.setInlineColorMode(fInlineColorMode);
        fSettings.setUnderlineText(fUnderlineText);
        fCurrentRevision.setMarginCharacter(fMarginCharacter, false);
        fSettings.setDisabledAuthors(fDisabledAuthors);
        fSettings.setRecordTimestamps(fRecordTimestamps);
        
        super.cancelPressed();
    }

    /**
     * @param composite The composite to draw into
     */
    private Composite createAuthorsGroup(Composite composite) {
        Composite group = WidgetFactory.newGrid(composite).setGrabExtraSpace(true).create();
        
        Label label = new Label(group, SWT.NONE);
        label.setText(Messages.CHANGES_SHOW_CHANGES_FROM_AUTHORS);
        
        // Table with checkmarks
        final CheckboxTableViewer table = CheckboxTableViewer.newCheckList(group, SWT.BORDER | SWT.V_SCROLL);
        
        final String[] columnNames = {
                Messages.CHANGES_AUTHOR
        };
        table.setColumnProperties(columnNames);

        table.getTable().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        
        table.setContentProvider(new ListContentProvider<AuthorInfo>());
        table.setLabelProvider(new ListLabelProvider(columnNames[0]));
        List<AuthorInfo> authors = fAuthorManager.getAuthors();
        table.setInput(authors);
        // Set initial enabled states
        for (AuthorInfo author : authors) {
            // An author starts out checked unless its ID is in the disabled set. A check mark
            // therefore means the author's changes are shown.
            table.setChecked(author, !fDisabledAuthors.contains(author.getID()));
        }
        // Add listener for author status changes
        table.addCheckStateListener(new ICheckStateListener() {
            
            public void checkStateChanged(CheckStateChangedEvent event) {
                Object raw_element = event.getElement();
                // Events for anything other than an AuthorInfo are ignored.
                if (!(raw_element instanceof AuthorInfo)) {
                    return;
                }
                AuthorInfo element = (AuthorInfo)event.getElement();
                // Unchecking an author disables it and checking enables it, keyed by the author's
                // ID.
                fSettings.setAuthorDisabled(element.getID(), !event.getChecked());
            }
            
        });
        
        // Add listener to change the color
        setupChangeColorListener(table.getTable());
        
        // Listener for updates
        final AuthorManager.Listener authorListener = new AuthorManager.Listener() {
            
            @SuppressWarnings("unused")
            public void currentAuthorChanged(AuthorInfo currentAuthor) {
            }

            @SuppressWarnings("unused")
            public void authorRemoved(AuthorInfo removed) {
            }

            public void authorChanged(AuthorInfo changed) {
                // Only author changes refresh the table. Passing true also updates the row's
                // labels, for example after a color change. Added and removed authors are not
                // reflected while the dialog is open.
                table.refresh(changed, true);
            }

            @SuppressWarnings("unused")
            public void authorAdded(AuthorInfo added) {
            }
            
        };
        fAuthorManager.addListener(authorListener);
        // Register disposer to remove the listener
        table.getTable().addDisposeListener(new DisposeListener() {
            
            public void widgetDisposed(@SuppressWarnings("unused") DisposeEvent e) {
                // Unregisters the listener when the table goes away, so the manager stops calling
                // into this disposed dialog.
                fAuthorManager.removeListener(authorListener);
            }
        });
        
        return group;
    }
    /** Listens to the event when a user wishes to change the color of a table row element
     * @param table The table to listen to
     */
    private void setupChangeColorListener(final Table table) {
        table.addListener(SWT.MouseDown, new Listener() {
        
            public void handleEvent(Event event) {
                // Don't process if clicked on a checkbox or next to it
                if (event.x < 30) {
                    // Clicks within 30 pixels of the left edge are left to the checkbox, so
                    // toggling an author never opens the color chooser.
                    return;
                }
                // Only react on left mouse button
                if (event.button != 1) {
                    return;
                }
                // Consume event
                event.doit = false;
                // Get the selected element
                final NamedElement element = elementForMousePos(table, event.x, event.y);
                if (element == null) {
                    return;
                }
                final int x = event.x;
                final int y = event.y;
                // Schedule the color selector to work when event has stopped processing
                event.display.asyncExec(new Runnable() {
                
                    public void run() {
                        // Ensure that the calling widget hasn't been disposed
                        if (table.isDisposed()) {
                            // The dialog may have been closed before the runnable runs.
                            return;
                        }
                        selectColor(element, table, x, y);
                    }
                });
            }
            
        });
    }
    /** Get the NamedElement at the given position
     * @param table The table to inspect
     * @param x x position of the needed element
     * @param y y position of the element
     * @return The element or <code>null</code> if no element exists at that position
     */
    private NamedElement elementForMousePos(Table table, int x, int y) {
        return elementForTableItem(table.getItem(new Point(x, y)));
    }
    /** Get the NamedElemen for the given table item
     * @param item The item to inspect
     * @return The element or <code>null</code> if no element exists for that item
     */
    private NamedElement elementForTableItem(TableItem item) {
        if (item == null) {
            return null;
        }
        NamedElement element = null;
        try {
            // Any item whose data is not a NamedElement ends up as null, because the failed cast
            // is swallowed.
            element = (NamedElement)item.getData();
        }
        catch (Throwable e) {
            // Ignored
        }
        return element;
    }
    /** Let the user select a new color for the given named element
     * @param element The element to change
     * @param table The parent table
     * @param x x position of the click
     * @param y y position of the click
     */
    private void selectColor(NamedElement element, Table table, int x, int y) {
        ColorDialog dialog = new ColorDialog(table.getShell(), SWT.NONE);
        Color currentColor = element.getColor();
        dialog.setRGB(new RGB(
                currentColor.getRed(),
                currentColor.getGreen(),
                currentColor.getBlue()));
        dialog.setText(com.obrivik.ui.swt.property.Messages.PROPERTY_EDITORS_SELECT_COLOR);
        RGB newColor = dialog.open();
        // A null result means the user cancelled the color dialog, so the element keeps its color.
        if (newColor != null) {
            element.setColor(
                    new Color(
                            newColor.red,
                            newColor.green,
                            newColor.blue));
        }
    }

    /**
     * @param composite The composite to draw into
     */
    private Composite createDisplayGroup(Composite composite) {
        Composite group = WidgetFactory.newGrid(composite).
            setGrabExtraWidth(true).create();
        
        // Draw inline check box and combo
        createHighlightChechBox(group, ChangeHighlightType.INLINE, Messages.CHANGES_HIGHLIGHT_INLINE);
        createInlineColorModeCombo(group);
        createUnderlineTextCheckBox(group);
        
        // Draw Margin highlighting options
        Composite subGroup = WidgetFactory.createGridComposite(group, 2, false, 0);
        createHighlightChechBox(subGroup, ChangeHighlightType.LINE_MARK, Messages.CHANGES_HIGHLIGHT_MARGIN);
        createMarginCharacterText(subGroup);
        
        // Draw timestamp option
        final Button recordTimestamps = new Button(group, SWT.CHECK);
        recordTimestamps.setText(Messages.CHANGES_RECORD_TIMESTAMPS);
        recordTimestamps.setSelection(fRecordTimestamps);
        recordTimestamps.addSelectionListener(new SelectionAdapter() {
        
            @Override
            public void widgetSelected(@SuppressWarnings("unused") SelectionEvent e) {
                // The timestamp setting is applied as soon as the box is toggled, and cancel
                // restores it.
                fSettings.setRecordTimestamps(recordTimestamps.getSelection());
            }
        
        });
        
        return group;
    }
    /** Create a checkbox for the given highlight type
     * @param parent The parent composite to draw into
     * @param type The type of highlight to represent
     * @param label The checkbox label
     * @return The created checkbox
     */
    private Button createHighlightChechBox(Composite parent, final ChangeHighlightType type, final String label) {
        final Button checkBox = new Button(parent, SWT.CHECK);
        checkBox.setText(label);
        checkBox.setSelection(fHighlights.contains(type));
        checkBox.addSelectionListener(new SelectionAdapter() {
            
            public void widgetSelected(@SuppressWarnings("unused") SelectionEvent e) {
                fSettings.setHighlightEnabled(type, checkBox.getSelection());
                updateEnabledHighlights();
            }

        });
        
        // Each checkbox is registered here so that updateEnabledHighlights can resync its state.
        fHighlightCheckBoxen.add(new HighlightCheckBox(checkBox, type));
        return checkBox;
    }
    /**
     * Update all widgets related to the enabled highlight types. Updates e.g. which line highlighters are enabled
     */
    private void updateEnabledHighlights() {
        // The enabled set is read back from the settings after every change, and all dependent
        // widgets follow that set rather than a single checkbox.
        EnumSet<ChangeHighlightType> enabledHighlights = fSettings.getEnabledHighlights();
        
        // Update all checkboxen
        for (HighlightCheckBox button : fHighlightCheckBoxen) {
            button.updateButton(enabledHighlights);
        }
        
        // Update inlin highlighter widgets
        boolean inlineEnabled = enabledHighlights.contains(ChangeHighlightType.INLINE);
        boolean lineMarkEnabled = enabledHighlights.contains(ChangeHighlightType.LINE_MARK);
        // The color mode combo and the underline option only apply when inline highlighting is
        // enabled.
        fInlineColorModeCombo.setEnabled(inlineEnabled);
        fUnderlineTextCheckBox.setEnabled(inlineEnabled);
        
        // Update line highlighter widgets
        fMarginCharacterText.setEnabled(lineMarkEnabled);
    }
    
    /**
     * Create the combo for selecting the inline color mode
     */
    private void createInlineColorModeCombo(Composite parent) {
        fInlineColorModeCombo = new MenuCombo(parent, null);
        
        for (InlineColorMode ic : InlineColorMode.values()) {
            String label;
            switch (ic) {
                case AUTHOR_COLOR: label = "Text in Autorenfarbe"; break;
                case AUTHOR_COLOR_BG: label = "Texthintergrund in Autorenfarbe"; break;
                case REVISION_COLOR: label = "Text in Revisionsfarbe"; break;
                case REVISION_COLOR_BG: label = "Texthintergrund in Revisionsfarbe"; break;
                default:
                    Logger.getLogger(getClass()).warn("Unimplemented inline color mode");
                    continue;
            }
            fInlineColorModeCombo.add(label);
        }
        // The initial selection relies on the same index-to-ordinal mapping as the selection
        // listener.
        fInlineColorModeCombo.select(fSettings.getInlineColorMode().ordinal());
        fInlineColorModeCombo.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(@SuppressWarnings("unused") SelectionEvent e) {
                int i = fInlineColorModeCombo.getSelectionIndex();
                // The combo index is used directly as an InlineColorMode ordinal. This only holds
                // while every enum constant adds exactly one entry, in declaration order.
                fSettings.setInlineColorMode(InlineColorMode.values()[i]);
            }
        });
        fInlineColorModeCombo.setLayoutData(new GridData(GridData.FILL_BOTH));
    }
    /**
     * Create CheckBox for inline text underlining
     * @param parent The parent composite
     */
    private void createUnderlineTextCheckBox(Composite parent) {
        fUnderlineTextCheckBox = new Button(parent, SWT.CHECK);
        fUnderlineTextCheckBox.setText(Messages.CHANGES_HIGHLIGHT_UNDERLINE);
        fUnderlineTextCheckBox.setSelection(fUnderlineText);
        fUnderlineTextCheckBox.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(@SuppressWarnings("unused") SelectionEvent e) {
                // The underline setting is applied immediately as well, and cancel restores it.
                fSettings.setUnderlineText(fUnderlineTextCheckBox.getSelection());
            }
        });
    }
    /**
     * Create entry field for the margin highlighters
     * @param parent The parent canvas
     */
    private void createMarginCharacterText(Composite parent) {
        fMarginCharacterText = new Text(parent, SWT.SINGLE | SWT.BORDER);
        // The limit of 1 allows at most one margin character. Clearing the field passes an empty
        // string to the revision.
        fMarginCharacterText.setTextLimit(1);
        // The text is set before the modify listener is attached, so filling in the initial value
        // does not write back to the revision.
        fMarginCharacterText.setText(fMarginCharacter);
        // Update as the text is changed
        fMarginCharacterText.addModifyListener(new ModifyListener() {
            
            public void modifyText(@SuppressWarnings("unused") ModifyEvent e) {
                // Runs on every edit, so the revision is updated with each keystroke.
                fCurrentRevision.setMarginCharacter(fMarginCharacterText.getText(), false);
            }
            
        });
        fMarginCharacterText.setLayoutData(new GridData(GridData.FILL_BOTH));
    }
    
    // **************** Inner classes ****************
    /**
     * Checkbox for a specific highlight
     *
     */
    private static class HighlightCheckBox {
        /** The button */
        private final Button fButton;
        /** The handled highlight */
        private final ChangeHighlightType fHighlight;

        /**
         * Create a new line highlight checkbox
         * @param button The button
         * @param highlight The highlight tied to the button
         */
        HighlightCheckBox(Button button, ChangeHighlightType highlight) {
            fButton = button;
            fHighlight = highlight;
        }
        
        /**
         * Update the button selection state
         * @param enabledHighlights Enabled highlights
         */
        void updateButton(EnumSet<ChangeHighlightType> enabledHighlights) {
            // Check only if data changed
            boolean enabled = enabledHighlights.contains(fHighlight);
            // setSelection is only called when the state actually differs from the enabled set.
            if (enabled != fButton.getSelection()) {
                fButton.setSelection(enabled);
            }
        }
    }
}
