/*
 * Builds a two-column bar with a ViewButtonRow filling the left cell and a collapse button in the
 * right cell. The constructor darkens the inherited background once into fBackground, by 20 on
 * macOS 10.10 or later and by 50 elsewhere. A paint listener then chooses what to draw.
 * setWindowActivated and setPaintGradient turn on the edged gradient and make the row transparent
 * so the gradient shows through. On the light variant, while the gradient is off, it draws a flat
 * lighter fill instead. A dispose listener detaches the listeners the constructor added.
 */
package com.obrivik.ui.swt.mainpanels.viewbuttons;

import com.obrivik.ui.swt.ObriVik;
import com.obrivik.ui.swt.MainWindow;
import com.obrivik.ui.swt.Messages;
import com.obrivik.ui.swt.mainpanels.PanelButton;
import com.obrivik.ui.swt.util.PanelCustomButton;
import com.obrivik.ui.swt.util.ToolTipUtils;
import com.obrivik.ui.swt.util.WidgetFactory;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Pattern;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * A composite that contains a ViewButtonRow and paints the container gradient.
 */
public class ViewButtonRowContainer extends Composite {
    private final ViewButtonRow fViewButtonRow;
    private final PanelCustomButton fCollapseButton;

    private final Color fBackground;
    /**
     * True only when runsOnYosemiteOrLater passed on Mac OS X; it selects the smaller colour
     * offsets in every painting path.
     */
    private final boolean fLightGradient;
    /**
     * Starts false and changes only through setPaintGradient, so nothing turns on the gradient
     * before the first activation call.
     */
    private boolean fPaintGradient;

