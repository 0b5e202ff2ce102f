// Stand-in for the host's transport response: success, HTTP status and message, returned data.
package com.lanteza.wms.transport.media;

public interface IMediaTransportResponse
{
	/** The name of the response body among the success data. */
	public static final String DATA_BODY = "body";

	public boolean getSuccess();

	public int getStatus();

	public String getBasicMessage();

	public byte[] getSuccessData(String name);
}
