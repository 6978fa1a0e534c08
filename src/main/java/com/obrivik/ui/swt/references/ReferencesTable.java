/*
 * Shows the file references of one script element in a single-column SWT table, where each
 * reference's name can be edited, dragged and dropped. setElement hands the element's reference
 * list to the viewer. ContentProvider listens to that list and merges add and remove events into
 * one deferred refresh on the UI thread, which callers can hold back through a nesting counter.
 * AsyncLabelProvider owner-draws every row. Internal references get their icons directly, while
 * other references get theirs from the shared AsyncImageProvider through RowImageRequest objects,
 * which redraw the row once the image arrives. The drop listener works out an insertion index that
 * follows any active sort order and passes drop events on to registered Listener objects.
 */
package com.obrivik.ui.swt.references;

import com.obrivik.i18n.I18n;
import com.obrivik.model.ElementWithReferences;
import com.obrivik.model.FileReference;
import com.obrivik.model.PropertyIDs;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.ScriptElementFactory;
import com.obrivik.model.ScriptElementList;
import com.obrivik.model.property.StringPropertyInfo;
import com.obrivik.ui.swt.Messages;
import com.obrivik.ui.swt.ScriptElementTransfer;
import com.obrivik.ui.swt.mainpanels.util.DelayedEditingTableViewer;
import com.obrivik.ui.swt.mainpanels.util.PropertyCellModifier;
import com.obrivik.ui.swt.mainpanels.util.StringPropertyCellEditor;
import com.obrivik.ui.swt.references.image_pool.AsyncImageProvider;
import com.obrivik.ui.swt.references.image_pool.ImageRequest;
import com.obrivik.ui.swt.util.ImageUtils;
import com.obrivik.ui.swt.util.ToolTipUtils;
import com.obrivik.ui.swt.util.TreeAndTableUtils;
import com.obrivik.ui.swt.util.WidgetFactory;
import com.obrivik.util.ListListener;
import com.obrivik.util.ListenerList;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.OwnerDrawLabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.ImageTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.TreeItem;

public class ReferencesTable extends Composite {
  
  private static final Logger sLogger = Logger.getLogger(ReferencesTable.class);
  
  private final I18n fI18n;
  private final ScriptDocument fDocument;
  /**
   * Switched by setLargeIcons. It picks both the row height and the icon size that new
   * RowImageRequests ask for.
   */
  private boolean fLargeIcons = false;
  /**
   * Zero means the table's natural item height has not been measured yet. It is captured once, on
   * the first updateIconSize call made while visible, so switching icon size always scales from
   * the original height and never compounds.
   */
  private int fBaseItemHeight = 0;
  
  /**
   * Obtained per display through getInstance and shared with the row requests and the painting
   * code.
   */
  private final AsyncImageProvider fImageProvider;
  private final AsyncLabelProvider fLabelProvider;
  private final ContentProvider fContentProvider;
  private final ReferenceTableViewer fTableViewer;
  
  /**
   * Null means no sorting, so rows keep the order of the underlying list. dragOver also reads this
   * field so that drop positions match the displayed order.
   */
  private Comparator<String> fComparator;
  
  private final ListenerList<Listener> fListeners;
  
  /**
   * Callbacks for drops onto the table: dropAboutToHappen comes before the drop is applied, and
   * droppedElementsAdded passes on the elements the drop added.
   */
  public interface Listener {
    public void dropAboutToHappen();

    public void droppedElementsAdded(final ScriptElementList added);
  }
  
