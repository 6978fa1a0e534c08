/*
 * Drives a menu combo that picks the current plot, or the story, and keeps it in step with plot
 * selection providers and the document's plot list. The constructor registers with the global
 * provider and the plot option info, builds the standard actions, then builds the menu; disposing
 * the combo removes those registrations. Each rebuild clears the combo, decides which provider
 * applies (the active panel's local one when its settings ask for it, else the global one), moves
 * the panel listener, adds one radio action per entry plus the edit, duplicate, add and delete
 * actions, then syncs check marks, label, icon, font and enablement. Any plot selection event
 * causes a full rebuild. The static editPlot and validPlotName apply the plot property dialog's
 * result inside one compound edit.
 */
package com.obrivik.ui.swt.mainpanels.util;

import com.obrivik.edit.PlotSelectionListener;
import com.obrivik.edit.PlotSelectionProvider;
import com.obrivik.i18n.I18n;
import com.obrivik.model.Plot;
import com.obrivik.model.PropertyIDs;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.property.ColorProperty;
import com.obrivik.model.property.OptionProperty;
import com.obrivik.model.property.Property;
import com.obrivik.model.property.ReferenceListListener;
import com.obrivik.model.property.ReferenceListProperty;
import com.obrivik.model.property.ReferenceOptionPropertyInfo;
import com.obrivik.model.property.ReferenceProperty;
import com.obrivik.model.property.StringProperty;
import com.obrivik.textengine.Color;
import com.obrivik.ui.swt.Messages;
import com.obrivik.ui.swt.dialogs.PlotPropertyDialog;
import com.obrivik.ui.swt.mainpanels.MainPanel;
import com.obrivik.ui.swt.util.IconAction;
import com.obrivik.ui.swt.util.MenuCombo;
import com.obrivik.ui.swt.util.NameDialog;
import com.obrivik.ui.swt.util.ToolTipUtils;
import com.obrivik.ui.swt.util.WidgetFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.ColorDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * This class provides the logic for the current plot chooser combo box.
 * <p>
 * An editor panel may have a local plot selection provider. It is used if the
 * panel's plot selection settings ask for a local plot selection; otherwise
 * the global plot selection provider passed to the constructor is used.
 */
public class CurrentPlotEditor implements ReferenceListListener, PlotSelectionListener
{

	/**
	 * Taken from the document; formats every label, title and prompt shown by this editor.
	 */
	private final I18n fI18n;

	private final ScriptDocument fDocument;

	/**
	 * We need a plot selection provider to stay in sync with, and to use as
	 * default.
	 */
	private final PlotSelectionProvider fPlotProvider;

	/**
	 * The local plot selection provider of the active main panel that we
	 * listen to. If null, {@link #fPlotProvider} is used.
	 */
	private PlotSelectionProvider fPanelPlotProvider;

	private final MenuCombo fMenuCombo;

	private final MenuManager fOptionMenu;

	private ReferenceOptionPropertyInfo fPropertyInfo;

	private List<SetCurrentPlotAction> fActions;

	private final Action fAddAction;

	private final Action fDuplicateAction;

	private final Action fEditAction;

	private final Action fChangeColorAction;

	private final Action fDeleteAction;

	/**
	 * The most recently reported main panel by
	 * {@link #setActiveMainPanel(MainPanel)}
	 */
	private MainPanel fActiveMainPanel;

