/*
 * Shows a popup with two tables for one faction and location: the top table lists what is being
 * built and queued, and the bottom table lists what can be ordered. BuildSelectorCellRenderer
 * fills each table cell with a widget. Column 0 gets a BuildSelectorButton label, and column 1
 * gets an action box whose buttons act on that row. Clicking an option calls a selectionMade
 * overload, which adds to the location's production queue and notifies the owner widget. It then
 * either closes the popup or calls refreshTables, which rebuilds both table models from the game
 * state. The faction, location and game mode passed in at construction are the state that all the
 * nested widgets read back through the selector's getters.
 */
package com.torlelia.solarwar.gui.strategic;

import com.torlelia.solarwar.ModuleFactory;
import com.torlelia.solarwar.Util;
import com.torlelia.solarwar.gamedefs.BuildingType;
import com.torlelia.solarwar.gamedefs.ModuleDefinition;
import com.torlelia.solarwar.gamestate.Building;
import com.torlelia.solarwar.gamestate.Faction;
import com.torlelia.solarwar.gamestate.Location;
import com.torlelia.solarwar.gamestate.Resource;
import com.torlelia.solarwar.gamestate.Ship;
import com.torlelia.solarwar.gamestate.Unit;
import com.torlelia.solarwar.gamestate.World;
import com.torlelia.solarwar.gamestate.modules.Module;
import com.torlelia.solarwar.gui.BuildingInfoTooltip;
import com.torlelia.solarwar.gui.GameMode;
import com.torlelia.solarwar.gui.ShadedButton;
import com.torlelia.solarwar.gui.ShadedPopupWindow;
import com.torlelia.solarwar.gui.ShadedScrollPane;
import com.torlelia.solarwar.gui.ShadedTable;

import de.matthiasmann.twl.Alignment;
import de.matthiasmann.twl.BoxLayout;
import de.matthiasmann.twl.Event;
import de.matthiasmann.twl.ScrollPane;
import de.matthiasmann.twl.TableBase;
import de.matthiasmann.twl.ThemeInfo;
import de.matthiasmann.twl.Widget;
import de.matthiasmann.twl.model.SimpleTableModel;
import de.matthiasmann.twl.model.TableModel;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * A popup window for selecting what to build.
 *
 */
public class BuildSelector extends ShadedPopupWindow {
    /**
     * Used when the new-design row is pressed but no ship type qualifies as a base hull.
     */
    static final Logger log = Logger.getLogger(BuildSelector.class.getName());

    // Marker types for table rows that are not real units.
    
    static class NullUnit {
        /**
         * Fills both cells of the options row that starts a new ship design. The renderer treats
         * it like a null unit: the label reads "(new ship design)" and the action column shows no
         * buttons.
         */
        NullUnit() {}
    }

    static class BuildResourceUnit {
        /**
         * When the renderer meets this value, the label becomes "(support homeworld construction)"
         * and stays enabled, and the action column hides its buttons. Pressing such a label does
         * nothing, because pressed skips resource rows.
         */
        BuildResourceUnit() {}
    }
    
    /**
     * Supplies the World, whose build-all flag widens which ship types are offered. It is also
     * handed to ShipDesigner popups.
     */
    private final GameMode mode;
    /**
     * The popup centers on this widget at first layout. After queue changes it is told to refresh
     * if it is a BuildManager or a BuildManager.ChangeBuildButton.
     */
    private final Widget owner;
    private ShadedTable queueTable;
    private ScrollPane queueSp;
    private ShadedTable optionsTable;
    private ScrollPane optionsSp;
    /**
     * The faction whose designs, buildings and tech decide the options. It also owns the designs
     * that Delete marks obsolete.
     */
    private final Faction faction;
    /**
     * The location whose production queue is shown and changed. Building targets default to it,
     * and build-time estimates use its output.
     */
    private final Location location;

