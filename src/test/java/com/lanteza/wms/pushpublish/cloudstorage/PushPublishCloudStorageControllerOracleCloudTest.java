/*
 * Runs the factory-made Oracle Cloud controller against a local HTTPOrigin store and checks which
 * files the store holds after each call. One test runs bucket and file operations end to end. The
 * other checks that a missing region or an unknown provider yields no controller, and that bad
 * arguments or an uninitialised controller fail without sending any request.
 */
package com.lanteza.wms.pushpublish.cloudstorage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.vhost.VHost;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import standin.HTTPOrigin;

import java.util.Set;

public class PushPublishCloudStorageControllerOracleCloudTest
{
	private HTTPOrigin store;

	@Before
	public void startStore() throws Exception
	{
		store = new HTTPOrigin();
		// Sets the store's port as the mediaTransport.port system property before each test
		// creates a controller.
		System.setProperty("mediaTransport.port", String.valueOf(store.getPort()));
	}

	@After
	public void stopStore()
	{
		store.stop();
	}

	/** Controller properties: the bucket, and the region under its hidden (blank) key. */
	private IPushPublishCloudStorageController create(boolean withRegion)
	{
		WMSProperties props = new WMSProperties();
		props.setProperty("bucketName", "media");
		if (withRegion)
			props.setProperty("", "region-1");
		return PushPublishCloudStorageControllerFactory.createCloudStorageController(new ApplicationInstance(new VHost("v"), "live", "_definst_"), "test", "OracleCloud", props, false);
	}

	@Test
	public void storesListsDeletesAndClearsFilesAndBuckets()
	{
		IPushPublishCloudStorageController controller = create(true);
		assertTrue(controller instanceof PushPublishCloudStorageControllerOracleCloud);

		assertTrue(controller.createBucket("media").success);
		// Creating the bucket leaves only its directory key, /media/, in the store.
		assertEquals(Set.of("/media/"), store.getFiles().keySet());
		assertTrue(controller.sendFile("out/seg0.m4s", new byte[] {1, 2, 3}, "video/mp4").success);
		PacketFragmentList fragments = new PacketFragmentList();
		// Offset 1 and length 2 of {9,4,5,9} select {4,5}, which is all the store should receive.
		fragments.addPacketFragment(new PacketFragment(new byte[] {9, 4, 5, 9}, 1, 2));
		assertTrue(controller.sendFile("out/playlist.m3u8", fragments, "application/vnd.apple.mpegurl").success);
		assertArrayEquals(new byte[] {4, 5}, store.getFiles().get("/media/out/playlist.m3u8"));

		PushPublishCloudStorageControllerResponse listing = controller.getBucketContents();
		assertEquals(200, listing.status);
		// The listing names the objects relative to the bucket, playlist before segment.
		assertEquals("<Objects><Key>out/playlist.m3u8</Key><Key>out/seg0.m4s</Key></Objects>", new String((byte[])listing.data));

		assertTrue(controller.deleteFile("out/seg0.m4s").success);
		assertFalse(store.getFiles().containsKey("/media/out/seg0.m4s"));
		assertTrue(controller.clearBucketContents().success);
		// Clearing removes every object but keeps the bucket key.
		assertEquals(Set.of("/media/"), store.getFiles().keySet());
		assertTrue(controller.deleteBucket("media").success);
		assertTrue(store.getFiles().isEmpty());
		// The context string is the bucket name.
		assertEquals("media", controller.getContextStr());
	}

	@Test
	public void refusesMissingRegionFileNameOrDataAndUnknownProvider()
	{
		// Without the region property the factory returns null instead of a controller.
		assertNull(create(false));
		assertNull(PushPublishCloudStorageControllerFactory.createCloudStorageController(null, "test", "NoSuchCloud", new WMSProperties(), false));

		// Built directly rather than through the factory, so it has no settings and each call is
		// expected to fail.
		IPushPublishCloudStorageController unready = new PushPublishCloudStorageControllerOracleCloud();
		assertFalse(unready.deleteFile("out/seg0.m4s").success);
		assertFalse(unready.getBucketContents().success);

		IPushPublishCloudStorageController controller = create(true);
		assertNotNull(controller);
		assertFalse(controller.sendFile(null, new byte[] {1}, "video/mp4").success);
		// The cast selects the byte-array overload rather than the fragment-list one.
		assertFalse(controller.sendFile("out/seg0.m4s", (byte[])null, "video/mp4").success);
		assertFalse(controller.deleteFile(null).success);
		// None of the calls in this test, including creating the controllers, reached the store.
		assertTrue(store.getRequests().isEmpty());
	}
}
