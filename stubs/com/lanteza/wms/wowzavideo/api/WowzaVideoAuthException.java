// Stand-in for the host's video cloud API error: an HTTP status and the service's message.
package com.lanteza.wms.wowzavideo.api;

public class WowzaVideoAuthException extends RuntimeException
{
	private final int status;

	public WowzaVideoAuthException(int status, String message)
	{
		super(message);
		this.status = status;
	}

	public int getStatus()
	{
		return status;
	}
}
