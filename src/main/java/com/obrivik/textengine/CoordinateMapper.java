package com.obrivik.textengine;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

/**
 * Maps rectangular coordinates of some coordinate system (with each coordinate a double precision value) into a
 * different coordinate system (coordinates as SWT Point or Rectangle). The mapping from one coordinate system to
 * the other consists of scaling and translation:
 * 
 *     x' = x * scaleX + offsetX
 *     y' = y * scaleY + offsetY
 *     
 * dealing with arbitrary rectangles is done by mapping the left and right coordinate independently from the top and
 * bottom coordinate.
 * 
 * Mapping points back from destination coordinates to the original source coordinates is also supported. Note that
 * reverse mapping need not give the exact same result as the original coordinates due to rounding of coordinates
 * (even for no scaling/translation).
 */
public class CoordinateMapper {
	/**
	 * Describes the way integer coordinates of a destination coordinate system should be chosen when mapping a
	 * coordinate from the original coordinate system. May not be applicable.
	 */
	public enum RoundingMode {
		CLOSEST,	// closest integer value (Math.round())
		OUTER,		// rectangle outer limit (floor()/ceiling())
		INNER,		// rectangle inner limit (ceiling()/floor())
		CEIL,		// round upwards (ceil())
		FLOOR,		// round downwards (floor())
		/**
		 * HINTED: left and right as OUTER, top rounded to the nearest integer, height the ceiling
		 * of the unrounded height.
		 */
		HINTED		// rectangle: aligned with original with one coordinate expanded (vertical on full pixels)
	};
	
	/**
	 * Create object with neutral transform (no changes).
	 */
	public CoordinateMapper() {
	}
	
	/**
	 * @param scaleX Scaling factor for X coordinate.
	 * @param scaleY Scaling factor for Y coordinate.
	 * @param offsetX Offset for X coordinate.
	 * @param offsetY Offset for Y coordinate.
	 */
	public CoordinateMapper(double scaleX, double scaleY, double offsetX, double offsetY) {
		// Nothing is checked here; a zero scale is accepted, and the reverse mapping then divides
		// by zero.
		fScaleX = scaleX;
		fScaleY = scaleY;
		fOffsetX = offsetX;
		fOffsetY = offsetY;
	}

	final public double getScaleX() {
		return fScaleX;
	}
	
	final public void setScaleX(double scaleX) {
		fScaleX = scaleX;
	}
	
	final public double getScaleY() {
		return fScaleY;
	}
	
	final public void setScaleY(double scaleY) {
		fScaleY = scaleY;
	}
	
	final public void setScale(double scaleX, double scaleY) {
		fScaleX = scaleX;
		fScaleY = scaleY;
	}
	
	final public double getOffsetX() {
		return fOffsetX;
	}
	
	final public void setOffsetX(double offsetX) {
		fOffsetX = offsetX;
	}
	
	final public double getOffsetY() {
		return fOffsetY;
	}
	
	final public void setOffsetY(double offsetY) {
		fOffsetY = offsetY;
	}
	
	final public void setOffset(double offsetX, double offsetY) {
		fOffsetX = offsetX;
		fOffsetY = offsetY;
	}

	/**
	 * @return True if the scaling factors are not 1.
	 */
	final public boolean isScaled() {
		// Only the scale factors count; offsets are ignored and the comparison is exact.
		return fScaleX != 1 || fScaleY != 1;
	}

	/**
	 * @param x Coordinate in original coordinate system.
	 * @return Coordinate in target coordinate system.
	 */
	final public double mapX(double x) {
		// Offsets apply to positions only; mapWidth and mapHeight scale without translating, since
		// sizes are differences of positions.
		return x * fScaleX + fOffsetX;
	}
	
	/**
	 * @param y Coordinate in original coordinate system.
	 * @return Coordinate in target coordinate system.
	 */
	final public double mapY(double y) {
		return y * fScaleY + fOffsetY;
	}
	
	/**
	 * @param width Width in original coordinate system.
	 * @return Width in target coordinate system.
	 */
	final public double mapWidth(double width) {
		return width * fScaleX;
	}
	
	/**
	 * @param height Height in original coordinate system.
	 * @return Height in target coordinate system.
	 */
	final public double mapHeight(double height) {
		return height * fScaleY;
	}
	
	/**
	 * @param x X coordinate in original coordinate system.
	 * @param y Y coordinate in original coordinate system.
	 * @return Point in the target coordinate system.
	 */
	final public Point2D.Double map(double x, double y) {
		return new Point2D.Double(mapX(x), mapY(y));
	}
	
