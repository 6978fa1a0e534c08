/*
 * Shows a read-only info text built from localized messages, with the application-settings icon
 * placed inline between two of them. A StyledText is wrapped in a StyledTextEditor so the document
 * can hold styled runs and an image. Every piece after the first is appended at the current text
 * length, so the insert order is the display order. The only button is OK.
 */
package com.obrivik.ui.swt.dialogs;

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
import org.eclipse.swt.widgets.Shell;

public class TurningPointInfoDialog extends TitledDialog {

	
	public TurningPointInfoDialog(Shell parent, I18n i18n) {
		super(parent, i18n, Messages.TURNING_POINT_INFO_DIALOG_TITLE);
	}


	@Override
	protected Control createDialogArea(Composite parent) {
		Composite dialogArea = new Composite(parent, SWT.NONE);
		
		// Layout des Dialogbereichs
		GridLayout layout = new GridLayout();
		// Outer margins of 20 and 30 pixels and 15 pixels between rows keep the text clear of the
		// dialog edges.
		layout.marginHeight = 20; 
		layout.verticalSpacing = 15; 
		layout.marginWidth = 30; 
		dialogArea.setLayout(layout);

		// Hintergrundfarbe des Dialogbereichs
		Color bgColor = dialogArea.getBackground();
		
		// Mit StyledText, damit bei Bedarf das Icon ins Bild integriert werden kann
		final StyledText text = new StyledText(dialogArea, SWT.WRAP);
		text.setEditable(false);
		// The control is disabled as well as non-editable, so it takes neither focus nor input;
		// the verify listener below cancels any edit that still arrives.
		text.setEnabled(false);
		
		GridData textLayoutData = new GridData(SWT.FILL, SWT.FILL, true, false);
		textLayoutData.widthHint = 300;
		text.setLayoutData(textLayoutData);
		
		// Die Hintergrundfarbe als unsichtbar erscheinen lassen
		text.setBackground(bgColor);
		
		// An einen Editor "hängen", damit der Text Styles bekommen kann (u.a. für das Bild)
		final StyledTextEditor editor = new StyledTextEditor(fI18n, text);
		
		// Editieren untersagen (falls es dennoch geht).
		editor.addVerifyListener(new TextVerifyListener() {

			@Override
			public void verifyStyledTextAction(TextVerifyEvent event) {
				event.cancel();
			}
		});
		
		// The editor's own document receives the inserts, so the text is shown with the editor's
		// styles.
		Document document = editor.getDocument();
		CharacterStyle charStyle = editor.getDefaultCharacterStyle();
		
		// The first piece goes in at offset 0; each later insert uses getTextLength() to append at
		// the end.
		document.insert(0, 
				fI18n.format(Messages.TURNING_POINT_INFO_DIALOG_INTRO), charStyle);
		
		document.insert(document.getTextLength(), 
				fI18n.format(Messages.TURNING_POINT_INFO_DIALOG_CONFIG_INFO_BEFORE_ICON), charStyle);
		
		// SwtImageAdapter wraps the SWT image so the document can hold it as an inline element
		// between the two configuration texts.
		document.insert(document.getTextLength(), 
				new SwtImageAdapter(WidgetFactory.getImage("application settings",
									IconFactory.getIcon("application settings"))));

		document.insert(document.getTextLength(), 
				fI18n.format(Messages.TURNING_POINT_INFO_DIALOG_CONFIG_INFO_AFTER_ICON), charStyle);
		
		document.insert(document.getTextLength(), 
				fI18n.format(Messages.TURNING_POINT_INFO_DIALOG_REMAINING_INFO), charStyle);
		
		// Hands the filled document back to the editor after all inserts.
		editor.setDocument(document);
		
		dialogArea.addDisposeListener(new DisposeListener() {
			
			@Override
			public void widgetDisposed(DisposeEvent e) {
				// Detaches the editor from the StyledText when the area is disposed, so it no
				// longer refers to the disposed widget.
				editor.setControl(null);
			}
		});
		
		return dialogArea;
	}

	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Uses the JFace OK label rather than a text formatted through fI18n.
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
	}

}
