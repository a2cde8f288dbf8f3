/*
 * Action that creates a new faction with the given id and name in the engine's world, unless a
 * faction with that id already exists. The new faction inherits every tech known to the parent
 * faction, when the parent is found. It also gets an offmap relation for each listed nation id.
 * The faction is added to the world before the command's children run against it.
 */
package com.torlelia.solarwar.gamedefs.script;

import com.torlelia.solarwar.DefinitionLoader;
import com.torlelia.solarwar.ScriptEngine;
import com.torlelia.solarwar.SystemSettings;
import com.torlelia.solarwar.gamedefs.Nation;
import com.torlelia.solarwar.gamedefs.Tech;
import com.torlelia.solarwar.gamestate.Faction;
import com.torlelia.solarwar.gamestate.OffmapRelation;

import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

public class SpawnFactionCommand extends RunnableCommand {
   
   static final Logger log = Logger.getLogger(SpawnFactionCommand.class.getName());
   
   private String id = null;
   private String name = null;
   private String parent = null;
   private String offmaps = null;
   
   @Override
   public List<Command> run(ScriptEngine engine) {
      
      // Both ids are stored as strings and parsed here, so a null or non-numeric value throws
      // NumberFormatException.
      long parentId = Long.valueOf(parent);
      long myId = Long.valueOf(id);
      
      Faction parentFaction = null;
      Faction faction = null;
      // A single pass finds both the parent and any existing faction with the new id, and a parent
      // id equal to the new id makes both match.
      for (Faction f : engine.getWorld().getFactions()) {
         if (f.getId() == parentId) {
            parentFaction = f;
         } 
         if (f.getId() == myId) {
            faction = f;
         }
      }
      
      if (faction == null) {
         faction = new Faction(engine.getWorld(), name, null);
         faction.setId(myId);
         
         if (parentFaction != null) {
            // Techs are copied from the parent as it stands now; a missing parent adds nothing at
            // this step.
            for (Tech t : parentFaction.getKnownTechs()) {
               faction.addKnownTech(t);
            }
         }
         
         if (offmaps != null) {
            // Nation ids are separated by commas, and the tokens are not trimmed. Ids not found
            // among the loaded nations are skipped without any message.
            StringTokenizer st = new StringTokenizer(offmaps, ",");
            while (st.hasMoreTokens()) {
               String oid = st.nextToken();
               Nation n = DefinitionLoader.getInstance().getNations().get(oid);
               if (n != null) {
                  OffmapRelation or = new OffmapRelation(engine.getWorld(), n, faction);
                  faction.addOffmap(or);
               }
            }
         }
         
         // The faction is added before the children run, so the subcommands find it in the world.
         engine.getWorld().addFaction(faction);
         return engine.runSubCommands(getCommands(), faction);
      
      } else {
         // A duplicate id is logged as a warning and returns no commands; in developer mode the
         // error is thrown instead.
         String error = "Faction id " + myId + " already exists as " + faction.getName();
         log.warn(error);
         if (SystemSettings.isDevEnable()) {
            throw new RuntimeException(error);
         }
         return Collections.emptyList();
      }
   }

   public String getId() {
      return id;
   }

   public void setId(String id) {
      this.id = id;
   }

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public String getParent() {
      return parent;
   }

   public void setParent(String parent) {
      this.parent = parent;
   }

   public String getOffmaps() {
      return offmaps;
   }

   public void setOffmaps(String offmaps) {
      this.offmaps = offmaps;
   }
}
