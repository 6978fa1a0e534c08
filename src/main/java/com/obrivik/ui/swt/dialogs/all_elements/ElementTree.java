/*
 * Shows a script document as a single-column, single-selection SWT tree whose top rows are named
 * groups of steps, scenes, frames, ideas, plots, characters and locations, each listing elements
 * fetched fresh from an ElementManager or the document. The inner content provider builds these
 * groups when the viewer input is set and listens to the document. It merges element adds, removes
 * and name changes into one deferred refresh. The label provider draws names, icons and summary
 * tooltips, and clicking or opening a group row toggles its expansion. Callers add filters, a sort
 * order and selection, double-click and key listeners, and read the selection back as script
 * elements.
 */
package com.obrivik.ui.swt.dialogs.all_elements;

import com.obrivik.edit.ElementManager;
import com.obrivik.i18n.I18n;
import com.obrivik.model.Frame;
import com.obrivik.model.Location;
import com.obrivik.model.Note;
import com.obrivik.model.Plot;
import com.obrivik.model.PropertyIDs;
import com.obrivik.model.Scene;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptDocumentAdapter;
import com.obrivik.model.ScriptDocumentListener;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.ScriptElementList;
import com.obrivik.model.Step;
import com.obrivik.model.TurningPoint;
import com.obrivik.model.property.PropertyEvent;
import com.obrivik.model.property.TextProperty;
import com.obrivik.text.document.Document;
import com.obrivik.ui.swt.ObriVik;
import com.obrivik.ui.swt.Messages;
import com.obrivik.ui.swt.icons.IconFactory;
import com.obrivik.ui.swt.mainpanels.util.PlotColorIconGenerator;
import com.obrivik.ui.swt.util.ToolTipUtils;
import com.obrivik.ui.swt.util.WidgetFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.jface.layout.TreeColumnLayout;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;

public class ElementTree extends Composite {
	private static final Logger sLogger = Logger.getLogger(ElementTree.class);

	private final I18n fI18n;

	private final ScriptDocument fDocument;

	private final LabelProvider fLabelProvider;
	private final ContentProvider fContentProvider;
	private final ElementsTreeViewer fTreeViewer;
	/**
	 * Current sort order for the viewer; null means no ViewerComparator is installed.
	 */
	private Comparator<String> fComparator;

	/**
	 * Column indexes read by the label provider: setupColumns sets the name column to 0, while an
	 * index left at -1 never equals a real cell's column index, so the text branch compared
	 * against it is not taken.
	 */
	private int fNameColumnIndex = -1;
	private int fSummaryColumnIndex = -1;

