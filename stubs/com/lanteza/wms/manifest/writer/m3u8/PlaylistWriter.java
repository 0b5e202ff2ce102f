// Stand-in for the host's m3u8 writer: writes a playlist model as m3u8 text (UTF-8) to the stream.
package com.lanteza.wms.manifest.writer.m3u8;

import com.lanteza.wms.manifest.model.m3u8.MediaSegmentModel;
import com.lanteza.wms.manifest.model.m3u8.PlaylistModel;
import com.lanteza.wms.manifest.model.m3u8.tag.TagModel;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public class PlaylistWriter
{
	private OutputStream out;

	public PlaylistWriter(OutputStream out, String contextStr)
	{
		this.out = out;
	}

	public boolean write(PlaylistModel playlist) throws IOException
	{
		StringBuilder text = new StringBuilder("#EXTM3U\n");
		for (TagModel tag : playlist.getTags())
		{
			text.append('#').append(tag.getName()).append(tag.getValue() == null ? "" : ":" + tag.getValue()).append('\n');
			if (tag.getUri() != null)
				text.append(tag.getUri()).append('\n');
		}
		if (playlist.isMediaPlaylist())
		{
			text.append("#EXT-X-TARGETDURATION:").append(playlist.getTargetDuration()).append('\n');
			text.append("#EXT-X-MEDIA-SEQUENCE:").append(playlist.getMediaSequence()).append('\n');
			if (playlist.getHeaderSegment() != null)
				text.append("#EXT-X-MAP:URI=\"").append(playlist.getHeaderSegment().getUri()).append("\"\n");
			for (MediaSegmentModel segment : playlist.getSegments())
				text.append(String.format(Locale.ENGLISH, "#EXTINF:%.3f,\n", segment.getDuration())).append(segment.getUri()).append('\n');
		}
		out.write(text.toString().getBytes(StandardCharsets.UTF_8));
		out.flush();
		return true;
	}
}
