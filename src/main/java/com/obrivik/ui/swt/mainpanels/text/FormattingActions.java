/*
 * Builds and manages the text-formatting toolbar for a script document, adding screenplay
 * paragraph-style actions, a paragraph-style combo, an auto-format toggle and annotation and
 * footnote menus to the font, color, alignment and indent actions inherited from
 * ProxyFormattingActions. A TextGenerator must be attached through setTextGenerator; most actions
 * forward to it and report the paragraph style at the caret back through updateActions.
 * updateActions caches the last element part and style, then shows or hides groups of toolbar
 * items to suit that part and refreshes the toolbar only when something changed. The auto-format
 * on/off state is static and persisted, so it is shared by every instance, and each
 * AutoFormatAction keeps its checkbox in step through a listener. cycleNextStyle and getNextStyle
 * choose which screenplay style should follow another.
 */
package com.obrivik.ui.swt.mainpanels.text;

import com.obrivik.i18n.I18n;
import com.obrivik.model.DocumentType;
import com.obrivik.model.PropertyIDs;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.textsettings.DefaultTextSettings;
import com.obrivik.model.textsettings.ParagraphSettingsSpec;
import com.obrivik.model.textsettings.ScriptTextSettings;
import com.obrivik.model.textsettings.TextSettings;
import com.obrivik.text.style.CharacterStyle;
import com.obrivik.text.style.ParagraphStyle;
import com.obrivik.textengine.CapsStyle;
import com.obrivik.ui.swt.ObriVik;
import com.obrivik.ui.swt.Messages;
import com.obrivik.ui.swt.OneTimeInfos;
import com.obrivik.ui.swt.mainpanels.text.dialogs.AutoformattingInfoDialog;
import com.obrivik.ui.swt.mainpanels.text.generators.ScriptTextGenerator;
import com.obrivik.ui.swt.mainpanels.text.generators.TextGenerator;
import com.obrivik.ui.swt.mainpanels.text.parts.ElementTextPart;
import com.obrivik.ui.swt.mainpanels.util.ProxyFormattingActions;
import com.obrivik.ui.swt.pagedtext.PagedText;
import com.obrivik.ui.swt.text.TextEditor;
import com.obrivik.ui.swt.util.DrawablePopupCombo;
import com.obrivik.ui.swt.util.IconAction;
import com.obrivik.ui.swt.util.KeyboardChoicePopup;
import com.obrivik.ui.swt.util.KeyboardChoiceView;
import com.obrivik.ui.swt.util.ProxyAction;
import com.obrivik.ui.swt.util.ToolBarMenuManager;
import com.obrivik.ui.swt.util.ToolTipUtils;
import com.obrivik.ui.swt.util.WidgetFactory;
import com.obrivik.util.ListenerList;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ControlContribution;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.MessageBox;

/**
 * Holds the toolbar contributions for one ScriptDocument. Per-instance state such as the current
 * generator and the last caret style sits beside static auto-format state that every instance
 * shares.
 */
@SuppressWarnings("synthetic-access") public class FormattingActions extends ProxyFormattingActions {
    
    /**
     * Callback fired by AutoFormatSetting only when the global flag actually changes value, never
     * when it is set to the value it already has.
     */
    public interface AutoFormatSettingListener {
        public void autoFormattingEnabled(boolean enabled);
    }
    
    private final I18n fI18n;
    private final ScriptDocument fDocument;

    /**
     * Checkbox that mirrors the global auto-format flag; it registers itself as a global listener
     * when built and is unregistered in dispose.
     */
    private final AutoFormatAction fAutoFormatAction;
    /**
     * Static and therefore shared across every instance; updateAutoFormatActivationTime stamps it
     * with System.currentTimeMillis() each time the global setting is written.
     */
    private static long sAutoFormatActivationTime = 0L;
    /**
     * Created during class initialization, so the persisted flag is read once, the first time this
     * class is used.
     */
    private static final AutoFormatSetting sGlobalAutoformatSetting = new AutoFormatSetting();
    
    /**
     * When true, script styles appear as separate toolbar icons and the combo is hidden for parts
     * that support script styles. When false, only the combo offers them.
     */
    private boolean fShowScriptStylesAsIcons;

    /**
     * Radio actions for the screenplay paragraph styles. fTextAction is special: its label and
     * style come from the current TextGenerator's default style, not from a fixed spec.
     */
    private final ParagraphStyleAction fTextAction;
    private final ParagraphStyleAction fGeneralAction;
    private final ParagraphStyleAction fActionAction;
    private final ParagraphStyleAction fNameAction;
    private final ParagraphStyleAction fParentheticalAction;
    private final ParagraphStyleAction fDialogAction;
    private final ParagraphStyleAction fTransitionAction;
    private final ParagraphStyleAction fShotAction;

    /**
     * Wraps the caller's reset action so it can sit on this toolbar and be enabled or disabled
     * here.
     */
    private final ProxyAction fResetFormattingAction;
    private final Action fInsertAnnotationAction;
    private final Action fInsertFootnoteAction;
    private final Action fShowFootnoteSettingsAction;
    /**
     * The seven script-style actions shown as toolbar icons; fTextAction is left out and is
     * reachable only through getNormalAction, keyboard shortcuts and the combo.
     */
    private final Action[] fTextElementActions;
    private final ToolBarMenuManager fAnnotationMenu;
    private final ToolBarMenuManager fFootnoteMenu;
    
    /**
     * Toolbar slot that creates the paragraph-style combo lazily, when the toolbar builds its
     * controls. Until then fParagraphStyleSelection stays null, so every use of it checks for null
     * and for disposal first.
     */
    private final ControlContribution fTextElementItem;
    private ParagraphStyleSelection fParagraphStyleSelection;
    private TextGenerator fTextGenerator;
    
    /**
     * Cache of the last values passed to updateActions. Setting fLastParagraphStyle to null makes
     * the next non-forced update with a real style differ from the cache, so the update runs
     * instead of returning early.
     */
    private ParagraphStyle fLastParagraphStyle;
    private ElementTextPart fLastElementPart;

    /**
     * Flag that enables AutoFormat/Script Paragraph styles.
     * @see #updateTextFormatActions(TextEditor, int)
     * @see #updateTextFormatActions(TextEditor)
     */
    public final static int ENABLE_SCRIPT = 1 << 10;

