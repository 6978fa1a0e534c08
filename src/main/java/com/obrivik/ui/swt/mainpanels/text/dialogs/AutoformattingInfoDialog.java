/*
 * Shows a read-only help text rendered by a StyledTextEditor. createDialogArea builds that editor
 * on a disabled, non-editable StyledText and blocks its edit actions. It then derives bullet-list
 * paragraph styles and monospaced and shaded character styles from the editor's defaults. Those
 * styles and the editor's document go to a help generator, which fills the document. When the
 * dialog area is disposed, the editor is detached from its widget. createButton puts labels from
 * the application's message catalogue on the standard buttons.
 */
package com.obrivik.ui.swt.mainpanels.text.dialogs;

import com.obrivik.i18n.I18n;
import com.obrivik.text.document.Document;
import com.obrivik.text.style.Bullet;
import com.obrivik.text.style.CharacterStyle;
import com.obrivik.text.style.CharacterStyleData;
import com.obrivik.text.style.ParagraphStyle;
import com.obrivik.text.style.ParagraphStyleData;
import com.obrivik.text.style.TabStop;
import com.obrivik.text.style.TextAlignment;
import com.obrivik.textengine.Color;
import com.obrivik.ui.swt.ObriVik;
import com.obrivik.ui.swt.Messages;
import com.obrivik.ui.swt.mainpanels.text.help.AutoformattingHelpGeneratorEnglish;
import com.obrivik.ui.swt.mainpanels.text.help.AutoformattingHelpGeneratorGerman;
import com.obrivik.ui.swt.text.StyledTextEditor;
import com.obrivik.ui.swt.text.TextVerifyEvent;
import com.obrivik.ui.swt.text.TextVerifyListener;
import com.obrivik.ui.swt.util.WidgetFactory;
import com.obrivik.util.Length;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import com.obrivik.ui.swt.custom.StyledText;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * Read-only help dialog describing autoformatting. The help text comes from the German or English
 * generator, depending on ObriVik.runsInGerman(). The OK button is relabelled as the "activate"
 * action.
 */
public class AutoformattingInfoDialog extends Dialog {

    private final I18n fI18n;

