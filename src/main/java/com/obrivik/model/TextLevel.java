/*
 * Defines three constants, STEPS, SCENES and FRAMES, whose ordinals follow declaration order.
 */
package com.obrivik.model;

public enum TextLevel {
	STEPS, SCENES, FRAMES
}
