/*
 * Shows a bold label naming the active script element, next to a toolbar that the main window
 * fills with its delete action. A selection event stores the element and clears any overridden
 * text, and a document enumeration change for that element also clears it. Both paths end in
 * updateLabel, which picks the text and then resizes the strip. The resize sets the composite's
 * GridData width hint so the label never takes less room than the minimum width, and when the hint
 * changes it lays out again from the nearest MainToolBarView ancestor.
 */
package com.obrivik.ui.swt;

import com.obrivik.edit.ScriptElementSelectionEvent;
import com.obrivik.edit.ScriptElementSelectionListener;
import com.obrivik.edit.ScriptElementSelectionProvider;
import com.obrivik.i18n.I18n;
import com.obrivik.model.Scene;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptDocumentAdapter;
import com.obrivik.model.ScriptDocumentListener;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.Station;
import com.obrivik.model.Step;
import com.obrivik.model.structure.StructureInfoFromDocument;
import com.obrivik.ui.swt.util.WidgetFactory;

import org.apache.log4j.Logger;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ToolBar;

/**
 * Shows the label of the selected script element next to a toolbar with the
 * delete action.
 */
public class ActiveElementView extends Composite implements ScriptElementSelectionListener {
    private final ScriptDocument fDocument;
    private final ScriptElementSelectionProvider fSelectionProvider;
    private ScriptElement fElement;
    /**
     * When non-null this text wins over anything derived from the element, until the next
     * selection or enumeration change of the shown element.
     */
    private String fOverriddenLabel;  /* usually null */
    private Label fElementLabel;
    /**
     * Pixel width of the wider of the step and scene type labels followed by " 000.0", measured
     * once in the constructor; updateLayoutData pads narrower labels up to it.
     */
    private int fMinimumLabelWidth;

    public ActiveElementView(Composite parent, MainWindow mainWindow,
                             ScriptDocument document,
                             ScriptElementSelectionProvider selectionProvider) {
        this(parent, SWT.NONE, mainWindow, document, selectionProvider);
    }
    
