package com.obrivik.ui.swt.mainpanels.text.generators;

import com.obrivik.model.ScriptElement;

import java.util.HashMap;

import org.apache.log4j.Logger;

/** Keeps track of the last caret offset inside an ElementTextPart. */
class ElementCaretOffsetManager {
	/** Map between elements and CaretOffsetInfo objects. */
	private final HashMap<ScriptElement, CaretOffsetInfo> fElementInfoMap = new HashMap<ScriptElement, CaretOffsetInfo>();
	/** If the last in-element caret offset is older than this in millis, the offset will be reset to zero. */
	private static final long kMaxInfoAge = 2 * 60 * 1000;	// 2 minutes
	
	////////////////////////////////////////////////////////////////////////////////
	// internal methods
	
	final void setInElementCaretOffset(ScriptElement element, int caretOffset) {
		// Entries are only ever added or updated, never removed. An outdated entry simply reads as
		// 0.
		if (element == null) {
			throw new IllegalArgumentException("Element must not be null.");
		}
		if (caretOffset < 0) {
			throw new IllegalArgumentException("Invalid caret offset.");
		}
		CaretOffsetInfo info = fElementInfoMap.get(element);
		if (info == null) {
			fElementInfoMap.put(element, info = new CaretOffsetInfo());
		}
		
		// Each set refreshes the age, so the offset stays valid for kMaxInfoAge (120000 ms) after
		// the last update.
		info.lastChangedTime = System.currentTimeMillis();
		info.caretOffset = caretOffset;
	}
	
	final int getInElementCaretOffset(ScriptElement element) {
		if (element == null) {
			throw new IllegalArgumentException("Element must not be null.");
		}
		
		CaretOffsetInfo info = fElementInfoMap.get(element);
		if (info == null) {
			return 0;
		} else if (System.currentTimeMillis() - info.lastChangedTime > kMaxInfoAge) {
			Logger.getLogger(getClass()).trace("In element offset for " + element + " too old (" + info.caretOffset + ").");
			return 0;
		} else {
			return info.caretOffset;
		}
	}
	
	////////////////////////////////////////////////////////////////////////////////
	// inner classes
	private static class CaretOffsetInfo {
		public long lastChangedTime;
		public int caretOffset;
	}
}
