/*
 * Models a ship as a list of installed modules plus hull values copied from its ship-type
 * definition, officer slots, and combat and supply state. Mass, heat, power, sensors, evasion and
 * cost are all recomputed on demand by walking the module list, usually weighting each module by
 * its design amount. In combat, heatCycle and powerCheck switch modules off in a fixed order,
 * while reactivateMods and finishWarmup bring them back over later turns through a per-module
 * warmup counter. A ship starts as a blueprint; launch numbers it, adds mandatory modules and
 * repairs it, and copyShip converts between designs and builds. Repairs spend a budget by
 * module-type order in two passes, and writeData serialises the ship, its modules and its
 * officers.
 */
package com.torlelia.solarwar.gamestate;

import com.torlelia.solarwar.DefinitionLoader;
import com.torlelia.solarwar.ModuleFactory;
import com.torlelia.solarwar.SystemSettings;
import com.torlelia.solarwar.Util;
import com.torlelia.solarwar.gamedefs.ModuleDefinition;
import com.torlelia.solarwar.gamedefs.ShipType;
import com.torlelia.solarwar.gamestate.modules.Armor;
import com.torlelia.solarwar.gamestate.modules.Crew;
import com.torlelia.solarwar.gamestate.modules.Drive;
import com.torlelia.solarwar.gamestate.modules.LaunchStack;
import com.torlelia.solarwar.gamestate.modules.Launcher;
import com.torlelia.solarwar.gamestate.modules.Module;
import com.torlelia.solarwar.gamestate.modules.Radiator;
import com.torlelia.solarwar.gamestate.modules.Shield;
import com.torlelia.solarwar.gamestate.modules.Structure;
import com.torlelia.solarwar.gamestate.modules.Warhead;
import com.torlelia.solarwar.gamestate.modules.Weapon;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * A Ship is a specific class of unit capable of independent movement. 
 *
 */
public class Ship extends Unit implements CrewedUnit, ModularUnit {
	
	private static final Logger log = 
			Logger.getLogger(Ship.class.getName());

	/**
	 * Officer positions a hull can offer; Type.getSlots decides which ones a given hull has, and
	 * each slot names the skill its officer mainly uses.
	 */
	public enum Slot {
		CAPTAIN, 
		NAVIGATION,
		TACTICAL,
		ENGINEERING,
		ADMIRAL,
		BASECOMMANDER;
				
		public String getLabel () {
			switch (this) {
			case CAPTAIN :
				return "Captain";
			case NAVIGATION :
				return "Navigation";
			case TACTICAL :
				return "Tactical";
			case ENGINEERING :
				return "Engineering";
			case ADMIRAL :
				return "Admiral";
			case BASECOMMANDER :
				return "Base Commander";
			default :
				// Reached only if a constant is added to the enum without a matching case here.
				throw new RuntimeException("Unknown char slot");
			}
		}
		
		/**
		 * CAPTAIN, ADMIRAL and BASECOMMANDER all map to LEADERSHIP, so a skill alone does not
		 * identify one slot.
		 */
		public OfficerChar.Skill getMainSkill () {
			switch (this) {
			case CAPTAIN :
				return OfficerChar.Skill.LEADERSHIP;
			case NAVIGATION :
				return OfficerChar.Skill.NAVIGATION;
			case TACTICAL :
				return OfficerChar.Skill.TACTICAL;
			case ENGINEERING :
				return OfficerChar.Skill.ENGINEERING;
			case ADMIRAL :
				return OfficerChar.Skill.LEADERSHIP;
			case BASECOMMANDER :
				return OfficerChar.Skill.LEADERSHIP;
			default :
				throw new RuntimeException("Unknown char slot");
			}
		}
		
		/**
		 * BASECOMMANDER is the only slot that does not count as a combat slot.
		 */
		public boolean isCombatSlot () {
			switch(this) {
			case BASECOMMANDER :
				return false;
			default :
				return true;
			}
		}
	}

	/**
	 * Hull types; the constant name is also the key used to load the ShipType definition, part of
	 * the tactical sprite name, part of the per-type hull number counter key and the saved type
	 * attribute.
	 */
	public enum Type {
		F, K, A, B, FF, DD, CL, CA, BC, BB, MS;
		
		public String getLabel () {
			switch (this) {
			case F :
				return "F";
			case K :
				return "K";
			case A :
				return "A";
			case B :
				return "B";
			case FF :
				return "FF";
			case DD :
				return "DD";
			case CL :
				return "CL";
			case CA :
				return "CA";
			case BC :
				return "BC";
			case BB :
				return "BB";
			case MS :
				return "MS";
			default :
				throw new RuntimeException("Unknown ship type");
			}
		}
		
		/**
		 * One array shared by every hull from B upward, so callers receive the same instance and
		 * must not modify it.
		 */
		private static Slot[] fullTeam = {Slot.CAPTAIN, Slot.NAVIGATION, Slot.TACTICAL, Slot.ENGINEERING};
		/**
		 * F gets only a captain, K gets three slots and A gets captain and tactical; every other
		 * type gets the four-slot team. The constructor copies this into slotSet, which then
		 * bounds every slot lookup and assignment.
		 */
		public Slot[] getSlots () {
			switch (this) {
			case F :
				Slot[] slotF = {Slot.CAPTAIN};
				return slotF;
			case K :
				Slot[] slotK = {Slot.CAPTAIN, Slot.NAVIGATION, Slot.TACTICAL};
				return slotK;
			case A :
				Slot[] slotA = {Slot.CAPTAIN, Slot.TACTICAL};
				return slotA;
			case B :
				return fullTeam;
			case FF :
				return fullTeam;
			case DD :
				return fullTeam;
			case CL :
				return fullTeam;
			case CA :
				return fullTeam;
			case BC :
				return fullTeam;
			case BB :
				return fullTeam;
			case MS :
				return fullTeam;
			default :
				throw new RuntimeException("Unknown ship type");
			}			
		}
		
		/**
		 * A and B are left out of hull tech displays; every other type is shown.
		 */
		public boolean showAsHullTech () {
			switch (this) {
			case A :
				return false;
			case B :
				return false;
			default:
				return true;
			}
		}
		
		/**
		 * A, B and MS are not shown as references.
		 */
		public boolean showAsReference () {
			switch (this) {
			case A :
				return false;
			case B :
				return false;
			case MS :
				return false;
			default:
				return true;
			}
		}
		
		/**
		 * The bonus falls as hull size rises: F and A give 5, K and B give 4, down to 0.1 for BB
		 * and 0 for MS. Ship.getPositioningBonus forwards this value unchanged.
		 */
		public double getPositioningBonus () {
			switch (this) {
			case F :
				return 5;
			case K :
				return 4;
			case A :
				return 5;
			case B :
				return 4;
			case FF :
				return 3;
			case DD :
				return 2.5;
			case CL :
				return 1.5;
			case CA :
				return 1;
			case BC :
				return 0.5;
			case BB :				
				return 0.1;
			case MS :
				return 0;
			default :
				throw new RuntimeException("Unknown ship type");
			}
		}
	}
	
	/**
	 * Repair context; each constant bundles a cost multiplier, the module-type order used by
	 * repairByCost, the share of budget spread over all categories, whether destroyed modules are
	 * repaired, whether offline modules are retried and how fast magazines refill.
	 */
	public enum RepairType {
		BATTLE, SPACE, DOCK;
		
		/**
		 * BATTLE repairs are the most expensive at 10, SPACE takes 5 and DOCK the cheapest at
		 * 0.33.
		 */
		public double getCostMultiplier () {
			switch (this) {
			case BATTLE :
				return 10;
			case SPACE :
				return 5;
			case DOCK :
				return 0.33;
			default :
				throw new RuntimeException("Unknown repair type");
			}
		}
		
		/**
		 * BATTLE covers only the first five categories; SPACE adds structure, radiators, sensors
		 * and special modules; only DOCK includes ARMOR. A module whose type is missing from the
		 * order gets no HP from repairByCost in that context.
		 */
		private static Module.Type[] battleOrder = {Module.Type.POWER, Module.Type.FTL, Module.Type.WEAPON, Module.Type.DRIVE, Module.Type.SHIELDS};
		private static Module.Type[] spaceOrder = {Module.Type.POWER, Module.Type.FTL, Module.Type.WEAPON, Module.Type.DRIVE, Module.Type.SHIELDS, Module.Type.STRUCTURE, Module.Type.RADIATOR, Module.Type.SENSOR, Module.Type.SPECIAL};
		private static Module.Type[] dockOrder = {Module.Type.POWER, Module.Type.FTL, Module.Type.WEAPON, Module.Type.DRIVE, Module.Type.SHIELDS, Module.Type.STRUCTURE, Module.Type.RADIATOR, Module.Type.ARMOR, Module.Type.SENSOR, Module.Type.SPECIAL};
		public Module.Type[] getRepairOrder () {
			switch (this) {
			case BATTLE :
				return battleOrder;
			case SPACE :
				return spaceOrder;
			case DOCK :
				return dockOrder;
			default :
				throw new RuntimeException("Unknown repair type");
			}
		}
		
		/**
		 * Share of the budget that repairByCost holds back and releases equally before each
		 * category. With SPACE, a budget of 90 and nine categories, 22.5 is held back and 2.5 is
		 * added before each category.
		 */
		public double getBudgetSpread () {
			switch (this) {
			case BATTLE :
				return 0.1;
			case SPACE :
				return 0.25;
			case DOCK :
				return 0.7;
			default :
				throw new RuntimeException("Unknown repair type");
			}
		}
		
		/**
		 * BATTLE repairs leave modules at zero HP or below untouched; SPACE and DOCK repair them.
		 */
		public boolean repairDestroyedMods () {
			switch (this) {
			case BATTLE :
				return false;
			case SPACE :
				return true;
			case DOCK :
				return true;
			default :
				throw new RuntimeException("Unknown repair type");
			}
		}
		
