package com.obrivik.util;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.text.WordUtils;

/**
 * String utilities for functions not found in other common utility libraries.
 */
public class StringUtils {
	
	/**
	 * Converts the specified string to upper case and returns it.
	 */
	public static String toUpperCaseEachChar(String s) {
		if (s == null || s.length() == 0)
			return s;
		
		// Upper-casing char by char keeps the result the same length as the input, unlike
		// String.toUpperCase, which can turn one char into two (e.g. "ß" to "SS").
		// removePatternsFromText relies on this so that indices found in the upper-case copy also
		// fit the original text.
		char[] chars = s.toCharArray();
		
		for (int i = 0; i < chars.length; i++)
			chars[i] = Character.toUpperCase(chars[i]);
		
		return new String(chars);
	}
	
	/**
	 * Separates the specified alias name list into a list of alias names.
	 * 
	 * Character(s) which aren't letters, aren't grouped together with other
	 * characters, so three single strings are returned for example for
	 * "G. I. R".
	 */
	public static List<String> separateAliasNameList(String text){
		List<String> aliases=new ArrayList<String>();
		if (text==null||text.length()==0)
			return aliases;
		
		StringBuilder aliasBuf=new StringBuilder();
		boolean lastCharWasLetter=true;
		for (int i=0; i<text.length(); i++){
			char c=text.charAt(i);
			// Spaces and hyphens count as letters so names like "Mary-Ann" stay whole. Any other
			// char ends the current alias and is dropped. E.g. "G. I. R" gives "G", "I", "R".
			boolean isLetter=Character.isLetter(c)||c==' '||c=='-';
			if (!isLetter||!lastCharWasLetter){
				String thisAlias=aliasBuf.toString().trim();
				if (thisAlias.length()>0)
					aliases.add(thisAlias);
				aliasBuf.delete(0, aliasBuf.length());
			}
			lastCharWasLetter=isLetter;
			
			if (isLetter)
				aliasBuf.append(c);
		}
		
		String thisAlias=aliasBuf.toString().trim();
		if (thisAlias.length()>0)
			aliases.add(thisAlias);
		
		return aliases;
	}
	
	/**
	 * Returns whether or not the specified character is one of the specified characters.
	 */
	public static final boolean isCharOneOf(char c, char[] someCharacters){
		for (char someCchar : someCharacters){
			if (c==someCchar)
				return true;
		}
		
		return false;
	}

	/**
	 * Returns whether the character at the specified index of the specified text
	 * is any of the specified characters.
	 * 
	 * Returns false if an invalid index is specified.
	 */
	public static boolean charAtIndexIsAnyOf(String string, int index, char[] checkCharacters) {
		if (index<0||index>=string.length())
			return false;
		
		return isCharOneOf(string.charAt(index), checkCharacters);
	}
	
	/**
	 * Returns whether or not the specified text starts with a character out of the specified characters.
	 */
	public static boolean stringStartsWithAnyOf(String text, char[] doNotSplitCharacters) {
		return charAtIndexIsAnyOf(text, 0, doNotSplitCharacters);
	}

	/**
	 * Returns whether or not the specified text ends with a character out of
	 * the specified characters.
	 */
	public static boolean stringEndsWithAnyOf(String text, char[] doNotSplitCharacters) {
		// For an empty text the index is -1, which gives false.
		return charAtIndexIsAnyOf(text, text.length() - 1, doNotSplitCharacters);
	}
	
	/**
	 * Trims all heading and trailing punctuation marks from the specified string.
	 * 
	 * Returns the remaining string.
	 */
	public static String trimPunctuation(String s){
		int beforeRemoveCount=0;
    	for (int i=0; i<s.length(); i++){
    		char character = s.charAt(i);
    		// A high surrogate stops the trimming, so a leading supplementary char is kept whole.
    		// E.g. "--Hi!!" gives "Hi".
    		if (!Character.isLetterOrDigit(character) && !Character.isHighSurrogate(character)){
    			beforeRemoveCount++;
    			continue;
    		}
    		else
    			break;
    	}
    	
    	int endIndex=s.length();
    	// The whole string is punctuation.
    	if (endIndex<=beforeRemoveCount)
    		return "";
    	
    	for (int i=s.length()-1; i>=0; i--){
    		char character = s.charAt(i);
    		if (Character.isLetterOrDigit(character) || Character.isSurrogate(character))
    			break;
    		endIndex--;
    	}
    	
    	return s.substring(beforeRemoveCount, endIndex);
	}

