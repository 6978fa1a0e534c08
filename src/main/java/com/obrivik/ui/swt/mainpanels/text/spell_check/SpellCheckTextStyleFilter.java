/*
 * Underlines the LanguageTool spelling and grammar/style matches of a paragraph while its text
 * layout is being styled for rendering. filterStyles builds the text as it is displayed, with caps
 * styles applied and any leading characters before the text start dropped. It passes that text to
 * checkText together with a per-paragraph SpellCheckResultListener, which redraws the paragraph
 * when a result arrives later. Once a result is present, the layout's unfiltered style ranges are
 * restored and the matches are underlined. Matches are shifted when the checked text differs from
 * the current text, and they are filtered by rule, by the suppression stored in the character
 * styles and by recent caret positions. A match that the caret touched recently is deferred
 * through scheduleDelayedSpellcheckTest instead of being underlined. Listeners live in a map keyed
 * by paragraph and are removed when their layout is disposed or when disposeAllResults runs.
 */
package com.obrivik.ui.swt.mainpanels.text.spell_check;

import com.obrivik.text.document.CharacterStyleRun;
import com.obrivik.text.document.CharacterStyleRunList;
import com.obrivik.text.document.Document;
import com.obrivik.text.document.Paragraph;
import com.obrivik.text.document.TextObjectList;
import com.obrivik.text.languagetool.LanguageToolChecker;
import com.obrivik.text.style.ErrorUnderlineSuppression;
import com.obrivik.text.style.ParagraphStyle;
import com.obrivik.textengine.CapsStyle;
import com.obrivik.textengine.Color;
import com.obrivik.textengine.LineStyle;
import com.obrivik.textengine.TextLayout;
import com.obrivik.textengine.TextStyleRange;
import com.obrivik.textengine.UnderlineStyle;
import com.obrivik.ui.swt.pagedtext.PageContentRenderer;
import com.obrivik.ui.swt.pagedtext.ParagraphTextLayout;
import com.obrivik.ui.swt.pagedtext.TextStyleFilter;
import com.obrivik.ui.swt.pagedtext.TextStyleFilterEvent;
import com.obrivik.util.ChangedTextSelection;
import com.obrivik.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.swt.widgets.Display;
import org.languagetool.rules.Rule;
import org.languagetool.rules.RuleMatch;

public abstract class SpellCheckTextStyleFilter implements TextStyleFilter {
  private static final Logger sLogger = Logger.getLogger(SpellCheckTextStyleFilter.class);

  /**
   * Spelling and grammar each have a normal underline and a paler one, which is used for
   * paragraphs whose style isDialogStyle accepts.
   */
  private final UnderlineStyle fSpellingUnderlineStyle = new UnderlineStyle(LineStyle.ERROR,
                                                                            new Color(255, 90, 60));
  private final UnderlineStyle fGrammarUnderlineStyle = new UnderlineStyle(LineStyle.ERROR,
                                                                           new Color(79, 110, 255));
  private final UnderlineStyle fSpellingDialogUnderlineStyle = new UnderlineStyle(LineStyle.ERROR,
                                                                                  new Color(255, 180, 120));
  private final UnderlineStyle fGrammarDialogUnderlineStyle = new UnderlineStyle(LineStyle.ERROR,
                                                                                 new Color(158, 220, 255));

  /**
   * Holds one listener per paragraph and reuses it across filter runs until layoutDisposed or
   * disposeAllResults removes it.
   */
  private final HashMap<Paragraph, SpellCheckResultListener> fResultListeners = new HashMap<Paragraph, SpellCheckResultListener>();
  /**
   * Holds recent caret offsets, oldest first, capped by recordCaretOffset at 11 entries.
   */
  private final List<RecordedCaretOffset> fRecentCaretPositions = new ArrayList<RecordedCaretOffset>();

  protected abstract boolean isValid();

  protected abstract Document getDocument();

