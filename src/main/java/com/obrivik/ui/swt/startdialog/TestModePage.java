/*
 * Adds a start-dialog page that appears only in test mode and only while crash-log permission has
 * not been asked. The page shows a bold welcome, a test-version paragraph whose links are opened
 * with the system program, and an optional localized image. The image is disposed together with
 * its label.
 */
package com.obrivik.ui.swt.startdialog;

import com.obrivik.ui.swt.ObriVik;
import com.obrivik.ui.swt.Messages;
import com.obrivik.ui.swt.OneTimeInfos;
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
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;

class TestModePage extends ScrollablePage {
    TestModePage(StartDialog dialog) {
        super(dialog);
    }

    @Override
    boolean shouldBeShown(FeatureSet featureSet) {
        // Both conditions must hold; showAllPages in StartDialog can bypass this check.
        return !OneTimeInfos.getAskedCrashlogPermission()
            && FeatureSet.Mode.TEST.equals(featureSet.getMode());
    }

    @Override
    protected void createScrollableContents(Composite parent, int width) {
        createText(parent, width, fI18n.format(Messages.START_DIALOG_WELCOME)).setFont(WidgetFactory.getSystemBoldFont());

        Link paragraph = createText(parent, width, fI18n.format(Messages.START_DIALOG_TEST_VERSION_TEXT));
        paragraph.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // The link text is handed to the platform's program launcher.
                Program.launch(e.text);
            }
        });

        ImageDescriptor descriptor = ImageDescriptor.createFromFile(ObriVik.class,
            fI18n.format(Messages.START_DIALOG_SWITCH_VERSION_IMAGE));
        // If no descriptor is returned, no label is added.
        final Image image = descriptor != null ? descriptor.createImage() : null;

        if (image != null) {
            Label imageLabel = new Label(parent, SWT.NONE);
            imageLabel.setLayoutData(new GridData(GridData.CENTER, SWT.FILL, true, false));
            imageLabel.setImage(image);
            imageLabel.addDisposeListener(new DisposeListener() {
                public void widgetDisposed(DisposeEvent e) {
                    image.dispose();
                }
            });
        }
    }
}
