/*
 * Builds a popup where the player splits a faction's industry budget among production, fleet
 * repair, resupply, research and recruitment, and it lists the faction's off-map nations for
 * diplomacy. Each budget adjuster is backed by a ProductionIntegerModel that writes straight to
 * the Faction and calls back updateValues, so every derived label is rebuilt after each change.
 * The upper limit of each adjuster is computed live from getSpareProd, so the budgets together
 * cannot be raised past what is left after upkeep. The total and upkeep figures are cached lazily
 * and cleared by valuesChanged. Each nation table row holds one OffmapRelation; selection flows
 * through NationChangeListener to nationChanged, which gates the diplomacy button. Opening the
 * popup registers a UI pause on StrategicMode, and closing removes it and refreshes the strategic
 * side panels.
 */
package com.torlelia.solarwar.gui.strategic;

import com.torlelia.solarwar.Util;
import com.torlelia.solarwar.gamedefs.Tech;
import com.torlelia.solarwar.gamestate.Faction;
import com.torlelia.solarwar.gamestate.Location;
import com.torlelia.solarwar.gamestate.OffmapRelation;
import com.torlelia.solarwar.gamestate.Resource;
import com.torlelia.solarwar.gamestate.Unit;
import com.torlelia.solarwar.gui.CharSelector;
import com.torlelia.solarwar.gui.FastValueAdjusterInt;
import com.torlelia.solarwar.gui.ShadedButton;
import com.torlelia.solarwar.gui.ShadedPopupWindow;
import com.torlelia.solarwar.gui.ShadedScrollPane;
import com.torlelia.solarwar.gui.ShadedTable;
import com.torlelia.solarwar.gui.ShadedToggleButton;
import com.torlelia.solarwar.gui.StrategicMode;
import com.torlelia.solarwar.gui.TableLabel;
import com.torlelia.solarwar.sorting.OffmapComparator;

