/*
 * Holds a whole script model as the root storyline. It owns the top-level element lists (steps,
 * plots, characters, locations, ideas, times of day, text settings and more), the edit manager and
 * the strings for the document language. Element changes arrive through the notify methods. These
 * forward them to registered ScriptDocumentListeners and queue coalesced jobs through
 * runAsynchronously: enumeration, turning-point order, location and time-of-day cleanup, character
 * scanning and plot detection. A document is built by a constructor or by clone; then
 * validateSetup repairs the loaded structure, and setupFinished attaches style listeners, starts
 * change tracking and enables undo, so edits reported before that are not recorded.
 */
package com.obrivik.model;

import com.obrivik.edit.CreateElementEdit;
import com.obrivik.edit.EditManager;
import com.obrivik.edit.ElementManager;
import com.obrivik.edit.ScriptElementSelectionProvider;
import com.obrivik.edit.TextLevelManager;
import com.obrivik.edit.VerbElementEdit;
import com.obrivik.i18n.I18n;
import com.obrivik.i18n.I18nArguments;
import com.obrivik.i18n.I18nManager;
import com.obrivik.model.changes.AuthorManager;
import com.obrivik.model.changes.ChangeDisplaySettings;
import com.obrivik.model.changes.RevisionManager;
import com.obrivik.model.changes.ScriptDocumentAuthorManager;
import com.obrivik.model.changes.ScriptDocumentChangeDisplaySettings;
import com.obrivik.model.changes.ScriptDocumentRevisionManager;
import com.obrivik.model.property.BooleanProperty;
import com.obrivik.model.property.CloneFactory;
import com.obrivik.model.property.IntegerProperty;
import com.obrivik.model.property.LongProperty;
import com.obrivik.model.property.OptionProperty;
import com.obrivik.model.property.Property;
import com.obrivik.model.property.PropertyContainer;
import com.obrivik.model.property.PropertyEvent;
import com.obrivik.model.property.ReferenceListProperty;
import com.obrivik.model.property.ReferenceListProperty.Reference;
import com.obrivik.model.property.ReferenceOptionPropertyInfo;
import com.obrivik.model.property.ReferenceProperty;
import com.obrivik.model.property.TextProperty;
import com.obrivik.model.sorting.AbstractByOrderOfAppearanceComparator;
import com.obrivik.model.sorting.AbstractElementComparator;
import com.obrivik.model.sorting.ByCreationTimeComparator;
import com.obrivik.model.sorting.ByIndexComparator;
import com.obrivik.model.sorting.ByModificationTimeComparator;
import com.obrivik.model.sorting.CharacterSortMode;
import com.obrivik.model.sorting.IdeaSortMode;
import com.obrivik.model.sorting.LocationSortMode;
import com.obrivik.model.sorting.ReferenceSortMode;
import com.obrivik.model.sorting.ReverseByCreationTimeComparator;
import com.obrivik.model.sorting.StorylineSortMode;
import com.obrivik.model.structure.StepLabel;
import com.obrivik.model.textsettings.DefaultTextSettings;
import com.obrivik.model.textsettings.ExposeTextSettings;
import com.obrivik.model.textsettings.ProxyTextSettingsTemplate;
import com.obrivik.model.textsettings.ScriptTextSettings;
import com.obrivik.model.textsettings.TextSettings;
import com.obrivik.model.textsettings.TreatmentTextSettings;
import com.obrivik.text.document.Document;
import com.obrivik.text.style.CharacterStyle;
import com.obrivik.text.style.ParagraphStyle;
import com.obrivik.text.style.TextAlignment;
import com.obrivik.ui.swt.ObriVik;
import com.obrivik.ui.swt.mainpanels.util.AddPlotAction;
import com.obrivik.ui.swt.util.ImageUtils;
import com.obrivik.undo.UndoableEditEvent;
import com.obrivik.util.DelayedRunner;
import com.obrivik.util.Length;
import com.obrivik.util.ListenerList;
import com.obrivik.util.StringComparator;
import com.obrivik.util.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.eclipse.swt.graphics.ImageData;

/**
 * Extends Plot so that the document itself acts as the main storyline. Its own stations hold step
 * proxies, and its ID appears in the PLOT references of steps, scenes and frames to mean "part of
 * the story".
 */
public class ScriptDocument extends Plot implements ObriVikDocument {
  private static final Logger sLogger = Logger.getLogger(ScriptDocument.class);

  /**
   * Runner for delayed jobs. validateSetup sets this to null when it is a DelayedRunner, and from
   * then on runAsynchronously runs every job inline.
   */
  private AsynchronousRunner fAsynchronousRunner;
  private DocumentType fDocumentType;
  /**
   * Each schedule flag is set when its job is queued, so repeated requests before the job runs
   * queue nothing more. Several of the queued runnables check their flag again, because a direct
   * call such as updateEnumeration may already have done the work and cleared it.
   */
  private boolean fEnumerationUpdateScheduled = false;
  private boolean fTurningPointRebuildScheduled = false;
  private boolean fLocationScanScheduled = false;
  private boolean fTimeOfDayCleanupScheduled = false;
  private boolean fPlotDetectionScheduled = false;
  /**
   * Set by element additions and removals so that the character scanner, when it finishes, also
   * queues plot detection. detectPlotsByCharacterList clears it.
   */
  private boolean fSchedulePlotDetectionAfterCharacterDetection = false;
  private boolean fTimeOfDayDetectionScheduled = false;

  /**
   * Document-level listeners. Most notify methods below loop over this list after doing their own
   * bookkeeping.
   */
  private final ListenerList<ScriptDocumentListener> fListeners;
  /**
   * Every list is an OwningScriptElementList with this document as owner; acceptsChild limits
   * which element class each list takes.
   */
  private final ScriptElementList fSteps;
  private final ScriptElementList fPlots;
  private final ScriptElementList fCharacters;
  private final ScriptElementList fLocations;
  private final ScriptElementList fIdeas;
  private final ScriptElementList fTimesOfDay;
  private final ScriptElementList fTextSettings;
  private final ScriptElementList fContributors;
  private final ScriptElementList fDocumentTitles;
  private final ScriptElementList fRevisions;
  private final ScriptElementList fSettings;
  private final ScriptElementList fFragments;
  private final ScriptElementList fStructureModels;
  /**
   * Image elements found or loaded for file paths; getImageData searches this list by absolute
   * path.
   */
  private final ScriptElementList fImageDataElements;

  /** Elements that are no longer used in the Frames */
  private final ScriptElementList fUnusedReferences;

  /**
   * Option providers for reference properties, each backed by one of the lists above. Their
   * createOrModifyOption creates the named element through a recorded CreateElementEdit; the plots
   * provider does nothing.
   */
  private final ContainerReferencePropertyInfo fPlotsPropertyInfo;
  private final ContainerReferencePropertyInfo fCharactersPropertyInfo;
  private final ContainerReferencePropertyInfo fMainCharacterPropertyInfo;
  private final ContainerReferencePropertyInfo fLocationsPropertyInfo;
  private final ContainerReferencePropertyInfo fIdeasPropertyInfo;
  private final ContainerReferencePropertyInfo fTimesOfDayPropertyInfo;
  private final ContainerReferencePropertyInfo fStructureModelPropertyInfo;

  /**
   * Null until validateSetup. Its presence also marks setup as done: validateSetup returns at once
   * when it is set, and maintainPlots does nothing while it is null.
   */
  private PlotSynchronizer fPlotSynchronizer;
  /**
   * Undo stack and saved state; isSaved and setSaved delegate to it.
   */
  private final EditManager fEditManager;
  /**
   * Where the document was last saved; getFilePath returns null while this is null.
   */
  private SavedFileInfo fSavedFileInfo;
  /**
   * False until setupFinished. While it is false, addUndoableEdit drops every edit and
   * adoptDocumentLanguage stops after refreshing its strings.
   */
  private boolean fUndoEnabled;

  /**
   * Bit mask that limits which levels may count as activated: 1 for steps, 2 for scenes, 4 for
   * frames. Zero lifts the limit.
   */
  private int fOverriddenActivateLevel = 0;

  /**
   * Structure model identifiers. The values are not ordered by size (two acts is 6, three acts is
   * 0), so treat them as codes and compare them only for equality.
   */
  public static final int kTwoActsModel = 6;
  public static final int kThreeActsModel = 0;
  public static final int kFourActsModel = 7;
  public static final int kFiveActsModel = 1;

  public static final int kSixSequencesModel = 8;
  public static final int kSevenSequencesModel = 9;
  public static final int kEightSequencesModel = 2;
  public static final int kNineSequencesModel = 10;
  public static final int kTenSequencesModel = 11;
  public static final int kElevenSequencesModel = 12;
  public static final int kTwelveStationsModel = 3;

  public static final int kStepsModel = 4;
  public static final int kNoModel = 5;

  /**
   * Structure mode identifiers, codes just like the model values above.
   */
  public static final int kStructureModeStandard = 0;
  public static final int kStructureModeActs = 2;
  public static final int kStructureModeSequences = 3;
  public static final int kStructureModeTemplateStages = 4;
  public static final int kStructureModeTemplateSteps = 5;
  public static final int kStructureModeCustom = 1;

  /**
   * Values of the DOCUMENT_LANGUAGE option. validateDocumentLanguage writes them and
   * getDocumentLanguage reads them back.
   */
  public static final int kEnglishAmerican = 0;
  public static final int kGermanGermany = 1;
  public static final int kFrenchFrance = 2;
  public static final int kSpanishSpain = 3;

  /** Localized strings of the current document language. */
  private DocumentLanguage fDocumentLanguage = new DocumentLanguage();

  /**
   * Values kept in a time of day's TIME_OF_DAY_WHICH property. kTimeOfDayNone marks a user-made
   * entry; the unused-times cleanup may move such an entry away, while built-in entries are kept.
   */
  public static final int kTimeOfDayNone = 0;
  public static final int kTimeOfDayDay = 1;
  public static final int kTimeOfDayNight = 2;
  public static final int kTimeOfDayDusk = 3;
  public static final int kTimeOfDayDawn = 4;
  public static final int kTimeOfDayMorning = 5;
  public static final int kTimeOfDayNoon = 6;
  public static final int kTimeOfDayAfternoon = 7;
  public static final int kTimeOfDayEvening = 8;

  public static final int kTimeOfDayLater = 9;
  public static final int kTimeOfDayShortlyLater = 10;
  public static final int kTimeOfDayMomentsLater = 11;

  public static final int kTimeOfDayThatSameDay = 12;
  public static final int kTimeOfDayTheNextDay = 13;

  public static final int kTimeOfDayThatSameNight = 14;
  public static final int kTimeOfDayTheNextNight = 15;
  public static final int kTimeOfDayMidnight = 16;

  /**
   * Receives the live string set of the manually deleted characters, so it is created after that
   * list.
   */
  private final CharacterDetection fCharacterDetection;
  /**
   * Counter kept by setCharacterScanningSuspended. While it is above zero, the scanner postpones
   * or drops its run.
   */
  private int fCharacterScanningSuspended = 0;
  /**
   * Comparators for the location sort modes. The appearance sorter's lists are invalidated when
   * locations or frames change, and the usage sorter is rescanned by the location scan job.
   */
  private final ByOrderOfAppearanceLocationSorter fLocationsByAppearance;
  private final ByUsageLocationSorter fLocationsByUsage;

  /**
   * A set of all names in upper case which can be found in document.
   * The set is useful for quickly checking if some input is a name.
   */
  private final HashSet<String> fKnownNames;

  /**
   * Words which should be ignored while spellchecking.
   */
  private final StringListProperty fSpellingIgnoreList;

  /**
   * Step numbers which should not be changed
   * during an update of all step-names.
   */
  private final StringListProperty fLockedNumbersSteps;

  /**
   * Scene counterpart of fLockedNumbersSteps, filled by reserveLockedNumber for Scene elements.
   */
  private final StringListProperty fLockedNumbersScenes;

  /**
   * The four text settings are created once per document and added to fTextSettings. The clone
   * factory matches properties to them by object identity.
   */
  private final DefaultTextSettings fDefaultTextSettings;

  private final ExposeTextSettings fExposeTextSettings;

  private final TreatmentTextSettings fTreatmentTextSettings;

  private final ScriptTextSettings fScriptTextSettings;

  /**
   * The single element of fSettings, created in the first constructor and cloned in the copy
   * constructor.
   */
  private final AutoCorrectDocumentSettings fAutoCorrectSettings;

  /**
   * Derives outlines from the content; adoptOutlineMode keeps its mode and its scene-heading flag
   * in line with the document properties.
   */
  private final OutlineExtractor fOutlineExtractor;

  /**
   * Names removed by hand, upper-cased by UpperCaseStringListProperty. Character detection gets
   * the live set of the character list, and cleanupAutoDetectedLocations removes unedited
   * locations whose names are in the location list.
   */
  private final StringListProperty fManuallyDeletedCharacters;
  private final StringListProperty fManuallyDeletedLocations;

  // Change tracking classes
  private final ScriptDocumentRevisionManager fRevisionManager;
  private final ScriptDocumentAuthorManager fAuthorManager;
  private final ScriptDocumentChangeDisplaySettings fChangeDisplaySettings;


  /**
   * Builds an empty document with its lists, text settings, option providers and change-tracking
   * helpers. A null runner is replaced by a DelayedRunner, so scheduling has a runner until
   * validateSetup detaches it.
   */
  ScriptDocument(I18n i18n, UUID id, AsynchronousRunner asynchronousRunner, DocumentType type)
  {
    // The document owns its children and gets its label from getTypeLabel.
    super(i18n, getTypeLabel(i18n),ScriptElement.ChildrenMode.kOwnsChildren, id);

    if (asynchronousRunner == null)
      asynchronousRunner = new DelayedRunner();

    fAsynchronousRunner = asynchronousRunner;
    fDocumentType = type;

    fListeners = new ListenerList<ScriptDocumentListener>();
    fSteps = new OwningScriptElementList(this);
    fPlots = new OwningScriptElementList(this);
    fCharacters = new OwningScriptElementList(this);
    fLocations = new OwningScriptElementList(this);
    fIdeas = new OwningScriptElementList(this);
    fTimesOfDay = new OwningScriptElementList(this);
    fUnusedReferences = new OwningScriptElementList(this);
    fTextSettings = new OwningScriptElementList(this);
    fContributors = new OwningScriptElementList(this);
    fDocumentTitles = new OwningScriptElementList(this);
    fRevisions = new OwningScriptElementList(this);
    fFragments = new OwningScriptElementList(this);
    fStructureModels = new OwningScriptElementList(this);
    fImageDataElements = new OwningScriptElementList(this);
    fEditManager = new EditManager(i18n);
    fUndoEnabled = false;

    fDefaultTextSettings = ScriptElementFactory.createDefaultTextSettings(fI18n, null);
    fExposeTextSettings = ScriptElementFactory.createExposeTextSettings(fI18n, null);
    fTreatmentTextSettings = ScriptElementFactory.createTreatmentTextSettings(fI18n, null);
    fScriptTextSettings = ScriptElementFactory.createScriptTextSettings(fI18n, null);

    // Proxy templates link the settings: expose, treatment and script can each refer to the
    // general settings, and treatment can also refer to the synopsis (expose) settings. Each
    // template has a name and a description.
    fExposeTextSettings.addProxyTextSettingsTemplate(
    	fDefaultTextSettings,
    	fI18n.format(Messages.DOCUMENT_LIKE_GENERAL),
    	fI18n.format(Messages.DOCUMENT_LIKE_GENERAL_IN_EXPOSE)
    	);

    fTreatmentTextSettings.addProxyTextSettingsTemplate(
    	fDefaultTextSettings,
    	fI18n.format(Messages.DOCUMENT_LIKE_GENERAL),
    	fI18n.format(Messages.DOCUMENT_LIKE_GENERAL_IN_TREATMENT)
    	);

    fTreatmentTextSettings.addProxyTextSettingsTemplate(
    	fExposeTextSettings,
    	fI18n.format(Messages.DOCUMENT_LIKE_SYNOPSIS),
    	fI18n.format(Messages.DOCUMENT_LIKE_SYNOPSIS_IN_TREATMENT)
    	);

    fScriptTextSettings.addProxyTextSettingsTemplate(
    	fDefaultTextSettings,
    	fI18n.format(Messages.DOCUMENT_LIKE_GENERAL),
    	fI18n.format(Messages.DOCUMENT_LIKE_GENERAL_IN_SCRIPT)
    	);

    // Every settings object is initialized for the current document type. The same type is passed
    // to setType later through documentTypeChanged.
    fDefaultTextSettings.init(fDocumentType);
    fExposeTextSettings.init(fDocumentType);
    fTreatmentTextSettings.init(fDocumentType);
    fScriptTextSettings.init(fDocumentType);

    // fSettings is created here and holds only the autocorrect settings element.
    fSettings = new OwningScriptElementList(this);
    fAutoCorrectSettings = ScriptElementFactory.createAutoCorrectSettings(fI18n, null);
    fSettings.add(fAutoCorrectSettings);

    fTextSettings.add(fDefaultTextSettings);
    fTextSettings.add(fExposeTextSettings);
    fTextSettings.add(fTreatmentTextSettings);
    fTextSettings.add(fScriptTextSettings);

    // Built with this document before its mode is set; adoptOutlineMode or the copy constructor
    // sets the mode later.
    fOutlineExtractor = new OutlineExtractor(this);

    // Plot options come from fPlots. This provider cannot create plots, so its
    // createOrModifyOption is empty.
    fPlotsPropertyInfo = new ContainerReferencePropertyInfo(
      fPlots,
      PropertyIDs.PLOT,
      Messages.PLOT_TYPE_NAME,
      fI18n.format(Messages.DOCUMENT_PROPERTY_PLOT_ASSIGNMENT)) {
        public void createOrModifyOption(Object modifier, UUID optionID, String name)
        {
        }
      };
    // Creating an option builds a Character with the given name and reports a CreateElementEdit
    // that places it at the end of fCharacters. The base canCreateOrModifyOption returns true, so
    // the guard passes here.
    fCharactersPropertyInfo = new ContainerReferencePropertyInfo(
      fCharacters,
      PropertyIDs.CHARACTER_LIST,
      fI18n.format(Messages.DOCUMENT_PROPERTY_APPEARING_CHARACTERS),
      fI18n.format(Messages.DOCUMENT_PROPERTY_APPEARING_CASE_TOOL_TIP)) {
        public void createOrModifyOption(Object modifier, UUID optionID, String name)
        {
          if (canCreateOrModifyOption(optionID, name) == false)
            return;

          Character character = ScriptElementFactory.createCharacter(null, ScriptDocument.this);
          character.setName(modifier, name);
          ScriptDocument.this.notifyUndoableEditHappened(
            character,
            new UndoableEditEvent(
              this,
              new CreateElementEdit(character, fCharacters, fCharacters.size(), null, 0)));
        }
      };
    // Main-character choices use the same character list, and creating one goes through the
    // character provider, so both providers create characters the same way.
    fMainCharacterPropertyInfo = new ContainerReferencePropertyInfo(
      fCharacters,
      PropertyIDs.MAIN_CHARACTER,
      fI18n.format(Messages.DOCUMENT_PROPERTY_MAIN_CHARACTER),
      fI18n.format(Messages.DOCUMENT_PROPERTY_MAIN_CHARACTER_TOOL_TIP)) {
        public void createOrModifyOption(Object modifier, UUID optionID, String name)
        {
          fCharactersPropertyInfo.createOrModifyOption(modifier, optionID, name);
        }
      };
    // Like the character provider: a new Location with the given name is reported as an undoable
    // creation at the end of fLocations.
    fLocationsPropertyInfo = new ContainerReferencePropertyInfo(
      fLocations,
      PropertyIDs.LOCATION,
      fI18n.format(Messages.DOCUMENT_PROPERTY_LOCATION),
      fI18n.format(Messages.DOCUMENT_PROPERTY_LOCATION_TOOL_TIP)) {
        public void createOrModifyOption(Object modifier, UUID optionID, String name)
        {
          if (canCreateOrModifyOption(optionID, name) == false)
            return;

          Location location = ScriptElementFactory.createLocation(null, ScriptDocument.this);
          location.setName(modifier, name);
          ScriptDocument.this.notifyUndoableEditHappened(
            location,
            new UndoableEditEvent(
              this,
              new CreateElementEdit(location, fLocations, fLocations.size(), null, 0)));
        }
      };
    // Ideas are Note elements. A new Note is reported as an undoable creation at the end of
    // fIdeas.
    fIdeasPropertyInfo = new ContainerReferencePropertyInfo(fIdeas, PropertyIDs.IDEAS, fI18n.format(Messages.DOCUMENT_PROPERTY_IDEA),
        fI18n.format(Messages.DOCUMENT_PROPERTY_IDEA_TOOL_TIP)) {
        public void createOrModifyOption(Object modifier, UUID optionID, String name)
        {
          if (canCreateOrModifyOption(optionID, name) == false)
            return;

          Note note = ScriptElementFactory.createNote(null, ScriptDocument.this);
          note.setName(modifier, name);
          ScriptDocument.this.notifyUndoableEditHappened(
            note,
            new UndoableEditEvent(
              this,
              new CreateElementEdit(note, fIdeas, fIdeas.size(), null, 0)));
        }
      };
    // A new TimeOfDay created here has no TIME_OF_DAY_WHICH set by this code, so it counts as
    // user-made in the cleanup.
    fTimesOfDayPropertyInfo = new ContainerReferencePropertyInfo(
      fTimesOfDay,
      PropertyIDs.DYNAMIC_TIME_OF_DAY,
      Messages.TIME_OF_DAY_TYPE_NAME,
      fI18n.format(Messages.DOCUMENT_PROPERTY_DAYTIME_TOOL_TIP)) {
        public void createOrModifyOption(Object modifier, UUID optionID, String name)
        {
          if (canCreateOrModifyOption(optionID, name) == false)
            return;

          TimeOfDay timeOfDay = ScriptElementFactory.createTimeOfDay(null, ScriptDocument.this);
          timeOfDay.setName(modifier, name);
          ScriptDocument.this.notifyUndoableEditHappened(
            timeOfDay,
            new UndoableEditEvent(
              this,
              new CreateElementEdit(timeOfDay, fTimesOfDay, fTimesOfDay.size(), null, 0)));
        }
      };
    // Options for the active custom structure model. A new StructureModel is appended to
    // fStructureModels as an undoable creation.
    fStructureModelPropertyInfo = new ContainerReferencePropertyInfo(
      fStructureModels,
      PropertyIDs.ACTIVE_CUSTOM_STRUCTURE_MODEL,
      StructureModel.getTypeLabel(fI18n),
      fI18n.format(Messages.DOCUMENT_PROPERTY_STRUCTURE_MODEL_TOOL_TIP)) {
        public void createOrModifyOption(Object modifier, UUID optionID, String name)
        {
          if (canCreateOrModifyOption(optionID, name) == false)
            return;

          StructureModel structureModel = ScriptElementFactory.createStructureModel(null, ScriptDocument.this);
          structureModel.setName(modifier, name);
          ScriptDocument.this.notifyUndoableEditHappened(
            structureModel,
            new UndoableEditEvent(
              this,
              new CreateElementEdit(structureModel, fStructureModels, fStructureModels.size(), null, 0)));
        }
      };

    // Each stored name goes through processString, which upper-cases it.
    fManuallyDeletedCharacters = new UpperCaseStringListProperty(PropertyIDs.MANUALLY_DELETED_CHARACTERS);
    fManuallyDeletedLocations = new UpperCaseStringListProperty(PropertyIDs.MANUALLY_DELETED_LOCATIONS);
    // Created after fManuallyDeletedCharacters because it takes that list's string set without a
    // copy.
    fCharacterDetection = new CharacterDetection(this, fManuallyDeletedCharacters.getStringsNoCopy());
    fLocationsByAppearance = new ByOrderOfAppearanceLocationSorter();
    fLocationsByUsage = new ByUsageLocationSorter();
    fKnownNames = new HashSet<String>();
    // Spelling ignore list and the locked step and scene numbers. validateSetup rebuilds their
    // string sets after loading.
    fSpellingIgnoreList = new StringListProperty(this, PropertyIDs.IGNORED_WORDS, true);
    fLockedNumbersSteps = new StringListProperty(this, PropertyIDs.LOCKED_NUMBERS_STEPS, false);
    fLockedNumbersScenes = new StringListProperty(this, PropertyIDs.LOCKED_NUMBERS_SCENES, false);

    // Change-tracking helpers are created here, but their init calls happen in setupFinished.
    fRevisionManager = new ScriptDocumentRevisionManager(this, PropertyIDs.CURRENT_REVISION);
    fAuthorManager = new ScriptDocumentAuthorManager(this);
    fChangeDisplaySettings = new ScriptDocumentChangeDisplaySettings(this);
  }

