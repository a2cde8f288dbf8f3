// Stand-in for the TWL GUI library (de.matthiasmann.twl), written from this project's calls.
package de.matthiasmann.twl.textarea;

import java.util.HashMap;
import java.util.Map;

/** An immutable set of style attribute values. */
public class Style {

    private final Map<StyleAttribute<?>, Object> values;

    public Style() {
        values = new HashMap<StyleAttribute<?>, Object>();
    }

    private Style(Map<StyleAttribute<?>, Object> values) {
        this.values = values;
    }

    /** A copy of this style with the attribute set to the value. */
    public <V> Style with(StyleAttribute<V> attribute, V value) {
        Map<StyleAttribute<?>, Object> copy = new HashMap<StyleAttribute<?>, Object>(values);
        copy.put(attribute, value);
        return new Style(copy);
    }

    /** Stand-in internal: the attribute's value, or null. */
    @SuppressWarnings("unchecked")
    public <V> V get(StyleAttribute<V> attribute) {
        return (V) values.get(attribute);
    }
}
