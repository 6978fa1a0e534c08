package com.obrivik.ui.swt.mainpanels.text;
import com.obrivik.edit.PlotSelectionListener;
import com.obrivik.edit.PlotSelectionProvider;
import com.obrivik.edit.ScriptElementSelectionEvent;
import com.obrivik.edit.ScriptElementSelectionListener;
import com.obrivik.edit.ScriptElementSelectionProvider;
import com.obrivik.model.DocumentLanguage;
import com.obrivik.model.Frame;
import com.obrivik.model.Plot;
import com.obrivik.model.Proxy;
import com.obrivik.model.Scene;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.ScriptElementFactory;
import com.obrivik.model.Step;
import com.obrivik.model.property.OptionProperty;
import com.obrivik.model.textscope.DocumentTextScope;
import com.obrivik.model.textscope.TextScope;
import com.obrivik.model.textsettings.TextSettings;
import com.obrivik.text.annotation.AnnotationTextObject;
import com.obrivik.text.document.Document;
import com.obrivik.text.document.Footnote;
import com.obrivik.text.document.TextObject;
import com.obrivik.text.document.TextObjectList;
import com.obrivik.ui.swt.MainWindow;
import com.obrivik.ui.swt.Messages;
import com.obrivik.ui.swt.mainpanels.MainPanel;
import com.obrivik.ui.swt.mainpanels.MainPanelWithFullscreenSupport;
import com.obrivik.ui.swt.mainpanels.text.ancestor_text.ParentElementView;
import com.obrivik.ui.swt.mainpanels.text.annotations.AnnotationColorManager;
import com.obrivik.ui.swt.mainpanels.text.annotations.AnnotationGroup;
import com.obrivik.ui.swt.mainpanels.text.footnotes.FootnoteGroup;
import com.obrivik.ui.swt.mainpanels.text.footnotes.FootnoteNumbers;
import com.obrivik.ui.swt.mainpanels.text.generators.ExposeTextGenerator;
import com.obrivik.ui.swt.mainpanels.text.generators.ScriptTextGenerator;
import com.obrivik.ui.swt.mainpanels.text.generators.TextGenerator;
import com.obrivik.ui.swt.mainpanels.text.generators.TreatmentTextGenerator;
import com.obrivik.ui.swt.mainpanels.text.parts.ElementTextPart;
import com.obrivik.ui.swt.util.BetterMenuManager;
import com.obrivik.ui.swt.util.ShellProvider;

import java.util.ArrayList;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.swt.graphics.RGB;

public class TextPanel extends MainPanelWithFullscreenSupport implements ScriptElementSelectionListener, PlotSelectionListener, DocumentTextScope.Listener, ShellProvider {

	private final ScriptDocument fDocument;

	private final ScriptElementSelectionProvider fSelectionProvider;
	private final PlotSelectionProvider fPlotProvider;
	private final DocumentTextScope fDocumentTextScope;

	private ScriptElement fLocalSelectedElement;
	
	private ScriptElement fTextScopeSelectedElement;

	private final ArrayList<TextGenerator> fGenerators;
	private TextGenerator fCurrentGenerator;
	private TextGenerator fLastSceneLevelGenerator;

	private boolean fGeneratorsFilled = false;
	private boolean fInitiatingNavigation = false;

	private final ExposeTextGenerator fExposeGenerator;
	private final TreatmentTextGenerator fTreatmentGenerator;
	private final ScriptTextGenerator fScriptGenerator;

	private Action fShowParentTextAction;
	private Action fShowAnnotationGroupAction;
	private Action fShowFootnoteGroupAction;

	private BetterMenuManager fChangesMenu;

	private FormattingActions fFormattingActions;

	private ParentElementView fStepParentElementView;
	private ParentElementView fSceneParentElementView;

	private SlidingComposite fTextArea;
	private AnnotationGroup fAnnotationGroup;
	final AnnotationColorManager fAnnotationColorManager;
	private FootnoteGroup fFootnoteGroup;

