// Stand-in for the TWL GUI library (de.matthiasmann.twl), written from this project's calls.
package de.matthiasmann.twl.theme;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import de.matthiasmann.twl.Alignment;
import de.matthiasmann.twl.Border;
import de.matthiasmann.twl.Color;
import de.matthiasmann.twl.DebugHook;
import de.matthiasmann.twl.ThemeInfo;
import de.matthiasmann.twl.renderer.Font;
import de.matthiasmann.twl.renderer.MouseCursor;
import de.matthiasmann.twl.renderer.lwjgl.LWJGLRenderer;

/**
 * Reads a theme file of this form:
 *
 * <pre>
 * &lt;themes&gt;
 *   &lt;font name="normal" family="SansSerif" size="13" style="plain|bold|italic|bolditalic"
 *         color="#ffffff" color.error="#ff6060" default="true"/&gt;
 *   &lt;cursor name="dragCursor"/&gt;
 *   &lt;theme name="button" background="#303848" background.hover="#404a60"
 *          border="4" (or "top,left,bottom,right") textColor="#e0e0e0" font="normal"&gt;
 *     &lt;param name="editFieldHeight" type="int|color|string|boolean|font|cursor|border|alignment"
 *            value="20"/&gt;
 *     &lt;theme name="child" .../&gt;
 *   &lt;/theme&gt;
 * &lt;/themes&gt;
 * </pre>
 *
 * A font's "color.&lt;state&gt;" attributes colour text drawn while that animation state is on
 * (the first listed that is on wins). Attributes of a theme other than name are parameters:
 * "font" names a font, "border" is a border, "textAlignment" and "alignment" an Alignment,
 * "spacing" an int, "scroll" a boolean, names starting with "background" or "textColor" or
 * ending in "Color" are colours, anything else a string.
 * Widgets read "background", "background.&lt;state&gt;", "border", "font", "textColor",
 * "textColor.&lt;state&gt;" (and a few widget-specific ones). Nested themes are found by dotted
 * paths ("a.b"). Missing themes and parameters fall back to defaults and are reported to the
 * {@link DebugHook}.
 */
public class ThemeManager {

    private final Map<String, Font> fonts = new HashMap<String, Font>();
    private final Map<String, MouseCursor> cursors = new HashMap<String, MouseCursor>();
    private final Map<String, Theme> topLevel = new HashMap<String, Theme>();
    private final Map<String, ThemeInfo> resolved = new HashMap<String, ThemeInfo>();
    private Font defaultFont;

    private ThemeManager() {
    }

