/*
 * Shows a popup for one fleet in which its units are split by task group into three tables (main,
 * minor, screen), and a ship can be dragged from one table to another to change its task group.
 * Each TaskGroupTable gets its rows from populateTable, which filters the fleet's units by the
 * table's group. The drag state (the dragged unit, the table it came from and the table under the
 * cursor) is kept on the window, written by each table's drag listener and read by the table's
 * background painting. Opening the popup adds a UI pause on the strategic mode; closing removes it
 * and refreshes the left box. Double-clicking a row can open a scan popup for that unit.
 */
package com.torlelia.solarwar.gui.strategic;

import com.torlelia.solarwar.ExtendedRenderer;
import com.torlelia.solarwar.SystemSettings;
import com.torlelia.solarwar.TurnController;
import com.torlelia.solarwar.gamestate.Faction;
import com.torlelia.solarwar.gamestate.Fleet;
import com.torlelia.solarwar.gamestate.Ship;
import com.torlelia.solarwar.gamestate.Unit;
import com.torlelia.solarwar.gui.ScanPopup;
import com.torlelia.solarwar.gui.ShadedButton;
import com.torlelia.solarwar.gui.ShadedPopupWindow;
import com.torlelia.solarwar.gui.ShadedScrollPane;
import com.torlelia.solarwar.gui.ShadedTable;
import com.torlelia.solarwar.gui.StrategicMode;
import com.torlelia.solarwar.gui.TableLabel;

import de.matthiasmann.twl.Button;
import de.matthiasmann.twl.Color;
import de.matthiasmann.twl.Event;
import de.matthiasmann.twl.GUI;
import de.matthiasmann.twl.Label;
import de.matthiasmann.twl.Rect;
import de.matthiasmann.twl.ScrollPane;
import de.matthiasmann.twl.TableBase;
import de.matthiasmann.twl.ThemeInfo;
import de.matthiasmann.twl.Widget;
import de.matthiasmann.twl.model.SimpleTableModel;
import de.matthiasmann.twl.renderer.MouseCursor;

import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

public class FleetManager extends ShadedPopupWindow {

    static final Logger log = Logger.getLogger(FleetManager.class.getName());
    
    private final StrategicMode sm;
    private final Fleet fleet;

    private final Button closeButton;
    
    /**
     * Stays null until applyTheme runs; the drag listeners read it to look up the drag cursor.
     */
    private ThemeInfo themeInfo;
    private Label mainShipsLabel, playerControlledLabel, minorShipsLabel;
    private Label aiControlledLabel, attackFocusLabel, screensLabel, screensAiLabel;
    private Label pointDefenseLabel, nearMainShipsLabel, helpLabel;

    private TaskGroupTable mainTable, minorTable, screenTable;
    private ScrollPane mainScrollPane, minorScrollPane, screenScrollPane;
    private final List<TaskGroupTable> allTables;

    /**
     * The three drag fields are set together when a drag starts and cleared together when it stops
     * or is cancelled. activeDragTable follows the cursor during a drag and is null while the
     * cursor is outside every table.
     */
    private Unit dragged = null;
    private TaskGroupTable originalTable = null;
    private TaskGroupTable activeDragTable = null;

