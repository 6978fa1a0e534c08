/*
 * Shows the annotations of one script element as a stack of AnnotationAreaFrame areas inside a
 * single control, and hands nearly all widget, focus, validity and search work to a
 * StackedAnnotationAreas. The element's runtime type chooses a list creator that decides which
 * areas the stack builds: visible grandchildren for a Step, direct children for a Scene, or the
 * element itself for a Frame. Both setElement and setPlot rebuild that creator and pass it to the
 * stack.
 */
package com.obrivik.ui.swt.mainpanels.annotations;

import com.obrivik.model.Frame;
import com.obrivik.model.Plot;
import com.obrivik.model.Scene;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.Step;
import com.obrivik.ui.swt.text.TextEditor;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Combines the annotations of a step, scene or frame, see {@link StackedAnnotationAreas}.
 * One annotation area per frame of the element is stacked into a single control.
 */
public class AnnotationAreaCombined extends AnnotationArea {
    /**
     * Owns the stacked child areas and their shared control; this class keeps no child areas of
     * its own.
     */
    private final StackedAnnotationAreas fStackedAnnotationAreas;
    /**
     * Stays null when the element is not a Step, Scene or Frame, and that null is still passed to
     * the stack.
     */
    private StackedAnnotationAreas.AnnotationListCreator fAnnotationListCreator;
    /**
     * Read only when a StepAnnotationListCreator is built, which copies it, so a later change must
     * rebuild the creator.
     */
    private Plot fPlot;
    private Control fControl;

    public AnnotationAreaCombined(ContentManager contentManager, StackedAnnotationAreas.UpdateContentRunnable updateContentRunnable) {
        super(contentManager);

        fStackedAnnotationAreas = new StackedAnnotationAreas(updateContentRunnable);
        // The provider reads the current element on every call, so the label and reference marker
        // follow later setElement calls without being replaced.
        fStackedAnnotationAreas.setLabelProvider(new StackedAnnotationAreas.LabelProvider() {
            public String getLabel() {
                if (AnnotationAreaCombined.this.getElement() == null)
                    return null;

                return AnnotationAreaCombined.this.getElement().getEnumerationLabel();
            }

            public boolean hasReferences() {
                return AnnotationArea.hasReferences(AnnotationAreaCombined.this.getElement());
            }
        });
    }

    public AnnotationAreaCombined(ContentManager contentManager, ScriptElement element, Plot plot,
            StackedAnnotationAreas.UpdateContentRunnable updateContentRunnable) {
        this(contentManager, updateContentRunnable);

        // The plot must be set before setElement, because setElement builds the step creator right
        // away and copies fPlot at that moment.
        fPlot = plot;
        setElement(element);
    }

    @Override
    public final boolean isValid() {
        return fStackedAnnotationAreas.isValid();
    }

    @Override
    public final boolean setKeyboardFocus() {
        return fStackedAnnotationAreas.setKeyboardFocus();
    }

    @Override
    public final void createWidget(Composite parent, int index, WidgetKind widgetKind) {
        try {
            // Holds back parent layout while the stack may add many child controls, and the
            // finally block turns layout back on even if creation throws.
            parent.setLayoutDeferred(true);
            fControl = fStackedAnnotationAreas.createWidget(parent, index, widgetKind);
        } finally {
            parent.setLayoutDeferred(false);
        }
    }

    @Override
    public final Control getWidget() {
        return fControl;
    }

    @Override
    public final void dispose() {
        fStackedAnnotationAreas.disposeList();
    }

    public final void setPlot(Plot plot) {
        // Compares by identity; a different plot needs a new step creator, while the same plot
        // only repaints the whole widget, children included, when the area is valid.
        if (fPlot != plot) {
            fPlot = plot;

            updateAnnotationListCreator(getElement());
        } else if (isValid()) {
            Rectangle bounds = getWidget().getBounds();

            getWidget().redraw(0, 0, bounds.width, bounds.height, true);
        }
    }

    @Override
    public final void setElement(ScriptElement element) {
        // Setting the same element again returns early, so the stack's list creator is not
        // replaced.
        if (element == getElement())
            return;

        super.setElement(element);

        updateAnnotationListCreator(element);
    }

    private void updateAnnotationListCreator(ScriptElement element) {
        // Step is tested first, so it wins if an element matches more than one of these types.
        if (element instanceof Step)
            fAnnotationListCreator = new StepAnnotationListCreator(element, fPlot);
        else if (element instanceof Scene)
            fAnnotationListCreator = new SceneAnnotationListCreator(element);
        else if (element instanceof Frame)
            fAnnotationListCreator = new FrameAnnotationListCreator(element);
        else
            fAnnotationListCreator = null;

        fStackedAnnotationAreas.setListCreator(fAnnotationListCreator, getContentManager());
    }

    @Override
    public final TextEditor getTextEditor() {
        // Delegates to whichever stacked area is current; gives null when the stack has none.
        AnnotationArea annotationArea = fStackedAnnotationAreas.getCurrentAnnotationArea();

        if (annotationArea != null)
            return annotationArea.getTextEditor();

        return null;
    }

    public final void setStackedFocusAnnoationArea(AnnotationArea focusAnnotationArea) {
        fStackedAnnotationAreas.setFocusAnnotationArea(focusAnnotationArea);
    }

    public final StackedAnnotationAreas getStackedAnnotationAreas() {
        return fStackedAnnotationAreas;
    }

    public void setSearchTerms(String terms) {
        fStackedAnnotationAreas.setSearchTerms(terms);
    }


    private static class StepAnnotationListCreator implements StackedAnnotationAreas.AnnotationListCreator {
        private final ScriptElement fStep;
        private final Plot fPlot;
        
        StepAnnotationListCreator(ScriptElement step, Plot plot) {
            fStep = step;
            fPlot = plot;
        }

        @Override
        public List<AnnotationArea> createAnnotationList(ContentManager contentManager) {
            ArrayList<AnnotationArea> result = new ArrayList<AnnotationArea>();

            // Walks two levels down. For example, a step with two children holding three frames
            // each, four of them visible in the plot, yields four areas.
            for (ScriptElement child : fStep.getChildren()) {
                for (ScriptElement frame : child.getChildren()) {
                    if (fPlot.isVisible(frame))
                    result.add(new AnnotationAreaFrame(contentManager, frame));
                }
            }

            return result;
        }

    }

    private static class SceneAnnotationListCreator implements StackedAnnotationAreas.AnnotationListCreator {
        private final ScriptElement fScene;

        SceneAnnotationListCreator(ScriptElement scene) {
            fScene = scene;
        }

        @Override
        public List<AnnotationArea> createAnnotationList(ContentManager contentManager) {
            ArrayList<AnnotationArea> result = new ArrayList<AnnotationArea>();

            // Adds one area for each direct child, with no visibility filter, so the plot plays no
            // part.
            for (ScriptElement child : fScene.getChildren())
                result.add(new AnnotationAreaFrame(contentManager, child));
            
            return result;
        }

    }

    private static class FrameAnnotationListCreator implements StackedAnnotationAreas.AnnotationListCreator {
        private final ScriptElement fFrame;

        FrameAnnotationListCreator(ScriptElement frame) {
            fFrame = frame;
        }

        @Override
        public List<AnnotationArea> createAnnotationList(ContentManager contentManager) {
            ArrayList<AnnotationArea> result = new ArrayList<AnnotationArea>();

            // A frame always yields a one-entry list containing only itself.
            result.add(new AnnotationAreaFrame(contentManager, fFrame));
            
            return result;
        }
    }
}
