// Stand-in for the TWL GUI library (de.matthiasmann.twl), written from this project's calls.
package de.matthiasmann.twl.textarea;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import de.matthiasmann.twl.Color;

/**
 * A model built from simple HTML: &lt;p&gt;, &lt;div&gt;, &lt;br/&gt;, &lt;span&gt; (style
 * "font-family: name; color: #rrggbb" or class = font name), &lt;b&gt;/&lt;strong&gt; (font
 * "bold"), &lt;em&gt;/&lt;i&gt; (font "italic"), &lt;a href&gt; (links), &lt;ul&gt;/&lt;ol&gt;
 * &lt;li&gt; (indented bullets), &lt;img&gt; (its alt text), the common entities. Other tags
 * are ignored; whitespace is collapsed.
 */
public class HTMLTextAreaModel implements TextAreaModel {

    private static final int LIST_INDENT = 16;

    private final List<Runnable> callbacks = new ArrayList<Runnable>();
    private List<Element> elements = new ArrayList<Element>();

    public HTMLTextAreaModel() {
    }

    /** Replaces the content with the parsed HTML. */
    public void setHtml(String html) {
        elements = new Parser(html == null ? "" : html).parse();
        for (Runnable cb : new ArrayList<Runnable>(callbacks)) {
            cb.run();
        }
    }

    @Override
    public Iterator<Element> iterator() {
        return elements.iterator();
    }

    @Override
    public void addCallback(Runnable cb) {
        callbacks.add(cb);
    }

    @Override
    public void removeCallback(Runnable cb) {
        callbacks.remove(cb);
    }

    private static final class Parser {

        private final String html;
        private final List<Element> out = new ArrayList<Element>();
        private final List<String> tagStack = new ArrayList<String>();
        private final List<Style> styleStack = new ArrayList<Style>();
        private final StringBuilder pending = new StringBuilder();
        private boolean atLineStart = true;
        private boolean lastWasSpace = true;
        private int listDepth;

        Parser(String html) {
            this.html = html;
            styleStack.add(new Style());
        }

        private Style style() {
            return styleStack.get(styleStack.size() - 1);
        }

        List<Element> parse() {
            int i = 0;
            int n = html.length();
            while (i < n) {
                char c = html.charAt(i);
                if (c == '<') {
                    if (html.startsWith("<!--", i)) {
                        int end = html.indexOf("-->", i + 4);
                        i = end < 0 ? n : end + 3;
                        continue;
                    }
                    int end = html.indexOf('>', i);
                    if (end > i + 1 && Character.isLetter(html.charAt(i + 1))
                            || end > i + 2 && html.charAt(i + 1) == '/') {
                        tag(html.substring(i + 1, end));
                        i = end + 1;
                        continue;
                    }
                    text("<");
                    i++;
                } else if (c == '&') {
                    int end = html.indexOf(';', i);
                    String ent = end > i && end - i < 10 ? html.substring(i + 1, end) : null;
                    String decoded = ent == null ? null : entity(ent);
                    if (decoded != null) {
                        text(decoded);
                        i = end + 1;
                    } else {
                        text("&");
                        i++;
                    }
                } else {
                    int next = i;
                    while (next < n && html.charAt(next) != '<' && html.charAt(next) != '&') {
                        next++;
                    }
                    text(html.substring(i, next));
                    i = next;
                }
            }
            flush();
            return out;
        }

        private static String entity(String e) {
            if (e.equals("amp")) {
                return "&";
            } else if (e.equals("lt")) {
                return "<";
            } else if (e.equals("gt")) {
                return ">";
            } else if (e.equals("quot")) {
                return "\"";
            } else if (e.equals("apos")) {
                return "'";
            } else if (e.equals("nbsp")) {
                return "\u00a0";
            } else if (e.startsWith("#")) {
                try {
                    int cp = e.startsWith("#x") || e.startsWith("#X")
                            ? Integer.parseInt(e.substring(2), 16)
                            : Integer.parseInt(e.substring(1));
                    return new String(Character.toChars(cp));
                } catch (IllegalArgumentException ex) {
                    return null;
                }
            }
            return null;
        }

        /** Appends text with whitespace collapsed. */
        private void text(String s) {
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (Character.isWhitespace(c)) {
                    if (!lastWasSpace && !atLineStart) {
                        pending.append(' ');
                        lastWasSpace = true;
                    }
                } else {
                    pending.append(c);
                    lastWasSpace = false;
                    atLineStart = false;
                }
            }
        }

        private void flush() {
            if (pending.length() > 0) {
                // The parsed content comes out as a flat list of text elements, one per style run,
                // with line breaks kept as '\n' inside the text; TWL's own model builds nested
                // paragraph, block and list elements instead.
                out.add(new TextElement(style(), pending.toString()));
                pending.setLength(0);
            }
        }

        private void newLine() {
            pending.append('\n');
            atLineStart = true;
            lastWasSpace = true;
        }

        private void ensureLineStart() {
            if (!atLineStart) {
                newLine();
            }
        }

        private void push(String name, Style s) {
            flush();
            tagStack.add(name);
            styleStack.add(s);
        }