	private int fAnnotationSortModeIndex;

	private SpellingAndStyleAction fPerformSpellCheckingAction;
	private SpellingAndStyleAction fPerformStyleCheckingAction;
	private SpellingAndStyleAction fPerformSpellCheckingDialogAction;
	private SpellingAndStyleAction fPerformStyleCheckingDialogAction;
	private ContributionItem fInstallLanguagesItem;

	public final void setTextObjectAtCaret(TextObject text, boolean setFocus, int caretOffset) {
		AnnotationTextObject annotation = null;
		Footnote footnote = null;
		if (text instanceof AnnotationTextObject) annotation = (AnnotationTextObject) text;
		else if (text instanceof Footnote) footnote = (Footnote) text;

		// Inserting an annotation is disabled while the caret is on one.
		fFormattingActions.getInsertAnnotationAction().setEnabled(annotation == null);

		// A checked action pins the group open, so it is never hidden here and only its content
		// changes. When unpinned, the group opens only if this panel shows keyboard focus, and
		// closes when the caret leaves an annotation.
		if (fShowAnnotationGroupAction.isChecked()) {
			if (annotation != null) fAnnotationGroup.setAnnotation(annotation);
		}
		else {
			if (annotation != null) {
				fAnnotationGroup.setAnnotation(annotation);
				if (fPanelView.isIndicatingKeyboardFocus()) showAnnotationGroup(true, true);
			}
			else {
				showAnnotationGroup(false, true);
			}
		}
		if (annotation != null && setFocus) {
			// Focus moves after a short delay. The panel may be disposed by then, hence the check.
			getDisplay().timerExec(250, new Runnable() {
				@Override
				public void run() {
					if (isDisposed()) return;
					fAnnotationGroup.getStyledText().forceFocus();
				}
			});
		}

		if (fShowFootnoteGroupAction.isChecked()) {
			if (footnote != null) fFootnoteGroup.setFootnote(footnote);
		}
		else {
			if (footnote != null) {
				fFootnoteGroup.setFootnote(footnote);
				if (fPanelView.isIndicatingKeyboardFocus()) showFootnoteGroup(true, true);
			}
			else {
				showFootnoteGroup(false, true);
			}
		}
		if (footnote != null && setFocus) {
			getDisplay().timerExec(250, new Runnable() {
				@Override
				public void run() {
					if (isDisposed()) return;
					fFootnoteGroup.getStyledText().forceFocus();
				}
			});
		}

		// set text object at caret
		if (fCurrentGenerator != null) {
			KeyboardFocusIndicator indicator = fCurrentGenerator.getFocusIndicator();
			if (indicator instanceof PagedTextDecorations) {
				// The pair -1 and null clears the margin marker when the caret is on neither an
				// annotation nor a footnote.
				int marginControl = -1;
				RGB marginFillColor = null;
				if (annotation != null) {
					marginControl = caretOffset;
					marginFillColor = fAnnotationColorManager.getFillColorForAnnotation(annotation);
				}
				else if (footnote != null) {
					marginControl = caretOffset;
					// Footnotes use one fixed grey, while annotations take their own fill color.
					marginFillColor = new RGB(180, 180, 180);
				}
				((PagedTextDecorations) indicator).setActiveObjectInfo(marginControl, marginFillColor);
			}
		}
	}

	public final AnnotationColorManager getAnnotationColorManager() {
		return fAnnotationColorManager;
	}

