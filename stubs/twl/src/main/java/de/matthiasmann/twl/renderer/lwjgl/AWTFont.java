// Stand-in for the TWL GUI library (de.matthiasmann.twl), written from this project's calls.
package de.matthiasmann.twl.renderer.lwjgl;

import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.util.Map;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

import de.matthiasmann.twl.Color;
import de.matthiasmann.twl.renderer.AnimationState;
import de.matthiasmann.twl.renderer.AnimationState.StateKey;
import de.matthiasmann.twl.renderer.Font;

/**
 * A font whose glyphs (ASCII 32..126 and Latin-1 160..255) are drawn once from a java.awt.Font
 * into one GL texture (white, coverage in alpha) and then drawn as textured quads tinted with
 * the font colour (or a state's colour, if that animation state is on) and the renderer's tint.
 */
final class AWTFont implements Font {

    private static final int FIRST_LOW = 32;
    private static final int LAST_LOW = 126;
    private static final int FIRST_HIGH = 160;
    private static final int LAST_HIGH = 255;

    private final LWJGLRenderer renderer;
    private final java.awt.Font awtFont;
    private final Color color;
    private final StateKey[] stateKeys;
    private final Color[] stateColors;
    private final int[] advance = new int[256];
    private final int lineHeight;
    private final int baseLine;
    private final int cellWidth;
    private final int cellHeight;
    private final int columns;

    private int texture;
    private int texWidth;
    private int texHeight;

    AWTFont(LWJGLRenderer renderer, java.awt.Font awtFont, Color color,
            Map<String, Color> stateColorMap) {
        this.renderer = renderer;
        this.awtFont = awtFont;
        this.color = color == null ? Color.WHITE : color;
        int n = stateColorMap == null ? 0 : stateColorMap.size();
        stateKeys = new StateKey[n];
        stateColors = new Color[n];
        if (n > 0) {
            int i = 0;
            for (Map.Entry<String, Color> e : stateColorMap.entrySet()) {
                stateKeys[i] = StateKey.get(e.getKey());
                stateColors[i++] = e.getValue();
            }
        }
        FontMetrics fm = metrics();
        int maxAdvance = 1;
        for (int c = 0; c < 256; c++) {
            if (hasGlyph(c)) {
                advance[c] = fm.charWidth((char) c);
                maxAdvance = Math.max(maxAdvance, advance[c]);
            }
        }
        lineHeight = fm.getHeight();
        baseLine = fm.getAscent();
        cellWidth = maxAdvance + 4;
        cellHeight = lineHeight + 2;
        columns = 16;
    }

    private FontMetrics metrics() {
        BufferedImage img = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setFont(awtFont);
        FontMetrics fm = g.getFontMetrics();
        g.dispose();
        return fm;
    }

    private static boolean hasGlyph(int c) {
        return (c >= FIRST_LOW && c <= LAST_LOW) || (c >= FIRST_HIGH && c <= LAST_HIGH);
    }

    private static int slot(int c) {
        return c <= LAST_LOW ? c - FIRST_LOW : (LAST_LOW - FIRST_LOW + 1) + (c - FIRST_HIGH);
    }

    private static int pow2(int n) {
        int p = 1;
        while (p < n) {
            p <<= 1;
        }
        return p;
    }

    /** Draws the glyphs into a texture, on first use (a GL context must exist). */
    private void buildTexture() {
        int slots = (LAST_LOW - FIRST_LOW + 1) + (LAST_HIGH - FIRST_HIGH + 1);
        int rows = (slots + columns - 1) / columns;
        texWidth = pow2(columns * cellWidth);
        texHeight = pow2(rows * cellHeight);
        BufferedImage img = new BufferedImage(texWidth, texHeight, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setFont(awtFont);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(java.awt.Color.WHITE);
        for (int c = 0; c < 256; c++) {
            if (hasGlyph(c)) {
                int s = slot(c);
                int x = (s % columns) * cellWidth + 2;
                int y = (s / columns) * cellHeight + 1 + baseLine;
                g.drawString(String.valueOf((char) c), x, y);
            }
        }
        g.dispose();
        int[] argb = img.getRGB(0, 0, texWidth, texHeight, null, 0, texWidth);
        ByteBuffer buf = BufferUtils.createByteBuffer(texWidth * texHeight * 4);
        for (int p : argb) {
            buf.put((byte) 255).put((byte) 255).put((byte) 255).put((byte) (p >>> 24));
        }
        buf.flip();
        texture = GL11.glGenTextures();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA, texWidth, texHeight, 0,
                GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, buf);
    }

    private int glyphOf(char ch) {
        int c = ch;
        return (c < 256 && hasGlyph(c)) ? c : '?';
    }

    @Override
    public int getLineHeight() {
        return lineHeight;
    }

    @Override
    public int getBaseLine() {
        return baseLine;
    }

    @Override
    public int computeTextWidth(String text) {
        int w = 0;
        for (int i = 0; i < text.length(); i++) {
            w += advance[glyphOf(text.charAt(i))];
        }
        return w;
    }

    @Override
    public int drawText(AnimationState as, int x, int y, String text) {
        if (texture == 0) {
            buildTexture();
        }
        float[] tint = renderer.getTint();
        Color color = this.color;
        if (as != null) {
            for (int i = 0; i < stateKeys.length; i++) {
                if (as.getAnimationState(stateKeys[i])) {
                    color = stateColors[i];
                    break;
                }
            }
        }
        GL11.glEnable(GL11.GL_TEXTURE_2D);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
        GL11.glColor4f(color.getRedFloat() * tint[0], color.getGreenFloat() * tint[1],
                color.getBlueFloat() * tint[2], color.getAlphaFloat() * tint[3]);
        float tw = (float) cellWidth / texWidth;
        float th = (float) cellHeight / texHeight;
        int penX = x;
        GL11.glBegin(GL11.GL_QUADS);
        for (int i = 0; i < text.length(); i++) {
            int c = glyphOf(text.charAt(i));
            if (c != ' ') {
                int s = slot(c);
                float u = (float) ((s % columns) * cellWidth) / texWidth;
                float v = (float) ((s / columns) * cellHeight) / texHeight;
                int qx = penX - 2;
                int qy = y - 1;
                GL11.glTexCoord2f(u, v);
                GL11.glVertex2f(qx, qy);
                GL11.glTexCoord2f(u, v + th);
                GL11.glVertex2f(qx, qy + cellHeight);
                GL11.glTexCoord2f(u + tw, v + th);
                GL11.glVertex2f(qx + cellWidth, qy + cellHeight);
                GL11.glTexCoord2f(u + tw, v);
                GL11.glVertex2f(qx + cellWidth, qy);
            }
            penX += advance[c];
        }
        GL11.glEnd();
        GL11.glColor4f(1f, 1f, 1f, 1f);
        return penX - x;
    }
}
