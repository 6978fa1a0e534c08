/*
 * Replaces typed ASCII punctuation with typographic forms in two ways. For text about to be
 * inserted, InsertTextCorrector turns straight double quotes into the language's double quote
 * glyphs. For a range already in the document, RangeCorrector edits in place. It walks tokens from
 * WordFinder and turns single ticks into quotes or apostrophes, hyphen runs into en or em dashes,
 * and three dots into an ellipsis. The on/off settings are read from the application settings on
 * each call, and the quote glyphs come from the document settings for the current language. A
 * language must be set with setDocumentLanguage before correcting, because both correctors read
 * its language and country codes.
 */
package com.obrivik.text.autocorrect;

import com.obrivik.model.AutoCorrectDocumentSettings;
import com.obrivik.model.AutoCorrectSettings;
import com.obrivik.model.DocumentLanguage;
import com.obrivik.text.document.Document;
import com.obrivik.text.document.TextRange;
import com.obrivik.text.style.CharacterStyle;
import com.obrivik.ui.swt.settings.Settings;

/**
 * The main class of the autocorrect system. This performs the various
 * autocorrections.
 */
public class AutoCorrector
{
	private static final char kEnDash = '\u2013';
	private static final char kApostrophe = '\u2019';
	private static final String kEnDashString = "\u2013";
	private static final String kEmDashString = "\u2014";
	private static final String kEllipsisString = "\u2026";
	private static final String kApostropheString = "\u2019";

	/**
	 * fDictionary is derived from the provider and the language by updateDictionary, and is null
	 * while either is missing.
	 */
	private final AutoCorrectDocumentSettings fDocumentSettings;
	private final Settings fAppSettings;
	private AutoCorrectDictionaryProvider fDictionaryProvider;
	private AutoCorrectDictionary fDictionary;

	/**
	 * Buckets of Unicode general categories. isWordDelimiter and WordFinder.checkWordCharacter
	 * both use them, each letting the ASCII tick (and in WordFinder also U+2019) through as part
	 * of a word.
	 */
	private enum CharacterType
	{
		SPACE,
		WORD,
		NUMBER,
		PUNCTUATION,
		QUOTES,
		SYMBOL,
		MODIFIER,
		CONTROL,
		UNKNOWN,
	}

	private int fDocumentLanguageId = -1;
	private DocumentLanguage fDocumentLanguage;

	public AutoCorrector(Settings appSettings, AutoCorrectDocumentSettings documentSettings)
	{
		fAppSettings = appSettings;
		fDocumentSettings = documentSettings;
	}

	public void setDictionaryProvider(AutoCorrectDictionaryProvider dictionaryProvider)
	{
		fDictionaryProvider = dictionaryProvider;
		updateDictionary();
	}
	/**
	 * Resolves the language and rebuilds the dictionary, so apostrophe-word lookups follow the new
	 * language.
	 */
	public void setDocumentLanguage(int languageId)
	{
		if (languageId == fDocumentLanguageId) return;

		fDocumentLanguage = DocumentLanguage.getLanguageFor(languageId);
		updateDictionary();
	}

	/**
	 * Returns the very same string when nothing was changed and a new string otherwise. A null
	 * input gives null.
	 */
	public String correctTextToInsert(AutoCorrectScope scope, int offset, String textToInsert)
	{
		if (textToInsert == null) return null;
		return new InsertTextCorrector(scope, offset, textToInsert).correctText();
	}

	/**
	 * An empty or inverted range returns null with no edits. Otherwise the result is the part of
	 * the range around the caret that was left uncorrected, or null if no token touched the caret.
	 */
	public TextRange correctRange(AutoCorrectScope scope, TextRange range, int caretOffset)
	{
		if (range.getStart() >= range.getEnd()) return null;
		RangeCorrector corrector = new RangeCorrector(scope, range, caretOffset);
		return corrector.correctRange();
	}