	/**
	 * Returns the index of the first string character which is not a whitespace,
	 * or the string length if there is none.
	 */
	public static int getFirstNonWhitespaceIndex(String string) {
		// Gives 0 for an empty string, so hasLeadingWhitespace is false for it.
		int firstNonWhitespace=string.length();
		for (int i = 0; i < string.length(); i++) {
			char c = string.charAt(i);
			if (!Character.isWhitespace(c) && c!='\n' && c!='\t' && c!='\r') {
				firstNonWhitespace = i;
				break;
			}
		}
		return firstNonWhitespace;
	}

	/**
	 * Returns whether or not the specified string starts with whitespace.
	 */
	public static boolean hasLeadingWhitespace(String text) {
		return getFirstNonWhitespaceIndex(text)>0;
	}

	/**
	 * Returns the specified file path string with backslashes and ampersands
	 * doubled for display.
	 */
	public static String prepareFilePathForDisplay(String filePath) {
		// E.g. "C:\a&b" becomes "C:\\a&&b". Strings with neither char are returned as the same
		// instance.
		if (filePath.contains("\\") || filePath.contains("&")){
			StringBuilder buf = new StringBuilder();
			for (int i=0; i<filePath.length(); i++){
				char c = filePath.charAt(i);
				if (c=='\\')
					buf.append("\\\\");
				else if (c=='&')
					buf.append("&&");
				else
					buf.append(c);
			}
			filePath = buf.toString();
		}
		return filePath;
	}


	/**
	 * Returns whether or not the specified find text starts with '(' and
	 * ends with ')', or starts with '[' and ends with ']'.
	 */
	public static boolean isInParentheses(String findText) {
		return findText.startsWith("(")&&findText.endsWith(")")||findText.startsWith("[")&&findText.endsWith("]");
	}

	/**
	 * Matches and extracts numbering like "1.", 02." or "2 a." from the
	 * specified text and returns it. Returns null if no numbering is found.
	 */
	public static String extractNumbering(String text) {
		// Group 5 requires a separator after the number, so "12" alone gives null while "2 a.
		// Text" gives "2 a.".
		Pattern p = Pattern.compile("^([0-9]+)([\\s\\.,\\-a-zA-Z]?)([a-zA-Z]?)([0-9]?)([\\s\\.,:])(.*)");
		Matcher m = p.matcher(text);
		if (m.matches())
			return text.substring(0, m.end(5)).trim();
		
		return null;
	}

	/**
	 * Returns the first consecutive number found within the specified string
	 * as a string.
	 * 
	 * Returns null if no number was found.
	 */
	public static String extractFirstConsecutiveNumber(String pageName) {
		int firstNumIndex=-1, lastNumIndex=-1;
		
		// "Page 12b" gives "12".
		for (int i=0; i<pageName.length(); i++){
			char c=pageName.charAt(i);
			if (Character.isDigit(c)){
				if (firstNumIndex<0)
					firstNumIndex=i;
			}
			else{
				if (firstNumIndex>=0){
					lastNumIndex=i;
					break;
				}
			}
		}
		
		// The number runs until the end of the string.
		if (firstNumIndex>=0 && lastNumIndex<0)
			lastNumIndex=pageName.length();
		
		if (firstNumIndex<0 || lastNumIndex<=firstNumIndex)
			return null;
		
		return pageName.substring(firstNumIndex, lastNumIndex);
	}

	/**
	 * Returns whether or not the specified string is only made up of digits and points, useful for versions.
	 * 
	 * This method returns true for example for "2.2"
	 */
	public static boolean isOnlyDigitsAndDots(String s) {
		int i;
		for (i=0; i<s.length(); i++){
			char c=s.charAt(i);
			if (!Character.isDigit(c) && c!='.')
				break;
		}
		
		return (i==s.length());
	}

