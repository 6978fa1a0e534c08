package com.obrivik.ui.swt;

import com.obrivik.i18n.I18n;
import com.obrivik.ui.swt.mainpanels.MainPanelFactory;
import com.obrivik.ui.swt.mainpanels.viewbuttons.ViewButton;
import com.obrivik.ui.swt.mainpanels.viewbuttons.ViewButtonRow;
import com.obrivik.ui.swt.settings.Settings;
import com.obrivik.ui.swt.util.CompositePart;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;

/**
 * The work context objects represent the experience a user has when
 * working on a specific problem. A WorkContext represents an arrangement
 * of main panels that allow the user to be highly productive while
 * contemplating a certain problem. Changing contexts will change the
 * arrangement of the main window but change none of the information
 * displayed in the main panels. This allows users to switch between e.g.
 * reading and writing mode while maintaining a similar level of
 * information. WorkContexts are a lot like perspectives in eclipse.
 */
public class WorkContext {
	
	/**
	 * The listener type to be notified about changes to a WorkContext's
	 * configuration.
	 */
	public static interface Listener {
		
		/**
		 * Called before the panel is moved to its new position.
		 * @param sender the sender of the notification.
		 * @param from the previous panel (view) index.
		 * @param to the new panel (view) index.
		 */
		public void panelAboutToMove(WorkContext sender, int from, int to);
		
		/**
		 * Called after the panel has moved to its new position.
		 * @param sender the sender of the notification.
		 * @param from the previous panel (view) index.
		 * @param to the new panel (view) index.
		 */
		public void panelMoved(WorkContext sender, int from, int to);
		
	}
	
	/**
	 * Represents the settings of a main panel (view) within the work context:<br>
	 *  • id: the main panel's PanelID value.<br>
	 *  • weight: the weight of the panel (see below).<br>
	 *  • isOpen: flags whether the panel will show after changing to the context.<br>
	 *  • isTemporary: flags whether the panel is a temporary panel.
	 */
	private class PanelInfo {
		/**
		 * Fields are mutable, and each list holds its own instances, so changing one context's
		 * panels leaves the defaults unchanged.
		 */
		MainPanelFactory.PanelID	panelID;
		int							panelWeight;
		boolean						isOpen;
		boolean						isTemporary;
		
		public PanelInfo(MainPanelFactory.PanelID id, int weight, boolean open, boolean temporary) {
			panelID = id;
			panelWeight = weight;
			isOpen = open;
			isTemporary = temporary;
		}
	}
	
	private final I18n				fI18n;
	private String					fName;
	/**
	 * The templates for initFromDefaultPanels and addMissingDefaultPanels. Entries are never
	 * shared with fPanelInfos.
	 */
	private final List<PanelInfo>	fDefaultPanelInfos;		// the default panel info list
	private List<PanelInfo>			fPanelInfos;			// the panel info list. The index of this list correspond to the main panels indices (view indices)
	private MainPanelFactory		fPanelFactory;
	private boolean					fActive;				// indicates whether the buttons are added to the view button row.
	private ViewButtonRow.Listener	fViewButtonListener;
		// special buttons (in addition to the buttons from the fPanelInfos list):
	private ViewButton				fPlusButton;
	private ViewButton				fMinusButton;

	/**
	 * The weight of a panel is used to set the initial size of multiple
	 * panels that are attached to the same sash (main window). This value
	 * is defaulted to <code>kDefaultPanelWeight</code>.
	 */
	public static final int kDefaultPanelWeight = 33;

	/**
	 * The list of listeners attached to the context. Whenever this list
	 * is changed, a new instance is be created. The previous list stays
	 * valid when it was read on another thread. The performance of the
	 * enumeration of this list must be seen as constant. Adding removing
	 * listeners is done rarely and thus inefficient in comparison.
	 */
	private List<Listener>			fListeners;

