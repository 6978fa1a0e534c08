/*
 * Records one change to an annotation's text and modification time so it can be undone and redone.
 * The constructor takes the old values as arguments and reads the new ones from the annotation
 * itself. undo writes the old pair back onto the annotation, and redo writes the new pair back.
 * addEdit folds a following insignificant edit on the same annotation into this one.
 */
package com.obrivik.edit;

import com.obrivik.i18n.I18n;
import com.obrivik.text.annotation.AnnotationTextObject;
import com.obrivik.undo.CannotRedoException;
import com.obrivik.undo.CannotUndoException;
import com.obrivik.undo.UndoableEdit;

public class ChangeAnnotationEdit extends com.obrivik.undo.AbstractUndoableEdit {

	private static final long serialVersionUID = 1L;



	private AnnotationTextObject fAnnotation;
	
	private String fOldText;
	
	private String fNewText;
	
	private long fOldModifiedTime;
	
	private long fNewModifiedTime;
	
	private boolean fIsSignificant;
	
	
	
	public ChangeAnnotationEdit(final I18n i18n, final AnnotationTextObject annotation,
			final String oldText, final long oldModifiedTime, final boolean significant) {
		super(i18n);
		fAnnotation = annotation;
		fOldText = oldText;
		// The new text and time are read from the annotation now, so this edit must be built after
		// the change has been applied.
		fNewText = fAnnotation.getText();
		fOldModifiedTime = oldModifiedTime;
		fNewModifiedTime = fAnnotation.getModificationTime();
		fIsSignificant = significant;
	}
	
	
	
	@Override
	public void die() {
		super.die();
		fAnnotation = null;
	}
	
	
	
	public void undo() throws CannotUndoException {
		super.undo();
		// The superclass call runs first, so if it throws, the annotation is left as it was.
		fAnnotation.setText(fOldText);
		fAnnotation.setModificationTime(fOldModifiedTime);
	}
	
	public void redo() throws CannotRedoException {
		super.redo();
		fAnnotation.setText(fNewText);
		fAnnotation.setModificationTime(fNewModifiedTime);
	}
	
	public boolean isSignificant() {
		return fIsSignificant;
	}
	
	
	
	/**
	 * Only an insignificant ChangeAnnotationEdit on the identical annotation object is absorbed:
	 * its new text and time replace ours, and this edit becomes significant.
	 */
	public boolean addEdit(final UndoableEdit anEdit) {
		if (anEdit.isSignificant()) {
			return false;
		}
		if (anEdit instanceof ChangeAnnotationEdit) {
			ChangeAnnotationEdit other = (ChangeAnnotationEdit) anEdit;
			if (other.fAnnotation != fAnnotation) {
				return false;
			}
			fNewText = other.fNewText;
			fNewModifiedTime = other.fNewModifiedTime;
			fIsSignificant = true;
			return true;
		}
		return false;
	}
	


	public String getPresentationName() {
		return fI18n.format(com.obrivik.ui.swt.Messages.TEXTS_CHANGE_ANNOTATION);
	}
}
