/*
 * An abstract JFace window that shows one document and holds the save, export, window-placement
 * and close-confirmation logic its subclasses share. An edit listener registered in the
 * constructor keeps the undo/redo actions and the shell's modified marker in step with the
 * document. Saving and exporting run in order: runSaveDialog picks a path, an exporter is chosen
 * for it, and saveDocument(path, ...) writes through a temporary file that is then renamed over
 * the target. configureShell places the shell from document settings, then application settings,
 * then a computed default. Closing the shell goes through the shell listener, and unsaved changes
 * are confirmed before the window goes away.
 */
package com.obrivik.ui.swt;

import com.obrivik.edit.EditManager;
import com.obrivik.edit.UndoProgressEvent;
import com.obrivik.exporters.ExportLevel;
import com.obrivik.exporters.ExportOptions;
import com.obrivik.exporters.Exporter;
import com.obrivik.exporters.ExporterFactory;
import com.obrivik.exporters.ExporterInfo;
import com.obrivik.exporters.FileOutputStreamProvider;
import com.obrivik.exporters.FinalDraftExporter;
import com.obrivik.exporters.NativeExporter;
import com.obrivik.exporters.PDFExporter;
import com.obrivik.exporters.TextExporter;
import com.obrivik.exporters.epub.EpubExporter;
import com.obrivik.i18n.I18n;
import com.obrivik.model.ObriVikDocument;
import com.obrivik.model.SavedFileInfo;
import com.obrivik.model.compound_text.CompoundDocumentCreator;
import com.obrivik.ui.swt.dialogs.EpubExportArgumentsDialog;
import com.obrivik.ui.swt.settings.DocumentSettings;
import com.obrivik.ui.swt.settings.Settings;
import com.obrivik.ui.swt.util.ShellProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.ApplicationWindow;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.ShellListener;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

/**
 * Subclasses supply the document, its settings, native saving, edit actions and shell activation
 * handling, and this class builds the shared behaviour on those hooks.
 */
public abstract class DocumentWindow extends ApplicationWindow implements ShellProvider {
	
	/**
	 * Bit flag tested against fFlags in configureShell; when it is set, the stored maximized state
	 * is not applied to the shell.
	 */
	public static final int DO_NOT_MAXIMIZE = 1 << 0;

	protected final int fFlags;
	protected final I18n fI18n;
	protected final Settings fAppSettings;
	protected final CompoundDocumentCreator fCompoundDocumentCreator;
	protected boolean fQuitting  = false;
	/**
	 * Set only after a successful non-native export; the unsaved-changes prompt uses it to pick
	 * its message for a document that has never been saved natively.
	 */
	protected boolean fDocumentWasExported = false;
	
	private final EditManager fEditManager;
	/**
	 * Kept in a field so disposed() can remove the same listener instance that the constructor
	 * added.
	 */
	private final EditManager.EditListener fEditListener;

	protected final UndoRedoActions fUndoRedoActions;

	public DocumentWindow(I18n i18n, CompoundDocumentCreator compoundDocumentCreator, Settings appSettings, EditManager editManager, int flags) {
		// A null parent makes this a top-level window.
		super(null);
		
		fI18n = i18n;
		fAppSettings = appSettings;
		fCompoundDocumentCreator = compoundDocumentCreator;
		fFlags = flags;
		fEditManager = editManager;
		// Only two callbacks act: updateEditState refreshes the undo actions and the modified
		// marker, and editAdded records the edit time; the undo progress callbacks do nothing.
		fEditListener = new EditManager.EditListener() {
			public void updateEditState() {
				DocumentWindow.this.updateUndoState();
			}
			public void undoRedoAboutToHappen() {
			}
			public void editAdded() {
				ObriVik.updateLastEditTime();
			}
			public void undoProgressStarted(UndoProgressEvent event) {
			}
			public void undoProgressFinished(UndoProgressEvent event) {
			}
		};
		// The edit manager keeps this listener until disposed() removes it.
		fEditManager.addEditListener(fEditListener);
		
		fUndoRedoActions = new UndoRedoActions(fI18n, fEditManager);
	}
	
	/**
	 * Counterpart to the constructor's addEditListener; it must run when the window goes away or
	 * the edit manager keeps calling into it.
	 */
	protected void disposed() {
		fEditManager.removeEditListener(fEditListener);
	}
	
	/**
	 * Returns the i18n for this document window
	 */
	public final I18n getI18n() {
		return fI18n;
	}
	
