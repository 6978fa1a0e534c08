/*
 * Shows a wrapping, margin-free label holding a localized message with a text level's name
 * substituted in, and lets callers change that name later.
 */
package com.obrivik.ui.swt.dialogs;

import com.obrivik.i18n.I18n;
import com.obrivik.ui.swt.Messages;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class TextLevelInactiveView extends Composite {
	private final I18n fI18n;
	private final Label fLabel;

	public TextLevelInactiveView(final Composite parent, final I18n i18n,
			String textLevelName) {
		super(parent, SWT.NONE);
		fI18n = i18n;
		fLabel = new Label(this, SWT.WRAP);
		fLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		// Must follow the assignments above, since it uses both fI18n and fLabel.
		setTextLevelName(textLevelName);

		final GridLayout layout = new GridLayout();
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		setLayout(layout);
	}

	public final void setTextLevelName(String textLevelName) {
		// Every placeholder occurrence is replaced, and replaceAll reads the name as a replacement
		// string, so "$" or "\" in it act as group references or escapes.
		String text = fI18n.format(Messages.TEXT_LEVEL_INACTIVE_VIEW_MESSAGE)
				.replaceAll("%TextLevel%", textLevelName);
		fLabel.setText(text);
	}
}
