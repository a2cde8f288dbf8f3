// Stand-in for the TWL GUI library (de.matthiasmann.twl), written from this project's calls.
package de.matthiasmann.twl;

import java.util.ArrayList;
import java.util.List;

import de.matthiasmann.twl.model.ButtonModel;
import de.matthiasmann.twl.model.SimpleButtonModel;
import de.matthiasmann.twl.renderer.AnimationState.StateKey;

/**
 * A button with a text. The mouse drives its {@link ButtonModel} (hover, armed, pressed); a left
 * click (press and release over the enabled button) runs the callbacks. The model's state is
 * copied into the animation states by {@link #updateAnimationState()} on every change.
 */
public class Button extends TextWidget {

    public static final StateKey STATE_HOVER = StateKey.get("hover");
    public static final StateKey STATE_ARMED = StateKey.get("armed");
    public static final StateKey STATE_PRESSED = StateKey.get("pressed");
    public static final StateKey STATE_SELECTED = StateKey.get("selected");

    private final List<Runnable> callbacks = new ArrayList<Runnable>();
    private final Runnable stateCallback = new Runnable() {
        @Override
        public void run() {
            updateAnimationState();
        }
    };
    private final Runnable actionCallback = new Runnable() {
        @Override
        public void run() {
            for (Runnable cb : new ArrayList<Runnable>(callbacks)) {
                cb.run();
            }
        }
    };
    private ButtonModel model;

    public Button() {
        this("");
    }

    public Button(String text) {
        setTheme("button");
        setAlignment(Alignment.CENTER);
        setCharSequence(text);
        initModel(new SimpleButtonModel());
    }

    public void setText(String text) {
        setCharSequence(text);
    }

    public ButtonModel getModel() {
        return model;
    }

    public void setModel(ButtonModel model) {
        initModel(model);
        updateAnimationState();
    }

    /**
     * Installs the model without calling the overridable updateAnimationState() (constructors
     * use it: subclasses override that hook and read their own fields).
     */
    void initModel(ButtonModel model) {
        if (model == null) {
            throw new NullPointerException("model");
        }
        if (this.model != null) {
            this.model.removeStateCallback(stateCallback);
            this.model.removeActionCallback(actionCallback);
        }
        this.model = model;
        model.addStateCallback(stateCallback);
        model.addActionCallback(actionCallback);
    }

    /** Runs the callback when the button is clicked. */
    public void addCallback(Runnable callback) {
        callbacks.add(callback);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (model != null) {
            model.setEnabled(enabled);
        }
    }

    /** Copies the model's hover, armed, pressed and selected state into the animation state. */
    public void updateAnimationState() {
        AnimationState as = getAnimationState();
        as.setAnimationState(STATE_HOVER, model.isHover());
        as.setAnimationState(STATE_ARMED, model.isArmed());
        as.setAnimationState(STATE_PRESSED, model.isPressed());
        as.setAnimationState(STATE_SELECTED, model.isSelected());
    }

    @Override
    protected boolean handleEvent(Event evt) {
        if (!evt.isMouseEvent()) {
            return false;
        }
        switch (evt.getType()) {
        case MOUSE_ENTERED:
            model.setHover(true);
            return true;
        case MOUSE_EXITED:
            model.setHover(false);
            model.setArmed(false);
            return true;
        case MOUSE_BTNDOWN:
            if (evt.getMouseButton() != Event.MOUSE_LBUTTON) {
                return false;
            }
            if (isEnabled()) {
                model.setArmed(true);
                model.setPressed(true);
            }
            return true;
        case MOUSE_DRAGGED:
            if (model.isPressed()) {
                model.setArmed(isInside(evt.getMouseX(), evt.getMouseY()));
            }
            return true;
        case MOUSE_BTNUP:
            if (evt.getMouseButton() != Event.MOUSE_LBUTTON) {
                return false;
            }
            if (model.isPressed()) {
                model.setArmed(isInside(evt.getMouseX(), evt.getMouseY()));
                // releasing while armed is the click (the model runs the callbacks)
                model.setPressed(false);
                model.setArmed(false);
            }
            return true;
        case MOUSE_MOVED:
        case MOUSE_CLICKED:
            return true;
        default:
            return false;
        }
    }
}