    public FleetManager(StrategicMode owner, Fleet f) {
        super(owner);
        sm = owner;
        fleet = f;

        setTheme("/fleetManager");
        setCloseOnClickedOutside(false);
        setCloseOnEscape(true);

        mainShipsLabel = new Label("Main ships:");
        mainShipsLabel.setTheme("/titleLabel");
        add(mainShipsLabel);

        playerControlledLabel = new Label(" - Player controlled");
        add(playerControlledLabel);

        minorShipsLabel = new Label("Minor ships:");
        minorShipsLabel.setTheme("/titleLabel");
        add(minorShipsLabel);

        aiControlledLabel = new Label(" - AI controlled");
        add(aiControlledLabel);

        attackFocusLabel = new Label(" - Attack focus");
        add(attackFocusLabel);

        screensLabel = new Label("Screens:");
        screensLabel.setTheme("/titleLabel");
        add(screensLabel);

        screensAiLabel = new Label(" - AI controlled");
        add(screensAiLabel);

        pointDefenseLabel = new Label(" - Focus on point defense");
        add(pointDefenseLabel);

        nearMainShipsLabel = new Label(" - Stay near main ships");
        add(nearMainShipsLabel);

        helpLabel = new Label("Move ships between the task groups by drag and drop.");
        add(helpLabel);

        // getTargetTable checks the tables in this order, and the first one that contains the
        // point wins.
        allTables = new LinkedList<>();

        mainTable = new TaskGroupTable(this, Unit.TaskGroup.MAIN);
        mainTable.setTheme("/table");
        // Each table gets its own renderer instance, because the renderer keeps the current row,
        // column and unit between setCellData and updateWidget.
        mainTable.registerCellRenderer(Unit.class, new UnitCellRenderer(this));
        mainTable.setDragListener(new TaskGroupDragListener(this, mainTable));
        allTables.add(mainTable);
        // This needs fleet, so fleet must be assigned before the tables are built.
        populateTable(mainTable);
        mainScrollPane = new ShadedScrollPane(mainTable);
        mainScrollPane.setTheme("/borderScrollpane");
        // Fixes the horizontal axis so that the table scrolls vertically inside the pane.
        mainScrollPane.setFixed(ScrollPane.Fixed.HORIZONTAL);
        add(mainScrollPane);

        minorTable = new TaskGroupTable(this, Unit.TaskGroup.MINOR);
        minorTable.setTheme("/table");
        minorTable.registerCellRenderer(Unit.class, new UnitCellRenderer(this));
        minorTable.setDragListener(new TaskGroupDragListener(this, minorTable));
        allTables.add(minorTable);
        populateTable(minorTable);
        minorScrollPane = new ShadedScrollPane(minorTable);
        minorScrollPane.setTheme("/borderScrollpane");
        minorScrollPane.setFixed(ScrollPane.Fixed.HORIZONTAL);
        add(minorScrollPane);

        screenTable = new TaskGroupTable(this, Unit.TaskGroup.SCREEN);
        screenTable.setTheme("/table");
        screenTable.registerCellRenderer(Unit.class, new UnitCellRenderer(this));
        screenTable.setDragListener(new TaskGroupDragListener(this, screenTable));
        allTables.add(screenTable);
        populateTable(screenTable);
        screenScrollPane = new ShadedScrollPane(screenTable);
        screenScrollPane.setTheme("/borderScrollpane");
        screenScrollPane.setFixed(ScrollPane.Fixed.HORIZONTAL);
        add(screenScrollPane);

        closeButton = new ShadedButton("Close");
        closeButton.setTheme("/button");
        closeButton.addCallback(new Runnable() {
            @Override
            public void run() {
                closePopup();
            }
        });
        add(closeButton);
    }

    /**
     * Builds a new one-column model on every call instead of editing rows, so a rebuilt table
     * always matches the task groups the fleet's units hold at that moment. Units keep the order
     * they have in fleet.getUnits(), and a fleet with no unit in the group gives an empty table.
     */
    public void populateTable(TaskGroupTable table) {
        final Unit.TaskGroup tg = table.getTaskGroup();
        SimpleTableModel tm = new SimpleTableModel(new String[] {"Unit"});
        for (Unit u : fleet.getUnits()) {
            if (u.getTaskGroup() == tg) {
                tm.addRow(new Object[] {u});
            }
        }
        table.setModel(tm);
        // The width of the single column is set to 400 again after each new model.
        table.setColumnWidth(0, 400);
    }

    @Override
    public void closePopup() {
        // This undoes the pause that openPopup added under the same key (this). The left box is
        // refreshed before the window closes so that it shows any task groups changed by drag and
        // drop.
        sm.removeUIPause(this);
        sm.getLeftBox().updateDisplay();
        super.closePopup();
    }

    @Override
    public boolean openPopup() {
        // The pause is added before the super call, and the result of the super call is passed
        // through unchanged.
        sm.addUIPause(this);
        return super.openPopup();
    }

    public StrategicMode getMode() {
        return sm;
    }

