package com.obrivik.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.obrivik.stubs.NewsletterServer;

import java.io.IOException;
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

	@Test
	public void refusedSubscriptionIsReported() throws Exception {
		try (NewsletterServer server = new NewsletterServer(0)) {
			// a form the server does not know: it answers 404
			System.setProperty("obrivik.newsletter.url", server.getUrl() + "old/");
			try {
				CleverReachSubmit.submitAddress("reader@example.org", "list7", "group9");
				fail("a refused form was taken as subscribed");
			} catch (IOException expected) {
			} finally {
				System.clearProperty("obrivik.newsletter.url");
			}
		}
	}
}
