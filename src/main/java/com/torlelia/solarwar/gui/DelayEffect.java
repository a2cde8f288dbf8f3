/*
 * Implements a pure wait effect. Its end time is fixed on the first playFrame call, not at
 * construction, and isFinished stays false until then and until the duration has passed.
 */
package com.torlelia.solarwar.gui;

import com.torlelia.solarwar.Timer;

public class DelayEffect implements Effect {

	private long effectDuration;
	private long effectEndTime = -1;
	private boolean superSpeed = false;
	
	public DelayEffect(long duration) {
		effectDuration = duration;
	}
		
	@Override
	public boolean isFinished() {
		return effectEndTime != -1 && Timer.isPast(effectEndTime);
	}

	@Override
	public void playFrame(boolean foreground) {
		if (effectEndTime == -1) {
			effectEndTime = Timer.add(Timer.getTime(), effectDuration);
		}		
	}

	@Override
	public boolean disableControls() {
		return false;
	}

	@Override
	public boolean startNextEffect() {
		// ignore this effect if we get a speedUp
		return superSpeed;
	}

	@Override
	public boolean antiParallel() {
		// delays always hold up anything else
		return false;
	}
	
	@Override
	public void speedUp() {
		// After this call, startNextEffect reports true, so the next effect can start without
		// waiting out the delay.
		superSpeed = true;
	}

}
