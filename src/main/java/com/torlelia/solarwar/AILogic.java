/*
 * Runs one faction's computer opponent, one call pair per strategic tick. preStrategicTick
 * refreshes fleet figures and sets budget and movement priorities. It then queues production,
 * forms task forces for chosen targets and sends fleets toward their next hop; postStrategicTick
 * reads the faction's events and raises the flags that force a fuller replan next tick. Static
 * helpers design ships module by module from what the faction can build, and compute route maps
 * kept in a static cache shared by every instance. Fleet orders, task forces, build blocks and the
 * plan flags persist between ticks, and writeData saves the orders and task forces.
 */
package com.torlelia.solarwar;

import com.torlelia.solarwar.event.FleetArrivalEvent;
import com.torlelia.solarwar.event.GameEvent;
import com.torlelia.solarwar.event.ScriptEvent;
import com.torlelia.solarwar.gamedefs.BuildingType;
import com.torlelia.solarwar.gamedefs.ModuleDefinition;
import com.torlelia.solarwar.gamedefs.ShipType;
import com.torlelia.solarwar.gamedefs.Tech;
import com.torlelia.solarwar.gamedefs.script.EventBlock;
import com.torlelia.solarwar.gamestate.Battle;
import com.torlelia.solarwar.gamestate.Building;
import com.torlelia.solarwar.gamestate.CrewPool;
import com.torlelia.solarwar.gamestate.Faction;
import com.torlelia.solarwar.gamestate.Fleet;
import com.torlelia.solarwar.gamestate.Homeworld;
import com.torlelia.solarwar.gamestate.Location;
import com.torlelia.solarwar.gamestate.Mothership;
import com.torlelia.solarwar.gamestate.OfficerChar;
import com.torlelia.solarwar.gamestate.Resource;
import com.torlelia.solarwar.gamestate.Ship;
import com.torlelia.solarwar.gamestate.Transit;
import com.torlelia.solarwar.gamestate.Unit;
import com.torlelia.solarwar.gamestate.World;
import com.torlelia.solarwar.gamestate.modules.Crew;
import com.torlelia.solarwar.gamestate.modules.Launcher;
import com.torlelia.solarwar.gamestate.modules.Module;
import com.torlelia.solarwar.gamestate.modules.Warhead;
import com.torlelia.solarwar.gamestate.modules.Weapon;
import com.torlelia.solarwar.gui.StrategicMode;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * One instance per faction. The constructor assigns no strategies, so selectProductionUnit and the
 * task-force step rely on preStrategicTick having set budgetStrategy and moveStrategy first;
 * reconsiderPlan starts true, which makes the first tick do that.
 */
public class AILogic extends Persistent
{
	static final Logger log = Logger.getLogger(AILogic.class.getName());

	/**
	 * Faction variables are stored as strings and read here with Double.valueOf or
	 * Integer.valueOf, so a non-numeric value throws NumberFormatException where it is read.
	 */
	public static final String VARPREFIX_VALUEBUILDLOCATION     = "ai_valuebuildlocation_";   // * location ID (double multiplier)
	public static final String VARPREFIX_VALUESHIPTYPE          = "ai_valueshiptype_";        // * shipType ID (double multiplier)
	public static final String VARPREFIX_BLOCKATTACKLOCATION    = "ai_blockattacklocation_";  // * location ID
	public static final String VARPREFIX_SHIPBUILDCOUNTER       = "ai_shipbuildcounter_";     // * location ID (int)

	/**
	 * Overrides for the additive location scores in selectNewBaseLocation; without them the
	 * getters fall back to 1.0, 0.5 and 0.10.
	 */
	public static final String VAR_LOCVALUE_HOMEWORLD           = "ai_locvalue_homeworld";
	public static final String VAR_LOCVALUE_BESTPATH            = "ai_locvalue_bestpath";
	public static final String VAR_LOCVALUE_BASELINE            = "ai_locvalue_baseline";
	public static final String VAR_MASSLIMIT                    = "ai_masslimit";             // double tonnage limit to ship build process
	/**
	 * Read with a default of 1.0: a value at or below zero disables the matching modules in
	 * isBiasAllowed, and any other value multiplies weapon scores in getWeaponBuildScore.
	 */
	public static final String VAR_BUILDBIAS_ANTIMATTER         = "build_bias_antimatter";
	public static final String VAR_BUILDBIAS_FUSION             = "build_bias_fusion";
	/**
	 * Read as a fraction. ShipVariant pulls structure and armour shares toward 1.0 with it,
	 * preStrategicTick scales expansion and new-base urgency by it, and selectProductionUnit
	 * derives its cost exponent from it. The defaults differ by reader: 0.0 for structure, 1.0 for
	 * armour, budgets and production.
	 */
	public static final String VAR_DESIGN_REFORM                = "ai_design_reform";
	public static final String VAR_HULLPREFIX                   = "ai_hullprefix";            // hull prefix, default = X
	/**
	 * preStrategicTick caps it at 0.9 when damping fortification, and clamps it to 0..1 when
	 * deriving attack odds.
	 */
	public static final String VAR_RECKLESS                     = "ai_recklessness";          // double as recklessness factor
	/**
	 * Overrides the difficulty's default limit on offensive task forces; a negative value means no
	 * limit.
	 */
	public static final String VAR_TFLIMIT                      = "ai_taskforcelimit";

	private static final String NONAME_SHIP                    = "[unnamed]";
	/**
	 * Each affordability check during design requires the stockpile to hold this multiple of the
	 * resource cost; with 2.0, a design needing 100 of a material is rejected below 200 in stock.
	 */
	private static double DESIGN_RESOURCE_FACTOR               = 2.0;                         // ai generates ship designs that maintain safety stockpile

	/**
	 * Keys of the budget valuator. preStrategicTick fills FLEETBUILDUP, REPAIR, EXPANSION,
	 * FORTIFY, NEWBASE, TRAINING and RESEARCH, and selectProductionUnit reads EXPANSION, NEWBASE,
	 * FORTIFY and FLEETBUILDUP.
	 */
	private enum BudgetPriority
	{
		RESUPPLY,
		REPAIR,
		EXPANSION,
		FLEETBUILDUP,
		RESEARCH,
		FORTIFY,
		NEWBASE,
		TRAINING
	};

	/**
	 * Weights for the target lists in the task-force step: ATTACKCONQUEST for hostile bases,
	 * ATTACKDISRUPT for hostile locations without static units, DEFENSIVE for our own threatened
	 * locations.
	 */
	private enum MovePriority
	{
		THREATEN,
		ATTACKCONQUEST,
		ATTACKATTRITION,
		ATTACKDISRUPT,
		DEFENSIVE,
	};

	/**
	 * Design profiles; each method returns a share or count that designShip and the module pickers
	 * multiply into masses, slot counts or ammunition.
	 */
	public enum ShipVariant
	{
		SLOW,
		MEDIUM,
		FAST;

		/**
		 * Share of the ship's structure mass given to the drive; designShip reserves this mass
		 * before sizing power, because the drive is fitted afterwards.
		 */
		public double getDriveMass()
		{
			switch (this)
			{
				case SLOW:
					return 0.25;
				case MEDIUM:
					return 0.50;
				case FAST:
					return 0.75;
			}

			// Not reached by the three constants; Java requires a return or throw here, since a
			// switch over an enum is not treated as covering every case.
			throw new RuntimeException();
		}

		/**
		 * Blends the base share of 0.5 toward 1.0 by the design-reform value, which defaults to
		 * 0.0 here. With reform 0.4 the result is 0.4 + 0.6 * 0.5 = 0.7.
		 */
		public double getStructureMass(Faction faction)
		{
			double designProgress = 0.0;
			if (faction.getFactionVars().containsKey(VAR_DESIGN_REFORM))
			{
				designProgress = Double.valueOf(faction.getFactionVars().get(VAR_DESIGN_REFORM));
			}

			double result;
			result = 0.5;
			result = designProgress + (1.0 - designProgress) * result;

			return result;
		}

		/**
		 * Blends the variant's base armour share toward 1.0 by design progress, which defaults to
		 * 1.0 here. Without super-armour, progress is first damped per variant. For a MEDIUM ship
		 * at reform 0.5, progress becomes 0.3 and the share 0.3 + 0.7 * 0.25 = 0.475. With
		 * super-armour, progress stays 0.5 and the result is doubled: (0.5 + 0.5 * 0.25) * 2 =
		 * 1.25.
		 */
		public double getArmorMass(Faction faction, boolean superarmor)
		{
			double designProgress = 1.0;
			if (faction.getFactionVars().containsKey(VAR_DESIGN_REFORM))
			{
				designProgress = Double.valueOf(faction.getFactionVars().get(VAR_DESIGN_REFORM));
			}

			if (!superarmor && this == ShipVariant.FAST)
			{
				designProgress *= 0.40;
			}
			else if (!superarmor && this == ShipVariant.MEDIUM)
			{
				designProgress *= 0.60;
			}
			else if (!superarmor && this == ShipVariant.SLOW)
			{
				designProgress *= 0.75;
			}

			double result;
			switch (this)
			{
				case SLOW:
					result = 0.40;
					break;
				case MEDIUM:
					result = 0.25;
					break;
				case FAST:
					result = 0.25;
					break;
				default:
					throw new RuntimeException();
			}

			result = designProgress + (1.0 - designProgress) * result;

			if (superarmor)
			{
				result *= 2.0;
			}

			return result;

		}

		/**
		 * Upper share of spare mass a defensive e-war module may take in getDefensiveEWar.
		 */
		public double getECMMass()
		{
			switch (this)
			{
				case SLOW:
					return 0.10;
				case MEDIUM:
					return 0.05;
				case FAST:
					return 0.01;
			}

			throw new RuntimeException();
		}

		/**
		 * Share of weapon slots and spare mass below which getBestWeapon rates launchers at 1.2;
		 * past it they drop to 0.75.
		 */
		public double getDesiredMissileWeaponShare(Faction faction)
		{
			double designProgress = 1.0;

			switch (this)
			{
				case SLOW:
					return 0.225 * designProgress;
				case MEDIUM:
					return 0.125 * designProgress;
				case FAST:
					return 0.10 * designProgress;
			}
			throw new RuntimeException();
		}

		/**
		 * Share of weapon slots and spare mass at which getBestWeapon stops rating launchers in
		 * the first two weapon passes.
		 */
		public double getMaxMissileWeaponShare(Faction faction)
		{
			double designProgress = 1.0;

			switch (this)
			{
				case SLOW:
					return 0.35 * designProgress;
				case MEDIUM:
					return 0.20 * designProgress;
				case FAST:
					return 0.1 * designProgress;
			}
			throw new RuntimeException();
		}

		/**
		 * Number of turns a launcher's magazine should sustain; getBestWeapon multiplies it by the
		 * launcher's per-turn use to get the desired shot count.
		 */
		public double getMissileFireTurns(Faction faction)
		{
			switch (this)
			{
				case SLOW:
					return 10;
				case MEDIUM:
					return 7;
				case FAST:
					return 5;
			}

			throw new RuntimeException();
		}

		/**
		 * Share of weapon slots and of remaining mass open to point-defence weapons.
		 */
		public double getPDWeaponShare(Faction faction)
		{
			double designProgress = 1.0;

			switch (this)
			{
				case SLOW:
					return 0.08 * designProgress;
				case MEDIUM:
					return 0.125 * designProgress;
				case FAST:
					return 0.25 * designProgress;
			}
			throw new RuntimeException();
		}

	};

	/**
	 * designShip does not use these; task forces get BASEDEFENSE for our own targets,
	 * ATTACKCONQUEST for hostile locations with static units and ATTACKDISRUPT for the others.
	 */
	public enum TfGoal
	{
		ATTACKCONQUEST,
		ATTACKATTRITION,
		ATTACKDISRUPT,
		BASEDEFENSE,
		ADHOC;

		/**
		 * Decides whether a task force counts against the offensive task-force limit; BASEDEFENSE
		 * and ADHOC never do.
		 */
		public boolean isOffense()
		{
			switch (this)
			{
				case ATTACKCONQUEST:
				case ATTACKATTRITION:
				case ATTACKDISRUPT:
					return true;
				case BASEDEFENSE:
				case ADHOC:
					return false;
			}
			return false;
		}
	};

	/**
	 * Lifecycle of a task force: ASSIGNFLEETS until enough strength joins, REGROUP at a staging
	 * point (skipped for a single fleet), ATTACKGOAL while moving on the goal, BOMBARDMENT once a
	 * fleet sits at a hostile goal.
	 */
	public enum TfStage
	{
		ASSIGNFLEETS,
		REGROUP, // multi-fleet task forces gather at a staging point first
		ATTACKGOAL,
		RELOCATEGOAL,
		BOMBARDMENT;

		/**
		 * Only task forces in these stages may have their goal changed by the retarget step or
		 * trigger reconsideration on fleet arrival; the earlier stages are still tied to the
		 * target chosen for them.
		 */
		public boolean allowRetarget()
		{
			switch (this)
			{
				case BOMBARDMENT:
				case ASSIGNFLEETS:
				case REGROUP:
					return false;

				case ATTACKGOAL:
				case RELOCATEGOAL:
					return true;
			}
			throw new RuntimeException();
		}
	}

	/**
	 * preStrategicTick creates REGROUP and ATTACKMOVE orders; the movement step treats every order
	 * the same way and heads for its destination.
	 */
	public enum FleetOrderType
	{
		RESUPPLY,
		REPAIR,
		DEFEND,
		REGROUP,
		ATTACKMOVE,
		RELOCATE;

	};

	/**
	 * FAILED is set when no route to the destination exists even through enemy areas; the status
	 * is saved with the order.
	 */
	public enum FleetOrderStatus
	{
		DONE,
		INPROGRESS,
		FAILED,
		ATTN;
	};

	/**
	 * Standing order for one fleet, stored in fleetOrders under the fleet id and read each tick by
	 * the movement step.
	 */
	public static class FleetOrder
	{
		private final FleetOrderType type;
		private Location destination = null;
		private FleetOrderStatus status;

		public FleetOrder(FleetOrderType type)
		{
			this.type = type;
			this.status = FleetOrderStatus.INPROGRESS;
		}

		public FleetOrder(FleetOrderType type, Location destination)
		{
			this.type = type;
			this.destination = destination;
			this.status = FleetOrderStatus.INPROGRESS;
		}

		public Location getDestination()
		{
			return destination;
		}

		public void setDestination(Location destination)
		{
			this.destination = destination;
		}

		public FleetOrderType getType()
		{
			return type;
		}

		public FleetOrderStatus getStatus()
		{
			return status;
		}

		public void setStatus(FleetOrderStatus status)
		{
			this.status = status;
		}
	};

	/**
	 * Group of fleets pursuing one target. getFleets returns the live set, which callers add to
	 * and remove from directly.
	 */
	public static class TaskForce
	{
		/**
		 * Fleets that have left the world are dropped from this set by the cleanup passes; a task
		 * force left empty is removed through resetTf.
		 */
		private Set<Fleet> fleets;
		private boolean primaryAttack = false;
		/**
		 * Null until the REGROUP step picks a staging point; while null, that step searches for
		 * one on every tick.
		 */
		private Location stagingPoint = null;
		private TfGoal goal;
		private Location goalDestination;
		private TfStage stage;
		/**
		 * Holds the strength the assignment step must gather and the benefit reported when saving.
		 */
		private TargetSelection targetSelection;

		public TaskForce(TfGoal goal, Location goalDestination, TargetSelection ts)
		{
			this.fleets = new HashSet<Fleet>();
			this.goal = goal;
			this.goalDestination = goalDestination;
			this.stage = TfStage.ASSIGNFLEETS;
			this.targetSelection = ts;
		}

		public boolean isPrimaryAttack()
		{
			return primaryAttack;
		}

		public void setPrimaryAttack(boolean primaryAttack)
		{
			this.primaryAttack = primaryAttack;
		}

		public Location getStagingPoint()
		{
			return stagingPoint;
		}

		public void setStagingPoint(Location stagingPoint)
		{
			this.stagingPoint = stagingPoint;
		}

		public Set<Fleet> getFleets()
		{
			return fleets;
		}

		public TfGoal getGoal()
		{
			return goal;
		}

		public void setGoal(TfGoal goal)
		{
			this.goal = goal;
		}

		public Location getGoalDestination()
		{
			return goalDestination;
		}

		public void setGoalDestination(Location goalDestination)
		{
			this.goalDestination = goalDestination;
		}

		public TfStage getStage()
		{
			return stage;
		}

		public void setStage(TfStage stage)
		{
			this.stage = stage;
		}

		public TargetSelection getTargetSelection()
		{
			return targetSelection;
		}

		public void setTargetSelection(TargetSelection targetSelection)
		{
			this.targetSelection = targetSelection;
		}
	}

	/**
	 * One candidate target scored at a given odds value; benefit divided by required strength is
	 * the payoff ratio used to rank targets within a plan and when retargeting.
	 */
	public static class TargetSelection
	{
		private Location location;
		private double requiredStrength;
		private double benefit;

		public TargetSelection(Location location, double requiredStrength, double benefit)
		{
			this.location = location;
			this.requiredStrength = requiredStrength;
			this.benefit = benefit;
		}

		public Location getLocation()
		{
			return location;
		}

		public void setLocation(Location location)
		{
			this.location = location;
		}

		public double getRequiredStrength()
		{
			return requiredStrength;
		}

		public void setRequiredStrength(double requiredStrength)
		{
			this.requiredStrength = requiredStrength;
		}

		public double getBenefit()
		{
			return benefit;
		}

		public void setBenefit(double benefit)
		{
			this.benefit = benefit;
		}
	}

	/**
	 * Static, so every faction's AILogic shares it; entries are keyed by faction id and options,
	 * created lazily and dropped as a whole by resetNavCache.
	 */
	private static Map<String, Map<Location, NavData>> navCache = null;

	private final World world;
	private final Faction faction;
	/**
	 * Cached for getPrimaryEnemy; preStrategicTick replaces it with the strongest hostile each
	 * tick.
	 */
	private Faction primaryEnemy;

	private Valuator<BudgetPriority> budgetStrategy;
	private Valuator<MovePriority> moveStrategy;
	/**
	 * Target lists by value, rebuilt only on ticks where the plan is reconsidered and read by the
	 * task-force step and by selectProductionUnit.
	 */
	private Valuator<Location> ourBaseTargets = null;
	private Valuator<Location> ourSecondaryTargets = null;
	private Valuator<Location> enemyBaseTargets = null;
	private Valuator<Location> enemySecondaryTargets = null;

	/**
	 * Starts true so the first tick builds a plan; research completion, completed builds, major
	 * script events, ownership changes, plan age and the console all set it again.
	 */
	private boolean reconsiderPlan = true;
	/**
	 * Reruns the task-force block without a full replan; set by battles and by task-force fleets
	 * arriving, and cleared at the end of every tick.
	 */
	private boolean reconsiderTfs = false;
	private boolean redesignShips = true;
	/**
	 * Counted in strategic ticks; reaching 12 forces a replan, and a completed replan resets it to
	 * 0.
	 */
	private long planAge = 0L;

	// recalculated during the strategic tick

	double totalProd = 0.0;
	double totalProdWithOutposts = 0.0;
	double upkeepProd = 0.0;
	double upkeepProdInQueue = 0.0;
	double availableProd = 0.0;
	double totalFtlCapacity = 0.0;
	double totalTonnage = 0.0;
	int totalFtlUnits = 0;
	int totalSupportUnits = 0;

	/**
	 * Memo of strength and cost sums, keyed by method name, faction id and location id. It is
	 * cleared only at the start of a tick, so a value computed once is reused for the rest of that
	 * tick even after units move, split or merge.
	 */
	private Map<String, Double> calculationCache = new HashMap<String, Double>();

	/**
	 * Keyed by fleet id rather than Fleet, so orders survive saving; resetTf and
	 * cleanupFleetOrders remove entries.
	 */
	private Map<Long, FleetOrder> fleetOrders = new HashMap<Long, FleetOrder>();
	private Set<TaskForce> taskForces = new HashSet<TaskForce>();

	/**
	 * Location mapped to the world date before which no production pick is tried there; set to 72
	 * hours ahead whenever selectProductionUnit finds nothing.
	 */
	private Map<Location, Calendar> buildBlock = new HashMap<Location, Calendar>();

	public AILogic(World world, Faction faction)
	{
		super(world);
		this.world = world;
		this.faction = faction;
		this.budgetStrategy = null;
		this.moveStrategy = null;
		this.primaryEnemy = null;
	}

	// private auxiliary methods

	private void resetCalculationCache()
	{
		calculationCache.clear();
	}

	// debugging

	public void dumpConsoleInfo()
	{
		// Logs at info level; the budget and movement sections stay "(uninitialized)" until a tick
		// with reconsiderPlan has assigned the strategies.
		StringBuilder sb = new StringBuilder();

		sb.append("\nBudget:\n");

		if (budgetStrategy != null)
		{
			for (BudgetPriority bp : budgetStrategy.getKeys())
			{
				double value = budgetStrategy.getTotalValue(bp);
				sb.append(bp.toString());
				sb.append(": ");
				sb.append(String.valueOf(value));
				sb.append("\n");
			}
		}
		else
		{
			sb.append("(uninitialized)\n");
		}

		sb.append("\nMovement:\n");
		if (moveStrategy != null)
		{
			for (MovePriority mp : moveStrategy.getKeys())
			{
				double value = moveStrategy.getTotalValue(mp);
				sb.append(mp.toString());
				sb.append(": ");
				sb.append(String.valueOf(value));
				sb.append("\n");
			}
		}
		else
		{
			sb.append("(uninitialized)\n");
		}

		sb.append("\nTask Forces:\n");
		for (TaskForce tf : taskForces)
		{
			sb.append(tf.getGoal().toString());

			Location dest = tf.getGoalDestination();
			if (dest != null)
			{
				sb.append(" ");
				sb.append(dest.getLabel());
			}

			if (tf.isPrimaryAttack())
			{
				sb.append(" (primaryattack)");
			}

			sb.append(" - ");

			sb.append(tf.getStage().toString());

			if (tf.getStage() == TfStage.REGROUP)
			{
				sb.append(" (regrouping at ");
				Location stp = tf.getStagingPoint();
				if (stp == null)
				{
					sb.append("[not yet determined]");
				}
				else
				{
					sb.append(stp.getLabel());
				}

				sb.append(")");
			}

			for (Fleet f : tf.getFleets())
			{
				sb.append("\n - ");
				sb.append(f.getName());

				if (fleetOrders.containsKey(f.getId()))
				{
					FleetOrder fo = fleetOrders.get(f.getId());

					sb.append(" / ");
					sb.append(fo.getType().toString());

					Location foDest = fo.getDestination();
					if (foDest != null)
					{
						sb.append(" ");
						sb.append(fo.getDestination().getLabel());
					}

				}
			}

			sb.append("\n");
		}

		sb.append("\nFactionvars:\n");
		for (String name : faction.getFactionVars().keySet())
		{
			sb.append(name);
			sb.append(" - ");
			sb.append(faction.getFactionVars().get(name));
			sb.append("\n");
		}

		log.info(sb.toString());

	}

