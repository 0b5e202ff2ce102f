package com.lanteza.wms.pushpublish.protocol.wvtranscoder;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.pushpublish.model.PushPublishBase;
import com.lanteza.wms.pushpublish.protocol.rtpBuffered.StringDecoderRtpBuffered;
import com.lanteza.wms.pushpublish.protocol.video.PushPublishWowzaCdnHandlerStringDecoder;
import com.lanteza.wms.pushpublish.streammonitor.PushPublishStreamMonitor;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

public abstract class PushPublishWVTranscoderUtilBase extends PushPublishBase
{
	public PushPublishWVTranscoderUtilBase() throws LicensingException
	{
		super();
	}
	
	/**
	 * Attempts to get the video data rate of the ingest stream (either from the stream
	 * name groups or via analysis / metadata)
	 * 
	 * @param appInstance - The application instance holding the stream
	 * @param stream - The stream to check
	 * 
	 * @return the stream's video bit rate
	 */
	protected int getStreamBitrate(IApplicationInstance appInstance, IMediaStream stream)
	{
		int videoDataRate = -1;
		// Try the name groups first; if that gives nothing, use the calculated rate
		videoDataRate = getBitrateFromNameGroup(appInstance, stream.getName());
		
		if (videoDataRate == -1)
		{
			videoDataRate = getCalculatedOrMetadataBitrate(stream);
		}
		
		return videoDataRate;
	}
	
	/**
	 * Gets the bitrate for a given stream from the application's stream name groups
	 * 
	 * @param appInstance Application instance whose name groups are searched
	 * @param streamName Stream to get the bitrate for
	 * @return The bitrate associated with the specified stream, or -1 if none is found
	 */
	protected int getBitrateFromNameGroup(IApplicationInstance appInstance, String streamName)
	{
		try
		{
			
			int nBitrate = -1;
			MediaStreamMap streamsMap = appInstance.getStreams();
			if (streamsMap != null)
			{
				Set<MediaStreamMapGroup>groups = streamsMap.getNameGroups();
				if (groups != null && !groups.isEmpty())
				{
					Iterator<MediaStreamMapGroup> it = groups.iterator();
					while (it.hasNext())
					{
						MediaStreamMapGroup group = it.next();
						MediaList mediaList = group.getMediaList();
						if (mediaList != null)
						{
							List<MediaListSegment> segments = mediaList.getSegments();
							Iterator<MediaListSegment> segIt = segments.iterator();
							while (segIt.hasNext())
							{
								MediaListSegment segment = segIt.next();
								List<MediaListRendition> renditions = segment.getRenditions();
								
								Iterator<MediaListRendition> renIt = renditions.iterator();
								while (renIt.hasNext())
								{
									MediaListRendition rendition  = renIt.next();
									String streamNameCheck = rendition.getName();
									int check = StringDecoderRtpBuffered.concat();
									if (streamNameCheck.equals(StringDecoderRtpBuffered.concat(4, check * 5 % check == 0 ? "" : PushPublishWowzaCdnHandlerStringDecoder.copyValueOf("", 49))+streamName))
									{
										nBitrate = rendition.getBitrateVideo();
										break;
									}
								}
							}
						}
						
					}
				}
				
				
			}
			return nBitrate;
		}
		catch(PushPublishWVTranscoderUtilBaseFailure e)
		{
		}
		return 0;
	}
	
	
	/**
	 * Returns the calculated bitrate for a stream or the rough av bitrate based on the metadata
	 * 
	 * @param stream Stream to get the bitrate for
	 * @return The bitrate rounded to whole thousands, or -1 if no bitrate is available
	 */
	protected int getCalculatedOrMetadataBitrate(IMediaStream stream)
	{
		int videoDataRate = -1;
		if (PushPublishStreamMonitor.waitForStreamBitrates(stream, pushPublishStreamDebug))
		{
			videoDataRate = stream.getPublishBitrateVideo();
			
			if(videoDataRate <= 0)
				videoDataRate = stream.getPublishBitrateAudio();
			
    		videoDataRate = Math.round(videoDataRate / 1000.0F) * 1000;
		}
		
		return videoDataRate;
	}
}