	/**
	 * Decides whether offset is outside a word by walking backward. A letter or digit means no,
	 * modifiers and the ASCII tick are stepped over, and anything else or running off the start
	 * means yes. Example: in "it's", offset 2 is the tick, so the walk steps to 't' and returns
	 * false.
	 */
	private static boolean isWordDelimiter(String text, int offset)
	{
		// An offset at or past the end counts as a delimiter, which lets callers probe the
		// position just after the last character.
		if (offset >= text.length()) return true;
		while (offset >= 0)
		{
			char ch = text.charAt(offset);
			int codepoint;
			// A surrogate is paired with the char before it, in either order. The later --offset
			// then moves past the whole pair.
			if (isSurrogate(ch))
			{
				// Decode codepoint from UTF-16 text. If valid surrogate pair is not found, it is an
				// invalid sequence and this character is a delimiter.
				if (offset == 0) return true;
				char ch2 = text.charAt(--offset);
				if (!isSurrogate(ch2))
					return true;
				if (Character.isSurrogatePair(ch2, ch))
					codepoint = Character.toCodePoint(ch2, ch);
				else if (Character.isSurrogatePair(ch, ch2))
					codepoint = Character.toCodePoint(ch, ch2);
				else
					return true;
			}
			else
				codepoint = ch;

			CharacterType characterType = getCharacterType(codepoint);
			switch (characterType)
			{
				case WORD:
				case NUMBER:
					return false;

				case MODIFIER:
					break;

				case PUNCTUATION:
					if (codepoint != '\'') return true;
					break;

				case SYMBOL:
				case SPACE:
				case QUOTES:
				case CONTROL:
				case UNKNOWN:
					return true;
			}

			--offset;
		}
		return true;
	}

	/**
	 * A single quote is open when the last left glyph comes after the last right glyph. When a
	 * glyph is the typographic apostrophe, occurrences that cannot be quotes are skipped. A left
	 * glyph right after a word character is ignored. A right glyph is kept only if it follows a
	 * word character and is followed by a delimiter, so in "don’t" the mark is skipped. A glyph at
	 * index 0 is always accepted because the loops stop there.
	 */
	private static boolean isSingleQuotationOpen(String precedingText, AutoCorrectSettings.QuotesReplacement quotes)
	{
		String leftGlyph = quotes.getSingleLeft();
		String rightGlyph = quotes.getSingleRight();
		int indexOpen = precedingText.lastIndexOf(leftGlyph);
		if (leftGlyph.equals(kApostropheString))
		{
			// Exclude tick characters that are part of a word.
			while (indexOpen > 0 && !isWordDelimiter(precedingText, indexOpen - 1))
				indexOpen = precedingText.lastIndexOf(leftGlyph, indexOpen - 1);
		}
		int indexClose = precedingText.lastIndexOf(rightGlyph);
		if (rightGlyph.equals(kApostropheString))
		{
			// Exclude tick characters that are part of a word.
			while (indexClose > 0 && (isWordDelimiter(precedingText, indexClose - 1) || !isWordDelimiter(precedingText, indexClose + 1)))
				indexClose = precedingText.lastIndexOf(rightGlyph, indexClose - 1);
		}
		// When neither glyph occurs, both indexes are -1 and the result is false.
		return indexOpen > indexClose;
	}

	// MARK: Private Methods - Settings
	private void updateDictionary()
	{
		// Cleared first so that a missing provider or language leaves no dictionary from an
		// earlier language.
		fDictionary = null;
		if (fDictionaryProvider != null && fDocumentLanguage != null)
		{
			fDictionary = fDictionaryProvider.getDictionary(fDocumentLanguage.getLanguageCode(), fDocumentLanguage.getCountryCode());
		}
	}

	/**
	 * Typographic apostrophes are turned into ASCII ticks first, so dictionary lookups see one
	 * form. A word made only of ticks returns false without a lookup.
	 */
	private boolean isApostropheWord(String word)
	{
		if (fDictionary == null) return false;
		word = word.replace(kApostrophe, '\'');

		// Strip trailing ticks
		int nLen = word.length();
		while (nLen > 0 && word.charAt(nLen - 1) == '\'')
			--nLen;
		if (nLen == 0) return false;

		return fDictionary.isApostropheWord(word);
	}

