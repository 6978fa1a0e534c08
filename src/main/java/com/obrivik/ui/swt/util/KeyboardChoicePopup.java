package com.obrivik.ui.swt.util;

import com.obrivik.i18n.I18n;
import com.obrivik.ui.swt.ObriVik;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

/**
 * <p>A popup that allows to select an item from a drop-down menu either by
 * using the mouse or via key shortcuts for every item (given a shortcut has been
 * specified).</p>
 *
 * <p>The popup does not take the full list of items as first argument or with the
 * concrete implementation but rather supports adding them via {@link #addItem(IAction)}
 * or {@link #addSeparatorItem()} calls. The behaviour of the popup can be customized
 * by either passing flags to {@link #open(Shell, Rectangle, int)} or to {@link #open(Control, int)}
 * or by using specific methods. See there for details.</p>
 *
 * <p>It is possible to make some items invisible by overwriting {@link #showItem(IAction, String)}
 * (default is all visible).</p>
 *
 * <p>When the popup is closed, {@link IAction#run()} is called on the
 * {@link IAction} of the selected item.</p>
 *
 * <p>Pure key-based operation can be achieved using {@link #open(Control, int)}
 * using {@link #GRAB_FOCUS} and {@link #BLOCK}.</p>
 */
public class KeyboardChoicePopup {


	public interface PopupListener {
		public void popupOpened(KeyboardChoicePopup aPopup);
		public void popupClosed(KeyboardChoicePopup aPopup);
	}


  private static final Logger sLogger
          = Logger.getLogger(KeyboardChoicePopup.class);


	static class Item {
		IAction action;
		ImageDescriptor image;
		String text;
		char shortcut;
		boolean isSeparator;
	}

	private final I18n fI18n;
	private Shell fShell;
	private KeyboardChoiceView fItemView;
	private ScrolledComposite fContainer;
	private List<Item> fItems;
	private int fInitialSelection;
	private Rectangle fInitialRect;
	private boolean fExactLocation;
	private int fMaxHeight = 0;
	private KeyboardChoiceView.ItemPainter fItemPainter;
	private double fScale = 1.0;
	private final Listener fDeactivateListener;
	private boolean fItemClicked = false;
	private ListenerList fListeners;


	public KeyboardChoicePopup(I18n aI18n) {
		fI18n = aI18n;
		fItems = new ArrayList<Item>();
		fInitialSelection = 0;
		fListeners = new ListenerList(ListenerList.IDENTITY);
		fDeactivateListener = new Listener() {
			@Override
			public void handleEvent(Event e) {
				// Check after a short delay whether the popup has lost
				// the activation and no item was clicked.
				Display.getCurrent().timerExec(250, new Runnable() {
					@Override
					public void run() {
						if ((fShell == null) || (fShell.isDisposed())) {
							return;
						}
						Shell activeShell = Display.getCurrent().getActiveShell();
						if ( (!fItemClicked) && (activeShell != fShell)) {
							cancel();
						}
					}
				});
			}
		};
	}



	// OPENING THE POPUP

	/**
	 * Open the popup with the given creation flags.
	 * @see #open(Shell, Rectangle, int)
	 * @param aControl the control below or above which the popup is placed; its shell is used as the parent shell.
	 * @param aFlags creation flags (any number of them or'ed together, or 0).
	 */
	public final void open(Control aControl, int aFlags) {
		// The bounds are relative to the parent, so only the origin is converted to display
		// coordinates. The size stays as it is.
		Rectangle r = aControl.getBounds();
		Point p = new Point(r.x, r.y);
		p = aControl.getParent().toDisplay(p);
		r.x = p.x;
		r.y = p.y;
		open(aControl.getShell(), r, aFlags);
	}

