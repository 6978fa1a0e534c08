package com.obrivik.ui.swt.mainpanels;

import com.obrivik.i18n.I18n;
import com.obrivik.ui.swt.ObriVik;
import com.obrivik.ui.swt.MainWindow;
import com.obrivik.ui.swt.Messages;
import com.obrivik.ui.swt.settings.Settings;
import com.obrivik.ui.swt.util.WidgetFactory;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;

/**
 * A canvas holding a title bar above one main panel. Size-change, duplicate and close requests are
 * only forwarded to the registered listeners; the view changes its own state only through
 * setPanelState. Every listener must be removed before disposal.
 */
public class PanelView extends Canvas {

  private static final Logger sLogger = Logger.getLogger(PanelView.class);

  /** used for translating user interface texts */
  private final I18n fI18n;

  /** back-reference to the main window */
  private final MainWindow fMainWindow;

  /** back-reference to the panel container */
  private final PanelViewContainer fPanelContainer;

  /** panel view title view */
  private PanelTitleView fTitleView;

  /** indicates whether this view is indicating having keyboard focus */
  private boolean fIsIndicatingKeyboardFocus;

  /** the main panel currently shown in this view */
  private MainPanel fMainPanel;

  /** list of PanelListeners */
  private final List<PanelViewListener> fPanelListeners;

  /** reference to the MainPanelFactory */
  private final MainPanelFactory fPanelFactory;

  /** possible states for the panel */
  public enum PanelState {
    /** the panel is a normal panel within the view */
    NORMAL,
    /** the panel is maximized within the layout */
    MAXIMIZED,
    /** the panel is minimized */
    MINIMIZED,
    /** the panel is shown over the entire screen */
    FULLSCREEN
  }

  /** the current state for this panel */
  private PanelState fPanelState;

  /** the index of this panel */
  private int fPanelIndex;

  /** the weight for the layout */
  private int fPanelLayoutWeight = 1;

  /**
   * Creates a new PanelView object.
   * 
   * @param panelContainer
   *          the parent composite of the widget
   * @param style
   *          the style to use for this widget
   * @param mainWindow
   *          the main window this panel view is part of
   * @param panelFactory
   *          reference to the MainPanelFactory
   * @param panelIndex
   *          the index of this panel
   * @param layoutWeight
   *          the weight for this panel
   */
  public PanelView(PanelViewContainer panelContainer, int style, MainWindow mainWindow,
      MainPanelFactory panelFactory, int panelIndex, int layoutWeight) {
    super(panelContainer, style);
    fI18n = mainWindow.getI18n();
    fMainWindow = mainWindow;
    fPanelContainer = panelContainer;
    fPanelListeners = new ArrayList<PanelViewListener>();
    fPanelFactory = panelFactory;

    // Zero margins and spacing make the title bar and the main panel sit edge to edge in a single
    // column.
    GridLayout layout = new GridLayout();
    layout.marginWidth = 0;
    layout.marginHeight = 0;
    layout.verticalSpacing = 0;

    setLayout(layout);

    // Panel title view
    fTitleView = new PanelTitleView(this, SWT.NONE);
    // The title bar takes the full width but no extra height; the main panel is given the
    // remaining space.
    fTitleView.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
    fIsIndicatingKeyboardFocus = false;

    // unregister from the container when disposed; all listeners must be gone by then
    addListener(SWT.Dispose, new Listener() {
      @Override
      public void handleEvent(Event e) {
        // The container is informed before the listener check. Its bookkeeping therefore happens
        // even when the exception below is thrown.
        fPanelContainer.panelViewDisposed(PanelView.this);

        if (fPanelListeners.size() != 0) {
          throw new RuntimeException("PanelView still has listeners attached.");
        }
      }
    });

    fPanelState = PanelState.NORMAL;
    fPanelIndex = panelIndex;
    fPanelLayoutWeight = layoutWeight;

    // notify container about this new panel
    fPanelContainer.panelViewCreated(this);
  }

  @Override
  public Point computeSize(int wHint, int hHint, boolean changed) {
    // The preferred size is a fixed 200x300 regardless of hints or content. The actual size comes
    // from the parent's layout.
    return new Point(200, 300);
  }

  /**
   * Gives access to the MainWindow this PanelView is attached to.
   * 
   * @return the MainWindow this PanelView is attached to
   */
  public final MainWindow getMainWindow() {
    return fMainWindow;
  }