    /**
     * Builds both tables from the current game state. Each data class that can appear in a cell
     * gets its own renderer registration. Queue rows only ever hold Unit values, so the queue
     * table registers just that class. The options table also carries BuildingType values and the
     * two marker classes.
     */
    public BuildSelector(GameMode mode, Widget owner, Faction faction, Location location) {
        super(mode, owner);
        this.mode = mode;
        this.owner = owner;
        this.faction = faction;
        this.location  = location;
        setTheme("/buildSelector");
        setCloseOnClickedOutside(true);
        setCloseOnEscape(true);

        queueTable = new ShadedTable();
        queueTable.setTheme("/table");
        queueTable.registerCellRenderer(Unit.class, 
                new BuildSelectorCellRenderer(this, false));
        queueTable.setVaribleRowHeight(true);
        queueTable.setModel(createQueueModel());
        queueSp = new ShadedScrollPane(queueTable);
        queueSp.setFixed(ScrollPane.Fixed.HORIZONTAL);
        queueSp.setTheme("/scrollpane");
        this.add(queueSp);

        optionsTable = new ShadedTable();
        optionsTable.setTheme("/table");
        optionsTable.registerCellRenderer(Unit.class,
                new BuildSelectorCellRenderer(this, true));
        optionsTable.registerCellRenderer(NullUnit.class,
                new BuildSelectorCellRenderer(this, true));
        optionsTable.registerCellRenderer(BuildResourceUnit.class, 
                new BuildSelectorCellRenderer(this, true));
        optionsTable.registerCellRenderer(BuildingType.class,
                new BuildSelectorCellRenderer(this, true));
        optionsTable.setVaribleRowHeight(true);
        optionsTable.setModel(createOptionsModel());
        optionsSp = new ShadedScrollPane(optionsTable);
        optionsSp.setFixed(ScrollPane.Fixed.HORIZONTAL);
        optionsSp.setTheme("/scrollpane");
        this.add(optionsSp);
    }
    
    /**
     * Row 0 is the current production unit when one exists, followed by the queued units in queue
     * order. BuildQueueButton.run relies on this layout to map a row back to a queue index, and
     * the renderer relies on it to mark row 0 as in progress. Both columns hold the same object,
     * so each column's renderer can read the unit.
     */
    private TableModel createQueueModel() {
        SimpleTableModel tm = new SimpleTableModel(new String[]{"Queue", "Actions"});
        Unit current = location.getProductionUnit();
        if (current != null) {
            tm.addRow(new Object[] {current, current});
        }
        for (Unit u : location.getProductionQueue()) {
            tm.addRow(new Object[] {u, u});
        }
        return tm;
    }

    /**
     * Rows are added in a fixed order. The new-design row comes first, then every non-obsolete
     * design in the faction's order, then each building type that is offworld or that the location
     * reports it can build.
     */
    private TableModel createOptionsModel() {
        SimpleTableModel tm = new SimpleTableModel(new String[]{"Build", "Actions"});

        // The scan stops at the first tech ship type that is not obsolete. One such type is enough
        // to offer the new-design row.
        boolean hasTypes = false;
        for (Ship.Type t : faction.getTechShipTypes()) {
            if (!faction.getObsoleteShipTypes().contains(t)) {
                hasTypes = true;
                break;
            }    
        }
        if (hasTypes || mode.getWorld().getBuildAll()) {
            tm.addRow(new Object[] {new NullUnit(), new NullUnit()});
        }
        List<Ship> designs = faction.getDesigns();
        for (Ship ship : designs) {
            if (!ship.isObsolete()) {
                tm.addRow(new Object[] {ship, ship});
            }
        }
        List<BuildingType> buildings = faction.getBuildings();
        for (BuildingType bt : buildings) {
            // Offworld buildings are always listed because their target is chosen later, in an
            // OffworldSelector. Other buildings must pass this location's canBuild check.
            if (bt.getSpecials().contains("offworld") || location.canBuild(faction, location, bt, false)) {
                tm.addRow(new Object[] {bt, bt});
            }
        }
        return tm;    
    }

    /**
     * Replaces both models with fresh ones instead of editing rows, so additions, removals and
     * obsolete designs all show up. The local layout is then invalidated so that layout reapplies
     * the column widths to the new tables. Owners that are neither kind of BuildManager widget are
     * not notified.
     */
    public void refreshTables() {
        queueTable.setModel(createQueueModel());
        optionsTable.setModel(createOptionsModel());
        invalidateLayoutLocally();
        if (owner instanceof BuildManager.ChangeBuildButton) {
            ((BuildManager.ChangeBuildButton)owner).updateDisplay();
        } else if (owner instanceof BuildManager) {
            ((BuildManager)owner).refreshInitialSelectionRow();
        }
    }

    /**
     * Refreshes a single row of the options table.
     */
    public void refreshOptionsRow(int row) {
        // Writing each cell's own value back makes the model report that row as changed, so the
        // table runs the renderer for it again without rebuilding the whole model. The row must
        // exist in the current options model.
        SimpleTableModel tm = (SimpleTableModel)optionsTable.getModel();
        tm.setCell(row, 0, tm.getCell(row, 0));
        tm.setCell(row, 1, tm.getCell(row, 1));
    }

