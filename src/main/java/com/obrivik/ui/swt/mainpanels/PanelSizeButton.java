/*
 * A panel title-bar button that draws a small line icon (arrows, three bars, a rounded rectangle,
 * two corners or a cross) and an optional text label into the rectangle it is given, and runs its
 * PanelSizeAction when clicked. paint places the icon and label according to the Direction,
 * darkens the colors when style bit 1 is set, and hands the icon rectangle to one painter per
 * IconType. getMinimumSize keeps its result in fMinSize and rebuilds it from the label extent and
 * the icon constants while fMinSizeValid is false. With LABEL_BELOW_ICON the label is rotated by a
 * percentage of -90 degrees, and the icon appears only when that percentage is 100.
 */
package com.obrivik.ui.swt.mainpanels;

import com.obrivik.ui.swt.icons.IconFactory;
import com.obrivik.ui.swt.util.CompositePartContainer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Path;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.Transform;

public class PanelSizeButton extends PanelTitleViewItem {

	public enum IconType {
		ARROW_LEFT, 
		ARROW_RIGHT , 
		ARROW_UP, 
		ARROW_DOWN, 
		MINIMIZE, 
		MAXIMIZE, 
		FULLSCREEN, 
		CLOSE;
	};

	public enum Direction {
		LABEL_LEFT_OF_ICON, 
		LABEL_RIGHT_OF_ICON, 
		LABEL_BELOW_ICON;
	};

	/** The size of the icon in this button. */
	static final int kIconSize= 14 * IconFactory.getIconScale();

	/** The margins around the button. */
	static final int kMargin= 4 * IconFactory.getIconScale();
	
	/** The spacing between icon and text in this button. */
	static final int kSpacing= 5 * IconFactory.getIconScale();


	/**
	 * May be null; mouseDown then does nothing and getToolTipText returns null.
	 */
	private PanelSizeAction	fAction;

	/** The cached minimum size of this button. */
	private Point fMinSize;
	private String	fLabel;
	/**
	 * Only setLabel clears this flag, and getMinimumSize recomputes fMinSize while it is false.
	 */
	private boolean	fMinSizeValid;
	private IconType fIconType;
	private Direction fDirection;
	/**
	 * Extra pixels added to kIconSize / 4 to form the inset that every icon painter receives.
	 */
	private int fIconInset;
	private boolean fTransparent;

	/**
	 * Rotation progress in percent, from 0 to 100, starting at 100. At 100 a below-icon label is
	 * turned a full -90 degrees and the icon is drawn.
	 */
	private int fAnimatedRotation;

	
	
	public PanelSizeButton(CompositePartContainer aControl, PanelSizeAction aSizeAction, IconType aIconType, Direction aDirection) {
		super(aControl);
		fAction = aSizeAction;
		fMinSize = new Point(0,0);
		fLabel= null;
		fMinSizeValid= false;
		fIconType= aIconType;
		fDirection= aDirection;
		fIconInset= 0;
		fTransparent= true;
		fAnimatedRotation= 100;
	}
	

	
	@Override
	public void mouseDown() {
		if (fAction != null) {
			fAction.run();
		}
	}

	@Override
	public String getToolTipText() {
		if (fAction != null) {
			return fAction.getToolTipText();
		}

		return null;
	}
	
	/**
	 * Sets the action that performs the work on the underlying panel.
	 */
	public void setAction(PanelSizeAction aAction) {
		if (fAction == aAction)
			return;

		fAction = aAction;
	}

	/**
	 * Returns the action that performs the work on the underlying panel.
	 */
	public final PanelSizeAction getAction() {
		return fAction;
	}
	
	public final void setIconType(IconType aIconType) {
		if (fIconType == aIconType)
			return;

		fIconType = aIconType;
		invalidateBoundsInParent();
	}

	public final void setLabel(String aLabel) {
		// Treats two nulls as equal and avoids calling equals on a null label.
		if ((fLabel != null && fLabel.equals(aLabel)) || (fLabel == null && aLabel == null))
			return;

		fLabel = aLabel;
		fMinSizeValid = false;
		invalidateParentLayout();
	}

	public final void setDirection(Direction aNewDirection) {
		if (fDirection == aNewDirection)
			return;

		fDirection = aNewDirection;
		// The direction only moves the label, so without a label the bounds are left as they are.
		if (fLabel != null) {
			invalidateBoundsInParent();
		}
	}
	
	public final void setAnimatedRotation(int aValue) {
		// Clamps to 0..100, so 150 is stored as 100 and -5 as 0.
		if (aValue < 0)
			aValue= 0;
		if (aValue > 100)
			aValue= 100;

		if (fAnimatedRotation == aValue)
			return;

		fAnimatedRotation = aValue;
		invalidateBoundsInParent();
	}
	
