/*
 * Shows a scan readout for one unit in a popup: name, build details, shields, armor, structure,
 * crew breakdown, mass, power and heat, plus a tree table of its modules ordered by type. The
 * constructor works out from the unit kind, its location and the world's god mode which controls
 * are enabled (module power, officer and crew assignment, ammo change). It then builds the widgets
 * and fills the table through updateUnitModuleTable, which ends by calling updateLabels. Button
 * and officer callbacks change the ship's modules or officers and then call updateLabels again.
 * openPopup and closePopup add and remove a UI pause on the owning GameMode, so the two must stay
 * paired.
 */
package com.torlelia.solarwar.gui;

import com.torlelia.solarwar.TurnController;
import com.torlelia.solarwar.Util;
import com.torlelia.solarwar.gamedefs.ModuleDefinition;
import com.torlelia.solarwar.gamestate.CrewedUnit;
import com.torlelia.solarwar.gamestate.Faction;
import com.torlelia.solarwar.gamestate.Fleet;
import com.torlelia.solarwar.gamestate.Location;
import com.torlelia.solarwar.gamestate.Ship;
import com.torlelia.solarwar.gamestate.Unit;
import com.torlelia.solarwar.gamestate.modules.Launcher;
import com.torlelia.solarwar.gamestate.modules.Module;
import com.torlelia.solarwar.gamestate.modules.Module.Type;
import com.torlelia.solarwar.gamestate.modules.Weapon;
import com.torlelia.solarwar.gl.Sprite;
import com.torlelia.solarwar.gl.SpriteRegistry;
import com.torlelia.solarwar.gui.strategic.SubModSelector;
import com.torlelia.solarwar.sorting.ModuleGroupComparator;