    @Override
    protected void layout() {
        // Placement happens only the first time the popup is laid out, around the owner's center
        // point with a 450 by 580 size. Later layouts keep the popup where it is.
        if (isInitialPlacement()) {
            // Place the popup around the center of the owner widget.
            int baseX = this.owner.getX() + this.owner.getWidth() / 2;
            int baseY = this.owner.getY() + this.owner.getHeight() / 2;
            placePopup(baseX, baseY, 450, 580);
        }

        // The queue pane takes a fixed 180 pixels at the top, and the options pane fills the rest
        // of the inner height just below it. In both tables the label column is 330 pixels wide
        // and the action column gets the remaining content width. For example, a content width of
        // 430 leaves 100 pixels for the actions.
        int queueHeight = 180;
        this.queueSp.setPosition(getInnerX(), getInnerY());
        this.queueSp.setSize(getInnerWidth(), queueHeight);
        this.optionsSp.setPosition(getInnerX(), this.queueSp.getBottom());
        this.optionsSp.setSize(getInnerWidth(), getInnerHeight() - queueHeight);
        queueTable.setColumnWidth(0, 330);
        queueTable.setColumnWidth(1, this.queueSp.getContentAreaWidth() - 330);
        queueTable.adjustSize();
        optionsTable.setColumnWidth(0, 330);
        optionsTable.setColumnWidth(1, this.optionsSp.getContentAreaWidth() - 330);
        optionsTable.adjustSize();
    }

    @Override
    public void closePopup() {
        super.closePopup();
    }
        
    public void resourceSelectionMade() {
    }

    /**
     * When forceTopUnit is set and the unit is already the one in production, nothing is added, so
     * the current unit is not queued twice. A forced pick closes the popup. Otherwise the tables
     * are rebuilt so the new queue entry shows and the popup stays open for more picks. That
     * refresh notifies the owner a second time.
     */
    public void selectionMade(Unit unit, boolean forceTopUnit) {
        Unit oldUnit = location.getProductionUnit();
        if (!forceTopUnit || oldUnit != unit) {
            location.addToProductionQueue(unit, forceTopUnit);
            if (owner instanceof BuildManager.ChangeBuildButton) {
                ((BuildManager.ChangeBuildButton)owner).updateDisplay();
            } else if (owner instanceof BuildManager) {
                ((BuildManager)owner).refreshInitialSelectionRow();
            }
        }

        if (forceTopUnit) {
            closePopup();
        } else {
            refreshTables();
        }
    }

    /**
     * An offworld building with no target yet does not queue anything here. It opens an
     * OffworldSelector that receives this selector and the forceTopUnit flag. Otherwise a new
     * Building is created for the faction, and it always goes into this location's queue even when
     * its build target is another location. A null target falls back to this location.
     */
    public void selectionMade(BuildingType bt, Location buildTarget, boolean forceTopUnit) {
        if (bt.getSpecials().contains("offworld") && buildTarget == null) {
            OffworldSelector ows = new OffworldSelector(this, faction, bt, forceTopUnit);
            ows.openPopup();
        } else {
            Building b = new Building(this.faction.getWorld(), this.faction, bt);
            if (buildTarget == null) {
                buildTarget = this.location;
            }
            b.setBuildTarget(buildTarget);
            location.addToProductionQueue(b, forceTopUnit);
            if (owner instanceof BuildManager.ChangeBuildButton) {
                ((BuildManager.ChangeBuildButton)owner).updateDisplay();
            } else if (owner instanceof BuildManager) {
                ((BuildManager)owner).refreshInitialSelectionRow();
            }
            if (forceTopUnit) {
                closePopup();
            } else {
                refreshTables();
            }
        }
    }

    public Faction getFaction() {
        return this.faction;
    }

    public GameMode getGameMode() {
        return this.mode;
    }

    public Location getLocation() {
        return this.location;
    }

