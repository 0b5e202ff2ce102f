/*
 * Drives the transcoder handler's state machine against the live-streams request handler. One test
 * runs it through a full example. Two tests call init and connect directly with short polling and
 * wait times, then wait for the expected state; another sets the active state by hand with no
 * child session config. Polling counts live in the static field
 * LiveStreamsRequestHandler.startingPolls and in a server property, so both are reset after every
 * test.
 */
package com.lanteza.wms.pushpublish.protocol.wvtranscoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.pushpublish.protocol.wvtranscoder.states.ActiveState;
import com.lanteza.wms.pushpublish.protocol.wvtranscoder.states.FailedState;
import com.lanteza.wms.pushpublish.protocol.wvtranscoder.states.StoppingState;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.wowzavideo.api.wse.v2.livestreams.LiveStreamsRequestHandler;
import com.lanteza.wms.wowzavideo.api.wse.v2.livestreams.WowzaVideoLiveStreamState;
import example.ExamplePushPublisher;
import example.ExampleRuns;
import example.PushPublishExample;
import org.junit.After;
import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

public class PushPublishWVTranscoderHandlerTest
{
	/**
	 * JUnit makes a new test instance for each method, so each test gets its own publisher and its
	 * own entries.
	 */
	private ExamplePushPublisher publisher = new ExamplePushPublisher();

	@After
	public void restoreStandIns()
	{
		// the blank server property the example's entry sets (the hidden property name)
		Server.getInstance().getProperties().remove("");
		// One test sets startingPolls to Integer.MAX_VALUE. The static field outlives that test,
		// so it is put back to 2 after each one.
		LiveStreamsRequestHandler.startingPolls = 2;
	}

	@Test
	public void createsAndStartsTheLiveStreamAndRunsTheChildSessionWhileTheSourceStreamIsPublished() throws Exception
	{
		// the source stream's name and the server's polling times are read under hidden (blank) keys
		PushPublishExample run = ExampleRuns.run("class=" + PushPublishWVTranscoderHandler.class.getName() + "\nentryName=wv\n=myStream\nserver.=300\n", 2);
		PushPublishWVTranscoderHandler handler = (PushPublishWVTranscoderHandler)run.pushPublish;

		String liveStreamId = handler.getLiveStreamId();
		assertNotNull(liveStreamId);
		// the live stream's URLs were saved to the entry
		String playerUrl = handler.getLiveStreamsApiHandler().getLiveStreamInfo(liveStreamId).getHostedPage().getUrl();
		// The hosted page URL of the created live stream must appear among the values of the
		// stored wv entry.
		assertTrue(run.publisher.getEntries().get("wv").containsValue(playerUrl));
		// the child session ran while the source stream was published, and was stopped
		assertNotNull(handler.getChildSession());
		// After the run the child session still exists and reports connected state 0.
		assertEquals(0, handler.getChildSession().getPushPublishImpl().getConnectedState());
		// disconnect stopped the live stream and disabled the entry
		assertTrue(handler.getState() instanceof StoppingState);
		assertEquals(WowzaVideoLiveStreamState.STOPPED, handler.getLiveStreamsApiHandler().getLiveStreamState(liveStreamId));
		assertFalse(run.publisher.isEntryEnabled("wv"));
	}

	@Test
	public void aLiveStreamThatStaysStartingPastThePollingTimeoutFails() throws Exception
	{
		// The live stream never leaves the starting state, so only the polling timeout can end the
		// wait.
		LiveStreamsRequestHandler.startingPolls = Integer.MAX_VALUE;
		// Polls every 50 ms and gives up after 300 ms. The 60-second stream wait is far longer, so
		// the polling timeout comes first.
		PushPublishWVTranscoderHandler handler = connect(50, 300, 60000);

		waitForState(handler, FailedState.class);
		assertEquals(0, handler.getConnectedState());
		// Failing also leaves the live stream stopped.
		assertEquals(WowzaVideoLiveStreamState.STOPPED, handler.getLiveStreamsApiHandler().getLiveStreamState(handler.getLiveStreamId()));
	}

	@Test
	public void noSourceStreamWithinTheStreamWaitTimeoutStops() throws Exception
	{
		// No source stream is published here, so the 300 ms stream wait runs out first; the
		// 60-second polling timeout never comes into play.
		PushPublishWVTranscoderHandler handler = connect(50, 60000, 300);

		waitForState(handler, StoppingState.class);
		assertNull(handler.getChildSession());
		assertEquals(WowzaVideoLiveStreamState.STOPPED, handler.getLiveStreamsApiHandler().getLiveStreamState(handler.getLiveStreamId()));
		assertFalse(publisher.isEntryEnabled("wv"));
	}

	@Test
	public void activeWithoutAChildSessionConfigIsNotConnected()
	{
		PushPublishWVTranscoderHandler handler = new PushPublishWVTranscoderHandler();
		handler.init(new ApplicationInstance(new VHost("v"), "live", "_definst_"), "myStream", null, new HashMap<String, String>(), new HashMap<String, String>(), publisher, false);

		// no child session config (the live stream's info could not be read): no child session
		handler.setState(new ActiveState(handler));
		assertNull(handler.getChildSession());
		assertEquals(0, handler.getConnectedState());
	}

	/**
	 * Registers an entry named wv with the publisher and passes the same map to init, so the
	 * publisher can later report the entry disabled. The three timings are set before connect, so
	 * the first polls already use them.
	 */
	private PushPublishWVTranscoderHandler connect(long pollingRetryTime, long pollingTimeoutLapse, long streamWaitTimeout)
	{
		Map<String, String> entry = new HashMap<String, String>();
		entry.put("entryName", "wv");
		publisher.addEntry("wv", entry);
		PushPublishWVTranscoderHandler handler = new PushPublishWVTranscoderHandler();
		handler.init(new ApplicationInstance(new VHost("v"), "live", "_definst_"), "myStream", null, entry, new HashMap<String, String>(), publisher, false);
		handler.setPollingRetryTime(pollingRetryTime);
		handler.setPollingTimeoutLapse(pollingTimeoutLapse);
		handler.setStreamWaitTimeout(streamWaitTimeout);
		handler.connect();
		return handler;
	}

	private static void waitForState(PushPublishWVTranscoderHandler handler, Class<?> state) throws InterruptedException
	{
		// Polls every 20 ms for up to 5 seconds. If the state is never reached, the assertion
		// message shows the state the handler ended in.
		long end = System.currentTimeMillis() + 5000;
		while (!state.isInstance(handler.getState()) && System.currentTimeMillis() < end)
			Thread.sleep(20);
		assertTrue(String.valueOf(handler.getState()), state.isInstance(handler.getState()));
	}
}
