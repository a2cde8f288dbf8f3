package com.torlelia.solarwar.gamedefs.script;

/**
 * Commands with this type are intended to mark the border between the commands
 * stored when the enclosing if should be run, and the commands that will be
 * stored instead when the enclosing if shouldn't be run. They are never run
 * themselves.
 */
public class ElseCommand extends Command {

	/**
	 * Reports itself as internal logic, like the other control commands here.
	 */
	@Override
	public boolean isInternalLogic() {
		return true;
	}

}