    /**
     * Creates the widgets which draw the cells of the build selector tables.
     */
    static class BuildSelectorCellRenderer
            implements TableBase.CellWidgetCreator {
        
        /**
         * Starts at 10 until the theme supplies "editFieldHeight". It sets both the row height the
         * table asks for and the fixed height of every cell widget.
         */
        private int editFieldHeight = 10;
        /**
         * Holds the value from the last setCellData call. One renderer instance serves every cell
         * of its data class, so updateWidget must follow the matching setCellData, which is the
         * order TWL uses.
         */
        private Object model = null;
        private final BuildSelector selector;
        /**
         * When true, column 0 buttons are clickable order labels and column 1 gets Edit/Delete.
         * When false, they are plain queue labels with Cancel/Edit.
         */
        private final boolean optionTableMode;
        private int row = 0;
        private int column = 0;

        public BuildSelectorCellRenderer(BuildSelector selector, boolean optionTableMode) {
            this.selector = selector;
            this.optionTableMode = optionTableMode;
        }

        @Override
        public void applyTheme(ThemeInfo themeInfo) {
            editFieldHeight = themeInfo.getParameter("editFieldHeight", 10);
        }

        @Override
        public String getTheme() {
            return "BuildSelectorCellRenderer";
        }

        @Override
        public void setCellData(int row, int column, Object data) {
            this.row = row;
            this.column = column;
            // Any value that is not one of the four known kinds is stored as null. The label then
            // shows the new-design text, and the action column hides its buttons.
            if (data instanceof Unit) {
                this.model = (Unit)data;
            } else if (data instanceof BuildingType) {
                this.model = (BuildingType)data;
            } else if (data instanceof NullUnit) {
                this.model = (NullUnit)data;
            } else if (data instanceof BuildResourceUnit) {
                this.model = (BuildResourceUnit)data;
            } else {
                this.model = null;
            }
        }

                
        @Override
        public int getColumnSpan() {
            return 1;
        }

        @Override
        public int getPreferredHeight() {
            return editFieldHeight;
        }

        /**
         * Cells are shown only through the widgets returned by updateWidget, so no render widget
         * is supplied.
         */
        @Override
        public Widget getCellRenderWidget(int x, int y, int width, int height, boolean isSelected) {
            return null;
        }

        /**
         * Column 0 always gets a BuildSelectorButton. Column 1 gets an option or queue action box
         * depending on the table. A passed-in widget is reused after a cast, so it has to be of
         * the kind this same column creates.
         */
        @Override
        public Widget updateWidget(Widget existingWidget) {
            if (this.column == 0) {
                BuildSelectorButton button = (BuildSelectorButton)existingWidget;
                if (button == null) {
                    button = new BuildSelectorButton(this.selector, this.optionTableMode);
                    button.setClip(true);
                }
                // The tooltip is cleared first so that a reused button does not keep a building
                // tooltip from a different row. Building units and building types set it again
                // below.
                button.setTooltipContent(null);
                if (this.model instanceof Unit) {
                    // In-progress is true only for row 0 of the queue table, which holds the
                    // current production unit. Its time estimate then subtracts the progress made
                    // so far and reads "left".
                    button.setUnit((Unit)this.model, !this.optionTableMode && row == 0);
                } else if (this.model instanceof BuildingType) {
                    button.setBuilding((BuildingType)this.model, !this.optionTableMode && row == 0);
                    button.setTooltipContent(new BuildingInfoTooltip(selector.getFaction(), selector.getLocation(), (BuildingType)this.model));
                } else if (this.model instanceof BuildResourceUnit) {
                    button.setResource();
                } else {
                    // Reached for NullUnit and null models, which both produce the "(new ship
                    // design)" label.
                    button.setUnit(null, !this.optionTableMode && row == 0);
                }

                if (this.model != null && this.model instanceof BuildingType) {
                    BuildingType bt = (BuildingType)this.model;
                    // A non-offworld building is disabled while it is already queued for this
                    // location. Offworld buildings stay enabled, so they can be queued more than
                    // once. Other rows keep the state that setUnit, setBuilding or setResource gave
                    // them.
                    if (!bt.getSpecials().contains("offworld")) {
                        button.setEnabled(!this.selector.getLocation().isInQueue(bt, this.selector.getLocation()));
                    }
                }

                return button;
            } else if (this.optionTableMode) {
                // Ship rows get Edit and Delete. Building-type rows and marker rows hide both
                // buttons.
                BuildOptionActionBox bab = (BuildOptionActionBox)existingWidget;
                if (bab == null) {
                    bab = new BuildOptionActionBox(this.selector);
                    bab.setClip(true);
                }
                if (this.model instanceof Unit) {
                    bab.setUnit((Unit)this.model, row);
                } else if (this.model instanceof BuildingType) {
                    bab.setBuilding((BuildingType)this.model, row);
                } else {
                    bab.setUnit(null, row);
                }
                return bab;
            } else {
                BuildQueueActionBox bab = (BuildQueueActionBox)existingWidget;
                if (bab == null) {
                    bab = new BuildQueueActionBox(this.selector);
                    bab.setClip(true);
                }
                // Queue rows only ever hold units, so the value is cast directly.
                bab.setUnit((Unit)this.model, row);
                return bab;
            }
        }

        /**
         * The cell's width is kept, but the height is forced to the themed value whatever height
         * the table offers.
         */
        @Override
        public void positionWidget(Widget widget, int x, int y, int w, int h) {
            widget.setPosition(x, y);
            widget.setSize(w, this.editFieldHeight);
        }
    }

    /**
     * Holds the action buttons of one options row: Edit opens a copy of a design in the designer,
     * and Delete marks a design obsolete.
     */
    static class BuildOptionActionBox extends BoxLayout {
        
