/*
 * Selector block that makes each character in the world the engine target in turn and counts those
 * for which all child conditionals hold. The block runs for each match, and the commands it yields
 * are collected. With a charslot, one match is stored in the engine under that key. Without
 * SelectScoreCommand children this is the first match; with them it is the best-scored character
 * or a weighted draw. The previous target is restored on every exit.
 */
package com.torlelia.solarwar.gamedefs.script;

import com.torlelia.solarwar.ScriptEngine;
import com.torlelia.solarwar.Valuator;
import com.torlelia.solarwar.gamestate.OfficerChar;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Used to run code with the target each matching officerChar from the world and possibly
 * set the remembered currentChar for other commands to find.
 */
public class CharSelectCommand extends Block implements Selector {
	static final Logger log = Logger.getLogger(CharSelectCommand.class.getName());

	/**
	 * -1 means no limit on the number of matches.
	 */
	private int limit = -1;
	private String charslot = null;
	private double weightedDraw = 0.0;

	public int getLimit() {
		return limit;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}

	public String getCharslot() {
		return charslot;
	}

	public void setCharslot(String charslot) {
		this.charslot = charslot;
	}

	public double getWeightedDraw() {
		return weightedDraw;
	}

	public void setWeightedDraw(double weightedDraw) {
		this.weightedDraw = weightedDraw;
	}

	@Override
	public boolean isInternalLogic() {
		return true;
	}

	@Override
	public List<Command> runSelection(ScriptEngine engine) {
		// An already filled slot skips the whole selection, so the stored character is never
		// overwritten here.
		if (charslot != null && engine.hasLocalCharKey(charslot)) {
			return Collections.emptyList();
		}
		int found = 0;
		List<Command> resultCommands = new LinkedList<Command>();
		Object oldTarget = engine.getTarget();
		boolean hasScore = false;
		for (Command c : getCommands()) {
			if (c instanceof SelectScoreCommand) {
				hasScore = true;
			}
		}
		Valuator<OfficerChar> val = null;
		if (hasScore) {
			val = new Valuator<OfficerChar>();
		}
		try {
			for (OfficerChar oc : engine.getWorld().getCharacters()) {
				if (limit == -1 || found < limit) {
					// Without scoring, a charslot selection stops testing characters after the
					// first match, since only that match is kept.
					if (charslot == null || found < 1 || hasScore) {
						engine.setTarget(oc);
						if (getChildConditional(engine)) {
							found++;
							resultCommands.addAll(engine.runBlock(this));
							if (charslot != null) {
								if (hasScore) {
									// sum the scores of this character for
									// the final pick.
									double total = 0;
									// For example, two score children returning 2 and 3 give this
									// character a total of 5.
									for (Command c : getCommands()) {
										if (c instanceof SelectScoreCommand) {
											SelectScoreCommand ssc = (SelectScoreCommand) c;
											total += ssc.getScore(engine);
										}
									}
									val.addValue(oc, total);
								} else {
									engine.setLocalChar(charslot, oc);
								}
							}
						}
					}
				}
			}
			if (hasScore) {
				OfficerChar oc;
				// A weightedDraw of 0 picks the highest total; any other value is passed to
				// drawPowerWeightedPick.
				if (getWeightedDraw() == 0) {
					oc = val.getTopKey();
				} else {
					oc = val.drawPowerWeightedPick(getWeightedDraw());
				}
				// With no candidate the slot stays unset.
				if (oc != null) {
					engine.setLocalChar(charslot, oc);
				}
			}

			return resultCommands;
		} finally {
			// The finally block restores the target even if a child throws.
			engine.setTarget(oldTarget);
		}

	}

}
