/*
 * A popup that moves crew of five quality levels between one ship and a reserve pool, and shows
 * the effect on the ship as the player edits. The constructor picks the pool and records both
 * sides' counts. It then builds one adjuster per quality, each backed by a CrewIntegerModel that
 * writes straight into the pool and the ship's crew. Every model change calls updateValues, which
 * refreshes the pool counts and the derived ship stats. closePopup puts the recorded counts back
 * unless OK was pressed, ends the UI pause taken in openPopup, and asks the owning ScanPopup to
 * refresh.
 */
package com.torlelia.solarwar.gui;

import com.torlelia.solarwar.Util;
import com.torlelia.solarwar.gamestate.CrewPool;
import com.torlelia.solarwar.gamestate.Fleet;
import com.torlelia.solarwar.gamestate.Location;
import com.torlelia.solarwar.gamestate.Ship;
import com.torlelia.solarwar.gamestate.World;
import com.torlelia.solarwar.gamestate.modules.Crew;

import de.matthiasmann.twl.Label;
import de.matthiasmann.twl.ValueAdjusterInt;
import de.matthiasmann.twl.model.HasCallback;
import de.matthiasmann.twl.model.IntegerModel;

import org.apache.log4j.Logger;

public class CrewPopup extends ShadedPopupWindow {
	static final Logger log = Logger.getLogger(CrewPopup.class.getName());

	private GameMode mode;
	private ScanPopup owner;
	private Ship ship;
	private World world;
	private boolean globalPool;
	private CrewPool pool;

	private final Label poolLabel;
	private final Label shipLabel;

	private final Label crew5Label;
	private final Label crew4Label;
	private final Label crew3Label;
	private final Label crew2Label;
	private final Label crew1Label;

	private final Label crew5ValueLabel;
	private final Label crew4ValueLabel;
	private final Label crew3ValueLabel;
	private final Label crew2ValueLabel;
	private final Label crew1ValueLabel;

	private final ValueAdjusterInt vai5;
	private final ValueAdjusterInt vai4;
	private final ValueAdjusterInt vai3;
	private final ValueAdjusterInt vai2;
	private final ValueAdjusterInt vai1;
	
	private final Label crewRankLabel;
	private final Label crewEffectLabel;
	private final Label understrengthEffectLabel;
	private final Label totalCrewLabel;
	
	private final ShadedButton okButton;
    private final ShadedButton cancelButton;

	/**
	 * Counts recorded when the popup opens, indexed by quality minus one, so index 0 holds quality
	 * 1 and index 4 holds quality 5.
	 */
	private int oldPool[] = { 0, 0, 0, 0, 0 };
	private int oldShip[] = { 0, 0, 0, 0, 0 };

	/**
	 * Only the OK button sets this; closePopup reads it to decide whether to roll the edits back.
	 */
	protected boolean commitChanges = false;

