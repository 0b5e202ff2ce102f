/*
 * Adapts HLS push publishing to CMAF streams. A combined audio-video rendition is split into an
 * audio playlist under key 1 and a video playlist under key 2, and the audio side appears in the
 * master playlist as a media tag rather than a stream-inf entry. Media playlists are built from
 * per-rendition templates through ManifestService, and init segments come from the packetizer's
 * CMAF audio or video init chunk. Each packetizer-facing override passes its ILiveStreamPacketizer
 * through toCupertinoPacketizer, so the inherited Cupertino logic also runs on CMAF packetizers
 * via an adapter.
 */
package com.lanteza.wms.pushpublish.protocol.cmaf;

import com.lanteza.wms.httpstreamer.cmafstreaming.livestreampacketizer.CmafCupertinoPacketizerAdapter;
import com.lanteza.wms.httpstreamer.cmafstreaming.livestreampacketizer.LiveStreamPacketizerCmaf;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoTemplateSubstitutes;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.ILiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.model.IMediaSegment;
import com.lanteza.wms.httpstreamer.model.SegmentFormat;
import com.lanteza.wms.manifest.builder.ManifestService;
import com.lanteza.wms.manifest.model.m3u8.MediaPlaylist;
import com.lanteza.wms.manifest.model.m3u8.MediaSegmentModel;
import com.lanteza.wms.manifest.model.m3u8.PlaylistModel;
import com.lanteza.wms.manifest.model.m3u8.tag.TagModel;
import com.lanteza.wms.pushpublish.protocol.cupertino.PushPublishHTTPCupertino;
import com.lanteza.wms.pushpublish.protocol.rtpBuffered.StringDecoderRtpBuffered;
import com.lanteza.wms.pushpublish.protocol.video.PushPublishWowzaCdnHandlerStringDecoder;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

public abstract class PushPublishHTTPCmafHls extends PushPublishHTTPCupertino
{

	/**
	 * Sets minNumToSend and minNumToDelete to 2 after super(), so these values replace anything
	 * the parent constructor assigned to them.
	 */
	public PushPublishHTTPCmafHls() throws LicensingException
    {
        super();
        
        this.minNumToSend = 2;
        this.minNumToDelete = 2;
    }

	/**
	 * Returns playlists keyed by media cache key. For audio-video it returns two entries, 1 and 2,
	 * instead of one under mediaCacheKey. A null from prepareMediaPlaylist just leaves that key
	 * out, so the map can be empty.
	 */
	@Override
	protected Map<Integer, PlaylistModel> getMediaPlaylists(int mediaCacheKey, PlaylistModel playlistModel,
			HTTPStreamerApplicationContextCupertinoStreamer ctx, int chunkDurationTarget)
	throws URISyntaxException {
		
		Map<Integer, PlaylistModel> playlists = new HashMap<Integer, PlaylistModel>();
        
        switch (renditionIndexToRendition(mediaCacheKey))
        {
	    	case RENDITION_AUDIOVIDEO:
	    	{      		
				// audio       		
				PlaylistModel audioMediaPlaylist = prepareMediaPlaylist(playlistModel, ctx, chunkDurationTarget, 1, RENDITION_AUDIOONLY);
				if (audioMediaPlaylist != null)
				{
					playlists.put(1, audioMediaPlaylist);
				}	
											
				// video      		
				PlaylistModel videoMediaPlaylist = prepareMediaPlaylist(playlistModel, ctx, chunkDurationTarget, 2, RENDITION_VIDEOONLY);
				if (videoMediaPlaylist != null)
				{
					playlists.put(2, videoMediaPlaylist);
				}

	    		break;
	    	}
	    	default:
	    	{
				// Audio-only and video-only renditions keep their own key and rendition.
				PlaylistModel mediaPlaylist = prepareMediaPlaylist(playlistModel, ctx, chunkDurationTarget, mediaCacheKey, renditionIndexToRendition(mediaCacheKey));
				if (mediaPlaylist != null)
				{
					playlists.put(mediaCacheKey, mediaPlaylist);
				}

	    		break;
	    	}
        }
		
		return playlists;
	}

	/**
	 * After the parent adds its entry, the audio track of an audio-video publish is also announced
	 * through an audio media tag. This pairs with createStreamInfTag, which returns null for the
	 * same case.
	 */
	@Override
	protected void addPlaylistToMasterPlaylist(int mediaCacheKey, HTTPStreamerApplicationContextCupertinoStreamer ctx, PlaylistModel masterPlaylistModel, PlaylistModel iframesModel)
	{
		super.addPlaylistToMasterPlaylist(mediaCacheKey, ctx, masterPlaylistModel, iframesModel);

		if (isRendition(RENDITION_AUDIOVIDEO) && renditionIndexToRendition(mediaCacheKey) == RENDITION_AUDIOONLY)
			addAudioMediaTag(masterPlaylistModel, iframesModel);
	}

