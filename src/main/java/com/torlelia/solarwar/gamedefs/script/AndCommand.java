/*
 * Conditional that is true only when every child's conditional is true, stopping at the first
 * false; with no children it is true.
 */
package com.torlelia.solarwar.gamedefs.script;

import com.torlelia.solarwar.ScriptEngine;

public class AndCommand extends Command {
	@Override
	public boolean getConditional(ScriptEngine engine) {
		for (Command c : getCommands()) {
			if (!c.getConditional(engine)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean isInternalLogic() {
		return true;
	}
}
