/*
 * Builds the HTML description of a building type and shows it as a tooltip text area. The static
 * getHtml produces the text, either the short tooltip form or, with extraDetails, a longer form
 * listing placement rules and requirements. The public constructor always uses the short form, 400
 * pixels wide and as tall as its content needs.
 */
package com.torlelia.solarwar.gui;

import com.torlelia.solarwar.DefinitionLoader;
import com.torlelia.solarwar.SystemSettings;
import com.torlelia.solarwar.Util;
import com.torlelia.solarwar.gamedefs.BuildingType;
import com.torlelia.solarwar.gamedefs.Tech;
import com.torlelia.solarwar.gamestate.Building;
import com.torlelia.solarwar.gamestate.Faction;
import com.torlelia.solarwar.gamestate.Location;
import com.torlelia.solarwar.gamestate.Resource;
import com.torlelia.solarwar.gamestate.Unit;

import de.matthiasmann.twl.TextArea;
import de.matthiasmann.twl.textarea.HTMLTextAreaModel;

import java.util.List;

public class BuildingInfoTooltip extends TextArea {

	private final HTMLTextAreaModel tam;
	
	/**
	 * Shared setup: attaches the HTML model that the public constructor fills, with the default
	 * stylesheet and the tooltip theme.
	 */
	private BuildingInfoTooltip() {
		tam = new HTMLTextAreaModel();
		this.setModel(tam);
		setDefaultStyleSheet();
        setTheme("/tooltiptextarea");
	}
	
	public BuildingInfoTooltip(Faction faction, Location loc, BuildingType bt) {
		this();
		tam.setHtml(getHtml(faction, loc, bt, false));
		this.setSize(400, getPreferredHeight());
	}
	
	/**
	 * Upkeep is adjusted to the viewing faction and location. With no faction the raw upkeep is
	 * shown, and with no location only the faction's tech multiplier applies.
	 */
	public static String getHtml(Faction faction, Location loc, BuildingType bt, boolean extraDetails) {
		double localMultiplier = 1.0;
		if (faction != null) {
			localMultiplier = faction.getTechUpkeepMultiplier();
			if (loc != null) {
				// Multiplies in the upkeep multiplier of every building the faction owns at this
				// location. For example, a tech multiplier of 0.9 with buildings at 0.8 and 1.0
				// gives 0.72, so a base upkeep of 10 shows as 7.20.
				for (Unit u : loc.getStaticUnits()) {
					if (u.getOwner() == faction && u instanceof Building) {
						Building b = (Building) u;
						localMultiplier *= b.getType().getUpkeepMultiplier();
					}
				}				
			}
		}		
		StringBuilder sb = new StringBuilder();
		sb.append(bt.getName());
		sb.append("<br/><br/>Upkeep per day: ");
		// Reads upkeep from the null key of the upkeep map; when that entry is absent, 0 is shown
		// instead.
		Double upkeep = bt.getUpkeep().get(null);
		if (upkeep != null) {
			upkeep *= localMultiplier;
			sb.append(Util.df2.format(upkeep));
		} else {
			sb.append(Util.df2.format(0.0));
		}
		// Multiplied by 24 to give the per-day figure; when the result is zero, the production
		// line is left out.
		double prod = bt.getProductionOutput() * 24.0;
		if (prod != 0) {
			sb.append("<br/>Production per day: ");
			sb.append(Util.df2.format(prod));
		}
		sb.append("<br/>");
		List<String> bonuses = Building.getBuildingBonusListing(bt, true);
		for (String s : bonuses) {
			sb.append("<br/> - ");
			sb.append(s);
		}
		
		if (extraDetails) {
			// groundside
			boolean extraBreak = true;
			if (bt.getSpecials().contains("groundside")) {
				if (extraBreak) {
					sb.append("<br/>");
					extraBreak = false;
				}
				sb.append("<br/> - Can only be built at solid planets and moons");
			} else if (bt.getSpecials().contains("gasgiant")) {
				if (extraBreak) {
					sb.append("<br/>");
					extraBreak = false;
				}
				sb.append("<br/> - Can only be built at gas giants");				
			}
			
			// offworld
			if (bt.getSpecials().contains("offworld")) {
				if (extraBreak) {
					sb.append("<br/>");
					extraBreak = false;
				}
				sb.append("<br/> - Deployed to another location");
			}
			
			// maintype
			if (bt.getSpecials().contains("maintype")) {
				if (extraBreak) {
					sb.append("<br/>");
					extraBreak = false;
				}
				sb.append("<br/> - Primary base building");
			}
						
			// required local resources
			for (String resId : bt.getRequiredLocal()) {
				// valueOf throws IllegalArgumentException when a required resource id does not
				// match a Resource.Type constant name. These entries add no blank line of their
				// own.
				Resource.Type resType = Resource.Type.valueOf(resId);
				sb.append("<br/> - Requires local resource: " + resType.getLabel());
			}
			// required techs
			extraBreak = true;
			for (String techId : bt.getRequiredTechs()) {
				if (extraBreak) {
					sb.append("<br/>");
					extraBreak = false;
				}
				Tech t = DefinitionLoader.getInstance().getTech(techId);
				// An unknown tech id is shown as impossible to research. The raw id is added only
				// when developer settings are enabled.
				if (t != null) {
					sb.append("<br/> - Requires technology: " + t.getName());
				} else {
					sb.append("<br/> - Can not be researched");
					if (SystemSettings.isDevEnable()) {
						sb.append(" (" + techId + ")");
					}
				}
			}
			
			// Required buildings
			extraBreak = true;
			for (String buildId : bt.getRequiredBuildings()) {
				if (extraBreak) {
					sb.append("<br/>");
					extraBreak = false;
				}
				// An unknown building id is shown as unbuildable, with the id in developer mode,
				// in the same way as for techs.
				BuildingType reqBt = DefinitionLoader.getInstance().getBuildings().get(buildId);
				if (reqBt != null) {
					sb.append("<br/> - Requires existing building: " + reqBt.getName());
				} else {
					sb.append("<br/> - Can not be built by any colonies");
					if (SystemSettings.isDevEnable()) {
						sb.append(" (" + buildId + ")");
					}
				}
			}
			// earth-no-reqs?
			if (bt.getSpecials().contains("earthnoreqs")) {
				if (extraBreak) {
					sb.append("<br/>");
					extraBreak = false;
				}
				sb.append("<br/> - Can be built at Earth once researched, ignoring building requirements");
			}
		}
		
		
		return sb.toString();
	}
}