	/**
	 * @param plotProvider Must not be null.
	 */
	public CurrentPlotEditor(MenuCombo menuCombo, ScriptDocument doc, PlotSelectionProvider plotProvider, String toolTip)
	{
		fI18n = doc.getI18n();
		fDocument = doc;
		fPlotProvider = plotProvider;
		// Listening starts before fMenuCombo is assigned; plotSelected tests the combo for null,
		// so an event arriving this early does nothing.
		fPlotProvider.addPlotListener(this);
		fPropertyInfo = fDocument.getPlotOptionPropertyInfo();
		fPropertyInfo.addListener(this);

		fMenuCombo = menuCombo;
		// Shows the global current plot's icon at once; a null plot gets the story icon through
		// getIcon. The rebuild at the end of the constructor sets the final image.
		fMenuCombo.setImage(getIcon(fPlotProvider.getCurrentPlot()).createImage());
		ToolTipUtils.setOptionalToolTip(toolTip, fMenuCombo);

		// The combo's own menu manager, so whatever addOptions adds to it appears in the combo's
		// drop-down.
		fOptionMenu = fMenuCombo.getMenuManager();

		fActions = new ArrayList<SetCurrentPlotAction>();

		fMenuCombo.addDisposeListener(new DisposeListener()
		{
			public void widgetDisposed(DisposeEvent e)
			{
				// The editor unregisters from the plot info, the global provider and a panel
				// provider it listens to when the combo is disposed.
				fPropertyInfo.removeListener(CurrentPlotEditor.this);
				fPlotProvider.removePlotListener(CurrentPlotEditor.this);
				if (fPanelPlotProvider != null)
					fPanelPlotProvider.removePlotListener(CurrentPlotEditor.this);
			}
		});

		fMenuCombo.setControlCheckedActions(false);

		// When the added plot should be selected, it goes to the provider now in effect, which may
		// be a panel's local provider; otherwise no provider is passed to editAndAddPlot.
		fAddAction = new AddPlotAction(fDocument, fPlotProvider)
		{
			@Override
			public void run() {
				if (shouldSelectAddedPlot())
					editAndAddPlot(this, fDocument, fMenuCombo.getShell(), getCurrentPlotSelectionProvider());
				else
					editAndAddPlot(this, fDocument, fMenuCombo.getShell(), null);
			}
			
			@Override
			protected boolean shouldSelectAddedPlot() {
				// Without a story entry in the menu, the new plot is always selected; otherwise
				// the base class decides.
				if (!getPlotSelectionSettings().showStory) {
					return true;
				}
				return super.shouldSelectAddedPlot();
			}
		};
		fDuplicateAction = new DuplicatePlotAction(fDocument, fPlotProvider, fMenuCombo.getShell());
		fEditAction = new EditPlotAction();
		fChangeColorAction = new ChangePlotColorAction();
		fDeleteAction = new DeletePlotAction(fDocument, fPlotProvider, fMenuCombo.getShell());

		// Builds the first menu while no panel is active, so the global provider and default
		// settings apply.
		updateReferenceList();
	}

	/**
	 * @param panel The active main panel; may be null.
	 */
	public final void setActiveMainPanel(MainPanel panel)
	{
		// Reporting the same panel again skips the rebuild; a different panel, or null, may bring
		// another provider and other settings, so the menu is rebuilt.
		if (fActiveMainPanel == panel)
			return;

		fActiveMainPanel = panel;
		rebuildMenu();
	}

	/**
	 * Returns the local plot selection provider of the active main panel if it
	 * uses one, otherwise the global plot selection provider.
	 */
	private PlotSelectionProvider getCurrentPlotSelectionProvider()
	{
		// A disposed panel is treated as if no panel were active.
		if (fActiveMainPanel == null || fActiveMainPanel.isDisposed())
			return fPlotProvider;

		PlotSelectionProvider localPlotProvider = fActiveMainPanel.getPlotSelectionProvider();
		PlotSelectionSettings settings = fActiveMainPanel.getPlotSelectionSettings();
		// Both a local provider and the setting are required; a panel whose hasLocalPlotSelection
		// is false still follows the global provider.
		if (localPlotProvider != null && settings.hasLocalPlotSelection) {
			return localPlotProvider;
		}

		return fPlotProvider;
	}

	protected PlotSelectionSettings getPlotSelectionSettings()
	{
		// Without a live panel, the defaults apply: story, archives, add and delete are shown and
		// there is no local selection.
		if (fActiveMainPanel == null || fActiveMainPanel.isDisposed())
			return new PlotSelectionSettings();

		return fActiveMainPanel.getPlotSelectionSettings();
	}

	public final Action getAddPlotAction()
	{
		return fAddAction;
	}

	public final Action getDeletePlotAction()
	{
		return fDeleteAction;
	}

	/**
	 * @param element The element to get the icon for. Null defaults to
	 *            {@link #fDocument} (i.e. the story icon).
	 */
	protected ImageDescriptor getIcon(ScriptElement element)
	{
		// The story has no plot entry, so the document itself provides its icon.
		if (element == null)
			element = fDocument;

		return ImageDescriptor.createFromImageData(PlotColorIconGenerator.getIconForPlot(element, fMenuCombo
				.getDisplay()).getImageData());
	}

