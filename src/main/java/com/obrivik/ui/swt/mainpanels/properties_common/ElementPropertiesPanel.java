/*
 * Shows the elements of one script element list that pass the subclass's acceptsElement test, with
 * a selection control above or beside a scrolled properties view for the current element. The
 * current element is held as a UUID in fCurrentElementProperty. The combo editor, the list view's
 * selection listener, the document's ModelListener and the panel's own code all route changes
 * through that property or through setElement, which pushes the element into the combo, the list
 * and the properties view. Renames from either the combo or the list cell editor go through
 * renameElement inside a compound edit. Then a name clash can be resolved by merging or deleting,
 * and the whole change undoes as one step. Widget width decides between a stacked layout (a combo
 * or a collapsible list above the properties) and a side-by-side layout (list left of the
 * properties), and the list composite is reparented between the two sash forms.
 */
package com.obrivik.ui.swt.mainpanels.properties_common;

import com.obrivik.edit.CreateElementEdit;
import com.obrivik.edit.ElementManager;
import com.obrivik.edit.MergeElementsManager;
import com.obrivik.edit.PlotSelectionListener;
import com.obrivik.edit.PlotSelectionProvider;
import com.obrivik.edit.ScriptElementSelectionEvent;
import com.obrivik.edit.ScriptElementSelectionListener;
import com.obrivik.edit.ScriptElementSelectionProvider;
import com.obrivik.model.Plot;
import com.obrivik.model.PropertyIDs;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptDocumentAdapter;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.ScriptElementList;
import com.obrivik.model.property.Property;
import com.obrivik.model.property.PropertyContainer;
import com.obrivik.model.property.PropertyEvent;
import com.obrivik.model.property.PropertyListener;
import com.obrivik.model.property.ReferenceOptionPropertyInfo;
import com.obrivik.model.property.ReferenceProperty;
import com.obrivik.model.sorting.SortMode;
import com.obrivik.ui.swt.EditActions;
import com.obrivik.ui.swt.Messages;
import com.obrivik.ui.swt.ScriptElementTransfer;
import com.obrivik.ui.swt.SearchFieldView;
import com.obrivik.ui.swt.icons.IconFactory;
import com.obrivik.ui.swt.mainpanels.MainPanel;
import com.obrivik.ui.swt.mainpanels.MainPanelFactory;
import com.obrivik.ui.swt.mainpanels.MainPanelWithFullscreenSupport;
import com.obrivik.ui.swt.mainpanels.PanelView;
import com.obrivik.ui.swt.mainpanels.util.ElementColumnFontProvider;
import com.obrivik.ui.swt.mainpanels.util.ElementColumnImageProvider;
import com.obrivik.ui.swt.mainpanels.util.ProxyFormattingActions;
import com.obrivik.ui.swt.mainpanels.util.ResizeablePaintListener;
import com.obrivik.ui.swt.mainpanels.util.ScriptElementListView;
import com.obrivik.ui.swt.property.ReferencePropertyEditorCombo;
import com.obrivik.ui.swt.property.RenamingDynamicOptionPropertyInfo;
import com.obrivik.ui.swt.settings.Settings;
import com.obrivik.ui.swt.text.TextEditor;
import com.obrivik.ui.swt.util.AnimatedSashForm;
import com.obrivik.ui.swt.util.BetterMenuManager;
import com.obrivik.ui.swt.util.ExpandCollapseButton;
import com.obrivik.ui.swt.util.IconAction;
import com.obrivik.ui.swt.util.ProxyAction;
import com.obrivik.ui.swt.util.ScrollOffsetManager;
import com.obrivik.ui.swt.util.SectionView;
import com.obrivik.ui.swt.util.WidgetFactory;
import com.obrivik.undo.UndoableEditEvent;
import com.obrivik.util.StringComparator;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ContributionManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuDetectEvent;
import org.eclipse.swt.events.MenuDetectListener;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;

/**
 * Subclasses supply which elements count (acceptsElement), their labels and messages, how new
 * elements and the properties view are created, and may override sorting, context menu entries and
 * toolbar extras.
 */
public abstract class ElementPropertiesPanel extends MainPanelWithFullscreenSupport implements ScriptElementSelectionListener, PlotSelectionListener {

	protected final ScriptDocument fDocument;
	private final ScriptElementSelectionProvider fSelectionProvider;
	protected final PlotSelectionProvider fPlotSelectionProvider;
	private final ModelListener fModelListener;
	private ToolBarManager fToolBarManager;
	private final ProxyFormattingActions fFormattingActions;
	/**
	 * Search terms from the global search field; the initial empty string means ElementFilter
	 * applies no text filtering, only acceptsElement.
	 */
	private String fSearchString = "";

	// Element List + Selection
	private ExpandCollapseButton fExpandCollapseComboButton;
	/**
	 * One of two expand/collapse buttons, one in the combo row and one in the list row; both call
	 * toggleElementList and are kept in the same expanded state.
	 */
	private ExpandCollapseButton fExpandCollapseListButton;
	private Composite fElementComboParent;
	private Combo fElementCombo;
	private Composite fElementListParent;
	/**
	 * Horizontal sash that holds the properties scroll view, and in side-by-side layout also the
	 * element list placed before it.
	 */
	private AnimatedSashForm fContentArea;
	private ScriptElementListView fElementListView;
	/**
	 * Holds the UUID of the current element; a listener on its container resolves the UUID back to
	 * an element and calls setElement.
	 */
	private final ReferenceProperty fCurrentElementProperty;
	private final PropertyContainer fCurrentElementPropertyContainer;
	private ReferencePropertyEditorCombo fCurrentElementPropertyEditor;
	/**
	 * Remembered list width for side-by-side layout and height for stacked layout; each is saved
	 * when leaving that layout and written to settings.
	 */
	private int fElementListWidth = 200;
	private int fElementListHeight = 100;
	private final ScriptElementList fElementContainer;
	private final ReferenceOptionPropertyInfo fElementOptionsInfo;
	/**
	 * Makes the element picked in the list view current, ignoring events for the element that is
	 * already current.
	 */
	private final ScriptElementSelectionListener fElementListListener;
	private ScriptElement fElement;
	private Action fAddElementAction;
	private Action fDeleteElementAction;
	private Action fImportElementsAction;
	private ProxyAction fInsertImageAction;

	// Element Properties
	private ScrolledComposite fElementPropertiesScrollView;
	private ElementPropertiesView fElementPropertiesView;
	/** Scroll offset manager of the element properties scroll view. */
	protected ScrollOffsetManager fScrollOffsetManager;
	/**
	 * Shown in the scroll view instead of the properties view when the container has no accepted
	 * element.
	 */
	private Composite fNoElementView;
	private Label fNoElementLabel;

	// Layout
	private int fMinWidth;
	/**
	 * Re-entry guard for setElement, which updates controls whose listeners can call setElement
	 * again.
	 */
	private boolean fSettingElement = false;
	private boolean fElementListExpanded = true;
	private boolean fSideBySideLayout = false;
	/**
	 * Whether the combo/list selection controls are meant to be visible; setSideBySideLayout and
	 * restoreSettings consult it after a layout change.
	 */
	private boolean fSelectionInterfaceVisible = true;

	// Sorting
	private BetterMenuManager fSortMenu;
	protected final List<SortModeAction> fSortModeActions;
	protected SortMode fSortMode;
	/**
	 * Nesting count of setElementAddedRemovedSuspended; while above zero ModelListener ignores add
	 * and remove events for the container.
	 */
	private int fSuspendElementAddedRemoved = 0;
	/**
	 * Prevents a second element context menu while one is open; cleared when the menu is hidden.
	 */
	private boolean fContextMenuShowing = false;


