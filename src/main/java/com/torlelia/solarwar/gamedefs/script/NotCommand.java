/*
 * Script condition that inverts the inherited child conditional, so it is true exactly when the
 * child evaluation is false.
 */
package com.torlelia.solarwar.gamedefs.script;

import com.torlelia.solarwar.ScriptEngine;

public class NotCommand extends Command {
   
   @Override
   public boolean getConditional(ScriptEngine engine) {
      boolean result = !getChildConditional(engine);
      return result;
   }
   
   @Override
   public boolean isInternalLogic() {
      return true;
   }
}
