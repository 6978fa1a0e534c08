/*
 * Routes the Cut, Copy, Paste, Select All and Find menu and keyboard actions to whatever currently
 * has focus. The four public proxy actions delegate to one of three kinds of target: a
 * TextEditor's own actions, ControlEditAction instances that act directly on a focused Text,
 * editable Combo or StyledText, or panel actions that forward to the active MainPanel. A
 * display-wide FocusIn filter calls updateActions, which picks the target and rebuilds the Changes
 * submenu through the abstract fillChangesMenu. Subclasses supply the find interface and the
 * Changes entries, and dispose must be called to remove the filter and release the clipboard.
 */
package com.obrivik.ui.swt;

import com.obrivik.i18n.I18n;
import com.obrivik.ui.swt.mainpanels.MainPanel;
import com.obrivik.ui.swt.pagedtext.PagedText;
import com.obrivik.ui.swt.text.TextEditor;
import com.obrivik.ui.swt.util.IconAction;
import com.obrivik.ui.swt.util.ProxyAction;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ContributionManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

public abstract class EditActions {
  protected final I18n fI18n;
  private final Display fDisplay;
  /**
   * Kept in a field so that dispose can remove the same listener instance it added.
   */
  private final Listener fFocusListener;

  /**
   * One clipboard is shared by canPaste and by every panel performAction and updateAction call; it
   * is released in dispose.
   */
  private final Clipboard fClipboard;

  /**
   * May be null or already disposed, so every use checks both before calling into the panel.
   */
  protected MainPanel fActiveMainPanel;

  /**
   * These are the actions handed out by the getters, fill and registerKeybindings; only their
   * delegate changes as focus moves.
   */
  private final ProxyAction fCutAction, fCopyAction, fPasteAction, fSelectAllAction;
  protected final Action fFindAction;
  /**
   * These act on the single widget given to setControl and keep their enabled state in step with
   * its selection and text.
   */
  private final ControlEditAction fControlCutAction, fControlCopyAction, fControlPasteAction,
      fControlSelectAllAction;
  /**
   * These forward to the active main panel; updatePanelActions resets them and then lets the panel
   * set their state.
   */
  private final IconAction fPanelCutAction, fPanelCopyAction, fPanelPasteAction,
      fPanelSelectAllAction;
  private final MenuManager fChangesMenu;

