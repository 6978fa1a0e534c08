/*
 * Shows a horizontal row of items, mostly view buttons, on one canvas, and lets the user hover,
 * click and drag them to reorder. layoutButtons measures every item, stretches the resizable ones
 * into the free width and sets their bounds. The paint handler then draws each item at those
 * bounds, offset by any drop-anticipation shift. MouseEventHandler tracks the hovered and pressed
 * item and fires clicks. After enough movement it starts a DragOperation, which moves a
 * translucent shell with the pointer, updates the drop index and, on release, either reorders
 * fItems through handleDrop or hands the drop to the main window. Registered listeners can veto
 * and are told of each move, and all must be removed before the row is disposed.
 */
package com.obrivik.ui.swt.mainpanels.viewbuttons;

import com.obrivik.i18n.I18n;
import com.obrivik.ui.swt.ObriVik;
import com.obrivik.ui.swt.MainWindow;
import com.obrivik.ui.swt.Messages;
import com.obrivik.ui.swt.mainpanels.MainPanelFactory;
import com.obrivik.ui.swt.util.AnimationTimer;
import com.obrivik.ui.swt.util.CompositePart;
import com.obrivik.ui.swt.util.CompositePartContainer;
import com.obrivik.ui.swt.util.ToolTipUtils;
import com.obrivik.ui.swt.util.WidgetFactory;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MenuDetectEvent;
import org.eclipse.swt.events.MenuDetectListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.Region;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;

public class ViewButtonRow extends Canvas implements CompositePartContainer {
    /**
     * Part hosted by the row. Layout reads its minimum and preferred size and its resizable and
     * visible flags, and dragging reads isMovable. A visible item whose minimum width is 0 is laid
     * out like a hidden one: no spacing and no stretching.
     */
    public static abstract class Item extends CompositePart {

        public Item(CompositePartContainer aContainer) {
            super(aContainer);
        }

        public abstract Point getPreferredSize(GC aGC);

        public abstract boolean isResizable();

        public abstract boolean isMovable();

        public abstract boolean isVisible();

        public abstract void setAnticipateDrop(boolean aValue);

        /**
         * Pixel offset subtracted from the item's x while a drop-anticipation animation runs.
         * layoutButtons resets it to 0, and doAnimation eases it toward its target.
         */
        int dragAnticipationShift = 0;
    }

    /**
     * Callbacks around reordering a dragged view button. Every listener must return true from
     * confirmButtonMove, and any false vetoes the move. After fItems has been reordered, each
     * listener gets buttonMoved with the same indices, which count all items and not only view
     * buttons.
     */
    public interface Listener {
        boolean confirmButtonMove(int aFromIndex, int aToIndex);
        void buttonMoved(int aFromIndex, int aToIndex);
    }

    /**
     * Empty space left of the first item and right of the last; added twice to the minimum width.
     */
    private static final int kHMargin = 4;
    /**
     * Gap placed after each item with non-zero width, both in layout and when computing drop
     * positions.
     */
    private static final int kSpacing = 5;

    private final int fVMargin; // top/bottom margin
    private final int fInitialMinHeight; // initial height
    /**
     * layoutButtons always leaves this at 2 * kHMargin or more, so 0 can only mean no layout has
     * run yet.
     */
    private int fMinWidth; // 0 if invalid
    /**
     * After a layout this includes 2 * fVMargin on top of the tallest item and the initial minimum
     * height.
     */
    private int fMinHeight;
    /**
     * Set by scheduleItemLayout and cleared by whichever runs the layout first, the paint handler
     * or the queued runnable.
     */
    private boolean fLayoutScheduled;
    private final MainWindow fMainWindow;
    private final List<Item> fItems;
    private final MouseEventHandler fMouseHandler;
    /**
     * Index into fItems of the item being dragged, or -1 when no drag is in progress.
     */
    private int fDragItemIndex = -1;
    /**
     * Index into fItems of the item the pointer would drop onto, or -1 when the pointer is outside
     * the row or no drag is active.
     */
    private int fDropItemIndex = -1;
    /**
     * Non-null only while items shift to anticipate a drop. layoutButtons cancels it, and
     * doAnimation clears it once everything is back at rest.
     */
    private DropAnticipationAnimation fDragAnimation;
    private DragOperation fDragOperation;
    private boolean fTransparent;
    private boolean fWindowActive;
    /**
     * Must be empty by the time the row is disposed, otherwise the dispose listener throws.
     */
    private final List<Listener> fListeners;

    public ViewButtonRow(Composite parent, MainWindow aMainWindow, int aVMargin,
                         int anInitialMinHeight) {
        this(parent, SWT.NONE, aMainWindow, aVMargin, anInitialMinHeight);
    }

