/*
 * Builds a modeless settings dialog with one tab for user-interface settings and one for
 * autocorrection, both editing the same Settings object. setPage can be called before or after the
 * widgets exist: it stores the wanted page, and adoptPage applies it once the tab folder has been
 * created. The interface view reports restart-required changes through a listener, which shows or
 * hides a dark-red label placed at the left of the button bar. OK and Cancel only hide the shell,
 * so the same dialog and its state can be shown again.
 */
package com.obrivik.ui.swt.settingspanel;

import com.obrivik.i18n.I18n;
import com.obrivik.ui.swt.DocumentWindow;
import com.obrivik.ui.swt.ObriVik;
import com.obrivik.ui.swt.settings.Settings;
import com.obrivik.ui.swt.util.WidgetFactory;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

public class AppSettingsPanel extends Dialog {
	/**
	 * The constant order must match the tab creation order in createTabFolder, because adoptPage
	 * uses the ordinal as the tab index (INTERFACE is 0, AUTOCORRECTION is 1).
	 */
	public enum Page {
		INTERFACE,
		AUTOCORRECTION
	};

	private final I18n fI18n;
	private final Settings fAppSettings;
	private TabFolder fTabFolder;
	private UiAppSettingsView fUiSettingsView;
	private AutoCorrectAppSettingsView fAutoCorrectSettingsView;
	private AbstractAppSettingsView.Listener fViewListener;
	private Label fRestartRequiredLabel;
	private Page fInitialPage = Page.INTERFACE;
	private DocumentWindow fInvokedFromWindow;

	public AppSettingsPanel(I18n theI18n, Settings theAppSettings) {
		// A null parent shell makes the dialog top-level, and with blocking off, open() returns at
		// once instead of running its own event loop.
		super((Shell) null);
		fAppSettings = theAppSettings;
		fI18n = theI18n;
		setBlockOnOpen(false);
		setShellStyle(SWT.CLOSE | SWT.TITLE | SWT.RESIZE);
	}

	public final void setInvokedFromWindow(DocumentWindow theWindow) {
		fInvokedFromWindow = theWindow;
	}

	public final void setPage(Page thePage) {
		if (thePage == null) {
			thePage = Page.INTERFACE;
		}

		fInitialPage = thePage;
		adoptPage();
	}

	private void adoptPage() {
		// Before create() the tab folder is still null, so the page is only remembered here and
		// applied at the end of createTabFolder.
		if ((fTabFolder == null) || fTabFolder.isDisposed() || (fInitialPage == null)) {
			return;
		}

		fTabFolder.setSelection(fInitialPage.ordinal());
	}

	@Override
	public void create() {
		super.create();

		Shell shell = getShell();
		// Measured after the contents are built, so the dialog cannot be shrunk below the
		// preferred size of its tabs and button bar.
		shell.setMinimumSize(shell.computeSize(SWT.DEFAULT, SWT.DEFAULT));
	}

	@Override
	protected Point getInitialSize() {
		return new Point(450, 240);
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);

		newShell.setText(fI18n.format(Messages.AppSettingsPanel_Title));

		ObriVik.addAppShellIcons(newShell);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);

		// Created only once, so the same listener is reused if the dialog area is built again.
		if (fViewListener == null) {
			fViewListener = new AbstractAppSettingsView.Listener() {
				@Override
				public void restartRequiredChanged() {
					updateRestartRequiredVisibility();
				}
			};
		}

		createTabFolder(composite);

		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 10;
		layout.marginHeight = 10;
		composite.setLayout(layout);

		return composite;
	}

	private void createTabFolder(Composite parent) {
		fTabFolder = new TabFolder(parent, SWT.TOP);
		fTabFolder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		TabItem item;
		String title;

		item = new TabItem(fTabFolder, SWT.NONE);
		title = fI18n.format(Messages.AppSettingsPanel_TabTitleUI);
		item.setText(title);
		// The invoking window reaches the view only if setInvokedFromWindow was called before the
		// dialog was created.
		fUiSettingsView = new UiAppSettingsView(fTabFolder, fI18n, fAppSettings, fInvokedFromWindow);
		fUiSettingsView.setListener(fViewListener);
		item.setControl(fUiSettingsView);

		item = new TabItem(fTabFolder, SWT.NONE);
		title = fI18n.format(Messages.AppSettingsPanel_TabTitleAutoCorrect);
		item.setText(title);
		// This view gets no listener, so the restart-required label reflects the interface view
		// alone.
		fAutoCorrectSettingsView = new AutoCorrectAppSettingsView(fTabFolder, fI18n, fAppSettings);
		item.setControl(fAutoCorrectSettingsView);

		adoptPage();
	}

	private void updateRestartRequiredVisibility() {
		// JFace builds the dialog area before the button bar, so the interface view already exists
		// when addRestartRequiredLabels calls this.
		boolean restartRequired = fUiSettingsView.isRestartRequired();
		setRestartRequiredVisible(restartRequired);
	}

	private void setRestartRequiredVisible(boolean visible) {
		// The listener can fire before the button bar exists or after the dialog is disposed, so a
		// missing or disposed label is skipped.
		if ((fRestartRequiredLabel != null) && !fRestartRequiredLabel.isDisposed()) {
			WidgetFactory.setControlVisible(fRestartRequiredLabel, visible, true);
		}
	}

	private void addRestartRequiredLabels(Composite parent) {
		fRestartRequiredLabel = new Label(parent, SWT.NONE);
		String labelText = fI18n.format(Messages.AppSettingsPanel_RestartRequired);
		fRestartRequiredLabel.setText(labelText);
		fRestartRequiredLabel.setFont(WidgetFactory.getSystemSmallFont());
		fRestartRequiredLabel.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_DARK_RED));
		fRestartRequiredLabel.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
		updateRestartRequiredVisibility();
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Added before the OK button, so the label takes the first, leftmost column.
		addRestartRequiredLabels(parent);

		String buttonText = fI18n.format(com.obrivik.ui.swt.Messages.GENERAL_OK);
		createButton(parent, IDialogConstants.OK_ID, buttonText, true);

		if (parent.getLayout() instanceof GridLayout) {
			GridLayout layout = (GridLayout) parent.getLayout();
			// createButton adds a column for each button, so the label needs one more; after this
			// the bar has 2 columns (label and OK), and unequal widths keep the label from forcing
			// the button to its size.
			layout.numColumns += 1;
			layout.makeColumnsEqualWidth = false;
		}

		// Letting the bar fill the full width gives the label room to stretch instead of being
		// squeezed next to the button.
		if (parent.getLayoutData() instanceof GridData) {
			GridData layoutData = (GridData) parent.getLayoutData();
			layoutData.grabExcessHorizontalSpace = true;
			layoutData.horizontalAlignment = SWT.FILL;
		}
	}

	@Override
	protected void okPressed() {
		hideShell();
	}

	@Override
	protected void cancelPressed() {
		hideShell();
	}

	/**
	 * Hiding keeps the widgets and their state for the next showing; only a missing or disposed
	 * shell leads to close().
	 */
	private void hideShell() {
		Shell shell = getShell();
		if ((shell == null) || shell.isDisposed()) {
			close();
			return;
		}

		shell.setVisible(false);
	}
}
