/*
 * Owner-draws rows and cells of the outline tree beyond what the default viewer labels show: the
 * enumeration and plot columns of steps, scenes and frames, centered station proxy and turning
 * point separator rows, an empty-summary hint, a hover context-menu indicator with a fade-out, and
 * a custom selection fill. The paint entry point picks a routine by column and element type, and
 * every routine reads the column settings from the column manager and the colors and fonts from
 * this provider. The hover element set from outside decides where the indicator appears.
 * Turning-point hit testing repeats the paint layout, so the two must be changed together.
 */
package com.obrivik.ui.swt.mainpanels.outline;

import com.obrivik.edit.SearchAndReplace;
import com.obrivik.model.Frame;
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
import com.obrivik.model.property.Property;
import com.obrivik.ui.swt.ObriVik;
import com.obrivik.ui.swt.Messages;
import com.obrivik.ui.swt.mainpanels.util.PlotColorIconGenerator;
import com.obrivik.ui.swt.util.WidgetFactory;
import com.obrivik.util.ColorUtils;

import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Pattern;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

public class DecoratingLabelProvider extends LabelProvider {

  /**
   * The document the elements belong to; it is asked whether an element is visible in the story
   * and is passed to the plot color lookup.
   */
  private final ScriptDocument  fDocument;
  private final OutlinePanel.CustomTreeViewer fTreeViewer;
  /**
   * Tree background darkened by 10 per channel and clamped at 0; this provider creates it, so it
   * disposes it.
   */
  private final Color           fProxyBackground;
  /**
   * Dimmed text color, used for elements hidden in the story and for the empty-summary hint; this
   * provider creates and disposes it.
   */
  private final Color           fInvisibleInStoryForeground;
  /**
   * Element under the mouse, or null; only this element gets the context-menu indicator.
   */
  private ScriptElement                  fHoverElement;
  private final ColumnManager    fColumnManager;
  /**
   * Search state; elements with matches get the search-result background.
   */
  private final SearchAndReplace    fSearchResults;


  public DecoratingLabelProvider(OutlineModel outlineModel,
      OutlinePanel.CustomTreeViewer treeViewer,
      ColumnManager columnManager,
      ScriptDocument scriptDocument,
      ColumnInfo[] propertyColumns, Display display,
      RowSpacer rowSpacer,
      SearchAndReplace searchResults) {

    super(outlineModel, scriptDocument, propertyColumns, display, rowSpacer);

    this.fDocument = scriptDocument;
    this.fColumnManager = columnManager;
    fTreeViewer = treeViewer;
    fSearchResults = searchResults;

    // proxy (StationProxy)
    Color proxyBackground = null;
    if (fTreeViewer.getTree() != null)
      proxyBackground = fTreeViewer.getTree().getBackground();
    if (proxyBackground == null)
      proxyBackground = display.getSystemColor(SWT.COLOR_LIST_BACKGROUND);
    fProxyBackground = new Color(display,
        Math.max(0, proxyBackground.getRed() - 10),
        Math.max(0, proxyBackground.getGreen() - 10),
        Math.max(0, proxyBackground.getBlue() - 10));

    // invisible in story
    Color foreground = display.getSystemColor(SWT.COLOR_LIST_FOREGROUND);
    if ((foreground.getRed() + foreground.getGreen() + foreground
        .getBlue()) / 3 > 128) {
      fInvisibleInStoryForeground = new Color(display,
          Math.max(0, foreground.getRed() - 50),
          Math.max(0, foreground.getRed() - 50),
          Math.max(0, foreground.getRed() - 50));
    } else {
      fInvisibleInStoryForeground = new Color(display,
          Math.max(0, foreground.getRed() + 50),
          Math.max(0, foreground.getRed() + 50),
          Math.max(0, foreground.getRed() + 50));
    }
  }


  /**
   * Only the two colors created in the constructor are disposed here; the system colors used
   * elsewhere are owned by the display and are not disposed.
   */
  @Override
  public void dispose() {

    super.dispose();
    fProxyBackground.dispose();
    fInvisibleInStoryForeground.dispose();
  }


  // ==========================================================================
  // = Public Methods =
  // ==========================================================================

  public final void setHoverElement(ScriptElement hover) {

    if (fHoverElement == hover)
      return;
    ScriptElement oldElement = fHoverElement;
    fHoverElement = hover;
    fTreeViewer.redrawElement(oldElement);
    fTreeViewer.redrawElement(fHoverElement);
  }


  /**
   * Visual order of the tree columns; entry i holds the model index of the column shown at
   * position i.
   */
  @Override
  protected int[] getColumnOrder() {

    return fTreeViewer.getTree().getColumnOrder();
  }


  /***************************************************************************
   * Returns <code>true</code> if the given element should be painted by the
   * label provider. Station proxies, turning points, and combined turning
   * points are painted; the normal TreeViewer provides the default label for
   * all other elements.
   **************************************************************************/
  @Override
  protected boolean isElementPainted(Object element) {

    return (element instanceof StationProxy)
        || (element instanceof TurningPoint)
        || (element instanceof CombinedTurningPoint);
  }