	public CrewPopup(ScanPopup owner, GameMode mode, Ship ship) {
		super(mode, owner);
		this.owner = owner;
		this.ship = ship;
		this.world = mode.getWorld();
		this.mode = mode;
		
		setTheme("crewPopup");
		setCloseOnClickedOutside(false);
		setCloseOnEscape(true);

		Fleet fleet = world.getFleetForUnit(ship);
		Location loc = world.getLocationForFleet(fleet);
		globalPool = false;
		// The global pool is used only when the fleet's location has an owner allied with the
		// ship's owner and that location reports a global crew pool; a null location, an unowned
		// one or a non-allied one falls back to the fleet's own pool.
		if (loc != null && loc.getOwner() != null
				&& loc.getOwner().isAlliedWith(ship.getOwner()))
			globalPool = loc.hasGlobalCrewPool();
		if (globalPool)
			pool = ship.getOwner();
		else
			pool = fleet;

		// This is taken before any adjuster exists, so it holds the state before any edit and is
		// what Cancel or Escape restores.
		oldPool[0] = pool.getUnassignedCrew(1);
		oldPool[1] = pool.getUnassignedCrew(2);
		oldPool[2] = pool.getUnassignedCrew(3);
		oldPool[3] = pool.getUnassignedCrew(4);
		oldPool[4] = pool.getUnassignedCrew(5);

		oldShip[0] = ship.getCrew().getAssignedCrew(1);
		oldShip[1] = ship.getCrew().getAssignedCrew(2);
		oldShip[2] = ship.getCrew().getAssignedCrew(3);
		oldShip[3] = ship.getCrew().getAssignedCrew(4);
		oldShip[4] = ship.getCrew().getAssignedCrew(5);

		if (globalPool)
			poolLabel = new Label("Global reserves");
		else
			poolLabel = new Label("Fleet reassignment pool");
		add(poolLabel);
		shipLabel = new Label(ship.getLabel());
		add(shipLabel);

		crew5Label = new Label("Elite");
		add(crew5Label);
		crew4Label = new Label("Veteran");
		add(crew4Label);
		crew3Label = new Label("Regular");
		add(crew3Label);
		crew2Label = new Label("Green");
		add(crew2Label);
		crew1Label = new Label("Poor");
		add(crew1Label);

		crew5ValueLabel = new Label("---");
		add(crew5ValueLabel);
		crew4ValueLabel = new Label("---");
		add(crew4ValueLabel);
		crew3ValueLabel = new Label("---");
		add(crew3ValueLabel);
		crew2ValueLabel = new Label("---");
		add(crew2ValueLabel);
		crew1ValueLabel = new Label("---");
		add(crew1ValueLabel);
		
		crewRankLabel = new Label();
		add(crewRankLabel);
		crewEffectLabel = new Label();
		add(crewEffectLabel);
		understrengthEffectLabel = new Label();
		add(understrengthEffectLabel);
		totalCrewLabel = new Label();
		add(totalCrewLabel);

        // One shared callback serves all five models, so a change at any quality refreshes every
        // label, not just its own row.
        Runnable vaiCallback = new Runnable() {
            public void run() { updateValues(); }
        };
		
		// The models change the pool and the ship at once, not when OK is pressed, so the live
		// game state already shows the edits while the popup is open.
		vai5 = new FastValueAdjusterInt(new CrewIntegerModel(5, pool, ship));
		vai5.getModel().addCallback(vaiCallback);
		add(vai5);
		vai4 = new FastValueAdjusterInt(new CrewIntegerModel(4, pool, ship));
        vai4.getModel().addCallback(vaiCallback);
		add(vai4);
		vai3 = new FastValueAdjusterInt(new CrewIntegerModel(3, pool, ship));
        vai3.getModel().addCallback(vaiCallback);
		add(vai3);
		vai2 = new FastValueAdjusterInt(new CrewIntegerModel(2, pool, ship));
        vai2.getModel().addCallback(vaiCallback);
		add(vai2);
		vai1 = new FastValueAdjusterInt(new CrewIntegerModel(1, pool, ship));
        vai1.getModel().addCallback(vaiCallback);
		add(vai1);

        cancelButton = new ShadedButton("Cancel");
        cancelButton.setTheme("/button");
        cancelButton.addCallback(new Runnable() {
            public void run() {
                closePopup();
            }
        });
        add(cancelButton);

        okButton = new ShadedButton("OK");
        okButton.setTheme("/button");
        okButton.addCallback(new Runnable() {
            public void run() {
    			commitChanges = true;
    			closePopup();
            }
        });
        add(okButton);

		// The value labels start as "---"; this first call fills them and the stats before the
		// popup is shown.
		updateValues();
	}

