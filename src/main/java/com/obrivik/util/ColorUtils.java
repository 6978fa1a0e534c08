/*
 * Converts colours between RGB and an HSL form whose hue is in degrees and whose saturation and
 * lightness run from 0 to 100. The public methods, mostly offered for both SWT RGB and Color,
 * convert with fromColor or fromRGB, change one HSL field while keeping it within 0–100, and
 * convert back through toColor, which rejects out-of-range values. blend instead mixes channels
 * linearly.
 */
package com.obrivik.util;

import com.obrivik.textengine.Color;

import org.eclipse.swt.graphics.RGB;

public class ColorUtils {

	private static class HSL {
		public float h, s, l;

		HSL(float h, float s, float l) {
			this.h = h;
			this.s = s;
			this.l = l;
		}
	}

	/**
	 * ratio is the percentage weight of v1, and 100 - ratio is the weight of v2; for example,
	 * blend(200, 100, 25) = (5000 + 7500) / 100 = 125. Integer division truncates, and the clamp
	 * keeps ratios outside 0–100 within 0–255.
	 */
	public static int blend(int v1, int v2, int ratio) {
		int b = ratio * v1 + (100 - ratio) * v2;
		return Math.max(0, Math.min(255, b / 100));
	}
	
	public static RGB blend(RGB rgb1, RGB rgb2, int ratio) {
		int r = blend(rgb1.red, rgb2.red, ratio);
		int g = blend(rgb1.green, rgb2.green, ratio);
		int b = blend(rgb1.blue, rgb2.blue, ratio);
		return new RGB(r, g, b);
	}
	
	public static Color scaleLuminance(Color color, float scalar) {
		// Convert from RGB to HSL
		HSL hsl = fromColor(color);

		// Scale lightness.
		hsl.l *= scalar;
		hsl.l = Math.max(0, Math.min(100, hsl.l)); // Ensure in bounds

		// Return result
		return toColor(hsl);
	}
	
	public static RGB scaleLuminance(RGB rgb, float scalar) {
		HSL hsl = fromRGB(rgb);
		hsl.l *= scalar;
		hsl.l = Math.max(0, Math.min(100, hsl.l));
		return toRGB(hsl);
	}

	public static Color addLuminance(Color color, float value) {
		HSL hsl = fromColor(color);
		hsl.l += value;
		hsl.l = Math.max(0, Math.min(100, hsl.l)); // Ensure in bounds
		return toColor(hsl);
	}
	
	public static RGB addLuminance(RGB rgb, float value) {
		HSL hsl = fromRGB(rgb);
		hsl.l += value;
		hsl.l = Math.max(0, Math.min(100, hsl.l));
		return toRGB(hsl);
	}
	
	public static Color setLuminance(Color color, float value) {
		HSL hsl = fromColor(color);
		hsl.l = value;
		hsl.l = Math.max(0, Math.min(100, hsl.l)); // Ensure in bounds
		return toColor(hsl);
	}
	
	public static RGB setLuminance(RGB rgb, float value) {
		HSL hsl = fromRGB(rgb);
		hsl.l = value;
		hsl.l = Math.max(0, Math.min(100, hsl.l));
		return toRGB(hsl);
	}
	
	public static RGB setMinLuminance(RGB rgb, float value) {
		HSL hsl = fromRGB(rgb);
		// Raises lightness to value when it is lower and otherwise leaves it alone. value is
		// capped at 100, and a negative value leaves the lightness unchanged.
		hsl.l = Math.max(hsl.l, Math.min(100, value));
		return toRGB(hsl);
	}

	public static Color scaleSaturation(Color color, float scalar) {
		// Convert from RGB to HSL
		HSL hsl = fromColor(color);

		// Scale saturation.
		hsl.s = hsl.s * scalar;
		hsl.s = Math.max(0, Math.min(100, hsl.s)); // Ensure in bounds

		// Return result
		return toColor(hsl);
	}
	
