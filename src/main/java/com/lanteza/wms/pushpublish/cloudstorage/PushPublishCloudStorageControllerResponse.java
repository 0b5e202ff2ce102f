/*
 * A plain result holder with public mutable fields that callers set and read directly; success
 * stays false unless a caller sets it.
 */
package com.lanteza.wms.pushpublish.cloudstorage;

/**
 * The outcome of a controller call: unsuccessful until a request succeeds; status and message of
 * the storage service's answer, and the data it returned (the bytes of a listing, ...).
 */
public class PushPublishCloudStorageControllerResponse
{
	public boolean success = false;
	public int status = 0;
	public String message = null;
	public Object data = null;
}