	//interface
	public abstract ObriVikDocument getDocument();
	public abstract DocumentSettings getDocumentSettings();
	protected abstract boolean saveNativeDocument();
	protected abstract void documentSaveProgressStarted();
	protected abstract void documentSaveProgressFinished();
	protected abstract void leaveFullscreen();
	
	/**
	 * Called when undo / redo state changed.
	 */
	protected final void updateUndoState() {
		// The shell is null until the window has been created, so before that only the undo
		// actions are refreshed.
		if (getShell() != null) {
			updateShellModifiedIndication(getShell());
		}

		fUndoRedoActions.updateUndoState();
	}
	
	protected abstract EditActions getEditActions();
	public final void updateEditActions() {
		getEditActions().updateActions();
	}
	
	protected void registerKeybindings() {
		// Clears every binding first, so this must run before any other registration that should
		// survive.
		Keybindings.clear();
		Keybindings.registerAction(fUndoRedoActions.getUndoAction());
		Keybindings.registerAction(fUndoRedoActions.getRedoAction());
		Keybindings.registerAction(fUndoRedoActions.getRedoAllAction());
		// On Windows redo also gets Mod1+Shift+Z; elsewhere undo gets Mod1+Y and redo gets
		// Mod1+Shift+Y on top of the actions' own accelerators. Edit actions register last.
		if (ObriVik.runsOnWindows())
			Keybindings.registerAction(fUndoRedoActions.getRedoAction(), SWT.MOD1 | SWT.SHIFT | 'Z');
		else {
			Keybindings.registerAction(fUndoRedoActions.getUndoAction(), SWT.MOD1 | 'Y');
			Keybindings.registerAction(fUndoRedoActions.getRedoAction(), SWT.MOD1 | SWT.SHIFT | 'Y');
		}
		getEditActions().registerKeybindings();
	}
	
	/**
	 * Returns the chosen path, or null when the window has no usable shell or the user cancels.
	 * With exporterInfo the dialog offers that format plus all files; without it, every format
	 * supporting preferredExportLevel.
	 */
	protected String runSaveDialog(String saveAsFileName, final ExporterInfo exporterInfo, final ExportLevel preferredExportLevel) {
		Shell shell = getActiveShell();
		if (shell != null && !shell.isDisposed()) {
			FileDialog dialog = new FileDialog(shell, SWT.SAVE | SWT.SHEET);
			// Only the native exporter gives the dialog the Save title; every other case,
			// including no exporter, gets Export.
			if (exporterInfo != null && exporterInfo.getExporterClass() == NativeExporter.class)
				dialog.setText(fI18n.format(Messages.MAIN_WINDOW_SAVE));
			else
				dialog.setText(fI18n.format(Messages.MAIN_WINDOW_EXPORT));
			// Stays null when exporterInfo is given; it is read only in the branch below that runs
			// when exporterInfo is null.
			String[] extensions = null;
			if (exporterInfo != null) {
				dialog.setFilterExtensions(new String[] {
						"*" + exporterInfo.getFileExtension(),
						"*.*"
				});
				dialog.setFilterNames(new String[] {
						getExporterFileFilterName(exporterInfo),
						fI18n.format(Messages.MAIN_WINDOW_ALL_FILES)
				});
			} else {
				// Lists only the formats that support the requested level, and this branch adds no
				// "all files" entry.
				ExporterFactory exporterFactory = new ExporterFactory(fCompoundDocumentCreator, fI18n);
				List<String> extensionsLst = new ArrayList<String>();
				List<String> namesLst = new ArrayList<String>();
				for (ExporterInfo info : exporterFactory.getExporterInfos())
					if (info.supportsLevel(preferredExportLevel)) {
						extensionsLst.add("*" + info.getFileExtension());
						namesLst.add(getExporterFileFilterName(info));
					}
				extensions = extensionsLst.toArray(new String[extensionsLst.size()]);
				dialog.setFilterExtensions(extensions);
				dialog.setFilterNames(namesLst.toArray(new String[namesLst.size()]));
			} //if-else
			// The suggested name defaults to the document name. A saveAsFileName with a directory
			// part sets the dialog folder and, if something follows the last separator, the name
			// too.
			String fileName = getDocument().getName();
			if (saveAsFileName != null) {
				int slashIndex = saveAsFileName.lastIndexOf(File.separator);
				// Example with "/" as the separator: "/docs/a.txt" gives folder "/docs" and name
				// "a.txt". "/docs/" sets the folder but keeps the document name, because nothing
				// follows the separator.
				if (slashIndex > 0) {
					dialog.setFilterPath(saveAsFileName.substring(0, slashIndex));
					if (slashIndex + 1 < saveAsFileName.length())
						fileName = saveAsFileName.substring(slashIndex + 1);
				} //if
			}
			// Drops the extension so the dialog shows a base name: "a.txt" becomes "a".
			int dotIndex = fileName.lastIndexOf('.');
			if (dotIndex >= 0)
				fileName = fileName.substring(0, dotIndex);
			dialog.setFileName(fileName);
			String result = dialog.open();
			if (result != null) {
				try {
					// With a fixed exporter the list of accepted extensions is empty, so only that
					// exporter's extension is checked or appended.
					if (exporterInfo != null)
						result = extendBySupportedExtension(result, new String[0], exporterInfo.getFileExtension());
					else {
						// The chosen filter's pattern minus its leading "*" becomes the default
						// extension: "*.txt" gives ".txt".
						int filterIndex = dialog.getFilterIndex();
						if (filterIndex >= 0 && filterIndex < extensions.length)
							result = extendBySupportedExtension(result, extensions, extensions[filterIndex].substring(1));
					} //if-else
				} catch (Exception e) {
					// On any failure the path is returned exactly as the user typed it.
					Logger.getLogger(DocumentWindow.class).debug("Failed to ensure file extension", e);
					//do NOT append an extension by force
				}
			}
			return result;
		} //if
		return null;
	}
	
