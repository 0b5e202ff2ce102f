// Stand-in for the host's video codec info: codec id and display size, or the frame size read from
// a video codec config (H.264 only: the sequence parameter set of its decoder configuration record,
// when it has no scaling matrices).
package com.lanteza.wms.media.model;

import java.io.ByteArrayOutputStream;

public class MediaCodecInfoVideo
{
	private int codecId;
	private int displayWidth;
	private int displayHeight;
	private int videoWidth = 0;
	private int videoHeight = 0;

	private byte[] rbsp;
	private int bitPos;

	public MediaCodecInfoVideo(int codecId, int displayWidth, int displayHeight)
	{
		this.codecId = codecId;
		this.displayWidth = displayWidth;
		this.displayHeight = displayHeight;
	}

	/**
	 * From a video codec config packet: byte 0 frame type and codec id, 1 packet type, 2-4
	 * composition time, then (H.264, codec id 7) the decoder configuration record, whose first
	 * sequence parameter set gives the frame size (less its cropping). Other codecs: no size.
	 */
	public MediaCodecInfoVideo(byte[] data, int codecId)
	{
		this.codecId = codecId;
		try
		{
			if (codecId != 7 || (data[10] & 0x1F) == 0)
				return;
			int spsEnd = 13 + (((data[11] & 0xFF) << 8) | (data[12] & 0xFF));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			int zeros = 0;
			for (int i = 14; i < spsEnd; i++)		// after the NAL header; emulation prevention bytes dropped
			{
				int b = data[i] & 0xFF;
				if (zeros >= 2 && b == 3)
				{
					zeros = 0;
					continue;
				}
				out.write(b);
				zeros = b == 0 ? zeros + 1 : 0;
			}
			rbsp = out.toByteArray();
			readSequenceParameterSet();
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
			videoWidth = videoHeight = 0;
		}
	}

	private void readSequenceParameterSet()
	{
		int profile = bits(8);
		bits(16);
		ue();
		int chromaFormat = 1;
		if (profile == 100 || profile == 110 || profile == 122 || profile == 244 || profile == 44 || profile == 83 || profile == 86 || profile == 118 || profile == 128 || profile == 138 || profile == 139 || profile == 134 || profile == 135)
		{
			chromaFormat = ue();
			if (chromaFormat == 3)
				bits(1);
			ue();
			ue();
			bits(1);
			if (bits(1) == 1)		// scaling matrices are not read: no size
				return;
		}
		ue();
		int pocType = ue();
		if (pocType == 0)
			ue();
		else if (pocType == 1)
		{
			bits(1);
			ue();		// signed values, skipped as unsigned ones (same length)
			ue();
			for (int n = ue(); n > 0; n--)
				ue();
		}
		ue();
		bits(1);
		int widthMbs = ue() + 1;
		int heightMapUnits = ue() + 1;
		int frameMbsOnly = bits(1);
		if (frameMbsOnly == 0)
			bits(1);
		bits(1);
		int cropX = 0, cropY = 0;
		if (bits(1) == 1)
		{
			cropX = ue() + ue();
			cropY = ue() + ue();
		}
		int cropUnitX = chromaFormat == 1 || chromaFormat == 2 ? 2 : 1;
		int cropUnitY = (chromaFormat == 1 ? 2 : 1) * (2 - frameMbsOnly);
		videoWidth = widthMbs * 16 - cropUnitX * cropX;
		videoHeight = (2 - frameMbsOnly) * heightMapUnits * 16 - cropUnitY * cropY;
	}

	private int bits(int count)
	{
		int value = 0;
		for (; count > 0; count--, bitPos++)
			value = (value << 1) | ((rbsp[bitPos >> 3] >> (7 - (bitPos & 7))) & 1);
		return value;
	}

	private int ue()
	{
		int zeros = 0;
		while (bits(1) == 0)
			zeros++;
		return (1 << zeros) - 1 + bits(zeros);
	}

	public int getCodecId()
	{
		return codecId;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public int getVideoWidth()
	{
		return videoWidth;
	}

	public int getVideoHeight()
	{
		return videoHeight;
	}
}