    public ViewButtonRowContainer(
            Composite parent,
            MainWindow mainWindow,
            int rowStyle,
            int buttonCount,
            SelectionListener collapseButtonListener) {
        super(parent, SWT.NONE);

        // The row is created before the collapse button, so the two-column GridLayout puts it in
        // the first cell and the button in the second.
        fViewButtonRow = new ViewButtonRow(this, mainWindow, rowStyle, buttonCount);
        GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
        fViewButtonRow.setLayoutData(gd);

        // On MacOS, the light gradient is used from Yosemite on.
        boolean runsOnMacOSX = ObriVik.runsOnMacOSX();
        boolean lightGradient = false;
        int buttonStyle = SWT.PUSH;
        if (runsOnMacOSX) {
            lightGradient = runsOnYosemiteOrLater();
            buttonStyle |= 0x40000;
        }

        fLightGradient = lightGradient;
        int collapseButtonStyle = buttonStyle;

        fCollapseButton = new PanelCustomButton(
                this, collapseButtonStyle, PanelButton.IconType.ARROW_UP);

        String collapseTooltip = mainWindow.getI18n()
                .format(Messages.VIEW_BUTTON_ROW_HIDE_TOOL_TIP);
        ToolTipUtils.setOptionalToolTip(collapseTooltip, fCollapseButton);
        gd = new GridData(GridData.END, GridData.CENTER, false, false);
        fCollapseButton.setLayoutData(gd);
        fCollapseButton.addSelectionListener(collapseButtonListener);
        fCollapseButton.setSymbolColor(WidgetFactory.getColor(100, 100, 100));
        fCollapseButton.setSymbolInset(1);

        GridLayout gridLayout = new GridLayout(2, false);
        gridLayout.marginWidth = 5;
        gridLayout.marginHeight = 0;
        // Keeps a 30-pixel gap between the button row and the collapse button.
        gridLayout.horizontalSpacing = 30;
        setLayout(gridLayout);

        // The gradient is based on a darkened background color. Its edge is
        // a bit lighter (top) and a bit darker (bottom), drawn as 1 pixel lines.

        Color background = getBackground();
        // For example, a background of (236,236,236) becomes (216,216,216) with the light
        // gradient, or (186,186,186) otherwise.
        int inset = fLightGradient ? 20 : 50;
        fBackground = WidgetFactory.getColor(
                WidgetFactory.clamp255(background.getRed() - inset),
                WidgetFactory.clamp255(background.getGreen() - inset),
                WidgetFactory.clamp255(background.getBlue() - inset));

        final PaintListener paintListener = new PaintListener() {
            @Override
            public void paintControl(PaintEvent event) {
                // The gradient takes precedence. If neither flag is set, the listener draws
                // nothing and the default background shows.
                if (fPaintGradient) {
                    paintGradient(event.gc);
                } else if (fLightGradient) {
                    paintWindowInactiveGradient(event.gc);
                }
            }
        };
        addPaintListener(paintListener);

        addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent event) {
                // Undoes both listener registrations when the container goes away.
                removePaintListener(paintListener);
                fCollapseButton.removeSelectionListener(collapseButtonListener);
            }
        });
    }

    public ViewButtonRow getViewButtonRow() {
        return fViewButtonRow;
    }

    public void setPaintGradient(boolean b) {
        // An unchanged value returns early, which skips the setTransparent call and the repaint.
        if (fPaintGradient == b) {
            return;
        }
        fPaintGradient = b;

        // The row's transparency follows the gradient flag so the row does not cover what
        // paintGradient draws. redraw() queues the paint listener.
        fViewButtonRow.setTransparent(fPaintGradient);
        redraw();
    }

    public void setWindowActivated(boolean activated) {
        fViewButtonRow.setWindowActivated(activated);
        // The row is told about activation first, and then the container's own gradient follows
        // the same flag.
        setPaintGradient(activated);
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        // Every visibility change, whether showing or hiding, resets the collapse button's state
        // to 0.
        fCollapseButton.setState(0);
    }

    private void paintGradient(GC gc) {
        // Pattern fills rely on SWT's advanced graphics.
        gc.setAdvanced(true);

        int highlightTop;
        int shadowBottom;
        int edgeInsetTop;
        int edgeInsetBottom;

        if (fLightGradient) {
            highlightTop = 20;
            shadowBottom = 50;
            edgeInsetTop = 7;
            edgeInsetBottom = 7;
        } else {
            highlightTop = 30;
            shadowBottom = 70;
            edgeInsetTop = 10;
            edgeInsetBottom = 10;
        }

        // The client-area origin and size drive every coordinate below.
        Rectangle bounds = getClientArea();

        gc.setForeground(WidgetFactory.getColor(
                fBackground.getRed() + highlightTop,
                fBackground.getGreen() + highlightTop,
                fBackground.getBlue() + highlightTop));
        // The top highlight runs from x-1 to x+width, one pixel past each side, so the full width
        // is covered.
        gc.drawLine(
                bounds.x - 1,
                bounds.y,
                bounds.x + bounds.width,
                bounds.y);

        gc.setForeground(WidgetFactory.getColor(
                fBackground.getRed() - shadowBottom,
                fBackground.getGreen() - shadowBottom,
                fBackground.getBlue() - shadowBottom));
        // The bottom shadow sits on the last pixel row, y+height-1.
        gc.drawLine(
                bounds.x - 1,
                bounds.y + bounds.height - 1,
                bounds.x + bounds.width,
                bounds.y + bounds.height - 1);

        Color colorTop = WidgetFactory.getColor(
                fBackground.getRed() + edgeInsetTop,
                fBackground.getGreen() + edgeInsetTop,
                fBackground.getBlue() + edgeInsetTop);
        Color colorBottom = WidgetFactory.getColor(
                fBackground.getRed() - edgeInsetBottom,
                fBackground.getGreen() - edgeInsetBottom,
                fBackground.getBlue() - edgeInsetBottom);
        // The vertical gradient runs between the two edge lines. With a height of 30, the lines
        // are at y and y+29, and the fill below covers rows y+1 to y+28 (height-2).
        Pattern gradient = new Pattern(
                gc.getDevice(),
                bounds.x, bounds.y + 1,
                bounds.x, bounds.y + bounds.height - 1,
                colorTop, colorBottom);
        gc.setBackgroundPattern(gradient);
        gc.fillRectangle(
                bounds.x, bounds.y + 1,
                bounds.width, bounds.height - 2);
        // Clears the pattern from the GC before disposing it. A new Pattern is created on each
        // paint, so each one must be disposed here.
        gc.setBackgroundPattern(null);
        gradient.dispose();
    }

    private void paintWindowInactiveGradient(GC gc) {
        // Lifts fBackground by 25 for a flat fill. A light fBackground of 216 becomes 241.
        int color = 25;
        gc.setBackground(WidgetFactory.getColor(
                fBackground.getRed() + color,
                fBackground.getGreen() + color,
                fBackground.getBlue() + color));
        gc.fillRectangle(getClientArea());
    }

    /**
     * Returns true if we're running on Yosemite (v 10.10) or later on MacOS.
     */
    private boolean runsOnYosemiteOrLater() {
        // Returns true only for os.version with at least one dot: "10.10.5" or "10.10" gives major
        // 10, minor 10 and true, "10.9.5" gives false, and "11" without a dot gives false.
        if (!"Mac OS X".equals(System.getProperty("os.name"))) {
            return false;
        }
        String osVersion = System.getProperty("os.version");
        if (osVersion == null || osVersion.length() == 0) {
            return false;
        }
        int index1 = osVersion.indexOf('.');
        // Rejects a version with no dot or with a trailing dot, such as "10.".
        if (index1 < 0 || index1 == osVersion.length() - 1) {
            return false;
        }
        // The second dot is optional. Without it, the minor part runs to the end of the string.
        int index2 = osVersion.indexOf('.', index1 + 1);
        if (index2 < 0) {
            index2 = osVersion.length();
        }
        // Rejects an empty minor part, as in "10..1".
        if (index2 <= index1 + 1) {
            return false;
        }
        String majorString = osVersion.substring(0, index1);
        String minorString = osVersion.substring(index1 + 1, index2);
        try {
            int major = Integer.parseInt(majorString);
            int minor = Integer.parseInt(minorString);
            // Any major version above 10 passes regardless of the minor number, so "11.2" gives
            // true.
            return major > 10 || (major == 10 && minor >= 10);
        } catch (Exception e) {
            return false;
        }
    }
}
