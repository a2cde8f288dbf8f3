// Stand-in for the TWL GUI library (de.matthiasmann.twl), written from this project's calls.
package de.matthiasmann.twl;

/** A callback told why it was called. */
public interface CallbackWithReason<T> {

    void callback(T reason);
}
