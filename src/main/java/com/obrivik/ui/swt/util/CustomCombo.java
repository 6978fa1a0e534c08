/*
 * Draws a drop-down selector on a canvas and delegates the actual popup list to subclasses through
 * the abstract hooks. Radio actions (plain text entries, wrapped actions or action contribution
 * items) are kept in an indexed list, and checking one of them makes it the selection.
 * setSelectedAction then copies its text and, optionally, its image onto the button, unchecks the
 * others and notifies selection listeners. Paint, mouse, key, focus and hide listeners drive a
 * small hover/pressed state, the popup open/close cycle and the redraw. The combo owns and
 * disposes the image it shows.
 */
package com.obrivik.ui.swt.util;

import com.obrivik.i18n.I18n;
import com.obrivik.ui.swt.FocusManager;
import com.obrivik.util.ListenerList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.ContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.Path;
import org.eclipse.swt.graphics.Pattern;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

public abstract class CustomCombo extends Canvas implements ICombo {

	/**
	 * Layout constants, passed through WidgetFactory.getScaledSize so they grow with the display
	 * scale; getMinimumSize and paint must use the same values or the measured size and the drawn
	 * layout drift apart.
	 */
	private static final int kSpacing = WidgetFactory.getScaledSize (4);
	private static final int kHMargin = WidgetFactory.getScaledSize (10);
	private static final int kArrowWidth = WidgetFactory.getScaledSize (7);

	/**
	 * Bit flags combined in fState: hovered and clicked can both be set (value 3), and kNormal is
	 * the empty set.
	 */
	private static final int kNormal = 0;
	private static final int kHovered = 1;
	private static final int kClicked = 2;

	private final I18n fI18n;
	private int fState;
	/**
	 * The image given through setImage; while it is non-null, setSelectedAction does not replace
	 * the shown image with the selected action's image.
	 */
	private Image fConfiguredImage;
	/**
	 * The image actually drawn, owned by this combo: setImageInternal disposes it when it is
	 * replaced or cleared.
	 */
	private Image fImage;
	private boolean fImageFromAction = true;
	private String fText;
	private String fNoSelectionText;
	private boolean fDrawButtonFrame = true;
	private int fAlignment = SWT.LEFT;
	private String fToolTipText;
	private boolean fControlCheckedActions = true;
	private Color fBGColor;
	/**
	 * Time in milliseconds of the last popup close, compared in mouseUp to ignore a click arriving
	 * within 500 ms of it.
	 */
	private long fLastPopupHiddenTime;
	private boolean fPopupShowing = false;
	/**
	 * Set by each paint when the label had to be shortened; setActualToolTipText then adds the
	 * full label to the tooltip.
	 */
	private boolean fLabelTruncated = false;
	private int fMinWidth;
	private int fMaxWidth;
	/**
	 * Only radio-style actions are stored here; their order defines the indices used by select,
	 * getItem, remove(int) and getSelectionIndex.
	 */
	private List<IAction> fRadioActions;
	private ListenerList<SelectionListener> fSelectionListeners;

	private int fLeftMargin = 0;
	private int fRightMargin = 0;

	/**
	 * Static, so setRoundCornerRadius changes the corner radius for every combo at its next paint.
	 */
	private static int sRoundCornerRadius = 0; // no round corners by default

	private List<String> fPossibleOptionLabels;

	/**
	 * Radio entry whose transition to checked makes it the combo's selection.
	 */
	private class RadioAction extends Action {

		private final boolean fNotifySelectionListeners;

		public RadioAction (String text, boolean notifySelectionListeners) {
			super (text, AS_RADIO_BUTTON);
			fNotifySelectionListeners = notifySelectionListeners;
		}

		/**
		 * Only a change from unchecked to checked selects this action. setSelectedAction calls
		 * setChecked on every radio action in turn, and this guard stops that call from recursing
		 * for the already-checked one.
		 */
		public void setChecked (boolean checked) {
			boolean wasChecked = isChecked ();

			super.setChecked (checked);

			if (isChecked () && !wasChecked) {
				setSelectedAction (this, fNotifySelectionListeners);
			}
		}

		/**
		 * Renaming the checked entry also updates the label on the button.
		 */
		public void setText (String text) {
			super.setText (text);

			if (isChecked ()) {
				CustomCombo.this.setText (text);
			}
		}
	}

	/**
	 * Mirrors a caller's radio action inside the combo, keeping the checked and enabled flags of
	 * both in step in each direction.
	 */
	private class ProxyRadioAction extends RadioAction {

		private final IAction fProxiedAction;
		private final IPropertyChangeListener fPropertyListener;

		public ProxyRadioAction (IAction action) {
			super (action.getText (), false);

			fProxiedAction = action;
			// Changes on the proxied action are applied through adoptChecked/adoptEnabled, which
			// do not write back to it, so no update loop forms. A proxied action becoming checked
			// selects this proxy without notifying selection listeners.
			fPropertyListener = new IPropertyChangeListener () {
				public void propertyChange (PropertyChangeEvent event) {
					if (IAction.CHECKED.equals (event.getProperty ())) {
						adoptChecked (fProxiedAction.isChecked ());
					} else if (IAction.ENABLED.equals (event.getProperty ())) {
						adoptEnabled (fProxiedAction.isEnabled ());
					}
				}
			};
			fProxiedAction.addPropertyChangeListener (fPropertyListener);

			// Takes over the current state at construction; if the proxied action is already
			// checked, this selects it in the combo immediately.
			adoptChecked (fProxiedAction.isChecked ());
			adoptEnabled (fProxiedAction.isEnabled ());
		}

