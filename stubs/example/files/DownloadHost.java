// Working replacement for the download host files.example: a loopback HTTP server that answers GET /s/data_<N>mb.zip
// with N MiB of bytes, to which the app's https://files.example/... requests are routed.
package example.files;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.net.UnknownHostException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DownloadHost {
    private static final Pattern FILE = Pattern.compile("/s/data_(\\d+)mb\\.zip");
    private static volatile int port = -1;
    private static boolean routed;
    private final HttpServer server;

    private DownloadHost(HttpServer server) {
        this.server = server;
    }

    public static synchronized DownloadHost start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Matcher matcher = FILE.matcher(exchange.getRequestURI().getPath());
                if (!"GET".equals(exchange.getRequestMethod()) || !matcher.matches()) {
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
                }
                long size = Long.parseLong(matcher.group(1)) << 20;
                exchange.sendResponseHeaders(200, size);
                try (OutputStream out = exchange.getResponseBody()) {
                    byte[] chunk = new byte[65536];
                    for (long sent = 0; sent < size; sent += chunk.length) {
                        out.write(chunk, 0, (int) Math.min(chunk.length, size - sent));
                    }
                }
            }
        });
        server.start();
        port = server.getAddress().getPort();
        if (!routed) {
            routed = true;
            URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory() {
                @Override
                public URLStreamHandler createURLStreamHandler(String protocol) {
                    return "https".equals(protocol) ? new URLStreamHandler() {
                        @Override
                        protected URLConnection openConnection(URL url) throws IOException {
                            if (!"files.example".equals(url.getHost())) {
                                throw new UnknownHostException(url.getHost());
                            }
                            return new URL("http", InetAddress.getLoopbackAddress().getHostAddress(), port, url.getFile()).openConnection();
                        }
                    } : null;
                }
            });
        }
        return new DownloadHost(server);
    }

    public void stop() {
        server.stop(0);
    }
}
