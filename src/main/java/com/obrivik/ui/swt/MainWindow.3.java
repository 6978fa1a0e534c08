package com.obrivik.ui.swt;
import com.obrivik.edit.ElementManager;
import com.obrivik.edit.GlobalSelectionProvider;
import com.obrivik.edit.PlotSelectionProvider;
import com.obrivik.edit.ScriptElementMapper;
import com.obrivik.edit.ScriptElementSelectionProvider;
import com.obrivik.exporters.ExportLevel;
import com.obrivik.exporters.ExportOptions;
import com.obrivik.exporters.Exporter;
import com.obrivik.exporters.ExporterFactory;
import com.obrivik.exporters.ExporterInfo;
import com.obrivik.exporters.FileOutputStreamProvider;
import com.obrivik.exporters.FinalDraftExporter;
import com.obrivik.exporters.NativeExporter;
import com.obrivik.exporters.TextDocumentLayouter;
import com.obrivik.exporters.TextExporter;
import com.obrivik.exporters.epub.EpubExporter;
import com.obrivik.model.ContentType;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.TextLevel;
import com.obrivik.model.textscope.DocumentTextScope;
import com.obrivik.ui.swt.dialogs.TextLevelInactiveDialog;
import com.obrivik.ui.swt.mainpanels.MainPanel;
import com.obrivik.ui.swt.mainpanels.MainPanelFactory;
import com.obrivik.ui.swt.mainpanels.MainPanelSelector;
import com.obrivik.ui.swt.mainpanels.PanelView;
import com.obrivik.ui.swt.mainpanels.PanelViewContainer;
import com.obrivik.ui.swt.mainpanels.text.TextPanel;
import com.obrivik.ui.swt.mainpanels.util.ElementManagementActions;
import com.obrivik.ui.swt.settings.DocumentSettings;
import com.obrivik.ui.swt.settingspanel.DocumentSettingsPanel;
import com.obrivik.ui.swt.settingspanel.DocumentSettingsPanel.Page;
import com.obrivik.ui.swt.settingspanel.DocumentSettingsPanel.Section;
import com.obrivik.ui.swt.util.PrintRenderer;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.ContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.printing.PrinterData;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Display;

/**
 * The main window controller.
 *
 * Main responsibilities:
 * - glues UI components together
 * - manages the global list of PanelViews
 * - manages global selection
 * - manages controllers managing parts of the UI, which need to interact across the window like menus
 */
public class MainWindow extends DocumentWindow {

    private List<WorkContext> fWorkContexts;

    private PanelViewContainer fPanelContainer;
    private final List<PanelView> fPanelViews;

    private final ScriptDocument fDocument;
    private final DocumentTextScope fDocumentTextScope;

    private ElementManager fElementManager;
    private ScriptElementMapper fElementActionsElementMapper;
    private PlotSelectionProvider fGlobalPlotProvider;

    private final EditActionsWithRename fEditActions;

    private final GlobalSelectionProvider fSelectionProvider;
    private final ElementManagementActions fElementActions;

    private final ReportsMenuManager fReportsMenuManager;

    private LevelMenuManager fLevelMenuManager;
    private MenuManager fLayoutMenuManager;
    private ContributionItem fLayoutExposeItem;
    private ContributionItem fLayoutTreatmentItem;
    private ContributionItem fLayoutScriptItem;

    private DocumentSettings fSettings;
    private DocumentSettingsPanel fSettingsPanel;
    private PrinterData fPrinterData;

    /**
     * SCRIPT is used until the user picks a level in the export or print dialog.
     */
    private ExportLevel fLastExportedTextLevel = ExportLevel.SCRIPT;
    private final Action fSaveAction;

    /**
     * A document that has never been saved has no file path and therefore no settings node.
     */
    private String getSettingsNodeName() {
        if (fDocument.getFilePath() != null)
            return fDocument.getID().toString();
        else
            return null;
    }

