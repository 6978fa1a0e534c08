package com.obrivik.ui.swt;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.LegacyActionTools;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/** Runs Action's for global keybindings. */
public class Keybindings {

	private static final Logger sLogger = Logger.getLogger(Keybindings.class);

	/* keyBinding -> Action */
	private static HashMap<Integer, Action> sKeybindings;

	private static Listener sKeyListener;
	private static Display sDisplay;

	/**
	 * Must run before registerAction(), which uses the map created here. dispose() does not reset
	 * sDisplay, so init cannot run again afterwards.
	 */
	public static final void init(final Display display) {
		if (sDisplay != null) {
			throw new RuntimeException("init() called twice!");
		}

		sKeybindings = new HashMap<Integer, Action>();
		sKeyListener = new Listener() {
			@Override
			public void handleEvent(Event e) {
				// Builds the lookup key in the same layout as JFace accelerators. The letter is
				// upper-cased so a lower-case 'a' matches an accelerator built with 'A'.
				int modifiers = e.stateMask & SWT.MODIFIER_MASK;
				int key = toUpperCase(e.keyCode);
				Action a = sKeybindings.get(key|modifiers);
				// For example, Ctrl+Shift+A with only Ctrl+A bound runs the Ctrl+A action.
				if (a == null && modifiers != 0) {
					// nothing bound for the exact modifiers, try again without SHIFT
					a = sKeybindings.get(key | (modifiers & ~SWT.SHIFT));
				}
				if (a != null && a.isEnabled()) {
					a.run();
					// Consumes the key, so the focused widget does not also handle it. Disabled
					// actions let the key pass through.
					e.type = SWT.None;
					e.doit = false;
				}
			}
		};

		sDisplay = display;
		sDisplay.addFilter(SWT.KeyDown, sKeyListener);
	}

	public static final void dispose() {
		Keybindings.clear();
		if (!sDisplay.isDisposed()) {
			sDisplay.removeFilter(SWT.KeyDown, sKeyListener);
		}
	}

	public static final void registerAction(final Action a) {
		if (a != null) {
			registerAction(a, a.getAccelerator());
		}
	}

	public static final void registerAction(final Action a, final int accelerator) {
		if (a == null) {
			return;
		}

		// SWT.NULL is 0, meaning the action has no accelerator.
		if (accelerator == SWT.NULL) {
			sLogger.warn("Action '" + a.getText() + "' registerd in global keybindings, " +
						 "but no accelerator is set.");
			return;
		}

		if (sKeybindings.containsKey(accelerator)) {
			Action prevAction = sKeybindings.get(accelerator);
			if (a != prevAction) {
				sLogger.warn("Accellerator '" + LegacyActionTools.convertAccelerator(accelerator) + "' is " +
						"already registered for Action '" + prevAction.getText() + "' (" + prevAction + ") will " +
						"be overridden by '" + a.getText() + "' (" + a + ")");
			}
		}
		// A later registration replaces the earlier one for the same accelerator.
		sKeybindings.put(accelerator, a);
	}

	/** Removes an Action previously registered with registerAction(). */
	public static final void unregisterAction(final Action action) {
		for (Iterator<Map.Entry<Integer, Action>> it = sKeybindings.entrySet().iterator(); it.hasNext();) {
			// Every matching binding is removed, including an action registered under several
			// accelerators.
			if (it.next().getValue() == action) {
				// removing through the iterator keeps the loop valid
				it.remove();
			}
		}
	}

   /** Removes the Action of a keycode previously registered with registerAction(). */
   public static final void unregisterAction(final int accelerator) {
      sKeybindings.remove(accelerator);
   }


	/** Removes all key bindings. */
	public static final void clear() {
		sKeybindings.clear();
	}

	/**
	 * Converts code point to upper case, or returns code point if it doesn't exist
	 * as a char (e.g. is > 0xffff).
	 */
	private static int toUpperCase(int codePoint) {
		// Code points above 0xffff, and chars that are not letters, are returned unchanged.
		if (codePoint > 0xffff) {
			// this unicode code point can't be converted into a single char,
			// it can't be a key on a keyboard.
			return codePoint;
		}
		char c = (char) codePoint;
		return Character.isLetter(c) ? Character.toUpperCase(c) : codePoint;
	}
}
