/*
 * Abstract base of a rich-text editor that holds a Document, tracks the current selection and the
 * style to report for it, and exposes each formatting command as a JFace action. Subclasses supply
 * the SWT control and connect it through initPlumbing, setSelectionRange, setSelectionStyle and
 * selectionChanged. Selection changes come in through selectionChanged and are resolved against
 * the document's style runs into fSelectionCharacterStyle, fSelectionParagraphStyle and the bit
 * mask fSelectionStyleProperties; updateActions then copies these into the actions' checked states
 * and values. Actions call modifySelectionStyle, which derives new style runs, lets
 * TextVerifyListeners veto the change and writes the runs back while the selection is frozen.
 * initPlumbing and uninitPlumbing must alternate, because initPlumbing throws if its listeners or
 * clipboard already exist.
 */
package com.obrivik.ui.swt.text;

import com.obrivik.i18n.I18n;
import com.obrivik.text.changes.TextChangeInfo;
import com.obrivik.text.document.CharacterStyleRun;
import com.obrivik.text.document.CharacterStyleRunList;
import com.obrivik.text.document.Document;
import com.obrivik.text.document.DocumentFactory;
import com.obrivik.text.document.DocumentPart;
import com.obrivik.text.document.ImageDataPool;
import com.obrivik.text.document.ImageObject;
import com.obrivik.text.document.Paragraph;
import com.obrivik.text.document.ParagraphStyleRun;
import com.obrivik.text.document.ParagraphStyleRunList;
import com.obrivik.text.document.RemovedText;
import com.obrivik.text.document.TextObject;
import com.obrivik.text.document.TextObjectList;
import com.obrivik.text.document.TextUndoProgressEvent;
import com.obrivik.text.document.TextUndoProgressListener;
import com.obrivik.text.document.impl.DefaultDocumentFactory;
import com.obrivik.text.document.impl.MutableCharacterStyleRunList;
import com.obrivik.text.document.impl.MutableParagraphStyleRunList;
import com.obrivik.text.document.impl.TextUtils;
import com.obrivik.text.document.itext.rtf.RTFWriter;
import com.obrivik.text.pagemodel.PageModel;
import com.obrivik.text.style.Bullet;
import com.obrivik.text.style.CharacterStyle;
import com.obrivik.text.style.CharacterStyleData;
import com.obrivik.text.style.ErrorUnderlineSuppression;
import com.obrivik.text.style.Margins;
import com.obrivik.text.style.NamedStyleCollection;
import com.obrivik.text.style.ParagraphStyle;
import com.obrivik.text.style.ParagraphStyleData;
import com.obrivik.text.style.StyleImporter;
import com.obrivik.text.style.StyleSet;
import com.obrivik.text.style.TabStop;
import com.obrivik.text.style.TextAlignment;
import com.obrivik.textengine.CapsStyle;
import com.obrivik.textengine.Color;
import com.obrivik.textengine.Font;
import com.obrivik.textengine.LineStyle;
import com.obrivik.textengine.ScriptLevel;
import com.obrivik.textengine.StrikeThroughStyle;
import com.obrivik.textengine.UnderlineStyle;
import com.obrivik.ui.swt.util.IconAction;
import com.obrivik.ui.swt.util.ImageUtils;
import com.obrivik.ui.swt.util.ToolTipUtils;
import com.obrivik.ui.swt.util.WidgetFactory;
import com.obrivik.undo.CompoundEdit;
import com.obrivik.undo.UndoableEditEvent;
import com.obrivik.undo.UndoableEditListener;
import com.obrivik.util.Length;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.RTFTransfer;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuDetectEvent;
import org.eclipse.swt.events.MenuDetectListener;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.Point;
import com.obrivik.ui.swt.image.ImageFormat;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

/**
 * Subclasses provide the control and the bridge to it. The document, selection, styles and actions
 * live here and are shared with the inner action classes, which read and write the outer fields
 * directly.
 */
public abstract class TextEditor {
    /**
     * Keys for getAction. The constructor fills the registry by turning each private action field
     * name into one of these constants. Every such field therefore needs a constant spelled to
     * match, or construction fails with an AssertionError, and every constant needs such a field,
     * or getAction fails with one.
     */
    public enum ActionID {
        CUT,
        COPY,
        PASTE,
        SELECT_ALL,

        BOLD,
        ITALIC,

        NORMAL_SCRIPT_LEVEL,
        SUPERSCRIPT,
        SUBSCRIPT,
        LOW_SUPERSCRIPT,
        HIGH_SUBSCRIPT,

        TOGGLE_UNDERLINE,
        UNDERLINE_SINGLE,
        UNDERLINE_DOUBLE,
        UNDERLINE_ERROR,
        UNDERLINE_SQUIGGLE,
        UNDERLINE_COLOR,

        TOGGLE_STRIKE_THROUGH,
        STRIKE_THROUGH_COLOR,

        FOREGROUND_COLOR,
        BACKGROUND_COLOR,

        FONT_NAME,

        FONT_SIZE,
        INCREASE_FONT_SIZE,
        DECREASE_FONT_SIZE,

        CAPS_STYLE_REGULAR,
        CAPS_STYLE_ALL,
        CAPS_STYLE_SMALL,

        ALIGN_LEFT,
        ALIGN_RIGHT,
        ALIGN_CENTERED,
        ALIGN_JUSTIFIED,

        BULLET_LIST,
        NUMBERED_LIST,
        INCREASE_INDENT,
        DECREASE_INDENT,

        LINE_SPACING_SINGLE,
        /**
         * Matches the field fLineSpacing115Action: the registry inserts an underscore where a
         * digit follows a letter, so "Spacing115" becomes SPACING_115.
         */
        LINE_SPACING_115,
        LINE_SPACING_15,
        LINE_SPACING_DOUBLE,

        PARAGRAPH_SPACING_TOP,
        PARAGRAPH_SPACING_BOTTOM,
        TAB_STOPS,

        INSERT_IMAGE
    }

    protected final I18n fI18n;
    protected final DocumentFactory fDocumentFactory;
    /**
     * May be null before setDocument is called; setDocument rewires all listeners whenever it
     * changes.
     */
    protected Document fDocument;
    protected PageModel fPageModel;
    /**
     * Only stored and returned by this class; kept protected for subclasses.
     */
    protected CharacterStyleFilter fCharacterStyleFilter;
    protected ParagraphStyleFilter fParagraphStyleFilter;
    /**
     * When set, supplies the style runs used to compute the selection style in place of the
     * document's own runs; see getSelectionCharacterStyles and
     * getSelectionParagraphStylesForTextRange.
     */
    private SelectionStyleRangeProvider fSelectionStyleRangeProvider;

    /**
     * An empty author switches change info off: generateTextChangeInfo returns TextChangeInfo.NULL
     * unless tracking is on and the author is non-empty.
     */
    private String fAuthor = "";
    private String fRevisionID = "";
    private boolean fTrackChanges = false;
    /**
     * When false, generated change info carries a time of 0 instead of the current time.
     */
    private boolean fRecordChangeTimestamps = true;
    
    protected PageBreakInfoProvider fPageBreakInfoProvider;
    
    private UndoableEditListener fUndoListener;
    private TextUndoProgressListener fUndoProgressListener;
    private Clipboard fClipboard;
    private final List<UndoableEditListener> fUndoListeners = new ArrayList<>();
    private final List<TextSelectionListener> fSelectionListeners = new ArrayList<>();
    private final List<TextVerifyListener> fVerifyListeners = new ArrayList<>();
    private final List<TextEditListener> fEditListeners = new ArrayList<>();
    /**
     * Non-null only between startCompoundEdit and endCompoundEdit or cancelCompoundEdit. While it
     * is set, the document's undoable edits are collected into it instead of being passed on to
     * fUndoListeners.
     */
    private CompoundEdit fCompoundEdit;

    private final MenuDetectListener fMenuDetectListener;
    private final ImageMouseListener fImageObjectListener;

    /**
     * Step used by the indent actions and by list toggling; it is added to or subtracted from a
     * paragraph's left indent.
     */
    private Length fLevelIndent = new Length("0.3in");
    private final CutAction fCutAction;
    private final CopyAction fCopyAction;
    private final PasteAction fPasteAction;
    private final SelectAllAction fSelectAllAction;
    private final BoldAction fBoldAction;
    private final ItalicAction fItalicAction;
    private final ScriptLevelAction fNormalScriptLevelAction;
    private final ScriptLevelAction fSuperscriptAction;
    private final ScriptLevelAction fSubscriptAction;
    private final ScriptLevelAction fLowSuperscriptAction;
    private final ScriptLevelAction fHighSubscriptAction;
    private final ToggleUnderlineAction fToggleUnderlineAction;
    private final UnderlineStyleAction fUnderlineSingleAction;
    private final UnderlineStyleAction fUnderlineDoubleAction;
    private final UnderlineStyleAction fUnderlineErrorAction;
    private final UnderlineStyleAction fUnderlineSquiggleAction;
    private final UnderlineColorAction fUnderlineColorAction;
    private final ToggleStrikeThroughAction fToggleStrikeThroughAction;
    private final StrikeThroughColorAction fStrikeThroughColorAction;
    private final PickForegroundColorAction fForegroundColorAction;
    private final PickBackgroundColorAction fBackgroundColorAction;
    private final FontNameAction fFontNameAction;
    private final FontSizeAction fFontSizeAction;
    private final CapsStyleAction fCapsStyleRegularAction;
    private final CapsStyleAction fCapsStyleAllAction;
    private final CapsStyleAction fCapsStyleSmallAction;
    private final IncreaseFontSizeAction fIncreaseFontSizeAction;
    private final DecreaseFontSizeAction fDecreaseFontSizeAction;
    private final TextAlignmentAction fAlignLeftAction;
    private final TextAlignmentAction fAlignRightAction;
    private final TextAlignmentAction fAlignCenteredAction;
    private final TextAlignmentAction fAlignJustifiedAction;
    private final ListAction fBulletListAction;
    private final ListAction fNumberedListAction;
    private final IncreaseIndentAction fIncreaseIndentAction;
    private final DecreaseIndentAction fDecreaseIndentAction;
    private final LineSpacingAction fLineSpacingSingleAction;
    private final LineSpacingAction fLineSpacing115Action;
    private final LineSpacingAction fLineSpacing15Action;
    private final LineSpacingAction fLineSpacingDoubleAction;
    private final ParagraphSpacingTopAction fParagraphSpacingTopAction;
    private final ParagraphSpacingBottomAction fParagraphSpacingBottomAction;
    private final TabStopsAction fTabStopsAction;
    private final InsertImageAction fInsertImageAction;
    /**
     * Filled reflectively in the constructor from the private action fields; read by getAction and
     * setActionsEnabled.
     */
    private final Map<ActionID, IAction> fActions = new HashMap<>();

    /**
     * Bounds for the one-point font size steps; a step that would leave this range is skipped, so
     * sizes already at a bound stay there.
     */
    private static final int MIN_SANE_FONT_SIZE = 4;
    private static final int MAX_SANE_FONT_SIZE = 1000;

    /**
     * Bit flags for single style properties, used in two roles: as the set of properties an edit
     * changes (modifiedProperties), and in fSelectionStyleProperties as the set of properties
     * whose value is the same across the whole selection.
     */
    private static final int BOLD_PROPERTY = 1 << 0;
    private static final int ITALIC_PROPERTY = 1 << 1;
    private static final int FONT_NAME_PROPERTY = 1 << 2;
    private static final int FONT_SIZE_PROPERTY = 1 << 3;
    private static final int FONT_SCRIPT_LEVEL_PROPERTY = 1 << 4;
    /**
     * Group masks let updateStyle test whether any font field is touched and let the selection
     * code clear a whole group when one side lacks, for example, an underline.
     */
    private static final int FONT_PROPERTIES = BOLD_PROPERTY | ITALIC_PROPERTY | FONT_NAME_PROPERTY | FONT_SIZE_PROPERTY | FONT_SCRIPT_LEVEL_PROPERTY;
    private static final int UNDERLINE_STYLE_PROPERTY = 1 << 5;
    private static final int UNDERLINE_COLOR_PROPERTY = 1 << 6;
    private static final int UNDERLINE_PROPERTIES = UNDERLINE_STYLE_PROPERTY | UNDERLINE_COLOR_PROPERTY;

    private static final int STRIKE_THROUGH_COLOR_PROPERTY = 1 << 7;
    private static final int STRIKE_THROUGH_PROPERTIES = STRIKE_THROUGH_COLOR_PROPERTY;
    private static final int FOREGROUND_COLOR_PROPERTY = 1 << 8;
    private static final int BACKGROUND_COLOR_PROPERTY = 1 << 9;
    /**
     * Each flag only has to be a distinct bit; this one sits above the paragraph bits and is
     * grouped with the character properties below.
     */
    private static final int CAPS_STYLE_PROPERTY  = 1 << 25;
    /**
     * modifySelectionStyle(CharacterStyleData, ...) masks its input with this, so paragraph bits
     * passed there are ignored.
     */
    private static final int CHARACTER_STYLE_PROPERTIES = FONT_PROPERTIES | UNDERLINE_PROPERTIES | STRIKE_THROUGH_PROPERTIES | FOREGROUND_COLOR_PROPERTY | BACKGROUND_COLOR_PROPERTY | CAPS_STYLE_PROPERTY;

    private static final int ALIGNMENT_PROPERTY = 1 << 10;
    private static final int LEFT_INDENT_PROPERTY = 1 << 11;
    private static final int FIRST_LINE_INDENT_PROPERTY = 1 << 12;
    private static final int RIGHT_INDENT_PROPERTY = 1 << 13;
    private static final int LINE_SPACING_PROPERTY = 1 << 14;
    private static final int GLYPH_SPACING_PROPERTY = 1 << 15;
    private static final int PARAGRAPH_SPACING_TOP_PROPERTY = 1 << 16;
    private static final int PARAGRAPH_SPACING_BOTTOM_PROPERTY = 1 << 17;
    private static final int BULLET_LIST_PROPERTY = 1 << 18;
    private static final int BULLET_STYLE_PROPERTY = 1 << 19;
    private static final int BULLET_TEXT_BEFORE_PROPERTY = 1 << 20;
    private static final int BULLET_TEXT_AFTER_PROPERTY = 1 << 21;
    private static final int BULLET_OBJECT_PROPERTY = 1 << 22;
    private static final int BULLET_RESET_NUMBERING_PROPERTY = 1 << 23;
    private static final int TAB_STOPS_PROPERTY = 1 << 24;
    private static final int BULLET_PROPERTIES = BULLET_LIST_PROPERTY | BULLET_STYLE_PROPERTY | BULLET_TEXT_BEFORE_PROPERTY | BULLET_TEXT_AFTER_PROPERTY | BULLET_OBJECT_PROPERTY | BULLET_RESET_NUMBERING_PROPERTY;
    /**
     * The paragraph overload of modifySelectionStyle masks its input with this, so character bits
     * passed there are ignored.
     */
    private static final int PARAGRAPH_STYLE_PROPERTIES = ALIGNMENT_PROPERTY | LEFT_INDENT_PROPERTY | FIRST_LINE_INDENT_PROPERTY | RIGHT_INDENT_PROPERTY | LINE_SPACING_PROPERTY | PARAGRAPH_SPACING_TOP_PROPERTY | PARAGRAPH_SPACING_BOTTOM_PROPERTY | BULLET_PROPERTIES | TAB_STOPS_PROPERTY;

    /**
     * A caret counts as uniform in every property, so updateSelectionStyle starts from this full
     * mask and clears bits only for differing runs.
     */
    private static final int ALL_PROPERTIES = CHARACTER_STYLE_PROPERTIES | PARAGRAPH_STYLE_PROPERTIES;

    /**
     * Current selection as anchor and caret; it is replaced as a whole object, never changed in
     * place by this class.
     */
    private TextSelection fSelection = new TextSelection(0, 0);

