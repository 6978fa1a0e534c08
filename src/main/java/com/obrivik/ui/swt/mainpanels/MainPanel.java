package com.obrivik.ui.swt.mainpanels;

import com.obrivik.edit.ElementManager;
import com.obrivik.edit.PlotSelectionProvider;
import com.obrivik.edit.ScriptElementMapper;
import com.obrivik.i18n.I18n;
import com.obrivik.ui.swt.InterfaceFontScale;
import com.obrivik.ui.swt.MainWindow;
import com.obrivik.ui.swt.Messages;
import com.obrivik.ui.swt.SearchFieldView;
import com.obrivik.ui.swt.mainpanels.util.ControlFontManager;
import com.obrivik.ui.swt.mainpanels.util.CurrentPlotEditor;
import com.obrivik.ui.swt.mainpanels.util.PlotColorIconGenerator;
import com.obrivik.ui.swt.settings.Settings;
import com.obrivik.ui.swt.util.BetterMenuManager;
import com.obrivik.ui.swt.util.IconAction;
import com.obrivik.ui.swt.util.MenuCombo;
import com.obrivik.ui.swt.util.WidgetFactory;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ContributionManager;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Listener;

public abstract class MainPanel extends Composite
{

	// a unique identifiert for an action which can be executed
	// by the panel or by one of its children
	public enum ActionID
	{
		CUT,
		COPY,
		PASTE,
		SELECT_ALL,
		FIND
	};
	
	protected final I18n fI18n;
	
	protected final PanelView fPanelView;
	
	protected String fDescription;
	
	protected boolean fInterfaceCreated;
	
	protected final List<MainPanelListener> fListeners;
	
	// gear menu of the panel, null as long as createGearMenuManager() wasn't called
	protected BetterMenuManager fGearMenuManager;
	
	// font size sub-menu containing the increase and decrease actions
	protected final BetterMenuManager fFontSizeMenu;
	
	protected final Action fIncreaseFontSizeAction;
	
	protected final Action fDecreaseFontSizeAction;
	
	/**
	 * Throws on dispose if a derived class has not called super.disposed().
	 */
	public MainPanel(Composite parent, I18n i18n, 
					 PanelView panelView, MainPanelFactory.PanelID panelID)
	{
		super(parent, SWT.NONE);
		fI18n = i18n;
		fPanelView = panelView;
		fPanelID = panelID;
		fInterfaceCreated = false;
		fListeners = new ArrayList<MainPanelListener>();
		
		addListener(SWT.Dispose, new Listener()
		{
			public void handleEvent(Event paramEvent) 
			{
				// This runs from the SWT Dispose event, so every override of disposed() executes
				// exactly once per panel, before the check below.
				disposed();
				
				// The check relies on the base disposed() clearing fListeners. A subclass override
				// that never calls super.disposed() leaves registered listeners behind, and
				// disposal then fails loudly.
				if (fListeners.size() > 0)
					throw new RuntimeException("A derived MainPanel class has not called super.disposed()!");
			}
		});
		
		addFocusListener(new FocusAdapter()
		{
			public void focusGained(FocusEvent e)
			{
				// Composite.setFocus() hands the focus on to a child that can take it, so focusing
				// the panel lands inside it.
				setFocus();
			}
		});
		// Children draw with the panel's background, unless they set their own.
		setBackgroundMode(SWT.INHERIT_DEFAULT);
		
		// add a panel activation mouse listener to the main panel
		fPanelViewActivator = new MouseAdapter()
		{
			public void mouseDown(MouseEvent e)
			{
				fPanelView.setFocus();
			}
		};
		addMouseListener(fPanelViewActivator);
		
		// add a key listener to the main panel which exits the maximized state of the panel view when escape is pressed
		fMaximizedEscaper = new KeyAdapter()
		{
			public void keyPressed(KeyEvent e)
			{
				if (e.keyCode == SWT.ESC)
				{
					if (fPanelView.isMaximized())
					{
						fPanelView.restore();
						// ESC is consumed only when it actually restored a maximized view.
						// Otherwise it passes on to the control.
						e.doit = false;
					}
				}
			}
		};
		addKeyListener(fMaximizedEscaper);
		
		fControlFontManager = new ControlFontManager();
		
		fFontScaleListener = new InterfaceFontScale.Listener()
		{
			@Override
			public void fontScaleChanged(String context, String situation, float fontScale)
			{
				// Every panel receives every scale change from the shared InterfaceFontScale. Only
				// changes for this panel's own context and situation are applied. With the
				// defaults "panel" and "", all panels share one scale.
				if (getFontScaleContext().equals(context) && getFontScaleSituation().equals(situation))
				{
					setInterfaceFontScale(fontScale);
				}
			}
		};
		// The singleton keeps this listener until disposed() removes it again.
		InterfaceFontScale.getInstance().addListener(fFontScaleListener);
		
		fIncreaseFontSizeAction = new IconAction(fI18n.format(Messages.MAIN_PANEL_FONT_INCREASE), "zoom in")
		{
			@Override
			public void run()
			{
				// The font size actions only ask the singleton to change the scale. The panel then
				// rescales through fFontScaleListener, as does every other panel sharing the same
				// context and situation.
				InterfaceFontScale.getInstance().increaseFontScale(getFontScaleContext(), getFontScaleSituation());
			}
		};
		fDecreaseFontSizeAction = new IconAction(fI18n.format(Messages.MAIN_PANEL_FONT_DECREASE), "zoom out")
		{
			@Override
			public void run()
			{
				InterfaceFontScale.getInstance().decreaseFontScale(getFontScaleContext(), getFontScaleSituation());
			}
		};
		// The font size sub-menu is built once here and disposed in disposed().
		fFontSizeMenu = new BetterMenuManager(fI18n.format(Messages.MAIN_PANEL_FONT_SIZE), "zoom");
		fFontSizeMenu.add(fIncreaseFontSizeAction);
		fFontSizeMenu.add(fDecreaseFontSizeAction);
	}
	