  /**
   * Gives a copied document its own four text settings. It points every cloned TextProperty and
   * proxy template at the copies instead of at the source document's settings.
   */
  static class ScriptDocumentCloneFactory implements CloneFactory
  {
    final ScriptDocument fDocument;
    final DefaultTextSettings fDefaultTextSettings;
    final ExposeTextSettings fExposeTextSettings;
    final TreatmentTextSettings fTreatmentTextSettings;
    final ScriptTextSettings fScriptTextSettings;

    public ScriptDocumentCloneFactory(ScriptDocument document)
    {
      fDocument = document;

      // Cloned first. Until fixProxyTextSettings runs, the clones' proxy templates still point at
      // the source document's settings.
      fDefaultTextSettings = fDocument.fDefaultTextSettings.clone();
      fExposeTextSettings = fDocument.fExposeTextSettings.clone();
      fTreatmentTextSettings = fDocument.fTreatmentTextSettings.clone();
      fScriptTextSettings = fDocument.fScriptTextSettings.clone();

      fixProxyTextSettings(fDefaultTextSettings, fDocument);
      fixProxyTextSettings(fExposeTextSettings, fDocument);
      fixProxyTextSettings(fTreatmentTextSettings, fDocument);
      fixProxyTextSettings(fScriptTextSettings, fDocument);

      // After repointing, styles are built and init is finished with a null runner. The copy
      // constructor then adopts these instances.
      fDefaultTextSettings.initTextStyles();
      fExposeTextSettings.initTextStyles();
      fTreatmentTextSettings.initTextStyles();
      fScriptTextSettings.initTextStyles();

      fDefaultTextSettings.finishInit(fDocument.getType(), null);
      fExposeTextSettings.finishInit(fDocument.getType(), null);
      fTreatmentTextSettings.finishInit(fDocument.getType(), null);
      fScriptTextSettings.finishInit(fDocument.getType(), null);
    }

    /**
     * Matches by identity. A TextProperty tied to one of the source's four settings is rebuilt on
     * the matching clone. An unmatched text property is logged and falls through to a plain clone,
     * as do all other properties.
     */
    @Override
    public Property clone(Property property)
    {
      if (property instanceof TextProperty)
      {
        TextProperty textProperty = (TextProperty)property;
        TextSettings textSettings = textProperty.getTextSettings();

        if (textSettings == fDocument.getDefaultTextSettings())
          return new TextProperty(textProperty, fDefaultTextSettings);
        else if (textSettings == fDocument.getExposeTextSettings())
          return new TextProperty(textProperty, fExposeTextSettings);
        else if (textSettings == fDocument.getTreatmentTextSettings())
          return new TextProperty(textProperty, fTreatmentTextSettings);
        else if (textSettings == fDocument.getScriptTextSettings())
          return new TextProperty(textProperty, fScriptTextSettings);

        sLogger.debug("Unable to match TextSettings while cloning ScriptDocument!");
      }

      return property.clone();
    }

    /**
     * Containers clone themselves with this factory, so nested properties also pass through
     * clone(Property).
     */
    @Override
    public PropertyContainer clone(I18n i18n, PropertyContainer container)
    {
      return container.clone(i18n, this);
    }

    /**
     * Only ProxyTextSettingsTemplate children are changed. A template whose target is none of the
     * source document's four settings keeps that target.
     */
    private void fixProxyTextSettings(TextSettings textSettings, ScriptDocument document)
    {
      for (ScriptElement child : textSettings.getChildren())
      {
        if (!(child instanceof ProxyTextSettingsTemplate))
          continue;

        ProxyTextSettingsTemplate template = (ProxyTextSettingsTemplate)child;
        TextSettings proxiedTextSettings = template.getProxiedTextSettings();

        if (proxiedTextSettings == document.getDefaultTextSettings())
          template.setProxiedTextSettings(fDefaultTextSettings);
        else if (proxiedTextSettings == document.getExposeTextSettings())
          template.setProxiedTextSettings(fExposeTextSettings);
        else if (proxiedTextSettings == document.getTreatmentTextSettings())
          template.setProxiedTextSettings(fTreatmentTextSettings);
        else if (proxiedTextSettings == document.getScriptTextSettings())
          template.setProxiedTextSettings(fScriptTextSettings);
      }
    }
  }

  /**
   * Copy constructor that gives the copy a fresh DelayedRunner.
   */
  public ScriptDocument(I18n i18n, ScriptDocument document, ScriptDocumentCloneFactory cloneFactory)
  {
    this(i18n, document, cloneFactory, new DelayedRunner());
  }

  /**
   * Builds a copy of document. The lists start empty, text settings come from the clone factory,
   * and the child lists are cloned with notifications suppressed. Plot stations and proxies are
   * then rebuilt so they point at the copy's steps.
   */
  public ScriptDocument(I18n i18n, ScriptDocument document, ScriptDocumentCloneFactory cloneFactory, AsynchronousRunner asynchronousRunner)
  {
    super(i18n, getTypeLabel(i18n), document, false, cloneFactory);

    // The runner is taken as given, with no null replacement, unlike the first constructor.
    fAsynchronousRunner = asynchronousRunner;

    fDocumentType = document.getType();

    fListeners = new ListenerList<ScriptDocumentListener>();
    fSteps = new OwningScriptElementList(this);
    fPlots = new OwningScriptElementList(this);
    fCharacters = new OwningScriptElementList(this);
    fLocations = new OwningScriptElementList(this);
    fIdeas = new OwningScriptElementList(this);
    fTimesOfDay = new OwningScriptElementList(this);
    fUnusedReferences = new OwningScriptElementList(this);
    fTextSettings = new OwningScriptElementList(this);
    fContributors = new OwningScriptElementList(this);
    fDocumentTitles = new OwningScriptElementList(this);
    fRevisions = new OwningScriptElementList(this);
    fFragments = new OwningScriptElementList(this);
    fStructureModels = new OwningScriptElementList(this);
    fImageDataElements = new OwningScriptElementList(this);
    fEditManager = new EditManager(fI18n);
    fUndoEnabled = false;

    fDefaultTextSettings = cloneFactory.fDefaultTextSettings;
    fExposeTextSettings = cloneFactory.fExposeTextSettings;
    fTreatmentTextSettings = cloneFactory.fTreatmentTextSettings;
    fScriptTextSettings = cloneFactory.fScriptTextSettings;

    fTextSettings.add(fDefaultTextSettings);
    fTextSettings.add(fExposeTextSettings);
    fTextSettings.add(fTreatmentTextSettings);
    fTextSettings.add(fScriptTextSettings);

    fSettings = new OwningScriptElementList(this);
    // The autocorrect settings are cloned with the same factory, so any text properties inside
    // them also map to the copied settings.
    fAutoCorrectSettings = document.fAutoCorrectSettings.clone(i18n, cloneFactory);
    fSettings.add(fAutoCorrectSettings);

    fOutlineExtractor = new OutlineExtractor(this);
    // The copy keeps the source's outline mode without going through the property.
    fOutlineExtractor.setMode(document.fOutlineExtractor.getMode());

    // Same providers as in the first constructor, rebuilt so they capture this copy's lists.
    fPlotsPropertyInfo = new ContainerReferencePropertyInfo(
      fPlots,
      PropertyIDs.PLOT,
      Messages.PLOT_TYPE_NAME,
      fI18n.format(Messages.DOCUMENT_PROPERTY_PLOT_ASSIGNMENT)) {
        public void createOrModifyOption(Object modifier, UUID optionID, String name)
        {
        }
      };
    fCharactersPropertyInfo = new ContainerReferencePropertyInfo(
      fCharacters,
      PropertyIDs.CHARACTER_LIST,
      fI18n.format(Messages.DOCUMENT_PROPERTY_APPEARING_CHARACTERS),
      fI18n.format(Messages.DOCUMENT_PROPERTY_APPEARING_CASE_TOOL_TIP)) {
        public void createOrModifyOption(Object modifier, UUID optionID, String name)
        {
          if (canCreateOrModifyOption(optionID, name) == false)
            return;

          Character character = ScriptElementFactory.createCharacter(null, ScriptDocument.this);
          character.setName(modifier, name);
          ScriptDocument.this.notifyUndoableEditHappened(
            character,
            new UndoableEditEvent(
              this,
              new CreateElementEdit(character, fCharacters, fCharacters.size(), null, 0)));
        }
      };
    fMainCharacterPropertyInfo = new ContainerReferencePropertyInfo(
      fCharacters,
      PropertyIDs.MAIN_CHARACTER,
      fI18n.format(Messages.DOCUMENT_PROPERTY_MAIN_CHARACTER),
      fI18n.format(Messages.DOCUMENT_PROPERTY_MAIN_CHARACTER_TOOL_TIP)) {
        public void createOrModifyOption(Object modifier, UUID optionID, String name)
        {
          fCharactersPropertyInfo.createOrModifyOption(modifier, optionID, name);
        }
      };
    fLocationsPropertyInfo = new ContainerReferencePropertyInfo(
      fLocations,
      PropertyIDs.LOCATION,
      fI18n.format(Messages.DOCUMENT_PROPERTY_LOCATION),
      fI18n.format(Messages.DOCUMENT_PROPERTY_LOCATION_TOOL_TIP)) {
        public void createOrModifyOption(Object modifier, UUID optionID, String name)
        {
          if (canCreateOrModifyOption(optionID, name) == false)
            return;

          Location location = ScriptElementFactory.createLocation(null, ScriptDocument.this);
          location.setName(modifier, name);
          ScriptDocument.this.notifyUndoableEditHappened(
            location,
            new UndoableEditEvent(
              this,
              new CreateElementEdit(location, fLocations, fLocations.size(), null, 0)));
        }
      };
    fIdeasPropertyInfo = new ContainerReferencePropertyInfo(fIdeas, PropertyIDs.IDEAS, fI18n.format(Messages.DOCUMENT_PROPERTY_IDEA),
        fI18n.format(Messages.DOCUMENT_PROPERTY_IDEA_TOOL_TIP)) {
        public void createOrModifyOption(Object modifier, UUID optionID, String name)
        {
          if (canCreateOrModifyOption(optionID, name) == false)
            return;

          Note note = ScriptElementFactory.createNote(null, ScriptDocument.this);
          note.setName(modifier, name);
          ScriptDocument.this.notifyUndoableEditHappened(
            note,
            new UndoableEditEvent(
              this,
              new CreateElementEdit(note, fIdeas, fIdeas.size(), null, 0)));
        }
      };

    fTimesOfDayPropertyInfo = new ContainerReferencePropertyInfo(
      fTimesOfDay,
      PropertyIDs.DYNAMIC_TIME_OF_DAY,
      Messages.TIME_OF_DAY_TYPE_NAME,
      fI18n.format(Messages.DOCUMENT_PROPERTY_DAYTIME_TOOL_TIP)) {
        public void createOrModifyOption(Object modifier, UUID optionID, String name)
        {
          if (canCreateOrModifyOption(optionID, name) == false)
            return;

          TimeOfDay timeOfDay = ScriptElementFactory.createTimeOfDay(null, ScriptDocument.this);
          timeOfDay.setName(modifier, name);
          ScriptDocument.this.notifyUndoableEditHappened(
            timeOfDay,
            new UndoableEditEvent(
              this,
              new CreateElementEdit(timeOfDay, fTimesOfDay, fTimesOfDay.size(), null, 0)));
        }
      };
    fStructureModelPropertyInfo = new ContainerReferencePropertyInfo(
      fStructureModels,
      PropertyIDs.ACTIVE_CUSTOM_STRUCTURE_MODEL,
      StructureModel.getTypeLabel(fI18n),
      fI18n.format(Messages.DOCUMENT_PROPERTY_STRUCTURE_MODEL_TOOL_TIP))
    {
      @Override
      public void createOrModifyOption(Object modifier, UUID optionID, String name)
      {
        if (canCreateOrModifyOption(optionID, name) == false)
          return;

        StructureModel structureModel = ScriptElementFactory.createStructureModel(null, ScriptDocument.this);
        structureModel.setName(modifier, name);
        ScriptDocument.this.notifyUndoableEditHappened(
          structureModel,
          new UndoableEditEvent(
            this,
            new CreateElementEdit(structureModel, fStructureModels, fStructureModels.size(), null, 0)));
      }
    };

    fManuallyDeletedCharacters = new UpperCaseStringListProperty(PropertyIDs.MANUALLY_DELETED_CHARACTERS);
    fManuallyDeletedLocations = new UpperCaseStringListProperty(PropertyIDs.MANUALLY_DELETED_LOCATIONS);
    fKnownNames = new HashSet<String>();
    fSpellingIgnoreList = new StringListProperty(this, PropertyIDs.IGNORED_WORDS, true);
    fLockedNumbersSteps = new StringListProperty(this, PropertyIDs.LOCKED_NUMBERS_STEPS, false);
    fLockedNumbersScenes = new StringListProperty(this, PropertyIDs.LOCKED_NUMBERS_SCENES, false);

    // Now it's time to clone the rest of the hierarchy.
    fIsCloningChildren = true;
    // With fIsCloningChildren set, notifyElementAdded returns at once. These additions therefore
    // queue no jobs and reach no listeners.
    cloneElements(document.fTimesOfDay, fTimesOfDay, cloneFactory);
    cloneElements(document.fIdeas, fIdeas, cloneFactory);
    cloneElements(document.fUnusedReferences, fUnusedReferences, cloneFactory);
    cloneElements(document.fLocations, fLocations, cloneFactory);
    cloneElements(document.fCharacters, fCharacters, cloneFactory);
    cloneElements(document.fContributors, fContributors, cloneFactory);
    cloneElements(document.fDocumentTitles, fDocumentTitles, cloneFactory);
    cloneElements(document.fRevisions, fRevisions, cloneFactory);
    cloneElements(document.fFragments, fFragments, cloneFactory);
    cloneElements(document.fStructureModels, fStructureModels, cloneFactory);
    cloneElements(document.fImageDataElements, fImageDataElements, cloneFactory);

    // Plots go through the Plot copy constructor and non-Plot entries are skipped.
    // clonePlotProxies later replaces the stations and turning points that the constructor
    // produced.
    for (ScriptElement element : document.fPlots)
    {
      if (!(element instanceof Plot))
        continue;

      Plot newPlot = new Plot(i18n, Messages.PLOT_TYPE_NAME, (Plot)element, false, cloneFactory);
      fPlots.add(newPlot);
    }

    // Steps are cloned after the plots, but before the proxy rebuild that needs them.
    cloneElements(document.fSteps, fSteps, cloneFactory);

    // Maps each copied step's ID to the copied step. clonePlotProxies looks up new proxy targets
    // here instead of searching fSteps.
    HashMap<UUID, ScriptElement> oldElements = new HashMap<UUID, ScriptElement>();

    for (ScriptElement element : fSteps)
      oldElements.put(element.getID(), element);

    // Pairs new and old plots by their position in the two lists.
    for (int i = fPlots.size() - 1; i >= 0; i--)
    {
      ScriptElement newPlot = fPlots.get(i);
      ScriptElement oldPlot = document.fPlots.get(i);
      clonePlotProxies(i18n, (Plot)oldPlot, (Plot)newPlot, oldElements, cloneFactory);
    }

    // Fill the main storyline using the list of steps
    clonePlotProxies(i18n, document, this, oldElements, cloneFactory);

    // Notifications resume here. The detection and sorting helpers are assigned afterwards, which
    // is why scanElementForCharacters and the appearance-sorter calls check for null.
    fIsCloningChildren = false;

    fCharacterDetection = new CharacterDetection(this, fManuallyDeletedCharacters.getStringsNoCopy());
    fLocationsByAppearance = new ByOrderOfAppearanceLocationSorter();
    fLocationsByUsage = new ByUsageLocationSorter();

    fRevisionManager = new ScriptDocumentRevisionManager(this, PropertyIDs.CURRENT_REVISION);
    fAuthorManager = new ScriptDocumentAuthorManager(this);
    fChangeDisplaySettings = new ScriptDocumentChangeDisplaySettings(this);
  }

  /**
   * Rebuilds newPlot from oldPlot. Stations are copied, and each proxy is recreated with its old
   * ID but aimed at this document's step with the same ID. Turning points are recreated with their
   * non-default properties, and their assigned element is looked up by ID in this document.
   * Entries that are not proxies, proxies without a step, and proxies whose step has no copy are
   * dropped with a debug log.
   */
  final void clonePlotProxies(I18n i18n, Plot oldPlot, Plot newPlot, HashMap<UUID, ScriptElement> oldElements, CloneFactory cloneFactory)
  {
    // Without steps there is nothing to clone.
    if (fSteps.isEmpty())
      return;

    // Station and turning-point lists are cleared first, so only the rebuilt entries remain in
    // newPlot.
    ScriptElementList newStations = newPlot.getChildren();
    newStations.clear();

    ScriptElementList oldStations = oldPlot.getChildren();
    int stationCount = oldStations.size();

    for (int i = 0; i < stationCount; i++)
    {
      ScriptElement oldStation = oldStations.get(i);

      ScriptElement newStation = new Station(i18n, (Station)oldStation, false, cloneFactory);
      newStations.add(newStation);

      ScriptElementList oldProxies = oldStation.getChildren();
      ScriptElementList newProxies = newStation.getChildren();
      int proxyCount = oldProxies.size();

      for (int k = 0; k < proxyCount; k++)
      {
        ScriptElement element = oldProxies.get(k);
        if (!(element instanceof Proxy))
        {
          sLogger.debug("ScriptElement should be of class Proxy: " + element);
          continue;
        }

        Proxy oldProxy = (Proxy)element;
        ScriptElement oldStep = oldProxy.getProxiedElement();
        if (oldStep == null)
        {
          sLogger.debug("Proxy without proxied Step " + oldProxy.getID());
          continue;
        }

        ScriptElement newStep;
        // With no map, the step is looked up in fSteps by ID.
        if (oldElements != null)
          newStep = oldElements.get(oldStep.getID());
        else
          newStep = fSteps.find(oldStep.getID());

        if (newStep == null)
          continue;

        // The new proxy reuses the old proxy's ID and shows the step's OUTLINE property.
        Proxy newProxy = new Proxy(oldProxy.getID(), this, newStep, null, PropertyIDs.OUTLINE);
        newProxies.add(newProxy);
      }
    }

    ScriptElementList newTurningPoints = newPlot.getTurningPoints();
    newTurningPoints.clear();

    ScriptElementList oldTurningPoints = oldPlot.getTurningPoints();

    for (ScriptElement element : oldTurningPoints)
    {
      TurningPoint oldTurningPoint = (TurningPoint)element;
      TurningPoint newTurningPoint = ScriptElementFactory.createTurningPoint(
                                       oldTurningPoint.getID(), this, newPlot, oldTurningPoint.getStationIndex());

      // Copy all non-default properties.
      int propertyCount = oldTurningPoint.countProperties();

      for (int i = 0; i < propertyCount; i++)
      {
        Property prop = oldTurningPoint.getProperty(i);

        // Only non-default values are copied; the rest keep the values of the newly built turning
        // point.
        if (!prop.isDefaultValue())
        {
          Property newProp = newTurningPoint.findProperty(prop.getID());
          newProp.assignNoUndo(this, prop);
        }
      }

      ScriptElement oldElement = oldTurningPoint.getAssignedElement();

      if (oldElement != null)
      {
        // findElement searches this document, so the turning point is linked to the copied
        // element. A null result is passed on unchanged.
        ScriptElement newElement = findElement(oldElement.getID());
        newTurningPoint.assignElementNoUndo(newElement);
      }

      newTurningPoints.add(newTurningPoint);
    }
  }

  public static String getTypeLabel(I18n i18n)
  {
    return i18n.format(Messages.DOCUMENT_TYPE_NAME);
  }

  /**
   * Copies with this document's I18n and a fresh DelayedRunner.
   */
  @Override
  public ScriptDocument clone()
  {
    return clone(fI18n, new DelayedRunner());
  }

  /**
   * The factory must be built from this document first, because the copy constructor takes its
   * text settings from the factory.
   */
  public ScriptDocument clone(I18n i18n, AsynchronousRunner asynchronousRunner)
  {
    ScriptDocumentCloneFactory cloneFactory = new ScriptDocumentCloneFactory(this);
    return new ScriptDocument(i18n, this, cloneFactory, asynchronousRunner);
  }

  /**
   * Chooses the rule by list identity. fUnusedReferences takes any element, because locations and
   * times of day both end up there. Lists not named here fall back to Plot's rule.
   */
  @Override
  public boolean acceptsChild(ScriptElement child, ScriptElementList children)
  {
    if (children == fSteps)
      return child instanceof Step;
    else if (children == fPlots)
      return child instanceof Plot;
    else if (children == fCharacters)
      return child instanceof Character;
    else if (children == fLocations)
      return child instanceof Location;
    else if (children == fIdeas)
      return child instanceof Note;
    else if (children == fTimesOfDay)
      return child instanceof TimeOfDay;
    else if (children == fTextSettings)
      return child instanceof TextSettings;
    else if (children == fContributors)
      return child instanceof Contributor;
    else if (children == fDocumentTitles)
      return child instanceof DocumentTitle;
    else if (children == fRevisions)
      return child instanceof Revision;
    else if (children == fSettings)
      return child instanceof AutoCorrectDocumentSettings;
    else if (children == fFragments)
      return child instanceof Fragment;
    else if (children == fStructureModels)
      return child instanceof StructureModel;
    else if (children == fImageDataElements)
      return child instanceof ImageDataElement;
    else if (children == fUnusedReferences)
      return true;

    return super.acceptsChild(child, children);
  }

