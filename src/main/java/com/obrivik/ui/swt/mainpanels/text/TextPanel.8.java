package com.obrivik.ui.swt.mainpanels.text;

import com.obrivik.edit.EditManager;
import com.obrivik.edit.PlotSelectionListener;
import com.obrivik.edit.PlotSelectionProvider;
import com.obrivik.edit.ScriptElementMapper;
import com.obrivik.edit.ScriptElementSelectionListener;
import com.obrivik.edit.ScriptElementSelectionProvider;
import com.obrivik.model.DocumentType;
import com.obrivik.model.Location;
import com.obrivik.model.Plot;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptDocumentListener;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.TextLevel;
import com.obrivik.model.property.IntegerProperty;
import com.obrivik.model.property.OptionProperty;
import com.obrivik.model.property.OptionPropertyInfo;
import com.obrivik.model.textscope.DocumentTextScope;
import com.obrivik.model.textscope.TextScope;
import com.obrivik.model.textsettings.TextSettings;
import com.obrivik.ui.swt.ObriVik;
import com.obrivik.ui.swt.Messages;
import com.obrivik.ui.swt.OneTimeInfos;
import com.obrivik.ui.swt.mainpanels.MainPanelWithFullscreenSupport;
import com.obrivik.ui.swt.mainpanels.text.ancestor_text.ParentElementView;
import com.obrivik.ui.swt.mainpanels.text.annotations.AnnotationGroup;
import com.obrivik.ui.swt.mainpanels.text.footnotes.FootnoteGroup;
import com.obrivik.ui.swt.mainpanels.text.generators.ElementTextPartState;
import com.obrivik.ui.swt.mainpanels.text.generators.ExposeTextGenerator;
import com.obrivik.ui.swt.mainpanels.text.generators.ScriptTextGenerator;
import com.obrivik.ui.swt.mainpanels.text.generators.TextGenerator;
import com.obrivik.ui.swt.mainpanels.text.generators.TreatmentTextGenerator;
import com.obrivik.ui.swt.mainpanels.text.parts.ElementTextPart;
import com.obrivik.ui.swt.mainpanels.util.LockNumberingAction;
import com.obrivik.ui.swt.mainpanels.util.UnlockNumberingAction;
import com.obrivik.ui.swt.property.OptionPropertyActionEditor;
import com.obrivik.ui.swt.util.BetterMenuManager;
import com.obrivik.ui.swt.util.ShellProvider;
import com.obrivik.ui.swt.util.ToolBarMenuManager;
import com.obrivik.ui.swt.util.ToolTipUtils;

import java.util.ArrayList;
import java.util.List;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ContributionItem;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * The main panel to display and edit the text of a {@link ScriptDocument}.
 *
 */
