// Stand-in for the TWL GUI library (de.matthiasmann.twl), written from this project's calls.
package de.matthiasmann.twl;

import java.util.ArrayList;
import java.util.List;

import de.matthiasmann.twl.renderer.AnimationState.StateKey;

/** A text label; with callbacks it reacts to clicks (theme "/linkLabel"). */
public class Label extends TextWidget {

    /**
     * Only CLICK is defined here, so every left click, double clicks included, gives CLICK; TWL's
     * Label also has DOUBLE_CLICK.
     */
    public enum CallbackReason {
        CLICK
    }

    static final StateKey STATE_HOVER = StateKey.get("hover");

    private final List<CallbackWithReason<CallbackReason>> callbacks =
            new ArrayList<CallbackWithReason<CallbackReason>>();

    public Label() {
        this("");
    }

    public Label(String text) {
        setTheme("label");
        setCharSequence(text);
    }

    public void setText(String text) {
        setCharSequence(text);
    }

    public String getText() {
        return getCharSequence();
    }

    public void addCallback(CallbackWithReason<CallbackReason> cb) {
        callbacks.add(cb);
    }

    /** Keeps the hover state in step with the mouse entering and leaving the label. */
    public void handleMouseHover(Event evt) {
        if (evt.getType() == Event.Type.MOUSE_ENTERED) {
            getAnimationState().setAnimationState(STATE_HOVER, true);
        } else if (evt.getType() == Event.Type.MOUSE_EXITED) {
            getAnimationState().setAnimationState(STATE_HOVER, false);
        }
    }

    @Override
    protected boolean handleEvent(Event evt) {
        handleMouseHover(evt);
        if (callbacks.isEmpty() || !evt.isMouseEvent()) {
            return false;
        }
        switch (evt.getType()) {
        case MOUSE_BTNDOWN:
        case MOUSE_BTNUP:
            return evt.getMouseButton() == Event.MOUSE_LBUTTON;
        case MOUSE_CLICKED:
            if (evt.getMouseButton() == Event.MOUSE_LBUTTON) {
                for (CallbackWithReason<CallbackReason> cb
                        : new ArrayList<CallbackWithReason<CallbackReason>>(callbacks)) {
                    cb.callback(CallbackReason.CLICK);
                }
                return true;
            }
            return false;
        default:
            return false;
        }
    }
}