	/**
	 * Fills the %AppName% and %Extension% placeholders of the exporter's localized filter label.
	 */
	private String getExporterFileFilterName(ExporterInfo exporterInfo) {
		return fI18n.format(exporterInfo.getFileFilterName())
			.replace("%AppName%", "ObriVik")
			.replace("%Extension%", "*" + exporterInfo.getFileExtension())
			;
	}

	/**
	 * Returns the path unchanged if its extension equals any entry without its leading "*", or if
	 * it already ends with defaultExtension; otherwise it appends defaultExtension. With
	 * {"*.txt","*.rtf"} and ".txt", "a.rtf" stays as it is and "a" becomes "a.txt".
	 */
	protected static String extendBySupportedExtension(String path, String[] extensions, String defaultExtension) {
		String fileExtension = getFileExtension(path);
		//do we have a supported file format?
		for (int i=0; i<extensions.length; i++) {
			if (extensions[i].substring(1).equals(fileExtension))
				return path;
		} //for
		//is defaultExtension specified?
		if (path.endsWith(defaultExtension))
			return path;
		Logger.getLogger(DocumentWindow.class).debug("Completing path with default file extension: " + defaultExtension);
		path += defaultExtension;
		return path;
	}
	
	/**
	 * Returns everything from the last dot onward, dot included, or null when the path has no dot.
	 */
	protected static String getFileExtension(String path) {
		String result = null;
		int dotIndex = path.lastIndexOf('.');
		if (dotIndex >= 0)
			result = path.substring(dotIndex);
		return result;
	}
	
