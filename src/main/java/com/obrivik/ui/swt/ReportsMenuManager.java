/*
 * Builds the report and statistics menu entries for one script document and runs the report chosen
 * from them. The constructor creates every action once; fillMenu and the add*ReportsActions
 * methods then place these shared actions, or fresh ProxyAction wrappers around them, into menus.
 * fillMenu also sets which actions are enabled, and some of their labels, from the document's
 * active levels. A chosen action opens an options or selection dialog and builds a ReportGenerator
 * from the answers. generateReport then fills a new TextDocument through ReportUtils and opens it
 * in its own main window, or shows an error dialog if that fails.
 */
package com.obrivik.ui.swt;

import com.obrivik.edit.ElementManager;
import com.obrivik.exporters.ExportLevel;
import com.obrivik.i18n.I18n;
import com.obrivik.model.DocumentType;
import com.obrivik.model.Frame;
import com.obrivik.model.Plot;
import com.obrivik.model.PropertyIDs;
import com.obrivik.model.Scene;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.ScriptElementFactory;
import com.obrivik.model.ScriptElementList;
import com.obrivik.model.Step;
import com.obrivik.model.TextDocument;
import com.obrivik.model.compound_text.CompoundDocumentCreator;
import com.obrivik.model.compound_text.PlotPropertyProvider;
import com.obrivik.model.compound_text.PropertyProvider;
import com.obrivik.model.compound_text.SimplePropertyProvider;
import com.obrivik.ui.swt.dialogs.StatisticsDialog;
import com.obrivik.ui.swt.dialogs.TextStatisticsDialog;
import com.obrivik.ui.swt.dialogs.pick_elements.CharacterSelectionWidgetsExtender;
import com.obrivik.ui.swt.dialogs.pick_elements.CharactersReportOptionsDialog;
import com.obrivik.ui.swt.dialogs.pick_elements.DialogBookOptionsDialog;
import com.obrivik.ui.swt.dialogs.pick_elements.DialogNumbering;
import com.obrivik.ui.swt.dialogs.pick_elements.ExportRange;
import com.obrivik.ui.swt.dialogs.pick_elements.LocationSelectionWidgetsExtender;
import com.obrivik.ui.swt.dialogs.pick_elements.PickElementsDialog;
import com.obrivik.ui.swt.dialogs.pick_elements.SelectionWidgetsExtender;
import com.obrivik.ui.swt.dialogs.pick_elements.TextLevelOptionsDialog;
import com.obrivik.ui.swt.reports.ReportGenerator;
import com.obrivik.ui.swt.reports.ReportGeneratorCast;
import com.obrivik.ui.swt.reports.ReportGeneratorCharacters;
import com.obrivik.ui.swt.reports.ReportGeneratorExportLevel;
import com.obrivik.ui.swt.reports.ReportGeneratorTextLevel;
import com.obrivik.ui.swt.reports.ReportUtils;
import com.obrivik.ui.swt.settings.Settings;
import com.obrivik.ui.swt.util.BetterMenuManager;
import com.obrivik.ui.swt.util.ProxyAction;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Shell;

/**
 * One instance serves one ScriptDocument. The same Action objects can appear in several menus at
 * once, so changing an action's enabled state or text affects every menu that shows it or a proxy
 * of it.
 */
public class ReportsMenuManager {
	/** Klassenspezifischer Logger. */
	private static final Logger sLogger= Logger.getLogger(ReportsMenuManager.class);

	/** Das Skriptdokument, das von diesem Menumanager verwaltet wird. */
	private final ScriptDocument fDocument;

	/** Compound document creator for reports and statistics. */
	private final CompoundDocumentCreator fCompoundDocumentCreator;

	/**
	 * Taken from the document in the constructor and used for every label, dialog and generator,
	 * so all reports use the document's language.
	 */
	private final I18n fI18n;

	/**
	 * Supplies the shell for dialogs, the per-document settings, the selection providers and the
	 * export options that the report code reads.
	 */
	private final MainWindow fMainWindow;

	/**
	 * Aktion zur Erzeugung eines Figurenberichts.
	 */
	private final Action fCharacterReportAction;

	/**
	 * Aktion zur Erzeugung eines Dialogbuchs.
	 */
	private final Action fDialogBookAction;

	/**
	 * Aktion zur Erzeugung eines Besetzungszettels.
	 */
	private final Action fCastReportAction;

	/**
	 * Aktion zur Erzeugung von Besetzungsstatistiken.
	 */
	private final Action fCastStatisticsAction;

	/**
	 * Aktion zur Erzeugung einer Auflistung aller Figuren.
	 */
	private final Action fCharacterListAction;

	/**
	 * Aktion zur Erzeugung einer Auflistung der Figuren mit Beschreibungen.
	 */
	private final Action fCharacterDescriptionsAction;

	/**
	 * Aktion zur Erzeugung einer vollständigen Auflistung der Figuren.
	 */
	private final Action fCharacterProfilesAction;

	/**
	 * Aktion zur Erzeugung einer Auflistung aller Drehorte.
	 */
	private final Action fLocationListAction;

	/**
	 * Aktion zur Erzeugung einer Auflistung der Drehorte mit Beschreibungen.
	 */
	private final Action fLocationDescriptionsAction;

	/**
	 * Aktion zur Erzeugung einer vollständigen Auflistung der Drehorte.
	 */
	private final Action fLocationProfilesAction;

	/**
	 * Aktion zur Erzeugung einer Auflistung aller Erzählstränge.
	 */
	private final Action fStorylineListAction;

	/**
	 * Aktion zur Erzeugung einer Auflistung der Erzählstränge mit Beschreibungen.
	 */
	private final Action fStorylineDescriptionsAction;

	/**
	 * Aktion zur Erzeugung einer vollständigen Auflistung der Erzählstränge.
	 */
	private final Action fStorylineProfilesAction;

	/**
	 * Aktion zur Erstellung einer Übersicht der Schritte.
	 */
	private final Action fOutlineStepsAction;

	/**
	 * Aktion zur Erstellung einer Übersicht der Szenen.
	 */
	private final Action fOutlineScenesAction;

	/**
	 * Aktion zur Erstellung einer Übersicht der Schritte und Szenen.
	 */
	private final Action fOutlineStepsAndScenesAction;

	/**
	 * Wraps fOutlineStepsAction under a "list" label for the lists submenu. It is not enabled or
	 * disabled here; only the wrapped outline action is, in fillMenu.
	 */
	private final Action fListStepsAction;

	/**
	 * Wraps fOutlineScenesAction under a "list" label for the lists submenu.
	 */
	private final Action fListScenesAction;

	/**
	 * Wraps fOutlineStepsAndScenesAction under a "list" label for the lists submenu.
	 */
	private final Action fListStepsAndScenesAction;

	/**
	 * Text-level export of the expose. fillMenu enables it only while the steps level is active.
	 */
	private final Action fExposeAction;

	/**
	 * Text-level export of the treatment. fillMenu enables it only while the scenes level is
	 * active.
	 */
	private final Action fTreatmentAction;