	public final void setTransparent(boolean aTransparent) {
		if (fTransparent != aTransparent) {
			fTransparent= aTransparent;
			invalidateBoundsInParent();
		}
	}

	public final void setIconInset(int aIconInset) {
		if (fIconInset != aIconInset) {
			fIconInset= aIconInset;
			invalidateBoundsInParent();
		}
	}
	
	@Override
	public void paint(GC aGC, Color fillColor, Color textColor, Rectangle aRectangle, int aStyle) {
		// The icon shrinks to fit short rectangles; with an icon scale of 1, a height of 10 gives
		// a 10-pixel icon instead of 14.
		int iconSize= Math.min(kIconSize, aRectangle.height);
		
		Rectangle iconRect= new Rectangle(0, 0, iconSize, iconSize);
		int labelX;

		switch (fDirection) {
		case LABEL_LEFT_OF_ICON:
			iconRect.x = aRectangle.x + aRectangle.width - iconSize - kMargin;
			// Adding 1 before halving rounds the centering offset up; a height of 20 and an icon
			// of 14 give (20 - 14 + 1) / 2 = 3.
			iconRect.y = aRectangle.y + (aRectangle.height - iconSize + 1) / 2;
			labelX= aRectangle.x + kMargin;
			break;
		case LABEL_BELOW_ICON:
			iconRect.x = aRectangle.x + (aRectangle.width - iconSize + 1) / 2;
			iconRect.y = aRectangle.y + kMargin;
			labelX= iconRect.x;
			break;
		case LABEL_RIGHT_OF_ICON:
		default:
			iconRect.x = aRectangle.x + kMargin;
			iconRect.y = aRectangle.y + (aRectangle.height - iconSize + 1) / 2;
			labelX= iconRect.x + iconSize + kSpacing;
		}
		
		Color darkTextColor;
		Color darkFillColor;

		// Bit 1 of aStyle marks rollover: text drops to 80% and fill to 90%, so a red of 200
		// becomes 160 for text and 180 for fill. Otherwise plain copies are made, so both colors
		// can be disposed the same way at the end.
		if ((aStyle & 1) != 0) {
			// darken text and fill colors on rollover
			darkTextColor = new Color(aGC.getDevice(), textColor.getRed() * 8 / 10, 
					textColor.getGreen() * 8 / 10, textColor.getBlue() * 8 / 10);
			darkFillColor = new Color(aGC.getDevice(), fillColor.getRed() * 9 / 10, 
					fillColor.getGreen() * 9 / 10, fillColor.getBlue() * 9 / 10);
		} else {
			darkTextColor = new Color(aGC.getDevice(), textColor.getRed(), 
					textColor.getGreen(), textColor.getBlue());
			darkFillColor = new Color(aGC.getDevice(), fillColor.getRed(), 
					fillColor.getGreen(), fillColor.getBlue());
		}

		aGC.setBackground(darkFillColor);
		aGC.setForeground(darkTextColor);

		// With kIconSize 14 this is 14 / 4 = 3 pixels plus fIconInset.
		int iconInset = kIconSize / 4 + fIconInset;
		// A filled circle is painted behind the icon when the button is not transparent or any
		// style bit is set. The 2-pixel round-capped pen set here applies to every icon.
		if (fDirection != Direction.LABEL_BELOW_ICON || fAnimatedRotation == 100) {
			// the icon is drawn only when the rotation animation is complete
			if (!fTransparent || aStyle != 0	)
				paintBackground(aGC, iconRect, aStyle);
			aGC.setLineWidth(2);
			aGC.setLineCap(SWT.CAP_ROUND);
			switch (fIconType) {
			case ARROW_LEFT:
				paintArrowLeft(aGC, iconRect, aStyle, iconInset);
				break;
			case ARROW_RIGHT:
				paintArrowRight(aGC, iconRect, aStyle, iconInset);
				break;
			case ARROW_UP:
				paintArrowUp(aGC, iconRect, aStyle, iconInset);
				break;
			case ARROW_DOWN:
				paintArrowDown(aGC, iconRect, aStyle, iconInset);
				break;
			case MINIMIZE:
				paintMinimize(aGC, iconRect, aStyle, iconInset);
				break;
			case MAXIMIZE:
				paintMaximize(aGC, iconRect, aStyle, iconInset);
				break;
			case FULLSCREEN:
				paintFullscreen(aGC, iconRect, aStyle, iconInset);
				break;
			case CLOSE:
				paintClose(aGC, iconRect, aStyle, iconInset);
				break;
			}
		}

		if (fLabel != null) {
			aGC.setBackground(darkFillColor);
			aGC.setForeground(darkTextColor);
			Point size= aGC.stringExtent(fLabel);
			if (fDirection == Direction.LABEL_BELOW_ICON) {
				// The origin is moved so the label centers on its current width, which blends from
				// size.x at 0% to size.y at 100%. The y offset adds the icon, the spacing and
				// size.x in step with the rotation, because text turned -90 degrees runs upward
				// from its origin. At 100 the origin sits at rect.y + kMargin + iconSize +
				// kSpacing + size.x.
				Transform transform = new Transform(aGC.getDevice());
				transform.translate(aRectangle.x + (aRectangle.width - (size.x*(100-fAnimatedRotation) + size.y*fAnimatedRotation) / 100) / 2, 
						aRectangle.y + kMargin + ((iconSize + kSpacing) * fAnimatedRotation) / 100 + (size.x * fAnimatedRotation) / 100);
				transform.rotate(-90 * fAnimatedRotation / 100);
				aGC.setAdvanced(true);
				aGC.setTransform(transform);
				aGC.drawString(fLabel, 0, 0);
				// Clears the rotation so later drawing on the same GC is not turned.
				aGC.setTransform(null);
				transform.dispose();
			} else {
				aGC.drawString(fLabel, labelX, aRectangle.y + (aRectangle.height - size.y) / 2);
			}
		}

		// Only the colors created above are disposed; fillColor and textColor belong to the
		// caller.
		darkTextColor.dispose();
		darkFillColor.dispose();
		
	}