	/**
	 * Builds a suggested export path by putting the localized level label before the extension. A
	 * null path stays null, and a level with no case below leaves the label empty.
	 */
	protected String addExportKindToPath(String path, ExportLevel preferredExportLevel) {
		if (path == null)
			return null;
		String prefferedExportLevelText = "";
		switch (preferredExportLevel) {
			case EXPOSE:
				prefferedExportLevelText = fI18n.format(Messages.EXPORT_LEVEL_DIALOG_EXPOSE);
				break;
			case TREATMENT:
				prefferedExportLevelText = fI18n.format(Messages.EXPORT_LEVEL_DIALOG_TREATMENT);
				break;
			case SCRIPT:
				prefferedExportLevelText = fI18n.format(Messages.EXPORT_LEVEL_DIALOG_SCRIPT);
				break;
			case CHARACTERS_ALL_PROPERTIES:
				prefferedExportLevelText = fI18n.format(Messages.EXPORT_ADDITION_CHARACTERS);
				break;
			case CHARACTERS_DESCRIPTIONS:
				prefferedExportLevelText = fI18n.format(Messages.EXPORT_ADDITION_CHARACTER_DESCRIPTIONS);
				break;
			case IDEAS:
				prefferedExportLevelText = fI18n.format(Messages.EXPORT_ADDITION_IDEAS);
				break;
			case LOCATIONS_ALL_PROPERTIES:
				prefferedExportLevelText = fI18n.format(Messages.EXPORT_ADDITION_LOCATIONS);
				break;
			case LOCATIONS_DESCRIPTIONS:
				prefferedExportLevelText = fI18n.format(Messages.EXPORT_ADDITION_LOCATION_DESCRIPTIONS);
				break;
			case PLOTS_ALL_PROPERTIES:
				prefferedExportLevelText = fI18n.format(Messages.EXPORT_ADDITION_STORYLINES);
				break;
			case PLOTS_DESCRIPTIONS:
				prefferedExportLevelText = fI18n.format(Messages.EXPORT_ADDITION_STORYLINE_DESCRIPTIONS);
				break;
			case OUTLINES_STEPS:
				prefferedExportLevelText = fI18n.format(Messages.EXPORT_LEVEL_DIALOG_OUTLINES_STEPS);
				break;
			case OUTLINES_STEPS_AND_SCENES:
				prefferedExportLevelText = fI18n.format(Messages.EXPORT_LEVEL_DIALOG_OUTLINES_STEPS_AND_SCENES);
				break;
			case OUTLINES_SCENES:
				prefferedExportLevelText = fI18n.format(Messages.EXPORT_LEVEL_DIALOG_OUTLINES_SCENES);
				break;
			case ANNOTATIONS_AUTO:
				prefferedExportLevelText = fI18n.format(Messages.EXPORT_LEVEL_DIALOG_ANNOTATIONS);
				break;
			case ANNOTATIONS_AND_SCRIPT:
				prefferedExportLevelText = fI18n.format(Messages.EXPORT_LEVEL_DIALOG_ANNOTATIONS_AND_SCRIPT);
				break;
			case ANNOTATIONS_AND_TREATMENT:
				prefferedExportLevelText = fI18n.format(Messages.EXPORT_LEVEL_DIALOG_ANNOTATIONS_AND_TREATMENT);
				break;
			case ANNOTATIONS_AND_EXPOSE:
				prefferedExportLevelText = fI18n.format(Messages.EXPORT_LEVEL_DIALOG_ANNOTATIONS_AND_EXPOSE);
				break;
		}
		// An escaped "&&" and a single "&" in the label both end up as "-": "Steps && Scenes"
		// becomes "Steps - Scenes".
		prefferedExportLevelText = prefferedExportLevelText.replace("&&", "&").replace("&", "-");
		// The separator style follows the path. "/d/My Story.txt" with "Treatment" gives "/d/My
		// Story Treatment.txt", while "/d/story.txt" with "Steps - Scenes" gives
		// "/d/story_Steps_-_Scenes.txt".
		boolean useSpaceInsteadOfUnderscore = (path.indexOf(' ') >= 0);
		String separator = prefferedExportLevelText;
		if (useSpaceInsteadOfUnderscore)
			separator = " ";
		else {
			separator = "_";
			prefferedExportLevelText = prefferedExportLevelText.replace(" ", "_");
		}//if-else
		String fileExtension = getFileExtension(path);
		String result = path;
		// Without an extension the label is simply appended: "/d/story" becomes
		// "/d/story_Treatment".
		if (fileExtension != null)
			result = path.substring(0, path.length() - fileExtension.length())
				+ separator + prefferedExportLevelText
				+ fileExtension
				;
		else {
			result += separator + prefferedExportLevelText;
		}
		return result;
	}

	/**
	 * Prefills the dialog from document settings, with 0 TOC levels as the default, and returns
	 * false on cancel without touching the exporter. On OK it sets both values on the exporter and
	 * writes them back, storing a null cover path as "".
	 */
	protected boolean promptForEpubExportArguments(EpubExporter epubExporter) {
		EpubExportArgumentsDialog epubExportArgumentsDialog = new EpubExportArgumentsDialog(getActiveShell(), fI18n);
		DocumentSettings documentSettings = getDocumentSettings();
		if (documentSettings != null) {
			epubExportArgumentsDialog.setCoverImagePath(documentSettings.get("epub cover image path", null));
			epubExportArgumentsDialog.setTocLevels(documentSettings.getInt("epub toc levels", 0));
		}
		int tmpResult = epubExportArgumentsDialog.open();
		// A result of -1 or 1 counts as cancel; any other result is accepted.
		if (tmpResult == -1 || tmpResult == 1)
			return false; //user canceled dialog
		String coverImagePath = epubExportArgumentsDialog.getCoverImagePath();
		int tocLevels = epubExportArgumentsDialog.getTocLevels();
		epubExporter.setCoverImagePath(coverImagePath);
		epubExporter.setTocLevels(tocLevels);
		if (documentSettings != null) {
			documentSettings.put("epub cover image path", (coverImagePath != null)? coverImagePath : "");
			documentSettings.putInt("epub toc levels", tocLevels);
		}
		return true;
	}

