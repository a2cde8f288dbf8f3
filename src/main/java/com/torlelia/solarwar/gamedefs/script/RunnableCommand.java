/*
 * Base class for commands that perform an action; subclasses implement run, which returns the list
 * of commands the action produces.
 */
package com.torlelia.solarwar.gamedefs.script;

import com.torlelia.solarwar.ScriptEngine;

import java.util.List;

public abstract class RunnableCommand extends Command {
   
   public abstract List<Command> run(ScriptEngine engine);
   
   @Override
   public boolean isInternalLogic() {
      return true;
   }
}
