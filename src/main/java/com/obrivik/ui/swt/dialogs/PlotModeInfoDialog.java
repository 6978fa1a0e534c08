/*
 * Shows a read-only notice about the plot mode chosen for a new storyline. createDialogArea builds
 * a disabled, wrapping StyledText, wraps it in a StyledTextEditor, and appends one plain paragraph
 * naming the storyline followed by three dot-bullet paragraphs. Each style step keeps the value
 * returned by the setter, so styles are built up as a chain of new style data objects. A verify
 * listener cancels every edit, a dispose listener detaches the editor from the widget, and the
 * button bar offers only OK.
 */
package com.obrivik.ui.swt.dialogs;

import com.obrivik.i18n.I18n;
import com.obrivik.text.document.Document;
import com.obrivik.text.style.Bullet;
import com.obrivik.text.style.CharacterStyle;
import com.obrivik.text.style.ParagraphStyle;
import com.obrivik.text.style.ParagraphStyleData;
import com.obrivik.text.style.TabStop;
import com.obrivik.text.style.TextAlignment;
import com.obrivik.ui.swt.Messages;
import com.obrivik.ui.swt.text.StyledTextEditor;
import com.obrivik.ui.swt.text.TextVerifyEvent;
import com.obrivik.ui.swt.text.TextVerifyListener;
import com.obrivik.util.Length;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import com.obrivik.ui.swt.custom.StyledText;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * A dialog that is used to inform the user about the plot mode that was chosen
 * for a newly created storyline.
 */
public class PlotModeInfoDialog extends TitledDialog {

    /** Name of the storyline that this dialog instance is reporting on. */
    private final String fPlotName;

    /**
     * Construct the dialog.
     * @param parentShell
     *            the parent shell, or <code>null</code>.
     * @param i18n
     *            internationalization support.
     * @param plotName
     *            name of the new storyline.
     */
    public PlotModeInfoDialog(Shell parentShell, I18n i18n, String plotName) {
        super(parentShell, i18n, Messages.PLOT_MODE_INFO_DIALOG_TITLE);

        fPlotName = plotName;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite outerContainer = new Composite(parent, SWT.NONE);

        GridLayout layout = new GridLayout();
        layout.marginHeight = 20;
        layout.verticalSpacing = 15;
        layout.marginWidth = 30;
        outerContainer.setLayout(layout);

        // The text is neither editable nor enabled, so the user cannot type into it, and its
        // background is set to the container's so it reads like a label.
        StyledText textfield = new StyledText(outerContainer, SWT.WRAP);
        textfield.setEditable(false);
        textfield.setEnabled(false);
        GridData data = new GridData(SWT.FILL, SWT.FILL, true, false);
        data.widthHint = 300;
        textfield.setLayoutData(data);
        textfield.setBackground(outerContainer.getBackground());

        // Create a document to present the info.
        StyledTextEditor editor = new StyledTextEditor(fI18n, textfield);
        // Cancelling every verify event the editor reports keeps the text read-only for the user.
        editor.addVerifyListener(new TextVerifyListener() {
            /** {@inheritDoc} */
            public void verifyStyledTextAction(TextVerifyEvent e) {
                // Is read-only, disallow editing of the text.
                e.cancel();
            }
        });
        Document document = editor.getDocument();
        CharacterStyle commonCharacterStyle = editor.getDefaultCharacterStyle();
        ParagraphStyle commonParagraphStyle = editor.getDefaultParagraphStyle();

        // This 50pt length is used both as the first tab stop and as the bullet hanging indent, so
        // text after a bullet lines up with that tab.
        Length dotBulletIndent = new Length("50pt");

        // Set tab stops for the bullet list.
        List<TabStop> tabs = new ArrayList<TabStop>();
        tabs.add(new TabStop(dotBulletIndent, TextAlignment.LEFT));
        tabs.add(new TabStop(new Length("150pt"), TextAlignment.LEFT));
        tabs = Collections.unmodifiableList(tabs);
        // The tab-stop style becomes the base style for every paragraph inserted below, including
        // the bullets.
        ParagraphStyleData data1 = commonParagraphStyle.getStyleData().setTabStops(tabs);
        commonParagraphStyle = new ParagraphStyle(data1);

        String info = fI18n.format(Messages.PLOT_MODE_INFO_DIALOG_INFO_1).replace("%StorylineName%", fPlotName);
        // Inserting at the current text length appends to the end; this first paragraph gets no
        // bullet style.
        document.insert(document.getTextLength(), info, commonCharacterStyle);

        // Create bullet paragraphs with a tabstop.
        Bullet bullet = new Bullet(Bullet.Style.DOT);
        data1 = commonParagraphStyle.getStyleData().setBullet(bullet);
        // The left indent grows by 50pt and the first line is pulled back 50pt, a hanging indent:
        // with a 0pt default, the bullet sits at 0pt and the wrapped text at 50pt.
        ParagraphStyleData data2 = data1.setLeftIndent(data1.getLeftIndent().add(dotBulletIndent));
        ParagraphStyleData data3 = data2.setFirstLineIndent(dotBulletIndent.negate());
        // 6pt of space below each bullet paragraph separates the list items.
        ParagraphStyleData data4 = data3.setParagraphSpacingBottom(new Length("6pt"));
        ParagraphStyle bulletParagraphStyle = new ParagraphStyle(commonParagraphStyle, data4);
        info = fI18n.format(Messages.PLOT_MODE_INFO_DIALOG_INFO_2);
        // All three bullet paragraphs share the same style, so they line up identically.
        document.insert(document.getTextLength(), info, commonCharacterStyle, bulletParagraphStyle);

        info = fI18n.format(Messages.PLOT_MODE_INFO_DIALOG_INFO_3);
        document.insert(document.getTextLength(), info, commonCharacterStyle, bulletParagraphStyle);

        info = fI18n.format(Messages.PLOT_MODE_INFO_DIALOG_INFO_4);
        document.insert(document.getTextLength(), info, commonCharacterStyle, bulletParagraphStyle);

        outerContainer.addDisposeListener(new DisposeListener() {
            /** {@inheritDoc} */
            public void widgetDisposed(DisposeEvent e) {
                // Clearing the editor's control when the container is disposed stops the editor
                // from referring to a disposed widget.
                editor.setControl(null);
            }
        });

        return outerContainer;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // Only an OK button is created, since the dialog only informs and offers nothing to
        // cancel.
        createButton(parent, IDialogConstants.OK_ID, fI18n.format(Messages.GENERAL_OK), true);
    }

}