	public final void updateTextObjectLists(boolean retainSelection) {
		// With no current generator, both groups receive empty lists and null settings.
		if (isDisposed()) return;
		ArrayList<AnnotationTextObject> annotations = new ArrayList<AnnotationTextObject>();
		ArrayList<Footnote> footnotes = new ArrayList<Footnote>();
		TextSettings textSettings = null;
		FootnoteNumbers footnoteNumbers = null;
		if (fCurrentGenerator != null) {
			final TextObjectList textObjects = fCurrentGenerator.getDocument().getTextObjects();
			for (int i=0, n=textObjects.countObjects(); i<n; ++i) {
				TextObject o = textObjects.objectAt(i);
				if (o instanceof AnnotationTextObject) annotations.add((AnnotationTextObject) o);
				else if (o instanceof Footnote) footnotes.add((Footnote) o);
			}
			textSettings = fCurrentGenerator.getTextSettings();
			footnoteNumbers = fCurrentGenerator.getFootnoteNumbers();
			// The numbering gets the footnotes before the group does, because the group is passed
			// the same numbering.
			footnoteNumbers.setFootnotes(footnotes);
		}
		fAnnotationGroup.setAnnotations(annotations, retainSelection);
		fFootnoteGroup.setFootnotes(footnotes, retainSelection, textSettings, footnoteNumbers);
	}

	public final void focusTextObject(TextObject textObject) {
		if (fCurrentGenerator == null) return;

		final TextObjectList list = fCurrentGenerator.getDocument().getTextObjects();
		for (int i=0, n=list.countObjects(); i<n; ++i) {
			TextObject objectAtI = list.objectAt(i);
			// Compared by identity. Only the first match is focused.
			if (objectAtI == textObject) {
				int objectOffset = list.offsetAt(i);
				int part = fCurrentGenerator.findPart(objectOffset);
				ElementTextPart elementPart = fCurrentGenerator.getPart(part);
				// A part belonging to the whole document is not pushed to the selection provider.
				if (elementPart != null && !(elementPart.fElement instanceof ScriptDocument)) {
					fSelectionProvider.selectElement(elementPart.fElement, 0);
				}

				fCurrentGenerator.scrollOffsetIntoView(objectOffset, true, false, true);

				if (objectAtI instanceof AnnotationTextObject) showAnnotationGroup(true, false);
				else if (objectAtI instanceof Footnote) showFootnoteGroup(true, false);
				break;
			}
		}
	}

	public final void deleteTextObject(TextObject textObject) {
		if (fCurrentGenerator == null) return;

		String undoText;
		try {
			// The compound edit is closed in `finally`, so an exception cannot leave it open. If
			// the object is absent, an empty edit is still closed.
			fDocument.startCompoundEdit();
			Document document = fCurrentGenerator.getDocument();
			final TextObjectList list = document.getTextObjects();
			for (int i=0, n=list.countObjects(); i<n; ++i) {
				if (textObject == list.objectAt(i)) {
					int offset = list.offsetAt(i);
					// A text object takes up one character at its offset.
					document.remove(offset, 1);
					break;
				}
			}
		}
		finally {
			if (textObject instanceof AnnotationTextObject) undoText = fI18n.format(Messages.TEXTS_ANNOTATION_DELETE);
			else if (textObject instanceof Footnote) undoText = fI18n.format(Messages.TEXTS_FOOTNOTE_DELETE);
			else undoText = fI18n.format(Messages.TEXTS_TEXT_OBJECT_DELETE);
			fDocument.endCompoundEdit(undoText);
		}
	}

	public final void annotationSortingChanged() {
		fAnnotationSortModeIndex = fAnnotationGroup.getSorter();
		storeGlobalSettings();
	}

	public final void footnoteNumberChanged(Footnote footnote) {
		fFootnoteGroup.footnoteNumberChanged(footnote);
	}

	@Override
	public void activeFeatureSetChanged(int oldFeatureSet, int newFeatureSet) {
		updateDialogNumberActions();

		// Bit 0x800 of the feature set controls whether the parent-text action appears in the gear
		// menu.
		boolean parentVisible = (newFeatureSet & 0x800) != 0;
		for (IContributionItem item: fGearMenuManager.getItems()) {
			if (fShowParentTextAction.getId().equals(item.getId())) item.setVisible(parentVisible);
		}
		fGearMenuManager.update(true);
		updateParentTextArea(fLocalSelectedElement);

		// Bit 0x40000 turns change tracking on or off in every generator and toggles the changes
		// menu with it.
		final boolean changeTrackingActive = (newFeatureSet & 0x40000) != 0;
		for (TextGenerator generator: fGenerators) generator.getChangeManager().setEnabled(changeTrackingActive);
		fChangesMenu.setVisible(changeTrackingActive);
	}