	/**
	 * Creates a new context from the given parameters.
	 * @param name the context's name.
	 * @param panelFactory the panel factory.
	 */
	public WorkContext(String name, MainPanelFactory panelFactory) {
		// panelFactory must not be null. Its I18n is fetched first, and a null argument throws
		// here.
		fI18n = panelFactory.getI18n();
		
		fName = name;
		fPanelFactory = panelFactory;
		fDefaultPanelInfos = new ArrayList<PanelInfo>(4);
		fPanelInfos = new ArrayList<PanelInfo>(4);
		fActive = false;
		fViewButtonListener = new ViewButtonRow.Listener() {
			@Override
			public boolean confirmButtonMove(int from, int to) {
				// Every move the row proposes is accepted.
				return true;
			}
			@Override
			public void buttonMoved(int from, int to) {
				// notify our listeners:
				for (Listener listener : fListeners) {
					// Listeners are told before the list changes, so they still see the old order.
					// panelMoved then follows, after movePanel, with the new order.
					listener.panelAboutToMove(WorkContext.this, from, to);
				}

				movePanel(from, to);

				for (Listener listener : fListeners) {
					listener.panelMoved(WorkContext.this, from, to);
				}
			}
		};

		// The row listener reads fListeners only when it is invoked, so setting it up last in the
		// constructor is enough.
		fListeners = new ArrayList<Listener>(2);
	}
	
	/**
	 * The name of the context.
	 * @return the context's name.
	 */
	public final String getName() {
		return fName;
	}
	
	/**
	 * Fills the given MenuManager with one entry per visible default panel
	 * of the context. The menu manager must not be null.
	 * @param manager the MenuManager to add the actions to.
	 */
	public void fillAddPanelMenuManager(MenuManager manager) {
		Action action;
		
		// The menu offers the default panels, not the current ones, so a panel that is already
		// shown can be added again.
		for (final PanelInfo info : fDefaultPanelInfos) {
			if (!fPanelFactory.isVisible(info.panelID)) {
				continue;
			}
			
			action = new Action("", Action.AS_PUSH_BUTTON) {
				@Override
				public void run() {
					panelAdditionRequested(info.panelID);
				}
			};
			// TODO: add an icon.
			
			action.setText(fPanelFactory.getPanelNameForID(info.panelID));
			action.setEnabled(fPanelFactory.isEnabled(info.panelID));
			
			manager.add(action);
		} 
	}
	
	/**
	 * Shows the add panel context menu at the given position.
	 * 
	 * @param parent The parent composite that determines the display.
	 * @param position The position the window is to be displayed at.
	 */
	private void showAddPanelWindow(Composite parent, Point position) {
		// create the menu:
		final MenuManager manager = new MenuManager();
		fillAddPanelMenuManager(manager);
		Menu menu = manager.createContextMenu(parent);
		
		menu.addMenuListener(new MenuAdapter() {
			@Override
			public void menuHidden(MenuEvent e) {
				// Disposal is deferred until after menuHidden returns, so the chosen action can
				// still run before the manager and its items are disposed.
				Display.getCurrent().asyncExec(new Runnable() {
					public void run() {
						// clean up:
						manager.dispose();
					}});
			}
		});
		menu.setVisible(true);
	}
	
	/**
	 * Shows the remove panel context menu at the given position.
	 * 
	 * @param parent The parent composite that determines the display.
	 * @param position The position the window is to be displayed at.
	 */
	private void showRemovePanelWindow(Composite parent, Point position) {
		// create the menu:
		final MenuManager manager = new MenuManager();
		
		for (final PanelInfo info : fPanelInfos) {
			if (!fPanelFactory.isVisible(info.panelID)) {
				continue;
			}

			Action action = new Action("", Action.AS_PUSH_BUTTON) {
				@Override
				public void run() {
					// The index is looked up when the action runs, not when the menu is built, so
					// later moves are respected. If the info has since been removed, indexOf gives
					// -1.
					panelRemovalRequested(fPanelInfos.indexOf(info));
				}
			};
			// TODO: add an icon.
			
			action.setText(fPanelFactory.getPanelNameForID(info.panelID));
			
			manager.add(action);
		} 
		
		Menu menu = manager.createContextMenu(parent);
		
		menu.addMenuListener(new MenuAdapter() {
			@Override
			public void menuHidden(MenuEvent e) {
				// Disposal is deferred so the chosen action can still run before the manager and
				// its items are disposed.
				Display.getCurrent().asyncExec(new Runnable() {
					public void run() {
						// clean up:
						manager.dispose();
					}});
			}
		});
		
		menu.setVisible(true);
	}
	
