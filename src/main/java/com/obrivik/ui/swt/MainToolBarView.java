/*
 * Builds the main window's single-row tool strip as one SWT composite holding a file toolbar, an
 * optional work-context combo, the plot combo with its editor, a group with the element toolbar
 * and active-element view, the panel toolbar, a button that opens the missing-items menu, a search
 * field, a link area and an expand button. Each direct child takes one column of a GridLayout, so
 * the column count must follow which children take part in layout. setControlVisible hides or
 * shows a child, sets its layout exclude flag, recounts the columns and can relayout the shell.
 * The three toolbar managers and the missing-items menu manager are disposed together with the
 * composite.
 */
package com.obrivik.ui.swt;

import com.obrivik.edit.PlotSelectionProvider;
import com.obrivik.edit.ScriptElementSelectionProvider;
import com.obrivik.i18n.I18n;
import com.obrivik.model.ScriptDocument;
import com.obrivik.ui.swt.icons.IconFactory;
import com.obrivik.ui.swt.mainpanels.PanelButton;
import com.obrivik.ui.swt.mainpanels.util.CurrentPlotEditor;
import com.obrivik.ui.swt.util.BetterMenuManager;
import com.obrivik.ui.swt.util.BetterRowData;
import com.obrivik.ui.swt.util.BetterRowLayout;
import com.obrivik.ui.swt.util.BetterToolBarManager;
import com.obrivik.ui.swt.util.MenuCombo;
import com.obrivik.ui.swt.util.PanelCustomButton;
import com.obrivik.ui.swt.util.ToolTipUtils;
import com.obrivik.ui.swt.util.WidgetFactory;

import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.ToolBar;

public class MainToolBarView extends Composite {

	private final OptionalActionsToolBarManager fFileToolBarManager;

	private final MenuCombo fPlotCombo;
	private final CurrentPlotEditor fCurrentPlotEditor;
	/**
	 * Stays null when fewer than two work contexts are passed, so getWorkContextCombo can return
	 * null.
	 */
	private final MenuCombo fWorkContextCombo;
	private final ToolBarManager fElementToolBarManager;
	private final ActiveElementView fActiveElementView;
	private final BetterToolBarManager fPanelToolBarManager;
	/**
	 * Stays null on Linux; MissingIconsMenuManager.update checks for that before touching it.
	 */
	private final PanelCustomButton fMissingItemsButton;
	private final BetterMenuManager fMissingItemsMenuManager;
	private final SearchFieldView fSearchGroup;
	private final CouponLinkView fCouponLinkView;
	private final VersionImageView fVersionImageView;
	private final PanelCustomButton fExpandButton;

	private final GridLayout fLayout;

	/**
	 * When true, a control hidden through setControlVisible keeps its layout slot whatever
	 * includeInLayout says; nothing shown here sets it, so it starts false.
	 */
	private boolean fIncludeInvisibleChildren;

