// Stand-in for the TWL GUI library (de.matthiasmann.twl), written from this project's calls.
package de.matthiasmann.twl.renderer;

import de.matthiasmann.twl.Color;

/** Something drawable of a given size. */
public interface Image {

    int getWidth();

    int getHeight();

    void draw(AnimationState as, int x, int y);

    void draw(AnimationState as, int x, int y, int width, int height);

    Image createTintedVersion(Color color);
}
