package com.torlelia.solarwar.gui;

import com.torlelia.solarwar.DefinitionLoader;
import com.torlelia.solarwar.Game;
import com.torlelia.solarwar.SaveAdapter;
import com.torlelia.solarwar.ScriptEngine;
import com.torlelia.solarwar.SystemSettings;
import com.torlelia.solarwar.TurnController;
import com.torlelia.solarwar.Util;
import com.torlelia.solarwar.event.GameEvent;
import com.torlelia.solarwar.event.Notifier;
import com.torlelia.solarwar.gamedefs.script.EventBlock;
import com.torlelia.solarwar.gamestate.Battle;
import com.torlelia.solarwar.gamestate.Faction;
import com.torlelia.solarwar.gamestate.Fleet;
import com.torlelia.solarwar.gamestate.Location;
import com.torlelia.solarwar.gamestate.Transit;
import com.torlelia.solarwar.gamestate.Unit;
import com.torlelia.solarwar.gui.strategic.BattleStancePopup;
import com.torlelia.solarwar.gui.strategic.BottomBox;
import com.torlelia.solarwar.gui.strategic.LeftBox;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Strategic map screen. It handles map pan and zoom, advances world ticks, routes queued events,
 * and moves the first outstanding battle from stance selection to either tactical mode or a
 * one-sided result.
 */
public class StrategicMode extends GameMode {

    static final Logger log = Logger.getLogger(StrategicMode.class.getName());

    private static double keyZoomSpeed;
    private final LeftBox leftBox;
    private final BottomBox bottomBox;
    private final QuickMessageBox quickMessageBox;
    private final FullMessageBox fullMessageBox;
    private final QuickMessageBox bottomErrorMessageBox;
    private int mapLeft = 0;
    private int mapTop = 0;
    private int mapWidth = 1;
    private int mapHeight = 1;
    /**
     * Zoom is in screen pixels per map unit, as the coordinate conversions below show.
     */
    private double mapZoom = 120.0;
    private double mapZoomTarget = 120.0;
    private double mapCenterMapX = 0.0;
    private double mapCenterMapY = 0.0;
    private boolean zoomFixPoint = false;
    private double zoomFixX = 0.0;
    private double zoomFixY = 0.0;
    private long timeSinceLastTick = 0;
    private int stepsSinceLastTick = 0;
    private double transitGlowProgress = 0.0;
    private double transitFadeinProgress = 0.0;
    private boolean keyLeft = false;
    private boolean keyRight = false;
    private boolean keyUp = false;
    private boolean keyDown = false;
    private boolean keyPgUp = false;
    private boolean keyPgDown = false;
    private boolean dragMap = false;
    private boolean mouseReleasedThisFrame = false;
    private boolean fullMapToggle = false;
    private EffectQueue effectQueue;
    private Notifier notifier;
    private boolean aiStarted = false;

