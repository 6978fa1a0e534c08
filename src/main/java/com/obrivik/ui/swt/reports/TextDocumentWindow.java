/*
 * Provides a window for editing a single TextDocument, with file, edit and text menus, a toolbar
 * and a TextDocumentView as its only content. The constructor builds the per-window actions and a
 * document listener, then adds the menu bar; createContents later builds the toolbar and view and
 * lets the view fill both the toolbar and the Text menu. Saving goes through saveDocument, which
 * builds an exporter, asks for a path when needed, appends the exporter's extension and hands off
 * to the inherited overload. Closing confirms unsaved changes, then detaches the listener and
 * disposes the actions and toolbar before reporting the window closed.
 */
package com.obrivik.ui.swt.reports;

import com.obrivik.exporters.ExportLevel;
import com.obrivik.exporters.Exporter;
import com.obrivik.exporters.ExporterFactory;
import com.obrivik.exporters.ExporterInfo;
import com.obrivik.exporters.FileOutputStreamProvider;
import com.obrivik.exporters.FinalDraftExporter;
import com.obrivik.exporters.NativeExporter;
import com.obrivik.exporters.PDFExporter;
import com.obrivik.exporters.SimpleTextDocumentLayouter;
import com.obrivik.exporters.epub.EpubExporter;
import com.obrivik.model.PropertyIDs;
import com.obrivik.model.TextDocument;
import com.obrivik.model.TextDocumentListener;
import com.obrivik.model.compound_text.CompoundDocumentCreator;
import com.obrivik.model.property.TextProperty;
import com.obrivik.model.textsettings.TextSettings;
import com.obrivik.text.languagetool.LanguageToolChecker;
import com.obrivik.text.pagemodel.PageModel;
import com.obrivik.ui.swt.DocumentWindow;
import com.obrivik.ui.swt.ObriVik;
import com.obrivik.ui.swt.EditActions;
import com.obrivik.ui.swt.Keybindings;
import com.obrivik.ui.swt.Messages;
import com.obrivik.ui.swt.settings.DocumentSettings;
import com.obrivik.ui.swt.settings.Settings;
import com.obrivik.ui.swt.util.IconAction;
import com.obrivik.ui.swt.util.PrintRenderer;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ContributionManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.printing.PrinterData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.ToolBar;

public class TextDocumentWindow extends DocumentWindow {
	
	private Composite							fContents;
	/**
	 * Stays null until createTopArea runs, and is set back to null on close.
	 */
	private ToolBarManager						fToolBarManager;
	/**
	 * Created only in createContents, so the focus, activation and find handlers that dereference
	 * it rely on the contents already existing.
	 */
	private TextDocumentView					fTextDocumentView;
	/**
	 * Created empty in the constructor so createMenuManager can add it; the view fills it later in
	 * createContents.
	 */
	private MenuManager							fTextMenuManager;
	private final TextDocument 					fDocument;
	private final TextDocumentListener			fDocumentListener;
	private final LanguageToolChecker			fLanguageToolChecker;
	/**
	 * Null until the first print; it holds the printer data returned by PrintRenderer, and the
	 * next print starts from it.
	 */
	private PrinterData							fPrinterData;
	
	/**
	 * The New and Open actions are the shared static actions from ObriVik, not per-window
	 * instances.
	 */
	private final Action						fNewAction;
	private final Action						fOpenAction;
    private final Action                        fSaveAsAction;
    private final Action                        fSaveAction;
    private final Action                        fPrintAction;
    private final Action                        fExportPDFAction;
    private final Action                        fMinimizeAction;
    private final Action                        fCloseAction;
	
	private final EditActions					fEditActions;

