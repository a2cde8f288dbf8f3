/*
 * Builds the tactical mode's side panel. It holds two UnitStatus boxes for the selected and target
 * unit, a scan-budget label and five buttons, each of which forwards to TacticalMode. layout
 * stacks the children top to bottom, placing each below the previous one's bottom edge, so their
 * order sets the layout. The button callbacks only change TacticalMode state. Toggle highlights
 * and the retreat button's enabled state follow that state only when updateAnimationState runs.
 */
package com.torlelia.solarwar.gui.tactical;

import com.torlelia.solarwar.Util;
import com.torlelia.solarwar.gamestate.Unit;
import com.torlelia.solarwar.gui.ShadedButton;
import com.torlelia.solarwar.gui.ShadedPanel;
import com.torlelia.solarwar.gui.ShadedToggleButton;
import com.torlelia.solarwar.gui.TacticalMode;

import de.matthiasmann.twl.AnimationState;
import de.matthiasmann.twl.Label;

import org.apache.log4j.Logger;

public class RightBox extends ShadedPanel {

	static final Logger log = Logger.getLogger(RightBox.class.getName());

	private final TacticalMode tacticalMode;

	private final UnitStatus selected;
	private final UnitStatus target;
	private final ShadedButton scanBtn;
	private final ShadedButton retreatBtn;
	private final ShadedButton nextUnitBtn;
	private final ShadedButton turnBtn;
	private final ShadedButton autoResolveBtn;

	private final Label scanBudgetLabel;

	public RightBox(TacticalMode tm) {
		super();
		this.tacticalMode = tm;

		selected = new UnitStatus(tacticalMode);
		selected.setHeader("Selected unit");
		add(selected);
		target = new UnitStatus(tacticalMode);
		target.setHeader("Target unit");
		add(target);
		scanBtn = new ShadedToggleButton("Scan");
		scanBtn.setTheme("scanbutton");
		scanBtn.addCallback(new Runnable() {
			@Override
			public void run() {
				tacticalMode.setScanMode(!tacticalMode.isScanModeRaw());
			}
		});
		scanBtn.setCanAcceptKeyboardFocus(false);
		add(scanBtn);

		retreatBtn = new ShadedButton("Retreat");
		retreatBtn.setTheme("/button");
		retreatBtn.addCallback(new Runnable() {
			@Override
			public void run() {
				tacticalMode.orderUnitRetreat(tacticalMode.getSelectedUnit());
			}
		});
		retreatBtn.setCanAcceptKeyboardFocus(false);
		add(retreatBtn);

		nextUnitBtn = new ShadedButton("Next unit");
		nextUnitBtn.setTheme("/button");
		nextUnitBtn.addCallback(new Runnable() {
			@Override
			public void run() {
				tacticalMode.nextUnit(false);
			}
		});
		nextUnitBtn.setCanAcceptKeyboardFocus(false);
		add(nextUnitBtn);

		turnBtn = new ShadedButton("End turn");
		turnBtn.setTheme("/button");
		turnBtn.addCallback(new Runnable() {
			@Override
			public void run() {
				tacticalMode.endLocalPlayerTurn(false);
			}
		});
		turnBtn.setCanAcceptKeyboardFocus(false);
		add(turnBtn);

		autoResolveBtn = new ShadedToggleButton("Autoresolve");
		autoResolveBtn.setTheme("/button");
		autoResolveBtn.addCallback(new Runnable() {
			@Override
			public void run() {
				tacticalMode.setAutoResolve(!tacticalMode.isAutoResolve());
			}
		});
		autoResolveBtn.setCanAcceptKeyboardFocus(false);
		add(autoResolveBtn);

		scanBudgetLabel = new Label();
		scanBudgetLabel.setTheme("/label");
		add(scanBudgetLabel);

		setCanAcceptKeyboardFocus(false);
		setDepthFocusTraversal(false);
		// Sets the initial toggle highlights and retreat enablement from the current tactical
		// state.
		updateAnimationState();
	}

	@Override
	protected void layout() {
		super.layout();
		// Both status boxes get a fixed 160 px height and the full inner width.
		final int statusBoxHeight = 160;
		selected.setPosition(getInnerX(), getInnerY());
		selected.setSize(getInnerWidth(), statusBoxHeight);

		target.setPosition(getInnerX(), selected.getBottom() + 3);
		target.setSize(getInnerWidth(), statusBoxHeight);

		scanBudgetLabel.setPosition(getInnerX(), target.getBottom() + 8);
		scanBudgetLabel.adjustSize();

		int centerX = getInnerX() + getInnerWidth() / 2;
		// Each button is centred by its preferred width, and adjustSize then gives it that size,
		// so the centring matches the final width.
		scanBtn.setPosition(centerX - scanBtn.getPreferredWidth() / 2, scanBudgetLabel.getBottom()
				+ 12);
		scanBtn.adjustSize();
		retreatBtn.setPosition(centerX - retreatBtn.getPreferredWidth() / 2, scanBtn.getBottom() + 5);
		retreatBtn.adjustSize();
		nextUnitBtn.setPosition(centerX - nextUnitBtn.getPreferredWidth() / 2,
				retreatBtn.getBottom() + 5);
		nextUnitBtn.adjustSize();
		// Larger 15 px gaps set the turn and auto-resolve buttons apart from the unit buttons
		// above.
		turnBtn.setPosition(centerX - turnBtn.getPreferredWidth() / 2, nextUnitBtn.getBottom() + 15);
		turnBtn.adjustSize();
		autoResolveBtn.setPosition(centerX - autoResolveBtn.getPreferredWidth() / 2,
				turnBtn.getBottom() + 15);
		autoResolveBtn.adjustSize();
	}

	public UnitStatus getSelected() {
		return selected;
	}

	public UnitStatus getTarget() {
		return target;
	}

	public void updateDisplay() {
		// Shows remaining over total, both formatted with Util.df0; for example, total 100 with 35
		// spent reads "Scan budget: 65 / 100".
		double remaining = tacticalMode.getScanBudgetTotal() - tacticalMode.getScanBudgetSpent();
		StringBuilder sb = new StringBuilder();
		sb.append("Scan budget: ");
		sb.append(Util.df0.format(remaining));
		sb.append(" / ");
		sb.append(Util.df0.format(tacticalMode.getScanBudgetTotal()));
		scanBudgetLabel.setText(sb.toString());
		selected.updateDisplay();
		target.updateDisplay();
	}

	public void updateAnimationState() {
		AnimationState as = scanBtn.getAnimationState();
		as.setAnimationState(ShadedToggleButton.STATE_ACTIVE, tacticalMode.isScanModeRaw());

		Unit u = tacticalMode.getSelectedUnit();
		// Retreat is enabled only when a unit is selected, that unit can escape, and the battle
		// does not prevent retreat.
		retreatBtn.setEnabled(u != null && u.canEscape() && !tacticalMode.getBattle().isPreventRetreat());

		as = autoResolveBtn.getAnimationState();
		as.setAnimationState(ShadedToggleButton.STATE_ACTIVE, tacticalMode.isAutoResolve());
	}

}
