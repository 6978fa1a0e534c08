package com.obrivik.ui.swt;
import com.obrivik.edit.GlobalSelectionProvider;
import com.obrivik.edit.PlotSelectionProvider;
import com.obrivik.model.ScriptDocument;
import com.obrivik.ui.swt.mainpanels.MainPanel;
import com.obrivik.ui.swt.mainpanels.MainPanelFactory;
import com.obrivik.ui.swt.mainpanels.PanelView;
import com.obrivik.ui.swt.mainpanels.PanelViewContainer;
import com.obrivik.ui.swt.mainpanels.util.ElementManagementActions;
import com.obrivik.ui.swt.mainpanels.viewbuttons.ViewButton;
import com.obrivik.ui.swt.mainpanels.viewbuttons.ViewButtonRow;
import com.obrivik.ui.swt.mainpanels.viewbuttons.ViewButtonRowContainer;
import com.obrivik.ui.swt.settings.DocumentSettings;
import com.obrivik.ui.swt.util.BetterRowData;
import com.obrivik.ui.swt.util.BetterRowLayout;
import com.obrivik.ui.swt.util.ToolTipUtils;
import com.obrivik.ui.swt.util.WidgetFactory;
import com.obrivik.validation.FeatureSet;
import java.util.List;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Shell;

public class MainWindow extends DocumentWindow {

	private Composite fContents;
	private StackLayout fStackLayout;
	private Composite fRegularContents;
	private Composite fFullscreenContents;
	private Composite fTopArea;
	private MainToolBarView fMainToolBarView;
	private ViewButtonRowContainer fViewButtonContainer;
	private ViewButtonRow fViewButtons;
	private List<WorkContext> fWorkContexts;
	private WorkContext fWorkContext;

	private PanelViewContainer fPanelContainer;
	private final List<PanelView> fPanelViews;

	private MainPanel fActiveMainPanel;

	private final ScriptDocument fDocument;
	private PlotSelectionProvider fGlobalPlotProvider;
	private final GlobalSelectionProvider fSelectionProvider;
	private final ElementManagementActions fElementActions;
	private DocumentSettings fSettings;

	private FeatureSet.Listener fFeatureSetListener;

	private final Action fToggleViewButtonsAction;
	private final Action fVersionFreeAction;
	private final Action fVersionPlusAction;
	private final Action fVersionProAction;

	/**
	 * This fills the shell's client area rather than the bounds of the composite passed in.
	 */
	private class ContentsLayout extends Layout {

		@Override
		protected void layout(Composite composite, boolean flushCache) {
			Rectangle bounds = getShell().getClientArea();
			fContents.setSize(bounds.width, bounds.height);
		}

		@Override
		protected Point computeSize(Composite composite, int wHint, int hHint, boolean flushCache) {
			return fContents.computeSize(wHint, hHint, flushCache);
		}
	}