  @Override
  protected boolean isColumnPainted(Object element, int columnIndex) {

    // only the enumeration and plots columns are painted. Strings remain
    // editable
    return isElementEnumerationColumn(element, columnIndex)
        || isElementPlotColumn(element, columnIndex);
  }


  /**
   * Matches only steps, scenes and frames, and only in the enumeration column, compared by model
   * column index.
   */
  private boolean isElementEnumerationColumn(Object element, int columnIndex) {

    return (columnIndex == fColumnManager.getEnumerationColumnIndex())
        && ((element instanceof Step)
            || (element instanceof Scene)
            || (element instanceof Frame));
  }


  /**
   * Same element types as the enumeration check, but for the plot column.
   */
  private boolean isElementPlotColumn(Object element, int columnIndex) {

    return (columnIndex == fColumnManager.getPlotColumnIndex())
        && ((element instanceof Step)
            || (element instanceof Scene)
            || (element instanceof Frame));
  }


  // ==========================================================================
  // = ITableColorProvider =
  // ==========================================================================

  public static final float LABEL_LUMINANCE_SCALE = 0.667F;
  /**
   * Inset in pixels from the tree's client-area edges, used for separator lines, the fade-out and
   * the context-menu indicator.
   */
  public static final int   kLineMargin           = 6;

  /**
   * Alternate shading is counted from the outline column's visual position, so columns with the
   * same parity as the outline column keep the plain background. Example: order [2,0,1], index 1
   * sits at position 2 and outline index 0 at position 1; 0 differs from 1, so the cell is
   * alternate. Priority is search-result colors first, then the overview background color, then
   * the default pair.
   */
  @Override
  public Color getBackground(Object element, int index) {

    Color bg = null;
    Color altBg = fAlternateBGColor;

    int col = index;
    int outlineIndex = fColumnManager.getOutlineColumnIndex();
    int outlineCol = outlineIndex;
    int[] order = getColumnOrder();
    for (int i = 0; i < order.length; i++) {
      if (order[i] == index)
        col = i;
      if (order[i] == outlineIndex)
        outlineCol = i;
    }
    boolean isAlt = col % 2 != (outlineCol & 1);

    if (element instanceof ScriptElement) {
      ScriptElement scriptElement = (ScriptElement) element;
      if (fSearchResults.hasResultsFor(scriptElement)) {
        bg = fSearchResultBGColor;
        altBg = fAlternateSearchResultBGColor;
      } else { // also color scene background for search results contained
               // in a scene
        if (scriptElement instanceof Scene && scriptElement.hasChildren()) {
          scriptElement = scriptElement.getChildren().get(0);
          if (fSearchResults.hasResultsFor(scriptElement)) {
            bg = fSearchResultBGColor;
            altBg = fAlternateSearchResultBGColor;
          }
        }
      }

      // Overview background colors only apply if search results
      // weren't already colored and if the coloring feature is visible
      if (fColumnManager.getShowColorings()) {
        int visible = ObriVik.getFeatureSet().getVisibleFeatures();
        // The overview color applies only when no search color was chosen and the visible-feature
        // flag 0x200000 is set. Like the search check, a scene with children takes the color of
        // its first child.
        if (bg == null && (visible & 0x200000) != 0) {
          if (scriptElement instanceof Scene && scriptElement.hasChildren())
            scriptElement = scriptElement.getChildren().get(0);

          com.obrivik.textengine.Color color = scriptElement
              .getValue(ScriptElementFactory.kOverviewBgColorPropertyInfo);
          if (color != null) {
            // Alternate columns use the same overview color scaled to 0.92 luminance, which keeps
            // the column striping.
            if (isAlt) {
              color = ColorUtils.scaleLuminance(
                  color, 0.92F);
            }
            return WidgetFactory.getColor(color);
          }
        }
      }
    }
    // When nothing matched, bg is null and the viewer default applies; alternate cells still get
    // the alternate color.
    return isAlt ? altBg : bg;
  }


  /**
   * Order of precedence: an overview foreground color, then the default (null) for types other
   * than step, scene and frame, then the dimmed color for elements the document reports as not
   * visible in the story.
   */
  @Override
  public Color getForeground(Object element, int index) {

    if (!(element instanceof ScriptElement))
      return null;

    ScriptElement scriptElement = (ScriptElement) element;

    // Foreground colors from the overview coloring
    if (fColumnManager.getShowColorings()) {
      int visible = ObriVik.getFeatureSet().getVisibleFeatures();
      if ((visible & 0x200000) != 0) {
        // if first child of scene is assigned, color scene too
        if (scriptElement instanceof Scene && scriptElement.hasChildren())
          scriptElement = scriptElement.getChildren().get(0);

        // if first child has a color, color complete scene
        com.obrivik.textengine.Color color = scriptElement
            .getValue(ScriptElementFactory.kOverviewFgColorPropertyInfo);
        if (color != null) {
          return WidgetFactory.getColor(color);
        }
      }
    }

    if (!((scriptElement instanceof Step)
        || (scriptElement instanceof Scene)
        || (scriptElement instanceof Frame))) {
      return null;
    }

    if (fDocument.isVisible(scriptElement))
      return null;
    return fInvisibleInStoryForeground;
  }


