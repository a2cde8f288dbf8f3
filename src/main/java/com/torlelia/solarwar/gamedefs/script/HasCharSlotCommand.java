package com.torlelia.solarwar.gamedefs.script;

import com.torlelia.solarwar.ScriptEngine;

/**
 * Condition: a character select has filled the given char slot.
 */
public class HasCharSlotCommand extends Command {

   private String charslot;

   public void setCharslot(String charslot) {
      this.charslot = charslot;
   }

   @Override
   public boolean getConditional(ScriptEngine engine) {
      return engine.hasLocalCharKey(charslot);
   }

   @Override
   public boolean isInternalLogic() {
      return true;
   }
}
