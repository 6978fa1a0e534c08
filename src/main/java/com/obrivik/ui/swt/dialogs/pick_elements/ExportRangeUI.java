/*
 * Builds the plot and element-range picker that export and print dialogs embed, and keeps the
 * chosen plot, range kind and range texts readable after the widgets are gone. The constructor
 * prepares a plot selection provider of its own, seeded with the original plot, and three radio
 * actions. addInterface later creates the plot combo, the range combo and the from/to fields.
 * setRange may be called before or after addInterface: it always stores the range, and touches
 * widgets only once they exist. A plot listener recomputes the elements for the export level,
 * enables or disables the active-element entry and fills the from/to fields while the range is
 * ALL.
 */
package com.obrivik.ui.swt.dialogs.pick_elements;

import com.obrivik.edit.ElementManager;
import com.obrivik.edit.PlotSelectionListener;
import com.obrivik.edit.PlotSelectionProvider;
import com.obrivik.exporters.ExportLevel;
import com.obrivik.i18n.I18n;
import com.obrivik.model.Plot;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.ScriptElementList;
import com.obrivik.ui.swt.Messages;
import com.obrivik.ui.swt.mainpanels.util.CurrentPlotEditor;
import com.obrivik.ui.swt.util.MenuCombo;

import org.apache.log4j.Logger;
import org.eclipse.jface.action.Action;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Extension for export and printing dialogs that adds the element range
 * selection.
 */
public class ExportRangeUI {
	private final ScriptDocument fDocument;
	/**
	 * The plot the dialog was opened with; while it stays selected, the active-element entry is
	 * always enabled.
	 */
	private final Plot fOriginalPlot;
	/**
	 * Owned by this object; the plot combo, the plot listener and getSelectedPlot all go through
	 * it.
	 */
	private final PlotSelectionProvider fPlotSelection;
	/**
	 * May be null, in which case the element entry shows a generic label instead of the element's
	 * enumeration label.
	 */
	private final ScriptElement fActiveElement;
	/**
	 * Chooses whether steps, scenes or frames fill the range and name the "specify" entry; for any
	 * other level the range fields are left untouched.
	 */
	private final ExportLevel fExportLevel;

	/**
	 * These actions are added to the range combo in the order all, element, specify, and the combo
	 * listener and setRange convert between combo index and ExportRange ordinal, so that order
	 * must match the declaration order of ExportRange.
	 */
	private final Action fRangeActionAll;
	private final Action fRangeActionElement;
	private final Action fRangeActionSpecify;
	/**
	 * Current range kind; it starts as ALL and can be set before any widget exists.
	 */
	private ExportRange fRange;

	/**
	 * Current text of the "range from" field.
	 */
	private String fRangeFromString = ""; //$NON-NLS-1$

	/**
	 * Current text of the "range to" field.
	 */
	private String fRangeToString = ""; //$NON-NLS-1$
	/**
	 * Null until addInterface runs, which is why setRange checks each widget for null and
	 * disposal.
	 */
	private MenuCombo fRangeCombo;
	private Text fRangeFrom;
	private Text fRangeTo;

	/**
	 * Radio-style combo entry that applies its fixed range through setRange when chosen.
	 */
	private class RangeAction extends Action {
		private final ExportRange fRange;

		public RangeAction(String text, ExportRange range) {
			super(text, Action.AS_RADIO_BUTTON);
			fRange = range;
		}

		@Override
		public void run() {
			setRange(fRange);
		}
	}

