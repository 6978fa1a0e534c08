package com.obrivik.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * UTF-8 text read in chunks keeps the characters that span two chunks.
 */
public class StringResourceTest {

	@Test
	public void characterSplitAcrossReadsStaysWhole() {
		// With 3-byte reads, "Gr" and the first byte of "\u00fc" end up in the first read.
		String text = StringResource.readStringFromStream("utf8-sample.txt", StringResourceTest.class, null, new byte[3]).toString();
		assertEquals("Gr\u00fc\u00dfe aus K\u00f6ln\n", text);
	}
}
