/*
 * Builds a two-column table of document counts and recomputes them whenever the table asks for
 * labels. The constructor fills an ordered list of Statistics objects, adding frame breakdowns
 * only for movie documents. createInterface binds that list as viewer input, and the content and
 * label providers turn each entry into a row of name and count. Most entries are collectors that
 * reset a shared count, walk the document with a visitor that hands each visited element to their
 * collect method, and return the total as text. createInterface must run before activated or
 * setFocus, since both use the viewer it creates.
 */
package com.obrivik.ui.swt.mainpanels.statistics;

import com.obrivik.model.DocumentType;
import com.obrivik.model.Frame;
import com.obrivik.model.Scene;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.ScriptElementVisitor;
import com.obrivik.model.Step;
import com.obrivik.model.property.Property;
import com.obrivik.ui.swt.Messages;
import com.obrivik.ui.swt.mainpanels.MainPanel;
import com.obrivik.ui.swt.mainpanels.MainPanelFactory;
import com.obrivik.ui.swt.mainpanels.PanelView;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

/**
 * Displays various statistics about the document.
 */
public class StatisticsPanel
	extends MainPanel
{
	private final ScriptDocument  fDocument;
	/**
	 * Stays null until createInterface runs.
	 */
	private TableViewer           fTableViewer;
	private final ContentProvider fContentProvider;
	private final LabelProvider   fLabelProvider;
	/**
	 * Row order in the table follows insertion order here, because no sorter is set and the
	 * content provider returns the list as an array.
	 */
	private final List<Statistics> fStatistics;

	public StatisticsPanel(Composite parent,
						   PanelView view,
						   MainPanelFactory.PanelID panelID,
						   ScriptDocument document)
	{
		super(parent, document.getI18n(), view, panelID);
		
		fDocument = document;

		fContentProvider = new ContentProvider();
		fLabelProvider = new LabelProvider();
				
		fStatistics = new ArrayList<Statistics>();
		fStatistics.add(new CharacterCollector(fDocument));
		fStatistics.add(new LocationCollector(fDocument));
		
		fStatistics.add(new StepCollector(fDocument));
		fStatistics.add(new SceneCollector(fDocument));
		fStatistics.add(new FrameCollector(fDocument));
		// The five frame breakdowns exist only for movie documents, so other document types show
		// five rows (characters, locations, steps, scenes, frames) and movies show ten.
		if (fDocument.getType() == DocumentType.MOVIE)
		{
			fStatistics.add(new InsideFrameCollector(fDocument));
			fStatistics.add(new OutsideFrameCollector(fDocument));
			
			fStatistics.add(new DayFrameCollector(fDocument));
			fStatistics.add(new NightFrameCollector(fDocument));
			fStatistics.add(new TwilightFrameCollector(fDocument));
		}
	}

	@Override
	public String getIconName()
	{
		return "silhouette analysis";
	}

	@Override
	public void createInterface()
	{
		GridLayout layout = new GridLayout();
		configureBorderMargin(layout);
		setLayout(layout);
		
		// FULL_SELECTION highlights the whole row rather than only the first cell.
		Table table = new Table(this, SWT.FULL_SELECTION | SWT.BORDER);
		table.setLayoutData(new GridData(SWT.FILL,
								  		 SWT.FILL,
								  		 true,
								  		 true));
		
		fTableViewer = new TableViewer(table);
		
		fTableViewer.setContentProvider(fContentProvider);
		fTableViewer.setLabelProvider(fLabelProvider);
		
		// Local helper holding the header text, width and SWT alignment for each column, so both
		// columns are built by the same loop.
		class ColumnInfo
		{
			public String title;
			public int    width;
			public int    alignment;
			
			public ColumnInfo(String title, int width, int alignment)
			{
				this.title = title;
				this.width = width;
				this.alignment = alignment;
			}
		};
		// Index 0 holds the name and index 1 the count, matching the column indexes that
		// LabelProvider.getColumnText switches on.
		ColumnInfo[] columnInfoList = new ColumnInfo[]
		{
			new ColumnInfo(fI18n.format(Messages.ANALYSIS_PANEL_ELEMENT_COLUMN),
						   150,
						   SWT.LEFT),
			new ColumnInfo(fI18n.format(Messages.ANALYSIS_PANEL_COUNT_COLUMN),
						   200,
						   SWT.RIGHT)
		};
		
		for (int i = 0; i < columnInfoList.length; ++i)
		{
			TableColumn column = new TableColumn(table, columnInfoList[i].alignment);
			column.setText(columnInfoList[i].title);
			column.setWidth(columnInfoList[i].width);
		}
		
		table.setLinesVisible(true);
		table.setHeaderVisible(true);
		
		// Setting the input calls ContentProvider.inputChanged with this list, which is what gives
		// getElements something to return.
		fTableViewer.setInput(fStatistics);
	}
	
	@Override
	public void activated()
	{
		// Passing null properties makes the viewer refresh every label, so getColumnText calls
		// getStatistics again and each visitor-based collector rewalks the document; counts
		// therefore reflect edits made while the panel was hidden.
		fTableViewer.update(fStatistics.toArray(), null);
	}
	
	@Override
	public boolean setFocus()
	{
		return fTableViewer.getControl().setFocus();
	}
	
	private class ContentProvider
		implements IStructuredContentProvider
	{
		private List<Statistics> fContent;
		
		public void dispose()
		{
		}
		
		public void inputChanged(Viewer viewer,
								 Object  oldInput,
								 Object  newInput)
		{
			// Unchecked cast: the input is assumed to be the statistics list passed to setInput.
			fContent = (List<Statistics>)newInput;
		}
		
		public Object[] getElements(Object inputElement)
		{
			// Before any input has been set, this returns null instead of an empty array.
			if (fContent == null)
			{
				return null;
			}
			return fContent.toArray();
		}
	}
	
	private class LabelProvider
		implements ITableLabelProvider
	{
		public void addListener(ILabelProviderListener listener)
		{
		}
		
		public void dispose()
		{
		}
		
		public boolean isLabelProperty(Object element, String property)
		{
			return false;
		}
		
		public void removeListener(ILabelProviderListener listener)
		{
		}
		
		public Image getColumnImage(Object element, int columnIndex)
		{
			return null;
		}
		
		/**
		 * Called once per cell, so column 1 triggers a fresh computation through getStatistics
		 * each time a row is labelled.
		 */
		public String getColumnText(Object element, int columnIndex)
		{
			Statistics statistics = (Statistics)element;
			switch (columnIndex)
			{
				case 0:
				{
					return statistics.getName();
				}
				case 1:
				{
					return statistics.getStatistics();
				}
			}
			
			// Reached only for column indexes other than 0 and 1; the table has just those two
			// columns.
			return "";
		}
	}
	
	private abstract class Statistics
	{
		/**
		 * Shared between collect, which increments it during a walk, and getStatistics, which
		 * reads it afterwards; it is not synchronized, so one collector must not be walked from
		 * two threads at once.
		 */
		protected int fCount;
			
		/**
		 * Returns the name of the statistics.
		 */
		public abstract String getName();
			
		/**
		 * Collects data for each {@link ScriptElement}.
		 */
		public abstract void collect(ScriptElement element);
			
		/**
		 * Return the statistics. If necessary, re-parses the document.
		 */
		public abstract String getStatistics();
	}
		
	/**
	 * Adapts one Statistics object to the document's visitor interface, forwarding every visited
	 * element to its collect method.
	 */
	private class StatisticsVisitor
		implements ScriptElementVisitor
	{
		private final Statistics fStatistics; 
		
		public StatisticsVisitor(Statistics statistics)
		{
			fStatistics = statistics;
		}
		
		/**
		 * Children are descended into only for the three listed relations; elements reachable
		 * through any other relation are not passed to collect.
		 */
		public boolean beginVisitingChildren(ScriptElement element,
											 String        relation)
		{
			return (relation == "sequences") ||
				   (relation == "steps") ||
			 	   (relation == "children");
		}
			
		/**
		 * Returning true keeps the traversal going after each element.
		 */
		public boolean beginVisitingElement(ScriptElement element)
		{
			fStatistics.collect(element);
			
			return true;
		}
			
		public void endVisitingChildren()
		{
		}
			
		public boolean endVisitingElement(ScriptElement element)
		{
			return true;
		}
			
		/**
		 * Returning false skips properties, so collectors see elements only.
		 */
		public boolean visitProperty(ScriptElement element,
									 Property      property)
		{
			return false;
		}
	}
	
	/**
	 * Base for counters that are computed by walking the document; subclasses override collect to
	 * decide which elements add to fCount.
	 */
	private abstract class StatisticsCollector
		extends Statistics
	{
		protected final ScriptDocument  fDocument;
		protected final StatisticsVisitor fVisitor;
		
		public StatisticsCollector(ScriptDocument document)
		{
			fDocument = document;
			// Each collector owns its own visitor bound to itself, so walks for different rows
			// never mix counts.
			fVisitor = new StatisticsVisitor(this);
		}
		
		@Override
		public String getStatistics()
		{
			// Resetting before each walk keeps repeated refreshes from accumulating: with three
			// visible steps, two refreshes show 3 both times rather than 3 and then 6.
			fCount = 0;
			fDocument.visit(fVisitor, false);
	
			return Integer.toString(fCount);
		}
	
		@Override
		public void collect(ScriptElement element)
		{
		}
	}
	
	private class StepCollector
		extends StatisticsCollector
	{
		public StepCollector(ScriptDocument document)
		{
			super(document);
		}

		@Override
		public String getName()
		{
			return fI18n.format(Messages.ANALYSIS_PANEL_STEPS);
		}
		
		@Override
		public void collect(ScriptElement element)
		{
			// Elements of any other type pass through without effect, since every collector sees
			// every visited element.
			if (!(element instanceof Step))
			{
				return;
			}
		
			// Only elements the document reports as visible are counted.
			if (fDocument.isVisible(element))
			{
				++fCount;
			}
		}
	}
	
	private class SceneCollector
		extends StatisticsCollector
	{
		public SceneCollector(ScriptDocument document)
		{
			super(document);
		}

		@Override
		public String getName()
		{
			return fI18n.format(Messages.ANALYSIS_PANEL_SCENES);
		}
		
		@Override
		public void collect(ScriptElement element)
		{
			if (!(element instanceof Scene))
			{
				return;
			}
		
			if (fDocument.isVisible(element))
			{
				++fCount;
			}
		}
	}
	
	private class FrameCollector
		extends StatisticsCollector
	{
		public FrameCollector(ScriptDocument document)
		{
			super(document);
		}

		@Override
		public String getName()
		{
			return fI18n.format(Messages.ANALYSIS_PANEL_FRAMES);
		}
		
		@Override
		public void collect(ScriptElement element)
		{
			if (!(element instanceof Frame))
			{
				return;
			}
			
			if (fDocument.isVisible(element))
			{
				++fCount;
			}
		}
	}
	
	/**
	 * Movie-only counter: adds one for each visible frame whose isInsideLocation is true;
	 * OutsideFrameCollector counts the complement, so the two rows together equal the frame count.
	 */
	private class InsideFrameCollector
		extends StatisticsCollector
	{
		public InsideFrameCollector(ScriptDocument document)
		{
			super(document);
		}

		@Override
		public String getName()
		{
			return fI18n.format(Messages.ANALYSIS_PANEL_INSIDE_FRAMES);
		}
		
		@Override
		public void collect(ScriptElement element)
		{
			if (!(element instanceof Frame))
			{
				return;
			}
			
			if (fDocument.isVisible(element) &&
				((Frame)element).isInsideLocation())
			{
				++fCount;
			}
		}
	}
	
	private class OutsideFrameCollector
		extends StatisticsCollector
	{
		public OutsideFrameCollector(ScriptDocument document)
		{
			super(document);
		}

		@Override
		public String getName()
		{
			return fI18n.format(Messages.ANALYSIS_PANEL_OUTSIDE_FRAMES);
		}
		
		@Override
		public void collect(ScriptElement element)
		{
			if (!(element instanceof Frame))
			{
				return;
			}
			
			// Negated test: a visible frame lands in exactly one of the inside and outside rows.
			if (fDocument.isVisible(element) &&
				!((Frame)element).isInsideLocation())
			{
				++fCount;
			}
		}
	}	
	
	/**
	 * Counts visible frames whose getTimeOfDay returns 0; the night and twilight counters use 1
	 * and 2, so frames returning any other value appear in none of the three rows.
	 */
	private class DayFrameCollector
		extends StatisticsCollector
	{
		public DayFrameCollector(ScriptDocument document)
		{
			super(document);
		}

		@Override
		public String getName()
		{
			return fI18n.format(Messages.ANALYSIS_PANEL_DAY_FRAMES);
		}
		
		@Override
		public void collect(ScriptElement element)
		{
			if (!(element instanceof Frame))
			{
				return;
			}
			
			// Both conditions must hold; an invisible frame with value 0 adds nothing.
			if (fDocument.isVisible(element) &&
				((Frame)element).getTimeOfDay() == 0)
			{
				++fCount;
			}
		}
	}
	
	private class NightFrameCollector
		extends StatisticsCollector
	{
		public NightFrameCollector(ScriptDocument document)
		{
			super(document);
		}

		@Override
		public String getName()
		{
			return fI18n.format(Messages.ANALYSIS_PANEL_NIGHT_FRAMES);
		}
		
		@Override
		public void collect(ScriptElement element)
		{
			if (!(element instanceof Frame))
			{
				return;
			}
			
			if (fDocument.isVisible(element) &&
				((Frame)element).getTimeOfDay() == 1)
			{
				++fCount;
			}
		}
	}
	
	private class TwilightFrameCollector
		extends StatisticsCollector
	{
		public TwilightFrameCollector(ScriptDocument document)
		{
			super(document);
		}

		@Override
		public String getName()
		{
			return fI18n.format(Messages.ANALYSIS_PANEL_TWILIGHT_FRAMES);
		}
		
		@Override
		public void collect(ScriptElement element)
		{
			if (!(element instanceof Frame))
			{
				return;
			}
			
			if (fDocument.isVisible(element) &&
				((Frame)element).getTimeOfDay() == 2)
			{
				++fCount;
			}
		}
	}
	
	/**
	 * Overrides getStatistics without walking the document, so collect stays the base no-op and
	 * fCount is unused for this row.
	 */
	private class CharacterCollector
		extends StatisticsCollector
	{
		public CharacterCollector(ScriptDocument document)
		{
			super(document);
		}

		@Override
		public String getName()
		{
			return fI18n.format(Messages.ANALYSIS_PANEL_CHARACTERS);
		}
		
		@Override
		public String getStatistics()
		{
			// The count is the size of the document's character collection, not the number of
			// times characters appear in elements.
			return new Integer(fDocument.getCharacters().size()).toString();
		}
	}
	
	/**
	 * Like CharacterCollector, this row reads a collection size and does no traversal.
	 */
	private class LocationCollector
		extends StatisticsCollector
	{
		public LocationCollector(ScriptDocument document)
		{
			super(document);
		}

		@Override
		public String getName()
		{
			return fI18n.format(Messages.ANALYSIS_PANEL_LOCATIONS);
		}
		
		@Override
		public String getStatistics()
		{
			// Reports the size of the document's location collection on each refresh.
			return new Integer(fDocument.getLocations().size()).toString();
		}
	}
}
