// Stand-in for the TWL GUI library (de.matthiasmann.twl), written from this project's calls.
package de.matthiasmann.twl;

import de.matthiasmann.twl.model.TableSelectionModel;

/**
 * Decides what a table shows as selected. The table gives it the mouse events on its rows
 * ({@link #handleMouseEvent}), its key actions and the changes of its model's rows, and asks it
 * for {@link #isRowSelected} while painting.
 */
public interface TableSelectionManager {

    enum SelectionGranularity {
        ROWS
    }

    void setAssociatedTable(TableBase base);

    SelectionGranularity getSelectionGranularity();

    /** A key action of the table ("selectPrevRow", "selectNextRow"); true if handled. */
    boolean handleKeyStrokeAction(String action, Event event);

    /** A mouse event (press, release, click) on a cell of the table; true if consumed. */
    boolean handleMouseEvent(int row, int column, Event event);

    boolean isRowSelected(int row);

    boolean isCellSelected(int row, int column);

    /** The row last selected, -1 if none. */
    int getLeadRow();

    int getLeadColumn();

    /** The table's model was replaced or changed completely. */
    void modelChanged();

    void rowsInserted(int index, int count);

    void rowsDeleted(int index, int count);

    void columnInserted(int index, int count);

    void columnsDeleted(int index, int count);

    TableSelectionModel getSelectionModel();
}