	/**
	 * Builds the init segment model for one track from the packetizer's CMAF init chunk.
	 * Audio-video has no init chunk of its own and returns null, as does a track whose init chunk
	 * is not available yet.
	 */
	@Override
	protected MediaSegmentModel getHeaderSegment(int mediaCacheKey) throws URISyntaxException
	{
		MediaSegmentModel headerSegment = createMediaSegmentModel();
		
		IMediaSegment chunk = null;
	
    	String uriStr = null;

		switch (renditionIndexToRendition(mediaCacheKey))
		{
		case RENDITION_AUDIOVIDEO:
			break;
		case RENDITION_AUDIOONLY:
		{
	    	chunk = liveStreamPacketizerCupertino.getAudioInit(SegmentFormat.CMAF_AUDIO);
	    	int seed = StringDecoderRtpBuffered.concat();
	    	uriStr = StringDecoderRtpBuffered.concat((65+78), seed*4%seed!=0?PushPublishWowzaCdnHandlerStringDecoder.copyValueOf("",80):"");
			break;
		}
		case RENDITION_VIDEOONLY:
		{
	    	chunk = liveStreamPacketizerCupertino.getVideoInit(SegmentFormat.CMAF_VIDEO);
	    	int seed = StringDecoderRtpBuffered.concat();
	    	uriStr = StringDecoderRtpBuffered.concat(63*41, seed*3%seed!=0?PushPublishWowzaCdnHandlerStringDecoder.copyValueOf("",68):"");
			break;
		}
		}
	
		// This check must come before the URI is built, because uriStr is still null whenever
		// chunk is null, and new URI(null) would throw.
		if(chunk == null)
			return null;

		// A malformed URI string surfaces as URISyntaxException to the caller.
		headerSegment.setUri(new URI(uriStr));
		headerSegment.setFragmentList(chunk.getFragments());

		headerSegment.setChunkInfoCupertino(chunk);
		// The segment carries its chunk and fragment list before updateMediaSegmentPlaybackURI
		// runs.
		updateMediaSegmentPlaybackURI(headerSegment);
		
		return headerSegment;
	}
	
	/**
	 * Fills a substitution map with the application name, the instance name, the source stream
	 * name, one fully computed key/value pair and the given template, then asks ManifestService
	 * for the model. The cast assumes the service returns a MediaPlaylist for these inputs.
	 */
	protected MediaPlaylist getMediaPlaylist(String mediaPlaylistTemplate)
	{		
		Map<String, String> playlistSubstitutes = new HashMap<String, String>();
		int seed0 = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf();
		playlistSubstitutes.put(PushPublishWowzaCdnHandlerStringDecoder.copyValueOf((seed0*4%seed0!=0?StringDecoderRtpBuffered.concat(1,""):""),916/229), appInstance.getApplication().getName());
		int seed1 = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf();
		playlistSubstitutes.put(PushPublishWowzaCdnHandlerStringDecoder.copyValueOf((seed1*2%seed1==0?"":PushPublishWowzaCdnHandlerStringDecoder.copyValueOf("",14)),92+34), appInstance.getName());
		int seed2 = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf();
		playlistSubstitutes.put(PushPublishWowzaCdnHandlerStringDecoder.copyValueOf((seed2*2%seed2!=0?PushPublishWowzaCdnHandlerStringDecoder.copyValueOf("",103):""),1231/196),srcStreamName);
		int seed3 = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf();
		String key3 = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf((seed3*2%seed3==0?"":StringDecoderRtpBuffered.concat(125,"")),33*27);
		int seed4 = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf();
		playlistSubstitutes.put(key3, PushPublishWowzaCdnHandlerStringDecoder.copyValueOf((seed4*2%seed4!=0?StringDecoderRtpBuffered.concat(49,""):""),23*41));
		int seed5 = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf();
		String key5 = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf((seed5*5%seed5==0?"":PushPublishWowzaCdnHandlerStringDecoder.copyValueOf("",65)),288/46);
		int seed6 = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf();
		playlistSubstitutes.put(key5, PushPublishWowzaCdnHandlerStringDecoder.copyValueOf((seed6*4%seed6==0?"":StringDecoderRtpBuffered.concat(66,"")),217/44));
		int seed7 = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf();
		playlistSubstitutes.put(PushPublishWowzaCdnHandlerStringDecoder.copyValueOf((seed7*3%seed7!=0?StringDecoderRtpBuffered.concat(63,""):""),47-8), mediaPlaylistTemplate);
		
		return (MediaPlaylist) ManifestService.getManifestModel(playlistSubstitutes, null, null);
	}

