// Stand-in for the TWL GUI library (de.matthiasmann.twl), written from this project's calls.
package de.matthiasmann.twl.model;

/** An IntegerModel holding its value, clamped to [min, max]. */
public class SimpleIntegerModel extends HasCallback implements IntegerModel {

    private final int minValue;
    private final int maxValue;
    private int value;

    public SimpleIntegerModel(int minValue, int maxValue, int value) {
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.value = Math.max(minValue, Math.min(maxValue, value));
    }

    @Override
    public int getValue() {
        return value;
    }

    @Override
    public int getMinValue() {
        return minValue;
    }

    @Override
    public int getMaxValue() {
        return maxValue;
    }

    @Override
    public void setValue(int value) {
        value = Math.max(minValue, Math.min(maxValue, value));
        if (this.value != value) {
            this.value = value;
            doCallback();
        }
    }
}
