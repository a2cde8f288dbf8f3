/*
 * Script condition that succeeds with a given probability by comparing one uniform draw from the
 * shared random source against the chance.
 */
package com.torlelia.solarwar.gamedefs.script;

import com.torlelia.solarwar.ScriptEngine;
import com.torlelia.solarwar.Util;

import org.apache.log4j.Logger;

public class RandomCommand extends Command {
   
   static final Logger log = Logger.getLogger(RandomCommand.class.getName());

   /**
    * Boxed so that null marks the chance as unset. A fixed chance takes priority over content, and
    * getChance throws NullPointerException while the chance is unset.
    */
   private Double chance = null;
   private String content = null;

   public double getChance() {
      return chance;
   }

   public void setChance(double chance) {
      this.chance = chance;
   }
   

   public String getContent() {
      return content;
   }

   public void setContent(String content) {
      this.content = content;
   }

   @Override
   public boolean getConditional(ScriptEngine engine) {
      if (chance != null) {
         if (Util.getRandom().nextDouble() < chance) {
            return true;
         }
         return false;
      } else if (getContent() != null) {
         // Content is evaluated by the engine and parsed as a double on each call, and text that
         // does not parse throws NumberFormatException. Example: 0.25 succeeds when the draw is
         // below 0.25; since the draw lies in [0, 1), 0 never succeeds and 1 always does.
         double parsedChance = Double.valueOf(engine.evaluateString(getContent()));
         if (Util.getRandom().nextDouble() < parsedChance) {
            return true;
         }
         return false;
      }
      throw new RuntimeException("Neither chance nor content set for random command.");
   }
   
   @Override
   public boolean isInternalLogic() {
      return true;
   }
}
