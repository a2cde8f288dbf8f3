/*
 * Script condition that finds a faction and a location by id in the current faction's world. It is
 * true when that faction's total supply effect at the location over a time window is positive.
 * Unknown faction or location ids give false, and an unknown location also writes a debug log
 * line.
 */
package com.torlelia.solarwar.gamedefs.script;

import com.torlelia.solarwar.ScriptEngine;
import com.torlelia.solarwar.gamestate.Faction;
import com.torlelia.solarwar.gamestate.Location;
import com.torlelia.solarwar.gamestate.World;

import org.apache.log4j.Logger;

public class LocationSuppliedCommand extends Command {
   
   static final Logger log = Logger.getLogger(LocationSuppliedCommand.class.getName());

   private long location;
   private long faction;
   /**
    * Window length in days, 15 unless set; it is multiplied by 24 before being passed on.
    */
   private double days = 15;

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
   public double getDays() {
      return days;
   }
   public void setDays(double days) {
      this.days = days;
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
      // Example: days 15 passes 360 as the window, and any supply value above zero, however small,
      // counts as supplied.
      double supply = faction.getTotalSupplyEffect(location, days * 24);
      if (supply > 0) {
         return true;
      }
      return false;
   }
   
   @Override
   public boolean isInternalLogic() {
      return true;
   }
}
