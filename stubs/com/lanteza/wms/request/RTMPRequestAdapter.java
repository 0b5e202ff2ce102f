// Stand-in for the host's licence reader. The stand-in server holds no licence: fS, which would
// read the licence text, always refuses; fN gives the text of a server message.
package com.lanteza.wms.request;

import com.lanteza.wms.server.LicensingException;

public class RTMPRequestAdapter
{
	public static String fS(byte[] licence, String key)
	{
		throw new LicensingException(fN(0));
	}

	public static String fN(int messageId)
	{
		return messageId == 0 ? "this module is not licensed on this server" : "server message " + messageId;
	}
}
