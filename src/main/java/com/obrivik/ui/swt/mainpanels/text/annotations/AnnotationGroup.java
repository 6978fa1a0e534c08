package com.obrivik.ui.swt.mainpanels.text.annotations;

import com.obrivik.edit.ChangeAnnotationEdit;
import com.obrivik.edit.SignificantEditDetector;
import com.obrivik.i18n.I18n;
import com.obrivik.model.OutlineExtractor;
import com.obrivik.model.ScriptDocument;
import com.obrivik.text.annotation.AnnotationTextObject;
import com.obrivik.ui.swt.Messages;
import com.obrivik.ui.swt.mainpanels.PanelButton;
import com.obrivik.ui.swt.mainpanels.text.KeyboardFocusIndicator;
import com.obrivik.ui.swt.mainpanels.text.TextPanel;
import com.obrivik.ui.swt.mainpanels.util.ResizeablePaintListener;
import com.obrivik.ui.swt.references.SearchFilter;
import com.obrivik.ui.swt.util.AnimatedSashForm;
import com.obrivik.ui.swt.util.BetterRowData;
import com.obrivik.ui.swt.util.BetterRowLayout;
import com.obrivik.ui.swt.util.IconAction;
import com.obrivik.ui.swt.util.PanelCustomButton;
import com.obrivik.ui.swt.util.ProxyAction;
import com.obrivik.ui.swt.util.SeparatorPainter;
import com.obrivik.ui.swt.util.ToolBarMenuManager;
import com.obrivik.ui.swt.util.ToolTipUtils;
import com.obrivik.ui.swt.util.WidgetFactory;
import com.obrivik.undo.UndoableEditEvent;
import com.obrivik.util.ChangedTextSelection;
import com.obrivik.util.ColorUtils;
import com.obrivik.util.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.BaseLabelProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableColorProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import com.obrivik.ui.swt.custom.StyledText;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;

/**
 * Shows the text annotations as a table for selecting the annotation to display
 * and a text field for displaying and editing the text of the currently selected
 * annotation.
 */
public class AnnotationGroup extends Canvas {

    private final I18n fI18n;

	/** The indicator that indicates where keyboard focus is at this moment. */
	private final KeyboardFocusIndicator fTextFocusIndicator;

	/** Reference to currently selected annotation. */
	private AnnotationTextObject fAnnotation;

	/** The listener that listens to changes to the annotations and reacts to them. */
	private final AnnotationTextObject.Listener fAnnotationListener;

	/** We must not pick up our own changes to the annotations or the show loops forever. */
	private boolean fIgnoreAnnotationChanges;

	/** Decides whether an edit of the annotation text is significant. */
	private final SignificantEditDetector fSignificantEditDetector;

	/** The color to display the annotation (in the background) with. */
	private Color fAnnotationColor;

	/** The color to display the label with. */
	private Color fAnnotationLabelColor;

	/** The SashForm that contains the content of the annotation group, that is, the table and the text. */
	private final AnimatedSashForm fContentArea;

	/** The list of annotations we're currently showing in our table. */
	private final List<AnnotationTextObject> fAnnotations;

	/** The table that allows the user to select an annotation object to display. */
	private final TableViewer fAnnotationTableViewer;

	/** Filters the annotations shown in the annotation table. */
	private final AnnotationFilter fAnnotationFilter;

	/** The styled text used to display and edit annotations. */
	private StyledText fStyledText;

	/** The label showing the author of the annotation. */
	private final Label fAuthorLabel;

	/** The label showing the modification time of the annotation. */
	private final Label fLastModifiedLabel;

	/** The menu for selecting the annotation ordering. */
	private final ToolBarMenuManager fSortManager;

	/** The actions and sorters for the sorting of annotations in the annotation list. */
	private final Action fSortByLocationAction;
	private final ViewerSorter fSortByDateSorter;
	private final Action fSortByDateAction;
	private final ViewerSorter fSortByReverseDateSorter;
	private final Action fSortByReverseDateAction;
	private final ViewerSorter fSortByDateAndAuthorSorter;
	private final Action fSortByAuthorAndDateAction;
	private final ViewerSorter fSortByReverseDateAndAuthorSorter;
	private final Action fSortByAuthorAndReverseDateAction;

	/** The actions which allow to change the sorting of the annotations list. */
	private final Action[] fSortActions;

	/** The action to insert (add) new annotations. */
	private final ProxyAction fAddAnnotationAction;

	/** The action to delete the current annotation. */
	private final Action fDeleteAnnotationAction;

	/** The text search entry field for filtering the annotations list. */
	private final Text fSearchText;

	/** In this composite we paint the background to indicate the annotation color. */
	private final Composite fListDragArea;

	/** Provides the colors for the annotations. */
	private final AnnotationColorManager fAnnotationColorManager;

	/** The filters for the annotation type (if any). */
	private final FilterByTypeAction[] fFilterActions;

	/** Only show annotations of the given type. Empty string ("") for *any* type. */
	private String fTypeString = "";  // non-null

	/** Set this to true to propagate annotation sorting changes to the world. */
	private boolean fNotifySortingChanged;

