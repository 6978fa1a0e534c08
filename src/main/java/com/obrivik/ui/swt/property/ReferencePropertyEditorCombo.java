package com.obrivik.ui.swt.property;

import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptDocumentAdapter;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.property.Property;
import com.obrivik.model.property.PropertyEvent;
import com.obrivik.model.property.ReferenceListListener;
import com.obrivik.model.property.ReferenceOptionPropertyInfo;
import com.obrivik.model.property.ReferenceProperty;
import com.obrivik.ui.swt.mainpanels.util.EditRedirectionStringModifier;
import com.obrivik.ui.swt.mainpanels.util.StringModifier;
import com.obrivik.ui.swt.util.ComboAdapter;
import com.obrivik.ui.swt.util.ICombo;
import com.obrivik.ui.swt.util.MenuCombo;
import com.obrivik.util.ChangedTextSelection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.Separator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * Property editor using a combo box to select the option referenced by a
 * {@link ReferenceProperty}.
 * If the combo is not read-only, options can be created or renamed by editing its text.
 */
public class ReferencePropertyEditorCombo extends SinglePropertyEditor<ReferenceProperty>
	implements ReferenceListListener
{
	private final ScriptDocument fDocument;
	private final ICombo fCombo;
	private ReferenceProperty fProperty;
	private ReferenceOptionPropertyInfo fPropertyInfo;
	/**
	 * True while item 0 of the combo is the no-selection placeholder.
	 */
	private boolean fHasUnselectedOption;
	/// True while an option is being created or modified.
	private boolean fCreatingOption;
	/**
	 * True while adoptPropertyValue changes the selection.
	 */
	private boolean fSelectingCombo = false;
	/**
	 * Last selection index, used to tell a real selection change from a text edit.
	 */
	private int fSelectionIndex;
	/**
	 * Text selection saved before refilling a ComboAdapter's combo.
	 */
	private Point fComboTextSelection;
	private final String fNoSelectionString;
	/// Handles direct editing of option names.
	private StringModifier fStringModifier;
	/// Can be <code>null</code>.
	private Action fCreateOptionAction;
	
	/**
	 * Creates a reference property editor.
	 * @param document Is used to react to document changes.
	 * If <code>null</code> direct editing of options is disabled.
	 * @param combo The combo; if it does not have the {@link SWT#READ_ONLY}-flag set,
	 * options can be created or renamed by editing its text.
	 * @param info The property info object.
	 */
	public ReferencePropertyEditorCombo(	ScriptDocument document, Combo combo,
											ReferenceOptionPropertyInfo info)
	{
		this(document, new ComboAdapter(combo), info);
	}
	
	/**
	 * Creates a reference property editor.
	 * @param document Is used to react to document changes.
	 * If <code>null</code> direct editing of options is disabled.
	 * @param combo The combo; if it does not have the {@link SWT#READ_ONLY}-flag set,
	 * options can be created or renamed by editing its text.
	 * @param info The property info object.
	 */
	public ReferencePropertyEditorCombo(	ScriptDocument document, ICombo combo,
											ReferenceOptionPropertyInfo info)
	{
		// Without a document there is no i18n to format the placeholder, so it stays empty.
		this(	document, combo, info,
				document == null ? "" : document.getI18n().format(Messages.PROPERTY_EDITORS_SELECT));
	}
	
	public ReferencePropertyEditorCombo(	ScriptDocument document, ICombo combo,
			ReferenceOptionPropertyInfo info, String noSelectionString)
	{
		this(document, combo, info, noSelectionString, null);
	}
	
	public ReferencePropertyEditorCombo(	ScriptDocument document, ICombo combo,
											ReferenceOptionPropertyInfo info, Action action)
	{
		this(	document, combo, info,
				document == null ? "" : document.getI18n().format(Messages.PROPERTY_EDITORS_SELECT), action);
	}
	
	public ReferencePropertyEditorCombo(	ScriptDocument document, ICombo combo,
											ReferenceOptionPropertyInfo info,
											String noSelectionString, Action createOptionAction)
	{
		super(info.getID());
		
		fDocument = document;
		fPropertyInfo = info;
		fCombo = combo;
		fCreatingOption = false;
		fNoSelectionString = noSelectionString;
		fCreateOptionAction = createOptionAction;
		// Only a MenuCombo can hold the separator and action added in updateReferenceList.
		if(fCreateOptionAction != null
			&& !(fCombo instanceof MenuCombo))
		{
			throw new IllegalArgumentException("ICombo needs to be instance of MenuCombo when passing a createOptionAction.");
		}
		
		final ScriptDocumentAdapter documentListener;
		// Text editing of option names, with its focus and document listeners, exists only for an
		// editable combo with a document.
		if(fDocument != null
			&& (fCombo.getStyle() & SWT.READ_ONLY) == 0)
		{
			fStringModifier = new EditRedirectionStringModifier(fDocument)
			{
				protected void setString(String string)
				{
					if(fCombo.isDisposed())
					{
						Logger.getLogger(ReferencePropertyEditorCombo.class).error(
							"Combo is already disposed!");
						return;
					}
					
					String comboString = fCombo.getText();
					if(comboString.equals(string))
						return;
					if(string == null)
						string = "";
					ChangedTextSelection.Selection selection = ChangedTextSelection.findChangedText(
						comboString,
						string);
					
					fCombo.setText(string);
					fCombo.setSelection(selection.start, selection.end + 1);
				}
	
				protected String getString()
				{
					return fCombo.getText();
				}
	
				protected String getPropertyName()
				{
					return fPropertyInfo.getLocalizedName(fDocument.getI18n());
				}
			};

			fCombo.addListener(	SWT.FocusIn,
								new Listener()
								{
									public void handleEvent(Event event)
									{
										// Gaining focus clears the placeholder text, so typing
										// does not start after the "select" string.
										if(	fHasUnselectedOption
											&& fCombo.getSelectionIndex() == 0)
										{
											fCombo.setText("");
										}
									}
								});
			documentListener = new ScriptDocumentAdapter()
			{
				public void propertyAboutToChange(	final ScriptElement element,
													PropertyEvent event)
				{
					// Changes to this editor's own property are ignored. Any other property change
					// while the combo has focus first commits the pending text as an option.
					if(event.getProperty() == fProperty)
						return;
					if(	!fCombo.isDisposed()
						&& fCombo.isFocusControl())
					{
						// Events this editor caused itself are skipped, so createOrModifyOption is
						// not re-entered from its own setValue.
						if(event.getSource() == ReferencePropertyEditorCombo.this)
							return;
						
						createOrModifyOption();
					}
				}
			};
			fDocument.addListener(documentListener);
		}else
		{
			documentListener = null;
		}
		
		updateReferenceList();
	
		fCombo.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent event)
			{
				// Ignores selection events caused by adoptPropertyValue.
				if(fSelectingCombo)
					return;
				int selectionIndex = fCombo.getSelectionIndex();
				fSelectionIndex = selectionIndex;
				if (!(selectionIndex < 0 || selectionIndex >= fCombo.getItemCount()))
				{
					if (fProperty != null && !fAdoptingProperty)
					{
						fChangingProperty = true;
						//Editable combo: resolve the option by its name.
						if ((fCombo.getStyle() & SWT.READ_ONLY) == 0)
						{
							String optionName = fCombo.getItem(fCombo
									.getSelectionIndex());
							// Once a real item (index > 0) is picked, the placeholder is dropped
							// for good.
							if (fHasUnselectedOption
									&& fCombo.getSelectionIndex() > 0)
							{
								fCombo.remove(0);
								fHasUnselectedOption = false;
							}
							fProperty
									.setValue(	this,
												fPropertyInfo.getOptionValueForName(optionName));
						} else
						{
							int selectionIndex2 = fCombo.getSelectionIndex();
							if (fHasUnselectedOption && selectionIndex2 > 0)
							{
								fCombo.remove(0);
								// In a read-only combo, items follow the info's order. The index
								// is shifted down by one after the placeholder at 0 is removed.
								// Editable combos are sorted, so they resolve by name instead.
								selectionIndex2--;
								fHasUnselectedOption = false;
							}
							if (!fHasUnselectedOption || selectionIndex2 > 0)
								fProperty
										.setValue(	this,
													fPropertyInfo
															.getOptionValue(selectionIndex2));
						}
						fChangingProperty = false;
					}
				}
			}
		});
		
		fSelectionIndex = fCombo.getSelectionIndex();
		
		//Applies edits on Enter or focus loss, cleans up on disposal and tracks text changes.
		Listener dropdownListener = new Listener()
		{
			public void handleEvent(Event event)
			{
				switch(event.type)
				{
				case SWT.KeyDown:
					if(event.keyCode != '\r')
						return;
				// Enter deliberately falls through to the focus-out handling, so both commit the
				// typed name the same way. Any other key is ignored.
				case SWT.FocusOut:
					createOrModifyOption();
					if(fStringModifier != null)
						fStringModifier.applyModification();
					return;
				case SWT.Dispose:
					if(	fStringModifier != null
						&& fStringModifier.modificationStarted())
					{
						fStringModifier.cancelModification();
					}
					if(documentListener != null)
						fDocument.removeListener(documentListener);
					return;
				case SWT.Modify:
					int selectionIndex = fCombo.getSelectionIndex();
					// Anything other than a move to a different real item counts as a text edit.
					// This includes an index of -1 for typed text.
					if (	!(selectionIndex >= 0 && fSelectionIndex != selectionIndex))
					{
						if(!fAdoptingProperty)
						{
							if (fStringModifier != null)
							{
								if(	!fStringModifier.modificationStarted()
									&& fCombo.isFocusControl())
								{
									fStringModifier.startModification(false);
								}
								fStringModifier.stringModified(fCombo.getText());
							}else
								createOrModifyOption();
						}else 
						{
							if(fStringModifier != null)
							{
								if(fStringModifier.modificationStarted())
									fStringModifier.cancelModification();
								fStringModifier.stringModified(fCombo.getText());
							}
						}
					} else if (fStringModifier != null)
						fStringModifier.stringModified(fCombo.getText());
				}
			}
		};
		fCombo.addListener(SWT.KeyDown, dropdownListener);
		fCombo.addListener(SWT.FocusOut, dropdownListener);
		fCombo.addListener(SWT.Modify, dropdownListener);
		fCombo.addListener(SWT.Dispose, dropdownListener);
	}
	
	public final String getText()
	{
		// Returns null when the text cannot be edited into an option.
		if(	fDocument == null
			|| fCombo.isDisposed()
			|| (fCombo.getStyle() & SWT.READ_ONLY) != 0)
		{
			return null;
		}
		return fCombo.getText();
	}
	
	public final void createOrModifyOption()
	{
		if(	fDocument == null
			|| fCombo.isDisposed()
			|| (fCombo.getStyle() & SWT.READ_ONLY) != 0)
		{
			return;
		}
		createOrModifyOption(fCombo.getText());
	}
	
	protected void createOrModifyOption(String name)
	{
		// Empty names are never turned into options. Nothing is done without a container or
		// property.
		if(	name == null
			|| name.length() == 0
			|| fContainer == null
			|| fProperty == null)
		{
			return;
		}
		// Guards against re-entry while an option is being created or the combo is being refilled.
		if(	fCreatingOption
			|| fAdoptingProperty)
		{
			return;
		}
		// If the text already names the current option, nothing changes. Without this check, every
		// focus-out would rewrite the option.
		if (name.equals(fPropertyInfo.getOptionNameForValue(fProperty.getValue())))
			return;
		
		UUID value = fProperty.getValue();
		// When the name is rejected, the combo is reset to show the current value.
		if (!fPropertyInfo.canCreateOrModifyOption(value, name))
		{
			adoptPropertyValue();
			return;
		}
		try
		{
			fCreatingOption = true;
			try
			{
				// The info listener is detached while the option is created, so the info's change
				// events do not rebuild the combo during the edit. The finally blocks reattach it
				// and then rebuild the list exactly once.
				fPropertyInfo.removeListener(this);
				fDocument.startCompoundEdit();
				fPropertyInfo.createOrModifyOption(this, value, name);
				fChangingProperty = true;
				fProperty.setValue(this, fPropertyInfo.getOptionValueForName(name));
			}finally
			{
				fDocument.endCompoundEdit();
				fChangingProperty = false;
				fPropertyInfo.addListener(this);
			} 
		}finally
		{
			updateReferenceList();
			fCreatingOption = false;
		}
	}
	
	/**
	 * Returns the name shown for the option at the given index of the property info.
	 * This method is meant as a hook for subclasses.
	 * @param index The index of the option within the property info.
	 * @return By default
	 * <code>{@link ReferenceOptionPropertyInfo#getOptionNameForIndex(int)
	 * fPropertyInfo.getOptionNameForIndex(index)}</code>.
	 */
	protected String getOptionNameForIndex(int index)
	{
		return fPropertyInfo.getOptionNameForIndex(index);
	}
	
	/**
	 * Hook for subclasses that want to hide options.
	 * @return
	 * <code>true</code> if the item should be hidden.
	 * The default implementation always returns <code>false</code>.
	 */
	protected boolean hideOption(ReferenceOptionPropertyInfo info, int index)
	{
		return false;
	}

	/**
	 * Clears and reads all options from the property info instance and selects the option
	 * of the current property value.
	 * Subclasses overriding this method should invoke
	 * <code>updateReferenceList</code> from their superclass.
	 */
	public void updateReferenceList()
	{
		// Stays true while the combo is refilled. Modify and selection events from
		// removeAll/add/select must then not start modifications or create options.
		fAdoptingProperty = true;
		//Remember the text selection so it can be restored after refilling the combo.
		if(fCombo instanceof ComboAdapter)
			fComboTextSelection = ((ComboAdapter) fCombo).getCombo().getSelection(); 
		
		fCombo.removeAll();
		//Will be cancelled by call to setNoSelectionText()
		//if fCombo is instance of MenuCombo.
		fHasUnselectedOption = true;
		
		int size = fPropertyInfo.countOptions();

		if(fProperty != null)
		{
			// A placeholder is needed only when the current value matches no option. A null
			// property always keeps it.
			for(int i = 0; i < size; i++)
				if(fPropertyInfo.getOptionValue(i).equals(fProperty.getValue()))
				{
					fHasUnselectedOption = false;
					break;
				}
		}
		
		if(fHasUnselectedOption)
		{
			// A MenuCombo shows the no-selection text itself and adds no item, so the flag is
			// cleared. The flag therefore always means item 0 is the placeholder.
			if(fCombo instanceof MenuCombo)
			{
				((MenuCombo) fCombo).setNoSelectionText(fNoSelectionString);
				fHasUnselectedOption = false;
			}else
				fCombo.add(fNoSelectionString);
		}
		
		java.util.List<String> options = new ArrayList<String>();
		for(int i = 0; i < size; i++)
		{
			if(!hideOption(fPropertyInfo, i))
				options.add(getOptionNameForIndex(i));
		}
		size = options.size();

		//Only editable combos are sorted alphabetically.
		if((fCombo.getStyle() & SWT.READ_ONLY) == 0)
			Collections.sort(options);
		for(int i = 0; i < size; i++)
			fCombo.add(options.get(i));
		
		if(	fCreateOptionAction != null
			&& fCombo instanceof MenuCombo)
		{
			MenuCombo combo = (MenuCombo) fCombo;
			combo.add(new Separator());
			combo.add(fCreateOptionAction);
		}

		adoptPropertyValue();
		fAdoptingProperty = false;
	}
	
	protected void adoptPropertyValue()
	{
		if(fCombo.isDisposed())
			return;
		try
		{
			fSelectingCombo = true;
			if(fHasUnselectedOption)
				fCombo.select(0);
			if(fProperty != null)
			{
				//Might be optimized by not searching within the whole list.
				if ((fCombo.getStyle() & SWT.READ_ONLY) == 0)
				{
					String optionName = fPropertyInfo.getOptionNameForValue(fProperty.getValue());
					for(int i = 0; i < fCombo.getItemCount(); i++)
						if(fCombo.getItem(i).equals(optionName))
						{
							if(!optionName.equals(fCombo.getText()))
							{
								fCombo.setText(optionName);
								if(fCombo instanceof ComboAdapter)
								{
									Combo combo = ((ComboAdapter) fCombo).getCombo();
									int size = optionName.length();
									if(fComboTextSelection != null)
									{
										// The saved selection is clamped to the new text. For
										// example, (3, 10) on "Anna" becomes (3, 4).
										if(fComboTextSelection.x > size)
											fComboTextSelection.x = size;
										if(fComboTextSelection.y > size)
											fComboTextSelection.y = size;
										combo.setSelection(fComboTextSelection);
									}else
										combo.setSelection(new Point(size, size));
								}
							}
							if(fHasUnselectedOption)
							{
								fCombo.remove(0);
								fHasUnselectedOption = false;
							}
							break;
						}
				}else
				{
					// Read-only combos are not sorted, so the info index maps to the combo index,
					// plus one while the placeholder occupies item 0.
					int index = fPropertyInfo.getOptionIndex(fProperty.getValue());
					if(fHasUnselectedOption)
						index++;
					if(index < fCombo.getItemCount())
					{
						fCombo.select(index);
						if(fHasUnselectedOption)
						{
							fCombo.remove(0);
							fHasUnselectedOption = false;
						}
					}
				}
				fCombo.setEnabled(true);
			}else
			{
				// Without a property, the combo is emptied and disabled. It is re-enabled as soon
				// as a property is adopted.
				fCombo.setText("");
				fCombo.setEnabled(false);
			}
		}finally
		{
			fSelectingCombo = false;
		}
	}

	public ReferenceProperty getProperty()
	{
		return fProperty;
	}

	protected boolean setProperty(Property property)
	{
		// Setting the same property again is a no-op, so the listener is not registered twice.
		if(property == fProperty)
			return true;
		
		//Unset current property
		if(fProperty != null)
		{
			// Each set property holds exactly one listener registration on the info.
			fPropertyInfo.removeListener(this);
			fProperty = null;
		}
		
		//Set passed property
		if(property == null)
			return true;
		// A non-reference property is rejected, leaving the editor without a property.
		if(!(property instanceof ReferenceProperty))
			return false;
		
		fProperty = (ReferenceProperty) property;
		fPropertyInfo.addListener(this);
		updateReferenceList();
		return true;
	}

	public boolean hasKeyboardFocus()
	{
		return fCombo.isFocusControl();
	}

	public boolean grabKeyboardFocus()
	{
		return fCombo.setFocus();
	}

	public void setEnabled(boolean enabled)
	{
		fCombo.setEnabled(enabled);
	}
}
