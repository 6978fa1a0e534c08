package com.obrivik.ui.swt.references;

import com.obrivik.edit.ScriptElementSelectionListener;
import com.obrivik.edit.SortElementListEdit;
import com.obrivik.i18n.I18n;
import com.obrivik.model.ObriVikDocument;
import com.obrivik.model.ElementWithReferences;
import com.obrivik.model.FileReference;
import com.obrivik.model.Location;
import com.obrivik.model.Note;
import com.obrivik.model.Plot;
import com.obrivik.model.PropertyIDs;
import com.obrivik.model.SavedFileInfo;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptDocumentAdapter;
import com.obrivik.model.ScriptDocumentListener;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.ScriptElementFactory;
import com.obrivik.model.ScriptElementList;
import com.obrivik.model.TextElement;
import com.obrivik.model.TurningPoint;
import com.obrivik.model.property.PropertyEvent;
import com.obrivik.model.sorting.ReferenceSortMode;
import com.obrivik.model.sorting.SortMode;
import com.obrivik.ui.swt.DocumentWindow;
import com.obrivik.ui.swt.ObriVik;
import com.obrivik.ui.swt.MainWindow;
import com.obrivik.ui.swt.Messages;
import com.obrivik.ui.swt.dialogs.all_elements.PickElementDialog;
import com.obrivik.ui.swt.mainpanels.MainPanel;
import com.obrivik.ui.swt.mainpanels.MainPanelFactory;
import com.obrivik.ui.swt.mainpanels.properties_common.ElementPropertiesPanel;
import com.obrivik.ui.swt.mainpanels.properties_common.SortModeAction;
import com.obrivik.ui.swt.mainpanels.util.ResizeablePaintListener;
import com.obrivik.ui.swt.settings.Settings;
import com.obrivik.ui.swt.util.AnimatedSashForm;
import com.obrivik.ui.swt.util.BetterRowData;
import com.obrivik.ui.swt.util.BetterRowLayout;
import com.obrivik.ui.swt.util.IconAction;
import com.obrivik.ui.swt.util.ToolBarMenuManager;
import com.obrivik.ui.swt.util.ToolTipUtils;
import com.obrivik.ui.swt.util.WidgetFactory;
import com.obrivik.undo.UndoableEditEvent;
import com.obrivik.util.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;

public class ReferencesGroup extends Composite {

    private static final Logger sLogger = Logger.getLogger(ReferencesGroup.class);

    // The localization provider for this object.
    private final I18n fI18n;
    // The document we're working on.
    private final ScriptDocument fDocument;
    // Listener for document changes.
    private final ScriptDocumentListener fDocumentListener;
    // The manager which takes care of the command toolbar.
    private final ToolBarManager fToolBarManager;
    // SashForm which holds the preview and the reference view.
    private final AnimatedSashForm fSashForm;
    // Composite which holds the views for different reference layout.
    private final Composite fReferencesView;
    // Layout of fReferencesView.
    private final StackLayout fReferencesViewLayout;
    // Table showing the references of the currently selected element.
    private final ReferencesTable fReferencesTable;
    // Grid showing the references of the currently selected element.
    private final ReferencesGrid fReferencesGrid;
    // The preview for a selected reference
    private final ReferencePreview fPreview;
    // Menu to select the sort mode of the references.
    private final ToolBarMenuManager fSortManager;
    // Tool bar menu to add new references.
    private final ToolBarMenuManager fAddManager;
    // Action to add a file reference.
    private final Action fAddFileReferenceAction;
    // Action to add a URL reference using a dialog.
    private final Action fAddUrlReferenceDialogAction;
    // Action to add an URL reference from the clipboard.
    private final Action fAddUrlReferenceClipboardAction;
    // Action to add an reference to an element in this document.
    private final Action fAddInternalReferenceAction;
    // Action to add an reference to an element in another document.
    // This action will open a file dialog and load the chosen document.
    private final Action fAddExternalReferenceAction;
    // Action to delete references from the list view.
    private final Action fDeleteReferencesAction;
    // Action to enlarge the reference icons
    private final Action fEnlargeIconsAction;
    // Action to shrink the reference icons
    private final Action fShrinkIconsAction;
    // Action to switch to list layout.
    private final Action fLayoutListAction;
    // Action to switch to grid layout.
    private final Action fLayoutGridAction;
    // All sort mode actions.
    private final List<SortModeAction> fSortModeActions;
    // The current sort mode for references.
    private SortMode fSortMode;
    // Text to search for references.
    private final Text fSearchText;
    // Filter for the references.
    private final ReferenceSearchFilter fSearchFilter;
    // The currently selected element.
    private ElementWithReferences fElement;
    // The current size of the preview.
    private int fPreviewSize;