	@Override
	protected Control createContents(Composite parent) {
		// disable layout while creating
		fContents = new Composite(parent, SWT.NONE);
		// SWT counts deferral requests, so this call needs exactly one matching
		// setLayoutDeferred(false). Otherwise fContents never lays out again.
		fContents.setLayoutDeferred(true);

		WidgetFactory.setGridLayout(fContents).verticalSpacing = 0;

		// create shell parts
		createTopArea();

		// create top area contents
		int topAreaStyle = SWT.NONE;
		if ( fTopArea.getParent() != fContents)
			topAreaStyle |= SWT.NO_BACKGROUND; // top area lives outside the contents composite
		fMainToolBarView = new MainToolBarView(fTopArea, topAreaStyle, this, fDocument, fGlobalPlotProvider,
			fSelectionProvider, fWorkContexts, new SelectionAdapter() {

				@Override
				public void widgetSelected(SelectionEvent event) {
					// show the view button row
					fToggleViewButtonsAction.setChecked(true);
					fToggleViewButtonsAction.run();
				}
			});
		fMainToolBarView.setLayoutData(new BetterRowData(true));

		addFileActions(fMainToolBarView.getFileToolBarManager(), 0, false);

		fElementActions.addAddElementActions(fMainToolBarView.getElementToolBarManager());
		// refresh the element tool bar
		fMainToolBarView.getElementToolBarManager().update(true);

		// initialize version drop down menu depending on demo mode / version:
		updateVersionMenu(ObriVik.getFeatureSet().modeAllowsSwitchingVersions(),
			ObriVik.getFeatureSet().getVersion());

		// create contents
		Composite stackComposite = new Composite(fContents, SWT.NONE);
		stackComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		fRegularContents = new Composite(stackComposite, SWT.NONE);
		fFullscreenContents = new Composite(stackComposite, SWT.NONE);
		WidgetFactory.setGridLayout(fRegularContents).verticalSpacing = 0;
		WidgetFactory.setGridLayout(fFullscreenContents).verticalSpacing = 0;
		fStackLayout = new StackLayout();
		fStackLayout.topControl = fRegularContents;
		stackComposite.setLayout(fStackLayout);

		// The round look adds a 3-pixel margin. Heights are 20 or 22 on macOS depending on that
		// look, and 18 elsewhere.
		int margin = ViewButton.sRoundLook ? 3 : 0;

		if (ObriVik.runsOnMacOSX()) {
			int buttonHeight = ViewButton.sRoundLook ? 20 : 22;
			createViewButtonRow(fRegularContents, margin, buttonHeight);
		} else
			createViewButtonRow(fRegularContents, margin, 18);
		createPanelViewContainer(fRegularContents);

		// The top area joins the tab order only when it is a child of fContents.
		if (fTopArea.getParent() == fContents)
			fContents.setTabList(new Control[] { fTopArea, stackComposite });
		else
			fContents.setTabList(new Control[] { stackComposite });

		// restore settings
		restoreSettings();

		// size top area so its minimum size is the correct one
		adoptMinimumTopAreaSize();

		// initialize from the current feature set
		FeatureSet featureSet = ObriVik.getFeatureSet();
		// The listener is fired by hand so that the initial state goes through the same path as
		// later changes. modeChanged receives the current mode as both old and new value.
		fFeatureSetListener.versionChanged(featureSet, featureSet.getVersion());
		fFeatureSetListener.featuresChanged(featureSet, featureSet.getEnabledFeatures(), featureSet.getVisibleFeatures());
		fFeatureSetListener.modeChanged(featureSet, featureSet.getMode(), featureSet.getMode());

		// size the contents to the shell's client area
		parent.setLayout(new ContentsLayout());

		// re-enable layout
		fContents.setLayoutDeferred(false);

		return fContents;
	}

	private void updateVersionMenu(boolean demoMode, FeatureSet.Version version) {
		// This can be called before the tool bar exists or after it is disposed. The check happens
		// before any action is touched, so nothing changes in those states.
		if (fMainToolBarView == null || fMainToolBarView.isDisposed())
			return;

		// update action selection
		switch (version) {
		case FREE:
			fVersionFreeAction.setChecked(true);
			fVersionPlusAction.setChecked(false);
			fVersionProAction.setChecked(false);
			break;
		case PLUS:
			fVersionFreeAction.setChecked(false);
			fVersionPlusAction.setChecked(true);
			fVersionProAction.setChecked(false);
			break;
		case PRO:
			fVersionFreeAction.setChecked(false);
			fVersionPlusAction.setChecked(false);
			fVersionProAction.setChecked(true);
			break;
		}

		// Set menu content and tool tip
		VersionImageView versionImageView = fMainToolBarView.getVersionImageView();
		MenuManager menuManager = versionImageView.getMenuManager();
		// The menu is rebuilt on every call, so the old entries must go first or they would be
		// duplicated.
		menuManager.removeAll();
		if (demoMode) {
			ToolTipUtils.setOptionalToolTip(fI18n.format(Messages.MAIN_WINDOW_VERSION_DROP_DOWN_DEMO_TOOL_TIP),
				versionImageView);

			menuManager.add(fVersionProAction);
			menuManager.add(fVersionPlusAction);
			menuManager.add(fVersionFreeAction);
			menuManager.add(new Separator());
		} else {
			ToolTipUtils.setOptionalToolTip(fI18n.format(Messages.MAIN_WINDOW_VERSION_DROP_DOWN_NON_DEMO_TOOL_TIP),
				versionImageView);

			// only if showing debug functions: give option to switch between versions without limitations
			if (ObriVik.sShowDebugActions) {
				// The fall-through is deliberate and cascades the entries. PRO lists Pro, Plus and
				// Free, PLUS lists Plus and Free, and FREE lists only Free, which is added after
				// the switch.
				switch (version) {
				case PRO:
					menuManager.add(fVersionProAction);
				case PLUS:
					menuManager.add(fVersionPlusAction);
				case FREE:
					break;
				}
				menuManager.add(fVersionFreeAction);
				menuManager.add(new Separator());
			}
		}

		final String shopLink = fI18n.format(Messages.UNLOCK_DIALOG_PRODUCT_PAGE_LINK);
		String shopActionTitle;
		String unlockActionTitle;

		if (ObriVik.getLicenseInfo() != null) {
			unlockActionTitle = fI18n.format(Messages.MAIN_WINDOW_VERSION_DROP_DOWN_CHANGE_UNLOCK_CODE);
			if (version.equals(FeatureSet.Version.PLUS))
				shopActionTitle = Messages.MAIN_WINDOW_VERSION_DROP_DOWN_TO_PRODUCT_PAGE_UPGRADE;
			else
				shopActionTitle = fI18n.format(Messages.MAIN_WINDOW_VERSION_DROP_DOWN_TO_PRODUCT_PAGE);
		} else {
			unlockActionTitle = fI18n.format(Messages.MAIN_WINDOW_VERSION_DROP_DOWN_UNLOCK);
			shopActionTitle = fI18n.format(Messages.MAIN_WINDOW_VERSION_DROP_DOWN_TO_PRODUCT_PAGE);
		}
		menuManager.add(new Action(shopActionTitle) {
			@Override
			public void run() {
				ObriVik.openLinkInExternalBrowser(shopLink);
			}
		});
		menuManager.add(new Action(unlockActionTitle) {
			@Override
			public void run() {
				ObriVik.showUnlockDialog(getShell());
			}
		});

		if (ObriVik.sTestExpire) {
			menuManager.add(new Separator());
			if (!demoMode) {
				menuManager.add(new Action("<Testphase wieder starten>") { //$NON-NLS-1$
					@Override
					public void run() {
						ObriVik.showTestModeDialog(getShell(), true);
						FeatureSet featureSet = ObriVik.getFeatureSet();
						featureSet.setMode(FeatureSet.Mode.TEST);
					}
				});
			} else {
				menuManager.add(new Action("<Testphase ablaufen lassen>") { //$NON-NLS-1$
					@Override
					public void run() {
						ObriVik.showTestModeDialog(getShell(), false);
						FeatureSet featureSet = ObriVik.getFeatureSet();
						featureSet.setMode(FeatureSet.Mode.FREE);
						// The version falls back to FREE only when no license is present, so a
						// licensed version survives the end of the test phase.
						if (ObriVik.getLicenseInfo() == null)
							featureSet.setVersion(FeatureSet.Version.FREE);
					}
				});
			}
		}
	}

