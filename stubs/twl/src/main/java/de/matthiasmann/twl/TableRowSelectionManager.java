// Stand-in for the TWL GUI library (de.matthiasmann.twl), written from this project's calls.
package de.matthiasmann.twl;

import de.matthiasmann.twl.model.TableSelectionModel;

/**
 * Selects whole rows in a TableSelectionModel: a left press on a row selects it, Up/Down move
 * the selection. Clicks are left unconsumed so subclasses and the table's callbacks see them.
 */
public class TableRowSelectionManager implements TableSelectionManager {

    private final TableSelectionModel selectionModel;
    private TableBase tableBase;

    public TableRowSelectionManager(TableSelectionModel selectionModel) {
        if (selectionModel == null) {
            throw new NullPointerException("selectionModel");
        }
        this.selectionModel = selectionModel;
    }

    @Override
    public void setAssociatedTable(TableBase base) {
        this.tableBase = base;
    }

    @Override
    public SelectionGranularity getSelectionGranularity() {
        return SelectionGranularity.ROWS;
    }

    @Override
    public boolean handleKeyStrokeAction(String action, Event event) {
        if (tableBase == null) {
            return false;
        }
        int numRows = tableBase.getNumRows();
        if (numRows == 0) {
            return false;
        }
        int lead = selectionModel.getLeadIndex();
        int row;
        // Only these two row steps are handled here, and the Shift modifier is ignored; TWL's
        // class also handles further actions, such as page and first or last row, and extends the
        // selection with Shift.
        if ("selectNextRow".equals(action)) {
            row = lead < 0 ? 0 : Math.min(numRows - 1, lead + 1);
        } else if ("selectPrevRow".equals(action)) {
            row = lead < 0 ? 0 : Math.max(0, lead - 1);
        } else {
            return false;
        }
        selectionModel.setSelection(row, row);
        tableBase.adjustScrollPosition(row);
        return true;
    }

    @Override
    public boolean handleMouseEvent(int row, int column, Event event) {
        // Modifiers are ignored here, so a left press always selects just that row; TWL's class
        // also extends the selection with Shift and toggles rows with Ctrl.
        if (event.getType() == Event.Type.MOUSE_BTNDOWN
                && event.getMouseButton() == Event.MOUSE_LBUTTON) {
            selectionModel.setSelection(row, row);
            return true;
        }
        return false;
    }

    @Override
    public boolean isRowSelected(int row) {
        return selectionModel.isSelected(row);
    }

    @Override
    public boolean isCellSelected(int row, int column) {
        return selectionModel.isSelected(row);
    }

    @Override
    public int getLeadRow() {
        return selectionModel.getLeadIndex();
    }

    @Override
    public int getLeadColumn() {
        return -1;
    }

    @Override
    public void modelChanged() {
        selectionModel.clearSelection();
    }

    @Override
    public void rowsInserted(int index, int count) {
        selectionModel.rowsInserted(index, count);
    }

    @Override
    public void rowsDeleted(int index, int count) {
        selectionModel.rowsDeleted(index, count);
    }

    @Override
    public void columnInserted(int index, int count) {
    }

    @Override
    public void columnsDeleted(int index, int count) {
    }

    @Override
    public TableSelectionModel getSelectionModel() {
        return selectionModel;
    }
}