	/**
	 * Each getter reads the setting fresh and falls back to the default from the matching
	 * AutoCorrectSettings property info.
	 */
	private boolean getSettingReplaceSingleQuotes()
	{
		return fAppSettings.getBoolean("dq.autocorrect.replace single quotes", AutoCorrectSettings.kReplaceSingleQuotesPropertyInfo.getDefaultValue());
	}
	private boolean getSettingReplaceDoubleQuotes()
	{
		return fAppSettings.getBoolean("dq.autocorrect.replace double quotes", AutoCorrectSettings.kReplaceDoubleQuotesPropertyInfo.getDefaultValue());
	}
	private boolean getSettingReplaceApostrophe()
	{
		return fAppSettings.getBoolean("dq.autocorrect.replace apostrophe", AutoCorrectSettings.kReplaceApostrophePropertyInfo.getDefaultValue());
	}
	private boolean getSettingReplaceEnDash()
	{
		return fAppSettings.getBoolean("dq.autocorrect.replace en dash", AutoCorrectSettings.kReplaceEnDashPropertyInfo.getDefaultValue());
	}
	private boolean getSettingReplaceEmDash()
	{
		return fAppSettings.getBoolean("dq.autocorrect.replace em dash", AutoCorrectSettings.kReplaceEmDashPropertyInfo.getDefaultValue());
	}
	private boolean getSettingReplaceEllipsis()
	{
		return fAppSettings.getBoolean("dq.autocorrect.replace ellipsis", AutoCorrectSettings.kReplaceEllipsisPropertyInfo.getDefaultValue());
	}

	/**
	 * Whitespace, punctuation, and symbols are delimiters.
	 */
	private static CharacterType getCharacterType(int codepoint)
	{
		// CONNECTOR_PUNCTUATION such as '_' counts as a word character, and MODIFIER_SYMBOL counts
		// as a modifier, not a symbol. The ASCII tick falls under OTHER_PUNCTUATION and U+2019
		// under FINAL_QUOTE_PUNCTUATION, which is why callers single them out.
		switch (Character.getType(codepoint))
		{
			case Character.COMBINING_SPACING_MARK:
			case Character.NON_SPACING_MARK:
			case Character.ENCLOSING_MARK:
			case Character.MODIFIER_SYMBOL:
			case Character.MODIFIER_LETTER:
				return CharacterType.MODIFIER;

			case Character.UPPERCASE_LETTER:
			case Character.LOWERCASE_LETTER:
			case Character.TITLECASE_LETTER:
			case Character.OTHER_LETTER:
			case Character.CONNECTOR_PUNCTUATION:
				return CharacterType.WORD;

			case Character.DECIMAL_DIGIT_NUMBER:
			case Character.LETTER_NUMBER:
			case Character.OTHER_NUMBER:
				return CharacterType.NUMBER;

			case Character.SPACE_SEPARATOR:
			case Character.LINE_SEPARATOR:
			case Character.PARAGRAPH_SEPARATOR:
				return CharacterType.SPACE;

			case Character.CONTROL:
			case Character.FORMAT:
				return CharacterType.CONTROL;

			case Character.MATH_SYMBOL:
			case Character.CURRENCY_SYMBOL:
			case Character.OTHER_SYMBOL:
				return CharacterType.SYMBOL;

			case Character.FINAL_QUOTE_PUNCTUATION:
			case Character.INITIAL_QUOTE_PUNCTUATION:
				return CharacterType.QUOTES;

			case Character.DASH_PUNCTUATION:
			case Character.START_PUNCTUATION:
			case Character.END_PUNCTUATION:
			case Character.OTHER_PUNCTUATION:
				return CharacterType.PUNCTUATION;

			default:
				return CharacterType.UNKNOWN;
		}
	}

	/**
	 * Returns true if the given character is part of a surrogate pair.
	 */
	private static boolean isSurrogate(char ch)
	{
		// The high and low surrogate ranges are contiguous, so one range test covers both halves
		// of a pair.
		return ch >= Character.MIN_HIGH_SURROGATE && ch <= Character.MAX_LOW_SURROGATE;
	}

