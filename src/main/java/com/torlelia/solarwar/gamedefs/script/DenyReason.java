package com.torlelia.solarwar.gamedefs.script;

import com.torlelia.solarwar.ScriptEngine;

/**
 * Disables the enclosing option button or topic while all its child conditions hold. The text
 * attribute, evaluated, becomes the disabled button's tooltip.
 */
public class DenyReason extends Command {

   private String text;

   public void setText(String text) {
      this.text = text;
   }

   /**
    * Null when the reason does not apply. An applying reason without text gives "".
    */
   public String getDenyReason(ScriptEngine engine) {
      if (!getChildConditional(engine)) {
         return null;
      }
      if (text == null) {
         return "";
      }
      return engine.evaluateString(text);
   }
}