    /**
     * Builds every action up front from the document's script text settings. The three
     * caller-supplied actions are only placed in menus or proxied; only resetAction is read here,
     * to borrow its label.
     */
    FormattingActions(ScriptDocument doc, Action annotationAction, Action footnoteAction, Action resetAction) {
        super(doc.getI18n());
        fI18n = doc.getI18n();
        fDocument = doc;
        
        final ScriptTextSettings scriptTextSettings = fDocument.getScriptTextSettings();

        // NOTE: The normal paragraph style of Screenplays is of type "Action",
        // so we display it as the "Action" action.
        fTextAction = new ParagraphStyleAction(
                fI18n.format(ScriptTextSettings.kScriptSpec.label),
                "default", //$NON-NLS-1$
                "text action",  //$NON-NLS-1$
                null)
        {

            // Falls back to the spec label until a generator is attached, because the default
            // style and its label depend on the generator.
            public String getText() {
                if (fTextGenerator != null) {
                    return fTextGenerator.getDefaultParagraphStyleLabel();
                }
                // When not initialized at least we will display this default label.
                return super.getText();
            }

            // Requires a TextGenerator to be set; the style is looked up on every call, so it
            // follows whichever generator is attached at the moment.
            public ParagraphStyle getParagraphStyle()
            {
                return fTextGenerator.getDefaultParagraphStyle();
            }
            
        };
        fGeneralAction = new ParagraphStyleAction(
                ScriptTextSettings.kGeneralSpec,
                scriptTextSettings);
        fActionAction = new ParagraphStyleAction(
                ScriptTextSettings.kScriptSpec,
                scriptTextSettings);
        fParentheticalAction = new ParagraphStyleAction(
                ScriptTextSettings.kParentheticalSpec,
                scriptTextSettings);
        fNameAction = new ParagraphStyleAction(
                ScriptTextSettings.kDialogNameSpec,
                scriptTextSettings);
        fDialogAction = new ParagraphStyleAction(
                ScriptTextSettings.kDialogSpec,
                scriptTextSettings);
        fTransitionAction = new ParagraphStyleAction(
                ScriptTextSettings.kTransitionSpec,
                scriptTextSettings);
        fShotAction = new ParagraphStyleAction(
                ScriptTextSettings.kShotSpec,
                scriptTextSettings);
        fAutoFormatAction = new AutoFormatAction();
        
        // keys[i] becomes the shortcut character for scriptActions[i], so both arrays must stay in
        // the same order and be the same length; the length check below throws at construction if
        // they drift apart.
        char[] keys = { '0', '2', '2', '3', '4', '5', '6', '7' };
        Action[] scriptActions = new Action[] {
                fGeneralAction, fActionAction, fTextAction, fNameAction,
                fParentheticalAction, fDialogAction, fTransitionAction, fShotAction
        };
        if (keys.length != scriptActions.length) {
            throw new RuntimeException();
        }
        for (int i=0; i < keys.length; ++i) {
            Action action = scriptActions[i];
            char key = keys[i];
            // Each action is bound to SWT.MOD1 plus its key, and its id doubles as the command
            // definition id, so the shortcut is shown in its tooltip and can be bound to a
            // command.
            action.setAccelerator(SWT.MOD1 | key);
            action.setActionDefinitionId(action.getId());
            ToolTipUtils.appendShortcutsToToolTips(action);
        }
        
        // Runs when the toolbar realizes the item, which can be long after construction or again
        // after the toolbar is rebuilt. Each call replaces fParagraphStyleSelection with a new
        // combo.
        fTextElementItem = new ControlContribution("text element") { //$NON-NLS-1$
            protected Control createControl(Composite parent)
            {
                int style = 0;
                if (ObriVik.runsOnMacOSX())
                {
                    // Extra popup style bit used on Mac OS X.
                    style |= 0x40000;
                }
                // The combo is filled immediately from the current generator and cached style, so
                // a toolbar built after setTextGenerator still starts with the right entries.
                fParagraphStyleSelection = new ParagraphStyleSelection(parent, style);
                int gap = WidgetFactory.getScaledSize(0);
                fParagraphStyleSelection.setMargins(0, gap);
                // Fixed width for the paragraph style combo.
                int width = WidgetFactory.getScaledSize(160);
                // Setting the minimum and maximum to the same scaled width keeps the combo a fixed
                // size whatever label is selected.
                fParagraphStyleSelection.setMinWidth(width);
                fParagraphStyleSelection.setMaxWidth(width);

                updateTextElementSelection();

                return fParagraphStyleSelection;
            }
        };
        
        // The proxy borrows the caller's label but uses its own icon key; runs are delegated to
        // resetAction through setProxiedAction.
        fResetFormattingAction = new ProxyAction(resetAction.getText(), "edit clear"); //$NON-NLS-1$
        fResetFormattingAction.setProxiedAction(resetAction);
        
        /* Annotation Actions */
        
        fInsertAnnotationAction = new IconAction(
                fI18n.format(Messages.TEXTS_ANNOTATION_INSERT),
                "insert annotation", //$NON-NLS-1$
                "note add") //$NON-NLS-1$
        {
            // Does nothing while no generator is attached, so the shortcut is harmless before
            // setTextGenerator is called.
            public void run()
            {
                if (fTextGenerator != null)
                    fTextGenerator.insertAnnotation();
            }
        };
        // Bound to MOD1+T and given its id as the command definition id, the same pattern the
        // style shortcuts use.
        fInsertAnnotationAction.setAccelerator(SWT.MOD1 | 'T');
        fInsertAnnotationAction.setActionDefinitionId(
                fInsertAnnotationAction.getId());
        
        /* Footnote Actions */
        
        fInsertFootnoteAction = new IconAction(
                fI18n.format(Messages.TEXTS_FOOTNOTE_INSERT),
                "insert footnote", //$NON-NLS-1$
                "footnote add") //$NON-NLS-1$
        {
            public void run()
            {
                if (fTextGenerator != null)
                    fTextGenerator.insertFootnote();
            }
        };
        // MOD1 together with MOD3 plus F opens a footnote; MOD3 is SWT's third modifier, usually
        // Alt.
        fInsertFootnoteAction.setAccelerator(SWT.MOD1 | SWT.MOD3 | 'F');
        fInsertFootnoteAction.setActionDefinitionId(fInsertFootnoteAction.getId());
        
        ToolTipUtils.appendShortcutsToToolTips(fInsertAnnotationAction, fInsertFootnoteAction);

        // Plain push button with no icon or shortcut, used only as an entry in the footnote menu.
        fShowFootnoteSettingsAction = new Action(fI18n.format(Messages.TEXTS_FOOTNOTE_SETTINGS), IAction.AS_PUSH_BUTTON) {
            public void run()
            {
                if (fTextGenerator != null)
                    fTextGenerator.showFootnoteSettings();
            }
        };

        // Dropdown toolbar menus. The insert action goes first and the caller's own annotation or
        // footnote action follows, so both are reachable from one toolbar button.
        fAnnotationMenu = new ToolBarMenuManager(
                fI18n.format(Messages.TEXTS_ANNOTATIONS),
                "note menu", "notes", false);  //$NON-NLS-1$//$NON-NLS-2$
        fAnnotationMenu.add(fInsertAnnotationAction);
        fAnnotationMenu.add(annotationAction);
        
        fFootnoteMenu = new ToolBarMenuManager(
                fI18n.format(Messages.TEXTS_FOOTNOTES),
                "footnote menu", "footnote", false);  //$NON-NLS-1$//$NON-NLS-2$
        fFootnoteMenu.add(fInsertFootnoteAction);
        fFootnoteMenu.add(footnoteAction);
        fFootnoteMenu.add(fShowFootnoteSettingsAction);

        // Same order as the toolbar icons; addActions adds them in this order and
        // showScriptStyleActions hides or shows them together.
        fTextElementActions = new Action[] {
                fGeneralAction, fActionAction, fNameAction,
                fParentheticalAction, fDialogAction, fTransitionAction, fShotAction
        };
    }
    
