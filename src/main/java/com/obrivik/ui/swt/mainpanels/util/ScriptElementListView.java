/*
 * Shows a script element list as a single-column SWT table that fills this composite, with the
 * name property as its only column. A PropertyTableContentProvider is set up with that column,
 * builds the TableViewer on the table and is then given the element list. Rows are mapped back to
 * script elements through the data stored on each table item. Focus queries and focus requests are
 * routed to the table control.
 */
package com.obrivik.ui.swt.mainpanels.util;

import com.obrivik.edit.ScriptElementSelectionListener;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.ScriptElementFactory;
import com.obrivik.model.ScriptElementList;
import com.obrivik.model.property.Property;

import java.util.Comparator;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

/**
 * Table view for a ScriptElementList.
 */
public class ScriptElementListView extends Composite implements CellEditorVerifier
   {
   /**
    * The viewer is created by the content provider. Filters, reveal and editing go to
    * the viewer directly, while sorting, selection and refresh go through the provider.
    */
   private final TableViewer fCustomTableViewer;
   /**
    * Created in the constructor before the viewer because the viewer comes from it; it is disposed
    * together with this composite.
    */
   private final PropertyTableContentProvider fTableContentProvider;
   
   
   public ScriptElementListView(final Composite parent, final ScriptDocument doc, final ScriptElementList elements, 
         final String columnTitle, final boolean showHeader, final boolean showInvisibleScrollBars)
      {
      super(parent, SWT.NONE);
      
      // FillLayout lets the single table take the whole area of the composite.
      setLayout(new FillLayout());
      
      // FULL_SELECTION highlights the whole row instead of just the clicked cell.
      final Table table= new Table(this, SWT.BORDER | SWT.FULL_SELECTION);
      table.setLinesVisible(false);
      table.setHeaderVisible(showHeader);
      fTableContentProvider= new PropertyTableContentProvider(doc, false, showInvisibleScrollBars);
      // This is the only column added, so the column index 0 used for editing and selecting always
      // refers to it.
      fTableContentProvider.addPropertyInfo(ScriptElementFactory.kNamePropertyInfo, columnTitle, 100, true);
      // Registered before the viewer is created and unregistered on dispose. The
      // provider therefore never keeps a reference to a disposed view.
      fTableContentProvider.addCellEditorVerifier(this);      
      fCustomTableViewer= fTableContentProvider.createTableViewer(table);
      // The element list is handed over only after the viewer exists, so the provider has a viewer
      // to fill.
      fTableContentProvider.setElementContainer(elements);
      
      addDisposeListener(new DisposeListener()
         {
         public void widgetDisposed(final DisposeEvent e)
            {
            fTableContentProvider.removeCellEditorVerifier(ScriptElementListView.this);
            fTableContentProvider.dispose();
            }
         });
      }
   
   
   /**
    * Accepts every value, so this view never blocks a cell edit from being applied.
    */
   public boolean confirmApplyCellEditorValue(Property property, Object value)
      {
      return true;
      }
   
   
   @Override
   public boolean isFocusControl()
      {
      // The composite itself rarely keeps focus because the table child takes it, so both are
      // checked.
      return super.isFocusControl() || fCustomTableViewer.getControl().isFocusControl();
      }
   
   
   @Override
   public boolean setFocus()
      {
      // Focus goes straight to the table, and the result tells whether the table accepted it.
      return fCustomTableViewer.getControl().setFocus();
      }
   
   
   public void refresh()
      {
      fTableContentProvider.refresh();
      }
   
   
   public void setFilter(final ViewerFilter filter)
      {
      // Replaces any filters set before with this single one.
      setFilters(new ViewerFilter[] { filter });
      }
   
   
   public void setFilters(final ViewerFilter[] filter)
      {
      fCustomTableViewer.setFilters(filter);
      }
   
   
   public void setComparator(final Comparator<String> collator)
      {
      fTableContentProvider.setComparator(collator);
      }
   
   
   public void setElementColumnImageProvider(final ElementColumnImageProvider elementColumnImageProvider)
      {
      fTableContentProvider.setElementColumnImageProvider(elementColumnImageProvider);
      }
   
   
   public void setElementColumnFontProvider(final ElementColumnFontProvider elementColumnFontProvider)
      {
      fTableContentProvider.setElementColumnFontProvider(elementColumnFontProvider);
      }
   
   
   public ISelection getSelection()
      {
      return fCustomTableViewer.getSelection();
      }
   
   
   public void editElement(final ScriptElement element)
      {
      // Reveal the row first so the cell editor opens on a visible row. Column 0 is the only
      // column added.
      fCustomTableViewer.reveal(element);
      fCustomTableViewer.editElement(element, 0);
      }
   
   
   public boolean isEditingElement()
      {
      return fCustomTableViewer.isCellEditorActive();
      }
   
   
   public ScriptElement getVisibleElementAt(final int index)
      {
      // The index counts rows as currently displayed, after filtering and sorting. A row whose
      // data is not a ScriptElement makes the cast throw.
      return (ScriptElement)fCustomTableViewer.getElementAt(index);
      }
   
   
   public void selectElement(final ScriptElement element)
      {
      // Goes through the provider with column 0, the name column.
      fTableContentProvider.selectElement(element, 0);
      }
   
   
   public void revealElement(final ScriptElement element)
      {
      if (element != null)
         {
         fCustomTableViewer.reveal(element);
         }
      }
   
   
   public ScriptElement elementForMousePos(final int x, final int y)
      {
      // Table.getItem returns null when no row lies under the point, and elementForTableItem turns
      // that into null.
      return elementForTableItem(getTable().getItem(new Point(x, y)));
      }
   
   
   public ScriptElement elementForTableItem(final TableItem item)
      {
      ScriptElement element= null;
      if (item == null)
         {
         return element;
         }
      // A ClassCastException from item data of another type is swallowed, so the caller gets null.
      // Null item data also yields null.
      try
         {
         element= (ScriptElement)item.getData();
         }
      catch (final Throwable t)
         {
         // item data is not a script element
         }
      return element;
      }
   
   
   public void applyEditorValue()
      {
      fTableContentProvider.applyEditorValue();
      }


   public void addSelectionListener(final ScriptElementSelectionListener listener)
      {
      fTableContentProvider.addSelectionListener(listener);
      }


   public void removeSelectionListener(final ScriptElementSelectionListener listener)
      {
      fTableContentProvider.removeSelectionListener(listener);
      }


   public void updateSorting()
      {
      // Sorting is reapplied by a full provider refresh, the same call that refresh() makes.
      fTableContentProvider.refresh();
      }


   public Table getTable()
      {
      return fCustomTableViewer.getTable();
      }


   public TableItem[] getItems()
      {
      // Only items currently in the table are returned, so elements removed by the filters are not
      // included.
      return ((Table)fCustomTableViewer.getControl()).getItems();
      }
   
   }
