// Stand-in for the TWL GUI library (de.matthiasmann.twl), written from this project's calls.
package de.matthiasmann.twl.textarea;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/** A model holding one plain text, word-wrapped unless preformatted. */
public class SimpleTextAreaModel implements TextAreaModel {

    private final List<Runnable> callbacks = new ArrayList<Runnable>();
    private Element element;

    public SimpleTextAreaModel() {
        element = new TextElement(new Style(), "");
    }

    public SimpleTextAreaModel(String text) {
        this();
        setText(text);
    }

    public void setText(String text) {
        setText(text, false);
    }

    /** Sets the text; preformatted text keeps its spaces and is not wrapped. */
    public void setText(String text, boolean preformatted) {
        element = new TextElement(new Style().with(StyleAttribute.PREFORMATTED, preformatted), text);
        doCallback();
    }

    @Override
    public Iterator<Element> iterator() {
        return Collections.singletonList(element).iterator();
    }

    @Override
    public void addCallback(Runnable cb) {
        callbacks.add(cb);
    }

    @Override
    public void removeCallback(Runnable cb) {
        callbacks.remove(cb);
    }

    /** Runs the callbacks (tells the TextArea the content changed). */
    public void doCallback() {
        for (Runnable cb : new ArrayList<Runnable>(callbacks)) {
            cb.run();
        }
    }
}
