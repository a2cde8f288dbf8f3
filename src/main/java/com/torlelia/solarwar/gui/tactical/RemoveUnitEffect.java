/*
 * Removes a unit from the tactical display on its first background frame, and deletes it from the
 * battle as well when the unit is temporary. Whether the next effect may start at once depends on
 * the battle speed setting, or on speedUp.
 */
package com.torlelia.solarwar.gui.tactical;

import com.torlelia.solarwar.SystemSettings;
import com.torlelia.solarwar.TurnController;
import com.torlelia.solarwar.gamestate.Battle;
import com.torlelia.solarwar.gamestate.Faction;
import com.torlelia.solarwar.gamestate.Unit;
import com.torlelia.solarwar.gui.Effect;
import com.torlelia.solarwar.gui.TacticalMode;

import org.apache.log4j.Logger;

public class RemoveUnitEffect implements Effect {

	static final Logger log = Logger.getLogger(RemoveUnitEffect.class.getName());

	private boolean done = false;
	private Battle battle;
	private Unit unit;
	private boolean superSpeed;

	public RemoveUnitEffect(TacticalMode mode, Battle battle, Unit unit) {
		this.battle = battle;
		this.unit = unit;
		Faction playerFaction = unit.getOwner().getWorld().getPlayerFaction(
				TurnController.getLocalPlayer());
		// The speed type is looked up for the local player's faction, with auto-resolve overriding
		// it; it is used only to decide superSpeed.
		SystemSettings.BattleSpeedType mst = unit.getBattleSpeedType(playerFaction);
		if (mode.isAutoResolve()) {
			// Use the auto-resolve speed during auto-resolve.
			mst = SystemSettings.BattleSpeedType.AUTORESOLVE;
		}
		superSpeed = SystemSettings.getInstance().getMoveSpeed(mst).isSuperSpeedAnimations();
	}

	@Override
	public boolean antiParallel() {
		return false;
	}

	@Override
	public boolean disableControls() {
		return false;
	}

	@Override
	public boolean isFinished() {
		return done;
	}

	@Override
	public void playFrame(boolean foreground) {
		if (foreground) {
			// RemoveUnitEffect always animates in background.
			return;
		}
		// Every unit is hidden from display, but only temporary units are deleted from the battle.
		unit.setDisplayUnitPermanent(false);
		if (unit.isTemporary()) {
			battle.deleteUnit(unit);
		}
		done = true;
	}

	@Override
	public boolean startNextEffect() {
		return superSpeed;
	}

	@Override
	public void speedUp() {
		superSpeed = true;
	}
}