    @Override
    public void processFrame() {
        // Reset at the start of every frame, so it only reflects releases from the current frame.
        mouseReleasedThisFrame = false;
        if (mapZoomTarget != mapZoom) {
            double normalized = Util.normalizeSpeed((mapZoomTarget - mapZoom)
                    * 10.0);
            // Caps the eased step at the remaining distance, so the zoom never overshoots the
            // target.
            if (Math.abs(normalized) > Math.abs(mapZoomTarget - mapZoom)) {
                normalized = mapZoomTarget - mapZoom;
            }
            double newMapZoom = mapZoom;
            newMapZoom += normalized;
            // Snap to target once within 0.2% of the zoom level.
            if (Math.abs(mapZoomTarget - newMapZoom) <= newMapZoom * 0.002) {
                newMapZoom = mapZoomTarget;
            }
            double compMoveX = 0.0;
            double compMoveY = 0.0;
            if (zoomFixPoint) {
                // The centre moves toward the fix point by its offset times (1 - newZoom/oldZoom),
                // so the fix point stays roughly under the same pixel. For example, zooming 100 to
                // 110 with the fix point 10 units right of centre moves the centre 1 unit right;
                // the point then sits 990 px off centre instead of 1000 px.
                compMoveX = (zoomFixX - mapCenterMapX) * (1.0 - newMapZoom / mapZoom);
                compMoveY = (zoomFixY - mapCenterMapY) * (1.0 - newMapZoom / mapZoom);
            }
            mapCenterMapX -= compMoveX;
            mapCenterMapY -= compMoveY;
            mapZoom = newMapZoom;
        }

        if (!effectQueue.disableControls()) {
            if (keyLeft && !dragMap) {
                // Dividing by the zoom keeps on-screen pan speed the same at every zoom level. At
                // zoom 120 the base rate is 7.5 map units, at zoom 2 it is 450.
                mapCenterMapX -= Util.normalizeSpeed(900.0 / mapZoom);
            }
            if (keyRight && !dragMap) {
                mapCenterMapX += Util.normalizeSpeed(900.0 / mapZoom);
            }
            if (keyUp && !dragMap) {
                mapCenterMapY -= Util.normalizeSpeed(900.0 / mapZoom);
            }
            if (keyDown && !dragMap) {
                mapCenterMapY += Util.normalizeSpeed(900.0 / mapZoom);
            }
            if (keyPgUp) {
                // The zoom changes in proportion to the current target and is clamped to 2..500.
                // Clearing the fix point makes keyboard zoom centre on the map centre.
                mapZoomTarget += Util.normalizeSpeed(keyZoomSpeed * mapZoomTarget);
                if (mapZoomTarget < 2.0) {
                    mapZoomTarget = 2.0;
                }
                if (mapZoomTarget > 500.0) {
                    mapZoomTarget = 500.0;
                }
                zoomFixPoint = false;
                zoomFixX = 0.0;
                zoomFixY = 0.0;
            }
            if (keyPgDown) {
                mapZoomTarget -= Util.normalizeSpeed(keyZoomSpeed * mapZoomTarget);
                if (mapZoomTarget < 2.0) {
                    mapZoomTarget = 2.0;
                }
                if (mapZoomTarget > 500.0) {
                    mapZoomTarget = 500.0;
                }
                zoomFixPoint = false;
                zoomFixX = 0.0;
                zoomFixY = 0.0;
            }
        }

        // World ticks only advance while unpaused or once the AI has started.
        if (!aiStarted && isWorldPaused()) {
            timeSinceLastTick = 0;
            stepsSinceLastTick = 0;
        } else {
            timeSinceLastTick += Game.lastFrameDuration;
            if (timeSinceLastTick >= world.getWorldSpeed()) {
                boolean eventAbort = false;
                // The timer is reset only after getWorldSpeedSteps steps. If the batch stops early
                // for a UI pause, a battle or a pending event, timeSinceLastTick stays at or above
                // the world speed, and the batch resumes on the next frame that may tick.
                do {
                    boolean stepDone = doWorldTick();
                    if (!stepDone) {
                        break;
                    }
                    stepsSinceLastTick += 1;
                    if (stepsSinceLastTick >= world.getWorldSpeedSteps()) {
                        timeSinceLastTick = 0;
                        stepsSinceLastTick = 0;
                        break;
                    }
                    if (hasUIPause() || hasOutstandingBattles()) {
                        break;
                    }
                    // Stops ticking as soon as any faction has a queued event, so it is handled
                    // before the world moves on.
                    eventAbort = false;
                    for (Faction f : world.getFactions()) {
                        if (f == null) {
                            continue;
                        }
                        List<GameEvent> events = f.getEvents();
                        if (events.size() > 0) {
                            eventAbort = true;
                            break;
                        }
                    }
                } while (!eventAbort && !isWorldPaused());
            }
        }

        // Sawtooth that wraps from 1 back to -1, so the glow value stays in [-1, 1).
        transitGlowProgress += Util.normalizeSpeed(2.0);
        if (transitGlowProgress >= 1.0) {
            transitGlowProgress = -1.0;
        }

        // Fade-in rises once and then holds at 1.
        transitFadeinProgress += Util.normalizeSpeed(4.0);
        if (transitFadeinProgress >= 1.0) {
            transitFadeinProgress = 1.0;
        }

        // The write lock covers all event and battle handling, and the finally block releases it
        // on every exit path.
        if (!hasUIPause()) {
            try {
                world.getWriteLock().lock();
                boolean hadEvent = false;
                Faction playerFaction =
                        world.getPlayerFaction(TurnController.getLocalPlayer());
                if (playerFaction != null) {
                    List<GameEvent> events = playerFaction.getEvents();
                    if (events.size() > 0) {
                        // Only one player event is resolved per frame, oldest first. A frame that
                        // resolves one skips battle handling below.
                        GameEvent topEvent = events.get(0);
                        notifier.resolveEvent(this, playerFaction, topEvent);
                        events.remove(topEvent);
                        hadEvent = true;
                    }
                }
                for (Faction f : world.getFactions()) {
                    if (f.isAIControlled() && !f.getEvents().isEmpty() && f.isActive()
                    ) {
                        // AI factions take all of their queued events in one go, not one per
                        // frame.
                        f.getAILogic().digestAllEvents(this);
                    }
                }
                if (!hadEvent && hasOutstandingBattles()) {
                    // Only the first outstanding battle is handled each frame. The pre-battle
                    // scripts run once for every faction, and the flag is set afterwards so they
                    // do not run again.
                    Battle battle = (Battle) world.getBattles().get(0);
                    if (!battle.isPreBattleChecked()) {
                        for (Faction f : world.getFactions()) {
                            ScriptEngine engine = new ScriptEngine
                                    (this, world, DefinitionLoader.getInstance().getEventBaseList(world),
                                            battle, f);
                            List<EventBlock> ebs =
                                    DefinitionLoader.getInstance().
                                            getExtendedEvents(world, "prebattle");
                            for (EventBlock eb : ebs) {
                                if (checkSingleEventBlock
                                        (engine, f, true, eb, "prebattle", battle)) {
                                    hadEvent = true;
                                }
                            }
                        }
                        battle.setPreBattleChecked(true);
                    }
                }
                if (!hadEvent && hasOutstandingBattles()) {
                    Battle battle = (Battle) world.getBattles().get(0);
                    Faction attackLeader = battle.getAttackLeader();
                    Faction defenseLeader = battle.getDefenseLeader();
                    // The attacker picks a stance first. The defender is asked only after that,
                    // and only if the attacker did not withdraw.
                    if (battle.getAttackerStance() == null) {
                        if (attackLeader.isAIControlled()) {
                            battle.setAttackerStance(attackLeader.getAILogic().getAttackerStance
                                    (battle));
                        } else {
                            boolean canEscape = false;
                            // The loop overwrites canEscape, so the last player-owned fleet in the
                            // battle list decides. A battle that prevents retreat always forbids
                            // escape.
                            for (Fleet f : battle.getFleets()) {
                                if (f.getOwner() == playerFaction) {
                                    canEscape = f.isFTLCapable() && f.isLongRangeCapable();
                                }
                            }
                            if (battle.isPreventRetreat()) {
                                canEscape = false;
                            }
                            // An autosave is written before the stance popup opens.
                            SaveAdapter.saveGame("battle-autosave", getWorld(), false);
                            BattleStancePopup popup =
                                    new BattleStancePopup(this, battle, true, canEscape);
                            popup.openPopup();
                        }
                    } else if (battle.getDefenderStance() == null
                            && battle.getAttackerStance() != Battle.AttackerStance.WITHDRAW) {
                        if (defenseLeader.isAIControlled()) {
                            battle.setDefenderStance(defenseLeader.getAILogic().getDefenderStance
                                    (battle));
                        } else {
                            boolean canEscape = false;
                            for (Fleet f : battle.getFleets()) {
                                if (f.getOwner() == playerFaction) {
                                    canEscape = f.isFTLCapable() && f.isLongRangeCapable();
                                }
                            }
                            if (battle.isPreventRetreat()) {
                                canEscape = false;
                            }
                            SaveAdapter.saveGame("battle-autosave", getWorld(), false);
                            BattleStancePopup popup =
                                    new BattleStancePopup(this, battle, false, canEscape);
                            popup.openPopup();
                        }
                    } else {
                        //
                        // Both sides have set their stance, or
                        // else the attacker has withdrawn.  Either
                        // withdraw or fight.
                        //
                        log.debug("Stances: " + battle.getAttackerStance()
                                + " -- " + battle.getDefenderStance());
                        if (battle.getAttackerStance() == Battle.AttackerStance.WITHDRAW) {
                            // Move all the normal ships we can move.
                            for (Faction attacker : battle.getAttackers()) {
                                Iterator<Fleet> it = battle.getFleets().iterator();
                                while (it.hasNext()) {
                                    Fleet f = it.next();
                                    if (f.getOwner() == attacker) {
                                        if (f.isFTLCapable() && f.isLongRangeCapable()) {
                                            // The fleet is put back at the location before transit
                                            // is tried. If no supply world is found or transit
                                            // does not start, it is taken off the location again
                                            // and stays in the battle. Only a successful start
                                            // removes it from the battle, through the iterator,
                                            // which is the only safe way to remove it during
                                            // iteration.
                                            battle.getLocation().addFleet(f);
                                            Location dest = Transit.nearestSupplyWorld
                                                    (world, f, true, true);
                                            boolean success = false;
                                            if (dest != null) {
                                                success = (startFleetTransit
                                                        (f, dest, false) != null);
                                            }
                                            if (success) {
                                                it.remove();
                                            } else {
                                                battle.getLocation().removeFleet(f);
                                            }
                                        }
                                    }
                                }
                                // Also move capable fleets waiting at the location.
                                for (Fleet f : battle.getLocation().getFleets()) {
                                    if (f.getOwner() == attacker &&
                                            f.isFTLCapable() && f.isLongRangeCapable()) {
                                        Location dest = Transit.nearestSupplyWorld
                                                (world, f, true, true);
                                        if (dest != null) {
                                            startFleetTransit(f, dest, false);
                                        }
                                    }
                                }
                            }
                            // See if we have anything left to fight with.
                            // If we don't, abort the battle.
                            boolean foundAny = false;
                            for (Fleet f : battle.getFleets()) {
                                if (battle.getAttackers().contains(f.getOwner())) {
                                    foundAny = true;
                                    break;
                                }
                            }
                            if (!foundAny) {
                                for (Fleet f : battle.getLocation().getFleets()) {
                                    if (battle.getAttackers().contains(f.getOwner())) {
                                        foundAny = true;
                                        break;
                                    }
                                }
                            }
                            // Attackers that could not leave must fight, so the stance becomes
                            // ENGAGE. If none are left, the defender stance is filled in so that
                            // both stances are set and the battle is settled below.
                            if (foundAny) {
                                battle.setAttackerStance(Battle.AttackerStance.ENGAGE);
                            } else {
                                battle.setDefenderStance(Battle.DefenderStance.DEFEND);
                            }
                        } else if (battle.getDefenderStance() == Battle.DefenderStance.WITHDRAW) {
                            // Move all the normal ships we can move.
                            for (Faction defender : battle.getDefenders()) {
                                Iterator<Fleet> it = battle.getFleets().iterator();
                                while (it.hasNext()) {
                                    Fleet f = it.next();
                                    if (f.getOwner() == defender) {
                                        if (f.isFTLCapable() && f.isLongRangeCapable()) {
                                            battle.getLocation().addFleet(f);
                                            Location dest = Transit.nearestSupplyWorld
                                                    (world, f, true, true);
                                            boolean success = false;
                                            if (dest != null) {
                                                success = (startFleetTransit
                                                        (f, dest, false) != null);
                                            }
                                            if (success) {
                                                it.remove();
                                            } else {
                                                battle.getLocation().removeFleet(f);
                                            }
                                        }
                                    }
                                }
                                // Also move capable fleets waiting at the location.
                                for (Fleet f : battle.getLocation().getFleets()) {
                                    if (f.getOwner() == defender &&
                                            f.isFTLCapable() && f.isLongRangeCapable()) {
                                        Location dest = Transit.nearestSupplyWorld
                                                (world, f, true, true);
                                        if (dest != null) {
                                            startFleetTransit(f, dest, false);
                                        }
                                    }
                                }
                            }
                            // See if we have anything left to fight with.
                            boolean foundAny = false;
                            for (Fleet f : battle.getFleets()) {
                                if (battle.getDefenders().contains(f.getOwner())) {
                                    foundAny = true;
                                    break;
                                }
                            }
                            if (!foundAny) {
                                for (Fleet f : battle.getLocation().getFleets()) {
                                    if (battle.getDefenders().contains(f.getOwner())) {
                                        foundAny = true;
                                        break;
                                    }
                                }
                            }
                            // With no defenders left, the stance stays WITHDRAW. It is already
                            // non-null, so the battle is still settled below.
                            if (foundAny) {
                                battle.setDefenderStance(Battle.DefenderStance.DEFEND);
                            }
                        }
                        if (battle.getAttackerStance() != null && battle.getDefenderStance() != null) {
                            boolean attackerHasUnits = false;
                            boolean defenderHasUnits = false;
                            // Checks defenders first, so a faction listed on both sides counts
                            // only as a defender.
                            for (Fleet f : battle.getFleets()) {
                                if (battle.getDefenders().contains(f.getOwner())) {
                                    defenderHasUnits = true;
                                } else if (battle.getAttackers().contains(f.getOwner())) {
                                    attackerHasUnits = true;
                                }
                            }
                            // Unless the battle is closed out, fleets at the location and static
                            // units that can fight are pulled into the battle and counted.
                            if (!battle.isClosedOut()) {
                                // Check for ships as well as fortresses.
                                for (Fleet f : battle.getLocation().getFleets()) {
                                    if (battle.getDefenders().contains(f.getOwner())) {
                                        defenderHasUnits = true;
                                        battle.addFleet(f);
                                    } else if (battle.getAttackers().contains(f.getOwner())) {
                                        attackerHasUnits = true;
                                        battle.addFleet(f);
                                    }
                                }
                                for (Unit u : battle.getLocation().getStaticUnits()) {
                                    if (battle.getDefenders().contains(u.getOwner())) {
                                        if (u.canFight()) {
                                            defenderHasUnits = true;
                                            battle.addStaticUnit(u);
                                        }
                                    } else if (battle.getAttackers().contains(u.getOwner())) {
                                        if (u.canFight()) {
                                            attackerHasUnits = true;
                                            battle.addStaticUnit(u);
                                        }
                                    }
                                }
                            }

                            // Non-combat static units with scanners give their owner a scan bonus.
                            for (Unit u : battle.getLocation().getStaticUnits()) {
                                if (u.canFight()) {
                                    continue;
                                }
                                if (u.getTacticalScanStrength() > 0.0) {
                                    Battle.Modifier scanBonus =
                                            new Battle.Modifier(Battle.ModifierType.SCANSTRENGTH,
                                                    u.getTacticalScanStrength());
                                    battle.addModifier(u.getOwner(), scanBonus);
                                }
                            }

                            // Both sides present means a tactical fight. Only attackers present
                            // means the attacker wins. No units, or only defenders, means the
                            // attacker loses. Either one-sided result is recorded as a withdrawal
                            // with all tonnages zero.
                            if (attackerHasUnits && defenderHasUnits) {
                                TacticalMode tacticalMode = new TacticalMode(world, battle);
                                setNewMode(tacticalMode);
                            } else if (attackerHasUnits) {
                                battle.setAttackerWon(true);
                                battle.setWasWithdrawal(true);
                                battle.setAttackerStartTonnage(0.0);
                                battle.setAttackerEndTonnage(0.0);
                                battle.setDefenderStartTonnage(0.0);
                                battle.setDefenderEndTonnage(0.0);
                                // Any static unit at the location marks it strategic, including
                                // units that cannot fight.
                                boolean colonyBattle = battle.getLocation().getStaticUnits().size() > 0;
                                battle.setStrategicLocation(colonyBattle);
                                resolveBattleResult(battle, false);
                            } else {
                                battle.setAttackerWon(false);
                                battle.setWasWithdrawal(true);
                                battle.setAttackerStartTonnage(0.0);
                                battle.setAttackerEndTonnage(0.0);
                                battle.setDefenderStartTonnage(0.0);
                                battle.setDefenderEndTonnage(0.0);
                                boolean colonyBattle = battle.getLocation().getStaticUnits().size() > 0;
                                battle.setStrategicLocation(colonyBattle);
                                resolveBattleResult(battle, false);
                            }
                        }
                    }
                }
            } finally {
                world.getWriteLock().unlock();
            }
        }

        quickMessageBox.update();
        fullMessageBox.update();
        bottomErrorMessageBox.update();

    }