	/**
	 * Must be called "super.disposed()" at the end of the overwriting member.
	 * Do cleanup, as disposing self-allocated resources like fonts, etc... here!
	 * If you extend the MainPanel class, make sure to override this method and 
	 * clean up used resources properly.
	 */
	protected void disposed()
	{
		if (fGearMenuManager != null)
			fGearMenuManager.dispose();
		
		// The key listener comes off every descendant, whereas the mouse listener only comes off
		// composites, mirroring how they were added.
		removeActivateMouseListenerRecursive(this);
		removeExitMaximizedKeyListenerRecursive(this);
		
		// Clearing here is what the Dispose listener's check depends on.
		fListeners.clear();
		fControlFontManager.dispose();
		// Without this removal the singleton would keep calling setInterfaceFontScale on a
		// disposed panel.
		InterfaceFontScale.getInstance().removeListener(fFontScaleListener);
		fFontSizeMenu.dispose();
	}
	
	public final void addMainPanelListener(MainPanelListener listener)
	{
		fListeners.add(listener);
	}
	
	public final void removeMainPanelListener(MainPanelListener listener)
	{
		fListeners.remove(listener);
	}
	
	public final I18n getI18n()
	{
		return fI18n;
	}
	
	/**
	 * Access to the parent panel view which contains this panel.
	 * @return parent panel view
	 */
	public final PanelView getPanelView()
	{
		return fPanelView;
	}
	
	// unique id of the panel
	private final MainPanelFactory.PanelID fPanelID;
	
	/**
	 * Returns the unique id of the panel.
	 */
	public MainPanelFactory.PanelID getPanelID()
	{
		return fPanelID;
	}
	
	/**
	 * Overwrite this method if you want the panel to 
	 * indicate that it shows data for a specific production.
	 * Might be used for example to color the panel title view
	 * to improve recognition of different production panels.
	 * Tipp: Use PlotColorIconGenerator.getPlotColor(plot) to
	 * get the plot color for your plot.<br><br>
	 * 
	 * The default implementation will return the color
	 * of the current plot of the plot selection provider,
	 * or null if there is no plot selection provider.
	 * 
	 * @return color of the production the panel shows data for,
	 * 		   null means the default color and won't be used
	 */
	public RGB getPanelColor()
	{
		if (getPlotSelectionProvider() == null)
			return null;
		// The color follows whichever plot is current, and it can be null.
		return PlotColorIconGenerator.getPlotColor(getPlotSelectionProvider().getCurrentPlot());
	}
	
	/**
	 * The dynamic name of the panel which might change depending
	 * on its content.
	 */
	public String getPanelName()
	{
		return fPanelView.getMainWindow().getPanelFactory().getPanelNameForID(getPanelID());
	}
	
	/**
	 * Calls MainPanelListener.mainPanelDynamicNameChanged() of all registered listeners.
	 * Call this method when the dynamic name returned by getPanelName() has changed.
	 */
	protected void notifyDynamicPanelNameChanged()
	{
		for (MainPanelListener curListener : fListeners)
			curListener.mainPanelDynamicNameChanged(this);
	}
	
	/**
	 * Calls MainPanelListener.mainPanelColorChanged() of all registered listeners.
	 * Call this method when the color returned by getPanelColor() has changed.
	 */
	protected void notifyPanelColorChanged()
	{
		for (MainPanelListener curListener : fListeners)
			curListener.mainPanelColorChanged(this);
	}
	
	/**
	 * Calls MainPanelListener.mainPanelActionsChanged() of all registered listeners
	 * to trigger a check of the actions this panel supports.
	 */
	protected void notifyActionCapabilitiesChanged()
	{
		for (MainPanelListener curListener : fListeners)
			curListener.mainPanelActionsChanged(this);
	}
	
	/**
	 * Should be called if the levels of elements for which the 
	 * implementing panel always displays all information change.
	 * Calls MainPanelListener.requiredElementLevelsChanged() of all registered listeners.
	 */
	protected void notifyRequiredElementLevelsChanged()
	{
		for (MainPanelListener curListener : fListeners)
			curListener.requiredElementLevelsChanged(this);
	}

	/**
	 * Called when the panel's layout state has changed.<br>
	 * The default implementation does nothing.
	 * @param panelState new panel state
	 */
	public void panelLayoutChanged(PanelView.PanelState panelState)
	{
	}

	/**
	 * Notifies the panel about a change of the widget which has the keyboard focus.
	 * This method allows single panels to store the currently focused control to restore it when the 
	 * panel becomes active again.<br>
	 * The default implementation does nothing.
	 * @param control currently focused child widget 
	 */
	public void focusControlChanged(Control control)
	{
	}

	/**
	 * Called to make a panel object aware of the activation state of the parent window.<br>
	 * The default implementation does nothing.
	 * @param windowIsActive true, if the window is now active, false if not 
	 */
	public void windowActivated(boolean windowIsActive)
	{
	}

	/**
	 * Returns true if this panel is the active panel of the main window.
	 */
	public final boolean isActivePanel()
	{
		PanelView panelView = getPanelView();
		// A panel without a view, or whose view has no main window, is never the active one.
		if (panelView == null)
			return false;
		MainWindow mainWindow = panelView.getMainWindow();
		return mainWindow != null && mainWindow.getActivePanel() == this;
	}
	
	/**
	 * Overwrite this method so the system knows about the specific levels
	 * for which the main panel always wants to display all information.
	 * @return Flags for all element entry levels the main panel always displays 
	 * 		   all information for independent of the used defined or default level 
	 * 		   of details.
	 */
	public int getRequestedElementLevels()
	{ return 0; }
	
	/**
	 * Gets called when the requested element levels have changed.<br>
	 * The default implementation does nothing.
	 * @param requestedLevels new flags of the requested levels
	 */
	public void requestedElementLevelsChanged(int requestedLevels)
	{
	}
	
