// Stand-in for the host's transport response (see IMediaTransportResponse).
package com.lanteza.wms.transport.media;

public class MediaTransportResponse implements IMediaTransportResponse
{
	public boolean success = false;
	public int status = 0;
	public String message = null;
	public byte[] body = null;

	public boolean getSuccess()
	{
		return success;
	}

	public int getStatus()
	{
		return status;
	}

	public String getBasicMessage()
	{
		return message;
	}

	public byte[] getSuccessData(String name)
	{
		return success && DATA_BODY.equals(name) ? body : null;
	}
}
