package com.obrivik.ui.swt.util;

import com.obrivik.i18n.I18n;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

/**
 * A dialog that allows resizing.
 */
public class ResizableDialog extends Dialog {

	protected final I18n fI18n;

	/**
	 * Creates a new {@link ResizableDialog}.
	 * @param parent the parent {@link Shell}
	 */
	public ResizableDialog(I18n i18n, Shell parent) {
		super(parent);
		fI18n = i18n;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, com.obrivik.ui.swt.Messages.GENERAL_OK, true);
		createButton(parent, IDialogConstants.CANCEL_ID, com.obrivik.ui.swt.Messages.GENERAL_CANCEL, false);
	}

	@Override
	protected void initializeBounds() {
		super.initializeBounds();
		Shell shell = getShell();
		if (shell == null) {
			return;
		}
		// Runs after super has set the bounds. The minimum becomes the preferred size, so the user
		// cannot shrink the dialog below its contents.
		shell.setMinimumSize(shell.computeSize(SWT.DEFAULT, SWT.DEFAULT));
	}

	/**
	 * Returns whether this {@link ResizableDialog} allows resizing or not.
	 * @return whether this {@link ResizableDialog} allows resizing or not.
	 */
	protected boolean isResizable() {
		// Overrides Dialog's default so the shell gets resize trim.
		return true;
	}

	/**
	 * Returns the initial size of this {@link ResizableDialog}.
	 * @return the initial size of this {@link ResizableDialog}.
	 */
	protected Point getInitialSize() {
		// Scaled 400x300 is a floor; each side grows to the preferred size. For example, preferred
		// 520x250 gives 520 wide and the scaled 300 high.
		int width = WidgetFactory.getScaledSize(400);
		int height = WidgetFactory.getScaledSize(300);
		Shell shell = getShell();
		if (shell != null) {
			Point size = shell.computeSize(SWT.DEFAULT, SWT.DEFAULT);
			width = Math.max(width, size.x);
			height = Math.max(height, size.y);
		}
		return new Point(width, height);
	}

}