	public ElementPropertiesPanel(Composite parent, PanelView panelView, MainPanelFactory.PanelID id, ScriptDocument document, ScriptElementSelectionProvider selectionProvider, PlotSelectionProvider plotSelectionProvider, ScriptElementList elementContainer, ReferenceOptionPropertyInfo elementOptionsInfo) {
		super(parent, document.getI18n(), panelView, id);

		fDocument = document;
		fSelectionProvider = selectionProvider;
		fPlotSelectionProvider = plotSelectionProvider;
		// Registration here is undone in disposed, as is the document listener below.
		fPlotSelectionProvider.addPlotListener(this);
		fFormattingActions = new ProxyFormattingActions(document.getI18n());
		fFormattingActions.updateTextFormatActions(null, 2);
		fModelListener = new ModelListener();
		fDocument.addListener(fModelListener);
		fElementContainer = elementContainer;
		fElementOptionsInfo = elementOptionsInfo;
		// Option info for the combo: it lists and renames options through fElementOptionsInfo, and
		// the overrides give it the current element, the name-in-use message and this panel's
		// shell for dialogs.
		RenamingDynamicOptionPropertyInfo propertyInfo = new RenamingDynamicOptionPropertyInfo(fElementOptionsInfo, getElementLabel(), getElementDescription()) {
			@Override
			protected ScriptElement getElement() {
				return fElement;
			}
			@Override
			protected String getNameInUseMessage() {
				return getElementNameInUseMessage();
			}
			@Override
			protected Shell getShell() {
				return ElementPropertiesPanel.this.getShell();
			}
		};
		fCurrentElementProperty = new ReferenceProperty(propertyInfo);
		fCurrentElementPropertyContainer = new PropertyContainer(fI18n);
		fCurrentElementPropertyContainer.addProperty(fCurrentElementProperty);
		fCurrentElementPropertyContainer.addPropertyListener(fCurrentElementProperty.getID(), new PropertyListener() {
			@Override
			public void propertyAboutToChange(PropertyEvent event) {}
			@Override public void propertyChanged(PropertyEvent event) {
				// The property carries only a UUID, so it is looked up in the container; the
				// identity check stops setElement from running again for the element it just set.
				ScriptElement currentElement = fElementContainer.find(fCurrentElementProperty.getValue());
				if (currentElement != fElement) {
					setElement(currentElement);
				}
			}
		});
		fElementListListener = new ScriptElementSelectionListener() {
			@Override public void elementSelected(ScriptElementSelectionEvent event) {
				if (fElement != event.element) {
					setElement(event.element);
				}
			}
		};
		fSortModeActions = new ArrayList<SortModeAction>();
		// initActions needs the abstract label and icon hooks, so the subclass must answer them
		// before its own constructor body has run.
		initActions();

		addControlListener(new ControlAdapter() {
			@Override public void controlResized(ControlEvent e) {
				// The layout switches when the client area is wider than twice the minimum width,
				// for example more than 600 pixels when fMinWidth is 300; setSideBySideLayout
				// ignores calls that keep the current layout.
				setSideBySideLayout(getClientArea().width > fMinWidth * 2);
			}
		});
	}


	protected abstract boolean acceptsElement(ScriptElement element);
	protected abstract String getElementLabel();
	protected abstract String getElementLabelPlural();
	/** Creates the import elements action. */
	protected abstract Action createImportElementsAction();
	protected abstract String getNoElementText();


	// Methods and fields for renaming
	protected abstract String getElementDescription();
	protected abstract String getElementNameInUseMessage();
	protected abstract String getMergeElementsMessage();
	protected abstract String getDeleteOtherElementMessage();
	protected abstract String getInvalidEmptyNameMessage();
	protected abstract String getCreateElementToolTip();
	protected abstract String getCreateElementIconName();
	protected abstract String getDeleteElementIconName();

	// Methods and fields for global search
	protected abstract String getSearchContextName();


	protected abstract ScriptElement createNewElement(ScriptDocument fDocument);
	protected abstract ElementPropertiesView createPropertiesView(Composite parent, ScriptDocument document);
	protected String getCutPluralText() { return Messages.EDIT_ACTIONS_CUT; }
	protected String getCopyPluralText() { return Messages.EDIT_ACTIONS_COPY; }
	protected ElementColumnImageProvider getElementColumnImageProvider() { return null; };
	protected ElementColumnFontProvider getElementColumnFontProvider() { return null; };


	/**
	 * Outcome of renameElement; callers end their compound edit for any value other than CANCELED
	 * and cancel it otherwise.
	 */
	protected enum RenameResult {
		CANCELED,
		ALREADY_RENAMED,
		CAN_RENAME;
	}

	/**
	 * Checks whether an element may be renamed, merging or deleting
	 * a conflicting element if the user chooses so. An empty name
	 * offers to delete the element instead.
	 * @return the result of the check:
	 * <ul>
	 * <li>The element may be renamed (also after merging or deleting
	 * the element already using the name): {@link RenameResult#CAN_RENAME}</li>
	 * <li>Renaming was canceled or is not possible: {@link RenameResult#CANCELED}</li>
	 * </ul>
	 */
	protected RenameResult renameElement(ScriptElement currentElement, String newName) {
		// Leading and trailing blanks are dropped before the checks, so a name of only spaces
		// counts as empty.
		if (newName != null) newName = newName.trim();
		if (newName == null || newName.length() == 0) {
			String message = getInvalidEmptyNameMessage();
			String[] buttonLabels = { fI18n.format(Messages.GENERAL_CANCEL), fDeleteElementAction.getText() };
			// Button 0 is Cancel and is the default; only answer 1, the delete button, schedules
			// the deletion, and either way the rename itself is refused.
			int answer = new MessageDialog(getShell(), fI18n.format(Messages.ELEMENT_PROPERTIES_PANEL_EMPTY_NAME), null, message, MessageDialog.WARNING, buttonLabels, 0).open();
			if (answer == 1) {
				// Runs after the caller has canceled its compound edit, which would undo it.
				getDisplay().asyncExec(new Runnable() {
					@Override public void run() {
						fDeleteElementAction.run();
					}
				});
			}
			return RenameResult.CANCELED;
		}
		// Renaming to the identical name is a no-op reported as CANCELED, so the caller cancels
		// its compound edit and nothing is recorded.
		if (currentElement.getName().equals(newName)) return RenameResult.CANCELED;
		// Clashes are found case-insensitively, skipping the element itself: with "Anna" and
		// "Bert" present, renaming "Anna" to "anna" passes, but renaming "Bert" to "ANNA" hits the
		// clash handling.
		for (ScriptElement otherElement : fElementContainer) {
			if (currentElement == otherElement) continue;
			if (otherElement.getName().equalsIgnoreCase(newName)) {
				if (canMergeElements()) {
					// Answer 1 merges the clashing element into the renamed one, answer 2 deletes
					// the clashing element, and Cancel or closing the dialog aborts; these steps
					// run inside the caller's compound edit.
					int mergeElements = new MessageDialog(getShell(), fI18n.format(Messages.ELEMENT_PROPERTIES_PANEL_NAME_IN_USE_TITLE), null, getElementNameInUseMessage(), MessageDialog.QUESTION, new String[] { fI18n.format(Messages.GENERAL_CANCEL), getMergeElementsMessage(), getDeleteOtherElementMessage() }, 0).open();
					if (mergeElements == 1) {
						mergeElements(otherElement, currentElement);
					} else if (mergeElements == 2) {
						otherElement.removeFromContainer(this, null);
					} else {
						return RenameResult.CANCELED;
					}
				} else {
					MessageBox alert = new MessageBox(getShell(), SWT.ICON_ERROR | SWT.CANCEL);
					alert.setText(fI18n.format(Messages.ELEMENT_PROPERTIES_PANEL_NAME_IN_USE_TITLE));
					alert.setMessage(getElementNameInUseMessage());
					alert.open();
					return RenameResult.CANCELED;
				}
				// Returns at the first clashing element after resolving it, so any further clash
				// is not checked here.
				return RenameResult.CAN_RENAME;
			}
		}
		return RenameResult.CAN_RENAME;
	}

	/**
	 * Subclasses return false to replace the merge dialog with a plain name-in-use error.
	 */
	protected boolean canMergeElements() {
		return true;
	}

	/**
	 * Passes both elements to MergeElementsManager.merge and then removes the element that held
	 * the name, leaving the renamed one.
	 */
	private void mergeElements(ScriptElement elementToDelete, ScriptElement elementToReplace) {
		MergeElementsManager.merge(ElementPropertiesPanel.this, elementToDelete, elementToReplace);
		elementToDelete.removeFromContainer(ElementPropertiesPanel.this, null);
	}


	/**
	 * Height used when showing the list in stacked layout; subclasses may override it.
	 */
	protected int getDefaultListHeight() {
		return fElementListHeight;
	}

	public ScriptElementList getElementContainer() { return fElementContainer; }


	/**
	 * Comparator installed on the list view at creation and again whenever updateSorting runs.
	 */
	protected Comparator<String> getComparator() {
		return new StringComparator();
	}


	/**
	 * Must run after the subclass has filled fSortModeActions, since the sort submenu is built
	 * once from that list; it also creates fGearMenuManager, which appendImportElementsAction then
	 * relies on.
	 */
	protected final void createGearAndSortMenu() {
		fSortMenu = new BetterMenuManager(fI18n.format(Messages.GENERAL_SORT_MODE));
		fSortMenu.setImageDescriptor(IconFactory.getIcon("sorting order"));
		for (Action action : fSortModeActions) {
			fSortMenu.add(action);
		}
		fGearMenuManager = createGearMenuManager();
		fGearMenuManager.add(fFontSizeMenu);
		fGearMenuManager.add(fSortMenu);
	}


