// Stand-in for the TWL GUI library (de.matthiasmann.twl), written from this project's calls.
package de.matthiasmann.twl;

/** Widths of the four edges of a widget's border, in pixels. */
public class Border {

    private final int top;
    private final int left;
    private final int bottom;
    private final int right;

    public Border(int top, int left, int bottom, int right) {
        this.top = top;
        this.left = left;
        this.bottom = bottom;
        this.right = right;
    }

    public int getBorderTop() {
        return top;
    }

    public int getBorderLeft() {
        return left;
    }

    public int getBorderBottom() {
        return bottom;
    }

    public int getBorderRight() {
        return right;
    }
}