    private void initWorkContexts(ContentType contentTypeForWorkContext) {
        // Only the develop context is added here.
        fWorkContexts = new ArrayList<WorkContext>(4);

        final WorkContext develop = createDevelopContext();
        fWorkContexts.add(develop);

        final WorkContext workContext;

        /**
         * Local class to fire post-init actions
         */
        class InitialFocusRunner implements Runnable {

            /*
             * Initial selection behavior
             */
            int selectionFlags = 0;
            ScriptElement elementToSelect = null;

            /*
             * This is the panel to focus initially, if any
             */
            MainPanelFactory.PanelID focusPanelID = null;

            /*
             * This is the text level to set initially if a text panel is focused.
             */
            TextLevel textLevel = null;

            @Override
            public void run() {
                // Every view whose panel ID matches is focused in list order. If several match,
                // the last one that accepts focus ends up focused. The text level is applied to a
                // matching TextPanel even when it is still null.
                for (PanelView v : fPanelViews) {
                    MainPanel p = v.getMainPanel();
                    if (p != null && p.getPanelID() == focusPanelID) {
                        if (!v.setFocus())
                            Logger.getLogger(getClass()).info("Unable to set initial focus panel (" + focusPanelID + ").");
                        if (p instanceof TextPanel)
                            ((TextPanel) p).setTextLevel(textLevel);
                    }
                }

                if (elementToSelect != null)
                    fSelectionProvider.selectElement(elementToSelect, selectionFlags);

                // Animations are enabled only after the initial focus and selection have been
                // applied.
                fPanelContainer.setAnimationsAllowed(true);
            }
        }

        final InitialFocusRunner runner = new InitialFocusRunner();
        // Every case below changes the develop context, which is the only context created here.
        workContext = develop;

        try {
            // A null content type makes the switch throw, which is caught below and only logged.
            // The window then keeps its default develop context.
            switch (contentTypeForWorkContext) {

                case NONE:
                    break;

                case OUTLINES:

                    workContext.setPanelOpen(MainPanelFactory.PanelID.OUTLINE, true);
                    workContext.setPanelOpen(MainPanelFactory.PanelID.TEXT, false);

                    runner.focusPanelID = MainPanelFactory.PanelID.OUTLINE;
                    // The outline selection starts at the first step and walks down past levels
                    // that are not activated. It selects the first scene if steps are off, and the
                    // first frame if scenes are off too. It stops early wherever an element has no
                    // children.
                    if (fDocument.getSteps().size() > 0) {
                        runner.elementToSelect = fDocument.getSteps().get(0);
                        if (!fDocument.isLevelStepsActivated() && runner.elementToSelect.hasChildren()) {
                            runner.elementToSelect = runner.elementToSelect.getChildren().get(0);
                            if (!fDocument.isLevelScenesActivated() && runner.elementToSelect.hasChildren())
                                runner.elementToSelect = runner.elementToSelect.getChildren().get(0);
                        }

                        // This flag bit is set only in the outline case and only when an element
                        // was found to select.
                        runner.selectionFlags |= 1;
                    }

                    break;

                case SCENES: {
                    runner.textLevel = TextLevel.SCENES;
                    runner.focusPanelID = MainPanelFactory.PanelID.TEXT;

                    if (fDocument.getSteps().size() > 0) {
                        ScriptElement firstStep = fDocument.getSteps().get(0);
                        if (firstStep.hasChildren())
                            runner.elementToSelect = firstStep.getChildren().get(0);
                    }
                    break;
                }

                case FRAMES: {
                    runner.textLevel = TextLevel.FRAMES;
                    runner.focusPanelID = MainPanelFactory.PanelID.TEXT;

                    if (fDocument.getSteps().size() > 0) {
                        ScriptElement firstStep = fDocument.getSteps().get(0);
                        if (firstStep.hasChildren()) {
                            ScriptElement firstScene = firstStep.getChildren().get(0);
                            if (firstScene.hasChildren())
                                runner.elementToSelect = firstScene.getChildren().get(0);
                        }
                    }
                    break;
                }

                case CHARACTERS:

                    workContext.setPanelOpen(MainPanelFactory.PanelID.OUTLINE, false);
                    workContext.setPanelOpen(MainPanelFactory.PanelID.TEXT, false);
                    workContext.setPanelOpen(MainPanelFactory.PanelID.CHARACTERS, true);
                    runner.focusPanelID = MainPanelFactory.PanelID.CHARACTERS;
                    break;

                case IDEAS:
                    workContext.setPanelOpen(MainPanelFactory.PanelID.OUTLINE, false);
                    workContext.setPanelOpen(MainPanelFactory.PanelID.TEXT, false);
                    workContext.setPanelOpen(MainPanelFactory.PanelID.NOTES, true);
                    runner.focusPanelID = MainPanelFactory.PanelID.NOTES;
                    break;

                // Any content type not listed above opens the text panel at step level and selects
                // the first step, if there is one.
                default:
                    runner.textLevel = TextLevel.STEPS;
                    runner.focusPanelID = MainPanelFactory.PanelID.TEXT;
                    if (fDocument.getSteps().size() > 0)
                        runner.elementToSelect = fDocument.getSteps().get(0);
                    break;
            }

            setWorkContext(workContext);

        } catch (Throwable t) {
            Logger.getLogger(MainWindow.class).error("Error configuring window for initial content type", t);

        }

        // The runner is queued even when the switch above threw, so animations are still
        // re-enabled. Running it asynchronously defers focus and selection until the current UI
        // event is done. Display.getCurrent() is null off the UI thread, so this method must run
        // on the UI thread.
        Display.getCurrent().asyncExec(runner);
    }

