/*
 * Animates a unit's display position in a straight line from base to target in tactical
 * coordinates, on background frames only. The constructor picks a speed from the battle speed
 * settings, raises it for thrust above 1 and caps the total duration. It then splits that speed
 * into x and y components. Each playFrame adds one frame's step and snaps to the target once the
 * travelled distance reaches the total. isFinished compares the display position with the target
 * exactly, so it relies on that snap.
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

public class MoveEffect implements Effect {

	static final Logger log = Logger.getLogger(MoveEffect.class.getName());

	private final TacticalMode mode;
	private Unit unit;
	private double baseX, baseY;
	private double targetX, targetY;
	private double amountPerSecond;
	private double xPerSecond, yPerSecond;
	private double totalDiff;
	private double currentDiff;
	private boolean superSpeed;

	public MoveEffect(TacticalMode mode, Unit unit, double baseX, double baseY, double targetX,
			double targetY) {
		this.mode = mode;
		this.unit = unit;
		this.baseX = baseX;
		this.baseY = baseY;
		this.targetX = targetX;
		this.targetY = targetY;

		// Calculate how long the animation is going to take.
		Faction playerFaction = unit.getOwner().getWorld().getPlayerFaction(
				TurnController.getLocalPlayer());
		SystemSettings.BattleSpeedType mst = unit.getBattleSpeedType(playerFaction);
		if (mode.isAutoResolve()) {
			// Use the auto-resolve speed during auto-resolve.
			mst = SystemSettings.BattleSpeedType.AUTORESOLVE;
		}
		superSpeed = SystemSettings.getInstance().getMoveSpeed(mst).isSuperSpeedAnimations();
		totalDiff = Util.getDistance(baseX, baseY, targetX, targetY);
		currentDiff = 0;
		double secondsPerTac = SystemSettings.getInstance().getMoveSpeed(mst).getSecondsPerTac();
		double maxSeconds = SystemSettings.getInstance().getMoveSpeed(mst).getMaxSecondsPerMove();
		// Speed in tactical units per second.
		amountPerSecond = 1 / secondsPerTac;
		// Make animation shorter for high thrust units.
		double thrust = unit.getThrustFactor();
		if (thrust > 1.0) {
			// For example, thrust 4 multiplies the speed by 4^0.45 ≈ 1.87.
			amountPerSecond *= Math.pow(thrust, 0.45);
		}
		// Caps the duration. For example, distance 10 at 2 units/s would take 5 s; with a 3 s
		// maximum the speed becomes 10/3 ≈ 3.33.
		if (totalDiff / amountPerSecond > maxSeconds) {
			amountPerSecond = totalDiff / maxSeconds;
		}

		// Calculate how we'll get from one point to the other linearly on X
		// and Y axes.
		double xDiff = targetX - baseX;
		double yDiff = targetY - baseY;
		// The angle is taken from absolute deltas, and copySign restores each delta's sign, so the
		// x and y rates point toward the target and combine to amountPerSecond.
		double angle = Math.atan2(Math.abs(yDiff), Math.abs(xDiff));
		xPerSecond = Math.copySign(amountPerSecond * Math.cos(angle), xDiff);
		yPerSecond = Math.copySign(amountPerSecond * Math.sin(angle), yDiff);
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
		return unit.getDisplayTacticalX() == targetX && unit.getDisplayTacticalY() == targetY;
	}

	@Override
	public void playFrame(boolean foreground) {
		if (foreground) {
			// MoveEffect always animates in background.
			return;
		}
		// A zero-length move never changes the display position.
		if (baseX != targetX || baseY != targetY) {
			// The move has a distance to cover.
			double hDiff = Util.normalizeSpeed(amountPerSecond);
			double xDiff = Util.normalizeSpeed(xPerSecond);
			double yDiff = Util.normalizeSpeed(yPerSecond);
			double newX = unit.getDisplayTacticalX() + xDiff;
			double newY = unit.getDisplayTacticalY() + yDiff;
			// Progress is tracked as accumulated distance, not by comparing positions. The frame
			// that reaches totalDiff snaps exactly onto the target instead of overshooting.
			currentDiff += Math.abs(hDiff);
			if (currentDiff >= totalDiff) {
				newX = targetX;
				newY = targetY;
			}
			unit.setDisplayTacticalX(newX);
			unit.setDisplayTacticalY(newY);
		}
	}

	@Override
	public boolean startNextEffect() {
		// Set from the speed settings, or forced true by speedUp.
		return superSpeed;
	}

	@Override
	public void speedUp() {
		superSpeed = true;
	}
}
