/*
 * Carries the variable name and the content expression as plain properties, both null until set;
 * the setter stores the content unevaluated.
 */
package com.torlelia.solarwar.gamedefs.script;

/**
 * Adds the evaluated content, a number, to the named variable.
 */
public class IncVarCommand extends Command {

   private String name;
   private String content;

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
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
