package com.obrivik.ui.swt.mainpanels.text;
import com.obrivik.edit.PlotSelectionListener;
import com.obrivik.edit.ScriptElementSelectionListener;
import com.obrivik.edit.ScriptElementSelectionProvider;
import com.obrivik.model.DocumentType;
import com.obrivik.model.Scene;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.Step;
import com.obrivik.model.textscope.DocumentTextScope;
import com.obrivik.text.style.ParagraphStyle;
import com.obrivik.ui.swt.ObriVik;
import com.obrivik.ui.swt.Messages;
import com.obrivik.ui.swt.changes.RevisionsMenuManager;
import com.obrivik.ui.swt.icons.IconFactory;
import com.obrivik.ui.swt.mainpanels.MainPanel;
import com.obrivik.ui.swt.mainpanels.MainPanelWithFullscreenSupport;
import com.obrivik.ui.swt.mainpanels.text.generators.ExposeTextGenerator;
import com.obrivik.ui.swt.mainpanels.text.generators.TextGenerator;
import com.obrivik.ui.swt.mainpanels.text.parts.ElementTextPart;
import com.obrivik.ui.swt.pagedtext.PagedText;
import com.obrivik.ui.swt.settings.DefaultSettings;
import com.obrivik.ui.swt.settings.Settings;
import com.obrivik.ui.swt.text.TextEditor;
import com.obrivik.ui.swt.text.TextSelection;
import com.obrivik.ui.swt.util.DelayedRunnable;
import com.obrivik.ui.swt.util.ProxyAction;
import com.obrivik.ui.swt.util.ShellProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ContributionManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.widgets.Control;

