/*
 * Builds a find-and-replace bar on an SWT canvas with a search row and a replace row in a
 * four-column grid, wires listeners to its fields, checkboxes, mode combo and buttons, and removes
 * those listeners again when the bar is disposed. In this class findPrevious, findNext and replace
 * only refresh button state; an override supplies the real searching, together with
 * hasFoundPrevious and hasFoundNext. Enablement is recomputed in updateButtons after text edits,
 * mode changes and each operation. show and hide toggle visibility and, when the layout data is a
 * GridData, also include or exclude the bar from the parent's layout.
 */
package com.obrivik.ui.swt.mainpanels.text;

import com.obrivik.i18n.I18n;
import com.obrivik.ui.swt.Messages;
import com.obrivik.ui.swt.icons.IconFactory;
import com.obrivik.ui.swt.mainpanels.PanelButton;
import com.obrivik.ui.swt.util.BetterRowLayout;
import com.obrivik.ui.swt.util.IconAction;
import com.obrivik.ui.swt.util.PanelCustomButton;
import com.obrivik.ui.swt.util.ToolTipUtils;
import com.obrivik.ui.swt.util.WidgetFactory;

import org.apache.log4j.Logger;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;

/**
 * A bar with find and replace controls: search text, find previous/next, case sensitivity,
 * whole words, replace-with text, replace mode and a replace button.
 * 
 */
public class FindReplaceGroup extends Canvas {
	/**
	 * The declaration order matters: ordinals are used directly as combo indexes, and
	 * createReplaceControls adds the combo items in this same order.
	 */
	public enum ReplaceMode {
		REPLACE_ONCE, REPLACE_ONCE_FIND_NEXT, REPLACE_ALL_IN_TEXT, REPLACE_ALL_IN_DOCUMENT
	};

	private final I18n fI18n;

	private Text fSearchText;
	private Button fCaseSensitiveButton;
	private Button fWholeWordsButton;
	private final Action fFindPreviousAction;
	private final Action fFindNextAction;

	private Text fReplaceWithText;
	private Combo fReplaceModeCombo;
	private Button fReplaceButton;
	/**
	 * Kept apart from the combo's selection; updateButtons switches on it to pick the enable rule
	 * for the replace button.
	 */
	private ReplaceMode fReplaceMode;

