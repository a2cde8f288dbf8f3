package com.torlelia.solarwar.gui;

import de.matthiasmann.twl.model.ToggleButtonModel;

/**
 * Subclasses override isMixed to report a mixed state. This base never does.
 */
public class CheckboxModel extends ToggleButtonModel {
    /**
     * Determines if this model is in mixed state.
     *
     * @return true if mixed state. Defaults to false.
     */
    public boolean isMixed() {
        return false;
    }
}
