/*
 * Shows one script element as a tab in the vertical tab view. The tab's label is the element's
 * enumeration label, and its tool tip is built from the element's outline. updateLabel caches the
 * label and only asks the parent to relayout and refresh tool tips when the text really changes.
 * Painting depends on the state bits passed in, and a mouse-up forwarded by the view selects the
 * element through the selection provider.
 */
package com.obrivik.ui.swt.mainpanels.text.ancestor_text;

import com.obrivik.edit.ScriptElementSelectionListener;
import com.obrivik.edit.ScriptElementSelectionProvider;
import com.obrivik.i18n.I18n;
import com.obrivik.model.OutlineExtractor;
import com.obrivik.model.ScriptElement;
import com.obrivik.ui.swt.Messages;
import com.obrivik.ui.swt.util.CompositePartContainer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;

public class ParentElementTab extends KineticTabView.Tab
{
	private final ScriptElement fElement;
	private final ScriptElementSelectionProvider fSelectionProvider;
	private final OutlineExtractor fOutlineExtractor;
	private String fLabel;

	private static final int kHMargin = 5;
	private static final int kVMargin = 3;

	public ParentElementTab(CompositePartContainer container,
		ScriptElement element, ScriptElementSelectionProvider selectionProvider,
		OutlineExtractor extractor)
	{
		super(container);

		fElement = element;
		fSelectionProvider = selectionProvider;
		fOutlineExtractor = extractor;
		// Starting from an empty string lets the equals check in updateLabel run on the first
		// call. If the first label is also empty, no relayout or tool tip update happens.
		fLabel = "";
		updateLabel();
	}

	public final void updateLabel()
	{
		final String label = fElement.getEnumerationLabel();
		// An unchanged label skips the parent layout invalidation, which would otherwise reset the
		// view's cached size.
		if (fLabel.equals(label)) {
			return;
		}

		fLabel = label;
		invalidateParentLayout();
		fParent.toolTipTextChanged(this);
	}

	@Override
	public String getToolTipText()
	{
		final I18n i18n = fElement.getI18n();

		final String scene_text = fOutlineExtractor.getOutline(fElement);
		final String scene_synopsis_label = i18n.format(Messages.TEXTS_ELEMENT_OUTLINE_TOOL_TIP_PATTERN);

		String text;
		if (scene_text.length() == 0) {
			text = i18n.format(Messages.TEXTS_EMPTY_OUTLINE_TOOL_TIP);
		} else {
			text = scene_text;
		}
		// The pattern's %Element% and %Outline% placeholders are filled in. A blank outline is
		// replaced by the empty-outline message.
		return scene_synopsis_label.replace("%Element%", fLabel)
			.replace("%Outline%", text);
	}

	@Override
	public Point getMinimumSize(GC gc)
	{
		// Margins are added on both sides. For example, a 40x12 text extent becomes 50x18.
		Point size = gc.stringExtent(fLabel);
		size.x += 2 * kHMargin;
		size.y += 2 * kVMargin;
		return size;
	}

	@Override
	protected void paint(GC gc, Color bgColor, Color fgColor, Rectangle bounds, Event event, int state)
	{
		Color tmpColor = null;
		// Each channel is scaled to 70%, so a red of 200 becomes 140. This colour is disposed at
		// the end of paint.
		Color darkerColor = new Color(gc.getDevice(), bgColor.getRed() * 7 / 10,
			bgColor.getGreen() * 7 / 10, bgColor.getBlue() * 7 / 10);
		gc.setForeground(darkerColor);

		// The active tab gets a plain white fill and black text, with no right border or shadow.
		if ((state & kActive) != 0) {
			bgColor = Display.getCurrent().getSystemColor(SWT.COLOR_WHITE);
			gc.setBackground(bgColor);
			gc.fillRectangle(bounds.x, bounds.y, bounds.width, bounds.height);

			gc.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_BLACK));
		} else {
			gc.drawLine(bounds.x + bounds.width - 1, bounds.y, bounds.x
				+ bounds.width - 1, bounds.y + bounds.height - 1);

			// This blends the background toward white as (c+510)/3, so a channel of 200 becomes
			// 236.
			tmpColor = new Color(gc.getDevice(), (bgColor.getRed() + 256 + 254) / 3,
				(bgColor.getGreen() + 256 + 254) / 3, (bgColor.getBlue() + 256 + 254) / 3);
			gc.setBackground(tmpColor);
			gc.fillRectangle(bounds.x, bounds.y, bounds.width - 1, bounds.height);

			// Tabs after the active tab get a shadow on top, the others a
			// shadow at the bottom.
			drawShadow(gc, bounds, !getIsBeforeActiveTab());

			Color fgColor2;
			if ((state & kHovered) != 0) {
				fgColor2 = Display.getCurrent().getSystemColor(SWT.COLOR_BLACK);
			} else {
				fgColor2 = Display.getCurrent().getSystemColor(SWT.COLOR_DARK_GRAY);
			}
			gc.setForeground(fgColor2);
		}

		gc.drawString(fLabel, bounds.x + kHMargin, bounds.y + kVMargin, true);

		// The background is reset before the temporary colour is disposed, so the GC is not left
		// holding a disposed colour.
		if (tmpColor != null) {
			gc.setBackground(bgColor);
			tmpColor.dispose();
		}
		darkerColor.dispose();
	}

	@Override
	public void mouseUp()
	{
		fSelectionProvider.selectElement(fElement, ScriptElementSelectionListener.kLockTextLevel);
	}
}
