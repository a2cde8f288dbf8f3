// Stand-in for the TWL GUI library (de.matthiasmann.twl), written from this project's calls.
package de.matthiasmann.twl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import de.matthiasmann.twl.renderer.Font;
import de.matthiasmann.twl.renderer.lwjgl.LWJGLRenderer;
import de.matthiasmann.twl.textarea.Style;
import de.matthiasmann.twl.textarea.StyleAttribute;
import de.matthiasmann.twl.textarea.TextAreaModel;

/**
 * Shows a {@link TextAreaModel} (read through its iterator) word-wrapped to the widget's inner
 * width. "\n" breaks lines; PREFORMATTED text is not wrapped; BREAKWORD breaks words wider
 * than the area. Fonts named by FONT_FAMILY come from the theme; links call the callbacks.
 */
public class TextArea extends Widget {

    /** Told when a link is clicked. */
    public interface Callback {
        void handleLinkClicked(String href);
    }

    /** A laid-out piece of text. */
    private static final class Fragment {
        int x;
        int y;
        int width;
        int height;
        String text;
        Font font;
        Color color;
        String href;
    }

    private final Runnable modelCallback = new Runnable() {
        @Override
        public void run() {
            modelChanged();
        }
    };
    private final List<Callback> callbacks = new ArrayList<Callback>();
    private TextAreaModel model;
    private ThemeInfo themeInfo;
    private Font font;
    private Color textColor;
    private Color linkColor;
    private final Map<String, Font> namedFonts = new HashMap<String, Font>();

    private List<Fragment> fragments = new ArrayList<Fragment>();
    private int layoutWidth = -1;
    private int layoutHeight;
    private int naturalWidth = -1;

    public TextArea() {
        setTheme("textarea");
    }

    public TextArea(TextAreaModel model) {
        this();
        setModel(model);
    }

    public void setModel(TextAreaModel model) {
        if (this.model != null) {
            this.model.removeCallback(modelCallback);
        }
        this.model = model;
        if (model != null) {
            model.addCallback(modelCallback);
        }
        modelChanged();
    }

    /** The stand-in's styling is built in; kept for the callers. */
    public void setDefaultStyleSheet() {
    }

    public void addCallback(Callback cb) {
        callbacks.add(cb);
    }

    private void modelChanged() {
        layoutWidth = -1;
        naturalWidth = -1;
        invalidateLayout();
    }

    @Override
    protected void applyTheme(ThemeInfo themeInfo) {
        super.applyTheme(themeInfo);
        this.themeInfo = themeInfo;
        font = themeInfo.getParameterValue("font", false, Font.class);
        textColor = themeInfo.getParameterValue("textColor", false, Color.class);
        linkColor = themeInfo.getParameterValue("linkColor", false, Color.class,
                new Color((byte) 0x80, (byte) 0xc0, (byte) 0xff, (byte) 0xff));
        namedFonts.clear();
        modelChanged();
    }

    private Font fontFor(Style style) {
        String name = style.get(StyleAttribute.FONT_FAMILY);
        if (name == null || themeInfo == null) {
            return font;
        }
        Font f = namedFonts.get(name);
        if (f == null) {
            f = themeInfo.getFont(name);
            namedFonts.put(name, f);
        }
        return f;
    }

    private static boolean isSet(Style style, StyleAttribute<Boolean> attr) {
        Boolean b = style.get(attr);
        return b != null && b;
    }

    /** Lays the model out for the given width (Integer.MAX_VALUE = no wrapping). */
    private List<Fragment> layoutText(int width, int[] sizeOut) {
        List<Fragment> result = new ArrayList<Fragment>();
        int maxRight = 0;
        if (model == null || font == null) {
            sizeOut[0] = 0;
            sizeOut[1] = 0;
            return result;
        }
        if (width <= 0) {
            width = Integer.MAX_VALUE / 2;
        }
        int y = 0;
        int x = 0;
        int lineStart = 0;
        int lineHeight = 0;
        List<Fragment> line = new ArrayList<Fragment>();
        for (TextAreaModel.Element e : model) {
            // Any element that is not a TextElement is skipped here, along with anything nested
            // inside it; TWL's TextArea also lays out images, widgets and container elements with
            // their contents.
            if (!(e instanceof TextAreaModel.TextElement)) {
                continue;
            }
            Style style = e.getStyle();
            String text = ((TextAreaModel.TextElement) e).getText();
            Font f = fontFor(style);
            Color color = style.get(StyleAttribute.COLOR);
            String href = style.get(StyleAttribute.HREF);
            Integer margin = style.get(StyleAttribute.MARGIN_LEFT);
            int indent = margin == null ? 0 : margin;
            boolean pre = isSet(style, StyleAttribute.PREFORMATTED);
            boolean breakWord = isSet(style, StyleAttribute.BREAKWORD);
            if (line.isEmpty() && x == lineStart) {
                lineStart = indent;
                x = indent;
            }
            int pos = 0;
            while (pos < text.length()) {
                char c = text.charAt(pos);
                if (c == '\n') {
                    maxRight = Math.max(maxRight, x);
                    y += finishLine(line, y, Math.max(lineHeight, f.getLineHeight()));
                    lineHeight = 0;
                    lineStart = indent;
                    x = indent;
                    pos++;
                    continue;
                }
                int end = pos;
                if (pre) {
                    while (end < text.length() && text.charAt(end) != '\n') {
                        end++;
                    }
                } else if (c == ' ') {
                    end = pos + 1;
                } else {
                    while (end < text.length() && text.charAt(end) != ' ' && text.charAt(end) != '\n') {
                        end++;
                    }
                }
                String token = text.substring(pos, end);
                pos = end;
                if (!pre && token.equals(" ") && x == lineStart) {
                    continue;
                }
                int w = f.computeTextWidth(token);
                if (!pre && x + w > width && x > lineStart && !token.equals(" ")) {
                    maxRight = Math.max(maxRight, x);
                    y += finishLine(line, y, lineHeight);
                    lineHeight = 0;
                    x = lineStart;
                }
                if (breakWord && !pre && w > width - x && token.length() > 1) {
                    // split the word at the widest prefix that fits
                    int cut = 1;
                    while (cut < token.length()
                            && f.computeTextWidth(token.substring(0, cut + 1)) <= width - x) {
                        cut++;
                    }
                    pos -= token.length() - cut;
                    token = token.substring(0, cut);
                    w = f.computeTextWidth(token);
                }
                Fragment frag = new Fragment();
                frag.x = x;
                frag.width = w;
                frag.height = f.getLineHeight();
                frag.text = token;
                frag.font = f;
                frag.color = color;
                frag.href = href;
                line.add(frag);
                result.add(frag);
                lineHeight = Math.max(lineHeight, f.getLineHeight());
                x += w;
                if (breakWord && !pre && x >= width && pos < text.length()
                        && text.charAt(pos) != ' ' && text.charAt(pos) != '\n') {
                    maxRight = Math.max(maxRight, x);
                    y += finishLine(line, y, lineHeight);
                    lineHeight = 0;
                    x = lineStart;
                }
            }
        }
        maxRight = Math.max(maxRight, x);
        if (!line.isEmpty()) {
            y += finishLine(line, y, lineHeight);
        }
        sizeOut[0] = maxRight;
        sizeOut[1] = y;
        return result;
    }

