/*
 * Lets a faction build or edit a ship design in a popup: a type combo box, a name field, a
 * filtered list of module definitions, a table of the modules already in the design, and summary
 * labels for mass, power, heat, weapons and defences. Adding, removing or resizing modules changes
 * the shared `design` Ship and then calls `designChanged`, which clears `confirmClose` and reruns
 * `updateSummary`. That method recomputes the bad* flags, recolours the labels and enables Save
 * only while the design is valid. Saving appends the design to the faction's design list, first
 * marking any same-named non-obsolete design as obsolete once the player confirms the overwrite.
 * Closing with unsaved edits asks for confirmation.
 */
package com.torlelia.solarwar.gui.strategic;

import com.torlelia.solarwar.DefinitionLoader;
import com.torlelia.solarwar.ModuleFactory;
import com.torlelia.solarwar.SystemSettings;
import com.torlelia.solarwar.Util;
import com.torlelia.solarwar.gamedefs.ModuleDefinition;
import com.torlelia.solarwar.gamedefs.ShipType;
import com.torlelia.solarwar.gamestate.Faction;
import com.torlelia.solarwar.gamestate.Resource;
import com.torlelia.solarwar.gamestate.Ship;
import com.torlelia.solarwar.gamestate.World;
import com.torlelia.solarwar.gamestate.modules.Crew;
import com.torlelia.solarwar.gamestate.modules.LaunchStack;
import com.torlelia.solarwar.gamestate.modules.Launcher;
import com.torlelia.solarwar.gamestate.modules.Module;
import com.torlelia.solarwar.gamestate.modules.Warhead;
import com.torlelia.solarwar.gui.FastValueAdjusterInt;
import com.torlelia.solarwar.gui.GameMode;
import com.torlelia.solarwar.gui.ModuleInfoTooltip;
import com.torlelia.solarwar.gui.MultipleChoicePopup;
import com.torlelia.solarwar.gui.ShadedButton;
import com.torlelia.solarwar.gui.ShadedPopupWindow;
import com.torlelia.solarwar.gui.ShadedScrollPane;
import com.torlelia.solarwar.gui.ShadedTable;
import com.torlelia.solarwar.gui.TableLabel;
import com.torlelia.solarwar.sorting.ModuleDefinitionComparator;

