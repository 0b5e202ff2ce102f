// Stand-in for the host's AC-3 helpers: reads an AC-3 codec config (the dac3 payload: fscod,
// bsid, bsmod, acmod, lfeon) and gives the channel layout and the audio purpose it stands for.
package com.lanteza.wms.media.ac3;

public class AC3Utils
{
	// speaker bits (L, C, R, Ls, Rs, LFE as 0x8000 down) of each acmod
	private static final int[] LAYOUTS = {0xA000, 0x4000, 0xA000, 0xE000, 0xA100, 0xE100, 0xB800, 0xF800};

	public static AC3Frame codecConfigToAC3Frame(byte[] config)
	{
		AC3Frame frame = new AC3Frame();
		frame.bsmod = ((config[0] & 0x01) << 2) | ((config[1] >> 6) & 0x03);
		frame.acmod = (config[1] >> 3) & 0x07;
		frame.lfeon = (config[1] >> 2) & 0x01;
		frame.channelLayout = LAYOUTS[frame.acmod] | (frame.lfeon == 1 ? 0x0400 : 0);
		return frame;
	}

	/** 1 for a visually impaired service, 2 for a hearing impaired one, 6 (main) otherwise. */
	public static int getAudioPurposeCSTermID(AC3Frame frame)
	{
		return frame.bsmod == 2 ? 1 : frame.bsmod == 3 ? 2 : 6;
	}
}
