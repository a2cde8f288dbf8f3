package com.torlelia.solarwar.gamedefs.script;

/**
 * Marker command that aborts the event.
 */
public class CancelEventCommand extends Command {

	/**
	 * Differs from the Command defaults only in isAbort.
	 */
	@Override
    public boolean isAbort() {
		return true;
	}
}
