// Stand-in for the host's application interface: its name.
package com.lanteza.wms.application;

public interface IApplication
{
	public String getName();
}