    private void initLayoutMenuManager() {

        class OpenLayoutSettingsAction extends Action {

            private final Page fPage;

            OpenLayoutSettingsAction(String title, Page page) {
                // The ellipsis marks items that open a dialog.
                super(title + "…", IAction.AS_PUSH_BUTTON);
                fPage = page;
            }

            @Override
            public void run() {
                showDocumentSettings(fPage);
            }
        }

        abstract class OpenLayoutSettingsForTextLevelAction extends OpenLayoutSettingsAction {

            final String fTextLevelName;
            final Action fActivateLevelAction;

            OpenLayoutSettingsForTextLevelAction(String textLevelName, Page page, Action activateLevelAction) {
                super(textLevelName, page);
                fTextLevelName = textLevelName;
                fActivateLevelAction = activateLevelAction;
            }

            @Override
            public void run() {
                // For an inactive level the settings page opens only if the dialog returns OK. Any
                // other result leaves the settings closed.
                if (!isLevelActivated())
                    if (new TextLevelInactiveDialog(getShell(), fI18n, fActivateLevelAction, fTextLevelName)
                        .open() != Window.OK)
                        return;
                super.run();
            }

            protected abstract boolean isLevelActivated();
        }

        fLayoutMenuManager = new MenuManager(fI18n.format(Messages.MAIN_WINDOW_LAYOUT));

        fLayoutMenuManager.add(new OpenLayoutSettingsAction(fI18n
            .format(com.obrivik.ui.swt.settingspanel.Messages.DocumentSettingsPanel_General),
            DocumentSettingsPanel.Page.LAYOUT_DEFAULT));

        fLayoutMenuManager.add(new Separator());

        // fLevelMenuManager must already be built when this runs, because each level item borrows
        // its activate action.
        fLayoutExposeItem = new ActionContributionItem(
            new OpenLayoutSettingsForTextLevelAction(fI18n.format(Messages.TEXTS_EXPOSE),
                DocumentSettingsPanel.Page.LAYOUT_EXPOSE,
                fLevelMenuManager.getActivateExposeLevelAction()) {

                @Override
            protected boolean isLevelActivated() {
                    return fDocument.isLevelStepsActivated();
            }
        });

        fLayoutTreatmentItem = new ActionContributionItem(
            new OpenLayoutSettingsForTextLevelAction(fI18n.format(Messages.TEXTS_TREATMENT),
                DocumentSettingsPanel.Page.LAYOUT_TREATMENT,
                fLevelMenuManager.getActivateTreatmentLevelAction()) {

                @Override
                protected boolean isLevelActivated() {
                    return fDocument.isLevelScenesActivated();
                }
        });

        fLayoutScriptItem = new ActionContributionItem(
            new OpenLayoutSettingsForTextLevelAction(fI18n.format(Messages.TEXTS_SCRIPT),
                DocumentSettingsPanel.Page.LAYOUT_SCRIPT,
                fLevelMenuManager.getActivateScriptLevelAction()) {

                @Override
                protected boolean isLevelActivated() {
                    return fDocument.isLevelFramesActivated();
                }
            });

        fLayoutMenuManager.add(fLayoutExposeItem);
        fLayoutMenuManager.add(fLayoutTreatmentItem);
        fLayoutMenuManager.add(fLayoutScriptItem);

        // Sets the initial visibility as soon as the items exist.
        updateLayoutItemVisibility();
    }