  /**
   * The table is created first because createTable also installs the composite's layout.
   * Providers, the cell modifier and the single name cell editor are attached before drag and drop
   * support. fListeners is only read when a drop actually happens, so creating it last is not a
   * problem.
   */
  public ReferencesTable(I18n i18n, Composite parent, int style, ScriptDocument document) {
    super(parent, style);
    
    fI18n = i18n;
    fDocument = document;
    fImageProvider = AsyncImageProvider.getInstance(getDisplay());
    
    fLabelProvider = new AsyncLabelProvider();
    fContentProvider = new ContentProvider();
    
    fTableViewer = new ReferenceTableViewer(createTable());
    fTableViewer.setLabelProvider(fLabelProvider);
    fTableViewer.setContentProvider(fContentProvider);
    fTableViewer.setCellModifier(new CellModifier());
    
    {
      // The table has exactly one column, so the one cell editor at index 0 edits the name
      // property. The column property is the localized name, and CellModifier maps any property to
      // id 0.
      StringPropertyInfo nameProperty = ScriptElementFactory.kNamePropertyInfo;
      fTableViewer.setCellEditors(new CellEditor[] {new StringPropertyCellEditor(fTableViewer.getTable(), nameProperty.getID(), 
          nameProperty.getLocalizedName(fI18n), fDocument)});
      fTableViewer.setColumnProperties(new String[] {nameProperty.getLocalizedName(fI18n)});
    }
    
    setupDragSupport(fTableViewer);
    setupDropSupport(fTableViewer);

    ColumnViewerToolTipSupport.enableFor(fTableViewer);
    
    fListeners = new ListenerList<Listener>();
  }
  
  public void addViewerFilter(ViewerFilter filter) {
    fTableViewer.addFilter(filter);
  }
  
  /**
   * Returns early when the comparator is unchanged, including null to null, so the viewer is not
   * re-sorted needlessly. ViewerComparator compares the label provider's texts, which are
   * reference names, so rows sort by name through the given comparator.
   */
  public void setComparator(Comparator<String> comparator) {
    if (fComparator != null) {
      if (fComparator.equals(comparator)) {
        return;
      }
    } else {
      if (comparator == null) {
        return;
      }
    }
    
    sLogger.debug("setComparator(" + comparator + ")");
    
    fComparator = comparator;
    
    if (comparator != null) {
      fTableViewer.setComparator(new ViewerComparator(fComparator));
    } else {
      fTableViewer.setComparator(null);
    }
  }
  
  public void addListener(Listener listener) {
    fListeners.addListener(listener);
  }
  
  public void removeListener(Listener listener) {
    fListeners.removeListener(listener);
  }

  
  public void refresh() {
    fTableViewer.refresh();
  }
  
  /**
   * Suspensions nest. Each call with true must be matched by one with false, and a false with
   * nothing suspended throws. A refresh held back during suspension runs once the count returns to
   * zero.
   */
  public void setElementAddedRemovedSuspended(boolean suspended) {
    fContentProvider.setElementAddedRemovedSuspended(suspended);
  }
  
  /**
   * Any element that does not carry references clears the table by setting the input to null.
   */
  public void setElement(ScriptElement element) {
    if (element instanceof ElementWithReferences) {
      ElementWithReferences e = (ElementWithReferences) element;
      fTableViewer.setInput(e.getFileReferences());
    } else {
      fTableViewer.setInput(null);
    }
  }
  
  public void addSelectionListener(ISelectionChangedListener listener) {
    fTableViewer.addSelectionChangedListener(listener);
  }
  
  public void removeSelectionListener(ISelectionChangedListener listener) {
    fTableViewer.removeSelectionChangedListener(listener);
  }
  
  public void addDoubleClickListener(IDoubleClickListener listener) {
    fTableViewer.addDoubleClickListener(listener);
  }
  
  @Override
  public void addKeyListener(KeyListener listener) {
    fTableViewer.getControl().addKeyListener(listener);
  }
  
  @Override
  public void removeKeyListener(KeyListener listener) {
    fTableViewer.getControl().removeKeyListener(listener);
  }

  /**
   * updateIconSize does nothing while hidden, so the first time the table is shown is when the
   * base item height gets measured and the icon size applied.
   */
  @Override
  public void setVisible(boolean visible) {
    super.setVisible(visible);
    
    if (fBaseItemHeight == 0) {
      updateIconSize();
    }
  }
  
  public void setSelection(List<ScriptElement> elements) {
    StructuredSelection selection = new StructuredSelection(elements.toArray());
    fTableViewer.setSelection(selection);
  }
  
  public ISelection getSelection() {
    return fTableViewer.getSelection();
  }
  