	/**
	 * If the ID is not found and find yields null, getIcon falls back to the story icon.
	 */
	protected ImageDescriptor getIconForPlot(UUID option)
	{
		return getIcon(fDocument.getPlots().find(option));
	}

	/**
	 * Rebuilds the whole menu; nothing is updated in place.
	 */
	public void updateReferenceList()
	{
		rebuildMenu();
	}

	/**
	 * Order matters: removeAll and clear drop the old actions first, so a stale action's run sees
	 * it is gone from fActions; addOptions must come before adoptCurrentPlot, which checks the
	 * freshly built actions; the menu update comes last.
	 */
	private void rebuildMenu()
	{
		fMenuCombo.removeAll();
		fActions.clear();
		addOptions(fOptionMenu);
		adoptCurrentPlot();
		fOptionMenu.update(true);
	}

	protected void addOptions(MenuManager menu)
	{
		PlotSelectionProvider plotProvider = getCurrentPlotSelectionProvider();

		// The global provider stays registered for the editor's whole life, so only a differing
		// panel provider is swapped. Example: moving from a panel with local provider P to one
		// without: P is unregistered and fPanelPlotProvider becomes null.
		if (plotProvider != fPanelPlotProvider)
		{
			if (fPanelPlotProvider != null)
				fPanelPlotProvider.removePlotListener(this);

			if (plotProvider == fPlotProvider)
			{
				fPanelPlotProvider = null;
			}
			else
			{
				fPanelPlotProvider = plotProvider;
				fPanelPlotProvider.addPlotListener(this);
			}
		}

		// Collects each entry label in menu order and then hands the list to the combo as its
		// possible option labels.
		List<String> optionNames = new ArrayList<String>();
		PlotSelectionSettings settings = getPlotSelectionSettings();

		// add story action
		if (settings.showStory)
		{
			// A null ID marks the story action.
			addSetPlotAction(fI18n.format(Messages.CURRENT_PLOT_EDITOR_STORY), null, getIcon(null), plotProvider,
					optionNames);
			menu.add(new Separator());
		}

		// Pairs a label with a plot ID; the entry order comes from getSortedStorylines.
		class Option implements Comparable<Option>
		{
			public String name;
			public UUID id;

			public Option(String name, UUID id)
			{
				this.name = name;
				this.id = id;
			}

			public int compareTo(Option otherOption)
			{
				return name.compareToIgnoreCase(otherOption.name);
			}
		}

		// add plot list
		List<Option> plotNames = new ArrayList<Option>();
		List<Option> archivedPlotNames = new ArrayList<Option>();
		// Archived plots are gathered apart so they follow the active ones, and are left out
		// completely when showArchives is false.
		for (ScriptElement obj : fDocument.getSortedStorylines())
		{
			// 157: archived flag
			if (!obj.getValue(PropertyIDs.ARCHIVE, false))
			{
				plotNames.add(new Option(obj.getName(), obj.getID()));
			}
			else if (settings.showArchives)
			{
				archivedPlotNames.add(new Option(obj.getName(), obj.getID()));
			}
		}

		for (Option option : plotNames)
		{
			addSetPlotAction(option.name, option.id, getIconForPlot(option.id), plotProvider, optionNames);
		}

		// A separator goes in only when both groups have entries, so no empty group is framed.
		if (plotNames.size() > 0 && archivedPlotNames.size() > 0)
			menu.add(new Separator());

		for (Option option : archivedPlotNames)
		{
			addSetPlotAction(option.name, option.id, getIconForPlot(option.id), plotProvider, optionNames);
		}

		fMenuCombo.setPossibleOptionLabels(optionNames);

		// Add and delete depend on the settings; edit and duplicate are always added.
		if (settings.showAddAction)
		{
			// add the remaining actions
			menu.add(new Separator());
			menu.add(fAddAction);
		}

		menu.add(new Separator());
		menu.add(fEditAction);
		menu.add(fDuplicateAction);

		if (settings.showDeleteAction)
			menu.add(fDeleteAction);

		// A live panel may append its own actions after the standard ones.
		if (fActiveMainPanel != null && !fActiveMainPanel.isDisposed())
		{
			fActiveMainPanel.addExtraPlotSelectionActions(fMenuCombo);
		}
	}