	// MARK: - Private RangeCorrector Class

	private class RangeCorrector
	{
		/**
		 * fRangeStart stays fixed while fRangeEnd moves with every length-changing replacement.
		 * This keeps the end pointing at the same text after edits inside the range.
		 */
		private AutoCorrectScope fScope;
		private int fRangeStart;
		private int fRangeEnd;
		private int fCaretOffset;
		private WordFinder fWordFinder;

		public RangeCorrector(AutoCorrectScope scope, TextRange range, int caretOffset)
		{
			fScope = scope;
			fRangeStart = range.getStart();
			fRangeEnd = range.getEnd();
			fCaretOffset = caretOffset;
			fWordFinder = new WordFinder(fScope, fRangeStart);
		}

		/**
		 * Every setting is read once per call; the double quote setting plays no part here. Dots
		 * and hyphens are handled even next to the caret, while other tokens touching the caret
		 * are only added to the pinned range.
		 */
		public TextRange correctRange()
		{
			boolean replaceSingleQuotes = getSettingReplaceSingleQuotes();
			boolean replaceApostrophe = getSettingReplaceApostrophe();
			boolean replaceEmDash = getSettingReplaceEmDash();
			boolean replaceEnDash = getSettingReplaceEnDash();
			boolean replaceEllipsis = getSettingReplaceEllipsis();

			// With every replacement off, even the caret range is not reported.
			if (!replaceSingleQuotes && !replaceApostrophe && !replaceEmDash && !replaceEnDash && !replaceEllipsis)
			{
				return null;
			}

			TextRange pinnedRange = null;

			// getWordEnd shifts with each edit through offsetBy, so the loop still ends at the
			// moved range end.
			while (fWordFinder.getWordEnd() < fRangeEnd)
			{
				if (!fWordFinder.nextWord()) break;
				String word = fWordFinder.getWord();
				int wordStart = fWordFinder.getWordStart();
				int wordEnd = fWordFinder.getWordEnd();

				// WordFinder makes each '.' and '-' its own one-char token, since both are
				// non-tick punctuation. A one-letter word such as "a" also lands here but matches
				// neither case and falls through.
				if (wordStart + 1 == wordEnd)
				{
					switch (word.charAt(0))
					{
						case '.':
							if (replaceEllipsis) replaceDot(wordStart);
							continue;

						case '-':
							replaceDash(wordStart, replaceEmDash, replaceEnDash);
							continue;
					}
				}

				// The caret may be immediately before or after the current word
				if (wordStart <= fCaretOffset && fCaretOffset <= wordEnd)
				{
					// Do not replace ticks in this word (or gap). Instead add it to the range.
					if (pinnedRange != null)
						pinnedRange.union(wordStart, wordEnd);
					else
						pinnedRange = new TextRange(wordStart, wordEnd);

					pinnedRange.intersect(fRangeStart, fRangeEnd);
				}
				else if (fWordFinder.containsTick())
				{
					// A token counts as a word only if it holds a letter or digit. A run of bare
					// ticks such as "''" goes the non-word way and needs the single quote setting.
					if (fWordFinder.isWord())
					{
						replaceTicksInWord(wordStart, word, replaceSingleQuotes, replaceApostrophe);
					}
					else
					{
						if (replaceSingleQuotes) replaceTicksInNonWord(wordStart, word);
					}
				}
			}

			return pinnedRange;
		}