import de.matthiasmann.twl.Button;
import de.matthiasmann.twl.ComboBox;
import de.matthiasmann.twl.EditField;
import de.matthiasmann.twl.Event;
import de.matthiasmann.twl.Label;
import de.matthiasmann.twl.ScrollPane;
import de.matthiasmann.twl.TableBase;
import de.matthiasmann.twl.TableRowSelectionManager;
import de.matthiasmann.twl.ThemeInfo;
import de.matthiasmann.twl.Widget;
import de.matthiasmann.twl.model.AbstractListModel;
import de.matthiasmann.twl.model.HasCallback;
import de.matthiasmann.twl.model.IntegerModel;
import de.matthiasmann.twl.model.SimpleTableModel;
import de.matthiasmann.twl.model.TableSelectionModel;
import de.matthiasmann.twl.model.TableSingleSelectionModel;
import de.matthiasmann.twl.renderer.AnimationState;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class ShipDesigner extends ShadedPopupWindow {

	static final Logger log = Logger.getLogger(ShipDesigner.class.getName());
	/**
	 * Animation state switched on for summary labels whose value breaks a design rule, so the
	 * theme can draw them differently.
	 */
	private static final AnimationState.StateKey STATE_ERROR = AnimationState.StateKey.get("error");

	/**
	 * Order in which module types are grouped in the design table; modules of a type missing from
	 * this array are not listed.
	 */
	private static final Module.Type[] typeOrder = {Module.Type.STRUCTURE,
			Module.Type.ARMOR, Module.Type.DRIVE, Module.Type.POWER,
			Module.Type.SHIELDS, Module.Type.WEAPON, Module.Type.RADIATOR,
			Module.Type.SENSOR, Module.Type.FTL, Module.Type.SPECIAL};
	/**
	 * Module types that get a filter button, one button per entry, stacked in this order down the
	 * left side.
	 */
	private static final Module.Type[] buttonOrder = {Module.Type.STRUCTURE,
			Module.Type.ARMOR, Module.Type.DRIVE, Module.Type.POWER,
			Module.Type.SHIELDS, Module.Type.WEAPON, Module.Type.RADIATOR,
			Module.Type.SENSOR};
	private static final Module.Type[] allModsTypeOrder = {
			Module.Type.STRUCTURE, Module.Type.ARMOR, Module.Type.DRIVE,
			Module.Type.POWER, Module.Type.SHIELDS, Module.Type.WEAPON,
			Module.Type.RADIATOR, Module.Type.SENSOR, Module.Type.FTL,
			Module.Type.SPECIAL};
	/**
	 * Picks `allModsTypeOrder` over `typeOrder` in `createDesignTable` when true.
	 */
	private static final boolean showAllModules = false;

	private final GameMode mode;
	private final BuildSelector owner;
	private final Faction faction;

	private final ScrollPane modulesScrollPane;
	private final ShadedTable modulesTable;
	private final ScrollPane designScrollPane;
	private final ShadedTable designTable;
	private final Label titleLabel;
	private final ComboBox<ShipTypeElement> typeComboBox;
	private final EditField nameEditField;

	private final Label massLabel;
	private final Label powerLabel;
	private final Label heatLabel;
	private final Label weaponLabel;
	private final Label structureLabel;
	private final Label armorLabel;
	private final Label shieldLabel;
	private final Label driveLabel;
	private final Label scanLabel;
	private final Label ecmLabel;

	private final ShadedButton addButton;
	private final ShadedButton removeButton;
	private final ShadedButton saveButton;
	private final ShadedButton discardButton;

	private final ResourceBar resourceBar;

	private Ship design;
	/**
	 * Used in the shown code only to keep its ship type selectable in the type combo box, even if
	 * the faction can no longer build that type.
	 */
	private Ship existingDesign;
	/**
	 * Sorted definition list, loaded on first use by `createModDefTable` and reused for every
	 * later filter change.
	 */
	private List<ModuleDefinition> mdList = null;

	/**
	 * Module type whose definitions fill the modules table; read by `createModDefTable`, so it
	 * must be set before that method runs.
	 */
	private Module.Type currentModType;
	private ShadedButton[] modButtons;

	/**
	 * Validation flags, all recomputed on every `updateSummary`; only mass, power, weapons and
	 * type modules decide whether Save is enabled.
	 */
	private boolean badMass = true;
	private boolean badPower = true;
	private boolean badHeat = true;
	private boolean badWeapons = true;
	private boolean badTypeModules = true;
	/**
	 * True while there are no unsaved edits; `designChanged` clears it and `closePopup` asks
	 * before discarding changes when it is false.
	 */
	private boolean confirmClose = true;

	public ShipDesigner(GameMode mode, BuildSelector owner, Faction faction,
			Ship design, Ship existingDesign) {
		super(mode, owner);
		this.mode = mode;
		this.owner = owner;
		this.faction = faction;
		this.design = design;
		this.existingDesign = existingDesign;

		setTheme("/shipDesigner");
		setCloseOnClickedOutside(false);
		setCloseOnEscape(true);

		// Runs before either table is built, so the mandatory modules appear in the first design
		// table and count in the first summary.
		design.setupMandatoryModules();

		titleLabel = new Label("Ship Design");
		titleLabel.setTheme("/label");
		add(titleLabel);

		this.typeComboBox = new ComboBox<ShipTypeElement>();
		typeComboBox.setTheme("/combobox");
		ShipTypeListModel stlm = new ShipTypeListModel();
		int num = 0;
		// Lists every ship type except MS that the faction has researched and not made obsolete,
		// or every type when the world allows building all, plus the existing design's type. `num`
		// ends at the entry matching the design's type and stays 0 if that type was filtered out.
		for (Ship.Type t : Ship.Type.values()) {
			if (t != Ship.Type.MS) {
				if ((faction.getTechShipTypes().contains(t) && !faction
						.getObsoleteShipTypes().contains(t))
						|| mode.getWorld().getBuildAll()
						|| (existingDesign != null && existingDesign.getType() == t)) {
					stlm.addType(new ShipTypeElement(t));
					if (t == design.getType()) {
						num = stlm.getNumEntries() - 1;
					}
				}
			}
		}
		// Entries are all added before the model is handed over, because `addType` sends no change
		// notification.
		typeComboBox.setModel(stlm);
		typeComboBox.setSelected(num);
		typeComboBox.addCallback(new Runnable() {
			@Override
			public void run() {
				designTypeChanged();
			}
		});
		add(typeComboBox);

		nameEditField = new EditField();
		nameEditField.setTheme("/editfield");
		nameEditField.setMultiLine(false);
		nameEditField.setText(design.getName());
		nameEditField.addCallback(new EditField.Callback() {
			@Override
			public void callback(int reason) {

				// Reason 1 routes through `closePopup`, so unsaved edits still raise the discard
				// prompt.
				if (reason == 1) {
					closePopup();
				}
			}

		});
		add(nameEditField);

		modulesTable = new ShadedTable();
		modulesTable.setTheme("/table");
		modulesTable.registerCellRenderer(ModuleDefinition.class,
				new ModDefCellRenderer(this));
		modulesTable.setVaribleRowHeight(true);
		// The modules table gets a manager in add mode, so a double click there adds the selected
		// definition; the design table below uses remove mode.
		modulesTable.setSelectionManager(new DesignerSelectionManager(
				new TableSingleSelectionModel(), this, true));
		modulesScrollPane = new ShadedScrollPane(modulesTable);
		modulesScrollPane.setTheme("/borderScrollpane");
		modulesScrollPane.setFixed(ScrollPane.Fixed.HORIZONTAL);
		// Set before `createModDefTable`, so the modules list first shows weapons.
		currentModType = Module.Type.WEAPON;
		createModDefTable();
		add(modulesScrollPane);

		designTable = new ShadedTable();
		designTable.setTheme("/table");
		designTable.registerCellRenderer(Module.class,
				new ShipDesignCellRenderer(this));
		designTable.setVaribleRowHeight(true);
		designTable.setSelectionManager(new DesignerSelectionManager(
				new TableSingleSelectionModel(), this, false));
		designScrollPane = new ShadedScrollPane(designTable);
		designScrollPane.setTheme("/borderScrollpane");
		createDesignTable();
		add(designScrollPane);

		modButtons = new ShadedButton[buttonOrder.length];
		for (int i = 0; i < buttonOrder.length; i++) {
			Module.Type type = buttonOrder[i];
			ShadedButton b = new ShadedButton();
			b.setTheme("/button");
			b.setText(type.getLabel());
			b.addCallback(new TypeButtonCallback(this, type));
			modButtons[i] = b;
			add(b);
		}

		massLabel = new Label();
		massLabel.setTheme("/label");
		add(massLabel);

		powerLabel = new Label();
		powerLabel.setTheme("/label");
		add(powerLabel);

		heatLabel = new Label();
		heatLabel.setTheme("/label");
		add(heatLabel);

		weaponLabel = new Label();
		weaponLabel.setTheme("/label");
		add(weaponLabel);

		structureLabel = new Label();
		structureLabel.setTheme("/label");
		add(structureLabel);

		armorLabel = new Label();
		armorLabel.setTheme("/label");
		add(armorLabel);

		shieldLabel = new Label();
		shieldLabel.setTheme("/label");
		add(shieldLabel);

		driveLabel = new Label();
		driveLabel.setTheme("/label");
		add(driveLabel);

		scanLabel = new Label();
		scanLabel.setTheme("/label");
		add(scanLabel);

		ecmLabel = new Label();
		ecmLabel.setTheme("/label");
		add(ecmLabel);

		addButton = new ShadedButton("Add/Replace module");
		addButton.setTheme("/button");
		addButton.addCallback(new Runnable() {
			@Override
			public void run() {
				addSelectedModule();
			}
		});
		add(addButton);

		removeButton = new ShadedButton("Remove module");
		removeButton.setTheme("/button");
		removeButton.addCallback(new Runnable() {
			@Override
			public void run() {
				removeSelectedModule();
			}
		});
		add(removeButton);

		saveButton = new ShadedButton("Save");
		saveButton.setTheme("/button");
		saveButton.addCallback(new Runnable() {
			@Override
			public void run() {
				saveDesign(false);
			}
		});
		add(saveButton);

		discardButton = new ShadedButton("Cancel");
		discardButton.setTheme("/button");
		discardButton.addCallback(new Runnable() {
			@Override
			public void run() {
				// Setting the flag first makes Cancel close at once, with no discard prompt.
				confirmClose = true;
				closePopup();
			}
		});
		add(discardButton);

		resourceBar = new ResourceBar(faction, true);
		add(resourceBar);

		// Called last because it writes into every summary label and the Save button, which must
		// all exist by then.
		updateSummary();

	}

	public GameMode getMode() {
		return mode;
	}

	/**
	 * Looks for a non-obsolete design with the typed name. Without `forceOverwrite` it opens a
	 * yes/no popup and returns; "Yes" calls back with true. On that second pass the first match is
	 * marked obsolete, and the current design is always appended. With no name clash, the first
	 * call appends at once.
	 */
	public void saveDesign(boolean forceOverwrite) {
		Ship current = getDesign();
		String name = nameEditField.getText();
		current.setName(name);
		Ship deletedDesign = null;
		List<Ship> allDesigns = getFaction().getDesigns();
		for (Ship existing : allDesigns) {
			if (existing.getName().equals(name) && !existing.isObsolete()) {
				if (!forceOverwrite) {
					MultipleChoicePopup popup = new MultipleChoicePopup(mode,
							"Overwrite old design?",
							"Do you wish to overwrite the old ship design with this name?\n(To save under a different name, just change the name at the top of the design dialog)");
					ShadedButton b = new ShadedButton(
							"Yes, overwrite the design.");
					b.addCallback(new Runnable() {
						@Override
						public void run() {
							saveDesign(true);
						}
					});
					popup.addButton(b, true);

					b = new ShadedButton("No, return to the design dialog.");
					popup.addButton(b, true);

					popup.openPopup();
					return;
				} else {
					deletedDesign = existing;
					deletedDesign.setObsolete(true);
					break;
				}
			}
		}

		// The design is added whether or not an old one was marked obsolete; then the owner's
		// tables are refreshed and the dialog closes with no prompt.
		allDesigns.add(current);
		owner.refreshTables();
		confirmClose = true;
		closePopup();

	}

	@Override
	protected void layout() {

		// Fixed popup size; every other position below is derived from the inner area it yields.
		placePopup(760, 580);

		titleLabel.setPosition(getInnerX() + 10, getInnerY() + 10);
		titleLabel.adjustSize();
		typeComboBox.setPosition(titleLabel.getRight() + 5, getInnerY() + 10);
		typeComboBox.setSize(132, 24);
		nameEditField.setPosition(typeComboBox.getRight() + 5, getInnerY() + 10);
		nameEditField.setColumns(40);
		nameEditField.adjustSize();

		int yPos = getInnerY() + 40;
		int btnHeight = 24;
		int btnSpacing = 2;
		for (ShadedButton b : modButtons) {
			b.setPosition(getInnerX() + 15, yPos);
			b.setSize(70, btnHeight);
			yPos = yPos + btnHeight + btnSpacing;
		}

		int modTableHeight = 205;
		int modTableWidth = 290;
		modulesScrollPane.setPosition(getInnerX() + 95, getInnerY() + 40);
		modulesScrollPane.setSize(modTableWidth, modTableHeight);

		// The design table fills the lower half and leaves 48 px at the bottom for the resource
		// bar and the Save/Cancel row. For example, inner Y 0 and inner height 560 give a table at
		// y 282 that is 560 − 280 − 48 = 232 px tall.
		yPos = getInnerY() + getInnerHeight() / 2;
		designScrollPane.setPosition(getInnerX() + 15, yPos + 2);
		designScrollPane.setSize(getInnerWidth() - 30, getInnerHeight()
				+ getInnerY() - yPos - 48);

		// Summary labels stack in a column to the right of the modules list, in three groups
		// separated by 12 px gaps.
		int xPos = modulesScrollPane.getRight() + 10;
		yPos = getInnerY() + 40;
		massLabel.setPosition(xPos, yPos);
		massLabel.adjustSize();
		yPos = massLabel.getBottom();
		powerLabel.setPosition(xPos, yPos);
		powerLabel.adjustSize();
		yPos = powerLabel.getBottom();
		heatLabel.setPosition(xPos, yPos);
		heatLabel.adjustSize();
		yPos = heatLabel.getBottom();
		weaponLabel.setPosition(xPos, yPos);
		weaponLabel.adjustSize();

		yPos = weaponLabel.getBottom() + 12;
		structureLabel.setPosition(xPos, yPos);
		structureLabel.adjustSize();
		yPos = structureLabel.getBottom();
		armorLabel.setPosition(xPos, yPos);
		armorLabel.adjustSize();
		yPos = armorLabel.getBottom();
		shieldLabel.setPosition(xPos, yPos);
		shieldLabel.adjustSize();
		yPos = shieldLabel.getBottom();
		driveLabel.setPosition(xPos, yPos);
		driveLabel.adjustSize();

		yPos = driveLabel.getBottom() + 12;
		scanLabel.setPosition(xPos, yPos);
		scanLabel.adjustSize();
		yPos = scanLabel.getBottom();
		ecmLabel.setPosition(xPos, yPos);
		ecmLabel.adjustSize();
		yPos = ecmLabel.getBottom();

		addButton.setPosition(getInnerX() + 100, modulesScrollPane.getBottom()
				+ 8);
		addButton.adjustSize();

		removeButton.setPosition(addButton.getRight() + 8,
				modulesScrollPane.getBottom() + 8);
		removeButton.adjustSize();

		resourceBar.setPosition(getInnerX() + 15, designScrollPane.getBottom()
				+ 8);
		resourceBar.setSize(620, 28);

		saveButton.setPosition(resourceBar.getRight() + 12,
				designScrollPane.getBottom() + 8);
		saveButton.adjustSize();

		discardButton.setPosition(saveButton.getRight() + 12,
				designScrollPane.getBottom() + 8);
		discardButton.adjustSize();

	}

	/**
	 * Sums mass times design amount over all modules; two 15 t modules at amount 3 add 90 t.
	 */
	private double getCurrentMass() {
		double mass = 0;
		for (Module m : design.getModules()) {
			mass += m.getMass() * m.getDesignAmount();
		}
		return mass;
	}

	/**
	 * Only negative onlined power counts, as consumption, and its sign is flipped. A module at −5
	 * MW with amount 2 adds 10 MW.
	 */
	private double getPowerUse() {
		double pu = 0;
		for (Module m : design.getModules()) {
			if (m.getOnlinedPower() < 0) {
				pu -= m.getOnlinedPower() * m.getDesignAmount();
			}
		}
		return pu;
	}

	/**
	 * Counterpart of `getPowerUse`: only positive onlined power counts, weighted by amount.
	 */
	private double getPowerGen() {
		double pu = 0;
		for (Module m : design.getModules()) {
			if (m.getOnlinedPower() > 0) {
				pu += m.getOnlinedPower() * m.getDesignAmount();
			}
		}
		return pu;
	}

	/**
	 * Net heat per module times amount; negative values, such as radiators, lower the total.
	 */
	private double getHeatRate() {
		double heat = 0;
		for (Module m : design.getModules()) {
			heat += m.getOnlinedHeat() * m.getDesignAmount();
		}
		return heat;
	}

	/**
	 * Rebuilds every summary label from the current design and recomputes the bad* flags, the
	 * label error states, the resource costs and whether Save is enabled. Call it after any change
	 * to the modules, amounts or masses.
	 */
	public void updateSummary() {
		StringBuilder sb;
		double currentMass = getCurrentMass();
		double massLimit = design.getMassLimit();
		badMass = currentMass > massLimit;
		massLabel.setText("Mass: " + Util.df1.format(currentMass) + "t / "
				+ Util.df1.format(massLimit) + "t");

		// Finds the first module the ship type does not allow; its name replaces the mass text,
		// and the mass label shows the error state.
		badTypeModules = false;
		Ship.Type type = design.getType();
		ShipType typeDetails = DefinitionLoader.getInstance().getShipType(
				type.toString());
		for (Module m : design.getModules()) {
			ModuleDefinition md = DefinitionLoader.getInstance()
					.getModuleDefinition(m.getDefId());
			if (!md.isAllowedForShipType(type)) {
				badTypeModules = true;
				massLabel.setText(md.getName() + " is not allowed on a "
						+ typeDetails.getName());
				break;
			}
		}

		double powerGen = getPowerGen();
		double powerUse = getPowerUse();
		double powerBalance = powerGen - powerUse;
		sb = new StringBuilder();
		sb.append("Power: " + Util.df1.format(getPowerUse()) + "MW / "
				+ Util.df1.format(getPowerGen()) + "MW (");
		// Any single module that has or needs fusion or antimatter sets the flag for the whole
		// design.
		boolean hasFusion = false;
		boolean hasAnti = false;
		boolean needFusion = false;
		boolean needAnti = false;
		for (Module m : design.getModules()) {
			if (m.isHasFusion()) {
				hasFusion = true;
			}
			if (m.isHasAntimatter()) {
				hasAnti = true;
			}
			if (m.isNeedsFusion()) {
				needFusion = true;
			}
			if (m.isNeedsAntimatter()) {
				needAnti = true;
			}
		}
		// Only one power problem is shown, checked in order: missing fusion source, missing
		// antimatter source, then a surplus below the design minimum, then a deficit. Example: 40
		// MW generated and 30 MW used gives "10MW spare" unless the minimum is above 40.
		if (needFusion && !hasFusion) {
			sb.append("Fusion power source needed)");
			badPower = true;
		} else if (needAnti && !hasAnti) {
			sb.append("Antimatter power source needed)");
			badPower = true;
		} else if (powerBalance >= 0) {
			if (powerGen < design.getMinPower()) {
				sb.append("Minimum: ");
				sb.append(Util.df1.format(design.getMinPower()));
				sb.append("MW)");
				badPower = true;
			} else {
				sb.append(Util.df1.format(powerBalance));
				sb.append("MW spare)");
				badPower = false;
			}
		} else {
			sb.append("lacking ");
			sb.append(Util.df1.format(-powerBalance));
			sb.append("MW)");
			badPower = true;
		}

		powerLabel.setText(sb.toString());

		double heatRate = getHeatRate();
		// Any positive net heat marks heat as bad, but heat alone never disables Save.
		badHeat = heatRate > 0;
		sb = new StringBuilder();
		sb.append("Heat rate: ");
		sb.append(Util.df1.format(heatRate));
		sb.append("MMBTU/h");
		if (heatRate > 0) {
			// Time to overheat is max heat divided by the rate, then scaled by 60/5. A cap of 100
			// at a rate of 20 gives 5, shown as 60 combat rounds. Only reached when the rate is
			// positive, so the division never uses zero.
			double overheatTime = design.getMaxHeat() / heatRate;
			sb.append(" ("
					+ Util.df1.format(overheatTime * 60 / 5)
					+ " combat rounds to overheat)");
		}
		if (SystemSettings.isDevEnable()) {
			sb.append(" (dev) cap:" + Util.df1.format(design.getMaxHeat()));
		}
		heatLabel.setText(sb.toString());

		int weapons = 0;
		int wpnSlots = design.getMaxWeapons();
		// Weapon count adds design amounts, so one launcher entry with amount 3 takes three slots.
		for (Module m : design.getWeapons()) {
			weapons += m.getDesignAmount();
		}
		badWeapons = weapons > wpnSlots;
		sb = new StringBuilder();
		sb.append("Weapon slots: ");
		sb.append(weapons);
		sb.append(" / ");
		sb.append(wpnSlots);
		weaponLabel.setText(sb.toString());

		structureLabel.setText("Structure: "
				+ Util.df0.format(design.getStructure().getMaximumHP()) + " HP");

		sb = new StringBuilder();
		sb.append("Armor: ");
		sb.append(Util.df0.format(design.getArmor().getMaximumHP()));
		sb.append(" HP / ");
		sb.append(Util.df0.format(design.getArmor().getThickness()
				* design.getArmor().getStrength()));
		sb.append("mm equiv resistance");
		armorLabel.setText(sb.toString());

		sb = new StringBuilder();
		sb.append("Shield: ");
		if (design.getShield() == null) {
			sb.append("(none)");
		} else {
			sb.append(Util.df1.format(design.getShield().getMaxBaseChance()
					* 100));
			sb.append("% - Deplete rate ");
			sb.append(Util.df1.format(design.getShield().getDepleteRate() * 100));
			sb.append("% - Recharge ");
			sb.append(Util.df1
					.format(design.getShield().getRechargeRate() * 100));
			sb.append("% per turn");
		}
		shieldLabel.setText(sb.toString());

		sb = new StringBuilder();
		sb.append("Base speed: ");
		double thrust = design.getDrive().getMaxThrustFactor();
		sb.append(Util.df2.format(thrust));
		sb.append(" (");
		// Speed words come from fixed thrust thresholds; each band excludes its lower bound, so
		// exactly 1.0 reads "slow" and exactly 1.5 reads "average".
		if (thrust > 3) {
			sb.append("extremely fast");
		} else if (thrust > 2) {
			sb.append("very fast");
		} else if (thrust > 1.5) {
			sb.append("fast");
		} else if (thrust > 1) {
			sb.append("average");
		} else if (thrust > 0.7) {
			sb.append("slow");
		} else
			sb.append("very slow");
		sb.append(") / Evasion: ");
		// Evasion is shown as a percentage of 1 plus the drive's base evasion; −0.2 shows 80%.
		sb.append(Util.df1.format((1 + design.getDrive()
				.getGlobalBaseEvasion()) * 100));
		sb.append("%");
		driveLabel.setText(sb.toString());

		sb = new StringBuilder();
		sb.append("Sensors: ");
		sb.append(Util.df1.format((1 + design.getGlobalBaseAccuracy()) * 100));
		sb.append("% accuracy / Scan: ");
		double scanTac = design.getTacticalScanStrength();
		sb.append(Util.df0.format(scanTac));
		sb.append(" points");
		scanLabel.setText(sb.toString());

		sb = new StringBuilder();
		ShipType shipType = DefinitionLoader.getInstance().getShipType(
				type.toString());
		// ECM starts from the ship type's base evasion and adds every module's nonzero global
		// evasion, ignoring design amounts; 0.05 plus two modules of 0.03 shows 11%.
		double evasion = shipType.getBaseGlobalEvasion();
		for (Module m : design.getModules()) {
			double modEvasion = m.getGlobalBaseEvasion();
			if (modEvasion != 0) {
				evasion += modEvasion;
			}
		}
		sb.append("ECM: ");
		sb.append(Util.df1.format((evasion) * 100));
		sb.append("% evasion");
		ecmLabel.setText(sb.toString());

		massLabel.getAnimationState().setAnimationState(STATE_ERROR,
				badMass || badTypeModules);
		powerLabel.getAnimationState().setAnimationState(STATE_ERROR, badPower);
		heatLabel.getAnimationState().setAnimationState(STATE_ERROR, badHeat);
		weaponLabel.getAnimationState().setAnimationState(STATE_ERROR,
				badWeapons);

		Map<Resource.Type, Double> totalCosts = design.getBuildCost();
		resourceBar.setCosts(totalCosts);

		// Heat is left out of validity. God mode makes any design saveable.
		boolean valid = !badMass && !badPower && !badWeapons && !badTypeModules;
		if (faction.getWorld().getGodMode()) {
			valid = true;
		}

		if (valid) {
			saveButton.setEnabled(true);
			saveButton.setTooltipContent(null);
		} else {
			saveButton.setEnabled(false);
			saveButton.setTooltipContent("Design is invalid.");
		}
	}

	/**
	 * Single entry point after an edit: marks the dialog as having unsaved changes, then refreshes
	 * the summary.
	 */
	public void designChanged() {
		confirmClose = false;
		updateSummary();
	}

	/**
	 * Writes each cell holding this same Module instance back into the model so those cells are
	 * rendered again with the new amount or mass, then refreshes the summary.
	 */
	public void moduleChanged(Module m) {
		DesignTableModel tm = (DesignTableModel) designTable.getModel();
		for (int i = 0; i < tm.getNumRows(); i++) {
			for (int j = 0; j < tm.getNumColumns(); j++) {
				Object o = tm.getCell(i, j);
				if (m == o) {
					tm.setCell(i, j, o);
				}
			}
		}
		designChanged();
	}

	/**
	 * Adds the definition selected in the modules table, replacing what it conflicts with. With a
	 * one-slot type, the first module of that type is removed. Otherwise every same-type module
	 * sharing a lockout with the new definition is removed. The add then goes ahead only if type
	 * and per-definition limits leave room.
	 */
	public void addSelectedModule() {
		int row = modulesTable.getSelectionManager().getLeadRow();
		if (row != -1) {
			ModuleDefinition md = (ModuleDefinition) modulesTable.getModel()
					.getCell(row, 0);
			Module.Type type = md.getTypeObject();
			int typeMax = type.getMaximumSlots();
			int typeCurrent = 0;
			int modMax = md.getMaxAmount();
			int modCurrent = 0;
			for (Module m : design.getModules()) {
				if (m.getType() == type) {
					typeCurrent += m.getDesignAmount();
				}
				if (m.getDefId().equals(md.getId())) {
					modCurrent += m.getDesignAmount();
				}
			}
			// If there is room for a new module of this type, we do not
			// need to remove the one we are replacing.
			double storedMass = 0;
			// For a one-slot type such as a single structure module, the current holder is removed
			// first, so typeCurrent drops from 1 to 0 and the check below passes.
			if (typeMax == 1) {
				for (Iterator<Module> iter = design.getModules().iterator(); iter
						.hasNext();) {
					Module m = iter.next();
					if (m.getType() == type) {
						storedMass = m.getMass();
						design.getModules().remove(m);
						typeCurrent -= m.getDesignAmount();
						if (m.getDefId().equals(md.getId())) {
							modCurrent -= m.getDesignAmount();
						}
						break;
					}
				}

			} else {

				// Nested iteration uses `iter.remove()` so several conflicting modules can be
				// dropped in one pass without breaking the iterator. `storedMass` keeps the mass
				// of the last module removed.
				for (String lockout : md.getLockouts()) {
					for (Iterator<Module> iter = design.getModules()
							.iterator(); iter.hasNext();) {
						Module m = iter.next();
						if (m.getType() == type) {
							ModuleDefinition modMd = DefinitionLoader
									.getInstance().getModuleDefinition(
											m.getDefId());
							if (modMd.getLockouts().contains(lockout)) {
								storedMass = m.getMass();
								iter.remove();
								typeCurrent -= m.getDesignAmount();
								if (m.getDefId().equals(md.getId())) {
									modCurrent -= m.getDesignAmount();
								}
							}
						}
					}
				}
			}
			// A max amount of 0 means no per-definition cap. Example: type max 4 with 4 in use, of
			// which 2 share a lockout with the new module, leaves typeCurrent 2 and allows the
			// add.
			if (typeCurrent < typeMax && (modCurrent < modMax || modMax == 0)) {
				Module newMod = ModuleFactory.getInstance().getModule(
						faction.getWorld(), design, md.getId());
				// A resizable replacement takes over the removed module's mass instead of the
				// factory default, then recalculates its derived stats.
				if (type.isResizable() && storedMass > 0) {
					newMod.setMass(storedMass);
					newMod.recalculate();
				}
				if (newMod instanceof Launcher) {
					Launcher l = (Launcher) newMod;
					// Prefers the highest tech level ammo the faction can build. Failing that, it
					// takes the first ammo marked `defaultWarhead` that fits the launcher's
					// warhead mass limit; failing both, it logs and adds nothing.
					Collection<ModuleDefinition> allAmmo = ModuleFactory
							.getInstance().getPossibleAmmo(l);
					ModuleDefinition bestWarhead = null;
					for (ModuleDefinition ammoMd : allAmmo) {
						if (faction.canBuildModule(ammoMd)
								&& (bestWarhead == null || bestWarhead
										.getTechLevel() < ammoMd.getTechLevel())) {
							bestWarhead = ammoMd;
						}
					}
					if (bestWarhead == null) {
						for (ModuleDefinition ammoMd : allAmmo) {
							if (ammoMd.getSpecialFeatures().contains(
									"defaultWarhead")
									&& ammoMd.getMass() <= l
											.getWarheadMassLimit()) {
								bestWarhead = ammoMd;
								break;
							}
						}
					}
					if (bestWarhead == null) {
						log.warn("No suitable warhead found for launcher "
								+ l.getName());
						return;
					}
					Warhead wh = (Warhead) ModuleFactory.getInstance()
							.getModule(faction.getWorld(), design,
									bestWarhead.getId());
					l.setWarhead(wh);
					// New launchers start fully loaded, or with a single
					// round if they have no hard ammo limit.
					if (l.getHardMaxAmmo() == 0) {
						l.setMaxAmmo(1);
					} else {
						l.setMaxAmmo(l.getHardMaxAmmo());
					}
				}
				// The design table is rebuilt rather than patched because rows are grouped by type
				// order, and a new module belongs inside its type's group.
				design.addModule(newMod);
				createDesignTable();
				designChanged();
			}
		}
	}

	/**
	 * Removes the module in the selected design row. Column 1 is read, though every column of a
	 * row holds the same Module.
	 */
	public void removeSelectedModule() {
		int row = designTable.getSelectionManager().getLeadRow();
		if (row != -1) {
			Module mod = (Module) designTable.getModel()
					.getCell(row, 1);
			// FTL modules, crew and launch stacks can never be removed here.
			if (mod.getType() == Module.Type.FTL) {
				return;
			}
			if (mod instanceof Crew) {
				return;
			}
			if (mod instanceof LaunchStack) {
				return;
			}
			int typeMin = mod.getType().getMinimumSlots();
			int typeCurrent = 0;
			for (Module m : design.getModules()) {
				if (m.getType() == mod.getType()) {
					typeCurrent += m.getDesignAmount();
				}
			}

			// Removal is allowed only while the type's summed amounts, less this module's amount,
			// stay at or above its minimum slot count.
			if (typeCurrent - mod.getDesignAmount() >= typeMin) {
				design.getModules().remove(mod);
				createDesignTable();
				designChanged();
			}
		}
	}

	/**
	 * Runs from the combo box callback. When the chosen type differs, the design is replaced by a
	 * copy of the new type, and the structure, armor and drive masses are reset from the new
	 * structure mass.
	 */
	public void designTypeChanged() {
		int selectNum = typeComboBox.getSelected();
		Ship.Type newType = typeComboBox.getModel().getEntry(selectNum)
				.getBaseType();
		if (newType != design.getType()) {
			// `design` now points at a new Ship, and later `getDesign()` calls return it.
			// Rebuilding both tables below makes their cell models and submodule boxes use the new
			// design.
			design = design.copyToDesign(newType);

			design.getStructure().setMass(design.getStructureMass());
			design.getStructure().recalculate();
			if (!design.getSuperArmor()) {
				design.getArmor().setMass(design.getStructureMass());
			} else {
				// Armor may be twice the structure mass when the design has super armor; otherwise
				// it equals the structure mass, matching the armor cap in
				// `DesignModuleMassIntegerModel`.
				design.getArmor().setMass(design.getStructureMass() * 2.0);
			}
			design.getArmor().recalculate();
			// Drive starts at half the structure mass, rounded; a structure mass of 101 gives a 51
			// t drive.
			design.getDrive().setMass(Math.round(design.getStructureMass()*0.5));
			design.getDrive().recalculate();

			createDesignTable();
			// Also rebuilt because the allowed definitions depend on ship type.
			createModDefTable();
			designChanged();
		}
	}

	@Override
	public void closePopup() {
		// With no unsaved changes the popup closes at once. Otherwise a confirmation opens, and
		// its "Yes" button sets the flag and calls back in, this time closing.
		if (confirmClose) {
			super.closePopup();
		} else {
			MultipleChoicePopup popup = new MultipleChoicePopup(mode,
					"Discard changes?",
					"Do you wish to close without saving? (All changes will be lost)");
			ShadedButton b = new ShadedButton("Yes, discard changes.");
			b.addCallback(new Runnable() {
				@Override
				public void run() {
					confirmClose = true;
					closePopup();
				}
			});
			popup.addButton(b, true);

			b = new ShadedButton("No, return to the design dialog.");
			popup.addButton(b, true);

			popup.openPopup();
		}
	}

	@Override
	public boolean openPopup() {
		return super.openPopup();
	}

	/**
	 * Refills the modules table from the cached sorted definitions. It keeps definitions that
	 * match `currentModType`, are not submodules, warheads or `bossaoe`, can be built by the
	 * faction and are allowed on the design's ship type.
	 */
	public void createModDefTable() {
		Ship.Type type = design.getType();
		ModDefTableModel tm = new ModDefTableModel(this, mode.getWorld(),
				new String[] {"Module", "Techlevel"});

		// Loaded once per dialog and reused for every filter change.
		if (mdList == null) {
			mdList = new LinkedList<ModuleDefinition>();
			mdList.addAll(DefinitionLoader.getInstance().getModuleDefinitions());
			Collections.sort(mdList, new ModuleDefinitionComparator());
		}
		for (ModuleDefinition md : mdList) {
			if (!md.isSubModule() && md.getType().equals(currentModType.toString())
					&& !md.getSpecialFeatures().contains("warhead")
					&& !md.getSpecialFeatures().contains("bossaoe")
					&& faction.canBuildModule(md)) {
				// Each row stores the definition in both cells; the renderer picks the name or the
				// tech level by column.
				if (md.isAllowedForShipType(type))
					tm.addRow(new Object[] {md, md});
			}
		}
		modulesTable.setModel(tm);
		modulesTable.setColumnWidth(0, 205);
		modulesTable.setColumnWidth(1, 60);
	}

	/**
	 * Builds a fresh model each call, listing the visible modules grouped by type order; within a
	 * type the design's own module order is kept. All six cells of a row hold the same Module, and
	 * the renderer draws a different column from each.
	 */
	private void createDesignTable() {
		DesignTableModel tm = new DesignTableModel(new String[] {
				"Amount/Mass", "Name", "Modifications", "Mass", "Power", "Heat"});

		List<Module> allMods = design.getModules();
		Module.Type[] order;
		if (ShipDesigner.showAllModules) {
			order = ShipDesigner.allModsTypeOrder;
		} else {
			order = ShipDesigner.typeOrder;
		}

		for (Module.Type t : order) {
			for (Module m : allMods) {
				if (m.getType() == t && !m.isHidden()) {
					tm.addRow(new Object[] {m, m, m, m, m, m});
				}
			}
		}
		designTable.setModel(tm);
		designTable.setColumnWidth(0, 110);
		designTable.setColumnWidth(1, 225);
		designTable.setColumnWidth(2, 175);
		designTable.setColumnWidth(3, 60);
		designTable.setColumnWidth(4, 60);
		designTable.setColumnWidth(5, 60);
	}

	/**
	 * Draws module definition rows: column 0 as the definition name, column 1 as its tech level.
	 * Existing label widgets are reused.
	 */
	static class ModDefCellRenderer implements TableBase.CellWidgetCreator {
		private int editFieldHeight = 10;
		private ModuleDefinition model = null;
		private final ShipDesigner owner;
		private int row = 0;
		private int column = 0;

		public ModDefCellRenderer(ShipDesigner owner) {
			this.owner = owner;
		}

		@Override
		public void applyTheme(ThemeInfo themeInfo) {
			// Row height comes from the theme parameter `editFieldHeight`, falling back to 10 px.
			editFieldHeight = themeInfo.getParameter("editFieldHeight", 10);
		}

		@Override
		public String getTheme() {
			return "ModDefCellRenderer";
		}

		@Override
		public void setCellData(int row, int column, Object data) {
			// Stores the current cell; `updateWidget` then renders it, so the table must call
			// these in that order for each cell.
			this.row = row;
			this.column = column;
			if (data instanceof ModuleDefinition) {
				model = (ModuleDefinition) data;
			} else {
				model = null;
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

		@Override
		public Widget getCellRenderWidget(int x, int y, int width, int height,
				boolean isSelected) {
			return null;
		}

		@Override
		public Widget updateWidget(Widget existingWidget) {

			if (column == 0) {

				TableLabel tl = (TableLabel) existingWidget;
				if (tl == null) {
					tl = new TableLabel();
				}

				tl.setText(model.getName());
				return tl;

			} else if (column == 1) {

				TableLabel tl = (TableLabel) existingWidget;
				if (tl == null) {
					tl = new TableLabel();
				}

				tl.setText(Util.df0.format((model.getTechLevel())));
				return tl;

			}
			return null;
		}

		/**
		 * The widget gets the full cell width but always the themed row height, ignoring the
		 * height passed in.
		 */
		@Override
		public void positionWidget(Widget widget, int x, int y, int w, int h) {
			widget.setPosition(x, y);
			widget.setSize(w, editFieldHeight);
		}

	}

	/**
	 * Adapts a module's design amount to an integer adjuster widget. A change goes through
	 * `setValue`, then the callback, then `moduleChanged` on the designer.
	 */
	static class DesignModuleAmountIntegerModel extends HasCallback implements
			IntegerModel {
		private final ShipDesigner owner;
		private final Ship design;
		private final Module module;
		private final ModuleDefinition md;

		public DesignModuleAmountIntegerModel(ShipDesigner owner, Ship design,
				Module module) {
			this.owner = owner;
			this.design = design;
			this.module = module;
			md = DefinitionLoader.getInstance().getModuleDefinition(
					module.getDefId());

			// Any accepted change refreshes that module's table cells and the summary.
			addCallback(new Runnable() {
				@Override
				public void run() {
					owner.moduleChanged(module);
				}
			});
		}

		@Override
		public int getValue() {
			return module.getDesignAmount();
		}

		@Override
		public int getMinValue() {
			// Amounts below 1 are rejected; removing a module is done by the Remove button
			// instead.
			return 1;
		}

		/**
		 * Example: type max 8 slots, design max weapons 6, other weapons totalling 4 gives 2. A
		 * definition max of 1 lowers that to 1, and a current amount of 3 raises the result to 3.
		 */
		@Override
		public int getMaxValue() {
			// Maximum is total maximum of this module type, minus
			// amount of other modules of this type.
			int totalMax = module.getType().getMaximumSlots();
			if (module.getType() == Module.Type.WEAPON) {
				int wpnSlots = design.getMaxWeapons();
				if (wpnSlots < totalMax)
					totalMax = wpnSlots;
			}
			List<Module> allMods = design.getModules();
			int currentNum = 0;
			for (Module m : allMods) {
				if (m != module && m.getType() == module.getType()) {
					currentNum += m.getDesignAmount();
				}
			}

			int max = totalMax - currentNum;
			if (md.getMaxAmount() != 0 && md.getMaxAmount() < max) {
				max = md.getMaxAmount();
			}
			// Never reported below the current amount, so an existing over-limit value stays
			// inside the adjuster's range.
			if (max < getValue()) {
				max = getValue();
			}
			return max;
		}

		@Override
		public void setValue(int value) {
			// Out-of-range values are logged and ignored; equal values fire no callback.
			if (value > getMaxValue() || value < getMinValue()) {
				log.warn("Attempt to set invalid module amount: " + value);
				return;
			}
			if (getValue() != value) {
				module.setDesignAmount(value);
				doCallback();
			}
		}

	};

	/**
	 * Adapts a resizable module's mass, truncated to whole tonnes, to an integer adjuster;
	 * accepted changes recalculate the module and notify the designer.
	 */
	static class DesignModuleMassIntegerModel extends HasCallback implements
			IntegerModel {
		private final ShipDesigner owner;
		private final Ship design;
		private final Module module;

		public DesignModuleMassIntegerModel(ShipDesigner owner, Ship design,
				Module module) {
			this.owner = owner;
			this.design = design;
			this.module = module;

			addCallback(new Runnable() {
				@Override
				public void run() {
					owner.moduleChanged(module);
				}

			});
		}

		@Override
		public int getValue() {
			return (int) module.getMass();
		}

		@Override
		public int getMinValue() {
			// Structure cannot shrink below half the structure mass, using integer division, so
			// 101 t gives 50 t; other types stop at 1 t.
			int stMass = (int) design.getStructureMass();
			if (module.getType() == Module.Type.STRUCTURE) {
				return stMass / 2;
			} else {
				return 1;
			}
		}

		@Override
		public int getMaxValue() {
			// Type caps are relative to the structure mass: structure up to 1×, armor 1× or 2×
			// with super armor, drive 5×, any other resizable type 1 t. The spare mass under the
			// design limit then caps the value further.
			int max = 1;
			int stMass = (int) design.getStructureMass();
			if (module.getType() == Module.Type.STRUCTURE) {
				max = stMass * 1;
			} else if (module.getType() == Module.Type.ARMOR) {
				if (design.getSuperArmor()) {
					max = (int) (stMass * 2.0);
				} else {
					max = stMass;
				}
			} else if (module.getType() == Module.Type.DRIVE) {
				max = stMass * 5;
			}

			// Other modules count with their amounts. Example: a 500 t limit with 420 t elsewhere
			// leaves 80; a drive on a 100 t structure would allow 500, so it is capped at 80.
			double currentMass = 0;
			for (Module mod : design.getModules()) {
				if (mod != module) {
					currentMass += mod.getMass() * mod.getDesignAmount();
				}
			}

			int spareMass = (int) (design.getMassLimit() - currentMass);
			if (max > spareMass)
				max = spareMass;

			// Raised back to the current mass when the caps fall below it, so the adjuster stays
			// in range.
			if (max < getValue()) {
				max = getValue();
			}
			return max;
		}

		@Override
		public void setValue(int value) {
			if (value > getMaxValue() || value < getMinValue()) {
				log.warn("Attempt to set invalid module mass: " + value);
				return;
			}
			if (getValue() != value) {
				// Stats derived from mass are recalculated before the callback, so the summary and
				// the table cells see the new values.
				module.setMass(value);
				module.recalculate();
				doCallback();
			}
		}

	};

	static class DesignTableModel extends SimpleTableModel {
		public DesignTableModel(String[] columnHeaders) {
			super(columnHeaders);
		}

		/**
		 * Builds a new module tooltip on each request for any cell holding a Module.
		 */
		@Override
		public Object getTooltipContent(int row, int column) {
			Object o = getCell(row, column);

			if (o != null && o instanceof Module) {
				Module m = (Module) o;
				return new ModuleInfoTooltip(m);
			}
			return null;
		}
	}

	/**
	 * Row selection manager that also treats even click counts of two or more as an action: adding
	 * a definition in the modules table, or removing the selected module in the design table.
	 */
	static class DesignerSelectionManager extends
			TableRowSelectionManager {

		private final boolean addMode;
		private final ShipDesigner designer;

		public DesignerSelectionManager(TableSelectionModel selectionModel,
				ShipDesigner designer, boolean addMode) {
			super(selectionModel);
			this.addMode = addMode;
			this.designer = designer;
		}

		@Override
		public boolean handleMouseEvent(int row, int column, Event evt) {
			// Clicks the base manager consumes are not also treated as add or remove.
			boolean result = super.handleMouseEvent(row, column, evt);
			if (result)
				return true;

			if (evt.getType() == Event.Type.MOUSE_CLICKED) {
				int clicks = evt.getMouseClickCount();
				// A double click acts once; a fourth click in the same burst acts again, while a
				// third does not.
				if (clicks >= 2 && clicks % 2 == 0) {
					if (addMode) {
						designer.addSelectedModule();
					} else {
						designer.removeSelectedModule();
					}
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Renders design table cells: an amount or mass adjuster, the name, the submodule box, then
	 * mass, power and heat, each multiplied by the design amount.
	 */
	static class ShipDesignCellRenderer implements TableBase.CellWidgetCreator {
		private int editFieldHeight = 10;
		private Module model = null;
		private final ShipDesigner owner;
		private int row = 0;
		private int column = 0;

		public ShipDesignCellRenderer(ShipDesigner owner) {
			this.owner = owner;
		}

		@Override
		public void applyTheme(ThemeInfo themeInfo) {
			editFieldHeight = themeInfo.getParameter("editFieldHeight", 10);
		}

		@Override
		public String getTheme() {
			return "ShipDesignCellRenderer";
		}

		@Override
		public void setCellData(int row, int column, Object data) {
			this.row = row;
			this.column = column;
			if (data instanceof Module) {
				model = (Module) data;
			} else {
				model = null;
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

		@Override
		public Widget getCellRenderWidget(int x, int y, int width, int height,
				boolean isSelected) {
			return null;
		}

		@Override
		public Widget updateWidget(Widget existingWidget) {

			if (column == 0) {

				FastValueAdjusterInt vai = (FastValueAdjusterInt) existingWidget;
				if (vai == null) {
					vai = new FastValueAdjusterInt();
				}

				ModuleDefinition md = DefinitionLoader.getInstance()
						.getModuleDefinition(model.getDefId());
				// An amount adjuster is shown when the type allows more than one slot and the
				// definition does not cap the amount at exactly 1. Otherwise resizable types get a
				// mass adjuster in tonnes, and the remaining modules get a hidden, disabled
				// widget.
				if (model.getType().getMaximumSlots() > 1 && md.getMaxAmount() != 1) {
					// A new model is attached on every update, so a reused widget always follows
					// the current module and design.
					DesignModuleAmountIntegerModel vaiModel = new DesignModuleAmountIntegerModel(
							owner, owner.getDesign(), model);
					vai.setModel(vaiModel);
					vai.setEnabled(true);
					vai.setVisible(true);
					vai.setDisplaySuffix(null);
				} else if (model.getType().isResizable()) {
					DesignModuleMassIntegerModel vaiModel = new DesignModuleMassIntegerModel(
							owner, owner.getDesign(), model);
					vai.setModel(vaiModel);
					vai.setEnabled(true);
					vai.setVisible(true);
					vai.setDisplaySuffix(" t");
				} else {
					vai.setEnabled(false);
					vai.setVisible(false);
				}
				return vai;

			} else if (column == 1) {

				TableLabel l = (TableLabel) existingWidget;
				if (l == null) {
					l = new TableLabel();
				}
				l.setText(model.getName());
				return l;

			} else if (column == 2) {
				// The box is built with the module the first time, then pointed at the current
				// module on each update, since the table may reuse it for another row.
				SubModBox smb = (SubModBox) existingWidget;
				if (smb == null) {
					smb = new SubModBox(owner, owner.getDesign(), model);
				}
				smb.setModule(model);
				return smb;
			}

			else if (column == 3) {

				TableLabel tl = (TableLabel) existingWidget;
				if (tl == null) {
					tl = new TableLabel();
					tl.setTheme("/numericLabel");
				}
				// Totals of zero show as empty cells rather than "0.0".
				double mass = model.getMass() * model.getDesignAmount();
				if (mass != 0) {
					tl.setText(Util.df1.format(mass));
				} else {
					tl.setText("");
				}
				return tl;

			}

			else if (column == 4) {

				TableLabel tl = (TableLabel) existingWidget;
				if (tl == null) {
					tl = new TableLabel();
					tl.setTheme("/numericLabel");
				}
				// Power keeps its sign, so consumers show negative values and generators positive
				// ones.
				double power = model.getOnlinedPower() * model.getDesignAmount();
				if (power != 0) {
					tl.setText(Util.df1.format(power));
				} else {
					tl.setText("");
				}
				return tl;

			}

			else if (column == 5) {

				TableLabel tl = (TableLabel) existingWidget;
				if (tl == null) {
					tl = new TableLabel();
					tl.setTheme("/numericLabel");
				}
				double heat = model.getOnlinedHeat() * model.getDesignAmount();
				if (heat != 0) {
					tl.setText(Util.df1.format(heat));
				} else {
					tl.setText("");
				}
				return tl;

			}

			return null;
		}

		@Override
		public void positionWidget(Widget widget, int x, int y, int w, int h) {
			widget.setPosition(x, y);
			widget.setSize(w, editFieldHeight);
		}

	}

	/**
	 * Combo box entry pairing a ship type with its loaded type definition; the text shows the type
	 * id, followed by the definition name in parentheses when one exists.
	 */
	static class ShipTypeElement {
		private final Ship.Type baseType;
		private final ShipType extendedType;

		public ShipTypeElement(Ship.Type baseType) {
			this.baseType = baseType;
			extendedType = DefinitionLoader.getInstance().getShipType(
					baseType.toString());
		}

		public ShipTypeElement(Ship.Type baseType, ShipType extendedType) {
			this.baseType = baseType;
			this.extendedType = extendedType;
		}

		public Ship.Type getBaseType() {
			return baseType;
		}

		public ShipType getExtendedType() {
			return extendedType;
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			String id = baseType.toString();
			sb.append(id);
			if (extendedType != null) {
				sb.append(" (");
				sb.append(extendedType.getName());
				sb.append(")");
			}
			return sb.toString();
		}

	}

	/**
	 * Plain list of type entries. It has no tooltips or prefix matching and sends no change
	 * events, so it must be filled before use.
	 */
	static class ShipTypeListModel extends AbstractListModel<ShipTypeElement> {

		private List<ShipTypeElement> types;

		public ShipTypeListModel() {
			super();
			types = new LinkedList<ShipTypeElement>();
		}

		public void addType(ShipTypeElement type) {
			types.add(type);
		}

		@Override
		public int getNumEntries() {
			return types.size();
		}

		@Override
		public ShipTypeElement getEntry(int index) {
			return types.get(index);
		}

		@Override
		public Object getEntryTooltip(int index) {
			return null;
		}

		@Override
		public boolean matchPrefix(int index, String prefix) {
			return false;
		}

	}

	/**
	 * Table cell showing a module's submodules as a comma list, with a drop button that opens
	 * `SubModSelector` for the current module.
	 */
	static class SubModBox extends Widget {
		private final Ship design;
		private Module module;
		private final TableLabel label;
		private Button dropButton;

		public SubModBox(final ShipDesigner designer, final Ship design,
				final Module module) {
			super();
			this.design = design;

			setTheme("/subModBox");

			this.setClip(true);

			label = new TableLabel();
			label.setTheme("/label");
			label.setClip(true);
			add(label);

			dropButton = new ShadedButton();
			dropButton.setTheme("/subModButton");
			dropButton.addCallback(new Runnable() {
				@Override
				public void run() {
					// Calls `getModule()` at click time rather than using the constructor
					// argument, so the selector opens for whatever module the reused box now
					// shows.
					SubModSelector sms = new SubModSelector(SubModBox.this,
							designer, design, getModule());
					sms.openPopup();
				}
			});
			add(dropButton);

			setModule(module);
		}

		/**
		 * Launchers always get the drop button. Other modules get it only when the design's owner
		 * can build at least one possible submodule. The label text is refreshed either way.
		 */
		public void setModule(Module m) {
			module = m;
			boolean hasSubmods = false;
			if (!(module instanceof Launcher)) {
				List<ModuleDefinition> subMds = ModuleFactory.getInstance()
						.getPossibleSubMods(module);
				for (ModuleDefinition md : subMds) {
					if (design.getOwner().canBuildModule(md)) {
						hasSubmods = true;
						break;
					}
				}
			} else {
				hasSubmods = true;
			}
			dropButton.setVisible(hasSubmods);
			dropButton.setEnabled(hasSubmods);
			updateLabel();
		}

		public Module getModule() {
			return module;
		}

		@Override
		public void layout() {
			// The button keeps its minimum width and the label takes the rest, clamped at 0; the
			// button is inset 2 px from the top and bottom.
			int labelWidth = getInnerWidth() - dropButton.getMinWidth();
			if (labelWidth < 0)
				labelWidth = 0;
			label.setPosition(getInnerX(), getInnerY());
			label.setSize(labelWidth, getInnerHeight());
			dropButton.setPosition(getInnerX() + labelWidth, getInnerY() + 2);
			dropButton.setSize(dropButton.getMinWidth(),
					getInnerHeight() - 4);
		}

		public void updateLabel() {
			StringBuilder sb = new StringBuilder();
			for (ModuleDefinition md : module.getSubMods()) {
				if (sb.length() > 0) {
					sb.append(", ");
				}
				// Warhead submodules are prefixed with the launcher's maximum ammo, giving text
				// such as "3x" before the short name.
				if (md.getSpecialFeatures().contains("warhead")) {
					Launcher l = (Launcher) module;
					sb.append(l.getMaxAmmo());
					sb.append("x");
				}
				sb.append(md.getShortname());
			}
			label.setText(sb.toString());
		}

	}

	/**
	 * Module definition table model whose tooltips are built from a temporary module made for the
	 * current design, cached per definition for the life of this model.
	 */
	static class ModDefTableModel extends SimpleTableModel {
		private final ShipDesigner designer;
		private final World world;
		private Map<ModuleDefinition, ModuleInfoTooltip> tooltipCache;

		public ModDefTableModel(ShipDesigner designer, World world,
				String[] columnHeaders) {
			super(columnHeaders);
			this.designer = designer;
			this.world = world;
			tooltipCache = new HashMap<ModuleDefinition, ModuleInfoTooltip>();
		}

		@Override
		public Object getTooltipContent(int row, int column) {
			Object o = getCell(row, column);
			if (o == null) {
				return null;
			}
			if (o instanceof ModuleDefinition) {
				ModuleDefinition md = (ModuleDefinition) o;
				// The cache is lost whenever `createModDefTable` makes a new model, for example
				// after a filter or ship type change.
				if (tooltipCache.containsKey(md)) {
					return tooltipCache.get(md);
				} else {
					Module tempMod = ModuleFactory.getInstance().getModule(
							world, designer.getDesign(), md.getId());
					ModuleInfoTooltip tip = new ModuleInfoTooltip(tempMod);
					tooltipCache.put(md, tip);
					return tip;
				}
			}
			return null;
		}

	}

	public Ship getDesign() {
		return design;
	}

	public Module.Type getCurrentModType() {
		return currentModType;
	}

	public void setCurrentModType(Module.Type currentModType) {
		this.currentModType = currentModType;
	}

	/**
	 * Callback for a module type filter button: sets the designer's current type, then rebuilds
	 * the modules table, which reads that type.
	 */
	static class TypeButtonCallback implements Runnable {
		private final ShipDesigner owner;
		private final Module.Type type;

		public TypeButtonCallback(ShipDesigner owner, Module.Type type) {
			this.owner = owner;
			this.type = type;
		}

		@Override
		public void run() {
			owner.setCurrentModType(type);
			owner.createModDefTable();
		}
	}

	public Faction getFaction() {
		return faction;
	}

}