	/**
	 * Open the popup with the given creation flags.
	 * @param aShell used as the parent shell.
	 * @param aRect the area next to which the popup is placed, in display coordinates.
	 * @param aFlags creation flags (any number of them or'ed together, or 0).
	 */
	public final void open(Shell aShell, Rectangle aRect, int aFlags) {
		// Each flag is a separate bit. Any combination is allowed, and 0 gives a non-blocking
		// popup without focus that eats the closing mouse events.
		boolean closeOnDeactivate = ((aFlags & CLOSE_ON_DEACTIVATE) != 0);
		    // Whether it closes as soon as it deactivates.
		final boolean block = ((aFlags & BLOCK) != 0);
		    // Whether this method returns only after the popup was closed.
		final boolean grabFocus = ((aFlags & GRAB_FOCUS) != 0);
		    // Whether it takes the focus.
		final boolean closeOnMouseDown = ((aFlags & CLOSE_ON_MOUSE_DOWN) != 0);
		    // Whether a click outside the shell on the previously focused
		    // control closes it as well.
		final boolean eatMouseEvents = ((aFlags & DO_NOT_EAT_MOUSE_EVENTS) == 0);
			// Whether mouse events that caused the popup to close should be
			// prevented from further processing.
		fExactLocation = ((aFlags & EXACT_LOCATION) != 0);
			// Whether the popup should preferably be placed below the
			// passed rectangle.

		if (fShell != null) return;
		// This is called only when no popup shell exists yet. A second open() while a shell exists
		// returns just above, after the flags have been read.
		aboutToOpen();
		// Without GRAB_FOCUS the popup never takes the focus, so the previously focused control
		// keeps receiving keys.
		int shellStyle = SWT.ON_TOP;
		if (!grabFocus) {
			shellStyle |= SWT.NO_FOCUS;
		}
		fShell = new Shell(aShell, shellStyle);
		final Display display = fShell.getDisplay();
		final Shell parent = aShell;
		// This is captured before the popup is shown. It is the control that a click may hit
		// without closing the popup.
		final Control focusControl = display.getFocusControl();
		fItemClicked = false;
		final Listener mouseFilter = new Listener() {
			@Override
			public void handleEvent(Event e) {
				// This filter is display-wide, so it sees every mouse event, including ones
				// outside the popup. Setting e.type to SWT.None stops further dispatch of the
				// event.
				if (e.type == SWT.MouseDown) {
					Point displayPoint = display.getCursorLocation();
					if (fShell.getBounds().contains(displayPoint)) {
						// The click happened inside the popup shell, but
						// perhaps not inside the item container.
						Rectangle bounds = fContainer.getBounds();
						Point t = fContainer.toDisplay(bounds.x, bounds.y);
						bounds.x = t.x;
						bounds.y = t.y;
						// The MouseDown only records whether an item was hit. The matching
						// MouseUp, in the else branch, closes the popup so that the selected
						// item's action runs.
						fItemClicked = bounds.contains(displayPoint);
					} else {
						// A click on the control that had the focus keeps the popup open only when
						// the popup is non-blocking, has no focus, and CLOSE_ON_MOUSE_DOWN is not
						// set.
						if ( (!closeOnMouseDown) &&
								   (!block) && (!grabFocus) && (e.widget == focusControl)) {
							return;
						}
						cancel();
					}
					if (eatMouseEvents) {
						e.type = SWT.None;
					}
				} else if (fItemClicked) {
					if (eatMouseEvents) {
						e.type = SWT.None;
					}
					close();
				}
			}
		};
		final Listener keyListener = new Listener() {
			@Override
			public void handleEvent(Event e) {
				if (e.type != SWT.KeyDown) return;
				// The filter can outlive the popup. It removes itself and the mouse filters at the
				// first key after closing.
				if (!isOpen()) {
					try {
						display.removeFilter(SWT.KeyDown, this);
						display.removeFilter(SWT.MouseDown, mouseFilter);
						display.removeFilter(SWT.MouseUp, mouseFilter);
					} catch (Exception exc) {
						// ignore
					}
					return;
				}
				// The key is consumed so that neither the view nor other display filters process
				// it again.
				e.doit = false;
				e.type = SWT.None;
				handleKeyPressed(e);
			}
		};
		// Every filter and listener registered by open() is removed here. Clearing fShell lets a
		// later open() create a new shell.
		fShell.addListener(SWT.Dispose, new Listener() {
			@Override
			public void handleEvent(Event e) {
				display.removeFilter(SWT.MouseDown, mouseFilter);
				display.removeFilter(SWT.MouseUp, mouseFilter);
				display.removeFilter(SWT.KeyDown, keyListener);
				if (parent != null) {
					if (!parent.isDisposed()) {
						parent.removeListener(SWT.Deactivate, fDeactivateListener);
					}
				}
				fShell = null;
				fItemView = null;
			}
		});
		fShell.addListener(SWT.Show, new Listener() {
			@Override
			public void handleEvent(Event e) {
				// The mouse filters are added only once the shell is shown.
				display.addFilter(SWT.MouseDown, mouseFilter);
				display.addFilter(SWT.MouseUp, mouseFilter);
			}
		});
		//
		GridLayout layout = new GridLayout();
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		fShell.setLayout(layout);
		//
		fContainer = new ScrolledComposite(fShell, SWT.V_SCROLL | SWT.NO_FOCUS);
		fContainer.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		//
		fItemView = new KeyboardChoiceView(fContainer, fI18n) {
			@Override
			public boolean wrapSelection() {
				return KeyboardChoicePopup.this.wrapSelection();
			}
			@Override
			public boolean showItem(String aKey) {
				// A localization key is expected here!
				for (Item it : fItems) {
					if (it.text == aKey) {
						return KeyboardChoicePopup.this.showItem(it.action, it.text);
					}
				}
				return false;
			}
		};
		// The font created here belongs to the view and is disposed with it.
		if (fScale != 1) {
			FontData fd = display.getSystemFont().getFontData()[0];
			int h = fd.getHeight();
			// The font only grows. With h=10, a scale of 1.5 gives 15, while a scale of 0.8 gives
			// 8 and stays at 10.
			h = Math.max(h, (int)Math.round(h * fScale));
			final Font f = new Font(fItemView.getDisplay(), new FontData(fd.getName(), h, fd.getStyle()));
			fItemView.setFont(f);
			fItemView.addDisposeListener(new DisposeListener() {
				@Override
				public void widgetDisposed(DisposeEvent aEvent) {
					f.dispose();
				}
			});
		}
		fContainer.setContent(fItemView);
		fContainer.setExpandHorizontal(true);
		fContainer.setExpandVertical(true);
		fContainer.getVerticalBar().setIncrement(20);
		//
		if (closeOnDeactivate) {
			fShell.addListener(SWT.Deactivate, new Listener() {
				@Override
				public void handleEvent(Event aE) {
					cancel();
				}
			});
		}
		if (!grabFocus) {
			// Without focus the popup never becomes active. Deactivation of the parent is then
			// checked after a delay, so that a click on an item does not cancel it.
			parent.addListener(SWT.Deactivate, fDeactivateListener);
		}
		// With BLOCK and CLOSE_ON_DEACTIVATE but no GRAB_FOCUS, the NO_FOCUS popup cannot receive
		// keys itself, so a display filter takes them.
		if (!block || !closeOnDeactivate || grabFocus) {
			// Key events are only filtered display-wide when blocking
			// without focus; otherwise the item view handles them.
			fItemView.addListener(SWT.KeyDown, keyListener);
		} else {
			display.addFilter(SWT.KeyDown, keyListener);
		}
		//
		fItemView.setItemPainter(fItemPainter);
		for (Item it : fItems) {
			addItemToView(it);
		}
		fInitialRect = aRect;
		Point size = fItemView.computeSize(SWT.DEFAULT, SWT.DEFAULT, false);
		Point decorationSize = fShell.getSize();
		Rectangle area = fShell.getClientArea();
		int decorationWidth = decorationSize.x - area.width;
		// The popup is at least as wide as the rectangle it belongs to. For example, a width of
		// 200, decoration of 4 and content of 150 give 196.
		if (aRect.width - decorationWidth > size.x) {
			size.x = aRect.width - decorationWidth;
		}
		positionShell(size);
		// Closing runs the selected action. cancel() sets the selection to -1 beforehand, so no
		// action runs then. The selection is kept for the next open().
		fShell.addListener(SWT.Close, new Listener() {
			@Override
			public void handleEvent(Event aEvent) {
				fInitialSelection = fItemView.getSelection();
				if (fInitialSelection >= 0) {
					Item selItem = fItems.get(fInitialSelection);
					if (selItem.action != null) {
						int style = selItem.action.getStyle();
						// The popup does not toggle check or radio actions itself, so the state is
						// flipped before run().
						if ( (style == IAction.AS_CHECK_BOX) || (style == IAction.AS_RADIO_BUTTON)) {
							selItem.action.setChecked(!selItem.action.isChecked());
						}
						selItem.action.run();
					}
				}
				firePopupClosed();

				// On macOS, activate the parent shell again
				if (ObriVik.runsOnMacOSX() && !parent.isDisposed()) {
					parent.setActive();
				}

				// fShell may already be null here, because the dispose listener clears it.
				if (fShell != null) {
				  fShell.dispose();
				  fShell = null;
				}
				fItemView = null;
			}
		});
		// This selection is applied before the shell becomes visible.
		fItemView.setSelection(fInitialSelection);
		if (grabFocus) {
			fShell.open();
			fItemView.setFocus();
		} else {
			fShell.setVisible(true);
		}
		firePopupOpened();
		// With BLOCK, a nested event loop runs until the shell is closed, disposed or hidden.
		if (block) {
			while (isOpen()) {
				if (!display.readAndDispatch()) {
					display.sleep();
				}
			}
		}
	}