  /**
   * Sets the index of this panel view (referring to a specific panel in this
   * view).
   * 
   * @param index
   *          the index to use for this panel view
   */
  public final void setPanelIndex(int index) {
    fPanelIndex = index;
  }

  /**
   * Returns the index of this panel view (referring to a specific panel in this
   * view).
   * 
   * @return the index of this panel view
   */
  public final int getPanelIndex() {
    return fPanelIndex;
  }

  /**
   * Sets the current state for this panel view.
   * 
   * @param state
   *          the new panel state
   */
  public final void setPanelState(PanelState state) {
    // Setting the current state again is a no-op, so the main panel is not notified and focus is
    // not moved.
    if (fPanelState == state) {
      return;
    }

    boolean requireFocus;
    boolean visible;

    fPanelState = state;

    switch (fPanelState) {
      case NORMAL:
        requireFocus = false;
        visible = true;
      break;

      case MINIMIZED:
        requireFocus = false;
        visible = false;
      break;

      case MAXIMIZED:
        requireFocus = true;
        visible = true;
      break;

      case FULLSCREEN:
      default:
        requireFocus = false;
        // Fullscreen keeps the current visibility instead of forcing one.
        visible = getVisible();
      break;
    }

    if (visible != getVisible()) {
      // setVisible(true) also calls setFocus, so leaving MINIMIZED moves focus into this view.
      setVisible(visible);
    }

    if (fMainPanel != null) {
      fMainPanel.panelLayoutChanged(fPanelState);
      // Only MAXIMIZED pulls focus, and only when the view is not already indicating focus.
      if (requireFocus && !fIsIndicatingKeyboardFocus) {
        fMainPanel.setFocus();
      }
    }
  }

  /**
   * Must be called when ever the layout of the panels changes. This method
   * ensures that the panel buttons are correctly created according to the number
   * of panels in the main window and the maximize state of this panel.
   */
  public final void panelLayoutChanged() {
    rebuildTitleItems();
  }

  /**
   * Creates the panel items (button, etc) in the panel title.
   */
  private void rebuildTitleItems() {
    if (fTitleView == null) {
      return;
    }

    fTitleView.clearLeftTitleItems();
    fTitleView.clearLeftSpacingTitleItems();
    fTitleView.clearRightTitleItems();

    // A minimized view keeps no left or right title items. Center items are not cleared here; only
    // addCenterTitleItems replaces them.
    if (isMinimized()) {
      return;
    }

    // Fullscreen is left untouched; otherwise the state is recomputed on every rebuild. The view
    // is MAXIMIZED when the container maximizes it or when all other views are minimized. With a
    // single view the loop finds no other view, so it becomes MAXIMIZED.
    if (fPanelState != PanelState.FULLSCREEN) {
      boolean isMaximized = true;
      if (fPanelContainer.getMaximizedControl() != this) {
        for (int i = 0; i < fMainWindow.getPanelViewCount(); i++) {
          PanelView curView = fMainWindow.getPanelView(i);
          if (curView != this) {
            // allow a panel to be maximized if all other panels are minimized
            if (!curView.isMinimized()) {
              isMaximized = false;
              break;
            }
          }
        }
      }

      if (isMaximized) {
        // This may notify the main panel and pull focus to it, because setPanelState reacts to
        // MAXIMIZED.
        setPanelState(PanelState.MAXIMIZED);
      }
      else {
        setPanelState(PanelState.NORMAL);
      }
    }

    // The button choice depends on the container's maximized control, not on fPanelState. A view
    // that is MAXIMIZED only because the others are minimized still gets a maximize button.
    if (!isFullscreen() && fPanelContainer.getMaximizedControl() != this) {
      // panel not maximized
      // => add maximize button if there are other panels
      if (fMainWindow.getPanelViewCount() > 1) {
        fTitleView
            .addRightTitleItem(new PanelButton(fTitleView, new MaximizeAction(this), PanelButton.IconType.MAXIMIZE,
                PanelButton.Direction.LABEL_RIGHT_OF_ICON));
      }
    }
    else {
      // panel maximized or in fullscreen mode
      // => add restore button at first position
      fTitleView.addRightTitleItem((new PanelButton(fTitleView, new RestoreAction(this),
          PanelButton.IconType.MINIMIZE, PanelButton.Direction.LABEL_RIGHT_OF_ICON)));
    }

    // The right items are added in this order: restore or maximize, fullscreen, duplicate, close,
    // then the main panel's own items. In fullscreen only the restore button and the main panel's
    // items remain.
    if (!isFullscreen()) {
      if (fMainPanel != null && fMainPanel.supportsFullscreen()) {
        fTitleView.addRightTitleItem(new PanelButton(fTitleView, new FullscreenAction(this),
            PanelButton.IconType.FULLSCREEN, PanelButton.Direction.LABEL_RIGHT_OF_ICON));
      }

      // add duplicate action
      if (fMainPanel != null) {
        fTitleView.addRightTitleItem(new PanelButton(fTitleView, new DuplicateAction(this),
            PanelButton.IconType.DUPLICATE, PanelButton.Direction.LABEL_RIGHT_OF_ICON));
      }

      // add close button
      fTitleView.addRightTitleItem(new PanelButton(fTitleView, new CloseAction(this),
          PanelButton.IconType.CLOSE, PanelButton.Direction.LABEL_RIGHT_OF_ICON));
    }

    // add the buttons requested by the main panel
    if (fMainPanel != null) {
      fMainPanel.addTitleItems(fTitleView);
    }
  }

