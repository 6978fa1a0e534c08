/*
 * Abstract main panel that adds a collapsible, read-only help area whose text is built on demand
 * in German or English. Subclasses supply the script document, the plot and two HelpGenerator
 * callbacks. createHelpGroup builds the widgets and then shows or hides the area depending on
 * whether the one-time info stored under the constructor's key was already marked shown. The
 * toggle action, the close button and the initial setup all go through showHelpText, which needs
 * createHelpGroup to have run first because it uses fHelpGroup and fHelpTextEditor.
 */
package com.obrivik.ui.swt.mainpanels;

import com.obrivik.i18n.I18n;
import com.obrivik.model.Plot;
import com.obrivik.model.ScriptDocument;
import com.obrivik.text.document.Document;
import com.obrivik.text.document.impl.DefaultDocumentFactory;
import com.obrivik.text.style.Bullet;
import com.obrivik.text.style.CharacterStyle;
import com.obrivik.text.style.CharacterStyleData;
import com.obrivik.text.style.ParagraphStyle;
import com.obrivik.text.style.ParagraphStyleData;
import com.obrivik.ui.swt.ObriVik;
import com.obrivik.ui.swt.Messages;
import com.obrivik.ui.swt.OneTimeInfos;
import com.obrivik.ui.swt.mainpanels.util.ResizeablePaintListener;
import com.obrivik.ui.swt.text.StyledTextEditor;
import com.obrivik.ui.swt.text.TextVerifyEvent;
import com.obrivik.ui.swt.text.TextVerifyListener;
import com.obrivik.ui.swt.util.AnimatedSashForm;
import com.obrivik.ui.swt.util.IconAction;
import com.obrivik.ui.swt.util.PanelCustomButton;
import com.obrivik.ui.swt.util.SeparatorPainter;
import com.obrivik.ui.swt.util.ToolTipUtils;
import com.obrivik.ui.swt.util.WidgetFactory;
import com.obrivik.util.Length;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.SWT;
import com.obrivik.ui.swt.custom.StyledText;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public abstract class MainPanelWithHelp extends MainPanelWithFullscreenSupport {

    public interface HelpGenerator {

        /**
         * Fills doc with the help text using the four styles computed in showHelpText: plain
         * paragraphs, bulleted paragraphs with a hanging indent, default characters and italic
         * characters.
         */
        public void generateHelpContens(Document doc, ParagraphStyle defaultParagraphStyle, ParagraphStyle indentedStyle,
                CharacterStyle defaultCharacterStyle, CharacterStyle italicStyle,
                ScriptDocument scriptDocument, Plot plot);
    }

    // one time info entry
    private final String fOneTimeInfoKey;

    // help display
    protected Composite fHelpGroup;
    protected StyledTextEditor fHelpTextEditor;
    /**
     * Height hint handed to the animated sash form every time the area is shown, so a change takes
     * effect on the next show.
     */
    protected int fHelpAreaHeight = 180;
    /**
     * Its checked state is set by showHelpText, so it stays in step when the area is opened or
     * closed by other paths.
     */
    protected final Action fShowHelpAction;

    public MainPanelWithHelp(Composite parent, I18n i18n, PanelView panelArea, MainPanelFactory.PanelID id, String oneTimeInfoKey) {
        super(parent, i18n, panelArea, id);
        fOneTimeInfoKey = oneTimeInfoKey;
        // As a toggle action, isChecked in run already holds the state after the user's click,
        // which is passed straight on as the show flag.
        fShowHelpAction = new IconAction(fI18n.format(Messages.OUTLINE_HELP), "help contents",
                SWT.TOGGLE) {
            @Override
            public void run() {
                showHelpText(isChecked());
            }
        };
    }

    // 
    // CALLBACKS
    //
    
    protected abstract ScriptDocument getDocument();
    /**
     * These callbacks are queried on every show, so the help text reflects the document and plot
     * current at that moment.
     */
    protected abstract Plot getPlot();
    protected abstract HelpGenerator getHelpGeneratorEnglish();
    protected abstract HelpGenerator getHelpGeneratorGerman();

    // 
    // WIDGET SETUP HELPER
    //

    protected final void createHelpGroup(Composite c, SeparatorPainter.Side side) {
        // outer container for closable area
        fHelpGroup = new Composite(c, SWT.NONE);
        GridLayout outer_layout = new GridLayout();
        outer_layout.marginHeight = 0;
        outer_layout.marginWidth = 0;
        // The one-pixel margin sits on the same side that the SeparatorPainter is given, leaving
        // room between the separator and the content.
        if (side==SeparatorPainter.Side.TOP) {
            outer_layout.marginTop = 1;
        }
        else {
            outer_layout.marginBottom = 1;
        }
        fHelpGroup.addPaintListener(new SeparatorPainter(side));
        fHelpGroup.setLayout(outer_layout);
        // inner help text widget
        Composite help_area = new Composite(fHelpGroup, SWT.V_SCROLL);
        help_area.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        // Two columns: the text widget fills the first, and the close button takes the second,
        // aligned to the bottom.
        GridLayout inner_layout = new GridLayout(2,false);
        inner_layout.marginBottom = 5;
        help_area.setLayout(inner_layout);
        Color bg_color = WidgetFactory.getHelpBackgroundColor();
        help_area.setBackground(bg_color);
        // INHERIT_FORCE makes the child widgets draw with the help background color as well.
        help_area.setBackgroundMode(SWT.INHERIT_FORCE);
        help_area.addPaintListener(new ResizeablePaintListener(help_area));
        AnimatedSashForm.SashFormLayoutData animation_data = new AnimatedSashForm.SashFormLayoutData();
        // Starts hidden; the final visibility is decided by the showHelpText call at the end of
        // this method.
        fHelpGroup.setVisible(false);
        fHelpGroup.setLayoutData(animation_data);
        // styled text editor
        StyledText widget = new StyledText(help_area, SWT.READ_ONLY | SWT.MULTI | SWT.WRAP);
        widget.setBackground(bg_color);
        widget.setScrollable(help_area);
        widget.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        CharacterStyle style = new CharacterStyle(WidgetFactory.getSystemCharacterStyle());
        style.setBackgroundColor(new com.obrivik.textengine.Color(bg_color.getRed(), bg_color.getGreen(), bg_color.getBlue()));
        fHelpTextEditor = new StyledTextEditor(fI18n, new ParagraphStyle(), style);
        fHelpTextEditor.setControl(widget);
        // Cancelling every verify event blocks all edits, so the content changes only through
        // setDocument in showHelpText.
        fHelpTextEditor.addVerifyListener(new TextVerifyListener() {
            @Override
            public void verifyStyledTextAction(TextVerifyEvent event) {
                event.cancel();
            }
        });
        // close button
        PanelCustomButton pv_button_close = new PanelCustomButton(help_area, SWT.PUSH, PanelButton.IconType.CLOSE);
        ToolTipUtils.setOptionalToolTip(fI18n.format(Messages.OUTLINE_CLOSE_HELP_TOOL_TIP), pv_button_close);
        pv_button_close.setLayoutData(new GridData(GridData.FILL, GridData.END, false, false));
        pv_button_close.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                // Closing goes through showHelpText(false), so the toggle action is unchecked and
                // the one-time info is marked as shown.
                showHelpText(false);
            }
        });
        widget.setMargins(5, 0, 5, 0);

        // initial: show if one time info has not yet been seen
        showHelpText(!OneTimeInfos.getInfoShown(fOneTimeInfoKey));

    }

    // MUST BE CALLED FROM UI THREAD
    // set text OR just marks the one time info entry and hides the help area
    protected void showHelpText(boolean show) {
        fShowHelpAction.setChecked(show);
        // Showing never clears the one-time flag, but any hide sets it, so after the first close
        // later createHelpGroup calls start with the area hidden.
        if (show) {
            // create document and assign to text widget
            CharacterStyle defaultCharacterStyle = fHelpTextEditor.getDefaultCharacterStyle();
            ParagraphStyle defaultParagraphStyle = fHelpTextEditor.getDefaultParagraphStyle();
            DefaultDocumentFactory factory = new DefaultDocumentFactory(fI18n);
            Document doc = factory.createDocument(defaultParagraphStyle, defaultCharacterStyle);
            
            // Calculate additional paragraph and character styles to be used
            // in text
            CharacterStyleData characterData= defaultCharacterStyle.getStyleData();
            // The value returned by setFont is taken as the italic data, while characterData stays
            // in use as the base for it.
            CharacterStyleData italicCharacterData= characterData.setFont(characterData.getFont().setItalic(true));
            CharacterStyle italicStyle = new CharacterStyle(italicCharacterData);
            // paragraph style: bullet list with hanging indentation
            Bullet bullet = new Bullet(Bullet.Style.DOT);
            ParagraphStyleData plainParagraphData = defaultParagraphStyle.getStyleData();
            ParagraphStyleData bulletParagraphData = plainParagraphData.setBullet(bullet);
            Length baseIndent = bulletParagraphData.getLeftIndent();
            Length indent = new Length("30pt");
            // Hanging indent: with a base left indent of 0pt, the left indent becomes 30pt and the
            // first line gets -30pt, so the bullet line starts at 0pt and wrapped lines align at
            // 30pt, with 6pt of space after each paragraph.
            ParagraphStyleData leftIndParagraphData = bulletParagraphData.setLeftIndent(baseIndent.add(indent)).setFirstLineIndent(indent.negate()).setParagraphSpacingBottom(new Length("6pt"));
            ParagraphStyle indentedStyle = new ParagraphStyle(defaultParagraphStyle, leftIndParagraphData);

            // now add text:
            if (ObriVik.runsInGerman()) {
                getHelpGeneratorGerman().generateHelpContens(doc, defaultParagraphStyle, indentedStyle, defaultCharacterStyle, italicStyle, getDocument(), getPlot());
            }
            else {
                getHelpGeneratorEnglish().generateHelpContens(doc, defaultParagraphStyle, indentedStyle, defaultCharacterStyle, italicStyle, getDocument(), getPlot());
            }
            // The document is rebuilt from scratch on each show rather than reused, so styles and
            // content are created anew every time.
            fHelpTextEditor.setDocument(doc);
        }
        else {        
            // always mark as shown when hiding (even when not shown yet)
            OneTimeInfos.setInfoShown(fOneTimeInfoKey, true);
        }
        // show/hide help area
        showTopGroup(fHelpGroup, fHelpTextEditor, show, true, fHelpAreaHeight);
    }

    /**
     * The only caller passes setFocus as true, so the editor gets focus whenever the area is
     * shown.
     */
    private void showTopGroup(Composite topGroup, StyledTextEditor topEditor, boolean show, boolean setFocus, int heightHint) {
        // The height hint is passed along with the visibility so the sash form can size the child
        // when it is shown.
        fAnimatedSashForm.setChildVisible(topGroup, show, heightHint);
        if (setFocus) {
            if (show) {
                topEditor.getControl().setFocus();
            }
        }
    }

}