	private void createViewButtonRow(Composite parent, int margin, int buttonHeight) {
		fViewButtonContainer = new ViewButtonRowContainer(parent, this, margin, buttonHeight,
			new SelectionAdapter() {

				@Override
				public void widgetSelected(SelectionEvent event) {
					fToggleViewButtonsAction.setChecked(false);
					fToggleViewButtonsAction.run();
				}

			});
		fViewButtons = fViewButtonContainer.getViewButtonRow();
		// initialize view buttons
		fWorkContext.addButtons(this, fViewButtons);
		// Layout data is only set for these two layouts. Under any other parent layout the
		// container keeps none.
		if (parent.getLayout() instanceof BetterRowLayout) {
			BetterRowData data = new BetterRowData();
			data.useExtraSpace = true;
			fViewButtonContainer.setLayoutData(data);
		} else if (parent.getLayout() instanceof GridLayout) {
			GridData data = new GridData(SWT.FILL, SWT.FILL, true, false);
			fViewButtonContainer.setLayoutData(data);
			if (ObriVik.runsOnMacOSX())
				fViewButtonContainer.setPaintGradient(true);
		}
	}

	private void createPanelViewContainer(Composite parent) {
		fPanelContainer = new PanelViewContainer(parent, this, fSelectionProvider);
		fPanelContainer.setSashWidth(5);
		Color background = parent.getBackground();
		// Each channel is scaled to 70% with integer truncation, so 200 becomes 140 and 255
		// becomes 178.
		final Color darkBackground = new Color(parent.getDisplay(), background.getRed() * 7 / 10, background.getGreen() * 7 / 10, background
			.getBlue() * 7 / 10);
		fPanelContainer.setBackground(darkBackground);
		// The Color is created here and holds a system resource, so it is released together with
		// the container that uses it.
		fPanelContainer.addDisposeListener(new DisposeListener() {

			@Override
			public void widgetDisposed(DisposeEvent e) {
				darkBackground.dispose();
			}
		});
		GridData data = new GridData(GridData.FILL_BOTH);

		// use the preferred size as minimum size
		Point preferredSize = fPanelContainer.computeSize(-1, -1);
		data.minimumWidth = preferredSize.x;
		data.minimumHeight = preferredSize.y;
		fPanelContainer.setLayoutData(data);
	}

