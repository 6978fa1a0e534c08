/*
 * Shows plot-writing guidance in a read-only styled text area. The text comes from a linked chain
 * of guidance parts, and the builder that supplies the chain depends on three things: whether the
 * effective plot is the main plot, another plot or no plot; feature bit 0x400; and the UI
 * language. plotSelected takes changes from either the global provider or the panel's own local
 * provider. It swaps the property container and its listeners, picks the first part and queues a
 * rebuild. updateParts merges rebuild requests into one run on the display thread. In that run,
 * setActiveParts clears the old parts and lets each new part append text, style ranges and
 * bullets. A paint listener then places controls that parts anchor at text offsets, and draws
 * paragraph frames and search highlights.
 */
package com.obrivik.ui.swt.mainpanels.guidance;

import com.obrivik.edit.PlotSelectionListener;
import com.obrivik.edit.PlotSelectionProvider;
import com.obrivik.edit.ScriptElementSelectionProvider;
import com.obrivik.edit.SearchAndReplace;
import com.obrivik.edit.SearchResult;
import com.obrivik.model.Plot;
import com.obrivik.model.PropertyIDs;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptDocumentAdapter;
import com.obrivik.model.ScriptDocumentListener;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.ScriptElementList;
import com.obrivik.model.TurningPoint;
import com.obrivik.model.property.Property;
import com.obrivik.model.property.PropertyEvent;
import com.obrivik.model.property.PropertyListener;
import com.obrivik.model.property.ReferenceProperty;
import com.obrivik.ui.swt.ObriVik;
import com.obrivik.ui.swt.Messages;
import com.obrivik.ui.swt.SearchFieldView;
import com.obrivik.ui.swt.mainpanels.MainPanel;
import com.obrivik.ui.swt.mainpanels.MainPanelFactory;
import com.obrivik.ui.swt.mainpanels.PanelView;
import com.obrivik.ui.swt.mainpanels.util.CharacterPropertiesDialog;
import com.obrivik.ui.swt.mainpanels.util.CurrentPlotEditor;
import com.obrivik.ui.swt.mainpanels.util.CurveView;
import com.obrivik.ui.swt.util.AnimatedSashForm;
import com.obrivik.ui.swt.util.IconAction;
import com.obrivik.ui.swt.util.MenuCombo;
import com.obrivik.ui.swt.util.WidgetFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.Bullet;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * Panel to display plot creation guidance
 */
public class GuidancePanel extends MainPanel implements PlotSelectionListener {
    /**
     * When this document is itself the selected plot, it stands for the whole story, and the
     * document's main plot becomes the property container.
     */
    final ScriptDocument                    fDocument;
    private final ScriptElementSelectionProvider fSelectionProvider;
    /**
     * While false, changes from the global provider are ignored once a plot is set. A global pick
     * of a real plot other than the document sets it back to true. A local pick sets it to whether
     * that pick equals the global one.
     */
    private boolean                         fFollowGlobalPlot;
    private final PlotSelectionProvider     fGlobalPlotProvider; // current selection in document
    /**
     * plotSelected feeds this provider the property container. It detaches the panel around that
     * call so the notification does not re-enter plotSelected.
     */
    final PlotSelectionProvider             fLocalPlotProvider; // user override for this panel
    Plot                                    fPlot; // current effective plot selection (local or global)
    /**
     * Added to the document in the constructor and removed in disposed().
     */
    private ScriptDocumentListener          fDocumentListener;
    /**
     * Registered on the document for the PLOT property. It forces the current plot to be adopted
     * again.
     */
    private PropertyListener                fMainPlotListener;
    GuidancePart.DynamicChoiceValidator     fMainCharacterValidator;
    /**
     * fPropertyListener is attached to this plot for three properties, so plotSelected must detach
     * it before this field is reassigned.
     */
    private Plot                            fPropertyContainer; // effective plot for guidance properties
    private PropertyListener                fPropertyListener;

    private MenuCombo                       fPlotCombo;
    private ToolBarManager                  fToolBarManager;

    private AnimatedSashForm                fAnimatedSashForm;
    private GuidanceStyledText              fStyledText;
    private CurveView                       fCurveView;

    private final GuidanceBuilder           fGuidanceBuilderMainPlot;
    private final GuidanceBuilder           fGuidanceBuilderSubPlot;
    private final GuidanceBuilder           fGuidanceBuilderReduced;
    private final GuidanceBuilder           fGuidanceBuilderNoPlot;
    private final GuidanceBuilder           fGuidanceBuilderNoPlotReduced;

    /**
     * Head of the part chain that buildParts walks through getNextPart. It is null after disposal
     * or when no builder was chosen.
     */
    private GuidancePart                    fFirstPart;
    /**
     * Parts whose content is currently in fStyledText. It is null before the first rebuild and
     * after removeActiveParts.
     */
    private List<GuidancePart>              fCurrentParts;
    /**
     * True from the moment an update is queued until the queued run has finished. Requests made in
     * between are merged into that run.
     */
    private boolean                         fUpdateTriggered;
    /**
     * Collects force requests made while an update is queued. The queued run reads this flag and
     * resets it.
     */
    private boolean                         fUpdateForced;

    public static final int                 kMargin = WidgetFactory.getScaledSize(5);
    /**
     * Unlike the other constants, this is an unscaled pixel count. It is added to kTextMargin for
     * the wrap indent of bulleted lines.
     */
    public static final int                 kBulletInset = 40;
    public static final int                 kTextMargin = WidgetFactory.getScaledSize(20);
    public static final int                 kParagraphBoxMargin = WidgetFactory.getScaledSize(5);

    /**
     * Both colours are created in the constructor and disposed in disposed().
     */
    private Color                           fParagraphFrameOutline;
    private Color                           fParagraphFrameFill;