        private final BuildSelector selector;
        private final BuildEditButton buildEditButton;
        private final ShadedButton buildObsoleteButton;
        private Unit unit;
        private BuildingType build;
        private int row;

        public BuildOptionActionBox(BuildSelector selector) {
            this.selector = selector;
            this.setTheme("/undecoratedboxlayout");
            this.buildEditButton = new BuildEditButton(selector);
            this.add(this.buildEditButton);
            this.buildObsoleteButton = new ShadedButton("Delete");
            this.buildObsoleteButton.setTheme("/button");
            // Marking the ship obsolete and rebuilding the tables removes the design from the
            // options list, because createOptionsModel skips obsolete ships. The button does
            // nothing for rows that are not ships.
            this.buildObsoleteButton.addCallback(new Runnable() {
                public void run() {
                    Unit u = getUnit();
                    if (u instanceof Ship) {
                        Ship ship = (Ship)u;
                        ship.setObsolete(true);
                        getSelector().refreshTables();
                    }
                }
            });
            this.add(this.buildObsoleteButton);
        }

        public BuildSelector getSelector() {
            return this.selector;
        }

        public void setUnit(Unit unit, int row) {
            this.buildEditButton.setUnit(unit, row);
            this.unit = unit;
            this.build = null;
            this.row = row;

            // Delete is shown and enabled only for ship designs. The edit button applies the same
            // rule in its own setUnit.
            if (unit != null && unit instanceof Ship) {
                this.buildObsoleteButton.setVisible(true);
                this.buildObsoleteButton.setEnabled(true);
            } else {
                this.buildObsoleteButton.setVisible(false);
                this.buildObsoleteButton.setEnabled(false);
            }
        }

        public void setBuilding(BuildingType build, int row) {
            this.unit = null;
            this.build = build;
            this.row = row;
            // Building types have no design to edit or delete, so both buttons are hidden and
            // disabled.
            this.buildEditButton.setVisible(false);
            this.buildEditButton.setEnabled(false);
            this.buildObsoleteButton.setVisible(false);
            this.buildObsoleteButton.setEnabled(false);
        }

        public Unit getUnit() {
            return this.unit;
        }

        public BuildingType getBuilding() {
            return this.build;
        }

        public int getRow() {
            return this.row;
        }

        @Override
        public void layout() {
            super.layout();
            // Edit sits 8 pixels in from the left, and Delete 4 pixels to its right, both centered
            // vertically. Delete keeps this spot even while Edit is hidden.
            this.buildEditButton.setPosition(getInnerX() + 8, getInnerY() + getInnerHeight() / 2 - this.buildEditButton.getHeight() / 2);
            this.buildObsoleteButton.setPosition(this.buildEditButton.getRight() + 4, getInnerY() + getInnerHeight() / 2 - this.buildObsoleteButton.getHeight() / 2);
        }
    }

    /**
     * Holds the action buttons of one queue row: Cancel removes the entry and Edit opens the
     * designer for ship entries.
     */
    static class BuildQueueActionBox extends BoxLayout {
        
        private final BuildSelector selector;
        private final BuildQueueButton buildDequeueButton;
        private final BuildEditButton buildEditButton;
        private Unit unit;
        private BuildingType build;
        private int row;

        public BuildQueueActionBox(BuildSelector selector) {
            this.selector = selector;
            this.setTheme("/undecoratedboxlayout");
            this.buildDequeueButton = new BuildQueueButton(selector, BuildQueueButton.Type.REMOVE);
            this.add(this.buildDequeueButton);
            this.buildEditButton = new BuildEditButton(selector);
            this.add(this.buildEditButton);
        }

        public BuildSelector getSelector() {
            return this.selector;
        }

        public void setUnit(Unit unit, int row) {
            // The row is forwarded so that Cancel can tell the current production unit from queued
            // entries.
            this.buildDequeueButton.setUnit(unit, row);
            this.buildEditButton.setUnit(unit, row);
        }

        public Unit getUnit() {
            return this.unit;
        }

        public BuildingType getBuilding() {
            return this.build;
        }

        public int getRow() {
            return this.row;
        }

        @Override
        public void layout() {
            super.layout();
            // Cancel sits 8 pixels in from the left, and Edit 4 pixels to its right.
            this.buildDequeueButton.setPosition(getInnerX() + 8, getInnerY() + getInnerHeight() / 2 - this.buildDequeueButton.getHeight() / 2);
            this.buildEditButton.setPosition(this.buildDequeueButton.getRight() + 4, getInnerY() + getInnerHeight() / 2 - this.buildDequeueButton.getHeight() / 2);
        }
    }

    /**
     * Opens the ship designer for the design in its row. It is disabled until setUnit gives it a
     * ship.
     */
    static class BuildEditButton extends ShadedButton implements Runnable {
        
