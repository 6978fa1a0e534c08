package com.obrivik.ui.swt.mainpanels.util;

import com.obrivik.i18n.I18n;
import com.obrivik.model.Plot;
import com.obrivik.model.PropertyIDs;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.property.ColorProperty;
import com.obrivik.model.property.OptionProperty;
import com.obrivik.model.property.PropertyContainer;
import com.obrivik.ui.swt.Messages;
import com.obrivik.ui.swt.util.WidgetFactory;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

/**
 * <p>PlotCurvePainter is a helper class to paint a Plot Curve.
 * It owns the colors it creates and must be disposed.
 * </p>
 *
 */
public class PlotCurvePainter {
    
    public interface OffsetProvider {
        /**
         * Returns an offset that needs to apply for a certain curve point
         * @param curvePoint Position index within the ten curve positions.
         * @param curveHeight The y coordinate of that curvePoint.
         * @return The x offset that the curve point is horizontally shifted.
         */
        public int offsetForCurvePoint(int curvePoint, int curveHeight);
    }

    /**
     * Represents a curve point with position or direction information. Either 
     * one of the ten standard curve points or a hidden helper point.
     */
    private static class Segment {
        /** Possible values: -1, 0, 1, 2, 3 */
        final int option;
        /** X coordinate. Note, absolute to canvas */
        int x;
        /** Y coordinate. Note, defines the position absolute to canvas */
        int y;
        /** Indicates whether the curve point has a value set (value >= 0) or not.
         * Lines to undefined curve points are drawn dotted. */
        final boolean isDefined;
        /** true if this segment has a height set */
        boolean heightSet = false;
        /** The index out of the ten curve positions */
        final int segmentIndex;
        /** Indicates if this object is a turning point. Lines are inset by half
         * the point size at turning points. */
        final boolean isTurningPoint;
        
        Segment(int segmentIndex, PropertyContainer element, int propertyId, int y) {
            this(segmentIndex, element, propertyId, true, y, true);
        }
        
        Segment(int segmentIndex, PropertyContainer element, int propertyId, boolean mustContainDirection, int y) {
            this(segmentIndex, element, propertyId, mustContainDirection, y, false);
        }

        Segment(int segmentIndex, PropertyContainer element, int propertyId, boolean mustContainDirection, int y, boolean isTurningPoint) {
            OptionProperty option = null;
            if (element != null) { 
                option = (OptionProperty) element.findProperty(propertyId);
            }
            if (option != null) {
                int value = option.getValue();
                // When a direction is required, only options 0 and 1 are kept and any other value
                // becomes -1. isDefined still follows the raw value, so a value of 2 counts as
                // defined but has no direction.
                if (!mustContainDirection || value == 0 || value == 1) {
                    this.option = option.getValue();
                } else {
                    this.option = -1;
                }
                isDefined = (value >= 0);
            } else {
                this.option = -1;
                isDefined = false;
            }
            this.y = y;
            this.segmentIndex = segmentIndex;
            this.isTurningPoint = isTurningPoint;
        }
        
        /**
         * This is for the end point and the hidden climax point, which read no property.
         */
        Segment(int segmentIndex, boolean isDefined) {
            this.option = -1;
            this.isDefined = isDefined;
            this.segmentIndex = segmentIndex;
            this.isTurningPoint = false;
        }
        
        public void setHeight(int y) {
            this.y = y;
            this.heightSet = true;
        }
        
        public void setOffset(int x) {
            this.x = x;
        }
        
        public boolean isSamePosition(Segment element) {
            return x == element.x && y == element.y;
        }
        
        /**
         * The start point is never a direction, and neither is an undefined point.
         */
        public boolean isDirection() {
            boolean noFirst = segmentIndex > 0;
            boolean upOrDown = (option == 0 || option == 1);
            return noFirst && isDefined && upOrDown;
        }
    }

