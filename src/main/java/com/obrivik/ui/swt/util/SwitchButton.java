package com.obrivik.ui.swt.util;

import com.obrivik.util.ColorUtils;
import com.obrivik.util.ListenerList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.accessibility.ACC;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Pattern;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * A toggle switch drawn as a pill-shaped track with a round knob at the left when off and at the
 * right when selected. A left click, Return or default selection toggles it, and listeners can
 * veto the toggle.
 */
public class SwitchButton extends Canvas {

    private boolean fHasFocus;
    /**
     * When false, focus never changes the border color.
     */
    boolean fPaintFocus = true; // whether the focus border is painted

    /**
     * mouse inside widget
     */
    private boolean fMouseInside = false;

    /**
     * mouse pressed but button not yet released
     */
    private boolean fArmed;

    /**
     * button is selected
     */
    private boolean fSelected = false;

    private Color fSelectedColor;

    /**
     * Constructor for SwitchButton. The style bits are passed on to the canvas, which is always
     * double buffered.
     */
    public SwitchButton(Composite parent, int style) {
        // Double buffering avoids flicker, since hover and focus changes repaint the whole
        // control.
        super(parent, style | SWT.DOUBLE_BUFFERED);

        addListener(SWT.KeyDown, new Listener() {
            @Override
            public void handleEvent(Event event) {
                switch (event.character)
                {
                    // Return toggles; all other keys are ignored here.
                    case SWT.CR:
                        handleActivate(event);
                }
            }
        });

        addPaintListener(new PaintListener() {
            @Override
            public void paintControl(PaintEvent e) {
                paint(e);
            }
        });

        // Return is handled by the key listener instead of traversing
        addListener(SWT.Traverse, new Listener() {
            @Override
            public void handleEvent(Event e) {
                switch (e.detail)
                {
                    case SWT.TRAVERSE_RETURN:
                        // Keeps Return from being consumed as traversal so the KeyDown listener
                        // above receives it. Other traversal, such as Tab, proceeds.
                        e.doit = false;
                        break;

                    default:
                        e.doit = true;
                        break;
                }
            }
        });

        Listener listener = new Listener()
        {
            @Override
            public void handleEvent(Event e) {
                switch (e.type)
                {
                    case SWT.MouseEnter:
                        fMouseInside = true;
                        redraw();
                        break;
                    case SWT.MouseExit:
                        fMouseInside = false;
                        redraw();
                        break;
                    case SWT.MouseDown:
                        handleMouseDown(e);
                        break;
                    case SWT.MouseUp:
                        handleMouseUp(e);
                        break;
                    case SWT.FocusIn:
                        fHasFocus = true;
                        redraw();
                        break;
                    case SWT.FocusOut:
                        fHasFocus = false;
                        redraw();
                        break;
                    case SWT.DefaultSelection:
                        handleActivate(e);
                        break;
                }
            }
        };
        addListener(SWT.MouseEnter, listener);
        addListener(SWT.MouseExit, listener);
        addListener(SWT.MouseDown, listener);
        addListener(SWT.MouseUp, listener);
        addListener(SWT.MouseMove, listener);
        addListener(SWT.FocusIn, listener);
        addListener(SWT.FocusOut, listener);
        addListener(SWT.DefaultSelection, listener);

        addDisposeListener(new DisposeListener() {

            @Override
            public void widgetDisposed(DisposeEvent e) {
                // The widget owns the selected color and frees it when the widget itself is
                // disposed.
                if (fSelectedColor != null)
                {
                    fSelectedColor.dispose();
                    fSelectedColor = null;
                }
            }
        });
    }

    /**
     * Adds the listener to the collection of listeners who will be notified when the control is selected by the user, by sending it one of the
     * messages defined in the SelectionListener interface.
     * 
     * widgetDefaultSelected is not called.
     * 
     * @param listener
     *            the listener which should be notified
     * 
     * @exception IllegalArgumentException
     *                <ul>
     *                <li>ERROR_NULL_ARGUMENT - if the listener is null</li>
     *                </ul>
     * @exception SWTException
     *                <ul>
     *                <li>ERROR_WIDGET_DISPOSED - if the receiver has been disposed</li>
     *                <li>ERROR_THREAD_INVALID_ACCESS - if not called from the thread that created the receiver</li>
     *                </ul>
     * 
     * @see SelectionListener
     * @see #removeSelectionListener(SelectionListener)
     * @see SelectionEvent
     */
    public void addSelectionListener(SelectionListener listener) {
        checkWidget();
        if (listener == null)
            SWT.error(SWT.ERROR_NULL_ARGUMENT);
        fSelectionListeners.addListener(listener);
    }

    /*
     * @see org.eclipse.swt.widgets.Widget#computeSize(int, int, boolean)
     */
    @Override
    public Point computeSize(int wHint, int hHint, boolean changed) {
        checkWidget();
        int x, y;
        // Width is always twice the height, and wHint is ignored. Without a height hint, the
        // height of "X" in the current font is used. Example: hHint 20 gives 40 x 20.
        if (hHint == SWT.DEFAULT)
        {
            GC gc = new GC(this);
            Point size = gc.textExtent("X"); //$NON-NLS-1$
            gc.dispose();

            x = 2 * size.y;
            y = size.y;
        } else
        {
            x = 2 * hHint;
            y = hHint;
        }
        return new Point(x, y);
    }

