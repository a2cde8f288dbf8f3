// Stand-in for the TWL GUI library (de.matthiasmann.twl), written from this project's calls.
package de.matthiasmann.twl.model;

/** An int value between a minimum and a maximum; callbacks run when it changes. */
public interface IntegerModel {

    int getValue();

    int getMinValue();

    int getMaxValue();

    void setValue(int value);

    void addCallback(Runnable callback);

    void removeCallback(Runnable callback);
}