  /**
   * Proxies and steps are drawn in the bold font of the tree control; every other element uses the
   * tree's font.
   */
  @Override
  public Font getFont(Object loopableObject, int index) {

    ScriptElement sortedObject = (ScriptElement) loopableObject;
    if (sortedObject instanceof Proxy)
      return WidgetFactory.getBoldFont(fTreeViewer.getControl());
    if (sortedObject instanceof Step)
      return WidgetFactory.getBoldFont(fTreeViewer.getControl());
    return fTreeViewer.getTree().getFont();
  }


  // ==========================================================================
  // = OwnerDrawLabelProvider =
  // ==========================================================================

  /***************************************************************************
   * Hit testing routine used from the Tree's mouse event listeners.
   **************************************************************************/
  static ScriptElement getClickedTurningPoint(int x, int y, Tree tree,
      CombinedTurningPoint turningPoint) {

    // Measuring needs a GC, so a temporary one is made on the tree and disposed in the finally
    // block even if hit testing throws.
    GC gc = new GC(tree);
    try {
      return getClickedTurningPoint(x,y,tree,gc,turningPoint);
    } finally {
      gc.dispose();
    }
  }
  
  
  /**
   * Gap between adjacent turning point labels. Hit testing and painting both subtract it from each
   * label's width share and add it between labels, so they must use the same value.
   */
  public static final int kTurningPointLabelSpacing = 10;
  
  
  /**
   * Example: name "TP1" with description "Climax" gives "TP1: Climax"; an empty description leaves
   * only the name.
   */
  static String getTurningPointLabel(ScriptElement turningPoint) {

    String label = turningPoint.getName();
    String tpDesc = turningPoint.getValue(PropertyIDs.TURNING_POINT_DESCRIPTION, "");
    if (tpDesc != null && tpDesc.length() > 0) {
      label += ": " + tpDesc;
    }
    return label;
  }


  /***************************************************************************
   * Hit testing routine used from the Tree's mouse event listeners.
   **************************************************************************/
  static ScriptElement getClickedTurningPoint(int x, int y, Tree tree, GC gc,
      CombinedTurningPoint turningPoint) {

    // compute layout information: one text label with horizontal centering
    // spread across the tree
    int treeWidth = tree.getClientArea().width;
    Font oldFont = gc.getFont();
    gc.setFont(WidgetFactory.getSmallFont(tree));
    int tpCount = turningPoint.getChildren().size();
    // Each label gets an equal share of the width minus one spacing; longer labels are truncated
    // before they are measured again.
    int maxLabelWidth = treeWidth / tpCount - kTurningPointLabelSpacing;
    final String[] labels = new String[tpCount];
    final Point[] labelSizes = new Point[tpCount];
    int totalWidth = 0;
    for (int i = 0; i < labels.length; i++) {
      labels[i] = getTurningPointLabel(turningPoint
          .getChildren().get(i));
      labelSizes[i] = gc.stringExtent(labels[i]);
      if (labelSizes[i].x > maxLabelWidth) {
        labels[i] = WidgetFactory.truncateString(gc, labels[i], maxLabelWidth,
            false);
        labelSizes[i] = gc.stringExtent(labels[i]);
      }
      if (totalWidth > 0)
        totalWidth += kTurningPointLabelSpacing;
      totalWidth += labelSizes[i].x;
    }

    // hit testing
    int left = (treeWidth - totalWidth) / 2;
    ScriptElement hitTp = null;
    for (int pc = 0; pc < tpCount; pc++) {
      int width = labelSizes[pc].x;
      int right = left + width + kTurningPointLabelSpacing;
      if (x >= left && x <= right) {
        hitTp = turningPoint
            .getChildren().get(pc);
        break;
      }

      left = right;
    }
    // The caller's font is restored, because the GC may belong to a caller who goes on using it.
    gc.setFont(oldFont);
    return hitTp != null ? hitTp : turningPoint;
  }


