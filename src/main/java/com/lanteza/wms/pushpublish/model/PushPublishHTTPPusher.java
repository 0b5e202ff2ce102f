/*
 * Watches a live source stream from a daemon thread and forwards each new packetizer chunk to an
 * HTTP output builder through a queue that can be bounded. The HTTPPoller thread starts in either
 * constructor and runs its checks about every 300 ms. Each check looks up the source stream and
 * its named packetizer, and when the builder reports a last chunk id different from the one seen
 * before, it asks the builder for an output item and passes it to addOutput. addOutput starts an
 * OutputRunner on the virtual host's handler thread pool if none is flagged as running, and the
 * runner opens the output, sends queued items in order and closes it. streamLock guards the
 * stream, packetizer and chunk id, outputLock guards the queue and the outputRunning flag, and
 * disconnect stops both loops.
 */
package com.lanteza.wms.pushpublish.model;

import com.google.protobuf.AbstractMessage$2;
import com.google.protobuf.AbstractMessageLite$1;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.ArrayList;
import java.util.List;

public class PushPublishHTTPPusher
{

	public static final Class<PushPublishHTTPPusher> CLASS = PushPublishHTTPPusher.class;
	public static final String CLASSNAME = "";
	
	HTTPPoller poller = null;
	
	IPushPublishHTTPOutputBuilder outputBuilder = null;
	IApplicationInstance appInstance = null;
	/**
	 * Volatile because the poller and pool threads read it while disconnect writes it from another
	 * thread.
	 */
	private volatile boolean running = true;
	
	private Object streamLock = new Object();
	/**
	 * -1 means no chunk has been seen yet; compared with the builder's last chunk id to detect new
	 * chunks.
	 */
	private int lastChunkId = -1;
	private ILiveStreamPacketizer packetizer = null;
	
	/**
	 * True until the first new chunk arrives; sendTimeout is then derived once from the builder's
	 * chunk duration target.
	 */
	private boolean adjustChunkDuration = true;
	private int sendTimeout = 2000;
	
	/**
	 * Zero or negative leaves the queue unbounded; a positive value drops the oldest items beyond
	 * it.
	 */
	private int maxOutputItems = -1;
	
	private boolean startDelay = true;

	private IMediaStream srcStream = null;

	/**
	 * Set by addOutput when it schedules a runner, and cleared once a runner finds the queue empty
	 * or fails.
	 */
	private boolean outputRunning = false;
	private Object outputLock = new Object();
	private List<PushPublishHTTPOutputItem> outputQueue = new ArrayList<PushPublishHTTPOutputItem>();
	
	private boolean debugLog = false;

	/**
	 * Leaves maxOutputItems at -1, so the queue is unbounded, and starts polling at once, so the
	 * builder must already be usable.
	 */
	public PushPublishHTTPPusher(IPushPublishHTTPOutputBuilder httpBuilder, String threadName)
	{
		this.outputBuilder = httpBuilder;
		this.appInstance = httpBuilder.getAppInstance();
		
		poller = new HTTPPoller();
		poller.setDaemon(true);
		poller.setName(threadName);
		poller.start();
	}
	
	public PushPublishHTTPPusher(IPushPublishHTTPOutputBuilder httpBuilder, String threadName, int maxOutputItems)
	{
		this.outputBuilder = httpBuilder;
		this.maxOutputItems = maxOutputItems;
		this.appInstance = httpBuilder.getAppInstance();
		
		poller = new HTTPPoller();
		poller.setDaemon(true);
		poller.setName(threadName);
		poller.start();
	}

	public String getContextStr()
	{
		try
		{
			// Returns null instead of a context string if the builder throws
			// PushPublishHTTPPusherException.
			return appInstance.getContextStr()+""+outputBuilder.getSrcStreamName()+""+outputBuilder.getDstStreamName()+"";
		}
		catch (PushPublishHTTPPusherException e)
		{
			return null;
		}
	}
	
	public void disconnect()
	{
		try
		{
			// The runner reads this flag under outputLock and the poller after each pass, so both
			// loops end at their next check.
			running = false;
			clearOutput();
		}
		catch (PushPublishHTTPPusherException e)
		{
		}
	}

	public ILiveStreamPacketizer getLastPacketizer()
	{
		return packetizer;
	}

	/**
	 * Setting lastChunkId back to -1 makes the next id reported for the new packetizer count as
	 * new; the poller calls this while it already holds streamLock.
	 */
	public void resetNewPacketizer(IPushPublishHTTPOutputBuilder httpBuilder, ILiveStreamPacketizer packetizer)
	{
		synchronized(streamLock)
		{
			lastChunkId = -1;
			httpBuilder.resetNewPacketizer(packetizer);
		}
	}

