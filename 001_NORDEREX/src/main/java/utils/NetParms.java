/*
 * Collects the local IPv4 address, subnet mask, default gateway and DNS servers into a
 * four-element array, in that order. getNetworkInfo reads the interface bound to the local host
 * address and converts its prefix length through getSubNet. It gets the gateway by parsing netstat
 * output in getGateway and lists nameservers from a JDK-internal resolver class. Entries that
 * cannot be found stay null.
 */
package utils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import sun.net.dns.ResolverConfiguration;

public class NetParms 
{
	@SuppressWarnings("restriction")
	public static String [] getNetworkInfo() throws Exception
	{
		String [] networkparms = new String[4];
		
		NetworkInterface ni = NetworkInterface.getByInetAddress(InetAddress.getLocalHost());
		
		List<InterfaceAddress> ias = ni.getInterfaceAddresses();
		
		Iterator<InterfaceAddress> iias = ias.iterator();
		// Keeps the last IPv4 address on the interface; a null entry ends the scan.
		while(iias.hasNext())
		{
			InterfaceAddress ia = iias.next();
			if (ia == null) 
			{
				break;				
			}
			if(!(ia.getAddress() instanceof Inet4Address))
			{
				continue;
			}
			
			// Drops the leading "/" that InetAddress.toString puts before the address when no host
			// name is attached.
			networkparms[0] = ia.getAddress().toString().substring(1);
			networkparms[1] = String.valueOf(ia.getNetworkPrefixLength());
		}
		
		networkparms[1] = getSubNet(networkparms[1]);
		networkparms[2] = getGateway();
		List<String> nameservers = ResolverConfiguration.open().nameservers();
		// Several servers are joined with "~", so two servers give "first~second".
		for(String dns:nameservers)
		{
			if(networkparms[3] == null)
			{
				networkparms[3] = dns;
			}
			else
			{
				networkparms[3] += "~"+dns;
			}
		}
		
		return networkparms;
	}
	
	private static String getSubNet(String length)
	{
		if(length == null)
		{
			return null;
		}
		switch(Integer.valueOf(length))
		{
		case 8:
			return "255.0.0.0";
		case 16:
			return "255.255.0.0";
		case 24:
			return "255.255.255.0";
		default:
			// Shifting a long keeps the bits from wrapping, and each & 255 keeps one octet; for
			// example, a length of 20 gives 255.255.240.0.
			long mask = 0xFFFFFFFFL << (32 - Integer.valueOf(length));
			return (mask >> 24 & 255) + "." + (mask >> 16 & 255) + "." + (mask >> 8 & 255) + "." + (mask & 255);
		}
	}
	
	private static String getGateway() 
	{
		String _255 ="(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)";
	    String exIP ="(?:"+_255 + "\\.){3}" + _255;
		Pattern pat = Pattern.compile("^\\s*(?:0\\.0\\.0\\.0\\s*){1,2}(" + exIP + ").*");
		
		Process proc = null;
	    try 
	    {
			proc = Runtime.getRuntime().exec("netstat -rn");
			InputStream inputstream = proc.getInputStream();
	    	InputStreamReader inputstreamreader = new InputStreamReader(inputstream);
			BufferedReader bufferedreader = new BufferedReader(inputstreamreader);
			String line; 
			while((line = bufferedreader.readLine()) != null)
			{
				Matcher m = pat.matcher(line);
				if(m.matches())
				{
					return m.group(1);
				}
			}
			
			
		}
	    catch(Exception exp){}
	    finally
	    {
	    	// Runs on the early return as well, so the netstat process never outlives the call.
	    	if(proc != null)
	    	{
	    		proc.destroy();
	    	}
	    }
		return null;
	}
}
