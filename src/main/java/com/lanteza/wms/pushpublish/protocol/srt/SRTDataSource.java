package com.lanteza.wms.pushpublish.protocol.srt;

import java.nio.ByteBuffer;

/**
 * What an SRT caller session reads and sends.
 */
public interface SRTDataSource
{
	/**
	 * The next piece of data to send, at most one SRT payload long, or null when there is
	 * nothing new yet.
	 */
	public ByteBuffer read();
}