	/**
	 * Text-level export of the script. fillMenu enables it only while the frames level is active.
	 */
	private final Action fScriptAction;

	/**
	 * Element-selection export of ideas. Its element source is the document's sorted ideas,
	 * fetched each time it runs.
	 */
	private final Action fIdeasAction;

	/**
	 * Aktion zur Erzeugung des Anmerkungen-Reports.
	 */
	private final Action fAnnotationsAction;

	/**
	 * Builds all actions once and keeps them for the life of this manager. Property providers
	 * follow one pattern: null for name lists, a TEXT-only SimplePropertyProvider for
	 * descriptions, and the full property set for profiles. fI18n must be assigned before any
	 * action is built, because every label is formatted through it.
	 */
	ReportsMenuManager(final ScriptDocument document, final CompoundDocumentCreator compoundDocumentCreator,
			final MainWindow mainWindow) {
		fDocument= document;
		fCompoundDocumentCreator= compoundDocumentCreator;
		fI18n= document.getI18n();
		fMainWindow= mainWindow;

		// The character report, dialog book and cast actions are plain push-button Actions that
		// call the private generators directly. fillMenu later overwrites their labels with either
		// the normal text or the disabled variant.
		fCharacterReportAction= new Action(fI18n.format(Messages.MAIN_WINDOW_REPORT_CHARACTER_ACTION), Action.AS_PUSH_BUTTON) {
			@Override
			public void run() {
				generateReportCharacter();
			}
		};

		fDialogBookAction= new Action(fI18n.format(Messages.MAIN_WINDOW_REPORT_DIALOG_BOOK_ACTION), Action.AS_PUSH_BUTTON) {
			@Override
			public void run() {
				generateReportDialogBook();
			}
		};

		fCastReportAction= new Action(fI18n.format(Messages.MAIN_WINDOW_REPORT_CAST_ACTION), Action.AS_PUSH_BUTTON) {
			@Override
			public void run() {
				generateReportCast();
			}
		};

		// Gives the cast report a second menu entry with the gear-menu label. fillMenu adds it
		// only to the generate-texts menu and only for non-novel documents.
		fCastStatisticsAction= new ProxyAction(fI18n.format(Messages.MAIN_WINDOW_REPORT_CAST_ACTION_GEARMENU), fCastReportAction);

		// A null property provider goes with the names-only export level, so the report lists the
		// characters without any property text.
		fCharacterListAction= new ExportCharactersReportAction(fI18n.format(Messages.MAIN_WINDOW_MENU_GENERATE_LISTS_CHARACTERS), ExportLevel.CHARACTERS_NAMES,
				null, fI18n.format(Messages.MAIN_WINDOW_REPORT_CHARACTER_LIST_TITLE), fI18n.format(Messages.MAIN_WINDOW_REPORT_CHARACTER_INFO));

		// Only the TEXT property is exported, which gives the descriptions variant.
		fCharacterDescriptionsAction= new ExportCharactersReportAction(fI18n.format(Messages.MAIN_WINDOW_MENU_GENERATE_DESCRIPTIONS_CHARACTERS),
				ExportLevel.CHARACTERS_DESCRIPTIONS, new SimplePropertyProvider(new int[] { PropertyIDs.TEXT }),
				fI18n.format(Messages.MAIN_WINDOW_REPORT_CHARACTER_DESCRIPTIONS_TITLE), fI18n.format(Messages.MAIN_WINDOW_REPORT_CHARACTER_INFO));

		// Uses the full character property list from CompoundDocumentCreator for profiles.
		fCharacterProfilesAction= new ExportCharactersReportAction(fI18n.format(Messages.MAIN_WINDOW_MENU_GENERATE_PROFILES_CHARACTERS),
				ExportLevel.CHARACTERS_ALL_PROPERTIES, new SimplePropertyProvider(CompoundDocumentCreator.kCharacterProperties),
				fI18n.format(Messages.MAIN_WINDOW_REPORT_CHARACTER_PROFILES_TITLE), fI18n.format(Messages.MAIN_WINDOW_REPORT_CHARACTER_INFO));

		// Location actions get their elements from getSortedLocations and their selection extender
		// from LocationSelectionWidgetsExtender.
		fLocationListAction= new ExportLocationsReportAction(fI18n.format(Messages.MAIN_WINDOW_MENU_GENERATE_LISTS_LOCATIONS), ExportLevel.LOCATIONS_NAMES, null,
				fI18n.format(Messages.MAIN_WINDOW_REPORT_LOCATION_LIST_TITLE), fI18n.format(Messages.MAIN_WINDOW_REPORT_LOCATION_INFO));

		fLocationDescriptionsAction= new ExportLocationsReportAction(fI18n.format(Messages.MAIN_WINDOW_MENU_GENERATE_DESCRIPTIONS_LOCATIONS),
				ExportLevel.LOCATIONS_DESCRIPTIONS, new SimplePropertyProvider(new int[] { PropertyIDs.TEXT }),
				fI18n.format(Messages.MAIN_WINDOW_REPORT_LOCATION_DESCRIPTIONS_TITLE), fI18n.format(Messages.MAIN_WINDOW_REPORT_LOCATION_INFO)) {
		};

		fLocationProfilesAction= new ExportLocationsReportAction(fI18n.format(Messages.MAIN_WINDOW_MENU_GENERATE_PROFILES_LOCATIONS),
				ExportLevel.LOCATIONS_ALL_PROPERTIES, new SimplePropertyProvider(CompoundDocumentCreator.kLocationProperties),
				fI18n.format(Messages.MAIN_WINDOW_REPORT_LOCATION_PROFILES_TITLE), fI18n.format(Messages.MAIN_WINDOW_REPORT_LOCATION_INFO)) {
		};

		// Storyline actions take their selectable elements from getNonArchivePlots(true) and add
		// no selection extender.
		fStorylineListAction= new ExportStorylinesReportAction(fI18n.format(Messages.MAIN_WINDOW_MENU_GENERATE_LISTS_STORYLINES), ExportLevel.PLOTS_NAMES, null,
				fI18n.format(Messages.MAIN_WINDOW_REPORT_STORYLINE_LIST_TITLE), fI18n.format(Messages.MAIN_WINDOW_REPORT_STORYLINE_INFO));

		fStorylineDescriptionsAction= new ExportStorylinesReportAction(fI18n.format(Messages.MAIN_WINDOW_MENU_GENERATE_DESCRIPTIONS_STORYLINES),
				ExportLevel.PLOTS_DESCRIPTIONS, new SimplePropertyProvider(new int[] { PropertyIDs.TEXT }),
				fI18n.format(Messages.MAIN_WINDOW_REPORT_STORYLINE_DESCRIPTIONS_TITLE), fI18n.format(Messages.MAIN_WINDOW_REPORT_STORYLINE_INFO));

		// Storyline profiles use PlotPropertyProvider rather than a fixed SimplePropertyProvider
		// list.
		fStorylineProfilesAction= new ExportStorylinesReportAction(fI18n.format(Messages.MAIN_WINDOW_MENU_GENERATE_PROFILES_STORYLINES),
				ExportLevel.PLOTS_ALL_PROPERTIES, new PlotPropertyProvider(),
				fI18n.format(Messages.MAIN_WINDOW_REPORT_STORYLINE_PROFILES_TITLE), fI18n.format(Messages.MAIN_WINDOW_REPORT_STORYLINE_INFO));

		// Outline actions open no selection dialog. The generator receives only the export level.
		fOutlineStepsAction= new ExportLevelReportAction(fI18n.format(Messages.MAIN_WINDOW_MENU_GENERATE_OUTLINES_STEPS), ExportLevel.OUTLINES_STEPS);

		fOutlineScenesAction= new ExportLevelReportAction(fI18n.format(Messages.MAIN_WINDOW_MENU_GENERATE_OUTLINES_SCENES), ExportLevel.OUTLINES_SCENES);

		fOutlineStepsAndScenesAction= new ExportLevelReportAction(fI18n.format(Messages.MAIN_WINDOW_MENU_GENERATE_OUTLINES_STEPS_AND_SCENES),
				ExportLevel.OUTLINES_STEPS_AND_SCENES);

		fListStepsAction= new ProxyAction(fI18n.format(Messages.MAIN_WINDOW_MENU_GENERATE_LISTS_STEPS), fOutlineStepsAction);
		fListScenesAction= new ProxyAction(fI18n.format(Messages.MAIN_WINDOW_MENU_GENERATE_LISTS_SCENES), fOutlineScenesAction);
		fListStepsAndScenesAction= new ProxyAction(fI18n.format(Messages.MAIN_WINDOW_MENU_GENERATE_LISTS_STEPS_AND_SCENES), fOutlineStepsAndScenesAction);

		// These three go through generateReportTextLevel, which asks for a plot, a range and
		// options before generating.
		fExposeAction= new ExportTextReportAction(fI18n.format(Messages.MAIN_WINDOW_MENU_GENERATE_EXPOSE), ExportLevel.EXPOSE);
		fTreatmentAction= new ExportTextReportAction(fI18n.format(Messages.MAIN_WINDOW_MENU_GENERATE_TREATMENT), ExportLevel.TREATMENT);
		fScriptAction= new ExportTextReportAction(fI18n.format(Messages.MAIN_WINDOW_MENU_GENERATE_SCRIPT), ExportLevel.SCRIPT);


		// An anonymous subclass is enough here because only the element source differs. No
		// extender is overridden, so the pick dialog receives null.
		fIdeasAction= new ExportElementsReportAction(fI18n.format(Messages.MAIN_WINDOW_MENU_GENERATE_IDEAS), ExportLevel.IDEAS,
				new SimplePropertyProvider(new int[] { PropertyIDs.TEXT }), fI18n.format(Messages.MAIN_WINDOW_REPORT_IDEA_TITLE),
				fI18n.format(Messages.MAIN_WINDOW_REPORT_IDEA_INFO)) {
			@Override
			protected ScriptElementList getElements() {
				return fDocument.getSortedIdeas();
			}
		};

		// The annotations report runs like the outlines: no selection dialog, just the
		// ANNOTATIONS_AUTO level.
		fAnnotationsAction= new ExportLevelReportAction(fI18n.format(Messages.MAIN_WINDOW_MENU_GENERATE_ANNOTATIONS), ExportLevel.ANNOTATIONS_AUTO);
	}

