package com.torlelia.solarwar.gamedefs.script;

/**
 * Top-level placeholder for a script file of the same directory, replaced by that file's
 * commands when the script is loaded.
 */
public class IncludeCommand extends Command {

   private String filename;

   public String getFilename() {
      return filename;
   }

   public void setFilename(String filename) {
      this.filename = filename;
   }
}
