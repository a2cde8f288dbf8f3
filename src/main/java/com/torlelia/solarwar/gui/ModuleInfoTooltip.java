/*
 * Builds HTML descriptions of ship modules and submodule definitions, and shows a module's
 * description in a tooltip text area. The private constructor attaches an HTML model and the
 * tooltip theme. The public constructor then fills that model from getHtml and sizes the widget.
 * getHtml and getSubModHtml both append lines to a StringBuilder, separated by <br/> tags, and
 * look definitions up through the DefinitionLoader singleton. Both end with the definition's info
 * text and its required technologies, written by listTechs. getRangeDissipationInfo and
 * getAccuracyInfo turn raw weapon numbers into star ratings for the weapon section.
 */
package com.torlelia.solarwar.gui;

import com.torlelia.solarwar.DefinitionLoader;
import com.torlelia.solarwar.SystemSettings;
import com.torlelia.solarwar.Util;
import com.torlelia.solarwar.gamedefs.ModuleDefinition;
import com.torlelia.solarwar.gamedefs.Tech;
import com.torlelia.solarwar.gamestate.modules.Armor;
import com.torlelia.solarwar.gamestate.modules.Launcher;
import com.torlelia.solarwar.gamestate.modules.Module;
import com.torlelia.solarwar.gamestate.modules.Shield;
import com.torlelia.solarwar.gamestate.modules.Warhead;
import com.torlelia.solarwar.gamestate.modules.Weapon;

import de.matthiasmann.twl.TextArea;
import de.matthiasmann.twl.textarea.HTMLTextAreaModel;

import java.text.DecimalFormat;
import java.util.List;

public class ModuleInfoTooltip extends TextArea {
	
	/**
	 * Kept as a field so the public constructor can set HTML on the model that the private
	 * constructor has already attached.
	 */
	private final HTMLTextAreaModel tam;
	
	/**
	 * Shared setup; it creates the model, so it has to run before any setHtml call.
	 */
	private ModuleInfoTooltip() {
		tam = new HTMLTextAreaModel();
		setModel(tam);
		setDefaultStyleSheet();
		setTheme("/tooltiptextarea");
	}
	
	public ModuleInfoTooltip(Module m) {
		this();
		tam.setHtml(getHtml(m));
		
		// Sizing happens after the HTML is set, so the preferred height reflects the content; the
		// width stays fixed at 400.
		setSize(400, getPreferredHeight());
	}
	
