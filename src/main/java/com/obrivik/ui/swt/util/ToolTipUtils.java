/*
 * Wraps tool tip text into lines no wider than a scaled width, and tracks "optional" tool tips so
 * that one static switch can hide or restore all of them at once. A single shared dispose listener
 * removes controls from the tracking map when they go away. It also turns SWT accelerator codes
 * into readable shortcut text: modifiers in a fixed order joined by '+', then the key name. That
 * text can be wrapped as "  (...)" and added to tool tips or to JFace actions. All state is static
 * and shared by every caller.
 */
package com.obrivik.ui.swt.util;

import com.obrivik.ui.swt.ObriVik;
import com.obrivik.ui.swt.Messages;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.jface.action.Action;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.TextLayout;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

/**
 * Functions to make handling tool tips in SWT more uniform.
 *
 */
public class ToolTipUtils {
	/**
	 * Global switch read by setOptionalToolTip and changed only through
	 * setOptionalToolTipsEnabled.
	 */
	private static boolean sEnableToolTips = true;
	/**
	 * Maps each control to the last optional tip given for it, already wrapped, so the tip can be
	 * put back after tool tips are disabled and re-enabled.
	 */
	private static final HashMap<Control, String> sKnownControls = new HashMap<Control, String>();
	private static final DisposeListener sDisposeListener = new DisposeListener() {
		@Override
		public void widgetDisposed(DisposeEvent e) {
			// Dropping disposed controls keeps the map from holding on to dead widgets.
			sKnownControls.remove(e.widget);
		}
	};
	
	/**
	 * Resolved on the first MOD1 lookup and cached, since the platform does not change at runtime.
	 */
	private static String sMod1Name;
	
	/**
	 * Applies the tip directly, so it is neither tracked nor affected by the optional tool tip
	 * switch.
	 */
	public static void setWrappedToolTip(String origTip, Control control) {
		String wrappedTip = getWrappedToolTip(origTip, control.getDisplay());
		setControlToolTip(control, wrappedTip);
	}
	
	public static String getWrappedToolTip(String origTip,
			Display display) {
		if (origTip != null) {
			// Caps long tips, e.g. a 700-character tip becomes its first 500 characters plus an
			// ellipsis, 501 in total.
			if (origTip.length() > 500) {
				origTip = origTip.substring(0, 500) +
						'\u2026';
			}
			
			try {
				TextLayout layout = new TextLayout(display);
				layout.setWidth(WidgetFactory.getScaledSize(250));
				layout.setText(origTip);
				// The offsets hold the start of each line plus the end of the text, so n lines
				// give n+1 entries; e.g. {0, 10, 18} yields characters 0-9, a newline, then the
				// rest.
				int[] offsets = layout.getLineOffsets();
				StringBuilder tip = new StringBuilder();
				for (int i = 0; i < offsets.length - 1; i++) {
					if (i < offsets.length - 2) {
						tip.append(origTip.substring(offsets[i], offsets[i + 1]));
						tip.append('\n');
					} else {
						// The last line is taken to the end of the string rather than to the final
						// offset.
						tip.append(origTip.substring(offsets[i]));
					}
				}
				origTip = tip.toString();
				layout.dispose();
			} catch (Exception e) {
				Logger.getLogger(ToolTipUtils.class).warn("Failed to wrap tool tip.", e);
			}
		}
		
		return origTip;
	}
	
	public static void setOptionalToolTip(String tip, Control control) {
		setOptionalToolTip(tip, control, false);
	}
	
	public static void setOptionalToolTip(String tip, Control control, boolean dontWrap) {
		if (!dontWrap) {
			tip = getWrappedToolTip(tip, control.getDisplay());
		}
		
		/* Track all controls that we get tool tips set on. */
		control.removeDisposeListener(sDisposeListener);
		sKnownControls.put(control, tip);
		control.addDisposeListener(sDisposeListener);
		
		if (sEnableToolTips) {
			setControlToolTip(control, tip);
		} else {
			setControlToolTip(control, null);
		}
	}
	
	public static void setOptionalToolTipsEnabled(boolean enabled) {
		// Unchanged state skips the walk over every tracked control.
		if (sEnableToolTips == enabled) {
			return;
		}
		
		sEnableToolTips = enabled;
		
		if (sEnableToolTips) {
			/* Restore the known tool tips. */
			for (Map.Entry<Control, String> entry : sKnownControls.entrySet()) {
				// Disposed controls may still be in the map until their dispose event arrives, so
				// they are skipped.
				if (!entry.getKey().isDisposed()) {
					setControlToolTip(entry.getKey(), entry.getValue());
				}
			}
		} else {
			/* Remove the known tool tips. */
			for (Map.Entry<Control, String> entry : sKnownControls.entrySet()) {
				if (!entry.getKey().isDisposed()) {
					setControlToolTip(entry.getKey(), null);
				}
			}
		}
	}
	
	public static boolean getOptionalToolTipsEnabled() {	
		return sEnableToolTips;
	}
	
	public static String getStringForShortcutToolTip(int shortcut) {
		StringBuilder builder = new StringBuilder();
		getStringForShortcutToolTip(builder, shortcut);
		return builder.toString();
	}
	
	public static void getStringForShortcutToolTip(StringBuilder builder,
			int shortcut) {
		int origLen = builder.length();
		getStringForShortcut(builder, shortcut);
		// The suffix is added only when some text was produced, so a shortcut with no recognized
		// modifier or key leaves the builder unchanged.
		if (builder.length() > origLen) {
			builder.insert(origLen, "  (");
			builder.append(')');
		}
	}
	