  @Override
  protected void paint(Event event, Object element) {

    // always 'anti-alias' the label providers since their contents usually
    // contain 2D drawings..
    boolean isAdvancedGC = event.gc.getAdvanced();
    // Advanced mode is switched on for alpha, patterns and anti-aliasing, and the caller's setting
    // is put back at the end.
    event.gc.setAdvanced(true);

    // paint the label provider contents:
    // - column enumerations (computed enum labels are drawn translucently)
    // - column plots
    // - station proxies (+line)
    // - turning points (+line)

    if (isElementEnumerationColumn(element, event.index)) {
      paintElementEnumaration(event, element);
    } else if (isElementPlotColumn(element, event.index)) {
      paintElementPlots(event, element);
    } else if (element instanceof StationProxy) {
      paintStationProxy(event, element);
    } else if (element instanceof TurningPoint) {
      paintTurningPoints(event, new TurningPoint[] { (TurningPoint) element });

    } else if (element instanceof CombinedTurningPoint) {
      ScriptElementList children = ((CombinedTurningPoint) element)
          .getChildren();
      paintTurningPoints(event, children.toArray(new TurningPoint[children
          .size()]));
    }

    // paint the hint label for an empty summary for steps, scenes and frames
    boolean labeled = false;
    // Steps, scenes and frames count as labeled in every column; the hint method itself limits
    // drawing to the outline column.
    if ((element instanceof Frame) || (element instanceof Scene)
        || (element instanceof Step)) {
      labeled = true;
      paintEditableSummaryHint(element, event);
    }

    // paint the hover effects:
    // - paint a context menu indicator for the hovered element
    // - draw an unobtrusive shadow on the right hand side of the document to
    // indicate that scene content is too wide to display
    if (showContextMenuIndicator(element)) {
      paintOutlineFadeOut(event, true);
      paintContextMenuIndicator(event);
    } else if (labeled) {
      // still blend out the parts of bleeding text labels
      paintOutlineFadeOut(event, false);
    }

    // restore the advanced flag to not mess up with other parts of the
    // title
    event.gc.setAdvanced(isAdvancedGC);
  }


  /**
   * Replaces the native selection highlight with a fill that blends the row's column-0 background
   * with the platform selection color, weighted by 80. The macOS title background color is used
   * there instead of the list selection color.
   */
  @Override
  protected void erase(Event event, Object element) {

    if ((event.detail & SWT.SELECTED) != 0) {
      Rectangle bounds = event.getBounds();
      Display d = event.item.getDisplay();
      Color bg = getBackground(element, 0);
      if (bg == null) {
        bg = d.getSystemColor(SWT.COLOR_LIST_BACKGROUND);
      }
      final int colorId = ObriVik.runsOnMacOSX() ? SWT.COLOR_TITLE_BACKGROUND
          : SWT.COLOR_LIST_SELECTION;
      final RGB selectedFgColor = d.getSystemColor(colorId).getRGB();
      final RGB selectedBgColor = ColorUtils.blend(bg.getRGB(), selectedFgColor,
          80);
      Color highlightColor = WidgetFactory.getColor(selectedBgColor.red,
          selectedBgColor.green, selectedBgColor.blue);
      Color fg = getForeground(element, 0);
      if (fg == null) {
        fg = d.getSystemColor(SWT.COLOR_LIST_FOREGROUND);
      }
      event.gc.setBackground(highlightColor);
      event.gc.setForeground(fg);
      event.gc.fillRectangle(bounds);
      // remove selection and background flags
      // we do this so we can do manual coloring of the selection
      event.detail &= ~SWT.SELECTED;
      event.detail &= ~SWT.BACKGROUND;
    }
  }


  /**
   * Only the current hover element qualifies. A turning point qualifies only when it has an
   * assigned element, while combined turning points, proxies, stations, steps, scenes and frames
   * always do.
   */
  private boolean showContextMenuIndicator(Object element) {

    if (element != fHoverElement)
      return false;

    if ((element instanceof Step) || (element instanceof Scene)
        || (element instanceof Frame)) {
      return true;
    } else if (element instanceof TurningPoint) {
      return ((TurningPoint) element).getAssignedElement() != null;
    } else if (element instanceof CombinedTurningPoint) {
      return true;
    } else if (element instanceof StationProxy || element instanceof Station) {
      return true;
    }
    return false;
  }


  // ==========================================================================
  // = Paint Routines =
  // ==========================================================================

