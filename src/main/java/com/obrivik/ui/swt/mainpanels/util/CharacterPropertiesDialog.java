/*
 * A JFace dialog that edits a character's name, gender and, optionally, main-character type
 * through property editors bound directly to the character object. open registers a property
 * listener so that every change re-evaluates the OK button. JFace then builds the dialog area
 * before the buttons, so the editors already exist when createButton first checks the OK state. OK
 * stays disabled while any editor other than gender or main-character type, in practice only the
 * name, holds its default value. close, reached through OK and Cancel alike, sets still-default
 * option properties to 0 except main-character type, unbinds the editors and removes the listener.
 */
package com.obrivik.ui.swt.mainpanels.util;

import com.obrivik.i18n.I18n;
import com.obrivik.model.PropertyIDs;
import com.obrivik.model.ScriptElementFactory;
import com.obrivik.model.property.OptionProperty;
import com.obrivik.model.property.OptionPropertyInfo;
import com.obrivik.model.property.PropertyEvent;
import com.obrivik.model.property.PropertyInfo;
import com.obrivik.model.property.PropertyListener;
import com.obrivik.ui.swt.Messages;
import com.obrivik.ui.swt.property.OptionPropertyEditor;
import com.obrivik.ui.swt.property.PropertyEditor;
import com.obrivik.ui.swt.property.StringPropertyEditor;
import com.obrivik.ui.swt.util.WidgetFactory;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class CharacterPropertiesDialog extends Dialog
{
    private final I18n fI18n;
    private final com.obrivik.model.Character fCharacter;
    /**
     * Read by createDialogArea, so setIsPlotMainCharacter must be called before open to take
     * effect.
     */
    private boolean fIsPlotMainCharacter;
    private String fShellTitle;

    /**
     * Filled in createDialogArea, bound to fCharacter there, and emptied in close.
     */
    List<PropertyEditor> fPropertyEditors;

    /**
     * Null until createButton creates OK, and again after close; checkOkButtonState guards against
     * both.
     */
    Button fOkButton;
    PropertyListener fPropertyListener;


    public CharacterPropertiesDialog(Shell parentShell, String shellTitle, com.obrivik.model.Character character)
    {
        super(parentShell);

        fI18n = character.getI18n();
        fCharacter = character;
        fShellTitle = shellTitle;

        fPropertyEditors = new ArrayList<PropertyEditor>();

        // Re-evaluates the OK state on each property change; it is registered only between open
        // and close.
        fPropertyListener = new PropertyListener(){
            public void propertyChanged(PropertyEvent event)
            {
                checkOkButtonState();
            }

            public void propertyAboutToChange(PropertyEvent event) {}
        };

        // decides which option widget and info text
        // 'createDialogArea' shows
        fIsPlotMainCharacter = true; // otherwise: regular character
    }

    @Override
    protected void configureShell(Shell newShell)
    {
        super.configureShell(newShell);
        newShell.setText(fShellTitle);
    }

    @Override
    protected Control createDialogArea(Composite parent)
    {
        Composite composite = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout(/*numColumns*/ 2, /*equalWidth*/ false);
        layout.marginHeight = 0;
        layout.marginTop = convertVerticalDLUsToPixels(IDialogConstants.VERTICAL_MARGIN);
        layout.marginWidth = convertHorizontalDLUsToPixels(IDialogConstants.HORIZONTAL_MARGIN);
        layout.verticalSpacing = convertVerticalDLUsToPixels(IDialogConstants.VERTICAL_SPACING);
        layout.horizontalSpacing = convertHorizontalDLUsToPixels(IDialogConstants.HORIZONTAL_SPACING);
        composite.setLayout(layout);
        composite.setLayoutData(new GridData(GridData.FILL_BOTH));
        applyDialogFont(composite);

        PropertyInfo pi;

        // name
        pi = ScriptElementFactory.kNamePropertyInfo;
        new Label(composite, SWT.NONE).setText(pi.getLocalizedName(fI18n) + ":");
        Text text = new Text(composite, SWT.BORDER | SWT.SINGLE);
        GridData gd = new GridData(SWT.FILL, GridData.CENTER, true, false);
        // The name field is at least 100 pixels wide.
        gd.widthHint = Math.max(100, text.computeSize(SWT.DEFAULT, SWT.DEFAULT).x);
        text.setLayoutData(gd);
        text.setMessage(fI18n.format(Messages.CHARACTER_PROPERTIES_DIALOG_NAME_HINT));
        // Selecting everything and taking focus lets the user type the name straight away.
        text.selectAll();
        text.setFocus();
        // The name editor is the only editor that can disable OK.
        fPropertyEditors.add(new StringPropertyEditor(text, pi.getID()));

        // gender
        OptionPropertyInfo oi = ScriptElementFactory.kCharacterGenderPropertyInfo;
        new Label(composite, SWT.NONE).setText(oi.getLocalizedName(fI18n) + ":");
        Combo combo = new Combo(composite, SWT.SINGLE | SWT.READ_ONLY);
        combo.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
        fPropertyEditors.add(new OptionPropertyEditor(fI18n, combo, oi));

        // add main character option
        if (fIsPlotMainCharacter)
        {
            oi = ScriptElementFactory.kMainCharacterTypePropertyInfo;
            new Label(composite, SWT.NONE).setText(oi.getLocalizedName(fI18n) + ":");
            combo = new Combo(composite, SWT.SINGLE | SWT.READ_ONLY);
            combo.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
            fPropertyEditors.add(new OptionPropertyEditor(fI18n, combo, oi));
        }

        // Binds every editor to the character only after all of them are created.
        for (PropertyEditor pe : fPropertyEditors)
            pe.setPropertyContainer(fCharacter);

        Label infoLabel = new Label(composite, SWT.NONE);
        // The %CharacterPanel% placeholder gets the characters panel label; %Character% gets main
        // or regular wording, depending on fIsPlotMainCharacter.
        String infoText = fI18n.format(Messages.CHARACTER_PROPERTIES_DIALOG_INFO)
                               .replace("%CharacterPanel%", fI18n.format(Messages.MAIN_PANEL_FACTORY_CHARACTERS));

        if (fIsPlotMainCharacter)
            infoText = infoText.replace("%Character%", fI18n.format(Messages.CHARACTER_PROPERTIES_DIALOG_MAIN_CHARACTER));
        else infoText = infoText.replace("%Character%", fI18n.format(Messages.CHARACTER_PROPERTIES_DIALOG_REGULAR_CHARACTER));

        infoLabel.setText(infoText);
        infoLabel.setFont(WidgetFactory.getSystemSmallFont());
        gd = new GridData(SWT.FILL, SWT.FILL, true, false);
        // Spans both grid columns, with a 20-pixel gap above the editors.
        gd.verticalIndent = 20;
        gd.horizontalSpan = 2;
        infoLabel.setLayoutData(gd);

        return composite;
    }

    @Override
    protected Button createButton(Composite parent, int id, String label, boolean defaultButton)
    {
        Button actualButton = super.createButton(parent, id, label, defaultButton);
        // Only the OK button is remembered, and its initial state is checked as soon as it exists.
        if (id == IDialogConstants.OK_ID)
        {
            fOkButton = actualButton;
            checkOkButtonState();
        }
        return actualButton;
    }

    private void checkOkButtonState()
    {
        // The listener can fire before the OK button is created or after close.
        if (fOkButton == null || fOkButton.isDisposed())
            return;

        // disable OK while any property (besides 21 and 117) is default
        boolean disable = false;
        for (PropertyEditor editor : fPropertyEditors)
        {
            if (editor.getPropertyID() == PropertyIDs.MAIN_CHARACTER_TYPE)
                continue;
            if (editor.getPropertyID() == PropertyIDs.CHARACTER_GENDER)
                continue;

            // Example: while the name still has its default value, OK is disabled; findProperty
            // must return a property for every editor's ID.
            if (fCharacter.findProperty(editor.getPropertyID()).isDefaultValue())
            {
                disable = true;
                break;
            }
        }

        fOkButton.setEnabled(!disable);
    }

    @Override
    public int open()
    {
        // Registered before super.open builds the controls, so edits made in the dialog reach
        // checkOkButtonState.
        fCharacter.addPropertyListener(fPropertyListener);
        return super.open();
    }

    @Override
    public boolean close()
    {
        // remove property editors and listener
        for (PropertyEditor pe : fPropertyEditors)
        {
            // set value 0 for all still unset options
            // except property 21
            if (pe instanceof OptionPropertyEditor)
            {
                // The still-default options are filled before unbinding; these setValue calls are
                // attributed to the dialog and run while the listener is still registered.
                OptionProperty op = ((OptionPropertyEditor) pe).getProperty();
                if (op.isDefaultValue()
                        && op.getID() != PropertyIDs.MAIN_CHARACTER_TYPE)
                    op.setValue(this, 0);
            }

            // Detaches the editor from the character before the list is cleared.
            pe.setPropertyContainer(null);
        }
        fPropertyEditors.clear();
        // Removed last, after the option values above have been written.
        fCharacter.removePropertyListener(fPropertyListener);

        fOkButton = null;

        return super.close();
    }

    /**
     * Takes effect only for a dialog area built after this call.
     */
    public void setIsPlotMainCharacter(boolean isMain)
    {
        fIsPlotMainCharacter = isMain;
    }
}