	/**
	 * This variant includes the statistics submenu and leaves out the separate cast statistics
	 * entry.
	 */
	final void fillExtrasMenu(final MenuManager manager) {
		fillMenu(manager, true);
	}

	/**
	 * This variant has no statistics submenu. For non-novel documents, fillMenu instead appends
	 * the cast statistics proxy at the end.
	 */
	final void fillGenerateTextsMenu(final MenuManager menu) {
		fillMenu(menu, false);
	}

	/**
	 * Fügt dem Berichte-Menü einige Menüeinträge hinzu.
	 *
	 * @param menuManager der Menu-Manager.
	 */
	final void fillMenu(final MenuManager menuManager, final boolean fillContributions) {
		// The statistics actions are created anew on each call, unlike the shared report actions.
		// Calling fillMenu twice therefore yields separate statistics actions but the same report
		// actions.
		if (fillContributions) {

			final MenuManager statisticsSubMenu= new MenuManager(fI18n.format(Messages.MAIN_WINDOW_STATISTICS_MENU));
			// Opens the general statistics dialog on the main window's shell for this document.
			final Action statisticsAction= new Action(fI18n.format(Messages.GENERAL_STATISTICS_ACTION), Action.AS_PUSH_BUTTON) {
				@Override
				public void run() {
					new StatisticsDialog(fMainWindow.getShell(), fDocument).open();
				}
			};
			statisticsSubMenu.add(statisticsAction);

			final Action statisticsTextAction= new Action(fI18n.format(Messages.MAIN_WINDOW_TEXT_STATISTICS_ACTION), Action.AS_PUSH_BUTTON) {
				@Override
				public void run() {
					// Bitmaske der aktivierten Ebenen
					int features= 0;
					// Builds a bitmask of the active levels: steps gives 1, scenes 2 and frames 4.
					// For example, steps and frames active but scenes off gives 1 | 4 = 5.
					if (fDocument.isLevelStepsActivated())
						features|= 1;
					if (fDocument.isLevelScenesActivated())
						features|= 2;
					if (fDocument.isLevelFramesActivated())
						features|= 4;
					// Export options are created at click time, so the dialog sees the options
					// current at that moment, not those from when the menu was filled.
					new TextStatisticsDialog(fMainWindow.getShell(), fDocument, fCompoundDocumentCreator, fMainWindow.createExportOptions(), features).open();
				}
			};
			statisticsSubMenu.add(statisticsTextAction);

			// Novels get no cast report. The same fCastReportAction also appears in gear menus
			// through proxies.
			if (fDocument.getType() != DocumentType.NOVEL)
				statisticsSubMenu.add(fCastReportAction);

			// Statistiken
			menuManager.add(statisticsSubMenu);
		}

		// New MenuManager containers are built on each call, while the actions placed in them are
		// the shared instances from the constructor.
		final MenuManager lists= new MenuManager(fI18n.format(Messages.MAIN_WINDOW_MENU_GENERATE_LISTS));
		lists.add(fCharacterListAction);
		lists.add(fLocationListAction);
		lists.add(fStorylineListAction);
		lists.add(new Separator());
		lists.add(fListStepsAction);
		lists.add(fListScenesAction);
		lists.add(fListStepsAndScenesAction);
		menuManager.add(lists);

		final MenuManager descriptions= new MenuManager(fI18n.format(Messages.MAIN_WINDOW_MENU_GENERATE_DESCRIPTIONS));
		descriptions.add(fCharacterDescriptionsAction);
		descriptions.add(fLocationDescriptionsAction);
		descriptions.add(fStorylineDescriptionsAction);
		menuManager.add(descriptions);

		final MenuManager profiles= new MenuManager(fI18n.format(Messages.MAIN_WINDOW_MENU_GENERATE_PROFILES));
		profiles.add(fCharacterProfilesAction);
		profiles.add(fLocationProfilesAction);
		profiles.add(fStorylineProfilesAction);
		menuManager.add(profiles);

		final MenuManager outlinesSubMenu= new MenuManager(fI18n.format(Messages.MAIN_WINDOW_MENU_GENERATE_OUTLINES));
		outlinesSubMenu.add(fOutlineStepsAction);
		outlinesSubMenu.add(fOutlineScenesAction);
		outlinesSubMenu.add(fOutlineStepsAndScenesAction);
		menuManager.add(outlinesSubMenu);

		// The level flags are read once here. Enabled state and labels reflect the document only
		// as of this call and are refreshed only when fillMenu runs again.
		final boolean stepsEnabled= fDocument.isLevelStepsActivated();
		final boolean scenesEnabled= fDocument.isLevelScenesActivated();
		final boolean framesEnabled= fDocument.isLevelFramesActivated();
		// The character report submenu, the frame-dependent labels and enabling are handled only
		// for documents that are not novels.
		if (fDocument.getType() != DocumentType.NOVEL) {
			final MenuManager subReportMenu= new MenuManager(fI18n.format(Messages.MAIN_WINDOW_REPORT_MENU));
			subReportMenu.add(fCharacterReportAction);
			menuManager.add(subReportMenu);

			// All three reports depend on frames. Without the frames level they are disabled and
			// show their "_DISABLED" label variants, which replace the labels set in the
			// constructor.
			fCastReportAction.setEnabled(framesEnabled);
			fCharacterReportAction.setEnabled(framesEnabled);
			fDialogBookAction.setEnabled(framesEnabled);
			if (framesEnabled) {
				fCastReportAction.setText(fI18n.format(Messages.MAIN_WINDOW_REPORT_CAST_ACTION));
				fCharacterReportAction.setText(fI18n.format(Messages.MAIN_WINDOW_REPORT_CHARACTER_ACTION));
				fDialogBookAction.setText(fI18n.format(Messages.MAIN_WINDOW_REPORT_DIALOG_BOOK_ACTION));
			} else {
				fCastReportAction.setText(fI18n.format(Messages.MAIN_WINDOW_REPORT_CAST_ACTION_DISABLED));
				fCharacterReportAction.setText(fI18n.format(Messages.MAIN_WINDOW_REPORT_CHARACTER_ACTION_DISABLED));
				fDialogBookAction.setText(fI18n.format(Messages.MAIN_WINDOW_REPORT_DIALOG_BOOK_ACTION_DISABLED));
			}
		}

		//***************************************************************************************
		// Texte der einzelnen Ebenen generieren

		fExposeAction.setEnabled(stepsEnabled);
		// Each text level is tied to its own structural level: expose to steps, treatment to
		// scenes and script to frames.
		fTreatmentAction.setEnabled(scenesEnabled);
		fScriptAction.setEnabled(framesEnabled);

		final MenuManager generateText= new MenuManager(fI18n.format(Messages.MAIN_WINDOW_MENU_GENERATE_TEXT_LEVEL));
		generateText.add(fExposeAction);
		generateText.add(fTreatmentAction);
		generateText.add(fScriptAction);
		menuManager.add(generateText);

		//***************************************************************************************


		if (fDocument.getType() != DocumentType.NOVEL) {
			// For non-novel documents the dialog book goes straight into the menu, not into the
			// report submenu.
			menuManager.add(fDialogBookAction);
		}
		// The ideas and annotations exports are added for every document type and are never
		// disabled here.
		menuManager.add(fIdeasAction);

		menuManager.add(fAnnotationsAction);

		/*
		 * Hier noch die Aktion zum Drucken der Besetzungsstatistiken einfügen.
		 */
		if (!fillContributions && fDocument.getType() != DocumentType.NOVEL)
			menuManager.add(fCastStatisticsAction);

		/*
		 * Je nach vorhandenen Informationen prüfen, welche Listen erstellt werden sollen.
		 */
		final boolean outlineStepsEnabled= fDocument.isLevelStepsActivated()
				|| (fDocument.getValue(ScriptElementFactory.kForceStepsPropertyInfo)
						&& (ObriVik.getFeatureSet().getVisibleFeatures() & 0x20) != 0);
		// Outline steps are enabled when the steps level is active, or when the document's
		// forced-steps value is set and the feature set has that visible-feature bit. Scenes
		// outlines need scenes or frames. The combined outline needs both. For example, with only
		// frames active and no forced steps, steps is false and scenes is true, so the combined
		// outline is disabled.
		final boolean outlineScenesEnabled= (fDocument.isLevelScenesActivated() || fDocument.isLevelFramesActivated());
		// These calls also control the list entries, because those are proxies of these three
		// actions.
		fOutlineStepsAction.setEnabled(outlineStepsEnabled);
		fOutlineScenesAction.setEnabled(outlineScenesEnabled);
		fOutlineStepsAndScenesAction.setEnabled(outlineStepsEnabled && outlineScenesEnabled);
	}