		/**
		 * Only SPACE and DOCK try to bring offline modules back online while repairing.
		 */
		public boolean tryReactivate () {
			switch (this) {
			case BATTLE :
				return false;
			case SPACE :
				return true;
			case DOCK :
				return true;
			default :
				throw new RuntimeException("Unknown repair type");
			}
		}
		
		/**
		 * Divisor for the ammo refill in repairByCost: each call adds maxAmmo divided by this
		 * value. BATTLE's 0 turns refilling off, and DOCK's 1 refills a magazine in one call.
		 */
		public int getDaysToFullAmmo () {
			switch (this) {
			case BATTLE :
				return 0;
			case SPACE :
				return 30;
			case DOCK :
				return 1;
			default :
				throw new RuntimeException("Unknown repair type");
			}
		}
	}

	
	/* Short name of the unit e.g. B-10 */
	protected String hullNumber = "[unknown]";
	
	/* Full name of the unit e.g. Diplomacy */
	protected String name = "[no name]";
	
	/* Remembers the original ship/missile name of a ship/missile blueprint,
	 * so that we know what changes have been made to them.
	 */
	protected String originalName = null;
	
	/* When was this ship launched (null if not launched) */
	protected Date buildDate = null;
	
	/* A ship in blueprint mode refers to the design of the ship.*/ 
	protected boolean blueprint = true;
	
	/* Mass that the ship can move. 
	 * Measured in tonnes */
	protected double maxMass = 0;
	
	/* Base mass of the structure, taken from the ship type.
	 * Measured in tonnes. */
	protected double structureMass = 0;
	
	/* Structure ventilation rate.
	 */
	protected double ventRate = 0;
	
	/* Minimum generated power in MW.
	 */
	protected double minPower = 0;
	
	/* Current unit heat.
	 * Measured in MMBTU.
	 */
	protected double currentHeat = 0;
	
	/* Length of unit. */
	protected double length = 1.0;
	/* Diameter of unit. */
	protected double diameter = 1;
	
	/** Base evasion factor. */
	protected double baseGlobalEvasion = 0;
	
	/* Number of crew when fully staffed. */
	protected int crewNum = 1;
	
	/* Maximum number of individual weapons. */
	protected int maxWeapons = 1;
	
	/**
	 * Definition id of the FTL module the hull requires, or null when the hull has none; null
	 * makes FTL prep, the online check and canEscape all report false.
	 */
	protected String ftlId = null;
	
	/**
	 * Copied from the ship type and only exposed through getSuperArmor.
	 */
	protected boolean superArmor = false;
	
	/**
	 * Copied from the ship type and only exposed through isDefensiveOnly.
	 */
	protected boolean defensiveOnly = false;
	
	/** The installed modules of the ship. */
	protected List<Module> modules;
	
	/** Slots that are available for this ship. */
	protected Set<Slot> slotSet;
	/** Characters assigned to specific slots. */
	protected Map<Slot, OfficerChar> characters;
	
	/** Crew morale. Automated ships always report a morale of 1.
	 * Abstract value somewhere around 0-1, but theoretically unbounded.
	 */
	protected double morale = 1.0;
	
	/**
	 * Marks the ship as obsolete.
	 */
	private boolean obsolete = false;
	
	/**
	 * Fraction of full supply; getRemainingSupplyHours multiplies it by getSupplyMaximumHours.
	 */
	private double supplyLevel = 1.0;
	
	/**
	 * The task group this ship has been assigned to in combat.
	 */
	private TaskGroup taskGroup = TaskGroup.MAIN;
	
	/**
	 * If this is set, the ship is marked as destroyed for that reason.
	 */
	private String destroyReason = null;
	
	private static final boolean debugActivation = false;
	
	/**
	 * Copies the static values of the ShipType looked up by the enum name. The module list starts
	 * empty, and getMaxHeat, getMorale, getSubSkillBonus and the structure and armor getters
	 * dereference getStructure, getCrew or getArmor, so those modules must be added before these
	 * methods are used.
	 */
	public Ship(World world, Faction owner, Type type) {
		super(world);
		
		ShipType shipType = 
			DefinitionLoader.getInstance().getShipType(type.toString());
		
		// Must be assigned before the slot loop, because getType returns this field.
		this.type = type;
		setOwner(owner);
		modules = new LinkedList<Module>();
		slotSet = new HashSet<Slot>();
		// The slot set is fixed at construction from the hull type and never changes afterwards.
		for (Slot slot : getType().getSlots()) {
			slotSet.add(slot);
		}
		// Starts empty; slots with no officer have no entry or a null value stored by
		// assignCharacter.
		characters = new HashMap<Slot, OfficerChar>();
		
		/* Configure the basic (static) ship mechanical attributes
		 * based on the ship type.
		 */
		maxMass = shipType.getMassLimit();
		
		structureMass = shipType.getStructureMass();
		ventRate = shipType.getVentRate();
		length = shipType.getLength();
		diameter = shipType.getDiameter();
		maxWeapons = shipType.getMaxWeapons();
		crewNum = shipType.getCrew();
		ftlId = shipType.getFtlid();
		superArmor = shipType.isSuperArmor();
		defensiveOnly = shipType.isDefensiveOnly();
		unitRadius = shipType.getUnitRadius();
		minPower = shipType.getMinPower();
		baseGlobalEvasion = shipType.getBaseGlobalEvasion();
		
		// For example a DD hull gets the sprite name "tacunit_DD".
		setTacticalSpriteName("tacunit_" + type.toString());
	}
	
	public Set<Slot> getSlots () {
		return slotSet;
	}
	
	/* **************
	 * General
	 ***************/
	
	public void launch () {
		// Turns a design into a real ship. The flag is cleared first because setupMandatoryModules
		// keeps the launch stack only on blueprints, so it is removed here.
		blueprint = false;
		/* Determine hull number */
		String hullPrefix = "";
		// Only AI-controlled owners get a hull prefix; human owners get none.
		if (getOwner().isAIControlled()) {
			hullPrefix = getOwner().getAILogic().getHullPrefix(this);
		}
		
		// With global numbering the counter key holds only the owner id, so all of an owner's hull
		// types draw from one sequence; otherwise the key adds the type name and each hull type is
		// counted separately. The result reads like "DD-" followed by the counter value.
		if (SystemSettings.isGlobalHullNumbering()) {
			hullNumber = hullPrefix + type.getLabel() 
				+ "-" + world.getIdManager().getNextId("hullnumber-" + getOwner().getId());
		} else {
			hullNumber = hullPrefix + type.getLabel() 
					+ "-" + world.getIdManager().getNextId("hullnumber-" + 
					getOwner().getId() + "-" + type.toString());
		}
		// Mandatory modules are added before fixAll, so a newly added FTL module also starts at
		// full HP and online.
		setupMandatoryModules();
		/* Start fully repaired. */
		fixAll();
	}
		
	/**
	 * Marks a ship restored from saved data as real without renumbering it or adding modules.
	 */
	public void loaded () {
		blueprint = false;
	}
	
	/** Fill all the weapon magazines. */
	public void fullAmmo () {
		// Sets each weapon's current ammo to its maximum, including weapons whose maximum is zero.
		for (Weapon w : getWeapons()) {
			w.setCurrentAmmo(w.getMaxAmmo());
		}
	}
	
	public void addModule (Module module) {
		modules.add(module);
	}
	
	public String getHullNumber () {
		return hullNumber;
	}
	
	public void setHullNumber(String hullNumber) {
		this.hullNumber = hullNumber;
	}
	
	public void setName (String name) {
		this.name = name;
	}
	
	public String getName () {
		return name;
	}
	
	/**
	 * Combines hull number and name, for example "B-10 Diplomacy".
	 */
	public String getLongName () {
		return hullNumber + " " +  name;
	}
	
	public String getOriginalName() {
		return originalName;
	}

	public void setOriginalName(String originalName) {
		this.originalName = originalName;
	}
	
	public Date getBuildDate() {
		return buildDate;
	}

	public void setBuildDate(Date buildDate) {
		this.buildDate = buildDate;
	}

	public String getLabel () {
		return getLongName();
	}
	
	public double getLength () {
		return length;
	}
	
	public double getDiameter () {
		return diameter;
	}
	
	/**
	 * Side surface of a cylinder; a hull 100 long and 10 across gives about 3141.6. addModuleCost
	 * prices radiators by this value.
	 */
	public double getSurface () {
		return getLength() * getDiameter() * Math.PI;
	}
	
	public double getStructureMass () {
		return structureMass;
	}
	
	public double getVentRate () {
		return ventRate;
	}
	
	/** Gets the maximum mass the ship can carry. */
	public double getMassLimit () {
		return maxMass;
	}
	
	/**
	 * In a design one module stands for getDesignAmount copies, so each mass is multiplied by that
	 * amount.
	 */
	public double getCurrentMass () {
		double total = 0;
		for (Module mod : getModules()) {
			total += mod.getMass() * mod.getDesignAmount();
		}
		return total;
	}
	
	/**
	 * Ten modules weighing 1000 t in total, with a 100 t FTL module and a 200 t structure, give
	 * 1000 − 100 − 100 = 800 t. The FTL and structure shares here are not multiplied by the design
	 * amount.
	 */
	public double getCombatMass () {
		double nonCombatMass = 0;
		for (Module m : getModules()) {
			/* FTL mass and half of the structure mass do not
			 * contribute to combat mass.
			 */
			if (m.getType() == Module.Type.FTL) {
				nonCombatMass += m.getMass();
			} else if (m.getType() == Module.Type.STRUCTURE) {
				nonCombatMass += m.getMass()/2; 
			}
		}
		return getCurrentMass() - nonCombatMass;
	}
	
	/**
	 * Net heat change per hour of all modules; heatCycle adds a twelfth of this each round.
	 */
	public double getHeatRate () {
		double total = 0;
		for (Module mod : getModules()) {
			total += mod.getHeat() * mod.getDesignAmount();
		}
		return total;
	}
	
