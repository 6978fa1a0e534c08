/*
 * Shows a dialog for editing the revisions held by a RevisionManager: a table lists them, and a
 * stacked panel below it shows either a hint or the name, margin character and color fields of the
 * selected row. Table selection changes go into fSelectedRevision, and adoptSelectedRevision
 * copies that revision into the panel. User edits in the fields write straight back to the
 * revision, and fAdoptingRevision stops the copy step from echoing back. A manager listener keeps
 * the table in step with additions, removals and label changes, and it is removed when the table
 * is disposed.
 */
package com.obrivik.ui.swt.changes;

import com.obrivik.i18n.I18n;
import com.obrivik.model.changes.RevisionInfo;
import com.obrivik.model.changes.RevisionManager;
import com.obrivik.textengine.Color;
import com.obrivik.ui.swt.ObriVik;
import com.obrivik.ui.swt.property.ColorSwatch;
import com.obrivik.ui.swt.util.ResizableDialog;
import com.obrivik.ui.swt.util.WidgetFactory;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class ManageRevisionsDialog extends ResizableDialog {

    /**
     * Source of the revision list and target of deletions; the dialog registers a listener on it
     * for as long as the table lives.
     */
    private final RevisionManager fRevisionManager;

    /**
     * Revision that the settings fields edit. It is null while no row is selected, which shows the
     * hint panel and disables the delete button.
     */
    private RevisionInfo fSelectedRevision;

    /**
     * Its topControl decides which of the two groups below is visible in the settings area.
     */
    private StackLayout fSettingsStackLayout;
    private Composite fNoSelectionGroup;
    private Composite fSettingsGroup;
    private Text fNameInput;
    private Text fMarginCharacterInput;
    private ColorSwatch fColorInput;
    private Button fDeleteButton;

    /**
     * True while adoptSettingsWidgets fills the fields. Text.setText fires a ModifyEvent, so
     * without this guard the listeners would write the values just read back into the revision.
     */
    private boolean fAdoptingRevision = false;

    public ManageRevisionsDialog(I18n i18n, Shell parentShell, RevisionManager revisionManager) {
        super(i18n, parentShell);
        fRevisionManager = revisionManager;
    }

    @Override
    public void configureShell(Shell newShell) {
        super.configureShell(newShell);

        ObriVik.addAppShellIcons(newShell);
        newShell.setText(Messages.CHANGES_MANAGE_REVISIONS_TITLE);
    }

    @Override
    public Composite createDialogArea(Composite parent) {
        // Outer grid holding the revisions table above the settings stack.
        Composite composite = WidgetFactory.newGrid(parent).setGrabExtraSpace(true)
                .create();

        createRevisionsGroup(composite);

        createSettingsStack(composite);

        // Runs only after both groups exist, because it touches the stack layout and every field.
        // With no selection yet, it shows the hint, blanks the fields and disables delete.
        adoptSelectedRevision();
        return composite;
    }

    @Override
    protected void cancelPressed() {
        // No changes to be canceled here
        super.cancelPressed();
    }

    private Composite createRevisionsGroup(Composite parent) {
        Composite composite = WidgetFactory.newGrid(parent).setGrabExtraSpace(true).create();

        TableViewer table = new TableViewer(composite, SWT.V_SCROLL | SWT.BORDER);
        String columnProperties[] = {
            Messages.CHANGES_REVISION
        };
        table.setColumnProperties(columnProperties);
        table.getTable().setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
        table.setContentProvider(new ListContentProvider<RevisionInfo>());
        table.setLabelProvider(new ListLabelProvider(columnProperties[0]));
        setRevisionsInput(table);

        // Passes the table's selection on to setSelectedRevision; only the first selected element
        // counts.
        table.addSelectionChangedListener(new ISelectionChangedListener() {
            public void selectionChanged(SelectionChangedEvent event) {
                ISelection selection = event.getSelection();
                if (selection instanceof IStructuredSelection) {
                    Object obj = ((IStructuredSelection) selection).getFirstElement();
                    // A null element means the selection was cleared, which deselects the
                    // revision; elements of any other type are ignored.
                    if (obj == null || obj instanceof RevisionInfo) {
                        setSelectedRevision((RevisionInfo) obj);
                    }
                }
            }
        });

        // Additions and removals reload the whole list, and name and color changes relabel only
        // the affected row. Margin character changes re-copy the fields only when they concern the
        // revision being edited.
        RevisionManager.Listener revisionListener = new RevisionManager.Listener() {
            @Override
            public void revisionAdded(RevisionInfo revision) {
                setRevisionsInput(table);
            }

            @Override
            public void revisionRemoved(RevisionInfo revision) {
                setRevisionsInput(table);
            }

            @Override
            public void currentRevisionChanged(RevisionInfo revision) {
                // not interesting
            }

            @Override
            public void nameChanged(RevisionInfo revision) {
                // Passing true makes the viewer update the row's label as well as its structure.
                table.refresh(revision, true);
            }

            @Override
            public void colorChanged(RevisionInfo revision) {
                table.refresh(revision, true);
            }

            @Override
            public void marginCharacterChanged(RevisionInfo revision) {
                // When this fires for an edit made in this dialog's own field, the rewrite runs
                // under fAdoptingRevision, so it is not sent back to the revision.
                if (revision.equals(fSelectedRevision)) {
                    adoptSelectedRevision();
                }
            }
        };

        fRevisionManager.addListener(revisionListener);

        // Ties the subscription to the table's lifetime, so the manager stops calling into
        // disposed widgets after the dialog closes.
        table.getTable().addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                fRevisionManager.removeListener(revisionListener);
            }
        });

        return composite;
    }

    private void setRevisionsInput(TableViewer table) {
        // Replaces the viewer's input with whatever getRevisions returns at this moment, so the
        // table reflects the manager's current list.
        table.setInput(fRevisionManager.getRevisions());
    }

    private Composite createSettingsStack(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);

        fNoSelectionGroup = createNoSelectionGroup(composite);
        fSettingsGroup = createSettingsGroup(composite);

        // Starts on the hint group; adoptSettingsStack switches it later.
        fSettingsStackLayout = new StackLayout();
        fSettingsStackLayout.topControl = fNoSelectionGroup;
        composite.setLayout(fSettingsStackLayout);
        // Fills the width but takes no extra height, leaving the spare vertical space to the
        // table.
        composite.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false));
        return composite;
    }

    private Composite createNoSelectionGroup(Composite parent) {
        Composite composite = WidgetFactory.newGrid(parent).setGrabExtraSpace(true).create();

        Label hint = new Label(composite, SWT.WRAP);
        hint.setText("Select a revision above to edit its settings here");
        hint.setLayoutData(new GridData(GridData.CENTER, GridData.CENTER, true, true));

        return composite;
    }

    private Composite createSettingsGroup(Composite parent) {
        // Two columns: a label on the left and its input on the right, with the delete button
        // spanning both in the last row.
        Composite composite = WidgetFactory.newGrid(parent).setColumns(2).setGrabExtraWidth(true)
                .create();

        // Revision name
        new Label(composite, SWT.NONE).setText(
                fI18n.format(Messages.CHANGES_REVISION_NAME_LABEL));
        fNameInput = new Text(composite, SWT.SINGLE | SWT.BORDER);
        fNameInput.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                // Ignores events caused by adoptSettingsWidgets and edits made while nothing is
                // selected.
                if (fAdoptingRevision || fSelectedRevision==null) {
                    return;
                }

                // Each keystroke renames the revision at once; there is no separate apply step.
                fSelectedRevision.setName(fNameInput.getText());
            }
        });
        fNameInput.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        // Margin character
        new Label(composite, SWT.NONE).setText(
                fI18n.format(Messages.CHANGES_HIGHLIGHT_MARGIN));
        fMarginCharacterInput = new Text(composite, SWT.SINGLE | SWT.BORDER);
        // Keeps the margin marker to at most one character; the field may still be empty.
        fMarginCharacterInput.setTextLimit(1);
        fMarginCharacterInput.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                if (fAdoptingRevision || fSelectedRevision==null) {
                    return;
                }

                fSelectedRevision.setMarginCharacter(fMarginCharacterInput.getText(), false);
            }
        });
        fMarginCharacterInput.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        // Revision color
        new Label(composite, SWT.NONE).setText(
                fI18n.format(Messages.CHANGES_REVISION_COLOR_LABEL));
        // The swatch reads and writes the selected revision directly. getColor yields null when
        // nothing is selected and setColor then does nothing, while isValid accepts every value.
        fColorInput = new ColorSwatch(fI18n, composite, Messages.CHANGES_REVISION_COLOR_LABEL) {
            @Override
            protected boolean isValid() {
                return true;
            }

            @Override
            protected Color getColor() {
                if (fSelectedRevision != null) {
                    return fSelectedRevision.getColor();
                } else {
                    return null;
                }
            }

            @Override
            protected void setColor(Color color) {
                if (fSelectedRevision != null) {
                    fSelectedRevision.setColor(color);
                }
            }
        };

        // Delete revision button
        fDeleteButton = new Button(composite, SWT.PUSH);
        GridData gridData = new GridData(GridData.END,
                GridData.CENTER, true, false);
        // Spans both grid columns and aligns right, so the button sits on its own row under the
        // fields.
        gridData.horizontalSpan = 2;
        fDeleteButton.setLayoutData(gridData);
        fDeleteButton.setText(Messages.CHANGES_DELETE_REVISION);
        fDeleteButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // The button is disabled whenever fSelectedRevision is null, so a click passes the
                // revision being edited.
                deleteRevision(fSelectedRevision);
            }
        });

        return composite;
    }

    private void setSelectedRevision(RevisionInfo revision) {
        // Compared by identity: selecting the same object again leaves the fields untouched, so
        // text being typed is not overwritten.
        if (fSelectedRevision == revision) {
            return;
        }

        fSelectedRevision = revision;
        adoptSelectedRevision();
    }

    private void adoptSelectedRevision() {
        // Switches the stack first, so the settings group is shown before its fields are filled.
        adoptSettingsStack();
        adoptSettingsWidgets();
    }

    private void adoptSettingsStack() {
        if (fSelectedRevision == null) {
            fSettingsStackLayout.topControl = fNoSelectionGroup;
        } else {
            fSettingsStackLayout.topControl = fSettingsGroup;
        }

        // The stack's parent is the composite from createSettingsStack; laying it out with the new
        // top control makes the switch visible.
        fNoSelectionGroup.getParent().layout(
                new Control[] {
                    fSettingsStackLayout.topControl
                });
    }

    private void adoptSettingsWidgets() {
        // The finally block resets the guard even if one of the calls throws, so later user edits
        // are not silently dropped.
        try {
            fAdoptingRevision = true;

            if (fSelectedRevision != null) {
                fNameInput.setText(fSelectedRevision.getName());
                fMarginCharacterInput.setText(fSelectedRevision.getMarginCharacter());
            } else {
                fNameInput.setText("");
                fMarginCharacterInput.setText("");
            }

            fDeleteButton.setEnabled(fSelectedRevision != null);

            // Called after fSelectedRevision is set, so any read through the swatch's getColor
            // override sees the new revision.
            fColorInput.update();
        } finally {
            fAdoptingRevision = false;
        }
    }

    private void deleteRevision(RevisionInfo revision) {
        // Used as it is when the revision has no attributed changes, in which case no question is
        // asked.
        RevisionManager.DeleteRevisionMode mode = RevisionManager.DeleteRevisionMode.ACCEPT_CHANGES;
        if (fRevisionManager.hasAttributedChanges(revision)) {
            // Asks what to do with the revision's changes. The buttons are accept (index 0, the
            // default), reject (1) and cancel (2).
            int confirm = new MessageDialog(getShell(),
                    fI18n.format(Messages.CHANGES_REVISION_HAS_CHANGES_TITLE),
                    null, fI18n.format(Messages.CHANGES_REVISION_HAS_CHANGES_MESSAGE),
                    MessageDialog.QUESTION, new String[] {
                        fI18n.format(Messages.CHANGES_ACCEPT_ALL_VISIBLE_CHANGES),
                        fI18n.format(Messages.CHANGES_REJECT_ALL_VISIBLE_CHANGES),
                        fI18n.format(com.obrivik.ui.swt.Messages.GENERAL_CANCEL)
                    }, 0).open();
            // Button 0 accepts and button 1 rejects. Any other result, such as 2 for Cancel,
            // returns and leaves the revision in place.
            switch (confirm) {
                case 0:
                    mode = RevisionManager.DeleteRevisionMode.ACCEPT_CHANGES;
                    break;
                case 1:
                    mode = RevisionManager.DeleteRevisionMode.REJECT_CHANGES;
                    break;
                default:
                    return;
            }
        }
        fRevisionManager.deleteRevision(revision, mode);
    }

}