    public ViewButtonRow(Composite parent, int style, MainWindow aMainWindow,
                         int aVMargin, int anInitialMinHeight) {

        // With NO_BACKGROUND the canvas is not cleared before painting, so the paint handler fills
        // the area itself when it buffers.
        super(parent, style | SWT.NO_BACKGROUND);
        fMainWindow = aMainWindow;
        fVMargin = aVMargin;
        fInitialMinHeight = anInitialMinHeight;
        fItems = new ArrayList<Item>();
        fListeners = new ArrayList<Listener>(2);
        fLayoutScheduled = false;

        addListener(SWT.Paint, new org.eclipse.swt.widgets.Listener() {
            @Override
            public void handleEvent(Event aEvent) {
                Image myImage = null;
                GC myGC = aEvent.gc;
                Rectangle myClientArea = getClientArea();
                // On Windows all items are painted into an offscreen image the size of the client
                // area, and only the damaged rectangle is then copied to the screen in one
                // drawImage. Other platforms paint straight into the event GC.
                if (ObriVik.runsOnWindows()) {
                    myImage = new Image(aEvent.gc.getDevice(), myClientArea);
                    myGC = new GC(myImage);
                }

                myGC.setAdvanced(true);
                myGC.setAntialias(SWT.ON);
                if (ViewButton.sFlatLook) {
                    myGC.setFont(WidgetFactory.getSystemSmallBoldFont());
                }

                // Colours are read from the event GC so that buffered and direct painting use the
                // same colours, and each item receives them as arguments.
                Color myBackgroundColor = aEvent.gc.getBackground();
                Color myForegroundColor = aEvent.gc.getForeground();
                myGC.setBackground(myBackgroundColor);
                // Only the fresh offscreen image needs an explicit background fill.
                if (myImage != null) {
                    myGC.fillRectangle(aEvent.x, aEvent.y, aEvent.width, aEvent.height);
                }
                myGC.setForeground(myForegroundColor);

                // Ensure that layout has been applied
                if (fLayoutScheduled) {
                    // Running the pending layout here and clearing the flag makes the queued
                    // runnable from scheduleItemLayout do nothing when it arrives.
                    layoutButtons();
                    fLayoutScheduled = false;
                }

                for (int i = 0; i < fItems.size(); ++i) {
                    // Paint all items
                    if (fDragAnimation != null && i == fDragItemIndex
                            && !fDragAnimation.paintDraggedItem()) {
                        // Paint empty space at dragged item
                        continue;
                    }

                    Item myItem = fItems.get(i);
                    Rectangle myBounds = myItem.getBounds();
                    // The shift is applied to the rectangle handed to paint and to the damage
                    // test, so shifted items are drawn at their animated position.
                    if (fDragAnimation != null) {
                        // Anticipate left/right shift of drag-and-drop
                        myBounds.x -= myItem.dragAnticipationShift;
                    }
                    // Items entirely outside the damaged rectangle are skipped.
                    if (myBounds.intersects(aEvent.x, aEvent.y, aEvent.width, aEvent.height)) {
                        myItem.paint(myGC, myBackgroundColor, myForegroundColor,
                                        myBounds, aEvent);
                    }
                }

                // The buffer GC must be disposed before its image is drawn. The image is then
                // freed, so a new one is made for each paint.
                if (myImage != null) {
                    myGC.dispose();
                    aEvent.gc.drawImage(myImage, aEvent.x, aEvent.y, aEvent.width, aEvent.height,
                    		                     aEvent.x, aEvent.y, aEvent.width, aEvent.height);
                    myImage.dispose();
                }
            }
        });

        // A resize changes the width available to resizable items, so bounds are recomputed at
        // once.
        addControlListener(new ControlAdapter() {

            @Override
            public void controlResized(ControlEvent aEvent) {
                layoutButtons();
            }
        });

        // A single handler receives clicks, moves, enter/exit and context-menu events, so hover,
        // press and drag state live in one object.
        fMouseHandler = new MouseEventHandler();
        addMouseListener(fMouseHandler);
        addMouseMoveListener(fMouseHandler);
        addMouseTrackListener(fMouseHandler);
        addMenuDetectListener(fMouseHandler);

        addListener(SWT.MouseDown, new org.eclipse.swt.widgets.Listener() {

            @Override
            public void handleEvent(Event aEvent) {

                aEvent.doit = false;
            }
        });

        // SWT's own drag detection is off. MouseEventHandler measures the movement itself and
        // starts DragOperation.
        setDragDetect(false);
        fDragOperation = new DragOperation();
        addDisposeListener(new DisposeListener() {

            @Override
            public void widgetDisposed(DisposeEvent aDisposeEvent) {
                // Items are disposed without zeroing their bounds. A listener still registered
                // then raises a RuntimeException naming each one, for example "Listeners are still
                // attached: a, b!".
                clear(false);
                if (!fListeners.isEmpty()) {
                    String myMsg = "Listeners are still attached: ";
                    for (int i = 0; i < fListeners.size(); ++i) {
                        if (i > 0) {
                            myMsg += ", " + fListeners.get(i);
                        } else {
                            myMsg += fListeners.get(i);
                        }
                    }
                    myMsg += "!";
                    throw new RuntimeException(myMsg);
                }
            }
        });
    }

    /**
     * The width and height hints are ignored. The result is the minimum size from the last layout,
     * margins included, recomputed when aChanged is true or no layout has run.
     */
    public Point computeSize(int aW, int aH, boolean aChanged) {
        if (aChanged || fMinWidth == 0) {
            layoutButtons();
        }
        return new Point(fMinWidth, fMinHeight);
    }

    /**
     * Does nothing when the value is unchanged. Otherwise it passes the value to every ViewButton
     * item, other items are left alone, and the row is repainted.
     */
    public final void setTransparent(boolean aTransparent) {
        if (fTransparent == aTransparent) {
            return;
        }

        fTransparent = aTransparent;
        for (Item i : fItems) {
            if (i instanceof ViewButton) {
                ((ViewButton) i).setTransparent(aTransparent);
            }
        }
        redraw();
    }

    /**
     * Same pattern as setTransparent: a no-op if unchanged, otherwise pushed to each ViewButton
     * and followed by a repaint.
     */
    public final void setWindowActivated(boolean aWindowActivated) {
        if (fWindowActive == aWindowActivated) {
            return;
        }

        fWindowActive = aWindowActivated;
        for (Item i : fItems) {
            if (i instanceof ViewButton) {
            	((ViewButton)i).setWindowActivated(aWindowActivated);
            }
        }
        redraw();
    }

    /**
     * Registering the same listener twice throws a RuntimeException instead of adding a duplicate.
     */
    public final void addListener(Listener aListener) {
    	if (fListeners.contains(aListener)) {
    		throw new RuntimeException("Listener " + aListener +
    				"already registered!");
    	}
        fListeners.add(aListener);
    }

    /**
     * Removing a listener that is not registered throws a RuntimeException.
     */
    public final void removeListener(Listener aListener) {
    	int myIdx = fListeners.indexOf(aListener);
    	if (myIdx < 0) {
    		throw new RuntimeException("Listener " + aListener +
    				"not registered!");
    	}
        fListeners.remove(myIdx);
    }

    public final ViewButton addViewButton() {
        return addViewButton(fItems.size());
    }

    /**
     * Inserts at anIndex, so anIndex must lie between 0 and the item count or the list add throws.
     * The new button takes the current transparency setting.
     */
    public final ViewButton addViewButton(int anIndex) {
        ViewButton myVB = new ViewButton(this);
        myVB.setTransparent(fTransparent);
        fItems.add(anIndex, myVB);
        return myVB;
    }

    public final void clear() {
        clear(true);
    }