    /**
     * Initialized before the constructor body runs, even though it is declared here.
     */
    private final ListenerList<SelectionListener> fSelectionListeners = new ListenerList<>();

    /**
     * Returns the selection state of the receiver.
     * 
     * @return returns the selection state
     * 
     * @exception SWTException
     *                <ul>
     *                <li>ERROR_WIDGET_DISPOSED - if the receiver has been disposed</li>
     *                <li>ERROR_THREAD_INVALID_ACCESS - if not called from the thread that created the receiver</li>
     *                </ul>
     */
    public boolean getSelection() {
        checkWidget();
        return fSelected;
    }

    /**
     * Listeners run before the state flips, so getSelection inside a listener still returns the
     * old value. Each listener gets its own event; doit set to false by any one vetoes the toggle,
     * but all are still notified.
     */
    protected void handleActivate(Event e) {
        fArmed = false;
        boolean doit = true;
        for (SelectionListener listener : fSelectionListeners)
        {
            // send notification to clients
            Event event2 = new Event();
            event2.button = e.button;
            event2.display = getDisplay();
            event2.item = null;
            event2.widget = this;
            event2.data = null;
            event2.time = e.time;
            event2.x = e.x;
            event2.y = e.y;
            SelectionEvent event = new SelectionEvent(event2);
            listener.widgetSelected(event);
            if (!event.doit)
                doit = false;
        }
        // A listener may have disposed the widget.
        if (isDisposed())
            return;
        triggerAccessible();
        if (doit)
        {
            fSelected = !fSelected;
            redraw();
        }
    }

    protected void handleMouseDown(Event e) {
        // Only the left button arms the switch.
        if (e.button != 1)
            return;
        fArmed = true;
    }

    protected void handleMouseUp(Event e) {
        if (!fArmed || e.button != 1)
            return;
        Point size = getSize();
        /*
         * Make sure the mouse location is inside the switch button before
         * setting the selection.
         */
        if (e.x < 0)
            return;
        if (e.y < 0)
            return;
        if (e.x >= size.x)
            return;
        if (e.y >= size.y)
            return;
        handleActivate(e);
    }

    private void paint(PaintEvent e) {
        Rectangle clientArea = getClientArea();
        // A zero size leaves nothing to paint and would make the insets below negative.
        if (clientArea.width == 0 || clientArea.height == 0)
            return;
        int x = clientArea.x;
        int y = clientArea.y;
        int w = clientArea.width;
        int h = clientArea.height;
        // A corner arc equal to the shorter side makes both ends fully round.
        int a = Math.min(w, h);

        GC gc = e.gc;
        gc.setAntialias(SWT.ON);
        gc.setAdvanced(true);

        // Every shade is derived from the background shifted by -10, so the switch follows the
        // parent's color.
        RGB bg = ColorUtils.addLuminance(getBackground().getRGB(), -10.0f);
        // These colors are created on each paint and disposed at the end of this method.
        Color dark = new Color(getDisplay(), ColorUtils.addLuminance(bg, -4.0f));
        Color dark2 = new Color(getDisplay(), ColorUtils.addLuminance(bg, 1.0f));
        Color selDark = new Color(getDisplay(), ColorUtils.addLuminance(bg, -12.0f));
        Color selDark2 = new Color(getDisplay(), ColorUtils.addLuminance(bg, -2.0f));
        Color knob = new Color(getDisplay(), ColorUtils.addLuminance(bg, 21.0f));

        RGB black = new RGB(0, 0, 0);
        Color selectedHoverBorder = new Color(getDisplay(), ColorUtils.blend(black, bg, 35));
        Color selectedBorder = new Color(getDisplay(), ColorUtils.blend(black, bg, 30));
        Color backgroundHoverBorder = new Color(getDisplay(), ColorUtils.blend(black, bg, 30));
        Color backgroundBorder = new Color(getDisplay(), ColorUtils.blend(black, bg, 25));

        RGB systemFocus = getDisplay().getSystemColor(SWT.COLOR_LIST_SELECTION).getRGB();
        Color focusColor = new Color(getDisplay(), ColorUtils.blend(bg, systemFocus, 70));
        Color focusHoverColor = new Color(getDisplay(), ColorUtils.blend(bg, systemFocus, 50));

        // The outer pill is filled in the border color. The track is then filled 1 px inside it
        // with a top-to-bottom gradient.
        setBorderColor(gc, focusHoverColor, focusColor, selectedHoverBorder, selectedBorder, backgroundHoverBorder, backgroundBorder);
        gc.fillRoundRectangle(x, y, w, h, a, a);

        Color light, dark3;
        x++;
        y++;
        w -= 2;
        h -= 2;
        a -= 2;

        // Both gradient ends use the same color, so a disabled track is flat.
        if (!getEnabled())
        {
            light = getDisplay().getSystemColor(SWT.COLOR_WIDGET_LIGHT_SHADOW);
            dark3 = light;
        } else if (fSelected)
        {
            light = selDark;
            dark3 = selDark2;
        } else
        {
            light = dark;
            dark3 = dark2;
        }

        Pattern pattern = new Pattern(gc.getDevice(), x, y, x, y + h, light, dark3);
        gc.setBackgroundPattern(pattern);
        gc.fillRoundRectangle(x, y, w, h, a, a);
        gc.setBackgroundPattern(null);
        // The pattern holds native resources, so it is unset from the GC and freed right after
        // use.
        pattern.dispose();

        // The knob is a square as high as the track. It moves by w - h to the right end when
        // selected, then grows by 1 px so its border lines up with the outer border. Example: a 40
        // x 20 area has an inner track of 38 x 18 at (1,1), a knob border of 20 x 20 at x 0 or 20,
        // and a knob of 18 x 18 at x 1 or 21.
        if (fSelected)
            x += w - h;
        w = h;
        x--;
        y--;
        w += 2;
        h += 2;
        a += 2;

        setBorderColor(gc, focusHoverColor, focusColor, selectedHoverBorder, selectedBorder, backgroundHoverBorder, backgroundBorder);
        gc.fillRoundRectangle(x, y, w, h, a, a);
        x += 1;
        y += 1;
        w -= 2;
        h -= 2;
        a -= 2;

        gc.setBackground(knob);
        gc.fillRoundRectangle(x, y, w, h, a, a);

        if (fSelectedColor != null && fSelected)
        {
            // The dot sits 3 px inside the knob; in the example above it has diameter 12 at
            // (24,4).
            x += 3;
            y += 3;
            h -= 6;
            w = h;
            gc.setBackground(fSelectedColor);
            gc.fillOval(x, y, w, h);
        }
        dark.dispose();
        dark2.dispose();
        selDark.dispose();
        selDark2.dispose();
        knob.dispose();
        selectedHoverBorder.dispose();
        selectedBorder.dispose();
        backgroundHoverBorder.dispose();
        backgroundBorder.dispose();
        focusColor.dispose();
        focusHoverColor.dispose();
    }