  protected abstract Paragraph getParagraphAt(int paragraphIndex);

  protected abstract int getParagraphStartOffset(Paragraph paragraph);

  protected abstract boolean isDialogStyle(ParagraphStyle paragraphStyle);

  protected abstract int getCaretOffset();

  protected abstract void redrawTextRange(int offset, int len);

  protected abstract String getSpellCheckLanguage();

  protected abstract boolean isLanguageAvailable(String language);

  protected abstract LanguageToolChecker.CheckResult checkText(String language, Paragraph paragraph, String text,
                                                               TextObjectList textObjects,
                                                               LanguageToolChecker.ResultListener resultListener);

  protected abstract void scheduleDelayedSpellcheckTest(Paragraph paragraph, int start, int end);

  protected abstract void disposeResults(LanguageToolChecker.ResultListener resultListener);

  protected abstract boolean showSpellingErrors();

  protected abstract boolean showStyleErrors();

  protected abstract boolean showSpellingErrorsDialogs();

  protected abstract boolean showStyleErrorsDialogs();

  protected abstract boolean ignoreSpellCheckRule(Rule rule, String text, int fromPos, int toPos);

  protected boolean acceptParagraph(int docOffset, String text) {
    return true;
  }

  @Override
  public void filterStyles(TextStyleFilterEvent event) {
    // Taken once, so that the caret recording and the later recency test measure against the same
    // instant.
    long time = System.currentTimeMillis();
    try {
      if (!showSpellingErrors() && !showStyleErrors()) {
        return;
      }
      if (!isLanguageAvailable(getSpellCheckLanguage())) {
        return;
      }
      ParagraphTextLayout layout = event.layout.getTextLayout();
      Paragraph paragraph = getParagraphAt(event.paragraphIndex);
      int paragraphOffset = paragraph.getDocumentOffset();
      int textOffset = getParagraphStartOffset(paragraph);
      assert textOffset >= paragraphOffset;
      assert textOffset <= paragraph.getDocumentEndOffset();
      // Counts the characters between the paragraph start and the text start: a paragraph at 200
      // with text starting at 203 drops 3 characters, and match positions are shifted back by 3
      // before they touch the layout.
      int ignoredChars = textOffset - paragraphOffset;
      // The checker sees upper-cased text wherever a caps style is applied, which matches what is
      // displayed.
      String text = getEffectiveCaseText(layout);
      if (ignoredChars > 0) {
        text = text.substring(ignoredChars);
      }
      if (!acceptParagraph(paragraphOffset, text)) {
        return;
      }
      SpellCheckResultListener resultListener = setupResultListener(event, getDocument(), paragraph);

      TextObjectList textObjects = paragraph.getTextObjects(textOffset - paragraphOffset,
                                                            text.length(), true);
      LanguageToolChecker.CheckResult result = checkText(getSpellCheckLanguage(), paragraph, text, textObjects,
                                                         resultListener);
      // A null result leaves the layout as it is and only requests a delayed redraw; the listener
      // created above redraws the paragraph when the result arrives.
      if (result == null) {
        event.delayedRedraw = true;
        return;
      }
      // Previous underlines are cleared only once a new result is present, so they stay visible
      // while a check is still pending.
      removeSpellCheckUnderlines(event.layout);
      ChangedTextSelection.Selection selection = null;
      int deltaChars = 0;
      String resultText = result.getText();
      // The result may have been computed for other text; selection locates the changed region and
      // deltaChars gives the length difference, for example 15 - 11 = 4 for "Hello big world"
      // against "Hello world".
      boolean caseChanged = !text.equals(resultText);
      if (caseChanged) {
        selection = ChangedTextSelection.findChangedText(resultText, text);
        deltaChars = text.length() - resultText.length();
      }
      // A result computed for different text is still applied, but the event is marked for a
      // delayed redraw.
      event.delayedRedraw = caseChanged;
      List<RuleMatch> matches = result.getMatches();
      if (matches != null && matches.size() != 0) {
        // The caret position is recorded only when there are matches to compare it with.
        recordCaretOffset(time, getCaretOffset());
        underlineMatches(paragraph, matches, text, layout, caseChanged, deltaChars, selection,
                         ignoredChars, time, event);
      }
    } catch (Throwable e) {
      sLogger.warn("Failed TextStyleFilter spell check", e);
    }
  }

