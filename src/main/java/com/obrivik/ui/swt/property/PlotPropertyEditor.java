package com.obrivik.ui.swt.property;

import com.obrivik.edit.PlotAssigner;
import com.obrivik.i18n.I18n;
import com.obrivik.model.Plot;
import com.obrivik.model.PropertyIDs;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.property.Property;
import com.obrivik.model.property.ReferenceListListener;
import com.obrivik.model.property.ReferenceListProperty;
import com.obrivik.model.property.ReferenceProperty;
import com.obrivik.model.property.ReferenceOptionPropertyInfo;
import com.obrivik.ui.swt.ObriVik;
import com.obrivik.ui.swt.icons.IconFactory;
import com.obrivik.ui.swt.mainpanels.util.PlotColorIconGenerator;
import com.obrivik.ui.swt.util.BetterMenuManager;
import com.obrivik.ui.swt.util.ShellProvider;
import com.obrivik.ui.swt.util.ToolBarMenuManager;
import com.obrivik.validation.FeatureSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.ContributionManager;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;

/**
 * A property editor that displays a list of plots for easy assignment or exclusion.
 */
public class PlotPropertyEditor extends SinglePropertyEditor<Property> implements ReferenceListListener {
	private final I18n fI18n;
	private final ScriptDocument fDocument;
	private ToolBarManager fToolBarManager;
	private MenuManager fMenuManager;
	private BetterMenuManager fOptionMenu;
	private int fOptionMenuIndex;
	private Property fProperty;
	private ReferenceOptionPropertyInfo fPropertyInfo;
	private List<UUIDAction> fActions;
	private UUIDAction fArchiveAction;
	private Action fCreatePlotAction;
	private ShellProvider fShellProvider;
	private final FeatureSet.Listener fFeatureListener;
	private final DisposeListener fDisposeListener;
	private Plot fContextPlot;
	
	// Menu action that assigns a plot to or removes it from the edited element
	private class UUIDAction extends Action {
		private final UUID fPlotID;
		private final boolean fIsArchive;
		private boolean fIsManuallyAssigned;
		private boolean fIsAutomaticallyAssigned;
		protected boolean fAssign;
		
		UUIDAction(String text, UUID plot, boolean isArchive, int style) {
			super(text, style);
			
			fPlotID = plot;
			fIsArchive = isArchive;
			
			fIsManuallyAssigned = false;
			fIsAutomaticallyAssigned = false;
			fAssign = true;
		}
		
		/**
		 * A click toggles the assignment. The action is checked when the plot is assigned manually
		 * or automatically, and the next run then removes it.
		 */
		public void setAssigned(boolean isManual, boolean isAutomatic) {
			setChecked(isManual || isAutomatic);
			fIsManuallyAssigned = isManual;
			fIsAutomaticallyAssigned = isAutomatic;
			fAssign = !isManual && !isAutomatic;
		}
		
		public void run() {
			// Actions from an earlier menu build are no longer in fActions and do nothing.
			// fChangingProperty stops a nested run while this one is still editing the document.
			if (!fActions.contains(this) || fChangingProperty)
				return;
			
			// Checking actions while the menu is being rebuilt or the value adopted must not write
			// back to the model.
			if (fProperty == null || fAdoptingProperty)
				return;
			
	        try {
		        fChangingProperty = true;
		        // All changes of one click form a single compound edit. The finally block always
		        // closes it, even if the assigner throws.
		        fDocument.startCompoundEdit();
		        ScriptElement element = (ScriptElement)fProperty.getContainer();
		        if (fProperty instanceof ReferenceProperty) {
		        	// A radio item that gets unchecked leaves the value to the item that gets checked.
		        	if (fAssign)
		        		((ReferenceProperty)fProperty).setValue(this, fPlotID);
		        } else if (fAssign) {
		        	PlotAssigner.includePlot(this, element, fPlotID, fIsArchive);
		        } else {
		        	PlotAssigner.removePlotOrDeleteElement(this, fDocument, element, fPlotID, fIsArchive, fShellProvider);
		        }
	        }
	        finally {
	        	// The archive action labels its undo step with its current text, which is either
	        	// the move-into or the extract-from caption.
	        	if (this == fArchiveAction) {
	        		fDocument.endCompoundEdit(getText());
	        	}
	        	else {
	        		fDocument.endCompoundEdit();
	        	}
		        
	        	// The flag is cleared before adopting, so the menu shows the value the edit
	        	// actually produced.
	        	fChangingProperty = false;
	        	adoptPropertyValue();
	        }
		}
	}
	
