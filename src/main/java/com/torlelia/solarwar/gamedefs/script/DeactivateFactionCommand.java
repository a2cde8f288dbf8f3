/*
 * Script command that deactivates a faction and then refreshes the strategic display. It is
 * allowed only when the engine's mode is StrategicMode. The engine evaluates the faction string,
 * and the result is matched by id among the world's factions. An unknown id, or any other mode,
 * throws.
 */
package com.torlelia.solarwar.gamedefs.script;

import com.torlelia.solarwar.ScriptEngine;
import com.torlelia.solarwar.gamestate.Faction;
import com.torlelia.solarwar.gui.GameMode;
import com.torlelia.solarwar.gui.StrategicMode;

import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

public class DeactivateFactionCommand extends RunnableCommand {

	static final Logger log = Logger.getLogger(DeactivateFactionCommand.class
			.getName());

	private String faction = null; // evaluated to a faction id

	@Override
	public List<Command> run(ScriptEngine engine) {

		GameMode gm = engine.getMode();
		if (gm instanceof StrategicMode) {
			StrategicMode sm = (StrategicMode) gm;

			Faction faction = null;
			// The faction field must be set, and its evaluated result must parse as a long.
			String parsedFaction = engine.evaluateString(this.faction);
			for (Faction f : engine.getWorld().getFactions()) {
				if (f.getId() == Long.valueOf(parsedFaction)) {
					faction = f;
					break;
				}
			}
			if (faction == null) {
				throw new RuntimeException("Unknown faction id: "
						+ this.faction);
			}

			faction.deactivate();

			// The refresh follows deactivate, so the display shows the changed faction.
			sm.displayUpdate(true);
		} else {
			throw new RuntimeException(
					"Deactivatefaction may only be fired by strategic mode.");
		}

		return Collections.emptyList();
	}

	@Override
	public boolean isInternalLogic() {
		return true;
	}

	public String getFaction() {
		return faction;
	}

	public void setFaction(String faction) {
		this.faction = faction;
	}

}