    public final Action getAutoFormatAction() {
        return fAutoFormatAction;
    }

    /**
     * Returns the shared static timestamp, so every instance reports the same moment of the last
     * global auto-format write; it stays 0 until the first write.
     */
    public final long getAutoFormatActivationTime() {
        return sAutoFormatActivationTime;
    }

    /**
     * Enables/Disables auto-formatting for all TextEditor instances.
     */
    public static void setGlobalAutoFormatEnabled(boolean enabled) {
        // The timestamp is refreshed even when the value does not change, because setEnabled
        // returns early only after that check inside AutoFormatSetting, while the stamp below
        // always runs.
        sGlobalAutoformatSetting.setEnabled(enabled);
        updateAutoFormatActivationTime();
    }

    public static boolean getGlobalAutoFormatEnabled() {
        return sGlobalAutoformatSetting.getEnabled();
    }

    public static void addGlobalAutoFormatListener(AutoFormatSettingListener listener) {
        sGlobalAutoformatSetting.addListener(listener);
    }

    public static void removeGlobalAutoFormatListener(AutoFormatSettingListener listener) {
        sGlobalAutoformatSetting.removeListener(listener);
    }

    /**
     * Public so that other code can mark auto-formatting as freshly activated without changing the
     * flag.
     */
    public static void updateAutoFormatActivationTime() {
        sAutoFormatActivationTime = System.currentTimeMillis();
    }

    /**
     * Returns the action whose label and style follow the generator's default paragraph style,
     * which the constructor comments identify as the Action style for screenplays.
     */
    public final Action getNormalAction()
    {
        return fTextAction;
    }

    public final Action getGeneralAction() {
        return fGeneralAction;
    }

    public final Action getActionAction() {
        return fActionAction;
    }

    public final Action getNameAction() {
        return fNameAction;
    }

    public final Action getParentheticalAction() {
        return fParentheticalAction;
    }

    public final Action getDialogAction() {
        return fDialogAction;
    }

    public final Action getTransitionAction() {
        return fTransitionAction;
    }

    public final Action getShotAction() {
        return fShotAction;
    }

    public final Action getInsertAnnotationAction() {
        return fInsertAnnotationAction;
    }

    public final Action getInsertFootnoteAction() {
        return fInsertFootnoteAction;
    }
    
    /**
     * These getters return the style object held by each action. For the normal style a generator
     * must already be attached, since fTextAction fetches it from the generator.
     */
    public final ParagraphStyle getNormalStyle()
    {
        return fTextAction.getParagraphStyle();
    }

    public final ParagraphStyle getGeneralStyle() {
        return fGeneralAction.getParagraphStyle();
    }

    public final ParagraphStyle getActionStyle() {
        return fActionAction.getParagraphStyle();
    }

    public final ParagraphStyle getParentheticalStyle() {
        return fParentheticalAction.getParagraphStyle();
    }
    
    public final ParagraphStyle getDialogNameStyle() {
        return fNameAction.getParagraphStyle();
    }
    
    public final ParagraphStyle getDialogStyle() {
        return fDialogAction.getParagraphStyle();
    }
    
    public final ParagraphStyle getTransitionStyle() {
        return fTransitionAction.getParagraphStyle();
    }
    
    public final ParagraphStyle getShotStyle() {
        return fShotAction.getParagraphStyle();
    }
    
    /**
     * Matches through styleIsDerivedFrom, so a style counts when its named ancestor equals the
     * reference style, not only when it is that exact style.
     */
    public final boolean isNormalStyle(ParagraphStyle style)
    {
        return styleIsDerivedFrom(style, getNormalStyle());
    }

    public final boolean isGeneralStyle(ParagraphStyle style)
    {
        return styleIsDerivedFrom(style, getGeneralStyle());
    }
    
    public final boolean isActionStyle(ParagraphStyle style)
    {
        return styleIsDerivedFrom(style, getActionStyle());
    }
    
    public final boolean isParentheticalStyle(ParagraphStyle style)
    {
        return styleIsDerivedFrom(style, getParentheticalStyle());
    }

    public final boolean isDialogNameStyle(ParagraphStyle style)
    {
        return styleIsDerivedFrom(style, getDialogNameStyle());
    }

    public final boolean isDialogStyle(ParagraphStyle style)
    {
        return styleIsDerivedFrom(style, getDialogStyle());
    }
    
    public final boolean isTransitionStyle(ParagraphStyle style)
    {
        return styleIsDerivedFrom(style, getTransitionStyle());
    }
    
    public final boolean isShotStyle(ParagraphStyle style)
    {
        return styleIsDerivedFrom(style, getShotStyle());
    }

    /**
     * Returns false when either argument is null. getNamedAncestor is compared with equals, so
     * derived styles count as their named base; for example, a custom style whose named ancestor
     * is the Dialog style is reported as a dialog style.
     */
    private static boolean styleIsDerivedFrom(ParagraphStyle style, ParagraphStyle ancestorStyle)
    {
        if (style == null || ancestorStyle == null) {
            return false;
        }
        return ancestorStyle.equals(style.getNamedAncestor());
    }
    
