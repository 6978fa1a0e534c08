/*
 * Draws a small clickable title-bar item made of a vector icon, picked by IconType, and an
 * optional text label, and runs its IAction on mouse down. The setters change one field each and
 * then ask the parent to relayout (size-affecting changes) or repaint (looks-only changes). paint
 * places the icon by Direction, derives hover colours, draws the background disc and icon, then
 * the label. getMinimumSize sizes the same layout from text extent, icon size and margins.
 * fAnimatedRotation blends a below-icon label between horizontal and vertical; the icon is painted
 * only at full rotation.
 */
package com.obrivik.ui.swt.mainpanels;

import com.obrivik.ui.swt.icons.IconFactory;
import com.obrivik.ui.swt.util.CompositePartContainer;

import org.eclipse.jface.action.IAction;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Path;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.Region;
import org.eclipse.swt.graphics.Transform;
import org.eclipse.swt.widgets.Event;

public class PanelButton extends PanelTitleViewItem
{
	// Types of buttons available, each of which builds an icon for that type on the fly
	public enum IconType { 
		ARROW_LEFT,
		ARROW_RIGHT,
		ARROW_UP,
		ARROW_DOWN,
		MINIMIZE,
		MAXIMIZE,
		FULLSCREEN,
		CLOSE,
		GEAR,
		DOUBLE_ARROW_RIGHT,
		ACCEPT,
		REJECT,
		DUPLICATE,
		LOCK_OPEN,
		LOCK_CLOSED
	};

	public enum Direction {
		LABEL_LEFT_OF_ICON,
		LABEL_RIGHT_OF_ICON,
		LABEL_BELOW_ICON
	};

	// Data members
    private IAction fAction;
    private String fLabel;
	private IconType fIconType;
	private Direction fDirection;
    private int fIconInset;
    /**
     * Returned directly by getMinimumSize, so callers receive this field's instance rather than a
     * copy.
     */
    private Point fMinSize;
    /**
     * Cleared by setLabel and setDirection so that getMinimumSize recomputes fMinSize.
     */
    private boolean fMinSizeValid;
    private boolean fTransparent;
    private int fAnimatedRotation;			// 0 = totally horizontal, 100 = totally vertical, in between supported too

    // Constants
	final static int kIconSize = 14 * IconFactory.getIconScale();
	final static int kMargin = 3 * IconFactory.getIconScale();
	final static int kSpacing = 5 * IconFactory.getIconScale();

    // Methods
	public PanelButton(CompositePartContainer container, IAction action, IconType type, Direction direction) {
		super(container);

		fAction = action;
		fMinSize = new Point(0, 0);
		fLabel = null;
		fMinSizeValid = false;
		fIconType = type;
		fDirection = direction;
		fIconInset = 0;
		fTransparent = true;
   		// Starting at 100 means a below-icon label is drawn fully rotated and the icon is painted.
   		fAnimatedRotation = 100;
	}

	@Override public void mouseDown() {
		// With no action a click does nothing.
		if (fAction != null) {
			// Run the action when the button is clicked
			fAction.run();
		}
	}

    @Override public String getToolTipText() {
    	if (fAction != null) {
    		return fAction.getToolTipText();
    	}
    	
    	return null;
    }

	/**
	 * The action affects neither size nor drawing, so nothing is invalidated.
	 */
	public void setAction(IAction action) {
		if (fAction == action)
			return;
		fAction = action;
	}

	public final IAction getAction() {
		return fAction;
	}

	/**
	 * getMinimumSize never reads the icon type, so a repaint is enough and layout is left alone.
	 */
	public final void setIconType(IconType iconType) {
		if (fIconType == iconType)
			return;
		fIconType = iconType;
		invalidateBoundsInParent();
	}

	public final void setLabel(String label) {
		// Null-safe equality test, so setting the same text or null twice does no work.
		if ((fLabel != null && fLabel.equals(label)) ||
			(fLabel == null && label == null))
			return;
		fLabel = label;
		fMinSizeValid = false;
		invalidateParentLayout();
	}

	public final void setDirection(Direction direction) {
		if (fDirection == direction)
			return;
		fDirection = direction;
		// Without a label every direction gives the same minimum size, e.g. kIconSize + 2*kMargin
		// both ways, so layout is only redone when a label exists.
		if (fLabel != null) {
			fMinSizeValid = false;
			invalidateParentLayout();
		}
	}

