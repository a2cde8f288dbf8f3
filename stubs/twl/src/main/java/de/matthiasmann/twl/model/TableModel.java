// Stand-in for the TWL GUI library (de.matthiasmann.twl), written from this project's calls.
package de.matthiasmann.twl.model;

/** Rows of cells with column headers, as a Table shows them; listeners hear of changes. */
public interface TableModel {

    int getNumRows();

    int getNumColumns();

    String getColumnHeaderText(int column);

    Object getCell(int row, int column);

    /** Tooltip for a cell (a String or a Widget), or null. */
    Object getTooltipContent(int row, int column);

    void addChangeListener(ChangeListener listener);

    void removeChangeListener(ChangeListener listener);

    /** Told about changes of the model's rows. */
    interface ChangeListener {

        void rowsInserted(int first, int count);

        void rowsDeleted(int first, int count);

        void rowsChanged(int first, int count);

        void allChanged();
    }
}
