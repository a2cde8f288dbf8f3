package com.torlelia.solarwar.gamedefs.script;

/**
 * A named list of commands. Top-level blocks are the targets of goto and call; events, topics,
 * option buttons and selectors are blocks too.
 */
public class Block extends Command {

   private String id;

   public String getId() {
      return id;
   }

   public void setId(String id) {
      this.id = id;
   }
}
