package com.obrivik.edit;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * With "whole words", a match at the very start or end of a text is found; one inside a longer
 * word is not.
 */
public class SearchAndReplaceTest {

	private static List<Integer> wholeWordMatches(String word, String text) {
		SearchAndReplace search = new SearchAndReplace(null, new SearchAndReplace.SearchParameters(word, false, true));
		search.collectResults(text);
		List<Integer> starts = new ArrayList<Integer>();
		search.iterator().forEachRemaining(result -> starts.add(result.start));
		return starts;
	}

	@Test
	public void wholeWordMatchesAtTextEdges() {
		assertEquals(List.of(0), wholeWordMatches("Tom", "Tom"));
		assertEquals(List.of(0, 15), wholeWordMatches("tom", "Tom met Tommy, Tom"));
		assertEquals(List.of(), wholeWordMatches("Tom", "Tommy"));
	}

	@Test
	public void caseInsensitiveMatchAfterDottedCapitalIKeepsItsOffset() {
		assertEquals(List.of(9), wholeWordMatches("home", "\u0130da came home"));
	}
}