	private void panelAdditionRequested(MainPanelFactory.PanelID id) {
		// Passing the current panel count places the new panel after all existing ones.
		fPanelFactory.getMainWindow().addPanelButton(
				fPanelInfos.size(),
				id,
				false);
	}

	private void panelDuplicationRequested(int index, MainPanelFactory.PanelID id) {
		fPanelFactory.getMainWindow().duplicatePanelButton(
				index,
				id,
				false);
	}

	private void panelRemovalRequested(int index) {
		fPanelFactory.getMainWindow().removePanelButton(index);
	}
	
	/**
	 * Adds the buttons of this context to the given view button row:
	 * one button per panel, followed by the "plus" and "minus" buttons.
	 * Does nothing if the buttons are already added.
	 * @param window the main window the context is created for.
	 * @param row the ViewButtonRow.
	 */
	public final void addButtons(final MainWindow window, ViewButtonRow row) {
		// This guard stops a second call from adding duplicate buttons and registering
		// fViewButtonListener twice. removeButtons resets it.
		if (fActive) {
			return;
		}
		fActive = true;
		
		row.addListener(fViewButtonListener);

		final int panelCount = fPanelInfos.size();
		for (int i = 0; i < panelCount; ++i) {
			PanelInfo info = fPanelInfos.get(i);

			// create the current button:
			final ViewButton button = row.addViewButton();
			// The view index equals the panel's position in fPanelInfos. The handlers below read
			// it from the button at event time instead of capturing i.
			button.setPanelViewIndex(i);
			button.setPanelName(fPanelFactory.getPanelNameForID(info.panelID));
			// The help panel gets a fixed caption and cannot be resized.
			if (info.panelID == MainPanelFactory.PanelID.HELP) {
				button.setText(fI18n.format(Messages.WORK_CONTEXT_HELP_PANEL));
				button.setResizable(false);
			}
			
			button.setPanelID(info.panelID);
			button.addListener(new CompositePart.Adapter() {
				@Override
				public void compositePartClicked(CompositePart part) {
					// Clicks and menu requests on disabled panels are ignored.
					if (!fPanelFactory.isEnabled(button.getPanelID())) {
						return;
					}
					// When the panel was visible and got closed, the click ends here. Otherwise
					// the panel is opened.
					if (window.closePanelIfVisible(button.getPanelViewIndex())) {
						return;
					}
					window.openMainPanel(
						button.getPanelID(),
						button.getPanelViewIndex(),
						null,
						true,
						true,
						true);
				}
				@Override
				public void compositePartMenuRequested(CompositePart part) {
					if (!fPanelFactory.isEnabled(button.getPanelID())) {
						return;
					}
					window.showPanelButtonContextMenu(
						button.getPanelID(),
						button.getPanelViewIndex());
				}
			});
			button.setDNDListener(new ViewButton.DNDListener() {
				@Override
				public boolean supportsDrop(ViewButton source) {
					// a disabled panel can only be removed, not duplicated:
					if (!fPanelFactory.isEnabled(button.getPanelID())) {
						// A disabled panel accepts only the minus button, so it can be removed but
						// not duplicated.
						return source == fMinusButton;
					}
					return source == fPlusButton || source == fMinusButton;
				}
		
				@Override
				public void dropped(ViewButton source) {
					// Enablement is checked again at drop time because it may have changed since
					// supportsDrop.
					if (source == fPlusButton && fPanelFactory.isEnabled(button.getPanelID())) {
						panelDuplicationRequested(
							button.getPanelViewIndex(),
							button.getPanelID()
						);
					} else if(source == fMinusButton) {
						panelRemovalRequested(button.getPanelViewIndex());
					}
					// nothing to do otherwise...
				}
			});
		}
		
		// the "plus" and "minus" buttons have different features:
		// you can neither resize nor move them:
		fPlusButton = row.addViewButton();
		fPlusButton.setText(fI18n.format(Messages.WORK_CONTEXT_ADD_PANEL));
		fPlusButton.setToolTipText(fI18n.format(Messages.WORK_CONTEXT_ADD_PANEL_TOOL_TIP));
		fPlusButton.setResizable(false);
		fPlusButton.setMovable(false);
		fPlusButton.addListener(new CompositePart.Adapter() {
			@Override
			public void compositePartClicked(CompositePart part) {
				Composite pc = part.getComposite();
				Rectangle bounds = part.getBounds();
				Point loc = pc.toDisplay(bounds.x, bounds.y);
				
				showAddPanelWindow(pc, loc);
			}
		});
		fPlusButton.setDNDListener(new ViewButton.DNDListener() {
			@Override
			public boolean supportsDrop(ViewButton source) {
				MainPanelFactory.PanelID id = source.getPanelID();
				// Only buttons that carry a real, enabled panel can be duplicated by dropping them
				// on plus.
				return id != MainPanelFactory.PanelID.NONE
						&& fPanelFactory.isEnabled(id);
			}

			@Override
			public void dropped(ViewButton source) {
				MainPanelFactory.PanelID id = source.getPanelID();
				if (id != MainPanelFactory.PanelID.NONE && fPanelFactory.isEnabled(id)) {
					panelDuplicationRequested(
						source.getPanelViewIndex(),
						id
					);
				}
			}
		});
		

		fMinusButton = row.addViewButton();
		fMinusButton.setText(fI18n.format(Messages.WORK_CONTEXT_REMOVE_PANEL));
		fMinusButton.setToolTipText(fI18n.format(Messages.WORK_CONTEXT_REMOVE_PANEL_TOOL_TIP));
		fMinusButton.setResizable(false);
		fMinusButton.setMovable(false);
		fMinusButton.addListener(new CompositePart.Adapter() {
			@Override
			public void compositePartClicked(CompositePart part) {
				Composite pc = part.getComposite();
				Rectangle bounds = part.getBounds();
				Point loc = pc.toDisplay(bounds.x, bounds.y);
				
				showRemovePanelWindow(pc, loc);
			}
		});
		fMinusButton.setDNDListener(new ViewButton.DNDListener() {
			@Override
			public boolean supportsDrop(ViewButton source) {
				// Any button with a real panel can be removed, whether or not it is enabled.
				return source.getPanelID() != MainPanelFactory.PanelID.NONE;
			}
	
			@Override
			public void dropped(ViewButton source) {
				panelRemovalRequested(source.getPanelViewIndex());
			}
		});
	}

