package com.obrivik.ui.swt.mainpanels.text;

import com.obrivik.edit.EditManager;
import com.obrivik.edit.PlotSelectionListener;
import com.obrivik.edit.PlotSelectionProvider;
import com.obrivik.edit.ScriptElementSelectionListener;
import com.obrivik.edit.ScriptElementSelectionProvider;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptDocumentListener;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.compound_text.CompoundDocumentCreator;
import com.obrivik.model.textscope.DocumentTextScope;
import com.obrivik.ui.swt.OneTimeInfos;
import com.obrivik.ui.swt.changes.ChangesRow;
import com.obrivik.ui.swt.changes.RevisionsMenuManager;
import com.obrivik.ui.swt.icons.IconFactory;
import com.obrivik.ui.swt.mainpanels.MainPanelWithFullscreenSupport;
import com.obrivik.ui.swt.mainpanels.text.ancestor_text.ParentElementView;
import com.obrivik.ui.swt.mainpanels.text.annotations.AnnotationColorManager;
import com.obrivik.ui.swt.mainpanels.text.annotations.AnnotationGroup;
import com.obrivik.ui.swt.mainpanels.text.footnotes.FootnoteGroup;
import com.obrivik.ui.swt.mainpanels.text.generators.ExposeTextGenerator;
import com.obrivik.ui.swt.mainpanels.text.generators.ScriptTextGenerator;
import com.obrivik.ui.swt.mainpanels.text.generators.TextGenerator;
import com.obrivik.ui.swt.mainpanels.text.generators.TreatmentTextGenerator;
import com.obrivik.ui.swt.mainpanels.util.LockNumberingAction;
import com.obrivik.ui.swt.mainpanels.util.UnlockNumberingAction;
import com.obrivik.ui.swt.property.BooleanPropertyAction;
import com.obrivik.ui.swt.property.OptionPropertyActionEditor;
import com.obrivik.ui.swt.text.StyledTextEditor;
import com.obrivik.ui.swt.util.BetterMenuManager;
import com.obrivik.ui.swt.util.ProxyAction;
import com.obrivik.ui.swt.util.ShellProvider;
import com.obrivik.ui.swt.util.ToolBarMenuManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ContributionItem;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;

/**
 * Main panel that shows the document as text through one of several text generators, and listens
 * to element, plot and text-scope selection as well as supplying a shell.
 */
