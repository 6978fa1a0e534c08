/*
 * Editable combo made of a Text and a drop-down arrow button, with a KeyboardChoicePopup listing
 * the items and filtering them by what the user types. Typing stores the text in fTypeAheadString,
 * opens the popup and refilters it, while the arrow keys move the popup selection and copy each
 * item into the field. Escape, hiding any ancestor, or clicking the arrow while the popup is open
 * cancels it and restores fInitialText. Text written by the code goes through
 * fIgnoreTextModification so the Modify handler does not mistake it for typing. Choosing an item
 * runs its ItemAction, which notifies selection listeners and gives focus back to the earlier
 * owner.
 */
package com.obrivik.ui.swt.util;

import com.obrivik.i18n.I18n;
import com.obrivik.util.ListenerList;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

public class AutocompleteCombo extends Composite {
	private final Text fText;
	private final CustomButton fArrowButton;
	private final KeyboardChoicePopup fPopup;
	/**
	 * Typed text that drives showItem's filtering; it is reset to empty whenever the popup is
	 * first opened.
	 */
	private String fTypeAheadString = "";
	/**
	 * Text restored by cancelPopup; it is captured when the popup opens and by the public setText.
	 */
	private String fInitialText = "";

	/**
	 * True while the code itself writes to fText, so the Modify handler neither refilters nor
	 * reopens the popup.
	 */
	private boolean fIgnoreTextModification = false;
	/**
	 * Focus owner captured when the arrow button is pressed, so focus can be handed back after an
	 * item is chosen.
	 */
	private Control fStoredFocusControl;
	private final ListenerList<SelectionListener> fSelectionListeners = new ListenerList<SelectionListener>();

	public AutocompleteCombo(final Composite composite, final I18n i18n) {
		super(composite, SWT.BORDER);

		final GridLayout layout = new GridLayout(2, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.horizontalSpacing = 0;
		setLayout(layout);

		fText = new Text(this, SWT.SINGLE | SWT.FLAT);
		setFont(composite.getFont());
		final GridData data = new GridData(SWT.FILL, GridData.CENTER, true, false);
		data.widthHint = 100;
		fText.setLayoutData(data);
		setBackground(fText.getBackground());
		setBackgroundMode(SWT.INHERIT_DEFAULT);

		fArrowButton = new DropDownArrowButton(this, SWT.FLAT | SWT.NO_FOCUS);
		fArrowButton.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true));

		fPopup = new KeyboardChoicePopup(i18n) {
			@Override
			public boolean wrapSelection() {
				// When the popup selection wraps past an end, the typed text is put back in the
				// field without changing fInitialText, and false is returned to the popup.
				setText(fTypeAheadString, true);
				return false;
			}

			@Override
			public boolean showItem(final String itemText) {
				if (itemText == null) {
					return false;
				}

				// With nothing typed, every non-null item is listed.
				if (fTypeAheadString.length() == 0) {
					return true;
				}

				final String lowerCaseItemText = itemText.toLowerCase();
				final String lowerCaseTypeAhead = fTypeAheadString.toLowerCase();

				// A single character matches only as a case-insensitive prefix, longer input
				// anywhere in the item: "b" keeps "Blue" but not "Cab", while "ab" keeps "Cab".
				if (lowerCaseTypeAhead.length() == 1) {
					return lowerCaseItemText.startsWith(lowerCaseTypeAhead);
				} else {
					return lowerCaseItemText.indexOf(lowerCaseTypeAhead) >= 0;
				}
			}
		};

