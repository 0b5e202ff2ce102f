// Stand-in for the host's MPEG-DASH streamer context of an application (its presence turns the push on).
package com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer;

public class HTTPStreamerApplicationContextMPEGDashStreamer
{
}