	/**
	 * Add "Generate..." actions to a menu.
	 *
	 * @param parentMenu the parent menu.
	 */
	public final DisposeListener addCharacterReportsActions(final BetterMenuManager parentMenu) {
		// Create proxy actions for the parent menu
		final ProxyAction characterList= new ProxyAction(fI18n.format(Messages.MAIN_WINDOW_MENU_GENERATE_CHARACTER_LIST), fCharacterListAction);
		// Each call builds fresh proxies with character-specific labels around the shared actions,
		// plus its own submenu. The returned listener is the only way provided to detach those
		// proxies and dispose that submenu.
		final ProxyAction characterDescriptions= new ProxyAction(fI18n.format(Messages.MAIN_WINDOW_MENU_GENERATE_CHARACTER_DESCRIPTIONS), fCharacterDescriptionsAction);
		final ProxyAction characterProfiles= new ProxyAction(fI18n.format(Messages.MAIN_WINDOW_MENU_GENERATE_CHARACTER_PROFILES), fCharacterProfilesAction);
		// All proxies go into one submenu, which is then added to the given parent menu.
		final MenuManager reportsMenu= new MenuManager(fI18n.format(Messages.MAIN_WINDOW_MENU_GENERATE_TEXT));
		reportsMenu.add(characterList);
		reportsMenu.add(characterDescriptions);
		reportsMenu.add(characterProfiles);

		final ProxyAction characterReportProxy;
		final ProxyAction castReportProxy;
		// For novels no report or cast proxy is made. The fields are set to null so the dispose
		// listener can skip them.
		if (fDocument.getType() != DocumentType.NOVEL) {
			reportsMenu.add(new Separator());
			characterReportProxy= new ProxyAction(fI18n.format(Messages.MAIN_WINDOW_REPORT_CHARACTER_ACTION_GEARMENU), fCharacterReportAction);
			castReportProxy= new ProxyAction(fI18n.format(Messages.MAIN_WINDOW_REPORT_CAST_ACTION_GEARMENU), fCastReportAction);
			reportsMenu.add(characterReportProxy);
			reportsMenu.add(castReportProxy);
		} else {
			characterReportProxy= null;
			castReportProxy= null;
		}

		parentMenu.add(reportsMenu);

		final MenuManager finalReportsMenu= reportsMenu;
		return new DisposeListener() {
			@Override
			public void widgetDisposed(final DisposeEvent event) {
				// Clears each proxy's target before disposing the submenu. The shared actions are
				// left in place for the other menus that still use them.
				characterList.setProxiedAction(null);
				characterDescriptions.setProxiedAction(null);
				characterProfiles.setProxiedAction(null);
				if (characterReportProxy != null)
					characterReportProxy.setProxiedAction(null);
				if (castReportProxy != null)
					castReportProxy.setProxiedAction(null);
				finalReportsMenu.dispose();
			}
		};
	}

