/*
 * Edits the size and margins of an image object embedded in a document, and applies each change to
 * the document as it happens. The constructor builds six length properties, fills them from the
 * image and derives a height-to-width ratio. On each edit, propertyChanged may rescale the other
 * dimension through applyProportionLocks, then rebuilds the image in updateImage, which swaps it
 * into the document at the tracked text offset. fIgnorePropertyEvents guards the lock against
 * reentry, and cancelPressed puts the original image back before the dialog closes.
 */
package com.obrivik.ui.swt.text;

import com.obrivik.i18n.I18n;
import com.obrivik.model.property.LengthProperty;
import com.obrivik.model.property.LengthPropertyInfo;
import com.obrivik.model.property.PropertyEvent;
import com.obrivik.text.document.Document;
import com.obrivik.text.document.ImageObject;
import com.obrivik.text.style.Margins;
import com.obrivik.ui.swt.util.WidgetFactory;
import com.obrivik.util.Length;
import com.obrivik.util.Length.Unit;

import java.util.EnumSet;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class ImagePropertiesDialog extends PropertiesDialog {
    /**
     * Left unchanged so that cancelPressed can restore it, while fImage is replaced by each edit.
     */
    private final ImageObject fOriginalImage;
    private ImageObject fImage;
    private final Document fDocument;
    private final DocumentEditor fDocumentEditor;
    /**
     * Offset of the one-character span that holds the image; it is updated after every
     * replacement.
     */
    private int fTextOffset;

    private final LengthProperty fWidth;
    private final LengthProperty fHeight;

    private final LengthProperty fMarginLeft;
    private final LengthProperty fMarginRight;
    private final LengthProperty fMarginTop;
    private final LengthProperty fMarginBottom;

    private boolean fSizeProportionLocked = true;
    /**
     * Height divided by width in base units, fixed when the dialog opens, so later edits keep the
     * starting proportions rather than the current ones.
     */
    private float fWidthToHeightFactor;

    public ImagePropertiesDialog(Shell parentShell, I18n i18n, ImageObject image,
            Document document, DocumentEditor documentEditor, int textOffset) {
        super(parentShell, i18n, i18n.format(Messages.IMAGE_PROPERTIES_TITLE),
                i18n.format(Messages.IMAGE_PROPERTIES_LEADING_MESSAGE),
                i18n.format(Messages.IMAGE_PROPERTIES_TRAILING_MESSAGE));

        fOriginalImage = image;
        fImage = image;
        fDocument = document;
        fDocumentEditor = documentEditor;
        fTextOffset = textOffset;

        // Every field offers only these four units.
        EnumSet<Unit> units = EnumSet.of(Unit.CM, Unit.INCH, Unit.MM, Unit.POINT);
        // Each property takes the next index in creation order, from 0 for width to 5 for the
        // bottom margin.
        int index = 0;
        fWidth = new LengthProperty(new LengthPropertyInfo(index++,
                Messages.IMAGE_PROPERTIES_WIDTH, "", Length.ZERO, units)); //$NON-NLS-1$
        fHeight = new LengthProperty(new LengthPropertyInfo(index++,
                Messages.IMAGE_PROPERTIES_HEIGHT, "", Length.ZERO, units)); //$NON-NLS-1$

        fMarginLeft = new LengthProperty(new LengthPropertyInfo(index++,
                Messages.IMAGE_PROPERTIES_MARGIN_LEFT, "", Length.ZERO, units)); //$NON-NLS-1$
        fMarginRight = new LengthProperty(new LengthPropertyInfo(index++,
                Messages.IMAGE_PROPERTIES_MARGIN_RIGHT, "", Length.ZERO, units)); //$NON-NLS-1$
        fMarginTop = new LengthProperty(new LengthPropertyInfo(index++,
                Messages.IMAGE_PROPERTIES_MARGIN_TOP, "", Length.ZERO, units)); //$NON-NLS-1$
        fMarginBottom = new LengthProperty(new LengthPropertyInfo(index++,
                Messages.IMAGE_PROPERTIES_MARGIN_BOTTOM, "", Length.ZERO, units)); //$NON-NLS-1$

        fPropertyContainer.addProperty(fWidth);
        fPropertyContainer.addProperty(fHeight);

        fPropertyContainer.addProperty(fMarginLeft);
        fPropertyContainer.addProperty(fMarginRight);
        fPropertyContainer.addProperty(fMarginTop);
        fPropertyContainer.addProperty(fMarginBottom);

        // The initial values come from the image's current size and margins.
        fWidth.setValueNoUndo(this, fImage.getWidth());
        fHeight.setValueNoUndo(this, fImage.getHeight());

        Margins margins = fImage.getMargins();
        fMarginLeft.setValueNoUndo(this, margins.getLeftMargin());
        fMarginRight.setValueNoUndo(this, margins.getRightMargin());
        fMarginTop.setValueNoUndo(this, margins.getTopMargin());
        fMarginBottom.setValueNoUndo(this, margins.getBottomMargin());

        // Both sizes are converted to the base unit so the ratio compares like with like even when
        // width and height use different units; for example, 200 by 100 gives 0.5.
        float widthInPts = toBaseUnitValue(fWidth);
        float heightInPts = toBaseUnitValue(fHeight);

        // A zero side would make the ratio zero or infinite, so 1 is used and the lock copies the
        // changed value to the other side.
        if (widthInPts == 0 || heightInPts == 0) {
            fWidthToHeightFactor = 1f;
        } else {
            fWidthToHeightFactor = heightInPts / widthInPts;
        }

        // From here on the guard in applyProportionLocks sees false, so user edits go through
        // instead of throwing.
        fIgnorePropertyEvents = false;
    }

    @Override
    public void propertyChanged(PropertyEvent event) {
        // The lock runs first so that updateImage reads both adjusted dimensions.
        applyProportionLocks(event);
        updateImage();
    }

    @Override
    protected void addOptions(Composite parent) {
        // Layout is deferred until all widgets are added, and is released at the end of the
        // method.
        parent.setLayoutDeferred(true);
        Composite composite = new Composite(parent, SWT.NONE);
        GridLayout gridLayout = new GridLayout(3, false);
        gridLayout.marginWidth = 0;
        gridLayout.marginHeight = 0;
        composite.setLayout(gridLayout);

        addSection(composite, Messages.IMAGE_PROPERTIES_SIZE, gridLayout.numColumns);
        addInput(composite, fWidth);
        addInput(composite, fHeight);
        final Button lockButton = new Button(composite, SWT.CHECK);
        lockButton.setText(fI18n.format(Messages.IMAGE_PROPERTIES_LOCK_PROPORTIONS));
        lockButton.setSelection(fSizeProportionLocked);
        lockButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // This only affects later edits; ticking the box does not rescale the current
                // values.
                fSizeProportionLocked = lockButton.getSelection();
            }
        });
        GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
        // The checkbox is indented by a display-scaled amount and spans all three columns, so it
        // sits on its own row.
        gridData.horizontalIndent = WidgetFactory.getScaledSize(10);
        gridData.horizontalSpan = gridLayout.numColumns;
        lockButton.setLayoutData(gridData);

        addSection(composite, Messages.IMAGE_PROPERTIES_MARGINS, gridLayout.numColumns);

        addInput(composite, fMarginLeft);
        addInput(composite, fMarginRight);
        addInput(composite, fMarginTop);
        addInput(composite, fMarginBottom);

        new Label(composite, SWT.NONE);

        parent.setLayoutDeferred(false);
    }

    private static float toBaseUnitValue(LengthProperty propertyP) {
        return propertyP.getValue().convertToBaseUnit().getValue();
    }

    private void applyProportionLocks(PropertyEvent event) {
        // A call made while an adjustment is in progress throws. The finally block clears the flag
        // even after a logged failure, so later edits are not rejected.
        if (fIgnorePropertyEvents) {
            throw new RuntimeException();
        }
        try {
            fIgnorePropertyEvents = true;
            if (fSizeProportionLocked) {
                applyProportionLocks(event, fWidth, fHeight, fWidthToHeightFactor);
            }
        } catch (Exception e) {
            Logger.getLogger(ImagePropertiesDialog.class).error(
                    "Failed to apply proportion lock", e); //$NON-NLS-1$
        } finally {
            fIgnorePropertyEvents = false;
        }
    }

    /**
     * Public and static so that ImageScaleDialog can reuse it. A width change sets the height to
     * width times the factor, and a height change sets the width to height divided by the factor;
     * both are computed in the base unit, then converted to the target's current unit. For
     * example, with factor 0.5, width 300 gives height 150, and height 50 gives width 100. Events
     * for any other property change nothing.
     */
    public static void applyProportionLocks(PropertyEvent event, LengthProperty widthP,
            LengthProperty heightP, float widthToHeightFactorP) {
        if (event.getPropertyID() == widthP.getID()) {
            Length value = widthP.getValue().convertToBaseUnit();
            value = new Length(value.getValue() * widthToHeightFactorP, value.getUnit());
            value = value.toUnit(heightP.getValue().getUnit());
            heightP.setValue(event.getSource(), value, true);
        } else if (event.getPropertyID() == heightP.getID()) {
            Length value = heightP.getValue().convertToBaseUnit();
            value = new Length(value.getValue() / widthToHeightFactorP, value.getUnit());
            value = value.toUnit(widthP.getValue().getUnit());
            widthP.setValue(event.getSource(), value, true);
        }
    }

    private void updateImage() {
        // setSize and setMargins return objects that are assigned back. The image is rebuilt from
        // all six property values each time, not only from the one that changed.
        fImage = fImage.setSize(fWidth.getValue(), fHeight.getValue());
        fImage = fImage.setMargins(new Margins(fMarginLeft.getValue(), fMarginRight.getValue(),
                fMarginTop.getValue(), fMarginBottom.getValue()));

        replaceImage();
    }

    private void replaceImage() {
        // Replaces one character at the offset. The returned value minus one becomes the new
        // offset, so the next call targets the same image.
        fTextOffset = fDocumentEditor.replace(fDocument, fTextOffset, 1, fImage) - 1;
    }

    @Override
    protected boolean getOkEnabled() {
        // Always enabled, because every change is already in the document.
        return true;
    }

    @Override
    protected void cancelPressed() {
        // Restores the original image before the superclass closes the dialog, which undoes every
        // live edit in the document.
        fImage = fOriginalImage;
        replaceImage();
        super.cancelPressed();
    }
}