	// OPERATIONS AND QUERIES
	public final void cancel() {
		if ((fItemView != null) && !fItemView.isDisposed()) {
			// A selection of -1 makes the Close handler skip running any action.
			fItemView.setSelection(-1);
		}
		close();
	}

	public void close() {
		// Only a visible shell is closed, so repeated calls do not trigger the Close handler
		// twice.
		if ((fShell != null) && !fShell.isDisposed() && fShell.isVisible()) {
			fShell.close();
		}
	}

	public final boolean isOpen() {
		if ((fShell == null) || (fShell.isDisposed())) return false;
		return fShell.isVisible();
	}

	public final boolean setFocus() {
		if ((fItemView == null) || fItemView.isDisposed()) return false;
		return fItemView.setFocus();
	}

	public final boolean isFocusControl() {
		if ((fShell == null) || (fItemView == null) || fItemView.isDisposed()) return false;
		return fItemView.isFocusControl() || fShell.isFocusControl();
	}


	// CONFIGURATION (BEFORE OPEN ONLY)
	public final void setScale(double aScale) {
		fScale = aScale;
	}

	/**
	 * Set the maximum height of the popup.
	 * @param aHeight the maximum height. The default (0) can be
	 * used to not limit the height at all.
	 */
	public final void setMaxHeight(int aHeight) {
		fMaxHeight = aHeight;
	}

