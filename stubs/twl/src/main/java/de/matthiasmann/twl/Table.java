// Stand-in for the TWL GUI library (de.matthiasmann.twl), written from this project's calls.
package de.matthiasmann.twl;

import de.matthiasmann.twl.model.TableModel;

/** A table showing a {@link TableModel}; it follows the model's change events. */
public class Table extends TableBase {

    private final TableModel.ChangeListener modelListener = new TableModel.ChangeListener() {
        @Override
        public void rowsInserted(int first, int count) {
            modelRowsInserted(first, count);
        }

        @Override
        public void rowsDeleted(int first, int count) {
            modelRowsDeleted(first, count);
        }

        @Override
        public void rowsChanged(int first, int count) {
            modelRowsChanged(first, count);
        }

        @Override
        public void allChanged() {
            modelAllChanged();
        }
    };

    private TableModel model;

    public Table() {
    }

    public Table(TableModel model) {
        setModel(model);
    }

    public TableModel getModel() {
        return model;
    }

    public void setModel(TableModel model) {
        if (this.model != null) {
            this.model.removeChangeListener(modelListener);
        }
        this.model = model;
        if (model != null) {
            model.addChangeListener(modelListener);
        }
        modelAllChanged();
    }

    /** With true each row is as high as its cells want, else all rows are as high as the highest. */
    public void setVaribleRowHeight(boolean variableRowHeight) {
        if (this.variableRowHeight != variableRowHeight) {
            this.variableRowHeight = variableRowHeight;
            modelRowsChanged(0, getNumRows());
        }
    }

    @Override
    public int getNumRows() {
        return model == null ? 0 : model.getNumRows();
    }

    @Override
    public int getNumColumns() {
        return model == null ? 0 : model.getNumColumns();
    }

    @Override
    Object getCellData(int row, int column) {
        return model.getCell(row, column);
    }

    @Override
    String getHeaderText(int column) {
        return model.getColumnHeaderText(column);
    }

    @Override
    Object getCellTooltip(int row, int column) {
        return model.getTooltipContent(row, column);
    }
}
