// Stand-in for the host's HDS streamer context of an application (its presence turns the push on).
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

public class HTTPStreamerApplicationContextSanJoseStreamer
{
}
