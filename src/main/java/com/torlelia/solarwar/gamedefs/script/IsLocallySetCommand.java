/*
 * Script condition that asks the engine whether a local value is stored for the current target
 * when that target is an officer; any other target, including null, gives false.
 */
package com.torlelia.solarwar.gamedefs.script;

import com.torlelia.solarwar.ScriptEngine;
import com.torlelia.solarwar.gamestate.OfficerChar;

import org.apache.log4j.Logger;

public class IsLocallySetCommand extends Command {
   static final Logger log = Logger.getLogger(IsLocallySetCommand.class.getName());

   @Override
   public boolean getConditional(ScriptEngine engine) {
      Object o = engine.getTarget();
      if (o instanceof OfficerChar) {
         return engine.hasLocalCharValue((OfficerChar) o);
      }
      return false;
   }
   
   @Override
   public boolean isInternalLogic() {
      return true;
   }
}
