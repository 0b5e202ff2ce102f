package com.lanteza.wms.pushpublish.cloudstorage;

/**
 * What a cloud storage request came back with.
 */
public class PushPublishCloudStorageControllerResponse
{
	public boolean success = false;
	public int status = 0;
	public String message = null;
}