		/**
		 * Looks at what precedes the new hyphen. In "a--", the second hyphen (offset 2) sees '-'
		 * before it and 'a' before that, so the two hyphens become an en dash. A third hyphen then
		 * sees the en dash, and the pair becomes an em dash. Returns the length change, which
		 * correctRange ignores.
		 */
		private int replaceDash(int offset, boolean replaceEmDash, boolean replaceEnDash)
		{
			int replaceOffset, replaceLength;
			String replaceWith;
			switch (fScope.charAt(offset - 1))
			{
				default:
					return 0;

				case kEnDash:
					if (!replaceEmDash) return 0;
					replaceOffset = offset - 1;
					replaceLength = 2;
					replaceWith = kEmDashString;
					break;

				case '-':
					// For "---" typed as one run, the middle hyphen sees a hyphen after it and
					// waits. The third hyphen then finds two before it and replaces all three with
					// an em dash.
					if (fScope.charAt(offset - 2) == '-')
					{
						if (!replaceEmDash) return 0;
						replaceOffset = offset - 2;
						replaceLength = 3;
						replaceWith = kEmDashString;
					}
					else if (fScope.charAt(offset + 1) == '-')
					{
						return 0;
					}
					else
					{
						if (!replaceEnDash) return 0;
						replaceOffset = offset - 1;
						replaceLength = 2;
						replaceWith = kEnDashString;
					}
					break;
			}

			return replaceInDocument(replaceOffset, replaceLength, replaceWith);
		}

		private int replaceDot(int offset)
		{
			// Each dot is its own token, so only the dot with ".." just before it matches, and the
			// three chars collapse into one ellipsis.
			if (!fScope.getText(offset - 2, 2).equals(".."))
			{
				return 0;
			}
			return replaceInDocument(offset - 2, 3, kEllipsisString);
		}

		/**
		 * Decides whether ticks at the ends of a word are quote marks or apostrophes, and turns
		 * inner ticks into apostrophes. Edits go end tick, then inner ticks, then start tick, so
		 * each edit can only shift text after the offsets still to be used. Returns the net length
		 * change.
		 */
		private int replaceTicksInWord(int start, String word, boolean replaceSingleQuotes, boolean replaceApostrophes)
		{
			int len = word.length();
			boolean endsWithTick = word.charAt(len - 1) == '\'';
			boolean startsWithTick = word.charAt(0) == '\'';
			int startApostrophe = -1;
			int endApostrophe = -1;

			// If the word begins/ends with tick, we must decide between opening quote / apostrophe or closing quote if it is unpaired.

			// Check if dictionary has tick-prefixed or tick-suffixed version of this word.
			// If so, we know that this word is an apostrophe word.
			if (startsWithTick || endsWithTick)
			{
				// When "'hello'" is not an apostrophe word, nor either form with one tick dropped,
				// both ticks become quotes. start moves past the first tick, len becomes 5, word
				// becomes "hello", and endApostrophe = old start + 6, the closing tick. If the
				// whole word is in the dictionary, nothing is set and every tick becomes an
				// apostrophe.
				if (startsWithTick && endsWithTick)
				{
					// Check for apostrophes at the start or end of the word.
					// Check substrings for apostrophes at the start or end of the word.
					String substring = null;
					if (!isApostropheWord(word))
					{
						if (isApostropheWord(substring = word.substring(1)))
						{
							word = substring;
							startApostrophe = start;
							++start;
							--len;
						}
						else if (isApostropheWord(substring = word.substring(0, len - 1)))
						{
							word = substring;
							--len;
							endApostrophe = start + len;
						}
						else
						{
							startApostrophe = start;
							++start;
							len -= 2;
							word = word.substring(1, len + 1);
							endApostrophe = start + len;
						}
					}
				}
				else if (startsWithTick)
				{
					if (!isApostropheWord(word)) // Could this be an apostrophe word?
					{
						startApostrophe = start;
						word = word.substring(1);
						++start;
						--len;
					}
				}
				else // if (endsWithTick)
				{
					if (!isApostropheWord(word)) // Could this be an apostrophe word?
					{
						--len;
						word = word.substring(0, len);
						endApostrophe = start + len;
					}
				}
			}

			// OK. Now we have fixed the tick characters at the beginning and end of the word if there were any.
			AutoCorrectSettings.QuotesReplacement quotesReplacement = fDocumentSettings.getEffectiveSingleQuotesReplacement(fDocumentLanguage.getLanguageCode(), fDocumentLanguage.getCountryCode());

			// Now replace the tick at the end of the word.
			int replaced = 0;
			if (endApostrophe >= 0)
			{
				// A trailing tick closes a quote when this word opened one itself. Otherwise it
				// does so when the document text before the word has a later left glyph than right
				// glyph.
				boolean endApostropheOpening = startApostrophe >= 0;
				if (!endApostropheOpening)
				{
					// Look at previous text in document to see if a single quotation is open, so the end tick closes it.
					String precedingText = fScope.getText(0, start);
					endApostropheOpening = precedingText.lastIndexOf(quotesReplacement.getSingleLeft()) > precedingText.lastIndexOf(quotesReplacement.getSingleRight());
				}

				if (endApostropheOpening)
				{
					if (replaceSingleQuotes) replaced += replaceInDocument(endApostrophe, 1, quotesReplacement.getSingleRight());
				}
				else
				{
					if (replaceApostrophes) replaced += replaceInDocument(endApostrophe, 1, kApostropheString);
				}
			}

			// Replace any inner apostrophes.
			if (replaceApostrophes)
			{
				// Scans the trimmed word from its end. Each tick-to-apostrophe swap replaces one
				// char with one, so the offsets in the local string still match the document.
				for (int i = len - 1; i >= 0; --i)
				{
					i = word.lastIndexOf('\'', i);
					if (i < 0) break;
					replaced += replaceInDocument(start + i, 1, kApostropheString);
				}
			}

			// Replace the tick at the beginning of the word.
			if (startApostrophe >= 0 && replaceSingleQuotes)
			{
				replaced += replaceInDocument(startApostrophe, 1, quotesReplacement.getSingleLeft());
			}

			return replaced;
		}

