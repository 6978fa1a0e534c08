package com.obrivik.ui.swt.util;

import org.eclipse.jface.action.ControlContribution;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * Item contribution with a label.
 */
public class LabelContribution extends ControlContribution {

	private String fText;
	private Label fLabel;
	private int fFixedWidth;
	private boolean fIsTitle;
	private boolean fIsSmall;

	/**
	 * Constructs a status line entry with the given ID, using a small font.
	 * 
	 * @param text The contribution's text.
	 * @param ID A unique identifier for this contribution or null if only one instance of this
	 *            contribution is added to a single manager.
	 */
	public LabelContribution(final String text, final String ID) {
		// Small font, no fixed width.
		this(text, ID, 0, false, true);
	}

	/**
	 * Constructs a status line entry with the given ID.
	 * 
	 * @param text The contribution's text.
	 * @param ID A unique identifier for this contribution or null if only one instance of this
	 *            contribution is added to a single manager.
	 * @param fixedWidth The with of the label in pixel or 0 to make it automatically large enough
	 *            given the text.
	 */
	public LabelContribution(final String text, final String ID, final int fixedWidth) {
		this(text, ID, fixedWidth, false, false);
	}

	/**
	 * Constructs a status line entry with the given ID.
	 * 
	 * @param text The contribution's text.
	 * @param ID A unique identifier for this contribution or null if only one instance of this
	 *            contribution is added to a single manager.
	 * @param isTitle True for a bold "title" font.
	 */
	public LabelContribution(final String text, final String ID, final boolean isTitle) {
		this(text, ID, 0, isTitle, false);
	}

	/**
	 * A title font takes precedence over the small font when both are requested.
	 */
	public LabelContribution(final String text, final String ID, final int fixedWidth,
								final boolean isTitle, final boolean isSmall) {
		super(ID);
		fText = text;
		fFixedWidth = fixedWidth;
		fIsTitle = isTitle;
		fIsSmall = isSmall;
	}

	@Override
	protected Control createControl(final Composite parent) {
		final Composite composite = new Composite(parent, SWT.NONE);
		final GridLayout layout = new GridLayout();
		// Keeps the default horizontal margin only on the right. The left, top and bottom margins
		// are zero.
		layout.marginRight = layout.marginWidth;
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		composite.setLayout(layout);

		fLabel = new Label(composite, SWT.RIGHT);
		if (fIsTitle) {
			fLabel.setFont(WidgetFactory.getSystemBoldFont());
		} else if (fIsSmall) {
			fLabel.setFont(WidgetFactory.getSystemSmallFont());
		}
		// The label is right-aligned and grabs spare space in both directions.
		final GridData labelData = new GridData(GridData.END, GridData.CENTER, true, true);
		if (fFixedWidth > 0) {
			// The fixed width is used as a minimum width, never below the label's measured size.
			labelData.minimumWidth = Math.max(fLabel.computeSize(SWT.DEFAULT, SWT.DEFAULT).x,
												fFixedWidth);
		}
		fLabel.setLayoutData(labelData);
		fLabel.setText(fText);
		return composite;
	}

	/**
	 * Before createControl, or after the label is disposed, only the stored text changes.
	 * Otherwise the label's parent is laid out again so its size follows the new text.
	 */
	public void setText(final String text) {
		if (fText.equals(text)) {
			return;
		} else {
			fText = text;
			if (fLabel != null && !fLabel.isDisposed()) {
				fLabel.setText(fText);
				fLabel.getParent().layout(true);
			}
		}
	}
}
