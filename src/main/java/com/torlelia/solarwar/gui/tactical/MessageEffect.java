/*
 * Passes a text message to the tactical mode on a background frame and then reports itself
 * finished; foreground frames do nothing.
 */
package com.torlelia.solarwar.gui.tactical;

import com.torlelia.solarwar.gui.Effect;
import com.torlelia.solarwar.gui.TacticalMode;

public class MessageEffect implements Effect {

	private final TacticalMode mode;
	private final String message;
	private boolean done = false;

	public MessageEffect(TacticalMode mode, String message) {
		this.mode = mode;
		this.message = message;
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
		if (!foreground) {
			mode.addMessage(message);
			done = true;
		}
	}

	@Override
	public boolean startNextEffect() {
		// Always true, so a following effect is not held back by this one.
		return true;
	}

	// Do nothing, MessageEffect already ends immediately.
	@Override
	public void speedUp() {}

}