	public static double getUpperCasePercentage(String str) {
		if (str.length()==0)
			return 0.0;
		
		int upperCaseCount=0;
		for (char c : str.toCharArray()){
			// Whitespace and non-letters count as upper case, so "AB c" gives 3/4 = 0.75. The
			// result is always between 0 and 1.
			if (Character.isUpperCase(c) || Character.isWhitespace(c) || !Character.isLetter(c))
				upperCaseCount++;
		}
		return upperCaseCount/(double)str.length();
	}
	
	/**
	 * Removes the specified patterns from the specified text and returns the updated string.
	 * 
	 * @param text The text to be updated.
	 * @param patternsToRemove In what order they are passed is not of importance.
	 * @return The updated string.
	 */
	public static String removePatternsFromText(String text, List<String> patternsToRemove){
		// Matching runs on the upper-case copy, so patterns only match if they are upper case
		// themselves; removal is done on the original text at the same indices.
		String textUC=toUpperCaseEachChar(text);
		
		// Handle longer ones first, to for example prefer to remove "SEXUAL HARASSMENT" before "SEXUAL".
		List<String> patternsToRemoveSorted=new ArrayList<String>(patternsToRemove);
		Collections.sort(patternsToRemoveSorted, getStringLengthComparator());
		for (String patternToRemove : patternsToRemoveSorted){
			int index=findPattern(textUC, patternToRemove, 0);
			while (index>=0){
				int indexAfter=index+patternToRemove.length();
				text=text.substring(0, index)+text.substring(indexAfter, text.length());
				textUC=toUpperCaseEachChar(text);
				// Search again from the removal point, since the following text has shifted left
				// onto it.
				index=findPattern(textUC, patternToRemove, index);
			}
		}
		
		return text;
	}

	private static boolean isApostrophe(char c) {
		return (c=='\''||c=='\u2019');
	}
	/**
	 * Removes non-letter characters from the beginning and end of the specified string and returns the string.
	 * 
	 * Doesn't modify the input string.
	 */
	public static final String trimNonLetters(String text){
		while (text.length()>0){
			char c=text.charAt(0);
			// Apostrophes are kept at the edges, so "'tis!" gives "'tis".
			if (!Character.isLetter(c) && !isApostrophe(c))
				text=text.substring(1);
			else
				break;
		}
		
		while (text.length()>0){
			char c=text.charAt(text.length()-1);
			if (!Character.isLetter(c) && !isApostrophe(c))
				text=text.substring(0, text.length()-1);
			else
				break;
		}
		
		return text;
	}

	/**
	 * Removes non-letter characters from the specified string and returns the string.
	 * 
	 * Doesn't modify the input string.
	 */
	public static final String removeNonLetters(String text){
		int length=text.length();
		StringBuilder b=new StringBuilder(length);
		for (int i=0; i<length; i++){
			char c=text.charAt(i);
			// Letters, apostrophes and whitespace other than tab are kept: "it's 4\tyou" gives
			// "it's you".
			if (!Character.isLetter(c) && (!Character.isWhitespace(c)||c=='\t') && !isApostrophe(c))
				continue;
			
			b.append(c);
		}
		
		return b.toString();
	}

	/**
	 * Returns a Comparator which compares strings by their length, longer ones first.
	 */
	public static Comparator<String> getStringLengthComparator() {
		return new Comparator<String>(){
			@Override
			public int compare(String a, String b) {
				// Equal lengths compare as 0, so Collections.sort, being stable, keeps their given
				// order.
				if (a.length()<b.length())
					return 1;
				else if (a.length()>b.length())
					return -1;
				else
					return 0;
			}
		};
	}
	
