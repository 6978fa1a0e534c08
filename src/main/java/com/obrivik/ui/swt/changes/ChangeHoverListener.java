/*
 * Mouse and scroll listener for the paged text editor that drives a hover window describing the
 * text change under the pointer. Mouse moves look up a shown change at or just before the
 * pointer's offset and store it in the hover window if the pointer is within 30 scaled pixels of
 * the change's text. When no change is found, the window closes unless the pointer is near it.
 * Opening happens only in mouseHover, and only if a move or enter has occurred since the last
 * hover. Scrolls rerun the move logic at the cursor and schedule a hover 500 ms later that runs
 * only if no newer scroll has happened.
 */
package com.obrivik.ui.swt.changes;

import com.obrivik.i18n.I18n;
import com.obrivik.text.changes.TextChange;
import com.obrivik.text.changes.TextChangeInfo;
import com.obrivik.text.document.Document;
import com.obrivik.ui.swt.pagedtext.PagedText;
import com.obrivik.ui.swt.pagedtext.ScrollListener;
import com.obrivik.ui.swt.text.PagedTextEditor;
import com.obrivik.ui.swt.text.TextSelection;
import com.obrivik.ui.swt.util.WidgetFactory;

import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

public class ChangeHoverListener implements MouseMoveListener, MouseTrackListener, ScrollListener {

	private final PagedTextEditor fEditor;
	private final ChangeManager fChangeManager;
	private final ChangeHoverWindow fHoverWindow;
	
	/**
	 * Time of the latest scroll in milliseconds, read by the delayed timer to drop stale
	 * callbacks.
	 */
	private long fLastScrollTime;
	/**
	 * Set by moves and enters, cleared by exits and consumed by mouseHover, so one pause opens the
	 * window at most once.
	 */
	private boolean fExpectingHoverEvent = false;

	public ChangeHoverListener(I18n i18n, PagedTextEditor pagedTextEditor, ChangeManager changeManager) {
		fEditor = pagedTextEditor;
		fChangeManager = changeManager;
		
		// Bounds are clamped so a change reaching past the text still maps to valid text. With 40
		// chars, a change 10-50 maps to 10-40, and 45-50 maps to 40-40. The result is converted to
		// display coordinates.
		fHoverWindow = new ChangeHoverWindow(i18n, fEditor, fChangeManager, new ChangeHoverWindow.LocationMapper() {
			
			@Override
			public Rectangle getTextChangeBounds(TextChange rawTextChange) {
				PagedText control = fEditor.getControl();
				int start = rawTextChange.getStart();
				int end = Math.min(rawTextChange.getEnd(), control.getCharCount());
				start = Math.min(start, end);
				Rectangle bounds = control.getTextBounds(start, end);
				Point displayOrigin = control.toDisplay(new Point(bounds.x, bounds.y));
				bounds.x = displayOrigin.x;
				bounds.y = displayOrigin.y;
				return bounds;
			}
		});
	}

	/**
	 * @see org.eclipse.swt.events.MouseMoveListener#mouseMove(org.eclipse.swt.events.MouseEvent)
	 */
	@Override
	public void mouseMove(MouseEvent e) {
		mouseMove(new Point(e.x, e.y), false);
	}
	
	private void mouseMove(Point location, boolean isScroll) {
		// Set before the early returns so a later hover still counts even when no change is picked
		// here.
		fExpectingHoverEvent = true;

		if (!fChangeManager.getShowChangeHoverWindow()) {
			return;
		}
		
		PagedText control = fEditor.getControl();
		TextSelection selection = fEditor.getSelection();

		TextChange selectedTextChange = fChangeManager.getCurrentChange();
		
		// Keeps the window as is when it already holds the current change and the selection covers
		// exactly that change.
		if (selectedTextChange != null && selectedTextChange == fHoverWindow.getChange()
				&& selection.getStart() == selectedTextChange.getStart()
				&& selection.getEnd() == selectedTextChange.getEnd()) {
			// The hover window already shows the selected text change
			return;
		}

		int offset = control.getOffsetAtLocation(location);		
		if (!setOffset(offset, control, location, selection)) {
			// We didn't set a new text change.
			// If we are outside the hover window bounds, close, unset the text change
			boolean containedLocation = false;
			// During a scroll the near-window test is skipped, so the window closes whenever no
			// change is found.
			if (!isScroll) {
				Rectangle hoverBounds = fHoverWindow.getBounds();
				if (hoverBounds != null) {
					// Add margins around the hover window bounds
					int MARGIN = WidgetFactory.getScaledSize(70);
					hoverBounds.x -= MARGIN;
					hoverBounds.y -= MARGIN;
					hoverBounds.width += MARGIN * 2;
					hoverBounds.height += MARGIN * 2;
					
					// Compute whether hoverBounds contains our location
					if (hoverBounds.contains(control.toDisplay(location))) {
						containedLocation = true;
					}
				}
			}
			if (!containedLocation) {
				fHoverWindow.close();
				fHoverWindow.setTextChange(null);
			}
		}
	}