    /**
     * Labels sit in a left column at x+10, and the scroll panes sit at x+160 with width
     * innerWidth-170, which leaves 10 px on the right. The height left over after 110 px of fixed
     * space is split into three equal panes. For example, an inner height of 540 gives vspace 430
     * and spHeight 143. The panes then end at 30+3*143+2*12 = 483, above the bottom row at 500.
     */
    @Override
    protected void layout() {
        placePopup(780, 580, 0.0, 0.85);
        final int xPosCol1 = getInnerX() + 10;
        final int xPosCol2 = getInnerX() + 160;
        final int spWidth = getInnerWidth() - 170;
        int yPos = getInnerY() + 30;
        final int vspace = getInnerHeight() - 110;
        final int spHeight = vspace / 3;
        final int lineHeight = playerControlledLabel.getFont().getLineHeight();

        mainScrollPane.setPosition(xPosCol2, yPos);
        mainScrollPane.setSize(spWidth, spHeight);
        mainShipsLabel.setPosition(xPosCol1, yPos);
        mainShipsLabel.adjustSize();
        yPos += lineHeight;
        playerControlledLabel.setPosition(xPosCol1, yPos);
        playerControlledLabel.adjustSize();

        // Each pane starts 12 px below the bottom of the one before it, and its labels stack
        // downward from the pane's top edge, one line height apart.
        yPos = mainScrollPane.getBottom() + 12;
        minorScrollPane.setPosition(xPosCol2, yPos);
        minorScrollPane.setSize(spWidth, spHeight);
        minorShipsLabel.setPosition(xPosCol1, yPos);
        minorShipsLabel.adjustSize();
        yPos += lineHeight;
        aiControlledLabel.setPosition(xPosCol1, yPos);
        aiControlledLabel.adjustSize();
        yPos += lineHeight;
        attackFocusLabel.setPosition(xPosCol1, yPos);
        attackFocusLabel.adjustSize();

        yPos = minorScrollPane.getBottom() + 12;
        screenScrollPane.setPosition(xPosCol2, yPos);
        screenScrollPane.setSize(spWidth, spHeight);
        screensLabel.setPosition(xPosCol1, yPos);
        screensLabel.adjustSize();
        yPos += lineHeight;
        screensAiLabel.setPosition(xPosCol1, yPos);
        screensAiLabel.adjustSize();
        yPos += lineHeight;
        pointDefenseLabel.setPosition(xPosCol1, yPos);
        pointDefenseLabel.adjustSize();
        yPos += lineHeight;
        nearMainShipsLabel.setPosition(xPosCol1, yPos);
        nearMainShipsLabel.adjustSize();

        // The help text and the close button share one row, 40 px above the inner bottom. The
        // button is placed 60 px in from the right edge.
        yPos = getInnerY() + getInnerHeight() - 40;
        helpLabel.setPosition(xPosCol1, yPos);
        helpLabel.adjustSize();
        closeButton.setPosition(getInnerX() + getInnerWidth() - 60, yPos);
        closeButton.adjustSize();
    }

    /**
     * These accessors for the drag state are used by TaskGroupDragListener and
     * TaskGroupTable.paintBackground.
     */
    public Unit getDragged() {
        return dragged;
    }

    public void setDragged(Unit dragged) {
        this.dragged = dragged;
    }

    public TaskGroupTable getOriginalTable() {
        return originalTable;
    }

    public void setOriginalTable(TaskGroupTable origTable) {
        this.originalTable = origTable;
    }

    public TaskGroupTable getActiveDragTable() {
        return activeDragTable;
    }

    public void setActiveDragTable(TaskGroupTable atTable) {
        this.activeDragTable = atTable;
    }

    /**
     * The theme is kept so that the drag listener can later fetch its "dragCursor" from it.
     */
    @Override
    public void applyTheme(ThemeInfo themeInfo) {
        super.applyTheme(themeInfo);
        this.themeInfo = themeInfo;
    }
    
    public ThemeInfo getThemeInfo() {
        return themeInfo;
    }

    public List<TaskGroupTable> getAllTables() {
        return allTables;
    }

    /**
     * A table bound to one task group. It tints its background while a drag hovers over it.
     */
    public static class TaskGroupTable extends ShadedTable {

        private final FleetManager fm;
        private final Unit.TaskGroup taskGroup;

        /**
         * Translucent green, with alpha 60 out of 255, drawn under the table while a drag is over
         * it.
         */
        private static final Color dragBgColor = new Color(
                (byte)0, (byte)200, (byte)0, (byte)60);

