/*
 * Base drag source listener that builds a drag image showing the dragged element's label and, if
 * the subclass allows it, up to three of its children indented below. generateDragImage measures
 * the labels with the supplied GC to size the image, then draws them onto a new image. When more
 * children qualify than fit, it fades the bottom third of the image out through per-pixel alpha.
 * Subclasses choose which children appear and supply the labels and text color.
 */
package com.obrivik.ui.swt.util;

import com.obrivik.model.ScriptElement;
import com.obrivik.model.ScriptElementList;

import java.util.Iterator;

import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;

public abstract class AbstractDragSourceListener implements DragSourceListener {

    /**
     * Decides whether the dragged element's children are considered at all;
     * showElementChildInDragImage then filters each child.
     */
    protected abstract boolean showElementChildrenInDragImage(ScriptElement parent);

    protected abstract boolean showElementChildInDragImage(ScriptElement parent, ScriptElement child);

    /**
     * Returns a color, or null to keep the GC's default. generateDragImage disposes that color
     * once drawing is done, so each call must hand over a color that may be disposed.
     */
    protected abstract Color createDragImageLabelColor(Display display, ScriptElement parent);

    /**
     * Gets the string to use for the given element in the drag image.
     * 
     * @return The label to be used for target element.
     */
    protected abstract String getElementLabel(ScriptElement target);

    protected void generateDragImage(DragSourceEvent event, GC gc, ScriptElement movedElement) {
        // measure the labels and create an image
        final int kStartPadding = 5;
        final int kEndPadding = 5;
        final int kBottomPadding = 3;
        final int kTopPadding = 3;
        final int kLinePadding = 3;
        final int kChildIndent = 15;

        // Caps the number of child lines drawn; further visible children are hinted at only by the
        // fade.
        final int kMaxChildren = 3;

        int maxChildren = kMaxChildren;

        String elementLabel = getElementLabel(movedElement);
        Point extent = gc.stringExtent(elementLabel);

        Rectangle bounds = new Rectangle(0, 0, extent.x + kStartPadding + kEndPadding, extent.y + kTopPadding
                + kBottomPadding);

        ScriptElementList visibleChildren = null;
        if (movedElement.hasChildren() && showElementChildrenInDragImage(movedElement)) {
            visibleChildren = new ScriptElementList();

            Iterator<ScriptElement> itor = movedElement.getChildren().iterator();
            while (itor.hasNext()) {
                ScriptElement child = itor.next();
                if (showElementChildInDragImage(movedElement, child)) {
                    visibleChildren.add(child);
                }
            }

            maxChildren = Math.min(visibleChildren.size(), kMaxChildren);
            for (int i = 0; i < maxChildren; i++) {
                ScriptElement child = visibleChildren.get(i);
                String childString = getElementLabel(child);
                extent = gc.stringExtent(childString);

                // The width grows to the widest line, counting the child indent, and each child
                // adds its own height plus the gap between lines.
                bounds.width = Math.max(bounds.width, kStartPadding + kChildIndent + extent.x + kEndPadding);
                bounds.height += kLinePadding + extent.y;
            }
        }

        Image dragImage = new Image(event.display, bounds);
        GC imageGC = new GC(dragImage);
        // The GC on the fresh image fills it with its default background before any label is
        // drawn.
        imageGC.fillRectangle(bounds);

        Color fg = createDragImageLabelColor(event.display, movedElement);
        if (fg != null) {
            imageGC.setForeground(fg);
        }

        imageGC.drawString(elementLabel, kStartPadding, kTopPadding);
        if (visibleChildren != null) {
            int y = kTopPadding + extent.y + kLinePadding;
            for (int i = 0; i < maxChildren; i++) {
                ScriptElement child = visibleChildren.get(i);
                String childString = getElementLabel(child);
                imageGC.drawString(childString, kStartPadding + kChildIndent, y);
                y += extent.y + kLinePadding;
            }

            if (visibleChildren.size() > maxChildren) {
                ImageData imageData = dragImage.getImageData();
                // Rows above alphaYStart stay fully opaque and the bottom third fades row by row.
                // For a height of 60, fadeSize is 20 and rows 0 to 39 get 255. Row 50 gets 255 -
                // 255*10/20 = 128.
                int fadeSize = imageData.height / 3;
                int alphaYStart = imageData.height - fadeSize;
                byte[] alphaData = new byte[imageData.width * imageData.height];

                for (int y1 = 0; y1 < alphaYStart; ++y1) {
                    int rowStart = imageData.width * y1;
                    for (int x = 0; x < imageData.width; ++x) {
                        alphaData[rowStart + x] = (byte) 0xff;
                    }
                }

                for (int y1 = alphaYStart; y1 < imageData.height; ++y1) {
                    int rowStart = imageData.width * y1;

                    byte fadeStep = (byte) (255 - (255 * (y1 - alphaYStart)) / fadeSize);
                    for (int x = 0; x < imageData.width; ++x) {
                        alphaData[rowStart + x] = fadeStep;
                    }
                }

                imageData.alphaData = alphaData;
                Image oldImage = dragImage;
                // The alpha only takes effect in a new Image built from the changed ImageData, so
                // the first image is replaced and disposed.
                dragImage = new Image(event.display, imageData);
                oldImage.dispose();
            }
        }

        imageGC.dispose();
        if (fg != null) {
            fg.dispose();
        }

        event.image = dragImage;
        // A horizontal offset of half the width puts the middle of the image under the cursor.
        event.offsetX = bounds.width / 2;
    }
}