  /**
   * Informs the panel view that the focus control changed. The new focus
   * control is passed on to the main panel, and the listeners are notified
   * about the activated panel if this view holds the new focus control.
   * 
   * @param panelView
   *          the panel view which holds the new focus control, might be null
   * @param focusControl
   *          the new focus control which got the focus, might be null
   */
  public void focusControlChanged(Control panelView, Control focusControl) {
    if (fMainPanel != null) {
      fMainPanel.focusControlChanged(focusControl);
    }

    // Activation is announced whenever the new focus control lies in this panel view, compared
    // by identity.
    if (this == panelView) {
      notifyPanelActivated();
    }
  }

  /**
   * Sets the flag indicating whether the panel is currently indicating keyboard
   * focus or not.
   * 
   * @param isIndicatingKeyboardFocus
   *          the flag to set
   */
  public final void setIsIndicatingKeyboardFocus(
      boolean isIndicatingKeyboardFocus) {
    if (fIsIndicatingKeyboardFocus == isIndicatingKeyboardFocus) {
      return;
    }

    fIsIndicatingKeyboardFocus = isIndicatingKeyboardFocus;

    fTitleView.setIndicateKeyboardFocus(isIndicatingKeyboardFocus);

    if (fMainPanel != null) {
      // The title view must update first because the main panel copies the title's background
      // color.
      fMainPanel.setBackground(fTitleView
          .getBGColor());
    }

    fIsIndicatingKeyboardFocus = isIndicatingKeyboardFocus;
  }

  /**
   * Returns the flag indicating whether the panel is currently indicating
   * keyboard focus or not.
   * 
   * @return true if the panel is currently indicating having keyboard focus,
   *         false otherwise
   */
  public final boolean isIndicatingKeyboardFocus() {
    return fIsIndicatingKeyboardFocus;
  }

  /**
   * Checks if this PanelView contains the focus control
   * 
   * @return true if this PanelView contains the current focus component
   */
  public final boolean containsFocusControl() {
    // In fullscreen only the main panel is checked, so focus in the title bar does not count.
    if (isFullscreen() && fMainPanel != null) {
      return WidgetFactory.containsFocusControl(fMainPanel);
    }
    else {
      return WidgetFactory.containsFocusControl(this);
    }
  }

  /**
   * Informs the panel view about whether the window is currently active or not.
   * 
   * @param windowActivated
   *          true if the window was activated, false if it was deactivated
   */
  public void windowActivated(boolean windowActivated) {
    if (fMainPanel != null) {
      fMainPanel.windowActivated(windowActivated);
    }
  }

  /**
   * Requests the listeners to restore this panel.
   */
  public void restore() {
    List<PanelViewListener> listenersCopy;

    // copy the listeners to avoid concurrent modification exceptions
    listenersCopy = new ArrayList<PanelViewListener>(fPanelListeners);

    for (PanelViewListener listener : listenersCopy) {
      listener.panelViewRestoreRequested(this);
    }
  }

