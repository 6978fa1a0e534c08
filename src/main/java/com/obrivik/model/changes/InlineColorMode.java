/*
 * Choices for which colour, revision or author, marks inline changes, each in two variants.
 */
package com.obrivik.model.changes;

public enum InlineColorMode {
  REVISION_COLOR,
  REVISION_COLOR_BG,
  AUTHOR_COLOR,
  AUTHOR_COLOR_BG
}