	/**
	 * Returns the first occurence of the specified pattern at or after the specified index which
	 * isn't directly adjoined by letters or digits continuing the pattern.
	 * 
	 * @return The index of the specified pattern in the specified text and -1 if the pattern wasn't found. 
	 */
	public static int findPattern(String text, String pattern, int fromIndex){
		if (fromIndex<0)
			throw new IndexOutOfBoundsException("Negative index: "+fromIndex);
		
		if (pattern.length()==0)
			return -1;
		
		// A pattern that can't fit between fromIndex and the end can't be found.
		if (fromIndex+pattern.length()>text.length())
			return -1;
		
		if (text.equals(pattern) && fromIndex==0)
			return 0;
		
		// An occurrence only counts if the chars on both sides don't continue it: both letters, or
		// both digits. So "SEXUAL" isn't found in "ASEXUAL" and "1" isn't found in "12", but "A"
		// is found in "1A".
		int index=text.indexOf(pattern, fromIndex);
		while (index>=0){
			if (index>0){
				char charBefore=text.charAt(index-1);
				char firstPatternChar=pattern.charAt(0);
				if (Character.isLetter(charBefore) && Character.isLetter(firstPatternChar) ||
						Character.isDigit(charBefore) && Character.isDigit(firstPatternChar)){
					// Retry one char further so overlapping occurrences are checked as well.
					index=text.indexOf(pattern, index+1);
					continue;
				}
			}
			
			if (index+pattern.length()<text.length()){ // Check after the pattern.
				char charAfter=text.charAt(index+pattern.length());
				char lastPatternChar=pattern.charAt(pattern.length()-1);
				if (Character.isLetter(charAfter) && Character.isLetter(lastPatternChar) ||
						Character.isDigit(charAfter) && Character.isDigit(lastPatternChar)){
					index=text.indexOf(pattern, index+1);
					continue;
				}
			}
			
			break;
		}
		
		return index;
	}
	
	/**
	 * Returns whether or not the specified text contains the specified pattern.
	 * 
	 * This method checks for the pattern only at whole words, i.e. the pattern must be preceded
	 * and followed by non-letters and non-numbers.
	 */
	public static boolean stringContainsPattern(String stringToCheck,
			String pattern) {
		int patternIndex=findPattern(stringToCheck, pattern, 0);
		return (patternIndex>=0);
	}
	
	/**
	 * Returns the first pattern found in the specified set in the specified text.
	 */
	public static String findPattern(String text, Collection<String> patterns){
		for (String pattern : patterns){
			boolean containsPattern=stringContainsPattern(text, pattern);
			if (containsPattern)
				return pattern;
		}
		
		return null;
	}

	/**
	 * Returns the number of non-whitespace chunks in the specified string.
	 * E.g. "John    Doe  / Mike Stevens \t" returns 4. 
	 */
	public static int countNonWhiteSpaceChunks(String innerName) {
		// Trailing separators add no chunk, but a leading one adds an empty first chunk, so " a"
		// counts 2.
		String[] names=innerName.split("[\\s/]+");
		return names.length;
	}
	
	/**
	 * Returns the number of words in the specified string in a fast yet simple way.
	 */
	public static int countWords(String text){
		boolean wasLetter=false;
		int wordCount=0;
		for (int i=0; i<text.length(); i++){
			char c=text.charAt(i);
			// Any other char ends a word, so "it's" counts as 2.
			if (Character.isLetterOrDigit(c))
				wasLetter=true;
			else{
				if (wasLetter){
					wordCount++;
					wasLetter=false;
				}
			}
		}
		
		if (wasLetter)
			wordCount++;
		
		return wordCount;
	}
	
	/**
	 * Returns whether or not the specified text begins or ends with the specified character.
	 */
	public static boolean endsOrBeginsWith(String text, String character){
		return (text.startsWith(character) || text.endsWith(character));
	}

	/**
	 * Finds a braced part at the end of the specified string and removes it if found.
	 * 
	 * This is useful to remove for example "(standby ready)" in "SPILLER (standby ready)" for alias names.
	 * 
	 * Returns the updated string, or the original string if no braced part was found.
	 */
	public static String removeTrailingBracedPart(String str) {
		String trimmed=str.trim();
		int lastBracketOpen=trimmed.lastIndexOf("(");
		int lastBracketClose=trimmed.lastIndexOf(")");
		// Index above 0 means a string starting with '(' is never reduced to nothing. The trimmed
		// string is only returned when a part was removed; otherwise the input comes back
		// untrimmed.
		if (lastBracketOpen>0 && lastBracketClose==trimmed.length()-1){
			return trimmed.substring(0, lastBracketOpen).trim();
		}
		
		return str;
	}

	public static String convertTabsToSingleWhitespaces(String s) {
		// Tabs are replaced first so that runs mixing tabs and spaces also collapse, e.g. "a\t b"
		// becomes "a b".
		s=s.replaceAll("\t", " ");
		s=s.replaceAll(" +", " ");
		return s;
	}
	