  private void paintElementEnumaration(Event event, Object renderElement) {

    // be safe: only script elements shown in tree items are painted
    if (!(renderElement instanceof ScriptElement))
      return;
    if (!(event.item instanceof TreeItem))
      return;

    ScriptElement element = (ScriptElement) renderElement;

    // figure out the displayed label fragments (type and enum labels)
    String typeLabelStr = element.getTypeLabel() + " ";
    String enumLabelStr = null;
    boolean isComputedEnum = false;
    ScriptElement buddyElement = fColumnManager
        .getEnumerationColumnInfo().getEnumerationElement(element);
    if (buddyElement != null) {
      enumLabelStr = buddyElement.getEnumerationString();
      // An enumeration counts as computed when the buddy has no locked enumeration; computed
      // numbers are drawn partly transparent below.
      isComputedEnum = buddyElement.getLockedEnumeration() == null;
    }

    // compute the anchor coordinates; we start at the row's text
    // origin and flow the strings from left to right
    TreeItem item = (TreeItem) event.item;
    Rectangle text = item.getTextBounds(event.index);
    event.gc.setFont(getFont(renderElement, event.index));
    Point typeLabelSize = event.gc.stringExtent(typeLabelStr);
    int x = text.x;
    int y = text.y + (text.height - typeLabelSize.y) / 2;

    // Step enumeration labels in Frames are offset to visually
    // assign them to the parent Step
    if (renderElement instanceof Frame) {
      // A frame that is not first in its container leaves out the type label but still moves past
      // its width, so its number lines up under the number of the parent step.
      if (!element.isFirstInContainer(null)) {
        if (fColumnManager.getShowElementType())
          x += typeLabelSize.x;

        // in the first column, shift the label by the indent relative to
        // the parent item
        if (event.index == 0) {
          // In the first column a child item is indented, so x is moved left by the indent.
          // Example: item at x 60 and parent at x 40 shift the label 20 pixels left.
          Rectangle b0 = item.getBounds(event.index);
          TreeItem parent = item.getParentItem();
          if (parent != null) {
            Rectangle b1 = parent.getBounds(event.index);
            x -= b0.x - b1.x;
          }
        }
      } else {
        if (fColumnManager.getShowElementType()) {
          event.gc.drawString(typeLabelStr, x, y, true);
          x += typeLabelSize.x;
        }
      }
    } else {
      if (fColumnManager.getShowElementType()) {
        event.gc.drawString(typeLabelStr, x, y, true);
        x += typeLabelSize.x;
      }
    }

    // paint the enumeration labels; fade toward the background if
    // they are computed and do not correspond to the element's
    // original locked enumeration label.
    if (fColumnManager.getShowElementNumbering() && enumLabelStr != null
        && enumLabelStr.length() != 0) {
      // Alpha 180 fades computed numbers toward the background, and alpha 255 is restored right
      // after for the following drawing.
      if (isComputedEnum)
        event.gc.setAlpha(180);
      event.gc.drawString(enumLabelStr, x, y, true);
      if (isComputedEnum)
        event.gc.setAlpha(255);
    }
  }


  /**
   * Draws the colored plot rectangles of the element's plots across the whole cell. Steps are
   * skipped when plots on steps are hidden, and scenes and frames when plots on scenes are hidden.
   */
  private void paintElementPlots(Event event, Object element) {

    // be safe: only script elements shown in tree items are painted
    if (!(element instanceof ScriptElement))
      return;
    if (!(event.item instanceof TreeItem))
      return;

    // skip elements whose plots are hidden
    if (!fColumnManager.getShowPlotsOnSteps()
        && element instanceof Step)
      return;
    if (!fColumnManager.getShowPlotsOnScenes()
        && (element instanceof Scene || element instanceof Frame))
      return;

    // The plot property is read from the element the column manager maps this element to, not
    // always from the element itself.
    ScriptElement overviewElement = fColumnManager.propertyElementForElement((ScriptElement) element);
    Property elementBeatsProperty = 
      overviewElement.findProperty(PropertyIDs.PLOT);
    RGB plotColors[] = PlotColorIconGenerator.getColorsForAssignedPlots(fDocument,
        elementBeatsProperty, true, null);

    final Rectangle bounds = ((TreeItem) event.item).getBounds(event.index);
    // The bounds come back as a new rectangle, and the rectangles are drawn one pixel shorter than
    // the cell.
    bounds.height--;
    PlotColorIconGenerator.drawPlotIconRects(event.gc, bounds, plotColors,
        false);
  }


  /**
   * True only while a cell editor is active and its cell holds this very element instance;
   * otherwise false.
   */
  private boolean isEditedElement(ScriptElement element) {

    if (fTreeViewer.isCellEditorActive()) {
      ViewerCell cell = fTreeViewer.getEditedCell();
      return cell != null && element == cell.getElement();
    }
    return false;
  }