	public static String getStringForShortcut(int shortcut) {
		StringBuilder builder = new StringBuilder();
		getStringForShortcut(builder, shortcut);
		return builder.toString();
	}
	
	public static String getStringForModifier(int modifier) {
		// Expects a single modifier flag; zero or any combination of flags gives an empty string.
		if (modifier == 0) {
			return "";
		} else if (modifier == SWT.MOD1) {
			if (sMod1Name == null) {
				// MOD1 is shown as Cmd on Mac OS X and as Ctrl elsewhere.
				sMod1Name = ObriVik.runsOnMacOSX() ?
						Messages.GENERAL_MODIFIER_CMD : Messages.GENERAL_MODIFIER_CTRL;
			}
			
			return sMod1Name;
		} else if (modifier == SWT.MOD2) {
			return Messages.GENERAL_MODIFIER_SHIFT;
		} else if (modifier == SWT.MOD3) {
			return Messages.GENERAL_MODIFIER_ALT;
		} else if (modifier == SWT.MOD4) {
			/* Presume this will be Ctrl. */
			return Messages.GENERAL_MODIFIER_CTRL;
		} else {
			return "";
		}
	}
	
	private static boolean appendKeyStringToBuilder(StringBuilder builder,
			int keyValue, boolean hadAnyModToWrite) {
		String keyString = getStringForModifier(keyValue);
		
		return appendKeyStringToBuilder(builder, keyString, hadAnyModToWrite);
	}
	
	/**
	 * Returns whether anything has been written so far, so '+' appears only between non-empty
	 * parts.
	 */
	private static boolean appendKeyStringToBuilder(StringBuilder builder,
			String keyString, boolean hadAnyModToWrite) {
		if (keyString != null && keyString.length() != 0) {
			if (hadAnyModToWrite) {
				builder.append('+');
			}
			
			builder.append(keyString);
			return true;
		} else {
			return hadAnyModToWrite;
		}
	}
	
	public static void getStringForShortcut(StringBuilder builder,
			int shortcut) {
		// Modifiers are always written in the order MOD1, MOD2, MOD3, MOD4, whatever order they
		// were pressed in.
		boolean hadAnyModToWrite = appendKeyStringToBuilder(builder,
				shortcut & SWT.MOD1, false);
		hadAnyModToWrite = appendKeyStringToBuilder(builder,
				shortcut & SWT.MOD2, hadAnyModToWrite);
		hadAnyModToWrite = appendKeyStringToBuilder(builder,
				shortcut & SWT.MOD3, hadAnyModToWrite);
		hadAnyModToWrite = appendKeyStringToBuilder(builder,
				shortcut & SWT.MOD4, hadAnyModToWrite);
		
		// Strips all modifier bits, leaving the key code.
		int otherKeyMask = shortcut & ~SWT.MODIFIER_MASK;
		String otherKeyName = "";
		
		switch (otherKeyMask) {
		case SWT.F1: otherKeyName = "F1"; break;
		case SWT.F2: otherKeyName = "F2"; break;
		case SWT.F3: otherKeyName = "F3"; break;
		case SWT.F4: otherKeyName = "F4"; break;
		case SWT.F5: otherKeyName = "F5"; break;
		case SWT.F6: otherKeyName = "F6"; break;
		case SWT.F7: otherKeyName = "F7"; break;
		case SWT.F8: otherKeyName = "F8"; break;
		case SWT.F9: otherKeyName = "F9"; break;
		case SWT.F10: otherKeyName = "F10"; break;
		case SWT.F11: otherKeyName = "F11"; break;
		case SWT.F12: otherKeyName = "F12"; break;
		case SWT.F13: otherKeyName = "F13"; break;
		case SWT.F14: otherKeyName = "F14"; break;
		case SWT.F15: otherKeyName = "F15"; break;
		case SWT.F16: otherKeyName = "F16"; break;
		case SWT.F17: otherKeyName = "F17"; break;
		case SWT.F18: otherKeyName = "F18"; break;
		case SWT.F19: otherKeyName = "F19"; break;
		case SWT.F20: otherKeyName = "F20"; break;
		default:
			// Other codes from 1 to 255 are treated as characters and upper-cased, e.g. 's'
			// becomes "S"; keys outside this range and F1-F20 get no name.
			if (otherKeyMask > 0 && otherKeyMask <= 255) {
				otherKeyName += Character.toUpperCase((char) otherKeyMask);
			}
		}
		
		appendKeyStringToBuilder(builder, otherKeyName, hadAnyModToWrite);
	}
	
	public static void appendShortcutsToToolTips(Action...actions) {
		if (actions == null) {
			return;
		}
		
		for (Action action : actions) {
			if (action == null) {
				continue;
			}

			// Actions without an accelerator keep their current tool tip.
			int shortcut = action.getAccelerator();
			if (shortcut == 0) {
				continue;
			}
			
			String origText = action.getText();
			// Built from the action text each time, so calling this again replaces the suffix
			// instead of adding a second one.
			action.setToolTipText(origText + getStringForShortcutToolTip(shortcut));
		}
	}

	private static void setControlToolTip(Control control, String tip) {
		// Null tips and tips made only of whitespace and newlines clear the tool tip; the control
		// is only updated when the value actually changes.
		if (tip == null || tip.replace("\n", "").trim().length() == 0) {
			if (control.getToolTipText() != null) {
				control.setToolTipText(null);
			}
		} else if (!tip.equals(control.getToolTipText())) {
			control.setToolTipText(tip);
		}
	}
}
