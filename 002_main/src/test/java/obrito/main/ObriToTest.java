/*
 * These end-to-end tests start the host as a separate Java process that serves a temporary folder,
 * then drive ObriTo against it through XML configs generated for each test. One test queues five
 * files with different marker prefixes and waits for four printed jobs and one note. One checks
 * that a wrong password stops the connection. One writes a config and reads it back, including the
 * fallback order. startHost sets the static fields once, and every test shares them.
 */
package obrito.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Runs against the stand-in host (stubs/HostServer.java) and the stand-in printer. */
class ObriToTest
{
    private static Path     dir;
    private static Process  host;
    private static String   hostUrl;

    @BeforeAll
    static void startHost() throws Exception
    {
        dir = Files.createTempDirectory("obrito");
        Files.createDirectory(dir.resolve("host"));
        int port;

        // Binding port 0 makes the OS pick a free port; the socket closes so that the host can
        // bind the same port.
        try(ServerSocket socket = new ServerSocket(0))
        {
            port = socket.getLocalPort();
        }

        hostUrl = "http://127.0.0.1:" + port + "/";
        // The host runs as a single-file source program, and its relative path assumes the tests
        // run from 002_main. Its arguments are the port, the folder to serve, the user and the
        // password.
        host = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "../stubs/HostServer.java", String.valueOf(port), dir.resolve("host").toString(), "user", "pass").start();
        // The host writes its startup line only after server.start, so waiting for the first byte
        // means later requests find it listening.
        host.getInputStream().read();
    }

    @AfterAll
    static void stopHost(){host.destroy();}

    private static String config(String pass, String fallbacks) throws Exception
    {
        Path config = Files.createTempFile(dir, "obrito", ".xml");
        // The password goes into the attribute as given, so callers pass text that is already
        // XML-escaped.
        Files.writeString(config, "<config><server name=\"Test\" port=\"0\"><login host=\"" + hostUrl + "\" user=\"user\" pass=\"" + pass + "\"/></server>" + fallbacks + "</config>");
        return config.toString();
    }

    private static void hostFile(String name, String data) throws Exception
    {
        Files.write(dir.resolve("host").resolve(name), data.getBytes(StandardCharsets.ISO_8859_1));
    }

    @Test
    void printsShowsTheNoteAndEmptiesTheHost() throws Exception
    {
        Path printed = dir.resolve("printed");
        System.setProperty("stub.printer.dir", printed.toString());
        ByteArrayOutputStream zip = new ByteArrayOutputStream();

        try(ZipOutputStream out = new ZipOutputStream(zip))
        {
            out.putNextEntry(new ZipEntry("job.pcl"));
            out.write("\033Ezipped pcl".getBytes());
        }

        hostFile("1", "raw print");
        hostFile("2", "\u0080PRINTPDF\u0080%PDF-1.4 test");
        hostFile("3", "\u0080UNZIPPCLPRINT\u0080" + zip.toString("ISO-8859-1"));
        hostFile("4", "\u0080PCLPDF\u0080\033EHello from PCL");
        hostFile("5", "\u0080ScreenMessageR\u0080Read me");
        String config = config("pass", "");

        ObriTo.main(new String[]{config});

        // This polls for up to 600 × 100 ms = 60 s and ends without failing, leaving the asserts
        // to report. The null check covers a printer folder that does not exist yet.
        for(int i = 0; i < 600 && !(dir.resolve("host").toFile().list().length == 0 && printed.toFile().list() != null
            && printed.toFile().list().length == 4 && Files.readString(Path.of(config)).contains("<note")); i++)
            Thread.sleep(100);

        List<String> jobs = new ArrayList<String>();

        for(String job : printed.toFile().list())
            jobs.add(Files.readString(printed.resolve(job), StandardCharsets.ISO_8859_1));

        assertEquals(0, dir.resolve("host").toFile().list().length);
        assertTrue(jobs.removeAll(List.of("raw print", "%PDF-1.4 test", "\033Ezipped pcl")));
        // Four jobs minus the three exact matches leaves one, the PCL job that was converted.
        assertEquals(1, jobs.size());
        assertTrue(jobs.get(0).startsWith("%PDF"), "gpcl6 made a PDF");
        assertTrue(Files.readString(Path.of(config)).contains("status=\"UnRead\" noClose=\"false\" color=\"FF9999\"><![CDATA[Read me]]></note>"));
    }

    @Test
    void refusedLoginEndsInNoConnection() throws Exception
    {
        Listener listener = AppConfig.ReadConfig(config("wrong", "")).get(0);
        // run works on the calling thread, so the display is final once it returns.
        listener.run();
        assertTrue(listener.GetDisplay().endsWith("Unable to establish connection\r\nInvalid Login"));
    }

    @Test
    void writtenConfigReadsBackWithItsNotesAndFallbacks() throws Exception
    {
        // Two fallbacks name hostUrl and one names another host whose attribute holds &amp;, so
        // the escaping of both the password and the fallbacks is tested.
        String config = config("a&amp;&lt;&quot;b", "<fallback host=\"" + hostUrl + "\">http://b/</fallback><fallback host=\"http://x/?a&amp;b\">http://y/</fallback><fallback host=\"" + hostUrl + "\">http://c/</fallback>");
        Listener listener = AppConfig.ReadConfig(config).get(0);
        listener.AddOldNote(new String[]{"Fri Dec 11 10:00:00 UTC 2026", "Read", "true"}, "FFFF99", "Call <back> & \"soon\"");
        String xml = listener.GetXML();

        AppConfig.writeConfig();

        assertEquals(xml, AppConfig.ReadConfig(config).get(0).GetXML());
        // Fallbacks for one host cycle b, c and then back to the host itself. A host with no
        // fallbacks returns itself.
        assertEquals("http://b/", AppConfig.GetNextFallback(hostUrl, hostUrl));
        assertEquals("http://c/", AppConfig.GetNextFallback(hostUrl, "http://b/"));
        assertEquals(hostUrl, AppConfig.GetNextFallback(hostUrl, "http://c/"));
        assertEquals("http://z/", AppConfig.GetNextFallback("http://z/", "http://z/"));
    }
}
