package com.torlelia.solarwar.gamedefs.script;

/**
 * Marker command that ends the script.
 */
public class EndCommand extends Command {

	/**
	 * Carries the same abort flag as CancelEventCommand; the two differ only by class.
	 */
	@Override
    public boolean isAbort() {
		return true;
	}
}