	/**
	 * When commitChanges is false (Cancel, Escape or any close without OK), all ten recorded
	 * counts are written back, which undoes every adjuster step in one go.
	 */
	public void closePopup() {
		if (!commitChanges) {
			pool.setUnassignedCrew(1, oldPool[0]);
			pool.setUnassignedCrew(2, oldPool[1]);
			pool.setUnassignedCrew(3, oldPool[2]);
			pool.setUnassignedCrew(4, oldPool[3]);
			pool.setUnassignedCrew(5, oldPool[4]);
			ship.getCrew().setAssignedCrew(1, oldShip[0]);
			ship.getCrew().setAssignedCrew(2, oldShip[1]);
			ship.getCrew().setAssignedCrew(3, oldShip[2]);
			ship.getCrew().setAssignedCrew(4, oldShip[3]);
			ship.getCrew().setAssignedCrew(5, oldShip[4]);
		}
		// This pairs with addUIPause in openPopup. It runs on both the commit path and the cancel
		// path, so the pause is released however the popup closes.
		mode.removeUIPause(this);
		owner.updateLabels();
		super.closePopup();
	}

	public boolean openPopup() {
		mode.addUIPause(this);
		return super.openPopup();
	}

	/**
	 * A pool count of -1 marks an unlimited supply, for example pool -1 shows "unlimited" and pool
	 * 7 shows "7".
	 */
	private String textForPool(int quality) {
		int num = pool.getUnassignedCrew(quality);
		if (num == -1)
			return "unlimited";
		else
			return String.valueOf(num);
	}

	private void updateValues() {
		crew5ValueLabel.setText(textForPool(5));
		crew4ValueLabel.setText(textForPool(4));
		crew3ValueLabel.setText(textForPool(3));
		crew2ValueLabel.setText(textForPool(2));
		crew1ValueLabel.setText(textForPool(1));

		// Values are read back from the ship rather than cached. If these writes reach
		// CrewIntegerModel.setValue, an unchanged value is ignored there, so no further callback
		// is triggered.
		vai5.setValue(ship.getCrew().getAssignedCrew(5));
		vai4.setValue(ship.getCrew().getAssignedCrew(4));
		vai3.setValue(ship.getCrew().getAssignedCrew(3));
		vai2.setValue(ship.getCrew().getAssignedCrew(2));
		vai1.setValue(ship.getCrew().getAssignedCrew(1));
		
		// These figures come from the crew module after the latest edit. For example, a multiplier
		// of 0.85 is shown as "85.0%" if df1 keeps one decimal.
		crewRankLabel.setText("Effective quality: " +
				  Util.df1.format(ship.getCrew().getCrewEfficiencyRank()));
		crewEffectLabel.setText("Quality effect: " +
			Util.df1.format(ship.getCrew().getCrewEfficiencyMultiplier() * 100) + "%");
		understrengthEffectLabel.setText("Understrength effect: " +
			Util.df1.format(ship.getCrew().getUnderstrengthMultiplier() * 100) + "%");
		totalCrewLabel.setText("Total: " + ship.getCrew().getCurrentCrewTotal() + "/" +
								ship.getFullCrew());
	}

