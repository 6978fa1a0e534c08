/*
 * Draws each storyline of the document as a curve across the panel's width, laid out by how much
 * text the act elements hold. Document events and feature-set changes go through
 * scheduleCurveUpdate, which defers one updateCurves onto the display thread. That pass collects
 * the active stations, computes a fractional start and width for every step, scene, frame and
 * station, turns station ratios into pixels, and rebuilds one PlotCurve and one colored checkbox
 * per non-archived plot. The nested canvases read the shared ratio maps, fStationPositions and
 * fIsCustomModel through getElementOffset and its siblings. Their paint and mouse handlers call
 * updateIfNecessary first, so a pending rebuild runs before anything is drawn or hit-tested.
 */
package com.obrivik.ui.swt.mainpanels.plotcurves;

import com.obrivik.edit.ElementManager;
import com.obrivik.edit.ScriptElementSelectionListener;
import com.obrivik.i18n.I18n;
import com.obrivik.model.Frame;
import com.obrivik.model.Plot;
import com.obrivik.model.PropertyIDs;
import com.obrivik.model.Proxy;
import com.obrivik.model.Scene;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.ScriptElementFactory;
import com.obrivik.model.ScriptElementList;
import com.obrivik.model.Station;
import com.obrivik.model.StationProxy;
import com.obrivik.model.Step;
import com.obrivik.model.TurningPoint;
import com.obrivik.model.property.ColorProperty;
import com.obrivik.model.property.Property;
import com.obrivik.model.property.PropertyEvent;
import com.obrivik.model.property.PropertyListener;
import com.obrivik.model.property.TextProperty;
import com.obrivik.model.structure.StructureDefaults;
import com.obrivik.model.structure.StructureInfo;
import com.obrivik.model.structure.StructureInfoFromDocument;
import com.obrivik.model.structure.StructureModelFactory;
import com.obrivik.model.structure.StructureModelType;
import com.obrivik.model.structure.StructureTemplateStages;
import com.obrivik.model.structure.StructureTemplates;
import com.obrivik.ui.swt.ObriVik;
import com.obrivik.ui.swt.Messages;
import com.obrivik.ui.swt.mainpanels.MainPanel;
import com.obrivik.ui.swt.mainpanels.MainPanelFactory;
import com.obrivik.ui.swt.mainpanels.PanelView;
import com.obrivik.ui.swt.mainpanels.util.PlotCurvePainter;
import com.obrivik.ui.swt.settings.Settings;
import com.obrivik.ui.swt.util.BetterRowData;
import com.obrivik.ui.swt.util.BetterRowLayout;
import com.obrivik.ui.swt.util.ToolTipUtils;
import com.obrivik.ui.swt.util.WidgetFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.Region;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;

/**
 * Registers itself with both the document and the selection provider in the constructor and
 * removes both registrations in disposed(). The child controls are not built until createInterface
 * runs, so selection and paint handlers check for null or disposed widgets.
 */
public class PlotCurvesPanel extends MainPanel implements ScriptElementSelectionListener {
    private static final Logger sLogger = Logger.getLogger(PlotCurvesPanel.class);
    private final com.obrivik.model.ScriptDocument fDocument;
    private final com.obrivik.model.ScriptDocumentAdapter fDocumentListener;
    private final com.obrivik.edit.ScriptElementSelectionProvider fSelectionProvider;

    private Composite fPlotButtons;
    private ActLegendView fActLegendView;
    private CurveView fCurveView;
    private StructureLegendView fStructureLegendView;
    private ElementNumberLegendView fStepLegendView;
    private ElementNumberLegendView fSceneLegendView;
    private Label fLegendLabel;
    private Button fUseAverageLengthButton;
    /**
     * One curve per non-archived plot, in the document's sorted storyline order. updateCurves
     * rebuilds the list, and CurveView.paint moves the main plot's curve to index 0 so it is
     * painted first.
     */
    private final List<PlotCurve> fCurves;
    /**
     * Fraction of the usable curve width (0 to 1) taken by each element, keyed by steps, scenes,
     * frames, their descendants, the elements the document maps steps to, and stations. The map is
     * cleared and refilled by calculateElementOffsets on each update.
     */
    private final HashMap<ScriptElement,Double> fElementTextRatios;
    /**
     * Fraction of the usable curve width at which each element starts, filled alongside
     * fElementTextRatios and keyed the same way. getElementOffset treats a missing entry as 0.
     */
    private final HashMap<ScriptElement,Double> fElementTextOffsets;
    /**
     * Per-plot checkbox state that decides whether a curve is painted and hit-tested. Paint code
     * unboxes the value directly, so every plot that gets a curve must have an entry.
     */
    private final HashMap<ScriptElement,Boolean> fEnabledCurves;
    /**
     * Stations kept by useStation, in document child order, each with its pixel x and width. It is
     * replaced on each updateCurves and repositioned on each resize.
     */
    private List<StationPosition> fStationPositions;
    /**
     * True when the document uses a custom structure model and the feature set allows it. It is
     * set as a side effect of collectActiveStations and read by grids, legends and turning-point
     * placement.
     */
    private boolean fIsCustomModel = false;
    
    /**
     * Horizontal margin in pixels on each side of the curve area. Every x offset computed from the
     * ratio maps is relative to the area inside this margin.
     */
    private static final int sInsetH = 8;
    /**
     * Minimum pixel width of every active station, added on top of its text share. For n stations,
     * n × 3 pixels are taken off the width before ratios are applied.
     */
    private static final int sStationMinWidth = 3;
    private boolean fPlotInformationShown = false;
    /**
     * Set when an update has been queued but not yet run. It coalesces many events into one
     * rebuild, and the resize handler uses it to skip work the pending rebuild will redo.
     */
    private boolean fUpdatePending = false;
    /**
     * When set, empty elements on the chosen text level get the average length of the filled ones
     * instead of zero width.
     */
    private boolean fUseAverageLengthForEmptyElements = true;
    /**
     * When set, each curve is painted faded over the stretches where its plot has no visible
     * frames.
     */
    private boolean fUseGapsInLines = true;
    
    public PlotCurvesPanel(Composite parent, PanelView parentView, MainPanelFactory.PanelID panelID, com.obrivik.model.ScriptDocument document, com.obrivik.edit.ScriptElementSelectionProvider selectionProvider) {
        super(parent, document.getI18n(), parentView, panelID);
        fDocument = document;
        // Listens for model changes and schedules a rebuild for the element types and properties
        // that affect the curves. Each handler only schedules, so a burst of edits leads to a
        // single updateCurves.
        fDocumentListener = new com.obrivik.model.ScriptDocumentAdapter() {
            @Override
            public void elementAdded(ScriptElement parentElement, ScriptElementList container, int orderNr, ScriptElement descendant) {
                // A newly added plot is enabled by default. The containsKey test keeps the
                // existing checkbox state if the plot is already in the map.
                if ((descendant instanceof Plot) && !fEnabledCurves.containsKey(descendant)) {
                    fEnabledCurves.put(descendant, true);
                }
                if (isRelevantElementType(descendant)) {
                    scheduleCurveUpdate();
                }
            }
            
            @Override
            public void elementRemoved(ScriptElement parentElement, ScriptElementList container, int orderNr, ScriptElement descendant) {
                if (isRelevantElementType(descendant)) {
                    scheduleCurveUpdate();
                }
            }
            
            @Override
            public void turningPointAssigned(Plot plot, TurningPoint point, ScriptElement oldAssignedElement, ScriptElement newAssignedElement) {
                scheduleCurveUpdate();
            }
            
            @Override
            public void propertyChanged(ScriptElement element, PropertyEvent evt) {
                // Any property change on a plot triggers a rebuild, whatever the property ID. This
                // check runs before the type filter below.
                if (evt.getPropertyContainer() instanceof Plot) {
                    scheduleCurveUpdate();
                    return;
                }
                
                if (!isRelevantElementType(element)) {
                    return;
                }
                
                // For the other relevant element types, only these property IDs change text
                // lengths, plot membership, ordering or the structure model. Other IDs are
                // ignored.
                switch (evt.getPropertyID()) {
                    case PropertyIDs.TEXT:
                    case PropertyIDs.PLOT:
                    case PropertyIDs.GLOBAL_STORYLINES_SORTING:
                    case PropertyIDs.STRUCTURE_MODEL_MODE: 
                    case PropertyIDs.ACTIVE_CUSTOM_STRUCTURE_MODEL: 
                        scheduleCurveUpdate();
                        break;
                }
            }
            
            @Override
            public void activatedLevelsChanged() {
                scheduleCurveUpdate();
            }

            // Element types whose addition, removal or property changes can move element offsets
            // or curves.
            private boolean isRelevantElementType(ScriptElement element) {
                return (element instanceof ScriptDocument) || 
                       (element instanceof Plot) || 
                       (element instanceof Proxy) || 
                       (element instanceof Step) || 
                       (element instanceof Scene) ||
                       (element instanceof Frame);
            }
        };
        fDocument.addListener(fDocumentListener);
        fCurves = new ArrayList<PlotCurve>(16);
        fElementTextRatios = new HashMap<ScriptElement, Double>();
        fElementTextOffsets = new HashMap<ScriptElement, Double>();
        fEnabledCurves = new HashMap<ScriptElement,Boolean>();
        fSelectionProvider = selectionProvider;
        fSelectionProvider.addSelectionListener(this);
        fStationPositions = new ArrayList<StationPosition>();
        // Plots that exist at construction start enabled. Later plots are added by elementAdded.
        for (ScriptElement plot : fDocument.getPlots()) {
            fEnabledCurves.put(plot, true);
        }
        
        // A resize only recomputes station pixels and curve x positions from the existing ratios,
        // because the ratios do not depend on the widget size. It is skipped while an update is
        // pending, because that update will recompute both.
        addControlListener(new ControlAdapter() {
            @Override
            public void controlResized(ControlEvent e) {
                if (fUpdatePending) {
                    return;
                }
                
                int curveWidth = updateStationPositions();
                // The curves are updated from frames because PlotCurveOffsetProvider finds each
                // plot's visible start and end among the frames.
                com.obrivik.model.ScriptElementList frames = new ElementManager(fDocument).getAllFrames();
                for (PlotCurve curve : fCurves) {
                    curve.update(frames, curveWidth);
                }
            }
        });
    }
    
    /**
     * Detaches both listeners before the base class cleanup, so no further model or selection
     * events reach the disposed widgets.
     */
    @Override
    protected void disposed() {
        fDocument.removeListener(fDocumentListener);
        fSelectionProvider.removeSelectionListener(this);
        super.disposed();
    }
    
    @Override
    public void addToolBarItems(ToolBarManager toolBarManager) {
        toolBarManager.add(fIncreaseFontSizeAction);
        toolBarManager.add(fDecreaseFontSizeAction);
    }
    
    /**
     * Key under which the base panel stores this panel's font scaling.
     */
    @Override
    protected String getFontScaleContext() {
        return "story-arcs";
    }
    
