// Stand-in for the TWL GUI library (de.matthiasmann.twl), written from this project's calls.
package de.matthiasmann.twl.renderer;

import java.util.HashMap;
import java.util.Map;

/**
 * Read side of a widget's animation states (hover, pressed, selected, error, ...), as fonts and
 * images see it.
 */
public interface AnimationState {

    boolean getAnimationState(StateKey key);

    /** A named state; one instance per name. */
    final class StateKey {

        private static final Map<String, StateKey> KEYS = new HashMap<String, StateKey>();

        private final String name;

        private StateKey(String name) {
            this.name = name;
        }

        public static synchronized StateKey get(String name) {
            StateKey key = KEYS.get(name);
            if (key == null) {
                key = new StateKey(name);
                KEYS.put(name, key);
            }
            return key;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