    /**
     * Used only while no document is set; afterwards the document's own defaults are returned by
     * the getters.
     */
    protected final ParagraphStyle fDefaultParagraphStyle;
    protected final CharacterStyle fDefaultCharacterStyle;
    private NamedStyleCollection<ParagraphStyle> fGlobalParagraphStyles;
    private NamedStyleCollection<CharacterStyle> fGlobalCharacterStyles;
    /**
     * Caches of derived styles looked up by named ancestor and style data, so equal derived styles
     * can be reused instead of a new instance per edit; both are cleared in uninitPlumbing.
     */
    protected final StyleSet<ParagraphStyle, ParagraphStyleData, ParagraphStyle.Property> fParagraphStyles = new StyleSet<>();
    protected final StyleSet<CharacterStyle, CharacterStyleData, CharacterStyle.Property> fCharacterStyles = new StyleSet<>();

    /**
     * For a caret, the style that new text would get; for a range, the style of the first run.
     * Actions read these to build the new style data they apply.
     */
    private ParagraphStyle fSelectionParagraphStyle;
    private CharacterStyle fSelectionCharacterStyle;
    /**
     * A set bit means that property has one value over the whole selection; a cleared bit means
     * mixed values, which updateActions shows as unchecked or as a null value.
     */
    private int fSelectionStyleProperties = 0;
    /**
     * Nesting counter for freezeSelection; while it is above zero, selectionChanged ignores
     * notifications from the control.
     */
    private int fSelectionFrozen = 0;

    /**
     * All action fields are assigned before the reflective registry loop, because that loop reads
     * the fields and would otherwise register nulls. The style parameters become the defaults used
     * until a document is set.
     */
    protected TextEditor(I18n i18n, ParagraphStyle paragraphStyle, CharacterStyle characterStyle) {
        fI18n = i18n;
        fDocumentFactory = new DefaultDocumentFactory(fI18n);
        
        fCutAction = new CutAction();
        fCopyAction = new CopyAction();
        fPasteAction = new PasteAction();
        fSelectAllAction = new SelectAllAction();

        fBoldAction = new BoldAction();
        fItalicAction = new ItalicAction();

        fNormalScriptLevelAction = new ScriptLevelAction(fI18n.format(Messages.TEXT_EDITOR_SCRIPT_NORMAL), ScriptLevel.NORMAL);
        fSuperscriptAction = new ScriptLevelAction(fI18n.format(Messages.TEXT_EDITOR_SCRIPT_SUPERSCRIPT), ScriptLevel.SUPERSCRIPT);
        fSubscriptAction = new ScriptLevelAction(fI18n.format(Messages.TEXT_EDITOR_SCRIPT_SUBSCRIPT), ScriptLevel.SUBSCRIPT);
        fLowSuperscriptAction = new ScriptLevelAction(fI18n.format(Messages.TEXT_EDITOR_SCRIPT_HALF_SUPERSCRIPT), ScriptLevel.LOW_SUPERSCRIPT);
        fHighSubscriptAction = new ScriptLevelAction(fI18n.format(Messages.TEXT_EDITOR_SCRIPT_HALF_SUBSCRIPT), ScriptLevel.HIGH_SUBSCRIPT);

        fToggleUnderlineAction = new ToggleUnderlineAction();
        fUnderlineSingleAction = new UnderlineStyleAction(fI18n.format(Messages.TEXT_EDITOR_UNDERLINE_SINGLE), "single", LineStyle.SINGLE);
        fUnderlineDoubleAction = new UnderlineStyleAction(fI18n.format(Messages.TEXT_EDITOR_UNDERLINE_DOUBLE), "double", LineStyle.DOUBLE);
        fUnderlineErrorAction = new UnderlineStyleAction(fI18n.format(Messages.TEXT_EDITOR_UNDERLINE_ERROR), "error", LineStyle.ERROR);
        fUnderlineSquiggleAction = new UnderlineStyleAction(fI18n.format(Messages.TEXT_EDITOR_UNDERLINE_WIGGLE), "squiggle", LineStyle.SQUIGGLE);
        fUnderlineColorAction = new UnderlineColorAction();
        fToggleStrikeThroughAction = new ToggleStrikeThroughAction();
        fStrikeThroughColorAction = new StrikeThroughColorAction();
        fCapsStyleRegularAction = new CapsStyleAction(fI18n.format(Messages.TEXT_EDITOR_CAPS_REGULAR), "regular", CapsStyle.REGULAR);
        fCapsStyleAllAction = new CapsStyleAction(fI18n.format(Messages.TEXT_EDITOR_CAPS_ALL), "all", CapsStyle.ALL_CAPS);
        fCapsStyleSmallAction = new CapsStyleAction(fI18n.format(Messages.TEXT_EDITOR_CAPS_SMALL), "small", CapsStyle.SMALL_CAPS);

        // MOD1 is SWT's primary modifier key, Ctrl on most systems and Command on macOS.
        fBoldAction.setAccelerator(SWT.MOD1 | 'B');
        fItalicAction.setAccelerator(SWT.MOD1 | 'I');
        fCapsStyleAllAction.setAccelerator(SWT.MOD1 | 'K');
        fToggleUnderlineAction.setAccelerator(SWT.MOD1 | 'U');
        ToolTipUtils.appendShortcutsToToolTips(fBoldAction, fItalicAction, fCapsStyleAllAction, fToggleUnderlineAction);

        fForegroundColorAction = new PickForegroundColorAction();
        fBackgroundColorAction = new PickBackgroundColorAction();
        fFontNameAction = new FontNameAction();
        fFontSizeAction = new FontSizeAction();
        fIncreaseFontSizeAction = new IncreaseFontSizeAction();
        fDecreaseFontSizeAction = new DecreaseFontSizeAction();
        fAlignLeftAction = new TextAlignmentAction(fI18n.format(Messages.TEXT_EDITOR_ALIGN_LEFT), "left", "format justify left", TextAlignment.LEFT);
        fAlignRightAction = new TextAlignmentAction(fI18n.format(Messages.TEXT_EDITOR_ALIGN_RIGHT), "right", "format justify right", TextAlignment.RIGHT);
        fAlignCenteredAction = new TextAlignmentAction(fI18n.format(Messages.TEXT_EDITOR_ALIGN_CENTER), "centered", "format justify center", TextAlignment.CENTERED);
        fAlignJustifiedAction = new TextAlignmentAction(fI18n.format(Messages.TEXT_EDITOR_ALIGN_JUSTIFY), "justified", "format justify fill", TextAlignment.JUSTIFIED);
        fBulletListAction = new ListAction(fI18n.format(Messages.TEXT_EDITOR_BULLET_LIST), "bullet", "format list unordered", Bullet.Style.DOT);
        fNumberedListAction = new ListAction(fI18n.format(Messages.TEXT_EDITOR_NUMBERED_LIST), "numbered", "format list ordered", Bullet.Style.NUMBER);
        fIncreaseIndentAction = new IncreaseIndentAction();
        fDecreaseIndentAction = new DecreaseIndentAction();
        // The labels use a decimal comma, while the id built from the float uses a dot, for
        // example "line spacing 1.15".
        fLineSpacingSingleAction = new LineSpacingAction("1,0", 1.0f);
        fLineSpacing115Action = new LineSpacingAction("1,15", 1.15f);
        fLineSpacing15Action = new LineSpacingAction("1,5", 1.5f);
        fLineSpacingDoubleAction = new LineSpacingAction("2,0", 2.0f);
        fParagraphSpacingTopAction = new ParagraphSpacingTopAction();
        fParagraphSpacingBottomAction = new ParagraphSpacingBottomAction();
        fTabStopsAction = new TabStopsAction();
        fInsertImageAction = new InsertImageAction();

        fDefaultParagraphStyle = paragraphStyle;
        fDefaultCharacterStyle = characterStyle;

        // fDocument is still null here, so these are the constructor's default styles.
        fSelectionParagraphStyle = getDefaultParagraphStyle();
        fSelectionCharacterStyle = getDefaultCharacterStyle();

        // Builds a fresh MenuManager on each menu request, fills it for the click point converted
        // to control coordinates, and disposes it after the menu hides. The disposal is deferred
        // with asyncExec so that the manager outlives the handling of the chosen item.
        fMenuDetectListener = new MenuDetectListener() {
            @Override
            public void menuDetected(MenuDetectEvent e) {
                MenuManager contextMenuManager = new MenuManager();
                fillContextMenuManager(contextMenuManager, getControl().toControl(new Point(e.x, e.y)));
                Menu menu = contextMenuManager.createContextMenu(getControl());
                menu.addMenuListener(new MenuAdapter() {
                    public void menuHidden(final MenuEvent e) {
                        Display.getCurrent().asyncExec(new Runnable() {
                            @Override
                            public void run() {
                                contextMenuManager.dispose();
                            }
                        });
                    }
                });

                menu.setVisible(true);
            }
        };

        // The image listener gets its own DocumentEditor, so its edits raise the same
        // edit-about-to-happen and edit-happened notifications as other editor edits.
        fImageObjectListener = new ImageMouseListener(this, createDocumentEditor());

        // initialize action registry:
        for (Field field : TextEditor.class.getDeclaredFields()) {
            if ((field.getModifiers() & Modifier.PRIVATE) != 0) {
                if (IAction.class.isAssignableFrom(field.getType())) {
                    String fieldName = field.getName();
                    if (fieldName.startsWith("f") && fieldName.endsWith("Action")) {
                        // Strips the leading "f" and the trailing "Action", leaving for example
                        // "LineSpacing15".
                        fieldName = fieldName.substring(1, fieldName.length() - "Action".length());
                        StringBuilder actionID = new StringBuilder();
                        actionID.append(fieldName.charAt(0));
                        for (int i = 1; i < fieldName.length(); ++i) {
                            char ch = fieldName.charAt(i);
                            // An underscore goes before each uppercase letter and at each switch
                            // between digit and non-digit; other characters are only uppercased.
                            // For "LineSpacing15": "S" gets an underscore, "1" after "g" gets one,
                            // "5" after "1" does not, giving LINE_SPACING_15.
                            if (Character.isUpperCase(ch) || Character.isDigit(ch) != Character.isDigit(fieldName.charAt(i - 1))) {
                                actionID.append('_');
                                actionID.append(ch);
                            } else {
                                actionID.append(Character.toUpperCase(ch));
                            }
                        }

                        try {
                            // Reads the enum constant by name through reflection, so a missing
                            // constant raises NoSuchFieldException.
                            ActionID id = (ActionID) ActionID.class.getField(actionID.toString()).get(null);
                            fActions.put(id, (IAction) field.get(this));
                        } catch (SecurityException ex) {
                            // Each reflective failure means a field and the enum are out of step,
                            // a programming error, so it is rethrown as an AssertionError carrying
                            // the cause.
                            throw (AssertionError) new AssertionError().initCause(ex);
                        } catch (NoSuchFieldException ex) {
                            throw (AssertionError) new AssertionError().initCause(ex);
                        } catch (IllegalArgumentException ex) {
                            throw (AssertionError) new AssertionError().initCause(ex);
                        } catch (IllegalAccessException ex) {
                            throw (AssertionError) new AssertionError().initCause(ex);
                        }
                    }
                }
            }
        }

        // Actions stay disabled until initPlumbing enables them for a document.
        setActionsEnabled(false);
    }

    /**
     * Detaches the clipboard, listeners and menu hook from the current document; does nothing when
     * no document is set.
     */
    public void dispose() {
        uninitPlumbing();
    }

    public I18n getI18n() {
        return fI18n;
    }

    public DocumentFactory getDocumentFactory() {
        return fDocumentFactory;
    }

    public Document getDocument() {
        return fDocument;
    }

    public abstract Control getControl();

    /**
     * Setting the same document is a no-op. Otherwise the old document's plumbing is removed while
     * fDocument still points to it, because uninitPlumbing works on fDocument, and the subclass
     * initPlumbing then wires the new one.
     */
    public void setDocument(Document document) {
        if (document == fDocument) {
            return;
        }
        uninitPlumbing();
        fDocument = document;
        initPlumbing();
    }

    public PageModel getPageModel() {
        return fPageModel;
    }

    /**
     * Unlike setDocument, the old model is not disconnected here; connectPageModel is documented
     * to drop any previous connection itself.
     */
    public void setPageModel(PageModel pageModel) {
        if (pageModel == fPageModel) {
            return;
        }
        fPageModel = pageModel;
        connectPageModel();
    }
    
    public void setGlobalStyles(NamedStyleCollection<ParagraphStyle> paragraphStyles, NamedStyleCollection<CharacterStyle> characterStyles) {
        fGlobalParagraphStyles = paragraphStyles;
        fGlobalCharacterStyles = characterStyles;
    }

    public void setCharacterStyleFilter(CharacterStyleFilter characterStyleFilter) {
        fCharacterStyleFilter = characterStyleFilter;
    }

    public CharacterStyleFilter getCharacterStyleFilter() {
        return fCharacterStyleFilter;
    }

    public void setParagraphStyleFilter(ParagraphStyleFilter paragraphStyleFilter) {
        fParagraphStyleFilter = paragraphStyleFilter;
    }

    public ParagraphStyleFilter getParagraphStyleFilter() {
        return fParagraphStyleFilter;
    }

    /**
     * Recomputes the selection style at once so the actions reflect the new provider, but only
     * once the subclass reports it is initialized.
     */
    public void setSelectionStyleRangeProvider(SelectionStyleRangeProvider selectionStyleRangeProvider) {
        if (fSelectionStyleRangeProvider != selectionStyleRangeProvider) {
            fSelectionStyleRangeProvider = selectionStyleRangeProvider;
            if (isInitialized()) {
                updateSelectionStyle();
            }
        }
    }

    public void setPageBreakInfoProvider(PageBreakInfoProvider pageBreakInfoProvider) {
        fPageBreakInfoProvider = pageBreakInfoProvider;
    }

    /**
     * Null is rejected; an empty author is accepted and turns change info off (see
     * generateTextChangeInfo).
     */
    public void setAuthor(String author) {
        if (author == null) {
            throw new IllegalArgumentException("Author must not be null");
        }
        fAuthor = author;
    }

    /**
     * Null is rejected; the ID is passed into each TextChangeInfo as given.
     */
    public void setRevisionID(String revisionID) {
        if (revisionID == null) {
            throw new IllegalArgumentException("Revision ID must not be null");
        }
        fRevisionID = revisionID;
    }

    public void setTrackChanges(boolean trackChanges) {
        fTrackChanges = trackChanges;
    }

    public void setRecordChangeTimestamps(boolean recordChangeTimestamps) {
        fRecordChangeTimestamps = recordChangeTimestamps;
    }

    /**
     * Returns TextChangeInfo.NULL when tracking is off or no author is set; otherwise delegates
     * with this editor's author, revision ID and timestamp setting.
     */
    public final TextChangeInfo generateTextChangeInfo() {
        if (!fTrackChanges || fAuthor.length() <= 0) {
            return TextChangeInfo.NULL;
        }
        return generateTextChangeInfo(fAuthor, fRevisionID, fRecordChangeTimestamps);
    }

    public static TextChangeInfo generateTextChangeInfo(String author, String revisionID, boolean recordTimestamp) {
        // The timestamp is the current time in milliseconds, or 0 when timestamps are not
        // recorded.
        long time = recordTimestamp ? Calendar.getInstance().getTimeInMillis() : 0;
        return new TextChangeInfo(author, time, revisionID);
    }