  private void paintStationProxy(Event event, Object element) {

    Proxy proxy = (Proxy) element;
    // While its cell is being edited, a proxy shows only its right-aligned enumeration label next
    // to the editor.
    if (isEditedElement(proxy)) {
      paintEditedStructureElement(event, proxy,
          event.display.getSystemColor(SWT.COLOR_WIDGET_FOREGROUND));

    } else {
      String name = proxy.getEnumerationLabel();
      // When structure outlines are shown, the outline description is appended after a colon, or
      // stands alone if the name is empty.
      if (fStructureModel.showStructureElementOutlines()) {
        String description = proxy.getValue(
            PropertyIDs.OUTLINE,
            "");
        if (description != null && description.length() > 0) {
          if (name.length() > 0) {
            name += ": " + description;
          } else {
            name = description;
          }
        }
      }

      GC gc = event.gc;
      Color foreground = getForeground(proxy, 0);
      if (foreground == null)
        foreground = event.display.getSystemColor(SWT.COLOR_WIDGET_FOREGROUND);
      gc.setForeground(foreground);
      gc.setFont(getFont(proxy, 0));

      // The label is centered across the whole client area rather than one cell, and truncated to
      // the width minus 20. Example: width 500 and label 100 put the text at 200, a left line from
      // 6 to 194 and a right line from 306 to 494.
      Rectangle bounds = ((Tree) event.widget).getClientArea();
      int lineWidth = bounds.width - 20;
      Point labelSize = gc.stringExtent(name);
      if (labelSize.x > lineWidth) {
        name = WidgetFactory.truncateString(gc, name, lineWidth, false);
        labelSize = gc.stringExtent(name);
      }
      gc.drawString(name,
          bounds.x + (bounds.width - labelSize.x) / 2,
          event.y + (event.height - labelSize.y) / 2,
          true);
      int alpha = gc.getAlpha();
      // Translucent black lines need advanced mode; without it solid gray is used, and the saved
      // alpha is put back afterwards.
      if (gc.getAdvanced()) {
        gc.setForeground(event.display.getSystemColor(SWT.COLOR_BLACK));
        gc.setAlpha(50);
      } else {
        gc.setForeground(event.display.getSystemColor(SWT.COLOR_GRAY));
      }
      int y = event.y + event.height / 2;
      gc.drawLine(bounds.x + kLineMargin, y, bounds.x
          + (bounds.width - labelSize.x) / 2 - kLineMargin, y);
      gc.drawLine(bounds.x + (bounds.width + labelSize.x) / 2 + kLineMargin, y,
          bounds.x + bounds.width - kLineMargin, y);
      gc.setAlpha(alpha);
    }
  }


  // ==========================================================================
  // = Turning Point Label Paint =
  // ==========================================================================

  public RGB getPlotRGB(TurningPoint turningPoint) {

    // A plot without an assigned color falls back to black.
    RGB color = PlotColorIconGenerator.getPlotColor(turningPoint.getPlot());
    if (color == null)
      color = new RGB(0, 0, 0);
    return color;
  }


  /**
   * Returns a new Color that the caller owns and must dispose.
   */
  public Color createLabelColor(Device device, RGB rgb) {

    return new Color(device, ColorUtils.scaleLuminance(rgb,
        LABEL_LUMINANCE_SCALE));
  }


  /**
   * Returns null for anything other than a turning point; a non-null result is a new Color that
   * the caller must dispose.
   */
  public Color createLabelColor(Device device,
      ScriptElement element) {

    if (element instanceof TurningPoint) {
      final RGB rgb = getPlotRGB((TurningPoint) element);
      return createLabelColor(device, rgb);
    }
    return null;
  }


  /**
   * Draws a placeholder message when the element's outline text is empty.
   */
  private void paintEditableSummaryHint(Object element, Event event) {

    // only paint the 'empty summary' hint if the element is displayed in
    // the outline property column
    if (event.index != fColumnManager.getOutlineColumnIndex())
      return;

    {
      String label = getColumnText(element, event.index);
      // The hint is drawn only when the text is exactly empty and the element, mapped by the
      // column manager for selection, is the selected one; a null text or other rows show nothing.
      if (label != null && "".equals(label)) { //$NON-NLS-1$
        // paint only if the element is selected
        ScriptElement selectedElement = fColumnManager
            .mapElementForSelection((ScriptElement) element);
        if (selectedElement != fColumnManager.getSelectedElement())
          return;

        event.gc.setFont(getFont(element, event.index));
        event.gc.setForeground(fInvisibleInStoryForeground);

        String hint = Messages.OUTLINE_EMPTY_SUMMARY_HINT;
        Point hintSize = event.gc.stringExtent(hint);
        event.gc.drawString(hint,
            event.x + 5,
            event.y + (event.height - hintSize.y) / 2,
            true);
      }
    }
  }


