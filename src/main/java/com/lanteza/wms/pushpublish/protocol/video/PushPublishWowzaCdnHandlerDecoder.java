package com.lanteza.wms.pushpublish.protocol.video;

/**
 * Other names the module's hidden strings go through: text comes back unchanged, keys come from
 * PushPublishWowzaCdnHandlerStringDecoder.randomKey().
 */
public class PushPublishWowzaCdnHandlerDecoder
{
	public static int copyValueOf()
	{
		return PushPublishWowzaCdnHandlerStringDecoder.randomKey();
	}

	public static String copyValueOf(String text, int key)
	{
		return text;
	}
}