	/**
	 * Stores the main panel settings.
	 * The default implementation does nothing.
	 */
	public void storeSettings(Settings paramSettings) 
	{}
	
	/**
	 * Restores the main panel settings.
	 * The default implementation does nothing.
	 */
	public void restoreSettings(Settings paramSettings)
	{}

	/**
	 * Returns the context which identifies all layouts which should get the same font scale.
	 * Derived classes may overwrite this method, the default behavior is to return "panel" which
	 * uses the same font scale for all panels as long as the situation identifier is "".
	 * @return Context identifier
	 */
	protected String getFontScaleContext()
	{
		return "panel";
	}
	
	/**
	 * Returns the current situation its controls could be in to allow using a different font scale within the same context.
	 * Derived classes may overwrite this method, the default behavior is to return "" which means
	 * there exists only one font scale for the given context.
	 * @return Situation identifier
	 */
	protected String getFontScaleSituation()
	{
		return "";
	}
	
	private float fInterfaceFontScale = 1.0f;
	private final ControlFontManager fControlFontManager;
	private final InterfaceFontScale.Listener fFontScaleListener;
	
	/**
	 * Used to allow customizing which controls should get their font scaled.<br><br>
	 * Derived classes may overwrite this method, the default implementation includes all controls except this.fStatusView.
	 * @param control Control which could get its font changed.
	 * @return true if the control should get its font scaled, false in case it shouldn't.
	 */
	protected boolean includeControlInFontScale(Control control)
	{
		// The status view keeps its own font.
		return control != getStatusView();
	}
	
	/**
	 * Adopts the interface font scale valid for the current context and situation.
	 * @return true if a scale was successfully adopted, otherwise false.
	 */
	protected final boolean adoptInterfaceFontScale()
	{
		return setInterfaceFontScale(InterfaceFontScale.getInstance().getFontScale(getFontScaleContext(), getFontScaleSituation()));
	}
	
	/**
	 * Change the scale of the interface font size of the main panel.
	 * Controls get their interface font size scaled to the given value and their position and size is adopted.
	 * @param fontScale New font scale, values <= 0.5 are ignored
	 * @return true if a new font scale was successfully adopted, otherwise false.
	 */
	protected boolean setInterfaceFontScale(float fontScale)
	{
		// Scales of 0.5 and below are refused, and so is a scale equal to the current one. Both
		// cases return false, with no layout pass.
		if (fontScale <= 0.5f)
			return false; // can't set anything below 0.5, so bail out fast
		
		// check if it's really different, then really bail-out so no interface size scaling gets done if not necessary
		if (fInterfaceFontScale == fontScale)
			return false;
		// The new scale is recorded before the controls are touched. This field is what the
		// equality check above compares against on the next call.
		fInterfaceFontScale = fontScale;
		
		// SWT counts setLayoutDeferred(true) calls. The finally block guarantees the matching
		// release even if scaling throws; otherwise layout would stay deferred for good.
		try
		{
			// defer layouting during the scaling as it could cause twice or three times of work
			setLayoutDeferred(true);
			
			// now scale the main panel
			fControlFontManager.setInterfaceFontScale(this, fontScale, new ControlFontManager.ControlFilter()
				{
					@Override
					public boolean acceptControl(Control control)
					{
						return includeControlInFontScale(control);
					}
				}
			);
			
			// adopt sizings and positions
			layout(true, true);
		}
		finally
		{
			setLayoutDeferred(false);
		}
		
		return true;
	}
	
	/**
	 * Set the flag for if the main panel interface was created
	 * @param created
	 */
	public void setInterfaceCreated(boolean created)
	{
		fInterfaceCreated = created;
	}
	
	/**
	 * Is set true when the main panel interface has been created.
	 */
	public boolean isInterfaceCreated()
	{
		return fInterfaceCreated;
	}
	
	/**
	 * The default implementation shows a centered explanatory text.
	 */
	public void createInterface()
	{
		GridLayout layout = new GridLayout();
		configureBorderMargin(layout);
		setLayout(layout);
		Canvas canvas = new Canvas(this, SWT.NONE);
		canvas.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// This initial size applies until the GridLayout lays the canvas out to fill the panel.
		canvas.setSize(300, 200);
		canvas.addPaintListener(new PaintListener()
		{
			public void paintControl(PaintEvent paramE)
			{
				GC gc = paramE.gc;
				
				// draw description text
				String description = fDescription;
				
				// The extent Point is reused for the position. x = (canvas width - text width) /
				// 2, so a 300 px canvas with 100 px of text gives x = 100. y is computed the same
				// way.
				Point size = gc.stringExtent(description);
				
				// compute position
				size.x = (canvas.getBounds().width - size.x) / 2;
				size.y = (canvas.getBounds().height - size.y) / 2;
				
				gc.drawString(description, size.x, size.y);
				return;
			}
		});
		return;
	}
	
	/**
	 * Returns true, if the panel supports full screen mode.
	 * The default implementation returns false. 
	 */
	public boolean supportsFullscreen()
	{
		return false;
	}
	
	/**
	 * Must return true if in the panel, the user has to select a production to operate on.
	 * Should be overwritten by panels that extract information on one production 
	 * out of all productions of the story.
	 * @return default: false
	 */
	public boolean needsGlobalPlotSelection()
	{
		return false;
	}
	
	/**
	 * The default implementation does nothing.<br>
	 * Derived classes may use the given editor to add additional groups as well as to configure
	 * the behavior and the layout of the plot editor.
	 * @param plotEditor The current global plot editor.
	 */
	public void configureCurrentPlotEditor(CurrentPlotEditor plotEditor)
	{
	}
	
	/**
	 * Must return true if the main panel wants to display the 
	 * element buttons above it.
	 * Without element buttons, the panel gets much more horizontal space for
	 * information.
	 * @return true if the panel needs the element buttons 
	 */
	public boolean needsElementButtons()
	{
		return false;
	}
	