  /**
   * Stores the type and passes it on to all four text settings.
   */
  public final void setType(DocumentType type)
  {
    fDocumentType = type;
    fDefaultTextSettings.documentTypeChanged(fDocumentType);
    fExposeTextSettings.documentTypeChanged(fDocumentType);
    fTreatmentTextSettings.documentTypeChanged(fDocumentType);
    fScriptTextSettings.documentTypeChanged(fDocumentType);
  }

  public final DocumentType getType()
  {
    return fDocumentType;
  }

  public final EditManager getEditManager()
  {
    return fEditManager;
  }

  public final void setSaved()
  {
    setSaved(true);
  }

  /**
   * Listeners hear documentSaved only when the document is marked as saved. Marking it unsaved
   * only updates the edit manager.
   */
  public final void setSaved(boolean saved)
  {
    fEditManager.setSaved(saved);

    if (saved)
    {
      for (ScriptDocumentListener listener : fListeners)
        listener.documentSaved();
    }
  }

  public boolean isSaved()
  {
    return fEditManager.isSaved();
  }

  /**
   * Also renames the document after the file-name part of the new path, then tells listeners the
   * path changed.
   */
  public final void setSavedFileInfo(SavedFileInfo fileInfo)
  {
    fSavedFileInfo = fileInfo;

    setFileNameFromPath(getFilePath());

    for (ScriptDocumentListener listener : fListeners)
      listener.documentFilePathChanged();
  }

  public final SavedFileInfo getSavedFileInfo()
  {
    return fSavedFileInfo;
  }

  public final String getFilePath()
  {
    if (fSavedFileInfo == null)
      return null;

    return fSavedFileInfo.getFilePath();
  }

  /**
   * Uses the text after the last separator. With '/' as separator, "drafts/pilot" becomes "pilot",
   * while "drafts/" stays whole because the separator is the last character. A null path gives an
   * empty name, which getName shows as the localized unnamed label.
   */
  public final void setFileNameFromPath(String filePath)
  {
    String fileName = "";
    if (filePath != null)
    {
      fileName = filePath;
      if (fileName.length() > 0)
      {
        int l = filePath.lastIndexOf(File.separatorChar);
        if (l >= 0 && l < filePath.length() - 1)
          fileName = filePath.substring(l + 1);
      }
    }

    setName(null, fileName);
  }

  /**
   * An empty stored name is shown as the localized unnamed label; the stored value is not changed.
   */
  public String getName()
  {
    String name = super.getName();

    if (name.equals(""))
      name = fI18n.format(Messages.DOCUMENT_UNNAMED);

    return name;
  }

  public ScriptDocument getRootElement()
  {
    return this;
  }

  public final void addListener(ScriptDocumentListener listener)
  {
    fListeners.addListener(listener);
  }

  public final void removeListener(ScriptDocumentListener listener)
  {
    fListeners.removeListener(listener);
  }

  /**
   * Debug output to standard out, printed after Plot's own listener dump.
   */
  @Override
  public void dumpListeners(String prefix)
  {
    super.dumpListeners(prefix);

    System.out.println(prefix + "document {");
    for (ScriptDocumentListener listener : fListeners)
      System.out.println("  " + prefix + listener);
    System.out.println("}");
  }

  /**
   * Central handler for additions anywhere in the document. Top-level elements of the known types
   * update only what depends on their list. Nested elements and other top-level types, such as
   * steps, start the full refresh round. Listeners and the visibility update run last.
   */
  @Override
  public void notifyElementAdded(ScriptElement container, ScriptElementList children, int index, ScriptElement element)
  {
    // Cloning adds whole lists at once; the copy constructor sets up its state after cloning, not
    // through this path.
    if (fIsCloningChildren)
      return;

    boolean maintain = true;
    boolean relevant = true;

    // Adding a location relinks frames that match its name and takes it off the manually deleted
    // list. Adding a character takes it off that list and queues a rescan. Both add their name
    // parts to the known names.
    if (container == this)
    {
      maintain = false;
      relevant = false;

      if (element instanceof Plot)
      {
        maintainPlots();
        fPlotsPropertyInfo.notifyListeners();
      }
      else if (element instanceof Location)
      {
        fLocationsPropertyInfo.notifyListeners();
        updateLocationReferences(element.getID(), element.getName());
        removeManuallyDeletedLocation(element);
        addKnownName(element);
      }
      else if (element instanceof Note)
        fIdeasPropertyInfo.notifyListeners();
      else if (element instanceof Character)
      {
        fCharactersPropertyInfo.notifyListeners();
        fMainCharacterPropertyInfo.notifyListeners();
        removeManuallyDeletedCharacter(element);
        scheduleCharacterScan();
        addKnownName(element);
      }
      else if (element instanceof TimeOfDay)
      {
        fTimesOfDayPropertyInfo.notifyListeners();
        maintain = true;
      }
      else if (element instanceof StructureModel)
        fStructureModelPropertyInfo.notifyListeners();
      else
        relevant = true;
    }

    // Reached for nested elements and for top-level types not listed above.
    if (relevant)
    {
      scheduleEnumerationUpdate();
      scheduleTurningPointRebuild();
      scheduleLocationScan();
      scheduleUnusedTimesOfDayCleanup();
      fSchedulePlotDetectionAfterCharacterDetection = true;
      scheduleCharacterScan();

      if (fLocationsByAppearance != null)
        fLocationsByAppearance.invalidateLists();
    }

    // Time-of-day detection runs for nested changes and for added TimeOfDay elements.
    if (maintain)
      scheduleTimeOfDayDetection();

    for (ScriptDocumentListener listener : fListeners)
      listener.elementAdded(container, children, index, element);

    // Visibility is recomputed recursively; updateVisibility ignores elements that are not steps,
    // scenes or frames.
    updateVisibility(element);
  }

  /**
   * Uses the same sorting as notifyElementAdded, with three differences: there is no cloning
   * guard, listeners are told before jobs are queued, and removed names are handled by rebuilding
   * the known-name set rather than adding to it.
   */
  @Override
  public void notifyElementRemoved(ScriptElement container, ScriptElementList children, int index, ScriptElement element)
  {
    boolean maintain = true;
    boolean relevant = true;

    if (container == this)
    {
      maintain = false;
      relevant = false;

      if (element instanceof Plot)
        fPlotsPropertyInfo.notifyListeners();
      else if (element instanceof Location)
      {
        fLocationsPropertyInfo.notifyListeners();
        updateLocationReferences(element.getID(), element.getName());
        rebuildKnownNames();
      }
      else if (element instanceof Note)
        fIdeasPropertyInfo.notifyListeners();
      else if (element instanceof Character)
      {
        fCharactersPropertyInfo.notifyListeners();
        fMainCharacterPropertyInfo.notifyListeners();
        scheduleCharacterScan();
        rebuildKnownNames();
      }
      else if (element instanceof TimeOfDay)
      {
        fTimesOfDayPropertyInfo.notifyListeners();
        maintain = true;
      }
      else if (element instanceof StructureModel)
        fStructureModelPropertyInfo.notifyListeners();
      else
        relevant = true;
    }

    for (ScriptDocumentListener listener : fListeners)
      listener.elementRemoved(container, children, index, element);

    if (relevant)
    {
      scheduleEnumerationUpdate();
      scheduleTurningPointRebuild();
      scheduleLocationScan();
      scheduleUnusedTimesOfDayCleanup();
      fSchedulePlotDetectionAfterCharacterDetection = true;
      scheduleCharacterScan();

      if (fLocationsByAppearance != null)
        fLocationsByAppearance.invalidateLists();
    }

    if (maintain)
      scheduleTimeOfDayDetection();

    updateVisibility(element);
  }

  /**
   * Forwarded before the value changes, so listeners can still read the old state.
   */
  @Override
  protected void notifyPropertyAboutToChange(ScriptElement element, PropertyEvent event)
  {
    for (ScriptDocumentListener listener : fListeners)
      listener.propertyAboutToChange(element, event);
  }

  /**
   * Handles changes to the document's own properties before the Plot handling in super.
   */
  @Override
  protected void notifyPropertyChanged(PropertyEvent event)
  {
    switch (event.getPropertyID())
    {
      case PropertyIDs.PLOT:
        // A new main storyline may get default turning points; see
        // activateMainStorylineTurningPointsIfNecessary.
        activateMainStorylineTurningPointsIfNecessary(event);
        break;

      case PropertyIDs.DOCUMENT_LANGUAGE:
        adoptDocumentLanguage();
        break;

      // Changing the first step or scene number renumbers the document.
      case PropertyIDs.NUMBERS_START_STEPS:
      case PropertyIDs.NUMBERS_START_SCENES:
        scheduleEnumerationUpdate();
        break;

      case PropertyIDs.OUTLINE_MODE:
        adoptOutlineMode();
        break;

      case PropertyIDs.COLUMN_CHARACTERS_SORTING:
        mirrorColumnCharacterSorting();
        break;

      case PropertyIDs.GLOBAL_CHARACTERS_SORTING:
        mirrorGlobalCharacterSorting();
        break;

      // A new step label changes the default arguments used in the localized messages.
      case PropertyIDs.STEP_LABEL:
        updateI18n();
        break;
    }

    super.notifyPropertyChanged(event);
  }

  /**
   * Handles property changes of any element. Top-level children refresh option providers and
   * derived data. Text and character-list changes feed character scanning and plot detection.
   * Listeners are then told, and a few property IDs queue more jobs afterwards.
   */
  @Override
  protected void notifyPropertyChanged(ScriptElement element, PropertyEvent event)
  {
    Property prop = event.getProperty();

    if (element.getParent() == this)
    {
      // A plot's name and colour change its option labels, and its turning-point directions change
      // the turning-point order.
      if (element instanceof Plot)
      {
        switch (prop.getID())
        {
          case PropertyIDs.NAME:
          case PropertyIDs.PLOT_COLOR:
            fPlotsPropertyInfo.notifyListeners();
            break;

          case PropertyIDs.IMPULSE_DIRECTION:
          case PropertyIDs.PLOT_POINT_ONE_DIRECTION:
          case PropertyIDs.MID_POINT_DIRECTION:
          case PropertyIDs.KLIMAX_DIRECTION:
          case PropertyIDs.PLOT_POINT_TWO_DIRECTION:
          case PropertyIDs.LAST_TWIST_DIRECTION:
          case PropertyIDs.PINCH_POINT_ONE_DIRECTION:
          case PropertyIDs.PINCH_POINT_TWO_DIRECTION:
            scheduleTurningPointRebuild();
            break;
        }
      }
      else if (element instanceof Location && prop.getID() == PropertyIDs.NAME)
      {
        fLocationsPropertyInfo.notifyListeners();
        updateLocationReferences(element.getID(), element.getName());
        rebuildKnownNames();

        if (fLocationsByAppearance != null)
          fLocationsByAppearance.invalidateLists();
      }
      else if (element instanceof Note && prop.getID() == PropertyIDs.NAME)
        fIdeasPropertyInfo.notifyListeners();
      else if (element instanceof Character && (prop.getID() == PropertyIDs.NAME || prop.getID() == PropertyIDs.CHARACTER_ALIAS_NAMES))
      {
        // Alias changes only rescan and refresh known names. A name change also updates the option
        // lists and re-fires CHARACTER_LIST on elements that reference the character.
        if (prop.getID() == PropertyIDs.NAME)
        {
          fCharactersPropertyInfo.notifyListeners();
          fMainCharacterPropertyInfo.notifyListeners();
        }
        scheduleCharacterScan();

        if (prop.getID() == PropertyIDs.NAME)
          triggerNotificationsForCharacterNameChange(element.getID());

        rebuildKnownNames();
      }
      else if (element instanceof TimeOfDay && prop.getID() == PropertyIDs.NAME)
      {
        fTimesOfDayPropertyInfo.notifyListeners();
        triggerNotificationsForTimeOfDayNameChange(element.getID());
        scheduleTimeOfDayDetection();
      }
      else if (element instanceof StructureModel && prop.getID() == PropertyIDs.NAME)
        fStructureModelPropertyInfo.notifyListeners();
      else if (element == fTreatmentTextSettings && prop.getID() == PropertyIDs.LAYOUT_SHOW_SCENE_HEADINGS)
        adoptOutlineMode();
    }
    // Text or outline edits on steps, scenes and frames queue that element for the next character
    // scan.
    if (prop.getID() == PropertyIDs.TEXT || prop.getID() == PropertyIDs.OUTLINE)
    {
      if (element instanceof Step || element instanceof Scene || element instanceof Frame)
        scanElementForCharacters(element);
    }
    // A changed character list can change plot membership, so plot detection is queued.
    if (prop.getID() == PropertyIDs.CHARACTER_LIST)
    {
      if (element instanceof Step || element instanceof Scene || element instanceof Frame || element instanceof Plot)
        schedulePlotDetection();
    }
    // A plot's own detection settings or main character also affect membership.
    if (element instanceof Plot)
    {
      if (prop.getID() == PropertyIDs.AUTOMATIC_PLOT_DETECTION_MODE
      ||  prop.getID() == PropertyIDs.AUTOMATIC_PLOT_DETECTION
      ||  prop.getID() == PropertyIDs.MAIN_CHARACTER)
        schedulePlotDetection();
    }

    for (ScriptDocumentListener listener : fListeners)
      listener.propertyChanged(element, event);

    int propertyID = prop.getID();
    if (propertyID == PropertyIDs.LIVE_CYCLE)
      scheduleEnumerationUpdate();
    else if (propertyID == PropertyIDs.PLOT)
    {
      // A frame's visibility update starts at its parent scene, and updateVisibility then recurses
      // down to the frame.
      if (element instanceof Frame && element.getParent() != null)
        element = element.getParent();
      updateVisibility(element);
    }
    else if (propertyID == PropertyIDs.LEVEL_STEPS_ACTIVATED || propertyID == PropertyIDs.LEVEL_SCENES_ACTIVATED || propertyID == PropertyIDs.LEVEL_FRAMES_ACTIVATED)
    {
      scheduleCharacterScan();
      schedulePlotDetection();
      notifyActivatedLevelsChanged();
    }
    else if (propertyID == PropertyIDs.LOCATION)
      scheduleLocationScan();
    else if (propertyID == PropertyIDs.DYNAMIC_TIME_OF_DAY)
    {
      scheduleUnusedTimesOfDayCleanup();
      scheduleTimeOfDayDetection();
    }
  }

  /**
   * Act and sequence counts are saved even when they hold their default values.
   */
  @Override
  public boolean alwaysSaveValue(Property property)
  {
    if (property.getID() == PropertyIDs.STRUCTURE_ACTS_COUNT || property.getID() == PropertyIDs.STRUCTURE_SEQUENCES_COUNT)
      return true;

    return super.alwaysSaveValue(property);
  }

  /**
   * Locking a number reserves it for the enumeration updater.
   */
  @Override
  protected void notifyNumberLocked(ScriptElement element, String number)
  {
    reserveLockedNumber(element, number);
  }

  /**
   * Mark a step or scene number as locked so that
   * it won't be reused when updating step/scene names.
   */
  public final void reserveLockedNumber(ScriptElement element, String number)
  {
    // Steps and scenes keep separate lists; numbers of other element types are ignored.
    if (element instanceof Step)
      fLockedNumbersSteps.addString(number);
    else if (element instanceof Scene)
      fLockedNumbersScenes.addString(number);
  }

  /**
   * Releases the number, so the next enumeration may use it again.
   */
  @Override
  protected void notifyNumberUnlocked(ScriptElement element, String number)
  {
    if (element instanceof Step)
      fLockedNumbersSteps.removeString(number);
    else if (element instanceof Scene)
      fLockedNumbersScenes.removeString(number);
  }

  /**
   * A non-zero value is a mask of the levels that may count as activated.
   */
  public final void setOverriddenActivateLevel(int value)
  {
    // Listeners hear activatedLevelsChanged only when the mask actually changes.
    if (value == fOverriddenActivateLevel)
      return;

    fOverriddenActivateLevel = value;

    notifyActivatedLevelsChanged();
  }

  public final int getOverriddenActiveLevel()
  {
    return fOverriddenActivateLevel;
  }

  final void notifyActivatedLevelsChanged()
  {
    for (ScriptDocumentListener listener : fListeners)
      listener.activatedLevelsChanged();
  }

  /**
   * Listeners are told first, then the turning-point order is rebuilt later.
   */
  final void notifyTurningPointAssigned(Plot plot, TurningPoint turningPoint,
                                        ScriptElement oldAssignedElement, ScriptElement newAssignedElement)
  {
    for (ScriptDocumentListener listener : fListeners)
      listener.turningPointAssigned(plot, turningPoint, oldAssignedElement, newAssignedElement);

    scheduleTurningPointRebuild();
  }

  final void notifyTurningPointsChanged(Plot plot)
  {
    for (ScriptDocumentListener listener : fListeners)
      listener.turningPointsChanged(plot);
  }

  /**
   * Only visibility changes in the document's own storyline affect numbering.
   */
  final void notifyPlotVisibilityChanged(Plot plot, ScriptElement element, boolean visible)
  {
    for (ScriptDocumentListener listener : fListeners)
      listener.plotVisibilityChanged(plot, element, visible);

    if (plot == this)
      scheduleEnumerationUpdate();
  }

  private void notifyCharacterDetectionFinished()
  {
    for (ScriptDocumentListener listener : fListeners)
      listener.characterDetectionFinished();
  }

  /**
   * Walks steps, their children and their grandchildren, and passes each grandchild to the
   * location check. During undo or redo, only existing references are re-fired and nothing is
   * relinked by name.
   */
  private void updateLocationReferences(UUID oldLocationID, String newLocationName)
  {
    boolean inUndo = getEditManager().isPerformingUndoOrRedo();
    SceneHeadingLayout headingLayout = getScriptTextSettings().getSceneHeadingLayout();

    for (ScriptElement step : fSteps)
    {
      for (ScriptElement sceneList : step.getChildren())
      {
        for (ScriptElement scene : sceneList.getChildren())
          triggerNotifcationForLocationNameChange(scene, oldLocationID, newLocationName, inUndo, headingLayout);
      }
    }
  }

  /**
   * An element that references the location by ID gets a LOCATION change event, so views refresh
   * the shown name. A frame with no location reference is linked to the location when its heading
   * matches the new name under the current scene-heading layout.
   */
  private void triggerNotifcationForLocationNameChange(ScriptElement element, UUID oldLocationID, String newLocationName, boolean inUndo, SceneHeadingLayout headingLayout)
  {
    ReferenceProperty locationProperty = (ReferenceProperty)element.findProperty(PropertyIDs.LOCATION);

    if (locationProperty == null)
      return;

    if (oldLocationID.equals(locationProperty.getValue()))
      element.notifyPropertyChanged(new PropertyEvent(this, element, locationProperty));
    else if (locationProperty.getValue() == null && !inUndo)
    {
      // Frames without a location reference are matched by name.
      if (element instanceof Frame)
      {
        Frame frame = (Frame)element;

        if (frame.matchesLocation(this, newLocationName, headingLayout))
          locationProperty.setValue(this, oldLocationID);
      }
    }
  }

  /**
   * Same three-level walk as the location update, for times of day.
   */
  private void triggerNotificationsForTimeOfDayNameChange(UUID oldTimeOfDayID)
  {
    for (ScriptElement step : fSteps)
    {
      for (ScriptElement container : step.getChildren())
      {
        for (ScriptElement scene : container.getChildren())
          triggerNotifcationForTimeOfDayNameChange(scene, oldTimeOfDayID);
      }
    }
  }

  /**
   * Re-fires DYNAMIC_TIME_OF_DAY only on elements that reference the renamed time of day.
   */
  private void triggerNotifcationForTimeOfDayNameChange(ScriptElement scene, UUID oldTimeOfDayID)
  {
    ReferenceProperty timeOfDayProperty = (ReferenceProperty)scene.findProperty(PropertyIDs.DYNAMIC_TIME_OF_DAY);

    if (timeOfDayProperty == null)
      return;

    if (oldTimeOfDayID.equals(timeOfDayProperty.getValue()))
      scene.notifyPropertyChanged(new PropertyEvent(this, scene, timeOfDayProperty));
  }

  /**
   * Unlike the location and time-of-day walks, this one also checks the second-level containers
   * and the steps themselves.
   */
  private void triggerNotificationsForCharacterNameChange(UUID oldCharacterID)
  {
    for (ScriptElement step : fSteps)
    {
      for (ScriptElement container : step.getChildren())
      {
        for (ScriptElement element : container.getChildren())
          triggerNotifcationForCharacterNameChange(element, oldCharacterID);

        triggerNotifcationForCharacterNameChange(container, oldCharacterID);
      }

      triggerNotifcationForCharacterNameChange(step, oldCharacterID);
    }
  }

  /**
   * Fires a CHARACTER_LIST change on an element whose list references the character, so its
   * display picks up the new name.
   */
  private void triggerNotifcationForCharacterNameChange(ScriptElement element, UUID oldCharacterID)
  {
    ReferenceListProperty characterListProperty = (ReferenceListProperty)element.findProperty(PropertyIDs.CHARACTER_LIST);

    if (characterListProperty == null)
      return;

    if (characterListProperty.containsReference(oldCharacterID))
      element.notifyPropertyChanged(new PropertyEvent(this, element, characterListProperty));
  }

  private void notifyKnownNamesChanged(List<String> newNames)
  {
    for (ScriptDocumentListener listener : fListeners)
      listener.knownNamesChanged(newNames);
  }

  @Override
  public void notifyUndoableEditHappened(ScriptElement element, UndoableEditEvent event)
  {
    addUndoableEdit(element, event);
  }

  /**
   * Records the edit, fires it to undo listeners and tells document listeners. It then stamps the
   * element's modification time, using the event source as modifier. Nothing happens while undo is
   * disabled, so loading and setup leave modification times alone.
   */
  private void addUndoableEdit(ScriptElement element, UndoableEditEvent event)
  {
    if (fUndoEnabled == false)
      return;

    fEditManager.addEdit(event.getEdit());
    fireUndoableEditEvent(event);

    for (ScriptDocumentListener listener : fListeners)
      listener.undoableEditAdded(element, event);

    if (element != null)
      updateModifiedTime(event.getSource(), element);
  }

  /**
   * An element without a MODIFICATION_TIME property is logged as an error; nothing is thrown.
   */
  private void updateModifiedTime(Object modifier, ScriptElement element)
  {
    LongProperty modifiedTimeProperty = (LongProperty)element.findProperty(PropertyIDs.MODIFICATION_TIME);

    if (modifiedTimeProperty != null)
      modifiedTimeProperty.setValueNoUndo(modifier, ScriptElementFactory.getTimeUtc());
    else
      sLogger.error("The element " + element + " does not store a modification time property.");
  }

  /**
   * Edits that reach the document directly are attributed to the document itself.
   */
  @Override
  public void undoableEditHappened(UndoableEditEvent event)
  {
    notifyUndoableEditHappened(this, event);
  }

  public final void setUndoEnabled(boolean enabled)
  {
    fUndoEnabled = enabled;
  }

  public final void startCompoundEdit()
  {
    fEditManager.startCompoundEdit();
  }

  public final void endCompoundEdit(String presentationName)
  {
    fEditManager.endCompoundEdit(presentationName);
  }

