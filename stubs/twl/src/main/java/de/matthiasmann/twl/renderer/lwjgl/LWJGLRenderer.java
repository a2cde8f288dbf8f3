// Stand-in for the TWL GUI library (de.matthiasmann.twl), written from this project's calls.
package de.matthiasmann.twl.renderer.lwjgl;

import java.util.ArrayList;
import java.util.Map;

import org.lwjgl.LWJGLException;
import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.GL11;

import de.matthiasmann.twl.Color;
import de.matthiasmann.twl.Rect;
import de.matthiasmann.twl.renderer.Font;

/**
 * Draws the GUI with immediate-mode GL11 in screen pixels (origin top left): flat colour
 * rectangles and text. Keeps a stack of global tint colours (multiplied together) and a stack
 * of clip rectangles (intersected, applied with glScissor).
 */
public class LWJGLRenderer {

    /** A stack of intersected clip rectangles. */
    public static class ClipStack {

        private final ArrayList<int[]> rects = new ArrayList<int[]>();

        void push(int x, int y, int w, int h) {
            if (!rects.isEmpty()) {
                int[] top = rects.get(rects.size() - 1);
                int x2 = Math.min(x + w, top[0] + top[2]);
                int y2 = Math.min(y + h, top[1] + top[3]);
                x = Math.max(x, top[0]);
                y = Math.max(y, top[1]);
                w = Math.max(0, x2 - x);
                h = Math.max(0, y2 - y);
            }
            rects.add(new int[] { x, y, w, h });
        }

        void pop() {
            rects.remove(rects.size() - 1);
        }

        boolean isEmpty() {
            return rects.isEmpty();
        }

        int[] top() {
            return rects.get(rects.size() - 1);
        }

        void clear() {
            rects.clear();
        }

        /** Fills in the current clip rectangle; false if nothing is clipped. */
        public boolean getClipRect(Rect rect) {
            if (rects.isEmpty()) {
                return false;
            }
            int[] r = top();
            rect.set(r[0], r[1], r[2], r[3]);
            return true;
        }
    }

    protected Rect clipRectTemp = new Rect();
    protected ClipStack clipStack = new ClipStack();

    private int viewportX;
    private int viewportY;
    private int viewportWidth = -1;
    private int viewportHeight = -1;

    private final ArrayList<float[]> tintStack = new ArrayList<float[]>();
    private float[] tint = { 1f, 1f, 1f, 1f };

    /** Needs the LWJGL Display (GL context) to exist when it draws. */
    public LWJGLRenderer() throws LWJGLException {
    }

    /** The screen area the GUI draws to; by default the whole Display. */
    public void setViewport(int x, int y, int width, int height) {
        viewportX = x;
        viewportY = y;
        viewportWidth = width;
        viewportHeight = height;
    }

    /** Told by the GUI where the mouse is each frame (the stand-in draws no cursor itself). */
    public void setMousePosition(int x, int y) {
    }

    private int getViewportWidth() {
        return viewportWidth >= 0 ? viewportWidth : Display.getWidth();
    }

    private int getViewportHeight() {
        return viewportHeight >= 0 ? viewportHeight : Display.getHeight();
    }

    /** Multiplies all GUI drawing by this colour until the matching pop. */
    public void pushGlobalTintColor(float r, float g, float b, float a) {
        tintStack.add(tint);
        tint = new float[] { tint[0] * r, tint[1] * g, tint[2] * b, tint[3] * a };
    }

    public void popGlobalTintColor() {
        tint = tintStack.remove(tintStack.size() - 1);
    }

    float[] getTint() {
        return tint;
    }

    /** Limits drawing to the rectangle (intersected with the current clip) until clipLeave. */
    public void clipEnter(int x, int y, int w, int h) {
        clipStack.push(x, y, w, h);
        applyClip();
    }

    public void clipLeave() {
        clipStack.pop();
        applyClip();
    }

    private void applyClip() {
        if (clipStack.isEmpty()) {
            GL11.glDisable(GL11.GL_SCISSOR_TEST);
        } else {
            int[] r = clipStack.top();
            GL11.glEnable(GL11.GL_SCISSOR_TEST);
            GL11.glScissor(viewportX + r[0], viewportY + getViewportHeight() - (r[1] + r[3]),
                    r[2], r[3]);
        }
    }

    /**
     * Stand-in internal, called by the GUI before painting: 2D projection over the viewport
     * (y down), alpha blending, GL_TEXTURE_2D on, tint and clip stacks reset.
     */
    public void startRendering() {
        int w = getViewportWidth();
        int h = getViewportHeight();
        GL11.glViewport(viewportX, viewportY, w, h);
        GL11.glMatrixMode(GL11.GL_PROJECTION);
        GL11.glLoadIdentity();
        GL11.glOrtho(0, w, h, 0, -1, 1);
        GL11.glMatrixMode(GL11.GL_MODELVIEW);
        GL11.glLoadIdentity();
        GL11.glDisable(GL11.GL_DEPTH_TEST);
        GL11.glEnable(GL11.GL_TEXTURE_2D);
        GL11.glEnable(GL11.GL_BLEND);
        GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
        GL11.glColor4f(1f, 1f, 1f, 1f);
        tintStack.clear();
        tint = new float[] { 1f, 1f, 1f, 1f };
        clipStack.clear();
        GL11.glDisable(GL11.GL_SCISSOR_TEST);
    }

    /** Stand-in internal, called by the GUI after painting. */
    public void endRendering() {
        clipStack.clear();
        GL11.glDisable(GL11.GL_SCISSOR_TEST);
        GL11.glColor4f(1f, 1f, 1f, 1f);
    }

    /** Stand-in internal: fills a rectangle with a colour (times the tint). */
    public void fillRect(int x, int y, int w, int h, Color c) {
        GL11.glDisable(GL11.GL_TEXTURE_2D);
        GL11.glColor4f(c.getRedFloat() * tint[0], c.getGreenFloat() * tint[1],
                c.getBlueFloat() * tint[2], c.getAlphaFloat() * tint[3]);
        GL11.glBegin(GL11.GL_QUADS);
        GL11.glVertex2f(x, y);
        GL11.glVertex2f(x, y + h);
        GL11.glVertex2f(x + w, y + h);
        GL11.glVertex2f(x + w, y);
        GL11.glEnd();
        GL11.glColor4f(1f, 1f, 1f, 1f);
        GL11.glEnable(GL11.GL_TEXTURE_2D);
    }

    /**
     * Stand-in internal, used by the theme manager: a font drawn from the given AWT font in the
     * given colour, or in the colour of the first listed animation state that is on.
     */
    public Font createFont(java.awt.Font awtFont, Color color, Map<String, Color> stateColors) {
        return new AWTFont(this, awtFont, color, stateColors);
    }
}