    private final Display fDisplay;
    /** Color is disposed when this object is disposed. */
    private Color fBackground;
    /** Color is disposed when this object is disposed. */
    private Color fTuringPointRed;
    /** Color is disposed when this object is disposed. */
    private Color fMidPointGray;

    /**
     * @param display The display that this instance will paint on.
     * @param colorContent The background color. It is mixed with the system
     *  gray for the mid point guide.
     */
    public PlotCurvePainter(Display display, RGB colorContent) {
        fDisplay = display;
        fBackground = new Color(fDisplay, colorContent);
        fTuringPointRed = new Color(fDisplay, 255, 71, 0);
        // System colors belong to the display and are not disposed by this class.
        Color gray = fDisplay.getSystemColor(SWT.COLOR_GRAY);
        // The mid point guide color averages each channel of the background and the system gray. A
        // channel of 200 and one of 128 give 164.
        fMidPointGray = new Color(fDisplay, 
                (fBackground.getRed() + gray.getRed())/2,
                (fBackground.getGreen() + gray.getGreen())/2,
                (fBackground.getBlue() + gray.getBlue())/2);
    }

    /**
     * Dispose this instance. Disposes the colors that this 
     * instance owns. Must not be used anymore after calling this method.
     */
    public void dispose() {
        // All three colors are created in the constructor, so dispose() must be called exactly
        // once.
        fBackground.dispose();
        fTuringPointRed.dispose();
        fMidPointGray.dispose();
    }