		/**
		 * Runs only when the event leaves this entry checked, so deselecting an entry does not run
		 * the proxied action.
		 */
		public void runWithEvent (Event event) {
			if (isChecked ()) {
				run (); // XXX hack
			}
		}

		public void run () {
			super.run ();
			fProxiedAction.run ();
		}

		/**
		 * A check from the combo side is applied locally first and the resulting state is then
		 * pushed to the proxied action. Its property event comes back with the same value, which
		 * RadioAction.setChecked ignores.
		 */
		public void setChecked (boolean checked) {
			adoptChecked (checked);
			fProxiedAction.setChecked (isChecked ());
		}

		public void setEnabled (boolean enabled) {
			adoptEnabled (enabled);
			fProxiedAction.setEnabled (isEnabled ());
		}

		/**
		 * Images come from the proxied action, so setSelectedAction shows that action's image.
		 */
		public ImageDescriptor getImageDescriptor () {
			return fProxiedAction.getImageDescriptor ();
		}

		public ImageDescriptor getHoverImageDescriptor () {
			return fProxiedAction.getHoverImageDescriptor ();
		}

		public ImageDescriptor getDisabledImageDescriptor () {
			return fProxiedAction.getDisabledImageDescriptor ();
		}

		/**
		 * Detaches from the proxied action; remove and clearActions call this for every proxy they
		 * drop.
		 */
		public void dispose () {
			fProxiedAction.removePropertyChangeListener (fPropertyListener);
		}

		/**
		 * super here is RadioAction, so a new check still selects the proxy in the combo, but the
		 * proxied action is not touched.
		 */
		private void adoptChecked (boolean checked) {
			super.setChecked (checked);
		}

		private void adoptEnabled (boolean enabled) {
			super.setEnabled (enabled);
		}
	}

	public CustomCombo (Composite parent, final I18n i18n) {
		this (parent, SWT.NONE, i18n);
	}

	public CustomCombo (Composite parent, int style, final I18n i18n) {
		super (parent, style);

		// fI18n may be null; setActualToolTipText then uses the message format without
		// localization.
		fI18n = i18n; // XXX may be null

		fState = kNormal;
		// The background is sampled once here; the frame and drag-image colors are all derived
		// from this value.
		fBGColor = parent.getBackground ();
		fPopupShowing = false;
		fRadioActions = new ArrayList<IAction> ();
		fSelectionListeners = new ListenerList<> ();

		setForeground (WidgetFactory.getDefaultLabelColor ());

		// A failure to set the cursor is ignored, so construction still succeeds.
		try {
			setCursor (getDisplay ().getSystemCursor (SWT.CURSOR_ARROW));
		} catch (Exception exc) {
			// ignore
		}

		final MouseEventHandler mouseHandler = new MouseEventHandler ();
		PaintListener paintListener = new PaintListener () {
			public void paintControl (PaintEvent e) {
				paint (e);
			}
		};

		addPaintListener (paintListener);
		addMouseListener (mouseHandler);
		addMouseMoveListener (mouseHandler);
		addMouseTrackListener (mouseHandler);

		// Cleanup on dispose: setImage(null) disposes the image currently shown, and clearing the
		// actions detaches every proxy from its proxied action before the subclass hook runs.
		addDisposeListener (new DisposeListener () {

			public void widgetDisposed (DisposeEvent e) {
				removePaintListener (paintListener);
				removeMouseListener (mouseHandler);
				removeMouseMoveListener (mouseHandler);
				removeMouseTrackListener (mouseHandler);
				removeDisposeListener (this);

				setImage (null);
				fSelectionListeners.clear ();
				clearActions ();

				disposed ();
			}
		});

		// A subclass gets the key first through handleKeyPressed. Otherwise Enter, the arrow keys
		// and space open the popup, and Tab or Shift+Tab move focus, because the canvas handles
		// Tab itself here.
		addListener (SWT.KeyDown, new Listener () {
			public void handleEvent (Event e) {
				if (handleKeyPressed (e)) {
					return;
				}

				switch (e.keyCode) {
					case SWT.CR :
					case SWT.ARROW_DOWN :
					case SWT.ARROW_UP :
					case SWT.ARROW_LEFT :
					case SWT.ARROW_RIGHT :
					case ' ' :
						openPopup ();
						break;
					case SWT.TAB : {
						if ((e.stateMask & SWT.SHIFT) != 0) {
							traverse (SWT.TRAVERSE_TAB_PREVIOUS);
						} else {
							traverse (SWT.TRAVERSE_TAB_NEXT);
						}
					}
				}
			}
		});

		// Focus changes only trigger a repaint, because createOutlineForState blends the focus
		// color into the outline.
		addFocusListener (new FocusListener () {
			public void focusLost (FocusEvent e) {
				redraw ();
			}

			public void focusGained (FocusEvent e) {
				redraw ();
			}
		});

		installHideListener ();
	}

	protected void disposed () {
		// noop hook
	}