	/**
	 * Removes all leading linebreak characters from the specified string and returns
	 * the result.
	 * 
	 * @param str The string to be updated.
	 * @return The updated string or the original string, if no change was applied.
	 */
	public static String removeLeadingLinebreaks(String str){
		while (str.startsWith("\n") || str.startsWith("\r"))
			str=str.substring(1, str.length());
			
		return str;
	}
	
	public static boolean hasTrailingLinebreak(String text) {
		if (text.endsWith("\n") || text.endsWith("\r"))
			return true;
		return false;
	}

	public static boolean hasLinebreaks(String text){
		return text.indexOf("\n")>=0 || text.indexOf("\r")>=0;
	}

	public static String getFirstLine(String str){
		int iIndexOfFirstLF=str.indexOf("\n"), iIndexOfFirstCR=str.indexOf("\r");
		int endIndex=-1;
		if (iIndexOfFirstCR>=0 && (iIndexOfFirstLF<0 || iIndexOfFirstCR<iIndexOfFirstLF))
			endIndex=iIndexOfFirstCR;
		else
			endIndex=iIndexOfFirstLF;
		
		if (endIndex<0)
			return str;
		return str.substring(0, endIndex);
	}

	public static boolean containsLetter(String str) {
		Pattern p = Pattern.compile("(.*)([A-Za-z]+)(.*)", Pattern.DOTALL);
		Matcher m = p.matcher(str);
		return m.matches();
	}
	
	/**
	 * Takes a screenplay line text as input. Returns a string where every undefined character has been
	 * replaced by the substitution character '?'.
	 * 
	 * If the specified string does not contain undefined characters, the specified string is returned
	 * unmodified.
	 */
	public static String replaceUndefinedCharacters(String string) {
		return replaceUndefinedCharacters(string, '?');
	}
	
	/**
	 * Takes a screenplay line text as input. Returns a string where every undefined character has been
	 * replaced by the specified substitution character.
	 * 
	 * If the specified string does not contain undefined characters, the specified string is returned
	 * unmodified.
	 * 
	 * If substitution is needed, this method creates a new string, i.e. the original object will not be modified.
	 */
	public static String replaceUndefinedCharacters(String string, char substitution) {
		int length=string.length();
		if (length==0)
			return string;
		
		if (!Character.isDefined(substitution))
			throw new IllegalArgumentException("The replacement character itself needs to be defined.");
		
		StringBuilder b=null;
		
		for (int i=0; i<length; i++){
			char character=string.charAt(i);
			
			boolean isDefined=false;
			// Below 0x20, only '\n' and '\t' are kept; '\r' and the other control chars get
			// replaced.
			if (character<0x20) // Control characters other than line feed and tab count as undefined.
				isDefined = (character=='\n' || character=='\t');
			else
				isDefined=Character.isDefined(character);
			
			if (!isDefined){
				// The copy is made only at the first replacement, so the same instance is returned
				// when nothing changes. A replacement has the same length as the original, so
				// index i stays valid.
				if (b==null)
					b=new StringBuilder(string); // Copy, as undefined character found.
				
				b.setCharAt(i, substitution);
			}
		}
		
		if (b!=null)
			return b.toString();
		else
			return string;
	}
	
	/**
	 * Keywords that get appended to character names and are removed by getStrippedCharacterName.
	 * Entries must be upper case and between parentheses.
	 */
	public static final HashSet<String> sCharacterAdditionKeywords = new HashSet<String>(Arrays.asList(new String[]{
			"(OFF)",
			"(AUS DEM OFF)",
			"(AUS OFF)",
			"(INS OFF)",
			"(V.O.)",
			"(VO)",
			"(VOICE OVER)",
			"(O.S.)",
			"(OS)",
			"(OFF SCREEN)",
			"(O.C.)",
			"(OC)",
			"(OFF CAMERA)",
			"(CONT\u2019D)",
			"(CONT\u2018D)",
			"(CONT'D)",
			"(CONTINUED)",
			"(INTER)",
			"(INTERRUPTING)",
			"(WEITER)",
			"(FORTSETZUNG)",
			"(FORTS.)",
	}));