    private void updateLayoutItemVisibility() {
        // Any window with this feature bit enabled shows all three layout items. Otherwise each
        // item is shown only while its text level is activated. The decision is made only when
        // this method runs, so it has to be called again whenever a level is activated or
        // deactivated.
        final boolean featureAll = (ObriVik.getFeatureSet().getEnabledFeatures() & 0x800) != 0;
        fLayoutExposeItem.setVisible(featureAll || fDocument.isLevelStepsActivated());
        fLayoutTreatmentItem.setVisible(featureAll || fDocument.isLevelScenesActivated());
        fLayoutScriptItem.setVisible(featureAll || fDocument.isLevelFramesActivated());
        // Forces the menu to rebuild so visibility changes take effect at once.
        fLayoutMenuManager.update(true);
    }

    /**
     * Returns the document.
     *
     * @return The document.
     */
    @Override
    public final ScriptDocument getDocument() {
        return fDocument;
    }

    @Override
    public DocumentSettings getDocumentSettings() {
        return fSettings;
    }

    @Override
    protected final boolean saveNativeDocument() {
        final ExporterInfo exporterInfo = NativeExporter.getExporterInfo();

        return saveDocument(false, exporterInfo);
    }

    @Override
    protected final void documentSaveProgressStarted() {
        // The save action stays checked while a save is in progress.
        fSaveAction.setChecked(true);
    }

    @Override
    protected final void documentSaveProgressFinished() {
        fSaveAction.setChecked(false);
    }

    /**
     * Returns the text scope.
     *
     * @return The text scope.
     */
    public final DocumentTextScope getDocumentTextScope() {
        return fDocumentTextScope;
    }

    /**
     * Returns the edit actions of the element management framework.
     *
     * @return The edit actions of the element management framework.
     */
    public final ElementManagementActions getElementActions() {
        return fElementActions;
    }

    @Override
    public final EditActionsWithRename getEditActions() {
        return fEditActions;
    }

    /**
     * Returns the reports menu manager.
     *
     * @return The reports menu manager.
     */
    public final ReportsMenuManager getReportsMenuManager() {
        return fReportsMenuManager;
    }

    /**
     * Returns the element manager for all elements.
     */
    public final ElementManager getElementManager() {
        return fElementManager;
    }

    public final ScriptElementMapper getElementMapper() {
        return fElementActionsElementMapper;
    }

    /**
     * Returns the general selection provider.
     */
    public final ScriptElementSelectionProvider getGlobalSelectionProvider() {
        return fSelectionProvider;
    }

    /**
     * Returns the plot selection provider.
     */
    public final PlotSelectionProvider getPlotSelectionProvider() {
        return fGlobalPlotProvider;
    }

    /**
     * Retrieves the panel that is most suited according to the selector.
     *
     * @param selector
     * @return The panel that is the most suited, might be null if no panel is found
     */
    public MainPanel getBestSuitedPanel(MainPanelSelector selector) {
        // The first accepting panel in fPanelViews order wins, so list order decides between
        // equally acceptable panels.
        for (PanelView view : fPanelViews) {
            final MainPanel p = view.getMainPanel();
            if (selector.acceptsMainPanel(p))
                return p;
        }
        return null;
    }

