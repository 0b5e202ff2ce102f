/*
 * Creates a stream target on a new application instance and a bucket proxy for it, then calls the
 * proxy directly, first before it has an auth token and then after. Upload comes back as a failed
 * response both times, while delete throws instead. VideoCloudBucket must record no request.
 */
package com.lanteza.wms.pushpublish.protocol.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.pushpublish.cloudstorage.PushPublishCloudStorageControllerResponse;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.wowzavideo.api.HttpRequestHandler;
import com.lanteza.wms.wowzavideo.api.wse.v2.streamtargets.StreamTargetRequestHandler;
import org.junit.Test;
import standin.VideoCloudBucket;

import java.time.DateTimeException;
import java.util.HashMap;

public class BucketProxyRequestHandlerTest
{
	@Test
	public void uploadAndDeleteStopAtTheHiddenZoneIdBeforeReachingTheBucket() throws Exception
	{
		ApplicationInstance appInstance = new ApplicationInstance(new VHost("_defaultVHost_"), "live", "_definst_");
		HttpRequestHandler http = new HttpRequestHandler(appInstance, "cdn", false);
		StreamTargetRequestHandler cloud = new StreamTargetRequestHandler(appInstance, http, false);
		String id = cloud.createWvStreamTarget("cdn", null).getId();
		BucketProxyRequestHandler proxy = new BucketProxyRequestHandler(appInstance, http, id, false, false);

		// without a token nothing is sent
		assertFalse(proxy.uploadFile("out/seg0.ts", new byte[100], new HashMap<String, String>()).success);

		// with the target's token, the expiry check reads the clock in a hidden (blank) zone id
		proxy.updateAuthToken(cloud.getBucketProxyAuthToken(id));
		PushPublishCloudStorageControllerResponse response = proxy.uploadFile("out/seg0.ts", new byte[100], new HashMap<String, String>());
		assertFalse(response.success);
		// The failure message mentions a zone, which ties the failure to the clock read during the
		// expiry check.
		assertTrue(response.message, response.message.contains("Zone"));
		// deleteFile does not wrap the same failure in a response; the DateTimeException reaches
		// the caller.
		assertThrows(DateTimeException.class, () -> proxy.deleteFile("out/seg0.ts"));
		assertEquals(0, VideoCloudBucket.getInstance().getRequests().size());
	}
}
