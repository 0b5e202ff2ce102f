// Stand-in for the host's audio codec info: codec id (1 is AC-3), sample rate and codec config.
package com.lanteza.wms.media.model;

public class MediaCodecInfoAudio
{
	private int codecId;
	private int audioSampleFrequency;
	private byte[] codecConfig;

	public MediaCodecInfoAudio(int codecId, int audioSampleFrequency, byte[] codecConfig)
	{
		this.codecId = codecId;
		this.audioSampleFrequency = audioSampleFrequency;
		this.codecConfig = codecConfig;
	}

	public int getCodecId()
	{
		return codecId;
	}

	public int getAudioSampleFrequency()
	{
		return audioSampleFrequency;
	}

	public byte[] getCodecConfig()
	{
		return codecConfig;
	}
}
