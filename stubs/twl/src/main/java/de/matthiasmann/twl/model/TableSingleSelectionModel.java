// Stand-in for the TWL GUI library (de.matthiasmann.twl), written from this project's calls.
package de.matthiasmann.twl.model;

import java.util.ArrayList;
import java.util.List;

/** A selection of at most one row. */
public class TableSingleSelectionModel implements TableSelectionModel {

    private final List<Runnable> listeners = new ArrayList<Runnable>();
    private int selected = -1;

    public TableSingleSelectionModel() {
    }

    @Override
    public void setSelection(int anchor, int lead) {
        select(lead < 0 ? -1 : lead);
    }

    @Override
    public void clearSelection() {
        select(-1);
    }

    @Override
    public boolean isSelected(int index) {
        return index >= 0 && index == selected;
    }

    @Override
    public int getFirstSelected() {
        return selected;
    }

    @Override
    public int getLeadIndex() {
        return selected;
    }

    @Override
    public void rowsInserted(int index, int count) {
        if (selected >= index) {
            select(selected + count);
        }
    }

    @Override
    public void rowsDeleted(int index, int count) {
        if (selected >= index + count) {
            select(selected - count);
        } else if (selected >= index) {
            select(-1);
        }
    }

    private void select(int index) {
        if (selected != index) {
            selected = index;
            for (Runnable l : new ArrayList<Runnable>(listeners)) {
                l.run();
            }
        }
    }

    @Override
    public void addSelectionChangeListener(Runnable listener) {
        listeners.add(listener);
    }
}