		/**
		 * Ticks alternate between closing and opening, starting from whether a quote is already
		 * open. With none open, "''" becomes a left then a right glyph. Adding replaced to the
		 * offset accounts for glyphs whose length differs from one.
		 */
		private int replaceTicksInNonWord(int start, String word)
		{
			if (word.indexOf('\'') < 0) return 0;

			// Look at previous text in document to see if a single quotation is already open.
			AutoCorrectSettings.QuotesReplacement quotesReplacement = fDocumentSettings.getEffectiveSingleQuotesReplacement(fDocumentLanguage.getLanguageCode(), fDocumentLanguage.getCountryCode());

			String precedingText = fScope.getText(0, start);
			boolean shouldBeOpeningQuote = isSingleQuotationOpen(precedingText, quotesReplacement);
			int replaced = 0;

			int len = word.length();
			for (int i = 0; i < len; ++i)
			{
				i = word.indexOf('\'', i);
				if (i < 0) break;
				replaced += replaceInDocument(start + replaced + i, 1, (shouldBeOpeningQuote) ? quotesReplacement.getSingleRight() : quotesReplacement.getSingleLeft());
				shouldBeOpeningQuote = !shouldBeOpeningQuote;
			}

			return replaced;
		}

		/**
		 * An edit lying wholly outside the current range is skipped with a delta of 0, as when a
		 * dash or dot lookback reaches before it. An edit that overlaps an edge is applied.
		 */
		private int replaceInDocument(int offset, int length, String replacement)
		{
			if ((offset + length) <= fRangeStart || offset >= fRangeEnd)
			{
				return 0;
			}

			Document document = fScope.getDocument();
			CharacterStyle style;
			// The replacement takes the style of the char before it, so it blends with the
			// preceding text. At offset 0 it uses the char at 0, and past the end the default
			// style.
			int styleOffset = (offset > 0) ? (offset - 1) : offset;
			if (styleOffset < document.getTextLength())
				style = document.getCharacterStyle(styleOffset);
			else
				style = document.getDefaultCharacterStyle();

			document.replace(offset, length, replacement, style, fScope.getTextChangeInfo());
			int delta = ((replacement != null) ? replacement.length() : 0) - length;
			// The range end, the word finder and the scope end all move by the delta, so later
			// offsets still point at the same text.
			if (delta != 0)
			{
				fRangeEnd += delta;
				fWordFinder.offsetBy(delta);
				fScope.setEnd(fScope.getEnd() + delta);
			}
			return delta;
		}
	}

	// MARK: - Private InsertTextCorrector Class

