/*
 * Edits a reference property through a text field, a drop-down arrow button and a keyboard-driven
 * popup that lists the option names sorted by label. Typing updates fNoSelectionString, which
 * filters the popup, and feeds the text to an EditRedirectionStringModifier. The arrow keys write
 * the selected name into the field straight away. Enter, focus loss, closing the popup or a change
 * to another property commit the text through createOrModifyOptionIfNeeded, which clears the
 * reference, keeps it, or creates or renames an option inside one compound edit. The flags
 * fIgnoreTextModification, fAdoptingProperty, fChangingProperty and fCreatingOption keep text
 * changes made by code from being treated as typing or written back to the property.
 */
package com.obrivik.ui.swt.property;

import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptDocumentAdapter;
import com.obrivik.model.ScriptDocumentListener;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.property.Property;
import com.obrivik.model.property.PropertyEvent;
import com.obrivik.model.property.ReferenceListListener;
import com.obrivik.model.property.ReferenceOptionPropertyInfo;
import com.obrivik.model.property.ReferenceProperty;
import com.obrivik.ui.swt.mainpanels.util.EditRedirectionStringModifier;
import com.obrivik.ui.swt.mainpanels.util.StringModifier;
import com.obrivik.ui.swt.util.CustomButton;
import com.obrivik.ui.swt.util.DropDownArrowButton;
import com.obrivik.ui.swt.util.KeyboardChoicePopup;
import com.obrivik.util.ChangedTextSelection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

public class ReferencePropertyEditorComboAutoCompletion extends SinglePropertyEditor<ReferenceProperty> implements ReferenceListListener {
	private final ScriptDocument fDocument;
	private final Composite fComposite;
	private final Text fText;
	private final CustomButton fArrowButton;
	private final KeyboardChoicePopup fPopup;
	/**
	 * Filter text typed by the user: showItem matches items against it, and Escape or
	 * wrapSelection put it back into the field.
	 */
	private String fNoSelectionString;
	private ReferenceProperty fProperty;
	private ReferenceOptionPropertyInfo fPropertyInfo;
	/**
	 * True while createOrModifyOption creates an option and rebuilds the list, so a nested call
	 * returns at once.
	 */
	private boolean fCreatingOption;
	/**
	 * True while code sets the text, so the Modify handler only forwards the text to
	 * fStringModifier instead of treating it as typing.
	 */
	private boolean fIgnoreTextModification;
	/**
	 * Set by user typing and cleared by setText; createOrModifyOptionIfNeeded commits the text
	 * only while this is true.
	 */
	private boolean fWasModified;
	private final StringModifier fStringModifier;
	
	/**
	 * One popup entry per option value, labelled with that value's option name; entries sort by
	 * label so the popup is alphabetical.
	 */
	class PopupAction extends Action implements Comparable<PopupAction> {
		private UUID fValue;
		
		public PopupAction(UUID value) {
			fValue = value;
			setText(fPropertyInfo.getOptionNameForValue(value));
		}
		@Override
		public void run() {
			// Skipped while updateReferenceList rebuilds the list under fAdoptingProperty, so a
			// rebuild cannot write the property; focus returns to the field asynchronously, after
			// the popup has handled the click.
			if ((fProperty != null) && (!fAdoptingProperty)) {
				fChangingProperty = true;
				fProperty.setValue(this, fValue);
				fChangingProperty = false;
				adoptPropertyValue();
				fText.getDisplay().asyncExec(new Runnable() {
					@Override
					public void run() {
						if (!fText.isDisposed()) {
							fText.setFocus();
						}
					}});
			}
		}
		@Override
		public int compareTo(PopupAction action) {
			// Case-sensitive comparison of labels, so "Zed" sorts before "alpha".
			return getText().compareTo(action.getText());
		}
	}
	