  /**
   * Only the first selected element is considered. The result is null if the selection is not
   * structured or its first element is not a FileReference.
   */
  public FileReference getSelectedReference(ISelection selection) {
    if (!(selection instanceof IStructuredSelection)) {
      return null;
    }
    Object element = ((IStructuredSelection) selection).getFirstElement();
    if (!(element instanceof FileReference)) {
      return null;
    }
    return (FileReference) element;
  }
  
  /**
   * The array has the same length as the selection, with null in each slot whose element is not a
   * FileReference, so callers must check every entry. A selection that is not structured returns
   * null instead of an array.
   */
  public FileReference[] getSelectedReferences(ISelection selection) {
    if (!(selection instanceof IStructuredSelection)) {
      return null;
    }
    Object[] elements = ((IStructuredSelection) selection).toArray();
    FileReference[] result = new FileReference[elements.length];
    for (int i = 0; i < elements.length; i++) {
      Object object = elements[i];
      if (object instanceof FileReference) {
        result[i] = (FileReference) object;
      } else {
        result[i] = null;
      }
    }
    return result;
  }
  
  public boolean getLargeIcons() {
    return fLargeIcons;
  }

  public void setLargeIcons(boolean largeIcons) {
    if (fLargeIcons == largeIcons) {
      return;
    }
    fLargeIcons = largeIcons;
    updateIconSize();
  }
  
  /**
   * Example: with a base height of 18, large icons give rows of 36 and switching back gives 18
   * again. Pending image requests are dropped because each captured the icon size that applied
   * when it was created. Setting the input to null and back rebuilds all items so they are
   * repainted at the new height with new requests. The top index is restored so the scroll
   * position survives.
   */
  private void updateIconSize() {
    if (!isVisible()) {
      return;
    }
    
    if (fBaseItemHeight == 0) {
      fBaseItemHeight = fTableViewer.getTable().getItemHeight();
    }
    int height = fLargeIcons ? fBaseItemHeight * 2 : fBaseItemHeight;
    
    fLabelProvider.removeRequests();
    TreeAndTableUtils.setItemHeight(fTableViewer, height);
    
    try {
      // Redraw stays off while the input is rebuilt, and the finally block turns it back on even
      // if the rebuild throws.
      fTableViewer.getTable().setRedraw(false);
      
      Object input = fTableViewer.getInput();
      int topIndex = fTableViewer.getTable().getTopIndex();
      fTableViewer.setInput(null);
      fTableViewer.setInput(input);
      fTableViewer.getTable().setTopIndex(topIndex);
    } finally {
      fTableViewer.getTable().setRedraw(true);
    }
  }
  
  private Table createTable() {
    // Full-row selection with multi-select, which is what getSelectedReferences and multi-item
    // drags rely on.
    int style = SWT.BORDER | SWT.FULL_SELECTION | SWT.MULTI;
    Table table = new Table(this, style);
    setupColumns(table);
    return table;
  }
  
  /**
   * The layout belongs to this composite. The single column has weight 100, so it always fills the
   * whole width.
   */
  private void setupColumns(Table table) {
    TableColumnLayout layout = new TableColumnLayout();

    TableColumn column = new TableColumn(table, SWT.LEFT);
    layout.setColumnData(column, new ColumnWeightData(100));
    column.setText(fI18n.format(Messages.GENERAL_NAME));

    setLayout(layout);
  }
  
  /**
   * Dragging out only offers a move, carried as script elements.
   */
  private void setupDragSupport(TableViewer tableViewer) {
    Transfer[] transfers = new Transfer[] {
        new ScriptElementTransfer(fDocument, false)
    };
    tableViewer.addDragSupport(DND.DROP_MOVE, transfers, new TableDragSourceListener());
  }
  
  /**
   * Drops accept files, script elements and images. The same ScriptElementTransfer instance is
   * given to the listener so it can recognize script element data.
   */
  private void setupDropSupport(TableViewer tableViewer) {
    ScriptElementTransfer scriptElementTransfer = new ScriptElementTransfer(fDocument, false);
    Transfer[] transfers = new Transfer[] {
        FileTransfer.getInstance(),
        scriptElementTransfer, 
        ImageTransfer.getInstance()
    };
    int operations = DND.DROP_MOVE | DND.DROP_LINK | DND.DROP_DEFAULT;
    tableViewer.addDropSupport(operations, transfers, new TableDropTargetListener(scriptElementTransfer));
  }
  
