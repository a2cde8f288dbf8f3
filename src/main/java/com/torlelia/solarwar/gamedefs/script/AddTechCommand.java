package com.torlelia.solarwar.gamedefs.script;

/**
 * Gives the tech whose id is the content to the engine's faction.
 */
public class AddTechCommand extends Command {

   private String content;

   public String getContent() {
      return content;
   }

   public void setContent(String content) {
      this.content = content;
   }

   @Override
   public boolean isInternalLogic() {
      return true;
   }
}
