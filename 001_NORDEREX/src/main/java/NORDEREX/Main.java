/*
 * Runs an update in steps that share static state. readXML fetches the update list and stores its
 * version and file names. getFiles downloads each listed name from remotePath into updatePath and
 * reports progress to the registered listeners. copyFiles then installs the files into localPath.
 * getFiles and copyFiles act on whatever list the last readXML left, so readXML must run first.
 * Every connection goes through open, which applies the optional HTTP proxy.
 */
package NORDEREX;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Base64;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import utils.DownloadEvent;
import utils.IDownloadListener;

/** The updater's back end: reads the update list, downloads its files and copies them in. */
public class Main
{
	private static String latestVersion;
	private static ArrayList<String> files = new ArrayList<String>();
	private static ArrayList<IDownloadListener> listeners = new ArrayList<IDownloadListener>();
	
	/** Reads remotePath + update.xml: <update version="..."><file>NAME</file>...</update> */
	public static void readXML(String remotePath, String[] proxySettings) throws Exception
	{
		try(InputStream in = open(remotePath + "update.xml", proxySettings).getInputStream())
		{
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
			latestVersion = doc.getDocumentElement().getAttribute("version");
			// The list is cleared so that a second readXML replaces the names instead of adding to
			// them.
			files.clear();
			NodeList nodes = doc.getElementsByTagName("file");
			for(int i = 0; i < nodes.getLength(); i++)
			{
				files.add(nodes.item(i).getTextContent().trim());
			}
		}
	}
	
	public static String getLatestVersion()
	{
		return latestVersion;
	}
	
	public static void addDownloadEventListener(IDownloadListener listener)
	{
		listeners.add(listener);
	}
	
	public static void getFiles(String remotePath, String updatePath, String[] proxySettings) throws Exception
	{
		for(String file : files)
		{
			// Each file sends a type 0 event, then a type 1 event after every chunk written, then
			// a type 2 event once its streams are closed.
			fire(new DownloadEvent(0, file, 0, 0));
			URLConnection conn = open(remotePath + file, proxySettings);
			// totalSize is the Content-Length, which is -1 when the server sends none; listeners
			// receive it as given.
			long totalSize = conn.getContentLengthLong(), done = 0;
			try(InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(updatePath + file))
			{
				byte[] buffer = new byte[8192];
				for(int n; (n = in.read(buffer)) > 0;)
				{
					out.write(buffer, 0, n);
					done += n;
					fire(new DownloadEvent(1, file, done, totalSize));
				}
			}
			fire(new DownloadEvent(2, file, done, totalSize));
		}
	}
	
	/** Copies the downloaded files into localPath, first moving each file that one replaces into localPath + "Backup". */
	public static void copyFiles(String updatePath, String localPath) throws Exception
	{
		for(String file : files)
		{
			Path target = Paths.get(localPath, file);
			if(Files.exists(target))
			{
				// Moving the old file aside first is what lets the copy below succeed, because
				// Files.copy without REPLACE_EXISTING fails when the target exists.
				Files.move(target, Paths.get(localPath + "Backup", file), StandardCopyOption.REPLACE_EXISTING);
			}
			Files.copy(Paths.get(updatePath, file), target);
		}
	}
	
	private static void fire(DownloadEvent e)
	{
		for(IDownloadListener listener : listeners)
		{
			listener.downloadEventOccured(e);
		}
	}
	
	/** proxySettings: {host, port, user, password}; an empty or missing host means no proxy. */
	private static URLConnection open(String url, String[] proxySettings) throws Exception
	{
		if(proxySettings == null || proxySettings.length < 2 || proxySettings[0].isEmpty())
		{
			return new URL(url).openConnection(Proxy.NO_PROXY);
		}
		URLConnection conn = new URL(url).openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxySettings[0], Integer.parseInt(proxySettings[1]))));
		if(proxySettings.length > 3 && !proxySettings[2].isEmpty())
		{
			String user = proxySettings[2] + ":" + proxySettings[3];
			conn.setRequestProperty("Proxy-Authorization", "Basic " + Base64.getEncoder().encodeToString(user.getBytes("UTF-8")));
		}
		return conn;
	}
}
