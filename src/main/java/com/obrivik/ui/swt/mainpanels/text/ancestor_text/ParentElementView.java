/*
 * Shows a tab strip with one tab per model element of a single exact class (steps or scenes,
 * chosen by getAllElementsOfElementClass), next to a scrolling white editor for the text property
 * of the element set through setElement. A document listener keeps the tabs in step with the
 * model. Additions, removals and visibility changes walk the affected element subtree to add or
 * drop tabs, and enumeration changes relabel tabs. fElementTabsMap ties each element to its tab so
 * that both paths and the active-tab logic agree. setPlot rebuilds every tab, setElement switches
 * the edited element and the active tab, and disposal detaches the listeners registered in the
 * constructor.
 */
package com.obrivik.ui.swt.mainpanels.text.ancestor_text;

import com.obrivik.edit.ElementManager;
import com.obrivik.edit.ScriptElementSelectionProvider;
import com.obrivik.model.OutlineExtractor;
import com.obrivik.model.Plot;
import com.obrivik.model.Proxy;
import com.obrivik.model.Scene;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptDocumentAdapter;
import com.obrivik.model.ScriptDocumentListener;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.ScriptElementFactory;
import com.obrivik.model.ScriptElementList;
import com.obrivik.model.Step;
import com.obrivik.model.textsettings.TextSettings;
import com.obrivik.ui.swt.Messages;
import com.obrivik.ui.swt.mainpanels.PanelButton;
import com.obrivik.ui.swt.mainpanels.text.KeyboardFocusIndicator;
import com.obrivik.ui.swt.mainpanels.util.ResizeablePaintListener;
import com.obrivik.ui.swt.property.TextPropertyEditor;
import com.obrivik.ui.swt.text.TextEditor;
import com.obrivik.ui.swt.util.PanelCustomButton;
import com.obrivik.ui.swt.util.ToolTipUtils;

import java.util.HashMap;

import org.eclipse.swt.SWT;
import com.obrivik.ui.swt.custom.StyledText;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

public class ParentElementView extends Canvas {
	private final KeyboardFocusIndicator fTextFocusIndicator;
	
	private final KineticTabView fTabView;
	
	private final TextPropertyEditor fElementTextEditor;
	
	/** Map containing the elements and their corresponding tabs. */
	private final HashMap<ScriptElement, ParentElementTab> fElementTabsMap;

	private final ScriptElementSelectionProvider fSelectionProvider;

	private final OutlineExtractor fOutlineExtractor;
	
	private final ElementManager fElementManager;

	private Plot fPlot;

	/**
	 * The element whose text is edited; setElement keeps it null unless its class equals
	 * fElementClass exactly.
	 */
	private ScriptElement fElement;
	
	/**
	 * The type of element we're dealing with.
	 * 
	 * This must be the class, not a more generic superclass.
	 */
	private final Class<? extends ScriptElement> fElementClass;