	private void showPlotSelection(boolean show, boolean enable) {
		fMainToolBarView.setControlEnabled(fMainToolBarView.getPlotCombo(), enable);
		// Visibility is only touched when it differs, which avoids an unneeded relayout.
		// Enablement is always applied.
		if (fMainToolBarView.getPlotCombo().getVisible() != show) {
			int visibleFeatures = ObriVik.getFeatureSet().getVisibleFeatures();
			fMainToolBarView.setControlVisible(fMainToolBarView.getPlotCombo(), show, (visibleFeatures & 0x400) != 0, false);
		}
	}

	private void showWorkContextSelection(boolean show, boolean enable) {
		if (fMainToolBarView.getWorkContextCombo() == null)
			// the combo may not be created yet
			return;

		fMainToolBarView.setControlEnabled(fMainToolBarView.getWorkContextCombo(), enable);
		if (fMainToolBarView.getWorkContextCombo().getVisible() != show) {
			fMainToolBarView.setControlVisible(fMainToolBarView.getWorkContextCombo(), show, false, false);
			updateContentsLayout();
		}
	}

	/**
	 * @param show makes views visible
	 * @param saveSetting Whether the new visible state should be saved as a boolean setting.
	 */
	private void showActiveElementView(boolean show, boolean saveSetting) {
		Control activeElementGroup = fMainToolBarView.getActiveElementGroup();
		boolean changed = false;
		// The tool bar update and relayout run once, and only if the visibility or the set of add
		// actions actually changed.
		if (activeElementGroup.getVisible() != show) {
			fMainToolBarView.setControlVisible(activeElementGroup, show, show, false);
			changed = true;
		}
		ToolBarManager elementToolBarManager = fMainToolBarView.getElementToolBarManager();
		if (show) {
			if (fElementActions.addAddElementActions(elementToolBarManager))
				changed = true;
		} else {
			if (fElementActions.removeAddElementActions(elementToolBarManager))
				changed = true;
		}
		if (changed) {
			elementToolBarManager.update(true);
			updateContentsLayout();
		}
		if ( saveSetting)
			fSettings.putBoolean("show active element row", show);
	}

	/**
	 * @param show makes views visible
	 * @param saveSetting saves the visible state of the view button row in the settings
	 */
	private void showViewButtonRow(boolean show, boolean saveSetting) {
		// When the state already matches, neither the setting nor the toggle action is updated.
		if (fViewButtonContainer.getVisible() == show)
			return;

		// The expand button is visible exactly when the row is hidden.
		fMainToolBarView.setControlVisible(fMainToolBarView.getExpandButton() , !show, !show, false);
		((GridData) fViewButtonContainer.getLayoutData()).exclude = !show;
		fViewButtonContainer.setVisible(show);
		updateContentsLayout();
		if (saveSetting) {
			fToggleViewButtonsAction.setChecked(show);
			fSettings.putBoolean("show view buttons", show);
		}
	}

	/**
	 * @return whether the plot selection is visible and needed by the active panel
	 */
	private boolean getShowPlotSelection() {
		return ((ObriVik.getFeatureSet().getVisibleFeatures() & 0x400) != 0) && needsPlotSelection();
	}

	/**
	 * @return whether plot selection is enabled
	 */
	private boolean getEnablePlotSelection() {
		return (ObriVik.getFeatureSet().getEnabledFeatures() & 0x400) != 0;
	}

	/**
	 * @return whether the work context selection is visible
	 */
	private boolean getShowWorkContextSelection() {
		return (ObriVik.getFeatureSet().getVisibleFeatures() & 0x200) != 0;
	}

	/**
	 * @return whether work contexts can be switched
	 */
	private boolean getEnableWorkContextSelection() {
		return (ObriVik.getFeatureSet().getEnabledFeatures() & 0x200) != 0;
	}

	private boolean needsElementButtons() {
		if (fActiveMainPanel == null || fActiveMainPanel.isDisposed())
			return false;
		return fActiveMainPanel.needsElementButtons();
	}

	private boolean needsPlotSelection() {
		if (fActiveMainPanel == null || fActiveMainPanel.isDisposed())
			return false;
		return fActiveMainPanel.needsGlobalPlotSelection();
	}

	private boolean getShowActiveElement() {
		return needsElementButtons();
	}

	public boolean getShowViewButtonRow() {
		return fToggleViewButtonsAction.isChecked();
	}

