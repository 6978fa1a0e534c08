package com.obrivik.ui.swt.dialogs;

import com.obrivik.model.DefaultScriptElementVisitor;
import com.obrivik.model.DocumentType;
import com.obrivik.model.Frame;
import com.obrivik.model.Scene;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.Step;
import com.obrivik.model.property.Property;
import com.obrivik.ui.swt.Messages;
import com.obrivik.ui.swt.util.WidgetFactory;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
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
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

/**
 * This dialog displays document statistics.
 *
 */
public class StatisticsDialog extends TitledDialog {
	private final ScriptDocument			fDocument;
	private TableViewer						fTableViewer;
	private final ContentProvider			fContentProvider;
	private final LabelProvider				fLabelProvider;
	/**
	 * Rows of the table, in display order. Each entry works out its own name and value whenever a
	 * label is requested.
	 */
	private final List<Statistics>	fStatistics;
	
	public StatisticsDialog(Shell parentShell, ScriptDocument document) {
		super(parentShell, document.getI18n(), Messages.GENERAL_STATISTICS);
		this.fDocument = document;
		fContentProvider = new ContentProvider();
		fLabelProvider = new LabelProvider();

		// The order of the adds is the row order in the table.
		fStatistics = new ArrayList<Statistics>();
		fStatistics.add(new CharacterCollector(fDocument));
		fStatistics.add(new LocationCollector(fDocument));
		fStatistics.add(new StepCollector(fDocument));
		fStatistics.add(new SceneCollector(fDocument));
		fStatistics.add(new FrameCollector(fDocument));
		
		// Only movie documents get the inside/outside and time-of-day rows. Other document types
		// show just the five rows above.
		if (fDocument.getType() == DocumentType.MOVIE) {
			fStatistics.add(new InsideFrameCollector(fDocument));
			fStatistics.add(new OutsideFrameCollector(fDocument));
			fStatistics.add(new DayFrameCollector(fDocument));
			fStatistics.add(new NightFrameCollector(fDocument));
			fStatistics.add(new TwilightFrameCollector(fDocument));
		}
	}

	/**
	 * Creates and returns the SWT control for the customized dialog area under the message area.
	 * <p>
	 * This framework method must be implemented by concrete subclasses. The area returned by this method is considered to contain this particular dialog's unique widgets.
	 * </p>
	 * 
	 * @param composite
	 *            The parent composite to contain the dialog area.
	 *
	 * @return The dialog area control.
	 */
	public Composite createDialogArea(Composite composite) {
		// Builds a fresh composite with a default GridLayout, and the table fills it in both
		// directions.
		Composite area = new Composite(composite, SWT.NONE);
		GridLayout layout = new GridLayout();
		area.setLayout(layout);

		Table table = new Table(area, SWT.FULL_SELECTION | SWT.BORDER);
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		fTableViewer = new TableViewer(table);
		fTableViewer.setContentProvider(fContentProvider);
		fTableViewer.setLabelProvider(fLabelProvider);
		
		class ColumnInfo {
			/**
			 * Create a new ColumnInfo object.
			 *
			 * @param title
			 *            The column's title.
			 * @param width
			 *            The column's width.
			 *
			 * @param alignment
			 *            The column's text alignment.
			 */
			public ColumnInfo(String title, int width, int alignment) {
				this.title = title;
				this.width = width;
				this.alignment = alignment;
			}

			public String	title;
			public int		width;
			public int		alignment;
		}

		// Column order must match the indexes in LabelProvider.getColumnText: index 0 is the name
		// and index 1 is the count.
		ColumnInfo columnInfos[] = {
			new ColumnInfo(fI18n.format(Messages.ANALYSIS_PANEL_ELEMENT_COLUMN), WidgetFactory.getScaledSize(180), SWT.LEFT),
			new ColumnInfo(fI18n.format(Messages.ANALYSIS_PANEL_COUNT_COLUMN), WidgetFactory.getScaledSize(200), SWT.RIGHT),
		};

		for (int i = 0; i < columnInfos.length; i++) {
			TableColumn column = new TableColumn(table, columnInfos[i].alignment);
			column.setText(columnInfos[i].title);
			column.setWidth(columnInfos[i].width);
		}

		table.setLinesVisible(true);
		table.setHeaderVisible(true);

		// Setting the input passes the list to ContentProvider.inputChanged, and getElements then
		// returns it. Counts are computed when labels are requested, not here.
		fTableViewer.setInput(fStatistics);
		// Refreshes the labels of every row, so each row runs its count again.
		fTableViewer.update(fStatistics.toArray(), null);

		return area;
	}