  public EditActions(final I18n i18n, final Display display) {
    fI18n = i18n;
    fDisplay = display;
    // Installed as a display filter, so it runs for every control in the display that gains focus,
    // not only for controls owned here.
    fFocusListener = new Listener() {
      @Override
      public void handleEvent(final Event event) {
        updateActions();
      }
    };

    fClipboard = new Clipboard(fDisplay);
    fDisplay.addFilter(SWT.FocusIn, fFocusListener);
    fCutAction = new ProxyAction(fI18n.format(Messages.EDIT_ACTIONS_CUT), "edit cut"); //$NON-NLS-1$
    fCopyAction = new ProxyAction(fI18n.format(Messages.EDIT_ACTIONS_COPY), "edit copy"); //$NON-NLS-1$
    fPasteAction = new ProxyAction(fI18n.format(Messages.EDIT_ACTIONS_PASTE), "edit paste"); //$NON-NLS-1$
    fSelectAllAction =
        new ProxyAction(fI18n.format(Messages.EDIT_ACTIONS_SELECT_ALL), "edit select all"); //$NON-NLS-1$
    fFindAction = new IconAction(fI18n.format(Messages.EDIT_ACTIONS_FIND), "edit find") { //$NON-NLS-1$
      @Override
      public void run() {
        showFindInterface();
      }
    };
    fCutAction.setUseTextFromAction(true);
    fCopyAction.setUseTextFromAction(true);
    fPasteAction.setUseTextFromAction(true);
    fSelectAllAction.setUseTextFromAction(true);

    // MOD1 is Command on macOS and Ctrl on other platforms.
    fCutAction.setAccelerator(SWT.MOD1 | 'X');
    fCopyAction.setAccelerator(SWT.MOD1 | 'C');
    fPasteAction.setAccelerator(SWT.MOD1 | 'V');
    fSelectAllAction.setAccelerator(SWT.MOD1 | 'A');
    fFindAction.setAccelerator(SWT.MOD1 | 'F');

    // Each control action recomputes its own enabled flag through capabilitiesChanged, using the
    // matching can method of ControlEditAction.
    fControlCutAction = new ControlEditAction() {
      @Override
      public void run() {
        cut();
      }

      @Override
      void capabilitiesChanged() {
        setEnabled(canCut());
      }
    };
    fControlCopyAction = new ControlEditAction() {
      @Override
      public void run() {
        copy();
      }

      @Override
      void capabilitiesChanged() {
        setEnabled(canCopy());
      }
    };
    fControlPasteAction = new ControlEditAction() {
      @Override
      public void run() {
        paste();
      }

      @Override
      void capabilitiesChanged() {
        setEnabled(canPaste());
      }
    };
    fControlSelectAllAction = new ControlEditAction() {
      @Override
      public void run() {
        selectAll();
      }

      @Override
      void capabilitiesChanged() {
        setEnabled(canSelectAll());
      }
    };

    fPanelCutAction = new IconAction(fI18n.format(Messages.EDIT_ACTIONS_CUT), "edit cut") { //$NON-NLS-1$
      @Override
      public void run() {
        // After the panel acts, its selection or clipboard state may differ, so all panel actions
        // are refreshed.
        if (fActiveMainPanel != null && !fActiveMainPanel.isDisposed()) {
          fActiveMainPanel.performAction(MainPanel.ActionID.CUT, fClipboard);
          updatePanelActions();
        }
      }
    };
    fPanelCopyAction = new IconAction(fI18n.format(Messages.EDIT_ACTIONS_COPY), "edit copy") { //$NON-NLS-1$
      @Override
      public void run() {
        if (fActiveMainPanel != null && !fActiveMainPanel.isDisposed()) {
          fActiveMainPanel.performAction(MainPanel.ActionID.COPY, fClipboard);
          updatePanelActions();
        }
      }
    };
    fPanelPasteAction = new IconAction(fI18n.format(Messages.EDIT_ACTIONS_PASTE), "edit paste") { //$NON-NLS-1$
      @Override
      public void run() {
        if (fActiveMainPanel != null && !fActiveMainPanel.isDisposed()) {
          fActiveMainPanel.performAction(MainPanel.ActionID.PASTE, fClipboard);
          updatePanelActions();
        }
      }
    };
    fPanelSelectAllAction = new IconAction(
        fI18n.format(Messages.EDIT_ACTIONS_SELECT_ALL), "edit select all") { //$NON-NLS-1$
      @Override
      public void run() {
        if (fActiveMainPanel != null && !fActiveMainPanel.isDisposed()) {
          fActiveMainPanel.performAction(MainPanel.ActionID.SELECT_ALL, fClipboard);
          updatePanelActions();
        }
      }
    };

    fChangesMenu = new MenuManager(fI18n.format(Messages.TEXTS_CHANGES));
  }

  public void dispose() {
    // The filter is removed before the clipboard is disposed, so no later focus event can reach
    // updateActions and its clipboard use. Clearing proxies and controls drops the references to
    // the current targets and detaches the control listeners.
    fDisplay.removeFilter(SWT.FocusIn, fFocusListener);
    fClipboard.dispose();
    fCutAction.setProxiedAction(null);
    fCopyAction.setProxiedAction(null);
    fPasteAction.setProxiedAction(null);
    fSelectAllAction.setProxiedAction(null);
    fControlCutAction.setControl(null);
    fControlCopyAction.setControl(null);
    fControlPasteAction.setControl(null);
    fControlSelectAllAction.setControl(null);
    fChangesMenu.dispose();
  }

  protected final Clipboard getClipboard() {
    return fClipboard;
  }

  /**
   * Fixed menu order: clipboard actions, Select All, the Changes submenu, then whatever
   * fillFindActions adds.
   */
  public final void fill(final MenuManager menu) {
    menu.add(fCutAction);
    menu.add(fCopyAction);
    menu.add(fPasteAction);
    menu.add(new Separator());
    menu.add(fSelectAllAction);
    menu.add(new Separator());
    menu.add(fChangesMenu);
    menu.add(new Separator());
    fillFindActions(menu);
  }

  /**
   * Subclasses may override this to add more find entries next to or instead of the plain Find
   * action.
   */
  protected void fillFindActions(final MenuManager menu) {
    menu.add(fFindAction);
  }

