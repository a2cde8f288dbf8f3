/*
 * Carries only the repeat count, which stays 1 when no amount is ever set.
 */
package com.torlelia.solarwar.gamedefs.script;

/**
 * Runs its child commands amount times.
 */
public class RepeatCommand extends Command {

   private int amount = 1;

   public int getAmount() {
      return amount;
   }

   public void setAmount(int amount) {
      this.amount = amount;
   }

   @Override
   public boolean isInternalLogic() {
      return true;
   }
}