    /**
     * Generates a paragraph style whose forced page breaks (before and after) are reset to those
     * of the closest named ancestor. Named styles and styles without a named ancestor are returned unchanged.
     *
     * @param paragraphStyle The paragraph style to process
     *
     * @return The processed paragraph style.
     */
    public final ParagraphStyle clearOverriddenPageBreaks(ParagraphStyle paragraphStyle) {
        if (paragraphStyle.getName() != null) {
            return paragraphStyle;
        }
        ParagraphStyle ancestor = paragraphStyle.getNamedAncestor();
        if (ancestor == null) {
            return paragraphStyle;
        }
        // Copies the ancestor's forced page-break flags onto this style's data, undoing any
        // override of those two flags while keeping all other overrides.
        ParagraphStyleData style = paragraphStyle.getStyleData()
            .setForcePageBreakAfter(ancestor.getForcePageBreakAfter())
            .setForcePageBreakBefore(ancestor.getForcePageBreakBefore());
        // When the setters hand back the very same data object, the flags already matched and the
        // style is returned unchanged.
        if (style == paragraphStyle.getStyleData()) {
            return paragraphStyle;
        }
        // If page breaks were the only override, the result equals the ancestor's data, so the
        // named ancestor itself is used.
        if (ancestor.getStyleData().equals(style)) {
            return ancestor;
        }

        // Reuses a cached derived style with this ancestor and data if one exists; a newly made
        // style is not added to the cache here.
        ParagraphStyle paragraphStyle1 = fParagraphStyles.get(ancestor, style, null);
        if (paragraphStyle1 == null) {
            paragraphStyle1 = new ParagraphStyle(ancestor, style);
        }
        return paragraphStyle1;
    }

    /**
     * Creates a {@link DocumentEditor} for this text editor.
     *
     * @return the document editor.
     */
    public DocumentEditor createDocumentEditor() {
        // The returned editor brackets each change with fireEditAboutToHappen and fireEditHappened
        // and stamps it with the current change info. It does not consult verify listeners.
        return new DocumentEditor() {
            @Override
            public int replace(Document document, int start, int length, String text, CharacterStyle characterStyle) {
                TextChangeInfo changeInfo = generateTextChangeInfo();
                fireEditAboutToHappen();
                ParagraphStyle paragraphStyle = document.getParagraphStyleAtOffset(start);
                // When the inserted text contains a line break, the paragraph style passed to the
                // document has its forced page breaks reset to the named ancestor's instead of
                // carrying an override from the paragraph at start.
                if (text.indexOf('\n') >= 0) {
                    paragraphStyle = clearOverriddenPageBreaks(paragraphStyle);
                }
                start = document.replace(start, length, text, characterStyle, paragraphStyle, changeInfo);
                fireEditHappened();
                return start;
            }

            @Override
            public int replace(Document document, int start, int length, TextObject textObject) {
                TextChangeInfo changeInfo = generateTextChangeInfo();
                fireEditAboutToHappen();
                // The single object is wrapped in a document obtained from getDocument(start, 0)
                // so it can go through the document-replacing overload of replace.
                Document replacementDocument = document.getDocument(start, 0);
                replacementDocument.append(textObject);
                start = document.replace(start, length, replacementDocument, changeInfo);
                fireEditHappened();
                return start;
            }

            @Override
            public void setText(Document document, String text, CharacterStyle characterStyle) {
                fireEditAboutToHappen();
                // setText passes no change info, unlike both replace methods.
                document.setText(text, characterStyle);
                fireEditHappened();
            }
        };
    }

    /**
     * Affects only the registry; colour actions made by the create...ColorAction methods are not
     * in it, so their enabled state stays with the caller.
     */
    private void setActionsEnabled(boolean enabled) {
        for (IAction action : fActions.values()) {
            action.setEnabled(enabled);
        }
    }

    /**
     * Every ActionID is expected to have a registered action; a missing one is treated as a
     * programming error.
     */
    public IAction getAction(ActionID actionID) {
        IAction action = fActions.get(actionID);
        if (action == null) {
            throw new AssertionError("Action " + actionID + " missing");
        }
        return action;
    }

    public ValueAction<String> getFontNameAction() {
        return fFontNameAction;
    }

    public ValueAction<Float> getFontSizeAction() {
        return fFontSizeAction;
    }

    public ValueAction<Length> getParagraphSpacingTopAction() {
        return fParagraphSpacingTopAction;
    }

    public ValueAction<Length> getParagraphSpacingBottomAction() {
        return fParagraphSpacingBottomAction;
    }

    public ValueAction<List<TabStop>> getTabStopsAction() {
        return fTabStopsAction;
    }

    public Action getInsertImageAction() {
        return fInsertImageAction;
    }

    /**
     * Each call returns a new action outside the registry, so neither setActionsEnabled nor
     * updateActions touches it; the caller owns its enabled state and value.
     */
    public ColorAction createStrikeThroughColorAction(Color color, int style) {
        ColorAction action = new ToggleStrikeThroughColorAction(style);
        action.setValue(color);
        return action;
    }

    public ColorAction createUnderlineColorAction(Color color, int style) {
        ColorAction action = new ToggleUnderlineColorAction(style);
        action.setValue(color);
        return action;
    }

    public ColorAction createForegroundColorAction(Color color, int style) {
        ColorAction action = new ForegroundColorAction(style);
        action.setValue(color);
        return action;
    }

    public ColorAction createBackgroundColorAction(Color color, int style) {
        ColorAction action = new BackgroundColorAction(style);
        action.setValue(color);
        return action;
    }

    public Length getLevelIndent() {
        return fLevelIndent;
    }

    public void setLevelIndent(Length levelIndent) {
        fLevelIndent = levelIndent;
    }

    public void addUndoableEditListener(UndoableEditListener l) {
        fUndoListeners.add(l);
    }

    public void removeUndoableEditListener(UndoableEditListener l) {
        fUndoListeners.remove(l);
    }

    public void addSelectionListener(TextSelectionListener l) {
        fSelectionListeners.add(l);
    }

    public void removeSelectionListener(TextSelectionListener l) {
        fSelectionListeners.remove(l);
    }

    public void addVerifyListener(TextVerifyListener l) {
        fVerifyListeners.add(l);
    }

    public void removeVerifyListener(TextVerifyListener l) {
        fVerifyListeners.remove(l);
    }

    public void addEditListener(TextEditListener l) {
        fEditListeners.add(l);
    }

    public void removeEditListener(TextEditListener l) {
        fEditListeners.remove(l);
    }

    protected abstract void showSelection();

    public final Clipboard getClipboard() {
        return fClipboard;
    }

    /**
     * Requires a clipboard, which exists only between initPlumbing and uninitPlumbing, and a
     * non-empty selection. The copy happens before verification, so a vetoed cut still leaves the
     * selection on the clipboard; on approval the text is removed with the same change info the
     * listeners saw.
     */
    public void cut() {
        if (fClipboard == null || fSelection.isEmpty()) {
            return;
        }
        copy();
        TextChangeInfo changeInfo = generateTextChangeInfo();
        if (fireVerifyEvent(new TextVerifyEvent(this, fSelection.getStart(), fSelection.getLength(), null, changeInfo))) {
            fDocument.remove(fSelection.getStart(), fSelection.getLength(), changeInfo);
            showSelection();
        }
    }

    public void copy() {
        if (fClipboard == null || fSelection.isEmpty()) {
            return;
        }
        RTFWriter rtfWriter = new RTFWriter(fI18n);
        // The same selected part feeds all three clipboard formats, so they describe identical
        // content.
        DocumentPart part = fDocument.getPart(fSelection.getStart(), fSelection.getLength());
        String rtfText = rtfWriter.getSelectionAsRtf(part);
        String plainText = part.getText().replace("\uFFFC", ""); // remove "embedded object" placeholder characters
        // Converts line breaks to the platform separator, so where it is "\r\n" every "\n" becomes
        // "\r\n" in the plain text; the styled and RTF forms are not changed.
        String lineSeparator = System.getProperty("line.separator");
        if (lineSeparator != null && !lineSeparator.equals("\n")) {
            plainText = plainText.replace("\n", lineSeparator);
        }

        // results and transfers are parallel lists: entry i of one is the data for entry i of the
        // other, as Clipboard.setContents requires.
        List<Object> results = new ArrayList<>();
        List<Transfer> transfers = new ArrayList<>();
        if (plainText.length() > 0) {
            results.add(plainText);
            transfers.add(TextTransfer.getInstance());
        }
        // Styled content and RTF are offered even when the plain text is empty, for
        // example for a selection of images only; RTF only when the writer produced it.
        results.add(part);
        transfers.add(new StyledTextTransfer(fDocumentFactory));
        if (rtfText != null) {
            results.add(rtfText);
            transfers.add(RTFTransfer.getInstance());
        }

        fClipboard.setContents(results.toArray(), transfers.toArray(new Transfer[transfers.size()]));
    }

    /**
     * Prefers the editor's own styled format: the scan stops at the first styled type, and plain
     * text is used only when no styled type is offered. When neither is available nothing happens.
     */
    public void paste() {
        if (fClipboard == null) {
            return;
        }
        TransferData[] availableDataTypes = fClipboard.getAvailableTypes();
        boolean supportsStyledText = false;
        boolean supportsPlainText = false;
        for (int i = 0; i < availableDataTypes.length; ++i) {
            if (TextTransfer.getInstance().isSupportedType(availableDataTypes[i])) {
                supportsPlainText = true;
            } else if (new StyledTextTransfer(fDocumentFactory).isSupportedType(availableDataTypes[i])) {
                supportsStyledText = true;
                break;
            }
        }

        DocumentPart documentPart = null;
        if (supportsStyledText) {
            // Both paste paths end in pasteDocumentPartCommon, which asks the verify listeners
            // before changing the document.
            documentPart = (DocumentPart) fClipboard.getContents(new StyledTextTransfer(fDocumentFactory));
            pasteDocumentPart(documentPart);
        } else if (supportsPlainText) {
            String string = (String) fClipboard.getContents(TextTransfer.getInstance());
            pastePlainText(string);
        }
    }

    /**
     * Null is ignored. When global style collections are set, the content is first turned into a
     * mutable document so StyleImporter can swap its styles for the global ones, with this
     * editor's style caches passed along.
     */
    public void pasteDocumentPart(DocumentPart documentPart) {
        if (documentPart == null) {
            return;
        }
        if (fGlobalParagraphStyles != null || fGlobalCharacterStyles != null) {
            documentPart = toMutableDocument(documentPart);
            StyleImporter.replaceGlobalStyles((Document) documentPart, fGlobalParagraphStyles, fParagraphStyles, fGlobalCharacterStyles, fCharacterStyles);
        }
        pasteDocumentPartCommon(filterRemovedText(documentPart));
    }

    /**
     * Drops every RemovedText object before pasting. Offsets come from the original part's object
     * list and still line up after toMutableDocument, which inserts a non-document part at offset
     * 0.
     */
    private DocumentPart filterRemovedText(DocumentPart documentPart) {
        TextObjectList textObjects = documentPart.getTextObjects();
        boolean containsRemovedText = false;
        for (TextObject textObject : textObjects) {
            if (textObject instanceof RemovedText) {
                containsRemovedText = true;
                break;
            }
        }
        if (containsRemovedText) {
            documentPart = toMutableDocument(documentPart);
            Document document = (Document) documentPart;
            // Walks backwards so each removal only shifts text after it: with objects at 3 and 7,
            // removing 7 first leaves 3 valid, whereas removing 3 first would move the other to 6.
            for (int i = textObjects.countObjects() - 1; i >= 0; --i) {
                TextObject textObject = textObjects.objectAt(i);
                if (textObject instanceof RemovedText) {
                    document.remove(textObjects.offsetAt(i), 1);
                }
            }
        }
        return documentPart;
    }

    /**
     * A part that is already a Document is returned as is and so is modified in place; any other
     * part is copied into a new document with the current default styles.
     */
    private Document toMutableDocument(DocumentPart documentPart) {
        Document tempDocument;
        if (documentPart instanceof Document) {
            tempDocument = (Document) documentPart;
        } else {
            tempDocument = fDocumentFactory.createDocument(getDefaultParagraphStyle(), getDefaultCharacterStyle());
            tempDocument.insert(0, documentPart);
        }
        return tempDocument;
    }

    /**
     * Null or empty text is ignored. The text gets the selection's current paragraph and character
     * styles, the same ones typing at the caret would use.
     */
    public void pastePlainText(String string) {
        if (string == null || string.length() == 0) {
            return;
        }
        Document document = fDocumentFactory.createDocument(fSelectionParagraphStyle, fSelectionCharacterStyle);
        document.insert(0, string, fSelectionCharacterStyle);
        pasteDocumentPartCommon(document);
    }

    /**
     * Verify listeners see the replaced range and the new content. After replacement the caret is
     * collapsed at the offset replace returns and scrolled into view; the variable length is
     * reused to hold that offset. Unlike the DocumentEditor path, no edit notifications are fired
     * here.
     */
    private void pasteDocumentPartCommon(DocumentPart documentPart) {
        int start = fSelection.getStart();
        int length = fSelection.getLength();
        TextChangeInfo changeInfo = generateTextChangeInfo();
        if (documentPart == null || !fireVerifyEvent(new TextVerifyEvent(this, start, length, documentPart, changeInfo))) {
            return;
        }
        length = fDocument.replace(start, length, documentPart, changeInfo);
        setSelection(length, length, true);
    }

    /**
     * Three groups separated by separators; subclasses may override any of the fill methods to
     * change one group.
     */
    protected void fillContextMenuManager(MenuManager contextMenuManager, Point cursorLocation) {
        fillContextMenuEditActions(contextMenuManager, cursorLocation);
        contextMenuManager.add(new Separator());
        fillContextMenuSelectionActions(contextMenuManager, cursorLocation);
        contextMenuManager.add(new Separator());
        fillContextMenuInsertActions(contextMenuManager, cursorLocation);
    }

    protected void fillContextMenuEditActions(MenuManager contextMenuManager, Point cursorLocation) {
        contextMenuManager.add(fCutAction);
        contextMenuManager.add(fCopyAction);
        contextMenuManager.add(fPasteAction);
    }

    protected void fillContextMenuSelectionActions(MenuManager contextMenuManager, Point cursorLocation) {
        contextMenuManager.add(fSelectAllAction);
        addImageActions(contextMenuManager, cursorLocation);
    }

    protected void fillContextMenuInsertActions(MenuManager contextMenuManager, Point cursorLocation) {
        contextMenuManager.add(getInsertImageAction());
    }

    /**
     * Looks for an image at the selection start and then one character earlier, so a caret just
     * after an image still finds it; the offset that matched is captured for the edit action.
     * cursorLocation is not used here.
     */
    protected void addImageActions(MenuManager contextMenuManager, Point cursorLocation) {
        int textOffset = getSelection().getStart();
        ImageObject imageObject = findImage(textOffset);
        if (imageObject == null) {
            --textOffset;
            imageObject = findImage(textOffset);
        }
        if (imageObject != null) {
            final ImageObject imageObject1 = imageObject;
            final int textOffset1 = textOffset;
            contextMenuManager.add(new Separator());
            contextMenuManager.add(new IconAction(fI18n.format(Messages.TEXT_EDITOR_EDIT_IMAGE_PROPERTIES), "edit image") {
                public void run() {
                    editImageProperties(imageObject1, textOffset1);
                }
            });
        }
    }

    /**
     * Edits made through the dialog are collected into one compound edit: OK turns them into a
     * single undo step, any other result undoes them. Returns without a dialog when the control is
     * missing or disposed.
     */
    protected void editImageProperties(ImageObject imageObject, int textOffset) {
        Control control = getControl();
        if (control == null || control.isDisposed()) {
            return;
        }
        ImagePropertiesDialog dialog = new ImagePropertiesDialog(control.getShell(), fI18n, imageObject, fDocument, createDocumentEditor(), textOffset);
        startCompoundEdit(fI18n.format(Messages.TEXT_EDITOR_EDIT_IMAGE_PROPERTIES));
        int returnCode = dialog.open();
        if (returnCode != Window.OK) {
            cancelCompoundEdit();
        } else {
            endCompoundEdit();
        }
    }