  public final Action getCutAction() {
    return fCutAction;
  }

  public final Action getCopyAction() {
    return fCopyAction;
  }

  public final Action getPasteAction() {
    return fPasteAction;
  }

  public final Action getSelectAllAction() {
    return fSelectAllAction;
  }

  public final Action getFindAction() {
    return fFindAction;
  }

  public final void setActiveMainPanel(final MainPanel activeMainPanel) {
    // Identity check, so setting the same panel again skips the whole recomputation.
    if (fActiveMainPanel == activeMainPanel) {
      return;
    }
    fActiveMainPanel = activeMainPanel;
    updateActions();
  }

  /**
   * Chooses the target for the proxy actions from the focused control. For example, a read-only
   * Combo gets the panel actions, an editable Combo keeps focusControl and gets the control
   * actions, and a StyledText carrying a TextEditor under its data key gets the editor's actions.
   */
  public final void updateActions() {
    // Panel actions are refreshed first so their state is current whenever they become the proxy
    // target.
    updatePanelActions();
    Control focusControl = fDisplay.getFocusControl();
    if (focusControl instanceof StyledText || focusControl instanceof PagedText) {
      Object obj = focusControl.getData(TextEditor.class.getSimpleName());

      if (obj instanceof TextEditor) {
        // Nulling focusControl keeps the block below from replacing the editor actions and
        // detaches the control actions from any earlier widget.
        focusControl = null;
        TextEditor textEditor = (TextEditor) obj;

        fCutAction.setProxiedAction(textEditor.getAction(TextEditor.ActionID.CUT));
        fCopyAction.setProxiedAction(textEditor.getAction(TextEditor.ActionID.COPY));
        fPasteAction.setProxiedAction(textEditor.getAction(TextEditor.ActionID.PASTE));
        fSelectAllAction.setProxiedAction(textEditor.getAction(TextEditor.ActionID.SELECT_ALL));
      }
    } else if (focusControl instanceof Text) {
      // plain text fields are handled by the control actions
    } else if (focusControl instanceof Combo) {
      // A read-only Combo has no editable text, so the main panel handles the clipboard actions
      // instead.
      if ((focusControl.getStyle() & SWT.READ_ONLY) != 0) {
        focusControl = null;
        fCutAction.setProxiedAction(fPanelCutAction);
        fCopyAction.setProxiedAction(fPanelCopyAction);
        fPasteAction.setProxiedAction(fPanelPasteAction);
        fSelectAllAction.setProxiedAction(fPanelSelectAllAction);
      }
    } else {
      // Any other control, or no focus at all, falls back to the main panel actions.
      focusControl = null;
      fCutAction.setProxiedAction(fPanelCutAction);
      fCopyAction.setProxiedAction(fPanelCopyAction);
      fPasteAction.setProxiedAction(fPanelPasteAction);
      fSelectAllAction.setProxiedAction(fPanelSelectAllAction);
    }

    // Runs on every path; with null it only detaches the listeners from the previous control and
    // disables the control actions.
    fControlCutAction.setControl(focusControl);
    fControlCopyAction.setControl(focusControl);
    fControlPasteAction.setControl(focusControl);
    fControlSelectAllAction.setControl(focusControl);
    // Reached with a Text, an editable Combo, or a StyledText or PagedText that has no TextEditor
    // attached.
    if (focusControl != null) {
      fCutAction.setProxiedAction(fControlCutAction);
      fCopyAction.setProxiedAction(fControlCopyAction);
      fPasteAction.setProxiedAction(fControlPasteAction);
      fSelectAllAction.setProxiedAction(fControlSelectAllAction);
    }

    // The submenu is cleared and refilled on each update, so fillChangesMenu always starts from an
    // empty menu.
    fChangesMenu.removeAll();
    fillChangesMenu(fChangesMenu);
  }

  public void setChangesActionsVisible(final boolean visible) {
    fChangesMenu.setVisible(visible);
  }

  public final void registerKeybindings() {
    Keybindings.registerAction(fCutAction);
    Keybindings.registerAction(fCopyAction);
    Keybindings.registerAction(fPasteAction);
    Keybindings.registerAction(fSelectAllAction);
    Keybindings.registerAction(fFindAction);
  }

