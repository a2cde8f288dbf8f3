/*
 * Decides when to flag achievements through SteamConnector, based on hooks the game calls at set
 * moments: the end of a strategic tick, after a battle, when a local-player fleet starts transit,
 * on a wrecking shot, after boarding, and on winning. Each hook first returns when the world has
 * no minimum difficulty, so nothing is awarded then. Each hook checks isAchieved before testing
 * its condition, so an achievement already held is not checked or flagged again. Only the local
 * player's faction, fixed at construction, counts as the player.
 */
package com.torlelia.solarwar.gui;

import com.torlelia.solarwar.SteamConnector;
import com.torlelia.solarwar.gamestate.Battle;
import com.torlelia.solarwar.gamestate.Faction;
import com.torlelia.solarwar.gamestate.Fleet;
import com.torlelia.solarwar.gamestate.Location;
import com.torlelia.solarwar.gamestate.Ship;
import com.torlelia.solarwar.gamestate.Ship.Type;
import com.torlelia.solarwar.gamestate.Unit;
import com.torlelia.solarwar.gamestate.World;

import org.apache.log4j.Logger;

public class AchievementHelper {
	static final Logger log = Logger.getLogger(AchievementHelper.class.getName());
	
	private final GameMode mode;
	private final World world;
	private final Faction localPlayerFaction;
	private final EffectQueue effectQueue;
	
	public AchievementHelper(GameMode mode, World world,
			Faction localPlayerFaction, EffectQueue effectQueue) {
		super();
		this.mode = mode;
		this.world = world;
		this.localPlayerFaction = localPlayerFaction;
		this.effectQueue = effectQueue;
	}
	
	/**
	 * Runs two independent checks, so a single tick can flag both the fleet-mass and the idle-crew
	 * achievements.
	 */
	public void strategicTickDone() {
		if (world.getMinDifficulty() == null) {
			return;
		}
		
		// armada - 1 M tonne fleet.
		if (!SteamConnector.getInstance().isAchieved("ach_armada")) {
			// Sums the current mass of every unit in every fleet owned by the local player. For
			// example, fleets of 600,000 and 450,000 total 1,050,000, which reaches the 1e6
			// threshold.
			double playerTonnage = 0.0;
			for (Fleet f : world.getFleets()) {
				Faction fleetOwner = f.getOwner();
				if (fleetOwner == localPlayerFaction) {
					for (Unit u : f.getUnits()) {
						double mass = u.getCurrentMass();
						playerTonnage += mass;
					}
				}
			}
			if (playerTonnage >= 1e6) {
				SteamConnector.getInstance().flagAchieved("ach_armada");
			}
		}	
		// greek -- 300 unassigned crew of type 5.
		if (!SteamConnector.getInstance().isAchieved("ach_greek")) {
			// Counts only crew of type 5 that are not assigned; crew already assigned to ships do
			// not count toward the 300.
			if (localPlayerFaction.getUnassignedCrew(5) >= 300) {
				SteamConnector.getInstance().flagAchieved("ach_greek");
			}
		}
	}
	
	public void postBattle(Battle battle) {
		if (world.getMinDifficulty() == null) {
			return;
		}		
		if (!SteamConnector.getInstance().isAchieved("ach_cryhavoc")) {
			// Any win counts, including a shared win where the local faction is one of several
			// winning factions.
			if (battle.getWinningFactions().contains(localPlayerFaction)) {
				SteamConnector.getInstance().flagAchieved("ach_cryhavoc");
			}
		}
		if (!SteamConnector.getInstance().isAchieved("ach_fleshwound")) {
			// Looks for a surviving, permanent ship of the local player that ended the battle
			// below 5% structure. For example, 40 of 1000 gives 0.04 and flags the achievement,
			// while 50 of 1000 gives 0.05 and does not.
			for (Unit u : battle.getUnits()) {
				if (u.isTemporary()) {
					continue;
				}
				if (u.isDestroyed()) {
					continue;
				}
				if (u instanceof Ship == false) {
					continue;
				}
				// Skips ships with a non-positive maximum, so the divisor in the ratio below is
				// always positive.
				if (u.getMaxStructure() <= 0) {
					continue;
				}
				if (u.getOwner() != localPlayerFaction) {
					continue;
				}
				if (u.getCurrentStructure() / u.getMaxStructure() < 0.05) {
					SteamConnector.getInstance().flagAchieved("ach_fleshwound");
				}
			}
		}
	}

	public void startLocalPlayerFleetTransit(Fleet fleet, Location destination) {
		if (world.getMinDifficulty() == null) {
			return;
		}		
		if (!SteamConnector.getInstance().isAchieved("ach_allstars")) {
			// If the fleet has a fully crewed elite ship of CL or larger, set achievement.
			if (fleet.getOwner() == localPlayerFaction) {
				for (Unit u : fleet.getUnits()) {
					if (u instanceof Ship) {
						Ship s = (Ship) u;
						if (s.getCrew().getUnderstrengthMultiplier() == 1.0) {
							if (s.getCrew().getCrewEfficiencyRank() == 5.0) {
								if (s.getType() == Type.CL || s.getType() == Type.CA ||
										s.getType() == Type.BC || s.getType() == Type.BB) {
									SteamConnector.getInstance().flagAchieved("ach_allstars");
								}
							}
						}
					}
				}
			}
		}
		// This check runs whenever the difficulty check passes, whatever the result of the fleet
		// checks above.
		if (!SteamConnector.getInstance().isAchieved("ach_ftl")) {
			// If fleet is transiting, set achievement.
			SteamConnector.getInstance().flagAchieved("ach_ftl");
		}
	}
	
