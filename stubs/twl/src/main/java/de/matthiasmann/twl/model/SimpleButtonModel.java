// Stand-in for the TWL GUI library (de.matthiasmann.twl), written from this project's calls.
package de.matthiasmann.twl.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The model of a plain button (the stand-in's default ButtonModel): releasing the mouse while the
 * button is pressed and armed is a click, which runs {@link #buttonAction()}.
 */
public class SimpleButtonModel implements ButtonModel {

    private final List<Runnable> actionCallbacks = new ArrayList<Runnable>();
    private final List<Runnable> stateCallbacks = new ArrayList<Runnable>();

    private boolean selected;
    private boolean pressed;
    private boolean armed;
    private boolean hover;
    private boolean enabled = true;

    public SimpleButtonModel() {
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    @Override
    public void setSelected(boolean selected) {
        if (this.selected != selected) {
            this.selected = selected;
            fireStateCallback();
        }
    }

    @Override
    public boolean isPressed() {
        return pressed;
    }

    /** Releasing (true to false) while armed and enabled is a click. */
    @Override
    public void setPressed(boolean pressed) {
        if (this.pressed != pressed) {
            this.pressed = pressed;
            fireStateCallback();
            if (!pressed && armed && isEnabled()) {
                buttonAction();
            }
        }
    }

    @Override
    public boolean isArmed() {
        return armed;
    }

    @Override
    public void setArmed(boolean armed) {
        if (this.armed != armed) {
            this.armed = armed;
            fireStateCallback();
        }
    }

    @Override
    public boolean isHover() {
        return hover;
    }

    @Override
    public void setHover(boolean hover) {
        if (this.hover != hover) {
            this.hover = hover;
            fireStateCallback();
        }
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            if (!enabled) {
                pressed = false;
                armed = false;
            }
            fireStateCallback();
        }
    }

    /** What a click does: runs the action callbacks. */
    protected void buttonAction() {
        fireActionCallback();
    }

    @Override
    public void addActionCallback(Runnable callback) {
        actionCallbacks.add(callback);
    }

    @Override
    public void removeActionCallback(Runnable callback) {
        actionCallbacks.remove(callback);
    }

    @Override
    public void fireActionCallback() {
        for (Runnable cb : new ArrayList<Runnable>(actionCallbacks)) {
            cb.run();
        }
    }

    @Override
    public void addStateCallback(Runnable callback) {
        stateCallbacks.add(callback);
    }

    @Override
    public void removeStateCallback(Runnable callback) {
        stateCallbacks.remove(callback);
    }

    /** Runs the state callbacks; subclasses call it after changing state they keep themselves. */
    public void fireStateCallback() {
        for (Runnable cb : new ArrayList<Runnable>(stateCallbacks)) {
            cb.run();
        }
    }
}
