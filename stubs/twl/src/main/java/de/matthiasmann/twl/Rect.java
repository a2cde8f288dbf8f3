// Stand-in for the TWL GUI library (de.matthiasmann.twl), written from this project's calls.
package de.matthiasmann.twl;

/** A rectangle in screen pixels. */
public class Rect {

    private int x;
    private int y;
    private int width;
    private int height;

    public Rect() {
    }

    /** Used by the stand-in's renderer to fill in a clip rectangle. */
    public void set(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getRight() {
        return x + width;
    }

    public int getBottom() {
        return y + height;
    }
}
