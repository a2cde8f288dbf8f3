/*
 * Holds one research definition: its id and optional display name, tech level, grid position,
 * lists of required, enabled and obsoleted ids, flags, and a map of numeric modifiers keyed by the
 * MODIFIER_ constants. Labels, report text and cost are all derived on demand from these fields.
 * Report text is built once per format and then cached, so it reflects the report that was set
 * before the first getReportText call. Cost depends on the tech level and on whether enable names
 * a hull type from Ship.Type.
 */
package com.torlelia.solarwar.gamedefs;

import com.torlelia.solarwar.Util;
import com.torlelia.solarwar.gamestate.Ship;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Tech {

	/**
	 * Keys for the modifiers map; the prefix constants are joined with further text to form longer
	 * keys.
	 */
	public static final String MODIFIER_RANKBOOST = "RANKBOOST";
	public static final String MODIFIER_OFFICERQUALITYBOOST = "OFFICERQUALITYBOOST";

	public static final String MODIFIER_WARPSPEED = "WARPSPEED";
	public static final String MODIFIER_UPKEEP = "UPKEEPMULTIPLIER";
	public static final String MODIFIER_CREWRECRUIT = "CREWRECRUITMULTIPLIER";
	public static final String MODIFIER_CREWMORALE = "CREWMORALEBONUS";
	public static final String MODIFIER_RESEARCH = "RESEARCHSPEED";
	public static final String MODIFIER_PRODUCTION = "PRODUCTIONOUTPUT";
	public static final String MODIFIER_RESOURCE_PREFIX = "RES_";
	public static final String MODIFIER_NOLAUNCHER = "NOLAUNCHER";
	public static final String MODIFIER_AIRESEARCHHINT = "AI_RESEARCHHINT";
	public static final String MODIFIER_BOARDING = "BOARDINGBONUS";
	public static final String MODIFIER_RECLAIM_HOME_ALL = "RECLAIM_HOME_ALL";
	public static final String MODIFIER_RECLAIM_AWAY_ALL = "RECLAIM_AWAY_ALL";
	/**
	 * Evaluates to "RECLAIM_HOME_RES_", and the away variant below to "RECLAIM_AWAY_RES_"; both
	 * serve only as prefixes for longer modifier keys.
	 */
	public static final String MODIFIER_RECLAIM_HOME_PREFIX = "RECLAIM_HOME_"
			+ MODIFIER_RESOURCE_PREFIX;
	public static final String MODIFIER_RECLAIM_AWAY_PREFIX = "RECLAIM_AWAY_"
			+ MODIFIER_RESOURCE_PREFIX;

	private String id = "undefined";
	private String name = null;
	private int tl = 0;
	/**
	 * Grid position, -1 until set; the report header prints each value plus one, so an unset
	 * position shows as 0.
	 */
	private int x = -1;
	private int y = -1;

	private List<String> requires = new LinkedList<String>();
	private List<String> enable = new LinkedList<String>();
	private List<String> obsolete = new LinkedList<String>();

	private boolean event;

	private String description = "No description";

	private String report = null;

	/**
	 * Filled lazily by the getReportText methods and never cleared by setReport, so a later
	 * setReport does not change text that is already cached.
	 */
	private String reportTextCacheHtml = null;
	private String reportTextCachePlain = null;

	private Map<String, Double> modifiers = new HashMap<String, Double>();

	private boolean hidden = false;
	private boolean hiddenName = false;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Falls back to the id when no name was set.
	 */
	public String getName() {
		if (name == null) {
			return id;
		}
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLabel() {
		if (!isEvent()) {
			return getName();
		} else {
			return "Event: " + getName();
		}
	}

	/**
	 * Masks the name but keeps the event prefix, so a hidden event still reads as an event.
	 */
	public String getHiddenLabel() {
		if (!isEvent()) {
			return "???";
		} else {
			return "Event: ???";
		}
	}

	public int getTl() {
		return tl;
	}

	public void setTl(int tl) {
		this.tl = tl;
	}

	public List<String> getRequires() {
		return requires;
	}

	public void addRequires(String req) {
		requires.add(req);
	}

	public List<String> getEnable() {
		return enable;
	}

	public void addEnable(String e) {
		enable.add(e);
	}

	public List<String> getObsolete() {
		return obsolete;
	}

	public void addObsolete(String o) {
		obsolete.add(o);
	}

	/**
	 * True only if enable contains the string form of a Ship.Type whose showAsHullTech is true; an
	 * empty enable list returns false at once.
	 */
	public boolean isHullTech() {
		if (enable.size() == 0)
			return false;
		for (Ship.Type type : Ship.Type.values()) {
			if (type.showAsHullTech()) {
				if (enable.contains(type.toString())) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean isEvent() {
		return event;
	}

	public void setEvent(boolean event) {
		this.event = event;
	}

	public int getX() {
		return x;
	}

	public void setX(int x) {
		this.x = x;
	}

	public int getY() {
		return y;
	}

	public void setY(int y) {
		this.y = y;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getReport() {
		return report;
	}

	public void setReport(String report) {
		this.report = report;
	}

	/**
	 * The header takes the form " ### RESEARCH SUMMARY REPORT X<tl>/<x+1>/<y+1> ###", so tl 3 at x
	 * 0, y 4 gives X3/1/5. The body passes through Util.textContentCleanUp with the same html flag
	 * and is framed by <br/><br/> or two newlines.
	 */
	private String buildReportText(boolean html) {
		StringBuilder sb = new StringBuilder();
		sb.append(" ### RESEARCH SUMMARY REPORT ");
		sb.append("X");
		sb.append(String.valueOf(getTl()));
		sb.append("/");
		sb.append(String.valueOf(getX() + 1));
		sb.append("/");
		sb.append(String.valueOf(getY() + 1));
		sb.append(" ###");

		if (html)
			sb.append("<br/><br/>");
		else
			sb.append("\n\n");

		sb.append(Util.textContentCleanUp(report, html));

		if (html)
			sb.append("<br/><br/>");
		else
			sb.append("\n\n");

		sb.append(" ### END REPORT ###");
		return sb.toString();
	}

	public String getReportTextHtml() {
		// A null report caches an empty string, and that empty result stays cached even if a
		// report is set later.
		if (reportTextCacheHtml == null) {
			if (report == null) {
				reportTextCacheHtml = "";
			} else {
				reportTextCacheHtml = buildReportText(true);
			}
		}
		return reportTextCacheHtml;
	}

	public String getReportTextPlain() {
		if (reportTextCachePlain == null) {
			if (report == null) {
				reportTextCachePlain = "";
			} else {
				reportTextCachePlain = buildReportText(false);
			}
		}
		return reportTextCachePlain;
	}

	public boolean isHidden() {
		return hidden;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public boolean isHiddenName() {
		return hiddenName;
	}

	public void setHiddenName(boolean hiddenName) {
		this.hiddenName = hiddenName;
	}

	public double getCost() {
		// grows by a factor of 1.68 per tech level, hull techs cost half again as much
		double cost = (Math.pow(1.68, getTl() - 1) * 17250);
		// Tracing the formula: tl 1 gives a base of 17250, and tl 2 gives 17250*1.68 = 28980. A
		// hull tech at tl 2 therefore costs 43470.
		if (isHullTech()) {
			cost *= 1.5;
		}
		// Floor of 10; it is reached only for tech levels far below 1, because the base shrinks by
		// a factor of 1.68 for each level under 1.
		if (cost <= 10) {
			cost = 10;
		}
		return cost;
	}

	/**
	 * Replaces any earlier value stored under the same key.
	 */
	public void addModifier(String type, double value) {
		modifiers.put(type, value);
	}

	/**
	 * Missing keys read as 0.0, so use hasModifier to tell an absent modifier from a stored zero.
	 */
	public Double getModifier(String type) {
		Double value = modifiers.get(type);
		if (value == null) {
			return 0.0;
		} else {
			return value;
		}
	}

	public boolean hasModifier(String type) {
		return modifiers.get(type) != null;
	}

	/**
	 * Returns the map's live key set, so removals made through it also change this tech.
	 */
	public Set<String> getModifierNames() {
		return modifiers.keySet();
	}

	/**
	 * Formats as id#label, so an event tech gives id#Event: name.
	 */
	public String toString() {
		return getId() + "#" + getLabel();
	}
}