	/**
	 * Default implementation is empty so no toolbar will be shown.
	 * If you need the toolbar create it in createInterface() 
	 * and then add your action to the toolbar manager in this method.
	 */
	public void addToolBarItems(ToolBarManager toolBarManager)
	{
	}
	
	/**
	 * Called when the toolbar items were removed.
	 * If you provide your own visible items, do additional cleaning here.<br>
	 * The default implementation does nothing.
	 */
	public void toolBarItemsRemoved()
	{
	}
	
	/**
	 * Should return null or the ToolBarManager passed to addToolBarItems.
	 * The default implementation (which is all classes which do not draw a
	 * toolbar should use) return null.
	 */
	public ToolBarManager getToolBarManager()
	{ return null; }
	
	/**
	 * Returns the composite the main panel is using as a tool bar area if there is a dedicated one.
	 * @return null if there is no dedicated tool bar area, or a composite used for the toolbar
	 */
	public Composite getToolBarArea()
	{
		return null;
	}
	
	/**
	 * Creates the gear menu manager of the panel.
	 * If it was already created, the old one is disposed and replaced.
	 * 
	 * @return The menu manager specifying the set of actions 
	 * 		   the user can execute using the gear 
	 * 		   menu in the panel title bar 
	 */
	protected BetterMenuManager createGearMenuManager()
	{
		// A second call replaces the manager. The old one is disposed and a warning is logged, so
		// anyone still holding it holds a disposed manager.
		if (fGearMenuManager != null)
		{
			Logger.getLogger(getClass()).warn(this + ".createGearMenuManager() called twice.");
			fGearMenuManager.dispose();
		}
		fGearMenuManager = new GearMenuManager();
		return fGearMenuManager;
	}
	
	// notifies the main window whenever the gear menu gets updated
	private class GearMenuManager extends BetterMenuManager
	{
		@Override
		protected void update(boolean force, boolean recursive)
		{
			// Listeners are told only after super.update(), so the main window sees the updated
			// items. No notice goes out while the panel has no view.
			super.update(force, recursive);
			PanelView panelView = getPanelView();
			if (panelView != null)
				panelView.getMainWindow().gearMenuChanged(MainPanel.this, this);
		}
	};
	
	/**
	 * Returns the panel's gear menu manager if you've called
	 * createGearMenuManager() earlier, otherwise null.
	 */
	public final BetterMenuManager getGearMenuManager()
	{
		return fGearMenuManager;
	}
	
	/**
	 * Called when there has been a change of the global search settings which affect 
	 * the search texts and/or the search context. Panels can react by using the new values on their search areas.<br>
	 * The default implementation does nothing.
	 * @param text New search text
	 * @param context New search context
	 */
	public void globalSearchTermsChanged(String text, String context)
	{
	}

	/**
	 * Passes the panels search field view component to the derived classes which can then configure it.
	 * The default implementation calls SearchFieldView.setDefaultSearchContext().
	 * @param searchFieldView View instance of the search field view used to search in the main panel.
	 */
	public void configureGlobalSearch(SearchFieldView searchFieldView)
	{
		searchFieldView.setDefaultSearchContext();
	}
	
	/**
	 * Informs the panel that the user changed the active feature set in the main window.
	 * The default implementation does nothing.
	 * @param featureSet Flags of the new active feature set.
	 * @param formLevel Flags of the new active form level.
	 */
	public void activeFeatureSetChanged(int featureSet, int formLevel)
	{
	}
	
	/**
	 * Creates the panel view title view items.
	 * The default implementation adds an item containing the name of the panel in the center of the
	 * panel title area. The last created title item will be stored in fLastCreatedTitleItem.<br>
	 * <br>
	 * Derived classes should only override this method if they want to completely change the default behavior.
	 * Otherwise it is recommended that the derived classes overwrite the method addTitleItems(PanelTitleView) for full control over left
	 * and right area items and make use of the DefaultPanelTitleViewItem.
	 * @param titleView
	 */
	public void createTitleItems(PanelTitleView titleView)
	{
		// create a default title item
		fLastCreatedTitleItem = new DefaultPanelTitleViewItem(titleView, getPanelName());
		titleView.addCenterTitleItem(fLastCreatedTitleItem);
	}
	
	// the title item created last by createTitleItems()
	protected DefaultPanelTitleViewItem fLastCreatedTitleItem;

	/**
	 * Creates a little animation in the title view by toggling the title item's active state 8 times in 100ms intervals
	 */
	public void flashTitleItem()
	{
		getDisplay().asyncExec(new Runnable()
		{
			// The counter lives in this Runnable instance, which timerExec reschedules itself. It
			// therefore counts across all ticks of one flash.
			private int fFlashCount = 0;
			@Override
			public void run()
			{
				// A later tick can run after the panel or the title item has been disposed. Either
				// case stops the animation quietly.
				if (isDisposed())
					return;
				if (fLastCreatedTitleItem == null || fLastCreatedTitleItem.isDisposed())
					return;
				fLastCreatedTitleItem.setActive(!fLastCreatedTitleItem.isActive());
				++fFlashCount;
				// The first toggle runs right away through asyncExec and the remaining seven every
				// 100 ms, about 700 ms in total. Because the count is even, the item ends in its
				// starting active state.
				if (fFlashCount == 8)
					return;
				getDisplay().timerExec(100, this);
			}
		});
	}
	
	/**
	 * Called after the panel has been activated.
	 */
	public void activated()
	{
	}

	/**
	 * Two main panels are considered the same panel type if
	 * they have the same class.
	 * @param p A main panel
	 * @return true if the given main panel is of the same type as this, 
	 * 		   false otherwise
	 */
	public boolean isConsideredSamePanelType(MainPanel p)
	{ return p.getClass() == (Class<?>)getClass(); }