    /**
     * Builds the child controls in top-to-bottom order: plot checkboxes, act legend, structure
     * legend, curve canvas, step and scene number legends, then the option row. The order matters
     * because the grid layout set at the end places children in creation order in its single
     * column.
     */
    @Override
    public void createInterface() {
        // Row of plot checkboxes
        fPlotButtons = PlotCurvesPanel.this.createComposite(this, new GridData(SWT.FILL, SWT.FILL, true, false));
        // A wrapping row layout, so that many plot checkboxes flow onto further lines instead of
        // widening the panel.
        BetterRowLayout rowLayout = new BetterRowLayout();
        rowLayout.marginTop = 0;
        rowLayout.marginBottom = 5;
        rowLayout.marginLeft = 5;
        rowLayout.marginRight = 5;
        rowLayout.spacing = 8;
        fPlotButtons.setLayout(rowLayout);
        
        // Act legend
        fActLegendView = new ActLegendView(this);
        fActLegendView.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        
        // Structure legend
        fStructureLegendView = new StructureLegendView(this);
        fStructureLegendView.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        
        // Plot curve view
        fCurveView = new CurveView(this);
        fCurveView.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        // The step legend draws a grid line at each step and the scene legend does not. The same
        // flag also picks transparent text drawing in ElementNumberLegendView.paint.
        fStepLegendView = new ElementNumberLegendView(this, Step.getTypeLabel(fI18n), true);
        fStepLegendView.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        fSceneLegendView = new ElementNumberLegendView(this, Scene.getTypeLabel(fI18n), false);
        fSceneLegendView.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        
        // Row with the text length label, the interpretation link and the curve options
        Composite row = new Composite(this, SWT.NONE);
        // The row holds the text-length caption, the help link and the two option checkboxes. The
        // caption and the average-length checkbox text are filled in by calculateElementOffsets,
        // because they depend on which level was used to measure text.
        row.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        row.setLayout(new BetterRowLayout());
        fLegendLabel = new Label(row, SWT.WRAP);
        fLegendLabel.setFont(WidgetFactory.getSystemSmallFont());
        fLegendLabel.setForeground(getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY));
        fLegendLabel.setLayoutData(new BetterRowData(true));
        final Link link = new Link(row, SWT.NONE);
        link.setFont(WidgetFactory.getSystemSmallFont());
        link.setText(fI18n.format(Messages.PLOT_CURVES_PANEL_INTERPRETATION_LINK_LABEL));
        link.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                ObriVik.openLinkInExternalBrowser(fI18n.format(Messages.PLOT_CURVES_PANEL_INTERPRETATION_LINK));
            }
        });
        link.setLayoutData(new BetterRowData(true));
        final Button useGapsInLines = new Button(row, SWT.CHECK);
        useGapsInLines.setFont(WidgetFactory.getSystemSmallFont());
        // Toggling gaps reruns updateCurves right away rather than scheduling it. paintCurve reads
        // the flag at paint time.
        useGapsInLines.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                fUseGapsInLines = useGapsInLines.getSelection();
                updateCurves();
            }
        });
        useGapsInLines.setSelection(fUseGapsInLines);
        useGapsInLines.setText(fI18n.format(Messages.PLOT_CURVES_PANEL_GAPS_IN_CURVES));
        fUseAverageLengthButton = new Button(row, SWT.CHECK);
        fUseAverageLengthButton.setFont(WidgetFactory.getSystemSmallFont());
        // Changing this option calls updateCurves right away, because it changes the width of
        // empty elements and so every offset.
        fUseAverageLengthButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                fUseAverageLengthForEmptyElements = fUseAverageLengthButton.getSelection();
                updateCurves();
            }
        });
        // The checkbox text is left empty here and set on the first update, once the text level is
        // known.
        fUseAverageLengthButton.setSelection(fUseAverageLengthForEmptyElements);

        // Main panel layout
        GridLayout layout = new GridLayout();
        configureBorderMargin(layout);
        layout.verticalSpacing = 0;
        setLayout(layout);
        // The first rebuild is queued rather than run, so it happens after the layout has given
        // the panel a client area to measure.
        this.addActivateMouseListenerRecursive(this);
        scheduleCurveUpdate();
    }
    
    @Override
    public void storeSettings(Settings settings) {
        super.storeSettings(settings);
        // These keys must match the ones read in restoreSettings.
        settings.putBoolean("use average length for empty elements", fUseAverageLengthForEmptyElements);
        settings.putBoolean("use gaps in storyline curves", fUseGapsInLines);
    }
    
    @Override
    public void restoreSettings(Settings settings) {
        super.restoreSettings(settings);
        // The current field values serve as defaults, so a missing key keeps the built-in setting.
        fUseAverageLengthForEmptyElements = settings.getBoolean("use average length for empty elements", fUseAverageLengthForEmptyElements);
        fUseGapsInLines = settings.getBoolean("use gaps in storyline curves", fUseGapsInLines);
    }

    @Override
    public com.obrivik.edit.PlotSelectionProvider getPlotSelectionProvider() {
        // This panel exposes no plot selection.
        return null;
    }

    /**
     * Marks the newly selected element's span on the curve canvas.
     */
    @Override
    public void elementSelected(com.obrivik.edit.ScriptElementSelectionEvent event) {
        // Selection events can arrive before createInterface has built the canvas or after it has
        // been disposed.
        if ((fCurveView == null) || fCurveView.isDisposed()) {
            return;
        }
        fCurveView.setSelectedElement(event.element, true);
    }

    @Override
    public void activeFeatureSetChanged(int oldFeatureSetID, int newFeatureSetID) {
        scheduleCurveUpdate();
    }

    /**
     * Builds one colored checkbox for a plot inside a composite that paints a rounded rectangle in
     * the plot's color. Property listeners keep the color, name and tooltip current. The
     * composite's dispose listener removes those listeners and releases the color, which happens
     * each time updateCurves disposes the old buttons.
     */
    private Composite createPlotButton(Composite composite, final ScriptElement plot) {
        final ColorProperty plotColor = (ColorProperty)plot.findProperty(PropertyIDs.PLOT_COLOR);
        com.obrivik.textengine.Color plotColorValue = plotColor.getValue();
        // The color is held in a one-element array so the listeners below can swap in a new Color
        // and dispose the old one, while the paint listener and dispose listener always see the
        // current one.
        final Color[] color = new Color[] { new Color(this.getDisplay(), plotColorValue.getRed(), plotColorValue.getGreen(), plotColorValue.getBlue()) };
        
        final Composite background = this.createComposite(composite, new BetterRowData());
        background.setLayout(new GridLayout());
        final Button checkBox = new Button(background, SWT.CHECK);
        checkBox.setLayoutData(new GridData(GridData.CENTER, GridData.CENTER, true, true));
        checkBox.setBackground(color[0]);
        checkBox.setText(plot.getName());
        // Unboxes the stored state directly, so the plot must already have an entry in
        // fEnabledCurves.
        checkBox.setSelection(fEnabledCurves.get(plot));
        Property descriptionProperty = plot.findProperty(PropertyIDs.TEXT);
        if (descriptionProperty != null) {
            ToolTipUtils.setWrappedToolTip(descriptionProperty.valueAsLocalizedString(fI18n), checkBox);
        }
        // The main plot is shown in bold, matching its thicker curve.
        if (plot == fDocument.getMainPlot()) {
            checkBox.setFont(WidgetFactory.getSystemBoldFont());
        }
        
        // One listener handles all three registered properties. The color case compares the
        // property object itself, and the other cases compare property IDs.
        final PropertyListener colorListener = new PropertyListener() {
            @Override
            public void propertyChanged(PropertyEvent event) {
                if (event.getProperty() == plotColor) {
                    com.obrivik.textengine.Color value = plotColor.getValue();
                    // The new color is created and assigned to the widgets before the old one is
                    // disposed, so no widget is left holding a disposed color.
                    Color oldColor = color[0];
                    color[0] = new Color(PlotCurvesPanel.this.getDisplay(), value.getRed(), value.getGreen(), value.getBlue());
                    background.redraw();
                    checkBox.setBackground(color[0]);
                    oldColor.dispose();
                }
                else if (event.getProperty().getID() == PropertyIDs.NAME) {
                    checkBox.setText(plot.getName());
                    // Renaming changes the checkbox width, so the whole panel is laid out again to
                    // reflow the button row.
                    PlotCurvesPanel.this.layout(true, true);
                } else if (event.getProperty().getID() == PropertyIDs.TEXT) {
                    ToolTipUtils.setWrappedToolTip(event.getProperty().valueAsLocalizedString(fI18n), checkBox);
                }
            }
            @Override
            public void propertyAboutToChange(PropertyEvent event) {}
        };
        plot.addPropertyListener(PropertyIDs.PLOT_COLOR, colorListener);
        plot.addPropertyListener(PropertyIDs.NAME, colorListener);
        plot.addPropertyListener(PropertyIDs.TEXT, colorListener);
        
        final PaintListener paintListener = new PaintListener() {
            @Override
            public void paintControl(PaintEvent e) {
                // Advanced graphics mode is switched on for the rounded fill and then restored, so
                // the mode is not left changed for other painting on the same GC.
                boolean advanced = e.gc.getAdvanced();
                e.gc.setAdvanced(true);
                Rectangle bounds = background.getClientArea();
                e.gc.setBackground(color[0]);
                e.gc.fillRoundRectangle(bounds.x, bounds.y, bounds.width, bounds.height, 5, 5);
                e.gc.setAdvanced(advanced);
            }
        };
        background.addPaintListener(paintListener);
        
        final SelectionAdapter selectionListener = new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Only the canvas is repainted, because offsets do not depend on which curves are
                // shown. Paint and hit-testing skip disabled plots.
                fEnabledCurves.put(plot, checkBox.getSelection());
                fCurveView.redraw();
            }
        };
        checkBox.addSelectionListener(selectionListener);
        
        // Cleanup runs when updateCurves disposes the button row's children. The checkbox
        // background is reset before the color is disposed, and only if the checkbox is still
        // alive.
        background.addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent e) {
                plot.removePropertyListener(colorListener);
                checkBox.removeSelectionListener(selectionListener);
                background.removePaintListener(paintListener);
                background.removeDisposeListener(this);
                if (!checkBox.isDisposed()) {
                    checkBox.setBackground(null);
                }
                color[0].dispose();
            }
        });
        
        return background;
    }
    
    /**
     * Shows a help dialog, at most once per panel instance, when the document cannot yet produce a
     * meaningful curve. That is the case when no act level is active, there is no non-archived
     * plot, no plot has all the listed properties set, no plot has steps, or no turning point is
     * assigned to an element that has a parent. The message is built from one paragraph per unmet
     * condition.
     */
    private void checkPlotDefinitions() {
        if (fPlotInformationShown) {
            return;
        }
        
        // Property IDs a plot must all have changed from their default values to count as a
        // complete curve. The first one still at its default marks the plot incomplete.
        final int[] plotElements = { 158, 24, 25, 26, 83, 27 };
        boolean anyActLevel = fDocument.isLevelStepsActivated() || fDocument.isLevelScenesActivated() || fDocument.isLevelFramesActivated();
        boolean completeCurve = false;
        int plotCount = 0;
        boolean hasSteps = false;
        boolean plotPoints = false;
        for (ScriptElement plot : fDocument.getPlots()) {
            if (!(plot instanceof Plot) || plot.getValue(PropertyIDs.ARCHIVE, false)) {
                continue;
            }
            ++plotCount;
            
            if (!hasSteps) {
                // Steps are looked up per plot through an ElementManager limited to that plot. The
                // search stops once any plot has steps.
                ElementManager elementManager = new ElementManager(fDocument);
                elementManager.setPlot((Plot)plot);
                
                if (elementManager.getAllSteps().size() > 0) {
                    hasSteps = true;
                }
            }
            
            boolean currentCurveComplete = true;
            for (int propertyID : plotElements) {
                if (plot.findProperty(propertyID).isDefaultValue()) {
                    currentCurveComplete = false;
                    break;
                }
            }
            if (currentCurveComplete) {
                completeCurve = true;
            }
            
            // Any single assigned turning point in any plot is enough. Points with no assigned
            // element, or whose assigned element has no parent, do not count.
            if (!plotPoints) {
                for (ScriptElement turningPoint : ((Plot)plot).getTurningPoints()) {
                    if (!(turningPoint instanceof TurningPoint)) {
                        continue;
                    }
                    ScriptElement assignedElement = ((TurningPoint)turningPoint).getAssignedElement();
                    if ((assignedElement == null) || (assignedElement.getParent() == null)) {
                        continue;
                    }
                    plotPoints = true;
                    break;
                }
            }
        }
        
        if (!anyActLevel || !completeCurve || (plotCount == 0) || !hasSteps || !plotPoints) {
            // The flag is set before the dialog is shown, so later activations do not show it
            // again even if the user dismisses it without acting.
            fPlotInformationShown = true;
            
            String text = fI18n.format(Messages.PLOT_CURVES_PANEL_NO_CURVE_INTRO);
            if (!anyActLevel) {
                text += fI18n.format(Messages.PLOT_CURVES_PANEL_NO_LEVELS_ACTIVATED);
            }
            if (plotCount == 0) {
                text += fI18n.format(Messages.PLOT_CURVES_PANEL_NO_PLOTS);
            }
            else if (!completeCurve) {
                text += fI18n.format(Messages.PLOT_CURVES_PANEL_NO_COMPLETE_CURVE);
            }
            // The hint about creating plots is also added when exactly one plot exists, not only
            // when there are none.
            if (plotCount < 2) {
                text += fI18n.format(Messages.PLOT_CURVES_PANEL_CREATING_PLOTS);
            }
            if (!hasSteps) {
                text += "";
            }
            if (!completeCurve) {
                text += fI18n.format(Messages.PLOT_CURVES_PANEL_DEFINING_PLOT_CURVES);
            }
            if (!plotPoints) {
                text += fI18n.format(Messages.PLOT_CURVES_PANEL_DEFINING_PLOT_POINTS);
            }
            text += fI18n.format(Messages.PLOT_CURVES_PANEL_ABOUT_PLOT_CURVES);
            final MessageDialog dialog = new MessageDialog(getShell(), fI18n.format(Messages.PLOT_CURVES_PANEL_HELP_MESSAGE_TITLE), null, text, MessageDialog.INFORMATION, new String[] { fI18n.format(Messages.PLOT_CURVES_PANEL_HELP_MESSAGE_BUTTON) }, 0);
            // The dialog is opened after the current event finishes, so activation completes
            // first. The panel may have been disposed by the time the runnable runs.
            getDisplay().asyncExec(new Runnable() {
                @Override
                public void run() {
                    if (isDisposed()) {
                        return;
                    }
                    dialog.open();
                }
            });
        }
    }
    
    /**
     * Each activation re-runs the check, but the flag in checkPlotDefinitions limits the dialog to
     * one showing.
     */
    @Override
    public void activated() {
        checkPlotDefinitions();
    }
    
    @Override
    public boolean setFocus() {
        // Focus goes to the curve canvas so its arrow-key handler receives input.
        if (fCurveView != null && !fCurveView.isDisposed()) {
            return fCurveView.setFocus();
        } else {
            return super.setFocus();
        }
    }

    /**
     * Queues a single updateIfNecessary on the display thread. Further calls return early until
     * the update has run, so for example ten scenes added in one action cause one rebuild, not
     * ten.
     */
    private void scheduleCurveUpdate() {
        if (fUpdatePending) {
            return;
        }
        fUpdatePending = true;
        getDisplay().asyncExec(new Runnable() {
            @Override
            public void run() {
                updateIfNecessary();
            }
        });
    }

    /**
     * Runs the pending rebuild synchronously. Paint and mouse handlers call this so they never
     * work with stale offsets, and the queued runnable then finds the flag cleared and does
     * nothing.
     */
    private void updateIfNecessary() {
        if (!fUpdatePending || isDisposed()) {
            return;
        }
        updateCurves();
    }

    /**
     * Rebuilds all derived state in dependency order: stations, then element ratios, then station
     * pixels, then curves and buttons, then legends and layout. Each step reads what the previous
     * step wrote.
     */
    private void updateCurves() {
        // The flag is cleared first, so resize events caused by the layout call at the end, and
        // any updateIfNecessary calls during painting, are not skipped or repeated.
        fUpdatePending = false;
        fCurves.clear();
        // Disposing the old buttons fires their dispose listeners, which detach their plot
        // listeners and free their colors.
        for (Control control : fPlotButtons.getChildren()) {
            control.dispose();
        }
        
        // Stations must be collected before calculateElementOffsets, which writes a ratio for each
        // entry in fStationPositions.
        fStationPositions = collectActiveStations();
        
        ElementManager elementManager = new ElementManager(fDocument);
        ScriptElementList steps = elementManager.getAllSteps();
        ScriptElementList scenes = elementManager.getAllScenes();
        ScriptElementList frames = elementManager.getAllFrames();
        calculateElementOffsets(steps, scenes, frames);
        // Station pixels depend on the station ratios computed just above. The returned width is
        // the usable curve width for all later offset math.
        int curveWidth = updateStationPositions();
        for (ScriptElement plot : fDocument.getSortedStorylines()) {
            if (!(plot instanceof Plot) || plot.getValue(PropertyIDs.ARCHIVE, false)) {
                continue;
            }
            PlotCurve curve = new PlotCurve((Plot)plot);
            fCurves.add(curve);
        }
        // Curves are updated only after the station pixels exist, because turning points without
        // an assigned element fall back to a station's right edge.
        for (PlotCurve curve : fCurves) {
            curve.update(frames, curveWidth);
            createPlotButton(fPlotButtons, curve.fPlot);
        }
        fActLegendView.updateLabels();
        fActLegendView.redraw();
        fStructureLegendView.updateLabels();
        fStructureLegendView.redraw();
        // The canvas keeps its own references to the step and scene lists for grid lines and
        // background stripes.
        fCurveView.fSteps = steps;
        fCurveView.fScenes = scenes;
        fCurveView.redraw();
        fStepLegendView.setElements(steps);
        fSceneLegendView.setElements(scenes);
        updateLegendVisibility();
        // Lays out again because button rows, legend sizes and visibility may all have changed.
        layout(true, true);
    }
    
    /**
     * Returns the document's top-level children accepted by useStation, in document order. It also
     * sets fIsCustomModel, which the legends, grid painters and turning-point placement read
     * later.
     */
    final List<StationPosition> collectActiveStations() {
        List<StationPosition> activeStations = new ArrayList<StationPosition>();
        fIsCustomModel = false;
        // Custom mode is considered only when the feature set has the tested bit enabled.
        // Otherwise fIsCustomModel stays false and standard stations are used whatever the
        // document's mode says.
        if ((ObriVik.getFeatureSet().getEnabledFeatures() & 0x100000) != 0) {
            fIsCustomModel = fDocument.getValue(ScriptElementFactory.kStructureModelModePropertyInfo) == ScriptDocument.kStructureModeCustom;
        }
        UUID structureModelOption = null;
        if (fIsCustomModel) {
            structureModelOption = fDocument.getValue(fDocument.getStructureModelOptionPropertyInfo());
        }
        
        for (ScriptElement station : fDocument.getChildren()) {
            if (useStation(station, fIsCustomModel, structureModelOption)) {
                activeStations.add(new StationPosition(station));
            }
        }
        return activeStations;
    }

    /**
     * The scene legend also serves the frame level, because frames are drawn under their scenes'
     * numbers.
     */
    private void updateLegendVisibility() {
        WidgetFactory.setControlVisible(fStepLegendView, fDocument.isLevelStepsActivated());
        WidgetFactory.setControlVisible(fSceneLegendView, fDocument.isLevelScenesActivated() || fDocument.isLevelFramesActivated());
    }

    /**
     * Picks one level (frames, scenes or steps) to measure text on and spreads the 0–1 range over
     * its elements in proportion to text length. Child elements split their parent's share evenly,
     * and parents above the chosen level take the sum of their children. Each station then takes
     * the summed share of the steps it holds, or fixed shares when there is no text at all.
     */
    private void calculateElementOffsets(ScriptElementList steps, ScriptElementList scenes, ScriptElementList frames) {
        fElementTextRatios.clear();
        fElementTextOffsets.clear();
        
        // 1. Calculate ratio of empty/filled elements for the 3 levels
        double filledStepRatio = 0.0;
        if (fDocument.isLevelStepsActivated()) {
            filledStepRatio = getFilledElementRatio(steps);
        }
        double filledSceneRatio = 0.0;
        if (fDocument.isLevelScenesActivated()) {
            filledSceneRatio = getFilledElementRatio(scenes);
        }
        double filledFrameRatio = 0.0;
        if (fDocument.isLevelFramesActivated()) {
            filledFrameRatio = getFilledElementRatio(frames);
        }
        
        // 2. Decide which level to use for distributing the text:
        ScriptElementList textLevel = frames;
        // Frames are used unless fewer than 90% of them are filled. Scenes win if they beat the
        // current ratio by more than 0.1, then steps if they beat it by more than 0.2. Example:
        // frames 0.5 and scenes 0.65 gives scenes, since 0.65 > 0.6; steps at 0.8 then lose, since
        // 0.8 is not above 0.85.
        double filledRatio = filledFrameRatio;

        // Frames only partly filled?
        if (filledRatio < .9) {
            // A zero frame ratio becomes −0.1, so any scene level with at least one filled scene
            // wins. If still nothing is filled, −0.2 lets any step level with at least one filled
            // step win.
            if (filledRatio <= 0) {
                filledRatio = -.1;
            }
            // Scene Level?
            if (filledSceneRatio > filledRatio + .1) {
                textLevel = scenes;
                filledRatio = filledSceneRatio;
            }
            if (filledRatio <= 0) {
                filledRatio = -.2;
            }
            // Step Level?
            if (filledStepRatio > filledRatio + .2) {
                textLevel = steps;
                filledRatio = filledStepRatio;
            }
        }
        
        // Start distribution
        if (textLevel.size() == 0) {
            // With no elements on the chosen level, both maps stay empty. Stations then get no
            // ratio, and updateStationPositions logs that and gives each the minimum width.
            return;
        }

        // Counts filled and empty elements and sums the text length of the filled ones. Here
        // "empty" means a text length of zero.
        int totalTextLength = 0;
        int emptyFrameCount = 0;
        int filledFrameCount = 0;
        for (ScriptElement element : textLevel) {
            int textLength = ((TextProperty) element.findProperty(PropertyIDs.TEXT)).getValue().getTextLength();
            if (textLength == 0) {
                ++emptyFrameCount;
                continue;
            }
            totalTextLength += textLength;
            ++filledFrameCount;
        }
        
        // The caption and checkbox text name the level that was measured, using identity
        // comparison against the three lists.
        if (textLevel == frames) {
            fLegendLabel.setText(fI18n.format(Messages.PLOT_CURVES_PANEL_TEXT_LENGTH_SCRIPT));
            fUseAverageLengthButton.setText(fI18n.format(Messages.PLOT_CURVES_PANEL_AVERAGE_EMPTY_FRAME_LENGTH));
        } else if (textLevel == scenes) {
            fLegendLabel.setText(fI18n.format(Messages.PLOT_CURVES_PANEL_TEXT_LENGTH_TREATMENT));
            fUseAverageLengthButton.setText(fI18n.format(Messages.PLOT_CURVES_PANEL_AVERAGE_EMPTY_SCENE_LENGTH));
        } else if (textLevel == steps) {
            fLegendLabel.setText(fI18n.format(Messages.PLOT_CURVES_PANEL_TEXT_LENGTH_EXPOSE));
            fUseAverageLengthButton.setText(fI18n.format(Messages.PLOT_CURVES_PANEL_AVERAGE_EMPTY_STEP_LENGTH));
        }

        if (totalTextLength == 0) {
            // Distribute the elements equally if there is no text yet
            int elementCount = textLevel.size();
            // With no text anywhere, the elements get equal shares. Example: 4 elements start at
            // 0, 0.25, 0.5 and 0.75, each with a width of 0.25.
            for (int i = 0; i < elementCount; ++i) {
                ScriptElement element = textLevel.get(i);
                double ratio = (double)i / elementCount; 
                fElementTextOffsets.put(element, ratio);
                ratio = 1. / elementCount; 
                fElementTextRatios.put(element, ratio);
                // Descendants of each element divide its share evenly.
                generateChildRatios(element, fElementTextOffsets.get(element), fElementTextRatios.get(element));
            }
        }
        else {
            int totalTextOffset = 0;
            int averageLength = 0;
            // Empty elements are counted at the average filled length. Example: lengths 300, 0 and
            // 100 give an average of 200 and a total of 600, so offsets 0, 0.5 and 0.833 with
            // widths 0.5, 0.333 and 0.167. With the option off, the average stays 0 and empty
            // elements get zero width.
            if (fUseAverageLengthForEmptyElements && (filledFrameCount > 0)) {
                averageLength = totalTextLength / filledFrameCount;
                if (emptyFrameCount > 0) {
                    totalTextLength += averageLength * emptyFrameCount;
                }
            }
            
            for (ScriptElement element : textLevel) {
                int textLength = ((TextProperty) element.findProperty(PropertyIDs.TEXT)).getValue().getTextLength();
                if (textLength == 0) {
                    textLength = averageLength;
                }
                double ratio = (double)totalTextOffset / totalTextLength; 
                fElementTextOffsets.put(element, ratio);
                ratio = (double)textLength / totalTextLength;
                fElementTextRatios.put(element, ratio);
                totalTextOffset += textLength;
                generateChildRatios(element, fElementTextOffsets.get(element), fElementTextRatios.get(element));
            }
        }
        
        // Parents above the chosen level are filled from their children. Reassigning textLevel
        // chains the passes, so a frame-level result also fills steps from their scenes.
        if (textLevel == frames) {
            for (ScriptElement scene : scenes) {
                generateParentRatio(scene);
            }
            textLevel = scenes;
        }
        if (textLevel == scenes) {
            for (ScriptElement step : steps) {
                generateParentRatio(step);
            }
            textLevel = steps;
        }
        // Each step's values are copied to the element the document maps it to, because the
        // station pass below and getElementOffset look steps up through mapElement.
        for (ScriptElement element : steps) {
            ScriptElement mappedElement = fDocument.mapElement(element);
            fElementTextOffsets.put(mappedElement, fElementTextOffsets.get(element));
            fElementTextRatios.put(mappedElement, fElementTextRatios.get(element));
        }

        // Distribute steps to stations
        if (totalTextLength == 0) { 
            // If there is no text, use fixed station ratios
            double totalRatio = 0; 
            // No text, so stations get fixed shares. In custom models they are equal. In standard
            // models stations 0–5, 9 and 10 get 1/16 each, stations 6, 7, 8 and 11 get 1/8 each,
            // and any further station gets 0: 8 × 1/16 + 4 × 1/8 = 1.
            for (int i = 0; i < fStationPositions.size(); ++i) {
                ScriptElement station = fStationPositions.get(i).station; 
                if (fIsCustomModel) {
                    double ratio = 1. / fStationPositions.size();
                    fElementTextRatios.put(station, ratio);
                    fElementTextOffsets.put(station, totalRatio);
                    totalRatio += ratio;
                } else {
                    switch (i / 1) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 9:
                    case 10:
                        fElementTextRatios.put(station, 1. / 16);
                        fElementTextOffsets.put(station, totalRatio);
                        totalRatio += 1. / 16; 
                        break;
                    case 6:
                    case 7:
                    case 8:
                    case 11:
                        fElementTextRatios.put(station, 1. / 8);
                        fElementTextOffsets.put(station, totalRatio);
                        totalRatio += 1. / 8; 
                        break;
                    default:
                        fElementTextRatios.put(station, 0.0);
                        fElementTextOffsets.put(station, totalRatio);
                        break;
                    }
                }
            }
        } else {
            // Walks the steps once across all stations. stepIndex carries over, so each step adds
            // to exactly one station, and each station starts at the offset of its first step.
            int stepIndex = 0;
            for (int i = 0; i < fStationPositions.size(); ++i) {
                ScriptElement station = fStationPositions.get(i).station; 
                // The last active station has no following station, so it takes every remaining
                // step.
                int nextStationIndex = Integer.MAX_VALUE;
                if (i < fStationPositions.size() - 1) {
                    nextStationIndex = fStationPositions.get(i + 1).station.getIndex();
                }
                double ratio = 0;
                if (stepIndex < steps.size()) {
                    ScriptElement step = steps.get(stepIndex);
                    ScriptElement mappedStep = fDocument.mapElement(step);
                    fElementTextOffsets.put(station, fElementTextOffsets.get(mappedStep));

                    for (; stepIndex < steps.size(); ++stepIndex) {
                        step = steps.get(stepIndex);
                        mappedStep = fDocument.mapElement(step);
                        ScriptElement mappedParent = mappedStep.getParent();
                        // The loop stops at the first step whose mapped parent is another station
                        // at or beyond the next active station's index. Steps under stations
                        // skipped by useStation therefore count toward the preceding active
                        // station.
                        if ((mappedParent != station) && (mappedParent.getIndex() >= nextStationIndex)) {
                            break;
                        }
                        ratio += fElementTextRatios.get(mappedStep);
                    }
                } else {
                    // A station left with no steps starts where the summed shares of its earlier
                    // siblings end, and gets a width of 0.
                    updateElementOffsetSumUpRatios(station);
                }
                fElementTextRatios.put(station, ratio);
            }
        }
    }

    /**
     * In custom mode, only custom stations are kept, and only those with no model option or the
     * document's current option. In standard mode, only non-custom stations are kept.
     */
    private boolean useStation(ScriptElement station, boolean customModel, UUID structureModelOption) {
        if (Station.isCustom(station)) {
            if (customModel) {
                UUID currentOption = station.getValue(fDocument.getStructureModelOptionPropertyInfo());
                if ((currentOption == null) || currentOption.equals(structureModelOption)) {
                    return true;
                }
            }
        } else if (!customModel) {
            return true;
        }
        return false;
    }

    /**
     * Gives every descendant an equal part of its parent's width, recursively, and the parent's
     * start offset. Example: a 0.3 parent with three children gives each child 0.1, all starting
     * where the parent starts.
     */
    private void generateChildRatios(ScriptElement parent, double offset, double ratio) {
        ScriptElementList children = parent.getChildren();
        if (children == null) {
            return;
        }
        ratio /= children.size();
        for (ScriptElement child : children) {
            fElementTextRatios.put(child, ratio);
            fElementTextOffsets.put(child, offset);
            generateChildRatios(child, offset, ratio);
        }
    }
    
    /**
     * A parent's width is the sum of its children's widths, and any child without a value is
     * recorded as 0. Its offset is that of its first child that has one; with no such child, it is
     * summed from earlier siblings.
     */
    private void generateParentRatio(ScriptElement parent) {
        ScriptElementList children = parent.getChildren();
        double ratio = 0.0;
        int childCount = children.size();
        boolean offsetFound = false;
        for (int i = 0; i < childCount; ++i) {
            ScriptElement child = children.get(i);
            Double childRatio = fElementTextRatios.get(child);
            if (childRatio != null) {
                ratio += childRatio;
            } else {
                fElementTextRatios.put(child, 0.0);
            }
            if (offsetFound) {
                continue;
            }
            Double offset = fElementTextOffsets.get(child);
            if (offset != null) {
                fElementTextOffsets.put(parent, offset);
                offsetFound = true;
            }
        }
        if (!offsetFound) {
            updateElementOffsetSumUpRatios(parent);
        }
        fElementTextRatios.put(parent, ratio);
    }

    /**
     * Sets an element's offset to the sum of the known widths of all siblings before it in its
     * container. Example: earlier siblings of 0.2 and 0.3 give 0.5. Siblings without a width add
     * nothing.
     */
    private void updateElementOffsetSumUpRatios(ScriptElement element) {
        double offset = 0.0;
        ScriptElementList siblings = element.getContainer();
        for (int i = element.getIndex() - 1; i >= 0; --i) {
            ScriptElement sibling = siblings.get(i);
            if (fElementTextRatios.containsKey(sibling)) {
                offset += fElementTextRatios.get(sibling);
            }
        }
        fElementTextOffsets.put(element, offset);
    }
    
    /**
     * Lays stations out left to right inside the inset. Each gets the minimum width plus its share
     * of the remaining width. Example: a 416 px client area leaves 400 px; with 12 stations that
     * is 364 px to share, so a 0.125 station gets 3 + round(45.5) = 49 px. Returns the usable
     * width for the other offset helpers.
     */
    private int updateStationPositions() {
        Rectangle bounds = getClientArea();
        bounds.x += sInsetH;
        bounds.width -= 2 * sInsetH;
        int currentOffset = bounds.x;
        int xRange = bounds.width - fStationPositions.size() * sStationMinWidth;
        for (StationPosition position : fStationPositions) {
            int width = sStationMinWidth;
            Double ratio = fElementTextRatios.get(position.station);
            if (ratio != null) {
                width += Math.round(xRange * ratio);
            } else {
                sLogger.error("No ratio stored for Station " + position.station.getIndex() + "!");
            }
            position.x = currentOffset;
            position.width = width;
            currentOffset += width;
        }
        return bounds.width;
    }
    
    /**
     * Returns the fraction of elements whose text property is not at its default value, or 0 for
     * an empty list. Example: 3 of 4 filled gives 0.75.
     */
    private double getFilledElementRatio(ScriptElementList steps) {
        if (steps.size() <= 0) {
            return 0.0;
        }
        int i = 0;
        for (ScriptElement step : steps) {
            if (!((TextProperty)step.findProperty(PropertyIDs.TEXT)).isDefaultValue()) {
                ++i;
            }
        }
        return (double) i / steps.size();
    }

    /**
     * Returns an element's start in pixels relative to the inner area: the stored fraction times
     * the width left after station minimums, plus 3 px for each active station before the
     * element's station. Example: an offset of 0.5 with 364 px gives 182, plus 18 for six earlier
     * stations, so 200. Elements not under a station get no minimum-width adjustment.
     */
    private int getElementOffset(ScriptElement element, int totalWidth) {
        int xRange = totalWidth - fStationPositions.size() * sStationMinWidth;
        int offset = (int)Math.round(xRange * (fElementTextOffsets.containsKey(element) ? fElementTextOffsets.get(element) : 0.0));
        ScriptElement station = fDocument.mapElement(element);
        // Climbs through mapped parents until it reaches a Station or runs out of parents.
        while ((station != null) && !(station instanceof Station)) {
            station = fDocument.mapElement(station.getParent());
        }
        if (station instanceof Station) {
            for (StationPosition pos : fStationPositions) {
                if (pos.station.getIndex() >= station.getIndex()) {
                    break;
                }
                offset += sStationMinWidth;
            }
        }
        return offset;
    }

    /**
     * Adds half of the element's width to its start. Turning points are drawn at this center.
     */
    private int getElementCenterOffset(ScriptElement element, int totalWidth) {
        int offset = getElementOffset(element, totalWidth);
        if (fElementTextRatios.containsKey(element)) {
            int xRange = totalWidth - fStationPositions.size() * sStationMinWidth;
            offset += Math.round(xRange * fElementTextRatios.get(element) / 2);
        }
        return offset;
    }

    /**
     * Adds the element's full width to its start. Elements without a stored width end where they
     * start.
     */
    private int getElementEndOffset(ScriptElement element, int totalWidth) {
        int offset = getElementOffset(element, totalWidth);
        if (fElementTextRatios.containsKey(element)) {
            int xRange = totalWidth - fStationPositions.size() * sStationMinWidth;
            offset += Math.round(xRange * fElementTextRatios.get(element));
        }
        return offset;
    }
    
    /**
     * Pixel position of an active station. x already includes the client-area origin and the
     * inset, unlike the relative values returned by getElementOffset.
     */
    private class StationPosition {
        final ScriptElement station;
        int x;
        int width;
        
        StationPosition(ScriptElement station) {
            this.station = station;
        }
    }
    
    /**
     * Supplies the painter with x positions for ten curve points: the start, eight turning-point
     * slots and the end. It also records the y values the painter reports, which elementUnderMouse
     * uses for hit-testing. A value of −1 means not placed.
     */
    private class PlotCurveOffsetProvider implements PlotCurvePainter.OffsetProvider {
        private final Plot fPlot;
        private int fStartOffset;
        private int fEndOffset;
        private int fImpulseOffsetX;
        private int fPlotPointOneOffsetX;
        private int fPinchPointOneOffsetX;
        private int fMidpointOffsetX;
        private int fPinchPointTwoOffsetX;
        private int fPlotPointTwoOffsetX;
        private int fKlimaxOffsetX;
        private int fLastTwistOffsetX;
        private int fImpulseOffsetY;
        private int fPlotPointOneOffsetY;
        private int fPinchPointOneOffsetY;
        private int fMidpointOffsetY;
        private int fPinchPointTwoOffsetY;
        private int fPlotPointTwoOffsetY;
        private int fKlimaxOffsetY;
        private int fLastTwistOffsetY;
        
        PlotCurveOffsetProvider(Plot plot) {
            fPlot = plot;
        }
        
        /**
         * Recomputes every x position for the given usable width and resets all y values to −1
         * until the next paint reports them. The start and end default to 0 and the full width
         * when the plot has no visible frame.
         */
        public void update(ScriptElementList frames, int width) {
            fStartOffset = 0;
            fImpulseOffsetX = -1;
            fImpulseOffsetY = -1;
            fPlotPointOneOffsetX = -1;
            fPlotPointOneOffsetY = -1;
            fPinchPointOneOffsetX = -1;
            fPinchPointOneOffsetY = -1;
            fMidpointOffsetX = -1;
            fMidpointOffsetY = -1;
            fPinchPointTwoOffsetX = -1;
            fPinchPointTwoOffsetY = -1;
            fPlotPointTwoOffsetX = -1;
            fPlotPointTwoOffsetY = -1;
            fKlimaxOffsetX = -1;
            fKlimaxOffsetY = -1;
            fLastTwistOffsetX = -1;
            fLastTwistOffsetY = -1;
            fEndOffset = width;

            for (int i = 0, rangeCount = frames.size(); i < rangeCount; ++i) {
                ScriptElement element = frames.get(i);
                if (!fPlot.isVisible(element)) {
                    continue;
                }
                // The curve starts at the first frame where the plot is visible.
                fStartOffset = getElementOffset(element, width);
                break;
            }

            for (int i = frames.size() - 1; i >= 0 ; --i) {
                ScriptElement element = frames.get(i);
                if (!fPlot.isVisible(element)) {
                    continue;
                }
                // The curve ends at the end of the last frame where the plot is visible.
                fEndOffset = getElementEndOffset(element, width);
                break;
            }
            
            // Places each turning point at the center of its assigned element when the plot shows
            // that element and it has an offset. Otherwise it uses the right edge of a station,
            // clamped to the curve's start and end. If neither applies it stays at −1, and
            // offsetForCurvePoint interpolates it later.
            for (ScriptElement turningPointElement : fPlot.getTurningPoints()) {
                TurningPoint turningPoint = (TurningPoint) turningPointElement;
                int offset = -1;
                ScriptElement assignedElement = turningPoint.getAssignedElement();
                int stationIndex = turningPoint.getStationIndex();
                // The station index is reduced to a turning-point slot by the stage factor before
                // matching it against the slot constants below.
                int tpIndex = stationIndex / StructureDefaults.kStageFactor;
                // In custom models, the station index is rescaled from the station count onto a
                // 12-slot scale. Example: 24 stations and station 6 give round(6 × 12 / 24) = 3; 6
                // stations and station 3 give round(3 × 12 / 6) = 6.
                if (fIsCustomModel) {
                    tpIndex = (int) Math.round((double) tpIndex * 12.0 / (double) fStationPositions.size());
                }
                if (fPlot.isVisible(assignedElement) && fElementTextOffsets.containsKey(assignedElement)) {
                    offset = getElementCenterOffset(turningPoint.getAssignedElement(), width);
                }
                else if ((stationIndex >= 0) && (stationIndex < fStationPositions.size())) {
                    StationPosition station = fStationPositions.get(stationIndex);
                    offset = station.x + station.width;
                    if (offset < fStartOffset) {
                        offset = fStartOffset;
                    }
                    if (offset > fEndOffset) {
                        offset = fEndOffset;
                    }
                }
                // A slot that matches none of the cases leaves every field unchanged.
                switch (tpIndex) {
                    case StructureDefaults.kAffiliationIncident:   fImpulseOffsetX = offset; break;
                    case StructureDefaults.kAffiliationPlotPoint1:   fPlotPointOneOffsetX = offset; break;
                    case StructureDefaults.kAffiliationPinchPoint1:   fPinchPointOneOffsetX = offset; break;
                    case StructureDefaults.kAffiliationMidPoint:   fMidpointOffsetX = offset; break;
                    case StructureDefaults.kAffiliationPinchPoint2:   fPinchPointTwoOffsetX = offset; break;
                    case StructureDefaults.kAffiliationPlotPoint2:   fPlotPointTwoOffsetX = offset; break;
                    case StructureDefaults.kAffiliationClimax:  fKlimaxOffsetX = offset; break;
                    case StructureDefaults.kAffiliationLastTwist:  fLastTwistOffsetX = offset; break;
                }
            }
        }
        
        /**
         * Returns the x position of a curve point and stores the y when it is not negative. An
         * unplaced point is placed halfway between the previous point and its even ninth of the
         * range. Example: start 0, end 900, nothing placed: point 1 is (0 + 200) / 2 = 100, and
         * point 2 is (100 + 300) / 2 = 200.
         */
        @Override
        public int offsetForCurvePoint(int pointIndex, int yOffset) {
            int offset = 0;
            switch (pointIndex) {
                case 0: offset = fStartOffset; break;
                case 1: offset = fImpulseOffsetX; if (yOffset >= 0) fImpulseOffsetY = yOffset; break;
                case 2: offset = fPlotPointOneOffsetX; if (yOffset >= 0) fPlotPointOneOffsetY = yOffset; break;
                case 3: offset = fPinchPointOneOffsetX; if (yOffset >= 0) fPinchPointOneOffsetY = yOffset; break;
                case 4: offset = fMidpointOffsetX; if (yOffset >= 0) fMidpointOffsetY = yOffset; break;
                case 5: offset = fPinchPointTwoOffsetX; if (yOffset >= 0) fPinchPointTwoOffsetY = yOffset; break;
                case 6: offset = fPlotPointTwoOffsetX; if (yOffset >= 0) fPlotPointTwoOffsetY = yOffset; break;
                case 7: offset = fKlimaxOffsetX; if (yOffset >= 0) fKlimaxOffsetY = yOffset; break;
                case 8: offset = fLastTwistOffsetX; if (yOffset >= 0) fLastTwistOffsetY = yOffset; break;
                case 9: offset = fEndOffset; break;
                default: offset = -1; break;
            }
            if (offset >= 0) {
                return offset;
            }
            int cappedIndex = Math.min(pointIndex, 8); 
            // The recursion passes −1 as y, so looking up earlier points does not overwrite their
            // recorded y values.
            if (pointIndex > 0) { // interpolate with the previous point
                return (offsetForCurvePoint(pointIndex - 1, -1) + (fStartOffset + (cappedIndex + 1) * (fEndOffset - fStartOffset) / 9)) / 2;
            }
            // Reached only for point 0 or below when that point's position is negative.
            return fStartOffset + cappedIndex * (fEndOffset - fStartOffset) / 8;
        }
    }
            
    /**
     * Pairs a plot with its offset provider and paints its curve and points. It is rebuilt on
     * every updateCurves, and only its provider is refreshed on resize.
     */
    private class PlotCurve {
        private final Plot fPlot;
        private final PlotCurveOffsetProvider fOffsetProvider;
        
        PlotCurve(Plot plot) {
            fPlot = plot;
            fOffsetProvider = new PlotCurveOffsetProvider(fPlot);
        }
        
        void update(ScriptElementList frames, int width) {
            fOffsetProvider.update(frames, width);
        }
        
        /**
         * With gaps enabled, the curve is drawn twice: at full opacity clipped to where the plot
         * has visible frames, then at alpha 40 clipped to everything else. Clipping and alpha are
         * reset afterwards, and both regions are disposed.
         */
        void paintCurve(GC parent, Composite parentComposite, Rectangle bounds) {
            if (fUseGapsInLines) {
                Region plotRegion = new Region(parent.getDevice());
                getPlotRegion(plotRegion, bounds);
                parent.setClipping(plotRegion);
                parent.setAlpha(255);
                paintCurveOrPoints(parent, parentComposite, bounds, true);
                Region gapRegion = new Region(parent.getDevice());
                // The faded region is the full bounds minus the plot's visible stretches.
                gapRegion.add(bounds);
                gapRegion.subtract(plotRegion);
                parent.setClipping(gapRegion);
                parent.setAlpha(40);
                paintCurveOrPoints(parent, parentComposite, bounds, true);
                parent.setClipping((Region)null);
                parent.setAlpha(255);
                plotRegion.dispose();
                gapRegion.dispose();
            }
            else {
                paintCurveOrPoints(parent, parentComposite, bounds, true);
            }
        }

        void paintPoints(GC parent, Composite parentComposite, Rectangle bounds) {
            paintCurveOrPoints(parent, parentComposite, bounds, false);
        }
        
        /**
         * A painter is created and disposed for each call. The drawing area is inset 20 px
         * vertically, which matches the y offset passed to the painter.
         */
        private void paintCurveOrPoints(GC parent, Composite parentComposite, Rectangle bounds, boolean paintCurve) {
            PlotCurvePainter painter = new PlotCurvePainter(getDisplay(), fCurveView.getBackground().getRGB());
            int offset = 20;
            int offsetH = 0;
            I18n i18n = fDocument.getI18n();
            Rectangle area = new Rectangle(bounds.x + offsetH, bounds.y + offset, bounds.width - 2 * offsetH, bounds.height - 2 * offset);
            if (paintCurve) {
                int lineWidth = 2;
                // The main plot's curve is drawn with a 4 px line and the others with 2 px.
                if (fPlot == fDocument.getMainPlot()) {
                    lineWidth = 4;
                }
                painter.paintPlotCurve(i18n, parentComposite, fPlot, parent, area, offsetH, offset, 0, lineWidth, false, false, fOffsetProvider);
            }
            else {
                // The points call passes no line width and sets the flag the curve call leaves
                // false.
                painter.paintPlotCurve(i18n, parentComposite, fPlot, parent, area, offsetH, offset, 0, 0, true, false, fOffsetProvider);
            }
            painter.dispose();
        }
        
        /**
         * Scans the frames in order and adds one full-height rectangle per run of frames where the
         * plot is visible. A run reaches the start of the next hidden frame, and a trailing run
         * reaches the end of the last visible frame. Frames without an offset are skipped.
         */
        private void getPlotRegion(Region plotRegion, Rectangle bounds) {
            boolean insidePlot = false;
            int plotStart = bounds.x;
            int plotEnd = plotStart;
            for (ScriptElement frame : ElementManager.getAllFrames(fDocument)) {
                if (!fElementTextOffsets.containsKey(frame)) {
                    Logger.getLogger(getClass()).debug("  unknown offset: " + frame.getEnumerationLabel());
                    continue;
                }
                boolean isVisible = fPlot.isVisible(frame);
                if (isVisible) {
                    plotEnd = bounds.x + getElementEndOffset(frame, bounds.width);
                }
                if (insidePlot != isVisible) {
                    if (isVisible) {
                        plotStart = bounds.x + getElementOffset(frame, bounds.width); 
                    }
                    else {
                        int plotWidth = bounds.x + getElementOffset(frame, bounds.width) - plotStart;
                        if (plotWidth > 0) {
                            plotRegion.add(plotStart, bounds.y, plotWidth, bounds.height);
                        }
                    }
                    insidePlot = isVisible;
                }
            }
            if (insidePlot) {
                int plotWidth = plotEnd - plotStart;
                if (plotWidth > 0) {
                    plotRegion.add(plotStart, bounds.y, plotWidth, bounds.height);
                }
            }
        }
    }
    
    /**
     * Canvas that paints the background stripes, grid, selection band, curves and turning points,
     * and handles hover tooltips, clicks and arrow keys. fSteps and fScenes are set by
     * updateCurves before each redraw.
     */
    private class CurveView extends Canvas {
        /**
         * These colors are owned by the canvas and disposed in its dispose listener.
         */
        private Color fBackgroundColor = new Color(getDisplay(), 255, 255, 255);
        private Color fAlternateBackgroundColor = new Color(getDisplay(), 252, 252, 252);
        private Color fGridColor = new Color(getDisplay(), 230, 230, 230);
        private Font fSmallFont;
        private com.obrivik.model.ScriptElementList fSteps;
        private com.obrivik.model.ScriptElementList fScenes;
        private Rectangle fSelectedElementRect;
        
        CurveView(Composite parent) {
            // SWT.NO_BACKGROUND is used because paint fills the whole client area itself.
            super(parent, SWT.NO_BACKGROUND);
            FontData data = getFont().getFontData()[0];
            // Uses 70% of the default font height, but never less than 7 points. Example: 10 gives
            // 7 and 12 gives 8.
            fSmallFont = new Font(getDisplay(), data.getName(), Math.max(7, data.getHeight() * 7 / 10), SWT.NORMAL);
            this.setFont(WidgetFactory.getSystemSmallBoldFont());
            final PaintListener paintListener = new PaintListener() {
                @Override
                public void paintControl(PaintEvent e) {
                    // A pending rebuild is run before painting, so the canvas never draws from
                    // outdated maps.
                    updateIfNecessary();
                    CurveView.this.paint(e);
                }
            };
            this.addMouseMoveListener(new MouseMoveListener() {
                @Override
                public void mouseMove(MouseEvent e) {
                    // A pending rebuild is also run before hit-testing, because the tooltip
                    // depends on current offsets.
                    updateIfNecessary();
                    ScriptElement element = elementUnderMouse(e.x, e.y);
                    ToolTipUtils.setWrappedToolTip(getToolTipForElement(element), CurveView.this);
                }
            });
            this.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseDown(MouseEvent e) {
                    // Takes focus on click so later arrow keys reach this canvas.
                    if (!isFocusControl()) {
                        setFocus();
                    }
                    
                    ScriptElement scriptElement = elementUnderMouse(e.x, e.y);
                    // Clicking a turning point selects its assigned element, and only when that
                    // element belongs to this document.
                    if (scriptElement instanceof TurningPoint) {
                        ScriptElement assignedElement = ((TurningPoint)scriptElement).getAssignedElement();
                        if ((assignedElement == null) || (assignedElement.getRootElement() != fDocument)) {
                            return;
                        }
                        scriptElement = assignedElement;
                    }
                    selectElement(scriptElement);
                }
            });
            this.addKeyListener(new KeyAdapter() {
                @Override
                public void keyPressed(KeyEvent e) {
                    int offset = 0;
                    // Up and left move to the previous visible element, down and right to the
                    // next. Other keys do nothing.
                    switch (e.keyCode) {
                        case SWT.ARROW_UP:
                        case SWT.ARROW_LEFT:
                            offset = -1;
                            break;
                        case SWT.ARROW_DOWN:
                        case SWT.ARROW_RIGHT:
                            offset = 1;
                            break;
                    }
                    if (offset != 0) {
                        ScriptElement newElement = ElementManager.getNextVisibleElement(fSelectionProvider.getSelectedElement(), fDocument, offset);
                        if (newElement != null) {
                            selectElement(newElement);
                        }
                    }
                }
            });
            this.addPaintListener(paintListener);
            this.addDisposeListener(new DisposeListener() {
                @Override
                public void widgetDisposed(DisposeEvent e) {
                    CurveView.this.removePaintListener(paintListener);
                    fBackgroundColor.dispose();
                    fAlternateBackgroundColor.dispose();
                    fGridColor.dispose();
                    fSmallFont.dispose();
                }
            });
        }
        
        private void selectElement(ScriptElement scriptElement) {
            fSelectionProvider.selectElement(scriptElement, 0);
        }

        /**
         * Turns the element into a full-height band from its pixel start to its pixel end, shifted
         * right by the inset. A station proxy is first replaced by the element it stands for. The
         * band is null when the element has no stored offset.
         */
        void setSelectedElement(ScriptElement element, boolean redraw) {
            if (element instanceof StationProxy) {
                element = ((Proxy)element).getProxiedElement();
            }
            Rectangle rect = null;
            if (fElementTextOffsets.containsKey(element)) {
                rect = getClientArea();
                int totalWidth = rect.width - 2 * sInsetH;
                rect.x = getElementOffset(element, totalWidth);
                rect.width = getElementEndOffset(element, totalWidth) - rect.x;
                rect.x += sInsetH;
            }
            setSelectedElementRect(rect, redraw);
        }
        
        /**
         * Only changed bands are repainted: both the old and new areas when redraw is requested.
         * Equal bands and a null-to-null change return early.
         */
        private void setSelectedElementRect(Rectangle rect, boolean redraw) {
            if ((fSelectedElementRect == null) && (rect == null)) {
                return;
            }
            if (fSelectedElementRect != null) {
                if (fSelectedElementRect.equals(rect)) {
                    return;
                }
                if (redraw) {
                    redraw(fSelectedElementRect);
                }
            }
            fSelectedElementRect = rect;
            if (redraw) {
                redraw(fSelectedElementRect);
            }
        }

        private void redraw(Rectangle rect) {
            if (rect != null) {
                redraw(rect.x, rect.y, rect.width, rect.height, false);
            }
        }
        
        /**
         * Paints in layers: background, grid, selection band, all curves, then all points, so
         * points sit on top of every line. paintBackground moves the bounds inside the inset, so
         * everything after it works on the inner area.
         */
        void paint(PaintEvent e) {
            GC gc = e.gc;
            gc.setAdvanced(true);
            gc.setTextAntialias(SWT.ON);

            Rectangle bounds = getClientArea();
            paintBackground(gc, bounds);
            paintGrid(gc, bounds);
            paintSelectedElement(gc);
            if (fCurves.size() == 0) {
                return;
            }
            
            for (PlotCurve curve : fCurves) {
                // The main plot's curve is moved to the front so it is drawn first, with the full
                // bounds. The loop breaks right after the move.
                if ((curve.fPlot == fDocument.getMainPlot()) && (fCurves.indexOf(curve) != 0)) {
                    fCurves.remove(curve);
                    fCurves.add(0, curve);
                    break;
                }
            }
            
            gc.setFont(WidgetFactory.getSystemSmallBoldFont());
            // Each later curve is shifted down by half the height divided by the curve count,
            // capped at 16 px. Example: 300 px and 3 curves gives 50, capped to 16.
            int offset = bounds.height / 2 / fCurves.size();
            if (offset > 16) {
                offset = 16;
            }
            Rectangle allBounds = new Rectangle(bounds.x, bounds.y, bounds.width, bounds.height);
            // Adds an alternating extra shift so overlapping curves separate. The per-curve
            // additions run 0, +3, −6, +9, −12, and so on.
            int variance = 0;
            for (PlotCurve curve : fCurves) {
                if (!fEnabledCurves.get(curve.fPlot)) {
                    continue;
                }
                curve.paintCurve(gc, this, bounds);
                bounds.y += offset;
                bounds.height -= 2 * offset;
                bounds.y += variance;
                variance *= -1;
                if (variance >= 0) {
                    variance += 3;
                }
                else {
                    variance -= 3;
                }
            }
            
            // The points pass repeats the curve pass's geometry from the original bounds, so each
            // point lands on its own curve.
            bounds = allBounds;
            variance = 0;
            for (PlotCurve curve : fCurves) {
                if (!fEnabledCurves.get(curve.fPlot)) {
                    continue;
                }
                curve.paintPoints(gc, this, bounds);
                bounds.y += offset;
                bounds.height -= 2 * offset;
                bounds.y += variance;
                variance *= -1;
                if (variance >= 0) {
                    variance += 3;
                }
                else {
                    variance -= 3;
                }
            }
        }
        
        /**
         * Fills the background and narrows the bounds by the inset for the caller. When the scene
         * or frame level is active, the inner area is striped in alternating shades per scene.
         */
        private void paintBackground(GC gc, Rectangle bounds) {
            gc.setBackground(fBackgroundColor);
            boolean showAlternatedLevels = fScenes != null && (fDocument.isLevelFramesActivated() || fDocument.isLevelScenesActivated());
            
            // around the stations
            if (showAlternatedLevels) {
                gc.fillRectangle(bounds.x, bounds.y, sInsetH, bounds.height);
                gc.fillRectangle(bounds.x + bounds.width - sInsetH, bounds.y, sInsetH, bounds.height);
            }
            else {
                gc.fillRectangle(bounds);
            }

            bounds.x += sInsetH;
            bounds.width -= 2 * sInsetH;
            if (!showAlternatedLevels) {
                return;
            }

            // around scenes
            int start = bounds.x;
            int sceneNum = 0;
            // The loop starts at scene 1 because each stripe ends where the next scene begins. The
            // first stripe runs from the inner left edge to the start of scene 1. Zero-width
            // stripes are skipped without flipping the shade.
            for (int i = 1, sceneCount = fScenes.size(); i < sceneCount; ++i) {
                ScriptElement scene = fScenes.get(i);
                if (sceneNum % 2 == 0) {
                    gc.setBackground(fAlternateBackgroundColor);
                }
                else {
                    gc.setBackground(fBackgroundColor);
                }
                int end = getElementOffset(scene, bounds.width) + sInsetH;
                int width = end - start;
                if (width > 0) {
                    gc.fillRectangle(start, bounds.y, width, bounds.height);
                    ++sceneNum;
                }
                start = end;
            }
            
            // The last stripe runs from the last scene's start to the inner right edge.
            int width = bounds.x + bounds.width - start;
            if (width > 0) {
                if (sceneNum % 2 == 0) {
                    gc.setBackground(fAlternateBackgroundColor);
                }
                else {
                    gc.setBackground(fBackgroundColor);
                }
                gc.fillRectangle(start, bounds.y, width, bounds.height);
            }
        }

        private void paintGrid(GC gc, Rectangle bounds) {
            // Step lines are drawn only when the step level is active and a step list has been
            // set.
            if ((fSteps != null) && fDocument.isLevelStepsActivated()) {
                Color gridColor = new Color(gc.getDevice(), 230, 230, 230);
                gc.setForeground(gridColor);
                for (ScriptElement step : fSteps) {
                    int x = bounds.x + getElementOffset(step, bounds.width); 
                    gc.drawLine(x, bounds.y, x, bounds.y + bounds.height);
                }
                gridColor.dispose();
            }
            
            if (fIsCustomModel) {
                paintGridCustomModel(gc, bounds);
            } else {
                paintGridStandardModel(gc, bounds);
            }
        }

        /**
         * Draws a vertical line at each active station's left edge, with weight and shade chosen
         * by the model type and station index. Lines marked covered are not drawn. The last
         * station also gets a dark line at its right edge. Models of type NONE draw nothing here.
         */
        private void paintGridStandardModel(GC gc, Rectangle bounds) {
            StructureModelType modelType = new StructureInfoFromDocument(fDocument).getStructureModelType();
            if (modelType == StructureModelType.NONE) {
                return;
            }
            Color darkGridColor = new Color(gc.getDevice(), 160, 160, 160);
            Color standardGridColor = new Color(gc.getDevice(), 190, 190, 190);
            Color lightGridColor = new Color(gc.getDevice(), 210, 210, 210);
            for (int i = 0; i < fStationPositions.size(); ++i) {
                int tpIndex = i / 1;
                if (tpIndex * 1 != i) {
                    continue;
                }
                boolean covered = false;
                gc.setLineWidth(1);
                gc.setForeground(lightGridColor);
                // In five-act and five-sequence models, station 0 gets a standard line, stations
                // 2, 6, 8 and 10 get thick dark lines, and every other station is hidden.
                if ((modelType == StructureModelType.FIVE_ACTS) || (modelType == StructureModelType.FIVE_SEQUENCES)) {
                    switch (tpIndex) {
                        case 0:
                            gc.setForeground(standardGridColor);
                            break;
                        case 2:
                        case 6:
                        case 8:
                        case 10:
                            gc.setLineWidth(2);
                            gc.setForeground(darkGridColor);
                            break;
                        default:
                            covered = true;
                            break;
                    }
                }
                else {
                    // In the other models, stations 4 and 9 are thick dark and 7 is thick
                    // standard. Stations 2, 6, 8 and 11 show only in eight- and twelve-unit
                    // models, and the remaining stations only in twelve-unit models.
                    switch (tpIndex) {
                        case 0:
                            gc.setForeground(standardGridColor);
                            break;
                        case 2:
                        case 6:
                        case 8:
                        case 11:
                            covered = modelType != StructureModelType.EIGHT_ACTS && modelType != StructureModelType.EIGHT_SEQUENCES &&
                            modelType != StructureModelType.TWELVE_ACTS && modelType != StructureModelType.TWELVE_SEQUENCES &&
                            modelType != StructureModelType.TWELVE_STAGES && modelType != StructureModelType.TWELVE_STAGES_CHRISTOPHER_VOGLER;
                            break;
                        case 4:
                        case 9:
                            gc.setLineWidth(2);
                            gc.setForeground(darkGridColor);
                            break;
                        case 7:
                            gc.setLineWidth(2);
                            gc.setForeground(standardGridColor);
                            break;
                        default:
                            covered = modelType != StructureModelType.TWELVE_ACTS && modelType != StructureModelType.TWELVE_SEQUENCES &&
                            modelType != StructureModelType.TWELVE_STAGES && modelType != StructureModelType.TWELVE_STAGES_CHRISTOPHER_VOGLER;
                            break;
                    }
                }
                StationPosition station = fStationPositions.get(i);
                int x = station.x;
                if (!covered) {
                    gc.drawLine(x, bounds.y, x, bounds.y + bounds.height);
                }
                if (i == fStationPositions.size() - 1) {
                    gc.setForeground(darkGridColor);
                    gc.drawLine(x + station.width, bounds.y, x + station.width, bounds.y + bounds.height);
                }
            }
            darkGridColor.dispose();
            standardGridColor.dispose();
            lightGridColor.dispose();
        }

        /**
         * Custom models draw every station boundary in the same way: the first in the standard
         * shade, the rest light, plus a dark closing line after the last station.
         */
        private void paintGridCustomModel(GC gc, Rectangle bounds) {
            Color darkGridColor = new Color(gc.getDevice(), 160, 160, 160);
            Color standardGridColor = new Color(gc.getDevice(), 190, 190, 190);
            Color lightGridColor = new Color(gc.getDevice(), 210, 210, 210);

            for (int i = 0; i < fStationPositions.size(); ++i) {
                gc.setLineWidth(1);
                if (i == 0) {
                    gc.setForeground(standardGridColor);
                } else {
                    gc.setForeground(lightGridColor);
                }
                StationPosition station = fStationPositions.get(i);
                int x = station.x;
                gc.drawLine(x, bounds.y, x, bounds.y + bounds.height);
                if (i == fStationPositions.size() - 1) {
                    gc.setForeground(darkGridColor);
                    gc.drawLine(x + station.width, bounds.y, x + station.width, bounds.y + bounds.height);
                }
            }
            darkGridColor.dispose();
            standardGridColor.dispose();
            lightGridColor.dispose();
        }

        /**
         * Recomputes the band from the current selection without scheduling a redraw, so it
         * follows width changes. Fill and edges are drawn translucent, and the GC's alpha and
         * colors are restored afterwards.
         */
        private void paintSelectedElement(GC gc) {
            setSelectedElement(fSelectionProvider.getSelectedElement(), false);
            if (fSelectedElementRect != null) {
                Color backgroundColor = gc.getBackground();
                Color foregroundColor = gc.getForeground();
                gc.setAlpha(30);
                gc.setBackground(gc.getDevice().getSystemColor(SWT.COLOR_LIST_SELECTION));
                gc.fillRectangle(fSelectedElementRect);
                gc.setAlpha(150);
                gc.setForeground(gc.getDevice().getSystemColor(SWT.COLOR_LIST_SELECTION));
                gc.drawLine(fSelectedElementRect.x, fSelectedElementRect.y, fSelectedElementRect.x, fSelectedElementRect.y + fSelectedElementRect.height);
                // The right edge is drawn only for bands wider than 2 px, so a narrow band does
                // not get a double line.
                if (fSelectedElementRect.width > 2) {
                    gc.drawLine(fSelectedElementRect.x + fSelectedElementRect.width - 1, fSelectedElementRect.y, fSelectedElementRect.x + fSelectedElementRect.width - 1, fSelectedElementRect.y + fSelectedElementRect.height);
                }
                gc.setAlpha(255);
                gc.setBackground(backgroundColor);
                gc.setForeground(foregroundColor);
            }
        }

        /**
         * Prefers the nearest placed turning point within 10 px on an enabled curve. Failing that,
         * it returns the last element on the finest active level whose start is at or left of the
         * pointer. It returns null when no level is active or the pointer is left of the first
         * element.
         */
        private ScriptElement elementUnderMouse(int x, int y) {
            float minDist = Float.MAX_VALUE;
            PlotCurve minCurve = null;
            int minIndex = -1;
            // The pointer x is moved into the inner-area coordinates used by the stored offsets.
            x -= sInsetH;

            try {
                for (PlotCurve curve : fCurves) {
                    if (!fEnabledCurves.get(curve.fPlot)) {
                        continue;
                    }
                    int[] offsetsX = { curve.fOffsetProvider.fImpulseOffsetX, curve.fOffsetProvider.fPlotPointOneOffsetX, 
                                       curve.fOffsetProvider.fPinchPointOneOffsetX, curve.fOffsetProvider.fMidpointOffsetX, 
                                       curve.fOffsetProvider.fPinchPointTwoOffsetX, curve.fOffsetProvider.fPlotPointTwoOffsetX,
                                       curve.fOffsetProvider.fKlimaxOffsetX, curve.fOffsetProvider.fLastTwistOffsetX };
                    int[] offsetsY = { curve.fOffsetProvider.fImpulseOffsetY, curve.fOffsetProvider.fPlotPointOneOffsetY, 
                                       curve.fOffsetProvider.fPinchPointOneOffsetY, curve.fOffsetProvider.fMidpointOffsetY, 
                                       curve.fOffsetProvider.fPinchPointTwoOffsetY, curve.fOffsetProvider.fPlotPointTwoOffsetY,
                                       curve.fOffsetProvider.fKlimaxOffsetY, curve.fOffsetProvider.fLastTwistOffsetY };
                    for (int i = 0; i < offsetsX.length; ++i) {
                        // Points that were never placed or never painted are skipped.
                        if ((offsetsX[i] < 0) || (offsetsY[i] < 0)) {
                            continue;
                        }
                        float dist = x - offsetsX[i];
                        float distY = y - offsetsY[i];
                        dist = dist * dist + distY * distY;
                        if (dist < minDist) {
                            minCurve = curve;
                            minIndex = i;
                            minDist = dist;
                        }
                    }
                }

                // The distance is compared squared, so 100 means 10 px.
                if ((minDist < 100) && (minCurve != null) && (minIndex >= 0)) {
                    // The matching slot index is used as a position in a copy of the plot's
                    // turning points sorted by station index. If that copy is shorter than the
                    // index, the exception is caught below and the element search runs instead.
                    ScriptElementList tps = new ScriptElementList(minCurve.fPlot.getTurningPoints());
                    try {
                        Collections.sort(tps, new Comparator<ScriptElement>() {
                            @Override
                            public int compare(ScriptElement o1, ScriptElement o2) {
                                TurningPoint tp1 = (TurningPoint)o1;
                                TurningPoint tp2 = (TurningPoint)o2;
                                return tp1.getStationIndex() - tp2.getStationIndex();
                            }
                        });
                    } catch (Exception e) {
                        Logger.getLogger(getClass()).error("Failed to sort turning-points", e);
                        return null;
                    }
                    return tps.get(minIndex);
                }
            } catch (Exception e) {
                Logger.getLogger(getClass()).error("Failed to find closest turning-point", e);
            }
            
            ScriptElementList frames;
            // The finest active level is used: frames before scenes before steps.
            if (fDocument.isLevelFramesActivated()) {
                frames = ElementManager.getAllFrames(fDocument);
            }
            else if (fDocument.isLevelScenesActivated()) {
                frames = ElementManager.getAllScenes(fDocument);
            }
            else if (fDocument.isLevelStepsActivated()) {
                frames = ElementManager.getAllSteps(fDocument);
            }
            else {
                return null;
            }
            ScriptElement closestFrame = null;
            int totalWidth = getClientArea().width - 2 * sInsetH;
            for (ScriptElement frame : frames) {
                // Stops at the first element starting right of the pointer, keeping the one before
                // it.
                if (getElementOffset(frame, totalWidth) > x) {
                    break;
                }
                closestFrame = frame;
            }

            return closestFrame;
        }
        
        /**
         * For a turning point, the tooltip is the assigned element's label plus its description.
         * Without a description, the element's outline is appended when both the label and outline
         * are non-empty. A frame uses its parent's text, and only scenes and steps get
         * label-plus-outline tooltips.
         */
        private String getToolTipForElement(ScriptElement element) {
            if (element instanceof TurningPoint) {
                ScriptElement tpElement = ((TurningPoint)element).getAssignedElement();
                String text = "";
                if (tpElement != null && tpElement.getRootElement() == fDocument) {
                    text += tpElement.getEnumerationLabel();
                }
                String describtion = element.getValue(PropertyIDs.TURNING_POINT_DESCRIPTION, "");
                if (describtion != null && describtion.length() > 0) {
                    if (text.length() > 0) {
                        text += ": " + describtion;
                    }
                    return text;
                }
                if (tpElement != null && tpElement.getRootElement() == fDocument) {
                    String outline = fDocument.getOutlineExtractor().getOutline(tpElement);
                    if ((text.length() > 0) && (outline.length() > 0)) {
                        text += ": " + describtion;
                        text += outline;
                    }
                }
                return text;
            }
            else if (element instanceof Frame) {
                // Frames have no tooltip of their own and show their parent's label and outline.
                element = element.getParent();
            }
            if (!(element instanceof Scene) && !(element instanceof Step)) {
                return null;
            }
            
            String enumerationLabel = element.getEnumerationLabel();
            String outline = fDocument.getOutlineExtractor().getOutline(element);
            if (outline.length() > 0) {
                enumerationLabel += ": " + outline;
            }
            return enumerationLabel;
        }
    }

    /**
     * Canvas band whose labels are aligned to active station positions. Subclasses assign the
     * three colors and the labels, and the dispose listener here releases the colors.
     */
    private class LegendView extends Canvas {
        protected Color fBackgroundColor;
        protected Color fGridColor;
        protected Color fLabelColor;
        protected LegendViewLabel[] fLabels;
        
        LegendView(Composite parent) {
            super(parent, SWT.NO_BACKGROUND);
            
            final PaintListener paintListener = new PaintListener() {
                @Override
                public void paintControl(PaintEvent e) {
                    LegendView.this.paint(e);
                }
            };
            addPaintListener(paintListener);
            addDisposeListener(new DisposeListener() {
                @Override
                public void widgetDisposed(DisposeEvent e) {
                    LegendView.this.removePaintListener(paintListener);
                    fBackgroundColor.dispose();
                    fGridColor.dispose();
                    fLabelColor.dispose();
                }
            });
            addMouseMoveListener(new MouseMoveListener() {
                @Override
                public void mouseMove(MouseEvent e) {
                    ScriptElement element = elementUnderMouse(e.x);
                    ToolTipUtils.setWrappedToolTip(getToolTipForElement(element), LegendView.this);
                }
            });
        }
        
        /**
         * With no labels the height is 0, which hides the band. Otherwise it is three times the
         * font height in points; for example, 8 gives 24.
         */
        @Override
        public Point computeSize(int hint, int hint2, boolean changed) {
            int width = 36;
            int height = 0;
            if (fLabels != null) {
                height = getFont().getFontData()[0].getHeight() * 3;
            }
            if (hint != SWT.DEFAULT) {
                width = hint;
            }
            if (hint2 != SWT.DEFAULT) {
                height = hint2;
            }
            return new Point(width, height);
        }
        
        protected void setLabels(LegendViewLabel[] labels) {
            fLabels = labels;
        }
        
        /**
         * Each label spans from its station's x to the next label's station x. When there is no
         * next label, or its station is not active, the width is the sum of all station widths
         * from the end index onward. A separator is drawn before every label except the first.
         */
        private void paint(PaintEvent e) {
            GC gc = e.gc;
            gc.setAdvanced(true);
            Rectangle bounds = getClientArea();
            gc.setBackground(fBackgroundColor);
            gc.fillRectangle(bounds);
            if (fLabels == null) {
                return;
            }
            
            for (int i = 0; i < fLabels.length; ++i) {
                int startIndex = fLabels[i].getStationIndex();
                // Labels whose station is not active are skipped.
                if (startIndex >= fStationPositions.size()) {
                    continue;
                }
                int x = fStationPositions.get(startIndex).x;
                int width = 0;
                int endIndex = startIndex;
                if (i < fLabels.length - 1) {
                    endIndex = fLabels[i + 1].getStationIndex();
                    if (endIndex < fStationPositions.size()) {
                        width = fStationPositions.get(endIndex).x - x;
                    }
                }
                
                if (width == 0) {
                    for (int j = endIndex; j < fStationPositions.size(); ++j) {
                        width += fStationPositions.get(j).width;
                    }
                }
                
                if (i > 0) {
                    gc.setForeground(fGridColor);
                    int tpIndex = fLabels[i].getStationIndex();
                    // In standard models, separators at station indexes 4, 7 and 9 are drawn 2 px
                    // wide.
                    if (!fIsCustomModel) {
                        if ((tpIndex == 4) || (tpIndex == 7) || (tpIndex == 9)) {
                            gc.setLineWidth(2);
                        }
                    }
                    gc.drawLine(x, bounds.y, x, bounds.y + bounds.height);
                    // The label area starts one pixel right of its separator.
                    ++x;
                    gc.setLineWidth(1);
                }
                gc.setForeground(fLabelColor);
                Rectangle rect = new Rectangle(x, bounds.y, width, bounds.height);
                fLabels[i].paint(gc, rect);
            }
        }

        protected String getToolTipForElement(ScriptElement element) {
            return null;
        }
        
        /**
         * Finds the last label whose station starts at or left of x and returns the document child
         * at that station index. The index is into document children, not into active stations.
         */
        protected ScriptElement elementUnderMouse(int x) {
            int minStationIndex = 0;
            if ((fLabels == null) || (minStationIndex >= fLabels.length)) {
                return null;
            }
            Rectangle bounds = getClientArea();
            if ((x < bounds.x) || (x >= bounds.x + bounds.width)) {
                return null;
            }
            int stationIndex = fLabels[minStationIndex].getStationIndex();
            for (int i = minStationIndex; i < fLabels.length - 1; ++i) {
                int nextStationIndex = fLabels[i + 1].getStationIndex();
                if (x < fStationPositions.get(nextStationIndex).x) {
                    break;
                }
                stationIndex = nextStationIndex;
            }
            com.obrivik.model.ScriptElementList stations = fDocument.getChildren();
            if (stationIndex < stations.size()) {
                return stations.get(stationIndex);
            }
            return null;
        }
    }
    
    /**
     * A label with text variants ordered from longest to shortest.
     */
    private class LegendViewLabel {
        protected final String[] fLabels;
        protected final int fStationIndex;
        
        LegendViewLabel(String[] labels, int stationIndex) {
            fLabels = labels;
            fStationIndex = stationIndex;
        }
        
        int getStationIndex() {
            return fStationIndex;
        }
        
        /**
         * Draws the first variant that fits within the width minus 2 px, centered in the bounds.
         * If none fits, nothing is drawn.
         */
        void paint(GC gc, Rectangle bounds) {
            int width = bounds.width - 2;
            for (int i = 0; i < fLabels.length; ++i) {
                String label = fLabels[i];
                Point extent = gc.stringExtent(label);
                if (extent.x <= width) {
                    gc.drawString(label, bounds.x + (bounds.width - extent.x) / 2, bounds.y + (bounds.height - extent.y) / 2, true);
                    return;
                }
            }
        }
    }

    private class ActLegendView extends LegendView {
        ActLegendView(Composite parent) {
            super(parent);
            
            fBackgroundColor = new Color(getDisplay(), 210, 210, 210);
            fGridColor = new Color(getDisplay(), 180, 180, 180);
            fLabelColor = new Color(getDisplay(), 80, 80, 80);
            setFont(WidgetFactory.getSystemSmallBoldFont());
            updateLabels();
        }
        
        /**
         * Custom models and documents without a model get one label for the whole width. Otherwise
         * the acts start at fixed stations for each model type; for example, three acts start at
         * stations 0, 4 and 9. Other model types get no labels, and computeSize then collapses the
         * band.
         */
        void updateLabels() {
            StructureInfo structureInfo = new StructureInfoFromDocument(fDocument);
            if (fIsCustomModel || (structureInfo.getStructureModelType() == StructureModelType.NONE)) {
                boolean on = fDocument.getValue(PropertyIDs.FORCE_STEPS, false);
                if (fIsCustomModel) {
                    UUID structureModelOption = fDocument.getValue(fDocument.getStructureModelOptionPropertyInfo());
                    ScriptElement structureModel = fDocument.getStructureModels().find(structureModelOption);
                    String modelName = "";
                    if (structureModel != null) {
                        modelName = structureModel.getName();
                    }
                    // A blank model name falls back to the generic custom-mode text.
                    if (modelName.trim().length() == 0) {
                        modelName = fI18n.format(Messages.PICK_STRUCTURE_MODEL_DIALOG_CUSTOM_MODE);
                    }
                    setLabels(new LegendViewLabel[] { 
                        new LegendViewLabel(new String[] { modelName }, 0),
                    });
                }
                else if (on) {
                    setLabels(new LegendViewLabel[] { 
                        new LegendViewLabel(new String[] { fI18n.format(Messages.PLOT_CURVES_PANEL_STRUCTURE_MODEL_STEPS) }, 0),
                    });
                }
                else {
                    setLabels(new LegendViewLabel[] { 
                        new LegendViewLabel(new String[] { fI18n.format(Messages.PLOT_CURVES_PANEL_NO_STRUCTURE_MODEL) }, 0),
                    });
                }
                return;
            }
            
            switch (structureInfo.getStructureModelType()) {
                case TWO_ACTS:
                    setLabels(new LegendViewLabel[] { 
                        new LegendViewLabel(new String[] { fI18n.format(Messages.PLOT_CURVES_PANEL_ACT_1_LONG), fI18n.format(Messages.PLOT_CURVES_PANEL_ACT_1_SHORT), fI18n.format(Messages.PLOT_CURVES_PANEL_ACT_1_SHORTEST) }, 0),
                        new LegendViewLabel(new String[] { fI18n.format(Messages.PLOT_CURVES_PANEL_ACT_2_LONG), fI18n.format(Messages.PLOT_CURVES_PANEL_ACT_2_SHORT), fI18n.format(Messages.PLOT_CURVES_PANEL_ACT_2_SHORTEST) }, 7), 
                    });
                    break;
                case THREE_ACTS:
                    setLabels(new LegendViewLabel[] { 
                        new LegendViewLabel(new String[] { fI18n.format(Messages.PLOT_CURVES_PANEL_ACT_1_LONG), fI18n.format(Messages.PLOT_CURVES_PANEL_ACT_1_SHORT), fI18n.format(Messages.PLOT_CURVES_PANEL_ACT_1_SHORTEST) }, 0),
                        new LegendViewLabel(new String[] { fI18n.format(Messages.PLOT_CURVES_PANEL_ACT_2_LONG), fI18n.format(Messages.PLOT_CURVES_PANEL_ACT_2_SHORT), fI18n.format(Messages.PLOT_CURVES_PANEL_ACT_2_SHORTEST) }, 4), 
                        new LegendViewLabel(new String[] { fI18n.format(Messages.PLOT_CURVES_PANEL_ACT_3_LONG), fI18n.format(Messages.PLOT_CURVES_PANEL_ACT_3_SHORT), fI18n.format(Messages.PLOT_CURVES_PANEL_ACT_3_SHORTEST) }, 9), 
                    });
                    break;
                case FOUR_ACTS:
                    setLabels(new LegendViewLabel[] { 
                        new LegendViewLabel(new String[] { fI18n.format(Messages.PLOT_CURVES_PANEL_ACT_1_LONG), fI18n.format(Messages.PLOT_CURVES_PANEL_ACT_1_SHORT), fI18n.format(Messages.PLOT_CURVES_PANEL_ACT_1_SHORTEST) }, 0),
                        new LegendViewLabel(new String[] { fI18n.format(Messages.PLOT_CURVES_PANEL_ACT_2_LONG), fI18n.format(Messages.PLOT_CURVES_PANEL_ACT_2_SHORT), fI18n.format(Messages.PLOT_CURVES_PANEL_ACT_2_SHORTEST) }, 4), 
                        new LegendViewLabel(new String[] { fI18n.format(Messages.PLOT_CURVES_PANEL_ACT_3_LONG), fI18n.format(Messages.PLOT_CURVES_PANEL_ACT_3_SHORT), fI18n.format(Messages.PLOT_CURVES_PANEL_ACT_3_SHORTEST) }, 7), 
                        new LegendViewLabel(new String[] { fI18n.format(Messages.PLOT_CURVES_PANEL_ACT_4_LONG), fI18n.format(Messages.PLOT_CURVES_PANEL_ACT_4_SHORT), fI18n.format(Messages.PLOT_CURVES_PANEL_ACT_4_SHORTEST) }, 9), 
                    });
                    break;
                case FIVE_ACTS:
                    setLabels(new LegendViewLabel[] { 
                        new LegendViewLabel(new String[] { fI18n.format(Messages.PLOT_CURVES_PANEL_ACT_1_LONG), fI18n.format(Messages.PLOT_CURVES_PANEL_ACT_1_SHORT), fI18n.format(Messages.PLOT_CURVES_PANEL_ACT_1_SHORTEST) }, 0),
                        new LegendViewLabel(new String[] { fI18n.format(Messages.PLOT_CURVES_PANEL_ACT_2_LONG), fI18n.format(Messages.PLOT_CURVES_PANEL_ACT_2_SHORT), fI18n.format(Messages.PLOT_CURVES_PANEL_ACT_2_SHORTEST) }, 2), 
                        new LegendViewLabel(new String[] { fI18n.format(Messages.PLOT_CURVES_PANEL_ACT_3_LONG), fI18n.format(Messages.PLOT_CURVES_PANEL_ACT_3_SHORT), fI18n.format(Messages.PLOT_CURVES_PANEL_ACT_3_SHORTEST) }, 6), 
                        new LegendViewLabel(new String[] { fI18n.format(Messages.PLOT_CURVES_PANEL_ACT_4_LONG), fI18n.format(Messages.PLOT_CURVES_PANEL_ACT_4_SHORT), fI18n.format(Messages.PLOT_CURVES_PANEL_ACT_4_SHORTEST) }, 8), 
                        new LegendViewLabel(new String[] { fI18n.format(Messages.PLOT_CURVES_PANEL_ACT_5_LONG), fI18n.format(Messages.PLOT_CURVES_PANEL_ACT_5_SHORT), fI18n.format(Messages.PLOT_CURVES_PANEL_ACT_5_SHORTEST) }, 10), 
                    });
                    break;
                default:
                    setLabels(null);
            }
        }

        /**
         * Returns a property value of a non-custom station as its tooltip. The property ID starts
         * at 13 and changes for certain stations in five-unit models. Custom stations and
         * non-stations get no tooltip.
         */
        @Override
        protected String getToolTipForElement(ScriptElement element) {
            if (!(element instanceof Station) || Station.isCustom(element)) {
                return null;
            }
            int propertyID = 13;
            StructureInfo structureInfo = new StructureInfoFromDocument(fDocument);
            int stationIndex = element.getValue(ScriptElementFactory.kStageIndexPropertyInfo) / 1;
            switch (structureInfo.getStructureModelType()) {
                case FIVE_ACTS:
                case FIVE_SEQUENCES:
                    switch (stationIndex) {
                        case 0:         propertyID = 14; break;
                        case 2:
                        case 6:
                        case 8:
                        case 10:        propertyID = 279; break;
                    }
                    break;
            }
            return element.getValue(propertyID, "");
        }
    }

    /**
     * Band labelling the structure units under the act band, with one label per unit placed at
     * that unit's first station.
     */
    private class StructureLegendView extends LegendView {
        StructureLegendView(Composite parent) {
            super(parent);
            
            fBackgroundColor = new Color(getDisplay(), 210, 210, 210);
            fGridColor = new Color(getDisplay(), 180, 180, 180);
            fLabelColor = new Color(getDisplay(), 80, 80, 80);
            setFont(WidgetFactory.getSystemSmallFont());
            updateLabels();
        }
        
        void updateLabels() {
            if (fIsCustomModel) {
                updateLabelsCustomModel();
            } else {
                updateLabelsStandardModel();
            }
        }
        
        /**
         * One label per active station, with variants name plus number, first character plus
         * number, the bare number, and empty text. Example: "Beat 3", "B 3", "3". A blank custom
         * name falls back to the station type label.
         */
        void updateLabelsCustomModel() {
            UUID structureModelOption = fDocument.getValue(fDocument.getStructureModelOptionPropertyInfo());
            ScriptElement structureModel = fDocument.getStructureModels().find(structureModelOption);
            String name = "";
            if (structureModel != null) {
                name = structureModel.getValue(ScriptElementFactory.kStructureCustomNamePropertyInfo);
            }
            if (name.trim().length() == 0) {
                name = Station.getTypeLabel(fI18n);
            }
            LegendViewLabel[] labels = new LegendViewLabel[fStationPositions.size()];
            for (int i = 0; i < labels.length; ++i) {
                String number = Integer.toString(i + 1);
                labels[i] = new LegendViewLabel(new String[] { name + " " + number, name.charAt(0) + " " + number, number, "" }, i); 
            }
            setLabels(labels);
        }
        
        /**
         * Picks the unit word family and a station mapping from the model type, then builds one
         * label per mapped unit. Model types without a case, such as two to five acts, leave the
         * mapping null and the band is emptied.
         */
        void updateLabelsStandardModel() {
            String[] names = null;
            String[] actLabels = { fI18n.format(Messages.PLOT_CURVES_PANEL_ACT_1), fI18n.format(Messages.PLOT_CURVES_PANEL_ACT_2), fI18n.format(Messages.PLOT_CURVES_PANEL_ACT_3), fI18n.format(Messages.PLOT_CURVES_PANEL_ACT_4) };
            String[] sequenceLabels = { fI18n.format(Messages.PLOT_CURVES_PANEL_SEQUENCE_1), fI18n.format(Messages.PLOT_CURVES_PANEL_SEQUENCE_2), fI18n.format(Messages.PLOT_CURVES_PANEL_SEQUENCE_3), fI18n.format(Messages.PLOT_CURVES_PANEL_SEQUENCE_4) };
            String[] stageLabels = { fI18n.format(Messages.PLOT_CURVES_PANEL_STAGE_1), fI18n.format(Messages.PLOT_CURVES_PANEL_STAGE_2), fI18n.format(Messages.PLOT_CURVES_PANEL_STAGE_3), fI18n.format(Messages.PLOT_CURVES_PANEL_STAGE_4) };
            int[] mapping = null;
            StructureInfo structureInfo = new StructureInfoFromDocument(fDocument);
            
            switch (structureInfo.getStructureModelType()) {
                case TWO_SEQUENCES:     names = sequenceLabels; mapping = StructureModelFactory.kStationMappingTwoUnits; break;
                case THREE_SEQUENCES:   names = sequenceLabels; mapping = StructureModelFactory.kStationMappingThreeUnits; break;
                case FOUR_SEQUENCES:    names = sequenceLabels; mapping = StructureModelFactory.kStationMappingFourUnits; break;
                case FIVE_SEQUENCES:    names = sequenceLabels; mapping = StructureModelFactory.kStationMappingFiveUnits; break;
                case SIX_SEQUENCES:     names = sequenceLabels; mapping = StructureModelFactory.kStationMappingSixUnits; break;
                case SEVEN_SEQUENCES:   names = sequenceLabels; mapping = StructureModelFactory.kStationMappingSevenUnits; break;
                case EIGHT_SEQUENCES:   names = sequenceLabels; mapping = StructureModelFactory.kStationMappingEightUnits; break;
                case NINE_SEQUENCES:    names = sequenceLabels; mapping = StructureModelFactory.kStationMappingNineUnits; break;
                case TEN_SEQUENCES:     names = sequenceLabels; mapping = StructureModelFactory.kStationMappingTenUnits; break;
                case ELEVEN_SEQUENCES:  names = sequenceLabels; mapping = StructureModelFactory.kStationMappingElevenUnits; break;
                case TWELVE_SEQUENCES:  names = sequenceLabels; mapping = StructureModelFactory.kStationMappingTwelveUnits; break;
                case SIX_ACTS:          names = actLabels; mapping = StructureModelFactory.kStationMappingSixUnits; break;
                case SEVEN_ACTS:        names = actLabels; mapping = StructureModelFactory.kStationMappingSevenUnits; break;
                case EIGHT_ACTS:        names = actLabels; mapping = StructureModelFactory.kStationMappingEightUnits; break;
                case NINE_ACTS:         names = actLabels; mapping = StructureModelFactory.kStationMappingNineUnits; break;
                case TEN_ACTS:          names = actLabels; mapping = StructureModelFactory.kStationMappingTenUnits; break;
                case ELEVEN_ACTS:       names = actLabels; mapping = StructureModelFactory.kStationMappingElevenUnits; break;
                case TWELVE_ACTS:       names = actLabels; mapping = StructureModelFactory.kStationMappingTwelveUnits; break;
                case TWELVE_STAGES:
                case TWELVE_STAGES_CHRISTOPHER_VOGLER: names = stageLabels; mapping = StructureModelFactory.kStationMappingTwelveUnits; break;
            }
            if (mapping == null) {
                setLabels(null);
                return;
            }
            
            LegendViewLabel[] labels = new LegendViewLabel[mapping.length];
            for (int i = 0; i < mapping.length; ++i) {
                // The variants are each of the four word forms followed by the unit number, then
                // the bare number as the shortest fallback.
                String[] rowNames = new String[names.length + 1];
                for (int j = 0; j < rowNames.length; ++j) {
                    rowNames[j] = j < names.length ? names[j] + (i + 1) : "" + (i + 1); 
                }
                labels[i] = new LegendViewLabel(rowNames, mapping[i]);
            }
            setLabels(labels);
        }

        /**
         * Picks a station property ID from the model type and station index and returns its value.
         * Models not listed return no tooltip. For the last twelve-stage variant, the ID comes
         * from its summary template when one is found.
         */
        @Override
        protected String getToolTipForElement(ScriptElement element) {
            if (!(element instanceof Station)) {
                return null;
            }

            int propertyID = 9;
            StructureInfo structureInfo = new StructureInfoFromDocument(fDocument);
            int stationIndex = element.getValue(ScriptElementFactory.kStageIndexPropertyInfo) / 1;
            switch (structureInfo.getStructureModelType()) {
                case EIGHT_ACTS:
                case EIGHT_SEQUENCES:
                    switch (stationIndex) {
                        case 0:
                        case 2:
                        case 9:         propertyID = 14; break;
                        case 4:         propertyID = 15; break;
                    }
                    break;
                case TWELVE_ACTS:
                case TWELVE_SEQUENCES:
                case TWELVE_STAGES:     propertyID = 9; break;
                case TWELVE_STAGES_CHRISTOPHER_VOGLER: 
                    StructureTemplates.SummaryTemplate template = StructureTemplates.findSummaryTemplates(ScriptDocument.kStructureModeTemplateStages, StructureTemplateStages.TWELVE_STAGES);
                    if (template != null) {
                        propertyID = template.getSummaryInfo().getID();
                    }
                    break;
                default:
                    return null;
            }
            return element.getValue(propertyID, "");
        }
    }
    
    /**
     * Band showing element numbers centered under each step or scene, with the level's name at the
     * left. It is also used to hit-test hover tooltips against the same numbered elements.
     */
    private class ElementNumberLegendView extends Canvas {
        protected Color fBackgroundColor;
        protected Color fSeparatorColor;
        protected Color fGridColor;
        protected Color fLabelColor;
        private final String fLabel;
        private final boolean fPaintElementGridLines;
        private ScriptElementList fElements;
        
        ElementNumberLegendView(Composite parent, String label, boolean paintElementGridLines) {
            super(parent, SWT.NO_BACKGROUND);
            
            fLabel = label;
            fPaintElementGridLines = paintElementGridLines;
            fBackgroundColor = new Color(getDisplay(), 230, 230, 230);
            fSeparatorColor = new Color(getDisplay(), 200, 200, 200);
            fGridColor = new Color(getDisplay(), 215, 215, 215);
            fLabelColor = new Color(getDisplay(), 80, 80, 80);
            setFont(WidgetFactory.getSystemSmallFont());
            
            final PaintListener paintListener = new PaintListener() {
                @Override
                public void paintControl(PaintEvent e) {
                    updateIfNecessary();
                    ElementNumberLegendView.this.paint(e);
                }
            };
            addPaintListener(paintListener);
            addDisposeListener(new DisposeListener() {
                @Override
                public void widgetDisposed(DisposeEvent e) {
                    ElementNumberLegendView.this.removePaintListener(paintListener);
                    fBackgroundColor.dispose();
                    fSeparatorColor.dispose();
                    fGridColor.dispose();
                    fLabelColor.dispose();
                }
            });
            addMouseMoveListener(new MouseMoveListener() {
                @Override
                public void mouseMove(MouseEvent e) {
                    ScriptElement element = elementUnderMouse(e.x);
                    ToolTipUtils.setWrappedToolTip(getToolTipForElement(element), ElementNumberLegendView.this);
                }
            });
        }
        
        /**
         * The height is two and a half times the font height in points.
         */
        @Override
        public Point computeSize(int hint, int hint2, boolean changed) {
            int width = 36;
            int height = 0;
            height = getFont().getFontData()[0].getHeight() * 5 / 2;
            if (hint != SWT.DEFAULT) {
                width = hint;
            }
            if (hint2 != SWT.DEFAULT) {
                height = hint2;
            }
            return new Point(width, height);
        }
        
        /**
         * Stores the list and repaints. Paint and hit-testing read the list directly.
         */
        private void setElements(ScriptElementList elements) {
            fElements = elements;
            redraw();
        }
        
        /**
         * Draws a top separator, fills the band, optionally draws element grid lines, then numbers
         * elements and draws the level name last. Numbering counts every element but labels every
         * fifth one when there are more elements than one per 20 px. Example: 400 px allows 20, so
         * 30 elements are labelled 5, 10 and so on.
         */
        private void paint(PaintEvent e) {
            GC gc = e.gc;
            gc.setAdvanced(true);
            Rectangle bounds = getClientArea();
            gc.setForeground(fSeparatorColor);
            gc.drawLine(bounds.x, bounds.y, bounds.x + bounds.width, bounds.y);
            ++bounds.y;
            --bounds.height;
            
            gc.setBackground(fBackgroundColor);
            gc.fillRectangle(bounds);
            FontMetrics fontMetrics = gc.getFontMetrics();
            int textY = bounds.y + (bounds.height - fontMetrics.getHeight()) / 2; 
            
            int startX = 5;
            Point extent = gc.stringExtent(fLabel);
            bounds.x += sInsetH;
            bounds.width -= 2 * sInsetH;
            // Numbers must start right of the level name and right of the previous number, so
            // labels never overlap.
            int lastX = startX + extent.x + 5;
            int modulo = fElements.size() > bounds.width / 20 ? 5 : 1;
            int i = 0;
            for (ScriptElement element : fElements) {
                if (fPaintElementGridLines) {
                    gc.setForeground(fGridColor);
                    int x = bounds.x + getElementOffset(element,bounds.width);
                    gc.drawLine(x, bounds.y, x, bounds.y + bounds.height);
                }
                ++i;
                if ((i % modulo) != 0) {
                    continue;
                }
                String text = Integer.toString(i);
                extent = gc.stringExtent(text);
                int x = bounds.x + getElementCenterOffset(element, bounds.width) - extent.x / 2;  
                // Numbering stops at the first label that would overflow the right edge.
                if (x + extent.x > bounds.x + bounds.width) {
                    break;
                }
                if (x > lastX) {
                    gc.setForeground(fLabelColor);
                    // The grid-line flag also sets the transparency argument, so the scene legend
                    // draws its text over the GC's background color.
                    gc.drawString(text, x, textY, fPaintElementGridLines);
                    lastX = x + extent.x;
                }
            }
            gc.setForeground(fLabelColor);
            gc.drawString(fLabel, startX, textY, fPaintElementGridLines);
        }

        /**
         * For a scene, its first child's outline is shown when it has children.
         */
        protected String getToolTipForElement(ScriptElement element) {
            if (element != null) {
                if ((element instanceof Scene) && element.hasChildren()) {
                    element = element.getChildren().get(0);
                }
                return fDocument.getOutlineExtractor().getOutline(element);
            } else {
                return null;
            }
        }
        
        /**
         * Uses the same every-nth rule as paint, so only numbered elements can be hit. Returns the
         * last numbered element starting at or left of x, or null outside the inner area.
         */
        protected ScriptElement elementUnderMouse(int x) {
            if ((fElements == null) || fElements.size() == 0) {
                return null;
            }
            Rectangle bounds = getClientArea();
            bounds.x += sInsetH;
            bounds.width -= 2 * sInsetH;
            if ((x < bounds.x) || (x >= bounds.x + bounds.width)) {
                return null;
            }
            
            try {
                int modulo = fElements.size() > bounds.width / 20 ? 5 : 1;
                int i = 0;
                ScriptElement closestElement = null;
                for (ScriptElement element : fElements) {
                    ++i;
                    if ((i % modulo) != 0) {
                        continue;
                    }
                    int offset = bounds.x + getElementOffset(element, bounds.width);  
                    if (offset <= x) {
                        closestElement = element;
                    }
                    else if (offset > x) {
                        return closestElement;
                    }
                }
                return closestElement;
            } catch (Exception e) {
                Logger.getLogger(getClass()).error("Error finding element under mouse", e);
                return null;
            }
        }
    }
}