	/**
	 * Each action is bound to the provider in effect at build time; the rebuild on every selection
	 * or panel change keeps that binding current.
	 */
	private void addSetPlotAction(String name, UUID id, ImageDescriptor icon, PlotSelectionProvider plotProvider,
			List<String> caption)
	{
		caption.add(name);
		SetCurrentPlotAction action = new SetCurrentPlotAction(name, plotProvider, id, IAction.AS_RADIO_BUTTON);
		action.setImageDescriptor(icon);
		fMenuCombo.add(action);
		fActions.add(action);
	}

	/**
	 * Fires for the global provider and for any registered panel provider; the disposal test keeps
	 * a rebuild from touching a dead widget.
	 */
	@Override
	public void plotSelected(PlotSelectionProvider provider, Plot plot, int flags)
	{
		if (fMenuCombo != null && !fMenuCombo.isDisposed())
		{
			rebuildMenu();
		}
	}

	/**
	 * One radio entry of the menu; running it makes its plot, or the story, current on its bound
	 * provider.
	 */
	class SetCurrentPlotAction extends Action
	{
		/**
		 * Not null.
		 */
		private final PlotSelectionProvider fPlotProvider;

		/**
		 * Plot ID of this entry, or null for the story.
		 */
		private final UUID fOption;

		/**
		 * @param option The option for this action. Null means that this action
		 *            represents the story
		 */
		public SetCurrentPlotAction(String name, PlotSelectionProvider plotProvider, UUID option, int style)
		{
			super(name, style);
			fPlotProvider = plotProvider;
			fOption = option;
		}

		@Override
		public void run()
		{
			// An action from an earlier build may still run; once it has left fActions it is
			// ignored.
			if (!fActions.contains(this))
				return;

			Plot plot;

			// A checked action, or any action on the global provider, selects its own plot.
			// Unchecking on a local provider instead copies the global current plot into the local
			// one.
			if (isChecked() || !isLocalPlotProvider())
			{
				if (fOption == null)
					plot = fDocument;
				else
				{
					plot = (Plot) fDocument.getPlots().find(fOption);
				}
			}
			else
			{
				// Unchecking on a local plot provider falls back to the
				// global current plot.
				plot = CurrentPlotEditor.this.fPlotProvider.getCurrentPlot();
			}

			// Flags are always passed as 0.
			fPlotProvider.setCurrentPlot(plot, 0);
		}

		final void updateChecked()
		{
			Plot plot = getPlot(fPlotProvider);
			// The story entry is checked when the plot is the document or null; null also results
			// when getPlot hides the plot. Example: archived current plot with showArchives false
			// yields null, so the story entry is checked and no plot entry is.
			setChecked((plot == fDocument || plot == null) && fOption == null || plot != null && plot.getID().equals(fOption));
		}

		@Override
		public String toString()
		{
			StringBuilder buf = new StringBuilder();
			buf.append("SetCurrentPlotAction("); //$NON-NLS-1$
			if (fOption == null)
			{
				buf.append("Story"); //$NON-NLS-1$
			}
			else
			{
				ScriptElement object = fDocument.getPlots().find(fOption);
				if (object == null)
					buf.append("<null>"); //$NON-NLS-1$
				else
					buf.append(object.getName());
			}
			buf.append(')');
			return buf.toString();
		}

		/**
		 * True when this action is bound to a panel's provider rather than the editor's global
		 * one.
		 */
		private boolean isLocalPlotProvider()
		{
			return fPlotProvider != CurrentPlotEditor.this.fPlotProvider;
		}
	}

	/**
	 * Edits the plot current on the provider in effect; a hidden plot becomes null in getPlot, so
	 * editPlot returns false without opening a dialog.
	 */
	class EditPlotAction extends IconAction
	{
		public EditPlotAction()
		{
			// Starts with empty text; adoptCurrentPlot supplies the label and enablement.
			super("", "plot edit"); //$NON-NLS-1$//$NON-NLS-2$
		}