	/**
	 * The first non-null target wins: base commanders pass a location, ship slots pass a ship, and
	 * fleet admirals pass neither.
	 */
	public static void assignChar(Fleet fleet, Ship ship, Ship.Slot slot, OfficerChar oc, Location location)
	{
		if (location != null)
		{
			location.assignCharacter(slot, oc);
		}
		else if (ship != null)
		{
			ship.assignCharacter(slot, oc);
		}
		else
		{
			fleet.assignCharacter(slot, oc);
		}
	}

	/**
	 * Gives a slot the first unassigned officer, in the slot's comparator order, whose rank lies
	 * in the slot's window and who is not disqualified; failing that, it drafts one. Slots other
	 * than the three named ones use ENSIGN to COMMANDER.
	 */
	public static void fillSlot(Faction faction, Fleet fleet, Ship ship, Ship.Slot slot, Location location)
	{
		int minRank = OfficerChar.Rank.ENSIGN.ordinal();
		int maxRank = OfficerChar.Rank.COMMANDER.ordinal();

		if (slot == Ship.Slot.CAPTAIN)
		{
			minRank = OfficerChar.Rank.CAPTAIN.ordinal();
			maxRank = OfficerChar.Rank.COMMODORE.ordinal();
		}
		else if (slot == Ship.Slot.ADMIRAL)
		{
			minRank = OfficerChar.Rank.COMMODORE.ordinal();
			maxRank = OfficerChar.Rank.ADMIRAL.ordinal();
		}
		else if (slot == Ship.Slot.BASECOMMANDER)
		{
			minRank = OfficerChar.Rank.ENSIGN.ordinal();
			maxRank = OfficerChar.Rank.CAPTAIN.ordinal();
		}

		Comparator<OfficerChar> comp = new CharComparator(slot);

		// The list is sorted by CharComparator for this slot, so the first qualifying officer is
		// the best one by that ordering.
		for (OfficerChar oc : faction.getSortedUnassignedCharacters(comp))
		{
			if (oc.getRank().ordinal() >= minRank && oc.getRank().ordinal() <= maxRank)
			{
				String dqReason = oc.getDisqualificationReason(ship, slot);
				if (dqReason == null)
				{
					assignChar(fleet, ship, slot, oc, location);
					return;
				}
			}
		}

		// no suitable unassigned officer, draft a new one within the rank range
		OfficerChar oc = OfficerChar.generateDraft(faction.getWorld(), faction);
		// A draft above the window is discarded and redrawn, because promotion can only raise a
		// rank.
		while (oc.getRank().ordinal() > maxRank)
		{
			oc = OfficerChar.generateDraft(faction.getWorld(), faction);
		}

		// Promotes toward the minimum only while promotion is allowed, so the assigned officer can
		// still end up below minRank.
		while (oc.getRank().ordinal() < minRank && oc.allowsPromotion())
		{
			oc.promote();
		}

		assignChar(fleet, ship, slot, oc, location);
	}

	// non-static private utility methods

	private double getUpkeepProd()
	{
		// As in every cost map here, the null key holds the production-point amount; a missing key
		// counts as zero upkeep.
		Map<Resource.Type, Double> upkeepMap = faction.getDailyTotalUpkeep();
		double upkeep = 0.0;
		if (upkeepMap.containsKey(null))
		{
			upkeep = upkeepMap.get(null);
		}
		return upkeep;
	}

	// this ignores other modifier effects on upkeep calculation
	private double getSingleLocationUpkeep(Location l, double extraUpkeepDiscount, double extraUpkeepCost)
	{
		// Estimates production upkeep at one location: the faction's buildings there are summed
		// and scaled by the tech multiplier, the discount and each building's upkeep multiplier,
		// and a hypothetical extra upkeep gets the same scaling. Example with tech 1.0: buildings
		// with upkeep 10 and 5, one with multiplier 0.8, give 15 * 0.8 = 12; adding a building
		// with multiplier 0.5 and upkeep 4 gives 15 * 0.4 + 4 * 0.4 = 7.6.
		double localMultiplier = faction.getTechUpkeepMultiplier() * extraUpkeepDiscount;
		Map<Resource.Type, Double> localSum = new HashMap<Resource.Type, Double>();

		for (Unit u : l.getStaticUnits())
		{
			if (u.getOwner() == faction && u instanceof Building)
			{
				Building b = (Building)u;
				Util.addCostMap(localSum, b.getType().getUpkeep());
				localMultiplier *= b.getType().getUpkeepMultiplier();
			}
		}

		extraUpkeepCost *= localMultiplier;

		if (localSum.containsKey(null))
		{
			return (localSum.get(null) * localMultiplier) + extraUpkeepCost;
		}
		else
		{
			return extraUpkeepCost;
		}
	}

	private double getUpkeepProdInQueue()
	{
		// Sums the production upkeep of buildings currently under construction at owned locations,
		// so selectProductionUnit can count upkeep that is queued but not yet paid.
		double inQueue = 0.0;

		for (Location l : world.getLocations())
		{
			double localMultiplier = 1.0;

			if (l.getOwner() == faction)
			{
				for (Unit u : l.getStaticUnits())
				{
					if (u instanceof Building)
					{
						Building b = (Building)u;
						localMultiplier *= b.getType().getUpkeepMultiplier();
					}
				}

				Unit u = l.getProductionUnit();
				if (u != null && u instanceof Building)
				{
					Building b = (Building)u;
					Map<Resource.Type, Double> localCost = b.getType().getUpkeep();
					localMultiplier *= b.getType().getUpkeepMultiplier();
					if (localCost.containsKey(null))
					{
						inQueue += localCost.get(null);
					}
				}
			}
		}

		return inQueue;
	}

	private double getSpareProd()
	{
		double spare = faction.getTotalIndustryBudget() - getUpkeepProd();
		return spare;
	}

	/**
	 * The approximate mode reads the hull type's AI combat mass from the definitions. The exact
	 * mode sums every online weapon that still has ammunition.
	 */
	private double getShipOffenseRating(Ship ship, boolean exact)
	{
		if (exact == false)
		{
			ShipType type = DefinitionLoader.getInstance().getShipType(ship.getType().toString());
			double cMass = type.getAiCombatMass();

			return cMass;
		}
		else
		{
			double offense = 0.0;

			// The exact rating assumes a target whose shields work half the time, engaged at range
			// 6. Example: a gun with threat 10 and shield chance 0.4 gives 0.2, so damage becomes
			// 10 * (1 - 0.15) = 8.5, and two mounted give 17.
			double myShieldChance = 0.5;
			double myRange = 6.0;

			for (Weapon w : ship.getWeapons())
			{
				if (!w.getOnline() || w.isOutOfAmmo())
				{
					// doesn't contribute
				}
				else
				{
					double damage;
					double shieldChance;
					if (!(w instanceof Launcher))
					{
						damage = w.getRangeThreat(myRange);
						shieldChance = w.getShieldChance() * myShieldChance;
					}
					else
					{
						Launcher l = (Launcher)w;
						Warhead warhead = l.getWarhead();
						// A warhead of 40 base damage therefore counts as 8 before the shield
						// reduction.
						damage = warhead.getBaseDamage() * 0.2; // missiles count with a fraction of their warhead damage
						shieldChance = warhead.getShieldChance() * myShieldChance;
					}

					damage *= (1.0 - (shieldChance * 0.75));

					offense += damage * w.getDesignAmount();
				}
			}

			return offense;
		}
	}

	/**
	 * Uses the approximate per-ship rating, so the result depends only on hull types present, not
	 * on damage or ammunition.
	 */
	private double getFleetOffenseRating(Fleet fleet)
	{
		double total = 0.0;
		for (Unit u : fleet.getUnits())
		{
			if (u instanceof Ship)
			{
				total += getShipOffenseRating((Ship)u, false);
			}
		}
		return total;
	}

	private double getDefensivePlusTransitPlusMoonsStrength(Faction f, Location location)
	{
		// Adds the transit-inclusive strength of every other location sharing this one's base
		// location at 90%, so a planet's moons count almost fully.
		String key = "getDefensivePlusTransitPlusMoonsStrength-" + f.getId() + "-" + location.getId();
		if (calculationCache.containsKey(key))
		{
			return calculationCache.get(key);
		}

		double total = 0.0;

		for (Location l : world.getLocations())
		{
			if (l == location)
			{
				total += getDefensivePlusTransitStrength(f, l);
			}
			else
			{
				if (l.getBaseLocation() == location.getBaseLocation())
				{
					total += getDefensivePlusTransitStrength(f, l) * 0.9; // other locations around the same base count at 90%
				}
			}
		}

		calculationCache.put(key, total);
		return total;
	}

	private double getDefensivePlusTransitStrength(Faction f, Location location)
	{
		// On top of the units present, adds fleets in transit: a locked transit counts at its
		// destination and an unlocked one at its origin.
		String key = "getDefensivePlusTransitStrength-" + f.getId() + "-" + location.getId();
		if (calculationCache.containsKey(key))
		{
			return calculationCache.get(key);
		}

		double total = getDefensiveStrength(f, location);

		for (Transit t : world.getTransits())
		{
			if (t.getOwner() == f)
			{
				boolean doCount = false;
				if (t.isLocked())
				{
					if (t.getDestination() == location)
					{
						doCount = true;
					}
				}
				else
				{
					if (t.getOrigin() == location)
					{
						doCount = true;
					}
				}
				if (doCount)
				{
					for (Fleet fleet : t.getFleets())
					{
						total += getFleetOffenseRating(fleet);
					}
				}
			}
		}

		calculationCache.put(key, total);
		return total;
	}

	private double getDefensiveStrength(Faction f, Location location)
	{
		String key = "getDefensiveStrength-" + f.getId() + "-" + location.getId();
		if (calculationCache.containsKey(key))
		{
			return calculationCache.get(key);
		}

		double total = 0.0;

		// Ships count with their approximate rating and buildings with their weapon tonnage, so
		// both kinds share one scale.
		for (Unit u : location.getAllUnits())
		{
			if (u.getOwner() == f)
			{
				if (u instanceof Ship)
				{
					total += getShipOffenseRating((Ship)u, false);
				}
				else if (u instanceof Building)
				{
					total += ((Building)u).getType().getWeaponTons();
				}
			}
		}

		calculationCache.put(key, total);
		return total;
	}

	private Location getBestLocalDefensivePosition(Location dest)
	{
		// Among locations sharing dest's base location, picks a non-hostile one. A candidate
		// replaces the current choice when it has more defence or more static units than the best
		// so far, or when the current choice is hostile. If none qualifies, dest is returned
		// unchanged, hostile or not.
		double bestDef = 0.0;
		int mostBuildings = 0;

		boolean destHostile = false;
		if (dest.getOwner() != null)
		{
			destHostile = dest.getOwner().isHostileTo(faction);
		}

		for (Location l : world.getLocations())
		{
			if (l.getBaseLocation() == dest.getBaseLocation())
			{
				double def = getDefensiveStrength(faction, l);
				int buildings = l.getStaticUnits().size();
				boolean hostile = false;

				if (l.getOwner() != null)
				{
					hostile = l.getOwner().isHostileTo(faction);
				}

				if (!hostile && (def > bestDef || buildings > mostBuildings || destHostile))
				{
					dest = l;
					bestDef = def;
					mostBuildings = buildings;
					destHostile = hostile;
				}
			}
		}

		return dest;
	}

	private double getMobileStrength(Faction f, Location location)
	{
		double total = 0.0;

		for (Fleet fleet : location.getFleets())
		{
			// Only fleets that are both FTL- and long-range-capable count as mobile.
			if (fleet.getOwner() == f && fleet.isFTLCapable() && fleet.isLongRangeCapable())
			{
				for (Unit u : fleet.getUnits())
				{
					if (u instanceof Ship)
					{
						total += getShipOffenseRating((Ship)u, false);
					}
				}
			}
		}

		return total;
	}

	/**
	 * A fleet projects its full approximate rating only if it can reach the target within its
	 * supplies. If the target is unsupplied for the attacker and a round trip would exceed
	 * supplies, only 1% counts. Example: a 100-hour trip with 150 hours of supplies to an
	 * unsupplied target needs 200 hours, so the value is multiplied by 0.01.
	 */
	private double getFleetForceProjection(Faction attacker, Location source, Location target, Fleet fleet)
	{
		double value = 0.0;

		if (Transit.fleetCanReach(fleet, source, target))
		{
			for (Unit u : fleet.getUnits())
			{
				if (u instanceof Ship)
				{
					value += getShipOffenseRating((Ship)u, false);
				}
			}

			if (source != target)
			{
				long distance = Transit.calculateDuration(fleet, source, target);
				long supplies = fleet.getRemainingSupplyHours();
				boolean targetSupplied = (attacker.getTotalSupplyEffect(target) > 0.0);

				if (distance > supplies)
				{
					value = 0.0;
				}
				else
				{
					if (!targetSupplied && distance * 2L > supplies)
					{
						value *= 0.01;
					}
				}
			}

		}

		return value;
	}

	private double getPlanetForceProjection(Faction attacker, Location source, Location target)
	{
		double total = 0.0;
		for (Fleet fleet : source.getFleets())
		{
			if (fleet.getOwner() == attacker)
			{
				total += getFleetForceProjection(attacker, source, target, fleet);
			}
		}

		// Buildings contribute only to their own location, since they cannot travel.
		if (source == target)
		{
			for (Unit u : source.getStaticUnits())
			{
				if (u instanceof Building)
				{
					total += ((Building)u).getType().getWeaponTons();
				}
			}
		}

		return total;
	}

	private double getTotalForceProjection(Faction attacker, Location target)
	{
		double total = 0.0;

		for (Location source : world.getLocations())
		{
			total += getPlanetForceProjection(attacker, source, target);
		}

		return total;
	}

	private double getTotalBuildCost(Faction owner, Location target)
	{
		// The sum runs over every location, so the result depends only on owner and is the owner's
		// total worth; the target id only separates cache entries. Buildings count at their
		// production cost, each homeworld or mothership at a flat 50000, and ships at 2.5 per ton
		// of current mass.
		String key = "getTotalBuildCost-" + owner.getId() + "-" + target.getId();
		if (calculationCache.containsKey(key))
		{
			return calculationCache.get(key);
		}

		double total = 0.0;

		for (Location loc : world.getLocations())
		{
			for (Unit u : loc.getStaticUnits())
			{
				if (u.getOwner() == owner)
				{
					if (u instanceof Building)
					{
						Building b = (Building)u;
						Double cost = b.getType().getCost().get(null);
						if (cost != null)
						{
							total += cost;
						}
					}
					else if (u instanceof Homeworld)
					{
						total += 50000;
					}
					else if (u instanceof Mothership)
					{
						total += 50000;
					}
				}
			}
			for (Fleet f : loc.getFleets())
			{
				if (f.getOwner() == owner)
				{
					for (Unit u : f.getUnits())
					{
						if (u instanceof Ship)
						{
							Ship s = (Ship)u;
							double mass = s.getCurrentMass();
							total += mass * 2.5;
						}
					}
				}
			}

			// Each transit matches at most one location, its destination if locked or its origin
			// if not, so every ship in transit is counted once.
			for (Transit t : world.getTransits())
			{
				if (t.getOwner() == owner)
				{
					boolean doCount = false;
					if (t.isLocked())
					{
						if (t.getDestination() == loc)
						{
							doCount = true;
						}
					}
					else
					{
						if (t.getOrigin() == loc)
						{
							doCount = true;
						}
					}
					if (doCount)
					{
						for (Fleet fleet : t.getFleets())
						{
							for (Unit u : fleet.getUnits())
							{
								if (u instanceof Ship)
								{
									Ship s = (Ship)u;
									double mass = s.getCurrentMass();
									total += mass * 2.5;
								}
							}
						}
					}
				}
			}
		}

		calculationCache.put(key, total);
		return total;
	}

	public static NavData calculateNavData(World world, Faction faction, Fleet fleet, boolean crossEnemyAreas, Location navStart, Location navEnd)
	{
		// Both ends are reduced to base locations, as route maps hold only base locations; returns
		// null when navEnd cannot be reached.
		navStart = navStart.getBaseLocation();
		navEnd = navEnd.getBaseLocation();

		Map<Location, NavData> navData = calculateNavData(world, faction, fleet, crossEnemyAreas, navStart);

		if (navData.containsKey(navEnd))
		{
			return navData.get(navEnd);
		}
		else
		{
			return null;
		}

	}

	public static void resetNavCache()
	{
		// Replaces the map instead of clearing it; the replacement is synchronized.
		navCache = Collections.synchronizedMap(new HashMap<String, Map<Location, NavData>>());
	}

	public static int countOffensiveTaskforces(Collection<TaskForce> tfs)
	{
		Iterator<TaskForce> it = tfs.iterator();
		int count = 0;

		while (it.hasNext())
		{
			TaskForce tf = it.next();
			if (tf.getGoal().isOffense())
			{
				count++;
			}
		}

		return count;
	}

	/**
	 * Memoises calculateNavDataRaw. The key records only whether a fleet was given and its supply
	 * limit, so fleets of one faction with the same supply limit share the entry, and the first
	 * fleet's warp times stand for the others.
	 */
	public static Map<Location, NavData> calculateNavData(World world, Faction faction, Fleet fleet, boolean crossEnemyAreas, Location navStart)
	{
		long transitLimit;
		long firstTransitLimit;

		if (fleet != null)
		{
			transitLimit = fleet.getSupplyLimit();
			firstTransitLimit = transitLimit;
		}
		else
		{
			// A hypothetical fleet gets a 360-hour range per hop.
			transitLimit = (long)Math.floor(360.0);
			firstTransitLimit = transitLimit;
		}

		StringBuilder sb = new StringBuilder();
		sb.append(String.valueOf(faction.getId()));
		sb.append('|');
		sb.append(String.valueOf(crossEnemyAreas));
		sb.append('|');
		sb.append(String.valueOf(fleet == null));
		sb.append('|');
		sb.append(String.valueOf(navStart.getId()));
		sb.append('|');
		sb.append(String.valueOf(transitLimit));
		sb.append('|');
		sb.append(String.valueOf(firstTransitLimit));
		String cacheKey = sb.toString();

		if (navCache == null)
		{
			resetNavCache();
		}

		Map<Location, NavData> result = navCache.get(cacheKey);

		if (result == null)
		{
			result = calculateNavDataRaw(world, faction, fleet, crossEnemyAreas, navStart);
			navCache.put(cacheKey, result);
		}

		return result;
	}

	/**
	 * Builds the cheapest known route to every reachable base location from navStart. Each pass
	 * tries every known origin against every base location and keeps a route when it is new or
	 * strictly cheaper. Passes repeat until one changes nothing.
	 */
	public static Map<Location, NavData> calculateNavDataRaw(World world, Faction faction, Fleet fleet, boolean crossEnemyAreas, Location navStart)
	{
		// hypothetical test fleet can be null!
		long transitLimit;
		long firstTransitLimit;

		if (fleet != null)
		{
			transitLimit = fleet.getSupplyLimit();
			firstTransitLimit = transitLimit;
		}
		else
		{
			transitLimit = (long)Math.floor(360.0);
			firstTransitLimit = transitLimit;
		}

		List<Location> baseLocs = new LinkedList<Location>();

		// Only base locations (no orbit) that the faction can reach are possible hops.
		for (Location l : world.getLocations())
		{
			if (l.isReachable(faction, null))
			{
				if (l.getOrbit() == null)
				{
					baseLocs.add(l);
				}
			}
		}

		navStart = navStart.getBaseLocation();

		// keeps adding routes until no cheaper path is found
		Map<Location, NavData> costMap = new HashMap<Location, NavData>();

		costMap.put(navStart, new NavData(navStart));

		while (true)
		{
			boolean newDataFound = false;
			// Iterates over a copy because the loop adds entries to costMap.
			Set<Location> originSetCopy = new HashSet<Location>(costMap.keySet());

			for (Location origin : originSetCopy)
			{
				// Unless crossing enemy areas is allowed, no route continues from a base whose
				// every location is held by a hostile faction; such a base can still be an end
				// point.
				if (crossEnemyAreas || localHasNonHostile(world, faction, origin))
				{
					NavData originNav = costMap.get(origin);

					long currentTransitLimit = transitLimit;
					if (originNav.size() <= 1)
					{
						currentTransitLimit = firstTransitLimit;
					}

					long baseCost = originNav.getCost();

					for (Location destination : baseLocs)
					{
						// let's exclude inactive locations
						if (!destination.isInactive())
						{
							if (origin.canSee(destination))
							{
								// A hop is allowed only if its warp time fits the per-hop limit
								// and, for a real fleet, the destination is in the faction's
								// supply area. Example: at a 360-hour limit, a 200-hour hop is
								// allowed and a 400-hour hop is not.
								long warpCost = Transit.warpHours(faction, fleet, origin, destination);
								double destResupplyRate = faction.getTotalSupplyEffect(destination);
								// if we have a fleet and destination is not supplied, skip

								if (warpCost <= currentTransitLimit && (fleet == null || destResupplyRate > 0.0))
								{
									long destNewCost = baseCost + warpCost;
									// Placeholder cost for a destination not yet in the map; the
									// null check below accepts such destinations anyway.
									long destOldCost = transitLimit * 10;
									NavData destOldNav = costMap.get(destination);

									if (destOldNav != null)
									{
										destOldCost = destOldNav.getCost();
									}

									if (destOldNav == null || destNewCost < destOldCost)
									{
										// Each route gets its own copy of the path, so later
										// improvements never change the list of another entry.
										List<Location> newPath = new LinkedList<Location>(originNav.getPath());
										newPath.add(destination);
										NavData newDestNav = new NavData(newPath, destNewCost);
										costMap.put(destination, newDestNav);
										newDataFound = true;
									}
								}
							}
						}
					}
				}
			}

			if (newDataFound == false)
			{
				break;
			}
		}
		return costMap;
	}

	public void notifyOwnershipChange()
	{
		// Route maps depend on who holds which location, so the static cache for every faction is
		// dropped along with forcing a replan.
		log.debug("RCP: ownership change");
		reconsiderPlan = true;
		resetNavCache();
	}

	private static boolean localHasHostile(World world, Faction faction, Location l)
	{
		// True if any location sharing l's base location is held by a faction hostile to the given
		// one.
		boolean found = false;
		l = l.getBaseLocation();

		Location test;
		for (Location testloc : world.getLocations())
		{
			test = testloc;
			if (test.getBaseLocation() != l)
			{
				continue;
			}

			Faction owner = test.getOwner();

			if (owner != null)
			{
				if (owner.isHostileTo(faction))
				{
					found = true;
					break;
				}
			}
		}

		return found;
	}

	private static boolean localHasNonHostile(World world, Faction faction, Location l)
	{
		// True if any location sharing l's base location is unowned or held by a faction not
		// hostile to the given one; used to decide where routes may continue and where task forces
		// may stage.
		boolean found = false;
		l = l.getBaseLocation();

		for (Location testloc : world.getLocations())
		{
			Location test = testloc;

			if (test.getBaseLocation() != l)
			{
				continue;
			}

			Faction owner = test.getOwner();

			if (owner == null)
			{
				found = true;
				break;
			}
			else
			{
				if (!owner.isHostileTo(faction))
				{
					found = true;
					break;
				}
			}
		}

		return found;
	}