	/**
	 * Called once per export in exportTextDocument; subclasses can override it to supply other
	 * options.
	 */
	protected ExportOptions createExportOptions() {
		return new ExportOptions();
	}
	
	public final boolean exportTextDocument(ExportLevel preferredExportLevel) {
		// The suggested path is the document's file path with the level label added. A never-saved
		// document gives null here, so the dialog falls back to the document name.
		String path = runSaveDialog(
				addExportKindToPath(getDocument().getFilePath(), preferredExportLevel),
				null,
				preferredExportLevel
				);
		if (path == null)
			return false;
		String fileExtension = getFileExtension(path);
		FileOutputStreamProvider fileOutputStreamProvider = new FileOutputStreamProvider();
		// The exporter is chosen from the extension of the path actually picked, not from the
		// dialog filter.
		Exporter exporter = new ExporterFactory(fCompoundDocumentCreator, fI18n)
				.createExporterForExtension(fileExtension, fileOutputStreamProvider);
		
		// Accepted are any TextExporter, or a FinalDraftExporter only at SCRIPT level. A null
		// exporter fails both instanceof tests and leads to the error box.
		if (((exporter instanceof FinalDraftExporter) && preferredExportLevel == ExportLevel.SCRIPT) ||
			(exporter instanceof TextExporter)) {
			
			//epub has some special arguments
			if (exporter instanceof EpubExporter) {
				if (!promptForEpubExportArguments((EpubExporter) exporter))
					return false; 
			}

			//run exporter
			exporter.setExportOptions(createExportOptions());
			if (exporter instanceof TextExporter)
				((TextExporter) exporter).setExportLevel(preferredExportLevel);
			// Passing true asks before overwriting an existing file.
			return saveDocument(path, true, fileOutputStreamProvider, exporter);
		} else {
			MessageBox messageBox = new MessageBox(getActiveShell(), SWT.OK | SWT.ICON_ERROR);
			messageBox.setText(fI18n.format(Messages.MAIN_WINDOW_NO_EXTENSION_TITLE));
			messageBox.setMessage(fI18n.format(Messages.MAIN_WINDOW_NO_EXTENSION_MESSAGE
					));
			messageBox.open();
			return false;
		}//if-else
	}
	
	protected abstract boolean saveDocument(boolean chooseFile, ExporterInfo preferredExporterInfo);
	
	protected abstract boolean acceptsExportInfo(ExporterInfo exporterInfo);
	
	/**
	 * Adds one action per exporter the subclass accepts that has a menu label, skipping PDF. Each
	 * action calls the subclass's saveDocument(true, info) with the loop's own info.
	 */
	protected void fillExportMenuManager(MenuManager exportMM) {
		ExporterFactory exporterFactory = new ExporterFactory(fCompoundDocumentCreator, fI18n);
		for (final ExporterInfo info : exporterFactory.getExporterInfos()) {
			if (acceptsExportInfo(info)) {
				if (info.getMenuLabel() != null //do we have a menu label?
						&& info.getExporterClass() != PDFExporter.class //no PDF export
						) {
					Action action = new Action(fI18n.format(info.getMenuLabel())) {
						public void run() {
							DocumentWindow.this.saveDocument(true, info);
						}
					};
					exportMM.add(action);
				} //if
			} //if
		} //for
	}
	