		@Override
		public void run()
		{
			editPlot(this, getPlot(getCurrentPlotSelectionProvider()), fDocument, fMenuCombo.getShell(), false, false, null);
		}
	}

	class ChangePlotColorAction extends Action
	{
		public ChangePlotColorAction()
		{
			super(fI18n.format(Messages.CURRENT_PLOT_EDITOR_EDIT_PLOT_COLOR), IAction.AS_PUSH_BUTTON);
		}

		@Override
		public void run()
		{
			// Reads the plot from the global provider, not from a panel's local one.
			Plot plot = fPlotProvider.getCurrentPlot();

			// The story and an empty selection have no colour to change.
			if (plot == null || plot == fDocument)
				return;

			// 96: display color
			Property property = plot.findProperty(PropertyIDs.PLOT_COLOR);
			if (!(property instanceof ColorProperty))
			{
				return;
			}

			ColorProperty colorProperty = (ColorProperty) property;

			ColorDialog dialog = new ColorDialog(fMenuCombo.getShell(), SWT.NONE);
			Color c = colorProperty.getValue();
			// The dialog opens preset to the plot's present colour.
			dialog.setRGB(new RGB(c.getRed(), c.getGreen(), c.getBlue()));
			dialog.setText(fI18n.format(Messages.CURRENT_PLOT_EDITOR_PICK_COLOR));
			RGB rgb = dialog.open();

			// The dialog returns null on cancel, leaving the colour as it was.
			if (rgb != null)
			{
				colorProperty.setValue(this, new Color(rgb.red, rgb.green, rgb.blue));
			}
		}
	}

	protected void adoptCurrentPlot()
	{
		// Sync the check marks with the current plot.

		for (SetCurrentPlotAction action : fActions)
			action.updateChecked();

		PlotSelectionProvider plotProvider = getCurrentPlotSelectionProvider();
		final Plot plot = getPlot(plotProvider);

		// Nothing visible is selected: the combo shows no image and a prompt text.
		if (plot == null)
		{
			fMenuCombo.setImage(null);
			fMenuCombo.setText(fI18n.format(Messages.CURRENT_PLOT_EDITOR_SET_PLOT_TOOL_TIP));
		}
		else if (plot == fDocument || plot.getValue(PropertyIDs.ARCHIVE, false))
		{
			fMenuCombo.setImage(getIcon(plot).createImage());
			if (plot == fDocument)
				fMenuCombo.setText(fI18n.format(Messages.CURRENT_PLOT_EDITOR_STORY));
			else
				fMenuCombo.setText(plot.getName());
		}
		else
		{
			fMenuCombo.setImage(getIcon(plot).createImage());
			fMenuCombo.setText(plot.getName());
		}

		// Bold text means the combo follows the global provider; a panel's local provider gets the
		// default font.
		if (plotProvider != fPlotProvider)
			fMenuCombo.setFont(null);
		else
			fMenuCombo.setFont(WidgetFactory.getSystemBoldFont());

		// Story, empty and archived selections disable the plot actions and reset their texts to
		// the generic wording.
		if (plot == null || plot == fDocument || plot.getValue(PropertyIDs.ARCHIVE, false))
		{
			fEditAction.setEnabled(false);
			fEditAction.setText(fI18n.format(Messages.CURRENT_PLOT_EDITOR_EDIT_PLOT));
			fDuplicateAction.setEnabled(false);
			fDuplicateAction.setText(fI18n.format(Messages.CURRENT_PLOT_EDITOR_DUPLICATE_PLOT));
			fChangeColorAction.setEnabled(false);
			fDeleteAction.setEnabled(false);
			fDeleteAction.setText(fI18n.format(Messages.CURRENT_PLOT_EDITOR_DELETE_PLOT));
		}
		else
		{
			String editName = fI18n.format(Messages.CURRENT_PLOT_EDITOR_EDIT_PLOT_PATTERN);
			String duplicateName = fI18n.format(Messages.CURRENT_PLOT_EDITOR_DUPLICATE_PLOT_PATTERN);
			String deleteName = fI18n.format(Messages.CURRENT_PLOT_EDITOR_DELETE_PLOT_PATTERN);
			// Each %Name% placeholder in a pattern is replaced by the plot name; a plot named
			// Romance puts Romance where %Name% stood.
			editName = editName.replace("%Name%", plot.getName()); //$NON-NLS-1$
			duplicateName = duplicateName.replace("%Name%", plot.getName()); //$NON-NLS-1$
			deleteName = deleteName.replace("%Name%", plot.getName()); //$NON-NLS-1$

			fEditAction.setEnabled(true);
			fEditAction.setText(editName);

			fDuplicateAction.setEnabled(true);
			fDuplicateAction.setText(duplicateName);

			fChangeColorAction.setEnabled(true);

			// Delete is enabled only while the document holds more than one plot; with a single
			// plot it stays disabled.
			fDeleteAction.setEnabled(fDocument.getPlots().size() > 1);
			fDeleteAction.setText(deleteName);
		}

	}

