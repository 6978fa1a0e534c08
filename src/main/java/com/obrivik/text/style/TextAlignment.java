package com.obrivik.text.style;

/**
 * Horizontal alignment choices, used for example by TabStop.
 */
public enum TextAlignment {
	LEFT,
	RIGHT,
	CENTERED,
	JUSTIFIED
}
