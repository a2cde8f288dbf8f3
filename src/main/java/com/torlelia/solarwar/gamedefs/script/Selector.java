/*
 * Contract for commands that pick items and return the commands produced for them.
 */
package com.torlelia.solarwar.gamedefs.script;

import com.torlelia.solarwar.ScriptEngine;

import java.util.List;

public interface Selector {
   public List<Command> runSelection(ScriptEngine engine);
}