	/**
	 * Writes the common stats first: name, HP, mass, power, heat, failure risk and modifications.
	 * At most one type-specific section follows, then sensor stats, dev flags, info text and
	 * techs.
	 */
	public static String getHtml(Module m){
        String html = "";
        // The definition is looked up by the module's id and read only at the end, for its info
        // text and technology list.
        ModuleDefinition mainMd = DefinitionLoader.getInstance().getModuleDefinition(m.getDefId());
        StringBuilder sb = new StringBuilder();
        sb.append(m.getName());
        if(!m.getOnline()){ sb.append(" (offline)"); }
        
        // Picks the formatter by maximum HP: below 10 uses Util.df2, 10 up to just under 100 uses
        // Util.df1, and 100 or more uses Util.df0. For example, a maximum of 50 takes df1. Current
        // and maximum HP share the chosen formatter.
        DecimalFormat hpFormatter = Util.df0;
        if(m.getMaximumHP() < 10){
        	hpFormatter = Util.df2;
        }else if(m.getMaximumHP() < 100){
        	hpFormatter = Util.df1;
        }
        
        sb.append("<br/><br/>HP: ");
        sb.append(hpFormatter.format(m.getCurrentHP())); sb.append(" / "); sb.append(hpFormatter.format(m.getMaximumHP()));
        // Only an exact zero counts as destroyed.
        if(m.getCurrentHP() == 0){ sb.append(" (destroyed)"); }
        
        sb.append("<br/>Mass: "); sb.append(Util.df1.format(m.getMass())); sb.append(" tons");
        sb.append("<br/>");
        
        // Zero or negative onlined power means consumption and positive means generation; the sign
        // is dropped when printing, so -3 reads as "Power consumed: " followed by 3.
        if(m.getOnlinedPower() <= 0){
        	sb.append("Power consumed: ");
        }else{
        	sb.append("Power generated: ");
        }
        sb.append(Util.df1.format(Math.abs(m.getOnlinedPower()))); sb.append(" MW");
        // An offline generator is marked as producing only when online. An offline consumer with
        // zero warmup time gets the longer note instead.
        if(!m.getOnline() && m.getOnlinedPower() > 0){ sb.append(" (when online)"); }
        else if(!m.getOnline() && m.getWarmupTime() == 0L){ sb.append(" (when online or in warmup)"); }
        
        // Heat follows the same sign rule, except that zero is reported as generated.
        if(m.getHeat() >= 0){
        	sb.append("<br/>Heat generated: ");
        }else{
        	sb.append("<br/>Heat dissipated: ");
        }
        sb.append(Util.df1.format(Math.abs(m.getHeat()))); sb.append(" MMBTU/h");
        
        // Critical is a fraction, shown as a percentage: 0.05 prints as 5.0 with a % chance.
        if(m.getCritical() > 0.0){
        	sb.append("<br/>Ship destruction on module failure: ");
        	sb.append(Util.df1.format(m.getCritical()*100.0)); sb.append("% chance");
        }
        
        if(m.getSubMods().size() > 0){
            sb.append("<br/><br/>Modifications: <br/>");
            // The flag puts a break between names but not before the first one.
            boolean first = true;
            for(ModuleDefinition md : m.getSubMods()){
                if(!first){ sb.append("<br/>"); }
                first = false;
                sb.append(md.getName());
                if(md.getInfo() != null){ sb.append(" ("); sb.append(md.getInfo()); sb.append(")"); }
            }
        }
        if(SystemSettings.isDevEnable()){
        	sb.append("<br/>(dev) Total cost: "); sb.append(Util.df2.format(m.getModuleCost()));
        }
        // These branches form an else-if chain, so at most one section is written, tried in this
        // order: Launcher, Weapon, Shield, Armor, then the FTL type.
        if (m instanceof Launcher) {
        	Launcher l = (Launcher) m;
        	sb.append("<br/>");
        	
        	// Crew capacity appears only for a shuttle bay that currently has a warhead.
        	if(l.isShuttleBay()){
        		Warhead warhead = l.getWarhead();
        		if (warhead != null) {
            		int capacity = warhead.getShuttleCapacity();
            		sb.append("<br/>Boarding crew capacity: " + capacity + " per shuttle");
        		}
        	}
        	
        	sb.append("<br/>Missile speed: "); sb.append(Util.df1.format(l.getMissileThrust()));
        	sb.append("<br/>Missile evasion chance: "); sb.append(Util.df1.format(l.getMissileEvasion()*100.0)); sb.append("%");
        	
        	sb.append("<br/>Shots per turn: "); sb.append(Util.df0.format(l.getMaxTurnUse()));
        	if(l.isInstantMissileMove()){ sb.append("<br/>Launched missiles make their first move instantly"); } 
        } 
        else if (m instanceof Weapon) {
        	Weapon w = (Weapon) m;
        	// These special-feature strings switch off parts of the weapon section below.
        	boolean bossGun = w.getModuleDefinition().getSpecialFeatures().contains("bossgun1");
        	boolean bossAoe = w.getModuleDefinition().getSpecialFeatures().contains("bossaoe");
        	boolean bossHeat = w.getModuleDefinition().getSpecialFeatures().contains("bossHeatShare");
        	boolean bossHack = w.getModuleDefinition().getSpecialFeatures().contains("bosshack1");
        	boolean shuttleAmmo = w.getModuleDefinition().getSpecialFeatures().contains("shuttle");
        	
        	// Shuttle ammo shows crew capacity in place of damage; the heat-share and hack
        	// features show neither.
        	if(shuttleAmmo)sb.append("<br/><br/>Boarding crew capacity: " + w.getModuleDefinition().getShuttleCapacity());
        	else if(!bossHeat && !bossHack){
	        	sb.append("<br/><br/>Point-blank damage: "); sb.append(Util.df1.format(w.getBaseDamage()));
        	}
        	// Any of the four boss flags hides the whole stat block. Shuttle ammo hides only
        	// accuracy and range, and keeps the shield, shots and ammo lines.
        	if(!bossGun && !bossAoe && !bossHeat && !bossHack){
        		if(!shuttleAmmo){
        			sb.append("<br/>Base accuracy: "); sb.append(Util.df1.format(w.getBaseAccuracy()*100.0)); sb.append("%");
		        	sb.append("<br/>Damage falloff at range: "); double rd = w.getRangeDissipation();
		        	sb.append(getRangeDissipationInfo(rd));
		        	sb.append("<br/>Accuracy at range: "); double acc = w.getAccurateRange();
		        	sb.append(getAccuracyInfo(acc));
        		}
	        	double shc = w.getShieldChance();
	        	// Shield chance has three readings. A value in (0, 1] is a probability, so 0.25
	        	// shows 25.0%. Above 1 it is a disruption multiplier, so 1.5 shows 1.5x. Zero or
	        	// below means shields cannot stop the shot.
	        	if(shc > 0.0 && shc <= 1.0){
	        		sb.append("<br/>Base chance to be stopped by shields: "); sb.append(Util.df1.format(shc*100.0)); sb.append("%");
	        	}else if(shc > 1.0){
	        		sb.append("<br/>Shield disruption: "); sb.append(Util.df1.format(shc)); sb.append("x");
	        	}else{
	        		sb.append("<br/>Can not be stopped by shields");
	        	}
	        	sb.append("<br/>Shots per turn: "); sb.append(Util.df0.format(w.getMaxTurnUse()));
	        	// Ammo capacity is listed only when it is positive.
	        	if (w.getMaxAmmo() > 0L) { sb.append("<br/>Ammo capacity: "); sb.append(Util.df0.format(w.getMaxAmmo())); }
	        	if (w.getArmorBonus() != 0.0) {
	        		sb.append("<br/>Damages armor as if the shot were "); sb.append(Util.df1.format(w.getArmorBonus()*100.0)); sb.append("% more powerful");
	        	}
	        	if (w.getArmorBypass() != 0.0) {
	        		sb.append("<br/>"); sb.append(Util.df1.format(w.getArmorBypass()*100.0)); sb.append("% of damage bypasses armor");
	        	}
        	}
        }else if(m instanceof Shield){
        	Shield s = (Shield) m;
        	sb.append("<br/><br/>Maximum shield chance: "); sb.append(Util.df1.format(s.getMaxBaseChance()*100.0)); sb.append("%");
        	sb.append("<br/>Depletion per shot: "); sb.append(Util.df1.format(s.getDepleteRate()*100.0)); sb.append("%");
        	sb.append("<br/>Recharge per turn: "); sb.append(Util.df1.format(s.getRechargeRate()*100.0)); sb.append("%");
        	// Refraction is scaled by the maximum shield chance: 0.5 refraction with 0.8 maximum
        	// chance shows 40.0%.
        	sb.append("<br/>Beam refraction at maximum charge: "); sb.append(Util.df1.format(s.getBeamRefraction()*s.getMaxBaseChance()*100.0)); sb.append("%");
        }else if(m instanceof Armor){
        	Armor ar = (Armor) m;
        	sb.append("<br/><br/>"); sb.append(Util.df0.format(ar.getStrength()*100.0)); sb.append("% as damage resistant as steel");
        	// Equivalent resistance is thickness times strength; for example, 100 thickness at 0.5
        	// strength gives 50mm.
        	sb.append("<br/>"); sb.append(Util.df0.format(ar.getThickness()*ar.getStrength())); sb.append("mm equiv resistance");
        }else if(m.getType() == Module.Type.FTL){
        	sb.append("<br/><br/>Warp capacity: "); sb.append(Util.df1.format(m.getCurrentTransportCapacity(null))); sb.append("t");
        	if(SystemSettings.isDevEnable()){
        		sb.append("<br/>(dev) Transport reduction threshold: "); sb.append(Util.df1.format(m.getTransportReductionThreshold()*100.0)); sb.append("%");
        	}
        }
        
        // The flag adds one extra blank line before the first non-zero stat of the three, and none
        // when all three are zero.
        boolean firstSensorStat = true;
        if(m.getGlobalBaseAccuracy() != 0.0){
        	if(firstSensorStat){ sb.append("<br/>"); firstSensorStat = false; }
        	sb.append("<br/>Ship accuracy: " + Util.df0.format(m.getGlobalBaseAccuracy()*100.0) + "%");
        }
        if(m.getGlobalBaseEvasion() != 0.0){
        	if(firstSensorStat){ sb.append("<br/>"); firstSensorStat = false; }
        	sb.append("<br/>Ship evasion: " + Util.df0.format(m.getGlobalBaseEvasion()*100.0) + "%");
        }
        if(m.getSensorStrength() != 0.0){
        	if(firstSensorStat){ sb.append("<br/>"); firstSensorStat = false; }
        	sb.append("<br/>Scan strength: " + Util.df0.format(m.getSensorStrength()*100.0) + "%");
        }
        
        // This sits outside the type chain, so the dev flags appear for every Weapon, including
        // boss weapons whose stat block was hidden.
        if(SystemSettings.isDevEnable() && m instanceof Weapon){
        	Weapon w = (Weapon) m;
        	sb.append("<br/>(dev) Defensive autofire: "); sb.append(String.valueOf(w.isDefensiveAutofire()));
        	sb.append("<br/>(dev) PD capable: "); sb.append(String.valueOf(w.isPointDefenseCapable()));
        }
        
        // Definition info and tech requirements always come last.
        if(mainMd.getInfo() != null){ sb.append("<br/><br/>"); sb.append(mainMd.getInfo()); }
        listTechs(sb, mainMd);
        
        html = sb.toString();
		return html;
	}
	