	public ExportRangeUI(I18n i18n, ScriptDocument document, Plot originalPlot, ScriptElement activeElement,
			ExportLevel exportLevel) {
		fDocument = document;
		fOriginalPlot = originalPlot;
		fPlotSelection = new PlotSelectionProvider();
		// Seeding with the original plot lets getSelectedPlot return it even if addInterface is
		// never called.
		fPlotSelection.setCurrentPlot(originalPlot, 0);
		fActiveElement = activeElement;
		fExportLevel = exportLevel;
		fRangeActionAll = new RangeAction(i18n.format(Messages.MAIN_WINDOW_REPORT_SELECT_RANGE_ALL), ExportRange.ALL);
		fRangeActionElement = new RangeAction(
				fActiveElement != null ? fActiveElement.getEnumerationLabel()
						: i18n.format(Messages.MAIN_WINDOW_REPORT_SELECT_RANGE_ACTIVE_ELEMENT),
				ExportRange.ACTIVE_ELEMENT);
		String specifyActionText;
		switch (fExportLevel) {
		case EXPOSE:
			specifyActionText = i18n.format(Messages.MAIN_WINDOW_REPORT_SELECT_RANGE_SPECIFY_STEPS);
			break;
		case TREATMENT:
			specifyActionText = i18n.format(Messages.MAIN_WINDOW_REPORT_SELECT_RANGE_SPECIFY_SCENES);
			break;
		case SCRIPT:
			specifyActionText = i18n.format(Messages.MAIN_WINDOW_REPORT_SELECT_RANGE_SPECIFY_FRAMES);
			break;
		default:
			specifyActionText = i18n.format(Messages.MAIN_WINDOW_REPORT_SELECT_RANGE_SPECIFY);
			break;
		}
		fRangeActionSpecify = new RangeAction(specifyActionText, ExportRange.RANGE);
		// ALL is the default; addInterface applies whatever range is current when it builds the
		// widgets.
		fRange = ExportRange.ALL;
	}