	public void wreckingShot(Unit shooter, Unit target) {
		if (world.getMinDifficulty() == null) {
			return;
		}
		if (SteamConnector.getInstance().isAchieved("ach_wrecking")) {
			return;
		}
		if (shooter == null || target == null) {
			return;
		}
		if (shooter.getOwner() != localPlayerFaction) {
			return;
		}
		if (shooter.isTemporary() || target.isTemporary()) {
			return;
		}
		// Both units must be ships. The target list is FF through BB, so any other ship type, as
		// well as any non-ship, does not count.
		if (shooter instanceof Ship == false || target instanceof Ship == false) {
			return;
		}
		Ship s = (Ship) target;
		if (s.getType() == Type.FF || s.getType() == Type.DD || 
				s.getType() == Type.CL ||
				s.getType() == Type.CA || s.getType() == Type.BC || 
				s.getType() == Type.BB) {
			SteamConnector.getInstance().flagAchieved("ach_wrecking");
		}
	}
	
	public void boardingDone(Unit boardedUnit, Faction newOwner) {
		if (world.getMinDifficulty() == null) {
			return;
		}
		if (SteamConnector.getInstance().isAchieved("ach_boarding")) {
			return;
		}
		// Counts only captures where the local player becomes the new owner.
		if (boardedUnit == null || newOwner == null || newOwner != localPlayerFaction) {
			return;
		}
		if (boardedUnit.isTemporary()) {
			return;
		}
		if (boardedUnit instanceof Ship == false) {
			return;
		}
		Ship s = (Ship) boardedUnit;
		// Only cruisers and larger count; a boarded FF or DD does not.
		if (s.getType() == Type.CL || 
				s.getType() == Type.CA || s.getType() == Type.BC || 
				s.getType() == Type.BB) {
			SteamConnector.getInstance().flagAchieved("ach_boarding");
		}
	}

	public void winGame(String winFlag) {
		// Victory achievements also require the minimum difficulty to enable them and a non-null
		// win flag.
		if (world.getMinDifficulty() == null || !world.getMinDifficulty().isVictoryAchievementsEnabled() || winFlag == null) {
			return;
		}
		// beginner
		if (!SteamConnector.getInstance().isAchieved("ach_beginner")) {
			// The difficulty tiers nest. Each tier needs the current and minimum difficulty levels
			// to be equal and within its own set. A win at level 4 meets all four conditions,
			// level 2 meets beginner, veteran and elite, and level 0 meets only beginner. Level 3
			// is in none of the sets.
			if (
					(world.getDifficulty().getLevel() == 0 && world.getMinDifficulty().getLevel() == 0) ||
					(world.getDifficulty().getLevel() == 1 && world.getMinDifficulty().getLevel() == 1) ||
					(world.getDifficulty().getLevel() == 2 && world.getMinDifficulty().getLevel() == 2) ||
					(world.getDifficulty().getLevel() == 4 && world.getMinDifficulty().getLevel() == 4) 
					) {
				SteamConnector.getInstance().flagAchieved("ach_beginner");
			}
		}
		// veteran
		if (!SteamConnector.getInstance().isAchieved("ach_veteran")) {
			if (
					(world.getDifficulty().getLevel() == 1 && world.getMinDifficulty().getLevel() == 1) ||
					(world.getDifficulty().getLevel() == 2 && world.getMinDifficulty().getLevel() == 2) ||
					(world.getDifficulty().getLevel() == 4 && world.getMinDifficulty().getLevel() == 4)
					) {
				SteamConnector.getInstance().flagAchieved("ach_veteran");
			}
		}
		// elite
		if (!SteamConnector.getInstance().isAchieved("ach_elite")) {
			if (
					(world.getDifficulty().getLevel() == 2 && world.getMinDifficulty().getLevel() == 2) ||
					(world.getDifficulty().getLevel() == 4 && world.getMinDifficulty().getLevel() == 4)
					) {
				SteamConnector.getInstance().flagAchieved("ach_elite");
			}
		}
		// super-elite
		if (!SteamConnector.getInstance().isAchieved("ach_superelite")) {
			if (
					(world.getDifficulty().getLevel() == 4 && world.getMinDifficulty().getLevel() == 4)
					) {
				SteamConnector.getInstance().flagAchieved("ach_superelite");
			}
		}

		// Only these four flags map to an ending achievement, named by prefixing "ach_end_"; for
		// example, "redweed" becomes "ach_end_redweed". Any other flag gives only the difficulty
		// achievements.
		if (winFlag.equals("fireball") || winFlag.equals("redweed") || winFlag.equals("grandprize") || winFlag.equals("lasthope")) {
			String achName = "ach_end_" + winFlag;
			if (!SteamConnector.getInstance().isAchieved(achName)) {
				SteamConnector.getInstance().flagAchieved(achName);
			}
		}
	}
}
