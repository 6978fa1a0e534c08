package com.obrivik.ui.swt.mainpanels.text.footnotes;

import com.obrivik.i18n.I18n;
import com.obrivik.model.OutlineExtractor;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.textsettings.TextSettings;
import com.obrivik.text.document.Document;
import com.obrivik.text.document.DocumentListener;
import com.obrivik.text.document.DocumentPart;
import com.obrivik.text.document.Footnote;
import com.obrivik.text.document.TextChangeEvent;
import com.obrivik.ui.swt.Messages;
import com.obrivik.ui.swt.mainpanels.PanelButton;
import com.obrivik.ui.swt.mainpanels.text.KeyboardFocusIndicator;
import com.obrivik.ui.swt.mainpanels.text.TextPanel;
import com.obrivik.ui.swt.mainpanels.util.ResizeablePaintListener;
import com.obrivik.ui.swt.references.SearchFilter;
import com.obrivik.ui.swt.text.ScriptDocumentTextEditor;
import com.obrivik.ui.swt.text.StyledTextEditor;
import com.obrivik.ui.swt.text.TextEditor;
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
import com.obrivik.undo.UndoableEditListener;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.layout.TableColumnLayout;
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
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;

/**
 * A {@linkplain Composite Composite} that hosts the {@linkplain StyledText styled text editor} to edit
 * the footnotes.
 */
public class FootnoteGroup extends Canvas {

    private final I18n fI18n;

    private final KeyboardFocusIndicator fTextFocusIndicator;

    private Footnote fFootnote;
    private final DocumentListener fFootnoteListener;

    private final AnimatedSashForm fContentArea;
    private final Composite fListDragArea;
    private final List<Footnote> fFootnotes;
    private final TableViewer fTableViewer;
    private final FootnoteFilter fFootnoteFilter;
    private FootnoteNumbers fFootnoteNumbers;

    private StyledText fStyledText;
    private ScriptDocumentTextEditor fFootnoteEditor;
    private final UndoableEditListener fFootnoteEditListener;

    private final ToolBarMenuManager fGearMenuManager;
    private final Action fSortByLocationAction;
    private final Action[] fSortActions;
    private final ProxyAction fAddFootnoteAction;
    private final Action fDeleteFootnoteAction;
    private final Text fSearchText;

    private boolean fNotifySortingChanged;

