// Stand-in for the TWL GUI library (de.matthiasmann.twl), written from this project's calls.
package de.matthiasmann.twl;

import de.matthiasmann.twl.model.IntegerModel;
import de.matthiasmann.twl.renderer.AnimationState.StateKey;

/**
 * Shows an IntegerModel's value between a decrement and an increment button. The value stays
 * within the model's minimum and maximum. Dragging the value label left or right changes the
 * value (Escape during the drag restores it), the mouse wheel steps it, and a click on the label
 * opens an edit field (Return takes the typed number, Escape cancels).
 */
public class ValueAdjusterInt extends Widget {

    private static final StateKey STATE_ERROR = StateKey.get("error");
    /** Pixels of mouse movement per step of the default drag. */
    private static final int DRAG_PIXELS_PER_STEP = 5;
    private static final int DRAG_THRESHOLD = 3;

    protected final Button decButton;
    protected final Button incButton;
    protected final Button label;
    private final EditField editField = new EditField();

    private final Runnable modelCallback = new Runnable() {
        @Override
        public void run() {
            syncWithModel();
        }
    };
    private IntegerModel model;
    private boolean editing;
    private int defaultDragStartValue;

    public ValueAdjusterInt() {
        setTheme("valueadjuster");
        decButton = new Button("-");
        decButton.setTheme("button");
        decButton.setCanAcceptKeyboardFocus(false);
        decButton.addCallback(new Runnable() {
            @Override
            public void run() {
                setValue(getValue() - 1);
            }
        });
        incButton = new Button("+");
        incButton.setTheme("button");
        incButton.setCanAcceptKeyboardFocus(false);
        incButton.addCallback(new Runnable() {
            @Override
            public void run() {
                setValue(getValue() + 1);
            }
        });
        label = new ValueLabel();
        label.setTheme("label");
        editField.setTheme("editfield");
        editField.setVisible(false);
        editField.addCallback(new EditField.Callback() {
            @Override
            public void callback(int key) {
                if (key == Event.KEY_RETURN) {
                    commitEdit();
                } else if (key == Event.KEY_ESCAPE) {
                    cancelEdit();
                }
            }
        });
        add(decButton);
        add(label);
        add(editField);
        add(incButton);
    }

    public ValueAdjusterInt(IntegerModel model) {
        this();
        setModel(model);
    }

    public IntegerModel getModel() {
        return model;
    }

    public void setModel(IntegerModel model) {
        if (this.model != null) {
            this.model.removeCallback(modelCallback);
        }
        this.model = model;
        if (model != null) {
            model.addCallback(modelCallback);
        }
        syncWithModel();
    }

    public int getValue() {
        return model == null ? 0 : model.getValue();
    }

    public int getMinValue() {
        return model == null ? 0 : model.getMinValue();
    }

    public int getMaxValue() {
        return model == null ? 0 : model.getMaxValue();
    }

    /**
     * Sets the model's value, limited to its minimum and maximum. Setting the current value again
     * refreshes the buttons, whose limits may have moved (CrewPopup writes every value back after
     * a change to one of them).
     */
    public void setValue(int value) {
        if (model == null) {
            return;
        }
        value = Math.max(getMinValue(), Math.min(getMaxValue(), value));
        if (value != model.getValue()) {
            model.setValue(value);
        } else {
            syncWithModel();
        }
    }

    /** Shows the model's current value (and ends an edit). */
    public void syncWithModel() {
        if (editing) {
            cancelEdit();
        }
        setDisplayText();
        decButton.setEnabled(isEnabled() && getValue() > getMinValue());
        incButton.setEnabled(isEnabled() && getValue() < getMaxValue());
    }

    /** Puts {@link #formatText()} on the label. */
    public void setDisplayText() {
        label.setText(model == null ? "" : formatText());
    }

    protected String formatText() {
        return Integer.toString(getValue());
    }

    /** The text an edit starts with. */
    protected String onEditStart() {
        return formatText();
    }

    /** Checks edited text before it is taken: null if it is acceptable, else the reason. */
    protected String validateEdit(String text) {
        try {
            Integer.parseInt(text.trim());
            return null;
        } catch (NumberFormatException ex) {
            return "not a number";
        }
    }

    protected void onDragStart() {
        defaultDragStartValue = getValue();
    }

    /** The label was dragged dragDelta pixels from where the drag started. */
    protected void onDragUpdate(int dragDelta) {
        setValue(defaultDragStartValue + dragDelta / DRAG_PIXELS_PER_STEP);
    }

    protected void onDragCancelled() {
        setValue(defaultDragStartValue);
    }

