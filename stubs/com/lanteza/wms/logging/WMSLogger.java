// Stand-in for the host's logger: writes each line to standard error.
package com.lanteza.wms.logging;

public class WMSLogger
{
	private String name;

	public WMSLogger(String name)
	{
		this.name = name;
	}

	public void info(String message)
	{
		log("INFO", message, null);
	}

	public void warn(String message)
	{
		log("WARN", message, null);
	}

	public void error(String message)
	{
		log("ERROR", message, null);
	}

	public void error(String message, Throwable t)
	{
		log("ERROR", message, t);
	}

	private void log(String level, String message, Throwable t)
	{
		System.err.println(level + " " + name + " " + message + (t == null ? "" : " " + t));
	}
}