	public FindReplaceGroup(Composite parent, I18n i18n) {
		super(parent, SWT.NONE);

		fI18n = i18n;

		// Both actions delegate to overridable methods, so toolbar clicks and accelerators reach
		// whatever an override does.
		fFindPreviousAction = new IconAction(fI18n.format(Messages.TEXTS_FIND_PREVIOUS), "go previous") {
			@Override
			public void run() {
				findPrevious();
			}
		};
		fFindNextAction = new IconAction(fI18n.format(Messages.TEXTS_FIND_NEXT), "go next") {
			@Override
			public void run() {
				findNext();
			}
		};
		// MOD1 is Ctrl, or Command on macOS, and MOD2 is Shift, so Mod1+G finds the next match and
		// Mod1+Shift+G the previous one.
		fFindPreviousAction.setAccelerator(SWT.MOD1 | SWT.MOD2 | 'G');
		fFindNextAction.setAccelerator(SWT.MOD1 | 'G');
		ToolTipUtils.appendShortcutsToToolTips(new Action[] { fFindPreviousAction, fFindNextAction });

		// Must be set before the controls are built: createReplaceControls passes it to
		// setReplaceMode, and updateButtons switches on it, which would fail on null.
		fReplaceMode = ReplaceMode.REPLACE_ONCE;

		// Children inherit the canvas background; the two text fields override this with white
		// further down.
		setBackgroundMode(SWT.INHERIT_FORCE);
		setFont(WidgetFactory.getSystemSmallFont());

		// The first row holds icon, search field, find controls and close button; the replace row
		// fills only three of the four cells.
		GridLayout layout = new GridLayout(4, false);
		layout.marginHeight = 0;
		layout.marginTop = 1;
		layout.verticalSpacing = 0;
		setLayout(layout);

		Label label = new Label(this, SWT.NONE);
		try {
			final Image findIcon = IconFactory.getIcon("edit find").createImage();
			label.setImage(findIcon);
			// The image is created here, so it is disposed together with the label to release its
			// system resource.
			label.addDisposeListener(new DisposeListener() {
				@Override
				public void widgetDisposed(DisposeEvent e) {
					findIcon.dispose();
				}
			});
		} catch (Exception e) {
			// Reached when the icon cannot be loaded; the label then shows a text caption instead.
			label.setText(fI18n.format(Messages.TEXTS_FIND_LABEL) + ":");
		}
		adjustFont(label);

		fSearchText = new Text(this, SWT.BORDER | SWT.SINGLE);
		GridData data = new GridData(GridData.FILL, GridData.CENTER, true, false);
		// Keeps the field usable when the bar is narrow, while the fill and grab flags let it take
		// any extra width.
		data.minimumWidth = 60;
		fSearchText.setLayoutData(data);
		// Add white background color
		fSearchText.setBackground(getDisplay().getSystemColor(SWT.COLOR_WHITE));
		// The label text is empty only when the icon loaded, so only then does the field show the
		// find label as a hint.
		if (label.getText().length() == 0) {
			fSearchText.setMessage(fI18n.format(Messages.TEXTS_FIND_LABEL));
		}

		// Creates fCaseSensitiveButton and fWholeWordsButton, which must exist before listeners
		// are attached to them below.
		Composite findControls = createFindControls(this);

		PanelCustomButton closeButton = new PanelCustomButton(this, SWT.PUSH, PanelButton.IconType.CLOSE);
		ToolTipUtils.setOptionalToolTip(fI18n.format(Messages.TEXTS_CLOSE), closeButton);
		closeButton.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		adjustFont(closeButton);

		Label replaceLabel = new Label(this, SWT.NONE);
		try {
			final Image replaceIcon = IconFactory.getIcon("view refresh").createImage();
			replaceLabel.setImage(replaceIcon);
			replaceLabel.addDisposeListener(new DisposeListener() {
				@Override
				public void widgetDisposed(DisposeEvent e) {
					replaceIcon.dispose();
				}
			});
		} catch (Exception e) {
			replaceLabel.setText(fI18n.format(Messages.TEXTS_REPLACE_WITH) + ":");
		}
		adjustFont(replaceLabel);

		fReplaceWithText = new Text(this, SWT.BORDER | SWT.SINGLE);
		data = new GridData(GridData.FILL, GridData.CENTER, true, false);
		data.minimumWidth = 60;
		fReplaceWithText.setLayoutData(data);
		// Add white background color
		fReplaceWithText.setBackground(getDisplay().getSystemColor(SWT.COLOR_WHITE));
		if (replaceLabel.getText().length() == 0) {
			fReplaceWithText.setMessage(fI18n.format(Messages.TEXTS_REPLACE_WITH));
		}
		// Creates the mode combo and the replace button and selects the combo item for the current
		// mode.
		Composite replaceControls = createReplaceControls(this);

		// tab order
		setTabList(new Control[] { fSearchText, fReplaceWithText, findControls, replaceControls });

		// Define panel elements' listeners/handlers //
		// Search text handler
		final ModifyListener searchTextModifyListener = new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				// Because the text passed equals the field's own text, setSearchParams does not
				// call setText again, so this listener does not re-enter itself.
				setSearchParams(fSearchText.getText(), getCaseSensitive(), getWholeWords());
				updateButtons();
			}
		};
		// Replace text handler
		final ModifyListener replaceTextModifyListener = new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				updateButtons();
			}
		};
		// Keyboard handler
		final KeyAdapter keyListener = new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent event) {
				// Only the modifier bits are compared, and they must match exactly: Mod1 alone
				// finds next, Mod1+Shift finds previous, and for example Mod1+Alt+G does nothing.
				// Setting doit to false keeps the key from reaching the text field.
				if (event.keyCode == 'g' || event.keyCode == 'f'
						|| event.keyCode == 'h') {
					int key = event.stateMask & SWT.MODIFIER_MASK;
					if (key == SWT.MOD1) {
						findNext();
						event.doit = false;
					} else if (key == (SWT.MOD1 | SWT.SHIFT)) {
						findPrevious();
						event.doit = false;
					}
				} else if (event.keyCode == SWT.CR) {
					if ((event.stateMask & SWT.MODIFIER_MASK) == SWT.SHIFT) {
						findPrevious();
					} else {
						findNext();
					}
				} else if (event.keyCode == SWT.ESC) {
					hide();
				}
			}
		};
		// A listener used by case sensitive and whole words buttons
		final SelectionAdapter toggleListener = new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// In this class the call changes no widget, since each value passed already
				// matches its widget; it matters only to an override of setSearchParams.
				setSearchParams(getSearchString(), getCaseSensitive(), getWholeWords());
			}
		};
		// Listener for replace text button
		final SelectionAdapter replaceStringListener = new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				replace();
			}
		};
		final SelectionAdapter replaceModeListener = new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				try {
					// The combo index maps to a mode by ordinal, e.g. index 2 gives
					// REPLACE_ALL_IN_TEXT; an index of -1 or one past the enum's end throws, which
					// is logged, and the mode stays unchanged.
					int selectedModeIndex = fReplaceModeCombo.getSelectionIndex();
					ReplaceMode replaceMode = ReplaceMode.values()[selectedModeIndex];
					setReplaceMode(replaceMode);
				} catch (Exception ex) {
					// getClass() here is the anonymous listener's class, so the logger is named
					// after it.
					Logger.getLogger(getClass()).error("Failed to adopt replace mode.", ex);
				}
			}
		};
		final SelectionAdapter closeListener = new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				hide();
			}
		};
		// Associate panel elements with their listeners/handlers //
		fSearchText.addModifyListener(searchTextModifyListener);
		fSearchText.addKeyListener(keyListener);
		fCaseSensitiveButton.addSelectionListener(toggleListener);
		fWholeWordsButton.addSelectionListener(toggleListener);
		fReplaceWithText.addModifyListener(replaceTextModifyListener);
		fReplaceModeCombo.addSelectionListener(replaceModeListener);
		fReplaceButton.addSelectionListener(replaceStringListener);
		closeButton.addSelectionListener(closeListener);
		// Draw border at the top of the Find Bar
		final PaintListener paintListener = new PaintListener() {
			@Override
			public void paintControl(PaintEvent e) {
				// Darkens the background to 80% with integer math, e.g. a channel of 240 becomes
				// 192, and fills a one-pixel line across the top, the row that marginTop = 1
				// leaves free. The color is created on every paint and disposed right after use.
				RGB rgb = e.gc.getBackground().getRGB();
				rgb.red = rgb.red * 8 / 10;
				rgb.green = rgb.green * 8 / 10;
				rgb.blue = rgb.blue * 8 / 10;
				Color c = new Color(e.gc.getDevice(), rgb);
				e.gc.setBackground(c);
				Rectangle bounds = FindReplaceGroup.this.getBounds();
				e.gc.fillRectangle(0, 0, bounds.width, 1);
				c.dispose();
			}
		};
		addPaintListener(paintListener);
		// Register dispose listener
		addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				// Removes itself first, then every listener added above, and finally calls the
				// disposed hook for overrides.
				removeDisposeListener(this);
				// Remove listeners registration
				removePaintListener(paintListener);
				fSearchText.removeModifyListener(searchTextModifyListener);
				fSearchText.removeKeyListener(keyListener);
				fCaseSensitiveButton.removeSelectionListener(toggleListener);
				fWholeWordsButton.removeSelectionListener(toggleListener);
				fReplaceWithText.removeModifyListener(replaceTextModifyListener);
				fReplaceModeCombo.removeSelectionListener(replaceModeListener);
				fReplaceButton.removeSelectionListener(replaceStringListener);
				closeButton.removeSelectionListener(closeListener);
				// Informative method
				disposed();
			}
		});
		// With an empty search field this disables both find actions and the replace button.
		updateButtons();
	}

	/**
	 * When hidden, makes the bar visible and stops excluding it from the parent's GridData layout.
	 * A non-null selectedText replaces the search text, while null keeps it. Focus moves to the
	 * field only when isTextSelected is true, but the field's text is selected either way.
	 */
	public void show(String selectedText, boolean isTextSelected) {
		if (!isVisible()) {
			setVisible(true);
			Object ld = getLayoutData();
			if (ld instanceof GridData) {
				((GridData) ld).exclude = false;
				getParent().layout(true);
			}
		}

		// select find string
		if (selectedText != null) {
			setSearchParams(selectedText, getCaseSensitive(), getWholeWords());
		} else {
			setSearchParams(getSearchString(), getCaseSensitive(), getWholeWords());
		}

		if (isTextSelected) {
			fSearchText.setFocus();
		}

		fSearchText.selectAll();
	}

	/**
	 * Hides the FindReplaceGroup.
	 */
	public void hide() {
		// The excluded flag makes the hidden bar take no space in the parent's relayout.
		if (isVisible()) {
			setVisible(false);
			Object ld = getLayoutData();
			if (ld instanceof GridData) {
				((GridData) ld).exclude = true;
				getParent().layout(true);
			}
		}
	}

	/**
	 * Updates the search state with the given search parameters.
	 * 
	 * @param searchString
	 *            the string to search for
	 * @param caseSensitive
	 *            a boolean to flag whether the search is case sensitive
	 * @param wholeWords
	 *            a flag whether the search should support whole words
	 */
	public void setSearchParams(String searchString, boolean caseSensitive, boolean wholeWords) {
		// A null string leaves the field as is, and equal text is not set again, which avoids a
		// modify event. Each flag is written only when it differs from its checkbox.
		if (searchString != null && !fSearchText.getText().equals(searchString)) {
			fSearchText.setText(searchString);
		}
		if (caseSensitive != getCaseSensitive()) {
			fCaseSensitiveButton.setSelection(caseSensitive);
		}
		if (wholeWords != getWholeWords()) {
			fWholeWordsButton.setSelection(wholeWords);
		}
	}

	public Control getSearchControl() {
		return fSearchText;
	}

	/**
	 * Returns the search string from the toolbar.
	 * 
	 * @return the current search string.
	 */
	final public String getSearchString() {
		return fSearchText.getText();
	}

	/**
	 * Returns if the search is case sensitive.
	 * 
	 * @return <code>true</code> to indicate that the search is case-sensitive, <code>false</code>
	 *         otherwise.
	 */
	final public boolean getCaseSensitive() {
		return fCaseSensitiveButton.getSelection();
	}

	/**
	 * Returns if the search should only apply to whole words.
	 * 
	 * @return <code>true</code> to indicate that only whole words are sought, <code>false</code>
	 *         otherwise
	 */
	final public boolean getWholeWords() {
		return fWholeWordsButton.getSelection();
	}

	/**
	 * Returns the replace-with string.
	 * 
	 * @return The currently selected replace-with string.
	 */
	final public String getReplaceWithString() {
		return fReplaceWithText.getText();
	}

	/**
	 * Returns selected replace mode
	 * 
	 * @return Currently selected replace mode
	 */
	final public ReplaceMode getReplaceMode() {
		return fReplaceMode;
	}

	/**
	 * Initiates a find operation for the item before the currently selected one.
	 */
	public void findPrevious() {
		// to be overwritten
		updateButtons();
	}

	/**
	 * Initiates a find operation for the item after the currently selected one.
	 */
	public void findNext() {
		// to be overwritten
		updateButtons();
	}

	/**
	 * Initiates replace operation
	 */
	public void replace() {
		// to be overwritten
		updateButtons();
	}

	/**
	 * A null mode is ignored. The combo is guarded so the mode can be set when the combo is
	 * missing or disposed, and it is then synced by ordinal.
	 */
	public void setReplaceMode(ReplaceMode replaceMode) {
		if (replaceMode == null) {
			return;
		}
		fReplaceMode = replaceMode;
		if (fReplaceModeCombo != null && !fReplaceModeCombo.isDisposed()) {
			fReplaceModeCombo.select(fReplaceMode.ordinal());
		}
		updateButtons();
	}

	/**
	 * Updates the enable state of the find actions and the replace button.
	 */
	public void updateButtons() {
		// An empty search string disables everything. Example: with text "abc", hasFoundPrevious
		// true and hasFoundNext false, previous is enabled and next is disabled. The replace
		// button is enabled in the first three modes, and in REPLACE_ALL_IN_DOCUMENT it depends
		// only on the text being non-empty.
		boolean hasSelectionOrFocus = hasSearchString();
		boolean foundPrevious = hasSelectionOrFocus && hasFoundPrevious();
		boolean foundNext = hasSelectionOrFocus && hasFoundNext();
		fFindPreviousAction.setEnabled(foundPrevious);
		fFindNextAction.setEnabled(foundNext);
		if (fReplaceButton != null && !fReplaceButton.isDisposed()) {
			switch (fReplaceMode) {
			case REPLACE_ONCE:
			case REPLACE_ONCE_FIND_NEXT:
			case REPLACE_ALL_IN_TEXT:
				fReplaceButton.setEnabled(foundPrevious || foundNext);
				break;
			case REPLACE_ALL_IN_DOCUMENT:
				fReplaceButton.setEnabled(hasSelectionOrFocus);
				break;
			}
		}
	}

	final public IAction getFindPreviousAction() {
		return fFindPreviousAction;
	}

	/**
	 * Returns the find next action.
	 * 
	 * @return the find next action
	 */
	final public IAction getFindNextAction() {
		return fFindNextAction;
	}

	protected boolean hasSearchString() {
		return getSearchString().length() > 0;
	}
	
	protected boolean hasReplaceWithString() {
		return getReplaceWithString().length() > 0;
	}

	protected boolean isSearchTermSelected() {
		return true;
	}

	/**
	 * Returning true here means the find actions are enabled whenever the search field is
	 * non-empty; an override can return false to disable the matching action.
	 */
	protected boolean hasFoundPrevious() {
		return true;
	}

	protected boolean hasFoundNext() {
		return true;
	}

	/**
	 * Called from the bar's dispose listener after all of its listeners have been removed.
	 */
	protected void disposed() {
		// to be overwritten
	}

	private void adjustFont(Control c) {
		c.setFont(WidgetFactory.getSystemSmallFont());
	}

	/**
	 * A centered row with no side margins and 5-pixel spacing that grabs spare horizontal space in
	 * its grid cell.
	 */
	private Composite createControlGroup(Composite parent) {
		Composite controlGroup = new Composite(parent, SWT.NONE);
		BetterRowLayout rowLayout = new BetterRowLayout();
		rowLayout.marginLeft = 0;
		rowLayout.marginRight = 0;
		rowLayout.alignment = BetterRowLayout.CENTER;
		rowLayout.spacing = 5;
		controlGroup.setLayout(rowLayout);
		controlGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		return controlGroup;
	}

	private Composite createFindControls(Composite parent) {
		Composite controlGroup = createControlGroup(parent);
		ToolBar toolBar = new ToolBar(controlGroup, SWT.FLAT | SWT.RIGHT);
		// The manager shows the two actions as toolbar items, so enabling or disabling the actions
		// in updateButtons is reflected in the items.
		ToolBarManager tbm = new ToolBarManager(toolBar);
		tbm.add(fFindPreviousAction);
		tbm.add(fFindNextAction);
		tbm.update(true);

		fCaseSensitiveButton = new Button(controlGroup, SWT.CHECK);
		fCaseSensitiveButton.setText(fI18n.format(Messages.TEXTS_FIND_CASE_SENSITIVE));
		adjustFont(fCaseSensitiveButton);

		fWholeWordsButton = new Button(controlGroup, SWT.CHECK);
		fWholeWordsButton.setText(fI18n.format(Messages.TEXTS_FIND_WHOLE_WORDS));
		adjustFont(fWholeWordsButton);
		return controlGroup;
	}

	private Composite createReplaceControls(Composite parent) {
		Composite controlGroup = createControlGroup(parent);

		// Read-only, so only the listed modes can be chosen; the items are added in ReplaceMode
		// order to keep index and ordinal aligned.
		fReplaceModeCombo = new Combo(controlGroup, SWT.READ_ONLY);
		// Add replace modes
		fReplaceModeCombo.add(fI18n.format(Messages.TEXTS_REPLACE_CURRENT));
		fReplaceModeCombo.add(fI18n.format(Messages.TEXTS_REPLACE_AND_FIND));
		fReplaceModeCombo.add(fI18n.format(Messages.TEXTS_REPLACE_ALL_IN_LEVEL));
		fReplaceModeCombo.add(fI18n.format(Messages.TEXTS_REPLACE_ALL_IN_DOCUMENT));
		adjustFont(fReplaceModeCombo);

		fReplaceButton = new Button(controlGroup, SWT.PUSH | SWT.FLAT);
		fReplaceButton.setText(fI18n.format(Messages.TEXTS_REPLACE));
		adjustFont(fReplaceButton);

		// Until this call the combo has no selection; it selects the current mode and computes the
		// replace button's enablement.
		setReplaceMode(fReplaceMode);
		return controlGroup;
	}

	
}