	public TextDocumentWindow(TextDocument document, CompoundDocumentCreator cdc, LanguageToolChecker languageToolChecker,
			Settings appSettings, int editCounterOnLastSave) {
		// The base class gets the document's own i18n and edit manager, so undo and redo act on
		// this document.
		super(document.getI18n(), cdc, appSettings, document.getEditManager(), editCounterOnLastSave);
		
		fDocument = document;
		fLanguageToolChecker = languageToolChecker;
		
		fNewAction = ObriVik.sNewAction;
		fOpenAction = ObriVik.sOpenAction;
        // Save As always opens the dialog with the native exporter, while plain Save opens it only
        // when the document has no path yet.
        fSaveAsAction = new IconAction(fI18n.format(Messages.MAIN_WINDOW_SAVE_AS), "document save as") {
            @Override
            public void run() {
                saveDocument(true, NativeExporter.getExporterInfo());
            }
        };
        fSaveAction = new IconAction(fI18n.format(Messages.MAIN_WINDOW_SAVE), "document save") {
            @Override
            public void run() {
                saveDocument(false, NativeExporter.getExporterInfo());
            }
        };
        fPrintAction = new IconAction(fI18n.format(Messages.MAIN_WINDOW_PRINT), "document print") {
            @Override
            public void run() {
                printDocument();
            }
        };
        // PDF export always opens the save dialog, because it passes true with the PDF exporter
        // info.
        fExportPDFAction = new IconAction(fI18n.format(Messages.MAIN_WINDOW_EXPORT_AS_PDF), "document export pdf") {
            @Override
            public void run() {
                saveDocument(true, PDFExporter.getExporterInfo());
            }
        };
        fMinimizeAction = new Action(fI18n.format(Messages.MAIN_WINDOW_MINIMIZE), Action.AS_PUSH_BUTTON) {
            @Override
            public void run() {
                getShell().setMinimized(true);
            }
        };
        fCloseAction = new IconAction(fI18n.format(Messages.GENERAL_CLOSE), "close", "document close") {
            @Override
            public void run() {
                getShell().close();
            }
        };
		
		// Find is routed to the text view; the changes menu stays empty.
		fEditActions = new EditActions(fI18n, Display.getCurrent()) {
			@Override
			protected void showFindInterface() {
				fTextDocumentView.showFindInterface();
			}
			
			@Override
			protected void fillChangesMenu(ContributionManager mgr) {
				// In this editor we do no change tracking
			}
		};
		
		fTextMenuManager = new MenuManager(fI18n.format(Messages.TEXT_DOCUMENT_MENU_TEXT));
		
		// Only save and file-path changes need a visible reaction here: the modified marker and
		// the window title. Language and layout changes are ignored.
		fDocumentListener = new TextDocumentListener() {
			
			@Override
			public void documentSaved() {
				updateShellModifiedIndication(getShell());
			}
			
			@Override
			public void documentLanguageChanged() {
			}
			
			@Override
			public void documentFilePathChanged() {
				updateWindowTitle();
			}

			@Override
			public void textLayoutSettingsChanged(TextSettings settings, long changeId) {
			}
		};
		
		// Paired with removeListener in canHandleShellCloseEvent; both must stay in step or the
		// document keeps a reference to a closed window.
		fDocument.addListener(fDocumentListener);
		
	    // SWT.MOD1 is Command on macOS and Ctrl elsewhere; Save As adds MOD2, the Shift key.
	    fSaveAsAction.setAccelerator(SWT.MOD1 | SWT.MOD2 | 'S');
        fSaveAction.setAccelerator(SWT.MOD1 | 'S');
        fPrintAction.setAccelerator(SWT.MOD1 | 'P');
        fPrintAction.setToolTipText(fI18n.format(Messages.MAIN_WINDOW_PRINT_TOOL_TIP));
        fExportPDFAction.setAccelerator(SWT.MOD1 | 'E');
        fExportPDFAction.setToolTipText(fI18n.format(Messages.MAIN_WINDOW_EXPORT_PDF_TOOL_TIP));
        fMinimizeAction.setAccelerator(SWT.MOD1 | 'M');
        fCloseAction.setAccelerator(SWT.MOD1 | 'W');
		
		// Sets the initial undo/redo state before the menu bar that shows these actions is built.
		updateUndoState();
		
		initUI();
	}

	@Override
	protected EditActions getEditActions() {
		return fEditActions;
	}
	
	@Override
	public DocumentSettings getDocumentSettings() {
		// This editor has no per-document settings, so it returns null.
		return null;
	}
	
	@Override
	protected boolean saveNativeDocument() {
		// This is a plain save with the native exporter; a dialog appears only if the document has
		// never been saved.
		return saveDocument(false, NativeExporter.getExporterInfo());
	}
	
	@Override
	protected void documentSaveProgressStarted() {
		// TODO: Show progress indication
	}
	
	@Override
	protected void documentSaveProgressFinished() {
		// TODO: Show progress indication
	}
	
	@Override
	public void focusControlChanged(Control panelView, Control focusControl) {
		// Once closing has started, focus changes are ignored, since teardown is under way.
		if (fQuitting) {
			return;
		}
		
		fTextDocumentView.focusControlChanged(focusControl);
	}

	@Override
	protected void shellActivated() {
		registerKeybindings();		// The last activated window will receive keyboard events
		fTextDocumentView.setFocus();		// Init focus default location
	}
	