    /** The mouse wheel turned wheelDelta notches over the adjuster. */
    protected void onWheelUpdate(int wheelDelta) {
        setValue(getValue() + wheelDelta);
    }

    public boolean isUseMouseWheel() {
        return true;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        label.setEnabled(enabled);
        if (!enabled && editing) {
            cancelEdit();
        }
        syncWithModel();
    }

    private void startEdit() {
        if (model == null || !isEnabled()) {
            return;
        }
        editing = true;
        editField.setText(onEditStart());
        editField.getAnimationState().setAnimationState(STATE_ERROR, false);
        editField.setVisible(true);
        label.setVisible(false);
        editField.requestKeyboardFocus();
        invalidateLayout();
    }

    private void commitEdit() {
        String text = editField.getText();
        String error = validateEdit(text);
        if (error != null) {
            editField.getAnimationState().setAnimationState(STATE_ERROR, true);
            return;
        }
        endEdit();
        try {
            setValue(Integer.parseInt(text.trim()));
        } catch (NumberFormatException ex) {
            // accepted by validateEdit but not a number: the value stays
        }
        setDisplayText();
    }

    private void cancelEdit() {
        endEdit();
        setDisplayText();
    }

    private void endEdit() {
        editing = false;
        editField.setVisible(false);
        label.setVisible(true);
        invalidateLayout();
    }

    @Override
    public int getPreferredInnerWidth() {
        return decButton.getPreferredWidth() + Math.max(label.getPreferredWidth(), 30)
                + incButton.getPreferredWidth();
    }

    @Override
    public int getPreferredInnerHeight() {
        return Math.max(label.getPreferredHeight(),
                Math.max(decButton.getPreferredHeight(), incButton.getPreferredHeight()));
    }

    @Override
    protected void layout() {
        int h = getInnerHeight();
        int decW = Math.max(decButton.getPreferredWidth(), h);
        int incW = Math.max(incButton.getPreferredWidth(), h);
        int labelW = Math.max(0, getInnerWidth() - decW - incW);
        decButton.setPosition(getInnerX(), getInnerY());
        decButton.setSize(decW, h);
        label.setPosition(getInnerX() + decW, getInnerY());
        label.setSize(labelW, h);
        editField.setPosition(getInnerX() + decW, getInnerY());
        editField.setSize(labelW, h);
        incButton.setPosition(getInnerX() + decW + labelW, getInnerY());
        incButton.setSize(incW, h);
    }

    /** An edit left by moving the keyboard focus elsewhere is cancelled. */
    @Override
    protected void paintWidget(GUI gui) {
        if (editing && !editField.hasKeyboardFocus()) {
            cancelEdit();
        }
    }

    /** The wheel steps the value (if {@link #isUseMouseWheel()}); the rest goes to the children. */
    @Override
    protected boolean handleEvent(Event evt) {
        if (evt.getType() == Event.Type.MOUSE_WHEEL) {
            if (isEnabled() && isUseMouseWheel()) {
                onWheelUpdate(evt.getMouseWheelDelta());
            }
            return true;
        }
        return super.handleEvent(evt);
    }

    /** The value label: a left press dragged sideways adjusts the value, a click starts an edit. */
    private final class ValueLabel extends Button {

        private int pressX;
        private boolean dragging;
        private boolean dragged;

        ValueLabel() {
            addCallback(new Runnable() {
                @Override
                public void run() {
                    if (!dragged) {
                        startEdit();
                    }
                }
            });
        }

        @Override
        protected boolean handleEvent(Event evt) {
            switch (evt.getType()) {
            case MOUSE_BTNDOWN:
                if (evt.getMouseButton() == Event.MOUSE_LBUTTON) {
                    pressX = evt.getMouseX();
                    dragging = false;
                    dragged = false;
                }
                break;
            case MOUSE_DRAGGED:
                if (getModel().isPressed() && ValueAdjusterInt.this.isEnabled()) {
                    int delta = evt.getMouseX() - pressX;
                    if (!dragging && Math.abs(delta) >= DRAG_THRESHOLD) {
                        dragging = true;
                        dragged = true;
                        onDragStart();
                    }
                    if (dragging) {
                        onDragUpdate(delta);
                        return true;
                    }
                }
                break;
            case MOUSE_BTNUP:
                dragging = false;
                break;
            case KEY_PRESSED:
                if (dragging && evt.getKeyCode() == Event.KEY_ESCAPE) {
                    dragging = false;
                    onDragCancelled();
                    return true;
                }
                break;
            default:
                break;
            }
            return super.handleEvent(evt);
        }
    }
}
