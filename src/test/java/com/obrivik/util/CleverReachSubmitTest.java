package com.obrivik.util;

import static org.junit.Assert.assertEquals;

import com.obrivik.stubs.NewsletterServer;

import java.util.Arrays;

import org.junit.Test;

/**
 * J32: the newsletter subscription posts its form to the stand-in named by obrivik.newsletter.url.
 */
public class CleverReachSubmitTest {

	@Test
	public void subscriptionReachesFormServer() throws Exception {
		try (NewsletterServer server = new NewsletterServer(0)) {
			System.setProperty("obrivik.newsletter.url", server.getUrl());
			try {
				new CleverReachSubmit("list7", "group9").submitAddress("reader+news@example.org");
			} finally {
				System.clearProperty("obrivik.newsletter.url");
			}
			// the program does not wait for the reply, so the form may arrive a moment later
			for (int i = 0; i < 100 && server.getSubscriptions().isEmpty(); i++) {
				Thread.sleep(50);
			}
			assertEquals(Arrays.asList("list7-group9: reader+news@example.org"), server.getSubscriptions());
		}
	}
}
