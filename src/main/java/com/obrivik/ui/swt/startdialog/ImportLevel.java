/*
 * Defines three constants whose declaration order sets their ordinals.
 */
package com.obrivik.ui.swt.startdialog;

public enum ImportLevel {
	/**
	 * Ordinals are 0, 1 and 2, so reordering changes compareTo and ordinal().
	 */
	STEPS, SCENES, FRAMES;
}
