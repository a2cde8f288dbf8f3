/*
 * Block shown as an interactive output option with a label. getDenyTooltip returns the first
 * non-null reason from a DenyReason command among its direct commands, or null if there is none.
 * isHidden is true as soon as any HideReason command gives a non-null reason.
 */
package com.torlelia.solarwar.gamedefs.script;

import com.torlelia.solarwar.ScriptEngine;

public class OptionButtonCommand extends Block {
   
   /**
    * There is no default label; it stays null unless set.
    */
   private String label;

   public String getLabel() {
      return label;
   }

   public void setLabel(String label) {
      this.label = label;
   }
   
   public String getDenyTooltip(ScriptEngine engine) {
      for (Command c : getCommands()) {
         if (c instanceof DenyReason) {
            String s = ((DenyReason) c).getDenyReason(engine);
            if (s != null) {
               return s;
            }
         }
      }
      return null;
   }

   @Override
   public boolean isInteractive() {
      return true;
   }

   @Override
   public boolean isOutput() {
      return true;
   }
   
   public boolean isHidden(ScriptEngine engine) {
      for (Command c : getCommands()) {
         if (c instanceof HideReason) {
            String s = ((HideReason) c).getHideReason(engine);
            if (s != null) {
               return true;
            }
         }
      }
      return false;
   }
}
