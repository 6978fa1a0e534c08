/*
 * Displays a fixed explanatory text about archive mode in a read-only styled-text editor, with an
 * OK button. The first message is inserted as a plain paragraph. The next three are appended as
 * dot-bulleted paragraphs with a hanging indent, and each insert goes at the current end of the
 * document, so the order of the calls sets the order of the text.
 */
package com.obrivik.ui.swt.dialogs;

import com.obrivik.i18n.I18n;
import com.obrivik.text.document.Document;
import com.obrivik.text.style.Bullet;
import com.obrivik.text.style.CharacterStyle;
import com.obrivik.text.style.ParagraphStyle;
import com.obrivik.text.style.ParagraphStyleData;
import com.obrivik.text.style.TabStop;
import com.obrivik.text.style.TextAlignment;
import com.obrivik.ui.swt.Messages;
import com.obrivik.ui.swt.text.StyledTextEditor;
import com.obrivik.ui.swt.text.TextVerifyEvent;
import com.obrivik.ui.swt.text.TextVerifyListener;
import com.obrivik.util.Length;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import com.obrivik.ui.swt.custom.StyledText;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * This dialog displays information on the archive mode.
 */
public class ArchiveModeInfoDialog extends TitledDialog {

	/**
	 * Creates a new archive mode info dialog.
	 * @param parentShell the parent shell to use
	 * @param i18n the i18n instance to use
	 */
	public ArchiveModeInfoDialog(final Shell parentShell, final I18n i18n) {
		super(parentShell, i18n, Messages.ARCHIVE_MODE_INFO_DIALOG_TITLE);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Control createDialogArea(final Composite parent) {
		final Composite composite = new Composite(parent, SWT.NONE);
		final GridLayout layout = new GridLayout();
		layout.marginHeight = 20;
		layout.verticalSpacing = 15;
		layout.marginWidth = 30;
		composite.setLayout(layout);
		
		// Three things keep the text read-only: the widget is not editable, it is disabled, and
		// every verify event is cancelled. The background is copied from the parent so the text
		// reads like a label.
		final StyledText styledText = new StyledText(composite, SWT.WRAP);
		styledText.setEditable(false);
		styledText.setEnabled(false);
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, false);
		data.widthHint = 300;
		styledText.setLayoutData(data);
		styledText.setBackground(composite.getBackground());
		
		final StyledTextEditor editor = new StyledTextEditor(fI18n, styledText);
		editor.addVerifyListener(new TextVerifyListener() {
			@Override
			public void verifyStyledTextAction(final TextVerifyEvent event) {
				event.cancel();
			}
		});
		
		final Document document = editor.getDocument();
		final CharacterStyle characterStyle = editor.getDefaultCharacterStyle();
		ParagraphStyle paragraphStyle = editor.getDefaultParagraphStyle();
		
		// The 50pt value is used twice, as the first tab stop and as the hanging indent of the
		// bullets, so the bullet text lines up with that tab stop. A second tab stop sits at
		// 150pt.
		final Length indent = new Length("50pt");
		final List<TabStop> tabStops;
		{
			final List<TabStop> list = new ArrayList<TabStop>();
			list.add(new TabStop(indent, TextAlignment.LEFT));
			list.add(new TabStop(new Length("150pt"), TextAlignment.LEFT));
			tabStops = Collections.unmodifiableList(list);
		}
		final ParagraphStyleData styleData = paragraphStyle.getStyleData();
		paragraphStyle = new ParagraphStyle(styleData.setTabStops(tabStops));
		// This first paragraph is inserted with only a character style. The tab-stop paragraph
		// style serves as the base for the bullet style built below.
		document.insert(document.getTextLength(), fI18n.format(Messages.ARCHIVE_MODE_INFO_DIALOG_INFO_1), characterStyle);
		
		final Bullet bullet = new Bullet(Bullet.Style.DOT);
		ParagraphStyleData paragraphStyleData = paragraphStyle.getStyleData();
		paragraphStyleData = paragraphStyleData
			.setBullet(bullet);
		// The left indent grows by 50pt while the first line moves back by 50pt, which gives a
		// hanging indent. For example, a base indent of 0 becomes 50pt, so the bullet starts at 0
		// and wrapped lines align at 50pt. Each bullet paragraph also gets 6pt of space below it.
		paragraphStyleData = paragraphStyleData
			.setLeftIndent(paragraphStyleData.getLeftIndent().add(indent))
			.setFirstLineIndent(indent.negate())
			.setParagraphSpacingBottom(new Length("6pt"));
		paragraphStyle = new ParagraphStyle(paragraphStyle, paragraphStyleData);
		// Each of the three inserts appends at the current text length, so the bullets follow the
		// intro paragraph in this order.
		document.insert(document.getTextLength(), fI18n.format(Messages.ARCHIVE_MODE_INFO_DIALOG_INFO_2), characterStyle, paragraphStyle);
		document.insert(document.getTextLength(), fI18n.format(Messages.ARCHIVE_MODE_INFO_DIALOG_INFO_3), characterStyle, paragraphStyle);
		document.insert(document.getTextLength(), fI18n.format(Messages.ARCHIVE_MODE_INFO_DIALOG_INFO_4), characterStyle, paragraphStyle);
		
		// Clearing the editor's control when the composite is disposed detaches it from the widget
		// being destroyed.
		composite.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(final DisposeEvent e) {
				editor.setControl(null);
			}
		});
		
		return composite;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void createButtonsForButtonBar(final Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, fI18n.format(Messages.GENERAL_OK), true);
	}

}
