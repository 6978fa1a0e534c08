/*
 * Mutable per-character tallies filled while a report scans dialog.
 */
package com.obrivik.ui.swt.reports;

import java.util.HashSet;

public class CharacterInfo {

	public int dialogBlockCount;
	public HashSet<Integer> speakingScenes = new HashSet<Integer>();
	public int wordCount;
	
}