    /**
     * Paints the plot curve of the given script element.
     * 
     * @param i18n The message bundle to translate the labels of the plot 
     *   points.
     * @param widget The Composite this is painted on.
     * @param plotOrPath The plot or path that acts as data source to draw the
     *   plot curve.
     * @param gc The GC for the painting operations.
     * @param target The area assigned to the plot curve.
     * @param xMargin Horizontal offset of the curve.
     * @param textWidth Not used.
     * @param contentWidth Not used.
     * @param lineWidth 0 or 1 or greater. 0 means no lines are drawn between 
     *   the curve points.
     * @param displayPinchPoints If true then the plot points are drawn.
     * @param displayGuides If true then guide line positions are displayed.
     * @param offsetProvider Support for overriding the point position (x axis).
     * @return The distance between the top of the target and the first curve
     *   point, or 0 if there is nothing to paint.
     */
    public float paintPlotCurve(I18n i18n, Composite widget, ScriptElement plotOrPath, GC gc, Rectangle target, int xMargin, int textWidth, int contentWidth, int lineWidth, boolean displayPinchPoints, boolean displayGuides, OffsetProvider offsetProvider) {
        /* Just to initialize correct font. */
        gc.drawText(" ", 0, 0);

        // The point size is 1.5 times the font height, bumped to an odd value so the circle has a
        // center pixel; a height of 15 gives 22, then 23.
        int pointSize = gc.getFontMetrics().getHeight() * 3/2;
        if(pointSize%2 == 0) {
            pointSize++;
        }
        List<Segment> path = setupPath(plotOrPath, xMargin, target, offsetProvider);
        if(path == null || path.size() == 0) {
            return 0;
        }
        // Measured before the x shift below. The first entry is the start point, or the first
        // curve point if setupPath dropped a coinciding start.
        float requiredHeight = path.get(0).y - target.y;
               
        for(Segment seg : path) {
            // setupPath places x values relative to xMargin; this moves them into the target. For
            // example, xMargin 10 and target.x 50 shift every point by 40.
            seg.setOffset(seg.x + target.x - xMargin);
        }

        RGB mainRGB = new RGB(0, 0, 0);
        RGB fillRGB = new RGB(0, 0, 0);
        if(plotOrPath != null) {
            ColorProperty prop = (ColorProperty) plotOrPath.findProperty(PropertyIDs.PLOT_COLOR);
            if(prop != null) {       
                mainRGB.red = prop.getValue().getRed();
                mainRGB.green = prop.getValue().getGreen();
                mainRGB.blue = prop.getValue().getBlue();
                // The fill color is 80% of the curve color, so a red of 200 gives 160.
                fillRGB.red = mainRGB.red*8/10;
                fillRGB.green = mainRGB.green*8/10;
                fillRGB.blue = mainRGB.blue*8/10;
    
                /* Adjust the fill color if background color and curve color are
                 * too similar */
                RGB backgroundRGB = widget.getBackground().getRGB();
                // This weighted brightness uses tenths 3:6:1 for red, green and blue; white gives
                // (765 + 1530 + 255) / 10 = 255.
                int backgroundMean = (backgroundRGB.red * 3  + backgroundRGB.green * 6  + backgroundRGB.blue) / 10;
                int mainMean = (mainRGB.red * 3  + mainRGB.green * 6  + mainRGB.blue) / 10;
                int diff = backgroundMean - mainMean;
                final int THRESHOLD_DIFF = 60;
                // Only colors within 60 brightness units of the background are rescaled. The fill
                // is scaled so its brightness lands 60 away. For a background of 200 and a curve
                // of 180, the ratio is 140/180, about 0.78, so a red of 180 becomes 140.
                if (Math.abs(diff) < THRESHOLD_DIFF) {
                    float diffRatio;
                    if (backgroundMean > 128) {
                        // BRIGHT BACKGROUND: Make color darker for better contrast
                        diffRatio = ((float)(backgroundMean - THRESHOLD_DIFF))/(float)mainMean;
                    } else {
                        // DARK BACKGROUND: Make color brighter for better contrast
                        diffRatio = ((float)(backgroundMean + THRESHOLD_DIFF))/(float)mainMean;
                    }
                    
                   // On a dark background the ratio exceeds 1, so each channel is clamped to
                   // 0..255.
                   fillRGB.red = Math.max(0, Math.min(255, (int) (mainRGB.red * diffRatio)));
                   fillRGB.green = Math.max(0, Math.min(255, (int) (mainRGB.green * diffRatio)));
                   fillRGB.blue = Math.max(0, Math.min(255, (int) (mainRGB.blue * diffRatio)));
                }
            }

        } else {
            // With no data source, the curve is drawn in neutral gray.
            mainRGB = new RGB(128, 128, 128);
            fillRGB = new RGB(132, 132, 132);
        }
   
        Color mainColor = new Color(gc.getDevice(), mainRGB);
        Color fillColor = new Color(gc.getDevice(), fillRGB);
        // Without lines, the dots take the fill color and are drawn in the larger semi-transparent
        // style.
        Color dotColor = (lineWidth == 0 ? fillColor : fDisplay.getSystemColor(SWT.COLOR_BLACK));
        boolean mainColorNotButSystem = (lineWidth == 0);
        
        // Advanced graphics must be on for antialiasing and for the alpha used on the points.
        gc.setAdvanced(true);
        gc.setAntialias(SWT.ON);
 
        if(displayGuides) {
            // Paint guides as background (paint before other painting ops)
            gc.setLineWidth(1);
            gc.setLineStyle(SWT.LINE_SOLID);
            // Guides are drawn at the start, the two plot points and the mid point; other
            // positions fall to continue and get none. Each guide extends 12 pixels above and
            // below the target.
            for(int pos=0; pos<9; pos++) {
                Color color;
                switch (pos) {
                    case 0:
                    case 9:
                        color = fDisplay.getSystemColor(SWT.COLOR_GRAY);
                        break;
                    case 2:
                    case 6:
                        color = fTuringPointRed;
                        break;
                    case 4:
                        color = fMidPointGray;
                        break;
                    default:
                        continue;
                }
                gc.setForeground(color);
                // A null provider keeps the guides at the evenly spaced positions, whatever offset
                // provider the curve uses.
                int xPos = getCurveOffsetForSegment(pos, xMargin, target.width, null, 0);
                gc.drawLine(xPos, target.y - 12, xPos, target.y + target.height + 12);
            }
        }

        /* line */
        if(lineWidth > 0) {
            // Each line runs from the previous point to point i. Its style depends on whether the
            // end point is defined.
            for (int i = 1; i < path.size(); i++) {
                Segment currentElement = path.get(i);
                if(currentElement.isDefined) {
                    gc.setLineStyle(SWT.LINE_SOLID);    
                } else {
                    gc.setLineStyle(SWT.LINE_DOT);
                }
                Segment prevElement = path.get(i-1);
                int[] points = { prevElement.x, prevElement.y, currentElement.x, currentElement.y};
                // The line is shortened so it starts and ends at the circle edges, not at the
                // centers.
                insetPathPoints(points, prevElement, currentElement, pointSize);
                
                if(currentElement.isDefined) {
                    // Without points, a line 2 pixels wider in the fill color is drawn first. It
                    // shows as a 1-pixel border on each side of the main line.
                    if(!displayPinchPoints) {
                        gc.setLineWidth(lineWidth+2);
                        gc.setForeground(fillColor);
                        gc.drawPolyline(points);
                    }
                    gc.setForeground(mainColor);
                } else {
                    if(!displayPinchPoints) {
                        gc.setForeground(mainColor);
                    } else {
                        gc.setForeground(fDisplay.getSystemColor(SWT.COLOR_GRAY));
                    }
                }
                
                gc.setLineWidth(lineWidth);
                gc.drawPolyline(points);
            }
        }
        /* points */
        if(displayPinchPoints) {
            for (int i = 0; i < path.size(); i++) {
                drawPlotPoints2(i18n, gc, path.get(i), dotColor, pointSize, mainColorNotButSystem);
            }
        }
        // These colors are created per call and freed here. The instance colors are freed in
        // dispose().
        mainColor.dispose();
        fillColor.dispose();
        return requiredHeight;        
    }