public class TextPanel extends MainPanelWithFullscreenSupport implements ScriptElementSelectionListener, PlotSelectionListener, DocumentTextScope.Listener,
		ShellProvider
{
	
	private static final Logger sLogger = Logger.getLogger(TextPanel.class);
	private static final int kSlidingDuration = 320;
	
	private final ScriptDocument fDocument;
	private final CompoundDocumentCreator fCompoundDocumentCreator;
	private final ScriptElementSelectionProvider fSelectionProvider;
	private final PlotSelectionProvider fPlotProvider;
	private final DocumentTextScope fDocumentTextScope;
	
	private ScriptElement fLocalSelectedElement;
	private ScriptElement fTextScopeSelectedElement;
	
	private ScriptDocumentListener fDocumentListener;
	private EditManager.EditListener fEditListener;
	
	/**
	 * Holds every generator, including ones whose control is not valid, so code walking this list
	 * has to check validity before touching a control.
	 */
	private final ArrayList<TextGenerator> fGenerators;
	private TextGenerator fCurrentGenerator;
	private TextGenerator fLastSceneLevelGenerator;
	private boolean fGeneratorsFilled = false;
	private boolean fInitiatingNavigation = false;
	
	private final ExposeTextGenerator fExposeGenerator;
	private final TreatmentTextGenerator fTreatmentGenerator;
	private final ScriptTextGenerator fScriptGenerator;
	private final List<TextLevelTitleItem> fTitleItems;
	
	private Color fNonPageBackgroundColor;
	private Color fNonPageBackgroundColorFS;
	
	private Action fShowNumberingAction;
	private Action fShowSubNumberingAction;
	private ContributionItem fShowSubNumberingItem;
	private LockNumberingAction fLockNumberingAction;
	private UnlockNumberingAction fUnlockNumberingAction;
	private Action fShowTitlePageAction;
	private ContributionItem fAddDialogNumbersItem;
	private ContributionItem fRemoveDialogNumbersItem;
	private Action fShowActiveElementFrameAction;
	private Action fLabelActiveElementFrameAction;
	private Action fShowSceneHeadingIndicationAction;
	private Action fShowScriptStylesAsIconsAction;
	private ContributionItem fShowScriptStylesAsIconsItem;
	
	private BetterMenuManager fTitlePageMenu;
	private Action fClearTitlePageAction;
	private Action fShowPreTextAction;
	
	private NavigationAction fPreviousElementAction;
	private NavigationAction fNextElementAction;
	private ContributionItem fPreviousElementItem;
	private ContributionItem fNextElementItem;
	private Action fNewPageBeforeElementAction;
	
	private BooleanPropertyAction fTreatmentSceneHeadingsAction;
	private ContributionItem fTreatmentSceneHeadingsItem;
	private Action fStandardLayoutAction;
	private ContributionItem fStandardLayoutItem;
	private SpacingAction fStepSpacingAction;
	private ContributionItem fStepSpacingItem;
	private SpacingAction fSceneSpacingAction;
	private ContributionItem fSceneSpacingItem;
	private Action fConfigureLayoutAction;
	private Action fShowHelpAction;
	
	private Action fShowParentTextAction;
	private Action fShowAnnotationGroupAction;
	private Action fShowFootnoteGroupAction;
	private Action fShowFindGroupAction;
	
	private Action fRenameCharacterAction;
	private Action fRenameLocationAction;
	
	private List<ZoomAction> fZoomActions;
	private List<MinZoomAction> fMinZoomActions;
	private List<MaxZoomAction> fMaxZoomActions;
	
	private Action fResetFormattingAction;
	private Action fRemoveEmptyLinesAction;
	private Action fUseFormattingPopupAction;
	
	private Action fInsertImageAction;
	
	private Action fInsertAnnotationAction;
	private Action fInsertFootnoteAction;
	private Action fInsertLineBreakAction;
	private Action fInsertPageBreakAction;
	
	private Action fTextScopeStepAction;
	private ContributionItem fTextScopeStepItem;
	private Action fTextScopeSceneAction;
	private ContributionItem fTextScopeSceneItem;
	
	private ContributionItem fFindPreviousItem;
	private ContributionItem fFindNextItem;
	private ContributionItem fGenerateDialogBookItem;
	
	private BetterMenuManager fChangesMenu;
	private ToolBarManager fToolBarManager;
	private FormattingActions fFormattingActions;
	private ToolBarMenuManager fZoomMenuDropDown;
	
	private Composite fHelpGroup;
	private StyledTextEditor fHelpTextEditor;
	
	private ParentElementView fStepParentElementView;
	
	/** Composite of stacked views, displaying either {@link #fStepParentElementView} or {@link #fSceneParentElementView}.
	 * Both must have the same parent for this to work.*/
	private Composite fParentElementViewParent;
	
	/** Layout to manage the stacked views, displaying either {@link #fStepParentElementView} or {@link #fSceneParentElementView} */
	private StackLayout fParentElementViewLayout;
	
	private ParentElementView fSceneParentElementView;
	
	private Composite fTextScrollArea;
	private SlidingComposite fTextArea;
	
	private AnnotationGroup fAnnotationGroup;
	final AnnotationColorManager fAnnotationColorManager;
	
	private FootnoteGroup fFootnoteGroup;
	
	private ChangesRow fChangesRow;
	private boolean fShowChangesRowOnTop   = false;
	
	private FindReplaceGroup fFindReplaceGroup;
	
	private int     fHelpAreaHeight;
	private int     fParentElementAreaHeight;
	private int fAnnotationAreaHeight;
	private int fAnnotationListWidth;
	private int fAnnotationSortModeIndex;
	
	private int     fFootnoteAreaHeight;
	private int     fFootnoteListWidth;
	private int     fFootnoteSortModeIndex;
	
	private Action fOpenAutoCorrectSettingsAction;
	private SpellingAndStyleAction fPerformSpellCheckingAction;
	private SpellingAndStyleAction fPerformStyleCheckingAction;
	private SpellingAndStyleAction fPerformSpellCheckingDialogAction;
	private SpellingAndStyleAction fPerformStyleCheckingDialogAction;
	private Action fInstallLanguagesAction;
	private ContributionItem fInstallLanguagesItem;
	private OptionPropertyActionEditor fLanguageEditor;
	
	boolean fShowSceneHeadingIndication = true;
	private boolean fShowActiveElementFrame = true;
	private boolean fLabelActiveElementFrame = true;
	
	private PagedTextFocusHandler fFocusHandler;
	private boolean fFocusCheckScheduled = false;
	
	private ProxyAction fTrackAndShowChangesAction;
	private ProxyAction fShowChangesAction;
	private ProxyAction fTrackChangesAction;
	private RevisionsMenuManager fRevisionsMenuManager;
	
	/**
	 * Starts at -1, which lies below any scale the zoom range allows, so it never matches a real
	 * zoom level.
	 */
	private double fTextScale           = -1;
	private double fTextScaleMin        = 0.33;
	/**
	 * The upper zoom limit grows with the icon scale, so a scale of 2 allows up to 2.5 instead of
	 * 1.25. The lower limit of 0.33 does not scale.
	 */
	private double fTextScaleMax        =                 1.25 * IconFactory.getIconScale();
	
	private final FormattingActions.AutoFormatSettingListener fGlobalAutoFormatListener;
	private final OneTimeInfos.Listener fOneTimeInfosListener;
	
	/**
	 * Menu entry for one fixed zoom level; running it applies its stored scale as the current text
	 * scale.
	 */
	private class ZoomAction extends Action
	{
		
		double fScale;
		
		ZoomAction(String label, double scale) {
			// Radio style so that only one zoom level in a menu shows as checked at a time.
			super(label, Action.AS_RADIO_BUTTON);
			fScale = scale;
		}
		
		@Override
		public void run() {
			setTextScale(fScale);
		}
	}
	
	/**
	 * Reuses the label and scale of a zoom entry, but running it changes the lowest allowed scale
	 * instead of the current one.
	 */
	private class MinZoomAction extends ZoomAction
	{
		
		MinZoomAction(String label, double scale) {
			super(label, scale);
		}
		
		@Override
		public void run() {
			setTextScaleMin(fScale);
		}
	}
	
	/**
	 * Like the minimum entry, but running it changes the highest allowed scale.
	 */
	private class MaxZoomAction extends ZoomAction
	{
		
		MaxZoomAction(String label, double scale) {
			super(label, scale);
		}
		
		@Override
		public void run() {
			setTextScaleMax(fScale);
		}
	}
	
	/**
	 * Toggle for a spelling or style checking setting that also repaints every generated text,
	 * since the checking result is drawn into the text itself.
	 */
	private class SpellingAndStyleAction extends SettingToggleAction
	{
		SpellingAndStyleAction(String tooltip, String propertyKey, boolean defaultValue) {
			super(tooltip, propertyKey, defaultValue);
		}
		
		@Override
		public void run() {
			// The setting has to be toggled before the repaint, otherwise the texts would be drawn
			// with the old value.
			super.run();
			// Redraw all texts so the changed checking setting becomes visible
			for (TextGenerator generator : fGenerators) {
				// Generators that are not valid are skipped because their control cannot be
				// redrawn.
				if(generator.isValid())
					generator.getControl().redrawNoCache();
			}
		}
	}
	
	
}