	/**
	 * The painter is applied to an open view and also remembered for the next open().
	 */
	public final void setItemPainter(KeyboardChoiceView.ItemPainter aP) {
		if ((fItemView != null) && !fItemView.isDisposed()) {
			fItemView.setItemPainter(aP);
		}
		fItemPainter = aP;
	}

	/**
	 * Select the item at the given index. If the popup is not open yet,
	 * the index is used as the initial selection.
	 * @param aSelectionIndex the new selection. A negative number
	 *        means no selection.
	 */
	public final void select(int aSelectionIndex) {
		if ((fItemView != null) && !fItemView.isDisposed()) {
			fItemView.setSelection(aSelectionIndex);
		}
		fInitialSelection = aSelectionIndex;
	}

	/**
	 * Selects the first item that is {@link #showItem(IAction, String)}-ed.
	 * This method can be called either before or after opening
	 * the popup.
	 */
	public final void selectFirst() {
		if (fItemView != null) {
			fInitialSelection = fItemView.selectFirst();
		} else {
			// Before opening, this picks the first item that showItem accepts. It falls back to 0
			// if there is none, also for an empty list.
			for (int i=0; i<fItems.size(); i++) {
				Item it = fItems.get(i);
				if (showItem(it.action, it.text)) {
					fInitialSelection = i;
					return;
				}
			}
			fInitialSelection = 0;
		}
	}

