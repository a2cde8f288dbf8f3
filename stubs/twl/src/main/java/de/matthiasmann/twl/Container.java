// Stand-in for the TWL GUI library (de.matthiasmann.twl), written from this project's calls.
package de.matthiasmann.twl;

/** A plain widget that holds other widgets. */
public class Container extends Widget {

    public Container() {
    }
}
