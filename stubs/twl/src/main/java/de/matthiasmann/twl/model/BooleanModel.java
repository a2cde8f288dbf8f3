// Stand-in for the TWL GUI library (de.matthiasmann.twl), written from this project's calls.
package de.matthiasmann.twl.model;

/** A boolean value; callbacks run when it changes. */
public interface BooleanModel {

    boolean getValue();

    void setValue(boolean value);

    void addCallback(Runnable callback);

    void removeCallback(Runnable callback);
}