        private void pop(String name) {
            int idx = tagStack.lastIndexOf(name);
            if (idx < 0) {
                return;
            }
            flush();
            while (tagStack.size() > idx) {
                tagStack.remove(tagStack.size() - 1);
                styleStack.remove(styleStack.size() - 1);
            }
        }

        private void tag(String content) {
            boolean closing = content.startsWith("/");
            if (closing) {
                content = content.substring(1);
            }
            boolean selfClosing = content.endsWith("/");
            if (selfClosing) {
                content = content.substring(0, content.length() - 1);
            }
            content = content.trim();
            int sp = 0;
            while (sp < content.length() && !Character.isWhitespace(content.charAt(sp))) {
                sp++;
            }
            String name = content.substring(0, sp).toLowerCase(Locale.ROOT);
            String attrs = content.substring(sp);
            boolean block = name.equals("p") || name.equals("div") || name.matches("h[1-6]");
            if (closing) {
                if (block || name.equals("li")) {
                    ensureLineStart();
                } else if (name.equals("ul") || name.equals("ol")) {
                    listDepth = Math.max(0, listDepth - 1);
                    ensureLineStart();
                }
                pop(name);
                return;
            }
            if (name.equals("br")) {
                newLine();
                return;
            }
            if (name.equals("img")) {
                // An img tag yields only its alt text, as ordinary text in the current style;
                // TWL's model makes an image element of it, drawn within the text.
                String alt = attribute(attrs, "alt");
                if (alt != null) {
                    text(alt);
                }
                return;
            }
            Style s = styled(style(), attrs);
            if (block) {
                ensureLineStart();
                if (name.startsWith("h")) {
                    s = s.with(StyleAttribute.FONT_FAMILY, "bold");
                }
            } else if (name.equals("b") || name.equals("strong")) {
                s = s.with(StyleAttribute.FONT_FAMILY, "bold");
            } else if (name.equals("i") || name.equals("em")) {
                s = s.with(StyleAttribute.FONT_FAMILY, "italic");
            } else if (name.equals("a")) {
                String href = attribute(attrs, "href");
                if (href != null) {
                    s = s.with(StyleAttribute.HREF, href);
                }
            } else if (name.equals("ul") || name.equals("ol")) {
                ensureLineStart();
                listDepth++;
            } else if (name.equals("li")) {
                ensureLineStart();
                s = s.with(StyleAttribute.MARGIN_LEFT, listDepth * LIST_INDENT);
            }
            if (!selfClosing) {
                push(name, s);
                if (name.equals("li")) {
                    // The bullet here is a literal "- " in the text and the indent a left margin
                    // of listDepth * LIST_INDENT; TWL's model makes list elements whose bullets
                    // come from the style.
                    text("- ");
                }
            }
        }

        /** Applies the style and class attributes of a tag. */
        private static Style styled(Style s, String attrs) {
            String cls = attribute(attrs, "class");
            if (cls != null && cls.trim().length() > 0) {
                // The class name is used directly as the font family; in TWL a class only selects
                // rules from the style sheet.
                s = s.with(StyleAttribute.FONT_FAMILY, cls.trim());
            }
            String css = attribute(attrs, "style");
            if (css != null) {
                for (String decl : css.split(";")) {
                    int colon = decl.indexOf(':');
                    if (colon < 0) {
                        continue;
                    }
                    String key = decl.substring(0, colon).trim().toLowerCase(Locale.ROOT);
                    String value = decl.substring(colon + 1).trim();
                    if (key.equals("font-family") || key.equals("font")) {
                        s = s.with(StyleAttribute.FONT_FAMILY, value);
                    } else if (key.equals("color")) {
                        Color c = Color.parserColor(value);
                        if (c != null) {
                            s = s.with(StyleAttribute.COLOR, c);
                        }
                    }
                }
            }
            return s;
        }

        /** The value of name="..." (or '...') in the attribute text, or null. */
        private static String attribute(String attrs, String name) {
            String lower = attrs.toLowerCase(Locale.ROOT);
            int from = 0;
            while (true) {
                int idx = lower.indexOf(name, from);
                if (idx < 0) {
                    return null;
                }
                from = idx + name.length();
                boolean startOk = idx == 0 || Character.isWhitespace(lower.charAt(idx - 1));
                int eq = from;
                while (eq < lower.length() && Character.isWhitespace(lower.charAt(eq))) {
                    eq++;
                }
                if (!startOk || eq >= lower.length() || lower.charAt(eq) != '=') {
                    continue;
                }
                int v = eq + 1;
                while (v < attrs.length() && Character.isWhitespace(attrs.charAt(v))) {
                    v++;
                }
                if (v >= attrs.length()) {
                    return "";
                }
                char q = attrs.charAt(v);
                if (q == '"' || q == '\'') {
                    int end = attrs.indexOf(q, v + 1);
                    return end < 0 ? attrs.substring(v + 1) : attrs.substring(v + 1, end);
                }
                int end = v;
                while (end < attrs.length() && !Character.isWhitespace(attrs.charAt(end))) {
                    end++;
                }
                return attrs.substring(v, end);
            }
        }
    }
}