    public ReferencesGroup(I18n i18n, Composite parent, int style, ScriptDocument document) {
        super(parent, style);
        fI18n = i18n;
        fDocument = document;

        fDocumentListener = new ScriptDocumentAdapter() {
            public void propertyChanged(ScriptElement element, PropertyEvent event) {
                switch (event.getPropertyID()) {
                    // Only events that affect the sort order or the sort override are handled; all
                    // other property changes are ignored.
                    case PropertyIDs.GLOBAL_REFERENCES_SORTING:
                        // The global reference sort mode has changed.
                        updateSortMode();
                        break;

                    case PropertyIDs.USE_GLOBAL_SORT_MODE:
                        // Update the sort mode actions if the use-global-sort-mode property
                        // of the selected element has changed.
                        if (element == fElement) {
                            updateSortMode();
                        }
                        break;

                    // Time changes re-sort only when a time-based mode is active and the changed
                    // element is one of the shown references.
                    case PropertyIDs.CREATION_TIME:
                        // Update the table if a creation-time sort mode is selected
                        // and the creation time has changed for an element which is
                        // contained in the file references list.
                        if (fElement != null &&
                                (fSortMode == ReferenceSortMode.BY_CREATION_TIME_NEWEST_FIRST ||
                                fSortMode == ReferenceSortMode.BY_CREATION_TIME_OLDEST_FIRST) &&
                                fElement.getFileReferences().contains(element)) {
                            updateComparator();
                        }
                        break;

                    case PropertyIDs.MODIFICATION_TIME:
                        // Update the table if the modification-time sort mode is selected
                        // and the modification time has changed for an element which is
                        // contained in the file references list.
                        if (fElement != null && fSortMode == ReferenceSortMode.BY_MODIFICATION_TIME &&
                                fElement.getFileReferences().contains(element)) {
                            updateComparator();
                        }
                        break;
                }
            }
        };
        // Registered before any widget exists and removed again in the dispose listener, so
        // document events do not reach a disposed group.
        fDocument.addListener(fDocumentListener);

        // Create the toolbar at the top of the view.
        Composite upperPart = new Composite(this, SWT.NONE);
        GridData gridData = new GridData(GridData.FILL, GridData.FILL, true, false);
        gridData.horizontalSpan = 2;
        upperPart.setLayoutData(gridData);
        BetterRowLayout upperPartLayout = new BetterRowLayout(0, 0);
        upperPartLayout.marginBottom++;
        upperPart.setLayout(upperPartLayout);

        // Create the toolbar.
        ToolBar toolBar = new ToolBar(upperPart, SWT.FLAT | SWT.WRAP | SWT.RIGHT);
        fToolBarManager = new ToolBarManager(toolBar);

        // Create the sort manager.
        fSortManager = new ToolBarMenuManager(fI18n.format(Messages.GENERAL_SORT_MODE),
                "panel config", "sorting order", 1);

        // Create the action to add a file reference.
        fAddFileReferenceAction = new Action(fI18n.format(Messages.ADD_NEW_FILE_REFERENCE), IAction.AS_PUSH_BUTTON) {
            public void run() {
                addReferencesByFileDialog();
            }
        };

        // Create the action to add an URL reference using a dialog.
        fAddUrlReferenceDialogAction = new Action(fI18n.format(Messages.ADD_NEW_URL_REFERENCE), IAction.AS_PUSH_BUTTON) {
            public void run() {
                addReferenceByDialog();
            }
        };

        // Create the action to add an URL reference from the clipboard.
        fAddUrlReferenceClipboardAction = new Action(fI18n.format(Messages.ADD_NEW_URL_REFERENCE_FROM_CLIPBOARD), IAction.AS_PUSH_BUTTON) {
            public void run() {
                addReferencesFromClipboard();
            }
        };

        // Create the action to add an element in this document.
        fAddInternalReferenceAction = new Action(fI18n.format(Messages.ADD_NEW_INTERNAL_REFERENCE), IAction.AS_PUSH_BUTTON) {
            public void run() {
                addReferenceFromDocument(fDocument);
            }
        };

        // Create the action to add an element from another document.
        fAddExternalReferenceAction = new Action(fI18n.format(Messages.ADD_NEW_EXTERNAL_REFERENCE), IAction.AS_PUSH_BUTTON) {
            public void run() {
                String filePath = ObriVik.runOpenFileDialog(false);

                if (filePath == null) {
                    sLogger.debug("No path specified.");
                    return;
                }

                ObriVik.OpenedDocumentInfo documentInfo = ObriVik.openOrImportDocument(filePath, null);

                if (documentInfo == null) {
                    sLogger.debug("No document loaded.");
                    return;
                }

                // Only script documents can provide elements to reference. Any other opened
                // document type is reported to the user and nothing is added.
                if ((documentInfo.document instanceof ScriptDocument) == false) {
                    MessageBox dialog = new MessageBox(getShell(), 258);
                    dialog.setText(fI18n.format(Messages.IMPORT_DOCUMENT_WRONG_TYPE_TITLE));
                    dialog.setMessage(fI18n.format(Messages.IMPORT_DOCUMENT_WRONG_TYPE_MESSAGE));
                    dialog.open();
                    return;
                }

                ScriptDocument document = (ScriptDocument)documentInfo.document;

                // Attach the saved file info of the chosen file to the loaded document.
                document.setSavedFileInfo(SavedFileInfo.getSavedFileInfo(filePath));

                addReferenceFromDocument(document);
            }
        };

        // Attach the actions to the correct toolbar manager.
        fAddManager = new ToolBarMenuManager(fI18n.format(Messages.REFERENCES_ADD_REFERENCE_TOOL_TIP),
                "add references", "reference add", true);
        fAddManager.add(fAddFileReferenceAction);
        fAddManager.add(new Separator());
        fAddManager.add(fAddUrlReferenceDialogAction);
        fAddManager.add(fAddUrlReferenceClipboardAction);
        fAddManager.add(new Separator());
        fAddManager.add(fAddInternalReferenceAction);
        fAddManager.add(fAddExternalReferenceAction);

        // Make sure the clipboard action is still in sync with the clipboard.
        fAddManager.addMenuListener(new IMenuListener() {
            public void menuAboutToShow(IMenuManager manager) {
                updateClipboardAction();
            }
        });

        // Create the action to delete references.
        fDeleteReferencesAction = new IconAction(fI18n.format(Messages.DELETE_SELECTED_FILE_REFERENCES), "reference delete") {
            public void run() {
                deleteSelectedReferences();
            }
        };

        // Create the action to enlarge the icons
        fEnlargeIconsAction = new IconAction(fI18n.format(Messages.REFERENCES_ENLARGE_ICONS), "zoom in") {
            public void run() {
                enlargeIcons();
            }
        };

        // Create the action to shrink the icons
        fShrinkIconsAction = new IconAction(fI18n.format(Messages.REFERENCES_SHRINK_ICONS), "zoom out") {
            public void run() {
                shrinkIcons();
            }
        };

        // Create the action to switch to list layout.
        fLayoutListAction = new IconAction(fI18n.format(Messages.REFERENCES_LAYOUT_LIST),
                "format line spacing double", IAction.AS_CHECK_BOX) {
            public void run() {
                // isChecked() already reflects the click, so a checked list action means list
                // layout is wanted.
                setShowGridLayout(!isChecked());
            }
        };

        // Create the action to switch to grid layout.
        fLayoutGridAction = new IconAction(fI18n.format(Messages.REFERENCES_LAYOUT_GRID),
                "grid view", IAction.AS_CHECK_BOX) {
            public void run() {
                setShowGridLayout(isChecked());
            }
        };

        // Create the sort modes.
        fSortModeActions = new ArrayList<>();
        // All sort actions write the same property that the document listener treats as a change
        // of the global sort mode.
        int propertyID = 406;
        fSortModeActions.add(new ReferenceSortModeAction(fI18n.format(Messages.CHARACTER_PANEL_SORT_ALPHABETICALLY), fDocument, propertyID, ReferenceSortMode.ALPHABETICALLY));
        fSortModeActions.add(new ReferenceSortModeAction(fI18n.format(Messages.IDEAS_PANEL_SORT_BY_CREATION_TIME), fDocument, propertyID, ReferenceSortMode.BY_CREATION_TIME_NEWEST_FIRST));
        fSortModeActions.add(new ReferenceSortModeAction(fI18n.format(Messages.IDEAS_PANEL_SORT_BY_CREATION_TIME_OLDEST_FIRST), fDocument, propertyID, ReferenceSortMode.BY_CREATION_TIME_OLDEST_FIRST));
        fSortModeActions.add(new ReferenceSortModeAction(fI18n.format(Messages.CHARACTER_PANEL_SORT_MANUALLY), fDocument, propertyID, ReferenceSortMode.MANUALLY));

        // Attach all actions to the toolbar.
        addActions(fToolBarManager);

        // Create the field to search for references.
        fSearchText = new Text(upperPart, SWT.BORDER | SWT.SINGLE | SWT.SEARCH | SWT.ICON_SEARCH | SWT.ICON_CANCEL);
        fSearchText.setFont(WidgetFactory.getSystemSmallFont());
        fSearchText.setLayoutData(new BetterRowData(80, true, BetterRowData.FILL));
        ToolTipUtils.setOptionalToolTip(fI18n.format(Messages.REFERENCES_SEARCH_FIELD_TIP), fSearchText);
        fSearchText.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                fReferencesTable.refresh();
                fReferencesGrid.refresh();
            }
        });
        fSearchFilter = new ReferenceSearchFilter();

        // Create the lower part with a SashForm.
        fSashForm = new AnimatedSashForm(this, style);
        fSashForm.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
        fSashForm.setHorizontal(true);

        // Create the listener for selection changes.
        final SelectionListener listener = new SelectionListener();

        // Create the box which contains the grid and the table.
        fReferencesView = new Composite(fSashForm, style);
        // Create the layout so that we can select the active view.
        fReferencesViewLayout = new StackLayout();
        fReferencesView.setLayout(fReferencesViewLayout);
        fReferencesView.setLayoutData(new AnimatedSashForm.SashFormLayoutData(AnimatedSashForm.SashFormLayoutData.Mode.FILL));

        // Create the table which will display our file references.
        fReferencesTable = new ReferencesTable(fI18n, fReferencesView, style, document);
        fReferencesTable.addSelectionListener(listener);
        fReferencesTable.addDoubleClickListener(new IDoubleClickListener() {
            public void doubleClick(DoubleClickEvent event) {
                openSelectedReference(event.getSelection());
            }
        });
        fReferencesTable.addListener(new ReferencesTable.Listener() {
            public void dropAboutToHappen() {
                applySortingAndSetManually();
            }

            public void droppedElementsAdded(ScriptElementList droppedElements) {
                resetFilterToMakeElementsVisible(droppedElements);
            }
        });

        // Create the grid which will display our file references.
        fReferencesGrid = new ReferencesGrid(fI18n, fReferencesView, style, document);
        fReferencesGrid.addListener(new ReferencesGrid.ReferenceGridListener() {
            public void selectionChanged(List<ScriptElement> elements) {
                // Update the preview.
                FileReference reference = null;
                // Only the first selected element feeds the preview, and only if it is a file
                // reference. An empty selection clears the preview.
                if (elements.size() > 0) {
                    ScriptElement firstElement = elements.get(0);
                    if (firstElement instanceof  FileReference) {
                        reference = (FileReference)firstElement;
                    }
                }
                previewReference(reference);

                // Update the multi-selection in the table.
                fReferencesTable.setSelection(elements);
            }

            public void itemInvoked(FileReference reference) {
                openReference(reference);
            }

            public void dropAboutToHappen() {
                applySortingAndSetManually();
            }

            public void droppedElementsAdded(ScriptElementList droppedElements) {
                resetFilterToMakeElementsVisible(droppedElements);
            }
        });

        // Create a listener which handles pressing the enter or space key.
        KeyAdapter referencesKeyListener = new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                switch (e.keyCode) {
                    case SWT.CR:
                    case SWT.SPACE:
                        openSelectedReference();
                        // Consumes Enter and Space so the widget's own handling of these keys does
                        // not also run.
                        e.doit = false;
                        break;
                }
            }
        };
        fReferencesTable.addKeyListener(referencesKeyListener);
        fReferencesGrid.addKeyListener(referencesKeyListener);

        // Add the search filter.
        fReferencesTable.addViewerFilter(fSearchFilter);
        fReferencesGrid.addViewerFilter(fSearchFilter);

        // Create the preview.
        fPreview = new ReferencePreview(fSashForm, style);
        fPreview.setLayoutData(new AnimatedSashForm.SashFormLayoutData(
                AnimatedSashForm.SashFormLayoutData.Mode.NORMAL,
                AnimatedSashForm.SashFormLayoutData.Animation.SLIDE_UP
        ));
        fPreview.addPaintListener(new ResizeablePaintListener(fPreview, ResizeablePaintListener.Side.LEFT));

        // Default preview width, used until settings are restored or the user resizes the preview.
        fPreviewSize = WidgetFactory.getScaledSize(80);
        // Open the selected reference when the user double clicks on the preview.
        fPreview.addMouseListener(new MouseAdapter() {
            public void mouseDoubleClick(MouseEvent e) {
                openSelectedReference();
            }
        });

        // Initialize grid layout.
        setShowGridLayout(false);

        // Set the layout.
        GridLayout layout = new GridLayout();
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        setLayout(layout);

        // Dispose resources if the view is disposed.
        addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                fReferencesTable.removeSelectionListener(listener);
                fToolBarManager.dispose();
                fAddManager.dispose();
                fSortManager.dispose();
                fDocument.removeListener(fDocumentListener);
            }
        });

        // Update the sort mode actions.
        updateSortMode();

        // Update the state of all actions.
        updateActions();
    }

    /**
     * Set the script element which references should be displayed.
     */
    public void setElement(ScriptElement element) {
        // The table receives every element, but the grid only receives a references list when the
        // element can hold references; for any other element the grid is cleared.
        fReferencesTable.setElement(element);

        if (element instanceof ElementWithReferences) {
            // fElement must be assigned before updateSortMode() and updateActions(), since both
            // read it to decide the element's sort override and which actions are enabled.
            fElement = (ElementWithReferences)element;
            fReferencesGrid.setReferences(fElement.getFileReferences());
        }
        else {
            fElement = null;
            fReferencesGrid.setReferences(null);
        }

        // Update the sort mode actions.
        updateSortMode();
        updateActions();
    }

    public void storeSettings(Settings settings) {
        // These keys must match the ones read in restoreSettings().
        settings.putInt("references-preview-size",
                fSashForm.getLayoutSize(fPreview));

        settings.putBoolean("references-grid-layout",
                fLayoutGridAction.isChecked());

        settings.putBoolean("references-list-large-icons", fReferencesTable.getLargeIcons());
        settings.putInt("references-grid-icon-size", fReferencesGrid.getIconSize());
    }

    public void restoreSettings(Settings settings) {
        fPreviewSize = settings.getInt("references-preview-size", fPreviewSize);
        // A stored size of 0 or less falls back to the default scaled width of 80.
        if (fPreviewSize <= 0) {
            fPreviewSize = WidgetFactory.getScaledSize(80);
        }
        // The preview size must be restored before the layout switch below, because
        // setShowGridLayout() may show the preview using fPreviewSize.
        fSashForm.setChildSize(fPreview, fPreviewSize);

        setShowGridLayout(settings.getBoolean("references-grid-layout", false));
        fReferencesTable.setLargeIcons(settings.getBoolean("references-list-large-icons",
                fReferencesTable.getLargeIcons()));
        fReferencesGrid.setIconSize(settings.getInt("references-grid-icon-size",
                fReferencesGrid.getIconSize()));
        updateIconSizeActions();
    }

    public void openSelectedReference() {
        openSelectedReference(fReferencesTable.getSelection());
    }

    /**
     * Open the selected references, external files in the operating system,
     * internal files in ObriVik.
     */
    public void openSelectedReference(ISelection selection) {
        // Loop through all selected references and invoke the action.
        FileReference[] references = fReferencesTable.getSelectedReferences(selection);
        // A null array means there is nothing openable in the selection.
        if (references == null) {
            return;
        }
        // Each reference is opened on its own, so each failure shows its own error dialog and does
        // not stop the remaining references.
        for (FileReference reference : references) {
            openReference(reference);
        }
    }

    public void openReference(FileReference reference) {
        if (reference == null) {
            return;
        }
        try {
            // 402: file path or URL, 408: UUID of a referenced element.
            String filePath = reference.getValue(PropertyIDs.FILE_PATH_ABSOLUTE, "");
            UUID elementUUID = reference.getValue(PropertyIDs.REFERENCE_ID, (UUID)null);
            // A stored element UUID means the reference points to a script element. A blank path
            // means the element is in this document, and a non-blank path names the document to
            // open. Without a UUID, the path is handed to the operating system.
            if (elementUUID != null) {
                if (filePath == null || filePath.trim().length() == 0) {
                    openInternalElementReference(elementUUID);
                }
                else {
                    openExternalElementReference(filePath, elementUUID);
                }
            }
            else {
                // Try to fire up the external program to edit the file.
                if (Program.launch(filePath) == false) {
                    File file = new File(filePath);
                    if (!file.exists()) {
                        String message = fI18n.format(Messages.REFERENCES_ERROR_FILE_MISSING);
                        message = message.replace("%Path%", filePath);
                        throw new RuntimeException(message);
                    }
                    throw new RuntimeException(fI18n.format(Messages.REFERENCES_ERROR_PROGRAM_LAUNCH_FAILED));
                }
            }
        }
        catch (Exception ex) {
            String message = fI18n.format(Messages.REFERENCES_ERROR_MESSAGE);
            String errorMessage = ex.getLocalizedMessage();
            // Falls back to getMessage() when the localized message is null or empty, and to the
            // exception itself when that is null too, since replace() needs a non-null value.
            if (errorMessage == null || errorMessage.length() == 0) {
                errorMessage = ex.getMessage();
            }
            if (errorMessage == null) {
                errorMessage = ex.toString();
            }
            message = message.replace("%Error%", errorMessage);
            MessageDialog dialog = new MessageDialog(getShell(),
                    fI18n.format(Messages.REFERENCES_ERROR_TITLE),
                    null,
                    message,
                    MessageDialog.ERROR,
                    new String[]{fI18n.format(Messages.GENERAL_OK)},
                    0) {
                // The style carries no modality flag, and together with setBlockOnOpen(false) this
                // keeps open() from waiting on the user.
                public int getShellStyle() {
                    return SWT.TITLE | SWT.CLOSE | SWT.BORDER | getDefaultOrientation();
                }

                public void configureShell(Shell shell) {
                    ObriVik.addAppShellIcons(shell);
                    super.configureShell(shell);
                }
            };
            dialog.setBlockOnOpen(false);
            dialog.open();
            sLogger.warn("Failed to open reference by UUID", ex);
        }
    }

    public void openInternalElementReference(UUID elementUUID) {
        DocumentWindow docWindow = ObriVik.findWindow(getShell());
        // Only a MainWindow can locate the element. Any other window type raises an error, which
        // openReference() shows as a dialog.
        if ((docWindow instanceof MainWindow) == false) {
            throw new RuntimeException(fI18n.format(Messages.REFERENCES_ERROR_INTERNAL));
        }
        openElementReference((MainWindow)docWindow, elementUUID);
    }

    public void openExternalElementReference(String filePath, UUID elementUUID) {
        DocumentWindow docWindow = ObriVik.openOrImportDocument(filePath, null, true);
        // If the document does not open into a MainWindow, the request ends silently without an
        // error dialog.
        if ((docWindow instanceof MainWindow) == false) {
            return;
        }
        openElementReference((MainWindow)docWindow, elementUUID);
    }

    /**
     * Opens the reference to the given element by in the given MainWindow by
     * forcing the bring the corresponding panel to the foreground.
     * If that  is not possible it selects the element.
     */
    private void openElementReference(MainWindow mainWindow, UUID elementUUID) {
        // Lookup the referenced element.
        ScriptElement foundElement = mainWindow.getDocument().findElement(elementUUID);
        if (foundElement == null) {
            throw new RuntimeException(fI18n.format(Messages.REFERENCES_ERROR_ELEMENT_MISSING));
        }

        MainPanelFactory.PanelID panelToOpen = null;
        // The first matching type decides the panel. A type not listed here leaves panelToOpen
        // null and is reported as unknown below.
        if (foundElement instanceof Note) {
            panelToOpen = MainPanelFactory.PanelID.NOTES;
        }
        else if (foundElement instanceof Plot) {
            panelToOpen = MainPanelFactory.PanelID.PLOTS;
        }
        else if (foundElement instanceof com.obrivik.model.Character) {
            panelToOpen = MainPanelFactory.PanelID.CHARACTERS;
        }
        else if (foundElement instanceof Location) {
            panelToOpen = MainPanelFactory.PanelID.LOCATIONS;
        }
        else if (foundElement instanceof TextElement) {
            panelToOpen = MainPanelFactory.PanelID.TEXT;
        }
        else if (foundElement instanceof TurningPoint) {
            panelToOpen = MainPanelFactory.PanelID.OUTLINE;
        }

        if (panelToOpen == null) {
            // We currently don't have another idea to locate the element.
            // So we throw an exception.
            throw new RuntimeException(fI18n.format(Messages.REFERENCES_ERROR_UNKNOWN_ELEMENT_TYPE));
        }

        // Force the corresponding panel to appear in the foreground.
        MainPanel mainPanel = mainWindow.forcePanelOpen(panelToOpen).getMainPanel();
        // Panels that edit element properties are handed the element directly. Any other panel
        // falls back to selecting it through the global selection provider.
        if (mainPanel instanceof ElementPropertiesPanel) {
            ((ElementPropertiesPanel)mainPanel).setElement(foundElement);
        }
        else {
            // Just select this element.
            mainWindow.getGlobalSelectionProvider().selectElement(foundElement, ScriptElementSelectionListener.kShowElement);
        }
    }

    public void previewReference(FileReference reference) {
        String previewFilePath = null;
        if (reference != null) {
            previewFilePath = reference.getValue(PropertyIDs.FILE_PATH_ABSOLUTE, "");
            // A blank path is passed as null so the preview is cleared rather than asked to load
            // an empty path.
            if (previewFilePath == null || previewFilePath.trim().length() == 0) {
                previewFilePath = null;
            }
        }
        fPreview.setFile(previewFilePath);

        // The delete action depends on the selection, so actions are refreshed on every preview
        // change.
        updateActions();
        updatePreviewVisibility();
    }

    private void updatePreviewVisibility() {
        // The preview is shown only in list layout and only when the current file produced an
        // image. The grid layout never shows it.
        if (fPreview.hasImage() && getShowGridLayout() == false) {
            // Make the preview visible if it is not visible yet.
            if (fPreview.getVisible() == false) {
                fSashForm.setChildVisible(fPreview, true, fPreviewSize);
            }
        }
        else {
            // Make the preview invisible, if it is currently visible.
            if (fPreview.getVisible()) {
                // Find a good size to set for the preview.
                int previewSize = fSashForm.getLayoutSize(fPreview);
                if (previewSize > 0) {
                    fPreviewSize = previewSize;
                }

                // Now make the preview invisible.
                fSashForm.setChildVisible(fPreview, false, fPreviewSize);
            }
        }
    }

    /**
     * Add the actions to the toolbar of the references group.
     */
    public void addActions(ToolBarManager manager) {
        // Add sort mode actions to the sort manager.
        for (Action action : fSortModeActions) {
            fSortManager.add(action);
        }

        // Add actions to the toolbar manager.
        manager.add(fAddManager);
        manager.add(fDeleteReferencesAction);
        manager.add(fEnlargeIconsAction);
        manager.add(fShrinkIconsAction);
        manager.add(fLayoutListAction);
        manager.add(fLayoutGridAction);
        manager.add(fSortManager);

        // Update the toolbar.
        manager.update(true);
    }

    /**
     * Check if the actions need to be enabled or disabled.
     */
    private void updateActions() {
        fAddFileReferenceAction.setEnabled(fElement != null);
        fAddUrlReferenceDialogAction.setEnabled(fElement != null);
        fAddInternalReferenceAction.setEnabled(fElement != null);
        fAddExternalReferenceAction.setEnabled(fElement != null);
        // Delete needs both an element and a non-empty table selection.
        fDeleteReferencesAction.setEnabled(fElement != null && fReferencesTable.getSelection().isEmpty() == false);

        updateClipboardAction();
        updateIconSizeActions();

        // The field to search for references shall only be available if
        // there are references to search.
        boolean hasReferences = fReferencesGrid.getReferencesCount() > 0;
        fSearchText.setEnabled(hasReferences);
        if (hasReferences == false) {
            if ("".equals(fSearchText.getText()) == false) {
                fSearchText.setText("");
            }
        }
    }

    /**
     * Update the action which adds an URL from the clipboard.
     */
    private void updateClipboardAction() {
        fAddUrlReferenceClipboardAction.setEnabled(fElement != null &&
                getUrlFromClipboard() != null);
    }

    /**
     * Update the icon size actions.
     */
    private void updateIconSizeActions() {
        if (getShowGridLayout()) {
            fEnlargeIconsAction.setEnabled(fReferencesGrid.canEnlargeIcons());
            fShrinkIconsAction.setEnabled(fReferencesGrid.canShrinkIcons());
        }
        else {
            // The list has only two icon sizes, so exactly one of enlarge and shrink is enabled.
            boolean largeIcons = fReferencesTable.getLargeIcons();
            fEnlargeIconsAction.setEnabled(largeIcons == false);
            fShrinkIconsAction.setEnabled(largeIcons);
        }
    }

    /**
     * Enlarge the icons in the list.
     */
    private void enlargeIcons() {
        if (getShowGridLayout()) {
            fReferencesGrid.enlargeIcons();
        }
        else {
            fReferencesTable.setLargeIcons(true);
        }
        updateIconSizeActions();
    }

    /**
     * Shrink the icons in the list.
     */
    private void shrinkIcons() {
        if (getShowGridLayout()) {
            fReferencesGrid.shrinkIcons();
        }
        else {
            fReferencesTable.setLargeIcons(false);
        }

        updateIconSizeActions();
    }

    private void setShowGridLayout(boolean showGrid) {
        if (showGrid) {
            fReferencesViewLayout.topControl = fReferencesGrid;
        }
        else {
            fReferencesViewLayout.topControl = fReferencesTable;
        }

        // Check-box actions flip their own state before run(). Setting both here keeps exactly one
        // of list and grid checked, even when the checked one is clicked again.
        fLayoutListAction.setChecked(!showGrid);
        fLayoutGridAction.setChecked(showGrid);

        fReferencesView.layout();

        updateIconSizeActions();
        updatePreviewVisibility();
    }

    private boolean getShowGridLayout() {
        // The top control of the stack is the only record of the current layout; the check states
        // of the two layout actions are derived from it.
        return fReferencesViewLayout.topControl == fReferencesGrid;
    }

    /**
     * Opens the file dialog and let the user select file references.
     */
    private void addReferencesByFileDialog() {
        if (fElement == null || isDisposed()) {
            return;
        }

        FileDialog dialog = new FileDialog(getShell(), SWT.OPEN | SWT.MULTI);
        dialog.open();

        String[] filenames = dialog.getFileNames();
        if (filenames == null || filenames.length == 0) {
            return;
        }

        String path = dialog.getFilterPath();
        try {
            // Handle all selected files as one compound edit.
            fDocument.startCompoundEdit();
            for (String filename : filenames) {
                // The dialog returns bare file names, so each name is joined with the dialog's
                // filter path. Names whose file does not exist are skipped.
                File file = new File(path, filename);
                if (!file.exists()) {
                    continue;
                }

                FileReference file_ref = ScriptElementFactory.createFileReferenceForPath(
                        this,
                        null,
                        fDocument,
                        file.getAbsolutePath());

                // Add the new file reference to the file references list.
                file_ref.moveIntoContainer(this, fElement.getFileReferences());

                // Make sure the new file is visible within the table and the grid.
                resetFilterToMakeElementVisible(file_ref);
            }
        } finally {
            fDocument.endCompoundEdit();
        }
    }

    private String getUrlFromClipboard() {
        Clipboard clipboard = null;
        try {
            clipboard = new Clipboard(getDisplay());
            String url = (String)clipboard.getContents(TextTransfer.getInstance());
            if (url == null) {
                return null;
            }

            if (url.toLowerCase().startsWith("www.")) {
                url = "http://" + url;
            }

            // Clipboard text that is not a URL yields null, which keeps the clipboard action
            // disabled.
            if (!StringUtils.isUrl(url)) {
                return null;
            }
            return url;
        }
        catch (Exception e) {
            sLogger.warn("Error trying to extract URL from system clipboard", e);
        }
        finally {
            if (clipboard != null) {
                clipboard.dispose();
            }
        }

        return null;
    }

    /**
     * Adds an URL from the system clipboard to the list of references.
     */
    private void addReferencesFromClipboard() {
        if (fElement == null || isDisposed()) {
            return;
        }

        addUrlReference(getUrlFromClipboard());
    }

    /**
     * Open a dialog which allows the user to enter a new URL.
     */
    private void addReferenceByDialog() {
        if (fElement == null || isDisposed()) {
            return;
        }

        RequestUrlDialog dialog = new RequestUrlDialog(getShell(), fI18n);
        if (dialog.open() != Window.OK) {
            return;
        }

        // Enter the URL.
        addUrlReference(dialog.getUrl());
    }

    /**
     * Add the given URL to the file references list of the currently selected element.
     * If the protocol is missing, we add http for the protocol.
     */
    private void addUrlReference(String url) {
        if (url == null || url.trim().length() == 0) {
            // No URL entered.
            return;
        }
        else if (StringUtils.isUrl(url) == false) {
            // Add http for the protocol.
            url = "http://" + url;
        }

        // Create a new file reference: 402 is the path, 409 the reference type.
        FileReference file_ref = ScriptElementFactory.createFileReference(null, fDocument);
        file_ref.setValue(this, PropertyIDs.FILE_PATH_ABSOLUTE, url);
        file_ref.setValue(this, PropertyIDs.REFERENCE_DATA_TYPE, "url");
        file_ref.moveIntoContainer(this, fElement.getFileReferences());

        // Make sure the new file is visible within the table and the grid.
        resetFilterToMakeElementVisible(file_ref);
    }

    /**
     * Add a file reference to an element in the given document.
     */
    private void addReferenceFromDocument(ScriptDocument referenceDocument) {
        if (fElement == null || isDisposed()) {
            return;
        }

        // Let the user select an element from the given document.
        PickElementDialog dialog = new PickElementDialog(getShell(), fI18n,
                fI18n.format(Messages.PICK_ELEMENT_FROM_DOCUMENT_TITLE),
                fI18n.format(Messages.PICK_ELEMENT_FROM_DOCUMENT_MESSAGE),
                null,
                referenceDocument);

        if (dialog.open() != Window.OK) {
            return;
        }

        // Get the selected element.
        ScriptElement selectedElement = dialog.getSelectedElement();
        if (selectedElement == null) {
            return;
        }

        // Add the reference to the selected element.
        ScriptElement reference = addReferenceFromDocument(this, referenceDocument, selectedElement, fDocument, fElement.getFileReferences());
        resetFilterToMakeElementVisible(reference);
    }

    /**
     * Add a file reference to the given element from the given document
     * to the given element.
     * The newly created reference is added to the given list.
     * Note that referenceDocument can be the same as fDocument if the element
     * originated from the document which holds the reference.
     */
    public static ScriptElement addReferenceFromDocument(Object fireEventSource,
                                                         ObriVikDocument referenceDocument,
                                                         ScriptElement movedElement,
                                                         ScriptDocument fDocument,
                                                         ScriptElementList references_list) {

        // Without an ID there is nothing to store in the reference, so null is returned.
        // resetFilterToMakeElementVisible() accepts null for this case.
        UUID elementUUID = movedElement.getID();
        if (elementUUID == null) {
            // We can't reference the element, without knowing its UUID.
            return null;
        }

        // Create a file reference and move it into this element.
        FileReference file_ref = ScriptElementFactory.createFileReference(null, fDocument);

        // Only set the file path of the document if the document is different
        // to the document in which this reference group operates.
        if (referenceDocument != fDocument) {
            String documentPath = referenceDocument.getFilePath();
            if (documentPath != null) {
                file_ref.setValue(fireEventSource, PropertyIDs.FILE_PATH_ABSOLUTE, documentPath);
            }
        }
        // Initialize the rest of the fields with information about the selected element:
        // 408 is the element UUID, 409 the reference type and 0 the name.
        file_ref.setValue(fireEventSource, PropertyIDs.REFERENCE_ID, elementUUID);
        // The simple class name is stored as the reference type, for example "Note" or "Plot".
        file_ref.setValue(fireEventSource, PropertyIDs.REFERENCE_DATA_TYPE, movedElement.getClass().getSimpleName());
        String refName = movedElement.getName();
        // References to another document are named with that document as a prefix. For example, an
        // element "Hero" in a document named "Pilot" becomes "Pilot: Hero". A blank document name
        // adds no prefix.
        if (referenceDocument != fDocument) {
            String documentName = referenceDocument.getName();
            if (documentName != null && documentName.trim().length() > 0) {
                refName = referenceDocument.getName().trim() + ": " + refName;
            }
        }
        file_ref.setValue(fireEventSource, PropertyIDs.NAME, refName);

        // Add the reference to the table.
        file_ref.moveIntoContainer(fireEventSource, references_list);

        return file_ref;
    }

    /**
     * Remove all selected references from the selected element.
     */
    private void deleteSelectedReferences() {
        ISelection selection = fReferencesTable.getSelection();
        if ((selection instanceof IStructuredSelection) == false) {
            return;
        }

        IStructuredSelection structured_selection = (IStructuredSelection)selection;
        // The selected references are collected into a separate list before any removal, so the
        // removal loop does not read the selection while the table reacts to the removals. Entries
        // that are not FileReference are ignored.
        List<FileReference> selected_references = new ArrayList<>();
        for (Object object : structured_selection) {
            if (object instanceof FileReference) {
                selected_references.add((FileReference)object);
            }
        }

        try {
            // All removals form one compound edit, so a single undo restores every deleted
            // reference. The finally block closes the edit even if a removal throws.
            fDocument.startCompoundEdit();
            for (FileReference reference : selected_references) {
                reference.removeFromContainer(this, null);
            }
        } finally {
            fDocument.endCompoundEdit();
        }
    }

    /**
     * Reset the filter (remove it) so that all given elements are visible.
     */
    private void resetFilterToMakeElementsVisible(ScriptElementList elements) {
        // The search text is cleared at most once. After the first element that was hidden
        // triggers the reset, the rest are not checked.
        for (ScriptElement element : elements) {
            if (resetFilterToMakeElementVisible(element)) {
                break;
            }
        }
    }

    /**
     * Reset the filter (remove it) so that the given element is visible.
     * Return true if the filter was resetted.
     */
    private boolean resetFilterToMakeElementVisible(ScriptElement element) {
        if (element == null) {
            return false;
        }

        // The filter is asked directly for this element. Only when it would hide the element is
        // the search text cleared, which refreshes both views through the modify listener.
        if (fSearchFilter.select(null, null, element) == false) {
            fSearchText.setText("");
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Check which sort mode must be displayed.
     */
    private void updateSortMode() {
        ReferenceSortMode globalSortMode = fDocument.getGlobalReferenceSortMode();
        // An element that has been sorted by hand ignores the document's global mode and always
        // shows MANUALLY.
        if (fElement != null && !fElement.useGlobalSortMode()) {
            globalSortMode = ReferenceSortMode.MANUALLY;
        }

        // With no global mode and no element override, fSortMode keeps its previous value and the
        // actions and comparator are left as they are.
        if (globalSortMode == null) {
            return;
        }
        else if (fSortMode != null && fSortMode.equals(globalSortMode)) {
            // Don't update the sort mode if no change happened.
            return;
        }

        fSortMode = globalSortMode;

        updateSortModeActions();
        updateComparator();
    }

    /**
     * Update all sort mode actions. Check/uncheck them, depending on what
     * the current sort mode is.
     */
    private void updateSortModeActions() {
        for (SortModeAction action : fSortModeActions) {
            action.setChecked(fSortMode == action.getSortMode());
        }
    }

    /**
     * Return the comparator to use to sort the elements of the table.
     */
    private Comparator<String> getComparator() {
        return fDocument.getReferenceComparator(fElement);
    }

    /**
     * Update the comparator in the table and the grid depending on the
     * current sort mode.
     */
    private void updateComparator() {
        Runnable runnable = new Runnable() {
            @SuppressWarnings("unchecked")
            public void run() {
                // Document events can arrive after either view has been disposed. In that case no
                // comparator is set.
                if (fReferencesGrid.isDisposed() || fReferencesTable.isDisposed()) {
                    return;
                }
                // Each view receives its own comparator from the document, based on the current
                // element.
                fReferencesGrid.setComparator(getComparator());
                fReferencesTable.setComparator(getComparator());
            }
        };

        runnable.run();
    }

    /**
     * Apply the currently selected sort mode and manually order the elements
     * of currently selected element.
     */
    private void applySortingAndSetManually() {
        // Called just before a drop. The references are first stored in the order the comparator
        // currently shows, as one undoable edit, and the element is then switched to manual
        // sorting. This way the dropped items land relative to what the user sees, not relative to
        // the stored order. fElement must be non-null here.
        try {
            // Don't update the tables until the elements have been sorted.
            fReferencesTable.setElementAddedRemovedSuspended(true);

            // Get the sorted elements (from the comparator which is used by
            // the table).
            ScriptElementList references = fElement.getFileReferences();
            ScriptElementList sortedReferences = ScriptDocument.getSortedElements(references, getComparator());

            // Now change the sort order of the element.
            SortElementListEdit edit = new SortElementListEdit(fI18n, references, sortedReferences);
            fElement.undoableEditHappened(new UndoableEditEvent(this, edit));

            // After a manual sorting, we no longer use the document's global sort mode.
            fElement.setUseGlobalSortMode(this, false);
        } finally {
            // Runs in finally so table updates resume even if sorting or the edit throws;
            // otherwise the table would stop reacting to added and removed elements.
            fReferencesTable.setElementAddedRemovedSuspended(false);
        }
    }

    /**
     * A Class that listens on the selection changes and retrieves references
     * so that the ReferencesGroup can update it's preview.
     */
    private class SelectionListener implements ISelectionChangedListener {

        public void selectionChanged(SelectionChangedEvent event) {
            // Update the preview image.
            ISelection selection = event.getSelection();
            FileReference reference = fReferencesTable.getSelectedReference(selection);
            previewReference(reference);

            // Update the selection in the grid.
            if (selection instanceof IStructuredSelection) {
                IStructuredSelection structuredSelection = (IStructuredSelection)selection;
                List<ScriptElement> elements = new ArrayList<>();
                for (Object obj : structuredSelection.toArray()) {
                    if (obj instanceof ScriptElement) {
                        elements.add((ScriptElement)obj);
                    }
                }

                fReferencesGrid.setSelection(elements);
            }
        }
    }

    /**
     * Class which tests if a reference or URL matches the search value.
     */
    private class ReferenceSearchFilter extends SearchFilter {

        protected String getSearchString() {
            return fSearchText.getText();
        }

        protected boolean isElement(Object object) {
            return object instanceof FileReference;
        }

        protected String[] getObjectStringProperties(Object object) {
            // isElement() restricts this method to FileReference objects, so the cast holds.
            FileReference fileReference = (FileReference)object;

            // URLs are searched by their stored path or URL; all other references are searched by
            // name.
            if (fileReference.isUrl()) {
                return new String[]{fileReference.getValue(PropertyIDs.FILE_PATH_ABSOLUTE, "")};
            }
            else {
                return new String[]{fileReference.getName()};
            }
        }
    }

    private class ReferenceSortModeAction extends SortModeAction {

        public ReferenceSortModeAction(String text, ScriptDocument document, int propertyID, SortMode sortMode) {
            super(text, document, propertyID, sortMode);
        }

        public void run() {
            // The global sort mode change from super.run() and the element's switch back to the
            // global mode are grouped into one compound edit, labelled with this action's text, so
            // a single undo reverts both.
            try {
                fDocument.startCompoundEdit();
                super.run();

                // The element uses the global sort mode.
                if (fElement != null) {
                    fElement.setUseGlobalSortMode(this, true);
                }
            } finally {
                fDocument.endCompoundEdit(getText());
            }

        }
    }
}
