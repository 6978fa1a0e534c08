package com.obrivik.ui.swt.mainpanels.outline;

import com.obrivik.model.ScriptElement;
import com.obrivik.model.property.IntegerProperty;
import com.obrivik.model.property.PropertyContainer;
import com.obrivik.ui.swt.icons.IconFactory;
import com.obrivik.ui.swt.util.BetterMenuManager;
import com.obrivik.ui.swt.util.ProxyAction;

import java.util.Collection;

import org.eclipse.jface.action.ActionContributionItem;

/**
 * Links a regular and a maximized column to one visibility bit mask, two check actions and an
 * IntegerProperty that stores the mask.
 */
class ColumnVisibilityConfiguration {
	
	/**
	 * Lists the set flags joined by " | ", e.g. 0x05 gives "AUTO | REGULAR"; kKeepAutoShow is not
	 * listed, and 0 gives "".
	 */
	protected String visibilityToString(int visibility) {
		StringBuilder builder = new StringBuilder();
		
		if ((visibility & kVisibleWhenAssigned) != 0) {
			builder.append("AUTO"); //$NON-NLS-1$
		}
		if ((visibility & kVisibleWhenRegular) != 0) {
			if (builder.length() > 0) {
				builder.append(" | "); //$NON-NLS-1$
			}
			builder.append("REGULAR"); //$NON-NLS-1$
		}
		if ((visibility & kVisibleWhenMaximized) != 0) {
			if (builder.length() > 0) {
				builder.append(" | "); //$NON-NLS-1$
			}
			builder.append("MAXIMIZED"); //$NON-NLS-1$
		}
		if ((visibility & kVisibleWhenNotEmpty) != 0) {
			if (builder.length() > 0) {
				builder.append(" | "); //$NON-NLS-1$
			}
			builder.append("NOT EMPTY"); //$NON-NLS-1$
		}
		return builder.toString();
	}
	
	public ColumnVisibilityConfiguration(OutlinePanel outlinePanel, String propertyGroupName, ColumnInfo regularColumnInfo, ColumnInfo maximizedColumnInfo, int visibility, PropertyContainer properties, int propertyID, String propertyIconName) {
		fPanel = outlinePanel;
		
		// setup menu classes and property
		fName = propertyGroupName;
		// Only named groups appear in the header context menu.
		fShowInHeaderContextMenu = (fName != null);
		fRequiresBreakdownFeature = true;
		fRegularColumnInfo = regularColumnInfo;
		fMaximizedColumnInfo = maximizedColumnInfo;
		
		fRegularVisibleAction = new ColumnVisibilityAction(propertyGroupName, kVisibleWhenRegular, this);
		fMaximizedVisibleAction = new ColumnVisibilityAction(propertyGroupName, kVisibleWhenMaximized, this);

		if (propertyIconName != null) {
			fRegularVisibleAction.setImageDescriptor(IconFactory.getIcon(propertyIconName));	
			fMaximizedVisibleAction.setImageDescriptor(IconFactory.getIcon(propertyIconName));
		}

		// A menu entry for a mode without a column stays disabled.
		fRegularVisibleAction.setEnabled(fRegularColumnInfo != null);
		fMaximizedVisibleAction.setEnabled(fMaximizedColumnInfo != null);
		
		// The property must exist and be an IntegerProperty; otherwise the cast or the next line
		// throws.
		fConfigurationProperty = (IntegerProperty) properties.findProperty(propertyID);
		
		// setup visibility
		int value = visibility;
		// A stored value wins only when it differs from the default; a stored value equal to the
		// default cannot be told apart from "never set".
		if (!fConfigurationProperty.isDefaultValue()) {
			// for next run we set the value to the one of the ScriptDocument, if it has been modified by the user.
			// This won't work though, when/if we decide to change the default value in any later version!
			value = fConfigurationProperty.getValue();
		}
		
		// kKeepAutoShow comes from the caller's argument, not the stored value, so it forces AUTO
		// back on even if the user cleared it. With visibility 0x11 and a stored 0x01, the result
		// is 0x15.
		if ((visibility & kKeepAutoShow) != 0) {
			value |= kKeepAutoShow | kVisibleWhenAssigned;
		}
		// fVisibility is still 0 here, so adoptVisibility's own kKeepAutoShow check cannot apply
		// yet; the lines above cover that.
		adoptVisibility(value);
	}
	
