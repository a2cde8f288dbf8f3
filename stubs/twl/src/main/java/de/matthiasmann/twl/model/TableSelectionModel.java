// Stand-in for the TWL GUI library (de.matthiasmann.twl), written from this project's calls.
package de.matthiasmann.twl.model;

/** The selected rows of a table; selection change listeners run on every change. */
public interface TableSelectionModel {

    /** Selects the rows from anchor to lead (a single-selection model selects only the lead). */
    void setSelection(int anchor, int lead);

    void clearSelection();

    boolean isSelected(int index);

    /** The first selected row, -1 if none. */
    int getFirstSelected();

    /** The row last selected, -1 if none. */
    int getLeadIndex();

    /** Keeps the selection on the same rows when rows are inserted before them. */
    void rowsInserted(int index, int count);

    /** Keeps the selection on the same rows when rows are deleted; deleted rows are deselected. */
    void rowsDeleted(int index, int count);

    void addSelectionChangeListener(Runnable listener);
}