	private PlotPropertyEditor(ScriptDocument document) {
		// super(11) passes the property ID this editor handles.
		super(11);
		fI18n = document.getI18n();
		fDocument = document;
		fPropertyInfo = fDocument.getPlotOptionPropertyInfo();
		
		fActions = new ArrayList<UUIDAction>();
		
		// Create the archive action
		for (ScriptElement element : document.getPlots()) {
			if (element.getValue(PropertyIDs.ARCHIVE, false)) {
				fArchiveAction = new UUIDAction(fI18n.format(Messages.PLOT_PROPERTY_EDITOR_MOVE_INTO_ARCHIVE), element.getID(), true, Action.AS_PUSH_BUTTON) {
					// Manual assignment always offers extraction. Automatic assignment offers
					// extraction only while the context plot is that same kind of plot. Otherwise
					// it offers moving in.
					public void setAssigned(boolean isManual, boolean isAutomatic) {
						super.setAssigned(isManual, isAutomatic);
						if (isManual)
							fAssign = false;
						else if (isAutomatic)
							fAssign = isContextPlotArchive() ? false : true;
						else
							fAssign = true;
						if (fAssign) {
							setText(fI18n.format(Messages.PLOT_PROPERTY_EDITOR_MOVE_INTO_ARCHIVE));
						}
						else {
							setText(fI18n.format(Messages.PLOT_PROPERTY_EDITOR_EXTRACT_FROM_ARCHIVE));
						}
					}
				};
				fArchiveAction.setImageDescriptor(IconFactory.getIcon("archive"));
				fArchiveAction.setId("archive action");
				fActions.add(fArchiveAction);
				break;
			}
		}
		
		// Register with the feature set to show or hide the contributions
		fFeatureListener = new FeatureSet.ListenerAdapter() {
			public void featuresChanged(FeatureSet featureSet, int added, int removed) {
				if (canInstall())
					install();
				else
					uninstall();
				
				if (canInstallArchiveAction())
					installArchiveAction();
				else
					uninstallArchiveAction();
			}
		};
		ObriVik.getFeatureSet().addListener(fFeatureListener);
		fDisposeListener = new DisposeListener() {
			public void widgetDisposed(DisposeEvent event) {
				dispose();
			}
		};
	}
	
	/**
	 * Creates a new PlotPropertyEditor
	 * 
	 * @param toolBar the toolbar manager to contribute to; may not be null
	 * @param document the model to get property values from; may not be null
	 * @param showText true will show text on the toolbar item, false does not
	 */
	public PlotPropertyEditor(ToolBarManager toolBar, ScriptDocument document, boolean showText) {
		this(document);
		
		fToolBarManager = toolBar;
		fOptionMenu = new ToolBarMenuManager(fI18n.format(Messages.PLOT_PROPERTY_EDITOR_ASSIGN_PLOT),
		                                     "plot assignment",
		                                     getIcon(fDocument, null), null, null, showText);
		// The option menu is placed after the items already present when the editor is created.
		fOptionMenuIndex = fToolBarManager.getSize();
		install();
		installArchiveAction();
		
		ToolBar bar = fToolBarManager.getControl();
		// If the toolbar control does not exist yet, no dispose listener is attached. The owner
		// must then call dispose() to unregister the feature listener.
		if (bar != null && !bar.isDisposed())
			bar.addDisposeListener(fDisposeListener);
		
		// The shell is looked up on each call, so it follows the toolbar's current control.
		initToolBarShellProvider();
	    updateReferenceList();
	}
	
	/**
	 * Creates a new PlotPropertyEditor
	 * 
	 * @param menu the menu manager to contribute to; may not be null
	 * @param shellProvider a shell provider for all shells used by the property editor; may not be null
	 * @param document the model to get property values from; may not be null
	 * @param createPlotAction creates a new plot from the dialog box; may be null
	 */
	public PlotPropertyEditor(MenuManager menu, ShellProvider shellProvider, ScriptDocument document, Action createPlotAction) {
		this(document);
		
		fMenuManager = menu;
		fOptionMenu = new BetterMenuManager(fI18n.format(Messages.PLOT_PROPERTY_EDITOR_PLOT_ASSIGNMENT),
		                                    getIcon(fDocument, null),
		                                    "plot assignment");
		fOptionMenuIndex = fMenuManager.getSize();
		install();
		installArchiveAction();
		
		Menu mainMenu = fMenuManager.getMenu();
		if (mainMenu != null && !mainMenu.isDisposed())
			mainMenu.addDisposeListener(fDisposeListener);
		
		fCreatePlotAction = createPlotAction;
		fShellProvider = shellProvider;
	    updateReferenceList();
	}
	
