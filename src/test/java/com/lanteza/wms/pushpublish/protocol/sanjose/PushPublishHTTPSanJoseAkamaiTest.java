/*
 * Asks for the sanjose packetizer and runs the handler with one segment. Constructing it must fail
 * with a LicensingException, which leaves the refusal text recorded, no push-publish instance, and
 * no request at the origin.
 */
package com.lanteza.wms.pushpublish.protocol.sanjose;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.server.LicensingException;
import example.ExampleRuns;
import example.PushPublishExample;
import org.junit.Test;

public class PushPublishHTTPSanJoseAkamaiTest
{
	@Test
	public void creatingItIsRefusedByItsLicenceCheck() throws Exception
	{
		PushPublishExample run = ExampleRuns.run("class=" + PushPublishHTTPSanJoseAkamai.class.getName() + "\npacketizer=sanjose\n", 1);

		assertTrue(String.valueOf(run.refusal), run.refusal != null && run.refusal.startsWith(LicensingException.class.getName()));
		assertNull(run.pushPublish);
		assertTrue(run.origin.getRequests().isEmpty());
	}
}
