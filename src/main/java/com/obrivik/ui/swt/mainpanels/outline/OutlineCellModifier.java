/*
 * Lets JFace edit the outline column of the tree. Each callback resolves the tree item to its
 * ScriptElement and the column name to a property id, and stops at the first step that fails.
 * canModify refuses frames, scenes and steps while the outline extractor runs in an automatic
 * mode. getValue reads the shown text, through the extractor for those three kinds and straight
 * from the StringProperty otherwise. modify writes strings back, flagged by the significant-edit
 * detector.
 */
package com.obrivik.ui.swt.mainpanels.outline;

import com.obrivik.edit.SignificantEditDetector;
import com.obrivik.i18n.I18n;
import com.obrivik.model.Frame;
import com.obrivik.model.OutlineExtractor;
import com.obrivik.model.Scene;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.Step;
import com.obrivik.model.TurningPoint;
import com.obrivik.model.property.Property;
import com.obrivik.model.property.StringProperty;
import com.obrivik.ui.swt.Messages;

import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Boss-Klasse für das Editieren der Zellen im Baum
 */
public class OutlineCellModifier implements ICellModifier {

	private final I18n fI18n;

	private final SignificantEditDetector fSignificantEditDetector;
	private final OutlineExtractor fOutlineExtractor;

	public OutlineCellModifier(I18n i18n, OutlineExtractor outlineExtractor) {
		fI18n = i18n;
		fSignificantEditDetector = new SignificantEditDetector();
		fOutlineExtractor = outlineExtractor;
	}

	@Override
	public boolean canModify(Object element, String property) {
		ScriptElement scriptElement = elementForObject(element);
		if (scriptElement == null) {
			return false;
		}

		// Any column other than the outline column gives -1, so it is never editable.
		int propertyID = idForProperty(scriptElement, property);
		if (propertyID < 0) {
			return false;
		}

		// If autoOutlineMode is enabled, for frames, scenes, and steps the
		// property editing must be prohibited.
		switch (fOutlineExtractor.getMode()) {
			// Both automatic modes fall into the same check; other modes leave the switch and go
			// on to the property lookup.
			case AUTOMATIC_ONLY:
			case AUTOMATIC_ONLY_HEADINGS:
				if (scriptElement instanceof Frame ||
					scriptElement instanceof Scene ||
					scriptElement instanceof Step) {
					return false;
				}
		}

		Property scriptProperty = scriptElement.findProperty(propertyID);
		return scriptProperty != null;
	}

	@Override
	public final Object getValue(Object element, String property) {
		ScriptElement scriptElement = elementForObject(element);
		if (scriptElement == null) {
			return null;
		}

		int propertyID = idForProperty(scriptElement, property);
		if (propertyID < 0) {
			return null;
		}

		String result;

		if (scriptElement instanceof Step ||
			scriptElement instanceof Scene ||
			scriptElement instanceof Frame) {
			// Frames, scenes and steps show the extractor's outline text, which may differ from
			// the stored property value.
			result = fOutlineExtractor.getOutline(scriptElement, propertyID);
		} else {
			// The cast assumes every other element's outline property is a StringProperty; a
			// missing property shows as an empty string.
			StringProperty scriptProperty = (StringProperty)scriptElement.findProperty(propertyID);
			if (scriptProperty != null) {
				result = scriptProperty.getValue();
			} else {
				result = "";
			}
		}
		return result;
	}

	@Override
	public final void modify(Object element, String property, Object value) {
		ScriptElement scriptElement = elementForObject(element);
		if (scriptElement == null) {
			return;
		}

		int propertyID = idForProperty(scriptElement, property);
		if (propertyID < 0) {
			return;
		}

		Property scriptProperty = scriptElement.findProperty(propertyID);
		if (scriptProperty == null) {
			return;
		}

		ScriptElement root = scriptElement.getRootElement();
		// Edits that arrive while the document's edit manager is replaying undo or redo are
		// dropped, so a replay does not record new changes.
		if (root instanceof ScriptDocument &&
			((ScriptDocument)root).getEditManager().isPerformingUndoOrRedo()) {
			return;
		}

		if (scriptProperty instanceof StringProperty &&
			value instanceof String) {
			// The detector decides whether this change counts as a significant edit, and the
			// modifier passes itself as the change source.
			String realValue = (String)value;
			((StringProperty)scriptProperty).setValue(this, realValue, fSignificantEditDetector.isSignificantEdit());
		}
	}

	private ScriptElement elementForObject(Object object) {
		// A JFace cell editor may pass the widget item rather than the element; its data holds the
		// ScriptElement.
		if (object instanceof Item) {
			object = ((TreeItem)object).getData();
		}
		if (object instanceof ScriptElement) {
			return (ScriptElement)object;
		}
		return null;
	}

	private final int idForProperty(ScriptElement element, String property) {
		if (property.equals(fI18n.format(Messages.OUTLINE_CELL_MODIFIER_OUTLINE_COLUMN_LABEL))) {
			// Turning points keep their outline text under a different property id (206) from all
			// other elements (9).
			return (element instanceof TurningPoint) ? 206 : 9;
		} else {
			return -1;
		}
	}
}
