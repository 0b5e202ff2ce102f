/*
 * Runs the CDN handler with one segment and a child entry name. It then checks the log line
 * recorded while the stream ran, the group's connected state after the stream stopped, and that
 * the application properties stayed empty.
 */
package com.lanteza.wms.pushpublish.protocol.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import example.ExampleRuns;
import example.PushPublishExample;
import org.junit.Test;

public class PushPublishWowzaCdnHandlerTest
{
	@Test
	public void runsAChildSessionWhileItsStreamRuns() throws Exception
	{
		PushPublishExample run = ExampleRuns.run("class=" + PushPublishWowzaCdnHandler.class.getName() + "\nentryName=cdn\n", 1);

		// the child session started with the stream is connected; once the stream stopped the
		// group has no child and waits (1), not failed (0)
		assertTrue(run.log.toString(), run.log.contains("connected state while the stream ran: 3"));
		assertEquals(1, run.pushPublish.getConnectedState());
		// the stream-target key is hidden (blank), so load takes the child-parameter path: no
		// stream target, no bucket proxy registered
		assertTrue(run.appInstance.getProperties().isEmpty());
	}
}
