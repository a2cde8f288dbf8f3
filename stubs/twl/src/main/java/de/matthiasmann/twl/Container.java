// Stand-in for the TWL GUI library (de.matthiasmann.twl), written from this project's calls.
package de.matthiasmann.twl;

/**
 * A widget that holds other widgets: each child fills the inner area, and the preferred size is
 * that of the largest child (the overlay tooltip windows size themselves to their label).
 */
public class Container extends Widget {

    public Container() {
    }

    @Override
    public int getPreferredInnerWidth() {
        int w = 0;
        for (int i = 0; i < getNumChildren(); i++) {
            w = Math.max(w, getChild(i).getPreferredWidth());
        }
        return w;
    }

    @Override
    public int getPreferredInnerHeight() {
        int h = 0;
        for (int i = 0; i < getNumChildren(); i++) {
            h = Math.max(h, getChild(i).getPreferredHeight());
        }
        return h;
    }

    @Override
    protected void layout() {
        for (int i = 0; i < getNumChildren(); i++) {
            getChild(i).setPosition(getInnerX(), getInnerY());
            getChild(i).setSize(getInnerWidth(), getInnerHeight());
        }
    }
}