	/**
	 * Constructor.
	 *
	 * @param parent Parent composite.
	 * @param textPanel The panel that holds the text.
	 * @param document The document that we're currently displaying the annotations of.
	 * @param addAnnotationAction The action that inserts a new annotation.
	 * @param annotationColorManager The object that provides us with the correct colors for the annotations.
	 * @param maxListWidth The initial width for the annotation list (at most 400).
	 * @param horizontalLinePainter The painter we hang on the widget to draw a horizontal line.
	 * @param closeButtonListener The listener that we have to notify when the close button is pressed.
	 */
	public AnnotationGroup(Composite parent, final TextPanel textPanel, final ScriptDocument document, Action addAnnotationAction,
                           final AnnotationColorManager annotationColorManager, final int maxListWidth, final PaintListener horizontalLinePainter,
                           final SelectionListener closeButtonListener) {
		super(parent, SWT.NONE);
		fI18n = textPanel.getI18n();
		fAnnotationColorManager = annotationColorManager;

		GridLayout layout = new GridLayout(1, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.marginTop = 1;  // Space for horizontal divider line.
		layout.horizontalSpacing = 0;  // There is a drag area between the two sides.
		setLayout(layout);

		addPaintListener(horizontalLinePainter);  // Paint horizontal line:

		fContentArea = new AnimatedSashForm(this);
		fContentArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		fContentArea.setHorizontal(true);
		fContentArea.setSashWidth(0);


		// Create the annotation list area:

		Composite listArea = new Composite(fContentArea, SWT.NONE);

		GridLayout listAreaLayout = new GridLayout(1, false);
		listAreaLayout.marginHeight = 0;
		listAreaLayout.marginWidth = 0;
		listAreaLayout.marginRight = 1;  // For separator painter of parent area.
		listAreaLayout.verticalSpacing = 0;
		listArea.setLayout(listAreaLayout);

		listArea.addPaintListener(new SeparatorPainter(SeparatorPainter.Side.RIGHT));  // Paint line on right side of list area.

		// Create tool bar that provides menu actions for annotations group:

		Composite toolBarArea = new Composite(listArea, SWT.NONE);
		toolBarArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		BetterRowLayout toolBarLayout = new BetterRowLayout();
		toolBarLayout.marginBottom++;  // Room for divider line.
		toolBarArea.setLayout(toolBarLayout);

		toolBarArea.addPaintListener(new SeparatorPainter());  // Paint line at bottom of tool bar.

		final ToolBar bar = new ToolBar(toolBarArea, SWT.FLAT | SWT.RIGHT | SWT.WRAP);

		fSortByLocationAction = new Action(fI18n.format(Messages.TEXTS_ANNOTATIONS_SORT_BY_LOCATION), IAction.AS_RADIO_BUTTON) {
			@Override
			public void run() {
				fAnnotationTableViewer.setSorter(null);
				// fNotifySortingChanged starts false and is set true only when setSorter finishes.
				// Sort changes made before the first setSorter call are therefore never reported
				// to the text panel.
				if (fNotifySortingChanged) {
					textPanel.annotationSortingChanged();
				}
			}
		};
		fSortByLocationAction.setChecked(true);

		fSortByDateSorter = new SortByDateSorter(false);
		fSortByDateAction = new Action(fI18n.format(Messages.TEXTS_ANNOTATIONS_SORT_BY_DATE), IAction.AS_RADIO_BUTTON) {
			@Override
			public void run() {
				fAnnotationTableViewer.setSorter(fSortByDateSorter);
				if (fNotifySortingChanged) {
					textPanel.annotationSortingChanged();
				}
			}
		};

		fSortByReverseDateSorter = new SortByDateSorter(true);
		fSortByReverseDateAction = new Action(fI18n.format(Messages.TEXTS_ANNOTATIONS_SORT_BY_REVERSE_DATE), IAction.AS_RADIO_BUTTON) {
			@Override
			public void run() {
				fAnnotationTableViewer.setSorter(fSortByReverseDateSorter);
				if (fNotifySortingChanged) {
					textPanel.annotationSortingChanged();
				}
			}
		};

		fSortByDateAndAuthorSorter = new SortByDateAndAuthorSorter(false);
		fSortByAuthorAndDateAction = new Action(fI18n.format(Messages.TEXTS_ANNOTATIONS_SORT_BY_AUTHOR_AND_DATE), IAction.AS_RADIO_BUTTON) {
			@Override
			public void run() {
				fAnnotationTableViewer.setSorter(fSortByDateAndAuthorSorter);
				if (fNotifySortingChanged) {
					textPanel.annotationSortingChanged();
				}
			}
		};

		fSortByReverseDateAndAuthorSorter = new SortByDateAndAuthorSorter(true);
		fSortByAuthorAndReverseDateAction = new Action(fI18n.format(Messages.TEXTS_ANNOTATIONS_SORT_BY_AUTHOR_AND_REVERSE_DATE), IAction.AS_RADIO_BUTTON) {
			@Override
			public void run() {
				fAnnotationTableViewer.setSorter(fSortByReverseDateAndAuthorSorter);
				if (fNotifySortingChanged) {
					textPanel.annotationSortingChanged();
				}
			}
		};

		fSortManager = new ToolBarMenuManager(fI18n.format(Messages.GENERAL_SORT_MODE), "panel config", "sorting order", 1);
		// Keep order and indexes in sync with method setSorter()!
		fSortActions = new Action[] { fSortByLocationAction, fSortByDateAction, fSortByAuthorAndDateAction, fSortByReverseDateAction, fSortByAuthorAndReverseDateAction };
		for (Action sortAction : fSortActions) {
			fSortManager.add(sortAction);
		}

		fFilterActions = new FilterByTypeAction[] {
		    new FilterByTypeAction(Messages.TEXTS_ANNOTATIONS_SHOW_ANY, ""),
		    new FilterByTypeAction(Messages.TEXTS_ANNOTATIONS_SHOW_NOTES, "note"),
		    new FilterByTypeAction(Messages.TEXTS_ANNOTATIONS_SHOW_COMMENTS, "comment"),
		};

		fAddAnnotationAction = new ProxyAction(fI18n.format(Messages.TEXTS_ANNOTATION_INSERT), "note add");
		fAddAnnotationAction.setUseImageDescriptorFromAction(false);  // Use own icon rather than the proxied action's.
		fAddAnnotationAction.setProxiedAction(addAnnotationAction);

		fDeleteAnnotationAction = new IconAction(fI18n.format(Messages.TEXTS_ANNOTATION_DELETE), "note delete") {
			@Override
			public void run() {
				int deleteCount = 0;
				try {
					// All deletions share one compound edit, so a single undo restores every
					// annotation removed here. The finally block closes it even if a deletion
					// throws.
					document.startCompoundEdit();

					// If the user selected multiple annotations in the list, then delete all of those:

					ISelection selection = fAnnotationTableViewer.getSelection();
					if (!selection.isEmpty() && selection instanceof IStructuredSelection) {
						for (Object element : ((IStructuredSelection) selection)) {
							if (element instanceof AnnotationTextObject) {
								textPanel.deleteTextObject((AnnotationTextObject) element);
								deleteCount++;
							}
						}
					}

					// Else just delete the current annotation (that is, the one shown in the text field):

					if (deleteCount == 0) {
						// Reached when the table selection held no annotation. The one shown in
						// the text field is deleted instead.
						textPanel.deleteTextObject(fAnnotation);
						deleteCount++;
					}

				}
				finally {
					// The edit name is plural only when more than one annotation was removed.
					if (deleteCount > 1) {
						document.endCompoundEdit(fI18n.format(Messages.TEXTS_ANNOTATIONS_DELETE));
					}
					else {
						document.endCompoundEdit(fI18n.format(Messages.TEXTS_ANNOTATION_DELETE));
					}
				}
			}
		};

		ToolBarManager manager = new ToolBarManager(bar);
		manager.add(fAddAnnotationAction);
		manager.add(fDeleteAnnotationAction);
		manager.add(fSortManager);
		manager.update(true);

		// Add the text field for searching and filtering annotations in the list to the tool bar.

		fSearchText = new Text(toolBarArea, SWT.SINGLE | SWT.BORDER | SWT.SEARCH | SWT.CANCEL | SWT.ICON_SEARCH);
		fSearchText.setFont(WidgetFactory.getSystemSmallFont());
		fSearchText.setLayoutData(new BetterRowData(80, true, BetterRowData.FILL));
		ToolTipUtils.setOptionalToolTip(fI18n.format(Messages.TEXTS_ANNOTATIONS_SEARCH_FIELD_TIP), fSearchText);
		fSearchText.addModifyListener( new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				fAnnotationTableViewer.refresh();
				// When filtering leaves no selection, the first visible row becomes current.
				// getElementAt returns null on an empty table, and setAnnotation(null) then shows
				// the none-selected tip.
				if (fAnnotationTableViewer.getSelection().isEmpty()) {
					setAnnotation((AnnotationTextObject) fAnnotationTableViewer.getElementAt(0));
				}
			}
		});