    /**
     * With doResetPositions every item first gets empty bounds at the origin, then all items are
     * disposed and the list is emptied. The dispose path passes false.
     */
    private void clear(boolean doResetPositions) {
        Rectangle myNewBounds = doResetPositions ? new Rectangle(0, 0, 0, 0)
                                                 : null;
        for (Item i : fItems) {
            if (doResetPositions) {
            	i.setBounds(myNewBounds);
            }
            i.dispose();
        }
        fItems.clear();
    }

    /**
     * Negative indices or a drop onto itself do nothing. If either item is not movable, the items
     * keep their places, and when both are view buttons the drop target's dropped receives the
     * dragged button. Otherwise the dragged item is moved to aTo after the listeners confirm.
     */
    private void handleDrop(int aFrom, int aTo) {
        if (aTo < 0 || aFrom < 0 || aTo == aFrom) {
            return;
        }

        Item myDraggedItem = fItems.get(aFrom);
        Item myDropItem = fItems.get(aTo);
        if (!myDraggedItem.isMovable() || !myDropItem.isMovable()) {
            if ((myDraggedItem instanceof ViewButton) && 
                (myDropItem instanceof ViewButton)) {
                ViewButton myDraggedViewButton = (ViewButton) myDraggedItem;
                ((ViewButton) myDropItem).dropped(myDraggedViewButton);
            }
        } else {
            if (myDraggedItem instanceof ViewButton) {
            	// Listeners are iterated over a copy, so a listener that registers or removes
            	// listeners inside its callback does not disturb the loop.
            	List<Listener> myListeners = new ArrayList<Listener>(fListeners);
		        for (Listener l : myListeners) {
		        	if (!l.confirmButtonMove(aFrom, aTo)) {
		        		// A veto returns before the indices are reset and before relayout.
		        		// dragFinished still clears both indices after drop returns.
		        		return;
		        	}
		        }
            }

            // Removing and then inserting at aTo leaves the item at final index aTo in both
            // directions, e.g. [A,B,C,D] from 1 to 3 gives [A,C,D,B], and from 3 to 1 gives
            // [A,D,B,C].
            fItems.remove(aFrom);
            fItems.add(aTo, myDraggedItem);

            if (myDraggedItem instanceof ViewButton) {
            	List<Listener> myListeners = new ArrayList<Listener>(fListeners);
		        for (Listener l : myListeners) {
		        	l.buttonMoved(aFrom, aTo);
		        }

		        // Positions changed, so the view buttons are renumbered to match the new order.
		        updatePanelViewIndices();
            }
        }

        // Clearing both indices before layoutButtons removes the drop highlight and stops
        // anticipation for the finished drag.
        setDragItemIndex(-1);
        setDropItemIndex(-1);
        layoutButtons();
        redraw();
    }

    /**
     * Numbers only ViewButton items, consecutively in list order. For example [button, other,
     * button] gives panel view indices 0 and 1, the same counting setButtonState uses.
     */
    private void updatePanelViewIndices() {
        int myIndexCounter = 0;
        for (int i = 0; i < fItems.size(); ++i) {
            Item myItem = fItems.get(i);
            if (myItem instanceof ViewButton) {
                ViewButton myVB = (ViewButton) myItem;
                myVB.setPanelViewIndex(myIndexCounter);
                ++myIndexCounter;
            }
        }
    }

    /**
     * Computes the minimum size and each item's width, stretching resizable items into the free
     * width, then assigns bounds from left to right. Any running drop animation is cancelled
     * because its shifts are relative to the old positions.
     */
    private void layoutButtons() {
        if (fDragAnimation != null) {
            fDragAnimation.cancel();
            fDragAnimation = null;
        }

        fMinWidth = 0;
        // Important to always consider the initial height to avoid
        //  height changes!!:
        fMinHeight = fInitialMinHeight;
        int mySpacingWidth = 0; // spacing and margins
        int myNumResizable = 0;
        int myTotalFixedWidth = 0;
        int mySumOfPreferredWidths = 0;

        // GC used only to measure items; it is disposed right after the measuring loop.
        GC myGC = new GC(this);
        int[] myWidths = new int[fItems.size()];

        // Determine minimum size of all children and cumulate
        // required width/height
        for (int i = 0; i < fItems.size(); ++i) {
            Item myItem1 = fItems.get(i);
            Point myMinSize;
            // A hidden item counts as zero width, so it adds no spacing, is not stretched and
            // takes no horizontal space.
            if (myItem1.isVisible()) {
                myMinSize = myItem1.getMinimumSize(myGC);
            } else {
                myMinSize = new Point(0, 0);
            }
            fMinWidth += myMinSize.x; // add minimum width
            if (myMinSize.x > 0) {
                // don't count non-visible buttons here
                mySumOfPreferredWidths += myItem1.getPreferredSize(myGC).x;
            }

            myWidths[i] = myMinSize.x; // in case we need to adjust widths
                                       // later
            if (i > 0 && myMinSize.x > 0) {
                // add spacing
                mySpacingWidth += kSpacing;
            }
            fMinHeight = Math.max(fMinHeight, myMinSize.y);

            // Zero-width items land in the fixed branch but add nothing to the fixed total.
            if (myMinSize.x > 0 && myItem1.isResizable()) {
                ++myNumResizable;
            } else {
                myTotalFixedWidth += myMinSize.x;
            }
        }

        myGC.dispose();

        // Add spacing and margins
        mySpacingWidth += 2 * kHMargin;
        fMinWidth += mySpacingWidth;
        mySumOfPreferredWidths += mySpacingWidth;

        // Stretch resizable button
        if (myNumResizable > 0) {
            // widths available for the resizable items only
            int myOldTotalWidth = fMinWidth - (mySpacingWidth + myTotalFixedWidth);
            // The resizable items may take the remaining row width, but never more than 5/3 of the
            // preferred width sum; that sum includes spacing and the fixed items' preferred
            // widths.
            int myNewTotalWidth = Math.min(getBounds().width - (mySpacingWidth + myTotalFixedWidth),
                                           (mySumOfPreferredWidths * 5) / 3);
            int myNewMinWidth;
            int myOldWidth;
            do {
                // Stops as soon as the resizable items already use the whole target width.
                if (myNewTotalWidth - myOldTotalWidth <= 0) {
                    break;
                }

                myNewMinWidth = myNewTotalWidth
                                        / myNumResizable;
                int myBigNumResizable = 0; // resizable items which are smaller
                                           // than myNewMinWidth
                int myFixedWidth = 0; // sum of widths of the other resizable items

                for (int i = 0; i < fItems.size(); ++i) {
                    Item myItem1 = fItems.get(i);
                    if (myItem1.isResizable() && myItem1.isVisible()) {
                        // Items already at least the equal share keep their width, and their width
                        // is removed from what the smaller ones may share.
                        if (myWidths[i] < myNewMinWidth) {
                            ++myBigNumResizable;
                        } else {
                            myFixedWidth += myWidths[i];
                        }
                    }
                }

                // When no item is below the share, the divisor falls back to the resizable count
                // so it is never zero.
                if (myBigNumResizable == 0) {
                    myBigNumResizable = myNumResizable;
                }
                int myAvailableWidth = myNewTotalWidth - myFixedWidth;
                myOldWidth = myNewTotalWidth;
                for (int i = 0; i < fItems.size(); ++i) {
                    Item myItem1 = fItems.get(i);
                    if (myItem1.isResizable() && myItem1.isVisible()
                        && myWidths[i] < myNewMinWidth) {
                        // Each growing item takes an equal part of what is still available, and
                        // the divisor drops afterwards, so remainders go to later items; 253
                        // pixels for two items give 126 then 127.
                        int myNewWidth = myAvailableWidth
                                                 / myBigNumResizable;
                        int myGrowth = myNewWidth - myWidths[i];
                        myWidths[i] = myNewWidth;
                        myNewTotalWidth -= myGrowth;
                        myOldTotalWidth += myGrowth;
                        myAvailableWidth -= myWidths[i];
                        --myBigNumResizable;
                    }
                }
            } while (myOldWidth != myNewTotalWidth);
        }

        // The left margin.
        int myX = kHMargin;
        // Every item gets the full height inside the vertical margins, but never less than the
        // tallest minimum height.
        int myHeight = Math.max(fMinHeight, getBounds().height - 2 * fVMargin);
        for (int i = 0; i < fItems.size(); ++i) {
            Item myWidget = fItems.get(i);
            myWidget.setBounds(new Rectangle(myX, fVMargin, myWidths[i],
                                             myHeight));
            myWidget.dragAnticipationShift = 0;
            // A zero-width item adds no spacing, so the next item starts at the same x.
            if (myWidths[i] > 0) {
                myX += myWidths[i] + kSpacing;
            }
        }

        fMinHeight += 2 * fVMargin;

        // Because position of the buttons has now changed, we need to
        // re-eval the button under the mouse.
        fMouseHandler.checkViewButtonUnderMouse();
    }

