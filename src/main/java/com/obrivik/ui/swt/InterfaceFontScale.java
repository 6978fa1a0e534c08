package com.obrivik.ui.swt;

import com.obrivik.ui.swt.settings.Settings;
import com.obrivik.util.ListenerList;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.widgets.Display;

/** The interface can be resized - both application wide and individually. */
public class InterfaceFontScale {

	/* singleton */

	private static InterfaceFontScale sInstance;

	/* listener */

	public interface Listener {
		/**
		 * Called when user interface changes its font scale. The area is a type of component
		 * that users can set individually, as provided by getFontScale() or setFontScale().
		 *
		 * @param area         Area as passed to getFontScale() or setFontScale()
		 * @param situation    Situation as passed to getFontScale() or setFontScale()
		 * @param newFontScale New scale
		 */
		void fontScaleChanged(final String area, final String situation, float newFontScale);
	}

	/* listeners */

	private final ListenerList<InterfaceFontScale.Listener> fListeners = new ListenerList<Listener>();

	/* settings */

	private final HashMap<String, Float> fFontScales = new HashMap<String, Float>();

	/* settings constants */

	private final static String kSettingsNodeName = "interface font scale";

	/** The lowest scale that is allowed. */
	private final float sMinScale;

	/** By how much the font is upscaled/downscaled each single time. */
	private final static float kScaleFactor = 1.1f;

	/** When down- or upscaling, don't allow fonts to get smaller than this. */
	public final static int kMinFontSize = 8;

	/* methods */

	private InterfaceFontScale() {
		/* get minimum font scale */
		Display display = Display.getCurrent();
		FontData[] fonts = display.getSystemFont().getFontData();
		// Scales the smallest allowed size against the system font. For example, a height of 12
		// gives 8 / 12 = 0.667.
		sMinScale = ((float) kMinFontSize) / fonts[0].getHeight();
		Logger.getLogger(getClass()).info("min interface font scale: " + sMinScale);

		/* load configuration */
		restoreSettings(ObriVik.getGlobalSettings());
	}

	private void restoreSettings(final Settings s) {
		s.enterNode(kSettingsNodeName);
		try {
			String[] keys = s.getKeys();
			for (String key : keys) {
				// A scale of exactly 1 is not kept, because a missing key already reads as 1.
				float scale = s.getFloat(key, 1f);
				if (scale != 1f) {
					fFontScales.put(key, scale);
				}
			}
		} catch (Exception ex) {
			Logger.getLogger(getClass()).warn("Failed to read font-scale settings", ex);
		} finally {
			s.leaveNode();
		}
	}

	/** Saves all stored font-scale values into the settings. */
	public void storeSettings(final Settings s) {
		s.enterNode(kSettingsNodeName);
		try {
			for (Map.Entry<String, Float> entry : fFontScales.entrySet()) {
				s.putFloat(entry.getKey(), entry.getValue());
			}
		} catch (Exception ex) {
			Logger.getLogger(getClass()).warn("Failed to write font-scale settings", ex);
		} finally {
			s.leaveNode();
		}
	}

	/**
	 * Lazily created, without locking.
	 */
	public static InterfaceFontScale getInstance() {
		if (sInstance == null) {
			sInstance = new InterfaceFontScale();
		}
		return sInstance;
	}

	public void addListener(final Listener l) {
		fListeners.addListener(l);
	}

	public void removeListener(final Listener l) {
		fListeners.removeListener(l);
	}

	/**
	 * Returns the interface font scale for the particular component of the interface. The value
	 * returned should be multiplied with the default font size on the system.
	 *
	 * @param area       Area, non-null and non-empty always.
	 * @param situation  Optional situation-information, null or empty otherwise
	 * @return float     Value to multiply with the default font size on the system
	 */
	public float getFontScale(final String area, final String situation) {
		// The key is the area alone, or "area-situation". For example, ("editor", "print") gives
		// "editor-print".
		String key = generateKey(area, situation);
		Float scale = fFontScales.get(key);

		/* if nothing is stored for the situation, fall back to the area's font scale */
		if (scale == null && isValidSituation(situation)) {
			scale = fFontScales.get(area);
		}

		if (scale == null) {
			return 1f;
		}
		return scale;
	}

	public void setFontScale(final String area, final String situation, float newScale) {
		String key = generateKey(area, situation);

		/* don't do anything if this value is already the case */
		if (newScale == getFontScale(key)) {
			return;
		}

		/* update value and notify all listeners so they can update their UI */
		fFontScales.put(key, newScale);
		for (Listener l : fListeners) {
			l.fontScaleChanged(area, situation, newScale);
		}
	}

	/** Makes the interface for the specified area and situation one "step" bigger. */
	public void increaseFontScale(final String area, final String situation) {
		/* first, get the current assigned value */
		String key = generateKey(area, situation);
		// Starts from the key's own entry, not the area fallback. A situation without an entry
		// steps from 1 even if its area holds 1.21. Steps go 1, 1.1, 1.21, with no upper limit.
		float currentScale = getFontScale(key);

		/* calculate the new value and set it */
		float newScale = currentScale * kScaleFactor;
		setFontScale(area, situation, newScale);
	}

	/** Makes the interface for the specified area and situation one "step" smaller. */
	public void decreaseFontScale(final String area, final String situation) {
		/* first, get the current assigned value */
		String key = generateKey(area, situation);
		float currentScale = getFontScale(key);

		/* calculate the new value and set it */
		float newScale = currentScale / kScaleFactor;
		// With a minimum of 0.667, the steps from 1 are 0.909, 0.826, 0.751 and 0.683. The next
		// one, 0.621, is refused, and the scale stays at 0.683.
		if (newScale <= sMinScale) {
			return; // we don't want to get below a certain size
		}
		setFontScale(area, situation, newScale);
	}

	/* helpers */

	/** Returns the font scale factor or 1f as fallback value. */
	private float getFontScale(final String key) {
		Float scale = fFontScales.get(key);
		if (scale == null) {
			return 1f;
		}
		return scale;
	}

	private static boolean isValidSituation(final String situation) {
		return situation != null && situation.length() > 0;
	}

	private static String generateKey(final String area, final String situation) {
		// The area is mandatory. The situation is optional.
		if (area == null || area.length() == 0) {
			throw new IllegalArgumentException("Area must not be null and not empty");
		}
		if (!isValidSituation(situation)) {
			return area;
		}
		return area + "-" + situation;

	}
}
