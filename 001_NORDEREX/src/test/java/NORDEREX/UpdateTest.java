/*
 * Tests the updater against a local HTTP server that serves an update list naming two files. One
 * test runs the updater in a separate JVM and checks the downloads, the backup of the replaced
 * file and the run of a fake start script. The other sends readXML through the server acting as a
 * proxy and checks the authorization header.
 */
package NORDEREX;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

class UpdateTest
{
	private static final String UPDATE_XML = "<update version=\"1.3\"><file>a.txt</file><file>b.txt</file></update>";
	
	/** Serves the update list and two files; each request's Proxy-Authorization header lands in headers[0]. */
	private static HttpServer serve(String[] headers) throws Exception
	{
		Map<String, String> site = Map.of("/update.xml", UPDATE_XML, "/a.txt", "new a", "/b.txt", "new b");
		// Port 0 lets the system pick a free port, which is read back through getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange ->
		{
			// Each request overwrites this slot, so after a run it holds the header of the last
			// request.
			headers[0] = exchange.getRequestHeaders().getFirst("Proxy-Authorization");
			byte[] body = site.get(exchange.getRequestURI().getPath()).getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return server;
	}
	
	@Test
	void updaterDownloadsBacksUpCopiesAndRestarts(@TempDir Path dir) throws Exception
	{
		HttpServer server = serve(new String[1]);
		Path start = dir.resolve("usr/local/UnibaseSolutions/obrito/start");
		Files.createDirectories(start.getParent());
		// The fake start script writes its first argument to a temporary file and renames it, so
		// the test never reads a half-written started file.
		Files.writeString(start, "#!/bin/sh\necho \"$1\" > started.tmp && mv started.tmp started\n");
		start.toFile().setExecutable(true);
		Path local = Files.createDirectories(dir.resolve("local"));
		Files.writeString(local.resolve("a.txt"), "old a");
		
		Process updater = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dunibase.dir=" + dir + "/usr/local/UnibaseSolutions/",
			"-cp", System.getProperty("java.class.path"), "NORDEREX.Forms.UniUpdater", "ObriTo", "http://127.0.0.1:" + server.getAddress().getPort() + "/",
			local + "/", "", "my settings.xml").directory(local.toFile()).inheritIO().start();
		boolean exited = updater.waitFor(60, TimeUnit.SECONDS);
		// destroyForcibly stops the child process if waitFor timed out, before the assertions run.
		updater.destroyForcibly();
		server.stop(0);
		
		assertTrue(exited);
		assertEquals("new a", Files.readString(local.resolve("a.txt")));
		assertEquals("new b", Files.readString(local.resolve("b.txt")));
		assertEquals("old a", Files.readString(local.resolve("Backup/a.txt")));
		// The start script may finish after the updater exits, so this waits up to 50 times 100 ms
		// for the started file.
		for(int i = 0; i < 50 && !Files.exists(local.resolve("started")); i++)
		{
			Thread.sleep(100);
		}
		assertEquals("my settings.xml\n", Files.readString(local.resolve("started")));
	}
	
	@Test
	void proxyWithUserSendsBasicAuthorization() throws Exception
	{
		String[] headers = new String[1];
		HttpServer proxy = serve(headers);
		try
		{
			// The request reaches the local server acting as the proxy. Its handler looks only at
			// the path, so update.xml is served whatever the host name is.
			Main.readXML("http://update.test/", new String[] {"127.0.0.1", String.valueOf(proxy.getAddress().getPort()), "user", "secret"});
		}
		finally
		{
			proxy.stop(0);
		}
		assertEquals("1.3", Main.getLatestVersion());
		assertEquals("Basic dXNlcjpzZWNyZXQ=", headers[0]);
	}
}
