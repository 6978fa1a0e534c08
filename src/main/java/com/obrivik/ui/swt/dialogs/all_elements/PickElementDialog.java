/*
 * Lets the user pick one script element from the whole document in a resizable options dialog.
 * addOptions embeds an ElementTree that fills the panel. Each selection change records the first
 * selected object if it is a ScriptElement, or null otherwise, and re-evaluates the OK button
 * through getOkEnabled. getSelectedElement returns the last recorded choice.
 */
package com.obrivik.ui.swt.dialogs.all_elements;

import com.obrivik.i18n.I18n;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptElement;
import com.obrivik.ui.swt.dialogs.OptionsDialog;
import com.obrivik.ui.swt.util.WidgetFactory;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

public class PickElementDialog extends OptionsDialog {
	private final ScriptDocument fDocument;

	private ScriptElement fSelectedElement;

	public PickElementDialog(Shell parent, I18n i18n, String title, String iconName, String okLabel, ScriptDocument doc) {
		super(parent, i18n, title, iconName, okLabel);

		setShellStyle(getShellStyle() | SWT.RESIZE);

		fDocument = doc;
	}

	@Override
	protected void addOptions(Composite panel) {
		ElementTree all = new ElementTree(fI18n, panel, SWT.NONE, fDocument);
		all.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		all.addSelectionListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				// Cleared first so that a group row or an empty selection leaves OK disabled.
				fSelectedElement = null;

				ISelection sel = event.getSelection();
				if (!sel.isEmpty() && sel instanceof IStructuredSelection) {
					Object element = ((IStructuredSelection) sel).getFirstElement();
					if (element instanceof ScriptElement) {
						fSelectedElement = (ScriptElement) element;
					}
				}

				updateOkButtonEnabled();
			}
		});
	}

	@Override
	protected int getMarginWidth() {
		// All three spacings are 5 units scaled through WidgetFactory.
		return WidgetFactory.getScaledSize(5);
	}

	@Override
	protected int getMarginHeight() {
		return WidgetFactory.getScaledSize(5);
	}

	@Override
	protected int getVerticalSpacing() {
		return WidgetFactory.getScaledSize(5);
	}

	@Override
	protected boolean getOkEnabled() {
		return fSelectedElement != null;
	}

	public final ScriptElement getSelectedElement() {
		return fSelectedElement;
	}
}