	/**
	 * Add "Generate..." actions to a menu.
	 *
	 * @param parentMenu the parent menu.
	 */
	public final DisposeListener addLocationReportsActions(final BetterMenuManager parentMenu) {
		// Create proxy actions for the parent menu
		final ProxyAction locationList= new ProxyAction(fI18n.format(Messages.MAIN_WINDOW_MENU_GENERATE_LOCATION_LIST), fLocationListAction);
		// Same pattern as the character variant, but with only the three location exports and no
		// document-type check.
		final ProxyAction locationDescriptions= new ProxyAction(fI18n.format(Messages.MAIN_WINDOW_MENU_GENERATE_LOCATION_DESCRIPTIONS), fLocationDescriptionsAction);
		final ProxyAction locationProfiles= new ProxyAction(fI18n.format(Messages.MAIN_WINDOW_MENU_GENERATE_LOCATION_PROFILES), fLocationProfilesAction);

		final MenuManager reportsMenu= new MenuManager(fI18n.format(Messages.MAIN_WINDOW_MENU_GENERATE_TEXT));
		reportsMenu.add(locationList);
		reportsMenu.add(locationDescriptions);
		reportsMenu.add(locationProfiles);
		parentMenu.add(reportsMenu);

		final MenuManager finalReportsMenu= reportsMenu;
		return new DisposeListener() {
			@Override
			public void widgetDisposed(final DisposeEvent event) {
				locationList.setProxiedAction(null);
				locationDescriptions.setProxiedAction(null);
				locationProfiles.setProxiedAction(null);
				finalReportsMenu.dispose();
			}
		};
	}

	/**
	 * Add "Generate..." actions to a menu.
	 *
	 * @param parentMenu the parent menu.
	 */
	public final void addIdeaReportsActions(final BetterMenuManager parentMenu) {
		// Ideas are added as the shared action itself, with no proxy, so there is nothing to
		// release and no listener is returned.
		parentMenu.add(fIdeasAction);
	}

	/**
	 * Add "Generate..." actions to a menu.
	 *
	 * @param parentMenu the parent menu.
	 */
	public final void addAnnotationReportsActions(final BetterMenuManager parentMenu) {
		// Like the ideas entry, annotations are added directly with no proxy and no listener.
		parentMenu.add(fAnnotationsAction);
	}

	/**
	 * Add "Generate..." actions to a menu.
	 *
	 * @param parentMenu the parent menu.
	 */
	public final DisposeListener addStorylinesReportsActions(final BetterMenuManager parentMenu) {
		// Create proxy actions for the parent menu
		final ProxyAction storylinesList= new ProxyAction(fI18n.format(Messages.MAIN_WINDOW_MENU_GENERATE_STORYLINE_LIST), fStorylineListAction);
		// Same pattern as the location variant, using the storyline list, description and profile
		// actions.
		final ProxyAction storylinesDescriptions= new ProxyAction(fI18n.format(Messages.MAIN_WINDOW_MENU_GENERATE_STORYLINE_DESCRIPTIONS), fStorylineDescriptionsAction);
		final ProxyAction storylinesProfiles= new ProxyAction(fI18n.format(Messages.MAIN_WINDOW_MENU_GENERATE_STORYLINE_PROFILES), fStorylineProfilesAction);

		final MenuManager reportsMenu= new MenuManager(fI18n.format(Messages.MAIN_WINDOW_MENU_GENERATE_TEXT));
		reportsMenu.add(storylinesList);
		reportsMenu.add(storylinesDescriptions);
		reportsMenu.add(storylinesProfiles);
		parentMenu.add(reportsMenu);

		final MenuManager finalReportsMenu= reportsMenu;
		return new DisposeListener() {
			@Override
			public void widgetDisposed(final DisposeEvent event) {
				storylinesList.setProxiedAction(null);
				storylinesDescriptions.setProxiedAction(null);
				storylinesProfiles.setProxiedAction(null);
				finalReportsMenu.dispose();
			}
		};
	}

	/**
	 * Returns the shared dialog book action. Its enabled state and label are the ones fillMenu
	 * last set.
	 */
	public Action getDialogBookAction() {
		return fDialogBookAction;
	}

	/**
	 * Every generator gets the document name, with the .dq suffix removed and normalized, as the
	 * report title.
	 */
	private String getDocumentTitleForReport() {
		return getDocumentNameNoDqExtension(fDocument.getName());
	}

	/**
	 * The name must not be null, because length() is called on it. The suffix check is
	 * case-sensitive.
	 */
	public static String getDocumentNameNoDqExtension(String name) {
		final String dqExtension= ".dq";

		// "Pilot.dq" becomes "Pilot". The name ".dq" by itself is kept unchanged, because its
		// length is not greater than the suffix length. "Pilot.DQ" is also kept unchanged.
		if (name.length() > dqExtension.length() && name.endsWith(dqExtension))
			name= name.substring(0, name.length() - dqExtension.length());

		// normalize characters to their composed form, e.g. "u" followed by U+0308
		// becomes U+00FC
		name= Normalizer.normalize(name, Normalizer.Form.NFKC);

		return name;
	}

