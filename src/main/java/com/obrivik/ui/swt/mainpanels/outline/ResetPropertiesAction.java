package com.obrivik.ui.swt.mainpanels.outline;

import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.ScriptElementFilter;
import com.obrivik.model.property.Property;
import com.obrivik.model.tree.ElementTree;

import java.util.Iterator;

import org.eclipse.jface.action.Action;

/**
 * Resets a set of properties of the outline's elements (those the filter accepts, or all) to their
 * defaults, in one undoable edit.
 */
abstract class ResetPropertiesAction extends Action {

	protected final OutlinePanel fOutlinePanel;
	private final String fEditName;
	private final ScriptElementFilter fFilter;

	protected ResetPropertiesAction(String text, String editName, String id, OutlinePanel panel, ScriptElementFilter filter) {
		super(text);
		setId(id);
		fEditName = editName;
		fOutlinePanel = panel;
		fFilter = filter;
	}

	protected ResetPropertiesAction(String text, String id, OutlinePanel panel, ScriptElementFilter filter) {
		this(text, text, id, panel, filter);
	}

	@Override
	public void run() {
		if (fOutlinePanel.fOutlineModel == null) {
			return;
		}
		ScriptDocument document = fOutlinePanel.fDocument;
		try {
			document.startCompoundEdit();
			ElementTree tree = fOutlinePanel.fOutlineModel.getTree();
			Iterator<ScriptElement> iter = tree.iterator();
			while (iter.hasNext()) {
				ScriptElement element = iter.next();
				// The root is the plot the outline shows, not one of its rows.
				if (element != tree.getRootElement() && (fFilter == null || fFilter.accept(element))) {
					resetProperties(element);
				}
			}
		} finally {
			document.endCompoundEdit(fEditName);
		}
	}

	/**
	 * Resets this action's properties of one element.
	 */
	protected abstract void resetProperties(ScriptElement element);

	/**
	 * The row's element and, where it differs, the element whose properties the row shows and the
	 * element menus set (a scene for its first frame).
	 */
	protected final ScriptElement[] rowAndPropertyElement(ScriptElement element) {
		ScriptElement propertyElement = fOutlinePanel.getColumnManager().propertyElementForElement(element);
		return propertyElement == element ? new ScriptElement[] { element } : new ScriptElement[] { element, propertyElement };
	}

	/**
	 * Sets the given properties of the element back to their defaults; missing or default ones are
	 * skipped, so the edit holds only real changes.
	 */
	protected final void clearProperties(ScriptElement element, int... propertyIDs) {
		for (int id : propertyIDs) {
			Property property = element.findProperty(id);
			if (property != null && !property.isDefaultValue()) {
				property.clear(fOutlinePanel);
			}
		}
	}
}
