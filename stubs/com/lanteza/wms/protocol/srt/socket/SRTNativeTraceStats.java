// Stand-in for the host SRT library's trace statistics: the counts the module reads. The stand-in
// session does no retransmission, and counts a datagram it failed to send as lost on sending.
package com.lanteza.wms.protocol.srt.socket;

public class SRTNativeTraceStats
{
	public long pktSent = 0;
	public long pktRetransTotal = 0;
	public long pktSndLoss = 0;
}