	protected void appendImportElementsAction() {
		fGearMenuManager.add(new Separator());
		fGearMenuManager.add(fImportElementsAction);
	}


	protected void updateSorting() {
		// The runnable runs at once; while a list cell is being edited it re-schedules itself
		// every 500 ms so the comparator is not swapped mid-edit, and it stops when the list is
		// gone.
		new Runnable() {
			@Override
			public void run() {
				if (fElementListView == null || fElementListView.isDisposed()) return;
				if (fElementListView.isEditingElement()) {
					getDisplay().timerExec(500, this);
					return;
				}
				fElementListView.setComparator(getComparator());
				fElementListView.revealElement(getElement());
			}
		}.run();
	}


	/**
	 * Hook that the Enter key handler calls before adding an element; empty by default.
	 */
	protected void applySortingAndSetManually() {}


	protected void setSortMode(SortMode sortMode) {
		// Null and an unchanged mode are ignored, so actions and list are only updated on a real
		// change.
		if (sortMode == null) return;
		if (fSortMode != null && fSortMode.equals(sortMode)) return;
		fSortMode = sortMode;
		updateSortModeActions();
		updateSorting();
	}


	protected void updateSortModeActions() {
		for (SortModeAction action : fSortModeActions) {
			// Exactly the action whose mode is identical to the current mode ends up checked,
			// giving radio-like behaviour.
			action.setChecked(fSortMode == action.getSortMode());
		}
	}


	/** Applies pending edits of the element list's cell editor and of the element combo. */
	protected void applyCellEditorValue() {
		if (fElementListView != null) {
			fElementListView.applyEditorValue();
		}
		// The text in the combo may be changed, so we need to apply it.
		if (fCurrentElementPropertyEditor == null || fCurrentElementPropertyEditor.getText() == null || fCurrentElementPropertyEditor.getText().length() <= 0) {
			return;
		}
		fCurrentElementPropertyEditor.createOrModifyOption();
	}
	

	protected Action createAddElementAction(final ScriptDocument document) {
		// Adds a new element with a unique default name, inserts it after the current element and
		// starts editing its name.
		Action action = new IconAction(getElementLabel(), getCreateElementIconName()) {
			@Override
			public void run() {
				// Pending list or combo edits are committed first so they are not lost when the
				// new element becomes current.
				applyCellEditorValue();
				ScriptElement newElement = createNewElement(fDocument);
				String name = findUniqueName(getElementLabel(), fElementContainer);
				newElement.setName(name);
				newElement.setValue(this, PropertyIDs.CREATED_BY_USER, Boolean.TRUE);
				// If indexOf yields -1 the index becomes 0, which means append at the end; with
				// the current element at index 2 the new one goes to index 3.
				int index = fElementContainer.indexOf(fElement) + 1;
				if (index == 0) {
					index = fElementContainer.size();
				}
				// The edit is recorded through the document's undo mechanism; the resulting
				// elementAdded event lets ModelListener make the new element current.
				fDocument.notifyUndoableEditHappened(newElement, new UndoableEditEvent(ElementPropertiesPanel.this, new CreateElementEdit(newElement, fElementContainer, index, null, 0)));
				editNewElement(newElement);
			}
		};
		return action;
	}


	public static String findUniqueName(String baseName, ScriptElementList elementContainer) {
		// Numbering starts at one past the container size: with 3 elements and base "Item" it
		// first tries "Item 4", then "Item 5" while a name is taken.
		return findUniqueName(baseName, elementContainer, new IndexSuffixGenerator(elementContainer.size() + 1));
	}
	
	
	/**
	 * Keeps drawing suffixes until the candidate name equals no element's name; the labelled
	 * continue restarts the scan for each new candidate.
	 */
	public static String findUniqueName(String baseName, ScriptElementList elementContainer, SuffixGenerator suffixGenerator) {
		String name;
		outer: do {
			name = baseName + suffixGenerator.getNextSuffix();
			for (ScriptElement nextElement : elementContainer) {
				if (name.equals(nextElement.getName())) {
					continue outer;
				}
			}
			break;
		} while (true);
		return name;
	}


	public void editNewElement(final ScriptElement element) {
		showNoElementViewIfNecessary();
		// When the combo is showing, all of its text is selected so typing replaces the default
		// name.
		if (fAnimatedSashForm.isChildVisible(fElementComboParent)) {
			if (!fElementCombo.setFocus()) return;
			fElementCombo.setSelection(new Point(0, fElementCombo.getText().length()));
		} else if (fAnimatedSashForm.isChildVisible(fElementListParent)) {
			// The list may not accept focus until the UI has updated, so the runnable retries
			// every 50 ms until setFocus succeeds, then starts in-place editing of the element.
			getDisplay().timerExec(50, new Runnable() {
				@Override
				public void run() {
					if (fElementListView.isDisposed()) return;
					if (!fElementListView.setFocus()) {
						getDisplay().timerExec(50, this);	// Wait for UI update.
						return;
					}
					fElementListView.editElement(element);
				}
			});
		}
	}


	/**
	 * Builds a delete action whose label has the getter's label in place of "%Element%"; the
	 * element is looked up from the getter at run time, so the action follows later selection
	 * changes.
	 */
	protected Action createDeleteElementAction(final ScriptDocument document, final ElementGetter elementGetter) {
		String label = fI18n.format(Messages.ELEMENT_PROPERTIES_PANEL_DELETE_ELEMENTS);
		label = label.replaceAll("%Element%", elementGetter.getElementLabel());
		Action action = new IconAction(label, "delete element", getDeleteElementIconName()) {
			@Override
			public void run() {
				// Does nothing when there is no element to delete.
				if (elementGetter.getElement() == null) return;
				ElementManager.delete(ElementPropertiesPanel.this, elementGetter.getElement(), fDocument, null, true);
			}
		};
		return action;
	}


	protected void addExtraActions(ScriptDocument document, ToolBarManager toolBarManager) { /* Override to implement. */ }


	@Override
	protected boolean canHideToolBar() {
		return true;
	}


	/**
	 * Both the add and remove methods below use this same array, so removal mirrors registration.
	 */
	private Control[] getFullscreenMouseListenerControls() {
		return new Control[] {
				fElementPropertiesView,
				fElementListParent,
				fNoElementLabel
				};
	}


	@Override
	protected void addFullscreenMouseListener(MainPanelWithFullscreenSupport.FullscreenMouseListener mouseListener) {
		for (Control control : getFullscreenMouseListenerControls()) {
			control.addMouseMoveListener(mouseListener);
			control.addMouseTrackListener(mouseListener);
		}
	}


	@Override
	protected void removeFullscreenMouseListener(MainPanelWithFullscreenSupport.FullscreenMouseListener mouseListener) {
		for (Control control : getFullscreenMouseListenerControls()) {
			control.removeMouseMoveListener(mouseListener);
			control.removeMouseTrackListener(mouseListener);
		}
	}


	/**
	 * Runs from the constructor; the delete action always targets whatever fElement is when it is
	 * triggered.
	 */
	protected void initActions() {
		fAddElementAction = createAddElementAction(fDocument);
		fAddElementAction.setToolTipText(getCreateElementToolTip());
		fDeleteElementAction = createDeleteElementAction(fDocument, new ElementGetter() {
			@Override
			public ScriptElement getElement() {
				return fElement;
			}

			@Override
			public String getElementLabel() {
				return ElementPropertiesPanel.this.getElementLabel();
			}
		});
		fImportElementsAction = createImportElementsAction();
		fInsertImageAction = new ProxyAction(fI18n.format(Messages.TEXTS_INSERT_IMAGE), "insert image");
	}


	@Override
	public void addToolBarItems(ToolBarManager toolBarManager) {
		// The manager is kept so setElementSelectionInterfaceVisible can clear and refill it.
		fToolBarManager = toolBarManager;
		fillToolBar(toolBarManager);
	}


	@Override
	public void toolBarItemsRemoved() {
		fToolBarManager = null;
		// Dropping the manager also detaches the formatting actions from the toolbar they were
		// placed in.
		fFormattingActions.setToolBarManager(null);
	}


	private void fillToolBar(ToolBarManager toolBarManager) {
		// Order here is the toolbar order: add, subclass extras, delete, font size buttons, then
		// formatting actions.
		toolBarManager.add(fAddElementAction);
		addExtraActions(fDocument, toolBarManager);
		toolBarManager.add(fDeleteElementAction);
		toolBarManager.add(new Separator());
		toolBarManager.add(fIncreaseFontSizeAction);
		toolBarManager.add(fDecreaseFontSizeAction);
		toolBarManager.add(new Separator());
		fFormattingActions.setToolBarManager(toolBarManager);
		fFormattingActions.setActionsVisible(3);
	}


