package com.torlelia.solarwar.gamedefs.script;

/**
 * Removes the named faction or character variable.
 */
public class RemoveVarCommand extends Command {

   private String name;

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   @Override
   public boolean isInternalLogic() {
      return true;
   }
}
