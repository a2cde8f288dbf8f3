/*
 * A toggle button whose animation state also carries a "mixed" flag, read from the model when it
 * is a CheckboxModel and forced false otherwise.
 */
package com.torlelia.solarwar.gui;

import de.matthiasmann.twl.ToggleButton;
import de.matthiasmann.twl.model.ButtonModel;
import de.matthiasmann.twl.renderer.AnimationState;

/**
 * The checkbox class, with an additional "mixed" animation state.
 */
public class Checkbox extends ToggleButton {
    public static final AnimationState.StateKey STATE_MIXED = AnimationState.StateKey.get("mixed");

    @Override
    public void updateAnimationState() {
        de.matthiasmann.twl.AnimationState as = getAnimationState();
        ButtonModel model = getModel();
        as.setAnimationState(STATE_SELECTED, model.isSelected());
        as.setAnimationState(STATE_HOVER, model.isHover());
        as.setAnimationState(STATE_ARMED, model.isArmed());
        as.setAnimationState(STATE_PRESSED, model.isPressed());
        if (model instanceof CheckboxModel) {
            as.setAnimationState(STATE_MIXED, ((CheckboxModel) model).isMixed());
        } else {
            as.setAnimationState(STATE_MIXED, false);
        }
    }

    @Override
    public void setModel(ButtonModel model) {
        // Refreshing right after the swap makes the visual states match the new model at once,
        // including clearing mixed for a plain model.
        super.setModel(model);
        updateAnimationState();
    }
 }
