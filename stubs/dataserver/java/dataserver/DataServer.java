// Stand-in for the exhibition's data servers, which serve static files: this one serves a folder
// over HTTP on 127.0.0.1, on a free port. Tests and the start point ABMAccesPrincipal.dataServers at it.
package dataserver;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.Executors;

public class DataServer {
    /** The folder that holds the access check and the language package. */
    public static final File FILES = new File("stubs/dataserver/files");

    private final HttpServer server;

    public DataServer(File root) throws IOException {
        this(root, 0);
    }

    /** Serves root on the given port of 127.0.0.1 (0: any free port). */
    public DataServer(File root, int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            File file = new File(root, exchange.getRequestURI().getPath());
            if (file.isFile()) {
                exchange.sendResponseHeaders(200, file.length());
                try (OutputStream body = exchange.getResponseBody()) {
                    Files.copy(file.toPath(), body);
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** The server's address, as the app's dataServers entries give it. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }
}