	private void documentLanguageChanged() {
		OptionProperty languageProperty = (OptionProperty) fDocument.findProperty(188);
		// Without the language property, spell-check settings stay as they are.
		if (languageProperty == null) return;

		String languageCode = DocumentLanguage.getLanguageFor(languageProperty.getValue()).getLanguageCountryCode();

		for (TextGenerator generator: fGenerators) generator.setSpellCheckLanguage(languageCode);

		// Availability is checked through the expose generator's checker only, and the result
		// applies to all actions.
		boolean isLanguageOk = fExposeGenerator.getLanguageToolChecker().isLanguageAvailable(languageCode);
		fPerformSpellCheckingAction.setEnabled(isLanguageOk);
		// The dialog actions also need their matching toggle checked.
		fPerformSpellCheckingDialogAction.setEnabled(fPerformSpellCheckingAction.isChecked() && isLanguageOk);
		fPerformStyleCheckingAction.setEnabled(isLanguageOk);
		fPerformStyleCheckingDialogAction.setEnabled(fPerformStyleCheckingAction.isChecked() && isLanguageOk);
		fInstallLanguagesItem.setVisible(!isLanguageOk);
		// The parent menu is refreshed so the visibility change shows.
		if (fInstallLanguagesItem.getParent() != null) fInstallLanguagesItem.getParent().update(true);
	}

	public final void setTextScope(TextScope scope) {
		fDocumentTextScope.setTextScope(scope);
	}

	@Override
	public final void textScopeChanged(TextScope scope) {
		updateTextScope();
	}

	private void updateTextScope() {
		plotSelected(fPlotProvider, fPlotProvider.getCurrentPlot(), 0);
		updateConfigActions();
	}

	public final TextScope getEffectiveTextScope() {
		TextScope scope = fDocumentTextScope.getTextScope();
		// Order matters. CURRENT_SCENE falls back to CURRENT_STEP, and that result can fall back
		// again to ALL, so a scene scope can end up as ALL.
		if (scope == TextScope.CURRENT_SCENE && !fDocument.isLevelFramesActivated() && !fDocument.isLevelScenesActivated()) {
			scope = TextScope.CURRENT_STEP;
		}
		if (scope == TextScope.CURRENT_STEP && !fDocument.isLevelStepsActivated() && !fDocument.getValue(ScriptElementFactory.kForceStepsPropertyInfo)) {
			scope = TextScope.ALL;
		}
		return scope;
	}

	@Override
	public void plotSelected(PlotSelectionProvider provider, Plot plot, int flags) {
		fStepParentElementView.setPlot(plot);
		fSceneParentElementView.setPlot(plot);

		// Every generator gets the plot even before the first fill. Text is rebuilt only for
		// generators whose part list changed.
		for (TextGenerator generator: fGenerators) generator.setPlot(plot, getEffectiveTextScope());
		if (fGeneratorsFilled) {
			for (TextGenerator generator: fGenerators) {
				if (generator.partListChanged()) fillText(generator);
			}

			// Flag 0 re-applies the current selection without selecting it again.
			syncSelection(0);
		}

		notifyPanelColorChanged();
		notifyDynamicPanelNameChanged();
	}

	private void syncSelection() {
		syncSelection(fSelectionProvider.getSelectionFlags());
	}

	private void syncSelection(int flags) {
		elementSelected(new ScriptElementSelectionEvent(fSelectionProvider.getSelectedElement(), flags));
	}