	/**
	 * Renders the media playlist text for one rendition: pick a template, build the model, apply
	 * Cupertino substitutions, remove three computed fragments, then strip leftover brace
	 * sections.
	 */
	@Override
	protected String getMediaPlaylistStr(int mediaCacheKey)
	{        
		String playlistStr;
	
		MediaPlaylist mediaPlaylist = null;
		switch (renditionIndexToRendition(mediaCacheKey))
		{
		case RENDITION_AUDIOVIDEO:
		{
			int seed = StringDecoderRtpBuffered.concat();
			mediaPlaylist = getMediaPlaylist(StringDecoderRtpBuffered.concat((54-15), seed*3%seed!=0?StringDecoderRtpBuffered.concat(103,""):""));
			break;
		}
		case RENDITION_AUDIOONLY:
		{
			int seed = StringDecoderRtpBuffered.concat();
			mediaPlaylist = getMediaPlaylist(StringDecoderRtpBuffered.concat((60-11), seed*5%seed==0?"":PushPublishWowzaCdnHandlerStringDecoder.copyValueOf("",25)));
			break;
		}
		case RENDITION_VIDEOONLY:
		{
			int seed = StringDecoderRtpBuffered.concat();
			mediaPlaylist = getMediaPlaylist(StringDecoderRtpBuffered.concat(1263/188, seed*4%seed!=0?StringDecoderRtpBuffered.concat(122,""):""));
			break;
		}
		}
		
		// Null here means the rendition matched none of the three cases or the manifest service
		// returned null. Callers get an empty string, not null.
		if(mediaPlaylist==null)
			return "";
	
		playlistStr = mediaPlaylist.getManifest();
		// With the override below, this is a fresh default CupertinoTemplateSubstitutes whatever
		// the rendition.
		CupertinoTemplateSubstitutes playlistSubstitutes = determinePlaylistSubstitutes(renditionIndexToRendition(mediaCacheKey));
		playlistStr = cupertinoTemplateStringReplacer.makePlaylistSubstitutions(playlistStr, playlistSubstitutes, true);
	
		int seed0 = StringDecoderRtpBuffered.concat();
		playlistStr = playlistStr.replace(StringDecoderRtpBuffered.concat((25 - -47), seed0*4%seed0==0?"":PushPublishWowzaCdnHandlerStringDecoder.copyValueOf("",20)), "");		
		int seed1 = StringDecoderRtpBuffered.concat();
		playlistStr = playlistStr.replace(StringDecoderRtpBuffered.concat(588/151, seed1*5%seed1==0?"":StringDecoderRtpBuffered.concat(5,"")), "");
		int seed2 = StringDecoderRtpBuffered.concat();
		playlistStr = playlistStr.replace(StringDecoderRtpBuffered.concat(5*5, seed2*5%seed2!=0?StringDecoderRtpBuffered.concat(3,""):""), "");
		
		// Each pass cuts from the first '{' through the first '}' in the current string, for
		// example "a{x}b{y}c" becomes "ab{y}c" and then "abc". The loop ends once no '{' remains.
		int index = -1;
		// strip any remaining {...} template sections
		while((index=playlistStr.indexOf('{')) != -1)
			playlistStr = playlistStr.substring(0, index) + playlistStr.substring(playlistStr.indexOf('}')+1);
			
		return playlistStr;
	}
	
	/**
	 * Ignores rendition and returns default substitutes, or null if construction throws
	 * ParseException.
	 */
	@Override
	protected CupertinoTemplateSubstitutes determinePlaylistSubstitutes(int rendition)
	{
		try 
		{
			return new CupertinoTemplateSubstitutes();
		}
		catch (ParseException e) 
		{
			return null;
		}	
	}
	
	/**
	 * The audio half of an audio-video publish gets no stream-inf entry, because
	 * addPlaylistToMasterPlaylist references it through a media tag instead. Every other case
	 * defers to the parent.
	 */
	@Override
	protected TagModel createStreamInfTag(int rendition, HTTPStreamerApplicationContextCupertinoStreamer ctx, ILiveStreamPacketizerCupertino liveStreamPacketizerCupertino) 
   	{
		if(isRendition(RENDITION_AUDIOVIDEO) && rendition == RENDITION_AUDIOONLY)
			return null;
		
		return super.createStreamInfTag(rendition, ctx, liveStreamPacketizerCupertino);
   	}
   
    /**
     * The name is computed at call time, not read from a field.
     */
    @Override
	public String getLiveStreamPacketizerName()
	{
    	int seed = StringDecoderRtpBuffered.concat();
    	return StringDecoderRtpBuffered.concat((45+48), seed*5%seed!=0?StringDecoderRtpBuffered.concat(115,""):"");
	}

	/**
	 * Converts the packetizer and delegates. ParseException yields null, so callers get no lock
	 * object in that case.
	 */
	@Override
	public Object getPacketizerLock(ILiveStreamPacketizer packetizer) 
	{
		try 
		{
			return super.getPacketizerLock(toCupertinoPacketizer(packetizer));
		}
		catch (ParseException e) 
		{
			return null;
		}
	}