	/**
	 * Same sum with radiators left out; dumpStats prints both rates with their overheat times.
	 */
	public double getStructureHeatRate () {
		double total = 0;
		for (Module mod : getModules()) {
			if (mod.getType() != Module.Type.RADIATOR) {
				total += mod.getHeat() * mod.getDesignAmount();
			}
		}
		return total;
	}
	
	/**
	 * Uses each module's power as if it were online, giving the design balance that isValid
	 * requires to be non-negative. Totals between −0.045 and 0 are snapped to 0, so small floating
	 * sums do not fail validation.
	 */
	public double getFullPower () {
		double total = 0;
		for (Module mod : getModules()) {
			total += mod.getOnlinedPower() * mod.getDesignAmount();
		}
		if (total < 0 && total > (-0.045)) {
			/* Rounding error from additions and subtractions. */
			total = 0;
		}
		return total;
	}
	
	/**
	 * Spare power with the current online states; powerCheck, reactivateMods and checkReactivate
	 * all test this value.
	 */
	public double getPower () {
		double total = 0;
		for (Module mod : getModules()) {
			total += mod.getPower() * mod.getDesignAmount();
		}
		if (total < 0 && total > (-0.045)) {
			/* Rounding error from additions and subtractions. */
			total = 0;
		}
		return total;
	}
	
	/**
	 * Adds up the power of every module whose weighted power is positive; getConsumedPower mirrors
	 * this and returns a positive total for consumers.
	 */
	public double getGeneratedPower () {
		double total = 0;
		for (Module mod : getModules()) {
			double modPower = mod.getPower() * mod.getDesignAmount();
			if (modPower > 0) {
				total += mod.getPower();
			}
		}
		return total;
	}
	
	public double getConsumedPower () {
		double total = 0;
		for (Module mod : getModules()) {
			double modPower = mod.getPower() * mod.getDesignAmount();
			if (modPower < 0) {
				total -= mod.getPower();
			}
		}
		return total;
	}
	
	/**
	 * Heat capacity is 4% of current mass times the structure's multiplier; 1000 t with a
	 * multiplier of 1 gives 40 MMBTU. Requires a Structure module.
	 */
	public double getMaxHeat () {
		return getCurrentMass() * 0.04 * getStructure().getHeatCapMultiplier();
	}
	
	public double getCurrentHeat () {
		return currentHeat;
	}
	
	/** Sets the current integrated (average) ship heat. */
	public void setCurrentHeat (double currentHeat) {
		this.currentHeat = currentHeat;
	}
	
	/**
	 * Hours a full heat budget lasts at the given rate, or −1 when the rate is zero or negative. A
	 * max heat of 40 at 80 per hour gives 0.5, which dumpOverheatTime prints as 30 m and 6 rounds.
	 */
	public double getOverheatTime(double heatRate) {
		if (heatRate <= 0) {
			return -1;
		}
		return getMaxHeat() / heatRate;
	}
	
