/*
 * Command that carries a fixed boolean state, set at construction and read through getState; it is
 * flagged as internal logic.
 */
package com.torlelia.solarwar.gamedefs.script;

public class LastIfPseudoCommand extends Command {
   
   private final boolean state;
   
   public LastIfPseudoCommand(boolean state) {
      this.state = state;
   }
   
   @Override
   public boolean isInternalLogic() {
      return true;
   }
   
   public boolean getState() {
      return state;
   }
}
