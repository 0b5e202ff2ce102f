/*
 * Runs the handler with a one-segment example and checks that constructing it is refused with a
 * LicensingException. After the refusal, the run keeps the refusal text, holds no push-publish
 * instance, and the origin records no request.
 */
package com.lanteza.wms.pushpublish.protocol.cupertino;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.server.LicensingException;
import example.ExampleRuns;
import example.PushPublishExample;
import org.junit.Test;

public class PushPublishHTTPCupertinoAkamaiTest
{
	@Test
	public void creatingItIsRefusedByItsLicenceCheck() throws Exception
	{
		PushPublishExample run = ExampleRuns.run("class=" + PushPublishHTTPCupertinoAkamai.class.getName() + "\n", 1);

		assertTrue(String.valueOf(run.refusal), run.refusal != null && run.refusal.startsWith(LicensingException.class.getName()));
		assertNull(run.pushPublish);
		assertTrue(run.origin.getRequests().isEmpty());
	}
}
