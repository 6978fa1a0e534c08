package com.obrivik.ui.swt.dialogs;

import com.obrivik.model.PropertyIDs;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptElementFactory;
import com.obrivik.model.property.BooleanPropertyInfo;
import com.obrivik.ui.swt.Messages;
import com.obrivik.ui.swt.property.BooleanPropertyEditor;
import com.obrivik.ui.swt.property.IntegerPropertyEditor;
import com.obrivik.ui.swt.property.PropertyEditor;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Dialog to prompt for number dialog options.
 *
 */
public class NumberDialogsDialog extends OptionsDialog {

    /** Reference to the script document we are prompting for. */
    private final ScriptDocument fDocument;

    /**
     * Construct a number dialogs dialog for the given script document.
     * @param shell
     *            the parent shell.
     * @param document
     *            the script document.
     */
    public NumberDialogsDialog(Shell shell, ScriptDocument document) {
        // The dialog title and the two message arguments are handed to OptionsDialog as they are.
        // The leading message shows above the options and the trailing message below them.
        super(shell, document.getI18n(), Messages.DIALOG_NUMBERS_TITLE, Messages.DIALOG_NUMBERS_LEADING_MESSAGE,
                Messages.DIALOG_NUMBERS_TRAILING_MESSAGE);

        fDocument = document;
    }

    /** {@inheritDoc} */
    @Override
    protected void addOptions(Composite parent) {
        Composite optionsRoot = new Composite(parent, SWT.NONE);
        // Two columns: the start-number label and its text field share the first row. Each check
        // box spans both columns on a row of its own.
        GridLayout optionsRootLayout = new GridLayout(2, false);
        optionsRootLayout.marginWidth = 0;
        optionsRootLayout.marginHeight = 0;
        optionsRoot.setLayout(optionsRootLayout);
        GridData data = new GridData(SWT.FILL, SWT.FILL, true, false);
        optionsRoot.setLayoutData(data);

        Label startNumberLabel = new Label(optionsRoot, SWT.NONE);
        startNumberLabel.setText(ScriptElementFactory.kDialogNumbersStartNumberInfo.getName() + ":");

        Text text = new Text(optionsRoot, SWT.BORDER | SWT.SINGLE);
        data = new GridData(SWT.FILL, GridData.CENTER, true, false);
        text.setLayoutData(data);

        // Each editor is bound to the document, and the getters below read the same properties
        // back from it. So the values live in the document, not in these widgets.
        final PropertyEditor[] editors = new PropertyEditor[] {
            new IntegerPropertyEditor(text, PropertyIDs.DIALOG_NUMBERS_START_NUMBER),
            addCheckBox(optionsRoot, ScriptElementFactory.kDialogNumbersKeepNumbersInfo),
            addCheckBox(optionsRoot, ScriptElementFactory.kDialogNumbersEachCharacterInfo),
            addCheckBox(optionsRoot, ScriptElementFactory.kDialogNumbersRestartEachSceneInfo), };

        // The array is final so that the dispose listener below can reach the same editors.
        for (PropertyEditor editor : editors) {
            editor.setPropertyContainer(fDocument);
            // Undo is switched off for these editors, so option changes made here are kept apart
            // from undoable script edits.
            editor.setUseUndo(false);
        }

        // Unbinds every editor from the document once the widgets are gone, so no editor keeps
        // pointing at it.
        optionsRoot.addDisposeListener(new DisposeListener() {
            /** {@inheritDoc} */
            public void widgetDisposed(DisposeEvent e) {
                for (PropertyEditor editor : editors) {
                    editor.setPropertyContainer(null);
                }
            }
        });
    }

    private PropertyEditor addCheckBox(Composite parent, BooleanPropertyInfo info) {
        Button checkBox = new Button(parent, SWT.CHECK);
        checkBox.setText(info.getName());
        GridData data = new GridData(SWT.BEGINNING, GridData.CENTER, true, false);
        // A span of 2 fills the whole row of the two-column grid.
        data.horizontalSpan = 2;
        checkBox.setLayoutData(data);
        return new BooleanPropertyEditor(checkBox, info.getID());
    }

    /** {@inheritDoc} */
    @Override
    protected boolean getOkEnabled() {
        // OK is always enabled, because every option already holds a value from the document.
        return true;
    }

    /**
     * Retrieve the picked start number.
     *
     * @return the picked start number for the numbering.
     */
    public final int getStartNumber() {
        // Reads the document rather than a widget, so this still works after the dialog has
        // closed.
        return fDocument.getValue(ScriptElementFactory.kDialogNumbersStartNumberInfo);
    }

    /**
     * Retrieve the keep existing numbers setting.
     *
     * @return the previously picked "Keep existing numbers" setting.
     */
    public final boolean getKeepExistingNumbers() {
        return fDocument.getValue(ScriptElementFactory.kDialogNumbersKeepNumbersInfo);
    }

    /**
     * Retrieve the number each character.
     *
     * @return the previously picked number each character.
     */
    public final boolean getNumberEachCharacter() {
        return fDocument.getValue(ScriptElementFactory.kDialogNumbersEachCharacterInfo);
    }

    /**
     * Retrieve the restart each scene setting.
     *
     * @return the previously picked restart each scene setting.
     */
    public final boolean getRestartEachScene() {
        return fDocument.getValue(ScriptElementFactory.kDialogNumbersRestartEachSceneInfo);
    }
}
