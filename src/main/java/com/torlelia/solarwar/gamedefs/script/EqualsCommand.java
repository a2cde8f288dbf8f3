package com.torlelia.solarwar.gamedefs.script;

import com.torlelia.solarwar.ScriptEngine;

/**
 * Condition: the named variable equals the evaluated content as text. An unset variable equals
 * nothing.
 */
public class EqualsCommand extends Command {

   private String var;
   private String content;

   public void setVar(String var) {
      this.var = var;
   }

   public void setContent(String content) {
      this.content = content;
   }

   @Override
   public boolean getConditional(ScriptEngine engine) {
      String varValue = engine.evalVar(var);
      if (varValue == null) {
         return false;
      }
      return varValue.equals(engine.evaluateString(content));
   }

   @Override
   public boolean isInternalLogic() {
      return true;
   }
}
