/*
 * Keeps the focused control, or the caret inside a StyledText, visible in a ScrolledComposite by
 * steering a ScrollAnimation. checkScrollingOffset starts an idle animation at the current origin.
 * Every tick then calls updateScrollingOffset, which measures the focus area in content
 * coordinates and retargets the animation when the pending target would leave that area outside
 * the viewport. setScrolledComposite must be called before the first tick, since the animation
 * callbacks read it.
 */
package com.obrivik.ui.swt.util;

import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;

public class ScrollOffsetManager {
    private final ScrollAnimation fScrollAnimation = new ScrollAnimation() {
        @Override
        protected boolean isDisposed() {
            return fScrolledComposite.isDisposed();
        }

        @Override
        protected int getCurrentOffset() {
            return fScrolledComposite.getOrigin().y;
        }

        @Override
        protected void setOffset(int offset) {
            // Origin x is always set to 0; an unchanged y skips the setOrigin call.
            if (getCurrentOffset() != offset)
                fScrolledComposite.setOrigin(0, offset);
        }

        @Override
        protected void confirmTargetOffset(int offset) {
            updateScrollingOffset(offset);
        }
    };

    private ScrolledComposite fScrolledComposite;

    private Control fFocusControl;

    public void setScrolledComposite(ScrolledComposite scrolledComposite) {
        fScrolledComposite = scrolledComposite;
    }

    public void setFocusControl(Control control) {
        fFocusControl = control;
        checkScrollingOffset();
    }
    /**
     * Checks the position of the active line and scrolls, if necessary.
     */
    public void checkScrollingOffset() {
        if (!fScrollAnimation.isScheduled() && fFocusControl != null
                && !fFocusControl.isDisposed()) {
            // Setting the target to the current origin makes the scheduled tick scroll nowhere and
            // only run the visibility check.
            fScrollAnimation.setToCurrentOffset();
            fScrollAnimation.schedule();
        }
    }

    private void updateScrollingOffset(int targetOffset) {
        if (fFocusControl == null || fFocusControl.isDisposed())
            return;

        Rectangle importantRect = getImportantArea(fFocusControl);

        Point location = new Point(importantRect.x, importantRect.y);
        // Control coordinates pass through display coordinates into the composite's; adding the
        // origin then gives content coordinates, comparable with scroll offsets.
        location = fFocusControl.toDisplay(location);
        location = fScrolledComposite.toControl(location);

        final Point origin = fScrolledComposite.getOrigin();
        location.x += origin.x;
        location.y += origin.y;
        importantRect.x = location.y;
        importantRect.y = location.y;

        // Shifted by the origin, the client area becomes the slice of content now visible.
        Rectangle clientArea = fScrolledComposite.getClientArea();
        clientArea.x += origin.x;
        clientArea.y += origin.y;

        // An area taller than half the viewport is trimmed around its middle, e.g. height 300 in a
        // 400 viewport: excess 100, y moves down 50, height becomes 200.
        if (importantRect.height > clientArea.height / 2) {
            final int excess = importantRect.height - clientArea.height / 2;
            importantRect.y += excess / 2;
            importantRect.height -= excess;
        }

        final int topPixel = importantRect.y;
        final int bottomPixel = importantRect.y + importantRect.height;

        // Compared with the pending target rather than the origin, so once a target already shows
        // the area, later ticks leave it alone; e.g. a 400 viewport and a 20-high area at 1000
        // accept targets 620 to 1000.
        if (targetOffset > topPixel || targetOffset < topPixel - (clientArea.height - importantRect.height)) {
            final int GAP = 40;
            // The margin kept around the area is capped at a quarter of the viewport, e.g. 25 for
            // a 100-pixel viewport.
            final int belowGap = Math.min(GAP, clientArea.height / 4);

            int newTopOffset = Math.max(0, topPixel - belowGap);
            int maxOffset = 0;
            // The bottom-aligned offset is clamped to the scroll range; with no content the range
            // stays 0.
            if (fScrolledComposite.getContent() != null)
                maxOffset = fScrolledComposite.getContent().getSize().y - clientArea.height;
            int newBottowOffset = Math.max(0, Math.min(maxOffset, bottomPixel + belowGap - clientArea.height));

            // Near the visible slice, scroll the least needed, up to the top margin or else down
            // to the bottom margin; when farther, jump so the area's top sits a quarter down, e.g.
            // top 2000 in a 400 viewport gives 1900.
            if (bottomPixel + GAP >= clientArea.y && topPixel - GAP <= clientArea.y + clientArea.height) {
                if (newTopOffset < clientArea.y)
                    fScrollAnimation.setTargetOffset(newTopOffset);
                else if (newBottowOffset > clientArea.y)
                    fScrollAnimation.setTargetOffset(newBottowOffset);
            } else
                fScrollAnimation.setTargetOffset(Math.max(0, topPixel - (clientArea.height / 4)));
        }
    }

    private Rectangle getImportantArea(final Control control) {
        Rectangle importantRectangle;
        if (control instanceof StyledText) {
            StyledText text = (StyledText) control;
            int caretOffset = text.getCaretOffset();
            if (caretOffset == text.getCharCount()) {
                // make sure the caret is visible when the cursor is
                // behind the last character
                if (text.getCaret() != null)
                    importantRectangle = text.getCaret().getBounds();
                else {
                    Point p = text.getLocationAtOffset(caretOffset);
                    importantRectangle = new Rectangle(p.x, p.y, 0, 0);
                }
            } else
                importantRectangle = text.getTextBounds(caretOffset, caretOffset);
        } else {
            // Other controls count whole, in their own coordinates.
            importantRectangle = control.getBounds();
            importantRectangle.x = 0;
            importantRectangle.y = 0;
        }

        return importantRectangle;
    }
}
