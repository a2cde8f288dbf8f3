package com.torlelia.solarwar.gamestate.modules;

import com.torlelia.solarwar.gamestate.Ship;
import com.torlelia.solarwar.gamestate.World;

import java.io.IOException;
import java.io.Writer;

/** The structure of the ship.  It keeps track of heat based on the
 * ship's mass.
 */
public class Structure extends Module {
    
    // If class ship is not null, our mass is the base mass of the ship.
    // Otherwise our mass is fixedStructureMass.
    protected Ship ship;
    
    
    protected double fixedStructureMass = 1.0;
    protected double fixedVentRate = 1.0;
    
    protected double ventMultiplier = 0;
    protected double heatCapMultiplier = 1;
    protected double rangeMultiplier = 1;
    protected double repairCostMultiplier = 1;
    
    
    /** Details will be pulled from the ship. */
    public Structure(World world, Ship ship, double hpFactor) {
        // The ship must be non-null here, since its structure mass is read to become the module
        // mass.
        super(world, Type.STRUCTURE, ship.getStructureMass(), 0, 0, hpFactor);
        this.ship = ship;
    }
    
    /** Uses a fixed mass and vent rate instead of a ship. */
    public Structure(World world, double fixedStructureMass,
            double fixedVentRate, double hpFactor) {
        super(world, Type.STRUCTURE, fixedStructureMass, 0, 0, hpFactor);
        this.ship = null;
        this.fixedStructureMass = fixedStructureMass;
        this.fixedVentRate = fixedVentRate;
    }
    
    //------------------------------------------------------
    // Override methods that are bound to the ship attributes.
    
    /** Heat vented by the structure, based on the structure mass and
     * vent rate.
     */
    public double getHeat() {
        // The result is negative, meaning heat removed. With ventMultiplier still at its default 0
        // nothing is vented. For example, mass 100, vent rate 0.5 and multiplier 2 give -100. The
        // ship's values are read on each call, so changes to the ship show up at once.
        if (ship != null) {
            double maxMass = ship.getStructureMass();
            return -(maxMass * ship.getVentRate()) * getVentMultiplier();
        } else {
            double maxMass = fixedStructureMass;
            return -(maxMass * fixedVentRate) * getVentMultiplier();
        }
    }
    
    /**
     * Same as getHeat because the structure is always online.
     */
    public double getOnlinedHeat() {
        return getHeat();
    }
    
    public void setOnline(boolean online) {
        // Does nothing.
    }
    
    /**
     * Always online, and setOnline ignores its argument, so the structure can never be switched
     * off.
     */
    public boolean getOnline() {
        return true;
    }
    
    public double getCritical() {
        return 1.0;
    }
    
    //---------------------------------------------------
    
    
    public double getVentMultiplier() {
        return ventMultiplier;
    }

    public void setVentMultiplier(double ventMultiplier) {
        this.ventMultiplier = ventMultiplier;
    }

    public double getHeatCapMultiplier() {
        return heatCapMultiplier;
    }

    public void setHeatCapMultiplier(double heatCapMultiplier) {
        this.heatCapMultiplier = heatCapMultiplier;
    }

    public double getRangeMultiplier() {
        return rangeMultiplier;
    }

    public void setRangeMultiplier(double rangeMultiplier) {
        this.rangeMultiplier = rangeMultiplier;
    }

    public double getRepairCostMultiplier() {
        return repairCostMultiplier;
    }

    public void setRepairCostMultiplier(double repairCostMultiplier) {
        this.repairCostMultiplier = repairCostMultiplier;
    }
    
    protected void writeAllValues(Writer w) throws IOException {
    	super.writeAllValues(w);
        // Mass is written on top of the superclass values; with a ship it is the ship's structure
        // mass.
        writeValue(w, "mass", String.valueOf(getMass()));
    }
}
