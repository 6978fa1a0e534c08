/*
 * Builds a resizable two-tab dialog: one tab edits how tracked changes are displayed, the other
 * manages revisions. Every widget writes its change straight into the shared
 * ChangeDisplaySettings, RevisionManager or AuthorManager as the user edits. Cancel puts back the
 * display values that the constructor snapshotted. Listeners registered on the settings and on the
 * two managers keep the widgets in step with outside changes, and each one is removed when its
 * widget is disposed. The display tab must be built before the revisions tab, because revision
 * adoption rewrites the show-revisions combo that the display tab creates.
 */
package com.obrivik.ui.swt.changes;

import static com.obrivik.ui.swt.util.WidgetFactory.newGrid;

import com.obrivik.i18n.I18n;
import com.obrivik.model.changes.AuthorInfo;
import com.obrivik.model.changes.AuthorManager;
import com.obrivik.model.changes.ChangeDisplaySettings;
import com.obrivik.model.changes.ChangeHighlightType;
import com.obrivik.model.changes.InlineColorMode;
import com.obrivik.model.changes.RevisionInfo;
import com.obrivik.model.changes.RevisionManager;
import com.obrivik.model.changes.RevisionManager.DeleteRevisionMode;
import com.obrivik.model.changes.ShowRevisionsMode;
import com.obrivik.ui.swt.ObriVik;
import com.obrivik.ui.swt.property.ColorSwatch;
import com.obrivik.ui.swt.util.MenuCombo;
import com.obrivik.ui.swt.util.ResizableDialog;
import com.obrivik.ui.swt.util.WidgetFactory;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.ColorDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;

/**
 * Modal editor for change display settings and revisions; its two pages are tabs in fTabFolder,
 * and the Page ordinal doubles as the tab index.
 */
public class ChangesConfigDialog extends ResizableDialog {
	private final AuthorManager fAuthorManager;
	private TabFolder fTabFolder;

	/**
	 * Declaration order must match the order in which createTabFolder adds the tabs, since
	 * adoptPage selects the tab by ordinal.
	 */
	public enum Page {
		DISPLAY_SETTINGS, REVISIONS
	};

	/**
	 * Tab to show once the folder exists; setPage may set it before or after the dialog area is
	 * created.
	 */
	private Page fInitialPage = Page.DISPLAY_SETTINGS;

	/**
	 * Snapshots the current display settings, the current revision and its margin character so
	 * that cancelPressed can restore them. With no current revision the margin character snapshot
	 * is the empty string.
	 */
	public ChangesConfigDialog(I18n i18n, Shell parentShell,
			RevisionManager revisionManager, AuthorManager authorManager,
			ChangeDisplaySettings displaySettings) {
		super(i18n, parentShell);

		fRevisionManager = revisionManager;
		fAuthorManager = authorManager;

		fSettings = displaySettings;
		fHighlights = displaySettings.getEnabledHighlights();
		fInlineColorMode = displaySettings.getInlineColorMode();
		fUnderlineText = displaySettings.getUnderlineText();
		fCurrentRevision = fRevisionManager.getCurrentRevision();
		fMarginCharacter = fCurrentRevision != null ? fCurrentRevision
				.getMarginCharacter() : "";
		fDisabledAuthors = displaySettings.getDisabledAuthors();
		fRecordTimestamps = displaySettings.getRecordTimestamps();
		fHighlightCheckBoxen = new ArrayList<HighlightCheckBox>();
	}

	@Override
	public void configureShell(Shell shell) {
		super.configureShell(shell);
		ObriVik.addAppShellIcons(shell);
		shell.setText(Messages.CHANGES_CHANGE_DISPLAY_REVISIONS_TITLE);
	}

