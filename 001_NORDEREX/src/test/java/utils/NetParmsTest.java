/*
 * Checks NetParms.getNetworkInfo against the machine itself. The expected values come from the
 * local interface, the routing table and /etc/resolv.conf, so the test needs netstat and that
 * file.
 */
package utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class NetParmsTest
{
	@Test
	void readsAddressMaskGatewayAndDns() throws Exception
	{
		String[] info = NetParms.getNetworkInfo();
		
		InterfaceAddress address = NetworkInterface.getByInetAddress(InetAddress.getLocalHost()).getInterfaceAddresses().stream()
			.filter(a -> a.getAddress().getHostAddress().equals(info[0])).findFirst().get();
		// A prefix of 24 gives -1 << 8, that is 0xFFFFFF00, which prints as 255.255.255.0.
		int mask = -1 << (32 - address.getNetworkPrefixLength());
		assertEquals((mask >>> 24) + "." + (mask >> 16 & 255) + "." + (mask >> 8 & 255) + "." + (mask & 255), info[1]);
		String route = new String(new ProcessBuilder("netstat", "-rn").start().getInputStream().readAllBytes());
		assertTrue(route.contains("0.0.0.0         " + info[2]), route);
		// Every nameserver line contributes its second field, and the fields are joined with ~.
		assertEquals(Files.readAllLines(Paths.get("/etc/resolv.conf")).stream().filter(l -> l.startsWith("nameserver"))
			.map(l -> l.split("\\s+")[1]).collect(Collectors.joining("~")), info[3]);
	}
}