  static String getEffectiveCaseText(TextLayout layout) {
    TextStyleRange[] styleRanges = layout.getStyleRanges(false);
    boolean hasCapsStyle = false;
    for (TextStyleRange textStyleRange : styleRanges) {
      if (textStyleRange.capsStyle != CapsStyle.REGULAR) {
        hasCapsStyle = true;
        break;
      }
    }
    String text = layout.getText();
    if (!hasCapsStyle) {
      return text;
    }
    // Rebuilds the text range by range, upper-casing character by character so each length is
    // kept; this assumes the style ranges cover the text back to back from offset 0.
    StringBuilder sb = new StringBuilder();
    int offset = 0;
    for (TextStyleRange styleRange : styleRanges) {
      String range = text.substring(offset, offset + styleRange.length);
      if (styleRange.capsStyle != CapsStyle.REGULAR) {
        range = StringUtils.toUpperCaseEachChar(range);
      }
      sb.append(range);
      offset += styleRange.length;
    }
    return sb.toString();
  }

  /**
   * A caret that has not moved only refreshes the timestamp of the last entry; otherwise the
   * oldest entry is dropped once more than 10 are stored, so the list holds at most 11.
   */
  private void recordCaretOffset(long time, int offset) {
    int positions = fRecentCaretPositions.size();
    if (positions > 0) {
      RecordedCaretOffset lastRecorded = fRecentCaretPositions.get(positions - 1);
      if (lastRecorded.offset == offset) {
        lastRecorded.eventTime = time;
        return;
      }
      if (positions > 10) {
        fRecentCaretPositions.remove(0);
      }
    }
    fRecentCaretPositions.add(new RecordedCaretOffset(offset, time));
  }

  /**
   * Walks from the newest position to the oldest; the newest entry is always tested whatever its
   * age, and older ones only while they are within 1500 ms of time. start and end are
   * paragraph-relative and the end is inclusive: for a match at 3..7 in a paragraph at 100, a
   * caret at 107 gives 7 and counts as inside.
   */
  private boolean caretWasRecentlyInMatch(long time, int start, int end, int docOffset,
                                          boolean caseChanged) {
    for (int ri = fRecentCaretPositions.size() - 1; ri >= 0; --ri) {
      RecordedCaretOffset rco = fRecentCaretPositions.get(ri);
      if (ri < fRecentCaretPositions.size() - 1) {
        if (time - rco.eventTime > 1500L) {
          break;
        }
      }
      int offset = rco.offset - docOffset;
      if (offset >= start && offset <= end) {
        return true;
      }
    }
    return false;
  }

