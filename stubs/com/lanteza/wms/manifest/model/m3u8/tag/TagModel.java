// Stand-in for the host's m3u8 tag: "#name:value", and the URI line that follows it, if any.
package com.lanteza.wms.manifest.model.m3u8.tag;

import java.net.URI;

public class TagModel
{
	private String name;
	private String value;
	private URI uri;

	public TagModel(String name, String value)
	{
		this.name = name;
		this.value = value;
	}

	public String getName()
	{
		return name;
	}

	public String getValue()
	{
		return value;
	}

	public URI getUri()
	{
		return uri;
	}

	public void setUri(URI uri)
	{
		this.uri = uri;
	}
}