	protected void layout() {
		// Fixed 600x400 window laid out in four columns: quality name, pool count, adjuster, and
		// derived stats.
		placePopup(600, 400);

		int col1 = getInnerX() + 10;
		int col2 = getInnerX() + 120;
		int col3 = getInnerX() + 220;
		int col4 = getInnerX() + 400;
		int lineHeight = 35;
		int yPos = getInnerY() + 10;

		poolLabel.setPosition(col1, yPos);
		poolLabel.adjustSize();
		shipLabel.setPosition(col3, yPos);
		shipLabel.adjustSize();
		// The header row gets a taller step (49) than the 35-pixel quality rows that follow.
		yPos += 49;

		crew5Label.setPosition(col1, yPos);
		crew5Label.adjustSize();
		crew5ValueLabel.setPosition(col2, yPos);
		crew5ValueLabel.adjustSize();
		vai5.setPosition(col3, yPos);
		vai5.adjustSize();
		// The three stat labels share column four with the top three quality rows instead of
		// having rows of their own.
		crewRankLabel.setPosition(col4, yPos);
		crewRankLabel.adjustSize();
		yPos += lineHeight;

		crew4Label.setPosition(col1, yPos);
		crew4Label.adjustSize();
		crew4ValueLabel.setPosition(col2, yPos);
		crew4ValueLabel.adjustSize();
		vai4.setPosition(col3, yPos);
		vai4.adjustSize();
		crewEffectLabel.setPosition(col4, yPos);
		crewEffectLabel.adjustSize();
		yPos += lineHeight;

		crew3Label.setPosition(col1, yPos);
		crew3Label.adjustSize();
		crew3ValueLabel.setPosition(col2, yPos);
		crew3ValueLabel.adjustSize();
		vai3.setPosition(col3, yPos);
		vai3.adjustSize();
		understrengthEffectLabel.setPosition(col4, yPos);
		understrengthEffectLabel.adjustSize();
		yPos += lineHeight;

		crew2Label.setPosition(col1, yPos);
		crew2Label.adjustSize();
		crew2ValueLabel.setPosition(col2, yPos);
		crew2ValueLabel.adjustSize();
		vai2.setPosition(col3, yPos);
		vai2.adjustSize();
		yPos += lineHeight;

		crew1Label.setPosition(col1, yPos);
		crew1Label.adjustSize();
		crew1ValueLabel.setPosition(col2, yPos);
		crew1ValueLabel.adjustSize();
		vai1.setPosition(col3, yPos);
		vai1.adjustSize();
		yPos += lineHeight;
		
		// The total sits under the adjuster column, one row below the lowest quality.
		totalCrewLabel.setPosition(col3, yPos);
		totalCrewLabel.adjustSize();

		// Buttons are anchored 50 pixels above the inner bottom; Cancel is placed from OK's right
		// edge, so OK must be sized first.
		yPos = getInnerY() + getInnerHeight() - 50;
		okButton.setPosition(getInnerX() + 20, yPos);
		okButton.adjustSize();
        cancelButton.setPosition(okButton.getRight() + 5, yPos);
        cancelButton.adjustSize();
	}

	/**
	 * Integer model for one quality level that links one ship's crew to the chosen pool. Its value
	 * is the count of that quality on board, and it moves the difference into or out of the pool
	 * on each change.
	 */
	static class CrewIntegerModel extends HasCallback implements IntegerModel {
		private final int quality;
		private final CrewPool pool;
		private final Ship ship;
		private final Crew crew;

		public CrewIntegerModel(int quality, CrewPool pool, Ship ship) {
			this.quality = quality;
			this.pool = pool;
			this.ship = ship;
			this.crew = ship.getCrew();
		}

		public int getValue() {
			return crew.getAssignedCrew(quality);
		}

		public int getMinValue() {
			return 0;
		}

		/**
		 * The limit is the smaller of the free berths plus the current count, and the current
		 * count plus the pool. For example, full crew 100, current total 80 and 10 of this quality
		 * give shipMax 30. A pool of 5 gives poolMax 15, so the max is 15. With an unlimited pool
		 * (-1), only shipMax applies and the max is 30.
		 */
		public int getMaxValue() {
			int shipMax = ship.getFullCrew() - crew.getCurrentCrewTotal()
					+ crew.getAssignedCrew(quality);
			int poolValue = pool.getUnassignedCrew(quality);
			if (poolValue == -1)
				return shipMax;
			int poolMax = crew.getAssignedCrew(quality)
					+ poolValue;
			int max = Math.min(shipMax, poolMax);
			return max;
		}

		public void setValue(int value) {
			// Out-of-range requests are logged and dropped, so neither side changes and no
			// callback fires.
			if (value > getMaxValue() || value < getMinValue()) {
				log.warn("Attempt to set invalid crew value: " + value);
				return;
			}
			if (getValue() != value) {
				// A positive change draws from the pool and a negative one returns crew to it. For
				// example, going from 10 to 13 with pool 5 leaves the pool at 2. An unlimited pool
				// (-1) is never written, so it stays unlimited.
				int change = value - getValue();
				int poolOld = pool.getUnassignedCrew(quality);
				if (poolOld != -1)
					pool.setUnassignedCrew(quality, poolOld - change);
				// The ship's count is written after the pool. The callback then runs updateValues,
				// which reads both sides again.
				crew.setAssignedCrew(quality, value);
				doCallback();
			}
		}
	}
}