    protected ImageObject findImage(int textOffset) {
        // Out-of-range offsets give null, including -1, which addImageActions asks for when the
        // selection starts at 0.
        if (textOffset < 0 || textOffset >= fDocument.getTextLength()) {
            return null;
        }
        TextObject textObject = fDocument.textObjectAt(textOffset);
        if (textObject instanceof ImageObject) {
            return (ImageObject) textObject;
        }
        return null;
    }

    protected void showError(String title, String message) {
        Control control = getControl();
        if (control == null || control.isDisposed()) {
            return;
        }
        MessageBox messageBox = new MessageBox(control.getShell(), SWT.OK | SWT.ICON_ERROR);
        messageBox.setText(title);
        messageBox.setMessage(message);
        messageBox.open();
    }

    /**
     * The document's defaults take over once a document is set; the constructor's styles apply
     * only before that.
     */
    public CharacterStyle getDefaultCharacterStyle() {
        return fDocument != null ? fDocument.getDefaultCharacterStyle() : fDefaultCharacterStyle;
    }

    public ParagraphStyle getDefaultParagraphStyle() {
        return fDocument != null ? fDocument.getDefaultParagraphStyle() : fDefaultParagraphStyle;
    }

    public CharacterStyle getSelectionCharacterStyle() {
        return fSelectionCharacterStyle;
    }

    public ParagraphStyle getSelectionParagraphStyle() {
        return fSelectionParagraphStyle;
    }

    public TextSelection getSelection() {
        return fSelection;
    }

    private void setSelection(int anchor, int caret, boolean scrollToCaret) {
        setSelection(new TextSelection(anchor, caret), scrollToCaret);
    }

    /**
     * Freezing around the assignment means the control update done by unfreezeSelection cannot
     * come back through selectionChanged. Listeners are notified after the control and the
     * selection styles are up to date.
     */
    public void setSelection(TextSelection selection, boolean scrollToCaret) {
        freezeSelection();
        fSelection = selection;
        unfreezeSelection();
        fireSelectionEvent();
        if (scrollToCaret) {
            showSelection();
        }
    }

    /**
     * No-op on a missing or empty document. The range 0..length selects every character; the false
     * flag leaves the view where it is.
     */
    public void selectAll() {
        if (fDocument == null) {
            return;
        }
        int length = fDocument.getTextLength();
        if (length == 0) {
            return;
        }
        setSelection(0, length, false);
    }

    protected void resetSelection() {
        setSelection(0, 0, false);
    }

    /**
     * This method connects the text control to a new PageModel. Any previous connection will
     * be deleted.
     */
    protected abstract void connectPageModel();

    /** 
     * This method disconnects the text control from the current page model.
     */
    protected abstract void disconnectPageModel();

    protected abstract void initPlumbing();

    protected abstract boolean isInitialized();

    /**
     * Returns at once without a document. Each of the three registrations below throws if it
     * already exists, so every call must follow uninitPlumbing or be the first. Ends with the
     * selection styles reset to the document defaults, actions enabled and a caret at 0.
     */
    protected void initPlumbing(Display display) {
        if (fDocument == null) {
            return;
        }

        fSelectionParagraphStyle = getDefaultParagraphStyle();
        fSelectionCharacterStyle = getDefaultCharacterStyle();

        if (fUndoListener != null) {
            throw new RuntimeException("UndoListener already registered.");
        }
        // Routes document edits into the open compound edit when there is one, otherwise straight
        // to this editor's undo listeners.
        fUndoListener = new UndoableEditListener() {
            @Override
            public void undoableEditHappened(UndoableEditEvent e) {
                if (fCompoundEdit != null) {
                    fCompoundEdit.addEdit(e.getEdit());
                } else {
                    fireUndoEvent(e);
                }
            }
        };
        fDocument.addUndoableEditListener(fUndoListener);

        if (fUndoProgressListener != null) {
            throw new RuntimeException("UndoProgressListener already registered.");
        }
        // Tracks nested undo notifications with fLevel and accumulates the union of changed
        // ranges; when the outermost undo finishes, that union becomes the selection. Example:
        // changes at 5..8 and 12..15 give selection 5..15.
        fUndoProgressListener = new TextUndoProgressListener() {
            private int fLevel = 0;
            private int fStartOffset = 0;
            private int fEndOffset = 0;

            @Override
            public void textUndoStarted(TextUndoProgressEvent e) {
                // Only the outermost start resets the range, so nested undos add to the same
                // union.
                if (fLevel++ == 0) {
                    fStartOffset = 0;
                    fEndOffset = 0;
                }
            }

            @Override
            public void textUndoFinished(TextUndoProgressEvent e) {
                int offset = e.getOffset();
                // The changed range is the text now present at the offset, so a pure deletion has
                // endOffset equal to offset.
                int endOffset = offset + e.getNewLength();
                if (offset < endOffset) {
                    if (fStartOffset < fEndOffset) {
                        fStartOffset = Math.min(fStartOffset, offset);
                        fEndOffset = Math.max(fEndOffset, endOffset);
                    } else {
                        fStartOffset = offset;
                        fEndOffset = endOffset;
                    }
                } else if (offset == endOffset && fStartOffset == fEndOffset) {
                    fStartOffset = fEndOffset = offset;
                }
                // Only when the outermost undo finishes is the selection set and scrolled to.
                if (--fLevel == 0) {
                    setSelection(fStartOffset, fEndOffset, true);
                }
            }
        };
        fDocument.addUndoProgressListener(fUndoProgressListener);

        if (fClipboard != null) {
            throw new RuntimeException("Clipboard already created.");
        }
        // The clipboard exists only while plumbing is up; cut, copy and paste are no-ops while it
        // is null.
        fClipboard = new Clipboard(display);

        getControl().addMenuDetectListener(fMenuDetectListener);

        // Both the menu hook and the image listener are attached to the control returned by
        // getControl at this point.
        fImageObjectListener.startListening(fDocument, getControl());

        setActionsEnabled(true);
        resetSelection();
    }

    /**
     * Reverses initPlumbing and also returns early without a document. fDocument itself stays set,
     * which setDocument relies on before assigning the new one. Both style caches are cleared.
     */
    protected void uninitPlumbing() {
        if (fDocument == null) {
            return;
        }

        setActionsEnabled(false);

        fClipboard.dispose();
        fClipboard = null;

        fDocument.removeUndoableEditListener(fUndoListener);
        fDocument.removeUndoProgressListener(fUndoProgressListener);
        fUndoListener = null;
        fUndoProgressListener = null;

        fParagraphStyles.clear();
        fCharacterStyles.clear();

        Control control = getControl();
        // The menu listener is removed only from a live control; the image listener is always told
        // to stop.
        if (control != null && !control.isDisposed()) {
            control.removeMenuDetectListener(fMenuDetectListener);
        }

        fImageObjectListener.stopListening(fDocument, getControl());
    }

    /**
     * Not reentrant: with assertions enabled nesting fails, otherwise an open compound edit would
     * be replaced and its edits lost from undo.
     */
    protected void startCompoundEdit(String name) {
        assert fCompoundEdit == null;
        fCompoundEdit = new CompoundTextEdit(fI18n, name, fDocument);
    }

    /**
     * Closes the compound edit and forwards it as one undoable event only when it recorded
     * something undoable; a no-op when none is open.
     */
    protected void endCompoundEdit() {
        if (fCompoundEdit == null) {
            return;
        }
        fCompoundEdit.end();
        if (fCompoundEdit.canUndo()) {
            fireUndoEvent(new UndoableEditEvent(this, fCompoundEdit));
        }
        fCompoundEdit = null;
    }

    /**
     * Undoes everything collected since startCompoundEdit and discards it, so nothing reaches the
     * undo listeners.
     */
    protected void cancelCompoundEdit() {
        if (fCompoundEdit == null) {
            return;
        }
        fCompoundEdit.end();
        if (fCompoundEdit.canUndo()) {
            fCompoundEdit.undo();
        }
        fCompoundEdit = null;
    }

    private void fireUndoEvent(UndoableEditEvent e) {
        if (fUndoListeners.isEmpty()) {
            return;
        }
        // Listener lists are copied before notifying, so a listener may add or remove listeners
        // while being notified.
        List<UndoableEditListener> listeners = new ArrayList<>(fUndoListeners);
        for (UndoableEditListener l : listeners) {
            l.undoableEditHappened(e);
        }
    }

    private void fireSelectionEvent() {
        if (fSelectionListeners.isEmpty()) {
            return;
        }
        TextSelectionEvent e = new TextSelectionEvent(this, fSelection);
        List<TextSelectionListener> listeners = new ArrayList<>(fSelectionListeners);
        for (TextSelectionListener l : listeners) {
            l.selectionChanged(e);
        }
    }

    /**
     * All listeners share one event; the first to cancel it stops the loop and the caller drops
     * the operation. With no listeners every change is allowed.
     */
    private boolean fireVerifyEvent(TextVerifyEvent event) {
        if (fVerifyListeners.isEmpty()) {
            return true;
        }
        List<TextVerifyListener> listeners = new ArrayList<>(fVerifyListeners);
        for (TextVerifyListener l : listeners) {
            l.verifyStyledTextAction(event);
            if (event.isCanceled()) {
                return false;
            }
        }
        return true;
    }

    private void fireEditAboutToHappen() {
        if (fEditListeners.isEmpty()) {
            return;
        }
        List<TextEditListener> listeners = new ArrayList<>(fEditListeners);
        for (TextEditListener l : listeners) {
            l.editAboutToHappen();
        }
    }

    private void fireEditHappened() {
        if (fEditListeners.isEmpty()) {
            return;
        }
        List<TextEditListener> listeners = new ArrayList<>(fEditListeners);
        for (TextEditListener l : listeners) {
            l.editHappened();
        }
    }

    /**
     * length is caret minus anchor and so is negative when the caret precedes the anchor: anchor
     * 20, caret 10 is passed as start 20, length -10.
     */
    protected abstract void setSelectionRange(int start, int length);

    private void freezeSelection() {
        ++fSelectionFrozen;
    }

    /**
     * Only the outermost unfreeze pushes fSelection to the control and recomputes the selection
     * style; nested calls just count down.
     */
    private void unfreezeSelection() {
        --fSelectionFrozen;
        if (fSelectionFrozen == 0) {
            setSelectionRange(fSelection.getAnchor(), fSelection.getCaret() - fSelection.getAnchor());
            updateSelectionStyle();
        }
    }

    private boolean isSelectionFrozen() {
        return fSelectionFrozen > 0;
    }

    /**
     * Entry point for subclasses reporting selection changes from the control. Null, frozen and
     * unchanged selections are ignored, which keeps the editor's own setSelection and style edits
     * from feeding back.
     */
    protected final void selectionChanged(TextSelection selection) {
        if (selection == null || isSelectionFrozen() || selection.equals(fSelection)) {
            return;
        }
        fSelection = selection;
        updateSelectionStyle();
        fireSelectionEvent();
    }

    private CharacterStyleRunList getSelectionCharacterStyles(int start, int length) {
        if (fSelectionStyleRangeProvider != null) {
            return fSelectionStyleRangeProvider.getCharacterStyles(start, length);
        }
        return fDocument.getCharacterStyles(start, length);
    }

    private ParagraphStyleRunList getSelectionParagraphStylesForTextRange(int textOffset, int textLength) {
        if (fSelectionStyleRangeProvider != null) {
            return fSelectionStyleRangeProvider.getParagraphStylesForTextRange(textOffset, textLength);
        }
        return fDocument.getParagraphStylesForTextRange(textOffset, textLength);
    }

    protected abstract void setSelectionStyle(CharacterStyle characterStyle);

    /**
     * Recomputes the selection styles and the uniformity mask from the runs under the selection,
     * then refreshes the actions; a no-op without a document.
     */
    public final void updateSelectionStyle() {
        if (fDocument == null) {
            return;
        }
        if (fSelection.isEmpty()) {
            // With text before the caret, new text takes the style of the preceding character:
            // caret 5 reads one character at offset 4.
            if (fSelection.getCaret() > 0) {
                fSelectionCharacterStyle = getSelectionCharacterStyles(fSelection.getCaret() - 1, 1).runAt(0).getStyle();
            } else if (fDocument.getTextLength() > 0) {
                fSelectionCharacterStyle = getSelectionCharacterStyles(0, 1).runAt(0).getStyle();
            }

            // The paragraph style is the one at the caret, read with length 0; a caret counts as
            // uniform, so all property bits are set.
            fSelectionParagraphStyle = getSelectionParagraphStylesForTextRange(fSelection.getCaret(), 0).runAt(0).getStyle();
            fSelectionStyleProperties = ALL_PROPERTIES;
            // Validation runs after the paragraph style is known because it receives it.
            fSelectionCharacterStyle = validateSelectionCharacterStyle(fSelectionCharacterStyle, fSelectionParagraphStyle);
            setSelectionStyle(fSelectionCharacterStyle);
        } else {
            int start = fSelection.getStart();
            int end = fSelection.getEnd();
            fSelectionStyleProperties = ALL_PROPERTIES;
            // Paragraph styles are read first because updateCharacterSelectionStyle passes
            // fSelectionParagraphStyle to validateSelectionCharacterStyle. The text range is one
            // shorter than the selection: selection 10..20 asks for offset 10, length 9.
            updateParagraphSelectionStyle(getSelectionParagraphStylesForTextRange(start, end - start - 1));
            updateCharacterSelectionStyle(getSelectionCharacterStyles(start, end - start));
        }
        updateActions();
    }

    /**
     * Adjusts the current style by clearing its error underline suppression.
     * Subclasses may override this method and perform additional checks.
     */
    protected CharacterStyle validateSelectionCharacterStyle(CharacterStyle characterStyle, ParagraphStyle paragraphStyle) {
        // Returns the style with error underline suppression set to NONE, resolved through this
        // editor's character style cache.
        return clearErrorUnderlineSuppression(characterStyle);
    }

    private CharacterStyle clearErrorUnderlineSuppression(CharacterStyle characterStyle) {
        return TextUtils.setErrorUnderlineSuppression(characterStyle, ErrorUnderlineSuppression.NONE, fCharacterStyles);
    }