	@Override
	public void elementSelected(ScriptElementSelectionEvent event) {
		if (fTextArea == null) return;

		final boolean debug = false;
		if (debug) System.out.println(this + ".elementSelected(" + event.element + ")");

		TextPanelSelectionResponse response;
		if (fCurrentGenerator != null) response = fCurrentGenerator.createSelectionResponse();
		else response = new TextPanelSelectionResponse();
		// Returns early when the response was not added, bit 0x80 is clear, the effective scope is
		// ALL and no navigation is being started by this panel. In every other case the selection
		// is processed.
		if (!event.addResponse(response) && (event.flags & 0x80) == 0 && getEffectiveTextScope() == TextScope.ALL && !fInitiatingNavigation) return;

		ScriptElement element = event.element;
		if (element instanceof Proxy) element = ((Proxy) element).getProxiedElement();

		// in the script text, select the only frame instead of its scene
		if (element instanceof Scene && (event.flags & 1) != 0 && element.hasOneChild() && fCurrentGenerator == fScriptGenerator) {
			if (debug) System.out.println(this + " selecting new frame instead of scene");
			// The child is selected through the provider and this call ends, so the panel handles
			// the frame when that selection comes back as a new event.
			fSelectionProvider.selectElement(element.getChildren().get(0), event.flags);
			return;
		}

		int flags = event.flags;
		boolean select = (flags & 1) != 0;
		int localFlags;
		if (select) {
			MainWindow mainWindow = fPanelView.getMainWindow();
			if (element instanceof Frame) {
				if (debug) System.out.println(this + " element is Frame");
				boolean hasScriptPanel = false;
				// Checks every panel in the window, this one included, for a text panel currently
				// showing the script generator.
				for (int i=0, n=mainWindow.getPanelViewCount(); i<n; ++i) {
					MainPanel mainPanel = mainWindow.getPanelView(i).getMainPanel();
					if (mainPanel instanceof TextPanel && ((TextPanel) mainPanel).fCurrentGenerator instanceof ScriptTextGenerator) {
						hasScriptPanel = true;
						break;
					}
				}
				// With no script panel open, bit 2 forces a switch of text level. Otherwise bit
				// 0x20 keeps the current level.
				if (!hasScriptPanel) flags |= 2;	// force text level
				else flags |= 0x20;					// lock text level
				if (debug) System.out.println(this + (!hasScriptPanel ? " forcing text level" : " already has script panel"));
			}
			else if (element instanceof Scene) {
				if (debug) System.out.println(this + " element is Scene");
				if ((flags & 4) != 0 && mainWindow.isFirstVisiblePanelOfSameType(this) && fCurrentGenerator == fTreatmentGenerator) {
					if (debug) System.out.println(this + " setting focus");
					setFocus();
				}
				else if (!fPanelView.isIndicatingKeyboardFocus() || fCurrentGenerator != fExposeGenerator) {
					if (debug) System.out.println(this + " locking text level");
					flags |= 0x20;
				}
			}
			else if (element instanceof Step) {
				if (debug) System.out.println(this + " element is Step");
				if ((flags & 4) != 0 && mainWindow.isFirstVisiblePanelOfSameType(this) && fCurrentGenerator == fExposeGenerator) {
					if (debug) System.out.println(this + " setting focus");
					setFocus();
				}
				else {
					if (debug) System.out.println(this + " locking text level");
					flags |= 0x20;
				}
			}
			// The local flags drop bit 1, but `select` still holds it for the highlight at the
			// end.
			localFlags = flags & ~1;
		}
		else {
			// An event without bit 1 always keeps the current text level.
			localFlags = flags | 0x20;
		}

		if (fGeneratorsFilled) {
			ScriptElement scopeElement = fTextScopeSelectedElement;
			switch (getEffectiveTextScope()) {
				case CURRENT_STEP:
					scopeElement = ScriptElement.getAncestorOfType(element, Step.class);
					break;
				case CURRENT_SCENE:
					scopeElement = ScriptElement.getAncestorOfType(element, Scene.class);
					break;
				default:
					break;
			}
			// The three generators are refilled only when the scope ancestor changed and the
			// current generator lacks the element. A move inside the same step or scene never
			// rebuilds the text.
			if (scopeElement != fTextScopeSelectedElement && fCurrentGenerator != null && !fCurrentGenerator.containsElement(element)) {
				fillText(fExposeGenerator);
				fillText(fTreatmentGenerator);
				fillText(fScriptGenerator);
			}
		}

		// The level stays put when it is locked, unless a forced switch arrives while this panel
		// shows keyboard focus.
		if ((localFlags & 0x20) != 0 && ((localFlags & 2) == 0 || !fPanelView.isIndicatingKeyboardFocus())) {
			if (debug) System.out.println(this + " not switching level");
			// Climbs to the level this generator shows. In the expose text a frame goes to its
			// scene and then to that scene's parent.
			if (fCurrentGenerator == fExposeGenerator) {
				if (element instanceof Frame) element = element.getParent();
				if (element instanceof Scene) element = element.getParent();
			}
			else if (fCurrentGenerator == fTreatmentGenerator && element instanceof Frame) {
				element = element.getParent();
			}
			if (fCurrentGenerator != null && !fCurrentGenerator.containsElement(element)) {
				ScriptElement mappedElement = fPanelView.getMainWindow().getElementMapper().mapElementForReference(element);
				// Falls back to the nearest element the generator accepts, after mapping it
				// through the window's element mapper.
				element = fCurrentGenerator.findClosestAcceptedElement(mappedElement);
			}
		}
		else if ((localFlags & 2) == 0) {
			if (debug) System.out.println(this + " switching level");
			// When switching level, this follows the scene-level generator used last. A frame goes
			// up to its scene for the treatment, and a scene goes down to its first child for the
			// script.
			if (element instanceof Frame && fLastSceneLevelGenerator == fTreatmentGenerator) {
				element = element.getParent();
			}
			else if (element instanceof Scene && fLastSceneLevelGenerator == fScriptGenerator && element.hasChildren()) {
				element = element.getChildren().get(0);
			}
		}

		// Re-selecting the same element does nothing unless bit 0x40 is set.
		if (element == fLocalSelectedElement && (localFlags & 0x40) == 0) return;

		if (element instanceof Step) {
			// The generator changes only when the target is enabled and the current one cannot
			// show the element, so a generator that already accepts it is kept.
			if (fExposeGenerator.isEnabled() && (fCurrentGenerator == null || !fCurrentGenerator.acceptsElement(element))) {
				setGenerator(fExposeGenerator);
			}
		}
		else if (element instanceof Scene) {
			if (fTreatmentGenerator.isEnabled() && (fCurrentGenerator == null || !fCurrentGenerator.acceptsElement(element))) {
				setGenerator(fTreatmentGenerator);
			}
		}
		else if (element instanceof Frame && fScriptGenerator.isEnabled() && (fCurrentGenerator == null || !fCurrentGenerator.acceptsElement(element))) {
			setGenerator(fScriptGenerator);
		}

		if (fCurrentGenerator != null) fCurrentGenerator.elementSelected(element, localFlags);

		if (fGeneratorsFilled) {
			// The local and scope selections are recorded only after the generators are filled.
			fLocalSelectedElement = element;
			switch (getEffectiveTextScope()) {
				case CURRENT_STEP:
					fTextScopeSelectedElement = ScriptElement.getAncestorOfType(fLocalSelectedElement, Step.class);
					break;
				case CURRENT_SCENE:
					fTextScopeSelectedElement = ScriptElement.getAncestorOfType(fLocalSelectedElement, Scene.class);
					break;
				default:
					break;
			}
		}

		updateParentTextArea(element);

		if (fCurrentGenerator != null && select) {
			KeyboardFocusIndicator indicator = fCurrentGenerator.getFocusIndicator();
			if (indicator instanceof PagedTextDecorations) {
				((PagedTextDecorations) indicator).highlighElement(fLocalSelectedElement);
			}
		}

		updateStatusView();
	}

	public final ScriptElement getLocalSelectedElement() {
		return fLocalSelectedElement;
	}
}