	/**
	 * Fills the circle inscribed in the square icon rectangle with the fill color that paint set
	 * as background.
	 */
	private void paintBackground(GC aGC, Rectangle aRectangle, int aStyle) {
		aGC.fillOval(aRectangle.x, aRectangle.y, aRectangle.width, aRectangle.height);
	}

	/**
	 * Draws a chevron whose tip sits at the inset times 4/3 from the left and whose arms end at
	 * the inset times 5/3 from the right. In a 14-pixel square with inset 3, the arms end at x + 9
	 * and the tip is at x + 4, spanning y + 3 to y + 11.
	 */
	private void paintArrowLeft(GC aGC, Rectangle aRectangle, int aStyle, int aIconInset) {
		Path path = new Path(aGC.getDevice());
		path.moveTo(aRectangle.x + aRectangle.width - aIconInset * 5 / 3, aRectangle.y + aIconInset);
		path.lineTo(aRectangle.x + aIconInset * 4 / 3, aRectangle.y + aRectangle.height / 2f);
		path.lineTo(aRectangle.x + aRectangle.width - aIconInset * 5 / 3, aRectangle.y + aRectangle.height - aIconInset);
		aGC.drawPath(path);
		path.dispose();
	}

	/**
	 * Mirror image of paintArrowLeft, with the tip on the right.
	 */
	private void paintArrowRight(GC aGC, Rectangle aRectangle, int aStyle, int aIconInset) {
		Path path = new Path(aGC.getDevice());
		path.moveTo(aRectangle.x + aIconInset * 5 / 3, aRectangle.y + aIconInset);
		path.lineTo(aRectangle.x + aRectangle.width - aIconInset * 4 / 3, aRectangle.y + aRectangle.height / 2f);
		path.lineTo(aRectangle.x + aIconInset * 5 / 3, aRectangle.y + aRectangle.height - aIconInset);
		aGC.drawPath(path);
		path.dispose();
	}

	/**
	 * Same chevron turned so that the tip points down.
	 */
	private void paintArrowDown(GC aGC, Rectangle aRectangle, int aStyle, int aIconInset) {
		Path path = new Path(aGC.getDevice());
		path.moveTo(aRectangle.x + aIconInset, aRectangle.y + aIconInset * 5 / 3);
		path.lineTo(aRectangle.x + aRectangle.width / 2f, aRectangle.y + aRectangle.height - aIconInset * 4 / 3);
		path.lineTo(aRectangle.x + aRectangle.width - aIconInset, aRectangle.y + aIconInset * 5 / 3);
		aGC.drawPath(path);
		path.dispose();
	}

	/**
	 * Same chevron turned so that the tip points up.
	 */
	private void paintArrowUp(GC aGC, Rectangle aRectangle, int aStyle, int aIconInset) {
		Path path = new Path(aGC.getDevice());
		path.moveTo(aRectangle.x + aIconInset, aRectangle.y + aRectangle.height - aIconInset * 5 / 3);
		path.lineTo(aRectangle.x + aRectangle.width / 2f, aRectangle.y + aIconInset * 4 / 3);
		path.lineTo(aRectangle.x + aRectangle.width - aIconInset, aRectangle.y + aRectangle.height - aIconInset * 5 / 3);
		aGC.drawPath(path);
		path.dispose();
	}

