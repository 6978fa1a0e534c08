package com.obrivik.model.changes;

/**
 * Kinds of change highlighting that ChangeDisplaySettings can enable.
 */
public enum ChangeHighlightType {
  INLINE,
  LINE_MARK
}
