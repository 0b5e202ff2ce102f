/*
 * Builds a stream target and its bucket proxy on a separate application instance, then pushes
 * three segments through the cupertino video-cloud handler. The proxy reaches the run through the
 * application properties. The assertions check that the handler took the proxy as its destination,
 * and that every send failed before any request reached VideoCloudBucket.
 */
package com.lanteza.wms.pushpublish.protocol.cupertino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.pushpublish.protocol.video.BucketProxyRequestHandler;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.wowzavideo.api.HttpRequestHandler;
import com.lanteza.wms.wowzavideo.api.wse.v2.streamtargets.StreamTargetRequestHandler;
import example.ExampleRuns;
import example.PushPublishExample;
import org.junit.Test;
import standin.VideoCloudBucket;

public class PushPublishHTTPCupertinoWowzaVideoHandlerTest
{
	@Test
	public void sendsThroughTheVideoCloudControllerIntoTheBucketProxyWhichStopsAtItsHiddenZoneId() throws Exception
	{
		// a stream target and its bucket proxy, as the stream-target group makes them (its own key
		// for that is hidden, so in a run it never does)
		ApplicationInstance cloudApp = new ApplicationInstance(new VHost("_defaultVHost_"), "live", "_definst_");
		HttpRequestHandler http = new HttpRequestHandler(cloudApp, "cdn", false);
		StreamTargetRequestHandler cloud = new StreamTargetRequestHandler(cloudApp, http, false);
		// The target's id ties the pieces together: it keys the proxy, the auth token fetched for
		// it, and the property the run reads.
		String id = cloud.createWvStreamTarget("cdn", null).getId();
		BucketProxyRequestHandler proxy = new BucketProxyRequestHandler(cloudApp, http, id, false, false);
		// Without this token the proxy refuses to send anything, so the failures in the run come
		// from the later expiry check instead.
		proxy.updateAuthToken(cloud.getBucketProxyAuthToken(id));
		// Requests already counted by VideoCloudBucket.getInstance() are taken as a baseline, so
		// the final check is that the run added none, not that the count is zero.
		int bucketRequests = VideoCloudBucket.getInstance().getRequests().size();

		// the group registers the proxy under its (blank) key plus the target id; the child entry
		// names the target under its blank key
		PushPublishExample run = ExampleRuns.run("class=" + PushPublishHTTPCupertinoWowzaVideoHandler.class.getName() + "\n=" + id + "\n", 3,
				example -> example.appInstance.getProperties().setProperty("" + id, proxy));
		PushPublishHTTPCupertinoWowzaVideoHandler handler = (PushPublishHTTPCupertinoWowzaVideoHandler)run.pushPublish;

		// named after the stream's video resolution (1280x720); the video cloud controller took the proxy
		assertEquals("720", handler.getDstStreamName());
		// getDestionationLogData is used as the handler declares it. Finding the proxy's bucket
		// followed by its root URL there shows that the proxy became the destination.
		assertTrue(handler.getDestionationLogData(), handler.getDestionationLogData().contains(proxy.getBucket() + proxy.getRootUrl()));
		// every segment goes to the proxy, which stops at its blank zone id (playlists at their
		// blank charset): nothing reaches the bucket
		assertTrue(handler.getMessagesAttemptedCount() > 0);
		assertEquals(handler.getMessagesAttemptedCount(), handler.getMessagesFailedCount());
		assertEquals(bucketRequests, VideoCloudBucket.getInstance().getRequests().size());
	}
}
