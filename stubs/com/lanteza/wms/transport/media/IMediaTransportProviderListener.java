// Stand-in for the host's transport provider listener: told each object's status.
package com.lanteza.wms.transport.media;

public interface IMediaTransportProviderListener
{
	public static final int COMPLETED = 1;
	public static final int FAILED = 2;

	public void onTransportObjectStatus(int completionState, IMediaTransportResponse transportResponse, String objectName);
}
