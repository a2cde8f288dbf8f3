/*
 * Holds a scenario's descriptive and file-name fields, plus a list of automatic events that each
 * pair a faction id with an event id. spawnAutoEvents finds each faction in a World and spawns the
 * matching event blocks from the loader's base list into that world. Pairs are handled in the
 * order they were added.
 */
package com.torlelia.solarwar.gamedefs;

import com.torlelia.solarwar.DefinitionLoader;
import com.torlelia.solarwar.event.ScriptEvent;
import com.torlelia.solarwar.gamedefs.script.Command;
import com.torlelia.solarwar.gamedefs.script.EventBlock;
import com.torlelia.solarwar.gamestate.Faction;
import com.torlelia.solarwar.gamestate.World;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

public class Scenario {
  static final Logger log = Logger.getLogger(Scenario.class.getName());
  private String name;

  private String description;

  private String saveName;

  private String fullFileName;

  private String filePrefix;

  /**
   * Runs parallel to autoEventNames: index i of each list forms one pair, and addAutoEvent keeps
   * them aligned by appending to both.
   */
  private List<Long> autoEventFactions = new LinkedList<Long>();
  private List<String> autoEventNames = new LinkedList<String>();

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public String getSaveName() {
    return saveName;
  }

  public void setSaveName(String saveName) {
    this.saveName = saveName;
  }

  public String getFullFileName() {
    return fullFileName;
  }

  public void setFullFileName(String fullFileName) {
    this.fullFileName = fullFileName;
  }

  public String getFilePrefix() {
    return filePrefix;
  }

  public void setFilePrefix(String filePrefix) {
    this.filePrefix = filePrefix;
  }

  public void addAutoEvent(long factionId, String eventName) {
    autoEventFactions.add(factionId);
    autoEventNames.add(eventName);
  }

  /**
   * Faction lookup is a linear search by id. The first id missing from the world stops the loop
   * with a RuntimeException, and pairs before it have already spawned their events.
   */
  public void spawnAutoEvents(World world) {
    Iterator<Long> it1 = autoEventFactions.iterator();
    Iterator<String> it2 = autoEventNames.iterator();
    while (it1.hasNext()) {
      long factionId = it1.next();
      String eventId = it2.next();
      Faction faction = null;
      for (Faction f : world.getFactions()) {
        if (f.getId() == factionId) {
          faction = f;
          break;
        }
      }
      if (faction == null) {
        throw new RuntimeException("Unable to find faction: " + factionId);
      }
      spawnEvent(world, faction, eventId);
    }
  }

  /**
   * Spawns an event for every EventBlock whose id equals eventId, so duplicate ids spawn several
   * events and an unknown id spawns none, without error.
   */
  private void spawnEvent(World world, Faction faction, String eventId) {
    List<Command> baseList = DefinitionLoader.getInstance().getEventBaseList(world);
    for (Command c : baseList) {
      if (c instanceof EventBlock) {
        EventBlock eb = (EventBlock) c;
        if (eventId.equals(eb.getId())) {
          ScriptEvent event = new ScriptEvent(world, faction, eb);
          world.notifyEvent(event);
        }
      }
    }
  }
}