	private void paintMinimize(GC aGC, Rectangle aRectangle, int aStyle, int aIconInset) {
		// draw three vertical bars
		int lineInset = aIconInset * 5 / 3;
		// With inset 3 the bars run from y + 5 to y + 9, at x + 3, x + 7 and x + 11.
		aGC.drawLine(aRectangle.x + aIconInset, aRectangle.y + lineInset, 
				aRectangle.x + aIconInset, aRectangle.y + aRectangle.height - lineInset);
		aGC.drawLine(aRectangle.x + aRectangle.width / 2, aRectangle.y + lineInset, 
				aRectangle.x + aRectangle.width / 2, aRectangle.y + aRectangle.height - lineInset);
		aGC.drawLine(aRectangle.x + aRectangle.width - aIconInset, aRectangle.y + lineInset, 
				aRectangle.x + aRectangle.width - aIconInset, aRectangle.y + aRectangle.height - lineInset);
	}

	private void paintMaximize(GC aGC, Rectangle aRectangle, int aStyle, int aIconInset) {
		// draw a rectangle
		int lineInset = aIconInset * 4 / 3;
		// With inset 3, lineInset is 4, giving an 8 by 6 outline in a 14-pixel square.
		aGC.drawRoundRectangle(aRectangle.x + aIconInset, aRectangle.y + lineInset,
				aRectangle.width - 2 * aIconInset, aRectangle.height - 2 * lineInset,
				1, 2);
	}

	private void paintFullscreen(GC aGC, Rectangle aRectangle, int aStyle, int aIconInset) {
		// draw two opposite corners
		int l= aIconInset;
		int is= aIconInset * 4 / 3;
		// Shrinks the passed rectangle in place; paint does not read iconRect after this call.
		// With inset 3 a 14-pixel square becomes a 6-pixel square at offset 4.
		aRectangle.x += is;
		aRectangle.y += is;
		aRectangle.width -= 2 * is;
		aRectangle.height -= 2 * is;
		Path path = new Path(aGC.getDevice());
		// Lower-left corner first, then a new subpath for the upper-right corner, each with arms l
		// pixels long.
		path.moveTo(aRectangle.x, aRectangle.y + aRectangle.height - l);
		path.lineTo(aRectangle.x, aRectangle.y + aRectangle.height);
		path.lineTo(aRectangle.x + l, aRectangle.y + aRectangle.height);
		path.moveTo(aRectangle.x + aRectangle.width - l, aRectangle.y);
		path.lineTo(aRectangle.x + aRectangle.width, aRectangle.y);
		path.lineTo(aRectangle.x + aRectangle.width, aRectangle.y + l);
		aGC.drawPath(path);
		path.dispose();
	}

	private void paintClose(GC aGC, Rectangle aRectangle, int aStyle, int aIconInset) {
		// draw a cross
		int lineInset = aIconInset * 4 / 3;
		// With inset 3 the diagonals run from offset 4 to offset 10 on each axis.
		aGC.drawLine(aRectangle.x + lineInset, aRectangle.y + lineInset, 
				aRectangle.x + aRectangle.width - lineInset, aRectangle.y + aRectangle.height - lineInset);
		aGC.drawLine(aRectangle.x + aRectangle.width - lineInset, aRectangle.y + lineInset, 
				aRectangle.x + lineInset, aRectangle.y + aRectangle.height - lineInset);
	}

	@Override
	public Point getMinimumSize(GC aGC) {
		// The label extent plus kSpacing is swapped for a below-icon label because it is drawn
		// upright. With scale 1 and a 40x15 label, right-of-icon gives 45+14+8 = 67 by max(14,
		// 15)+8 = 23, and below-icon gives 23 by 67.
		if (!fMinSizeValid) {
			if (fLabel != null) {
				fMinSize= aGC.stringExtent(fLabel);
				fMinSize.x += kSpacing;
				if (fDirection == Direction.LABEL_BELOW_ICON) {
					int tmp= fMinSize.x;
					fMinSize.x = fMinSize.y;
					fMinSize.y = tmp;
				}
			}
			else {
				fMinSize.x= 0;
				fMinSize.y= 0;
			}
			if (fDirection == Direction.LABEL_BELOW_ICON) {
				fMinSize.x= Math.max(kIconSize, fMinSize.x) + 2 * kMargin;
				fMinSize.y += kIconSize + 2 * kMargin;
			}
			else {
				fMinSize.x += kIconSize + 2 * kMargin;
				fMinSize.y= Math.max(kIconSize, fMinSize.y) + 2 * kMargin;
			}
		}
		// Returns the cached Point itself, so every caller shares the same object.
		return fMinSize;
	}

}
