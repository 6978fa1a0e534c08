/*
 * Holds the start and exclusive end offsets of one match.
 */
package com.obrivik.edit;

public class SearchResult {

	public final int start, end;

	protected SearchResult(int start, int end) {
		this.start = start;
		this.end = end;
	}
}
