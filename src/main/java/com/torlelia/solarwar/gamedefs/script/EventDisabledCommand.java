/*
 * Script condition that is true when the engine's current faction reports an event as disabled.
 */
package com.torlelia.solarwar.gamedefs.script;

import com.torlelia.solarwar.ScriptEngine;
import com.torlelia.solarwar.gamestate.Faction;

import org.apache.log4j.Logger;

public class EventDisabledCommand extends Command {
   
   static final Logger log = Logger.getLogger(EventDisabledCommand.class.getName());

   private String id;

   public String getId() {
      return id;
   }

   public void setId(String id) {
      this.id = id;
   }
   
   private boolean checkFaction(ScriptEngine engine, Faction f) {
      // The stored id is passed through the engine's string evaluation first, so it may hold an
      // expression rather than a literal event id.
      String parsedId = engine.evaluateString(getId());
      return f.isEventDisabled(parsedId);
   }

   @Override
   public boolean getConditional(ScriptEngine engine) {
      return checkFaction(engine, engine.getFaction());
   }
   
   @Override
   public boolean isInternalLogic() {
      return true;
   }
}
