// Stand-in for the host's AC-3 frame header: the fields the module reads.
package com.lanteza.wms.media.ac3;

public class AC3Frame
{
	public int bsmod = 0;
	public int acmod = 0;
	public int lfeon = 0;
	public int channelLayout = 0;
}
