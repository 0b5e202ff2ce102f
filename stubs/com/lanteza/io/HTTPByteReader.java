// Stand-in for the host's HTTP poster without content types: hands on to the HTTPByteWriter stand-in.
package com.lanteza.io;

import com.lanteza.util.PacketFragmentList;

public class HTTPByteReader
{
	private HTTPByteWriter writer;

	public HTTPByteReader(String host, int port)
	{
		writer = new HTTPByteWriter(host, port, false);
	}

	public void setMaxRetries(int maxRetries)
	{
		writer.setMaxRetries(maxRetries);
	}

	public HTTPByteReaderResult write(String path, PacketFragmentList body)
	{
		return writer.write(null, path, body);
	}

	public HTTPByteReaderResult write(String path, String body)
	{
		return writer.write(null, path, body);
	}

	public HTTPByteReaderResult delete(String path)
	{
		return writer.delete(path);
	}

	public void close()
	{
		writer.close();
	}
}