    /**
     * Lines start and end at the circles of the plot points instead of their
     * centers. This function calculates the right end points for the lines.
     * @param points The line that will be shortened.
     * @param leftSegment The beginning of the line. Note, the center of the
     *       segment object will be at the center of the plot point.
     * @param rightSegment The end of the line.  Note, the center of the
     *       segment object will be at the center of the plot point.
     * @param pointSize The base size of the plot points. 
     */
    private void insetPathPoints(int[] points, Segment leftSegment, Segment rightSegment, int pointSize) {
        // Turning points are inset by half the point size, because their circles are larger. Other
        // points use a fixed scaled inset.
        int defaultPointDelta = WidgetFactory.getScaledSize(4);
        int midPointDelta = pointSize / 2;
        if(leftSegment.isTurningPoint) {
            insetStart(points, midPointDelta);
        } else {
            insetStart(points, defaultPointDelta);
        }
        if(rightSegment.isTurningPoint) {
            insetEnd(points, midPointDelta);
        } else {
            insetEnd(points, defaultPointDelta);
        }
    }

    private void insetStart(int[] points, final int SIZE) {
        // The unit vector from start to end is scaled by SIZE. For the line (0,0)-(30,40), the
        // length is 50, and a SIZE of 5 moves the start to (3,4).
        double xFrac = points[2] - points[0];
        double yFrac = points[3] - points[1];
        double length = Math.sqrt(xFrac * xFrac + yFrac * yFrac);
        xFrac /= length;
        yFrac /= length;
        double deltaX = xFrac * SIZE;
        double deltaY = yFrac * SIZE;
        points[0] += Math.round(deltaX);
        points[1] += Math.round(deltaY);
    }

    private void insetEnd(int[] points, final int SIZE) {
        // This mirrors insetStart, moving the end point toward the start.
        double xFrac = points[0] - points[2];
        double yFrac = points[1] - points[3];
        double length = Math.sqrt(xFrac * xFrac + yFrac * yFrac);
        xFrac /= length;
        yFrac /= length;
        double deltaX = xFrac * SIZE;
        double deltaY = yFrac * SIZE;
        points[2] += Math.round(deltaX);
        points[3] += Math.round(deltaY);
    }        