import de.matthiasmann.twl.Event;
import de.matthiasmann.twl.Label;
import de.matthiasmann.twl.ScrollPane;
import de.matthiasmann.twl.TableBase;
import de.matthiasmann.twl.TableRowSelectionManager;
import de.matthiasmann.twl.ThemeInfo;
import de.matthiasmann.twl.Widget;
import de.matthiasmann.twl.model.HasCallback;
import de.matthiasmann.twl.model.IntegerModel;
import de.matthiasmann.twl.model.SimpleTableModel;
import de.matthiasmann.twl.model.TableSelectionModel;
import de.matthiasmann.twl.model.TableSingleSelectionModel;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class FactionManager extends ShadedPopupWindow {
	/**
	 * Shared with the nested budget model, which logs here when an out-of-range value is rejected.
	 */
	static final Logger log = Logger.getLogger(FactionManager.class.getName());

	private final StrategicMode sm;
	private final Faction faction;
	// Labels
	private final Label totalLabel;
	private final Label totalValueLabel;
	private final Label upkeepLabel;
	private final Label upkeepValueLabel;
	private final Label productionLabel;
	private final FastValueAdjusterInt productionVai;
	private final Label productionInfoLabel;
	private final Label repairLabel;
	private final FastValueAdjusterInt repairVai;
	private final ShadedToggleButton repairAutoButton;
	private final Label repairNeedLabel;
	private final Label resupplyLabel;
	private final FastValueAdjusterInt resupplyVai;
	private final ShadedToggleButton resupplyAutoButton;
	private final Label resupplyNeedLabel;
	private final Label researchLabel;
	private final FastValueAdjusterInt researchVai;
	private final Label researchInfoLabel;
	private final Label recruitLabel;
	private final FastValueAdjusterInt recruitVai;
	private final Label budgetInfoLabel;
	private final Label recruitHeaderLabel;
	private final Label recruitPoolLabel;
	private final Label recruitDailyLabel;
	private final Label currentCrewHeader;
	private final Label currentCrewLabel1;
	private final Label currentCrewValue1;
	private final Label currentCrewLabel2;
	private final Label currentCrewValue2;
	private final Label currentCrewLabel3;
	private final Label currentCrewValue3;
	private final Label currentCrewLabel4;
	private final Label currentCrewValue4;
	private final Label currentCrewLabel5;
	private final Label currentCrewValue5;
	private final ShadedTable nationTable;
	private final ScrollPane nationScrollPane;
	private final ShadedButton allCharsButton;
	private final ShadedButton diploButton;
	private final ShadedButton closeButton;
	/**
	 * Any negative value means "not computed yet"; getTotalProd fills it on demand and
	 * valuesChanged resets it to -1, so a genuinely negative total would be re-read on every call.
	 */
	private double totalCache = -1;
	/**
	 * Same lazy-cache rule as totalCache, filled by getUpkeepProd.
	 */
	private double upkeepCache = -1;
	/**
	 * Sorted snapshot of the faction's off-map relations, reused by createNationTable; null forces
	 * a rebuild and re-sort.
	 */
	private List<OffmapRelation> relationList = null;
	/**
	 * Written only through nationChanged; null keeps the diplomacy button disabled.
	 */
	private OffmapRelation selectedRelation = null;

	public FactionManager(final StrategicMode owner, final Faction faction) {
		super(owner);
		this.sm = owner;
		this.faction = faction;

		setTheme("/factionManager");
		setCloseOnClickedOutside(false);
		setCloseOnEscape(true);

		totalLabel = new Label("Total industry budget:");
		add(totalLabel);

		totalValueLabel = new Label();
		add(totalValueLabel);

		upkeepLabel = new Label("Upkeep:");
		add(upkeepLabel);

		upkeepValueLabel = new Label();
		add(upkeepValueLabel);

		// Production
		productionLabel = new Label("Production:");
		add(productionLabel);

		// Each adjuster gets its own model bound to one Budget; the model reads its starting value
		// from the faction, floored to an int.
		ProductionIntegerModel prodModel = new ProductionIntegerModel(this,
				Faction.Budget.PRODUCTION);
		productionVai = new FastValueAdjusterInt(prodModel);
		add(productionVai);

		productionInfoLabel = new Label();
		add(productionInfoLabel);

		// Repair
		repairLabel = new Label("Fleet repair:");
		add(repairLabel);

		ProductionIntegerModel repairModel = new ProductionIntegerModel(this,
				Faction.Budget.REPAIR);
		repairVai = new FastValueAdjusterInt(repairModel);
		repairVai.setTheme("smallvalueadjuster");
		add(repairVai);

		// Toggling flips the faction's auto-repair flag; while it is on, updateAutoButtons
		// disables the matching adjuster.
		repairAutoButton = new ShadedToggleButton("Auto");
		repairAutoButton.setTheme("autobutton");
		repairAutoButton.addCallback(new Runnable() {
			@Override
			public void run() {
				toggleAutoRepair();
			}
		});
		add(repairAutoButton);

		repairNeedLabel = new Label();
		add(repairNeedLabel);

		// Resupply
		resupplyLabel = new Label("Fleet resupply:");
		add(resupplyLabel);

		ProductionIntegerModel resupplyModel = new ProductionIntegerModel(
				this, Faction.Budget.RESUPPLY);
		resupplyVai = new FastValueAdjusterInt(resupplyModel);
		resupplyVai.setTheme("smallvalueadjuster");
		add(resupplyVai);
		resupplyAutoButton = new ShadedToggleButton("Auto");
		resupplyAutoButton.setTheme("autobutton");
		resupplyAutoButton.addCallback(new Runnable() {
			@Override
			public void run() {
				toggleAutoResupply();
			}
		});
		add(resupplyAutoButton);

		resupplyNeedLabel = new Label();
		add(resupplyNeedLabel);

		// Research
		researchLabel = new Label("Research:");
		add(researchLabel);

		ProductionIntegerModel researchModel = new ProductionIntegerModel(this,
				Faction.Budget.RESEARCH);
		researchVai = new FastValueAdjusterInt(researchModel);
		// The adjuster is disabled here, and getMaxValue also returns 0 for this budget, so the
		// value cannot be raised by other means either.
		if (getFaction().getWorld().getDisabledFunctions().contains("research")) {
			researchVai.setEnabled(false);
		}
		add(researchVai);

		researchInfoLabel = new Label();
		add(researchInfoLabel);

		// Recruitment
		recruitLabel = new Label("Recruitment / Training:");
		add(recruitLabel);

		ProductionIntegerModel recruitModel = new ProductionIntegerModel(this,
				Faction.Budget.RECRUITMENT);
		recruitVai = new FastValueAdjusterInt(recruitModel);
		if (getFaction().getWorld()
				.getDisabledFunctions().contains("recruitment")) {
			recruitVai.setEnabled(false);
		}
		add(recruitVai);

		budgetInfoLabel = new Label("Changes in budget take effect at midnight.");
		add(budgetInfoLabel);

		recruitHeaderLabel = new Label("Recruitment info:");
		add(recruitHeaderLabel);

		recruitPoolLabel = new Label();
		add(recruitPoolLabel);

		recruitDailyLabel = new Label();
		add(recruitDailyLabel);

		currentCrewHeader = new Label("Current unassigned crew:");
		add(currentCrewHeader);

		currentCrewLabel1 = new Label("Poor:");
		currentCrewValue1 = new Label();
		add(currentCrewLabel1);
		add(currentCrewValue1);

		currentCrewLabel2 = new Label("Green:");
		currentCrewValue2 = new Label();
		add(currentCrewLabel2);
		add(currentCrewValue2);

		currentCrewLabel3 = new Label("Regular:");
		currentCrewValue3 = new Label();
		add(currentCrewLabel3);
		add(currentCrewValue3);

		currentCrewLabel4 = new Label("Veteran:");
		currentCrewValue4 = new Label();
		add(currentCrewLabel4);
		add(currentCrewValue4);

		currentCrewLabel5 = new Label("Elite:");
		currentCrewValue5 = new Label();
		add(currentCrewLabel5);
		add(currentCrewValue5);

		// Relations
		diploButton = new ShadedButton("Diplomatic action");
		diploButton.setTheme("/button");
		diploButton.addCallback(new Runnable() {
			@Override
			public void run() {
				openDiplomacy();
			}
		});
		add(diploButton);

		allCharsButton = new ShadedButton("List all officers");
		allCharsButton.setTheme("/button");
		allCharsButton.addCallback(new Runnable() {
			@Override
			public void run() {
				openAllChars();
			}
		});
		allCharsButton.setEnabled(false);
		allCharsButton.setVisible(false);
		add(allCharsButton);

		nationTable = new ShadedTable();
		nationTable.setTheme("/table");
		// Every column of a row holds the same OffmapRelation, and the renderer chooses which
		// field to show by column index.
		nationTable.registerCellRenderer(OffmapRelation.class,
				new NationCellRenderer(this));
		nationTable.setVaribleRowHeight(true);
		// Single selection, so the listener only needs the first selected row index.
		TableSelectionModel tsm = new TableSingleSelectionModel();
		tsm.addSelectionChangeListener(new NationChangeListener(
				this, tsm, nationTable));
		nationTable.setSelectionManager(new NationSelectionManager(tsm, this));

		nationScrollPane = new ShadedScrollPane(nationTable);
		nationScrollPane.setTheme("/borderScrollpane");
		// Fixes the table to the pane's width so that only vertical scrolling applies.
		nationScrollPane.setFixed(ScrollPane.Fixed.HORIZONTAL);
		add(nationScrollPane);

		closeButton = new ShadedButton("Close");
		closeButton.setTheme("/button");
		closeButton.addCallback(new Runnable() {
			@Override
			public void run() {
				closePopup();
			}
		});
		add(closeButton);

		// updateAutoButtons applies the auto budgets and fills every label; the table is then
		// built, and starting with no selection leaves diplomacy disabled with its hint tooltip.
		updateAutoButtons();
		createNationTable();
		nationChanged(null);
	}

	/**
	 * Reached from the button and from a double click in the table; it does nothing when no nation
	 * is selected.
	 */
	public void openDiplomacy() {
		OffmapRelation or = getSelectedRelation();
		if (or != null) {
			DiplomacyPopup dp = new DiplomacyPopup(this, sm, or);
			dp.openPopupCentered();
		}
	}

	public void openAllChars() {
		CharSelector cs = new CharSelector(sm, this, null, faction);
		cs.openPopupCentered();
	}

	public OffmapRelation getSelectedRelation() {
		return selectedRelation;
	}

	/**
	 * The tooltip tells the player how to enable the button; passing null clears it once a nation
	 * is chosen.
	 */
	public void nationChanged(OffmapRelation or) {
		selectedRelation = or;
		if (selectedRelation == null) {
			diploButton.setEnabled(false);
			diploButton.setTooltipContent("Select a nation from the table above");
		} else {
			diploButton.setEnabled(true);
			diploButton.setTooltipContent(null);
		}
	}

	@Override
	public void closePopup() {
		sm.removeUIPause(this);
		sm.getLeftBox().updateDisplay();
		sm.getBottomBox().updateData();
		super.closePopup();
	}

	@Override
	public boolean openPopup() {
		sm.addUIPause(this);
		return super.openPopup();
	}

	/**
	 * Reads the faction total only when the cache is negative, so repeated label refreshes reuse
	 * one value until valuesChanged.
	 */
	public double getTotalProd() {
		if (totalCache < 0) {
			totalCache = faction.getTotalIndustryBudget();
		}
		return totalCache;
	}

	public double getUpkeepProd() {
		if (upkeepCache < 0) {
			// Only the entry stored under the null key is used; when that key is absent, upkeep
			// counts as 0.
			Map<Resource.Type, Double> upkeep = faction.getDailyTotalUpkeep();
			upkeepCache = 0;
			if (upkeep.containsKey(null)) {
				upkeepCache = upkeep.get(null);
			}
		}
		return upkeepCache;
	}

	/**
	 * Subtracts upkeep and every Budget allocation from the total. For example, a total of 100
	 * with upkeep 30 and budgets of 20, 10, 5, 15 and 10 leaves 10. The result can be negative
	 * when the budgets are over-committed.
	 */
	public double getSpareProd() {
		double spare = getTotalProd() - getUpkeepProd();
		for (Faction.Budget b : Faction.Budget.values()) {
			spare -= faction.getBudget(b);
		}
		return spare;
	}

	private String textForPool(int quality) {
		int num = faction.getUnassignedCrew(quality);
		// A count of -1 from the faction is shown as unlimited, not as a number.
		if (num == -1) {
			return "unlimited";
		}
		return String.valueOf(num);
	}

	public void toggleAutoResupply() {
		// After the flag flips, updateAutoButtons lets the faction recompute the auto budget at
		// once.
		faction.setAutoResupplyBudget(!faction.isAutoResupplyBudget());
		updateAutoButtons();
	}

	public void toggleAutoRepair() {
		faction.setAutoRepairBudget(!faction.isAutoRepairBudget());
		updateAutoButtons();
	}

	/**
	 * The order matters here. The faction first rewrites its auto budgets directly and the caches
	 * are cleared. The repair and resupply models then re-read the budget, because those writes
	 * bypassed setValue. syncWithModel pushes the new value into each widget, and the adjusters
	 * are disabled while auto is on.
	 */
	public void updateAutoButtons() {
		faction.adjustAutoBudgets();
		valuesChanged();

		resupplyAutoButton.setState(faction.isAutoResupplyBudget());
		repairAutoButton.setState(faction.isAutoRepairBudget());

		((ProductionIntegerModel) this.resupplyVai.getModel())
				.updateValueFromBudget();
		((ProductionIntegerModel) this.repairVai.getModel())
				.updateValueFromBudget();
		resupplyVai.syncWithModel();
		repairVai.syncWithModel();

		resupplyVai.setEnabled(!faction.isAutoResupplyBudget());
		repairVai.setEnabled(!faction.isAutoRepairBudget());
		// Runs again after the models are refreshed, so the spare figure reflects the adjusted
		// budgets.
		updateValues();

	}

	/**
	 * Clears both caches before refreshing so that total and upkeep are re-read from the faction.
	 */
	public void valuesChanged() {
		totalCache = -1;
		upkeepCache = -1;
		updateValues();
	}

	/**
	 * Rebuilds every derived label from the current faction state and reads nothing from the
	 * widgets themselves.
	 */
	public void updateValues() {
		StringBuilder sb = new StringBuilder();
		sb.append(Util.df2.format(getTotalProd()));
		sb.append(" (");
		sb.append(Util.df2.format(getSpareProd()));
		sb.append(" spare)");
		totalValueLabel.setText(sb.toString());

		sb = new StringBuilder();
		// Looks for a location owned by this faction that holds a static home unit. The break only
		// leaves the inner loop, so if several locations match, the last one wins.
		Location l = null;
		for (Location loc : faction.getWorld().getLocations()) {
			if (loc.getOwner() == faction) {
				for (Unit u : loc.getStaticUnits()) {
					if (u.isFactionHomeUnit()) {
						l = loc;
						break;
					}
				}
			}
		}

		// Remaining hours are ceil((cost - progress) / hourly output). For example, cost 500,
		// progress 200 and output 40 give 300 / 40 = 7.5, which rounds up to 8 hours. A progress
		// of -1 is reported as insufficient materials, and zero or negative output is reported as
		// paused.
		if (l != null && l.getProductionUnit() != null) {
			double baseCost = l.getProductionCost().get(null);
			double progress = l.getProductionProgress();
			if (progress == -1) {
				sb.append(" (insufficient materials)");
			} else if (l.getPlannedHourlyProductionOutput() <= 0) {
				sb.append(" (paused)");
			} else {
				int hoursRemaining = (int) Math.ceil((baseCost - progress)
						/ l.getPlannedHourlyProductionOutput());
				sb.append(Util.hoursToDurationString(hoursRemaining));
			}
		} else {
			sb.append("(no production)");
		}

		productionInfoLabel.setText(sb.toString());

		sb = new StringBuilder();
		sb.append(Util.df2.format(getUpkeepProd()));
		upkeepValueLabel.setText(sb.toString());

		sb = new StringBuilder();
		sb.append("Needs: ");
		// Uses the resupply need stored under the null key, rounded up to a whole number.
		sb.append(Util.df0.format(Math.ceil(faction.getDailyFleetResupplyNeed()
				.get(null))));
		resupplyNeedLabel.setText(sb.toString());

		sb = new StringBuilder();
		sb.append("Needs: ");
		sb.append(Util.df0.format(Math.ceil(faction.getDailyFleetRepairNeed())));
		repairNeedLabel.setText(sb.toString());

		sb = new StringBuilder();
		// With a cost of 1000, progress of 400 and 25 per hour, ceil(600 / 25) = 24 hours. A zero
		// or negative rate is shown as infinite.
		Tech t = faction.getResearchTech();
		if (t != null) {
			double perHour = faction.getSelectedResearchPerHour();
			if (perHour > 0) {
				double progress = faction.getResearchProgress();
				int hoursRemaining = (int) Math.ceil((t.getCost() - progress)
						/ perHour);
				sb.append(Util.hoursToDurationString(hoursRemaining));
			} else {
				sb.append("(infinite)");
			}
		} else {
			sb.append("(none)");
		}
		researchInfoLabel.setText(sb.toString());

		sb = new StringBuilder();
		sb.append("Current training quality: ");
		sb.append(Util.df0.format(faction.getRecruitmentPool()));
		sb.append(" (changing towards ");
		// The target is the recruitment budget times 0.04 / 0.015; for example, a budget of 30
		// gives 1.2 / 0.015 = 80.
		double recTargetVal = (faction.getBudget(Faction.Budget.RECRUITMENT) * 0.04 / 0.015);
		sb.append(Util.df0.format(recTargetVal));
		sb.append(")");
		recruitPoolLabel.setText(sb.toString());

		sb = new StringBuilder();
		sb.append("Recruits trained per day: ");
		double recruits = faction.getRecruitsPerDay(faction
				.getBudget(Faction.Budget.RECRUITMENT));
		sb.append(Util.df1.format(recruits));
		recruitDailyLabel.setText(sb.toString());

		// Pools are queried by quality 5 down to 1, matching the labels from Elite down to Poor.
		currentCrewValue5.setText(textForPool(5));
		currentCrewValue4.setText(textForPool(4));
		currentCrewValue3.setText(textForPool(3));
		currentCrewValue2.setText(textForPool(2));
		currentCrewValue1.setText(textForPool(1));
	}

	/**
	 * Dropping the snapshot makes createNationTable re-read and re-sort the faction's relations.
	 */
	public void updateNationTable() {
		relationList = null;
		createNationTable();
	}

	/**
	 * A new model is built on every call; because the model is replaced, the column widths are
	 * applied again afterwards.
	 */
	private void createNationTable() {
		SimpleTableModel tm = new SimpleTableModel(new String[] { "Nation",
				"GDP", "Pop", "Status" });

		if (relationList == null) {
			relationList = new LinkedList<OffmapRelation>();
			relationList.addAll(faction.getOffmaps().values());
			Collections.sort(relationList, new OffmapComparator());
		}

		for (OffmapRelation or : relationList) {
			tm.addRow(new Object[] { or, or, or, or });
		}
		nationTable.setModel(tm);
		nationTable.setColumnWidth(0, 95);
		nationTable.setColumnWidth(1, 30);
		nationTable.setColumnWidth(2, 30);
		nationTable.setColumnWidth(3, 115);
	}

	public Faction getFaction() {
		return faction;
	}

	/**
	 * Uses a fixed 770x580 popup with four column x offsets. Control rows are 30 px apart and text
	 * rows 20 px. The nation pane runs from the first row down to 70 px above the inner bottom,
	 * with the diplomacy button just below it.
	 */
	@Override
	protected void layout() {
		placePopup(770, 580);

		int lineHeight = 30;
		int textHeight = 20;
		int xPosCol1 = getInnerX() + 20;
		int xPosCol2 = getInnerX() + 160;
		int xPosCol3 = getInnerX() + 310;
		int xPosCol4 = getInnerX() + 420;
		int yPos = getInnerY() + 32;

		totalLabel.setPosition(xPosCol1, yPos);
		totalLabel.adjustSize();
		totalValueLabel.setPosition(xPosCol2, yPos);
		totalValueLabel.adjustSize();
		nationScrollPane.setPosition(xPosCol4, yPos);
		// Since yPos starts at innerY + 32, this works out to innerHeight - 102.
		nationScrollPane.setSize(320, getInnerHeight() + getInnerY()
				- (yPos + 70));

		yPos += lineHeight;

		upkeepLabel.setPosition(xPosCol1, yPos);
		upkeepLabel.adjustSize();
		upkeepValueLabel.setPosition(xPosCol2, yPos);
		upkeepValueLabel.adjustSize();

		yPos += lineHeight;

		productionLabel.setPosition(xPosCol1, yPos);
		productionLabel.adjustSize();
		productionVai.setPosition(xPosCol2, yPos);
		productionVai.adjustSize();
		productionInfoLabel.setPosition(xPosCol3, yPos);
		productionInfoLabel.adjustSize();

		yPos += lineHeight;

		repairLabel.setPosition(xPosCol1, yPos);
		repairLabel.adjustSize();
		repairVai.setPosition(xPosCol2, yPos);
		repairVai.adjustSize();
		repairAutoButton.setPosition(repairVai.getRight() + 2, yPos + 1);
		repairAutoButton.adjustSize();
		repairNeedLabel.setPosition(xPosCol3, yPos);
		repairNeedLabel.adjustSize();

		yPos += lineHeight;

		resupplyLabel.setPosition(xPosCol1, yPos);
		resupplyLabel.adjustSize();
		resupplyVai.setPosition(xPosCol2, yPos);
		resupplyVai.adjustSize();
		resupplyAutoButton.setPosition(resupplyVai.getRight() + 2, yPos + 1);
		resupplyAutoButton.adjustSize();
		resupplyNeedLabel.setPosition(xPosCol3, yPos);
		resupplyNeedLabel.adjustSize();

		yPos += lineHeight;

		researchLabel.setPosition(xPosCol1, yPos);
		researchLabel.adjustSize();
		researchVai.setPosition(xPosCol2, yPos);
		researchVai.adjustSize();
		researchInfoLabel.setPosition(xPosCol3, yPos);
		researchInfoLabel.adjustSize();

		yPos += lineHeight;

		recruitLabel.setPosition(xPosCol1, yPos);
		recruitLabel.adjustSize();
		recruitVai.setPosition(xPosCol2, yPos);
		recruitVai.adjustSize();

		yPos += lineHeight;

		budgetInfoLabel.setPosition(xPosCol1, yPos);
		budgetInfoLabel.adjustSize();

		// Leaves an extra blank text row after the midnight note.
		yPos += textHeight * 2;

		recruitHeaderLabel.setPosition(xPosCol1, yPos);
		recruitHeaderLabel.adjustSize();

		yPos += textHeight;

		recruitPoolLabel.setPosition(xPosCol1, yPos);
		recruitPoolLabel.adjustSize();

		yPos += textHeight;

		recruitDailyLabel.setPosition(xPosCol1, yPos);
		recruitDailyLabel.adjustSize();

		yPos += textHeight;

		yPos += textHeight;

		currentCrewHeader.setPosition(xPosCol1, yPos);
		currentCrewHeader.adjustSize();

		yPos += textHeight;

		// Crew rows are laid out best quality first, from Elite at the top down to Poor.
		currentCrewLabel5.setPosition(xPosCol1, yPos);
		currentCrewLabel5.adjustSize();
		currentCrewValue5.setPosition(xPosCol2, yPos);
		currentCrewValue5.adjustSize();

		yPos += textHeight;

		currentCrewLabel4.setPosition(xPosCol1, yPos);
		currentCrewLabel4.adjustSize();
		currentCrewValue4.setPosition(xPosCol2, yPos);
		currentCrewValue4.adjustSize();

		yPos += textHeight;

		currentCrewLabel3.setPosition(xPosCol1, yPos);
		currentCrewLabel3.adjustSize();
		currentCrewValue3.setPosition(xPosCol2, yPos);
		currentCrewValue3.adjustSize();

		yPos += textHeight;

		currentCrewLabel2.setPosition(xPosCol1, yPos);
		currentCrewLabel2.adjustSize();
		currentCrewValue2.setPosition(xPosCol2, yPos);
		currentCrewValue2.adjustSize();

		yPos += textHeight;

		currentCrewLabel1.setPosition(xPosCol1, yPos);
		currentCrewLabel1.adjustSize();
		currentCrewValue1.setPosition(xPosCol2, yPos);
		currentCrewValue1.adjustSize();

		yPos += textHeight;

		yPos += textHeight;

		allCharsButton.setPosition(xPosCol1, yPos);
		allCharsButton.adjustSize();

		diploButton.setPosition(nationScrollPane.getX(), nationScrollPane
				.getBottom()
				+ textHeight);
		diploButton.adjustSize();
		// Anchored to the inner bottom-right corner, independent of the yPos flow above.
		closeButton.setPosition(getInnerX() + getInnerWidth() - 60, getInnerY()
				+ getInnerHeight() - 40);
		closeButton.adjustSize();
	}

	/**
	 * Bridges an integer adjuster and one double-valued faction budget. The model keeps a floored
	 * int copy and writes changes back through setBudget, and its callback refreshes the owner's
	 * labels.
	 */
	static class ProductionIntegerModel extends HasCallback implements
			IntegerModel {
		private final FactionManager owner;
		private int currentValue = 0;
		private final Faction.Budget budget;

		public ProductionIntegerModel(FactionManager owner, Faction.Budget budget) {
			this.owner = owner;
			this.budget = budget;
			currentValue = (int) Math.floor(owner.getFaction().getBudget(budget));

			addCallback(new Runnable() {
				@Override
				public void run() {
					ProductionIntegerModel.this.owner.updateValues();
				}
			});
		}

		/**
		 * Needed when the faction changes a budget directly, as the auto budgets do, because the
		 * cached int would otherwise be stale.
		 */
		public void updateValueFromBudget() {
			currentValue = (int) Math.floor(owner.getFaction().getBudget(budget));
		}

		@Override
		public int getValue() {
			return currentValue;
		}

		@Override
		public int getMinValue() {
			return 0;
		}

		@Override
		public int getMaxValue() {
			// A disabled function caps its budget at 0, so the adjuster cannot raise it.
			if (budget == Faction.Budget.RESEARCH &&
					owner.getFaction().getWorld().getDisabledFunctions().contains("research")) {
				return 0;
			}
			if (budget == Faction.Budget.RECRUITMENT &&
					owner.getFaction().getWorld().getDisabledFunctions().contains("recruitment")) {
				return 0;
			}

			// This budget's own allocation is already subtracted inside the spare figure, so it is
			// added back to get the ceiling. With spare 12.7 and current value 20, the max is
			// floor(12.7) + 20 = 32. When budgets are over-committed the result is clamped to the
			// current value, so the budget can still be lowered.
			int value = (int) Math.floor(owner.getSpareProd()) + currentValue;
			if (value < currentValue) {
				value = currentValue;
			}
			return value;
		}

		public Faction.Budget getBudget() {
			return budget;
		}

		@Override
		public void setValue(int value) {
			// The maximum is recomputed from the current spare amount on each call. A value above
			// it or below 0 is logged and ignored, with no change to the faction.
			if ((value > getMaxValue()) || (value < getMinValue())) {
				log.warn("Attempt to set invalid production amount: " + value);
				return;
			}

			// Only a real change is written and triggers the callback, which runs the owner's
			// updateValues.
			if (getValue() != value) {
				currentValue = value;
				owner.getFaction().setBudget(budget, currentValue);
				doCallback();
			}
		}
	}

	/**
	 * Creates or reuses one TableLabel per cell. setCellData stores the row, column and relation
	 * before updateWidget reads them, and the column index decides which field is shown.
	 */
	static class NationCellRenderer implements TableBase.CellWidgetCreator {
		private final FactionManager fm;
		private int editFieldHeight = 10;

		private OffmapRelation model = null;
		private int row = 0;
		private int column = 0;

		public NationCellRenderer(FactionManager fm) {
			this.fm = fm;
		}

		@Override
		public void applyTheme(ThemeInfo themeInfo) {
			// The theme value, defaulting to 10, serves both as the preferred row height and as
			// the fixed height in positionWidget.
			editFieldHeight = themeInfo.getParameter("editFieldHeight", 10);
		}

		@Override
		public String getTheme() {
			return "NationCellRenderer";
		}

		@Override
		public void setCellData(int row, int column, Object data) {
			this.row = row;
			this.column = column;
			if (data instanceof OffmapRelation) {
				model = (OffmapRelation) data;
			} else {
				model = null;
			}
		}

		@Override
		public int getColumnSpan() {
			return 1;
		}

		@Override
		public int getPreferredHeight() {
			return editFieldHeight;
		}

		@Override
		public Widget getCellRenderWidget(int x, int y, int width, int height,
				boolean isSelected) {
			// Returns null because every cell is drawn by the widget that updateWidget creates.
			return null;
		}

		@Override
		public Widget updateWidget(Widget existingWidget) {
			if (column == 0) {
				TableLabel tl = (TableLabel) existingWidget;
				if (tl == null) {
					tl = new TableLabel();
					tl.setClip(true);
				}
				tl.setText(model.getNation().getLabel());
				return tl;
			} else if (column == 3) {
				TableLabel tl = (TableLabel) existingWidget;
				if (tl == null) {
					tl = new TableLabel();
					tl.setClip(true);
				}
				tl.setText(model.getStatus().getLabel());
				return tl;
			} else if (column == 1) {
				TableLabel tl = (TableLabel) existingWidget;
				if (tl == null) {
					tl = new TableLabel();
					tl.setTheme("/numericLabel");
					tl.setClip(true);
				}
				// GDP is divided by one million before formatting with three decimals.
				double tril = model.getNation().getGdp() / 1000000.0;
				tl.setText(Util.df3.format(tril));
				return tl;
			} else if (column == 2) {
				TableLabel tl = (TableLabel) existingWidget;
				if (tl == null) {
					tl = new TableLabel();
					tl.setTheme("/numericLabel");
					tl.setClip(true);
				}
				// Population is divided by one billion; for example, 2,500,000,000 is shown as
				// 2.500 under the df3 format.
				double bil = model.getNation().getPop() / 1000000000.0;
				tl.setText(Util.df3.format(bil));
				return tl;
			} else {
				return null;
			}
		}

		@Override
		public void positionWidget(Widget widget, int x, int y, int w, int h) {
			widget.setPosition(x, y);
			widget.setSize(w, editFieldHeight);
		}
	}

	/**
	 * Runs on every selection change. An index of -1 means nothing is selected; otherwise the
	 * relation is read from column 0, which holds the same object as every other column.
	 */
	static class NationChangeListener implements Runnable {
		private final FactionManager fm;
		private final TableSelectionModel tsm;
		private final ShadedTable nationTable;

		public NationChangeListener(FactionManager fm, TableSelectionModel tsm, ShadedTable nationTable) {
			this.fm = fm;
			this.tsm = tsm;
			this.nationTable = nationTable;
		}

		@Override
		public void run() {
			int index = tsm.getFirstSelected();
			if (index == -1) {
				fm.nationChanged(null);
			} else {
				OffmapRelation or = (OffmapRelation) nationTable.getModel().getCell(index, 0);
				fm.nationChanged(or);
			}
		}
	}

	/**
	 * Lets the base class handle selection first. Only events it does not consume are checked for
	 * multi-clicks.
	 */
	static class NationSelectionManager extends TableRowSelectionManager {
		private final FactionManager manager;

		public NationSelectionManager(TableSelectionModel selectionModel, FactionManager manager) {
			super(selectionModel);
			this.manager = manager;
		}

        @Override
		public boolean handleMouseEvent(int row, int column, Event event) {
            boolean result = super.handleMouseEvent(row, column, event);
            if (result) {
            	return true;
            }

            if (event.getType() == Event.Type.MOUSE_CLICKED) {
            	int clicks = event.getMouseClickCount();
				// Even click counts of 2 or more open diplomacy (2, 4, 6 and so on), but 3 does
				// not. The relation used is the one the selection listener stored on the earlier
				// click.
				if (clicks >= 2 && (clicks % 2 == 0)) {
            		manager.openDiplomacy();
            		return true;
            	}
            }

            return false;
        }
    }
}
