package com.torlelia.solarwar.gamedefs.script;

import com.torlelia.solarwar.ScriptEngine;

import java.util.Collections;
import java.util.List;

/**
 * Marks the event of the given id, evaluated, as completed for the engine's faction, as spawning
 * the event would.
 */
public class CompleteEventCommand extends RunnableCommand {

   private String id;

   public void setId(String id) {
      this.id = id;
   }

   @Override
   public List<Command> run(ScriptEngine engine) {
      engine.getFaction().flagEventCompleted(engine.evaluateString(id));
      return Collections.emptyList();
   }
}
