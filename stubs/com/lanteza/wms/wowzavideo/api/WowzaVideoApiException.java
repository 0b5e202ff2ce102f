// Stand-in for the video cloud API's failure: the HTTP-like status and the message.
package com.lanteza.wms.wowzavideo.api;

public class WowzaVideoApiException extends RuntimeException
{
	private int status;

	public WowzaVideoApiException(int status, String message)
	{
		super(message);
		this.status = status;
	}

	public int getStatus()
	{
		return status;
	}
}
