package vc.bjn.catalyst.common;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/**
* Finds the internet address that most likely represents this machine.  Addresses
* that are non-routable, such as those from loopback adapters, are ignored.
*/
public final class LocalHostResolver
{
	/**
	 * Filled only by updateCache. Null results are cached too and are not retried until
	 * updateCache is called again.
	 */
	private static InetAddress cacheLocalHost = null;
	private static byte[] cacheMacAddress = null;
	private static String cacheHostAddress = null;
	private static String cacheHostName = null;
	/**
	 * Set last in updateCache, so the getters keep refreshing until one full update has completed.
	 */
	private static boolean isCached = false;

	private LocalHostResolver()
	{
		//hide
	}

	/**
	 * Resolve the IPv4 address that represents this machine.
	 *
	 * @return local address or null if cannot be resolved
	 */
	public static InetAddress resolveLocalHost()
	{
		InetAddress localHost = null;
		try
		{
			// If this lookup fails, localHost stays null and only the interface scan decides the
			// result.
			localHost = InetAddress.getLocalHost();
		}
		catch (UnknownHostException ignore)
		{
		}

		Enumeration<NetworkInterface> networkInterfaces = null;
		try
		{
			networkInterfaces = NetworkInterface.getNetworkInterfaces();
		}
		catch (SocketException ignore)
		{
		}

		final List<InetAddress> selfInetAddresses = new ArrayList<InetAddress>();

		if (networkInterfaces != null)
		{
			for (final NetworkInterface networkInterface : Collections.list(networkInterfaces))
			{
				final List<InetAddress> inetAddresses = Collections.list(networkInterface.getInetAddresses());
				for (InetAddress inetAddress : inetAddresses)
				{
					//ignore loopback, link-local and non-IPv4 addresses
					if (inetAddress.isLoopbackAddress() || inetAddress.isLinkLocalAddress() || !(inetAddress instanceof Inet4Address))
					{
						continue;
					}

					//the address has no resolved host name, so rebuild it
					//carrying the local host name
					if (inetAddress.getHostAddress().equals(inetAddress.getHostName()) && localHost != null)
					{
						try
						{
							// getByAddress attaches the name without a lookup; on failure the
							// address is kept as it was.
							inetAddress = InetAddress.getByAddress(localHost.getHostName(), inetAddress.getAddress());
						}
						catch (UnknownHostException ignore)
						{
						}
					}

					selfInetAddresses.add(inetAddress);
				}
			}
		}

		InetAddress selfInetAddress;

		// Prefer the local host address when an interface carries it, or when no interface gave a
		// usable address; in that case a loopback local host can still be returned. Otherwise take
		// the first qualifying address in enumeration order. Null only when both sources fail.
		if (localHost != null && (selfInetAddresses.isEmpty() || selfInetAddresses.contains(localHost)))
		{
			selfInetAddress = localHost;
		}
		else if (!selfInetAddresses.isEmpty())
		{
			selfInetAddress = selfInetAddresses.get(0);
		}
		else
		{
			selfInetAddress = null;
		}

		return selfInetAddress;
	}

	/**
	 * Returns the MAC address of the first running, non-loopback interface that carries the
	 * local host address (or of any such interface when the local host is a loopback address).
	 *
	 * @return a byte[] containing the MAC address, or null if none was found
	 */
	public static byte[] getLocalMacAddress()
	{
		try
		{
			byte[] hardwareAddress = null;
			InetAddress localHost = InetAddress.getLocalHost();
			Enumeration<NetworkInterface> niEnum = NetworkInterface.getNetworkInterfaces();

			while (niEnum != null && niEnum.hasMoreElements())
			{
				NetworkInterface networkInterface = niEnum.nextElement();

				if (!networkInterface.isLoopback() && networkInterface.isUp())
				{
					List<InterfaceAddress> addresses = networkInterface.getInterfaceAddresses();
					boolean addressFound = false;
					for (InterfaceAddress interfaceAddress : addresses)
					{
						if (interfaceAddress.getAddress().equals(localHost))
						{
							addressFound = true;
							break;
						}
					}
					// With a loopback local host, any running non-loopback interface qualifies, so
					// the first one with a hardware address wins.
					if (localHost.isLoopbackAddress() || addressFound)
					{
						hardwareAddress = networkInterface.getHardwareAddress();
						// Interfaces without a hardware address are passed over so a later
						// interface can supply one.
						if (hardwareAddress != null)
						{
							return hardwareAddress;
						}
					}
				}
			}
			return hardwareAddress;
		}
		catch (SocketException ignore)
		{
		}
		catch (UnknownHostException ignore)
		{
		}
		catch (Error e)
		{
			//the native host name lookup can fail with an Error on some platforms
			return null;
		}
		return null;
	}

	public static InetAddress getLocalHost()
	{
		if (!isCached)
		{
			updateCache();
		}
		return cacheLocalHost;
	}

	public static byte[] getMacAddress()
	{
		if (!isCached)
		{
			updateCache();
		}
		return cacheMacAddress;
	}

	public static String getHostAddress()
	{
		if (!isCached)
		{
			updateCache();
		}
		return cacheHostAddress;
	}

	public static String getHostName()
	{
		if (!isCached)
		{
			updateCache();
		}
		return cacheHostName;
	}

	public static boolean isCached()
	{
		return isCached;
	}

	public static void updateCache()
	{
		cacheLocalHost = resolveLocalHost();
		cacheMacAddress = getLocalMacAddress();
		// Derived from the cached address, so host address and name always match getLocalHost.
		cacheHostAddress = cacheLocalHost != null ? cacheLocalHost.getHostAddress() : null;
		cacheHostName = cacheLocalHost != null ? cacheLocalHost.getHostName() : null;
		isCached = true;
	}
}