	/**
	 * Removes all buttons from the ViewButton row and the listener from
	 * the row.
	 * @param row the ViewButtonRow.
	 */
	public final void removeButtons(ViewButtonRow row) {
		row.clear();
		// clear() also removes the plus and minus buttons. Resetting fActive lets addButtons
		// rebuild the row.
		row.removeListener(fViewButtonListener);
		fActive = false;
	}
		
	/**
	 * Moves the panel at the specified index to a new location.
	 * @param from the old index
	 * @param to the new index.
	 */
	public final void movePanel(int from, int to) {
		// The target index applies after the removal. For example, [A, B, C, D] with from 0 and to
		// 2 becomes [B, C, D], then [B, C, A, D]. An index out of range throws
		// IndexOutOfBoundsException.
		fPanelInfos.add(to, fPanelInfos.remove(from));
	}
	
	/**
	 * Defines a new default panel which will be opened and uses the default window weight.
	 * @param id the ID of the new default panel.
	 */
	public final void addDefaultPanel(MainPanelFactory.PanelID id) {
		addDefaultPanel(id, kDefaultPanelWeight, true);
	}
	
	/**
	 * Defines a new default panel which uses the default window weight.
	 * @param id the ID of the new panel.
	 * @param open whether the panel is visible upon first opening.
	 */
	public final void addDefaultPanel(MainPanelFactory.PanelID id, boolean open) {
		addDefaultPanel(id, kDefaultPanelWeight, open);
	}
	
	/**
	 * Defines a new panel.
	 * @param id the ID of this new panel.
	 * @param weight the relative size of this new panel.
	 */
	public final void addDefaultPanel(MainPanelFactory.PanelID id, int weight) {
		addDefaultPanel(id, weight, true);
	}
	