	private boolean setOffset(int offset, PagedText control, Point cursorLocation,
			TextSelection selection) {
		
		// Returning false here lets the caller close the window while the pointer is over the
		// selection.
		if (selection.contains(offset)) {
			// We don't set a hover offset if we're over the text selection
			return false;
		}
		
		Document doc = fEditor.getDocument();
		if (doc == null) {
			return false;
		}
		
		TextChange textChange = changeAtOffset(offset, doc);
		if (textChange != null) {
			int dist = distanceToChangeBounds(control, textChange, cursorLocation);
			if (dist > WidgetFactory.getScaledSize(30)) {
				// Too far away
				textChange = null;
			}
		}
		
		if (textChange == null) {
			return false;
		}
		
		fHoverWindow.setTextChange(textChange);
		return true;
	}

	private TextChange changeAtOffset(int offset, Document doc) {
		// Try offset first
		int count = doc.getTextLength();
		// Checks the character under the pointer first, then the one before it, so a pointer just
		// past a change still finds it. For a change ending at char 14, offset 15 matches through
		// char 14.
		if (offset >= 0 && offset < count) {
			TextChangeInfo changeInfo = doc.textChangeInfoAt(offset);
			if (fChangeManager.showTextChange(changeInfo)) {
				return doc.textChangeAt(offset);
			}
		}

		// Then try offset - 1
		if (offset - 1 >= 0 && offset - 1 < count) {
			TextChangeInfo changeInfo = doc.textChangeInfoAt(offset - 1);
			if (fChangeManager.showTextChange(changeInfo)) {
				return doc.textChangeAt(offset - 1);
			}
		}
		
		return null;
	}
	
	private int distanceToChangeBounds(PagedText control, TextChange change, Point cursorLocation) {
		// MAX_VALUE always exceeds the distance threshold in setOffset, so such a change is
		// rejected.
		if (change.getEnd() > control.getCharCount()) {
			// The change extends beyond the current text
			return Integer.MAX_VALUE;
		}
		
		Rectangle bounds = control.getTextBounds(change.getStart(), change.getEnd());
		// dx and dy stay zero when the cursor lies within the bounds along that axis, giving the
		// distance to the rectangle edge. With bounds x 100-160, y 20-35 and cursor (170,50): dx
		// is 10, dy is 15, and the distance is 18, within 30.
		int dx = 0;
		if (cursorLocation.x < bounds.x) {
			dx = bounds.x - cursorLocation.x;
		} else if (cursorLocation.x > bounds.x + bounds.width) {
			dx = cursorLocation.x - (bounds.x + bounds.width);
		}
		
		int dy = 0;
		if (cursorLocation.y < bounds.y) {
			dy = bounds.y - cursorLocation.y;
		} else if (cursorLocation.y > bounds.y + bounds.height) {
			dy = cursorLocation.y - (bounds.y + bounds.height);
		}
		
		return (int)Math.sqrt(dx * dx + dy * dy);
	}

	/**
	 * @see org.eclipse.swt.events.MouseTrackListener#mouseEnter(org.eclipse.swt.events.MouseEvent)
	 */
	@Override
	public void mouseEnter(MouseEvent e) {
		fExpectingHoverEvent = true;
	}

	/**
	 * @see org.eclipse.swt.events.MouseTrackListener#mouseExit(org.eclipse.swt.events.MouseEvent)
	 */
	@Override
	public void mouseExit(MouseEvent e) {
		fExpectingHoverEvent = false;
		
		// Keep the hover window open while the mouse is over it
		boolean mouseIsInHoverWindow = fHoverWindow.isShellUnderMouse();
		if (!mouseIsInHoverWindow) {
			fHoverWindow.close();
		}
	}

	/**
	 * @see org.eclipse.swt.events.MouseTrackListener#mouseHover(org.eclipse.swt.events.MouseEvent)
	 */
	@Override
	public void mouseHover(MouseEvent event) {
		mouseHover();
	}
	
	private void mouseHover() {
		if (!fExpectingHoverEvent) {
			return;
		}
		fExpectingHoverEvent = false;
		
		if (!fChangeManager.getShowChangeHoverWindow()) {
			return;
		}
		
		Control control = fEditor.getControl();
		if (control == null || control.isDisposed()) {
			return;
		}
		
		// Ensure the active shell is the editor's shell
		if (control.getDisplay().getActiveShell() != control.getShell()) {
			return;
		}
		
		// Opens whatever change the last move stored; null means none was in reach.
		TextChange change = fHoverWindow.getChange();
		if (change != null) {
			fHoverWindow.open(change);
		}
	}


	/**
	 * @see com.obrivik.ui.swt.pagedtext.ScrollListener#controlScrolled(org.eclipse.swt.widgets.Control, int, int)
	 */
	@Override
	public void controlScrolled(Control control, int dx, int dy) {
		// Only show the hover window once no scroll has happened for 500 ms
		Point editorPoint = control.toControl(control.getDisplay().getCursorLocation());
		mouseMove(editorPoint, true);
		fLastScrollTime = System.currentTimeMillis();
		Display display = control.getDisplay();
		display.timerExec(500, new Runnable() {
			@Override
			public void run() {
				// Each scroll schedules its own timer, and only the one 500 ms after the final
				// scroll passes. For scrolls at 0 and 300 ms, the timer at 500 sees 200 and skips;
				// the one at 800 sees 500 and proceeds.
				long durationSinceLastScroll = System.currentTimeMillis() - fLastScrollTime;
				if (durationSinceLastScroll < 500) {
					// New scroll event, don't process
					return;
				}
				// Passes the expectation check because the scroll's mouseMove set the flag.
				mouseHover();
			}
		});
	}
}
