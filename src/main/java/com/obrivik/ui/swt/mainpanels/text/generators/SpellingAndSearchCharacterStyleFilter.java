/*
 * Lays search-match highlighting and LanguageTool spelling and grammar underlines over a
 * paragraph's character style runs. filterCharacterStyles applies search highlighting first. If
 * any of the four show switches is on, it then runs the paragraph text through checkText and
 * underlines each reported match. The underline uses one of four templates, chosen by dialog
 * versus normal paragraph style and by spelling versus other rule. Each pass copies the incoming
 * run list only when it changes something and otherwise returns it as given. Subclasses supply the
 * checker, the switches, the caret position and the rule and style tests.
 */
package com.obrivik.ui.swt.mainpanels.text.generators;

import com.obrivik.text.document.CharacterStyleRunList;
import com.obrivik.text.document.Paragraph;
import com.obrivik.text.document.impl.MutableCharacterStyleRunList;
import com.obrivik.text.languagetool.LanguageToolChecker;
import com.obrivik.text.style.CharacterStyle;
import com.obrivik.text.style.CharacterStyleData;
import com.obrivik.text.style.ParagraphStyle;
import com.obrivik.textengine.Color;
import com.obrivik.textengine.LineStyle;
import com.obrivik.textengine.UnderlineStyle;
import com.obrivik.ui.swt.text.AbstractCharacterStyleFilter;
import com.obrivik.ui.swt.text.CharacterStyleFilter;
import com.obrivik.ui.swt.text.SearchMatchManager;
import com.obrivik.util.ChangedTextSelection;
import com.obrivik.util.StringUtils;

import java.util.EnumSet;
import java.util.List;

import org.languagetool.rules.Rule;
import org.languagetool.rules.RuleMatch;

public abstract class SpellingAndSearchCharacterStyleFilter extends AbstractCharacterStyleFilter {

	/**
	 * Each template is paired with the property set that modifyStyles applies from it. Only the
	 * background colour, or the underline style and colour, are overwritten; the other character
	 * properties of the run survive.
	 */
	private final CharacterStyleData SEARCH_TEMPLATE
	        = new CharacterStyleData().setBackgroundColor(new Color(178, 240, 255));
	
	private final EnumSet<CharacterStyle.Property> SEARCH_TEMPLATE_PROPERTIES = EnumSet.of(CharacterStyle.Property.BACKGROUND_COLOR);
	
	
	private final CharacterStyleData SPELLING_ERROR_TEMPLATE
	        = new CharacterStyleData().setUnderlined(new UnderlineStyle(LineStyle.ERROR, new Color(255, 90, 60)));
	
	private final EnumSet<CharacterStyle.Property> SPELLING_ERROR_TEMPLATE_PROPERTIES = EnumSet.of(CharacterStyle.Property.UNDERLINE_STYLE, CharacterStyle.Property.UNDERLINE_COLOR);
	
	
	private final CharacterStyleData GRAMMAR_ERROR_TEMPLATE
	        = new CharacterStyleData().setUnderlined(new UnderlineStyle(LineStyle.ERROR, new Color(79, 110, 255)));
	
	private final EnumSet<CharacterStyle.Property> GRAMMAR_ERROR_TEMPLATE_PROPERTIES = EnumSet.of(CharacterStyle.Property.UNDERLINE_STYLE, CharacterStyle.Property.UNDERLINE_COLOR);
	
	
	private final CharacterStyleData SPELLING_ERROR_DIALOG_TEMPLATE
	        = new CharacterStyleData().setUnderlined(new UnderlineStyle(LineStyle.ERROR, new Color(255, 180, 120)));
	
	private final EnumSet<CharacterStyle.Property> SPELLING_ERROR_DIALOG_TEMPLATE_PROPERTIES = EnumSet.of(CharacterStyle.Property.UNDERLINE_STYLE, CharacterStyle.Property.UNDERLINE_COLOR);
	
	
	private final CharacterStyleData GRAMMAR_ERROR_DIALOG_TEMPLATE
	        = new CharacterStyleData().setUnderlined(new UnderlineStyle(LineStyle.ERROR, new Color(158, 220, 255)));
	
	private final EnumSet<CharacterStyle.Property> GRAMMAR_ERROR_DIALOG_TEMPLATE_PROPERTIES = EnumSet.of(CharacterStyle.Property.UNDERLINE_STYLE, CharacterStyle.Property.UNDERLINE_COLOR);
	
	

