// Stand-in for the host's common-encryption settings of a stream: algorithm, key id and DRM systems.
package com.lanteza.wms.drm.cenc;

import java.util.LinkedHashMap;
import java.util.Map;

public class CencInfo
{
	private String algorithm;
	private String kid;
	private boolean rotatingKeys;
	private Map<String, ICencDRMInfo> drms = new LinkedHashMap<String, ICencDRMInfo>();

	public CencInfo(String algorithm, String kid, boolean rotatingKeys)
	{
		this.algorithm = algorithm;
		this.kid = kid;
		this.rotatingKeys = rotatingKeys;
	}

	public boolean isValid()
	{
		return algorithm != null && kid != null && !drms.isEmpty();
	}

	public Map<String, ICencDRMInfo> getDRMs()
	{
		return drms;
	}

	public String getAlgorithmString()
	{
		return algorithm;
	}

	public String getKID()
	{
		return kid;
	}

	public boolean getIsRotatingKeys()
	{
		return rotatingKeys;
	}
}