	/**
	 * Adds nothing for an empty requirement list; otherwise it adds a blank line and then one line
	 * per requirement. Ids with no Tech from the loader are skipped without notice, so the blank
	 * line can appear with no entries under it.
	 */
	private static void listTechs(StringBuilder sb, ModuleDefinition md){
		if(!md.getRequires().isEmpty()){
			sb.append("<br/><br/>");
			for(String s : md.getRequires()){
				Tech tech = DefinitionLoader.getInstance().getTech(s);
				if(tech != null){
					sb.append(" - Requires technology: ");
					sb.append(tech.getName());
					sb.append("<br/>");
				}
			}
		}
	}
	
	/**
	 * Throws for any definition that is not a submodule. Each effect line appears only when its
	 * value differs from its neutral value: 1.0 for multipliers, 0.0 for additive or set values,
	 * and 1 for the ammo multiplier.
	 */
	public static String getSubModHtml(ModuleDefinition md){
		StringBuilder sb = new StringBuilder();
		if(!md.isSubModule()){
			throw new RuntimeException("Not a submod: " + md.getId());
		}
		
		sb.append(md.getName()); sb.append("<br/>");
		if(md.getVentMultiplier() != 0.0){
			sb.append("<br/>Sets structure heat venting efficiency to "); 
			sb.append(Util.df0.format(md.getVentMultiplier()*100.0)); sb.append("%");
		}
		if(md.getHpFactor() != 1.0){ sb.append("<br/>Module HP multiplied by "); sb.append(Util.df2.format(md.getHpFactor())); }
		if(md.getShipRangeMultiplier() != 1.0){ sb.append("<br/>Ship range multiplied by "); sb.append(Util.df1.format(md.getShipRangeMultiplier())); }
		if(md.getHeatCapMultiplier() != 1.0){ sb.append("<br/>Ship heat capacity multiplied by "); sb.append(Util.df1.format(md.getHeatCapMultiplier())); }
		if(md.getRepairCostMultiplier() != 1.0){ sb.append("<br/>Ship repair costs multiplied by "); sb.append(Util.df1.format(md.getRepairCostMultiplier())); }
		if(md.getShipMinPower() != 1.0){
			sb.append("<br/>Ship minimum power requirement adjusted by ");
			sb.append(Util.df1.format(md.getShipMinPower()*100.0)); sb.append("% of the power balance of this module");
		}
		
		// Mass is a multiplier shown as a percentage of the base: 0.8 prints 80.0%.
		if(md.getMass() != 1.0){ sb.append("<br/>Module mass: "); sb.append(Util.df1.format(md.getMass()*100.0)); sb.append("%"); }
		if(md.getTypeObject() == Module.Type.POWER){
			// Power output combines the power factor with the mass multiplier. For example, a
			// factor of 1.25 with 0.8 mass gives exactly 1.0, so the line is hidden. Weapons show
			// the factor alone.
			if(md.getPowerFactor() * md.getMass() != 1.0){
				sb.append("<br/>Power output: "); sb.append(Util.df1.format(md.getPowerFactor() * md.getMass() * 100.0)); sb.append("%");
			}
		}else if(md.getTypeObject() == Module.Type.WEAPON){
			if(md.getPowerFactor() != 1.0){
				sb.append("<br/>Power consumption: "); sb.append(Util.df1.format(md.getPowerFactor() * 100.0)); sb.append("%");
			}
		}
		if(md.getCritical() != 0.0){ sb.append("<br/>Chance for ship destruction on module failure: ");
			sb.append(Util.df1.format(md.getCritical()*100.0)); sb.append("%");
		}
		if(md.getMaxAmmo() != 1L){ sb.append("<br/>Maximum ammunition for weapon multiplied by "); sb.append(String.valueOf(md.getMaxAmmo())); }
		if(md.getBaseDamage() != 1.0){ sb.append("<br/>Base damage: "); sb.append(Util.df1.format(md.getBaseDamage()*100.0)); sb.append("%"); }
		if(md.getBaseAccuracy() != 0.0){ sb.append("<br/>Base accuracy: "); sb.append(Util.df0pm.format(md.getBaseAccuracy()*100.0)); sb.append("%"); }
		if(md.getMaxTurnUse() != 1.0){ sb.append("<br/>Shots per turn: x"); sb.append(Util.df1.format(md.getMaxTurnUse())); }
		if(md.getArc() != 0.0){ sb.append("<br/>Sets weapon arc to "); sb.append(Util.df0.format(md.getArc())); sb.append(" degrees"); }
		
		if(md.getMissileThrust() != 1.0){ sb.append("<br/>Missile velocity "); sb.append(Util.df1.format(md.getMissileThrust()*100.0)); sb.append("%"); }
		if(md.getMissileEvasion() != 0.0){ sb.append("<br/>Missile evasion "); sb.append(Util.df0pm.format(md.getMissileEvasion()*100.0)); sb.append("%"); }
	
		if(md.getArmorBonus() != 0.0){
    		sb.append("<br/>Damages armor as if the shot were "); sb.append(Util.df1.format(md.getArmorBonus()*100.0)); sb.append("% more powerful");
    	}

		if(md.getSpecialFeatures().contains("armor360")) sb.append("<br/>Negates side and rear armor weakness");
		if(md.getSpecialFeatures().contains("freeCrew")) sb.append("<br/>Launching shuttles does not deplete crew");

		if(md.getSpecialFeatures().contains("instantMissileMove")) sb.append("<br/>Launched missiles make their first move instantly");
		if(md.getSpecialFeatures().contains("fof")) sb.append("<br/>Allows missiles to be retargeted in flight");
		
		boolean doExtraBreak = true;
		// Lists the parent definitions this submodule can be applied to, skipping hidden ones,
		// other submodules and warheads. A parent matches if any of its sub-links equals this
		// submodule's id or also appears in this submodule's own sub-links. The heading is written
		// once, before the first match.
		for(ModuleDefinition parentDef : DefinitionLoader.getInstance().getModuleDefinitions()){
			if(parentDef.isHideFromDatabase() || parentDef.isSubModule() || parentDef.getSpecialFeatures().contains("warhead")) continue;
			List<String> parentLinks = parentDef.getSubLinks();
			List<String> childLinks = md.getSubLinks();
			
			boolean valid = false;
			for(String link : parentLinks){
				if(link.equals(md.getId()) || childLinks.contains(link)){
					valid = true;
					break;
				}
			}
			
			if(valid){
				if(doExtraBreak){
					sb.append("<br/><br/>Can be applied to:");
					doExtraBreak = false;
				}
				sb.append("<br/> - "); sb.append(parentDef.getName());
			}
		}
		
		if(md.getInfo() != null){ sb.append("<br/><br/>"); sb.append(md.getInfo()); }
		listTechs(sb, md);
		
		return sb.toString();
	}
	