	/**
	 * Defines a new panel.
	 * @param id the ID of this new panel.
	 * @param weight the relative size of this new panel.
	 * @param open whether the panel is visible upon first opening.
	 */
	public final void addDefaultPanel(MainPanelFactory.PanelID id, int weight, boolean open) {
		PanelInfo info = new PanelInfo(id, weight, open, false);
		fDefaultPanelInfos.add(info);
	}
	
	
	/**
	 * Initializes the panels using the list of default panels.
	 */
	public final void initFromDefaultPanels() {
		fPanelInfos.clear();
		/*
		 * Now copy all default panels with their corresponding settings.
		 * The panel infos from the default panel info list are not used directly
		 * but copied. The reason is the "open" state:
		 * If the copied panels were just referred by pointer, the "open" state would
		 * be the same for all open contexts of the same type.
		 */
		for (PanelInfo info : fDefaultPanelInfos) {
			// Only defaults marked open are copied, and the copies start closed and non-temporary
			// because addPanel sets them that way.
			if (info.isOpen) {
				addPanel(fPanelInfos.size(),
					info.panelID,
					info.panelWeight,
					false);
			}
		}
	}


	/**
	 * Adds each open default panel whose panel ID is not yet contained in
	 * the panel info list. Panels already present are not modified.
	 */
	public final void addMissingDefaultPanels() {
		for (PanelInfo infoDefault : fDefaultPanelInfos) {
			if (!infoDefault.isOpen) {
				continue;
			}
			boolean notFound = true;
			for (PanelInfo infoActual : fPanelInfos) {
				if (infoActual.panelID.equals(infoDefault.panelID)) {
					notFound = false;
					break;
				}
			}
			// Panels are matched by ID only. Weight and open state of panels already present stay
			// as they are.
			if (notFound) {
				/*
				 * now as we know the info.panelID doesn't exist yet in the actual
				 * panel info list, we add the new panel which is a copy of the
				 * default panel with its corresponding values:
				 */
				addPanel(fPanelInfos.size(),
					infoDefault.panelID,
					infoDefault.panelWeight,
					false);
			}
		}
	}
	
	/**
	 * Adds a new temporary panel which is initially not open.
	 * @param id the ID of this new temporary panel.
	 */
	public final void addPanel(MainPanelFactory.PanelID id) {
		// The panel is appended at the end with the default weight and marked temporary.
		addPanel(fPanelInfos.size(), id, kDefaultPanelWeight, true);
	}

	/**
	 * Adds a new panel at the specified position.
	 * @param index the index of the new panel in the sequence of panels.
	 * @param id the ID of this new panel.
	 * @param weight the relative size of this new panel.
	 * @param trans whether the panel is a temporary panel.
	 */
	public void addPanel(int index, MainPanelFactory.PanelID id, int weight,
			boolean trans) {
		// Every new panel starts closed. Opening it takes a later setPanel or setPanelOpen.
		PanelInfo info = new PanelInfo(id, weight, false, trans);
		fPanelInfos.add(index, info);
	}
	
	/**
	 * Sets the PanelID, weight and openness of the panel placed at index.
	 * @param index the index of the panel to be modified in the panel sequence.
	 * @param id the new ID to be set to the panel.
	 * @param weight the new relative size of the panel.
	 * @param open whether the panel is visible upon first opening.
	 */
	public void setPanel(int index, MainPanelFactory.PanelID id, int weight,
			boolean open) {
		// An out-of-range index is ignored without an error.
		if ((index >= 0) && (index < fPanelInfos.size())) {
			PanelInfo info = fPanelInfos.get(index);
			info.panelID = id;
			info.panelWeight = weight;
			info.isOpen = open;
		}
	}
	
	/**
	 * Removes the panel at the specified index. If the index is invalid,
	 * nothing is removed.
	 * @param index the index of the panel to be removed from the context.
	 */
	public void removePanel(int index) {
		if ((index >= 0) && (index < fPanelInfos.size())) {
			fPanelInfos.remove(index);
		}
	}

	/**
	 * Removes any panel with the specified PanelID.
	 * @param id the ID of the panel to be removed in the context.
	 */
	public void removePanel(MainPanelFactory.PanelID id) {
		// Iterating backwards keeps removals from shifting indices that have not been visited yet,
		// so adjacent duplicates are all removed.
		for (int i = fPanelInfos.size() - 1; i >= 0; i--) {
			PanelInfo info = fPanelInfos.get(i);
			if (info.panelID.equals(id)) {
				fPanelInfos.remove(i);
			}
		}
	}
	
	/**
	 * Returns the number of panels currently known to this context.
	 * @return the number of panels known to this context. 0 is the minimum.
	 */
	public int getPanelCount() {
		return fPanelInfos.size();
	}
	