	/**
	 * All settings access happens inside the "reports_character" node. The finally block leaves
	 * the node on every path, including the early returns after cancel or an empty selection.
	 */
	private void generateReportCharacter() {
		final Settings scodelSettings= fMainWindow.getDocumentSettings();
		try {
			scodelSettings.enterNode("reports_character"); //$NON-NLS-1$

			final boolean savedKeepScriptLayout= scodelSettings.getBoolean("keep_script_layout", false); //$NON-NLS-1$
			@SuppressWarnings("unused")
			final boolean savedKeepParentheticals= scodelSettings.getBoolean("keep_parentheticals", true); //$NON-NLS-1$
			final boolean savedKeepAllScenes= scodelSettings.getBoolean("keep_all_scenes", false); //$NON-NLS-1$

			DialogNumbering addDialogNumbers= DialogNumbering.NONE;
			try {
				// valueOf throws for a stored name that is not a constant of DialogNumbering. That
				// is caught and logged, and numbering stays NONE.
				addDialogNumbers= DialogNumbering.valueOf(scodelSettings.get("dialog_numbering", addDialogNumbers.name())); //$NON-NLS-1$
			} catch (final Exception e) {
				sLogger.warn("Failed to restore DialogNumbering", e); //$NON-NLS-1$
			}

			final CharactersReportOptionsDialog dialog= new CharactersReportOptionsDialog(fMainWindow.getShell(), fI18n,
					fI18n.format(Messages.MAIN_WINDOW_REPORT_CHARACTER_TITLE), fI18n.format(Messages.MAIN_WINDOW_REPORT_CHARACTER_INFO),
					fI18n.format(Messages.MAIN_WINDOW_REPORT_TRAILING_MESSAGE), fDocument);
			dialog.setKeepScriptLayout(savedKeepScriptLayout);
			dialog.setKeepAllScenes(savedKeepAllScenes);
			dialog.setAddDialogNumbers(addDialogNumbers);

			// The dialog's values are read back whether or not the user confirms.
			final int rc= dialog.open();
			final boolean keepScriptLayout= dialog.getKeepScriptLayout();
			final boolean keepParentheticals= dialog.getKeepParentheticals();
			final boolean keepAllScenes= dialog.getKeepAllScenes();
			addDialogNumbers= dialog.getAddDialogNumbers();

			// The choices are saved before the OK check, so they persist even when the dialog is
			// cancelled.
			scodelSettings.putBoolean("keep_script_layout", keepScriptLayout); //$NON-NLS-1$
			scodelSettings.putBoolean("keep_parentheticals", keepParentheticals); //$NON-NLS-1$
			scodelSettings.putBoolean("keep_all_scenes", keepAllScenes); //$NON-NLS-1$
			scodelSettings.put("dialog_numbering", addDialogNumbers.name()); //$NON-NLS-1$

			if (rc != IDialogConstants.OK_ID)
				return;

			final ScriptElementList characters= dialog.getSelectedElements();

			// Character names are uppercased, and null or empty names are skipped. For example,
			// "Anna" becomes "ANNA". If nothing remains, no report is generated.
			final List<String> selectedCharacters= new ArrayList<String>();
			for (final ScriptElement character : characters)
				if (character.getName() != null && character.getName().length() > 0)
					selectedCharacters.add(character.getName().toUpperCase());

			if (selectedCharacters.size() == 0)
				return;

			// Numbering is on for any value other than NONE. The per-character flag is set only
			// for PER_CHARACTER, so any other non-NONE value numbers dialogues without
			// per-character counting.
			final ReportGeneratorCharacters report= new ReportGeneratorCharacters(fI18n, getDocumentTitleForReport(), selectedCharacters,
					!addDialogNumbers.equals(DialogNumbering.NONE), keepParentheticals);
			report.setPerCharacterNumbers(addDialogNumbers == DialogNumbering.PER_CHARACTER);
			report.setKeepScriptLayout(keepScriptLayout);
			report.setKeepAllScenes(keepAllScenes);
			generateReport(report);
		} finally {
			scodelSettings.leaveNode();
		}
	}

	/**
	 * Follows the same settings pattern under its own "reports_dialog_book" node, so its saved
	 * options are separate from the character report's.
	 */
	private void generateReportDialogBook() {
		final Settings scodelSettings= fMainWindow.getDocumentSettings();
		try {
			scodelSettings.enterNode("reports_dialog_book"); //$NON-NLS-1$

			final boolean savedCreateTitlePage= scodelSettings.getBoolean("prepend_title_page", true); //$NON-NLS-1$
			final boolean savedKeepParentheticals= scodelSettings.getBoolean("keep_parentheticals", true); //$NON-NLS-1$
			final boolean savedKeepAllScenes= scodelSettings.getBoolean("keep_all_scenes", false); //$NON-NLS-1$

			DialogNumbering addDialogNumbers= DialogNumbering.NONE;
			try {
				addDialogNumbers= DialogNumbering.valueOf(scodelSettings.get("dialog_numbering", addDialogNumbers.name())); //$NON-NLS-1$
			} catch (final Exception e) {
				sLogger.warn("Failed to restore DialogNumbering", e); //$NON-NLS-1$
			}

			// This dialog gets a null message argument and, unlike the character report, is not
			// given the document.
			final DialogBookOptionsDialog dialog= new DialogBookOptionsDialog(fMainWindow.getShell(), fI18n,
					fI18n.format(Messages.MAIN_WINDOW_REPORT_DIALOG_BOOK_TITLE), null, fI18n.format(Messages.MAIN_WINDOW_REPORT_TRAILING_MESSAGE));
			dialog.setAddDialogNumbers(addDialogNumbers);
			dialog.setPrependTitlePage(savedCreateTitlePage);
			dialog.setKeepParentheticals(savedKeepParentheticals);
			dialog.setKeepAllScenes(savedKeepAllScenes);

			final int rc= dialog.open();
			final boolean createTitlePage= dialog.getPrependTitlePage();
			final boolean keepParentheticals= dialog.getKeepParentheticals();
			final boolean keepAllScenes= dialog.getKeepAllScenes();
			addDialogNumbers= dialog.getAddDialogNumbers();

			scodelSettings.putBoolean("prepend_title_page", createTitlePage); //$NON-NLS-1$
			scodelSettings.putBoolean("keep_parentheticals", keepParentheticals); //$NON-NLS-1$
			scodelSettings.putBoolean("keep_all_scenes", keepAllScenes); //$NON-NLS-1$
			scodelSettings.put("dialog_numbering", addDialogNumbers.name()); //$NON-NLS-1$

			if (rc != IDialogConstants.OK_ID)
				return;

			// Unlike the character report, no characters are selected here; the generator gets an
			// empty list.
			final List<String> selectedCharacters= new ArrayList<String>();
			final ReportGeneratorCharacters report= new ReportGeneratorCharacters(fI18n, getDocumentTitleForReport(), selectedCharacters,
					!addDialogNumbers.equals(DialogNumbering.NONE), keepParentheticals);
			report.setPerCharacterNumbers(addDialogNumbers == DialogNumbering.PER_CHARACTER);
			report.setIncludeTitlePage(createTitlePage);
			report.setKeepAllScenes(keepAllScenes);
			generateReport(report);
		} finally {
			scodelSettings.leaveNode();
		}
	}

	/**
	 * The cast report opens no dialog; it is generated at once from the document title.
	 */
	private void generateReportCast() {
		generateReport(new ReportGeneratorCast(fI18n, getDocumentTitleForReport()));
	}

	/**
	 * Used by the outline and annotation actions: no selection, just the level.
	 */
	private void generateReportExportLevel(final ExportLevel exportLevel) {
		generateReport(new ReportGeneratorExportLevel(fI18n, getDocumentTitleForReport(), exportLevel));
	}