	/**
	 * Returns the provider's current plot, or null when the settings hide it: archived plots when
	 * archives are not shown, the document when the story is not shown.
	 */
	private Plot getPlot(PlotSelectionProvider panelPlotProvider)
	{
		Plot plot = panelPlotProvider.getCurrentPlot();
		if (plot != null)
		{
			PlotSelectionSettings settings = getPlotSelectionSettings();
			if (!settings.showArchives && plot.getValue(PropertyIDs.ARCHIVE, false))
			{
				plot = null;
			}
			else if (!settings.showStory && plot instanceof ScriptDocument)
			{
				plot = null;
			}
		}
		return plot;
	}

	/**
	 * Opens the plot property dialog and applies the result.
	 * 
	 * @param sender The sender of the resulting property changes.
	 */
	public static final boolean editPlot(Object sender, Plot plot, ScriptDocument doc, Shell shell, boolean newPlot,
			boolean newPlotWizardAvailable, Runnable afterCreation)
	{
		// Returns false with no dialog for no plot, for the story, and for a plot without a colour
		// property.
		if (plot == null || plot instanceof ScriptDocument)
			return false;

		String oldName = plot.getName();

		Plot mainPlot = doc.getMainPlot();

		ColorProperty colorProperty = (ColorProperty) plot.findProperty(PropertyIDs.PLOT_COLOR);
		if (colorProperty == null)
			return false;

		// True when the document has no non-archived plots; together with a new plot or the
		// current main plot this is passed to the dialog in place of a single flag.
		boolean isFirstPlot = doc.countNonArchivePlots() == 0;
		ReferenceProperty mainCharacterProperty = (ReferenceProperty) plot.findProperty(PropertyIDs.MAIN_CHARACTER);
		ReferenceListProperty additionalCharactersProperty = (ReferenceListProperty) plot.findProperty(PropertyIDs.CHARACTER_LIST);
		OptionProperty plotDetectionMode = (OptionProperty) plot.findProperty(PropertyIDs.AUTOMATIC_PLOT_DETECTION_MODE);

		// 186: automatically detect plot
		PlotPropertyDialog dialog = new PlotPropertyDialog(shell, doc, oldName, newPlot || mainPlot == plot || isFirstPlot, !newPlot, newPlotWizardAvailable,
				colorProperty, mainCharacterProperty, additionalCharactersProperty, plotDetectionMode, plot.getValue(PropertyIDs.AUTOMATIC_PLOT_DETECTION, true));
		// A cancelled dialog returns false and leaves the plot unchanged.
		if (dialog.open() != Window.OK)
			return false;

		// A plot not yet in the list has a negative index and takes the next free slot; with three
		// plots that is index 3, giving letter D.
		int plotIndex = plot.getIndex();
		if (plotIndex < 0)
			plotIndex = doc.getPlots().size();
		String newName = validPlotName(dialog.getPlotName(), plotIndex, doc.getI18n());

		try
		{
			// All changes below form one compound edit; the finally block closes it even when a
			// step throws.
			doc.startCompoundEdit();

			// Runs first inside the compound edit, so its changes share that single edit with the
			// property updates.
			if (afterCreation != null) afterCreation.run();
			
			StringProperty nameProperty = (StringProperty) plot.findProperty(PropertyIDs.NAME);
			nameProperty.setValue(sender, newName, true);

			// 11: main plot of the document
			ReferenceProperty mainPlotProperty = (ReferenceProperty) doc.findProperty(PropertyIDs.PLOT);

			// Making this plot main points the document at it. Dropping main status moves it to
			// the first other plot in getPlots order, or to null when there is no other plot.
			if (dialog.isMainPlot() && mainPlot != plot)
			{
				mainPlotProperty.setValue(sender, plot.getID());
			}
			else if (!dialog.isMainPlot() && mainPlot == plot)
			{
				boolean changedMainPlot = false;
				for (ScriptElement obj : doc.getPlots())
				{
					if (obj != plot)
					{
						mainPlotProperty.setValue(sender, obj.getID());
						changedMainPlot = true;
						break;
					}
				}
				if (!changedMainPlot) mainPlotProperty.setValue(sender, null);
			}

			colorProperty.assign(sender, dialog.getPlotColor());
			plot.setValue(sender, PropertyIDs.AUTOMATIC_PLOT_DETECTION, dialog.automaticallyDetectPlot());

			if (mainCharacterProperty != null)
				mainCharacterProperty.assign(sender, dialog.getMainCharacter());
			if (additionalCharactersProperty != null)
				additionalCharactersProperty.assign(sender, dialog.getCharacterList());
			plotDetectionMode.assign(sender, dialog.getPlotDetectionMode());
			
			// Initializes turning points if appropriate.
			AddPlotAction.initTurningPoints(sender, plot, doc.getType(), dialog.isMainPlot());
		}
		finally
		{
			// Closes the compound edit under the edit-plot label, attaching the plot.
			doc.endCompoundEdit(plot, doc.getI18n().format(Messages.CURRENT_PLOT_EDITOR_EDIT_PLOT));
		}

		return true;
	}

