/*
 * Shows the selected unit's weapons in a five-column tree table and lets the player arm or disarm
 * them. Each weapon group gets one top-level row, and groups of more than one weapon also get a
 * child row per weapon. setUnit rebuilds the WeaponTreeTableModel from the unit's grouped weapons,
 * sorted with ModuleGroupComparator, numbering the groups 0, 1, 2… in sorted order, and then
 * reapplies any hold selection. The holdSelection array is shared by the arming methods and the
 * table's painter: while any group is held, only held groups get a background colour. In the
 * overlay pass the table writes arc, hit-chance and damage text beside each armed, ready row,
 * using one reused tooltip window.
 */
package com.torlelia.solarwar.gui.tactical;

import com.torlelia.solarwar.Util;
import com.torlelia.solarwar.gamedefs.ModuleDefinition;
import com.torlelia.solarwar.gamestate.Unit;
import com.torlelia.solarwar.gamestate.modules.Launcher;
import com.torlelia.solarwar.gamestate.modules.Module;
import com.torlelia.solarwar.gamestate.modules.Weapon;
import com.torlelia.solarwar.gui.Checkbox;
import com.torlelia.solarwar.gui.CheckboxModel;
import com.torlelia.solarwar.gui.ModuleInfoTooltip;
import com.torlelia.solarwar.gui.ShadedButton;
import com.torlelia.solarwar.gui.ShadedPanel;
import com.torlelia.solarwar.gui.ShadedScrollPane;
import com.torlelia.solarwar.gui.ShadedTreeTable;
import com.torlelia.solarwar.gui.TacticalMode;
import com.torlelia.solarwar.sorting.ModuleGroupComparator;