    @Override
    public void redraw(int x, int y, int width, int height) {
        // Passes false so only this canvas area is repainted, without its child controls.
        redraw(x, y, width, height, false);
    }

    @Override
    public void scheduleItemLayout() {
        // Repeated requests before the queued runnable runs collapse into one layout and redraw,
        // and the runnable skips a disposed row.
        if (fLayoutScheduled) {
            return;
        }
        fLayoutScheduled = true;
        getDisplay().asyncExec(new Runnable() {

            @Override
            public void run() {
                if (isDisposed()) {
                    return;
                }
                if (fLayoutScheduled) {
                    fLayoutScheduled = false;
                    layoutButtons();
                    redraw();
                }
            }
        });
    }

    private void setDragItemIndex(int anIndex) {
        if (anIndex == fDragItemIndex) {
            return;
        }
        fDragItemIndex = anIndex;
        // Any change of the dragged item re-evaluates whether an anticipation animation is needed.
        updateDragAnticipationAnimation();
    }

    private void setDropItemIndex(int anIndex) {
        if (anIndex == fDropItemIndex) {
            return;
        }

        // The old drop target loses its highlight first; this is range-checked because the list
        // may have changed since the index was set.
        if (fDropItemIndex >= 0 && fDropItemIndex < fItems.size()) {
            fItems.get(fDropItemIndex).setAnticipateDrop(false);
        }

        fDropItemIndex = anIndex;
        if (fDropItemIndex >= 0 && fDropItemIndex < fItems.size()) {
            // The target is highlighted only when exactly one of the dragged and target items is
            // not movable, the case where handleDrop hands the button to dropped instead of
            // reordering. An index of -1 counts as movable here.
            fItems.get(fDropItemIndex).setAnticipateDrop(
                    !isDragSortable(fDropItemIndex)
                            ^ !isDragSortable(fDragItemIndex));
        }

        updateDragAnticipationAnimation();
    }

    private void updateDragAnticipationAnimation() {
        // Needs a distinct valid drag and drop index. Otherwise an existing animation is reset and
        // none is created.
        if (fDragItemIndex < 0 || fDropItemIndex < 0
            || fDragItemIndex == fDropItemIndex 
            || fDragItemIndex >= fItems.size() || fDropItemIndex >= fItems.size()) {
            if (fDragAnimation != null) {
                fDragAnimation.reset();
            }
        } else {
            if (fDragAnimation != null) {
                fDragAnimation.reset();
            } else {
                // A new animation is created only for a distinct pair of valid indices and no
                // running one.
                fDragAnimation = new DropAnticipationAnimation(getDisplay());
            }
        }
    }

    /**
     * Indices outside the list count as sortable, so a missing drag or drop index never blocks
     * anticipation on its own.
     */
    private boolean isDragSortable(int anIndex) {
        if (anIndex < 0 || anIndex >= fItems.size()) {
            return true;
        }
        return fItems.get(anIndex).isMovable();
    }

    @Override
    public void toolTipTextChanged(CompositePart aSource) {
        // Only the hovered item's text is shown, so changes from other items are ignored.
        if (aSource == fMouseHandler.fHoverItem) {
            ToolTipUtils.setOptionalToolTip(aSource.getToolTipText(), this);
        }
    }

    @Override
    public Device getDevice() {
        return getDisplay();
    }

    @Override
    public final Composite getComposite() {
        return this;
    }
    
