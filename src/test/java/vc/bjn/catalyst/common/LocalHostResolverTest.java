/*
 * Checks the local address and machine id from LocalHostResolver against this machine; each test
 * passes unchecked when no value is available.
 */
package vc.bjn.catalyst.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import vc.bjn.catalyst.data.config.FromUUID;

class LocalHostResolverTest
{
	@Test
	void theAddressGivenToEndpointsBelongsToThisMachine() throws Exception
	{
		final InetAddress address = LocalHostResolver.resolveLocalHost();
		// A null or loopback address is skipped, so only an address that should be on a network
		// interface is looked up.
		if (address != null && !address.isLoopbackAddress())
		{
			assertNotNull(NetworkInterface.getByInetAddress(address), address.toString());
		}
	}

	@Test
	void theMachineIdIsNamedAfterTheMacAddress()
	{
		final byte[] mac = LocalHostResolver.getMacAddress();
		if (mac != null)
		{
			assertEquals(UUID.nameUUIDFromBytes(mac), FromUUID.getUUID());
		}
	}
}