	public static String getRangeDissipationInfo(double rd){
		// Thresholds: above 1000 is None, above 8 up to 1000 is Slight, above 5 up to 8 is Medium,
		// and 5 or less is Severe. For example, 6 gives Medium.
		if(rd > 1000.0){ return "None (****)"; }
		if(rd > 8.0){ return "Slight (***)"; }
		if(rd > 5.0){ return "Medium (**)"; }
		return "Severe (*)";
	}
	
	public static String getAccuracyInfo(double accRange){
		// Below 6 is Very low, 6 up to just under 10 is Low, 10 up to just under 20 is Good, and
		// 20 or more is Excellent.
		if(accRange < 6.0){
			return "Very low (*)";
		}else if(accRange < 10.0){
			return "Low (**)";
		}else if(accRange < 20.0){
			return "Good (***)";
		}else{
			return "Excellent (****)";
		}
	}
	
	public static String getOverallRangeInfo(double rd, double acc){
		// Example: rd 10 and acc 2 give 1 - 0.1 - 0.132 = 0.768, which is Close range. An rd of 0
		// makes 1.0/rd infinite, so the total becomes negative infinity and the result is Very
		// close range.
		double total = 1.0 - (1.0/rd)*1.0 - acc*0.066;
		
		if(total < 0.7){
			return "Very close range";
		}else if(total < 0.8){
			return "Close range";
		}else{
			return "Long range";
		}
	}
	
}