	public static RGB scaleSaturation(RGB rgb, float scalar) {
		HSL hsl = fromRGB(rgb);
		hsl.s = hsl.s * scalar;
		hsl.s = Math.max(0, Math.min(100, hsl.s));
		return toRGB(hsl);
	}

	
	private static HSL fromColor(Color color) {
		return fromRGB(((float) color.getRed()) / ((float) 255), ((float) color.getGreen()) / ((float) 255),
				((float) color.getBlue()) / ((float) 255));
	}
	
	private static HSL fromRGB(RGB rgb) {
		return fromRGB(rgb.red / 255f, rgb.green / 255f, rgb.blue / 255f);
	}

	/**
	 * Inputs are channels in 0–1, and hue comes from whichever channel is largest; grey (max ==
	 * min) gets hue and saturation 0. Pure red (1, 0, 0) gives h = 0, l = 0.5 and s = 1, returned
	 * as (0, 100, 50).
	 */
	private static HSL fromRGB(float r, float g, float b) {
		float min = Math.min(r, Math.min(g, b));
		float max = Math.max(r, Math.max(g, b));
		float h = 0, s = 0;
		if (max == min)
			h = 0;
		else if (max == r)
			h = (60 * (g - b) / (max - min) + 360) % 360;
		else if (max == g)
			h = (60 * (b - r) / (max - min) + 120);
		else if (max == b)
			h = (60 * (r - g) / (max - min) + 240);
		float l = (max + min) / 2;
		if (max == min)
			s = 0;
		else if (l <= .5f)
			s = (max - min) / (max + min);
		else
			s = (max - min) / (2 - max - min);
		return new HSL(h, s * 100, l * 100);
	}

	/**
	 * Divides the HSL fields in place, so the object passed in is altered and must not be reused
	 * afterwards.
	 */
	private static Color toColor(HSL hsl) {
		if (hsl.s < 0 || hsl.s > 100) {
			throw new IllegalArgumentException("Color parameter outside of expected range - Saturation");
		}

		if (hsl.l < 0 || hsl.l > 100) {
			throw new IllegalArgumentException("Color parameter outside of expected range - Luminance");
		}

		// Formula needs all values between 0 - 1.
		hsl.h = hsl.h % 360.0f;
		hsl.h /= 360f;
		hsl.s /= 100f;
		hsl.l /= 100f;

		float q = 0;

		if (hsl.l < 0.5) {
			q = hsl.l * (1 + hsl.s);
		} else {
			q = (hsl.l + hsl.s) - (hsl.s * hsl.l);
		}

		// p and q are the low and high channel levels, and hueToRGB interpolates between them with
		// the hue shifted a third up for red and down for blue. For (0, 100, 50), q = 1 and p = 0,
		// giving red 255, green 0 and blue 0.
		float p = 2 * hsl.l - q;

		float r = Math.max(0, hueToRGB(p, q, hsl.h + (1.0f / 3.0f)));
		float g = Math.max(0, hueToRGB(p, q, hsl.h));
		float b = Math.max(0, hueToRGB(p, q, hsl.h - (1.0f / 3.0f)));

		r = Math.min(Math.round(r * 255), 255);
		g = Math.min(Math.round(g * 255), 255);
		b = Math.min(Math.round(b * 255), 255);

		return new Color((int) r, (int) g, (int) b);
	}
	
	private static RGB toRGB(HSL hsl) {
		Color color = toColor(hsl);
		return new RGB(color.getRed(), color.getGreen(), color.getBlue());
	}

	/**
	 * Wraps h into 0–1 once. It then returns p rising to q over the first sixth, q up to one half,
	 * q falling back to p up to two thirds, and p beyond that.
	 */
	private static float hueToRGB(float p, float q, float h) {
		if (h < 0)
			h += 1;

		if (h > 1)
			h -= 1;

		if (6 * h < 1) {
			return p + ((q - p) * 6 * h);
		}

		if (2 * h < 1) {
			return q;
		}

		if (3 * h < 2) {
			return p + ((q - p) * 6 * ((2.0f / 3.0f) - h));
		}

		return p;
	}
}
