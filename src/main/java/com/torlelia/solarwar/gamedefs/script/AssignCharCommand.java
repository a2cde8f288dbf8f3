/*
 * Script command that places a character owned by the target ship's owner into a named slot. The
 * engine evaluates the charid string, and the result is matched by id among the owner's
 * characters. A missing or dead character only logs a warning. Otherwise the character is first
 * passed to UnassignCharCommand.unassignChar. The ADMIRAL slot then goes to the ship's fleet and
 * any other slot goes to the ship.
 */
package com.torlelia.solarwar.gamedefs.script;

import com.torlelia.solarwar.ScriptEngine;
import com.torlelia.solarwar.gamestate.Fleet;
import com.torlelia.solarwar.gamestate.OfficerChar;
import com.torlelia.solarwar.gamestate.Ship;

import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

public class AssignCharCommand extends RunnableCommand {
	static final Logger log = Logger.getLogger(AssignCharCommand.class
			.getName());

	private String slot = null;
	private String charid = null;

	public String getSlot() {
		return slot;
	}

	public void setSlot(String slot) {
		this.slot = slot;
	}

	public String getCharid() {
		return charid;
	}

	public void setCharid(String charid) {
		this.charid = charid;
	}

	@Override
	public List<Command> run(ScriptEngine engine) {
		Object o = engine.getTarget();
		if (o instanceof Ship) {
			Ship ship = (Ship) o;
			Fleet fleet = engine.getWorld().getFleetForUnit(ship);
			// Slot.valueOf throws for an unknown slot name, and this happens before the character
			// is looked up.
			Ship.Slot slotObj = Ship.Slot.valueOf(slot);
			OfficerChar oc = null;
			String parsedCharid = engine.evaluateString(charid);
			// The evaluated charid must parse as a long, otherwise Long.valueOf throws
			// NumberFormatException.
			long cId = Long.valueOf(parsedCharid);
			for (OfficerChar c : ship.getOwner().getCharacters()) {
				if (c.getId() == cId) {
					oc = c;
					break;
				}
			}
			if (oc == null) {
				log.warn("Unable to assign unavailable character: "
						+ parsedCharid);
			} else if (!oc.isAlive()) {
				log.warn("Unable to assign deceased character: " + parsedCharid);
			} else {
				UnassignCharCommand.unassignChar(engine.getWorld(), oc, null);
				if (slotObj == Ship.Slot.ADMIRAL) {
					// The fleet from getFleetForUnit is used only for the ADMIRAL slot.
					fleet.assignCharacter(slotObj, oc);
				} else {
					ship.assignCharacter(slotObj, oc);
				}
			}
			return Collections.emptyList();
		}

		// Any target that is not a ship ends here with an exception.
		throw new RuntimeException("Target is not a ship");
	}
}