  public final void endCompoundEdit(ScriptElement element, String presentationName)
  {
    endCompoundEdit(element, null, null, 0, presentationName);
  }

  /**
   * Wraps the grouped edits in a VerbElementEdit only if something happened during the compound
   * edit. The finally block closes the compound edit even when building or reporting the wrapper
   * throws.
   */
  public final void endCompoundEdit(ScriptElement parent, ScriptElementSelectionProvider provider,
                                    ScriptElement container, int parentProperty, String presentationName)
  {
    try
    {
      if (fEditManager.getCompoundEditsHappened())
      {
        UndoableEditEvent event = new UndoableEditEvent(this, new VerbElementEdit(fI18n, parent, provider, container, parentProperty, presentationName));
        notifyUndoableEditHappened(parent, event);
      }
    }
    finally
    {
      endCompoundEdit();
    }
  }

  public final void endCompoundEdit()
  {
    endCompoundEdit(null);
  }

  public final void cancelCompoundEdit()
  {
    fEditManager.cancelCompoundEdit();
  }

  public boolean isInCompoundEdit()
  {
    return fEditManager.isInCompoundEdit();
  }

  /**
   * A visibility change renumbers and reorders turning points.
   */
  @Override
  protected void notifyVisibilityChanged(ScriptElement element, ScriptElement plotElement)
  {
    for (ScriptDocumentListener listener : fListeners)
      listener.visibilityChanged(element, plotElement);

    scheduleEnumerationUpdate();
    scheduleTurningPointRebuild();
  }

  @Override
  protected void notifyEnumerationChanged(ScriptElement parent, ScriptElement element)
  {
    for (ScriptDocumentListener listener : fListeners)
      listener.enumerationChanged(parent, element);
  }

  /**
   * Looks up a top-level list by name. Several lists answer to two names ("sequences" or "steps",
   * "plots" or "storylines", "notes" or "ideas"). An unknown name returns null.
   */
  @Override
  public ScriptElementList getChildren(String elementType)
  {
    if (elementType.equals("sequences") || elementType.equals("steps"))
      return getSteps();
    else if (elementType.equals("plots") || elementType.equals("storylines"))
      return getPlots();
    else if (elementType.equals("characters"))
      return getCharacters();
    else if (elementType.equals("locations"))
      return getLocations();
    else if (elementType.equals("notes") || elementType.equals("ideas"))
      return getIdeas();
    else if (elementType.equals("times_of_day"))
      return getTimesOfDay();
    else if (elementType.equals("text_settings"))
      return getTextSettings();
    else if (elementType.equals("contributors"))
      return getContributors();
    else if (elementType.equals("document_titles"))
      return getDocumentTitles();
    else if (elementType.equals("revisions"))
      return getRevisions();
    else if (elementType.equals("fragments"))
      return getFragments();
    else if (elementType.equals("structure_models"))
      return getStructureModels();
    else if (elementType.equals("settings"))
      return getSettings();

    return null;
  }

  public final ScriptElementList getSteps()
  {
    return fSteps;
  }

  public final ScriptElementList getPlots()
  {
    return fPlots;
  }

  /**
   * Works on a copy, sorted or in plain order, and removes archive entries from the back so the
   * indices of unvisited entries stay valid. A plot without an ARCHIVE value counts as
   * non-archive.
   */
  public final ScriptElementList getNonArchivePlots(boolean sorted)
  {
    ScriptElementList result;

    if (sorted)
      result = getSortedStorylines();
    else
      result = new ScriptElementList(getPlots());

    for (int i = result.size() - 1; i >= 0; i--)
    {
      ScriptElement element = result.get(i);

      if (element.getValue(PropertyIDs.ARCHIVE, false) == true)
        result.remove(i);
    }

    return result;
  }

  /**
   * Counts without building a list; a missing ARCHIVE value counts as not archived.
   */
  public int countNonArchivePlots()
  {
    int result = 0;

    for (ScriptElement element : getPlots())
    {
      if (element.getValue(PropertyIDs.ARCHIVE, false) == false)
        result++;
    }

    return result;
  }

  public final ScriptElementList getCharacters()
  {
    return fCharacters;
  }

  public final ScriptElementList getLocations()
  {
    return fLocations;
  }

  public final ScriptElementList getIdeas()
  {
    return fIdeas;
  }

  public final ScriptElementList getTimesOfDay()
  {
    return fTimesOfDay;
  }

  public final ScriptElementList getTextSettings()
  {
    return fTextSettings;
  }

  public final ScriptElementList getContributors()
  {
    return fContributors;
  }

  public final ScriptElementList getDocumentTitles()
  {
    return fDocumentTitles;
  }

  public final ScriptElementList getRevisions()
  {
    return fRevisions;
  }

  public final ScriptElementList getFragments()
  {
    return fFragments;
  }

  public final ScriptElementList getStructureModels()
  {
    return fStructureModels;
  }

  @Override
  public final ScriptElementList getImageDataElements()
  {
    return fImageDataElements;
  }

  /**
   * First looks for an element with the same absolute path. Otherwise it loads the file and wraps
   * the data in a new element, or returns null when loading fails. A null path throws
   * IllegalArgumentException.
   */
  @Override
  public final ImageDataElement getImageData(String filePath)
  {
    if (filePath == null)
      throw new IllegalArgumentException();

    for (ScriptElement element: fImageDataElements)
    {
      if (!(element instanceof ImageDataElement))
        continue;

      String elementFilePath = element.getValue(ScriptElementFactory.kFilePathAbsoluteInfo);

      if (filePath.equals(elementFilePath))
        return (ImageDataElement)element;
    }

    // The new element is returned without being added to fImageDataElements, so a later call with
    // the same path loads the file again unless the caller adds the element.
    ImageData imageData = ImageUtils.loadImageData(filePath);

    if (imageData == null)
      return null;

    ImageDataElement element = ScriptElementFactory.createImageDataElement(null, fI18n);
    element.setValue(this, PropertyIDs.FILE_PATH_ABSOLUTE, filePath);
    element.setValue(this, PropertyIDs.IMAGE_DATA, imageData);

    return element;
  }

  public final ScriptElementList getSettings()
  {
    return fSettings;
  }

  public final OutlineExtractor getOutlineExtractor()
  {
    return fOutlineExtractor;
  }

  /**
   * Keeps the element's ID unless an element with that ID already exists in the document; in that
   * case the clone gets a random UUID.
   */
  public final ScriptElement cloneElement(ScriptElement element, ScriptElement parent, boolean cloneChildren)
  {
    UUID id = element.getID();

    if (findElement(id, true) != null)
      id = UUID.randomUUID();

    return cloneElement(element, id, parent, cloneChildren);
  }

  /**
   * Builds an element of the same class through the factory, then copies each property by ID. A
   * property the clone lacks, or one that fails to copy, is logged and skipped. If the element
   * cannot be built, the method returns null.
   */
  public final ScriptElement cloneElement(ScriptElement element, UUID id, ScriptElement parent, boolean cloneChildren)
  {
    ScriptElement clonedElement;

    try
    {
      clonedElement = ScriptElementFactory.createElement(element.getClass(), id, this, parent);
    }
    catch (Exception ex)
    {
      sLogger.error("Unable to instantiate ScriptElement of type: " + element.getClass().getSimpleName());
      return null;
    }

    for (Property property : element)
    {
      Property clonedProperty = clonedElement.findProperty(property.getID());

      if (clonedProperty == null)
      {
        sLogger.error("Unable to find Property with id " + property.getID() +
                      " in cloned element of type " + clonedElement.getClass().getSimpleName());
        continue;
      }

      try
      {
        clonedProperty.assignNoUndo(this, property);
      }
      catch (Exception ex)
      {
        sLogger.error("Unable to assign Property with id " + property.getID() +
                      " in cloned element of type " + clonedElement.getClass().getSimpleName());
      }
    }

    // The time of day is resolved again by name after the copy. This may create a new TimeOfDay
    // when no existing name matches.
    Property timeOfDayProperty = element.findProperty(PropertyIDs.DYNAMIC_TIME_OF_DAY);
    if (timeOfDayProperty != null)
      assignTimeOfDayByName(clonedElement, timeOfDayProperty.valueAsString());

    // Children are cloned recursively, each through the ID check in cloneElement, and appended in
    // their original order. A child whose clone fails is left out.
    if (cloneChildren && element.hasChildren())
    {
      for (ScriptElement child : element.getChildren())
      {
        ScriptElement clonedChild = cloneElement(child, clonedElement, true);

        if (clonedChild != null)
        {
          ScriptElementList children = clonedElement.getChildren();
          clonedChild.moveIntoContainerNoUndo(children, children.size());
        }
      }
    }

    return clonedElement;
  }

  /**
   * Matches names ignoring case: "night" matches an existing "NIGHT". Null or empty names, and
   * elements without the property, are left alone.
   */
  public final void assignTimeOfDayByName(ScriptElement element, String timeOfDayName)
  {
    if (timeOfDayName == null)
      return;

    if (timeOfDayName.length() == 0)
      return;

    ReferenceProperty property = (ReferenceProperty)element.findProperty(PropertyIDs.DYNAMIC_TIME_OF_DAY);
    if (property == null)
      return;

    String upperCaseName = timeOfDayName.toUpperCase();
    for (ScriptElement timeOfDay : fTimesOfDay)
    {
      if (upperCaseName.equals(timeOfDay.getName().toUpperCase()))
      {
        property.setValue(this, timeOfDay.getID());
        return;
      }
    }

    // With no match, a new TimeOfDay is appended directly to fTimesOfDay rather than through an
    // undoable creation edit.
    TimeOfDay timeOfDay = ScriptElementFactory.createTimeOfDay(null, this);

    timeOfDay.setName(timeOfDayName);

    fTimesOfDay.add(timeOfDay);

    property.setValue(this, timeOfDay.getID());
  }

  /**
   * Remembers a character's name so it stays removed, unless the character has properties edited
   * by the user and ignoreEditedStatus is false. Edits are judged by the character tester of
   * CharacterDetection.
   */
  public final void addManuallyDeletedCharacter(ScriptElement element, boolean ignoreEditedStatus)
  {
    if (element == null)
      return;

    if (ignoreEditedStatus || !element.containsEditedProperties(CharacterDetection.sCharacterTester))
      fManuallyDeletedCharacters.addString(element.getName());
  }

  public final void removeManuallyDeletedCharacter(ScriptElement element)
  {
    if (element == null)
      return;

    fManuallyDeletedCharacters.removeString(element.getName());
  }

  /**
   * Locations are recorded without the edited-properties check that characters get.
   */
  public final void addManuallyDeletedLocation(ScriptElement element)
  {
    if (element == null)
      return;

    fManuallyDeletedLocations.addString(element.getName());
  }

  public final void removeManuallyDeletedLocation(ScriptElement element)
  {
    if (element == null)
      return;

    fManuallyDeletedLocations.removeString(element.getName());
  }

  public final boolean isManuallyDeletedLocation(String name)
  {
    return fManuallyDeletedLocations.contains(name);
  }

  /**
   * Visits the lists in a fixed order: notes, characters, locations, times of day, steps, plots,
   * settings lists, then the document's own stations through super. Returning false stops the
   * walk. findElement returns the first match in this order.
   */
  @Override
  protected boolean visitChildren(ScriptElementVisitor visitor, boolean reverse)
  {
    if (!visitChildren(visitor, reverse, fIdeas, "notes"))
      return false;

    if (!visitChildren(visitor, reverse, fCharacters, "characters"))
      return false;

    if (!visitChildren(visitor, reverse, fLocations, "locations"))
      return false;

    if (!visitChildren(visitor, reverse, fTimesOfDay, "times_of_day"))
      return false;

    if (!visitChildren(visitor, reverse, fSteps, "sequences"))
      return false;

    if (!visitChildren(visitor, reverse, fPlots, "plots"))
      return false;

    if (!visitChildren(visitor, reverse, fTextSettings, "text_settings"))
      return false;

    if (!visitChildren(visitor, reverse, fContributors, "contributors"))
      return false;

    if (!visitChildren(visitor, reverse, fDocumentTitles, "document_titles"))
      return false;

    if (!visitChildren(visitor, reverse, fRevisions, "revisions"))
      return false;

    if (!visitChildren(visitor, reverse, fStructureModels, "structure_models"))
      return false;

    if (!visitChildren(visitor, reverse, fImageDataElements, "images"))
      return false;

    if (!visitChildren(visitor, reverse, fFragments, "fragments"))
      return false;

    if (!visitChildren(visitor, reverse, fSettings, "settings"))
      return false;

    if (!super.visitChildren(visitor, reverse))
      return false;

    return true;
  }

  @Override
  public String getEnumerationLabel()
  {
    return fI18n.format(Messages.DOCUMENT_ENUMERATION_LABEL);
  }

  public final ReferenceOptionPropertyInfo getPlotOptionPropertyInfo()
  {
    return fPlotsPropertyInfo;
  }

  public final ReferenceOptionPropertyInfo getCharacterOptionPropertyInfo()
  {
    return fCharactersPropertyInfo;
  }

  public final ReferenceOptionPropertyInfo getMainCharacterOptionPropertyInfo()
  {
    return fMainCharacterPropertyInfo;
  }

  public final ReferenceOptionPropertyInfo getLocationOptionPropertyInfo()
  {
    return fLocationsPropertyInfo;
  }

  public final ReferenceOptionPropertyInfo getNoteOptionPropertyInfo()
  {
    return fIdeasPropertyInfo;
  }

  public final ReferenceOptionPropertyInfo getTimesOfDayOptionPropertyInfo()
  {
    return fTimesOfDayPropertyInfo;
  }

  public final ReferenceOptionPropertyInfo getStructureModelOptionPropertyInfo()
  {
    return fStructureModelPropertyInfo;
  }

  /**
   * Example: a mask of 3 allows steps (1) and scenes (2), so the frames check with 4 gives 0 and
   * frames count as not activated.
   */
  private boolean isLevelActivationAllowed(int flag)
  {
    if (fOverriddenActivateLevel == 0)
      return true;

    return (fOverriddenActivateLevel & flag) != 0;
  }

  public final boolean isLevelStepsActivated()
  {
    return isLevelStepsActivated(true);
  }

  /**
   * Option value 0 means activated; the setters below store 0 for true and 1 for false.
   */
  public final boolean isLevelStepsActivated(boolean consideredOverridden)
  {
    if (consideredOverridden && !isLevelActivationAllowed(1))
      return false;

    return ((OptionProperty)findProperty(PropertyIDs.LEVEL_STEPS_ACTIVATED)).getValue() == 0;
  }

  public final boolean isLevelScenesActivated()
  {
    return isLevelScenesActivated(true);
  }

  public final boolean isLevelScenesActivated(boolean consideredOverridden)
  {
    if (consideredOverridden && !isLevelActivationAllowed(2))
      return false;

    return ((OptionProperty)findProperty(PropertyIDs.LEVEL_SCENES_ACTIVATED)).getValue() == 0;
  }

  public final boolean isLevelFramesActivated()
  {
    return isLevelFramesActivated(true);
  }

  public final boolean isLevelFramesActivated(boolean consideredOverridden)
  {
    if (consideredOverridden && !isLevelActivationAllowed(4))
      return false;

    return ((OptionProperty)findProperty(PropertyIDs.LEVEL_FRAMES_ACTIVATED)).getValue() == 0;
  }

  /**
   * Each setter returns the result of OptionProperty.setValue for the stored 0 or 1.
   */
  public final boolean setLevelStepsActivated(Object modifier, boolean activated)
  {
    return ((OptionProperty)findProperty(PropertyIDs.LEVEL_STEPS_ACTIVATED)).setValue(modifier, activated ? 0 : 1);
  }

  public final boolean setLevelScenesActivated(Object modifier, boolean activated)
  {
    return ((OptionProperty)findProperty(PropertyIDs.LEVEL_SCENES_ACTIVATED)).setValue(modifier, activated ? 0 : 1);
  }

  public final boolean setLevelFramesActivated(Object modifier, boolean activated)
  {
    return ((OptionProperty)findProperty(PropertyIDs.LEVEL_FRAMES_ACTIVATED)).setValue(modifier, activated ? 0 : 1);
  }

  @Override
  public final DefaultTextSettings getDefaultTextSettings()
  {
    return fDefaultTextSettings;
  }

  public final ExposeTextSettings getExposeTextSettings()
  {
    return fExposeTextSettings;
  }

  public final TreatmentTextSettings getTreatmentTextSettings()
  {
    return fTreatmentTextSettings;
  }

  public final ScriptTextSettings getScriptTextSettings()
  {
    return fScriptTextSettings;
  }

  /**
   * Merges the styles of all four settings into a HashSet, so a style shared by several settings
   * appears once.
   */
  @Override
  public final Collection<CharacterStyle> getGlobalCharacterStyles()
  {
    HashSet<CharacterStyle> styles = new HashSet<CharacterStyle>();

    styles.addAll(fDefaultTextSettings.getCharacterStyles());
    styles.addAll(fExposeTextSettings.getCharacterStyles());
    styles.addAll(fTreatmentTextSettings.getCharacterStyles());
    styles.addAll(fScriptTextSettings.getCharacterStyles());

    return styles;
  }

  @Override
  public final Collection<ParagraphStyle> getGlobalParagraphStyles()
  {
    HashSet<ParagraphStyle> styles = new HashSet<ParagraphStyle>();

    styles.addAll(fDefaultTextSettings.getParagraphStyles());
    styles.addAll(fExposeTextSettings.getParagraphStyles());
    styles.addAll(fTreatmentTextSettings.getParagraphStyles());
    styles.addAll(fScriptTextSettings.getParagraphStyles());

    return styles;
  }

  public final AutoCorrectDocumentSettings getAutoCorrectSettings()
  {
    return fAutoCorrectSettings;
  }

  /**
   * Offers the elements of a container as the options of a reference property.
   */
  abstract class ContainerReferencePropertyInfo extends ReferenceOptionPropertyInfo
  {
    /**
     * The list that supplies this provider's options, in list order.
     */
    private final ScriptElementList fElementContainer;

    public ContainerReferencePropertyInfo(ScriptElementList elementContainer, int id, String name, String toolTipText)
    {
      super(id, name, toolTipText);

      fElementContainer = elementContainer;
    }

    public int countOptions()
    {
      return fElementContainer.size();
    }

    public String getOptionNameForIndex(int optionIndex)
    {
      // An out-of-range index returns null instead of throwing.
      if (optionIndex >= 0 && optionIndex < fElementContainer.size())
        return fElementContainer.get(optionIndex).getName();

      return null;
    }

    public String getOptionNameForValue(UUID optionID)
    {
      if (optionID != null)
      {
        ScriptElement element = fElementContainer.find(optionID);

        if (element != null)
          return element.getName();
      }

      return null;
    }

    public UUID getOptionValue(int optionIndex)
    {
      if (optionIndex >= 0 && optionIndex < fElementContainer.size())
        return fElementContainer.get(optionIndex).getID();

      return null;
    }

    /**
     * Linear search by ID; a null or unknown ID gives -1.
     */
    public int getOptionIndex(UUID optionID)
    {
      if (optionID != null)
      {
        for (int i = 0; i < fElementContainer.size(); i++)
        {
          if (fElementContainer.get(i).getID().equals(optionID))
            return i;
        }
      }

      return -1;
    }

    /**
     * Returns true here, so the guard in each provider's createOrModifyOption passes.
     */
    public boolean canCreateOrModifyOption(UUID optionID, String name)
    {
      return true;
    }
  }

  public void validateSetup()
  {
    // Requires every second-level element to have children.
    validateSetup(true);
  }

  /**
   * Completes and repairs a freshly loaded or built document, once. It validates the archive plot
   * and stations, registers the plot synchronizer, maintains proxies and plots, and numbers the
   * document. It then picks a main plot, fixes language, times of day, levels, plot assignments
   * and turning points, and refreshes visibility and string sets. Finally it runs the held jobs.
   */
  public void validateSetup(boolean require_children_in_sequences)
  {
    // A second call does nothing; the synchronizer marks that setup has run.
    if (fPlotSynchronizer != null)
      return;

    validateArchive();
    validateStations(this);

    // Empty second-level elements get a Frame when this is true.
    if (require_children_in_sequences)
      validateScenesHaveChildren();

    // Registered before maintainPlots, which does nothing while the synchronizer is null.
    fPlotSynchronizer = new PlotSynchronizer();
    addListener(fPlotSynchronizer);

    maintainStepProxies();
    maintainPlots();

    // Forces one immediate enumeration; updateEnumeration works only while this flag is set.
    fEnumerationUpdateScheduled = true;
    updateEnumeration();

    ReferenceProperty mainPlotProperty = (ReferenceProperty)findProperty(fPlotsPropertyInfo.getID());

    if (mainPlotProperty != null)
    {
      // With no main plot stored, the first non-archive plot becomes the main plot. If every plot
      // is archived, the value stays null and getMainPlot falls back to the document.
      if (mainPlotProperty.getValue() == null && fPlots.size() > 0)
      {
        for (ScriptElement plot : fPlots)
        {
          if (plot.getValue(PropertyIDs.ARCHIVE, false) == false)
          {
            mainPlotProperty.setValue(null, plot.getID());
            break;
          }
        }
      }
    }

    validateDocumentLanguage();
    adoptOutlineMode();
    validateTimesOfDay();
    validateTimesOfDayAssignments();

    // Turns legacy inside/outside flags into the INSIDE_OUTSIDE option before levels and plot
    // assignments are checked.
    convertInsideOutsideToOptionProperty();

    validateActivatedLevels();

    /**
     * Any element NOT assigned to any plot is invisible. To avoid
     * setting any element invisible, we assign these elements to
     * the MainStoryline.
     */
    validatePlotAssigments();

    validateTurningPoints(this);

    generateTitlePagesIfNecessary();

    detectTimesOfDay();

    // Text settings finish init with the runner still attached; it is detached only at the end of
    // this method.
    fDefaultTextSettings.finishInit(fDocumentType, fAsynchronousRunner);
    fExposeTextSettings.finishInit(fDocumentType, fAsynchronousRunner);
    fTreatmentTextSettings.finishInit(fDocumentType, fAsynchronousRunner);
    fScriptTextSettings.finishInit(fDocumentType, fAsynchronousRunner);

    // Visibility is recomputed for all steps and, through recursion, their scenes and frames.
    for (ScriptElement element : fSteps)
      updateVisibility(element);

    // String sets are rebuilt from the loaded values, so the contains checks see them.
    fManuallyDeletedCharacters.rebuildStringSet();
    fManuallyDeletedLocations.rebuildStringSet();
    fSpellingIgnoreList.rebuildStringSet();
    fLockedNumbersSteps.rebuildStringSet();
    fLockedNumbersScenes.rebuildStringSet();

    cleanupAutoDetectedLocations();

    // The runner is detached before runAll, so that from here on runAsynchronously runs jobs
    // inline, including any that queued jobs schedule themselves.
    if (fAsynchronousRunner instanceof DelayedRunner)
    {
      DelayedRunner delayedRunner = (DelayedRunner)fAsynchronousRunner;
      fAsynchronousRunner = null;
      delayedRunner.runAll();
    }
  }

  @Override
  public void setupFinished()
  {
    setupFinished(true);
  }