    /**
     * Repeat calls with the same manager are ignored. Attaching a manager refreshes item
     * visibility from the cached part and style. Detaching with null disposes both dropdown menus.
     */
    public void setToolBarManager(ToolBarManager manager)
    {
        if (fToolBarManager == manager) return;
        super.setToolBarManager(manager);
        if (fToolBarManager != null) updateActions();
        else {
            fAnnotationMenu.dispose();
            fFootnoteMenu.dispose();
        }
    }

    /**
     * Switching generators resets the cached style to null and reads the part under the caret from
     * the new generator. textGen must be non-null unless it equals the current generator, because
     * it is dereferenced straight away.
     */
    public final void setTextGenerator(TextGenerator textGen)
    {
        if (textGen == fTextGenerator) return;
        fTextGenerator = textGen;
        // Points the inherited font and color actions at the new generator's editor before any
        // visibility update runs.
        setTextEditor(fTextGenerator.getEditor());

        fLastElementPart = fTextGenerator.getTextPartAtCaret();
        fLastParagraphStyle = null;
        
        // Without a toolbar only the caches are updated; setToolBarManager later replays them
        // through updateActions().
        if (fToolBarManager == null) return;

        // Forced, because the cached part may equal the new one while the generator behind the
        // combo has changed.
        updateActions(null, fLastElementPart, true);
        updateTextElementSelection();
        updateFontNameSizeWidget(fTextGenerator.getEditor());
    }
    
    /**
     * The new mode takes effect only on the next updateActions call, which the cleared cache makes
     * sure will not be skipped.
     */
    public final void setShowScriptStylesAsIcons(boolean showAsIcons) {
        if (fShowScriptStylesAsIcons != showAsIcons) {
            fShowScriptStylesAsIcons = showAsIcons;
            
            // This ensures a paragraph style update on the next cursor move.
            fLastParagraphStyle = null;
        }
    }
    
    public final boolean getShowScriptStylesAsIcons() {
        return fShowScriptStylesAsIcons;
    }

    /**
     * The helpers below report whether any toolbar item's visibility actually changed, so
     * updateActions can decide whether a toolbar refresh is needed.
     */
    private boolean setAutoformatActionVisible(ToolBarManager manager, boolean visible)
    {
        return setItemVisible(manager, fAutoFormatAction.getId(), visible);
    }

    private boolean showScriptStyleActions(ToolBarManager manager, boolean visible)
    {
        return setItemsVisible(manager, fTextElementActions, visible);
    }

    /**
     * Returns false for a null part and for the three title-page property IDs. A part that
     * supports script styles hides the combo only in icon mode; every other part shows it.
     */
    private boolean showParagraphStyleCombo(ElementTextPart part) {
        if (part == null) return false;
        
        // These text property kinds never show the combo.
        switch (part.getTextPropertyID()) {
        case PropertyIDs.TITLE_PAGE_EXPOSE:
        case PropertyIDs.TITLE_PAGE_TREATMENT:
        case PropertyIDs.TITLE_PAGE_SCRIPT:
            return false;
        default:
            if (part.supportsScriptParagraphStyles()) {
                if (fShowScriptStylesAsIcons) {
                    return false;
                }
            }
        }
        return true;
    }
    
    private boolean setParagraphStyleActionsVisible(ToolBarManager manager, boolean visible) {
        return setItemVisible(manager, fTextElementItem.getId(), visible);
    }

    /**
     * Order of insertion is the toolbar layout: script-style icons, combo and auto-format, then
     * font and toggles, reset, insert and menus, alignments, indents. The named separators group
     * these sections.
     */
    protected void addActions(ToolBarManager manager)
    {
        manager.add(new Separator("text elements")); //$NON-NLS-1$
        for (Action action : fTextElementActions) {
            manager.add(action);
        }
        manager.add(fTextElementItem);
        manager.add(fAutoFormatAction);
        
        manager.add(new Separator("formatting")); //$NON-NLS-1$

        manager.add(fFontNameSizeItem);
        // The extra separator is added only when a scaled size of zero comes back as zero.
        if (WidgetFactory.getScaledSize(0) == 0) {
            // Separate the font widget from the toggle buttons.
            manager.add(new Separator("toggle-icons")); //$NON-NLS-1$
        }
        manager.add(fBoldAction);
        manager.add(fItalicAction);
        fUnderlineColorActionManager.addActions(manager);
        fStrikeThroughColorActionManager.addActions(manager);
        manager.add(fAllCapsAction);
        fForegroundColorActionManager.addActions(manager);
        fBackgroundColorActionManager.addActions(manager);
        
        // This null check can never fail, because the constructor always assigns the field.
        if (fResetFormattingAction != null) {
            manager.add(fResetFormattingAction);
        }
        
        manager.add(new Separator("insert")); //$NON-NLS-1$
        manager.add(fInsertImageAction);

        manager.add(fAnnotationMenu);
        manager.add(fFootnoteMenu);
        
        manager.add(new Separator("alignments")); //$NON-NLS-1$

        for (Action action : fAlignmentActions) {
            manager.add(action);
        }
        
        manager.add(new Separator("indents")); //$NON-NLS-1$

        for (Action action : fIndentsActions) {
            manager.add(action);
        }
    }
    
    /**
     * Fills a keyboard popup with the styles the combo currently holds that the generator still
     * offers. Nothing is added if the combo was never created or has been disposed.
     */
    public final void addParagraphActions(
            TextGenerator gen, KeyboardChoicePopup keyView)
    {
        if (fParagraphStyleSelection == null
                || fParagraphStyleSelection.isDisposed()) {
            return;
        }
        for (ParagraphStyleAction action : fParagraphStyleSelection.getStyleActions()) {
            // Offering is checked with the attached fTextGenerator, while the default style is
            // compared by identity with gen's. The default entry is swapped for gen's
            // line-break-inserting variant so choosing it behaves like that popup action.
            if (fTextGenerator.offerParagraphStyle(action.getParagraphStyle().getName())) {
                if (action.getParagraphStyle() == gen.getDefaultParagraphStyle()) {
                    keyView.addItem(gen.getLineBreakInsertingNormalStylePopupAction());
                }
                else {
                    keyView.addItem(action);
                }
            }
        }
    }
    
