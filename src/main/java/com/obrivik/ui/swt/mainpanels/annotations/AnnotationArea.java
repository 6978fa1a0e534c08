package com.obrivik.ui.swt.mainpanels.annotations;

import com.obrivik.model.ElementWithReferences;
import com.obrivik.model.ScriptElement;
import com.obrivik.ui.swt.text.TextEditor;
import com.obrivik.ui.swt.util.WidgetFactory;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.Transform;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * The AnnotationArea is a widget, which is displayed to the right of the script text. It contains a variety
 * of different annotations to the script element that corresponds to the script line displayed on the left of
 * the same line.
 * <br>Sometimes several annotations are combined into the same area but sometimes annotations have dedicated
 * areas of their own. This class cannot be instantiated directly; concrete areas such as
 * AnnotationAreaCombined derive from it.
 */
public abstract class AnnotationArea {
    public enum WidgetKind {
        AUTO_GROWING_CARD,
        AUTO_GROWING_CARD_NO_LABEL,
        SINGLE_AREA
    }

    private ScriptElement fElement;
    private final ContentManager fContentManager;

    public AnnotationArea(ContentManager contentManager) {
        fContentManager = contentManager;
    }

    public AnnotationArea(ContentManager contentManager, ScriptElement element) {
        this(contentManager);
        setElement(element);
    }

    /**
     * If the annotation area was created in combination with other annotations and represents the element
     * of the script line, it stays valid for as long as the element exists (if the script layout for all
     * areas changes). Most specific annotations are only valid as long as the annotation for the element is
     * valid.
     * @return true, if this annotation area represents a valid annotation. If not, the area
     * will be used for another one and a new area will be created.
     */
    public abstract boolean isValid();

    /**
     * Set the keyboard focus to the main component of this annotation area.
     * @return true, if the keyboard focus has been set.
     */
    public abstract boolean setKeyboardFocus();

    /**
     * @param parent the widget on which the annotation is to be created.
     * @param index the z-index position for the widget below the parent
     * @param widgetKind with which widget properties the widget is to be created
     */
    public abstract void createWidget(Composite parent, int index, WidgetKind widgetKind);

    /**
     * @return the SWT control for this annotation area. Can manage several child controls.
     */
    public abstract Control getWidget();

    public abstract void dispose();

    /**
     * @return the script element that this annotation displays. 
     */
    public final ScriptElement getElement() {
        return fElement;
    }

    /**
     * @param scriptElement a script element
     * @return true, if this annotation area represents the given script element or one of its child element. 
     */
    public final boolean isElement(ScriptElement scriptElement) {
        // A null on either side never matches.
        if (fElement == null || scriptElement == null) 
            return false;

        // Matches the same element, or any element whose hasParent reports this area's element.
        return fElement == scriptElement || scriptElement.hasParent(fElement);
    }

    public void setElement(ScriptElement element) {
        fElement = element;
    }

    public abstract void setSearchTerms(String searchTerms);

    /**
     * @return the text editor widget associated with this area if such a widget exists.
     */
    public abstract TextEditor getTextEditor();


    protected void updateTextAreaLayout() {
        fContentManager.scheduleTextAreaLayout();
    }

    protected final void setFocusAnnotationArea() {
        fContentManager.setFocusAnnotationArea(this);
    }

    protected final Color getAnnotationColor() {
        return fContentManager.getPanel().getAnnotationColor();
    }
    
    protected final ContentManager getContentManager() {
        return fContentManager;
    }


    /**
     * Outline for the reference indicator: x,y pairs in unscaled pixels (20 values, so 10 points),
     * scaled by the UI scale at paint time.
     */
    private static final int[] kReferenceShape = new int[] { 1, 2, 1, 10, 4, 13, 7, 10, 7, 1, 3, 1, 3, 9,  4, 10,  5,  9,  5, 3};

    static boolean hasReferences(ScriptElement element) {
        // The lookup result may be null or not an ElementWithReferences, and either case counts as
        // having no references.
        ScriptElement elementWithReferences = AnnotationsPanel.findFrameWithReferences(element);

        if (elementWithReferences instanceof ElementWithReferences) {
            return !((ElementWithReferences)elementWithReferences).getFileReferences().isEmpty();
        }
        return false;
    }

    /**
     * Draws the indicator near the right edge of bounds, and each offsetIndex step moves it 2
     * unscaled pixels further left.
     */
    static void paintReferenceIndication(GC gc, Rectangle bounds, int offsetIndex) {
        Transform scaler = null;

        try {
            float uiScale = WidgetFactory.getSuggestedUiScale();

            int oldLineWidth = gc.getLineWidth();
            gc.setLineWidth(1);
            gc.setForeground(gc.getDevice().getSystemColor(SWT.COLOR_DARK_GRAY));

            boolean oldAdvancedState = gc.getAdvanced();
            // Advanced graphics may be unavailable, so antialiasing is only requested if the
            // switch actually took effect.
            gc.setAdvanced(true);
            if (gc.getAdvanced())
                gc.setAntialias(SWT.ON);

            // With bounds.x=0, width=200, offsetIndex=3 and uiScale=1.5, x = 200 - round(9.0) =
            // 191 device pixels.
            int x = bounds.x + bounds.width - Math.round(2 * offsetIndex * uiScale);
            int y = Math.round(2.0F * uiScale);

            scaler = new Transform(gc.getDevice());
            scaler.scale(uiScale, uiScale);
            // The translation is applied inside the scaled space, so dividing by uiScale makes the
            // device offset come out as x, y.
            scaler.translate(x/uiScale, y/uiScale);

            gc.setTransform(scaler);
            gc.drawPolyline(kReferenceShape);
            // Cleared right after drawing so later painting on this GC is not scaled.
            gc.setTransform(null);

            gc.setLineWidth(oldLineWidth);
            gc.setAdvanced(oldAdvancedState);
        } finally {
            // Transform holds a native resource, so it is disposed even when painting throws.
            if (scaler != null)
                scaler.dispose();
        }
    }
}
