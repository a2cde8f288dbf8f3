package com.torlelia.solarwar.gamedefs.script;

/**
 * Spawns the event of the given id for the engine's faction. The optional content names the
 * event's target, for example "faction.2" or "#key"; without it the engine's target is used.
 */
public class QueueEventCommand extends Command {

   private String id;
   private String content;

   public String getId() {
      return id;
   }

   public void setId(String id) {
      this.id = id;
   }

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
