/*
 * Removes the officer character that is the script target from the first fleet or ship slot
 * holding it, optionally putting a replacement there. The replacement id is evaluated and matched
 * against the engine faction's unassigned characters; with no match the slot is set to null.
 * unassignChar looks only at fleets owned by the character's owner, checks each fleet's own slots
 * before its ships' slots, and stops at the first match.
 */
package com.torlelia.solarwar.gamedefs.script;

import com.torlelia.solarwar.ScriptEngine;
import com.torlelia.solarwar.gamestate.Faction;
import com.torlelia.solarwar.gamestate.Fleet;
import com.torlelia.solarwar.gamestate.OfficerChar;
import com.torlelia.solarwar.gamestate.Ship;
import com.torlelia.solarwar.gamestate.Unit;
import com.torlelia.solarwar.gamestate.World;

import java.util.Collections;
import java.util.List;

public class UnassignCharCommand extends RunnableCommand
{
    private String replacement = null;

    public String getReplacement()
    {
        return replacement;
    }

    public void setReplacement(String replacement)
    {
        this.replacement = replacement;
    }

    public List<Command> run(ScriptEngine engine)
    {
        Object target = engine.getTarget();
        String repId = getReplacement();
        OfficerChar repChar = null;
        if (repId != null)
        {
            repId = engine.evaluateString(repId);
            // A replacement id that isn't numeric throws NumberFormatException; a numeric id with
            // no match leaves repChar null, so the slot is just emptied.
            long repIdLong = Long.valueOf(repId);
            for (OfficerChar oc : engine.getFaction().getUnassignedCharacters())
            {
                if (oc.getId() == repIdLong)
                {
                    repChar = oc;
                    break;
                }
            }
        }
        // Targets that are not OfficerChar are ignored and nothing changes.
        if (target != null && target instanceof OfficerChar)
        {
            OfficerChar oc = (OfficerChar) target;
            unassignChar(engine.getWorld(), oc, repChar);
        }

        return Collections.emptyList();
    }

    public static void unassignChar(World world, OfficerChar oc,
            OfficerChar repChar)
    {
        Faction owner = oc.getOwner();
        for (Fleet fleet : world.getFleets())
        {
            // Fleets of other factions are skipped, so a character placed with another faction's
            // fleet is not found.
            if (fleet.getOwner() != owner)
                continue;
            for (Ship.Slot s : Fleet.getSlots())
            {
                if (fleet.getCharacter(s) == oc)
                {
                    fleet.assignCharacter(s, repChar);
                    // Returning here means a character sitting in several slots loses only the
                    // first one found.
                    return;
                }
            }
            for (Unit u : fleet.getUnits())
            {
                if (u instanceof Ship)
                {
                    Ship ship = (Ship) u;
                    for (Ship.Slot s : ship.getType().getSlots())
                    {
                        if (ship.getCharacter(s) == oc)
                        {
                            ship.assignCharacter(s, repChar);
                            return;
                        }
                    }
                }
            }
        }
    }
}