	/**
	 * Opens a pick dialog over the given elements with an optional extender. Cancelling, or
	 * confirming with nothing selected, returns without a report. Otherwise only the chosen
	 * elements and the property provider reach the generator.
	 */
	private void generateReportExportLevel(final ExportLevel exportLevel, final ScriptElementList selectableElements, final PropertyProvider propertyProvider,
			final String dialogTitle, final String dialogMessage, final String additionalMessage, final SelectionWidgetsExtender extender) {
		final PickElementsDialog dialog= new PickElementsDialog(fMainWindow.getShell(), fI18n, dialogTitle, dialogMessage, additionalMessage, selectableElements,
				extender);
		final int rc= dialog.open();
		if (rc != IDialogConstants.OK_ID)
			return;

		final ScriptElementList selectedElements= dialog.getSelectedElements();
		if (selectedElements.size() == 0)
			return;

		generateReport(new ReportGeneratorExportLevel(fI18n, getDocumentTitleForReport(), exportLevel, selectedElements, propertyProvider));
	}

	/**
	 * The dialog title depends on the level. Any level other than expose, treatment or script gets
	 * the generic text-level title.
	 */
	private void generateReportTextLevel(final ExportLevel exportLevel) {
		String dialogTitle;
		switch (exportLevel) {
			case EXPOSE:
				dialogTitle= fI18n.format(Messages.MAIN_WINDOW_REPORT_EXPOSE_TITLE);
				break;
			case TREATMENT:
				dialogTitle= fI18n.format(Messages.MAIN_WINDOW_REPORT_TREATMENT_TITLE);
				break;
			case SCRIPT:
				dialogTitle= fI18n.format(Messages.MAIN_WINDOW_REPORT_SCRIPT_TITLE);
				break;
			default:
				dialogTitle= fI18n.format(Messages.MAIN_WINDOW_REPORT_TEXT_LEVEL_TITLE);
		}

		/*
		 * Das Element bestimmen, das am ehesten als "aktuelles Element" für das Export-Level gelten kann.
		 */
		ScriptElement activeElement= fMainWindow.getGlobalSelectionProvider().getSelectedElement();
		// Moves the selection up to the level being exported. For EXPOSE, a Frame climbs to its
		// Scene and then to that Scene's parent; a selected Scene climbs once. For TREATMENT, only
		// a Frame climbs one step. For SCRIPT the selection is left as is.
		switch (exportLevel) {
			case EXPOSE:
				if (activeElement instanceof Frame)
					activeElement= activeElement.getParent();
				if (activeElement instanceof Scene)
					activeElement= activeElement.getParent();
				break;
			case TREATMENT:
				if (activeElement instanceof Frame)
					activeElement= activeElement.getParent();
				break;
		}
		final TextLevelOptionsDialog dialog= new TextLevelOptionsDialog(fMainWindow.getShell(), fI18n, fDocument, fMainWindow.getPlotSelectionProvider()
				.getCurrentPlot(), activeElement, exportLevel, dialogTitle, null, fI18n.format(Messages.MAIN_WINDOW_REPORT_TRAILING_MESSAGE));
		final int rc= dialog.open();
		if (rc != IDialogConstants.OK_ID)
			return;

		// With no plot chosen, the whole document is used as the plot, so the visibility checks
		// and ElementManager below still get a valid plot.
		Plot plot= dialog.getSelectedPlot();
		if (plot == null)
			plot= fDocument;

		/*
		 * Wenn der Benutzer das "Aktuelle Element" ausgewählt hat, werden die Unterelemente bestimmt und verwendet.
		 */
		final ScriptElementList roots= new ScriptElementList();
		// With range ACTIVE_ELEMENT but no selected element, the code falls through to the
		// full-plot branch. Descendants are kept only if the plot shows them. For example, SCRIPT
		// with a Scene selected gives that scene's visible frames. A selection of the wrong type,
		// such as a Frame for EXPOSE, leaves roots empty.
		if (dialog.getRange() == ExportRange.ACTIVE_ELEMENT && activeElement != null)
			switch (exportLevel) {
				case EXPOSE:
					if (activeElement instanceof Step)
						roots.add(activeElement);
					break;
				case TREATMENT:
					if (activeElement instanceof Step)
						for (final ScriptElement scene : activeElement.getChildren()) {
							if (plot.isVisible(scene))
								roots.add(scene);
						}
					else if (activeElement instanceof Scene)
						roots.add(activeElement);
					break;
				case SCRIPT:
					if (activeElement instanceof Step)
						for (final ScriptElement scene : activeElement.getChildren())
							for (final ScriptElement frame : scene.getChildren()) {
								if (plot.isVisible(frame))
									roots.add(frame);
							}
					else if (activeElement instanceof Scene)
						for (final ScriptElement frame : activeElement.getChildren()) {
							if (plot.isVisible(frame))
								roots.add(frame);
						}
					else if (activeElement instanceof Frame)
						roots.add(activeElement);
					break;
			}
		else {
			/*
			 * Pro Level bestimmen, welche Elemente einbezogen werden sollen.
			 */
			switch (exportLevel) {
				// Without an active-element range, every step, scene or frame of the plot is
				// collected.
				case EXPOSE:
					ElementManager.getAllSteps(plot, roots);
					break;
				case TREATMENT:
					ElementManager.getAllScenes(plot, roots);
					break;
				case SCRIPT:
					ElementManager.getAllFrames(plot, roots);
					break;
			}

			/*
			 * Wenn diese Option eingestellt wurde, noch jene Objekte des Export-Levels entfernen, die außerhalb des gewünschten Bereichs liegen.
			 */
			if (dialog.getRange() == ExportRange.RANGE) {
				// Trims the list by enumeration strings. For roots numbered 1 to 6 with a range
				// from "2" to "4": startIndex is 1 and endIndex is 4. Removing the tail leaves 1
				// to 4, and removing one element from the front leaves 2, 3 and 4. An unmatched
				// start keeps everything from the front, and an unmatched end keeps everything to
				// the end.
				final String firstElement= dialog.getRangeFromString();
				final String lastElement= dialog.getRangeToString();

				/*
				 * Index des ersten Elements bestimmen.
				 */
				int startIndex= 0;
				// The start is searched from the front, so the first element with a matching
				// enumeration wins.
				for (int i= 0; i < roots.size(); i++)
					if (roots.get(i).getEnumerationString().equals(firstElement)) {
						startIndex= i;
						break;
					}

				/*
				 * Alle Elemente hinter dem letzten Element (inklusive diesem) behalten, den Rest dahinter entfernen.
				 */
				int endIndex= roots.size();
				// The end is searched from the back, so the last element with a matching
				// enumeration wins.
				for (int i= roots.size() - 1; i >= 0; i--)
					if (roots.get(i).getEnumerationString().equals(lastElement)) {
						endIndex= i + 1;
						break;
					}

				// The tail is removed first because endIndex counts from the untrimmed list.
				// Removing the front first would shift the indexes so the wrong elements were cut.
				while (endIndex < roots.size())
					roots.remove(endIndex);

				/*
				 * Alle Elemente vor dem ersten Element entfernen.
				 */
				for (int i= startIndex - 1; i >= 0 && roots.size() > 0; i--)
					roots.remove(0);
			}
		}

		// The generator receives the plot, the final roots and the dialog's title-page and
		// text-note choices.
		generateReport(new ReportGeneratorTextLevel(fI18n, getDocumentTitleForReport(), exportLevel, plot, roots, dialog.getPrependTitlePage(), dialog
				.getKeepTextNotes()));
	}

