// Stand-in for the TWL GUI library (de.matthiasmann.twl), written from this project's calls.
package de.matthiasmann.twl.textarea;

/**
 * The content of a TextArea: a sequence of elements, read through {@link #iterator()}. A "\n"
 * in a text element is a line break. The model runs its callbacks when the content changes.
 */
public interface TextAreaModel extends Iterable<TextAreaModel.Element> {

    /** Stand-in internal: registers a callback run when the content changes. */
    void addCallback(Runnable cb);

    /** Stand-in internal. */
    void removeCallback(Runnable cb);

    /** A piece of content with a style. */
    class Element {

        private final Style style;

        public Element(Style style) {
            this.style = style == null ? new Style() : style;
        }

        public Style getStyle() {
            return style;
        }
    }

    /** A styled text. */
    class TextElement extends Element {

        private final String text;

        public TextElement(Style style, String text) {
            super(style);
            this.text = text == null ? "" : text;
        }

        public String getText() {
            return text;
        }
    }
}
