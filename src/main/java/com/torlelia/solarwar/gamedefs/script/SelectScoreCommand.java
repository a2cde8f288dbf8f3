/*
 * Command that yields a numeric score: the engine evaluates the content string, the result is
 * parsed as a double and then multiplied by the factor.
 */
package com.torlelia.solarwar.gamedefs.script;

import com.torlelia.solarwar.ScriptEngine;

public class SelectScoreCommand extends Command {
   
   private String content;
   private double factor;
   
   public String getContent() {
      return content;
   }
   
   public void setContent(String content) {
      this.content = content;
   }

   public double getFactor() {
      return factor;
   }

   public void setFactor(double factor) {
      this.factor = factor;
   }

   @Override
   public boolean isInternalLogic() {
      return true;
   }
   
   public double getScore(ScriptEngine engine) {
      // Example: content that evaluates to 4 with factor 0.5 scores 2.0. The factor defaults to 0,
      // so the score is zero until the factor is set.
      double result = Double.valueOf(engine.evaluateString(content));
      return result * factor;
   }
}