	public final void setAnimatedRotation(int rotation) {
		// Clamps into 0..100, so 150 is stored as 100 and -5 as 0.
		if (rotation < 0)
			rotation = 0;
		if (rotation > 100)
			rotation = 100;

		if (fAnimatedRotation == rotation)
			return;
		fAnimatedRotation = rotation;
		invalidateBoundsInParent();
	}

	public final void setTransparent(boolean transparent) {
		if (fTransparent != transparent) {
			fTransparent = transparent;
			invalidateBoundsInParent();
		}
	}

	public final void setIconInset(int inset) {
		if (fIconInset != inset) {
			fIconInset = inset;
			invalidateBoundsInParent();
		}
	}

	@Override public void paint(GC gc, Color background, Color foreground, Rectangle bounds, Event e, int state) {
		// Shrinks the icon to fit short bounds, e.g. bounds height 10 gives a 10x10 icon instead
		// of 14x14.
		int iconSize = Math.min(kIconSize, bounds.height);
		Rectangle iconRect = new Rectangle(0, 0, iconSize, iconSize);
		int labelX;

		switch (fDirection) {
			case LABEL_LEFT_OF_ICON:
				iconRect.x = bounds.x + bounds.width - iconSize - kMargin;
				// The +1 rounds the centring offset up: height 20 with a 14 icon gives (20-14+1)/2
				// = 3.
				iconRect.y = bounds.y + (bounds.height - iconSize + 1) / 2;
				labelX = bounds.x + kMargin;
				break;

			case LABEL_BELOW_ICON:
				iconRect.x = bounds.x + (bounds.width - iconSize + 1) / 2;
				iconRect.y = bounds.y + kMargin;
				labelX = iconRect.x;
				break;

			case LABEL_RIGHT_OF_ICON:
			default:
				iconRect.x = bounds.x + kMargin;
				iconRect.y = bounds.y + (bounds.height - iconSize + 1) / 2;
				labelX = iconRect.x + iconSize + kSpacing;
				break;
		}

		Color fgColor, bgColor;

		// Hover darkens foreground to 80% and background to 90% per channel, e.g. red 200 becomes
		// 160 and 180.
		if ((state & kHovered) != 0) {
			fgColor = new Color(gc.getDevice(), foreground.getRed() * 8 / 10, foreground.getGreen() * 8 / 10, foreground.getBlue() * 8 / 10);
			bgColor = new Color(gc.getDevice(), background.getRed() * 9 / 10, background.getGreen() * 9 / 10, background.getBlue() * 9 / 10);
		} else {
			// Copies are made even when not hovered so both colours can be disposed
			// unconditionally at the end of paint.
			fgColor = new Color(gc.getDevice(), foreground.getRed(), foreground.getGreen(), foreground.getBlue());
			bgColor = new Color(gc.getDevice(), background.getRed(), background.getGreen(), background.getBlue());
		}

		gc.setBackground(bgColor);
		gc.setForeground(fgColor);

		// Determine the inset of the icon from our built-in minimum inset
		int inset = kIconSize / 4 + fIconInset;

		// While a below-icon label is mid-animation the icon is skipped and only the label is
		// drawn.
		if (fDirection != Direction.LABEL_BELOW_ICON || fAnimatedRotation == 100) {
			if ((e.stateMask & SWT.BUTTON_MASK) == 0) {
				// Remove the "pressed" state if no button is down
				state &= ~2;
			}

			// A transparent button shows its disc only when some state bit is still set after the
			// pressed bit is cleared.
			if (!fTransparent || state != 0) {
				// Draw the button background
				paintBackground(gc, iconRect, state);
			}

			// Draw the icon
			final int kButtonLineSize = 2;
			// Line width 2 with round caps is shared by all icon painters; paintGear changes these
			// itself.
			gc.setLineWidth(kButtonLineSize);
			gc.setLineCap(SWT.CAP_ROUND);

			switch (fIconType) {
				case ARROW_LEFT:
					paintArrowLeft(gc, iconRect, state, inset);
					break;
					
				case ARROW_RIGHT:
					paintArrowRight(gc, iconRect, state, inset);
					break;
					
				case ARROW_UP:
					paintArrowUp(gc, iconRect, state, inset);
					break;
					
				case ARROW_DOWN:
					paintArrowDown(gc, iconRect, state, inset);
					break;
					
				case MINIMIZE:
					paintMinimize(gc, iconRect, state, inset);
					break;
					
				case MAXIMIZE:
					paintMaximize(gc, iconRect, state, inset);
					break;
					
				case FULLSCREEN:
					paintFullscreen(gc, iconRect, state, inset);
					break;
					
				case CLOSE:
					paintClose(gc, iconRect, state, inset);
					break;
					
				case GEAR:
					paintGear(gc, iconRect, state, inset);
					break;
					
				case DOUBLE_ARROW_RIGHT:
					paintDoubleArrowRight(gc, iconRect, state, inset);
					break;
					
				case DUPLICATE:
					paintDuplicate(gc, iconRect, state, inset, kButtonLineSize);
					break;
					
				case LOCK_OPEN:
					paintLock(gc, iconRect, state, inset, kButtonLineSize, true);
					break;

				case LOCK_CLOSED:
					paintLock(gc, iconRect, state, inset, kButtonLineSize, false);
					break;

				case ACCEPT:
					paintAccept(gc, iconRect, state, inset);
					break;
					
				// REJECT reuses the close cross.
				case REJECT:
					paintClose(gc, iconRect, state, inset);
					break;
			}
		}
		
		if (fLabel != null) {
			gc.setBackground(bgColor);
			gc.setForeground(fgColor);
			Point labelSize = gc.stringExtent(fLabel);

			if (fDirection == Direction.LABEL_BELOW_ICON) {
				Transform transform = new Transform(gc.getDevice());
				// The x offset centres a width that blends from the text width at 0 to the text
				// height at 100. The y offset puts the origin below the icon and one text-width
				// further down, because after the -90 degree turn the text runs upward from the
				// origin. Example with a 40x12 label at 100: x = bounds.x + (bounds.width - 12)/2,
				// y = bounds.y + kMargin + iconSize + kSpacing + 40.
				transform.translate(
					bounds.x + (bounds.width - ((labelSize.x * (100 - fAnimatedRotation) + labelSize.y * fAnimatedRotation) / 100)) / 2,
					bounds.y + kMargin + ((iconSize + kSpacing) * fAnimatedRotation / 100) + (labelSize.x * fAnimatedRotation / 100));
				transform.rotate(-90 * fAnimatedRotation / 100);
				// SWT transforms need advanced graphics.
				gc.setAdvanced(true);
				gc.setTransform(transform);
				gc.drawString(fLabel, 0, 0);
				// Resets the transform so later drawing on this GC is not rotated.
				gc.setTransform(null);
				transform.dispose();
			} else {
				// Vertically centres the text in the bounds.
				gc.drawString(fLabel, labelX, bounds.y + (bounds.height - labelSize.y) / 2);
			}
		}
		
		fgColor.dispose();
		bgColor.dispose();
	}

