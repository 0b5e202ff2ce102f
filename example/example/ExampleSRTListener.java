/*
 * Tallies SRT notifications into named counters, adding one for each event and, for each data
 * read, the byte count as well. Counters keep the order in which events were first seen. Every
 * update goes through the one synchronized method, so listener threads cannot lose counts.
 */
package example;

import com.lanteza.wms.protocol.srt.SRTSessionIO;
import com.lanteza.wms.pushpublish.protocol.srt.IPushPublishSRTNotify;
import com.lanteza.wms.pushpublish.protocol.srt.PushPublishSRT;

import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The example host's listener on an SRT entry: counts each event it is told, and the bytes of
 * the data read.
 */
public class ExampleSRTListener implements IPushPublishSRTNotify
{
	private Map<String, Long> counts = new LinkedHashMap<String, Long>();

	public synchronized Map<String, Long> getCounts()
	{
		// Returns a snapshot copy, so printing it does not race with listener threads that are
		// still counting.
		return new LinkedHashMap<String, Long>(counts);
	}

	private synchronized void told(String event, long count)
	{
		counts.merge(event, count, Long::sum);
	}

	public void onConnectStart(SRTSessionIO srtSession)
	{
		told("connectStart", 1);
	}

	public void onConnectSuccess(SRTSessionIO srtSession)
	{
		told("connectSuccess", 1);
	}

	public void onConnectFailure(SRTSessionIO srtSession)
	{
		told("connectFailure", 1);
	}

	public void onDisconnect(SRTSessionIO srtSession)
	{
		told("disconnect", 1);
	}

	public void onDataRead(SRTSessionIO srtSession, ByteBuffer data)
	{
		told("dataRead", 1);
		// Adds the bytes left in the buffer, read without moving its position. For example, a
		// 1316-byte read raises dataRead by 1 and dataReadBytes by 1316.
		told("dataReadBytes", data.remaining());
	}

	public void onDataReadTimeout(SRTSessionIO srtSession, long duration)
	{
		told("dataReadTimeout", 1);
	}

	public void onDataWriteFailure(SRTSessionIO srtSession)
	{
		told("dataWriteFailure", 1);
	}

	public void onPushPublisherSessionCreate(PushPublishSRT pushPublisher)
	{
		told("sessionCreate", 1);
	}

	public void onPushPublisherSessionDestroy(PushPublishSRT pushPublisher)
	{
		told("sessionDestroy", 1);
	}
}
