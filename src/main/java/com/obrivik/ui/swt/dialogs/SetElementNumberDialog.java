/*
 * Lets the user type a number for one script element and warns while typing. Each edit asks the
 * EnumerationUpdater whether the number is free for this element. For a frame with both scene and
 * frame levels active, it also checks whether the number contains the parent's enumeration string.
 * Each check shows or hides its own red warning label, and close copies the typed text into
 * fNumber.
 */
package com.obrivik.ui.swt.dialogs;

import com.obrivik.model.EnumerationUpdater;
import com.obrivik.model.Frame;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptElement;
import com.obrivik.ui.swt.Messages;
import com.obrivik.ui.swt.util.WidgetFactory;
import com.obrivik.util.StringUtils;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class SetElementNumberDialog extends TitledDialog {

	/**
	 * Starts as the number passed in; close overwrites it with the field text.
	 */
	private String fNumber = "";
	private Text fNumberField;
	private Label fNotUniqueWarningLabel;
	private Label fTreatmentScriptDiffWarningLabel;
	private final ScriptElement fElement;
	private final EnumerationUpdater fEnumerationUpdater;
	
	public SetElementNumberDialog(Shell parentShell, String numberStr, ScriptElement element, EnumerationUpdater enumerationUpdater) {
		super(parentShell, element.getI18n(), Messages.SET_ELEMENT_NUMBER_DIALOG_TITLE);
		fNumber = numberStr;
		fElement = element;
		fEnumerationUpdater = enumerationUpdater;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite dialog = new Composite(parent, SWT.NONE);
		dialog.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		GridLayout layout = new GridLayout(1, false);
		layout.marginHeight = 20; 
		layout.marginWidth = 30;
		dialog.setLayout(layout);
		
		Label label = new Label(dialog, SWT.NONE);
		label.setText(fI18n.format(Messages.SET_ELEMENT_NUMBER_DIALOG_LABEL));
		configureLabel(label);
		
		fNumberField = new Text(dialog, SWT.SINGLE | SWT.BORDER);
		// The text is set before the modify listener is added, so the initial value does not
		// trigger the checks before the warning labels exist.
		fNumberField.setText(fNumber);
		fNumberField.selectAll();
		fNumberField.setFocus();
		fNumberField.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		fNumberField.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				checkNumberIsAvailable(fNumberField.getText());
				checkNumberDiffersInTreatment(fNumberField.getText());
			}
		});
		
		fNotUniqueWarningLabel = new Label(dialog, SWT.WRAP);
		fNotUniqueWarningLabel.setText(fI18n.format(Messages.SET_ELEMENT_NUMBER_DIALOG_NOT_UNIQUE_WARNING));
		fNotUniqueWarningLabel.setFont(WidgetFactory.getSystemSmallFont());
		fNotUniqueWarningLabel.setForeground(fNotUniqueWarningLabel.getDisplay().getSystemColor(SWT.COLOR_RED));
		configureInfoLabel(fNotUniqueWarningLabel, layout);
		// Runs the initial check for the starting number. The shell is not visible yet, so no
		// repack happens here.
		checkNumberIsAvailable(fNumber);
		
		fTreatmentScriptDiffWarningLabel = new Label(dialog, SWT.WRAP);
		fTreatmentScriptDiffWarningLabel.setText(fI18n.format(Messages.SET_ELEMENT_NUMBER_DIALOG_NOT_MATCHING_WARNING));
		fTreatmentScriptDiffWarningLabel.setFont(WidgetFactory.getSystemSmallFont());
		fTreatmentScriptDiffWarningLabel.setForeground(fTreatmentScriptDiffWarningLabel.getDisplay().getSystemColor(SWT.COLOR_RED));
		configureInfoLabel(fTreatmentScriptDiffWarningLabel, layout);
		checkNumberDiffersInTreatment(fNumber);
		
		Label infoLabel = new Label(dialog, SWT.WRAP);
		infoLabel.setText(fI18n.format(Messages.SET_ELEMENT_NUMBER_DIALOG_FOLLOW_INFO));
		infoLabel.setFont(WidgetFactory.getSystemSmallFont());
		configureInfoLabel(infoLabel, layout);
		
		label = new Label(dialog, SWT.NONE);
		label.setText(fI18n.format(Messages.SET_ELEMENT_NUMBER_DIALOG_INFO_LABEL));
		configureLabel(label);

		infoLabel = new Label(dialog, SWT.WRAP);
		infoLabel.setText(fI18n.format(Messages.SET_ELEMENT_NUMBER_DIALOG_INFO));
		infoLabel.setFont(WidgetFactory.getSystemSmallFont());
		configureInfoLabel(infoLabel, layout);
		
		return dialog;
	}
	
	private void checkNumberIsAvailable(String number) {
		boolean isUnique = fEnumerationUpdater.isNumberAvailable(fElement, number);
		// Repacks only if the shell is showing and the warning's visibility actually changes. For
		// example, typing a taken number grows the dialog once, not on every keystroke.
		boolean oldState = fNotUniqueWarningLabel.getVisible();
		WidgetFactory.setControlVisible(fNotUniqueWarningLabel, !isUnique);
		if (getShell().getVisible() && !isUnique != oldState) {
			getShell().pack(true);
		}
	}

	private void checkNumberDiffersInTreatment(String number) {
		boolean diff = false;
		try {
			// Any exception here, such as a root that is not a ScriptDocument, is swallowed and
			// leaves diff false, which hides the warning.
			ScriptDocument document = (ScriptDocument)fElement.getRootElement();
			if (fElement instanceof Frame && document.isLevelScenesActivated() && document.isLevelFramesActivated()) {
				// diff is true when StringUtils.stringContainsPattern finds that the typed number
				// does not contain the parent's enumeration string.
				diff = !StringUtils.stringContainsPattern(number, fElement.getParent().getEnumerationString());
			}
		} catch (Exception e) {}
		boolean oldState = fTreatmentScriptDiffWarningLabel.getVisible();
		WidgetFactory.setControlVisible(fTreatmentScriptDiffWarningLabel, diff);
		if (getShell().getVisible() && diff != oldState)
			getShell().pack(true);
	}
	
	private void configureLabel(Label label) {
		GridData data = new GridData(SWT.BEGINNING, GridData.END, false, false);
		data.verticalIndent = 10;
		label.setLayoutData(data);
		label.setFont(WidgetFactory.getSystemBoldFont());
	}
	
	private void configureInfoLabel(Label label, GridLayout layout) {
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, false);
		// A fixed width hint makes the wrapping text break into lines rather than widen the
		// dialog. The span equals the column count, which is 1 here.
		data.widthHint = 200;
		data.horizontalSpan = layout.numColumns;
		label.setLayoutData(data);
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, fI18n.format(Messages.GENERAL_OK), true);
		createButton(parent, IDialogConstants.CANCEL_ID, fI18n.format(Messages.GENERAL_CANCEL), false);		
	}
	
	@Override
	protected Button createButton(Composite parent, int id, String label, boolean defaultButton) {
		return super.createButton(parent, id, label, defaultButton);
	}
	
	@Override
	public boolean close() {
		// Reads the field on every close, including Cancel and closing the window. Callers should
		// check the return code of open before using getNumber.
		if (fNumberField != null && !fNumberField.isDisposed())
			fNumber = fNumberField.getText();
		return super.close();
	}
	
	public String getNumber() {
		return fNumber;
	}
}