	/**
	 * Children are created in their left-to-right order because GridLayout places them in creation
	 * order, and the layout is built only after the last child so its column count sees the final
	 * set. A null expandListener hides the coupon link and version image.
	 */
	MainToolBarView(final Composite parent, final int style, final MainWindow window, final ScriptDocument document,
			final PlotSelectionProvider plotSelectionProvider, final ScriptElementSelectionProvider selectionProvider,
			final List<WorkContext> workContexts, final SelectionListener expandListener) {
		super(parent, style);

		final I18n i18n = document.getI18n();

		final ToolBar fileToolBar = new ToolBar(this, SWT.FLAT | SWT.RIGHT | SWT.WRAP);
		fileToolBar.setFont(WidgetFactory.getSystemBoldFont());
		fFileToolBarManager = new OptionalActionsToolBarManager(fileToolBar, window.getDocumentSettings()) {
			@Override
			protected void setToolBarVisible(final ToolBar toolBar, final boolean visible) {
				// Passing visible as includeInLayout means a hidden file toolbar gives up its
				// column instead of leaving an empty gap, and the shell is relaid out at once.
				MainToolBarView.this.setControlVisible(toolBar, visible, visible, true);
			}
		};

		// Used both as the separator width inside the panel toolbar and as the gap between the
		// strip's columns.
		final int separatorWidth = WidgetFactory.getScaledSize(24);

		// Work context combo
		if (workContexts != null && workContexts.size() > 1) {
			fWorkContextCombo = new MenuCombo(this, style, i18n);
			for (final WorkContext context : workContexts) {
				fWorkContextCombo.add(context.getName());
			}
			// Names are added in list order, so a combo index equals the list index; the listener
			// below relies on the same mapping.
			fWorkContextCombo.select(workContexts.indexOf(window.getCurrentWorkContext()));
			fWorkContextCombo.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(final SelectionEvent e) {
					window.setWorkContext(workContexts.get(fWorkContextCombo.getSelectionIndex()));
				}
			});
			ToolTipUtils.setOptionalToolTip(i18n.format(Messages.MAIN_TOOL_BAR_VIEW_WORK_CONTEXT_TOOL_TIP), fWorkContextCombo);
		} else {
			fWorkContextCombo = null;
		}

		// Plot panel
		fPlotCombo = new MenuCombo(this, style, i18n);
		fPlotCombo.setFont(WidgetFactory.getSystemBoldFont());
		fCurrentPlotEditor = new CurrentPlotEditor(fPlotCombo, document, plotSelectionProvider, i18n.format(Messages.MAIN_TOOL_BAR_VIEW_PLOT_TOOL_TIP));
		// Fallback width if creating the GC or measuring throws. Otherwise the width is the
		// combo's minimum size for an icon plus text as wide as sixteen X characters, measured in
		// the bold font set just above.
		int max = WidgetFactory.getScaledSize(120);
		try {
			final GC gc = new GC(fPlotCombo);
			max = fPlotCombo.getMinimumSize(gc, IconFactory.getIconSize(), IconFactory.getIconSize(), gc.stringExtent("XXXXXXXXXXXXXXXX").x).x;
			gc.dispose();
		} catch (final Exception e) {
			Logger.getLogger(getClass()).debug("Failed to create GC for plot combo to figure out max width.", e);
		}
		fPlotCombo.setMaxWidth(max);

		// Element-specfic toolbar group
		final Composite elementComposite = createGroup(this, 2, style);
		final ToolBar elementToolBar = new ToolBar(elementComposite, SWT.FLAT | SWT.RIGHT | SWT.WRAP);
		fElementToolBarManager = new ToolBarManager(elementToolBar);
		// The group uses a GridLayout from createGroup, so the toolbar gets GridData here.
		createOrReturnLayoutData(elementToolBar);

		// Active element view
		fActiveElementView = new ActiveElementView(elementComposite, style, window, document, selectionProvider);
		createOrReturnLayoutData(fActiveElementView);

		// Panel toolbar group
		fMissingItemsMenuManager = new MissingIconsMenuManager();
		final ToolBar panelToolBar = new ToolBar(this, SWT.FLAT | SWT.RIGHT);
		fPanelToolBarManager = new BetterToolBarManager(panelToolBar, fMissingItemsMenuManager);
		fPanelToolBarManager.setSeparatorWidth(separatorWidth);
		panelToolBar.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));

		if (!ObriVik.runsOnLinux()) {
			fMissingItemsButton = new PanelCustomButton(this, SWT.PUSH | style, PanelButton.IconType.DOUBLE_ARROW_RIGHT);
			fMissingItemsButton.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(final SelectionEvent e) {
					WidgetFactory.showMenuBelow(fMissingItemsButton, fMissingItemsMenuManager);
				}
			});
			ToolTipUtils.setOptionalToolTip(i18n.format(Messages.MAIN_TOOL_BAR_VIEW_MISSING_ITEMS_TOOL_TIP), fMissingItemsButton);
			// Starts hidden but still included in layout, so its column is kept; no relayout while
			// the strip is still being built.
			setControlVisible(fMissingItemsButton, false, true, false);
		} else {
			fMissingItemsButton = null;
		}

		// Search group
		fSearchGroup = new SearchFieldView(this, style, i18n, window.getSearchTermsListener());
		final GridData gdd = new GridData(SWT.FILL, GridData.CENTER, false, true);
		fSearchGroup.setLayoutData(gdd);

		// Coupon link
		final Composite link = new Composite(this, style);
		final GridLayout layout = new GridLayout(2, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.horizontalSpacing = 0;
		link.setLayout(layout);
		fCouponLinkView = new CouponLinkView(link, style, i18n);
		// These two views sit inside the link composite, so hiding them changes that composite's
		// layout; the link composite itself still takes a column of the strip.
		if (expandListener == null) {
			setControlVisible(fCouponLinkView, false, false, false);
		}

		// Version image
		fVersionImageView = new VersionImageView(link, style, i18n);
		if (expandListener == null) {
			setControlVisible(fVersionImageView, false, false, false);
		}

		// Expand button
		fExpandButton = new PanelCustomButton(this, SWT.PUSH | style, PanelButton.IconType.ARROW_DOWN);
		ToolTipUtils.setOptionalToolTip(i18n.format(Messages.MAIN_TOOL_BAR_VIEW_SHOW_VIEW_BUTTONS_TOOL_TIP), fExpandButton);
		fExpandButton.setLayoutData(new GridData(GridData.END, GridData.CENTER, false, false));
		if (expandListener != null) {
			fExpandButton.addSelectionListener(expandListener);
		}
		fExpandButton.setSymbolColor(WidgetFactory.getColor(100, 100, 100));
		fExpandButton.setSymbolInset(1);
		// Starts hidden and excluded, so it takes no column until shown through setControlVisible.
		setControlVisible(fExpandButton, false, false, false);

		// Layout
		fLayout = new GridLayout(countVisibleChildren(), false);
		fLayout.marginWidth = 0;
		fLayout.marginHeight = 0;
		fLayout.marginLeft = 5;
		fLayout.horizontalSpacing = separatorWidth;
		setLayout(fLayout);

		// Create layout data
		final Control[] children = getChildren();
		for (final Control element : children) {
			createOrReturnLayoutData(element);
		}

		// Add listener
		addDisposeListener(new DisposeListener() {
			public void widgetDisposed(final DisposeEvent e) {
				MainToolBarView.this.removeDisposeListener(this);
				fFileToolBarManager.dispose();
				fElementToolBarManager.dispose();
				fPanelToolBarManager.dispose();
				fMissingItemsMenuManager.dispose();
			}
		});
	}

	final OptionalActionsToolBarManager getFileToolBarManager() {
		return fFileToolBarManager;
	}

	final MenuCombo getPlotCombo() {
		return fPlotCombo;
	}

	final CurrentPlotEditor getCurrentPlotEditor() {
		return fCurrentPlotEditor;
	}

	final MenuCombo getWorkContextCombo() {
		return fWorkContextCombo;
	}

	final ToolBarManager getElementToolBarManager() {
		return fElementToolBarManager;
	}

	final ToolBarManager getPanelToolBarManager() {
		return fPanelToolBarManager;
	}

	final SearchFieldView getSearchGroup() {
		return fSearchGroup;
	}

	final VersionImageView getVersionImageView() {
		return fVersionImageView;
	}

	final ActiveElementView getActiveElementView() {
		return fActiveElementView;
	}

	/**
	 * The group composite that holds both the element toolbar and the active-element view.
	 */
	final Control getActiveElementGroup() {
		return fActiveElementView.getParent();
	}

	final PanelCustomButton getExpandButton() {
		return fExpandButton;
	}

	/**
	 * The control may be nested at any depth below this composite. Showing a control while
	 * excluding it from layout is rejected.
	 */
	final void setControlVisible(final Control control, final boolean visible, boolean includeInLayout, final boolean relayout) {
		checkParent(control);
		if (visible && !includeInLayout) {
			throw new IllegalArgumentException("Visible children must be included in the layout as well!");
		}
		// If the visibility already matches, includeInLayout is not applied either, so changing
		// only the exclusion of an already hidden control has no effect.
		if (control.getVisible() == visible) {
			return;
		}
		final Object layoutData = createOrReturnLayoutData(control);
		if (fIncludeInvisibleChildren && !visible) {
			includeInLayout = true;
		}
		if (layoutData instanceof GridData) {
			((GridData) layoutData).exclude = !includeInLayout;
		} else if (layoutData instanceof BetterRowData) {
			((BetterRowData) layoutData).exclude = !includeInLayout;
		}
		control.setVisible(visible);
		// The constructor calls this before fLayout is assigned; the column count is then computed
		// once when the layout is built.
		if (fLayout != null) {
			fLayout.numColumns = countVisibleChildren();
		}
		if (relayout) {
			// Shell.layout with a control array lays out the changed control's ancestors up to the
			// shell.
			getShell().layout(new Control[] { control });
		}
	}

	final void setControlEnabled(final Control control, final boolean enabled) {
		checkParent(control);
		control.setEnabled(enabled);
	}

	@Override
	public Point computeSize(final int wHint, final int hHint, final boolean changed) {
		final Point point = super.computeSize(wHint, hHint, changed);
		// Caps only the preferred width at 790; the height stays as computed by the superclass.
		point.x = Math.min(point.x, 790);
		return point;
	}

	/**
	 * Walks up from the control's parent, so passing this composite itself throws.
	 */
	private void checkParent(final Control control) {
		Composite curr = control.getParent();
		boolean belongsToThis = false;
		while (curr != null) {
			if (curr == this) {
				belongsToThis = true;
				break;
			}
			curr = curr.getParent();
		}
		if (!belongsToThis) {
			throw new IllegalArgumentException("The control does not belong to the MainToolBarView.");
		}
	}

	/**
	 * Existing data is returned unchanged even if it is neither GridData nor BetterRowData; new
	 * data matches the parent's layout type.
	 */
	private Object createOrReturnLayoutData(final Control control) {
		final Object currentLayoutData = control.getLayoutData();
		if (currentLayoutData != null) {
			return currentLayoutData;
		}
		Object layoutData;
		if (control.getParent().getLayout() instanceof BetterRowLayout) {
			layoutData = new BetterRowData(true, BetterRowData.CENTER);
		} else {
			layoutData = new GridData(SWT.FILL, SWT.BEGINNING, false, true);
		}
		control.setLayoutData(layoutData);
		return layoutData;
	}

	/**
	 * Counts visible children plus hidden ones whose layout data is not excluded. Example: five
	 * visible children, one hidden with exclude false and one hidden with exclude true give six.
	 */
	private int countVisibleChildren() {
		int visibleChildren = 0;
		for (final Control element : getChildren()) {
			if (element.getVisible()) {
				visibleChildren++;
			} else {
				// May attach default layout data to a hidden child as a side effect.
				final Object layoutData = createOrReturnLayoutData(element);
				if (layoutData instanceof GridData) {
					if (!((GridData) layoutData).exclude) {
						visibleChildren++;
					}
				} else if (layoutData instanceof BetterRowData) {
					if (!((BetterRowData) layoutData).exclude) {
						visibleChildren++;
					}
				}
			}
		}
		return visibleChildren;
	}

	private static Composite createGroup(final Composite parent, final int numColumns, final int style) {
		final Composite group = new Composite(parent, style);
		final GridLayout layout = new GridLayout(numColumns, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		group.setLayout(layout);
		return group;
	}

	/**
	 * Shows the missing-items button only while the menu has items, after the normal update has
	 * refreshed them.
	 */
	private class MissingIconsMenuManager extends BetterMenuManager {
		@Override
		public void update(final boolean force) {
			super.update(force);
			if (fMissingItemsButton != null) {
				final boolean hasItems = getItems().length > 0;
				// An empty menu hides the button but keeps it in layout, so its column stays
				// reserved.
				setControlVisible(fMissingItemsButton, hasItems, true, true);
			}
		}
	}
}
