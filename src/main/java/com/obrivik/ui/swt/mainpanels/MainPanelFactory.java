/*
 * Builds the main panels of the window from a PanelID, and answers questions about each ID: its
 * localized display name, its category, and whether the global feature set enables or shows it.
 * The document, compound document creator, spell checker, settings and plot provider are held once
 * and passed to every panel it creates. Panel names use the document's I18n and can depend on live
 * document state, so the same ID can get a different name later.
 */
package com.obrivik.ui.swt.mainpanels;

import com.obrivik.edit.PlotSelectionProvider;
import com.obrivik.edit.ScriptElementSelectionProvider;
import com.obrivik.i18n.I18n;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.compound_text.CompoundDocumentCreator;
import com.obrivik.text.languagetool.LanguageToolChecker;
import com.obrivik.ui.swt.ObriVik;
import com.obrivik.ui.swt.MainWindow;
import com.obrivik.ui.swt.Messages;
import com.obrivik.ui.swt.mainpanels.annotations.AnnotationsPanel;
import com.obrivik.ui.swt.mainpanels.blankpaper.BlankPaperPanel;
import com.obrivik.ui.swt.mainpanels.character.CharacterPanel;
import com.obrivik.ui.swt.mainpanels.guidance.GuidancePanel;
import com.obrivik.ui.swt.mainpanels.help.HelpPanel;
import com.obrivik.ui.swt.mainpanels.ideas.IdeaPanel;
import com.obrivik.ui.swt.mainpanels.location.LocationPanel;
import com.obrivik.ui.swt.mainpanels.outline.OutlinePanel;
import com.obrivik.ui.swt.mainpanels.plotcurves.PlotCurvesPanel;
import com.obrivik.ui.swt.mainpanels.plots.PlotsPanel;
import com.obrivik.ui.swt.mainpanels.text.TextPanel;
import com.obrivik.ui.swt.settings.Settings;

import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

public class MainPanelFactory {

	/**
	 * Categories group panels for comparison through isSame rather than plain equality.
	 */
	public enum PanelCategory {
		NONE,
		OUTLINE,
		OTHER_OUTLINE,
		TEXT,
		MISC,
		GUIDANCE,
		ANALYSIS,
		PRE_PRODUCTION,
		HELP;
		
		/**
		 * GUIDANCE matches MISC and OTHER_OUTLINE in both directions, but MISC and OTHER_OUTLINE
		 * do not match each other, so the relation is not transitive. For example,
		 * MISC.isSame(GUIDANCE) is true but MISC.isSame(OTHER_OUTLINE) is false. All other pairs
		 * match only when they are identical.
		 */
		public boolean isSame (PanelCategory category) {
			if (this == GUIDANCE && category == MISC)
				return true;
			if (this == MISC && category == GUIDANCE)
				return true;	
			if (this == GUIDANCE && category == OTHER_OUTLINE)
				return true;
			if (this == OTHER_OUTLINE && category == GUIDANCE)
				return true;
			
			return this == category;
		}
	};

	/**
	 * createPanel builds panels for only part of these IDs; MODEL, DIAGRAM, CHARACTER_RELATIONS,
	 * MINI_STRUCTURE, TEXT_SHOTS, SHOT_LIST, EXCERPTS and NONE yield null there, though most still
	 * have a name.
	 */
	public enum PanelID {
		NONE,
		OUTLINE,
		BLANK_PAPER,
		TEXT,
		PLOTS,
		CHARACTERS,
		LOCATIONS,
		STORY_TELLING,
		NOTES,
		HELP,
		PLOT_CURVES,
		ANNOTATIONS,
		
		MODEL,
		DIAGRAM,
		CHARACTER_RELATIONS,
		MINI_STRUCTURE,
		TEXT_SHOTS,
		SHOT_LIST,
		EXCERPTS,
	};
	
	/**
	 * Taken from the document in the constructor, so the document must not be null.
	 */
	private final I18n fI18n;
	private final MainWindow fMainWindow;

	private final Settings fAppSettings;
	private final ScriptDocument fDocument;
	private final PlotSelectionProvider fPlotProvider;
	private final CompoundDocumentCreator fCompoundDocumentCreator;
	private final LanguageToolChecker fLanguageToolChecker;
	
	
	/**
	 * Keeps references only and creates no widgets, so it can be built before any panel exists.
	 */
	public MainPanelFactory (MainWindow mainWindow, ScriptDocument document, CompoundDocumentCreator ccd, 
			LanguageToolChecker languageToolChecker, Settings appSettings, PlotSelectionProvider plotProvider) {
		fI18n = document.getI18n ();
		fMainWindow = mainWindow;
		
		fDocument = document;
		fCompoundDocumentCreator = ccd;
		fLanguageToolChecker = languageToolChecker;
		fAppSettings = appSettings;
		fPlotProvider = plotProvider;
	}
	
