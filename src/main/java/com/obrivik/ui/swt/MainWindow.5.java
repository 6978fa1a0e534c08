package com.obrivik.ui.swt;

import com.obrivik.edit.GlobalSelectionProvider;
import com.obrivik.exporters.ExportLevel;
import com.obrivik.i18n.I18n;
import com.obrivik.model.DefaultScriptElementVisitor;
import com.obrivik.model.DocumentType;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptElement;
import com.obrivik.ui.swt.dialogs.NewsletterSubscriptionDialog;
import com.obrivik.ui.swt.icons.IconFactory;
import com.obrivik.ui.swt.mainpanels.MainPanelFactory;
import com.obrivik.ui.swt.mainpanels.util.ElementManagementActions;
import com.obrivik.ui.swt.mainpanels.util.ElementPropertyMenu;
import com.obrivik.ui.swt.startdialog.ImportLevel;
import com.obrivik.ui.swt.util.BetterMenuManager;
import com.obrivik.ui.swt.util.IconAction;
import com.obrivik.ui.swt.util.ShellProvider;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class MainWindow extends DocumentWindow
{
	private final ScriptDocument fDocument;
	private final EditActionsWithRename fEditActions;
	private final GlobalSelectionProvider fSelectionProvider;
	private final ElementManagementActions fElementActions;
	private ElementPropertyMenu fElementPropertyMenu;

	private final ReportsMenuManager fReportsMenuManager;
	
	private final BetterMenuManager fRecentFilesMenuManager;

	private MenuManager fImportMenuManager;

	private LevelMenuManager fLevelMenuManager;

	private MenuManager fExtrasMenuManager;

	private MenuManager fGenerateTextsMenuManager;

	private MenuManager fViewMenuManager;

	private BetterMenuManager fGearMenuManager;

	private MenuManager fHelpMenuManager;

	private MenuManager fLayoutMenuManager;

	private final Action fNewAction;
	private final Action fOpenAction;
	private final Action fSaveAsAction;
	private final Action fSaveAction;
	private final Action fPrintAction;
	private final Action fExportPDFAction;
	private final Action fMinimizeAction;
	private final Action fCloseAction;
	private final Action fSettingsAction;
	
	@Override
	protected MenuManager createMenuManager()
	{
		// The base class's menu bar comes first; every menu here is appended to it in the order
		// shown.
		MenuManager menuManager = super.createMenuManager();

		MenuManager fileMenuManager = new MenuManager(fI18n.format(Messages.MAIN_WINDOW_FILE));

		fileMenuManager.add(fNewAction);
		fileMenuManager.add(fOpenAction);
		fileMenuManager.add(fRecentFilesMenuManager);
		
		fImportMenuManager = new MenuManager(fI18n.format(Messages.MAIN_WINDOW_IMPORT));
		updateImportMenu();
		fileMenuManager.add(fImportMenuManager);

		fileMenuManager.add(new Separator());

		fileMenuManager.add(fSaveAction);
		fileMenuManager.add(fSaveAsAction);
		fileMenuManager.add(fExportPDFAction);

		MenuManager exportMenuManager = new MenuManager(fI18n.format(Messages.MAIN_WINDOW_EXPORT_AS));
		fillExportMenuManager(exportMenuManager);
		fileMenuManager.add(exportMenuManager);

		// This entry has no icon (null), unlike the print-level entry below; both call back with
		// the level the user picked.
		fileMenuManager.add(new ExportLevelMenuManager(fDocument, fI18n.format(Messages.MAIN_WINDOW_EXPORT_TEXT), null)
		{
			@Override
			public void runAction(ExportLevel exportLevel)
			{
				exportTextDocument(exportLevel);
			}
		});

		fGenerateTextsMenuManager = new MenuManager(fI18n.format(Messages.MAIN_WINDOW_GENERATE_TEXT));
		fReportsMenuManager.fillGenerateTextsMenu(fGenerateTextsMenuManager);
		fileMenuManager.add(fGenerateTextsMenuManager);

		// Only the opposite conversion is offered: MOVIE converts to NOVEL, and every other type
		// converts to MOVIE.
		if (fDocument.getType() == DocumentType.MOVIE)
			fileMenuManager.add(new ConvertToDocumentTypeAction(fDocument, DocumentType.NOVEL));
		else
			fileMenuManager.add(new ConvertToDocumentTypeAction(fDocument, DocumentType.MOVIE));

		fileMenuManager.add(new Separator());

		fileMenuManager.add(fPrintAction);
		fileMenuManager.add(new ExportLevelMenuManager(fDocument, fI18n.format(Messages.MAIN_WINDOW_PRINT_TEXT), IconFactory.getIcon("document print")) //$NON-NLS-1$
		{
			@Override
			public void runAction(ExportLevel printLevel)
			{
				printDocument(printLevel);
			}
		});

		fileMenuManager.add(new Separator());

		fileMenuManager.add(fSettingsAction);

		fileMenuManager.add(new Separator());

		fileMenuManager.add(fMinimizeAction);
		fileMenuManager.add(fCloseAction);
		// Quit is left out of the file menu only on Mac OS X; About is handled the same way in the
		// help menu below.
		if (!ObriVik.runsOnMacOSX())
			fileMenuManager.add(ObriVik.sQuitAction);

		menuManager.add(fileMenuManager);

		MenuManager editMenuManager = new MenuManager(fI18n.format(Messages.MAIN_WINDOW_EDIT));

		editMenuManager.add(fUndoRedoActions.getUndoAction());
		editMenuManager.add(fUndoRedoActions.getRedoAction());
		editMenuManager.add(fUndoRedoActions.getRedoAllAction());

		editMenuManager.add(new Separator());

		fEditActions.fill(editMenuManager);
		// The edit actions are refreshed each time the menu is about to show, not just once when
		// it is built.
		editMenuManager.addMenuListener(new IMenuListener()
		{
			public void menuAboutToShow(IMenuManager manager)
			{
				fEditActions.updateActions();
			}
		});
		
		editMenuManager.add(new Separator());

		// A ShellProvider is passed instead of a Shell, so the window's shell is looked up only
		// when the provider is asked.
		fElementPropertyMenu = new ElementPropertyMenu(editMenuManager, new ShellProvider()
		{
			public Shell getShell()
			{
				return MainWindow.this.getShell();
			}
		}, fDocument, fSelectionProvider, 0);

		menuManager.add(editMenuManager);

		menuManager.add(fLevelMenuManager);

		fElementActions.addAddElementActions(menuManager);

		fExtrasMenuManager = new MenuManager(fI18n.format(Messages.MAIN_WINDOW_EXTRAS));
		fReportsMenuManager.fillExtrasMenu(fExtrasMenuManager);
		menuManager.add(fExtrasMenuManager);

		menuManager.add(fLayoutMenuManager);

		fViewMenuManager = new MenuManager(fI18n.format(Messages.MAIN_WINDOW_VIEW));
		fillViewMenuManager(fViewMenuManager);
		menuManager.add(fViewMenuManager);

		fGearMenuManager = new BetterMenuManager();
		menuManager.add(fGearMenuManager);

		fHelpMenuManager = new MenuManager(fI18n.format(Messages.MAIN_WINDOW_HELP));
		fHelpMenuManager.add(new Action(fI18n.format(Messages.MAIN_WINDOW_SHOW_HELP_PANEL))
		{
			@Override
			public void run()
			{
				forcePanelOpen(MainPanelFactory.PanelID.HELP);
			}
		});
		fHelpMenuManager.add(new Action(fI18n.format(Messages.MAIN_WINDOW_RESET_ALL_DIALOGS))
		{
			@Override
			public void run()
			{
				OneTimeInfos.resetAllDialogs();
			}
		});
		fHelpMenuManager.add(ObriVik.sShowToolTipsAction);

		fHelpMenuManager.add(new Separator());

		fHelpMenuManager.add(new IconAction(fI18n.format(Messages.MAIN_WINDOW_SEND_SUPPORT_REQUEST), "support request", "help contents") //$NON-NLS-1$ //$NON-NLS-2$
		{
			@Override
			public void run()
			{
				ObriVik.sendFeedbackAsync(MainWindow.this.getShell(), false, true, false);
			}
		});
		
		fHelpMenuManager.add(new Action(fI18n.format(Messages.MAIN_WINDOW_SUBSCRIBE_NEWSLETTER))
		{
			private Dialog fDialog;

			@Override
			public void run()
			{
				// The dialog is built on the first click only, and the same instance is reopened
				// on later clicks.
				if (fDialog == null)
					fDialog = new NewsletterSubscriptionDialog(getShell(), fI18n);
				fDialog.open();
			}
		});
		
		fHelpMenuManager.add(new Action(fI18n.format(Messages.MAIN_WINDOW_SEND_FEEDBACK))
		{
			@Override
			public void run()
			{
				ObriVik.sendFeedbackAsync(MainWindow.this.getShell(), false, false, false);
			}
		});
		
		fHelpMenuManager.add(ObriVik.sSendCrashlogsAction);

		fHelpMenuManager.add(new Separator());
		if (!ObriVik.runsOnMacOSX())
			fHelpMenuManager.add(ObriVik.sAboutAction);
		addHyperlinkMenuItem(fHelpMenuManager, fI18n.format(Messages.MAIN_WINDOW_TO_WEBSITE), fI18n.format(Messages.MAIN_WINDOW_WEBSITE_URL));
		addHyperlinkMenuItem(fHelpMenuManager, fI18n.format(Messages.MAIN_WINDOW_TO_VIDEO_TUTORIALS_ON_WEBSITE), fI18n.format(Messages.MAIN_WINDOW_VIDEO_TUTORIALS_URL));
		// Only the FREE and TEST modes get the buy link; every other mode falls through the switch
		// without adding anything.
		switch (ObriVik.getFeatureSet().getMode())
		{
		case FREE:
		case TEST:
			addHyperlinkMenuItem(fHelpMenuManager, fI18n.format(Messages.MAIN_WINDOW_TO_BUY_PRODUCT_ON_WEBSITE), fI18n.format(Messages.MAIN_WINDOW_BUY_PRODUCT_URL));
			break;
		}

		fHelpMenuManager.add(new Separator());
		fHelpMenuManager.add(new Action(fI18n.format(Messages.MAIN_WINDOW_CHECK_FOR_UPDATE), Action.AS_PUSH_BUTTON)
		{
			@Override
			public void run()
			{
				ObriVik.checkForUpdate(true);
			}
		});
		addHyperlinkMenuItem(fHelpMenuManager, fI18n.format(Messages.MAIN_WINDOW_TO_DOWNLOAD_SITE), fI18n.format(Messages.MAIN_WINDOW_DOWNLOAD_SITE_URL));
		addHyperlinkMenuItem(fHelpMenuManager, fI18n.format(Messages.MAIN_WINDOW_TO_UPDATE_REPORTS_ON_WEBSITE), fI18n.format(Messages.MAIN_WINDOW_UPDATE_REPORTS_URL));
		Action checkboxOfferBetaUpdatePage = new Action(fI18n.format(Messages.MAIN_WINDOW_OFFER_BETA_VERSIONS), Action.AS_CHECK_BOX)
		{
			@Override
			public void run()
			{
				OneTimeInfos.setShowOfferBetaUpdatePage(isChecked());
			}
		};
		// The check box starts from the stored preference. run() then writes the new state back on
		// every toggle.
		checkboxOfferBetaUpdatePage.setChecked(OneTimeInfos.getShowOfferBetaUpdatePage());
		fHelpMenuManager.add(checkboxOfferBetaUpdatePage);

		Action crashLogFolder = new Action(fI18n.format(Messages.MAIN_WINDOW_SHOW_CRASHLOGS_FOLDER), Action.AS_PUSH_BUTTON)
		{
			@Override
			public void run()
			{
				Program.launch(ObriVik.getCrashLogDirectory());
			}
		};
		fHelpMenuManager.add(crashLogFolder);
		menuManager.add(fHelpMenuManager);

		if (ObriVik.sShowDebugActions)
		{
			// The debug menu and its labels are not localized. The menu exists only when
			// sShowDebugActions is set.
			MenuManager debugMenuManager = new MenuManager("&Debug");
			
			debugMenuManager.add(new Action("Dump listeners") //$NON-NLS-1$
			{
				@Override
				public void run()
				{
					fDocument.visit(new DefaultScriptElementVisitor()
					{
						private int fIndentation = 0;
						private StringBuilder fStringBuilder = new StringBuilder();
						
						@Override
						public boolean beginVisitingChildren(ScriptElement element, String nameOfChildElementType)
						{
							// Depth goes up by one per nested level and comes back down in
							// endVisitingChildren. The two calls must stay paired or later indents
							// drift. Returning true lets the visit descend.
							++fIndentation;
							return true;
						}

						@Override
						public void endVisitingChildren()
						{
							--fIndentation;
						}
						
						@Override
						public boolean beginVisitingElement(ScriptElement element)
						{
							fStringBuilder.delete(0, fStringBuilder.length());
							// The loop runs fIndentation + 1 times, so even a top-level element
							// gets one indent unit. For example, depth 0 gives 2 spaces and depth
							// 2 gives 6 spaces. The builder is shared across calls, which is why
							// it is cleared first.
							for (int i = fIndentation; i >= 0; --i)
								fStringBuilder.append("  ");
							
							String indent = fStringBuilder.toString();
							System.out.println(indent + element + " {"); //$NON-NLS-1$
							element.dumpListeners(indent + "  ");
							System.out.println(indent + "}");
							return true;
						}
					}, false);
				}
			});
			
			menuManager.add(debugMenuManager);

			debugMenuManager.add(new Action("Absturz simulieren") //$NON-NLS-1$
			{
				@Override
				public void run()
				{
					// This action always throws, so the exception leaves the menu handler
					// uncaught.
					throw new RuntimeException("Absturz wurde simuliert"); //$NON-NLS-1$
				}
			});
			
			debugMenuManager.add(new Action("Ansichts-Stresstest", Action.AS_CHECK_BOX) //$NON-NLS-1$
			{
				private StressTestPanels fTest = null;
				
				@Override
				public void run()
				{
					// The stress test is created on the first toggle and kept. Later toggles only
					// switch it on or off to match the check box. Display.getCurrent() is non-null
					// here because menu actions run on the UI thread.
					if (fTest == null)
						fTest = new StressTestPanels(Display.getCurrent(), MainWindow.this, MainPanelFactory.PanelID.TEXT);
					fTest.setEnabled(isChecked());
				}
			});
		}
		
		// Forces an update of the whole tree, including submenus, after all items have been added.
		menuManager.updateAll(true);
		return menuManager;
	}

	/**
	 * A null document builds only the movie and novel submenus; the element-import submenu needs a
	 * document to import into.
	 */
	public static void fillImportMenuManager(MenuManager importMenuManager, I18n i18n, ScriptDocument documentToStartDropListenerFor)
	{
		MenuManager movieImportMenuManager = new MenuManager(i18n.format(Messages.DOCUMENT_TYPE_MOVIE));
		MenuManager novelImportMenuManager = new MenuManager(i18n.format(Messages.DOCUMENT_TYPE_NOVEL));
		importMenuManager.add(movieImportMenuManager);
		importMenuManager.add(novelImportMenuManager);
		fillImportMenuManager(movieImportMenuManager, DocumentType.MOVIE, i18n);
		fillImportMenuManager(novelImportMenuManager, DocumentType.NOVEL, i18n);
		
		if (documentToStartDropListenerFor != null)
		{
			MenuManager importElementsFromFileMenuManager = new MenuManager(i18n.format(Messages.MAIN_WINDOW_IMPORT_ELEMENTS_FROM_FILE));
			// Each import entry appears only when its feature bit is set. The menu order does not
			// follow bit order: ideas come first although they use bit 8. With no bit set, the
			// submenu is still added but has no entries.
			int enabledFeatures = ObriVik.getFeatureSet().getEnabledFeatures();
			// feature bits: 8 = ideas, 1 = storylines, 2 = characters, 4 = locations
			if ((enabledFeatures & 8) != 0)
				importElementsFromFileMenuManager.add(ImportElementActions.createImportIdeasAction(documentToStartDropListenerFor,
					i18n.format(Messages.MAIN_WINDOW_IMPORT_IDEAS)));
			if ((enabledFeatures & 1) != 0)
				importElementsFromFileMenuManager.add(ImportElementActions.createImportStorylinesAction(documentToStartDropListenerFor,
					i18n.format(Messages.MAIN_WINDOW_IMPORT_STORYLINES)));
			if ((enabledFeatures & 2) != 0)
				importElementsFromFileMenuManager.add(ImportElementActions.createImportCharactersAction(documentToStartDropListenerFor,
					i18n.format(Messages.MAIN_WINDOW_IMPORT_CHARACTERS)));
			if ((enabledFeatures & 4) != 0)
				importElementsFromFileMenuManager.add(ImportElementActions.createImportLocationsAction(documentToStartDropListenerFor,
					i18n.format(Messages.MAIN_WINDOW_IMPORT_LOCATIONS)));
			importMenuManager.add(importElementsFromFileMenuManager);
		}
	}

	private static void fillImportMenuManager(MenuManager menuManager, final DocumentType typeForImport, I18n i18n)
	{
		class ImportModeAndLabel
		{
			String label;

			DocumentType documentType;
			ImportLevel importLevel;

			ImportModeAndLabel(String label, DocumentType documentType, ImportLevel importLevel)
			{
				// Each label gets a trailing ellipsis, so a label "X" is shown as "X…".
				this.label = label + "\u2026"; //$NON-NLS-1$
				this.documentType = documentType;
				this.importLevel = importLevel;
			}
		}

		final ImportModeAndLabel[] importModes;

		// Every type other than NOVEL gets the movie labels. Both branches use the same three
		// levels, STEPS, SCENES and FRAMES, in the same order; only the labels differ.
		switch (typeForImport)
		{
		case NOVEL:
			importModes = new ImportModeAndLabel[] {
				new ImportModeAndLabel(i18n.format(Messages.START_DIALOG_EXPOSE_NOVEL), typeForImport, ImportLevel.STEPS),
				new ImportModeAndLabel(i18n.format(Messages.START_DIALOG_CONCEPT), typeForImport, ImportLevel.SCENES),
				new ImportModeAndLabel(i18n.format(Messages.START_DIALOG_NOVEL), typeForImport, ImportLevel.FRAMES),
				};
			break;
		default:
			importModes = new ImportModeAndLabel[] {
				new ImportModeAndLabel(i18n.format(Messages.START_DIALOG_EXPOSE_MOVIE), typeForImport, ImportLevel.STEPS),
				new ImportModeAndLabel(i18n.format(Messages.START_DIALOG_TREATMENT), typeForImport, ImportLevel.SCENES),
				new ImportModeAndLabel(i18n.format(Messages.START_DIALOG_SCRIPT), typeForImport,
					ImportLevel.FRAMES),
				};
			break;
		}

		// The loop variable is final so each anonymous action keeps its own entry's type and
		// level.
		for (final ImportModeAndLabel m : importModes)
		{
			menuManager.add(new Action(m.label, Action.AS_PUSH_BUTTON)
			{
				@Override
				public void run()
				{
					ObriVik.importDocument(m.documentType, m.importLevel);
				}
			});
		}
	}
	
}
