/*
 * Reports the end of a battle to one faction; at popup level it uses the base behaviour, which
 * pauses the world and then posts a fixed message.
 */
package com.torlelia.solarwar.event;

import com.torlelia.solarwar.gamestate.Battle;
import com.torlelia.solarwar.gamestate.Faction;
import com.torlelia.solarwar.gamestate.World;
import com.torlelia.solarwar.gui.StrategicMode;

public class BattleResultEvent extends GameEvent
{
	private Faction faction;
	
	public BattleResultEvent(World world, Battle battle, Faction faction)
	{
		super(world);
		this.faction = faction;
	}

	@Override
	public boolean concernsFaction(Faction faction)
	{
		// Identity comparison: only the exact faction instance passed to the constructor matches.
		return faction == this.faction;
	}

	@Override
	public Type getType()
	{
		return Type.BATTLERESULT;
	}

	@Override
	public void popup(final StrategicMode mode)
	{
		super.popup(mode);
	}
	
	@Override
	public void message(StrategicMode mode)
	{
		mode.addMessage("Battle ended.");
	}
}
