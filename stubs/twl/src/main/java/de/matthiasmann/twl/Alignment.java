// Stand-in for the TWL GUI library (de.matthiasmann.twl), written from this project's calls.
package de.matthiasmann.twl;

/** Placement of something smaller inside a larger area. */
public enum Alignment {
    LEFT(0, 1),
    CENTER(1, 1),
    RIGHT(2, 1),
    TOP(1, 0),
    BOTTOM(1, 2),
    TOPLEFT(0, 0),
    TOPRIGHT(2, 0),
    BOTTOMLEFT(0, 2),
    BOTTOMRIGHT(2, 2),
    FILL(1, 1);

    /** 0 = left, 1 = centre, 2 = right. */
    private final int h;
    /** 0 = top, 1 = middle, 2 = bottom. */
    private final int v;

    Alignment(int h, int v) {
        this.h = h;
        this.v = v;
    }

    /** The x offset of something of the given width inside the available width. */
    public int computePositionX(int available, int width) {
        return (available - width) * h / 2;
    }

    /** The y offset of something of the given height inside the available height. */
    public int computePositionY(int available, int height) {
        return (available - height) * v / 2;
    }
}