    /**
     * Public entry for caret moves; it is not forced, so a repeat of the cached part and style
     * does nothing.
     */
    public final void updateActions(ParagraphStyle paraStyle, ElementTextPart elementPart)
    {
        updateActions(paraStyle, elementPart, false);
    }
    
    /**
     * Replays the cached state with force, used when a toolbar manager is attached.
     */
    private void updateActions() {
        updateActions(fLastParagraphStyle, fLastElementPart, true);
    }

    private void updateActions(
            ParagraphStyle paraStyle,
            ElementTextPart part,
            boolean force)
    {
        // Both checks compare references, so an equal but distinct style or part still counts as a
        // change.
        if (!force) {
            if (fLastElementPart == part && paraStyle == fLastParagraphStyle) {
                return;
            }
        }
        // The cache is written before the toolbar check, so an update received while detached is
        // applied once a toolbar is attached.
        fLastElementPart = part;
        fLastParagraphStyle = paraStyle;
        
        if (fToolBarManager == null) return;

        boolean update = false;

        // A null part disables every script-related item. Script support hides the indent actions
        // and shows the auto-format toggle, and the style icons appear only in icon mode.
        boolean enableScriptActions =
            fLastElementPart != null && fLastElementPart.supportsScriptParagraphStyles();

        if (setAutoformatActionVisible(fToolBarManager, enableScriptActions)) {
            update = true;
        }

        if (showScriptStyleActions(fToolBarManager,
                fShowScriptStylesAsIcons && enableScriptActions)) {
            update = true;
        }

        // Enabled state and radio checks are updated on every pass, even when no visibility
        // changed.
        updateScriptActions(paraStyle, enableScriptActions);
        
        if (setAlignmentActionsVisible(fToolBarManager, true)) {
            update = true;
        }

        // Only show Indent actions for non-script styles.
        if (setIndentActionsVisible(fToolBarManager, !enableScriptActions)) {
            update = true;
        }

        // The combo's entries are rebuilt only while it is shown, so a hidden combo keeps stale
        // entries until it is shown again.
        boolean showParaCombo = showParagraphStyleCombo(fLastElementPart);
        if (setParagraphStyleActionsVisible(fToolBarManager, showParaCombo)) {
            update = true;
        }
        if (showParaCombo
                && fParagraphStyleSelection != null
                && !fParagraphStyleSelection.isDisposed())
        {
            fParagraphStyleSelection.update(fLastParagraphStyle);
        }

        // Font name, size and related actions appear only for parts that allow font changes; a
        // null part hides them.
        boolean enableShowFormatting =
            fLastElementPart != null && fLastElementPart.supportsFontChanges();
        
        if (setFontFormattingActionsVisible(fToolBarManager, enableShowFormatting)) {
            update = true;
        }

        // A single forced toolbar update covers all the visibility changes above, and none is made
        // when nothing moved.
        if (update) {
            fToolBarManager.update(true);
        }
    }

    /**
     * Enables or disables all nine script controls together, including the normal-style action and
     * the auto-format toggle.
     */
    public final void setScriptActionsEnabled(boolean enable)
    {
        fAutoFormatAction.setEnabled(enable);

        fTextAction.setEnabled(enable);
        fGeneralAction.setEnabled(enable);
        fActionAction.setEnabled(enable);
        fParentheticalAction.setEnabled(enable);
        fNameAction.setEnabled(enable);
        fDialogAction.setEnabled(enable);
        fTransitionAction.setEnabled(enable);
        fShotAction.setEnabled(enable);
    }

    /**
     * Also enables or disables the reset, insert and combo controls. The combo is touched only
     * while it exists and is not disposed.
     */
    public void setExtraFormattingActionsEnabled(boolean enable) {
        super.setExtraFormattingActionsEnabled(enable);
        fResetFormattingAction.setEnabled(enable);
        fInsertAnnotationAction.setEnabled(enable);
        fInsertFootnoteAction.setEnabled(enable);
        if (fParagraphStyleSelection != null && !fParagraphStyleSelection.isDisposed()) {
            fParagraphStyleSelection.setEnabled(enable);
        }
    }

    /**
     * Radio check state is computed per action by walking the parent chain of paraStyle; a null
     * style unchecks all eight.
     */
    private void updateScriptActions(
        ParagraphStyle paraStyle,
        boolean enable)
    {
        setScriptActionsEnabled(enable);

        fTextAction.setChecked(paraStyle);
        fGeneralAction.setChecked(paraStyle);
        fActionAction.setChecked(paraStyle);
        fParentheticalAction.setChecked(paraStyle);
        fNameAction.setChecked(paraStyle);
        fDialogAction.setChecked(paraStyle);
        fTransitionAction.setChecked(paraStyle);
        fShotAction.setChecked(paraStyle);
    }

    /**
     * Uses the default flag set 1031. Because (1031 & ENABLE_SCRIPT) is non-zero, script actions
     * are enabled whenever the editor is non-null.
     */
    public final void updateTextFormatActions(TextEditor editor)
    {
        updateTextFormatActions(editor, 1031);
    }
    
    public final void updateTextFormatActions(TextEditor editor, int flags)
    {
        super.updateTextFormatActions(editor, flags);
        
        // A null editor always disables the script actions, whatever flags are passed.
        setScriptActionsEnabled(
                editor != null && ((flags & ENABLE_SCRIPT) != 0));
    }