	private static boolean localHasNeutral(World world, Faction faction, Location l)
	{
		// True if any location sharing l's base location is unowned.
		boolean found = false;
		l = l.getBaseLocation();

		Location test;
		for (Location testloc : world.getLocations())
		{
			test = testloc;
			if (test.getBaseLocation() != l)
			{
				continue;
			}

			Faction owner = test.getOwner();

			if (owner == null)
			{
				found = true;
				break;
			}
		}

		return found;
	}

	private static boolean localHasFriendly(World world, Faction faction, Location l)
	{
		boolean found = false;
		l = l.getBaseLocation();

		Location test;
		for (Location testloc : world.getLocations())
		{
			test = testloc;
			if (test.getBaseLocation() != l)
			{
				continue;
			}

			Faction owner = l.getOwner();

			if (owner != null)
			{
				if (owner.isAlliedWith(faction))
				{
					found = true;
					break;
				}
			}
		}

		return found;
	}

	/**
	 * sums the production output of all the AI's outposts, homeworlds and motherships excluded
	 */
	private double getTotalOutpostProduction()
	{
		double total = 0.0;

		for (Location l : world.getLocations())
		{
			if (l.getOwner() == faction)
			{
				for (Unit u : l.getStaticUnits())
				{
					if (!(u instanceof Homeworld) && !(u instanceof Mothership))
					{
						if (u.getOwner() == faction)
						{
							total += u.getHourlyProductionOutput();
						}
					}
				}
			}
		}

		return total;
	}

	private Faction getPrimaryEnemy()
	{
		// Falls back to the first active hostile faction in world order and caches it; returns
		// null when there is none.
		if (primaryEnemy != null)
		{
			return primaryEnemy;
		}

		for (Faction f : world.getFactions())
		{
			if (f.isActive() && f.isHostileTo(faction))
			{
				primaryEnemy = f;
				return f;
			}
		}

		return null;
	}

	// debug methods

	private void dumpBudget(Valuator<BudgetPriority> val)
	{
		for (BudgetPriority bp : BudgetPriority.values())
		{
			log.debug(bp.toString() + ": " + val.getTotalValue(bp));
		}
	}

	private void dumpBuildingVal(Valuator<BuildingType> vbt)
	{
		for (BuildingType key : vbt.getKeys())
		{
			double value = vbt.getTotalValue(key);
			log.debug("BUILDING @ " + value + ": " + key.getName());
		}
	}

	public static Module getBestStructure(Faction faction, Ship ship, ShipVariant variant)
	{
		// The structure module with id "1" is sized to the variant's structure share. It then gets
		// the buildable submodule with the highest hp^1.3 * (1 + vent); for hp 2 and vent 0.5 that
		// is about 2.46 * 1.5 = 3.69.
		Module m = ModuleFactory.getInstance().getModule(faction.getWorld(), ship, "1");
		m.setMass(ship.getStructureMass() * variant.getStructureMass(faction));
		Collection<ModuleDefinition> allSubs = ModuleFactory.getInstance().getPossibleSubMods(m);
		Valuator<ModuleDefinition> mdVal = new Valuator<ModuleDefinition>();

		for (ModuleDefinition md : allSubs)
		{
			if (faction.canBuildModule(md) && md.isAllowedForShipType(ship.getType()))
			{
				double value = Math.pow(md.getHpFactor(), 1.3) * (1.0 + md.getVentMultiplier());

				if (value > 0.0D)
				{
					mdVal.addValue(md, value);
				}
			}
		}

		ModuleDefinition best = mdVal.getTopKey();

		if (best != null)
		{
			ModuleFactory.getInstance().applySubMod(m, best.getId());
		}

		// Recalculates after the mass and submodule changes, so the stats the module reports match
		// its size and submodule.
		m.recalculate();

		return m;
	}

	public static Module getBestArmor(Faction faction, Ship ship, ShipVariant variant)
	{
		Collection<ModuleDefinition> allMds = ModuleFactory.getInstance().getTypedDefs(Module.Type.ARMOR);
		Valuator<ModuleDefinition> mdVal = new Valuator<ModuleDefinition>();

		for (ModuleDefinition md : allMds)
		{
			if (!md.isSubModule() && faction.canBuildModule(md))
			{
				if (md.isAllowedForShipType(ship.getType()))
				{
					// Ranks armours by hit-point plus strength factor; the chosen one is sized to
					// the structure mass times the variant's armour share, doubled for
					// super-armour hulls.
					double value = md.getHpFactor() + md.getStrengthFactor();
					if (value > 0.0D)
					{
						mdVal.addValue(md, value);
					}
				}
			}
		}

		ModuleDefinition best = mdVal.getTopKey();

		if (best != null)
		{
			Module m = ModuleFactory.getInstance().getModule(faction.getWorld(), ship, best.getId());

			double armorFactor = variant.getArmorMass(faction, ship.getSuperArmor());

			m.setMass(ship.getStructureMass() * armorFactor);
			m.recalculate();

			return m;
		}

		return null;
	}

	public static Module getBestRadiator(Faction faction, Ship ship, ShipVariant variant)
	{
		Collection<ModuleDefinition> allMds = ModuleFactory.getInstance().getTypedDefs(Module.Type.RADIATOR);
		Valuator<ModuleDefinition> mdVal = new Valuator<ModuleDefinition>();

		for (ModuleDefinition md : allMds)
		{
			if (!md.isSubModule() && faction.canBuildModule(md))
			{
				if (md.isAllowedForShipType(ship.getType()))
				{
					// Heat capacity weighs ten times as much as hit points; the radiator keeps the
					// module's default mass.
					double value = (md.getHeatFactor() * 10) + md.getHpFactor();

					if (value > 0.0D)
					{
						mdVal.addValue(md, value);
					}
				}
			}
		}

		ModuleDefinition best = mdVal.getTopKey();

		if (best != null)
		{
			Module m = ModuleFactory.getInstance().getModule(faction.getWorld(), ship, best.getId());
			return m;
		}

		return null;
	}

	public static double getTheoreticalHeatRate(Ship ship)
	{
		// Callers use the negated sum as their heat budget, so a heat-producing module fits only
		// once radiators have pushed this rate below zero.
		double heat = 0.0;

		for (Module m : ship.getModules())
		{
			heat += m.getOnlinedHeat() * m.getDesignAmount();
		}

		return heat;
	}

	public static double getTheoreticalPowerBalance(Ship ship)
	{
		// A positive result is spare power that power-drawing modules may use.
		double p = 0.0;

		for (Module m : ship.getModules())
		{
			p += m.getOnlinedPower() * m.getDesignAmount();
		}

		return p;
	}

	/**
	 * gets complete target choice information (see TargetSelection objects) for attacking a foreign
	 * location or defending one of our own at the given odds.
	 */
	private TargetSelection getTargetSelection(Valuator<Location> locPayoffVsDefenseVal, Location loc, double odds)
	{
		// For a foreign location, requiredStrength is the defenders' strength (at least 1) times
		// the odds, and benefit is that strength times the location's payoff score. For one of our
		// own, it is the enemy strength times the odds minus what we already have there.
		if (loc.getOwner() != faction)
		{
			double defStr = getDefensivePlusTransitPlusMoonsStrength(loc.getOwner(), loc);
			if (defStr < 1.0)
			{
				defStr = 1.0;
			}

			double benefit = defStr * locPayoffVsDefenseVal.getTotalValue(loc);

			TargetSelection ts = new TargetSelection(loc, defStr * odds, benefit);
			return ts;
		}
		else
		{
			// Enemy strength is what hostile factions have at or heading to the location, plus a
			// tenth of everything they could project onto it.
			double enemyStr = 0.0;

			for (Faction f : world.getFactions())
			{
				if (f.isActive() && faction.isHostileTo(f))
				{
					// full total at location
					enemyStr += getDefensivePlusTransitStrength(f, loc);

					// projected plus at location
					enemyStr += getTotalForceProjection(f, loc) * 0.1;
				}
			}

			double naturalOdds = enemyStr / getDefensiveStrength(faction, loc);
			double requiredStr = (enemyStr * odds) - getDefensiveStrength(faction, loc);

			double benefit = getTotalBuildCost(faction, loc);

			// Benefit is cut when the enemy already has the odds. Example: enemy 300 against our
			// 100 gives natural odds 3; at odds 1.75 the location needs 425 more strength and its
			// benefit drops to 1%. Natural odds between 1 and the requested odds halve it.
			if (naturalOdds >= odds)
			{
				benefit *= 0.01;
			}
			else if (naturalOdds > 1.0)
			{
				benefit *= 0.5;
			}

			TargetSelection ts = new TargetSelection(loc, requiredStr, benefit);
			return ts;
		}
	}

	public static Module getBestPower(Faction faction, Ship ship, ShipVariant variant, double availablePowerMass,
			double availablePowerHeat)
	{
		// Totals for the generators already fitted: their output, mass, heat and slot count are
		// subtracted from the budgets so the caller can pass the same totals on every call.
		double currentPowerGenOutput = 0.0;
		double currentPowerGenMass = 0.0;
		double currentPowerGenHeat = 0.0;
		int currentPowerGenSlots = 0;

		for (Module m : ship.getModules())
		{
			if (m.getType() == Module.Type.POWER)
			{
				int amount = m.getDesignAmount();
				currentPowerGenOutput += m.getOnlinedPower() * amount;
				currentPowerGenMass += m.getMass() * amount;
				currentPowerGenHeat += m.getOnlinedHeat() * amount;
				currentPowerGenSlots += amount;
			}
		}

		double spareMass = availablePowerMass - currentPowerGenMass;
		double spareHeat = availablePowerHeat - currentPowerGenHeat;
		double shipMinPowerLack = ship.getMinPower() - currentPowerGenOutput;
		// The ideal is three times the ship's minimum power; the minimum must be covered, the
		// ideal only as far as mass and heat allow.
		double shipIdealPowerLack = (ship.getMinPower() * 3.0) - currentPowerGenOutput;

		Collection<ModuleDefinition> allMds = ModuleFactory.getInstance().getTypedDefs(Module.Type.POWER);
		Valuator<ModuleDefinition> mdVal = new Valuator<ModuleDefinition>();

		for (ModuleDefinition md : allMds)
		{
			if (!md.isSubModule() && faction.canBuildModule(md) && md.isAllowedForShipType(ship.getType())
					&& isBiasAllowed(faction, md))
			{
				double mass = md.getMass();
				double heatFactor = md.getHeatFactor();
				double powerFactor = md.getPowerFactor();

				double totalPower = mass * powerFactor;
				double totalHeat = totalPower * heatFactor;

				int numMods = 1;

				// only consider generators that can cover the minimum power within the free slots
				if (totalPower * (Module.Type.POWER.getMaximumSlots() - currentPowerGenSlots) >= shipMinPowerLack)
				{
					while (totalPower * numMods < shipMinPowerLack)
					{
						numMods++;
					}

					if (mass * numMods <= spareMass && totalHeat * numMods <= spareHeat)
					{
						// Candidates are ranked by the output of the smallest count that covers
						// the minimum, and only if that count fits mass and heat and passes the
						// doubled affordability check.
						double value = totalPower * numMods;

						Module m = ModuleFactory.getInstance().getModule(faction.getWorld(), ship, md.getId());

						if (value > 0.0D)
						{
							if (isResourceAffordable(faction, ship, m, numMods, DESIGN_RESOURCE_FACTOR))
							{
								mdVal.addValue(md, value);
							}
						}
					}
				}
			}
		}

		ModuleDefinition best = mdVal.getTopKey();

		if (best != null)
		{
			double totalPower = best.getMass() * best.getPowerFactor();
			double heatFactor = best.getHeatFactor();
			double totalHeat = totalPower * heatFactor;
			double mass = best.getMass();

			int numMods = 0;
			// The final count first covers the minimum, then grows toward the ideal while one more
			// module still fits. Example: with minimum 30, ideal 90 and 12 per module, it needs 3
			// and may grow to 8, then the slot cap applies.
			while (totalPower * numMods < shipMinPowerLack)
			{
				numMods++;
			}

			while (totalPower * numMods < shipIdealPowerLack)
			{
				if (mass * (numMods + 1) > spareMass || totalHeat * (numMods + 1) > spareHeat)
				{
					break;
				}

				numMods++;
			}

			if (numMods + currentPowerGenSlots > Module.Type.POWER.getMaximumSlots())
			{
				numMods = Module.Type.POWER.getMaximumSlots() - currentPowerGenSlots;
			}

			// Once the ideal is met both lacks are negative and the count stays 0, so null here is
			// what ends designShip's repeated power calls.
			if (numMods > 0)
			{
				Module m = ModuleFactory.getInstance().getModule(faction.getWorld(), ship, best.getId());
				m.setDesignAmount(numMods);
				return m;
			}
			else
			{
				log.debug("Nothing found (numMods <= 0)");

				return null;
			}
		}
		else
		{
			log.debug("Nothing found (no matching module)");
			return null;
		}
	}

	public static Module getBestDrive(Faction faction, Ship ship, ShipVariant variant)
	{
		Collection<ModuleDefinition> allMds = ModuleFactory.getInstance().getTypedDefs(Module.Type.DRIVE);
		Valuator<ModuleDefinition> mdVal = new Valuator<ModuleDefinition>();

		for (ModuleDefinition md : allMds)
		{
			if (!md.isSubModule() && faction.canBuildModule(md) && (isBiasAllowed(faction, md))
					&& md.isAllowedForShipType(ship.getType()))
			{
				// Drives draw power, so a negative power factor times power-to-thrust makes the
				// most thrust per unit of drawn power score highest.
				double value = (-md.getPowerFactor() * md.getPowerToThrust());

				if (value > 0.0D)
				{
					mdVal.addValue(md, value);
				}
			}
		}

		ModuleDefinition best = mdVal.getTopKey();

		if (best != null)
		{
			Module m = ModuleFactory.getInstance().getModule(faction.getWorld(), ship, best.getId());
			m.setMass(ship.getStructureMass() * variant.getDriveMass());
			m.recalculate();
			return m;
		}
		else
		{
			return null;
		}
	}

	public static Module getBestShield(Faction faction, Ship ship, ShipVariant variant)
	{
		// Shields may use 45% of spare mass and half the spare heat and power on hulls with a mass
		// limit over 1000 tons, and 20% and 25% on smaller ones, leaving room for weapons.
		double spareMass = ship.getMassLimit() - ship.getCurrentMass();
		if (ship.getMassLimit() > 1000.0)
		{
			spareMass *= 0.45;
		}
		else
		{
			spareMass *= 0.20;
		}

		double spareHeat = -getTheoreticalHeatRate(ship);
		if (ship.getMassLimit() > 1000.0)
		{
			spareHeat *= 0.5;
		}
		else
		{
			spareHeat *= 0.25;
		}

		double sparePower = getTheoreticalPowerBalance(ship);
		if (ship.getMassLimit() > 1000.0)
		{
			sparePower *= 0.5;
		}
		else
		{
			sparePower *= 0.25;
		}

		Collection<ModuleDefinition> allMds = ModuleFactory.getInstance().getTypedDefs(Module.Type.SHIELDS);
		Valuator<ModuleDefinition> mdVal = new Valuator<ModuleDefinition>();

		for (ModuleDefinition md : allMds)
		{
			if (!md.isSubModule() && faction.canBuildModule(md) && isBiasAllowed(faction, md)
					&& (md.isAllowedForShipType(ship.getType())))
			{
				// Ranks shields by base block chance times recharge over depletion rate, favouring
				// shields that recover quickly.
				double value = md.getMaxBaseChance() * md.getRechargeRate() / md.getDepleteRate();

				double mass = md.getMass();
				double heatFactor = md.getHeatFactor();
				double powerFactor = md.getPowerFactor();

				double totalPowerDraw = -(mass * powerFactor);
				double totalHeat = totalPowerDraw * heatFactor;

				if (value > 0.0D && mass < spareMass && totalPowerDraw < sparePower && totalHeat < spareHeat)

				{
					mdVal.addValue(md, value);
				}
			}
		}

		ModuleDefinition best = mdVal.getTopKey();

		if (best != null)
		{
			Module m = ModuleFactory.getInstance().getModule(faction.getWorld(), ship, best.getId());
			return m;
		}
		else
		{
			return null;
		}
	}

	public static double getWeaponBuildScore(Faction faction, Weapon w, double spareMass, double sparePower,
			double spareHeat, double pdValueFactor, double nonPdValueFactor, double missileValueFactor,
			double missileMassLimit, int spareSlots, double pdMassLimit)
	{
		// Scores one weapon or launcher for the next slot; the result is compared across
		// candidates, so only its relative size matters.
		double value = 0.0;
		double spaceFill = 0.0;

		if (!(w instanceof Launcher))
		{
			double mass = w.getMass();
			double totalPowerDraw = -w.getOnlinedPower();
			double totalHeat = w.getOnlinedHeat();

			if (mass < spareMass && totalPowerDraw < sparePower && totalHeat < spareHeat)
			{
				// Favours weapons that would use up the spare mass if every free slot got one.
				// Example: 4 free slots, 20 tons each and 200 tons spare give 0.4, and 0.4^0.7 is
				// about 0.53.
				spaceFill = (double)spareSlots * mass / spareMass;

				if (spaceFill > 1.0)
				{
					spaceFill = 1.0;
				}

				spaceFill = Math.pow(spaceFill, 0.7);

				if (w.isDefensiveAutofire())
				{
					// Point-defence damage is capped at 50 and taken to the 0.4 power, so accuracy
					// and low mass count for more than raw damage.
					double pdDmg = w.getBaseDamage();
					if (pdDmg > 50.0)
					{
						pdDmg = 50.0;
					}

					value = Math.pow(pdDmg, 0.4) * (1.0 + w.getBaseAccuracy()) / w.getMass() * spaceFill;
					// In point-defence mode pdValueFactor is 1 and nonPdValueFactor 0, otherwise
					// the reverse, so each pass scores only its own kind of weapon.
					value *= pdValueFactor;

					if (mass > pdMassLimit)
					{
						value = 0.0;
					}
				}
				else
				{
					value = w.getBaseDamage() * (1.0 + w.getBaseAccuracy()) / w.getMass() * spaceFill;
					value *= nonPdValueFactor;
				}
			}
		}
		else
		{
			// Launchers are rated by their warhead and must also fit under the missile mass limit.
			double mass = w.getMass();
			double totalPowerDraw = -w.getOnlinedPower();
			double totalHeat = w.getOnlinedHeat();

			if (mass < spareMass && totalPowerDraw < sparePower && totalHeat < spareHeat && mass < missileMassLimit)
			{
				Launcher l = (Launcher)w;
				Warhead wh = l.getWarhead();

				spaceFill = (double)spareSlots * mass / spareMass;

				if (spaceFill > 1.0)
				{
					spaceFill = 1.0;
				}

				spaceFill = Math.pow(spaceFill, 0.7);

				if (w.isDefensiveAutofire())
				{
					double pdDmg = wh.getBaseDamage();
					if (pdDmg > 50.0)
					{
						pdDmg = 50.0;
					}

					value = Math.pow(pdDmg, 0.4) * (1.0 + wh.getBaseAccuracy()) / w.getMass() * spaceFill;
					value *= pdValueFactor;

					if (mass > pdMassLimit)
					{
						value = 0.0;
					}
				}
				else
				{
					value = wh.getBaseDamage() * (1.0 + wh.getBaseAccuracy()) / w.getMass() * spaceFill;
					value *= nonPdValueFactor;
				}

				value *= missileValueFactor;

				// Launchers with friend-or-foe identification count 1.5 times.
				if (l.isFriendOrFoe())
				{
					value *= 1.5;
				}
			}
		}

		double rawValue = value;

		// Faction build biases scale the score; a bias of 0 cancels weapons needing that power
		// source.
		if (w.isNeedsFusion())
		{
			value *= faction.getDoubleFactionVar(VAR_BUILDBIAS_FUSION, 1.0);
		}

		if (w.isNeedsAntimatter())
		{
			value *= faction.getDoubleFactionVar(VAR_BUILDBIAS_ANTIMATTER, 1.0);
		}

		// Weapons that fire more per turn are worth proportionally more.
		value *= w.getMaxTurnUse();

		// Only faction id 1 logs its scores.
		if (faction.getId() == 1L)
		{
			if (rawValue > 0.0)
			{
				log.debug("Weapon " + w.getName() + ": " + rawValue + " -> " + value + "      - SF: " + spaceFill);
			}
		}

		return value;
	}

	public static boolean isBiasAllowed(Faction faction, ModuleDefinition md)
	{
		// Generators are gated by the features they provide and other modules by the features they
		// need; a bias at or below zero blocks them. The fusion check comes first, so a module
		// listing both is decided by fusion alone.
		boolean amEnabled = faction.getDoubleFactionVar(VAR_BUILDBIAS_ANTIMATTER, 1.0) > 0.0;
		boolean fusionEnabled = faction.getDoubleFactionVar(VAR_BUILDBIAS_FUSION, 1.0) > 0.0;

		if (md.getTypeObject() == Module.Type.POWER)
		{
			if (md.getSpecialFeatures().contains("fusionPower"))
			{
				return fusionEnabled;
			}

			if (md.getSpecialFeatures().contains("antimatterPower"))
			{
				return amEnabled;
			}
		}
		else
		{
			if (md.getSpecialFeatures().contains("needFusionPower"))
			{
				return fusionEnabled;
			}

			if (md.getSpecialFeatures().contains("needAntimatterPower"))
			{
				return amEnabled;
			}
		}

		return true;
	}