  /**
   * Runs validateSetup, then attaches a style listener to the four text settings, starts change
   * tracking and enables undo. The setup steps are therefore not recorded as edits.
   */
  public void setupFinished(boolean require_children_in_sequences)
  {
    validateSetup(require_children_in_sequences);

    TextSettings.TextSettingsListener textSettingsListener = new TextSettings.TextSettingsListener() {
      HashSet<TextSettings> fScheduledNotifications = new HashSet<TextSettings>();

      @Override
      public void textStylesChanged(final TextSettings textSettings)
      {
        // Coalesces style changes per settings object. For example, two changes to the script
        // settings within 50 ms give one textLayoutSettingsChanged call, carrying the time the
        // first runnable was created.
        if (fScheduledNotifications.contains(textSettings))
          return;

        fScheduledNotifications.add(textSettings);

        ScriptDocument.this.runAsynchronously(50, new Runnable() {
          private long fCreationTime = System.currentTimeMillis();

          @Override
          public void run()
          {
            fScheduledNotifications.remove(textSettings);
            ScriptDocument.this.notifyTextStylesChanged(textSettings, fCreationTime);
          }
        });
      }

      @Override
      public void propertyChanged(ScriptElement element, PropertyEvent event)
      {
        // Only style changes are of interest here.
      }
    };

    fDefaultTextSettings.addListener(textSettingsListener);
    fExposeTextSettings.addListener(textSettingsListener);
    fTreatmentTextSettings.addListener(textSettingsListener);
    fScriptTextSettings.addListener(textSettingsListener);

    fRevisionManager.init();
    fAuthorManager.init();
    fChangeDisplaySettings.init();
    // Undo is enabled last, so earlier setup steps do not land on the undo stack.
    setUndoEnabled(true);
  }

  /**
   * Step proxies are visible only while their step is part of the document's steps.
   */
  public void maintainStepProxies()
  {
    for (ScriptElement plotElement : getPlots())
      maintainStepProxies((Plot)plotElement);

    maintainStepProxies(this);
  }

  /**
   * Shows a step proxy only while its step sits in this document's step list; proxies of other
   * elements are left alone.
   */
  private void maintainStepProxies(Plot plot)
  {
    for (ScriptElement station : plot.getChildren())
    {
      for (ScriptElement proxy : station.getChildren())
      {
        if (!(proxy instanceof Proxy))
          continue;

        Proxy stepProxy = (Proxy)proxy;
        ScriptElement step = stepProxy.getProxiedElement();

        if (step instanceof Step)
          stepProxy.setVisible(step.getContainer() == getSteps());
      }
    }
  }

  /**
   * Adds or updates step proxies in every plot and in the document, then lets plots that
   * synchronize with the story align their step order. Does nothing before setup and during undo
   * or redo.
   */
  public void maintainPlots()
  {
    if (fPlotSynchronizer == null)
      return;

    if (fEditManager.isPerformingUndoOrRedo())
      return;

    for (ScriptElement element : getSteps())
      fPlotSynchronizer.maintainStep(element, true);

    for (ScriptElement plotElement : getPlots())
    {
      Plot plot = (Plot)plotElement;

      if (plot.getSynchronizesWithStory())
        plot.synchronizeStepsWith(this, this);
    }
  }

  /**
   * Passes every frame, three levels down, to transferPropertiesToHeading with one shared builder
   * and the script's scene-heading layout. Built-in times of day are validated first.
   */
  public final void transferSceneHeadingProperties()
  {
    validateTimesOfDay();

    StringBuilder builder = new StringBuilder();
    SceneHeadingLayout headingLayout = getScriptTextSettings().getSceneHeadingLayout();

    for (ScriptElement step : getSteps())
    {
      for (ScriptElement container : step.getChildren())
      {
        for (ScriptElement element : container.getChildren())
        {
          if (element instanceof Frame)
          {
            Frame frame = (Frame)element;
            frame.transferPropertiesToHeading(builder, headingLayout);
          }
        }
      }
    }
  }

  /**
   * Adds one Frame to each empty second-level element and logs a warning.
   */
  private void validateScenesHaveChildren()
  {
    for (ScriptElement step : fSteps)
    {
      for (ScriptElement scene : step.getChildren())
      {
        if (!scene.hasChildren())
        {
          Frame frame = ScriptElementFactory.createFrame(null, this, scene);
          scene.getChildren().add(frame);
          sLogger.warn("Empty Scene found (" + scene + "), one Frame added.");
        }
      }
    }
  }

  /**
   * A stored language is adopted as is. Otherwise the global "document language" setting picks one
   * of four codes. Without such a setting, German is chosen when the program runs in German and
   * American English otherwise.
   */
  private void validateDocumentLanguage()
  {
    OptionProperty property = (OptionProperty)findProperty(PropertyIDs.DOCUMENT_LANGUAGE);

    if (property == null)
    {
      sLogger.debug("No OptionProperty DOCUMENT_LANGUAGE!");
      return;
    }

    if (!property.isDefaultValue())
    {
      adoptDocumentLanguage();
      return;
    }

    String defaultDocumentLanguage = "";

    if (ObriVik.getGlobalSettings() != null)
      defaultDocumentLanguage = ObriVik.getGlobalSettings().get("document language", "");

    if ("de_DE".equals(defaultDocumentLanguage))
      property.setValueNoUndo(this, ScriptDocument.kGermanGermany);
    else if ("en_US".equals(defaultDocumentLanguage))
      property.setValueNoUndo(this, ScriptDocument.kEnglishAmerican);
    else if ("fr_FR".equals(defaultDocumentLanguage))
      property.setValueNoUndo(this, ScriptDocument.kFrenchFrance);
    else if ("es_ES".equals(defaultDocumentLanguage))
      property.setValueNoUndo(this, ScriptDocument.kSpanishSpain);
    else
    {
      // There is no globalSettings or no global language key yet.

      if (ObriVik.runsInGerman())
        property.setValueNoUndo(this, ScriptDocument.kGermanGermany);
      else
        property.setValueNoUndo(this, ScriptDocument.kEnglishAmerican);
    }
  }

  /**
   * Ensures the first 16 entries of fTimesOfDay are the built-ins, in the order of the array
   * below. For example, index 8 gets kTimeOfDayMidnight (16). Missing entries are appended;
   * existing ones at those positions are re-tagged, and their names are then set in the document
   * language.
   */
  public void validateTimesOfDay()
  {
    int[] timesOfDay =
    {
      kTimeOfDayDay,
      kTimeOfDayNight,
      kTimeOfDayDusk,
      kTimeOfDayDawn,
      kTimeOfDayMorning,
      kTimeOfDayNoon,
      kTimeOfDayAfternoon,
      kTimeOfDayEvening,
      kTimeOfDayMidnight,
      kTimeOfDayLater,
      kTimeOfDayShortlyLater,
      kTimeOfDayMomentsLater,
      kTimeOfDayThatSameDay,
      kTimeOfDayTheNextDay,
      kTimeOfDayThatSameNight,
      kTimeOfDayTheNextNight
    };

    for (int i = 0; i < timesOfDay.length; i++)
      validateTimeOfDay(i, timesOfDay[i]);

    updateTimeOfDayBuiltInNames();
  }

  /**
   * Appends a new entry when the list is shorter than index+1. Otherwise the entry already at that
   * position is re-tagged, even if it was user-made.
   */
  private void validateTimeOfDay(int index, int builtInTimeOfDay)
  {
    ScriptElement element;

    if (fTimesOfDay.size() <= index)
    {
      element = ScriptElementFactory.createTimeOfDay(null, this);
      fTimesOfDay.add(element);
    }
    else
      element = fTimesOfDay.get(index);

    element.setValueNoUndo(this, PropertyIDs.TIME_OF_DAY_WHICH, builtInTimeOfDay);
  }

  /**
   * Repairs frames whose DYNAMIC_TIME_OF_DAY reference points nowhere. The TIME_OF_DAY option is
   * used as an index into fTimesOfDay; an out-of-range index leaves the reference unchanged.
   */
  private void validateTimesOfDayAssignments()
  {
    for (ScriptElement step : fSteps)
    {
      for (ScriptElement container : step.getChildren())
      {
        for (ScriptElement scene : container.getChildren())
        {
          ReferenceProperty timeOfDayProperty = (ReferenceProperty)scene.findProperty(PropertyIDs.DYNAMIC_TIME_OF_DAY);
          OptionProperty timeOfDayOptionProperty = (OptionProperty)scene.findProperty(PropertyIDs.TIME_OF_DAY);

          if (timeOfDayProperty == null || timeOfDayOptionProperty == null)
          {
            sLogger.warn("Invalid element '" + scene + "' + in scene " + container.getIndex() + " in step " + step.getIndex());
            continue;
          }

          ScriptElement timeOfDay = fTimesOfDay.find(timeOfDayProperty.getValue());

          if (timeOfDay != null)
            continue;

          int index = timeOfDayOptionProperty.getValue();

          if (index >= 0 && index < fTimesOfDay.size())
            timeOfDay = fTimesOfDay.get(index);

          if (timeOfDay != null)
            timeOfDayProperty.setValueNoUndo(this, timeOfDay.getID());
        }
      }
    }
  }

  /**
   * Renames built-in entries to the current language's strings. A null or empty string leaves the
   * name as it was, which covers the time before adoptDocumentLanguage has run.
   */
  private void updateTimeOfDayBuiltInNames()
  {
    for (ScriptElement timeOfDay : fTimesOfDay)
    {
      int builtInTimeOfDay = timeOfDay.getValue(PropertyIDs.TIME_OF_DAY_WHICH, kTimeOfDayNone);

      if (builtInTimeOfDay == kTimeOfDayNone)
        continue;

      String name = getTimeOfDayBuiltInName(builtInTimeOfDay);

      if (name != null && name.length() > 0)
        timeOfDay.setValueNoUndo(this, PropertyIDs.NAME, name);
    }
  }

  /**
   * Unknown values, including kTimeOfDayNone, fall back to the day string.
   */
  public final String getTimeOfDayBuiltInName(int kBuiltInTimeOfDay)
  {
    switch (kBuiltInTimeOfDay)
    {
      case kTimeOfDayDay:
        return fDocumentLanguage.dayString;
      case kTimeOfDayNight:
        return fDocumentLanguage.nightString;
      case kTimeOfDayDusk:
        return fDocumentLanguage.duskString;
      case kTimeOfDayDawn:
        return fDocumentLanguage.dawnString;
      case kTimeOfDayMorning:
        return fDocumentLanguage.morningString;
      case kTimeOfDayNoon:
        return fDocumentLanguage.noonString;
      case kTimeOfDayAfternoon:
        return fDocumentLanguage.afternoonString;
      case kTimeOfDayEvening:
        return fDocumentLanguage.eveningString;
      case kTimeOfDayLater:
        return fDocumentLanguage.laterString;
      case kTimeOfDayShortlyLater:
        return fDocumentLanguage.shortlyLaterString;
      case kTimeOfDayMomentsLater:
        return fDocumentLanguage.momentsLaterString;
      case kTimeOfDayThatSameDay:
        return fDocumentLanguage.thatSameDayString;
      case kTimeOfDayTheNextDay:
        return fDocumentLanguage.theNextDayString;
      case kTimeOfDayThatSameNight:
        return fDocumentLanguage.thatSameNightString;
      case kTimeOfDayTheNextNight:
        return fDocumentLanguage.theNextNightString;
      case kTimeOfDayMidnight:
        return fDocumentLanguage.midnightString;
    }

    return fDocumentLanguage.dayString;
  }

  /**
   * Maps INSIDE_OUTSIDE option values 0 to 7 to their strings in the document language; any other
   * value gives an empty string.
   */
  public final String getInsideOutsideName(int value)
  {
    switch (value)
    {
      case 0:
        return fDocumentLanguage.insideString;
      case 1:
        return fDocumentLanguage.outsideString;
      case 2:
        return fDocumentLanguage.insideOutsideString;
      case 3:
        return fDocumentLanguage.outsideInsideString;
      case 4:
        return fDocumentLanguage.insideAltString;
      case 5:
        return fDocumentLanguage.outsideAltString;
      case 6:
        return fDocumentLanguage.insideOutsideAltString;
      case 7:
        return fDocumentLanguage.outsideInsideAltString;
    }

    return "";
  }

  public final String getContinuedName()
  {
    return fDocumentLanguage.continuedString;
  }

  public final String getDialogMoreString()
  {
    return fDocumentLanguage.dialogMoreString;
  }

  public final String getDialogContinuedString()
  {
    return fDocumentLanguage.dialogContinuedString;
  }

  public final String getLocationString()
  {
    return fDocumentLanguage.locationString;
  }

  /**
   * Converts only frames whose INSIDE_OUTSIDE option is still default: both flags give 2, inside
   * only gives 0, outside only gives 1, and no flags leave it unchanged. Every third-level element
   * is cast to Frame.
   */
  private void convertInsideOutsideToOptionProperty()
  {
    for (ScriptElement step : fSteps)
    {
      for (ScriptElement container : step.getChildren())
      {
        for (ScriptElement element : container.getChildren())
        {
          Frame frame = (Frame)element;
          OptionProperty inOutProperty = (OptionProperty)frame.findProperty(PropertyIDs.INSIDE_OUTSIDE);

          if (!inOutProperty.isDefaultValue())
            continue;

          if (frame.isInsideLocation() && frame.isOutsideLocation())
            inOutProperty.setValue(this, 2);
          else if (frame.isInsideLocation())
            inOutProperty.setValue(this, 0);
          else if (frame.isOutsideLocation())
            inOutProperty.setValue(this, 1);
        }
      }
    }
  }

  /**
   * Activates a level whose option is still default when that level already holds edited content.
   * Levels set explicitly keep their value.
   */
  private void validateActivatedLevels()
  {
    boolean found = false;

    OptionProperty prop = (OptionProperty)findProperty(PropertyIDs.LEVEL_STEPS_ACTIVATED);

    if (prop.isDefaultValue() && TextLevelManager.containsEditedElementsOnExposeLevel(this, null, null))
    {
      prop.setValueNoUndo(this, 0);
      found = true;
    }
    else if (!found)
      found = prop.getValue() == 0;

    prop = (OptionProperty)findProperty(PropertyIDs.LEVEL_SCENES_ACTIVATED);

    if (prop.isDefaultValue() && TextLevelManager.containsEditedElementsOnTreatmentLevel(this, null, null))
    {
      prop.setValueNoUndo(this, 0);
      found = true;
    }
    else if (!found)
      found = prop.getValue() == 0;

    prop = (OptionProperty)findProperty(PropertyIDs.LEVEL_FRAMES_ACTIVATED);

    // For the frame level, a TIME_OF_DAY of 0 and an empty DYNAMIC_TIME_OF_DAY reference count as
    // default, so they do not mark the level as edited.
    PropertyDefaultTester tester = new PropertyDefaultTester() {
      @Override
      public boolean isPropertyDefaultValue(Property property)
      {
        if (property.isDefaultValue())
          return true;

        if (property.getID() == PropertyIDs.TIME_OF_DAY && property instanceof OptionProperty)
          return ((OptionProperty)property).getValue() == 0;

        if (property.getID() == PropertyIDs.DYNAMIC_TIME_OF_DAY && property instanceof ReferenceProperty)
          return ((ReferenceProperty)property).valueAsString().length() == 0;

        return false;
      }

      @Override
      public boolean printNonDefaultProperties()
      {
        return false;
      }
    };

    if (prop.isDefaultValue() && TextLevelManager.containsEditedElementsOnScriptLevel(this, null, tester))
    {
      prop.setValueNoUndo(this, 0);
      found = true;
    }
    else if (!found)
      found = prop.getValue() == 0;
  }

  /**
   * Any element NOT assigned to any plot is invisible. We assign
   * these elements to the MainStoryline.
   */
  private void validatePlotAssigments()
  {
    // One-based counters running across the whole document, used in the log messages.
    int stepIndex = 1, sceneIndex = stepIndex, frameIndex = sceneIndex;

    for (ScriptElement step : fSteps)
    {
      ReferenceListProperty stepProperty = (ReferenceListProperty)step.findProperty(PropertyIDs.PLOT);

      // A step that shows in no existing plot and not in the story is assigned to the story.
      if (countVisibleInPlotsAndStory(stepProperty.getValue()) == 0)
      {
        sLogger.info("Assigning Story-Plot to Step " + stepIndex + " to fix invisibility.");

        ElementManager.assignPlot(step, this, this);
      }

      // Scenes inherit the step's plots only when the step has manual inclusions of the story or
      // an existing plot.
      boolean foundStepPlots = countVisibleInPlotsAndStoryManually(stepProperty.getValue()) > 0;

      for (ScriptElement scene : step.getChildren())
      {
        ReferenceListProperty sceneProperty = (ReferenceListProperty)scene.findProperty(PropertyIDs.PLOT);

        boolean foundScenePlots;

        // Example: a scene with no visible plot whose step has a manual plot inclusion gets a copy
        // of the step's PLOT list; otherwise it is assigned to the story. Either way its frames
        // may then inherit from it.
        if (countVisibleInPlotsAndStory(sceneProperty.getValue()) == 0)
        {
          if (foundStepPlots)
          {
            sLogger.info("Assigning Plots from parent Step " + stepIndex + " to Scene " + sceneIndex + " to fix invisibility.");

            sceneProperty.assignNoUndo(this, stepProperty);
          }
          else
          {
            sLogger.info("Assigning Story-Plot to Scene " + sceneIndex + " to fix invisibility.");

            ElementManager.assignPlot(scene, this, this);
          }

          foundScenePlots = true;
        }
        else
          foundScenePlots = countVisibleInPlotsAndStoryManually(sceneProperty.getValue()) > 0;

        for (ScriptElement frame : scene.getChildren())
        {
          ReferenceListProperty frameProperty = (ReferenceListProperty)frame.findProperty(PropertyIDs.PLOT);

          if (countVisibleInPlotsAndStory(frameProperty.getValue()) == 0)
          {
            if (foundScenePlots)
            {
              sLogger.info("Assigning Plots from parent Scene " + sceneIndex + " to Frame " + frameIndex + " to fix invisibility.");

              frameProperty.assignNoUndo(this, sceneProperty);
            }
            else
            {
              sLogger.info("Assigning Story-Plot to Frame " + frameIndex + " to fix invisibility.");

              ElementManager.assignPlot(frame, this, this);
            }
          }

          frameIndex++;
        }

        sceneIndex++;
      }

      stepIndex++;
    }
  }

  @Override
  public void validateStations(ScriptDocument document)
  {
    // Stations of every plot are validated before the document's own stations.
    for (ScriptElement element : fPlots)
      ((Plot)element).validateStations(document);

    super.validateStations(document);
  }

  @Override
  protected void validateTurningPoints(ScriptDocument document)
  {
    // Turning points of every plot are validated before the document's own.
    for (ScriptElement element : fPlots)
      ((Plot)element).validateTurningPoints(document);

    super.validateTurningPoints(document);
  }

  /**
   * Removes locations that were deleted by hand and reappeared without user edits. The walk runs
   * backwards because removal shifts later indices. Unnamed locations are skipped.
   */
  private void cleanupAutoDetectedLocations()
  {
    for (int i = fLocations.size() - 1; i >= 0; i--)
    {
      ScriptElement location = fLocations.get(i);
      String name = location.getName();

      if (name == null || name.length() == 0)
        continue;

      if (fManuallyDeletedLocations.contains(name) && !location.containsEditedProperties())
        location.removeFromContainer(this, null);
    }
  }

  /**
   * You can use null as a parameter to just remove the main plot.
   */
  public final void setMainPlot(Object modifier, Plot plot)
  {
    // The change and the detection request form one compound edit named DEFINE_AS_MAIN_PLOT; the
    // finally block closes it even if setValue throws.
    ReferenceProperty property = (ReferenceProperty)findProperty(PropertyIDs.PLOT);

    if (property != null)
    {
      try
      {
        startCompoundEdit();

        // Plot detection is queued only when setValue reports a change.
        if (property.setValue(modifier, plot != null ? plot.getID() : null))
          schedulePlotDetection();
      }
      finally
      {
        endCompoundEdit(Messages.DEFINE_AS_MAIN_PLOT);
      }
    }
  }

  /**
   * Resolves the PLOT reference through findElement. A missing property, an unknown ID or a
   * non-Plot element falls back to the document itself, so the result is never null.
   */
  public final Plot getMainPlot()
  {
    ScriptElement plot = this;
    ReferenceProperty property = (ReferenceProperty)findProperty(PropertyIDs.PLOT);

    if (property != null)
      plot = findElement(property.getValue());

    if (plot == null || !(plot instanceof Plot))
      plot = this;

    return (Plot)plot;
  }

  /**
   * Without a runner, for instance after validateSetup detached a DelayedRunner, the job runs at
   * once on the calling thread.
   */
  private void runAsynchronously(int delay, Runnable runnable)
  {
    if (fAsynchronousRunner != null)
      fAsynchronousRunner.run(delay, runnable);
    else
      runnable.run();
  }

  /**
   * Requests within the 500 ms delay collapse into one update. If updateEnumeration runs directly
   * before then, the flag is already cleared and the queued runnable does nothing.
   */
  public final void scheduleEnumerationUpdate()
  {
    if (fEnumerationUpdateScheduled)
      return;

    fEnumerationUpdateScheduled = true;
    runAsynchronously(500, new Runnable() {
      public void run()
      {
        if (!fEnumerationUpdateScheduled)
          return;

        updateEnumeration();
      }
    });
  }

  /**
   * Clears the flag first, so a request made during the update queues a new one instead of being
   * lost.
   */
  public final void updateEnumeration()
  {
    if (!fEnumerationUpdateScheduled)
      return;

    fEnumerationUpdateScheduled = false;
    EnumerationUpdater enumerationUpdater = createEnumerationUpdater();
    enumerationUpdater.updateEnumerations(this);
  }

  /**
   * The updater starts from the document and skips every locked step and scene number.
   */
  public final EnumerationUpdater createEnumerationUpdater()
  {
    EnumerationUpdater enumerationUpdater = new EnumerationUpdater();
    enumerationUpdater.init(this);

    for (String string : fLockedNumbersSteps.getStrings())
      enumerationUpdater.addLockedNumberStep(string);

    for (String string : fLockedNumbersScenes.getStrings())
      enumerationUpdater.addLockedNumberScene(string);

    return enumerationUpdater;
  }

  /**
   * Updates the element's visibility in every plot and in the story, then in all its descendants.
   * Elements other than steps, scenes and frames are ignored.
   */
  private void updateVisibility(ScriptElement element)
  {
    if (!(element instanceof Step) && !(element instanceof Scene) && !(element instanceof Frame))
      return;

    for (ScriptElement plotElement : fPlots)
      ((Plot)plotElement).updateVisibility(this, element);

    updateVisibility(this, element);

    if (element.hasChildren())
    {
      for (ScriptElement child : element.getChildren())
        updateVisibility(child);
    }
  }

  public void scheduleTurningPointRebuild()
  {
    if (fTurningPointRebuildScheduled)
      return;

    fTurningPointRebuildScheduled = true;
    runAsynchronously(500, new Runnable() {
      public void run()
      {
        if (!fTurningPointRebuildScheduled)
          return;

        rebuildTurningPoints();
      }
    });
  }