    private Action                          fExpandAllAction;
    private Action                          fCollapseAllAction;
    Action                                  fEditCharacterAction;

    /**
     * Holds the search hits found in the displayed guidance text, not in the document. The paint
     * listener draws them as highlights.
     */
    private final SearchAndReplace          fSearchResults;
    /**
     * Makes sure at most one search refresh is queued at a time. A direct call to
     * updateSearchResults clears it, which turns a queued run into a no-op.
     */
    private boolean                         fSearchResultsUpdateScheduled = false;
    /**
     * Also returned as the font-scale context, so the search and the font size share this key.
     */
    private static final String             GUIDANCE_SEARCH_CONTEXT = "storytelling";

    /**
     * A control that floats over the text at the position of one character. addMargins adds
     * kMargin on each side. fullWidth stretches the control to the frame width and starts it at
     * the left text margin.
     */
    private static class EmbeddedControl {
        public final Control    control;
        public final int        textOffset;
        public final boolean    addMargins;
        public final boolean    fullWidth;

        public EmbeddedControl(Control control, int textOffset, boolean addMargins, boolean fullWidth) {
            this.control = control;
            this.textOffset = textOffset;
            this.addMargins = addMargins;
            this.fullWidth = fullWidth;
        }
    }

    /**
     * Runs on every paint of fStyledText. Embedded controls are moved first, then paragraph frames
     * and search highlights are drawn.
     */
    private class PaintTextListener implements PaintListener {
        private List<EmbeddedControl>   fControls = new ArrayList<EmbeddedControl>();

        public PaintTextListener() {
        }

        public void addControl(Control control, int textOffset, boolean addMargins, boolean fullWidth) {
            fControls.add(new EmbeddedControl(control, textOffset, addMargins, fullWidth));
        }

        /**
         * Searches from the end and removes only the last entry for the control, so a control
         * added twice keeps one entry.
         */
        public void removeControl(Control control) {
            for (int i = fControls.size() - 1; i >= 0; i--) {
                if (fControls.get(i).control == control) {
                    fControls.remove(i);
                    break;
                }
            }
        }

        @Override
        public void paintControl(PaintEvent e) {
            final int boxMargin = kParagraphBoxMargin;
            // This width is shared by the paragraph frames and full-width controls. For example, a
            // client width of 600 with kTextMargin 20 and boxMargin 5 gives 600 - 40 + 5 - 1 =
            // 564.
            final int w = fStyledText.getClientArea().width - 2 * kTextMargin + boxMargin - 1;
            Point location;

            // update location of embedded controls
            for (EmbeddedControl frame : fControls) {
                StyleRange styleRange = fStyledText.getStyleRangeAtOffset(frame.textOffset);

                // find location
                location = fStyledText.getLocationAtOffset(frame.textOffset);
                Point size = frame.control.getSize();
                // If the next character sits exactly one control width (plus margins) past the
                // left margin, the anchor character has wrapped to a new line. The control then
                // moves to the start of that line. For example, with a width of 100, kMargin 5 and
                // addMargins set, margins is 110, so a posAfter.x of kTextMargin + 110 triggers
                // the move.
                final Point posAfter = fStyledText.getLocationAtOffset(frame.textOffset + 1);
                int margins = size.x;
                if (frame.addMargins) {
                    margins += 2 * kMargin;
                }
                if (posAfter.x == kTextMargin + margins || frame.fullWidth) {
                    // see if the first character of the object needs to wrap
                    location.x = kTextMargin;
                    location.y = posAfter.y;
                }
                if (frame.addMargins) {
                    location.x += kMargin;
                }
                // Places the control so that two thirds of its height sit above the line's
                // baseline. For example, with an ascent of 12 and a height of 30, the top is 12 -
                // 20 = 8 pixels above the line top.
                location.y += styleRange.metrics.ascent - size.y * 2 / 3;

                // set size & location (if necessary)
                if (frame.fullWidth && size.x != w) {
                    frame.control.setSize(w, size.y);
                }
                if (!frame.control.getLocation().equals(location)) {
                    frame.control.setLocation(location);
                }
                // The control is made visible only after it has been positioned at least once.
                if (!frame.control.getVisible()) {
                    frame.control.setVisible(true);
                }
            }

            // draw paragraph frames
            Set<Map.Entry<Object, ParagraphFrame>> entrySet = fParagraphsFrames.entrySet();
            boolean advanced = e.gc.getAdvanced();
            int antialias = e.gc.getAntialias();
            e.gc.setAdvanced(true);
            e.gc.setAntialias(SWT.ON);
            for (Map.Entry<Object, ParagraphFrame> entry : entrySet) {
                ParagraphFrame frame = entry.getValue();
                Rectangle bounds = fStyledText.getTextBounds(frame.offset, frame.offset + frame.length);
                e.gc.setForeground(fParagraphFrameOutline);
                e.gc.setBackground(fParagraphFrameFill);
                e.gc.drawRoundRectangle(kTextMargin - boxMargin, bounds.y - boxMargin, w, bounds.height + 2 * boxMargin, 7, 7);
                e.gc.setAlpha(15);
                e.gc.fillRoundRectangle(kTextMargin - boxMargin, bounds.y - boxMargin, w, bounds.height + 2 * boxMargin, 7, 7);
                e.gc.setAlpha(255);
            }

            // draw search results
            try {
                // Highlights are limited to the offsets between the top visible line and the line
                // at the bottom of the client area. The loop stops at the first result past that
                // range, so it relies on results arriving in ascending start order.
                int firstOffset = fStyledText.getOffsetAtLine(fStyledText.getTopIndex());
                int y = fStyledText.getClientArea().height;
                int lastLine = fStyledText.getLineIndex(y);
                int lastOffset = fStyledText.getOffsetAtLine(lastLine) + fStyledText.getLine(lastLine).length();
                e.gc.setAlpha(80);
                Color oldBackground = e.gc.getBackground();
                e.gc.setBackground(e.display.getSystemColor(SWT.COLOR_MAGENTA));
                for (SearchResult result : fSearchResults) {
                    if (result.start >= lastOffset) {
                        break;
                    }
                    if (result.end < firstOffset) {
                        continue;
                    }
                    // result.end is exclusive, so end - 1 is the last highlighted character.
                    Rectangle bounds = fStyledText.getTextBounds(result.start, result.end - 1);
                    e.gc.fillRectangle(bounds);
                }
                e.gc.setAlpha(255);
                e.gc.setBackground(oldBackground);
            }
            catch (Exception ex) {
                Logger.getLogger(getClass()).debug(ex);
            }
            e.gc.setAdvanced(advanced);
            e.gc.setAntialias(antialias);
        }
    };