	public static Module getBestWeapon(Faction faction, Ship ship, ShipVariant variant, int maxPdSlots,
			double maxPdMass, int maxMissileSlots, double maxMissileMass, int desiredMissileSlots,
			double desiredMissileMass, boolean pdMode, double missileMinimumFactor)
	{
		// Picks the best weapon for the next slot group and sets its count; returns null when
		// nothing fits or the point-defence limits are already met in point-defence mode.
		double spareMass = ship.getMassLimit() - ship.getCurrentMass();

		double sparePower = getTheoreticalPowerBalance(ship);
		double spareHeat = -getTheoreticalHeatRate(ship);

		int currentWeapons = 0;
		int currentPdSlots = 0;
		int currentMissileSlots = 0;
		double currentPdMass = 0.0;
		double currentMissileMass = 0.0;

		for (Weapon w : ship.getWeapons())
		{
			currentWeapons += w.getDesignAmount();

			if (w.isPointDefenseCapable())
			{
				currentPdSlots += w.getDesignAmount();
				currentPdMass += w.getMass() * w.getDesignAmount();

				// Point-defence-capable launchers count toward the missile limits only in
				// point-defence mode, so in the later passes they do not use up missile room.
				if (pdMode)
				{
					if (w instanceof Launcher)
					{
						currentMissileSlots += w.getDesignAmount();
						currentMissileMass += w.getMass() * w.getDesignAmount();
					}
				}
			}
			else
			{
				if (w instanceof Launcher)
				{
					currentMissileSlots += w.getDesignAmount();
					currentMissileMass += w.getMass() * w.getDesignAmount();
				}
			}
		}

		int spareSlots = ship.getMaxWeapons() - currentWeapons;

		double pdValueFactor;
		if (pdMode)
		{
			if (currentPdMass >= maxPdMass || currentPdSlots >= maxPdSlots)
			{
				return null;
			}

			pdValueFactor = 1.0;
		}
		else
		{
			pdValueFactor = 0.0;
		}

		double nonPdValueFactor = (1.0 - pdValueFactor);

		double missileValueFactor;

		// Launchers are rated 0 once either missile limit is reached, 1.2 while both are below the
		// desired share, and 0.75 in between; missileMinimumFactor can raise that floor.
		if (currentMissileMass >= maxMissileMass || currentMissileSlots >= maxMissileSlots)
		{
			missileValueFactor = 0.0;
		}
		else
		{
			if (currentMissileMass < desiredMissileMass && currentMissileSlots < desiredMissileSlots)
			{
				missileValueFactor = 1.2;
			}
			else
			{
				missileValueFactor = 0.75;
			}
		}

		if (missileValueFactor < missileMinimumFactor)
		{
			missileValueFactor = missileMinimumFactor;
		}

		int pdSlotLimit = maxPdSlots - currentPdSlots;
		double pdMassLimit = maxPdMass - currentPdMass;
		int missileSlotLimit = maxMissileSlots - currentMissileSlots;
		double missileMassLimit = maxMissileMass - currentMissileMass;

		if (spareSlots > 0)
		{
			Collection<ModuleDefinition> allMds = ModuleFactory.getInstance().getTypedDefs(Module.Type.WEAPON);
			Valuator<Weapon> mdVal = new Valuator<Weapon>();

			for (ModuleDefinition md : allMds)
			{
				// each possible weapon (and launcher/warhead combo) is scored with every buildable submod
				if (!md.isSubModule() && faction.canBuildModule(md) && isBiasAllowed(faction, md)
						&& !md.getSpecialFeatures().contains("warhead") && !md.getSpecialFeatures().contains("launcher")
						&& (md.isAllowedForShipType(ship.getType())))
				{
					// ^^ NOT missiles

					Weapon w = (Weapon)ModuleFactory.getInstance().getModule(faction.getWorld(), ship, md.getId());

					List<ModuleDefinition> allSubMods = ModuleFactory.getInstance().getPossibleSubMods(w);
					List<ModuleDefinition> validSubMods = new LinkedList<ModuleDefinition>();

					// The null entry rates the bare weapon without any submodule.
					validSubMods.add(null);

					for (ModuleDefinition subMd : allSubMods)
					{
						if (faction.canBuildModule(subMd))
						{
							validSubMods.add(subMd);
						}
					}

					for (ModuleDefinition subMd : validSubMods)
					{
						// A fresh module is built for each submodule, so one submodule never
						// carries over to the next candidate.
						w = (Weapon)ModuleFactory.getInstance().getModule(faction.getWorld(), ship, md.getId());

						if (subMd != null)
						{ // null means the weapon is checked without any submod
							ModuleFactory.getInstance().applySubMod(w, subMd.getId());
						}

						double value = getWeaponBuildScore(faction, w, spareMass, sparePower, spareHeat, pdValueFactor,
								nonPdValueFactor, missileValueFactor, missileMassLimit, spareSlots, pdMassLimit);

						// Unaffordable candidates keep 1% of their score, so they are picked only
						// when nothing affordable scores at all.
						if (!isResourceAffordable(faction, ship, w, 1, DESIGN_RESOURCE_FACTOR))
						{
							value *= 0.01;
						}

						if (value > 0.0D)
						{
							mdVal.addValue(w, value);
						}
					}
				}
				else if (!md.isSubModule() && faction.canBuildModule(md) && isBiasAllowed(faction, md)
						&& md.getSpecialFeatures().contains("launcher") && (md.isAllowedForShipType(ship.getType())))
				{
					// launcher: pick the highest tech level buildable ammo

					ModuleDefinition bestAmmo = null;
					List<ModuleDefinition> ammoMds = ModuleFactory.getInstance().getPossibleAmmo(md.getId());

					for (ModuleDefinition ammoMd : ammoMds)
					{
						if (faction.canBuildModule(ammoMd))
						{
							// The highest tech level wins; on a tie the first one found is kept.
							if (bestAmmo == null || ammoMd.getTechLevel() > bestAmmo.getTechLevel())
							{
								bestAmmo = ammoMd;
							}
						}
					}

					if (bestAmmo != null)
					{
						Launcher w = (Launcher)ModuleFactory.getInstance().getModule(faction.getWorld(), ship, md.getId());
						Warhead wh = (Warhead)ModuleFactory.getInstance().getModule(faction.getWorld(), ship, bestAmmo.getId());

						List<ModuleDefinition> allSubMods = ModuleFactory.getInstance().getPossibleSubMods(w);
						List<ModuleDefinition> validSubMods = new LinkedList<ModuleDefinition>();

						validSubMods.add(null);

						for (ModuleDefinition subMd : allSubMods)
						{
							if (faction.canBuildModule(subMd))
							{
								validSubMods.add(subMd);
							}
						}

						for (ModuleDefinition subMd : validSubMods)
						{
							w = (Launcher)ModuleFactory.getInstance().getModule(faction.getWorld(), ship, md.getId());

							w.setWarhead(wh);

							if (subMd != null)
							{
								ModuleFactory.getInstance().applySubMod(w, subMd.getId());
							}

							// Example: a SLOW variant wants 10 turns of fire, so at 2 shots per
							// turn it wants 20; a magazine capped at 12 scales the score by 12 /
							// 20 = 0.6.
							long desiredShots = (long)Math.ceil(variant.getMissileFireTurns(faction) * w.getMaxTurnUse());
							long shots = desiredShots;

							if (md.getMaxAmmo() != 0L && md.getMaxAmmo() < shots)
							{
								shots = md.getMaxAmmo();
							}

							double ammoScoreMultiplier = (double)shots / (double)desiredShots;

							w.setMaxAmmo(shots);

							double value = ammoScoreMultiplier
									* getWeaponBuildScore(faction, w, spareMass, sparePower, spareHeat, pdValueFactor,
											nonPdValueFactor, missileValueFactor, missileMassLimit, spareSlots, pdMassLimit);

							if (!isResourceAffordable(faction, ship, w, 1, DESIGN_RESOURCE_FACTOR))
							{
								value *= 0.01;
							}

							if (value > 0.0D)
							{
								mdVal.addValue(w, value);
							}
						}
					}
				}
			}

			Weapon best = mdVal.getTopKey();

			if (best != null)
			{
				double mass = best.getMass();
				double totalPowerDraw = -best.getOnlinedPower();
				double totalHeat = best.getOnlinedHeat();

				int amount = 1;

				// Starts at 2 and stops at the first count that no longer fits mass, power, heat,
				// free slots or the affordability check, then steps back once. The result is
				// therefore the largest count that fits, but never below 1. Example: 30 tons each
				// against 100 spare gives 3.
				do
				{
					amount++;
				}
				while (mass * amount < spareMass && totalPowerDraw * amount < sparePower
						&& totalHeat * amount < spareHeat && amount <= spareSlots
						&& isResourceAffordable(faction, ship, best, amount, DESIGN_RESOURCE_FACTOR));

				if (amount > 1)
				{
					amount--;
				}

				// Point-defence and launcher counts are then trimmed to the remaining slot and
				// mass allowance; floor division can bring the count to 0.
				if (best.isDefensiveAutofire())
				{
					if (amount > pdSlotLimit)
					{
						amount = pdSlotLimit;
					}

					if (mass * amount > pdMassLimit)
					{
						amount = (int)Math.floor(pdMassLimit / mass);
					}
				}

				if (best instanceof Launcher)
				{
					if (amount > missileSlotLimit)
					{
						amount = missileSlotLimit;
					}

					if (mass * amount > missileMassLimit)
					{
						amount = (int)Math.floor(missileMassLimit / mass);
					}
				}

				best.setDesignAmount(amount);

				return best;
			}
		}

		return null;
	}

	public static Module getOffensiveEWar(Faction faction, Ship ship, ShipVariant variant)
	{
		double spareMass = ship.getMassLimit() - ship.getCurrentMass();

		double sparePower = getTheoreticalPowerBalance(ship);
		double spareHeat = -getTheoreticalHeatRate(ship);

		Collection<ModuleDefinition> allMds = ModuleFactory.getInstance().getTypedDefs(Module.Type.SENSOR);

		ModuleDefinition best = null;
		double bestMassEfficiency = 1.0;

		for (ModuleDefinition md : allMds)
		{
			if (!md.isSubModule() && faction.canBuildModule(md) && isBiasAllowed(faction, md)
					&& md.getLockouts().contains("sensor"))
			{
				if ((md.isAllowedForShipType(ship.getType())))
				{
					double acc = md.getGlobalBaseAccuracy();

					double mass = ModuleFactory.getInstance().getTotalMass(ship, md);

					double totalPowerDraw = -(md.getPowerFactor() * mass);
					double totalHeat = totalPowerDraw * md.getHeatFactor();

					// Favours accurate sensors that leave most spare mass free. A sensor is chosen
					// only if its score beats the starting threshold of 1.0: 50 tons of 500 with
					// accuracy 0.2 gives 0.9 * 1.2 = 1.08.
					double massEfficiency = (spareMass - mass) / spareMass * (1.0 + acc);

					log.debug("Massefficiency of " + md.getName() + ": " + Util.df2.format(massEfficiency));

					if (mass < spareMass && massEfficiency > bestMassEfficiency && totalPowerDraw < sparePower
							&& totalHeat < spareHeat)
					{
						best = md;
						bestMassEfficiency = massEfficiency;
					}
				}
			}
		}

		if (best != null)
		{
			Module m = ModuleFactory.getInstance().getModule(faction.getWorld(), ship, best.getId());
			return m;
		}
		else
		{
			return null;
		}
	}

	public static Module getDefensiveEWar(Faction faction, Ship ship, ShipVariant variant)
	{
		double spareMass = ship.getMassLimit() - ship.getCurrentMass();

		double sparePower = getTheoreticalPowerBalance(ship);
		double spareHeat = -getTheoreticalHeatRate(ship);

		Collection<ModuleDefinition> allMds = ModuleFactory.getInstance().getTypedDefs(Module.Type.SENSOR);
		ModuleDefinition best = null;

		double bestEvasion = 0.0;

		for (ModuleDefinition md : allMds)
		{
			if (!md.isSubModule() && faction.canBuildModule(md) && isBiasAllowed(faction, md)
					&& (md.getLockouts().contains("ewar"))) // defensive / ewar sensors
			{
				if ((md.isAllowedForShipType(ship.getType())))
				{
					// Keeps the highest evasion whose mass stays under the variant's e-war share
					// of spare mass; the ship's current power and heat balance must still cover
					// it.
					double eva = md.getGlobalBaseEvasion();

					if (eva > bestEvasion)
					{
						double mass = ModuleFactory.getInstance().getTotalMass(ship, md);

						double totalPowerDraw = -(md.getPowerFactor() * mass);
						double totalHeat = totalPowerDraw * md.getHeatFactor();

						if (mass < spareMass * variant.getECMMass() && totalPowerDraw < sparePower
								&& totalHeat < spareHeat)
						{
							best = md;
							bestEvasion = eva;
						}
					}
				}
			}
		}

		if (best != null)
		{
			Module m = ModuleFactory.getInstance().getModule(faction.getWorld(), ship, best.getId());
			return m;
		}
		else
		{
			return null;
		}

	}

