// Stand-in for the host's m3u8 playlist model: a master playlist (tags) or a media playlist (tags,
// target duration, media sequence, init segment and segments), with its URI.
package com.lanteza.wms.manifest.model.m3u8;

import com.lanteza.wms.manifest.model.m3u8.tag.TagModel;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class PlaylistModel
{
	private boolean mediaPlaylist;
	private URI uri;
	private List<TagModel> tags = new ArrayList<TagModel>();
	private List<MediaSegmentModel> segments = new ArrayList<MediaSegmentModel>();
	private long mediaSequence = 0;
	private int targetDuration = 0;
	private MediaSegmentModel headerSegment = null;

	public PlaylistModel(boolean mediaPlaylist)
	{
		this.mediaPlaylist = mediaPlaylist;
	}

	public boolean isMediaPlaylist()
	{
		return mediaPlaylist;
	}

	public URI getUri()
	{
		return uri;
	}

	public void setUri(URI uri)
	{
		this.uri = uri;
	}

	public List<TagModel> getTags()
	{
		return tags;
	}

	public List<MediaSegmentModel> getSegments()
	{
		return segments;
	}

	public long getMediaSequence()
	{
		return mediaSequence;
	}

	public void setMediaSequence(long mediaSequence)
	{
		this.mediaSequence = mediaSequence;
	}

	public int getTargetDuration()
	{
		return targetDuration;
	}

	public void setTargetDuration(int targetDuration)
	{
		this.targetDuration = targetDuration;
	}

	public MediaSegmentModel getHeaderSegment()
	{
		return headerSegment;
	}

	public void setHeaderSegment(MediaSegmentModel headerSegment)
	{
		this.headerSegment = headerSegment;
	}
}