    /**
     * Chooses the style to switch to when the style being replaced is toParaStyle and the context
     * style is fromParaStyle, so calling it again with its own result rotates through a fixed
     * ring. Example: with a Dialog context, Parenthetical leads to Normal, then Name, Transition,
     * Dialog and back to Parenthetical. With a Name context the ring is Dialog, Parenthetical,
     * Dialog. With any context not listed, Normal, Name, Transition, Normal.
     */
    public final ParagraphStyle cycleNextStyle(ParagraphStyle fromParaStyle, ParagraphStyle toParaStyle)
    {
        ParagraphStyle nextStyle;
        
        if (isTransitionStyle(fromParaStyle)) {
            if (isNormalStyle(toParaStyle)) {
                nextStyle = getDialogNameStyle();
            }
            else {
                nextStyle = getNormalStyle();
            }
        }
        else if (isDialogNameStyle(fromParaStyle)) {
            if (isDialogStyle(toParaStyle)) {
                nextStyle = getParentheticalStyle();
            }
            else {
                nextStyle = getDialogStyle();
            }
        }
        else if (isDialogStyle(fromParaStyle)) {
            if (isParentheticalStyle(toParaStyle)) {
                nextStyle = getNormalStyle();
            }
            else if (isNormalStyle(toParaStyle)) {
                nextStyle = getDialogNameStyle();
            }
            else if (isDialogNameStyle(toParaStyle)) {
                nextStyle = getTransitionStyle();
            }
            else if (isTransitionStyle(toParaStyle)) {
                nextStyle = getDialogStyle(); 
            }
            else {
                nextStyle = getParentheticalStyle();
            }
        }
        else if (isParentheticalStyle(fromParaStyle)) {
            if (isDialogStyle(toParaStyle)) {
                nextStyle = getNormalStyle();
            }
            else if (isNormalStyle(toParaStyle)) {
                nextStyle = getDialogNameStyle();
            }
            else if (isDialogNameStyle(toParaStyle)) {
                nextStyle = getTransitionStyle();
            }
            else {
                nextStyle = getDialogStyle();
            }
        }
        else {
            if (isNormalStyle(toParaStyle)) {
                nextStyle = getDialogNameStyle();
            }
            else if (isDialogNameStyle(toParaStyle)) {
                nextStyle = getTransitionStyle();
            }
            else {
                nextStyle = getNormalStyle();
            }
        }
        return nextStyle;
    }
    
    /**
     * Chains are tested in this order, so a style derived from several reference styles takes the
     * first match. Transition and any unmatched style, including null, lead to the normal style.
     */
    public final ParagraphStyle getNextStyle(ParagraphStyle paraStyle) {
        // The proposed cycle is as follows:
        // - Normal -> Name (a name will follow anyway)
        // - Name   -> Dialog
        // - Dialog -> Parenthetical
        // - Parenthetical -> Dialog
        ParagraphStyle nextStyle;
        if (isNormalStyle(paraStyle)) {
            nextStyle = getDialogNameStyle();
        }
        else if (isTransitionStyle(paraStyle)) {
            nextStyle = getNormalStyle();
        }
        else if (isDialogNameStyle(paraStyle)) {
            nextStyle = getDialogStyle();
        }
        else if (isDialogStyle(paraStyle)) {
            nextStyle = getParentheticalStyle();
        }
        else if (isParentheticalStyle(paraStyle)) {
            nextStyle = getDialogStyle();
        }
        else {
            // in all other cases
            nextStyle = getNormalStyle();
        }
        return nextStyle;
    }
    
    /**
     * Reloads the combo's entries from the current generator, then selects the cached style; it
     * does nothing before the combo exists or after it is disposed.
     */
    private void updateTextElementSelection()
    {
        if (fParagraphStyleSelection == null || fParagraphStyleSelection.isDisposed()) {
            return;
        }
        fParagraphStyleSelection.setTextGenerator(fTextGenerator);
        fParagraphStyleSelection.update(fLastParagraphStyle);
    }

    /**
     * Unregistering the auto-format action stops the static setting from holding this instance and
     * calling it after disposal.
     */
    @Override
    public void dispose() {
        super.dispose();
        removeGlobalAutoFormatListener(fAutoFormatAction);
        fAnnotationMenu.dispose();
        fFootnoteMenu.dispose();
    }
    
    /**
     * Holds the one persisted auto-format flag for the application, read from and written to the
     * global settings under the same key.
     */
    private static class AutoFormatSetting {
        private boolean fAutoFormattingEnabled = false;
        private final ListenerList<AutoFormatSettingListener> fListeners;
        
        AutoFormatSetting() {
            // The field's initial false is passed as the default, so the flag starts off when
            // nothing is stored.
            fAutoFormattingEnabled = ObriVik
                    .getGlobalSettings()
                    .getBoolean("auto formatting", fAutoFormattingEnabled);
            fListeners = new ListenerList<>();
        }

        void addListener(AutoFormatSettingListener listener) {
            fListeners.addListener(listener);
        }
        
        void removeListener(AutoFormatSettingListener listener) {
            fListeners.removeListener(listener);
        }
        
        void setEnabled(boolean enable) {
            // Duplicate sets are ignored: nothing is persisted and no listener hears about them.
            if (fAutoFormattingEnabled == enable) {
                return;
            }
            fAutoFormattingEnabled = enable;
            ObriVik
                    .getGlobalSettings()
                    .putBoolean("auto formatting", fAutoFormattingEnabled);
            // Listeners are called in the loop right after the new value is stored, so they see
            // the same value through getEnabled.
            for (AutoFormatSettingListener listener : fListeners) {
                listener.autoFormattingEnabled(fAutoFormattingEnabled);
            }
        }
        
        boolean getEnabled() {
            return fAutoFormattingEnabled;
        }
    }
    
    /**
     * Checkbox bound to the global flag: run writes the flag, and the listener callback copies
     * changes made anywhere back onto this checkbox.
     */
    private class AutoFormatAction extends IconAction implements AutoFormatSettingListener
    {
        AutoFormatAction()
        {
            super(fI18n.format(Messages.TEXTS_AUTOFORMATTING),
                    "auto", "draw magic wand", IAction.AS_CHECK_BOX); //$NON-NLS-1$ //$NON-NLS-2$
            setToolTipText(fI18n.format(Messages.TEXTS_AUTOFORMATTING_TOOL_TIP));

            // Starts in step with the persisted global value and then follows it through the
            // listener registered next.
            setChecked(getGlobalAutoFormatEnabled());
            
            addGlobalAutoFormatListener(this);
        }