    /**
     * Draws the plot point for the given segment with the label that belongs
     * to its segment index.
     * @param i18n    the message bundle for the labels
     * @param gc      the GC to use for drawing
     * @param plotPoint   the segment with segment index 0 to 9
     * @param dotColor the color of the border of the plot point circle
     * @param circleDiameter   the width of the circle for plot points
     * @param fill             If true then the circle is drawn bigger and 
     *                         semi-transparent.
     */
    private void drawPlotPoints2(I18n i18n, GC gc, Segment plotPoint, Color dotColor, int circleDiameter, boolean fill) {
        switch (plotPoint.segmentIndex) {
        case 0:
            drawPlotPoint(gc, plotPoint.x, plotPoint.y, null, dotColor, circleDiameter, fill, false);
            break;
        case 1:
            drawPlotPoint(gc, plotPoint.x, plotPoint.y, i18n.format(Messages.PLOT_CURVE_PAINTER_IMPULSE), dotColor, circleDiameter, fill, false);
            break;
        case 2:
            drawPlotPoint(gc, plotPoint.x, plotPoint.y, i18n.format(Messages.PLOT_CURVE_PAINTER_PLOT_POINT_ONE), dotColor, circleDiameter, fill, true);
            break;
        case 3:
            drawPlotPoint(gc, plotPoint.x, plotPoint.y, i18n.format(Messages.PLOT_CURVE_PAINTER_PINCH_POINT_ONE), dotColor, circleDiameter, fill, false);
            break;
        case 4:
            drawPlotPoint(gc, plotPoint.x, plotPoint.y, i18n.format(Messages.PLOT_CURVE_PAINTER_MID_POINT), dotColor, circleDiameter, fill, false);
            break;
        case 5:
            drawPlotPoint(gc, plotPoint.x, plotPoint.y, i18n.format(Messages.PLOT_CURVE_PAINTER_PINCH_POINT_TWO), dotColor, circleDiameter, fill, false);
            break;
        case 6:
            drawPlotPoint(gc, plotPoint.x, plotPoint.y, i18n.format(Messages.PLOT_CURVE_PAINTER_PLOT_POINT_TWO), dotColor, circleDiameter, fill, true);
            break;
        case 7:
            // The hidden point after the climax also has index 7 but is not a turning point, so it
            // is drawn without a label.
            if (plotPoint.isTurningPoint) {
                drawPlotPoint(gc, plotPoint.x, plotPoint.y, i18n.format(Messages.PLOT_CURVE_PAINTER_CLIMAX), dotColor, circleDiameter, fill, false);
            } else {
                drawPlotPoint(gc, plotPoint.x, plotPoint.y, null, dotColor, circleDiameter, fill, false);
            }
            break;
        case 8:
            drawPlotPoint(gc, plotPoint.x, plotPoint.y, i18n.format(Messages.PLOT_CURVE_PAINTER_LAST_TWIST), dotColor, circleDiameter, fill, false);
            break;
        case 9:
            drawPlotPoint(gc, plotPoint.x, plotPoint.y, null, dotColor, circleDiameter, fill, false);
            break;
        }
    }

