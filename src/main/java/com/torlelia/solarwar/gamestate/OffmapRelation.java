/*
 * Tracks how one faction stands with one off-map nation. A Status value selects the multipliers
 * for recruitment, GDP, influence and daily approval, and three further levels are kept between 0
 * and 1. Goal scores build up during a month through addScore and setScore. They are normalised by
 * the day of the month, adjusted by the nation's weight for each goal, and averaged together with
 * mission scores read from the faction's variables. storeOldGoalScores must run before
 * resetScores, because it reads the current scores that resetScores clears. writeData writes all
 * of this state as an offmapRelation element.
 */
package com.torlelia.solarwar.gamestate;

import com.torlelia.solarwar.Persistent;
import com.torlelia.solarwar.ScriptEngine;
import com.torlelia.solarwar.gamedefs.Nation;
import com.torlelia.solarwar.sorting.GoalWeightComparator;

import java.io.IOException;
import java.io.Writer;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class OffmapRelation extends Persistent {

	/**
	 * Each lookup method switches over every constant, so the default branch only throws if a
	 * constant is added without a matching case.
	 */
	public enum Status {
		HIVE, // Hive mind, we are joined
		UNI_INNER, // Leading member of some faction
		MULTI_INNER, // Member of council of states
		UNI_OUTER, // Only one state is a treaty partner
		MULTI_OUTER, // Several states, some of whom are friendly to us, are associated members
		NONE_OUTER, // Not even a treaty partner: we're allied against a common foe
		SECRET_OUTER, // Secretly allied.
		FRIENDLY, // Not allied, but neither hostile nor indifferent to us
		NEUTRAL, // Officially not hostile, but at best indifferent to us
		UNHAPPY, // Not hostile enough for war, but very unhappy
		HOSTILE, // Heading toward war with us
		ENEMY, // At war with us
		NOCONTACT; // No communications in a timely fashion with this state

		public String getLabel() {
			switch (this) {
			case NOCONTACT:
				return "No contact";
			case HIVE:
				return "Hive";
			case UNI_INNER:
				return "Lead nation";
			case MULTI_INNER:
				return "Council member";
			case UNI_OUTER:
				return "Treaty partner";
			case MULTI_OUTER:
				return "Associated member";
			case NONE_OUTER:
				return "Allied";
			case SECRET_OUTER:
				return "Covert ally";
			case FRIENDLY:
				return "Friendly";
			case NEUTRAL:
				return "Neutral";
			case UNHAPPY:
				return "Unhappy";
			case HOSTILE:
				return "Hostile";
			case ENEMY:
				return "Declared enemy";
			default:
				throw new RuntimeException("Unknown status: " + this);
			}
		};

		/**
		 * True only for HIVE, UNI_INNER, MULTI_INNER and SECRET_OUTER.
		 */
		public boolean isLead() {
			switch (this) {
			case NOCONTACT:
				return false;
			case HIVE:
				return true;
			case UNI_INNER:
				return true;
			case MULTI_INNER:
				return true;
			case UNI_OUTER:
				return false;
			case MULTI_OUTER:
				return false;
			case NONE_OUTER:
				return false;
			case SECRET_OUTER:
				return true;
			case FRIENDLY:
				return false;
			case NEUTRAL:
				return false;
			case UNHAPPY:
				return false;
			case HOSTILE:
				return false;
			case ENEMY:
				return false;
			default:
				throw new RuntimeException("Unknown status: " + this);
			}
		}

		/**
		 * True for every status from HIVE through FRIENDLY, and false for NOCONTACT and for
		 * NEUTRAL and worse.
		 */
		public boolean allowCharacters() {
			switch (this) {
			case NOCONTACT:
				return false;
			case HIVE:
				return true;
			case UNI_INNER:
				return true;
			case MULTI_INNER:
				return true;
			case UNI_OUTER:
				return true;
			case MULTI_OUTER:
				return true;
			case NONE_OUTER:
				return true;
			case SECRET_OUTER:
				return true;
			case FRIENDLY:
				return true;
			case NEUTRAL:
				return false;
			case UNHAPPY:
				return false;
			case HOSTILE:
				return false;
			case ENEMY:
				return false;
			default:
				throw new RuntimeException("Unknown status: " + this);
			}
		}

		/**
		 * HIVE's 1000 is far above every other status. NOCONTACT and NEUTRAL or worse give zero.
		 */
		public double getRecruitMultiplier() {
			switch (this) {
			case NOCONTACT:
				return 0;
			case HIVE:
				return 1000;
			case UNI_INNER:
				return 1.;
			case MULTI_INNER:
				return 0.7;
			case UNI_OUTER:
				return 0.15;
			case MULTI_OUTER:
				return 0.3;
			case NONE_OUTER:
				return 0.35;
			case SECRET_OUTER:
				return 0.50;
			case FRIENDLY:
				return 0.02;
			case NEUTRAL:
				return 0;
			case UNHAPPY:
				return 0;
			case HOSTILE:
				return 0;
			case ENEMY:
				return 0;
			default:
				throw new RuntimeException("Unknown status: " + this);
			}
		}

		public double getGDPMultiplier() {
			switch (this) {
			case NOCONTACT:
				return 0;
			case HIVE:
				return 1.;
			case UNI_INNER:
				return 1.;
			case MULTI_INNER:
				return 0.6;
			case UNI_OUTER:
				return 0.2;
			case MULTI_OUTER:
				return 0.25;
			case NONE_OUTER:
				return 0.4;
			case SECRET_OUTER:
				return 0.50;
			case FRIENDLY:
				return 0;
			case NEUTRAL:
				return 0;
			case UNHAPPY:
				return 0;
			case HOSTILE:
				return 0;
			case ENEMY:
				return 0;
			default:
				throw new RuntimeException("Unknown status: " + this);
			}
		}

		public double getInfluence() {
			switch (this) {
			case NOCONTACT:
				return 0;
			case HIVE:
				return 1.;
			case UNI_INNER:
				return 1.;
			case MULTI_INNER:
				return 1.;
			case UNI_OUTER:
				return 0.1;
			case MULTI_OUTER:
				return 0.15;
			case NONE_OUTER:
				return .5;
			case SECRET_OUTER:
				return 1.;
			case FRIENDLY:
				return 0;
			case NEUTRAL:
				return 0;
			case UNHAPPY:
				return 0;
			case HOSTILE:
				return 0;
			case ENEMY:
				return 0;
			default:
				throw new RuntimeException("Unknown status: " + this);
			}
		}

		/**
		 * Approval drifts down only under UNHAPPY, HOSTILE and ENEMY. NOCONTACT, SECRET_OUTER and
		 * NEUTRAL hold it steady.
		 */
		public double getDailyApprovalBase() {
			switch (this) {
			case NOCONTACT:
				return 0.;
			case HIVE:
				return 1.;
			case UNI_INNER:
				return 0.0009;
			case MULTI_INNER:
				return 0.0004;
			case UNI_OUTER:
				return 0.0001;
			case MULTI_OUTER:
				return 0.0002;
			case NONE_OUTER:
				return 0.0001;
			case SECRET_OUTER:
				return 0.;
			case FRIENDLY:
				return 0.00005;
			case NEUTRAL:
				return 0.;
			case UNHAPPY:
				return -0.0007;
			case HOSTILE:
				return -0.00035;
			case ENEMY:
				return -0.001;
			default:
				throw new RuntimeException("Unknown status: " + this);
			}
		}
	}

	static final Logger log = Logger.getLogger(ScriptEngine.class.getName());

	private final Nation nation;
	private final Faction faction;
	private double infiltration = 0;
	private double satisfaction = 0;
	/**
	 * A floor that getSatisfaction applies when the value is read. It is not clamped, and the
	 * stored satisfaction is left unchanged.
	 */
	private double minimumSatisfaction = 0;
	private double hostility = 0;
	private Status status = Status.NEUTRAL;
	/**
	 * Raw per-goal sums for the current month. lastGoalScores holds the normalised snapshot taken
	 * by storeOldGoalScores.
	 */
	private Map<Nation.Goal, Double> goalScores;
	/**
	 * Starts at 500, the same neutral midpoint that the scoring methods fall back to.
	 */
	private double lastTotalScore = 500.0;
	private Map<Nation.Goal, Double> lastGoalScores;

	public OffmapRelation(World world, Nation nation, Faction faction) {
		super(world);
		this.nation = nation;
		this.faction = faction;
		this.goalScores = new HashMap<Nation.Goal, Double>();
		this.lastGoalScores = new HashMap<Nation.Goal, Double>();
	}

	public void resetScores() {
		// Only the current raw scores are cleared; the last snapshot and lastTotalScore stay.
		goalScores.clear();
	}

	public void storeOldGoalScores(int lastDayOfMonth) {
		lastGoalScores.clear();
		// The total is computed from the current scores before the per-goal snapshot replaces the
		// old one.
		lastTotalScore = getScoreWeightedAverage(lastDayOfMonth);
		List<Nation.Goal> goalList = new LinkedList<Nation.Goal>();
		goalList.addAll(this.getScores().keySet());
		Collections.sort(goalList, new GoalWeightComparator(this.getNation()));
		for (Nation.Goal goal : goalList) {
			double goalScore = getNormalizedWeightedScore(goal, lastDayOfMonth);
			lastGoalScores.put(goal, goalScore);
		}
	}

	public void setScore(Nation.Goal goal, double value) {
		goalScores.put(goal, value);
	}

	public void addScore(Nation.Goal goal, double value) {
		if (goalScores.containsKey(goal)) {
			// A goal with no entry starts from the value passed in.
			value += goalScores.get(goal);
		}
		goalScores.put(goal, value);
	}

	public Map<Nation.Goal, Double> getScores() {
		// Returns the live map, so changes made by callers alter this relation's scores.
		return goalScores;
	}
	
	public double getLastTotalScore() {
		return lastTotalScore;
	}
	
	public void setLastTotalScore(double lastTotalScore) {
		this.lastTotalScore = lastTotalScore;
	}
	
	public Map<Nation.Goal, Double> getLastNormalizedScores() {
		return lastGoalScores;
	}

	private double getNormalizedScore(Nation.Goal goal, int dayOfMonth) {
		Double value = goalScores.get(goal);
		// A goal with no score, or a day below 1, is treated as a neutral 500. Otherwise this is
		// the daily average times 1000; for example, 15 points by day 30 gives 500. The result is
		// not clamped here.
		if (value == null || dayOfMonth < 1) {
			return 500;
		} else {
			return ((value / dayOfMonth) * 1000.);
		}
	}

	public double getNormalizedWeightedScore(Nation.Goal goal, int dayOfMonth) {
		double result;
		double value = getNormalizedScore(goal, dayOfMonth);
		double goalScale = nation.getGoals().get(goal);
		// The further the weight is from 0.5, the more the value is pulled, toward 0 for high
		// weights and toward 1000 for low ones. Weight 0.9 turns 800 into 800 - 800*0.5*0.4 = 640.
		// Weight 0.1 turns 200 into 200 + 800*0.5*0.4 = 360.
		if (goalScale > 0.5) {
			value -= value * 0.5 * (goalScale - 0.5);
		} else if (goalScale < 0.5) {
			value +=  (1000.0 - value) * 0.5 * (0.5 - goalScale);
		}
		if (value < 0) {
			value = 0;
		} else if (value > 1000) {
			value = 1000;
		}
		result = value;
		return result;
	}

	public double getScoreWeightedAverage(int dayOfMonth) {
		double result;
		// A zero weight sum or an empty score map gives the neutral 500, which also avoids
		// dividing by zero.
		if (nation.getGoalWeightSum() == 0 || goalScores.keySet().size() == 0) {
			result = 500;
		} else {
			double sum = 0;
			for (Nation.Goal g : goalScores.keySet()) {
				sum += (getNormalizedWeightedScore(g, dayOfMonth)
						* nation.getGoals().get(g));
			}
			// The sum covers only goals that have scores, but it is divided by the nation's full
			// weight sum. With a weight sum of 1.0 and one goal of weight 0.6 scoring 700, the
			// result is 420.
			result = sum / nation.getGoalWeightSum();
		}
		// Add in faction missions...
		for (DescribedValue dv : getMissionScores().values()) {
			// Mission scores are added unweighted before the final clamp, so they can push the
			// total to either limit.
			result += dv.getValue();
		}
		// Adjust in cases where over or short
		if (result < 0) {
			result = 0;
		} else if (result > 1000) {
			result = 1000;
		}
		return result;
	}

	/**
	 * Get all mission scores recorded in the faction var table.
	 * 
	 * @return The map of mission ids to description+value of all mission scores.
	 */
	public Map<String, DescribedValue> getMissionScores() {
		Map<String, DescribedValue> result = new HashMap<String, DescribedValue>();
		// Keys are faction variables named missionscore_ followed by an id, skipping disabled
		// ones. The description comes from the matching missionname_ variable. For example,
		// missionscore_m7 = "25" with missionname_m7 = "Escort" yields m7 mapped to (25,
		// "Escort").
		for (String name : faction.getFactionVars().keySet()) {
			if (name.startsWith("missionscore_")
					&& !faction.isEventDisabled(name)) {
				String missionId = name.substring("missionscore_".length());
				String description = faction.getFactionVars().get(
						"missionname_" + missionId);
				if (description == null) {
					description = "[unnamed mission]";
				}
				// A score string that is not numeric makes Double.valueOf throw
				// NumberFormatException, which aborts the whole scan.
				double value = Double.valueOf(faction.getFactionVars().get(name));
				DescribedValue dv = new DescribedValue(value, description);
				result.put(missionId, dv);
			}
		}
		return result;
	}

	public Nation getNation() {
		return nation;
	}

	public Faction getFaction() {
		return faction;
	}

	public double getInfiltration() {
		return infiltration;
	}

	public void setInfiltration(double value) {
		// NaN becomes 0, and any other value is clamped to the range 0 to 1.
		if (Double.isNaN(value)) {
			value = 0.0;
		} else if (value > 1.0) {
			value = 1.0;
		} else if (value < 0) {
			value = 0;
		}
		infiltration = value;
	}

	public double getSatisfaction() {
		// For example, a stored 0.2 with a minimum of 0.3 reads as 0.3.
		if (satisfaction < minimumSatisfaction) {
			return minimumSatisfaction;
		}
		return satisfaction;
	}

	public void setSatisfaction(double value) {
		// NaN becomes the midpoint 0.5 here, unlike infiltration and hostility, where it becomes
		// 0.
		if (Double.isNaN(value)) {
			value = 0.5;
		} else if (value > 1.0) {
			value = 1.0;
		} else if (value < 0) {
			value = 0;
		}
		satisfaction = value;
	}

	public double getMinimumSatisfaction() {
		return minimumSatisfaction;
	}

	public void setMinimumSatisfaction(double minimumSatisfaction) {
		this.minimumSatisfaction = minimumSatisfaction;
	}

	public double getHostility() {
		return hostility;
	}

	public void setHostility(double value) {
		// NaN becomes 0, and any other value is clamped to the range 0 to 1.
		if (Double.isNaN(value)) {
			value = 0;
		} else if (value > 1.0) {
			value = 1.0;
		} else if (value < 0) {
			value = 0;
		}
		hostility = value;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	@Override
	public String getIdDomain() {
		return "diplomacy";
	}

	@Override
	protected void writeAllValues(Writer w) throws IOException {
		writeValue(w, "nation", nation.getId());
		writeValue(w, "faction", String.valueOf(faction.getId()));
		writeValue(w, "infiltration", String.valueOf(infiltration));
		// The stored satisfaction is written, not the value floored by getSatisfaction.
		writeValue(w, "satisfaction", String.valueOf(satisfaction));
		writeValue(w, "minimumSatisfaction",
				String.valueOf(minimumSatisfaction));
		writeValue(w, "hostility", String.valueOf(hostility));
		writeValue(w, "status", status.toString());
		// Scores are written in the hash map's iteration order, so the order of score elements is
		// unspecified.
		for (Nation.Goal goal : goalScores.keySet()) {
			double value = goalScores.get(goal);
			w.write("<score goal=\"");
			w.write(goal.toString());
			w.write("\"><value>");
			w.write(String.valueOf(value));
			w.write("</value></score>\n");
		}
		writeValue(w, "lastTotalScore", String.valueOf(lastTotalScore));
		for (Nation.Goal goal : lastGoalScores.keySet()) {
			double value = lastGoalScores.get(goal);
			w.write("<lastScore goal=\"");
			w.write(goal.toString());
			w.write("\"><value>");
			w.write(String.valueOf(value));
			w.write("</value></lastScore>\n");
		}
	}

	@Override
	public void writeData(Writer w) throws IOException {
		w.write("<offmapRelation>\n");
		writeAllValues(w);
		w.write("</offmapRelation>\n");
	}

	/**
	 * An immutable pairing of a mission score with its display description.
	 */
	public static class DescribedValue {
		public DescribedValue(double value, String description) {
			this.value = value;
			this.description = description;
		}

		private final double value;
		private final String description;

		public double getValue() {
			return value;
		}

		public String getDescription() {
			return description;
		}
	}
}