	/**
	 * Heat up to the maximum is fine; heat up to twice the maximum is tolerated only while the
	 * heat rate is zero or negative, since it will then fall.
	 */
	private boolean isCoolEnough () {
		double maxHeat = getMaxHeat();
		if (currentHeat <= maxHeat) {
			return true;
		}
		if (currentHeat <= 2 * maxHeat && getHeatRate() <= 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * Advances heat by one combat round, which the code counts as 5 minutes: a rate of 24 per hour
	 * adds 2. Heat is floored at 0, and only when it exceeds the maximum are modules switched off
	 * in a fixed order, stopping as soon as isCoolEnough holds.
	 */
	public void heatCycle () {
		currentHeat += getHeatRate() * 5 / 60;
		if (currentHeat < 0) {
			currentHeat = 0;
		}
		if (currentHeat > getMaxHeat()) {
			// Collects online reactors into an array sized for three.
			int num = 0;
			Module[] p = new Module[3];
			for (Module m : getModules()) {
				if (m.getType() == Module.Type.POWER && m.getOnline()) {
					p[num] = m;
					num++;
				}
			}
			// With three online reactors, the hottest one is switched off first.
			if (num == 3) {
				Module hottest = null;
				for (int i = 0; i < num; i++) {
					if (hottest == null || p[i].getHeat() > hottest.getHeat()) {
						hottest = p[i];
					}
				}
				hottest.setOnline(false);
				if (isCoolEnough()) {
					return;
				}
			}
			// When two or more reactors were found, the hottest in the collected array is switched
			// off and the check is repeated.
			if (num >= 2) {
				Module hottest = null;
				for (int i = 0; i < num; i++) {
					if (hottest == null || p[i].getHeat() > hottest.getHeat()) {
						hottest = p[i];
					}
				}
				hottest.setOnline(false);
				if (isCoolEnough()) {
					return;
				}
			}
			/* Next turn off shields. */
			for (Module m : getModules()) {
				if (m.getType() == Module.Type.SHIELDS) {
					m.setOnline(false);
				}
			}
			if (isCoolEnough()) {
				return;
			}
			/* Next turn off sensors. */
			for (Module m : getModules()) {
				if (m.getType() == Module.Type.SENSOR) {
					m.setOnline(false);
				}
			}
			if (isCoolEnough()) {
				return;
			}
			/* Next turn off weapons. */
			for (Module m : getModules()) {
				// Weapons are switched off one at a time with a check after each, so only as many
				// go offline as needed.
				if (m.getType() == Module.Type.WEAPON) {
					m.setOnline(false);
					if (isCoolEnough()) {
						return;
					}
				}
			}
			/* Next turn off drive. */
			for (Module m : getModules()) {
				if (m.getType() == Module.Type.DRIVE) {
					m.setOnline(false);
				}
			}
			if (isCoolEnough()) {
				return;
			}
			/* Next turn off FTL. */
			for (Module m : getModules()) {
				// Only FTL modules that produce heat are switched off here.
				if (m.getType() == Module.Type.FTL && m.getHeat() > 0) {
					m.setOnline(false);
				}
			}
			if (isCoolEnough()) {
				return;
			}
			/* Finally, switch off the hottest reactor. */
			Module hottest = null;
			// Last step, repeated over the same collected reactors; nothing happens when there
			// were none.
			for (int i = 0; i < num; i++) {
				if (hottest == null || p[i].getHeat() > hottest.getHeat()) {
					hottest = p[i];
				}
			}
			if (hottest != null) {
				hottest.setOnline(false);
			}
			if (isCoolEnough()) {
				return;
			}
		}
	}
	
	/**
	 * Sheds load when spare power is negative, in the order shields, sensors, weapons one at a
	 * time, drive, then power-consuming FTL, returning as soon as the balance reaches zero.
	 * Reactors are never touched, so the balance may stay negative.
	 */
	public void powerCheck () {
		if (getPower() >= 0) {
			return;
		}
		/* First turn off shields. */
		for (Module m : getModules()) {
			if (m.getType() == Module.Type.SHIELDS) {
				m.setOnline(false);
			}
		}
		if (getPower() >= 0) {
			return;
		}
		/* Next turn off sensors. */
		for (Module m : getModules()) {
			if (m.getType() == Module.Type.SENSOR) {
				m.setOnline(false);
			}
		}
		if (getPower() >= 0) {
			return;
		}
		/* Next turn off weapons. */
		for (Module m : getModules()) {
			if (m.getType() == Module.Type.WEAPON) {
				m.setOnline(false);
				if (getPower() >= 0) {
					return;
				}
			}
		}
		/* Next turn off drive. */
		for (Module m : getModules()) {
			if (m.getType() == Module.Type.DRIVE) {
				m.setOnline(false);
			}
		}
		if (getPower() >= 0) {
			return;
		}
		/* Next turn off FTL drive. */
		for (Module m : getModules()) {
			if (m.getType() == Module.Type.FTL && m.getPower() < 0) {
				m.setOnline(false);
			}
		}
		if (getPower() >= 0) {
			return;
		}
	}
	
	/**
	 * Each call counts every warming module down by one; a module whose counter was 1 comes
	 * online. An FTL set to 3 by prepFtl comes online on the third call, and a reactivated module
	 * on the next call.
	 */
	public void finishWarmup () {
		for (Module m : getModules()) {
			long t = m.getWarmupTime();
			if (t > 0) {
				m.setWarmupTime(t-1);
				if (t == 1) {
					m.setOnline(true);
				}
			}
		}
	}
		
	/* Reactivate modules in order: drives, weapons, sensors, shields.
	 */
	public void reactivateMods () {
		/* Only reactivate below 90% heat */
		if (getCurrentHeat() < getMaxHeat() * 0.9) {
			// The reactor step sits between two passes over the loads. Reactivation only sets a
			// warmup counter, so a module picked in the first pass is skipped in the second by the
			// warmup check in checkReactivate.
			if (getPower() > 0) {
				reactivateByType(Module.Type.DRIVE);
				reactivateByType(Module.Type.WEAPON);
				reactivateByType(Module.Type.SENSOR);
				reactivateByType(Module.Type.SHIELDS);
			}
			reactivateByType(Module.Type.POWER);
			if (getPower() > 0) {
				reactivateByType(Module.Type.DRIVE);
				reactivateByType(Module.Type.WEAPON);
				reactivateByType(Module.Type.SENSOR);
				reactivateByType(Module.Type.SHIELDS);
			}
		}
	}
	
	/* Do the reactivation.
	 * Incurs one turn of warm up as the module comes back up.
	 */
	private void reactivateByType (Module.Type type) {
		// Starts a one-turn warmup for each module of the type that passes the full heat and power
		// check; the module stays offline until finishWarmup.
		for (Module m : getModules()) {
			if (m.getType() == type && checkReactivate(m, false)) {
				m.setWarmupTime(1);
			}
		}
	}
	
	/**
	 * Switches off every module of the type, regardless of heat or power.
	 */
	public void offlineByType (Module.Type type) {
		for (Module m : getModules()) {
			if (m.getType() == type) {
				m.setOnline(false);
			}
		}
	}
	
	public boolean isFtlOnline () {
		if (getFtlId() != null) {
			Module m = getFtl();
			if (m != null) {
				return m.getOnline();
			}
		}
		return false;
	}
	
	/**
	 * The FTL counts as prepping when online or still counting down; checkReactivate blocks all
	 * reactivation in that state.
	 */
	private boolean isFtlPrepping () {
		if (getFtlId() != null) {
			Module m = getFtl();
			if (m != null) {
				return (m.getOnline() ||
						m.getWarmupTime() > 0);
			}
		}
		return false;		
	}
	
	/**
	 * Starts the FTL warmup. If the FTL is already online, warming or at zero HP, nothing changes
	 * and its current state is reported. Otherwise weapons and sensors go offline and the counter
	 * is set to 1 for rapid FTL or 3, so finishWarmup brings it online after that many calls.
	 * Returns false when the hull has no FTL id or no FTL module.
	 */
	public boolean prepFtl () {
		if (getFtlId() != null) {
			Module m = getFtl();
			if (m != null) {
				if (m.getOnline() ||
						m.getWarmupTime() > 0 ||
						m.getCurrentHP() <= 0) {
					return isFtlPrepping();
				}
				/* Turn off weapons */
				offlineByType(Module.Type.WEAPON);
				/* Turn off sensors */
				offlineByType(Module.Type.SENSOR);
				if (m.isRapidFtl()) {
					m.setWarmupTime(1);
				} else {
					m.setWarmupTime(3);
				}
			}
		}
		return isFtlPrepping();
	}
	
	
	/**
	 * Decides whether an offline module may come back. Full mode also checks heat; the minimal
	 * mode used by repairs checks only state and power. Power example: a module needing −10 MW
	 * with 6 MW spare gives −4, so it is refused.
	 */
	public boolean checkReactivate (Module m, boolean minimal) {
		if (m.getOnline()) {
			return false;
		}
		if (isFtlPrepping()) {
			return false;
		}
		// Only prepFtl starts the FTL, so it is excluded here.
		if (m.getType() == Module.Type.FTL) {
			/* FTL can't be re-enabled by overhaul. */
			return false;
		}
		if (m.getCurrentHP() <= 0) {
			return false;
		}
		if (m.getWarmupTime() > 0) {
			return false;
		}
		/* A module that consumes power may only be turned on if the
		 * remaining power covers it.
		 */
		if ((m.getOnlinedPower() + getPower() < 0) && m.getOnlinedPower() < 0) {
			return false;
		}
		if (minimal) {
			return true;
		}
		/* Check heat impacts. */
		double newHeatRate = m.getOnlinedHeat() + getHeatRate();
		// A module that leaves the total heat rate negative is always allowed, because the ship is
		// still cooling.
		if (newHeatRate < 0) {
			return true;
		}
		// Rounds until overheat at the new rate. Max 40, current 30 and a new rate of 24 per hour
		// gives 2 per round and 5 rounds, enough for the 1.3 needed by most modules and the 2.8
		// needed by reactors.
		double turnsToOverheat = (getMaxHeat() - getCurrentHeat()) /
			((newHeatRate * 5) / 60);
		double minTurns = 1.3;
		if (m.getType() == Module.Type.POWER) {
			/* Power modules can shut each other off, so give a wider
			 * buffer zone. 
			 */
			minTurns = 2.8;
		}
		if (turnsToOverheat >= minTurns) {
			return true;
		}
		return false;
	}

	/* ***********************
	 * Validity
	 *************************/

	public boolean isValid () {
		// A design is valid only when every module is valid, mass is within the hull limit and the
		// online power balance is non-negative; the first failure is logged at debug level.
		for (Module m : getModules()) {
			if (!m.isValid()) {
				log.debug("Invalid module: " + m.getName());
				return false;
			}
		}
		if (getCurrentMass() > getMassLimit()) {
			log.debug("Invalid mass");
			return false;
		}
		if (getFullPower() < 0) {
			log.debug("Invalid power: " + getFullPower());
			return false;
		}
		return true;
	}

	
	/* ************************************
	 * Ship-specific
	 **************************************/
	
	public boolean isBlueprint () {
		return blueprint;
	}
	
	public String getFtlId() {
		return ftlId;
	}
	
	public boolean getSuperArmor () {
		return superArmor;
	}
	
	public boolean isDefensiveOnly () {
		return defensiveOnly;
	}
	
	/**
	 * Can be called repeatedly. It adds the FTL module only when the hull needs one and none is
	 * installed, adds at most one launch stack and keeps it only while the owner's tech requires
	 * launchers and the ship is a blueprint; in every other case an existing launch stack is
	 * removed.
	 */
	public void setupMandatoryModules () {		
		if (getFtlId() != null && getFtl() == null) {
			Module m = ModuleFactory.getInstance().getModule(world, this, getFtlId());
			addModule(m);
		}
		
		Module currentLauncher = getLaunchStack();
		if (getOwner().getTechRequireLauncher() && isBlueprint()) {
			if (currentLauncher == null) {
				addModule(ModuleFactory.getInstance().getLaunchStack(world, this));
			}
		} else {
			if (currentLauncher != null) {
				/* Either the launcher is not required or this isn't a design. */
				getModules().remove(currentLauncher);
			}
		}
	}
	
	private Module getLaunchStack () {
		for (Module m : getModules()) {
			if (m instanceof LaunchStack) {
				return m;
			}
		}
		return null;
	}
	
	/* **********************************
	 * Modular
	 *************************************/
	
	public Structure getStructure () {
		// Returns the first Structure in the list, or null when there is none; the structure
		// getters and setters below dereference it directly.
		for (Module m : getModules()) {
			if (m instanceof Structure) {
				return (Structure) m;
			}
		}
		return null;
	}
	
	public Armor getArmor () {
		for (Module m : getModules()) {
			if (m instanceof Armor) {
				return (Armor) m;
			}
		}
		return null;
	}
	
	public Drive getDrive () {
		for (Module m : getModules()) {
			if (m instanceof Drive) {
				return (Drive) m;
			}
		}
		return null;
	}
	
	public Shield getShield() {
		for (Module m : getModules()) {
			if (m instanceof Shield) {
				return (Shield) m;
			}
		}
		return null;
	}
	
	public Crew getCrew () {
		for (Module m : getModules()) {
			if (m instanceof Crew) {
				return (Crew) m;
			}
		}
		return null;
	}
	
	/**
	 * Matches by module type, not by class, unlike the typed getters above.
	 */
	public Module getFtl () {
		for (Module m : getModules()) {
			if (m.getType() == Module.Type.FTL) {
				return m;
			}
		}
		return null;
	}
	
	/**
	 * Returns the live list, so callers such as setupMandatoryModules and copyShip change the ship
	 * through it.
	 */
	public List<Module> getModules () {
		return modules;
	}
	
	public double getMaxStructure () {
		return getStructure().getMaximumHP();
	}
	
	public double getCurrentStructure () {
		return getStructure().getCurrentHP();
	}
	
	public void setCurrentStructure (double currentStructure) {
		getStructure().setCurrentHP(currentStructure);
	}
	
	public double getMaxArmor () {
		return getArmor().getMaximumHP();
	}
	
	public double getCurrentArmor () {
		return getArmor().getCurrentHP();
	}
	
	public void setCurrentArmor (double currentArmor) {
		getArmor().setCurrentHP(currentArmor);
	}
	
	/**
	 * Sums maximum HP over every module at the location, including destroyed ones; doDamage uses
	 * it to size fragments.
	 */
	public double getLocMaximumHP (Module.Location location) {
		double hp = 0;
		for (Module m : getModules()) {
			if (m.getLocation() == location) {
				hp += m.getMaximumHP();
			}
		}
		return hp;
	}
	
	public double getLocCurrentHP (Module.Location location) {
		double hp = 0;
		for (Module m : getModules()) {
			if (m.getLocation() == location) {
				hp += m.getCurrentHP();
			}
		}
		return hp;
	}
	
	public int getFullCrew () {
		return crewNum;
	}
	
	/**
	 * Armor with all-round protection ignores the hit direction; otherwise rear hits meet 0.75 of
	 * the strength and side hits 0.9. Requires an Armor module.
	 */
	public double getRelativeArmorStrength(Weapon.Direction impactDirection) {
		Armor armor = getArmor();
		if (armor.isAllroundProtection()) {
			return 1;
		}
		switch (impactDirection) {
		case NONE :
			/* This is a fall back case */
			return 1;
		case FRONT :
			return 1;
		case REAR :
			return 0.75;
		case LEFT :
			return 0.9;
		case RIGHT :
			return 0.9;
		default :
			throw new RuntimeException("Unknown direction");
		}
	}
	
	/**
	 * Spreads damage over the modules at a location in fragments, each landing on a random module
	 * with a chance proportional to its weighted HP, and always returns the full damage. With four
	 * hittable modules and 400 maximum HP (average 100), 150 damage gives four fragments of 37.5,
	 * while 50 damage gives two fragments of 25.
	 */
	public double doDamage (double damage, Module.Location location,
			Weapon.Direction direction) {
		/* Negative or NaN damage is treated as a fatal error. */
		if (!(damage >= 0)) {
			throw new RuntimeException("Tried to do invalid damage to a ship: "
					+ damage);
		}
		// Zero damage returns before any module is counted or hit.
		if (damage == 0) {
			return 0;
		}
		// The total includes every module at the location, while the count below includes only
		// those that can still be hit.
		double maxTotal = getLocMaximumHP(location);
		/* Count the modules at this location that can still be hit. */
		long numModules = 0;
		for (Module m : getModules()) {
			if (m.getLocation() == location && m.getWeightedHP(direction) > 0) {
				numModules++;
			}
		}
		/* The damage is split into fragments depending on how large it
		 * is compared to the average module HP. The closer the damage
		 * gets to the total module HP, the more modules are hit.
		 */
		
		double averageModHP = maxTotal / numModules;
		double damageSize = damage / averageModHP;
		if (damageSize > 1) {
			damageSize = 1;
		}
		
		long fragments = (long) Math.ceil(damageSize * numModules);
		/* Cap number of fragments at 12. */
		if (fragments > 12)
			fragments = 12;
		// A single hittable module always takes the whole hit as one fragment.
		if (numModules == 1) {
			fragments = 1;
		}
		double fragmentDamage = damage / fragments;
		for (int i = 0; i < fragments; i++) {
			// The pool is summed again for each fragment, because earlier fragments lower the HP
			// weights.
			double currentPool = 0;
			for (Module m : getModules()) {
				if (m.getLocation() == location) {
					currentPool += m.getWeightedHP(direction);
				}
			}
			// Picks a point in the cumulative pool. When every weight is zero the point is 0 and
			// the first module at the location takes the fragment.
			double poolPlacement = Math.random() * currentPool;
			currentPool = 0;
			
			for (Module m : getModules()) {
				if (m.getLocation() !=location) {
					continue;
				}
				currentPool += m.getWeightedHP(direction);
				if (currentPool >= poolPlacement) {
					// HP is not clamped here and may drop below zero.
					m.setCurrentHP(m.getCurrentHP() - fragmentDamage);
					break;
				}
			}
		}
		return damage;
	}
	
	public void setDestroyReason (String reason) {
		this.destroyReason = reason;
	}
	
	/**
	 * Has side effects. An online module at zero HP or below rolls once against its criticality: a
	 * miss, or a criticality of 0 or less, switches it offline so it is not rolled again. Among
	 * the modules that roll a critical, the type with the highest destroy-reason priority wins,
	 * and once a reason is set it is kept and returned on every later call.
	 */
	public String getDestroyReason() {
		if (destroyReason != null) {
			return destroyReason;
		}
		/* If anything criticals on this turn, we will take the highest priority 
		 * death reason that occurs.  */
		Module causingModule =null;
		for (Module m : getModules()) {
			if (m.getOnline() && (m.getCurrentHP() <= 0)) {
				double criticality = m.getCritical();
				if (criticality <= 0) {
					/* 0 means that the module is never critical */
					m.setOnline(false);
					continue;
				}
				if (Util.getRandom().nextDouble() < criticality) {
					/* yes we have criticaled. */
					if (causingModule == null ||
							causingModule.getType().getDestroyReasonPriority() < 
							m.getType().getDestroyReasonPriority()) {
						/* This module is a more worthy explanation */
						causingModule = m;
					}
				} else {
					m.setOnline(false);
				}
			}
		}
		if (causingModule != null) {
			destroyReason = causingModule.getType().getDestroyReason();
		}
		return destroyReason;
	}
	
	/**
	 * Calls getDestroyReason, so checking destruction can itself roll criticals.
	 */
	public boolean isDestroyed () {
		String reason = getDestroyReason();
		if (reason != null) {
			return true;
		}
		return false;
	}
	
	public double getArmorThickness () {
		return getArmor().getThickness();
	}
	public double getArmorStrength () {
		return getArmor().getStrength();
	}
	
	/**
	 * A ship without a shield has a zero chance; otherwise the shield's base chance is scaled by
	 * the SHIELDS sub-skill bonus.
	 */
	public double getShieldChance () {
		Shield s = getShield();
		if (s == null) {
			return 0;
		}
		return s.getCurrentBaseChance() * getSubSkillBonus(OfficerChar.SubSkill.SHIELDS);
	}
	
	public double getShieldRefractionFactor () {
		Shield s = getShield();
		if (s == null) {
			return 0;
		}
		return s.getBeamRefraction();
	}
	
	public double depleteShieldCharge(double magnitude) {
		/* Skilled officers reduce the charge drain. */
		magnitude /= getSubSkillBonus(OfficerChar.SubSkill.SHIELDS);
		
		if (getShield() != null) {
			return getShield().depleteCharge(magnitude);
		}
		return 0;
	}
	
	public void restoreShieldCharge () {
		if (getShield() != null) {
			getShield().restoreCharge(getSubSkillBonus(OfficerChar.SubSkill.SHIELDS));
		}
	}

	public void resetHeat () {
		currentHeat = 0;
	}
	
	/**
	 * Builds a new list on each call, holding only weapons that report they are armed.
	 */
	public List<Weapon> getArmedWeapons() {
		LinkedList<Weapon> armed = new LinkedList<Weapon>();
		for (Module m : getModules()) {
			if (m instanceof Weapon) {
				Weapon w = (Weapon) m;
				if (w.getArmed()) {
					armed.add(w);
				}
			}
		}
		return armed;
	}
	
	public List<Weapon> getWeapons()
	{
		LinkedList<Weapon> weapons = new LinkedList<Weapon>();
		for (Module m : getModules())
		{
			if (m instanceof Weapon)
			{
				weapons.add ((Weapon)m);
			}
		}
		return weapons;
	}
	
	/**
	 * A null type groups every module; otherwise only modules of that type appear. Each map entry
	 * lists modules sharing the same group key, in module-list order.
	 */
	public Map<String, List<Module>> getGroupedModules(Module.Type type) {
		/* Groups modules by group key, optionally filtered by type. */
		Map<String, List<Module>> map = new HashMap<String, List<Module>>();
		
		for (Module m : getModules()) {
			if (type != null) {
				if (m.getType() != type) {
					continue;
				}
			}
			String groupKey = m.getGroupKey();
			
			if (!map.containsKey(groupKey)) {
				List<Module> newList = new LinkedList<Module>();
				map.put(groupKey, newList);
			}
			map.get(groupKey).add(m);
		}
		
		return map;
	}
	
	/**
	 * Like getGroupedModules, but keeps only weapons and returns them typed as Weapon.
	 */
	public Map<String, List<Weapon>> getGroupedWeapons() {
		Map<String, List<Weapon>> map = new HashMap<String, List<Weapon>>();
		
		for (Module m : getModules()) {
			if (m instanceof Weapon) {
				Weapon w = (Weapon) m;
				
				String groupKey = w.getGroupKey();
				
				if (!map.containsKey(groupKey)) {
					List<Weapon> newList = new LinkedList<Weapon>();
					map.put(groupKey, newList);
				}
				map.get(groupKey).add(w);
			}
		}
		return map;
	}

	/** Get the collection of officers assigned to this ship. */
	public Collection<OfficerChar> getAllCharacters () {
		// A live view of the map values, which can contain nulls left by assignCharacter, so
		// callers such as getEffectiveMorale check for them.
		return characters.values();
	}
	
	/** Gets the character assigned to the given slot. */
	public OfficerChar getCharacter (Slot slot) {
		// Throws for any slot the hull type does not offer.
		if (!slotSet.contains(slot)) {
			throw new RuntimeException("Slot " + slot + " not available for ship " + getLabel());
		}
		return characters.get(slot);
	}
	
	/** Assign the given character to the given slot.
	 * The character must be among the owner's unassigned characters.
	 * If the slot was already filled, the previous character is returned
	 * to the unassigned characters. The character is assigned regardless
	 * of whether it is suitable for that slot.
	 * If there is no character to assign to the given slot, use null.  
	 */
	public void assignCharacter(Slot slot, OfficerChar character) {
		if (!slotSet.contains(slot)) {
			throw new RuntimeException("Slot " + slot + " not available for ship " + getLabel());
		}
		/* Make sure the character is unassigned. If it's in our slot, leave it */
		OfficerChar current = getCharacter(slot);
		// Covers re-assigning the same officer and clearing an already empty slot.
		if (current == character) {
			/* Already filled */
			return;
		}
		// The owner's unassigned list is changed directly: the previous holder is added and the
		// new officer removed.
		List<OfficerChar> unassigned = getOwner().getUnassignedCharacters();
		if (character != null) {
			if (!unassigned.contains(character)) {
				throw new RuntimeException("Attempt to assign unavailable character: " + 
						character.getId());
			}
		}
		if (current != null) {
			unassigned.add(current);
		}
		if (character != null) {
			unassigned.remove(character);
		}
		// A null character is stored as an entry for the slot.
		characters.put(slot, character);
		
		// After a captain change, officers in other slots whose rank is equal to or above the
		// captain's are returned to the pool through a recursive call with null. With no captain
		// the rank falls back to the owner's minimum captain rank, so clearing the captain can
		// also clear other slots.
		if (slot == Slot.CAPTAIN) {
			/* Officers in other slots with a rank equal to or higher than
			 * the captain's are removed from those slots.
			 */
			for (Slot s : slotSet) {
				if (s != Slot.CAPTAIN) {
					OfficerChar oldChar = getCharacter(s);
					if (oldChar != null) {
						if (oldChar.getRank().ordinal() >= 
							getCaptainRank().ordinal()) {
							assignCharacter(s, null);
						}
					}
				}
			}
		}
		
		// Any change of assignment makes the fleet rebuild its cached FTL values.
		Fleet f = world.getFleetForUnit(this);
		if (f != null) {
			f.invalidateFTLCache();
		}
	}

	/**
	 * Automated crews always report 1 and ignore the stored value; requires a Crew module.
	 */
	public double getMorale() {
		if (getCrew().isAutomated()) {
			return 1;
		}
		return this.morale;
	}
	
	/**
	 * A fearless captain adds 0.15; otherwise any fearless officer adds 0.05, and the two do not
	 * stack. Morale 0.8 with a fearless captain gives 0.95.
	 */
	public double getEffectiveMorale () {
		boolean hasFearlessOfficer = false;
		boolean hasFearlessCaptain = false;
		for (OfficerChar oc : getAllCharacters()) {
			if (oc != null) {
				if (oc.hasTrait(OfficerChar.Trait.FEARLESS)) {
					hasFearlessOfficer = true;
				}
			}
		}
		OfficerChar oc = getCharacter(Slot.CAPTAIN);
		if (oc != null) {
			if (oc.hasTrait(OfficerChar.Trait.FEARLESS)) {
				hasFearlessCaptain = true;
			}
		}
		
		double effMorale = getMorale();

		if (hasFearlessCaptain) {
			effMorale += 0.15;
		} else if (hasFearlessOfficer) {
			effMorale += 0.05;
		}
		return effMorale;
	}

	public void setMorale(double morale) {
		this.morale = morale;
	}
	
	/**
	 * An OPERATIONS sub-skill of 60 gives 0.15 and a crew efficiency rank of 3 gives 0.05, plus
	 * the owner's crew morale tech, capped at 1 with no lower bound.
	 */
	public double getMoraleLossMitigation() {
		/* Morale loss mitigation comes from operations, crew efficiency,
		 * and techs, capped at 1.
		 */
		double opsBonus = getEffectiveOfficerSubSkill(OfficerChar.SubSkill.OPERATIONS) * 0.0025;
		double crewEffBonus = (getCrew().getCrewEfficiencyRank() - 1.00) * 0.025;
		double sum = opsBonus + crewEffBonus + getOwner().getTechCrewMorale();
		if (sum > 1) {
			sum = 1;
		}
		return sum;
	}
	
	/**
	 * Effective morale 0.6 gives 1 − 0.4 × 0.65 = 0.74, morale 0 gives 0.35, and anything above 1
	 * gives 1.
	 */
	public double getMoralePenalty () {
		/* Morale below 1 dampens the result; morale above 1 gives
		 * no extra bonus.
		 */
		double effMorale = getEffectiveMorale();
		if (effMorale > 1.00) {
			effMorale = 1.00;
		}
		return 1.00 - (1.00 - effMorale) * 0.65;
	}

	/**
	 * Ships without a drive report 0 thrust.
	 */
	public double getThrustFactor() {
		if (getDrive() != null) {
			return getDrive().getThrustFactor();
		}
		return 0;
	}
	
	public double getPositioningBonus() {
		return getType().getPositioningBonus();
	}
	
	/**
	 * Thrust factor times the unused share of the turn's drive use: factor 2, maximum use 1 and
	 * use 0.25 gives 1.5, floored at 0. Requires a drive.
	 */
	public double getRemainingThrustFactor () {
		double remaining = getDrive().getThrustFactor() *
				(getDrive().getMaxTurnUse() - getDrive().getTurnUse());
		if (remaining < 0) {
			remaining = 0;
		}
		return remaining;
	}
	
	/**
	 * Converts thrust into drive use by dividing by the factor: 1 unit at factor 2 adds 0.5. A
	 * factor of zero or less marks the drive fully used, so getRemainingThrustFactor then returns
	 * 0.
	 */
	public void consumeThrust(double amount) {
		if (getDrive().getThrustFactor() <= 0) {
			getDrive().setTurnUse(getDrive().getMaxTurnUse());
		} else {
			double newUse = amount / getDrive().getThrustFactor(); 
			getDrive().setTurnUse(getDrive().getTurnUse() + newUse);
		}
	}
	
	public void restoreThrust() {
		getDrive().setTurnUse(0);
	}
	
	public boolean isControllable () {
		return true;
	}
	
	/**
	 * Zeroes heat, restores HP on every module except crew, switches every module online including
	 * the FTL and fully charges shields.
	 */
	public void fixAll() {
		resetHeat();
		for (Module m : getModules()) {
			if (!(m instanceof Crew)) {
				m.setCurrentHP(m.getMaximumHP());
			}
			m.setOnline(true);
			if (m instanceof Shield) {
				((Shield)m).fullCharge();
			}
		}
	}
	
	/**
	 * Prints the overheat time as minutes and as combat rounds of 5 minutes, matching heatCycle,
	 * or "(stable)" when the rate is not positive.
	 */
	public void dumpOverheatTime(double heatRate) {
		double time = getOverheatTime(heatRate);
		if (time == -1) {
			System.out.println("(stable)");
		} else {
			System.out.println("(" + Util.df2.format(time * 60) + " m / " + 
					Util.df2.format(time * 60 / 5) + " c.r.)");
		}
	}
	
	/**
	 * Debug output of the totals to standard output; full also prints each module's stats.
	 */
	public void dumpStats (boolean full) {
		System.out.println(hullNumber + " " + name);
		System.out.println("Mass: " + Util.df2.format(getCurrentMass()) + " t / " + 
				Util.df2.format(maxMass) + " t");
		if (getDrive() != null) {
			System.out.println("Thrust: " + Util.df2.format(getDrive().getThrustFactor()));
		}
		System.out.println("Spare power: " + 
				Util.df2.format(getPower()) + " MW");
		System.out.print("Heat rate: " + 
				Util.df2.format(getHeatRate()) + " MMBTU/h ");
		dumpOverheatTime(getHeatRate());
		System.out.print("Structure heat rate: " + 
				Util.df2.format(getStructureHeatRate()) + " MMBTU/h ");
		dumpOverheatTime(getStructureHeatRate());
		if (full) {
			for (Module m : getModules()) {
				m.dumpStats();			
			}
		}
	}
	
	@Override
	public boolean isTemporary () {
		return false;
	}
	
	/* ******************************
	 * Non-modular
	 ********************************/
	
	protected final Type type;
	
	public Type getType () {
		return type;
	}
	
	/**
	 * With no captain assigned, the owner's minimum captain rank for this hull type stands in.
	 */
	public OfficerChar.Rank getCaptainRank () {
		OfficerChar cap = getCharacter(Slot.CAPTAIN);
		if (cap == null) {
			/* If we have no captain, fall back to the faction's
			 * minimum captain rank.
			 */
			return getOwner().getMinimumCaptainRank(getType());
		}
		return cap.getRank();
	}
	
	/**
	 * Returns the placeholder officer rather than null when the captain slot is empty.
	 */
	public OfficerChar getCaptainChar () {
		OfficerChar cap = getCharacter(Slot.CAPTAIN);
		if (cap == null) {
			return OfficerChar.getPlaceholder();
		}
		return cap;
	}

	/**
	 * A skill whose slot this hull lacks falls to the captain; an F hull, which has only a
	 * captain, has the captain cover navigation, tactical and engineering.
	 */
	private OfficerChar getResponsibleOfficer(OfficerChar.Skill skill) {
		Slot slot = skill.getSlot();
		if (!slotSet.contains(slot)) {
			slot = Slot.CAPTAIN;
		}
		return getCharacter(slot);
	}
	
	/**
	 * Returns 0 when the responsible slot is empty.
	 */
	public int getEffectiveOfficerSubSkill(OfficerChar.SubSkill subSkill) {
		OfficerChar.Skill skill = subSkill.getParentSkill();
		OfficerChar myOfficer = getResponsibleOfficer(skill);
		if (myOfficer == null) {
			return 0;
		}
		int base = myOfficer.getEffectiveSubSkill(this, subSkill);
	
		return base;
	}
	
	/**
	 * Linear around a sub-skill of 50: with a maximum effect of 0.2, skill 50 gives 1, skill 75
	 * gives 1.1 and skill 0 gives 0.8. The result is then scaled by crew efficiency, understrength
	 * and morale penalty, and floored at 0. Requires a Crew module.
	 */
	public double getSubSkillBonus (OfficerChar.SubSkill subSkill) {
		double maxEffect = subSkill.getMaximumEffect();
		
		int effSubSkill = getEffectiveOfficerSubSkill(subSkill);
		double result;
		result = 1 + (effSubSkill - 50.0) * maxEffect / 50.0;
		
		result *= getCrew().getCrewEfficiencyMultiplier(maxEffect);
		
		result *= getCrew().getUnderstrengthMultiplier();
		
		result *= getMoralePenalty();

		if (result < 0) {
			result = 0;
		}
		return result;
	}

	public int getMaxWeapons() {
		return maxWeapons;
	}
	
	/**
	 * Starts from the hull's minimum power and adds each module's change times its design amount.
	 */
	public double getMinPower() {
		double modified = minPower;
		for (Module mod : getModules()) {
			modified += mod.getMinPowerChange() * mod.getDesignAmount();
		}
		return modified;
	}
	
	public String getUnitClass() {
		return "ship";
	}
	
	public Ship copyToDesign (Type newType) {
		return copyShip(true, newType);
	}
	
	public Ship copyToDesign () {
		return copyShip(true, getType());
	}
	
	public Ship copyToBuild () {
		return copyShip(false, getType());
	}
	
	/**
	 * Creates a fresh ship for the same owner and chosen type, which stays a blueprint whichever
	 * way the copy is made; a build copy only becomes real when launch is called. Design names are
	 * kept, while copies of built ships get " Copy" appended.
	 */
	private Ship copyShip  (boolean toDesign, Type newType) {
		boolean fromDesign = this.isBlueprint();
		Ship copy = new Ship(world, getOwner(), newType);
		if (fromDesign) {
			copy.setName(getName());
		} else {
			copy.setName(getName() + " Copy");
		}
		Map<String, List<Module>> groups;
		// A design's modules each become their own group keyed by a running counter, so modules
		// with equal group keys are not merged.
		if (fromDesign) {
			/* Each design mod group is a module */
			List<Module> mods = getModules();
			groups = new HashMap<String, List<Module>>();
			int count=0;
			for (Module m : mods) {
				List<Module> singleList = new LinkedList<Module>();
				singleList.add(m);
				groups.put(String.valueOf(count++), singleList);
			}
		} else {
			// A built ship has one module per unit, so modules are grouped and the group size
			// becomes the amount.
			groups = getGroupedModules();
		}
		
		for (List<Module> group : groups.values()) {
			Module m = group.get(0);
			int amount;
			if (fromDesign) {
				amount = m.getDesignAmount();
			} else {
				amount = group.size();
			}
			// Each crew group gets a fresh crew module instead of a copy; launch stacks are
			// skipped and left to setupMandatoryModules.
			if ((m instanceof Crew) || (m instanceof LaunchStack)) {
				/* Crew is created anew; the launch stack is added by
				 * setupMandatoryModules if the tech requires it.
				 */
				if (m instanceof Crew) {
					Module crewMod = ModuleFactory.getInstance().getCrew(world, copy);
					copy.addModule(crewMod);
				}
				continue;
			}
			
			if (m.getType() == Module.Type.FTL) {
				/* This module is automatically created when we run through
				 * the mandatory modules.
				 */
				continue;
			}
			
			// A design keeps one module carrying the amount, while a build gets that many separate
			// modules.
			if (toDesign) {
				Module copyMod = getModCopy(m, copy);
				copyMod.setDesignAmount(amount);
				copy.addModule(copyMod);
			} else {
				/* We add the module the number of times we have it in the design */
				for (int i=0; i < amount; i++) {
					Module copyMod = getModCopy(m, copy);
					copy.addModule(copyMod);
				}
			}
		}
		
		// Adds the FTL module and applies the launch stack rule; since the copy is still a
		// blueprint, a build copy can gain a launch stack that launch later removes.
		copy.setupMandatoryModules();
		return copy;
	}
	
	/**
	 * Rebuilds a module from its definition id, reapplies only the sub-modules flagged as
	 * sub-modules, carries the mass of structure, armor and drive modules over and recalculates
	 * them, gives launchers a new warhead built from the same definition and copies ammo values
	 * when the maximum ammo is not zero.
	 */
	private Module getModCopy(Module originalMod, Ship toShip) {
		Module.Type modType = originalMod.getType();
		String defId = originalMod.getDefId();
		Module copyMod = ModuleFactory.getInstance().getModule(world, toShip, defId);
		List<ModuleDefinition> subMods = originalMod.getSubMods();
		for (ModuleDefinition subMod : subMods) {
			if (subMod.isSubModule()) {
				ModuleFactory.getInstance().applySubMod(copyMod, subMod.getId());
			}
		}
		if (modType == Module.Type.STRUCTURE) {
			((Structure) copyMod).setMass(originalMod.getMass());
			copyMod.recalculate();
		} else if (modType == Module.Type.ARMOR) {
			((Armor) copyMod).setMass(originalMod.getMass());
			copyMod.recalculate();
		} else if (modType == Module.Type.DRIVE) {
			((Drive)copyMod).setMass(originalMod.getMass());
			copyMod.recalculate();
		} else if (modType == Module.Type.WEAPON) {
			if (originalMod instanceof Launcher) {
				/* The warhead is copied as a new module. */
				String ammoId = ((Launcher)originalMod).getWarhead().getDefId();
				Warhead wh = (Warhead) ModuleFactory.getInstance().getModule(world, toShip, ammoId);
				((Launcher)copyMod).setWarhead(wh);
			}
			if (((Weapon) originalMod).getMaxAmmo() != 0) {
				((Weapon) copyMod).setMaxAmmo(((Weapon) originalMod).getMaxAmmo());
				((Weapon) copyMod).setCurrentAmmo(((Weapon)originalMod).getCurrentAmmo());
			}
		}
		return copyMod;
	}
	
	/**
	 * Checks the owner's obsolete hull types first, which god mode skips; otherwise the ship's own
	 * flag decides.
	 */
	public boolean isObsolete () {
		/* Ship types the owner marks as obsolete make the ship obsolete,
		 * unless god mode is on. */
		if (!world.getGodMode()) {
			if (getOwner().getObsoleteShipTypes().contains(getType())) {
				return true;
			}
		}
		
		return this.obsolete;
	}
	
	public void setObsolete (boolean obsolete) {
		this.obsolete = obsolete;
	}
	
	/**
	 * A hull without an FTL id cannot escape. Otherwise the positive transport capacities of all
	 * modules must cover the current mass: capacities 600 and 500 against 1000 t allow escape.
	 */
	@Override
	public boolean canEscape () {
		
		if (getFtlId() == null) {
			return false;
		}
		
		double totalCapacity = 0;
		for (Module m : getModules()) {
			double capacity = m.getCurrentTransportCapacity(this);
			if (capacity > 0) {
				totalCapacity += capacity;
			}
		}
		return totalCapacity >= getCurrentMass();
	}
	
	/**
	 * Clears heat, switches every module online and charges shields, then switches the FTL off
	 * again; unlike fixAll, HP is left unchanged.
	 */
	@Override
	public void preBattle (Battle battle) {
		super.preBattle(battle);
		resetHeat();
		
		for (Module m : getModules()) {
			m.setOnline(true);
			if (m instanceof Shield) {
				((Shield)m).fullCharge();
			}
		}		
		/* The FTL drive starts the battle offline. */
		if (getFtlId() != null) {
			Module m = getFtl();
			if (m != null) {
				m.setOnline(false);
			}
		}
	}
	
	/**
	 * Sums the repair cost of every damaged module scaled by the repair cost multiplier, whether
	 * or not the repair type would repair it.
	 */
	public double getTotalRepairNeedBase (RepairType repairType) {
		double total = 0;
		double costMultiplier = getRepairCostMultiplier();
		for (Module m : this.getModules()) {
			if (m.getCurrentHP() < m.getMaximumHP()) {
						total += m.getRepairCost(repairType) * costMultiplier;
			}
		}
		return total;
	}

	/* Spend the given repair budget on the modules in repair order,
	 * then refill ammunition.
	 */
	public void repairByCost(RepairType repairType, double repairBudget) {
		// The two-pass spending runs first; ammo is refilled afterwards whenever the budget was
		// positive, however much of it the repairs used.
		repairByCost(repairType, repairBudget, true);
		
		/* Magazines are refilled by a fixed step whenever there is
		 * a positive budget.
		 */
		if (repairBudget > 0 && repairType.getDaysToFullAmmo() > 0) {
			int toFull = repairType.getDaysToFullAmmo();
			for (Module m : getModules()) {
				if (m instanceof Weapon) {
					Weapon w = (Weapon) m;
					long currentAmmo = w.getCurrentAmmo();
					long maxAmmo = w.getMaxAmmo();
					if (currentAmmo < maxAmmo) {
						// The fraction of a round is carried between calls: a maximum of 100 over
						// the 30 of SPACE adds 3.333 per call, so three calls add 10 rounds with
						// nothing left over.
						double perHour = (double) maxAmmo / toFull;
						double partial = w.getAmmoRefillPartial() + perHour;
						long intPart = (long) Math.floor(partial);
						partial -= intPart;
						currentAmmo += intPart;
						// The refill never goes past the magazine maximum.
						if (currentAmmo > maxAmmo) {
							currentAmmo = maxAmmo;
						}
						w.setAmmoRefillPartial(partial);
						w.setCurrentAmmo(currentAmmo);
					}
				}
			}
		}
	}
	
	/**
	 * The repair bonus is floored at 0.5, so officers and crew can at most double the cost. A
	 * structure multiplier of 1 and a bonus of 1.25 give 0.8.
	 */
	public double getRepairCostMultiplier () {
		double repairFactor = getSubSkillBonus(OfficerChar.SubSkill.REPAIRS);
		if (repairFactor < 0.5) {
			repairFactor = 0.5;
		}
		
		return getStructure().getRepairCostMultiplier() / repairFactor;
	}
	
	/**
	 * The first pass holds back the spread share and releases one slice before each category; any
	 * budget still unspent after all categories goes to a second pass with no hold-back.
	 */
	private void repairByCost(RepairType repairType, double repairBudget, boolean firstPass) {
		double costMultiplier = getRepairCostMultiplier();
		Module.Type[] order = repairType.getRepairOrder();
		/* Put aside some budget to be spent through all the categories. */
		double spreadReserve = repairBudget * repairType.getBudgetSpread() / order.length;
		if (firstPass) {
			repairBudget -= spreadReserve * order.length;
		}
		for (Module.Type type : order) {
			if (firstPass) {
				repairBudget += spreadReserve;
			}
			for (Module m : getModules()) {
				/* Destroyed modules are only repaired if the repair type allows it. */
				if (m.getType() == type &&
					(m.getCurrentHP() > 0 || repairType.repairDestroyedMods()) && 
					m.getCurrentHP() < m.getMaximumHP()) {
					// A partial spend raises the HP ratio in proportion: at ratio 0.5 with 40 to
					// reach full, spending 10 gives 0.5 + 0.5 × 0.25 = 0.625.
					double currentRatio = m.getCurrentHP() / m.getMaximumHP();
					double costToFull = m.getRepairCost(repairType) * costMultiplier;
					// Modules that cost nothing to repair are skipped, which also keeps the ratio
					// division away from zero.
					if (costToFull > 0) {
						double repairedCost = repairBudget;
						if (repairedCost > costToFull) {
							repairedCost = costToFull;
						}
						repairBudget -= repairedCost;
						double newRatio = 
								currentRatio + (1 - currentRatio) * (repairedCost / costToFull);
						if (newRatio > 1) {
							newRatio = 1;
						}
						m.setCurrentHP(newRatio * m.getMaximumHP());
					}
				}
				/* Try to bring offline modules back online. */
				if (!m.getOnline()) {
					if (repairType.tryReactivate()) {
						if (checkReactivate(m, true)) {
							m.setOnline(true);
						}
					}
				}
			}
		}
		if (firstPass) {
			repairByCost(repairType, repairBudget, false);
		}
	}
	
	/**
	 * Starts from the definition's cost per ton and multiplies in the cost multipliers of every
	 * sub-module except warheads, then prices radiators by ship surface, launch stacks as a flat
	 * amount per unit and all other modules by empty mass, all times the module amount. Weapons
	 * also add the cost of a full magazine.
	 */
	public static void addModuleCost(Map<Resource.Type, Double> costs, Ship ship, Module m, int moduleAmount) {
		ModuleDefinition md = DefinitionLoader.getInstance().getModuleDefinition(m.getDefId());
		Map<Resource.Type, Double> costMap = new HashMap<Resource.Type, Double>(md.getCostPerTon());
		/* Sub module cost multipliers. */
		for (ModuleDefinition subMod : m.getSubMods()) {
			/* Warhead stats are handled in the ammo cost. */
			if (subMod.getSpecialFeatures().contains("warhead")) {
				continue;
			}
			// Only resource types present in the base definition are scaled; a sub-module resource
			// absent there has no effect.
			for (Resource.Type type : costMap.keySet()) {
				if (subMod.getCostPerTon().containsKey(type)) {
					double subModMultiplier = subMod.getCostPerTon().get(type);
					costMap.put(type, costMap.get(type) * subModMultiplier);
				}
			}
		}
		for (Resource.Type type : costMap.keySet()) {
			double perTon = costMap.get(type);
			if (m instanceof Radiator) {
				/* Radiators use the surface area of the ship. */
				double surface = ship.getSurface();
				addSingleCost(costs, type, moduleAmount *
						perTon * surface); 
			} else if (m instanceof LaunchStack) {
				addSingleCost(costs, type, 
						moduleAmount * perTon);
			} else {
				/* The cost only depends on the empty mass. */
				double mass = m.getEmptyMass();
				addSingleCost(costs, type, 
						moduleAmount * perTon * mass); 
			}
		}
		if (m instanceof Weapon) {
			Weapon w = (Weapon) m;
			long maxAmmo = w.getMaxAmmo();
			Map<Resource.Type, Double> ammoCost = calculateAmmoCosts(w, md, maxAmmo, moduleAmount);
			Util.addCostMap(costs, ammoCost);
		}
	}
	
	/** Get the cost to build the ship from resources. Includes loadouts for missile
	 * launchers.
	 */
	public Map<Resource.Type, Double> getBuildCost () {
		// Sums every module's cost weighted by its design amount. The null key carries build
		// effort, which is then scaled to 28.5%: 1000 becomes 285.
		Map<Resource.Type, Double> costs = new HashMap<Resource.Type, Double>();
		for (Module m : getModules()) {
			int moduleAmount = m.getDesignAmount();
			addModuleCost(costs, this, m, moduleAmount);
		}
		double buildEffort = costs.get(null);
		costs.put(null, buildEffort * 0.285);
		return costs;
	}
	
	/**
	 * A zero amount returns an empty map. Otherwise each round costs its ammo mass at the ammo
	 * price per ton, and a launcher also pays its warhead definition's mass at that definition's
	 * price, both times rounds and module amount.
	 */
	public static Map<Resource.Type, Double> calculateAmmoCosts(Weapon w, ModuleDefinition md, long amount, int moduleAmount) {
		Map<Resource.Type, Double> costs = new HashMap<Resource.Type, Double>();
		if (amount != 0) {
			Map<Resource.Type, Double> costPerAmmoTon = md.getAmmoCostPerTon();
			for (Resource.Type type : costPerAmmoTon.keySet()) {
				/* Cost of the ammunition mass. */
				addSingleCost(costs, type, costPerAmmoTon.get(type) *
						w.getMassPerAmmo() * amount * moduleAmount);
			}
			if (w instanceof Launcher) { 
				Launcher l = (Launcher) w;
				ModuleDefinition whDef = DefinitionLoader.getInstance().getModuleDefinition(
						l.getWarhead().getDefId());
				Map<Resource.Type, Double> costPerWhTon = whDef.getCostPerTon();
				double whMass = whDef.getMass();
				for (Resource.Type type : costPerWhTon.keySet()) {
					addSingleCost(costs, type, costPerWhTon.get(type) * 
							whMass * amount * moduleAmount);
				}
			}
		}
		return costs;
	}
	
	/**
	 * Adds the value to any existing entry for the type, or creates the entry.
	 */
	private static void addSingleCost(Map<Resource.Type, Double> costs, Resource.Type type, double value) {
		double sum = value;
		
		if (costs.containsKey(type)) {
			sum += costs.get(type);
		}
		costs.put(type, sum);
	}

	public double getSupplyLevel() {
		return supplyLevel;
	}
	
	public void setSupplyLevel(double supplyLevel) {
		this.supplyLevel = supplyLevel;
	}
	
	/**
	 * Supply level 0.5 with a range multiplier of 1 gives 0.5 × 720 = 360 hours, rounded down.
	 */
	public long getRemainingSupplyHours () {
		double currentSupply = getSupplyLevel() * getSupplyMaximumHours();
		return (long) Math.floor(currentSupply);
	}
	
	/**
	 * Multiplies the positive sensor strengths together; 1.5 and 2 give 3, and a ship with no
	 * sensor module gets 0.
	 */
	public double getRawSensorStrength() {
		double sensorStrength = 0;
		for (Module m : getModules()) {
			if (m.getSensorStrength() > 0) {
				if (sensorStrength == 0) {
					sensorStrength = 1;
				}
				sensorStrength *= m.getSensorStrength();
			}
		}
		return sensorStrength;
	}
	
	/**
	 * Product of every module's ECM strength, starting at 1.
	 */
	public double getEcmStrength() {
		double ecmStrength = 1;
		for (Module m : getModules()) {
			ecmStrength *= m.getEcmStrength();
		}
		return ecmStrength;
	}
	
	/* Sensor strength scales with the mass limit; blueprints ignore
	 * officer skills.
	 */
	public double getTacticalScanStrength() {
		// Raw strength 3 on a 1000 t hull gives 7500, and real ships also scale it by the SENSORS
		// sub-skill bonus.
		if (isBlueprint()) {
			return getRawSensorStrength() * getMassLimit() * 2.5;
		} else {
			return getRawSensorStrength() * getMassLimit() * 2.5 *
				getSubSkillBonus(OfficerChar.SubSkill.SENSORS);
		}
	}
	
	/* Scan cost scales with the current mass and the ECM strength.
	 */
	public double getTacticalScanCost() {
		// An 800 t ship with an ECM product of 1.5 costs 1200 to scan.
		return getCurrentMass() * getEcmStrength();
	}
	
	public double getGlobalBaseAccuracy () {
		double accuracy = 0;
		for (Module m : getModules()) {
			accuracy += m.getGlobalBaseAccuracy();
		}
		return accuracy;
	}
	
	/**
	 * Starts from the hull base evasion. Only positive module evasion is scaled by the EWAR
	 * sub-skill bonus, while negative values are added unchanged.
	 */
	public double getGlobalEvasion () {
		double evasion = baseGlobalEvasion;
		for (Module m : getModules()) {
			double modEvasion = m.getGlobalBaseEvasion();
			if (modEvasion > 0) {
				/* E-war bonus applies to positive module evasion. */
				double skillRate = getSubSkillBonus(OfficerChar.SubSkill.EWAR);
				modEvasion *= skillRate;
			}
			evasion += modEvasion;
		}
		return evasion;
	}
	
	/**
	 * Thirty days of 24 hours, or 720 hours, scaled by the structure's range multiplier; requires
	 * a Structure module.
	 */
	public double getSupplyMaximumHours() {
		return 30 * 24 * getStructure().getRangeMultiplier();
	}
	
	/** Multiplies the rate of turn for this ship when making specific manoeuvres
	 * with the drive in combat.
	 */
	@Override
	public double getTurnAgilityMultiplier () {
		// Ships without a drive turn at the unscaled rate of 1.
		Drive d = getDrive();
		if (d != null) {
			return d.getTurnRate();
		}
		return 1;
	}
	
	@Override
	public TaskGroup getTaskGroup() {
		return taskGroup;
	}

	public void setTaskGroup(TaskGroup taskGroup) {
		this.taskGroup = taskGroup;
	}
	
	public World getWorld() {
		return world;
	}

	/**
	 * Blueprints write a blueprint flag in place of an owner id. Optional fields are written only
	 * when set, the obsolete flag only when true, then every module writes itself, then each
	 * occupied slot writes the officer id under a key such as "char-CAPTAIN".
	 */
	@Override
	protected void writeAllValues (Writer w) throws IOException {
		writeValue(w, "unitId", String.valueOf(this.getId()));
		if (this.isBlueprint()) {
			writeValue(w, "blueprint", "true");
		} else {
			writeValue(w, "owner", String.valueOf(this.getOwner().getId()));
		}
		writeValue(w, "name", this.getName());
		if (this.getOriginalName() != null) {
			writeValue(w, "originalName", this.getOriginalName());
		}
		if (this.getBuildDate() != null) {
			writeValue(w, "buildDate", Util.persistDateFormat.format(this.getBuildDate()));
		}
		writeValue (w, "hullNumber", this.getHullNumber());
		// Heat is saved as a share of maximum heat rather than as an absolute value.
		writeValue(w, "heatShare", String.valueOf(this.getCurrentHeat() / this.getMaxHeat()));
		writeValue(w, "morale", String.valueOf(this.getMorale()));
		writeValue(w, "supplyLevel", String.valueOf(this.getSupplyLevel()));
		writeValue(w, "taskGroup", this.getTaskGroup().toString());
		if (this.destroyReason != null) {
			writeValue(w, "destroyReason", destroyReason);
		}
		if (this.isObsolete()) {
			writeValue(w, "obsolete", String.valueOf(this.isObsolete()));
		}

		for (Module m : modules) {
			m.writeData(w);
		}
		for (Slot s : slotSet) {
			OfficerChar oc = getCharacter(s);
			if (oc != null) {
				writeValue(w, "char-" + s.toString(), String.valueOf(oc.getId()));
			}
		}
	}
	
	@Override
	public void writeData (Writer w) throws IOException {
		// Wraps all values in a ship element whose type attribute is the enum name, the same key
		// the constructor uses to load the definition.
		w.write("<ship type=\"" + this.getType().toString() + "\">\n");
		writeAllValues(w);
		w.write("</ship>\n");
	}
}