    /**
     * The first run provides the reported style; each later run clears the bit of every property
     * whose value differs from the first run's. Example: two runs with the same font name at sizes
     * 12 and 14 clear FONT_SIZE_PROPERTY but keep FONT_NAME_PROPERTY.
     */
    private void updateCharacterSelectionStyle(CharacterStyleRunList characterStyles) {
        fSelectionCharacterStyle = characterStyles.runAt(0).getStyle();
        fSelectionCharacterStyle = validateSelectionCharacterStyle(fSelectionCharacterStyle, fSelectionParagraphStyle);
        setSelectionStyle(fSelectionCharacterStyle);
        Font font = fSelectionCharacterStyle.getFont();
        UnderlineStyle underlined = fSelectionCharacterStyle.getUnderlined();
        StrikeThroughStyle strikeThrough = fSelectionCharacterStyle.getStrikeThrough();
        CapsStyle capsStyle = fSelectionCharacterStyle.getCapsStyle();
        // Comparison starts at the second run; a single-run selection keeps every bit set.
        for (int i = 1, n = characterStyles.countRuns(); i < n; ++i) {
            CharacterStyle characterStyle = characterStyles.runAt(i).getStyle();
            Font font1 = characterStyle.getFont();
            if (!font1.getName().equals(font.getName())) {
                fSelectionStyleProperties &= ~FONT_NAME_PROPERTY;
            }
            if (font1.getSize() != font.getSize()) {
                fSelectionStyleProperties &= ~FONT_SIZE_PROPERTY;
            }
            if (font1.isBold() != font.isBold()) {
                fSelectionStyleProperties &= ~BOLD_PROPERTY;
            }
            if (font1.isItalic() != font.isItalic()) {
                fSelectionStyleProperties &= ~ITALIC_PROPERTY;
            }
            if (font1.getScriptLevel() != font.getScriptLevel()) {
                fSelectionStyleProperties &= ~FONT_SCRIPT_LEVEL_PROPERTY;
            }

            UnderlineStyle underlined1 = characterStyle.getUnderlined();
            // Identical or both-null underlines are skipped; when only one side has an underline,
            // style and colour are both marked mixed.
            if (underlined1 != underlined) {
                if (underlined1 != null && underlined != null) {
                    if (!underlined1.getStyle().equals(underlined.getStyle())) {
                        fSelectionStyleProperties &= ~UNDERLINE_STYLE_PROPERTY;
                    }
                    if (!underlined1.getColor().equals(underlined.getColor())) {
                        fSelectionStyleProperties &= ~UNDERLINE_COLOR_PROPERTY;
                    }
                } else {
                    fSelectionStyleProperties &= ~UNDERLINE_PROPERTIES;
                }
            }

            StrikeThroughStyle strikeThrough1 = characterStyle.getStrikeThrough();
            // Same pattern as the underline check: only one side struck through marks the whole
            // strike-through group as mixed.
            if (strikeThrough1 != strikeThrough) {
                if (strikeThrough1 != null && strikeThrough != null) {
                    if (!strikeThrough1.getColor().equals(strikeThrough.getColor())) {
                        fSelectionStyleProperties &= ~STRIKE_THROUGH_COLOR_PROPERTY;
                    }
                } else {
                    fSelectionStyleProperties &= ~STRIKE_THROUGH_PROPERTIES;
                }
            }

            if (characterStyle.getCapsStyle() != capsStyle) {
                fSelectionStyleProperties &= ~CAPS_STYLE_PROPERTY;
            }

            // Colours are compared with equals against the reported style, so equal colours from
            // different objects still count as uniform.
            if (!characterStyle.getForegroundColor().equals(fSelectionCharacterStyle.getForegroundColor())) {
                fSelectionStyleProperties &= ~FOREGROUND_COLOR_PROPERTY;
            }
            if (!characterStyle.getBackgroundColor().equals(fSelectionCharacterStyle.getBackgroundColor())) {
                fSelectionStyleProperties &= ~BACKGROUND_COLOR_PROPERTY;
            }
        }
    }

    /**
     * Same scheme as the character version: the first paragraph run provides the reported style
     * and later runs clear the bits of differing properties. The bullet's text and custom object
     * are captured up front for the null-safe comparisons below.
     */
    private void updateParagraphSelectionStyle(ParagraphStyleRunList paragraphStyles) {
        fSelectionParagraphStyle = paragraphStyles.runAt(0).getStyle();
        Bullet bullet = fSelectionParagraphStyle.getBullet();
        String textBefore = bullet != null ? bullet.getTextBefore() : null;
        String textAfter = bullet != null ? bullet.getTextAfter() : null;
        TextObject customObject = bullet != null ? bullet.getCustomObject() : null;
        for (int i = 1, n = paragraphStyles.countRuns(); i < n; ++i) {
            ParagraphStyle paragraphStyle = paragraphStyles.runAt(i).getStyle();
            if (!paragraphStyle.getAlignment().equals(fSelectionParagraphStyle.getAlignment())) {
                fSelectionStyleProperties &= ~ALIGNMENT_PROPERTY;
            }
            if (!paragraphStyle.getFirstLineIndent().equals(fSelectionParagraphStyle.getFirstLineIndent())) {
                fSelectionStyleProperties &= ~FIRST_LINE_INDENT_PROPERTY;
            }
            if (!paragraphStyle.getLeftIndent().equals(fSelectionParagraphStyle.getLeftIndent())) {
                fSelectionStyleProperties &= ~LEFT_INDENT_PROPERTY;
            }
            if (!paragraphStyle.getLineSpacing().equals(fSelectionParagraphStyle.getLineSpacing())) {
                fSelectionStyleProperties &= ~LINE_SPACING_PROPERTY;
            }
            if (!paragraphStyle.getGlyphSpacing().equals(fSelectionParagraphStyle.getGlyphSpacing())) {
                fSelectionStyleProperties &= ~GLYPH_SPACING_PROPERTY;
            }
            if (!paragraphStyle.getRightIndent().equals(fSelectionParagraphStyle.getRightIndent())) {
                fSelectionStyleProperties &= ~RIGHT_INDENT_PROPERTY;
            }
            if (!paragraphStyle.getParagraphSpacingTop().equals(fSelectionParagraphStyle.getParagraphSpacingTop())) {
                fSelectionStyleProperties &= ~PARAGRAPH_SPACING_TOP_PROPERTY;
            }
            if (!paragraphStyle.getParagraphSpacingBottom().equals(fSelectionParagraphStyle.getParagraphSpacingBottom())) {
                fSelectionStyleProperties &= ~PARAGRAPH_SPACING_BOTTOM_PROPERTY;
            }

            Bullet bullet1 = paragraphStyle.getBullet();
            // Bullets are compared field by field only when both exist; one bulleted and one plain
            // paragraph mark every bullet property as mixed.
            if (bullet1 != bullet) {
                if (bullet1 != null && bullet != null) {
                    if (!bullet1.getStyle().equals(bullet.getStyle())) {
                        fSelectionStyleProperties &= ~BULLET_STYLE_PROPERTY;
                    }
                    String textBefore2 = bullet1.getTextBefore();
                    // Null-safe equality: two nulls match, while a null and a non-null value
                    // differ.
                    if ((textBefore2 != null) ? !textBefore2.equals(textBefore) : textBefore != null) {
                        fSelectionStyleProperties &= ~BULLET_TEXT_BEFORE_PROPERTY;
                    }
                    String textAfter2 = bullet1.getTextAfter();
                    if ((textAfter2 != null) ? !textAfter2.equals(textAfter) : textAfter != null) {
                        fSelectionStyleProperties &= ~BULLET_TEXT_AFTER_PROPERTY;
                    }
                    TextObject customObject2 = bullet1.getCustomObject();
                    if ((customObject2 != null) ? !customObject2.equals(customObject) : customObject != null) {
                        fSelectionStyleProperties &= ~BULLET_OBJECT_PROPERTY;
                    }
                    if (bullet1.doesResetNumbering() != bullet.doesResetNumbering()) {
                        fSelectionStyleProperties &= ~BULLET_RESET_NUMBERING_PROPERTY;
                    }
                } else {
                    fSelectionStyleProperties &= ~BULLET_PROPERTIES;
                }
            }
            if (!paragraphStyle.getTabStops().equals(fSelectionParagraphStyle.getTabStops())) {
                fSelectionStyleProperties &= ~TAB_STOPS_PROPERTY;
            }
        }
    }

    private void modifySelectionStyle(CharacterStyleData characterStyleData, int modifiedProperties) {
        modifySelectionStyle(characterStyleData, modifiedProperties, 0);
    }

    /**
     * oldProperties is consulted only by updateStyle when an underline or strike-through change
     * meets a run lacking one; see updateStyle. Nothing happens without a document, before
     * initialization, or when no character bit is requested.
     */
    private void modifySelectionStyle(CharacterStyleData characterStyleData, int modifiedProperties, int oldProperties) {
        if (fDocument == null || !isInitialized()) {
            return;
        }
        modifiedProperties = modifiedProperties & CHARACTER_STYLE_PROPERTIES;
        if (modifiedProperties == 0) {
            return;
        }

        int start = fSelection.getStart();
        int end = fSelection.getEnd();
        // Caret: nothing in the document changes. Only the pending style for the next typed text
        // is updated, after verify listeners approve it, and the changed bits become uniform.
        if (start == end) {
            CharacterStyle characterStyle = updateStyle(fSelectionCharacterStyle, characterStyleData, modifiedProperties, oldProperties);
            if (fireVerifyEvent(new TextVerifyEvent(this, characterStyle))) {
                fSelectionCharacterStyle = characterStyle;
                fSelectionStyleProperties |= modifiedProperties;
                setSelectionStyle(fSelectionCharacterStyle);
                updateActions();
            }
        } else {
            // Range: every run is restyled on its own and keeps its length, so properties outside
            // modifiedProperties keep their per-run values; bolding a range with a 12pt and a 14pt
            // run keeps both sizes.
            CharacterStyleRunList characterStyleRuns = fDocument.getCharacterStylesNoCopy(start, end - start);
            MutableCharacterStyleRunList newStyles = new MutableCharacterStyleRunList();
            for (CharacterStyleRun run : characterStyleRuns) {
                newStyles.append(updateStyle(run.getStyle(), characterStyleData, modifiedProperties, oldProperties), run.getLength());
            }
            if (fireVerifyEvent(new TextVerifyEvent(this, start, newStyles))) {
                // Frozen while the document changes so that selection notifications caused by the
                // change are ignored; unfreezing then reapplies the selection and recomputes the
                // selection style from the new runs.
                freezeSelection();
                fDocument.setCharacterStyles(start, newStyles);
                unfreezeSelection();
            }
        }
    }

    private void modifySelectionStyle(ParagraphStyleData paragraphStyleData, int modifiedProperties) {
        if (fDocument == null || !isInitialized()) {
            return;
        }
        modifiedProperties = modifiedProperties & PARAGRAPH_STYLE_PROPERTIES;
        if (modifiedProperties == 0) {
            return;
        }

        int start = fSelection.getStart();
        int end = fSelection.getEnd();
        // A caret still targets its paragraph: bumping end makes the requested length 0, the same
        // form updateSelectionStyle uses for a caret.
        if (start == end) {
            ++end;
        }
        ParagraphStyleRunList paragraphStyleRuns = fDocument.getParagraphStylesForTextRange(start, end - start - 1);

        MutableParagraphStyleRunList newStyles = new MutableParagraphStyleRunList();
        for (ParagraphStyleRun run : paragraphStyleRuns) {
            newStyles.append(updateStyle(run.getStyle(), paragraphStyleData, modifiedProperties), run.getLength());
        }
        // The new runs are applied from the paragraph containing start; its index and document
        // offset are passed to the verify listeners.
        int paragraphIndex = fDocument.paragraphIndexForOffset(start);
        Paragraph paragraph = fDocument.paragraphAt(paragraphIndex);
        if (fireVerifyEvent(new TextVerifyEvent(this, paragraphIndex, newStyles, paragraph.getDocumentOffset()))) {
            // The reported paragraph style is updated before the document change, and then
            // recomputed from the document when unfreezeSelection runs.
            fSelectionParagraphStyle = updateStyle(fSelectionParagraphStyle, paragraphStyleData, modifiedProperties);
            fSelectionStyleProperties |= modifiedProperties;
            freezeSelection();
            fDocument.setParagraphStyles(paragraphIndex, newStyles);
            unfreezeSelection();
        }
    }

    /**
     * Builds a character style whose data takes the requested properties from newStyleData and
     * keeps all others from characterStyle.
     */
    private CharacterStyle updateStyle(CharacterStyle characterStyle, CharacterStyleData newStyleData, int modifiedProperties, int oldProperties) {
        CharacterStyleData styleData = characterStyle.getStyleData();
        // Only the requested font fields are copied: FONT_SIZE_PROPERTY alone takes the new size
        // and keeps the run's own name, weight, slant and script level.
        if ((modifiedProperties & FONT_PROPERTIES) != 0) {
            Font font = styleData.getFont();
            Font newFont = newStyleData.getFont();
            if ((modifiedProperties & FONT_NAME_PROPERTY) != 0) {
                font = font.setName(newFont.getName());
            }
            if ((modifiedProperties & FONT_SIZE_PROPERTY) != 0) {
                font = font.setSize(newFont.getSize());
            }
            if ((modifiedProperties & BOLD_PROPERTY) != 0) {
                font = font.setBold(newFont.isBold());
            }
            if ((modifiedProperties & ITALIC_PROPERTY) != 0) {
                font = font.setItalic(newFont.isItalic());
            }
            if ((modifiedProperties & FONT_SCRIPT_LEVEL_PROPERTY) != 0) {
                font = font.setScriptLevel(newFont.getScriptLevel());
            }
            styleData = styleData.setFont(font);
        }

        if ((modifiedProperties & UNDERLINE_PROPERTIES) != 0) {
            UnderlineStyle underlined = styleData.getUnderlined();
            UnderlineStyle newUnderlined = newStyleData.getUnderlined();
            // Both underline bits requested: the new underline, possibly null, replaces the old
            // outright.
            if ((modifiedProperties & UNDERLINE_PROPERTIES) == UNDERLINE_PROPERTIES) {
                underlined = newUnderlined;
            } else if (underlined != null && newUnderlined != null) {
                if ((modifiedProperties & UNDERLINE_STYLE_PROPERTY) != 0) {
                    underlined = underlined.setStyle(newUnderlined.getStyle());
                }
                if ((modifiedProperties & UNDERLINE_COLOR_PROPERTY) != 0) {
                    underlined = underlined.setColor(newUnderlined.getColor());
                }
            } else {
                // Only one bit and one side without underline: oldProperties decides. If it and
                // modifiedProperties together cover both bits, the new underline is taken,
                // otherwise the result has none. UnderlineStyleAction passes style as modified and
                // colour as old, so a plain run gets the new black underline; UnderlineColorAction
                // passes colour only, so a plain run stays plain.
                if (((modifiedProperties | oldProperties) & UNDERLINE_PROPERTIES) == UNDERLINE_PROPERTIES) {
                    underlined = newUnderlined;
                } else {
                    underlined = null;
                }
            }
            styleData = styleData.setUnderlined(underlined);
        }

        if ((modifiedProperties & STRIKE_THROUGH_PROPERTIES) != 0) {
            StrikeThroughStyle strikeThrough = styleData.getStrikeThrough();
            StrikeThroughStyle newStrikeThrough = newStyleData.getStrikeThrough();
            // STRIKE_THROUGH_PROPERTIES holds only the colour bit, so whenever this block runs
            // this test holds and the new strike-through, possibly null, replaces the old.
            if ((modifiedProperties & STRIKE_THROUGH_PROPERTIES) == STRIKE_THROUGH_PROPERTIES) {
                strikeThrough = newStrikeThrough;
            } else if (strikeThrough != null && newStrikeThrough != null) {
                if ((modifiedProperties & STRIKE_THROUGH_COLOR_PROPERTY) != 0) {
                    strikeThrough = strikeThrough.setColor(newStrikeThrough.getColor());
                }
            } else {
                if (((modifiedProperties | oldProperties) & STRIKE_THROUGH_PROPERTIES) == STRIKE_THROUGH_PROPERTIES) {
                    strikeThrough = newStrikeThrough;
                } else {
                    strikeThrough = null;
                }
            }
            styleData = styleData.setStrikeThrough(strikeThrough);
        }

        if ((modifiedProperties & CAPS_STYLE_PROPERTY) != 0) {
            styleData = styleData.setCapsStyle(newStyleData.getCapsStyle());
        }

        if ((modifiedProperties & FOREGROUND_COLOR_PROPERTY) != 0) {
            styleData = styleData.setForegroundColor(newStyleData.getForegroundColor());
        }

        if ((modifiedProperties & BACKGROUND_COLOR_PROPERTY) != 0) {
            styleData = styleData.setBackgroundColor(newStyleData.getBackgroundColor());
        }

        // Collapses to the named ancestor when the data equals it; otherwise reuses a cached
        // derived style or makes a new one, which is not put into the cache here.
        CharacterStyle ancestor = characterStyle.getNamedAncestor();
        if (ancestor != null && ancestor.getStyleData().equals(styleData)) {
            return ancestor;
        } else {
            characterStyle = fCharacterStyles.get(ancestor, styleData, null);
            return characterStyle != null ? characterStyle : new CharacterStyle(ancestor, styleData);
        }
    }

