package com.obrivik.ui.swt.mainpanels.text;

import com.obrivik.edit.EditManager;
import com.obrivik.edit.PlotSelectionListener;
import com.obrivik.edit.PlotSelectionProvider;
import com.obrivik.edit.ScriptElementSelectionListener;
import com.obrivik.edit.ScriptElementSelectionProvider;
import com.obrivik.edit.UndoProgressEvent;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptDocumentAdapter;
import com.obrivik.model.ScriptDocumentListener;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.ScriptElementFactory;
import com.obrivik.model.ScriptElementList;
import com.obrivik.model.Step;
import com.obrivik.model.compound_text.CompoundDocumentCreator;
import com.obrivik.model.property.BooleanProperty;
import com.obrivik.model.property.Property;
import com.obrivik.model.property.PropertyEvent;
import com.obrivik.model.textscope.DocumentTextScope;
import com.obrivik.model.textsettings.ScriptTextSettings;
import com.obrivik.model.textsettings.TextSettings;
import com.obrivik.text.languagetool.LanguageToolChecker;
import com.obrivik.ui.swt.OneTimeInfos;
import com.obrivik.ui.swt.mainpanels.MainPanelFactory;
import com.obrivik.ui.swt.mainpanels.MainPanelWithFullscreenSupport;
import com.obrivik.ui.swt.mainpanels.PanelView;
import com.obrivik.ui.swt.mainpanels.text.annotations.AnnotationColorManager;
import com.obrivik.ui.swt.mainpanels.text.generators.ExposeTextGenerator;
import com.obrivik.ui.swt.mainpanels.text.generators.SceneHeadingTextGenerator;
import com.obrivik.ui.swt.mainpanels.text.generators.ScriptTextGenerator;
import com.obrivik.ui.swt.mainpanels.text.generators.TextGenerator;
import com.obrivik.ui.swt.mainpanels.text.generators.TreatmentTextGenerator;
import com.obrivik.ui.swt.mainpanels.util.LockNumberingAction;
import com.obrivik.ui.swt.mainpanels.util.UnlockNumberingAction;
import com.obrivik.ui.swt.property.BooleanPropertyAction;
import com.obrivik.ui.swt.property.OptionPropertyActionEditor;
import com.obrivik.ui.swt.settings.Settings;
import com.obrivik.ui.swt.util.ShellProvider;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;

public class TextPanel extends MainPanelWithFullscreenSupport implements ScriptElementSelectionListener, PlotSelectionListener, DocumentTextScope.Listener, ShellProvider {
	private static final Logger sLogger = Logger.getLogger(TextPanel.class);

	private final ScriptDocument fDocument;
	private final CompoundDocumentCreator fCompoundDocumentCreator;
	private final ScriptElementSelectionProvider fSelectionProvider;
	private final PlotSelectionProvider fPlotProvider;
	private final DocumentTextScope fDocumentTextScope;
	
	private ScriptDocumentListener fDocumentListener;
	private EditManager.EditListener fEditListener;
	
	private final ArrayList<TextGenerator> fGenerators;
	private TextGenerator fCurrentGenerator;
	private TextGenerator fLastSceneLevelGenerator;
	private final ExposeTextGenerator fExposeGenerator;
	private final TreatmentTextGenerator fTreatmentGenerator;
	private final ScriptTextGenerator fScriptGenerator;

	private final List<TextLevelTitleItem> fTitleItems;

	private Color fNonPageBackgroundColor;
	private Color fNonPageBackgroundColorFS;
	
	private LockNumberingAction fLockNumberingAction;
	private UnlockNumberingAction fUnlockNumberingAction;
	private BooleanPropertyAction fTreatmentSceneHeadingsAction;
	private FormattingActions fFormattingActions; // actions for text formatting
	private SlidingComposite fTextArea;
	
	final AnnotationColorManager fAnnotationColorManager;

	private int fHelpAreaHeight;
	private int fParentElementAreaHeight;
	private int fAnnotationAreaHeight;
	private int fAnnotationListWidth;
	private int fAnnotationSortModeIndex;
	private int fFootnoteAreaHeight;
	private int fFootnoteListWidth;
	private int fFootnoteSortModeIndex;
	private OptionPropertyActionEditor fLanguageEditor;
	private final FormattingActions.AutoFormatSettingListener fGlobalAutoFormatListener;
	private final OneTimeInfos.Listener fOneTimeInfosListener; // reacts to changes of the formatting popup settings