	/**
	 * Writes the document with the given exporter and returns true on success. Every return path
	 * calls documentSaveProgressFinished exactly once after documentSaveProgressStarted. A new
	 * path is created and written directly; an existing one is written to a temporary sibling that
	 * is then renamed over it.
	 */
	protected boolean saveDocument(String path, boolean askIfOverwriteExistingFile, FileOutputStreamProvider fileOutputStreamProvider, Exporter exporter) {
		ObriVikDocument document = getDocument();
		
		documentSaveProgressStarted();
		String errorString = null;
		boolean nativeExport = false;
		File originalFile = null;
		File file = null;
		try {
			originalFile = new File(path);
			if (!originalFile.exists()) {
				//save it directly
				file = originalFile;
				file.createNewFile();
			} else {
				// When not asking, as when saving back to the document's own file, the saved hash
				// is compared with the file on disk to detect changes made outside this window.
				if (askIfOverwriteExistingFile) {
					String message = fI18n.format(Messages.MAIN_WINDOW_OVER_WRITE_FILE_MESSAGE)
							.replace("%FilePath%", path);
					MessageDialog messageDialog = new MessageDialog(
							getActiveShell(),
							fI18n.format(Messages.MAIN_WINDOW_FILE_EXISTS),
							null,
							message,
							MessageDialog.WARNING,
							new String [] { fI18n.format(Messages.MAIN_WINDOW_OVERWRITE), fI18n.format(Messages.GENERAL_CANCEL) }, 1);
					if (messageDialog.open() != 0) {
						documentSaveProgressFinished();
						return false;
					}
				} else {
					//do we have a file hash?
					SavedFileInfo savedFileInfo = document.getSavedFileInfo();
					if (savedFileInfo != null) {
						SavedFileInfo savedFileInfoForFile = SavedFileInfo.getSavedFileInfo(originalFile);
						if (!savedFileInfo.getFileHash().equals(savedFileInfoForFile.getFileHash())) {
							String message = fI18n.format(Messages.MAIN_WINDOW_CHANGED_FILE_MESSAGE)
									.replace("%FilePath%", path);
							MessageDialog messageDialog = new MessageDialog(
									getActiveShell(),
									fI18n.format(Messages.MAIN_WINDOW_FILE_HAS_CHANGED),
									null,
									message,
									MessageDialog.WARNING,
									new String [] { fI18n.format(Messages.MAIN_WINDOW_OPEN_CHANGED_FILE), fI18n.format(Messages.GENERAL_CANCEL) }, 1);
							// Both answers return false. The open choice marks the document
							// unsaved, clears its saved-file info and opens the file on disk in
							// another window instead of overwriting it.
							if (messageDialog.open() != 0) {
								documentSaveProgressFinished();
								return false;
							} else {
								//open changed file in new window
								document.setSaved(false);
								document.setSavedFileInfo(null);
								documentSaveProgressFinished();
								ObriVik.openDocument(path, null);
								return false;
							} //if-else
						} //if
					} //if
				} //if-else
				
				// write to a temp file next to the original first
				do {
					// Appends a random number from 0 to 999999 with no separator ("story.txt"
					// becomes "story.txt48213") and retries until the name is unused.
					file = new File(path + Integer.toString((int) (Math.random() * 1000000)));
				} while (file.exists());
				file.createNewFile();
			}
			// The provider must point at the target before export, and it is closed in finally
			// even if the exporter throws.
			fileOutputStreamProvider.setFile(file);
			try {
				// Recorded before exporting so the success branch knows whether to mark the
				// document saved.
				nativeExport = (exporter instanceof NativeExporter);
				errorString = exporter.exportDocument(document);
			} finally {
				fileOutputStreamProvider.close();
			}
			
			// rename temp file to original
			if (errorString == null && originalFile != file) {
				// If the first rename fails, the original is deleted and the rename retried because
				// File.renameTo does not replace an existing target on every platform. The reference
				// comparison is true only when a temp file was made; a new path is written straight
				// to originalFile.
				if (!file.renameTo(originalFile)) {
					originalFile.delete();
					if (!file.renameTo(originalFile))
						errorString = fI18n.format(Messages.MAIN_WINDOW_RENAMING_TEMP_FILE_FAILED);
				}
			}
		} catch (Throwable e) {
			// Any Throwable becomes a message; a null localized message falls back to a generic
			// internal-error text.
			errorString = e.getLocalizedMessage();
			if (errorString == null)
				errorString = fI18n.format(Messages.MAIN_WINDOW_INTERNAL_ERROR_WHILE_SAVING);
			Logger.getLogger(DocumentWindow.class).error(errorString, e);
		}
		documentSaveProgressFinished();
		
		if (errorString == null) {
			//update some fields
			if (nativeExport) {
				document.setSaved(true);
				document.setSavedFileInfo(SavedFileInfo.getSavedFileInfo(path));
				ObriVik.getRecentFiles().addRecentItem(path);
			} else
				fDocumentWasExported  = true;
			return true;
		} else {
			// remove temp file
			if (file != null && (file == originalFile || originalFile.exists()))
				file.delete();

			// Shows the error with %Error% and %Path% filled in and reports failure.
			MessageBox messageBox = new MessageBox(getActiveShell(), SWT.OK | SWT.ICON_ERROR);
			messageBox.setText(fI18n.format(Messages.MAIN_WINDOW_SAVING_FAILED_TITLE));
			messageBox.setMessage(fI18n.format(Messages.MAIN_WINDOW_SAVING_FAILED_MESSAGE
					).replace("%Error%", errorString
					).replace("%Path%", path
			));
			messageBox.open();
			return false;
		} //if-else
	}
	