	@Override
	protected void shellDeactivated() {
		// Since the actions are global, the visible window will keep the action handlers
	}

	private void initUI() {
		// JFace's addMenuBar builds the menu through createMenuManager, which adds fNewAction
		// directly; this guard skips the menu bar when the shared action is absent.
		if( fNewAction != null ) {// Make sure to init actions...
			addMenuBar();
		}
	}
	
	@Override
	public final TextDocument getDocument() {
		return fDocument;
	}
	
	@Override
	public final boolean saveDocument(boolean forceSaveDialog, ExporterInfo exporterInfo) {
		String filePath = fDocument.getFilePath();
		
		// The same stream provider goes to the exporter and to the inherited save, so both write
		// through one provider.
		FileOutputStreamProvider streamProvider = new FileOutputStreamProvider();
		Exporter exporter = new ExporterFactory(fCompoundDocumentCreator, fI18n).createExporter(
				exporterInfo, streamProvider);
		
		exporter.setExportOptions(createExportOptions());
		
		// A missing path forces the dialog, and the flag is set to true so the inherited save
		// treats the call as Save As.
		if (forceSaveDialog || filePath == null) {
			forceSaveDialog = true;
			filePath = runSaveDialog(filePath, exporterInfo, null);
		}
		
		// A cancelled dialog yields null, so nothing is written and false is returned.
		if (filePath == null) {
			return false;
		}
		
		String extension = exporterInfo.getFileExtension();
		// The check is case-sensitive. With an extension ".x", "/a/b" becomes "/a/b.x", "/a/b.x"
		// is left as is, and "/a/b.X" becomes "/a/b.X.x".
		if (!filePath.endsWith(extension)) {
			filePath += extension;
		}
		
		return saveDocument(filePath, forceSaveDialog, streamProvider, exporter);
	}
	
	@Override
	protected boolean acceptsExportInfo(ExporterInfo exporterInfo) {
		// Exporter classes are compared by identity, so only the two named classes are excluded
		// from the script-level exporters.
		return exporterInfo.supportsLevel(ExportLevel.SCRIPT)
				&& FinalDraftExporter.class != exporterInfo.getExporterClass() // Must be SCRIPT level, but we don't want to export FD
				&& EpubExporter.class != exporterInfo.getExporterClass();
	}
	
	public final void printDocument() {
		// The text to print is the value of the document's TEXT property, laid out with a page
		// model from the default text settings.
		TextProperty bookProperty = (TextProperty) fDocument.findProperty(PropertyIDs.TEXT);
			
		PageModel pageModel = fDocument.getDefaultTextSettings().createPageModel(false, true);
		final SimpleTextDocumentLayouter textLayouter = new SimpleTextDocumentLayouter(
				bookProperty.getValue(), pageModel, Display.getCurrent());
		
		// The page count is computed before the dialog so the renderer knows the page range up
		// front.
		int pageCount = textLayouter.countPages();
		// The printer data passed in is replaced by the returned value, so each print dialog opens
		// with the previous choice.
		fPrinterData = PrintRenderer.print(
				fDocument.getName(), textLayouter, pageCount, getShell(), fPrinterData, fI18n);
	}
	
	@Override
	protected MenuManager createMenuManager() {
		MenuManager result = super.createMenuManager();
		
		// We add the file menu first because we need to append the export menu to it
		MenuManager fileMenu = new MenuManager(fI18n.format(Messages.MAIN_WINDOW_FILE));
        fileMenu.add(fNewAction);
        fileMenu.add(fOpenAction);
        fileMenu.add(new Separator());
        fileMenu.add(fSaveAction);
        fileMenu.add(fSaveAsAction);
        fileMenu.add(fExportPDFAction);
		MenuManager exportManager = new MenuManager(fI18n.format(Messages.MAIN_WINDOW_EXPORT_AS));
		fillExportMenuManager(exportManager);
		fileMenu.add(exportManager);
		fileMenu.add(new Separator());
        fileMenu.add(fPrintAction);
        fileMenu.add(new Separator());
        fileMenu.add(fMinimizeAction);
        fileMenu.add(fCloseAction);
        // Quit is added to the File menu only when not running on macOS.
        if (!ObriVik.runsOnMacOSX()) {
            fileMenu.add(ObriVik.sQuitAction);
        }
		result.add(fileMenu);
		
		MenuManager editMenu = new MenuManager(fI18n.format(Messages.MAIN_WINDOW_EDIT));
		editMenu.add(fUndoRedoActions.getUndoAction());
		editMenu.add(fUndoRedoActions.getRedoAction());
		editMenu.add(new Separator());
		fEditActions.fill(editMenu);
		
		result.add(editMenu);
		
		// This manager may still be empty here; createContents fills it and then refreshes its
		// parent.
		result.add(fTextMenuManager);
		
		// Forces all contributed items to be rebuilt so the new menus appear at once.
		result.updateAll(true);
		return result;
	}
	
