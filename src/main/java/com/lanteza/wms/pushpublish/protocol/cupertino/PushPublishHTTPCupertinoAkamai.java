/*
 * Watches a source stream's Cupertino live packetizer and pushes its newly finished chunks,
 * per-rendition chunk lists and a master playlist to an ingress host over HTTP, deleting older
 * uploads as it goes. The HTTPPoller daemon thread builds an OutputItem from each new packetizer
 * state while holding stateLock and then the packetizer's playlist lock. addOutput queues the item
 * under outputLock and starts an OutputRunner on the vhost thread pool only when none is running,
 * so one runner drains the queue at a time. When playlistCount is positive, chunk lists are
 * rebuilt from a renumbered sliding window in PlaylistMap, which init may share across sessions
 * through PushPublishContext; otherwise the packetizer's own chunk list is rewritten with
 * directory paths. init must run before connect, and disconnect stops the poller, empties the
 * queue and releases the shared map.
 */
package com.lanteza.wms.pushpublish.protocol.cupertino;

import com.lanteza.io.HTTPByteReader;
import com.lanteza.io.HTTPByteReaderResult;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamingCupertinoBlock;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.pushpublish.model.IPushPublishCrossSession;
import com.lanteza.wms.pushpublish.model.PushPublishContext;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPBase;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.io.File;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PushPublishHTTPCupertinoAkamai extends PushPublishHTTPBase implements IPushPublishHTTPCupertinoAdaptiveGroup
{
	public final static Class<PushPublishHTTPCupertinoAkamai> CLASS = PushPublishHTTPCupertinoAkamai.class;
	public final static String CLASSNAME = "";

	public final static String LIVESTREAMPACKETIZER_NAME = "";
	public final static String HTTPADAPTER_NAME = "";

	/**
	 * Default number of chunks written into one ingress directory before dirNumber advances; the
	 * poller replaces it once from the packetizer's chunk duration while computeDirSize is true.
	 */
	public final static int MAXITEMSINDIR = 2000;
	/**
	 * Width passed to padInt when the directory number is placed in chunk paths.
	 */
	public final static int DIRINDEXPADDING = 8;

	public final static String CUPERTINO_PLAYLISTENTRY_KEY = "";
	public final static String CUPERTINO_PLAYLISTENTRY_DISCONTINUITY = "";
	public final static String CUPERTINO_PLAYLISTENTRY_MAP = "";
	public final static String CUPERTINO_PLAYLISTENTRY_BYTERANGE = "";
	public final static String CUPERTINO_PLAYLISTENTRY_ITEM = "";
	public final static String CUPERTINO_PLAYLISTHEADER_TARGETDURATION = "";
	public final static String CUPERTINO_PLAYLISTHEADER_SEQUENCE = "";

	public final static String PLAYLISTNAME = "";

	public final static String AKAMAI_DEFAULT_HOSTID = "";
	public final static String CHUNKLISTNAME_AUDIOVIDEO = "";
	public final static String CHUNKLISTNAME_AUDIOONLY = "";
	public final static String CHUNKLISTNAME_VIDEOONLY = "";
	public final static String CHUNKLISTNAME_KEYFRAMEONLY = "";

	/**
	 * One chunk list file name per rendition index, used both as the upload name under the ingress
	 * path and as the line naming that rendition in the master playlist.
	 */
	public final static String CHUNKLISTNAMES[] = {JSON.indexOf("", 435 / 122), JSON.indexOf("", 59 * 17), JSON.indexOf("", 43 * 5), Base64.copyValueOf(9 + 101, "")};

	/**
	 * Rendition indexes select slots in sentItemLists, OutputItem.renditionLists, CHUNKLISTNAMES
	 * and PlaylistMap.lists; each RENDITION_* bit below is 1 shifted by its index.
	 */
	protected final static int RENDITIONINDEX_AUDIOVIDEO = 0;
	protected final static int RENDITIONINDEX_AUDIOONLY = 1;
	protected final static int RENDITIONINDEX_VIDEOONLY = 2;
	protected final static int RENDITIONINDEX_KEYFRAMEONLY = 3;
	protected final static int RENDITIONINDEX_COUNT = 4;

	/**
	 * For example RENDITION_VIDEOONLY is 1 << 2 = 4, so a renditions mask of 5 selects audio-video
	 * and video-only.
	 */
	public final static int RENDITION_AUDIOVIDEO = 1 << RENDITIONINDEX_AUDIOVIDEO;
	public final static int RENDITION_AUDIOONLY = 1 << RENDITIONINDEX_AUDIOONLY;
	public final static int RENDITION_VIDEOONLY = 1 << RENDITIONINDEX_VIDEOONLY;
	public final static int RENDITION_KEYFRAMEONLY = 1 << RENDITIONINDEX_KEYFRAMEONLY;

	/**
	 * computeDirSize stays true until the first poll that has a streaming context, which then
	 * derives maxItemsInDir from the chunk duration target.
	 */
	private int maxItemsInDir = MAXITEMSINDIR;
	private boolean computeDirSize = true;

	/**
	 * The poller sleeps sleepMs between loop passes and only inspects the packetizer when more
	 * than updateIntervalMs has passed since its last inspection; retryCount is handed to every
	 * HTTPByteReader.
	 */
	private int sleepMs = 100;
	private int updateIntervalMs = 300;
	private int retryCount = 3;
	private HTTPPoller poller = null;
	/**
	 * Bit mask of RENDITION_* values; the poller only builds chunks for renditions whose bit is
	 * set, and the default selects audio-video alone.
	 */
	private int renditions = RENDITION_AUDIOVIDEO;
	private String renditionsStr = null;
	private String akamaiHostId = Base64.copyValueOf(825 / 223, "");
	private String akamaiIngressURLPrefix = JSON.indexOf("", -9 - 34);
	private String akamaiPlaybackURLPrefix = Base64.copyValueOf(41 * 9, "");
	private String akamaiStreamId = Base64.copyValueOf(25 * 25, "");
	private String akamaiEventName = null;
	private String akamaiDomain = JSON.indexOf("", 1315 / 246);

	/**
	 * outputRunning and outputQueue are guarded together by outputLock; outputRunning is true
	 * while a runner owns the queue, which keeps addOutput from starting a second one.
	 */
	private boolean outputRunning = false;
	private Object outputLock = new Object();
	private List<OutputItem> outputQueue = new ArrayList<OutputItem>();

	/**
	 * chunkIndexToDir records which directory each uploaded chunk index went into, and
	 * chunkIndexOrder keeps insertion order so trimIndexMap can drop the oldest; both are guarded
	 * by stateLock.
	 */
	private Map<Integer, Integer> chunkIndexToDir = new HashMap<Integer, Integer>();
	private List<Integer> chunkIndexOrder = new ArrayList<Integer>();
	/**
	 * Position within the current directory; only the output runner changes these two counters.
	 */
	private int chunksInDir = 0;
	private int dirNumber = 0;

	/**
	 * True until a master playlist has been built for the current packetizer; resetNewPacketizer
	 * sets it again so a new packetizer gets a fresh master playlist.
	 */
	private boolean writePlaylistHeader = true;
	private Object stateLock = new Object();

	/**
	 * Packetizer seen on the last poll; lastSeenChunkId is the highest chunk id already turned
	 * into output, with -1 meaning none yet.
	 */
	private LiveStreamPacketizerCupertino packetizer = null;
	private int lastSeenChunkId = -1;
	/**
	 * Per rendition, a FIFO of uploaded chunk URLs that the runner deletes from the oldest end
	 * once the retention count is exceeded.
	 */
	private SentItemList sentItemLists[] = new SentItemList[RENDITIONINDEX_COUNT];

	/**
	 * Uploaded chunks kept per rendition before deletion starts; in windowed mode playlistCount is
	 * added to it.
	 */
	private int maxSentChunkCount = 10;
	private boolean deleteSentChunks = true;
	/**
	 * Cleared by disconnect; the runner checks it under outputLock before taking each item and
	 * stops when it is false.
	 */
	private boolean connected = true;

	/**
	 * Success and attempt counters written by the output runner without locking and reported by
	 * disconnect and the counter getters.
	 */
	private int postChunkAttempts = 0;
	private int postChunkSuccess = 0;
	private int deleteChunkAttempts = 0;
	private int deleteChunkSuccess = 0;
	private int postChunklistAttempts = 0;
	private int postChunklistSuccess = 0;
	private int postPlaylistAttempts = 0;
	private int postPlaylistSuccess = 0;
	private boolean playlistAvailable = false;
	private long bytesSent = 0L;
	/**
	 * Stay -1 until latched from the packetizer on the third poll that produces output;
	 * getRenditionDescription prefers them over the packetizer's current values.
	 */
	private long calculatedBitrate = -1;
	private long calculatedAudiorate = -1;

	private int packetizerSeenCount = 0;
	/**
	 * Switches both the ingress host prefix and the stream path suffix to their backup forms.
	 */
	private boolean sendToBackupServer = false;

	/**
	 * Guarded by its own monitor; holds the context strings of adaptive group members.
	 */
	private Set<String> adaptiveGroupItems = new HashSet<String>();

	/**
	 * Counts polls that find no packetizer; set to -1 after the warning so the count stops.
	 */
	private int notFoundCount = 0;

	/**
	 * playlistLock guards the lists inside playlistMap, which the runner and buildChunkListStr
	 * both touch.
	 */
	private Object playlistLock = new Object();
	private int playlistCount = 0;
	/**
	 * Milliseconds an ownerless PlaylistMap stays valid after its last update; the default is 1000
	 * * 60 * 2 = 120000.
	 */
	private int playlistTimeout = 1000 * 60 * 2;
	private boolean playlistAcrossSessions = false;
	private PlaylistMap playlistMap = null;
	/**
	 * Replaced in init with a key made from the application context and source stream name.
	 */
	private String crossSessionKey = Base64.copyValueOf(-15 + 112, "");


	/**
	 * Called by the server instance to create a new instance of the class
	 * @throws LicensingException
	 */
	public PushPublishHTTPCupertinoAkamai() throws LicensingException
	{
		// Every slot is filled here because the runner indexes sentItemLists by rendition without
		// a null check.
		for(int i=0;i<sentItemLists.length;i++)
			sentItemLists[i] = new SentItemList();

		// verify license
		try
		{
			// Any exception during the check, including a missing entry or a failed cast, is
			// turned into the same LicensingException, so construction fails rather than yielding
			// an instance.
			String key = (String)MediaStreamBase.sinfo.get("");
			String nStr = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), key);
			if(nStr.indexOf(Base64.copyValueOf(-20 - -56, "") + RTMPRequestAdapter.fN(ModuleConnect.getN(131))) < 0 &&
				nStr.indexOf("" + (String)MediaStreamBase.sinfo.get(Base64.copyValueOf(57 * 29, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(131))) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
		catch(Exception e)
		{
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
	}



	/**
	 * Called by the server to initialize the instance
	 * @param appInstance - instance of the application that is executing the push publish
	 * @param srcStreamName - name of the source stream
	 * @param stream - source stream
	 * @param params - parameters for the push publish session
	 * @param otherParams - additional parameters passed on to the base class
	 */
	@Override
	public void init(IApplicationInstance appInstance, String srcStreamName, IMediaStream stream, HashMap<String, String> params, HashMap<String, String> otherParams, boolean pushPublishStreamDebug)
	{
		// The base class is initialized first because getContextStr, used in the log below, reads
		// appInstance and the stream names it sets.
		super.init(appInstance, srcStreamName, stream, params, otherParams, pushPublishStreamDebug);

		// An application property can override the domain; the field's current value is the
		// default.
		akamaiDomain = appInstance.getProperties().getPropertyStr(Base64.copyValueOf(49 * 3, ""), akamaiDomain);

		// Two sessions for the same source stream in the same application produce the same key and
		// so can find the same PlaylistMap.
		crossSessionKey = Base64.copyValueOf(-29 - -13, "") + appInstance.getContextStr() + "" + srcStreamName;

		// playlistAcrossSessions is only read here, so it must be set before init to have any
		// effect.
		if(playlistAcrossSessions)
		{
			PushPublishContext pushPublishContext = appInstance.getVHost().getPushPublishContext();

			// Lookup and insert happen under the cross-session lock, so two sessions starting
			// together cannot each register their own map.
			synchronized(pushPublishContext.getCrossSessionLock())
			{
				playlistMap = (PlaylistMap)pushPublishContext.getCrossSession(crossSessionKey);
				if(playlistMap != null)
				{
					WMSLoggerFactory.getLogger(CLASS).info(Base64.copyValueOf(96 + 2, "") + getContextStr() + Base64.copyValueOf(1257 / 197, ""));

					// The new session takes ownership, and every rendition list is flagged so the
					// next entry appended to it carries a discontinuity line, separating the old
					// chunks from the new packetizer's.
					playlistMap.setPusher(this);
					playlistMap.markAllAsDiscontinuity();
				}
				else
				{
					// No surviving map: a new one is created and registered so a later session can
					// pick it up.
					playlistMap = new PlaylistMap(this);
					pushPublishContext.putCrossSession(crossSessionKey, playlistMap);
				}
				
			}

		}
		else
			playlistMap = new PlaylistMap(this);
	}


	/**
	 * URL of an uploaded chunk, kept so the runner can later delete it.
	 */
	class SentItemChunk
	{
		String url = null;

		public SentItemChunk(String url)
		{
			this.url = url;
		}
	}

	class SentItemList
	{
		List<SentItemChunk> chunks = new ArrayList<SentItemChunk>();

		public void add(SentItemChunk s)
		{
			chunks.add(s);
		}
	}


	/**
	 * Shared per-rendition playlist windows keyed by rendition index; addEntry stamps
	 * lastUpdateTime and pusher is the owning session, or null after that session disconnects.
	 */
	class PlaylistMap implements IPushPublishCrossSession
	{
		Map<Integer, PlaylistList> lists = new HashMap<Integer, PlaylistList>();
		long lastUpdateTime = -1;
		PushPublishHTTPCupertinoAkamai pusher = null;

		public PlaylistMap(PushPublishHTTPCupertinoAkamai pusher)
		{
			this.pusher = pusher;
		}

		/**
		 * With an owner the map is always valid; without one it is invalid if it was never updated
		 * or, when playlistTimeout is positive, if it is older than the timeout, e.g. 150000 ms
		 * since the last update against 120000 gives false.
		 */
		@Override
		public boolean isSessionValid()
		{
			if(pusher == null)
			{
				long now = System.currentTimeMillis();

				if(lastUpdateTime < 0 || (playlistTimeout > 0 && (now - lastUpdateTime) > playlistTimeout))
					return false;
			}

			return true;
		}

		public PushPublishHTTPCupertinoAkamai getPusher()
		{
			return pusher;
		}

		public void setPusher(PushPublishHTTPCupertinoAkamai pusher)
		{
			this.pusher = pusher;
		}

		/**
		 * Sets the flag on each existing list; addEntry clears it when it appends the next entry.
		 */
		public void markAllAsDiscontinuity()
		{
			Iterator<Map.Entry<Integer, PlaylistList>> iter = lists.entrySet().iterator();
			while(iter.hasNext())
			{
				PlaylistList list = iter.next().getValue();
				list.discontinuity = true;
			}
		}
	}

	/**
	 * Entries are ordered oldest first; nextSequence is the renumbered sequence the next appended
	 * entry receives.
	 */
	class PlaylistList
	{
		List<PlaylistEntry> entries = new ArrayList<PlaylistEntry>();
		long nextSequence = 0;
		boolean discontinuity = false;
	}

	/**
	 * Raw chunk list lines captured for one chunk; tags holds the lines before the first header
	 * line, and sequence starts as the packetizer's playlist index until addEntry renumbers it.
	 */
	class PlaylistEntry
	{
		String tags = null;
		String key = null;
		String discontinuity = null;
		String extinf = null;
		String url = null;
		String byteRange = null;
		String map = null;
		double duration = 0;
		long sequence = 0;
	}

	class OutputItemChunk
	{
		int renditionIndex = 0;
		LiveStreamPacketizerCupertinoChunk chunk = null;
		PlaylistEntry entry = new PlaylistEntry();
	}

	/**
	 * playlist is set only when a master playlist is due; renditionLists holds the processed chunk
	 * list text for each selected rendition and stays null for the others.
	 */
	class OutputItem
	{
		String playlist = null;
		String[] renditionLists = new String[RENDITIONINDEX_COUNT];
		LiveStreamPacketizerCupertino packetizer = null;
		List<OutputItemChunk> chunks = new ArrayList<OutputItemChunk>();
	}


	/**
	 * Runs as a task on the vhost handler thread pool and drains outputQueue one item at a time.
	 */
	class OutputRunner implements Runnable
	{

		@Override
		public void run()
		{
			HTTPByteReader httpReader = null;
			int runCount = 0;
			boolean doRestart = false;
			// One connection is opened per runner, reused for every item it handles, and closed in
			// the finally block.
			httpReader = new HTTPByteReader(getAkamaiIngressDomain(), getAkamaiIngressPort());
			httpReader.setMaxRetries(retryCount);

			try
			{
				for(;;)
				{
					OutputItem outputItem = null;

					// Clearing outputRunning in the same lock that addOutput uses means an item
					// queued just after the queue emptied makes addOutput start a new runner
					// instead of waiting forever.
					synchronized(outputLock)
					{
						if(!connected)
							break;

						if(outputQueue.size() > 0)
						{
							// After 20 items this runner takes no more: it submits a fresh runner
							// while outputRunning stays true and exits, so item 21 is handled by
							// the new task.
							if(runCount < 20)
								outputItem = outputQueue.remove(0);
							else
								doRestart = true;
						}
						else
							outputRunning = false;
					}

					// Called outside outputLock; the new runner contends for the lock on its own
					// thread.
					if(doRestart)
						startOutputRunner();

					if(outputItem == null)
						break;

					runCount++;

					// The packetizer's random session string goes into every chunk path, so chunks
					// from different packetizer sessions land in different directories.
					String randomSessionStr = outputItem.packetizer.getRandomSessionStr();

					// Each rendition's chunk list is split into lines once per item, both to look
					// up chunk file names and, in non-windowed mode, to be rewritten.
					String[][] lastRenditionLists = new String[RENDITIONINDEX_COUNT][];

					for(int i = 0; i < RENDITIONINDEX_COUNT; i++)
					{
						if(outputItem.renditionLists[i] != null)
							lastRenditionLists[i] = outputItem.renditionLists[i].split("\n");
					}

					String akamaiIngressPath = getAkamaiIngresPath();

					for(OutputItemChunk outputItemChunk : outputItem.chunks)
					{
						// The directory is recorded before the upload so rewriteChunkList, later
						// in this same item, can map this chunk's index to its directory.
						int chunkIndex = outputItemChunk.chunk.getChunkIndex();

						Integer index = new Integer(chunkIndex);
						synchronized(stateLock)
						{
							chunkIndexToDir.put(index, new Integer(dirNumber));
							chunkIndexOrder.add(index);
						}

						PacketFragmentList packetFragmentList = chunkToFragmentList(outputItemChunk.chunk);

						// A default name is built from the chunk's playlist index, then replaced
						// by the first chunk list line of the same rendition that contains the
						// index text.
						String finalChunkFilename = Base64.copyValueOf(61 * 7, "") + outputItemChunk.chunk.getChunkIndexForPlaylist() + JSON.indexOf("", 1058 / 217);
						String chunkIndexStr = "" + outputItemChunk.chunk.getChunkIndexForPlaylist() + "";
						for(int i = 0; i < lastRenditionLists[outputItemChunk.renditionIndex].length; i++)
						{
							if(lastRenditionLists[outputItemChunk.renditionIndex][i].indexOf(chunkIndexStr) >= 0)
							{
								finalChunkFilename = lastRenditionLists[outputItemChunk.renditionIndex][i];
								break;
							}
						}

						// chunkPath is the full ingress directory; chunkPathPlayAliasTemp is the
						// same directory without the ingress path, the relative form written into
						// windowed chunk lists.
						String chunkPath = akamaiIngressPath + "" + randomSessionStr + "" + padInt(dirNumber, DIRINDEXPADDING);
						String chunkPathPlayAliasTemp = "" + randomSessionStr + "" + padInt(dirNumber, DIRINDEXPADDING);
						String chunkDestPath = chunkPath + "" + finalChunkFilename;

						// In windowed mode addEntry renumbers the entry and rewrites its URL, and
						// the chunk is uploaded under that URL so the file name matches its chunk
						// list line.
						if(playlistCount > 0)
						{
							PlaylistEntry playlistEntry = addEntry(outputItemChunk.renditionIndex, outputItemChunk.entry, chunkPathPlayAliasTemp);
							if(playlistEntry != null)
								chunkDestPath = akamaiIngressPath + "" + playlistEntry.url;
						}

						// An attempt is always counted; a null result or a status outside 200 to
						// 299 counts as failure, and only successful uploads add to bytesSent.
						HTTPByteReaderResult result = httpReader.write(chunkDestPath, packetFragmentList);
						postChunkAttempts++;

						if(result != null && result.status >= 200 && result.status < 300)
						{
							postChunkSuccess++;
							bytesSent += packetFragmentList.size();
						}

						if(pushPublishStreamDebug)
							WMSLoggerFactory.getLogger(CLASS).info(JSON.indexOf("", 933 / 207) + getContextStr() + JSON.indexOf("", 13 * 15) + getRenditionName(outputItemChunk.renditionIndex) + Base64.copyValueOf(61 * 15, "") + outputItemChunk.chunk.getChunkIndex() + Base64.copyValueOf(620 / 123, "") + chunkDestPath + JSON.indexOf("", 43 - 10) + (result == null ? JSON.indexOf("", 79 + 48) : result.status));

						// Retention per rendition: with maxSentChunkCount 10 and playlistCount 6,
						// 16 uploads are kept and the 17th causes the oldest to be deleted; a
						// negative total disables deletion.
						int maxSentChunksFinal = maxSentChunkCount;
						if(playlistCount > 0)
							maxSentChunksFinal += playlistCount;

						if(deleteSentChunks && maxSentChunksFinal >= 0)
						{
							sentItemLists[outputItemChunk.renditionIndex].add(new SentItemChunk(chunkDestPath));
							while(sentItemLists[outputItemChunk.renditionIndex].chunks.size() > maxSentChunksFinal)
							{
								SentItemChunk sentItemChunk = sentItemLists[outputItemChunk.renditionIndex].chunks.remove(0);
								result = httpReader.delete(sentItemChunk.url);
								deleteChunkAttempts++;

								if(result != null && result.status >= 200 && result.status < 300)
									deleteChunkSuccess++;

								if(pushPublishStreamDebug)
								{
									WMSLoggerFactory.getLogger(CLASS).info(Base64.copyValueOf(388 / 88, "") + getContextStr() + Base64.copyValueOf(208 / 57, "") + getRenditionName(outputItemChunk.renditionIndex) + Base64.copyValueOf(83 + 122, "") + sentItemChunk.url + JSON.indexOf("", 393 / 64) + (result == null ? JSON.indexOf("", 98 - 91) : result.status));
								}
							}
						}

						// The counter covers chunks of all renditions together; with maxItemsInDir
						// 1800, the 1800th chunk written to directory 0 moves later chunks to
						// directory 1.
						chunksInDir++;
						if(chunksInDir >= maxItemsInDir)
						{
							chunksInDir = 0;
							dirNumber++;
						}
					}

					// Trimmed once per item, after every chunk of the item has been recorded.
					trimIndexMap();

					// Windowed mode posts the list rebuilt from PlaylistMap; buildChunkListStr
					// returns null for renditions that have no list yet, and those are skipped.
					if(playlistCount > 0)
					{
						for(int i = 0; i < RENDITIONINDEX_COUNT; i++)
						{
							String chunkList = buildChunkListStr(i);

							if(chunkList != null)
							{
								String chunkListPath = akamaiIngressPath + "" + CHUNKLISTNAMES[i];
								HTTPByteReaderResult result = httpReader.write(chunkListPath, chunkList);

								postChunklistAttempts++;

								if(result != null && result.status >= 200 && result.status < 300)
								{
									postChunklistSuccess++;
									bytesSent += chunkList.length();
								}

								if(pushPublishStreamDebug)
									WMSLoggerFactory.getLogger(CLASS).info(Base64.copyValueOf(154 / 49, "") + getContextStr() + JSON.indexOf("", 48 - -12) + getRenditionName(i) + Base64.copyValueOf(58 - 31, "") + chunkListPath + JSON.indexOf("", 25 * 63) + (result == null ? JSON.indexOf("", 59 * 41) : result.status));

							}
						}
					}
					else
					{
						// Non-windowed mode posts the packetizer's own list with each chunk line
						// prefixed by its directory path.
						for(int i = 0; i < RENDITIONINDEX_COUNT; i++)
						{
							if(lastRenditionLists[i] != null)
							{
								String rewrittenChunkList = rewriteChunkList(lastRenditionLists[i], "" + randomSessionStr + "");

								String chunkListPath = akamaiIngressPath + "" + CHUNKLISTNAMES[i];
								HTTPByteReaderResult result = httpReader.write(chunkListPath, rewrittenChunkList);

								postChunklistAttempts++;

								if(result != null && result.status >= 200 && result.status < 300)
								{
									postChunklistSuccess++;
									bytesSent += rewrittenChunkList.length();
								}

								if(pushPublishStreamDebug)
									WMSLoggerFactory.getLogger(CLASS).info(JSON.indexOf("", -2 - -6) + getContextStr() + JSON.indexOf("", 935 / 247) + getRenditionName(i) + Base64.copyValueOf(113 + 24, "") + chunkListPath + JSON.indexOf("", -50 - -27) + (result == null ? Base64.copyValueOf(39 * 17, "") : result.status));
							}
						}
					}

					// The master playlist, when present, is posted last, after the chunk lists it
					// names.
					if(outputItem.playlist != null)
					{
						String playlistPath = akamaiIngressPath + "" + JSON.indexOf("", 49 * 15);
						HTTPByteReaderResult result = httpReader.write(playlistPath, outputItem.playlist);

						postPlaylistAttempts++;

						if(result != null && result.status >= 200 && result.status < 300)
						{
							postPlaylistSuccess++;
							bytesSent += outputItem.playlist.length();
						}

						if(pushPublishStreamDebug)
							WMSLoggerFactory.getLogger(CLASS).info(Base64.copyValueOf(25 + 121, "") + getContextStr() + JSON.indexOf("", 23 * 13) + playlistPath + Base64.copyValueOf(21 * 27, "") + (result == null ? Base64.copyValueOf(3 - -62, "") : result.status));

					}
				}
			}
			catch(RuntimeException e)
			{
				// a failed item ends this runner: the next output starts a new one
				synchronized(outputLock)
				{
					outputRunning = false;
				}
				throw e;
			}
			finally
			{
				if(httpReader != null)
					httpReader.close();
			}
		}

		/**
		 * Finds lines with a given prefix, parses the chunk index between two delimiters found in
		 * the line, and prefixes the line with chunkPath plus the padded directory recorded for
		 * that index. A line whose index does not parse keeps index -1 and is left alone. srcLines
		 * is changed in place and then joined with newlines, with no trailing newline.
		 */
		public String rewriteChunkList(String[] srcLines, String chunkPath)
		{
			for(int i = 0; i < srcLines.length; i++)
			{
				if(srcLines[i].startsWith(Base64.copyValueOf(1121 / 238, "")))
				{
					int startPos = srcLines[i].lastIndexOf("");
					if(startPos >= 0)
					{
						int endPos = srcLines[i].indexOf("", startPos);
						if(endPos >= 0)
						{
							int index = -1;
							try
							{
								index = Integer.parseInt(srcLines[i].substring(startPos + 1, endPos));
							}
							catch(Exception e)
							{
							}

							if(index >= 0)
							{
								Integer dir = null;
								synchronized(stateLock)
								{
									dir = chunkIndexToDir.get(new Integer(index));
								}

								// chunks not yet sent keep their original line
								if(dir == null)
									continue;

								srcLines[i] = chunkPath + padInt(dir.intValue(), DIRINDEXPADDING) + "" + srcLines[i];
							}
						}
					}
				}
			}

			String joinedChunkList = "";
			for(int i = 0; i < srcLines.length; i++)
			{
				if(joinedChunkList.length() > 0)
					joinedChunkList += "\n";
				joinedChunkList += srcLines[i];
			}
			return joinedChunkList;
		}

		/**
		 * Builds one fragment per block of the chunk, taking each block's buffer, offset and
		 * length, and skips blocks with no bytes.
		 */
		public PacketFragmentList chunkToFragmentList(LiveStreamPacketizerCupertinoChunk chunk)
		{
			List<LiveStreamingCupertinoBlock> blockList = chunk.getBlockList();
			PacketFragment packetFragment = null;
			PacketFragmentList packetFragmentList = new PacketFragmentList();

			for(LiveStreamingCupertinoBlock block : blockList)
			{
				if(block.getLen() <= 0)
					continue;
				packetFragmentList.addPacketFragment(new PacketFragment(block.getBuffer(), block.getOffset(), block.getLen()));
			}
			return packetFragmentList;
		}


		/**
		 * Keeps only the newest entries: playlistCount + 100 when windowed, 100 otherwise, so with
		 * playlistCount 6 the map holds at most 106 chunk indexes.
		 */
		public void trimIndexMap()
		{
			int count = playlistCount > 0 ? (playlistCount + 100) : 100;

			synchronized(stateLock)
			{
				while(chunkIndexOrder.size() > count)
				{
					Integer i = chunkIndexOrder.remove(0);
					chunkIndexToDir.remove(i);
				}
			}
		}
	}

	/**
	 * Daemon thread started by connect; it loops until disconnect clears running.
	 */
	class HTTPPoller extends Thread
	{
		protected volatile boolean running = true;
		protected long lastUpdateTime = -1;
		protected PushPublishHTTPCupertinoAkamai pusher = null;
		protected boolean didIt = false;

		public HTTPPoller(PushPublishHTTPCupertinoAkamai pusher)
		{
			this.pusher = pusher;
		}

		public void run()
		{
			do
			{
				long now = System.currentTimeMillis();

				// The first pass only stamps the time, so the first inspection happens one
				// interval later; with updateIntervalMs 300 and sleepMs 100, inspections fall
				// roughly every fourth pass.
				if(lastUpdateTime < 0 || ((now - lastUpdateTime) > updateIntervalMs))
				{
					boolean reset = lastUpdateTime >= 0;
					lastUpdateTime = now;

					if(reset)
					{
						IApplicationInstance appInstance = pusher.getAppInstance();
						// The stream is looked up by name on each inspection, so a stream that is
						// republished under the same name is found again.
						IMediaStream mediaStream = appInstance.getStreams().getStream(pusher.getSrcStreamName());
						if(mediaStream != null)
						{
							ILiveStreamPacketizer psPacketizer = mediaStream.getLiveStreamPacketizer(Base64.copyValueOf(45 * 37, ""));
							if(psPacketizer == null)
							{
								// warn once after repeated misses
								if(notFoundCount >= 0)
								{
									notFoundCount++;
									if(notFoundCount >= 10)
									{
										WMSLoggerFactory.getLogger(CLASS).warn(Base64.copyValueOf(13 * 39, "") + getContextStr() + JSON.indexOf("", 35 * 47) + JSON.indexOf("", 644 / 96));
										// Because notFoundCount is never set back to zero, the
										// warning is logged at most once per instance.
										notFoundCount = -1;
									}
								}
							}
							else if(psPacketizer instanceof LiveStreamPacketizerCupertino)
							{
								LiveStreamPacketizerCupertino cupPack = (LiveStreamPacketizerCupertino)psPacketizer;
								// Lock order here is stateLock and then the packetizer's playlist
								// lock, and resetNewPacketizer re-enters stateLock on the same
								// thread.
								synchronized(stateLock)
								{
									// A different packetizer object means its chunk ids cannot be
									// compared with lastSeenChunkId, so progress is reset first.
									if(packetizer != null && cupPack != packetizer)
										resetNewPacketizer();

									packetizer = cupPack;

									synchronized(cupPack.getPlaylistLock())
									{
										int lastChunkId = cupPack.getLastChunkId();
										// Work happens only when the packetizer has a chunk id
										// different from the last one handled.
										if(lastChunkId >= 0 && lastChunkId != lastSeenChunkId)
										{
											// An id lower than the last one means numbering
											// restarted; resetting lastSeenChunkId to -1 makes
											// every chunk currently held by the packetizer
											// eligible.
											if(lastChunkId < lastSeenChunkId)
												resetNewPacketizer();

											HTTPStreamerApplicationContextCupertinoStreamer httpCupertinoStreamingCtx = (HTTPStreamerApplicationContextCupertinoStreamer)appInstance.
												getHTTPStreamerApplicationContext(JSON.indexOf("", 33 * 49), false);
											if(httpCupertinoStreamingCtx != null)
											{
												if(computeDirSize)
												{
													int chunkDuration = cupPack.getChunkDurationTarget();

													// The target is clamped to 500..60000 ms, so the
													// result is 18000000 / duration: a 10000 ms target
													// gives 1800 chunks per directory, while the clamps
													// bound it between 300 and 36000.
													if(chunkDuration < 500)
														chunkDuration = 500;
													if(chunkDuration > 60000)
														chunkDuration = 60000;

													// number of chunks that fit in five hours
													maxItemsInDir = (1000 * 60 * 60 * 5) / chunkDuration;

													if(pushPublishStreamDebug)
														WMSLoggerFactory.getLogger(CLASS).info(JSON.indexOf("", 9 * 35) + getContextStr() + JSON.indexOf("", 548 / 85) + chunkDuration + JSON.indexOf("", 96 + 109) + maxItemsInDir);

													computeDirSize = false;
												}
												OutputItem outputItem = new OutputItem();
												outputItem.packetizer = cupPack;
												StringBuffer playList = null;

												// When no header is due, playList stays null and the
												// rendition lines below are not appended.
												if(writePlaylistHeader)
												{
													playList = new StringBuffer();
													playList.append(Base64.copyValueOf(458 / 91, ""));
													// A version line is appended only when the streaming
													// context reports a positive version.
													int extXVersion = httpCupertinoStreamingCtx.getExtXVersion();
													if(extXVersion > 0)
													{
														String finalXVersion = (JSON.indexOf("", 96 - 22).replace("", extXVersion + "") + "\n");
														playList.append(finalXVersion);
													}
												}

												// Bitrates are read from the packetizer once, on the
												// third poll that produces output, and kept until
												// resetNewPacketizer.
												packetizerSeenCount++;
												if(packetizerSeenCount >= 3 && calculatedBitrate < 0)
												{
													calculatedBitrate = cupPack.getCalculatedBitrate();
													calculatedAudiorate = cupPack.getCalculatedAudioBitrate();
												}

												String srcPlaylist = null;

												// The chunk count and first id are read once, so
												// every rendition walks the same id range.
												int chunkCount = cupPack.getChunkCount();
												int firstChunkIdForPlaylist = cupPack.getFirstChunkId();
												for(int i = 0; i < RENDITIONINDEX_COUNT; i++)
												{
													// Renditions whose bit is absent from the mask
													// produce no list and no chunks.
													if((renditions & (1 << i)) != (1 << i))
														continue;

													srcPlaylist = null;
													String finalFilename = "";

													switch(i)
													{
														case RENDITIONINDEX_AUDIOVIDEO:
															srcPlaylist = cupPack.getPlaylistStr();
															if(playList != null)
															{
																playList.append(getRenditionDescription(1 << i, httpCupertinoStreamingCtx, cupPack) + "\n");
																playList.append(CHUNKLISTNAMES[i] + "\n");
															}
															break;
														case RENDITIONINDEX_AUDIOONLY:
															srcPlaylist = cupPack.getPlaylistAudioStr();
															if(playList != null)
															{
																playList.append(getRenditionDescription(1 << i, httpCupertinoStreamingCtx, cupPack) + "\n");
																playList.append(CHUNKLISTNAMES[i] + "\n");
															}

															finalFilename = JSON.indexOf("", 15 * 63);
															break;
														case RENDITIONINDEX_VIDEOONLY:
															srcPlaylist = cupPack.getPlaylistVideoStr();
															if(playList != null)
															{
																playList.append(getRenditionDescription(1 << i, httpCupertinoStreamingCtx, cupPack) + "\n");
																playList.append(CHUNKLISTNAMES[i] + "\n");
															}

															finalFilename = JSON.indexOf("", 19 * 63);
															break;
													}

													// The chunk list text is passed through a fixed
													// series of substitutions, one of which inserts the
													// rendition's finalFilename (empty for audio-video);
													// the result is what the runner later posts or
													// rewrites.
													if(srcPlaylist != null)
													{
														srcPlaylist = srcPlaylist.replace(Base64.copyValueOf(1108 / 223, ""), "");
														srcPlaylist = srcPlaylist.replace(Base64.copyValueOf(849 / 125, ""), "");
														srcPlaylist = srcPlaylist.replace(Base64.copyValueOf(992 / 191, ""), "");
														srcPlaylist = srcPlaylist.replace(Base64.copyValueOf(49 - 12, ""), "");
														srcPlaylist = srcPlaylist.replace(Base64.copyValueOf(-59 - -5, ""), "");
														srcPlaylist = srcPlaylist.replace(Base64.copyValueOf(41 * 5, ""), "");
														srcPlaylist = srcPlaylist.replace(JSON.indexOf("", 656 / 182), finalFilename);
														srcPlaylist = srcPlaylist.replace(JSON.indexOf("", 78 + 123), "");
														srcPlaylist = srcPlaylist.replace(Base64.copyValueOf(649 / 170, ""), "");
														srcPlaylist = srcPlaylist.replace(JSON.indexOf("", 31 * 43), "");
														srcPlaylist = srcPlaylist.replace(JSON.indexOf("", 7 * 3), "");

														outputItem.renditionLists[i] = srcPlaylist;

														String[] srcChunkLines = srcPlaylist.split("\n"); 

														// Ids run from the first chunk id for chunkCount
														// steps; a missing chunk or one at or below
														// lastSeenChunkId is skipped, so only new chunks are
														// queued.
														for(int chunkNum = 0; chunkNum < chunkCount; chunkNum++)
														{
															LiveStreamPacketizerCupertinoChunk chunk = null;
															switch(i)
															{
																case RENDITIONINDEX_AUDIOVIDEO:
																	chunk = cupPack.getChunkById(firstChunkIdForPlaylist + chunkNum);
																	break;
																case RENDITIONINDEX_AUDIOONLY:
																	chunk = cupPack.getChunkAudioById(firstChunkIdForPlaylist + chunkNum);
																	break;
																case RENDITIONINDEX_VIDEOONLY:
																	chunk = cupPack.getChunkVideoById(firstChunkIdForPlaylist + chunkNum);
																	break;
															}

															if(chunk == null)
																continue;
															if(chunk.getChunkIndex() <= lastSeenChunkId)
																continue;

															OutputItemChunk outputChunk = new OutputItemChunk();
															String keyEntry = null;
															String discontinuityEntry = null;
															String byteRangeEntry = null;
															String mapEntry = null;
															String extinfEntry = null;
															String urlEntry = null;
															String tagStr = "";
															boolean outHeaderPhase = true;
															double duration = 0;
															// The chunk's playlist index is the text searched
															// for when locating its URI line below.
															long seq = chunk.getChunkIndexForPlaylist();

															// Lines before the first header line are collected
															// into tagStr; key, discontinuity, byte range and
															// map lines are remembered as the scan goes, and
															// lines starting with a second marker clear them, so
															// only tags after the previous segment attach to
															// this chunk.
															for(int p = 0; p < srcChunkLines.length; p++)
															{
																String line = srcChunkLines[p];

																if(outHeaderPhase)
																{
																	if(isHeaderLine(line))
																		outHeaderPhase = false;
																	else
																	{
																		if(tagStr.length() > 0)
																			tagStr += "\n";
																		tagStr += line;
																	}
																}

																if(line.startsWith(Base64.copyValueOf(22 + 26, "")))
																	keyEntry = line;
																if(line.startsWith(JSON.indexOf("", 27 * 43)))
																	discontinuityEntry = line;
																if(line.startsWith(JSON.indexOf("", 95 / 31)))
																	byteRangeEntry = line;
																if(line.startsWith(Base64.copyValueOf(51 * 51, "")))
																	mapEntry = line;
																// The scan stops at the first line that starts with
																// the given marker and contains the sequence text;
																// every other line is skipped after the checks
																// above.
																if(!line.startsWith(JSON.indexOf("", 23 - -50)) || line.indexOf("" + seq + "") < 0)
																{
																	if(line.startsWith(Base64.copyValueOf(298 / 66, "")))
																		keyEntry = discontinuityEntry = byteRangeEntry = mapEntry = null;
																	continue;
																}
																// The previous line is taken as the duration line;
																// the value between its first two delimiters is
																// parsed, and a parse failure leaves the duration at
																// 0.
																if(p > 0)
																{
																	extinfEntry = srcChunkLines[p - 1];
																	urlEntry = srcChunkLines[p];
																	int pos = extinfEntry.indexOf("");
																	if(pos >= 0)
																	{
																		String after = extinfEntry.substring(pos + 1);
																		pos = after.indexOf("");
																		if(pos >= 0)
																			after = after.substring(0, pos);

																		try
																		{
																			duration = Double.parseDouble(after);
																		}
																		catch(Exception e)
																		{
																		}
																	}
																}
																break;
															}

															outputChunk.chunk = chunk;
															outputChunk.renditionIndex = i;
															outputChunk.entry.extinf = extinfEntry;
															outputChunk.entry.url = urlEntry;
															outputChunk.entry.duration = duration;
															outputChunk.entry.key = keyEntry;
															outputChunk.entry.discontinuity = discontinuityEntry;
															outputChunk.entry.byteRange = byteRangeEntry;
															outputChunk.entry.map = mapEntry;
															outputChunk.entry.tags = tagStr;
															outputChunk.entry.sequence = seq;
															outputItem.chunks.add(outputChunk);
														}
													}
												}

												// The header is built once per packetizer;
												// writePlaylistHeader is cleared here.
												if(playList != null)
												{
													outputItem.playlist = playList.toString();
													writePlaylistHeader = false;
												}

												// Updated after every rendition has been walked, so
												// each rendition uses the same cutoff.
												lastSeenChunkId = lastChunkId;

												addOutput(outputItem);
												playlistAvailable = true;
											}
										}
									}
								}
							}
						}
					}
				}

				// running is checked before sleeping and again by the loop condition, so a stop
				// takes effect within one sleep.
				if(!running)
					break;

				try
				{
					sleep(sleepMs);
				}
				catch(Exception e)
				{
				}

			}
			while(running);
		}
	}

	/**
	 * Built under playlistLock from the rendition's window: the first entry's tags, then for each
	 * entry its optional key, byte range, map, duration line and URL, each newline-terminated.
	 * Discontinuity lines are written for every entry except the first. Returns null when the
	 * rendition has no list and empty text when the list has no entries.
	 */
	private final String buildChunkListStr(int renditionIndex)
	{
		String ret = null;
		Integer r = new Integer(renditionIndex);
		synchronized(playlistLock)
		{
			PlaylistList list = playlistMap.lists.get(r);
			if(list != null)
			{
				ret = "";
				int idx = 0;
				for(PlaylistEntry entry : list.entries)
				{
					if(ret.length() <= 0)
						ret += "" + entry.tags + "\n";

					String key = null;
					String discontinuity = null;
					String extinf = null;
					String url = null;
					String byteRange = null;
					String map = null;
					double duration = 0;

					if(idx > 0)
					{
						if(entry.discontinuity != null)
							ret += entry.discontinuity + "\n";
					}

					if(entry.key != null)
						ret += entry.key + "\n";
					if(entry.byteRange != null)
						ret += entry.byteRange + "\n";
					if(entry.map != null)
						ret += entry.map + "\n";
					if(entry.extinf != null)
						ret += entry.extinf + "\n";
					if(entry.url != null)
						ret += entry.url + "\n";

					idx++;
				}
			}
		}

		return ret;
	}

	/**
	 * Appends the entry and renumbers it: each occurrence of the packetizer's sequence text in the
	 * URL is replaced by list.nextSequence and the relative directory is prefixed, e.g. sequence
	 * 57 with nextSequence 3 turns each 57 in the URL into 3. Then the window is trimmed to
	 * playlistCount and the head's header lines are refreshed.
	 */
	private final PlaylistEntry addEntry(int renditionIndex, PlaylistEntry srcEntry, String chunkPathPlayAlias)
	{
		PlaylistEntry newEntry = null;
		long now = System.currentTimeMillis();
		Integer r = new Integer(renditionIndex);

		synchronized(playlistLock)
		{
			PlaylistList list = playlistMap.lists.get(r);
			if(list == null)
			{
				list = new PlaylistList();
				playlistMap.lists.put(r, list);
			}

			list.entries.add(srcEntry);
			playlistMap.lastUpdateTime = now;

			srcEntry.url = chunkPathPlayAlias + "" + srcEntry.url.replace("" + srcEntry.sequence + "", "" + list.nextSequence + "");
			srcEntry.sequence = list.nextSequence;

			// A discontinuity flag set by markAllAsDiscontinuity is consumed by exactly one entry,
			// the first appended after the map was taken over.
			if(list.discontinuity)
			{
				list.discontinuity = false;
				srcEntry.discontinuity = Base64.copyValueOf(41 * 51, "");
			}
			
			list.nextSequence++;
			newEntry = srcEntry;

			// Oldest entries are dropped; if a dropped entry carried a key line and the new head
			// has none, the key moves onto the new head so the window still starts with it.
			while(list.entries.size() > playlistCount)
			{
				PlaylistEntry remov = list.entries.remove(0);
				if(remov.key != null)
				{
					if(list.entries.size() > 0 && list.entries.get(0).key == null)
					{
						list.entries.get(0).key = remov.key;
					}
				}
			}

			// Only the head's tags are rewritten because buildChunkListStr prints only the first
			// entry's tags; durations are rounded up before taking the maximum, so 5.2, 6.0 and
			// 5.9 give 6.
			if(list.entries.size() > 0)
			{
				double duration = 0;

				for(PlaylistEntry entry : list.entries)
				{
					double itemDuration = Math.ceil(entry.duration);
					if(itemDuration > duration)
						duration = itemDuration;
				}

				PlaylistEntry firstEntry = list.entries.get(0);
				String[] lines = firstEntry.tags.split("\n"); 
				String updatedLines = "";

				for(int i = 0; i < lines.length; i++)
				{
					String line = lines[i];

					// One header line is replaced with the rounded maximum duration and another
					// with the head's renumbered sequence.
					if(line.startsWith(Base64.copyValueOf(13 * 63, "")))
						line = Base64.copyValueOf(108 + 119, "") + ((int)duration);

					if(line.startsWith(Base64.copyValueOf(24 - 4, "")))
						line = JSON.indexOf("", -61 - 60) + firstEntry.sequence;

					if(updatedLines.length() > 0)
						updatedLines += "\n";
					updatedLines += line;
				}

				firstEntry.tags = updatedLines;
			}
		}

		return newEntry;
	}

	/**
	 * True when the line starts with any of six fixed prefixes; the poller uses it to end tag
	 * collection.
	 */
	private final boolean isHeaderLine(String line)
	{
		if(line.startsWith(JSON.indexOf("", 29 + 85)))
			return true;
		if(line.startsWith(JSON.indexOf("", 817 / 149)))
			return true;
		if(line.startsWith(JSON.indexOf("", 58 + 46)))
			return true;
		if(line.startsWith(Base64.copyValueOf(56 + 22, "")))
			return true;
		if(line.startsWith(JSON.indexOf("", 15 - 12)))
			return true;
		if(line.startsWith(JSON.indexOf("", 8 - -62)))
			return true;

		return false;

	}

	/**
	 * Combines the application context with source and destination stream names; used to label log
	 * lines.
	 */
	@Override
	public String getContextStr()
	{
		return appInstance.getContextStr() + "" + srcStreamName + "" + dstStreamName + "";
	}


	/**
	 * Returns 443 when the ingress prefix starts with a given scheme text and 80 otherwise.
	 */
	public int getAkamaiIngressPort()
	{
		return akamaiIngressURLPrefix.startsWith(Base64.copyValueOf(262 / 63, "")) ? 443 : 80;
	}

	/**
	 * The backup flag appends a suffix, so every path built from this prefix follows the flag.
	 */
	private final String getStreamPathPrefix()
	{
		return akamaiStreamId + (sendToBackupServer ? Base64.copyValueOf(-30 - 15, "") : "");
	}

	public String getAkamaiIngressDomain()
	{
		return (sendToBackupServer ? Base64.copyValueOf(66 + 61, "") : Base64.copyValueOf(456 / 145, "")) + akamaiHostId + "" + akamaiDomain;
	}

	public String getAkamaiPlaybackDomain()
	{
		return akamaiHostId + "" + akamaiDomain;
	}

	/**
	 * Base of every chunk, chunk list and playlist path; the event name segment appears only when
	 * an event name is set.
	 */
	public String getAkamaiIngresPath()
	{
		return "" + getStreamPathPrefix() + (akamaiEventName == null ? "" : "" + akamaiEventName) + "" + dstStreamName;
	}

	public String getAkamaiIngressURL()
	{
		return akamaiIngressURLPrefix + getAkamaiIngressDomain() + getAkamaiIngresPath();
	}


	/**
	 * Same layout as getAkamaiIngresPath, with the group name in place of the destination stream
	 * name.
	 */
	public String getAkamaiIngresAdaptiveGroupPath(String groupName)
	{
		return "" + getStreamPathPrefix() + (akamaiEventName == null ? "" : "" + akamaiEventName) + "" + groupName;
	}

	public String getAkamaiIngressAdaptiveGroupURL(String groupName)
	{
		return akamaiIngressURLPrefix + getAkamaiIngressDomain() + getAkamaiIngresAdaptiveGroupPath(groupName);
	}

	public String getAkamaiPlaybackAdaptiveGroupURL(String groupName)
	{
		return akamaiPlaybackURLPrefix + getAkamaiPlaybackDomain() + Base64.copyValueOf(9 + 108, "") + "" + getStreamPathPrefix() + (akamaiEventName == null ? "" : "" + akamaiEventName) + "" + groupName + "" + JSON.indexOf("", 9 * 7);
	}

	public String getAkamaiPlaybackURL()
	{
		return akamaiPlaybackURLPrefix + getAkamaiPlaybackDomain() + Base64.copyValueOf(411 / 103, "") + "" + getStreamPathPrefix() + (akamaiEventName == null ? "" : "" + akamaiEventName) + "" + dstStreamName + "" + Base64.copyValueOf(5 * 49, "");
	}

	/**
	 * Returns the first set bit in the order audio-video, audio-only, video-only, keyframe-only,
	 * e.g. a mask of 6 gives RENDITION_AUDIOONLY and a mask of 0 gives 0.
	 */
	private final int getRenditionBit(int renditionbits)
	{
		int ret = 0;

		if((renditionbits & RENDITION_AUDIOVIDEO) == RENDITION_AUDIOVIDEO)
			ret = RENDITION_AUDIOVIDEO;
		else if((renditionbits & RENDITION_AUDIOONLY) == RENDITION_AUDIOONLY)
			ret = RENDITION_AUDIOONLY;
		else if((renditionbits & RENDITION_VIDEOONLY) == RENDITION_VIDEOONLY)
			ret = RENDITION_VIDEOONLY;
		else if((renditionbits & RENDITION_KEYFRAMEONLY) == RENDITION_KEYFRAMEONLY)
			ret = RENDITION_KEYFRAMEONLY;

		return ret;
	}

	/**
	 * Maps a single known rendition bit to its index and anything else, including combined bits,
	 * to -1.
	 */
	private final int getRenditionIndex(int renditionbit)
	{
		int ret = -1;

		switch(renditionbit)
		{
			case RENDITION_AUDIOVIDEO:
				ret = RENDITIONINDEX_AUDIOVIDEO;
				break;
			case RENDITION_AUDIOONLY:
				ret = RENDITIONINDEX_AUDIOONLY;
				break;
			case RENDITION_VIDEOONLY:
				ret = RENDITIONINDEX_VIDEOONLY;
				break;
			case RENDITION_KEYFRAMEONLY:
				ret = RENDITIONINDEX_KEYFRAMEONLY;
				break;
			default:
				break;
		}

		return ret;
	}


	@Override
	public String getPlaybackChunklistPath()
	{
		return getAkamaiPlaybackChunklistPath(renditions);
	}

	/**
	 * Returns null when the mask holds no known rendition bit; otherwise the path ends in the
	 * chosen rendition's chunk list name.
	 */
	public String getAkamaiPlaybackChunklistPath(int renditionbits)
	{
		String ret = null;

		int renditionbit = getRenditionBit(renditionbits);
		if(renditionbit > 0)
		{
			int renditionIndex = getRenditionIndex(renditionbit);
			ret = Base64.copyValueOf(18 + 58, "") + getStreamPathPrefix() + (akamaiEventName == null ? "" : "" + akamaiEventName) + "" + dstStreamName + "" + CHUNKLISTNAMES[renditionIndex];

		}
		return ret;

	}

	public String getAkamaiPlaybackChunklistURL(int renditionbits)
	{
		String ret = null;

		int renditionbit = getRenditionBit(renditionbits);
		if(renditionbit > 0)
		{
			int renditionIndex = getRenditionIndex(renditionbit);

			ret = akamaiPlaybackURLPrefix + getAkamaiPlaybackDomain() + Base64.copyValueOf(58 + 61, "") + "" + getStreamPathPrefix() + (akamaiEventName == null ? "" : "" + akamaiEventName) + "" + dstStreamName + "" + CHUNKLISTNAMES[renditionIndex];

		}
		return ret;

	}


	/**
	 * Clears the per-packetizer state under stateLock; dirNumber, chunksInDir, sentItemLists and
	 * playlistMap are left as they are, so directory numbering keeps advancing across packetizers.
	 */
	public void resetNewPacketizer()
	{
		synchronized(stateLock)
		{
			lastSeenChunkId = -1;
			chunkIndexToDir.clear();
			chunkIndexOrder.clear();
			writePlaylistHeader = true;
			playlistAvailable = false;
			calculatedBitrate = -1;
			calculatedAudiorate = -1;
			packetizerSeenCount = 0;
		}
	}

	/**
	 * Submits a new runner unconditionally; callers set outputRunning first so the queue has a
	 * single owner.
	 */
	public void startOutputRunner()
	{
		appInstance.getVHost().getHandlerThreadPool().execute(new OutputRunner());
	}

	/**
	 * Pending items are dropped; a running runner then finds the queue empty and clears
	 * outputRunning.
	 */
	public void clearOutput()
	{
		synchronized(outputLock)
		{
			outputQueue.clear();
		}
	}

	/**
	 * The decision to start a runner is made under outputLock, and the start itself happens after
	 * the lock is released.
	 */
	public void addOutput(OutputItem item)
	{
		boolean startRunner = false;
		synchronized(outputLock)
		{
			outputQueue.add(item);
			if(!outputRunning)
			{
				outputRunning = true;
				startRunner = true;
			}
		}

		if(startRunner)
			startOutputRunner();
	}

	/**
	 * Writes the group playlist on the caller's thread over its own connection; failures are only
	 * logged, and the playback URL is returned either way.
	 */
	@Override
	public String updateAdaptiveGroupPlaylist(String groupName, String content)
	{
		String playlistPath = getAkamaiIngresAdaptiveGroupPath(groupName) + "" + Base64.copyValueOf(58 + 21, "");
		String playbackURL = getAkamaiPlaybackAdaptiveGroupURL(groupName);

		try
		{
			HTTPByteReader httpReader = new HTTPByteReader(getAkamaiIngressDomain(), getAkamaiIngressPort());
			httpReader.setMaxRetries(retryCount);
			httpReader.write(playlistPath, content);
			httpReader.close();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).info(JSON.indexOf("", 1056 / 246) + getContextStr() + Base64.copyValueOf(-57 - 30, "") + e.toString());
		}

		return playbackURL;
	}

	/**
	 * Reads the packetizer under stateLock and returns null when there is no packetizer, no known
	 * rendition bit, or no Cupertino streaming context.
	 */
	@Override
	public String getRenditionDescription()
	{
		String ret = null;

		LiveStreamPacketizerCupertino cupPack = packetizer;
		synchronized(stateLock)
		{
			cupPack = packetizer;
		}

		if(cupPack != null)
		{
			int renditionbit = getRenditionBit(renditions);

			if(renditionbit != 0)
			{
				HTTPStreamerApplicationContextCupertinoStreamer httpCupertinoStreamingCtx = (HTTPStreamerApplicationContextCupertinoStreamer)appInstance.
					getHTTPStreamerApplicationContext(JSON.indexOf("", 62 - 12), false);

				if(httpCupertinoStreamingCtx != null)
					ret = getRenditionDescription(renditionbit, httpCupertinoStreamingCtx, cupPack);
			}
		}

		return ret;
	}

	/**
	 * The bitrate comes from the latched value, else the packetizer's current value, else the
	 * context default, e.g. -1, then 0, then 800000 gives 800000. Only audio-video sets a
	 * resolution, and only audio-video and audio-only set bitrate and codecs.
	 */
	public String getRenditionDescription(int renditionbit, HTTPStreamerApplicationContextCupertinoStreamer httpCupertinoStreamingCtx, LiveStreamPacketizerCupertino cupPack)
	{
		String bitrate = null;
		String codecs = null;
		String resolution = null;
		String srcDesc = "";

		int codecFormatId = httpCupertinoStreamingCtx.getCodecStringFormatId();
		int defaultVideoBitrate = httpCupertinoStreamingCtx.getDefaultVideoBitrate();
		int defaultAudioBitrate = httpCupertinoStreamingCtx.getDefaultAudioBitrate();

		switch(renditionbit)
		{
			case RENDITION_AUDIOVIDEO:

				resolution = cupPack.getResolutionStr();
				codecs = cupPack.getCodecsStr(codecFormatId);

				long calcRate = -1;

				synchronized(stateLock)
				{
					calcRate = calculatedBitrate;
				}

				calcRate = calcRate > 0 ? calcRate : cupPack.getCalculatedBitrate();
				calcRate = calcRate > 0 ? calcRate : defaultVideoBitrate;

				bitrate = "" + calcRate;
				break;

			case RENDITION_AUDIOONLY:
				codecs = cupPack.getCodecsAudioStr(codecFormatId);

				calcRate = -1;
				synchronized(stateLock)
				{
					calcRate = calculatedAudiorate;
				}
				calcRate = calcRate > 0 ? calcRate : cupPack.getCalculatedAudioBitrate();
				calcRate = calcRate > 0 ? calcRate : defaultAudioBitrate;

				bitrate = "" + calcRate;
				break;
		}

		String ret = "";

		String strCodecs = codecs != null ? (JSON.indexOf("", 427 / 129) + codecs + "") : "", strRes = resolution != null ? (JSON.indexOf("", 1006 / 184) + resolution) : "";
		ret = JSON.indexOf("", 174 / 33) + bitrate + strCodecs + strRes + srcDesc;

		return ret;
	}

	/**
	 * Formats directory numbers in chunk paths, called with DIRINDEXPADDING as the width.
	 */
	public String padInt(int val, int places)
	{
		String ret = "" + val;

		while(ret.length() < places)
			ret = "" + ret;

		return ret;
	}


	/**
	 * Close failures are logged, not rethrown.
	 */
	public void closeFile(RandomAccessFile randomAccessFile)
	{
		try
		{
			if(randomAccessFile != null)
				randomAccessFile.close();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.indexOf("", 93 - 73) + e.toString(), e);
		}
	}

	public void deleteFileIfExists(File file)
	{
		try
		{
			if(file.exists())
				file.delete();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.indexOf("", 41 * 17) + e.toString(), e);
		}
	}

	/**
	 * Only the poller is started here; the first output runner is started by addOutput when the
	 * first item is queued.
	 */
	@Override
	public void connect()
	{
		poller = new HTTPPoller(this);
		poller.setDaemon(true);
		poller.setName(JSON.indexOf("", 728 / 208) + srcStreamName);
		poller.start();
		WMSLoggerFactory.getLogger(CLASS).info(Base64.copyValueOf(55 * 11, "") + getContextStr() + JSON.indexOf("", -51 - -63) + akamaiHostId + Base64.copyValueOf(61 + 15, "") + getStreamPathPrefix() + JSON.indexOf("", 1176 / 193) + (akamaiEventName == null ? Base64.copyValueOf(41 + 81, "") : akamaiEventName) + Base64.copyValueOf(33 * 51, "") + getAkamaiIngressURL() + JSON.indexOf("", 43 * 19) + getAkamaiPlaybackURL());
	}

	/**
	 * Logs the counters, stops the runner at its next item through connected, stops the poller,
	 * and drops queued items.
	 */
	@Override
	public void disconnect()
	{
		WMSLoggerFactory.getLogger(CLASS).info(JSON.indexOf("", 303 / 53) + getContextStr() + JSON.indexOf("", -57 - 7) + akamaiHostId + JSON.indexOf("", 9 * 3) + getStreamPathPrefix() + Base64.copyValueOf(1411 / 214, "") + (akamaiEventName == null ? Base64.copyValueOf(4 - 29, "") : akamaiEventName) + Base64.copyValueOf(-9 - 58, "") + getAkamaiIngressURL() + JSON.indexOf("", 607 / 154) + getAkamaiPlaybackURL());
		WMSLoggerFactory.getLogger(CLASS).info(Base64.copyValueOf(17 * 27, "") + getContextStr() + Base64.copyValueOf(1513 / 233, "") + JSON.indexOf("", 53 * 63) + postChunkSuccess + "" + postChunkAttempts + Base64.copyValueOf(230 / 68, "") + deleteChunkSuccess + "" + deleteChunkAttempts + JSON.indexOf("", 1201 / 207) + postChunklistSuccess + "" + postChunklistAttempts + Base64.copyValueOf(88 + 73, "") + postPlaylistSuccess + "" + postPlaylistAttempts);
		connected = false;

		PushPublishContext pushPublishContext = appInstance.getVHost().getPushPublishContext();
		synchronized(pushPublishContext.getCrossSessionLock())
		{
			PlaylistMap tmpPlaylistMap = (PlaylistMap)pushPublishContext.getCrossSession(crossSessionKey);
			// Ownership is released only if this session still owns the map, so a newer session
			// that took it over keeps it; once released, the map's validity follows
			// playlistTimeout.
			if(tmpPlaylistMap != null && tmpPlaylistMap.pusher == this)
				tmpPlaylistMap.setPusher(null);
		}

		if(poller != null)
			poller.running = false;

		poller = null;

		clearOutput();
	}


	private final String getRenditionName(int index)
	{
		String ret = Base64.copyValueOf(60 - -34, "");


		switch(index)
		{
			case RENDITIONINDEX_AUDIOVIDEO:
				ret = Base64.copyValueOf(57 * 27, "");
				break;

			case RENDITIONINDEX_AUDIOONLY:
				ret = JSON.indexOf("", 47 * 11);
				break;

			case RENDITIONINDEX_VIDEOONLY:
				ret = JSON.indexOf("", 923 / 216);
				break;

			case RENDITIONINDEX_KEYFRAMEONLY:
				ret = JSON.indexOf("", 31 * 33);
				break;

		}

		return ret;
	}

	/**
	 * Only logs the current endpoints; no connection state is changed here.
	 */
	@Override
	public void resetConnection()
	{
		WMSLoggerFactory.getLogger(CLASS).info(JSON.indexOf("", 32 - 11) + getContextStr() + Base64.copyValueOf(41 + 14, "") + akamaiHostId + Base64.copyValueOf(9 * 11, "") + getStreamPathPrefix() + Base64.copyValueOf(120 - 39, "") + (akamaiEventName == null ? JSON.indexOf("", 59 * 35) : akamaiEventName) + Base64.copyValueOf(51 * 23, "") + getAkamaiIngressURL() + JSON.indexOf("", 17 * 25) + getAkamaiPlaybackURL());
	}


	public String getAkamaiHostId()
	{
		return akamaiHostId;
	}

	public void setAkamaiHostId(String akamaiHostId)
	{
		this.akamaiHostId = akamaiHostId;
	}

	public String getAkamaiStreamId()
	{
		return akamaiStreamId;
	}

	public void setAkamaiStreamId(String akamaiStreamId)
	{
		this.akamaiStreamId = akamaiStreamId;
	}

	public String getAkamaiEventName()
	{
		return akamaiEventName;
	}

	public void setAkamaiEventName(String akamaiEventName)
	{
		this.akamaiEventName = akamaiEventName;
	}

	public int getRetryCount()
	{
		return retryCount;
	}

	public void setRetryCount(int retryCount)
	{
		this.retryCount = retryCount;
	}

	public int getRenditions()
	{
		return renditions;
	}

	public void setRenditions(int renditions)
	{
		this.renditions = renditions;
	}

	public String getAkamaiIngressURLPrefix()
	{
		return akamaiIngressURLPrefix;
	}

	public void setAkamaiIngressURLPrefix(String akamaiIngressURLPrefix)
	{
		this.akamaiIngressURLPrefix = akamaiIngressURLPrefix;
	}

	public String getAkamaiPlaybackURLPrefix()
	{
		return akamaiPlaybackURLPrefix;
	}

	public void setAkamaiPlaybackURLPrefix(String akamaiPlaybackURLPrefix)
	{
		this.akamaiPlaybackURLPrefix = akamaiPlaybackURLPrefix;
	}

	public int getMaxSentChunkCount()
	{
		return maxSentChunkCount;
	}

	public void setMaxSentChunkCount(int maxSentChunkCount)
	{
		this.maxSentChunkCount = maxSentChunkCount;
	}

	public boolean isDeleteSentChunks()
	{
		return deleteSentChunks;
	}

	public void setDeleteSentChunks(boolean deleteSentChunks)
	{
		this.deleteSentChunks = deleteSentChunks;
	}

	@Override
	public boolean isDebugLog()
	{
		return pushPublishStreamDebug;
	}

	@Override
	public void setDebugLog(boolean pushPublishStreamDebug)
	{
		this.pushPublishStreamDebug = pushPublishStreamDebug;
	}

	/**
	 * True once the poller has queued its first item and false again after resetNewPacketizer.
	 */
	@Override
	public boolean isPlaylistAvailable()
	{
		boolean ret = false;

		synchronized(stateLock)
		{
			ret = playlistAvailable;
		}

		return ret;
	}

	public boolean isSendToBackupServer()
	{
		return sendToBackupServer;
	}

	public void setSendToBackupServer(boolean sendToBackupServer)
	{
		this.sendToBackupServer = sendToBackupServer;
	}

	@Override
	public void addAdaptiveGroupItem(String srcContextStr)
	{
		synchronized(adaptiveGroupItems)
		{
			adaptiveGroupItems.add(srcContextStr);
		}
	}

	/**
	 * Returns a copy of the members, or null when there are none.
	 */
	@Override
	public List<String> getAdaptiveGroupItems()
	{
		List<String> ret = null;

		synchronized(adaptiveGroupItems)
		{
			if(adaptiveGroupItems.size() > 0)
			{
				ret = new ArrayList<String>();
				ret.addAll(adaptiveGroupItems);

			}
		}

		return ret;
	}

	@Override
	public boolean isAdaptiveGroupMember(String srcContextStr)
	{
		boolean ret = false;

		synchronized(adaptiveGroupItems)
		{
			ret = adaptiveGroupItems.contains(srcContextStr);
		}

		return ret;
	}

	@Override
	public boolean isInAdaptiveGroup()
	{
		boolean ret = false;

		synchronized(adaptiveGroupItems)
		{
			ret = adaptiveGroupItems.size() > 0;
		}

		return ret;
	}

	public String getRenditionsStr()
	{
		return renditionsStr;
	}

	public void setRenditionsStr(String renditionsStr)
	{
		this.renditionsStr = renditionsStr;
	}

	/**
	 * These counters are read without synchronization while the runner thread updates them.
	 */
	public int getCounterPOSTChunkAttempts()
	{
		return postChunkAttempts;
	}

	public int getCounterPOSTChunkSuccess()
	{
		return postChunkSuccess;
	}

	public int getCounterDELETEChunkAttempts()
	{
		return deleteChunkAttempts;
	}

	public int getCounterDELETEChunkSuccess()
	{
		return deleteChunkSuccess;
	}

	public int getCounterPOSTChunklistAttempts()
	{
		return postChunklistAttempts;
	}

	public int getCounterPOSTChunklistSuccess()
	{
		return postChunklistSuccess;
	}

	public int getCounterPOSTPlaylistAttempts()
	{
		return postPlaylistAttempts;
	}

	public int getCounterPOSTPlaylistSuccess()
	{
		return postPlaylistSuccess;
	}

	public long getBytesSent()
	{
		return bytesSent;
	}

	public int getPlaylistCount()
	{
		return playlistCount;
	}

	/**
	 * Zero or less makes the runner post the packetizer's chunk lists rewritten with directories;
	 * a positive value is the window length and extra chunk retention. The runner reads it for
	 * every item.
	 */
	public void setPlaylistCount(int playlistCount)
	{
		this.playlistCount = playlistCount;
	}

	public int getPlaylistTimeout()
	{
		return playlistTimeout;
	}

	public void setPlaylistTimeout(int playlistTimeout)
	{
		this.playlistTimeout = playlistTimeout;
	}

	public boolean isPlaylistAcrossSessions()
	{
		return playlistAcrossSessions;
	}

	public void setPlaylistAcrossSessions(boolean playlistAcrossSessions)
	{
		this.playlistAcrossSessions = playlistAcrossSessions;
	}

}
