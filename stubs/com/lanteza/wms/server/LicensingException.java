// Stand-in for the host's licence failure (unchecked: a module constructor calls a throwing super
// constructor without declaring it).
package com.lanteza.wms.server;

public class LicensingException extends RuntimeException
{
	public LicensingException(String message)
	{
		super(message);
	}
}
