/*
 * Tells the owner of a fleet that it reached a location; at popup level it uses the base
 * behaviour, which pauses the world and then posts the arrival message.
 */
package com.torlelia.solarwar.event;

import com.torlelia.solarwar.gamestate.Faction;
import com.torlelia.solarwar.gamestate.Fleet;
import com.torlelia.solarwar.gamestate.Location;
import com.torlelia.solarwar.gamestate.World;
import com.torlelia.solarwar.gui.StrategicMode;

public class FleetArrivalEvent extends GameEvent
{
	private Fleet fleet;
	private Location location;

	public FleetArrivalEvent(World world, Fleet fleet, Location location)
	{
		super(world);
		this.fleet = fleet;
		this.location = location;
	}

	@Override
	public boolean concernsFaction(Faction faction)
	{
		// Ownership is read at check time, so a fleet that changes hands after the event is
		// created concerns its new owner.
		return faction == fleet.getOwner();
	}

	@Override
	public Type getType()
	{
		return Type.FLEETARRIVAL;
	}

	public Fleet getFleet()
	{
		return fleet;
	}

	public Location getLocation()
	{
		return location;
	}

	@Override
	public void popup(final StrategicMode mode) {
		super.popup(mode);
	}
	
	@Override
	public void message(StrategicMode mode)
	{
		mode.addMessage(
				"Fleet \"" + fleet.getName() + "\" has arrived at "
				+ location.getLabel() + ".");
	}
}
