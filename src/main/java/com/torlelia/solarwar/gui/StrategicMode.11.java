package com.torlelia.solarwar.gui;
import com.torlelia.solarwar.DefinitionLoader;
import com.torlelia.solarwar.ScriptEngine;
import com.torlelia.solarwar.SystemSettings;
import com.torlelia.solarwar.Util;
import com.torlelia.solarwar.event.FleetArrivalEvent;
import com.torlelia.solarwar.event.ScriptEvent;
import com.torlelia.solarwar.gamedefs.script.Command;
import com.torlelia.solarwar.gamedefs.script.EventBlock;
import com.torlelia.solarwar.gamedefs.script.TriggerCommand;
import com.torlelia.solarwar.gamestate.Battle;
import com.torlelia.solarwar.gamestate.Building;
import com.torlelia.solarwar.gamestate.Faction;
import com.torlelia.solarwar.gamestate.Fleet;
import com.torlelia.solarwar.gamestate.Location;
import com.torlelia.solarwar.gamestate.Ship;
import com.torlelia.solarwar.gamestate.Transit;
import com.torlelia.solarwar.gamestate.Unit;
import com.torlelia.solarwar.gamestate.World;
import com.torlelia.solarwar.gui.strategic.BottomBox;
import com.torlelia.solarwar.gui.strategic.LeftBox;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class StrategicMode extends GameMode {

    static final Logger log = Logger.getLogger(StrategicMode.class.getName());

    private final LeftBox leftBox;
    private final BottomBox bottomBox;

    private int mouseX = 0;
    private int mouseY = 0;

    /** Which location is being displayed in leftBox. */
    private Location selectLocation = null;

    private Fleet selectedFleet = null;
    private Unit selectedUnit = null;

    private boolean fullCheckForBattles = false;

    private TutorialHelper tutorialHelper;
    private AchievementHelper achievementHelper = null;

    // Map for blocking event triggers until a certain time (soft periods).
    private Map<EventBlock, Calendar> triggerBlock = new HashMap<EventBlock, Calendar>();

    public void displayUpdate(boolean full) {
        // A full update also refreshes the side panel's selection before redrawing.
        if (full) {
            leftBox.updateSelection(selectLocation, selectedFleet, selectedUnit,
                    true, false, false);
        }
        bottomBox.updateData();
        leftBox.updateDisplay();
    }

    private boolean hasOutstandingBattles() {
        // If we have a battle that needs to be resolved, return true.
        // If we don't, check for hostile locations with no battle and
        // create one if we find one, and then return true. Otherwise return
        // false.

        boolean result = completeTransitsAndSetupBattles();
        // Redraws only when a transit completed, since that is when fleets changed locations.
        if (result) {
            leftBox.updateSelection(selectLocation, selectedFleet,
                    selectedUnit, true, false, false);
            bottomBox.updateData();
            leftBox.updateDisplay();
        }

        // True for any pending battle, including ones created before this call.
        return !world.getBattles().isEmpty();

    }

    /** Complete any transits with a progress >= duration. If this results in
     * any battles in a location, create an appropriate Battle instance.
     *
     * Returns whether any transit was completed.
     */
    private boolean completeTransitsAndSetupBattles() {

        // While the flag is false, no transit completes and no battle is created here, even for
        // transits whose progress has reached their duration.
        if (!fullCheckForBattles) {
            return false;
        }

        boolean hadAnyNavigatorChanges = false;

        // First, we need to move any finished Transits and note any
        // resulting battles.
        Map<Location, List<Transit>> conflicted = new HashMap<Location, List<Transit>>();
        // An explicit iterator lets arrived transits be removed while the list is walked.
        for (Iterator<Transit> it = world.getTransits().iterator();it.hasNext();) {

            Transit t = it.next();

            if (t.getProgress() >= t.getDuration()) {

                hadAnyNavigatorChanges = true;

                Location destination = t.getDestination();

                boolean conflict = false;
                Faction transitOwner = t.getOwner();
                Faction destinationOwner = destination.getOwner();
                // An unowned destination never conflicts, even with hostile fleets present. Such
                // fleets arrive, and the scan of shared locations below then picks up the hostile
                // factions.
                if (destinationOwner != null) {
                    if (transitOwner.isHostileTo(destinationOwner)) {
                        conflict = true;
                    } else {
                        if (transitOwner.isAlliedWith(destinationOwner)) {
                            conflict = false;
                        } else {
                            boolean hasHostiles = false;
                            boolean isFriendlyBlockaded = false;

                            // Non-hostile foreign units present are not a battle.
                            for (Unit u : destination.getAllUnits()) {
                                if (u.getOwner() != t.getOwner()) {
                                    hasHostiles = true;
                                }
                                if (hasHostiles
                                        && !t.getOwner().isHostileTo(u.getOwner())) {
                                    isFriendlyBlockaded = true;
                                } else {
                                    isFriendlyBlockaded = false;
                                }
                            }

                            if (isFriendlyBlockaded) {
                                conflict = false;
                            } else if (hasHostiles) {
                                conflict = true;
                            }
                        }
                    }
                }

                if (!conflict) {
                    // No conflict; the fleet is arriving at the current
                    // destination.
                    for (Fleet f : t.getFleets()) {
                        destination.addFleet(f);
                        world.notifyEvent(new FleetArrivalEvent(world, f,
                                destination));
                        // Arrival ends rescue mode.
                        f.setRescueMode(false);
                        if (f == selectedFleet) {
                            // Keeps the side panel on the selected fleet as it arrives.
                            selectLocation = destination;
                        }
                    }
                    it.remove();
                } else {
                    // Hold conflicting transits per destination until a battle is set up.
                    if (!conflicted.containsKey(destination)) {
                        conflicted.put(destination, new LinkedList<Transit>());
                    }
                    // Conflicting transits stay in the world's transit list. setupBattle removes
                    // only those whose owner becomes an attacker. The rest are examined again on
                    // the next full check, because their progress still meets the duration.
                    conflicted.get(destination).add(t);
                }
            }
        }

        // Then set up at most one battle for a conflicted destination: first
        // with the location's owner as defender, then with each other fleet
        // owner present as defender.
        if (world.getBattles().isEmpty()) {
            // New battles are only set up while none is pending, and the breaks stop at the first
            // one created.
            for (Location destination : conflicted.keySet()) {

                // Basic data collection.
                List<Transit> transits = conflicted.get(destination);
                Set<Faction> involvedFactions = new HashSet<Faction>();
                for (Unit u : destination.getAllUnits()) {
                    if (!u.isIgnoreForBattle()) {
                        involvedFactions.add(u.getOwner());
                    }
                }
                for (Transit t : transits) {
                    involvedFactions.add(t.getOwner());
                }
                Faction locOwner = destination.getOwner();

                // Try setting up a battle between each attacker and the defender.
                Battle b = setupBattle(destination, locOwner, transits, involvedFactions);
                if (b != null) {
                    world.getBattles().add(b);
                    break;
                } else {
                    Set<Faction> checkedFactions = new HashSet<Faction>();
                    checkedFactions.add(locOwner);
                    // checkedFactions keeps each fleet owner from being tried as defender more
                    // than once, and skips the location owner, which was already tried.
                    for (Fleet f : destination.getFleets()) {
                        if (checkedFactions.contains(f.getOwner())) {
                            continue;
                        } else {
                            b = setupBattle(destination, f.getOwner(), transits, involvedFactions);
                            if (b != null) {
                                break;
                            }
                            checkedFactions.add(f.getOwner());
                        }
                    }
                    if (b != null) {
                        world.getBattles().add(b);
                        break;
                    }
                }
            }
        }

        // Otherwise look for hostile factions already sharing a location.
        // The location owner's ally defends; if there is none, a coin flip
        // selects the defender.
        if (world.getBattles().isEmpty()) {
            for (Location loc : world.getLocations()) {
                Set<Faction> involvedFactions = new HashSet<Faction>();
                for (Unit u : loc.getAllUnits()) {
                    if (!u.isIgnoreForBattle()) {
                        involvedFactions.add(u.getOwner());
                    }
                }
                // Each pair is tried in both orders, and the first pair that yields a battle ends
                // the scan.
                for (Faction f1 : involvedFactions) {
                    for (Faction f2 : involvedFactions) {
                        if (f1 != f2 && f1.isHostileTo(f2)) {
                            Faction defender;
                            Faction locOwner = loc.getOwner();
                            if (locOwner != null && locOwner.isAlliedWith(f1)) {
                                defender = f1;
                            } else if (locOwner != null && locOwner.isAlliedWith(f2)) {
                                defender = f2;
                            } else {
                                if (Util.getRandom().nextDouble() < 0.5) {
                                    defender = f1;
                                } else {
                                    defender = f2;
                                }
                            }
                            Battle b = setupBattle(loc,defender,null,involvedFactions);
                            if (b != null) {
                                world.getBattles().add(b);
                                // Returning here skips strategicTickDone for this pass.
                                // fullCheckForBattles stays set because a battle now exists.
                                return hadAnyNavigatorChanges;
                            }
                        }
                    }
                }
            }
        }

        if (achievementHelper != null) {
            achievementHelper.strategicTickDone();
        }

        // While any battle is pending the flag stays set, so every call repeats the full scan.
        if (world.getBattles().isEmpty()) {
            // No battle pending, so skip the full check until it is requested again.
            fullCheckForBattles = false;
        }

        return hadAnyNavigatorChanges;
    }


    private Battle setupBattle(Location location, Faction primaryDefender,
                                         List<Transit> transits, Set<Faction> potentiallyInvolvedFactions) {
        // Start with the primary defender, then add transit owners as
        // attackers, then sort the other involved factions into attackers
        // and defenders. There may be more than one of each.
        List<Faction> defenders = new LinkedList<Faction>();
        List<Faction> attackers = new LinkedList<Faction>();
        defenders.add(primaryDefender);

        // Transit owners are classified before the factions already present, so they get the first
        // chance to become attackers.
        if (transits != null) {
            for (Transit t : transits) {
                Faction f = t.getOwner();
                if (isBattleSetupNewAttacker(f, attackers, defenders)) {
                    attackers.add(f);
                }
            }
        }

        // The factions come from a HashSet, so their order is unspecified. Admission depends on
        // who is already on each side, so the sides can differ between runs with the same
        // factions.
        for (Faction f : potentiallyInvolvedFactions) {
            if (isBattleSetupNewAttacker(f, attackers, defenders)) {
                attackers.add(f);
            } else if (isBattleSetupNewDefender(f, attackers, defenders)) {
                defenders.add(f);
            }
        }

        // If we do not have a valid battle, return null here.
        if (attackers.isEmpty() || defenders.isEmpty()) {
            // defenders always holds primaryDefender, so null is returned only when no faction
            // qualifies as an attacker.
            return null;
        }

        // Else, set up the battle.
        Battle myBattle = new Battle(world, location);
        for (Faction f : defenders) {
            myBattle.addDefender(f);
        }
        for (Faction f : attackers) {
            myBattle.addAttacker(f);
        }

        // And transfer all transit units that are part of the battle to it.
        if (transits != null) {
            for (Transit t : transits) {
                if (attackers.contains(t.getOwner())) {
                    for (Fleet f : t.getFleets()) {
                        myBattle.addFleet(f);
                    }
                    world.getTransits().remove(t);
                }
            }
        }

        return myBattle;
    }

    private static boolean isBattleSetupNewAttacker(Faction faction,
                                                    List<Faction> attackers, List<Faction> defenders) {
        if (attackers.contains(faction)) {
            return false;
        }
        if (defenders.contains(faction)) {
            return false;
        }
        // Must be hostile to all defenders.
        for (Faction def : defenders) {
            if (!faction.isHostileTo(def)) {
                return false;
            }
        }
        // Must not be hostile to any attacker, and must be allied with one if there are any.
        boolean allyFound = attackers.isEmpty();
        // The first attacker needs no ally. Each later attacker must be allied with at least one
        // existing attacker and hostile to none.
        for (Faction att : attackers) {
            if (faction.isHostileTo(att)) {
                return false;
            }
            if (faction.isAlliedWith(att)) {
                allyFound = true;
            }
        }
        if (!allyFound) {
            return false;
        }
        return true;
    }

    private static boolean isBattleSetupNewDefender(Faction faction,
                                                    List<Faction> attackers, List<Faction> defenders) {
        if (attackers.contains(faction)) {
            return false;
        }
        if (defenders.contains(faction)) {
            return false;
        }
        // Must be hostile to all attackers.
        for (Faction att : attackers) {
            if (!faction.isHostileTo(att)) {
                return false;
            }
        }
        // Must not be hostile to any defender, and must be allied with one.
        boolean allyFound = false;
        // Unlike attackers, every new defender needs an ally among the defenders. That list always
        // starts with the primary defender.
        for (Faction def : defenders) {
            if (faction.isHostileTo(def)) {
                return false;
            }
            if (faction.isAlliedWith(def)) {
                allyFound = true;
            }
        }
        if (!allyFound) {
            return false;
        }
        return true;
    }

    /** Builds a ship from the design at the location, with full ammo and crew,
     * and adds it to the location's new-ships fleet. */
    private Ship instantiateShip(Location location, Ship design,
            boolean forceNewFleet) {
        Ship newShip = design.copyToBuild();

        Faction owner = location.getOwner();

        newShip.setOwner(owner);
        // The location must have an owner, since it is dereferenced here.
        if (owner.isAIControlled()) {
            newShip.setName(owner.getAILogic().getShipName(newShip));
        }
        newShip.setOriginalName(design.getName());
        newShip.setBuildDate(world.getWorldDate().getTime());
        newShip.fullAmmo();
        newShip.launch();

        // If the owner is the player and the autoAssignBestCrewSetting is true,
        // use the best crew available.
        if (!owner.isAIControlled() && SystemSettings.getInstance().isAutoAssignBestCrew()
                && location.hasGlobalCrewPool()) {
            // Fills from the best quality down. A -1 from getUnassignedCrew means an unlimited
            // pool, which is never decremented. Example: full crew 10, with 3 at quality 5 and
            // quality 4 unlimited. The ship gets 3 crew of quality 5, whose pool drops to 0, then
            // 7 of quality 4.
            for (int quality = 5; quality >= 1; quality--)
            {
                // We try to load the ship up with the best crew possible.
                int toFull = newShip.getFullCrew() - newShip.getCrew().getCurrentCrewTotal();
                if (toFull <= 0) {
                    break;
                }

                // Is the crew quality infinite?
                int available = owner.getUnassignedCrew(quality);
                int toAssign;
                if (available == -1) {
                    toAssign = toFull;
                } else if (toFull < available) {
                    toAssign = toFull;
                } else {
                    toAssign = available;
                }

                newShip.getCrew().setAssignedCrew(quality,
                        toAssign + newShip.getCrew().getAssignedCrew(quality));
                if (available != -1) {
                    owner.setUnassignedCrew(quality, available - toAssign);
                }
            }
        }

        // Reached by player ships whatever the auto-assign setting, so it also tops up what the
        // loop above could not cover. AI ships reach it only at locations without a global crew
        // pool.
        if (!owner.isAIControlled() || !location.hasGlobalCrewPool()) {
            int toFull = newShip.getFullCrew() - newShip.getCrew().getCurrentCrewTotal();
            if (toFull > 0) {
                // Fill the rest with the highest unlimited crew quality, or quality 1.
                int quality = 5;
                // Picks the highest quality whose pool is unlimited. If none is, the loop ends at
                // 0 and quality 1 is used. This fill takes nothing from the faction's pools.
                // Example: with only quality 2 unlimited, the remaining crew are assigned at
                // quality 2.
                while (quality >= 1 && newShip.getOwner().getUnassignedCrew(quality) != -1) {
                    quality--;
                }
                if (quality < 1) {
                    quality = 1;
                }
                newShip.getCrew().setAssignedCrew(quality, toFull);
            }
        }

        Fleet tempFleet = null;
        // If several fleets of the owner carry the name, the last one found is used.
        for (Fleet f : location.getFleets()) {
            if (f.getOwner() == location.getOwner()) {
                if (f.getName().equals(getNewShipsFleetName())) {
                    tempFleet = f;
                }
            }
        }
        // forceNewFleet always adds another fleet under the same name.
        if (tempFleet == null || forceNewFleet) {
            tempFleet = new Fleet(world, location.getOwner());
            tempFleet.setName(getNewShipsFleetName());
            location.addFleet(tempFleet);
            world.addFleet(tempFleet);
        }

        tempFleet.addUnit(newShip);
        world.addUnit(newShip);

        // Ships built at an inactive location are sent to the nearest supply
        // world, preferring a reachable location at that base. If no transit
        // can be started, the fleet is moved to the home location directly.
        if (location.isInactive()) {
            Location dest = Transit.nearestSupplyWorld(world, tempFleet, true, false).getBaseLocation();
            if (dest != null) {
                // Prefers a location sharing the supply world's base that the fleet can reach.
                // This applies only when that base is owned by the fleet's owner or unowned.
                for (Location candidate : world.getLocations()) {
                    if (candidate.getBaseLocation() == dest) {
                        if (dest.getOwner() == tempFleet.getOwner() || dest.getOwner() == null) {
                            if (candidate.isReachable(tempFleet.getOwner(), tempFleet)) {
                                dest = candidate;
                                break;
                            }
                        }
                    }
                }
            }

            Transit result = startFleetTransit(tempFleet, dest, false);
            // The fleet stays registered with the world; only its location changes.
            if (result == null) {
                log.error("Unable to start regular fleet transit to " + dest.getLabel() + " - Teleporting.");
                location.removeFleet(tempFleet);
                owner.getHomeLocation().addFleet(tempFleet);
            }
        }

        return newShip;
    }

    public static String getNewShipsFleetName() {
        return "New Ships";
    }

    private void checkEventTriggers(boolean checkAllBypassingSoftBlocks) {
        List<EventBlock> triggeredEvents;

        List<Command> eventBase = DefinitionLoader.getInstance().getEventBaseList(world);

        for (Faction f : world.getFactions()) {
            if (f.isActive()) {
                boolean ai = f.isAIControlled();

                // AI-specific events.
                if (ai) {
                    triggeredEvents = DefinitionLoader.getInstance().getAiEvents(world);
                }

                // Player-specific events.
                else {
                    triggeredEvents = DefinitionLoader.getInstance().getPlayerEvents(world);
                }

                // A fresh engine is made per active faction, and inactive factions are not checked
                // at all.
                ScriptEngine engine = new ScriptEngine(this, world, eventBase, f, f);

                for (EventBlock eb : triggeredEvents) {
                    // No extended type or target is passed, so only player or AI triggers can fire
                    // here.
                    checkSingleEventBlock(engine, f, checkAllBypassingSoftBlocks, eb, null, null);
                }
            }
        }

    }

    public TutorialHelper getTutorialHelper() {
        return tutorialHelper;
    }

    @Override
    public void characterDataAltered() {
        bottomBox.updateData();
    }

    @Override
    public void graphicsModeSwitched() {
        bottomBox.updateData();
    }

    public AchievementHelper getAchievementHelper() {
        return achievementHelper;
    }

    private static boolean placeBuilding(World world, Building b, Location builder, Location target,
            boolean relaxedOwnerCheck) {
        if (target.canBuild(b.getOwner(), builder, b.getType(), relaxedOwnerCheck)) {
            // Replace any obsoleted Building.
            for (Iterator<Unit> oldUnits = target.getStaticUnits().iterator(); oldUnits.hasNext();) {
                Unit oldUnit = oldUnits.next();
                if (oldUnit instanceof Building) {
                    Building oldB = (Building) oldUnit;
                    // Obsoletes are matched by type id. The old building is dropped from both the
                    // location and the world before the new one is placed.
                    if (b.getType().getObsoletes().contains(oldB.getType().getId())) {
                        oldUnits.remove();
                        world.getUnits().remove(oldB);
                        target.invalidateUnitCache();
                    }
                }
            }
            target.addStaticUnit(b);
            world.addUnit(b);
            return true;
        }
        return false;
    }

    /** Checks a single event block for trigger events that occur in this tick.
     *
     * @param engine The script engine for this event.
     * @param f The faction in question.
     * @param checkAllBypassingSoftBlocks Whether to skip soft period checks.
     * @param eb The event block to test.
     * @param extended Which "extended" event type, or null.
     * @param target The target passed to the spawned event, or null.
     * @return Whether an event was spawned.
     */
    public boolean checkSingleEventBlock(ScriptEngine engine, Faction f,
            boolean checkAllBypassingSoftBlocks, EventBlock eb, String extended, Object target) {
        boolean ai = f.isAIControlled();
        // Repeatable blocks are always eligible. One-off blocks are eligible only until their id
        // appears in the faction's completed events.
        boolean eventSpawned = false;

        // If this is a one off and we've already fired it, skip it.
        if (eb.isRepeat() || !f.getCompletedEvents().containsKey(eb.getId())) {
            // Check if the hard delay for the event should be lifted.
            boolean runTriggers = true;
            // A null date disables the event permanently. A date already reached is removed here,
            // so later checks no longer look it up.
            if (f.getDisabledEvents().containsKey(eb.getId())) {
                Date unblockDate = (Date) f.getDisabledEvents().get(eb.getId());
                if (unblockDate == null) {
                    // Null means the event is disabled for good.
                    runTriggers = false;
                } else {
                    Date worldTime = world.getWorldDate().getTime();
                    if (worldTime.before(unblockDate)) {
                        runTriggers = false;
                    } else {
                        f.getDisabledEvents().remove(eb.getId());
                    }
                }
            }

            // Check if the soft delay for the event should be lifted.
            if (runTriggers && !checkAllBypassingSoftBlocks) {
                // The soft block map is keyed by event block alone, so a period started while
                // checking one faction also holds the block back for every other faction until it
                // expires.
                if (triggerBlock.containsKey(eb)) {
                    Calendar unblockTime = triggerBlock.get(eb);
                    if (world.getWorldDate().before(unblockTime)) {
                        runTriggers = false;
                    } else {
                        triggerBlock.remove(eb);
                    }
                }
            }

            if (runTriggers) {
                // Check each trigger. The first matching trigger whose
                // conditional holds spawns the event.
                int period = eb.getCheckPeriod();
                boolean hardPeriod = eb.isHardPeriod();

                triggerLoop: for (TriggerCommand tc : eb.getTriggers()) {
                    // Extended triggers match for both AI and player factions.
                    if ((!ai && tc.isPlayer()) || (ai && tc.isAi())
                            || (extended != null && tc.isExtendedType(extended))) {
                        if (tc.getConditional(engine)) {
                            ScriptEvent event;
                            if (target != null) {
                                event = new ScriptEvent(world, f, eb, target);
                            } else {
                                event = new ScriptEvent(world, f, eb);
                            }
                            world.notifyEvent(event);
                            eventSpawned = true;
                            break triggerLoop;
                        }
                    }
                }

                // If a period is set, delay any further triggers by this event
                // for that many hours.
                if (period > 1) {
                    // The period is set after every check that got past the blocks, whether or not
                    // an event was spawned, and it is set even when checkAllBypassingSoftBlocks is
                    // true. A period of 0 or 1 sets no block. The date is cloned so that adding
                    // hours does not move the world date itself. Example: a period of 24 checked
                    // at 10:00 unblocks at 10:00 on the next day.
                    Calendar unblockDate = (Calendar) world.getWorldDate().clone();
                    unblockDate.add(Calendar.HOUR_OF_DAY, period);
                    triggerBlock.put(eb, unblockDate);

                    // A hard period also disables the event for the faction
                    // until the same date.
                    if (hardPeriod) {
                        // Unlike the soft block, this entry in the faction's disabled events is
                        // honoured even when checkAllBypassingSoftBlocks is true.
                        f.disableEvent(eb.getId(), unblockDate.getTime());
                    }
                }
            }
        }

        return eventSpawned;
    }

    public int getMouseX() {
        return mouseX;
    }

    public int getMouseY() {
        return mouseY;
    }

}