	private final SearchMatchManager fSearchMatchManager;
	

	
	public SpellingAndSearchCharacterStyleFilter(SearchMatchManager searchMatchManager) {
		fSearchMatchManager = searchMatchManager;
	}
	
	
	/**
	 * Lower-cases each char on its own, so the result has exactly the input's length;
	 * String.toLowerCase can lengthen some strings.
	 */
	private static String toLowerCaseEachChar(String s) {
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			chars[i] = Character.toLowerCase(chars[i]);
		}
		return new String(chars);
	}
	

	
	protected abstract LanguageToolChecker.CheckResult checkText(Paragraph paragraph, String text);


	/**
	 * Called instead of drawing an underline when the caret lies inside a match, with
	 * paragraph-relative start and end offsets.
	 */
	protected abstract void scheduleDelayedSpellcheckTest(Paragraph paragraph,
	                                                      int startOffsetInParagraph,
	                                                      int endOffsetInParagraph);

	
	protected abstract boolean showSpellingErrors();
	
	
	protected abstract boolean showStyleErrors();

	
	protected abstract boolean showSpellingErrorsDialogs();
	
	
	protected abstract boolean showStyleErrorsDialogs();
	

	protected abstract boolean ignoreSpellCheckRule(Rule rule, String text, int start, int end);

	
	protected abstract boolean isDialogStyle(ParagraphStyle paraStyle);
	
	
	protected abstract int getCaretOffset();
	

	
	@Override
	public final CharacterStyleRunList filterCharacterStyles(CharacterStyleFilter.Info info) {
		return filterCharacterStyles(info.getStyles(), info.getParagraph());
	}
	
	
	
	/**
	 * The highlighted runs from the search pass are handed to the LanguageTool pass, so underlines
	 * are layered on top of the highlighting.
	 */
	protected CharacterStyleRunList filterCharacterStyles(CharacterStyleRunList styles, Paragraph paragraph) {
		styles = filterCharacterStylesSearchString(styles, paragraph);
		
		if (showSpellingErrorsDialogs() || showStyleErrorsDialogs()
		        || showSpellingErrors() || showStyleErrors()) {
		    
	        styles = filterCharacterStylesLanguageTool(styles, paragraph, paragraph.getText(), 0);
		}
		
		return styles;
	}
	
	
	
	protected CharacterStyleRunList filterCharacterStylesSearchString(CharacterStyleRunList styles, Paragraph paragraph) {
		if (!fSearchMatchManager.hasSearchString()) {
			return styles;
		}
		
		MutableCharacterStyleRunList list = null;
		
		// find search matches; with support for:
        //        case-sensitive
        //        whole words only

		String paraText = paragraph.getText();
		
		String searchString = fSearchMatchManager.getSearchString();
		// Both strings are lower-cased character by character so the index found in paraText
		// applies to the original paragraph.
		if (!fSearchMatchManager.getSearchCaseSensitive()) {
			searchString = toLowerCaseEachChar(searchString);
			paraText = toLowerCaseEachChar(paraText);
		}
		
		int paraOffset = paragraph.getDocumentOffset();
		
		int pos = 0;
		
		while (true) {
			// Scanning resumes at endPos, so matches never overlap: searching "aa" in "aaaa" finds
			// positions 0 and 2 only.
			pos = paraText.indexOf(searchString, pos);
			if (pos < 0) break;
			
			int endPos = pos + searchString.length();
			
			
			boolean applyMatch = false;
			
			if (fSearchMatchManager.getSearchWholeWords()) {
				// search whole words only
				if (fSearchMatchManager.isNotLetterOrDigit(pos - 1 + paraOffset)
				        && fSearchMatchManager.isNotLetterOrDigit(endPos + paraOffset)) {
					
					// search string is bounded by non-alphanumeric characters
					applyMatch = true;
				}
			}
			else {
				// search substrings
				applyMatch = true;
			}
			
			if (applyMatch) {
				// The list is copied on the first applied match only; with none, the caller gets
				// back the very list it passed in.
				if (list == null) {
					list = new MutableCharacterStyleRunList(styles);
				}
				
				list.modifyStyles(pos, endPos-pos, SEARCH_TEMPLATE, SEARCH_TEMPLATE_PROPERTIES);
			}
			
			pos = endPos;
		}
		
		return list != null ? list : styles;
	}
	
	
	
	protected CharacterStyleRunList filterCharacterStylesLanguageTool(CharacterStyleRunList styles,
	                                                                  Paragraph paragraph, String text, int offset) {
		
		// When the lowest bit of the paragraph style flags is set, the text is upper-cased before
		// being checked and used for the match positions below.
		boolean isZeroCaseDialog = (paragraph.getParagraphStyle().getFlags() & 1) != 0;
		
		if (isZeroCaseDialog) {
		    text = StringUtils.toUpperCaseEachChar(text);
		}
	
		
		LanguageToolChecker.CheckResult result = null;
		
		// Any failure inside the checker, errors included, leaves the styles untouched instead of
		// breaking rendering.
		try {
		    result = checkText(paragraph, text);
		}
		catch (Throwable t) {
			return styles;
		}
		
		if (result == null) {
			return styles;
		}
		
		ChangedTextSelection.Selection selection = null;
		
		int deltaLength = 0;
		
		String resultText = result.getText();
		
		// The result may describe an older version of the paragraph. In that case the changed
		// region is located, and deltaLength records how much longer the current text is, for
		// example 3 after typing three characters.
		boolean changed = !text.equals(resultText);
		if (changed) {
			selection = ChangedTextSelection.findChangedText(resultText, text);
			deltaLength = text.length() - resultText.length();
		}
		
		
		List<RuleMatch> matches = result.getMatches();
		
		if (matches == null || matches.size() == 0) {
			return styles;
		}
		
	
		int caretOffset = getCaretOffset() - paragraph.getDocumentOffset();

		MutableCharacterStyleRunList list = null;
		
			
		for (RuleMatch match : matches) {
			
			// An exception while applying one match skips only that match; the remaining matches
			// are still processed.
			try {
				int start = match.getFromPos();
				int end   = match.getToPos();
				
				if (changed) {
					// Matches after the changed region shift by deltaLength, so with a delta of 3
					// a match at 20 to 25 becomes 23 to 28. Negative positions after a large
					// deletion are clamped to 0.
					if (start > selection.end) {
						start += deltaLength;
						end   += deltaLength;
						if (start < 0) start = 0;
						if (end < 0)   end = 0;
					}
					
					// While the text differs from the checked one, each match end is extended over
					// any letters that now follow it, so a word lengthened after checking is
					// underlined in full.
					while (end < text.length()) {
						char ch = text.charAt(end);
						if (Character.isLetter(ch)) {
							++end;
						}
						else {
							break;
						}
					}
				
				}
				
				
				// Matches still lying past the end of the current text are dropped.
				if (start > text.length() || end > text.length()) {
					continue;
				}
				
				
				Rule rule = match.getRule();
				
				
				if (ignoreSpellCheckRule(rule, text, start, end)) {
					continue;
				}
				
				
				// A match containing the paragraph-relative caret is not drawn; it goes to
				// scheduleDelayedSpellcheckTest instead. The offset argument maps text positions
				// to paragraph positions and is 0 when called from filterCharacterStyles.
				if (caretOffset >= start + offset && caretOffset <= end + offset) {
					scheduleDelayedSpellcheckTest(paragraph, start + offset, end + offset);
					continue;
				}
				
				
				boolean isDialog = isDialogStyle(paragraph.getParagraphStyle());
				
				
				CharacterStyleData template;
				EnumSet<CharacterStyle.Property> templateProps;
				
				
				// The show switches are tested per match, so spelling matches can be underlined
				// while grammar matches in the same paragraph are skipped.
				if (isDialog) {
					if (rule.isSpellingRule()) {
						if (!showSpellingErrorsDialogs()) {
							continue;
						}
						template = SPELLING_ERROR_DIALOG_TEMPLATE;
						templateProps = SPELLING_ERROR_DIALOG_TEMPLATE_PROPERTIES;
					}
					else {
						if (!showStyleErrorsDialogs()) {
							continue;
						}
						template = GRAMMAR_ERROR_DIALOG_TEMPLATE;
						templateProps = GRAMMAR_ERROR_DIALOG_TEMPLATE_PROPERTIES;
					}
				}
				else {
					if (rule.isSpellingRule()) {
						if (!showSpellingErrors()) {
							continue;
						}
						template = SPELLING_ERROR_TEMPLATE;
						templateProps = SPELLING_ERROR_TEMPLATE_PROPERTIES;
					}
					else {	
						if (!showStyleErrors()) {
							continue;
						}
						template = GRAMMAR_ERROR_TEMPLATE;
						templateProps = GRAMMAR_ERROR_TEMPLATE_PROPERTIES;
					}
				}
				
				
				if (list == null) {
					list = new MutableCharacterStyleRunList(styles);
				}
				
				list.modifyStyles(offset + start, end - start, template, templateProps);
			}
			catch (Exception e) {
				// skip matches that cannot be applied
			}
		}
		
		return list != null ? list : styles;
	}

}