  private void notifyDropAboutToHappen() {
    for (Listener listener : fListeners) {
      listener.dropAboutToHappen();
    }
  }
  
  private void notifyDroppedElementsAdded(ScriptElementList added) {
    for (Listener listener : fListeners) {
      listener.droppedElementsAdded(added);
    }
  }
  
  /**
   * Linear scan by identity, since rows store the FileReference objects themselves. It returns
   * null once this composite is disposed, which keeps late image callbacks from touching dead
   * widgets.
   */
  private TableItem findItem(final FileReference r) {
    if (isDisposed()) {
      return null;
    }
    for (TableItem i : fTableViewer.getTable().getItems()) {
      if (i.getData() == r) {
        return i;
      }
    }
    return null;
  }
  
  /**
   * Turns off editing on double-click, so double-clicks reach the listeners added through
   * addDoubleClickListener and do not open the name editor.
   */
  private class ReferenceTableViewer extends DelayedEditingTableViewer {

    public ReferenceTableViewer(Table table) {
      super(table);
    }

    @Override
    protected boolean editOnDoubleClick() {
      return false;
    }
    
  }
  
  /**
   * One request per non-internal reference, keyed on its absolute file path and on the icon size
   * in effect when the request is built.
   */
  private class RowImageRequest extends ImageRequest implements DisposeListener {

    private final FileReference fReference;
    
    /**
     * True only while paint is adding this request. If the provider reports the image as loaded
     * during that call, imageLoaded skips the redraw, since the row is already being painted.
     */
    private boolean fPainting;

    public RowImageRequest(FileReference reference) {
      super(reference.getValue(PropertyIDs.FILE_PATH_ABSOLUTE, ""), 
          ImageUtils.getIconSize(fLargeIcons));
      fReference = reference;
    }
    
    public void setPainting(boolean painting) {
      fPainting = painting;
    }

    /**
     * Redraws only the first cell's rectangle of the reference's row, without redrawing child
     * controls, so a late image appears without repainting the whole table.
     */
    @Override
    protected void imageLoaded() {
      if (fPainting) {
        return;
      }
      
      TableItem item = findItem(fReference);
      if (item == null || item.isDisposed()) {
        return;
      }
      Rectangle r = item.getBounds(0);
      item.getParent().redraw(r.x, r.y, r.width, r.height, false);
    }
    
    @Override
    protected void imageUnloaded() {
      // Do not redraw item, since the unloaded image
      // does currently not have to be painted anymore.
    }
    
    /**
     * Reports whether the request still matters: true only while the row exists and its first cell
     * overlaps the table's visible client area, so scrolled-away rows report false.
     */
    @Override
    public boolean update() {
      TableItem item = findItem(fReference);
      if (item == null || item.isDisposed()) {
        return false;
      }
      Rectangle r = item.getBounds(0);
      Rectangle clientArea = item.getParent().getClientArea();
      return clientArea.intersects(r);
    }

    @Override
    public void widgetDisposed(DisposeEvent e) {
      fImageProvider.removeRequest(RowImageRequest.this);
    }
    
  }
  
  /**
   * Owner-drawn labels. fRequests keeps one image request per reference across repaints, and
   * fDebugSizes makes size details log once after each reset.
   */
  private class AsyncLabelProvider extends OwnerDrawLabelProvider implements ILabelProvider {

    private final HashMap<FileReference, RowImageRequest> fRequests;
    private boolean fDebugSizes;
    
    public AsyncLabelProvider() {
      fRequests = new HashMap<>();
      fDebugSizes = true;
    }

    /**
     * Called when the icon size changes, because the cached requests are sized for the old icons.
     * It also rearms the one-time size logging.
     */
    public void removeRequests() {
      for (RowImageRequest r : fRequests.values()) {
        fImageProvider.removeRequest(r);
      }
      fRequests.clear();
      fDebugSizes = true;
    }
    
