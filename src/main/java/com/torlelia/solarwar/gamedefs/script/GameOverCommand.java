/*
 * Script command that holds only an optional win flag string, which is null unless set.
 */
package com.torlelia.solarwar.gamedefs.script;

public class GameOverCommand extends Command {
   
   private String winFlag = null;

   public String getWinFlag() {
      return winFlag;
   }

   public void setWinFlag(String winFlag) {
      this.winFlag = winFlag;
   }
}