  private void underlineMatches(Paragraph paragraph, List<RuleMatch> matches, String text,
                                TextLayout layout, boolean caseChanged, int deltaChars,
                                ChangedTextSelection.Selection selection, int ignoredChars, long time,
                                TextStyleFilterEvent event) {
    boolean isDialogStyle = isDialogStyle(paragraph.getParagraphStyle());
    // Covers only the checked text, which starts ignoredChars into the paragraph, so lookups into
    // it use text-relative positions.
    CharacterStyleRunList characterStyles = paragraph.getCharacterStyles(ignoredChars, text.length());

    for (RuleMatch match : matches) {
      int start = match.getFromPos();
      int end = match.getToPos();
      if (caseChanged) {
        // Positions after the changed region are moved by the length difference: with
        // selection.end 10, a match at 12..15 and deltaChars 4 becomes 16..19; negative results
        // are clamped to 0.
        if (start > selection.end) {
          // offset behind the part of the text that has changed
          start += deltaChars;
          end += deltaChars;
          if (start < 0) {
            start = 0;
          }
          if (end < 0) {
            end = 0;
          }
        }
        // Keep underline going over all the capital letters of this word
        if (end > 0 && end <= text.length() && Character.isLetter(text.charAt(end - 1))) {
          while (end < text.length() && Character.isLetter(text.charAt(end))) {
            end++;
          }
        }
      }
      // Matches that start beyond the current text are dropped, and ends are clamped to its
      // length.
      if (start >= text.length()) {
        continue;
      }
      if (end > text.length()) {
        end = text.length();
      }
      Rule rule = match.getRule();
      if (ignoreSpellCheckRule(rule, text, start, end)) {
        continue;
      }
      // From here on, positions are paragraph-relative, as the layout and the caret check require;
      // the suppression lookup below subtracts ignoredChars again.
      start += ignoredChars;
      end += ignoredChars;
      if (caretWasRecentlyInMatch(time, start, end, paragraph.getDocumentOffset(), caseChanged)) {
        // Deferred instead of underlined, so the underline does not appear under the word while it
        // is being typed; the delayed test checks it again later.
        scheduleDelayedSpellcheckTest(paragraph, start, end);
        event.delayedRedraw = true;
        continue;
      }
      ErrorUnderlineSuppression errorUnderlineSuppression = getErrorUnderlineSuppression(characterStyles,
                                                                                         start - ignoredChars,
                                                                                         end - ignoredChars);

      // Dictionary-based rules count as spelling; every other rule counts as grammar/style, and
      // each kind has its own show setting for dialog paragraphs and for other paragraphs.
      if (isDialogStyle) {
        if (rule.isDictionaryBasedSpellingRule()) {
          if (showSpellingErrorsDialogs() && showSpellingError(errorUnderlineSuppression)) {
            applyUnderline(layout, fSpellingDialogUnderlineStyle, start, end);
          }
        } else {
          if (showStyleErrorsDialogs() && showGrammarOrStyleError(errorUnderlineSuppression)) {
            applyUnderline(layout, fGrammarDialogUnderlineStyle, start, end);
          }
        }
      } else {
        if (rule.isDictionaryBasedSpellingRule()) {
          if (showSpellingErrors() && showSpellingError(errorUnderlineSuppression)) {
            applyUnderline(layout, fSpellingUnderlineStyle, start, end);
          }
        } else {
          if (showStyleErrors() && showGrammarOrStyleError(errorUnderlineSuppression)) {
            applyUnderline(layout, fGrammarUnderlineStyle, start, end);
          }
        }
      }
    }
  }

  /**
   * A spelling error is shown unless the suppression covers spelling, that is only for NONE or for
   * suppression of style and grammar alone.
   */
  private static boolean showSpellingError(ErrorUnderlineSuppression errorUnderlineSuppression) {
    return errorUnderlineSuppression == ErrorUnderlineSuppression.NONE
        || errorUnderlineSuppression == ErrorUnderlineSuppression.STYLE_AND_GRAMMAR;
  }

  private static boolean showGrammarOrStyleError(ErrorUnderlineSuppression errorUnderlineSuppression) {
    return errorUnderlineSuppression == ErrorUnderlineSuppression.NONE
        || errorUnderlineSuppression == ErrorUnderlineSuppression.SPELLING;
  }

  /**
   * subList takes a start and a length, hence end - start. The suppressions of all runs in the
   * range are merged, and the loop stops early at ANY because nothing can be added to it.
   */
  static ErrorUnderlineSuppression getErrorUnderlineSuppression(CharacterStyleRunList characterStyles,
                                                                int start, int end) {
    characterStyles = characterStyles.subList(start, end - start);
    ErrorUnderlineSuppression errorUnderlineSuppression = ErrorUnderlineSuppression.NONE;
    for (CharacterStyleRun styleRun : characterStyles) {
      errorUnderlineSuppression = errorUnderlineSuppression.merge(styleRun.getStyle().getErrorUnderlineSuppression());
      if (errorUnderlineSuppression == ErrorUnderlineSuppression.ANY) {
        return errorUnderlineSuppression;
      }
    }
    return errorUnderlineSuppression;
  }

