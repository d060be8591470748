package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;

/**
 * Stand-in for the centre's media host: GET /files/<name> serves the images and PDFs that the data
 * set names, from stubs/localserver/data/files; an unknown name is a 404 (an expired catalog).
 */
public class FileServer {

    public static HttpServer start(int port) throws Exception {
        HttpServer server = LocalServers.create(port);
        LocalServers.route(server, "/files/", FileServer::handle);
        server.start();
        return server;
    }

    private static void handle(HttpExchange ex) throws Exception {
        String name = LocalServers.decodePath(ex.getRequestURI().getRawPath().substring("/files/".length()));
        File file = LocalServers.dataFile("files/" + name);
        if (name.isEmpty() || name.contains("/") || name.contains("..") || !file.isFile()) {
            LocalServers.send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        String type = name.endsWith(".pdf") ? "application/pdf" : name.endsWith(".png") ? "image/png"
                : name.endsWith(".html") ? "text/html; charset=utf-8" : "application/octet-stream";
        LocalServers.send(ex, 200, type, Files.readAllBytes(file.toPath()));
    }
}