        public TaskGroupTable(FleetManager fm, Unit.TaskGroup tg) {
            super();
            this.fm = fm;
            this.taskGroup = tg;
            // Registers the double-click handler that opens a scan popup.
            addCallback(new TaskGroupCallback(fm.getMode(), this));
        }

        public Unit.TaskGroup getTaskGroup() {
            return taskGroup;
        }

        /**
         * The tint is drawn only when this table is the drag target, and the theme background is
         * then painted after it. The renderer must be an ExtendedRenderer for the cast below to
         * succeed.
         */
        @Override
        protected void paintBackground(GUI gui) {
            if (fm.getActiveDragTable() == this) {
                final int screenWidth = SystemSettings.getInstance().getScreenWidth();
                final int screenHeight = SystemSettings.getInstance().getScreenHeight();
                final int x = getX();
                final int y = getY();
                final int w = getWidth();
                final int h = getHeight();
                // A table lying entirely off screen, or entirely outside the renderer's clip
                // rectangle, returns early here. That return also skips super.paintBackground.
                if (x > screenWidth || y > screenHeight
                        || x + w < 0 || y + h < 0) {
                    return;
                }
                final Rect clipRect = ((ExtendedRenderer)(gui.getRenderer())).getClipRect();
                if (clipRect != null) {
                    if (x > clipRect.getRight()
                            || y > clipRect.getBottom()
                            || x + w < clipRect.getX()
                            || y + h < clipRect.getY()) {
                        return;
                    }
                }
                ShadedButton.bgPaint(x, y, w, h, dragBgColor);
            }
            super.paintBackground(gui);
        }

    }

    /**
     * Creates TableLabel widgets for Unit cells. It keeps the values from the last setCellData
     * call, so updateWidget shows whatever cell was set most recently.
     */
    static class UnitCellRenderer implements TableBase.CellWidgetCreator {

        private final FleetManager fm;
        // Theme parameters:
        private int editFieldHeight = 10;

        private Unit model = null;
        private int row = 0;
        private int column = 0;

        public UnitCellRenderer(FleetManager fm) {
            this.fm = fm;
        }

        public void applyTheme(ThemeInfo tr) {
            editFieldHeight = tr.getParameter("editFieldHeight", 10);
        }

        public String getTheme() {
            return "FleetUnitCellRenderer";
        }

        /**
         * The model is null for any value that is not a Unit.
         */
        public void setCellData(int row, int column, Object data) {
            this.row = row;
            this.column = column;
            if (data instanceof Unit) {
                model = (Unit)data;
            } else {
                model = null;
            }
        }

        public int getColumnSpan() {
            return 1;
        }

        public int getPreferredHeight() {
            return editFieldHeight;
        }

        /**
         * Returns no render widget, so the content of a cell comes only from the widget that
         * updateWidget returns.
         */
        public Widget getCellRenderWidget(int x, int y, int width, int height,
                boolean isSelected) {
            return null;
        }
        
        /**
         * Reuses w when it is non-null, which assumes it is a TableLabel this method returned
         * earlier. Otherwise it creates a new clipped label. populateTable's models have a single
         * column, so only the column-0 branch is reached for them.
         */
        public Widget updateWidget(Widget w) {
            if (column == 0) {
                TableLabel tl = (TableLabel)w;
                if (tl == null) {
                    tl = new TableLabel();
                    tl.setClip(true);
                }
                tl.setText(model.getLabel());
                return tl;
            } else if (column == 1) {
                TableLabel tl = (TableLabel)w;
                if (tl == null) {
                    tl = new TableLabel();
                    tl.setClip(true);
                }
                tl.setText("(not yet implemented)");
                return tl;
            } else {
                return null;
            }
        }

        public void positionWidget(Widget w, int x, int y, int width, int height) {
            w.setPosition(x, y);
            // The height given by the table is ignored, and editFieldHeight is used in its place.
            w.setSize(width, editFieldHeight);
        }
    }
    
    /**
     * There is one listener per table, and that table is the drag source. All listeners share the
     * drag state stored on the FleetManager.
     */
    static class TaskGroupDragListener implements TableBase.DragListener {
        
        private final FleetManager fm;
        private final TaskGroupTable table;
        private MouseCursor dragCursor = null;
        
