/*
 * Game event for a fleet transit, reported only to a faction that owns the transit's destination
 * and is hostile to the transit's owner; message warns of the incoming fleet by destination name,
 * and popup keeps the base behaviour.
 */
package com.torlelia.solarwar.event;

import com.torlelia.solarwar.gamestate.Faction;
import com.torlelia.solarwar.gamestate.Location;
import com.torlelia.solarwar.gamestate.Transit;
import com.torlelia.solarwar.gamestate.World;
import com.torlelia.solarwar.gui.StrategicMode;

public class TransitEvent extends GameEvent {
  private final Transit transit;

  public TransitEvent(World world, Transit transit) {
    super(world);
    this.transit = transit;
  }

  @Override
  public boolean concernsFaction(Faction faction) {
    Location dest = transit.getDestination();
    return transit.getOwner().isHostileTo(faction)
        && dest.getOwner() == faction;
  }

  @Override
  public GameEvent.Type getType() {
    return GameEvent.Type.TRANSITEVENT;
  }

  @Override
  public void popup(StrategicMode mode) {
    super.popup(mode);
  }

  @Override
  public void message(StrategicMode mode) {
    mode.addMessage("Hostile fleet incoming towards "
        + transit.getDestination().getLabel() + ".");
  }
}