	/**
	 * A non-empty name is returned unchanged. A null or empty name maps indexes 0 to 25 to a
	 * letter in the name pattern (index 2 gives C); any other index gets the generic new-plot
	 * text.
	 */
	static final String validPlotName(String proposedName, int plotIndex, I18n i18n)
	{
		if (proposedName == null || proposedName.length() == 0)
		{
			// Derive a default name from the plot index.
			String name = "ABCDEFGHIJKLMNOPQRSTUVWXYZ"; //$NON-NLS-1$
			if (plotIndex >= 0 && plotIndex < name.length())
			{
				proposedName = i18n.format(Messages.CURRENT_PLOT_EDITOR_NAME_PATTERN);
				proposedName = proposedName.replace("%Letter%", name.substring(plotIndex, plotIndex + 1)); //$NON-NLS-1$
			}
			else
			{
				proposedName = i18n.format(Messages.CURRENT_PLOT_EDITOR_NEW_PLOT);
			}
		}

		return proposedName;
	}

	/**
	 * @return The new name, or null if the dialog was not confirmed.
	 */
	protected String requestName(String oldName)
	{
		// Asks for a plot name; returns the entered text on OK and null on cancel.
		NameDialog dialog = new NameDialog(
				fMenuCombo.getShell(),
				fI18n,
				fI18n.format(Messages.CURRENT_PLOT_EDITOR_EDIT_PLOT_NAME),
				fI18n.format(Messages.CURRENT_PLOT_EDITOR_EDIT_PLOT_NAME_TOOL_TIP),
				oldName)
		{
			@Override
			protected Point getInitialLocation(Point initialSize)
			{
				Point comboLocation = fMenuCombo.getLocation();
				// Converts the combo's origin to screen coordinates, then adds its width and
				// height so the dialog opens at the combo's bottom-right corner.
				Point screenComboLocation = fMenuCombo.toDisplay(new Point(0, 0));
				screenComboLocation.x += fMenuCombo.getSize().x;
				screenComboLocation.y += fMenuCombo.getSize().y;
				return screenComboLocation;
			}
		};
		if (dialog.open() != Window.OK)
			return null;

		return dialog.getName();
	}

	/**
	 * Settings that decide the menu's entries and the provider in use; the defaults show
	 * everything.
	 */
	public static class PlotSelectionSettings
	{
		public boolean showStory = true;

		public boolean showArchives = true;

		public boolean showAddAction = true;

		public boolean showDeleteAction = true;

		/**
		 * False by default, so a panel follows the global provider unless its settings ask for a
		 * local selection.
		 */
		public boolean hasLocalPlotSelection = false;
	}

}