  /**
   * Called after any control edit because one operation can change several capabilities; copying,
   * for instance, may put text on the clipboard and enable Paste.
   */
  private void updateControlActions() {
    fControlCutAction.capabilitiesChanged();
    fControlCopyAction.capabilitiesChanged();
    fControlPasteAction.capabilitiesChanged();
    fControlSelectAllAction.capabilitiesChanged();
  }

  protected abstract void showFindInterface();

  protected abstract void fillChangesMenu(ContributionManager menu);

  /**
   * Every panel action is reset to disabled with its default text and icon before the panel is
   * asked, so an action the panel leaves alone stays disabled with the standard label.
   */
  private void updatePanelActions() {
    fPanelCutAction.setEnabled(false);
    fPanelCutAction.setText(fI18n.format(Messages.EDIT_ACTIONS_CUT));
    fPanelCutAction.setIcon("edit cut"); //$NON-NLS-1$
    fPanelCopyAction.setEnabled(false);
    fPanelCopyAction.setText(fI18n.format(Messages.EDIT_ACTIONS_COPY));
    fPanelCopyAction.setIcon("edit copy"); //$NON-NLS-1$
    fPanelPasteAction.setEnabled(false);
    fPanelPasteAction.setText(fI18n.format(Messages.EDIT_ACTIONS_PASTE));
    fPanelPasteAction.setIcon("edit paste"); //$NON-NLS-1$
    fPanelSelectAllAction.setEnabled(false);
    fPanelSelectAllAction.setText(fI18n.format(Messages.EDIT_ACTIONS_SELECT_ALL));
    fPanelSelectAllAction.setIcon("edit select all"); //$NON-NLS-1$
    if (fActiveMainPanel != null && !fActiveMainPanel.isDisposed()) {
      fActiveMainPanel.updateAction(MainPanel.ActionID.CUT, fPanelCutAction, fClipboard);
      fActiveMainPanel.updateAction(MainPanel.ActionID.COPY, fPanelCopyAction, fClipboard);
      fActiveMainPanel.updateAction(MainPanel.ActionID.PASTE, fPanelPasteAction, fClipboard);
      fActiveMainPanel.updateAction(MainPanel.ActionID.SELECT_ALL, fPanelSelectAllAction,
          fClipboard);
    }
  }

  /**
   * After setControl at most one of the three widget fields is non-null, and every can and edit
   * method branches on which one it is.
   */
  abstract class ControlEditAction extends Action {
    private UpdateListener fListener;
    private StyledText fStyledText;
    private Text fText;
    private Combo fCombo;

    public ControlEditAction() {
      fListener = new UpdateListener();
    }

    /**
     * Key releases, text changes and mouse presses or releases can change the selection or the
     * text, so each of them re-evaluates the enabled state. A disposed widget is dropped through
     * setControl(null).
     */
    class UpdateListener implements KeyListener, ModifyListener, MouseListener, DisposeListener {
      @Override
      public void keyPressed(final KeyEvent e) {
        // nothing to do
      }

      @Override
      public void keyReleased(final KeyEvent e) {
        capabilitiesChanged();
      }

      @Override
      public void modifyText(final ModifyEvent e) {
        capabilitiesChanged();
      }

      @Override
      public void mouseDoubleClick(final MouseEvent e) {
        // nothing to do
      }

      @Override
      public void mouseDown(final MouseEvent e) {
        capabilitiesChanged();
      }

      @Override
      public void mouseUp(final MouseEvent e) {
        capabilitiesChanged();
      }

      @Override
      public void widgetDisposed(final DisposeEvent e) {
        setControl(null);
      }
    }

