/*
 * Holds the document settings edited in the panel as a script element that owns three child lists
 * (contributors, document titles and settings), and acceptsChild restricts what each list takes.
 * Undoable edits from the container or its children go to the given EditManager. Cloning always
 * throws. A change to the scene heading layout property asks each TextSettings child to schedule
 * text style adoption before the normal notification runs.
 */
package com.obrivik.ui.swt.settingspanel;

import com.obrivik.edit.EditManager;
import com.obrivik.i18n.I18n;
import com.obrivik.model.AutoCorrectSettings;
import com.obrivik.model.Contributor;
import com.obrivik.model.DocumentTitle;
import com.obrivik.model.OwningScriptElementList;
import com.obrivik.model.PropertyIDs;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.ScriptElementList;
import com.obrivik.model.property.CloneFactory;
import com.obrivik.model.property.PropertyEvent;
import com.obrivik.model.textsettings.TextSettings;
import com.obrivik.undo.UndoableEditEvent;

public class DocumentSettingsContainer extends ScriptElement {
	private final EditManager fEditManager;
	private final ScriptElementList fContributors;
	private final ScriptElementList fDocumentTitles;
	private final ScriptElementList fSettings;

	DocumentSettingsContainer(I18n theI18n, EditManager theEditManager) {
		super(theI18n, "", ChildrenMode.kOwnsChildren, null);
		fEditManager = theEditManager;
		fContributors = new OwningScriptElementList(this);
		fDocumentTitles = new OwningScriptElementList(this);
		fSettings = new OwningScriptElementList(this);
	}

	public ScriptElementList getContributors() {
		return fContributors;
	}

	public ScriptElementList getDocumentTitles() {
		return fDocumentTitles;
	}

	public ScriptElementList getSettings() {
		return fSettings;
	}

	@Override
	public ScriptElement clone() {
		throw new RuntimeException("Cloning makes no sense here");
	}

	@Override
	public ScriptElement clone(I18n theI18n, CloneFactory theFactory) {
		throw new RuntimeException("Cloning makes no sense here");
	}

	@Override
	public boolean acceptsChild(ScriptElement theChild,
			ScriptElementList theList) {
		// Lists are matched by identity; any other list, such as the element's own children,
		// accepts only TextSettings.
		if (theList == fContributors) {
			return (theChild instanceof Contributor);
		}

		if (theList == fDocumentTitles) {
			return (theChild instanceof DocumentTitle);
		}

		if (theList == fSettings) {
			return (theChild instanceof AutoCorrectSettings);
		}

		return (theChild instanceof TextSettings);
	}

	@Override
	public void notifyUndoableEditHappened(ScriptElement theElement,
			UndoableEditEvent theEvent) {
		// Every undoable edit goes straight to the edit manager, and undoableEditHappened routes
		// the container's own edits through this same method.
		fEditManager.addEdit(theEvent.getEdit());
	}

	@Override
	public void undoableEditHappened(UndoableEditEvent theEvent) {
		notifyUndoableEditHappened(this, theEvent);
	}

	@Override
	protected void notifyPropertyChanged(PropertyEvent theEvent) {
		switch (theEvent.getPropertyID()) {
		case PropertyIDs.LAYOUT_SCENE_HEADING_LAYOUT:
			// Only TextSettings children reschedule their style adoption, and this happens before
			// the superclass notifies listeners.
			for (ScriptElement child : getChildren()) {
				if (child instanceof TextSettings) {
					((TextSettings) child).scheduleTextStyleAdoption();
				}
			}
			break;
		default:
			break;
		}

		super.notifyPropertyChanged(theEvent);
	}
}