    @Override
    protected void layout() {
        super.layout();
        int screenWidth = SystemSettings.getInstance().getScreenWidth();
        int screenHeight = SystemSettings.getInstance().getScreenHeight();

        // The side panel takes screen width / 4.5, but never less than 260 px. For example, 1920
        // gives 426 and 1024 gives 260.
        int leftWidth = (int) Math.floor(screenWidth / 4.5);
        if (leftWidth < 260) {
            leftWidth = 260;
        }
        int bottomHeight = 170;

        leftBox.setPosition(0, 0);
        leftBox.setSize(leftWidth, screenHeight);

        // In full-map mode the map fills the whole screen, and the bottom box is placed at
        // screenHeight, just below the visible area.
        if (!fullMapToggle) {
            mapWidth = screenWidth - leftWidth;
            mapHeight = screenHeight - bottomHeight;
            mapLeft = leftWidth;
            mapTop = 0;
        } else {
            mapWidth = screenWidth;
            mapHeight = screenHeight;
            mapLeft = 0;
            mapTop = 0;
        }

        bottomBox.setPosition(leftWidth, mapTop + mapHeight);
        bottomBox.setSize(mapWidth, bottomHeight);

        quickMessageBox.setPosition(mapLeft, mapTop);
        quickMessageBox.setSize(mapWidth, 100);

        fullMessageBox.setPosition(mapLeft, mapTop);
        fullMessageBox.setSize(mapWidth, 100);

        // Error strip sits along the bottom 30 px of the map area.
        bottomErrorMessageBox.setPosition(mapLeft, mapTop + mapHeight - 30);
        bottomErrorMessageBox.setSize(mapWidth, 30);
    }

