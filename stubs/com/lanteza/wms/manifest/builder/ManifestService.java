// Stand-in for the host's manifest service: renders the playlist template given under "template"
// with each {name} placeholder filled from the other properties; no template, no model (null).
package com.lanteza.wms.manifest.builder;

import com.lanteza.wms.manifest.model.ManifestModel;
import com.lanteza.wms.manifest.model.m3u8.MediaPlaylist;

import java.util.Map;

public class ManifestService
{
	public static ManifestModel getManifestModel(Map<String, String> properties, Object httpSession, Object request)
	{
		String manifest = properties.get("template");
		if (manifest == null)
			return null;
		for (Map.Entry<String, String> property : properties.entrySet())
			manifest = manifest.replace("{" + property.getKey() + "}", String.valueOf(property.getValue()));
		return new MediaPlaylist(manifest);
	}
}