    /**
     * Paragraph counterpart of the character updateStyle, without oldProperties: a partial bullet
     * change meeting a paragraph without a bullet always yields no bullet.
     */
    private ParagraphStyle updateStyle(ParagraphStyle paragraphStyle, ParagraphStyleData newStyleData, int modifiedProperties) {
        ParagraphStyleData styleData = paragraphStyle.getStyleData();
        if ((modifiedProperties & ALIGNMENT_PROPERTY) != 0) {
            styleData = styleData.setAlignment(newStyleData.getAlignment());
        }
        if ((modifiedProperties & FIRST_LINE_INDENT_PROPERTY) != 0) {
            styleData = styleData.setFirstLineIndent(newStyleData.getFirstLineIndent());
        }
        if ((modifiedProperties & LEFT_INDENT_PROPERTY) != 0) {
            styleData = styleData.setLeftIndent(newStyleData.getLeftIndent());
        }
        if ((modifiedProperties & LINE_SPACING_PROPERTY) != 0) {
            styleData = styleData.setLineSpacing(newStyleData.getLineSpacing());
        }
        if ((modifiedProperties & PARAGRAPH_SPACING_TOP_PROPERTY) != 0) {
            styleData = styleData.setParagraphSpacingTop(newStyleData.getParagraphSpacingTop());
        }
        if ((modifiedProperties & PARAGRAPH_SPACING_BOTTOM_PROPERTY) != 0) {
            styleData = styleData.setParagraphSpacingBottom(newStyleData.getParagraphSpacingBottom());
        }

        if ((modifiedProperties & BULLET_PROPERTIES) != 0) {
            Bullet bullet = styleData.getBullet();
            Bullet newBullet = newStyleData.getBullet();
            // All bullet bits requested replaces the bullet outright, which is how ListAction sets
            // or clears it.
            if ((modifiedProperties & BULLET_PROPERTIES) == BULLET_PROPERTIES) {
                bullet = newBullet;
            } else if (bullet != null && newBullet != null) {
                if ((modifiedProperties & BULLET_STYLE_PROPERTY) != 0) {
                    bullet = bullet.setStyle(newBullet.getStyle());
                }
                if ((modifiedProperties & BULLET_TEXT_BEFORE_PROPERTY) != 0) {
                    bullet = bullet.setTextBefore(newBullet.getTextBefore());
                }
                if ((modifiedProperties & BULLET_TEXT_AFTER_PROPERTY) != 0) {
                    bullet = bullet.setTextAfter(newBullet.getTextAfter());
                }
                if ((modifiedProperties & BULLET_OBJECT_PROPERTY) != 0) {
                    bullet = bullet.setCustomObject(newBullet.getCustomObject());
                }
                if ((modifiedProperties & BULLET_RESET_NUMBERING_PROPERTY) != 0) {
                    bullet = bullet.setResetNumbering(newBullet.doesResetNumbering());
                }
            } else {
                bullet = null;
            }
            styleData = styleData.setBullet(bullet);
        }

        if ((modifiedProperties & TAB_STOPS_PROPERTY) != 0) {
            styleData = styleData.setTabStops(newStyleData.getTabStops());
        }

        ParagraphStyle ancestor = paragraphStyle.getNamedAncestor();
        if (ancestor != null && ancestor.getStyleData().equals(styleData)) {
            return ancestor;
        } else {
            paragraphStyle = fParagraphStyles.get(ancestor, styleData, null);
            return paragraphStyle != null ? paragraphStyle : new ParagraphStyle(ancestor, styleData);
        }
    }

    /**
     * Passes the colour bit as old, so runs without an underline get a black underline in the new
     * line style while underlined runs keep their colour.
     */
    private void modifySelectionUnderlineStyle(LineStyle lineStyle) {
        UnderlineStyle underlined = new UnderlineStyle(lineStyle, Color.BLACK);
        CharacterStyleData newStyle = fSelectionCharacterStyle.getStyleData().setUnderlined(underlined);
        modifySelectionStyle(newStyle, UNDERLINE_STYLE_PROPERTY, UNDERLINE_COLOR_PROPERTY);
    }

    /**
     * Only the caps bit is changed; updateStyle copies the caps style from the new data.
     */
    private void modifySelectionCapsStyle(CapsStyle capsStyle) {
        CharacterStyleData newStyle = fSelectionCharacterStyle.getStyleData().setCapsStyle(capsStyle);
        modifySelectionStyle(newStyle, CAPS_STYLE_PROPERTY);
    }

    /**
     * Shifts the left indent of every paragraph touched by the selection by one fLevelIndent, as
     * one verified setParagraphStyles call.
     */
    private void modifyLeftIndent(boolean increase) {
        if (fDocument == null) {
            return;
        }
        int startParagraph = fDocument.paragraphIndexForOffset(fSelection.getStart());
        int endParagraph = fDocument.paragraphIndexForOffset(fSelection.getEnd());
        // A selection ending exactly where a later paragraph begins leaves that paragraph out:
        // selecting paragraph 2 up to the start of paragraph 3 indents only paragraph 2.
        if (startParagraph < endParagraph && fDocument.paragraphAt(endParagraph).getDocumentOffset() == fSelection.getEnd()) {
            --endParagraph;
        }
        MutableParagraphStyleRunList paragraphStyles = new MutableParagraphStyleRunList();
        for (ParagraphStyleRun run : fDocument.getParagraphStylesForParagraphRange(startParagraph, endParagraph + 1 - startParagraph)) {
            ParagraphStyle paragraphStyle = run.getStyle();
            Length leftIndent = paragraphStyle.getLeftIndent();
            // With the default 0.3 inch step, 0.5 inch decreases to 0.2 inch, and 0.2 inch
            // decreases to -0.1 inch, which is clamped to zero.
            if (leftIndent.isCompatibleWith(fLevelIndent)) {
                if (increase) {
                    leftIndent = leftIndent.add(fLevelIndent);
                } else {
                    leftIndent = leftIndent.subtract(fLevelIndent);
                    if (leftIndent.getValue() < 0) {
                        leftIndent = Length.ZERO;
                    }
                }
            } else {
                // An indent whose unit cannot be combined with fLevelIndent, as judged by
                // isCompatibleWith, is reset to zero for increase and decrease alike.
                leftIndent = Length.ZERO;
            }
            ParagraphStyleData styleData = paragraphStyle.getStyleData().setLeftIndent(leftIndent);
            paragraphStyles.append(updateStyle(paragraphStyle, styleData, LEFT_INDENT_PROPERTY), run.getLength());
        }
        Paragraph paragraph = fDocument.paragraphAt(startParagraph);
        // Verify listeners receive the first paragraph's index and document offset together with
        // the new runs.
        if (fireVerifyEvent(new TextVerifyEvent(this, startParagraph, paragraphStyles, paragraph.getDocumentOffset()))) {
            freezeSelection();
            fDocument.setParagraphStyles(startParagraph, paragraphStyles);
            unfreezeSelection();
        }
    }

    /**
     * Steps the font size by one point within MIN_SANE_FONT_SIZE and MAX_SANE_FONT_SIZE: 12
     * becomes 13 or 11, while 4 cannot go lower and 1000 cannot go higher.
     */
    private void modifyFontSize(boolean increase) {
        if (fSelection.isEmpty()) {
            Font font = fSelectionCharacterStyle.getFont();
            float fontSize = font.getSize();
            if (increase) {
                if (fontSize + 1 <= MAX_SANE_FONT_SIZE) {
                    ++fontSize;
                }
            } else {
                if (fontSize - 1 >= MIN_SANE_FONT_SIZE) {
                    --fontSize;
                }
            }
            font = font.setSize(fontSize);
            CharacterStyleData newStyle = fSelectionCharacterStyle.getStyleData().setFont(font);
            modifySelectionStyle(newStyle, FONT_SIZE_PROPERTY);
        } else {
            // Each run steps its own size, so mixed sizes 10 and 14 become 11 and 15 rather than
            // one common size.
            MutableCharacterStyleRunList newStyles = new MutableCharacterStyleRunList();
            for (CharacterStyleRun styleRun : fDocument.getCharacterStyles(fSelection.getStart(), fSelection.getLength())) {
                CharacterStyle oldStyle = styleRun.getStyle();
                Font font = oldStyle.getFont();
                float fontSize = font.getSize();
                if (increase) {
                    if (fontSize + 1 <= MAX_SANE_FONT_SIZE) {
                        ++fontSize;
                    }
                } else {
                    if (fontSize - 1 >= MIN_SANE_FONT_SIZE) {
                        --fontSize;
                    }
                }
                font = font.setSize(fontSize);
                // FONT_PROPERTIES is passed, but the new font differs from the run's only in size,
                // so the other font fields stay the same.
                newStyles.append(updateStyle(oldStyle, oldStyle.getStyleData().setFont(font), FONT_PROPERTIES, 0), styleRun.getLength());
            }
            if (fireVerifyEvent(new TextVerifyEvent(this, fSelection.getStart(), newStyles))) {
                freezeSelection();
                fDocument.setCharacterStyles(fSelection.getStart(), newStyles);
                unfreezeSelection();
            }
        }
    }

    /**
     * Copies the selection style into the actions: uniform properties check the matching action or
     * show their value, mixed ones uncheck or show null. Must run after both selection styles and
     * fSelectionStyleProperties are current.
     */
    private void updateActions() {
        Font font = fSelectionCharacterStyle.getFont();
        fBoldAction.setChecked((fSelectionStyleProperties & BOLD_PROPERTY) != 0 && font.isBold());
        fItalicAction.setChecked((fSelectionStyleProperties & ITALIC_PROPERTY) != 0 && font.isItalic());

        // The script level actions reflect the reported style's level without consulting the
        // uniformity bit.
        ScriptLevel scriptLevel = font.getScriptLevel();
        fNormalScriptLevelAction.setChecked(scriptLevel == ScriptLevel.NORMAL);
        fSuperscriptAction.setChecked(scriptLevel == ScriptLevel.SUPERSCRIPT);
        fSubscriptAction.setChecked(scriptLevel == ScriptLevel.SUBSCRIPT);
        fLowSuperscriptAction.setChecked(scriptLevel == ScriptLevel.LOW_SUPERSCRIPT);
        fHighSubscriptAction.setChecked(scriptLevel == ScriptLevel.HIGH_SUBSCRIPT);

        UnderlineStyle underlined = fSelectionCharacterStyle.getUnderlined();
        // Line style actions are checked only for a uniform, present underline; the colour is
        // shown only when that colour is also uniform.
        if (underlined != null && (fSelectionStyleProperties & UNDERLINE_STYLE_PROPERTY) != 0) {
            LineStyle lineStyle = underlined.getStyle();
            fUnderlineSingleAction.setChecked(lineStyle == LineStyle.SINGLE);
            fUnderlineDoubleAction.setChecked(lineStyle == LineStyle.DOUBLE);
            fUnderlineErrorAction.setChecked(lineStyle == LineStyle.ERROR);
            fUnderlineSquiggleAction.setChecked(lineStyle == LineStyle.SQUIGGLE);

            if ((fSelectionStyleProperties & UNDERLINE_COLOR_PROPERTY) != 0) {
                fUnderlineColorAction.setValue(underlined.getColor());
            } else {
                fUnderlineColorAction.setValue(null);
            }
        } else {
            fUnderlineSingleAction.setChecked(false);
            fUnderlineDoubleAction.setChecked(false);
            fUnderlineErrorAction.setChecked(false);
            fUnderlineSquiggleAction.setChecked(false);
            fUnderlineColorAction.setValue(null);
        }

        StrikeThroughStyle strikeThrough = fSelectionCharacterStyle.getStrikeThrough();
        if (strikeThrough != null && (fSelectionStyleProperties & STRIKE_THROUGH_COLOR_PROPERTY) != 0) {
            fStrikeThroughColorAction.setValue(strikeThrough.getColor());
        } else {
            fStrikeThroughColorAction.setValue(null);
        }

        CapsStyle capsStyle = fSelectionCharacterStyle.getCapsStyle();
        if ((fSelectionStyleProperties & CAPS_STYLE_PROPERTY) != 0) {
            fCapsStyleRegularAction.setChecked(capsStyle == CapsStyle.REGULAR);
            fCapsStyleAllAction.setChecked(capsStyle == CapsStyle.ALL_CAPS);
            fCapsStyleSmallAction.setChecked(capsStyle == CapsStyle.SMALL_CAPS);
        } else {
            fCapsStyleRegularAction.setChecked(false);
            fCapsStyleAllAction.setChecked(false);
            fCapsStyleSmallAction.setChecked(false);
        }

        if ((fSelectionStyleProperties & FOREGROUND_COLOR_PROPERTY) != 0) {
            fForegroundColorAction.setValue(fSelectionCharacterStyle.getForegroundColor());
        } else {
            fForegroundColorAction.setValue(null);
        }

        if ((fSelectionStyleProperties & BACKGROUND_COLOR_PROPERTY) != 0) {
            fBackgroundColorAction.setValue(fSelectionCharacterStyle.getBackgroundColor());
        } else {
            fBackgroundColorAction.setValue(null);
        }

        if ((fSelectionStyleProperties & FONT_NAME_PROPERTY) != 0) {
            fFontNameAction.setValue(font.getName());
        } else {
            fFontNameAction.setValue(null);
        }

        if ((fSelectionStyleProperties & FONT_SIZE_PROPERTY) != 0) {
            fFontSizeAction.setValue(font.getSize());
        } else {
            fFontSizeAction.setValue(null);
        }

        if ((fSelectionStyleProperties & ALIGNMENT_PROPERTY) != 0) {
            TextAlignment alignment = fSelectionParagraphStyle.getAlignment();
            fAlignLeftAction.setChecked(alignment == TextAlignment.LEFT);
            fAlignRightAction.setChecked(alignment == TextAlignment.RIGHT);
            fAlignCenteredAction.setChecked(alignment == TextAlignment.CENTERED);
            fAlignJustifiedAction.setChecked(alignment == TextAlignment.JUSTIFIED);
        } else {
            fAlignLeftAction.setChecked(false);
            fAlignRightAction.setChecked(false);
            fAlignCenteredAction.setChecked(false);
            fAlignJustifiedAction.setChecked(false);
        }

        Bullet bullet = fSelectionParagraphStyle.getBullet();
        if ((fSelectionStyleProperties & BULLET_STYLE_PROPERTY) != 0 && bullet != null) {
            fBulletListAction.setChecked(bullet.getStyle() == Bullet.Style.DOT);
            fNumberedListAction.setChecked(bullet.getStyle() == Bullet.Style.NUMBER);
        } else {
            fBulletListAction.setChecked(false);
            fNumberedListAction.setChecked(false);
        }

        // List mode tells the list actions whether toggling a list on should add an indent step;
        // it needs a bullet on the reported paragraph style and the list bit in the mask.
        boolean listModeActive = (bullet != null && (fSelectionStyleProperties & BULLET_LIST_PROPERTY) != 0);
        fBulletListAction.setListModeActive(listModeActive);
        fNumberedListAction.setListModeActive(listModeActive);

        // Each line spacing action checks itself only if its value equals the uniform spacing, so
        // a value not among the four leaves all unchecked.
        LineSpacingAction[] lineSpacingActions = { fLineSpacingSingleAction, fLineSpacing115Action, fLineSpacing15Action, fLineSpacingDoubleAction };
        if ((fSelectionStyleProperties & LINE_SPACING_PROPERTY) != 0) {
            for (LineSpacingAction action : lineSpacingActions) {
                action.setCheckedIfEqual(fSelectionParagraphStyle.getLineSpacing());
            }
        } else {
            for (LineSpacingAction action : lineSpacingActions) {
                action.setChecked(false);
            }
        }

        if ((fSelectionStyleProperties & PARAGRAPH_SPACING_TOP_PROPERTY) != 0) {
            fParagraphSpacingTopAction.setValue(fSelectionParagraphStyle.getParagraphSpacingTop());
        } else {
            fParagraphSpacingTopAction.setValue(null);
        }

        if ((fSelectionStyleProperties & PARAGRAPH_SPACING_BOTTOM_PROPERTY) != 0) {
            fParagraphSpacingBottomAction.setValue(fSelectionParagraphStyle.getParagraphSpacingBottom());
        } else {
            fParagraphSpacingBottomAction.setValue(null);
        }

        if ((fSelectionStyleProperties & TAB_STOPS_PROPERTY) != 0) {
            fTabStopsAction.setValue(fSelectionParagraphStyle.getTabStops());
        } else {
            fTabStopsAction.setValue(null);
        }

        // Cut and copy need a non-empty selection and select-all a non-empty document; the other
        // actions keep the state set by setActionsEnabled.
        boolean selectionEmpty = fSelection.isEmpty();
        fCutAction.setEnabled(!selectionEmpty);
        fCopyAction.setEnabled(!selectionEmpty);
        fSelectAllAction.setEnabled(fDocument.getTextLength() > 0);
    }