    /**
     * Finds the aPanelViewIndex-th ViewButton, counting only ViewButtons as in
     * updatePanelViewIndices, and sets its open, active and minimized flags from aState. If there
     * is no such button nothing changes.
     */
    public final void setButtonState(int aPanelViewIndex, ButtonState aState) {
    	int myPanelViewIndex = 0;
    	for (Item i : fItems) {
    		if (!(i instanceof ViewButton)) {
    			continue;
    		}
    		if (myPanelViewIndex != aPanelViewIndex) {
    			++myPanelViewIndex;
    			continue;
    		}
    		
    		ViewButton myVB = (ViewButton)i;
    		switch (aState) {
    		case CLOSED:
    		    myVB.setOpen(false);
    		    myVB.setActive(false);
    		    myVB.setMinimized(false);
    		    break;
    		    
    		case INVISIBLE:
                myVB.setOpen(true);
                myVB.setActive(false);
                myVB.setMinimized(true);
                break;
    		    
    		case VISIBLE:
    		    myVB.setOpen(true);
    		    myVB.setActive(false);
    		    myVB.setMinimized(false);
    		    break;
    		    
    		case ACTIVE:
    		    myVB.setOpen(true);
    		    myVB.setActive(true);
    		    myVB.setMinimized(false);
    		    break;
    		}
    		break;
    	}
    	// The hover tooltip depends on the minimized and active flags, so it is rebuilt even when
    	// another button changed.
    	fMouseHandler.updateToolTipText();
    }
    
    public final void adoptFeatures(int anEnabledFeatures, int aVisibileFeatures) {
        MainPanelFactory myPanelFactory = fMainWindow.getPanelFactory();
        for (Item i : fItems) {
            if (!(i instanceof ViewButton)) {
                continue;
            }
            ViewButton myVB = (ViewButton) i;
            // Enabled and visible flags each come from the panel factory's test of the given
            // feature value against the button's panel ID; a hidden button takes no width in the
            // next layout.
            myVB.setEnabled(myPanelFactory.featuresInclude(anEnabledFeatures, myVB.getPanelID()));
            myVB.setVisible(myPanelFactory.featuresInclude(aVisibileFeatures, myVB.getPanelID()));
        }
    }


