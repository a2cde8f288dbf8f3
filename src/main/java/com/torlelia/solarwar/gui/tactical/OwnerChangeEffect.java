/*
 * Switches a unit's owner to a given faction on the first background frame and reports finished
 * from then on; foreground frames do nothing.
 */
package com.torlelia.solarwar.gui.tactical;

import com.torlelia.solarwar.gamestate.Faction;
import com.torlelia.solarwar.gamestate.Unit;
import com.torlelia.solarwar.gui.Effect;

public class OwnerChangeEffect implements Effect {

	private final Unit unit;
	private final Faction targetOwner;
	private boolean done = false;

	public OwnerChangeEffect(Unit unit, Faction targetOwner) {
		this.unit = unit;
		this.targetOwner = targetOwner;
	}

	@Override
	public boolean antiParallel() {
		return false;
	}

	@Override
	public boolean disableControls() {
		// The only effect in this package that returns true here.
		return true;
	}

	@Override
	public boolean isFinished() {
		return done;
	}

	@Override
	public void playFrame(boolean foreground) {
		// done ensures setOwner runs once, even if more background frames arrive.
		if (!foreground && !done) {
			unit.setOwner(targetOwner);
			done = true;
		}
	}

	@Override
	public boolean startNextEffect() {
		// Always false, unlike the other effects here.
		return false;
	}

	// Do nothing, OwnerChangeEffect is instantly done anyway.
	@Override
	public void speedUp() {}

}