import de.matthiasmann.twl.BoxLayout;
import de.matthiasmann.twl.GUI;
import de.matthiasmann.twl.Label;
import de.matthiasmann.twl.ScrollPane;
import de.matthiasmann.twl.TableBase;
import de.matthiasmann.twl.ThemeInfo;
import de.matthiasmann.twl.Widget;
import de.matthiasmann.twl.model.AbstractTreeTableModel;
import de.matthiasmann.twl.model.AbstractTreeTableNode;
import de.matthiasmann.twl.model.TreeTableNode;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class ScanPopup extends ShadedPopupWindow {

    static final Logger log = Logger.getLogger(ScanPopup.class.getName());
    /**
     * Order in which module types become table rows; a type left out of this array never shows up
     * in the module table.
     */
    public static final Module.Type typeOrder[] = {
            Type.SHIELDS, 
            Type.ARMOR, 
            Type.STRUCTURE, 
            Type.WEAPON, 
            Type.DRIVE,
            Type.POWER,
            Type.RADIATOR,
            Type.FTL,
            Type.SENSOR,
            Type.SPECIAL
    };
    /**
     * Game mode that opened the popup, used for world queries, the UI pause and child popups; a
     * local variable in paintWidget shadows this name with a Faction.
     */
    private final GameMode owner; 
    private final Unit unit; 
    private final Label nameLabel;
    private final Label buildDetailsLabel;
    private final Label shieldsLabel;
    private final Label armorLabel;
    private final Label structureLabel;
    private final Label crewLabel;
    private final Label crew1Label;
    private final Label crew2Label;
    private final Label crew3Label;
    private final Label crew4Label;
    private final Label crew5Label;
    private final Label crewEffLabel;
    private final Label understrengthEffLabel;
    private final Label evasionLabel;
    private final Label transportLabel;
    private final Label moraleLabel;
    private final Label massLabel;
    private final Label powerLabel;
    private final Label heatLabel;
    private final Label heatRateLabel;
    private final ScrollPane sp;
    private final ShadedTreeTable table;
    private ShadedButton closeButton;
    private ShadedButton offlineButton;
    private ShadedButton onlineButton;
    private ShadedButton crewButton;
    /**
     * Starts empty so the officer-button loop in layout does nothing for units that are not ships.
     */
    private CharButton[] charButtons = new CharButton[]{};
    /**
     * Stays null unless the ship type has at least one slot; layout checks only this field and
     * assumes unassignAllButton was created with it.
     */
    private AutoAssignButton autoAssignButton = null;
    private UnassignAllButton unassignAllButton = null;
    /**
     * Resolved once in the constructor and used by updateLabels to decide whether intel-gated
     * details are shown.
     */
    private Faction localPlayerFaction;

    /**
     * The boolean parameters are requests that get narrowed. Non-ships lose module control, crew
     * management and ammo change. A ship with no location loses crew management and ammo change
     * unless the world is in god mode. autoOnline switches every module of a ship online before
     * anything is displayed.
     */
    public ScanPopup(final GameMode owner, final Unit unit, 
            boolean allowModuleControl, boolean enableCrewManagement, 
            boolean allowAmmoChange, boolean autoOnline) {
        super(owner);
        // The parameters are reassigned locally; every later enable or disable decision in the
        // constructor reads these narrowed values.
        if (!(unit instanceof Ship)) {
            allowModuleControl = false;
            enableCrewManagement = false;
        } else {
            Location loc = owner.getWorld().getLocationForUnit(unit);
            // God mode overrides the missing-location restriction, so with god mode on a ship
            // outside any location keeps crew management and ammo change.
            if (loc == null && !owner.getWorld().getGodMode()) {
                enableCrewManagement = false;
                allowAmmoChange = false;
            }
            if (autoOnline) {
                // This sets modules online directly and bypasses the checkReactivate test that the
                // "Bring online" button uses.
                for (Module m : ((Ship) unit).getModules()) {
                    m.setOnline(true);
                }
            }
        }
        this.owner = owner;
        this.unit = unit;
        this.localPlayerFaction = owner.getWorld().getPlayerFaction(TurnController.getLocalPlayer());
        setTheme("scanPopup");
        setCloseOnClickedOutside(false);
        setCloseOnEscape(true);
        
        nameLabel = new Label();
        add(nameLabel);
        buildDetailsLabel = new Label();
        add(buildDetailsLabel);
        shieldsLabel = new Label();
        add(shieldsLabel);
        armorLabel = new Label();
        add(armorLabel);
        structureLabel = new Label();
        add(structureLabel);
        crewLabel = new Label();
        add(crewLabel);
        crew1Label = new Label();
        add(crew1Label);
        crew2Label = new Label();
        add(crew2Label);
        crew3Label = new Label();
        add(crew3Label);
        crew4Label = new Label();
        add(crew4Label);
        crew5Label = new Label();
        add(crew5Label);
        crewEffLabel = new Label();
        add(crewEffLabel);
        understrengthEffLabel = new Label();
        add(understrengthEffLabel);
        evasionLabel = new Label();
        add(evasionLabel);
        transportLabel = new Label();
        add(transportLabel);
        moraleLabel = new Label();
        add(moraleLabel);
        massLabel = new Label();
        add(massLabel);
        powerLabel = new Label();
        add(powerLabel);
        heatLabel = new Label();
        add(heatLabel);
        heatRateLabel = new Label();
        add(heatRateLabel);
        
        if (unit instanceof Ship) {
            Ship ship = ((Ship)unit);
            // The fleet is looked up once and handed to every officer button along with its slot.
            Fleet fleet = owner.getWorld().getFleetForUnit(ship);
            Ship.Slot[] slots = ship.getType().getSlots();
            charButtons = new CharButton[slots.length];
            // One shared callback for all officer buttons, so the labels are recomputed after any
            // officer choice.
            Runnable charCallback = new Runnable() {
        
                @Override
                public void run() {
                    updateLabels();
                }            
            };
            for (int i=0; i<slots.length; ++i) {
                charButtons[i] = new CharButton(owner, this,
                        unit.getOwner(), fleet, ship, slots[i]);
                add(charButtons[i]);
                // Buttons are still created and added when crew management is off, only disabled,
                // so the current assignments stay visible.
                if (!enableCrewManagement) {
                    charButtons[i].setEnabled(false);
                }
                charButtons[i].addCharSelectCallback(charCallback);
            }
            // Group membership is set in a second pass, only after every slot has a button, so
            // each button receives a fully populated array.
            for (int i=0; i<slots.length; ++i) {
                charButtons[i].setButtonGroup(charButtons);
            }
            // The two bulk buttons exist only when there are slots, and they share the
            // crew-management enable state with the per-slot buttons.
            if (slots.length > 0) {
                autoAssignButton = new AutoAssignButton(charButtons);
                add(autoAssignButton);
                unassignAllButton = new UnassignAllButton(charButtons);
                add(unassignAllButton);
                autoAssignButton.setEnabled(enableCrewManagement);
                unassignAllButton.setEnabled(enableCrewManagement);
            }
        } else {
            // Non-ships can never change ammo; this value is passed to the renderer that decides
            // whether the ammo button is shown.
            allowAmmoChange = false;
        }
        
        table = new ShadedTreeTable();
        table.setTheme("/table");
        // Column 1 returns ModuleModel objects, and this renderer turns each of them into a
        // SubModBox widget.
        table.registerCellRenderer(
                ModuleModel.class, new ModuleModelRenderer(owner, this, table, allowAmmoChange));
        table.setDefaultSelectionManager();
        sp = new ShadedScrollPane(table);
        sp.setTheme("/scrollpane");
        // Fills the table and, through its final updateLabels call, sets all label text before the
        // pane is added.
        updateUnitModuleTable();
        add(sp);
        
        closeButton = new ShadedButton("Close");
        closeButton.setTheme("/button");
        closeButton.addCallback(new Runnable() {
            @Override
            public void run() {
                closePopup();
            }
        });
        add(closeButton);
        
        offlineButton = new ShadedButton("Take offline");
        offlineButton.setTheme("/button");
        offlineButton.setTooltipContent("Power down the selected module if it is currently operating");
        offlineButton.addCallback(new Runnable() {
        
            @Override
            public void run() {
                // For every selected row, a group row powers down every module in its group, while
                // a leaf row powers down only its own module.
                for (int i=0; i<table.getNumRows(); ++i) {
                    if (table.getSelectionManager().isRowSelected(i)) {
                        ScanTreeTableNode node = (ScanTreeTableNode) table.getNodeFromRow(i);
                        List<Module> mList;
                        if (node.isGroup()) {
                            mList = node.getModuleGroup();
                        } else {
                            mList = new LinkedList<Module>();
                            mList.add(node.getModule());
                        }
                        for (Module m : mList) {
                            m.setOnline(false);
                        }
                    }
                }
                updateLabels();
            }            
        });
        add(offlineButton);
        
        onlineButton = new ShadedButton("Bring online");
        onlineButton.setTheme("/button");
        onlineButton.setTooltipContent(
                "Attempt to power up the selected module if it is disabled and not destroyed");
        onlineButton.addCallback(new Runnable() {
        
            @Override
            public void run() {
                for (int i=0; i<table.getNumRows(); ++i) {
                    if (table.getSelectionManager().isRowSelected(i)) {
                        ScanTreeTableNode node = (ScanTreeTableNode) table.getNodeFromRow(i);
                        List<Module> mList;
                        if (node.isGroup()) {
                            mList = node.getModuleGroup();
                        } else {
                            mList = new LinkedList<Module>();
                            mList.add(node.getModule());
                        }
                        for (Module m : mList) {
                            // Each module is checked individually; one that passes checkReactivate
                            // gets a warmup time of 1 rather than being set online here, and one
                            // that fails is left unchanged.
                            if ( ((Ship)unit).checkReactivate(m, true) ) {
                                m.setWarmupTime(1);
                            }
                        }
                    }
                }
                updateLabels();
            }            
        });
        add(onlineButton);
        
        crewButton = new ShadedButton("Crew assignment");
        crewButton.setTheme("/button");
        crewButton.addCallback(new Runnable() {
            
                @Override
                public void run() {
                    // The crew popup is opened with this popup as its parent and works on the same
                    // ship.
                    CrewPopup popup = new CrewPopup(ScanPopup.this, owner, (Ship)unit);
                    popup.openPopup();
                }
            });
        add(crewButton);
        if (!allowModuleControl) {
            offlineButton.setEnabled(false);
            onlineButton.setEnabled(false);
        }
        // When crew management is off, the tooltip tells whether the player could control this
        // owner elsewhere or not at all.
        if (!enableCrewManagement) {
            crewButton.setEnabled(false);
            if (unit.getOwner().isLocalControllable()) {
                crewButton.setTooltipContent("Crew management is not allowed here");
            } else {
                crewButton.setTooltipContent("You can not manage this crew.");
            }
        } else {
            if (unit instanceof Ship) {
                // A ship whose full crew is zero has nothing to manage, so the button is disabled
                // even though crew management is allowed.
                if ( ((Ship)unit).getFullCrew() > 0 ) {
                    crewButton.setEnabled(true);
                } else {
                    crewButton.setEnabled(false);
                    crewButton.setTooltipContent(
                            "Fighters and Corvettes have no crew outside of their officers.");
                }
            } else {
                crewButton.setEnabled(false);
                crewButton.setVisible(false);
            }
        }
    }
    
    /**
     * Rebuilds every label from the unit's current state; it is called after construction, after
     * officer changes and after the power buttons. Shields, armor and structure are always shown,
     * but build details, evasion and transport need full intel on the owner or a world with fog
     * turned off.
     */
    public void updateLabels() {
        nameLabel.setText(unit.getLabel() + " (" + unit.getOwner().getName() + ")");
        // Both tests must fail for details to be hidden: missing intel alone is not enough when
        // fog is off.
        if (!localPlayerFaction.hasFullIntelOn(unit.getOwner()) && !owner.getWorld().getNoFog()) {
            buildDetailsLabel.setVisible(false);
            evasionLabel.setText("");
            transportLabel.setText("");
        } else {
            StringBuilder sb = new StringBuilder();
            if (unit instanceof Ship) {
                Ship s = (Ship)unit;
                // Builds "Class: X - Commissioned: D"; the " - " separator is added only when a
                // class name came first, and the label is empty when neither value exists.
                if (s.getOriginalName() != null) {
                    sb.append("Class: ");
                    sb.append(s.getOriginalName());
                }
                if (s.getBuildDate() != null) {
                    if (sb.length() > 0) {
                        sb.append(" - ");
                    }
                    sb.append("Commissioned: ");
                    sb.append(Util.unitConstructionDateFormat.format(s.getBuildDate()));
                }
            }
            buildDetailsLabel.setText(sb.toString());
            buildDetailsLabel.setVisible(true);
            // Evasion is a fraction scaled to a percentage, e.g. 0.25 becomes 25 before
            // formatting.
            evasionLabel.setText("Evasion: " + 
                    Util.df1.format(unit.getGlobalEvasion() * 100) + "%");
            Module ftl = null;
            if (unit instanceof Ship) {
                ftl = ((Ship)unit).getFtl();
            }
            // Only a ship with an FTL module shows transport capacity, and the capacity is asked
            // of that module for this ship.
            if (ftl != null) {
                transportLabel.setText("Transport capacity: " + 
                        Util.df1.format(ftl.getCurrentTransportCapacity((Ship)unit)) + "t");
            } else {
                transportLabel.setText("");
            }
        }
        shieldsLabel.setText("Shields: " +
                Util.df2.format(unit.getShieldChance()*100) + "%");
        // The percentage is current times 100 over max, e.g. 30 armor out of 120 gives 3000/120 =
        // 25.
        armorLabel.setText("Armor: " + 
                Util.df0.format(unit.getCurrentArmor()) + "/" +
                Util.df0.format(unit.getMaxArmor()) + " (" + 
                Util.df0.format(unit.getCurrentArmor()*100/unit.getMaxArmor()) + "%)");
        structureLabel.setText("Structure: " + 
                Util.df0.format(unit.getCurrentStructure()) + "/" +
                Util.df0.format(unit.getMaxStructure())  + " (" + 
                Util.df0.format(unit.getCurrentStructure()*100/unit.getMaxStructure()) + "%)");
        // Only crewed units get crew lines; for every other unit each crew-related label is set to
        // empty text.
        if (unit instanceof CrewedUnit) {
            CrewedUnit cu = (CrewedUnit)unit;
            crewLabel.setText("Crew: " + 
                    cu.getCrew().getCurrentCrewTotal() + "/" +
                    cu.getFullCrew());
            // Assigned crew ranks 1 to 5 map to Poor through Elite; layout stacks them with Elite
            // on top and Poor at the bottom.
            crew1Label.setText("Poor: " +
                    cu.getCrew().getAssignedCrew(1));
            crew2Label.setText("Green: " +
                    cu.getCrew().getAssignedCrew(2));
            crew3Label.setText("Regular: " +
                    cu.getCrew().getAssignedCrew(3));
            crew4Label.setText("Veteran: " +
                    cu.getCrew().getAssignedCrew(4));
            crew5Label.setText("Elite: " +
                    cu.getCrew().getAssignedCrew(5));
            crewLabel.setText("Crew: " + 
                    cu.getCrew().getCurrentCrewTotal() + "/" +
                    cu.getFullCrew() + " (Effective quality " +
                    Util.df1.format(cu.getCrew().getCrewEfficiencyRank()) + ")");
            crewEffLabel.setText("Crew quality effect: " + 
                    Util.df1.format(cu.getCrew().getCrewEfficiencyMultiplier() * 100) + "%");
            understrengthEffLabel.setText("Crew understrength effect: " + 
                    Util.df1.format(cu.getCrew().getUnderstrengthMultiplier() * 100) + "%");
            moraleLabel.setText("Crew morale: " + 
                    Util.df0.format(cu.getEffectiveMorale() * 100) + "%");
        } else {
            crewLabel.setText("");
            crew1Label.setText("");
            crew2Label.setText("");
            crew3Label.setText("");
            crew4Label.setText("");
            crew5Label.setText("");
            crewEffLabel.setText("");
            understrengthEffLabel.setText("");
            moraleLabel.setText("");
        }
        if (unit instanceof Ship) {
            Ship ship = (Ship)unit;
            massLabel.setText("Mass: " + 
                    Util.df1.format(ship.getCurrentMass()) + " t / " +
                    Util.df1.format(ship.getMassLimit()) + " t");
            powerLabel.setText("Power use: " + 
                    Util.df1.format(ship.getConsumedPower()) + " MW / " +
                    Util.df1.format(ship.getGeneratedPower()) + " MW");
            // Heat percentage is current heat times 100 over max heat, e.g. 45 of 180 gives 25.
            heatLabel.setText("Heat: " + 
                    Util.df0.format(ship.getCurrentHeat()) + " MMBTU (" +
                    Util.df0.format(ship.getCurrentHeat()*100/ship.getMaxHeat()) + "%)");
            StringBuilder sb = new StringBuilder();
            double heatRate = ship.getHeatRate();
            sb.append("Heat rate: " + Util.df0.format(heatRate) + " MMBTU/h");
            // An overheat time of -1 means stable; this is read only when the ship is not already
            // at or above max heat, which takes precedence.
            double time = ship.getOverheatTime(heatRate);
            if (ship.getCurrentHeat() >= ship.getMaxHeat()) {
                sb.append(" (overheated)");
            } else if (time == -1) {
                sb.append(" (stable)");
            } else {
                // The overheat time is converted to rounds as 60 * time / 5, e.g. a time of 0.5
                // gives 30 / 5 = 6 rounds.
                sb.append(" (" + Util.df1.format(60 * time / 5) + " rounds to overheat)");
            }
            heatRateLabel.setText(sb.toString());
        } else {
            // Units that are not ships show mass only, with no limit, and leave the power and heat
            // lines empty.
            massLabel.setText("Mass: " + 
                    Util.df1.format(unit.getCurrentMass()) + " t");
            powerLabel.setText("");
            heatLabel.setText("");
            heatRateLabel.setText("");
        }
    }
    
    /**
     * Builds a new model on every call and replaces the table's model. For each type in typeOrder
     * it takes the unit's modules grouped by key and sorts the groups with ModuleGroupComparator.
     * A group of several modules becomes a parent row with one leaf per module; a single module
     * becomes a top-level leaf. Empty groups are skipped. It ends by refreshing the labels.
     */
    public void updateUnitModuleTable() {
        ScanTreeTableModel model = new ScanTreeTableModel(unit);
        if (unit != null) {
            for (Module.Type type : typeOrder) {
                Map<String, List<Module>> mods = unit.getGroupedModules(type);
                // The grouping map's values are copied into a list so they can be sorted without
                // touching the map.
                List<List<Module>> modGroups = new LinkedList<List<Module>>(mods.values());
                Collections.sort(modGroups, new ModuleGroupComparator());
                for (List<Module> modList : modGroups) {
                    if (modList.size() > 0) {
                        Module m = modList.get(0);
                        // Hiding is decided by the first module only, so a whole group is left out
                        // when its first member is hidden.
                        if (!m.isHidden()) {
                            if (modList.size() > 1) {
                                // Multiple modules are placed into a tree
                                ScanTreeTableNode node = model.insert(modList);
                                for (int i=0; i<modList.size(); ++i) {
                                    Module subModule = modList.get(i);
                                    node.insert(subModule);
                                }
                            } else {
                                model.insert(m);
                            }
                        }
                   }
                }
            }
        }
        // Column widths are set again after each setModel, one per column of the six-column model,
        // indices 0 to 5.
        table.setModel(model);
        table.setColumnWidth(0, 240);
        table.setColumnWidth(1, 110);
        table.setColumnWidth(2, 95);
        table.setColumnWidth(3, 50);
        table.setColumnWidth(4, 100);
        table.setColumnWidth(5, 140);
        updateLabels();
    }

    public Unit getUnit() {
        return unit;
    }
    
    
    
    @Override
    public void closePopup() {
        // Removes the pause that openPopup added, keyed by this popup.
        owner.removeUIPause(this);
        super.closePopup();
    }

    @Override
    public boolean openPopup() {
        // The pause is registered before the popup opens and stays until closePopup removes it.
        owner.addUIPause(this);
        return super.openPopup();
    }

    @Override
    protected void paintWidget(GUI gui) {
        // A clone of the unit's tactical sprite is fetched on every paint, stripped of its shader
        // and tinted with the owning faction's colour at full alpha.
        Sprite shipSprite = SpriteRegistry.getClone(unit.getTacticalSpriteName(), "scanpopup");
        shipSprite.setShader(null);
        // This local Faction shadows the GameMode field of the same name within this method.
        Faction owner = unit.getOwner();
        shipSprite.setColor(owner.getRed(), owner.getGreen(), owner.getBlue(), 1f);
        shipSprite.draw(getInnerX() + 25, getInnerY() + 25, 90f, 
                true, true, 42f, 42f);
    }

    @Override
    protected void layout() {
        placePopup(800, 600);
        
        final int lineHeight = 18;
        
        nameLabel.setPosition(
                getInnerX() + 47, getInnerY() + 14);
        buildDetailsLabel.setPosition(
                getInnerX() + 47, getInnerY() + 14 + lineHeight);
        
        int yPosCB = getInnerY() + 50;
        int xPosCB = getInnerX()+34;
        int yPos = yPosCB;
        // yPos tracks the lowest officer-button bottom plus 10, so the stats start below the
        // tallest button; with no buttons it stays at innerY + 50.
        for (CharButton cb : charButtons) {
            cb.setPosition(xPosCB, yPosCB);
            cb.adjustSize();
            xPosCB = cb.getRight() + 3;
            if (cb.getBottom() + 10 > yPos) {
                yPos = cb.getBottom() + 10;
            }
        }
        if (autoAssignButton != null) {
            // The auto-assign button goes right after the last officer button, and the unassign
            // button sits 3px below it.
            autoAssignButton.setPosition(xPosCB, yPosCB);
            autoAssignButton.adjustSize();
            unassignAllButton.setPosition(xPosCB, autoAssignButton.getBottom() + 3);
            unassignAllButton.adjustSize();
        }
        
        shieldsLabel.setPosition(getInnerX() + 30, yPos);
        massLabel.setPosition(getInnerX() + 350, yPos);
        evasionLabel.setPosition(getInnerX() + 600, yPos);
        yPos += lineHeight;
        armorLabel.setPosition(getInnerX() + 30, yPos);
        powerLabel.setPosition(getInnerX() + 350, yPos);
        transportLabel.setPosition(getInnerX() + 600, yPos);
        yPos += lineHeight;
        structureLabel.setPosition(getInnerX() + 30, yPos);
        heatLabel.setPosition(getInnerX() + 350, yPos);
        yPos += lineHeight;
        crewLabel.setPosition(getInnerX() + 30, yPos);
        heatRateLabel.setPosition(getInnerX() + 350, yPos);
        yPos += lineHeight;
        crew5Label.setPosition(getInnerX() + 30, yPos);
        crewEffLabel.setPosition(getInnerX() + 350, yPos);
        yPos += lineHeight;
        crew4Label.setPosition(getInnerX() + 30, yPos);
        understrengthEffLabel.setPosition(getInnerX() + 350, yPos);
        yPos += lineHeight;
        crew3Label.setPosition(getInnerX() + 30, yPos);
        yPos += lineHeight;
        crew2Label.setPosition(getInnerX() + 30, yPos);
        moraleLabel.setPosition(getInnerX() + 350, yPos);
        yPos += lineHeight;
        crew1Label.setPosition(getInnerX() + 30, yPos);
        yPos += lineHeight;
        sp.setPosition(getInnerX() + 15, yPos);
        // The height leaves 50px under the pane for the buttons, e.g. innerY 0, inner height 560
        // and yPos 230 give 560 - 230 - 50 = 280.
        sp.setSize(getInnerWidth() - 30, getInnerHeight() + getInnerY() - yPos - 50);
        
        closeButton.setPosition(getInnerX() + 30, 
                sp.getBottom() + 12);
        closeButton.adjustSize();
        offlineButton.setPosition(closeButton.getRight() + 5, 
                closeButton.getY());
        offlineButton.adjustSize();
        onlineButton.setPosition(offlineButton.getRight() + 5, 
                offlineButton.getY());
        onlineButton.adjustSize();
        crewButton.setPosition(onlineButton.getRight() + 5, 
                onlineButton.getY());
        crewButton.adjustSize();
    }

    /**
     * Tree model with six fixed columns; its insert methods append top-level rows after any
     * existing ones, in call order.
     */
    static class ScanTreeTableModel extends AbstractTreeTableModel {
        private Unit u;
        
        public ScanTreeTableModel(Unit u) {
            this.u = u;
        }

        @Override
        public int getNumColumns() {
            return 6;
        }
        
        @Override
        public String getColumnHeaderText(int column) {
            switch (column) {
            case 0:
                return "Module";
            case 1:
                return "Mods";
            case 2:
                return "Type";
            case 3:
                return "Arc";
            case 4:
                return "HP";
            case 5:
                return "Status";
            default:
                return null;
            }
        }
        
        public ScanTreeTableNode insert(Module m) {
            ScanTreeTableNode node = new ScanTreeTableNode(this, m);
            insertChild(node, getNumChildren());
            return node;
        }

        public ScanTreeTableNode insert(List<Module> m) {
            ScanTreeTableNode node = new ScanTreeTableNode(this, m);
            insertChild(node, getNumChildren());
            return node;
        }
    }

    /**
     * A row is either a leaf for one module or a group node that holds a module list. A group node
     * also keeps the list's first module in m, which supplies its shared columns and its tooltip.
     */
    static class ScanTreeTableNode extends AbstractTreeTableNode {
        private Module m = null;
        private List<Module> mList = null;
        private ModuleInfoTooltip tooltip = null;

        public ScanTreeTableNode(TreeTableNode parent, Module m) {
            super(parent);
            this.m = m;
            setLeaf(true);
        }

        /**
         * The list must be non-empty because its first element becomes the representative module;
         * updateUnitModuleTable passes only lists with more than one module.
         */
        public ScanTreeTableNode(TreeTableNode parent, List<Module> mList) {
            super(parent);
            this.mList = mList;
            this.m = mList.get(0);
            setLeaf(false);
        }

        public boolean isGroup() {
            return mList != null;
        }
        
        public Module getModule() {
            return m;
        }
        
        public List<Module> getModuleGroup() {
            return mList;
        }

        @Override
        public Object getTooltipContent(int column) {
            // The tooltip is created on first request and then reused for every column of this
            // row; for a group it describes the first module.
            if (tooltip == null) {
                tooltip = new ModuleInfoTooltip(m);
            }
            return tooltip;
        }

        /**
         * Column values for one module. Column 0 adds "(current/max)" ammo for weapons whose max
         * ammo is non-zero. Column 1 wraps the module for the sub-mod renderer. Status is chosen
         * in priority order: online, then destroyed at HP of 0 or less, then warming up, otherwise
         * offline.
         */
        public Object getSingleData(int column) {
            switch (column) {
            case 0:
                if (m instanceof Weapon) {
                    Weapon w = (Weapon)m;
                    if (w.getMaxAmmo() != 0) {
                        return w.getName() + 
                                " (" + w.getCurrentAmmo() + "/" + w.getMaxAmmo() + ")";
                    }
                }
                return m.getName();
            case 1:
                return new ModuleModel(m);
            case 2:
                return m.getType().getLabel();
            case 3:
                if (m instanceof Weapon) {
                    Weapon w = (Weapon)m;
                    return w.getArcText();
                }
                return "---";
            case 4:
                return Util.df0.format(m.getCurrentHP()) + 
                        " / " + Util.df0.format(m.getMaximumHP());
            case 5:
                if (m.getOnline()) {
                    return "Online";
                }
                if (m.getCurrentHP() <= 0) {
                    return "Destroyed";
                }
                if (m.getWarmupTime() > 0) {
                    return "Warming up (ready in " + m.getWarmupTime() + ")";
                }
                return "Offline";
            default:
                return null;
            }            
        }
        
        @Override
        public Object getData(int column) {
            // A leaf shows its module directly; a group row builds a summary from its list and its
            // representative module.
            if (mList == null) {
                return getSingleData(column);
            } else {
                switch (column) {
                case 0:
                    // Group names prefix the count to the first module's text, e.g. three
                    // launchers give "3x " followed by that module's name and ammo.
                    return mList.size() + "x " + getSingleData(column);
                case 1:
                    // The group's ModuleModel holds the whole list, so the cell renderer and ammo
                    // selector see every member.
                    return new ModuleModel(mList);
                case 2:
                case 3:
                    return getSingleData(column);
                case 4:
                    return "...";
                case 5:
                    // Count the various types
                    int online = 0;
                    int destroyed = 0;
                    int warmup = 0;
                    int offline = 0;
                    // Each module lands in exactly one bucket, using the same priority as the
                    // single-module status column.
                    for (Module m : mList) {
                        if (m.getOnline()) {
                            ++online;
                        } else if (m.getCurrentHP() <= 0) {
                            ++destroyed;
                        } else if (m.getWarmupTime() > 0) {
                            ++ warmup;
                        } else {
                            ++offline;
                        }
                    }
                    // Warming-up modules are reported as "off", e.g. 2 online, 1 warming and 1
                    // destroyed give "(2 on, 1 off, 1 destroyed)"; a zero count is left out of the
                    // summary.
                    offline += warmup;
                    // Format the result
                    StringBuilder sb = new StringBuilder();
                    
                    if (online > 0) {
                        sb.append(online);
                        sb.append(" on");
                    }
                    if (offline > 0) {
                        if (sb.length() > 0) {
                            sb.append(", ");
                        }
                        sb.append(offline);
                        sb.append(" off");
                    }
                    if (destroyed > 0) {
                        if (sb.length() > 0) {
                            sb.append(", ");
                        }
                        sb.append(destroyed);
                        sb.append(" destroyed");
                    }
                    return "(" + sb.toString() + ")";
                default:
                    return null;
                    
                }
            }
        }
        
        /**
         * Appends a child row after the existing children; updateUnitModuleTable uses this to put
         * one leaf per module under a group row.
         */
        public ScanTreeTableNode insert(Module m) {
            ScanTreeTableNode node = new ScanTreeTableNode(this, m);
            insertChild(node, getNumChildren());
            return node;
        }

        public ScanTreeTableNode insert(List<Module> mList) {
            ScanTreeTableNode node = new ScanTreeTableNode(this, mList);
            insertChild(node, getNumChildren());
            return node;
        }
    }

    
    /**
     * Calls autoAssignChar on every officer button in slot order, using the same array the
     * constructor built.
     */
    static class AutoAssignButton extends ShadedButton {
        public AutoAssignButton(final CharButton[] buttonGroup) {
            super("Auto assign officers");
            setTheme("/button");
            addCallback(new Runnable() {
                @Override
                public void run() {
                    for (CharButton cb : buttonGroup) {
                        cb.autoAssignChar();
                    }
                }
            });
        }
    }
    
    
    /**
     * Calls unassignChar on every officer button in slot order.
     */
    static class UnassignAllButton extends ShadedButton {
        public UnassignAllButton(final CharButton[] buttonGroup) {
            super("Unassign all officers");
            setTheme("/button");
            addCallback(new Runnable() {
                @Override
                public void run() {
                    for (CharButton cb : buttonGroup) {
                        cb.unassignChar();
                    }
                }
            });
        }
    }
    
    
    /**
     * Cell value for the "Mods" column. The single-module form uses an immutable singleton list,
     * while the group form stores the given list reference as is.
     */
    public static class ModuleModel {
        private final List<Module> modules;
        public ModuleModel(Module module) {
            this.modules = Collections.singletonList(module);
        }
        public ModuleModel(List<Module> modules) {
            this.modules = modules;
        }
        public List<Module> getModules() {
            return modules;
        }
    }

    
    /**
     * Creates and positions the widget for ModuleModel cells. setCellData stores the row's model,
     * and updateWidget then applies it to a reused or new SubModBox; getCellRenderWidget returns
     * null.
     */
    static class ModuleModelRenderer implements TableBase.CellWidgetCreator {

        private int editFieldHeight = 10;
        private ModuleModel model = null;
        private final boolean allowAmmoChange;
        private final ShadedTreeTable table;
        private final GameMode mode;
        private final ScanPopup popup;
        
        public ModuleModelRenderer(GameMode mode, ScanPopup popup, ShadedTreeTable table, boolean allowAmmoChange) {
            this.allowAmmoChange = allowAmmoChange;
            this.table = table;
            this.mode = mode;
            this.popup = popup;
        }
        
        @Override
        public void applyTheme(ThemeInfo themeInfo) {
            // The cell widget height comes from the theme parameter "editFieldHeight" and falls
            // back to 10 when it is absent.
            editFieldHeight = themeInfo.getParameter("editFieldHeight", 10);
        }

        @Override
        public String getTheme() {
            return "ModuleModelCellRenderer";
        }

        @Override
        public void setCellData(int row, int column, Object data) {
            model = (ModuleModel)data;

        }

        @Override
        public int getColumnSpan() {
            return 1;
        }

        @Override
        public int getPreferredHeight() {
            return editFieldHeight;
        }

        public boolean isAllowAmmoChange() {
            return allowAmmoChange;
        }

        @Override
        public Widget getCellRenderWidget(int x, int y, int width, int height,
                boolean isSelected) {
            return null;
        }

        @Override
        public Widget updateWidget(Widget existingWidget) {
            // An existing widget is reused and only gets the new model; a new box is created
            // without keyboard focus so it does not take focus inside the table.
            SubModBox smb = (SubModBox)existingWidget;
            if(smb == null) {
                smb = new SubModBox(this, mode, popup);
                smb.setCanAcceptKeyboardFocus(false);
            }

            smb.setModel(model);
            return smb;
        }

        /**
         * The width is taken from column 1 and falls back to the widget's preferred width when it
         * is not positive. The widget is then centred in the cell, e.g. cell height 24 with height
         * 10 puts it at y + 7.
         */
        @Override
        public void positionWidget(Widget widget, int x, int y, int w, int h) {
            int width = table.getColumnWidth(1);
            if(width <= 0){
                width = widget.getPreferredWidth();
            }
            int height = editFieldHeight;
            widget.setPosition(x + (w-width)/2, y+(h-height)/2);
            widget.setSize(width, height);
        }
    }

    
    /**
     * Shows the comma-joined short names of the first module's sub-mods, plus a button that opens
     * a SubModSelector for the current model on the popup's unit cast to Ship. That cast is
     * reached only when ammo change is allowed, and the constructor turns ammo change off for
     * non-ships.
     */
    static class SubModBox extends BoxLayout {
        private ModuleModelRenderer renderer;
        private ModuleModel model = null;
        private Label label;
        private ShadedButton upgradeButton;
        
        public SubModBox(final ModuleModelRenderer mmr, 
                final GameMode mode, final ScanPopup popup){
            this.renderer = mmr;
            setTheme("/subModBox");
            setClip(true);

            label = new TableLabel();
            label.setTheme("/label");
            label.setClip(true);
            add(label);

            upgradeButton = new ShadedButton();
            upgradeButton.setTooltipContent("Change ammo type");
            upgradeButton.setTheme("/subModButton");
            // Sets the initial state from the renderer; updateDisplay later hides the button for
            // modules that are not Launchers.
            upgradeButton.setVisible(renderer.isAllowAmmoChange());
            upgradeButton.setEnabled(renderer.isAllowAmmoChange());
            upgradeButton.addCallback(new Runnable() {

                @Override
                public void run() {
                    // model is read when the button is clicked, so a reused box opens the selector
                    // for whatever setModel last assigned.
                    SubModSelector sms = new SubModSelector(SubModBox.this, mode, popup, model, 
                            (Ship)popup.getUnit());
                    sms.openPopup();
                }});

            add(upgradeButton);
        }

        public ModuleModel getModel() {
            return model;
        }

        public void setModel(ModuleModel model) {
            this.model = model;
            updateDisplay();
        }

        /**
         * Only the first module's sub-mods are listed, so a group row shows its representative's
         * set; an empty module list clears the label and hides the button.
         */
        public void updateDisplay(){
            if(!model.getModules().isEmpty()) {
                Module m = model.getModules().get(0);
                StringBuilder sb = new StringBuilder();
                for(ModuleDefinition md : m.getSubMods()){
                    if(sb.length() > 0){
                        sb.append(", ");
                    }
                    sb.append(md.getShortname());
                }
                label.setText(sb.toString());
                if(m instanceof Launcher){
                    upgradeButton.setVisible(renderer.isAllowAmmoChange());
                } else {
                    upgradeButton.setVisible(false);
                }
            } else {
                label.setText("");
                upgradeButton.setVisible(false);
            }
        }

        /**
         * The label takes the inner width minus the button's minimum width when the button is
         * visible, clamped at 0. The button sits right after it, inset 2px at top and bottom, e.g.
         * inner width 110 and minimum width 20 give a 90px label with the button at x + 90.
         */
        @Override
        public void layout() {
            int labelWidth = getInnerWidth();
            if(upgradeButton.isVisible()){
                labelWidth -= upgradeButton.getMinWidth();
            }
            if(labelWidth < 0) {
                labelWidth = 0;
            }
            label.setPosition(getInnerX(), getInnerY());
            label.setSize(labelWidth, getInnerHeight());
            upgradeButton.setPosition(getInnerX() + labelWidth, getInnerY() + 2);
            upgradeButton.setSize(
                    upgradeButton.getMinWidth(), getInnerHeight() - 4);
        }

    }

}