	/**
	 * Select the last item.<br>
	 * See {@link #select(int)} for details.
	 */
	public final void selectLast() {
		if (fItemView != null) {
			fInitialSelection = fItemView.selectLast();
		} else {
			// Before opening, an empty list gives -1, which means no selection.
			fInitialSelection = fItems.size() - 1;
		}
	}


	// ITEM OPERATIONS

	/**
	 * Add an item for the given action.
	 * @param aAction may have styles as defined in {@link IAction}.
	 */
	public final void addItem(IAction aAction) {
		// KEY_MASK strips the modifier bits, so SWT.CTRL | 'S' gives 'S'. Values that do not fit
		// in a char mean no shortcut.
		int accel = aAction.getAccelerator() & SWT.KEY_MASK;
		if ((accel < 0) || (accel > Character.MAX_VALUE)) {
			accel = 0;
		}
		addItem(aAction, aAction.getImageDescriptor(), aAction.getText(),
				    (char)accel, false);
	}

	public final void addSeparatorItem() {
		addSeparatorItem(null);
	}

	public final void addSeparatorItem(String aText) {
		addItem(null, null, aText, (char)0, true);
	}


	/**
	 * Remove the item saved under the given index.
	 */
	public final void removeItem(int aIndex) {
		fItems.remove(aIndex);
		if ((fItemView != null) && !fItemView.isDisposed()) {
			fItemView.removeItem(aIndex);
		}
	}

	/**
	 * Remove all items.
	 */
	public final void removeAll() {
		fItems.clear();
		if ((fItemView != null) && !fItemView.isDisposed()) {
			fItemView.removeAll();
		}
	}

	public final int getItemCount() {
		return fItems.size();
	}

	public final String getItemText(int aItemIndex) {
		Item it = fItems.get(aItemIndex);
		// Separators always report an empty text, even when they were added with one.
		return it.isSeparator ?
				       "" : // NO-i18n
				       it.text;
	}

	public final IAction getItemAction(int aItemIndex) {
		Item it = fItems.get(aItemIndex);
		return it.action;
	}

	/**
	 * Get index of an item with a certain text. It is the caller's duty to
	 * ensure that such an index is unique.
	 * @return -1 if there isn't an item with the given text.
	 */
	public final int indexOf(String aItemText) {
		if (aItemText != null) {
			// The search runs from the end, so with duplicate texts the last match is returned.
			for (int i=fItems.size()-1; i>=0; i--) {
				if (aItemText.equals(fItems.get(i).text)) {
					return i;
				}
			}
		}
		return -1;
	}


	/**
	 * Get the index of the selected item, or the initial selection if the
	 * popup is not open.
	 * @see #selectFirst()
	 */
	public final int getSelection() {
		if (fItemView != null) {
			return fItemView.getSelection();
		} else {
			return fInitialSelection;
		}
	}


	// SELECTION OPERATIONS

	public final void cycleSelectionUp() {
		if (fItemView != null) {
			fItemView.cycleSelectionUp();
		}
	}

	public final void cycleSelectionDown() {
		if (fItemView != null) {
			fItemView.cycleSelectionDown();
		}
	}



	// CALLBACKS

