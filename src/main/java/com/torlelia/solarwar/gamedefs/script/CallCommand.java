package com.torlelia.solarwar.gamedefs.script;

/**
 * Runs the top-level block of the given id, then the commands after the call.
 */
public class CallCommand extends Command {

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