	/**
	 * @param x X coordinate in original coordinate system.
	 * @param y Y coordinate in original coordinate system.
	 * @param roundMode Destination integer coordinate rounding mode. 
	 * @return Point in the target coordinate system using integer coordinate values.
	 */
	final public Point map(double x, double y, RoundingMode roundMode) {
		return roundPoint(mapX(x), mapY(y), roundMode);
	}
	
	/**
	 * @param point Point in the original coordinate system to map.
	 * @return Point in the target coordinate system.
	 */
	final public Point2D.Double map(Point2D.Double point) {
		return map(point.x, point.y);
	}
	
	/**
	 * @param point Point (x and y coordinates) in the original coordinate system to map.
	 * @param roundMode Destination integer coordinate rounding mode. 
	 * @return Point in the target coordinate system using integer coordinate values.
	 */
	final public Point map(Point2D.Double point, RoundingMode roundMode) {
		return map(point.x, point.y, roundMode);
	}
	
	/**
	 * @param point Point in the original coordinate system to map.
	 * @return Point in the target coordinate system.
	 */
	final public Point2D.Double map(Point point) {
		return map(point.x, point.y);
	}
	
	/**
	 * @param point Point (x and y coordinates) in the original coordinate system to map.
	 * @param roundMode Destination integer coordinate rounding mode. 
	 * @return Point in the target coordinate system using integer coordinate values.
	 */
	final public Point map(Point point, RoundingMode roundMode) {
		return map(point.x, point.y, roundMode);
	}
	
	/**
	 * @param x Left edge of rectangle in the original coordinate system.
	 * @param y Top edge of rectangle in the original coordinate system.
	 * @param width Width of the rectangle in the original coordinate system.
	 * @param height Height of the rectangle in the original coordinate system. 
	 * @return Rectangle in the target coordinate system.
	 */
	final public Rectangle2D.Double map(double x, double y, double width, double height) {
		return new Rectangle2D.Double(mapX(x), mapY(y), mapWidth(width), mapHeight(height));
	}
	
	/**
	 * @param r Rectangle in the original coordinate system to map.
	 * @return Rectangle in the target coordinate system.
	 */
	final public Rectangle2D.Double map(Rectangle2D.Double r) {
		return map(r.x, r.y, r.width, r.height);
	}
	
	/**
	 * @param r Rectangle in the original coordinate system.
	 * @return Rectangle in the target coordinate system.
	 */
	final public Rectangle2D.Double map(Rectangle r) {
		return map(r.x, r.y, r.width, r.height);
	}
	
	/**
	 * @param x Left edge of rectangle in the original coordinate system.
	 * @param y Top edge of rectangle in the original coordinate system.
	 * @param width Width of the rectangle in the original coordinate system.
	 * @param height Height of the rectangle in the original coordinate system. 
	 * @param roundMode Rounding mode of target coordinates.
	 * @return Rectangle in the target coordinate system using integer values. 
	 */
	final public Rectangle map(double x, double y, double width, double height, RoundingMode roundMode) {
		// Edges are mapped first and rounded separately, so the width is the difference of the
		// rounded edges. Example: left 0.4, width 1.2 gives right 1.6; CLOSEST yields x 0, width
		// 2, where rounding the width alone would give 1.
		double l = mapX(x);
		double t = mapY(y);
		double r = l + mapWidth(width);
		double b = t + mapHeight(height);
		// Edges are never swapped, so a negative scale produces a negative width.
		return roundRectangle(l, t, r, b, roundMode);
	}
	
	/**
	 * @param r Rectangle in the original coordinate system to map.
	 * @param roundMode Rounding mode of target coordinates.
	 * @return Rectangle in the target coordinate system using integer values.
	 */
	final public Rectangle map(Rectangle2D.Double r, RoundingMode roundMode) {
		return map(r.x, r.y, r.width, r.height, roundMode);
	}
	
	/**
	 * @param r Rectangle in the original coordinate system.
	 * @param roundMode Rounding mode of target coordinates.
	 * @return Rectangle in the target coordinate system using integer values. 
	 */
	final public Rectangle map(Rectangle r, RoundingMode roundMode) {
		return map(r.x, r.y, r.width, r.height, roundMode);
	}

	/**
	 * @param x X coordinate in target coordinate system.
	 * @return X coordinate in original coordinate system.
	 */
	final public double reverseMapX(double x) {
		// Double division never throws: a zero scale gives an infinite or NaN result.
		return (x - fOffsetX) / fScaleX; 
	}
	
	/**
	 * @param y Y coordinate in target coordinate system.
	 * @return Y coordinate in original coordinate system.
	 */
	final public double reverseMapY(double y) {
		return (y - fOffsetY) / fScaleY; 
	}
	
