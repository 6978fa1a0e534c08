/*
 * Exposes an EditManager's history as three JFace menu actions: undo, redo and redo-all. All three
 * start disabled, and updateUndoState must be called after the history changes to refresh their
 * enabled flags and labels. Each run method checks canUndo or canRedo again before acting, so a
 * stale enabled action does nothing.
 */
package com.obrivik.ui.swt;

import com.obrivik.edit.EditManager;
import com.obrivik.i18n.I18n;
import com.obrivik.ui.swt.icons.IconFactory;
import com.obrivik.ui.swt.util.IconAction;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.SWT;

public class UndoRedoActions 
{
	private final I18n fI18n;
	private final EditManager fEditManager;
	
	private final UndoAction fUndoAction;
	private final RedoAction fRedoAction;
	private final RedoAllAction fRedoAllAction;
	
	
	public UndoRedoActions(I18n i18n, EditManager editManager)
	{
		fI18n = i18n;
		fEditManager = editManager;
		fUndoAction = new UndoAction();
		fRedoAction = new RedoAction();
		fRedoAllAction = new RedoAllAction();
	}
	
	/*Controller*/public final void updateUndoState()
	{
		// The localized generic label is the fallback. When a step exists, the manager's
		// presentation name replaces it, so the menu item names the edit it would affect.
		String text = fI18n.format(Messages.MAIN_WINDOW_UNDO);
		if (fEditManager.canUndo()) {
			text = fEditManager.getUndoPresentationName();
			fUndoAction.setEnabled(true);
		} else {
			fUndoAction.setEnabled(false);
		}
		fUndoAction.setText(text);
		
		text = fI18n.format(Messages.MAIN_WINDOW_REDO);
		if (fEditManager.canRedo()) {
			text = fEditManager.getRedoPresentationName();
			fRedoAction.setEnabled(true);
		} else {
			fRedoAction.setEnabled(false);
		}
		fRedoAction.setText(text);
		// Redo-all shares redo's condition but keeps its fixed constructor label.
		fRedoAllAction.setEnabled(fEditManager.canRedo());
	}
	
	public final Action getUndoAction()
	{
		return fUndoAction;
	}
	
	public final Action getRedoAction()
	{
		return fRedoAction;
	}
	
	public final Action getRedoAllAction()
	{
		return fRedoAllAction;
	}
	
	private class UndoAction extends IconAction
	{
		UndoAction()
		{
			super(fI18n.format(Messages.MAIN_WINDOW_UNDO), "edit undo");
			setEnabled(false);
			// SWT.MOD1 maps to Ctrl, or Command on macOS.
			setAccelerator(SWT.MOD1 | 'Z');
		}
		
		@Override
		public void run()
		{
			if (fEditManager.canUndo()) {
				fEditManager.undo();
			}
		}
	}
	
	private class RedoAction extends IconAction
	{
		RedoAction()
		{
			super(fI18n.format(Messages.MAIN_WINDOW_REDO), "edit redo");
			setEnabled(false);
			// Windows uses Ctrl+Y for redo, while other platforms use MOD1+Shift+Z.
			setAccelerator(ObriVik.runsOnWindows() ?
					(SWT.MOD1 | 'Y') : (SWT.MOD1 | SWT.SHIFT | 'Z'));
			setDisabledImageDescriptor(IconFactory.getDisabledIcon("edit redo"));
		}
		
		@Override
		public void run()
		{
			if (fEditManager.canRedo()) {
				fEditManager.redo();
			}
		}
	}

	private class RedoAllAction extends IconAction
	{
		RedoAllAction()
		{
			super(fI18n.format(Messages.MAIN_WINDOW_REDO_ALL), "edit redo all");
			setEnabled(false);
			
			// This is the redo shortcut with MOD3 (Alt/Option) added.
			setAccelerator(ObriVik.runsOnWindows() ?
					(SWT.MOD1 | SWT.MOD3 | 'Y') : (SWT.MOD1 | SWT.MOD3 | SWT.SHIFT | 'Z'));
			setDisabledImageDescriptor(IconFactory.getDisabledIcon("edit redo all"));
		}
		
		@Override
		public void run()
		{
			// Single redos repeat until the manager reports none left, which matches pressing redo
			// that many times.
			while (fEditManager.canRedo())  {
				fEditManager.redo();
			}
		}
	}
}