	public final void setShowInHeaderContextMenu(boolean show) {
		fShowInHeaderContextMenu = show;
	}
	
	public final boolean getShowInHeaderContextMenu() {
		return fShowInHeaderContextMenu;
	}
	
	public final boolean controlsColumnInfo(ColumnInfo columnInfo) {
		// True if either column matches; a null argument matches a missing column.
		return (fMaximizedColumnInfo == columnInfo | fRegularColumnInfo == columnInfo);
	}

	public final void setRequiresBreakdownFeature(boolean value) {
		fRequiresBreakdownFeature = value;
	}

	public final boolean getRequiresBreakdownFeature() {
		return fRequiresBreakdownFeature;
	}
	
	public void fill(BetterMenuManager menuManager, boolean allowMaximized, String name, boolean enabled, boolean allowRegular, MenuContributor menuContributor) {
		if (name == null) {
			// not visible in header context menu (ignore request for maximized!)
			return;
		}
		
		final ProxyAction action;
		if (allowMaximized) {
			action = new ProxyAction(fMaximizedVisibleAction);
		} else {
			action = new ProxyAction(fRegularVisibleAction);
		}
		action.setText(name);
		action.setEnabled(enabled);
		
		// The menu item wraps the shared action in a proxy; dispose unhooks it so the shared
		// action is no longer referenced by the disposed item.
		menuManager.add(new ActionContributionItem(action) {
			@Override
			public void dispose() {
				action.setProxiedAction(null);
				super.dispose();
			}
		});
	}

	public void fill(BetterMenuManager menuManager, boolean allowMaximized, boolean enabled, boolean allowRegular, MenuContributor menuContributor) {
		fill(menuManager, allowMaximized, fName, enabled, allowRegular, menuContributor);
	}

	/**
	 * Persists the mask as adjusted by adoptVisibility, without an undo entry, then asks the panel
	 * to redo the column layout.
	 */
	public final void setVisibility(int newVisibility) {
		adoptVisibility(newVisibility);
		fConfigurationProperty.setValueNoUndo(this, fVisibility);
		
		fPanel.scheduleColumnLayoutUpdate();
	}
	
	private void adoptVisibility(int visibility) {
		// Checks the previous mask: once kKeepAutoShow is set, AUTO cannot be cleared. It is still
		// added on the call that drops kKeepAutoShow.
		if ((fVisibility & kKeepAutoShow) != 0) {
			visibility |= kVisibleWhenAssigned;
		}
		fVisibility = visibility;
		
		fRegularVisibleAction.setChecked((fVisibility & kVisibleWhenRegular) != 0);
		fMaximizedVisibleAction.setChecked((fVisibility & kVisibleWhenMaximized) != 0);
	}
	
	private boolean propertyChangeChangesColumnContens(ColumnInfo columnInfo, ScriptElement element, int propertyID) {
		if (columnInfo == null) {
			// No consideration needed
			return false;
		}
		
		// Passes a null label provider, so affectedElementsForChangedProperty must cope with null
		// here.
		if (columnInfo.affectedElementsForChangedProperty(null, element, propertyID) == null) {
			// Property is not relevant to the columninfo
			return false;
		}
		
		return true;
	}

