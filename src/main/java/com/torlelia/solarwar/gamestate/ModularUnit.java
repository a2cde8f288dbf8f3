/*
 * Contract for units built from modules, exposing their module list.
 */
package com.torlelia.solarwar.gamestate;

import com.torlelia.solarwar.gamestate.modules.Module;

import java.util.List;

public interface ModularUnit {

	public List<Module> getModules();

}
