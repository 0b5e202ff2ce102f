// Stand-in for the host's HLS playlist template values: {name} placeholders and what replaces them.
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import java.util.LinkedHashMap;
import java.util.Map;

public class CupertinoTemplateSubstitutes
{
	private Map<String, String> substitutes = new LinkedHashMap<String, String>();

	public Map<String, String> getSubstitutes()
	{
		return substitutes;
	}
}