    /**
     * Tracks the ClickTarget under the pointer, taken from StyleRange.data. The hover target is
     * updated only while no button is held, so a press and its release go to the same target.
     */
    class TextMouseListener implements Listener {
        private ClickTarget fCurrentTarget;
        private boolean     fMousePressed;

        /**
         * getOffsetAtLocation throws when the point is not over a character, so any throwable
         * counts as no target.
         */
        private ClickTarget findTarget(int x, int y) {
            try {
                int offset = fStyledText.getOffsetAtLocation(new Point(x, y));
                StyleRange range = fStyledText.getStyleRangeAtOffset(offset);
                if (range == null) {
                    return null;
                }
                if (!(range.data instanceof ClickTarget)) {
                    return null;
                }
                return (ClickTarget)range.data;
            }
            catch (Throwable e) {
                return null;
            }
        }

        /**
         * Links get the hand cursor and other targets the arrow. A null target restores the text's
         * default cursor.
         */
        private void setCurrentTarget(ClickTarget target) {
            if (fCurrentTarget == target) {
                return;
            }
            fCurrentTarget = target;
            if (fCurrentTarget != null) {
                if (fCurrentTarget instanceof GuidancePart.Link) {
                    fStyledText.setCursor(getDisplay().getSystemCursor(SWT.CURSOR_HAND));
                }
                else {
                    fStyledText.setCursor(getDisplay().getSystemCursor(SWT.CURSOR_ARROW));
                }
            }
            else {
                fStyledText.setCursor(null);
            }
        }

        @Override
        public void handleEvent(Event event) {
            switch (event.type) {
                // A double click is handled like a press. When a target is hit, doit is set to
                // false so StyledText does not handle the event itself.
                case SWT.MouseDoubleClick:
                case SWT.MouseDown:
                    fMousePressed = true;
                    if (fCurrentTarget != null) {
                        fCurrentTarget.mouseDown();
                        event.doit = false;
                    }
                    break;
                case SWT.MouseMove:
                    if (!fMousePressed) {
                        setCurrentTarget(findTarget(event.x, event.y));
                    }
                    break;
                case SWT.MouseUp:
                    fMousePressed = false;
                    // The current target gets mouseUp(true) only when the release happens over
                    // that same target, as with a button click. The target under the pointer then
                    // becomes current.
                    ClickTarget target = findTarget(event.x, event.y);
                    if (fCurrentTarget != null) {
                        fCurrentTarget.mouseUp(fCurrentTarget == target);
                        event.doit = false;
                    }
                    setCurrentTarget(target);
                    break;
            }
        }
    }

    private PaintTextListener               fPaintObjectListener;
    private TextMouseListener               fMouseListener;
    /**
     * Frames drawn around paragraphs, keyed by their owner object.
     */
    private HashMap<Object, ParagraphFrame> fParagraphsFrames;


    /**
     * offset may be any character on the line. setActiveParts maps it to the line that gets the
     * bullet.
     */
    public static class BulletInfo {
        public int      offset;
        public Bullet   bullet;

        public BulletInfo(int offset, Bullet bullet) {
            this.offset = offset;
            this.bullet = bullet;
        }
    }

    /**
     * Offset and length in the guidance text. The frame's height comes from the text bounds of
     * this range.
     */
    public static class ParagraphFrame {
        public int  offset;
        public int  length;

        public ParagraphFrame(int offset, int length) {
            this.offset = offset;
            this.length = length;
        }
    }


