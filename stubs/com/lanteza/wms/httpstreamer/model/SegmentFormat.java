// Stand-in for the host's segment container formats (the CMAF ones the module names).
package com.lanteza.wms.httpstreamer.model;

public enum SegmentFormat
{
	CMAF_AUDIO, CMAF_VIDEO
}
