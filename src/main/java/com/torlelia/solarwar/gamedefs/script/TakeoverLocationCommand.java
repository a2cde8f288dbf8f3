/*
 * Hands a location and its static units to another faction; it may only run while the engine is in
 * strategic mode. Location and faction are found by id, and if either is missing nothing changes.
 * The base commander slot is cleared first. Then, only when the location already had an owner,
 * hostile fleets are sent off on locked transits unless captureShips is set, ownership of the
 * units and the location passes to the new faction, and every faction's calculation cache is
 * invalidated. It never returns follow-up commands.
 */
package com.torlelia.solarwar.gamedefs.script;

import com.torlelia.solarwar.ScriptEngine;
import com.torlelia.solarwar.gamestate.Faction;
import com.torlelia.solarwar.gamestate.Fleet;
import com.torlelia.solarwar.gamestate.Location;
import com.torlelia.solarwar.gamestate.OfficerChar;
import com.torlelia.solarwar.gamestate.Ship;
import com.torlelia.solarwar.gamestate.Transit;
import com.torlelia.solarwar.gamestate.Unit;
import com.torlelia.solarwar.gui.GameMode;
import com.torlelia.solarwar.gui.StrategicMode;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

public class TakeoverLocationCommand extends RunnableCommand
{
    static final Logger log = Logger.getLogger(TakeoverLocationCommand.class
            .getName());

    /**
     * Ids default to -1; when no location or faction has the given id, run leaves the world
     * unchanged.
     */
    private long locationId = -1;

    private long factionId = -1;

    /**
     * When false, fleets hostile to the new owner are sent away before the handover; when true
     * they stay where they are.
     */
    private boolean captureShips = false;

    public List<Command> run(ScriptEngine engine)
    {
        Location location = null;
        // Any other game mode throws, since the escape transits are started through StrategicMode.
        GameMode gm = engine.getMode();
        if (!(gm instanceof StrategicMode))
            throw new RuntimeException(
                    "Takeoverlocation may only be fired by strategic mode.");
        StrategicMode sm = (StrategicMode) gm;
        for (Location l : engine.getWorld().getLocations())
        {
            if (l.getId() == locationId)
            {
                location = l;
                break;
            }
        }
        Faction faction = null;
        for (Faction f : engine.getWorld().getFactions())
        {
            if (f.getId() == factionId)
            {
                faction = f;
                break;
            }
        }

        if (location != null && faction != null)
        {
            // The commander is removed even when the location has no owner, the one change made in
            // that case.
            OfficerChar oldCommander = location
                    .getCharacter(Ship.Slot.BASECOMMANDER);
            if (oldCommander != null)
                location.assignCharacter(Ship.Slot.BASECOMMANDER, null);

            if (location.getOwner() != null)
            {
                if (!captureShips)
                {
                    // send fleets away
                    List<Fleet> toEscape = new LinkedList<Fleet>();
                    // Hostility is judged against the incoming faction, and the fleets are
                    // collected into a separate list before any transit starts.
                    for (Fleet f : location.getFleets())
                    {
                        if (f.getOwner().isHostileTo(faction))
                            toEscape.add(f);
                    }
                    for (Fleet f : toEscape)
                    {
                        // If no destination is found or the transit fails to start, the fleet
                        // stays and only an error is logged.
                        Location dest = Transit.nearestSupplyWorld(engine
                                .getWorld(), f, true, true);
                        if (dest != null)
                        {
                            log.debug("Fleet escaping to " + dest.getLabel());
                            Transit t = sm.startFleetTransit(f, dest, false);
                            if (t != null)
                                t.setLocked(true);
                            else
                                log.error("Unable to start escape transit.");
                        }
                        else
                            log.error("No fleet escape location found!");
                    }
                }

                // Static units change owner first, then the location itself through forceOwner.
                for (Unit u : location.getStaticUnits())
                {
                    u.setOwner(faction);
                }
                location.forceOwner(faction);

                // Ownership has changed, so every faction's cached calculations are invalidated,
                // not only those of the two sides.
                for (Faction f : engine.getWorld().getFactions())
                {
                    f.invalidateCalculationCache();
                }

            }
        }
        return Collections.emptyList();
    }

    public long getLocationId()
    {
        return locationId;
    }

    public void setLocationId(long locationId)
    {
        this.locationId = locationId;
    }

    public long getFactionId()
    {
        return factionId;
    }

    public void setFactionId(long factionId)
    {
        this.factionId = factionId;
    }
}
