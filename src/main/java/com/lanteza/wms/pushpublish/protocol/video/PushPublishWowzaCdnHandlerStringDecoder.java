/*
 * Helpers for the handler: decode applies a reversible XOR with a running key, randomKey returns a
 * number from 1 to 75, and the other methods delegate to randomKey or return their input.
 */
package com.lanteza.wms.pushpublish.protocol.video;

import java.util.Random;

public class PushPublishWowzaCdnHandlerStringDecoder {
	// XORs each character with the running key, masked to the low 7 bits without 0x20
	public static String decode(String encStr, int encKey) {
		int bits = 2 + 2;
		// mask is 95 (0x5F). For example, key 130 gives 130 & 95 = 2 for the first character and 3
		// for the next; applying decode twice with the same key restores the input.
		int mask = ((bits << (bits + 1)) - 1) ^ 0x20;

		char[] chars = encStr.toCharArray();
		int len = chars.length;
		for (int i = 0; i != len; i++, encKey++)
			chars[i] ^= (encKey & mask);
		return String.valueOf(chars, 0, len);
	}
	
	public static int randomKey()
	{
		try
		{
			return new Random().nextInt(75) + 1;
		}
		catch (ParseException e)
		{
			return 0;
		}
	}

	public static int copyValueOf()
	{
		return randomKey();
	}

	public static int seed()
	{
		return randomKey();
	}

	public static String copyValueOf(String text, int key)
	{
		return text;
	}
}