	/**
	 * Strips character names of parts that aren't actually part of the character name , such as
	 * additions like "(OS)".
	 * 
	 * Notice that this method is NOT intended to filter out invalid character names.
	 */
	public static final String getStrippedCharacterName(String characterName) {
		String strippedName=characterName.replace("\uFFFC", ""); // Object Replacement Character i.e. non-rendered part from rich text. 
		
		int newLineIndex=strippedName.indexOf((int)'\n');
		if (newLineIndex>=0)
			strippedName=strippedName.substring(0, newLineIndex); // Crop after newline.
		
		// Only the first '(' is looked at; any later bracketed parts are cut off along with it
		// when it is removed.
		int possibleBracketIndex=strippedName.indexOf('(');
		if (possibleBracketIndex>=0){
			boolean removeBracketedString=false;
			if (possibleBracketIndex == strippedName.length() - 1)
				removeBracketedString = true; // Remove trailing '('. 
			else{
				int closingBracketIndex=strippedName.indexOf(')', possibleBracketIndex);
				// No closing bracket: the rest counts as a keyword if it is the start of one, so
				// "JOHN (CONT" becomes "JOHN".
				if (closingBracketIndex<=possibleBracketIndex){ // If there is no closing bracket, still check for bracket-internal strings and remove these. 
					String internalText=strippedName.substring(possibleBracketIndex).toUpperCase();
					for (String additionKeyword : sCharacterAdditionKeywords){
						// Also filter out addition keyword *starts*.
						if (additionKeyword.indexOf(internalText) == 0){
							removeBracketedString=true;
							break;
						}
					}
				}
				else if (closingBracketIndex == possibleBracketIndex + 1){
					// Filter out empty brackets like "ACTOR()" or "ACTOR () (INTER)".
					removeBracketedString = true;
				}
				else{
					String bracketedText=strippedName.substring(possibleBracketIndex, closingBracketIndex+1);
					bracketedText=bracketedText.toUpperCase();
					// The comparison is on the upper-cased text, so entries of the keyword set
					// must be upper case.
					if (sCharacterAdditionKeywords.contains(bracketedText))
						removeBracketedString=true;
				}
			}
			
			if (removeBracketedString)
				strippedName=strippedName.substring(0, possibleBracketIndex);
		}
		
		return strippedName.trim();
	}

	/**
	 * Changes the capitalization of the specified name to what might be the actual
	 * capitalization of that name used in the actual script (if a capitalized name isn't used in the original script).
	 * 
	 * @param name The name whose capitalization to update.
	 * @return The specified name with updated capitalization.
	 */
	public static final String capitalizeName(String name) {
		// Space and hyphen both start a new word: "MARY-ANN" becomes "Mary-Ann".
		return WordUtils.capitalizeFully(name, ' ', '-');
	}
	
	/**
	 * Removes whitespace characters from the specified string and returns the result.
	 * The first character is left as is.
	 */
	public static String removeWhiteSpace(String text) {
		StringBuilder b = new StringBuilder(text);
		// Walking backwards keeps deletions from shifting chars not yet visited; stopping above 0
		// leaves the first char as it is.
		for (int i = b.length()-1; i>0; i--){
			if (Character.isWhitespace(b.charAt(i)))
				b.deleteCharAt(i);
		}
		return b.toString();
	}

	private static final int MAX_CHECK_CHARS_IS_SHORT_AND_EMPTY=25;
	
	/**
	 * Returns true if the specified string is either completely empty or just contains whitespace.
	 * Strings longer than MAX_CHECK_CHARS_IS_SHORT_AND_EMPTY return false.
	 */
	public static boolean isShortAndEmpty(String text){
		if (text.isEmpty())
			return true;
		
		if (text.length()>MAX_CHECK_CHARS_IS_SHORT_AND_EMPTY)
			return false;
		
		// E.g. 25 spaces give true, 26 give false.
		int textLengthToCheck=Math.min(text.length(), MAX_CHECK_CHARS_IS_SHORT_AND_EMPTY);
		for (int i=0; i<textLengthToCheck; i++){
			if (!Character.isWhitespace(text.charAt(i)))
				return false;
		}
		
		return true;
	}