	/**
	 * Create contents of the button bar.
	 *
	 * @param parent
	 *            the parent composite
	 */
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, fI18n.format(Messages.GENERAL_OK), true);
	}

	/**
	 * One table row, made of a display name and a value text. fCount is scratch space for the
	 * collectors that walk the document.
	 */
	private abstract class Statistics {
		public abstract String getName();

		public abstract void collect(ScriptElement element);
		
		public abstract String getStatistics();

		protected int			fCount;
	}
	
	/**
	 * Walks the document and hands each element it reaches to a single Statistics object.
	 */
	private class StatisticsVisitor extends DefaultScriptElementVisitor {
		private final Statistics	fStatistics;
		
		public StatisticsVisitor(Statistics statistics) {
			this.fStatistics = statistics;
		}

		/**
		 * Children are followed only under the keys sequences, steps and children. Any other child
		 * list is skipped, along with everything below it.
		 */
		@Override
		public boolean beginVisitingChildren(ScriptElement element, String key) {
			// Only descend into sequence, step and child lists
			return (key == "sequences" || key == "steps" || key == "children");	//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}

		/**
		 * Returning true keeps the walk going, so every element reached is offered to collect,
		 * whatever its type.
		 */
		@Override
		public boolean beginVisitingElement(ScriptElement element) {
			fStatistics.collect(element);
			return true;
		}
		
		/**
		 * Properties are skipped, because only elements matter for the counts.
		 */
		@Override
		public boolean visitProperty(ScriptElement element, Property property) {
			return false;
		}
	}

	/**
	 * Base for rows that count elements by walking the whole document. Subclasses decide in
	 * collect which elements count. Each row does its own full walk.
	 */
	private abstract class StatisticsCollector extends Statistics {
		protected final ScriptDocument	fDocument;
		protected final StatisticsVisitor	fVisitor;

		public StatisticsCollector(ScriptDocument document) {
			fDocument = document;
			fVisitor = new StatisticsVisitor(this);
		}
		
		/**
		 * {@inheritDoc}
		 */
		public String getStatistics() {
			// Reset before each walk. getStatistics runs on every label refresh, and without the
			// reset a second refresh would add onto the first: 12 frames would show as 24.
			fCount = 0;
			fDocument.visit(fVisitor, false);
			return Integer.toString(fCount);
		}
		
		/**
		 * {@inheritDoc}
		 */
		public void collect(ScriptElement element) {
			// Intentionally empty
		}
	}

	private class StepCollector extends StatisticsCollector {
		public StepCollector(ScriptDocument document) {
			super(document);
		}

		/**
		 * {@inheritDoc}
		 */
		public String getName() {
			return fI18n.format(Messages.ANALYSIS_PANEL_STEPS);
		}

		/**
		 * {@inheritDoc}
		 */
		public void collect(ScriptElement element) {
			// Only elements the document reports as visible are counted. The scene, frame and
			// time-of-day rows apply the same filter.
			if (element instanceof Step && fDocument.isVisible(element)) {
				fCount++;
			}
		}
	}

	private class SceneCollector extends StatisticsCollector {
		public SceneCollector(ScriptDocument document) {
			super(document);
		}

		/**
		 * {@inheritDoc}
		 */
		public String getName() {
			return fI18n.format(Messages.ANALYSIS_PANEL_SCENES);
		}

		/**
		 * {@inheritDoc}
		 */
		public void collect(ScriptElement element) {
			if (element instanceof Scene && fDocument.isVisible(element)) {
				fCount++;
			}
		}
	}
	
	private class FrameCollector extends StatisticsCollector {
		public FrameCollector(ScriptDocument document) {
			super(document);
		}

		/**
		 * {@inheritDoc}
		 */
		public String getName() {
			return fI18n.format(Messages.ANALYSIS_PANEL_FRAMES);
		}

		/**
		 * {@inheritDoc}
		 */
		public void collect(ScriptElement element) {
			if (element instanceof Frame && fDocument.isVisible(element)) {
				fCount++;
			}
		}
	}

	private class InsideFrameCollector extends StatisticsCollector {
		public InsideFrameCollector(ScriptDocument document) {
			super(document);
		}

		/**
		 * {@inheritDoc}
		 */
		public String getName() {
			return fI18n.format(Messages.ANALYSIS_PANEL_INSIDE_FRAMES);
		}

		/**
		 * {@inheritDoc}
		 */
		public void collect(ScriptElement element) {
			// The inside and outside rows split the visible frames between them. For the same
			// document state they add up to the frame row, e.g. 30 inside + 12 outside = 42
			// frames.
			if (element instanceof Frame && fDocument.isVisible(element) && ((Frame) element).isInsideLocation()) {
				fCount++;
			}
		}
	}
	
	private class OutsideFrameCollector extends StatisticsCollector {
		public OutsideFrameCollector(ScriptDocument document) {
			super(document);
		}

		/**
		 * {@inheritDoc}
		 */
		public String getName() {
			return fI18n.format(Messages.ANALYSIS_PANEL_OUTSIDE_FRAMES);
		}

		/**
		 * {@inheritDoc}
		 */
		public void collect(ScriptElement element) {
			if (element instanceof Frame && fDocument.isVisible(element) && !((Frame) element).isInsideLocation()) {
				fCount++;
			}
		}
	}
	
	private class DayFrameCollector extends StatisticsCollector {
		public DayFrameCollector(ScriptDocument document) {
			super(document);
		}

		/**
		 * {@inheritDoc}
		 */
		public String getName() {
			return fI18n.format(Messages.ANALYSIS_PANEL_DAY_FRAMES);
		}

		/**
		 * {@inheritDoc}
		 */
		public void collect(ScriptElement element) {
			// The day, night and twilight rows take timeOfDay 0, 1 and 2. A frame with any other
			// value falls in none of them, so these three rows can sum to less than the frame row.
			if (element instanceof Frame && fDocument.isVisible(element) && ((Frame) element).getTimeOfDay() == 0) {
				fCount++;
			}
		}
	}

	private class NightFrameCollector extends StatisticsCollector {
		public NightFrameCollector(ScriptDocument document) {
			super(document);
		}

		/**
		 * {@inheritDoc}
		 */
		public String getName() {
			return fI18n.format(Messages.ANALYSIS_PANEL_NIGHT_FRAMES);
		}

		/**
		 * {@inheritDoc}
		 */
		public void collect(ScriptElement element) {
			if (element instanceof Frame && fDocument.isVisible(element) && ((Frame) element).getTimeOfDay() == 1) {
				fCount++;
			}
		}
	}
	
	private class TwilightFrameCollector extends StatisticsCollector {
		public TwilightFrameCollector(ScriptDocument document) {
			super(document);
		}

		/**
		 * {@inheritDoc}
		 */
		public String getName() {
			return fI18n.format(Messages.ANALYSIS_PANEL_TWILIGHT_FRAMES);
		}

		/**
		 * {@inheritDoc}
		 */
		public void collect(ScriptElement element) {
			if (element instanceof Frame && fDocument.isVisible(element) && ((Frame) element).getTimeOfDay() == 2) {
				fCount++;
			}
		}
	}

	private class CharacterCollector extends StatisticsCollector {
		public CharacterCollector(ScriptDocument document) {
			super(document);
		}

		/**
		 * {@inheritDoc}
		 */
		public String getName() {
			return fI18n.format(Messages.ANALYSIS_PANEL_CHARACTERS);
		}

		/**
		 * {@inheritDoc}
		 */
		public String getStatistics() {
			// Replaces the walk: the value is the size of the document's character list, with no
			// visibility filter.
			return new Integer(fDocument.getCharacters().size()).toString();
		}
	}

	private class LocationCollector extends StatisticsCollector {
		public LocationCollector(ScriptDocument document) {
			super(document);
		}

		/**
		 * {@inheritDoc}
		 */
		public String getName() {
			return fI18n.format(Messages.ANALYSIS_PANEL_LOCATIONS);
		}

		/**
		 * {@inheritDoc}
		 */
		public String getStatistics() {
			// Same as the character row: the size of the location list, not filtered by
			// visibility.
			return new Integer(fDocument.getLocations().size()).toString();
		}
	}

	/**
	 * Keeps the list given to setInput and hands out its rows as an array.
	 */
	private class ContentProvider implements IStructuredContentProvider {
		private List<Statistics>	fContent;

		/**
		 * Disposes the content provider
		 */
		public void dispose() {
			// Do nothing
		}

		/**
		 * Notifies this content provider that the given viewer's input has been switched to a different element.
		 * <p>
		 * A typical use for this method is registering the content provider as a listener to changes on the new input (using model-specific means), and
		 * deregistering the viewer from the old input. In response to these change notifications, the implementer usually calls <code>Viewer.refresh()</code>
		 * to bring the viewer up to date.
		 * </p>
		 *
		 * @param viewer
		 *            The viewerId.
		 *
		 * @param oldInput
		 *            The old input.
		 *
		 * @param newInput
		 *            The new input.
		 */
		@SuppressWarnings("unchecked")
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
			// The cast requires the viewer input to be a List. Its entries are cast to Statistics
			// later, when labels are drawn.
			fContent = (List<Statistics>) newInput;
		}

		/**
		 * Returns the elements to display in the viewer when its input is set to the given element.
		 * <p>
		 * The returned array should not contain the input element. If the input element is logically contained in the elements (for instance if the element returned
		 * for <code>getElements</code> logically includes the input), then that element should be returned separately by <code>getParent</code>.
		 * </p>
		 *
		 * @param inputElement
		 *            The input element.
		 *
		 * @return The array of elements to display in the viewer.
		 */
		public Object[] getElements(Object inputElement) {
			// Before any input is set there are no rows to return.
			if (fContent == null) {
				return null;
			}

			return fContent.toArray();
		}
	}

	/**
	 * A row's labels only change through a refresh, so listeners are not kept and isLabelProperty
	 * reports false.
	 */
	private class LabelProvider implements ITableLabelProvider {
		/**
		 * Adds a listener for changes to labels maintained by this label provider. Has no effect if an identical listener is already registered.
		 * <p>
		 * Label provider listeners should only be notified when events affecting the appearance of labels provided by this provider have occurred. The viewer will
		 * call {@link #isLabelProperty isLabelProperty} to determine if it needs to refresh labels provided by the label provider in response to the event.
		 *
		 * @param listener
		 *            A label provider listener.
		 */
		public void addListener(ILabelProviderListener listener) {
			// Do nothing
		}

		/**
		 * Disposes of this label provider.
		 */
		public void dispose() {
			// Do nothing
		}

		/**
		 * Returns <code>true</code> if modifying the given property of the given element should result in the viewer requesting the element's label from this
		 * provider.
		 *
		 * @param element
		 *            The element.
		 *
		 * @param property
		 *            The updated property.
		 *
		 * @return <code>true</code> if the label would be affected, <code>false</code> otherwise.
		 */
		public boolean isLabelProperty(Object element, String property) {
			return false;
		}

		/**
		 * Removes the given listener from this label provider. Has no effect if an identical listener is not registered.
		 *
		 * @param listener
		 *            A label provider listener.
		 */
		public void removeListener(ILabelProviderListener listener) {
			// Do nothing
		}

		/**
		 * Returns the image for the label of the given column of the given element.
		 *
		 * @param element
		 *            The element representing the row in the table for which the image is provided.
		 *
		 * @param columnIndex
		 *            The index of the column for which the image is provided.
		 *
		 * @return The image of the label.
		 */
		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		/**
		 * Returns the text for the label of the given column of the given element.
		 *
		 * @param element
		 *            The element representing the row in the table for which the text label is provided.
		 *
		 * @param columnIndex
		 *            The index of the column for which the text label is provided.
		 *
		 * @return The text of the label.
		 */
		public String getColumnText(Object element, int columnIndex) {
			Statistics statistics = (Statistics) element;

			// Column 0 is the row name and column 1 the value. Any other index gets an empty
			// string.
			switch (columnIndex) {
				case 0: {
					return statistics.getName();
				}
				case 1: {
					return statistics.getStatistics();
				}
			}

			return "";	//$NON-NLS-1$
		}
	}
}
