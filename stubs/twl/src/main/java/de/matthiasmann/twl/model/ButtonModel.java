// Stand-in for the TWL GUI library (de.matthiasmann.twl), written from this project's calls.
package de.matthiasmann.twl.model;

/**
 * The state of a button: hover, armed (pressed with the mouse still over it), pressed, selected
 * and enabled. State callbacks run on every change; action callbacks run when the button is
 * clicked (released while armed and enabled).
 */
public interface ButtonModel {

    boolean isSelected();

    void setSelected(boolean selected);

    boolean isPressed();

    void setPressed(boolean pressed);

    boolean isArmed();

    void setArmed(boolean armed);

    boolean isHover();

    void setHover(boolean hover);

    boolean isEnabled();

    void setEnabled(boolean enabled);

    void addActionCallback(Runnable callback);

    void removeActionCallback(Runnable callback);

    /** Runs the action callbacks, as a click does. */
    void fireActionCallback();

    void addStateCallback(Runnable callback);

    void removeStateCallback(Runnable callback);
}