	/**
	 * Returns null for any ID without a branch, so callers must check the result. The global
	 * selection provider is fetched once per call and shared by the panel it creates.
	 */
	public final MainPanel createPanel (PanelID panelID, int panelMemento, Composite parent, PanelView panelView) {
		ScriptElementSelectionProvider globalSguiSelectionProvider = fMainWindow.getGlobalSelectionProvider ();
		if (panelID == PanelID.OUTLINE) {
			// The window is told the panel's current display name before the panel is built; the
			// same call is made for TEXT.
			fMainWindow.forceActivatedLevel (getPanelNameForID(panelID), false);
			return new OutlinePanel (parent, panelView, panelID, fDocument, globalSguiSelectionProvider, fPlotProvider);
		} else if (panelID == PanelID.BLANK_PAPER) {
			return new BlankPaperPanel (parent, panelView, panelID, fDocument);
		} else if (panelID == PanelID.TEXT) {
			fMainWindow.forceActivatedLevel (getPanelNameForID(panelID), false);
			// Passes the constant PanelID.TEXT, which in this branch equals panelID.
			return new TextPanel (parent, panelView, PanelID.TEXT, fDocument, fCompoundDocumentCreator, 
				fLanguageToolChecker, fAppSettings, globalSguiSelectionProvider, fPlotProvider, fMainWindow.getDocumentTextScope ());
		} else if (panelID == PanelID.ANNOTATIONS) {
			return new AnnotationsPanel (parent, panelView, panelID, fDocument, 
				globalSguiSelectionProvider, fMainWindow.getDocumentTextScope ());
		} else if (panelID == PanelID.PLOTS) {
			return new PlotsPanel (parent, panelView, panelID, fDocument, globalSguiSelectionProvider, fPlotProvider);
		} else if (panelID == PanelID.CHARACTERS) {
			return new CharacterPanel (parent, panelView, panelID, fDocument, globalSguiSelectionProvider, fPlotProvider);
		} else if (panelID == PanelID.LOCATIONS) {
			return new LocationPanel (parent, panelView, panelID, fDocument, globalSguiSelectionProvider, fPlotProvider);
		} else if (panelID == PanelID.STORY_TELLING) {
			return new GuidancePanel (parent, panelView, panelID, fDocument, globalSguiSelectionProvider, fPlotProvider);
		} else if (panelID == PanelID.NOTES) {
			return new IdeaPanel (parent, panelView, panelID, fDocument, globalSguiSelectionProvider, fPlotProvider);
		} else if (panelID == PanelID.HELP) {
			// The help panel gets only the I18n and none of the document or selection state.
			return new HelpPanel(parent, fI18n, panelView, panelID);
		} else if (panelID == PanelID.PLOT_CURVES) {
			return new PlotCurvesPanel (parent, panelView, panelID, fDocument, globalSguiSelectionProvider);
		} 
		return null;
	}
	
	/**
	 * Only HELP maps to its own category. Every other ID, and null, gives NONE.
	 */
	public final static PanelCategory getCategoryForID (PanelID panelID) {
		if (panelID != null) {
			switch (panelID) {
			case HELP:
				return PanelCategory.HELP;
			default:
				break;
			}
		} 
		return PanelCategory.NONE;
	}
	
	/**
	 * The switch has only a default branch, so every category, null excepted, returns null and
	 * callers must handle a null colour. A null category throws a NullPointerException at the
	 * switch.
	 */
	public final static RGB getColorForCategory (PanelCategory category) {
		switch (category) {
		default:
			return null;
		}
	}
	
