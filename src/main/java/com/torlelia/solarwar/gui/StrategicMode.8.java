package com.torlelia.solarwar.gui;

import com.torlelia.solarwar.AILogic;
import com.torlelia.solarwar.DefinitionLoader;
import com.torlelia.solarwar.Game;
import com.torlelia.solarwar.SaveAdapter;
import com.torlelia.solarwar.ScriptEngine;
import com.torlelia.solarwar.SteamConnector;
import com.torlelia.solarwar.SystemSettings;
import com.torlelia.solarwar.TurnController;
import com.torlelia.solarwar.Util;
import com.torlelia.solarwar.WorldSetup;
import com.torlelia.solarwar.event.GameEvent;
import com.torlelia.solarwar.event.ScriptEvent;
import com.torlelia.solarwar.gamedefs.Nation;
import com.torlelia.solarwar.gamedefs.script.Command;
import com.torlelia.solarwar.gamedefs.script.EventBlock;
import com.torlelia.solarwar.gamestate.Faction;
import com.torlelia.solarwar.gamestate.Fleet;
import com.torlelia.solarwar.gamestate.Location;
import com.torlelia.solarwar.gamestate.OfficerChar;
import com.torlelia.solarwar.gamestate.OffmapRelation;
import com.torlelia.solarwar.gamestate.Planet;
import com.torlelia.solarwar.gamestate.Resource;
import com.torlelia.solarwar.gamestate.Ship;
import com.torlelia.solarwar.gamestate.Transit;
import com.torlelia.solarwar.gamestate.Unit;
import com.torlelia.solarwar.gui.strategic.BottomBox;
import com.torlelia.solarwar.gui.strategic.BuildManager;
import com.torlelia.solarwar.gui.strategic.FactionManager;
import com.torlelia.solarwar.gui.strategic.LeftBox;
import com.torlelia.solarwar.gui.strategic.TechPopup;
import de.matthiasmann.twl.PopupWindow;
import de.matthiasmann.twl.Widget;
import java.util.Calendar;
import java.util.List;

import org.apache.log4j.Logger;

public class StrategicMode extends GameMode {

    static final Logger log = Logger.getLogger(StrategicMode.class.getName());

    private final LeftBox leftBox;
    private final BottomBox bottomBox;

    private double mapZoom = 120;
    private double mapCenterMapX = 0;
    private double mapCenterMapY = 0;

    private boolean worldPausedManual = true;
    private boolean allTransitsMode = false;

    private Location selectLocation = null;
    private Fleet selectedFleet = null;
    private Unit selectedUnit = null;

    private boolean aiEnable = true;

