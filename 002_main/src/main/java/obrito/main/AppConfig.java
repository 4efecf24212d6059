/*
 * Keeps the listeners and fallback pairs read by ReadConfig in static fields, along with the file
 * they came from. writeConfig later rewrites that same file from this state. ReadConfig must
 * therefore run before writeConfig or GetNextFallback.
 */
package obrito.main;

import java.io.File;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.FileUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import shared.utils.ConvertUtils;

/**
 * Reads and writes the config file: a config element holding server elements, as Listener reads
 * and writes them, and <fallback host="BASE">OTHER-HOST</fallback> elements.
 */
public class AppConfig
{
    private static File                 configFile;
    private static ArrayList<Listener>  listeners   = new ArrayList<Listener>();
    private static ArrayList<String[]>  fallbacks   = new ArrayList<String[]>();

    public static ArrayList<Listener> ReadConfig(String fileName) throws Exception
    {
        configFile = new File(fileName);
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(configFile);

        // Fresh lists replace the old ones, so reading a second file drops what the first one
        // held.
        fallbacks = new ArrayList<String[]>();
        NodeList nodes = doc.getElementsByTagName("fallback");

        for(int i = 0; i < nodes.getLength(); i++)
        {
            Element element = (Element)nodes.item(i);
            fallbacks.add(new String[]{element.getAttribute("host").trim(), element.getTextContent().trim()});
        }

        listeners = new ArrayList<Listener>();
        nodes = doc.getElementsByTagName("server");

        for(int i = 0; i < nodes.getLength(); i++)
            listeners.add(new Listener((Element)nodes.item(i)));

        return listeners;
    }

    public static synchronized void writeConfig()
    {
        // The file is rebuilt whole from memory, so any element other than server and fallback
        // entries is lost on write.
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<config>");

        for(Listener listener : listeners)
            xml.append(listener.GetXML());

        for(String[] fallback : fallbacks)
            xml.append("\r\n<fallback host=\"" + ConvertUtils.EscapeXML(fallback[0]) + "\">" + ConvertUtils.EscapeXML(fallback[1]) + "</fallback>");

        try
        {
            FileUtils.writeStringToFile(configFile, xml + "\r\n</config>\r\n", "UTF-8");
        }
        catch(Exception exc)
        {
            // A failure is only logged; callers are not told.
            ObriTo.LogErrData("Unable to write " + configFile, exc);
        }
    }

    /** The host after currentHost in the cycle: baseHost, its fallbacks in order, baseHost again. */
    public static String GetNextFallback(String baseHost, String currentHost)
    {
        // With base A and fallbacks A to B, A to C and X to D, the cycle is [A, B, C]. B gives C,
        // and C wraps to A. An unknown host gives index -1 + 1 = 0, which is A.
        ArrayList<String> cycle = new ArrayList<String>();
        cycle.add(baseHost);

        for(String[] fallback : fallbacks)
            if(fallback[0].equals(baseHost))
                cycle.add(fallback[1]);

        return cycle.get((cycle.indexOf(currentHost) + 1) % cycle.size());
    }
}
