/*
 * Script condition that checks whether a tech is known, looking the tech up by id through the
 * DefinitionLoader singleton. Without global it checks one faction: the faction whose id matches
 * the faction field, or the engine's current faction when that field is negative. With global it
 * returns true if any active faction in the world knows the tech.
 */
package com.torlelia.solarwar.gamedefs.script;

import com.torlelia.solarwar.DefinitionLoader;
import com.torlelia.solarwar.ScriptEngine;
import com.torlelia.solarwar.gamedefs.Tech;
import com.torlelia.solarwar.gamestate.Faction;

import java.util.Set;

import org.apache.log4j.Logger;

public class HasTechCommand extends Command {
   
   static final Logger log = Logger.getLogger(HasTechCommand.class.getName());

   private String content;
   private boolean global = false;
   private long faction = -1;
   /**
    * The tech is resolved on the first evaluation and reused afterwards, so changing content later
    * does not reset it.
    */
   private Tech techCache = null;

   public String getContent() {
      return content;
   }
   public void setContent(String content) {
      this.content = content;
   }
   public boolean isGlobal() {
      return global;
   }
   public void setGlobal(boolean global) {
      this.global = global;
   }
   public long getFaction() {
      return faction;
   }
   public void setFaction(long faction) {
      this.faction = faction;
   }
   @Override
   public boolean getConditional(ScriptEngine engine) {
      if (techCache == null) {
         techCache = DefinitionLoader.getInstance().getTech(content);
         if (techCache == null) {
            // An unknown tech id makes the evaluation throw an exception instead of returning
            // false.
            throw new RuntimeException("Unknown tech id: " + content);
         }
      }
      
      if (!global) {
         Faction f;
         if (faction >= 0) {
            f = null;
            for (Faction test : engine.getWorld().getFactions()) {
               if (test.getId() == faction) {
                  f = test;
                  break;
               }
            }
            if (f == null) {
               // A non-negative faction id that matches no faction in the world also throws.
               throw new RuntimeException("Unable to retrieve faction id: " + faction);
            }
         } else {
            f = engine.getFaction();
         }
         Set<Tech> known = f.getKnownTechs();
         if (known.contains(techCache)) {
            return true;
         }
      } else {
         for (Faction f : engine.getWorld().getFactions()) {
            // The global check skips inactive factions.
            if (f.isActive()) {
               Set<Tech> known = f.getKnownTechs();
               if (known.contains(techCache)) {
                  return true;
               }
            }
         }  
      }
      
      return false;
   }
   
   @Override
   public boolean isInternalLogic() {
      return true;
   }
}