        private final BuildSelector selector;
        private Unit unit;
        private int row;

        public BuildEditButton(BuildSelector selector) {
            this.selector = selector;
            this.setTheme("/button");
            this.setAlignment(Alignment.CENTER);
            this.addCallback(this);
            this.setEnabled(false);
        }

        public void setUnit(Unit unit, int row) {
            this.unit = unit;
            this.row = row;
            // Only ships can be edited. For null and other units the button is hidden and
            // disabled, which also keeps run from being reached with a non-ship.
            if (unit == null) {
                setVisible(false);
                setEnabled(false);
                setText("Create");
            } else if (!(unit instanceof Ship)) {
                setVisible(false);
                setEnabled(false);
            } else {
                setVisible(true);
                setEnabled(true);
                setText("Edit");
            }
        }
        /**
         * The designer receives both the copy made by copyToDesign and the original ship. The
         * new-design path passes null as the original instead.
         */
        public void run() {
            Ship ship = (Ship)unit;
            Ship shipCopy = ship.copyToDesign();
            ShipDesigner sd = new ShipDesigner(this.selector.getGameMode(), selector, this.selector.getFaction(), shipCopy, ship);
            sd.openPopup();
        }        
    }

    /**
     * A queue action button whose behaviour is picked by its Type. BuildQueueActionBox creates
     * only the REMOVE kind.
     */
    static class BuildQueueButton extends ShadedButton implements Runnable {
        
        private final BuildSelector selector;
        private final Type type;
        private Unit unit;
        private int row;

        public static enum Type {
            UP, DOWN, REMOVE;
        }

        public BuildQueueButton(BuildSelector selector, Type type) {
            this.selector = selector;
            this.type = type;
            this.setTheme("/button");
            this.setAlignment(Alignment.CENTER);
            this.addCallback(this);
            this.setEnabled(false);
        }

        public void setUnit(Unit unit, int row) {
            this.unit = unit;
            this.row = row;
            // UP and DOWN get labels and stay visible but are always disabled here. Only REMOVE is
            // enabled.
            switch (this.type) {
                case UP:
                    this.setText("Up");
                    this.setVisible(true);
                    this.setEnabled(false);
                    break;
                case DOWN:
                    this.setText("Down");
                    this.setVisible(true);
                    this.setEnabled(false);
                    break;
                case REMOVE:
                    this.setText("Cancel");
                    this.setVisible(true);
                    this.setEnabled(true);
                    break;
            }
        }

        /**
         * Row numbers follow createQueueModel. Row 0 ends the current production and lets the
         * queue advance, and row r removes queue index r - 1. For example, with current unit X and
         * queue [A, B], cancelling B on row 2 removes index 1. The tables are rebuilt afterwards
         * in every case.
         */
        public void run() {
            switch (this.type) {
                case REMOVE:
                    if (this.row == 0) {
                        this.selector.getLocation().deleteCurrentProductionAndAdvanceQueue();
                    } else {
                        int index = this.row - 1;
                        this.selector.getLocation().getProductionQueue().remove(index); 
                    }
                    break;
            }
            this.selector.refreshTables();
        }        
    }

    /**
     * This button is a label for a ship in a table within the build selector.
     */
    static class BuildSelectorButton extends ShadedButton {
        
        private final BuildSelector selector;
        private Unit unit;
        private BuildingType build;
        private boolean resource = false;

        /**
         * Only option labels get a click callback. Queue labels use another theme, lose the button
         * shade and do nothing when clicked.
         */
        public BuildSelectorButton(BuildSelector selector, boolean optionTableMode) {
            this.selector = selector;
            if (optionTableMode) {
                this.setTheme("/buildselectorbutton");
                this.addCallback(new Runnable() {
                    public void run() {
                        pressed();
                    }
                });
            } else {
                this.setTheme("/buildqueuebutton");
                this.setButtonShade(false);
            }
        }

