// Stand-in for the TWL GUI library (de.matthiasmann.twl), written from this project's calls.
package de.matthiasmann.twl.renderer;

/** A font that draws single lines of text at screen pixel positions. */
public interface Font {

    int getLineHeight();

    int getBaseLine();

    int computeTextWidth(String text);

    /** Draws text with its top-left corner at x,y and returns the advance width in pixels. */
    int drawText(AnimationState as, int x, int y, String text);
}
