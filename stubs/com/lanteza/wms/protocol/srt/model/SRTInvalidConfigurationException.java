// Stand-in for the host SRT library's configuration failure: recoverable (the session can still
// run) or not.
package com.lanteza.wms.protocol.srt.model;

@SuppressWarnings("serial")
public class SRTInvalidConfigurationException extends Exception
{
	private boolean recoverable;

	public SRTInvalidConfigurationException(String message, boolean recoverable)
	{
		super(message);
		this.recoverable = recoverable;
	}

	public boolean isRecoverableException()
	{
		return recoverable;
	}
}