	public ReferencePropertyEditorComboAutoCompletion(ScriptDocument document,
			Composite composite, ReferenceOptionPropertyInfo propertyInfo) {
		super(propertyInfo.getID());
		fDocument = document;
		fPropertyInfo = propertyInfo;
		fComposite = composite;
		fComposite.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
		GridLayout gridLayout = new GridLayout(2, false);
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		gridLayout.horizontalSpacing = 0;
		fComposite.setLayout(gridLayout);
		fText = new Text(fComposite, SWT.SINGLE | SWT.FLAT);
		fText.setFont(composite.getFont());
		GridData textGridData = new GridData(GridData.FILL, GridData.CENTER, true, true);
		textGridData.widthHint = 100;
		fText.setLayoutData(textGridData);
		fArrowButton = new DropDownArrowButton(fComposite, SWT.FLAT | SWT.NO_FOCUS);
		fArrowButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				// Focus moves to the field first; the toggle runs asynchronously after the focus
				// events. Opening from the button clears the filter, so every option shows with
				// the current value preselected.
				if (!fText.isDisposed()) {
					fText.setFocus();
				}
				if (!fText.isDisposed()) {
					fText.getDisplay().asyncExec(new Runnable() {
						@Override
						public void run() {
							if (fText.isDisposed()) {
								return;
							}
							if (!fPopup.isOpen()) {
								fNoSelectionString = "";
								openPopup(popupOptionIndex());
							} else {
								cancelPopup();
							}
						}});
				}
			}
		});
		fArrowButton.setLayoutData(new GridData(GridData.FILL, GridData.FILL, false, true));
		// The placeholder is the property's localized name in upper case inside angle brackets.
		fText.setMessage("<" + propertyInfo.getLocalizedName(document.getI18n()).toUpperCase() + ">");
		fNoSelectionString = "";
		fPopup = new KeyboardChoicePopup(fDocument.getI18n()) {
			@Override
			public boolean wrapSelection() {
				// When the selection cycles past an end, the field shows the typed filter text
				// again.
				ReferencePropertyEditorComboAutoCompletion.this.setText(fNoSelectionString);
				return false;
			}

			@Override
			public boolean showItem(String item) {
				if (item == null) {
					return false;
				}
				// An empty filter shows every item. A one-character filter matches a prefix and a
				// longer filter matches anywhere, both ignoring case: "b" shows "Blue" but not
				// "Amber", while "be" shows "Amber".
				if (fNoSelectionString.length() == 0) {
					return true;
				}
				String lcItem = item.toLowerCase();
				String lcFilter = fNoSelectionString.toLowerCase();
				if (lcFilter.length() == 1) {
					return lcItem.startsWith(lcFilter);
				} else {
					return (lcItem.indexOf(lcFilter) >= 0);
				}
			}};
		fPopup.addPopupListener(new KeyboardChoicePopup.PopupListener() {
			@Override
			public void popupOpened(KeyboardChoicePopup popup) {
				// Nothing to do
			}
			@Override
			public void popupClosed(KeyboardChoicePopup popup) {
				createOrModifyOptionIfNeeded();
			}});
		fCreatingOption = false;
		updateReferenceList();
		final ScriptDocumentListener documentListener = new ScriptDocumentAdapter() {
			@Override
			public void propertyAboutToChange(ScriptElement element, PropertyEvent event) {
				// A change to the edited property itself is ignored; any other property change
				// first commits pending typed text.
				if (event.getProperty() == fProperty) {
					return;
				}
				createOrModifyOptionIfNeeded();
			}};
		fDocument.addListener(documentListener);
		fStringModifier = new EditRedirectionStringModifier(fDocument) {
			@Override
			protected void setString(String newString) {
				String oldString = fText.getText();
				// A null string fails the equals test and is then treated as empty.
				if (oldString.equals(newString)) {
					return;
				}
				if (newString == null) {
					newString = "";
				}
				ChangedTextSelection.Selection sel = ChangedTextSelection.findChangedText(oldString, newString);
				try {
					fIgnoreTextModification = true;
					fText.setText(newString);
				} finally {
					fIgnoreTextModification = false;
				}
				// The changed range is selected; adding 1 to sel.end makes it an exclusive end for
				// Text.setSelection.
				fText.setSelection(sel.start, sel.end + 1);
			}
			@Override
			protected String getString() {
				return fText.getText();
			}
			@Override
			protected String getPropertyName() {
				return fPropertyInfo.getLocalizedName(fDocument.getI18n());
			}};
		final Listener textListener = new Listener() {
			public void handleEvent(Event event) {
				switch (event.type) {
					case SWT.Modify:
						// Text set by code is only mirrored to the string modifier. Typed text
						// becomes the new filter and marks the field modified. A change made while
						// a property is being adopted or changed cancels any pending modification;
						// otherwise a modification is started and the popup opens with nothing
						// selected.
						if (fIgnoreTextModification) {
							fStringModifier.stringModified(fText.getText());
						} else {
							String text = fText.getText();
							if (! fNoSelectionString.equals(text)) {
								fNoSelectionString = text;
								fWasModified = true;
								if (fAdoptingProperty || fChangingProperty) {
									if (fStringModifier.modificationStarted()) {
										fStringModifier.cancelModification();
									}
								} else {
									if (!fStringModifier.modificationStarted()) {
										fStringModifier.startModification(false);
									}
									openPopup(-1);
								}
								fStringModifier.stringModified(fText.getText());
								fPopup.updateList();
							}
						}
						break;
					case SWT.KeyDown:
						// With the popup closed, Down opens the full list at the current value.
						// With it open and nothing selected, the typed text is kept as the filter
						// and the first item is selected; otherwise the selection moves down one
						// item.
						if (event.keyCode == SWT.ARROW_DOWN) {
							if (!fPopup.isOpen()) {
								fNoSelectionString = "";
								openPopup(popupOptionIndex());
							} else {
								if (fPopup.getSelection() < 0) {
									fNoSelectionString = fText.getText();
									fPopup.selectFirst();
								} else {
									fPopup.cycleSelectionDown();
								}
								int selection = fPopup.getSelection();
								if (selection >= 0) {
									// Set it immediately
									adoptOption(fPopup.getItemText(selection));
								}
							}
						} else if (event.keyCode == SWT.ARROW_UP) {
							if (!fPopup.isOpen()) {
								fNoSelectionString = "";
								openPopup(popupOptionIndex());
							} else {
								if (fPopup.getSelection() < 0) {
									fNoSelectionString = fText.getText();
									fPopup.selectLast();
								} else {
									fPopup.cycleSelectionUp();
								}
								int selection = fPopup.getSelection();
								if (selection >= 0) {
									// Set it immediately
									adoptOption(fPopup.getItemText(selection));
								}
							}
						} else if (event.keyCode == SWT.ESC) {
							// With the popup open, Escape cancels it and restores the typed filter
							// text; with it closed, Escape drops the pending modification and
							// shows the property's option name again.
							if (fPopup.isOpen()) {
								cancelPopup();
								setText(fNoSelectionString);
							} else {
								if (fStringModifier.modificationStarted()) {
									fStringModifier.cancelModification();
								}
								adoptPropertyValue();
							}
						} else if (event.keyCode == SWT.CR) {
							// Enter closes the popup and commits the text.
							fPopup.close();
							createOrModifyOptionIfNeeded();
						}
						break;
					case SWT.FocusOut:
						if (fPopup.isOpen()) {
							// Close the popup shortly afterwards unless the focus
							// has moved to the arrow button or the popup
							fText.getDisplay().timerExec(100, new Runnable() {
								@Override
								public void run() {
									if (!fPopup.isOpen()) {
										return;
									}
									if (!fArrowButton.isDisposed() && !fArrowButton.isFocusControl()
											&& !fPopup.isFocusControl()) {
										cancelPopup();
									}
								}});
						} else {
							// With no popup open, leaving the field commits the text.
							createOrModifyOptionIfNeeded();
						}
						break;
					case SWT.Dispose:
						// On dispose, any pending modification is dropped and the document
						// listener is detached.
						if (fStringModifier.modificationStarted()) {
							fStringModifier.cancelModification();
						}
						if (documentListener != null) {
							fDocument.removeListener(documentListener);
						}
						break;
				}
			}};
		fText.addListener(SWT.Modify, textListener);
		fText.addListener(SWT.KeyDown, textListener);
		fText.addListener(SWT.FocusOut, textListener);
		fText.addListener(SWT.Dispose, textListener);
	}
	
	private void openPopup(int currentSelection) {
		// The selection is set even when the popup is already open, so a second call only moves
		// the selection; -1 means no item is selected.
		fPopup.select(currentSelection);
		if (fPopup.isOpen()) {
			return;
		}
		fPopup.open(fComposite, 0);
	}
	
	private void cancelPopup() {
		fPopup.cancel();
	}
	
	/**
	 * Returns the popup index of the current value's option name, or -1 when there is no property
	 * or no value.
	 */
	private int popupOptionIndex() {
		if ((fProperty != null) && (fProperty.getValue() != null)) {
			String optionName = fPropertyInfo.getOptionNameForValue(fProperty.getValue());
			return fPopup.indexOf(optionName);
		} else {
			return -1;
		}
	}
	
	private void setText(String newText) {
		// Text.setText fires Modify synchronously, so clearing fWasModified afterwards overrides
		// what the handler set.
		fText.setText(newText);
		int len = newText.length();
		fText.setSelection(len, len);
		fWasModified = false;
	}
	
	private void adoptOption(String optionName) {
		try {
			fIgnoreTextModification = true;
			setText(optionName);
		} finally {
			fIgnoreTextModification = false;
		}
	}
	
	public final Control getControl() {
		return fComposite;
	}
	
	private void createOrModifyOptionIfNeeded() {
		// Creates or renames an option only if the user typed; the string modifier's modification
		// is applied in every case.
		if ((fWasModified) && (!fText.isDisposed())) {
			createOrModifyOption(fText.getText());
		}
		// Finish the command action
		fStringModifier.applyModification();
	}
	
	private void createOrModifyOption(String newName) {
		if (newName == null) {
			return;
		}
		// Returns when there is no container or property, or when a property write, option
		// creation or adoption is already running.
		if ((fContainer == null) || (fProperty == null)) {
			return;
		}
		if ((fChangingProperty) || (fCreatingOption) || (fAdoptingProperty)) {
			return;
		}

		// Empty text clears the reference to null.
		if (newName.length() == 0) {
			try {
				fChangingProperty = true;
				fProperty.setValue(this, null);
			} finally {
				fChangingProperty = false;
			}
			return;
		}
		
		// Text equal to the current value's option name changes nothing; a name the property info
		// rejects sets the field back to the property's value.
		UUID value = fProperty.getValue();
		String curName = fPropertyInfo.getOptionNameForValue(value);
		if (newName.equals(curName)) {
			// No change
			return;
		}
		if (!fPropertyInfo.canCreateOrModifyOption(value, newName)) {
			// The option cannot be created or renamed; restore the property value
			adoptPropertyValue();
			return;
		}
		try {
			fCreatingOption = true;
			try {
				// The editor stops listening during the edit, so the list is not rebuilt halfway
				// through; it is rebuilt once in the outer finally block.
				fPropertyInfo.removeListener(this);
				// The createOrModifyOption and setValue commands happen
				// as a compound edit
				fDocument.startCompoundEdit();
				fPropertyInfo.createOrModifyOption(this, value, newName);
				fChangingProperty = true;
				// The new value is looked up by name ignoring case, so typing "red" can resolve to
				// an option named "Red".
				fProperty.setValue(this, fPropertyInfo.getOptionValueForNameIgnoreCase(newName));
			} finally {
				fDocument.endCompoundEdit();
				fChangingProperty = false;
				fPropertyInfo.addListener(this);
			}
		} finally {
			updateReferenceList();
			fCreatingOption = false;
		}
	}

	@Override
	public void updateReferenceList() {
		// fAdoptingProperty stays set while the popup is cleared, refilled in sorted order and
		// synced, so PopupAction.run and Modify events cannot write the property during the
		// rebuild.
		fAdoptingProperty = true;
		
		fPopup.close();
		fPopup.removeAll();

		int optionCount = fPropertyInfo.countOptions();
		
		List<PopupAction> actions = new ArrayList<PopupAction>();
		for (int index = 0; index < optionCount; index++) {
			actions.add(new PopupAction(fPropertyInfo.getOptionValue(index)));
		}
		Collections.sort(actions);
		for (int index = 0; index < optionCount; index++) {
			fPopup.addItem(actions.get(index));
		}
		
		adoptPropertyValue();
		
		fAdoptingProperty = false;
	}
	
	@Override
	protected void adoptPropertyValue() {
		if (fText.isDisposed()) {
			return;
		}
		try {
			// The popup selection is cleared and the current value's name is searched for among
			// the items. When it is found it becomes both the filter and the text; otherwise the
			// text is empty. The field is enabled only while a property is set.
			fPopup.select(-1);
			fIgnoreTextModification = true;
			String text = "";
			if (fProperty != null) {
				String name = fPropertyInfo.getOptionNameForValue(fProperty.getValue());
				
				for (int index = 0; index < fPopup.getItemCount(); index++) {
					String itemText = fPopup.getItemText(index);
					if (itemText.equals(name)) {
						fNoSelectionString = name;
						fPopup.updateList();
						
						text = name;
						break;
					}
				}
				
				fText.setEnabled(true);
			} else {
				fText.setEnabled(false);
			}
			// The text is replaced only when it differs, so no extra Modify event fires.
			if (!text.equals(fText.getText())) {
				setText(text);
			}
		} finally {
			fIgnoreTextModification = false;
		}
	}

	@Override
	public ReferenceProperty getProperty() {
		return fProperty;
	}

	@Override
	protected boolean setProperty(Property property) {
		if (property == fProperty) {
			return true;
		}
		// Pending typed text is committed against the old property before the switch.
		createOrModifyOptionIfNeeded();
		if (fProperty != null) {
			fPropertyInfo.removeListener(this);
			fProperty = null;
		}
		// A null property leaves the field as it is and returns true; a property that is not a
		// ReferenceProperty returns false.
		if (property == null) {
			return true;
		}
		if (!(property instanceof ReferenceProperty)) {
			return false;
		}
		fProperty = (ReferenceProperty) property;
		// The editor listens to the option list while a property is set, and the popup is rebuilt
		// for the new property.
		fPropertyInfo.addListener(this);
		updateReferenceList();
		return true;
	}

	@Override
	public boolean hasKeyboardFocus() {
		return fText.isFocusControl() || fPopup.isFocusControl();
	}

	@Override
	public boolean grabKeyboardFocus() {
		return fText.setFocus();
	}

	@Override
	public void setEnabled(boolean enabled) {
		// The arrow button is enabled or disabled together with the field; adoptPropertyValue
		// later sets the field's enabled state from whether a property is set.
		fText.setEnabled(enabled);
		fArrowButton.setEnabled(enabled);
	}
}
