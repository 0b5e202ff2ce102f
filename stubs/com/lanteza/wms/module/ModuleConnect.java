// Stand-in for the host's module message ids: message n of the module is server message n.
package com.lanteza.wms.module;

public class ModuleConnect
{
	public static int getN(int n)
	{
		return n;
	}
}
