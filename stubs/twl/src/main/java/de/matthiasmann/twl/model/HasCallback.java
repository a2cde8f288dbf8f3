// Stand-in for the TWL GUI library (de.matthiasmann.twl), written from this project's calls.
package de.matthiasmann.twl.model;

import java.util.ArrayList;
import java.util.List;

/** Keeps a list of Runnables and runs them all on doCallback(). Base of the project's models. */
public class HasCallback {

    private final List<Runnable> callbacks = new ArrayList<Runnable>();

    public HasCallback() {
    }

    public void addCallback(Runnable callback) {
        callbacks.add(callback);
    }

    public void removeCallback(Runnable callback) {
        callbacks.remove(callback);
    }

    /** Runs every registered callback (on a copy, so a callback may add or remove callbacks). */
    protected void doCallback() {
        for (Runnable cb : new ArrayList<Runnable>(callbacks)) {
            cb.run();
        }
    }
}