	public ParentElementView(Composite parent, final ScriptDocument document,
			final ScriptElementSelectionProvider selectionProvider, final ElementManager elementManager,
			TextSettings textSettings, final Class<? extends ScriptElement> elementClass,
			final PaintListener horizontalLinePainter,
			final SelectionListener closeButtonListener) {
		super(parent, SWT.NONE);
		
		fSelectionProvider = selectionProvider;
		fElementManager = elementManager;
		fElementClass = elementClass;
		fOutlineExtractor = document.getOutlineExtractor();
		fElementTabsMap = new HashMap<ScriptElement, ParentElementTab>();
		
		// filter events for
		// * element added (child)
		// * element removed (child)
		// * visibility changed (add or remove tabs)
		// * enumeration changed (update tab label)
		ScriptDocumentAdapter speAdapter = new ScriptDocumentAdapter() {
			@Override
			public void elementAdded(ScriptElement container, ScriptElementList list, int positionInModelIndex,
					ScriptElement element) {
				// The list is null when fElementClass is neither Step nor Scene, and then no tab
				// is added.
				ScriptElementList slaves = getAllElementsOfElementClass();
				if (slaves == null) {
					return;
				}
				elementAdded(element, slaves);
			}

			// Depth-first search: an element of exactly fElementClass gets a tab and its own
			// children are not searched, while any other element passes the call on to each child,
			// so adding a container of scenes adds one tab per scene.
			private void elementAdded(ScriptElement addedElement, ScriptElementList slaves) {
				if (addedElement.getClass().equals(fElementClass)) {
					addTab(addedElement, slaves);
				} else {
					if (!addedElement.hasChildren()) {
						return;
					}
					ScriptElementList children = addedElement.getChildren();
					for (int i = 0, n = children.size(); i < n; i++) {
						elementAdded(children.get(i), slaves);
					}
				}
			}

			@Override
			public void elementRemoved(ScriptElement container, ScriptElementList list, int positionInModelIndex,
					ScriptElement element) {
				elementRemoved(element);
			}

			// Mirrors the add path: an element that had a tab loses it, otherwise the search
			// descends into its children; childless elements without a tab are ignored.
			private void elementRemoved(ScriptElement removedElement) {
				ParentElementTab tab = fElementTabsMap.remove(removedElement);
				if (tab != null) {
					fTabView.removeTab(tab);
				} else {
					if (!removedElement.hasChildren()) {
						return;
					}
					ScriptElementList children = removedElement.getChildren();
					for (int i = 0, n = children.size(); i < n; i++) {
						elementRemoved(children.get(i));
					}
				}
			}

			@Override
			public void plotVisibilityChanged(Plot plot, ScriptElement element, boolean visible) {
				if (visible) {
					ScriptElementList slaves = getAllElementsOfElementClass();
					if (slaves == null) {
						return;
					}
					elementAdded(element, slaves);
				} else {
					elementRemoved(element);
				}
			}
			
			@Override
			public void visibilityChanged(ScriptElement lastVisible, ScriptElement speToHide) {
				ScriptElement changedElement = speToHide;
				// A proxy is unwrapped so the class check and map lookup use the proxied element,
				// while visibility is still read from the proxy itself.
				if (speToHide instanceof Proxy) {
					changedElement = ((Proxy)speToHide).getProxiedElement();
				}
				if (speToHide.isVisible()) {
					ScriptElementList slaves = getAllElementsOfElementClass();
					if (slaves == null) {
						return;
					}
					elementAdded(changedElement, slaves);
				} else {
					elementRemoved(changedElement);
				}
			}

			private void addTab(ScriptElement addedElement, ScriptElementList slaves) {
				// Elements absent from the full list of this class get no tab.
				int modelIndex = slaves.indexOf(addedElement);
				if (modelIndex < 0) {
					return;
				}
				// skip the preceding elements that have no tab
				int viewIndex = modelIndex;
				// The tab position is the model index minus the number of earlier elements without
				// a tab, e.g. modelIndex 4 with tabs missing for elements 1 and 3 gives viewIndex
				// 2; this relies on the existing tabs being in model order.
				for (int i = 0; i < modelIndex; i++) {
					if (!fElementTabsMap.containsKey(slaves.get(i))) {
						viewIndex--;
					}
				}
				
				final ParentElementTab newTab = new ParentElementTab(fTabView, addedElement,
						fSelectionProvider, fOutlineExtractor);
				fTabView.addTab(viewIndex, newTab);
				fElementTabsMap.put(addedElement, newTab);
				// When the currently edited element comes back into view, its new tab becomes
				// active again.
				if (addedElement == fElement) {
					fTabView.setActiveTab(newTab);
				}
			}

			@Override
			public void enumerationChanged(ScriptElement parent, ScriptElement changedElement) {
				ParentElementTab tab = fElementTabsMap.get(changedElement);
				if (tab != null) {
					tab.updateLabel();
				}
			}
		};
		document.addListener(speAdapter);
		
		// Two columns: the tab strip on the left, the editor area on the right.
		final GridLayout mainLayout = new GridLayout(2, false);
		mainLayout.marginHeight = 0;
		mainLayout.marginWidth = 0;
		mainLayout.marginBottom = 1;
		mainLayout.horizontalSpacing = 0;
		setLayout(mainLayout);
		
		addPaintListener(horizontalLinePainter);
		
		fTabView = new KineticTabView(this);
		// The tab strip fills vertically but takes no spare width, which all goes to the editor
		// area.
		GridData tabsData = new GridData(SWT.FILL, SWT.FILL, false, true);
		fTabView.setLayoutData(tabsData);
		
		final Composite editorComposite = new Composite(this, SWT.V_SCROLL);
		editorComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		final GridLayout editorLayout = new GridLayout(2, false);
		editorLayout.marginBottom = 5;
		editorComposite.setLayout(editorLayout);
		final Color white = getDisplay().getSystemColor(SWT.COLOR_WHITE);
		editorComposite.setBackground(white);
		// INHERIT_FORCE makes the children draw on the same white background.
		editorComposite.setBackgroundMode(SWT.INHERIT_FORCE);
		editorComposite.addPaintListener(new ResizeablePaintListener(editorComposite));
		fTextFocusIndicator = new KeyboardFocusIndicator(editorComposite);
		// Clicking blank space in the editor area moves keyboard focus into the text control.
		editorComposite.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				fElementTextEditor.getControl().setFocus();
			}
		});
		
		final StyledText elementTextView = new StyledText(editorComposite, SWT.MULTI | SWT.WRAP);
		elementTextView.setMargins(0, 5, 20, 0);
		elementTextView.setBackground(white);
		elementTextView.setScrollable(editorComposite);
		elementTextView.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		// Placed in the editor area's second column, to the right of the text.
		final PanelCustomButton closeButton = new PanelCustomButton(editorComposite, SWT.PUSH, PanelButton.IconType.CLOSE);
		ToolTipUtils.setOptionalToolTip(document.getI18n().format(Messages.TEXTS_CLOSE), closeButton);
		// align the close button at the bottom of its cell
		closeButton.setLayoutData(new GridData(SWT.FILL, GridData.END, false, true));
		closeButton.addSelectionListener(closeButtonListener);
		
		fElementTextEditor = new TextPropertyEditor(elementTextView, ScriptElementFactory.kTextPropertyInfo, textSettings);
		fElementTextEditor.doCommonSetup(document, getDisplay(), false);
		
		// Undoes the registrations made in this constructor, so the document and the passed-in
		// listeners no longer reach this view, and the editor is detached from its element.
		addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				removePaintListener(horizontalLinePainter);
				closeButton.removeSelectionListener(closeButtonListener);
				document.removeListener((ScriptDocumentListener) speAdapter);
				fElementTextEditor.setPropertyContainer(null);
			}
		});
	}
	
	/**
	 * Passing the same plot does nothing; any other value, null included, clears and recreates
	 * every tab.
	 */
	public final void setPlot(Plot plot) {
		if (fPlot == plot) {
			return;
		}
		fPlot = plot;
		rebuildTabs();
	}
	
	/**
	 * An element of any other class, subclasses included, is replaced by null, which clears the
	 * editor; the active tab then comes from the map lookup for null, a key the shown code never
	 * stores.
	 */
	public final void setElement(ScriptElement element) {
		if (fElement == element) {
			return;
		}
		if (element != null && !element.getClass().equals(fElementClass)) {
			element = null;
		}
		fElement = element;
		fElementTextEditor.setPropertyContainer(fElement);
		fTabView.setActiveTab(fElementTabsMap.get(fElement));
	}
	
	public final ScriptElement getElement() {
		return fElement;
	}
	
	/**
	 * Drops all tabs and recreates one per element in list order, so here the view index equals
	 * the model index; the current element's tab is marked active before it is added, then
	 * centred.
	 */
	private void rebuildTabs() {
		fTabView.clear();
		fElementTabsMap.clear();
		
		ScriptElementList slaves = getAllElementsOfElementClass();
		if (slaves == null) {
			return;
		}
		for (int i = 0, n = slaves.size(); i < n; i++) {
			ScriptElement slave = slaves.get(i);
			
			final ParentElementTab newTab = new ParentElementTab(fTabView, slave,
					fSelectionProvider, fOutlineExtractor);
			if (slave == fElement) {
				newTab.setActive(true);
			}
			fTabView.addTab(i, newTab);
			fElementTabsMap.put(slave, newTab);
		}
		
		fTabView.centerActiveTab(false);
	}

	/**
	 * Only the exact classes Step and Scene map to a list; anything else, null included, yields
	 * null and callers then show no tabs.
	 */
	private ScriptElementList getAllElementsOfElementClass() {
		ScriptElementList slaves = null;
		if (fElementClass != null && fElementClass.equals(Step.class)) {
			slaves = fElementManager.getAllSteps();
		} else if (fElementClass != null && fElementClass.equals(Scene.class)) {
			slaves = fElementManager.getAllScenes();
		}
		return slaves;
	}
	
	public final KeyboardFocusIndicator getFocusIndicator() {
		return fTextFocusIndicator;
	}
	
	public final TextEditor getEditor() {
		return fElementTextEditor.getEditor();
	}
	
	public final StyledText getStyledText() {
		return fElementTextEditor.getControl();
	}
}