	/**
	 * Two main panels are considered the same 
	 * if they are identical.
	 * @param p A main panel
	 * @return true if the given main panel is the same
	 * 		   as this, false otherwise
	 */
	public boolean isConsideredSamePanel(MainPanel p)
	{ return this == p; }

	/**
	 * Returns a value which indicates the suitability of panels to be used as a sequence outline editor,
	 * lower values signaling a better fitness of the panel.<br>
	 * The default implementation returns 1000.
	 */
	public int getSuitabilityToEditSequenceOutline()
	{
		return 1000;
	}

	/**
	 * Get access to the current element manager.
	 * The default implementation returns null.
	 */
	public ElementManager getElementManager()
	{ return null; }
	
	/**
	 * Can be used to map a script element to an action of 
	 * a main panel.<br>
	 * The default implementation returns null.
	 */
	public ScriptElementMapper getElementActionMapper()
	{ return null; }
	
	/**
	 * Returns true, if step elements should be created.
	 * The default implementation returns false.
	 */
	public boolean needsStepCreation()
	{
		return false;
	}
	
	/**
	 * Access to the main window as the object providing the plot selection.
	 */
	public PlotSelectionProvider getPlotSelectionProvider()
	{
		return fPanelView.getMainWindow().getPlotSelectionProvider();
	}
	
	/**
	 * Returns the settings for the global plot selection.
	 * The default implementation returns new default settings.
	 */
	public CurrentPlotEditor.PlotSelectionSettings getPlotSelectionSettings()
	{
		return new CurrentPlotEditor.PlotSelectionSettings();
	}
	
	/**
	 * Gets called when a plot selection menu of the main window is created.
	 * Derived classes may add additional actions in this method to the given menu.<br>
	 * The default implementation does nothing.
	 * @param plotSelectionMenu The current plot selection menu for which the actions will be added.
	 */
	public void addExtraPlotSelectionActions(MenuCombo plotSelectionMenu)
	{
	}
	
	/**
	 * Updates the given action.<br>
	 * The default implementation sets the enabled state of the action
	 * to the result of canPerformAction(actionID, clipboard).
	 */
	public void updateAction(ActionID actionID, IconAction action, Clipboard clipboard)
	{
		// The action stays disabled unless canPerformAction() allows it for this clipboard.
		action.setEnabled(canPerformAction(actionID, clipboard));
	}
	
	/**
	 * Fills the changes sub-menu of an edit menu.<br>
	 * The default implementation does nothing.
	 */
	public void fillChangesMenu(ContributionManager changesMenu)
	{
	}
	
	/**
	 * Adds the insertStep, insertScene and insertFrame action 
	 * to the given contribution manager.<br>
	 * The default implementation does nothing.
	 * @param contributionManager The menu to which the actions will be added 
	 */
	public void addInsertManuallyActions(ContributionManager contributionManager)
	{
	}
	
	/**
	 * Returns whether the panel can handle the action with the given action id.
	 * The default implementation returns false.
	 * 
	 * @return true if its panel can handle the action with the given action id, false otherwise
	 */
	public boolean canPerformAction(ActionID actionID, Clipboard clipboard)
	{
		return false;
	}
	
	/**
	 * Called when the user triggers one of the actions supported by the panel.
	 * The default implementation does nothing.
	 * @param actionID ID of the action to perform
	 */
	public void performAction(ActionID actionID, Clipboard clipboard)
	{
	}
	

	/**
	 * The actions have either to be local actions or
	 * existing global actions.<br>
	 * Use always getInsertXXXActionNameExtesion!<br>
	 * 
	 * The default implementation returns null so you don't
	 * need to implement these methods if you don't edit the script.
	 */
	public Action getInsertStepAction()
	{ return null; }
	public Action getInsertSceneAction()
	{ return null; }
	public Action getInsertFrameAction()
	{ return null; }
	public Action getInsertElementAction()
	{ return null; }
	
	/**
	 * If your main panel overwrites one or more of
	 * getInsertXXXAction methods, you need to overwrite 
	 * these methods to return a name (plus leading space) which states
	 * the current frame, element... type.<br><br>
	 * 
	 * The default implementation returns an empty string. 
	 */ 
	public String getInsertStepActionNameExtension()
	{
		return "";
	}
	public String getInsertSceneActionNameExtension()
	{
		return "";
	}
	public String getInsertFrameActionNameExtension()
	{
		return "";
	}
	public String getInsertElementActionNameExtension()
	{
		return "";
	}
	
	/**
	 * Creates a composite as child of the parent, sets the
	 * layout data, adds activate-mouse-listener and returns the created
	 * composite.
	 */
	protected Composite createComposite(Composite parent, Object layoutData)
	{
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayoutData(layoutData);
		// Clicks on the new composite activate this panel's view.
		addActivateMouseListener(composite);
		return composite;
	}
	
	// a mouse listener for a control which activates its panel view when a mouse button is pressed
	private final MouseListener fPanelViewActivator;
	
	/**
	 * Adds a mouse listener which activates the parent panel view when a mouse click happens in the
	 * given control.
	 * @param control Control for which to intercept mouse clicks to activate the parent panel view.
	 * @see #removeActivateMouseListener(Control)
	 */
	protected void addActivateMouseListener(Control control)
	{
		control.addMouseListener(fPanelViewActivator);
	}
	
	/**
	 * Remove the mouse listener which activates the parent view on a click.
	 * @param control Control which forwards the mouse clicks to the parent panel view.
	 */
	protected void removeActivateMouseListener(Control control)
	{
		control.removeMouseListener(fPanelViewActivator);
	}
	
	// a key listener for a control which returns from maximized to restored state when the escape key is pressed
	private final KeyListener fMaximizedEscaper;
	
	/**
	 * Adds a key listener which exits from the maximized mode when escape is pressed to the given control.
	 * @param control Control which exits maximized state when the 'escape' is pressed.
	 */
	public void addExitMaximizedKeyListener(Control control)
	{
		control.addKeyListener(fMaximizedEscaper);
	}
	
