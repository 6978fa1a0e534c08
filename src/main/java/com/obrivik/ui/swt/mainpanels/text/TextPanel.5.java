package com.obrivik.ui.swt.mainpanels.text;
import com.obrivik.edit.PlotSelectionListener;
import com.obrivik.edit.PlotSelectionProvider;
import com.obrivik.edit.ScriptElementSelectionListener;
import com.obrivik.model.DocumentType;
import com.obrivik.model.Plot;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.textscope.DocumentTextScope;
import com.obrivik.text.style.ParagraphStyle;
import com.obrivik.ui.swt.Messages;
import com.obrivik.ui.swt.changes.ChangeManager;
import com.obrivik.ui.swt.changes.ChangesRow;
import com.obrivik.ui.swt.icons.IconFactory;
import com.obrivik.ui.swt.mainpanels.MainPanelWithFullscreenSupport;
import com.obrivik.ui.swt.mainpanels.PanelTitleView;
import com.obrivik.ui.swt.mainpanels.PanelTitleViewItem;
import com.obrivik.ui.swt.mainpanels.text.ancestor_text.ParentElementView;
import com.obrivik.ui.swt.mainpanels.text.annotations.AnnotationColorManager;
import com.obrivik.ui.swt.mainpanels.text.annotations.AnnotationGroup;
import com.obrivik.ui.swt.mainpanels.text.footnotes.FootnoteGroup;
import com.obrivik.ui.swt.mainpanels.text.generators.ExposeTextGenerator;
import com.obrivik.ui.swt.mainpanels.text.generators.ScriptTextGenerator;
import com.obrivik.ui.swt.mainpanels.text.generators.TextGenerator;
import com.obrivik.ui.swt.mainpanels.text.generators.TreatmentTextGenerator;
import com.obrivik.ui.swt.pagedtext.PagedText;
import com.obrivik.ui.swt.pagedtext.PagedTextActionInvocationFilter;
import com.obrivik.ui.swt.util.AnimatedSashForm;
import com.obrivik.ui.swt.util.SeparatorPainter;
import com.obrivik.ui.swt.util.ShellProvider;
import com.obrivik.ui.swt.util.WidgetFactory;

import java.util.ArrayList;
import java.util.List;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * Main panel holding the three paged texts (expose, treatment, script) and the find, annotation,
 * footnote and changes rows around them.
 */