    /**
     * Detaches from the previous widget before attaching to the new one, so a widget never keeps a
     * stale listener.
     */
    public final void setControl(final Control control) {
      if (fStyledText != null) {
        // Removing listeners from a disposed SWT widget would throw, so only the reference is
        // cleared in that case.
        if (!fStyledText.isDisposed()) {
          fStyledText.removeKeyListener(fListener);
          fStyledText.removeModifyListener(fListener);
          fStyledText.removeMouseListener(fListener);
          fStyledText.removeDisposeListener(fListener);
        }
        fStyledText = null;
      }

      if (fText != null) {
        if (!fText.isDisposed()) {
          fText.removeKeyListener(fListener);
          fText.removeModifyListener(fListener);
          fText.removeMouseListener(fListener);
          fText.removeDisposeListener(fListener);
        }
        fText = null;
      }

      if (fCombo != null) {
        if (!fCombo.isDisposed()) {
          fCombo.removeKeyListener(fListener);
          fCombo.removeModifyListener(fListener);
          fCombo.removeMouseListener(fListener);
          fCombo.removeDisposeListener(fListener);
        }
        fCombo = null;
      }

      if (control instanceof StyledText) {
        fStyledText = (StyledText) control;
        fStyledText.addKeyListener(fListener);
        fStyledText.addModifyListener(fListener);
        fStyledText.addMouseListener(fListener);
        fStyledText.addDisposeListener(fListener);
      } else if (control instanceof Text) {
        fText = (Text) control;
        fText.addKeyListener(fListener);
        fText.addModifyListener(fListener);
        fText.addMouseListener(fListener);
        fText.addDisposeListener(fListener);
      } else if (control instanceof Combo && (control.getStyle() & SWT.READ_ONLY) == 0) {
        fCombo = (Combo) control;
        fCombo.addKeyListener(fListener);
        fCombo.addModifyListener(fListener);
        fCombo.addMouseListener(fListener);
        fCombo.addDisposeListener(fListener);
      }
      // Runs even when nothing was attached, which disables the action.
      capabilitiesChanged();
    }

    abstract void capabilitiesChanged();

    protected final boolean canCopy() {
      if (fStyledText != null) {
        return fStyledText.getSelectionCount() > 0;
      } else if (fText != null) {
        return fText.getSelectionCount() > 0;
      } else if (fCombo != null) {
        // The selection is returned as start and end offsets, so equal values mean nothing is
        // selected.
        Point p = fCombo.getSelection();
        return p.x != p.y;
      }
      return false;
    }

    protected final void copy() {
      if (fStyledText != null) {
        fStyledText.copy();
        updateControlActions();
      } else if (fText != null) {
        fText.copy();
        updateControlActions();
      } else if (fCombo != null) {
        fCombo.copy();
        updateControlActions();
      }
    }

    /**
     * Cut is enabled exactly when Copy is; the editability of the widget is not checked here.
     */
    protected final boolean canCut() {
      return canCopy();
    }

    protected final void cut() {
      if (fStyledText != null) {
        fStyledText.cut();
        updateControlActions();
      } else if (fText != null) {
        fText.cut();
        updateControlActions();
      } else if (fCombo != null) {
        fCombo.cut();
        updateControlActions();
      }
    }

    /**
     * Enabled when a widget is attached and the clipboard offers at least one type that
     * TextTransfer supports.
     */
    protected final boolean canPaste() {
      if (fStyledText != null || fText != null || fCombo != null) {
        TransferData[] types = fClipboard.getAvailableTypes();
        for (int i = 0; i < types.length; i++) {
          if (TextTransfer.getInstance().isSupportedType(types[i])) {
            return true;
          }
        }
      }
      return false;
    }

    protected final void paste() {
      if (fStyledText != null) {
        fStyledText.paste();
        updateControlActions();
      } else if (fText != null) {
        fText.paste();
        updateControlActions();
      } else if (fCombo != null) {
        fCombo.paste();
        updateControlActions();
      }
    }

    protected final boolean canSelectAll() {
      if (fStyledText != null) {
        // For 10 characters with 10 selected this returns false; with 4 selected it returns true.
        return fStyledText.getSelectionCount() < fStyledText.getCharCount();
      } else if (fText != null) {
        return fText.getSelectionCount() < fText.getCharCount();
      } else if (fCombo != null) {
        Point p = fCombo.getSelection();
        // With text of length 10, a selection of 0 to 10 gives false, while 2 to 10 gives true
        // because x is above 0.
        return p.x > 0 || p.y < fCombo.getText().length();
      }
      return false;
    }

    protected final void selectAll() {
      if (fStyledText != null) {
        fStyledText.selectAll();
        updateControlActions();
      } else if (fText != null) {
        fText.selectAll();
        updateControlActions();
      } else if (fCombo != null) {
        // The Combo branch selects everything by setting the range from 0 to the text length.
        fCombo.setSelection(new Point(0, fCombo.getText().length()));
        updateControlActions();
      }
    }
  }
}