  /**
   * Requests the listeners to minimize this panel.
   */
  public void minimize() {
    List<PanelViewListener> listenersCopy;

    // copy the listeners to avoid concurrent modification exceptions
    listenersCopy = new ArrayList<PanelViewListener>(fPanelListeners);

    for (PanelViewListener listener : listenersCopy) {
      listener.panelViewMinimizeRequested(this);
    }
  }

  /**
   * Requests the listeners to maximize this panel.
   */
  public void maximize() {
    List<PanelViewListener> listenersCopy;

    // copy the listeners to avoid concurrent modification exceptions
    listenersCopy = new ArrayList<PanelViewListener>(fPanelListeners);

    for (PanelViewListener listener : listenersCopy) {
      listener.panelViewMaximizeRequested(this);
    }
  }

  /**
   * Sets the panel to be the only visible panel in the main window.
   */
  public void goFullscreen() {
    List<PanelViewListener> listenersCopy;

    // copy the listeners to avoid concurrent modification exceptions
    listenersCopy = new ArrayList<PanelViewListener>(fPanelListeners);

    for (PanelViewListener listener : listenersCopy) {
      listener.panelViewFullscreenRequested(this);
    }

    // Focus is set only after all listeners have handled the request. It is skipped when the view
    // already indicates keyboard focus.
    if (!isIndicatingKeyboardFocus() && fMainPanel != null) {
      fMainPanel.setFocus();
    }
  }

  /**
   * Duplicates this panel.
   */
  public final void duplicate() {
    List<PanelViewListener> listenersCopy;

    // copy the listeners to avoid concurrent modification exceptions
    listenersCopy = new ArrayList<PanelViewListener>(fPanelListeners);

    for (PanelViewListener listener : listenersCopy) {
      listener.panelViewDuplicateRequested(this);
    }
  }

  /**
   * Closes this panel. When closing the panel, the panel should be
   * disconnected, but the instance should not yet be disposed (allows other
   * listeners to still grab information to make decisions about the panel being
   * closed).
   */
  public final void close() {
    List<PanelViewListener> listenersCopy;

    // copy the listeners to avoid concurrent modification exceptions
    listenersCopy = new ArrayList<PanelViewListener>(fPanelListeners);

    for (PanelViewListener listener : listenersCopy) {
      listener.panelViewClosed(this);
    }
  }

  /**
   * Returns whether this PanelView is minimized.
   * 
   * @return true if this PanelView is minimized
   */
  public final boolean isMinimized() {
    return fPanelState == PanelState.MINIMIZED;
  }

  /**
   * Returns whether this PanelView is maximized.
   * 
   * @return true if this PanelView is maximized
   */
  public final boolean isMaximized() {
    // Fullscreen also counts as maximized here.
    return (fPanelState == PanelState.MAXIMIZED || isFullscreen());
  }

  /**
   * Returns whether this PanelView is in fullscreen mode.
   * 
   * @return true if this PanelView is in fullscreen mode
   */
  public final boolean isFullscreen() {
    return fPanelState == PanelState.FULLSCREEN;
  }

  /**
   * Sets the weight to use for the layout data for this panel.
   * 
   * @param weight
   *          the weight to use
   */
  public final void setLayoutWeight(int weight) {
    fPanelLayoutWeight = weight;
  }

  /**
   * Returns the weight used for the layout data for this panel.
   * 
   * @return the weight used for the layout data for this panel
   */
  public final int getLayoutWeight() {
    return fPanelLayoutWeight;
  }

  @Override
  public boolean setFocus() {
    // A view already indicating focus reports success without moving focus. Without a main panel
    // the result is false.
    if (fIsIndicatingKeyboardFocus) {
      return true;
    }

    if (fMainPanel != null) {
      if (fMainPanel.setFocus()) {
        return true;
      }
      else {
        sLogger.error("Unable to grab focus for panel " + fMainPanel.getPanelName() + ".");
      }
    }

    return false;
  }

  /**
   * Marks the panel as active by flashing its title if it is already indicating
   * keyboard focus, or else setting keyboard focus to it.
   */
  public final void activateMainPanel() {
    if (fMainPanel == null) {
      return;
    }

    if (fIsIndicatingKeyboardFocus) {
      fMainPanel.flashTitleItem();
    }
    else {
      setFocus();
    }
  }