    /**
     * Draws a plot point as a circle centered at the given position, with
     * an optional label inside.
     * 
     * @param gc The GC to use for drawing
     * @param x
     *          The x coordinate of the center of the plot point.
     * @param y
     *            The y coordinate of the center of the plot point.
     * @param plotPointDescription
     *            The description to display or null to not display a label.
     * @param borderColor
     *            The color of the circle of the plot point.
     * @param circleDiameter
     *            the minimum width of the circle for labeled plot points
     * @param fill
     *            If true then the circle is bigger and drawn semi-transparent.
     * @param isBold
     *            If true then the border is thicker and, with fill, the label
     *            uses the big font.
     */
    private void drawPlotPoint(GC gc, int x, int y, String plotPointDescription, Color borderColor, int circleDiameter, boolean fill, boolean isBold) {
        // This is the size without a label. A label grows the circle to fit the text, and to at
        // least circleDiameter.
        int size = fill ? WidgetFactory.getScaledSize(9) : WidgetFactory.getScaledSize(7);
        
        Font oldFont = null;
        Point textSize = null;
        if(plotPointDescription != null) {
            // The big font is set before measuring so the extent matches the drawn text. It is
            // restored below.
            if (isBold && fill) {
                oldFont = gc.getFont();
                gc.setFont(WidgetFactory.getBigFont());
            }
            textSize = gc.stringExtent(plotPointDescription);
            size = Math.max(circleDiameter, Math.max(textSize.x, textSize.y));
            if (isBold && fill) {
                size += WidgetFactory.getScaledSize(2);
            }
        }
        
        gc.setLineWidth(isBold ? WidgetFactory.getScaledSize(4) : WidgetFactory.getScaledSize(2));
        gc.setForeground(borderColor);
        // The white fill is painted after the border, so it covers the inner half of the border
        // stroke.
        gc.drawOval(x - size / 2, y - size / 2, size, size);
        if(fill) {
            gc.setAlpha(160);
        }
        gc.setBackground(fDisplay.getSystemColor(SWT.COLOR_WHITE));
        gc.fillOval(x - size / 2, y - size / 2, size, size);

        if (plotPointDescription != null) {
            if (fill) {
                if (isBold) {
                    gc.setAlpha(210);
                } else {
                    gc.setAlpha(180);
                }
            }
            gc.setForeground(fDisplay.getSystemColor(SWT.COLOR_BLACK));
            // The last argument draws the text transparently, so the circle stays visible behind
            // it.
            gc.drawText(plotPointDescription, x - textSize.x / 2, y - textSize.y / 2, true);
        }
        if(oldFont != null) {
            gc.setFont(oldFont);
        }
        if(fill) {
            // Alpha is GC state, so it is reset to opaque for later drawing on the same GC.
            gc.setAlpha(0xFF);
        }
    }
    