    /**
     * Cut, copy, paste and select-all actions only delegate to the editor methods, with MOD1 plus
     * X, C, V or A as shortcuts.
     */
    private class CutAction extends IconAction {
        private CutAction() {
            super(fI18n.format(Messages.TEXT_EDITOR_CUT), "edit cut", 1);
            setAccelerator(SWT.MOD1 | 'X');
        }

        public void run() {
            cut();
        }
    }

    private class CopyAction extends IconAction {
        private CopyAction() {
            super(fI18n.format(Messages.TEXT_EDITOR_COPY), "edit copy", 1);
            setAccelerator(SWT.MOD1 | 'C');
        }

        public void run() {
            copy();
        }
    }

    private class PasteAction extends IconAction {
        private PasteAction() {
            super(fI18n.format(Messages.TEXT_EDITOR_PASTE), "edit paste", 1);
            setAccelerator(SWT.MOD1 | 'V');
        }

        public void run() {
            paste();
        }
    }

    private class SelectAllAction extends IconAction {
        private SelectAllAction() {
            super(fI18n.format(Messages.TEXT_EDITOR_SELECT_ALL), "edit select all", 1);
            setAccelerator(SWT.MOD1 | 'A');
        }

        public void run() {
            selectAll();
        }
    }

    /**
     * run reads isChecked as the wanted state and changes only the bold bit, so a mixed selection
     * becomes uniformly bold or not.
     */
    private class BoldAction extends IconAction {
        private BoldAction() {
            super(fI18n.format(Messages.TEXT_EDITOR_BOLD), "format text bold", 2);
        }

        public void run() {
            boolean isBold = isChecked();
            Font font = fSelectionCharacterStyle.getFont().setBold(isBold);
            CharacterStyleData newStyle = fSelectionCharacterStyle.getStyleData().setFont(font);
            modifySelectionStyle(newStyle, BOLD_PROPERTY);
        }
    }

    /**
     * Same as BoldAction for the italic bit.
     */
    private class ItalicAction extends IconAction {
        private ItalicAction() {
            super(fI18n.format(Messages.TEXT_EDITOR_ITALIC), "format text italic", 2);
        }

        public void run() {
            boolean isItalic = isChecked();
            Font font = fSelectionCharacterStyle.getFont().setItalic(isItalic);
            CharacterStyleData newStyle = fSelectionCharacterStyle.getStyleData().setFont(font);
            modifySelectionStyle(newStyle, ITALIC_PROPERTY);
        }
    }

    /**
     * Removes the underline only when the selection has one uniform underline style and an
     * underline is present; mixed or absent underlines become a single underline through
     * modifySelectionUnderlineStyle, so existing colours survive.
     */
    private class ToggleUnderlineAction extends IconAction {
        private ToggleUnderlineAction() {
            super(fI18n.format(Messages.TEXT_EDITOR_UNDERLINE), "format text underline", 1);
        }

        public void run() {
            if ((fSelectionStyleProperties & UNDERLINE_STYLE_PROPERTY) != 0 && fSelectionCharacterStyle.getUnderlined() != null) {
                CharacterStyleData newStyle = fSelectionCharacterStyle.getStyleData().setUnderlined(null);
                modifySelectionStyle(newStyle, UNDERLINE_PROPERTIES);
            } else {
                modifySelectionUnderlineStyle(LineStyle.SINGLE);
            }
        }
    }

    /**
     * JFace check-box action (style 2): checking applies this line style, unchecking removes the
     * underline entirely whatever style it had.
     */
    private class UnderlineStyleAction extends Action {
        private final LineStyle fLineStyle;

        private UnderlineStyleAction(String text, String id, LineStyle lineStyle) {
            super(text, 2);
            setId("underline " + id);
            fLineStyle = lineStyle;
        }

        public void run() {
            if (isChecked()) {
                modifySelectionUnderlineStyle(fLineStyle);
            } else {
                CharacterStyleData newStyle = fSelectionCharacterStyle.getStyleData().setUnderlined(null);
                modifySelectionStyle(newStyle, UNDERLINE_PROPERTIES);
            }
        }
    }

    /**
     * Check-box action; unchecking any caps style action resets the selection to REGULAR.
     */
    private class CapsStyleAction extends Action {
        private final CapsStyle fCapsStyle;

        private CapsStyleAction(String text, String id, CapsStyle capsStyle) {
            super(text, 2);
            setId("caps style " + id);
            fCapsStyle = capsStyle;
        }

        public void run() {
            if (isChecked()) {
                modifySelectionCapsStyle(fCapsStyle);
            } else {
                CharacterStyleData newStyle = fSelectionCharacterStyle.getStyleData().setCapsStyle(CapsStyle.REGULAR);
                modifySelectionStyle(newStyle, CAPS_STYLE_PROPERTY);
            }
        }
    }

    /**
     * A null value (mixed colours) starts the dialog at black, and cancelling it changes nothing.
     * Only the colour bit is modified, so runs without an underline stay without one, and for a
     * caret without an underline the pending style also stays without one.
     */
    private class UnderlineColorAction extends AbstractValueAction<Color> {
        private UnderlineColorAction() {
            super(fI18n.format(Messages.TEXT_EDITOR_UNDERLINE_COLOR), "underline color", 1);
            setText(fI18n.format(Messages.TEXT_EDITOR_UNDERLINE_SELECT_COLOR));
        }

        public void run() {
            Color initialColor = getValue();
            if (initialColor == null) {
                initialColor = Color.BLACK;
            }
            Color newColor = WidgetFactory.runColorDialog(initialColor, Messages.TEXT_EDITOR_SELECT_COLOR);
            if (newColor == null) {
                return;
            }
            UnderlineStyle underlined = new UnderlineStyle(LineStyle.SINGLE, newColor);
            CharacterStyleData newStyle = fSelectionCharacterStyle.getStyleData().setUnderlined(underlined);
            modifySelectionStyle(newStyle, UNDERLINE_COLOR_PROPERTY);
        }
    }

    /**
     * Removes strike-through when it is present with a uniform colour; otherwise strikes the whole
     * selection through in black.
     */
    private class ToggleStrikeThroughAction extends IconAction {
        private ToggleStrikeThroughAction() {
            super(fI18n.format(Messages.TEXT_EDITOR_STRIKE_OUT), "format text strikethrough", 1);
        }

        public void run() {
            if ((fSelectionStyleProperties & STRIKE_THROUGH_COLOR_PROPERTY) != 0 && fSelectionCharacterStyle.getStrikeThrough() != null) {
                CharacterStyleData newStyle = fSelectionCharacterStyle.getStyleData().setStrikeThrough(null);
                modifySelectionStyle(newStyle, STRIKE_THROUGH_PROPERTIES);
            } else {
                StrikeThroughStyle strikeThrough = new StrikeThroughStyle(Color.BLACK);
                CharacterStyleData newStyle = fSelectionCharacterStyle.getStyleData().setStrikeThrough(strikeThrough);
                modifySelectionStyle(newStyle, STRIKE_THROUGH_PROPERTIES);
            }
        }
    }

    /**
     * Unlike the underline colour action, the full strike-through mask is passed, so every run,
     * struck or not, gets a strike-through in the picked colour.
     */
    private class StrikeThroughColorAction extends AbstractValueAction<Color> {
        private StrikeThroughColorAction() {
            super(fI18n.format(Messages.TEXT_EDITOR_STRIKE_OUT_COLOR), "strike through color", 1);
            setText(fI18n.format(Messages.TEXT_EDITOR_STRIKE_OUT_SELECT_COLOR));
        }

        public void run() {
            Color initialColor = getValue();
            if (initialColor == null) {
                initialColor = Color.BLACK;
            }
            Color newColor = WidgetFactory.runColorDialog(initialColor, Messages.TEXT_EDITOR_SELECT_COLOR);
            if (newColor == null) {
                return;
            }
            StrikeThroughStyle strikeThrough = new StrikeThroughStyle(newColor);
            CharacterStyleData newStyle = fSelectionCharacterStyle.getStyleData().setStrikeThrough(strikeThrough);
            modifySelectionStyle(newStyle, STRIKE_THROUGH_PROPERTIES);
        }
    }

    /**
     * Value action whose icon is a swatch of its colour; the constructor's setValue(Color.BLACK)
     * draws the first icon.
     */
    public static class ColorAction extends AbstractValueAction<Color> {
        public ColorAction(String text, String commandID, String iconName, int style) {
            super(text, commandID, iconName, style);
            setValue(Color.BLACK);
        }

        @Override
        public void setValue(Color value) {
            // Redrawing is skipped for an unchanged colour; a null value is stored but the
            // previous icon stays.
            if (value != null && value.equals(getValue())) {
                return;
            }
            super.setValue(value);
            if (value == null) {
                return;
            }
            // Direct 32-bit palette whose red, green and blue masks are bits 8-15, 16-23 and
            // 24-31; cc and forCC are packed in that layout.
            PaletteData paletteData = new PaletteData(0xFF00, 0xFF0000, 0xFF000000);
            ImageData image = new ImageData(16, 16, 32, paletteData);
            int r = value.getRed();
            int g = value.getGreen();
            int b = value.getBlue();
            int cc = (r << 8) | (g << 16) | (b << 24);
            // The border colour is the fill scaled by 3/5 with integer division: (200, 100, 50)
            // becomes (120, 60, 30).
            r = r * 3 / 5;
            g = g * 3 / 5;
            b = b * 3 / 5;
            int forCC = (r << 8) | (g << 16) | (b << 24);
            // Indices 0 to 14 in each direction are opaque; the ring of that 15x15 square at index
            // 0 and 14 takes the darker border colour.
            for (int y = 0; y < image.height - 1; ++y) {
                for (int x = 0; x < image.width - 1; ++x) {
                    image.setAlpha(x, y, 0xFF);
                    if (x == 0 || x == image.width - 2 || y == 0 || y == image.height - 2) {
                        image.setPixel(x, y, forCC);
                    } else {
                        image.setPixel(x, y, cc);
                    }
                }
            }
            // Column and row 15 become a faint black edge with alpha 0x28 starting at index 1, and
            // the corners (0,15) and (15,0) are made fully transparent, so the edge appears offset
            // like a shadow.
            int alpha = 0x28;
            for (int y = 1; y < image.height; ++y) {
                image.setPixel(image.width - 1, y, 0x000000);
                image.setAlpha(image.width - 1, y, alpha);
            }
            for (int x = 1; x < image.width; ++x) {
                image.setPixel(x, image.height - 1, 0x000000);
                image.setAlpha(x, image.height - 1, alpha);
            }
            image.setPixel(0, image.height - 1, 0x000000);
            image.setAlpha(0, image.height - 1, 0);
            image.setPixel(image.width - 1, 0, 0x000000);
            image.setAlpha(image.width - 1, 0, 0);
            ImageDescriptor imageDescriptor = ImageDescriptor.createFromImageData(image);
            setImageDescriptor(imageDescriptor);
            setHoverImageDescriptor(imageDescriptor);
            setDisabledImageDescriptor(imageDescriptor);
        }

        /**
         * Cancelling the dialog keeps the current value; a null value starts the dialog at black.
         */
        public void setColorByDialog() {
            Color initialColor = getValue();
            if (initialColor == null) {
                initialColor = Color.BLACK;
            }
            Color newColor = WidgetFactory.runColorDialog(initialColor, Messages.TEXT_EDITOR_SELECT_COLOR);
            if (newColor == null) {
                return;
            }
            setValue(newColor);
        }
    }

    /**
     * Applies its stored colour to the selection; a null value does nothing.
     */
    private class ForegroundColorAction extends ColorAction {
        private ForegroundColorAction(int style) {
            super(fI18n.format(Messages.TEXT_EDITOR_COLOR_FOREGROUND), "format text color", "format text color", style);
        }

        public void run() {
            Color color = getValue();
            if (color != null) {
                CharacterStyleData newStyle = fSelectionCharacterStyle.getStyleData().setForegroundColor(color);
                modifySelectionStyle(newStyle, FOREGROUND_COLOR_PROPERTY);
            }
        }
    }

    /**
     * Opens the dialog first; if it is cancelled, super.run still applies the current value when
     * it is non-null.
     */
    private class PickForegroundColorAction extends ForegroundColorAction {
        private PickForegroundColorAction(int style) {
            super(style);
        }

        private PickForegroundColorAction() {
            this(1);
        }

        public void run() {
            setColorByDialog();
            super.run();
        }
    }

    private class BackgroundColorAction extends ColorAction {
        private BackgroundColorAction(int style) {
            super(fI18n.format(Messages.TEXT_EDITOR_COLOR_BACKGROUND), "format text highlight", "format text highlight", style);
        }

        public void run() {
            Color color = getValue();
            if (color != null) {
                CharacterStyleData newStyle = fSelectionCharacterStyle.getStyleData().setBackgroundColor(color);
                modifySelectionStyle(newStyle, BACKGROUND_COLOR_PROPERTY);
            }
        }
    }

    /**
     * Same as PickForegroundColorAction for the background colour.
     */
    private class PickBackgroundColorAction extends BackgroundColorAction {
        private PickBackgroundColorAction() {
            this(1);
        }

        private PickBackgroundColorAction(int style) {
            super(style);
        }

        public void run() {
            setColorByDialog();
            super.run();
        }
    }

    /**
     * Adds a single underline in this colour unless the selection already has an underline in one
     * uniform colour, whichever colour that is, in which case the underline is removed; a null
     * value also removes it.
     */
    private class ToggleUnderlineColorAction extends ColorAction {
        private ToggleUnderlineColorAction(int style) {
            super(fI18n.format(Messages.TEXT_EDITOR_UNDERLINE_COLOR), "format text underline", "format text underline", style);
        }

        public void run() {
            Color color = getValue();
            if (color != null && ((fSelectionStyleProperties & UNDERLINE_COLOR_PROPERTY) == 0 || fSelectionCharacterStyle.getUnderlined() == null)) {
                UnderlineStyle underlined = new UnderlineStyle(LineStyle.SINGLE, color);
                CharacterStyleData newStyle = fSelectionCharacterStyle.getStyleData().setUnderlined(underlined);
                modifySelectionStyle(newStyle, UNDERLINE_PROPERTIES);
            } else {
                CharacterStyleData newStyle = fSelectionCharacterStyle.getStyleData().setUnderlined(null);
                modifySelectionStyle(newStyle, UNDERLINE_PROPERTIES);
            }
        }
    }

    /**
     * Strike-through counterpart of ToggleUnderlineColorAction with the same add-or-remove rule.
     */
    private class ToggleStrikeThroughColorAction extends ColorAction {
        private ToggleStrikeThroughColorAction(int style) {
            super(fI18n.format(Messages.TEXT_EDITOR_STRIKE_OUT_COLOR), "format text strikethrough", "format text strikethrough", style);
        }

        public void run() {
            Color color = getValue();
            if (color != null && ((fSelectionStyleProperties & STRIKE_THROUGH_COLOR_PROPERTY) == 0 || fSelectionCharacterStyle.getStrikeThrough() == null)) {
                StrikeThroughStyle strikeThrough = new StrikeThroughStyle(color);
                CharacterStyleData newStyle = fSelectionCharacterStyle.getStyleData().setStrikeThrough(strikeThrough);
                modifySelectionStyle(newStyle, STRIKE_THROUGH_PROPERTIES);
            } else {
                CharacterStyleData newStyle = fSelectionCharacterStyle.getStyleData().setStrikeThrough(null);
                modifySelectionStyle(newStyle, STRIKE_THROUGH_PROPERTIES);
            }
        }
    }