  /**
   * Sets the underline style range by range, clipping each range to [start, end); setStyle takes
   * an inclusive end. With ranges 0..4 and 5..9, an underline over 3..8 styles 3..4 and then 5..8.
   */
  private void applyUnderline(TextLayout layout, UnderlineStyle underlineStyle, int start, int end) {
    int index = start;
    while (index < end) {
      TextStyleRange style = layout.getStyleRange(index);
      style.underlineStyle = underlineStyle;
      int styleEnd = Math.min(end, style.start + style.length);
      layout.setStyle(style, index, styleEnd - 1, false);
      index = styleEnd;
    }
  }

  /**
   * The first call stores the layout's current ranges as the unfiltered baseline and changes
   * nothing; later calls reapply that baseline, which wipes the underlines of the previous pass.
   */
  private void removeSpellCheckUnderlines(PageContentRenderer.CachedTextLayout cachedLayout) {
    try {
      TextStyleRange[] unfilteredStyleRanges = cachedLayout.getUnfilteredTextStyleRanges();
      TextLayout textLayout = cachedLayout.getTextLayout();
      if (unfilteredStyleRanges == null) {
        cachedLayout.setUnfilteredTextStyleRanges(textLayout.getStyleRanges(false));
        return;
      }
      for (TextStyleRange style : unfilteredStyleRanges) {
        textLayout.setStyle(style, style.start, style.start + style.length - 1, false);
      }
    } catch (Exception e) {
      sLogger.warn("Unable to restore previous TextStyle ranges", e);
    }
  }

  /**
   * Reuses the listener already set as the layout's dispose listener, then the one stored for the
   * paragraph, and only otherwise creates one; in each case it is then attached to the current
   * layout.
   */
  private SpellCheckResultListener setupResultListener(TextStyleFilterEvent event,
                                                       Document document, Paragraph paragraph) {
    PageContentRenderer.CachedTextLayoutDisposeListener disposeListener = event.layout.getDisposeListener();
    SpellCheckResultListener resultListener;
    if (disposeListener instanceof SpellCheckResultListener) {
      resultListener = (SpellCheckResultListener)disposeListener;
    } else {
      resultListener = fResultListeners.get(paragraph);
      if (resultListener == null) {
        resultListener = new SpellCheckResultListener(document, paragraph, event.paragraphIndex,
                                                      Display.getCurrent()) {
          @Override
          protected boolean isValid() {
            return SpellCheckTextStyleFilter.this.isValid();
          }

          @Override
          protected void redrawTextRange(int offset, int len) {
            SpellCheckTextStyleFilter.this.redrawTextRange(offset, len);
          }

          @Override
          protected void disposeResults() {
            SpellCheckTextStyleFilter.this.disposeResults(this);
          }

          @Override
          protected void layoutDisposed(Paragraph paragraph) {
            SpellCheckTextStyleFilter.this.layoutDisposed(paragraph);
          }
        };
        fResultListeners.put(paragraph, resultListener);
      }
    }
    resultListener.setLayout(event.layout);

    return resultListener;
  }

  final void layoutDisposed(Paragraph paragraph) {
    fResultListeners.remove(paragraph);
  }

  /**
   * Releases every listener's results and then empties the map, so the next filter run creates
   * fresh listeners.
   */
  public final void disposeAllResults() {
    for (SpellCheckResultListener resultListener : fResultListeners.values()) {
      disposeResults(resultListener);
    }
    fResultListeners.clear();
  }
}
