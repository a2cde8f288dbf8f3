// Stand-in for the TWL GUI library (de.matthiasmann.twl), written from this project's calls.
package de.matthiasmann.twl.model;

import java.util.ArrayList;
import java.util.List;

/** A TableModel holding its rows in a list; every change is reported to the listeners. */
public class SimpleTableModel implements TableModel {

    private final String[] columnHeaders;
    private final List<Object[]> rows = new ArrayList<Object[]>();
    private final List<ChangeListener> listeners = new ArrayList<ChangeListener>();

    public SimpleTableModel(String[] columnHeaders) {
        this.columnHeaders = columnHeaders.clone();
    }

    @Override
    public int getNumRows() {
        return rows.size();
    }

    @Override
    public int getNumColumns() {
        return columnHeaders.length;
    }

    @Override
    public String getColumnHeaderText(int column) {
        return columnHeaders[column];
    }

    @Override
    public Object getCell(int row, int column) {
        Object[] r = rows.get(row);
        return column < r.length ? r[column] : null;
    }

    /** Sets one cell; the row is reported as changed (also when the value is the same object). */
    public void setCell(int row, int column, Object data) {
        rows.get(row)[column] = data;
        for (ChangeListener l : listeners()) {
            l.rowsChanged(row, 1);
        }
    }

    @Override
    public Object getTooltipContent(int row, int column) {
        return null;
    }

    /** Appends a row; missing cells are null. */
    public void addRow(Object... data) {
        insertRow(rows.size(), data);
    }

    /** Inserts a row before the given index; missing cells are null. */
    public void insertRow(int index, Object... data) {
        Object[] row = new Object[columnHeaders.length];
        System.arraycopy(data, 0, row, 0, Math.min(data.length, row.length));
        rows.add(index, row);
        for (ChangeListener l : listeners()) {
            l.rowsInserted(index, 1);
        }
    }

    @Override
    public void addChangeListener(ChangeListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeChangeListener(ChangeListener listener) {
        listeners.remove(listener);
    }

    private List<ChangeListener> listeners() {
        return new ArrayList<ChangeListener>(listeners);
    }
}
