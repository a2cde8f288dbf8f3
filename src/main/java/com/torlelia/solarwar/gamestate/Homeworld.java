/*
 * Models a faction's homeworld as a fixed, hidden unit whose production, extraction and saved
 * values come from its owning faction and the world's difficulty. The constructor names the unit
 * after the owner and sets the inherited flags, so the owner must be non-null. Most overrides
 * return constants; the computed ones are hourly production, the extraction share over offmap
 * relations, and battle and building rules read from faction variables and building specials.
 */
package com.torlelia.solarwar.gamestate;

import com.torlelia.solarwar.gamedefs.BuildingType;

import java.io.IOException;
import java.io.Writer;
import java.util.LinkedList;
import java.util.List;

public class Homeworld extends SimpleUnit {
	/**
	 * One list shared by every homeworld and returned as is by getProductionTypes, so a change to
	 * it affects all instances.
	 */
	private static final List<Ship.Type> types = new LinkedList<Ship.Type>();
	
	static {
		types.add(Ship.Type.F);
		types.add(Ship.Type.K);
	}
	
	/**
	 * Starts at 10.0 for each new homeworld and is saved under "bonusBudget".
	 */
	private double bonusBudget = 10.0;

    public Homeworld(World world, Faction owner) {
        super(world, owner.getName()+" Homeworld");
        setOwner(owner);
        visible = false;
        globalCrewPool = true;
        staticUnit = true;
    }

    @Override
    protected void writeAllValues(Writer w) throws IOException {
        writeValue(w, "class", "homeworld");
        writeValue(w, "owner", String.valueOf(getOwner().getId()));
        writeValue(w, "bonusBudget", String.valueOf(getBonusBudget()));
    }

    @Override
    public double getHourlyProductionOutput() {
    	// Uses the effective production budget, while the planned variant below uses the plain
    	// budget; both divide by 24, so a budget of 240 with multiplier 1 gives 10 per hour.
    	return getOwner().getEffBudget(Faction.Budget.PRODUCTION)
    			*world.getDifficulty().getProductionSpeedMultiplier(getOwner().isAIControlled())/24;
    }

    @Override
    public double getPlannedHourlyProductionOutput() {
    	return getOwner().getBudget(Faction.Budget.PRODUCTION)
    			*world.getDifficulty().getProductionSpeedMultiplier(getOwner().isAIControlled())/24;
    }

    @Override
    public double getExtractionRate() {
        // share of the theoretical daily GDP of all offmap nations that is actually extracted
        double total = 0, tot0 = 0;
        for (OffmapRelation or : getOwner().getOffmaps().values()) {
        	double daily = or.getNation().getGdp() / 365.0;
        	double mult = or.getStatus().getGDPMultiplier();
        	tot0 += daily;
        	total += daily * mult;
        }
        // Example: daily GDPs 1 and 2 with multipliers 1.0 and 0.5 give 2/3. With no offmaps, 0/0
        // is NaN, which fails the test below and becomes 0.01.
        double result = total/tot0;
        if (!(result >= 0.01))
        	result = 0.01;
        else if (result > 1.0)
        	result = 1.0;
        return result;
    }
    
    @Override
	public double getResupplyRate() {
		return 1.0;
	}
    
    @Override
	public double getRepairRate() {
		return 5.0;
	}

    @Override
    public double getBonusBudget() {
        return bonusBudget;
    }

    public void setBonusBudget(double bonusBudget) {
        this.bonusBudget = bonusBudget;
    }

    @Override
    public List<Ship.Type> getProductionTypes() {
        return types;
    }

    @Override
    public double getTacticalScanStrength() {
        return 25000;
    }

    @Override
    public double getLongRangeSensorStrength() {
        return 4;
    }
    
    @Override
    public boolean canFight() {
    	return false;
    }
    
    @Override
    public boolean showInBuildManager() {
    	return true;
    }
    
    @Override
    public boolean isFactionHomeUnit() {
    	return true;
    }
    
    @Override
    public boolean isUnitRecycler() {
    	return true;
    }
    
    @Override
    public boolean isIgnoreForBattle() {
    	String s = getOwner().getFactionVars().get("earth-bombardment");
    	// A value that is not an integer makes Integer.valueOf throw NumberFormatException; any
    	// positive value keeps the homeworld out of battle.
    	if (s != null && Integer.valueOf(s) > 0)
    		return true;
    	return false;
    }
    
    @Override
    public boolean blocksBuilding(BuildingType bt) {
    	if (bt.getSpecials().contains("earthenable"))
    		return false;
    	return true;
    }
    
    @Override
    public boolean fulfillsRequirementsForBuilding(BuildingType bt) {
    	if (bt.getSpecials().contains("earthnoreqs"))
    		return true;
    	return false;
    }

	@Override
	public String getUnitClass() {
		return "homeworld";
	}
}
