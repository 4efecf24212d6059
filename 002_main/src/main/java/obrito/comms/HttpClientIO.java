/*
 * Each public call posts one form-encoded request to host and collects the reply through Post.
 * connect stores the login reply as monitorPath, which GetFile then sends with each file request.
 * Notifications go through GetListeners, which pulls the listeners out of the array the given
 * listener returns. connected changes only in connect and disconnect, and it is volatile so other
 * threads read its latest value.
 */
package obrito.comms;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import shared.comms.SocketDataEventListener;

/**
 * The client side of the host protocol: every call is an HTTP POST of a form body to the host's
 * URL, and the reply's body (ISO-8859-1) is the answer. A failed request throws.
 */
public class HttpClientIO
{
    private String              host;
    private volatile boolean    connected   = false;
    public String               monitorPath;

    public HttpClientIO(String host){this.host = host;}

    public String getHost(){return host;}

    public void setHost(String host){this.host = host;}

    public boolean IsConnected(){return connected;}

    /**
     * The reply is the monitor path, or a text starting with "Invalid" or "ERROR", which the
     * caller checks. Only a path counts as a connection.
     */
    public void connect(SocketDataEventListener listener, String user, String pass) throws Exception
    {
        monitorPath = writeString("type=Login&user=" + URLEncoder.encode(user, "UTF-8") + "&pass=" + URLEncoder.encode(pass, "UTF-8"), listener);

        // For example, a reply of "ERROR: bad user" leaves connected false, and no listener hears
        // connectOccured.
        connected = !monitorPath.startsWith("Invalid") && !monitorPath.startsWith("ERROR");

        if(connected)
            for(SocketDataEventListener l : GetListeners(listener))
                l.connectOccured();
    }

    public String writeString(String data, SocketDataEventListener listener) throws Exception
    {
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        Post(data, listener, null, reply);
        return reply.toString("ISO-8859-1");
    }

    public File GetFile(SocketDataEventListener listener, String fileName) throws Exception
    {
        // The reply goes to a new temp file that is removed when the JVM exits; the caller gets
        // the file, not its contents.
        File file = File.createTempFile("obrito", null);
        file.deleteOnExit();

        try(OutputStream out = new FileOutputStream(file))
        {
            Post("type=GetFile&path=" + monitorPath + "&file=" + fileName, listener, "Receiving " + fileName + " ", out);
        }

        return file;
    }

    public void disconnect(SocketDataEventListener listener) throws Exception
    {
        try
        {
            writeString("type=Logout", listener);
        }
        finally
        {
            // This finally block marks the client disconnected and tells the listeners even when
            // the Logout request throws.
            connected = false;

            for(SocketDataEventListener l : GetListeners(listener))
                l.disconnectOccured();
        }
    }

    /**
     * Sends the form body and copies the reply into out. With a progress description, the
     * listeners hear each change of the percentage received.
     */
    private void Post(String data, SocketDataEventListener listener, String progDesc, OutputStream out) throws Exception
    {
        // Each call opens a new connection; connecting waits at most 10 s and each read at most 60
        // s before a timeout exception.
        HttpURLConnection conn = (HttpURLConnection)new URL(host).openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(60000);
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

        try(OutputStream body = conn.getOutputStream())
        {
            body.write(data.getBytes("UTF-8"));
        }

        // Any status other than 200 throws before the body is read, so out receives nothing.
        if(conn.getResponseCode() != HttpURLConnection.HTTP_OK)
            throw new Exception("Host " + host + " answered " + conn.getResponseCode());

        long total = conn.getContentLengthLong(), received = 0;
        int percent = -1;

        try(InputStream in = conn.getInputStream())
        {
            byte[] buffer = new byte[65536];

            for(int n; (n = in.read(buffer)) > 0;)
            {
                out.write(buffer, 0, n);
                received += n;

                // Listeners hear only changes. With a total of 200000, reading 65536 bytes gives
                // 32 percent, and later chunks that stay at 32 send nothing. Without a
                // Content-Length the total is -1, and no progress is sent.
                if(progDesc != null && total > 0 && received * 100 / total != percent)
                {
                    percent = (int)(received * 100 / total);

                    for(SocketDataEventListener l : GetListeners(listener))
                        l.progressOccurred(progDesc, percent);
                }
            }
        }
    }

    private static List<SocketDataEventListener> GetListeners(SocketDataEventListener listener)
    {
        List<SocketDataEventListener> listeners = new ArrayList<SocketDataEventListener>();
        Object[] pairs = listener.getSocketListeners();

        // Entries at odd positions are taken as the listeners and the even ones are skipped, so
        // the array must alternate another entry with each listener.
        for(int i = 1; i < pairs.length; i += 2)
            listeners.add((SocketDataEventListener)pairs[i]);

        return listeners;
    }
}
