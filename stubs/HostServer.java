// Stand-in for the ObriTo host, which can't be had here: serves one folder over the host protocol
// (an HTTP POST of a form body a call) on 127.0.0.1. Run: java stubs/HostServer.java PORT FOLDER USER PASS
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class HostServer
{
    public static void main(String[] args) throws Exception
    {
        File folder = new File(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);

        server.createContext("/", exchange ->
        {
            Map<String, String> form = new HashMap<String, String>();

            for(String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&"))
            {
                String[] parts = pair.split("=", 2);
                form.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }

            File file = new File(folder, new File(form.getOrDefault("file", "")).getName());
            byte[] reply;
            int status = 200;

            switch(form.getOrDefault("type", ""))
            {
                case "Login":
                    reply = (args[2].equals(form.get("user")) && args[3].equals(form.get("pass")) ? args[1] : "Invalid Login").getBytes(StandardCharsets.ISO_8859_1);
                    break;
                case "GetFiles":
                    File[] files = folder.listFiles(File::isFile);
                    Arrays.sort(files);
                    StringBuilder list = new StringBuilder("<files>");

                    for(File each : files)
                        list.append("<file>").append(each.getName()).append("</file>");

                    reply = (files.length == 0 ? "NoFiles" : list + "</files>").getBytes(StandardCharsets.ISO_8859_1);
                    break;
                case "GetFile":
                    reply = file.isFile() ? Files.readAllBytes(file.toPath()) : "No such file".getBytes();
                    status = file.isFile() ? 200 : 404;
                    break;
                case "Delete":
                    reply = (file.delete() ? "OK" : "ERROR - No such file").getBytes();
                    break;
                case "Logout":
                    reply = "OK".getBytes();
                    break;
                default:
                    reply = "ERROR - Unknown request".getBytes();
                    status = 400;
            }

            exchange.sendResponseHeaders(status, reply.length);

            try(OutputStream out = exchange.getResponseBody())
            {
                out.write(reply);
            }
        });

        server.start();
        System.out.println("Host serving " + folder + " on 127.0.0.1:" + args[0]);
    }
}
