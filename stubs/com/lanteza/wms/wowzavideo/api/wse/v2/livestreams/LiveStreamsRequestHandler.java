// Stand-in for the video cloud's live stream API client. The cloud service is not to be had: its
// live streams are kept in memory here (one store for every client, as the service is one), and
// a started live stream stays STARTING for startingPolls state polls, then is STARTED. Each change
// is told on standard output.
package com.lanteza.wms.wowzavideo.api.wse.v2.livestreams;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.wowzavideo.api.HttpRequestHandler;
import com.lanteza.wms.wowzavideo.api.WowzaVideoApiException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class LiveStreamsRequestHandler
{
	private static final Map<String, WowzaVideoLiveStream> liveStreams = new ConcurrentHashMap<String, WowzaVideoLiveStream>();
	private static final AtomicInteger lastId = new AtomicInteger();

	/**
	 * How many state polls a started live stream stays STARTING for.
	 */
	public static volatile int startingPolls = 2;

	/**
	 * The service's client would send its calls through the HTTP handler; the in-memory cloud needs
	 * none of the arguments.
	 */
	public LiveStreamsRequestHandler(IApplicationInstance appInstance, HttpRequestHandler httpHandler, boolean debugLog)
	{
	}

	public WowzaVideoLiveStream createLiveStream(String name, String region, String option1, String option2, int aspectWidth, int aspectHeight)
	{
		WowzaVideoLiveStream liveStream = new WowzaVideoLiveStream("ls" + lastId.incrementAndGet(), name, region, aspectWidth, aspectHeight);
		liveStreams.put(liveStream.getId(), liveStream);
		System.out.println("cloud: live stream " + liveStream.getId() + " created: " + name + " " + aspectWidth + "x" + aspectHeight);
		return liveStream;
	}

	public void updateLiveStream(String id, int aspectWidth, int aspectHeight)
	{
		find(id).setAspect(aspectWidth, aspectHeight);
		System.out.println("cloud: live stream " + id + " updated: " + aspectWidth + "x" + aspectHeight);
	}

	public WowzaVideoLiveStream getLiveStreamInfo(String id) throws JsonProcessingException
	{
		return find(id);
	}

	public WowzaVideoLiveStreamState getLiveStreamState(String id)
	{
		WowzaVideoLiveStream liveStream = find(id);
		synchronized (liveStream)
		{
			if (liveStream.state == WowzaVideoLiveStreamState.STARTING && ++liveStream.statePolls >= startingPolls)
				setState(liveStream, WowzaVideoLiveStreamState.STARTED);
			return liveStream.state;
		}
	}

	public WowzaVideoLiveStreamState startLiveStream(String id)
	{
		WowzaVideoLiveStream liveStream = find(id);
		synchronized (liveStream)
		{
			if (liveStream.state == WowzaVideoLiveStreamState.STOPPED)
			{
				liveStream.statePolls = 0;
				setState(liveStream, WowzaVideoLiveStreamState.STARTING);
			}
			return liveStream.state;
		}
	}

	public WowzaVideoLiveStreamState stopLiveStream(String id)
	{
		WowzaVideoLiveStream liveStream = find(id);
		synchronized (liveStream)
		{
			setState(liveStream, WowzaVideoLiveStreamState.STOPPED);
			return liveStream.state;
		}
	}

	private WowzaVideoLiveStream find(String id)
	{
		WowzaVideoLiveStream liveStream = id == null ? null : liveStreams.get(id);
		if (liveStream == null)
			throw new WowzaVideoApiException(404, "no live stream " + id);
		return liveStream;
	}

	private void setState(WowzaVideoLiveStream liveStream, WowzaVideoLiveStreamState state)
	{
		liveStream.state = state;
		System.out.println("cloud: live stream " + liveStream.getId() + " " + state);
	}
}