    /**
     * Calculates the points where the path/curve goes through.
     *
     * 1) Sets the y values of the curve points that have a direction set and
     * interpolates the y values of the points in between.
     *
     * 2) Sets the x offset of all points.
     */
    List<Segment> setupPath(ScriptElement copy, int xMargin, Rectangle bounds, OffsetProvider offsetProvider) {
        // Points start on the vertical center of the bounds.
        int yZeroLine = bounds.y + bounds.height/2;

        // start
        List<Segment> path = new ArrayList<Segment>();
        // The start point does not require a direction, so its options 2 and 3 survive to select
        // the lower start heights.
        Segment start = new Segment(0, copy, PropertyIDs.OLD_LIVE_QUALITY, false, yZeroLine);
        path.add(start);
        
        boolean[] visibility = null;
        // Index k of the visibility array controls curve point k+1, so it needs at least 8
        // entries.
        if(copy instanceof Plot) {
            visibility = ((Plot) copy).getTurningPointVisibility();                
        } else {
            visibility = new boolean[] {
                    true,  // impulse
                    true,  // primary plot 
                    false, // primary pinch
                    true,  // mid point 
                    false, // secondary pinch
                    true,  // secondary plot
                    true,  // climax
                    false  // subclimax
            };
        }
        
        Segment climax = null;
        Segment subclimax = null;
        
        if(visibility[0]) {
            path.add(new Segment(1, copy, PropertyIDs.IMPULSE_DIRECTION, yZeroLine));
        }
        if(visibility[1]) {
            path.add(new Segment(2, copy, PropertyIDs.PLOT_POINT_ONE_DIRECTION, yZeroLine));
        }
        if(visibility[2]) {
            path.add(new Segment(3, copy, PropertyIDs.PINCH_POINT_ONE_DIRECTION, yZeroLine));
        }
        if(visibility[3]) {
            path.add(new Segment(4, copy, PropertyIDs.MID_POINT_DIRECTION, yZeroLine));
        }
        if(visibility[4]) {
            path.add(new Segment(5, copy, PropertyIDs.PINCH_POINT_TWO_DIRECTION, yZeroLine));
        }
        if(visibility[5]) {
            path.add(new Segment(6, copy, PropertyIDs.PLOT_POINT_TWO_DIRECTION, yZeroLine));
        }
        if(visibility[6]) {
            climax = new Segment(7, copy, PropertyIDs.KLIMAX_DIRECTION, yZeroLine);
            path.add(climax);
        }
        if(visibility[7]) {
            subclimax = new Segment(8, copy, PropertyIDs.LAST_TWIST_DIRECTION, yZeroLine);
            path.add(subclimax);
        }
        
        // The end point takes its defined state from the last visible point. This makes the
        // closing line dotted when that point is undefined.
        Segment end = new Segment(9, path.get(path.size()-1).isDefined);
        path.add(end);
        
        // The start option selects the initial height of the curve.
        switch (start.option) {
        case 0:
            start.setHeight(bounds.y + bounds.height / 9);
            break;                
        case 1:
            start.setHeight(bounds.y + bounds.height / 4);
            break;
        case 2:
            start.setHeight(bounds.y + 3 * bounds.height / 4);
            break;
        case 3:
            start.setHeight(bounds.y + 8 * bounds.height / 9);
            break;                
        default:
            start.setHeight(bounds.y + bounds.height / 2);
            break;
        }
        // Because the end point is always added, index 1 exists. If every curve point is hidden,
        // index 1 is the end point itself.
        Segment firstPoint = path.get(1);
        firstPoint.setHeight(start.y);
        // assume for first element the same y value
        int lastUpDownDirection = firstPoint.option < 2 ? firstPoint.option : -1;

        // Each step is half the room between the start height and the top or bottom.
        float yStepUp =   (start.y - bounds.y)/2f;
        float yStepDown = (bounds.y + bounds.height - start.y)/2f;
        for(int i = 2; i < path.size(); i++) {
            Segment segment = path.get(i);
            // Elements before any user definition started get the
            // same height as the start element.
            if(lastUpDownDirection == -1) {
                segment.setHeight(start.y);
            }

            // Points that repeat the last direction get no height here. Interpolation fills them
            // in later.
            if(segment.option == lastUpDownDirection) {
                // nothing to do; element has the same direction as the last element
                continue;
            }            

            // there was a direction change
            if(segment.option == 0) {
                if(lastUpDownDirection != -1) {
                    // for the first segment, that has a direction that follows
                    // a non direction segment, we keep the y value of the 
                    // non defined segment
                    int yDiff = (int)(yStepUp + yStepUp * Math.min(1f, segment.segmentIndex/5f));
                    segment.setHeight(start.y - yDiff);
                }
                lastUpDownDirection = 0;
            } else if (segment.option == 1) {
                if(lastUpDownDirection != -1) {
                    // for the first segment, that has a direction that follows
                    // a non direction segment, we keep the y value of the 
                    // non defined segment
                    int yDiff = (int)(yStepDown + yStepDown * Math.min(1f, segment.segmentIndex/5f));
                    segment.setHeight(start.y + yDiff);
                }
                lastUpDownDirection = 1;
            }
        }

        // If the direction before the climax differs from the climax direction
        // then the climax does not jump to one of the extreme points of the
        // canvas. Instead a hidden point is added right after the climax.
        boolean addHiddenPoint = false;
        if(climax != null && climax.isDirection()) {
            int index = path.indexOf(climax);
            int preClimaxDirection = -1;
            // The search runs back to index 1, so the start point is never consulted.
            for(int i = index - 1; i >= 1; i--) {
                Segment sseg = path.get(i);
                if(sseg.isDirection()) {
                    preClimaxDirection = sseg.option;
                    break;
                }
            }
            // With no earlier direction, preClimaxDirection stays -1, which differs from the
            // climax option and leads to a hidden point.
            if(preClimaxDirection == climax.option) {
                // Same direction: the climax goes to the edge of the canvas,
                // no need for a hidden point.
                if(climax.option == 0) {
                    climax.setHeight(bounds.y);
                } else if(climax.option == 1) {
                    climax.setHeight(bounds.y + bounds.height);
                }                        
            } else {
                addHiddenPoint = true;
            }
        }

        // The end point goes to the edge in the last direction.
        if(lastUpDownDirection == 0) {
            end.setHeight(bounds.y);
        } else if(lastUpDownDirection == 1) {
            end.setHeight(bounds.y + bounds.height);
        } else {
            end.setHeight(firstPoint.y);
        }
        
        // Interpolate the heights of the segments between segments with a set height.
        int startIndex = 0;
        // The start point and end point always have a height, so the loop ends. Each run between
        // two set points is filled linearly with integer division. For example, from 100 to 160
        // over 3 steps gives 120 and 140.
        int y = 1;
        while(y < path.size()) {
            Segment segment = path.get(y);
            if(!segment.heightSet) {
                y++;
                continue;
            }
            int startY = path.get(startIndex).y;
            int incrementSteps = y - startIndex;
            int steps = (path.get(y).y - startY);
            for(int i = 1; i < incrementSteps; i++) {
                path.get(startIndex + i).setHeight(startY + i * steps / incrementSteps);
            }
            startIndex = y;
            y = startIndex + 1;
        }
        
        // This runs after interpolation, so it overrides the interpolated subclimax height.
        if(climax != null && climax.isDefined && subclimax != null && subclimax.isDefined) {            
            if(subclimax.option == climax.option) {
                // The subclimax keeps the height of the climax if both have the same option.
                subclimax.setHeight(climax.y);
            }
        }

        // Offsets are computed after heights because the provider receives the y value.
        for(int i = 0; i < path.size(); i++) {
            Segment segment = path.get(i);
            segment.setOffset(getCurveOffsetForSegment(segment.segmentIndex, xMargin, bounds.width, offsetProvider, segment.y));
        }

        // The hidden point is inserted after the offset loop and copies the climax x. It forms a
        // vertical line from the climax to the edge.
        if(addHiddenPoint) {
            int index = path.indexOf(climax);
            Segment hiddenPoint = new Segment(climax.segmentIndex, true);
            hiddenPoint.setOffset(climax.x);
            if(climax.option == 0) {
                hiddenPoint.setHeight(bounds.y);
            } else {
                hiddenPoint.setHeight(bounds.y + bounds.height);
            }
            path.add(index + 1, hiddenPoint);
        }

        // A start or end point on the same spot as its neighbor is removed, so no zero-length line
        // is drawn to it.
        if(start.isSamePosition(path.get(1))) {
            path.remove(start);
        }
        if(end.isSamePosition(path.get(path.size() - 2))) {
            path.remove(end);
        }

        return path;
    }
    
    /**
     * @param xMargin Horizontal offset of the curve.
     */
    int getCurveOffsetForSegment(int segmentIndex, int xMargin, int width, OffsetProvider offsetProvider, int segmentY) {
        if(offsetProvider != null) {
            return xMargin + offsetProvider.offsetForCurvePoint(segmentIndex, segmentY);
        } else {
            // The index is capped at 8, so the end point shares the x of index 8. With a width of
            // 800, an xMargin of 10 and index 4, the result is 410.
            return xMargin + Math.min(segmentIndex, 8) * width / 8;
        }
    }

}