  @Override
  public void setVisible(boolean visible) {
    super.setVisible(visible);
    // Showing the view always tries to give it focus. For this reason restoreSettings hides a view
    // before requesting minimize.
    if (visible) {
      setFocus();
    }
  }

  /**
   * Creates and adds the specified MainPanel using the MainPanelFactory. If
   * grabFocus is set to true, the panel requests focus immediately.
   * 
   * @param panelID
   *          the id of the panel to add
   * @param grabFocus
   *          indicates whether the panel should grab focus
   */
  public void setMainPanel(MainPanelFactory.PanelID panelID, boolean grabFocus) {
    if (fMainPanel != null) {
      // Requesting the panel already shown returns early. It neither recreates the panel nor grabs
      // focus.
      if (fMainPanel.getPanelID().equals(panelID)) {
        // this panelID is already set
        return;
      }
    }

    // The new panel is created while the old one still exists. The old one is disposed only inside
    // setMainPanel(MainPanel).
    MainPanel newPanel = fPanelFactory.createPanel(panelID, fPanelLayoutWeight, this, this);

    // The name is looked up before the null check because the message below needs it when no panel
    // could be created.
    String panelName = fPanelFactory.getPanelNameForID(panelID);

    if (newPanel != null) {
      newPanel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
      newPanel.addMainPanelListener(new MainPanelListener() {
        @Override
        public void mainPanelDynamicNameChanged(MainPanel panel) {
          if (panel == fMainPanel) {
            addCenterTitleItems();
          }
        }

        @Override
        public void mainPanelColorChanged(MainPanel panel) {
          if (panel == fMainPanel) {
            updateTitleColor();
          }
        }

        @Override
        public void mainPanelActionsChanged(MainPanel panel) {
          // Action and element-level changes are forwarded whether or not the panel is still the
          // current one.
          fMainWindow.updateEditActions();
        }

        @Override
        public void requiredElementLevelsChanged(MainPanel panel) {
          fMainWindow.requestedElementLevelsChanged();
        }
      });
      setMainPanel(newPanel);

      if (grabFocus) {
        setFocus();
      }
    }
    else {
      // panel not implemented, show it to user
      MessageBox messageBox = new MessageBox(getShell(), SWT.OK | SWT.ICON_INFORMATION);
      messageBox.setText(fI18n.format(Messages.PANEL_VIEW_PANEL_NOT_IMPLEMENTED_TITLE));
      messageBox.setMessage(fI18n.format(Messages.PANEL_VIEW_PANEL_NOT_IMPLEMENTED_TEXT)
          .replaceAll("%PanelName%", panelName).replaceAll("%AppName%", "ObriVik"));
      messageBox.open();
    }
  }

  /**
   * Private method which sets the specified MainPanel and disposes the old one.
   * This method should avoid having to recreate the main panel in case the old
   * and the new one reference the same instance.
   * 
   * @param newPanel
   *          the new MainPanel
   */
  private void setMainPanel(MainPanel newPanel) {
    if (fMainPanel == newPanel) {
      return;
    }

    if (fMainPanel != null) {
      MainPanel oldPanel = fMainPanel;
      // The field is cleared before disposal, so callbacks fired while the old panel is disposed
      // see no current main panel. The main panel listener also ignores events from a panel that
      // is no longer fMainPanel.
      fMainPanel = null;

      oldPanel.dispose();
    }

    // new panel will get the actual focus, se no editor is focused by default
    fIsIndicatingKeyboardFocus = false;

    fMainPanel = newPanel;

    // The interface is created only once per panel instance. Layout is deferred while children are
    // added, and the single layout(true) below runs only when new widgets were created.
    if (!fMainPanel.isInterfaceCreated()) {
      try {
        fMainPanel.setLayoutDeferred(true);
        fMainPanel.createInterface();
        fMainPanel.setInterfaceCreated(true);
      }
      finally {
        // if an exception occures here, the InterfaceCreator
        // did something wrong
        // force at least re-enabling layout so ObriVik can
        // continue. But don't react on possible exceptions
        // to avoid that the original exception is masked.
        fMainPanel.setLayoutDeferred(false);
      }
      layout(true);
    }

    // The color comes first, then the left and right items, which may change the panel state, then
    // the center items. activated() runs only after the title is complete.
    updateTitleColor();

    rebuildTitleItems();
    addCenterTitleItems();

    fMainPanel.activated();

    // main window
    fMainWindow.requestedElementLevelsChanged();
    fMainWindow.notifySearchTermsListener();
  }

