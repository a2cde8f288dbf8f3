/*
 * Block that runs its own body once for each offmap relation of the current faction that passes
 * the block's child condition. Relations are visited in OffmapComparator order, up to an optional
 * limit. Each relation becomes the engine target while it is tested and run, and the commands from
 * every run are collected into one list.
 */
package com.torlelia.solarwar.gamedefs.script;

import com.torlelia.solarwar.ScriptEngine;
import com.torlelia.solarwar.gamestate.Faction;
import com.torlelia.solarwar.gamestate.OffmapRelation;
import com.torlelia.solarwar.sorting.OffmapComparator;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

public class OffmapSelectCommand extends Block implements Selector {
   
   static final Logger log = Logger.getLogger(OffmapSelectCommand.class.getName());

   private int limit = -1;
   
   private Faction lastFaction = null;
   /**
    * Sorted copy of the faction's relations, rebuilt only when the engine's faction changes by
    * reference; relations added later to the same faction are not picked up.
    */
   private List<OffmapRelation> relationList = null;
   
   public int getLimit() {
      return limit;
   }

   public void setLimit(int limit) {
      this.limit = limit;
   }

   @Override
   public boolean isInternalLogic() {
      return true;
   }

   @Override
   public List<Command> runSelection(ScriptEngine engine) {

      Faction faction = engine.getFaction();
      if (relationList == null || lastFaction != faction) {
         lastFaction = faction;
         relationList = new LinkedList<OffmapRelation>();
         relationList.addAll(engine.getFaction().getOffmaps().values());
         Collections.sort(relationList, new OffmapComparator());
      }

      int found = 0;
      List<Command> resultCommands = new LinkedList<Command>();
      
      Object oldTarget = engine.getTarget();
      try {
         for (OffmapRelation or : relationList) {
            // A limit of -1 means no limit, and a limit of 0 returns an empty list before any
            // relation is tested. Example: limit 2 with three matching relations runs the body
            // twice.
            if (limit != -1 && found >= limit) {
               return resultCommands;
            }
            
            engine.setTarget(or);
            
            if (getChildConditional(engine)) {
               found++;
               resultCommands.addAll(engine.runBlock(this));
            }
         }
         return resultCommands;
      } finally {
         engine.setTarget(oldTarget);
      }
   }
}