	private void adoptMinimumTopAreaSize() {
		// use the preferred width of the top area as its minimum width
		Point topMinimumSize = fTopArea.computeSize(SWT.DEFAULT, SWT.DEFAULT, false);
		GridData topLayoutData = (GridData) fTopArea.getLayoutData();
		// If no layout data is set yet, a default that fills horizontally is used.
		if (topLayoutData == null)
			topLayoutData = new GridData(SWT.FILL, SWT.FILL, true, false);
		topLayoutData.minimumWidth = topMinimumSize.x;
		fTopArea.setLayoutData(topLayoutData);
	}

	private void updateContentsLayout() {
		// This lays out all descendants without flushing their cached sizes.
		fContents.layout(false, true);
		adoptMinimumTopAreaSize();
		// A top area outside fContents is not reached by the layout above.
		if (fTopArea.getParent() != fContents)
			fTopArea.layout(false, true);
		Shell shell = getShell();
		// The minimum width is capped at 800 pixels, so a wide top area cannot force the shell
		// wider than that.
		if (shell != null && fTopArea.getParent() == fContents) {
			Point requestedMinimumSize = shell.computeSize(SWT.DEFAULT, SWT.DEFAULT, false);
			requestedMinimumSize.x = Math.min(requestedMinimumSize.x, 800);
			shell.setMinimumSize(requestedMinimumSize);
		}
	}

	public void viewButtonDropped(final MainPanelFactory.PanelID panelID, final int buttonIndex, Point point) {
		// find the view which is dropped at, and the correct index of the view
		if (panelID == MainPanelFactory.PanelID.NONE)
			return;
		// Only the first view showing this panel ID counts.
		boolean isAllreadyVisible = false;
		for (PanelView panelView : fPanelViews) {
			MainPanel panel = panelView.getMainPanel();
			if (panel != null && panel.getPanelID() == panelID) {
				isAllreadyVisible = fPanelContainer.isVisible(panelView);
				break;
			}
		}
		// The drop point arrives in display coordinates, and the view bounds are relative to
		// fPanelContainer.
		Point pointInContainer = fPanelContainer.toControl(point.x, point.y);
		for (int j = 0; j < fPanelViews.size(); j++) {
			final PanelView panelView = fPanelViews.get(j);
			if (!panelView.isVisible() || !panelView.getBounds().contains(pointInContainer))
				continue;
			int newIndex = panelView.getPanelIndex();
			final int oldIndex = buttonIndex;
			// It's like in kindergarten: Those coming from the left have less siblings
			if (oldIndex > newIndex)
				newIndex++;
			if (newIndex > oldIndex)
				newIndex--;
			if (isAllreadyVisible)
				addPanelButton(newIndex, panelID, true);
			else {
				boolean panelsNeedMoving = false;
				if (oldIndex < newIndex) {
					for (int k = j - 1; k >= 0; k--) {
						if (fPanelViews.get(k).getPanelIndex() > oldIndex) {
							panelsNeedMoving = true;
							break;
						}
					}
				} else {
					for (int k = j + 1; k < fPanelViews.size(); k++) {
						if (fPanelViews.get(k).getPanelIndex() < oldIndex) {
							panelsNeedMoving = true;
							break;
						}
					}
				}
				// A shift is needed only if a view between the target and the drag origin holds an
				// index beyond oldIndex in the direction of the move. Otherwise the order already
				// matches and the button stays where it is.
				if (panelsNeedMoving) {
					fWorkContext.movePanel(oldIndex, newIndex);
					// Every view indexed from lowerIndex to upperIndex inclusive moves one step
					// toward the slot left by the drag. For example, old 1 and new 3 turns indexes
					// 1..3 into 0..2, and old 3 and new 1 turns 1..3 into 2..4.
					int lowerIndex = Math.min(oldIndex, newIndex);
					int upperIndex = Math.max(oldIndex, newIndex);
					int delta = 0;
					if (oldIndex > newIndex)
						delta = 1;
					else if (oldIndex < newIndex)
						delta = -1;
					// This must run after fWorkContext.movePanel so that the views and the work
					// context agree on the order before the buttons are rebuilt.
					for (final PanelView view : fPanelViews) {
						int viewIndex = view.getPanelIndex();
						if (viewIndex >= lowerIndex && viewIndex <= upperIndex)
							view.setPanelIndex(viewIndex + delta);
					}
					updateWorkContextViewButtons();
				} else
					newIndex = oldIndex; // Hack to not move the button view
			}
			fPanelContainer.scheduleAnimatedLayout();

			// The view under the drop point is closed and the dropped panel opens in its place at
			// newIndex.
			panelView.close();
			openMainPanel(panelID, newIndex, null, false, true, true);
			break;
		}
	}

}