	/**
	 * Takes the specified strings and concatenates them as a String array style
	 * list and returns the result.
	 * 
	 * This method also escapes all strings in the style as defined by
	 * {@link #extractStrings(String)}.
	 */
	public static String concatenateStrings(Collection<String> strings) {
		StringBuilder b=new StringBuilder();
		boolean first=true;
		for (String string : strings){
			StringEscapeUtils.escapeHtml3(string);
			// Backslashes must be doubled before ';' becomes "\s", so that the backslash added
			// here isn't doubled too. E.g. "a;b\" becomes "a\sb\\".
			string=string.replace("\\", "\\\\");
			string=string.replace(";", "\\s");
			if (!first)
				b.append(';');
			first=false;
			b.append(string);
		}
		return b.toString();
	}

	/**
	 * Extracts a list of strings from a string list representation string
	 * and returns it.
	 * 
	 * @param stringListString The string list string to analyze.
	 * @return A list of the extracted strings, therefore original strings. 
	 */
	public static List<String> extractStrings(String stringListString) {
		final ArrayList<String> list=new ArrayList<String>();
		extractStrings(stringListString, new StringExtractor(){

			@Override
			public void extractString(String extractedString) {
				list.add(extractedString);
			}
			
		});
		return list;
	}
	
	/**
	 * Extracts strings from the specified string list representation string. The strings are passed to the specified
	 * string extractor interface.
	 */
	public static void extractStrings(String stringListString, StringExtractor extractor) {
		// An empty input gives no strings, and a trailing ';' adds no empty element, so "a;" and
		// "a" both give ["a"], while "a;;b" gives "a", "", "b".
		int last=0;
		while (last<stringListString.length()) {
			int index=stringListString.indexOf(';', last);
			if (index<0)
				index=stringListString.length();
			String currentString = stringListString.substring(last, index);
			
			currentString=unescapeStringListString(currentString);
			
			extractor.extractString(currentString);
			
			last=index+1;
		}
	}

	private static String unescapeStringListString(String currentString) {
		StringBuilder currentStringB = new StringBuilder();
		
		// Unescape.
		int lastIndex=0;
		while (lastIndex<currentString.length()){
			// Escaped backslashes are split off before "\s" is turned back into ';'. Otherwise an
			// original "\s" (stored as "\\s") would come back as "\;".
			int backslashIndex = currentString.indexOf("\\\\", lastIndex);
			if (backslashIndex<0)
				backslashIndex=currentString.length();
			
			currentStringB.append(currentString.substring(lastIndex, backslashIndex).replace("\\s", ";"));
			if (backslashIndex<currentString.length())
				currentStringB.append('\\');
			
			lastIndex=backslashIndex+2;
		}
		currentString=currentStringB.toString();
		return currentString;
	}
	
	public interface StringExtractor{
		public void extractString(String extractedString);
	}
	
	/**
	 * Returns the ratio between alphabetical characters to digits.
	 * 
	 * Returns 0 if the input string is empty or if it doesn't contain any alphabetical characters.
	 * 
	 * Returns 1 if the input string has alphabetical characters, but no digits.
	 * 
	 * Otherwise, returns the number of alphabetical characters in the input string
	 * by the number of digit characters in the string, e.g. 6/2 = 3 for "abcdef12"
	 */
	public static double letterToDigitRatio(String str){
		if (str.length()==0)
			return 0.0;

		int digitCount=0;
		int alphabeticalCount=0;
		for (char c : str.toCharArray()){
			if (Character.isDigit(c))
				digitCount++;

			if (Character.isLetter(c))
				alphabeticalCount++;
		}

		if (alphabeticalCount==0)
			return 0.0;

		// "abc" and "ab12" both give 1.0.
		if (digitCount==0)
			return 1.0;

		return alphabeticalCount/(double)digitCount;
	}
	
	/**
	 * Returns whether the specified string is a URL or not.
	 */
	public static boolean isUrl(String url){
		if (url == null)
			return false;
		
		try
		{
		    // Any failure of the URL constructor, such as a string with no protocol, counts as not
		    // a URL.
		    new URL(url);
		    return true;
		}
		catch(Exception e)
		{
		    return false;
		}
	}

}
