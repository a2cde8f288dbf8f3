package com.torlelia.solarwar.gamedefs.script;

/**
 * Names a module definition, by id in the content, that a spawned ship's design must include.
 */
public class ModuleSubCommand extends Command {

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