  /**
   * Draws one or more turning point labels centered in a row, with dashed separator lines in their
   * plot colors. A single turning point that is being edited gets only the right-aligned edit
   * label.
   */
  private void paintTurningPoints(Event event, TurningPoint[] turningPoints) {

    // compute the plot/turning point label color as a function of the
    // luminance of the plot label's assigned color.
    // compute the turning point line colors
    GC gc = event.gc;
    // Both arrays hold new Color objects and are disposed in each branch below, so every exit from
    // this method disposes them.
    Color[] labelColors = new Color[turningPoints.length];
    Color[] lineColors = new Color[turningPoints.length];
    for (int i = 0; i < turningPoints.length; i++) {
      RGB rgb = getPlotRGB(turningPoints[i]);
      labelColors[i] = createLabelColor(gc.getDevice(), rgb);
      lineColors[i] = new Color(gc.getDevice(), rgb);
    }

    // Turning points in edit mode draw differently
    if (turningPoints.length == 1 && isEditedElement(turningPoints[0])) {
      paintEditedStructureElement(event, turningPoints[0], labelColors[0]);
      labelColors[0].dispose();
      lineColors[0].dispose();

    } else {
      // compute layout information: one text label per turning point
      // with horizontal centering spread across the tree
      int totalWidth = 0;
      gc.setFont(WidgetFactory.getSmallFont(fTreeViewer.getControl()));
      Rectangle bounds = ((Tree) event.widget).getClientArea();
      // The same spacing as in hit testing keeps hit testing in step with drawing.
      int maxLabelWidth = bounds.width / turningPoints.length - kTurningPointLabelSpacing;
      final String[] labels = new String[turningPoints.length];
      final Point[] labelSizes = new Point[turningPoints.length];

      for (int i = 0; i < labels.length; i++) {
        labels[i] = getTurningPointLabel(turningPoints[i]);
        labelSizes[i] = gc.stringExtent(labels[i]);
        if (labelSizes[i].x > maxLabelWidth) {
          labels[i] = WidgetFactory.truncateString(gc, labels[i], maxLabelWidth,
              false);
          labelSizes[i] = gc.stringExtent(labels[i]);
        }
        if (totalWidth > 0)
          totalWidth += kTurningPointLabelSpacing;
        totalWidth += labelSizes[i].x;
      }

      // draw the labels
      int x = bounds.x + (bounds.width - totalWidth) / 2;
      for (int i = 0; i < labels.length; i++) {
        gc.setForeground(labelColors[i]);
        gc.drawString(labels[i],
            x,
            event.y + (event.height - labelSizes[i].y) / 2,
            true);
        x += labelSizes[i].x + kTurningPointLabelSpacing;
      }

      // draw the lines
      int alpha = gc.getAlpha();
      // Alpha is applied only when the GC is in advanced mode; the saved alpha is restored after
      // the colors are disposed.
      if (gc.getAdvanced())
        gc.setAlpha(220);
      gc.setAntialias(SWT.ON);
      final int dash = 4;
      final int space = 3;
      Display display = event.display;

      // TurningPoint with assignment:
      // draw the line from the item's text start to the table border
      if (turningPoints[0].getAssignedElement() != null) {
        Rectangle b = ((TreeItem) event.item).getTextBounds(0);
        int x2 = bounds.x + bounds.width - kLineMargin;
        strokeAlternatingDashLine(display, gc, b.x, x2, event.y + 2, dash,
            space, lineColors);

      } else {
        strokeAlternatingDashLine(display, gc, bounds.x + kLineMargin,
            bounds.x + (bounds.width - totalWidth) / 2 - kLineMargin,
            event.y + event.height / 2, dash, space, lineColors);
        strokeAlternatingDashLine(display,
            gc,
            bounds.x + (bounds.width + totalWidth) / 2 + kLineMargin,
            bounds.x + bounds.width - kLineMargin,
            event.y + event.height / 2,
            dash,
            space,
            lineColors);
      }

      // dispose colors
      for (Color color : lineColors)
        color.dispose();
      for (Color color : labelColors)
        color.dispose();
      gc.setAlpha(alpha);
    }
  }


  /**
   * Draws the element's enumeration label right-aligned in the space that the cell editor does not
   * cover.
   */
  private void paintEditedStructureElement(Event event,
      ScriptElement element,
      Color foregroundColor) {

    String labelString = element.getEnumerationLabel();

    GC gc = event.gc;
    gc.setForeground(foregroundColor);
    gc.setFont(getFont(element, 0));

    // right adjust the text label and because we don't know what the width
    // is after moving the cell editor, we temporary take the space of all
    // columns to the right of our table starting with the outline column
    TreeItem treeItem = (TreeItem) event.item;
    Rectangle bounds = treeItem.getBounds(0);
    // Column 0 is widened by the widths of the columns at visible positions 1 up to just before
    // the outline column, so the label ends where the outline column begins.
    int outlineColumn = getVisibleColumnIndex(fColumnManager
        .getOutlineColumnIndex());
    for (int i = 1; i < outlineColumn; i++)
      bounds.width += treeItem.getBounds(i).width;
    Point labelSize = gc.stringExtent(labelString);

    // Right alignment: text ends at the right edge of the combined bounds. Text wider than the
    // bounds is truncated and aligned again.
    int x = bounds.x + bounds.width - labelSize.x;
    // chop off the description
    if (labelSize.x > bounds.width) {
      labelString = WidgetFactory.truncateString(
          gc, labelString, bounds.width, false);
      labelSize = gc.stringExtent(labelString);
      x = bounds.x + bounds.width - labelSize.x;
    }
    gc.drawString(labelString,
        x,
        event.y + (event.height - labelSize.y) / 2,
        true);
  }


  // ==========================================================================
  // = Special Effects =
  // ==========================================================================

