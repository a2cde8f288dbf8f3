// Stand-in for the TWL GUI library (de.matthiasmann.twl), written from this project's calls.
package de.matthiasmann.twl.textarea;

import de.matthiasmann.twl.Color;

/** A typed key of a {@link Style}. */
public final class StyleAttribute<T> {

    /** Keep spaces and line breaks as written; no word wrap. */
    public static final StyleAttribute<Boolean> PREFORMATTED = new StyleAttribute<Boolean>("preformatted");
    /** Break words that are wider than the text area. */
    public static final StyleAttribute<Boolean> BREAKWORD = new StyleAttribute<Boolean>("breakword");
    /** Stand-in internal (HTML): name of a theme font. */
    public static final StyleAttribute<String> FONT_FAMILY = new StyleAttribute<String>("font-family");
    /** Stand-in internal (HTML): text colour. */
    public static final StyleAttribute<Color> COLOR = new StyleAttribute<Color>("color");
    /** Stand-in internal (HTML): link target of the text. */
    public static final StyleAttribute<String> HREF = new StyleAttribute<String>("href");
    /** Stand-in internal (HTML): left indent in pixels (list items). */
    public static final StyleAttribute<Integer> MARGIN_LEFT = new StyleAttribute<Integer>("margin-left");

    private final String name;

    private StyleAttribute(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
