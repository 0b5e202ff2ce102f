// Stand-in for the video cloud's source connection information of a live stream: where and how
// the source is pushed to it.
package com.lanteza.wms.wowzavideo.api.wse.v2.livestreams;

public class SourceConnectionInformation
{
	private String primaryServer;
	private String streamName;
	private String username;
	private String password;
	private Boolean disableAuthentication;

	public SourceConnectionInformation(String primaryServer, String streamName, String username, String password, Boolean disableAuthentication)
	{
		this.primaryServer = primaryServer;
		this.streamName = streamName;
		this.username = username;
		this.password = password;
		this.disableAuthentication = disableAuthentication;
	}

	public String getPrimaryServer()
	{
		return primaryServer;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public String getUsername()
	{
		return username;
	}

	public String getPassword()
	{
		return password;
	}

	public Boolean isDisableAuthentication()
	{
		return disableAuthentication;
	}
}
