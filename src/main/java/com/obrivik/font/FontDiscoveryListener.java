/*
 * Callbacks for each found font, progress updates and the end of discovery.
 */
package com.obrivik.font;

public interface FontDiscoveryListener
{
	void fontFound(FontFoundEvent ffe);
	void fontDiscoveryProgress(FontDiscoveryProgressEvent fdpe);
	void fontDiscoveryFinished(FontDiscoveryFinishedEvent fdfe);
}
