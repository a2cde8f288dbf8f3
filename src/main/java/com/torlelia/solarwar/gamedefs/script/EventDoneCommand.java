/*
 * Script condition that checks whether an event id appears in a faction's completed-event map,
 * optionally only after some game hours have passed since completion. When not global it checks
 * only the engine's current faction. When global it checks every faction in that faction's world
 * and returns true at the first match. The id is used as given, with no engine evaluation.
 */
package com.torlelia.solarwar.gamedefs.script;

import com.torlelia.solarwar.ScriptEngine;
import com.torlelia.solarwar.Util;
import com.torlelia.solarwar.gamestate.Faction;

import java.util.Calendar;
import java.util.Date;

public class EventDoneCommand extends Command {
   
   /**
    * Each thread gets one Calendar that is reused for every delay check; setTime resets it before
    * each use, so no Calendar is built per evaluation.
    */
   private static ThreadLocal<Calendar> myCal = new ThreadLocal<Calendar>() {
         @Override public Calendar initialValue() {
            return Util.getNewCalendar();
         }
   };

   private String id;
   /**
    * Zero or a negative value means the event counts as soon as it is completed.
    */
   private int plusHours = 0;
   private boolean global = false;

   public String getId() {
      return id;
   }

   public void setId(String id) {
      this.id = id;
   }

   public int getPlusHours() {
      return plusHours;
   }

   public void setPlusHours(int plusHours) {
      this.plusHours = plusHours;
   }
   
   public boolean isGlobal() {
      return global;
   }

   public void setGlobal(boolean global) {
      this.global = global;
   }

   private boolean checkFaction(Faction f) {
      if (f.getCompletedEvents().containsKey(id)) {
         if (getPlusHours() > 0) {
            // Only counts once the given number of hours has passed since completion
            Date eventDate = f.getCompletedEvents().get(id);
            // Example: an event completed at 10:00 with plusHours 30 gets a threshold of 16:00 the
            // next day, and the check passes once the world date reaches it.
            Calendar cal = myCal.get();
            cal.setTime(eventDate);
            cal.add(Calendar.HOUR_OF_DAY, getPlusHours());
            if (f.getWorld().getWorldDate().compareTo(cal) >= 0) {
               return true;
            }
         } else {
            return true;
         }
      }
      return false;
   }

   @Override
   public boolean getConditional(ScriptEngine engine) {
      if (!isGlobal()) {
         return checkFaction(engine.getFaction());
      } else {
         for (Faction f : engine.getFaction().getWorld().getFactions()) {
            if (checkFaction(f)) {
               return true;
            }
         }
         return false;
      }
   }
   
   @Override
   public boolean isInternalLogic() {
      return true;
   }
}
