// Stand-in for the TWL GUI library (de.matthiasmann.twl), written from this project's calls.
package de.matthiasmann.twl.model;

/** The entries a ComboBox offers. */
public abstract class AbstractListModel<T> {

    public AbstractListModel() {
    }

    public abstract int getNumEntries();

    public abstract T getEntry(int index);

    /** Tooltip for an entry (a String or a Widget), or null. */
    public Object getEntryTooltip(int index) {
        return null;
    }

    /** True if the entry's text starts with the typed prefix (ignoring case). */
    public boolean matchPrefix(int index, String prefix) {
        Object entry = getEntry(index);
        return entry != null && entry.toString().regionMatches(true, 0, prefix, 0, prefix.length());
    }
}
