// Stand-in for the TWL GUI library (de.matthiasmann.twl), written from this project's calls.
package de.matthiasmann.twl;

import java.util.HashSet;
import java.util.Set;

import de.matthiasmann.twl.renderer.AnimationState.StateKey;

/** The set of animation states that are on for a widget (or for standalone text drawing). */
public class AnimationState implements de.matthiasmann.twl.renderer.AnimationState {

    private final Set<StateKey> active = new HashSet<StateKey>();

    public AnimationState() {
    }

    public void setAnimationState(StateKey key, boolean on) {
        if (on) {
            active.add(key);
        } else {
            active.remove(key);
        }
    }

    @Override
    public boolean getAnimationState(StateKey key) {
        return active.contains(key);
    }

    /** The states that are on. */
    Set<StateKey> getActiveStates() {
        return active;
    }
}
