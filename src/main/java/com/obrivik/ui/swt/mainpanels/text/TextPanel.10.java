package com.obrivik.ui.swt.mainpanels.text;
import com.obrivik.edit.PlotSelectionListener;
import com.obrivik.edit.ScriptElementSelectionListener;
import com.obrivik.edit.SearchAndReplace;
import com.obrivik.exporters.LengthToPointConverter;
import com.obrivik.i18n.I18n;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.textscope.DocumentTextScope;
import com.obrivik.text.document.Document;
import com.obrivik.ui.swt.EditActionsWithRename;
import com.obrivik.ui.swt.MainWindow;
import com.obrivik.ui.swt.Messages;
import com.obrivik.ui.swt.mainpanels.MainPanelWithFullscreenSupport;
import com.obrivik.ui.swt.mainpanels.PanelView;
import com.obrivik.ui.swt.mainpanels.text.ancestor_text.ParentElementView;
import com.obrivik.ui.swt.mainpanels.text.annotations.AnnotationGroup;
import com.obrivik.ui.swt.mainpanels.text.footnotes.FootnoteGroup;
import com.obrivik.ui.swt.mainpanels.text.generators.ExposeTextGenerator;
import com.obrivik.ui.swt.mainpanels.text.generators.ScriptTextGenerator;
import com.obrivik.ui.swt.mainpanels.text.generators.TextGenerator;
import com.obrivik.ui.swt.mainpanels.text.generators.TreatmentTextGenerator;
import com.obrivik.ui.swt.mainpanels.text.parts.ElementTextPart;
import com.obrivik.ui.swt.pagedtext.CaretListener;
import com.obrivik.ui.swt.pagedtext.PagedText;
import com.obrivik.ui.swt.text.StyledTextEditor;
import com.obrivik.ui.swt.util.AnimationTimer;
import com.obrivik.ui.swt.util.ShellProvider;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;

/**
 * Panel that displays the texts of a document, using one text generator per text type (expose,
 * treatment, script).
 */
