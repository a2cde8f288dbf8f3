/*
 * Creates either a building or a newly designed ship for a faction at a location when a script
 * runs. Faction and location are found by parsing their string ids and matching them against the
 * world's lists. The type string is first looked up as a building definition, and only when no
 * building matches is it read as a ship type. For ships, a loop picks a type the faction's tech
 * allows and asks AILogic for a design, stepping through variants and then lower types until one
 * works or the options run out. The built ship joins the faction's new-ships fleet or a fresh
 * fleet, the child commands run against it, and a world refresh command is returned.
 */
package com.torlelia.solarwar.gamedefs.script;

import com.torlelia.solarwar.AILogic;
import com.torlelia.solarwar.DefinitionLoader;
import com.torlelia.solarwar.NameGenerator;
import com.torlelia.solarwar.ScriptEngine;
import com.torlelia.solarwar.gamedefs.BuildingType;
import com.torlelia.solarwar.gamedefs.script.internal.RefreshWorldCommand;
import com.torlelia.solarwar.gamestate.Building;
import com.torlelia.solarwar.gamestate.Faction;
import com.torlelia.solarwar.gamestate.Fleet;
import com.torlelia.solarwar.gamestate.Location;
import com.torlelia.solarwar.gamestate.Ship;
import com.torlelia.solarwar.gamestate.Unit;
import com.torlelia.solarwar.gui.StrategicMode;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public class SpawnUnitCommand extends RunnableCommand
{
    static final Logger log = Logger.getLogger(SpawnUnitCommand.class.getName());

    /**
     * Faction id as text; run parses it with Long.valueOf, so a null or non-numeric value throws
     * before any lookup.
     */
    private String faction = null;

    /**
     * Either a building id, looked up in lower case, or a Ship.Type constant name, parsed in upper
     * case.
     */
    private String type = null;

    /**
     * AILogic.ShipVariant name tried first; null means MEDIUM is tried first.
     */
    private String variant = null;

    private String location = null;

    /**
     * Explicit ship name; when set it overrides both the default name and the generated name for
     * faction 2.
     */
    private String name = null;

    /**
     * When true, the tech check is skipped and the requested type goes straight to the designer.
     */
    private boolean forceType = false;

    /**
     * Allows falling back to other variants and lower ship types; when false, an unavailable type
     * or one failed design ends with no ship.
     */
    private boolean tryAlternate = true;

    /**
     * When true, the ship always gets a newly created fleet even if a new-ships fleet already
     * exists here.
     */
    private boolean forceNewFleet = false;

    /**
     * When true, AILogic fills the ship's character slots and crew after it joins its fleet.
     */
    private boolean assignChars = false;

    public List<Command> run(ScriptEngine engine)
    {
        Faction faction = null;
        // Long.valueOf throws NumberFormatException on a malformed id; an id that parses but
        // matches no faction throws below instead.
        long fId = Long.valueOf(getFaction());
        for (Faction f : engine.getWorld().getFactions())
        {
            if (f.getId() == fId)
            {
                faction = f;
                break;
            }
        }
        if (faction == null)
            throw new RuntimeException("Unknown faction id: " + getFaction());

        Location location = null;
        long lId = Long.valueOf(getLocation());
        for (Location l : engine.getWorld().getLocations())
        {
            if (l.getId() == lId)
            {
                location = l;
                break;
            }
        }
        if (location == null)
            throw new RuntimeException("Unknown location id: " + getLocation());
        // A non-null building type sends the spawn down the building path, which always returns
        // before the ship code is reached.
        BuildingType bt = DefinitionLoader.getInstance().getBuildings().get(
                getType().toLowerCase());
        if (bt != null)
        {
            for (Unit u : location.getStaticUnits())
            {
                if (u instanceof Building)
                {
                    BuildingType bt2 = ((Building) u).getType();
                    // Nothing is built if the location already has this building, or a building
                    // whose obsoletes list contains it.
                    if (bt2.getId().equals(bt.getId())
                            || bt2.getObsoletes().contains(bt.getId()))
                        return Collections.emptyList();
                }
            }
            Building b = new Building(engine.getWorld(), faction, bt);
            location.addStaticUnit(b);
            engine.getWorld().addUnit(b);

            // Buildings the new one makes obsolete are gathered in a separate list and removed
            // after the scan, from both the location and the world's unit list; b itself is
            // excluded.
            List<Unit> toRemove = new LinkedList<Unit>();
            for (Unit u : location.getStaticUnits())
            {
                if (u != b && u instanceof Building
                        && bt.getObsoletes().contains(
                                ((Building) u).getType().getId()))
                    toRemove.add(u);
            }
            for (Unit u : toRemove)
            {
                location.removeStaticUnit(u);
                engine.getWorld().getUnits().remove(u);
            }

            return Collections.emptyList();
        }

        // Throws IllegalArgumentException when the type names neither a building nor a Ship.Type
        // constant.
        Ship.Type type = Ship.Type.valueOf(getType().toUpperCase());
        AILogic.ShipVariant variant = null;
        if (getVariant() != null)
            variant = AILogic.ShipVariant.valueOf(getVariant().toUpperCase());
        else
            variant = AILogic.ShipVariant.MEDIUM;

        // currentTypes holds the tech types minus the obsolete ones; a faction with no tech types
        // leaves it empty, so without forceType every check misses and no ship is made.
        Set<Ship.Type> allTypes = faction.getTechShipTypes();
        Set<Ship.Type> currentTypes = new HashSet<Ship.Type>();
        if (allTypes.size() > 0)
        {
            for (Ship.Type t : allTypes)
            {
                if (!faction.getObsoleteShipTypes().contains(t))
                    currentTypes.add(t);
            }
        }

        // The requested variant comes first, then every other variant in enum order, e.g. MEDIUM
        // followed by the remaining constants.
        List<AILogic.ShipVariant> variants = new LinkedList<AILogic.ShipVariant>();
        variants.add(variant);
        for (AILogic.ShipVariant sv : AILogic.ShipVariant.values())
        {
            if (!variants.contains(sv))
                variants.add(sv);
        }

        // Module subcommand contents are evaluated once here and the same list is passed to every
        // designShip attempt.
        List<String> forcedModuleIds = new LinkedList<String>();
        for (Command c : getCommands())
        {
            if (c instanceof ModuleSubCommand)
            {
                ModuleSubCommand fmc = (ModuleSubCommand) c;
                forcedModuleIds.add(engine.evaluateString(fmc.getContent()));
            }
        }

        Ship design = null;
        while (design == null)
        {
            if (!forceType)
            {
                // Steps down the type ordinals until one is in currentTypes; without tryAlternate
                // the first miss sets type to null.
                do
                {
                    if (currentTypes.contains(type))
                        break;
                    if (tryAlternate)
                        type = downgradeType(type);
                    else
                        type = null;
                } while (type != null);
            }

            if (type == null)
            {
                log.warn("No valid ship type available.");
                return Collections.emptyList();
            }
            design = AILogic.designShip(faction, type, variant,
                    forcedModuleIds);
            if (design == null)
            {
                // Without tryAlternate a single failed design ends the loop with design still
                // null.
                if (!tryAlternate)
                {
                    break;
                }

                // Moves to the next variant; after the last one the type drops one ordinal and the
                // variant list restarts at its first entry, e.g. the requested variant again.
                int index = variants.indexOf(variant) + 1;
                if (index < variants.size())
                    variant = variants.get(index);
                else
                {
                    type = downgradeType(type);
                    // downgradeType gives null below ordinal 0, which ends the search with no
                    // design.
                    if (type == null)
                        break;
                    variant = variants.get(0);
                }
            }
        }

        List<Command> outList = new LinkedList<Command>();
        if (design != null)
        {
            // The built copy takes its build date from the world's current date.
            Ship newShip = design.copyToBuild();
            newShip.setBuildDate(engine.getWorld().getWorldDate().getTime());
            String shipName = "Nameless One";
            // Only the faction with id 2 gets a generated name; other factions keep the default
            // unless name is set.
            if (faction.getId() == 2L)
            {
                shipName = NameGenerator.getInstance().getVeniteRandomShipName();
            }
            if (this.name != null)
            {
                shipName = name;
            }
            newShip.setName(shipName);
            newShip.fullAmmo();
            newShip.launch();

            Fleet tempFleet = null;
            // The loop doesn't break, so if several owned fleets carry the new-ships name the last
            // one found is used.
            for (Fleet f : location.getFleets())
            {
                if ((f.getOwner() == faction)
                        && f.getName().equals(StrategicMode
                                .getNewShipsFleetName()))
                {
                    tempFleet = f;
                }
            }

            if (tempFleet == null || forceNewFleet)
            {
                tempFleet = new Fleet(engine.getWorld(), faction);
                tempFleet.setName(NameGenerator.getInstance()
                        .getRandomFleetName());
                location.addFleet(tempFleet);
                engine.getWorld().addFleet(tempFleet);
            }
            tempFleet.addUnit(newShip);
            engine.getWorld().addUnit(newShip);
            if (assignChars)
            {
                // Each slot of the ship's type is handed to AILogic.fillSlot before the crew is
                // assigned.
                for (Ship.Slot slot : newShip.getType().getSlots())
                {
                    AILogic.fillSlot(faction, tempFleet, newShip, slot, null);
                }
                AILogic.assignShipCrew(newShip);
            }

            // Child commands run with the new ship as their target; their results come before the
            // RefreshWorldCommand in the returned list.
            outList.addAll(engine.runSubCommands(getCommands(), newShip));
            outList.add(new RefreshWorldCommand());
        }
        else
        {
            log.warn("Unable to design ship.");
        }

        return outList;
    }

    /**
     * Returns the Ship.Type one ordinal lower, or null for the first constant; e.g. ordinal 2
     * gives the constant at ordinal 1, and ordinal 0 gives null. type must not be null.
     */
    private Ship.Type downgradeType(Ship.Type type)
    {
        int ordinal = type.ordinal();
        if (--ordinal < 0)
            return null;
        return Ship.Type.values()[ordinal];
    }

    public String getFaction()
    {
        return faction;
    }

    public void setFaction(String faction)
    {
        this.faction = faction;
    }

    public String getType()
    {
        return type;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    public String getVariant()
    {
        return variant;
    }

    public void setVariant(String variant)
    {
        this.variant = variant;
    }

    public String getLocation()
    {
        return location;
    }

    public void setLocation(String location)
    {
        this.location = location;
    }

    public boolean isTryAlternate()
    {
        return tryAlternate;
    }

    public void setTryAlternate(boolean tryAlternate)
    {
        this.tryAlternate = tryAlternate;
    }

    public boolean isForceType()
    {
        return forceType;
    }

    public void setForceType(boolean forceType)
    {
        this.forceType = forceType;
    }

    public boolean isForceNewFleet()
    {
        return forceNewFleet;
    }

    public void setForceNewFleet(boolean forceNewFleet)
    {
        this.forceNewFleet = forceNewFleet;
    }

    public boolean isAssignChars()
    {
        return assignChars;
    }

    public void setAssignChars(boolean assignChars)
    {
        this.assignChars = assignChars;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }
}