	/**
	 * After the tabs are built, setSelectedRevision selects the current revision in the revisions
	 * table. A settings listener is attached for the life of the area and removed again on
	 * dispose.
	 */
	@Override
	public Composite createDialogArea(Composite parent) {
		Composite result = (Composite) super.createDialogArea(parent);
		createTabFolder(result);

		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 10;
		layout.marginHeight = 10;
		result.setLayout(layout);

		setSelectedRevision(fCurrentRevision);

		final ChangeDisplaySettings.Listener settingsListener = new ChangeDisplaySettingsListener();
		fSettings.addListener(settingsListener);
		result.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				fSettings.removeListener(settingsListener);
			}
		});

		return result;
	}

	@Override
	protected void cancelPressed() {
		fSettings.setHighlights(fHighlights);
		fSettings.setInlineColorMode(fInlineColorMode);
		fSettings.setUnderlineText(fUnderlineText);
		if (fCurrentRevision != null)
			fCurrentRevision.setMarginCharacter(fMarginCharacter, false);
		fSettings.setDisabledAuthors(fDisabledAuthors);
		fSettings.setRecordTimestamps(fRecordTimestamps);
		super.cancelPressed();
	}

	/**
	 * A null page falls back to DISPLAY_SETTINGS; when the folder already exists the tab switches
	 * at once.
	 */
	public final void setPage(Page page) {
		fInitialPage = page != null ? page : Page.DISPLAY_SETTINGS;
		adoptPage();
	}

	/**
	 * Does nothing until createTabFolder has run, so an early setPage call only records the page
	 * and createTabFolder applies it later.
	 */
	private void adoptPage() {
		if (fTabFolder == null || fTabFolder.isDisposed())
			return;
		if (fInitialPage == null)
			return;

		fTabFolder.setSelection(fInitialPage.ordinal());
	}

	/**
	 * Order matters here: the display page creates fShowRevisionsModeCombo, and the revisions page
	 * then calls adoptSelectedRevision, which writes to that combo.
	 */
	private void createTabFolder(Composite parent) {
		fTabFolder = new TabFolder(parent, SWT.TOP);
		fTabFolder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		TabItem settingsPage = new TabItem(fTabFolder, SWT.NONE);
		settingsPage.setText(Messages.CHANGES_DISPLAY_SETTINGS_PAGE);
		settingsPage.setControl(createDisplaySettingsPage(fTabFolder));

		TabItem revisionsPage = new TabItem(fTabFolder, SWT.NONE);
		revisionsPage.setText(Messages.CHANGES_MANAGE_REVISIONS_PAGE);
		revisionsPage.setControl(createManageRevisionsGroup(fTabFolder));

		adoptPage();
	}

	// /////////// Display settings

	/**
	 * Create widgets for the change display settings tab.
	 * 
	 * @param parent
	 *            Parent composite
	 * @return Container for tab contents
	 */
	private Composite createDisplaySettingsPage(Composite parent) {
		// updateEnabledHighlights has to run after createDisplayGroup, because it enables the
		// inline color combo, the underline check box and the margin text that the group creates.
		Composite result = newGrid(parent).setGrabExtraSpace(true).create();
		createDisplayGroup(result);
		updateEnabledHighlights();
		createAuthorsGroup(result);
		return result;
	}

	/**
	 * A check-list of authors in which a checked row means the author's changes are shown.
	 * Clicking the row text, as opposed to the check box, opens a color picker for that author.
	 */
	private Composite createAuthorsGroup(Composite parent) {
		Composite result = newGrid(parent).setGrabExtraSpace(true).create();

		new Label(result, SWT.NONE)
				.setText(Messages.CHANGES_SHOW_CHANGES_FROM_AUTHORS);

		final CheckboxTableViewer viewer = CheckboxTableViewer.newCheckList(
				result, SWT.BORDER | SWT.V_SCROLL);
		String[] columnProperties = new String[] { Messages.CHANGES_AUTHOR };
		viewer.setColumnProperties(columnProperties);
		viewer.getTable().setLayoutData(
				new GridData(SWT.FILL, SWT.FILL, true, true));

		viewer.setContentProvider(new ListContentProvider());
		viewer.setLabelProvider(new ListLabelProvider(columnProperties[0]));

		List<AuthorInfo> items = fAuthorManager.getAuthors();
		viewer.setInput(items);
		// Every author starts checked unless its ID appears in the disabled-author snapshot taken
		// at construction.
		for (AuthorInfo author : items)
			viewer.setChecked(author, !fDisabledAuthors.contains(author
					.getID()));

		viewer.addCheckStateListener(new ICheckStateListener() {
			public void checkStateChanged(CheckStateChangedEvent event) {
				if (!(event.getElement() instanceof AuthorInfo))
					return;
				AuthorInfo author = (AuthorInfo) event.getElement();
				// Unchecking disables the author: checked false gives setAuthorDisabled(id, true).
				fSettings.setAuthorDisabled(author.getID(), !event.getChecked());
			}
		});

		setupChangeColorListener(viewer.getTable());

		// Only authorChanged matters here: it refreshes that row's label. The other callbacks are
		// left empty.
		final AuthorManager.Listener listener = new AuthorManager.Listener() {
			public void authorAdded(AuthorInfo author) {
			}

			public void authorChanged(AuthorInfo author) {
				viewer.refresh(author, true);
			}

			public void authorRemoved(AuthorInfo author) {
			}

			public void currentAuthorChanged(AuthorInfo currentAuthor) {
			}
		};
		fAuthorManager.addListener(listener);
		viewer.getTable().addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				fAuthorManager.removeListener(listener);
			}
		});

		// With no authors at all, a small grey wrapped note appears below the empty list.
		if (fAuthorManager.getAuthors().isEmpty()) {
			Label note = new Label(result, SWT.WRAP);
			GridData data = new GridData(GridData.FILL, GridData.CENTER,
					true, false);
			data.widthHint = WidgetFactory.getScaledSize(200);
			note.setLayoutData(data);
			note.setFont(WidgetFactory.getSystemSmallFont());
			note.setForeground(note.getDisplay().getSystemColor(
					SWT.COLOR_DARK_GRAY));
			note.setText(Messages.CHANGES_NO_CHANGES_YET);
		}

		return result;
	}

	/**
	 * Left clicks more than 30 pixels from the left edge open a color dialog for the row under the
	 * pointer. The dialog is deferred with asyncExec so that it opens after the mouse event has
	 * been handled.
	 */
	private void setupChangeColorListener(final Table table) {
		table.addListener(SWT.MouseDown, new Listener() {
			public void handleEvent(Event event) {
				// For example, a click at x = 12 lands on the check box and is left to the viewer,
				// while x = 80 is treated as a color click.
				if (event.x < 30) // Don't interfere with check box
					return;
				if (event.button != 1)
					return;
				// Cancels the default handling of the left click, so a color click is not treated
				// as a normal click by the table.
				event.doit = false;

				final NamedElement element = elementForMousePos(table, event.x,
						event.y);
				if (element == null)
					return;

				final int x = event.x;
				final int y = event.y;
				Display display = event.display;
				// By the time the runnable runs the dialog may have closed, so it checks whether
				// the table is disposed first.
				display.asyncExec(new Runnable() {
					public void run() {
						if (table.isDisposed())
							return;
						selectColor(element, table, x, y);
					}
				});
			}
		});
	}

	private NamedElement elementForMousePos(Table table, int x, int y) {
		return elementForTableItem(table.getItem(new Point(x, y)));
	}

	/**
	 * Gives null for an empty spot and also when the item's data is not a NamedElement, because
	 * the failed cast is swallowed.
	 */
	private NamedElement elementForTableItem(TableItem item) {
		if (item == null)
			return null;
		NamedElement result = null;
		try {
			result = (NamedElement) item.getData();
		} catch (Throwable e) {
		}
		return result;
	}

	/**
	 * Seeds the SWT ColorDialog with the element's current color, converted to RGB. A null result
	 * means the user cancelled, and the element keeps its color.
	 */
	private void selectColor(NamedElement element, Table table, int x, int y) {
		ColorDialog dialog = new ColorDialog(table.getShell(), SWT.NONE);

		com.obrivik.textengine.Color color = element.getColor();
		dialog.setRGB(new RGB(color.getRed(), color.getGreen(), color.getBlue()));
		dialog.setText(com.obrivik.ui.swt.property.Messages.PROPERTY_EDITORS_SELECT_COLOR);

		RGB rgb = dialog.open();
		if (rgb != null) {
			element.setColor(new com.obrivik.textengine.Color(rgb.red,
					rgb.green, rgb.blue));
		}
	}

	/**
	 * Lays out, top to bottom: the show-revisions label and combo, the inline highlight check box
	 * with its color mode combo and underline box, the margin-mark check box beside its character
	 * field, and the record-timestamps check box.
	 */
	private Composite createDisplayGroup(Composite parent) {
		Composite result = newGrid(parent).setGrabExtraWidth(true).create();

		Composite imb = WidgetFactory.createGridComposite(result, 2, false, 0);
		new Label(imb, SWT.NONE).setText(Messages.CHANGES_SHOW_REVISIONS_LABEL);
		createShowRevisionsModeCombo(imb);

		createHighlightChechBox(result, ChangeHighlightType.INLINE,
				Messages.CHANGES_HIGHLIGHT_INLINE);
		createInlineColorModeCombo(result);
		createUnderlineTextCheckBox(result);

		imb = WidgetFactory.createGridComposite(result, 2, false, 0);
		createHighlightChechBox(imb, ChangeHighlightType.LINE_MARK,
				Messages.CHANGES_HIGHLIGHT_MARGIN);
		createMarginCharacterText(imb);

		// The button is kept both in a field, so the settings listener can sync it, and in a final
		// local for the anonymous listener.
		final Button recordTimestampsButton = fRecordTimestampsButton = new Button(result, SWT.CHECK);
		recordTimestampsButton.setText(Messages.CHANGES_RECORD_TIMESTAMPS);
		recordTimestampsButton.setSelection(fRecordTimestamps);
		recordTimestampsButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				fSettings.setRecordTimestamps(recordTimestampsButton
						.getSelection());
			}
		});

		return result;
	}

	/**
	 * Links a check box to the highlight type it toggles, so that updateEnabledHighlights can
	 * resync every box from the settings in one pass.
	 */
	private static class HighlightCheckBox {
		private final Button fButton;
		private final ChangeHighlightType fHighlight;

		HighlightCheckBox(Button button, ChangeHighlightType highlight) {
			fButton = button;
			fHighlight = highlight;
		}

		/**
		 * Sets the selection only when it differs from the settings, which avoids redundant widget
		 * updates.
		 */
		void updateButton(EnumSet<ChangeHighlightType> enabledHighlights) {
			boolean enabled = enabledHighlights.contains(fHighlight);
			if (enabled != fButton.getSelection())
				fButton.setSelection(enabled);
		}
	}

	/**
	 * The initial state comes from the highlight snapshot. Each toggle writes to the settings and
	 * then re-derives all highlight boxes and their dependent widgets.
	 */
	private Button createHighlightChechBox(Composite parent,
			final ChangeHighlightType highlight, String text) {
		final Button button = new Button(parent, SWT.CHECK);
		button.setText(text);
		button.setSelection(fHighlights.contains(highlight));
		button.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				fSettings.setHighlightEnabled(highlight,
						button.getSelection());
				updateEnabledHighlights();
			}
		});

		fHighlightCheckBoxen
				.add(new HighlightCheckBox(button, highlight));
		return button;
	}

	/**
	 * The inline color combo and the underline box are enabled only while INLINE is on, and the
	 * margin character field only while LINE_MARK is on.
	 */
	private void updateEnabledHighlights() {
		EnumSet<ChangeHighlightType> enabledHighlights = fSettings
				.getEnabledHighlights();
		for (HighlightCheckBox check : fHighlightCheckBoxen)
			check.updateButton(enabledHighlights);
		boolean hasInline = enabledHighlights.contains(ChangeHighlightType.INLINE);
		boolean hasMargin = enabledHighlights.contains(ChangeHighlightType.LINE_MARK);
		fInlineColorModeCombo.setEnabled(hasInline);
		fUnderlineTextCheckBox.setEnabled(hasInline);
		fMarginCharacterText.setEnabled(hasMargin);
	}

	/**
	 * With a current revision named Draft, the result is the current-revision message followed by
	 * " (Draft)". With no current revision only the message is used.
	 */
	private static String getShowActiveRevisionOnlyLabel(
			RevisionInfo currentRevision) {
		String result = Messages.CHANGES_SHOW_REVISIONS_CURRENT;
		if (currentRevision != null)
			result = result + " (" + currentRevision.getName() + ")";
		return result;
	}

	/**
	 * Entries follow ShowRevisionsMode.values() order, so combo index and enum ordinal map to each
	 * other in both directions, as select() and values()[selection] use.
	 */
	private void createShowRevisionsModeCombo(Composite parent) {
		fShowRevisionsModeCombo = new MenuCombo(parent, null);
		for (ShowRevisionsMode mode : ShowRevisionsMode.values()) {
			String label;
			switch (mode) {
			case CURRENT_REVISION:
				label = getShowActiveRevisionOnlyLabel(fCurrentRevision);
				break;
			case ALL_REVISIONS:
				label = Messages.CHANGES_SHOW_REVISIONS_ALL;
				break;
			default:
				Logger.getLogger(getClass()).warn(
						"Unimplemented show revisions mode");
				continue;
			}
			fShowRevisionsModeCombo.add(label);
		}
		fShowRevisionsModeCombo.select(fSettings.getShowRevisionsMode()
				.ordinal());

		fShowRevisionsModeCombo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				int selection = fShowRevisionsModeCombo.getSelectionIndex();
				fSettings.setShowRevisionsMode(ShowRevisionsMode.values()[selection]);
			}
		});
		fShowRevisionsModeCombo.setLayoutData(new GridData(
				GridData.FILL_BOTH));
	}

	/**
	 * Same index-to-ordinal scheme as the show-revisions combo, here for InlineColorMode.
	 */
	private void createInlineColorModeCombo(Composite parent) {
		fInlineColorModeCombo = new MenuCombo(parent, null);
		for (InlineColorMode mode : InlineColorMode.values()) {
			String label;
			switch (mode) {
			case AUTHOR_COLOR:
				label = Messages.CHANGES_COLOR_MODE_AUTHOR;
				break;
			case AUTHOR_COLOR_BG:
				label = Messages.CHANGES_COLOR_MODE_AUTHOR_BG;
				break;
			case REVISION_COLOR:
				label = Messages.CHANGES_COLOR_MODE_REVISION;
				break;
			case REVISION_COLOR_BG:
				label = Messages.CHANGES_COLOR_MODE_REVISION_BG;
				break;
			default:
				Logger.getLogger(getClass()).warn(
						"Unimplemented inline color mode");
				continue;
			}
			fInlineColorModeCombo.add(label);
		}
		fInlineColorModeCombo.select(fSettings.getInlineColorMode().ordinal());

		fInlineColorModeCombo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				int selection = fInlineColorModeCombo.getSelectionIndex();
				fSettings.setInlineColorMode(InlineColorMode.values()[selection]);
			}
		});
		fInlineColorModeCombo.setLayoutData(new GridData(
				GridData.FILL_BOTH));
	}

	private void createUnderlineTextCheckBox(Composite parent) {
		fUnderlineTextCheckBox = new Button(parent, SWT.CHECK);
		fUnderlineTextCheckBox.setText(Messages.CHANGES_HIGHLIGHT_UNDERLINE);
		fUnderlineTextCheckBox.setSelection(fUnderlineText);
		fUnderlineTextCheckBox.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				fSettings.setUnderlineText(fUnderlineTextCheckBox
						.getSelection());
			}
		});
	}

	/**
	 * Edits the current revision's margin character, limited to one character. Without a current
	 * revision, typing changes nothing.
	 */
	private void createMarginCharacterText(Composite parent) {
		fMarginCharacterText = new Text(parent, SWT.SINGLE | SWT.BORDER);
		fMarginCharacterText.setTextLimit(1);
		fMarginCharacterText.setText(fMarginCharacter);
		fMarginCharacterText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				if (fCurrentRevision != null)
					fCurrentRevision.setMarginCharacter(
							fMarginCharacterText.getText(), false);
			}
		});
		fMarginCharacterText.setLayoutData(new GridData(
				GridData.FILL_BOTH));
		// The field is visible only while the show-revisions mode is CURRENT_REVISION.
		adoptMarginTextVisibility(fSettings.getShowRevisionsMode());
	}

	/**
	 * Responds only to changes of show-revisions mode and timestamp recording, mirroring them into
	 * the widgets. The other callbacks are left empty.
	 */
	private class ChangeDisplaySettingsListener implements
			ChangeDisplaySettings.Listener {
		public void underlineTextChanged(ChangeDisplaySettings settings) {
		}

		public void inlineColorModeChanged(ChangeDisplaySettings settings) {
		}

		public void highlightsChanged(ChangeDisplaySettings settings) {
		}

		public void disabledAuthorsChanged(ChangeDisplaySettings settings) {
		}

		/**
		 * Skips the update if the combo is not yet created or already disposed. Otherwise it
		 * reselects only on a mismatch and re-evaluates whether the margin field is visible.
		 */
		public void showRevisionsModeChanged(ChangeDisplaySettings settings) {
			if (widgetInvalid(fShowRevisionsModeCombo))
				return;
			ShowRevisionsMode mode = settings.getShowRevisionsMode();
			int selection = mode.ordinal();
			if (fShowRevisionsModeCombo.getSelectionIndex() != selection)
				fShowRevisionsModeCombo.select(selection);
			adoptMarginTextVisibility(mode);
		}

		public void recordTimestampsChanged(ChangeDisplaySettings settings) {
			if (widgetInvalid(fRecordTimestampsButton))
				return;
			boolean recordTimestamps = settings.getRecordTimestamps();
			if (fRecordTimestampsButton.getSelection() != recordTimestamps)
				fRecordTimestampsButton.setSelection(recordTimestamps);
		}

		private boolean widgetInvalid(Widget widget) {
			return widget == null || widget.isDisposed();
		}
	}

	// /////////// Revisions

	/**
	 * Create widgets for the revisions tab.
	 * 
	 * @param parent
	 *            Parent composite
	 * @return Container for tab contents
	 */
	public Composite createManageRevisionsGroup(Composite parent) {
		Composite result = newGrid(parent).setGrabExtraSpace(true).create();
		createRevisionsGroup(result);
		createSettingsGroup(result);

		adoptSelectedRevision();

		return result;
	}

	private Composite createRevisionsGroup(Composite parent) {
		Composite result = newGrid(parent).setGrabExtraSpace(true).create();
		fRevisionsTable = new TableViewer(result, SWT.BORDER
				| SWT.V_SCROLL);
		String[] columnProperties = new String[] { Messages.CHANGES_REVISION };
		fRevisionsTable.setColumnProperties(columnProperties);
		fRevisionsTable.getTable().setLayoutData(
				new GridData(SWT.FILL, SWT.FILL, true, true));

		fRevisionsTable.setContentProvider(new ListContentProvider());
		// Adds the active-revision suffix to the row whose ID equals the manager's current
		// revision ID, so that row stands out.
		fRevisionsTable
				.setLabelProvider(new ListLabelProvider(columnProperties[0]) {
					@Override
					public String getColumnText(Object element, int columnIndex) {
						String result = super.getColumnText(element,
								columnIndex);
						if (result == null)
							return result;

						if (element instanceof RevisionInfo
								&& ((RevisionInfo) element)
										.getID()
										.equals(fRevisionManager
												.getCurrentRevisionID()))
							result += Messages.CHANGES_ACTIVE_REVISION_EXTENSION;

						return result;
					}
				});
		setRevisionsInput(fRevisionsTable);

		fRevisionsTable
				.addSelectionChangedListener(new ISelectionChangedListener() {
					public void selectionChanged(SelectionChangedEvent event) {
						// adoptRevisionSettingsWidgets calls setSelection on this table, which
						// fires this listener; the flag stops that from feeding back into
						// setSelectedRevision.
						if (fAdoptingRevision)
							return; // ignore events sent while the table is
									// re-selecting the revision.
						ISelection selection = event.getSelection();
						if (!(selection instanceof IStructuredSelection))
							return;
						Object selectedElement = ((IStructuredSelection) selection)
								.getFirstElement();
						// An empty selection gives a null first element, which clears the selected
						// revision. Elements of any other type are ignored.
						if (selectedElement != null
								&& !(selectedElement instanceof RevisionInfo))
							return;
						setSelectedRevision((RevisionInfo) selectedElement);
					}
				});

		// Adding, removing or activating a revision reloads the whole list. A rename or a color
		// change only relabels that row.
		final RevisionManager.Listener revisionListener = new RevisionManager.Listener() {
			public void revisionAdded(RevisionInfo revision) {
				setRevisionsInput(fRevisionsTable);
			}

			public void revisionRemoved(RevisionInfo revision) {
				setRevisionsInput(fRevisionsTable);
			}

			public void currentRevisionChanged(RevisionInfo revision) {
				setRevisionsInput(fRevisionsTable);
				updateWidgets(revision);
			}

			public void nameChanged(RevisionInfo revision) {
				fRevisionsTable.refresh(revision, true);
			}

			public void colorChanged(RevisionInfo revision) {
				fRevisionsTable.refresh(revision, true);
			}

			// Refreshes the detail editor if this is the selected revision, and the display-page
			// margin field if this is the revision that was current when the dialog opened.
			public void marginCharacterChanged(RevisionInfo revision) {
				if (revision.equals(fSelectedRevision))
					adoptSelectedRevision();
				if (revision.equals(fCurrentRevision))
					fMarginCharacterText.setText(revision.getMarginCharacter());
			}

			// After activation the selected revision's widgets are readopted, so the Activate
			// button is disabled for the now-current revision.
			private void updateWidgets(RevisionInfo revision) {
				if (revision == null)
					return;
				if (revision.equals(fSelectedRevision))
					adoptRevisionSettingsWidgets();
			}
		};
		fRevisionManager.addListener(revisionListener);
		fRevisionsTable.getTable().addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				fRevisionManager.removeListener(revisionListener);
			}
		});

		return result;
	}

	private void setRevisionsInput(TableViewer table) {
		table.setInput(fRevisionManager.getRevisions());
	}

	private Composite createSettingsGroup(Composite parent) {
		Composite result = newGrid(parent).setColumns(2).setGrabExtraWidth(true)
				.create();

		new Label(result, SWT.NONE).setText(fI18n
				.format(Messages.CHANGES_REVISION_NAME_LABEL));
		fNameInput = new Text(result, SWT.SINGLE | SWT.BORDER);
		// Programmatic setText during adoption also fires modify events, so the flag check keeps
		// those from being written back as renames.
		fNameInput.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				if (fAdoptingRevision || fSelectedRevision == null)
					return;
				fSelectedRevision.setName(fNameInput.getText());
			}
		});
		fNameInput.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		new Label(result, SWT.NONE).setText(fI18n
				.format(Messages.CHANGES_HIGHLIGHT_MARGIN));
		fMarginCharacterInput = new Text(result, SWT.SINGLE | SWT.BORDER);
		fMarginCharacterInput.setTextLimit(1);
		fMarginCharacterInput.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				if (fAdoptingRevision || fSelectedRevision == null)
					return;
				fSelectedRevision.setMarginCharacter(
						fMarginCharacterInput.getText(), false);
			}
		});
		fMarginCharacterInput.setLayoutData(new GridData(SWT.FILL, SWT.CENTER,
				true, false));

		new Label(result, SWT.NONE).setText(fI18n
				.format(Messages.CHANGES_REVISION_COLOR_LABEL));
		// The swatch reads and writes the selected revision's color. With nothing selected
		// getColor yields null and setColor does nothing.
		fColorInput = new ColorSwatch(fI18n, result,
				Messages.CHANGES_REVISION_COLOR_LABEL) {
			@Override
			protected boolean isValid() {
				return true;
			}

			@Override
			protected com.obrivik.textengine.Color getColor() {
				return fSelectedRevision != null ? fSelectedRevision.getColor()
						: null;
			}

			@Override
			protected void setColor(com.obrivik.textengine.Color color) {
				if (fSelectedRevision != null)
					fSelectedRevision.setColor(color);
			}
		};

		Composite buttons = newGrid(result).setColumns(3)
				.setGrabExtraWidth(true).setMargins(0).setFillModeWidth(3)
				.setHorizontalSpan(2).create();
		fNewRevisionButton = new Button(buttons, SWT.PUSH);
		fNewRevisionButton.setText(Messages.CHANGES_NEW_REVISION);
		fNewRevisionButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The new revision is selected at once so that its name can be edited right away.
				RevisionInfo revision = fRevisionManager.createRevision();
				setSelectedRevision(revision);
			}
		});
		fActivateButton = new Button(buttons, SWT.PUSH);
		fActivateButton.setText(Messages.CHANGES_ACTIVATE_REVISION);
		fActivateButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				activateRevision(fSelectedRevision);
			}
		});
		fDeleteButton = new Button(buttons, SWT.PUSH);
		fDeleteButton.setText(Messages.CHANGES_DELETE_REVISION);
		fDeleteButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				deleteRevision(fSelectedRevision);
			}
		});

		return result;
	}

	/**
	 * Compares by identity, so choosing the revision that is already selected causes no refresh.
	 */
	private void setSelectedRevision(RevisionInfo revision) {
		if (fSelectedRevision == revision)
			return;
		fSelectedRevision = revision;
		adoptSelectedRevision();
	}

	private void adoptSelectedRevision() {
		adoptRevisionSettingsWidgets();
	}

	/**
	 * Pushes fSelectedRevision into every detail widget and the table selection while
	 * fAdoptingRevision is set. The finally block clears the flag even if a widget update throws,
	 * so later user edits are not ignored.
	 */
	private void adoptRevisionSettingsWidgets() {
		try {
			fAdoptingRevision = true;
			// Item 0 of the show-revisions combo is relabelled so that the revision name in
			// parentheses follows the current revision.
			fShowRevisionsModeCombo.setItem(0,
					getShowActiveRevisionOnlyLabel(fRevisionManager.getCurrentRevision()));
			StructuredSelection selection;
			if (fSelectedRevision != null) {
				selection = new StructuredSelection(fSelectedRevision);
				fNameInput.setText(fSelectedRevision.getName());
				fMarginCharacterInput.setText(fSelectedRevision
						.getMarginCharacter());
			} else {
				selection = new StructuredSelection();
				fNameInput.setText("");
				fMarginCharacterInput.setText("");
			}
			fRevisionsTable.setSelection(selection, true);
			boolean enabled = fSelectedRevision != null;
			fNameInput.setEnabled(enabled);
			fMarginCharacterInput.setEnabled(enabled);
			fDeleteButton.setEnabled(enabled);
			// Activate is offered only for a selected revision that is not current. The && stops
			// equals from being called on a null selection.
			fActivateButton.setEnabled(enabled
					&& !fSelectedRevision.equals(
							fRevisionManager.getCurrentRevision()));
			fColorInput.setEnabled(enabled);
			// Makes the swatch re-read getColor, so it shows the new selection's color.
			fColorInput.update();
		} finally {
			fAdoptingRevision = false;
		}
	}

	/**
	 * The display-page margin field is shown only in CURRENT_REVISION mode.
	 */
	private void adoptMarginTextVisibility(ShowRevisionsMode mode) {
		WidgetFactory
				.setControlVisible(
						fMarginCharacterText,
						ShowRevisionsMode.CURRENT_REVISION.equals(mode),
						true);
	}

	private void activateRevision(RevisionInfo revision) {
		fRevisionManager.setCurrentRevision(revision);
	}

	/**
	 * A revision with no attributed changes is deleted with ACCEPT_CHANGES without asking.
	 * Otherwise the user chooses: button 0 accepts, button 1 rejects, and Cancel or closing the
	 * dialog leaves the revision in place.
	 */
	private void deleteRevision(RevisionInfo revision) {
		DeleteRevisionMode mode = DeleteRevisionMode.ACCEPT_CHANGES;
		if (fRevisionManager.hasAttributedChanges(revision)) {
			MessageDialog dialog = new MessageDialog(
					getShell(),
					fI18n.format(Messages.CHANGES_REVISION_HAS_CHANGES_TITLE),
					null,
					fI18n.format(Messages.CHANGES_REVISION_HAS_CHANGES_MESSAGE),
					MessageDialog.QUESTION,
					new String[] {
							fI18n
									.format(Messages.CHANGES_ACCEPT_ALL_VISIBLE_CHANGES),
							fI18n
									.format(Messages.CHANGES_REJECT_ALL_VISIBLE_CHANGES),
							fI18n.format(com.obrivik.ui.swt.Messages.GENERAL_CANCEL) },
					0);
			int response = dialog.open();
			if (response == 0)
				mode = DeleteRevisionMode.ACCEPT_CHANGES;
			else if (response == 1)
				mode = DeleteRevisionMode.REJECT_CHANGES;
			else
				return;
		}
		fRevisionManager.deleteRevision(revision, mode);
	}

	private final RevisionManager fRevisionManager;
	private TableViewer fRevisionsTable;
	private Text fNameInput;
	private Text fMarginCharacterInput;
	private ColorSwatch fColorInput;
	private Button fNewRevisionButton;
	private Button fDeleteButton;
	private Button fActivateButton;

	/**
	 * Set only while adoptRevisionSettingsWidgets runs. Listeners on the revisions table and the
	 * detail inputs check it so that their own programmatic updates are not taken as user edits.
	 */
	private boolean fAdoptingRevision = false;
	/**
	 * The revision shown in the detail editor; null means none is selected and the editor is
	 * disabled.
	 */
	private RevisionInfo fSelectedRevision;

	// Display settings

	private final ChangeDisplaySettings fSettings;
	/**
	 * The highlight set captured at construction; it seeds the check boxes and is restored on
	 * cancel.
	 */
	private final EnumSet<ChangeHighlightType> fHighlights;
	private InlineColorMode fInlineColorMode;
	private boolean fUnderlineText;
	/**
	 * The current revision as of construction. The display-page margin field edits this revision,
	 * not whichever revision later becomes current.
	 */
	private RevisionInfo fCurrentRevision;
	private String fMarginCharacter;
	private HashSet<String> fDisabledAuthors;
	private boolean fRecordTimestamps;

	private MenuCombo fShowRevisionsModeCombo;
	private MenuCombo fInlineColorModeCombo;
	private Button fUnderlineTextCheckBox;
	private Text fMarginCharacterText;
	/**
	 * Filled by createHighlightChechBox and walked by updateEnabledHighlights.
	 */
	private final List<HighlightCheckBox> fHighlightCheckBoxen;
	private Button fRecordTimestampsButton;
}