	/**
	 * Returns true if this feature should be shown in the UI
	 * 
	 * @return true if this feature should be shown in the UI
	 */
	private boolean canInstall() {
		return (ObriVik.getFeatureSet().getEnabledFeatures() & 1) != 0;
	}
	
	/**
	 * Returns true if archiving is enabled and should be added to the UI
	 * 
	 * @return true if archiving is enabled and should be added to the UI
	 */
	private boolean canInstallArchiveAction() {
		return (ObriVik.getFeatureSet().getEnabledFeatures() & 0x400) != 0;
	}
	
	/**
	 * Adds this plot editor to the menu/toolbar contribution, maintaining order if possible.
	 */
	private void install() {
		if (!canInstall())
			return;
		
		ContributionManager contribution = null;
		if (fMenuManager != null)
			contribution = fMenuManager;
		else if (fToolBarManager != null)
			contribution = fToolBarManager;
		else
			return;
		
		// Installing again must not add a second copy of the contribution.
		if (contribution.indexOf(fOptionMenu.getId()) >= 0)
			return;
		
		int index = contribution.getSize();
		// A remembered index outside the current item range falls back to appending.
		if (fOptionMenuIndex >= 0 && fOptionMenuIndex < contribution.getSize()) {
			index = fOptionMenuIndex;
		}
		
		contribution.insert(index, fOptionMenu);
		fOptionMenuIndex = index;
	}
	
	/**
	 * Completely removes the menu contribution.
	 */
	private void uninstall() {
		ContributionManager contribution = null;
		if (fMenuManager != null)
			contribution = fMenuManager;
		else if (fToolBarManager != null)
			contribution = fToolBarManager;
		else
			return;
		
		contribution.remove(fOptionMenu);		
	}
	
	/**
	 * Adds the archive action to the menu
	 */
	private void installArchiveAction() {
		// The archive action exists only in menus and goes right after the option menu, or at the
		// end when that slot is out of range.
		if (fMenuManager != null && fArchiveAction != null && canInstallArchiveAction()) {
			int index = fMenuManager.getSize();
			if ((fOptionMenuIndex + 1) >= 0 && (fOptionMenuIndex + 1) < fMenuManager.getSize()) {
				index = fOptionMenuIndex + 1;
			}
			if (fMenuManager.indexOf(fArchiveAction.getId()) < 0)
				fMenuManager.insert(index, new ActionContributionItem(fArchiveAction));
		}
	}
	
	/**
	 * Removes the archive action from the menu. This does not result in moving plots out of the
	 * archive.
	 */
	private void uninstallArchiveAction() {
		ContributionManager contribution = null;
		if (fMenuManager != null)
			contribution = fMenuManager;
		else if (fToolBarManager != null)
			contribution = fToolBarManager;
		else
			return;
		
		if (fArchiveAction != null)
			contribution.remove(fArchiveAction.getId());
	}
	
	/**
	 * This only unregisters the feature and property info listeners. Contributions stay in their managers.
	 */
	public void dispose() {
		ObriVik.getFeatureSet().removeListener(fFeatureListener);
		if (fProperty != null)
			fPropertyInfo.removeListener(this);
	}
    
	/**
	 * Creates a shell provider for the toolbar
	 */
	private void initToolBarShellProvider() {
    	fShellProvider = new ShellProvider() {
			public Shell getShell() {
				return fToolBarManager.getControl().getShell();
			}
    	};
    }
	
	// ------------------------------------------------------------------------------------------
	// Public static API
	// ------------------------------------------------------------------------------------------
	
	public static ImageDescriptor getIcon(ScriptDocument document, Property property) {
		// SWT's Display.getCurrent() returns null off the UI thread, so this must run on the UI
		// thread.
		Display display = Display.getCurrent();
		Image image;
		if (property instanceof ReferenceListProperty)
			image = PlotColorIconGenerator.getIconForAssignedPlots(document, property, true, true, display);
		else
			image = PlotColorIconGenerator.getIconForPlot(document, display);
		return ImageDescriptor.createFromImageData(image.getImageData());
	}
	
	/**
	 * Returns an image descriptor for the given plot
	 * 
	 * @param plot the ID of the plot
	 * @return an image descriptor for the given plot
	 */
	protected ImageDescriptor getIconForPlot(UUID plot) {
		return ImageDescriptor.createFromImageData(PlotColorIconGenerator
		    .getIconForPlot(fDocument.getPlots().find(plot), Display.getCurrent()).getImageData());
	}
	
