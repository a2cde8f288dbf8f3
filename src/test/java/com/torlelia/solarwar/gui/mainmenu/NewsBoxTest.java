/*
 * Starts a news server as a separate Java process on a free local port. The test then points
 * NewsBox's HTTP runner at that server as its proxy through the http.proxyHost and http.proxyPort
 * system properties. It checks that the runner stores rewritten news text, and that it stores its
 * error text when nothing listens on the proxy port. The result is read back by reflection from
 * NewsBox's static cache field.
 */
package com.torlelia.solarwar.gui.mainmenu;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Fetches the news through the stand-in news server (stubs/news), reached as the HTTP proxy the
 * way bin/solarwar points the game at it.
 */
public class NewsBoxTest {

    private static Process server;
    private static int port;

    @BeforeClass
    public static void startNewsServer() throws Exception {
        // freePort binds port 0 and closes the socket; the server is launched on that port from
        // its source file with the running JVM's own java binary.
        port = freePort();
        server = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin"
                + File.separator + "java", "stubs/news/NewsServer.java", String.valueOf(port))
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // The source launch compiles the server first; wait at most 30 s for it to listen.
        for (int i = 0; i < 120; i++) {
            // A successful connection means the server listens; 120 tries 250 ms apart give the 30
            // s bound.
            try (Socket s = new Socket("127.0.0.1", port)) {
                return;
            } catch (Exception e) {
                Thread.sleep(250);
            }
        }
        throw new IllegalStateException("news server did not start");
    }

    @AfterClass
    public static void stopNewsServer() throws Exception {
        server.destroy();
        // Waiting after destroy makes sure the process has ended before the class finishes.
        server.waitFor();
    }

    @Test
    public void servedNewsComesBackRewrittenForTheTextArea() throws Exception {
        String text = fetchThroughProxy(port);
        // The text is passed as the assertion message, so a failure shows what was fetched.
        assertFalse(text, text.startsWith("<p>Unable to retrieve news."));
        // List items come back as lines ending in <br/>, and no <li> is left.
        assertTrue(text, text.contains(" - Edit stubs/news/news.html to change this text.<br/>"));
        assertFalse(text, text.contains("<li>"));
        // The bold heading is turned into a span with a bold font family, and no strong tag
        // remains.
        assertTrue(text, text.contains("<span style=\"font-family: bold\">News</span>"));
        assertFalse(text, text.contains("strong>"));
    }

    @Test
    public void nothingAnsweringShowsTheErrorText() throws Exception {
        // A fresh free port has no listener, so the proxy connection fails and NewsBox stores its
        // error text.
        String text = fetchThroughProxy(freePort());
        assertTrue(text, text.startsWith("<p>Unable to retrieve news.</p>"));
    }

    private static String fetchThroughProxy(int proxyPort) throws Exception {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(proxyPort));
        try {
            new NewsBox.HTTPRunner().run();
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
        // NewsBox keeps the fetched text only for its text area.
        Field cache = NewsBox.class.getDeclaredField("cache");
        cache.setAccessible(true);
        return (String) cache.get(null);
    }

    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }
}