    /**
     * Tracks the item under the pointer and the pressed item. It turns a press and release over
     * the same item into a click, and starts or finishes the drag operation. fLastMouseX and
     * fLastMouseY are shared with drag measuring and with hover re-checks after layout.
     */
    class MouseEventHandler
        implements
            MouseListener,
            MouseTrackListener,
            MouseMoveListener,
            MenuDetectListener {

        /**
         * Item under the pointer, or null outside all items; this drives tooltips and the context
         * menu.
         */
        private Item fHoverItem;
        /**
         * Item that received the press, held until forceMouseUp. While set, movement counts toward
         * a drag instead of changing hover.
         */
        private Item fMouseEventItem;
        /**
         * Running sum of squared movement steps since the last release, compared against 3 to
         * start a drag.
         */
        private int fDragDistance;
        private int fLastMouseX;
        private int fLastMouseY;
        private boolean fDragEventGenerated;
        /**
         * Set for two seconds after a click so the tooltip does not reappear at once.
         */
        private boolean fBlockToolTips = false;
        /**
         * Lets checkViewButtonUnderMouse skip hit-testing after a layout when the pointer is
         * outside the row.
         */
        private boolean fMouseInside = false;

        /**
         * Snapshot taken when a drag starts: the dragged button's image, panel ID and list index.
         * The panel ID doubles as the marker that a drag is under way.
         */
        class DragInfo {

            private Image fDragImage;
            private MainPanelFactory.PanelID fDragID = null;
            private int fDragIndex = -1;

            /**
             * Always disposes any previous image. A null or non-draggable button leaves no drag
             * data and index -1, so hasDragInfo becomes false.
             */
            public final void setTo(ViewButton aVB) {
                if (fDragImage != null) {
                    fDragImage.dispose();
                    fDragImage = null;
                }

                if ((aVB != null) && (aVB.isDraggable())) {
                    fDragImage = aVB.getDragImage();
                    fDragID = aVB.getPanelID();
                    fDragIndex = fItems.indexOf(aVB);
                } else {
                    fDragID = null;
                    fDragIndex = -1;
                }
            }

            public final Image getDragImage() {
                return fDragImage;
            }

            public final Object getDragData() {
                return fDragID;
            }
            
            public final int getDragItemIndex() {
                return fDragIndex;
            }
            
        }

        private DragInfo fDragInfo = new DragInfo();

        private void forceMouseUp(MouseEvent aEvent) { 
        	// Finishes a pending mouse press; fires a click if the mouse is
        	// still over the pressed item and no drag is going on.
            if (fMouseEventItem != null) {
                // A click fires only when no drag data was captured and the last pointer position
                // is still inside the pressed item's bounds.
                if (!hasDragInfo()
                    && fMouseEventItem.getBounds().contains(
                                                            fLastMouseX,
                                                            fLastMouseY)) {
                    fMouseEventItem.fireMouseDown();

                    // Hide the tool tip and block it for a while after a click
                    ToolTipUtils.setOptionalToolTip(null, ViewButtonRow.this);
                    // Tooltips stay blocked for 2000 ms, then the timer unblocks them and rebuilds
                    // the text unless the row is already disposed.
                    fBlockToolTips = true;
                    getDisplay().timerExec(2000, new Runnable() {

                        @Override
                        public void run() {
                            if (isDisposed()) {
                                return;
                            }
                            fBlockToolTips = false;
                            updateToolTipText();
                        }
                    });
                }

                // The pressed item always gets mouseUp, whether or not a click fired.
                fMouseEventItem.mouseUp();
                fMouseEventItem = null;
            }

            fDragDistance = 0;
            // The drag operation is finished only if dragStarted was actually called for this
            // press.
            if (fDragEventGenerated) {
                fDragEventGenerated = false;
                fDragOperation.dragFinished(aEvent);
            }
            // Clearing the drag info also disposes the drag image.
            fDragInfo.setTo(null);
        }

        @Override
        public void mouseUp(MouseEvent aEvent) {
        	forceMouseUp(aEvent);
            // With the pressed item cleared, mouseMove recomputes the hover item at the release
            // point.
            mouseMove(aEvent);
        }

        @Override
        public void mouseDown(MouseEvent aEvent) {
            // Only the left button presses an item, and only when the pointer is over one.
            if (fHoverItem != null && aEvent.button == 1) {
                fMouseEventItem = fHoverItem;
                fMouseEventItem.mouseDown();
                // Forces the pressed appearance to paint before the release arrives.
                update();
            }
        }

        @Override
        public void mouseDoubleClick(MouseEvent aEvent) {
            if (fHoverItem != null) {
                // The pressed item is set here too, so the next release goes through forceMouseUp
                // for it.
                fMouseEventItem = fHoverItem;
                fMouseEventItem.mouseDoubleClick();
            }
        }

        @Override
        public void mouseMove(MouseEvent aEvent) {
            if (fMouseEventItem != null) {
                int myDx = fLastMouseX - aEvent.x;
                int myDy = fLastMouseY - aEvent.y;

                // Squared steps accumulate, so a single 2-pixel move (4) or two 1-pixel moves
                // (1+1+... over 3) start the drag.
                fDragDistance += myDx * myDx + myDy * myDy;

                if (!fDragEventGenerated && fDragDistance > 3) {
                    fDragEventGenerated = true;
                    fDragOperation.dragStarted(aEvent);
                }
            } else {
                // Hover changes only while no item is pressed.
                setHoverItem(viewButtonAt(aEvent));
            }

            // Updated on every move, so the next step and forceMouseUp's bounds test use the
            // latest point.
            fLastMouseX = aEvent.x;
            fLastMouseY = aEvent.y;
        }

        @Override
        public void mouseHover(MouseEvent aEvent) {
        }

        @Override
        public void mouseExit(MouseEvent aEvent) {
        	fMouseInside = false;
            // Leaving the row clears the hover, which sends mouseExit to the old item and clears
            // the tooltip.
            setHoverItem(null);
        }

        @Override
        public void mouseEnter(MouseEvent aEvent) {
        	fMouseInside = true;
            // Entering goes through mouseMove so the item under the pointer is found at once.
            mouseMove(aEvent);
        }

        @Override
        public void menuDetected(MenuDetectEvent aEvent) {
            // Only ViewButton items receive the context-menu request.
            if (fHoverItem instanceof ViewButton) {
                fHoverItem.fireMenuDetected();
            }
        }

        public final void initDragInfo() {
            // Drag data is captured only when the pressed item is a ViewButton; anything else
            // clears it.
            if (fMouseEventItem instanceof ViewButton) {
                fDragInfo.setTo((ViewButton) fMouseEventItem);
            } else {
                fDragInfo.setTo(null);
            }
        }

        public final boolean hasDragInfo() {
            return fDragInfo.getDragData() != null;
        }

        public final Image getDragImage() {
            return fDragInfo.getDragImage();
        }

        public final Object getDragData() {
            return fDragInfo.getDragData();
        }
        
        public final int getDragItemIndex() {
            return fDragInfo.getDragItemIndex();
        }

        private Item viewButtonAt(MouseEvent aEvent) {
            return viewButtonAt(aEvent.x, aEvent.y);
        }

        /**
         * Returns the first item whose laid-out bounds contain the point; drop-anticipation shifts
         * are ignored.
         */
        private Item viewButtonAt(int x, int y) {
            for (Item i : fItems) {
                if (i.getBounds().contains(x, y)) {
                    return i;
                }
            }

            return null;
        }

        /**
         * Called after layout, since items may have moved under a stationary pointer.
         */
        final void checkViewButtonUnderMouse() {
        	if (fMouseInside) {
        		setHoverItem(viewButtonAt(fLastMouseX, fLastMouseY));
        	}
        }

        private void setHoverItem(Item anItem) {
            // Setting the same item again sends no exit or enter events and does not rebuild the
            // tooltip.
            if (fHoverItem == anItem) {
                return;
            }

            if (fHoverItem != null) {
                fHoverItem.mouseExit();
            }

            fHoverItem = anItem;
            if (fHoverItem != null) {
                fHoverItem.mouseEnter();
            }

            updateToolTipText();
        }

        /**
         * Uses the button's own tooltip when it has one. Otherwise it builds the text from
         * localized messages, choosing show, close or open by the minimized and active flags, and
         * appends drag hints plus an extension text for disabled buttons. A null result removes
         * the tooltip.
         */
        private void updateToolTipText() {
            String myToolTipText = null;
            if (!fBlockToolTips
                && fHoverItem instanceof ViewButton) {
                ViewButton myHoverViewButton = (ViewButton) fHoverItem;

                myToolTipText = myHoverViewButton.getToolTipText();
                if (myToolTipText == null) {
                    I18n i18n = fMainWindow.getI18n();

                    String br;
                    // The "<br>" markers in the drag hint messages become line breaks on Windows
                    // and spaces elsewhere.
                    if (ObriVik.runsOnWindows()) {
                        br = "\n";
                    }
                    else {
                        br = " ";
                    }

                    String myDragCopyInfo = i18n
                            .format(Messages.VIEW_BUTTON_ROW_DRAG_COPY_INFO);
                    String myDragMoveInfo = i18n
                            .format(Messages.VIEW_BUTTON_ROW_DRAG_MOVE_INFO);
                    String myDragSortInfo = i18n
                            .format(Messages.VIEW_BUTTON_ROW_DRAG_SORT_INFO);

                    myDragCopyInfo 	= myDragCopyInfo.replaceAll("<br>", br);
                    myDragMoveInfo 	= myDragMoveInfo.replaceAll("<br>", br);
                    myDragSortInfo 	= myDragSortInfo.replaceAll("<br>", br);

                    // Minimized is checked before active, so a button with both flags gets the
                    // show text.
                    if (myHoverViewButton.isMinimized()) {
                        myToolTipText = i18n
                                .format(Messages.VIEW_BUTTON_ROW_SHOW_PANEL);
                        myToolTipText = myToolTipText.replaceAll(
                                                      "%PanelName%",
                                                      myHoverViewButton.getPanelName());
                        myToolTipText += myDragMoveInfo + myDragSortInfo;
                    } else if (myHoverViewButton.isActive()) {
                        myToolTipText = i18n
                                .format(Messages.VIEW_BUTTON_ROW_CLOSE_PANEL);
                        myToolTipText = myToolTipText.replaceAll(
                                                      "%PanelName%",
                                                      myHoverViewButton.getPanelName());
                        myToolTipText += myDragCopyInfo + myDragSortInfo;
                    } else {
                        myToolTipText = i18n
                                .format(Messages.VIEW_BUTTON_ROW_OPEN_PANEL);
                        myToolTipText = myToolTipText.replaceAll(
                                                      "%PanelName%",
                                                      myHoverViewButton.getPanelName());
                        myToolTipText += myDragMoveInfo + myDragSortInfo;
                    }

                    // Enabled buttons get an empty extension; only disabled ones get the extra
                    // message.
                    String myExt = myHoverViewButton.isEnabled() ? ""
                            : i18n
                                    .format(Messages.VIEW_BUTTON_ROW_AVAILABLE_IN_PRO_TOO_TIP_EXTENSION);
                    myToolTipText = myToolTipText.replaceAll("%Extension%", myExt);
                }
            }
            ToolTipUtils.setOptionalToolTip(myToolTipText, ViewButtonRow.this, true);
        }
    }