	/**
	 * @param width Width in target coordinate system.
	 * @return Width in original coordinate system.
	 */
	final public double reverseMapWidth(double width) {
		return width / fScaleX; 
	}
	
	/**
	 * @param height Height in target coordinate system.
	 * @return Height in original coordinate system.
	 */
	final public double reverseMapHeight(double height) {
		return height / fScaleY; 
	}
	
	/**
	 * This method is used to map back a coordinate of the target coordinate system to the original coordinate system.
	 * Do not use for processing/normalizing rectangles.
	 * 
	 * @param x X coordinate in target coordinate system.
	 * @param y Y coordinate in target coordinate system.
	 * @return Point in the original coordinate system.
	 */
	final public Point2D.Double reverseMap(double x, double y) {
		return new Point2D.Double(reverseMapX(x), reverseMapY(y));
	}
	
	/**
	 * This method is used to map back a coordinate of the target coordinate system to the original coordinate system.
	 * Do not use for processing/normalizing rectangles.
	 * 
	 * @param x X coordinate in target coordinate system.
	 * @param y Y coordinate in target coordinate system.
	 * @param roundMode Coordinate rounding mode.
	 * @return Coordinates in original coordinate system using integer coordinate values.
	 */
	final public Point reverseMap(double x, double y, RoundingMode roundMode) {
		return roundPoint(reverseMapX(x) , reverseMapY(y), roundMode);
	}
	
	/**
	 * This method is used to map back a coordinate of the target coordinate system to the original coordinate system.
	 * Do not use for processing/normalizing rectangles.
	 * 
	 * @param point Point in target coordinate system to map back to original coordinate system.
	 * @return Point in the original coordinate system.
	 */
	final public Point2D.Double reverseMap(Point2D.Double point) {
		return reverseMap(point.x, point.y);
	}
	
	/**
	 * This method is used to map back a coordinate of the target coordinate system to the original coordinate system.
	 * Do not use for processing/normalizing rectangles.
	 * 
	 * @param point Point in target coordinate system to map back to original coordinate system.
	 * @return Point in the original coordinate system.
	 */
	final public Point2D.Double reverseMap(Point point) {
		return reverseMap(point.x, point.y);
	}
	
	/**
	 * This method is used to map back a coordinate (x,y) of the target coordinate system to the original coordinate
	 * system. Do not use for processing/normalizing rectangles.
	 * 
	 * @param point Point in target coordinate system to map back to original coordinate system.
	 * @param roundMode Coordinate rounding mode.
	 * @return Point in the original coordinate system using integer coordinate values.
	 */
	final public Point reverseMap(Point2D.Double point, RoundingMode roundMode) {
		return reverseMap(point.x, point.y, roundMode);
	}
	
	/**
	 * This method is used to map back a coordinate (x,y) of the target coordinate system to the original coordinate
	 * system. Do not use for processing/normalizing rectangles.
	 * 
	 * @param point Point in target coordinate system to map back to original coordinate system.
	 * @param roundMode Coordinate rounding mode.
	 * @return Point in the original coordinate system using integer coordinate values.
	 */
	final public Point reverseMap(Point point, RoundingMode roundMode) {
		return reverseMap(point.x, point.y, roundMode);
	}
	
	/**
	 * @param x Left edge of the rectangle in target coordinate system.
	 * @param y Top edge of the rectangle in target coordinate system.
	 * @param width Width of the rectangle in target coordinate system.
	 * @param height Height of the rectangle in target coordinate system.
	 * @return Rectangle in original coordinate system.
	 */
	final public Rectangle2D.Double reverseMap(double x, double y, double width, double height) {
		return new Rectangle2D.Double(reverseMapX(x), reverseMapY(y), reverseMapWidth(width), reverseMapHeight(height));
	}
	
	/**
	 * @param r Rectangle in target coordinate system.
	 * @return Rectangle in original coordinate system.
	 */
	final public Rectangle2D.Double reverseMap(Rectangle2D.Double r) {
		return reverseMap(r.x, r.y, r.width, r.height);
	}
	
	/**
	 * @param r Rectangle in target coordinate system.
	 * @return Rectangle in original coordinate system.
	 */
	final public Rectangle2D.Double reverseMap(Rectangle r) {
		return reverseMap(r.x, r.y, r.width, r.height);
	}
	
	/**
	 * @param x Left edge of the rectangle.
	 * @param y Top edge of the rectangle.
	 * @param width Width of the rectangle.
	 * @param height Height of the rectangle.
	 * @param roundMode Coordinate rounding mode.
	 * @return Rectangle in original coordinate system using integer coordinate values.
	 */
	final public Rectangle reverseMap(double x, double y, double width, double height, RoundingMode roundMode) {
		// Same edge-first rounding as the forward rectangle mapping, so the result need not match
		// the original rectangle.
		double l = reverseMapX(x);
		double t = reverseMapY(y);
		double r = l + reverseMapWidth(width);
		double b = t + reverseMapHeight(height);
		return roundRectangle(l, t, r, b, roundMode);
	}
	