  /**
   * Reorders turning points of every plot in fPlots, then clears the flag; the document's own
   * turning points are not reordered here.
   */
  public void rebuildTurningPoints()
  {
    for (ScriptElement element : fPlots)
    {
      Plot plot = (Plot)element;
      plot.rebuildTurningPointOrder();
    }

    fTurningPointRebuildScheduled = false;
  }

  /**
   * After 250 ms, moves locations that no frame references into fUnusedReferences, unless they are
   * edited, and brings referenced ones back. Usage counts are then refreshed. The keeper returns
   * false, so only edits protect a location.
   */
  private void scheduleLocationScan()
  {
    if (fLocationScanScheduled)
      return;

    fLocationScanScheduled = true;
    runAsynchronously(250, new Runnable() {
      public void run()
      {
        if (!fLocationScanScheduled)
          return;

        cleanupUnusedFrameRefrences(
          getLocations(),
          PropertyIDs.LOCATION,
          Location.class,
          new UnusedElementKeeper() {
          @Override
          public boolean keepElement(ScriptElement element)
          {
            return false;
          }
        });
        fLocationsByUsage.scanLocationUsage();
        fLocationScanScheduled = false;
      }
    });
  }

  /**
   * Same cleanup for times of day, except that entries with a built-in TIME_OF_DAY_WHICH value are
   * kept.
   */
  public void scheduleUnusedTimesOfDayCleanup()
  {
    if (fTimeOfDayCleanupScheduled)
      return;

    fTimeOfDayCleanupScheduled = true;
    runAsynchronously(250, new Runnable() {
      public void run()
      {
        if (!fTimeOfDayCleanupScheduled)
          return;

        // Built-in times of day are always kept.
        cleanupUnusedFrameRefrences(
          getTimesOfDay(),
          PropertyIDs.DYNAMIC_TIME_OF_DAY,
          TimeOfDay.class,
          new UnusedElementKeeper() {
          @Override
          public boolean keepElement(ScriptElement element)
          {
            return element.getValue(ScriptElementFactory.kTimeOfDayWhichPropertyInfo) != kTimeOfDayNone;
          }
        });
        fTimeOfDayCleanupScheduled = false;
      }
    });
  }

  /**
   * The first set starts with the IDs of all elements in the list. Each non-null ID referenced by
   * a third-level element is removed from it and added to the second set. So the set passed as
   * usedElements ends up holding unreferenced IDs, and unusedElements holds referenced ones.
   */
  private void getUsedAndUnusedReferencedElementsInFrames(HashSet<UUID> usedElements,
      HashSet<UUID> unusedElements, int propertyID, ScriptElementList elements)
  {
    for (ScriptElement element : elements)
      usedElements.add(element.getID());

    for (ScriptElement step : getSteps())
    {
      for (ScriptElement container : step.getChildren())
      {
        for (ScriptElement element : container.getChildren())
        {
          ReferenceProperty referenceProperty = (ReferenceProperty)element.findProperty(propertyID);

          if (referenceProperty == null)
            continue;

          UUID elementID = referenceProperty.getValue();

          if (elementID == null)
            continue;

          usedElements.remove(elementID);
          unusedElements.add(elementID);
        }
      }
    }
  }

  // Elements no longer used in the Frames might be moved to a hidden storage.
  private void cleanupUnusedFrameRefrences(ScriptElementList elements, int propertyID, Class<?> validClass, UnusedElementKeeper elementKeeper)
  {
    // usedElements receives the unreferenced IDs and unusedElements the referenced ones; see
    // getUsedAndUnusedReferencedElementsInFrames.
    HashSet<UUID> usedElements  = new HashSet<UUID>();
    HashSet<UUID> unusedElements = new HashSet<UUID>();

    getUsedAndUnusedReferencedElementsInFrames(usedElements, unusedElements, propertyID, elements);

    // Unreferenced elements move to the end of fUnusedReferences unless the keeper or a user edit
    // protects them.
    for (UUID elementID : usedElements)
    {
      ScriptElement element = elements.find(elementID);

      if (element == null || elementKeeper.keepElement(element))
        continue;

      // Keep elements the user has edited.
      if (element.containsEditedProperties())
        continue;

      element.moveIntoContainerNoUndo(fUnusedReferences, fUnusedReferences.size());
    }

    // Referenced IDs stored in fUnusedReferences move back to the end of the list, but only when
    // their class matches exactly, so a location never lands among times of day.
    for (UUID elementID : unusedElements)
    {
      ScriptElement element = fUnusedReferences.find(elementID);

      if (element == null || element.getClass() != validClass)
        continue;

      element.moveIntoContainerNoUndo(elements, elements.size());
    }
  }

  /**
   * Queues detectTimesOfDay after 250 ms and coalesces requests made before it runs.
   */
  public final void scheduleTimeOfDayDetection()
  {
    if (fTimeOfDayDetectionScheduled)
      return;

    fTimeOfDayDetectionScheduled = true;
    runAsynchronously(250, new Runnable() {
      public void run()
      {
        if (!fTimeOfDayDetectionScheduled)
          return;

        detectTimesOfDay();
        fTimeOfDayDetectionScheduled = false;
      }
    });
  }

  /**
   * Sets each frame's TIME_OF_DAY option from the name of its referenced time of day, in frame
   * order. A missing or unknown reference gives -1 and leaves the running context unchanged. For
   * example, frames with NIGHT, none, LATER: LATER is matched with the value found for NIGHT as
   * context, because the middle frame does not reset it.
   */
  private void detectTimesOfDay()
  {
    ScriptElementList frames = ElementManager.getAllFrames(this);
    int lastNonNoneTimeOfDay = -1;

    for (int i = 0; i < frames.size(); i++)
    {
      ScriptElement frame = frames.get(i);

      ReferenceProperty timeOfDayRefProp = (ReferenceProperty)frame.findProperty(PropertyIDs.DYNAMIC_TIME_OF_DAY);
      OptionProperty timeOfDayProp = (OptionProperty)frame.findProperty(PropertyIDs.TIME_OF_DAY);

      if (timeOfDayRefProp == null || timeOfDayProp == null)
        continue;

      UUID timeOfDayID = timeOfDayRefProp.getValue();

      if (timeOfDayID == null)
        timeOfDayProp.setValueNoUndo(this, -1);
      else
      {
        ScriptElement timeOfDaySE = fTimesOfDay.find(timeOfDayID);

        if (timeOfDaySE == null)
          timeOfDayProp.setValueNoUndo(this, -1);
        else
        {
          String timeOfDayName = timeOfDaySE.getName().toUpperCase();

          int currentTimeOfDay = SceneHeadingDetection.getInstance().matchTimeOfDay(
                                   timeOfDayName, lastNonNoneTimeOfDay);

          timeOfDayProp.setValueNoUndo(this, currentTimeOfDay);

          if (currentTimeOfDay != -1)
            lastNonNoneTimeOfDay = currentTimeOfDay;
        }
      }
    }
  }

  /**
   * Makes only the level that holds the detail content active; other content types change nothing.
   */
  public final void initializeActiveLevels(ContentType activeContentLevel)
  {
    // Show the detail level only.
    switch (activeContentLevel)
    {
      case STEPS:
        setLevelStepsActivated(this, true);
        setLevelScenesActivated(this, false);
        setLevelFramesActivated(this, false);
        break;

      case SCENES:
        setLevelStepsActivated(this, false);
        setLevelScenesActivated(this, true);
        setLevelFramesActivated(this, false);
        break;

      case FRAMES:
        setLevelStepsActivated(this, false);
        setLevelScenesActivated(this, false);
        setLevelFramesActivated(this, true);
        break;
    }
  }

  /**
   * Detects repeated IDs. Plots are checked first, then locations, then the rest of the tree,
   * skipping the plot and location lists since they were already handled. Each repeat after the
   * first is logged and getValidID is called on it.
   */
  @Override
  public void cleanupIDsIfNecessary()
  {
    final Set<UUID> allIDs = new HashSet<UUID>();

    for (ScriptElement plotElement : fPlots)
    {
      if (allIDs.contains(plotElement.getID()))
      {
        sLogger.warn("Found duplicate Plot ID: " + plotElement.getID() + " (" + plotElement.getName() + ")");
        plotElement.getValidID();
      }

      allIDs.add(plotElement.getID());
    }

    for (ScriptElement locationElement : fLocations)
    {
      if (allIDs.contains(locationElement.getID()))
      {
        sLogger.warn("Found duplicate Location ID: " + locationElement.getID() + " (" + locationElement.getEnumerationLabel() + ")");
        locationElement.getValidID();
      }

      allIDs.add(locationElement.getID());
    }

    DefaultScriptElementVisitor scriptElementVisitor = new DefaultScriptElementVisitor() {
      @Override
      public boolean visitProperty(ScriptElement element, Property property)
      {
        return false;
      }

      @Override
      public boolean beginVisitingElement(ScriptElement element)
      {
        if (allIDs.contains(element.getID()))
        {
          sLogger.warn("Found duplicate ID: " + element.getID() + " (" + element.getEnumerationLabel() + ")");
          element.getValidID();
        }

        allIDs.add(element.getID());
        return true;
      }

      @Override
      public boolean beginVisitingChildren(ScriptElement element, String label)
      {
        if (label.equals("plots") || label.equals("locations"))
          return false;

        return true;
      }
    };

    visit(scriptElementVisitor, false);
  }

  /**
   * Ensures a single archive plot. If none exists, one is created with the localized name and no
   * element-order synchronization. Otherwise every archive plot after the first is removed from
   * the list.
   */
  private void validateArchive()
  {
    ScriptElement archivePlot = null;

    for (ScriptElement plot : fPlots)
    {
      if (plot.getValue(ScriptElementFactory.kArchivePropertyInfo))
      {
        archivePlot = plot;
        break;
      }
    }

    if (archivePlot == null)
    {
      archivePlot = ScriptElementFactory.createPlot(null, this, true);
      archivePlot.setValueNoUndo(this, PropertyIDs.NAME, fI18n.format(Messages.DOCUMENT_ARCHIVE_LABEL));
      archivePlot.setValueNoUndo(this, PropertyIDs.ARCHIVE, true);
      archivePlot.setValueNoUndo(this, PropertyIDs.SYNCHRONIZE_ELEMENT_ORDER, false);
      fPlots.add(archivePlot);
    }
    else
    {
      for (int i = fPlots.size() - 1; i >= 0; i--)
      {
        ScriptElement plot = fPlots.get(i);

        if (plot.getValue(ScriptElementFactory.kArchivePropertyInfo) && plot != archivePlot)
        {
          sLogger.info("Removing additional archive plot: " + plot);
          fPlots.remove(i);
        }
      }
    }
  }

  /**
   * Fills the expose, treatment and script title pages that are still default.
   */
  public final void generateTitlePagesIfNecessary()
  {
    TextProperty copyrightTextProperty = (TextProperty)findProperty(PropertyIDs.TITLE_PAGE);
    int[] titlePages = new int[] { PropertyIDs.TITLE_PAGE_EXPOSE, PropertyIDs.TITLE_PAGE_TREATMENT, PropertyIDs.TITLE_PAGE_SCRIPT };

    for (int titlePage : titlePages)
      generateTitlePageIfNecessary(titlePage, copyrightTextProperty);
  }

  /**
   * A target page that is missing or already edited is left alone. If the legacy TITLE_PAGE text
   * is edited, it is copied over; otherwise a page is generated.
   */
  public final void generateTitlePageIfNecessary(int titlePageProperty, TextProperty copyrightTextProperty)
  {
    TextProperty titlePage = (TextProperty)findProperty(titlePageProperty);

    if (titlePage == null || !titlePage.isDefaultValue())
      return;

    if (copyrightTextProperty == null || copyrightTextProperty.isDefaultValue())
      generateTitlePage(titlePageProperty);
    else
      TextLevelManager.transferTextProperty(this, copyrightTextProperty.getID(), titlePageProperty);
  }

  /**
   * A missing property is logged at debug level and nothing is generated.
   */
  public final void generateTitlePage(int titlePageProperty)
  {
    TextProperty generatedTextProperty = (TextProperty)findProperty(titlePageProperty);

    if (generatedTextProperty == null)
    {
      sLogger.debug("No title page property found with ID " + titlePageProperty + ".");
      return;
    }

    Document doc = generatedTextProperty.getValue();

    generateTitlePage(doc, doc.getDefaultParagraphStyle(), doc.getDefaultCharacterStyle());
  }

  /**
   * Replaces the document's text with a centered title block between blank lines, followed by the
   * contact details. Authors are contributors with role 0 joined by ", ". Titles of types 0 and 1
   * are joined by newlines. The first type-2 title becomes the edition. Any missing part uses the
   * placeholder of the document language.
   */
  public final void generateTitlePage(Document doc, ParagraphStyle defaultParagraphStyle, CharacterStyle defaultCharacterStyle)
  {
    ParagraphStyle titlePageStyle = new ParagraphStyle(defaultParagraphStyle);
    titlePageStyle.setAlignment(TextAlignment.CENTERED);

    doc.remove(0, doc.getTextLength());

    I18n languageI18n = getDocumentLanguageI18n();

    I18nArguments messageArgument = new I18nArguments();

    StringBuilder authorString = new StringBuilder();
    for (ScriptElement contributorElement : getContributors())
    {
      Contributor contributor = (Contributor)contributorElement;

      if (contributor.getValue(PropertyIDs.CONTRIBUTOR_ROLE, -1) != 0)
        continue;

      String string = contributor.getName().trim();

      if (string.length() == 0)
        continue;

      if (authorString.length() != 0)
        authorString.append(", ");

      authorString.append(string);
    }

    if (authorString.length() > 0)
      messageArgument.add("authors", authorString.toString());
    else
      messageArgument.add("authors", languageI18n.format(MessagesDocumentLanguage.TITLE_PAGE_AUTHOR_PLACEHOLDER));

    StringBuilder titleString = new StringBuilder();
    String edition = null;

    for (ScriptElement documentTitleElement : getDocumentTitles())
    {
      DocumentTitle documentTitle = (DocumentTitle)documentTitleElement;
      String string = documentTitle.getName().trim();

      if (string.length() == 0)
        continue;

      switch (documentTitle.getValue(PropertyIDs.DOCUMENT_TITLE_TYPE, -1))
      {
        case 0:
        case 1:
          if (titleString.length() != 0)
            titleString.append('\n');
          titleString.append(string);
          break;

        case 2:
          if (edition == null)
            edition = string;
          break;
      }
    }

    if (titleString.length() > 0)
      messageArgument.add("titles", titleString.toString());
    else
      messageArgument.add("titles", languageI18n.format(MessagesDocumentLanguage.TITLE_PAGE_TITLE_PLACEHOLDER));

    if (edition == null)
      edition = languageI18n.format(MessagesDocumentLanguage.TITLE_PAGE_EDITION_PLACEHOLDER);

    messageArgument.add("edition", edition);

    String encodedContactDetails = languageI18n.format(MessagesDocumentLanguage.TITLE_PAGE_CONTACT_DETAILS);

    // Approximate height of one empty paragraph in points.
    float lineHeight = 0f;
    // Example: spacings of 0 pt and 12 pt and a 12 pt font give a lineHeight of 24. That means
    // floor(120/24) = 5 blank lines above the title and floor(240/24) = 10 below it.
    Length spacingTop = defaultParagraphStyle.getParagraphSpacingTop();
    Length spacingBottom = defaultParagraphStyle.getParagraphSpacingBottom();
    spacingTop = spacingTop.toUnit(Length.Unit.POINT);
    spacingBottom = spacingBottom.toUnit(Length.Unit.POINT);

    lineHeight += Math.max(spacingTop.getValue(), spacingBottom.getValue());
    lineHeight += defaultCharacterStyle.getFont().getSize();

    float topSpace = 120.0f / lineHeight;
    int newlineCountTop = (int)Math.floor(topSpace);

    float bottomSpace = 240.0f / lineHeight;
    int newlineCountBottom = (int)Math.floor(bottomSpace);

    StringBuilder newlineBuilder = new StringBuilder();

    for (int i = 0; i < newlineCountTop; i++)
      newlineBuilder.append('\n');
    doc.append(newlineBuilder.toString(), defaultCharacterStyle, defaultParagraphStyle);

    String titleMessage = languageI18n.format(MessagesDocumentLanguage.TITLE_PAGE_MAIN_TEXT, messageArgument);
    doc.append(titleMessage, defaultCharacterStyle, titlePageStyle);

    newlineBuilder.delete(0, newlineBuilder.length());
    for (int i = 0; i < newlineCountBottom; i++)
      newlineBuilder.append('\n');
    doc.append(newlineBuilder.toString(), defaultCharacterStyle, defaultParagraphStyle);

    // Contact details are inserted at the current end, after the bottom blank lines.
    doc.insert(doc.getTextLength(), encodedContactDetails, defaultCharacterStyle, defaultParagraphStyle);
  }

  /**
   * Runs once per document. The generated flag is set even when the template had already been
   * edited, so later calls do nothing.
   */
  public final void generateAnnotationsTemplateIfNecessary()
  {
    BooleanProperty transferPerformedProperty = (BooleanProperty)findProperty(PropertyIDs.ANNOTATIONS_TEMPLATE_GENERATED);

    if (transferPerformedProperty == null || !transferPerformedProperty.isDefaultValue())
      return;

    TextProperty annotationsTextProperty = (TextProperty)findProperty(PropertyIDs.ANNOTATIONS_TEMPLATE);

    if (annotationsTextProperty != null && annotationsTextProperty.isDefaultValue())
      generateAnnotationsTemplate();

    transferPerformedProperty.setValueNoUndo(this, true);
  }

  public final void generateAnnotationsTemplate()
  {
    TextProperty generatedTextProperty = (TextProperty)findProperty(PropertyIDs.ANNOTATIONS_TEMPLATE);

    if (generatedTextProperty == null)
    {
      sLogger.debug("No annotations template property found.");
      return;
    }

    Document doc = generatedTextProperty.getValue();

    generateAnnotationsTemplate(doc, doc.getDefaultParagraphStyle(), doc.getDefaultCharacterStyle());
  }

  /**
   * Writes four labels in the document language, each followed by a tab and a line break, after
   * clearing the text.
   */
  public final void generateAnnotationsTemplate(Document doc, ParagraphStyle defaultParagraphStyle, CharacterStyle defaultCharacterStyle)
  {
    doc.remove(0, doc.getTextLength());

    I18n languageI18n = getDocumentLanguageI18n();

    String location = languageI18n.format(MessagesDocumentLanguage.ANNOTATIONS_LOCATION);
    String time = languageI18n.format(MessagesDocumentLanguage.ANNOTATIONS_TIME);
    String pov = languageI18n.format(MessagesDocumentLanguage.ANNOTATIONS_POINT_OF_VIEW);
    String event = languageI18n.format(MessagesDocumentLanguage.ANNOTATIONS_EVENT);
    String[] annotations = { location, time, pov, event };

    for (String annotation : annotations)
    {
      doc.append(annotation, defaultCharacterStyle);
      doc.append("\t\n", defaultCharacterStyle);
    }
  }

  /**
   * The flag prevents queuing the scanner twice. The time stores the latest request, which the
   * scanner uses to wait for a quiet spell.
   */
  private boolean fAsynchronousCharacterScanScheduled = false;
  private long fCharacterScanScheduleTime;

  /**
   * Does nothing until the detection helper exists, which covers events during construction.
   */
  final void scanElementForCharacters(ScriptElement element)
  {
    if (fCharacterDetection == null)
      return;

    fCharacterDetection.addToElementsToScanForCharacters(element);
    scheduleCharacterScan();
  }

  /**
   * Retries after 250 ms while a runner exists and either the last request is under 500 ms old or
   * scanning is suspended. Without a runner, a suspended scan is dropped. Otherwise it scans,
   * clears the flag, tells listeners and, if requested, queues plot detection.
   */
  private final Runnable fAsynchronousFrameCharacterScanner = new Runnable() {
    public void run()
    {
      long currentTime = System.currentTimeMillis();

      if (fAsynchronousRunner != null
          && (currentTime - fCharacterScanScheduleTime < 500 || fCharacterScanningSuspended > 0))
      {
        // A scan was requested very recently or scanning is suspended, so try again later.
        runAsynchronously(250, this);
        return;
      }

      if (fCharacterScanningSuspended > 0)
      {
        fAsynchronousCharacterScanScheduled = false;
        return;
      }

      if (fCharacterDetection != null)
        fCharacterDetection.scanElementsForCharacters();

      fAsynchronousCharacterScanScheduled = false;

      notifyCharacterDetectionFinished();

      if (fSchedulePlotDetectionAfterCharacterDetection)
        schedulePlotDetection();
    }
  };

  /**
   * Values of a plot's AUTOMATIC_PLOT_DETECTION_MODE option. Undefined is used when the property
   * is missing, and containsCharacters resolves it further.
   */
  static final int kPlotDetectionModeUndefined = -1;
  static final int kPlotDetectionModeMainCharacter = 0;
  static final int kPlotDetectionModeMainCharacterPlusOne = 1;
  static final int kPlotDetectionModeAllCharacters = 2;
  static final int kPlotDetectionModeAnyCharacter = 3;

  /**
   * The request time is updated even when a scan is already queued. The scanner therefore keeps
   * waiting until requests have paused for 500 ms.
   */
  private void scheduleCharacterScan()
  {
    fCharacterScanScheduleTime = System.currentTimeMillis();

    if (fAsynchronousCharacterScanScheduled)
      return;

    fAsynchronousCharacterScanScheduled = true;
    runAsynchronously(250, fAsynchronousFrameCharacterScanner);
  }

  /**
   * Calls nest: each suspend needs a matching resume. One resume too many throws, with the counter
   * already at -1.
   */
  public void setCharacterScanningSuspended(boolean suspend)
  {
    if (suspend)
      fCharacterScanningSuspended++;
    else
      fCharacterScanningSuspended--;

    if (fCharacterScanningSuspended < 0)
      throw new RuntimeException("Character detection already enabled");
  }

  /**
   * Returns a sorted copy of the list; the given list is not changed.
   */
  public static ScriptElementList getSortedElements(ScriptElementList elements, final Comparator<String> nameComparator)
  {
    // With no comparator, the copy keeps the original order.
    ScriptElementList result = new ScriptElementList(elements);

    if (nameComparator == null)
      return result;

    // Sorts by element name, so the name comparators decide the order.
    Collections.sort(result, new Comparator<ScriptElement>() {
    	
      public int compare(ScriptElement element1, ScriptElement element2)
      {
        String name1 = element1.getName();
        String name2 = element2.getName();

        return nameComparator.compare(name1, name2);
      }
    });

    return result;
  }

  public final Comparator<String> getCharacterComparatorByTotalUsage()
  {
    return fCharacterDetection.getComparatorByTotalUsage();
  }

  public final Comparator<String> getCharacterComparatorByOrderOfAppearance()
  {
    return fCharacterDetection.getComparatorByOrderOfAppearance();
  }

  public final Comparator<String> getCharacterComparatorByTotalDialogLength()
  {
    return fCharacterDetection.getComparatorByTotalDialogLength();
  }

