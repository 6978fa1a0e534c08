/*
 * Shows a modal dialog with a single OK button that explains turning points in a read-only,
 * word-wrapped rich-text block. The title comes from configureShell and the OK button from
 * createButtonsForButtonBar. createDialogArea builds the text by appending localized segments,
 * with an inline settings icon, to the end of a StyledTextEditor document one after another. A
 * dispose listener detaches the editor from its widget when the dialog area goes away.
 */
package com.obrivik.ui.swt.mainpanels.outline;

import com.obrivik.i18n.I18n;
import com.obrivik.text.document.Document;
import com.obrivik.text.style.CharacterStyle;
import com.obrivik.ui.swt.Messages;
import com.obrivik.ui.swt.icons.IconFactory;
import com.obrivik.ui.swt.text.StyledTextEditor;
import com.obrivik.ui.swt.text.SwtImageAdapter;
import com.obrivik.ui.swt.text.TextVerifyEvent;
import com.obrivik.ui.swt.text.TextVerifyListener;
import com.obrivik.ui.swt.util.WidgetFactory;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import com.obrivik.ui.swt.custom.StyledText;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Shell;

public class TurningPointInfoDialog extends Dialog {
	
	/**
	 * Localization source for the shell title and every text segment in the dialog body.
	 */
	private final I18n fI18n;

	public TurningPointInfoDialog(Shell parentShell, I18n i18n) {
		super(parentShell);
		fI18n = i18n;
	}
	
	@Override
	protected void configureShell(Shell newShell) {
	    super.configureShell(newShell);
	    newShell.setText(fI18n.format(Messages.TURNING_POINT_INFO_DIALOG_TITLE));
	}

	@Override
	protected Control createDialogArea(Composite parent) {
	    Composite contents = new Composite(parent, SWT.NONE);
	    // The margins and spacing only pad the single text block inside the dialog area.
	    Layout formLayout = new GridLayout();
	    ((GridLayout)formLayout).marginHeight = 20;
	    ((GridLayout)formLayout).verticalSpacing = 15;
	    ((GridLayout)formLayout).marginWidth = 30;
	    contents.setLayout(formLayout);
	    
	    // Captured before the text widget exists so the disabled text can take the dialog's own
	    // background and blend in.
	    Color backgroundColor = contents.getBackground();
	    
	    StyledText introTextField = new StyledText(contents, SWT.WRAP);
	    introTextField.setEditable(false);
	    introTextField.setEnabled(false);
	    GridData introLayoutData = new GridData(GridData.FILL, GridData.FILL, true, false);
	    // A fixed width hint gives SWT.WRAP a width to wrap at, so the dialog lays out as a
	    // paragraph rather than one long line.
	    introLayoutData.widthHint = 300;
	    introTextField.setLayoutData(introLayoutData);
	    introTextField.setBackground(backgroundColor);
	    
	    final StyledTextEditor introTextEditor = new StyledTextEditor(fI18n, introTextField);
	    // Cancelling every verify event keeps the text read-only at the editor level as well,
	    // alongside setEditable(false) and setEnabled(false) on the widget.
	    introTextEditor.addVerifyListener(new TextVerifyListener() {
			@Override
			public void verifyStyledTextAction(TextVerifyEvent e) {
				e.cancel();
			}
	    });

	    Document introDocument = introTextEditor.getDocument();
	    CharacterStyle defaultCharacterStyle = introTextEditor.getDefaultCharacterStyle();
	    // Each segment is inserted at the current text length, so the pieces appear in call order:
	    // intro, text before the icon, icon, text after it, then the remaining info.
	    introDocument.insert(0, fI18n.format(Messages.TURNING_POINT_INFO_DIALOG_INTRO), defaultCharacterStyle);
	    introDocument.insert(
	    			introDocument.getTextLength(),
	    			fI18n.format(Messages.TURNING_POINT_INFO_DIALOG_CONFIG_INFO_BEFORE_ICON),
	    			defaultCharacterStyle);
	    // The settings icon is inserted as an inline image element, wrapped for the document
	    // model, so it sits between the two surrounding sentences.
	    introDocument.insert(introDocument.getTextLength(),
				new SwtImageAdapter(WidgetFactory.getImage(
							"application settings", 
							IconFactory.getIcon("application settings"))));
	    introDocument.insert(
	    			introDocument.getTextLength(),
	    			fI18n.format(Messages.TURNING_POINT_INFO_DIALOG_CONFIG_INFO_AFTER_ICON),
	    			defaultCharacterStyle);
	    introDocument.insert(
	    			introDocument.getTextLength(),
	    			fI18n.format(Messages.TURNING_POINT_INFO_DIALOG_REMAINING_INFO),
	    			defaultCharacterStyle);
	    // Hands the filled document back to the editor so the widget shows the inserted content.
	    introTextEditor.setDocument(introDocument);
	    
	    contents.addDisposeListener(new DisposeListener() {
	    	@Override
	    	public void widgetDisposed(DisposeEvent e) {
	    		// Clearing the control detaches the editor from the StyledText that is being
	    		// disposed with this composite.
	    		introTextEditor.setControl(null);
	    	}
	    });
	    
	    return contents;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Only an OK button is created, and it is the default button, so Enter closes the dialog.
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
	}
}