  /**
   * Updates the background colors of the PanelView.
   */
  public final void updateTitleColor() {
    fTitleView.updateTitleColor();
    if (fMainPanel != null) {
      fMainPanel.setBackground(fTitleView
          .getBGColor());
    }
  }

  /**
   * Adds the items for the center panel to the panel view title.
   */
  public final void addCenterTitleItems() {
    fTitleView.clearCenterItems();
    if (fMainPanel != null) {
      fMainPanel.createTitleItems(fTitleView);
    }
  }

  /**
   * Notifies panel listeners about the newly activated main panel.
   */
  public final void notifyPanelActivated() {
    if (fMainPanel == null) {
      return;
    }

    List<PanelViewListener> listenersCopy;

    // copy the listeners to avoid concurrent modification exceptions
    listenersCopy = new ArrayList<PanelViewListener>(fPanelListeners);

    for (PanelViewListener listener : listenersCopy) {
      listener.mainPanelActivated(this, fMainPanel);
    }
  }

  /**
   * Adds a panel listener to the panel view.
   * 
   * @param listener
   *          the PanelListener to add
   */
  public final void addPanelListener(PanelViewListener listener) {
    fPanelListeners.add(listener);
    // A new listener is brought up to date at once with the current main panel. Duplicates are not
    // checked, so a listener added twice is called twice and must be removed twice before
    // disposal.
    if (fMainPanel != null) {
      listener.mainPanelActivated(this, fMainPanel);
    }
  }

  /**
   * Removes a panel listener from the panel view.
   * 
   * @param listener
   *          the PanelListener to remove
   */
  public final void removePanelListener(PanelViewListener listener) {
    fPanelListeners.remove(listener);
  }

  /**
   * Returns the MainPanel attached to this PanelView.
   * 
   * @return the MainPanel attached to this PanelView
   */
  public final MainPanel getMainPanel() {
    return fMainPanel;
  }

  /**
   * Provides the panel view with the Settings object for storing all relevant
   * panel information.
   * 
   * @param panelSettings
   *          the Settings object in which to store all relevant panel
   *          information. The method relies on the panel settings being
   *          correctly initialized.
   */
  public final void storeSettings(Settings panelSettings) {
    panelSettings.putInt("weight", getLayoutWeight());

    // A view counts as maximized when every other view is minimized, even though the container has
    // no maximized control; that case is stored as NORMAL so that restoring does not force a
    // maximize. A fullscreen view with no maximized control is stored as NORMAL too.
    if (isMaximized() && ((PanelViewContainer) getParent()).getMaximizedControl() == null) {
      panelSettings.put("state", PanelState.NORMAL.toString());
    }
    else {
      panelSettings.put("state", fPanelState.toString());
    }

    if (fMainPanel != null) {
      panelSettings.put("panel", fMainPanel.getPanelID().toString());
      // The main panel writes into the same Settings object, next to the keys weight, state and
      // panel.
      this.getMainPanel().storeSettings(panelSettings);
    }
  }

  /**
   * Provides the panel view with the Settings object for restoring all relevant
   * panel information.
   * 
   * @param panelSettings
   *          the Settings object from which to restore all relevant panel
   *          information. The method relies on the panel settings being
   *          correctly initialized.
   */
  public final void restoreSettings(Settings panelSettings) {
    String panelIDStr = panelSettings.get("panel", "");

    // The weight is restored before the main panel is created, because createPanel receives the
    // current layout weight.
    setLayoutWeight(panelSettings.getInt("weight", getLayoutWeight()));

    if (panelIDStr != null && panelIDStr.length() > 0) {
      // Any failure here is ignored and the view keeps its previous panel. This covers an unknown
      // ID from valueOf and also errors thrown while creating or restoring the panel.
      try {
        MainPanelFactory.PanelID panelID = MainPanelFactory.PanelID.valueOf(panelIDStr);

        // NONE means the view was saved without a panel.
        if (panelID != null && !panelID.equals(MainPanelFactory.PanelID.NONE)) {
          setMainPanel(panelID, false);
          if (fMainPanel != null) {
            fMainPanel.restoreSettings(panelSettings);
          }
        }
      }
      catch (Exception e) {
        // ignore this error, panel ID can't be restored
      }
    }

    // apply the panel state (minimized, maximized, etc)
    PanelState state = PanelState.valueOf(panelSettings.get("state", fPanelState.toString()));
    if (state != null) {
      switch (state) {
        case NORMAL:
          // Restore is requested only when the view is not already NORMAL, whereas maximize is
          // always requested.
          if (fPanelState != PanelState.NORMAL) {
            restore();
          }
        break;

        case MAXIMIZED:
          maximize();
        break;

        case MINIMIZED:
          setVisible(false);
          minimize();
        break;

        // A saved fullscreen state is never reapplied.
        case FULLSCREEN:
        default:
        // can't activate panel states which are not supported
      }
    }
  }

