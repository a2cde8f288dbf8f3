/*
 * Script condition that is true only when the engine's target is an officer who holds the named
 * trait; any other target gives false.
 */
package com.torlelia.solarwar.gamedefs.script;

import com.torlelia.solarwar.ScriptEngine;
import com.torlelia.solarwar.gamestate.OfficerChar;

public class HasTraitCommand extends Command {
   
   private String trait = null;
   private OfficerChar.Trait cache = null;

   public String getTrait() {
      return trait;
   }

   public void setTrait(String trait) {
      this.trait = trait;
   }

   @Override
   public boolean getConditional(ScriptEngine engine) {
      if (cache == null) {
         // The enum constant is resolved once. valueOf throws IllegalArgumentException for a name
         // that matches no Trait and NullPointerException for a null name.
         cache = OfficerChar.Trait.valueOf(trait);
      }
      Object o = engine.getTarget();
      if (o instanceof OfficerChar) {
         OfficerChar oc = (OfficerChar) o;
         return oc.hasTrait(cache);
      }
      return false;
   }
   
   @Override
   public boolean isInternalLogic() {
      return true;
   }
}
