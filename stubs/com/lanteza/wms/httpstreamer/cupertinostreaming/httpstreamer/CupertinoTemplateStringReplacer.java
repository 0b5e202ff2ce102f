// Stand-in for the host's HLS playlist template replacer: puts each substitute's value in place of
// its {name} placeholder, URL-encoded when asked.
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class CupertinoTemplateStringReplacer
{
	public String makePlaylistSubstitutions(String playlist, CupertinoTemplateSubstitutes substitutes, boolean encode)
	{
		if (playlist == null || substitutes == null)
			return playlist;
		for (Map.Entry<String, String> substitute : substitutes.getSubstitutes().entrySet())
		{
			String value = substitute.getValue() == null ? "" : substitute.getValue();
			playlist = playlist.replace("{" + substitute.getKey() + "}", encode ? URLEncoder.encode(value, StandardCharsets.UTF_8) : value);
		}
		return playlist;
	}
}