    /** Loads the theme file at the URL; fonts are made by the renderer. */
    public static ThemeManager createThemeManager(URL url, LWJGLRenderer renderer)
            throws IOException {
        if (url == null) {
            throw new IOException("no theme file");
        }
        Document doc;
        InputStream in = url.openStream();
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            doc = dbf.newDocumentBuilder().parse(in);
        } catch (ParserConfigurationException e) {
            throw new IOException(e);
        } catch (SAXException e) {
            throw new IOException("Unable to parse theme file " + url, e);
        } finally {
            in.close();
        }
        ThemeManager tm = new ThemeManager();
        tm.load(doc.getDocumentElement(), renderer, url);
        return tm;
    }

    private void load(Element root, LWJGLRenderer renderer, URL url) throws IOException {
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element)) {
                continue;
            }
            Element e = (Element) n;
            String tag = e.getTagName();
            String name = e.getAttribute("name");
            if ("font".equals(tag)) {
                Map<String, Color> stateColors = new LinkedHashMap<String, Color>();
                NamedNodeMap attrs = e.getAttributes();
                for (int i = 0; i < attrs.getLength(); i++) {
                    String an = attrs.item(i).getNodeName();
                    if (an.startsWith("color.")) {
                        stateColors.put(an.substring(6), parseColor(attrs.item(i).getNodeValue(), null));
                    }
                }
                // Each font here is built by the renderer from an AWT family, size and style, with
                // a base colour and per-state colours taken from the "color.<state>" attributes.
                // TWL's own theme manager instead loads bitmap font files that the theme file
                // names.
                Font f = renderer.createFont(parseAwtFont(e), parseColor(e.getAttribute("color"), Color.WHITE),
                        stateColors);
                fonts.put(name, f);
                if (defaultFont == null || "true".equals(e.getAttribute("default"))) {
                    defaultFont = f;
                }
            } else if ("cursor".equals(tag)) {
                // A cursor element carries no image in this stub, so every name maps to a
                // BlankCursor and the system cursor is never changed. TWL builds each theme cursor
                // from a theme image and a hotspot.
                cursors.put(name, new BlankCursor());
            }
        }
        if (defaultFont == null) {
            defaultFont = renderer.createFont(new java.awt.Font("SansSerif", java.awt.Font.PLAIN, 12),
                    Color.WHITE, null);
        }
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && "theme".equals(((Element) n).getTagName())) {
                Theme t = parseTheme((Element) n, "", url);
                topLevel.put(t.name, t);
            }
        }
    }

    private static java.awt.Font parseAwtFont(Element e) throws IOException {
        String family = e.hasAttribute("family") ? e.getAttribute("family") : "SansSerif";
        int size = e.hasAttribute("size") ? parseInt(e.getAttribute("size")) : 12;
        String s = e.getAttribute("style").toLowerCase(Locale.ROOT);
        int style = java.awt.Font.PLAIN;
        if (s.contains("bold")) {
            style |= java.awt.Font.BOLD;
        }
        if (s.contains("italic")) {
            style |= java.awt.Font.ITALIC;
        }
        return new java.awt.Font(family, style, size);
    }

    private static int parseInt(String s) throws IOException {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            throw new IOException("Not a number in theme file: " + s);
        }
    }

    private static Color parseColor(String s, Color def) throws IOException {
        if (s == null || s.length() == 0) {
            return def;
        }
        Color c = Color.parserColor(s);
        if (c == null) {
            throw new IOException("Not a colour in theme file: " + s);
        }
        return c;
    }

    private Theme parseTheme(Element e, String parentPath, URL url) throws IOException {
        String name = e.getAttribute("name");
        String path = parentPath.length() == 0 ? name : parentPath + "." + name;
        Theme t = new Theme(path, name);
        NamedNodeMap attrs = e.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            Node a = attrs.item(i);
            String an = a.getNodeName();
            if ("name".equals(an)) {
                continue;
            }
            t.params.put(an, parseValue(attributeType(an), a.getNodeValue()));
        }
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element)) {
                continue;
            }
            Element c = (Element) n;
            if ("param".equals(c.getTagName())) {
                t.params.put(c.getAttribute("name"),
                        parseValue(c.getAttribute("type"), c.getAttribute("value")));
            } else if ("theme".equals(c.getTagName())) {
                Theme child = parseTheme(c, path, url);
                t.children.put(child.name, child);
            }
        }
        return t;
    }

    private static String attributeType(String attr) {
        if (attr.equals("font")) {
            return "font";
        }
        if (attr.equals("border")) {
            return "border";
        }
        if (attr.equals("textAlignment") || attr.equals("alignment")) {
            return "alignment";
        }
        if (attr.equals("spacing")) {
            return "int";
        }
        if (attr.equals("scroll")) {
            return "boolean";
        }
        if (attr.startsWith("background") || attr.startsWith("textColor") || attr.endsWith("Color")) {
            return "color";
        }
        return "string";
    }

    private Object parseValue(String type, String value) throws IOException {
        if ("int".equals(type)) {
            return parseInt(value);
        } else if ("color".equals(type)) {
            return parseColor(value, null);
        } else if ("boolean".equals(type)) {
            return Boolean.valueOf(value.trim());
        } else if ("font".equals(type)) {
            Font f = fonts.get(value);
            if (f == null) {
                throw new IOException("Unknown font in theme file: " + value);
            }
            return f;
        } else if ("cursor".equals(type)) {
            MouseCursor c = cursors.get(value);
            return c != null ? c : new BlankCursor();
        } else if ("border".equals(type)) {
            String[] p = value.split(",");
            if (p.length == 1) {
                int b = parseInt(p[0]);
                return new Border(b, b, b, b);
            } else if (p.length == 4) {
                return new Border(parseInt(p[0]), parseInt(p[1]), parseInt(p[2]), parseInt(p[3]));
            }
            throw new IOException("Not a border in theme file: " + value);
        } else if ("alignment".equals(type)) {
            try {
                return Alignment.valueOf(value.trim().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException ex) {
                throw new IOException("Not an alignment in theme file: " + value);
            }
        } else if ("string".equals(type) || type == null || type.length() == 0) {
            return value;
        }
        throw new IOException("Unknown parameter type in theme file: " + type);
    }

    private Theme lookup(String path) {
        String[] parts = path.split("\\.");
        Theme t = topLevel.get(parts[0]);
        for (int i = 1; t != null && i < parts.length; i++) {
            t = t.children.get(parts[i]);
        }
        return t;
    }

    /** The theme at the dotted path ("gameinternal", "a.b"), or null (reported) if missing. */
    public ThemeInfo findThemeInfo(String path) {
        Theme t = lookup(path);
        if (t == null) {
            DebugHook.getDebugHook().missingTheme(path);
        }
        return t;
    }

    /**
     * Stand-in internal, used by widgets: the theme at the dotted path, else the same path with
     * leading parts dropped ("a.b.c", "b.c", "c"), else an empty theme (reported once) so
     * that every lookup falls back to its default.
     */
    public ThemeInfo resolveWidgetTheme(String path) {
        ThemeInfo info = resolved.get(path);
        if (info == null) {
            String p = path;
            while (info == null) {
                info = lookup(p);
                int dot = p.indexOf('.');
                if (dot < 0) {
                    break;
                }
                p = p.substring(dot + 1);
            }
            if (info == null) {
                DebugHook.getDebugHook().missingTheme(path);
                info = new Theme(path, path);
            }
            resolved.put(path, info);
        }
        return info;
    }

    /** A theme cursor; the stand-in leaves the system cursor as it is. */
    private static final class BlankCursor implements MouseCursor {
    }

    private final class Theme implements ThemeInfo {

        final String path;
        final String name;
        final Map<String, Object> params = new HashMap<String, Object>();
        final Map<String, Theme> children = new HashMap<String, Theme>();

        Theme(String path, String name) {
            this.path = path;
            this.name = name;
        }

        private void missing(String param) {
            DebugHook.getDebugHook().missingParameter(path, param);
        }

        @Override
        public Font getFont(String fontName) {
            Object v = params.get(fontName);
            if (v instanceof Font) {
                return (Font) v;
            }
            Font f = fonts.get(fontName);
            if (f != null) {
                return f;
            }
            missing(fontName);
            return defaultFont;
        }

        @Override
        public int getParameter(String paramName, int defaultValue) {
            Object v = params.get(paramName);
            if (v instanceof Integer) {
                return (Integer) v;
            }
            missing(paramName);
            return defaultValue;
        }

        @Override
        public MouseCursor getMouseCursor(String cursorName) {
            Object v = params.get(cursorName);
            if (v instanceof MouseCursor) {
                return (MouseCursor) v;
            }
            // Besides the theme's own parameters, the stub also checks the global cursor table. A
            // name that matches neither gives null and is reported as a missing parameter.
            MouseCursor c = cursors.get(cursorName);
            if (c == null) {
                missing(cursorName);
            }
            return c;
        }

        @Override
        public <V> V getParameterValue(String paramName, boolean warnIfNotPresent, Class<V> type) {
            return getParameterValue(paramName, warnIfNotPresent, type, null);
        }

        @Override
        public <V> V getParameterValue(String paramName, boolean warnIfNotPresent, Class<V> type,
                V defaultValue) {
            Object v = params.get(paramName);
            if (type.isInstance(v)) {
                return type.cast(v);
            }
            // For a theme with no "font" parameter, the stub returns the default font without
            // reporting anything. That default is the font marked default="true", else the first
            // font defined, else a plain 12-point SansSerif.
            if (v == null && type == Font.class && "font".equals(paramName)) {
                return type.cast(defaultFont);
            }
            if (warnIfNotPresent || v != null) {
                missing(paramName);
            }
            return defaultValue;
        }

        @Override
        public String toString() {
            return path;
        }
    }
}