    /**
     * Centres the view on the given map point without clamping.
     */
    public void setMapPosition(double mapX, double mapY) {
        mapCenterMapX = mapX;
        mapCenterMapY = mapY;
    }

    public double screenXToMapX(float screenX) {
        // Inverse of mapXToScreenX. mapWidth / 2 is integer division, so an odd width drops half a
        // pixel. For example, with mapLeft 426, width 1494, zoom 120 and centre 0, screen x 1173
        // maps to 0.
        return ((double) screenX - mapWidth / 2 - mapLeft) / mapZoom
                + mapCenterMapX;
    }

    public double screenYToMapY(float screenY) {
        return ((double) screenY - mapHeight / 2 - mapTop) / mapZoom
                + mapCenterMapY;
    }

    public float mapXToScreenX(double mapX) {
        return (float) ((mapX - mapCenterMapX) * mapZoom
                + mapWidth / 2) + mapLeft;
    }

    public float mapYToScreenY(double mapY) {
        return (float) ((mapY - mapCenterMapY) * mapZoom
                + mapHeight / 2) + mapTop;
    }

    private boolean isInMapArea(int screenX, int screenY) {
        // Half-open bounds: mapLeft is inside, mapLeft + mapWidth is outside.
        return screenX - mapLeft < mapWidth
                && screenY - mapTop < mapHeight
                && screenX >= mapLeft
                && screenY >= mapTop;
    }

}
