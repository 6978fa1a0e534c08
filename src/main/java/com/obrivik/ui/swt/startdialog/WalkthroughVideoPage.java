/*
 * Builds a start dialog page that offers an introductory video. The page is not shown on Linux,
 * and it is not shown once the stored show-at-start preference is off. It holds a checkbox that
 * writes that preference back, and a centered row where a clickable play image and a link both
 * open the same localized URL. Below them is a hint text in a small font, whose embedded links are
 * told apart by their link name. The play image is created here and disposed along with its label.
 */
package com.obrivik.ui.swt.startdialog;

import com.obrivik.ui.swt.ObriVik;
import com.obrivik.ui.swt.Messages;
import com.obrivik.ui.swt.OneTimeInfos;
import com.obrivik.ui.swt.util.ClickListener;
import com.obrivik.ui.swt.util.WidgetFactory;
import com.obrivik.validation.FeatureSet;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;

class WalkthroughVideoPage extends ScrollablePage {

    WalkthroughVideoPage(StartDialog startDialog) {
        super(startDialog);
    }

    @Override
    boolean shouldBeShown(FeatureSet fs) {
        // The FeatureSet argument plays no part; unchecking the box below is enough to hide the
        // page at later starts.
        return !ObriVik.runsOnLinux() && OneTimeInfos.getShowIntroVideoPage();
    }

    @Override
    protected void createScrollableContents(Composite contents, int tableWidthHint) {
        final Button showAtStartupCheckmark = new Button(contents, SWT.CHECK);
        // Preset from the same preference that shouldBeShown reads.
        showAtStartupCheckmark.setSelection(OneTimeInfos.getShowIntroVideoPage());
        showAtStartupCheckmark.setText(fI18n.format(Messages.START_DIALOG_INTRO_VIDEO_SHOW_EACH_START));
        showAtStartupCheckmark.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                // Stored on each toggle, not when the dialog closes.
                OneTimeInfos.setShowIntroVideoPage(showAtStartupCheckmark.getSelection());
            }

        });
        showAtStartupCheckmark.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false));

        final Composite videoRow = new Composite(contents, SWT.NONE);
        GridData gd = new GridData(GridData.CENTER, GridData.CENTER, true, false);
        // Spans two columns of the parent grid, so the row is centered under the checkbox.
        gd.horizontalSpan = 2;
        videoRow.setLayoutData(gd);
        GridLayout layout = new GridLayout(2, false);
        videoRow.setLayout(layout);

        // SWT images hold OS resources, so this page owns the image and must dispose it; the
        // label's dispose listener does that.
        final Image playImage = ImageDescriptor.createFromFile(ObriVik.class, "images/ext_video.png").createImage(); //$NON-NLS-1$
        final Label play = new Label(videoRow, SWT.NONE);
        play.setImage(playImage);
        play.addDisposeListener(new DisposeListener() {

            @Override
            public void widgetDisposed(DisposeEvent e) {
                if (playImage != null)
                    playImage.dispose();
            }

        });
        // A Label has no selection event, so ClickListener supplies the click handling; the hand
        // cursor below marks it as clickable.
        new ClickListener(play) {

            @Override
            protected void clicked() {
                ObriVik.openLinkInExternalBrowser(fI18n.format(Messages.START_DIALOG_INTRO_VIDEO_GET_STARTED_LINK));
            }

        };
        play.setCursor(Display.getCurrent().getSystemCursor(SWT.CURSOR_HAND));

        final Link link = new Link(videoRow, SWT.NONE);
        link.setText(fI18n.format(Messages.START_DIALOG_INTRO_VIDEO_GET_STARTED_LINK_LABEL));
        link.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(org.eclipse.swt.events.SelectionEvent e) {
                ObriVik.openLinkInExternalBrowser(fI18n.format(Messages.START_DIALOG_INTRO_VIDEO_GET_STARTED_LINK));
            }

        });

        final Link howToLink = createText(contents, tableWidthHint, fI18n.format(Messages.START_DIALOG_INTRO_VIDEO_HINTS));
        howToLink.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(org.eclipse.swt.events.SelectionEvent e) {
                // e.text is the name of the clicked link inside the hint text; names that match
                // neither constant do nothing.
                if (Messages.START_DIALOG_INTRO_VIDEO_HOW_TO_LINK_NAME.equals(e.text))
                    Program.launch(fI18n.format(Messages.START_DIALOG_INTRO_VIDEO_HOW_TO_LINK));
                else if (Messages.START_DIALOG_INTRO_VIDEO_TEXT_LINK_NAME.equals(e.text))
                    Program.launch(fI18n.format(Messages.START_DIALOG_INTRO_VIDEO_TEXT_LINK));
            }

        });
        howToLink.setFont(WidgetFactory.getSystemSmallFont());
    }

}