    /**
     * Create a new guidance panel for the given script.
     *
     * @param parent The parent SWT container.
     * @param view The panel host view.
     * @param panelID Panel type ID.
     * @param document The document to edit.
     * @param selectionProvider Document-wide selection source.
     * @param plotSelectionProvider Selection source to target this panel's actions.
     */
    public GuidancePanel(
            Composite parent,
            PanelView view,
            MainPanelFactory.PanelID panelID,
            ScriptDocument document,
            ScriptElementSelectionProvider selectionProvider,
            PlotSelectionProvider plotSelectionProvider)
    {
        super(parent, document.getI18n(), view, panelID);

        fDocument = document;

        fSelectionProvider = selectionProvider;

        fGlobalPlotProvider = plotSelectionProvider;
        // The panel listens to both providers. The local provider starts out on the global plot.
        fGlobalPlotProvider.addPlotListener(this);

        fLocalPlotProvider = new PlotSelectionProvider();
        fLocalPlotProvider.setCurrentPlot(fGlobalPlotProvider.getCurrentPlot(), 0);
        fLocalPlotProvider.addPlotListener(this);

        // Calls to plotSelected before createInterface return early, so the first real selection
        // happens there.
        fFollowGlobalPlot = true;

        fPaintObjectListener = new PaintTextListener();
        fMouseListener = new TextMouseListener();
        fParagraphsFrames = new HashMap<Object, ParagraphFrame>();
        fUpdateTriggered = false;

        fParagraphFrameOutline = new Color(getDisplay(), 0xFF, 0xC0, 0x00);
        fParagraphFrameFill = new Color(getDisplay(), 0xFF, 0xDF, 0x7F);

        fExpandAllAction = new IconAction(
            fI18n.format(Messages.GUIDANCE_PANEL_UNFOLD_PARAGRAPHS),
            "list expand all") {
                @Override
                public void run() {
                    setAllParagraphsExpandedState(true);
                }
        };
        fCollapseAllAction = new IconAction(
            fI18n.format(Messages.GUIDANCE_PANEL_FOLD_PARAGRAPHS),
            "list collapse all") {
                @Override
                public void run() {
                    setAllParagraphsExpandedState(false);
                }
        };
        // The dialog runs inside a compound edit. Cancelling rolls back everything done in the
        // dialog, and any other outcome, including an exception before open, commits it as one
        // edit.
        fEditCharacterAction = new Action(fI18n.format(Messages.GUIDANCE_PANEL_EDIT_CHARACTER)) {
            @Override
            public void run() {
                com.obrivik.model.Character mainCharacter;
                ScriptElement character = getMainCharacter();
                if (!(character instanceof com.obrivik.model.Character)) {
                    return;
                }
                mainCharacter = (com.obrivik.model.Character)character;

                boolean cancel = false;
                try {
                    fDocument.startCompoundEdit();
                    CharacterPropertiesDialog dialog = new CharacterPropertiesDialog(
                        getShell(),
                        fI18n.format(Messages.GUIDANCE_PANEL_CHARACTER_PROPERTIES),
                        mainCharacter);
                    // Tells the dialog whether the property container is the document's main plot.
                    dialog.setIsPlotMainCharacter(fPropertyContainer == fDocument.getMainPlot());
                    if (dialog.open() == Dialog.CANCEL) {
                        cancel = true;
                    }
                }
                finally {
                    if (cancel) {
                        fDocument.cancelCompoundEdit();
                    }
                    else {
                        fDocument.endCompoundEdit();
                    }
                }
            }
        };

        fMainPlotListener = new PropertyListener() {
            @Override
            public void propertyChanged(PropertyEvent e) {
                // fPlot is unchanged here, so kForceAdopt is needed to get past the early return
                // and rebuild. Passing the local provider as the source recomputes
                // fFollowGlobalPlot.
                plotSelected(fLocalPlotProvider, fPlot, PlotSelectionListener.kForceAdopt);
            }

            @Override
            public void propertyAboutToChange(PropertyEvent e) {
            }
        };
        fDocument.addPropertyListener(PropertyIDs.PLOT, fMainPlotListener);

        fDocumentListener = new ScriptDocumentAdapter() {
            @Override
            public void elementRemoved(ScriptElement element, ScriptElementList list, int index, ScriptElement parent) {
                // When an element whose parent is the property container is removed, the local
                // selection falls back to the global plot.
                if (parent == fPropertyContainer) {
                    fLocalPlotProvider.setCurrentPlot(fGlobalPlotProvider.getCurrentPlot(), 0);
                }
            }

            @Override
            public void propertyChanged(ScriptElement element, PropertyEvent e) {
                // Renaming a turning point of the current property container forces a rebuild so
                // the guidance shows the new name.
                if (element instanceof TurningPoint && e.getPropertyID() == PropertyIDs.NAME) {
                    if (element.getParent() == fPropertyContainer) {
                        updateParts(true);
                    }
                }
            }
        };
        fDocument.addListener(fDocumentListener);

        // Accepts an option only if it resolves to a Character that has both a name and a gender
        // property. If either property still has its default value, it opens the properties dialog
        // and accepts unless the user cancels.
        fMainCharacterValidator = new GuidancePart.DynamicChoiceValidator() {
            @Override
            public boolean validateOption(UUID optionID) {
                ScriptElement element = fDocument.findElement(optionID);
                if (!(element instanceof com.obrivik.model.Character)) {
                    return false;
                }
                com.obrivik.model.Character character = (com.obrivik.model.Character)element;
                Property mailName = character.findProperty(PropertyIDs.NAME);
                Property role = character.findProperty(PropertyIDs.CHARACTER_GENDER);
                if (mailName == null || role == null) {
                    return false;
                }
                // When both properties are already set, the option is accepted without showing a
                // dialog.
                if (!mailName.isDefaultValue() && !role.isDefaultValue()) {
                    return true;
                }
                CharacterPropertiesDialog dialog = new CharacterPropertiesDialog(
                    getShell(),
                    fI18n.format(Messages.GUIDANCE_PANEL_CHARACTER_PROPERTIES),
                    character);
                    dialog.setIsPlotMainCharacter(fPropertyContainer == fDocument.getMainPlot());
                return dialog.open() != Dialog.CANCEL;
            }
        };

        // Attached in plotSelected for MAIN_CHARACTER, IMPULSE_DIRECTION and OLD_LIVE_QUALITY. A
        // change to any of them refreshes only the edit action and the curve visibility, not the
        // guidance text.
        fPropertyListener = new PropertyListener() {
            @Override
            public void propertyChanged(PropertyEvent e) {
                updateEditCharacterAction();
                updateCurveViewVisibility();
            }

            @Override
            public void propertyAboutToChange(PropertyEvent e) {
            }
        };

        // create guidance builders
        if (ObriVik.runsInGerman()) {
            fGuidanceBuilderMainPlot = new GuidanceBuilderMainPlotGerman(this, fDocument);
            fGuidanceBuilderSubPlot = new GuidanceBuilderSubPlotGerman(this, fDocument, true);
            fGuidanceBuilderReduced = new GuidanceBuilderSubPlotGerman(this, fDocument, false);
            fGuidanceBuilderNoPlot = new GuidanceBuilderNoPlotGerman(this, false);
            fGuidanceBuilderNoPlotReduced = new GuidanceBuilderNoPlotGerman(this, true);
        }
        else {
            fGuidanceBuilderMainPlot = new GuidanceBuilderMainPlotEnglish(this, fDocument);
            fGuidanceBuilderSubPlot = new GuidanceBuilderSubPlotEnglish(this, fDocument, true);
            fGuidanceBuilderReduced = new GuidanceBuilderSubPlotEnglish(this, fDocument, false);
            fGuidanceBuilderNoPlot = new GuidanceBuilderNoPlotEnglish(this, false);
            fGuidanceBuilderNoPlotReduced = new GuidanceBuilderNoPlotEnglish(this, true);
        }

        // set up search
        fSearchResults = new SearchAndReplace(fDocument);

        // The gear menu gets the font-size actions that are also added to the toolbar.
        fGearMenuManager = createGearMenuManager();
        fGearMenuManager.add(fIncreaseFontSizeAction);
        fGearMenuManager.add(fDecreaseFontSizeAction);
    }

