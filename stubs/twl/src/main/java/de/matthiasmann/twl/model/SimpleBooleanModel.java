// Stand-in for the TWL GUI library (de.matthiasmann.twl), written from this project's calls.
package de.matthiasmann.twl.model;

/** A BooleanModel holding its value. */
public class SimpleBooleanModel extends HasCallback implements BooleanModel {

    private boolean value;

    public SimpleBooleanModel(boolean value) {
        this.value = value;
    }

    @Override
    public boolean getValue() {
        return value;
    }

    @Override
    public void setValue(boolean value) {
        if (this.value != value) {
            this.value = value;
            doCallback();
        }
    }
}
