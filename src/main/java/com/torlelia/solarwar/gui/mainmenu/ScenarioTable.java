/*
 * Shows the scenarios from DefinitionLoader, sorted by name, in a one-column table and reports the
 * selected row to a ScenarioPopup. The constructor registers a renderer for Scenario cells and
 * builds the model. It then installs a single-selection model whose listener reads the Scenario at
 * the selected row and passes it, or null when nothing is selected, to scenarioSelectionChanged.
 * When the model has any rows, the first one is selected during construction.
 */
package com.torlelia.solarwar.gui.mainmenu;

import com.torlelia.solarwar.DefinitionLoader;
import com.torlelia.solarwar.gamedefs.Scenario;
import com.torlelia.solarwar.gui.ShadedTable;
import com.torlelia.solarwar.gui.TableLabel;

import de.matthiasmann.twl.TableBase;
import de.matthiasmann.twl.TableRowSelectionManager;
import de.matthiasmann.twl.ThemeInfo;
import de.matthiasmann.twl.Widget;
import de.matthiasmann.twl.model.SimpleTableModel;
import de.matthiasmann.twl.model.TableModel;
import de.matthiasmann.twl.model.TableSelectionModel;
import de.matthiasmann.twl.model.TableSingleSelectionModel;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.log4j.Logger;

public class ScenarioTable extends ShadedTable {

    static Logger log = Logger.getLogger(ScenarioTable.class.getName());

    private TableSelectionModel tsm;

    public ScenarioTable(ScenarioPopup popup) {
        registerCellRenderer(Scenario.class, new ScenarioCellRenderer(this));
        // The model must exist before the row count is checked below.
        updateModel();
        tsm = new TableSingleSelectionModel();
        // The listener is attached before the initial setSelection, so the popup is notified of
        // the first row right away.
        tsm.addSelectionChangeListener(new ScenarioChangeListener(popup, tsm,
                this));
        setSelectionManager(new TableRowSelectionManager(tsm));
        if (getModel().getNumRows() > 0) {
            tsm.setSelection(0, 0);
        }
    }

    public TableSelectionModel getSelectionModel() {
        return tsm;
    }

    public void updateModel() {
        setModel(createModel());
    }

    @Override
    public void layout() {
        super.layout();

        // Reapplied after every base layout. The width of 400 exceeds the 250 px scroll pane
        // ScenarioPopup puts around this table.
        setColumnWidth(0, 400);
    }

    private TableModel createModel() {
        SimpleTableModel tm = new SimpleTableModel(new String[] { "Scenario" });
        List<Scenario> scenarios = DefinitionLoader.getInstance()
                .getScenarios();
        // Sorting is by String.compareTo on names, which is case-sensitive, so uppercase letters
        // sort before lowercase. A null name would throw NullPointerException.
        Collections.sort(scenarios, new Comparator<Scenario>() {
            @Override
            public int compare(Scenario o1, Scenario o2) {
                return o1.getName().compareTo(o2.getName());
            }
        });
        for (Scenario s : scenarios) {
            // Each row's single cell holds the Scenario object itself, which is what the renderer
            // and ScenarioChangeListener read back.
            tm.addRow(s);
        }
        return tm;
    }

    /**
     * Builds label widgets for Scenario cells. setCellData stores the cell's position and value,
     * and the following updateWidget and positionWidget calls use them. The row height comes from
     * the theme parameter editFieldHeight, which is 10 until a theme is applied.
     */
    static class ScenarioCellRenderer implements TableBase.CellWidgetCreator {

        private int editFieldHeight = 10;
        private Scenario model = null;
        private final ScenarioTable ft;
        private int row = 0;
        private int column = 0;

        public ScenarioCellRenderer(ScenarioTable ft) {
            this.ft = ft;
        }

        public void applyTheme(ThemeInfo themeInfo) {
            editFieldHeight = themeInfo.getParameter("editFieldHeight", 10);
        }

        public java.lang.String getTheme() {
            return "FileCellRenderer";
        }

        /**
         * Called by the table for each cell that is visible
         */
        public void setCellData(int row, int column, Object data) {
            this.row = row;
            this.column = column;
            // Non-Scenario data leaves the previously stored scenario in place.
            if (data instanceof Scenario) {
                model = (Scenario) data;
            }
        }

        /**
         * Returns the number of columns covered by the cell.
         */
        public int getColumnSpan() {
            return 1;
        }

        /**
         * Returns the preferred height of the cell, taken from the theme.
         */
        public int getPreferredHeight() {
            return editFieldHeight;
        }

        /**
         * Not used; the cell is shown by the widget from updateWidget.
         */
        public Widget getCellRenderWidget(int x, int y, int width, int height,
                boolean isSelected) {
            return null;
        }

        /**
         * Updates the cell widget to display the current cell data.
         */
        public Widget updateWidget(Widget existingWidget) {
            // Only column 0 gets a widget. A widget handed back by the table is reused, so only
            // its text changes between calls.
            if (column == 0) {
                TableLabel case0Widget = (TableLabel) existingWidget;
                if (case0Widget == null) {
                    case0Widget = new TableLabel();
                    case0Widget.setTheme("/label");
                    case0Widget.setClip(true);
                }
                StringBuilder sb = new StringBuilder();
                sb.append(model.getName());
                case0Widget.setText(sb.toString());
                return case0Widget;
            }
            return null;
        }

        /**
         * Positions the cell widget at the given place.
         */
        public void positionWidget(Widget widget, int x, int y, int w, int h) {
            widget.setPosition(x, y);
            // The height is always editFieldHeight, whatever cell height h is passed in.
            widget.setSize(w, editFieldHeight);
        }
    }

    static class ScenarioChangeListener implements Runnable {
        private final ScenarioPopup sp;
        private final TableSelectionModel tsm;
        private final ShadedTable scenarioTable;

        public ScenarioChangeListener(ScenarioPopup sp,
                TableSelectionModel tsm, ShadedTable scenarioTable) {
            this.sp = sp;
            this.tsm = tsm;
            this.scenarioTable = scenarioTable;
        }

        @Override
        public void run() {
            // getFirstSelected returns -1 when no row is selected.
            int index = tsm.getFirstSelected();
            if (index == -1) {
                sp.scenarioSelectionChanged(null);
            } else {
                // Column 0 holds the Scenario object, as added by createModel.
                Scenario scenario = (Scenario) scenarioTable.getModel()
                        .getCell(index, 0);
                sp.scenarioSelectionChanged(scenario);
            }
        }
    }
}
