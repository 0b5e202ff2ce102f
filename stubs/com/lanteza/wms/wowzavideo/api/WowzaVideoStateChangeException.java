// Stand-in for the video cloud API's failure of a live stream that did not reach the state asked.
package com.lanteza.wms.wowzavideo.api;

public class WowzaVideoStateChangeException extends WowzaVideoApiException
{
	public WowzaVideoStateChangeException(int status, String message)
	{
		super(status, message);
	}
}
