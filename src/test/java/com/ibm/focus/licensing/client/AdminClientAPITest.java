/*
 * Runs the admin client against a local LicenseServerStandIn started on port 0, so the system
 * picks a free port. getLicensesList must return the server's refusal as its error code and
 * message. With the server already closed, the same call must throw AdminClientAPIException.
 */
package com.ibm.focus.licensing.client;

import static org.junit.Assert.assertEquals;

import com.ibm.contest.shared.licensing.IAdminResponse;
import com.ibm.contest.shared.licensing.IResponse;

import org.junit.Test;

import standin.LicenseServerStandIn;

/**
 * The administration client's commands reach the license server and bring back its answer; the
 * stand-in server refuses every request.
 */
public class AdminClientAPITest {

	@Test
	public void testCommandAnsweredByServer() throws Exception {
		try (LicenseServerStandIn server = new LicenseServerStandIn(0).start()) {
			IAdminResponse response = new AdminClientAPI("localhost", server.getPort()).getLicensesList();
			assertEquals(IResponse.ServerError.ERROR_NO_LICENSES_INSTALLED, response.getError());
			assertEquals(LicenseServerStandIn.REFUSAL, response.getErrorMessage());
		}
	}

	@Test(expected = AdminClientAPIException.class)
	public void testNoServer() throws Exception {
		int port;
		// The server is only created to obtain a port and is closed before the client connects, so
		// nothing answers there.
		try (LicenseServerStandIn server = new LicenseServerStandIn(0)) {
			port = server.getPort();
		}
		new AdminClientAPI("localhost", port).getLicensesList();
	}
}
