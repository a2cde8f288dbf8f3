package com.torlelia.solarwar.gamedefs.script;

/**
 * Continues with the top-level block of the given id instead of the remaining commands.
 */
public class GotoCommand extends Command {

   private String id;

   public String getId() {
      return id;
   }

   public void setId(String id) {
      this.id = id;
   }

   @Override
   public boolean isInternalLogic() {
      return true;
   }
}
