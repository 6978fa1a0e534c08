package com.obrivik.ui.swt.references;

import com.obrivik.model.PropertyIDs;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.ScriptElementFactory;
import com.obrivik.model.property.Property;
import com.obrivik.model.property.PropertyEvent;
import com.obrivik.model.property.PropertyListener;
import com.obrivik.model.property.StringProperty;
import com.obrivik.ui.swt.mainpanels.util.EditRedirectionStringModifier;
import com.obrivik.util.ChangedTextSelection;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

/**
 * Controller that uses an EditRedirectionStringModifier and an SWT Text field
 * in order to give the user the ability to edit the name of an element.
 */
public class RenameItemController {

	private Text fText;

	private ScriptElement fEditedElement;

	/**
	 * Any StringProperty change on the edited element is mirrored into the field, with null shown
	 * as an empty string; other property types are ignored.
	 */
	private final PropertyListener fPropertyListener = new PropertyListener() {
		public void propertyChanged(PropertyEvent iEvent) {
			final Property property = iEvent.getProperty();
			if (!(property instanceof StringProperty)) {
				return;
			}
			String str = ((StringProperty) property).getValue();
			if (str==null) {
				str = "";
			}
			setString(str);
		}

		public void propertyAboutToChange(PropertyEvent iEvent) {
			// ignore
		}
	};

	private final EditRedirectionStringModifier fEditor;

	/**
	 * Creates new controller for items renaming.
	 */
	public RenameItemController(final ScriptDocument document) {
		// The editor reads the current name through getString and pushes strings back into the
		// field through setString.
		fEditor = new EditRedirectionStringModifier(document) {
			protected void setString(String iString) {
				RenameItemController.this.setString(iString);
			}

			@Override
			protected String getString() {
				if (fEditedElement != null) {
					return fEditedElement.getName();
				}
				return "";
			}

			@Override
			protected String getPropertyName() {
				return ScriptElementFactory.kNamePropertyInfo.getLocalizedName(document.getI18n());
			}
		};
	}

	public void dispose() {
		removeText();
	}

	/**
	 * Starts editing name of the item.
	 * @param iElement element whose name gets edited
	 * @param iParent Composite to place SWT Text widget in
	 * @param iBounds bounds for the SWT Text widget to have
	 */
	public void editName(final ScriptElement iElement, final Composite iParent, final Rectangle iBounds) {
		if (iElement==null) {
			throw new IllegalArgumentException();
		}
		if (iParent==null) {
			throw new IllegalArgumentException();
		}
		// The bounds must have a positive width; null bounds fail here with a
		// NullPointerException.
		if (iBounds.width<=0) {
			throw new IllegalArgumentException();
		}

		// The field is created only once per edit session and is reused while it is alive, so the
		// listeners and the vertical adjustment are applied only at creation.
		if ((fText==null) || fText.isDisposed()) {
			// create text
			fText = new Text(iParent, SWT.BORDER | SWT.SINGLE);

			// add action listener
			final Listener ActionListener = new Listener() {
				public void handleEvent(final Event iEvent) {
					switch (iEvent.type) {
						case SWT.FocusOut:
							applyModification();
							break;
						case SWT.Modify:
							fEditor.stringModified(fText.getText());
							break;
						case SWT.KeyDown:
							if (iEvent.keyCode==SWT.ESC) {
								cancelModification();
							} else if (iEvent.keyCode==SWT.CR) {
								applyModification();
							} else {
								break;
							}

							break;
					}
				}
			};

			fText.addListener(SWT.FocusOut, ActionListener);
			fText.addListener(SWT.KeyDown, ActionListener);
			fText.addListener(SWT.Modify, ActionListener);

			// center text field
			final int yDelta = fText.computeSize(iBounds.width, SWT.DEFAULT).y - iBounds.height;
			// Integer division splits the difference: yDelta 5 moves the top up by 2 and adds 5 to
			// the height.
			iBounds.y = iBounds.y - (yDelta / 2);
			iBounds.height += yDelta;
		}

		fText.setBounds(iBounds);
		// The field needs focus so that a later FocusOut applies the edit.
		fText.forceFocus();

		// This is a display-wide filter, so clicks on any widget reach it; removeText takes it off
		// again.
		Display.getCurrent().removeFilter(SWT.MouseDown, fMouseDownFilter);
		Display.getCurrent().addFilter(SWT.MouseDown, fMouseDownFilter);

		// This runs last so that the editor's setString calls already find a live field.
		setEditedElement(iElement);
	}

	/**
	 * Setting the same element again does nothing. The old element is detached and its
	 * modification stopped before the new one is attached; null ends the session.
	 */
	private void setEditedElement(final ScriptElement iElement) {
		if (fEditedElement==iElement) {
			return;
		}

		if ((fEditedElement!=null)&&(iElement!=null)) {
			Logger.getLogger(getClass()).warn("Switching to editing another element while already editing.");
		}

		if (fEditedElement!=null) {
			fEditedElement.removePropertyListener(fPropertyListener);
			fEditor.stopModification();
		}

		fEditedElement = iElement;

		if (fEditedElement!=null) {
			fEditedElement.addPropertyListener(PropertyIDs.NAME, fPropertyListener);
			fEditor.startModification();
		}
	}

	/*
	 * stops editing
	 */
	public void stopEditing() {
		if (fEditedElement!=null) {
			applyModification();
		}
	}

	/**
	 * This does nothing without a live field. Equal text is skipped because setText fires
	 * SWT.Modify, which feeds the string back into the editor.
	 */
	private void setString(final String iString) {
		if ((fText==null) || fText.isDisposed()) {
			return;
		}

		final String newString =  iString!=null ? iString : "";
		final String oldString = fText.getText();

		// update text only if string has changed
		if (oldString.equals(newString)) {
			return;
		}

		// change contents while preserving cursor position
		final ChangedTextSelection.Selection selection = ChangedTextSelection.findChangedText(oldString, newString);
		fText.setText(newString);
		// SWT's selection end is exclusive, hence the +1 on the end from findChangedText.
		fText.setSelection(selection.start, selection.end+1);
	}

	private void applyModification() {
		// This requires an edited element; stopEditing checks for one before calling here.
		final String modifiedString = fEditor.getModifiedString();
		fEditor.applyModification();

		fEditedElement.setName(modifiedString);

		removeText();
	}

	private void cancelModification() {
		fEditor.cancelModification();
		removeText();
	}

	/**
	 * This can be called repeatedly; every step tolerates an already ended session.
	 */
	private void removeText() {
		if (fText!=null) {
			fText.dispose();
			fText = null;
		}

		setEditedElement(null);

		// remove filter (no re-entry guard needed since "Display.removeFilter" would ignore multiple removals anyway)
		Display.getCurrent().removeFilter(SWT.MouseDown, fMouseDownFilter);
	}

	private final Listener fMouseDownFilter = new Listener() {
		public void handleEvent(final Event event) {
			// a mouse click anywhere outside the text field applies the edit
			if (event.widget!=fText) {
				applyModification();
			}
		}
	};

}
