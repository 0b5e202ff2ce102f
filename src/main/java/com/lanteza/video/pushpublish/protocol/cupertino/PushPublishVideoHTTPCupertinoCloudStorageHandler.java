/*
 * Combines the superclass's HLS segment and playlist building with bucket delivery taken from a
 * private inner handler. Every send, delete, playback-URI update and log-data call is forwarded to
 * that inner handler. State passes one way in each direction: the outer controller properties go
 * into the inner handler when it is constructed, and the controller the inner init settles on is
 * copied back out. init must run before any send, because the inner controller is only set there.
 */
package com.lanteza.video.pushpublish.protocol.cupertino;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.manifest.model.m3u8.MediaSegmentModel;
import com.lanteza.wms.manifest.model.m3u8.PlaylistModel;
import com.lanteza.wms.pushpublish.cloudstorage.IPushPublishCloudStorageController;
import com.lanteza.wms.pushpublish.cloudstorage.PushPublishCloudStorageControllerFactory;
import com.lanteza.wms.pushpublish.manager.IPushPublisher;
import com.lanteza.wms.pushpublish.protocol.cmaf.PushPublishHTTPCmafHlsCloudStorageHandler;
import com.lanteza.wms.pushpublish.protocol.cupertino.PushPublishHTTPCupertino;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;

import java.util.Map;

/**
 * HLS push to a cloud-storage bucket: the MPEG-TS segments and playlists that
 * PushPublishHTTPCupertino builds, sent through a cloud-storage controller. The cloud-storage
 * part is the CMAF cloud handler's code, shared, not copied: an instance of it that this handler
 * keeps and inits with the same entry reads the entry's cloud-storage settings, makes the
 * controller, and does the sends, deletes and playback URIs this handler hands it, naming the files
 * after this handler's destination stream name. When the entry names no provider, the controller
 * is the video cloud's, made from cloudStorageControllerProps (where a subclass puts the bucket
 * proxy of its stream target).
 */
public class PushPublishVideoHTTPCupertinoCloudStorageHandler extends PushPublishHTTPCupertino
{
	protected IMediaStream srcStream = null;
	/**
	 * Copied from the inner handler at the end of its init. It is null before init, and it stays
	 * null when the factory returns null.
	 */
	protected IPushPublishCloudStorageController cloudStorageController = null;
	/**
	 * The same object the inner handler uses. Properties a subclass puts here before init
	 * therefore reach the video cloud controller's init.
	 */
	protected WMSProperties cloudStorageControllerProps = new WMSProperties();

	/**
	 * Built during this constructor, so its constructor sees this handler's props object. A
	 * LicensingException it throws leaves this constructor.
	 */
	private final CloudStorage cloudStorage = new CloudStorage();

	public PushPublishVideoHTTPCupertinoCloudStorageHandler() throws LicensingException
	{
		super();
	}

	@Override
	public void init(IApplicationInstance appInstance, String srcStreamName, IMediaStream stream, Map<String, String> entryMap, Map<String, String> props, IPushPublisher pushPublisher, boolean debug)
	{
		srcStream = stream;
		// The superclass is initialized before the inner handler. Both get the same entry, props
		// and publisher.
		super.init(appInstance, srcStreamName, stream, entryMap, props, pushPublisher, debug);
		cloudStorage.init(appInstance, srcStreamName, stream, entryMap, props, pushPublisher, debug);
	}

	@Override
	public boolean updateGroupMasterPlaylistPlaybackURI(String adaptiveGroupName, PlaylistModel masterPlaylist)
	{
		// These overrides only forward to the inner handler. Its controller and its file naming
		// decide where each playlist and segment goes, and what each call returns.
		return cloudStorage.updateGroupMasterPlaylistPlaybackURI(adaptiveGroupName, masterPlaylist);
	}

	@Override
	public boolean updateMasterPlaylistPlaybackURI(PlaylistModel masterPlaylist)
	{
		return cloudStorage.updateMasterPlaylistPlaybackURI(masterPlaylist);
	}

	@Override
	public boolean updateMediaPlaylistPlaybackURI(PlaylistModel mediaPlaylist)
	{
		return cloudStorage.updateMediaPlaylistPlaybackURI(mediaPlaylist);
	}

	@Override
	public boolean updateMediaSegmentPlaybackURI(MediaSegmentModel mediaSegment)
	{
		return cloudStorage.updateMediaSegmentPlaybackURI(mediaSegment);
	}

	@Override
	public int sendGroupMasterPlaylist(String adaptiveGroupName, PlaylistModel masterPlaylist)
	{
		return cloudStorage.sendGroupMasterPlaylist(adaptiveGroupName, masterPlaylist);
	}

	@Override
	public int sendMasterPlaylist(PlaylistModel masterPlaylist)
	{
		return cloudStorage.sendMasterPlaylist(masterPlaylist);
	}

	@Override
	public int sendMediaPlaylist(PlaylistModel mediaPlaylist)
	{
		return cloudStorage.sendMediaPlaylist(mediaPlaylist);
	}

	@Override
	public int sendMediaSegment(MediaSegmentModel mediaSegment)
	{
		return cloudStorage.sendMediaSegment(mediaSegment);
	}

	@Override
	public int deleteMediaSegment(MediaSegmentModel mediaSegment)
	{
		return cloudStorage.deleteMediaSegment(mediaSegment);
	}

	@Override
	public String getDestionationLogData()
	{
		// The destination shown in logs is the inner handler's bucket destination.
		return cloudStorage.getDestionationLogData();
	}

	/**
	 * The CMAF cloud handler's cloud-storage code, working for this handler: its controller and
	 * controller properties are this handler's, its files are named after this handler's
	 * destination stream name, and its playlists carry this handler's chunk duration target.
	 */
	private class CloudStorage extends PushPublishHTTPCmafHlsCloudStorageHandler
	{
		CloudStorage() throws LicensingException
		{
			// Replaces the inner handler's own props object with the outer one. This runs after
			// the superclass constructor, so it overrides whatever that constructor set.
			cloudStorageControllerProps = PushPublishVideoHTTPCupertinoCloudStorageHandler.this.cloudStorageControllerProps;
		}

		@Override
		public void init(IApplicationInstance appInstance, String srcStreamName, IMediaStream stream, Map<String, String> entryMap, Map<String, String> props, IPushPublisher pushPublisher, boolean debug)
		{
			super.init(appInstance, srcStreamName, stream, entryMap, props, pushPublisher, debug);
			// The video cloud controller is made only when no controller exists yet and no
			// provider name was read from the entry. Otherwise the existing controller, possibly
			// null, is kept.
			if (cloudStorageController == null && cloudStorageProviderName == null)
				cloudStorageController = PushPublishCloudStorageControllerFactory.createVideoCloudStorageController(this.appInstance, this.profile, cloudStorageControllerProps, cloudStorageTransportDebug);
			// Copied whether or not it is null, so after init the outer field always matches the
			// inner one.
			PushPublishVideoHTTPCupertinoCloudStorageHandler.this.cloudStorageController = cloudStorageController;
		}

		@Override
		public String getDstStreamName()
		{
			// Files are named after the outer handler's destination stream name.
			return PushPublishVideoHTTPCupertinoCloudStorageHandler.this.getDstStreamName();
		}

		@Override
		public void setChunkDurationTarget()
		{
			// The outer handler's target is read at call time and applied before the superclass
			// logic runs, so the inner playlists carry the outer handler's chunk duration.
			chunkDurationTarget = PushPublishVideoHTTPCupertinoCloudStorageHandler.this.chunkDurationTarget;
			super.setChunkDurationTarget();
		}
	}
}