	/**
	 * @param r Rectangle in target coordinate system to map back.
	 * @param roundMode Coordinate rounding mode.
	 * @return Rectangle in original coordinate system using integer coordinate values.
	 */
	final public Rectangle reverseMap(Rectangle2D.Double r, RoundingMode roundMode) {
		return reverseMap(r.x, r.y, r.width, r.height, roundMode);
	}
	
	/**
	 * @param r Rectangle in target coordinate system to map back.
	 * @param roundMode Coordinate rounding mode.
	 * @return Rectangle in original coordinate system using integer coordinate values.
	 */
	final public Rectangle reverseMap(Rectangle r, RoundingMode roundMode) {
		return reverseMap(r.x, r.y, r.width, r.height, roundMode);
	}

	/**
	 * Only CEIL, FLOOR and CLOSEST apply to a single point; the other modes are defined per
	 * rectangle edge.
	 */
	private Point roundPoint(double x, double y, RoundingMode roundMode) {
		switch (roundMode) {
		case CEIL:
			x = Math.ceil(x); y = Math.ceil(y); break;
		case FLOOR:
			x = Math.floor(x); y = Math.floor(y); break;
		case CLOSEST:
			x = Math.round(x); y = Math.round(y); break;
		case INNER:
		case OUTER:
		case HINTED:
			// The switch has no default, so a null mode throws NullPointerException at the switch
			// itself.
			throw new IllegalArgumentException("RoundingMode " + roundMode.name() + " not applicable for rounding a point");
		}
		// Values beyond the int range saturate at Integer.MIN_VALUE or Integer.MAX_VALUE in the
		// cast.
		return new Point((int)x, (int)y);
	}
	
	/**
	 * Rounds a rectangle to whole pixels with the given mode.
	 */
	public static Rectangle roundRectangle(Rectangle2D.Double rect, RoundingMode roundMode) {
		return roundRectangle(rect.x, rect.y, rect.x + rect.width, rect.y + rect.height, roundMode);
	}

	private static Rectangle roundRectangle(double l, double t, double r, double b, RoundingMode roundMode) {
		Rectangle result = new Rectangle(0,0,0,0);
		switch (roundMode) {
		// Grows to the enclosing integer rectangle. Example: left 1.3, right 4.2 gives x 1, width
		// 4.
		case OUTER:
			result.x = (int)Math.floor(l);
			result.y = (int)Math.floor(t);
			result.width = (int)Math.ceil(r) - result.x;
			result.height = (int)Math.ceil(b) - result.y;
			break;
		// Shrinks to the integer rectangle inside. Example: left 1.3, right 4.2 gives x 2, width
		// 2; left 1.3, right 1.7 gives x 2, width -1.
		case INNER:
			result.x = (int)Math.ceil(l);
			result.y = (int)Math.ceil(t);
			result.width = (int)Math.floor(r) - result.x;
			result.height = (int)Math.floor(b) - result.y;
			break;
		// The height depends only on the unrounded height, not on where the top falls. Example:
		// top 2.6, bottom 5.1 gives y 3, height ceil(2.5) = 3.
		case HINTED:
			result.x = (int)Math.floor(l);
			result.y = (int)Math.round(t);
			result.width = (int)Math.ceil(r) - result.x;
			result.height = (int)Math.ceil(b - t);
			break;
		// Both edges move the same way, so the width can still differ by one from the unrounded
		// width.
		case CEIL:
			result.x = (int)Math.ceil(l);
			result.y = (int)Math.ceil(t);
			result.width = (int)Math.ceil(r) - result.x;
			result.height = (int)Math.ceil(b) - result.y;
			break;
		case FLOOR:
			result.x = (int)Math.floor(l);
			result.y = (int)Math.floor(t);
			result.width = (int)Math.floor(r) - result.x;
			result.height = (int)Math.floor(b) - result.y;
			break;
		// Math.round rounds halves upward, e.g. -0.5 becomes 0 and 2.5 becomes 3.
		case CLOSEST:
			result.x = (int)Math.round(l);
			result.y = (int)Math.round(t);
			result.width = (int)Math.round(r) - result.x;
			result.height = (int)Math.round(b) - result.y;
			break;
		}
		
		return result;
	}

	/**
	 * These defaults make the no-argument constructor an identity mapping.
	 */
	private double fScaleX = 1, fScaleY = 1;
	private double fOffsetX = 0, fOffsetY = 0;
}
