// Stand-in for the host's HDS block: a slice of a byte buffer.
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.util.PacketFragment;

public class LiveStreamingSanJoseBlock extends PacketFragment
{
	public LiveStreamingSanJoseBlock(byte[] buffer, int offset, int len)
	{
		super(buffer, offset, len);
	}
}