	private void paintBackground(GC gc, Rectangle b, int state) {
		// Fills a circle in whatever background colour paint set on the GC (bgColor).
		gc.fillOval(b.x, b.y, b.width, b.height);
	}

	private void paintArrowLeft(GC gc, Rectangle b, int state, int inset) {
		Path path = new Path(gc.getDevice());
		// Chevron pointing left: the two ends are 5/3 inset from the right edge and the tip is 4/3
		// inset from the left, at the exact vertical centre (float). With inset 3 these are 5 and
		// 4 pixels.
		path.moveTo(b.x + b.width - inset * 5 / 3, b.y + inset);
		path.lineTo(b.x + inset * 4 / 3, b.y + b.height / 2.0f);
		path.lineTo(b.x + b.width - inset * 5 / 3, b.y + b.height - inset);
		gc.drawPath(path);
		path.dispose();
	}

	private void paintArrowRight(GC gc, Rectangle b, int state, int inset) {
		Path path = new Path(gc.getDevice());
		path.moveTo(b.x + inset * 5 / 3, b.y + inset);
		path.lineTo(b.x + b.width - inset * 4 / 3, b.y + b.height / 2.0f);
		path.lineTo(b.x + inset * 5 / 3, b.y + b.height - inset);
		gc.drawPath(path);
		path.dispose();
	}

	private void paintDoubleArrowRight(GC gc, Rectangle b, int state, int inset) {
		Path path = new Path(gc.getDevice());
		// Two right chevrons: the first spans x offsets inset..width-2*inset, the second is
		// shifted 4/3 inset further right.
		path.moveTo(b.x + inset * 3 / 3, b.y + inset);
		path.lineTo(b.x + b.width - inset * 6 / 3, b.y + b.height / 2.0f);
		path.lineTo(b.x + inset * 3 / 3, b.y + b.height - inset);
		path.moveTo(b.x + inset * 7 / 3, b.y + inset);
		path.lineTo(b.x + b.width - inset * 2 / 3, b.y + b.height / 2.0f);
		path.lineTo(b.x + inset * 7 / 3, b.y + b.height - inset);
		gc.drawPath(path);
		path.dispose();
	}