    private void setBorderColor(GC gc, Color focusHoverColor, Color focusColor, Color selectedHoverBorder, Color selectedBorder,
            Color backgroundHoverBorder, Color backgroundBorder) {
        // Precedence is focus, then disabled, then selected, then plain. Hover picks the other
        // color of each pair, except when disabled.
        if (fHasFocus && fPaintFocus)
        {
            if (fMouseInside)
                gc.setBackground(focusHoverColor);
            else
                gc.setBackground(focusColor);
        } else if (!getEnabled())
            gc.setBackground(getDisplay().getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW));

        else if (fSelected)
        {
            if (fMouseInside)
                gc.setBackground(selectedHoverBorder);
            else
                gc.setBackground(selectedBorder);
        } else
        {
            if (fMouseInside)
                gc.setBackground(backgroundHoverBorder);
            else
                gc.setBackground(backgroundBorder);
        }
    }

    /**
     * Removes the listener from the collection of listeners who will be notified when the control is selected by the user.
     * 
     * @param listener
     *            the listener which should no longer be notified
     * 
     * @exception IllegalArgumentException
     *                <ul>
     *                <li>ERROR_NULL_ARGUMENT - if the listener is null</li>
     *                </ul>
     * @exception SWTException
     *                <ul>
     *                <li>ERROR_WIDGET_DISPOSED - if the receiver has been disposed</li>
     *                <li>ERROR_THREAD_INVALID_ACCESS - if not called from the thread that created the receiver</li>
     *                </ul>
     * 
     * @see SelectionListener
     * @see #addSelectionListener(SelectionListener)
     */
    public void removeSelectionListener(SelectionListener listener) {
        checkWidget();
        if (listener == null)
            SWT.error(SWT.ERROR_NULL_ARGUMENT);
        fSelectionListeners.removeListener(listener);
    }

    /**
     * Sets the selection state of the receiver.
     * 
     * @param selected
     *            the new selection state
     * 
     * @exception SWTException
     *                <ul>
     *                <li>ERROR_WIDGET_DISPOSED - if the receiver has been disposed</li>
     *                <li>ERROR_THREAD_INVALID_ACCESS - if not called from the thread that created the receiver</li>
     *                </ul>
     */
    public void setSelection(boolean selected) {
        checkWidget();
        // Does not notify selection listeners, and redraws only on a change.
        if (this.fSelected != selected)
        {
            this.fSelected = selected;
            redraw();
        }
    }

    public void setSelectedColor(int red, int green, int blue) {
        if (fSelectedColor != null)
            fSelectedColor.dispose();
        // Needs the UI thread, since Display.getCurrent() is null elsewhere. Takes effect at the
        // next paint and shows only as a dot while selected.
        fSelectedColor = new Color(Display.getCurrent(), red, green, blue);
    }

    /**
     * Sends focus gained event.
     */
    void triggerAccessible() {
        // Moves accessibility focus to the control itself after each activation.
        this.getAccessible().setFocus(ACC.CHILDID_SELF);
        return;
    }
}