    /**
     * Returns the current best-qualified panel for editing text.
     *
     * @return The current best-qualified panel for editing text.
     */
    public MainPanel getBestSuitedPanelForEditingStepOutline() {
        class BestSuitableTextPanelSelector implements MainPanelSelector {

            /**
             * Panels that report a distance of 100 or more are never chosen. Ties go to the
             * earliest visible panel, because only a strictly smaller distance replaces the
             * current best.
             */
            public int smallestDistance = 100;
            public MainPanel bestPanel;

            @Override
            public boolean acceptsMainPanel(MainPanel panel) {
                if (!fPanelContainer.isVisible(panel.getPanelView()))
                    return false;
                final int distance = panel.getSuitabilityToEditSequenceOutline();
                if (distance < smallestDistance) {
                    smallestDistance = distance;
                    bestPanel = panel;
                }
                // Always rejecting makes getBestSuitedPanel visit every view. The result is read
                // from bestPanel, not from that call's return value.
                return false;
            }
        }
        final BestSuitableTextPanelSelector selector = new BestSuitableTextPanelSelector();
        getBestSuitedPanel(selector);
        return selector.bestPanel;
    }

    public boolean isBestSuitedPanelForEditingSequenceOutline(MainPanel panel) {
        final MainPanel bestSuitedPanel = getBestSuitedPanelForEditingStepOutline();
        // With no visible candidate, no panel counts as best suited.
        if (bestSuitedPanel == null)
            return false;
        return bestSuitedPanel.isConsideredSamePanel(panel);
    }

    /**
     * Determines whether the given panel is considered to be the first visible panel of the same type in the list of
     * panels.
     *
     * @param mainPanel
     * @return true,if the given panel is the first of its type, false if its not, or it is not found or it is not
     *         visible.
     */
    public boolean isFirstVisiblePanelOfSameType(MainPanel mainPanel) {
        if (!fPanelContainer.isVisible(mainPanel.getPanelView()))
            return false;

        // Walks the visible views in order. Reaching an earlier visible panel of the same type
        // means the given one is not first.
        for (PanelView view : fPanelViews) {
            if (!fPanelContainer.isVisible(view))
                continue;
            if (view.getMainPanel() == mainPanel)
                return true;
            if (view.getMainPanel().isConsideredSamePanelType(mainPanel))
                return false;
        }
        return false;
    }

    private void showDocumentSettings() {
        showDocumentSettings(null);
    }

    public final void showDocumentSettings(Page page) {
        showDocumentSettings(page, null);
    }

    public final void showDocumentSettings(Page page, Section section) {
        // The settings panel is created on first use and reused afterwards. Only the page and
        // section change on each later open.
        if (fSettingsPanel == null)
            fSettingsPanel = new DocumentSettingsPanel(getShell(), fAppSettings, fDocument,
                fCompoundDocumentCreator, fLevelMenuManager.getActivateExposeLevelAction(),
                fLevelMenuManager.getActivateTreatmentLevelAction(),
                fLevelMenuManager.getActivateScriptLevelAction());
        fSettingsPanel.setInitialSettings(page, section);
        fSettingsPanel.open();
    }

