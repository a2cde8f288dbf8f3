/*
 * Branch command whose evaluation comes from the inherited getChildConditional, so its outcome
 * depends on its child commands; it is flagged as internal logic.
 */
package com.torlelia.solarwar.gamedefs.script;

import com.torlelia.solarwar.ScriptEngine;

import org.apache.log4j.Logger;

public class IfCommand extends Command {
   
   private static final Logger log = Logger.getLogger(IfCommand.class.getName());
   
   public boolean getIfEvaluation(ScriptEngine engine) {
      return getChildConditional(engine);
   }
   
   @Override
   public boolean isInternalLogic() {
      return true;
   }
}