	/**
	 * Marks all the current panels as not open.
	 */
	public final void clearOpenPanels() {
		for (PanelInfo info : fPanelInfos) {
			info.isOpen = false;
		}
	}
	
	/**
	 * Customizes the weight of the panel placed at index.
	 * @param index the index of the panel to be modified in the panel sequence.
	 * @param weight the new relative size of the panel.
	 */
	public final void setPanelWeight(int index, int weight) {
		if ((index >= 0) && (index < fPanelInfos.size())) {
			PanelInfo info = fPanelInfos.get(index);
			info.panelWeight = weight;
		}
	}
	
	/**
	 * Customizes the openness of the panel placed at index.
	 * @param index the index of the panel to be modified in the panel sequence.
	 * @param open whether the panel is visible upon first opening.
	 */
	public final void setPanelOpen(int index, boolean open) {
		// An out-of-range index is ignored without an error.
		if ((index >= 0) && (index < fPanelInfos.size())) {
			PanelInfo info = fPanelInfos.get(index);
			info.isOpen = open;
		}
	}
	
	/**
	 * Customizes the openness of the first panel with the given ID.
	 * @param id the ID of the panel, facilitating the search.
	 * @param open whether the panel is visible upon first opening.
	 */
	public final void setPanelOpen(MainPanelFactory.PanelID id, boolean open) {
		for (PanelInfo info : fPanelInfos) {
			// Only the first panel with this ID changes. Duplicates keep their state.
			if (info.panelID == id) {
				info.isOpen = open;
				break;
			}
		}
	}
	
	/**
	 * Queries if the panel at index is open.
	 * @param index the index in the list of panels for the panel whose openness is the subject of the query.
	 * @return <code>true</code> iff the panel is open.
	 */
	public final boolean isPanelOpen(int index) {
		// An out-of-range index reads as not open.
		if ((index >= 0) && (index < fPanelInfos.size())) {
			PanelInfo info = fPanelInfos.get(index);
			return info.isOpen;
		}
		return false;
	}
	
	/**
	 * Queries, whether the panel is temporary or not.
	 * @param index the index of the panel whose temporary flag is to be determined.
	 * @return <code>true</code> iff the panel is temporary.
	 */
	public final boolean isPanelTempoary(int index) {
		// An out-of-range index reads as not temporary.
		if ((index >= 0) && (index < fPanelInfos.size())) {
			PanelInfo info = fPanelInfos.get(index);
			return info.isTemporary;
		}
		return false;
	}

	/**
	 * Retrieves the PanelID of the panel placed at index.
	 * @param index the index of the panel for which to return the ID.
	 * @return the ID of the panel: <code>PanelID.NONE</code> if index is out of range.
	 */
	public final MainPanelFactory.PanelID getPanelID(int index) {
		if ((index >= 0) && (index < fPanelInfos.size())) {
			PanelInfo info = fPanelInfos.get(index);
			return info.panelID;
		}
		// An out-of-range index yields NONE rather than throwing.
		return MainPanelFactory.PanelID.NONE;
	}
	
	/**
	 * Retrieves the weight of the panel placed at index.
	 * @param index the index of the panel for which to return the weight.
	 * @return the weight of the panel placed at index: <code>kDefaultPanelWeight</code> if index is out of range.
	 */
	public final int getPanelWeight(int index) {
		if ((index >= 0) && (index < fPanelInfos.size())) {
			PanelInfo info = fPanelInfos.get(index);
			return info.panelWeight;
		}
		// An out-of-range index yields the default weight, so callers always receive a usable
		// size.
		return kDefaultPanelWeight;
	}
	
	/**
	 * Returns the index of a PanelID (0, 1, 2, etc. for present PanelIDs
	 * or the panel count if not present).
	 * @param id the ID to search in the panel sequence.
	 * @return the first index of id if present, the panel count otherwise.
	 */
	public int getPanelIndex(MainPanelFactory.PanelID id) {
		int count = fPanelInfos.size();
		for (int i = 0; i < count; ++i) {
			if (fPanelInfos.get(i).panelID == id) {
				return i;
			}
		}
		// Returning the count when absent gives the index at which an appended panel would land.
		return count;
	}
	