  public final Comparator<String> getCharacterComparatorByUsageInElement(ScriptElement element)
  {
    return fCharacterDetection.getComparatorByElementUsage(element);
  }

  public final Comparator<String> getCharacterComparatorByDialogLengthInElement(ScriptElement element)
  {
    return fCharacterDetection.getComparatorByElementDialogLength(element);
  }

  public final Comparator<String> getCharacterComparatorByAppearanceInElement(ScriptElement element)
  {
    return fCharacterDetection.getComparatorByElementFirstAppearance(element);
  }

  public final ScriptElementList getSortedCharacters()
  {
    return getSortedElements(fCharacters, getCharacterComparator());
  }

  /**
   * Picks the comparator for the global character sort mode. Usage, appearance and dialog length
   * come from character detection; time and manual order use the character list; any other mode
   * sorts by name.
   */
  public final Comparator<String> getCharacterComparator()
  {
    CharacterSortMode mode = getGlobalCharacterSortMode();

    switch (mode)
    {
      case BY_ORDER_OF_APPEARANCE:
        return fCharacterDetection.getComparatorByOrderOfAppearance();

      case BY_TOTAL_USAGE:
        return fCharacterDetection.getComparatorByTotalUsage();

      case BY_MODIFICATION_TIME:
        return new ByModificationTimeComparator(fCharacters);

      case BY_CREATION_TIME_NEWEST_FIRST:
        return new ByCreationTimeComparator(fCharacters);

      case BY_CREATION_TIME_OLDEST_FIRST:
        return new ReverseByCreationTimeComparator(fCharacters);

      case BY_TOTAL_DIALOG_LENGTH:
        return fCharacterDetection.getComparatorByTotalDialogLength();

      case MANUALLY:
        return new ByIndexComparator(fCharacters);

      default:
        return new StringComparator();
    }
  }

  public final ScriptElementList getSortedLocations()
  {
    return getSortedElements(fLocations, getLocationComparator());
  }

  /**
   * Same scheme for locations, using the two location sorters for appearance and usage.
   */
  public final Comparator<String> getLocationComparator()
  {
    LocationSortMode mode = getGlobalLocationSortMode();

    switch (mode)
    {
      case BY_ORDER_OF_APPEARANCE:
        return fLocationsByAppearance;

      case BY_TOTAL_USAGE:
        return fLocationsByUsage;

      case BY_MODIFICATION_TIME:
        return new ByModificationTimeComparator(fLocations);

      case BY_CREATION_TIME_NEWEST_FIRST:
        return new ByCreationTimeComparator(fLocations);

      case BY_CREATION_TIME_OLDEST_FIRST:
        return new ReverseByCreationTimeComparator(fLocations);

      case MANUALLY:
        return new ByIndexComparator(fLocations);

      default:
        return new StringComparator();
    }
  }

  public final ScriptElementList getSortedIdeas()
  {
    return getSortedElements(fIdeas, getIdeaComparator());
  }

  /**
   * Ideas have no usage-based modes; any mode not listed here sorts by name.
   */
  public final Comparator<String> getIdeaComparator()
  {
    IdeaSortMode mode = getGlobalIdeaSortMode();

    switch (mode)
    {
      case BY_CREATION_TIME_NEWEST_FIRST:
        return new ByCreationTimeComparator(fIdeas);

      case BY_CREATION_TIME_OLDEST_FIRST:
        return new ReverseByCreationTimeComparator(fIdeas);

      case BY_MODIFICATION_TIME:
        return new ByModificationTimeComparator(fIdeas);

      case MANUALLY:
        return new ByIndexComparator(fIdeas);

      default:
        return new StringComparator();
    }
  }

  public final ScriptElementList getSortedStorylines()
  {
    return getSortedElements(fPlots, getStorylineComparator());
  }

  public final Comparator<String> getStorylineComparator()
  {
    StorylineSortMode mode = getGlobalStorylineSortMode();

    switch (mode)
    {
      case BY_CREATION_TIME_NEWEST_FIRST:
        return new ByCreationTimeComparator(fPlots);

      case BY_CREATION_TIME_OLDEST_FIRST:
        return new ReverseByCreationTimeComparator(fPlots);

      case BY_MODIFICATION_TIME:
        return new ByModificationTimeComparator(fPlots);

      case MANUALLY:
        return new ByIndexComparator(fPlots);

      default:
        return new StringComparator();
    }
  }

  /**
   * Returns null for a null element, which makes getSortedElements keep the list order. An element
   * that does not use the global mode keeps its own manual order.
   */
  public final Comparator<String> getReferenceComparator(ElementWithReferences elementWithReferences)
  {
    if (elementWithReferences == null)
      return null;

    ScriptElementList references = elementWithReferences.getFileReferences();

    if (!elementWithReferences.useGlobalSortMode())
      return new ByIndexComparator(references);

    ReferenceSortMode mode = getGlobalReferenceSortMode();

    switch (mode)
    {
      case BY_CREATION_TIME_NEWEST_FIRST:
        return new ByCreationTimeComparator(references);

      case BY_CREATION_TIME_OLDEST_FIRST:
        return new ReverseByCreationTimeComparator(references);

      case BY_MODIFICATION_TIME:
        return new ByModificationTimeComparator(references);

      case MANUALLY:
        return new ByIndexComparator(references);

      default:
        return new StringComparator();
    }
  }

  /**
   * Passing null here would throw before any sorting, because getFileReferences is called
   * directly.
   */
  public final ScriptElementList getSortedReferences(ElementWithReferences elementWithReferences)
  {
    return getSortedElements(elementWithReferences.getFileReferences(), getReferenceComparator(elementWithReferences));
  }

  /**
   * Collects the upper-cased name parts and aliases of all characters and locations, replaces the
   * known set, and reports added and removed names together. Example: known {KING, CASTLE}, now
   * {KING, TOWER} gives the changed list [TOWER, CASTLE]. An unchanged set reports nothing.
   */
  private void rebuildKnownNames()
  {
    HashSet<String> allNames = new HashSet<String>();

    addNames(fCharacters, allNames);
    addNames(fLocations, allNames);

    if (fKnownNames.equals(allNames))
      return;

    HashSet<String> addedNames = new HashSet<String>();

    addedNames.addAll(allNames);
    addedNames.removeAll(fKnownNames);

    HashSet<String> removedNames = new HashSet<String>();

    removedNames.addAll(fKnownNames);
    removedNames.removeAll(allNames);

    fKnownNames.clear();
    fKnownNames.addAll(allNames);

    List<String> changedNames = new ArrayList<String>();

    changedNames.addAll(addedNames);
    changedNames.addAll(removedNames);

    if (changedNames.size() == 0)
      return;

    notifyKnownNamesChanged(changedNames);
  }

  private void addNames(ScriptElementList elements, HashSet<String> allNames)
  {
    for (ScriptElement element : elements)
      addName(element, allNames);
  }

  /**
   * Aliases of a character are added whole and upper-cased; only the main name is split into
   * words.
   */
  private void addName(ScriptElement element, HashSet<String> allNames)
  {
    addName(element.getName(), allNames);

    if (element instanceof Character)
    {
      String aliasNameList = element.getValue(PropertyIDs.CHARACTER_ALIAS_NAMES, "");

      for (String aliasName : StringUtils.separateAliasNameList(aliasNameList))
        allNames.add(aliasName.toUpperCase());
    }
  }

  /**
   * Splits on single spaces and skips empty pieces: "Red  Queen" adds RED and QUEEN.
   */
  private void addName(String name, Collection<String> allNames)
  {
    if (name == null || name.length() <= 0)
      return;

    for (String partialName : name.split(" "))
    {
      if (partialName.length() > 0)
        allNames.add(partialName.toUpperCase());
    }
  }

  /**
   * Reports only the parts of the element's main name, and only when the set grew. A new alias
   * alone grows the set but reports those main-name parts.
   */
  private void addKnownName(ScriptElement element)
  {
    int size = fKnownNames.size();

    addName(element, fKnownNames);

    if (size < fKnownNames.size())
    {
      // There is a new name.
      ArrayList<String> neededList = new ArrayList<String>();

      addName(element.getName(), neededList);
      notifyKnownNamesChanged(neededList);
    }
  }

  /**
   * Strips punctuation, then checks the known names in upper case, the spelling ignore list with
   * the word as stripped, and the built-in names of character detection.
   */
  public final boolean isKnownName(String word)
  {
    String reducedWord = StringUtils.trimPunctuation(word);

    if (fKnownNames.contains(reducedWord.toUpperCase()))
      return true;

    if (fSpellingIgnoreList.contains(reducedWord))
      return true;

    if (CharacterDetection.isKnownBuiltInName(reducedWord))
      return true;

    return false;
  }

  public final void addIgnoredWord(String word)
  {
    fSpellingIgnoreList.addString(word);
  }

  public final Collection<String> getIgnoredWords()
  {
    return fSpellingIgnoreList.getStrings();
  }

  /**
   * True when at least one of the three levels counts as activated, the override mask included.
   */
  public final boolean automaticPlotDetectionPossible()
  {
    return isLevelStepsActivated() || isLevelScenesActivated() || isLevelFramesActivated();
  }

  /**
   * Coalesces requests; detectPlotsByCharacterList clears the flag when it starts, not when it
   * finishes.
   */
  private void schedulePlotDetection()
  {
    if (fPlotDetectionScheduled)
      return;

    fPlotDetectionScheduled = true;

    runAsynchronously(250, new Runnable() {
      public void run()
      {
        detectPlotsByCharacterList();
      }
    });
  }

  /**
   * Snapshot of a plot's detection settings, taken once per detection run. It counts the plot's
   * characters by kind: manual exclusions (never), ONLY_IN_PLOT (always) and the rest
   * (additional).
   */
  private class PlotDetectionInfo
  {
    final ScriptElement plot;
    final UUID id;
    final boolean autoDetect;
    final UUID mainCharacter;
    final int detectionMode;
    final List<Reference> characters;

    int additionalCharacterCount;
    int alwaysCharacterCount;
    int neverCharacterCount;

    PlotDetectionInfo(ScriptElement plot)
    {
      this.plot = plot;

      id = plot.getID();
      autoDetect = plot.getValue(PropertyIDs.AUTOMATIC_PLOT_DETECTION, true);

      ReferenceProperty mainCharacterProperty;
      mainCharacterProperty = (ReferenceProperty)plot.findProperty(PropertyIDs.MAIN_CHARACTER);

      // A main character that no longer exists counts as none.
      if (mainCharacterProperty != null && fCharacters.find(mainCharacterProperty.getValue()) != null)
        mainCharacter = mainCharacterProperty.getValue();
      else
        mainCharacter = null;

      OptionProperty plotDetectionProperty = (OptionProperty)plot.findProperty(PropertyIDs.AUTOMATIC_PLOT_DETECTION_MODE);

      if (plotDetectionProperty != null)
        detectionMode = plotDetectionProperty.getValue();
      else
        detectionMode = kPlotDetectionModeUndefined;

      ReferenceListProperty characterListProperty = (ReferenceListProperty)plot.findProperty(PropertyIDs.CHARACTER_LIST);

      // Characters are read only when the plot has a MAIN_CHARACTER property. References to
      // characters that no longer exist are removed, walking backwards so indices stay valid.
      // Without that property, the list is null and every count is 0.
      if (mainCharacterProperty != null)
      {
        characters = characterListProperty.getValue();

        for (int i = characters.size() - 1; i >= 0; i--)
        {
          Reference reference = characters.get(i);

          if (fCharacters.find(reference.getValue()) == null)
            characters.remove(i);
          else if (reference.isManualExclusion())
            neverCharacterCount++;
          else if ((reference.getFlags() & ReferenceListProperty.ONLY_IN_PLOT) != 0)
            alwaysCharacterCount++;
          else
            additionalCharacterCount++;
        }
      }
      else
      {
        characters = null;
        additionalCharacterCount = 0;
        alwaysCharacterCount = 0;
        neverCharacterCount = 0;
      }
    }
  }

  /**
   * Builds detection info for every non-archive plot and walks every step tree with the activation
   * state of each level, then tells listeners detection finished.
   */
  private void detectPlotsByCharacterList()
  {
    fPlotDetectionScheduled = false;
    fSchedulePlotDetectionAfterCharacterDetection = false;

    List<PlotDetectionInfo> plotInfos = new ArrayList<PlotDetectionInfo>();

    for (ScriptElement plotBase : fPlots)
    {
      if (plotBase.getValue(PropertyIDs.ARCHIVE, false))
        continue;

      plotInfos.add(new PlotDetectionInfo(plotBase));
    }

    boolean[] levelActivated = new boolean[]
    {
      isLevelStepsActivated(),
      isLevelScenesActivated(),
      isLevelFramesActivated()
    };

    for (ScriptElement element : fSteps)
      detectPlotsByCharacterList(element, plotInfos, levelActivated);

    for (ScriptDocumentListener listener : fListeners)
      listener.plotDetectionFinished();
  }

  /**
   * Handles children before the element itself. On an inactive level, every automatic plot
   * inclusion is removed. On an active level, elements in the story have each plot included or
   * removed by the character rules.
   */
  private void detectPlotsByCharacterList(ScriptElement element, List<PlotDetectionInfo> plotInfos, boolean[] activeLevels)
  {
    if (element.hasChildren())
    {
      for (ScriptElement child : element.getChildren())
        detectPlotsByCharacterList(child, plotInfos, activeLevels);
    }

    ReferenceListProperty plotsProperty = (ReferenceListProperty)element.findProperty(PropertyIDs.PLOT);
    boolean active = false;

    if (element instanceof Step)
      active = activeLevels[0];
    else if (element instanceof Scene)
      active = activeLevels[1];
    else if (element instanceof Frame)
      active = activeLevels[2];

    if (!active)
    {
      for (PlotDetectionInfo plotInfo : plotInfos)
        plotsProperty.removeAutomaticallyIncludedReference(this, plotInfo.id);

      return;
    }

    // Elements not in the story, that is without a reference to this document's ID, keep their
    // plots unchanged.
    if (!plotsProperty.containsReference(getID()))
      return;

    ReferenceListProperty charactersProperty = (ReferenceListProperty)element.findProperty(PropertyIDs.CHARACTER_LIST);

    for (PlotDetectionInfo plotInfo : plotInfos)
    {
      boolean include = false;

      // Four simple plot shapes get quick rules. Only excluded characters: include when none is
      // present. Only additional characters: any must be present, or all unless the mode is
      // plus-one, any or undefined. Only always characters: any. Only a main character: it must be
      // present. Mixed shapes go to containsCharacters. A plot without auto-detection loses its
      // automatic inclusion.
      if (plotInfo.autoDetect)
      {
        if (plotInfo.mainCharacter == null && plotInfo.additionalCharacterCount == 0
            && plotInfo.alwaysCharacterCount == 0 && plotInfo.neverCharacterCount > 0)
          include = containsNoCharacters(charactersProperty, plotInfo.characters);
        else if (plotInfo.mainCharacter == null && plotInfo.additionalCharacterCount > 0
                 && plotInfo.alwaysCharacterCount == 0 && plotInfo.neverCharacterCount == 0)
        {
          if (plotInfo.detectionMode == kPlotDetectionModeMainCharacterPlusOne
              || plotInfo.detectionMode == kPlotDetectionModeAnyCharacter
              || plotInfo.detectionMode == kPlotDetectionModeUndefined)
            include = containsAnyCharacters(charactersProperty, plotInfo.characters);
          else
            include = containsAllCharacters(charactersProperty, plotInfo.characters);
        }
        else if (plotInfo.mainCharacter == null && plotInfo.additionalCharacterCount == 0
                 && plotInfo.alwaysCharacterCount > 0 && plotInfo.neverCharacterCount == 0)
          include = containsAnyCharacters(charactersProperty, plotInfo.characters);
        else if (plotInfo.mainCharacter != null && plotInfo.additionalCharacterCount == 0
                 && plotInfo.alwaysCharacterCount == 0 && plotInfo.neverCharacterCount == 0)
          include = charactersProperty.containsReference(plotInfo.mainCharacter);
        else
          include = containsCharacters(charactersProperty, plotInfo);
      }

      if (include)
        plotsProperty.includeReferenceAutomatically(this, plotInfo.id);
      else
        plotsProperty.removeAutomaticallyIncludedReference(this, plotInfo.id);
    }
  }

  /**
   * Returns true if plot-detection should include this plot.
   * Any manually excluded character that is present results in false.
   */
  private boolean containsCharacters(ReferenceListProperty characters, PlotDetectionInfo plotInfo)
  {
    if (characters == null || plotInfo.characters == null)
      return false;

    // Counts the manually included and ONLY_IN_PLOT characters present; a present manual exclusion
    // ends the check at once with false.
    int additionalFoundCount = 0;
    int alwaysFoundCount = 0;

    for (Reference reference : plotInfo.characters)
    {
      if (reference.isManualExclusion())
      {
        if (characters.containsReference(reference.getValue()))
          return false;
      }
      else if (reference.isManualInclusion())
      {
        if (characters.containsReference(reference.getValue()))
          additionalFoundCount++;
      }

      if ((reference.getFlags() & ReferenceListProperty.ONLY_IN_PLOT) != 0)
      {
        if (characters.containsReference(reference.getValue()))
          alwaysFoundCount++;
      }
    }

    // A present ONLY_IN_PLOT character includes the plot regardless of the mode.
    if (alwaysFoundCount > 0)
      return true;

    boolean mainCharacterFound = plotInfo.mainCharacter != null && characters.containsReference(plotInfo.mainCharacter);
    int detectionMode = plotInfo.detectionMode;

    // An undefined mode becomes plus-one for the main plot, main-character-only for other plots
    // with a main character, and any-character for plots without one.
    if (detectionMode == kPlotDetectionModeUndefined)
    {
      if (plotInfo.mainCharacter != null)
      {
        if (plotInfo.plot == getMainPlot())
          detectionMode = kPlotDetectionModeMainCharacterPlusOne;
        else
          detectionMode = kPlotDetectionModeMainCharacter;
      }
      else
        detectionMode = kPlotDetectionModeAnyCharacter;
    }

    // Example: main character present, plus-one mode, two additional characters, none present:
    // additionalFoundCount is 0, so the result is false. With no additional characters defined,
    // the main character alone is enough.
    if (mainCharacterFound)
    {
      switch (detectionMode)
      {
        case kPlotDetectionModeMainCharacterPlusOne:

          if (plotInfo.additionalCharacterCount > 0)
            return additionalFoundCount > 0;

          return true;

        case kPlotDetectionModeAllCharacters:

          // The main character plus all additional characters are required.
          return additionalFoundCount == plotInfo.additionalCharacterCount;

        default:
          return true;
      }
    }
    else
    {
      // The main character is missing.
      switch (detectionMode)
      {
        case kPlotDetectionModeMainCharacter:
          return false;

        case kPlotDetectionModeMainCharacterPlusOne:
          if (plotInfo.mainCharacter != null)
            return false;

          return additionalFoundCount >= 1;

        case kPlotDetectionModeAnyCharacter:
          return additionalFoundCount >=  1;
      }
    }

    // Left for the all-characters mode with the main character missing: it needs no main
    // character, at least one additional character, and all of them present.
    if (plotInfo.mainCharacter != null)
      return false;

    // Only additional characters must be contained
    return plotInfo.additionalCharacterCount > 0 && additionalFoundCount == plotInfo.additionalCharacterCount;
  }

  /**
   * Returns true if none of the plot's characters is contained.
   */
  private boolean containsNoCharacters(ReferenceListProperty frameCharacters, List<Reference> plotCharacters)
  {
    // A null list on either side gives false, so a plot without a MAIN_CHARACTER property never
    // matches here.
    if (frameCharacters == null || plotCharacters == null)
      return false;

    for (Reference reference : plotCharacters)
    {
      if (frameCharacters.containsReference(reference.getValue()))
        return false;
    }

    return true;
  }

  /**
   * Every listed reference must be present, manual exclusions included; an empty plot list gives
   * true.
   */
  private boolean containsAllCharacters(ReferenceListProperty frameCharacters, List<Reference> plotCharacters)
  {
    if (frameCharacters == null || plotCharacters == null)
      return false;

    for (Reference reference : plotCharacters)
    {
      if (!frameCharacters.containsReference(reference.getValue()))
        return false;
    }

    return true;
  }

  /**
   * True on the first listed reference present in the element; null lists give false.
   */
  private boolean containsAnyCharacters(ReferenceListProperty frameCharacters, List<Reference> plotCharacters)
  {
    if (frameCharacters == null || plotCharacters == null)
      return false;

    for (Reference reference: plotCharacters)
    {
      if (frameCharacters.containsReference(reference.getValue()))
        return true;
    }

    return false;
  }

  /**
   * Elements without a PLOT property count as visible nowhere.
   */
  public final int countVisibleInPlotsAndStory(ScriptElement element)
  {
    ReferenceListProperty property = (ReferenceListProperty)element.findProperty(PropertyIDs.PLOT);

    if (property == null)
      return 0;

    return countVisibleInPlotsAndStory(property.getValue());
  }

  /**
   * Counts references to existing plots plus references to the story, ignoring manual exclusions.
   * Example: existing plot A, the document, and an excluded plot B give 1 + 1 = 2.
   */
  public final int countVisibleInPlotsAndStory(List<Reference> references)
  {
    int result = countExistingElements(references, fPlots);

    for (Reference reference : references)
    {
      if (getID().equals(reference.getValue()) && (reference.getFlags() & ReferenceListProperty.MANUAL_EXCLUSION) == 0)
        result++;
    }

    return result;
  }

  /**
   * Counts only manual inclusions of the story or of an existing plot, so automatically detected
   * plots do not count.
   */
  public final int countVisibleInPlotsAndStoryManually(List<Reference> references)
  {
    int result = 0;

    for (Reference reference : references)
    {
      if (reference.isManualInclusion())
      {
        if (getID().equals(reference.getValue()) || fPlots.find(reference.getValue()) != null)
          result++;
      }
    }

    return result;
  }

  public final int countExistingCharacters(List<Reference> references)
  {
    return countExistingElements(references, fCharacters);
  }

  /**
   * Manually excluded references and IDs missing from the list are skipped.
   */
  public final static int countExistingElements(List<Reference> references, ScriptElementList elements)
  {
    int count = 0;

    for (Reference reference : references)
    {
      if ((reference.getFlags() & ReferenceListProperty.MANUAL_EXCLUSION) != 0)
        continue;

      if (elements.find(reference.getValue()) != null)
        count++;
    }

    return count;
  }

  /**
   * The main storyline follows the story's step order.
   */
  @Override
  public boolean getSynchronizesWithStory()
  {
    return true;
  }

  /**
   * Keeps step proxies inside the stations of every plot and the story in line with the document's
   * steps. New steps get a proxy; removed steps hide theirs; visibility changes update it.
   */
  private class PlotSynchronizer extends ScriptDocumentAdapter
  {
    @Override
    public void elementAdded(ScriptElement container, ScriptElementList children, int index, ScriptElement element)
    {
      // Steps added inside a Fragment are ignored. A step added anywhere other than the document's
      // own list throws.
      if (!(element instanceof Step))
        return;

      if (container instanceof Fragment)
        return;

      if (container != ScriptDocument.this)
        throw new RuntimeException("A Step was added in the wrong place: " + container);

      maintainStep(element, false);
    }