	@Override
	protected void fillToolBarArea(Composite toolBarArea) {}


	@Override
	public void configureGlobalSearch(SearchFieldView searchFieldView) {
		String toolTip = fI18n.format(Messages.ELEMENT_PROPERTIES_PANEL_SEARCH_LABEL_TOOL_TIP);
		// The placeholder "%Elements%" is replaced with the plural label; the final false is
		// passed through to the search field.
		toolTip = toolTip.replaceAll("%Elements%", getElementLabelPlural());
		searchFieldView.setSearchContext(getSearchContextName(), fI18n.format(Messages.ELEMENT_PROPERTIES_PANEL_SEARCH_LABEL), toolTip, false);
	}


	@Override
	public void globalSearchTermsChanged(final String searchTerms, String context) {
		// Terms meant for another panel's search context are ignored.
		if (!getSearchContextName().equals(context)) return;
		setSearchString(searchTerms);
	}


	private void setSearchString(String toFind) {
		// Nothing happens if the terms are unchanged, avoiding a needless refresh.
		if (!fSearchString.equals(toFind)) {
			fSearchString = toFind;
			fElementListView.refresh();
			// If the refresh filtered out the selected element, the first visible element becomes
			// current.
			if (fElementListView.getSelection().isEmpty()) {
				ScriptElement topElement = fElementListView.getVisibleElementAt(0);
				setElement(topElement);
			}
		}
	}


	@Override
	public void addInsertManuallyActions(ContributionManager manager) {
		manager.add(fInsertImageAction);
	}


	@Override
	public void focusControlChanged(Control focusControl) {
		// Notify formatting actions of possible TextEditor activation.
		TextEditor textEditor = null;
		// A TextEditor is only taken from a StyledText that the properties view owns and that
		// stores the editor under the TextEditor simple class name; any other focus clears both
		// the formatting target and the insert-image proxy.
		if (focusControl instanceof StyledText) {
			if (fElementPropertiesView.isOwnedStyledText(focusControl)) {
				Object data = ((StyledText) focusControl).getData(TextEditor.class.getSimpleName());
				if (data instanceof TextEditor) {
					textEditor = (TextEditor) data;
				}
			}
		}
		fFormattingActions.setTextEditor(textEditor);
		if (textEditor != null) {
			fInsertImageAction.setProxiedAction(textEditor.getInsertImageAction());
		} else {
			fInsertImageAction.setProxiedAction(null);
		}
	}


