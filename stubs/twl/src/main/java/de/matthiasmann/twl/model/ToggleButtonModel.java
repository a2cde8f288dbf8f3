// Stand-in for the TWL GUI library (de.matthiasmann.twl), written from this project's calls.
package de.matthiasmann.twl.model;

/**
 * The model of a toggle button: a click flips the selected state (through the overridable
 * isSelected/setSelected) before the action callbacks run. With a BooleanModel the selected
 * state is that model's value.
 */
public class ToggleButtonModel extends SimpleButtonModel {

    private final BooleanModel model;

    public ToggleButtonModel() {
        this.model = null;
    }

    /** Selected state kept in the given BooleanModel (both stay in step). */
    public ToggleButtonModel(BooleanModel model) {
        this.model = model;
        model.addCallback(new Runnable() {
            @Override
            public void run() {
                fireStateCallback();
            }
        });
    }

    @Override
    public boolean isSelected() {
        return model != null ? model.getValue() : super.isSelected();
    }

    @Override
    public void setSelected(boolean selected) {
        if (model != null) {
            // the model's callback fires the state callback
            model.setValue(selected);
        } else {
            super.setSelected(selected);
        }
    }

    @Override
    protected void buttonAction() {
        setSelected(!isSelected());
        super.buttonAction();
    }
}
