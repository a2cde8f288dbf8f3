/*
 * Shows news fetched once as HTML from the URL in system settings, in a scrollable text area on
 * the main menu. The download runs on Util's executor. The worker stores its result through the
 * static setText, which sets a volatile cache and a dirty flag. updateText rebuilds the text
 * area's model only when that flag is set; the constructor calls it once. Because the cache and
 * runner are static, later instances reuse the fetched text, and no second fetch starts while a
 * runner exists. Clicked links are opened in the desktop browser.
 */
package com.torlelia.solarwar.gui.mainmenu;

import com.torlelia.solarwar.SystemSettings;
import com.torlelia.solarwar.Util;
import com.torlelia.solarwar.gui.ShadedPanel;
import com.torlelia.solarwar.gui.ShadedScrollPane;

import de.matthiasmann.twl.ScrollPane;
import de.matthiasmann.twl.TextArea;
import de.matthiasmann.twl.textarea.HTMLTextAreaModel;
import de.matthiasmann.twl.textarea.SimpleTextAreaModel;

import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

import org.apache.log4j.Logger;

public class NewsBox extends ShadedPanel {
    static Logger log = Logger.getLogger(NewsBox.class.getName());
    /**
     * Shared by all instances; null means no news yet, so the loading placeholder is shown.
     */
    private static volatile String cache = null;
    /**
     * Dirty flag: true means the next updateText must rebuild the text area from the cache.
     */
    private static volatile boolean cacheUpdated = true;
    /**
     * Set once by startNewsFetch, and nothing here resets it, so at most one fetch is started.
     */
    private static HTTPRunner runner = null;

    private TextArea ta;
    private ScrollPane sp;

    public NewsBox() {
        setTheme("/boxlayout");

        ta = new TextArea(new SimpleTextAreaModel(""));
        ta.setDefaultStyleSheet();
        ta.setTheme("/undecoratedTextarea");
        ta.addCallback(new TextArea.Callback() {
            @Override
            public void handleLinkClicked(String href) {
                log.info("Link clicked: " + href);
                try {
                    // Any failure here, such as a malformed href or a desktop without browse
                    // support, is only logged.
                    Desktop.getDesktop().browse(new URI(href));
                } catch (Exception e) {
                    log.error("Unable to open browser.", e);
                }
            }
        });

        sp = new ShadedScrollPane(ta);
        sp.setTheme("/scrollpane");
        // Fixing the horizontal axis makes content follow the pane's width, so only vertical
        // scrolling happens.
        sp.setFixed(ScrollPane.Fixed.HORIZONTAL);
        sp.setExpandContentSize(true);
        add(sp);

        // Forced to true so a new instance renders the cache even if an earlier instance already
        // cleared the flag.
        cacheUpdated = true;
        updateText();
        startNewsFetch();
    }

    public void updateText() {
        if (cacheUpdated) {
            // The flag is cleared before the rebuild, so a setText arriving during the rebuild
            // triggers another one on the next call.
            cacheUpdated = false;
            HTMLTextAreaModel tam = new HTMLTextAreaModel();
            StringBuilder sb = new StringBuilder();

            if (cache == null) {
                sb.append("<p>Loading news...</p>");
            } else {
                sb.append(cache);
            }

            tam.setHtml(sb.toString());
            ta.setModel(tam);
            sp.updateScrollbarSizes();
            // Each rebuild scrolls back to the top.
            sp.setScrollPositionY(0);
        }
    }
    
    public static void setText(String text){
        cache = text;
        cacheUpdated = true;
    }

    public static void startNewsFetch() {
        // A fetch starts only if nothing is cached and no runner exists. A failed fetch also fills
        // the cache with an error message, so it is never retried.
        if (cache == null && runner == null){
            runner = new HTTPRunner();
            Util.getExecService().execute(runner);
        }
    }

    @Override
    public void layout() {
        int padding = 2;
        sp.setPosition(getInnerX() + padding, getInnerY() + padding);
        int width = getInnerWidth() - 2 * padding;
        // Clamps to zero when the panel is smaller than twice the padding.
        if (width < 0) {
            width = 0;
        }
        int height = getInnerHeight() - 2 * padding;
        if (height < 0) {
            height = 0;
        }
        sp.setSize(width, height);
    }

    static class HTTPRunner implements Runnable {

        public HTTPRunner() {
        }

        @Override
        public void run() {
            try {
                URL url = new URL(SystemSettings.getNewsURL());
                HttpURLConnection uc = (HttpURLConnection) url.openConnection();
                StringBuilder sb = new StringBuilder();
                try {
                    uc.setRequestMethod("GET");
                    InputStream is = uc.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                    try {
                        String line;
                        // readLine drops line terminators and lines are appended without
                        // separators, so the text of adjacent lines is joined directly.
                        while((line = reader.readLine()) != null) {
                            sb.append(line);
                        }
                    } finally {
                        reader.close();
                    }
                } finally {
                    uc.disconnect();
                }

                log.debug("News loading complete.");

                String newsText = sb.toString();

                // Fix list markup to work with twl.
                newsText = newsText.replaceAll("<li>([^<]*)</li>", " - $1<br/>");

                // Style bold.
                newsText = newsText.replaceAll("<strong>", "<span style=\"font-family: bold\">");
                newsText = newsText.replaceAll("</strong>", "</span>");

                setText(newsText);
            } catch (Exception e) {
                log.error("Unable to retrieve news.", e);
                // Any exception, from the connection or the reading, replaces the placeholder with
                // this fixed explanation.
                setText("<p>Unable to retrieve news.</p><p>This may be because the Solar War site is down or because there is a problem with your internet connection.</p><p>Whatever the reason, do not worry. This will not affect the game in any way.</p>");
            }
        }
    }
}