	public TextPanel(Composite parent, final PanelView panelView, MainPanelFactory.PanelID panelID,
			ScriptDocument document, CompoundDocumentCreator compoundDocumentCreator,
			LanguageToolChecker languageToolChecker, Settings settings,
			ScriptElementSelectionProvider selectionProvider,
			PlotSelectionProvider plotProvider,
			DocumentTextScope documentTextScope) {
		super(parent, document.getI18n(), panelView, panelID);

		fDocument = document;
		fCompoundDocumentCreator = compoundDocumentCreator;
		fSelectionProvider = selectionProvider;
		fPlotProvider = plotProvider;
		fPlotProvider.addPlotListener(this);
		fDocumentTextScope = documentTextScope;
		fDocumentTextScope.addListener(this);
		fLanguageEditor = new OptionPropertyActionEditor(fI18n, ScriptElementFactory.kDocumentLanguagePropertyInfo);
		fLanguageEditor.setPropertyContainer(fDocument);
		
		fOneTimeInfosListener = new OneTimeInfos.Listener() {
			@Override
			public void settingChanged(String name) {
				// Only the two formatting-popup settings affect the popup action. Other one-time
				// infos are ignored.
				if (
						"use formatting popup".equals(name)
					||
						"use formatting popup script".equals(name)
				) {
					updateUseFormattingPopupAction();
				}
			}
		};
		OneTimeInfos.addListener(fOneTimeInfosListener);
		
		fGlobalAutoFormatListener = new FormattingActions.AutoFormatSettingListener() {
			@Override
			public void autoFormattingEnabled(boolean enabled) {
				updateUseFormattingPopupAction();
			}
		};
		FormattingActions.addGlobalAutoFormatListener(fGlobalAutoFormatListener);
		
		// Formatting actions
		initActions(panelView);

		// initActions has to run before the generators are built, because each one is handed
		// fFormattingActions.
		fExposeGenerator = new ExposeTextGenerator(this, fDocument,
				fCompoundDocumentCreator,
				languageToolChecker,
				settings,
				fFormattingActions,
				fSelectionProvider,
				fDocument.getExposeTextSettings(),
				fDocument.getValue(145, true)
		);
		fTreatmentGenerator = new TreatmentTextGenerator(this, fDocument,
				fCompoundDocumentCreator,
				languageToolChecker,
				settings,
				fFormattingActions,
				fSelectionProvider,
				fDocument.getTreatmentTextSettings(),
				fDocument.getValue(146, true)
		);
		fScriptGenerator = new ScriptTextGenerator(this, fDocument,
				fCompoundDocumentCreator,
				languageToolChecker,
				settings,
				fFormattingActions,
				fSelectionProvider,
				fDocument.getScriptTextSettings(),
				fDocument.getValue(147, true)
		);
		// Treatment is the initial scene-level generator until another one is remembered.
		fLastSceneLevelGenerator = fTreatmentGenerator;

		// Loops over this list (undo progress, style invalidation, header rebuilds) run in expose,
		// treatment, script order.
		fGenerators = new ArrayList<TextGenerator>();
		fGenerators.add(fExposeGenerator);
		fGenerators.add(fTreatmentGenerator);
		fGenerators.add(fScriptGenerator);

		fTitleItems = new ArrayList<TextLevelTitleItem>();

		fDocumentListener = new ScriptDocumentAdapter() {
			@Override
			public void elementAdded(ScriptElement parent, ScriptElementList containerList, int index, final ScriptElement object) {
				// Rename actions are refreshed for every added or removed element, including steps
				// and including before the text area exists.
				updateRenameActions(object);
				// Events can arrive before the text area exists. Steps don't affect navigation
				// actions, so they are skipped.
				if (fTextArea != null) {
					if (!(object instanceof Step))
						updateNavigationActions();
				}
			}

			@Override
			public void elementRemoved(ScriptElement parent, ScriptElementList containerList, int index, final ScriptElement object) {
				updateRenameActions(object);
				if (fTextArea != null) {
					if (!(object instanceof Step))
						updateNavigationActions();
				}
			}

			@Override
			public void visibilityChanged(ScriptElement plot, ScriptElement element) {
				if (fTextArea == null)
					return;

				updateNavigationActions();
			}
			
			@Override
			public void propertyChanged(ScriptElement element, PropertyEvent event) {
				switch (event.getPropertyID()) {
				// Scene-heading visibility is pushed to the treatment and script generators only.
				// The expose generator is left unchanged.
				case 217:
					fTreatmentSceneHeadingsAction.update();
					fTreatmentGenerator.setShowSceneHeadings(fDocument.getTreatmentTextSettings().getValue(ScriptElementFactory.kLayoutShowSceneHeadingsPropertyInfo));
					fScriptGenerator.setShowSceneHeadings(fDocument.getScriptTextSettings().getValue(ScriptElementFactory.kLayoutShowSceneHeadingsPropertyInfo));
					break;
 				// These IDs are the same title-page properties read as initial values for the
 				// three generators.
 				case 145:
 					setShowTitlePage(fExposeGenerator, ((BooleanProperty) event.getProperty()).getValue());
					return;
 				case 146:
 					setShowTitlePage(fTreatmentGenerator, ((BooleanProperty) event.getProperty()).getValue());
					return;
				case 147:
 					setShowTitlePage(fScriptGenerator, ((BooleanProperty) event.getProperty()).getValue());
					return;

				case 148:
				case 259:
				case 299:
				{
					// numbering mode of the text level the changed settings belong to
					TextGenerator generator = null;
					if (element == fDocument.getExposeTextSettings())
						generator = fExposeGenerator;
					else if (element == fDocument.getTreatmentTextSettings())
						generator = fTreatmentGenerator;
					else if (element == fDocument.getScriptTextSettings())
						generator = fScriptGenerator;
					updateNumberingMode(generator);
					return;
				}

				case 172:
				case 173:
				case 174:
					// Property events may still reach a disposed panel, so nothing is touched
					// then.
					if (isDisposed())
						return;
					// Only the first visible TextPanel of this type changes visible levels and
					// switches generators, so several panels don't all jump. Every panel still
					// updates its text scope and parent area below.
					if (!fPanelView.getMainWindow().isFirstVisiblePanelOfSameType(TextPanel.this)) {
						;// we are not shown as first of our id
					} else {
						updateVisibleTextLevels(false);
	
						// Switch to a level only when it has just been activated, after a 500 ms
						// delay.
						long delay = 500; // ms
						switch (event.getPropertyID()) {
						case 172:
							if (fDocument.isLevelStepsActivated())
								switchGenerator(fExposeGenerator, delay);
							break;
						case 173:
							if (fDocument.isLevelScenesActivated())
								switchGenerator(fTreatmentGenerator, delay);
							break;
						case 174:
							if (fDocument.isLevelFramesActivated())
								switchGenerator(fScriptGenerator, delay);
							break;
						}
					}
					updateTextScope();
					if (fCurrentGenerator != null)
						updateParentTextArea(fCurrentGenerator.getFocusElement()); // update parent area
					else
						updateShowParentTextAction();
					break;

				case 297:
					updateTextScope();
					break;

					// remember the text settings whose scene headings have to be rebuilt
				case 225:
					if (ScriptTextSettings.kPrimaryHeadingSpec.name.equals(element.getName())) {
						ScriptElement e = element;
						while (e != null) {
							if (e instanceof TextSettings) {
								fSceneHeadingAffectingSettings.add((TextSettings) e);
								break;
							}
							e = e.getParent();
						}
					}
					break;
				case 260:
				case 262:
				{
					updatePageBreakBeforeElementsAction();
					updateLayoutActions();
					break;
				}
				case 203:
				{
					// update all text styles
					long now = System.currentTimeMillis();
					invalidateTextStyles(fDocument.getDefaultTextSettings(), now);
					invalidateTextStyles(fDocument.getExposeTextSettings(), now);
					invalidateTextStyles(fDocument.getTreatmentTextSettings(), now);
					invalidateTextStyles(fDocument.getScriptTextSettings(), now);
					break;
				}
				case 284:
				{
					fExposeGenerator.preTextChanged();
					updatePreTextAction();
					break;
				}
				case 285:
				{
					fTreatmentGenerator.preTextChanged();
					updatePreTextAction();
					break;
				}
				case 286:
				{
					fScriptGenerator.preTextChanged();
					updatePreTextAction();
					break;
				}
				case 280:
				{
					final Property property = event.getProperty();
					if (property instanceof BooleanProperty) {
						fScriptGenerator.setDialogPageBreaks(((BooleanProperty)property).getValue());
					}
					break;
				}
				}
			}

			@Override
			public void activatedLevelsChanged() {
				// Guards against level changes delivered after disposal.
				if (isDisposed())
					return;

				updateVisibleTextLevels(false);
				updateStatusView(true, false);
				
				fLockNumberingAction.updateText();
				fUnlockNumberingAction.updateText();
				
				if (fCurrentGenerator != null)
					updateParentTextArea(fCurrentGenerator.getFocusElement()); // update parent area
				else
					updateShowParentTextAction();
			}

			@Override
			public void knownNamesChanged(List<String> knownNames) {
			}

			@Override
			public void textLayoutSettingsChanged(TextSettings settingsObject, long stamp) {
				invalidateTextStyles(settingsObject, stamp);
			}

			@Override
			public void documentLanguageChanged() {
				TextPanel.this.documentLanguageChanged();
			}
			
			// A set, so repeated heading changes to the same settings cause only one rebuild.
			private HashSet<TextSettings> fSceneHeadingAffectingSettings = new HashSet<TextSettings>();

			// Remembered settings are rebuilt once and then forgotten. The rebuild happens before
			// the styles of the generators using those settings are invalidated.
			private void invalidateTextStyles(TextSettings textSettings, long now) {
				if (fSceneHeadingAffectingSettings.contains(textSettings)) {
					rebuildSceneHeadings(textSettings);
					fSceneHeadingAffectingSettings.remove(textSettings);
				}
					for (TextGenerator generator : fGenerators) {
						if (generator.getTextSettings() == textSettings)
							generator.textStylesChanged(now, true);
					}
				updateLayoutActions();
			}

			// A null or non-TextSettings element rebuilds the headers of every
			// SceneHeadingTextGenerator. A TextSettings element limits the rebuild to generators
			// bound to it.
			private void rebuildSceneHeadings(ScriptElement element) {
				TextSettings specificTextSettings = null;
				if (element instanceof TextSettings)
					specificTextSettings = (TextSettings) element;
				for (TextGenerator generator : fGenerators) {
					if (!(generator instanceof SceneHeadingTextGenerator))
						continue;
					SceneHeadingTextGenerator sceneHeadingSource = (SceneHeadingTextGenerator) generator;
					if (specificTextSettings != null && generator.getTextSettings() != specificTextSettings)
						continue;
					sceneHeadingSource.rebuildHeaders();
				}
			}
		};
		fDocument.addListener(fDocumentListener);

		fEditListener = new EditManager.EditListener() {
			@Override
			public void updateEditState() {
			}
			@Override
			public void undoRedoAboutToHappen() {
			}

			@Override
			public void undoProgressStarted(UndoProgressEvent undoProgress) {
				sLogger.trace("undoProgressStarted");
				for (TextGenerator textGenerator : fGenerators)
					textGenerator.undoProgressStarted(undoProgress);
			}

			@Override
			public void undoProgressFinished(UndoProgressEvent undoProgress) {
				sLogger.trace("undoProgressFinished");
				for (TextGenerator textGenerator : fGenerators)
					textGenerator.undoProgressFinished(undoProgress);
			}

			@Override
			public void editAdded() {
			}
		};
		fDocument.getEditManager().addEditListener(fEditListener);
		
		fAnnotationColorManager = new AnnotationColorManager(document);
		
		Color backgroundColor = getBackground();
		// Darken the panel background to 17/20 of each channel, e.g. red 240 becomes 204. Integer
		// division rounds down. SWT Colors built on a Display hold native resources until
		// disposed.
		fNonPageBackgroundColor = new Color(getDisplay(), 17 * backgroundColor.getRed() / 20, 17 * backgroundColor.getGreen() / 20, 17 * backgroundColor.getBlue() / 20);
		// Fullscreen uses a fixed dark grey instead of a derived one.
		fNonPageBackgroundColorFS = new Color(getDisplay(), 0x50, 0x50, 0x50);
		
		// default values
		fHelpAreaHeight = 180;
		fParentElementAreaHeight = 180;
		
		fAnnotationAreaHeight = 120;
		fAnnotationListWidth = 240;
		fAnnotationSortModeIndex = 0;

		fFootnoteAreaHeight = 120;
		fFootnoteListWidth = 240;
		fFootnoteSortModeIndex = 0;

		// Language and stored settings are applied last, once all generators, listeners and
		// default sizes exist.
		documentLanguageChanged();
		restoreGlobalSettings();
	}



}