import de.matthiasmann.twl.Color;
import de.matthiasmann.twl.Container;
import de.matthiasmann.twl.GUI;
import de.matthiasmann.twl.Label;
import de.matthiasmann.twl.ScrollPane;
import de.matthiasmann.twl.TableBase;
import de.matthiasmann.twl.ThemeInfo;
import de.matthiasmann.twl.Widget;
import de.matthiasmann.twl.model.AbstractTreeTableModel;
import de.matthiasmann.twl.model.AbstractTreeTableNode;
import de.matthiasmann.twl.model.TreeTableNode;
import de.matthiasmann.twl.renderer.AnimationState;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class WeaponSelectionBox extends ShadedPanel {
    static final Logger log = Logger.getLogger(WeaponSelectionBox.class.getName());
    private final TacticalMode tacticalMode;
    private Unit selectedUnit = null;
    /**
     * Read only by the table's overlay painting, which needs both this and selectedUnit before it
     * shows any hit or damage text.
     */
    private Unit targetUnit = null;

    private final ScrollPane sp;
    private final WeaponSelectionTable table;
    /**
     * Replaced on every setUnit. Because the constructor calls setUnit(null), this is non-null
     * once construction ends, which selectNumberedWeapon and transferHoldState rely on.
     */
    private WeaponTreeTableModel model;
    // the hold selection is indexed by the weapon key number to select (0-8)
    private boolean holdSelection[];
    // set if more than 1 weapon has been hold selected since the last
    // time all were deselected.
    private boolean hadMultiHold = false;

    public WeaponSelectionBox(TacticalMode tacticalMode) {

        super();

        this.tacticalMode = tacticalMode;
        // Callers of holdSelectNumberedWeapon and holdDeselectNumberedWeapon must pass 0 to 8,
        // since any other index throws ArrayIndexOutOfBoundsException. isHoldSelected returns
        // false for indices of 9 and above, but it still throws for negative ones.
        this.holdSelection = new boolean[9];
        resetHoldSelection();

        // The table must exist before setUnit(null) below, because setUnit hands the new model to
        // it.
        this.table = new WeaponSelectionTable(this);
        table.setTheme("/table");
        table.setCanAcceptKeyboardFocus(false);
        // Column 4 of every row returns an ArmStateModel, so this registration makes that column
        // draw as a checkbox instead of text.
        table.registerCellRenderer(ArmStateModel.class, new ArmStateRenderer());

        // Installs an empty model, so the table and model are valid before any unit is chosen.
        // transferHoldState returns early for null.
        setUnit(null);

        // layout() keeps this scroll pane sized to the panel's inner area, and the table scrolls
        // inside it.
        this.sp = new ShadedScrollPane(table);
        sp.setTheme("/scrollpane");
        sp.setCanAcceptKeyboardFocus(false);

        add(sp);

        setCanAcceptKeyboardFocus(false);
        setDepthFocusTraversal(false);
    }

    public TacticalMode getMode() {
        return tacticalMode;
    }

    // "hold select" selects/deselects this weapon along with any other hold
    // selected weapons, instead of deselecting them.
    public void holdSelectNumberedWeapon(int number) {
        // The check runs before the slot is set, so the flag marks a second hold. For example,
        // holding 2 and then 5 sets it. Holding 2 twice also sets it, because slot 2 already
        // counts as held.
        if (isAnyHoldSelected()) {
            hadMultiHold = true;
        }
        holdSelection[number] = true;
    }

    public void holdDeselectNumberedWeapon(int number) {
        // The flag is cleared only when the last held slot is released, so after holding 2 and 5
        // and releasing 5 it stays true until 2 is released too.
        holdSelection[number] = false;
        if (!isAnyHoldSelected()) {
            hadMultiHold = false;
        }
    }

    // Has hold selected more than 1 weapon group in the last hold selection?
    public boolean isHadMultiHold() {
        return hadMultiHold;
    }

    public boolean isAnyHoldSelected() {
        for (int i = 0; i < 9; i++) {
            if (holdSelection[i]) {
                return true;
            }
        }
        return false;
    }

    public boolean isHoldSelected(int number) {
        // Only the upper bound is guarded, so group numbers past the array, such as group 9 and
        // above, simply read as not held.
        if (number >= holdSelection.length) {
            return false;
        }
        return holdSelection[number];
    }

    public void resetHoldSelection() {
        for (int i = 0; i < 9; i++) {
            holdSelection[i] = false;
        }
    }

    /**
     * When anything is held, arms every top-level group whose number is held and disarms all
     * others. When nothing is held, the arm states already on the unit's weapons are left alone.
     */
    public void transferHoldState(Unit u) {
        if (u == null) {
            return;
        }
        if (isAnyHoldSelected()) {
            // Only top-level rows are visited. A group row's setArmed already covers all its
            // weapons, and child rows carry the same group number.
            for (int i = 0; i < model.getNumChildren(); i++) {
                TreeTableNode ttn = model.getChild(i);
                if (ttn instanceof WeaponTreeTableNode) {
                    WeaponTreeTableNode wttn = (WeaponTreeTableNode)ttn;
                    int myNum = wttn.getGroupNumber();
                    if (isHoldSelected(myNum)) {
                        wttn.setArmed(true);
                    } else {
                        wttn.setArmed(false);
                    }
                }
            }
        }
    }

    /**
     * Arms or toggles the top-level row whose group number matches, and with clearOthers set it
     * disarms every other group. Nothing changes if no row has that number.
     */
    public void selectNumberedWeapon(int number, boolean clearOthers, boolean toggle) {
        for (int i = 0; i < model.getNumChildren(); i++) {
            TreeTableNode ttn = model.getChild(i);
            if (ttn instanceof WeaponTreeTableNode) {
                WeaponTreeTableNode wttn = (WeaponTreeTableNode)ttn;
                int myNum = wttn.getGroupNumber();
                if (myNum == number) {
                    if (toggle) {
                        // Toggling is based on "any armed". For example, a three-weapon group with
                        // one armed weapon is fully disarmed, and only a group with none armed
                        // gets fully armed.
                        boolean currentArmState =
                            wttn.isPartiallyArmed();
                        wttn.setArmed(!currentArmState);
                    } else {
                        wttn.setArmed(true);
                    }
                } else if (clearOthers) {
                    wttn.setArmed(false);
                }
            }
        }
    }

    public void setUnit(Unit u) {
        selectedUnit = u;
        model = makeModel(u);

        if (u != null) {
            Map<String, List<Weapon>> mods = u.getGroupedWeapons();
            // The map's values are copied into a list so they can be sorted. Map order itself
            // plays no part in the numbering.
            List<List<Weapon>> sortedMods = new LinkedList<List<Weapon>>(mods.values());
            Collections.sort(sortedMods, new Comparator<List<Weapon>>() {
                    public int compare(List<Weapon> o1, List<Weapon> o2) {
                        return ModuleGroupComparator.compareWeapons(o1, o2);
                    }
                });
            // Numbers follow the sorted order, so the first group after sorting becomes key 0, the
            // next key 1, and so on.
            int groupNumber = 0;
            for (List<Weapon> modList : sortedMods) {
                // A group of several weapons becomes an expandable row whose children all share
                // its group number. A single weapon becomes one leaf row.
                if (modList.size() > 1) {
                    WeaponTreeTableNode node = model.insert(modList, groupNumber);
                    for (int i = 0; i < modList.size(); i++) {
                        Weapon subModule = modList.get(i);
                        node.insert(subModule);
                    }
                } else {
                    // Assumes every group list is non-empty, since get(0) throws on an empty one.
                    model.insert(modList.get(0), groupNumber);
                }
                groupNumber++;
            }
        }
        // The old model and its rows are discarded here, so nothing from the previous unit's rows
        // stays in the table.
        table.setModel(model);
        // TODO: constants
        table.setColumnWidth(0, 200);
        table.setColumnWidth(1, 150);
        table.setColumnWidth(2, 50);
        table.setColumnWidth(3, 100);
        table.setColumnWidth(4, 70);

        // Runs last so the held groups can be found among the new unit's rows and their arm states
        // applied.
        transferHoldState(u);
    }

    public void setTargetUnit(Unit targetUnit) {
        // Only stored here. It takes effect the next time the table paints its overlay.
        this.targetUnit = targetUnit;
    }

    public Unit getTargetUnit() {
        return targetUnit;
    }

    public WeaponTreeTableModel getModel() {
        return model;
    }

    private WeaponTreeTableModel makeModel(Unit u) {
        return new WeaponTreeTableModel(u);
    }

    protected void layout() {
        // The scroll pane fills the whole inner area, so the table's visible width comes from this
        // panel's size.
        super.layout();
        sp.setPosition(getInnerX(), getInnerY());
        sp.setSize(getInnerWidth(), getInnerHeight());
    }


    public Unit getUnit() {
        return selectedUnit;
    }

    /**
     * The tree root, whose direct children are the top-level group rows. The constructor's Unit is
     * only stored.
     */
    static class WeaponTreeTableModel extends AbstractTreeTableModel {
        private Unit u;

        public WeaponTreeTableModel(Unit u) {
            super();
            this.u = u;
        }

        public int getNumColumns() {
            return 5;
        }

        /**
         * The five header texts match getNumColumns. Any other index yields null.
         */
        public String getColumnHeaderText(int col) {
            switch (col) {
            case 0:
                return "Module";
            case 1:
                return "Mods";
            case 2:
                return "Arc";
            case 3:
                return "Turn use";
            case 4:
                return "Armed";
            default:
                return null;
            }
        }

        public WeaponTreeTableNode insert(Weapon m, int groupNumber) {
            WeaponTreeTableNode node = new WeaponTreeTableNode(this, m, groupNumber);
            // Appending at the end keeps rows in the order setUnit inserts them, which is the
            // sorted group order.
            insertChild(node, getNumChildren());
            return node;
        }

        public WeaponTreeTableNode insert(List<Weapon> m, int groupNumber) {
            WeaponTreeTableNode node = new WeaponTreeTableNode(this, m, groupNumber);
            insertChild(node, getNumChildren());
            return node;
        }
    }

    /**
     * Checkbox state for the Armed column, wrapping either one weapon or a whole group. A new
     * instance is created on every getData(4) call, so it holds no state of its own beyond its
     * weapon references.
     */
    static class ArmStateModel extends CheckboxModel {
        private Weapon w = null;
        private List<Weapon> wList = null;
        private WeaponTreeTableNode owner;
        public ArmStateModel(Weapon w, WeaponTreeTableNode owner) {
            super();
            this.w  = w;
            this.owner = owner;
        }
        public ArmStateModel(List<Weapon> wList, WeaponTreeTableNode owner) {
            super();
            this.wList = wList;
            this.w  = wList.get(0);
            this.owner = owner;
        }

        @Override
        public boolean isMixed() {
            // A single weapon is never mixed.
            if (wList == null) {
                return false;
            }
            boolean mixed = false;
            boolean first = false;
            boolean firstIsSet = false;
            // Only online weapons are compared, against the first online one. For example, [online
            // armed, offline unarmed, online armed] is not mixed, while [online armed, online
            // unarmed] is.
            for (Weapon w : wList) {
                if (! firstIsSet) {
                    if (w.getOnline()) {
                        first = w.getArmed();
                        firstIsSet = true;
                    }
                } else {
                    if (w.getOnline()) {
                        if (w.getArmed() != first) {
                            mixed = true;
                            break;
                        }
                    }
                }
            }
            return mixed;
        }
        @Override
        public boolean isSelected() {
            // A single weapon reports its armed flag whether or not it is online.
            if (wList == null) {
                return w.getArmed();
            }
            // A mixed group shows unchecked. Otherwise the first online weapon speaks for all, and
            // a group with no online weapon shows unchecked.
            if (isMixed()) {
                return false;
            }
            for (Weapon w : wList) {
                if (w.getOnline()) {
                    return w.getArmed();
                }
            }
            return false;
        }

        public boolean isEnabled() {
            // A group's checkbox stays usable while at least one of its weapons is online.
            if (wList == null) {
                return w.getOnline();
            }
            for (Weapon w : wList) {
                if (w.getOnline()) {
                    return true;
                }
            }
            return false;
        }

        public void setSelected(boolean selected) {
            if (wList == null) {
                // After a single weapon changes, both its own row and its parent group row are
                // refreshed, so the group's mixed or checked look updates.
                w.setArmed(selected);
                fireStateCallback();
                owner.updateThis();
                owner.updateParent();
            } else {
                // Every weapon in the group is set, offline ones included. The callback and the
                // row refreshes sit inside the loop, so they run once per weapon.
                for (Weapon w : wList) {
                    w.setArmed(selected);
                    fireStateCallback();
                    owner.updateThis();
                    owner.updateChildren();
                }
            }
        }
    }

    /**
     * Supplies a live checkbox widget for ArmStateModel cells. setCellData stores the cell's
     * model, and updateWidget binds a checkbox to it.
     */
    static class ArmStateRenderer implements TableBase.CellWidgetCreator {
        private int editFieldHeight = 10;
        private ArmStateModel model = null;
        public ArmStateRenderer() {
        }
        public void applyTheme(ThemeInfo themeInfo) {
            // Row height comes from the theme's editFieldHeight parameter, and 10 is used when the
            // theme does not give it.
            editFieldHeight = themeInfo.getParameter("editFieldHeight", 10);
        }
        public String getTheme() {
            return "CheckboxCellRenderer";
        }
        public void setCellData(int row, int column, Object data) {
            model = (ArmStateModel) data;
        }
        public int getColumnSpan() {
            return 1;
        }
        public int getPreferredHeight() {
            return editFieldHeight;
        }
        public Widget getCellRenderWidget(int x, int y, int width, int height, boolean isSelected) {
            // Returning null means these cells are drawn only by the widget built in updateWidget.
            return null;
        }
        public Widget updateWidget(Widget existingWidget) {
            // The existing checkbox is reused and only created the first time. Either way it is
            // rebound to the model stored by the latest setCellData.
            Checkbox cb = (Checkbox) existingWidget;
            if (cb == null) {
                cb = new Checkbox();
                cb.setTheme("/checkbox");
                cb.setCanAcceptKeyboardFocus(false);
            }
            cb.setModel(model);
            return cb;
        }
        public void positionWidget(Widget widget, int x, int y, int w, int h) {
            int width = widget.getPreferredWidth();
            int height = widget.getPreferredHeight();
            // Centres the widget at its preferred size. For example, a 70-wide cell and a 16-wide
            // checkbox give an x offset of (70−16)/2 = 27.
            widget.setPosition(x + (w - width)/2, y + (h - height)/2);
            widget.setSize(width, height);
        }
    }

    /**
     * One table row. It is either a leaf for a single weapon or a group row holding wList, whose
     * first weapon w acts as the lead weapon for display and tooltips. Children created through
     * insert share the parent's group number.
     */
    static class WeaponTreeTableNode extends AbstractTreeTableNode {

        private Weapon w = null;
        private List<Weapon> wList = null;
        private ModuleInfoTooltip tooltip = null;
        private int groupNumber;

        public WeaponTreeTableNode(TreeTableNode parent,
                                   Weapon w,
                                   int groupNumber) {
            super(parent);
            this.w = w;
            this.groupNumber = groupNumber;
            setLeaf(true);
        }
        public WeaponTreeTableNode(TreeTableNode parent,
                                   List<Weapon> wList,
                                   int groupNumber) {
            super(parent);
            this.wList = wList;
            this.w = wList.get(0);
            this.groupNumber = groupNumber;
            setLeaf(false);
        }

        public void updateChildren() {
            // Refreshes direct child rows so their checkboxes redraw after the group's arm state
            // changes.
            for (int i = 0; i < getNumChildren(); i++) {
                TreeTableNode ttn = getChild(i);
                if (ttn instanceof WeaponTreeTableNode) {
                    ((WeaponTreeTableNode)ttn).updateThis();
                }
            }
        }

        public int getGroupNumber() {
            return groupNumber;
        }

        public void updateThis() {
            fireNodeChanged();
        }

        public void updateParent() {
            TreeTableNode ttn = getParent();
            if (ttn instanceof WeaponTreeTableNode) {
                ((WeaponTreeTableNode)ttn).updateThis();
            }
        }

        public void setArmed(boolean armed) {
            // A group arms or disarms all its weapons, including offline ones. Only this row is
            // refreshed, not its children or parent.
            if (wList != null) {
                for (Weapon weapon : wList) {
                    weapon.setArmed(armed);
                }
            } else {
                w.setArmed(armed);
            }
            updateThis();
        }

        /**
         * True if any weapon in the group is armed. For a single row it is just that weapon's
         * flag.
         */
        public boolean isPartiallyArmed() {
            if (wList != null) {
                for (Weapon weapon : wList) {
                    if (weapon.getArmed()) {
                        return true;
                    }
                }
                return false;
            } else  {
                return w.getArmed();
            }
        }

        public boolean isPartiallyArmedAndReady() {
            if (wList != null) {
                boolean armed = false;
                for (Weapon weapon : wList) {
                    // Ready means at least 1.0 of turn use remains and ammo is not exhausted. For
                    // example, with turn use 2.5 of 3.0, 2.5+1.0 = 3.5 exceeds 3.0, so the weapon
                    // is not ready.
                    if (weapon.getArmed() &&
                        weapon.getTurnUse() + 1.0 <= weapon.getMaxTurnUse() &&
                                (! weapon.isOutOfAmmo())) {
                        armed = true;
                        break;
                    }
                }
                return armed;
            } else {
               return w.getArmed() &&
                   w.getTurnUse() + 1.0 <= w.getMaxTurnUse() &&
                   ! w.isOutOfAmmo();
            }
        }

        public boolean isPartiallyReady() {
            if (wList != null) {
                boolean ready = false;
                for (Weapon weapon : wList) {
                    // The same readiness test as isPartiallyArmedAndReady, but the armed flag is
                    // ignored.
                    if (weapon.getTurnUse() + 1.0 <= weapon.getMaxTurnUse() &&
                                (! weapon.isOutOfAmmo())) {
                        ready = true;
                        break;
                    }
                }
                return ready;
            } else {
               return w.getTurnUse() + 1.0 <= w.getMaxTurnUse() &&
                   ! w.isOutOfAmmo();
            }
        }

        public boolean isFullyOffline() {
            if (wList != null) {
                // Out of ammo counts as offline here. A group is fully offline only when none of
                // its weapons is both online and still has ammo.
                boolean offline = true;
                for (Weapon weapon : wList) {
                    if (weapon.getOnline() &&
                                (! weapon.isOutOfAmmo())) {
                        offline = false;
                        break;
                    }
                }
                return offline;
            } else {
               return (! w.getOnline()) || w.isOutOfAmmo();
            }
        }

        public Weapon getLeadWeapon() {
            return w;
        }

        /**
         * Column values are taken from the lead weapon alone.
         */
        public Object getSingleData(int column) {
            switch (column) {
            case 0:
                // Ammo is shown only for weapons with a nonzero maximum, for example "Name (3/5)".
                if (w.getMaxAmmo() == 0) {
                    return w.getName();
                }
                return w.getName() + " (" + w.getCurrentAmmo() + "/" + w.getMaxAmmo() + ")";
            case 1:
                StringBuilder sb = new StringBuilder();
                // Joins the short names of the sub-modules with commas, giving an empty string
                // when there are none.
                for (ModuleDefinition md : w.getSubMods()) {
                    if (sb.length() > 0) {
                        sb.append(", ");
                    }
                    sb.append(md.getShortname());
                }
                return sb.toString();
            case 2:
                return w.getArcText();
            case 3:
                return Util.df1.format(w.getTurnUse()) + " / " + Util.df1.format(w.getMaxTurnUse());
            case 4:
                // A fresh single-weapon checkbox model, bound to this row so toggling it also
                // refreshes the parent row.
                return new ArmStateModel(w, this);
            default:
                return null;
            }
        }

        @Override
        public Object getData(int column) {
            if (wList == null) {
                return getSingleData(column);
            }
            // Group rows prefix the count, for example "3x Name (3/5)". Columns 1 and 2 still come
            // from the lead weapon.
            switch (column) {
            case 0:
                return wList.size() + "x " + getSingleData(column);
            case 1:
                return getSingleData(column);
            case 2:
                return getSingleData(column);
            case 3:
                double useSum = 0;
                double maxUseSum = 0;
                // Sums turn use across the group. For example, weapons at 1.0/2.0 and 0.5/2.0 give
                // the sums 1.5 and 4.0, each formatted with Util.df1.
                for (Module m : wList) {
                    useSum += m.getTurnUse();
                    maxUseSum += m.getMaxTurnUse();
                }
                return Util.df1.format(useSum) + " / " + Util.df1.format(maxUseSum);
            case 4:
                return new ArmStateModel(wList, this);
            default:
                return null;
            }
        }

        public Object getTooltipContent(int column) {
            // Built lazily once per node for the lead weapon, and the same tooltip is returned for
            // every column.
            if (tooltip == null) {
                tooltip = new ModuleInfoTooltip(w);
            }
            return tooltip;
        }

        public WeaponTreeTableNode insert(Weapon w ) {
            // Child rows inherit this row's group number, so hold filtering and key selection
            // treat them like their parent.
            WeaponTreeTableNode node = new WeaponTreeTableNode(this, w, groupNumber);
            insertChild(node, getNumChildren());
            return node;
        }
        public WeaponTreeTableNode insert(List<Weapon> wList) {
            WeaponTreeTableNode node = new WeaponTreeTableNode(this, wList, groupNumber);
            insertChild(node, getNumChildren());
            return node;
        }
    }

    /**
     * Adds per-row status backgrounds and an overlay of targeting text to the tree table. It reads
     * the hold state, shooter, target and mode through its box.
     */
    static class WeaponSelectionTable extends ShadedTreeTable {

        private static final Color COLOR_READY = Color.parserColor("#80ff80");
        private static final Color COLOR_USED = Color.parserColor("#ffff40");
        private static final Color COLOR_BROKEN = Color.parserColor("#ffb0c0");
        private static final Color COLOR_HOLDSELECTION = Color.parserColor("#ffffff");

        private WeaponSelectionBox box;
        /**
         * A single child window that is kept hidden and painted once for each qualifying row
         * during paintOverlay.
         */
        private AccuracyTooltipWindow atw;

        public WeaponSelectionTable(WeaponSelectionBox box) {
            super();
            this.box = box;
            atw = new AccuracyTooltipWindow();
            atw.setVisible(false);
            add(atw);
        }

        @Override
        public void paintBackground(GUI gui) {
            int x = getOffsetX();
            // The coloured strip spans all columns but is clipped to the visible inner width.
            int width = columnModel.getEndPosition();
            if (width > getInnerWidth()) {
                width = getInnerWidth();
            }
            for (int i = 0; i < getNumRows(); i++) {
                TreeTableNode node = getNodeFromRow(i);
                if (node instanceof WeaponTreeTableNode) {
                    WeaponTreeTableNode wttn = (WeaponTreeTableNode)node;
                    Color bgColor;
                    // Checks run in order. While any group is held, non-held rows get no colour.
                    // Otherwise a fully offline row gets COLOR_BROKEN, a row with any ready weapon
                    // gets COLOR_READY, and the rest get COLOR_USED.
                    if (box.isAnyHoldSelected() &&
                        (! box.isHoldSelected(wttn.getGroupNumber()))) {
                        bgColor = null;
                    } else if (wttn.isFullyOffline()) {
                        bgColor = COLOR_BROKEN;
                    } else if (wttn.isPartiallyReady()) {
                        bgColor = COLOR_READY;
                    } else {
                        bgColor = COLOR_USED;
                    }
                    if (bgColor != null) {
                        int y = getOffsetY() + getRowStartPosition(i);
                        int height = getRowHeight(i);
                        ShadedButton.bgPaint(x, y, width, height, bgColor);
                    }
                }
            }
        }

        @Override
        public void paintOverlay(GUI gui) {
            // The base overlay is painted first so the targeting text sits on top of it.
            super.paintOverlay(gui);
            Unit shooter = box.getUnit();
            Unit target = box.getTargetUnit();

            // Text is shown only for a live shooter and a live target whose owners are hostile.
            if (shooter == null ||
                    target == null ||
                    shooter.isDestroyed() ||
                    target.isDestroyed() ||
                    ! shooter.getOwner().isHostileTo(target.getOwner())) {
                return;
            }
            // Each row's text starts at the left edge of the Arc column.
            int x = getColumnStartPosition(2) + getOffsetX();
            List<Weapon> armed = shooter.getArmedWeapons();
            // 360 means no candidate yet. The loop keeps the narrowest arc among the shooter's
            // armed, ready weapons, kept separately for forward-facing and backward-facing ones.
            double frontArc = 360;
            double backArc = 360;
            double bestArcOnTarget = 360;
            boolean frontFace = true;
            for (Weapon w : armed) {
                if (w.getTurnUse() + 1.0 <= w.getMaxTurnUse() &&
                    (! w.isOutOfAmmo())) {
                    double arc = w.getArc();
                    if (w.isFacingBackward() == false) {
                        if (arc < frontArc) {
                            frontArc = arc;
                        }
                    } else {
                        if (arc < backArc) {
                            backArc = arc;
                        }
                    }
                }
            }
            // The forward arc is preferred. Only when no forward weapon qualifies is the rear arc
            // used, with frontFace cleared. If neither qualifies, bestArcOnTarget stays 360.
            if (frontArc == 360) {
                if (backArc != 360) {
                    bestArcOnTarget = 2*Math.abs(
                            box.getMode().arcTurn(
                                    shooter,
                                    target,
                                    backArc,
                                    true,
                                    true,
                                    null));
                    frontFace = false;
                }
            } else {
                // The result of arcTurn is made absolute and doubled, and each row then compares
                // that value with its weapon's arc.
                bestArcOnTarget =
                    2*Math.abs(
                            box.getMode().arcTurn(
                                    shooter,
                                    target,
                                    frontArc,
                                    false,
                                    true,
                                    null));
            }
            for (int i = 0; i < getNumRows(); i++) {
                TreeTableNode node = getNodeFromRow(i);
                if (node instanceof WeaponTreeTableNode) {
                    WeaponTreeTableNode wttn = (WeaponTreeTableNode)node;
                    // Only rows with some armed and ready weapon get text, and the text uses the
                    // row's lead weapon.
                    if (wttn.isPartiallyArmedAndReady()) {
                        Weapon w = wttn.getLeadWeapon();
                        boolean inArc = true;
                        // weapons facing the other way need the complementary arc
                        double arcOnTarget = bestArcOnTarget;
                        if ((frontFace && w.isFacingBackward()) ||
                                ((!frontFace) && (!w.isFacingBackward()))) {
                            // For example, if bestArcOnTarget is 100 for the front, a rear-facing
                            // weapon is compared against 260.
                            arcOnTarget = 360 - bestArcOnTarget;
                        }
                        // Out of arc when the weapon's arc is narrower than the arc the target
                        // needs.
                        if (w.getArc() < arcOnTarget) {
                            inArc = false;
                        }
                        double distance =
                            shooter.getEdgeDistanceTo(target, false);
                        double chance =
                            TacticalMode.getHitChance(
                                    shooter,
                                    target,
                                    w,
                                    distance);
                        int y = getOffsetY() + getRowStartPosition(i);
                        atw.setPosition(x, y);
                        StringBuilder sb = new StringBuilder();
                        if (inArc) {
                            // Launchers show warhead damage at its detonation distance instead of
                            // a hit chance.
                            if (w instanceof Launcher) {
                                sb.append("Damage on detonation: ");
                                double pbDmg
                                    = ((Launcher)w).getWarhead().getBaseDamage()
                                    * 2.1
                                    * shooter.getSubSkillBonus(w.getWeaponSubSkill());
                                // Damage falls off as 1/(1 + d/dissipation)². For example, a base
                                // of 10 with a skill bonus of 1 gives 21, and with a detonation
                                // distance equal to the dissipation it becomes 21/4 = 5.25.
                                double dissipation
                                    = 1.0/Math.pow(1.0 +
                                            ((Launcher)w).getWarhead().getDetonationDistance()
                                            / ((Launcher)w).getWarhead().getRangeDissipation(), 2.0);
                                double rangeDamage = pbDmg*dissipation;
                                sb.append(Util.df1.format(rangeDamage));
                            } else {
                                sb.append("Hit chance: ");
                                sb.append(Util.df1.format(chance*100));
                                sb.append("%");
                                sb.append(" / Damage at range: ");
                                double pbDmg
                                    = w.getBaseDamage()
                                    * 2.1
                                    * shooter.getSubSkillBonus(w.getWeaponSubSkill());
                                // This uses the same falloff, but with the edge distance to the
                                // target. At distance 0 the full damage shows, and at one
                                // dissipation length it drops to a quarter.
                                double dissipation
                                    = 1.0/Math.pow(1.0 + distance/w.getRangeDissipation(), 2.0);
                                double rangeDamage = pbDmg*dissipation;
                                sb.append(Util.df1.format(rangeDamage));
                            }
                        } else {
                            sb.append("Target outside firing arc.");
                        }
                        // Sets the "error" animation state so the theme can style out-of-arc text
                        // differently.
                        atw.setErrorState(!inArc);
                        atw.setText(sb.toString());
                        // Size and layout are recalculated for each row's new text before
                        // painting.
                        atw.adjustSize();
                        atw.validateLayout();
                        // Made visible only for this direct paint and hidden again, so the normal
                        // child painting never draws it. That lets one window serve every row.
                        atw.setVisible(true);
                        atw.paint(gui);
                        atw.setVisible(false);
                    }
                }
            }
        }
    }
    /**
     * A themed container with a single label, used by WeaponSelectionTable for the per-row
     * targeting text.
     */
    static class AccuracyTooltipWindow extends Container {
        /**
         * Animation state key that setErrorState toggles for the theme.
         */
        private static final AnimationState.StateKey STATE_ERROR = AnimationState.StateKey.get("error");
        private Label testLabel;
        public AccuracyTooltipWindow() {
            setTheme("/tooltipwindow");
            testLabel = new Label();
            add(testLabel);
        }
        public void setText(String text) {
            testLabel.setText(text);
        }
        public void setErrorState(boolean errorState) {
            getAnimationState().setAnimationState(STATE_ERROR, errorState);
        }
        /**
         * Only delegates. Overriding it here lets WeaponSelectionTable, a member of the same
         * enclosing class, call paint directly.
         */
        @Override
        protected void paint(GUI gui) {
            super.paint(gui);
        }
    }
}