public class TextPanel extends MainPanelWithFullscreenSupport implements ScriptElementSelectionListener,
        PlotSelectionListener, DocumentTextScope.Listener, ShellProvider {

    private static final Logger sLogger = Logger.getLogger(TextPanel.class);

    private final ScriptDocument fDocument;

    /**
     * Every generator here gets its focus indicator updated when focus changes.
     */
    private final ArrayList<TextGenerator> fGenerators;

    /**
     * This can be null, so the find and replace code checks it before use.
     */
    private TextGenerator fCurrentGenerator;

    private final ExposeTextGenerator fExposeGenerator;
    private final TreatmentTextGenerator fTreatmentGenerator;
    private final ScriptTextGenerator fScriptGenerator;

    private FormattingActions fFormattingActions;

    private StyledTextEditor fHelpTextEditor;
    private ParentElementView fStepParentElementView;
    private ParentElementView fSceneParentElementView;

    private AnnotationGroup fAnnotationGroup;
    private FootnoteGroup fFootnoteGroup;
    private FindReplaceGroup fFindReplaceGroup;

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(getClass().getSimpleName());
        stringBuilder.append('(');
        if (getPanelView() != null && getPanelView().getMainWindow() != null) {
            // The number is one-based and counts the text panels in views before this one. With
            // views [text, other, this text] it is 2. If this view is not found, every text panel
            // is counted.
            int idx = 1;
            MainWindow mainWindow = getPanelView().getMainWindow();
            for (int panelViewIdx = 0; panelViewIdx < mainWindow.getPanelViewCount(); ++panelViewIdx) {
                PanelView panelView = mainWindow.getPanelView(panelViewIdx);
                if (panelView == getPanelView()) {
                    break;
                }
                if (panelView.getMainPanel() instanceof TextPanel) {
                    idx++;
                }
            }
            stringBuilder.append(idx);
        } else {
            stringBuilder.append("not attached");
        }
        stringBuilder.append(", ");
        // The current generator can be null, so it prints as "<null>".
        if (fCurrentGenerator != null) {
            stringBuilder.append(fCurrentGenerator.getClass().getSimpleName());
        } else {
            stringBuilder.append("<null>");
        }
        stringBuilder.append(')');
        return stringBuilder.toString();
    }

    /**
     * An extended {@link PagedText} class that restricts the caret position to positions allowed
     * by generator.
     */
    class TextPanelPagedText extends PagedText {

        private final TextGenerator fGenerator;

        TextPanelPagedText(Composite parent, TextGenerator generator) {
            super(parent, SWT.NONE);
            fGenerator = generator;
            // The selection text is always black, which is why the selection background must stay
            // light enough to read it.
            setSelectionForeground(getDisplay().getSystemColor(SWT.COLOR_BLACK));
            setSuitableSelectionBG();
        }

        /**
         * Guard against too-dark selection backgrounds
         */
        private void setSuitableSelectionBG() {
            RGB selectionBG = getSelectionBackground().getRGB();
            // The average of the three channels decides darkness. For example, RGB(40,60,80)
            // averages 60, and scaling by 128/60 gives roughly (85,128,170), so the average lands
            // at 128.
            int brightness = (selectionBG.red + selectionBG.green + selectionBG.blue) / 3;
            if (brightness < 128) {
                // A pure black selection cannot be scaled, and the division would be by zero, so a
                // fixed light colour is used instead.
                if (brightness == 0) {
                    selectionBG.red = 177;
                    selectionBG.green = 215;
                    selectionBG.blue = 255;
                } else {
                    double factor = 128d / brightness;
                    // Each channel is clamped to 255, since a strong channel times the factor can
                    // pass the RGB range.
                    selectionBG.red = Math.min(255, (int) (selectionBG.red * factor));
                    selectionBG.green = Math.min(255, (int) (selectionBG.green * factor));
                    selectionBG.blue = Math.min(255, (int) (selectionBG.blue * factor));
                }
                // This colour is created here and owned by this widget, so it is disposed together
                // with the widget. The system colour is used as is and never disposed.
                final Color lightBGColor = new Color(getDisplay(), selectionBG);
                setSelectionBackground(lightBGColor);
                addDisposeListener(new DisposeListener() {
                    public void widgetDisposed(DisposeEvent e) {
                        lightBGColor.dispose();
                    }
                });
            }

        }

        @Override
        protected int validateCaretOffset(int offset) {
            // Each caret offset is checked by the generator, which may move it to an allowed
            // position.
            return fGenerator.validateCaretOffset(offset);
        }

    }

    private class TextPanelFindGroup extends FindReplaceGroup {

        public TextPanelFindGroup(Composite parent, I18n i18n) {
            super(parent, i18n);
        }

        @Override
        public void setSearchParams(String searchString, boolean caseSensitive, boolean wholeWords) {
            // The base class stores the parameters first, then the current generator, if there is
            // one, gets the same ones.
            super.setSearchParams(searchString, caseSensitive, wholeWords);

            if (fCurrentGenerator != null) {
                fCurrentGenerator.setSearchParams(searchString, caseSensitive, wholeWords);
            }
        }

        @Override
        public void findPrevious() {
            // The generator moves the selection before the base class handles the find.
            if (fCurrentGenerator != null) {
                fCurrentGenerator.selectPreviousSearchResult();
            }
            super.findPrevious();
        }

        @Override
        public void findNext() {
            if (fCurrentGenerator != null) {
                fCurrentGenerator.selectNextSearchResult();
            }
            super.findNext();
        }

        @Override
        protected boolean isSearchTermSelected() {
            // Any failure here, including a missing current generator, is logged and the base
            // class check is used instead.
            try {
                String searchString = getSearchString();
                if (searchString.length() == 0) {
                    return false;
                }

                Point selection = fCurrentGenerator.getControl().getSelection();
                if (selection.x == selection.y) {
                    return false;
                }

                Document ds = fCurrentGenerator.getDocument();
                // getText takes an offset and a length, so the length is end minus start.
                String selText = ds.getText(selection.x, selection.y - selection.x);
                if (!getCaseSensitive()) {
                    selText = selText.toLowerCase();
                    searchString = searchString.toLowerCase();
                }
                if (getWholeWords()) {
                    // A whole word needs a non-letter, non-digit character or a text boundary on
                    // each side. The offset checks keep the neighbour reads inside the text.
                    boolean atBeginning = (selection.x == 0 || !Character
                            .isLetterOrDigit(ds.getText(selection.x - 1, 1).charAt(0)));
                    boolean atEnd = (selection.y == ds.getTextLength() || !Character
                            .isLetterOrDigit(ds.getText(selection.y, 1).charAt(0)));

                    if (!atBeginning || !atEnd) {
                        return false;
                    }
                }
                return selText.equals(searchString);

            } catch (Throwable th) {
                sLogger.error("Failed to test search string selection.", th);
            }

            return super.isSearchTermSelected();
        }

        @Override
        public void replace() {
            String searchString = getSearchString();
            String replaceWithString = getReplaceWithString();
            ReplaceMode replaceMode = getReplaceMode();

            switch (replaceMode) {
            case REPLACE_ONCE:
            case REPLACE_ONCE_FIND_NEXT: {
                // If the selection is not a match, the first press only finds the next match. The
                // replacement happens on a later press, once the match is selected.
                if (!isSearchTermSelected()) {
                    findNext();
                    return;
                }
                Point selection = fCurrentGenerator.getControl().getSelection();
                String label;
                try {
                    // The replacement is wrapped in one compound edit. The edit is always closed
                    // in the finally block, even if the replace throws.
                    fDocument.startCompoundEdit();
                    SearchAndReplace.replace(fCurrentGenerator.getDocument(), selection.x, selection.y
                            - selection.x, replaceWithString, fCurrentGenerator.getEditor().generateTextChangeInfo());
                } finally {
                    label = fI18n.format(Messages.TEXTS_REPLACE_ONCE_EDIT).replace("%searchString%", searchString)
                            .replace("%replaceString%", replaceWithString);
                    fDocument.endCompoundEdit(label);
                }
                if (ReplaceMode.REPLACE_ONCE_FIND_NEXT.equals(replaceMode)) {
                    findNext();
                }
            }
                break;
            case REPLACE_ALL_IN_TEXT: {
                // The scope values 1, 2 and 4 are distinct powers of two picked by the current
                // generator. The scope stays 0 and the description a single space if the generator
                // is none of the three.
                int scope = 0;
                String scopeDescription = " ";
                if (fCurrentGenerator == fExposeGenerator) {
                    scope = 1;
                    scopeDescription = fI18n.format(Messages.TEXTS_REPLACE_SCOPE_EXPOSE);
                } else if (fCurrentGenerator == fTreatmentGenerator) {
                    scope = 2;
                    scopeDescription = fI18n.format(Messages.TEXTS_REPLACE_SCOPE_TREATMENT);
                } else if (fCurrentGenerator == fScriptGenerator) {
                    scope = 4;
                    scopeDescription = fI18n.format(Messages.TEXTS_REPLACE_SCOPE_SCRIPT);
                }

                String messagePattern = fI18n.format(Messages.TEXTS_REPLACE_ALL_EDIT);
                SearchAndReplace.SearchParameters params = new SearchAndReplace.SearchParameters(getSearchString(),
                        getCaseSensitive(), getWholeWords());

                String replacedCountMessage;
                SearchAndReplace search = new SearchAndReplace(fDocument, params);
                search.collectResults(fDocument, scope);
                int numReplacements = search.countResults();

                // With no matches nothing is replaced, but the count message box is still shown.
                if (numReplacements == 0) {
                    replacedCountMessage = fI18n.format(Messages.TEXTS_REPLACED_NOTHING);
                } else {
                    if (numReplacements == 1) {
                        replacedCountMessage = fI18n.format(Messages.TEXTS_REPLACED_ONCE);
                    } else {
                        replacedCountMessage = fI18n.format(Messages.TEXTS_REPLACED_X_TIMES).replace("%MatchCount%",
                                Integer.toString(numReplacements));
                    }
                    String label = messagePattern.replace("%searchString%", searchString)
                            .replace("%replaceString%", replaceWithString).replace("%scope%",
                                    scopeDescription);
                    // The view state is held around the bulk replace so that many edits do not
                    // move the view.
                    fCurrentGenerator.getControl().lockViewState();
                    search.replace(fDocument.getEditManager(), replaceWithString, label, fCurrentGenerator.getEditor()
                            .generateTextChangeInfo());
                    fCurrentGenerator.getControl().unlockViewState();
                }

                MessageBox messageBox = new MessageBox(getShell(), SWT.ICON_INFORMATION | SWT.OK);
                messageBox.setText(fI18n.format(Messages.TEXTS_REPLACE));

                messageBox.setMessage(replacedCountMessage);
                messageBox.open();
            }
                break;
            case REPLACE_ALL_IN_DOCUMENT:
                try {
                    // Unlocking in finally keeps the view from staying locked if the dialog
                    // throws.
                    fCurrentGenerator.getControl().lockViewState();
                    EditActionsWithRename.runReplaceDialog(fDocument, searchString, replaceWithString,
                            getWholeWords(), getCaseSensitive(), false, false);
                } finally {
                    fCurrentGenerator.getControl().unlockViewState();
                }
                break;
            }
        }

        @Override
        public void show(String preset, boolean takeFocus) {
            // The group is laid out as shown before the base class fills in the preset and takes
            // focus.
            showFindGroup(true);
            super.show(preset, takeFocus);
        }

        @Override
        public void hide() {
            // A null search string is passed to the generator, and keyboard focus goes back to the
            // generator's text.
            showFindGroup(false);
            if (fCurrentGenerator != null) {
                fCurrentGenerator.setSearchParams(null, getCaseSensitive(), getWholeWords());
                fCurrentGenerator.grabKeyboardFocus();
            }
        }
    }

    /**
     * Helper class to handle focus changes.
     */
    class PagedTextFocusHandler {

        private Control fCurrentFocusText;
        private Control fPreviousFocusText;

        /**
         * {@link Control} of this panel that last received keyboard focus or null.
         *
         * @return Control or null
         */
        public Control getLastFocusControl() {
            return fCurrentFocusText;
        }

        public void focusChanged(Control newFocusControl) {
            // Focus events can arrive before every part of the panel exists, and they are ignored
            // until all of them are set.
            if (fStepParentElementView == null || fSceneParentElementView == null || fHelpTextEditor == null
                    || fCurrentGenerator == null || fFindReplaceGroup == null || fAnnotationGroup == null
                    || fFootnoteGroup == null) {
                return;
            }
            if (newFocusControl == fStepParentElementView.getStyledText()
                    || newFocusControl == fSceneParentElementView.getStyledText()
                    || newFocusControl == fHelpTextEditor.getControl()
                    || newFocusControl == fCurrentGenerator.getControl()
                    || newFocusControl == fFindReplaceGroup.getSearchControl()
                    || newFocusControl == fAnnotationGroup.getStyledText()
                    || newFocusControl == fFootnoteGroup.getStyledText()) {

                fCurrentFocusText = newFocusControl;
                // The search control is neither PagedText nor StyledText, so focusing it clears
                // every focus indicator.
                if (!(fCurrentFocusText instanceof PagedText) && !(fCurrentFocusText instanceof StyledText)) {
                    disableAllFocusIndicators();
                    return;
                }

                // Change focus indicators of all generators, always
                for (TextGenerator gen : fGenerators) {
                    boolean isFocused = newFocusControl == gen.getControl();
                    gen.getFocusIndicator().setFocusIndication(isFocused);
                }

                // ... and actions, but only if focus changed
                if (fPreviousFocusText == fCurrentFocusText) {
                    return;
                }

                fPreviousFocusText = fCurrentFocusText;

                // Script actions are only enabled while the script text has focus.
                fFormattingActions.setScriptActionsEnabled(newFocusControl == fScriptGenerator.getControl());

                boolean miscFormattingEnabled = false;
                if (fCurrentFocusText == fHelpTextEditor.getControl()//
                        || fCurrentFocusText == fAnnotationGroup.getStyledText()) {
                    // The help text and annotations get the formatting update with no editor.
                    fFormattingActions.updateTextFormatActions(null, 0);
                } else if (fCurrentFocusText == fStepParentElementView.getStyledText()) {
                    fFormattingActions.updateTextFormatActions(fStepParentElementView.getEditor(), 0);
                } else if (fCurrentFocusText == fSceneParentElementView.getStyledText()) {
                    fFormattingActions.updateTextFormatActions(fSceneParentElementView.getEditor(), 0);
                } else if (fCurrentFocusText == fFootnoteGroup.getStyledText()) {
                    fFormattingActions.updateTextFormatActions(fFootnoteGroup.getEditor(), 0);
                } else if (fCurrentFocusText == fCurrentGenerator.getControl()) {
                    miscFormattingEnabled = true;
                    fFormattingActions.updateTextFormatActions(fCurrentGenerator.getEditor());
                    fCurrentGenerator.updateFormattingActions();
                }
                fFormattingActions.setExtraFormattingActionsEnabled(miscFormattingEnabled);
                fFormattingActions.getInsertAnnotationAction().setEnabled(canInsertAnnotation());

                fStepParentElementView.getFocusIndicator().setFocusIndication(
                        fCurrentFocusText == fStepParentElementView.getStyledText());
                fSceneParentElementView.getFocusIndicator().setFocusIndication(
                        fCurrentFocusText == fSceneParentElementView.getStyledText());

                fAnnotationGroup.getFocusIndicator().setFocusIndication(
                        fCurrentFocusText == fAnnotationGroup.getStyledText());
                fFootnoteGroup.getFocusIndicator().setFocusIndication(fCurrentFocusText == fFootnoteGroup.getStyledText());

            } else {
                disableAllFocusIndicators();
            }
        }

        private void disableAllFocusIndicators() {
            for (TextGenerator gen : fGenerators) {
                if (gen.getFocusIndicator() != null) {
                    gen.getFocusIndicator().setFocusIndication(false);
                }
            }
            if (fStepParentElementView.getFocusIndicator() != null) {
                fStepParentElementView.getFocusIndicator().setFocusIndication(false);
            }

            if (fSceneParentElementView.getFocusIndicator() != null) {
                fSceneParentElementView.getFocusIndicator().setFocusIndication(false);
            }

            if (fAnnotationGroup.getFocusIndicator() != null) {
                fAnnotationGroup.getFocusIndicator().setFocusIndication(false);
            }

            if (fFootnoteGroup.getFocusIndicator() != null) {
                fFootnoteGroup.getFocusIndicator().setFocusIndication(false);
            }
        }

    }

    /**
     * Focus indication and decorations of a PagedText control.
     */
    class PagedTextDecorations extends KeyboardFocusIndicator implements CaretListener {

        public static final int TOP_SHADOW_HEIGHT = 6;

        private final TextGenerator fTextGenerator;
        private final PagedText fPagedText;

        private Rectangle fOverlayBounds;
        private Rectangle fSceneHeadingBounds;
        private Color fBlack;
        private Color fWhite;
        private RGB fActiveColor;
        private RGB fHighlightColor;
        private RGB fActiveObjectColor;
        private int fActiveObjectOffset;
        private boolean fCaretUpdateScheduled = false;

        private final int fDeviceDPI;
        private final LengthToPointConverter fLengthConverter = new LengthToPointConverter();

        private List<NewElementHighlightAnimation> fNewElementAnimations;

        private class NewElementHighlightAnimation extends AnimationTimer {

            final ScriptElement fElement;

            RGB fEffectiveColor;

            public NewElementHighlightAnimation(Display display, long totalAnimationTime, ScriptElement element) {
                super(display, totalAnimationTime);
                fElement = element;
                // Until the first frame runs, the element is drawn in full highlight colour.
                fEffectiveColor = fHighlightColor;
            }

            private void removeSelf() {
                fNewElementAnimations.remove(this);
            }

            @Override
            protected void doAnimation(int progress) {
                // The timer can outlive the text widget, so it stops itself and leaves the list
                // instead of drawing on a disposed control.
                if (fPagedText.isDisposed()) {
                    cancel();
                    removeSelf();
                    return;
                }

                // At 100 the animation leaves the list but still draws this last frame, which uses
                // the plain active colour.
                if (progress == 100) {
                    removeSelf();
                }

                int partIndex = fTextGenerator.findPart(fElement);
                ElementTextPart part = fTextGenerator.getPart(partIndex);
                Rectangle bounds = getElementOverlayBounds(part);
                // Null bounds mean there is nothing to redraw for this element in this frame.
                if (bounds == null) {
                    return;
                }

                int invProgress = 100 - progress;
                // Linear blend from the highlight colour at progress 0 to the active colour at
                // 100. At progress 25 a channel is (active*25 + highlight*75)/100, so a highlight
                // red of 255 with an active red of 0 gives 191.
                fEffectiveColor = new RGB(//
                        (fActiveColor.red * progress + fHighlightColor.red * invProgress) / 100,//
                        (fActiveColor.green * progress + fHighlightColor.green * invProgress) / 100,//
                        (fActiveColor.blue * progress + fHighlightColor.blue * invProgress) / 100//
                        );
                fPagedText.redraw(bounds.x, bounds.y, bounds.width, bounds.height, true);
            }
        }

        public PagedTextDecorations(TextGenerator textGenerator, PagedText pagedText) {
            super(pagedText);
            fTextGenerator = textGenerator;
            fPagedText = pagedText;

            fActiveColor = fFocusColor.getRGB();
            // The highlight colour is fixed and does not depend on the focus colour.
            fHighlightColor = new RGB(255, 255, 20); // some light yellow
            fBlack = TextPanel.this.getDisplay().getSystemColor(SWT.COLOR_BLACK);
            fWhite = TextPanel.this.getDisplay().getSystemColor(SWT.COLOR_WHITE);

            // Only the vertical DPI of the display is kept.
            fDeviceDPI = TextPanel.this.getDisplay().getDPI().y;

            // The caret listener added here is removed in disposed(), and only when the disposed
            // client area is this paged text.
            fPagedText.addCaretListener(this);
            fNewElementAnimations = new ArrayList<>();
        }

        @Override
        protected void disposed(Composite clientArea) {
            if (clientArea == fPagedText) {
                fPagedText.removeCaretListener(this);
            }
        }

    }

}
