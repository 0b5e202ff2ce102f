/*
 * Pushes generated segments over SRT to the example's receiver and checks the bytes that arrive,
 * the datagram count and the events reported to the SRT listener. A second test first probes the
 * server's UDP port pair pool. It then runs one entry with an out-of-range remote port and one
 * while every pair is held, and releases what it took afterwards.
 */
package com.lanteza.wms.pushpublish.protocol.srt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.UDPPortManager;
import example.ExampleRuns;
import example.PushPublishExample;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PushPublishSRTTest
{
	private static final String ENTRY = "class=" + PushPublishSRT.class.getName() + "\nhost=localhost\n";

	@Test
	public void sendsTheStreamsChunksInPayloadSizedDatagramsAndTellsTheListeners() throws Exception
	{
		PushPublishExample run = ExampleRuns.run(ENTRY + "port=receiver\n", 5);

		// segments of 1000..1400 bytes reach the receiver whole and in order; the last one
		// is longer than one payload (1316) and goes in two datagrams
		ByteArrayOutputStream sent = new ByteArrayOutputStream();
		for (int i = 0; i < 5; i++)
			for (int b = 0; b < 1000 + 100 * i; b++)
				sent.write(i);
		// The expected bytes are rebuilt the way ExampleRuns writes them: segment i as 1000 + 100
		// * i bytes of value i, all joined in order.
		assertArrayEquals(sent.toByteArray(), run.receiver.getBytes());
		// Segments of 1000 to 1300 bytes fit in one payload each, and the 1400-byte one splits
		// into 1316 + 84, so there are 4 + 2 = 6 datagrams.
		assertEquals(6, run.receiver.getDatagramCount());

		Map<String, Long> told = run.srtListener.getCounts();
		assertEquals(Long.valueOf(1), told.get("connectSuccess"));
		// dataRead is reported once per datagram, and each datagram also counts as one attempted
		// message.
		assertEquals(Long.valueOf(6), told.get("dataRead"));
		assertEquals(Long.valueOf(1), told.get("disconnect"));
		assertEquals(Long.valueOf(1), told.get("sessionDestroy"));
		assertEquals(6, run.pushPublish.getMessagesAttemptedCount());
		assertEquals(0, run.pushPublish.getMessagesFailedCount());
	}

	@Test
	public void aNonRecoverableSettingStopsTheEntryAndReleasesItsPortPairARecoverableOneOnlyWarns() throws Exception
	{
		UDPPortManager ports = Server.getInstance().getUDPPortManager();
		// Acquiring and releasing a pair reveals the first free one. The later check expects the
		// failed run to have put that same pair back.
		int firstFree = ports.acquireUDPPortPair();
		ports.releaseUDPPortPair(firstFree);

		// remote port out of range: nothing starts, the port pair is back in the pool
		PushPublishExample failed = ExampleRuns.run(ENTRY + "port=70000\n", 1);
		// Only session creation is reported: no connect, data or disconnect events follow.
		assertEquals(Map.of("sessionCreate", 1L), failed.srtListener.getCounts());
		assertEquals(0, failed.pushPublish.getMessagesAttemptedCount());
		assertEquals(firstFree, ports.acquireUDPPortPair());
		ports.releaseUDPPortPair(firstFree);

		// no port pair left on the server: the session binds any free port and sends
		List<Integer> held = new ArrayList<Integer>();
		// acquireUDPPortPair gives a negative value once the pool is empty, which ends the loop
		// with every pair held.
		for (int port = ports.acquireUDPPortPair(); port >= 0; port = ports.acquireUDPPortPair())
			held.add(port);
		try
		{
			PushPublishExample recovered = ExampleRuns.run(ENTRY + "port=receiver\n", 1);
			// One 1000-byte segment arrived even though no pool pair was free.
			assertEquals(1000, recovered.receiver.getBytes().length);
		}
		finally
		{
			// The pairs go back in a finally block, so a failing assertion does not leave the
			// server's pool empty for other tests.
			for (int port : held)
				ports.releaseUDPPortPair(port);
		}
	}
}