    /** Places the fragments of a line at y; returns the line height. */
    private static int finishLine(List<Fragment> line, int y, int lineHeight) {
        for (Fragment f : line) {
            f.y = y + (lineHeight - f.height);
        }
        line.clear();
        return lineHeight;
    }

    private int getNaturalWidth() {
        if (naturalWidth < 0) {
            int[] size = new int[2];
            layoutText(Integer.MAX_VALUE / 2, size);
            naturalWidth = size[0];
        }
        return naturalWidth;
    }

    private void ensureLayout(int width) {
        if (width != layoutWidth) {
            int[] size = new int[2];
            fragments = layoutText(width, size);
            layoutWidth = width;
            layoutHeight = size[1];
        }
    }

    /**
     * The width to wrap at: the minimum width if one was set (callers fix the wrap width with
     * setMinSize), else the unwrapped width of the text, at most the maximum width.
     */
    @Override
    public int getPreferredInnerWidth() {
        int border = getBorderLeft() + getBorderRight();
        int minInner = getMinWidth() - border;
        if (minInner > 0) {
            return minInner;
        }
        int w = getNaturalWidth();
        int max = getMaxWidth() - border;
        return Math.max(0, Math.min(w, max));
    }

    /** A new width changes the wrapped height, so the parents lay out again. */
    @Override
    protected void sizeChanged() {
        if (getInnerWidth() != layoutWidth) {
            invalidateLayout();
        } else {
            invalidateLayoutLocally();
        }
    }

    /** The height of the text wrapped to the current width (or the preferred width). */
    @Override
    public int getPreferredInnerHeight() {
        int w = getInnerWidth() > 0 ? getInnerWidth() : getPreferredInnerWidth();
        ensureLayout(w);
        return layoutHeight;
    }

    /** The maximum size limits the wrap width only: the whole wrapped text stays the preferred height. */
    @Override
    public int getPreferredHeight() {
        return Math.max(getMinHeight(), getPreferredInnerHeight() + getBorderVertical());
    }

    @Override
    protected void layout() {
        ensureLayout(getInnerWidth());
    }

    @Override
    protected void paintWidget(GUI gui) {
        ensureLayout(getInnerWidth());
        LWJGLRenderer renderer = gui.getRenderer();
        int ox = getInnerX();
        int oy = getInnerY();
        int screenH = gui.getHeight();
        for (Fragment f : fragments) {
            int fy = oy + f.y;
            if (fy + f.height < 0 || fy > screenH || f.text.equals(" ")) {
                continue;
            }
            Color c = f.href != null ? linkColor : (f.color != null ? f.color : textColor);
            if (c != null) {
                renderer.pushGlobalTintColor(c.getRedFloat(), c.getGreenFloat(), c.getBlueFloat(),
                        c.getAlphaFloat());
            }
            f.font.drawText(getAnimationState(), ox + f.x, fy, f.text);
            if (c != null) {
                renderer.popGlobalTintColor();
            }
        }
    }

    @Override
    protected boolean handleEvent(Event evt) {
        if (super.handleEvent(evt)) {
            return true;
        }
        if (callbacks.isEmpty() || !evt.isMouseEvent()) {
            return false;
        }
        String href = linkAt(evt.getMouseX(), evt.getMouseY());
        if (href == null) {
            return false;
        }
        if (evt.getType() == Event.Type.MOUSE_CLICKED && evt.getMouseButton() == Event.MOUSE_LBUTTON) {
            for (Callback cb : new ArrayList<Callback>(callbacks)) {
                cb.handleLinkClicked(href);
            }
            return true;
        }
        return evt.getType() == Event.Type.MOUSE_BTNDOWN || evt.getType() == Event.Type.MOUSE_BTNUP;
    }

    private String linkAt(int mx, int my) {
        int x = mx - getInnerX();
        int y = my - getInnerY();
        for (Fragment f : fragments) {
            if (f.href != null && x >= f.x && x < f.x + f.width && y >= f.y && y < f.y + f.height) {
                return f.href;
            }
        }
        return null;
    }
}
