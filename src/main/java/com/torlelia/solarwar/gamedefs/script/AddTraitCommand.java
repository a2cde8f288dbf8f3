/*
 * Script command that adds an officer trait to, or removes one from, the engine's current target,
 * which must be an OfficerChar; any other target throws. The content must name an
 * OfficerChar.Trait constant, otherwise valueOf throws.
 */
package com.torlelia.solarwar.gamedefs.script;

import com.torlelia.solarwar.ScriptEngine;
import com.torlelia.solarwar.gamestate.OfficerChar;

public class AddTraitCommand extends Command {

	private String content = null;
	private boolean remove = false;

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public boolean isRemove() {
		return remove;
	}

	public void setRemove(boolean remove) {
		this.remove = remove;
	}

	public void runCommand(ScriptEngine engine) {
		Object target = engine.getTarget();
		if (target instanceof OfficerChar) {
			OfficerChar oc = (OfficerChar) target;
			OfficerChar.Trait trait = OfficerChar.Trait.valueOf(content);
			if (!remove) {
				oc.addTrait(trait);
			} else {
				// Removal goes directly through the list that getTraits returns.
				oc.getTraits().remove(trait);
			}
		} else {
			throw new RuntimeException(
					"addTrait can only be used on officer char objects.");
		}
	}

	@Override
	public boolean isInternalLogic() {
		return true;
	}

}