	/**
	 * Removes the key listener from the control which returns from maximized state on escape.
	 * @param control Control which exits maximized state when the 'escape' is pressed.
	 */
	public void removeExitMaximizedKeyListener(Control control)
	{
		control.removeKeyListener(fMaximizedEscaper);
	}
	
	/**
	 * Adds the listener which activates the panelview to the given composite and all its
	 * child composites recursively.
	 * @param parent Composite to start from
	 */
	protected void addActivateMouseListenerRecursive(Composite parent)
	{
		// Only composites receive the activation listener. Leaf controls such as buttons or text
		// fields keep their own clicks.
		addActivateMouseListener(parent);

		Control[] children = parent.getChildren();
		for (Control curControl : children)
		{
			if (curControl instanceof Composite)
				addActivateMouseListenerRecursive((Composite)curControl);
		}
	}
	
	/**
	 * Removes the mouse listener which activates the panel view when a click happens
	 * from the given composite and all its child composites recursively.
	 * @param parent Composite to start from
	 */
	protected void removeActivateMouseListenerRecursive(Composite parent)
	{
		removeActivateMouseListener(parent);

		Control[] children = parent.getChildren();
		for (Control curControl : children)
		{
			if (curControl instanceof Composite)
				removeActivateMouseListenerRecursive((Composite)curControl);
		}
	}
	
	/**
	 * Adds the key listener which allows to restore the normal state of the panel view to the given composite and all its
	 * children recursively.
	 * @param parent Composite to start from
	 */
	protected void addExitMaximizedKeyListenerRecursive(Composite parent)
	{
		// The escape listener goes on every descendant, leaf controls included, so ESC restores
		// the panel view wherever the keyboard focus sits.
		Control[] children = parent.getChildren();
		addExitMaximizedKeyListener(parent);
		
		for (Control curControl : children)
		{
			addExitMaximizedKeyListener(curControl);
			if (curControl instanceof Composite)
				addExitMaximizedKeyListenerRecursive((Composite)curControl);
		}
	}

	/**
	 * Removes the key listener which allows to restore the normal state of the panel view from the given composite and all its
	 * children recursively.
	 * @param parent Composite to start from
	 */
	protected void removeExitMaximizedKeyListenerRecursive(Composite parent)
	{
		Control[] children = parent.getChildren();
		removeExitMaximizedKeyListener(parent);
		
		for (Control curControl : children)
		{
			removeExitMaximizedKeyListener(curControl);
			if (curControl instanceof Composite)
				removeExitMaximizedKeyListenerRecursive((Composite)curControl);
		}
	}
	
	///// Title view items handling: /////
	/**
	 * Returns the space to be used between the title view and the main panel.
	 * @return Number of pixels to be use between the title view and the main panel.
	 */
	public final int getTitleViewSpacing()
	{
		return 3;
	}
	
	/**
	 * A derived class may overwrite this method to add panel title items.<br>
	 * The default implementation adds the menu pop-up on the left side of the title view in case a gear menu manager
	 * was requested by createGearMenuManager().
	 * @param titleView The panel title view to which the title items shall be added.
	 */
	public void addTitleItems(PanelTitleView titleView)
	{
		if (fGearMenuManager != null)
			addGearMenuTitleItem(fGearMenuManager, titleView);
	}
	
	/**
	 * Creates a little gear icon in the panel title which shows the panel's menu when clicked.<br>
	 * A derived classes is encouraged to use this method to add a gear menu title item to the main panel view.
	 * @param gearMenu The menu which will be shown when the user clicks onto the gear icon.
	 * @param titleView The panel title view to which the item containing the gear menu will be added as left title item.
	 */
	protected void addGearMenuTitleItem(final BetterMenuManager gearMenu, final PanelTitleView titleView)
	{
		// set up the gear menu title item
		Action gearAction = new Action()
		{
			// The popup is shown later, through asyncExec, so that the focus change above has been
			// processed first.
			@Override
			public void run()
			{
				// In some situations, even the main panel itself might have no keyboard focus at the moment. So explicitly set the focus to itself to fix it.
				if (!fPanelView.containsFocusControl())
					setFocus();
				
				// Wait for the update to make sure we have a focus again before showing the gear menu. 
				MainPanel.this.getDisplay().asyncExec(new Runnable()
				{
					@Override
					public void run()
					{
						// The title view may be disposed before the deferred call runs, for
						// example when the panel is closed meanwhile.
						if (titleView.isDisposed())
							return;
						WidgetFactory.showMenuBelow(titleView, gearMenu);
					}
				});
			}
		};
		// The gear button shows its label to the right of its icon and sits on the left side of
		// the title.
		titleView.addLeftTitleItem(new PanelButton(getPanelView().getPanelTitleView(), 
							gearAction, 
							PanelButton.IconType.GEAR, 
							PanelButton.Direction.LABEL_RIGHT_OF_ICON));
	}
	///// ...end of title view items handling. /////
	
	/**
	 * Configures the border margin of the given layout object depending on its type.
	 * @param layout Layout to be configured.
	 */
	public final void configureBorderMargin(Layout layout)
	{
		if (layout instanceof RowLayout)
		{
			RowLayout rowLayout = (RowLayout) layout;
			rowLayout.marginLeft = 0;
			rowLayout.marginTop = 0;
			rowLayout.marginRight = 0;
			rowLayout.marginBottom = 0;
		}
		else if (layout instanceof GridLayout)
		{
			GridLayout gridLayout = (GridLayout)layout;
			gridLayout.marginTop = gridLayout.marginHeight;
			gridLayout.marginWidth = 0;
			gridLayout.marginHeight = 0;
			gridLayout.marginLeft = 0;
			// Only the top margin survives: getTitleViewSpacing() pixels, 3, between the title
			// view and the content. All other edges end up at 0.
			gridLayout.marginTop = getTitleViewSpacing();
			gridLayout.marginRight = 0;
			gridLayout.marginBottom = 0;
		}
		else if (layout instanceof FormLayout)
		{
			FormLayout formLayout = (FormLayout)layout;
			formLayout.marginLeft = 0;
			formLayout.marginTop = 0;
			formLayout.marginRight = 0;
			formLayout.marginBottom = 0;
		}
		else if (layout instanceof FillLayout)
		{
			// FillLayout has no margin customization
		}
	}
	
