package com.obrivik.ui.swt.references;

import com.obrivik.model.FileReference;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.ScriptElementFactory;
import com.obrivik.model.ScriptElementList;
import com.obrivik.ui.swt.ScriptElementTransfer;

import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.TransferData;

/**
 * Drop handling of the references views. Dropped references are moved to the drop position
 * (reordering, or moving them over from another element), other dropped elements get an internal
 * reference, and dropped files get a file reference. Subclasses compute the drop position
 * {@link #fIndex} in dragOver, in the order the references are shown.
 */
abstract class ReferenceDropTargetListener extends DropTargetAdapter {

	private final ScriptDocument fDocument;
	private final ScriptElementTransfer fScriptElementTransfer;
	/** Insert position in the list of references, in the order they are shown. */
	protected int fIndex = -1;

	ReferenceDropTargetListener(ScriptDocument document, ScriptElementTransfer scriptElementTransfer) {
		fDocument = document;
		fScriptElementTransfer = scriptElementTransfer;
	}

	/**
	 * Called before the dropped data is added; the owner puts the list into the order it shows.
	 */
	protected abstract void dropAboutToHappen();

	/**
	 * Called with the references the drop added or moved.
	 */
	protected abstract void droppedElementsAdded(ScriptElementList added);

	/**
	 * @return the list of references that receives the drop, or null
	 */
	protected abstract ScriptElementList getList();

	@Override
	public void dragEnter(DropTargetEvent event) {
		selectTransfer(event);
	}

	@Override
	public void dragOperationChanged(DropTargetEvent event) {
		selectTransfer(event);
	}

	/**
	 * Elements are moved, files are linked (copied where linking is not offered); anything else is
	 * refused.
	 */
	private void selectTransfer(DropTargetEvent event) {
		TransferData elementData = find(event.dataTypes, true);
		if (elementData != null) {
			event.currentDataType = elementData;
			event.detail = (event.operations & DND.DROP_MOVE) != 0 ? DND.DROP_MOVE : DND.DROP_NONE;
			return;
		}
		TransferData fileData = find(event.dataTypes, false);
		if (fileData != null) {
			event.currentDataType = fileData;
			if ((event.operations & DND.DROP_LINK) != 0) {
				event.detail = DND.DROP_LINK;
			} else if ((event.operations & DND.DROP_COPY) != 0) {
				event.detail = DND.DROP_COPY;
			} else {
				event.detail = DND.DROP_NONE;
			}
			return;
		}
		event.detail = DND.DROP_NONE;
	}

	private TransferData find(TransferData[] dataTypes, boolean elements) {
		if (dataTypes == null) {
			return null;
		}
		for (TransferData data : dataTypes) {
			if (elements ? fScriptElementTransfer.isSupportedType(data) : FileTransfer.getInstance().isSupportedType(data)) {
				return data;
			}
		}
		return null;
	}

	@Override
	public void drop(DropTargetEvent event) {
		ScriptElementList list = getList();
		if (list == null || event.data == null || event.detail == DND.DROP_NONE) {
			event.detail = DND.DROP_NONE;
			return;
		}
		dropAboutToHappen();
		int index = fIndex < 0 || fIndex > list.size() ? list.size() : fIndex;
		ScriptElementList added = new ScriptElementList();
		fDocument.startCompoundEdit();
		try {
			if (event.data instanceof String[]) {
				for (String path : (String[]) event.data) {
					FileReference reference = ScriptElementFactory.createFileReferenceForPath(this, null, fDocument, path);
					reference.moveIntoContainer(this, list, index++, null);
					added.add(reference);
				}
			} else {
				ScriptElement[] elements = event.data instanceof ScriptElement[] ? (ScriptElement[]) event.data
						: event.data instanceof ScriptElement ? new ScriptElement[] { (ScriptElement) event.data } : new ScriptElement[0];
				for (ScriptElement dropped : elements) {
					index = dropElement(dropped, list, index, added);
				}
			}
		} finally {
			fDocument.endCompoundEdit();
		}
		droppedElementsAdded(added);
	}

	/**
	 * The transfer hands over copies; the originals are found in the document by their IDs.
	 *
	 * @return the insert position for the next dropped element
	 */
	private int dropElement(ScriptElement dropped, ScriptElementList list, int index, ScriptElementList added) {
		ScriptElement original = dropped.getID() != null ? fDocument.findElement(dropped.getID()) : null;
		if (original instanceof FileReference) {
			int oldIndex = list.indexOf(original);
			original.moveIntoContainer(this, list, index, null);
			added.add(original);
			// Moved down within the list, the reference lands before the drop position, so the
			// next one goes to the same position.
			return oldIndex >= 0 && oldIndex < index ? index : index + 1;
		}
		if (original != null && !(dropped instanceof FileReference)) {
			// The new reference is appended; it is then moved to the drop position.
			ScriptElement reference = ReferencesGroup.addReferenceFromDocument(this, fDocument, original, fDocument, list);
			if (reference != null) {
				reference.moveIntoContainer(this, list, index, null);
				added.add(reference);
				return index + 1;
			}
		}
		return index;
	}
}
