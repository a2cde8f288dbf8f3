/*
 * Script command that has the engine's current faction auto-assign all of its characters, and
 * yields no further commands.
 */
package com.torlelia.solarwar.gamedefs.script;

import com.torlelia.solarwar.ScriptEngine;

import java.util.Collections;
import java.util.List;

public class AutoAssignCharsCommand extends RunnableCommand {

	@Override
	public List<Command> run(ScriptEngine engine) {
		engine.getFaction().autoAssignAll();
		return Collections.emptyList();
	}

}
