/*
 * Script condition that evaluates its child commands in order and stops at the first true one, so
 * later children are not evaluated; with no children it is false.
 */
package com.torlelia.solarwar.gamedefs.script;

import com.torlelia.solarwar.ScriptEngine;

import org.apache.log4j.Logger;

public class OrCommand extends Command {
   
   static final Logger log = Logger.getLogger(OrCommand.class.getName());

   @Override
   public boolean getConditional(ScriptEngine engine) {
      for (Command c : getCommands()) {
         if (c.getConditional(engine)) {
            return true;
         }
      }
      return false;
   }
   
   @Override
   public boolean isInternalLogic() {
      return true;
   }
}