public class TextPanel extends MainPanelWithFullscreenSupport implements
		ScriptElementSelectionListener, PlotSelectionListener,
		DocumentTextScope.Listener, ShellProvider {

	private final ScriptDocument fDocument;
	private final ScriptElementSelectionProvider fSelectionProvider;
	private final PlotSelectionProvider fPlotProvider;
	private final DocumentTextScope fDocumentTextScope;
	private ScriptDocumentListener fDocumentListener;
	private EditManager.EditListener fEditListener;

	/** All available generators. */
	private final ArrayList<TextGenerator> fGenerators;
	/** The currently selected generator (set in {@link #setGenerator(TextGenerator, boolean, long)}) */
	private TextGenerator fCurrentGenerator;
	/** The last scene generator that was used, or <code>null</code> if none. */
	private TextGenerator fLastSceneLevelGenerator;

	/** Expose text generator */
	private final ExposeTextGenerator fExposeGenerator;
	/** Treatment text generator */
	private final TreatmentTextGenerator fTreatmentGenerator;
	/** Script text generator */
	private final ScriptTextGenerator fScriptGenerator;

	/**
	 * Each item refers to one generator through fGenerator, and exactly the current generator's
	 * item is active.
	 */
	private final List<TextLevelTitleItem> fTitleItems;

	private Color fNonPageBackgroundColor;
	private Color fNonPageBackgroundColorFS;

	private Action fShowNumberingAction;
	private Action fShowSubNumberingAction;
	private ContributionItem fShowSubNumberingItem;
	private LockNumberingAction fLockNumberingAction;
	private UnlockNumberingAction fUnlockNumberingAction;
	private ContributionItem fAddDialogNumbersItem;
	private ContributionItem fRemoveDialogNumbersItem;
	private ContributionItem fShowScriptStylesAsIconsItem;

	private BetterMenuManager fTitlePageMenu;
	private Action fShowTitlePageAction;
	private Action fClearTitlePageAction;

	private ContributionItem fPreviousElementItem;
	private ContributionItem fNextElementItem;
	private Action fNewPageBeforeElementAction;
	private ContributionItem fTreatmentSceneHeadingsItem;

	private Action fStandardLayoutAction;
	private ContributionItem fStandardLayoutItem;

	private SpacingAction fStepSpacingAction;
	private ContributionItem fStepSpacingItem;
	private SpacingAction fSceneSpacingAction;
	private ContributionItem fSceneSpacingItem;

	private Action fRenameCharacterAction;
	private Action fRenameLocationAction;

	private ContributionItem fGenerateDialogBookItem;

	private ToolBarManager fToolBarManager;

	/** Text formatting actions. */
	private FormattingActions fFormattingActions;

	/** Zoom drop-down menu. */
	private ToolBarMenuManager fZoomMenuDropDown;

	/** The group for "help text areas" of {@link #fTextArea}. */
	private Composite fHelpGroup;
	/** The groups for parent element views of {@link #fTextArea}. */
	private Composite fParentElementViewParent;
	/** The layout being used for {@link #fParentElementViewParent}. */
	private StackLayout fParentElementViewLayout;
	/** The parent element view showing steps. */
	private ParentElementView fStepParentElementView;
	/** The parent element view for the scene level. */
	private ParentElementView fSceneParentElementView;
	/** The group for the actual text in {@link #fTextArea}. */
	private Composite fTextScrollArea;
	/** The sliding control that shows the controls of the generators. */
	private SlidingComposite fTextArea;
	/** The annotation area. */
	private AnnotationGroup fAnnotationGroup;
	/** The annotation area to display footnotes. */
	private FootnoteGroup fFootnoteGroup;
	/** The find/replace toolbar. */
	private FindReplaceGroup fFindReplaceGroup;

	/** Height (in pixels) of {@link #fHelpGroup}. */
	private int fHelpAreaHeight;
	/** Height (in pixels) of {@link #fParentElementViewParent}. */
	private int fParentElementAreaHeight;
	/** Height (in pixels) of {@link #fAnnotationGroup}. */
	private int fAnnotationAreaHeight;
	/** Width (in pixels) of the annotation list in {@link #fAnnotationGroup}. */
	private int fAnnotationListWidth;
	/** Height (in pixels) of {@link #fFootnoteGroup}. */
	private int fFootnoteAreaHeight;
	/** Width (in pixels) of the footnote list in {@link #fFootnoteGroup}. */
	private int fFootnoteListWidth;

	/** The language property editor used in this panel. */
	private OptionPropertyActionEditor fLanguageEditor;

	private final FormattingActions.AutoFormatSettingListener fGlobalAutoFormatListener;

	private final OneTimeInfos.Listener fOneTimeInfosListener;

	@Override
	protected void disposed() {
		// Generators are disposed before listeners are removed, and every listener added by this
		// panel is removed here. The panel must not react to document, edit or scope events after
		// it is gone.
		super.disposed();

		for (TextGenerator generator : fGenerators)
			generator.dispose();
		notifyActionCapabilitiesChanged();

		fPlotProvider.removePlotListener(this);
		fDocumentTextScope.removeListener(this);
		fDocument.removeListener(fDocumentListener);
		fDocument.getEditManager().removeEditListener(fEditListener);
		OneTimeInfos.removeListener(fOneTimeInfosListener);
		FormattingActions.removeGlobalAutoFormatListener(fGlobalAutoFormatListener);
		fLanguageEditor.setPropertyContainer(null);

		// These colors belong to this panel and must be freed here.
		fNonPageBackgroundColor.dispose();
		fNonPageBackgroundColorFS.dispose();

		fPreviousElementItem.dispose();
		fNextElementItem.dispose();

		fFormattingActions.dispose();
		fZoomMenuDropDown.dispose();

		// Save group sizes.
		Point groupSize = fHelpGroup.getSize();
		// A size of 0 means the group is collapsed or not laid out. The last stored height is
		// kept, so a hidden group does not save a zero height.
		if (groupSize.y > 0)
			fHelpAreaHeight = groupSize.y;

		groupSize = fParentElementViewParent.getSize();
		if (groupSize.y > 0)
			fParentElementAreaHeight = groupSize.y;

		if (fAnnotationGroup != null) {
			groupSize = fAnnotationGroup.getSize();
			if (groupSize.y > 0)
				fAnnotationAreaHeight = groupSize.y;

			// The reused point carries the list width in x, not the group width.
			groupSize.x = fAnnotationGroup.getListWidth();
			if (groupSize.x > 0)
				fAnnotationListWidth = groupSize.x;
		}

		if (fFootnoteGroup != null) {
			groupSize = fFootnoteGroup.getSize();
			if (groupSize.y > 0)
				fFootnoteAreaHeight = groupSize.y;

			groupSize.x = fFootnoteGroup.getListWidth();
			if (groupSize.x > 0)
				fFootnoteListWidth = groupSize.x;
		}

		// The sizes above are saved first so that the values stored here are current.
		storeGlobalSettings();

		fTextArea.setListener(null);
	}

	@Override
	public ScriptElementMapper getElementActionMapper() {
		return fCurrentGenerator != null ? fCurrentGenerator.getElementForElementActionMapper() : null;
	}

	@Override
	public int getSuitabilityToEditSequenceOutline() {
		int index1 = fGenerators.indexOf(fCurrentGenerator);
		int index2 = fGenerators.indexOf(fExposeGenerator);
		// Worked numbers: index distance 0 gives 0, 1 gives 2, 2 gives 4, and 3 gives 13, so any
		// distance above 2 is set at least 9 above the closest ones.
		int diff = Math.abs(index1 - index2);
		if (diff <= 2)
			return diff * 2;
		return diff + 10;
	}

	public void setTextLevel(TextLevel textLevel) {
		// A null level and any level other than the three listed are ignored.
		if (textLevel == null)
			return;
		switch (textLevel) {
			case STEPS:
				setGenerator(fExposeGenerator);
				break;
			case SCENES:
				setGenerator(fTreatmentGenerator);
				break;
			case FRAMES:
				setGenerator(fScriptGenerator);
				break;
			default:
				break;
		}
	}

	private void switchGenerator(TextGenerator generator, long delay) {
		// Find suitable element that the new generator should focus.
		ScriptElement element = generator.findClosestAcceptedElement(fSelectionProvider.getSelectedElement());
		setGenerator(generator, element, null, delay);
	}

	private void setGenerator(TextGenerator generator) {
		setGenerator(generator, false);
	}

	private void setGenerator(TextGenerator generator, boolean force) {
		// This defaults to a 320 ms maximum switch animation.
		setGenerator(generator, force, 320);
	}

	/**
	 * Sets the text generator to display, if it is enabled (see
	 * {@link TextGenerator#isEnabled()}). This method has no effect if there is
	 * no change.
	 *
	 * @param generator
	 *            The generator to display.
	 * @param force
	 *            <code>true</code> if the generator should be shown even if it
	 *            is already shown.
	 * @param maximumDuration
	 *            Maximum duration in milliseconds of the animation that may be
	 *            shown while switching to the generator.
	 */
	private void setGenerator(TextGenerator generator, boolean force, long maximumDuration) {
		// A disabled generator is never shown. This check and the no-change check return before
		// the try, so they skip the notifications in the finally block.
		if (generator != null && !generator.isEnabled())
			return;
		if (fCurrentGenerator == generator && !force)
			return;
		try {
			if (fFormattingActions != null) {
				if (fCurrentGenerator != null) {
					// Search highlighting and the scroll area are taken from the old generator, so
					// only the current one uses fTextScrollArea.
					fCurrentGenerator.setSearchParams(null, false, false);
					fCurrentGenerator.setScrollable(null);
				}

				// This must be computed before fCurrentGenerator is replaced.
				boolean generatorChanged = fCurrentGenerator != generator;
				fCurrentGenerator = generator;
				fCurrentGenerator.setScrollable(fTextScrollArea);
				boolean hasFocus = getPanelView().containsFocusControl();
				// If the panel holds focus, focus moves to the new generator's control. Only when
				// it does not are the format actions refreshed here from the editor.
				if (hasFocus) {
					fCurrentGenerator.getControl().setFocus();
				}
				fFormattingActions.setTextGenerator(fCurrentGenerator);
				if (!hasFocus) {
					fFormattingActions.updateTextFormatActions(fCurrentGenerator.getEditor());
				}
				if (fToolBarManager != null) {
					fToolBarManager.update(false);
				}
				updateConfigActions();
				updateTextObjectLists(false);
				if (generatorChanged) {
					// Required element levels are announced only when the generator actually
					// changes, not on a forced redisplay.
					notifyRequiredElementLevelsChanged();
				}

				// Mark the title item of the current generator as active.
				for (TextLevelTitleItem item : fTitleItems) {
					if (item.fGenerator == fCurrentGenerator) {
						item.setActive(true);
						// The active title item is also kept as fLastCreatedTitleItem.
						fLastCreatedTitleItem = item;
					} else {
						item.setActive(false);
					}
				}

				// Update search information in generators.
				if (fFindReplaceGroup.isVisible()) {
					fCurrentGenerator.setSearchParams(fFindReplaceGroup.getSearchString(),
							fFindReplaceGroup.getCaseSensitive(),
							fFindReplaceGroup.getWholeWords());
				}

				// Update help text visibility and parent element view.
				boolean showHelpText = false;
				Control layoutTopControl = fParentElementViewLayout.topControl;
				// The steps level keeps whatever parent view was on top. The scene level always
				// shows steps, and the script level shows scenes only if the scenes level is on.
				if (fCurrentGenerator == fExposeGenerator) {
					if (!OneTimeInfos.getExposeInfoShown())
						showHelpText = true;
				} else if (fCurrentGenerator == fTreatmentGenerator) {
					if (!OneTimeInfos.getTreatmentInfoShown())
						showHelpText = true;
					fParentElementViewLayout.topControl = fStepParentElementView;
				} else if (fCurrentGenerator == fScriptGenerator) {
					if (!OneTimeInfos.getScriptInfoShown())
						showHelpText = true;
					if (fDocument.isLevelScenesActivated())
						fParentElementViewLayout.topControl = fSceneParentElementView;
					else
						fParentElementViewLayout.topControl = fStepParentElementView;
				}
				// Adjust layout if a new top control was set.
				if (fParentElementViewLayout.topControl != layoutTopControl)
					fParentElementViewParent.layout(true, true);
				showHelpText(showHelpText);

				// The control index is the generator's position in fGenerators, so the sliding
				// area must hold the controls in the same order.
				fTextArea.showControl(fGenerators.indexOf(fCurrentGenerator), maximumDuration);
			} else {
				// Formatting actions not created yet.
				fCurrentGenerator = generator;
			}

			updateChangesRowManager();
			updatePageBreakBeforeElementsAction();
			updateLayoutActions();

			if (fCurrentGenerator == fTreatmentGenerator || fCurrentGenerator == fScriptGenerator) {
				// Only the treatment and script generators are remembered here, never the steps
				// generator.
				fLastSceneLevelGenerator = fCurrentGenerator;
			}
		} finally {
			// This runs even if switching throws, so listeners always see the panel state.
			fPanelView.notifyPanelActivated();
			notifyActionCapabilitiesChanged();
		}
	}

	/**
	 * Sets the specified generator as active text generator and makes sure that
	 * the specified part is visible. If that part is null, the element is
	 * focused instead.
	 *
	 * @param generator
	 *            The new active generator
	 * @param element
	 *            The element of the desired view part
	 * @param desiredPart
	 *            The desired view part to view
	 */
	private void setGenerator(TextGenerator generator, ScriptElement element, ElementTextPart desiredPart) {
		setGenerator(generator, element, desiredPart, 320);
	}

	/**
	 * Sets the specified generator as active text generator and makes sure that
	 * the specified part is visible. If that part is null, the element is
	 * focused instead.
	 *
	 * @param generator
	 *            The new active generator
	 * @param element
	 *            The element of the desired view part
	 * @param desiredPart
	 *            The desired view part to view
	 * @param maximumAnimationDuration
	 *            Maximum duration in milliseconds of the animation that may be
	 *            shown while switching to the generator.
	 */
	private void setGenerator(TextGenerator generator, ScriptElement element, ElementTextPart desiredPart,
			long maximumAnimationDuration) {
		// Redraw is off while the generator switches and scrolls, so no steps in between are
		// painted. The finally block always turns it back on.
		setRedraw(false);
		try {
			setGenerator(generator, false, maximumAnimationDuration);
			// If the generator holds neither the element nor the part, the part is dropped and the
			// closest element it accepts is focused instead.
			if (!generator.containsElement(element) && !generator.containsPart(desiredPart)) {
				desiredPart = null;
				element = generator.findClosestAcceptedElement(element);
			}
			// Make visible.
			if (desiredPart != null) {
				generator.focusPart(desiredPart, 2);
			} else {
				generator.focusElement(element, 2);
			}

			// Unless the plot is the element, select the element or
			// synchronize the existing selection.
			if (!(element instanceof Plot)) {
				if (fSelectionProvider.getSelectedElement() != element) {
					// If the selection is already this element, it is only synchronized instead of
					// selected again.
					fSelectionProvider.selectElement(element, 64);
				} else {
					syncSelection(64);
				}
			}
		} finally {
			setRedraw(true);
		}
	}

	/**
	 * Gets the currently active generator.
	 *
	 * @return The current TextGenerator.
	 */
	public TextGenerator getGenerator() {
		return fCurrentGenerator;
	}

	/**
	 * Gets one {@link ElementTextPartState} for each text generator.
	 *
	 * @return The states of all generators.
	 */
	public ElementTextPartState[] getAllTextParts() {
		ElementTextPartState[] states = new ElementTextPartState[fGenerators.size()];
		for (int n = 0; n < fGenerators.size(); ++n) {
			TextGenerator generator = fGenerators.get(n);
			// There is one state per generator, in fGenerators order.
			states[n] = new ElementTextPartState(generator, generator);
		}
		return states;
	}

	private void updateVisibleTextLevels(boolean force) {
		// The enabled state follows the document's activated levels each time this runs.
		fExposeGenerator.setEnabled(fDocument.isLevelStepsActivated());
		fTreatmentGenerator.setEnabled(fDocument.isLevelScenesActivated());
		fScriptGenerator.setEnabled(fDocument.isLevelFramesActivated());

		// A current generator that stays enabled is kept. If it was disabled, the first enabled
		// generator of a later block takes over. If none does, the reverse scan below picks the
		// last enabled one in fGenerators.
		TextGenerator currentGenerator = fCurrentGenerator;
		if (fExposeGenerator.isEnabled()) {
			fExposeGenerator.getControl().setVisible(true);
			if (currentGenerator == null)
				currentGenerator = fExposeGenerator;
		} else {
			fExposeGenerator.getControl().setVisible(false);
			if (currentGenerator == fExposeGenerator)
				currentGenerator = null;
		}
		if (fTreatmentGenerator.isEnabled()) {
			fTreatmentGenerator.getControl().setVisible(true);
			if (currentGenerator == null)
				currentGenerator = fTreatmentGenerator;
		} else {
			fTreatmentGenerator.getControl().setVisible(false);
			if (currentGenerator == fTreatmentGenerator)
				currentGenerator = null;
		}
		if (fScriptGenerator.isEnabled()) {
			fScriptGenerator.getControl().setVisible(true);
			if (currentGenerator == null)
				currentGenerator = fScriptGenerator;
		} else {
			fScriptGenerator.getControl().setVisible(false);
			if (currentGenerator == fScriptGenerator)
				currentGenerator = null;
		}

		if (currentGenerator == null) {
			for (int i = fGenerators.size() - 1; i >= 0; --i) {
				if (fGenerators.get(i).isEnabled()) {
					currentGenerator = fGenerators.get(i);
					break;
				}
			}
		}
		if (currentGenerator == null) {
			// No generator enabled.
			// Enable script text level.
			fScriptGenerator.setEnabled(true);
			currentGenerator = fScriptGenerator;
		}

		setGenerator(currentGenerator, force);
		fTextArea.layout();

		// Make sure the panel title is updated.
		notifyDynamicPanelNameChanged();
	}

	private void updateLayoutActions() {
		// Settings stay null when there is no generator, and the spacing actions are updated with
		// null then.
		TextSettings settings = null;
		if (fCurrentGenerator != null) {
			settings = fCurrentGenerator.getTextSettings();

			// Update layout type.
			int standardTextLayout = settings.getStandardPageTemplateIndex(
					fDocument.getType());
			IntegerProperty pageTemplate = (IntegerProperty)
					settings.findProperty(238);
			// The action is checked only if the page template property exists and equals the
			// standard template index for this document type.
			fStandardLayoutAction.setChecked(pageTemplate != null &&
					pageTemplate.getValue() == standardTextLayout);
		}

		// Update 'Standard layout' text.
		if (fCurrentGenerator == fScriptGenerator && fDocument.getType() == DocumentType.MOVIE) {
			fStandardLayoutAction.setText(com.obrivik.model.Messages.PROPERTY_LAYOUT_TEMPLATE_SCRIPT_STANDARD);
		} else {
			fStandardLayoutAction.setText(com.obrivik.model.Messages.PROPERTY_LAYOUT_TEMPLATE_NORMSEITE);
		}

		fStepSpacingAction.update(settings);
		fSceneSpacingAction.update(settings);
	}

	private void updateNumberLockingActions() {
		boolean enabled = fShowNumberingAction.isChecked();
		// Locking and unlocking are only available while numbering is shown.
		fLockNumberingAction.setEnabled(enabled);
		fUnlockNumberingAction.setEnabled(enabled);
	}

	private void updatePageBreakBeforeElementsAction() {
		OptionProperty pageBreakBeforeElementsProperty = null;
		if (fCurrentGenerator == fExposeGenerator) {
			pageBreakBeforeElementsProperty = (OptionProperty)
					fDocument.getExposeTextSettings().findProperty(260);
		} else if (fCurrentGenerator == fTreatmentGenerator) {
			pageBreakBeforeElementsProperty = (OptionProperty)
					fDocument.getTreatmentTextSettings().findProperty(262);
		} else if (fCurrentGenerator == fScriptGenerator) {
			pageBreakBeforeElementsProperty = (OptionProperty)
					fDocument.getScriptTextSettings().findProperty(262);
		}

		// Don't proceed if no such property could be found. Can happen when the
		// text generator is not set yet.
		if (pageBreakBeforeElementsProperty == null)
			return;

		// The action stands for this one option value. Its text is that option's localized name,
		// and it is checked only when the property holds exactly this value.
		int paragraphBeforeScene = 2;

		OptionPropertyInfo propertyInfo = (OptionPropertyInfo) pageBreakBeforeElementsProperty.getInfo();
		fNewPageBeforeElementAction.setText(propertyInfo.getLocalizedOptionNameForValue(fI18n, paragraphBeforeScene));
		fNewPageBeforeElementAction.setChecked(pageBreakBeforeElementsProperty.getValue() == paragraphBeforeScene);
	}

	private void updateRenameActions(ScriptElement element) {
		// Only the action matching the element's type is updated, and the other keeps its state. A
		// rename is enabled only when the document has at least one item of that kind.
		if (element instanceof com.obrivik.model.Character)
			fRenameCharacterAction.setEnabled(fDocument.getCharacters().size() > 0);
		if (element instanceof Location)
			fRenameLocationAction.setEnabled(fDocument.getLocations().size() > 0);
	}

	private void updateDialogNumberActions() {
		// The dialog number items show only if the feature bit is set, the script generator is
		// current and the document is a movie.
		boolean visibleAndEnabled = (ObriVik.getFeatureSet().getEnabledFeatures() & 0x80000) != 0 &&
				fCurrentGenerator == fScriptGenerator && fDocument.getType() == DocumentType.MOVIE;
		// Both items always share visibility, so checking one is enough. The toolbar is updated
		// only when visibility actually changes.
		if (fAddDialogNumbersItem.isVisible() != visibleAndEnabled) {
			fAddDialogNumbersItem.setVisible(visibleAndEnabled);
			fRemoveDialogNumbersItem.setVisible(visibleAndEnabled);
			fRemoveDialogNumbersItem.getParent().update(true);
		}
	}

	private void updateConfigActions() {
		fShowNumberingAction.setChecked(fCurrentGenerator != null && fCurrentGenerator.hasNumbering());

		fShowSubNumberingAction.setChecked(fCurrentGenerator != null && fCurrentGenerator.hasSubNumbering());
		// The sub-numbering state depends on the numbering check set just above, so this order
		// must stay.
		fShowSubNumberingAction.setEnabled(fShowNumberingAction.isChecked());

		updateDialogNumberActions();

		// Title page actions are available only when the whole document is in scope. Otherwise the
		// tooltip explains why the action is disabled.
		boolean isScopeAll = getEffectiveTextScope() == TextScope.ALL;

		// Setup title page menu
		fTitlePageMenu.setEnabled(isScopeAll);
		fShowTitlePageAction.setEnabled(isScopeAll);
		fShowTitlePageAction.setChecked(fCurrentGenerator != null && fCurrentGenerator.getInsertTitlePage());

		if (isScopeAll) {
			fShowTitlePageAction.setToolTipText(fShowTitlePageAction.getText());
		} else {
			fShowTitlePageAction.setToolTipText(
					ToolTipUtils.getWrappedToolTip(fI18n.format(Messages.TEXTS_SHOW_TITLE_PAGE_DISABLED), getDisplay()));
		}

		fClearTitlePageAction.setEnabled(isScopeAll);

		boolean scene = fCurrentGenerator == fTreatmentGenerator;
		boolean movie = fDocument.getType() == DocumentType.MOVIE;

		fTreatmentSceneHeadingsItem.setVisible(scene && movie);

		updateTextScopeActions();

		fShowScriptStylesAsIconsItem.setVisible(fCurrentGenerator == fScriptGenerator && fDocument.getType() == DocumentType.MOVIE);

		fStepSpacingItem.setVisible(fCurrentGenerator == fExposeGenerator);
		fSceneSpacingItem.setVisible(fCurrentGenerator == fTreatmentGenerator);

		fShowSubNumberingItem.setVisible(fCurrentGenerator == fScriptGenerator);
		fGenerateDialogBookItem.setVisible(fDocument.getType() == DocumentType.MOVIE && fCurrentGenerator == fScriptGenerator);

		// This is one update after all visibility changes above, so the toolbar is laid out again
		// once.
		fStandardLayoutItem.getParent().update(true);
		updateUseFormattingPopupAction();

		// Update action availabilities since some depend on the active generator.
		updateNavigationActions();
		updatePreTextAction();
	}
}
