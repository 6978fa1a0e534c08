/*
 * Shows the elements of one script element list as rows of a JFace table, with one column per
 * registered property descriptor and in-place text editing for editable string properties. The
 * caller registers columns with addPropertyInfo, then calls createTableViewer, then
 * setElementContainer. Document, list and property events all lead into refresh. Refresh rebuilds
 * the table only when the filtered, sorted list of element names has changed. Selection and
 * double-click events from the viewer reach script element listeners through wrapper objects kept
 * in maps. Before a cell edit is written back, the registered verifiers are consulted, and a
 * shared flag guards this step against being entered again while it runs.
 */
package com.obrivik.ui.swt.mainpanels.util;

import com.obrivik.edit.ScriptElementInvokationListener;
import com.obrivik.edit.ScriptElementInvokationProvider;
import com.obrivik.edit.ScriptElementSelectionEvent;
import com.obrivik.edit.ScriptElementSelectionListener;
import com.obrivik.edit.ScriptElementSelectionProvider;
import com.obrivik.edit.ScriptElementSelectionResponse;
import com.obrivik.i18n.I18n;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptDocumentAdapter;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.ScriptElementList;
import com.obrivik.model.property.Property;
import com.obrivik.model.property.PropertyContainer;
import com.obrivik.model.property.PropertyEvent;
import com.obrivik.model.property.PropertyInfo;
import com.obrivik.model.property.StringPropertyInfo;
import com.obrivik.util.ListListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationEvent;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.IFontProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.OwnerDrawLabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

