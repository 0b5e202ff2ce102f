// Stand-in for the video cloud's live stream states.
package com.lanteza.wms.wowzavideo.api.wse.v2.livestreams;

public enum WowzaVideoLiveStreamState
{
	STARTING, STARTED, STOPPING, STOPPED
}
