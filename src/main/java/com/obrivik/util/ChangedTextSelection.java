package com.obrivik.util;

/**
 * <tt>ChangedTextSelection</tt> provides a helper for finding the range of text
 * that differs between two strings.  This is a simplistic implementation that
 * skips the prefix and the suffix shared by both strings; what remains of the
 * second string is the changed range.
 */
public class ChangedTextSelection {

  /** Results from findChangedText(). */
  public static class Selection {
    /** First character of selection range. */
    public int start;
    /** Last character of selection range. */
    public int end;
  }

  /**
   * Identifies a selection range based on apparent changes in the source text.
   */
  public static Selection findChangedText(String firstText, String secondText) {
    Selection selection = new Selection();
    
    selection.start = 0;
    char[] pre = firstText.toCharArray();
    char[] post = secondText.toCharArray();
    while (selection.start < pre.length && selection.start < post.length &&
        pre[selection.start] == post[selection.start]) {
      ++selection.start;
    }
    
    // end is inclusive; delta aligns the two suffixes, and end - delta >= start keeps the suffix
    // from overlapping the prefix. "abc" to "abXc" gives 2..2; identical strings leave end = start
    // - 1.
    selection.end = post.length - 1;
    int delta = post.length - pre.length;
    while (selection.end > 0 && selection.end - delta >= selection.start &&
        pre[selection.end - delta] == post[selection.end]) {
      --selection.end;
    }
    return selection;
  }
}