        /**
         * Needs an attached generator. A selection formats just that range once. Otherwise the
         * first activation shows an explanation, and the toggle's new checked state becomes the
         * global flag.
         */
        public void run()
        {
            PagedText control = fTextGenerator.getControl();
            Point selection = control.getSelection();
            
            // selection.x is treated as the start and selection.y as the end. For example, (10,
            // 25) formats 15 characters starting at 10 if the user does not cancel.
            if (selection.y > selection.x) {
                // Selection range. We do *not* start AutoFormatting
                // all subsequent text. Instead ask whether we should
                // process the selected text.
                MessageBox box = new MessageBox(control.getShell(), SWT.OK | SWT.CANCEL | SWT.ICON_WARNING);
                box.setText(fI18n.format(Messages.TEXTS_AUTOFORMAT_SELECTED_TEXT_TITLE));
                box.setMessage(fI18n.format(Messages.TEXTS_AUTOFORMAT_SELECTED_TEXT_MESSAGE));
                int response = box.open();
                if (response != SWT.CANCEL) {
                    fTextGenerator.applyAutoFormat(selection.x, selection.y-selection.x, true);
                }
                // The range case must not change the global mode, so the checkbox is flipped back
                // to its previous state whether or not the user confirmed.
                setChecked(!isChecked());
                return;
            }

            if (!OneTimeInfos.getAutoformattingInfoShown()) {
                // Auto-format needs an explanation. To avoid floods of messages
                // every time a text field is aut-formatted we show an alert
                // only once.
                AutoformattingInfoDialog dialog =
                        new AutoformattingInfoDialog(control.getShell(), fI18n);
                // Any result other than 0 counts as a refusal: the checkbox is reverted and the
                // info stays unmarked, so it is offered again next time.
                if (dialog.open() != 0) {
                    setChecked(!isChecked());
                    return;
                }
                OneTimeInfos.setAutoformattingInfoShown(true);
            }

            // Goes through the static setter, so every instance's checkbox updates through its
            // listener and the activation time is stamped.
            setGlobalAutoFormatEnabled(isChecked());
        }

        /**
         * Called for changes made from any instance, including this one, keeping the checkbox
         * equal to the global flag.
         */
        @Override
        public void autoFormattingEnabled(boolean enabled) {
            setChecked(enabled);
        }

    }
    
    /**
     * Styles the combo offers for prose, in display order. A spec is skipped when the current text
     * settings have no style under its name.
     */
    static ParagraphSettingsSpec[] kVisibleProseParagraphStyles = {
        DefaultTextSettings.kNormalSpec,
        ScriptTextSettings.kNovelSpec,
        ScriptTextSettings.kPrimaryHeadingSpec,
        DefaultTextSettings.kHeading1Spec,
        DefaultTextSettings.kHeading2Spec,
        DefaultTextSettings.kHeading3Spec,
        DefaultTextSettings.kHeading4Spec,
        DefaultTextSettings.kHeading5Spec,
        DefaultTextSettings.kHeading6Spec,
        DefaultTextSettings.kHeading7Spec,
        DefaultTextSettings.kHeading8Spec,
        DefaultTextSettings.kHeading9Spec,
        DefaultTextSettings.kQuoteSpec
    };

    /**
     * Used instead of the prose list only for MOVIE documents edited through a
     * ScriptTextGenerator.
     */
    static ParagraphSettingsSpec[] kVisibleScriptParagraphStyles = {
        ScriptTextSettings.kGeneralSpec,
        ScriptTextSettings.kScriptSpec,
        ScriptTextSettings.kDialogNameSpec,
        ScriptTextSettings.kParentheticalSpec,
        ScriptTextSettings.kDialogSpec,
        ScriptTextSettings.kTransitionSpec,
        ScriptTextSettings.kShotSpec,
        ScriptTextSettings.kPrimaryHeadingSpec,
    };

    /**
     * Paragraph-style dropdown. fStyleActions keeps every style available for the current
     * generator, while the items shown are rebuilt from it on each update.
     */
    class ParagraphStyleSelection extends DrawablePopupCombo
    {
        /**
         * Shared by reference with the item painter, so the painter always resolves labels against
         * the current entries.
         */
        private final List<ParagraphStyleAction> fStyleActions =
            new ArrayList<ParagraphStyleAction>();
        
        /**
         * @param parent the parent widget, cannot be <code>null</code>
         * @param style the style bits
         */
        public ParagraphStyleSelection(Composite parent, int style)
        {
            super(parent, style, fI18n);
            setImageFromSelectedAction(false);
            // The painter draws each entry in its style's own font, which is why it needs the same
            // action list.
            setItemPainter(new CharacterStyleItemPainter(fStyleActions));
        }

        /**
         * Clears the old entries first; with a null generator the combo stays empty. Each entry
         * gets a fresh ParagraphStyleAction bound to the generator's own style object.
         */
        public void setTextGenerator(TextGenerator textGenerator) {
            removeAll();
            if (textGenerator == null) {
                return;
            }

            TextSettings settings = textGenerator.getTextSettings();
            // Movie scripts with a script generator get the screenplay list; every other
            // combination gets the prose list.
            ParagraphSettingsSpec[] styles =
                    (fDocument.getType() == DocumentType.MOVIE && textGenerator instanceof ScriptTextGenerator) ?
                    kVisibleScriptParagraphStyles :
                    kVisibleProseParagraphStyles;
            
            for (ParagraphSettingsSpec spec : styles) {
                ParagraphStyle style = settings.getParagraphStyle(spec.name);
                // Styles that these settings do not define are left out instead of being shown
                // without a style.
                if (style != null) {
                    add(new ParagraphStyleAction(
                            spec.label, spec.name, spec.iconName, style));
                }
            }
        }

        /**
         * Calls super.removeAll and super.add on purpose: the overrides would clear fStyleActions
         * or append duplicates to it. The full list survives, and only offered styles are shown,
         * each checked when paraStyle derives from it. Relies on fTextGenerator being set.
         */
        public void update(ParagraphStyle paraStyle)
        {
            // XXX: ParagraphStyleActions become visible in the same order
            // as they are in fStyleActions - so just modifying their
            // visibility will not update the UI.
            super.removeAll();
            for (ParagraphStyleAction action : fStyleActions) {
                action.setChecked(paraStyle);
                // Offering is checked by style name, so the generator can hide styles per caret
                // context without the full list being rebuilt.
                if (fTextGenerator.offerParagraphStyle(action.getParagraphStyle().getName())) {
                    super.add(action);
                }
            }
        }
        
        /**
         * Only ParagraphStyleAction entries are recorded in fStyleActions; any other action is
         * shown but is ignored by update and by the painter.
         */
        public void add(IAction action)
        {
            if (action instanceof ParagraphStyleAction) {
                fStyleActions.add((ParagraphStyleAction) action);
            }
            super.add(action);
        }
        
        /**
         * Clears both the shown items and the recorded list, so setTextGenerator starts from
         * empty.
         */
        public void removeAll()
        {
            super.removeAll();
            fStyleActions.clear();
        }
        
        public List<ParagraphStyleAction> getStyleActions() {
            return fStyleActions;
        }
    }

    /**
     * Radio action bound to one paragraph style object. Checking is by identity along the parent
     * chain, which differs from the named-ancestor equals test used in styleIsDerivedFrom.
     */
    private class ParagraphStyleAction extends IconAction
    {
        private final ParagraphStyle fStyle;