	/**
	 * checks whether the faction's stockpile covers the resource cost of the design, optionally including
	 * an additional module in the given amount, multiplied by the safety factor.
	 *
	 * @param faction --- the desired faction
	 * @param design --- the partial/completed design of the ship
	 * @param additionalModule --- null or a module to be added modAmount times
	 * @return true if the faction can afford the design
	 */
	public static boolean isResourceAffordable(Faction faction, Ship design, Module additionalModule, int modAmount,
			double safetyFactor)
	{
		// Only stockpiled resource types are checked; the null key, production points, is skipped.
		Map<Resource.Type, Double> shipCost = design.getBuildCost();

		if (additionalModule != null)
		{
			Ship.addModuleCost(shipCost, design, additionalModule, modAmount);
		}

		for (Resource.Type type : shipCost.keySet())
		{
			if (type != null)
			{
				double required = shipCost.get(type);
				if ((faction.getStockpile(type) < (required * safetyFactor)))
				{
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * Builds a new design in a fixed order. Structure, crew and armour come first because later
	 * budgets are computed from the mass left. Power is sized while leaving room for the drive,
	 * then come drive, shield, e-war, and weapons in three passes. Returns null when structure,
	 * crew, armour, power or drive cannot be fitted; the other parts are optional.
	 */
	public static Ship designShip(Faction faction, Ship.Type type, ShipVariant variant, List<String> forcedModuleIds)
	{
		log.debug("Trying to design " + type.toString() + "-" + variant.toString() + " (Faction " + faction.getId()
				+ ")");

		Module m;
		World world = faction.getWorld();
		Ship newShip = new Ship(world, faction, type);

		newShip.setName(NONAME_SHIP + "-" + type.toString() + "-" + variant.toString());

		// set structure

		m = getBestStructure(faction, newShip, variant);

		if (m != null)
		{
			newShip.addModule(m);
		}
		else
		{
			log.debug("No suitable structure found.");
			return null;
		}

		// set crew

		m = ModuleFactory.getInstance().getCrew(world, newShip);

		if (m != null)
		{
			newShip.addModule(m);
		}
		else
		{
			log.debug("No suitable crew found.");
			return null;
		}

		// set armor

		m = getBestArmor(faction, newShip, variant);

		if (m != null)
		{
			newShip.addModule(m);
		}
		else
		{
			log.debug("No suitable armor found.");
			return null;
		}

		// set radiator (optional)

		m = getBestRadiator(faction, newShip, variant);

		if (m != null)
		{
			newShip.addModule(m);
		}

		// Forced modules are added before power sizing, so their power draw is included when
		// generators are picked.
		if (forcedModuleIds != null)
		{
			for (String id : forcedModuleIds)
			{
				m = ModuleFactory.getInstance().getModule(faction.getWorld(), newShip, id);
				newShip.addModule(m);
			}
		}

		newShip.setupMandatoryModules();

		double availablePowerMass;

		// set power sufficient for item power draw, leaving room for the drive

		availablePowerMass = newShip.getMassLimit() - newShip.getCurrentMass();
		// Reserves the drive's mass, because the drive is fitted after the generators.
		availablePowerMass -= (newShip.getStructureMass() * variant.getDriveMass());

		// Hulls with a mass limit over 1000 tons give 65% of the rest to power, smaller ones 85%.
		if (newShip.getMassLimit() > 1000.0)
		{
			availablePowerMass *= 0.65;
		}
		else
		{
			availablePowerMass *= 0.85;
		}

		double currentPowerGenOutput = 0.0;

		for (Module mod : newShip.getModules())
		{
			if (mod.getType() == Module.Type.POWER)
			{
				int amount = mod.getDesignAmount();
				currentPowerGenOutput += mod.getOnlinedPower() * amount;
			}
		}

		// Generators are added only if the fitted modules do not already exceed the minimum power.
		if (currentPowerGenOutput <= newShip.getMinPower())
		{
			double availablePowerHeat = -getTheoreticalHeatRate(newShip);
			if (newShip.getMassLimit() > 1000.0)
			{
				availablePowerHeat *= 0.75;
			}
			else
			{
				availablePowerHeat *= 0.90;
			}

			m = getBestPower(faction, newShip, variant, availablePowerMass, availablePowerHeat);

			if (m == null)
			{
				log.debug("No suitable power found (pass 1).");

				// Second try with wider budgets (91% of mass, 90% of heat, whatever the hull size)
				// before giving up on the design.
				availablePowerMass = newShip.getMassLimit() - newShip.getCurrentMass();
				availablePowerMass -= (newShip.getStructureMass() * variant.getDriveMass());
				availablePowerMass *= 0.91;
				availablePowerHeat = -getTheoreticalHeatRate(newShip);
				availablePowerHeat *= 0.90;

				m = getBestPower(faction, newShip, variant, availablePowerMass, availablePowerHeat);

				if (m == null)
				{
					log.debug("No suitable power found (pass 2). Aborting.");
					return null;
				}
			}

			newShip.addModule(m);

			// Later calls get 85% of the budget totals; getBestPower subtracts generators already
			// fitted, so the loop stops once the ideal output is reached or nothing more fits.
			availablePowerMass *= 0.85;
			availablePowerHeat *= 0.85;

			// keep adding generators while any still fit

			while (true)
			{
				m = getBestPower(faction, newShip, variant, availablePowerMass, availablePowerHeat);

				if (m != null)
				{
					newShip.addModule(m);
				}
				else
				{
					break;
				}
			}
		}

		// set drive
		m = getBestDrive(faction, newShip, variant);

		if (m != null)
		{
			newShip.addModule(m);
		}
		else
		{
			log.debug("No suitable drive found.");
			return null;
		}

		// set shield
		m = getBestShield(faction, newShip, variant);

		if (m != null)
		{
			newShip.addModule(m);
		}
		else
		{
			log.debug("No suitable shield found.");
		}

		// set defensive e-war

		m = getDefensiveEWar(faction, newShip, variant);

		if (m != null)
		{
			newShip.addModule(m);
		}

		// set offensive e-war

		m = getOffensiveEWar(faction, newShip, variant);

		if (m != null)
		{
			newShip.addModule(m);
		}

		// weapon limits derived from the variant shares of the remaining mass and weapon slots

		int maxPdSlots = (int)Math.ceil(newShip.getMaxWeapons() * variant.getPDWeaponShare(faction));
		double maxPdMass = (newShip.getMassLimit() - newShip.getCurrentMass()) * variant.getPDWeaponShare(faction);

		int maxMissileSlots = (int)Math.ceil(newShip.getMaxWeapons() * variant.getMaxMissileWeaponShare(faction));
		double maxMissileMass = (newShip.getMassLimit() - newShip.getCurrentMass()) * variant.getMaxMissileWeaponShare(faction);

		int desiredMissileSlots = (int)Math.ceil(newShip.getMaxWeapons() * variant.getDesiredMissileWeaponShare(faction));
		double desiredMissileMass = (newShip.getMassLimit() - newShip.getCurrentMass())
				* variant.getDesiredMissileWeaponShare(faction);

		log.debug("Variant weapon restrictions: " + maxPdSlots + "@" + Util.df1.format(maxPdMass) + " // "
				+ maxMissileSlots + "@" + Util.df1.format(maxMissileMass));

		log.debug("### Pd wpn");

		// set PD weapons first

		while (true)
		{
			// Missile limits equal the point-defence limits and the desired missile counts are
			// zero, so point-defence launchers score at 0.75 until a limit is reached.
			m = getBestWeapon(faction, newShip, variant, maxPdSlots, maxPdMass, maxPdSlots, maxPdMass, 0, 0.0, true, 0.0);

			if (m != null)
			{
				log.debug("Picked " + m.getName());
				newShip.addModule(m);
			}
			else
			{
				break;
			}
		}

		log.debug("### Normal wpn");

		while (true)
		{
			// With point-defence mode off, point-defence weapons score zero, so this pass adds
			// only direct-fire weapons and launchers within the variant's missile share.
			m = getBestWeapon(faction, newShip, variant, maxPdSlots, maxPdMass, maxMissileSlots, maxMissileMass,
					desiredMissileSlots, desiredMissileMass, false, 0.0);

			if (m != null)
			{
				log.debug("Picked " + m.getName());
				newShip.addModule(m);
			}
			else
			{
				break;
			}
		}

		log.debug("### Launcher wpn");

		// fill the remaining slots, launchers no longer limited by the variant missile share
		while (true)
		{
			// A minimum missile factor of 1.0 keeps launchers competitive even past their share;
			// the pass ends when no weapon fits any more.
			m = getBestWeapon(faction, newShip, variant, maxPdSlots, maxPdMass, newShip.getMaxWeapons(),
					newShip.getMassLimit() - newShip.getCurrentMass(), desiredMissileSlots, desiredMissileMass, false, 1.0);
			if (m != null)
			{
				log.debug("Picked " + m.getName());
				newShip.addModule(m);
			}
			else
			{
				break;
			}
		}

		return newShip;
	}

	/**
	 * returns a random ship name
	 */
	public String getShipName(Ship ship)
	{
		// Names are drawn from the generator; the ship argument does not affect them.
		return NameGenerator.getInstance().getVeniteRandomShipName();
	}

	public String getHullPrefix(Ship ship)
	{
		// Uses the hull prefix set in the faction variables, or "X" when none is set.
		String prefix = "X";

		if (faction.getFactionVars().containsKey(VAR_HULLPREFIX))
		{
			prefix = faction.getFactionVars().get(VAR_HULLPREFIX);
		}

		return prefix;
	}

	private void redesignAllShips()
	{
		// Only logged here; the variant methods read the design-reform value themselves.
		double designProgress = 0.0;
		if (faction.getFactionVars().containsKey(VAR_DESIGN_REFORM))
		{
			designProgress = Double.valueOf(faction.getFactionVars().get(VAR_DESIGN_REFORM));
		}

		log.debug("Starting ship redesign with design progress set at " + Util.df2.format(designProgress));

		// Every existing design is marked obsolete and stays in the list; selectProductionUnit
		// skips obsolete ones, so only the new designs are built.
		for (Ship s : faction.getDesigns())
		{
			s.setObsolete(true);
		}

		Set<Ship.Type> allTypes = faction.getTechShipTypes();
		Valuator<Ship.Type> vTypes = new Valuator<Ship.Type>();

		if (allTypes.size() > 0)
		{
			// design every variant for up to three non-obsolete ship types that aren't disabled by faction vars

			for (Ship.Type type : allTypes)
			{
				if (!faction.getObsoleteShipTypes().contains(type))
				{
					boolean doDesign = true;
					String varName = VARPREFIX_VALUESHIPTYPE + type.toString();

					// A type-value variable of 0 excludes the type from design; other values only
					// weigh it at production time.
					if (faction.getFactionVars().containsKey(varName))
					{
						double value = Double.valueOf(faction.getFactionVars().get(varName));
						if (value == 0.0)
						{
							doDesign = false;
						}
					}

					if (doDesign)
					{
						// Types are ranked by ordinal, and the first three in getSortedKeys order
						// each get one design per variant; a failed design is skipped.
						vTypes.addValue(type, type.ordinal());
					}
				}
			}

			List<Ship.Type> sorted = vTypes.getSortedKeys();
			if (sorted.size() > 3)
			{
				sorted = sorted.subList(0, 3);
			}

			for (Ship.Type type : sorted)
			{
				for (ShipVariant variant : ShipVariant.values())
				{
					Ship newShip = AILogic.designShip(faction, type, variant, null);
					if (newShip != null)
					{
						faction.getDesigns().add(newShip);
					}
				}
			}
		}
	}

	private String getLocationBuildCounterKey(Location location)
	{
		return VARPREFIX_SHIPBUILDCOUNTER + String.valueOf(location.getId());
	}

	private void updateBuildCounter(Location location, Unit newUnit)
	{
		int shipCount = 0;

		String key = getLocationBuildCounterKey(location);

		// Queuing a ship raises the counter by one, while queuing a building writes 0 and resets
		// it; selectProductionUnit divides the ship chance by counter + 1.
		if (!(newUnit instanceof Building))
		{
			if (faction.getFactionVars().containsKey(key))
			{
				shipCount = Integer.valueOf(faction.getFactionVars().get(key));
			}

			shipCount++;
		}

		faction.getFactionVars().put(key, String.valueOf(shipCount));
	}

	// step 1: general/strategic calculations

	public void preStrategicTick(StrategicMode mode)
	{
		try
		{
			// Cleared first so this tick's strength and cost sums reflect the current world.
			resetCalculationCache();

			Map<Faction, Double> totalFleetStrength = new HashMap<Faction, Double>();

			// new day

			boolean beforeNewDay = false;

			Timer.getTime();

			Calendar worldDateOrig = world.getWorldDate();
			// The clone keeps add from moving the world's date. The flag is true when one hour
			// ahead falls on another day, so the daily budget is set once per day.
			Calendar worldDateCopy = (Calendar)worldDateOrig.clone();

			worldDateCopy.add(Calendar.HOUR_OF_DAY, 1);

			if (worldDateOrig.get(Calendar.DAY_OF_MONTH) != worldDateCopy.get(Calendar.DAY_OF_MONTH))
			{
				beforeNewDay = true;
			}

			// AI plan refresh

			planAge += 1;
			if (planAge >= 12)
			{
				log.debug("RCP: plan outdated");
				reconsiderPlan = true;
			}

			for (Faction f : world.getFactions())
			{
				if (f.isActive())
				{
					totalFleetStrength.put(f, 0.0);
				}
			}

			// Fills each active faction's approximate fleet strength and refreshes our tonnage and
			// FTL figures.
			recalculateFleetStats(totalFleetStrength);

			if (redesignShips)
			{
				redesignAllShips();
				redesignShips = false;
			}

			// Starts from 0.0 each tick, so any hostile with positive strength replaces the
			// earlier pick. If every hostile has zero strength, the previous choice (or the first
			// hostile, if none yet) stands.
			double bestEnemyStrength = 0.0;

			world.getReadLock().lock();
			for (Faction f : world.getFactions())
			{
				if (f.isActive() && f.isHostileTo(faction))
				{
					double strength = totalFleetStrength.get(f);

					if (primaryEnemy == null || strength > bestEnemyStrength)
					{
						primaryEnemy = f;
						bestEnemyStrength = strength;
					}
				}
			}
			world.getReadLock().unlock();

			// military sums

			double myTotalFleetStrength = 0.0;
			double enemyTotalFleetStrength = 0.0;
			double enemySecrecy = 0.0; // secrecy of any enemies, just taking the latest

			world.getReadLock().lock();
			for (Faction f : world.getFactions())
			{
				if (f.isActive())
				{
					if (f == faction)
					{
						myTotalFleetStrength += totalFleetStrength.get(f);
					}
					else
					{
						if (f.isHostileTo(faction))
						{
							// Enemy strength is discounted by each enemy's secrecy; enemySecrecy
							// ends as the last hostile's value in faction order.
							enemyTotalFleetStrength += totalFleetStrength.get(f) * (1.0 - f.getSecrecy());
							enemySecrecy = f.getSecrecy();
						}
					}
				}
			}
			world.getReadLock().unlock();

			// mobile and defensive strength per location

			Map<Location, Double> myOffense = new HashMap<Location, Double>();
			Map<Location, Double> myDefense = new HashMap<Location, Double>();

			Map<Location, Double> enemyOffense = new HashMap<Location, Double>();
			Map<Location, Double> enemyDefense = new HashMap<Location, Double>();

			double myTotalOffense = 0.0;
			double myTotalDefense = 0.0;

			world.getReadLock().lock();
			for (Location l : world.getLocations())
			{
				myOffense.put(l, 0.0);
				myDefense.put(l, 0.0);
				enemyOffense.put(l, 0.0);
				enemyDefense.put(l, 0.0);

				for (Faction f : world.getFactions())
				{
					if (f.isActive())
					{
						double offense = getMobileStrength(f, l);
						double defense = getDefensiveStrength(f, l);

						// Allies are summed together with us.
						if (f == faction || f.isAlliedWith(faction))
						{
							myOffense.put(l, offense + myOffense.get(l));
							myDefense.put(l, defense + myDefense.get(l));

							myTotalOffense += offense;
							myTotalDefense += defense;
						}
						else if (f.isHostileTo(faction))
						{
							enemyOffense.put(l, offense + enemyOffense.get(l));
							enemyDefense.put(l, defense + enemyDefense.get(l));
						}
					}
				}
			}
			world.getReadLock().unlock();

			Valuator<BudgetPriority> budgetUrgency = new Valuator<BudgetPriority>();
			Valuator<MovePriority> moveUrgency = new Valuator<MovePriority>();

			if (reconsiderPlan)
			{
				// hostile locations reachable by at least one of our fleets

				ourBaseTargets = new Valuator<Location>();
				ourSecondaryTargets = new Valuator<Location>();

				for (Location targetLoc : world.getLocations())
				{
					Faction owner = targetLoc.getOwner();

					if (owner != null && !targetLoc.isInactive())
					{
						if (owner.isHostileTo(faction))
						{
							world.getReadLock().lock();
							for (Fleet f : world.getFleets())
							{
								if (f.getOwner() == faction)
								{
									Location fleetLoc = world.getLocationForFleet(f);
									if (fleetLoc == null)
									{
										continue;
									}

									NavData nd = calculateNavData(world, faction, f, false, fleetLoc, targetLoc);

									if (nd == null)
									{
										continue;
									}

									double targetBuildCost = getTotalBuildCost(owner, targetLoc);
									if (targetBuildCost < 1.0)
									{
										targetBuildCost = 1.0;
									}

									double defenderForce = getTotalForceProjection(owner, targetLoc);
									if (defenderForce < 1.0)
									{
										defenderForce = 1.0;
									}

									double value = (targetBuildCost / defenderForce);

									if (targetLoc.getStaticUnits().size() > 0)
									{
										ourBaseTargets.addValue(targetLoc, value);
									}
									else
									{
										ourSecondaryTargets.addValue(targetLoc, value);
									}

									// Stops after the first reachable fleet, so each location is
									// valued once.
									break;

								}
							}
							world.getReadLock().unlock();
						}
					}
				}

				// our locations reachable by at least one hostile fleet

				enemyBaseTargets = new Valuator<Location>();
				enemySecondaryTargets = new Valuator<Location>();

				for (Location targetLoc : world.getLocations())
				{
					Faction owner = targetLoc.getOwner();

					if (owner != null && !targetLoc.isInactive())
					{
						if (owner == faction)
						{
							world.getReadLock().lock();
							for (Fleet f : world.getFleets())
							{
								Faction fleetOwner = f.getOwner();

								if (fleetOwner.isHostileTo(faction))
								{
									Location fleetLoc = world.getLocationForFleet(f);
									if (fleetLoc != null)
									{
										NavData nd = calculateNavData(world, fleetOwner, f, false, fleetLoc, targetLoc);

										if (nd == null)
										{
											continue;
										}

										double targetBuildCost = getTotalBuildCost(owner, targetLoc);
										if (targetBuildCost < 1.0)
										{
											targetBuildCost = 1.0;
										}

										double defenderForce = getTotalForceProjection(owner, targetLoc);

										if (defenderForce < 1.0)
										{
											defenderForce = 1.0;
										}

										double value = (targetBuildCost / defenderForce);

										if (targetLoc.getStaticUnits().size() > 0)
										{
											enemyBaseTargets.addValue(targetLoc, value);
										}
										else
										{
											enemySecondaryTargets.addValue(targetLoc, value);
										}

									}
									else
									{
										// A hostile fleet in transit counts only when its transit
										// is locked onto this location.
										Transit t = world.getTransitForFleet(f);
										if (t == null || !t.isLocked())
										{
											continue;
										}

										Location dest = t.getDestination();
										if (dest != targetLoc)
										{
											continue;
										}

										double targetBuildCost = getTotalBuildCost(owner, targetLoc);
										if (targetBuildCost < 1.0)
										{
											targetBuildCost = 1.0;
										}

										double defenderForce = getTotalForceProjection(owner, targetLoc);

										if (defenderForce < 1.0)
										{
											defenderForce = 1.0;
										}

										// fleets already in transit towards the location weigh more
										double value = (targetBuildCost / defenderForce) * 1.25;

										if (targetLoc.getStaticUnits().size() > 0)
										{
											enemyBaseTargets.addValue(targetLoc, value);
										}
										else
										{
											enemySecondaryTargets.addValue(targetLoc, value);
										}

									}

									break;

								}
							}
							world.getReadLock().unlock();
						}
					}
				}
			}

			world.getReadLock().lock();
			// Our locations targeted by hostile transits.
			Set<Location> threatened = new HashSet<Location>();

			for (Transit t : world.getTransits())
			{
				if (t.getOwner().isHostileTo(faction))
				{
					if (t.getDestination().getOwner() == faction)
					{
						threatened.add(t.getDestination());
					}
				}
			}
			world.getReadLock().unlock();

			int ourNumberOfShips = 0;

			for (Fleet f : world.getFleets())
			{
				if (f.getOwner() == faction)
				{
					ourNumberOfShips += f.getUnits().size();
				}
			}

			int ourNumberOfColonies = 0;

			for (Location l : world.getLocations())
			{
				if (l.getOwner() == faction)
				{
					ourNumberOfColonies++;
				}
			}

			double urgencyFleetBuildup = 0.0;

			if (enemyTotalFleetStrength > 0.0 && myTotalFleetStrength > 0.0)
			{
				// 0.5 minus half the normalised difference equals the enemy's share of total
				// strength. Example: our 300 against their 100 gives 0.25; the floor of 0.15 keeps
				// some ship building.
				double strengthDifferential = (myTotalFleetStrength - enemyTotalFleetStrength)
						/ (myTotalFleetStrength + enemyTotalFleetStrength);

				urgencyFleetBuildup = 0.5 - strengthDifferential / 2.0;
			}
			else if (enemyTotalFleetStrength > 0.0)
			{
				urgencyFleetBuildup = 1.0;
			}

			if (urgencyFleetBuildup > 1.0)
			{
				urgencyFleetBuildup = 1.0;
			}

			if (urgencyFleetBuildup < 0.15)
			{
				urgencyFleetBuildup = 0.15; // the AI always builds at least some warships
			}

			budgetUrgency.addValue(BudgetPriority.FLEETBUILDUP, urgencyFleetBuildup);

			if (reconsiderPlan)
			{
				double currentFleetCondition = 0.0;
				double maxFleetCondition = 0.0;

				world.getReadLock().lock();
				// Sums condition over every fleet in the world, with structure counted twice.
				// Repair priority is three times the damaged share, clamped to 0..1: 80% condition
				// gives 0.6.
				for (Fleet f : world.getFleets())
				{
					for (Unit u : f.getUnits())
					{
						currentFleetCondition += u.getCurrentArmor() + (u.getCurrentStructure() * 2.0);
						maxFleetCondition += u.getMaxArmor() + (u.getMaxStructure() * 2.0);
					}
				}
				world.getReadLock().unlock();

				if (maxFleetCondition > 0.0)
				{
					double priority = (1.0 - currentFleetCondition / maxFleetCondition) * 3.0;
					if (priority > 1.0)
					{
						priority = 1.0;
					}
					else if (priority < 0.0)
					{
						priority = 0.0;
					}

					budgetUrgency.addValue(BudgetPriority.REPAIR, priority);
				}
			}

			double humanSecrecyPenalty;

			humanSecrecyPenalty = 0.0;

			// Hidden enemies cap spendable production: secrecy 0.5 limits it to 55% of total
			// output.
			if (getPrimaryEnemy() != null)
			{
				humanSecrecyPenalty = (0.9 * getPrimaryEnemy().getSecrecy());
			}

			world.getReadLock().lock();
			totalProd = faction.getTotalIndustryBudget();
			totalProdWithOutposts = totalProd + getTotalOutpostProduction();

			upkeepProd = getUpkeepProd();
			availableProd = totalProd - upkeepProd;

			double prodCap = totalProd * (1.0 - humanSecrecyPenalty);

			if (availableProd > prodCap)
			{
				availableProd = prodCap;
			}

			world.getReadLock().unlock();

			double expansion = 0.30;
			double fortify = 0.225;
			double newbase = 0.10;

			// scale priorities down when upkeep eats more than half of the production

			double upkeepShare = upkeepProd / totalProd;

			// Above half of production going to upkeep, building priorities shrink by 4 * (0.75 -
			// share): a 0.6 share leaves 60%, and 0.75 or more stops them.
			if (upkeepShare > 0.5)
			{
				double multiplier = 0.75 - upkeepShare;
				multiplier *= 4.0;

				if (multiplier < 0.0)
				{
					multiplier = 0.0;
				}
				else if (multiplier > 1.0)
				{
					multiplier = 1.0;
				}

				expansion *= multiplier;
				fortify *= multiplier;
				newbase *= multiplier;
			}

			// Design reform (at least 0.1) scales expansion and new bases; recklessness (capped at
			// 0.9) lowers fortification.
			double designReform = faction.getDoubleFactionVar(VAR_DESIGN_REFORM, 1.0);
			if (designReform < 0.1)
			{
				designReform = 0.1;
			}

			double recklessness = faction.getDoubleFactionVar(VAR_RECKLESS, 0.0);
			if (recklessness > 0.9)
			{
				recklessness = 0.9;
			}

			expansion *= designReform;
			fortify *= 1.0 - recklessness;
			newbase *= designReform;

			budgetUrgency.addValue(BudgetPriority.EXPANSION, expansion);
			budgetUrgency.addValue(BudgetPriority.FORTIFY, fortify);
			budgetUrgency.addValue(BudgetPriority.NEWBASE, newbase);

			// A small economy raises expansion to at least 0.5 plus 0.03 per point below 60, at
			// most 0.8: output 55 gives 0.65.
			if (totalProdWithOutposts <= 60.0)
			{
				double value = 0.50 + (60 - totalProdWithOutposts) * 0.03;
				if (value > 0.8)
				{
					value = 0.8;
				}
				budgetUrgency.setValueMinimum(BudgetPriority.EXPANSION, value); // the lower our production, the more we expand
			}

			moveUrgency.addValue(MovePriority.ATTACKCONQUEST, 0.55);
			moveUrgency.addValue(MovePriority.ATTACKDISRUPT, 0.10);
			moveUrgency.addValue(MovePriority.DEFENSIVE, 0.38);

			// keep a minimum pool of unassigned officers
			while (faction.getUnassignedCharacters().size() < 10)
			{
				world.getWriteLock().lock();
				OfficerChar.generateDraft(world, faction);
				world.getWriteLock().unlock();
			}

			// Training urgency grows as the pool falls short of 30: 12 unassigned officers give
			// 0.05 + 18 / 60 = 0.35.
			int missingOfficers = 30 - faction.getUnassignedCharacters().size();
			if (missingOfficers < 0)
			{
				missingOfficers = 0;
			}
			double trainingNeed = 0.05 + (missingOfficers / 60.0);
			budgetUrgency.addValue(BudgetPriority.TRAINING, trainingNeed);

			// When idle, picks research at random weighted toward the best value per cost, with
			// exponent 1.7.
			if (faction.getResearchTech() == null)
			{
				Valuator<Tech> techs = new Valuator<Tech>();

				for (Tech t : DefinitionLoader.getInstance().getTechs())
				{
					if (!faction.getKnownTechs().contains(t) && faction.canResearch(t))
					{
						double benefit = getTechValue(t);
						double currentValue = benefit / t.getCost();
						techs.addValue(t, currentValue);
					}
				}

				Tech bestTech = techs.drawPowerWeightedPick(1.7);

				if (bestTech != null)
				{
					faction.setResearchTech(bestTech);
					faction.setResearchProgress(0.0);
				}
			}

			if (faction.getResearchTech() != null)
			{
				double resPriority = 0.40;
				resPriority *= (1.0 - enemySecrecy);

				budgetUrgency.addValue(BudgetPriority.RESEARCH, resPriority);
			}

			// Strategies change only on replan ticks; in between, production keeps using the last
			// plan's priorities, while the daily budget reads this tick's research urgency.
			if (reconsiderPlan)
			{
				budgetStrategy = budgetUrgency;
				moveStrategy = moveUrgency;
			}

			/*
			 * free officer promotions
			 */

			for (OfficerChar oc : faction.getCharacters())
			{
				if (oc.allowsFreePromotion())
				{
					oc.promote();
				}
			}

			for (Fleet fleet : world.getFleets())
			{
				// fill out charslots

				if (fleet.getOwner() == faction)
				{
					// Slots are filled only for fleets sitting at a location, not for those in
					// transit.
					Location loc = world.getLocationForFleet(fleet);
					if (loc != null)
					{
						OfficerChar oc = fleet.getCharacter(Ship.Slot.ADMIRAL);
						if (oc == null)
						{
							fillSlot(faction, fleet, null, Ship.Slot.ADMIRAL, null);
						}

						for (Unit u : fleet.getUnits())
						{
							if (u instanceof Ship)
							{
								Ship s = (Ship)u;
								for (Ship.Slot slot : s.getType().getSlots())
								{
									oc = s.getCharacter(slot);
									if (oc == null)
									{
										fillSlot(faction, fleet, s, slot, null);
									}
								}
							}
						}
					}
				}
			}

			for (Location loc : world.getLocations())
			{
				if (loc.getOwner() == faction)
				{
					OfficerChar oc = loc.getCharacter(Ship.Slot.BASECOMMANDER);
					if (oc == null)
					{
						fillSlot(faction, null, null, Ship.Slot.BASECOMMANDER, loc);
					}
				}
			}

			/*
			 * crew assignment for fleets
			 */

			for (Fleet fleet : world.getFleets())
			{
				if (fleet.getOwner() == faction)
				{
					Location loc = world.getLocationForFleet(fleet);
					if (loc != null)
					{
						// Crew is topped up only where the location offers the global crew pool.
						if (loc.hasGlobalCrewPool() == true)
						{
							for (Unit u : fleet.getUnits())
							{
								if (u instanceof Ship)
								{
									Ship s = (Ship)u;

									assignShipCrew(s);
								}
							}
						}
					}
				}
			}

			if (beforeNewDay)
			{
				// Budgets are floored at 1 so the split below never works with zero needs.
				double repairBudget = faction.getDailyFleetRepairNeed();

				if (repairBudget < 1.0)
				{
					repairBudget = 1.0;
				}

				double resupplyBudget = faction.getDailyFleetResupplyNeed().get(null);

				if (resupplyBudget < 1.0)
				{
					resupplyBudget = 1.0;
				}

				// repair and resupply together may take at most this share of the available production
				double maxSupplyFactor = 0.40;

				double researchFactor = 0.25;

				if (researchFactor > budgetUrgency.getTotalValue(BudgetPriority.RESEARCH))
				{
					researchFactor = budgetUrgency.getTotalValue(BudgetPriority.RESEARCH);
				}
				double recruitFactor = 0.15;

				if (availableProd > 0.0)
				{
					// Research takes up to 25% (less if research urgency is lower) and recruitment
					// 15%, capped at 400. Repair and resupply may then use at most 40% of what
					// remains.
					double researchBudget = (researchFactor * availableProd);
					double recruitBudget = (recruitFactor * availableProd);

					if (recruitBudget > 400.0)
					{
						recruitBudget = 400.0;
					}

					availableProd -= (researchBudget + recruitBudget);

					// An overshoot is cut 70/30 in proportion to each need. Example: with 600 left
					// the cap is 240; repair 300 and resupply 100 overshoot by 160, so repair
					// loses 210 / 240 * 160 = 140 and resupply 30 / 240 * 160 = 20, leaving 160 +
					// 80 = 240.
					if ((repairBudget + resupplyBudget) / availableProd > maxSupplyFactor)
					{
						double missingBudget = (repairBudget + resupplyBudget) - (maxSupplyFactor * availableProd);

						double repairCutPriority = 0.7;
						double resupplyCutPriority = 0.3;

						double adaptiveSupplySum = ((repairCutPriority * repairBudget) + (resupplyCutPriority * resupplyBudget));

						repairBudget -= (repairBudget * repairCutPriority / adaptiveSupplySum) * missingBudget;

						if (repairBudget >= 0.0)
						{
							resupplyBudget -= (resupplyBudget * resupplyCutPriority / adaptiveSupplySum) * missingBudget;
						}
						else
						{
							// When the cut would drive repair below zero, repair is dropped and
							// resupply alone is capped at 40%.
							repairBudget = 0.0;
							if (resupplyBudget > (maxSupplyFactor * availableProd))
							{
								resupplyBudget = (maxSupplyFactor * availableProd);
							}
						}

					}

					// Production receives what is left after all other budgets.
					availableProd -= (repairBudget + resupplyBudget);

					faction.setBudget(Faction.Budget.PRODUCTION, availableProd);
					faction.setBudget(Faction.Budget.RECRUITMENT, recruitBudget);
					faction.setBudget(Faction.Budget.REPAIR, repairBudget);
					faction.setBudget(Faction.Budget.RESEARCH, researchBudget);
					faction.setBudget(Faction.Budget.RESUPPLY, resupplyBudget);

					faction.capBudgets(false);
				}
				else
				{
					log.warn("Too much upkeep! AI can't handle this yet...");
				}
			}

			/*
			 * production queueing; locations without a pick are blocked for 72 hours
			 */

			for (Location l : world.getLocations())
			{
				// Only idle owned locations that appear in the build manager are considered; a
				// blocked location waits until its unblock date has passed.
				if (l.getOwner() == faction && l.showInBuildManager() && l.getProductionUnit() == null)
				{
					boolean run = true;
					if (buildBlock.containsKey(l))
					{
						Calendar unblockTime = buildBlock.get(l);
						if (world.getWorldDate().before(unblockTime))
						{
							run = false;
						}
						else
						{
							buildBlock.remove(l);
						}
					}

					if (run)
					{
						double output = l.getHourlyProductionOutput();

						if (output > 0)
						{
							Unit newUnit = selectProductionUnit(l);
							if (newUnit != null)
							{
								l.addToProductionQueue(newUnit, true);
								updateBuildCounter(l, newUnit);
								// Refreshes our fleet figures right away, so the next location
								// sees the queued ship in the tonnage and FTL checks.
								recalculateFleetStats(totalFleetStrength);
							}
							else
							{
								Calendar unblockDate = (Calendar)world.getWorldDate().clone();
								unblockDate.add(Calendar.HOUR_OF_DAY, 72);
								buildBlock.put(l, unblockDate);
							}
						}
					}
				}
			}

			/*
			 *
			 * SETTING UP AND COMPOSING TASKFORCES FOR OUR OFFENSIVES
			 *
			 */

			if (reconsiderPlan || reconsiderTfs)
			{
				// cleanup taskforce

				List<TaskForce> toReset = new LinkedList<TaskForce>();

				// Drops fleets that no longer exist; emptied task forces are reset after the loop
				// so the set is not changed while being iterated.
				for (TaskForce tf : taskForces)
				{
					Iterator<Fleet> it = tf.getFleets().iterator();
					while (it.hasNext())
					{
						Fleet f = it.next();
						if (world.getFleets().contains(f) == false)
						{
							it.remove();
						}
					}

					if (tf.getFleets().size() == 0)
					{
						toReset.add(tf);
					}
				}

				for (TaskForce tf : toReset)
				{
					resetTf(tf);
				}
				toReset.clear();

				Set<Fleet> unassignedFleets = new HashSet<Fleet>();

				// The read lock stays held through candidate gathering and is released after the
				// task-force limit is read.
				world.getReadLock().lock();
				for (Fleet f : world.getFleets())
				{
					if (f.getOwner() == faction && f.getUnits().size() > 0)
					{
						unassignedFleets.add(f);
					}
				}

				// remove fleets already in task forces

				boolean hasPrimary = false;

				for (TaskForce tf : taskForces)
				{
					if (tf.isPrimaryAttack() == true)
					{
						hasPrimary = true;
					}

					for (Fleet f : tf.getFleets())
					{
						unassignedFleets.remove(f);
					}
				}

				double unassignedStrength = 0.0;
				for (Fleet f : unassignedFleets)
				{
					unassignedStrength += getFleetOffenseRating(f);
				}

				// Recklessness is clamped to 0..1 here. At 0.4, the minimum odds are 0.45 and the
				// good odds 1.55.
				recklessness = 0.0;
				if (faction.getFactionVars().containsKey(VAR_RECKLESS))
				{
					recklessness = Double.valueOf(faction.getFactionVars().get(VAR_RECKLESS));
				}

				// safety checks

				if (recklessness < 0.0)
				{
					recklessness = 0.0;
				}
				else if (recklessness > 1.0)
				{
					recklessness = 1.0;
				}

				double minOdds ;
				double goodOdds ;
				double maxOdds ;

				minOdds = (0.75 * (1.0 - recklessness));
				goodOdds = 1.75 - (recklessness * 0.5);
				maxOdds = 2.5;

				Valuator<Location> locPayoffVsDefenseVal = new Valuator<Location>();

				// One payoff score per location: hostile bases weighted by conquest, other hostile
				// locations by disruption, and our threatened locations by defence urgency.
				locPayoffVsDefenseVal.addAll(ourBaseTargets, moveStrategy.getTotalValue(MovePriority.ATTACKCONQUEST));
				locPayoffVsDefenseVal.addAll(ourSecondaryTargets, moveStrategy.getTotalValue(MovePriority.ATTACKDISRUPT));

				locPayoffVsDefenseVal.addAll(enemyBaseTargets, moveStrategy.getTotalValue(MovePriority.DEFENSIVE));

				List<Location> candidates = new ArrayList<Location>();
				List<Location> candidatesIncludingTfs = new ArrayList<Location>();
				for (Location l : locPayoffVsDefenseVal.getKeys())
				{
					String key = VARPREFIX_BLOCKATTACKLOCATION + String.valueOf(l.getId());

					// Locations with a block-attack variable are left out entirely. Those already
					// targeted by a task force stay in candidatesIncludingTfs, so the retarget
					// step does not pull their task forces away.
					if (!faction.getFactionVars().containsKey(key))
					{
						boolean hasTf = false;

						for (TaskForce tf : getTaskForces())
						{
							if (tf.getGoalDestination() == l)
							{
								hasTf = true;
								break;
							}
						}

						if (!hasTf)
						{
							candidates.add(l);
						}

						candidatesIncludingTfs.add(l);
					}
				}

				int numCurrentTfs = countOffensiveTaskforces(getTaskForces());

				// Offensive task-force limit from the difficulty, overridden by the faction
				// variable; a negative value means no limit.
				int tfLimit = world.getDifficulty().getDefaultTaskForceLimit();

				if (faction.getFactionVars().containsKey(VAR_TFLIMIT))
				{
					tfLimit = Integer.valueOf(faction.getFactionVars().get(VAR_TFLIMIT));
				}

				world.getReadLock().unlock();

				Valuator<Valuator<TargetSelection>> allCombosGood = new Valuator<Valuator<TargetSelection>>();
				Valuator<Valuator<TargetSelection>> allCombosMin = new Valuator<Valuator<TargetSelection>>();

				if (!candidates.isEmpty())
				{
					log.debug("Initial candidate list size: " + candidates.size());

					Map<Location, TargetSelection> tsCacheGood = new HashMap<Location, TargetSelection>();
					Map<Location, TargetSelection> tsCacheMin = new HashMap<Location, TargetSelection>();

					world.getReadLock().lock();
					for (int j = 0; j < candidates.size(); j++)
					{
						Location loc = candidates.get(j);

						TargetSelection tsGood = getTargetSelection(locPayoffVsDefenseVal, loc, goodOdds);
						tsCacheGood.put(loc, tsGood);

						TargetSelection tsMin = getTargetSelection(locPayoffVsDefenseVal, loc, minOdds);
						tsCacheMin.put(loc, tsMin);
					}
					world.getReadLock().unlock();

					Iterator<Location> it = candidates.iterator();
					while (it.hasNext())
					{
						Location loc = it.next();

						TargetSelection tsMin = tsCacheMin.get(loc);
						TargetSelection tsGood = tsCacheGood.get(loc);

						// Prunes targets that need more than all free fleets even at minimum odds,
						// targets needing nothing at good odds, and zero-payoff targets. Foreign
						// targets always need at least the good odds, so the second test only
						// removes our own locations.
						if (tsMin.getRequiredStrength() > unassignedStrength)
						{
							log.debug("Removing impossible: " + loc.getLabel());
							it.remove();
							continue;
						}

						if (tsGood.getRequiredStrength() <= 0.0)
						{
							log.debug("Removing no help needed: " + loc.getLabel());
							it.remove();
							continue;
						}

						if (tsMin.getBenefit() <= 0.0)
						{
							log.debug("Removing zero payoff: " + loc.getLabel());
							it.remove();
							continue;
						}
					}
					log.debug("Pruned candidate list size: " + candidates.size());

					// limit candidates to keep the combination count manageable
					int maxSize = 10;
					// Caps the list at 10 because every subset is evaluated below, up to 1023 of
					// them.
					if (candidates.size() > maxSize)
					{
						Valuator<Location> payoffRatios = new Valuator<Location>();
						for (int j = 0; j < candidates.size(); j++)
						{
							Location loc = candidates.get(j);
							TargetSelection tsGood = tsCacheGood.get(loc);

							double ratio = tsGood.getBenefit() / tsGood.getRequiredStrength();
							payoffRatios.addValue(loc, ratio);
						}

						// half the spots go to the best payoff ratios, the rest are drawn randomly

						List<Location> newCandidates = new LinkedList<Location>();

						double biggestCost = 0.0;
						// Half the places go to the best payoff ratios. The rest are random draws
						// kept only if, together with the costliest top pick, they fit within free
						// strength; a rejected draw is still removed.
						for (int i = 0; i < (maxSize / 2); i++)
						{
							Location loc = payoffRatios.getTopKey();
							TargetSelection tsGood = tsCacheGood.get(loc);
							double cost = tsGood.getRequiredStrength();

							if (cost > biggestCost)
							{
								biggestCost = cost;
							}

							newCandidates.add(loc);
							payoffRatios.deleteKey(loc);
						}

						for (int i = newCandidates.size(); i < maxSize; i++)
						{
							Location loc = payoffRatios.drawPowerWeightedPick(1.1);
							TargetSelection tsGood = tsCacheGood.get(loc);
							double cost = tsGood.getRequiredStrength();

							if ((biggestCost + cost) < unassignedStrength)
							{
								newCandidates.add(loc);
								payoffRatios.deleteKey(loc);
							}
							else
							{
								payoffRatios.deleteKey(loc);
							}
						}

						// Any places still open are filled from the front of the pruned list.
						while (newCandidates.size() < maxSize && !candidates.isEmpty())
						{
							Location loc = candidates.get(0);
							newCandidates.add(loc);
							candidates.remove(0);
						}

						candidates = newCandidates;
					}
					log.debug("Final candidate list size: " + candidates.size());

					// evaluate every combination of candidate targets

					int size = candidates.size();

					// Each bit of i selects candidates.get(j); starting at 1 skips the empty plan.
					for (int i = 1; i < (1 << size); i++)
					{
						int numBitsOffense = 0;

						Valuator<TargetSelection> selectedLocsGood = new Valuator<TargetSelection>();
						Valuator<TargetSelection> selectedLocsMin = new Valuator<TargetSelection>();

						double totalPlanCostGoodOdds = 0.0;
						double totalPlanCostMinOdds = 0.0;
						double totalPlanBenefit = 0.0;

						for (int j = 0; j < size; j++)
						{
							if ((i & (1 << j)) != 0)
							{
								Location loc = candidates.get(j);
								if (loc.getOwner() != faction)
								{
									numBitsOffense++;
								}

								TargetSelection tsGood = tsCacheGood.get(loc);

								totalPlanBenefit += tsGood.getBenefit();
								totalPlanCostGoodOdds += tsGood.getRequiredStrength();

								selectedLocsGood.addValue(tsGood, tsGood.getBenefit() / tsGood.getRequiredStrength());

								TargetSelection tsMin = tsCacheMin.get(loc);
								totalPlanCostMinOdds += tsMin.getRequiredStrength();
								selectedLocsMin.addValue(tsMin, tsMin.getBenefit() / tsMin.getRequiredStrength());

								// Stops adding targets once the minimum-odds cost exceeds free
								// strength; such a plan then fails the minimum-odds check below.
								if (totalPlanCostMinOdds > unassignedStrength)
								{
									break;
								}
							}
						}

						int totalTfs = numBitsOffense + numCurrentTfs;

						// A plan is kept only if its offensive targets plus the existing offensive
						// task forces stay strictly below the limit, and its total cost fits
						// within free strength.
						if (tfLimit < 0 || tfLimit > totalTfs)
						{
							if (totalPlanCostGoodOdds < unassignedStrength && totalPlanBenefit > 0.0)
							{
								allCombosGood.addValue(selectedLocsGood, totalPlanBenefit);
							}

							if (totalPlanCostMinOdds < unassignedStrength && totalPlanBenefit > 0.0)
							{
								allCombosMin.addValue(selectedLocsMin, totalPlanBenefit);
							}
						}
					}
				}

				log.debug("XXXXXX: attack plan dump follows");

				Valuator<Valuator<TargetSelection>> allCombos;
				boolean attackPlanMinimalOddsMode;

				// Good-odds plans are preferred; minimum-odds plans are used only when no good one
				// exists. With neither, allCombos is empty and chosenAttackPlan is null.
				if (allCombosGood.size() > 0 || allCombosMin.size() == 0)
				{
					allCombos = allCombosGood;
					attackPlanMinimalOddsMode = false;
				}
				else
				{
					allCombos = allCombosMin;
					attackPlanMinimalOddsMode = true;
				}

				if (attackPlanMinimalOddsMode)
				{
					log.debug("(MINIMAL ODDS MODE)");
				}

				for (Valuator<TargetSelection> tsv : allCombos.getReverseSortedKeys())
				{
					StringBuilder sb = new StringBuilder();

					for (TargetSelection ts : tsv.getReverseSortedKeys())
					{
						if (sb.length() > 0)
						{
							sb.append(", ");
						}
						sb.append(ts.getLocation().getLabel());
					}
					sb.append(": ");
					sb.append(Util.df2.format(allCombos.getTotalValue(tsv)));
					log.debug(sb.toString());
				}

				Valuator<TargetSelection> chosenAttackPlan = allCombos.getTopKey();

				/*
				 * dissolve task forces still in the ASSIGNFLEETS stage
				 */

				for (TaskForce tf : taskForces)
				{
					// Task forces still gathering fleets are dissolved on every reconsideration,
					// so their fleets return to the pool and are reassigned by the new plan.
					if (tf.getStage() == TfStage.ASSIGNFLEETS)
					{
						log.debug(" - Dissolving incomplete taskforce to " + tf.getGoalDestination().getLabel());

						for (Fleet f : tf.getFleets())
						{
							unassignedFleets.add(f);
							unassignedStrength += getFleetOffenseRating(f);
						}

						toReset.add(tf);
					}
				}

				for (TaskForce tf : toReset)
				{
					resetTf(tf);
				}
				toReset.clear();

				numCurrentTfs = countOffensiveTaskforces(getTaskForces());

				if ((tfLimit < 0 || tfLimit > numCurrentTfs) && chosenAttackPlan != null)
				{
					// Targets come in descending payoff ratio, and each is created only if free
					// strength alone could meet it.
					for (TargetSelection ts : chosenAttackPlan.getReverseSortedKeys())
					{
						// check for strength requirements

						if (unassignedStrength >= ts.getRequiredStrength())
						{
							Location target = ts.getLocation();

							log.debug(" - Creating new taskforce headed for " + target.getLabel());

							TfGoal goal;
							if (target.getOwner() == faction)
							{
								goal = TfGoal.BASEDEFENSE;
							}
							else if (target.getStaticUnits().size() > 0)
							{
								goal = TfGoal.ATTACKCONQUEST;
							}
							else
							{
								goal = TfGoal.ATTACKDISRUPT;
							}

							// Removed from candidates so the retarget step cannot send another
							// task force there.
							candidates.remove(target);

							// fishbowl worlds get no offensive task forces
							if (world.getFishbowl() && (goal == TfGoal.ATTACKCONQUEST || goal == TfGoal.ATTACKDISRUPT))
							{
								continue;
							}

							TaskForce tf = new TaskForce(goal, target, ts);
							taskForces.add(tf);

							numCurrentTfs = countOffensiveTaskforces(getTaskForces());

							// Stops once the offensive limit is reached; defence task forces do
							// not count.
							if (tfLimit >= 0 && tfLimit <= numCurrentTfs)
							{
								break;
							}
						}
					}
				}

				// assign unassigned fleets to task forces until the required strength is reached

				for (TaskForce tf : taskForces)
				{
					// Adds FTL-capable, long-range fleets with positive strength, in set order,
					// until the required strength is met. This is done only if the task force plus
					// all free fleets exceed the requirement. More than 1.25 times the requirement
					// is trimmed below.
					if (tf.getStage() == TfStage.ASSIGNFLEETS)
					{
						if (tf.getTargetSelection() != null)
						{
							double tfStr = 0.0;

							for (Fleet f : tf.getFleets())
							{
								tfStr += getFleetOffenseRating(f);
							}

							Location goalDestination = tf.getGoalDestination();
							double requiredStrength = tf.getTargetSelection().getRequiredStrength();
							double maxStrength = requiredStrength * 1.25;
							double myStr = tfStr + unassignedStrength;

							if (myStr > requiredStrength)
							{
								log.debug("Possible TF strength factor: " + Util.df2.format(myStr / requiredStrength));

								boolean happy = false;

								Iterator<Fleet> it = unassignedFleets.iterator();

								while (it.hasNext())
								{
									Fleet f = it.next();

									if (tfStr >= requiredStrength)
									{
										break;
									}

									double fStr = getFleetOffenseRating(f);

									if (fStr > 0 && f.isFTLCapable() && f.isLongRangeCapable())
									{
										log.debug("Adding fleet to TF: " + f.getName());

										tf.getFleets().add(f);
										it.remove();
										tfStr += fStr;

										unassignedStrength -= fStr;
									}
								}

								// split off excess strength into new fleets

								if (tfStr > maxStrength)
								{
									world.getWriteLock().lock();
									boolean changes = false;

									// Surplus is trimmed in getSortedKeys order. A whole fleet
									// weaker than the remaining excess leaves the task force but
									// does not rejoin this tick's free pool. A stronger fleet
									// sheds single ships weaker than the excess over the bare
									// requirement.
									Valuator<Fleet> val = new Valuator<Fleet>();

									for (Fleet f : tf.getFleets())
									{
										val.addValue(f, getFleetOffenseRating(f));
									}

									double overstrength = tfStr - maxStrength;
									double peakOverstrength = tfStr - requiredStrength;

									for (Fleet f : val.getSortedKeys())
									{
										double str = val.getTotalValue(f);
										// A ship may leave only if what its departure adds to the
										// fleet's FTL balance stays below the spare capacity.
										// Example: capacity 1000 and mass 800 leave 200 spare; a
										// 100-ton ship without FTL gives -100 and leaves (spare
										// becomes 300), while one carrying 500 capacity at 150
										// tons gives 350 and stays.
										double fleetSpareFtl = f.getFleetFTLCapacity() - f.getFleetMass();

										if (str < overstrength)
										{
											tf.getFleets().remove(f);
											tfStr -= str;
											overstrength -= str;
											peakOverstrength -= str;

											continue;
										}

										Location loc = world.getLocationForFleet(f);

										if (loc != null)
										{
											List<Ship> newGroup = new LinkedList<Ship>();

											for (Unit u : f.getUnits())
											{
												if (u instanceof Ship == false)
												{
													continue;
												}

												Ship s = (Ship)u;

												double shipStr = getShipOffenseRating(s, false);

												if (shipStr < peakOverstrength)
												{
													double shipFtlDifference = 0.0;

													// ships may only leave if the remaining fleet keeps enough FTL capacity

													if (s.getFtl() != null)
													{
														Module m = s.getFtl();
														double capacity = m.getCurrentTransportCapacity(null);
														double mass = s.getCurrentMass();
														shipFtlDifference = capacity - mass;
													}
													else
													{
														shipFtlDifference = -s.getCurrentMass();
													}

													if (shipFtlDifference < fleetSpareFtl)
													{
														newGroup.add(s);

														str -= shipStr;
														overstrength -= shipStr;
														peakOverstrength -= shipStr;

														fleetSpareFtl -= shipFtlDifference;
													}
												}

												if (overstrength < 0)
												{
													break;
												}
											}

											if (!newGroup.isEmpty())
											{
												log.debug("Splitting " + newGroup.size() + " ships into new fleet at " + loc.getLabel());

												// The split-off fleet gets a name and an admiral but
												// joins no task force, so it is free for the next
												// reconsideration.
												Fleet newFleet = new Fleet(world, faction);
												newFleet.setName(NameGenerator.getInstance().getRandomFleetName());
												loc.addFleet(newFleet);
												world.addFleet(newFleet);

												for (Ship s : newGroup)
												{
													newFleet.addUnit(s);
													f.removeUnit(s);
												}

												fillSlot(faction, newFleet, null, Ship.Slot.ADMIRAL, null);

												changes = true;
											}

											if (overstrength < 0)
											{
												break;
											}
										}
									}

									if (changes)
									{
										// Removes fleets emptied by the split and tells the
										// strategic view to refresh.
										world.purgeEmptyFleets(null);
										mode.notifyAiFleetReorg();
									}

									world.getWriteLock().unlock();
								}

								// A task force that reached its strength closes; one that did not
								// stays in ASSIGNFLEETS and is dissolved at the next
								// reconsideration.
								if (tf.getFleets().size() > 0 && tfStr >= requiredStrength && tfStr > 0)
								{
									happy = true;
								}

								// close it
								if (happy == true)
								{
									log.debug("Closeout");
									tf.setStage(TfStage.REGROUP);

									// a single fleet doesn't need to regroup
									if (tf.getFleets().size() == 1)
									{
										tf.setStage(TfStage.ATTACKGOAL);
									}
								}
							}
							else
							{
								log.debug("Possible TF odds too bad: " + Util.df2.format(myStr / requiredStrength));
							}

						}
					}
				}

				// retarget task forces whose goal is no longer a candidate

				for (TaskForce tf : taskForces)
				{
					// A task force whose goal is no longer a candidate takes the best-ratio
					// remaining candidate its current strength can handle, good odds first; with
					// no match it keeps its goal.
					if (tf.getStage().allowRetarget())
					{
						Location currentTarget = tf.getGoalDestination();
						boolean retarget = false;

						if (!candidatesIncludingTfs.contains(currentTarget))
						{
							retarget = true;
						}

						if (retarget)
						{
							double myStrength = 0.0;

							for (Fleet f : tf.getFleets())
							{
								myStrength += getFleetOffenseRating(f);
							}

							Valuator<TargetSelection> retargetGood = new Valuator<TargetSelection>();
							Valuator<TargetSelection> retargetMin = new Valuator<TargetSelection>();

							for (Location loc : candidates)
							{
								TargetSelection tsGood = getTargetSelection(locPayoffVsDefenseVal, loc, goodOdds);

								if (myStrength >= tsGood.getRequiredStrength())
								{
									if (tsGood.getBenefit() > 0.0)
									{
										retargetGood.addValue(tsGood, tsGood.getBenefit() / tsGood.getRequiredStrength());
									}
								}

								TargetSelection tsMin = getTargetSelection(locPayoffVsDefenseVal, loc, minOdds);

								if (myStrength >= tsMin.getRequiredStrength())
								{
									if (tsMin.getBenefit() > 0.0)
									{
										retargetMin.addValue(tsMin, tsMin.getBenefit() / tsMin.getRequiredStrength());
									}
								}
							}

							TargetSelection ts = null;

							if (retargetGood.size() > 0)
							{
								ts = retargetGood.getTopKey();
							}
							else if (retargetMin.size() > 0)
							{
								ts = retargetMin.getTopKey();
							}

							if (ts != null)
							{
								Location target = ts.getLocation();

								TfGoal goal;
								if (target.getOwner() == faction)
								{
									goal = TfGoal.BASEDEFENSE;
								}
								else if (target.getStaticUnits().size() > 0)
								{
									goal = TfGoal.ATTACKCONQUEST;
								}
								else
								{
									goal = TfGoal.ATTACKDISRUPT;
								}

								log.debug("Retargetting TF towards " + target.getLabel());

								tf.setGoal(goal);
								tf.setGoalDestination(target);
								tf.setTargetSelection(ts);
							}
						}
					}
				}

				for (TaskForce tf : toReset)
				{
					resetTf(tf);
				}
				toReset.clear();

			}

			List<TaskForce> toReset = new LinkedList<TaskForce>();

			// clean up taskforces that have straggling fleets

			for (TaskForce tf : taskForces)
			{
				// Runs every tick: removes vanished fleets and checks whether an attacking task
				// force has reached its goal.
				Iterator<Fleet> it = tf.getFleets().iterator();
				while (it.hasNext())
				{
					Fleet f = it.next();
					if (world.getFleets().contains(f) == false)
					{
						it.remove();
					}
				}

				if (tf.getFleets().size() == 0)
				{
					toReset.add(tf);
				}
				else
				{
					if (tf.getStage() == TfStage.ATTACKGOAL)
					{
						boolean hasGoal = false;
						Location currentLocation = null;

						for (Fleet f : tf.getFleets())
						{
							currentLocation = world.getLocationForFleet(f);
							if (currentLocation == tf.getGoalDestination())
							{
								hasGoal = true;
								break;
							}
						}

						// At a hostile goal the task force starts bombarding; at a goal that is no
						// longer hostile it has finished and is reset.
						if (hasGoal)
						{
							if (faction.isHostileTo(currentLocation.getOwner()))
							{
								tf.setStage(TfStage.BOMBARDMENT);
							}
							else
							{
								// goal reached and not hostile, the task force is done
								toReset.add(tf);
							}
						}
					}
				}

				if (!toReset.contains(tf))
				{
					if (tf.getStage() == TfStage.REGROUP)
					{
						// Picks a staging point where the route from the task force's farthest
						// fleet plus the route on to the goal is shortest, with the first leg
						// weighted 15% extra. Candidates are supplied base locations holding
						// something non-hostile. Example: 40 h + 60 h scores 106 and beats 20 h +
						// 90 h at 113. The home location is the default.
						if (tf.getStagingPoint() == null)
						{
							// find the supplied staging point with the best weighted travel time to the goal

							Location stPoint = null;
							double bestTotalTime = -1.0;
							double bestFirstLegTime = -1.0;
							double oldWeightedTime = -1.0;

							stPoint = faction.getHomeLocation();

							for (Location loc : world.getLocations())
							{
								if (loc.getOrbit() == null)
								{
									if (localHasNonHostile(world, faction, loc))
									{
										double destResupplyRate = faction.getTotalSupplyEffect(loc);

										if (destResupplyRate > 0.0)
										{
											double maxToPoint = 0.0;
											boolean impossible = false;

											for (Fleet f : tf.getFleets())
											{
												Location fleetLoc = world.getLocationForFleet(f);
												if (fleetLoc == null)
												{
													// A fleet in transit is routed from its transit's
													// destination.
													Transit t = world.getTransitForFleet(f);
													fleetLoc = t.getDestination();
												}

												if (fleetLoc != null)
												{
													NavData nav = calculateNavData(world, faction, f, false, fleetLoc, loc);

													if (nav != null)
													{
														double cost = nav.getCost();

														if (cost > maxToPoint)
														{
															maxToPoint = cost;
														}
													}
													else
													{
														impossible = true;
														break;
													}
												}
												else
												{
													log.debug("TF fleet " + f.getName() + " is neither at location nor in transit, ignoring.");
												}
											}

											if (!impossible)
											{
												NavData nav = calculateNavData(world, faction, null, false, loc, tf.getGoalDestination());

												if (nav != null)
												{
													double costSum = maxToPoint + nav.getCost();

													double newWeightedTime = costSum + (maxToPoint * 0.15);

													if (oldWeightedTime < 0.0 || newWeightedTime < oldWeightedTime)
													{
														bestTotalTime = costSum;
														bestFirstLegTime = maxToPoint;

														oldWeightedTime = bestTotalTime + (bestFirstLegTime * 0.15);
														stPoint = loc;
													}
												}
											}

										}
									}
								}
							}

							// A staging point other than home is refined to the best-defended
							// location around that base.
							if (stPoint != faction.getHomeLocation())
							{
								stPoint = getBestLocalDefensivePosition(stPoint);
							}

							tf.setStagingPoint(stPoint);

							// merge task force fleets that share a location

							Map<Location, List<Fleet>> fleetLocs = new HashMap<Location, List<Fleet>>();

							// Fleets sharing a location are merged into one fleet before
							// regrouping, which replaces them in the task force.
							for (Fleet f : tf.getFleets())
							{
								Location l = world.getLocationForFleet(f);

								if (l != null)
								{
									if (!fleetLocs.containsKey(l))
									{
										fleetLocs.put(l, new LinkedList<Fleet>());
									}

									fleetLocs.get(l).add(f);
								}
							}

							for (Location l : fleetLocs.keySet())
							{
								List<Fleet> localFleets = fleetLocs.get(l);

								if (localFleets.size() > 1)
								{
									world.getWriteLock().lock();
									Fleet tfPremergeFleet = new Fleet(world, faction);
									tfPremergeFleet.setName(NameGenerator.getInstance().getRandomFleetName());
									l.addFleet(tfPremergeFleet);
									world.addFleet(tfPremergeFleet);

									for (Fleet f : localFleets)
									{
										for (Unit u : f.getUnits())
										{
											tfPremergeFleet.addUnit(u);
										}
										f.removeAllUnits();
										tf.getFleets().remove(f);
									}

									tf.getFleets().add(tfPremergeFleet);
									world.purgeEmptyFleets(null);
									mode.notifyAiFleetReorg();
									world.getWriteLock().unlock();
								}
							}

							// Every task-force fleet is ordered to the staging point; these orders
							// stay until the task force attacks or is reset.
							for (Fleet f : tf.getFleets())
							{
								FleetOrder order = new FleetOrder(FleetOrderType.REGROUP, stPoint);
								fleetOrders.put(f.getId(), order);
							}
						}

						if (tf.getStagingPoint() != null)
						{
							boolean allArrived = true;
							Location stPoint = tf.getStagingPoint();

							for (Fleet f : tf.getFleets())
							{
								// When every fleet is at the staging point they merge into one
								// fleet and the attack starts. The emptied fleets stay in the set
								// until the next cleanup finds them gone from the world.
								if (stPoint.getFleets().contains(f) == false)
								{
									allArrived = false;
									break;
								}
							}

							if (allArrived)
							{
								world.getWriteLock().lock();
								Fleet tfFleet = new Fleet(world, faction);
								tfFleet.setName(NameGenerator.getInstance().getRandomFleetName());
								stPoint.addFleet(tfFleet);
								world.addFleet(tfFleet);

								for (Fleet f : tf.getFleets())
								{
									for (Unit u : f.getUnits())
									{
										tfFleet.addUnit(u);
									}
									f.removeAllUnits();
								}

								tf.getFleets().add(tfFleet);
								tf.setStage(TfStage.ATTACKGOAL);

								world.purgeEmptyFleets(null);
								mode.notifyAiFleetReorg();
								world.getWriteLock().unlock();
							}
						}
					}

					if (tf.getStage() == TfStage.ATTACKGOAL)
					{
						// Attack-move orders are reissued every tick and replace the regroup
						// orders.
						Location dest = tf.getGoalDestination();
						for (Fleet f : tf.getFleets())
						{
							FleetOrder order = new FleetOrder(FleetOrderType.ATTACKMOVE, dest);
							fleetOrders.put(f.getId(), order);
						}
					}
				}
			}

			for (TaskForce tf : toReset)
			{
				resetTf(tf);
			}
			toReset.clear();

			if (reconsiderPlan)
			{
				// Orders of vanished fleets are purged only on replan ticks, and before saving.
				cleanupFleetOrders();
			}

			world.getReadLock().lock();
			for (Fleet f : world.getFleets())
			{
				if (f.getOwner() == faction)
				{
					long fleetId = f.getId();

					if (!fleetOrders.containsKey(fleetId))
					{
					}
				}
			}
			world.getReadLock().unlock();

			/*
			 *
			 * FLEET MOVEMENT
			 *
			 */

			Map<Fleet, Location> moveQueue = new HashMap<Fleet, Location>();
			world.getReadLock().lock();
			// Each of our fleets at a location scores possible destinations and moves to the best
			// if it differs from where it is; moves are collected here and started after the read
			// lock is released.
			for (Fleet f : world.getFleets())
			{
				if (f.getOwner() != faction)
				{
					continue;
				}

				Valuator<Location> moveTargets = new Valuator<Location>();

				Location currentLocation = world.getLocationForFleet(f);

				if (currentLocation != null)
				{
					double resupplyRate = f.getOwner().getTotalSupplyEffect(currentLocation);

					// unsupplied fleets want to head for the nearest supply world, more urgently the fewer spare days they have
					if (resupplyRate == 0.0)
					{
						Location dest = Transit.nearestSupplyWorld(world, f, false, false);
						if (dest != null)
						{
							dest = getBestLocalDefensivePosition(dest);

							long distance = Transit.calculateDuration(f, currentLocation, dest);
							long remainingSupplies = f.getRemainingSupplyHours();
							if (remainingSupplies >= distance)
							{
								double spareDays = (double)(remainingSupplies - distance) / 24.0;
								double priority = 1.0 - spareDays * 0.08;
								if (priority > 0.0)
								{
									addMove(f, moveTargets, currentLocation, dest, priority);
								}
							}
						}

					}

					FleetOrder order = fleetOrders.get(f.getId());

					if (order != null)
					{
						Location dest = order.getDestination();
						if (dest != null)
						{
							// The next hop is the second entry of the route; if no route avoids
							// enemy areas, one through them is tried. If that also fails the order
							// is marked FAILED and the fleet stays put.
							Location nextStep = currentLocation;

							if (currentLocation != dest)
							{
								NavData nd = calculateNavData(world, faction, f, false, currentLocation, dest);

								if (nd != null)
								{
									List<Location> navPath = nd.getPath();
									if (navPath.size() > 1)
									{
										nextStep = navPath.get(1);
									}
									else
									{
										log.debug(f.getName() + " already at " + dest.getLabel());
									}
								}
								else
								{
									log.debug("Unable to navigate " + f.getName() + " to " + dest.getLabel() + " without enemy contact, trying alternative.");

									nd = calculateNavData(world, faction, f, true, currentLocation, dest);

									if (nd != null)
									{
										List<Location> navPath = nd.getPath();
										if (navPath.size() > 1)
										{
											nextStep = navPath.get(1);
										}
										else
										{
											log.debug(f.getName() + " already at " + dest.getLabel());
										}
									}
									else
									{
										log.debug("Unable to navigate " + f.getName() + " to " + dest.getLabel() + ".");
										order.setStatus(FleetOrderStatus.FAILED);
									}
								}
							}

							// Within the destination's system the fleet goes straight to it;
							// elsewhere it goes to the best-defended location around the next hop.
							if (nextStep.getBaseLocation() == dest.getBaseLocation())
							{
								nextStep = dest;
							}
							else
							{
								nextStep = getBestLocalDefensivePosition(nextStep);
							}

							// Orders carry 0.95, just under the strongest resupply pull; both add
							// to the same map, so matching destinations combine.
							double priority = 0.95;

							addMove(f, moveTargets, currentLocation, nextStep, priority);
						}
					}

					Location bestLocation = moveTargets.getTopKey();

					if (bestLocation != null && bestLocation != currentLocation)
					{
						// Fleets still carrying the new-ships name get a proper name when they
						// first move.
						if (f.getName().equals(StrategicMode.getNewShipsFleetName()))
						{
							f.setName(NameGenerator.getInstance().getRandomFleetName());
						}

						log.debug("Moving " + f.getName() + " to " + bestLocation.getLabel());
						moveQueue.put(f, bestLocation);
					}
				}
			}
			world.getReadLock().unlock();

			if (!moveQueue.isEmpty())
			{
				// Moves start under the write lock, after every decision was made against the same
				// world state.
				world.getWriteLock().lock();
				for (Fleet f : moveQueue.keySet())
				{
					Location bestLocation = moveQueue.get(f);
					mode.startFleetTransit(f, bestLocation, false);
				}
				world.getWriteLock().unlock();
			}

			// reconsideration completed

			if (reconsiderPlan)
			{
				planAge = 0;
				reconsiderPlan = false;
			}
			reconsiderTfs = false;
		}
		finally
		{
			// Releases every read and write hold this thread still has, so an exception midway
			// through the tick cannot leave the world locked; write holds go first.
			while (world.getLock().getWriteHoldCount() > 0)
			{
				world.getLock().writeLock().unlock();
			}

			while (world.getLock().getReadHoldCount() > 0)
			{
				world.getLock().readLock().unlock();
			}
		}
	}

	public static void assignShipCrew(Ship s)
	{
		// Fills the missing crew from the best quality downward. Example: 12 missing with 4 at
		// quality 5 and 20 at quality 4 takes 4 and 8.
		CrewPool pool = s.getOwner();
		Crew crew = s.getCrew();

		int full = s.getFullCrew();
		int current = crew.getCurrentCrewTotal();

		if (full > 0 && current < full)
		{
			int target = full - current;

			// take the best quality crew first; -1 means an unlimited pool
			for (int quality = 5; quality >= 1; quality--)
			{
				int num = pool.getUnassignedCrew(quality);

				if (num == -1)
				{
					crew.setAssignedCrew(quality, crew.getAssignedCrew(quality) + target);
					target = 0;
					break;
				}

				if (target < num)
				{
					num = target;
				}

				if (num > 0)
				{
					crew.setAssignedCrew(quality, crew.getAssignedCrew(quality) + num);
					pool.setUnassignedCrew(quality, pool.getUnassignedCrew(quality) - num);
					target -= num;
				}
			}
		}
	}

	private void addMove(Fleet fleet, Valuator<Location> moveTargets, Location current, Location dest, double priority)
	{
		long duration = Transit.calculateDuration(fleet, current, dest);
		// A destination is offered only if the trip fits within remaining supplies.
		if (duration <= fleet.getRemainingSupplyHours())
		{
			moveTargets.addValue(dest, priority);
		}
	}

	// step 2: digesting of all generated events

	public void postStrategicTick(StrategicMode mode)
	{
		digestAllEvents(mode);
	}

	public void digestAllEvents(StrategicMode mode)
	{
		// Every event is read once and the list is then cleared; the flags set here take effect on
		// the next preStrategicTick.
		List<GameEvent> events = faction.getEvents();

		for (GameEvent e : events)
		{
			if (e.getType() == GameEvent.Type.RESEARCHDONE)
			{
				log.debug("RCP: research done");
				reconsiderPlan = true;
				redesignShips = true;

			}
			else if (e.getType() == GameEvent.Type.BUILDCOMPLETE || e.getType() == GameEvent.Type.BUILDCOMPLETE_HASQUEUE)
			{
				log.debug("RCP: build complete");
				reconsiderPlan = true;
			}
			else if (e.getType() == GameEvent.Type.SCRIPTEVENT)
			{
				ScriptEvent se = (ScriptEvent)e;

				EventBlock startBlock = se.getStartBlock();
				// Script events run their start block here; only blocks not marked minor force a
				// replan.
				se.execScriptBlock(mode, startBlock, false, true);

				if (startBlock.isAiMinor() == false)
				{
					log.debug("RCP: script event: " + se.getStartBlock().getId());
					reconsiderPlan = true;
				}

			}
			else if (e.getType() == GameEvent.Type.FLEETARRIVAL)
			{
				log.debug("Digesting AI fleet arrival");

				if (e instanceof FleetArrivalEvent)
				{

					FleetArrivalEvent fae = (FleetArrivalEvent)e;
					Fleet fleet = fae.getFleet();
					Location location = fae.getLocation();

					// A task-force fleet arriving at its goal, or arriving where it can reach the
					// goal of a retargetable task force, triggers a task-force rerun.
					for (TaskForce tf : taskForces)
					{
						if (tf.getFleets().contains(fleet))
						{
							if (tf.getGoalDestination() == location)
							{
								reconsiderTfs = true;
								break;
							}
							else
							{
								if (tf.getStage().allowRetarget())
								{
									if (tf.getGoalDestination() != null)
									{
										if (Transit.fleetCanReach(fleet, location, tf.getGoalDestination()))
										{
											reconsiderTfs = true;
											break;
										}
									}
								}
							}
						}
					}
				}
			}
			else if (e.getType() == GameEvent.Type.BATTLERESULT)
			{
				// recalc taskforces on every battle
				log.debug("Digesting AI battle result");
				reconsiderTfs = true;
			}
		}

		events.clear();
	}

	public void consoleForceReconsider()
	{
		log.debug("RCP: console forced");
		reconsiderPlan = true;
	}

	public void resetTf(TaskForce tf)
	{
		// Drops the orders of its fleets and the task force itself; the fleets become free at the
		// next reconsideration.
		for (Fleet f : tf.getFleets())
		{
			fleetOrders.remove(f.getId());
		}

		taskForces.remove(tf);
	}

	private void cleanupFleetOrders()
	{
		// Removes orders whose fleet id no longer matches a fleet in the world.
		Iterator<Long> fleetIdIt = fleetOrders.keySet().iterator();
		while (fleetIdIt.hasNext())
		{
			Long id = fleetIdIt.next();

			boolean found = false;

			for (Fleet f : world.getFleets())
			{
				if (f.getId() == id)
				{
					found = true;
					break;
				}
			}

			if (!found)
			{
				fleetIdIt.remove();
			}
		}
	}

	public Map<Long, FleetOrder> getFleetOrders()
	{
		return fleetOrders;
	}

	public Set<TaskForce> getTaskForces()
	{
		return taskForces;
	}

	// public combat AI API

	public Battle.AttackerStance getAttackerStance(Battle battle)
	{
		// Every battle gets the same stances, whatever its state.
		return Battle.AttackerStance.ENGAGE;
	}

	public Battle.DefenderStance getDefenderStance(Battle battle)
	{
		return Battle.DefenderStance.DEFEND;
	}

	// private data logic

	private Unit selectProductionUnit(Location location)
	{
		// Scores possible buildings (normal and urgent lists) and ship designs for one location,
		// draws a pick from each, then chooses between them, with urgent buildings winning
		// outright. Returns null when nothing qualifies.
		double expansion = budgetStrategy.getTotalValue(BudgetPriority.EXPANSION);
		double newBase = budgetStrategy.getTotalValue(BudgetPriority.NEWBASE);
		double fortify = budgetStrategy.getTotalValue(BudgetPriority.FORTIFY);
		double fleet = budgetStrategy.getTotalValue(BudgetPriority.FLEETBUILDUP);

		// lower design reform makes expensive items less attractive
		double reform = faction.getDoubleFactionVar(VAR_DESIGN_REFORM, 1.0);
		// Low design reform raises the cost exponent: reform 0.5 gives 1.2, so a cost of 100
		// counts as about 251.
		double costPower = 1.0 + (1.0 - reform) * 0.4;

		int shipBuildCounter = 0;

		if (faction.getFactionVars().containsKey(getLocationBuildCounterKey(location)))
		{
			shipBuildCounter = Integer.valueOf(faction.getFactionVars().get(getLocationBuildCounterKey(location)));
		}

		boolean isHomeWorld = false;
		// At the home location fortification rises by 10% (at most 1.0); elsewhere fleet building
		// weighs 1.7 times less.
		if (location == faction.getHomeLocation())
		{
			fortify *= 1.1;

			if (fortify > 1.0)
			{
				fortify = 1.0;
			}

			isHomeWorld = true;
		}
		else
		{
			fleet /= 1.7;
		}

		List<BuildingType> buildings = faction.getBuildings();
		Valuator<BuildingType> bVal = new Valuator<BuildingType>();
		Valuator<BuildingType> bValUrgent = new Valuator<BuildingType>();

		// The strongest buildable combat building here sets the scale, so combat buildings score
		// by their share of it; the floor of 1 keeps the divisor positive.
		double topWeaponTons = 1.0;

		for (BuildingType bt : buildings)
		{
			if (location.canBuild(faction, location, bt, false))
			{
				if (bt.isCombatBuilding())
				{
					double wt = bt.getWeaponTons();
					if (wt > topWeaponTons)
					{
						topWeaponTons = wt;
					}
				}
			}
		}

		boolean hasCombatBuildings = false;

		for (Unit u : location.getStaticUnits())
		{
			if (u instanceof Building)
			{
				Building b = (Building)u;
				{
					if (b.canFight() && b.getType().getWeaponTons() > 0.0)
					{
						hasCombatBuildings = true;
						break;
					}
				}
			}
		}

		for (BuildingType bt : buildings)
		{
			// Off-world buildings are considered even if not buildable here, since they are placed
			// at another location.
			if (bt.getSpecials().contains("offworld") || location.canBuild(faction, location, bt, false))
			{
				if (bt.getSpecials().contains("offworld") && isHomeWorld)
				{
					bVal.addValue(bt, newBase * 0.9);
				}

				if (bt.getRepair() > 0.0)
				{
					if (location.getRepairRate() < 1.0)
					{
						bVal.addValue(bt, newBase * 0.35);
					}
				}

				if (bt.getResupply() > 0.0)
				{
					if (location.getResupplyRate() < 1.0)
					{
						bVal.addValue(bt, newBase * 1.0);
					}
				}

				if (bt.isCombatBuilding())
				{
					// Without combat buildings, any buildable one scores four times and is urgent;
					// with some present, more are urgent only where the enemy can reach.
					if (!hasCombatBuildings)
					{
						bVal.addValue(bt, 4.0 * fortify * (bt.getWeaponTons() / topWeaponTons));
						bValUrgent.addValue(bt, 4.0 * fortify * (bt.getWeaponTons() / topWeaponTons));
					}
					else
					{
						bVal.addValue(bt, fortify * (bt.getWeaponTons() / topWeaponTons));

						if (enemyBaseTargets.containsKey(location))
						{
							bValUrgent.addValue(bt, fortify * (bt.getWeaponTons() / topWeaponTons));
						}
					}
				}

				if (bt.getProductionTypes().size() > 0)
				{
					bVal.addValue(bt, newBase * 0.45);

					bVal.addValue(bt, fleet * 0.95);
				}

				// Scores output / 20 plus the extraction added, capped so total extraction stays
				// at most 1.0, times daily resource yield times 1.5. Example: output 40 gives 2; a
				// yield of 2 a day with extraction going from 0.7 to 1.0 adds 0.3 * 2 * 1.5 = 0.9.
				if (bt.getProductionOutput() > 0.0 || bt.getExtractionRate() > 0.0)
				{
					double value = (bt.getProductionOutput() / 20.0);

					if (!bt.getSpecials().contains("offworld"))
					{
						double dailyResMax = 0.0;
						for (Resource res : location.getResources())
						{
							if (res.getType().hasStockpile())
							{
								dailyResMax += res.getAdjustedExtractionRate() / 30.0;
							}
						}

						double currentExRate = 0.0;
						for (Unit u : location.getStaticUnits())
						{
							currentExRate += u.getExtractionRate();
						}
						double newExRate = bt.getExtractionRate();
						if (newExRate + currentExRate > 1.0)
						{
							newExRate = 1.0 - currentExRate;
						}
						value += newExRate * dailyResMax * 1.5;
					}

					value *= expansion;

					// Off-world production buildings are offered only at the home location.
					if (!bt.getSpecials().contains("offworld") || isHomeWorld)
					{
						bVal.addValue(bt, value);
					}
				}

				if (bt.getUpkeepMultiplier() < 1.0)
				{
					double myMulti = bt.getUpkeepMultiplier();
					double myUpkeep = 0.0;
					if (bt.getUpkeep().containsKey(null))
					{
						myUpkeep = bt.getUpkeep().get(null);
					}

					double oldUpkeep = getSingleLocationUpkeep(location, 1.0, 0);
					double newUpkeep = getSingleLocationUpkeep(location, myMulti, myUpkeep);

					// buildings that lower the local upkeep get a strong bonus
					if (newUpkeep < oldUpkeep)
					{
						bVal.addValue(bt, 10.0);

						if (enemyBaseTargets.containsKey(location))
						{
							bValUrgent.addValue(bt, 0.1);
						}
						else
						{
							bValUrgent.addValue(bt, 10.0);
						}
					}
				}
			}
		}

		double upkeepInQueue = getUpkeepProdInQueue();

		for (BuildingType bt : bVal.getKeys())
		{
			double value = bVal.getTotalValue(bt);
			// Scores are divided by cost to the cost exponent, giving value per production point.
			double cost = Math.pow(bt.getCost().get(null), costPower);
			value = value / cost;

			if (bt.getUpkeep().containsKey(null))
			{
				double upkeepMultiplier = bt.getUpkeepMultiplier();

				// Plain buildings are rejected if their own upkeep exceeds a quarter of available
				// production. Otherwise they are damped once total upkeep would pass 25% of
				// output: a 0.35 share divides the score by 1.8.
				if (upkeepMultiplier == 1.0)
				{
					double newSingleBuildingUpkeep = bt.getUpkeep().get(null) * faction.getTechUpkeepMultiplier();
					double newTotalUpkeep = upkeepProd + upkeepInQueue + newSingleBuildingUpkeep;
					double newUpkeepShare = (newTotalUpkeep / totalProd);

					if (newSingleBuildingUpkeep > (availableProd * 0.25))
					{
						value = 0.0;
					}
					else if (newUpkeepShare > 0.25)
					{
						value = value / (1.0 + 8.0 * (newUpkeepShare - 0.25));
					}
				}
			}

			bVal.setValue(bt, value);
		}

		for (BuildingType bt : bValUrgent.getKeys())
		{
			double value = bValUrgent.getTotalValue(bt);
			double cost = Math.pow(bt.getCost().get(null), costPower);
			value = value / cost;

			if (bt.getUpkeep().containsKey(null))
			{
				double upkeepMultiplier = bt.getUpkeepMultiplier();

				if (upkeepMultiplier == 1.0)
				{
					double newSingleBuildingUpkeep = bt.getUpkeep().get(null) * faction.getTechUpkeepMultiplier();
					double newTotalUpkeep = upkeepProd + upkeepInQueue + newSingleBuildingUpkeep;
					double newUpkeepShare = (newTotalUpkeep / totalProd);

					// Urgent buildings face only the damping, not the outright rejection.
					if (newUpkeepShare > 0.25)
					{
						value = value / (1.0 + 8.0 * (newUpkeepShare - 0.25));
					}
				}
			}

			bValUrgent.setValue(bt, value);
		}

		// ship selection

		Valuator<Ship> sVal = new Valuator<Ship>();

		for (Ship ship : faction.getDesigns())
		{
			// Ships must be current designs this location can produce, stay under the faction's
			// tonnage limit, and leave a 5% reserve of every material.
			if (!ship.isObsolete() && location.getProductionTypes().contains(ship.getType()))
			{
				double shipTons = ship.getCurrentMass();
				double massLimit = -1.0;

				if (faction.getFactionVars().containsKey(VAR_MASSLIMIT))
				{
					massLimit = Double.valueOf(faction.getFactionVars().get(VAR_MASSLIMIT));
				}

				if (massLimit < 0.0 || shipTons + totalTonnage <= massLimit)
				{
					Map<Resource.Type, Double> cost = ship.getBuildCost();
					boolean hasMaterials = true;

					for (Resource.Type rType : cost.keySet())
					{
						// keep a small reserve of every material

						if (rType == null)
						{
							continue;
						}

						double matCost = cost.get(rType);

						if (faction.getStockpile(rType) < matCost * 1.05)
						{
							hasMaterials = false;
							break;
						}
					}

					if (hasMaterials)
					{
						double buildCost = cost.get(null);

						if (buildCost > 0.0)
						{
							// Ships score exact offence per production point, times the FTL bias
							// and any type-value variable.
							double value = getShipOffenseRating(ship, true) / buildCost;
							double bias = getNoFtlBias(ship);

							value *= bias;

							String varName = VARPREFIX_VALUESHIPTYPE + ship.getType().toString();

							if (faction.getFactionVars().containsKey(varName))
							{
								value *= Double.valueOf(faction.getFactionVars().get(varName));
							}

							if (value > 0.0)
							{
								sVal.addValue(ship, value);
							}
						}
					}
				}
			}
		}

		// The building side competes with the highest building priority; new bases count only at
		// the home location.
		double maxBuildingPrio = expansion;

		if (newBase > maxBuildingPrio && isHomeWorld)
		{
			maxBuildingPrio = newBase;
		}

		if (fortify > maxBuildingPrio)
		{
			maxBuildingPrio = fortify;
		}

		/*
		 * final selection of the item
		 */

		bVal.applyVariance(0.70, 1.0);
		bValUrgent.applyVariance(0.70, 1.0);
		sVal.applyVariance(0.70, 1.0);

		BuildingType bestBuilding = null;
		boolean urgentBuilding = false;
		double topBuildingValue = 0.0;
		Location destination = null;

		// draw buildings until one with a valid destination is found
		while (true)
		{
			if (bValUrgent.size() > 0)
			{
				bestBuilding = bValUrgent.drawPowerWeightedPick(1.2);
				topBuildingValue = bValUrgent.getTotalValue(bestBuilding);
				urgentBuilding = true;
			}
			else
			{
				bestBuilding = bVal.drawPowerWeightedPick(1.2);
				topBuildingValue = bVal.getTotalValue(bestBuilding);
				urgentBuilding = false;
			}

			if (bestBuilding == null || topBuildingValue <= 0.0)
			{
				bestBuilding = null;
				destination = null;
				topBuildingValue = 0.0;
				break;
			}

			if (urgentBuilding)
			{
				bValUrgent.deleteKey(bestBuilding);
			}
			else
			{
				bVal.deleteKey(bestBuilding);
			}

			destination = location;

			if (bestBuilding.getSpecials().contains("offworld"))
			{
				destination = selectNewBaseLocation(location, bestBuilding);
			}

			if (destination != null)
			{
				break;
			}
		}

		if (destination == null)
		{
			topBuildingValue = 0.0;
			bestBuilding = null;
		}

		Ship bestShip = sVal.drawPowerWeightedPick(1.2);

		boolean chooseBuilding;

		// An urgent building wins outright; otherwise the choice is random, weighted by priority
		// over the square root of cost. Example: 0.3 over sqrt(400) gives 0.015 for a building;
		// fleet 0.5 over sqrt(900), divided by 3 for two earlier ships, gives about 0.0056, so the
		// building wins about 73% of the time.
		if (urgentBuilding && bestBuilding != null)
		{
			chooseBuilding = true;
		}
		else if (bestBuilding == null)
		{
			chooseBuilding = false;
		}
		else if (bestShip == null)
		{
			chooseBuilding = true;
		}
		else
		{
			double buildingChance = maxBuildingPrio / Math.pow(bestBuilding.getCost().get(null), 0.5 * costPower);

			double upkeepMultiplier = bestBuilding.getUpkeepMultiplier();

			// These fixed weights apply only to buildings with an upkeep multiplier below 1.0
			// while the top priority is under 0.9.
			if (upkeepMultiplier < 1.0 && maxBuildingPrio < 0.9)
			{
				double myMulti = bestBuilding.getUpkeepMultiplier();
				double myUpkeep = 0.0;
				if (bestBuilding.getUpkeep().containsKey(null))
				{
					myUpkeep = bestBuilding.getUpkeep().get(null);
				}

				double oldUpkeep = getSingleLocationUpkeep(location, 1.0, 0);
				double newUpkeep = getSingleLocationUpkeep(location, myMulti, myUpkeep);

				if (newUpkeep < oldUpkeep)
				{
					buildingChance = 1.1 / Math.pow(bestBuilding.getCost().get(null), 0.5 * costPower);
				}
				else if (!hasCombatBuildings && bestBuilding.isCombatBuilding())
				{
					buildingChance = 2.5 / Math.pow(bestBuilding.getCost().get(null), 0.5 * costPower);
				}
			}

			double shipChance = fleet / Math.pow(bestShip.getBuildCost().get(null), 0.5 * costPower);

			shipChance /= (shipBuildCounter + 1); // fewer ships the more this location has built already

			double random = Util.getRandom().nextDouble() * (buildingChance + shipChance);

			if (random < buildingChance)
			{
				chooseBuilding = true;
			}
			else
			{
				chooseBuilding = false;
			}
		}

		if (chooseBuilding)
		{
			if (bestBuilding != null)
			{
				Building b = new Building(world, faction, bestBuilding);
				// The building records its target, which differs from this location for off-world
				// buildings.
				b.setBuildTarget(destination);

				return b;
			}
		}
		else
		{
			if (bestShip != null)
			{
				return bestShip;
			}
		}

		return null;
	}

	private double getLocationValueHomeworld()
	{
		if (faction.getFactionVars().containsKey(VAR_LOCVALUE_HOMEWORLD))
		{
			return Double.valueOf(faction.getFactionVars().get(VAR_LOCVALUE_HOMEWORLD));
		}
		else
		{
			return 1.0;
		}
	}

	private double getLocationValueBestPath()
	{
		if (faction.getFactionVars().containsKey(VAR_LOCVALUE_BESTPATH))
		{
			return Double.valueOf(faction.getFactionVars().get(VAR_LOCVALUE_BESTPATH));
		}
		else
		{
			return 0.5;
		}
	}

	private double getLocationValueBaseline()
	{
		if (faction.getFactionVars().containsKey(VAR_LOCVALUE_BASELINE))
		{
			return Double.valueOf(faction.getFactionVars().get(VAR_LOCVALUE_BASELINE));
		}
		else
		{
			return 0.10;
		}
	}

	/**
	 * Entries are only ever added, so a tech's value keeps reflecting the techs known when it was
	 * first computed.
	 */
	private Map<Tech, Double> baseTechValues = new HashMap<Tech, Double>();
	private Map<Tech, Double> totalTechValues = new HashMap<Tech, Double>();

	private double getTechValue(Tech t)
	{
		// Adds, for each unknown tech that directly requires this one, half its value divided by
		// its missing requirements. Example: a follow-up worth 2.0 with two missing requirements
		// adds 0.5. Recursion follows the requirement chain and results are memoised.
		if (!totalTechValues.containsKey(t))
		{
			double totalValue = getBaseTechValue(t);

			// add a share of the value of unknown techs that require this one

			for (Tech futureTech : DefinitionLoader.getInstance().getTechs())
			{
				if (!faction.getKnownTechs().contains(futureTech) && futureTech != t)
				{
					if (futureTech.getRequires().contains(t.getId()) && !futureTech.isEvent() && !futureTech.isHidden())
					{
						int missingReqs = 0;

						for (String required : futureTech.getRequires())
						{
							Tech reqTech = DefinitionLoader.getInstance().getTech(required);
							if (!faction.getKnownTechs().contains(reqTech))
							{
								missingReqs++;
							}
						}

						if (missingReqs > 0)
						{
							double futureValue = (getTechValue(futureTech) * 0.5) / (double)missingReqs;
							totalValue += futureValue;
						}
					}
				}
			}

			totalTechValues.put(t, totalValue);
		}

		return totalTechValues.get(t);
	}

	private double getBaseTechValue(Tech t)
	{
		if (!baseTechValues.containsKey(t))
		{
			double benefit = 0.01;

			if (t.isHullTech())
			{
				benefit += 0.95;
			}

			if (t.getModifier("RANKBOOST") > 0.0)
			{
				benefit += 0.25;
			}

			if (t.getModifier("WARPSPEED") > 0.0)
			{
				benefit += 0.25;
			}

			if (t.hasModifier("UPKEEPMULTIPLIER"))
			{
				benefit += 0.25;
			}

			if (t.getModifier("RESEARCHSPEED") > 0.0)
			{
				benefit += 0.25;
			}

			if (t.getModifier("PRODUCTIONOUTPUT") > 0.0)
			{
				benefit += 0.25;
			}

			if (t.getModifier("CREWMORALEBONUS") > 0.0)
			{
				benefit += 0.10;
			}

			if (t.getModifier("BOARDINGBONUS") > 0.0)
			{
				benefit += 0.20;
			}

			// The research hint can be negative; a result below zero is floored at 0.
			if (t.getModifier("AI_RESEARCHHINT") != 0.0)
			{
				benefit += t.getModifier("AI_RESEARCHHINT");
			}

			if (t.getModifier("RECLAIM_HOME_ALL") > 0.0)
			{
				benefit += 2 * t.getModifier("RECLAIM_HOME_ALL");
			}

			if (t.getModifier("RECLAIM_AWAY_ALL") > 0.0)
			{
				benefit += 4 * t.getModifier("RECLAIM_AWAY_ALL");
			}

			for (String modName : t.getModifierNames())
			{
				if (modName.startsWith("RES_"))
				{
					benefit += 0.30 * t.getModifier(modName);
				}

				if (modName.startsWith("RECLAIM_HOME_RES_"))
				{
					benefit += 0.20 * t.getModifier(modName);
				}

				if (modName.startsWith("RECLAIM_AWAY_RES_"))
				{
					benefit += 0.40 * t.getModifier(modName);
				}
			}

			// only the first building unlocked by this tech counts
			for (BuildingType bt : DefinitionLoader.getInstance().getBuildings().values())
			{
				if (bt.getRequiredTechs().contains(t.getId()))
				{
					int missing = 0;

					for (String reqStr : bt.getRequiredTechs())
					{
						Tech req = DefinitionLoader.getInstance().getTech(reqStr);
						if (!faction.getKnownTechs().contains(req))
						{
							missing++;
						}
					}

					if (missing == 0)
					{
						missing = 1;
					}

					if (bt.getUpkeepMultiplier() < 1.0)
					{
						benefit += 0.80 / missing;
					}
					else if (bt.isCombatBuilding())
					{
						benefit += 0.60 / missing;
					}
					else
					{
						benefit += 0.15 / missing;
					}

					break;
				}
			}

			for (ModuleDefinition md : DefinitionLoader.getInstance().getModuleDefinitions())
			{
				// Every module listing this tech counts; submodules weigh least, and weapons,
				// shields and structure the most.
				if (md.getRequires().contains(t.getId()))
				{
					int missing = 0;

					for (String reqStr : md.getRequires())
					{
						Tech req = DefinitionLoader.getInstance().getTech(reqStr);
						if (!faction.getKnownTechs().contains(req))
						{
							missing++;
						}
					}

					if (missing == 0)
					{
						missing = 1;
					}

					if (md.isSubModule())
					{
						benefit += 0.075 / missing;
					}
					else if (md.getTypeObject() == Module.Type.WEAPON)
					{
						benefit += 0.20 / missing;
					}
					else if (md.getTypeObject() == Module.Type.SHIELDS)
					{
						benefit += 0.20 / missing;
					}
					else if (md.getTypeObject() == Module.Type.STRUCTURE)
					{
						benefit += 0.20 / missing;
					}
					else
					{
						benefit += 0.10 / missing;
					}
				}
			}

			if (benefit < 0)
			{
				benefit = 0;
			}

			baseTechValues.put(t, benefit);
		}

		return baseTechValues.get(t);
	}

	private Location selectNewBaseLocation(Location buildOrigin, BuildingType bt)
	{
		// locations are valued by being the build origin, lying on the path to the primary enemy's
		// home location, resource rarity and a baseline value; non-solid locations and faction
		// variables scale the result

		Valuator<Location> destinations = new Valuator<Location>();
		NavData toEnemyHw = null;
		double toEnemyHwMultiplier = 1.0;
		// The path from our home to the primary enemy's home is computed once per call and marks
		// the locations on it.
		if (getPrimaryEnemy() != null)
		{
			toEnemyHw = calculateNavData(world, faction, null, false, faction.getHomeLocation(), getPrimaryEnemy().getHomeLocation());

			if (toEnemyHw == null)
			{
				// no safe path, use one through enemy areas at a reduced value
				toEnemyHw = calculateNavData(world, faction, null, true, faction.getHomeLocation(), getPrimaryEnemy().getHomeLocation());

				toEnemyHwMultiplier = 0.25;
			}
		}

		for (Location loc : world.getLocations())
		{
			if (loc.canBuild(faction, buildOrigin, bt, false))
			{
				if (loc == buildOrigin)
				{
					destinations.addValue(loc, getLocationValueHomeworld());
				}

				if (toEnemyHw != null)
				{
					if (toEnemyHw.getPath().contains(loc.getBaseLocation()))
					{
						destinations.addValue(loc, getLocationValueBestPath() * toEnemyHwMultiplier);
					}
				}

				for (Resource res : loc.getResources())
				{
					if (faction.getExtractionRate(res.getType()) > 0.0)
					{
						// Each resource the faction can extract adds 0.4 times its rarity.
						double value = res.getType().getRarity() * 0.4;

						destinations.addValue(loc, value);
					}
				}

				destinations.addValue(loc, getLocationValueBaseline());

				// Non-solid locations keep only a fifth of their score.
				if (loc.isSolid() == false)
				{
					destinations.multiplyValue(loc, 0.2);
				}

				String key = VARPREFIX_VALUEBUILDLOCATION + String.valueOf(loc.getId());
				if (faction.getFactionVars().containsKey(key))
				{
					double multiplier = Double.valueOf(faction.getFactionVars().get(key));
					destinations.multiplyValue(loc, multiplier);
				}
			}
		}

		return destinations.getTopKey(0.0);
	}

	private double getNoFtlBias(Ship ship)
	{
		// ships without FTL are only worth building while the fleet has spare FTL transport capacity
		if (ship.getFtlId() == null)
		{
			// Ships without FTL score nothing once support ships reach eight per FTL ship, or once
			// tonnage exceeds 80% of FTL capacity; above 60% they get 0.3, below it a slight
			// bonus. Example: 700 tons against 1000 capacity gives 0.3.
			if (totalSupportUnits >= (totalFtlUnits * 8))
			{
				return 0.0;
			}

			if (totalFtlCapacity == 0.0 || (totalTonnage / totalFtlCapacity) > 0.8)
			{
				return 0.0;
			}
			else if ((totalTonnage / totalFtlCapacity) > 0.6)
			{
				return 0.3;
			}
			else
			{
				return 1.05;
			}
		}
		else
		{
			return 1.0;
		}
	}

	private void recalculateFleetStats(Map<Faction, Double> totalFleetStrength)
	{
		// Our totals are reset before the pass; strengths add to the map the caller filled with
		// zeros.
		totalTonnage = 0.0;
		totalFtlCapacity = 0.0;
		totalFtlUnits = 0;
		totalSupportUnits = 0;

		world.getReadLock().lock();
		for (Fleet f : world.getFleets())
		{
			Faction owner = f.getOwner();

			if (owner == faction)
			{
				totalTonnage += f.getFleetMass();
				totalFtlCapacity += f.getFleetFTLCapacity();
			}

			for (Unit u : f.getUnits())
			{
				if (u instanceof Ship)
				{
					Ship s = (Ship)u;
					totalFleetStrength.put(owner, totalFleetStrength.get(owner) + getShipOffenseRating(s, false));

					if (owner == faction)
					{
						if (s.getFtlId() == null)
						{
							totalSupportUnits++;
						}
						else
						{
							totalFtlUnits++;
						}
					}
				}
			}
		}

		// ships currently in production count as well
		for (Location l : world.getLocations())
		{
			// Ships in production count toward tonnage and unit counts, and their modules'
			// transport capacity toward FTL capacity.
			if (l.getOwner() == faction)
			{
				Unit u = l.getProductionUnit();
				if (u != null && u instanceof Ship)
				{
					Ship ship = (Ship)u;
					totalTonnage += ship.getCurrentMass();

					if (ship.getFtlId() == null)
					{
						totalSupportUnits++;
					}
					else
					{
						totalFtlUnits++;

						for (Module m : ship.getModules())
						{
							double capacity = m.getCurrentTransportCapacity(null);
							if (capacity > 0.0)
							{
								totalFtlCapacity += capacity;
							}
						}
					}
				}
			}
		}
		world.getReadLock().unlock();
	}

	/**
	 * A route: the base locations from the start onward and the summed warp hours; the
	 * one-location constructor is the start entry at cost 0.
	 */
	public static class NavData
	{
		private List<Location> path;
		private long cost;

		public NavData(Location base)
		{
			path = new LinkedList<Location>();
			path.add(base);
			cost = 0L;
		}

		public NavData(List<Location> path, long cost)
		{
			this.path = path;
			this.cost = cost;
		}

		public long getCost()
		{
			return cost;
		}

		public List<Location> getPath()
		{
			return path;
		}

		public int size()
		{
			return path.size();
		}
	}

	// persistent stuff

	@Override
	public String getIdDomain()
	{
		return "ailogic";
	}

	@Override
	protected void writeAllValues(Writer w) throws IOException
	{
		// Orders of vanished fleets are dropped before saving.
		cleanupFleetOrders();
		for (long fleetId : fleetOrders.keySet())
		{
			FleetOrder fo = fleetOrders.get(fleetId);
			w.write("<fleetorder><id>");
			w.write(String.valueOf(fleetId));
			w.write("</id><type>");
			w.write(fo.getType().toString());
			w.write("</type>");
			if (fo.getDestination() != null)
			{
				w.write("<destination>");
				w.write(String.valueOf(fo.getDestination().getId()));
				w.write("</destination>");
			}
			w.write("<status>");
			w.write(fo.getStatus().toString());
			w.write("</status>");
			w.write("</fleetorder>\n");
		}

		// Task forces are saved with goal, stage, staging point and fleets by id; the target
		// selection saves only its required strength and benefit.
		for (TaskForce tf : taskForces)
		{
			w.write("<taskforce>\n");
			w.write("<goal>");
			w.write(tf.getGoal().toString());
			w.write("</goal>");
			if (tf.getGoalDestination() != null)
			{
				w.write("<goalDestination>");
				w.write(String.valueOf(tf.getGoalDestination().getId()));
				w.write("</goalDestination>");
			}
			writeValue(w, "stage", tf.getStage().toString());
			writeValue(w, "primaryattack", String.valueOf(tf.isPrimaryAttack()));
			if (tf.getStagingPoint() != null)
			{
				writeValue(w, "stagingpoint", String.valueOf(tf.getStagingPoint().getId()));
			}

			if (tf.getTargetSelection() != null)
			{
				writeValue(w, "requiredStrength", String.valueOf(tf.getTargetSelection().getRequiredStrength()));
				writeValue(w, "benefit", String.valueOf(tf.getTargetSelection().getBenefit()));
			}

			for (Fleet f : tf.getFleets())
			{
				writeValue(w, "fleetId", String.valueOf(f.getId()));
			}

			w.write("</taskforce>\n");
		}
	}

	@Override
	public void writeData(Writer w) throws IOException
	{
		// Wraps the values in an element carrying the faction id, so the owning faction is known
		// when loading.
		w.write("<ailogic faction=\"");
		w.write(String.valueOf(faction.getId()));
		w.write("\">\n");
		writeAllValues(w);
		w.write("</ailogic>\n");
	}
}