	private void createTopArea() {
		ToolBar toolBar = getShell().getToolBar(); // Check if e(fx)clipse provides a programmer accessible toolbar
		
		// Without a native toolbar, one is created as the first row of the grid, grabbing width
		// but not height.
		if (toolBar == null) {
			toolBar = new ToolBar(fContents, SWT.FLAT | SWT.RIGHT);
			GridData gd = new GridData(SWT.FILL, SWT.FILL, true, false);
			toolBar.setLayoutData(gd);
		}
		
		fToolBarManager = new ToolBarManager(toolBar);
	}

	@Override
	protected Control createContents(Composite parent) {
		fContents = new Composite(parent, SWT.NONE);
		fContents.setLayoutDeferred(true);
		
		GridLayout gl = new GridLayout();
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		fContents.setLayout(gl);
		
		createTopArea();
		
		fTextDocumentView = new TextDocumentView(this, fContents, fDocument, fLanguageToolChecker, fAppSettings);
		fTextDocumentView.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		fTextDocumentView.fillToolBarManager(fToolBarManager);
		// The toolbar widgets are created only on update(true) after the view has contributed its
		// items.
		fToolBarManager.update(true);
		
		fTextDocumentView.fillMainMenu(fTextMenuManager);
		// The menu is refreshed only when it is already attached to a menu bar.
		if (fTextMenuManager.getParent() != null) {
			fTextMenuManager.getParent().update(true);
		}
		
		updateEditActions();
		
		fContents.setLayoutDeferred(false);
		
		// Replaces the parent's layout so that fContents always fills the shell's client area.
		parent.setLayout(new ContentsLayout());
		if (ObriVik.runsOnMacOSX()) { // Fix erroneous layout on MacOS (?)
			parent.layout(true, true);
		}
		return fContents;
	}
	
	@Override
	protected boolean canHandleShellCloseEvent() {
		// Returns false to keep the window open when the user does not confirm discarding changes.
		if (!confirmUnsafedChanges()) {
			return false;
		}
		
		// Set before teardown so that focus events fired while hiding are ignored.
		fQuitting = true;

		// The shell is hidden with layout deferred, so the disposal steps below do not trigger
		// visible relayouts.
		getShell().setLayoutDeferred(true);
		getShell().setVisible(false);
		
		disposed(); // Cancel progress dialogs if necessary
		
		fDocument.removeListener(fDocumentListener);
		
		fEditActions.dispose();
		
		ObriVik.mainWindowClosed(this);
		
		// The toolbar manager is null if the contents were never created, or if it was already
		// disposed.
		if (fToolBarManager != null) {
			fToolBarManager.dispose();
			fToolBarManager = null;
		}
		
		return true;
	}
	
	@Override
	protected void registerKeybindings() {
		// This runs on each shell activation, so the most recently activated window owns the
		// shared key bindings, including New and Open.
		super.registerKeybindings();
		
		Keybindings.registerAction(fNewAction);
		Keybindings.registerAction(fOpenAction);
		Keybindings.registerAction(fSaveAction);
		Keybindings.registerAction(fSaveAsAction);
		Keybindings.registerAction(fPrintAction);
		Keybindings.registerAction(fExportPDFAction);
		Keybindings.registerAction(fMinimizeAction);
		Keybindings.registerAction(fCloseAction);
	}
	
	/**
	 * Ignores the composite passed in and always sizes fContents to the whole client area of the
	 * shell; the preferred size comes from fContents.
	 */
	private class ContentsLayout extends Layout {
		
		@Override
		protected void layout(Composite composite, boolean flushCache) {
			// Uses the shell's client area rather than the composite's own size.
			Rectangle clientArea = getShell().getClientArea();
			fContents.setSize(clientArea.width, clientArea.height);
		}
		
		@Override
		protected Point computeSize(Composite composite, int wHint, int hHint, boolean flushCache) {
			return fContents.computeSize(wHint, hHint, flushCache);
		}
		
	}
	
	@Override
	protected void leaveFullscreen() {
		// TODO: Leave full screen mode
	}

}