		// Create the table area:

		Composite tableArea = new Composite(listArea, SWT.NONE);
		TableColumnLayout tableLayout = new TableColumnLayout();
		tableArea.setLayout(tableLayout);
		tableArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// Create the viewer for the table of annotations and set a label and content provider:

		fAnnotationTableViewer = new TableViewer(tableArea, SWT.MULTI | SWT.V_SCROLL);
		fAnnotationTableViewer.setLabelProvider(new AnnotationLabelProvider());
		fAnnotationTableViewer.setContentProvider(new AnnotationTableContentProvider());
		fAnnotationTableViewer.setColumnProperties(new String[] { fI18n.format(Messages.TEXTS_ANNOTATION) });

		Table table = fAnnotationTableViewer.getTable();

		TableColumn column;
		// The viewer may have created a column already. In that case it is reused so the table
		// does not get a second column.
		if (table.getColumns().length > 0) {
			column = table.getColumn(0);
		}
		else {
			column = new TableColumn(table, SWT.LEFT);
		}
		// A single column with weight 100 always takes the full table width.
		tableLayout.setColumnData(column, new ColumnWeightData(100, false));

		fAnnotations = new ArrayList<AnnotationTextObject>();
		fAnnotationTableViewer.setInput(fAnnotations);
		fAnnotationFilter = new AnnotationFilter();
		fAnnotationTableViewer.setFilters(new ViewerFilter[] { fAnnotationFilter });
		fAnnotationTableViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				boolean deleteAnnotationActionEnabled = false;
				try {
					ISelection selection = event.getSelection();
					// A non-structured selection leaves the current annotation as it is, and
					// delete is disabled.
					if (!(selection instanceof IStructuredSelection)) {
						return;
					}
					if (selection.isEmpty()) {
						setAnnotation(null);
						return;
					}
					Object object = ((IStructuredSelection) selection).getFirstElement();
					if (!(object instanceof AnnotationTextObject)) {
						return;
					}
					deleteAnnotationActionEnabled = true;
					// setAnnotation selects rows in code while the table does not have focus. Only
					// a selection the user makes in the table moves the text panel to the
					// annotation, so a programmatic selection does not bounce back into textPanel.
					if (!fAnnotationTableViewer.getTable().isFocusControl()) {
						return;
					}

					// Let the text panel focus the annotation the user selected in the list:

					textPanel.focusTextObject((AnnotationTextObject) object);
				}
				finally {
					// Runs on every exit path, so delete stays enabled only when the first
					// selected element is an annotation. An empty or foreign selection disables
					// it.
					fDeleteAnnotationAction.setEnabled(deleteAnnotationActionEnabled);
				}
			}
		});

		// Give the list its initial width:

		int width = listArea.computeSize(-1, -1).x;
		// The list is at least as wide as its content needs. The requested width is capped at 400:
		// content 150 with request 600 gives 400, and content 150 with request 100 gives 150.
		width = Math.max(width, Math.min(400, maxListWidth));
		listArea.setLayoutData(new AnimatedSashForm.SashFormLayoutData(AnimatedSashForm.SashFormLayoutData.Mode.NORMAL, width));

		// Create the drag area between the list and the text. It shows the annotation color:

		fListDragArea = new Composite(fContentArea, SWT.NONE);
		// This 5-pixel strip is the same 5 pixels the focus indicator adds to the left of the text
		// area.
		fListDragArea.setLayoutData(new AnimatedSashForm.SashFormLayoutData(AnimatedSashForm.SashFormLayoutData.Mode.FIXED, 5));
		fListDragArea.addPaintListener(new ResizeablePaintListener(fListDragArea, ResizeablePaintListener.Side.LEFT));

		// Create the text area, a scrolling container around the StyledText. The text area is where the user can
		// see and edit the current annotation.

		Composite textScrollArea = new Composite(fContentArea, SWT.V_SCROLL);
		AnimatedSashForm.SashFormLayoutData textAreaLayoutData = new AnimatedSashForm.SashFormLayoutData(AnimatedSashForm.SashFormLayoutData.Mode.FILL);
		textAreaLayoutData.minimumSize = 180;
		textScrollArea.setLayoutData(textAreaLayoutData);

		GridLayout textAreaLayout = new GridLayout(2, false);
		textAreaLayout.marginBottom = 5;
		textScrollArea.setLayout(textAreaLayout);

		// Add the resize paint listener to our top:

		textScrollArea.addPaintListener(new ResizeablePaintListener(textScrollArea, ResizeablePaintListener.Side.TOP) {
			@Override
			protected void adjustCompositeArea(Rectangle rect) {
				// Moves the painted top edge left by the width of the list's tool bar and widens
				// it by the same amount.
				int width = toolBarArea.getClientArea().width;
				rect.x -= width;
				rect.width += width;
			}
		});

		textScrollArea.setBackgroundMode(SWT.INHERIT_FORCE);

		fTextFocusIndicator = new KeyboardFocusIndicator(textScrollArea) {
			protected Rectangle getBoundsForComposite(Composite composite) {
				Rectangle bounds = super.getBoundsForComposite(composite);
				if (composite == textScrollArea) {
					// Widened by the 5-pixel drag area so the focus frame also covers the colored
					// strip beside the text.
					bounds.x -= 5;
					bounds.width += 5;

				} else if (composite == fListDragArea) {
					bounds.width += textScrollArea.getSize().x;
				}
				return bounds;
			}
		};
		fTextFocusIndicator.addToComposite(fListDragArea);

		// Mouse presses on the text area itself are ignored.

		textScrollArea.addMouseListener(new MouseAdapter() {
			public void mouseDown(MouseEvent e) {
			}
		});

		fStyledText = new StyledText(textScrollArea, SWT.MULTI | SWT.WRAP);
		fStyledText.setMargins(0, 5, 20, 0);  // Set right (20) and top (5) and bottom (0) padding, but no left padding.
		fStyledText.setScrollable(textScrollArea);
		fStyledText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		fIgnoreAnnotationChanges = false;
		fSignificantEditDetector = new SignificantEditDetector();
		fStyledText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				if (fIgnoreAnnotationChanges || (fAnnotation == null)) {
					return;
				}

				// The old text and, below, the old modification time are read before anything is
				// changed, because the ChangeAnnotationEdit needs both to restore the previous
				// state on undo.
				String oldText = fAnnotation.getText();
				String newText = fStyledText.getText();

				if (newText.equals(oldText)) {
					return;
				}

				// Set the new text and the current time as the last modification date:

				long oldTime = fAnnotation.getModificationTime();
				try {
					// Setting the flag before touching the annotation makes this object's own
					// textChanged callback return right after refreshing the list. Without it,
					// that callback would write the text back into fStyledText and re-select the
					// changed range on every keystroke.
					fIgnoreAnnotationChanges = true;
					fAnnotation.setText(newText);
					fAnnotation.setModificationTime(Calendar.getInstance().getTimeInMillis());
				}
				finally {
					fIgnoreAnnotationChanges = false;
				}
				document.notifyUndoableEditHappened(null, new UndoableEditEvent(this, new ChangeAnnotationEdit(fI18n, fAnnotation, oldText, oldTime, fSignificantEditDetector.isSignificantEdit())));
			}
		});

		fAnnotationListener = new AnnotationTextObject.Listener() {
			public void textChanged(AnnotationTextObject annotation, String oldText, String newText) {

				// Nothing to do once we're disposed:

				if (isDisposed()) {
					return;
				}

				// We must refresh the annotations list to ensure the auto-labels are updated:

				fAnnotationTableViewer.refresh(annotation);

				// We defend against this listener changing our own text:

				if (fIgnoreAnnotationChanges) {
					// This check comes after the list refresh, so the list label still updates for
					// edits typed into our own text field.
					return;
				}

				// Here we check for the annotation we are editing and update its text:

				if (annotation == fAnnotation) {
					if (oldText == null) {
						oldText = "";
					}
					if (newText == null) {
						newText = "";
					}

					try {
						// Hold the flag while pushing the text into the widget so the StyledText
						// modify listener sees it as a reload and records no second undoable edit
						// for a change that came from the model.
						fIgnoreAnnotationChanges = true;
						fStyledText.setText(newText);
					}
					finally {
						fIgnoreAnnotationChanges = false;
					}

					ChangedTextSelection.Selection changedTextSelection = ChangedTextSelection.findChangedText(oldText, newText);
					// The +1 turns the inclusive end from findChangedText into StyledText's
					// exclusive end offset, so the whole changed range is highlighted.
					fStyledText.setSelection(changedTextSelection.start, changedTextSelection.end + 1);
				}
			}

			@Override
			public void modificationTimeChanged(AnnotationTextObject annotation, long oldTime, long newTime) {
				// Annotations can still notify after this widget is gone. Refreshing a disposed
				// viewer would fail.
				if (isDisposed()) {
					return;
				}

				fAnnotationTableViewer.refresh(annotation);

				if (annotation == fAnnotation) {
					adoptModificationTime(fAnnotation);
				}
			}
		};

		final PanelCustomButton closeButton = new PanelCustomButton(textScrollArea, SWT.PUSH, PanelButton.IconType.CLOSE);
		ToolTipUtils.setOptionalToolTip(fI18n.format(Messages.TEXTS_ANNOTATIONS_CLOSE), closeButton);
		GridData closeButtonData = new GridData(SWT.FILL, SWT.BEGINNING, false, true);
		closeButton.setLayoutData(closeButtonData);
		closeButton.addSelectionListener(closeButtonListener);

		// We want to hide the annotation panel when the user hits ESC:

		installKeyListener(this, new KeyAdapter() {
			public void keyPressed(KeyEvent event) {
				if (event.keyCode == SWT.ESC) {
					// A synthetic selection event with the close button as source, so ESC reaches
					// the listener exactly as a button click would.
					Event closeEvent = new Event();
					closeEvent.widget = closeButton;
					closeButtonListener.widgetSelected(new SelectionEvent(closeEvent));
				}
			}
		});

		// Finally, display the annotation's author and modification time:

		Composite labelArea = new Composite(textScrollArea, SWT.NONE);
		GridData labelAreaLayoutData = new GridData(SWT.FILL, SWT.FILL, true, false);
		labelAreaLayoutData.horizontalSpan = 2;
		labelArea.setLayoutData(labelAreaLayoutData);
		GridLayout labelAreaLayout = new GridLayout(2, false);
		labelAreaLayout.marginWidth = 0;
		labelAreaLayout.marginHeight = 0;
		labelArea.setLayout(labelAreaLayout);

		fAuthorLabel = createSmallLabel(labelArea);

		fLastModifiedLabel = createSmallLabel(labelArea);
		fLastModifiedLabel.setLayoutData(new GridData(GridData.END, SWT.FILL, true, false));

		// Clean up if we're being disposed of:

		addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent event) {
				// The listener on the annotations is removed here, together with the external
				// listeners, the owned colors and the sort menu.
				for (AnnotationTextObject annotation : fAnnotations) {
					annotation.removeListener(fAnnotationListener);
				}
				removePaintListener(horizontalLinePainter);
				closeButton.removeSelectionListener(closeButtonListener);
				if (fAnnotationColor != null) {
					fAnnotationColor.dispose();
				}
				if (fAnnotationLabelColor != null) {
					fAnnotationLabelColor.dispose();
				}
				fSortManager.dispose();
			}
		});

		// Checks the "any type" filter action, so exactly one type radio is checked from the
		// start.
		setShowType("");  // Make sure to publish our default type setting.
		// fAnnotation is still null here, so this shows the none-selected placeholder and disables
		// editing and delete.
		adoptAnnotation(fAnnotation);
	}

	/**
	 * Sets the annotations to show in the annotations list.
	 *
	 * @param annotations The annotations to show. Must not be null.
	 * @param currentSortOrderContainsLocation Whether to restore the previously selected annotation.
	 */
	public final void setAnnotations(List<AnnotationTextObject> annotations, boolean currentSortOrderContainsLocation) {

		// If nothing changed at all, then do nothing:

		if (fAnnotations.equals(annotations)) {
			// List.equals compares elements pairwise and in order, so the same annotations in a
			// new order are still taken over.
			return;
		}

		// Nothing to do if the table is gone:

		Table table = fAnnotationTableViewer.getTable();
		if (table == null || table.isDisposed()) {
			return;
		}

		// Remember which of the annotations was selected in the view (if any was) so we can restore the selection:

		Object selectedOldAnnotation = null;
		if (currentSortOrderContainsLocation) {
			ISelection selection = fAnnotationTableViewer.getSelection();
			if (!selection.isEmpty() && selection instanceof IStructuredSelection) {
				selectedOldAnnotation = ((IStructuredSelection) selection).getFirstElement();
			}
		}

		// Deregister ourselves as a listener of all known annotation objects and take over the new list:

		for (AnnotationTextObject annotation : fAnnotations) {
			// Listeners are removed before the list is cleared. Otherwise dropped annotations
			// would keep refreshing this table.
			annotation.removeListener(fAnnotationListener);
		}

		fAnnotations.clear();
		fAnnotations.addAll(annotations);

		// Register to receive change notices about all the annotations:

		for (AnnotationTextObject annotation : fAnnotations) {
			annotation.addListener(fAnnotationListener);
		}

		// Make sure all entries actually get picked up now:

		fAnnotationTableViewer.refresh();

		// Now re-select the previously selected annotation (if any):

		if (currentSortOrderContainsLocation && fAnnotations.contains(selectedOldAnnotation)) {
			// The old selection is restored only if the caller asked for it and the same object is
			// still present. contains(null) is false when nothing was selected.
			fAnnotationTableViewer.setSelection(new StructuredSelection(selectedOldAnnotation), true);
		}

		boolean enabled = fAnnotations.size() > 0;
		fSearchText.setEnabled(enabled);
		if (!enabled) {
			// Clearing the search fires its modify listener, which refreshes the now empty table.
			fSearchText.setText("");
		}
	}

	/** Set a new annotation (and possibly update the display with it). */
	public final void setAnnotation(AnnotationTextObject annotation) {
		// Compared by identity, so passing the current object again does not reload its text and
		// keeps the caret where it is.
		if (fAnnotation == annotation) {
			return;
		}
		fAnnotation = annotation;
		adoptAnnotation(fAnnotation);
	}

	private String getNonNullString(String value) {
		return (value == null) ? "" : value;
	}

	private void adoptAnnotation(AnnotationTextObject annotation) {
		if (annotation != null) {
			String text = getNonNullString(annotation.getText());
			try {
				// Loading a different annotation must not count as a user edit. With the flag set,
				// the StyledText modify listener returns early and neither the annotation nor the
				// undo history is touched.
				fIgnoreAnnotationChanges = true;
				fStyledText.setForeground(getDisplay().getSystemColor(SWT.COLOR_BLACK));
				fStyledText.setText(text);
			}
			finally {
				fIgnoreAnnotationChanges = false;
			}
			// If the current type filter hides this annotation, reset the filter to any type. This
			// runs before the search check, so the search text is cleared only when the search
			// itself still hides the annotation.
			if (!fAnnotationFilter.select(fAnnotationTableViewer, null, annotation) && (fTypeString != null) && (fTypeString.length() > 0) && !fTypeString.equals(annotation.getType())) {
				setShowType("");
			}
			if (!fAnnotationFilter.select(fAnnotationTableViewer, null, annotation)) {
				fSearchText.setText("");
			}
			// When the annotation is already part of a multi-selection, the selection is left
			// alone, so the user's other selected rows are kept.
			selectAnnotationIfNotSelected(annotation);
			String annotator = getNonNullString(annotation.getAuthor());
			if (annotator.length() == 0) {
				annotator = fI18n.format(Messages.TEXTS_ANNOTATIONS_UNSPECIFIED_AUTHOR);
			}
			String s = fI18n.format(Messages.TEXTS_ANNOTATIONS_AUTHOR).replace("%Author%", annotator);
			fAuthorLabel.setText(s);
			adoptModificationTime(annotation);
		}
		else {
			fStyledText.setForeground(getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY));
			fStyledText.setText(fI18n.format(Messages.TEXTS_ANNOTATIONS_NONE_SELECTED_TIP));
			// Clearing the selection fires the table's selection listener, which calls
			// setAnnotation(null). That call returns at once because fAnnotation is already null.
			fAnnotationTableViewer.setSelection(new StructuredSelection());
			fAuthorLabel.setText("");
			fLastModifiedLabel.setText("");
			fLastModifiedLabel.getParent().getParent().layout(true, true);  // Repaint AnnotationGroup.
		}
		setAnnotationColor(
			fAnnotationColorManager.getFillColorForAnnotation(annotation),
			fAnnotationColorManager.getOutlineColorForAnnotation(annotation)
		);
		// With no annotation the text field shows the placeholder but cannot be edited, and delete
		// is disabled.
		fStyledText.setEnabled(annotation != null);
		fDeleteAnnotationAction.setEnabled(annotation != null);
	}

	private void adoptModificationTime(AnnotationTextObject annotation) {

		// Label as modified if changed more than five minutes after creation, else as created:

		String detailedTime = fI18n.format(Messages.TEXTS_ANNOTATIONS_UNSPCIFIED_DATE);

		long created = annotation.getCreationTime();
		long modified = annotation.getModificationTime();

		// A modification time of 0 or less keeps the unspecified-date text.
		if (modified > 0) {
			detailedTime = DateUtils.toStringRelative(new Date(modified), fI18n);
		}

		String s;
		// The threshold is 5 * 60 * 1000 = 300000 ms. Created at 0 and modified at 300001 reads as
		// modified; modified at 300000 or earlier reads as created.
		if (modified - created > 5 * 60 * 1000) {
			s = fI18n.format(Messages.TEXTS_ANNOTATIONS_MODIFIED);
		}
		else {
			s = fI18n.format(Messages.TEXTS_ANNOTATIONS_CREATED);
		}

		fLastModifiedLabel.setText(s.replaceAll("%Date%", detailedTime));
		fLastModifiedLabel.getParent().getParent().layout(true, true);  // Repaint AnnotationGroup.
	}

	private void selectAnnotationIfNotSelected(AnnotationTextObject annotation) {
		boolean apply = true;
		ISelection selection = fAnnotationTableViewer.getSelection();
		if (selection instanceof IStructuredSelection) {
			for (Iterator<?> iter = ((IStructuredSelection) selection).iterator(); iter.hasNext(); ) {
				if (iter.next() == annotation) {
					apply = false;
					break;
				}
			}
		}
		if (apply) {
			fAnnotationTableViewer.setSelection(new StructuredSelection(annotation), true);
		}
	}

	private void setAnnotationColor(RGB rgb, RGB darkRgb) {
		// The fill is given a minimum luminance of 90 so black annotation text stays readable on
		// it.
		rgb = ColorUtils.setMinLuminance(rgb, 90.0F);
		if (fAnnotationColor != null) {
			// Skips reallocating when the fill is unchanged. The label color is then kept as well,
			// even if the outline differs.
			if (fAnnotationColor.getRGB().equals(rgb)) {
				return;
			}
		}
		Color oldColor = fAnnotationColor;
		Color oldLabelColor = fAnnotationLabelColor;
		fAnnotationColor = new Color(getDisplay(), rgb);
		fStyledText.setBackground(fAnnotationColor);
		fStyledText.getParent().setBackground(fAnnotationColor);
		fListDragArea.setBackground(fAnnotationColor);
		// The label color is the per-channel mean of fill and outline. Fill (200,100,50) and
		// outline (100,50,0) give (150,75,25).
		fAnnotationLabelColor = new Color(getDisplay(), (darkRgb.red + rgb.red) / 2, (darkRgb.green + rgb.green) / 2, (darkRgb.blue + rgb.blue) / 2);
		fAuthorLabel.setForeground(fAnnotationLabelColor);
		fLastModifiedLabel.setForeground(fAnnotationLabelColor);
		// Old colors are disposed only after every widget has switched to the new ones, so no
		// widget is ever painted with a disposed color.
		if (oldColor != null) {
			oldColor.dispose();
		}
		if (oldLabelColor != null) {
			oldLabelColor.dispose();
		}
	}

	/** Returns an internal reference to the currently selected annotation (or null). */
	public final AnnotationTextObject getAnnotation() {
		return fAnnotation;
	}

	/** Returns the widget we use to display and edit annotation text. This can be useful for giving focus to this widget. */
	public final StyledText getStyledText() {
		return fStyledText;
	}

	public final KeyboardFocusIndicator getFocusIndicator() {
		return fTextFocusIndicator;
	}

	public final int getListWidth() {
		// Child 0 is listArea, because it was the first composite added to fContentArea.
		return fContentArea.getLayoutSize(fContentArea.getChildren()[0]);
	}

	public final void setSorter(int index) {
		if ((index < 0) || (index >= fSortActions.length)) {
			System.out.println("AnnotationGroup.setSorter(): Invalid sorter index " + index + ".");
			return;
		}
		// Indexes follow fSortActions: 0 location, 1 date, 2 author and date, 3 reverse date, 4
		// author and reverse date.
		for (int n = 0; n < fSortActions.length; n++) {
			fSortActions[n].setChecked(n == index);
		}
		// Suppress the sorting change notification while applying the sorter:
		try {
			// run() is called directly here, so JFace does not update the radio states. They are
			// set by hand above, and the notification is suppressed because this sort order comes
			// from outside rather than from the user.
			fNotifySortingChanged = false;
			fSortActions[index].run();
		}
		finally {
			// From here on, sort changes the user picks from the menu notify the text panel.
			fNotifySortingChanged = true;
		}
	}

	public final int getSorter() {
		for (int i = 0; i < fSortActions.length; i++) {
			if (fSortActions[i].isChecked()) {
				return i;
			}
		}
		// -1 means no sort action is checked. setSorter rejects this value.
		return -1;
	}

	private Label createSmallLabel(Composite parent) {
		Label label = new Label(parent, SWT.WRAP);
		label.setFont(WidgetFactory.getSystemSmallFont());
		label.setForeground(getDisplay().getSystemColor(SWT.COLOR_GRAY));
		return label;
	}

	private void installKeyListener(Control control, KeyListener listener) {
		// The listener is added to every control that exists at this point, depth first, because
		// key events go to the focused control and not to this canvas.
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				installKeyListener(child, listener);
			}
		}
		control.addKeyListener(listener);
	}

	/**
	 * Provides the list of annotations we have to show to the table viewer.
	 */
	class AnnotationTableContentProvider implements IStructuredContentProvider {

		@Override
		public void dispose() {
			// Nothing to do.
		}

		@Override
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
			// The input is always our own annotations list.
		}

		@Override
		public Object[] getElements(Object input) {
			// Always returns our own list, whatever input the viewer holds, so setAnnotations only
			// has to refresh.
			return fAnnotations.toArray(new Object[fAnnotations.size()]);
		}
	}

	/**
	 * Provides the contents of the table showing the annotations found in the script.
	 */
	class AnnotationLabelProvider extends BaseLabelProvider implements ITableLabelProvider, ITableColorProvider {

		@Override
		public Color getForeground(Object obj, int index) {
			return null;
		}

		@Override
		public Color getBackground(Object obj, int index) {
			return null;
		}

		@Override
		public Image getColumnImage(Object obj, int index) {
			if (!(obj instanceof AnnotationTextObject)) {
				return null;
			}
			AnnotationTextObject annotation = (AnnotationTextObject) obj;

			// The icon is a small note drawn in the colors of the annotation and cached by those colors.

			RGB fill = fAnnotationColorManager.getFillColorForAnnotation(annotation);
			RGB outline  = fAnnotationColorManager.getOutlineColorForAnnotation(annotation);

			// The cache key holds both colors in hex. Fill (255,204,0) with outline (128,96,0)
			// gives "annotation#FFCC00-#806000", so each color pair is drawn only once.
			String cacheName = String.format("annotation#%02X%02X%02X-#%02X%02X%02X",
					fill.red, fill.green, fill.blue,
					outline.red, outline.green, outline.blue);

			// Look up the cached image and create it if needed:

			Image image = WidgetFactory.getImage(cacheName, null);
			if (image == null) {
				image = new Image(getDisplay(), 10, 10);
				ImageDescriptor descriptor = createNoteImage(image, outline, fill);
				// If the cache returns an image other than the one just drawn, ours is disposed so
				// it does not leak.
				Image anotherImage = WidgetFactory.getImage(cacheName, descriptor);  // If the cache hands out another image, we just go with that one:
				if (anotherImage != image) {
					image.dispose();
					image = anotherImage;
				}
			}

			return image;
		}

		@Override
		public String getColumnText(Object obj, int index) {
			if (!(obj instanceof AnnotationTextObject)) {
				return "";
			}
			AnnotationTextObject annotation = (AnnotationTextObject) obj;
			String text = annotation.getText();
			if (text != null) {
				text = OutlineExtractor.getOutline(text);
			}
			if ((text == null) || (text.length() == 0)) {
				// %Index% is the 1-based position in fAnnotations, not the sorted or filtered row.
				// The first annotation with no outline text is labelled with 1.
				text = fI18n.format(Messages.TEXTS_ANNOTATION_EMPTY_LABEL_PATTERN).replaceAll("%Index%", Integer.toString(fAnnotations.indexOf(annotation) + 1));
			}
			return text;
		}

		private ImageDescriptor createNoteImage(Image image, RGB outlineRgb, RGB fillRgb) {
			GC gc = new GC(image);
			Color outlineColor = new Color(gc.getDevice(), outlineRgb);
			Color fillColor = new Color(gc.getDevice(), fillRgb);
			// Each channel is scaled by 17/19. A channel of 190 becomes 170.
			Color shadeColor = new Color(gc.getDevice(), fillRgb.red * 17 / 19, fillRgb.green * 17 / 19, fillRgb.blue * 17 / 19);
			Rectangle bounds = image.getBounds();

			gc.setForeground(outlineColor);
			gc.drawRectangle(bounds.x, bounds.y, bounds.width - 1, bounds.height - 1);

			// For the 10x10 icon this is (10 - 2) / 8 = 1, a one-pixel shaded band at the top. The
			// remaining 7 inner rows get the fill.
			int thirdPart = (bounds.height - 2) / 8;

			gc.setBackground(shadeColor);
			gc.fillRectangle(bounds.x + 1, bounds.y + 1, bounds.width - 2, thirdPart);

			gc.setBackground(fillColor);
			gc.fillRectangle(bounds.x + 1, bounds.y + 1 + thirdPart, bounds.width - 2, bounds.height - 2 - thirdPart);

			outlineColor.dispose();
			fillColor.dispose();
			shadeColor.dispose();
			gc.dispose();

			return ImageDescriptor.createFromImage(image);
		}
	}

	private class AnnotationFilter extends SearchFilter {

		@Override
		protected String getSearchString() {
			return fSearchText.getText();
		}

		@Override
		protected boolean isElement(Object object) {
			if (!(object instanceof AnnotationTextObject)) {
				return false;
			}
			AnnotationTextObject annotation = (AnnotationTextObject) object;
			// An empty type string lets every type through. Otherwise the type must match exactly.
			if ((fTypeString != null) && (fTypeString.length() > 0) && !fTypeString.equals(annotation.getType())) {
				return false;
			}
			return true;
		}

		@Override
		protected String[] getObjectStringProperties(Object object) {
			AnnotationTextObject annotation = (AnnotationTextObject) object;
			// The author and text of the annotation are the strings the search text is matched
			// against.
			return new String[] { annotation.getAuthor(), annotation.getText() };
		}
	}

	/**
	 * Sorts by modification time. Unreversed, the later time comes first; reversed, the earlier
	 * one does. Equal times compare as 0.
	 */
	private static class SortByDateSorter extends ViewerSorter {
		private final boolean fReverseTime;
		SortByDateSorter(boolean reverseTime) {
			fReverseTime = reverseTime;
		}
		@Override
		public int compare(Viewer viewer, Object e1, Object e2) {
			if ((e1 instanceof AnnotationTextObject) && (e2 instanceof AnnotationTextObject)) {
				return compareTime((AnnotationTextObject) e1, (AnnotationTextObject) e2);
			}
			return super.compare(viewer, e1, e2);
		}
		protected int compareTime(AnnotationTextObject obj1, AnnotationTextObject obj2) {
			long time1 = obj1.getModificationTime();
			long time2 = obj2.getModificationTime();
			if (time1 > time2) {
				return (fReverseTime) ? 1 : -1;
			}
			if (time1 < time2) {
				return (fReverseTime) ? -1 : 1;
			}
			return 0;
		}
	}

	private static class SortByDateAndAuthorSorter extends SortByDateSorter {
		SortByDateAndAuthorSorter(boolean reverseTime) {
			super(reverseTime);
		}
		@Override
		public int compare(Viewer viewer, Object obj1, Object obj2) {
			if ((obj1 instanceof AnnotationTextObject) && (obj2 instanceof AnnotationTextObject)) {
				String author1 = ((AnnotationTextObject) obj1).getAuthor();
				if (author1 == null) {
					author1 = "";
				}
				String author2 = ((AnnotationTextObject) obj2).getAuthor();
				if (author2 == null) {
					author2 = "";
				}
				// Author first, using String.compareTo, which is case-sensitive. A null author
				// counts as "" and sorts ahead of all others. Equal authors are ordered by time.
				if (!author1.equals(author2)) {
					return author1.compareTo(author2);
				}
				return compareTime((AnnotationTextObject) obj1, (AnnotationTextObject) obj2);
			}
			return super.compare(viewer, obj1, obj2);
		}
	}

	/** Only show annotations of the given type. Also updates the checked state of the type filter actions. */
	private void setShowType(String type) {
		fTypeString = type;
		fAnnotationTableViewer.refresh();
		for (FilterByTypeAction action : fFilterActions) {
			// Keeps the radio states in line with fTypeString when the type is changed in code, as
			// adoptAnnotation does.
			action.setChecked(action.fTypeString.equals(type));
		}
	}

	/** Sets the annotation type filter when checked. */
	private class FilterByTypeAction extends Action {
		private final String fTypeString;
		FilterByTypeAction(String label, String typeString) {
			super(label, IAction.AS_RADIO_BUTTON);
			fTypeString = typeString;
		}
		@Override
		public void run() {
			// For radio actions run() also fires on the item being unchecked. Only the newly
			// checked item applies its type.
			if (!isChecked()) {
				return;
			}
			setShowType(fTypeString);
		}
	}
}