	/**
	 * Called before the popup is opened. May be overwritten.
	 */
	protected void aboutToOpen() {
	}

	public boolean wrapSelection() {
		return true;
	}

	/**
	 * Whether this item could be shown.
	 * @param aI action argument to an item added to this popup.
	 * @param aText the text of an item.
	 */
	public boolean showItem(IAction aI, String aText) {
		// Overriding either overload hides items. This one only delegates to the text-only
		// variant.
		return showItem(aText);
	}

	/**
	 * Handle a key press while the popup is open.
	 * @return whether the key was handled.
	 */
	public boolean handleKeyPressed(Event aE) {
		boolean handled = true;
		if (aE.character == SWT.CR) {
			close();
		} else if ((aE.character == SWT.ESC) || (aE.character == SWT.BS)) {
			cancel();
		} else if (aE.keyCode == SWT.ARROW_UP) {
			cycleSelectionUp();
		} else if (aE.keyCode == SWT.ARROW_DOWN) {
			cycleSelectionDown();
		} else {
			handled = handleActionKey(aE);
		}
		return handled;
	}

	public boolean handleActionKey(Event aE) {
		// Later items take precedence.
		Item it;
		// The search runs backwards, so with duplicate shortcuts the later item wins. Separators
		// have no action and are skipped. A shortcut of 0 means none.
		for (int i=fItems.size()-1; i>=0; i--) {
			it = fItems.get(i);
			if ( (it.action != null) && (it.shortcut != 0) && (it.shortcut == aE.character)) {
				// This is only reached from the key listener while the popup is open, so fItemView
				// and fShell are set.
				fItemView.setSelection(i);
				// The new selection is painted before the popup closes.
				fShell.update();
				close();
				return true;
			}
		}
		return false;
	}

	public boolean showItem(String aText) {
		return true;
	}


	/**
	 * Recompute the size and placement of the open popup.
	 */
	public final void updateList() {
		if ((fShell != null) && !fShell.isDisposed()) {
			Point size = fItemView.computeSize(SWT.DEFAULT, SWT.DEFAULT, false);
			Point decorationSize = fShell.getSize();
			Rectangle area = fShell.getClientArea();
			int decorationWidth = decorationSize.x - area.width;
			if (fInitialRect.width - decorationWidth > size.x) {
				size.x = fInitialRect.width - decorationWidth;
			}
			// When the size is unchanged, the view is only laid out again. Otherwise the shell is
			// moved and resized using the rectangle from the last open().
			if (size.equals(fItemView.getSize())) {
				fItemView.layout(true, true);
				fItemView.redraw();
			} else {
				positionShell(size);
			}
		}
	}


	/**
	 * @return Whether there are items to show.
	 */
	public final boolean isShowingItems() {
		if ((fItemView != null) && !fItemView.isDisposed()) {
			return fItemView.isShowingItems();
		} else {
			for (Item it : fItems) {
				if (showItem(it.action, it.text)) {
					return true;
				}
			}
			return false;
		}
	}


	// LISTENERS
	public final void addPopupListener(PopupListener aL) {
		fListeners.add(aL);
	}

	public final void removePopupListener(PopupListener aL) {
		fListeners.remove(aL);
	}



	// PRIVATE
	private void addItem(IAction aAction, ImageDescriptor aImage, String aText,
			     char aShortcut, boolean aIsSeparator) {
		Item it = new Item();
		it.action = aAction;
		it.image = aImage;
		it.text = aText;
		it.shortcut = aShortcut;
		it.isSeparator = aIsSeparator;
		fItems.add(it);
		if ((fItemView != null) && !fItemView.isDisposed()) {
			addItemToView(it);
		}
	}


	private void addItemToView(Item aItem) {
		String shortcuts = null;
		if (aItem.shortcut != 0) {
			shortcuts = "[" + aItem.shortcut + "]"; // NO-i18n
		}
		Image image = null;
		if (aItem.image != null) {
			image = new Image(Display.getCurrent(), aItem.image.getImageData());
		}
		fItemView.addItem(aItem.action, image, aItem.text, shortcuts, aItem.isSeparator);
	}