	private void paintArrowDown(GC gc, Rectangle b, int state, int inset) {
		Path path = new Path(gc.getDevice());
		path.moveTo(b.x + inset, b.y + inset * 5 / 3);
		path.lineTo(b.x + b.width / 2.0f, b.y + b.height - inset * 4 / 3);
		path.lineTo(b.x + b.width - inset, b.y + inset * 5 / 3);
		gc.drawPath(path);
		path.dispose();
	}

	private void paintArrowUp(GC gc, Rectangle b, int state, int inset) {
		Path path = new Path(gc.getDevice());
		path.moveTo(b.x + inset, b.y + b.height - inset * 5 / 3);
		path.lineTo(b.x + b.width / 2.0f, b.y + inset * 4 / 3);
		path.lineTo(b.x + b.width - inset, b.y + b.height - inset * 5 / 3);
		gc.drawPath(path);
		path.dispose();
	}

	private void paintMinimize(GC gc, Rectangle b, int state, int inset) {
		// Three vertical bars at the left inset, the centre and the right inset, each shortened by
		// 5/3 inset at top and bottom.
		int vInset = inset * 5 / 3;
		gc.drawLine(b.x + inset, b.y + vInset, b.x + inset, b.y + b.height - vInset);
		gc.drawLine(b.x + b.width / 2, b.y + vInset, b.x + b.width / 2, b.y + b.height - vInset);
		gc.drawLine(b.x + b.width - inset, b.y + vInset, b.x + b.width - inset, b.y + b.height - vInset);
	}

	private void paintMaximize(GC gc, Rectangle b, int state, int inset) {
		int vInset = inset * 4 / 3;
		// One rounded rectangle, with a taller vertical inset (4/3) than horizontal.
		gc.drawRoundRectangle(b.x + inset, b.y + vInset, b.width - inset * 2, b.height - vInset * 2, 1, 2);
	}

	private void paintFullscreen(GC gc, Rectangle b, int state, int inset) {
		int tipSize = inset, outset = inset * 4 / 3;
		// Shrinks the caller's iconRect in place by 4/3 inset per side; paint does not read
		// iconRect after the icon switch. The two corner brackets then have arms tipSize long.
		b.x += outset;
		b.y += outset;
		b.width -= outset * 2;
		b.height -= outset * 2;
		Path path = new Path(gc.getDevice());
		// Lower left
		path.moveTo(b.x, b.y + b.height - tipSize);
		path.lineTo(b.x, b.y + b.height);
		path.lineTo(b.x + tipSize, b.y + b.height);
		// Upper right
		path.moveTo(b.x + b.width - tipSize, b.y);
		path.lineTo(b.x + b.width, b.y);
		path.lineTo(b.x + b.width, b.y + tipSize);
		gc.drawPath(path);
		path.dispose();
	}

	private void paintClose(GC gc, Rectangle b, int state, int inset) {
		// Enlarges the inset to 4/3 so the cross sits inside the disc; with inset 3 the arms stop
		// 4 pixels from each edge.
		inset = inset * 4 / 3;
		gc.drawLine(b.x + inset, b.y + inset, b.x + b.width - inset, b.y + b.height - inset);
		gc.drawLine(b.x + b.width - inset, b.y + inset, b.x + inset, b.y + b.height - inset);
	}

	private void paintGear(GC gc, Rectangle b, int state, int inset) {
		// A thick dashed ring forms the teeth and a thinner solid ring sits inside it. Dash is
		// cleared and width reset to 2, but the cap stays flat for later drawing on this GC.
		gc.setLineDash(new int[] { 3, 3 });
		gc.setLineWidth(3);
		gc.setLineCap(SWT.CAP_FLAT);
		gc.drawOval(b.x + 1, b.y + 1, b.width - 1 * 2, b.height - 1 * 2);
		gc.setLineWidth(2);
		gc.setLineDash(null);
		gc.drawOval(b.x + 3, b.y + 3, b.width - 3 * 2 + 1, b.height - 3 * 2 + 1);
	}