    @Override
    public boolean processCommand(String[] args){
        if (args[0].equals("map")){
            log.info("Map X/Y/Zoom level: "
                    + Util.df2.format(mapCenterMapX) + "/"
                    + Util.df2.format(mapCenterMapY) + "/"
                    + Util.df2.format(mapZoom));
            return true;
        } else if (args[0].equals("tick") || args[0].equals("step")) {
            // Lift the manual pause for a single tick, then restore it
            boolean oldManual = worldPausedManual;
            worldPausedManual = false;
            if (!isWorldPaused()) {
                log.info("Advancing world time.");
                doWorldTick();
            } else {
                log.error("Can't advance time; world is paused by game.");
            }
            // The manual flag is restored whether or not the tick ran, so "tick" never leaves the
            // world unpaused. Only the manual pause is lifted, so any other pause source still
            // blocks the tick.
            worldPausedManual = oldManual;
            // The bottom box is refreshed even when the tick was refused, so the display matches
            // the current world state.
            bottomBox.updateData();
            return true;
        } else if (args[0].equals("speed")) {
            if (args.length > 1) {
                this.setWorldSpeed(Long.valueOf(args[1]));
            }
            log.info("World speed: " + getWorldSpeed());
            return true;
        } else if (args[0].equals("save")) {
            if (args.length > 1) {
                String saveName = args[1];
                SaveAdapter.saveGame(saveName, world, false);
            } else {
                log.info("Syntax: save [name]");
            }
            return true;
        } else if (args[0].equals("savecloud")) {
            if (args.length > 1) {
                // A cloud save needs the connector to report connected; without it nothing is
                // saved.
                if (SteamConnector.getInstance().isConnected()) {
                    String saveName = args[1];
                    SaveAdapter.saveGame(saveName, world, true);
                } else {
                    log.error("Not connected.");
                }
            } else {
                log.info("Syntax: savecloud [name]");
            }
            return true;
        } else if (args[0].equals("draftchar") && world.getCheatsEnabled()) {
            log.info("Drafting new character.");
            OfficerChar.generateDraft(world,
                    world.getPlayerFaction(TurnController.getLocalPlayer()));
            return true;
        } else if (args[0].equals("newchar") && world.getCheatsEnabled()) {
            if (args.length > 1) {
                double quality = Double.valueOf(args[1]);
                log.info("Generating new character at quality " + Util.df1.format(quality));
                OfficerChar.generateQuality(world,
                        world.getPlayerFaction(TurnController.getLocalPlayer()),
                        quality, true, null, null);
            } else {
                log.info("Syntax: newchar [quality (0.0-20.0)]");
            }
            return true;
        } else if (args[0].equals("spawncharid") && world.getCheatsEnabled()) {
            if (args.length > 1) {
                long id = Long.valueOf(args[1]);
                log.info("Attempting to spawn predefined character " + String.valueOf(id));
                OfficerChar oc = OfficerChar.generateWithPreset(world,
                        world.getPlayerFaction(TurnController.getLocalPlayer()), 0, id, null);
                if (oc == null) {
                    log.info("...failed (might already exist)");
                } else {
                    log.info("Character successfully created!");
                }
            } else {
                log.info("Syntax: spawncharid [charid]");
            }
            return true;
        } else if (args[0].equals("forceplanetmovement") && world.getCheatsEnabled()) {
            if (args.length > 1) {
                long value = Long.valueOf(args[1]);
                // 0 clears orbit data on every location and 1 restores the default orbit data. Any
                // other value only prints the syntax.
                if (value == 0) {
                    for (Location l : world.getLocations()) {
                        l.setOrbitData(null);
                    }
                } else if (value == 1) {
                    WorldSetup.addDefaultOrbitData(world);
                } else {
                    log.info("Syntax: forceplanetmovement [0 or 1]");
                }
            } else {
                log.info("Syntax: forceplanetmovement [0 or 1]");
            }
            return true;
        } else if (args[0].equals("tech") && world.getCheatsEnabled()) {
            Faction faction = null;
            // A second argument is parsed as a faction id and matched by a linear scan. An unknown
            // id logs an error but still returns true, so the console treats the command as
            // handled. With no argument the local player's faction is used.
            if (args.length != 1) {
                long id = Long.valueOf(args[1]);
                for (Faction f : world.getFactions()) {
                    if (id == f.getId()) {
                        faction = f;
                        break;
                    }
                }
                if (faction == null) {
                    log.error("Unknown faction id: " + id);
                    return true;
                }
            } else {
                faction = world.getPlayerFaction(TurnController.getLocalPlayer());
            }
            // The console is closed before the popup opens so the popup is not left behind it.
            this.closeConsole();
            TechPopup tp = new TechPopup(this, faction, null);
            tp.openPopup();
            return true;
        } else if (args[0].equals("build") && world.getCheatsEnabled()) {
            Faction faction = null;
            if (args.length != 1) {
                long id = Long.valueOf(args[1]);
                for (Faction f : world.getFactions()) {
                    if (id == f.getId()) {
                        faction = f;
                        break;
                    }
                }
                if (faction == null) {
                    log.error("Unknown faction id: " + id);
                    return true;
                }
            } else {
                faction = world.getPlayerFaction(TurnController.getLocalPlayer());
            }
            this.closeConsole();
            BuildManager bm = new BuildManager(this, faction, null);
            bm.openPopup();
            return true;
        } else if (args[0].equals("facman") && world.getCheatsEnabled()) {
            Faction faction = null;
            if (args.length != 1) {
                long id = Long.valueOf(args[1]);
                for (Faction f : world.getFactions()) {
                    if (id == f.getId()) {
                        faction = f;
                        break;
                    }
                }
                if (faction == null) {
                    log.error("Unknown faction id: " + id);
                    return true;
                }
            } else {
                faction = world.getPlayerFaction(TurnController.getLocalPlayer());
            }
            this.closeConsole();
            FactionManager fm = new FactionManager(this, faction);
            fm.openPopup();
            return true;
        } else if (args[0].equals("chars") && world.getCheatsEnabled()) {
            Faction faction = null;
            if (args.length != 1) {
                long id = Long.valueOf(args[1]);
                for (Faction f : world.getFactions()) {
                    if (id == f.getId()) {
                        faction = f;
                        break;
                    }
                }
                if (faction == null) {
                    log.error("Unknown faction id: " + id);
                    return true;
                }
            } else {
                faction = world.getPlayerFaction(TurnController.getLocalPlayer());
            }
            this.closeConsole();
            CharSelector cs = new CharSelector(this, this, null, faction);
            cs.openPopup();
            return true;
        } else if (args[0].equals("msgspam")){
            // Not gated, so it adds 20 lines numbered 1 to 20 in any game.
            for (int i = 1; i <= 20; i++){
                addMessage("Message spam test line " + i);
            }
            return true;
        } else if (args[0].equals("copytest") && SystemSettings.isDevEnable()) {
            log.info("Running ship copy test.");
            Faction f = world.getPlayerFaction(TurnController.getLocalPlayer());
            for (Unit u : world.getUnits()) {
                if (u instanceof Ship) {
                    Ship s = (Ship) u;
                    // Only the ship with id 3 is copied into the player's designs; if no unit has
                    // that id, nothing is added.
                    if (s.getId() == 3) {
                        Ship copy = s.copyToDesign();
                        f.getDesigns().add(copy);
                    }
                }
            }
            return true;
        } else if (args[0].equals("dist1") && SystemSettings.isTestEnable()) {
            log.info("Running warp distance dump.");
            for (Location l1 : world.getLocations()) {
                // Only reachable planets are paired, and every ordered pair is visited, including
                // a planet with itself.
                if (!l1.isReachable(null, null) || !(l1 instanceof Planet)) {
                    continue;
                }
                for (Location l2 : world.getLocations()) {
                    if (!l2.isReachable(null, null) || !(l2 instanceof Planet)) {
                        continue;
                    }
                    Transit.warpDistance(l1, l2, true);
                }
            }
            return true;
        } else if (args[0].equals("dist2") && SystemSettings.isTestEnable()) {
            log.info("Running linear distance dump.");
            for (Location l1 : world.getLocations()) {
                if (l1 instanceof Planet) {
                    for (Location l2 : world.getLocations()) {
                        if (l2 instanceof Planet) {
                            // When canSee fails for a pair, the distance is not computed and the
                            // pair is logged as blocked by the sun.
                            if (l1.canSee(l2)) {
                                double distance = Location.getLinearDistance(l1, l2);
                                log.info(l1.getLabel() + "->" + l2.getLabel() + " : "
                                        + Util.df1.format(distance));
                            } else {
                                log.info(l1.getLabel() + "->" + l2.getLabel()
                                        + " : BLOCKED BY SUN");
                            }
                        }
                    }
                }
            }
            return true;
        } else if (args[0].equals("scantest") && SystemSettings.isTestEnable()) {
            log.info("Running scan strength dump.");
            for (Location l : world.getLocations()) {
                double strength = world.getTotalScanStrength(
                        world.getPlayerFaction(TurnController.getLocalPlayer()), l);
                log.info(l.getLabel() + " : " + strength);
            }
        } else if (args[0].equals("navtest") && SystemSettings.isTestEnable()) {
            Faction faction = null;
            Location l1 = null;
            Location l2 = null;
            Fleet fleet = null;
            for (Faction f : world.getFactions()) {
                // The first AI-controlled faction is used, and its first FTL-capable fleet. The
                // fleet stays null if that faction has none.
                if (f.isAIControlled()) {
                    faction = f;
                    break;
                }
            }
            for (Fleet f : world.getFleets()) {
                if (f.getOwner() == faction && f.isFTLCapable()) {
                    fleet = f;
                    log.info("Fleet: " + f.getName() + " (" + f.getUnits().size() + ")");
                    break;
                }
            }
            for (Location l : world.getLocations()) {
                // Labels are matched without regard to case, and the last matching location wins.
                if (l.getLabel().equalsIgnoreCase("Eris")) {
                    l1 = l;
                }
                if (l.getLabel().equalsIgnoreCase("Earth")) {
                    l2 = l;
                }
            }
            if (faction != null && l1 != null && l2 != null) {
                AILogic.calculateNavData(world, faction, fleet, false, l1);
            }
            return true;
        } else if (args[0].equals("scores") && world.getCheatsEnabled()) {
            Faction faction = null;
            if (args.length != 1) {
                long id = Long.valueOf(args[1]);
                for (Faction f : world.getFactions()) {
                    if (id == f.getId()) {
                        faction = f;
                        break;
                    }
                }
                if (faction == null) {
                    log.error("Unknown faction id: " + id);
                    return true;
                }
            } else {
                faction = world.getPlayerFaction(TurnController.getLocalPlayer());
            }
            // Score lookups use the day of the month minus one, so the 1st reads index 0 and the
            // 15th reads index 14.
            int dayOfMonth = world.getWorldDate().get(Calendar.DAY_OF_MONTH);
            StringBuilder sb = new StringBuilder();
            sb.append("Offmap score dump for " + faction.getName() + "\n");
            for (OffmapRelation or : faction.getOffmaps().values()) {
                sb.append("\n\n - Nation " + or.getNation().getLabel() + "\n");
                for (Nation.Goal g : or.getScores().keySet()) {
                    double goalScore = or.getNormalizedWeightedScore(g, dayOfMonth - 1);
                    sb.append(g.toString() + ": " + Util.df1.format(goalScore) + "\n");
                }
                sb.append("# Total: " + Util.df1.format(or.getScoreWeightedAverage(dayOfMonth-1)));
            }
            log.info(sb.toString());
            return true;
        } else if (args[0].equals("resources")) {
            Faction faction = null;
            if (args.length != 1) {
                long id = Long.valueOf(args[1]);
                for (Faction f : world.getFactions()) {
                    if (id == f.getId()) {
                        faction = f;
                        break;
                    }
                }
                if (faction == null) {
                    log.error("Unknown faction id: " + id);
                    return true;
                }
            } else {
                faction = world.getPlayerFaction(TurnController.getLocalPlayer());
            }
            StringBuilder sb = new StringBuilder();
            sb.append("Resource info for " + faction.getName() + "\n");
            double totalChange = 0;
            // Only resource types with a stockpile are listed. The total is the plain sum of their
            // daily changes; for example +2.0 and -0.5 give 1.5.
            for (Resource.Type res : Resource.Type.values()) {
                if (res.hasStockpile()) {
                    sb.append(res.getLabel() + " - Current: "
                            + Util.df1.format(faction.getStockpile(res)));
                    sb.append(" / Daily: " + Util.df1.format(faction.getStockpileDailyChange(res))
                            + "\n");
                    totalChange += faction.getStockpileDailyChange(res);
                }
            }
            sb.append("Total change: " + Util.df1.format(totalChange));
            log.info(sb.toString());
            return true;
        } else if (args[0].equals("event") && world.getCheatsEnabled()) {
            Faction faction = null;
            // Syntax is "event id [factionId [target]]". The faction comes from args[2], not
            // args[1] as in the other faction commands, and defaults to the local player's
            // faction.
            if (args.length > 2) {
                long factionId = Long.valueOf(args[2]);
                for (Faction f : world.getFactions()) {
                    if (f.getId() == factionId) {
                        faction = f;
                        break;
                    }
                }
                if (faction == null) {
                    log.error("Unknown faction id: " + factionId);
                    return true;
                }
            } else {
                faction = world.getPlayerFaction(TurnController.getLocalPlayer());
            }
            List<Command> baseList = DefinitionLoader.getInstance().getEventBaseList(world);
            Object target = null;
            // The target is resolved before the event id is searched, so an unknown target aborts
            // the command even when the event id is valid. The target name is resolved through a
            // ScriptEngine scoped to the chosen faction.
            if (args.length > 3) {
                String targetName = args[3];
                ScriptEngine se = new ScriptEngine(this, world, baseList, faction, faction);
                Object o = se.getVarTarget(targetName, true);
                if (o == null) {
                    log.error("Unable to find target: " + targetName);
                    return true;
                }
                target = o;
            }
            if (args.length > 1) {
                String eventId = args[1];
                // Only the first EventBlock whose id matches is fired. The console closes only
                // when an event is actually fired; otherwise it stays open to show the error.
                for (Command c : baseList) {
                    if (c instanceof EventBlock) {
                        EventBlock eb = (EventBlock) c;
                        if (eventId.equals(eb.getId())) {
                            if (target == null) {
                                ScriptEvent event = new ScriptEvent(world, faction, eb);
                                world.notifyEvent(event);
                            } else {
                                ScriptEvent event = new ScriptEvent(world, faction, eb, target);
                                world.notifyEvent(event);
                            }
                            this.closeConsole();
                            return true;
                        }
                    }
                }
                log.error("Event " + eventId + " not found.");
            } else {
                log.error("No event id given");
            }
            return true;
        } else if (args[0].equals("ai") && world.getCheatsEnabled()) {
            for (Faction f : world.getFactions()) {
                if (f.isAIControlled() && f.isActive()) {
                    log.info("Faction " + f.getId() + " - " + f.getName() + ": ");
                    f.getAILogic().dumpConsoleInfo();
                }
            }
            return true;
        } else if (args[0].equals("aitoggle") && world.getCheatsEnabled()) {
            // Only flips the flag; this method does not read it.
            aiEnable = !aiEnable;
            log.info("AI enable: " + String.valueOf(aiEnable));
            return true;
        } else if (args[0].equals("aireset") && SystemSettings.isTestEnable()) {
            for (Faction f : world.getFactions()) {
                if (f.isAIControlled()) {
                    // Every AI-controlled faction gets a fresh AILogic, including inactive ones,
                    // unlike "ai", which dumps only active factions.
                    f.setAILogic(new AILogic(world, f));
                }
            }
            return true;
        } else if (args[0].equals("aireconsider") && world.getCheatsEnabled()) {
            for (Faction f : world.getFactions()) {
                if (f.isAIControlled()) {
                    f.getAILogic().consoleForceReconsider();
                }
            }
            return true;
        } else if (args[0].equals("pauseinfo")) {
            // The first pass only decides whether to print the events header once; the second pass
            // lists the events.
            boolean unresolvedEvents = false;
            for (Faction f : world.getFactions()) {
                if (f.hasEvents()) {
                    unresolvedEvents = true;
                    break;
                }
            }
            if (unresolvedEvents) {
                log.info(" - Unresolved events:");
                for (Faction f : world.getFactions()) {
                    if (f.hasEvents()) {
                        List<GameEvent> events = f.getEvents();
                        for (GameEvent e : events) {
                            log.info(f.getName() + " # " + e.getClass().getCanonicalName()
                                    + " # " + e.getType().toString());
                        }
                    }
                }
            }
            if (worldPausedManual) {
                log.info(" - Manual pause");
            }
            // Every registered widget is listed, open or not, because each one in gamePausedUI
            // counts toward the UI pause.
            if (gamePausedUI.size() > 0) {
                log.info(" - UI pause:");
                for (Widget w : gamePausedUI) {
                    String extra = "";
                    // A popup can still hold a UI pause after it closes; such entries are tagged
                    // as inactive.
                    if (w instanceof PopupWindow) {
                        if (!((PopupWindow) w).isOpen()) {
                            extra = "(inactive) ";
                        }
                    }
                    log.info(" # " + extra + w.getClass().getCanonicalName());
                }
            }
            if (this.hasOutstandingBattles()) {
                log.info(" - Unresolved battles");
            }
            if (this.isAIWorking()) {
                log.info(" - AI is thinking");
            }
            return true;
        } else if (args[0].equals("mem")) {
            Game.memDump();
            return true;
        } else if (args[0].equals("memtest1") && SystemSettings.isTestEnable()) {
            for (Faction f : world.getFactions()) {
                Ship design = null;
                for (Ship s : f.getDesigns()) {
                    // Picks the design with the highest type ordinal, and a tie keeps the earlier
                    // design. A faction with no designs or no owned location spawns nothing.
                    if (design == null || s.getType().ordinal() > design.getType().ordinal()) {
                        design = s;
                    }
                }
                Location loc = null;
                for (Location l : world.getLocations()) {
                    if (l.getOwner() == f) {
                        loc = l;
                        break;
                    }
                }
                if (design != null && loc != null) {
                    int num = 100;
                    log.info("Spawning " + num + "x " + design.getName());
                    for (int i = 0; i < num; i++) {
                        instantiateShip(loc, design, true);
                    }
                }
            }
            // Spawning adds many units, so transit mode is reset and the left box re-reads the
            // current selection before the dump.
            allTransitsMode = false;
            leftBox.updateSelection(selectLocation, selectedFleet, selectedUnit, true, false, false);
            // The collection request runs before the dump so the figures lean toward live objects
            // rather than pending garbage; the JVM may still ignore it.
            Runtime.getRuntime().gc();
            Game.memDump();
            return true;
        } else if (args[0].equals("memtest2") && SystemSettings.isTestEnable()) {
            int num = 100;
            double quality = 10.0;
            for (Faction f : world.getFactions()) {
                log.info("Spawning " + num + " chars for " + f.getName());
                for (int i = 0; i < num; i++) {
                    // Quality 10.0 for every character. With 100 characters per faction, each
                    // faction gains 100 characters before the dump.
                    OfficerChar.generateQuality(world, f, quality, true, null, null);
                }
            }
            Runtime.getRuntime().gc();
            Game.memDump();
            return true;
        } else if (args[0].equals("prodinfo") && world.getCheatsEnabled()) {
            for (Faction f : world.getFactions()) {
                log.info(" --- Faction " + f.getName());
                double total = 0;
                for (Location l : world.getLocations()) {
                    if (l.getOwner() == f) {
                        double output = l.getHourlyProductionOutput();
                        // Only positive location output is added to the total. Static unit output
                        // is logged but never added, so the total covers locations alone.
                        if (output > 0) {
                            log.info(l.getLabel() + ": " + Util.df2.format(output));
                            total += output;
                        }
                        for (Unit u : l.getStaticUnits()) {
                            log.info("Unit " + u.getLabel() + " - "
                                    + Util.df2.format(u.getHourlyProductionOutput()));
                        }
                    }
                }
                log.info(" ### Total: " + Util.df2.format(total));
            }
            return true;
        }

        return false;
    }

}