	/** Creates the content area and initialises it with the current script element properties. */
	@Override
	protected void createContentArea(AnimatedSashForm parent) {
		// Builds, in order, the combo row, the list, and the content sash with the properties
		// scroll view; the list and combo are children of the outer sash and only one of them is
		// visible in stacked layout.
		setBackgroundMode(SWT.INHERIT_FORCE);
		fElementComboParent = new Composite(parent, SWT.NONE);
		GridLayout elementComboParentLayout = new GridLayout(2, false);
		fElementComboParent.setLayout(elementComboParentLayout);
		AnimatedSashForm.SashFormLayoutData sashFormLayoutData = new AnimatedSashForm.SashFormLayoutData();
		sashFormLayoutData.mode = AnimatedSashForm.SashFormLayoutData.Mode.FIXED;
		fElementComboParent.setLayoutData(sashFormLayoutData);
		fElementComboParent.setVisible(!fElementListExpanded);
		fElementComboParent.setBackgroundMode(SWT.INHERIT_DEFAULT);
		fExpandCollapseComboButton = new ExpandCollapseButton(fElementComboParent, SWT.NONE);
		fExpandCollapseComboButton.addSelectionListener(new SelectionAdapter() {
			@Override public void widgetSelected(SelectionEvent e) {
				toggleElementList();
			}
		});
		fElementCombo = new Combo(fElementComboParent, SWT.DROP_DOWN);
		fElementCombo.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, true));
		// The combo editor hides options for elements the panel does not accept and turns typed
		// text into a rename of the current element.
		fCurrentElementPropertyEditor = new ReferencePropertyEditorCombo(fDocument, fElementCombo, (ReferenceOptionPropertyInfo) fCurrentElementProperty.getInfo()) {
			private boolean fCreatingOption = false;
			@Override
			protected boolean hideOption(ReferenceOptionPropertyInfo optionInfo, int index) {
				ScriptElement element = fDocument.findElement(optionInfo.getOptionValue(index));
				return !acceptsElement(element);
			}
			@Override
			protected void createOrModifyOption(String text) {
				// Ignores calls with no current element or null text, unchanged text, or a call
				// made while a rename from this editor is already running.
				if (fElement == null) return;
				if (text == null) return;
				if (text.equals(fElement.getName())) return;
				if (fCreatingOption) return;
				RenameResult result = RenameResult.CANCELED;
				try {
					fCreatingOption = true;
					// The compound edit wraps the possible merge or delete together with the
					// rename, so one undo reverts both; a CANCELED result cancels it instead.
					fDocument.startCompoundEdit();
					result = renameElement(fElement, text);
					if (result == RenameResult.CAN_RENAME) {
						super.createOrModifyOption(text);
					} else {
						// On cancel the combo takes back the property's value rather than keeping
						// the refused text.
						adoptPropertyValue();
					}
				} finally {
					if (result != RenameResult.CANCELED) {
						fDocument.endCompoundEdit();
					} else {
						fDocument.cancelCompoundEdit();
					}
					fCreatingOption = false;
				}
			}
		};
		fCurrentElementPropertyEditor.setPropertyContainer(fCurrentElementPropertyContainer);
		fElementListParent = new Composite(parent, SWT.NONE);
		GridLayout listParentLayout = new GridLayout(2, false);
		fElementListParent.setLayout(listParentLayout);
		AnimatedSashForm.SashFormLayoutData sashFormLayoutData2 = new AnimatedSashForm.SashFormLayoutData();
		sashFormLayoutData2.minimumSize = WidgetFactory.getScaledSize(60);
		fElementListParent.setLayoutData(sashFormLayoutData2);
		fElementListParent.setVisible(fElementListExpanded);
		fElementListParent.setBackgroundMode(SWT.INHERIT_DEFAULT);
		fElementListParent.addPaintListener(new ResizeablePaintListener(fElementListParent) {
			@Override
			public Side getSide() {
				return fSideBySideLayout ? Side.RIGHT : Side.BOTTOM;
			}
		});
		fExpandCollapseListButton = new ExpandCollapseButton(fElementListParent, SWT.NONE);
		fExpandCollapseListButton.addSelectionListener(new SelectionAdapter() {
			@Override public void widgetSelected(SelectionEvent e) {
				toggleElementList();
			}
		});
		int height = fElementCombo.computeSize(SWT.DEFAULT, SWT.DEFAULT).y;
		GridData layoutData = new GridData(SWT.FILL, SWT.BEGINNING, false, false);
		layoutData.heightHint = height;
		// Button width plus the layout's horizontal spacing equals SectionView.kLabelInset, so the
		// list and combo start at the same inset as the property fields.
		layoutData.widthHint = SectionView.kLabelInset - listParentLayout.horizontalSpacing;
		fExpandCollapseListButton.setLayoutData(layoutData);
		GridData layoutData2 = new GridData(SWT.FILL, SWT.BEGINNING, false, false);
		layoutData2.heightHint = height;
		layoutData2.widthHint = SectionView.kLabelInset - elementComboParentLayout.horizontalSpacing;
		fExpandCollapseComboButton.setLayoutData(layoutData2);
		fElementListView = new ScriptElementListView(fElementListParent, fDocument, fElementContainer, getElementLabel(), false, false) {
			@Override
			public boolean confirmApplyCellEditorValue(Property property, Object value) {
				if (property != null) {
					if (property.getContainer() != fElement) {
						Logger.getLogger(getClass()).warn("Refusing to apply cell editor value to non-selected element");
						return false;
					}
				}
				if (property != null && fElementContainer.contains(property.getContainer()) && property.getContainer() instanceof ScriptElement && property.getID() == PropertyIDs.NAME && value instanceof String) {
					ScriptElement element = (ScriptElement) property.getContainer();
					RenameResult result = RenameResult.CANCELED;
					try {
						fDocument.startCompoundEdit();
						String newName = (String) value;
						result = renameElement(element, newName);
						if (result == RenameResult.CAN_RENAME) {
							// Only a CAN_RENAME result writes the name, inside the same compound
							// edit as any merge or delete.
							element.setValue(this, PropertyIDs.NAME, newName);
						}
					} finally {
						if (result != RenameResult.CANCELED) {
							fDocument.endCompoundEdit();
						} else {
							fDocument.cancelCompoundEdit();
						}
					}
					return false;
				}
				return true;
			}
		};
		fElementListView.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		Transfer[] dndTransfers = new Transfer[] { new ScriptElementTransfer(fDocument) };
		int dndOperations = DND.DROP_COPY|DND.DROP_MOVE;
		// The list is both a drag source and a drop target for ScriptElementTransfer data; copy
		// and move are allowed.
		setupDragAndDrop(fElementListView.getTable(),  dndTransfers, dndOperations);
		setupKeyListener(fElementListView.getTable());
		setupContextMenu(fElementListView.getTable());
		fElementListView.addSelectionListener(fElementListListener);
		fElementListView.setFilter(new ElementFilter());
		fElementListView.setComparator(getComparator());
		ElementColumnImageProvider provider = getElementColumnImageProvider();
		if (provider != null) {
			fElementListView.setElementColumnImageProvider(provider);
		}
		ElementColumnFontProvider fontProvider = getElementColumnFontProvider();
		if (fontProvider != null) {
			fElementListView.setElementColumnFontProvider(fontProvider);
		}
		fContentArea = new AnimatedSashForm(parent);
		fContentArea.setHorizontal(true);
		fContentArea.setSashWidth(0);
		fContentArea.setLayoutData(new AnimatedSashForm.SashFormLayoutData(AnimatedSashForm.SashFormLayoutData.Mode.FILL));
		// Vertical scrolling only; the horizontal and vertical expansion set below make the
		// content fill the view.
		fElementPropertiesScrollView = new ScrolledComposite(fContentArea, SWT.V_SCROLL);
		fElementPropertiesScrollView.setLayoutData(new AnimatedSashForm.SashFormLayoutData(AnimatedSashForm.SashFormLayoutData.Mode.FILL));
		fScrollOffsetManager = new ScrollOffsetManager();
		fScrollOffsetManager.setScrolledComposite(fElementPropertiesScrollView);
		fNoElementView = new Composite(fElementPropertiesScrollView, SWT.NONE);
		fNoElementView.setBackgroundMode(SWT.INHERIT_FORCE);
		GridLayout noElementLayout = new GridLayout();
		noElementLayout.marginWidth = 0;
		noElementLayout.marginHeight = 10;
		noElementLayout.marginLeft = 20;
		fNoElementView.setLayout(noElementLayout);
		fNoElementLabel = new Label(fNoElementView, SWT.WRAP);
		GridData noElementGridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		fNoElementLabel.setLayoutData(noElementGridData);
		fNoElementLabel.setText(getNoElementText());
		fNoElementView.setVisible(false);
		// Key handling and drop support are also on the empty-state view, so Enter can add the
		// first element and elements can be dropped in.
		setupKeyListener(fNoElementView);
		setupDropTarget(fNoElementView, dndTransfers, dndOperations);
		fElementPropertiesView = createPropertiesView(fElementPropertiesScrollView, fDocument);
		fElementPropertiesView.setScrollOffsetManager(fScrollOffsetManager);
		fElementPropertiesScrollView.setExpandHorizontal(true);
		fElementPropertiesScrollView.setExpandVertical(true);
		fElementPropertiesScrollView.setShowFocusedControl(false);
		ScrollBar vBar = fElementPropertiesScrollView.getVerticalBar();
		if (vBar != null) {
			vBar.setIncrement(20);
			vBar.setPageIncrement(200);
		}
		fElementComboParent.setTabList(new Control[] { fElementCombo });
		fElementListParent.setTabList(new Control[] { fElementListView });
		// Tab order runs combo, list, then content; the hidden one of combo and list is skipped by
		// visibility.
		parent.setTabList(new Control[] { fElementComboParent, fElementListParent, fContentArea });

		// Picks up the provider's current selection through elementSelected; if that leaves no
		// element, setElement(null) still puts the combo, list and properties into the empty
		// state.
		elementSelected(new ScriptElementSelectionEvent(fSelectionProvider.getSelectedElement(), 0));
		if (fElement == null) {
			setElement(null);
		}

		// Width is computed before the layout is first applied because setSideBySideLayout and
		// computeSize depend on it.
		fMinWidth = Math.max(WidgetFactory.getScaledSize(300), fElementPropertiesView.computeSize(SWT.DEFAULT, SWT.DEFAULT, true).x);
		setElementListExpanded(fElementListExpanded);
		showNoElementViewIfNecessary();
		
		// Fullscreen support.
		addActivateMouseListener(fElementPropertiesScrollView);
		addActivateMouseListener(fElementPropertiesView);
		for (Control child : fElementPropertiesView.getChildren()) {
			if (child instanceof Composite) {
				addActivateMouseListener((Composite) child);
			}
		}
		addActivateMouseListener(fNoElementView);
		addActivateMouseListener(fNoElementLabel);
		addExitMaximizedKeyListenerRecursive(this);
	}


	@Override
	protected boolean setInterfaceFontScale(float value) {
		boolean change = super.setInterfaceFontScale(value);
		if (change) {
			// Force visibility update.
			fElementPropertiesView.updateLayout();
		}
		return change;
	}


	/**
	 * Both drag source and drop target are disposed together with their control.
	 */
	private void setupDragAndDrop(final Control control, Transfer[] dndTransfers, int dndOperations) {
		final DragSource dragSource = new DragSource(control, dndOperations);
		dragSource.setTransfer(dndTransfers);
		dragSource.addDragListener(new ElementDragSourceListener(this));
		control.addDisposeListener(new DisposeListener() {
			@Override public void widgetDisposed(DisposeEvent e) {
				dragSource.dispose();
			}
		});
		setupDropTarget(control, dndTransfers, dndOperations);
	}


	private void setupDropTarget(final Control control, Transfer[] dndTransfers, int dndOperations) {
		final DropTarget dropTarget = new DropTarget(control, dndOperations);
		dropTarget.setTransfer(dndTransfers);
		dropTarget.addDropListener(new ElementDropTargetListener(this, fDocument));
		control.addDisposeListener(new DisposeListener() {
			@Override public void widgetDisposed(DisposeEvent e) {
				dropTarget.dispose();
			}
		});
	}


	private void setupKeyListener(Control control) {
		control.addKeyListener(new KeyAdapter() {
			@Override public void keyPressed(KeyEvent e) {
				switch (e.keyCode) {
				case SWT.DEL:
				case SWT.BS:
					// Delete and Backspace delete the current element when the action is enabled.
					if (fDeleteElementAction.isEnabled()) {
						fDeleteElementAction.run();
					}
					break;
				case '\r':
					if (fAddElementAction.isEnabled()) {
						try {
							// Add/remove handling is suspended while the manual-sorting hook runs,
							// and resumed in finally so the count stays balanced; resuming to zero
							// refreshes the list once.
							setElementAddedRemovedSuspended(true);
							applySortingAndSetManually();
						} finally {
							setElementAddedRemovedSuspended(false);
						}
						fAddElementAction.run();
					}
					break;
				}
			}
		});
	}


	private void setupContextMenu(final Table table) {
		table.addMenuDetectListener(new MenuDetectListener() {
			@Override public void menuDetected(MenuDetectEvent e) {
				// Menu detect coordinates are in display space and are mapped into the table
				// before testing them.
				Point point = table.getDisplay().map(null, table, new Point(e.x, e.y));
				Rectangle clientArea = table.getClientArea();
				// The header band is the top of the client area with the header height, e.g. with
				// the area starting at y 0 and a 20-pixel header, y 0 to 19 is header.
				boolean header = (clientArea.y <= point.y && point.y < (clientArea.y + table.getHeaderHeight()));
				if (header) {
					showColumnConfigContextMenu();
				} else {
					ScriptElement element = fElementListView.elementForMousePos(point.x, point.y);
					showElementContextMenu(element, table, point.x, point.y);
				}
			}
		});
	}


	private void showColumnConfigContextMenu() {
		// No column configuration menu is shown.
	}


	private void showElementContextMenu(final ScriptElement element, final Table table, final int x, final int y) {
		if (fContextMenuShowing) return;
		final MenuManager manager = new MenuManager();
		addElementActions(manager, element);
		final Menu contextMenu = manager.createContextMenu(table);
		contextMenu.addMenuListener(new MenuAdapter() {
			@Override public void menuHidden(MenuEvent e) {
				fContextMenuShowing = false;
				// Dispose asynchronously, after the selected action has been run.
				getDisplay().asyncExec(new Runnable() {
					@Override public void run() {
						manager.dispose();
					}
				});
			}
		});
		contextMenu.setVisible(true);
		// The flag is set after setVisible, so a menu detect arriving during display is refused.
		fContextMenuShowing = true;
	}


	/**
	 * Entries: add, delete, then the main window's cut, copy and paste actions, refreshed before
	 * they are added.
	 */
	protected void addElementActions(MenuManager manager, final ScriptElement element) {
		Action action = createAddElementAction(fDocument);
		action.setText(getCreateElementToolTip());
		manager.add(action);

		action = createDeleteElementAction(fDocument, new ElementGetter() {
			@Override public ScriptElement getElement() {
				// The delete target is the element under the mouse, or the current element when
				// the click hit empty space.
				return element != null ? element : ElementPropertiesPanel.this.fElement;
			}
			@Override public String getElementLabel() {
				if (element != null) return element.getName();
				if (fElement != null) return fElement.getName();
				return ElementPropertiesPanel.this.getElementLabel();
			}
		});
		// Delete is disabled only when there is neither a clicked nor a current element.
		action.setEnabled(element != null || fElement != null);
		manager.add(action);

		manager.add(new Separator());

		EditActions editActions = getPanelView().getMainWindow().getEditActions();
		editActions.updateActions();
		manager.add(editActions.getCutAction());
		manager.add(editActions.getCopyAction());
		manager.add(editActions.getPasteAction());
	}


	protected void setElementSelectionInterfaceVisible(final boolean visible, final boolean controlsVisible) {
		// The toolbar is cleared in both cases and refilled only when the interface is to be
		// visible.
		if (fToolBarManager != null) {
			fToolBarManager.removeAll();
			if (visible) {
				addToolBarItems(fToolBarManager);
			}
		}
		WidgetFactory.setControlVisible(getToolBarArea(), visible);
		layout(false, true);
		
		setElementSelectionControlsVisible(controlsVisible);
	}


	private void showNoElementViewIfNecessary() {
		// The empty-state view replaces the properties view as scroll content whenever the
		// container has no accepted element; the selection controls are hidden in that case.
		boolean showNoElementView = !hasAcceptedElements();
		setElementSelectionControlsVisible(!showNoElementView);
		fNoElementView.setVisible(showNoElementView);
		fElementPropertiesView.setVisible(!showNoElementView);
		if (showNoElementView) {
			fElementPropertiesScrollView.setContent(fNoElementView);
			// The minimum height is the content's preferred height, so a taller content makes the
			// vertical scroll bar appear.
			fElementPropertiesScrollView.setMinHeight(fNoElementView.computeSize(SWT.DEFAULT, SWT.DEFAULT).y);
		} else {
			fElementPropertiesScrollView.setContent(fElementPropertiesView);
			fElementPropertiesScrollView.setMinHeight(fElementPropertiesView.computeSize(SWT.DEFAULT, SWT.DEFAULT).y);
		}
		fElementPropertiesScrollView.layout(false, true);
	}


	private void toggleElementList() {
		fElementListExpanded = !fElementListExpanded;
		setElementListExpanded(fElementListExpanded);
	}


	/**
	 * The list's parent tells which layout is active: the outer sash means stacked, so the combo
	 * shows only when the list is collapsed; otherwise the list is a column of the content sash
	 * sized by fElementListWidth.
	 */
	private void setElementSelectionControlsVisible(boolean visible) {

		fAnimatedSashForm.scheduleItemLayout();
		fSelectionInterfaceVisible = visible;

		if (fSelectionInterfaceVisible) {
			fAnimatedSashForm.setChildVisible(fElementComboParent, !fElementListExpanded, -1);
			if (fElementListParent.getParent() == fAnimatedSashForm) {
				fAnimatedSashForm.setChildVisible(fElementListParent, fElementListExpanded, getDefaultListHeight());
			} else {
				fContentArea.setChildVisible(fElementListParent, fElementListExpanded, fElementListWidth);
			}
		} else {
			fAnimatedSashForm.setChildVisible(fElementComboParent, false, -1);
			if (fElementListParent.getParent() == fAnimatedSashForm) {
				fAnimatedSashForm.setChildVisible(fElementListParent, false, getDefaultListHeight());
			} else {
				fContentArea.setChildVisible(fElementListParent, false, fElementListWidth);
			}
		}
	}


	private void setElementListExpanded(boolean expanded) {
		// In side-by-side layout the list is always expanded, so toggling has no visual effect
		// there.
		if (fElementListParent.getParent() != fAnimatedSashForm) return;	// Nothing to do in side-by-side layout.
		boolean hadFocus = fElementCombo.isFocusControl() || fElementListView.isFocusControl();
		fAnimatedSashForm.scheduleItemLayout();
		// Combo and list are shown mutually exclusively: collapsed shows the combo row at its
		// preferred height, expanded shows the list at the default list height.
		fAnimatedSashForm.setChildVisible(fElementComboParent, !expanded, fElementComboParent.computeSize(SWT.DEFAULT, SWT.DEFAULT, false).y);
		fAnimatedSashForm.setChildVisible(fElementListParent, expanded, getDefaultListHeight());
		fExpandCollapseComboButton.setExpanded(expanded);
		fExpandCollapseListButton.setExpanded(expanded);

		// Move the focus to the now visible selection control after a short delay.
		if (hadFocus) {
			getDisplay().timerExec(100, new Runnable() {
				@Override
				public void run() {
					if (isDisposed()) return;
					if (fElementListExpanded) {
						fElementListView.setFocus();
					} else {
						fElementCombo.setFocus();
					}
				}
			});
		}
	}


	@Override
	public Point computeSize(int wHintInput, int hHintInput, boolean changed) {
		// An unconstrained width defaults to fMinWidth and an unconstrained height to 250.
		int wHint = wHintInput;
		if (wHint == SWT.DEFAULT) {
			wHint = fMinWidth;
		}
		int hHint = hHintInput;
		if (hHint == SWT.DEFAULT) {
			hHint = 250;
		}
		return new Point(wHint, hHint);
	}


	private void setSideBySideLayout(boolean sideBySideLayout) {
		if (fSideBySideLayout == sideBySideLayout) return;
		fSideBySideLayout = sideBySideLayout;
		if (fSideBySideLayout) {
			fExpandCollapseListButton.setVisible(false);
			((GridData) fExpandCollapseListButton.getLayoutData()).exclude = true;
			fAnimatedSashForm.setChildVisible(fElementComboParent, false, fElementComboParent.computeSize(SWT.DEFAULT, SWT.DEFAULT, false).y);
		    // The stacked height is saved before the list leaves the outer sash, and the width
		    // saved in the else branch, so each layout gets back its own size.
		    fElementListHeight = ((AnimatedSashForm.SashFormLayoutData) fElementListParent.getLayoutData()).size;
		    fElementListParent.setLayoutData(new AnimatedSashForm.SashFormLayoutData());
		    fElementListParent.setParent(fContentArea);
		    // Placed before the properties scroll view so the list becomes the left column.
		    fElementListParent.moveAbove(fElementPropertiesScrollView);
			fContentArea.setChildVisible(fElementListParent, fSelectionInterfaceVisible, fElementListWidth);
		} else {
			fExpandCollapseListButton.setVisible(fSelectionInterfaceVisible);
			((GridData) fExpandCollapseListButton.getLayoutData()).exclude = !fSelectionInterfaceVisible;
		    fElementListWidth = ((AnimatedSashForm.SashFormLayoutData) fElementListParent.getLayoutData()).size;
		    AnimatedSashForm.SashFormLayoutData layoutData = new AnimatedSashForm.SashFormLayoutData();
		    // The stacked list gets a minimum size of 60.
		    layoutData.minimumSize = 60;
		    fElementListParent.setLayoutData(layoutData);
			fElementListParent.setParent(fAnimatedSashForm);
			fElementListParent.moveAbove(fContentArea);
			if (fSelectionInterfaceVisible) {
				// Re-applies the stored expanded state, which shows either the list or the combo
				// in the stacked sash.
				setElementListExpanded(fElementListExpanded);
			}
		}
		layout(true, true);
	}


	@Override
	public void activated() {
		// With no current element, the first accepted element is chosen through the property so
		// its listener runs setElement; an empty or all-rejected container leaves it null.
		if (fElement == null) {
			for (ScriptElement element : fElementContainer) {
				if (acceptsElement(element)) {
					fCurrentElementProperty.setValue(this, element.getID()); 
					break;
				}
			}
		}
	}


	@Override
	public void setVisible(boolean visible) {
		System.out.println("setVisible(" + visible + ")");
		super.setVisible(visible);
	}


	@Override
	public boolean setFocus() {
		// Keeps an existing focus inside the panel; otherwise tries the combo, then the list, then
		// the default behaviour.
		if (WidgetFactory.containsFocusControl(this)) return true;

		if (fElementCombo == null || fElementCombo.isDisposed()) return false;
		if (fElementCombo.setFocus()) return true;
		if (fElementListView.setFocus()) return true;
		
		return super.setFocus();
	}


	@Override
	public PlotSelectionProvider getPlotSelectionProvider() {
		return null;
	}


	@Override
	public ToolBarManager getToolBarManager() {
		return fToolBarManager;
	}


	protected boolean toolBarCanBeVisible() {
		return true;
	}



	@Override
	protected String getLeftStatusMessage() {
		return "";
	}


	@Override
	protected String getRightStatusMessage() {
		// Status text is the plural label and the count of accepted elements, e.g. "Items: 3" for
		// three accepted elements.
		return getElementLabelPlural() + ": " + countAcceptedElements();
	}


	/**
	 * Counts only accepted elements, not the container size.
	 */
	private int countAcceptedElements() {
		int count = 0;
		for (ScriptElement element : fElementContainer) {
			if (acceptsElement(element)) {
				++count;
			}
		}
		return count;
	}


	private boolean hasAcceptedElements() {
		for (ScriptElement element : fElementContainer) {
			if (acceptsElement(element)) return true;
		}
		return false;
	}


	@Override
	protected void disposed() {
		// Detaches everything registered in the constructor and in createContentArea before the
		// superclass cleans up.
		fCurrentElementPropertyEditor.setPropertyContainer(null);
		fDocument.removeListener(fModelListener);
		fPlotSelectionProvider.removePlotListener(this);
		if (fElementListView != null) {
			fElementListView.removeSelectionListener(fElementListListener);
		}
		fFormattingActions.dispose();
		fInsertImageAction.setProxiedAction(null);
		if (fSortMenu != null) {
			fSortMenu.dispose();
		}
		super.disposed();
	}


	public void setElement(ScriptElement element) {
		// The guard makes nested calls from the property, combo or list listeners return at once.
		if (fSettingElement) return;
		try {
			fSettingElement = true;
			fElement = element;
			if (fElement != null) {
				// The no-undo setter keeps changing the current element out of the undo history.
				fCurrentElementProperty.setValueNoUndo(this, element.getID());
			} else {
				fCurrentElementProperty.setValueNoUndo(this, null);
			}
			// With no current element the combo is disabled and the delete action follows via
			// updateDeleteAction.
			fElementCombo.setEnabled(fElement != null);
			fElementListView.selectElement(fElement);
			fElementListView.revealElement(fElement);
			fElementPropertiesView.setElement(fElement, false);
			updateDeleteAction();
		} finally {
			fSettingElement = false;
		}
	}


	protected ScriptElement getElement() {
		return fElement;
	}


	private void updateDeleteAction() {
		if (fDeleteElementAction == null) return;
		fDeleteElementAction.setEnabled(fElement != null);
	}


	@Override public void elementSelected(ScriptElementSelectionEvent event) { }
	@Override public void plotSelected(PlotSelectionProvider selectionProvider, Plot plot, int flags) { /* Not interested in plot selection notifications here. */ }


	@Override
	public void updateAction(MainPanel.ActionID actionID, IconAction action, Clipboard clipboard) {
		// Without a live list view the superclass decides.
		if (fElementListView == null || fElementListView.isDisposed()) {
			super.updateAction(actionID, action, clipboard);
			return;
		}
		switch (actionID) {
		case CUT:
		case COPY:
			action.setIcon(null);
			StructuredSelection selection = (StructuredSelection) fElementListView.getSelection();
			// The icon is cleared first; with an empty selection the method returns without
			// enabling the action.
			if (selection.isEmpty()) return;
			action.setEnabled(true);
			// One selected element gives text with its name in place of "%Element%"; more than one
			// uses the plural texts from getCutPluralText or getCopyPluralText.
			if (selection.size() == 1) {
				ScriptElement element = (ScriptElement) selection.getFirstElement();
				String actionText;
				if (actionID == MainPanel.ActionID.CUT) {
					actionText = fI18n.format(Messages.OUTLINE_ACTION_CUT);
				} else {
					actionText = fI18n.format(Messages.OUTLINE_ACTION_COPY);
				}
				actionText = actionText.replace("%Element%", element.getName());
				action.setText(actionText);
			} else {
				if (actionID == MainPanel.ActionID.CUT) {
					action.setText(getCutPluralText());
				} else {
					action.setText(getCopyPluralText());
				}
			}
			break;
		case PASTE:
			action.setIcon(null);
			ScriptElementTransfer transfer = new ScriptElementTransfer(fDocument);
			TransferData[] availableTypes = clipboard.getAvailableTypes();
			boolean supportsPossiblePasteType = false;
			// Paste is only offered when some clipboard type is readable by ScriptElementTransfer
			// and the decoded element is accepted by this panel.
			for (int i = 0; i < availableTypes.length; ++i) {
				if (transfer.isSupportedType(availableTypes[i])) {
					supportsPossiblePasteType = true;
				}
			}
			if (!supportsPossiblePasteType) return;
			ScriptElement contents = (ScriptElement) clipboard.getContents(transfer);
			if (contents == null) return; // Can happen if requested data is of incorrect type.
			if (!acceptsElement(contents)) return;
			action.setEnabled(true);
			String actionText = fI18n.format(Messages.OUTLINE_ACTION_PASTE);
			// The paste text names the pasted element's type label, not its name.
			actionText = actionText.replaceAll("%Element%", contents.getTypeLabel());
			action.setText(actionText);
			break;
		default:
			break;
		}
	}


	@Override
	public boolean canPerformAction(MainPanel.ActionID actionID, Clipboard clipboard) {
		if (fElementListView == null || fElementListView.isDisposed()) {
			return false;
		}
		// Only cut, copy and paste can run here; find and select-all are reported unavailable.
		switch (actionID) {
		case CUT:
		case COPY:
			StructuredSelection selection = (StructuredSelection) fElementListView.getSelection();
			return !selection.isEmpty();
		case PASTE:
			ScriptElementTransfer transfer = new ScriptElementTransfer(fDocument);
			TransferData[] availableTypes = clipboard.getAvailableTypes();
			boolean supportsPossiblePasteType = false;
			for (int i = 0; i < availableTypes.length; ++i) {
				if (transfer.isSupportedType(availableTypes[i])) {
					supportsPossiblePasteType = true;
				}
			}
			if (!supportsPossiblePasteType) return false;
			ScriptElement contents = (ScriptElement) clipboard.getContents(transfer);
			if (contents == null) return false; // Can happen if requested data is of incorrect type.
			return acceptsElement(contents);
		case FIND:
		case SELECT_ALL:
			return false;
		default:
			return false;
		}
	}


	@Override
	public void performAction(MainPanel.ActionID actionID, Clipboard clipboard) {
		if (fElementListView == null || fElementListView.isDisposed()) {
			return;
		}
		switch (actionID) {
		case CUT:
		case COPY:
			StructuredSelection selection = (StructuredSelection) fElementListView.getSelection();
			if (selection.isEmpty()) {
				Logger.getLogger(getClass()).info("performAction(): no element selected");
				return;
			}
			// Only the first selected element goes to the clipboard; a cut then deletes it through
			// ElementManager with the selection provider.
			ScriptElement element = (ScriptElement) selection.getFirstElement();
			Transfer[] supportedTypes = { new ScriptElementTransfer(fDocument) };
			clipboard.setContents(new Object[] { element }, supportedTypes);
			if (actionID == MainPanel.ActionID.CUT) {
				ElementManager.delete(this, element, fDocument, fSelectionProvider, false);
			}
			break;
		case PASTE:
			ScriptElementTransfer transfer = new ScriptElementTransfer(fDocument);
			TransferData[] availableTypes = clipboard.getAvailableTypes();
			boolean supportsPossiblePasteType = false;
			for (int i = 0; i < availableTypes.length; ++i) {
				if (transfer.isSupportedType(availableTypes[i])) {
					supportsPossiblePasteType = true;
				}
			}
			if (!supportsPossiblePasteType) return;
			ScriptElement contents = (ScriptElement) clipboard.getContents(transfer);
			if (contents == null) return; // Can happen if requested data is of incorrect type.
			// The clipboard element is cloned into the document before being inserted, so repeated
			// pastes create separate elements.
			ScriptElement newElement = fDocument.cloneElement(contents, fDocument, true);
			fDocument.startCompoundEdit();
			// The default suffix generator first tries the pasted name unchanged, then adds " 1",
			// " 2" and so on: pasting "Anna" when "Anna" exists gives "Anna 1".
			String name = findUniqueName(newElement.getName(), fElementContainer, new IndexSuffixGenerator());
			newElement.setName(name);
			newElement.setValue(this, PropertyIDs.CREATED_BY_USER, Boolean.TRUE);
			// Pasted elements are appended at the end of the container, and the whole insertion is
			// one undo step labelled with the new name.
			newElement.moveIntoContainer(this, fElementContainer, fElementContainer.size(), null);
			String undoRedoLabel = fI18n.format(Messages.OUTLINE_INSERT_ELEMENT);
			undoRedoLabel = undoRedoLabel.replace("%Element%", newElement.getName());
			fDocument.endCompoundEdit(undoRedoLabel);
			break;
		default:
			break;
		}
	}


	@Override
	public void storeSettings(Settings settings) {
		super.storeSettings(settings);
		// An empty string stands for no current element, matching the check in restoreSettings.
		String selectedID = "";
		if (fElement != null) {
			selectedID = fElement.getID().toString();
		}
		settings.put("selected-element", selectedID);
		// The live sash size is copied into whichever field the active layout uses before both
		// values are written.
		if (fElementListParent.getLayoutData() instanceof AnimatedSashForm.SashFormLayoutData) {
			AnimatedSashForm.SashFormLayoutData sashFormLayoutData = (AnimatedSashForm.SashFormLayoutData) fElementListParent.getLayoutData();
			if (fSideBySideLayout) {
				fElementListWidth = sashFormLayoutData.size;
			} else {
				fElementListHeight = sashFormLayoutData.size;
			}
		}
		settings.putInt("element list width", fElementListWidth);
		settings.putInt("element list height", fElementListHeight);
		fElementPropertiesView.storeSettings(settings);
	}


	@Override
	public void restoreSettings(Settings settings) {
		super.restoreSettings(settings);
		String selectedID = settings.get("selected-element", "");
		fElementListWidth = settings.getInt("element list width", fElementListWidth);
		fElementListHeight = settings.getInt("element list height", fElementListHeight);
		// Stored sizes are clamped to at least 30, so a stored 10 becomes 30.
		fElementListWidth = Math.max(fElementListWidth, 30);
		fElementListHeight = Math.max(fElementListHeight, 30);
		// The restored size is applied to the sash that currently holds the list: width in
		// side-by-side layout, height in stacked layout.
		if (fSelectionInterfaceVisible && fElementListParent.getLayoutData() instanceof AnimatedSashForm.SashFormLayoutData) {
			if (fSideBySideLayout) {
				fContentArea.setChildSize(fElementListParent, fElementListWidth);
			} else {
				fAnimatedSashForm.setChildSize(fElementListParent, fElementListHeight);
			}
		}
		// A malformed ID makes UUID.fromString throw IllegalArgumentException, which is caught so
		// no element is preselected; a found element is only selected when this panel accepts it.
		if (selectedID != null && selectedID.length() > 0) {
			try {
				UUID selectedUUID = UUID.fromString(selectedID);
				ScriptElement selectedElement = fDocument.findElement(selectedUUID);
				if (acceptsElement(selectedElement)) {
					setElement(selectedElement);
				}
			} catch (IllegalArgumentException e) {
				// If restoring does not work, we simply will not preselect an element.
			}
		}
		fElementPropertiesView.restoreSettings(settings);
	}


	public final ScriptElementListView getScriptElementListView() {
		return fElementListView;
	}


	final void setElementAddedRemovedSuspended(boolean suspended) {
		// Calls must pair up: resuming with a count of zero throws. After two suspends and one
		// resume the count is 1 and nothing is refreshed yet.
		if (!suspended && fSuspendElementAddedRemoved == 0) {
			throw new RuntimeException("Already not suspended.");
		}
		if (suspended) {
			++fSuspendElementAddedRemoved;
		} else {
			--fSuspendElementAddedRemoved;
		}
		// When the last suspension ends, the panel catches up on skipped add and remove events:
		// empty state, list contents, status, and a new current element if the old one left the
		// container.
		if (fSuspendElementAddedRemoved == 0) {
			showNoElementViewIfNecessary();
			fElementListView.refresh();
			if (fElement != null && fElement.getContainer() != fElementContainer) {
				UUID newCurrentElement = null;
				// The replacement is the container's first element, or null when the container is
				// empty.
				if (fElementContainer.size() > 0) {
					newCurrentElement = fElementContainer.get(0).getID();
				}
				fCurrentElementProperty.setValue(this, newCurrentElement);
			}
			updateStatusView();
		}
	}


	private class ModelListener extends ScriptDocumentAdapter {
		@Override
		public void elementAdded(ScriptElement parent, final ScriptElementList container, final int index, final ScriptElement element) {
			// While add and remove events are suspended, this is skipped, and
			// setElementAddedRemovedSuspended catches up when the count returns to zero. Otherwise
			// the added element is made current through the property.
			if (container == fElementContainer && fSuspendElementAddedRemoved <= 0) {
				showNoElementViewIfNecessary();
				fElementListView.refresh();
				// A newly added element becomes current through the property, which then calls
				// setElement.
				fCurrentElementProperty.setValue(this, element.getID());
				updateStatusView();
			}
		}
		
		@Override
		public void elementRemoved(ScriptElement parent, ScriptElementList container, final int index, ScriptElement element) {
			if (container == fElementContainer && fSuspendElementAddedRemoved <= 0) {
				fElementListView.refresh();
				// Only removal of the current element needs a new selection; other removals just
				// refresh.
				if (element == fElement) {
					int newIndex = index;
					// The index is now that of the removed element's successor; if it was the last
					// one, the new last element is used instead, e.g. removing index 2 from three
					// elements leaves two and picks index 1.
					if (newIndex >= container.size()) {
						newIndex -= 1;
					}
					UUID newCurrentElement = null;
					if (newIndex >= 0) {
						// Candidates are the element at that index first, then the rest in
						// container order; leading unaccepted ones are dropped, so the first
						// accepted candidate wins, or null if none is accepted.
						List<ScriptElement> newCurrentElements = new ArrayList<ScriptElement>();
						newCurrentElements.add(container.get(newIndex));
						for (int i = 0; i < container.size(); ++i) {
							if (i == newIndex) continue;
							newCurrentElements.add(container.get(i));
						}
						while (newCurrentElements.size() > 0 && !acceptsElement(newCurrentElements.get(0))) {
							newCurrentElements.remove(0);
						}
						if (newCurrentElements.size() > 0) {
							newCurrentElement = newCurrentElements.get(0).getID();
						}
					}
					fCurrentElementProperty.setValue(this, newCurrentElement);
				}
				showNoElementViewIfNecessary();
				updateStatusView();
			}
		}
	}

	private class ElementFilter extends ViewerFilter {
		
		@Override
		public boolean isFilterProperty(Object element, String property) {
			// Returning true makes every property change count as affecting the filter, since the
			// search matches any property's text.
			return true;
		}
		
		@Override
		public boolean select(Viewer viewer, Object parentElement, Object inputElement) {
			if (inputElement instanceof ScriptElement) {
				ScriptElement element = (ScriptElement) inputElement;
				if (!acceptsElement(element)) return false;
				String findExpression = fSearchString;
				if (findExpression != null && findExpression.length() > 0) {
					// Terms are split on single spaces; empty terms from doubled spaces are
					// skipped. All terms must match, each in any property: "red hat" matches an
					// element with "Red" in one property and "hat" in another.
					String[] search = findExpression.toLowerCase().split(" ");
					for (String searchTerm : search) {
						if (searchTerm.length() > 0 && !elementContainsString(element, searchTerm)) return false;
					}
				}
				return true;
			}
			return false;
		}

		private boolean elementContainsString(ScriptElement element, String searchTerm) {
			for (Property property : element) {
				String string = property.valueAsLocalizedString(fI18n);
				// Matching is case-insensitive substring search on each property's localized
				// string; null or empty strings never match.
				if (string != null && string.length() > 0 && string.toLowerCase().indexOf(searchTerm) >= 0) {
					return true;
				}
			}
			return false;
		}

	}


	public interface SuffixGenerator {
		public String getNextSuffix();
	}

	/**
	 * Produces the suffixes " N" with N counting up from the initial index; the no-argument form
	 * first returns an empty suffix and then counts from 1.
	 */
	public static class IndexSuffixGenerator implements SuffixGenerator {
		private int fIndex;
		private boolean fStartWithEmptySuffix = false;
		public IndexSuffixGenerator() {
			this(1);
			// Set after this(1), so the first call returns "" and later calls return " 1", " 2"
			// and so on.
			fStartWithEmptySuffix = true;
		}
		public IndexSuffixGenerator(int initialIndex) {
			fIndex = initialIndex;
		}
		@Override public String getNextSuffix() {
			if (fStartWithEmptySuffix) {
				fStartWithEmptySuffix = false;
				return "";
			}
			return " " + fIndex++;
		}
	}

	/**
	 * Lets a delete action resolve its target element and label when it runs rather than when it
	 * is created.
	 */
	protected interface ElementGetter {
		public ScriptElement getElement();
		public String getElementLabel();
	}


}
