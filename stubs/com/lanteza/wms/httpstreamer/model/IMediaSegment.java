// Stand-in for the host's media segment interface (a packetizer chunk): its bytes, track and duration.
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.PacketFragmentList;

public interface IMediaSegment
{
	public PacketFragmentList getFragments();
	public boolean isAudioFragment();
	public boolean isVideoFragment();
	public long getDuration();
}