    /**
     * Eases the dragDiplacement of items toward their target shift each step and repaints, so
     * neighbours slide aside to make room where the dragged item would land.
     */
    class DropAnticipationAnimation extends AnimationTimer {

        public DropAnticipationAnimation(Display aDisplay) {
            super(aDisplay);
        }

        /**
         * Should dragged item be painted?
         */
        public boolean paintDraggedItem() {
            // If dragged item is not sortable, it cannot be dropped either and
            // therefore remains visible
            return fDropItemIndex == fDragItemIndex
                   || !isDragSortable(fDragItemIndex)
                   || !isDragSortable(fDropItemIndex);
        }

        @Override
        protected void doAnimation(int aPercent) {
            // When either the dragged or target item cannot be moved, the target shift is 0, so
            // any shifted items slide back.
            boolean myBothSortable = isDragSortable(fDragItemIndex) && isDragSortable(fDropItemIndex);
            int myShiftInc = 0; // target shift
            int myShiftBegin = -1;
            int myShiftEnd = -1;

            // With valid distinct indices, the items strictly between the drag and drop positions,
            // plus the drop item, get the target shift. Without them the range stays empty, as
            // -1..-1 cannot match a valid index.
            if (fDragItemIndex >= 0 && fDropItemIndex >= 0 
                && fDragItemIndex < fItems.size()
                && fDropItemIndex < fItems.size()) {

                Item myDraggedItem = fItems.get(fDragItemIndex);
                // Dropping to the right moves items left by the dragged width plus spacing
                // (positive shift, subtracted from x). Dropping to the left uses a negative shift,
                // which moves items right.
                if (fDropItemIndex > fDragItemIndex) {
                    // Assign: Shift all items right of drag item until
                    // drop-item left
                    myShiftInc = myBothSortable ? myDraggedItem.getSize().x + kSpacing
                                                : 0;
                    myShiftBegin = fDragItemIndex + 1;
                    myShiftEnd = fDropItemIndex;
                } else if (fDragItemIndex > fDropItemIndex) {
                    // Assign: Shift all items from drop index until left of drag
                    // item
                    myShiftInc = myBothSortable ? -(myDraggedItem.getSize().x
                                                    + kSpacing)
                                                : 0;
                    myShiftBegin = fDropItemIndex;
                    myShiftEnd = fDragItemIndex - 1;
                }
            }

            // Each step mixes target and current shift by aPercent. With a target of 85, a shift
            // of 0 and aPercent 50, the result is (85*50 + 0*50)/100 = 42, and at 100 it equals
            // the target.
            for (int i = 0; i < fItems.size(); ++i) {
                Item myItem = fItems.get(i);
                if (i == fDragItemIndex) {
                    // set to 0 so that we don't get an ugly bounding rect when
                    // dragging image repainted
                    myItem.dragAnticipationShift = 0;
                } else if (i >= myShiftBegin && i <= myShiftEnd) {
                    // move towards the target shift
                    myItem.dragAnticipationShift = (myShiftInc * aPercent + myItem.dragAnticipationShift
                            * (100 - aPercent))
                                                    / 100;
                } else {
                    // move back towards no shift
                    myItem.dragAnticipationShift = (0 * aPercent + myItem.dragAnticipationShift
                            * (100 - aPercent))
                                                    / 100;
                }
            }

            redraw();

            // The animation removes itself only when it has fully returned every item to no shift.
            if (aPercent == 100 && myShiftInc == 0) {
                // animation has finished: remove it
                fDragAnimation = null;
            }
        }
    }

    /**
     * Runs one drag: shows a translucent borderless shell with the drag image that follows the
     * pointer through a display-wide mouse-move filter. It maps the pointer to a drop index while
     * inside the row, and on release drops or hands off to the main window.
     */
    class DragOperation {

        private Shell fShell;
        /**
         * Kept in a field so that dragFinished removes the same listener object dragStarted added.
         */
        private final org.eclipse.swt.widgets.Listener fMouseMoveFilter;
        private Point fDragOffset;
        private boolean fDraggedInsideControl;

        public DragOperation() {
            fMouseMoveFilter = new org.eclipse.swt.widgets.Listener() {

                @Override
                public void handleEvent(Event aEvent) {
                    mouseMoved(aEvent);
                }
            };

            fDragOffset = new Point(0, 0);
        }

        /**
         * The event position is converted to display coordinates from whichever control received
         * it. The shell moves so the grab point stays under the pointer, and the position is then
         * mapped back into row coordinates.
         */
        private void mouseMoved(Event aEvent) {
            if (fShell != null && !fShell.isDisposed()) {
                Point myPos = new Point(aEvent.x, aEvent.y);
                if (aEvent.widget instanceof Control) {
                    Control myControl = (Control) aEvent.widget;
                    myPos = myControl.toDisplay(myPos);
                }

                fShell.setLocation(myPos.x - fDragOffset.x, myPos.y
                                                            - fDragOffset.y);
                myPos = ViewButtonRow.this.toControl(myPos);
                Rectangle myClientArea = getClientArea();

                // The accepted area is widened by the dragged width. With width 80, grab offset 20
                // and a client area from 0 to 400, x becomes -60 and the width 480, so pointer x
                // from -60 up to 420 counts as inside.
                if (fDragItemIndex >= 0) {
                	int myDraggedItemWidth = fItems.get(fDragItemIndex).getSize().x;
                	myClientArea.x -= myDraggedItemWidth / 2;
                	myClientArea.x -= myDraggedItemWidth / 2 - fDragOffset.x;
                	myClientArea.width += myDraggedItemWidth;
                }
            	
                // We require that the center of the dragged item gets into
                // the ViewButtonRow.
                if (myClientArea.contains(myPos)) {
                    fDraggedInsideControl = true;
                    dragOver(myPos);
                } else {
                    // dragLeave runs only on the transition from inside to outside, clearing the
                    // drop index.
                    if (fDraggedInsideControl) {
                        dragLeave();
                    }
                    fDraggedInsideControl = false;
                }
            }
        }

