package com.obrivik.ui.swt.mainpanels.text.spell_check;

/**
 * A caret offset and the time of the event that put the caret there. SpellCheckTextStyleFilter
 * keeps the recent ones, so that a word is not underlined while the caret is (or just was) in it.
 */
class RecordedCaretOffset {
  final int offset;
  long eventTime;

  RecordedCaretOffset(int offset, long eventTime) {
    this.offset = offset;
    this.eventTime = eventTime;
  }
}