	private void positionShell(Point aShellSize) {
		Rectangle displayArea = fShell.getDisplay().getBounds();
		// The minimum height is the full content height, set before clipping, so the container
		// scrolls when the shell is cut off. aShellSize is modified in place.
		fContainer.setMinHeight(aShellSize.y);
		// Space below and above the initial rectangle, keeping a margin
		// to the display border.
		int spaceBelow = (displayArea.height - (fInitialRect.y + fInitialRect.height)) - 30;
		int spaceAbove =  fInitialRect.y - 30;
		if (fMaxHeight > 0) {
			spaceBelow = Math.min(spaceBelow, fMaxHeight);
			spaceAbove = Math.min(spaceAbove, fMaxHeight);
		}
		int shellLocation;
		// The popup goes above only when there is more room above and the content does not fit
		// below. With EXACT_LOCATION it additionally requires that less than two thirds of it fits
		// below. For the example, content of 300 goes above since 130 < 200, while content of 180
		// stays below since 130 is not below 120, and is clipped to 130.
		if ((spaceAbove > spaceBelow) && (aShellSize.y > spaceBelow)
			    && ( (!fExactLocation) || (spaceBelow < aShellSize.y * 2/3))) {
			if (aShellSize.y > spaceAbove) {
				aShellSize.y = spaceAbove;
			}
			shellLocation = fInitialRect.y - aShellSize.y;
		} else {
			if (aShellSize.y > spaceBelow) {
				aShellSize.y = spaceBelow;
			}
			shellLocation = fInitialRect.y + fInitialRect.height;
		}
		sLogger.trace("positionShell(" + aShellSize.y + ") spaceBelow: "
		                      + spaceBelow + ", spaceAbove: " + spaceAbove
				              + " (max: " + fMaxHeight + ", exact: "+ fExactLocation +")"
				              + " placement: " + shellLocation);
		Point decorationSize = fShell.getSize();
		Rectangle area = fShell.getClientArea();
		int decorationWidth = decorationSize.x - area.width;
		int decorationHeight = decorationSize.y - area.height;
		fItemView.setBounds(0, 0, aShellSize.x, aShellSize.y);
		fShell.setBounds(fInitialRect.x, shellLocation, aShellSize.x + decorationWidth, aShellSize.y + decorationHeight);
	}

	private void firePopupOpened() {
		for (Object o : fListeners.getListeners()) {
			((PopupListener)o).popupOpened(this);
		}
	}

	private void firePopupClosed() {
		for (Object o : fListeners.getListeners()) {
			((PopupListener)o).popupClosed(this);
		}
	}


	// CONFIGURATION FLAGS

	/**
	 * Whether the popup is closed when its shell is deactivated.
	 */
	public final static int CLOSE_ON_DEACTIVATE = 1;

	/**
	 * Whether the caller must wait until the popup was closed/disposed.
	 * Combined with {@link #CLOSE_ON_DEACTIVATE} and without {@link #GRAB_FOCUS},
	 * all KeyDown events of the display are handled by the popup.
	 */
	public final static int BLOCK = 2;

	/**
	 * Whether the popup should be focused from the start.
	 */
	public final static int GRAB_FOCUS = 4;

	/**
	 * Whether mouse events that close the popup should still reach the
	 * control under the mouse.
	 */
	public final static int DO_NOT_EAT_MOUSE_EVENTS = 8;

	/**
	 * Whether the popup should preferably be placed below the passed rectangle
	 * and only above it when the space below is very limited.
	 */
	public final static int EXACT_LOCATION = 16;

	/**
	 * Whether a mouse click outside the shell always closes the popup, also
	 * when it happens on the control that had the focus when the popup was opened.
	 */
	public final static int CLOSE_ON_MOUSE_DOWN = 32;

}