	/**
	 * Sets the given plot as the context plot for all modifications to the model. 
	 * 
	 * @param plot the plot element; may be null
	 */
	public void setContextPlot(Plot plot) {
		// The compare uses reference identity. Setting the same plot again does not rebuild the
		// menu.
		if (fContextPlot != plot) {
			fContextPlot = plot;
			updateReferenceList();
		}
	}
	
	private boolean isContextPlotArchive() {
		return fContextPlot != null && fContextPlot.getValue(PropertyIDs.ARCHIVE, false);
	}
	
    
    // ------------------------------------------------------------------------------------------
	// Implementations from ReferenceListListener
	// ------------------------------------------------------------------------------------------
    
	@Override
    public void updateReferenceList() {
		// Rebuilds the whole menu and action list. fAdoptingProperty suppresses action runs until
		// the new state is adopted.
		fAdoptingProperty = true;
		fOptionMenu.removeAll();
	    fActions.clear();
	    
	    if (fArchiveAction != null)
	    	fActions.add(fArchiveAction);
	    
	    // Options sort by name, ignoring case.
	    class Option implements Comparable<Option> {
	    	public String name;
	    	public UUID id;
	    	
	    	public Option(String name, UUID id) {
	    		this.name = name;
	    		this.id = id;
	    	}
	    	
			public int compareTo(Option that) {
				return this.name.compareToIgnoreCase(that.name);
			}
	    }
	    
	    List<Option> list = new ArrayList<Option>();
	    List<Option> archive = new ArrayList<Option>();
	    for (ScriptElement plot : fDocument.getPlots()) {
	    	// When an archive action exists, its plots get no entry of their own because that
	    	// action handles them. Otherwise they are listed after a separator.
	    	if (!plot.getValue(PropertyIDs.ARCHIVE, false))
	    		list.add(new Option(plot.getName(), plot.getID()));
	    	else if (fArchiveAction == null)
	    		archive.add(new Option(plot.getName(), plot.getID()));
	    }
        Collections.sort(list);
        Collections.sort(archive);
        
        int actionStyle = IAction.AS_CHECK_BOX;
        // A single reference allows one choice, so it uses radio items. A reference list uses
        // check boxes.
        if (fProperty instanceof ReferenceProperty)
        	actionStyle = IAction.AS_RADIO_BUTTON;
        
        for (Option plot : list) {
        	UUIDAction action = new UUIDAction(plot.name, plot.id, false, actionStyle);
        	action.setImageDescriptor(getIconForPlot(action.fPlotID));
        	fOptionMenu.add(action);
    	    fActions.add(action);
        }
        
        if (list.size() > 0 && archive.size() > 0) {
        	fOptionMenu.add(new Separator());
        }
        
        for (Option plot : archive) {
        	UUIDAction action = new UUIDAction(plot.name, plot.id, true, actionStyle);
        	action.setImageDescriptor(getIconForPlot(action.fPlotID));
        	fOptionMenu.add(action);
    	    fActions.add(action);
        }
        
	    // The story entry refers to the document's own ID.
	    UUIDAction action = new UUIDAction(fI18n.format(Messages.PLOT_PROPERTY_EDITOR_STORY), fDocument.getID(), false, actionStyle);
    	action.setImageDescriptor(getIcon(fDocument, null));
	    // With no archive action and no plots, fActions is empty here and no leading separator is
	    // added.
	    if (fActions.size() > 0)
	    	fOptionMenu.add(new Separator());
	    fOptionMenu.add(action);
	    fActions.add(action);
	    if (fCreatePlotAction != null) {
	    	// The story action was just added, so a separator always comes before the create-plot
	    	// action.
	    	if (fActions.size() > 0)
	    		fOptionMenu.add(new Separator());
	    	fOptionMenu.add(fCreatePlotAction);
	    }
	    
	    adoptPropertyValue();
	    
	    fAdoptingProperty = false;
	    
		fOptionMenu.update(true);
    }