        public TaskGroupDragListener(FleetManager fm, TaskGroupTable table) {
            this.fm = fm;
            this.table = table;
        }
        
        @Override
        public boolean dragStarted(int row, int col, Event evt) {
            // A drag begins only on a non-negative row whose column-0 unit is a Ship. Any other
            // unit, or a negative row, returns false and starts no drag.
            if (row >= 0) {
                final Unit u = (Unit)table.getModel().getCell(row, 0);
                if (u != null && u instanceof Ship) {
                    fm.setDragged(u);
                    fm.setOriginalTable(table);
                    fm.setActiveDragTable(table);
                    return true;
                }
            }
            return false;
        }

        @Override
        public MouseCursor dragged(Event evt) {
            // On each move, activeDragTable is set to the table under the mouse, so the green tint
            // follows the cursor. The source table also counts as a target. The cursor is fetched
            // from the theme on first use and then cached. Outside every table, null is returned.
            if (fm.getDragged() != null) {
                final TaskGroupTable tgt = getTargetTable(evt);
                fm.setActiveDragTable(tgt);
                if (tgt != null) {
                    if (dragCursor == null) {
                        dragCursor = fm.getThemeInfo().getMouseCursor("dragCursor");
                    }
                    return dragCursor;
                }
            }
            return null;
        }

        /**
         * Compares the event's mouse position with each table's bounds and returns the first table
         * that contains it, or null if none does.
         */
        private TaskGroupTable getTargetTable(Event evt) {
            final int x = evt.getMouseX(), y = evt.getMouseY();
            for (TaskGroupTable tgt : fm.getAllTables()) {
                if (tgt.isInside(x, y)) {
                    return tgt;
                }
            }
            return null;
        }

        /**
         * A move happens only when the drop lands on a table other than the source. For example, a
         * ship dropped from the minor table onto the screen table gets group SCREEN, and both of
         * those tables are rebuilt while the main table is left alone. The three drag fields are
         * cleared whether or not a move took place.
         */
        @Override
        public void dragStopped(Event evt) {
            final Unit u = fm.getDragged();
            if (u != null) {
                final TaskGroupTable tgt = getTargetTable(evt);
                if (tgt != null && tgt != fm.getOriginalTable()) {
                    if (u instanceof Ship) {
                        final Ship s = (Ship)u;
                        s.setTaskGroup(tgt.getTaskGroup());
                        // The source table is read here, before it is cleared a few lines below;
                        // the rebuild depends on this order.
                        fm.populateTable(fm.getOriginalTable());
                        fm.populateTable(tgt);
                    }
                }
                fm.setDragged(null);
                fm.setOriginalTable(null);
                fm.setActiveDragTable(null);
            }
        }

        @Override
        public void dragCanceled() {
            fm.setDragged(null);
            fm.setOriginalTable(null);
            fm.setActiveDragTable(null);
        }
        
    }
    
    /**
     * Only double clicks do anything; right clicks and header clicks are ignored.
     */
    static class TaskGroupCallback implements TableBase.Callback {

        private StrategicMode strategicMode;
        private TaskGroupTable table;

        public TaskGroupCallback(StrategicMode sm, TaskGroupTable t) {
            this.strategicMode = sm;
            this.table = t;
        }

        @Override
        public void mouseRightClick(int row, int column, Event evt) {}

        @Override
        public void mouseDoubleClicked(int row, int column) {
            // The unit is read from column 0 of the clicked row.
            final Unit u = (Unit)table.getModel().getCell(row, 0);
            if (u != null) {
                final Faction playerFaction = strategicMode.getWorld().getPlayerFaction(
                        TurnController.getLocalPlayer());
                // A scan opens only when the local player's faction has full intel on the unit's
                // owner, or when the world has fog turned off. Whether the owner is locally
                // controllable is passed as both of the two middle flags.
                if (playerFaction.hasFullIntelOn(u.getOwner())
                        || strategicMode.getWorld().getNoFog()) {
                    final boolean fullControl = u.getOwner().isLocalControllable();
                    final ScanPopup popup = new ScanPopup(
                            strategicMode, u, false, fullControl, fullControl, true);
                    popup.openPopupCentered();
                }
            }
        }

        public void columnHeaderClicked(int col) {}
    }
 
}