  private void paintOutlineFadeOut(Event event, boolean alpha) {

    GC gc = event.gc;
    Rectangle bounds = ((Tree) event.widget).getClientArea();

    // horizontal gradient from transparent to the list background color
    Color background = event.display.getSystemColor(SWT.COLOR_LIST_BACKGROUND);
    int grad = event.height / 3 + 2;
    int x1 = bounds.x + bounds.width - kLineMargin - grad;
    Pattern pattern;
    if (alpha) {
      pattern = new Pattern(gc.getDevice(),
          x1 - 4 * grad, event.y, x1 - 2 * grad, event.y,
          background, 0, background, 220);
      gc.setBackgroundPattern(pattern);
      gc.fillRectangle(x1 - 4 * grad, event.y, 2 * grad, event.height);
    } else {
      pattern = new Pattern(gc.getDevice(),
          x1 - 2 * grad, event.y, x1 + 2 * grad, event.y,
          background, 0, background, 220);
      gc.setBackgroundPattern(pattern);
      gc.fillRectangle(x1 - 2 * grad,
          event.y,
          bounds.x + bounds.width - (x1 - 2 * grad),
          event.height);
    }
    // The pattern is removed from the GC before it is disposed, so the GC keeps no reference to a
    // disposed pattern.
    gc.setBackgroundPattern(null);
    pattern.dispose();
  }


  /***************************************************************************
   * Paints the context menu indicator for steps, scene, turning points, and
   * frames.
   **************************************************************************/
  private void paintContextMenuIndicator(Event event) {

    GC gc = event.gc;
    Rectangle bounds = ((Tree) event.widget).getClientArea();
    int alpha = gc.getAlpha();
    int aa = gc.getAntialias();
    int lineWidth = gc.getLineWidth();
    Color background = event.display.getSystemColor(SWT.COLOR_LIST_BACKGROUND);
    Color foreground = event.display.getSystemColor(SWT.COLOR_LIST_FOREGROUND);
    // The indicator's radius and margins grow with the row height; the center sits one radius plus
    // the line margin in from the right edge.
    int size = event.height / 3 + 2;
    int x1 = bounds.x + bounds.width - kLineMargin - size;
    int y1 = event.y + event.height / 2;

    // draw the translucent background behind the indicator up to the
    // right border
    gc.setBackground(background);
    gc.setAlpha(220);
    gc.fillRectangle(x1 - 2 * size, event.y, bounds.x + bounds.width
        - (x1 - 2 * size), event.height);

    gc.setAntialias(SWT.ON);
    gc.setAlpha(160);
    Color oldBG = gc.getBackground();
    // Circle fill is two parts background to one part foreground per channel; this Color is
    // created here and disposed right after use.
    Color bgColor = new Color(gc.getDevice(), (2 * background.getRed()
        + foreground.getRed()) / 3,
        (2 * background.getGreen() + foreground.getGreen()) / 3, (2 * background
            .getBlue() + foreground.getBlue()) / 3);
    gc.setBackground(bgColor);
    gc.fillOval(x1 - size, y1 - size, size * 2, size * 2);
    gc.setBackground(oldBG);
    bgColor.dispose();
    gc.setForeground(foreground);
    gc.setAlpha(40);
    gc.drawOval(x1 - size, y1 - size, 2 * size - 1, 2 * size - 1);
    gc.setAlpha(255);
    gc.setLineWidth(2);
    // Halving the size gives the half-length of the three bars, which are 4 pixels apart and 2
    // pixels thick; the saved line width, alpha and anti-aliasing are restored afterwards.
    size /= 2;
    gc.drawLine(x1 - size, y1 - 4, x1 + size, y1 - 4);
    gc.drawLine(x1 - size + 1, y1, x1 + size, y1);
    gc.drawLine(x1 - size + 1, y1 + 4, x1 + size, y1 + 4);
    gc.setLineWidth(lineWidth);
    gc.setAlpha(alpha);
    gc.setAntialias(aa);
  }


  /**
   * First draws a faint dashed black shadow one pixel below the line. One color gives a dashed
   * line. Several colors give separate solid dashes that take the colors in turn. Example: two
   * colors with dash 4 and space 3 from x 0 give 0 to 4 in the first color, 7 to 11 in the second
   * and 14 to 18 in the first again.
   */
  private void strokeAlternatingDashLine(Display display, GC gc,
      int x1,
      int x2,
      int y,
      int dashSize,
      int spaceSize,
      Color[] lineColors) {

    gc.setLineDash(new int[] { dashSize, spaceSize });
    gc.setAlpha(5);
    gc.setForeground(display.getSystemColor(SWT.COLOR_BLACK));
    gc.drawLine(x1, y + 1, x2, y + 1);

    gc.setAlpha(220);
    if (lineColors.length == 1) {
      gc.setForeground(lineColors[0]);
      gc.drawLine(x1, y, x2, y);
      gc.setLineDash(null);

    } else {
      // The dash pattern is cleared before the loop, because each segment forms its own dash, and
      // in the single-color branch after drawing; both branches leave the GC with no dash.
      gc.setLineDash(null);
      int i = 0;
      for (int x = x1; x < x2; x += dashSize + spaceSize) {
        int endX = Math.min(x2, x + dashSize);
        gc.setForeground(lineColors[i]);
        gc.drawLine(x, y, endX, y);
        i = (i + 1) % lineColors.length;
      }
    }
    // Alpha ends at 255 rather than at its value on entry; paintTurningPoints puts back its own
    // saved alpha after the last stroke.
    gc.setAlpha(255);
  }

}
