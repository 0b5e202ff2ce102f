// Stand-in for the host's HTTP response summary.
package com.lanteza.io;

public class HTTPByteReaderResult
{
	public int status = 0;
	public int retries = 0;
	public int headerLength = 0;
	public int contentLength = 0;
	public byte[] data = null;
}
