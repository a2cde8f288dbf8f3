package com.torlelia.solarwar.gamedefs.script;

/**
 * Disables the event whose id is the content for the engine's faction, for the given hours or,
 * with zero or fewer hours, for good.
 */
public class DisableEventCommand extends Command {

   private String content;
   private int hours = 0;

   public String getContent() {
      return content;
   }

   public void setContent(String content) {
      this.content = content;
   }

   public int getHours() {
      return hours;
   }

   public void setHours(int hours) {
      this.hours = hours;
   }

   @Override
   public boolean isInternalLogic() {
      return true;
   }
}