		installTextListener();
		installArrowButtonListener();
		installHideListener();
	}

	public void setText(final String text) {
		// Suppresses the Modify handler so programmatic text never opens the popup; the finally
		// block clears the flag even if setting the text throws.
		try {
			fIgnoreTextModification = true;
			setText(text, false);
		} finally {
			fIgnoreTextModification = false;
		}
	}

	/**
	 * With adopting true, fInitialText is left alone, so a later cancel still reverts to the text
	 * from before the popup opened.
	 */
	private void setText(final String text, final boolean adopting) {
		if (!adopting) {
			fInitialText = text;
		}

		fText.setText(text);

		// The caret is moved to the end only when the field has focus, so an unfocused field's
		// selection is not disturbed.
		if (fText.isFocusControl()) {
			final int length = text.length();
			fText.setSelection(length, length);
		}
	}

	public String getText() {
		return fText.getText();
	}

	public void setMessage(final String message) {
		fText.setMessage(message);
	}

	@Override
	public void setEnabled(final boolean enabled) {
		fText.setEnabled(enabled);
		fArrowButton.setEnabled(enabled);

		super.setEnabled(enabled);
	}

	public void addItem(final String item) {
		fPopup.addItem(new ItemAction(item));
	}

	public void addSeparatorItem() {
		fPopup.addSeparatorItem();
	}

	public void addSeparatorItem(final String label) {
		fPopup.addSeparatorItem(label);
	}

	public void setItems(final String[] items) {
		fPopup.removeAll();
		for (final String item : items) {
			addItem(item);
		}
	}

	public String getItem(final int index) {
		return fPopup.getItemText(index);
	}

	public int getItemCount() {
		return fPopup.getItemCount();
	}

	public void setVisibleItemCount(final int numberOfItems) {
		final int height = fText.computeSize(SWT.DEFAULT, SWT.DEFAULT).y;
		// Each row is estimated as the text height plus 8 pixels; with a text height of 17 and 5
		// items the popup is capped at (17 + 8) * 5 = 125 pixels.
		fPopup.setMaxHeight((height + 8) * numberOfItems);
	}

	public void select(final int index) {
		// Only puts the item's text in the field; selection listeners are not notified.
		adoptItem(getItem(index));
	}

	public void deselectAll() {
		adoptItem("");
	}

	public void addSelectionListener(final SelectionListener listener) {
		fSelectionListeners.addListener(listener);
	}

	public int getSelectionIndex() {
		return fPopup.getSelection();
	}

	/**
	 * The text is adopted before listeners run, so they see the chosen item through getText as
	 * well as through event.text.
	 */
	protected void itemSelected(final String item) {
		adoptItem(item);

		final Event event = new Event();
		event.widget = this;
		event.text = item;
		final SelectionEvent selectionEvent = new SelectionEvent(event);
		for (final SelectionListener listener : fSelectionListeners) {
			listener.widgetSelected(selectionEvent);
		}
		if ((fStoredFocusControl != null) && (fStoredFocusControl != fText) && !fStoredFocusControl.isDisposed()) {
			// Restore the focus to the previously focused widget (if possible)
			fStoredFocusControl.setFocus();
		}
	}

	public final void setItemPainter(final KeyboardChoiceView.ItemPainter itemPainter) {
		fPopup.setItemPainter(itemPainter);
	}

	@Override
	public void setFont(final Font font) {
		super.setFont(font);
		fText.setFont(font);
	}

	private void openPopup(final int selectionIndex) {
		// The selection is updated even when the popup is already open; the remaining steps run
		// only when it opens.
		fPopup.select(selectionIndex);

		if (fPopup.isOpen()) {
			return;
		}

		fInitialText = fText.getText();
		fTypeAheadString = "";

		// The combo's bounds are relative to its parent, so they are converted to display
		// coordinates for the popup, which is at least 200 pixels wide; a 150-pixel combo gets a
		// 200-pixel popup.
		final Rectangle bounds = getBounds();
		final Point comboRelativeToDisplay = getParent().toDisplay(new Point(bounds.x, bounds.y));
		bounds.x = comboRelativeToDisplay.x;
		bounds.y = comboRelativeToDisplay.y;

		bounds.width = Math.max(bounds.width, 200);
		fPopup.open(getShell(), bounds, SWT.NONE);
	}

	private void cancelPopup() {
		fPopup.cancel();

		// This can run from hide events while widgets are being torn down, so the field is only
		// reset while it still exists.
		if (!fText.isDisposed()) {
			adoptItem(fInitialText);
		}
	}

	private int popupOptionIndex() {
		// Looks up the current field text among the popup items so that item can be preselected on
		// opening.
		return fPopup.indexOf(getText());
	}

	private void adoptItem(final String item) {
		try {
			fIgnoreTextModification = true;
			setText(item, true);
		} finally {
			fIgnoreTextModification = false;
		}
	}

	private void installArrowButtonListener() {
		fArrowButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent event) {
				// Store the focus owner before moving the focus (in which case fText will receive the focus)
				fStoredFocusControl = AutocompleteCombo.this.getDisplay().getFocusControl();

				if (!fText.isDisposed()) {
					fText.setFocus();
				}

				if (fText.isDisposed()) {
					return;
				}

				// Open or cancel the popup asynchronously, once the events currently pending have been processed
				fText.getDisplay().asyncExec(new Runnable() {
					@Override
					public void run() {
						if (fText.isDisposed()) {
							return;
						}
						// The same button toggles the popup: it opens it when closed and cancels
						// it when open.
						if (!fPopup.isOpen()) {
							openPopup(popupOptionIndex());
						} else {
							cancelPopup();
						}
					}
				});
			}
		});
	}

	private void installTextListener() {
		final Listener textListener = new Listener() {
			@Override
			public void handleEvent(final Event event) {
				switch (event.type) {
				case SWT.KeyDown:
					if (event.keyCode == SWT.ARROW_DOWN) {
						if (fPopup.isOpen()) {
							// Before the first arrow press the current text is saved as the
							// filter, so a later wrap past the end can put it back.
							if (fPopup.getSelection() < 0) {
								fTypeAheadString = fText.getText();
								fPopup.selectFirst();
							} else {
								fPopup.cycleSelectionDown();
							}

							final int selection = fPopup.getSelection();
							if (selection >= 0) {
								// The highlighted item is copied into the field without triggering
								// the Modify filtering.
								adoptItem(fPopup.getItemText(selection));
							}
						} else {
							openPopup(popupOptionIndex());
						}
					} else if (event.keyCode == SWT.ARROW_UP) {
						if (fPopup.isOpen()) {
							if (fPopup.getSelection() < 0) {
								fTypeAheadString = fText.getText();
								fPopup.selectLast();
							} else {
								fPopup.cycleSelectionUp();
							}
							final int selection = fPopup.getSelection();
							if (selection >= 0) {
								adoptItem(fPopup.getItemText(selection));
							}
						} else {
							openPopup(popupOptionIndex());
						}
					} else if (event.keyCode == SWT.ESC) {
						if (fPopup.isOpen()) {
							cancelPopup();
						}
					} else if (event.keyCode == SWT.CR) {
						// Enter closes rather than cancels, so the adopted item's text stays in
						// the field.
						fPopup.close();
					}
					break;
				case SWT.MouseDown:
					if (!fPopup.isOpen()) {
						// A click on the closed field selects all its text and opens the popup
						// after 100 ms, checking again first since the popup may already be open
						// or the field disposed by then.
						fText.getDisplay().timerExec(100, new Runnable() {
							@Override
							public void run() {
								if (fText.isDisposed() || fPopup.isOpen()) {
									return;
								}
								fText.selectAll();
								openPopup(popupOptionIndex());
							}
						});
					}
					break;
				case SWT.FocusOut:
					fText.setSelection(0, 0);
					break;
				case SWT.Modify:
					// Only edits that differ from the last typed text react: the popup is opened
					// with no selection if needed and its list refiltered.
					if (!fIgnoreTextModification && !fTypeAheadString.equals(fText.getText())) {
						fTypeAheadString = fText.getText();
						openPopup(-1);
						fPopup.updateList();
					}
					break;
				}
			}
		};

		fText.addListener(SWT.Modify, textListener);
		fText.addListener(SWT.KeyDown, textListener);
		fText.addListener(SWT.MouseDown, textListener);
		fText.addListener(SWT.FocusOut, textListener);
		fText.addListener(SWT.Dispose, textListener);
	}

	private void installHideListener() {
		final Listener hideListener = new Listener() {
			@Override
			public void handleEvent(final Event event) {
				cancelPopup();
			}
		};

		// Because the popup is parented to the shell, hide events are not propagated, so this custom logic is
		// responsible for hiding the popup when the text control is hidden
		Control control = this;
		// The listener goes on the combo and every ancestor up to the shell, so hiding any of them
		// cancels the popup.
		while (control != null) {
			control.addListener(SWT.Hide, hideListener);
			control = control.getParent();
		}

		// Remove the listeners again when the combo is disposed
		addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(final DisposeEvent e) {
				Control control = AutocompleteCombo.this;
				while (control != null) {
					control.removeListener(SWT.Hide, hideListener);
					control = control.getParent();
				}
			}
		});
	}

	/**
	 * One action per item; running it when the item is chosen in the popup reports the item's text
	 * through itemSelected.
	 */
	private class ItemAction extends Action {
		ItemAction(final String text) {
			super(text);
		}

		@Override
		public void run() {
			itemSelected(getText());
		}
	}
}