public class TextPanel extends MainPanelWithFullscreenSupport
        implements ScriptElementSelectionListener, PlotSelectionListener, DocumentTextScope.Listener, ShellProvider {

    private final ScriptDocument fDocument;

    private final PlotSelectionProvider fPlotProvider;

    private final ArrayList<TextGenerator> fGenerators;
    private TextGenerator fCurrentGenerator;
    /**
     * Stays false until the asynchronous fill in createMainTextArea has run.
     */
    private boolean fGeneratorsFilled = false;

    private final ExposeTextGenerator fExposeGenerator;
    private final TreatmentTextGenerator fTreatmentGenerator;
    private final ScriptTextGenerator fScriptGenerator;

    private final List<TextLevelTitleItem> fTitleItems;

    private Color fNonPageBackgroundColor;

    private FormattingActions fFormattingActions;

    private ParentElementView fStepParentElementView;
    private ParentElementView fSceneParentElementView;

    private Composite fTextScrollArea;
    private SlidingComposite fTextArea;

    private AnnotationGroup fAnnotationGroup;
    final AnnotationColorManager fAnnotationColorManager;

    private FootnoteGroup fFootnoteGroup;

    private ChangesRow fChangesRow;
    /**
     * Decides the separator side and slide direction of the changes row.
     */
    private boolean fShowChangesRowOnTop = false;

    private FindReplaceGroup fFindReplaceGroup;

    private int fAnnotationListWidth;
    private int fAnnotationSortModeIndex;

    private int fFootnoteListWidth;
    private int fFootnoteSortModeIndex;

    private double fTextScale = -1;
    private double fTextScaleMin = 0.33;
    /**
     * The upper zoom limit grows with the icon scale: an icon scale of 2 allows up to 2.5.
     */
    private double fTextScaleMax = 1.25 * IconFactory.getIconScale();

    private void createMainTextArea(Composite parent) {
        fTextScrollArea = new Composite(parent, SWT.H_SCROLL | SWT.V_SCROLL | SWT.NO_BACKGROUND) {
            double fPreviousScale = 1;

            @Override
            public void setLocation(Point p) {
                setLocation(p.x, p.y);
            }

            // Scrolling moves this composite, so each move is turned into the same change of the
            // text's top pixel: a move by dy pixels scrolls the text by dy pixels, and the bounds
            // are still updated so the next dy is measured from here.
            @Override
            public void setLocation(int x, int y) {
                // Until a generator and its control exist there is no text to scroll, so the
                // composite just moves.
                if (fCurrentGenerator == null || fCurrentGenerator.getControl() == null) {
                    super.setLocation(x, y);
                    return;
                }

                PagedText text = fCurrentGenerator.getControl();

                double scale = text.getScaleY();
                // After a zoom change the old position is in the wrong scale, so the first move at
                // a new scale only records it and does not scroll.
                if (scale != fPreviousScale) {
                    fPreviousScale = scale;
                    super.setLocation(x, y);
                    return;
                }

                int topPixel = text.getTopPixel();

                int dy = y - getBounds().y;
                if (dy == 0) {
                    // top pixel stays unchanged
                    super.setLocation(x, y);
                    return;
                }

                // Redraw is off so the scroll and the move paint once; the finally turns it back
                // on even if setting the top pixel throws.
                try {
                    setRedraw(false);
                    // The top pixel is clamped at 0, so an upward move past the start stops at the
                    // first line instead of going negative.
                    text.setTopPixel(Math.max(0, topPixel + dy));
                    super.setLocation(x, y);
                } finally {
                    setRedraw(true);
                }

            }
        };
        fTextScrollArea.setLayout(new FillLayout());

        AnimatedSashForm.SashFormLayoutData gfill = new AnimatedSashForm.SashFormLayoutData();
        gfill.mode = AnimatedSashForm.SashFormLayoutData.Mode.FILL;
        fTextScrollArea.setLayoutData(gfill);

        fTextArea = new SlidingComposite(fTextScrollArea, SWT.NO_BACKGROUND);

        final PagedText exposeView = new TextPanelPagedText(fTextArea, fExposeGenerator);
        final PagedText treatmentView = new TextPanelPagedText(fTextArea, fTreatmentGenerator);
        final PagedText scriptView = new TextPanelPagedText(fTextArea, fScriptGenerator);

        final int FIND = SWT.MOD1 | 'f';
        final int FIND_NEXT = SWT.MOD1 | 'g';
        final int FIND_PREVIOUS = SWT.MOD1 | SWT.MOD2 | 'g';
        final int FIND_SELECTION = SWT.MOD1 | 'h';

        final int INSERT_ANNOTATION = SWT.MOD1 | 't';
        final int INSERT_FOOTNOTE = SWT.MOD1 | SWT.MOD3 | 'f';

        final int ACCEPT_CHANGE = SWT.MOD1 | SWT.MOD3 | 'a';
        final int REJECT_CHANGE = SWT.MOD1 | SWT.MOD3 | 'r';
        final int NEXT_CHANGE = SWT.MOD1 | SWT.MOD3 | 'k';
        final int PREV_CHANGE = SWT.MOD1 | SWT.MOD2 | SWT.MOD3 | 'k';

        final int ACCEPT_CHANGE_AND_NEXT = SWT.MOD1 | SWT.MOD2 | SWT.MOD3 | 'a';
        final int REJECT_CHANGE_AND_NEXT = SWT.MOD1 | SWT.MOD2 | SWT.MOD3 | 'r';

        final int MOD_KEY_HACK = SWT.MOD1 | SWT.ARROW_UP;

        final int CAST_PLAIN = SWT.MOD1 | '0';
        final int CAST_ACTION = SWT.MOD1 | '2';
        final int CAST_DIALOG_TITLE = SWT.MOD1 | '3';
        final int CAST_PARENTHETICAL = SWT.MOD1 | '4';
        final int CAST_DIALOG = SWT.MOD1 | '5';
        final int CAST_TRANSITION = SWT.MOD1 | '6';
        final int CAST_SHOT = SWT.MOD1 | '7';

        // Each key is bound to an action equal to its own key code, so the filter below can
        // compare the action directly with these constants.
        final int[] VANILLA_BINDINGS = new int[] {
                FIND, FIND_NEXT, FIND_PREVIOUS, FIND_SELECTION,
                INSERT_ANNOTATION, INSERT_FOOTNOTE,
                ACCEPT_CHANGE, REJECT_CHANGE, NEXT_CHANGE, PREV_CHANGE, ACCEPT_CHANGE_AND_NEXT, REJECT_CHANGE_AND_NEXT,
                MOD_KEY_HACK
                };

        final int[] SCRIPT_BINDINGS = new int[] {
                CAST_PLAIN, CAST_ACTION, CAST_DIALOG_TITLE, CAST_PARENTHETICAL, CAST_DIALOG, CAST_TRANSITION, CAST_SHOT};

        final PagedText[] textViews = { exposeView, treatmentView, scriptView };

        for (PagedText text : textViews) {

            text.setBackground(fNonPageBackgroundColor);
            text.setNonPageBackground(fNonPageBackgroundColor);

            for (int binding : VANILLA_BINDINGS) {
                // MOD_KEY_HACK is bound but no branch below handles it, so it always falls through
                // to the text.
                text.setKeyBinding(binding, binding);
            }

            // Paragraph style shortcuts exist only for movie documents; the shifted form maps to
            // the same action, so the filter only sees the unshifted code.
            if (fDocument.getType() == DocumentType.MOVIE) {
                for (int binding : SCRIPT_BINDINGS) {
                    // with and without shift
                    text.setKeyBinding(binding, binding);
                    text.setKeyBinding(binding | SWT.SHIFT, binding);
                }

            }

            // Returning false stops the text from running the action itself; true lets the text
            // handle the key as usual.
            text.addActionInvocationFilter(new PagedTextActionInvocationFilter() {
                @Override
                public boolean filterActionInvocation(PagedText text, int action) {
                    if (action == FIND) {
                        fFindReplaceGroup.show(null, true);
                        return false; // cancel
                    }
                    if (action == FIND_SELECTION) {
                        fFindReplaceGroup.show(getSearchString(text), true);
                        return false; // cancel
                    }
                    if (action == INSERT_ANNOTATION) {
                        fCurrentGenerator.insertAnnotation();
                        return false; // cancel
                    }
                    if (action == INSERT_FOOTNOTE) {
                        fCurrentGenerator.insertFootnote();
                        return false; // cancel
                    }
                    if (action == FIND_PREVIOUS || action == FIND_NEXT) {
                        String string;
                        if (fFindReplaceGroup.isVisible()) {
                            string = fFindReplaceGroup.getSearchString();
                        } else {
                            string = getSearchString(text);
                        }

                        // With no search string the keystroke is still swallowed and nothing is
                        // searched.
                        if (string != null) {
                            fFindReplaceGroup.show(getSearchString(text), false);

                            if (action == FIND_PREVIOUS) {
                                fFindReplaceGroup.findPrevious();
                            } else {
                                fFindReplaceGroup.findNext();
                            }
                        }

                        return false; // cancel
                    }

                    if (action == ACCEPT_CHANGE) {
                        ChangeManager changeManager = fCurrentGenerator.getChangeManager();
                        // Without a change manager the key is not consumed and falls through to
                        // the checks below.
                        if (changeManager != null) {
                            changeManager.getAcceptChangeAction().run();
                            return false; // cancel
                        }
                    }

                    if (action == REJECT_CHANGE) {
                        ChangeManager changeManager = fCurrentGenerator.getChangeManager();
                        if (changeManager != null) {
                            changeManager.getRejectChangeAction().run();
                            return false; // cancel
                        }
                    }

                    if (action == NEXT_CHANGE) {
                        ChangeManager changeManager = fCurrentGenerator.getChangeManager();
                        if (changeManager != null) {
                            changeManager.getNextChangeAction().run();
                            return false; // cancel
                        }
                    }

                    if (action == PREV_CHANGE) {
                        ChangeManager changeManager = fCurrentGenerator.getChangeManager();
                        if (changeManager != null) {
                            changeManager.getPreviousChangeAction().run();
                            return false; // cancel
                        }
                    }

                    if (action == ACCEPT_CHANGE_AND_NEXT) {
                        ChangeManager changeManager = fCurrentGenerator.getChangeManager();
                        if (changeManager != null) {
                            changeManager.getAcceptChangeAndNextAction().run();
                            return false; // cancel
                        }
                    }

                    if (action == REJECT_CHANGE_AND_NEXT) {
                        ChangeManager changeManager = fCurrentGenerator.getChangeManager();
                        if (changeManager != null) {
                            changeManager.getRejectChangeAndNextAction().run();
                            return false; // cancel
                        }
                    }

                    // Generators without script styles get every remaining key passed through,
                    // including the style shortcuts.
                    if (!fCurrentGenerator.supportsScriptStyles()) {
                        return true; // let the text handle the action
                    }

                    ParagraphStyle style = null;
                    if (action == CAST_PLAIN) {
                        style = fFormattingActions.getGeneralStyle();
                    } else if (action == CAST_ACTION) {
                        style = fFormattingActions.getActionStyle();
                    } else if (action == CAST_DIALOG_TITLE) {
                        style = fFormattingActions.getDialogNameStyle();
                    } else if (action == CAST_DIALOG) {
                        style = fFormattingActions.getDialogStyle();
                    } else if (action == CAST_PARENTHETICAL) {
                        style = fFormattingActions.getParentheticalStyle();
                    } else if (action == CAST_TRANSITION) {
                        style = fFormattingActions.getTransitionStyle();
                    } else if (action == CAST_SHOT) {
                        style = fFormattingActions.getShotStyle();
                    }

                    if (style != null) {
                        fCurrentGenerator.insertNewParagraph(style);
                        return false; // cancel
                    }

                    // Keys that match no style, such as MOD_KEY_HACK, reach the text.
                    return true; // do not cancel
                }

                private String getSearchString(PagedText text) {
                    Point selection = text.getSelection();

                    // The selection end is exclusive and getText takes an inclusive end. Selection
                    // (10, 15) gives the five characters 10 to 14. Empty and one-character
                    // selections return null.
                    if (selection.y > selection.x + 1) {
                        // we have a text selection, use that
                        return text.getText(selection.x, selection.y - 1);
                    }

                    return null;
                }
            });
        }

        // Generators are paired with views by index, so fGenerators must list expose, treatment
        // and script in that order and hold no more than three entries.
        final PagedTextDecorations[] framePainters = new PagedTextDecorations[textViews.length];

        for (int i = 0; i < fGenerators.size(); i++) {
            TextGenerator generator = fGenerators.get(i);
            generator.setControl(textViews[i]);
            framePainters[i] = new PagedTextDecorations(generator, textViews[i]);
            generator.setFocusIndicator(framePainters[i]);

            addExitMaximizedKeyListener(textViews[i]);
        }

        fTextArea.setListener(new SlidingComposite.SlidingCompositeListener() {
            @Override
            public void controlsAboutToMove(int pos, int step, int percent) {
                PagedText focusControl = null;
                for (int i = 0; i < textViews.length; i++) {
                    if (textViews[i].isFocusControl()) {
                        focusControl = textViews[i];
                        break;
                    }
                }

                int counter = 0;
                for (int i = 0; i < framePainters.length; i++) {
                    PagedTextDecorations decorations = framePainters[i];
                    // While the slide runs (percent below 100) every view shows the focus frame if
                    // any view has focus; once it finishes, only the focused view does.
                    decorations.setFocusIndication(
                            (focusControl != null) && (percent < 100 || (textViews[i] == focusControl)));

                    // Only visible views advance the counter, so a hidden view shares the offset
                    // of the next visible one. With pos 0 and step 800, the first visible view
                    // gets 0 and the second -800.
                    decorations.setDrawingOffset(-pos - (step * counter), 0);
                    if (textViews[i].getVisible()) {
                        ++counter;
                    }
                }
            }
        });

        // Fill the texts asynchronously, showing a wait cursor meanwhile.
        getDisplay().asyncExec(new Runnable() {

            @Override
            public void run() {
                // The panel may be disposed before this queued runnable runs.
                if (isDisposed()) {
                    return;
                }

                try {

                    // The shell is updated right away so the wait cursor shows before the blocking
                    // fill starts.
                    getShell().setCursor(getDisplay().getSystemCursor(SWT.CURSOR_WAIT));
                    getShell().update();

                    Plot plot = fPlotProvider.getCurrentPlot();

                    fStepParentElementView.setPlot(plot);
                    fSceneParentElementView.setPlot(plot);

                    for (TextGenerator generator : fGenerators) {
                        try {
                            // Redraw is off per generator during loading; the finally turns it
                            // back on even when loading fails.
                            generator.getControl().setRedraw(false);
                            // The scale is set before the plot is loaded so the text is laid out
                            // once, at its final zoom.
                            setTextScale(generator.getControl(), fTextScale, fTextScaleMin, fTextScaleMax);

                            // Clear the text background while the text loads.
                            generator.getControl().setBackground(null);
                            generator.setPlot(plot, getEffectiveTextScope());
                            fillText(generator);
                        } finally {
                            generator.getControl().setRedraw(true);
                        }
                    }

                    update();

                    // The flag must be set before syncSelection, which runs only after the texts
                    // are filled.
                    fGeneratorsFilled = true;
                    syncSelection();

                    getPanelView().getMainWindow().updateEditActions();
                } finally {
                    // Set again here so a failed fill does not leave the panel marked unfilled;
                    // the cursor is also always restored.
                    fGeneratorsFilled = true; // even in error case
                    getShell().setCursor(null);
                }
            }
        });

    }

    private void createAnnotationGroup(Composite parent) {
        final SelectionAdapter hideAction = new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                showAnnotationGroup(false, false);

                // Focus goes back to the text only if it was inside the hidden group, so hiding
                // never takes focus from another control.
                if (WidgetFactory.containsFocusControl(fAnnotationGroup)) {
                    focusMainTextArea();
                }
            }
        };

        fAnnotationGroup = new AnnotationGroup(parent,
                this,
                fDocument,
                fFormattingActions.getInsertAnnotationAction(),
                fAnnotationColorManager,
                fAnnotationListWidth,
                new SeparatorPainter(SeparatorPainter.Side.TOP),
                hideAction);

        fAnnotationGroup.setSorter(fAnnotationSortModeIndex);

        AnimatedSashForm.SashFormLayoutData layoutData = new AnimatedSashForm.SashFormLayoutData(
                AnimatedSashForm.SashFormLayoutData.Animation.SLIDE_UP);

        // The group starts hidden and is shown later through showAnnotationGroup.
        fAnnotationGroup.setVisible(false);

        fAnnotationGroup.setLayoutData(layoutData);
    }

    private void createFootnoteGroup(Composite parent) {
        final SelectionAdapter hideAction = new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                showFootnoteGroup(false, false);

                if (WidgetFactory.containsFocusControl(fFootnoteGroup)) {
                    focusMainTextArea();
                }
            }
        };

        fFootnoteGroup = new FootnoteGroup(parent,
                this,
                fDocument,
                fFormattingActions.getInsertFootnoteAction(),
                fFootnoteListWidth,
                new SeparatorPainter(SeparatorPainter.Side.TOP),
                hideAction);

        fFootnoteGroup.setSorter(fFootnoteSortModeIndex);

        AnimatedSashForm.SashFormLayoutData layoutData = new AnimatedSashForm.SashFormLayoutData(
                AnimatedSashForm.SashFormLayoutData.Animation.SLIDE_UP);

        // The group starts hidden and is shown later through showFootnoteGroup.
        fFootnoteGroup.setVisible(false);

        fFootnoteGroup.setLayoutData(layoutData);
    }

    private void createChangesRow(Composite parent) {
        fChangesRow = new ChangesRow(fI18n) {
            @Override
            protected void setRowVisible(boolean visible) {
                Composite rowComposite = fChangesRow.getComposite();
                // Nothing happens when the row already has the requested visibility, so repeated
                // calls do not animate it again.
                if (rowComposite.getVisible() == visible) {
                    return;
                }

                fAnimatedSashForm.setChildVisible(rowComposite, visible, -1);

                // Showing or hiding the row changes the space left for the text, so the zoom icons
                // are refreshed afterwards.
                updateTextZoomIconsDelayed();
            }
        };

        Composite rowComposite = fChangesRow.createInterface(parent);

        // A row placed on top draws its separator at the bottom edge and slides down; a row below
        // draws it at the top edge and slides up.
        if (fShowChangesRowOnTop) {
            rowComposite.addPaintListener(new SeparatorPainter(SeparatorPainter.Side.BOTTOM));
        } else {
            rowComposite.addPaintListener(new SeparatorPainter(SeparatorPainter.Side.TOP));
        }

        AnimatedSashForm.SashFormLayoutData data = new AnimatedSashForm.SashFormLayoutData();
        data.mode = AnimatedSashForm.SashFormLayoutData.Mode.FIXED;

        if (fShowChangesRowOnTop) {
            data.animation = AnimatedSashForm.SashFormLayoutData.Animation.SLIDE_DOWN;
        } else {
            data.animation = AnimatedSashForm.SashFormLayoutData.Animation.SLIDE_UP;
        }

        rowComposite.setLayoutData(data);

        updateChangesRowManager();

    }

    private void createFindGroup(Composite parent) {
        fFindReplaceGroup = new TextPanelFindGroup(parent, fI18n);

        AnimatedSashForm.SashFormLayoutData data = new AnimatedSashForm.SashFormLayoutData();
        data.mode = AnimatedSashForm.SashFormLayoutData.Mode.FIXED;
        data.animation = AnimatedSashForm.SashFormLayoutData.Animation.SLIDE_UP;
        fFindReplaceGroup.setLayoutData(data);

        // The preferred height is measured before hiding so the sash form knows how far to slide
        // the group in later.
        int height = fFindReplaceGroup.computeSize(-1, -1).y;
        fAnimatedSashForm.setChildVisible(fFindReplaceGroup, false, height);
    }

    @Override
    public void createTitleItems(final PanelTitleView titleView) {
        // Clearing first lets repeated calls rebuild the items without duplicates.
        fTitleItems.clear();
        // Only enabled generators get a title item; the order is always expose, treatment, script.
        if (fExposeGenerator.isEnabled()) {
            fTitleItems.add(new TextLevelTitleItem(titleView,
                    fExposeGenerator,
                    fI18n.format(Messages.TEXTS_EXPOSE),
                    fI18n.format(Messages.TEXTS_SWITCH_TO_EXPOSE),
                    fI18n.format(Messages.TEXTS_EXPOSE_IS_ACTIVE)));
        }

        if (fTreatmentGenerator.isEnabled()) {
            fTitleItems.add(new TextLevelTitleItem(titleView,
                    fTreatmentGenerator,
                    fI18n.format(Messages.TEXTS_TREATMENT),
                    fI18n.format(Messages.TEXTS_SWITCH_TO_TREATMENT),
                    fI18n.format(Messages.TEXTS_TREATMENT_IS_ACTIVE)));
        }

        if (fScriptGenerator.isEnabled()) {
            fTitleItems.add(new TextLevelTitleItem(titleView,
                    fScriptGenerator,
                    fI18n.format(Messages.TEXTS_SCRIPT),
                    fI18n.format(Messages.TEXTS_SWITCH_TO_SCRIPT),
                    fI18n.format(Messages.TEXTS_SCRIPT_IS_ACTIVE)));
        }

        for (PanelTitleViewItem item : fTitleItems) {
            titleView.addCenterTitleItem(item);
        }
    }

}