	/**
	 * Adds a listener to this object that will be notified when the
	 * state of this model changes.
	 * @param listener the new listener for notifications from this model.
	 */
	public final void addListener(Listener listener) {
		// Attaching the same listener twice is rejected with an exception, so no listener is
		// notified twice per event.
		if (fListeners.contains(listener)) {
			throw new RuntimeException("Listener " + listener + " already attached.");
		}
		// Copy on write: a loop already iterating the old list, such as the one in buttonMoved,
		// keeps its snapshot. A listener added during a notification is not called for that move.
		List<Listener> ll = new ArrayList<Listener>(fListeners);
		ll.add(listener);
		fListeners = ll;
	}
	
	/**
	 * Removes the listener from the list of objects that are notified
	 * when the state of this model changes.
	 * @param listener the listener to be removed the list of notification receivers.
	 */
	public final void removeListener(Listener listener) {
		int index = fListeners.indexOf(listener);
		// Removing a listener that is not attached throws instead of being ignored.
		if (index < 0) {
			throw new RuntimeException("Listener " + listener + " not attached.");
		}

		// Copy on write, as in addListener, so running notification loops see the list they
		// started with.
		List<Listener> ll = new ArrayList<Listener>(fListeners);
		ll.remove(index);
		fListeners = ll;
	}


	/**
	 * Stores the actual panel state, that is for each of the actual
	 * panels present in this context, the PanelID, its weight, its
	 * open state and its temporary flag. The settings object must be
	 * positioned at the work context's node beforehand.
	 * @param settings the Settings object below that is located the
	 * actual work context.
	 */
	public final void storeSettings(Settings settings) {
		// The count is written first. Nodes panel-0 to panel-(count-1) are the format
		// restoreSettings reads back.
		settings.putInt("panel-count", fPanelInfos.size());
		for (int i = 0; i < fPanelInfos.size(); ++i) {
			PanelInfo info = fPanelInfos.get(i);
			
			settings.enterNode("panel-" + i);
			// store each panel's settings:
			settings.put("id", info.panelID.toString());
			settings.putInt("weight", info.panelWeight);
			settings.putBoolean("open", info.isOpen);
			settings.putBoolean("temporary", info.isTemporary);
			settings.leaveNode();
		}
	}

	/**
	 * Restores the current panels with all their corresponding settings
	 * from the given settings object. The settings object must be
	 * positioned at the work context's node beforehand.
	 * Reading stops at the first missing panel node or panel without ID;
	 * panels that cannot be read are skipped. If no panel could be
	 * restored, the current panels are kept.
	 * @param settings the Settings object (below the work context node).
	 */
	public final void restoreSettings(Settings settings) {
		List<PanelInfo> list = new ArrayList<PanelInfo>(4);

		int count = settings.getInt("panel-count", 0);
		for (int i = 0; i < count; ++i) {
			String nodeName = "panel-" + i;
			if (!settings.hasNode(nodeName)) {
				break;
			}
			try {
				settings.enterNode(nodeName);
					// restore the panels from the settings:
					int weight = settings.getInt("weight", kDefaultPanelWeight);
					boolean open = settings.getBoolean("open", false);
					boolean temporary = settings.getBoolean("temporary", false);

					String none = MainPanelFactory.PanelID.NONE.toString();
					String sID = settings.get("id", none);
					if (sID == null || sID.equals(none)) {
						// A missing or NONE id ends the whole restore, even if panel-count
						// promises more panels. The finally block still leaves the node on break
						// and continue.
						break;
					}
					// valueOf throws IllegalArgumentException for an unknown name. The catch below
					// skips that panel and moves on to the next.
					MainPanelFactory.PanelID nID = MainPanelFactory.PanelID.valueOf(sID);
					if (nID == null) {
						continue;
					}

					list.add(new PanelInfo(nID, weight, open, temporary));
			} catch (Exception e) {
				// skip the unreadable panel
			} finally {
				settings.leaveNode();
			}
		}
		// An empty result, including a panel-count of 0 or no stored count, keeps the current
		// panels rather than clearing them.
		if (list.size() == 0) {
			return;
		}
		// The list is swapped in as a whole, so a failed restore never leaves a partial mix of old
		// and new panels.
		fPanelInfos = list;
	}

}