	private void paintAccept(GC gc, Rectangle b, int state, int inset) {
		// Check mark scaled by s = height/4 around a centre shifted left by inset/2. Height 14
		// gives s = 3 and points (cx-2, cy+1), (cx, cy+3), (cx+3, cy-2).
		int cx = b.x + b.width / 2 - inset / 2;
		int cy = b.y + b.height / 2;
		int s = b.height / 4;
		gc.setLineWidth(2);
		gc.setLineCap(SWT.CAP_ROUND);
		Path path = new Path(gc.getDevice());
		path.moveTo(cx - s * 2 / 3, cy + s / 3);
		path.lineTo(cx, cy + s);
		path.lineTo(cx + s, cy - s * 2 / 3);
		gc.drawPath(path);
		path.dispose();
	}

	private void paintDuplicate(GC gc, Rectangle b, int state, int inset, int lineSize) {
		int vInset = inset * 4 / 3;
		// The offset between the two rectangles is at least lineSize+1, i.e. 3 with the 2-pixel
		// line, so their outlines never merge; with inset 3, inset/2 = 1 loses to 3.
		int diff = Math.max(inset / 2, lineSize + 1);
		Rectangle mostrec = new Rectangle(b.x + inset, b.y + vInset, b.width - inset * 2 - diff + 1, b.height - vInset * 2 - diff + 1);
		Rectangle leastrec = new Rectangle(mostrec.x + diff, mostrec.y + diff, mostrec.width, mostrec.height);

		// Draw mostrec without the part covered by leastrec
		Region region = new Region(gc.getDevice());
		// Clipping to the icon rect minus the front rectangle hides the back outline where the
		// front one overlaps it. The clip is removed before the front is drawn.
		region.add(b);
		region.subtract(leastrec);
		gc.setClipping(region);
		gc.drawRoundRectangle(mostrec.x, mostrec.y, mostrec.width, mostrec.height, 1, 2);
		gc.setClipping((Region)null);
		gc.drawRoundRectangle(leastrec.x, leastrec.y, leastrec.width, leastrec.height, 1, 2);
		region.dispose();
	}

	private void paintLock(GC gc, Rectangle b, int state, int inset, int lineSize, boolean open) {
		int hInset = inset * 4 / 3;
		// The body is filled in the foreground colour by swapping it into the background, which is
		// restored at the end.
		Color saveBg = gc.getBackground();
		gc.setBackground(gc.getForeground());
		gc.fillRoundRectangle(b.x + hInset, b.y + b.height / 2, b.width - hInset * 2, b.height / 2 - inset,
			lineSize, lineSize);
		if (open) {
			// The open shackle arc is nudged right and up and starts at -30 degrees, so it looks
			// lifted. The closed one is a plain half arc from 0 to 180.
			gc.drawArc(b.x + hInset + lineSize * 2, b.y + inset - lineSize, b.width / 2 - (hInset + lineSize) * 2,
				b.height / 2 - inset, -30, 180);
		} else {
			gc.drawArc(b.x + hInset + lineSize, b.y + inset, b.width / 2 - (hInset + lineSize) * 2,
				b.height / 2 - inset, 0, 180);
		}
		gc.setBackground(saveBg);
	}
	
	@Override public Point getMinimumSize(GC gc) {
		if (!fMinSizeValid) {
			// Refresh the minimum size
			if (fLabel != null) {
				// The label extent plus kSpacing is the text's share. For a below-icon label, x
				// and y are swapped because the text is drawn rotated.
				fMinSize = gc.stringExtent(fLabel);
				fMinSize.x += kSpacing;
				if (fDirection == Direction.LABEL_BELOW_ICON) {
					// Swap x/y
					int temp = fMinSize.x;
					fMinSize.x = fMinSize.y;
					fMinSize.y = temp;
				}
			} else {
				fMinSize.x = 0;
				fMinSize.y = 0;
			}
				
			// Example with a 40x12 label at scale 1. Beside the icon: x = 45+14+6 = 65, y =
			// max(14,12)+6 = 20. Below the icon, after the swap to (12,45): x = max(14,12)+6 = 20,
			// y = 45+14+6 = 65.
			if (fDirection == Direction.LABEL_BELOW_ICON) {
				fMinSize.x = Math.max(kIconSize, fMinSize.x) + kMargin * 2;
				fMinSize.y += kIconSize + kMargin * 2;
			} else {
				fMinSize.x += kIconSize + kMargin * 2;
				fMinSize.y = Math.max(kIconSize, fMinSize.y) + kMargin * 2;
			}
		}
		
		return fMinSize;
	}
}
