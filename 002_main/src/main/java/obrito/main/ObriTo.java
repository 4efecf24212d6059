/*
 * Starts the program from the config file named by the first argument, or obrito.xml if none is
 * given. It builds the Workspace before any listener starts. All log calls append to one
 * obrito.log file.
 */
package obrito.main;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.io.FileUtils;

/** The program's start: reads the config, shows the main window and starts each server's listener. */
public class ObriTo
{
    public static Workspace space;

    public static void main(String[] args) throws Exception
    {
        ArrayList<Listener> listeners = AppConfig.ReadConfig(args.length > 0 ? args[0] : "obrito.xml");

        space = new Workspace(listeners);
        space.setVisible(true);

        for(Listener listener : listeners)
            listener.StartListener(false);
    }

    public static void LogData(String data){Log(data);}

    public static void LogCommsData(String data){Log(data);}

    public static void LogErrData(String data, Exception exc)
    {
        StringWriter trace = new StringWriter();
        exc.printStackTrace(new PrintWriter(trace));
        Log(data + "\r\n" + trace);
    }

    /**
     * synchronized, so entries from different threads are appended one at a time. A failed write
     * is dropped, so a logging failure does not reach the caller.
     */
    private static synchronized void Log(String data)
    {
        try
        {
            FileUtils.writeStringToFile(new File("obrito.log"), new Date() + " - " + data + "\r\n", "UTF-8", true);
        }
        catch(Exception exc){}
    }
}