	/**
	 * Adds a status view as last row to the given parent in case the panel has not added it before.
	 * When the status view was already added, this method doesn't do anything.
	 * @param parent The composite which will become the parent of the newly created status view.
	 */
	protected void addStatusView(Composite parent)
	{
		// The status view is created at most once per field value.
		if (fStatusView != null)
			return; // don't add it twice as automatically removing and replacing it wouldn't be intuitive. If a user wants to remove it, he has to call fStatusView.dispose() and set the variable to null.
		
		fStatusView = new StatusView(parent);
		
		// Check which layout the parent uses to set fitting layout data for the status view.
		Layout parentLayout = parent.getLayout();
		if (parentLayout == null)
		{
			// A parent without a layout still gets GridData, filling horizontally and not growing
			// vertically.
			fStatusView.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		}
		else if (parentLayout instanceof GridLayout)
		{
			GridLayout parentGridLayout = (GridLayout)parentLayout;
			// Spanning all columns makes the status view take a full row of the parent grid. For
			// layouts other than a grid, no layout data is set.
			fStatusView.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, parentGridLayout.numColumns, 1));
		}
		
		// initially calculate the text lines of the status view
		updateStatusView();
	}
	
	/**
	 * The returned pointer is null as long as addStatusView(Composite) wasn't called.
	 */
	protected StatusView getStatusView()
	{
		return fStatusView;
	}
	
	private StatusView fStatusView;
	private static final int sStatusVMargin = WidgetFactory.getScaledSize(0);
	
	/**
	 * Invalidates the status view to initiate recalculation of its visible status texts.
	 * Just call this method as is if you have calculated new values for both parts of the status bar.
	 */
	public final void updateStatusView()
	{
		updateStatusView(true, true);
	}
	
	/**
	 * Invalidates the status view to initiate recalculation of its visible status texts.
	 * @param updateLeft true if you've changed the left status message and need the status view request an update via getLeftStatusMessage().
	 * @param updateRight true if you've changed the right status message and need the status view request an update via getRightStatusMessage().
	 */
	public final void updateStatusView(boolean updateLeft, boolean updateRight)
	{
		if (fStatusView == null)
			return;
		// Only the flagged sides are re-queried. An unflagged side keeps the text it already
		// shows.
		fStatusView.setStatusMessages(updateLeft ? getLeftStatusMessage() : fStatusView.fLeftStatusMessage, updateRight ? getRightStatusMessage() : fStatusView.fRightStatusMessage);
	}
	
	/**
	 * This method is called when the status view has to be updated and the caller indicated that the left status message has changed.
	 * @return A string which should be displayed in the left status area view.
	 */
	protected String getLeftStatusMessage()
	{
		return "";
	}
	
	/**
	 * This method is called when the status view has to be updated and the caller indicated that the right status message has changed.
	 * @return A string which should be displayed in the right status area view.
	 */
	protected String getRightStatusMessage()
	{
		return "";
	}
	
	/**
	 * Implements a status view component which could be added at the end of a panel grid layout.
	 */
	class StatusView extends Canvas
	{
		public StatusView(Composite parent)
		{
			super(parent, SWT.NONE);
			
			// give a smaller font size for the status message
			setFont(WidgetFactory.getSystemSmallFont());
			
			addPaintListener(new PaintListener()
			{
				public void paintControl(PaintEvent e)
				{
					PanelTitleView titleView = getPanelView().getPanelTitleView();
					// The text color comes from the title view, so nothing is drawn once that is
					// disposed.
					if (titleView.isDisposed())
						return;
					
					// The GC's original foreground is saved and restored at the end of this paint.
					Color bkColor = e.gc.getForeground();
					e.gc.setForeground(titleView.getFGColor());
	
					Rectangle bounds = getBounds();
	
					// Each side gets half the width minus 20 px. A 400 px wide view allows 180 px
					// per side, which keeps the two texts apart.
					String drawString = WidgetFactory.truncateString(e.gc, fLeftStatusMessage, (bounds.width / 2 - 20), true);
					e.gc.drawString(drawString, 0, sStatusVMargin);
	
					drawString = WidgetFactory.truncateString(e.gc, fRightStatusMessage, (bounds.width / 2 - 20), true);
					Point stringArea = e.gc.stringExtent(drawString);
	
					// The right text is right-aligned against the view's right edge.
					e.gc.drawString(drawString, bounds.width - stringArea.x, sStatusVMargin);
					
					e.gc.setForeground(bkColor);
				}
			});
		}
		
		@Override
		public Point computeSize(int wHint, int hHint, boolean changed)
		{
			GC gc = new GC(this);
			// The height is measured from a sample with an ascender and a descender. The width is
			// that of the sample unless a width hint is given.
			Point textExtent = gc.stringExtent("Xy");
			gc.dispose();
			// sStatusVMargin is added once above and once below the text.
			textExtent.y += 2 * sStatusVMargin;
			// Explicit size hints override the measured values.
			if (wHint != SWT.DEFAULT)
				textExtent.x = wHint;
			if (hHint != SWT.DEFAULT)
				textExtent.y = hHint;
			
			return textExtent;
		}
		
		/**
		 * Changes the status bar texts if the new messages aren't equal to the old ones which are currently shown. 
		 * @param fLeftStatusMessage New left status message to be displayed
		 * @param fRightStatusMessage New right status message to be displayed
		 */
		public final void setStatusMessages(String fLeftStatusMessage, String fRightStatusMessage)
		{
			// Identical texts cause no redraw, so calling updateStatusView() repeatedly costs only
			// the comparison.
			if (this.fLeftStatusMessage.equals(fLeftStatusMessage) && this.fRightStatusMessage.equals(fRightStatusMessage))
				return;
			
			this.fLeftStatusMessage = fLeftStatusMessage;
			this.fRightStatusMessage = fRightStatusMessage;
			redraw();
		}
		
		private String fLeftStatusMessage = "";
		private String fRightStatusMessage = "";
	}
	
	
	/**
	 * Implements a title view item containing only text.<br>
	 * It is used as the default title item in the center of each panel.
	 */
	protected class DefaultPanelTitleViewItem extends PanelTitleViewItem 
	{
		/**
		 * Creates the default panel view item which contains the panel's name.
		 * @param panelTitleView The panel title view which contains this panel item.
		 * @param fTitle The panel title which shall be displayed.
		 */
		public DefaultPanelTitleViewItem(PanelTitleView panelTitleView, String fTitle)
		{
			super(panelTitleView);
			// The title is fixed for the lifetime of the item. A renamed panel needs new title
			// items.
			this.fTitle = fTitle;
		}

		/**
		 * The title displayed by this item.
		 */
		public final String getTitle()
		{
			return fTitle;
		}
		private final String fTitle;

		/**
		 * Returns true if we should paint activated, combining state flag 8 with the keyboard focus indication of the panel view.
		 * @param state The current state passed to the paint method.
		 * @return true if we should paint activated, false in case we should paint deactivated.
		 */
		protected boolean paintActivated(int state)
		{
			// Equality binds tighter than XOR here, so this is ((state & 8) != 0) XOR focus
			// indication. The item paints activated when exactly one of the two holds, and
			// deactivated when both or neither hold.
			return (state & kActive) != 0 ^ fPanelView.isIndicatingKeyboardFocus();
		}
		
		/**
		 * Implements the painting of the text based panel title view items.
		 */
		@Override
		protected void paint(GC gc, Color bgColor, Color fgColor, Rectangle size, Event event, int state)
		{
			// Use the colors given from PanelTitleView or overwrite them with the global ones in case PanelTitleView passes null (= use default) as color.
			if (fgColor == null)
				fgColor = gc.getForeground();
			if (bgColor == null)
				bgColor = gc.getBackground();
			
			Point title_sextent = gc.stringExtent(fTitle);
			
			// The title is indented 8 px and centred vertically in the item's bounds.
			int left = size.x + 8;
			int top = size.y + (size.height - title_sextent.y) / 2;
	
			if (paintActivated(state))
			{
				// Draw in full foreground color if the panel view indicates the keyboard focus, otherwise blended towards the background.
				gc.setBackground(bgColor);
				Color col_font;
				
				// The foreground is blended towards the background as fg * f1/f2 + bg * (f2 -
				// f1)/f2. At 30/30 the result is the pure foreground. At 25/30 a fg of 255 over a
				// bg of 0 gives (255*25 + 0*5)/30 = 212.
				int f1, f2;
				if (fPanelView.isIndicatingKeyboardFocus())
				{
					f1 = 30;
					f2 = 30;
				}
				else
				{
					f1 = 25;
					f2 = 30;
				}
				// Integer division truncates each channel. Because f1 <= f2, every channel stays
				// within 0..255.
				col_font = new Color(
					gc.getDevice(),
					(fgColor.getRed() * f1 + bgColor.getRed() * (f2 - f1)) / f2,				
					(fgColor.getGreen() * f1 + bgColor.getGreen() * (f2 - f1)) / f2,				
					(fgColor.getBlue() * f1 + bgColor.getBlue() * (f2 - f1)) / f2);				
				
				gc.setForeground(col_font);
				gc.drawText(fTitle, left, top, true);
				// Each SWT Color holds an OS resource. It is created per paint and must be
				// disposed right after drawing, or every repaint would leak one.
				col_font.dispose();
			}
			else
			{
				// don't draw it bright, so it looks like panel items from inactive views
				gc.setBackground(bgColor);
				
				Color col_font;
				int f1, f2;
				
				// 1/1 keeps the foreground unchanged. With state bit 1 set, channels scale to 2/3,
				// so 210 becomes 140.
				f1 = 1;
				f2 = 1;
				
				// state flag 1: darken the text
				if ((state & kHovered) != 0)
				{
					f1 = 2;
					f2 = 3;
				}
				
				col_font = new Color(gc.getDevice(),
									fgColor.getRed() * f1 / f2,				
									fgColor.getGreen() * f1 / f2,				
									fgColor.getBlue() * f1 / f2);
				
				gc.setForeground(col_font);
				gc.drawText(fTitle, left, top, true);
				col_font.dispose();
				
				// Puts the caller's foreground back on the shared GC after drawing with the
				// temporary color.
				gc.setForeground(fgColor);
			}
		}
		
		/**
		 * Returns the size needed for drawing the panel view title.
		 */
		@Override
		public Point getMinimumSize(GC gc)
		{
			Point title_size = gc.stringExtent(fTitle);
			// 16 px covers the 8 px text indent on both sides; 3 px adds vertical room.
			title_size.x += 16;
			title_size.y += 3;
			return title_size;
		}
		
		/**
		 * Called by the title view when a mouse down fired in it while no other title 
		 * view item (like f.i. a close button) has caught it.
		 * Gives the focus to the panel view.
		 */
		@Override
		public void mouseDown()
		{
			fPanelView.setFocus();
		}
		
		/**
		 * Called by the title view when a mouse double click was fired in it while no other title 
		 * view item (like f.i. a close button) has caught it.
		 * Toggles the maximization of the panel view.
		 */
		@Override
		public void mouseDoubleClick()
		{
			// toggle the current panel view maximization:
			if (fPanelView.isMaximized())
				fPanelView.restore();
			else
				fPanelView.maximize();
		}
		
	};
}
