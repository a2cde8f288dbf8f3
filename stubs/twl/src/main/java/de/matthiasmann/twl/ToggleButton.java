// Stand-in for the TWL GUI library (de.matthiasmann.twl), written from this project's calls.
package de.matthiasmann.twl;

import de.matthiasmann.twl.model.BooleanModel;
import de.matthiasmann.twl.model.ToggleButtonModel;

/** A button whose click flips its selected (active) state, optionally kept in a BooleanModel. */
public class ToggleButton extends Button {

    public ToggleButton() {
        setTheme("togglebutton");
        initModel(new ToggleButtonModel());
    }

    public ToggleButton(BooleanModel model) {
        setTheme("togglebutton");
        initModel(new ToggleButtonModel(model));
        getAnimationState().setAnimationState(STATE_SELECTED, model.getValue());
    }

    public void setActive(boolean active) {
        getModel().setSelected(active);
    }

    public boolean isActive() {
        return getModel().isSelected();
    }
}
