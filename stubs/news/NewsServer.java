/*
 * Stand-in for the Solar War news page (SystemSettings.getNewsURL(),
 * http://solarwar.example/newsbox.php?version=...&suffix=...&demo=...), which the main menu's
 * NewsBox fetches. That host cannot be reached here, so the game is pointed at this server as its
 * HTTP proxy (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT) and requests arrive with the
 * absolute URL. GET /newsbox.php is answered with news.html from this directory, whatever the
 * query; anything else gets 404.
 *
 * Run from the project root: java stubs/news/NewsServer.java PORT
 */

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class NewsServer {

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        // Launched as a single source file, the code source is that file.
        Path news = Paths.get(NewsServer.class.getProtectionDomain().getCodeSource().getLocation()
                .toURI()).resolveSibling("news.html");

        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            if (exchange.getRequestMethod().equals("GET")
                    && "/newsbox.php".equals(exchange.getRequestURI().getPath())) {
                byte[] body = Files.readAllBytes(news);
                exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream os = exchange.getResponseBody()) {
                    os.write(body);
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
    }
}
