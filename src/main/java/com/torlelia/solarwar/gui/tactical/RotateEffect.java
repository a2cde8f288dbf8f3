/*
 * Turns a unit's display direction from a base angle to a target angle on background frames only.
 * The constructor takes the signed difference from Util.getAngleDifference to choose the turn
 * direction, stores its magnitude, and sets a rate of 180 degrees per scaled half-turn time. Each
 * playFrame adds one frame's step, wraps the result with clampAngle360, and snaps onto the target
 * once the accumulated turn reaches the total.
 */
package com.torlelia.solarwar.gui.tactical;

import com.torlelia.solarwar.SystemSettings;
import com.torlelia.solarwar.TurnController;
import com.torlelia.solarwar.Util;
import com.torlelia.solarwar.gamestate.Faction;
import com.torlelia.solarwar.gamestate.Unit;
import com.torlelia.solarwar.gui.Effect;
import com.torlelia.solarwar.gui.TacticalMode;

import org.apache.log4j.Logger;

public class RotateEffect implements Effect {

	static final Logger log = Logger.getLogger(RotateEffect.class.getName());

	private static final double SECONDS_FOR_HALF_TURN = 0.7;

	private Unit unit;
	private double baseDirection;
	private double targetDirection;
	private double amountPerSecond;
	private double totalDiff;
	private double currentDiff;
	private boolean superSpeed = false;

	public RotateEffect(TacticalMode mode, Unit unit, double baseDirection, double targetDirection) {
		this.unit = unit;
		this.baseDirection = baseDirection;
		this.targetDirection = targetDirection;
		Faction playerFaction = unit.getOwner().getWorld().getPlayerFaction(
				TurnController.getLocalPlayer());
		SystemSettings.BattleSpeedType mst = unit.getBattleSpeedType(playerFaction);
		if (mode.isAutoResolve()) {
			// Use the auto-resolve speed during auto-resolve.
			mst = SystemSettings.BattleSpeedType.AUTORESOLVE;
		}
		superSpeed = SystemSettings.getInstance().getMoveSpeed(mst).isSuperSpeedAnimations();

		totalDiff = Util.getAngleDifference(baseDirection, targetDirection);
		currentDiff = 0;
		double turnDuration = SECONDS_FOR_HALF_TURN
				* SystemSettings.getInstance().getMoveSpeed(mst).getTurnDurationMultiplier();
		// With a multiplier of 1 the half turn takes 0.7 s, giving about 257 degrees per second.
		// The sign of the difference sets the turning direction.
		amountPerSecond = Math.copySign(180.0 / turnDuration, totalDiff);
		totalDiff = Math.abs(totalDiff);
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
		return unit.getDisplayTacticalDirection() == targetDirection;
	}

	@Override
	public void playFrame(boolean foreground) {
		if (foreground) {
			// RotateEffect always animates in background.
			return;
		}
		if (baseDirection != targetDirection) {
			double difference = Util.normalizeSpeed(amountPerSecond);
			// The new angle is wrapped into the 0–360 range after each step.
			double newAngle = Util.clampAngle360(unit.getDisplayTacticalDirection() + difference);
			currentDiff += Math.abs(difference);
			// The snap makes the direction exactly equal to targetDirection, which is what
			// isFinished tests.
			if (currentDiff >= totalDiff) {
				newAngle = targetDirection;
			}
			unit.setDisplayTacticalDirection(newAngle);
		}
	}

	@Override
	public boolean startNextEffect() {
		// Taken from the speed settings, or forced true by speedUp.
		return superSpeed;
	}

	@Override
	public void speedUp() {
		superSpeed = true;
	}

}
