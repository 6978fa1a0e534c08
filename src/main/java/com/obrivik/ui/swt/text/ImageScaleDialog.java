/*
 * Asks for a pixel size to scale an image to, given its original pixel width and height. It offers
 * preset widths alongside free width and height fields. Choosing a preset sets both fields through
 * applyRecommendations, and editing a field keeps the proportion through
 * ImagePropertiesDialog.applyProportionLocks; after either, updateButtonLabel relabels the OK
 * button. Callers read the chosen size through getWidth and getHeight.
 */
package com.obrivik.ui.swt.text;

import com.obrivik.i18n.I18n;
import com.obrivik.model.property.LengthProperty;
import com.obrivik.model.property.LengthPropertyInfo;
import com.obrivik.model.property.OptionProperty;
import com.obrivik.model.property.OptionPropertyInfo;
import com.obrivik.model.property.PropertyEvent;
import com.obrivik.ui.swt.util.WidgetFactory;
import com.obrivik.util.Length;
import com.obrivik.util.Length.Unit;

import java.util.EnumSet;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class ImageScaleDialog extends PropertiesDialog {
    private final int fOriginalWidth;
    private final int fOriginalHeight;
    private final OptionProperty fRecommendations;

    private final LengthProperty fWidth;
    private final LengthProperty fHeight;

    private boolean fSizeProportionLocked = true;
    /**
     * Original height divided by original width, used by both the presets and the lock.
     */
    private float fWidthToHeightFactor;

    public ImageScaleDialog(Shell parentShell, I18n i18n, int originalWidthP, int originalHeightP) {
        super(parentShell, i18n, i18n.format(Messages.IMAGE_SCALE_TITLE),
                i18n.format(Messages.IMAGE_SCALE_LEADING_MESSAGE), null);

        fOriginalWidth = originalWidthP;
        fOriginalHeight = originalHeightP;

        // Both fields use pixels only.
        EnumSet<Unit> units = EnumSet.of(Unit.PIXEL);
        int index = 0;
        OptionPropertyInfo recommendationsInfo = new OptionPropertyInfo(index++, "", "", //$NON-NLS-1$ //$NON-NLS-2$
                ORIGINAL_SIZE, LOW_QUALITY);
        // A preset is offered only when the original is wider than it; for example, a width of
        // 3000 offers low and medium quality plus original size.
        if (fOriginalWidth > 1240) {
            recommendationsInfo.addOption(fI18n.format(Messages.IMAGE_SCALE_LOW_QUALITY), LOW_QUALITY);
        }
        if (fOriginalWidth > 2480) {
            recommendationsInfo.addOption(fI18n.format(Messages.IMAGE_SCALE_MEDIUM_QUALITY), MEDIUM_QUALITY);
        }
        if (fOriginalWidth > 4960) {
            recommendationsInfo.addOption(fI18n.format(Messages.IMAGE_SCALE_HIGH_QUALITY), HIGH_QUALITY);
        }
        // Original size is always offered, and it comes last.
        recommendationsInfo.addOption(fI18n.format(Messages.IMAGE_SCALE_ORIGINAL_SIZE), ORIGINAL_SIZE);
        fRecommendations = new OptionProperty(recommendationsInfo);

        fWidth = new LengthProperty(new LengthPropertyInfo(index++,
                Messages.IMAGE_PROPERTIES_WIDTH, "", new Length(0, Unit.PIXEL), units)); //$NON-NLS-1$
        fHeight = new LengthProperty(new LengthPropertyInfo(index++,
                Messages.IMAGE_PROPERTIES_HEIGHT, "", new Length(0, Unit.PIXEL), units)); //$NON-NLS-1$

        fPropertyContainer.addProperty(fRecommendations);
        fPropertyContainer.addProperty(fWidth);
        fPropertyContainer.addProperty(fHeight);

        // Starts on original size, with both fields equal to the original dimensions.
        fRecommendations.setValueNoUndo(this, ORIGINAL_SIZE);
        fWidth.setValueNoUndo(this, new Length(originalWidthP, Unit.PIXEL));
        fHeight.setValueNoUndo(this, new Length(originalHeightP, Unit.PIXEL));

        // A zero side gives factor 1, so the lock copies the changed value to the other side
        // instead of dividing by zero.
        if (fOriginalWidth == 0 || fOriginalHeight == 0) {
            fWidthToHeightFactor = 1f;
        } else {
            fWidthToHeightFactor = (float) fOriginalHeight / (float) fOriginalWidth;
        }

        fIgnorePropertyEvents = false;
    }

    @Override
    public void propertyChanged(PropertyEvent event) {
        if (event.getProperty() == fRecommendations) {
            applyRecommendations();
        } else {
            applyProportionLocks(event);
        }
        // The label is recomputed after every change, including a preset choice.
        updateButtonLabel();
    }

    private void updateButtonLabel() {
        Button button = getButton(OK);
        // Events can arrive before the button bar exists or after it is disposed; in either case
        // nothing is relabelled.
        if (button == null || button.isDisposed()) {
            return;
        }

        String label;
        // The label reads continue when neither dimension shrinks; for example, 3000 by 2000
        // scaled to 1240 by 827 shows apply scale.
        if (getWidth() >= fOriginalWidth && getHeight() >= fOriginalHeight) {
            label = com.obrivik.ui.swt.Messages.GENERAL_CONTINUE;
        } else {
            label = Messages.IMAGE_SCALE_APPLY_SCALE;
        }

        button.setText(fI18n.format(label));
    }

    @Override
    protected void addOptions(Composite parent) {
        Composite composite = WidgetFactory.createGridComposite(parent, 3, false, 0);

        addInput(composite, fRecommendations);

        Label separator = new Label(composite, SWT.NONE);
        GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
        gridData.horizontalSpan = 3;
        separator.setLayoutData(gridData);

        addInput(composite, fWidth);
        addInput(composite, fHeight);
    }

    @Override
    protected boolean getOkEnabled() {
        return true;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // OK starts as continue, which matches what updateButtonLabel gives for the original size.
        createButton(parent, OK, fI18n.format(com.obrivik.ui.swt.Messages.GENERAL_CONTINUE), true);
        createButton(parent, CANCEL, fI18n.format(com.obrivik.ui.swt.Messages.GENERAL_CANCEL), false);
    }

    public int getWidth() {
        // Truncates the stored length toward zero.
        return (int) fWidth.getValue().getValue();
    }

    public int getHeight() {
        return (int) fHeight.getValue().getValue();
    }

    /**
     * These option values are stored by fRecommendations and switched on in applyRecommendations.
     */
    private static final int LOW_QUALITY = 0;
    private static final int MEDIUM_QUALITY = 1;
    private static final int HIGH_QUALITY = 2;
    private static final int ORIGINAL_SIZE = 3;

    private void applyRecommendations() {
        // A call made while an update is in progress throws; the finally block always clears the
        // flag afterwards.
        if (fIgnorePropertyEvents) {
            throw new RuntimeException();
        }

        try {
            fIgnorePropertyEvents = true;

            int width;
            int height;
            // Presets derive the height from a fixed width; for example, 3000 by 2000 gives a
            // factor of about 0.6667, so low quality is 1240 by round(826.67), which is 827. The
            // default case restores the exact original size with no rounding.
            switch (fRecommendations.getValue()) {
            case LOW_QUALITY:
                width = 1240;
                height = Math.round(width * fWidthToHeightFactor);
                break;
            case MEDIUM_QUALITY:
                width = 2480;
                height = Math.round(width * fWidthToHeightFactor);
                break;
            case HIGH_QUALITY:
                width = 4960;
                height = Math.round(width * fWidthToHeightFactor);
                break;
            default:
                width = fOriginalWidth;
                height = fOriginalHeight;
                break;
            }

            fWidth.setValue(this, new Length(width, Unit.PIXEL), true);
            fHeight.setValue(this, new Length(height, Unit.PIXEL), true);

        } finally {
            fIgnorePropertyEvents = false;
        }
    }

    private void applyProportionLocks(PropertyEvent event) {
        if (fIgnorePropertyEvents) {
            throw new RuntimeException();
        }
        try {
            fIgnorePropertyEvents = true;
            if (fSizeProportionLocked) {
                ImagePropertiesDialog.applyProportionLocks(event, fWidth, fHeight, fWidthToHeightFactor);
            }
        } catch (Exception e) {
            Logger.getLogger(ImagePropertiesDialog.class).error(
                    "Failed to apply proportion lock", e); //$NON-NLS-1$
        } finally {
            fIgnorePropertyEvents = false;
        }
    }
}