    public AutoformattingInfoDialog(Shell shell, I18n i18n) {
        super(shell);
        fI18n = i18n;
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText(fI18n.format(Messages.TEXTS_AUTOFORMATTING_INFO_TITLE));
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite dialogArea = new Composite(parent, SWT.NULL);
        GridLayout dialogLayout = new GridLayout();
        dialogLayout.marginHeight = WidgetFactory.getScaledSize(20);
        dialogLayout.verticalSpacing = WidgetFactory.getScaledSize(15);
        dialogLayout.marginWidth = WidgetFactory.getScaledSize(30);
        dialogArea.setLayout(dialogLayout);

        int width = WidgetFactory.getScaledSize(300);

        // The widget is both non-editable and disabled, and it takes the dialog's background, so
        // the help reads as static content rather than an input field. The 300 (scaled) width hint
        // gives SWT.WRAP a width to break lines at, and the text grabs no extra vertical space.
        StyledText styledText = new StyledText(dialogArea, SWT.WRAP);
        styledText.setEditable(false);
        styledText.setEnabled(false);
        GridData textData = new GridData(SWT.FILL, SWT.FILL, true, false);
        textData.widthHint = width;
        styledText.setLayoutData(textData);
        styledText.setBackground(dialogArea.getBackground());

        final StyledTextEditor editor = new StyledTextEditor(fI18n, styledText);
        // Cancelling every verify event stops editor-level actions from changing the help content,
        // on top of the widget already being read-only.
        editor.addVerifyListener(new TextVerifyListener() {

            @Override
            public void verifyStyledTextAction(TextVerifyEvent event) {
                event.cancel();
            }
        });

        Document document = editor.getDocument();

        CharacterStyle defaultCharacterStyle = editor.getDefaultCharacterStyle();
        ParagraphStyle defaultParagraphStyle = editor.getDefaultParagraphStyle();

        // The 50pt distance is also used below as the hanging indent, so the first tab stop and
        // the wrapped lines of bulleted paragraphs line up.
        Length tabStopDistance = new Length("50pt");

        List<TabStop> tabStops = new ArrayList<TabStop>();
        tabStops.add(new TabStop(tabStopDistance, TextAlignment.LEFT));
        tabStops.add(new TabStop(new Length("150pt"), TextAlignment.LEFT));
        // The list is made unmodifiable before it is handed to the style data, so no later change
        // through this reference can alter the styles built from it.
        tabStops = Collections.unmodifiableList(tabStops);

        // Each setter's result is kept and chained, so the new data is derived from the default
        // paragraph style's data.
        ParagraphStyleData tabStopParagraphStyleData = defaultParagraphStyle.getStyleData().setTabStops(tabStops);
        ParagraphStyle tabStopParagraphStyle = new ParagraphStyle(tabStopParagraphStyleData);

        Bullet bullet = new Bullet(Bullet.Style.DOT);
        ParagraphStyleData tempStyleData = tabStopParagraphStyle.getStyleData().setBullet(bullet);
        // Hanging indent: the left indent grows by 50pt and the first line starts 50pt earlier.
        // With a default left indent of 0, wrapped lines start at 50pt while the bullet line
        // starts at 0, so text after the bullet's tab lines up with the wrapped lines. The 6pt
        // bottom spacing separates the list items.
        ParagraphStyleData indentParagraphStyleData = tempStyleData
            .setLeftIndent(tempStyleData.getLeftIndent().add(tabStopDistance))
            .setFirstLineIndent(tabStopDistance.negate())
            .setParagraphSpacingBottom(new Length("6pt"));
        ParagraphStyle indentParagraphStyle = new ParagraphStyle(tabStopParagraphStyle, indentParagraphStyleData);

        CharacterStyleData characterStyleData = defaultCharacterStyle.getStyleData();
        // The monospaced variant replaces only the font name and keeps the default style's other
        // attributes.
        CharacterStyleData monospacedCharacterStyleData = characterStyleData.setFont(characterStyleData.getFont().setName("Courier Prime"));
        Color color = monospacedCharacterStyleData.getBackgroundColor();
        // Each channel is darkened to 90% with integer division, e.g. 255*9/10 = 229, which gives
        // a slightly darker shade behind shaded text; a channel of 0 stays 0.
        Color colorBackground = color.setRed((color.getRed() * 9) / 10).setGreen((color.getGreen() * 9) / 10).setBlue((color.getBlue() * 9) / 10);
        CharacterStyleData shadedCharacterStyleData = monospacedCharacterStyleData.setBackgroundColor(colorBackground);

        CharacterStyle monospacedCharacterStyle = new CharacterStyle(monospacedCharacterStyleData);
        CharacterStyle shadedCharacterStyle = new CharacterStyle(shadedCharacterStyleData);

        if (ObriVik.runsInGerman()) {
            new AutoformattingHelpGeneratorGerman().generateHelpContens(document, tabStopParagraphStyle, indentParagraphStyle, defaultCharacterStyle, monospacedCharacterStyle,
                shadedCharacterStyle);
        } else {
            new AutoformattingHelpGeneratorEnglish().generateHelpContens(document, tabStopParagraphStyle, indentParagraphStyle, defaultCharacterStyle, monospacedCharacterStyle,
                shadedCharacterStyle);
        }

        // When the dialog area is disposed, the editor's control is cleared, so the editor is no
        // longer tied to the disposed StyledText.
        dialogArea.addDisposeListener(new DisposeListener() {

            @Override
            public void widgetDisposed(DisposeEvent event) {
                editor.setControl(null);
            }
        });

        return dialogArea;
    }

    @Override
    protected Button createButton(Composite parent, int id, String label, boolean defaultButton) {
        // Cancel also takes its label from the application's I18n instead of the label passed in
        // by JFace.
        if (id == IDialogConstants.OK_ID) {
            label = fI18n.format(Messages.TEXTS_AUTOFORMATTING_INFO_ACTIVATE);
        } else if (id == IDialogConstants.CANCEL_ID) {
            label = fI18n.format(Messages.GENERAL_CANCEL);
        }

        return super.createButton(parent, id, label, defaultButton);
    }
}