public class TextPanel extends MainPanelWithFullscreenSupport implements ScriptElementSelectionListener,
		PlotSelectionListener, DocumentTextScope.Listener, ShellProvider {

	// private static constants -------------------------------------------
	private static final Logger sLogger = Logger.getLogger(TextPanel.class);


	// UI fields ----------------------------------------------------------
    private final ScriptDocument fDocument;
	private final ScriptElementSelectionProvider fSelectionProvider;
	private ScriptElement fLocalSelectedElement;

	private final ArrayList<TextGenerator> fGenerators;
	private TextGenerator fCurrentGenerator;
	private boolean fShowActiveElementFrame = true;
	private boolean fLabelActiveElementFrame = true;
	boolean fShowSceneHeadingIndication = true;

    private final ExposeTextGenerator fExposeGenerator;

	// ui elements --------------------------------------------------------
	private Action fShowActiveElementFrameAction;
	private Action fLabelActiveElementFrameAction;
	private Action fShowSceneHeadingIndicationAction;
	private Action fShowScriptStylesAsIconsAction;
	private Action fShowParentTextAction;
	private Action fShowAnnotationGroupAction;

	private List<ZoomAction> fZoomActions;
	private List<MinZoomAction> fMinZoomActions;
	private List<MaxZoomAction> fMaxZoomActions;

	private Action fInsertImageAction;
	private Action fInsertAnnotationAction;
	private Action fInsertFootnoteAction;
	private Action fInsertLineBreakAction;
	private Action fInsertPageBreakAction;

	private FormattingActions fFormattingActions;

	private SlidingComposite fTextArea;
	
	private FindReplaceGroup fFindReplaceGroup;

	private int fHelpAreaHeight;
	private int fParentElementAreaHeight;
	private int fAnnotationAreaHeight;
	private int fAnnotationListWidth;

	private int fAnnotationSortModeIndex;
	private int fFootnoteAreaHeight;
	private int fFootnoteListWidth;
	private PagedTextFocusHandler fFocusHandler;

	/**
	 * -1 is the "fit to page width" mode and -2 is "fit to page contents width"; any other value
	 * is a fixed scale.
	 */
	private double fTextScale = -1;
	private double fTextScaleMin = 0.33;
	/**
	 * The default maximum grows with the icon scale.
	 */
	private double fTextScaleMax = 1.25 * IconFactory.getIconScale();

	private RevisionsMenuManager fRevisionsMenuManager;

	private ProxyAction fTrackAndShowChangesAction;
	private ProxyAction fShowChangesAction;
	private ProxyAction fTrackChangesAction;

	@Override
    public boolean setFocus() {
		if (fCurrentGenerator == null)
			return false;

		// Focus anywhere inside the panel view counts as success and is left where it is.
		if (fPanelView.containsFocusControl())
			return true;

		Control ctrl = fFocusHandler.getLastFocusControl();
		if (ctrl == null)
			ctrl = fCurrentGenerator.getControl();
		if (ctrl == null)
			return false;

		if (ctrl.isFocusControl())
			return true;

		// With no local selection, a sync is attempted first so there may be an element to push to
		// the shared provider.
		if (fLocalSelectedElement == null && fCurrentGenerator != null)
			syncSelection(0);
		// The local element is pushed only when it differs from the provider's current selection.
		if (fLocalSelectedElement != null && fLocalSelectedElement != fSelectionProvider.getSelectedElement())
			fSelectionProvider.selectElement(fLocalSelectedElement, 0);

		boolean res = ctrl.setFocus();
		// The text object at the caret is updated only when focus was actually gained.
		if (res)
			fCurrentGenerator.updateTextObjectAtCaretOffset(fCurrentGenerator.getControl().getCaretOffset());
		return res;
	}

	private void storeLayoutSettings(Settings settings) {
		settings.putInt("help area height", fHelpAreaHeight);
		settings.putInt("parent element area height", fParentElementAreaHeight);
		settings.putInt("annotation area height", fAnnotationAreaHeight);
		settings.putInt("annotation list width", fAnnotationListWidth);
		settings.putInt("footnote area height", fFootnoteAreaHeight);
		settings.putInt("footnote list width", fFootnoteListWidth);
	}

	private void restoreLayoutSettings(Settings settings) {
		fHelpAreaHeight = settings.getInt("help area height", fHelpAreaHeight);
		fParentElementAreaHeight = settings.getInt("parent element area height", fParentElementAreaHeight);
		fAnnotationAreaHeight = settings.getInt("annotation area height", fAnnotationAreaHeight);
		fAnnotationListWidth = settings.getInt("annotation list width", fAnnotationListWidth);
		fFootnoteAreaHeight = settings.getInt("footnote area height", fFootnoteAreaHeight);
		fFootnoteListWidth = settings.getInt("footnote list width", fFootnoteListWidth);
	}

	@Override
	public void storeSettings(Settings settings) {
		super.storeSettings(settings);
		// This is -1 when there is no current generator. restoreSettings ignores any index outside
		// the generator list.
		settings.putInt("text_level", fGenerators.indexOf(fCurrentGenerator));
		settings.putBoolean("parent element area showing", fShowParentTextAction.isChecked());
		settings.putBoolean("annotation area showing", fShowAnnotationGroupAction.isChecked());

		settings.putDouble("text scale", fTextScale);

		for (int i = 0; i < fGenerators.size(); i++) {
			TextGenerator generator = fGenerators.get(i);
			TextSelection selection = generator.getEditor().getSelection();
			ScriptElement e = generator.getFocusElement();
			if (e != null) {
				settings.put("focus element " + i, e.getID().toString());
				ElementTextPart part = generator.getPart(generator.findPart(e));
				if (part != null)
					settings.putInt("in element caret offset " + i, selection.getCaret() - part.getOffset());
				else
					sLogger.warn("unable to store in element caret offset for " + generator.getClass().getSimpleName());
			}
			else
				sLogger.trace("unable to store focus element for " + generator.getClass().getSimpleName());

			settings.putInt("caret offset " + i, selection.getCaret());
			settings.putInt("caret anchor " + i, selection.getAnchor());
			PagedText control = generator.getControl();
			if (control != null && !control.isDisposed()) {
				settings.putInt("top pixel " + i, control.getTopPixel());
			}

		}
		storeLayoutSettings(settings);

		storeGlobalSettings();
	}

	@Override
	public void restoreSettings(Settings settings) {
		super.restoreSettings(settings);

		int i = settings.getInt("text_level", fGenerators.indexOf(fCurrentGenerator));
		if (i >= 0 && i < fGenerators.size())
			setGenerator(fGenerators.get(i));
		// Layout sizes come back only from the global settings here; the per-document copy written
		// by storeLayoutSettings is not read back.
		restoreGlobalSettings();

		showParentElementText(settings.getBoolean("parent element area showing", fShowParentTextAction.isChecked()), false);
		showAnnotationGroup(settings.getBoolean("annotation area showing", fShowAnnotationGroupAction.isChecked()), false);

		fTextScale = settings.getDouble("text scale", fTextScale);
		// Only the two fit modes survive a restore; any stored fixed scale is replaced by -1 (fit
		// to page width). This updates only the zoom action check marks, and no control is
		// rescaled by it.
		if (fTextScale != -1 && fTextScale != -2)
			fTextScale = -1;
		updateZoomActions();

		for (i = 0; i < fGenerators.size(); i++) {
			TextGenerator.InitialViewState initialViewState = new TextGenerator.InitialViewState();
			initialViewState.caretOffset = settings.getInt("caret offset " + i, -1);
			initialViewState.caretAnchor = settings.getInt("caret anchor " + i, -1);

			initialViewState.topPixel = settings.getInt("top pixel " + i, -1);

			// All three values must be present and non-negative, since -1 is the default for a
			// missing key. Otherwise this generator is skipped entirely, including its focus
			// element.
			if (initialViewState.caretOffset < 0 || initialViewState.caretAnchor < 0
					|| initialViewState.topPixel < 0) {
				sLogger.warn("caret/anchor/top-pixel not stored in settings");
				continue;
			}

			ScriptElement element = null;
			int inElementCaretOffset = 0;
			// Any failure while reading or parsing the stored ID leaves element null, so only the
			// in-element offset is dropped and the view state is still applied.
			try {
				inElementCaretOffset = settings.getInt("in element caret offset " + i, 0);
				String elementString = settings.get("focus element " + i, "");
				UUID elementID = UUID.fromString(elementString);
				element = fDocument.findElement(elementID);
			} catch (Exception e) {
			}

			TextGenerator generator = fGenerators.get(i);
			generator.setInitialViewState(initialViewState);
			// Only a positive offset is applied, so a caret stored at the very start of its
			// element falls back to the absolute caret offset.
			if (element != null && inElementCaretOffset > 0)
				generator.setInElementCaretOffset(element, inElementCaretOffset);
			else
				sLogger.trace("failed to restore in element caret offset for "
						+ generator.getClass().getSimpleName());
		}
	}

	private void storeGlobalSettings() {
		DefaultSettings settings = ObriVik.getGlobalSettings();

		// the minimum text scale is not stored
		settings.putDouble("text scale max", fTextScaleMax);
		storeLayoutSettings(settings);
		settings.putBoolean("show active element frame", fShowActiveElementFrame);
		settings.putBoolean("label active element frame", fLabelActiveElementFrame);
		// Scene heading and script style icon options are written only for MOVIE documents. For
		// other types the stored global values stay untouched.
		if (fDocument.getType() == DocumentType.MOVIE) {
			settings.putBoolean("show scene heading indication", fShowSceneHeadingIndication);
			settings.putBoolean("show script styles as icons", fFormattingActions.getShowScriptStylesAsIcons());
		}
		settings.putInt("annotation sorter index", fAnnotationSortModeIndex);

	}

	private void restoreGlobalSettings() {
		DefaultSettings settings = ObriVik.getGlobalSettings();

		fTextScaleMax = settings.getDouble("text scale max", fTextScaleMax);
		updateZoomActions();
		restoreLayoutSettings(settings);
		fShowActiveElementFrame = settings.getBoolean("show active element frame", fShowActiveElementFrame);
		// Actions may still be null here, so only the field is updated in that case.
		if (fShowActiveElementFrameAction != null)
			fShowActiveElementFrameAction.setChecked(fShowActiveElementFrame);
		fLabelActiveElementFrame = settings.getBoolean("label active element frame", fLabelActiveElementFrame);
		if (fLabelActiveElementFrameAction != null) {
			// The label option is enabled only while the frame is shown, and it is checked only
			// when both flags are set.
			fLabelActiveElementFrameAction.setEnabled(fShowActiveElementFrame);
			fLabelActiveElementFrameAction.setChecked(fShowActiveElementFrame && fLabelActiveElementFrame);
		}
		if (fDocument.getType() == DocumentType.MOVIE) {
			fShowSceneHeadingIndication = settings.getBoolean("show scene heading indication", fShowSceneHeadingIndication);
			if (fShowSceneHeadingIndicationAction != null)
				fShowSceneHeadingIndicationAction.setChecked(fShowSceneHeadingIndication);

			fFormattingActions.setShowScriptStylesAsIcons(settings.getBoolean("show script styles as icons",
					fFormattingActions.getShowScriptStylesAsIcons()));
			if (fShowScriptStylesAsIconsAction != null)
				fShowScriptStylesAsIconsAction.setChecked(fFormattingActions.getShowScriptStylesAsIcons());
		}
		fAnnotationSortModeIndex = settings.getInt("annotation sorter index", fAnnotationSortModeIndex);

	}

	private class ZoomAction extends Action {

		double fScale;

		ZoomAction(String name, double scale) {
			super(name, AS_RADIO_BUTTON);
			fScale = scale;
		}

		@Override
		public void run() {
			TextPanel.this.setTextScale(fScale);
		}
	}

	/**
	 * Keeps min <= max: setting min 1.5 while max is 1.25 raises max to 1.5. The current scale is
	 * then reapplied so every control gets the new bounds.
	 */
	private void setTextScaleMin(double scale) {
		fTextScaleMin = scale;
		if (fTextScaleMax < scale)
			fTextScaleMax = scale;
		setTextScale(fTextScale);
	}

	/**
	 * Keeps min <= max: setting max 0.5 while min is 0.75 lowers min to 0.5.
	 */
	private void setTextScaleMax(double scale) {
		fTextScaleMax = scale;
		if (fTextScaleMin > scale)
			fTextScaleMin = scale;
		setTextScale(fTextScale);
	}

	/**
	 * Set the text scale.
	 *
	 * @param scale
	 *            The scale. A value of -1 indicates the "fit to page width" mode,
	 *            -2 the "fit to page contents width" mode.
	 */
	private void setTextScale(double scale) {
		// Every generator's control gets the scale, not only the current one, so all text levels
		// share one zoom.
		for (TextGenerator generator : fGenerators)
			setTextScale(generator.getControl(), scale, fTextScaleMin, fTextScaleMax);
		fTextScale = scale;
		updateZoomActions();
	}

	private void updateZoomActions() {
		for (ZoomAction action : fZoomActions)
			action.setChecked(action.fScale == fTextScale);
		for (ZoomAction action : fMinZoomActions)
			action.setChecked(action.fScale == fTextScaleMin);
		for (ZoomAction action : fMaxZoomActions)
			action.setChecked(action.fScale == fTextScaleMax);
	}

	/**
	 * Min and max bound the scale only in the two fit modes. A fixed scale ignores them and is
	 * applied equally in both directions.
	 */
	private void setTextScale(PagedText ctrl, double scale, double minScale, double maxScale) {
		if (scale == -1) {
			ctrl.setResizeMode(PagedText.ResizeMode.FIT_PAGE_WIDTH);
			ctrl.setMinScale(minScale);
			ctrl.setMaxScale(maxScale);
		}
		else if (scale == -2) {
			ctrl.setResizeMode(PagedText.ResizeMode.FIT_PAGE_CONTENTS_WIDTH);
			ctrl.setMinScale(minScale);
			ctrl.setMaxScale(maxScale);
		}
		else {
			ctrl.setResizeMode(PagedText.ResizeMode.NONE);
			ctrl.setScale(scale, scale);
		}
	}

	@Override
	public void fillChangesMenu(ContributionManager menu) {
		menu.add(fTrackAndShowChangesAction);
		menu.add(fTrackChangesAction);
		menu.add(fShowChangesAction);
		menu.add(new Separator());
		menu.add(fRevisionsMenuManager);
	}

	@Override
	public boolean canPerformAction(MainPanel.ActionID actionID, Clipboard clipboard) {
		// With no text area built, no edit action is offered or performed.
		if (fTextArea == null)
			return false;

		switch (actionID) {
			case CUT :
				return fCurrentGenerator.getEditor().getAction(TextEditor.ActionID.CUT).isEnabled();
			case COPY :
				return fCurrentGenerator.getEditor().getAction(TextEditor.ActionID.COPY).isEnabled();
			case PASTE :
				return fCurrentGenerator.getEditor().getAction(TextEditor.ActionID.PASTE).isEnabled();
			case SELECT_ALL :
				return fCurrentGenerator.getEditor().getAction(TextEditor.ActionID.SELECT_ALL).isEnabled();
			case FIND :
				return true;
		}

		// Action IDs not listed above report the CUT action's enablement.
		return fCurrentGenerator.getEditor().getAction(TextEditor.ActionID.CUT).isEnabled();
	}

	@Override
	public void performAction(MainPanel.ActionID actionID, Clipboard clipboard) {
		if (fTextArea == null)
			return;

		switch (actionID) {
			case CUT :
				fCurrentGenerator.getEditor().cut();
				break;
			case COPY :
				fCurrentGenerator.getEditor().copy();
				break;
			case PASTE :
				fCurrentGenerator.getEditor().paste();
				break;
			case SELECT_ALL :
				fCurrentGenerator.getEditor().selectAll();
				break;
			case FIND :
				fFindReplaceGroup.show(null, true);
				break;
		}
	}

	@Override
	public Action getInsertStepAction() {
		if (fCurrentGenerator != null)
			return fCurrentGenerator.getInsertStepAction();
		return super.getInsertStepAction();
	}

	@Override
	public Action getInsertSceneAction() {
		if (fCurrentGenerator != null)
			return fCurrentGenerator.getInsertSceneAction();
		return super.getInsertSceneAction();
	}

	@Override
	public Action getInsertFrameAction() {
		if (fCurrentGenerator != null)
			return fCurrentGenerator.getInsertFrameAction();
		return super.getInsertFrameAction();
	}

	@Override
	public Action getInsertElementAction() {
		if (fCurrentGenerator != null)
			return fCurrentGenerator.getInsertNewElementAction();
		return super.getInsertElementAction();
	}

	@Override
	public String getInsertStepActionNameExtension() {
		if (getInsertStepAction() != null) {
			return fI18n.format(Messages.TEXTS_AT_CURSOR_POSITION);
		}
		return super.getInsertStepActionNameExtension();
	}

	@Override
	public String getInsertSceneActionNameExtension() {
		if (getInsertSceneAction() != null) {
			return fI18n.format(Messages.TEXTS_AT_CURSOR_POSITION);
		}
		return super.getInsertStepActionNameExtension();
	}

	@Override
	public String getInsertFrameActionNameExtension() {
		if (getInsertFrameAction() != null) {
			return fI18n.format(Messages.TEXTS_AT_CURSOR_POSITION);
		}
		return super.getInsertStepActionNameExtension();
	}

	@Override
	public String getInsertElementActionNameExtension() {
		if (getInsertElementAction() != null) {
			return fI18n.format(Messages.TEXTS_AT_CURSOR_POSITION);
		}
		return super.getInsertElementActionNameExtension();
	}

	@Override
	public void addInsertManuallyActions(ContributionManager manager) {
		manager.add(fInsertImageAction);
		manager.add(fInsertAnnotationAction);
		manager.add(this.fInsertFootnoteAction);
		MenuManager manualBreakSubmenu = new MenuManager(fI18n.format(Messages.ELEMENT_MANAGEMENT_ACTIONS_ADD_MANUALLY));
		manualBreakSubmenu.add(fInsertLineBreakAction);
		manualBreakSubmenu.add(fInsertPageBreakAction);
		manager.add(manualBreakSubmenu);
	}

	/*
	 * @see MainPanel#getLeftStatusMessage()
	 */
	@Override
    protected String getLeftStatusMessage() {
		// An empty message is returned when there is no live control or the caret lies in no part.
		if (fCurrentGenerator == null || fCurrentGenerator.getControl() == null
				|| fCurrentGenerator.getControl().isDisposed())
			return ""; //$NON-NLS-1$

		int offset = fCurrentGenerator.getControl().getCaretOffset();

		int partIndex = fCurrentGenerator.findPart(offset);
		if (partIndex < 0)
			return ""; //$NON-NLS-1$

		ElementTextPart part = fCurrentGenerator.getPart(partIndex);
		// The document itself is the title page part.
		if (part.fElement instanceof ScriptDocument)
			return fI18n.format(Messages.TEXTS_TITLE_PAGE);

		StringBuilder result = new StringBuilder();
		result.append(fI18n.format(Messages.TEXTS_LEFT_STATUS_MESSAGE_FORMAT).replace("%Element%",
				part.fElement.getEnumerationLabel()));

		// When the expose generator is enabled, the label of the nearest Step ancestor is
		// prepended, separated by " / ".
		if (!(part.fElement instanceof Step) && fExposeGenerator.isEnabled()) {
			ScriptElement element = part.fElement.getParent();
			// A direct Scene parent is passed over before the search, so the search starts at its
			// parent.
			if (element instanceof Scene)
				element = element.getParent();
			while (element != null) {
				if (element instanceof Step) {
					result.insert(0, " / ");
					result.insert(0, element.getEnumerationLabel());
					break;
				}
				element = element.getParent();
			}
		}

		return result.toString();
	}

	/*
	 * @see MainPanel#getRightStatusMessage()
	 */
	@Override
    protected String getRightStatusMessage() {
		if (fCurrentGenerator == null)
			return ""; //$NON-NLS-1$

		return fI18n.format(Messages.TEXTS_PAGE_POSITION).replace("%Page%", fCurrentGenerator.getPageIndex())
				.replace("%PageCount%", fCurrentGenerator.getPageCount());
	}

	/**
	 * Caret moves within 250 ms are combined into one status update. The disposed check is needed
	 * because the update runs later, possibly after the panel has been disposed.
	 */
	final DelayedRunnable fStatusViewUpdater = new DelayedRunnable(250) {

		@Override
		protected void execute() {
			if (TextPanel.this.isDisposed())
				return;
			TextPanel.this.updateStatusView(true, true);
		}
	};

	public final void caretMoved() {
		fStatusViewUpdater.schedule();
	}

	/**
	 * Selection changes are combined in the same way. Buttons are refreshed only while the
	 * find/replace group is visible.
	 */
	final DelayedRunnable fFindReplaceGroupUpdater = new DelayedRunnable(250) {

		@Override
		public void execute() {
			if (fFindReplaceGroup.isDisposed())
				return;
			if (fFindReplaceGroup.getVisible())
				fFindReplaceGroup.updateButtons();
		}
	};

	public final void textSelectionChanged() {
		fFindReplaceGroupUpdater.schedule();
	}
	
	public final void updateFormattingActions(ParagraphStyle style, ElementTextPart part) {
		fFormattingActions.updateActions(style, part);
	}

	private boolean canInsertAnnotation() {
		if (fCurrentGenerator == null || fCurrentGenerator.getControl() == null
				|| fCurrentGenerator.getControl().isDisposed())
			return false;

		// Annotations can be inserted only while the text control itself has focus.
		if (!fCurrentGenerator.getControl().isFocusControl()) {
            return false;
        }

		KeyboardFocusIndicator frame = fCurrentGenerator.getFocusIndicator();
		// Insertion is allowed only when the focus indicator has no active object color. Any other
		// indicator type disallows it.
		if (frame instanceof PagedTextDecorations)
			return ((PagedTextDecorations) frame).fActiveObjectColor == null;
		return false;
	}

}