	/**
	 * Each report is written into a new TextDocument of type MOVIE. A window is opened only if
	 * generation succeeds. Any exception is logged and shown through reportError, and no window is
	 * opened.
	 */
	private void generateReport(final ReportGenerator generator) {
		final TextDocument textDocument= ScriptElementFactory.createTextDocument(fI18n, null, ObriVik.sAsynchronousRunner, DocumentType.MOVIE);
		try {
			ReportUtils.generateReport(this, fI18n, textDocument, fDocument, fCompoundDocumentCreator, generator);
		} catch (Exception e) {
			Logger.getLogger(getClass()).error("Failed to generate report", e); //$NON-NLS-1$

			reportError(e);
			return;
		}

		// Opens the filled text document in its own main window.
		ObriVik.createMainWindow(textDocument, null, 1, null);
	}

	/**
	 * Uses the localized message if there is one, otherwise the plain message, otherwise
	 * toString(), so the placeholder never receives null. The text replaces "%Error%" in the
	 * localized template.
	 */
	private void reportError(Exception e) {
		String reportErrorTitle= fI18n.format(Messages.REPORT_FAILED_TITLE);
		String reportErrorMessage= fI18n.format(Messages.REPORT_FAILED_MESSAGE);
		String[] reportErrorLabels= { fI18n.format(Messages.REPORT_FAILED_SEND_LOG), fI18n.format(Messages.GENERAL_OK) };
		String errorText= e.getLocalizedMessage();
		if (errorText == null)
			errorText= e.getMessage();
		if (errorText == null)
			errorText= e.toString();
		reportErrorMessage= reportErrorMessage.replace("%Error%", errorText); //$NON-NLS-1$
		// The dialog has no parent shell, so configureShell adds the application icons itself.
		// Button 0, "send log", is also the default button.
		MessageDialog dialog= new MessageDialog(null, reportErrorTitle, null, reportErrorMessage, MessageDialog.ERROR, reportErrorLabels, 0) {
			@Override
			protected void configureShell(Shell newShell) {
				super.configureShell(newShell);
				ObriVik.addAppShellIcons(newShell);
			}
		};
		int reportErrorResult= dialog.open();
		// Index 0 is the first label, "send log". Pressing OK (index 1) or closing the dialog
		// sends nothing.
		if (reportErrorResult == 0) {
			// "Send Log" selected
			ObriVik.sendFeedback("Report-Fehler", "", "", true, false, true); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ 
		}
	}

	/**
	 * Base action for exports that need no selection: run passes only the stored level.
	 * fExportLevel is protected so that subclasses can reuse it in their own run.
	 */
	private class ExportLevelReportAction extends Action {
		protected final ExportLevel fExportLevel;

		ExportLevelReportAction(final String text, final ExportLevel exportLevel) {
			super(text, Action.AS_PUSH_BUTTON);
			fExportLevel= exportLevel;
		}

		@Override
		public void run() {
			generateReportExportLevel(fExportLevel);
		}
	}

	/**
	 * Replaces the level-only run with the pick-elements flow. Subclasses supply the selectable
	 * elements, and optionally an extender, each time the action runs.
	 */
	private abstract class ExportElementsReportAction extends ExportLevelReportAction {
		private final PropertyProvider fPropertyProvider;

		private final String fDialogTitle;

		private final String fDialogMessage;

		ExportElementsReportAction(final String text, final ExportLevel exportLevel, final PropertyProvider propertyProvider, final String dialogTitle,
				final String dialogMessage) {
			super(text, exportLevel);
			fPropertyProvider= propertyProvider;
			fDialogTitle= dialogTitle;
			fDialogMessage= dialogMessage;
		}

		@Override
		public void run() {
			// The elements and extender are fetched at click time, so the dialog reflects the
			// document's current contents.
			generateReportExportLevel(fExportLevel, getElements(), fPropertyProvider, fDialogTitle, fDialogMessage,
					fI18n.format(Messages.MAIN_WINDOW_REPORT_TRAILING_MESSAGE), createSelectionWidgetsExtender());
		}

		protected abstract ScriptElementList getElements();

		/**
		 * By default no extender is added to the selection dialog; the character and location
		 * actions override this.
		 */
		protected SelectionWidgetsExtender createSelectionWidgetsExtender() {
			return null;
		}
	}

	/**
	 * Separate from ExportLevelReportAction so that text-level exports go through the plot and
	 * range dialog instead.
	 */
	private class ExportTextReportAction extends Action {
		protected final ExportLevel fExportLevel;

		ExportTextReportAction(final String text, final ExportLevel exportLevel) {
			super(text, Action.AS_PUSH_BUTTON);
			fExportLevel= exportLevel;
		}

		@Override
		public void run() {
			generateReportTextLevel(fExportLevel);
		}
	}

	/**
	 * Selects from the sorted characters and adds the character extender to the selection dialog.
	 */
	private class ExportCharactersReportAction extends ExportElementsReportAction {
		ExportCharactersReportAction(final String text, final ExportLevel exportLevel, final PropertyProvider propertyProvider, final String dialogTitle,
				final String dialogMessage) {
			super(text, exportLevel, propertyProvider, dialogTitle, dialogMessage);
		}

		@Override
		protected ScriptElementList getElements() {
			return fDocument.getSortedCharacters();
		}

		@Override
		protected SelectionWidgetsExtender createSelectionWidgetsExtender() {
			return new CharacterSelectionWidgetsExtender(fDocument);
		}
	}

	/**
	 * Selects from the sorted locations and adds the location extender to the selection dialog.
	 */
	private class ExportLocationsReportAction extends ExportElementsReportAction {
		ExportLocationsReportAction(final String text, final ExportLevel exportLevel, final PropertyProvider propertyProvider, final String dialogTitle,
				final String dialogMessage) {
			super(text, exportLevel, propertyProvider, dialogTitle, dialogMessage);
		}

		@Override
		protected ScriptElementList getElements() {
			return fDocument.getSortedLocations();
		}

		@Override
		protected SelectionWidgetsExtender createSelectionWidgetsExtender() {
			return new LocationSelectionWidgetsExtender(fDocument);
		}
	}

	/**
	 * Selects from getNonArchivePlots(true) and keeps the default null extender.
	 */
	private class ExportStorylinesReportAction extends ExportElementsReportAction {
		ExportStorylinesReportAction(final String text, final ExportLevel exportLevel, final PropertyProvider propertyProvider, final String dialogTitle,
				final String dialogMessage) {
			super(text, exportLevel, propertyProvider, dialogTitle, dialogMessage);
		}

		@Override
		protected ScriptElementList getElements() {
			return fDocument.getNonArchivePlots(true);
		}
	}
}