	public ElementTree(I18n i18n, Composite parent, int style, ScriptDocument document) {
		super(parent, style);

		fI18n = i18n;
		fDocument = document;

		fLabelProvider = new LabelProvider();
		fContentProvider = new ContentProvider();

		// The tree and its columns must exist before the viewer wraps it, and both providers are
		// set before setInput so the content provider's inputChanged can build the groups for this
		// document.
		fTreeViewer = new ElementsTreeViewer(createTree());
		fTreeViewer.setLabelProvider(fLabelProvider);
		fTreeViewer.setContentProvider(fContentProvider);

		// Without this, the label provider's getToolTipText results are not shown as per-cell
		// tooltips.
		ColumnViewerToolTipSupport.enableFor(fTreeViewer);

		fTreeViewer.setInput(fDocument);

		// A single click on a group row flips its expansion; getItem returns null for empty space,
		// which toggleExpandedState ignores.
		fTreeViewer.getTree().addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent event) {
				TreeItem item = ElementTree.this.fTreeViewer.getTree().getItem(new Point(event.x, event.y));
				toggleExpandedState(item);
			}
		});

		// Opening a row uses the first selected item, which is the only one because the tree is
		// created with SWT.SINGLE.
		fTreeViewer.addOpenListener(new IOpenListener() {
			@Override
			public void open(OpenEvent event) {
				TreeItem[] items = ElementTree.this.fTreeViewer.getTree().getSelection();
				if (items.length == 0) {
					return;
				}

				TreeItem item = items[0];
				toggleExpandedState(item);
			}
		});
	}

	/**
	 * Only NamedList group rows are toggled, to the inverse of the item's current expansion;
	 * element rows such as plots keep the viewer's default expand behaviour.
	 */
	private void toggleExpandedState(TreeItem item) {
		if (item == null) {
			return;
		}
		Object element = item.getData();
		if (element instanceof NamedList) {
			fTreeViewer.setExpandedState(element, !item.getExpanded());
		}
	}

	public void addViewerFilter(ViewerFilter filter) {
		fTreeViewer.addFilter(filter);
	}

	/**
	 * Returns early when nothing changes, that is when the new comparator equals the current one
	 * or both are null; otherwise it installs a ViewerComparator built from it, or removes sorting
	 * for null.
	 */
	public void setComparator(Comparator<String> comparator) {
		if (fComparator != null) {
			if (fComparator.equals(comparator)) {
				return;
			}
		} else if (comparator == null) {
			return;
		}
		fComparator = comparator;
		if (fComparator != null) {
			fTreeViewer.setComparator(new ViewerComparator(fComparator));
		} else {
			fTreeViewer.setComparator(null);
		}
	}

	public void refresh() {
		fTreeViewer.refresh();
	}

	public void addSelectionListener(ISelectionChangedListener selectionListener) {
		fTreeViewer.addSelectionChangedListener(selectionListener);
	}

	public void removeSelectionListener(ISelectionChangedListener selectionListener) {
		fTreeViewer.removeSelectionChangedListener(selectionListener);
	}

	public void addDoubleClickListener(IDoubleClickListener selectionListener) {
		fTreeViewer.addDoubleClickListener(selectionListener);
	}

	@Override
	public void addKeyListener(KeyListener listener) {
		fTreeViewer.getControl().addKeyListener(listener);
	}

	@Override
	public void removeKeyListener(KeyListener listener) {
		fTreeViewer.getControl().removeKeyListener(listener);
	}

	public void setSelection(List<ScriptElement> elements) {
		StructuredSelection sel = new StructuredSelection(elements.toArray());
		fTreeViewer.setSelection(sel);
	}

	public ISelection getSelection() {
		return fTreeViewer.getSelection();
	}

	/**
	 * Returns an array as long as the selection, with null in each slot whose object is not a
	 * ScriptElement (such as a group row); a selection that is not structured gives null rather
	 * than an empty array.
	 */
	public ScriptElement[] getSelectedElements(ISelection selection) {
		if (!(selection instanceof IStructuredSelection)) {
			return null;
		}

		Object[] selectedObjects = ((IStructuredSelection) selection).toArray();

		ScriptElement[] selectedElements = new ScriptElement[selectedObjects.length];

		for (int i = 0; i < selectedObjects.length; ++i) {
			Object obj = selectedObjects[i];
			if (obj instanceof ScriptElement) {
				selectedElements[i] = (ScriptElement) obj;
			} else {
				selectedElements[i] = null;
			}
		}

		return selectedElements;
	}

	private Tree createTree() {
		// SWT.SINGLE limits selection to one row, which the open listener relies on when it takes
		// the first selected item.
		Tree tree = new Tree(ElementTree.this, SWT.BORDER | SWT.SINGLE);
		setupColumns(tree);
		return tree;
	}

	private void setupColumns(Tree tree) {
		// TreeColumnLayout sizes columns from their weight data and must be the layout of the
		// tree's parent, so it is set on this composite rather than on the tree.
		TreeColumnLayout layout = new TreeColumnLayout();
		TreeColumn columnName;
		int weight;

		fNameColumnIndex = 0;
		weight = 30;
		{
			columnName = new TreeColumn(tree, SWT.LEFT);
			layout.setColumnData(columnName, new ColumnWeightData(weight));
			columnName.setText(fI18n.format(Messages.GENERAL_NAME));
		}

		ElementTree.this.setLayout(layout);
	}

	/**
	 * Steps, scenes and frames count as text elements: the content provider treats them as leaves,
	 * and their summary comes from the document's outline extractor.
	 */
	private static boolean isTextElement(Object element) {
		if (element instanceof Step || element instanceof Scene || element instanceof Frame) {
			return true;
		}
		return false;
	}

	private class ElementsTreeViewer extends TreeViewer {
		public ElementsTreeViewer(Tree tree) {
			super(tree);
		}
	}

	private class LabelProvider extends CellLabelProvider {
		public LabelProvider() {
		}

		@Override
		public void update(ViewerCell cell) {
			Object element = cell.getElement();

			int columnIndex = cell.getColumnIndex();
			cell.setText(getColumnText(element, columnIndex));
			cell.setImage(getColumnImage(element, columnIndex));
		}

		@Override
		public void dispose() {
			super.dispose();
		}

		/**
		 * Plots get a colour icon generated for that plot, and the storylines group gets one
		 * generated for the whole document. Group rows and notes, characters, locations and
		 * turning points map to icon names looked up through IconFactory and WidgetFactory; any
		 * other object has no image.
		 */
		private Image getColumnImage(Object element, int columnIndex) {
			if (columnIndex != fNameColumnIndex) {
				return null;
			}

			if (element instanceof Plot) {
				return PlotColorIconGenerator.getIconForPlot((Plot) element, ElementTree.this.getDisplay(), true);
			}

			String icon = null;

			if (element instanceof NamedList) {
				icon = ((NamedList) element).getIconName();
			} else if (element instanceof Note) {
				icon = "idea";
			} else if (element instanceof com.obrivik.model.Character) {
				icon = "person";
			} else if (element instanceof Location) {
				icon = "location";
			} else if (element instanceof TurningPoint) {
				icon = "show plot-points";
			}

			if (icon != null) {
				if ("storylines".equals(icon)) {
					return PlotColorIconGenerator.getIconForPlot(fDocument, ElementTree.this.getDisplay(), true);
				}

				return WidgetFactory.getImage(icon, IconFactory.getIcon(icon));
			}

			return null;
		}

		private String getColumnText(Object element, int columnIndex) {
			if (columnIndex == fNameColumnIndex) {
				return getName(element);
			} else if (columnIndex == fSummaryColumnIndex) {
				return getSummary(element);
			}
			return null;
		}

		/**
		 * Group rows show their localized title and script elements their own name; any other
		 * object shows the placeholder "???".
		 */
		private String getName(Object element) {
			if (element instanceof NamedList) {
				return ((NamedList) element).getName();
			}
			if (!(element instanceof ScriptElement)) {
				return "???";
			}
			return ((ScriptElement) element).getName();
		}

		/**
		 * Builds the trimmed summary used for tooltips: text elements use the outline extractor,
		 * turning points their description property (empty by default), and other elements the
		 * start of their TEXT property; non-elements and elements without that property give null.
		 */
		private String getSummary(Object element) {
			if (!(element instanceof ScriptElement)) {
				return null;
			}

			ScriptElement model = (ScriptElement) element;

			String summaryText = null;

			if (isTextElement(element)) {
				// A scene with children is summarised through its first child instead, e.g. a
				// scene holding frames A and B shows A's outline.
				if (model instanceof Scene && model.hasChildren()) {
					model = model.getChildren().get(0);
				}
				summaryText = fDocument.getOutlineExtractor().getOutline(model);
			} else if (element instanceof TurningPoint) {
				summaryText = model.getValue(PropertyIDs.TURNING_POINT_DESCRIPTION, "");
			} else {
				// Text is capped at 500 characters: a 1200-character body gives its first 500, and
				// a 40-character one gives all 40.
				TextProperty tp = (TextProperty) model.findProperty(PropertyIDs.TEXT);
				if (tp != null) {
					Document textDocument = tp.getValue();
					summaryText = textDocument.getText(0, Math.min(500, textDocument.getTextLength()));
				}
			}

			if (summaryText != null) {
				summaryText = summaryText.trim();
			}

			return summaryText;
		}

		@Override
		public String getToolTipText(Object element) {
			// Summaries longer than 100 characters are wrapped for the display. Null or blank
			// results return null, so no tooltip appears.
			String summaryText = getSummary(element);

			if (summaryText != null && summaryText.length() > 100) {
				summaryText = ToolTipUtils.getWrappedToolTip(summaryText, ElementTree.this.getDisplay());
			}

			if (summaryText == null || summaryText.trim().length() == 0) {
				return null;
			}

			return summaryText;
		}
	}

	/**
	 * Keeps its own document reference, which shadows the outer field and is set only through
	 * inputChanged, together with the seven group objects rebuilt for each new input.
	 */
	private class ContentProvider implements ITreeContentProvider {
		private StructuredViewer fViewer;
		private ScriptDocument fDocument;
		private final ScriptDocumentListener fListener;
		/**
		 * True from the moment a refresh is queued until refresh runs, so a burst of document
		 * events produces only one viewer refresh.
		 */
		private boolean fRefreshScheduled = false;
		private NamedList fExpose;
		private NamedList fTreatment;
		private NamedList fScript;
		private NamedList fIdeas;
		private NamedList fStorylines;
		private NamedList fCharacters;
		private NamedList fLocations;

		public ContentProvider() {
			fListener = new ScriptDocumentAdapter() {
				@Override
				public void elementAdded(ScriptElement container, ScriptElementList list, int index, ScriptElement element) {
					scheduleRefresh();
				}

				@Override
				public void elementRemoved(ScriptElement container, ScriptElementList list, int index, ScriptElement element) {
					scheduleRefresh();
				}

				@Override
				public void propertyChanged(ScriptElement element, PropertyEvent event) {
					// property 0 is the element name
					if (event.getPropertyID() == PropertyIDs.NAME) {
						scheduleRefresh();
					}
				}
			};
		}

		/**
		 * Does nothing before a viewer is known or while a refresh is already pending. The current
		 * document is captured so that a refresh queued for an earlier input is dropped if the
		 * input changed or the widget was disposed before the UI thread runs it.
		 */
		private void scheduleRefresh() {
			if (fViewer == null || fRefreshScheduled) {
				return;
			}

			final ScriptDocument doc = fDocument;

			fRefreshScheduled = true;
			ElementTree.this.getDisplay().asyncExec(new Runnable() {
				@Override
				public void run() {
					if (!fRefreshScheduled) {
						return;
					}

					if (ElementTree.this.isDisposed() || doc != fDocument) {
						return;
					}

					refresh();
				}
			});
		}

		/**
		 * Refreshes from the document root so that group membership, emptiness and names are all
		 * recomputed; the pending flag is cleared only afterwards.
		 */
		private void refresh() {
			fViewer.refresh(fDocument);
			fRefreshScheduled = false;
		}

		@Override
		public void dispose() {
			unsetDocument();
		}

		/**
		 * Removes the listener from the old document first, so its events no longer reach this
		 * viewer, then drops the groups that captured it.
		 */
		private void unsetDocument() {
			if (fDocument != null) {
				fDocument.removeListener(fListener);
			}

			fDocument = null;
			fExpose = null;
			fTreatment = null;
			fScript = null;
			fIdeas = null;
			fStorylines = null;
			fCharacters = null;
			fLocations = null;
		}

		/**
		 * JFace calls this on setInput; the previous input is always torn down first. A
		 * ScriptDocument input then gets the listener and one group per category. Each group's
		 * getList runs on every call, so group contents follow the document without being cached.
		 */
		@Override
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
			if (viewer instanceof StructuredViewer) {
				fViewer = (StructuredViewer) viewer;
			} else {
				fViewer = null;
			}

			unsetDocument();

			if (newInput instanceof ScriptDocument) {
				fDocument = (ScriptDocument) newInput;
				fDocument.addListener(fListener);

				// Shared by the three text groups, which fetch all steps, scenes or frames through
				// it.
				final ElementManager manager = new ElementManager(fDocument);

				fExpose = new NamedList(fI18n.format(Messages.TEXTS_EXPOSE), "text normal") {
					@Override
					public ScriptElementList getList() {
						return manager.getAllSteps();
					}
				};
				fTreatment = new NamedList(fI18n.format(Messages.TEXTS_TREATMENT), "text normal") {
					@Override
					public ScriptElementList getList() {
						return manager.getAllScenes();
					}
				};
				fScript = new NamedList(fI18n.format(Messages.TEXTS_SCRIPT), "text normal") {
					@Override
					public ScriptElementList getList() {
						return manager.getAllFrames();
					}
				};
				fIdeas = new NamedList(fI18n.format(Messages.IDEAS_PANEL_IDEAS), "idea") {
					@Override
					public ScriptElementList getList() {
						return fDocument.getSortedIdeas();
					}
				};
				// The label provider special-cases the icon name "storylines" to draw a colour
				// icon for the whole document.
				fStorylines = new NamedList(fI18n.format(Messages.PLOTS_PANEL_PLOTS), "storylines") {
					@Override
					public ScriptElementList getList() {
						return fDocument.getNonArchivePlots(true);
					}
				};
				fCharacters = new NamedList(fI18n.format(Messages.CHARACTER_PANEL_CHARACTERS), "people") {
					@Override
					public ScriptElementList getList() {
						return fDocument.getSortedCharacters();
					}
				};
				fLocations = new NamedList(fI18n.format(Messages.LOCATION_PANEL_LOCATIONS), "location") {
					@Override
					public ScriptElementList getList() {
						return fDocument.getSortedLocations();
					}
				};
			}
		}

		@Override
		public Object[] getElements(Object inputElement) {
			return getChildren(inputElement);
		}

		@Override
		public Object[] getChildren(Object parentElement) {
			List<Object> list = new ArrayList<Object>();

			// At the root, text groups appear only when their level is activated in the document,
			// and the other four only when their bit is set in the enabled feature set; a group
			// whose list is empty is left out in every case.
			if (parentElement instanceof ScriptDocument) {
				if (fDocument.isLevelStepsActivated()) {
					addListIfNotEmpty(list, fExpose);
				}
				if (fDocument.isLevelScenesActivated()) {
					addListIfNotEmpty(list, fTreatment);
				}
				if (fDocument.isLevelFramesActivated()) {
					addListIfNotEmpty(list, fScript);
				}

				int features = ObriVik.getFeatureSet().getEnabledFeatures();

				if ((features & 8) != 0) {
					addListIfNotEmpty(list, fIdeas);
				}
				if ((features & 1) != 0) {
					addListIfNotEmpty(list, fStorylines);
				}
				if ((features & 2) != 0) {
					addListIfNotEmpty(list, fCharacters);
				}
				if ((features & 4) != 0) {
					addListIfNotEmpty(list, fLocations);
				}

			} else if (parentElement instanceof Plot) {
				// A plot's children are taken from getTurningPoints only; entries that are not
				// TurningPoint objects are skipped.
				Plot plot = (Plot) parentElement;

				// Walks every turning point in the list and keeps those whose station is visible.
				// Visible turning points are then
				// ordered by station index ascending, e.g. stations 3 and 1 give 1, 3.
				boolean[] visibility = plot.getTurningPointVisibility();
				for (int i = 0; i < plot.getTurningPoints().size(); i++) {
					ScriptElement tp = plot.getTurningPoints().get(i);
					if (tp instanceof TurningPoint
							&& Plot.isTurningPointVisible(((TurningPoint) tp).getStationIndex(), visibility)) {
						list.add((TurningPoint) tp);
					}
				}
				// Only TurningPoint objects reach this comparator; if the cast or a call fails,
				// the failure is logged and the pair is treated as equal.
				Collections.sort(list, new Comparator<Object>() {
					@Override
					public int compare(Object object1, Object object2) {
						try {
							TurningPoint tp1 = (TurningPoint) object1;
							TurningPoint tp2 = (TurningPoint) object2;
							return tp1.getStationIndex() - tp2.getStationIndex();
						} catch (Exception ex) {
							sLogger.warn("Failed to compare TurningPoints", ex);
						}
						return 0;
					}
				});

			} else if (parentElement instanceof ScriptElement && !isTextElement(parentElement)) {

				// Other non-text elements list their model children directly; steps, scenes and
				// frames fall through to the end and have no children.
				ScriptElement element = (ScriptElement) parentElement;
				{
					if (element.hasChildren()) {
						list.addAll(element.getChildren());
					}
				}
			} else if (parentElement instanceof NamedList) {
				// A group row's children are fetched again from its list on each call.
				list.addAll(((NamedList) parentElement).getList());
			}

			return list.toArray();
		}

		/**
		 * isEmpty calls getList, so the list is evaluated here and again when the group is
		 * expanded.
		 */
		private void addListIfNotEmpty(List<Object> list, NamedList namedList) {
			if (!namedList.isEmpty()) {
				list.add(namedList);
			}
		}

		@Override
		public Object getParent(Object element) {
			// Maps each element to the row it appears under, which JFace uses to build item paths
			// when selecting or revealing elements that are not yet shown. Top-level steps, notes,
			// plots, characters and locations map to their group.
			if (element instanceof ScriptElement) {
				ScriptElement model = (ScriptElement) element;

				if (model.getParent() == fDocument) {
					if (element instanceof Step) {
						return fExpose;
					}
					if (element instanceof Note) {
						return fIdeas;
					}
					if (element instanceof Plot) {
						return fStorylines;
					}
					if (element instanceof com.obrivik.model.Character) {
						return fCharacters;
					}
					if (element instanceof Location) {
						return fLocations;
					}
				}

				// Scenes and frames always map to their group, whatever their model parent,
				// because those groups list every scene and frame.
				if (element instanceof Scene) {
					return fTreatment;
				}
				if (element instanceof Frame) {
					return fScript;
				}

				return model.getParent();
			}
			return null;
		}

		@Override
		public boolean hasChildren(Object element) {
			// The document and every plot always report children, so a plot shows an expander even
			// when none of its turning points is visible; text elements never do.
			if (element instanceof ScriptDocument) {
				return true;
			}
			if (element instanceof NamedList) {
				return ((NamedList) element).getList().size() > 0;
			}
			if (element instanceof Plot) {
				return true;
			}
			if (element instanceof ScriptElement && !isTextElement(element)) {
				return ((ScriptElement) element).hasChildren();
			}

			return false;
		}
	}

	/**
	 * Group row with a fixed title and icon name; subclasses supply the list, which is evaluated
	 * on every getList, isEmpty or hasChildren call.
	 */
	private static abstract class NamedList {
		private final String fName;
		private final String fIconName;

		public NamedList(String name, String iconName) {
			fName = name;
			fIconName = iconName;
		}

		public abstract ScriptElementList getList();

		public boolean isEmpty() {
			return getList().isEmpty();
		}

		public String getName() {
			return fName;
		}

		public String getIconName() {
			return fIconName;
		}
	}
}