	class OutputRunner implements Runnable
	{
		@Override
		public void run()
		{
			try
			{
				PushPublishHTTPOutputItem item;
				int sendCount = 0, maxSendCount = 20;
				boolean doRestart = false;
				
				// Returns without sending anything when the builder cannot open the output.
				if (!outputBuilder.outputOpen())
					return;
				
				while(true)
				{
					item = null;
					doRestart = false;
					
					synchronized(outputLock)
					{
						if (!running)
							break;
						
						// An empty queue clears outputRunning under the same lock that addOutput
						// uses, so an item added afterwards always schedules a new runner.
						if (outputQueue.size() > 0)
						{
							// after a batch of items, hand the rest over to a new runner
							if (sendCount < maxSendCount)
								item = outputQueue.remove(0);
							else
								doRestart = true;
						}
						else
							outputRunning = false;
					}
					
					// The replacement is scheduled outside the lock; item is null here, so this
					// runner closes its output and exits.
					if (doRestart)
						startOutputRunner();
					
					if (item == null)
						break;
					
					sendCount++;
					outputBuilder.outputSend(item, sendTimeout);
				}

				outputBuilder.outputClose();
			}
			catch (Exception e)
			{
				// Any failure closes the output and clears outputRunning so the next addOutput
				// schedules a fresh runner; queued items stay in place.
				WMSLoggerFactory.getLogger(CLASS).error(AbstractMessageLite$1.startsWith(634 / 145, "") + getContextStr() + AbstractMessageLite$1.startsWith(-30 - 37, ""), e);
				outputBuilder.outputClose();
				outputRunning = false;
			}
		}
		
	}

	public void startOutputRunner()
	{
		try
		{
			// A PushPublishHTTPPusherException while scheduling is ignored.
			outputBuilder.getAppInstance().getVHost().getHandlerThreadPool().execute(new OutputRunner());
		}
		catch (PushPublishHTTPPusherException e)
		{
		}
	}
	
	public void clearOutput()
	{
		synchronized(outputLock)
		{
			outputQueue.clear();
		}
	}
	
	public void addOutput(PushPublishHTTPOutputItem item)
	{
		boolean startRunner = false;
		
		synchronized(outputLock)
		{
			outputQueue.add(item);
			
			int queueSize = outputQueue.size();
			
			// With maxOutputItems 3 and three items already queued, the fourth add makes the size
			// 4 and the oldest item is removed, leaving 3.
			while(maxOutputItems > 0 && queueSize > maxOutputItems)
			{
				outputQueue.remove(0);
				queueSize = outputQueue.size();
			}
			
			// Warns whenever more than one item is waiting.
			if (queueSize > 1)
				WMSLoggerFactory.getLogger(CLASS).warn(AbstractMessage$2.concat("", 28 + 105) + getContextStr() + AbstractMessageLite$1.startsWith(1216 / 225, "") + queueSize);
			
			// Only the call that flips the flag schedules a runner, and it does so after leaving
			// the lock.
			if (outputRunning == false)
			{
				outputRunning = true;
				startRunner = true;
			}
		}

		if (startRunner)
			startOutputRunner();
		
	}
		
	public class HTTPPoller extends Thread
	{
		/**
		 * -1 marks the first pass, which only records the time, so real polling begins about 300
		 * ms later.
		 */
		protected long lastUpdateTime = -1;
		protected long lastPacketizerLogTime = -1;
		protected boolean didIt = false;
	
		protected int pollInterval = 300;
		protected int packetizerLogInterval = 15000;
		
		/**
		 * The loop wakes every 100 ms but does work only once more than pollInterval ms have
		 * passed.
		 */
		private int sleepInterval = 100;
		
		protected int sendPacketizerWarning = 0;
		