        private void pressed() {
            // Queues the chosen design or building, or opens the designer for
            // a new design.

            if (!isResource()) {
                if (unit != null) {
                    this.selector.selectionMade(unit, false);
                } else if (build != null){
                    this.selector.selectionMade(build, null, false);
                } else {
                    Ship ship = null;

                    // Find the best base design.
                    World world = this.selector.getGameMode().getWorld();

                    // Picks the type with the highest enum ordinal, skipping MS. A type qualifies
                    // when it is in the faction's tech and not obsolete, or when the world's
                    // build-all flag is on. With build-all on, every non-MS type qualifies, so the
                    // last such constant wins.
                    Ship.Type largestType = null;
                    for (Ship.Type t : Ship.Type.values()) {
                        if (t == Ship.Type.MS) {
                            continue;
                        }
                        if (selector.getFaction().getTechShipTypes().contains(t) &&
                            !selector.getFaction().getObsoleteShipTypes().contains(t) ||
                            this.selector.getFaction().getWorld().getBuildAll()) {
                            if (largestType == null ||
                                    t.ordinal() > largestType.ordinal()) {
                                largestType = t;
                            }
                        }
                    }
                    if (largestType != null) {
                        Ship newShip =
                            new Ship(world, this.selector.getFaction(), largestType);
                        newShip.setName("New Design");

                        // Install the initial module and crew.
                        Module m = ModuleFactory.getInstance().getModule(world,
                                newShip, "1");
                        newShip.addModule(m);
                        m = ModuleFactory.getInstance().getCrew(world, newShip);
                        newShip.addModule(m);

                        // Install structure module.
                        m = ModuleFactory.getInstance().getModule(world,
                                newShip, "100");
                        // The structure module's mass equals the ship's structure mass, or twice
                        // it when the ship has super armor. For a structure mass of 40 that is 40,
                        // or 80. Recalculate runs after the mass change and before the ship
                        // receives the module.
                        if (!newShip.getSuperArmor()) {
                            m.setMass(newShip.getStructureMass());
                        } else {
                            m.setMass(newShip.getStructureMass() * 2.0);
                        }
                        m.recalculate();
                        newShip.addModule(m);

                        // Find best drive
                        ModuleDefinition bestDrive = null;
                        Collection<ModuleDefinition> driveMds =
                            ModuleFactory.getInstance().getTypedDefs(Module.Type.DRIVE);
                        // Keeps the buildable drive with the highest tech level, skipping
                        // sub-modules and drives that need antimatter power. Because the test is
                        // strictly greater, a tie keeps the drive found first.
                        for (ModuleDefinition md : driveMds) {
                            if (this.selector.getFaction().canBuildModule(md)) {
                                if (md.isSubModule()) {
                                    continue;
                                }
                                if (md.getSpecialFeatures().contains("needAntimatterPower")) {
                                    continue;
                                }
                                if (bestDrive == null ||
                                    md.getTechLevel() > bestDrive.getTechLevel()) {
                                    bestDrive = md;
                                }
                            }
                        }

                        // Install drive.
                        if (bestDrive != null) {
                            m = ModuleFactory.getInstance().getModule(world,
                                    newShip, bestDrive.getId());
                        } else {
                            // Used when the faction can build no eligible drive.
                            m = ModuleFactory.getInstance().getModule(world,
                                    newShip, "702");
                        }
                        // The drive's mass is half the structure mass whichever drive was chosen,
                        // so a structure mass of 40 gives a drive mass of 20.
                        m.setMass(newShip.getStructureMass() / 2.0);
                        m.recalculate();
                        newShip.addModule(m);

                        m = ModuleFactory.getInstance().getModule(world,
                                newShip, "400");
                        newShip.addModule(m);

                        // Runs after the fixed modules are added, just before the designer opens.
                        newShip.setupMandatoryModules();

                        ShipDesigner sd = new ShipDesigner(
                                this.selector.getGameMode(),
                                selector, this.selector.getFaction(), newShip, ship);
                        sd.openPopup();
                    } else {
                        log.error("No valid ship types found.");
                    }
                }
            }
        }

        public boolean isResource() {
            return this.resource;
        }

        public Unit getUnit() {
            return this.unit;
        }

        public BuildingType getBuilding() {
            return this.build;
        }

        /**
         * Marks the button as a resource row so that pressed ignores it. Its unit and building
         * fields are left as they were.
         */
        public void setResource() {
            this.resource = true;
            this.setText("(support homeworld construction)");
            this.setEnabled(true);
        }