    @Override
    public void createInterface() {
        fAnimatedSashForm = new AnimatedSashForm(this);
        // A sash width of 0 leaves no draggable divider between the text and the curve view.
        fAnimatedSashForm.setSashWidth(0);

        fStyledText = new GuidanceStyledText(fAnimatedSashForm, SWT.V_SCROLL | SWT.WRAP | SWT.READ_ONLY);
        fStyledText.setBackground(getBackground());
        fStyledText.setMargins(0, 0, kTextMargin, 0);
        fStyledText.setEditable(false);
        fStyledText.setDoubleClickEnabled(false);
        // Selection and double-click are disabled so that mouse presses reach click targets
        // instead of selecting text.
        fStyledText.setSelectable(false);
        fStyledText.addPaintListener(fPaintObjectListener);
        fStyledText.addListener(SWT.MouseDown, fMouseListener);
        fStyledText.addListener(SWT.MouseDoubleClick, fMouseListener);
        fStyledText.addListener(SWT.MouseUp, fMouseListener);
        fStyledText.addListener(SWT.MouseMove, fMouseListener);
        // The placeholder is centred until the first rebuild switches the alignment to left.
        fStyledText.setAlignment(SWT.CENTER);
        fStyledText.setText(fI18n.format(Messages.GUIDANCE_PANEL_BUILDING_GUIDANCE));
        fStyledText.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent e) {
                // Every text replacement queues a search refresh. setActiveParts also refreshes
                // directly, which cancels this queued run.
                scheduleSearchResultsUpdate();
            }
        });

        AnimatedSashForm.SashFormLayoutData textAreaLayout = new AnimatedSashForm.SashFormLayoutData();
        textAreaLayout.mode = AnimatedSashForm.SashFormLayoutData.Mode.FILL;
        fStyledText.setLayoutData(textAreaLayout);

        fCurveView = new CurveView(fAnimatedSashForm, kTextMargin);
        AnimatedSashForm.SashFormLayoutData plotCurveLayout = new AnimatedSashForm.SashFormLayoutData();
        plotCurveLayout.mode = AnimatedSashForm.SashFormLayoutData.Mode.FIXED;
        plotCurveLayout.animation = AnimatedSashForm.SashFormLayoutData.Animation.SLIDE_UP;
        fCurveView.setLayoutData(plotCurveLayout);
        // The curve view starts visible at its natural height. updateCurveViewVisibility later
        // decides whether it stays visible.
        fAnimatedSashForm.setChildVisible(
            fCurveView,
            true,
            fCurveView.computeSize(SWT.DEFAULT, SWT.DEFAULT).y);

        fAnimatedSashForm.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        addExitMaximizedKeyListener(fStyledText);

        // This is the first call that does anything, because fStyledText now exists. If the global
        // plot is null, fPlot is already null too, the call returns at once and the placeholder
        // text stays.
        plotSelected(fGlobalPlotProvider, fGlobalPlotProvider.getCurrentPlot(), 0);

        adoptInterfaceFontScale();

        GridLayout parentLayout = new GridLayout();
        configureBorderMargin(parentLayout);
        parentLayout.verticalSpacing = 0;
        setLayout(parentLayout);
    }

    @Override
    public boolean setFocus() {
        return fStyledText.setFocus();
    }

    @Override
    public boolean needsGlobalPlotSelection() {
        return true;
    }

    @Override
    public void addToolBarItems(ToolBarManager toolBarManager) {
        fToolBarManager = toolBarManager;
        fToolBarManager.add(fIncreaseFontSizeAction);
        fToolBarManager.add(fDecreaseFontSizeAction);
        fToolBarManager.add(new Separator());
        fToolBarManager.add(fExpandAllAction);
        fToolBarManager.add(fCollapseAllAction);

        fToolBarManager.update(true);
    }

    @Override
    public void toolBarItemsRemoved() {
        fToolBarManager = null;
    }

    @Override
    public ToolBarManager getToolBarManager() {
        return fToolBarManager;
    }

    @Override
    public Composite getToolBarArea() {
        if (fPlotCombo != null) {
            return fPlotCombo.getParent();
        }

        return null;
    }

    /**
     * Terms from other contexts are ignored. Terms shorter than three characters become empty, so
     * typing "ab" clears all highlights.
     */
    @Override
    public void globalSearchTermsChanged(String searchTerms, String context) {
        if (!GUIDANCE_SEARCH_CONTEXT.equals(context)) {
            return;
        }
        if (fStyledText == null || fStyledText.isDisposed()) {
            return;
        }
        if (searchTerms == null || searchTerms.length() < 3) {
            searchTerms = "";
        }
        fSearchResults.setSearchParameters(new SearchAndReplace.SearchParameters(searchTerms));
        scheduleSearchResultsUpdate();
    }

    @Override
    public void configureGlobalSearch(SearchFieldView view) {
        view.setSearchContext(
            GUIDANCE_SEARCH_CONTEXT,
            fI18n.format(Messages.GUIDANCE_PANEL_SEARCH_MESSAGE),
            null,
            true);
    }

    /**
     * Merges bursts of requests, such as many modify events, into one refresh on the display
     * thread.
     */
    private void scheduleSearchResultsUpdate() {
        if (fSearchResultsUpdateScheduled) {
            return;
        }
        fSearchResultsUpdateScheduled = true;
        getDisplay().asyncExec(new Runnable() {
            @Override
            public void run() {
                if (!fSearchResultsUpdateScheduled) {
                    return;
                }
                // The panel may have been disposed before the queued run executes.
                if (isDisposed()) {
                    return;
                }
                updateSearchResults();
            }
        });
    }

    /**
     * The old count is read before reset, so highlights disappear when hits drop to zero. For
     * example, 3 hits before and 0 after still redraws, while 0 and 0 skips the redraw.
     */
    private void updateSearchResults() {
        fSearchResultsUpdateScheduled = false;
        String text = fStyledText.getText();
        int resultCount = fSearchResults.countResults();
        fSearchResults.reset();
        fSearchResults.collectResults(text);
        if (resultCount + fSearchResults.countResults() > 0) {
            fStyledText.redraw();
        }
    }

    @Override
    protected boolean includeControlInFontScale(Control control) {
        // The styled text is left out of generic font scaling. Its font is set again on each
        // rebuild, which setInterfaceFontScale forces when the scale changes.
        return control != fStyledText;
    }

    @Override
    protected String getFontScaleContext() {
        return GUIDANCE_SEARCH_CONTEXT;
    }

    @Override
    protected boolean setInterfaceFontScale(float scale) {
        boolean changed = super.setInterfaceFontScale(scale);
        if (changed) {
            updateParts(true);
        }
        return changed;
    }

    @Override
    public void activeFeatureSetChanged(int enabledFeatures, int changedFeatures) {
        // Feature bit 0x400 decides whether the plot combo is shown and enabled, and which
        // builders initGuidanceParts picks. When the bit is off, the local selection is reset to
        // the whole document.
        boolean showPlotCombo = (enabledFeatures & 0x400) != 0;
        initGuidanceParts();
        updateParts(true);
        if (!showPlotCombo) {
            fLocalPlotProvider.setCurrentPlot(fDocument, 0);
        }
        updatePlotComboVisibility();
        layout(true, true);

        if (fPlotCombo != null) {
            fPlotCombo.setEnabled(showPlotCombo);
        }
    }

    @Override
    public PlotSelectionProvider getPlotSelectionProvider() {
        return fLocalPlotProvider;
    }

    @Override
    public CurrentPlotEditor.PlotSelectionSettings getPlotSelectionSettings() {
        CurrentPlotEditor.PlotSelectionSettings settings = super.getPlotSelectionSettings();
        // A local plot choice is offered only while the global selection is the whole document.
        settings.showStory = false;
        settings.showArchives = false;
        settings.hasLocalPlotSelection = fGlobalPlotProvider.getCurrentPlot() == fDocument;
        return settings;
    }

    @Override
    public void plotSelected(PlotSelectionProvider plotSelectionProvider, Plot plot, int hints) {
        // hint bit 1 forces a rebuild even if the plot is unchanged
        if (fPlot == plot && (hints & PlotSelectionListener.kForceAdopt) == 0) {
            return;
        }
        if (fStyledText == null) {
            return;
        }
        // Example: if the user picked a subplot locally and the global selection then becomes the
        // document, fFollowGlobalPlot stays false and fPlot is set, so the change is ignored.
        if (plotSelectionProvider == fGlobalPlotProvider) {
            if (plot != null && plot != fDocument) {
                fFollowGlobalPlot = true;
            }
            if (!fFollowGlobalPlot && fPlot != null) {
                return;
            }
        }
        else {
            fFollowGlobalPlot = plot == fGlobalPlotProvider.getCurrentPlot();
        }
        removeActiveParts();
        fPlot = plot;
        // The listener is detached from the old container before the new one is chosen.
        if (fPropertyContainer != null) {
            fPropertyContainer.removePropertyListener(fPropertyListener);
        }
        if (fPlot == fDocument) {
            fPropertyContainer = fDocument.getMainPlot();
        }
        else {
            fPropertyContainer = fPlot;
        }
        if (fPropertyContainer != null) {
            fPropertyContainer.addPropertyListener(PropertyIDs.MAIN_CHARACTER, fPropertyListener);
            fPropertyContainer.addPropertyListener(PropertyIDs.IMPULSE_DIRECTION, fPropertyListener);
            fPropertyContainer.addPropertyListener(PropertyIDs.OLD_LIVE_QUALITY, fPropertyListener);
        }
        fLocalPlotProvider.removePlotListener(this);
        // The local provider receives the property container, not fPlot. Choosing the document
        // therefore hands it the main plot.
        fLocalPlotProvider.setCurrentPlot(fPropertyContainer, hints);
        fLocalPlotProvider.addPlotListener(this);

        // These updates read fPropertyContainer, so they must follow its assignment.
        // initGuidanceParts then picks the chain that updateParts renders.
        updatePlotComboVisibility();
        updateCurveView();
        updateEditCharacterAction();
        updateCurveViewVisibility();

        initGuidanceParts();
        updateParts(true);
        notifyPanelColorChanged();
        notifyDynamicPanelNameChanged();
    }

    /**
     * Both conditions are required: feature bit 0x400 must be on, and the global selection must be
     * the whole document.
     */
    private boolean shouldShowPlotCombo() {
        boolean result = (ObriVik.getFeatureSet().getEnabledFeatures() & 0x400) != 0
            && fGlobalPlotProvider.getCurrentPlot() == fDocument;
        return result;
    }

    private void updatePlotComboVisibility() {
        if (fPlotCombo == null) {
            return;
        }
        boolean visible = shouldShowPlotCombo();
        WidgetFactory.setControlVisible(
            fPlotCombo,
            visible && fToolBarManager.getControl().getVisible(),
            visible);
        layout(true, true);
    }

    private void showPlotGraph(boolean show) {
        // Locks the text's bottom pixel while the sash form animates the curve view in or out.
        fStyledText.setLockBottomPixel(true);
        fAnimatedSashForm.scheduleItemLayout();
        fAnimatedSashForm.setChildVisible(fCurveView, show, 80);
    }

    private void updateCurveView() {
        String header;
        // The header depends on fPlot, but the element shown is the property container. When the
        // story is selected, that is the main plot.
        if (fPlot instanceof ScriptDocument) {
            header = fI18n.format(Messages.GUIDANCE_PANEL_CURVE_LABEL_STORY);
        }
        else {
            header = fI18n.format(Messages.GUIDANCE_PANEL_CURVE_LABEL_PLOT);
        }
        fCurveView.setElement(getPropertyContainer(), header);
    }

    /**
     * Returns the chain from fFirstPart in order. The list is empty when fFirstPart is null.
     */
    private List<GuidancePart> buildParts() {
        List<GuidancePart> contentParts = new ArrayList<GuidancePart>(64);

        GuidancePart part = fFirstPart;
        while (part != null) {
            contentParts.add(part);
            part = part.getNextPart();
        }

        return contentParts;
    }

    public final void updateParts() {
        updateParts(false);
    }

    public final void updateParts(final boolean force) {
        if (isDisposed()) {
            return;
        }

        // Calls arriving while an update is queued are dropped, but a force flag is kept for the
        // queued run.
        if (force) {
            fUpdateForced = true;
        }
        if (fUpdateTriggered) {
            return;
        }
        fUpdateTriggered = true;
        getDisplay().asyncExec(new Runnable() {
            @Override
            public void run() {
                boolean forced = fUpdateForced;
                fUpdateForced = false;
                // buildParts runs inside the queued run, so the rebuild uses fFirstPart as it is
                // when the run executes, not when it was queued.
                setActiveParts(buildParts(), forced);
                fUpdateTriggered = false;
            }
        });
    }

    /**
     * Returns false before the first rebuild and after removeActiveParts, since fCurrentParts is
     * then null.
     */
    public final boolean isPartActive(GuidancePart part) {
        if (fCurrentParts == null) {
            return false;
        }
        return fCurrentParts.contains(part);
    }

    private void setAllParagraphsExpandedState(boolean expanded) {
        updateParts(true);
        for (GuidancePart part : fCurrentParts) {
            part.setAllParagraphsExpandedState(expanded);
        }
    }

    /**
     * An empty part list makes this method and areAllParagraphsCollapsed both return true, so both
     * toolbar actions end up disabled.
     */
    private boolean areAllParagraphsExpanded() {
        for (GuidancePart part : fCurrentParts) {
            if (!part.areAllParagraphsExpanded()) {
                return false;
            }
        }
        return true;
    }

    private boolean areAllParagraphsCollapsed() {
        for (GuidancePart part : fCurrentParts) {
            if (!part.areAllParagraphsCollapsed()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Controls are placed at their offset on the next paint. They also get the exit-maximized key
     * listener, as the text does.
     */
    public final void addEmbeddedControl(Control control, int textOffset, boolean addMargins, boolean fullWidth) {
        fPaintObjectListener.addControl(control, textOffset, addMargins, fullWidth);
        addExitMaximizedKeyListener(control);
    }

    /**
     * Undoes addEmbeddedControl.
     */
    public final void removeEmbeddedControl(Control control) {
        removeExitMaximizedKeyListener(control);
        fPaintObjectListener.removeControl(control);
    }

    /**
     * The frame is drawn on every paint until removeParagraphFrame is called with the same owner.
     */
    public final void addParagraphFrame(Object ownerObject, int offset, int length) {
        fParagraphsFrames.put(ownerObject, new ParagraphFrame(offset, length));
    }

    public final void removeParagraphFrame(Object ownerObject) {
        fParagraphsFrames.remove(ownerObject);
    }

    public ScriptDocument getDocument() {
        return fDocument;
    }

    public Plot getPlot() {
        return fPlot;
    }

    public Plot getPropertyContainer() {
        return fPropertyContainer;
    }

    public Plot getGlobalPlot() {
        return fGlobalPlotProvider.getCurrentPlot();
    }

    /**
     * Resolves the container's main-character reference by the ID of the document's main-character
     * option. It returns null when there is no container, no property, no value, or no document
     * character with that UUID.
     */
    ScriptElement getMainCharacter() {
        if (getPropertyContainer() == null) {
            return null;
        }
        ReferenceProperty property = (ReferenceProperty)getPropertyContainer().findProperty(
            fDocument.getMainCharacterOptionPropertyInfo().getID());
        if (property == null || property.getValue() == null) {
            return null;
        }
        UUID mainCharacterID = property.getValue();
        for (ScriptElement character : fDocument.getCharacters()) {
            if (character.getID().equals(mainCharacterID)) {
                return character;
            }
        }
        return null;
    }

    private void updateEditCharacterAction() {
        // The action is enabled only while a main character resolves to a Character.
        fEditCharacterAction.setEnabled(getMainCharacter() instanceof com.obrivik.model.Character);
    }

    private void updateCurveViewVisibility() {
        // Without a property container that has property 158 the curve is hidden. The curve shows
        // while that property differs from its default.
        Property curveProperty = fPropertyContainer != null ? fPropertyContainer.findProperty(PropertyIDs.OLD_LIVE_QUALITY) : null;
        boolean showCurve = curveProperty != null && !curveProperty.isDefaultValue();
        showPlotGraph(showCurve);
    }

    public ScriptElementSelectionProvider getSelectionProvider() {
        return fSelectionProvider;
    }

    public final Font getSmallFont() {
        return WidgetFactory.getSmallFont(this);
    }

    /**
     * Parts remove their content while fStyledText still exists. After that the mouse and paint
     * listeners, provider and document listeners, and property listener are detached, and the
     * colours are disposed.
     */
    @Override
    protected void disposed() {
        removeActiveParts();
        fFirstPart = null;

        if (fStyledText != null) {
            fStyledText.removePaintListener(fPaintObjectListener);
            fStyledText.removeListener(SWT.MouseDown, fMouseListener);
            fStyledText.removeListener(SWT.MouseDoubleClick, fMouseListener);
            fStyledText.removeListener(SWT.MouseUp, fMouseListener);
            fStyledText.removeListener(SWT.MouseMove, fMouseListener);
        }

        fGlobalPlotProvider.removePlotListener(this);
        fLocalPlotProvider.removePlotListener(this);
        fDocument.removePropertyListener(fMainPlotListener);
        fDocument.removeListener(fDocumentListener);

        fParagraphFrameOutline.dispose();
        fParagraphFrameFill.dispose();

        if (fPropertyContainer != null) {
            fPropertyContainer.removePropertyListener(fPropertyListener);
        }

        super.disposed();
    }

    /**
     * Each part removes what it added to the text, such as embedded controls and frames.
     * fCurrentParts is left null afterwards.
     */
    private void removeActiveParts() {
        if (fCurrentParts != null) {
            for (GuidancePart part : fCurrentParts) {
                part.removeContent(fStyledText);
            }
            fCurrentParts.clear();
            fCurrentParts = null;
        }
    }

    private void setActiveParts(List<GuidancePart> newParts, boolean force) {
        if (isDisposed()) {
            return;
        }
        // An equal list, compared element by element, is not rebuilt unless forced.
        if (!force && fCurrentParts != null && newParts != null && fCurrentParts.equals(newParts)) {
            return;
        }

        // The scroll position and caret are saved so the rebuild does not move the view. Redraw
        // and the scrollbar stay off until the new text is in place.
        int topPixel = fStyledText.getTopPixel();
        int caretOffset = fStyledText.getCaretOffset();
        fStyledText.setRedraw(false);
        fStyledText.getVerticalBar().setVisible(false);

        removeActiveParts();
        fCurrentParts = newParts;

        fStyledText.setAlignment(SWT.LEFT);
        fStyledText.setText("");
        fStyledText.setFont(getFont());
        StringBuilder text = new StringBuilder(4096);
        List<StyleRange> styleRangeList = new ArrayList<StyleRange>(128);
        List<BulletInfo> bulletList = new ArrayList<BulletInfo>(32);

        if (newParts != null) {
            for (GuidancePart part : fCurrentParts) {
                part.addContent(fStyledText, text, styleRangeList, bulletList);
            }
        }
        // add empty lines at the end
        text.append("\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n");
        fStyledText.setText(text.toString());
        int nLines = fStyledText.getLineCount();
        // Every line is indented by kTextMargin, including wrapped continuations.
        fStyledText.setLineIndent(0, nLines, kTextMargin);
        fStyledText.setLineWrapIndent(0, nLines, kTextMargin);
        // Style ranges are applied after setText, which resets styling in StyledText.
        fStyledText.setStyleRanges(styleRangeList.toArray(new StyleRange[styleRangeList.size()]));

        for (BulletInfo bulletInfo : bulletList) {
            int line = fStyledText.getLineAtOffset(bulletInfo.offset);
            fStyledText.setLineBullet(line, 1, bulletInfo.bullet);
            // Bulleted lines get a wider wrap indent. At scale 1 with a margin of 20, that is 40 +
            // 20 = 60 pixels.
            fStyledText.setLineWrapIndent(line, 1, kBulletInset + kTextMargin);
        }
        // Called directly because the text was just replaced. It also clears any refresh queued by
        // the modify event.
        updateSearchResults();

        fStyledText.getVerticalBar().setVisible(true);
        fStyledText.setTopPixel(topPixel);
        fStyledText.setCaretOffset(caretOffset);
        fStyledText.setRedraw(true);

        fExpandAllAction.setEnabled(!areAllParagraphsExpanded());
        fCollapseAllAction.setEnabled(!areAllParagraphsCollapsed());
    }

    private void initGuidanceParts() {
        fFirstPart = null;
        // An archived container, the document itself, or no container at all counts as no plot.
        // For example, an archived subplot gets no-plot guidance.
        boolean isPlot = fPropertyContainer != null && !fPropertyContainer.getValue(PropertyIDs.ARCHIVE, false) && !(fPropertyContainer instanceof ScriptDocument);

        boolean guidanceSubPlotsEnabled =
            (ObriVik.getFeatureSet().getEnabledFeatures() & 0x400) != 0;

        // Feature bit 0x400 picks between the full and reduced builders for the no-plot and
        // main-plot cases. Any other plot always uses the sub-plot builder.
        if (!isPlot) {
            if (guidanceSubPlotsEnabled) {
                fFirstPart = fGuidanceBuilderNoPlot.getFirstPart();
            }
            else {
                fFirstPart = fGuidanceBuilderNoPlotReduced.getFirstPart();
            }
        }
        else if (fPropertyContainer == fDocument.getMainPlot()) {
            if (guidanceSubPlotsEnabled) {
                fFirstPart = fGuidanceBuilderMainPlot.getFirstPart();
            }
            else {
                fFirstPart = fGuidanceBuilderReduced.getFirstPart();
            }
        }
        else {
            fFirstPart = fGuidanceBuilderSubPlot.getFirstPart();
        }
    }
}