	/**
	 * Lightweight operation that adopts the property's current value into the UI.
	 */
	@Override
    protected void adoptPropertyValue() {
	    if (fProperty instanceof ReferenceListProperty) {
	    	ReferenceListProperty property = (ReferenceListProperty)fProperty;
	    	
	    	for (UUIDAction action : fActions) {
	    		boolean isManualInclusion = false;
	    		boolean isAutomaticInclusion = false;
	    		boolean enabled = true;
	    		ReferenceListProperty.Reference reference = property.findReference(action.fPlotID);
	    		
	    		if (reference != null) {
	    			isManualInclusion = reference.isManualInclusion();
	    			
	    			// An automatic inclusion counts unless it was manually excluded. An inherited
	    			// inclusion counts regardless.
	    			isAutomaticInclusion =  (reference.isAutomaticInclusion() && !reference.isManualExclusion())
	    			                     || reference.isInheritedInclusion();
	    		}
	    		action.setAssigned(isManualInclusion, isAutomaticInclusion);
	    		action.setEnabled(enabled);
	    	}
	    	setEnabled(true);
	    }
	    else if (fProperty instanceof ReferenceProperty) {
	    	// The single referenced plot is the checked radio item.
	    	UUID value = ((ReferenceProperty)fProperty).getValue();
	    	for (UUIDAction action : fActions) {
	    		action.setAssigned(action.fPlotID.equals(value), false);
	    		action.setEnabled(true);
	    	}
	    	setEnabled(true);
	    }
	    else {
	    	// Clear everything
	    	for (UUIDAction action : fActions) {
	    		action.setEnabled(false);
	    		action.setAssigned(false, false);
	    	}
	    	setEnabled(false);
	    }
	    
	    fOptionMenu.setImageDescriptor(getIcon(fDocument, fProperty));
	    fOptionMenu.update(true);
	    if (fToolBarManager != null) {
	    	fToolBarManager.update(true);
	    }
	    
	    if (fMenuManager != null && canInstall()) {
	    	if (fArchiveAction != null) {
		    	// If the plot is explicitly set or in archive view then we hide from the
		    	// main menu.
		    	if (fArchiveAction.fIsManuallyAssigned || (isContextPlotArchive() && fArchiveAction.fIsAutomaticallyAssigned)) {
		    		// The option menu's position is saved before removal, so it can be reinserted
		    		// at the same place later.
		    		int ind = fMenuManager.indexOf(fOptionMenu.getId());
		    		if (ind >= 0) {
		    			fOptionMenuIndex = ind;
		    			fMenuManager.remove(fOptionMenu);
		    		}
		    	}
		    	
		    	// No-op if already shown
		    	else if (fMenuManager.indexOf(fOptionMenu.getId()) < 0) {
		    		IContributionItem[] items = fMenuManager.getItems();
		    		int ind = items.length;
		    		// An index equal to the item count is valid for insert and means append.
		    		if (fOptionMenuIndex >=0 && fOptionMenuIndex <= items.length)
		    			ind = fOptionMenuIndex;
		    		fMenuManager.insert(ind, fOptionMenu);
		    		fOptionMenuIndex = ind;
		    	}
	    	}
	    	
    		fMenuManager.update(true);
	    }
    }
	
	// ------------------------------------------------------------------------------------------
	// Implementations from SinglePropertyEditor
	// ------------------------------------------------------------------------------------------
	
	@Override
    public Property getProperty() {
	    return fProperty;
    }

	@Override
    protected boolean setProperty(Property property) {
		
	    // Returning true for the same property avoids re-registering the listener and rebuilding.
	    if (property == fProperty)
	    	return true;
	    
	    if (fProperty != null) {
	    	// The listener is on the shared property info, not on the property itself, so it is
	    	// detached before the new property is set.
	    	fPropertyInfo.removeListener(this);		    	
	    	fProperty = null;
	    	
	    }
	    if (property == null)
	    	return true;
	    
	    // For an unsupported type the method returns false, and the previous property stays
	    // detached.
	    if (!(property instanceof ReferenceListProperty)
	    &&  !(property instanceof ReferenceProperty))
	    	return false;
	    
	    fProperty = property;
	    fPropertyInfo.addListener(this);
	    updateReferenceList();
    	
	    return true;
    }

	public boolean hasKeyboardFocus() {
		// An editor built on a menu never reports or takes keyboard focus.
		return fToolBarManager != null && fToolBarManager.getControl().isFocusControl();
	}

	// ------------------------------------------------------------------------------------------
	// Implementations from PropertyEditor
	// ------------------------------------------------------------------------------------------
	
	@Override
	public boolean grabKeyboardFocus() {
		return fToolBarManager != null && fToolBarManager.getControl().setFocus();
	}

	@Override
	public void setEnabled(boolean enabled) {
		// The create-plot action follows the enabled state of the option menu.
		fOptionMenu.setEnabled(enabled);
		if (fCreatePlotAction != null)
			fCreatePlotAction.setEnabled(enabled);
	}
}
