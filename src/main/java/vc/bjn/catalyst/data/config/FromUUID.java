/*
 * Supplies one UUID per process, created on the first call under the class lock and then reused.
 * It is name-based on the MAC address, or on the host name when no MAC is found, and random when
 * both fail.
 */
package vc.bjn.catalyst.data.config;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import vc.bjn.catalyst.common.LocalHostResolver;

public final class FromUUID
{
	private final UUID myUuid;

	private static FromUUID instance;

	public static synchronized UUID getUUID()
	{
		if (instance == null)
		{
			instance = new FromUUID();
		}
		return instance.myUuid;
	}

	private FromUUID()
	{
		UUID uuid = null;
		try
		{
			final byte[] localMacAddress = LocalHostResolver.getMacAddress();
			if (localMacAddress != null)
			{
				// The same MAC bytes give the same UUID on every run.
				uuid = UUID.nameUUIDFromBytes(localMacAddress);
			}
			else
			{
				// Name-based too, so the same host name gives the same UUID on every run.
				uuid = UUID.nameUUIDFromBytes(InetAddress.getLocalHost().getHostName().getBytes(StandardCharsets.UTF_8));
			}
		}
		catch (IOException | IllegalArgumentException ignored)
		{
		}
		finally
		{
			// This also runs when a lookup throws, so a random UUID is the fallback and the final
			// field is always assigned.
			if (uuid == null)
			{
				uuid = UUID.randomUUID();
			}
			myUuid = uuid;
		}
	}
}