	/**
	 * Lays out two columns, plot label and plot combo, then range label and a four-column panel
	 * holding range combo, from field, "to" label and to field. Call it once, after construction.
	 */
	public void addInterface(Composite parent, final I18n i18n) {
		Composite plotSelectionPanel = new Composite(parent, SWT.NONE);
		plotSelectionPanel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		GridLayout plotPanelLayout = new GridLayout(2, false);
		plotPanelLayout.marginWidth = 0;
		plotPanelLayout.marginHeight = 0;
		plotSelectionPanel.setLayout(plotPanelLayout);

		new Label(plotSelectionPanel, SWT.NONE).setText(i18n.format(Messages.MAIN_WINDOW_REPORT_SELECT_PLOT));
		MenuCombo plotCombo = new MenuCombo(plotSelectionPanel, i18n);
		// Plot combo configured to show the story, hide archives and offer no add or delete
		// action, working on this object's provider.
		new CurrentPlotEditor(plotCombo, fDocument, fPlotSelection, null) {
			@Override
			protected PlotSelectionSettings getPlotSelectionSettings() {
				PlotSelectionSettings settings = new PlotSelectionSettings();
				settings.showStory = true;
				settings.showArchives = false;
				settings.showAddAction = false;
				settings.showDeleteAction = false;
				settings.hasLocalPlotSelection = true;
				return settings;
			}
		};

		new Label(plotSelectionPanel, SWT.NONE).setText(i18n.format(Messages.MAIN_WINDOW_REPORT_SELECT_RANGE));
		Composite rangePanel = new Composite(plotSelectionPanel, SWT.NONE);
		rangePanel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		GridLayout rangePanelLayout = new GridLayout(4, false);
		rangePanelLayout.marginWidth = 0;
		rangePanelLayout.marginHeight = 0;
		rangePanel.setLayout(rangePanelLayout);
		fRangeCombo = new MenuCombo(rangePanel, i18n);
		fRangeCombo.add(fRangeActionAll);
		fRangeCombo.add(fRangeActionElement);
		fRangeCombo.add(fRangeActionSpecify);
		fRangeCombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		fRangeFrom = new Text(rangePanel, SWT.BORDER | SWT.SINGLE | SWT.RIGHT);
		fRangeFrom.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Caching the text keeps getRangeFromString usable after the dialog's widgets are
		// disposed.
		fRangeFrom.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				fRangeFromString = fRangeFrom.getText();

			}
		});
		new Label(rangePanel, SWT.NONE).setText(i18n.format(Messages.MAIN_WINDOW_REPORT_SELECT_RANGE_TO));

		fRangeTo = new Text(rangePanel, SWT.BORDER | SWT.SINGLE | SWT.RIGHT);
		fRangeTo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		fRangeTo.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				fRangeToString = fRangeTo.getText();
			}
		});
		// Applies a range set before addInterface: the text fields are enabled only for RANGE and
		// the combo shows the matching entry.
		setRange(fRange);
		fRangeCombo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				int selectedIndex = fRangeCombo.getSelectionIndex();
				// Index 2, the third entry added, maps to the third ExportRange constant, which
				// must be RANGE for the label to fit.
				setRange(ExportRange.values()[selectedIndex]);
			}
		});
		final PlotSelectionListener plotListener = new PlotSelectionListener() {
			@Override
			public void plotSelected(PlotSelectionProvider provider, Plot plot, int flags) {
				// Any failure while computing elements is logged as a warning and not passed on to
				// the selection provider.
				try {
					ScriptElementList elements = null;
					switch (fExportLevel) {
					case EXPOSE:
						elements = ElementManager.getAllSteps(plot);
						break;
					case TREATMENT:
						elements = ElementManager.getAllScenes(plot);
						break;
					case SCRIPT:
						elements = ElementManager.getAllFrames(plot);
						break;
					default:
						break;
					}

					if (elements == null)
						return;
					// The element entry is disabled only when another plot is chosen that lacks
					// the active element; if that entry was the current range, the range falls
					// back to ALL.
					if (plot != fOriginalPlot && !elements.contains(fActiveElement)) {
						fRangeActionElement.setEnabled(false);
						if (fRange == ExportRange.ACTIVE_ELEMENT)
							setRange(ExportRange.ALL);
					} else
						fRangeActionElement.setEnabled(true);

					// Only for ALL are the fields overwritten with the first and last element's
					// enumeration strings, which also updates the cached strings through the
					// modify listeners; an empty list leaves the fields as they are.
					if (fRange == ExportRange.ALL && elements.size() > 0) {
						ScriptElement first = elements.get(0);
						ScriptElement last = elements.get(elements.size() - 1);
						fRangeFrom.setText(first.getEnumerationString());
						fRangeTo.setText(last.getEnumerationString());
					}
				} catch (Exception e) {
					Logger.getLogger(getClass()).warn("Failed to fill range text controls", e); //$NON-NLS-1$
				}
			}
		};
		// Called once by hand so the fields reflect the initial plot before any plot change is
		// fired.
		plotListener.plotSelected(fPlotSelection, getSelectedPlot(), 0);
		fPlotSelection.addPlotListener(plotListener);
		// Removing the listener on dispose stops the provider from calling into disposed text
		// fields.
		plotCombo.addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				fPlotSelection.removePlotListener(plotListener);
			}
		});
	}

	public Plot getSelectedPlot() {
		return fPlotSelection.getCurrentPlot();
	}

	public void setRange(ExportRange range) {
		fRange = range;
		if (fRangeTo != null && !fRangeTo.isDisposed() && fRangeFrom != null && !fRangeFrom.isDisposed()) {
			fRangeTo.setEnabled(fRange == ExportRange.RANGE);
			fRangeFrom.setEnabled(fRange == ExportRange.RANGE);
		}
		// select is called only when the index differs, avoiding a redundant reselection when the
		// combo itself triggered this call.
		if (fRangeCombo != null && !fRangeCombo.isDisposed())
			if (range.ordinal() != fRangeCombo.getSelectionIndex())
				fRangeCombo.select(range.ordinal());
	}

	public ExportRange getRange() {
		return fRange;
	}

	/**
	 * Returns the last cached text, which is empty until the field is first modified.
	 */
	public String getRangeFromString() {
		return fRangeFromString;
	}

	public String getRangeToString() {
		return fRangeToString;
	}
}
