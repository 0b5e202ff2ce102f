// Stand-in for the host's common-encryption DRM system info: the members the module calls.
package com.lanteza.wms.drm.cenc;

public interface ICencDRMInfo
{
	public String getSystemId();
	public String getSystemName();
	public String getNameSpaces();
	public String getMPEGDashCPSubElements(boolean isRotatingKeys);
}