	private class InsertTextCorrector
	{
		/**
		 * fBuffer stays null until the first change, which lets correctText hand back the original
		 * string. fIndex is the position in fText that the helpers also read.
		 */
		private AutoCorrectScope fScope;
		private int fOffset;
		private String fText;
		private StringBuffer fBuffer;
		private int fIndex;
		private AutoCorrectSettings.QuotesReplacement fQuotes;

		public InsertTextCorrector(AutoCorrectScope scope, int offsetToInsert, String textToInsert)
		{
			fScope = scope;
			fOffset = offsetToInsert;
			fText = textToInsert;
			fQuotes = fDocumentSettings.getEffectiveDoubleQuotesReplacement(fDocumentLanguage.getLanguageCode(), fDocumentLanguage.getCountryCode());
		}

		public String correctText()
		{
			boolean replaceDoubleQuotes = getSettingReplaceDoubleQuotes();
			int length = fText.length();
			// Non-quote chars are copied only once the buffer exists; before that they are still
			// covered by the prefix copy in appendToBuffer.
			for (fIndex = 0; fIndex < length; ++fIndex)
			{
				char ch = fText.charAt(fIndex);
				switch (ch)
				{
					case '\"':
						if (replaceDoubleQuotes) replaceDoubleTick();
						break;

					default:
						if (fBuffer != null) fBuffer.append(ch);
						break;
				}
			}
			return (fBuffer != null) ? fBuffer.toString() : fText;
		}

		private void replaceDoubleTick()
		{
			// Equal left and right glyphs need no direction choice.
			if (fQuotes.getDoubleLeft().equals(fQuotes.getDoubleRight()))
			{
				appendToBuffer(fQuotes.getDoubleLeft());
				return;
			}

			// Typing `say "` ends in a space and gets the left glyph. A second quote then sees
			// that left glyph, which is neither the right glyph nor whitespace, so it gets the
			// right glyph. Empty preceding text also gets the left glyph.
			String precedingText = getPrecedingText();
			int length = precedingText.length();
			if (length > 0)
			{
				if (precedingText.endsWith(fQuotes.getDoubleRight()))
				{
					appendToBuffer(fQuotes.getDoubleLeft());
					return;
				}
				else if (!Character.isWhitespace(precedingText.charAt(length - 1)))
				{
					appendToBuffer(fQuotes.getDoubleRight());
					return;
				}
			}
			appendToBuffer(fQuotes.getDoubleLeft());
		}
 
		private String getPrecedingText()
		{
			// Document text before the insertion point, plus the part of the insertion already
			// handled: corrected if buffered, raw if not. This lets a second quote in one
			// insertion see the first.
			String result = fScope.getText(0, fOffset);
			if (fIndex > 0)
			{
				if (fBuffer != null)
					result += fBuffer.toString();
				else
					result += fText.substring(0, fIndex);
			}
			return result;
		}

		private void appendToBuffer(String string)
		{
			// On the first change, the unchanged prefix [0, fIndex) is copied before the
			// replacement is appended.
			if (fBuffer == null)
			{
				fBuffer = new StringBuffer(fText.length());
				fBuffer.append(fText, 0, fIndex);
			}
			fBuffer.append(string);
		}
	}

	// MARK: - Private WordFinder Class

	private static class WordFinder
	{
		/**
		 * fOffset is the scan cursor, and [fWordStart, fWordEnd) is the current token.
		 * fCheckBackward holds only for the first token, so that a start inside a word reaches
		 * back to the word's beginning. fIsWord and fContainsTick are reset for each token.
		 */
		private AutoCorrectScope fScope;
		private int fOffset;
		private int fWordStart;
		private int fWordEnd;
		private boolean fCheckBackward;
		private boolean fIsWord;
		private boolean fContainsTick;

		public WordFinder(AutoCorrectScope scope, int offset)
		{
			fScope = scope;
			fOffset = offset;
			fWordStart = fWordEnd = offset;
			fCheckBackward = true;
		}

