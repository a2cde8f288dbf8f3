package com.torlelia.solarwar.gamedefs.script;

import com.torlelia.solarwar.ScriptEngine;

/**
 * Hides the enclosing option button or topic while all its child conditions hold. The text
 * attribute only documents the reason; callers test for non-null.
 */
public class HideReason extends Command {

   private String text;

   public void setText(String text) {
      this.text = text;
   }

   /**
    * Null when the reason does not apply. An applying reason without text gives "".
    */
   public String getHideReason(ScriptEngine engine) {
      if (!getChildConditional(engine)) {
         return null;
      }
      if (text == null) {
         return "";
      }
      return text;
   }
}