	@Override
	public String toString () {
		String text = fText;
		if (text == null) {
			text = fNoSelectionText;
		}

		return "CustomCombo {" + text + "}"; //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Shows the selected action or, for null, clears the label so the no-selection text is drawn.
	 * An image from the action is used only when no image was configured and image-from-action is
	 * on; createImage makes a new image each time, and setImageInternal disposes the old one.
	 */
	private void setSelectedAction (IAction selectedAction,
			boolean doNotify) {
		if (selectedAction != null) {
			setText (selectedAction.getText ());

			if (fConfiguredImage == null && fImageFromAction) {
				ImageDescriptor imageDescriptor = selectedAction
						.getImageDescriptor ();
				if (imageDescriptor != null) {
					setImageInternal (imageDescriptor.createImage ());
				} else {
					setImageInternal (null);
				}
			}
		} else {
			setText (null);
		}

		// update() paints the new label at once instead of waiting for the next paint cycle.
		if (!isDisposed ()) {
			update (); // XXX test
		}

		// uncheck all other radio actions
		if (fControlCheckedActions) {
			for (IAction a : fRadioActions) {
				a.setChecked (a == selectedAction);
			}
		}

		// The event only carries this combo as widget; listeners have to query getSelectionIndex
		// or getText for the new value.
		if (doNotify) {
			Event e = new Event ();
			e.widget = this;
			SelectionEvent event = new SelectionEvent (e);
			for (SelectionListener listener : fSelectionListeners) {
				listener.widgetSelected (event);
			}
		}
	}

	// Methods to be implemented by subclasses

	/**
	 * A simple IAction (no menu action) has been added to this combo.
	 *
	 * @param action
	 *            the action that has been added.
	 */
	protected abstract void actionAdded (IAction action);

	/**
	 * A simple IItem has been added to this combo.
	 *
	 * @param item
	 *            the item that has been added
	 */
	protected abstract void itemAdded (ContributionItem item);

	/**
	 * The item with the given code has been removed.
	 *
	 * @param code
	 */
	protected abstract void itemRemoved (String code);

	/**
	 * All actions have been removed.
	 */
	protected abstract void allRemoved ();

	/**
	 * @return true if there are no actions at all.
	 */
	protected abstract boolean isEmpty ();

	/**
	 * Open a popup dialog at the given location (in display coordinates).
	 *
	 * @param bounds
	 */
	protected abstract void openPopup (Rectangle bounds);

	/**
	 * Close the popup.
	 */
	protected abstract void hidePopup ();

	/**
	 * @param event
	 * @return true if the key has been handled by the combo and should not be
	 *         processed anymore
	 */
	protected boolean handleKeyPressed (Event event) {
		return false;
	}

	// Helper methods for subclasses

	protected void popupShowing (boolean showing) {
		fPopupShowing = showing;
		if (!fPopupShowing) {
			fLastPopupHiddenTime = System.currentTimeMillis ();

			restorePreviousFocus ();
		}
	}

	/**
	 * The subclass hook runs before the selection check, so an action added already checked is
	 * displayed as the selection without notifying listeners.
	 */
	private void addAction (IAction action) {
		if (action.getStyle () == IAction.AS_RADIO_BUTTON) {
			fRadioActions.add (action);
		}

		actionAdded (action);

		if (action.isChecked ()) {
			setSelectedAction (action, false);
		}
	}

	/**
	 * Entries created here notify selection listeners when they become checked, unlike proxies.
	 */
	public void add (String text) {
		RadioAction action = new RadioAction (text, true);
		addAction (action);
	}

	/**
	 * Throws IndexOutOfBoundsException for an index outside the radio list; the label updates if
	 * that entry is checked.
	 */
	public void setItem (int index, String text) {
		fRadioActions.get (index).setText (text);
	}

	/**
	 * Non-radio actions pass through unchanged and are not tracked in fRadioActions.
	 */
	private IAction wrapRadioAction (IAction action) {
		if (action.getStyle () == IAction.AS_RADIO_BUTTON) {
			action = new ProxyRadioAction (action);
		}
		return action;
	}

	public void add (IAction action) {
		addAction (wrapRadioAction (action));
	}

	/**
	 * Radio actions inside a contribution item are unwrapped and proxied, so they get an index;
	 * any other item goes only to the subclass.
	 */
	public void add (ContributionItem item) {
		if (item instanceof ActionContributionItem) {
			IAction action = ((ActionContributionItem) item).getAction ();
			if (action.getStyle () == IAction.AS_RADIO_BUTTON) {
				add (action);
				return;
			}
		}

		itemAdded (item);
	}

	/**
	 * Accepts either a proxy or the caller's original action: the loop swaps an original for its
	 * proxy and detaches the proxy's listener. The subclass is told by the id of the action
	 * actually removed.
	 */
	public void remove (IAction action) {
		for (IAction a : fRadioActions) {
			if (!(a instanceof ProxyRadioAction)) {
				continue;
			}

			ProxyRadioAction proxy = (ProxyRadioAction) a;
			if (action == proxy.fProxiedAction) {
				action = proxy;

				proxy.dispose ();
				break;
			}
		}

		fRadioActions.remove (action);
		itemRemoved (action.getId ());

		// With nothing left, the stored text is dropped so only the no-selection text would be
		// shown.
		if (isEmpty ()) {
			fText = null;
		}
	}

	public void remove (int index) {
		if (index < 0 || index >= fRadioActions.size ()) {
			return;
		}

		remove (fRadioActions.get (index));
	}

	private void clearActions () {
		for (IAction a : fRadioActions) {
			if (a instanceof ProxyRadioAction) {
				((ProxyRadioAction) a).dispose ();
			}
		}

		fRadioActions.clear ();
	}

	/**
	 * Listeners are notified with an empty selection even if nothing was selected before.
	 */
	public void removeAll () {
		clearActions ();
		allRemoved ();
		setSelectedAction (null, true);
		updateLayout ();
	}

	public int getItemCount () {
		return fRadioActions.size ();
	}

	public String getItem (int index) {
		if (index < 0 || index >= fRadioActions.size ()) {
			return null;
		}

		return fRadioActions.get (index).getText ();
	}

	public void addSelectionListener (SelectionListener listener) {
		fSelectionListeners.addListener (listener);
	}

	public void removeSelectionListener (SelectionListener listener) {
		fSelectionListeners.removeListener (listener);
	}

	public void setSelection (int start, int end) {
		// noop
	}

	/**
	 * Listeners are notified only when the index changes. Example: with entry 2 checked, select(2)
	 * refreshes the label silently; select(-1) or an out-of-range index clears the selection and
	 * notifies unless nothing was selected.
	 */
	public void select (int index) {
		int currentIndex = getSelectionIndex ();

		IAction action = null;
		if (index >= 0 && index < fRadioActions.size ()) {
			action = fRadioActions.get (index);
		}

		setSelectedAction (action, currentIndex != index);
	}

	public int getSelectionIndex () {
		// Scans from the end, so when several entries are checked (possible with
		// setControlCheckedActions(false)) the last one wins; -1 means none.
		for (int i = fRadioActions.size () - 1; i >= 0; i--) {
			if (fRadioActions.get (i).isChecked ()) {
				return i;
			}
		}

		return -1;
	}

	public void setEnabled (int index, boolean enabled) {
		if (index < 0 || index >= fRadioActions.size ()) {
			return;
		}

		fRadioActions.get (index).setEnabled (enabled);
	}

	/**
	 * Measures with a temporary GC, switching to the system font when the heights match. If
	 * measuring throws, the current size is returned; an explicit width or height hint replaces
	 * the measured value.
	 */
	public Point computeSize (int wHint, int hHint, boolean changed) {
		Point s;

		try {
			GC gc = new GC (this);

			Font font = gc.getFont ();
			Font systemFont = getDisplay ().getSystemFont ();
			if (font.getFontData ()[0].getHeight () == systemFont
					.getFontData ()[0].getHeight ()) {
				gc.setFont (systemFont);
			}

			s = getMinimumSize (gc);
			gc.dispose ();
		} catch (Exception e) {
			s = getSize ();
		}

		if (wHint != SWT.DEFAULT) {
			s.x = wHint;
		}
		if (hHint != SWT.DEFAULT) {
			s.y = hHint;
		}

		return s;
	}

	private void setState (int state) {
		if (fState == state) {
			return;
		}

		fState = state;
		redraw ();
	}

	public void setText (String text) {
		// The same text is ignored, but a null text always relayouts, because equals is only tried
		// on a non-null current value.
		if (fText != null && fText.equals (text)) {
			return;
		}

		fText = text;

		updateLayout ();
	}

	public String getText () {
		return fText;
	}

	public void setToolTipText (String toolTipText) {
		fToolTipText = toolTipText;

		setActualToolTipText (toolTipText);
	}

	/**
	 * When the last paint truncated the label, the full label is the tooltip. If a base tooltip
	 * exists, the format from Messages (localized when fI18n exists) has its %BaseToolTip% and
	 * %TruncatedLabel% placeholders replaced.
	 */
	private void setActualToolTipText (String defaultToolTip) {
		String toolTip = defaultToolTip;
		if (fLabelTruncated) {
			String selectionText = fText;
			if (selectionText == null) {
				selectionText = fNoSelectionText;
			}

			// add the truncated label to the tooltip text
			if (defaultToolTip == null || defaultToolTip.length () == 0) {
				toolTip = selectionText;
			} else {
				String toolTipFormat = Messages.MENU_COMBOTOOL_TIP_EXTENSION;
				if (fI18n != null) {
					toolTipFormat = fI18n.format (toolTipFormat);
				}

				toolTip = toolTipFormat.replace ("%BaseToolTip%", //$NON-NLS-1$
						defaultToolTip);
				toolTip = toolTip.replace ("%TruncatedLabel%", //$NON-NLS-1$
						selectionText);
			}
		}

		super.setToolTipText (toolTip);
	}

	public void setNoSelectionText (String text) {
		if (fNoSelectionText != null && fNoSelectionText.equals (text)) {
			return;
		}

		fNoSelectionText = text;

		updateLayout ();
	}

	public String getNoSelectionText () {
		return fNoSelectionText;
	}

	/**
	 * The combo takes ownership: the passed image is disposed when another image replaces it or
	 * the combo is disposed.
	 */
	public void setImage (Image image) {
		fConfiguredImage = image;

		setImageInternal (image);
	}

	/**
	 * Setting the same instance again is ignored so that the current image is not disposed by
	 * mistake.
	 */
	private void setImageInternal (Image img) {
		if (fImage == img) {
			return;
		}

		if (fImage != null) {
			fImage.dispose ();
		}

		fImage = img;

		updateLayout ();
	}

	/**
	 * Relayouts the parent for this control only, so computeSize runs again and the combo can grow
	 * or shrink for a new label or image.
	 */
	private void updateLayout () {
		if (isDisposed ()) {
			return;
		}

		redraw ();
		getParent ().layout (new Control[]{this});
	}

	public Image getImage () {
		return fImage;
	}

	/**
	 * Reselecting the current index reapplies setSelectedAction so the image follows the new
	 * setting; the index is unchanged, so no listener is notified.
	 */
	public void setImageFromSelectedAction (boolean imageFromAction) {
		if (fImageFromAction != imageFromAction) {
			fImageFromAction = imageFromAction;

			// force update
			int index = getSelectionIndex ();
			if (index >= 0) {
				select (index);
			}
		}
	}

	public void setDrawButtonFrame (boolean draw) {
		if (fDrawButtonFrame != draw) {
			fDrawButtonFrame = draw;
			redraw ();
		}
	}

	/**
	 * Only SWT.LEFT and SWT.RIGHT are accepted; anything else throws IllegalArgumentException.
	 */
	public void setAlignment (int alignment) {
		if (alignment != SWT.LEFT && alignment != SWT.RIGHT) {
			throw new IllegalArgumentException (
					"Alignment needs to be one of SWT.LEFT or SWT.RIGHT"); //$NON-NLS-1$
		}

		if (fAlignment != alignment) {
			fAlignment = alignment;
			redraw ();
		}
	}

	/**
	 * Set the radius of the rounded button frame. Global setting for all combo
	 * widgets.
	 *
	 * @param roundCornerRadius
	 *            the new corner radius value. 0 yields a rectangular shape.
	 */
	public static void setRoundCornerRadius (int roundCornerRadius) {
		sRoundCornerRadius = roundCornerRadius;
	}

	/**
	 * When false, setSelectedAction leaves the other radio actions' checked state alone.
	 */
	public final void setControlCheckedActions (boolean control) {
		fControlCheckedActions = control;
	}

	/**
	 * @param minWidth
	 *            the minimum width of the combo (0 for no minimum width)
	 */
	public void setMinWidth (int minWidth) {
		fMinWidth = minWidth;
	}

	/**
	 * @param maxWidth
	 *            the maximum width of the combo (0 for no maximum width)
	 */
	public void setMaxWidth (int maxWidth) {
		fMaxWidth = maxWidth;
	}

	/**
	 * Neither redraws nor relayouts; the margins take effect at the next size computation and
	 * paint through getBoxBounds and getMinimumSize.
	 */
	public void setMargins (int left, int right) {
		fLeftMargin = left;
		fRightMargin = right;
	}

	public boolean setFocus () {
		checkWidget ();

		// A combo created with SWT.NO_FOCUS refuses focus; otherwise focus is forced onto the
		// canvas even though it has no text field.
		if ((getStyle () & SWT.NO_FOCUS) != 0) {
			return false;
		}

		return forceFocus ();
	}

	protected void restorePreviousFocus () {
		// Focus goes back only to a control in the same shell whose parent differs from this
		// combo's parent. Any failure is logged and swallowed so closing the popup never throws.
		try {
			Control c = FocusManager.getInstance ().getPreviousFocusControl ();
			if (c != null && c.getShell () == getShell ()
					&& c.getParent () != getParent ()) {
				Logger.getLogger (getClass ()).trace (
						"restorePreviousFocus(), restoring: " + c); //$NON-NLS-1$
				c.setFocus ();
			}
		} catch (Exception exception) {
			Logger.getLogger (getClass ()).warn ("restorePreviousFocus() failed", //$NON-NLS-1$
					exception);
		}
	}

	/**
	 * Repaint because the frame, outline and text colors all depend on the enabled state.
	 */
	public void setEnabled (boolean enabled) {
		super.setEnabled (enabled);

		redraw ();
	}

	public Control getControl () {
		return this;
	}

	// Sizing etc.

	private Point getMinimumSize (GC gc) {
		// The width reserved for text is the widest of the current label, the no-selection text
		// and every possible option label, so changing the selection does not resize the combo.
		int imageWidth = 0, imageHeight = 0;
		if (fImage != null) {
			Rectangle imageBounds = fImage.getBounds ();
			imageWidth = imageBounds.width;
			imageHeight = imageBounds.height;
		}

		// XXX hack to always display same size if possible
		int textWidth = 0;
		if (fText != null) {
			textWidth = gc.stringExtent (fText).x;
		}
		if (fNoSelectionText != null) {
			Point pt = gc.stringExtent (fNoSelectionText);
			if (pt.x > textWidth) {
				textWidth = pt.x;
			}
		}

		// Search for longest of the possible option labels, and use that to
		// compute initial size, so that the combo does not change its size if
		// the selection changes
		for (String text : getPossibleOptionLabels ()) {
			Point pt = gc.stringExtent (text);
			if (pt.x > textWidth) {
				textWidth = pt.x;
			}
		}

		Point minimumSize = getMinimumSize (gc, imageWidth, imageHeight,
				textWidth);

		if (fMinWidth > 0 && minimumSize.x < fMinWidth) {
			minimumSize.x = fMinWidth;
		}

		if (fMaxWidth > 0 && minimumSize.x > fMaxWidth) {
			minimumSize.x = fMaxWidth;
		}

		return minimumSize;
	}

	public void setPossibleOptionLabels (List<String> options) {
		// The list is wrapped as an unmodifiable view, so later changes to the caller's list still
		// show through; null falls back to the radio action texts.
		if (options == null) {
			fPossibleOptionLabels = null;
		} else {
			fPossibleOptionLabels = Collections.unmodifiableList (options);
		}
	}

	private List<String> getPossibleOptionLabels () {
		if (fPossibleOptionLabels != null) {
			return fPossibleOptionLabels;
		}

		List<String> result = new ArrayList<String> ();
		for (IAction a : fRadioActions) {
			result.add (a.getText ());
		}
		return result;
	}

	/**
	 * Width adds image, spacing (only when both image and text exist), text, arrow plus two
	 * spacings, margins and one and a half horizontal margins. Example with spacing 4, margin 10,
	 * arrow 7, no side margins, a 16-pixel image and 50-pixel text: 16+4+50+7+8+15 = 100.
	 */
	public final Point getMinimumSize (GC gc, int imageWidth,
			int imageHeight, int textWidth) {
		int width = imageWidth;

		// Height is the larger of image height plus 6 and 1.5 font heights: a 15-pixel font gives
		// ceil(22.5) = 23, beating a 16-pixel image's 22.
		int height = Math.max (imageHeight + 6,
				(int) Math.ceil (gc.getFontMetrics ().getHeight ()
						* 1.5f));

		if (imageWidth > 0 && textWidth > 0) {
			width += kSpacing;
		}

		width += textWidth;

		width += kArrowWidth + 2 * kSpacing;

		width += fLeftMargin + fRightMargin;

		width += kHMargin + kHMargin / 2;

		return new Point (width, height);
	}

	// Painting

	private Color createBGForState (GC gc, int state) {
		// Hover brightens by 10 and pressing darkens by 25, so hovered and pressed together give
		// -15 per channel, clamped to 0..255.
		int brightness = 00;
		if ((state & kHovered) != 0) {
			brightness += 10;
		}
		if ((state & kClicked) != 0) {
			brightness -= 25;
		}

		return new Color (gc.getDevice (),
				clampColor (fBGColor.getRed () + brightness),
				clampColor (fBGColor.getGreen () + brightness),
				clampColor (fBGColor.getBlue () + brightness));
	}

	/**
	 * The outline is darker than the background (less so when disabled or on the macOS theme).
	 * With focus, each channel is averaged with the system list-selection color, e.g. 100 and 200
	 * give 150.
	 */
	private Color createOutlineForState (GC gc, int state) {
		int brightness;

		switch (WidgetFactory.getWidgetTheme ()) {
			case MACOS : {
				brightness = getEnabled () ? -80 : -50;
				break;
			}
			default : {
				brightness = getEnabled () ? -110 : -60;
				break;
			}
		}

		if ((state & kHovered) != 0) {
			brightness += 10;
		}
		if ((state & kClicked) != 0) {
			brightness -= 25;
		}

		int r = fBGColor.getRed () + brightness;
		int g = fBGColor.getGreen () + brightness;
		int b = fBGColor.getBlue () + brightness;

		if (isFocusControl ()) {
			Color focusColor = gc.getDevice ()
					.getSystemColor (SWT.COLOR_LIST_SELECTION);

			r = (r + focusColor.getRed ()) / 2;
			g = (g + focusColor.getGreen ()) / 2;
			b = (b + focusColor.getBlue ()) / 2;
		}

		return new Color (gc.getDevice (), clampColor (r),
				clampColor (g), clampColor (b));
	}

	private Rectangle getBoxBounds () {
		return getBoxBounds (true);
	}

	/**
	 * zeroOrigin gives the local painting rectangle; false keeps the position within the parent,
	 * which openPopup needs to map to display coordinates. Both exclude the side margins.
	 */
	private Rectangle getBoxBounds (boolean zeroOrigin) {
		Rectangle bounds = getBounds ();
		if (zeroOrigin) {
			bounds.x = 0;
			bounds.y = 0;
		}

		bounds.x += fLeftMargin;
		bounds.width -= (fLeftMargin + fRightMargin);

		return bounds;
	}

	private void paint (PaintEvent event) {
		Rectangle bounds = getBoxBounds ();
		paint (event.gc, bounds, fState);
	}

	private void paint (GC gc, Rectangle bounds, int state) {
		// Advanced graphics are needed for antialiasing, alpha and gradient patterns; the
		// non-advanced branches below cover platforms where they are unavailable.
		gc.setAdvanced (true);
		gc.setAntialias (SWT.ON);

		// paintButtonFrame shrinks bounds in place by two pixels per side, so the content below is
		// laid out inside the frame.
		if (fDrawButtonFrame) {
			paintButtonFrame (gc, bounds, state);
		}

		Color fg = getForeground ();
		if (!getEnabled ()) {
			if (gc.getAdvanced ()) {
				gc.setAlpha (160);
			} else {
				fg = getDisplay ().getSystemColor (SWT.COLOR_DARK_GRAY);
			}
		}

		// Pressed content shifts one pixel right and down to look sunken, only when a frame is
		// drawn.
		int pressedOffset = 0;
		if (fDrawButtonFrame && (fState & kClicked) != 0) {
			pressedOffset = 1;
		}

		String text = fText;
		if (text == null) {
			text = fNoSelectionText;
		}

		String finalText = text;

		if (fAlignment == SWT.LEFT) {
			int x = bounds.x + kHMargin;

			if (fImage != null) {
				Rectangle imageBounds = fImage.getBounds ();

				gc.drawImage (fImage, x + pressedOffset, bounds.y + (
						bounds.height - imageBounds.height) / 2 + pressedOffset);

				x += imageBounds.width + kSpacing;
			}

			if (text != null) {
				gc.setForeground (fg);

				// Text is truncated to the space left before the arrow area, half a margin plus
				// the arrow width from the right edge.
				finalText = WidgetFactory.truncateString (gc, text,
						bounds.x + bounds.width - (x + pressedOffset) - (kHMargin / 2 + kArrowWidth), false);
				Point pt = gc.stringExtent (finalText);
				int texty = pt.y;

				gc.drawString (finalText, x + pressedOffset, bounds.y + (
						bounds.height - texty) / 2 + pressedOffset, true);

				x += pt.x + pressedOffset + kHMargin;
			}

			// With a frame the arrow is pinned to the right edge; without one it follows the text
			// directly.
			if (fDrawButtonFrame) {
				x = bounds.x + bounds.width - kHMargin / 2 - kArrowWidth
						+ pressedOffset;
			}

			// draw the arrow button
			paintArrow (gc, x, bounds, pressedOffset);
		} else {
			// SWT.RIGHT
			int x = bounds.x + bounds.width - kHMargin / 2 - kArrowWidth
					+ pressedOffset;

			// draw the arrow button
			paintArrow (gc, x, bounds, pressedOffset);

			// draw the rest

			x -= kArrowWidth;

			Rectangle imageBounds = null;
			if (fImage != null) {
				imageBounds = fImage.getBounds ();
			}

			if (text != null) {
				gc.setForeground (fg);

				int usedWidth = bounds.x + kHMargin;
				if (imageBounds != null) {
					usedWidth += imageBounds.width + kSpacing;
				}

				finalText = WidgetFactory.truncateString (gc, text,
						x - usedWidth, false);
				Point pt = gc.stringExtent (finalText);
				int texty = pt.y;
				x -= pt.x;

				gc.drawString (finalText, x + pressedOffset, bounds.y + (
						bounds.height - texty) / 2 + pressedOffset, true);

				x -= kSpacing;
			}

			if (fImage != null) {
				x -= imageBounds.width;

				gc.drawImage (fImage, x + pressedOffset, bounds.y + (
						bounds.height - imageBounds.height)
						/ 2 + pressedOffset);
			}
		}

		// Truncation is detected by comparing drawn and full text, and the tooltip is refreshed on
		// every paint to match.
		fLabelTruncated = (finalText != null && !finalText.equals (text));
		setActualToolTipText (fToolTipText);
	}

	private void paintButtonFrame (GC gc, Rectangle bounds, int state) {
		// paint the button background

		int frameWidth = 1; // border
		Color bg = createBGForState (gc, state);
		Color outline = createOutlineForState (gc, state);

		gc.setBackground (outline);

		int rcr = sRoundCornerRadius;

		// Three nested fills: the outline color over the full rectangle, the background inset one
		// pixel, then a vertical gradient inset another pixel. The corner radius shrinks by 2 per
		// step, never below 0.
		gc.fillRoundRectangle (bounds.x, bounds.y, bounds.width, bounds.height,
				rcr, rcr);
		outline.dispose ();

		gc.setBackground (bg);

		bounds.x += frameWidth;
		bounds.y += frameWidth;
		bounds.width -= 2 * frameWidth;
		bounds.height -= 2 * frameWidth;
		rcr = Math.max (0, rcr - 2 * frameWidth);

		gc.fillRoundRectangle (bounds.x, bounds.y, bounds.width, bounds.height,
				rcr, rcr);

		bounds.x += frameWidth;
		bounds.y += frameWidth;
		bounds.width -= 2 * frameWidth;
		bounds.height -= 2 * frameWidth;
		rcr = Math.max (0, rcr - 2 * frameWidth);

		int lightAmount = 5;
		int darkAmount = 30;
		if (!getEnabled ()) {
			lightAmount = 2;
			darkAmount = 10;
		}

		// XXX make light and dark amounts depend on theme as well
		Color light = new Color (gc.getDevice (), clampColor (bg.getRed ()
				- lightAmount),
				clampColor (bg.getGreen () - lightAmount),
				clampColor (bg.getBlue () - lightAmount));
		Color dark = new Color (gc.getDevice (),
						   clampColor (bg.getRed () - darkAmount),
				clampColor (bg.getGreen () - darkAmount),
						   clampColor (bg.getBlue () - darkAmount));

		// The gradient runs from light at the top to dark at the bottom, reversed while pressed;
		// without advanced graphics a flat light or dark fill is used instead.
		if (gc.getAdvanced ()) {
			Pattern pattern;
			if ((fState & kClicked) != 0) {
				pattern = new Pattern (gc.getDevice (), bounds.x, bounds.y,
						bounds.x, bounds.y + bounds.height, dark, light);
			} else {
				pattern = new Pattern (gc.getDevice (), bounds.x, bounds.y,
						bounds.x, bounds.y + bounds.height, light, dark);
			}

			gc.setBackgroundPattern (pattern);

			gc.fillRoundRectangle (bounds.x, bounds.y, bounds.width,
					bounds.height, rcr, rcr);

			gc.setBackgroundPattern (null);
			pattern.dispose ();
		} else {
			if ((fState & kClicked) != 0) {
				gc.setBackground (dark);
			} else {
				gc.setBackground (light);
			}

			gc.fillRoundRectangle (bounds.x, bounds.y, bounds.width,
					bounds.height, rcr, rcr);
		}

		// All colors and the pattern are created per paint and disposed here, so every paint
		// releases what it allocated.
		light.dispose ();
		dark.dispose ();

		bg.dispose ();
	}

	private void paintArrow (GC gc, int x, Rectangle bounds,
			int offset) {
		// Draws a downward triangle kArrowWidth wide and about half as tall, roughly centered
		// vertically and shifted by the pressed offset.
		int y = bounds.y + bounds.height / 2 - kArrowWidth / 4 + offset;

		Path triangle = new Path (gc.getDevice ());
		triangle.moveTo (x, y);
		triangle.lineTo (x + kArrowWidth, y);
		triangle.lineTo (x + kArrowWidth / 2f, y + (kArrowWidth + 1)
				/ 2);
		triangle.close ();

		gc.setBackground (gc.getForeground ());
		gc.fillPath (triangle);
		triangle.dispose ();

		// Restores full opacity after the disabled alpha of 160 set in paint.
		gc.setAlpha (255);
	}

	// Mouse Handling

	class MouseEventHandler implements MouseListener, MouseTrackListener,
			MouseMoveListener {

		/**
		 * Only a release inside the box, which excludes the side margins, can open the popup.
		 */
		public void mouseUp (MouseEvent e) {
			Rectangle bounds = getBoxBounds ();
			CustomCombo.this.mouseUp (bounds.contains (e.x, e.y));
		}

		public void mouseDown (MouseEvent e) {
			CustomCombo.this.mouseDown ();
		}

		public void mouseDoubleClick (MouseEvent e) {
			CustomCombo.this.mouseDoubleClick ();
		}

		public void mouseMove (MouseEvent e) {
			// noop
		}

		public void mouseHover (MouseEvent e) {
			// noop
		}

		public void mouseEnter (MouseEvent e) {
			CustomCombo.this.mouseEnter ();
		}

		public void mouseExit (MouseEvent e) {
			CustomCombo.this.mouseExit ();
		}
	}

	private void mouseEnter () {
		setState (fState | kHovered);
	}

	private void mouseExit () {
		setState (fState & ~kHovered);
	}

	/**
	 * A release while the popup is open only closes it. Otherwise a release inside the box opens
	 * the popup unless the popup closed less than 500 ms ago, which keeps a click that just
	 * dismissed it from reopening it at once.
	 */
	private void mouseUp (boolean inBox) {
		setState (fState & ~kClicked);

		update (); // XXX test

		if (fPopupShowing) {
			hidePopup ();
			return;
		}

		if (!inBox) {
			return;
		}

		long time = System.currentTimeMillis ();
		if ((time - fLastPopupHiddenTime) < 500) {
			return;
		}

		openPopup ();
	}

	private void mouseDown () {
		setState (fState | kClicked);
	}

	/**
	 * A double click keeps the pressed look; the following mouseUp clears it again.
	 */
	private void mouseDoubleClick () {
		setState (fState | kClicked);
	}

	// Open popup

	private void openPopup () {
		// compute display bounds for menu
		Rectangle bounds = getBoxBounds (false);
		// Maps the box from parent coordinates to display coordinates (a null target means the
		// display) for the subclass popup.
		openPopup (getDisplay ().map (getParent (), null, bounds));
	}

	// Create an image data filled with the given color and alpha

	private ImageData getImageData (int width, int height, int rgb,
			byte alpha) {
		// A 32-bit direct image with red, green and blue masks; one row buffer is filled once and
		// copied into each row.
		ImageData im = new ImageData (width, height, 32, new PaletteData (
				0xFF0000, 0xFF00, 0xFF));
		int[] ps = new int[im.width];
		byte[] as = new byte[im.width];
		for (int x = 0; x < im.width; x++) {
			ps[x] = rgb;
			as[x] = alpha;
		}

		for (int y = 0; y < im.height; y++) {
			im.setPixels (0, y, im.width, ps, 0);
			im.setAlphas (0, y, im.width, as, 0);
		}

		return im;
	}

	// Get drag image, client is responsible to free the returned image

	public Image getDragImage () {
		Rectangle bounds = getBoxBounds ();
		if (getParent () == null || bounds.width <= 0 || bounds.height <= 0) {
			return null;
		}

		// create an ImageData with pixels = 0, and alpha = 255
		ImageData alphaData = getImageData (bounds.width, bounds.height, 0, (byte) 255);
		Image alphaImage = new Image (getDisplay (), alphaData);
		// set up the alpha image:
		GC gc = new GC (alphaImage);
		gc.setAdvanced (true);
		gc.setAntialias (SWT.ON);
		gc.setAlpha (255);
		gc.setBackground (getDisplay ().getSystemColor (SWT.COLOR_WHITE));
		gc.fillRoundRectangle (bounds.x, bounds.y, bounds.width, bounds.height,
				bounds.height, bounds.height);
		Color bg = createBGForState (gc, kNormal);
		// The fill color is the normal background darkened by 30 per channel, packed as 0xRRGGBB
		// to match the palette masks.
		int c = ((clampColor (bg.getRed () - 30) << 16)
				| (clampColor (bg.getGreen () - 30) << 8)
				| clampColor (bg.getBlue () - 30));
		bg.dispose ();
		gc.dispose ();
		ImageData alphaMask = alphaImage.getImageData ();

		// create another image with pixels = c, and alpha = 255
		ImageData colorData = getImageData (bounds.width, bounds.height, c, (byte) 255);
		Image colorImage = new Image (getDisplay (), colorData);
		gc = new GC (colorImage);
		gc.setAdvanced (true);
		gc.setAntialias (SWT.ON);
		gc.setAlpha (255);
		// Paints the combo in its normal state onto that opaque fill.
		paint (gc, bounds, kNormal);
		gc.dispose ();
		ImageData image = colorImage.getImageData ();

		// set the alpha data
		image = (ImageData) image.clone ();
		int[] pixels = new int[image.width];
		byte[] alpha = new byte[image.width];
		// Copies the mask's low byte into each pixel's alpha, so the result is transparent outside
		// the rounded shape.
		for (int y = 0; y < image.height; y++) {
			image.getPixels (0, y, image.width, pixels, 0);
			image.setPixels (0, y, image.width, pixels, 0);
			alphaMask.getPixels (0, y, image.width, pixels, 0);
			for (int x = 0; x < image.width; x++) {
				alpha[x] = (byte) (pixels[x] & 0xFF);
			}

			image.setAlphas (0, y, image.width, alpha, 0);
		}

		alphaImage.dispose ();
		colorImage.dispose ();
		return new Image (getDisplay (), image);
	}

	/**
	 * Keeps a channel within 0..255, e.g. 250+10 gives 255 and 20-25 gives 0.
	 */
	private int clampColor (int value) {
		return Math.min (255, Math.max (0, value));
	}

	// Close popup when this control or one of its parents is hidden

	private void installHideListener () {
		// The listener goes on this control and every ancestor, so hiding any container closes an
		// open popup; when no popup is showing it does nothing.
		final Listener hideListener = new Listener () {
			public void handleEvent (Event event) {
				if (!fPopupShowing) {
					return;
				}

				hidePopup ();
			}
		};

		Control c = this;
		while (c != null) {
			c.addListener (SWT.Hide, hideListener);
			c = c.getParent ();
		}
		// Removal walks the parent chain again as it is at dispose time.
		addDisposeListener (new DisposeListener () {
			public void widgetDisposed (DisposeEvent e) {
				Control c = CustomCombo.this;
				while (c != null) {
					c.removeListener (SWT.Hide, hideListener);
					c = c.getParent ();
				}
			}
		});
	}
}
