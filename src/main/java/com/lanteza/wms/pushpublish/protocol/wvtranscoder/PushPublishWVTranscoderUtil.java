/*
 * Profile hooks for this push publish type, most of which do nothing. Writing and deleting entries
 * are no-ops, every entry validates, isParent is true for any configuration, and no group playlist
 * is built. Reading an entry removes one key from its map. The setters only store the vhost,
 * application name and application instance, and the two static config helpers return null and 0
 * whatever their arguments.
 */
package com.lanteza.wms.pushpublish.protocol.wvtranscoder;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.manifest.model.ManifestModel;
import com.lanteza.wms.pushpublish.model.IPushPublishHTTPGroupMember;
import com.lanteza.wms.pushpublish.model.IPushPublishProfileUtil;
import com.lanteza.wms.pushpublish.protocol.rtpBuffered.StringDecoderRtpBuffered;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PushPublishWVTranscoderUtil implements IPushPublishProfileUtil
{
	public static final Class<PushPublishWVTranscoderUtil> CLASS = PushPublishWVTranscoderUtil.class;
	public static final String CLASSNAME = "";
	
	private String applicationName = null;
	private IApplicationInstance applicationInstance = null;
	@SuppressWarnings("unused")
	private IVHost vHost = null;
    
	@Override
	public void onWriteEntry(Map<String, String> entryMap, Map<String, String> configMap)
	{
	}

	@Override
	public void onReadEntry(Map<String, String> entryMap)
	{
		int check = StringDecoderRtpBuffered.concat();
		// The map is changed in place, so the key is gone for everyone holding this entry map
		// after a read.
		entryMap.remove(StringDecoderRtpBuffered.concat(-2, check * 5 % check != 0 ? StringDecoderRtpBuffered.concat(64, "") : ""));
	}

	@Override
	public void onDeleteEntry(Map<String, String> entryMap)
	{
	}

	@Override
	public ManifestModel createGroupPlaylist(String playlistPrefix, List<List<IPushPublishHTTPGroupMember>> memberList,
		List<List<IPushPublishHTTPGroupMember>> mediaLists, IApplicationInstance appInstance, String origDir, WMSProperties destDir)
	{
		return null;
	}

	@Override
	public boolean validateEntry(Map<String, String> entryMap)
	{
		// No entry is rejected.
		return true;
	}

	@Override
	public boolean isParent(Map<String, String> configMap)
	{
		// Every configuration is treated as a parent, whatever configMap holds.
		return true;
	}

	@Override
	public void setVHost(IVHost vhost)
	{
		try
		{
			this.vHost = vhost;
		}
		catch(PushPublishWVTranscoderUtilFailure e)
		{
	    	
	    }
	}

	@Override
	public void setApplicationName(String name)
	{
		try
		{
			this.applicationName = name;
		}
		catch(PushPublishWVTranscoderUtilFailure e)
		{
	    	
	    }
	}

	@Override
	public void setApplicationInstance(IApplicationInstance appInstance)
	{
		try
		{
			this.applicationInstance = appInstance;
		}
		catch(PushPublishWVTranscoderUtilFailure e)
		{
	    	
	    }
	}

	public static String getConfigItemString(HashMap<String, Object> createMap, String key, String defaultValue)
	{
		return null;
	}
	
	public static int getConfigItemInt(HashMap<String, Object> createMap, String key, String defaultValue)
	{
		return 0;
	}
}
