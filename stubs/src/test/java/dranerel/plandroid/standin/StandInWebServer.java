/*
 * Stand-in for the outside web sites the online screens read: the publisher's site and its apps
 * host (publication lists, publication JSON, files, covers), its feeds, its web reader, and the
 * alternate site. A small HTTP server on 127.0.0.1 that serves the folder stubs/src/test/site:
 * a path is a file under that folder (a folder gives its index.html); the query is not read.
 * In .html, .json and .xml files "{{host}}" becomes the host the client asked for, so the links
 * in the documents lead back to this server. Files carry Content-Length and Last-Modified.
 *
 * The string resources under the qualifier mcc999 (src/main/res/values-mcc999) point the app's
 * addresses at http://127.0.0.1:8917/. The tests and the start command (AppStart) select that
 * qualifier and call startForTests(), which serves on a free port and routes the app's http
 * requests to it, so runs side by side never contend for a port.
 */
package dranerel.plandroid.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class StandInWebServer {

    public static final File SITE = new File("stubs/src/test/site");

    private final HttpServer server;
    private final File root;
    /** Paths asked for, in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private ProxySelector previousSelector;

    private StandInWebServer(int port, File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    /** Serves the site on a free port and sends every http request of this JVM to it. */
    public static StandInWebServer startForTests() throws IOException {
        final StandInWebServer s = new StandInWebServer(0, SITE);
        s.previousSelector = ProxySelector.getDefault();
        final Proxy proxy = new Proxy(Proxy.Type.HTTP, s.server.getAddress());
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(proxy);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            }
        });
        return s;
    }

    public void stop() {
        if (previousSelector != null) {
            ProxySelector.setDefault(previousSelector);
        }
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(path);
        File file = new File(root, path);
        if (file.isDirectory()) {
            file = new File(file, "index.html");
        }
        if (!file.isFile() || !file.getCanonicalPath().startsWith(root.getCanonicalPath())) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        String name = file.getName();
        byte[] body = Files.readAllBytes(file.toPath());
        if (name.endsWith(".html") || name.endsWith(".json") || name.endsWith(".xml")) {
            String host = exchange.getRequestHeaders().getFirst("Host");
            body = new String(body, StandardCharsets.UTF_8).replace("{{host}}", host)
                    .getBytes(StandardCharsets.UTF_8);
        }
        SimpleDateFormat httpDate = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        httpDate.setTimeZone(TimeZone.getTimeZone("GMT"));
        exchange.getResponseHeaders().set("Content-Type", contentType(name));
        exchange.getResponseHeaders().set("Last-Modified", httpDate.format(new Date(file.lastModified())));
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String contentType(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1);
        switch (ext) {
            case "html": return "text/html; charset=utf-8";
            case "json": return "application/json; charset=utf-8";
            case "xml": return "application/rss+xml; charset=utf-8";
            case "jpg": return "image/jpeg";
            case "png": return "image/png";
            case "epub": return "application/epub+zip";
            case "pdf": return "application/pdf";
            case "mp3": return "audio/mpeg";
            case "mp4": return "video/mp4";
            default: return "application/octet-stream";
        }
    }
}