    public ActiveElementView(Composite parent, int style,
                             MainWindow mainWindow,
                             final ScriptDocument document,
                             ScriptElementSelectionProvider selectionProvider) {
        super(parent, style);
        fDocument = document;
        fSelectionProvider = selectionProvider;
        
        // Two columns hold the label and the toolbar side by side, with no margins so the strip
        // sits flush inside its parent.
        GridLayout layout = new GridLayout(2, false);
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        setLayout(layout);
        
        final I18n i18n = fDocument.getI18n();
        String sceneLabel = Step.getTypeLabel(i18n);
        fElementLabel = new Label(this, SWT.NONE);
        // updateLabel only touches the widget when the text differs, so this initial text is what
        // the first comparison runs against.
        fElementLabel.setText(sceneLabel);
        fElementLabel.setFont(WidgetFactory.getSystemBoldFont());
        fElementLabel.setForeground(WidgetFactory.getDefaultLabelColor());
        fElementLabel.setLayoutData(new GridData(SWT.FILL,
                GridData.CENTER, false, true));

        /* compute minimum label width from the widest expected label */
        GC gc = new GC(fElementLabel);
        fMinimumLabelWidth = Math.max(gc.textExtent(sceneLabel + " 000.0").x,
                gc.textExtent(Scene.getTypeLabel(i18n) + " 000.0").x);
        // The GC holds a native resource, so it is released as soon as both measurements are
        // taken.
        gc.dispose();
        
        ToolBar toolbar = new ToolBar(this, SWT.FLAT | SWT.WRAP | SWT.RIGHT);
        toolbar.setLayoutData(new GridData(SWT.FILL,
                GridData.CENTER, false, true));
        toolbar.setFont(WidgetFactory.getSystemSmallFont());
        
        final ToolBarManager manager = new ToolBarManager(toolbar);
        mainWindow.addDeleteElementAction(manager);
        // The main window contributes its delete action, and update(true) forces the manager to
        // create the toolbar items for it.
        manager.update(true);

        // Only the toolbar takes part in keyboard tab traversal; the label is skipped.
        setTabList(new Control[] { toolbar });

        final ScriptDocumentAdapter listener = new ScriptDocumentAdapter() {
            @Override
            public void enumerationChanged(ScriptElement parentElement, ScriptElement element) {
                // When the shown element is renumbered, the override is dropped so the new
                // enumeration label appears.
                if (element == fElement)
                    setOverriddenLabel(null);
            }
        };
        
        // Both registrations made below are undone on dispose, so neither the provider nor the
        // document calls back into a disposed view.
        addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                fSelectionProvider.removeSelectionListener(ActiveElementView.this);
                fDocument.removeListener((ScriptDocumentListener) listener);
            }
        });
        
        fDocument.addListener(listener);
        // Registered only after the label exists, because every selection event ends in
        // updateLabel, which reads and writes fElementLabel.
        fSelectionProvider.addSelectionListener(this, true);
    }

    public void elementSelected(ScriptElementSelectionEvent event) {
        // A null element is allowed; updateLabel then falls back to the scene or step type label.
        fElement = event.element;
        /* If the user selects a new element we want to show its label, not
         * the overridden label from before. */
        setOverriddenLabel(null);
    }

    /**
     * Lets other code force a text into the label; passing null reverts to the element-derived
     * text.
     */
    public void setOverriddenLabel(String label) {
        fOverriddenLabel = label;
        updateLabel();
    }
    
    /**
     * Order of precedence: the override, then the structure label for a Station, then the
     * element's enumeration label, then with nothing selected the scene type label, or the step
     * type label when level steps are active.
     */
    private void updateLabel() {
        String text;
        
        if (fOverriddenLabel != null) {
            text = fOverriddenLabel;
        } else if (fElement instanceof Station) {
            text = new StructureInfoFromDocument(fDocument).getCustomStructureLabel(false);
        } else if (fElement != null) {
            text = fElement.getEnumerationLabel();
        } else if (!fDocument.isLevelStepsActivated()) {
            text = Scene.getTypeLabel(fDocument.getI18n());
        } else {
            text = Step.getTypeLabel(fDocument.getI18n());
        }
        
        // An unchanged text returns early, which skips the measuring and relayout below.
        if (fElementLabel.getText().equals(text))
            return;
        
        fElementLabel.setText(text);
        updateLayoutData(text);
    }
    
    /**
     * Overridden so that newly assigned GridData gets its width hint straight away.
     */
    public void setLayoutData(Object layoutData) {
        super.setLayoutData(layoutData);
        updateLayoutData(fElementLabel.getText());
    }
    
    private void updateLayoutData(String text) {
        Object layoutData = getLayoutData();
        // Only GridData carries a width hint; any other layout data is left untouched.
        if (!(layoutData instanceof GridData)) return;

        int labelWidth;
        try {
            GC gc = new GC(fElementLabel);
            labelWidth = gc.stringExtent(text).x;
            gc.dispose();
        } catch (Throwable throwable) {
            /* If no GC can be created, leave the width unchanged. */
            Logger.getLogger(getClass()).debug("Failed to create GC for element label.", throwable);
            return;
        }
        
        // The composite's preferred width is padded by however much the label falls short of the
        // minimum. For example, a preferred width of 120 with a 40-pixel label and a 60-pixel
        // minimum gives a hint of 140.
        Point computedSize = computeSize(SWT.DEFAULT, SWT.DEFAULT);
        if (labelWidth < fMinimumLabelWidth) {
            computedSize.x += fMinimumLabelWidth - labelWidth;
        }
        
        Composite parent = fElementLabel.getParent();
        // Marks the label's cached size as stale for the layout that follows.
        parent.changed(new Control[] { fElementLabel });
        GridData gridData = (GridData) layoutData;
        if (gridData.widthHint != computedSize.x) {
            gridData.widthHint = computedSize.x;
            // A changed hint alters this composite's size, so layout has to start higher up; the
            // loop stops at the top-most composite when no MainToolBarView is found.
            do {
                /* walk up to the MainToolBarView */
                if (parent.getParent() == null) break;
                parent = parent.getParent();
            } while (!(parent instanceof MainToolBarView));
        }
        
        // Without flushing caches, lays out every descendant of whichever composite was reached.
        parent.layout(false, true);
    }
}