	/**
	 * Returns the smallest last chunk id among the tracks the current rendition carries, so the
	 * result is an id every carried track has reached. For example, audio at 12 and video at 10
	 * under audio-video gives 10. A null packetizer returns Integer.MAX_VALUE unchanged, while a
	 * non-null one with no usable chunk returns -1.
	 */
	@Override
	public int getLastChunkId(ILiveStreamPacketizer packetizer) 
	{
		int chunkId = Integer.MAX_VALUE;
		
        if (packetizer != null) 
        {
        	ILiveStreamPacketizerCupertino liveStreamPacketizerCupertino = toCupertinoPacketizer(packetizer);

    		// Chunk id -1 means the track has no chunk yet, and the lookup is skipped so the chunk
    		// stays null.
    		int audioChunkId = liveStreamPacketizerCupertino.getLastChunkId(1);
    		IMediaSegment audioChunk = audioChunkId==-1?null:liveStreamPacketizerCupertino.getChunkById(renditionToPacketizerRendition(RENDITION_AUDIOONLY), audioChunkId);
        	
        	int videoChunkId = liveStreamPacketizerCupertino.getLastChunkId(2);
    		IMediaSegment videoChunk = videoChunkId==-1?null:liveStreamPacketizerCupertino.getChunkById(renditionToPacketizerRendition(RENDITION_VIDEOONLY), videoChunkId);
        	
			if ((isRendition(RENDITION_AUDIOVIDEO) || isRendition(RENDITION_AUDIOONLY)) && audioChunk!=null)
			{
			    // An audio chunk's id counts only when the chunk really is an audio fragment. The
			    // video check below follows the same rule.
			    if (audioChunk.isAudioFragment())
					chunkId = Math.min(audioChunkId, chunkId);
			}
				
			if ((isRendition(RENDITION_AUDIOVIDEO) || isRendition(RENDITION_VIDEOONLY)) && videoChunk!=null)
			{

			    if (videoChunk.isVideoFragment())
					chunkId = Math.min(videoChunkId, chunkId);
			}	
			
			// No track contributed an id, so -1 is reported instead of the sentinel start value.
			if (chunkId == Integer.MAX_VALUE)
				chunkId = -1;
		}
		
		return chunkId;
	}

	/**
	 * Converts and delegates. ParseException is reported as a target of 0.
	 */
	@Override
	public int getChunkDurationTarget(ILiveStreamPacketizer packetizer) 
	{
		try 
		{
			return super.getChunkDurationTarget(toCupertinoPacketizer(packetizer));
		}
		catch (ParseException e) 
		{
			return 0;
		}
	}

	/**
	 * Converts and delegates. If ParseException is thrown, the reset is skipped without any log or
	 * rethrow.
	 */
	@Override
	public void resetNewPacketizer(ILiveStreamPacketizer packetizer) 
	{
		try 
		{
			super.resetNewPacketizer(toCupertinoPacketizer(packetizer));
		}
		catch (ParseException e) 
		{

		}
	}
	
	/**
	 * Converts and delegates. ParseException yields null.
	 */
	@Override
	protected ILiveStreamPacketizerCupertino getLiveStreamPacketizerCupertino(ILiveStreamPacketizer packetizer) 
	{
		try 
		{
			return super.getLiveStreamPacketizerCupertino(toCupertinoPacketizer(packetizer));
		}
		catch (ParseException e) 
		{
			return null;
		}
	}

	/**
	 * Passes Cupertino packetizers through unchanged. A CMAF packetizer gets a new adapter on
	 * every call, so repeated calls never return the same wrapper. Null input, an unsupported
	 * type, or a LicensingException while building the adapter all yield null.
	 */
	private final ILiveStreamPacketizerCupertino toCupertinoPacketizer(ILiveStreamPacketizer packetizer) 
	{
		if(packetizer instanceof ILiveStreamPacketizerCupertino)
			return (ILiveStreamPacketizerCupertino) packetizer;
		
		if(packetizer instanceof LiveStreamPacketizerCmaf)
		{
			try
			{
				return new CmafCupertinoPacketizerAdapter((LiveStreamPacketizerCmaf) packetizer);
			}
			catch (LicensingException e)
			{
				// Logs a computed message together with the licensing error text, then falls
				// through to return null.
				int seed = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf();
				logError(PushPublishWowzaCdnHandlerStringDecoder.copyValueOf(seed*4%seed!=0?StringDecoderRtpBuffered.concat(13,""):"",118+18),e.getMessage());	
			}
		}

		return null;
	}
	
	// empty exception type used for parse failures
	@SuppressWarnings("serial")
	public static class ParseException extends RuntimeException
	{
		
	}
}
