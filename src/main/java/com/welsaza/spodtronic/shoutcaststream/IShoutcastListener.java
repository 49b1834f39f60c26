/*
 * Callbacks for streaming start, the prepared proxy URL, response headers and in-stream title
 * metadata.
 */
package com.welsaza.spodtronic.shoutcaststream;

import java.util.Map;

public interface IShoutcastListener
{
	void handleStartStreaming();
	void handleStreamPrepared(String proxyUrl);
	void handleInitialMetaData(String name, String genre, boolean icyMetaint, Map<String,String> metaData);
	void metadataReceived(String title, Map<String, String> metaData);
}