    /**
     * A null value means the selection has mixed font names; running then does nothing.
     */
    private class FontNameAction extends AbstractValueAction<String> {
        private FontNameAction() {
            super(fI18n.format(Messages.TEXT_EDITOR_FONT_NAME), "font name", 4);
        }

        public void run() {
            String value = getValue();
            if (value == null) {
                return;
            }
            Font font = fSelectionCharacterStyle.getFont().setName(value);
            CharacterStyleData newStyle = fSelectionCharacterStyle.getStyleData().setFont(font);
            modifySelectionStyle(newStyle, FONT_NAME_PROPERTY);
        }
    }

    /**
     * A null value means mixed sizes; running then does nothing.
     */
    private class FontSizeAction extends AbstractValueAction<Float> {
        private FontSizeAction() {
            super(fI18n.format(Messages.TEXT_EDITOR_FONT_SIZE), "font size", 4);
        }

        public void run() {
            Float value = getValue();
            if (value == null) {
                return;
            }
            Font font = fSelectionCharacterStyle.getFont().setSize(value);
            CharacterStyleData newStyle = fSelectionCharacterStyle.getStyleData().setFont(font);
            modifySelectionStyle(newStyle, FONT_SIZE_PROPERTY);
        }
    }

    private class IncreaseFontSizeAction extends IconAction {
        private IncreaseFontSizeAction() {
            super(fI18n.format(Messages.TEXT_EDITOR_FONT_SIZE_INCREASE), "format font size more", 1);
        }

        @Override
        public void run() {
            modifyFontSize(true);
        }
    }

    private class DecreaseFontSizeAction extends IconAction {
        private DecreaseFontSizeAction() {
            super(fI18n.format(Messages.TEXT_EDITOR_FONT_SIZE_DECREASE), "format font size less", 1);
        }

        @Override
        public void run() {
            modifyFontSize(false);
        }
    }

    /**
     * Not a toggle: running a level that is already checked applies it again. The id embeds the
     * enum constant's name.
     */
    private class ScriptLevelAction extends Action {
        private final ScriptLevel fScriptLevel;

        private ScriptLevelAction(String text, ScriptLevel scriptLevel) {
            super(text, 2);
            setId("script level " + scriptLevel);
            fScriptLevel = scriptLevel;
        }

        public void run() {
            Font font = fSelectionCharacterStyle.getFont().setScriptLevel(fScriptLevel);
            CharacterStyleData newStyle = fSelectionCharacterStyle.getStyleData().setFont(font);
            modifySelectionStyle(newStyle, FONT_SCRIPT_LEVEL_PROPERTY);
        }
    }

    /**
     * Changes only the alignment bit of every paragraph touched by the selection.
     */
    private class TextAlignmentAction extends IconAction {
        private final TextAlignment fAlignment;

        private TextAlignmentAction(String text, String id, String iconName, TextAlignment alignment) {
            super(text, "align " + id, iconName, 8);
            fAlignment = alignment;
        }

        public void run() {
            ParagraphStyleData newStyle = fSelectionParagraphStyle.getStyleData().setAlignment(fAlignment);
            modifySelectionStyle(newStyle, ALIGNMENT_PROPERTY);
        }
    }

    private class ListAction extends IconAction {
        private final Bullet.Style fStyle;
        /**
         * Set by updateActions before the action can run; true when the selection already has a
         * bullet.
         */
        private boolean fListModeActive = false;

        private ListAction(String text, String id, String iconName, Bullet.Style style) {
            super(text, id + " list", iconName, 2);
            fStyle = style;
        }

        public void setListModeActive(boolean listModeActive) {
            fListModeActive = listModeActive;
        }

        @Override
        public void run() {
            // Checked turns the list on: a new bullet, with "." after numbers, plus a hanging
            // first line of minus one level indent. The left indent grows by a level only outside
            // list mode, so with the 0.3 inch default a plain paragraph at 0 ends at 0.3 inch with
            // first line at -0.3 inch, while switching bullets to numbers keeps the indent.
            if (isChecked()) {
                Bullet bullet = new Bullet(fStyle);
                if (fStyle == Bullet.Style.NUMBER) {
                    bullet = bullet.setTextAfter(".");
                }
                ParagraphStyleData newStyle = fSelectionParagraphStyle.getStyleData().setBullet(bullet);
                Length leftIndent = newStyle.getLeftIndent();
                if (!fListModeActive) {
                    newStyle = newStyle.setLeftIndent(leftIndent.add(fLevelIndent));
                }
                newStyle = newStyle.setFirstLineIndent(fLevelIndent.negate());
                // All bullet bits are passed, so the bullet is replaced outright rather than
                // merged.
                modifySelectionStyle(newStyle, LEFT_INDENT_PROPERTY | FIRST_LINE_INDENT_PROPERTY | BULLET_PROPERTIES);
            } else {
                // Unchecked turns the list off: the bullet is removed, the left indent loses one
                // level step clamped at zero, and the first-line indent returns to zero.
                ParagraphStyleData newStyle = fSelectionParagraphStyle.getStyleData().setBullet(null);
                Length leftIndent = newStyle.getLeftIndent();
                if (leftIndent.isCompatibleWith(fLevelIndent)) {
                    leftIndent = newStyle.getLeftIndent().subtract(fLevelIndent);
                }
                if (leftIndent.getValue() < 0.0f) {
                    leftIndent = Length.ZERO;
                }
                newStyle = newStyle.setLeftIndent(leftIndent).setFirstLineIndent(Length.ZERO);
                modifySelectionStyle(newStyle, LEFT_INDENT_PROPERTY | FIRST_LINE_INDENT_PROPERTY | BULLET_PROPERTIES);
            }
        }
    }

    /**
     * Wrapped in a compound edit named after the action's text so the indent change becomes one
     * undo step; the finally block closes it even if modifyLeftIndent throws.
     */
    private class IncreaseIndentAction extends IconAction {
        private IncreaseIndentAction() {
            super(fI18n.format(Messages.TEXT_EDITOR_INDENT_INCREASE), "format indent more", 1);
        }

        public void run() {
            startCompoundEdit(getText());
            try {
                modifyLeftIndent(true);
            } finally {
                endCompoundEdit();
            }
        }
    }

    /**
     * Same as IncreaseIndentAction with the indent decreased.
     */
    private class DecreaseIndentAction extends IconAction {
        private DecreaseIndentAction() {
            super(fI18n.format(Messages.TEXT_EDITOR_INDENT_DECREASE), "format indent less", 1);
        }

        public void run() {
            startCompoundEdit(getText());
            try {
                modifyLeftIndent(false);
            } finally {
                endCompoundEdit();
            }
        }
    }

    private class LineSpacingAction extends Action {
        private final Length fSpacing;

        private LineSpacingAction(String text, float spacing) {
            super(text, 2);
            setId("line spacing " + spacing);
            // Stored as the extra spacing relative to the font size: 1.15 becomes 0.15 and single
            // spacing becomes 0, so setCheckedIfEqual compares against lengths in that form.
            fSpacing = new Length(spacing - 1.0f, Length.Unit.FONT_SIZE_RELATIVE);
        }

        public void setCheckedIfEqual(Length spacing) {
            setChecked(fSpacing.equals(spacing));
        }

        public void run() {
            ParagraphStyleData newStyle = fSelectionParagraphStyle.getStyleData().setLineSpacing(fSpacing);
            modifySelectionStyle(newStyle, LINE_SPACING_PROPERTY);
        }
    }

    /**
     * Null means mixed values; running then does nothing.
     */
    private class ParagraphSpacingTopAction extends AbstractValueAction<Length> {
        private ParagraphSpacingTopAction() {
            super(fI18n.format(Messages.TEXT_EDITOR_PARAGRAPH_SPACING_TOP), "paragraph spacing top", "format line spacing triple", 0);
        }

        public void run() {
            Length value = getValue();
            if (value != null) {
                ParagraphStyleData newStyle = fSelectionParagraphStyle.getStyleData().setParagraphSpacingTop(value);
                modifySelectionStyle(newStyle, PARAGRAPH_SPACING_TOP_PROPERTY);
            }
        }
    }

    /**
     * Null means mixed values; running then does nothing.
     */
    private class ParagraphSpacingBottomAction extends AbstractValueAction<Length> {
        private ParagraphSpacingBottomAction() {
            super(fI18n.format(Messages.TEXT_EDITOR_PARAGRAPH_SPACING_BOTTOM), "paragraph spacing bottom", "format line spacing triple", 0);
        }

        public void run() {
            Length value = getValue();
            if (value != null) {
                ParagraphStyleData newStyle = fSelectionParagraphStyle.getStyleData().setParagraphSpacingBottom(value);
                modifySelectionStyle(newStyle, PARAGRAPH_SPACING_BOTTOM_PROPERTY);
            }
        }
    }

    /**
     * Null means the paragraphs' tab stops differ; running then does nothing, otherwise the list
     * replaces the stops of every touched paragraph.
     */
    private class TabStopsAction extends AbstractValueAction<List<TabStop>> {
        private TabStopsAction() {
            super(fI18n.format(Messages.TEXT_EDITOR_TABS), "tab stops", 0);
        }

        public void run() {
            List<TabStop> tabStops = getValue();
            if (tabStops != null) {
                ParagraphStyleData newStyle = fSelectionParagraphStyle.getStyleData().setTabStops(tabStops);
                modifySelectionStyle(newStyle, TAB_STOPS_PROPERTY);
            }
        }
    }

    /**
     * Loads an image file chosen by the user, optionally scales it down, stores its bytes in the
     * ImageDataPool and inserts an embedded image object at the selection, replacing any selected
     * text.
     */
    private class InsertImageAction extends IconAction {
        private InsertImageAction() {
            super(fI18n.format(Messages.TEXT_EDITOR_INSERT_IMAGE), "insert image", 1);
        }

        @Override
        public void run() {
            Control control = getControl();
            if (control == null || control.isDisposed()) {
                return;
            }

            FileDialog fd = new FileDialog(control.getShell(), SWT.OPEN);
            // First filter lists common image extensions, second accepts any file; the names come
            // from the message catalogue in the same order.
            fd.setFilterExtensions(new String[] {"*.jpg;*.png;*.gif;*.bmp;*.tif;*.tiff", "*.*"});
            fd.setFilterNames(new String[] {
                fI18n.format(Messages.TEXT_EDITOR_FILE_TYPE_IMAGES),
                fI18n.format(Messages.TEXT_EDITOR_FILE_TYPE_ALL_FILES)
            });

            float width, height;
            String id;

            String imageFileName = fd.open();
            if (imageFileName == null) {
                return;
            }

            try {
                File imageFile = new File(imageFileName);
                try (FileInputStream in = new FileInputStream(imageFile)) {
                    FileChannel inChannel = in.getChannel();
                    ImageFormat.ImageFormatInfo info = new ImageFormat.ImageFormatInfo();
                    // Format detection reads from the stream, so the channel is rewound to 0
                    // before the image is decoded.
                    ImageFormat.detectFormat(in, info);
                    ImageData[] array;
                    ImageLoader imageLoader = new ImageLoader();
                    inChannel.position(0);
                    array = ImageFormat.loadImage(in, info.fileFormat, imageLoader);
                    // Only the first frame is used, for example of an animated GIF.
                    ImageData imageData = array[0];
                    width = imageData.width;
                    height = imageData.height;
                    // Images with more than 921600 pixels trigger the scaling dialog, and
                    // cancelling it aborts the insert.
                    if (width * height > 921600.0f) {
                        imageData = askUserToScaleImageDown(imageData);
                        if (imageData == null) {
                            return;
                        }
                        width = imageData.width;
                        height = imageData.height;
                    }
                    // The pool entry needs encoded bytes only if it has none yet.
                    ImageDataPool.ImageDataRef imageDataRef = ImageDataPool.getInstance().get(imageData, null);
                    if (imageDataRef.getCompressedData() == null) {
                        // If imageData is no longer the loader's first frame, as after scaling, it
                        // is re-encoded in the detected format; otherwise the file's original
                        // bytes are stored, read after rewinding to 0.
                        if (imageData != imageLoader.data[0]) {
                            ByteArrayOutputStream out = new ByteArrayOutputStream();
                            imageLoader.data = new ImageData[] { imageData };
                            ImageFormat.saveImage(out, info.fileFormat, imageLoader);
                            imageDataRef.setImageData(null, out.toByteArray());
                        } else {
                            String title = null;
                            String description = null;
                            byte[] imageBytes = new byte[(int) imageFile.length()];
                            inChannel.position(0);
                            in.read(imageBytes);
                            imageDataRef.setImageData(null, imageBytes);
                        }
                    }
                    id = imageDataRef.getID();
                    // The larger side is capped at 100 with the ratio kept, and the numbers are
                    // then used as millimetres: 400x200 pixels become 100x50, while a 60x40 image
                    // keeps 60x40.
                    float maxDimension = 100;
                    if (width > maxDimension || height > maxDimension) {
                        float scale = Math.min(1.0f, Math.min(maxDimension / width, maxDimension / height));
                        width *= scale;
                        height *= scale;
                    }
                }
            } catch (Throwable t) {
                String errorMessage = t.getLocalizedMessage();
                if (errorMessage == null) {
                    errorMessage = Messages.TEXT_EDITOR_UNKOWN_ERROR;
                }
                Logger.getLogger(getClass()).error("Failed to load image", t);
                showError(Messages.TEXT_EDITOR_INSERT_IMAGE_ERROR, errorMessage);
                return;
            }

            ImageObject image = fDocumentFactory.createEmbeddedImage(id, new Length(width, Length.Unit.MM), new Length(height, Length.Unit.MM), new Margins());

            // The image goes in through a one-object document carrying the selection's styles.
            Document document = fDocumentFactory.createDocument(getSelectionParagraphStyle(), getSelectionCharacterStyle());
            document.append(image);

            TextSelection selection = getSelection();
            int start = selection.getStart();

            TextChangeInfo changeInfo = generateTextChangeInfo();
            // Verify listeners may veto the insert before the document changes.
            if (!fireVerifyEvent(new TextVerifyEvent(TextEditor.this, start, selection.getLength(), document, changeInfo))) {
                return;
            }

            // Unlike paste, this path raises edit-about-to-happen and edit-happened around the
            // replacement.
            fireEditAboutToHappen();
            fDocument.replace(start, selection.getLength(), document, changeInfo);
            // The caret lands right after the single inserted object.
            setSelection(new TextSelection(start + 1, start + 1), true);
            fireEditHappened();
        }
    }

    /**
     * Returns the image unchanged when no usable display or shell can host the dialog, null when
     * the user cancels, and a scaled copy only when the chosen size has fewer pixels than the
     * original, for example 1920x1080 reduced to 960x540.
     */
    private ImageData askUserToScaleImageDown(ImageData imageData) {
        Display display = Display.getCurrent();
        if (display.isDisposed()) {
            return imageData;
        }
        // Prefers the active shell and falls back to the editor control's shell.
        Shell shell = display.getActiveShell();
        if (shell == null) {
            Control control = getControl();
            if (control == null || control.isDisposed()) {
                return imageData;
            }
            shell = control.getShell();
        }
        if (shell == null) {
            return imageData;
        }
        ImageScaleDialog imageScaleDialog = new ImageScaleDialog(shell, fI18n, imageData.width, imageData.height);
        int dialogResult = imageScaleDialog.open();
        if (dialogResult != Window.OK) {
            return null;
        }
        int width = imageScaleDialog.getWidth();
        int height = imageScaleDialog.getHeight();
        if (width * height < imageData.width * imageData.height) {
            imageData = ImageUtils.scaleImage(imageData, display, width, height);
        }
        return imageData;
    }
}