    @Override
    public final boolean saveDocument(boolean chooseFile, ExporterInfo exporterInfo) {
        // This is null for a document that has never been saved, which forces the file dialog
        // below.
        String fileName = fDocument.getFilePath();

        final boolean needsEPUBProperties = exporterInfo.getExporterClass() == EpubExporter.class;

        final FileOutputStreamProvider fileOutputStreamProvider = new FileOutputStreamProvider();
        final Exporter exporter = new ExporterFactory(fCompoundDocumentCreator, fI18n).createExporter(exporterInfo,
            fileOutputStreamProvider);

        final ExportOptions exportOptions = createExportOptions();
        exporter.setExportOptions(exportOptions);

        // The chosen level stays in fLastExportedTextLevel and becomes the default for later
        // exports and prints. Cancelling here stops the export before any file dialog appears.
        if (exporter instanceof TextExporter) {
            /**
             * Show the text level selection dialog here. Let the user choose a level and fill it into
             * fLastExportedTextLevel. If the dialog is canceled, a level need not be chosen and the export is canceled.
             */
            if (!determineExportTextLevel(fI18n.format(Messages.MAIN_WINDOW_EXPORT_PICK_LEVEL_MESSAGE),
                fI18n.format(Messages.MAIN_WINDOW_EXPORT_PICK_LEVEL_BUTTON), exporterInfo.getSupportedLevels()))
                return false;

            /**
             * Configure the exporter.
             */
            final TextExporter textExporter = (TextExporter) exporter;
            textExporter.setExportLevel(fLastExportedTextLevel);

            // The EPUB arguments are asked for after the level is set. Cancelling them stops the
            // export.
            if (needsEPUBProperties)
                if (!promptForEpubExportArguments((EpubExporter) exporter))
                    return false;

        } else if (exporterInfo.supportsLevel(ExportLevel.SCRIPT)) {

            if (exporterInfo.getExporterClass() == FinalDraftExporter.class) {
                if (!confirmExportFinalDraft(exportOptions.plot))
                    return false;
            } else {
                if (!confirmExportScriptOnly(exportOptions.plot, exporter.getName()))
                    return false;
            }
        }

        // For multi-level exporters the suggested name includes the last exported level. If this
        // exporter is not a text exporter, that level comes from an earlier export or the SCRIPT
        // default. chooseFile is forced true because the path now comes from the dialog.
        if (chooseFile || fileName == null) {

            if (exporterInfo.supportsMultipleLevels())
                fileName = addExportKindToPath(fileName, fLastExportedTextLevel);

            chooseFile = true;
            fileName = runSaveDialog(fileName, exporterInfo, null);
        }

        if (fileName == null)
            return false;

        // A name without the exporter's extension gets it appended. For example, "draft" becomes
        // "draft" followed by the extension. A name that already ends with it is left unchanged.
        final String extension = exporterInfo.getFileExtension();
        if (!fileName.endsWith(extension))
            fileName += extension;

        if (saveDocument(fileName, chooseFile, fileOutputStreamProvider, exporter)) {

            // A non-native export is opened in the system's associated program. If launching
            // fails, this is only logged and the save still returns true.
            if (!(exporter instanceof NativeExporter))
                try {
                    Program.launch(fileName);
                } catch (Exception e) {
                    Logger.getLogger(getClass()).warn("Failed to open exported document", e);
                }
            return true;
        }
        return false;
    }

    public final void printDocument() {
        // Printing offers every level, unlike export, which is limited to the levels the exporter
        // supports.
        if (!determineExportTextLevel(fI18n.format(Messages.MAIN_WINDOW_PRINT_PICK_LEVEL_MESSAGE),
            fI18n.format(Messages.MAIN_WINDOW_PRINT), EnumSet.allOf(ExportLevel.class)))
            return;
        printDocument(fLastExportedTextLevel);
    }

    public final void printDocument(ExportLevel exportLevel) {
        // Without a shell there is nothing to parent the print dialog, so nothing is printed.
        if (getShell() == null)
            return;
        final TextDocumentLayouter layouter = fCompoundDocumentCreator.createTextDocumentLayouter(fDocument,
            exportLevel, createExportOptions());
        int pageCount = layouter.countPages();
        // The returned printer data is kept, so the next print starts from the previous printer
        // choice.
        fPrinterData = PrintRenderer.print(fDocument.getName(), layouter, pageCount, getShell(), fPrinterData, fI18n);
    }

    @Override
    protected boolean acceptsExportInfo(ExporterInfo exporterInfo) {
        // Only exporters that support script level are accepted by this window.
        if (!exporterInfo.supportsLevel(ExportLevel.SCRIPT))
            return false;
        return true;
    }

}
