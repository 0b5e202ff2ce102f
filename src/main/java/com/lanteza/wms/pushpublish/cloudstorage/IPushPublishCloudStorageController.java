/*
 * Declares the bucket operations a push handler calls to keep its files in cloud storage. File and
 * bucket operations each report their outcome in a PushPublishCloudStorageControllerResponse. init
 * reports with a boolean whether the controller can be used; the factory drops any controller
 * whose init returns false.
 */
package com.lanteza.wms.pushpublish.cloudstorage;

import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.application.WMSProperties;

/**
 * A cloud-storage controller: what the push handlers call to keep their files in a bucket.
 */
public interface IPushPublishCloudStorageController
{
	public boolean init(WMSProperties props, boolean debug);

	public PushPublishCloudStorageControllerResponse sendFile(String remoteFileName, byte[] data, String mimeType);

	public PushPublishCloudStorageControllerResponse sendFile(String remoteFileName, PacketFragmentList fragmentList, String mimeType);

	public PushPublishCloudStorageControllerResponse deleteFile(String remoteFileName);

	public PushPublishCloudStorageControllerResponse createBucket(String bucketName);

	public PushPublishCloudStorageControllerResponse deleteBucket(String bucketName);

	public PushPublishCloudStorageControllerResponse getBucketContents();

	public PushPublishCloudStorageControllerResponse clearBucketContents();

	public String getBucketPlaybackURL();

	public String getContextStr();

	public WMSProperties getWmsProp();
}