		@Override
		public void run()
		{
			long currentTime;
			
			if (startDelay)
			{
				startDelay = false;
				try{sleep(500);}catch(Exception e){}
			}
			
			if (debugLog)
				System.out.printf(AbstractMessage$2.concat("", 1393 / 207) + getContextStr() + AbstractMessageLite$1.startsWith(787 / 186, ""), System.currentTimeMillis());
			
			while(true)
			{
				currentTime = System.currentTimeMillis();

				if (lastUpdateTime < 0 || (currentTime-lastUpdateTime) > pollInterval)
				{
					boolean isReady = lastUpdateTime >= 0;
					
					lastUpdateTime = currentTime;

					if (isReady)
					{
						synchronized(streamLock)
						{

							// A stream that is missing or closed is fetched again, and a newly
							// found stream drops the packetizer so that it is looked up again.
							if (srcStream == null || !srcStream.isOpen())
							{
								if (debugLog)
									System.out.printf(AbstractMessage$2.concat("", 63 * 53) + getContextStr() + AbstractMessageLite$1.startsWith(-22 - 54, ""), outputBuilder.getSrcStreamName());
								srcStream = appInstance.getStreams().getStream(outputBuilder.getSrcStreamName());
								if (srcStream != null)
								{
									if (debugLog)
										System.out.printf(AbstractMessageLite$1.startsWith(45 * 47, "") + getContextStr() + AbstractMessageLite$1.startsWith(230 / 56, ""), outputBuilder.getSrcStreamName());
									packetizer = null;
								}
							}

							if (srcStream == null)
							{
								if (debugLog)
									System.out.printf(AbstractMessage$2.concat("", 9 * 49) + getContextStr() + AbstractMessage$2.concat("", 37 * 33), outputBuilder.getSrcStreamName());
							}
							else
							{

								// lookup packetizer on source stream
								if (packetizer == null || !packetizer.isActive())
								{
									if (debugLog && packetizer != null && !packetizer.isActive())
										System.out.printf(AbstractMessageLite$1.startsWith(7 * 11, "") + getContextStr() + AbstractMessage$2.concat("", 60 - 13), outputBuilder.getLiveStreamPacketizerName(), outputBuilder.getSrcStreamName());
									packetizer = srcStream.getLiveStreamPacketizer(outputBuilder.getLiveStreamPacketizerName());
									if (packetizer != null)
									{
										if (debugLog)
											System.out.printf(AbstractMessageLite$1.startsWith(9 * 19, "") + getContextStr() + AbstractMessageLite$1.startsWith(5 - -50, ""), outputBuilder.getLiveStreamPacketizerName(), outputBuilder.getSrcStreamName());
										
										// reset packetizer when available is found
										resetNewPacketizer(outputBuilder, packetizer);
									}
								}

								if (packetizer == null)
								{
									// The first miss only records the time; after that,
									// builder.error(1) and a warning come at most once per
									// packetizerLogInterval.
									if (lastPacketizerLogTime > 0)
									{
										if ((currentTime-lastPacketizerLogTime) > packetizerLogInterval)
										{
											lastPacketizerLogTime = currentTime;
											outputBuilder.error(1);
											WMSLoggerFactory.getLogger(CLASS).warn(AbstractMessageLite$1.startsWith(87 + 8, "") + getContextStr() + AbstractMessage$2.concat("", 31 * 47) + outputBuilder.getLiveStreamPacketizerName() + AbstractMessageLite$1.startsWith(81 + 35, ""));
										}
									}
									else
										lastPacketizerLogTime = currentTime;

								}
								else
								{
									// Holds the builder's per-packetizer lock while the chunk id
									// is read and the item is built.
									synchronized(outputBuilder.getPacketizerLock(packetizer))
									{
										int listMaxChunkIndex = outputBuilder.getLastChunkId(packetizer);
										
										// new chunks found
										if (listMaxChunkIndex >= 0 && listMaxChunkIndex != lastChunkId)
										{
											if (adjustChunkDuration)
											{
												// Clamped to 500–60000 ms: a target of 200 becomes
												// 500, 90000 becomes 60000, and 4000 stays 4000.
												int timeout = outputBuilder.getChunkDurationTarget(packetizer);
												if (timeout < 500)
													timeout = 500;
												if (timeout > 60000)
													timeout = 60000;
												sendTimeout = timeout;
												if (outputBuilder.isDebugLog())
													WMSLoggerFactory.getLogger(CLASS).info(AbstractMessageLite$1.startsWith(882 / 182, "") + getContextStr() + AbstractMessageLite$1.startsWith(-50 - -59, "") + timeout + AbstractMessageLite$1.startsWith(-45 - -40, "") + sendTimeout);
												adjustChunkDuration = false;
											}
											
											// Built from the previous lastChunkId before it is
											// updated, so the builder receives the id that was
											// last handled.
											PushPublishHTTPOutputItem item = outputBuilder.createOutputItem(packetizer, lastChunkId);
											lastChunkId = listMaxChunkIndex;
											
											if (item != null)
												addOutput(item);
											
										}
									}
								}
							}
						}
					}
				}

				// running is checked both before and after the sleep, so disconnect ends the
				// thread within one sleep interval.
				if (!running)
					break;

				try{sleep(sleepInterval);}catch(Exception e){}
				
				if (!running)
					break;

			}
			
		}
	}
	
	
}
