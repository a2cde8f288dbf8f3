/*
 * Script condition that looks up a faction and a location by id in the current faction's world,
 * and is true when that faction owns the location. Two optional switches narrow the check.
 * needStatic also requires at least one static unit at the location. hostilePresence makes the
 * result depend on whether any unit there belongs to a different owner. Unknown faction or
 * location ids, and unowned locations, give false.
 */
package com.torlelia.solarwar.gamedefs.script;

import com.torlelia.solarwar.ScriptEngine;
import com.torlelia.solarwar.gamestate.Faction;
import com.torlelia.solarwar.gamestate.Location;
import com.torlelia.solarwar.gamestate.Unit;
import com.torlelia.solarwar.gamestate.World;

import org.apache.log4j.Logger;

public class LocationOwnerCommand extends Command {
   
   static final Logger log = Logger.getLogger(LocationOwnerCommand.class.getName());

   private long location;
   private long faction;
   private boolean needStatic = false;
   private boolean hostilePresence = false;

   public long getLocation() {
      return location;
   }
   public void setLocation(long location) {
      this.location = location;
   }
   public long getFaction() {
      return faction;
   }
   public void setFaction(long faction) {
      this.faction = faction;
   }

   public boolean isNeedStatic() {
      return needStatic;
   }
   public void setNeedStatic(boolean needStatic) {
      this.needStatic = needStatic;
   }
   public boolean isHostilePresence() {
      return hostilePresence;
   }
   public void setHostilePresence(boolean hostilePresence) {
      this.hostilePresence = hostilePresence;
   }
   @Override
   public boolean getConditional(ScriptEngine engine) {
      World world = engine.getFaction().getWorld();
      Faction faction = null;
      for (Faction f : world.getFactions()) {
         if (f.getId() == getFaction()) {
            faction = f;
            break;
         }
      }
      // An unknown faction id gives false without logging, while an unknown location id is also
      // logged at debug level.
      if (faction == null) {
         return false;
      }
      Location location = null;
      for (Location l : world.getLocations()) {
         if (l.getId() == getLocation()) {
            location = l;
            break;
         }
      }
      if (location == null) {
         log.debug("Unknown location: " + getLocation());
         return false;
      }
      Faction owner = location.getOwner();
      if (owner == null) {
         return false;
      }
      // Ownership is compared by reference, so the owner must be the same Faction instance that
      // was found in the world's list.
      if (owner != faction) {
         return false;
      }
      if (isNeedStatic()) {
         if (location.getStaticUnits().size() == 0) {
            return false;
         }
      }
      // When this switch is set it decides the result: true only if some unit's owner differs from
      // the location owner, and false otherwise even though ownership matched.
      if (isHostilePresence()) {
         boolean hasHostiles = false;
         for (Unit u : location.getAllUnits()) {
            if (u.getOwner() != owner) {
               hasHostiles = true;
               break;
            }
         }
         return hasHostiles;
      }

      return true;
   }
   
   @Override
   public boolean isInternalLogic() {
      return true;
   }
}