    /**
     * Instantiates a new footnote group.
     *
     * @param tab             the parent composite
     * @param mainTextEditor  the text panel containing the body text and which acts as controller.
     * @param document        the script document that will be used to handle {@link com.obrivik.undo.UndoableEdit}s
     *                        for the edits made in the footnote text.
     * @param insertAction    the action inserting a new footnote
     * @param sashWidth       the requested initial width of the footnote list (capped at 400)
     * @param horizontalLinePainter a paint listener to paint the border line under the body part.
     * @param closeButtonListener the listener to delegate the closing action originated from the
     *                            close button.
     */
    public FootnoteGroup(
            Composite tab, final TextPanel mainTextEditor, final ScriptDocument document, Action insertAction,
            int sashWidth, PaintListener horizontalLinePainter, SelectionListener closeButtonListener) {
        super(tab, SWT.NONE);
        fI18n = mainTextEditor.getI18n();

        GridLayout groupLayout = new GridLayout(1, false);
        groupLayout.marginHeight = 0;
        groupLayout.marginWidth = 0;
        groupLayout.marginTop = 1;
        groupLayout.horizontalSpacing = 0;
        setLayout(groupLayout);

        // paint the horizontal border line
        addPaintListener(horizontalLinePainter);

        fContentArea = new AnimatedSashForm(this);
        fContentArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        fContentArea.setHorizontal(true);
        fContentArea.setSashWidth(0);

        Composite listContainer = new Composite(fContentArea, SWT.NONE);
        GridLayout listLayout = new GridLayout(1, false);
        listLayout.marginHeight = 0;
        listLayout.marginWidth = 0;
        listLayout.marginRight = 1;
        listLayout.verticalSpacing = 0;
        listContainer.setLayout(listLayout);
        // a simple paint listener to draw a separator between the list and the remaining text area
        listContainer.addPaintListener(new SeparatorPainter(SeparatorPainter.Side.RIGHT));

        // This combined tool bar will show a drop down-like menu containing the available sorting
        // strategies and the footnote settings, a button to insert a new footnote and a further
        // button to delete the selected ones.
        Composite toolBarArea = new Composite(listContainer, SWT.NONE);
        toolBarArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

        BetterRowLayout barLayout = new BetterRowLayout();
        barLayout.marginBottom++;
        toolBarArea.setLayout(barLayout);
        toolBarArea.addPaintListener(new SeparatorPainter());

        ToolBar toolbar = new ToolBar(toolBarArea,
                SWT.WRAP | SWT.FLAT | SWT.RIGHT);
        fSortByLocationAction = new Action(
                fI18n.format(Messages.TEXTS_FOOTNOTES_SORT_BY_LOCATION),
                Action.AS_RADIO_BUTTON) {
            @Override
            public void run() {
                fTableViewer.setSorter(null);
                // fNotifySortingChanged is false until setSorter has completed once, so before
                // that a sort change is not reported.
                if (fNotifySortingChanged) {
                    mainTextEditor.annotationSortingChanged();
                }
            }
        };
        // the list is initially sorted by location
        fSortByLocationAction.setChecked(true);
        fGearMenuManager = new ToolBarMenuManager(
                fI18n.format(Messages.GENERAL_SORT_MODE),
                "panel config", "application settings", 1);
        fSortActions = new Action[] {fSortByLocationAction};
        fGearMenuManager.add(new Action(
                fI18n.format(Messages.TEXTS_FOOTNOTE_SETTINGS), Action.AS_PUSH_BUTTON) {

            @Override
            public void run() {
                mainTextEditor.showFootnoteSettings();
            }
        });

        fAddFootnoteAction = new ProxyAction(
                fI18n.format(Messages.TEXTS_FOOTNOTE_INSERT), "footnote add");
        fAddFootnoteAction.setUseImageDescriptorFromAction(false);
        fAddFootnoteAction.setProxiedAction(insertAction);
        fDeleteFootnoteAction = new IconAction(
                fI18n.format(Messages.TEXTS_FOOTNOTE_DELETE), "footnote delete") {

            @Override
            public void run() {
                // Counts deletions so the undo label can be singular or plural, and so the
                // fallback below runs only when the list selection removed nothing.
                int deletions = 0;

                try {
                    // All deletions go into one compound edit so that a single undo restores every
                    // footnote removed by this action.
                    document.startCompoundEdit();
                    ISelection selection = fTableViewer.getSelection();
                    if (!selection.isEmpty() && selection instanceof IStructuredSelection) {
                        IStructuredSelection structSel = (IStructuredSelection) selection;
                        for(Object element : structSel) {
                            if (element instanceof Footnote) {
                                mainTextEditor.deleteTextObject((Footnote) element);
                                ++deletions;
                            }
                        }
                    }

                    // fall back to deleting the currently displayed one if nothing in the list
                    // was deleted
                    if (deletions == 0) {
                        // Runs when the list selection is empty or holds no footnote objects; the
                        // footnote shown in the editor is deleted instead.
                        mainTextEditor.deleteTextObject(fFootnote);
                        ++deletions;
                    }
                } finally {
                    // The finally block closes the compound edit even if a deletion throws, so the
                    // document is never left inside an open compound edit.
                    if (deletions > 1) {
                        document.endCompoundEdit(fI18n.format(
                                Messages.TEXTS_FOOTNOTES_DELETE));
                    } else {
                        document.endCompoundEdit(fI18n.format(
                                Messages.TEXTS_FOOTNOTE_DELETE));
                    }
                }
            }
        };
        ToolBarManager barManager = new ToolBarManager(toolbar);
        barManager.add(fGearMenuManager);
        barManager.add(fAddFootnoteAction);
        barManager.add(fDeleteFootnoteAction);
        barManager.update(true);

        fSearchText = new Text(toolBarArea,
                SWT.SINGLE | SWT.BORDER | SWT.SEARCH | SWT.ICON_SEARCH | SWT.ICON_CANCEL);
        fSearchText.setFont(WidgetFactory.getSystemSmallFont());
        fSearchText.setLayoutData(new BetterRowData(80, true, BetterRowData.FILL));
        ToolTipUtils.setOptionalToolTip(
                fI18n.format(Messages.TEXTS_FOOTNOTES_SEARCH_FIELD_TIP), fSearchText);
        fSearchText.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent event) {
                // Refreshing reapplies FootnoteFilter with the new search text.
                fTableViewer.refresh();

                // select the first remaining element if no element is yet selected
                if (fTableViewer.getSelection().isEmpty()) {
                    // getElementAt(0) gives null when nothing matches, and setFootnote(null) then
                    // clears the editor.
                    setFootnote((Footnote)fTableViewer.getElementAt(0));
                }
            }
        });

        {
            Composite listArea = new Composite(listContainer, SWT.NONE);
            TableColumnLayout layout = new TableColumnLayout();
            listArea.setLayout(layout);
            listArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
            fTableViewer = new TableViewer(listArea, SWT.MULTI | SWT.V_SCROLL);
            fTableViewer.setLabelProvider(new AnnotationLabelProvider());
            fTableViewer.setContentProvider(new AnnotationTableContentProvider());
            fTableViewer.setColumnProperties(
                    new String[] {fI18n.format(Messages.TEXTS_FOOTNOTE)});
            Table table = fTableViewer.getTable();
            // Reuses an existing first column or creates one; weight 100 lets the single column
            // take the whole table width.
            TableColumn column = table.getColumns().length > 0
                                 ? table.getColumn(0)
                                 : new TableColumn(table, SWT.LEFT);
            layout.setColumnData(column, new ColumnWeightData(100, false));
        }

        fFootnotes = new ArrayList<Footnote>();
        fFootnoteEditListener = new UndoableEditListener() {
            public void undoableEditHappened(UndoableEditEvent event) {
                // Edits made in the footnote text are forwarded to the script document's undo
                // handling, with a null source.
                document.notifyUndoableEditHappened(null, event);
            }
        };

        fTableViewer.setInput(fFootnotes);
        fFootnoteFilter = new FootnoteFilter();
        // The filter decides visibility from the search text on every refresh.
        fTableViewer.setFilters(new ViewerFilter[] {fFootnoteFilter});
        fTableViewer.addSelectionChangedListener(new ISelectionChangedListener() {
            public void selectionChanged(SelectionChangedEvent selectionChangedEvent) {
                boolean footnoteListSelection = false;
                try {
                    ISelection selection = selectionChangedEvent.getSelection();
                    // Early returns still pass through the finally block, which then disables the
                    // delete action.
                    if (!(selection instanceof IStructuredSelection)) return;

                    if (selection.isEmpty()) {
                        // An empty selection clears the editor and shows the no-selection hint.
                        setFootnote(null);
                    } else {
                        Object firstElement
                                = ((IStructuredSelection) selection).getFirstElement();
                        if (!(firstElement instanceof Footnote)) return;
                        footnoteListSelection = true;

                        // Only selections made in the list itself move focus to the footnote in
                        // the body text; programmatic selections, such as those from
                        // adoptFootnote, leave focus where it is.
                        if (fTableViewer.getTable().isFocusControl()) {
                            mainTextEditor.focusTextObject(
                                    (Footnote) firstElement);
                        }
                    }
                } finally {
                    // deleting is only possible while a footnote is selected
                    fDeleteFootnoteAction.setEnabled(footnoteListSelection);
                }
            }
        });

        // the initial list width is the preferred width of the list or the requested width
        // (capped at 400), whichever is bigger
        int sizeList = Math.max(listContainer.computeSize(SWT.DEFAULT, SWT.DEFAULT).x,
                Math.min(400, sashWidth));
        listContainer.setLayoutData(new AnimatedSashForm.SashFormLayoutData(
                AnimatedSashForm.SashFormLayoutData.Mode.NORMAL, sizeList));

        // invisible sash drag area
        fListDragArea = new Composite(fContentArea, SWT.NONE);
        // Fixed 5 pixels wide; the focus indicator below widens the text container by the same 5
        // pixels to cover this area.
        fListDragArea.setLayoutData(new AnimatedSashForm.SashFormLayoutData(
                AnimatedSashForm.SashFormLayoutData.Mode.FIXED,
                5));
        fListDragArea.addPaintListener(new ResizeablePaintListener(
                fListDragArea, ResizeablePaintListener.Side.LEFT));

        // This composite contains the text widget of the footnote along with the close button
        final Composite textContainer = new Composite(fContentArea, SWT.V_SCROLL);
        AnimatedSashForm.SashFormLayoutData layoutData = new AnimatedSashForm.SashFormLayoutData(
                AnimatedSashForm.SashFormLayoutData.Mode.FILL);
        // The text area keeps at least 180 pixels when the sash is moved.
        layoutData.minimumSize = 180;
        textContainer.setLayoutData(layoutData);
        GridLayout layout = new GridLayout(2, false);
        layout.marginBottom = 5;
        textContainer.setLayout(layout);

        textContainer.addPaintListener(new ResizeablePaintListener(
                textContainer, ResizeablePaintListener.Side.TOP) {

            @Override
            protected void adjustCompositeArea(Rectangle compositeArea) {
                // extend the painted area to the left by the width of the tool bar area
                int toolbarWidth = toolBarArea.getClientArea().width;
                // With a tool bar area 200 pixels wide, an area starting at x = 300 is painted
                // from x = 100 and becomes 200 pixels wider.
                compositeArea.x -= toolbarWidth;
                compositeArea.width += toolbarWidth;
            }
        });
        // Children take over the container background, which is set below to the styled text's
        // background.
        textContainer.setBackgroundMode(SWT.INHERIT_FORCE);

        fTextFocusIndicator = new KeyboardFocusIndicator(textContainer) {

            @Override
            protected Rectangle getBoundsForComposite(Composite composite) {

                Rectangle bounds = super.getBoundsForComposite(composite);
                if (composite == textContainer) {
                    // a little bit wider to cover the drag area on the left
                    bounds.x -= 5;
                    bounds.width += 5;
                } else if (composite == fListDragArea) {
                    // Stretches the indicator for the drag area across the text container so both
                    // are covered together.
                    bounds.width += textContainer.getSize().x;
                }

                return bounds;
            }
        };
        fTextFocusIndicator.addToComposite(fListDragArea);

        // a click into the text area outside of the text gives the footnote editor the focus
        textContainer.addMouseListener(new MouseAdapter() {
            public void mouseDown(MouseEvent mouseEvent) {
                // Clicks are routed to the footnote editor's control, which is the styled text
                // created below.
                fFootnoteEditor.getEditor().getControl().setFocus();
            }
        });

        fStyledText = new StyledText(textContainer, SWT.MULTI | SWT.WRAP);
        // Margins are left, top, right, bottom: 5 pixels above the text and 20 to its right.
        fStyledText.setMargins(0, 5, 20, 0);
        fStyledText.setScrollable(textContainer);
        fStyledText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        // take whatever background color was given to the styled text
        textContainer.setBackground(fStyledText.getBackground());
        fListDragArea.setBackground(fStyledText.getBackground());

        StyledTextEditor styledTextEditor = new StyledTextEditor(fI18n, fStyledText);
        fFootnoteEditor = new ScriptDocumentTextEditor(styledTextEditor, null);
        // The footnote editor is set up against the script document passed in; no footnote
        // document is attached until adoptFootnote runs.
        fFootnoteEditor.doCommonSetup(document, getDisplay(), false);

        fFootnoteListener = new DocumentListener() {
            public void textChanging(TextChangeEvent event) {
            }

            public void textChanged(TextChangeEvent event) {
                // Only the row whose document changed is refreshed, which updates its outline
                // label; the loop stops at the first match.
                for (Footnote footnote : fFootnotes) {
                    if (footnote.getDocument() == event.getDocument()) {
                        fTableViewer.refresh(footnote);
                        break;
                    }
                }
            }
        };

        final PanelCustomButton closeButton = new PanelCustomButton(
                textContainer, SWT.PUSH, PanelButton.IconType.CLOSE);
        ToolTipUtils.setOptionalToolTip(fI18n.format(
                Messages.TEXTS_FOOTNOTES_CLOSE), closeButton);
        closeButton.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, false, true));
        closeButton.addSelectionListener(closeButtonListener);
        // The key listener is added recursively to this group and every descendant that exists
        // now; controls created later, such as the filler below, do not get it.
        installKeyListener(this, new KeyAdapter() {
            public void keyPressed(KeyEvent keyEvent) {
                // Key code 27 is Escape; it triggers the same listener as clicking the close
                // button, with the button as the event's widget.
                if(keyEvent.keyCode == 27) {
                    Event event = new org.eclipse.swt.widgets.Event();
                    event.widget = closeButton;
                    closeButtonListener.widgetSelected(new SelectionEvent(event));
                }
            }
        });

        // filler row spanning both columns
        Composite filler = new Composite(textContainer, SWT.NONE);
        GridData fillerLayout = new GridData(SWT.FILL, SWT.FILL, true, false);
        fillerLayout.horizontalSpan = 2;
        filler.setLayoutData(fillerLayout);
        GridLayout fillerGridLayout = new GridLayout(2, false);
        fillerGridLayout.marginWidth = 0;
        fillerGridLayout.marginHeight = 0;
        filler.setLayout(fillerGridLayout);

        // The paint and selection listeners came from the caller, so they are removed here instead
        // of staying attached to long-lived objects.
        addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent disposeEvent) {
                FootnoteGroup.this.removePaintListener(horizontalLinePainter);
                closeButton.removeSelectionListener(closeButtonListener);
                fGearMenuManager.dispose();
                for (Footnote footnote : fFootnotes) {
                    footnote.getDocument().removeDocumentListener(fFootnoteListener);
                }
                if (fFootnote != null) {
                    fFootnote.getDocument().removeUndoableEditListener(fFootnoteEditListener);
                }
            }
        });

        // fFootnote is still null here, so the group starts with the no-selection hint and the
        // editor and delete action disabled.
        adoptFootnote(fFootnote);
    }

    /**
     * Sets the list of footnotes being managed by this instance.
     *
     * @param footnotes the list of footnotes.
     * @param preserveSelection if {@code true} and the new list contains the currently selected
     *                          footnote, it stays selected.
     * @param textSettings the text settings for the footnote editor.
     * @param footnoteNumbers the footnote numbers shown in front of the list entries, may be
     *                        {@code null}.
     */
    public final void setFootnotes(List<Footnote> footnotes, boolean preserveSelection,
            TextSettings textSettings, FootnoteNumbers footnoteNumbers) {

        // List.equals compares element by element, so an identical list skips the whole update,
        // including the new text settings and footnote numbers.
        if (fFootnotes.equals(footnotes)) return;

        // ignore updates once the table is disposed
        Table table = fTableViewer.getTable();
        // Updates that arrive after the widget has been disposed are ignored.
        if (table == null || table.isDisposed()) return;

        fFootnoteEditor.setTextSettings(textSettings);
        fFootnoteNumbers = footnoteNumbers;

        // remember the selection to restore it after the refresh
        Object selected = null;
        // Only the first selected element is remembered, so a multi-selection is restored as a
        // single selection.
        if (preserveSelection) {
            ISelection sel = fTableViewer.getSelection();
            if (!sel.isEmpty() && sel instanceof IStructuredSelection) {
                selected = ((IStructuredSelection) sel).getFirstElement();
            }
        }

        // Listeners are moved from the old documents to the new ones; removing them before clear()
        // is required, because afterwards the old documents are no longer reachable.
        for (Footnote footnote : fFootnotes) {
            footnote.getDocument().removeDocumentListener(fFootnoteListener);
        }
        fFootnotes.clear();
        fFootnotes.addAll(footnotes);
        for (Footnote footnote : fFootnotes) {
            footnote.getDocument().addDocumentListener(fFootnoteListener);
        }

        fTableViewer.refresh();
        // The previous selection is restored only if it is still in the new list.
        if (preserveSelection && fFootnotes.contains(selected)) {
            fTableViewer.setSelection(new StructuredSelection(selected), true);
        }

        // the search field should be enabled if and only if there are elements available
        boolean elementsAvailable = fFootnotes.size() > 0;
        // With no footnotes the search field is disabled and emptied, so a stale filter is not
        // applied to the next list.
        fSearchText.setEnabled(elementsAvailable);
        if (!elementsAvailable) {
            fSearchText.setText("");
        }
    }

    /**
     * Changes the currently displayed footnote. A {@code null} value removes the content of
     * the text view.
     *
     * @param footnote the new footnote to display or {@code null}.
     */
    public final void setFootnote(Footnote footnote) {
        // Comparison is by identity; passing the footnote already shown does nothing.
        if (fFootnote == footnote) return;
        fFootnote = footnote;
        adoptFootnote(fFootnote);
    }

    /**
     * Notifies this instance that the footnote number given to the footnote has changed and that
     * this event has to be applied to the footnote representation aka the footnote label caption.
     *
     * @param footnote the footnote whose footnote number was changed.
     */
    public final void footnoteNumberChanged(Footnote footnote) {
        if (fFootnotes.contains(footnote)) {
            // Labels are refreshed because the number in front of each entry comes from
            // fFootnoteNumbers.
            fTableViewer.refresh(footnote, true);
        }
    }

    private void adoptFootnote(Footnote footnote) {
        Document oldDocument = fFootnoteEditor.getEditor().getDocument();
        if (footnote != null) {
            Document newDocument = footnote.getDocument();
            // The undo listener is attached only when the editor switches to a different document;
            // the old document loses it further down.
            if (oldDocument != newDocument) {
                fFootnoteEditor.getEditor().setDocument(newDocument);
                newDocument.addUndoableEditListener(fFootnoteEditListener);
            }else {
                // Same document as before: clearing oldDocument keeps the listener from being
                // removed below, since it must stay attached to the document still shown.
                oldDocument = null;
            }

            // If element does not occur, reset filter
            if (!fFootnoteFilter.select(fTableViewer, null, footnote)) {
                fSearchText.setText("");
            }
            // Leaves a multi-selection alone if it already contains this footnote, so showing one
            // footnote does not collapse the user's selection.
            selectFootnoteIfNotSelected(footnote);
        } else {
            // With no footnote the editor is detached before the hint text is written, so the hint
            // does not land in any footnote document.
            fFootnoteEditor.getEditor().setDocument(null);
            // show a hint in the text widget that no footnote is selected
            fStyledText.setForeground(getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY));
            fStyledText.setText(fI18n.format(Messages.TEXTS_FOOTNOTES_NONE_SELECTED_TIP));
            // An empty selection makes the list listener call setFootnote(null), which returns at
            // once because fFootnote is already null.
            fTableViewer.setSelection(new StructuredSelection());
        }

        if (oldDocument != null) {
            oldDocument.removeUndoableEditListener(fFootnoteEditListener);
        }

        // The editor and the delete action are only usable while a footnote is shown.
        fStyledText.setEnabled(footnote != null);
        fDeleteFootnoteAction.setEnabled(footnote != null);
    }

    private void selectFootnoteIfNotSelected(Footnote footnote) {
        boolean alreadySelected = false;
        ISelection selection = fTableViewer.getSelection();
        if (selection instanceof IStructuredSelection) {
            for (Object o : (IStructuredSelection) selection) {
                if (o == footnote) {
                    alreadySelected = true;
                    break;
                }
            }
        }
        if (!alreadySelected) {
            fTableViewer.setSelection(new StructuredSelection(footnote), true);
        }
    }

    /**
     * Returns the currently active (and displayed) footnote for this instance.
     *
     * @return the active footnote instance, may be {@code null}
     */
    public final Footnote getFootnote() {
        return fFootnote;
    }

    /**
     * Returns the internal styled text of this footnote group instance.
     *
     * @return the styled text.
     */
    public final StyledText getStyledText() {
        return fStyledText;
    }

    /**
     * Returns the script editor used to manage the internal styled text.
     *
     * @return the text editor.
     */
    public final TextEditor getEditor() {
        return fFootnoteEditor.getEditor();
    }

    /**
     * Returns the keyboard focus indicator of the footnote text area.
     *
     * @return the keyboard focus indicator.
     */
    public final KeyboardFocusIndicator getFocusIndicator() {
        return fTextFocusIndicator;
    }

    /**
     * Returns the current width of the list of footnotes being offered as part of this footnote
     * group instance.
     *
     * @return the width of the footnote list.
     */
    public final int getListWidth() {
        // The list container was the first child added to the sash form, so index 0 is the
        // footnote list.
        return fContentArea.getLayoutSize(fContentArea.getChildren()[0]);
    }

    /**
     * Sets the footnote list's sorter, identified by the sorter's index in the sorters action
     * list.
     *
     * @param index the index of the sorter in the action list.
     */
    public final void setSorter(int index) {
        // fSortActions currently holds only the sort-by-location action, so 0 is the only valid
        // index.
        if (index >= 0 && index < fSortActions.length) {
            // check only the chosen sorter
            for (int i = 0; i < fSortActions.length; i++) {
                fSortActions[i].setChecked(i == index);
            }
            // Notification is switched off while the sort action runs, so restoring a stored
            // sorter does not report a user-driven sorting change to the text panel; finally turns
            // it back on even if the action throws.
            try {
                fNotifySortingChanged = false;
                fSortActions[index].run();
            } finally {
                fNotifySortingChanged = true;
            }
        } else {
            Logger.getLogger(getClass()).warn(
                    "FootnoteGroup.setSorter(): Invalid sorter index " +
                    index + ".");
        }
    }

    /**
     * Returns the current footnote list's sorter by looking up its index in the sorters action
     * list.
     *
     * @return the index of the sorter in the action list, or -1 if none is checked.
     */
    public final int getSorter() {
        for (int i = 0; i < fSortActions.length; i++) {
            if (fSortActions[i].isChecked()) {
                return i;
            }
        }

        // Returns -1 when no sort action is checked.
        return -1;
    }

    private void installKeyListener(Control control, KeyListener listener) {
        if (control instanceof Composite) {
            for (Control children : ((Composite)control).getChildren()) {
                installKeyListener(children, listener);
            }
        }

        control.addKeyListener(listener);
    }

    class AnnotationTableContentProvider implements IStructuredContentProvider {

        public void dispose() {
        }

        public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
        }

        public Object[] getElements(Object element) {
            // The elements always come from fFootnotes, whatever input the viewer holds; a new
            // array is returned on each call.
            return fFootnotes.toArray(new Object[fFootnotes.size()]);
        }
    }

    class AnnotationLabelProvider extends BaseLabelProvider
            implements ITableLabelProvider, ITableColorProvider {

        public Color getForeground(Object element, int columnIndex) {
            return null;
        }

        public Color getBackground(Object element, int columnIndex) {
            return null;
        }

        public Image getColumnImage(Object element, int columnIndex) {
            return null;
        }

        public String getColumnText(Object element, int columnIndex) {
            if (!(element instanceof Footnote)) {
                return "";
            }

            Footnote footnote = (Footnote) element;
            String outline = footnote.getDocument().getText();

            if (outline != null) {
                outline = OutlineExtractor.getOutline(outline);
            }

            if (outline == null || outline.length() == 0) {
                // The index is the 1-based position in fFootnotes, not in the sorted or filtered
                // view: the third footnote gets "3" even if it is shown first.
                outline = fI18n.format(Messages.TEXTS_FOOTNOTE_EMPTY_LABEL_PATTERN).replaceAll(
                        "%Index%", Integer.toString(fFootnotes.indexOf(footnote) + 1));
            }

            // With footnote numbers available, each label is prefixed with the footnote's number
            // and a space.
            if (fFootnoteNumbers != null) {
                outline = fFootnoteNumbers.getFootnoteNumber(footnote) + " " + outline;
            }

            return outline;
        }
    }

    private class FootnoteFilter extends SearchFilter {

        @Override protected String getSearchString() {
            return fSearchText.getText();
        }

        @Override protected boolean isElement(Object element) {
            return element instanceof Footnote;
        }

        @Override protected String[] getObjectStringProperties(Object element) {
            Footnote footnote = (Footnote)element;
            DocumentPart document = footnote.getDocument();
            // The search matches against the full footnote text, not only the shortened outline
            // shown in the list.
            return new String[] {document.getText()};
        }
    }
}