        public ParagraphStyleAction(ParagraphSettingsSpec spec, TextSettings settings)
        {
            this(
                fI18n.format(spec.label),
                spec.name,
                spec.iconName,
                settings.getParagraphStyle(spec.name));
        }

        public ParagraphStyleAction(String label, String key, String iconName, ParagraphStyle style)
        {
            super(label, key, iconName, IAction.AS_RADIO_BUTTON);
            fStyle = style;
        }

        public ParagraphStyle getParagraphStyle() {
            return fStyle;
        }
        
        /**
         * Checked when compareStyle is this style or any of its parents. For example, a style
         * whose parent is the Dialog style checks the Dialog action, and null checks nothing.
         */
        public void setChecked(ParagraphStyle compareStyle) {
            // Check if compareStyle is our style or inherits from it
            // in the style inheritance hierarchy.
            boolean checked = false;
            ParagraphStyle paraStyle = compareStyle;
            while (paraStyle != null) {
                if (paraStyle == getParagraphStyle()) {
                    checked = true;
                    break;
                }
                paraStyle = paraStyle.getParentStyle();
            }
            setChecked(checked);
        }
        
        /**
         * Resets the cache before applying, so the caret update that follows is not skipped when
         * the style object seen at the caret is unchanged.
         */
        public void run()
        {
            // Ensure style will be updated in the case that
            // we still have the previous style.
            fLastParagraphStyle = null;
            fTextGenerator.applyParagraphStyleToSelection(getParagraphStyle());
            // Re-gain focus.
            fTextGenerator.getControl().forceFocus();
        }
    }
    
    /**
     * Paints and measures combo entries using the font of the character style that shares the
     * entry's paragraph style name, restoring the GC font and disposing the temporary font
     * afterwards.
     */
    private class CharacterStyleItemPainter extends KeyboardChoiceView.DefaultItemPainter {
        
        /**
         * The same live list as the combo's fStyleActions, not a copy.
         */
        final List<ParagraphStyleAction> fActions;
        
        CharacterStyleItemPainter(List<ParagraphStyleAction> actions) {
            fActions = actions;
        }

        /**
         * The GC font is restored before the temporary font is disposed, and the finally block
         * does this even when super.paint throws.
         */
        @Override
        public void paint(PaintEvent event, int index, Rectangle bounds,
                IAction action, Image image, String text, String subText,
                boolean isEnabled,
                boolean isDisabled, Color foregroundColor,
                Color backgroundColor)
        {
            // Saved first so the shared GC returns to its own font after every entry.
            Font currentFont = event.gc.getFont();
            StyleInfo styleInfo = null;
            try {
                styleInfo = setupFont(event.gc, action, text);
                if (styleInfo != null) {
                    text = styleInfo.text;
                }
                super.paint(event, index, bounds, action, image, text,
                        subText, isEnabled, isDisabled, foregroundColor,
                        backgroundColor);
            }
            finally {
                event.gc.setFont(currentFont);
                if (styleInfo != null) {
                    styleInfo.font.dispose();
                }
            }
        }

        /**
         * Measures with the same font and text as paint, so each entry's size matches what is
         * drawn, including upper-casing.
         */
        @Override
        public Point computeSize(int widthHint, int heightHint, GC gc,
                int index, IAction action, Image image, String text,
                String subText, boolean unused)
        {
            Font currentFont = gc.getFont();
            StyleInfo styleInfo = null;

            try {
                styleInfo = setupFont(gc, action, text);
                if (styleInfo != null) {
                    text = styleInfo.text;
                }
                return super.computeSize(widthHint, heightHint, gc, index,
                        action, image, text, subText, unused);
            }
            finally {
                gc.setFont(currentFont);
                if (styleInfo != null) {
                    styleInfo.font.dispose();
                }
            }
        }

        /**
         * Returns null, leaving default painting, when there is no action or generator, when no
         * entry's text matches, or when no character style or font is found. A non-null result has
         * already been set on the GC, and the caller owns its font.
         */
        private StyleInfo setupFont(GC gc, IAction action, String text) {
            if (action == null || fTextGenerator == null) {
                return null;
            }
            
            // Find the paragraph style to look for.
            ParagraphStyle parastyle = null;
            // Actions are matched by label text, so two entries with the same label would both
            // resolve to the first.
            for (ParagraphStyleAction k : fActions) {
                if (k.getText() != null && k.getText().equals(action.getText())) {
                    parastyle = k.getParagraphStyle();
                    break;
                }
            }
            if (parastyle == null || parastyle.getName() == null) {
                return null;
            }

            // Now get the associated character style.
            CharacterStyle charstyle =
                fTextGenerator.getTextSettings().getCharacterStyle(parastyle.getName());
            if (charstyle == null || charstyle.getFont() == null) {
                return null;
            }
            String fontName = charstyle.getFont().getName();
            // Rounds the character style's size to whole points for FontData; for example, 12.5
            // becomes 13.
            int fontHeight = Math.round(charstyle.getFont().getSize());
            int fontFlags = 0;
            if (charstyle.getFont().isBold()) {
                fontFlags |= SWT.BOLD;
            }
            if (charstyle.getFont().isItalic()) {
                fontFlags |= SWT.ITALIC;
            }
            // Upper-case the label for paragraph flag 1 or all-caps character styles.
            if ((parastyle.getFlags() & ParagraphStyle.ALL_CAPS) != 0 ||
                CapsStyle.ALL_CAPS.equals(charstyle.getCapsStyle())) {
                // Only the label passed back through StyleInfo changes; the action's own text is
                // left as it is.
                text = text.toUpperCase();
            }
            
            Font font = null;
            try {
                FontData data = new FontData(fontName, fontHeight, fontFlags);
                font = new Font(gc.getDevice(), data);
                gc.setFont(font);
            }
            catch (Throwable ignore) {
                // Any failure while creating or applying the font falls back to default painting,
                // and a font already created is disposed so it is not leaked.
                if (font != null) font.dispose();
                return null;
            }
            StyleInfo info = new StyleInfo();
            info.text = text;
            info.font = font;
            return info;
        }
    }
    
    /**
     * Carries the possibly upper-cased label and the temporary font from setupFont to its caller,
     * which must dispose the font.
     */
    private static class StyleInfo {
        String text;
        Font font;
    };


}
