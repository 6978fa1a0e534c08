/*
 * Options dialog for text-level exports that pairs a title-page checkbox with an embedded
 * ExportRangeUI. The range helper is created in the constructor, so plot and range accessors work
 * both before the dialog builds its controls and after it closes. addOptions builds the checkbox
 * from the current flag, then lets the helper add its plot and range controls.
 */
package com.obrivik.ui.swt.dialogs.pick_elements;

import com.obrivik.exporters.ExportLevel;
import com.obrivik.i18n.I18n;
import com.obrivik.model.Plot;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptElement;
import com.obrivik.ui.swt.Messages;
import com.obrivik.ui.swt.dialogs.OptionsDialog;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

/**
 * Options dialog for text level exports offering the title page option and the
 * element range selection.
 */
public class TextLevelOptionsDialog extends OptionsDialog {
	private final ExportRangeUI fExportRangeUI;
	/**
	 * Defaults to true; setPrependTitlePage before opening presets the checkbox, because
	 * addOptions reads this field.
	 */
	private boolean fPrependTitlePage = true;
	private boolean fKeepTextNotes = false;

	public TextLevelOptionsDialog(Shell parent, I18n i18n, ScriptDocument document, Plot originalPlot,
			ScriptElement activeElement, ExportLevel exportLevel, String title, String description, String closeLabel) {
		super(parent, i18n, title, description, closeLabel);
		// Created here, not in addOptions, so setRange can preset the range before the widgets
		// exist.
		fExportRangeUI = new ExportRangeUI(i18n, document, originalPlot, activeElement, exportLevel);
	}

	@Override
	protected void addOptions(Composite parent) {
		final Button titlePageButton = new Button(parent, SWT.CHECK);
		titlePageButton.setText(fI18n.format(Messages.MAIN_WINDOW_REPORT_PREPEND_TITLEPAGE));
		titlePageButton.setSelection(fPrependTitlePage);
		titlePageButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				setPrependTitlePage(titlePageButton.getSelection());
			}
		});

		fExportRangeUI.addInterface(parent, fI18n);
	}

	@Override
	protected boolean getOkEnabled() {
		// OK stays enabled whatever range is chosen; the from/to texts are not checked in this
		// dialog.
		return true;
	}

	public boolean getKeepTextNotes() {
		return fKeepTextNotes;
	}

	public void setPrependTitlePage(boolean prepend) {
		fPrependTitlePage = prepend;
	}

	public boolean getPrependTitlePage() {
		return fPrependTitlePage;
	}

	public Plot getSelectedPlot() {
		return fExportRangeUI.getSelectedPlot();
	}

	public void setRange(ExportRange range) {
		fExportRangeUI.setRange(range);
	}

	public ExportRange getRange() {
		return fExportRangeUI.getRange();
	}

	public String getRangeFromString() {
		return fExportRangeUI.getRangeFromString();
	}

	public String getRangeToString() {
		return fExportRangeUI.getRangeToString();
	}
}