        /**
         * Builds the label from the unit's name, its cost and the location's planned output. The
         * button is disabled only when a ship's type is missing from the location's production
         * types. A null unit is the new-design row.
         */
        public void setUnit(Unit unit, boolean inProgress) {
            this.unit = unit;
            this.build = null;
            this.resource = false;

            if (unit != null) {
                boolean canBuildHere = true;

                StringBuilder sb = new StringBuilder();
                if (unit instanceof Ship) {
                    Ship ship = (Ship)unit;
                    if (!this.selector.getLocation().getProductionTypes().contains(ship.getType())) {
                        canBuildHere = false;
                        sb.append("(No shipyard!) ");
                    }
                    if (ship.isObsolete()) {
                        sb.append("(obsolete) ");
                    }
                    sb.append(ship.getType().getLabel());
                    sb.append(": ");
                    sb.append(ship.getName());
                } else if (unit instanceof Building) {
                    Building b = (Building)unit;
                    sb.append(b.getLabel());
                    BuildingType bt = b.getType();
                    Location targetLocation = b.getBuildTarget();
                    // A building queued here for another location shows "->" followed by that
                    // location's label.
                    if (targetLocation != this.selector.getLocation()) {
                        sb.append("->");
                        sb.append(targetLocation.getLabel());
                    }
                    this.setTooltipContent(new BuildingInfoTooltip(selector.getFaction(), selector.getLocation(), bt));
                } else {
                    sb.append(unit.getLabel());
                }

                // The null key holds the base production cost and must be present, because it is
                // unboxed straight into a double. The other keys are resource amounts checked
                // against the owner's stockpile, and the scan stops at the first shortfall. The
                // full amounts are compared even for a unit already in progress.
                Map<Resource.Type, Double> costMap = unit.getBuildCost();
                double baseCost = costMap.get(null);
                double output = this.selector.getLocation().getPlannedHourlyProductionOutput();
                
                boolean stockpileGood = true;
                for (Resource.Type res : costMap.keySet()) {
                    if (res == null) {
                        continue;   
                    }
                    double resAmount = costMap.get(res);
                    if (this.selector.getLocation().getOwner().getStockpile(res) < resAmount) {
                        stockpileGood = false;
                        break;
                    }
                }

                // With no positive output the time is shown as infinite. Otherwise hours are
                // rounded up from the remaining cost divided by the output. For example, a cost of
                // 100 with 30 progress at 20 per hour gives 3.5, shown as 4 hours "left".
                if (output <= 0.0) {
                   sb.append(" (infinite");
                   if (!stockpileGood) {
                       sb.append(" / insufficient materials");
                   }
                   sb.append(")");
                } else {
                    double progress = 0.0;
                    if (inProgress) {
                        progress = this.selector.getLocation().getProductionProgress();
                    }
                    int hoursRemaining = (int)Math.ceil((baseCost - progress) / output);
                    sb.append(" (");
                    sb.append(Util.hoursToDurationString(hoursRemaining));
                    if (inProgress) {                        
                        sb.append(" left");
                    }
                    if (!stockpileGood) {
                        sb.append(" / insufficient materials");
                    }
                    sb.append(")");
                }
                this.setText(sb.toString());
                this.setEnabled(canBuildHere);
            } else {
                this.setText("(new ship design)");
                this.setEnabled(true);
            }
        }

        /**
         * Uses the same time and stockpile estimate as setUnit, but from the building type's cost.
         * Offworld types add an "->Off-World" suffix. The button is always enabled here, and the
         * renderer may disable it afterwards if the type is already queued.
         */
        public void setBuilding(BuildingType build, boolean inProgress) {
            this.unit = null;
            this.build = build;
            this.resource = false;

            StringBuilder sb = new StringBuilder();
            sb.append(build.getName());
            if (build.getSpecials().contains("offworld")) {
                sb.append("->Off-World");
            }

            Map<Resource.Type, Double> costMap = build.getCost();
            double baseCost = costMap.get(null);
            double output = this.selector.getLocation().getPlannedHourlyProductionOutput();
            
            boolean stockpileGood = true;
            for (Resource.Type res : costMap.keySet()) {
                if (res == null) {
                    continue;
                }
                double resAmount = costMap.get(res);
                if (this.selector.getLocation().getOwner().getStockpile(res) < resAmount) {
                    stockpileGood = false;
                    break;
                }
            }

            if (output <= 0.0) {
                sb.append(" (infinite");
                if (!stockpileGood) {
                    sb.append(" / insufficient materials");
                }
                sb.append(")");
            } else {
                double progress = 0.0;
                if (inProgress) {
                    progress = this.selector.getLocation().getProductionProgress();
                }
                int hoursRemaining = (int)Math.ceil((baseCost - progress) / output);
                sb.append(" (");
                sb.append(Util.hoursToDurationString(hoursRemaining));
                if (inProgress) {                        
                    sb.append(" left");
                }
                if (!stockpileGood) {
                    sb.append(" / insufficient materials");
                }
                sb.append(")");
            }
            this.setText(sb.toString());

            this.setEnabled(true);
        }

        // Consumes mouse hover events while the button is visible.
        @Override
        protected boolean handleEvent(Event evt) {
            // The superclass still handles every event first. For mouse enter, exit and move on a
            // visible button, true is returned whatever the superclass answered.
            boolean original = super.handleEvent(evt);
            if (isVisible() && (evt.getType() == Event.Type.MOUSE_ENTERED ||
                        evt.getType() == Event.Type.MOUSE_EXITED ||
                        evt.getType() == Event.Type.MOUSE_MOVED)) {
                return true;
            }
            return original;
        }
    }
}
