// Stand-in for the host SRT library's session listener: what an SRT session tells its owner.
package com.lanteza.wms.protocol.srt;

import java.nio.ByteBuffer;

public interface SRTInternalNotifier
{
	public void onConnectStart(SRTSessionIO srtSession);
	public void onConnectSuccess(SRTSessionIO srtSession);
	public void onConnectFailure(SRTSessionIO srtSession);
	public void onDisconnect(SRTSessionIO srtSession);
	public void onDataRead(SRTSessionIO session, ByteBuffer data);
	public void onDataReadTimeout(SRTSessionIO session, long duration);
	public void onDataWriteFailure(SRTSessionIO session);
}