	/**
	 * The column is made visible if the given property change affects its contents!
	 * 
	 * @param element - the element that is changed or has been added or removed
	 * @param propertyID - the property that changes
	 */
	public void showAutmaticallyIfNecessary(ScriptElement element, int propertyID) {
		// Only columns with AUTO set react to property changes.
		if ((fVisibility & kVisibleWhenAssigned) == 0) {
			return;
		}
		
		// kKeepAutoShow and NOT EMPTY are kept. Without kKeepAutoShow, AUTO is cleared, so the
		// column is shown automatically only once.
		if (propertyChangeChangesColumnContens(fRegularColumnInfo, element, propertyID) ||
			propertyChangeChangesColumnContens(fMaximizedColumnInfo, element, propertyID)) 
		{
			//  ensure visibility of the column
			setVisibility((fVisibility & (kKeepAutoShow | kVisibleWhenNotEmpty)) | kVisibleWhenRegular | kVisibleWhenMaximized);
		}
	}
	
	/**
	 * A hook used to while configuring the columns the column which is invisible (maximized or regular).
	 * The visible is configured before calling this method.
	 * 
	 * @param columnInfo - the regular columninfo (maybe null) that should be configured
	 * @param isVisible - true if the column is visible (meaning is included in the layout)
	 */
	protected void configureRegularColumn(ColumnInfo columnInfo, boolean isVisible) {
		// Nothing to do here
	}
	
	/**
	 * A hook used to while configuring the columns the column which is invisible (maximized or regular).
	 * The visible is configured before calling this method.
	 * 
	 * @param columnInfo - the maximized columninfo (maybe null) that should be configured
	 * @param isVisible - true if the column is visible (meaning is included in the layout)
	 */
	protected void configureMaximizedColumn(ColumnInfo columnInfo, boolean isVisible) {
		// Nothing to do here
	}

	/**
	 * Attaches this configuration to the one given, so that both depend on each other.
	 */
	public final void attachConfiguration(ColumnVisibilityConfiguration additionalConfiguration) {
		// The other configuration is registered with both actions.
		fRegularVisibleAction.addConfiguration(additionalConfiguration);
		fMaximizedVisibleAction.addConfiguration(additionalConfiguration);
	}
	
	/**
	 * Both hooks always run: the column not returned gets false. Null means the column is hidden
	 * in the current mode; maximized mode never falls back to the regular column.
	 */
	public final ColumnInfo getColumnInfo(boolean outlineIsMaximized) {
		if (outlineIsMaximized && (fVisibility & kVisibleWhenMaximized) != 0) {
			// Currently selected the maximized one?
			configureRegularColumn(fRegularColumnInfo, false);
			configureMaximizedColumn(fMaximizedColumnInfo, true);
			return fMaximizedColumnInfo;
		}
		
		if (!outlineIsMaximized && (fVisibility & kVisibleWhenRegular) != 0) {
			// Currently selected the regular one?
			configureMaximizedColumn(fMaximizedColumnInfo, false);
			configureRegularColumn(fRegularColumnInfo, true);
			return fRegularColumnInfo;
		}

		// Neither regular nor maximized
		configureMaximizedColumn(fMaximizedColumnInfo, false);
		configureRegularColumn(fRegularColumnInfo, false);
		return null;
	}
	
	/**
	 * May add null entries when a mode has no column.
	 */
	public final void getAllColumnInfos(Collection<ColumnInfo> infos) {
		infos.add(fMaximizedColumnInfo);
		infos.add(fRegularColumnInfo);
	}

	private final OutlinePanel fPanel;
	final String fName;
	private boolean fShowInHeaderContextMenu;
	private boolean fRequiresBreakdownFeature;
	private final ColumnInfo fRegularColumnInfo;
	private final ColumnInfo fMaximizedColumnInfo;
	final ColumnVisibilityAction fRegularVisibleAction;
	final ColumnVisibilityAction fMaximizedVisibleAction;
	final IntegerProperty fConfigurationProperty;
	/**
	 * Bit mask of the flags below.
	 */
	int fVisibility;
	
	// Flags
	static final int kVisibleWhenRegular = 0x01;
	static final int kVisibleWhenMaximized = 0x02;
	static final int kVisibleWhenAssigned = 0x04;
	static final int kVisibleWhenNotEmpty = 0x08;

	/**
	 * Not a visibility state; it makes AUTO sticky, see adoptVisibility.
	 */
	static final int kKeepAutoShow = 0x10;
}