    /**
     * Updates the proxy in every plot, then in the document's own storyline.
     */
    public void maintainStep(ScriptElement element, boolean allowDuplicates)
    {
      for (ScriptElement plotElement : fPlots)
        maintainStep(element, (Plot)plotElement, allowDuplicates);

      maintainStep(element, ScriptDocument.this, allowDuplicates);
    }

    /**
     * Sets the step's proxy visibility from the plot. Without allowDuplicates it stops at the
     * first proxy. With it, the scan covers every station and removes proxies of non-steps and any
     * further proxies of the same step. If no proxy is found, a new one is created.
     */
    public void maintainStep(ScriptElement element, Plot plot, boolean allowDuplicates)
    {
      boolean visible = plot.isVisible(element);
      boolean found = false;
      ScriptElementList plotChildren = plot.getChildren();

      for (ScriptElement station : plotChildren)
      {
        if (found && !allowDuplicates)
          break;

        ScriptElementList children = station.getChildren();

        for (int i = 0; i < children.size(); i++)
        {
          Proxy proxy = (Proxy)children.get(i);

          if (allowDuplicates && !(proxy.getProxiedElement() instanceof Step))
          {
            sLogger.warn("Removing invalid proxy from plot: " + proxy.getProxiedElement());
            children.remove(i--);
            continue;
          }

          if (proxy.getProxiedElement() == element)
          {
            if (!found)
            {
              proxy.setVisible(visible);
              found = true;

              if (!allowDuplicates)
                break;
            }
            else
            {
              sLogger.warn("Removing duplicate proxy from plot: " + proxy.getProxiedElement());
              children.remove(i--);
            }
          }
        }
      }

      if (!found)
      {
        Proxy proxy = new Proxy(null, ScriptDocument.this, element, null, PropertyIDs.OUTLINE);
        proxy.setVisible(visible);

        // The new proxy goes to the last station that has children, or to the first station if all
        // are empty. Example: stations [S0 with proxies, S1 empty, S2 empty] put it in S0. A plot
        // without stations gets no proxy.
        for (int i = plotChildren.size() - 1; i >= 0; i--)
        {
          Station lastStation = (Station)plotChildren.get(i);

          if (i > 0 && lastStation.getChildren().isEmpty())
            continue;

          lastStation.getChildren().add(proxy);
          break;
        }
      }
    }

    @Override
    public void elementRemoved(ScriptElement container, ScriptElementList children, int index, ScriptElement element)
    {
      // Removed steps keep their proxy but hide it; steps removed from a Fragment are ignored.
      if (!(element instanceof Step))
        return;

      if (container instanceof Fragment)
        return;

      for (ScriptElement plotElement : fPlots)
        maintainRemovedStep(element, plotElement);

      maintainRemovedStep(element, ScriptDocument.this);
    }

    /**
     * Hides the first proxy of the step in the plot. The call throws when the plot has none, which
     * reports proxies out of step with the steps.
     */
    private void maintainRemovedStep(ScriptElement element, ScriptElement plotElement)
    {
      for (ScriptElement station : plotElement.getChildren())
      {
        ScriptElementList children = station.getChildren();

        for (int i = 0; i < children.size(); i++)
        {
          Proxy proxy = (Proxy)children.get(i);

          if (proxy.getProxiedElement() != element)
            continue;

          proxy.setVisible(false);
          return;
        }
      }

      throw new RuntimeException("No Step-Proxy in plot " + plotElement + " for Step " + element);
    }

    /**
     * Sets the proxy's visibility from the plot, and also throws when the plot has no proxy for
     * the step.
     */
    private void maintainStepVisibility(ScriptElement element, Plot plot)
    {
      for (ScriptElement station : plot.getChildren())
      {
        ScriptElementList children = station.getChildren();

        for (int i = 0; i < children.size(); i++)
        {
          Proxy proxy = (Proxy)children.get(i);

          if (proxy.getProxiedElement() != element)
            continue;

          proxy.setVisible(plot.isVisible(element));
          return;
        }
      }

      throw new RuntimeException("No Step-Proxy in plot " + plot + " for Step " + element);
    }

    /**
     * Only step visibility is mirrored onto proxies; scenes and frames have no proxies.
     */
    @Override
    public void plotVisibilityChanged(Plot plot, ScriptElement element, boolean visible)
    {
      if (!(element instanceof Step))
        return;

      maintainStepVisibility(element, plot);
    }
  }

  public ScriptElement findElement(UUID id)
  {
    return findElement(id, false);
  }

  /**
   * Walks the tree in visitChildren order and returns the visitor's result, or null.
   */
  public ScriptElement findElement(UUID id, boolean following)
  {
    FindByIDVisitor visitor = new FindByIDVisitor(id, following);
    visit(visitor, false);
    return visitor.getFoundElement();
  }

  /**
   * Registers the supported document languages that are not registered yet.
   */
  public static void registerSupportedDocumentLanguages(I18nManager manager)
  {
    // The supported locales; only those not yet registered with the manager are added.
    Locale[] documentLocales =
    {
      Locale.US,
      Locale.GERMANY,
      Locale.FRANCE,
      new Locale("es", "ES")
    };

    for (Locale locale : documentLocales)
    {
      String localeID = I18nManager.getLocaleId(locale);

      if (manager.getRegisteredI18ns().containsKey(localeID))
        continue;

      manager.registerLocale(locale, null);
    }
  }

  /**
   * The fully qualified name is needed because the inner DocumentLanguage class hides the
   * model-level one. That class maps the language option to a locale ID, which the manager
   * resolves.
   */
  public I18n getDocumentLanguageI18n()
  {
    com.obrivik.model.DocumentLanguage dl = com.obrivik.model.DocumentLanguage.getLanguageFor(getDocumentLanguage());
    String localeID = dl.getLanguageCountryCodeIso();
    return fI18n.getManager().getI18n(localeID);
  }

  /**
   * The creation time is the moment the coalesced notification was queued.
   */
  private void notifyTextStylesChanged(TextSettings textSettings, long creationTime)
  {
    for (ScriptDocumentListener listener : fListeners)
      listener.textLayoutSettingsChanged(textSettings, creationTime);
  }

  /**
   * A missing property or the value -1 falls back to German when the program runs in German, and
   * to American English otherwise.
   */
  private int getDocumentLanguage()
  {
    int documentLanguage = -1;
    OptionProperty langProp = (OptionProperty)findProperty(PropertyIDs.DOCUMENT_LANGUAGE);

    if (langProp != null)
      documentLanguage = langProp.getValue();

    if (documentLanguage == -1)
    {
      // The language hasn't been assigned.
      // Fall back to the language the program runs in.
      if (ObriVik.runsInGerman())
        documentLanguage = kGermanGermany;
      else
        documentLanguage = kEnglishAmerican;
    }

    return documentLanguage;
  }

  /**
   * Applies the outline mode index when it is in range, and the treatment scene-heading flag,
   * which holds only for MOVIE documents with scene headings shown in the treatment layout.
   * Listeners are told once, and only if either value changed.
   */
  private void adoptOutlineMode()
  {
    boolean changed = false;
    int modeIndex = getValue(ScriptElementFactory.kOutlineModePropertyInfo);
    OutlineExtractor.Mode[] modes = OutlineExtractor.Mode.values();

    if (modeIndex >= 0 && modeIndex < modes.length)
    {
      OutlineExtractor.Mode newMode = modes[modeIndex];

      if (newMode != fOutlineExtractor.getMode())
      {
        fOutlineExtractor.setMode(newMode);
        changed = true;
      }
    }

    boolean treatmentHasSceneHeadings;
    treatmentHasSceneHeadings = getType() == DocumentType.MOVIE;
    treatmentHasSceneHeadings = treatmentHasSceneHeadings
                                && getTreatmentTextSettings().getValue(ScriptElementFactory.kLayoutShowSceneHeadingsPropertyInfo);

    if (treatmentHasSceneHeadings != fOutlineExtractor.getTreatmentHasSceneHeadings())
    {
      fOutlineExtractor.setTreatmentHasSceneHeadings(treatmentHasSceneHeadings);
      changed = true;
    }

    if (changed)
      notifyOutlineModeChanged();
  }

  /**
   * The property stores an integer that the sort mode enum resolves.
   */
  public final CharacterSortMode getColumnCharacterSortMode()
  {
    IntegerProperty property = (IntegerProperty)findProperty(PropertyIDs.COLUMN_CHARACTERS_SORTING);

    return CharacterSortMode.getModeForProperty(property);
  }

  public final CharacterSortMode getGlobalCharacterSortMode()
  {
    IntegerProperty property = (IntegerProperty)findProperty(PropertyIDs.GLOBAL_CHARACTERS_SORTING);

    return CharacterSortMode.getModeForProperty(property);
  }

  public final LocationSortMode getGlobalLocationSortMode()
  {
    IntegerProperty property = (IntegerProperty)findProperty(PropertyIDs.GLOBAL_LOCATIONS_SORTING);

    return LocationSortMode.getModeForProperty(property);
  }

  public final IdeaSortMode getGlobalIdeaSortMode()
  {
    IntegerProperty property = (IntegerProperty)findProperty(PropertyIDs.GLOBAL_IDEAS_SORTING);

    return IdeaSortMode.getModeForProperty(property);
  }

  public final StorylineSortMode getGlobalStorylineSortMode()
  {
    IntegerProperty property = (IntegerProperty)findProperty(PropertyIDs.GLOBAL_STORYLINES_SORTING);

    return StorylineSortMode.getModeForProperty(property);
  }

  public final ReferenceSortMode getGlobalReferenceSortMode()
  {
    IntegerProperty property = (IntegerProperty)findProperty(PropertyIDs.GLOBAL_REFERENCES_SORTING);

    return ReferenceSortMode.getModeForProperty(property);
  }

  /**
   * When the column uses a mode that also exists globally, the global setting takes its ordinal.
   */
  private void mirrorColumnCharacterSorting()
  {
    CharacterSortMode columnSortMode = getColumnCharacterSortMode();

    if (CharacterSortMode.isGlobalMode(columnSortMode))
    {
      IntegerProperty property = (IntegerProperty)findProperty(PropertyIDs.GLOBAL_CHARACTERS_SORTING);
      property.setValueNoUndo(this, columnSortMode.ordinal());
    }
  }

  /**
   * When the column currently uses a global mode, it follows the new global setting.
   */
  private void mirrorGlobalCharacterSorting()
  {
    CharacterSortMode columnSortMode = getColumnCharacterSortMode();
    CharacterSortMode globalSortMode = getGlobalCharacterSortMode();

    if (CharacterSortMode.isGlobalMode(columnSortMode))
    {
      IntegerProperty property = (IntegerProperty)findProperty(PropertyIDs.COLUMN_CHARACTERS_SORTING);
      property.setValueNoUndo(this, globalSortMode.ordinal());
    }
  }

  /**
   * Reloads every time-of-day, location and continuation string from the document language. Before
   * setup, undo is still disabled and the method stops there. Later it also renames the built-in
   * times of day and tells listeners.
   */
  private void adoptDocumentLanguage()
  {
    I18n languageI18n = getDocumentLanguageI18n();
    fDocumentLanguage.dayString = languageI18n.format(MessagesDocumentLanguage.TIME_OF_DAY_DAY);
    fDocumentLanguage.nightString = languageI18n.format(MessagesDocumentLanguage.TIME_OF_DAY_NIGHT);
    fDocumentLanguage.duskString = languageI18n.format(MessagesDocumentLanguage.TIME_OF_DAY_DUSK);
    fDocumentLanguage.dawnString = languageI18n.format(MessagesDocumentLanguage.TIME_OF_DAY_DAWN);
    fDocumentLanguage.morningString = languageI18n.format(MessagesDocumentLanguage.TIME_OF_DAY_MORNING);
    fDocumentLanguage.noonString = languageI18n.format(MessagesDocumentLanguage.TIME_OF_DAY_NOON);
    fDocumentLanguage.afternoonString = languageI18n.format(MessagesDocumentLanguage.TIME_OF_DAY_AFTERNOON);
    fDocumentLanguage.eveningString = languageI18n.format(MessagesDocumentLanguage.TIME_OF_DAY_EVENING);

    fDocumentLanguage.laterString = languageI18n.format(MessagesDocumentLanguage.TIME_OF_DAY_LATER);
    fDocumentLanguage.shortlyLaterString = languageI18n.format(MessagesDocumentLanguage.TIME_OF_DAY_SHORTLY_LATER);
    fDocumentLanguage.momentsLaterString = languageI18n.format(MessagesDocumentLanguage.TIME_OF_DAY_MOMENTS_LATER);

    fDocumentLanguage.thatSameDayString = languageI18n.format(MessagesDocumentLanguage.TIME_OF_DAY_THAT_SAME_DAY);
    fDocumentLanguage.theNextDayString = languageI18n.format(MessagesDocumentLanguage.TIME_OF_DAY_THE_NEXT_DAY);

    fDocumentLanguage.thatSameNightString = languageI18n.format(MessagesDocumentLanguage.TIME_OF_DAY_THAT_SAME_NIGHT);
    fDocumentLanguage.theNextNightString = languageI18n.format(MessagesDocumentLanguage.TIME_OF_DAY_THE_NEXT_NIGHT);

    fDocumentLanguage.midnightString = languageI18n.format(MessagesDocumentLanguage.TIME_OF_DAY_MIDNIGHT);

    fDocumentLanguage.insideString = languageI18n.format(MessagesDocumentLanguage.LOCATION_INSIDE);
    fDocumentLanguage.outsideString = languageI18n.format(MessagesDocumentLanguage.LOCATION_OUTSIDE);
    fDocumentLanguage.insideOutsideString = languageI18n.format(MessagesDocumentLanguage.LOCATION_INSIDE_OUTSIDE);
    fDocumentLanguage.outsideInsideString = languageI18n.format(MessagesDocumentLanguage.LOCATION_OUTSIDE_INSIDE);
    fDocumentLanguage.insideAltString = languageI18n.format(MessagesDocumentLanguage.LOCATION_INSIDE_ALT);
    fDocumentLanguage.outsideAltString = languageI18n.format(MessagesDocumentLanguage.LOCATION_OUTSIDE_ALT);
    fDocumentLanguage.insideOutsideAltString = languageI18n.format(MessagesDocumentLanguage.LOCATION_INSIDE_OUTSIDE_ALT);
    fDocumentLanguage.outsideInsideAltString = languageI18n.format(MessagesDocumentLanguage.LOCATION_OUTSIDE_INSIDE_ALT);

    fDocumentLanguage.continuedString = languageI18n.format(MessagesDocumentLanguage.SCENE_CONTINUED);
    fDocumentLanguage.dialogMoreString = languageI18n.format(MessagesDocumentLanguage.DIALOG_MORE);
    fDocumentLanguage.dialogContinuedString = languageI18n.format(MessagesDocumentLanguage.DIALOG_CONTINUED);
    fDocumentLanguage.locationString = languageI18n.format(MessagesDocumentLanguage.LOCATION);

    if (fUndoEnabled == false)
      return;

    validateTimesOfDay();
    notifyDocumentLanguageChanged();
  }

  private void notifyDocumentLanguageChanged()
  {
    for (ScriptDocumentListener listener : fListeners)
      listener.documentLanguageChanged();
  }

  private void notifyOutlineModeChanged()
  {
    for (ScriptDocumentListener listener : fListeners)
      listener.outlineModeChanged();
  }

  /**
   * An out-of-range stored index falls back to the default for the document type.
   */
  public StepLabel getStepLabel()
  {
    int index = getValue(ScriptElementFactory.kStepLabelPropertyInfo);
    StepLabel[] values = StepLabel.values();

    if (index >= 0 && index < values.length)
      return values[index];

    return getDefaultStepLabel(getType());
  }

  /**
   * Novels use PART and every other type uses STEP.
   */
  public static StepLabel getDefaultStepLabel(DocumentType type)
  {
    switch (type)
    {
      case NOVEL:

        return StepLabel.PART;

      default:

        return StepLabel.STEP;
    }
  }

  /**
   * Pushes the document type and step label as default message arguments, so later formatted texts
   * use them.
   */
  private void updateI18n()
  {
    Map<String, Object> defaultArguments = new HashMap<String, Object>();

    defaultArguments.put("doctype", getType());
    defaultArguments.put("steplabel", getStepLabel());

    fI18n.updateDefaultArguments(defaultArguments);
  }

  public final RevisionManager getRevisionManager()
  {
    return fRevisionManager;
  }

  public final AuthorManager getAuthorManager()
  {
    return fAuthorManager;
  }

  public final ChangeDisplaySettings getChangeDisplaySettings()
  {
    return fChangeDisplaySettings;
  }

  /**
   * When the main storyline changes to a plot whose listed turning-point properties are all still
   * default, its turning points are initialized for the document type. A plot with any of them
   * edited is left alone.
   */
  private void activateMainStorylineTurningPointsIfNecessary(PropertyEvent event)
  {
    Property property = event.getProperty();

    if (!(property instanceof ReferenceProperty))
      return;

    ReferenceProperty mainStoryLineProperty = (ReferenceProperty)property;
    ScriptElement mainStoryline = fPlots.find(mainStoryLineProperty.getValue());

    if (!(mainStoryline instanceof Plot))
      return;

    int[] turningPointProperties = { 24, 25, 393, 26, 394, 83, 27, 345 };

    for (int turningPointProperty : turningPointProperties)
    {
      Property turningPoint = mainStoryline.findProperty(turningPointProperty);

      if (turningPoint != null && !turningPoint.isDefaultValue())
      {
        // The storyline has already been edited.
        return;
      }
    }

    AddPlotAction.initTurningPoints(this, (Plot)mainStoryline, fDocumentType, true);
  }

  /**
   * Strings in the current document language, filled by adoptDocumentLanguage and null until it
   * first runs.
   */
  class DocumentLanguage
  {
    String insideString;
    String outsideString;
    String insideOutsideString;
    String outsideInsideString;
    String insideAltString;
    String outsideAltString;
    String insideOutsideAltString;
    String outsideInsideAltString;

    String dayString;
    String nightString;
    String duskString;
    String dawnString;
    String morningString;
    String noonString;
    String afternoonString;
    String eveningString;

    String laterString;
    String shortlyLaterString;
    String momentsLaterString;

    String thatSameDayString;
    String theNextDayString;

    String thatSameNightString;
    String theNextNightString;
    String midnightString;

    String continuedString;
    String dialogMoreString;
    String dialogContinuedString;

    String locationString;
  }

  /**
   * Orders locations by the first frame that references them by ID; unnamed matching is not used
   * here.
   */
  private class ByOrderOfAppearanceLocationSorter extends AbstractByOrderOfAppearanceComparator
  {
    protected ByOrderOfAppearanceLocationSorter()
    {
      super(ScriptDocument.this, fLocations);
    }

    /**
     * Fills the frame index and, when the lists are given, the scene and step indices of the first
     * appearance; the text offset inside that frame is 0. A location no frame uses keeps MAX_VALUE
     * as its frame index.
     */
    @Override
    protected void getFirstAppearance(UUID elementID, String elementName, TextLevelIndices indices, ScriptElementList fixedSteps,
                                      ScriptElementList sceneAndFrameLists, ScriptElementList frames)
    {
      if (frames == null)
        return;

      indices.frameIndex = getFirstAppearance(elementID, elementName, frames);

      if (indices.frameIndex < 0 || indices.frameIndex >= frames.size())
        return;

      ScriptElement frame = frames.get(indices.frameIndex);
      indices.frameTextOffset = 0;

      if (sceneAndFrameLists == null)
        return;

      ScriptElement scene = frame.getParent();
      indices.sceneIndex = sceneAndFrameLists.indexOf(scene);

      if (fixedSteps == null)
        return;

      ScriptElement step = scene.getParent();
      indices.stepIndex = fixedSteps.indexOf(step);
    }

    /**
     * Frames without a location property are skipped. Not found gives Integer.MAX_VALUE, which
     * sorts such locations last.
     */
    @Override
    protected int getFirstAppearance(UUID elementID, String elementName, ScriptElementList frames)
    {
      for (int i = 0; i < frames.size(); i++)
      {
        ScriptElement frame = frames.get(i);
        ReferenceProperty locationProperty = (ReferenceProperty)frame.findProperty(PropertyIDs.LOCATION);

        if (locationProperty == null || !elementID.equals(locationProperty.getValue()))
          continue;

        return i;
      }

      return Integer.MAX_VALUE;
    }

    /**
     * No text offset is used for locations; MAX_VALUE is returned for every element.
     */
    @Override
    protected int getFirstAppearanceTextOffset(UUID elementID, String elementName, ScriptElement element)
    {
      return Integer.MAX_VALUE;
    }
  }

  /**
   * Orders locations by how many third-level elements reference them, most used first.
   */
  private class ByUsageLocationSorter extends AbstractElementComparator
  {
    private final HashMap<UUID, Integer> fLocationUsageMap;
    private boolean fUsageValid = false;

    ByUsageLocationSorter()
    {
      super(fLocations);
      fLocationUsageMap = new HashMap<UUID, Integer>();
    }

    /**
     * Names that resolve to no element, or have no count, count as 0.
     */
    private int getUsage(String elementName)
    {
      UUID uuid = findElementID(elementName);

      if (uuid == null)
        return 0;

      Integer usage = fLocationUsageMap.get(uuid);

      if (usage == null)
        return 0;

      return usage;
    }

    /**
     * Scans lazily on first use; later scans come from the location scan job. Example: A used 3
     * times and B once gives 1 - 3 = -2, so A sorts first.
     */
    public int compare(String elementName1, String elementName2)
    {
      if (fUsageValid == false)
        scanLocationUsage();

      int usage1 = getUsage(elementName1);
      int usage2 = getUsage(elementName2);

      return usage2 - usage1;
    }

    /**
     * Counts references by ID from the third-level elements of every step; elements without a
     * location reference are skipped.
     */
    public void scanLocationUsage()
    {
      fLocationUsageMap.clear();

      for (ScriptElement step : getSteps())
      {
        for (ScriptElement container : step.getChildren())
        {
          for (ScriptElement scene : container.getChildren())
          {
            ReferenceProperty locationProperty = (ReferenceProperty)scene.findProperty(PropertyIDs.LOCATION);

            if (locationProperty == null)
              continue;

            UUID locationID = locationProperty.getValue();

            if (locationID == null)
              continue;

            Integer usage = fLocationUsageMap.get(locationID);

            if (usage == null)
              fLocationUsageMap.put(locationID, 1);
            else
              fLocationUsageMap.put(locationID, usage + 1);
          }
        }
      }

      fUsageValid = true;
    }
  }

  /**
   * String list that stores every processed value in upper case.
   */
  private class UpperCaseStringListProperty extends StringListProperty
  {
    UpperCaseStringListProperty(int id)
    {
      super(ScriptDocument.this, id, false);
    }

    @Override
    protected String processString(String string)
    {
      return super.processString(string).toUpperCase();
    }
  }

  /**
   * Lets a cleanup protect elements from being moved to fUnusedReferences; returning true keeps
   * the element in place.
   */
  private interface UnusedElementKeeper
  {
    boolean keepElement(ScriptElement element);
  }
}
