// Stand-in for the publisher's web server: serves the files of a folder over HTTP GET on this
// machine (127.0.0.1), whatever the query, and prints each request's path and query so that what
// the phone sent can be read. A missing file answers 404.
// Start: java stubs/ContentServer.java PORT DIR
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class ContentServer {
    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        Path dir = Paths.get(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getRawQuery();
            System.out.println(exchange.getRequestMethod() + " " + path + (query == null ? "" : "?" + query));
            Path file = dir.resolve(path.substring(1));
            boolean found = Files.isRegularFile(file);
            byte[] body = found ? Files.readAllBytes(file) : "not found".getBytes();
            exchange.sendResponseHeaders(found ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("Serving " + dir + " on port " + port);
    }
}