		public boolean nextWord()
		{
			fIsWord = false;
			fContainsTick = false;
			fWordStart = fWordEnd = fOffset;

			int ch = nextCharacter();
			// A 0 char from the scope ends the scan.
			if (ch == 0) return false;

			// A character that is not part of a word forms a word of its own.
			fWordEnd = fOffset;
			if (!checkWordCharacter(ch)) return true;

			// If this is the first word we are examining, and the starting caret offset
			// is in the middle of a word, we must go back and add the first part of the word.
			if (fCheckBackward)
			{
				fCheckBackward = false;
				// Rewinds to the token's first char so that previousCharacter reads the chars
				// before it. These also update fIsWord and fContainsTick.
				fOffset = fWordStart; // go back to beginning of word starting at caret position
				while ((ch = previousCharacter()) != 0 && checkWordCharacter(ch))
				{
					fWordStart = fOffset;
				}
				fOffset = fWordEnd; // go ahead to finish next word after caret position
			}

			// Continue to the end of the word.
			while ((ch = nextCharacter()) != 0 && checkWordCharacter(ch))
			{
				fWordEnd = fOffset;
			}

			return true;			
		}

		public boolean isWord()
		{
			return fIsWord;
		}

		public boolean containsTick()
		{
			return fContainsTick;
		}

		public int getWordStart()
		{
			return fWordStart;
		}

		public int getWordEnd()
		{
			return fWordEnd;
		}

		public String getWord()
		{
			return fScope.getText(fWordStart, fWordEnd - fWordStart);
		}

		/**
		 * Called after an edit at or before the cursor, so the cursor and end move with the text.
		 * fWordStart is left as is, since nextWord resets it from fOffset.
		 */
		public void offsetBy(int offset)
		{
			fOffset += offset;
			fWordEnd += offset;
		}

		/**
		 * Advances by one or two UTF-16 units and returns the code point. A lone or mismatched
		 * surrogate is returned as a single char, and a 0 char returns without advancing.
		 */
		private int nextCharacter()
		{
			char ch = fScope.charAt(fOffset);
			if (ch == 0) return 0;
			++fOffset;
			if (!isSurrogate(ch)) return ch;

			// Decode next character as surrogate pair
			char ch2 = fScope.charAt(fOffset);
			if (!isSurrogate(ch2)) return ch;
			int codepoint;
			if (Character.isSurrogatePair(ch2, ch))
				codepoint = Character.toCodePoint(ch2, ch);
			else if (Character.isSurrogatePair(ch, ch2))
				codepoint = Character.toCodePoint(ch, ch2);
			else
				return ch;
			++fOffset;
			return codepoint;
		}

		/**
		 * Mirror of nextCharacter that steps back over the char before the cursor.
		 */
		private int previousCharacter()
		{
			char ch = fScope.charAt(fOffset - 1);
			if (ch == 0) return 0;
			--fOffset;
			if (!isSurrogate(ch)) return ch;

			// Decode previous character as surrogate pair
			char ch2 = fScope.charAt(fOffset - 1);
			if (!isSurrogate(ch2)) return ch;
			int codepoint;
			if (Character.isSurrogatePair(ch2, ch))
				codepoint = Character.toCodePoint(ch2, ch);
			else if (Character.isSurrogatePair(ch, ch2))
				codepoint = Character.toCodePoint(ch, ch2);
			else
				return ch;
			--fOffset;
			return codepoint;
		}

		/**
		 * Word characters are letters, digits, modifiers, the ASCII tick and U+2019, so "don't" is
		 * one token with both flags set. Checking a char records these flags as a side effect.
		 */
		private boolean checkWordCharacter(int codepoint)
		{
			CharacterType characterType = getCharacterType(codepoint);
			switch (characterType)
			{
				case MODIFIER:
					return true;

				case SPACE:
				case SYMBOL:
				case UNKNOWN:
				case CONTROL:
					return false;

				case WORD:
				case NUMBER:
					fIsWord = true;
					return true;

				case PUNCTUATION:
					if (codepoint != '\'') return false;
					fContainsTick = true;
					return true;

				case QUOTES:
					if (codepoint != kApostrophe) return false;
					fContainsTick = true;
					return true;
			}
			return false;
		}
	}
}
