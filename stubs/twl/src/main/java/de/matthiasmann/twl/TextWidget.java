// Stand-in for the TWL GUI library (de.matthiasmann.twl), written from this project's calls.
package de.matthiasmann.twl;

import java.util.HashMap;
import java.util.Map;

import de.matthiasmann.twl.renderer.AnimationState.StateKey;
import de.matthiasmann.twl.renderer.Font;
import de.matthiasmann.twl.renderer.lwjgl.LWJGLRenderer;

/**
 * A widget that shows a text (one or more lines) in the theme's font, placed by its alignment.
 * The theme's "textColor" (and "textColor.&lt;state&gt;") tints the font.
 */
public class TextWidget extends Widget {

    private Font font;
    private String text = "";
    private String[] lines = { "" };
    private Alignment alignment = Alignment.TOPLEFT;
    private Color textColor;
    private final Map<StateKey, Color> stateTextColors = new HashMap<StateKey, Color>();

    public TextWidget() {
    }

    public void setFont(Font font) {
        this.font = font;
        invalidateLayout();
    }

    public Font getFont() {
        return font;
    }

    /** Sets the shown text; "\n" starts a new line. */
    void setCharSequence(String text) {
        setCharSequence(text, true);
    }

    void setCharSequence(String text, boolean relayout) {
        if (text == null) {
            text = "";
        }
        if (!text.equals(this.text)) {
            this.text = text;
            this.lines = text.split("\n", -1);
            if (relayout) {
                invalidateLayout();
            }
        }
    }

    String getCharSequence() {
        return text;
    }

    public Alignment getAlignment() {
        return alignment;
    }

    public void setAlignment(Alignment alignment) {
        // A null alignment becomes TOPLEFT in this stub, whereas TWL's TextWidget throws a
        // NullPointerException.
        this.alignment = alignment == null ? Alignment.TOPLEFT : alignment;
    }

    @Override
    protected void applyTheme(ThemeInfo themeInfo) {
        super.applyTheme(themeInfo);
        setFont(themeInfo.getParameterValue("font", false, Font.class));
        textColor = themeInfo.getParameterValue("textColor", false, Color.class);
        stateTextColors.clear();
        Alignment a = themeInfo.getParameterValue("textAlignment", false, Alignment.class);
        if (a != null) {
            setAlignment(a);
        }
    }

    public int computeTextWidth() {
        if (font == null) {
            return 0;
        }
        int w = 0;
        for (String line : lines) {
            w = Math.max(w, font.computeTextWidth(line));
        }
        return w;
    }

    public int computeTextHeight() {
        if (font == null || text.length() == 0) {
            return 0;
        }
        return lines.length * font.getLineHeight();
    }

    protected int computeTextX() {
        return getInnerX() + alignment.computePositionX(getInnerWidth(), computeTextWidth());
    }

    protected int computeTextY() {
        return getInnerY() + alignment.computePositionY(getInnerHeight(), computeTextHeight());
    }

    @Override
    public int getPreferredInnerWidth() {
        return Math.max(super.getPreferredInnerWidth(), computeTextWidth());
    }

    @Override
    public int getPreferredInnerHeight() {
        return Math.max(super.getPreferredInnerHeight(), computeTextHeight());
    }

    @Override
    protected void paintWidget(GUI gui) {
        paintText(gui);
    }

    void paintText(GUI gui) {
        if (font == null || text.length() == 0) {
            return;
        }
        Color c = stateColor("textColor", textColor, stateTextColors);
        float alpha = isEnabled() ? 1f : 0.5f;
        LWJGLRenderer renderer = gui.getRenderer();
        if (c != null) {
            renderer.pushGlobalTintColor(c.getRedFloat(), c.getGreenFloat(), c.getBlueFloat(),
                    c.getAlphaFloat() * alpha);
        } else {
            renderer.pushGlobalTintColor(1f, 1f, 1f, alpha);
        }
        try {
            int x = computeTextX();
            int y = computeTextY();
            int blockWidth = computeTextWidth();
            for (String line : lines) {
                int lx = x + alignment.computePositionX(blockWidth, font.computeTextWidth(line));
                font.drawText(getAnimationState(), lx, y, line);
                y += font.getLineHeight();
            }
        } finally {
            renderer.popGlobalTintColor();
        }
    }
}
