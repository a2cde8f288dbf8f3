/*
 * A command type that declares no members of its own, so it differs from a plain Command only by
 * its class.
 */
package com.torlelia.solarwar.gamedefs.script.internal;

import com.torlelia.solarwar.gamedefs.script.Command;

public class RefreshWorldCommand extends Command {
}