    @Override
    public void update(ViewerCell cell) {
      // Not needed, we are only interested in paint() events.
    }
    
    @Override
    protected void measure(Event event, Object element) {
      // not needed
    }

    @Override
    protected void erase(Event event, Object element) {
      // not needed
    }

    /**
     * Internal references take their icon straight from ReferenceIcons at scale 1. Other
     * references reuse or create a request and draw whatever image it currently holds, so the icon
     * may be missing until loading finishes. The image scale turns bitmap pixels into drawn size.
     * For example, a 64x64 image at scale 2.0 is drawn at 32x32.
     */
    @Override
    protected void paint(Event event, Object element) {
      if (!(event.item instanceof TableItem) || !(element instanceof FileReference)) {
        return;
      }
      
      final FileReference reference = (FileReference) element;
      
      Image icon;
      double iconSizeMultiplier = 1.0;
      if (reference.isInternal()) {
        icon = ReferenceIcons.getIcon(reference, fDocument, getDisplay(), fLargeIcons);
      } else {
        RowImageRequest request = fRequests.get(reference);
        if (request == null) {
          request = new RowImageRequest(reference); 
          if (fDebugSizes) {
            sLogger.debug("Added RowImageRequest for " + (fLargeIcons ? "large" : "small") + 
                " icons with size " + request.getSize());
          }
          fRequests.put(reference, request);
        }
        // The painting flag brackets addRequest, so any load notification arriving inside that
        // call does not request a redraw of this same row.
        request.setPainting(true);
        fImageProvider.addRequest(request);
        request.setPainting(false);
        icon = request.getImage();
        iconSizeMultiplier = fImageProvider.getImageScale();
      }
      
      Rectangle bounds = ((TableItem) event.item).getBounds(0);
      
      int x = bounds.x;
      if (icon != null) {
        Rectangle iconSize = icon.getBounds();
        int iconWidth = (int) (iconSize.width / iconSizeMultiplier);
        int iconHeight = (int) (iconSize.height / iconSizeMultiplier);
        
        if (fDebugSizes) {
          sLogger.debug("image scale: " + iconSizeMultiplier + ", iconSize: " + iconSize);
          fDebugSizes = false;
        }
        
        // The icon is centered vertically, and horizontally within a square as wide as the row is
        // high. For example, a row height of 36 with a 32-pixel icon gives an offset of 2, before
        // the extra 2 scaled pixels on the left.
        int y = bounds.y + (bounds.height - iconHeight) / 2;
        x = x + (bounds.height - iconWidth) / 2;
        
        x = x + WidgetFactory.getScaledSize(2);
        
        event.gc.drawImage(icon, iconSize.x, iconSize.x, iconSize.width, iconSize.height, 
            x, y, iconWidth, iconHeight);
      }
      
      // Text always starts after that square plus 4 scaled pixels, whether or not an icon was
      // drawn, so names line up across rows. It is then truncated to the width left over and
      // centered vertically.
      x = bounds.x + bounds.height + WidgetFactory.getScaledSize(4);
      
      String text = getText(element);
      text = WidgetFactory.truncateString(event.gc, text, bounds.width - x, false);
      Point textSize = event.gc.stringExtent(text);
      int y = bounds.y + (bounds.height - textSize.y) / 2; 
      event.gc.drawString(text, x, y, true);
    }

    // Not needed
    @Override
    public Image getImage(Object element) {
      return null;
    }

    /**
     * The reference name. It is also the string the viewer comparator sorts by.
     */
    @Override
    public String getText(Object element) {
      if (!(element instanceof FileReference)) {
        return element != null ? element.toString() : null;
      }
      return ((FileReference) element).getName();
    }
    
    /* (non-Javadoc)
     * @see org.eclipse.jface.viewers.CellLabelProvider#getToolTipText(java.lang.Object)
     */
    @Override
    public String getToolTipText(Object element) {
      if (!(element instanceof FileReference)) {
        return null;
      }
      String s = ((FileReference) element).getValue(PropertyIDs.FILE_PATH_ABSOLUTE, "");
      
      if (s != null && s.length() > 100) {
        s = ToolTipUtils.getWrappedToolTip(s, getDisplay());
      }
      
      return s == null || s.trim().length() == 0 ? null : s;
    }
    
  }
  
