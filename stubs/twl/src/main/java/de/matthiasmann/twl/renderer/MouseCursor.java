// Stand-in for the TWL GUI library (de.matthiasmann.twl), written from this project's calls.
package de.matthiasmann.twl.renderer;

/** A mouse cursor named in the theme. The stand-in's cursors are blank: the system cursor stays. */
public interface MouseCursor {
}
