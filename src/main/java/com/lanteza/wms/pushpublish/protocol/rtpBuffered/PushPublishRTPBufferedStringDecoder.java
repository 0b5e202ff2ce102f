/*
 * Passes strings through untouched: decode ignores its key, and seed only forwards to the shared
 * randomKey, so its value never changes a decode result.
 */
package com.lanteza.wms.pushpublish.protocol.rtpBuffered;

import com.lanteza.wms.pushpublish.protocol.video.PushPublishWowzaCdnHandlerStringDecoder;

/**
 * Other names the module's hidden strings go through: text comes back unchanged, keys come from
 * PushPublishWowzaCdnHandlerStringDecoder.randomKey().
 */
public class PushPublishRTPBufferedStringDecoder
{
	public static int seed()
	{
		return PushPublishWowzaCdnHandlerStringDecoder.randomKey();
	}

	public static String decode(int key, String text)
	{
		return text;
	}
}