  /**
   * Feeds the viewer from the input ScriptElementList and listens to that list for changes.
   */
  private class ContentProvider implements IStructuredContentProvider {

    private StructuredViewer fViewer;
    private ScriptElementList fList;
    private final ListListener<ScriptElement> fListListener;
    
    /**
     * Nesting depth of setElementAddedRemovedSuspended, plus a flag noting that a change arrived
     * while suspended.
     */
    private int fNotificationsSuspended;
    private boolean fSuspressedRefresh;
    
    /**
     * Ensures at most one refresh is pending on the display queue at any time.
     */
    private boolean fRefreshScheduled;
    
    public ContentProvider() {
      fNotificationsSuspended = 0;
      fSuspressedRefresh = false;
      fRefreshScheduled = false;
      
      // List events arriving before a viewer is known are ignored. Otherwise every add and remove
      // turns into one scheduled refresh.
      fListListener = new ListListener<ScriptElement>() {
        @Override
        public void elementAdded(int index, ScriptElement element) {
          if (fViewer == null) {
            return;
          }
          scheduleRefresh();
        }

        @Override
        public void elementRemoved(int index, ScriptElement element) {
          if (fViewer == null) {
            return;
          }
          scheduleRefresh();
        }
      };
    }
    
    public void setElementAddedRemovedSuspended(boolean suspended) {
      if (!suspended && fNotificationsSuspended == 0) {
        throw new RuntimeException("Already not suspended");
      }
      if (suspended) {
        fNotificationsSuspended++;
      } else {
        fNotificationsSuspended--;
        if (fNotificationsSuspended == 0 && fSuspressedRefresh) {
          scheduleRefresh();
        }
      }
    }
    
    /**
     * While suspended, it only records that a refresh is owed. The current list is captured so the
     * deferred run can tell whether the input changed in the meantime.
     */
    private void scheduleRefresh() {
      // We only schedule a refresh once.
      if (fRefreshScheduled) {
        return;
      }
      
      if (fNotificationsSuspended > 0) {
        fSuspressedRefresh = true;
        return;
      }
      
      // If the list is no longer the same when the refresh runs, skip the refresh
      final ScriptElementList list = fList;

      fRefreshScheduled = true;
      // Runs later on the UI thread. If the table was disposed or the input swapped, it only
      // clears the flag, so later changes can schedule again.
      getDisplay().asyncExec(new Runnable() {
        @Override
        public void run() {
          if (!fRefreshScheduled) {
            return;
          }
          if (isDisposed() || list != fList) {
            fRefreshScheduled = false;
            return;
          }
          refresh();
        }
      });
    }
    
    /**
     * Refreshes from the list element and clears both flags, including a change held back during
     * suspension, since this refresh covers it.
     */
    private void refresh() {
      fViewer.refresh(fList);
      fSuspressedRefresh = false;
      fRefreshScheduled = false;
    }

    @Override
    public void dispose() {
      unsetList();
    }

    private void unsetList() {
      if (fList != null) {
        fList.removeListener(fListListener);
      }
      fList = null;
    }
    
    /**
     * Detaches from the old list before attaching to the new one, so a list that is no longer
     * shown cannot trigger refreshes. Any input that is not a ScriptElementList leaves fList null.
     */
    @Override
    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
      if (viewer instanceof StructuredViewer) {
        fViewer = (StructuredViewer) viewer;
      } else {
        fViewer = null;
      }
      
      unsetList();
      if (newInput instanceof ScriptElementList) {
        fList = (ScriptElementList) newInput;
        fList.addListener(fListListener);
      }
    }

