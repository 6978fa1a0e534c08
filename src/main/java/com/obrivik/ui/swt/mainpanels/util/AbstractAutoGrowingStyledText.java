/*
 * A multi-line, wrapping StyledText that recomputes its preferred height after text edits and asks
 * the subclass to re-layout when that height changes. Each modification schedules at most one
 * pending asynchronous check on the display thread. The check compares getPreferredHeight with the
 * last stored height and calls updateLayout only on a difference. computeSize separately lifts an
 * unconstrained computed height up to the minimum, and a focus listener dims the selection colors
 * while the widget is unfocused.
 */
package com.obrivik.ui.swt.mainpanels.util;

import com.obrivik.ui.swt.custom.StyledText;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;

/**
 * A StyledText that adjusts its visible height to the height reported
 * by the underlying text widget (except for when the widget height is set).
 */
public abstract class AbstractAutoGrowingStyledText extends StyledText
{
    /**
     * Lower bound used by both computeSize, for unconstrained heights, and getPreferredHeight.
     */
    private final int fMinHeight;
    /**
     * Last height returned by getPreferredHeight; updateLayout runs only when a new result differs
     * from it, and it starts at the minimum.
     */
    private int fHeight;
    private final HeightCheckRunnable fHeightChecker;


    /**
     * Coalesces edits: while isScheduled is true, further schedule calls are dropped, so a burst
     * of modifications within one event cycle yields a single height check.
     */
    private class HeightCheckRunnable implements Runnable
    {
        boolean isScheduled = false;

        void schedule()
        {
            if (!isScheduled)
            {
                isScheduled = true;
                getDisplay().asyncExec(this);
            }
        }

        public void run()
        {
            checkPreferredHeight();
            // The flag is cleared only after the check, so a schedule call made while
            // checkPreferredHeight or updateLayout runs is ignored.
            isScheduled = false;
        }
    }

    private class AutoGrower implements ModifyListener
    {
        public void modifyText(ModifyEvent e) { fHeightChecker.schedule(); }
    }

    public AbstractAutoGrowingStyledText(Composite parent,
            int minHeight, int topBottomMargin)
    {
        // Defaults the style to a bordered widget.
        this(parent, minHeight, topBottomMargin, SWT.BORDER);
    }

    public AbstractAutoGrowingStyledText(Composite parent,
            int minHeight, int topBottomMargin, int style)
    {
        // multi-line, wrapping text
        super(parent, style | SWT.MULTI | SWT.WRAP);

        fMinHeight = minHeight;
        fHeight = minHeight;

        fHeightChecker = new HeightCheckRunnable();
        addModifyListener(new AutoGrower());

        // Horizontal margins are fixed at 5 pixels; the top and bottom margins also feed
        // getPreferredHeight.
        setMargins(5, topBottomMargin, 5, topBottomMargin);

        setBackground(getDisplay().getSystemColor(SWT.COLOR_WHITE));
        addFocusListener(new FocusListener()
        {
            public void focusLost(FocusEvent e)
            {
                // show unfocused text selection color
                setSelectionBackground(getDisplay().getSystemColor(SWT.COLOR_TITLE_INACTIVE_BACKGROUND));
                setSelectionForeground(getForeground());
            }

            public void focusGained(FocusEvent e)
            {
                // use default/focused style(s)
                setSelectionBackground(null);
                // Passing null restores the default, focused selection colors.
                setSelectionForeground(null);
            }
        });
    }


    @Override
    public Point computeSize(int wHint, int hHint, boolean changed)
    {
        Point p = super.computeSize(wHint, hHint, changed);

        // Only an unconstrained height (hHint -1, i.e. SWT.DEFAULT) below the minimum is raised;
        // with minimum 40 and computed 18, p.y becomes 40.
        if (hHint == -1 && p.y < fMinHeight)
        {
            p.y = Math.min(500, Math.max(fMinHeight, p.y));
        }

        return p;
    }

    private void checkPreferredHeight()
    {
        // The asynchronous run can arrive after the widget is disposed.
        if (isDisposed()) return;

        int h = getPreferredHeight();

        if (fHeight != h)
        {
            fHeight = h;
            updateLayout();
        }
    }

    final int getPreferredHeight()
    {
        // Empty text still reserves one line; for example, margins 3 and 3 plus 4 padding plus a
        // 16-pixel line give 26.
        int h = getTopMargin() + getBottomMargin() + 4; // plus some border padding

        int charCount = getCharCount();

        String s = "";

        if (charCount > 0)
        {
            h += getTextBounds(0, charCount-1).height;

            // a trailing line break adds one more (empty) line
            if (getText(charCount-1, charCount-1).equals("\n"))
                h += getLineHeight();
        }
        else h += getLineHeight();

        // Clamped to the range from fMinHeight to 500; with minimum 40, 26 becomes 40 and 620
        // becomes 500.
        return Math.min(500, Math.max(fMinHeight, h));
    }

    /**
     * Called on the display thread after the preferred height has changed; implementations can
     * read the new value through getPreferredHeight.
     */
    protected abstract void updateLayout();
}
