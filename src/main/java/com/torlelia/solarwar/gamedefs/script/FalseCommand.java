/*
 * Script condition that always evaluates to false whatever the engine state, and reports itself as
 * internal logic.
 */
package com.torlelia.solarwar.gamedefs.script;

import com.torlelia.solarwar.ScriptEngine;

import org.apache.log4j.Logger;

public class FalseCommand extends Command {
   
   static final Logger log = Logger.getLogger(FalseCommand.class.getName());

   @Override
   public boolean getConditional(ScriptEngine engine) {
      return false;
   }
   
   @Override
   public boolean isInternalLogic() {
      return true;
   }
}