    /**
     * Returns no rows for stale or null input.
     */
    @Override
    public Object[] getElements(Object inputElement) {
      if (inputElement != fList || fList == null) {
        return new Object[0];
      }
      return fList.toArray();
    }
    
  }
  
  /**
   * Only one property exists, so every property maps to id 0.
   */
  private class CellModifier extends PropertyCellModifier {

    public CellModifier() {
      super(fDocument.getI18n());
    }

    @Override
    protected int idForProperty(String property) {
      return 0;
    }

    // Names, not displayed strings are needed.
    @Override
    public Object getValue(Object element, String property) {
      if (element instanceof ScriptElement) {
        return ((ScriptElement) element).getName();
      }
      return super.getValue(element, property);
    }

    
  }
  
  private class TableDragSourceListener implements DragSourceListener {

    /**
     * A drag starts only if the first selected element is a FileReference.
     */
    @Override
    public void dragStart(DragSourceEvent event) {
      ISelection selection = getSelection();
      event.doit = getSelectedReference(selection) != null;
    }

    /**
     * A single reference is sent alone, and several are sent as an array that keeps null slots for
     * selected items that are not references.
     */
    @Override
    public void dragSetData(DragSourceEvent event) {
      ISelection selection = getSelection();
      FileReference[] elements = getSelectedReferences(selection);
      event.doit = elements != null;
      event.data = elements.length == 1 ? elements[0] : elements;
    }

    @Override
    public void dragFinished(DragSourceEvent event) {
      
    }
    
  }
  
  /**
   * Computes fIndex, the insertion position used by the inherited drop handling, and passes drop
   * events on to this table's listeners.
   */
  private class TableDropTargetListener extends ReferenceDropTargetListener {

    public TableDropTargetListener(ScriptElementTransfer scriptElementTransfer) {
      super(fDocument, scriptElementTransfer);
    }

    @Override
    protected void dropAboutToHappen() {
      notifyDropAboutToHappen();
    }

    @Override
    protected void droppedElementsAdded(ScriptElementList added) {
      notifyDroppedElementsAdded(added);
    }

    /**
     * Dropping below the last row, with no item under the pointer, appends at the end of the list.
     * Under an active comparator the displayed order differs from list order, so the index is
     * taken from a name-sorted copy. Example: pointer in the lower half of the row at sorted index
     * 2 gives after-feedback and fIndex 3.
     */
    @Override
    public void dragOver(DropTargetEvent event) {
      event.feedback = DND.FEEDBACK_NONE;
      
      ScriptElementList list1 = getList();
      
      if (list1 == null) {
        return;
      }
      
      if (event.item == null) {
        fIndex = list1.size();
        return;
      }
      
      ScriptElementList list = list1;
      if (fComparator != null) {
        // Here, we have to check the ScriptElements and their names and not the 
        // displayed strings (which, at this point, are just the names of the
        // ScriptElement)!
        list = new ScriptElementList(list1);
        Collections.sort(list, new Comparator<ScriptElement>() {
          @Override
          public int compare(ScriptElement o1, ScriptElement o2) {
            String n1 = o1.getName();
            String n2 = o2.getName();
            
            return fComparator.compare(n1, n2);
          }
        });
      }
      
      event.feedback = DND.FEEDBACK_INSERT_BEFORE;

      Object data = event.item.getData();
      if (data instanceof ScriptElement) {
        fIndex = list.indexOf((ScriptElement) data);
      }
      
      Rectangle pos = null;
      Composite parent = null;
      if (event.item instanceof TableItem) {
        TableItem item = (TableItem) event.item;
        pos = item.getBounds();
        parent = item.getParent();
      } else if (event.item instanceof TreeItem) {
        TreeItem item = (TreeItem) event.item;
        pos = item.getBounds();
        parent = item.getParent();
      } else {
        return;
      }

      Point point = new Point(event.x, event.y);
      // Drop events carry display coordinates, so the point is mapped into the table's coordinate
      // space before being compared with the item bounds.
      point = Display.getCurrent().map(null, parent, point);
      
      if (point.y > pos.y + pos.height / 2) {
        event.feedback = DND.FEEDBACK_INSERT_AFTER;
        fIndex++;
      }
    }

    @Override
    protected ScriptElementList getList() {
      Object input = fTableViewer.getInput();
      if (input == null || !(input instanceof ScriptElementList)) {
        return null;
      }
      return (ScriptElementList) input;
    }
    
  }

}
