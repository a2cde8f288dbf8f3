/*
 * Effect that reports itself finished once it has played a single frame, never disables controls
 * or starts the next effect, and always declares itself anti-parallel.
 */
package com.torlelia.solarwar.gui;

import org.apache.log4j.Logger;

/**
 * Sentinel effect that forces the queue to wait for effects above it.
 */
public class QueueWaitEffect implements Effect{

	private static final Logger log = 
		Logger.getLogger(QueueWaitEffect.class.getName());
	
	private boolean started = false;
	
	@Override
	public boolean isFinished() {
		return started;
	}

	@Override
	public void playFrame(boolean foreground) {
		// Any one frame, foreground or background, is enough to mark the effect finished.
		started = true;
	}

	@Override
	public boolean disableControls() {
		return false;
	}

	@Override
	public boolean startNextEffect() {
		return false;
	}

	@Override
	public boolean antiParallel() {
		return true;
	}

	@Override
	public void speedUp() {
	}

}