  /**
   * Overridden toString() method which returns a String containing the class
   * name plus the panel index and the main panel ID. This method should be used
   * for logging names only, all other functionality should be handled by the
   * instances directly.
   */
  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();

    // For index 2 with no main panel this gives "PanelView{2 null}". A subclass shows its own
    // simple name.
    builder.append(this.getClass().getSimpleName());
    builder.append('{');
    builder.append(fPanelIndex);
    builder.append(' ');
    if (fMainPanel != null) {
      builder.append(fMainPanel.getPanelID());
    }
    else {
      builder.append("null");
    }
    builder.append('}');

    return builder.toString();
  }

  /** button action to close this panel */
  private class CloseAction extends PanelSizeAction {
    /**
     * Creates a new CloseAction for the given panel view.
     * 
     * @param panelView
     *          the panel view for which this CloseAction gets created
     */
    public CloseAction(PanelView panelView) {
      super(panelView, fI18n.format(Messages.PANEL_VIEW_CLOSE));
    }

    @Override
    public void run() {
      fPanel.close();
    }
  }

  /** button action to maximize this panel */
  private class MaximizeAction extends PanelSizeAction {
    /**
     * Creates a new MaximizeAction for the given panel view.
     * 
     * @param panelView
     *          the panel view for which this MaximizeAction gets created
     */
    public MaximizeAction(PanelView panelView) {
      super(panelView, fI18n.format(Messages.PANEL_VIEW_MAXIMIZE));
    }

    @Override
    public void run() {
      fPanel.maximize();
    }
  }

  /** button action to show the panel in fullscreen modus */
  private class FullscreenAction extends PanelSizeAction {
    /**
     * Creates a new FullscreenAction for the given panel view.
     * 
     * @param panelView
     *          the panel view for which this FullscreenAction gets created
     */
    public FullscreenAction(PanelView panelView) {
      super(panelView, fI18n.format(Messages.PANEL_VIEW_FULL_SCREEN));
      // On macOS this is Command+Control+F; other platforms use F11.
      if (ObriVik.runsOnMacOSX()) {
        setAccelerator(SWT.MOD1 | SWT.MOD4 | 'F');
      }
      else {
        setAccelerator(SWT.F11);
      }
    }

    @Override
    public void run() {
      fPanel.goFullscreen();
    }
  }

  /** button action to restore this panel from being maximized */
  private class RestoreAction extends PanelSizeAction {
    /**
     * Creates a new RestoreAction for the given panel view.
     * 
     * @param panelView
     *          the panel view for which this RestoreAction gets created
     */
    public RestoreAction(PanelView panelView) {
      // No label is passed; the tooltip is supplied by getToolTipText instead.
      super(panelView);
    }

    @Override
    public void run() {
      fPanel.restore();
    }

    @Override
    public String getToolTipText() {
      return fI18n.format(Messages.PANEL_VIEW_SHOW_ALL_PANELS);
    }
  }

  /** button action to duplicate this panel */
  private class DuplicateAction extends PanelSizeAction {
    /**
     * Creates a new DuplicateAction for the given panel view.
     * 
     * @param panelView
     *          the panel view for which this DuplicateAction gets created
     */
    public DuplicateAction(PanelView panelView) {
      super(panelView, fI18n.format(Messages.PANEL_VIEW_DUPLICATE_PANEL));
    }

    @Override
    public void run() {
      fPanel.duplicate();
    }
  }

  /**
   * Gives access to the tile view bar of the panel.
   * 
   * @return the PanelTitleView used by this PanelView
   */
  public final PanelTitleView getPanelTitleView() {
    return fTitleView;
  }
}