	/**
	 * Null and NONE both throw a RuntimeException instead of returning a default name.
	 */
	public final String getPanelNameForID (PanelID panelID)  {
		if (panelID == null)
			throw new RuntimeException ("getPanelNameForID(): Invalid PanelID: " + null);
		switch (panelID) {
		case OUTLINE:
			return fI18n.format (Messages.MAIN_PANEL_FACTORY_OUTLINE);
		case BLANK_PAPER:
			return fI18n.format (Messages.MAIN_PANEL_FACTORY_BLANK_PAPER);
		case ANNOTATIONS:
			return fI18n.format (Messages.MAIN_PANEL_FACTORY_ANNOTATIONS);
		case TEXT:
			// Counts the active levels out of steps, scenes and frames. For example, steps and
			// scenes active gives 2, which is more than 1, so the plural text is chosen; with only
			// frames active the count is 1 and the singular is chosen.
			int levelsActivated = 0;
			if (fDocument.isLevelStepsActivated ())
				levelsActivated ++;
			if (fDocument.isLevelScenesActivated ())
				levelsActivated ++;
			if (fDocument.isLevelFramesActivated ())
				levelsActivated ++;
			if (levelsActivated > 1)
				return fI18n.format (Messages.MAIN_PANEL_FACTORY_TEXTS);
			else
				return fI18n.format (Messages.MAIN_PANEL_FACTORY_TEXT);
		case PLOTS:
			// The plural is used when the current plot is the ScriptDocument itself, and the
			// singular for any other plot object.
			if (fPlotProvider.getCurrentPlot() instanceof ScriptDocument)
				return fI18n.format (Messages.MAIN_PANEL_FACTORY_PLOTS);
			else
				return fI18n.format (Messages.MAIN_PANEL_FACTORY_PLOT);
		case CHARACTERS:
			return fI18n.format (Messages.MAIN_PANEL_FACTORY_CHARACTERS);
		case LOCATIONS:
			return fI18n.format (Messages.MAIN_PANEL_FACTORY_LOCATIONS);
		case STORY_TELLING:
			return fI18n.format (Messages.MAIN_PANEL_FACTORY_STORY_TELLING);
		case NOTES:
			return fI18n.format (Messages.MAIN_PANEL_FACTORY_IDEAS);
		case MODEL:
			return fI18n.format (Messages.MAIN_PANEL_FACTORY_MODEL);
		case PLOT_CURVES:
			return fI18n.format (Messages.MAIN_PANEL_FACTORY_PLOT_CURVES);
		case DIAGRAM:
			return fI18n.format (Messages.MAIN_PANEL_FACTORY_DIAGRAM);
		case CHARACTER_RELATIONS:
			return fI18n.format (Messages.MAIN_PANEL_FACTORY_CHARACTER_RELATIONS);
		case MINI_STRUCTURE:
			return fI18n.format (Messages.MAIN_PANEL_FACTORY_MICRO_OUTLINE);
		case TEXT_SHOTS:
			return fI18n.format (Messages.MAIN_PANEL_FACTORY_SHOTS);
		case SHOT_LIST:
			return fI18n.format (Messages.MAIN_PANEL_FACTORY_SHOT_LIST);
		case EXCERPTS:
			return fI18n.format (Messages.MAIN_PANEL_FACTORY_EXCERPTS);
		case HELP:
			return fI18n.format (Messages.MAIN_PANEL_FACTORY_HELP);
		default:
			throw new RuntimeException ("getPanelNameForID(): Invalid PanelID: " + panelID);
		}
	}
	
	/**
	 * Both checks read the global feature set on every call, so the answer follows any change to
	 * that set.
	 */
	public final boolean isEnabled (PanelID panelID) {
		return featuresInclude(ObriVik.getFeatureSet().getEnabledFeatures(), panelID);
	}
	
	public final boolean isVisible (PanelID panelID) {
		return featuresInclude(ObriVik.getFeatureSet().getVisibleFeatures(), panelID);
	}
	
	/**
	 * Tests one bit of the mask for each gated ID. For example, features 0x5 makes PLOTS (0x1) and
	 * LOCATIONS (0x4) true and CHARACTERS (0x2) false. NOTES uses 0x8 and STORY_TELLING 0x10,
	 * which is not enum order. Any ID without a case, such as TEXT or OUTLINE, is always included.
	 */
	public final boolean featuresInclude (int features, PanelID panelID)  {
		if (panelID == null)
			throw new RuntimeException ("featuresInclude(): Invalid PanelID: " + null);
		switch (panelID) {
		case PLOTS:
			return (features & 0x1) != 0;
		case CHARACTERS:
			return (features & 0x2) != 0;
		case LOCATIONS:
			return (features & 0x4) != 0;
		case STORY_TELLING: 
			return (features & 0x10) != 0;
		case NOTES:
			return (features & 0x8) != 0;
		case ANNOTATIONS:
			return (features & 0x10000) != 0;
		case PLOT_CURVES:
			return (features & 0x20000) != 0;
		default: 
			return true;
		}
	}
	
	//======================================================
	// getters
	//======================================================
	
	public final I18n getI18n () {
		return fI18n;
	}

	public final MainWindow getMainWindow () {
		return fMainWindow;
	}
	
	/**
	 * Delegates to the window, so it returns the window's shell.
	 */
	public final Shell getShell () {
		return fMainWindow.getShell ();
	}

}