public class PropertyTableContentProvider
extends ScriptDocumentAdapter
implements
ListListener<ScriptElement>,
ScriptElementSelectionProvider,
ScriptElementInvokationProvider
{
	
	/**
	 * True only while verifyApplyEditorValue is running its verifiers. While it is set, the
	 * viewer's apply and cancel calls do nothing, and a nested verification is refused.
	 */
	private boolean fBlockingForEditorValueVerification= false;
	private final ScriptDocument fDocument;
	private ExtendedTableViewer fTableViewer;
	private ScriptElementList fElementContainer;
	/**
	 * Column descriptors in column order: entry i describes table column i, column property i and
	 * cell editor i.
	 */
	private final List<ColumnInfo> fPropertyInfos;
	private final boolean fUseEnumerationLabel;
	private final boolean fAttachListeners;
	private final ContentProvider fContentProvider;
	private final LabelProvider fLabelProvider;
	private final CellModifier fCellModifier;
	private final List<CellEditorVerifier> fCellEditorVerifiers;
	/**
	 * Maps each client listener to the JFace adapter that wraps it, so removal can find the same
	 * adapter and a second registration can be detected and ignored.
	 */
	private final HashMap<ScriptElementSelectionListener,SelectionChangedListener> fSelectionListeners;
	private final HashMap<ScriptElementInvokationListener,DoubleClickListener> fInvokationListeners;
	/**
	 * Non-null only while propertyChanged is running its refresh. It makes
	 * ExtendedTableViewer.refresh cancel an active edit instead of applying it, and it makes
	 * nested propertyChanged calls return at once.
	 */
	private Property fChangingProperty;
	/**
	 * Visible element names in display order from the last refresh that reached the viewer; null
	 * until the first one.
	 */
	private List<String> fSortedElementNames;
	private Comparator<String> fComparator;
	private ElementColumnImageProvider fColumnImageProvider;
	private ElementColumnFontProvider fColumnFontProvider;
	
	/**
	 * Remembers the cell whose editor was last activated, so CustomTextCellEditor can activate on
	 * that cell. It also routes apply and cancel through the verification guard.
	 */
	private class ExtendedTableViewer extends DelayedEditingTableViewer
	{
		ViewerCell fEditedCell;
		
    public ExtendedTableViewer(Table table)
    {
	    super(table, SWT.NONE);
    }
    
    public void refresh()
    {
    	// Apply or cancel any active cell edit before refreshing.
    	if(getChangingProperty() == null && !fDocument.getEditManager().isPerformingUndoOrRedo())
    		applyEditorValue();
    	else
    		cancelEditing();
    	super.refresh();
    }
    
    public void applyEditorValue()
    {
    	// Returning here keeps an edit open while its own value is being verified, even if a
    	// verifier triggers a refresh.
    	if(fBlockingForEditorValueVerification)
    		return;
    	super.applyEditorValue();
    	setEditedCell(null);
    }
    
    public void cancelEditing()
    {
    	if(fBlockingForEditorValueVerification)
    		return;
    	super.cancelEditing();
    	setEditedCell(null);
    }
    
    protected void triggerEditorActivationEvent(ColumnViewerEditorActivationEvent event)
    {
    	super.triggerEditorActivationEvent(event);
    	// The cell is recorded only when neither the superclass nor a listener cancelled the
    	// activation.
    	if(!event.cancel)
    		setEditedCell((ViewerCell)event.getSource());
    }
    
    ViewerCell getEditedCell()
    {
    	return fEditedCell;
    }
    
    private void setEditedCell(ViewerCell c)
    {
    	if(fEditedCell == c)
    		return;
    	fEditedCell = c;
    }
	}
	
	/**
	 * columnWidth is a weight when the table's parent uses a TableColumnLayout, and a pixel width
	 * otherwise.
	 */
	private class ColumnInfo
	{
		public final PropertyInfo propertyInfo;
		public final String columnLabel;
		public final int columnWidth;
		public final boolean editable;
		
		public ColumnInfo(PropertyInfo propertyInfo, String columnLabel,
				int columnWidth, boolean editable)
		{
			this.propertyInfo = propertyInfo;
			this.columnLabel = columnLabel;
			this.columnWidth = columnWidth;
			this.editable = editable;
		}
	}

	public PropertyTableContentProvider(
			ScriptDocument document,
			final boolean useEnumerationLabel,
			final boolean attachListeners)
	{
		fDocument = document;
		// The document listener is registered here and removed only in dispose.
		fDocument.addListener(this);
		fPropertyInfos= new ArrayList<ColumnInfo>();
		fUseEnumerationLabel = useEnumerationLabel;
		fAttachListeners= attachListeners;
		fContentProvider= new ContentProvider();
		// createLabelProvider is called from this constructor, so a subclass override runs before
		// that subclass's own fields are initialised.
		fLabelProvider = createLabelProvider();
		fCellModifier = new CellModifier();
		fCellEditorVerifiers= new ArrayList<CellEditorVerifier>();
		fSelectionListeners= new HashMap<ScriptElementSelectionListener,PropertyTableContentProvider.SelectionChangedListener>();
		fInvokationListeners= new HashMap<ScriptElementInvokationListener,PropertyTableContentProvider.DoubleClickListener>();
	}

	/**
	 * Requires createTableViewer to have run, because the viewer is used without a null check.
	 * Passing the current container again returns early, which avoids adding this object as a
	 * listener twice.
	 */
	public void setElementContainer(final ScriptElementList container)
	{
		if(fElementContainer == container)
			return;
		
		if(fAttachListeners && fElementContainer != null)
			fElementContainer.removeListener(this);
		
		fElementContainer= container;
		
		if(fAttachListeners && fElementContainer != null)
			fElementContainer.addListener(this);

		fTableViewer.setInput(fElementContainer);
	}

	public final ScriptElementList getElementContainer()
	{
		return fElementContainer;
	}

	public final ScriptDocument getDocument()
	{
		return fDocument;
	}

	public final void setElementColumnImageProvider(
			final ElementColumnImageProvider provider)
	{
		// A full refresh is needed because the provider decides the image of every row's first
		// column.
		if(fColumnImageProvider != provider)
		{
			fColumnImageProvider = provider;
			if(fTableViewer != null)
				fTableViewer.refresh();
		}
	}
	
	public final void setElementColumnFontProvider(
			final ElementColumnFontProvider provider)
	{
		if(fColumnFontProvider != provider)
		{
			fColumnFontProvider = provider;
			if(fTableViewer != null)
				fTableViewer.refresh();
		}
	}
	
	public final TableViewer getTableViewer()
	{
		return fTableViewer;
	}

	/**
	 * The new column appears only when columns are next built, either in createTableViewer or in
	 * updateColumns.
	 */
	public void addPropertyInfo(
			final PropertyInfo info,
			final String columnLabel,
			final int columnWidth,
			final boolean editable)
	{
		final ColumnInfo columnInfo= new ColumnInfo(
				info, columnLabel, columnWidth, editable);
		fPropertyInfos.add(columnInfo);
	}
	
	/**
	 * The document listener, the column list and the container listener are released in that
	 * order. The viewer and its table are not disposed here.
	 */
	public void dispose()
	{
		fDocument.removeListener(this);
		fPropertyInfos.clear();
		setElementContainer(null);
	}

	/**
	 * A second call returns the existing viewer and ignores the table it is given.
	 */
	public TableViewer createTableViewer(final Table table)
	{
		if(fTableViewer != null)
			return fTableViewer;
		
		fTableViewer = new ExtendedTableViewer(table);
		fTableViewer.setContentProvider(fContentProvider);
		fTableViewer.setLabelProvider(fLabelProvider);
		
		TableColumnLayout tableColumnLayout= null;
		final Composite tableComposite= table.getParent();
		final Control[] tableComponents= tableComposite.getChildren();
		// A TableColumnLayout is installed only when the table is its parent's only child, because
		// that layout sizes one table to fill its composite.
		if(tableComponents.length == 1)
		{
			tableColumnLayout = new TableColumnLayout();
			table.getParent().setLayout(tableColumnLayout);
		}
		
		configureColumns(fTableViewer, tableColumnLayout);
		
		fTableViewer.setCellModifier(fCellModifier);
		
		fTableViewer.setInput(fElementContainer);
		return fTableViewer;
	}
	
	/**
	 * Rebuilds the columns after changes to fPropertyInfos and reuses any TableColumnLayout
	 * already on the parent. The old editors are disposed only after the new ones are installed
	 * and the viewer is refreshed, so the viewer never holds disposed editors while it refreshes.
	 */
	public void updateColumns()
	{
		final Table table= fTableViewer.getTable();
		if(table == null || table.isDisposed())
			return;
		TableColumnLayout tableColumnLayout= null;
		final Layout tableCompositeLayout= table.getParent().getLayout();
		if(tableCompositeLayout instanceof TableColumnLayout)
			tableColumnLayout = (TableColumnLayout)tableCompositeLayout;
		final CellEditor[] oldEditors= fTableViewer.getCellEditors();
		for(TableColumn c: table.getColumns())
			c.dispose();
		configureColumns(fTableViewer, tableColumnLayout);
		table.getParent().layout(true, true);
		fTableViewer.refresh();
		if(oldEditors != null)
			for(CellEditor e: oldEditors)
				if(e != null)
					e.dispose();
	}

	protected LabelProvider createLabelProvider()
	{
		return new LabelProvider();
	}

	/**
	 * Column property strings are localized property names, which CellModifier.idForProperty maps
	 * back to IDs. Example: a read-only name column followed by an editable string column gives
	 * editors [null, CustomTextCellEditor], so only the second column can be edited.
	 */
	protected void configureColumns(final TableViewer viewer, final TableColumnLayout tableColumnLayout)
	{
		final Table table= viewer.getTable();
		final String[] columnProperties= new String[fPropertyInfos.size()];
		final CellEditor[] editors= new CellEditor[fPropertyInfos.size()];
		final I18n i18n= fDocument.getI18n();

		for(int i= 0;i < fPropertyInfos.size();++i)
		{
			final ColumnInfo info= fPropertyInfos.get(i);
			final String columnName= info.propertyInfo.getLocalizedName(i18n);
			columnProperties[i]= columnName;
			if(info.editable && info.propertyInfo instanceof StringPropertyInfo)
				editors[i]= new CustomTextCellEditor(table, info.propertyInfo.getID(), columnName, fDocument);
			else
				editors[i]= null;
			final TableColumn column= new TableColumn(table, SWT.LEFT);
			column.setText(info.columnLabel);
			if(tableColumnLayout != null)
				tableColumnLayout.setColumnData(column, new ColumnWeightData(info.columnWidth, true));
			else
				column.setWidth(info.columnWidth);
		}
		viewer.setColumnProperties(columnProperties);
		viewer.setCellEditors(editors);
	}
	
	public void addSelectionListener(ScriptElementSelectionListener l)
	{
		addSelectionListener(l, false);
	}

	public void addSelectionListener(ScriptElementSelectionListener l, boolean flushPending)
	{
		// Null and already-registered listeners are ignored.
		if(l == null || fSelectionListeners.get(l) != null)
			return;
		final SelectionChangedListener selectionListener= new SelectionChangedListener(l);
		fSelectionListeners.put(l, selectionListener);
		fTableViewer.addSelectionChangedListener(selectionListener);
	}

	public void removeSelectionListener(ScriptElementSelectionListener l)
	{
		final SelectionChangedListener selectionListener  = fSelectionListeners.remove(l);
		if(selectionListener != null)
			fTableViewer.removeSelectionChangedListener(selectionListener);
	}

	public void selectElement(ScriptElement element, int flags)
	{
		selectElement(element, flags, null);
	}

	/**
	 * Passing false as the reveal argument means the row is selected without scrolling to it. A
	 * null element leaves the current selection unchanged.
	 */
	public void selectElement(ScriptElement element, int flags, ScriptElementSelectionResponse response)
	{
		if(element != null)
			fTableViewer.setSelection(new StructuredSelection(element), false);
	}

	public void deselectSilently(ScriptElement element)
	{}

	/**
	 * Returns null for an empty selection, since getFirstElement yields null then. The casts
	 * assume the viewer holds only ScriptElement rows.
	 */
	public ScriptElement getSelectedElement()
	{
		final ISelection selection= fTableViewer.getSelection();
		final StructuredSelection structuredSelection= (StructuredSelection)selection;
		final Object selectedElement= structuredSelection.getFirstElement();
		return (ScriptElement)selectedElement;
	}

	public int getSelectionFlags()
	{
		// Matches the flag value 0 that SelectionChangedListener puts on every event it sends.
		return 0;
	}

	public void addInvokationListener(ScriptElementInvokationListener l)
	{
		if(l == null || fInvokationListeners.get(l) != null)
			return;
		DoubleClickListener doubleClickListener= new DoubleClickListener(l);
		fInvokationListeners.put(l, doubleClickListener);
		fTableViewer.addDoubleClickListener(doubleClickListener);
	}

	public void removeInvokationListener(ScriptElementInvokationListener l)
	{
		DoubleClickListener doubleClickListener= fInvokationListeners.remove(l);
		if(doubleClickListener != null)
			fTableViewer.removeDoubleClickListener(doubleClickListener);
	}
	
	/**
	 * Notifies listeners directly instead of going through the viewer. The order follows HashMap
	 * iteration, so it is not defined.
	 */
	public void invokeElement(ScriptElement element)
	{
		final Set<Map.Entry<ScriptElementInvokationListener, DoubleClickListener>> entrySet= fInvokationListeners.entrySet();
		for(Map.Entry<ScriptElementInvokationListener, DoubleClickListener> entry: entrySet)
			entry.getKey().elementInvoked(element);
	}
	
	/**
	 * Verifiers are consulted in the order they were added. Null and duplicate verifiers are
	 * skipped.
	 */
	public void addCellEditorVerifier(CellEditorVerifier verifier)
	{
		if(verifier != null && !fCellEditorVerifiers.contains(verifier))
			fCellEditorVerifiers.add(verifier);
	}
	
	public void removeCellEditorVerifier(CellEditorVerifier verifier)
	{
		fCellEditorVerifiers.remove(verifier);
	}
	
	public void applyEditorValue()
	{
		fTableViewer.applyEditorValue();
	}
	
	/**
	 * ViewerComparator sorts rows by the label provider's getText, which is the element name. It
	 * therefore orders rows with the same comparator that refresh uses for its name snapshot.
	 */
	public void setComparator(final Comparator<String> comparator)
	{
		fComparator= comparator;
		if(fComparator != null)
			fTableViewer.setComparator(new ViewerComparator(fComparator));
		else
			fTableViewer.setComparator(null);
	}
	
	/**
	 * Builds the names of the elements that pass every viewer filter, sorts them with the
	 * comparator, and refreshes only if the list differs from the snapshot. Example: for elements
	 * A, B, C with B filtered out and a reversing comparator, the list is [C, A]; if the previous
	 * snapshot was also [C, A], nothing is refreshed. A change that leaves the list the same
	 * therefore does not refresh the viewer.
	 */
	public void refresh()
	{
		if(fElementContainer == null)
			return;
		final ViewerFilter[] viewerFilters= fTableViewer.getFilters();
		final List<String> newSortedElementNames= new ArrayList<String>();
		for(ScriptElement element: fElementContainer)
		{
			boolean selected= true;
			for(ViewerFilter filter: viewerFilters)
			{
				// The parent argument is null because the rows are checked against the container
				// directly, not through the viewer's tree of inputs.
				if(!filter.select(fTableViewer, null, element))
				{
					selected= false;
					break;
				}
			}
			if(selected)
				newSortedElementNames.add(element.getName());
		}
		
		if(fComparator != null)
			Collections.sort(newSortedElementNames, fComparator);
		
		if(newSortedElementNames.equals(fSortedElementNames))
			return;
		
		fSortedElementNames = newSortedElementNames;
		
		fTableViewer.refresh();
		
		final ScriptElement selectedElement = getSelectedElement();
		// Scrolling to the selection keeps it in view after the rows have been reordered.
		if(selectedElement != null)
			fTableViewer.reveal(selectedElement);
	}
	
	/**
	 * The index is not used, because the whole list is compared again.
	 */
	public void elementAdded(int index, ScriptElement element)
	{
		refresh();
	}
	
	public void elementRemoved(int index, ScriptElement element)
	{
		refresh();
	}
	
	public void propertyChanged(ScriptElement element, PropertyEvent e)
	{
		// Ignores property events caused by its own refresh.
		if(fChangingProperty != null)
			return;
		
		if(fColumnImageProvider != null || fColumnFontProvider != null)
		{
			final Set<ScriptElement> affectedElements= new HashSet<ScriptElement>();
			if(fColumnImageProvider != null)
				fColumnImageProvider.addAffectedElementsForPropertyChange(e, affectedElements);
			if(fColumnFontProvider != null)
				fColumnFontProvider.addAffectedElementsForPropertyChange(e, affectedElements);
			// When either provider reports affected elements, only those rows that belong to this
			// container are refreshed, and the full name comparison is skipped.
			if(!affectedElements.isEmpty())
			{
				for(ScriptElement affectedElement: affectedElements)
				{
					if(affectedElement.getContainer() == fElementContainer)
						fTableViewer.refresh(affectedElement);
				}
				return;
			}
		}
		
		if(element.getContainer() != fElementContainer)
			return;
		// The finally block clears the changing property even if refresh throws, so later events
		// are not silently dropped.
		try
		{
			fChangingProperty = e.getProperty();
			refresh();
		}
		finally
		{
			fChangingProperty = null;
		}
	}
	
	public final Property getChangingProperty()
	{
		return fChangingProperty;
	}
	
	/**
	 * Reads the rows from the field rather than from inputElement, in the container's own order.
	 */
	private class ContentProvider implements IStructuredContentProvider
	{
		
		public ContentProvider()
		{}
		
		public void dispose()
		{
		}

		public void inputChanged(Viewer inputViewer, Object oldInput, Object newInput)
		{
		}

		public Object[] getElements(Object inputElement)
		{
			if(fElementContainer == null)
				return null;
			return fElementContainer.toArray();
		}
		
	}
	
	/**
	 * Fills each cell's attributes directly in update, and measure and paint are empty. Subclasses
	 * can override the per-column hooks; null colours leave the table's defaults.
	 */
	protected class LabelProvider
	extends OwnerDrawLabelProvider
	implements ILabelProvider, IFontProvider
	{
		@Override
		public void update(ViewerCell cell)
		{
			final Object element= cell.getElement();
			final int columnIndex= cell.getColumnIndex();
			cell.setBackground(getBackground(element, columnIndex));
			cell.setText(getColumnText(element, columnIndex));
			cell.setImage(getColumnImage(element, columnIndex));
			cell.setForeground(getForeground(element, columnIndex));
			cell.setFont(getFont(element, columnIndex));
		}
		
		protected Color getBackground(Object element, int index)
		{
			return null;
		}
		
		protected Color getForeground(Object element, int index)
		{
			return null;
		}
		
		protected Font getFont(Object element, int index)
		{
			// Only the first column receives the font from the font provider.
			if(index == 0)
				return getFont(element);
			return null;
		}
		
		@Override
		protected void measure(Event event, Object element)
		{
		}
		
		@Override
		protected void paint(Event event, Object element)
		{
		}
		
		protected Image getColumnImage(final Object element, final int columnIndex)
		{
			if(columnIndex == 0) // TODO avoid hardcoding the image in the name column.
				return getImage(element);
			return null;
		}
		
		/**
		 * Column 0 shows the enumeration label when that option is set. Otherwise the column index
		 * selects a descriptor, and the element, cast to PropertyContainer, supplies the matching
		 * property's localized value. Example: column 3 in a three-column table, or a property the
		 * element lacks, shows "".
		 */
		protected String getColumnText(final Object element, final int columnIndex)
		{
			if(columnIndex == 0 && fUseEnumerationLabel && element instanceof ScriptElement)
				return ((ScriptElement)element).getEnumerationLabel();
			else if(columnIndex >= fPropertyInfos.size())
				return "";
			final ColumnInfo info= fPropertyInfos.get(columnIndex);
			if(info == null)
				return "";
			final PropertyContainer container= ((PropertyContainer)element);
			final Property property = container.findProperty(info.propertyInfo.getID());
			if(property == null)
				return "";
			return property.valueAsLocalizedString(fDocument.getI18n());
		}
		
		@Override
		public void dispose()
		{
			super.dispose();
		}

		public Image getImage(final Object element)
		{
			if(fColumnImageProvider != null && element instanceof ScriptElement)
				return fColumnImageProvider.getElementColumnImage((ScriptElement)element);
			return null;
		}
		
		public Font getFont(final Object element)
		{
			if(fColumnFontProvider != null && element instanceof ScriptElement)
				return fColumnFontProvider.getElementColumnFont((ScriptElement)element);
			return null;
		}

		public String getText(Object element)
		{
			if(element instanceof ScriptElement)
				return ((ScriptElement)element).getName();
			return element.toString();
		}
	}
	
	/**
	 * Passes the document's I18n to the superclass, which keeps it as fI18n for idForProperty.
	 */
	private class CellModifier extends PropertyCellModifier
	{

		public CellModifier()
		{
			super(fDocument.getI18n());
		}

		/**
		 * If two columns share a localized name, the first one wins. If none matches, -1 is
		 * returned.
		 */
		@Override
    protected int idForProperty(String property)
    {
    	for(ColumnInfo info: fPropertyInfos)
    		if(info.propertyInfo.getLocalizedName(fI18n).equals(property))
    			return info.propertyInfo.getID();
			return -1;
    }

		@Override
    protected boolean verifyApplyEditorValue(Property property, Object element)
    {
    	return PropertyTableContentProvider.this.verifyApplyEditorValue(property, element);
    }
		
	}

	
	/**
	 * Returns false for a nested call. While the verifiers run, the flag turns the viewer's apply
	 * and cancel into no-ops. The first verifier that refuses stops the loop, and with no
	 * verifiers the result is true. The finally block clears the flag on every path out.
	 */
	private boolean verifyApplyEditorValue(Property property, Object element)
	{
		if(fBlockingForEditorValueVerification)
			return false;
		try
		{
			fBlockingForEditorValueVerification = true;
			for(CellEditorVerifier verifier: fCellEditorVerifiers)
				if(!verifier.confirmApplyCellEditorValue(property, element))
					return false;
		}
		finally
		{
			fBlockingForEditorValueVerification = false;
		}
		return true;
	}

	/**
	 * Turns a viewer selection into a ScriptElementSelectionEvent that carries the first selected
	 * element, or null when the selection is empty or is not a ScriptElement. No event is sent
	 * while there is no container.
	 */
	private class SelectionChangedListener implements ISelectionChangedListener
	{
		public final ScriptElementSelectionListener listener;

		public SelectionChangedListener(ScriptElementSelectionListener listener)
		{
			this.listener= listener;
		}

		public void selectionChanged(SelectionChangedEvent event)
		{
			if(fElementContainer == null)
				return;
			ScriptElement selectedElement= null;
			final ISelection selection= event.getSelection();
			if(selection instanceof StructuredSelection)
			{
				final Object object= ((StructuredSelection)selection).getFirstElement();
				if(object instanceof ScriptElement)
					selectedElement= (ScriptElement)object;
			}
			listener.elementSelected(new ScriptElementSelectionEvent(selectedElement, 0));
		}
	}

	private class DoubleClickListener implements IDoubleClickListener
	{
		public final ScriptElementInvokationListener listener;

		public DoubleClickListener(ScriptElementInvokationListener listener)
		{
			this.listener= listener;
		}

		/**
		 * An empty selection passes null to the listener.
		 */
		public void doubleClick(DoubleClickEvent event)
		{
			final IStructuredSelection selection= (IStructuredSelection)event.getSelection();
			final Object firstElement= selection.getFirstElement();
			final ScriptElement element= (ScriptElement)firstElement;
			listener.elementInvoked(element);
		}
	}
	
	class CustomTextCellEditor
	extends StringPropertyCellEditor
	{
		CustomTextCellEditor(Composite parent, int propertyId, String propertyName, ScriptDocument document)
		{
			super(parent, propertyId, propertyName, document);
		}
		
		/**
		 * Activates on the cell that ExtendedTableViewer last recorded. That cell is null again
		 * once an edit has been applied or cancelled.
		 */
		public void activate()
		{
			activate(fTableViewer.getEditedCell());
		}
	}
}
