/*
 * Passes strings through untouched under two method names: both two-argument methods ignore the
 * key and return the text, and both no-argument methods forward to the shared randomKey.
 */
package com.lanteza.wms.pushpublish.protocol.rtpBuffered;

import com.lanteza.wms.pushpublish.protocol.video.PushPublishWowzaCdnHandlerStringDecoder;

/**
 * Other names the module's hidden strings go through: text comes back unchanged, keys come from
 * PushPublishWowzaCdnHandlerStringDecoder.randomKey().
 */
public class StringDecoderRtpBuffered
{
	public static int concat()
	{
		return PushPublishWowzaCdnHandlerStringDecoder.randomKey();
	}

	public static int randomKey()
	{
		return PushPublishWowzaCdnHandlerStringDecoder.randomKey();
	}

	public static String concat(int key, String text)
	{
		return text;
	}

	public static String decode(int key, String text)
	{
		return text;
	}
}
