package com.lanteza.video.pushpublish.cloudstorage;

import com.lanteza.wms.pushpublish.cloudstorage.IPushPublishCloudStorageController;

/**
 * A controller of the video cloud's bucket: it keeps a handler's files in the bucket of the stream
 * target the handler pushes to, through that target's bucket proxy.
 */
public interface IPushPublishVideoCloudStorageController extends IPushPublishCloudStorageController
{
}
