/*
 * Stand-in for the outside recommended-apps feed server (recommendations.example), which these
 * machines cannot reach. It serves, from stubs' own data under stubs/data/feed (found from the
 * working directory, the project root), what FetchRecommendedAppsTask and the feed's rows fetch:
 * - GET /partner/apprequest.php: the feed, apprequest.json, a JSON array of apps with the keys
 *   that RecommendedApp reads (name, packageName, imageUrl, url);
 * - GET /icons/<name>.png: the icons that the feed's imageUrl values name.
 * Anything else is 404. A run points the host name at this machine with the JVM's
 * jdk.net.hosts.file (src/test/resources/hosts maps it to 127.0.0.1); inside its network
 * namespace a test starts it on port 80, as the app's URL takes:
 *
 *     FeedServer feed = new FeedServer(80);
 *     feed.start();
 *     ...
 *     feed.stop();
 */
package com.fendatro.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class FeedServer {
    private static final File ROOT = new File("stubs/data/feed");
    private static final String FEED_PATH = "/partner/apprequest.php";

    private final int port;
    private HttpServer server;

    public FeedServer(int port) {
        this.port = port;
    }

    public synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        File file;
        String type;
        if (FEED_PATH.equals(path)) {
            file = new File(ROOT, "apprequest.json");
            type = "application/json; charset=utf-8";
        } else {
            file = new File(ROOT, path);
            type = "image/png";
        }
        boolean served = file.isFile() && (FEED_PATH.equals(path) || path.startsWith("/icons/") && path.endsWith(".png"))
                && file.getCanonicalPath().startsWith(ROOT.getCanonicalPath() + File.separator);
        try {
            if (!"GET".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
            } else if (!served) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] body = Files.readAllBytes(file.toPath());
                exchange.getResponseHeaders().set("Content-Type", type);
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        } finally {
            exchange.close();
        }
    }
}