        public final void dragStarted(MouseEvent aEvent) {
            // Captures the pressed button. A non-draggable item yields no drag info and no shell.
            fMouseHandler.initDragInfo();
            if (!fMouseHandler.hasDragInfo()) {
                return;
            }
            
            final int myDragItemIndex = fMouseHandler.getDragItemIndex();
            setDragItemIndex(myDragItemIndex);
            if (myDragItemIndex < 0 || myDragItemIndex >= fItems.size()) {
            	return;
            }

            final Image image = fMouseHandler.getDragImage();
            Rectangle myBounds = fItems.get(myDragItemIndex).getBounds();
            // Offset of the press point inside the item, used to keep the image anchored under the
            // pointer and to locate its centre.
            fDragOffset.x = aEvent.x - myBounds.x;
            fDragOffset.y = aEvent.y - myBounds.y;
            fDraggedInsideControl = getClientArea().contains(aEvent.x,
                                                             aEvent.y);

            // The borderless shell is a child of the row's shell and is sized exactly to the drag
            // image.
            fShell = new Shell(getShell(), SWT.NO_TRIM);
            Point myPos = toDisplay(aEvent.x, aEvent.y);
            myPos.x -= fDragOffset.x;
            myPos.y -= fDragOffset.y;
            Point mySize = new Point(image.getBounds().width,
                                     image.getBounds().height);
            fShell.setSize(mySize);
            fShell.setLocation(myPos);

            fShell.addPaintListener(new PaintListener() {

                @Override
                public void paintControl(PaintEvent e) {
                    e.gc.setAdvanced(true);
                    e.gc.drawImage(image, 0, 0);
                }
            });

            // An alpha of 150 out of 255 makes the floating image translucent.
            fShell.setAlpha(150);

            // If the drag image contains an alpha channel, take it into account
            ImageData myImageData = image.getImageData();
            // Each pixel with alpha of at least 128 is added to the region as a 1x1 rectangle, so
            // fully transparent parts of the image are cut out of the shell's shape.
            if (myImageData.alphaData != null) {

                Region myRegion = new Region();
                Rectangle myRect = new Rectangle(0, 0, 1, 1);
                for (int y = 0; y < myImageData.height; ++y) {
                    for (int x = 0; x < myImageData.width; ++x) {
                        if (myImageData.getAlpha(x, y) >= 128) {
                            myRect.x = myImageData.x + x;
                            myRect.y = myImageData.y + y;
                            myRegion.add(myRect);
                        }
                    }
                }
                
                fShell.setRegion(myRegion);
                myRegion.dispose();
            }

            fShell.setVisible(true);

            // A display filter sees mouse moves over any control, so the shell keeps following the
            // pointer outside the row.
            getDisplay().addFilter(SWT.MouseMove, fMouseMoveFilter);
        }

        public void dragFinished(MouseEvent aEvent) {
            // The filter is removed and the shell disposed before the drop is handled, then both
            // indices are cleared whatever drop did.
            getDisplay().removeFilter(SWT.MouseMove, fMouseMoveFilter);

            if (fShell != null) {
                fShell.dispose();
                fShell = null;
            }

            drop(aEvent);
            setDragItemIndex(-1);
            setDropItemIndex(-1);
        }

        /**
         * Walks the right edges of the items plus spacing and compares each against the dragged
         * image's centre, pointer minus grab offset plus half the dragged width. The first item
         * whose edge minus 2 lies right of the centre is chosen, else the last. With three
         * 100-wide items, a centre at 50 gives 0 and one at 150 gives 1.
         */
        private void dragOver(Point aPos) {
            int myRelX = 0;
            int myResultIdx = -1;
            int w = fItems.get(fDragItemIndex).getSize().x;
            for (int i = 0; i < fItems.size(); ++i) {
                myRelX += fItems.get(i).getSize().x + kSpacing;

                int myRelXDrag = aPos.x;
                if (i < fDragItemIndex) {
                	myRelXDrag -= fDragOffset.x - w / 2;
                } else {
                	myRelXDrag += w - fDragOffset.x - w / 2;
                }
                myResultIdx = i;
                if (myRelX - 2 > myRelXDrag) { // i.e. aPos is on the left part of img i
                    break;
                }
            }
            setDropItemIndex(myResultIdx);
        }

        private void dragLeave() {
            setDropItemIndex(-1);
        }

        private void drop(MouseEvent aEvent) {
            // A panel drag dropped inside the row reorders through handleDrop. Dropped outside, it
            // goes to the main window with the release point in display coordinates.
            if (fMouseHandler.getDragData() instanceof MainPanelFactory.PanelID) {
                final MainPanelFactory.PanelID myPanelID = (MainPanelFactory.PanelID) fMouseHandler.getDragData();
                if (fDropItemIndex >= 0) {
                    handleDrop(fDragItemIndex, fDropItemIndex);
                } else {
                    Point myPos = toDisplay(aEvent.x, aEvent.y);
                    fMainWindow.viewButtonDropped(myPanelID, fDragItemIndex,
                                    myPos);
                }
            } else if (fDropItemIndex >= 0) {
                handleDrop(fDragItemIndex, fDropItemIndex);
            }
        }
    }
    
	/**
	 * Per-button state that setButtonState maps onto the open, active and minimized flags.
	 */
	public static enum ButtonState {
	    CLOSED, // panel closed
	    INVISIBLE, // panel open, but minimized
	    VISIBLE, // panel open, but not active
	    ACTIVE // panel open and active
	};
}