	public abstract void focusControlChanged(Control panelView, Control focusControl);
	
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);

		// Stores this window as the shell's data.
		newShell.setData(this);
		
		//update window title
		updateShellText(newShell);
		
		//set default size
		Rectangle monitorBounds = newShell.getMonitor().getClientArea();
		// Default bounds are 80% of the monitor's client area, centred. A 1920x1080 area at 0,0
		// gives x=192, y=108, width=1536, height=864.
		float factor = 0.2f;
		Rectangle windowBounds = new Rectangle(monitorBounds.x, monitorBounds.y, monitorBounds.width, monitorBounds.height);
		windowBounds.x += windowBounds.width * factor / 2f;
		windowBounds.y += windowBounds.height * factor / 2f;
		windowBounds.width -= windowBounds.width * factor;
		windowBounds.height -= windowBounds.height * factor;

		//setup initial size from recently used values
		Rectangle defaultSize = new Rectangle(windowBounds.x, windowBounds.y, windowBounds.width, windowBounds.height);
		// Precedence: document settings over application settings over the computed default.
		windowBounds.x = fAppSettings.getInt("mn.wnd.left", windowBounds.x);
		windowBounds.y = fAppSettings.getInt("mn.wnd.top", windowBounds.y);
		windowBounds.width = fAppSettings.getInt("mn.wnd.width", windowBounds.width);
		windowBounds.height = fAppSettings.getInt("mn.wnd.height", windowBounds.height);
		DocumentSettings documentSettings = getDocumentSettings();
		if (documentSettings != null) {
			windowBounds.x = documentSettings.getInt("mn.wnd.left", windowBounds.x);
			windowBounds.y = documentSettings.getInt("mn.wnd.top", windowBounds.y);
			windowBounds.width = documentSettings.getInt("mn.wnd.width", windowBounds.width);
			windowBounds.height = documentSettings.getInt("mn.wnd.height", windowBounds.height);
		}
		
		//ensure that window is nearly completely visible
		//if necessary, shift window
		while (ObriVik.isWindowAreaOccupied(windowBounds, this)
				&& monitorBounds.union(windowBounds).equals(monitorBounds)) {
			//move window
			windowBounds.x += 15;
			windowBounds.y += 15;
		}
		// Falls back to the default when the window misses the monitor entirely, or its top sits
		// more than 5 px above the monitor top. With the monitor at y=0, a window at y=-10 gives
		// 10 > 5 and uses the default.
		if (!monitorBounds.intersects(windowBounds)) {
			Logger.getLogger(getClass()).info("restored window bounds completely outside display area (display: " + monitorBounds + ", window: " + windowBounds + ") - using default bounds");
			windowBounds = defaultSize;
		} else {
			if (monitorBounds.y - windowBounds.y > 5) {
				//we don't reach window decor
				Logger.getLogger(getClass()).info("restored window bounds decor area possibly out of reach (display: " + monitorBounds + ", window: " + windowBounds + ") - using default bounds");
				windowBounds = defaultSize;
			}
		}
		
		newShell.setBounds(windowBounds);
		
		//set maximized
		if ((fFlags & DO_NOT_MAXIMIZE) == 0) {
			boolean maximized = fAppSettings.getBoolean("mn.wnd.maximized", false);
			if (documentSettings != null)
				maximized = documentSettings.getBoolean("mn.wnd.maximized", maximized);
			newShell.setMaximized(maximized);
		}
		
		// set icon
		ObriVik.addAppShellIcons(newShell);
	}

	/**
	 * Returns the bounds unchanged instead of fitting them to the display, so the placement
	 * computed in configureShell stands.
	 */
	protected Rectangle getConstrainedShellBounds(Rectangle preferredSize) {
		return preferredSize;
	}
	
	protected final void updateWindowTitle() {
		Shell shell = getShell();
		if (shell != null)
			updateShellText(shell);
	}
	
	/**
	 * The title pattern differs on Windows; %AppName% and %DocName% are filled in and the modified
	 * marker is refreshed as well.
	 */
	private void updateShellText(Shell shell) {
		String windowTitlePattern;
		if (ObriVik.runsOnWindows())
			windowTitlePattern = Messages.MAIN_WINDOW_WINDOW_TITLE_PATTERN_WINDOWS;
		else
			windowTitlePattern = Messages.MAIN_WINDOW_WINDOW_TITLE_PATTERN;
		shell.setText(fI18n.format(windowTitlePattern)
				.replace("%AppName%", "ObriVik")
				.replace("%DocName%", getDocument().getName()));
		
		updateShellModifiedIndication(shell);
	}
	
	/**
	 * The shell shows as modified exactly while the document is not saved.
	 */
	protected void updateShellModifiedIndication(Shell shell) {
		// update window modified state
		shell.setModified(!getDocument().isSaved());
	}

	/**
	 * False means no separator line is drawn above the window contents.
	 */
	protected boolean showTopSeperator() {
		return false;
	}
	
	/**
	 * A null or empty url adds nothing and returns null; otherwise the action opens the url with
	 * the system's default program.
	 */
	protected static Action addHyperlinkMenuItem(MenuManager helpMenu, String name, final String url) {
		if (url == null || url.length() == 0)
			return null;
		Action action = new Action(name) {
			public void run() {
				Program.launch(url);
			}
		};
		helpMenu.add(action);
		return action;
	}

	/**
	 * Returning null leaves the shell without a layout set by Window.
	 */
	protected Layout getLayout() {
		return null;
	}
	
	protected ShellListener getShellListener() {
		return new ShellAdapter() {
			public void shellClosed(ShellEvent e) {
				// Vetoes the platform close so that closing goes only through
				// canHandleShellCloseEvent and handleShellCloseEvent.
				e.doit = false;
				if (canHandleShellCloseEvent())
					handleShellCloseEvent();
			}
			
			public void shellActivated(ShellEvent e) {
				DocumentWindow.this.shellActivated();
			}
			
			public void shellDeactivated(ShellEvent e) {
				DocumentWindow.this.shellDeactivated();
			}
		};
	}
	
	//interface
	protected abstract void shellActivated();
	protected abstract void shellDeactivated();
	
	/**
	 * Dialogs in this class are parented on this shell; subclasses may return another one.
	 */
	protected Shell getActiveShell() {
		return getShell();
	}
	
	protected boolean confirmUnsafedChanges() {
		// Prompts only when this is the last window for the document and the document is unsaved;
		// otherwise closing may go ahead. Fullscreen is left before the prompt appears.
		if (ObriVik.isLastWindowForDocument(this) && !getDocument().isSaved()) {
			leaveFullscreen();
			return _internalConfirmUnsafedChanges();
		} else
			return true;
	}
	
	/**
	 * @return <code>false</code> if cancel
	 */
	private boolean _internalConfirmUnsafedChanges() {
		Shell shell = getShell();
		// Brings the shell forward and repaints it before the sheet dialog attaches to it.
		shell.setActive();
		shell.update();
		
		String title;
		String message;
		String thirdButton;
		
		// A document with a file path gets the unsaved-changes wording; a never-saved one gets
		// separate wording, with its own message if it was exported.
		if (getDocument().getFilePath() != null) {
			title = fI18n.format(Messages.MAIN_WINDOW_UNSAVED_CHANGES_TITLE);
			message = fI18n.format(
					Messages.MAIN_WINDOW_UNSAVED_CHANGES_MESSAGE
					);
			thirdButton = fI18n.format(Messages.MAIN_WINDOW_UNSAVED_CHANGES_DISCARD);
		} else {
			title = fI18n.format(Messages.MAIN_WINDOW_NEVER_SAVED_TITLE);
			thirdButton = fI18n.format(Messages.MAIN_WINDOW_NEVER_SAVED_DISCARD);
			if (fDocumentWasExported)
				message = fI18n.format(Messages.MAIN_WINDOW_NEVER_SAVED_BUT_EXPORTED_MESSAGE
						);
			else
				message = fI18n.format(Messages.MAIN_WINDOW_NEVER_SAVED_MESSAGE
						);
		}
		// Button indexes are 0 save, 1 discard and 2 cancel; save is the default.
		String [] buttonLabels = { fI18n.format(Messages.MAIN_WINDOW_SAVE), thirdButton, fI18n.format(Messages.GENERAL_CANCEL) };
		
		MessageDialog messageDialog = new MessageDialog(
				shell,
				title,
				shell.getImage(),
				message,
				MessageDialog.QUESTION,
				buttonLabels, 0) {
			@Override
			protected int getShellStyle() {
				return super.getShellStyle() | SWT.SHEET;
			}
		};
		int result = messageDialog.open();
		// Result -1, a dialog closed without a button, is treated like save. A failed save returns
		// false so the window stays open, and discard returns true without saving.
		if (result == 2) //cancel
			return false;
		else {
			if (result == 0 || result == -1) //1 if discard
			{
				if (!saveNativeDocument())
					return false;
			}
		}
		return true;
	}
}
