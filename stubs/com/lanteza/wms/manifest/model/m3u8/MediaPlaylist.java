// Stand-in for the host's rendered media playlist: its m3u8 text.
package com.lanteza.wms.manifest.model.m3u8;

import com.lanteza.wms.manifest.model.ManifestModel;

public class MediaPlaylist extends ManifestModel
{
	private String manifest;

	public MediaPlaylist(String manifest)
	{
		this.manifest = manifest;
	}

	public String getManifest()
	{
		return manifest;
	}
}
